/*
 * Builds service and database descriptions from XML element events, which startElement and
 * endElement receive in document order; subclasses supply loadAndParse, and results are read back
 * through the getters. A service start tag opens a TServiceComponentClass in
 * _currentServiceComponent. Nested parameter tags store their whole attribute map under their name
 * attribute, and a named parameters group collects such maps that endElement files in the
 * service's _parametersList. The service joins _services only at its end tag, while
 * database-provider and database tags fill _databases and _databaseName on their own.
 */
package com.vallevel.service;

import com.vallevel.tools.xml.IXmlEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ServiceParserConfig implements IXmlEvent
{

	////////////////////////////////////////////////////////////////////////////////////////////:
	//
	// XMLEvent EVENTS
	//
	public final static int START_DOCUMENT = 2;

	public final static int END_DOCUMENT = 1;

	public final static int START_TAG = 3;

	public final static int END_TAG = 4;

	public final static int TEXT = 5;

	////////////////////////////////////////////////////////////////////////////////////////////:
	//
	// TAG
	//
	public final static String SERVICES = "services";

	public final static String SERVICE = "service";

	public final static String ENABLE = "enable";

	public final static String HIDDEN = "hidden";

	public final static String AUTO_START = "auto-start";

	public final static String CLASS = "class";

	public final static String NAME = "name";

	public final static String ALIAS = "alias";

	public final static String PARAMETERS = "parameters";

	public final static String PARAMETER = "parameter";

	public final static String VALUE = "value";

	public final static String FORCETOTARGET = "forcetotarget";
	
	public final static String MANUFACTURER = "manufacturer";
	
	public final static String MODEL = "model";

	///////////////////////////////////////////////////////////////////////////////////
	//
	//
	public final static String DATABASE_PROVIDER = "database-provider";

	public final static String DATABASE_VERSION = "database-version";

	public final static String DEFAULT = "default";

	public final static String SLAVE = "slave";

	public final static String TYPE = "type";

	public final static String ISSIM = "issim";

	public final static String ICON = "icon";

	public final static String DISPLAY_NAME = "displayname";

	public final static String EXCLUDED = "excluded";

	public final static String VERSION = "version";

	public final static String ACCOUNTS = "accounts";

	public final static String ACCOUNT = "account";

	public final static String ACCOUNTS_DEFAULT = "default";

	public final static String ACCOUNTS_SIM = "sim";

	public final static String DATABASE = "database";

	public final static String MODE = "Mode";

	public final static String ACCOUNTS_SIM_DIRECT_PROVIDER = "direct-provider";

	public final static String ACCOUNTS_SIM_VIRTUAL_PROVIDER = "virtual-provider";
	
	public final static String ACCOUNTS_OTHERS ="others";

	//
	///////////////////////////////////////////////////////////////////////////////////

	protected static final int TAG_UNKNOWN = 0;

	protected static final int TAG_SERVICE = 1;

	protected static final int TAG_PARAMETERS = 2;
	
	/**
	 * Element of services dictionnary to accelerate research.
	 */
	protected ArrayList<TServiceComponentClass> _services = new ArrayList<TServiceComponentClass>();

	/**
	 * Element of databases dictionnary to accelerate research.
	 */
	protected ArrayList<TDatabaseComponentClass> _databasesList = new ArrayList<TDatabaseComponentClass>();

	
	/**
	 * Filled by database-provider elements, unlike _databasesList, which holds enabled services
	 * flagged as providers.
	 */
	protected ArrayList<TDatabaseComponentClass> _databases = new ArrayList<TDatabaseComponentClass>();

	protected String _databaseName;

	/**
	 * Set to TAG_SERVICE at a service start and TAG_PARAMETERS inside a group. It returns to
	 * TAG_SERVICE when the group closes and becomes TAG_UNKNOWN after the service closes.
	 */
	protected int _currentTag;

	protected TServiceComponentClass _currentServiceComponent;

	/**
	 * Parameter maps of the open group, keyed by name attribute; null outside a group.
	 */
	Map<String, Map<String, String>> parameters = null;

	String parametersName = null;

	String paramName = null;

	String name = null;

	Map<String, String> values = null;

	String value = null;

	///////////////////////////////////////////////////////////////////////////////////
	//
	//

	abstract public void loadAndParse(Object source, int Do_not_Care);

	//
	//
	///////////////////////////////////////////////////////////////////////////////////

	public List<TServiceComponentClass> getServiceComponents()
	{
		return _services;
	}

	public List<TDatabaseComponentClass> getDatabaseComponents()
	{
		return _databasesList;
	}

	public List<TDatabaseComponentClass> getDatabases()
	{
		return _databases;
	}

	public String getDatabaseName()
	{
		return _databaseName;
	}

	public void startElement(String tagname, Map<String, String> attributes)
	{
		if (tagname.equalsIgnoreCase(SERVICE))
		{
			_currentTag = TAG_SERVICE;
			_currentServiceComponent = new TServiceComponentClass();
			_currentServiceComponent._enable = true; // by default
			_currentServiceComponent._autoStart = true; // by default
			if (attributes.containsKey(NAME))
				_currentServiceComponent._name = attributes.get(NAME);
			if (attributes.containsKey(CLASS))
				_currentServiceComponent._class = attributes.get(CLASS);
			if (attributes.containsKey(ALIAS))
				_currentServiceComponent._alias = attributes.get(ALIAS);
			if (attributes.containsKey(ENABLE))
			{
				value = attributes.get(ENABLE);
				// Only false, in any case, disables the service; a value such as no or 0 keeps it
				// enabled. The auto-start attribute below follows the same rule.
				if(value != null && "false".equalsIgnoreCase(value))
				{
					_currentServiceComponent._enable = false;
				}
				else
				{
					_currentServiceComponent._enable = true;
				}
			}
			if (attributes.containsKey(AUTO_START))
			{
				value = attributes.get(AUTO_START);
				if(value != null && "false".equalsIgnoreCase(value))
				{
					_currentServiceComponent._autoStart = false;
				}
				else
				{
					_currentServiceComponent._autoStart = true;
				}
			}
			if (attributes.containsKey(DATABASE_PROVIDER))
			{
				value = attributes.get(DATABASE_PROVIDER);
				// Here the rule is reversed: only true, in any case, marks the service as a
				// provider.
				if(value != null && "true".equalsIgnoreCase(value))
				{
					_currentServiceComponent._database = true;
				}
				else
				{
					_currentServiceComponent._database = false ;
				}
			}

			if (attributes.containsKey(DATABASE_VERSION))
			{
				// A non-numeric version makes Integer.parseInt throw NumberFormatException out of
				// startElement.
				_currentServiceComponent._databaseVersion = Integer.parseInt(attributes.get(DATABASE_VERSION));
			}

			// Providers are listed from the start tag alone, and only if enabled and given a
			// non-empty class. For example, enable="false" database-provider="true" adds nothing.
			if (_currentServiceComponent._enable == true
					&& _currentServiceComponent._database == true
					&& _currentServiceComponent._class != null
					&& !_currentServiceComponent._class.equals(""))
			{
				_databasesList.add(new TDatabaseComponentClass(
						_currentServiceComponent._class,
						_currentServiceComponent._alias,
						_currentServiceComponent._databaseVersion));
			}
		}
		else if (tagname.equalsIgnoreCase(PARAMETERS))
		{
			_currentTag = TAG_PARAMETERS;
			parametersName = null;
			parameters = new HashMap<String, Map<String, String>>();

			if (attributes.containsKey(NAME))
			{
				paramName = NAME;
				parametersName = attributes.get(NAME);
			}
		}
		else if (tagname.equalsIgnoreCase(DATABASE_PROVIDER))
		{
			// Without a version attribute a provider gets version 0, and a provider without a
			// class is not added.
			String classe = null;
			String alias = null;
			int mversion = 0;

			if (attributes.containsKey(CLASS))
			{
				paramName = CLASS;
				classe = attributes.get(CLASS);
			}
			if (attributes.containsKey(ALIAS))
			{
				paramName = ALIAS;
				alias = attributes.get(ALIAS);
			}
			if (attributes.containsKey(VERSION))
			{
				paramName = VERSION;
				mversion = Integer.parseInt(attributes.get(VERSION));
			}
			if (classe != null && !classe.equals(""))
			{
				_databases.add(new TDatabaseComponentClass(classe, alias, mversion));
			}
		}
		else if (tagname.equalsIgnoreCase(DATABASE))
		{

			if (attributes.containsKey(NAME))
			{
				paramName = NAME;
				_databaseName = attributes.get(NAME);
			}

		}

		// This test runs after the branches above, so any tag named parameter is handled here. It
		// needs at least one attribute and an open service or group.
		if (attributes.size() > 0 && tagname.equalsIgnoreCase(PARAMETER)
				&& (_currentTag == TAG_SERVICE || _currentTag == TAG_PARAMETERS))
		{
			// The full attribute map is stored, so value and any other attributes stay together. A
			// repeated name replaces the earlier map, and a parameter without a name is ignored.
			name = attributes.get(NAME);
			if (name != null)
			{
				if (_currentTag == TAG_SERVICE)
				{
					_currentServiceComponent._parameters._parameters.put(name, attributes);
				}
				else
				{
					parameters.put(name, attributes);
				}
			}
		}
	}

	public void endElement(String tagname)
	{
		// Disabled services are added too; ServiceFactory.open checks _enable before creating one.
		if (tagname.equalsIgnoreCase(SERVICE))
		{
			_services.add(_currentServiceComponent);
			_currentTag = TAG_UNKNOWN;
			_currentServiceComponent = null;
		}
		else if (tagname.equalsIgnoreCase(PARAMETERS))
		{
			// Returning to the service state sends later parameter tags to the service's own map
			// again.
			_currentTag = TAG_SERVICE;
			// A group is kept only if it has a non-empty name and at least one parameter, so
			// <parameters name="a"/> with no children is dropped.
			if (parametersName != null && parametersName.length() > 0)
			{

				if (parameters != null && parameters.size() > 0)
				{
					_currentServiceComponent._parameters._parametersList.put(parametersName, parameters);
				}
			}

			parametersName = null;
			parameters = null;
		}
	}

	/**
	 * Text content is not stored; values come only from attributes.
	 */
	public void dataElement(String value)
	{
	}

	/**
	 * _parameters maps a parameter name to its attribute map, and _parametersList maps a group
	 * name to one such map.
	 */
	public static class TServiceParameters
	{
		public Map<String, Map<String, String>> _parameters = new HashMap<String, Map<String, String>>();

		public Map<String, Map<String, Map<String, String>>> _parametersList = new HashMap<String, Map<String, Map<String, String>>>();

		/**
		 * Returns null when the parameter or its value attribute is missing.
		 */
		public String get(String name)
		{
			Map<String, String> param = _parameters.get(name);
			if (param == null)
				return null;
			return param.get(ServiceParserConfig.VALUE);
		}

		public Map<String, String> getParameters(String name)
		{
			Map<String, String> param = _parameters.get(name);
			return param;
		}

		public Map<String, Map<String, String>> getParametersList(String parametersName)
		{
			Map<String, Map<String, String>> param = _parametersList.get(parametersName);
			return param;
		}

		/**
		 * Returns null if the group or the parameter inside it is missing.
		 */
		public Map<String, String> getParameters(String parametersName,
				String name)
		{
			Map<String, Map<String, String>> parameters =
					_parametersList.get(parametersName);
			if (parameters == null)
				return null;
			Map<String, String> parameter =	parameters.get(name);
			return parameter;
		}

		
		/**
		 * A missing value is null, which Integer.valueOf rejects with NumberFormatException, so
		 * missing and non-numeric values both give defaultValue. For example, value="12" gives 12
		 * and value="x" gives defaultValue.
		 */
		public int getInt(String name, int defaultValue)
		{
			String value = get(name);
			try
			{
				return Integer.valueOf(value);
			}
			catch(NumberFormatException e)
			{
				return defaultValue;
			}
		}

		public long getLong(String name, long defaultValue)
		{
			String value = get(name);
			try
			{
				return Long.valueOf(value);
			}
			catch(NumberFormatException e)
			{
				return defaultValue;
			}
		}

		/**
		 * Only a missing value gives defaultValue; any other text except true gives false, so
		 * value="yes" gives false even when the default is true.
		 */
		public boolean getBoolean(String name, boolean defaultValue)
		{
			String value = get(name);
			if(value == null)
			{
				return defaultValue;
			}
			return Boolean.valueOf(value);
		}
		
		/**
		 * A new parameter gets a fresh attribute map; for an existing one, its other attributes
		 * are kept.
		 */
		public void setValue(String name, String value)
		{
			Map<String, String> param = _parameters.get(name);
			if(param == null)
			{
				param = new HashMap<String, String>();
				
			}
			param.put(VALUE,value);
			_parameters.put(name, param);
			
		}
		
		
		
	}

	/**
	 * Class TServiceComponentClass represent a service, default enable = true,
	 * autoStart = true.
	 */
	public static class TServiceComponentClass
	{
		public String _name;

		public String _alias;

		public String _class;

		public TServiceParameters _parameters = new TServiceParameters();

		/**
		 * startElement sets both to true before reading the attributes; ServiceFactory.open
		 * creates only enabled services and calls onStart only when auto-start is set.
		 */
		public boolean _enable;

		public boolean _autoStart;

		public boolean _database;

		public int	   _databaseVersion;
	}


	public static class TDatabaseComponentClass
	{
		public String _class;

		public String _alias;

		public int _version;

		public TDatabaseComponentClass(String classe, String alias,	int version)
		{
			_class	= classe;
			_alias	= alias;
			_version= version;
		}

	}

}
