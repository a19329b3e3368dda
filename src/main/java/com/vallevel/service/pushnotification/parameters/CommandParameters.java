package com.vallevel.service.pushnotification.parameters;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A command that a push carries, on one item.
 */
public class CommandParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	public int _commandId;
	public String _itemId;
	public int _sourceTypeId;
	public ArrayList<String> _itemsParams;
}
