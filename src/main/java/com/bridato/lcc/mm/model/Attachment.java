package com.bridato.lcc.mm.model;

import com.bridato.lcc.LCCObject;
import com.bridato.serialization.PropertyInfo;

import java.util.Vector;

/**
 * A part of a message (MMS image, text part...). The content is either inline (content) or held
 * in a file the content token names; checksum and size describe the data.
 */
public class Attachment extends LCCObject {

    public Attachment() {
        super(Message.NAMESPACE);
        addProperty("contentType", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("filename", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("size", PropertyInfo.LONG_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("checksum", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("contentToken", PropertyInfo.STRING_CLASS, PropertyInfo.ATTRIBUTE);
        addProperty("content", PropertyInfo.STRING_CLASS, PropertyInfo.ELEMENT);
        addProperty("attribute", PropertyInfo.VECTOR_CLASS, Attribute.class.getName(), PropertyInfo.ELEMENT);
    }

    public String getContentType() {
        return (String) getProperty("contentType");
    }

    public void setContentType(String contentType) {
        setProperty("contentType", contentType);
    }

    public String getFilename() {
        return (String) getProperty("filename");
    }

    public void setFilename(String filename) {
        setProperty("filename", filename);
    }

    /**
     * Size of the data in bytes; 0 when unset.
     */
    public long getSize() {
        Long size = (Long) getProperty("size");
        return size == null ? 0 : size.longValue();
    }

    public void setSize(long size) {
        setProperty("size", Long.valueOf(size));
    }

    public String getChecksum() {
        return (String) getProperty("checksum");
    }

    public void setChecksum(String checksum) {
        setProperty("checksum", checksum);
    }

    public String getContentToken() {
        return (String) getProperty("contentToken");
    }

    public void setContentToken(String contentToken) {
        setProperty("contentToken", contentToken);
    }

    public String getContent() {
        return (String) getProperty("content");
    }

    public void setContent(String content) {
        setProperty("content", content);
    }

    public Vector<Attribute> getAttributeList() {
        return (Vector<Attribute>) getProperty("attribute");
    }
}
