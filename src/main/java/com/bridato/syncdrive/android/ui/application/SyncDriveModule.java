/*
 * Dagger module that wires the application's shared services. It hands out the Application as
 * Context, the given SyncDrive under three interfaces, Android system services and resources, and
 * storage, stream, network, permission and messaging helpers. Most bindings are @Singleton, so
 * each is built once per graph on first request and reused after that; the unscoped ones are
 * rebuilt on every injection. Providers ask for other bindings as parameters, so Dagger resolves
 * them in dependency order, for example Resources before Configuration and the stream collections
 * before the stream factories. Every resource value comes from the Application passed to the
 * constructor.
 */
package com.bridato.syncdrive.android.ui.application;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.android.os.TextUtils;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.TimeChangeReceiver;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidatorImpl;
import com.bridato.syncdrive.android.model.permission.ActivityCompat;
import com.bridato.syncdrive.android.model.permission.ContextCompat;
import com.bridato.syncdrive.android.model.permission.HandlerFactory;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.permission.PermissionRequestFactory;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.ToastFactoryImpl;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackQuestionFragment;
import com.bridato.syncdrive.android.ui.gui.activities.SetDefaultMessagingAppQuestionActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.bridato.syncdrive.android.ui.p2p.MCTNetworkService;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTOTGDeviceStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTOverviewTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTRealSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientAppShortcutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientIpAndPortEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientPinEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentOTGTransferServerTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerEnd;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerPinActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTFileSharingActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTOTGDeviceStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanningWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTRealGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAboutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctMdnEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctPoliciesWebViewActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGeneratorWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerTransferStoppedActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.StartOTGTransferActivity;
import com.bridato.syncdrive.android.ui.permission.MarshmallowPermissionHelper;
import com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog;
import com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DataCollectionWrapper;
import com.bridato.syncdrive.android.model.dc.DataCollectionWrapperImpl;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.storage.DataStorage;
import com.minonia.storage.HandsetStorageHandler;
import com.minonia.storage.Storage;
import com.minonia.storage.configuration.DeviceProperties;
import com.minonia.storage.configuration.DevicePropertiesImpl;
import com.minonia.storage.factory.CustomFileInputStreamFactory;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.factory.FileInputStreamFactory;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.factory.ObjectInputStreamFactory;
import com.minonia.storage.factory.ObjectOutputStreamFactory;
import com.minonia.storage.factory.StatFsFactory;
import com.minonia.storage.factory.impl.CustomFileInputStreamFactoryImpl;
import com.minonia.storage.factory.impl.FileFactoryImpl;
import com.minonia.storage.factory.impl.FileInputStreamFactoryImpl;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.factory.impl.ObjectInputStreamFactoryImpl;
import com.minonia.storage.factory.impl.ObjectOutputStreamFactoryImpl;
import com.minonia.storage.factory.impl.StatFsFactoryImpl;
import com.minonia.storage.io.StreamInputCollection;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.storage.preferences.PreferencesEndPointImpl;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * In Dagger 1, injects names every class whose fields this graph may inject, so a new injected
 * activity, fragment, dialog or receiver must be added to this list. library = true stops bindings
 * that no listed class uses from failing graph validation.
 */
@dagger.Module(injects = { SyncDriveApplication.class, SyncDrive.class,
    MctSplashStartupActivity.class, WarningActivity.class, WarningResultActivity.class,
    SetDefaultMessagingAppQuestionActivity.class, MobileContentTransferIntro.class,
    ContentTransferServerPinActivity.class, QRCodeGenerator.class, QRCodeGeneratorWifiDirect.class,
    ContentTransferServerTransferActivity.class,ContentOTGTransferServerTransferActivity.class,
    StartOTGTransferActivity.class, ContentTransferServerEnd.class, ClientPinEntryActivity.class,
    ClientDynamicInventorySelectionActivity.class, ClientInProgressActivity.class,
    ClientTransferSummaryActivity.class, ClientTransferStoppedSummaryActivity.class,
    ClientExitActivity.class, MCTQRCodeScanning.class, MCTQRCodeScanningWifiDirect.class,
    ServerIpAndPortDisplayActivity.class, ClientIpAndPortEntryActivity.class,
    MctAboutActivity.class, MctPoliciesWebViewActivity.class, MctWiFiOptionsActivity.class,
    MctStartupActivity.class, ATTSplashStartupActivity.class, ATTRealSplashStartupActivity.class,
    MCTGenericSplashStartupActivity.class, MCTRealGenericSplashStartupActivity.class,
    ATTOverviewTransferActivity.class, MctMdnEntryActivity.class, MCTOTGDeviceStartupActivity.class,
    ATTOTGDeviceStartupActivity.class, ClientAppShortcutActivity.class, MCTUserConsentActivity.class,
    MCTFileSharingActivity.class, ServerTransferStoppedActivity.class, PermissionActivity.class,
    MarshmallowPermissionHelper.class, PermissionsDenyDialog.class, TimeChangeReceiver.class,
    MCTNetworkService.class, CustomAlertDialog.class, InAppFeedbackActivity.class, InAppFeedbackQuestionFragment.class,
    InAppFeedbackCommentsFragment.class }, library = true)
