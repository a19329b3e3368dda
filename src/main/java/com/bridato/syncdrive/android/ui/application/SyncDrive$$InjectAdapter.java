/*
 * Dagger binding that creates the SyncDrive application object and fills its dependencies. The
 * linker first calls attach, which looks up one binding per injected field by its fully qualified
 * type name. getDependencies then reports those fifteen bindings as members-injection
 * dependencies, so the graph can check and link them. get creates a SyncDrive with its no-argument
 * constructor and hands it to injectMembers, which copies each binding's current value into the
 * matching package-private field. The binding fields are set only in attach, so get and
 * injectMembers depend on attach having run first.
 */
package com.bridato.syncdrive.android.ui.application;

import android.content.res.Resources;

import com.bridato.syncdrive.android.model.application.TimeChange;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.storage.DataStorage;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Singleton
 */
public final class SyncDrive$$InjectAdapter extends Binding<SyncDrive> {
    private Binding<Log> mLog;
    private Binding<DataStorage> mDataStorage;
    private Binding<PreferencesEndPoint> mPreferencesEndPoint;
    private Binding<ApiConfigManager> mApiConfigManager;
    private Binding<DebugProperties> mDebugProperties;
    private Binding<WifiConnectionStateListener> mWifiConnectionStateListener;
    private Binding<ConnectivityState> mConnectivityState;
    private Binding<TelephonyState> mTelephonyState;
    private Binding<TimeChange> mTimeChange;
    private Binding<PreferenceManager> mPreferenceManager;
    private Binding<WarningFactory> mWarningFactory;
    private Binding<Resources> mResources;
    private Binding<PackageNameHelper> mPackageNameHelper;
    private Binding<UncaughtExceptionHelper> mUncaughtExceptionHelper;
    private Binding<InstrumentationManager> mInstrumentationManager;

    public SyncDrive$$InjectAdapter() {
        // The first key is used when SyncDrive is requested as a value, and the members/ key is
        // used when only its fields are injected. The true flag marks the binding as a singleton,
        // matching @Singleton on the class, and SyncDrive.class is passed as the object that
        // requires these bindings.
        super("com.bridato.syncdrive.android.ui.application.SyncDrive", "members/com.bridato.syncdrive.android.ui.application.SyncDrive", true, SyncDrive.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void attach(Linker linker) {
        // Keys are fully qualified type names, so if a dependency class is renamed or moved, its
        // key string here must change too. SyncDrive.class is passed as the requester, and this
        // adapter's class loader loads the class behind each key.
        mLog = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDrive.class, getClass().getClassLoader());
        mDataStorage = (Binding<DataStorage>) linker.requestBinding("com.minonia.storage.DataStorage", SyncDrive.class, getClass().getClassLoader());
        mPreferencesEndPoint = (Binding<PreferencesEndPoint>) linker.requestBinding("com.minonia.storage.preferences.PreferencesEndPoint", SyncDrive.class, getClass().getClassLoader());
        mApiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", SyncDrive.class, getClass().getClassLoader());
        mDebugProperties = (Binding<DebugProperties>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.DebugProperties", SyncDrive.class, getClass().getClassLoader());
        mWifiConnectionStateListener = (Binding<WifiConnectionStateListener>) linker.requestBinding("com.bridato.syncdrive.android.model.application.WifiConnectionStateListener", SyncDrive.class, getClass().getClassLoader());
        mConnectivityState = (Binding<ConnectivityState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.ConnectivityState", SyncDrive.class, getClass().getClassLoader());
        mTelephonyState = (Binding<TelephonyState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.TelephonyState", SyncDrive.class, getClass().getClassLoader());
        mTimeChange = (Binding<TimeChange>) linker.requestBinding("com.bridato.syncdrive.android.model.application.TimeChange", SyncDrive.class, getClass().getClassLoader());
        mPreferenceManager = (Binding<PreferenceManager>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PreferenceManager", SyncDrive.class, getClass().getClassLoader());
        mWarningFactory = (Binding<WarningFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory", SyncDrive.class, getClass().getClassLoader());
        mResources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDrive.class, getClass().getClassLoader());
        mPackageNameHelper = (Binding<PackageNameHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.PackageNameHelper", SyncDrive.class, getClass().getClassLoader());
        mUncaughtExceptionHelper = (Binding<UncaughtExceptionHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper", SyncDrive.class, getClass().getClassLoader());
        mInstrumentationManager = (Binding<InstrumentationManager>) linker.requestBinding("com.minonia.android.instrumentation.InstrumentationManager", SyncDrive.class, getClass().getClassLoader());
    }

    /**
     * Used internally to gather a complete list of the container's
     * dependencies for bulk binding.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the members set is filled. SyncDrive is built with a no-argument constructor, so no
        // binding is needed to construct it, and every dependency belongs to field injection.
        injectMembersBindings.add(mLog);
        injectMembersBindings.add(mDataStorage);
        injectMembersBindings.add(mPreferencesEndPoint);
        injectMembersBindings.add(mApiConfigManager);
        injectMembersBindings.add(mDebugProperties);
        injectMembersBindings.add(mWifiConnectionStateListener);
        injectMembersBindings.add(mConnectivityState);
        injectMembersBindings.add(mTelephonyState);
        injectMembersBindings.add(mTimeChange);
        injectMembersBindings.add(mPreferenceManager);
        injectMembersBindings.add(mWarningFactory);
        injectMembersBindings.add(mResources);
        injectMembersBindings.add(mPackageNameHelper);
        injectMembersBindings.add(mUncaughtExceptionHelper);
        injectMembersBindings.add(mInstrumentationManager);
    }

    @Override
    public SyncDrive get() {
        // Constructing first and injecting second means every field is set before the object is
        // returned to the caller.
        SyncDrive result = new SyncDrive();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SyncDrive object) {
        // Fields are assigned directly, which is why SyncDrive declares them package-private. The
        // same fifteen bindings appear here in the same order as in attach and getDependencies, so
        // a dependency added in one place must be added in all three.
        object.mLog = mLog.get();
        object.mDataStorage = mDataStorage.get();
        object.mPreferencesEndPoint = mPreferencesEndPoint.get();
        object.mApiConfigManager = mApiConfigManager.get();
        object.mDebugProperties = mDebugProperties.get();
        object.mWifiConnectionStateListener = mWifiConnectionStateListener.get();
        object.mConnectivityState = mConnectivityState.get();
        object.mTelephonyState = mTelephonyState.get();
        object.mTimeChange = mTimeChange.get();
        object.mPreferenceManager = mPreferenceManager.get();
        object.mWarningFactory = mWarningFactory.get();
        object.mResources = mResources.get();
        object.mPackageNameHelper = mPackageNameHelper.get();
        object.mUncaughtExceptionHelper = mUncaughtExceptionHelper.get();
        object.mInstrumentationManager = mInstrumentationManager.get();
    }
}
