/*
 * Builds and fills a MarshmallowPermissionHelper for the Dagger 1 object graph. attach looks up
 * one binding per injected field through the Linker, and getDependencies reports those bindings so
 * the graph can resolve them together. get runs the no-argument constructor and then
 * injectMembers, which copies each binding's current value into the helper's package-private
 * fields. attach must run before get or injectMembers, because until then every field binding is
 * null and reading it throws a NullPointerException.
 */
package com.bridato.syncdrive.android.ui.permission;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.storage.preferences.PreferencesEndPoint;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding for {@link MarshmallowPermissionHelper}.
 */
public final class MarshmallowPermissionHelper$$InjectAdapter extends Binding<MarshmallowPermissionHelper> {
    private Binding<SyncDrive> mSyncDrive;
    private Binding<Context> mContext;
    private Binding<PreferencesEndPoint> mPreferencesEndPoint;
    private Binding<DataCollectionWrapper> mDataCollectionWrapper;
    private Binding<ApiConfigManager> mConfigManager;

    public MarshmallowPermissionHelper$$InjectAdapter() {
        // Passes the provide key, the members-injection key, true to mark the binding as a
        // singleton (matching the @Singleton on the class), and the class that requires it.
        super("com.bridato.syncdrive.android.ui.permission.MarshmallowPermissionHelper", "members/com.bridato.syncdrive.android.ui.permission.MarshmallowPermissionHelper", true, MarshmallowPermissionHelper.class);
    }

    /**
     * Requests the bindings for the injected fields.
     */
    @Override
    public void attach(Linker linker) {
        // Each lookup is keyed by the fully qualified type name, names MarshmallowPermissionHelper
        // as the class that needs it, and uses this adapter's class loader to resolve it.
        mSyncDrive = (Binding<SyncDrive>) linker.requestBinding("com.bridato.syncdrive.android.ui.application.SyncDrive", MarshmallowPermissionHelper.class, getClass().getClassLoader());
        mContext = (Binding<Context>) linker.requestBinding("android.content.Context", MarshmallowPermissionHelper.class, getClass().getClassLoader());
        mPreferencesEndPoint = (Binding<PreferencesEndPoint>) linker.requestBinding("com.minonia.storage.preferences.PreferencesEndPoint", MarshmallowPermissionHelper.class, getClass().getClassLoader());
        mDataCollectionWrapper = (Binding<DataCollectionWrapper>) linker.requestBinding("com.minonia.dc.DataCollectionWrapper", MarshmallowPermissionHelper.class, getClass().getClassLoader());
        mConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", MarshmallowPermissionHelper.class, getClass().getClassLoader());
    }

    /**
     * Adds the bindings of the injected fields as dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
        // All five bindings go into the second set only; the first set gets nothing because the
        // helper is built through its no-argument constructor.
        dependentBindings.add(mSyncDrive);
        dependentBindings.add(mContext);
        dependentBindings.add(mPreferencesEndPoint);
        dependentBindings.add(mDataCollectionWrapper);
        dependentBindings.add(mConfigManager);
    }

    /**
     * Creates an instance and injects its members.
     */
    @Override
    public MarshmallowPermissionHelper get() {
        // Construction and injection are split so that injectMembers can also fill an instance
        // created elsewhere.
        MarshmallowPermissionHelper result = new MarshmallowPermissionHelper();
        injectMembers(result);
        return result;
    }

    /**
     * Injects {@code object}'s {@code @Inject} members.
     */
    @Override
    public void injectMembers(MarshmallowPermissionHelper object) {
        // Each field is read from its binding at injection time, so an instance sees whatever the
        // graph supplies at that moment; assignment order does not matter since the fields do not
        // depend on each other.
        object.mSyncDrive = mSyncDrive.get();
        object.mContext = mContext.get();
        object.mPreferencesEndPoint = mPreferencesEndPoint.get();
        object.mDataCollectionWrapper = mDataCollectionWrapper.get();
        object.mConfigManager = mConfigManager.get();
    }
}
