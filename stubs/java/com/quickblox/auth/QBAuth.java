// Stand-in for the QuickBlox SDK's QBAuth: opens a session in the in-process store (LocalStore).
// A new session has no signed-in user until QBUsers.signIn.
package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallback;

public class QBAuth {

    public static void createSession(QBEntityCallback<QBSession> callback) {
        LocalStore.success(callback, LocalStore.createSession());
    }
}
