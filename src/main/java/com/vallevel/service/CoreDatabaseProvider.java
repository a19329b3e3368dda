/*
 * Content provider that sends each call to a database component chosen by the first path segment
 * of the Uri. On its first onCreate, init parses the configuration resource named by the subclass
 * and builds one CoreDatabaseHelper for the configured database name. It then creates the listed
 * database classes and the database parts of the listed components, opens each with the shared
 * helper, and indexes them by provider id. The helper gets the map from component to configuration
 * entry, so its onOpen can pass each entry to its component. Every data method except getType
 * throws IllegalStateException before init; after init, failures are logged and an empty result is
 * returned.
 */
package com.vallevel.service;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.ServiceParserConfig.TDatabaseComponentClass;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CoreDatabaseProvider extends ContentProvider
{
	private static final String TAG = "CoreDatabaseProvider - ";

	/**
	 * The "&& false" keeps local debug logging off even when CoreConfig.DEBUG is on.
	 */
	private static boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

	/** Implementation of SQLiteOpenHelper to manage database version. */
	private CoreDatabaseHelper mOpenHelper;

	/** List of content providers indexed by their ids. */
	private HashMap<String, IDatabaseComponent> mComponents;

	/** Initialisation is done only once. */
	private boolean mInitialized;

	/** {@inheritDoc} */
	@Override
	public boolean onCreate()
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.TAG_APP, TAG + "onCreate");

		// The subclass chooses which configuration resource is parsed through
		// getServiceFactoryResId.
		init(getServiceFactoryResId());

		return true;
	}

	private void init(int aServiceResId)
	{
		// The flag is set before any work, so a second call returns at once even if the first call
		// found nothing to load.
		if (!mInitialized)
		{
			mInitialized = true;
			
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "init");
			
			// Init list of authorities.
			BAbstractDatabaseComponent.initProviderAuthorities(getContext());
			
			DeviceServiceParserConfig config = new DeviceServiceParserConfig();
			
			Map<IDatabaseComponent, TDatabaseComponentClass> componentsVersions = new HashMap<IDatabaseComponent, TDatabaseComponentClass>();
	
			config.loadAndParse(getContext().getResources(), aServiceResId);
			
			List<TDatabaseComponentClass> componentsClass = config.getDatabaseComponents();
			List<TDatabaseComponentClass> databasesClass = config.getDatabases();
	
			// Nothing is built when both lists are empty or absent; in that case mOpenHelper and
			// mComponents stay null.
			if ((componentsClass != null && !componentsClass.isEmpty()) || (databasesClass != null && !databasesClass.isEmpty()))
			{
				String databaseName = config.getDatabaseName();
	
				if (!TextUtils.isEmpty(databaseName))
				{
					mOpenHelper = new CoreDatabaseHelper(getContext(), databaseName);
					// The map's starting capacity counts only the component list; database entries
					// still go in, and the map grows as needed.
					mComponents = new HashMap<String, IDatabaseComponent>(componentsClass != null ? componentsClass.size() : 0);
	
					if (databasesClass != null)
					{
						// Database classes are opened before the components. If a component later
						// reports the same provider id, it replaces the database entry in
						// mComponents, but both stay in the version map and both are opened.
						for (TDatabaseComponentClass dbClass : databasesClass)
						{
							IDatabaseComponent dataBaseComponent = DeviceService.newDatabaseComponent(dbClass._class);
		
							openContentProvider(componentsVersions, dbClass, dataBaseComponent);
						}
					}
	
					if (componentsClass != null)
					{
						for (TDatabaseComponentClass componentClass : componentsClass)
						{
							// A provider component can expose several database components; each
							// one is opened and indexed under its own provider id.
							IDatabaseProviderComponent dataBaseProviderComponent = DeviceService.newDatabaseProviderComponent(componentClass._class);
		
							if (dataBaseProviderComponent != null)
							{
								List<IDatabaseComponent> dataBaseComponents = dataBaseProviderComponent.getDatabaseComponents();
		
								if (dataBaseComponents != null)
								{
									for (IDatabaseComponent dataBaseComponent : dataBaseComponents)
									{
										openContentProvider(componentsVersions, componentClass, dataBaseComponent);
									}
								} else
								{
									Log.e(CoreConfig.TAG_APP, TAG + "init, the component : " + componentClass + " have no IDatabaseComponent interface");
								}
							} else
							{
								Log.e(CoreConfig.TAG_APP, TAG + "init, impossible to create the component : " + componentClass);
							}
						}
					}
	
				} else
				{
					Log.e(CoreConfig.TAG_APP, TAG + "init, no database name.");
				}
				// The helper only gets the map after every component has been opened, so its
				// onOpen reaches all of them.
				if (mOpenHelper != null)
					mOpenHelper.setComponents(componentsVersions);
			}
		}
		else
		{
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "init already initialised");
		}
	}

	protected void openContentProvider(Map<IDatabaseComponent, TDatabaseComponentClass> aComponentsVersions, TDatabaseComponentClass aClass,
			IDatabaseComponent aDataBaseComponent)
	{
		if (aDataBaseComponent != null)
		{
			String providerId = aDataBaseComponent.getProviderId();
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.TAG_APP, TAG + "onCreate, new providerId = " + providerId);

			// Each component is opened with the shared helper, so all components work on one
			// database file under one version.
			aDataBaseComponent.open(getContext(), mOpenHelper);

			// Both maps are filled only for a non-null component, so the helper and the request
			// routing see the same set of components.
			aComponentsVersions.put(aDataBaseComponent, aClass);
			mComponents.put(providerId, aDataBaseComponent);
		} else
		{
			Log.e(CoreConfig.TAG_APP, TAG + "onCreate, impossible to create the component: " + aClass);
		}
	}

	/**
	 * Subclasses return the resource id of the service configuration that lists the databases and
	 * components.
	 */
	protected abstract int getServiceFactoryResId();


	private String getFirstPathSegment(Uri aUri)
	{
		String providerId = null;
		
		List<String> path = aUri.getPathSegments();
		if (path != null && path.size() > 0)
		{
			providerId = path.get(0);
		}

		if (LOCAL_DEBUG)
	        Log.v(CoreConfig.TAG_APP, TAG + "getFirstPathSegment, return " + providerId);
		
		return providerId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int delete(Uri aUri, String aSelection, String[] aSelectionArgs)
	{
		if (CoreConfig.CALLS_SQL_DEBUG)
			SqlTools.logCall(TAG, "delete, uri = "+ aUri +", where = "+aSelection+", args="+Arrays.toString(aSelectionArgs), StackTools.caller());
		
		// Calls made before onCreate has run init are rejected here, before any routing.
		if (!mInitialized)
			throw new IllegalStateException(TAG + "delete: provider not initialized.");
		
		try
		{
	        // Do the deletion

			String providerId = getFirstPathSegment(aUri);

			if (providerId != null)
			{
				IDatabaseComponent dataBaseComponent = mComponents.get(providerId);

				if (dataBaseComponent != null)
				{
					// The component gets the full Uri and selection as they are, so any row id or
					// sub-path is handled by the component.
					return dataBaseComponent.delete(aUri, aSelection, aSelectionArgs);
				} else
				{
					Log.e(CoreConfig.TAG_APP, TAG + "delete, unknown provider-id = " + providerId);
				}
			} else
			{
				Log.e(CoreConfig.TAG_APP, TAG + "delete, no provider-id");
			}
		} catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "delete, Exception ", e);
		}
		// Reached for a missing or unknown provider id or after any exception, so callers see zero
		// deleted rows in every failure case.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType(Uri aUri)
	{
		
		// Unlike the other routing methods, getType does not check mInitialized; any failure is
		// logged and null is returned.
		if (LOCAL_DEBUG)
			Log.v(CoreConfig.TAG_APP, TAG + "getType, uri = "+aUri);
		try
		{
			String providerId = getFirstPathSegment(aUri);
	
			if (providerId != null)
			{
				IDatabaseComponent dataBaseComponent = mComponents.get(providerId);
	
				if (dataBaseComponent != null)
				{
					return dataBaseComponent.getType(aUri);
				} else
				{
					Log.e(CoreConfig.TAG_APP, TAG + "getType, unknown provider-id = " + providerId);
				}
			} else
			{
				Log.e(CoreConfig.TAG_APP, TAG + "getType, no provider-id");
			}
		} catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "getType, Exception ", e);
		}
		
		return null;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public Uri insert(Uri aUri, ContentValues aInitialValues)
	{
		if (CoreConfig.CALLS_SQL_DEBUG)
			SqlTools.logCall(TAG, "insert, uri = "+ aUri+", value = "+aInitialValues, StackTools.caller());
		
		if (!mInitialized)
			throw new IllegalStateException(TAG + "insert: provider not initialized.");

		try
		{
			String providerId = getFirstPathSegment(aUri);
	
			if (providerId != null)
			{
				IDatabaseComponent dataBaseComponent = mComponents.get(providerId);
	
				if (dataBaseComponent != null)
				{
					// A null from the component is passed through, so callers see the same null
					// for a failed routing and for a failed insert.
					return dataBaseComponent.insert(aUri, aInitialValues);
				} else
				{
					Log.e(CoreConfig.TAG_APP, TAG + "insert, unknown provider-id = " + providerId);
				}
			} else
			{
				Log.e(CoreConfig.TAG_APP, TAG + "insert, no provider-id");
			}
		} catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "insert, Exception ", e);
		}
		
		
	
	    return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Cursor query(Uri aUri, String[] aProjectionIn, String aSelection, String[] aSelectionArgs, String aSortOrder)
	{
		if (CoreConfig.CALLS_SQL_DEBUG)
			SqlTools.logCall(TAG, "query, uri = "+ aUri +", selection="+aSelection+", args="+Arrays.toString(aSelectionArgs),
				StackTools.caller());

		if (!mInitialized)
			throw new IllegalStateException(TAG + "query: provider not initialized.");

		// Stays null unless a component is found and returns a cursor, so callers must handle a
		// null cursor.
		Cursor cursor = null;

		try
		{
			String providerId = getFirstPathSegment(aUri);
	
			if (providerId != null)
			{
				IDatabaseComponent dataBaseComponent = mComponents.get(providerId);
	
				if (dataBaseComponent != null)
				{
					cursor = dataBaseComponent.query(aUri, aProjectionIn, aSelection, aSelectionArgs, aSortOrder);
				} else
				{
					// An unknown id is logged only in debug builds, unlike the other methods,
					// which always log it.
					if (CoreConfig.DEBUG)
						Log.e(CoreConfig.TAG_APP, TAG + "query, unknown provider-id = " + providerId);
				}
			} else
			{
				Log.e(CoreConfig.TAG_APP, TAG + "query, no provider-id");
			}

		} catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "query, Exception ", e);
		}

		return cursor;
	}

	/**
	 * {@inheritDoc}
	 **/
	@Override
	public int update(Uri aUri, ContentValues aContentValues, String aSelection, String[] aSelectionArgs)
	{
		if (CoreConfig.CALLS_SQL_DEBUG)

			SqlTools.logCall(TAG, "update, uri = "+aUri+", value = "+aContentValues+", where = "+aSelection +", args="+Arrays.toString(aSelectionArgs),
				StackTools.caller());
		if (!mInitialized)
			throw new IllegalStateException(TAG + "update: provider not initialized.");
		
		try
		{
			String providerId = getFirstPathSegment(aUri);
	
			if (providerId != null)
			{
				IDatabaseComponent dataBaseComponent = mComponents.get(providerId);
	
				if (dataBaseComponent != null)
				{
					// The number of rows changed comes from the component; every routing failure
					// or exception gives 0.
					return dataBaseComponent.update(aUri, aContentValues, aSelection, aSelectionArgs);
				} else
				{
					Log.e(CoreConfig.TAG_APP, TAG + "update, unknown provider-id = " + providerId);
				}
			} else
			{
				Log.e(CoreConfig.TAG_APP, TAG + "update, no provider-id");
			}
		} catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "update, Exception ", e);
		}
		
		return 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Delegates the bulk insert to the component owning the Uri.
	 **/
	@Override
	public int bulkInsert(Uri aUri, ContentValues[] aValues)
	{
		if (CoreConfig.CALLS_SQL_DEBUG)
			SqlTools.logCall(TAG, "bulkInsert, uri="+aUri, StackTools.caller());
		
		if (!mInitialized)
			throw new IllegalStateException(TAG + "bulkInsert: provider not initialized.");

		try
		{
			String providerId = getFirstPathSegment(aUri);
	
			if (providerId != null)
			{
				IDatabaseComponent dataBaseComponent = mComponents.get(providerId);
	
				if (dataBaseComponent != null)
				{
					// All values go to one component, chosen by the Uri given to this call.
					return dataBaseComponent.bulkInsert(aUri, aValues);
				} else
				{
					Log.e(CoreConfig.TAG_APP, TAG + "update, unknown provider-id = " + providerId);
				}
			} else
			{
				Log.e(CoreConfig.TAG_APP, TAG + "update, no provider-id");
			}

		} catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "bulkInsert, Exception ", e);
		}
		
		// Reached for an unknown id, a missing id or any exception; no rows are reported.
		return 0;
	}
	
	
	/**
	 * {@inheritDoc}
	 **/
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		
		if (CoreConfig.CALLS_SQL_DEBUG)
			SqlTools.logCall(TAG, "applyBatch", StackTools.caller());
		
		if (!mInitialized)
			throw new IllegalStateException(TAG + "applyBatch: provider not initialized.");

		
		try
		{
					
			// A null or empty list gives an empty result array without any lookup.
			boolean hasOperations = operations != null && operations.size() > 0;
			if (!hasOperations)
				return new ContentProviderResult[0];
	
			// The whole batch goes to the component owning the first operation's Uri; later
			// operations are not checked against that provider id.
			String providerId = getFirstPathSegment(operations.get(0).getUri());
	
			if (providerId != null)
			{
				IDatabaseComponent dataBaseComponent = mComponents.get(providerId);
	
				if (dataBaseComponent != null)
				{
					// The provider itself is passed in so the component can run each operation
					// through this provider's own methods.
					return dataBaseComponent.applyBatch(this, operations);
				} else
				{
					Log.e(CoreConfig.TAG_APP, TAG + "update, unknown provider-id = " + providerId);
				}
			} else
			{
				Log.e(CoreConfig.TAG_APP, TAG + "update, no provider-id");
			}

		} catch (Exception e)
		{
			Log.e(CoreConfig.TAG_APP, TAG + "applyBatch, Exception ", e);
			// Unlike the other methods, an exception here is rethrown as
			// OperationApplicationException, so the caller sees the batch fail.
			throw new OperationApplicationException(e);
		}
		
		// An unknown or missing provider id gives an empty result, which callers cannot
		// tell apart from an empty batch.
		return new ContentProviderResult[0];
	}	

}
