// Stand-in for the QuickBlox SDK's QBCustomObjects: custom-object records kept in the in-process
// store (LocalStore), answered on the main looper.
package com.quickblox.customobjects;

import com.quickblox.core.LocalStore;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;

public class QBCustomObjects {

    /** Stores a new record of the object's class and answers it with its new id. */
    public static void createObject(QBCustomObject object, QBEntityCallback<QBCustomObject> callback) {
        LocalStore.answer(callback, () -> LocalStore.createObject(object));
    }

    /** The records of the class that pass the builder's eq filters (and limit). */
    public static void getObjects(String className, QBRequestGetBuilder builder,
                                  QBEntityCallback<ArrayList<QBCustomObject>> callback) {
        LocalStore.answer(callback, () -> LocalStore.getObjects(className, builder));
    }

    /** Sets the object's fields on the stored record with its id; an unknown id is an error. */
    public static void updateObject(QBCustomObject object, QBRequestUpdateBuilder builder,
                                    QBEntityCallback<QBCustomObject> callback) {
        // The builder is ignored in this stub; the SDK applies its update operators as part of the
        // update.
        LocalStore.answer(callback, () -> LocalStore.updateObject(object));
    }
}
