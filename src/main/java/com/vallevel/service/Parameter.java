/*
 * A parameter node whose named children are stored under lowercased keys, so lookups ignore case.
 * Its own string, int and boolean reads go to the child named value, so the node reads like a
 * ParameterValue.
 */
package com.vallevel.service;

import java.util.HashMap;
import java.util.Map;

public class Parameter implements IParameter {
	private Map<String, IParameter> parameters=new HashMap<String, IParameter>();

	public Parameter(){
	}

	public void add(String name, IParameter parameter){
		parameters.put(name.toLowerCase(), parameter);
	}

	/**
	 * A missing child is created as an empty ParameterValue and stored, so a read adds that name
	 * to getChildNames. A null name throws NullPointerException.
	 */
	public IParameter getChild(String name){
		name=name.toLowerCase();
		IParameter p=parameters.get(name);
		if(p==null){
			p=new ParameterValue(null);
			parameters.put(name, p);
		}
		return p;		
	}
	
	public String[] getChildNames(){
		String[] result=new String[parameters.size()];
		parameters.keySet().toArray(result);
		return result;	
	}

	@Override
	public String getString(String def_value) {
		IParameter p = getChild("value");
		return p.getString(def_value);
	}

	public int getInt(int def_value) {
		IParameter p = getChild("value");
		return p.getInt(def_value);
	}

	public boolean	getBoolean(boolean def_value) {
		IParameter p = getChild("value");
		return p.getBoolean(def_value);
	}

	/**
	 * Entries follow HashMap order, so the order can vary; nesting gives output like {a = 1, b =
	 * {c = 2}}.
	 */
	public String toString(){
		
		StringBuilder builder = new StringBuilder();

		builder.append("{");

		boolean first = true;

		for (Map.Entry<String, IParameter> entry : parameters.entrySet()) {
			if(first)
				first = false;
			else builder.append(", ");

			builder.append(entry.getKey()).append(" = ")
					.append(entry.getValue().toString());
		}

		builder.append("}");

		return builder.toString();
	}
}
