package com.bridato.lcc.mm.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

/**
 * A message of the message manager model (SMS, MMS, call log entry, setting): its header fields,
 * recipients, extra attributes and attachments. Written as XML by the DataModelSerializer: id,
 * type, sub type, direction and the dates as attributes, the rest as child elements.
 */
public class Message extends LCCObject {

    public static final String NAMESPACE = "urn:bridato:lcc:mm";

    private static final String DATE_CLASS = "java.util.Date";

    public Message() {
        super(NAMESPACE);
        addProperty("id", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("type", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("subType", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("direction", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("status", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("correlationId", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("deviceId", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("language", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("sent", DATE_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("received", DATE_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("title", PropertyInfo.STRING_CLASS, PropertyInfo.ELEMENT);
        addProperty("sender", PropertyInfo.STRING_CLASS, PropertyInfo.ELEMENT);
        addProperty("body", PropertyInfo.STRING_CLASS, PropertyInfo.ELEMENT);
        addProperty("duration", PropertyInfo.LONG_CLASS, PropertyInfo.ELEMENT);
        addProperty("recipient", PropertyInfo.VECTOR_CLASS, PropertyInfo.STRING_CLASS, PropertyInfo.ELEMENT);
        addProperty("attribute", PropertyInfo.VECTOR_CLASS, Attribute.class.getName(), PropertyInfo.ELEMENT);
        addProperty("attachment", PropertyInfo.VECTOR_CLASS, Attachment.class.getName(), PropertyInfo.ELEMENT);
    }

    public String getId() {
        return (String) getProperty("id");
    }

    public void setId(String id) {
        setProperty("id", id);
    }

    public String getType() {
        return (String) getProperty("type");
    }

    public void setType(String type) {
        setProperty("type", type);
    }

    public String getSubType() {
        return (String) getProperty("subType");
    }

    public void setSubType(String subType) {
        setProperty("subType", subType);
    }

    public String getDirection() {
        return (String) getProperty("direction");
    }

    public void setDirection(String direction) {
        setProperty("direction", direction);
    }

    public String getStatus() {
        return (String) getProperty("status");
    }

    public String getCorrelationId() {
        return (String) getProperty("correlationId");
    }

    public String getDeviceId() {
        return (String) getProperty("deviceId");
    }

    public String getLanguage() {
        return (String) getProperty("language");
    }

    public Date getSent() {
        return (Date) getProperty("sent");
    }

    public void setSent(Date sent) {
        setProperty("sent", sent);
    }

    public Date getReceived() {
        return (Date) getProperty("received");
    }

    public void setReceived(Date received) {
        setProperty("received", received);
    }

    public String getTitle() {
        return (String) getProperty("title");
    }

    public void setTitle(String title) {
        setProperty("title", title);
    }

    public String getSender() {
        return (String) getProperty("sender");
    }

    public void setSender(String sender) {
        setProperty("sender", sender);
    }

    public String getBody() {
        return (String) getProperty("body");
    }

    public void setBody(String body) {
        setProperty("body", body);
    }

    /**
     * Call duration in seconds; null when unset.
     */
    public Long getDuration() {
        return (Long) getProperty("duration");
    }

    public void setDuration(long duration) {
        setProperty("duration", Long.valueOf(duration));
    }

    /**
     * The recipients' addresses; add to the list to add one.
     */
    public Vector<String> getRecipientList() {
        return (Vector<String>) getProperty("recipient");
    }

    public Vector<Attribute> getAttributeList() {
        return (Vector<Attribute>) getProperty("attribute");
    }

    public Vector<Attachment> getAttachmentList() {
        return (Vector<Attachment>) getProperty("attachment");
    }
}
