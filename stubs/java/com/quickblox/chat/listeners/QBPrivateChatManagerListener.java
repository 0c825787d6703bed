// Stand-in for the QuickBlox SDK's QBPrivateChatManagerListener: told of every private chat the
// manager opens, locally (createChat) or because a message from a new opponent arrived.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBPrivateChat;

public interface QBPrivateChatManagerListener {

    void chatCreated(QBPrivateChat privateChat, boolean createdLocally);
}
