// Stand-in for the QuickBlox SDK's QBDialogType: the kind of a chat dialog (only one-to-one here).
package com.quickblox.chat.model;

public enum QBDialogType {
    PRIVATE
}
