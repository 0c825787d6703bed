package com.zalmenix.swipeme.quickblox;

import android.util.Log;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.zalmenix.swipeme.activities.ChatActivity;
import com.zalmenix.swipeme.utils.Chat;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * The one-to-one chat that ChatActivity talks through: it gets (or opens) the private chat with the
 * opponent from the chat service's private chat manager, listens to it, and shows every incoming
 * message in the activity on the UI thread.
 */
public class PrivateChatImpl implements Chat, QBMessageListener<QBPrivateChat> {
    private static final String TAG = "PrivateChatImpl";

    private ChatActivity chatActivity;
    private QBPrivateChatManager privateChatManager;
    private QBPrivateChat privateChat;

    public PrivateChatImpl(ChatActivity chatActivity, Integer opponentID) {
        this.chatActivity = chatActivity;
        initManagerIfNeed();
        // Without a chat login there is no manager; sendMessage then reports "not connected".
        if (privateChatManager != null) {
            // An existing chat with this opponent is reused; only a new one gets the listener
            // through createChat, so it is never added twice.
            privateChat = privateChatManager.getChat(opponentID);
            if (privateChat == null) {
                privateChat = privateChatManager.createChat(opponentID, this);
            } else {
                privateChat.addMessageListener(this);
            }
        }
        // privateChat is null here when there was no manager.
        Log.e(TAG, "private chat with " + opponentID + ": " + privateChat);
    }

    private void initManagerIfNeed() {
        if (privateChatManager == null) {
            privateChatManager = QBChatService.getInstance().getPrivateChatManager();
        }
    }

    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException {
        if (privateChat == null) {
            // Reported as a lost connection, so callers deal with it through the SmackException
            // they already catch.
            throw new SmackException.NotConnectedException();
        }
        privateChat.sendMessage(message);
    }

    @Override
    public void release() throws XMPPException {
        if (privateChat != null) {
            // Only the listener goes; the chat is not closed here, and a later PrivateChatImpl for
            // the same opponent gets it again from getChat.
            privateChat.removeMessageListener(this);
        }
    }

    @Override
    public void processMessage(QBPrivateChat chat, final QBChatMessage message) {
        // Incoming messages are handed to the UI thread before the activity is touched.
        chatActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity builds its message list when the history request answers; a message that
                // arrives before that, or after the activity has gone, is only logged.
                try {
                    chatActivity.showMessage(message);
                } catch (Exception e) {
                    Log.e(TAG, "could not show incoming message " + message, e);
                }
            }
        });
    }

    @Override
    public void processError(QBPrivateChat chat, QBChatException error, QBChatMessage originMessage) {
        Log.e(TAG, "chat error: " + error.getMessage() + " for " + originMessage);
    }
}
