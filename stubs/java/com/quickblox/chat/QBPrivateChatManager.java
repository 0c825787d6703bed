// Stand-in for the QuickBlox SDK's QBPrivateChatManager: one signed-in user's one-to-one chats, by
// opponent id. Its listeners hear of each chat it opens: locally (createChat) or because a message
// from a new opponent arrived.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBPrivateChatManager {

    private final Integer userId;
    private final Map<Integer, QBPrivateChat> chats = new HashMap<>();
    private final List<QBPrivateChatManagerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean open = true;

    QBPrivateChatManager(Integer userId) {
        this.userId = userId;
    }

    public void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The chat with this opponent, or null when none is open. */
    public synchronized QBPrivateChat getChat(Integer opponentId) {
        return chats.get(opponentId);
    }

    /** Opens the chat with this opponent (the open one if there is one) and adds the listener to it. */
    public QBPrivateChat createChat(Integer opponentId, QBMessageListener<QBPrivateChat> listener) {
        QBPrivateChat chat;
        boolean created = false;
        synchronized (this) {
            chat = chats.get(opponentId);
            if (chat == null) {
                chat = new QBPrivateChat(this, opponentId);
                chats.put(opponentId, chat);
                created = true;
            }
        }
        if (listener != null) {
            chat.addMessageListener(listener);
        }
        if (created) {
            for (QBPrivateChatManagerListener l : listeners) {
                l.chatCreated(chat, true);
            }
        }
        return chat;
    }

    /** Hands an incoming message to the chat with its sender, opening that chat first if needed. */
    void deliver(QBChatMessage message) {
        if (!open) {
            return;
        }
        QBPrivateChat chat;
        boolean created = false;
        synchronized (this) {
            chat = chats.get(message.getSenderId());
            if (chat == null) {
                chat = new QBPrivateChat(this, message.getSenderId());
                chats.put(message.getSenderId(), chat);
                created = true;
            }
        }
        if (created) {
            for (QBPrivateChatManagerListener l : listeners) {
                l.chatCreated(chat, false);
            }
        }
        chat.dispatch(message);
    }

    Integer getUserId() {
        return userId;
    }

    boolean isOpen() {
        return open;
    }

    void close() {
        open = false;
    }
}
