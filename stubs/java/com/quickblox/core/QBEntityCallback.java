// Stand-in for the QuickBlox SDK's QBEntityCallback: the answer of an asynchronous request. The stand-in
// delivers it later on the main looper, as the SDK does.
package com.quickblox.core;

import android.os.Bundle;

import com.quickblox.core.exception.QBResponseException;

public interface QBEntityCallback<T> {

    void onSuccess(T result, Bundle params);

    void onError(QBResponseException e);
}
