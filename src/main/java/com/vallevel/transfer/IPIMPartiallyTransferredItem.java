package com.vallevel.transfer;

import java.util.List;

/**
 * An item transferred without some of its fields.
 */
public interface IPIMPartiallyTransferredItem {

    String getId();

    String getDisplayName();

    boolean isCreated();

    List<IPIMNotTransferredField> getNotTransferredFields();
}
