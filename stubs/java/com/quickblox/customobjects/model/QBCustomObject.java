// Stand-in for the QuickBlox SDK's QBCustomObject: one record of a custom-object class (the app's
// class is "appsettingsData"). The store converts the fields to the types of their class.
package com.quickblox.customobjects.model;

import java.util.HashMap;

public class QBCustomObject {

    private String className;
    private String customObjectId;
    private HashMap<String, Object> fields = new HashMap<>();

    public QBCustomObject() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getCustomObjectId() {
        return customObjectId;
    }

    public void setCustomObjectId(String id) {
        this.customObjectId = id;
    }

    public HashMap<String, Object> getFields() {
        return fields;
    }

    public void setFields(HashMap<String, Object> fields) {
        this.fields = fields == null ? new HashMap<String, Object>() : fields;
    }

    /** Sets a field from a string; the store turns it into the field's type (e.g. "true" → true). */
    public void putString(String field, String value) {
        fields.put(field, value);
    }

    @Override
    public String toString() {
        return "QBCustomObject{className='" + className + "', id='" + customObjectId + "', fields=" + fields + "}";
    }
}
