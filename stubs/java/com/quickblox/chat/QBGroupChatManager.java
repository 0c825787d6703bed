// Stand-in for the QuickBlox SDK's QBGroupChatManager: here only its dialog creation, which makes the
// private dialog between the logged-in user and the occupant (or answers the pair's existing one).
package com.quickblox.chat;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallback;

public class QBGroupChatManager {

    QBGroupChatManager() {
    }

    public void createDialog(final QBDialog dialog, QBEntityCallback<QBDialog> callback) {
        final Integer userId = QBChatService.getInstance().actingUserId();
        LocalStore.answer(callback, () -> LocalStore.createPrivateDialog(userId, dialog));
    }
}
