// Stand-in for the QuickBlox SDK's QBChatService: the chat connection, kept in this process. The
// process can hold several signed-in chat users at once (as several phones would); the service acts
// for the last one that logged in, until it logs out. A message sent to a signed-in user reaches that
// user's private chat manager. Dialog and message requests are answered from the in-process store
// (com.quickblox.core.LocalStore) on the main looper.
package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBChatService {

    private static QBChatService instance;

    /** Signed-in chat user id → that user's private chat manager. */
    private final Map<Integer, QBPrivateChatManager> sessions = new LinkedHashMap<>();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final QBGroupChatManager groupChatManager = new QBGroupChatManager();
    private QBUser currentUser;

    private QBChatService() {
    }

    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    /**
     * Logs the user in (by id, or by login when the id is unset; the password must match). The user
     * becomes the one this service acts for. Listeners hear connected/authenticated, then the callback.
     */
    public void login(QBUser user, final QBEntityCallback<Void> callback) {
        QBUser account;
        try {
            account = LocalStore.verifyChatLogin(user);
        } catch (QBResponseException e) {
            LocalStore.failure(callback, e);
            return;
        }
        synchronized (this) {
            if (!sessions.containsKey(account.getId())) {
                sessions.put(account.getId(), new QBPrivateChatManager(account.getId()));
            }
            currentUser = account;
        }
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener l : connectionListeners) {
                    l.connected(null);
                    l.authenticated(null, false);
                }
                if (callback != null) {
                    callback.onSuccess(null, new Bundle());
                }
            }
        });
    }

    public synchronized boolean isLoggedIn() {
        return currentUser != null;
    }

    /** The logged-in user (with the password used to log in), or null. */
    public synchronized QBUser getUser() {
        return currentUser;
    }

    /** Ends the current user's chat session; its chats stop receiving messages. */
    public void logout() throws SmackException.NotConnectedException {
        synchronized (this) {
            if (currentUser == null) {
                throw new SmackException.NotConnectedException();
            }
            QBPrivateChatManager manager = sessions.remove(currentUser.getId());
            if (manager != null) {
                manager.close();
            }
            currentUser = null;
        }
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener l : connectionListeners) {
                    l.connectionClosed();
                }
            }
        });
    }

    /** Ends every chat session (used by LocalStore.reset). */
    public void closeAllSessions() {
        synchronized (this) {
            for (QBPrivateChatManager m : sessions.values()) {
                m.close();
            }
            sessions.clear();
            currentUser = null;
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** The logged-in user's private chat manager, or null when nobody is logged in. */
    public synchronized QBPrivateChatManager getPrivateChatManager() {
        return currentUser == null ? null : sessions.get(currentUser.getId());
    }

    public QBGroupChatManager getGroupChatManager() {
        return groupChatManager;
    }

    /** The manager of a signed-in user, or null when that user is not signed in here. */
    synchronized QBPrivateChatManager signedInManager(Integer userId) {
        return userId == null ? null : sessions.get(userId);
    }

    /** The chat user requests act for: the logged-in one, else the user signed in to the REST session. */
    synchronized Integer actingUserId() {
        return currentUser != null ? currentUser.getId() : LocalStore.sessionUserId();
    }

    /** The acting user's dialogs with last message and unread count, latest activity first. */
    public static void getDialogs(final QBRequestGetBuilder builder, QBEntityCallback<ArrayList<QBDialog>> callback) {
        final Integer userId = getInstance().actingUserId();
        LocalStore.answer(callback, () -> LocalStore.dialogsOf(userId, builder));
    }

    /** The dialog's history; the builder's limit and sortDesc("date_sent") are honoured. */
    public static void getDialogMessages(final QBDialog dialog, final QBRequestGetBuilder builder,
                                         QBEntityCallback<ArrayList<QBChatMessage>> callback) {
        LocalStore.answer(callback,
                () -> LocalStore.dialogMessages(dialog == null ? null : dialog.getDialogId(), builder));
    }

    /** Marks the messages as read by the acting user (all of the dialog's when no ids are given). */
    public static void markMessagesAsRead(final String dialogId, final StringifyArrayList<String> messageIds,
                                          QBEntityCallback<Void> callback) {
        final Integer userId = getInstance().actingUserId();
        LocalStore.answer(callback, () -> {
            LocalStore.markRead(dialogId, userId, messageIds);
            return null;
        });
    }
}