public class SyncDriveModule {

    // The process Application. Every Context, resource, string and system-service binding is read
    // from it, so it must be non-null before any provider runs.
    private final Application mApplication;
    // Created by the caller and returned unchanged by three providers, so one object serves as
    // SyncDrive, ErrorListener and NotificationCreator.
    private final SyncDrive mSyncDrive;

    // Both arguments are stored as they are. The module never creates a SyncDrive itself, so the
    // caller decides that object's lifetime.
    public SyncDriveModule(final Application pApplication, final SyncDrive pSyncDrive) {
        mApplication = pApplication;
        mSyncDrive = pSyncDrive;
    }

    // Binds the Application itself as Context, so every class that asks for a Context gets the
    // application-wide one.
    @Provides
    @Singleton
    Context provideContext() {
        return mApplication;
    }

    @Provides
    @Singleton
    AssetManager provideAssetManager() {
        return mApplication.getAssets();
    }

    @Provides
    @Singleton
    SyncDrive provideSyncDrive() {
        return mSyncDrive;
    }

    // Compiles only because SyncDrive implements ErrorListener. It returns the same field as
    // provideSyncDrive, not a new object.
    @Provides
    @Singleton
    ErrorListener provideErrorListener() {
        return mSyncDrive;
    }

    @Provides
    @Singleton
    NotificationCreator provideNotificationCreator() {
        return mSyncDrive;
    }

    @Provides
    @Singleton
    Resources provideResources() {
        return mApplication.getResources();
    }

    // Shared by DefaultMessagingAppUtils. providesTargetSdkVersion does not use this binding and
    // asks its Context for a PackageManager instead.
    @Provides
    @Singleton
    PackageManager providePackageManager() {
        return mApplication.getPackageManager();
    }

    @Provides
    @Singleton
    Environment provideEnvironment() {
        return new Environment();
    }

    @Provides
    @Singleton
    TextUtils provideTextUtils() {
        return new TextUtils();
    }

