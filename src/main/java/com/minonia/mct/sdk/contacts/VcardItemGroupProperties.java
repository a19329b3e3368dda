package com.minonia.mct.sdk.contacts;

/**
 * One property of a vCard item group (item1.X-ABDATE, item1.X-ABLabel, ...): its name and value.
 */
public class VcardItemGroupProperties {

	private String propname;
	private String property_value;

	public String getPropname() {
		return propname;
	}

	public void setPropname(String propname) {
		this.propname = propname;
	}

	public String getProperty_value() {
		return property_value;
	}

	public void setProperty_value(String property_value) {
		this.property_value = property_value;
	}
}
