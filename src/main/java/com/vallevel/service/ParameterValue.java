/*
 * A leaf parameter holding one string that may be null; add is ignored and it has no child names.
 */
package com.vallevel.service;

import android.util.Log;

import com.vallevel.app.CoreConfig;

public class ParameterValue implements IParameter {
	private final static String TAG = "ParameterValue - ";

	private String value;

	public ParameterValue(String value) {
		this.value = value;
	}

	public void add(String name, IParameter parameter){
	}

	/**
	 * An empty leaf returns itself, so a chain of getChild calls on a missing path stays empty; a
	 * leaf with a value returns a new empty leaf.
	 */
	public IParameter getChild(String level) {
		return (value == null)?this:new ParameterValue(null);
	}
	
	public String toString() {
		return value;
	}

	public String getString(String def_value) {
		if(value != null)
			return value;
		else return def_value;
	}

	/**
	 * A null or non-numeric value makes parseInt throw; the exception is logged and def_value is
	 * kept.
	 */
	public int getInt(int def_value) {
		int result = def_value;

		try {
			result = Integer.parseInt(value);
		} catch (Exception e) {
			Log.e(CoreConfig.TAG_APP, "ParameterValue - getInt ", e);
		}

		return result;
	}

	/**
	 * A present value is true only if it reads true in any case, so yes gives false; def_value is
	 * used only for null.
	 */
	public boolean	getBoolean(boolean def_value){
		boolean result = def_value;

		try {
			if (value != null)
				result = Boolean.parseBoolean(value);
				
		} catch (Exception e) {
			Log.e(CoreConfig.TAG_APP, "ParameterValue - getBoolean ", e);
		}

		return result;
	}

	public String[] getChildNames(){
		return new String[0];
	}
}
