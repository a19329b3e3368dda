package com.minonia.mct.sdk.content.extraction.messages;

/**
 * Maps one column of a message provider table to the short attribute name it is transferred
 * under: the column name, its type, the lowest Android API level that has the column, and the
 * attribute name.
 */
public class AttributeDescription {

    public enum DBType {
        INT, LONG, STRING
    }

    public final String dbName;
    public final DBType dbType;
    public final int apiLevel;
    public final String attrName;

    public AttributeDescription(String dbName, DBType dbType, int apiLevel, String attrName) {
        this.dbName = dbName;
        this.dbType = dbType;
        this.apiLevel = apiLevel;
        this.attrName = attrName;
    }
}
