// Stand-in for the QuickBlox SDK's QueryDeleteDialog: removes a dialog and its messages from the
// in-process store (LocalStore); an unknown dialog is an error.
package com.quickblox.chat.query;

import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallback;

public class QueryDeleteDialog {

    private final String dialogId;

    public QueryDeleteDialog(String dialogId) {
        this.dialogId = dialogId;
    }

    public void performAsyncWithCallback(QBEntityCallback<Void> callback) {
        LocalStore.answer(callback, () -> {
            LocalStore.deleteDialog(dialogId);
            return null;
        });
    }
}
