package com.vallevel.transfer;

/**
 * An account or calendar that holds PIM items.
 */
public interface IPIMContainer {

    String getId();

    String getName();

    String getType();

    boolean isReadWrite();

    long getItemCount();

    IPIMContainerDisplayAttributes getDisplayAttributes();
}
