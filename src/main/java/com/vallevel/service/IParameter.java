package com.vallevel.service;

/**
 * A node of a parameter tree: a value or a set of named children.
 */
public interface IParameter {

	void add(String name, IParameter parameter);

	IParameter getChild(String name);

	String[] getChildNames();

	String getString(String def_value);

	int getInt(int def_value);

	boolean getBoolean(boolean def_value);
}
