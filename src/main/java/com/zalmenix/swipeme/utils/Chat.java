package com.zalmenix.swipeme.utils;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * One open conversation, as ChatActivity talks to it.
 */
public interface Chat {

    /**
     * PrivateChatImpl throws SmackException.NotConnectedException when it has no chat.
     */
    void sendMessage(QBChatMessage message) throws XMPPException, SmackException;

    /**
     * Stops this conversation from delivering messages to the activity.
     */
    void release() throws XMPPException;
}
