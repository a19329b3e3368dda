/*
 * Dagger members-injection adapter for ContentTransferBaseActivity. attach resolves seventeen
 * field bindings by type-name key plus the parent class's members binding, and getDependencies
 * reports all of them as members dependencies. injectMembers copies each resolved value straight
 * into the activity's fields, then delegates to the MobileDeviceOffersBaseActivity adapter. attach
 * must run before injectMembers, because every Binding field is null until then.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.storage.preferences.PreferencesEndPoint;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ContentTransferBaseActivity$$InjectAdapter
        extends Binding<ContentTransferBaseActivity> {
    /**
     * Each field holds the linker's binding for one injected dependency of the activity; platform
     * services such as WifiManager, TelephonyManager and ConnectivityManager are requested by
     * their class names like any other key.
     */
    private Binding<AutoConnectionHandler> mAutoConnectionHandler;
    private Binding<MobileContentTransferUtils> mMobileContentTransferUtils;
    private Binding<DataCollectionWrapper> mDataCollectionWrapper;
    private Binding<WifiManager> mWifiManager;
    private Binding<TelephonyManager> mTelephonyManager;
    private Binding<TelephonyState> mTelephonyState;
    private Binding<PreferencesEndPoint> mPreferencesEndPoint;
    private Binding<NetworkValidator> mNetworkValidator;
    private Binding<ConnectivityManager> mConnectivityManager;
    private Binding<UncaughtExceptionHelper> mUncaughtExceptionHelper;
    private Binding<MobileContentTransfer> mMobileContentTransfer;
    private Binding<SyncDrive> mSyncDrive;
    private Binding<WifiStatusProvider> mWifiStatusProvider;
    private Binding<RoutersList> mRoutersList;
    private Binding<DialogFactory> mDialogFactory;
    private Binding<DefaultMessagingAppUtils> mDefaultMessagingAppUtils;
    private Binding<PermissionsDenyDialog> permissionsDenyDialog;
    /**
     * Members-only binding for the parent class, used to inject inherited fields after this
     * class's own.
     */
    private Binding<MobileDeviceOffersBaseActivity> supertype;

    /**
     * The null provide key and false singleton flag mean the adapter never creates a
     * ContentTransferBaseActivity; it only injects into an instance Android created.
     */
    public ContentTransferBaseActivity$$InjectAdapter() {
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity", false,
                ContentTransferBaseActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request names ContentTransferBaseActivity.class as the class that requires the key
        // and passes this adapter's class loader for the lookup.
        mAutoConnectionHandler = (Binding<AutoConnectionHandler>) linker.requestBinding("com.minonia.mct.sdk.net.wifi.AutoConnectionHandler", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mMobileContentTransferUtils = (Binding<MobileContentTransferUtils>) linker.requestBinding("com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mDataCollectionWrapper = (Binding<DataCollectionWrapper>) linker.requestBinding("com.minonia.dc.DataCollectionWrapper", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mWifiManager = (Binding<WifiManager>) linker.requestBinding("android.net.wifi.WifiManager", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mTelephonyManager = (Binding<TelephonyManager>) linker.requestBinding("android.telephony.TelephonyManager", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mTelephonyState = (Binding<TelephonyState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.TelephonyState", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mPreferencesEndPoint = (Binding<PreferencesEndPoint>) linker.requestBinding("com.minonia.storage.preferences.PreferencesEndPoint", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mNetworkValidator = (Binding<NetworkValidator>) linker.requestBinding("com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mConnectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mUncaughtExceptionHelper = (Binding<UncaughtExceptionHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mMobileContentTransfer = (Binding<MobileContentTransfer>) linker.requestBinding("com.minonia.mct.sdk.interfaces.MobileContentTransfer", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mSyncDrive = (Binding<SyncDrive>) linker.requestBinding("com.bridato.syncdrive.android.ui.application.SyncDrive", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mWifiStatusProvider = (Binding<WifiStatusProvider>) linker.requestBinding("com.bridato.syncdrive.android.model.util.WifiStatusProvider", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mRoutersList = (Binding<RoutersList>) linker.requestBinding("com.minonia.mct.sdk.net.wifi.RoutersList", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mDialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", ContentTransferBaseActivity.class, getClass().getClassLoader());
        mDefaultMessagingAppUtils = (Binding<DefaultMessagingAppUtils>) linker.requestBinding("com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils", ContentTransferBaseActivity.class, getClass().getClassLoader());
        permissionsDenyDialog = (Binding<PermissionsDenyDialog>) linker.requestBinding("com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog", ContentTransferBaseActivity.class, getClass().getClassLoader());
        // The members/ prefix asks for the parent's members-injection binding rather than a
        // provider, so no MobileDeviceOffersBaseActivity object is constructed here.
        supertype = (Binding<MobileDeviceOffersBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.MobileDeviceOffersBaseActivity", ContentTransferBaseActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Nothing goes into the get set because the adapter has no constructor dependencies; all
     * eighteen bindings, the parent one included, are members dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mAutoConnectionHandler);
        injectMembersBindings.add(mMobileContentTransferUtils);
        injectMembersBindings.add(mDataCollectionWrapper);
        injectMembersBindings.add(mWifiManager);
        injectMembersBindings.add(mTelephonyManager);
        injectMembersBindings.add(mTelephonyState);
        injectMembersBindings.add(mPreferencesEndPoint);
        injectMembersBindings.add(mNetworkValidator);
        injectMembersBindings.add(mConnectivityManager);
        injectMembersBindings.add(mUncaughtExceptionHelper);
        injectMembersBindings.add(mMobileContentTransfer);
        injectMembersBindings.add(mSyncDrive);
        injectMembersBindings.add(mWifiStatusProvider);
        injectMembersBindings.add(mRoutersList);
        injectMembersBindings.add(mDialogFactory);
        injectMembersBindings.add(mDefaultMessagingAppUtils);
        injectMembersBindings.add(permissionsDenyDialog);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ContentTransferBaseActivity object) {
        // These assignments write the activity's fields directly, so each left-hand name must
        // match a non-private field there; renaming a field in the activity or making it private
        // breaks this adapter until it is updated.
        object.mAutoConnectionHandler = mAutoConnectionHandler.get();
        // Whether get() returns a shared or a new instance depends on how each dependency is
        // bound, not on this adapter.
        object.mMobileContentTransferUtils = mMobileContentTransferUtils.get();
        object.mDataCollectionWrapper = mDataCollectionWrapper.get();
        object.mWifiManager = mWifiManager.get();
        object.mTelephonyManager = mTelephonyManager.get();
        object.mTelephonyState = mTelephonyState.get();
        object.mPreferencesEndPoint = mPreferencesEndPoint.get();
        object.mNetworkValidator = mNetworkValidator.get();
        object.mConnectivityManager = mConnectivityManager.get();
        object.mUncaughtExceptionHelper = mUncaughtExceptionHelper.get();
        object.mMobileContentTransfer = mMobileContentTransfer.get();
        object.mSyncDrive = mSyncDrive.get();
        object.mWifiStatusProvider = mWifiStatusProvider.get();
        object.mRoutersList = mRoutersList.get();
        object.mDialogFactory = mDialogFactory.get();
        object.mDefaultMessagingAppUtils = mDefaultMessagingAppUtils.get();
        // This field lacks the m prefix the others use; the name must still match the activity
        // field exactly.
        object.permissionsDenyDialog = permissionsDenyDialog.get();
        // The parent's fields are injected last, after all of this class's fields are set.
        supertype.injectMembers(object);
    }
}
