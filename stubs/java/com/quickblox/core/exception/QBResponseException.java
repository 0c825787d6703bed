// Stand-in for the QuickBlox SDK's QBResponseException: the error a request answers with.
package com.quickblox.core.exception;

public class QBResponseException extends Exception {

    public QBResponseException(String message) {
        super(message);
    }
}
