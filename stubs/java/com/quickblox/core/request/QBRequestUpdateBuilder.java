// Stand-in for the QuickBlox SDK's QBRequestUpdateBuilder: extra update operators for a custom
// object update. The app passes an empty one; the fields of the object itself are what is updated.
package com.quickblox.core.request;

public class QBRequestUpdateBuilder {

    public QBRequestUpdateBuilder() {
    }
}
