/*
 * Stores one application's details (name, package, version, category, description and icon) as
 * string values in the SettingsBase store. The icon is kept as text and rebuilt on each read.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Application extends SettingsBase {

	final static String ICON = "icon";
	final static String NAME = "name";
    final static String VERSION = "version";
	final static String DESCRIPTION = "description";
	final static String CATEGORY = "category";
	final static String PACKAGE = "package";

	public Application(final JSONObject json) throws JSONException {
		super(json);
	}
	
	public Application(String name, String pkgName, String version, String category, String description, Icon icon) {
		setName(name);
		setPackage(pkgName);
		setVersion(version);
		setCategory(category);
		setDescription(description);
		setIcon(icon);
	}

	public Icon getIcon() {
		try {
			// The icon round-trips through text: setIcon saves icon.toString(), and this method
			// parses that text as a JSON object. Text that is not a JSON object gives null instead
			// of an Icon.
			String icon = getStringValue(ICON);
			// Each call builds a fresh Icon, so changes to the returned object are not saved back.
			return new Icon(new JSONObject(icon));
		} catch (JSONException e) {
			return null;
		}
	}
	
	public void setIcon(Icon icon) {
		// A null icon leaves any icon stored earlier in place rather than erasing it.
		if(icon != null)
			setStringValue(ICON, icon.toString());
	}

	public String getName() {
		return getStringValue(NAME);
	}
	
	public void setName(String name) {
		setStringValue(NAME, name);
	}

    public String getVersion() {
        return getStringValue(VERSION);
    }
    
    public void setVersion(String version) {
        setStringValue(VERSION, version);
    }
	
	public String getDescription() {
		return getStringValue(DESCRIPTION);
	}
	
	public void setDescription(String description) {
		setStringValue(DESCRIPTION, description);
	}
	
	public String getCategory() {
		return getStringValue(CATEGORY);
	}
	
	public void setCategory(String category) {
		setStringValue(CATEGORY, category);
	}

	public String getPackage() {
		return getStringValue(PACKAGE);
	}
	
	public void setPackage(String spackage) {
		setStringValue(PACKAGE, spackage);
	}

}
