// Stand-in for the QuickBlox SDK's QBPrivateChat: the one-to-one chat of a signed-in user with one
// opponent. Sending stores the message in the pair's dialog (LocalStore) and, when the opponent is
// signed in here, hands it to the opponent's listeners on the main looper.
package com.quickblox.chat;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.LocalStore;
import com.quickblox.core.exception.QBResponseException;

import org.jivesoftware.smack.SmackException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBPrivateChat {

    private final QBPrivateChatManager manager;
    private final Integer participant;
    private final List<QBMessageListener<QBPrivateChat>> listeners = new CopyOnWriteArrayList<>();

    QBPrivateChat(QBPrivateChatManager manager, Integer participant) {
        this.manager = manager;
        this.participant = participant;
    }

    /**
     * Sends the message: fills in its id, sender, recipient, dialog id and date sent, stores it, and
     * delivers it to the opponent when signed in here. Throws when this chat's user is logged out.
     * A message that cannot be stored comes back to this chat's listeners as processError.
     */
    public void sendMessage(final QBChatMessage message) throws SmackException.NotConnectedException {
        if (!manager.isOpen()) {
            throw new SmackException.NotConnectedException();
        }
        final QBChatMessage stored;
        try {
            stored = LocalStore.storeMessage(manager.getUserId(), participant, message);
        } catch (final QBResponseException e) {
            LocalStore.post(new Runnable() {
                @Override
                public void run() {
                    for (QBMessageListener<QBPrivateChat> l : listeners) {
                        l.processError(QBPrivateChat.this, new QBChatException(e.getMessage()), message);
                    }
                }
            });
            return;
        }
        final QBPrivateChatManager recipient = QBChatService.getInstance().signedInManager(participant);
        if (recipient != null) {
            LocalStore.post(new Runnable() {
                @Override
                public void run() {
                    recipient.deliver(stored);
                }
            });
        }
    }

    public void addMessageListener(QBMessageListener<QBPrivateChat> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(QBMessageListener<QBPrivateChat> listener) {
        listeners.remove(listener);
    }

    void dispatch(QBChatMessage message) {
        for (QBMessageListener<QBPrivateChat> l : listeners) {
            l.processMessage(this, message);
        }
    }

    @Override
    public String toString() {
        return "QBPrivateChat{user=" + manager.getUserId() + ", participant=" + participant + "}";
    }
}
