package com.minonia.p2p.containers.datacollector;

/**
 * A single DC column item description
 */
public class DcColumnInfo {
	/**
	 * Immutable description of one table column, used to declare each container's columns array.
	 */
	private final String columnName;
	private final DcColumnTypes type;
	private final int length;
	private final boolean required;

	/**
	 *
	 * @param name The column tag name
	 * @param type The column type
	 * @param length The column length
	 * @param required Whether the column is required at input/construction time, or not (can be modified later)
	 */
	public DcColumnInfo(String name, DcColumnTypes type, int length, boolean required) {
		this.columnName = name;
		
		this.type = type;
		this.length = length;
		this.required = required;
	}
	
	public DcColumnInfo(String name, DcColumnTypes type, boolean required) {
		// Length 0 is used for columns with no declared length, such as INTEGER and LONG columns.
		this(name, type, 0, required);
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return columnName;
	}

	/**
	 * @return the type
	 */
	public DcColumnTypes getType() {
		return type;
	}

	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @return the required
	 */
	public boolean isRequired() {
		return required;
	}
	
	
}
