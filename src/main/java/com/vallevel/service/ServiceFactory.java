package com.vallevel.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This Class descripe the modules manager
 */
public class ServiceFactory {

    /**
     * Loads, keeps and routes calls to the service components listed in an XML resource, keyed by
     * their configured name.
     */
    private static final String TAG = "ServiceFactory - ";

    private static boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;

    /**
     * Link on the serviceManger
     */
    private final IServiceManager _ServiceManager;

    /**
     * Element of services dictionnary
     */
    private Map<String, IServiceComponent> _ServiceComponents;
    
    /**
     * Constant On XML ShareObject ...
     */
    public static final String SHARE_RESSOURCE_IDS = "resid";

    /**
     * Creation of element list
     * 
     * @param a_ServiceManager LInk on the serviceManager
     */
    public ServiceFactory(IServiceManager a_ServiceManager) {
        _ServiceManager = a_ServiceManager;
        _ServiceComponents = new HashMap<String, IServiceComponent>();
    }

    /**
     * All the services are charged and started from the configuring file.
     * 
     * @param a_Context contexte of service
     * @param a_ResId ressource of xml file
     * @param a_AccountId account use by the service
     * 
     * @return true if the configuration lists at least one service
     */
    public boolean open(Context a_Context, int a_ResId, int a_AccountId) {
        boolean result = false;

        // A resource id of 0 or below means there is no configuration, so open returns false.
        if (a_ResId > 0) {
            // Listing of services
            List<ServiceParserConfig.TServiceComponentClass> list
                = _ServiceManager.loadConfig(a_ResId);
            // Initialisation sharedObjects with absolutes objects
            Map<String, ShareObject> sharedObjects = new HashMap<String, ShareObject>();
            
            // The key is passed on this account
            ShareObject account = new ShareObject("xmlaccount" , a_AccountId);
            // Add account in table
            sharedObjects.put(SHARE_RESSOURCE_IDS, account);

            // The list is walked in file order, so a component sees only the share objects of the
            // components created before it.
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    ServiceParserConfig.TServiceComponentClass ordinatorComponent = list.get(i);

                    if (LOCAL_DEBUG)
                        Log.v(CoreConfig.TAG_APP, "ServiceFactory - newComponent - onCreate, name = " + ordinatorComponent._name
                            + ", enable = " + ordinatorComponent._enable + ", class = " + ordinatorComponent._class
                            + ", autostart = " + ordinatorComponent._autoStart + ", parameters = "
                            + ordinatorComponent._parameters);

                    // Launch service or not
                    if (ordinatorComponent._enable) {
                        // A failure in one component is logged and skipped, so the rest still
                        // load.
                        try {
                           
                            // Create service
                            IServiceComponent serviceComponent = newServiceComponent(ordinatorComponent._class);
                            
                            if (serviceComponent != null) {
                                // Call onCreate of service
                                serviceComponent.onCreate(_ServiceManager, ordinatorComponent._parameters, sharedObjects);
                                
                                // Start or not service
                                if (ordinatorComponent._autoStart) {
                                    // Components started here are not passed through
                                    // _ServiceManager.startComponent, unlike startComponent and
                                    // startAllComponent.
                                    serviceComponent.onStart(null);
                                }
                                // If start and if there is a shareObject(Method implemented on IServiceComponent)
                                ShareObject shareObjectComponent = serviceComponent.getShareObject();
                                
                                // If shareObject of service exists => Add in list of shareObjects
                                // and can be used by other service
                                if(shareObjectComponent != null && shareObjectComponent.getName() != null
                                    && shareObjectComponent.getShareObject() != null){
                                    // A later component that shares under the same name replaces
                                    // the earlier entry, including the "resid" account entry.
                                    sharedObjects.put(shareObjectComponent.getName(), shareObjectComponent);
                                }
                                // Dictionary to accelerate the search for components
                                _ServiceComponents.put(ordinatorComponent._name, serviceComponent);
                            } else {
                                Log.e(CoreConfig.TAG_APP, "ServiceFactory - newComponent - impossible to create component "
                                + "be sure that a default constructor exist in " + ordinatorComponent._name);
                            }
                        } catch (Exception e) {
                            Log.e(CoreConfig.TAG_APP, "ServiceFactory - newComponent - Exception " + e.getMessage());
                        }
                    } else {
                        if (CoreConfig.DEBUG)
                            Log.v(CoreConfig.TAG_APP, "ServiceFactory - component disable, name = "
                            + ordinatorComponent._name);
                    }
                }

                // This is true when the list is non-empty, even if every component failed or was
                // disabled.
                result = true;
            } else Log.e(CoreConfig.TAG_APP, "ServiceFactory - open, no service");
        } else Log.e(CoreConfig.TAG_APP, "ServiceFactory - open, no servicefactory.xml");

        return result;
    }

    /**
     * Close the list of the services
     */
    public void close() {
        if(_ServiceComponents != null) {
            for (IServiceComponent ordinatorComponent : _ServiceComponents.values()) {
                try {
                	// Each onDestroy is guarded so that one throwing component does not stop the
                	// others from closing.
                	ordinatorComponent.onDestroy();
                } catch(Throwable t) {
                    Log.e(CoreConfig.TAG_APP, "ServiceFactory - close Throwable : ", t);
                }
            }
            _ServiceComponents.clear();
        }
    }

    /**
     * Creation of the components thanks to his class
     * 
     * @return Services created object
     */
    private IServiceComponent newServiceComponent(String a_Class) {
        // Returns null when the class cannot be found or instantiated. A ClassCastException from a
        // class that is not an IServiceComponent is not caught here and reaches the caller.
        IServiceComponent result = null;
        Class<?> component = null;

        try {
        	
        	component = Class.forName(a_Class);
            result = (IServiceComponent) component.newInstance();
            
        } catch (IllegalAccessException e) {
            Log.e(CoreConfig.TAG_APP, "ServiceFactory - IllegalAccessException : " + e.toString());
        } catch (InstantiationException e) {
            Log.e(CoreConfig.TAG_APP, "ServiceFactory - InstantiationException : " + e.toString());
        } catch (ClassNotFoundException e) {
            Log.e(CoreConfig.TAG_APP, "ServiceFactory - ClassNotFoundException : " + e.toString());
        }

        return result;
    }

    /**
     * Used to launch services
     * 
     * @param a_Intent Intent that the service must take into accounts
     * @param a_ServiceName Name of service to start
     * @return True if service is started, otherwise false
     */
    public boolean startComponent(Intent a_Intent, String a_ServiceName) {
    	boolean result = false;
    	
        if (LOCAL_DEBUG)
            Log.v(CoreConfig.TAG_APP, "ServiceFactory - start component serviceName " + a_ServiceName);

        IServiceComponent serviceComponent = null;
        
        if (a_ServiceName != null) {
        	serviceComponent = _ServiceComponents.get(a_ServiceName);
        	
            if (serviceComponent != null) {
            	// A component that is already started makes this return false, the same as for an
            	// unknown name.
            	if(serviceComponent.isStarted() == false) {
            		
                    if (CoreConfig.DEBUG)
                        Log.v(CoreConfig.TAG_APP, "ServiceFactory - start component " + serviceComponent.getClass().getName());
                    
            		_ServiceManager.startComponent(a_Intent, serviceComponent);
            		
            		result = true;
            	}
            } else {
            	Log.e(CoreConfig.TAG_APP, "ServiceFactory - start component "
	                  +"serviceName not found " + a_ServiceName);
            }
        }

        return result;
    }
    
    /**
     * Starts all service components.
     * 
     * @param a_Intent Intent that the service components must take into accounts.
     */
    public void startAllComponent (Intent a_Intent) {
    
        for (IServiceComponent serviceComponent : _ServiceComponents.values()) {
        	if(serviceComponent.isStarted() == false) {
	            if (LOCAL_DEBUG)
	                Log.v(CoreConfig.TAG_APP, "ServiceFactory - start component " + serviceComponent.getClass().getName());
	            
	            _ServiceManager.startComponent(a_Intent, serviceComponent);
        	}
        }
    }

    /**
     * Method launch only if the service is determine
     * 
     * @param a_serviceName Used service name
     * @param a_Intent The intent that the service must take into account
     * 
     * @return Binder interface
     */
    public Object onBind(Intent a_Intent, String a_Servicename) {
        Object result = null;
        
        if (_ServiceComponents != null) {
            if (LOCAL_DEBUG)
                Log.v(CoreConfig.TAG_APP, "ServiceFactory - onBind component serviceName " + a_Servicename);
            
            IServiceComponent serviceComponent = null;

            // With no name, the first component, in HashMap order, that returns a non-null binder
            // wins.
            if (a_Servicename == null) {
                for (IServiceComponent ordinatorComponent : _ServiceComponents.values()) {
                    result = ordinatorComponent.onBind(a_Intent);
                    
                    if (result != null) {
                        if (LOCAL_DEBUG)
                            Log.v(CoreConfig.TAG_APP, "ServiceFactory - onBind with component " + ordinatorComponent.getClass().getName());
                        
                        break;
                    }
                }
            } else {
            	serviceComponent = _ServiceComponents.get(a_Servicename);
            	
                if (serviceComponent != null) {
                	if(serviceComponent.isStarted() == false) {
	                    if (CoreConfig.DEBUG)
	                        Log.v(CoreConfig.TAG_APP, "ServiceFactory - start component " + serviceComponent.getClass().getName());
	                    
	                    // A stopped component is started before it binds, so onBind always runs on
	                    // a started component.
	                    _ServiceManager.onStartComponent(a_Intent, serviceComponent);
                	}
                	
                    result = serviceComponent.onBind(a_Intent);
                } else {
                    Log.e(CoreConfig.TAG_APP, "ServiceFactory - onBind component serviceName not found " + a_Servicename);
                }
            }
        }

        return result;
    }

    /**
     * Check if services need to work in the background Method launches only if the service is specified
     * 
     * @return True if must be work in background otherwise false
     */
    @SuppressWarnings("unused")
	public boolean backGroundRequired() {
        boolean result = false;

        if (_ServiceComponents != null) {

            for (IServiceComponent ordinatorComponent : _ServiceComponents.values()) {
                result = ordinatorComponent.backGroundRequired();

                if (result) {
                    String string = "backGroundRequired: background required by component " + ordinatorComponent.getClass().getName();

                    break;
                } else if (result && LOCAL_DEBUG) {
                    Log.i(CoreConfig.TAG_APP, TAG + (LOCAL_DEBUG ? "" : ""));
                }
            }
        }

        return result;
    }

    /**
     * New intent received from an (re-)start
     * Method launched only if the service is specified
     * 
     * @param a_ServiceName Used service name
     * @param a_Intent The Intent that the service must take into account
     */
    public void onNewCommand(String a_ServiceName, Intent a_Intent) {
        try {
            if (_ServiceComponents != null) {
            	IServiceComponent serviceComponent = _ServiceComponents.get(a_ServiceName);
            	
                if (serviceComponent != null) {
                    if (a_Intent != null) {
                        // Only intents that carry a non-empty "com.vallevel.service.command" extra
                        // are passed on.
                        String command = a_Intent.getStringExtra("com.vallevel.service.command");

                        if (!TextUtils.isEmpty(command))
                        	serviceComponent.onNewCommand(a_Intent);
                        else Log.e(CoreConfig.TAG_APP, "ServiceFactory - onNewCommand serviceName " +
	                    "a_Intent COMMAND empty for a_ServiceName " + a_ServiceName);
                    } else Log.e(CoreConfig.TAG_APP, "ServiceFactory - onNewCommand serviceName " +
                    "a_Intent empty for a_ServiceName " + a_ServiceName);
                } else Log.w(CoreConfig.TAG_APP, "ServiceFactory - onNewCommand serviceName not found "
                + a_ServiceName);
            }
        } catch (Exception e) {
            Log.e(CoreConfig.TAG_APP, "ServiceFactory - onNewCommand - Exception " + e.getMessage());
        }
    }

    /**
     * Get list of class Api (Example: for AutoStart)
     * 
     * @return The list of Api available
     */
    public List<String> getListApiLauncherClass() {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, "ServiceFactory - getListApiLauncherClass: ");
        
        String launcher;
        List<String> list = new ArrayList<String>();

        if(_ServiceComponents != null) {
            for (IServiceComponent ordinatorComponent : _ServiceComponents.values()) {
                launcher = ordinatorComponent.getApiLauncherClass();

                // Components that return a null or empty launcher class are left out, so the list
                // can be empty but is never null.
                if (!TextUtils.isEmpty(launcher)) {
                    if (LOCAL_DEBUG)
                        Log.v(CoreConfig.TAG_APP, "ServiceFactory - getListApiLauncherClass with launcher class " + launcher);

                    list.add(launcher);
                }
            }
        }

        return list;
    }
}
