package com.minonia.mct.sdk.transfer;

/**
 * The top folder of a remote storage, under which a transfer keeps its content.
 */
public class Repository extends Folder {

    public static final String JSON_TYPE = "REPOSITORY";

    public Repository(final String id) {
        super(id);
    }

    @Override
    public String getJsonType() {
        return JSON_TYPE;
    }
}
