// Stand-in for the QuickBlox SDK's QBChatException: an error the chat reports for a message.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {

    public QBChatException(String message) {
        super(message);
    }
}
