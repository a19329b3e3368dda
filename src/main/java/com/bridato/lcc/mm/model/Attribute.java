package com.bridato.lcc.mm.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

/**
 * A named extra value of a message or attachment (e.g. the read flag of an SMS).
 */
public class Attribute extends LCCObject {

    public Attribute() {
        super(Message.NAMESPACE);
        addProperty("name", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("value", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
    }

    public String getName() {
        return (String) getProperty("name");
    }

    public void setName(String name) {
        setProperty("name", name);
    }

    public String getValue() {
        return (String) getProperty("value");
    }

    public void setValue(String value) {
        setProperty("value", value);
    }
}
