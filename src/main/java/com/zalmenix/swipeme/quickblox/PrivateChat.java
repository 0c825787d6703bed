/*
 * Connects to the QuickBlox private chat manager so that each private chat it reports gets a
 * listener that logs incoming messages. The constructor takes the manager from the QBChatService
 * singleton and registers a manager listener. Each chatCreated callback then attaches a new
 * message listener to that chat. Errors passed to processError are ignored.
 */
package com.zalmenix.swipeme.quickblox;

import android.util.Log;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;

public class PrivateChat {
    private static final String TAG = "PrivateChatManagerImpl";

    private QBPrivateChatManager privateChatManager;
    public PrivateChat(){
        initManagerIfNeed();
    }

    /**
     * The null check runs the setup once per PrivateChat. Each new instance registers its own
     * manager listener, however, so several instances give each chat several message listeners.
     */
    private void initManagerIfNeed() {
        if (privateChatManager == null) {
            privateChatManager = QBChatService.getInstance().getPrivateChatManager();
            privateChatManager.addPrivateChatManagerListener(new PrivateChatManagerListener());
            Log.e(TAG, "new incoming initManagerIfNeed: " +privateChatManager);
        }
    }

    private class PrivateChatManagerListener implements QBPrivateChatManagerListener {

        @Override
        public void chatCreated(final QBPrivateChat privateChat, final boolean createdLocally) {
            Log.e(TAG, "new incoming privateChat: " + privateChat);
            // createdLocally is not checked, so chats opened on either side get a listener.
            privateChat.addMessageListener(new PrivateChatMessageListener());
        }
    }

    private class PrivateChatMessageListener implements QBMessageListener<QBPrivateChat> {

        @Override
        public void processMessage(final QBPrivateChat privateChat, final QBChatMessage chatMessage) {
            Log.e(TAG, "new incoming message: " + chatMessage);
        }

        @Override
        public void processError(final QBPrivateChat privateChat, final QBChatException error,
                                 final QBChatMessage originMessage) {
        }
    }
}