    // Depends on provideResources. Because of @Singleton, the Configuration reference obtained on
    // first request is the one every later injection receives.
    @Provides
    @Singleton
    Configuration provideConfiguration(final Resources pResources) {
        return pResources.getConfiguration();
    }

    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager() {
        // getSystemService returns Object, so each cast here and below must match its service
        // constant; a mismatched pair would throw ClassCastException when the binding is first
        // requested.
        return (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides
    @Singleton
    TelephonyManager provideTelephonyManager() {
        return (TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Provides
    @Singleton
    WifiManager provideWifiManager() {
        return (WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE);
    }

    @Provides
    @Singleton
    NotificationManager provideNotificationManager() {
        return (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Provides
    @Singleton
    ContentResolver provideContentResolver() {
        return mApplication.getContentResolver();
    }

    // One LogImpl is shared by every provider in this module that takes a Log parameter.
    @Provides
    @Singleton
    Log provideLog() {
        return new LogImpl();
    }

    @Provides
    @Singleton
    PreferencesEndPoint providePreferencesEndPoint(final Context pApplication, final @Named("applicationLabel") String pApplicationLabel) {
        return new PreferencesEndPointImpl(pApplication, pApplicationLabel);
    }

    @Provides
    @Singleton
    DeviceProperties provideDeviceProperties(final Context pApplication, final Log pLog,
                                             final Environment pEnvironment, final StatFsFactory pFactory,
                                             final Configuration pConfiguration, final Resources pResources) {
        // Only screenLayout is taken from Configuration and only the tablet_ui flag from
        // Resources. DevicePropertiesImpl therefore receives plain values fixed when this
        // singleton is first built.
        return new DevicePropertiesImpl(pApplication, pLog, pEnvironment, pFactory,
                pConfiguration.screenLayout, pResources.getBoolean(R.bool.tablet_ui));
    }

    // Without @Named, this provider and provideApplicationLabel would be duplicate bindings for
    // String and the graph would be rejected.
    @Provides
    @Named("applicationDebugFile")
    @Singleton
    String provideApplicationDebugFile() {
        return mApplication.getString(R.string.application_debug_file);
    }

    @Provides
    @Named("applicationLabel")
    @Singleton
    String provideApplicationLabel() {
        // The string resource is read once; its value is what providePreferencesEndPoint passes to
        // PreferencesEndPointImpl.
        return mApplication.getString(R.string.application_label);
    }

    @Provides
    @Named("refreshAuthEnabled")
    @Singleton
    boolean provideRefreshAuthEnabled(Resources resources) {
        // A primitive boolean binding that consumers must request with the same refreshAuthEnabled
        // qualifier. It is read from resources only once because of singleton scope.
        return resources.getBoolean(R.bool.refresh_auth_enabled);
    }

    @Provides
    @Singleton
    FileFactory provideFileFactory() {
        return new FileFactoryImpl();
    }

    @Provides
    @Singleton
    StatFsFactory provideStatFsFactory() {
        return new StatFsFactoryImpl();
    }

    @Provides
    @Singleton
    FileInputStreamFactory provideFileInputStreamFactory() {
        return new FileInputStreamFactoryImpl();
    }

    @Provides
    @Singleton
    FileOutputStreamFactory provideFileOutputStreamFactory(final StreamOutputCollection pCollection) {
        // Both output factories receive the single StreamOutputCollection from
        // provideStreamOutputCollection, and both input factories receive the single
        // StreamInputCollection, because those collections are @Singleton.
        return new FileOutputStreamFactoryImpl(pCollection);
    }

    @Provides
    @Singleton
    CustomFileInputStreamFactory provideCustomFileInputStreamFactory(final StreamInputCollection pCollection) {
        return new CustomFileInputStreamFactoryImpl(pCollection);
    }

    @Provides
    @Singleton
    ObjectOutputStreamFactory provideObjectOutputStreamFactory(final StreamOutputCollection pCollection) {
        return new ObjectOutputStreamFactoryImpl(pCollection);
    }

    @Provides
    @Singleton
    ObjectInputStreamFactory provideObjectInputStreamFactory(final StreamInputCollection pCollection) {
        return new ObjectInputStreamFactoryImpl(pCollection);
    }

    @Provides
    @Singleton
    RoutersList provideRoutersList(final Resources pResources) {
        // Passes three string-array resources positionally, in blacklist, whitelist and
        // white-password order. Each array is read only once, since the result is a singleton.
        return new RoutersList(pResources.getTextArray(R.array.mct_BlackList),
                pResources.getTextArray(R.array.mct_WhiteList), pResources.getTextArray(R.array.mct_WhitePwd));
    }

    @Provides
    @Singleton
    AutoConnectionHandler provideAutoConnectionHandler(final Context pApplication, final Log pLog,
                                                       final RoutersList pRoutersList, final WifiManager pWifiManager,
                                                       final ConnectivityManager pConnectivityManager) {
        // Receives the singleton RoutersList, WifiManager and ConnectivityManager, so it works
        // with the same router arrays and system services as every other consumer.
        return new AutoConnectionHandler(pApplication, pLog, pRoutersList, pWifiManager, pConnectivityManager);
    }

    @Provides
    @Singleton
    StreamInputCollection provideStreamInputCollection() {
        return new StreamInputCollection();
    }

    @Provides
    @Singleton
    StreamOutputCollection provideStreamOutputCollection() {
        return new StreamOutputCollection();
    }

    @Provides
    @Singleton
    Storage provideStorage(final Log pLog, final HandsetStorageHandler pStorageHandler) {
        // Storage needs HandsetStorageHandler, which Dagger builds first from the provider below;
        // the order of declarations in the module does not matter.
        return new Storage(pLog, pStorageHandler);
    }

    @Provides
    @Singleton
    HandsetStorageHandler provideHandsetStorageHandler(final Log pLog, final Context pApplication,
                                                       final Resources pResources, final FileFactory pFileFactory,
                                                       final Environment pEnvironment) {
        // A boolean resource switches the read-only secondary-storage check. That value stays
        // fixed for the process once this singleton exists.
        return new HandsetStorageHandler(pLog, pApplication, pResources.getBoolean(R.bool.enable_read_only_secondary_storage_check),
                pFileFactory, pEnvironment);
    }

    @Provides
    @Singleton
    DataStorage provideDataStorage(final Log pLog, final Storage pStorage, final StatFsFactory pFactory,
                                   final FileFactory pFileFactory, final FileOutputStreamFactory pOutputFactory,
                                   final CustomFileInputStreamFactory pInputFactory, final Context pApplication) {
        // The three string literals are passed through unchanged. Requesting DataStorage first
        // builds Storage, HandsetStorageHandler and the file and stream factories it depends on.
        return new DataStorage(pLog, pApplication, pStorage, pFactory,
                pFileFactory, pOutputFactory, pInputFactory,
                "clientconfig", "carrier", "sncconfig");
    }

    @Provides
    @Singleton
    MobileContentTransfer provideMobileContentTransfer() {
        // Delegates to Mct.getInstance instead of constructing, so whatever that method returns is
        // cached as this graph's binding.
        return Mct.getInstance();
    }

    @Provides
    @Singleton
    DefaultMessagingAppUtils provideDefaultMessagingAppUtils(final Context pApplication, final Log pLog,
                                                             final PackageManager pPackageManager) {
        // Takes the same Context, Log and PackageManager singletons that the rest of the graph
        // uses.
        return new DefaultMessagingAppUtils(pApplication, pLog, pPackageManager);
    }

    @Provides
    @Singleton
    InstrumentationManager provideInstrumentationManager() {
        return new InstrumentationManager();
    }

    @Provides
    @Singleton
    PermissionManager providesPermissionManager(final PermissionRequestFactory pPermissionRequestFactory,
                                                final ContextCompat pContextCompat, final ActivityCompat pActivityCompat,
                                                final HandlerFactory pHandlerFactory, final Log pLog,
                                                final Context pApplication, final NotificationManager pNotificationManager) {
        // Takes four permission helpers plus Log, Context and NotificationManager. Dagger resolves
        // each of them before this constructor runs.
        return new PermissionManager(pPermissionRequestFactory, pContextCompat, pActivityCompat, pHandlerFactory,
                pLog, pApplication, pNotificationManager);
    }

    @Provides
    @Singleton
    ContextCompat providesContextCompat() {
        return new ContextCompat();
    }

    @Provides
    @Singleton
    ActivityCompat providesActivityCompat(final @Named("targetSdkVersion") int pTargetSdkVersion) {
        // Passes true only when the app targets Android 6.0 (API 23) or later. A target of 23 or
        // 28 gives true, 22 gives false, and the -1 fallback below also gives false.
        return new ActivityCompat(pTargetSdkVersion >= Build.VERSION_CODES.M);
    }

    @Provides
    @Singleton
    PermissionRequestFactory providesPermissionRequestFactory(final Resources pResources) {
        return new PermissionRequestFactory(pResources);
    }

    // Not @Singleton, so the package lookup runs on every injection of this qualified int.
    // ActivityCompat is a singleton, so it triggers the lookup only once.
    @Provides
    @Named("targetSdkVersion")
    int providesTargetSdkVersion(final Context pContext) {
        try {
            // Flags of 0 request no extra metadata; targetSdkVersion is filled in without any
            // flag.
            final ApplicationInfo appInfo = pContext.getPackageManager().getApplicationInfo(pContext.getPackageName(), 0);
            return appInfo.targetSdkVersion;
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        // Reached only when the lookup throws NameNotFoundException. -1 is below every API level,
        // so ActivityCompat then gets false.
        return -1;
    }

    // Unscoped, so every injection site receives a new dialog rather than a shared one.
    @Provides
    PermissionsDenyDialog providePermissionsDenyDialog() {
        return new PermissionsDenyDialog();
    }

    @Provides
    @Singleton
    DataCollectionWrapper provideDataCollectionWrapper(final DataCollectionWrapperImpl pDataCollectionWrapper) {
        // Binds the interface to its implementation, which Dagger supplies as a dependency, so
        // callers depend only on DataCollectionWrapper.
        return pDataCollectionWrapper;
    }

    @Provides
    @Singleton
    NetworkValidator provideNetworkValidator(final NetworkValidatorImpl pNetworkValidator) {
        // Same interface-to-implementation binding. The scope here means one NetworkValidator per
        // graph, whatever the scope of the implementation class.
        return pNetworkValidator;
    }

    @Provides
    @Singleton
    ToastFactory provideToastFactory(final ToastFactoryImpl pToastFactory) {
        // Consumers that request ToastFactory receive the singleton ToastFactoryImpl that Dagger
        // supplies here.
        return pToastFactory;
    }
}
