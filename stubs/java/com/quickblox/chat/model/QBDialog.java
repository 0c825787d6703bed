// Stand-in for the QuickBlox SDK's QBDialog: a chat dialog as the store answers it to one user (last
// message and that user's unread count). Serializable: it travels in a Bundle.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.ArrayList;

public class QBDialog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dialogId;
    private String name;
    private QBDialogType type;
    private ArrayList<Integer> occupantsIds = new ArrayList<>();
    private String lastMessage;
    private int unreadMessageCount;

    public QBDialog() {
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public QBDialogType getType() {
        return type;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    public ArrayList<Integer> getOccupants() {
        return occupantsIds;
    }

    public void setOccupantsIds(ArrayList<Integer> occupantsIds) {
        this.occupantsIds = occupantsIds == null ? new ArrayList<Integer>() : occupantsIds;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int count) {
        this.unreadMessageCount = count;
    }

    @Override
    public String toString() {
        return "QBDialog{id='" + dialogId + "', name='" + name + "', type=" + type + ", occupants=" + occupantsIds
                + ", lastMessage='" + lastMessage + "', unread=" + unreadMessageCount + "}";
    }
}
