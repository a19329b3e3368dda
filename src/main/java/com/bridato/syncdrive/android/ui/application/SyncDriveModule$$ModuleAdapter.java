/*
 * Registers with the Dagger runtime every object that SyncDriveModule supplies, one
 * key-string-to-provider entry per provider method, and lists the app classes whose members may be
 * injected from the resulting graph. getBindings hands a provider adapter per key to the
 * BindingsGroup. The linker then calls each adapter's attach to look up the bindings it needs by
 * key, and getDependencies to report them for graph checks. Finally get pulls those dependencies
 * and calls the matching module method. Several objects are built from others here, for example
 * Storage from HandsetStorageHandler and DataStorage from Storage plus the stream factories, so
 * changing one provider's parameters affects the adapters that request it.
 */
package com.bridato.syncdrive.android.ui.application;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.android.os.TextUtils;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidatorImpl;
import com.bridato.syncdrive.android.model.permission.ActivityCompat;
import com.bridato.syncdrive.android.model.permission.ContextCompat;
import com.bridato.syncdrive.android.model.permission.HandlerFactory;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.permission.PermissionRequestFactory;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.ToastFactoryImpl;
import com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DataCollectionWrapper;
import com.bridato.syncdrive.android.model.dc.DataCollectionWrapperImpl;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.storage.DataStorage;
import com.minonia.storage.HandsetStorageHandler;
import com.minonia.storage.Storage;
import com.minonia.storage.configuration.DeviceProperties;
import com.minonia.storage.factory.CustomFileInputStreamFactory;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.factory.FileInputStreamFactory;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.factory.ObjectInputStreamFactory;
import com.minonia.storage.factory.ObjectOutputStreamFactory;
import com.minonia.storage.factory.StatFsFactory;
import com.minonia.storage.io.StreamInputCollection;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.storage.util.Environment;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

/**
 * Describes SyncDriveModule to the runtime: which classes it can inject, which keys it provides,
 * and how each key is built. Every nested adapter keeps a reference to the single module instance
 * passed to getBindings, so any state the module holds is shared by all of them.
 */
public final class SyncDriveModule$$ModuleAdapter extends ModuleAdapter<SyncDriveModule> {
  /**
   * Each entry is the prefix "members/" followed by a fully qualified class name. These are the
   * classes whose injected members the graph built from this module is prepared to fill. Entries
   * are matched as plain strings, so renaming or moving one of these classes without updating its
   * entry leaves it outside this list.
   */
  private static final String[] INJECTS = { "members/com.bridato.syncdrive.android.ui.application.SyncDriveApplication", "members/com.bridato.syncdrive.android.ui.application.SyncDrive", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctSplashStartupActivity", "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity", "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity", "members/com.bridato.syncdrive.android.ui.gui.activities.SetDefaultMessagingAppQuestionActivity", "members/com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro", "members/com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerPinActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator", "members/com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGeneratorWifiDirect", "members/com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerTransferActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ContentOTGTransferServerTransferActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.StartOTGTransferActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerEnd", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientPinEntryActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanningWifiDirect", "members/com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientIpAndPortEntryActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctAboutActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctPoliciesWebViewActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ATTSplashStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ATTRealSplashStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTRealGenericSplashStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ATTOverviewTransferActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MctMdnEntryActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTOTGDeviceStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ATTOTGDeviceStartupActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ClientAppShortcutActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTFileSharingActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ServerTransferStoppedActivity", "members/com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity", "members/com.bridato.syncdrive.android.ui.permission.MarshmallowPermissionHelper", "members/com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog", "members/com.bridato.syncdrive.android.model.application.TimeChangeReceiver", "members/com.bridato.syncdrive.android.ui.p2p.MCTNetworkService", "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog", "members/com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity", "members/com.bridato.syncdrive.android.ui.feedback.InAppFeedbackQuestionFragment", "members/com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment" };

  /**
   * Empty, so this module asks for no static fields to be injected on any class.
   */
  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
  };

  /**
   * Empty, so no other module is pulled in through this one; every key requested below must come
   * from this module's own providers or be found by the linker some other way.
   */
  private static final Class<?>[] INCLUDES = new Class<?>[] {
  };

  public SyncDriveModule$$ModuleAdapter() {
    // Arguments in order: the module class, the injectable classes, the static injections,
    // overrides=false so these bindings do not replace same-key bindings from other modules, the
    // included modules, complete=true declaring that the module's dependencies are expected to be
    // satisfiable, and library=true so bindings nobody consumes are not treated as errors.
    super(SyncDriveModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  /**
   * Adds one provider per key; the order of these calls does not matter, because dependencies are
   * looked up later by key during linking rather than by position here.
   */
  @Override
  public void getBindings(BindingsGroup map, SyncDriveModule module) {
    // A key is the fully qualified type name as a string, and consumers must request exactly that
    // string; an adapter registered under a misspelled key leaves the real type without a
    // provider.
    map.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.res.AssetManager", new ProvideAssetManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.bridato.syncdrive.android.ui.application.SyncDrive", new ProvideSyncDriveProvidesAdapter(module));
    map.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.ErrorListener", new ProvideErrorListenerProvidesAdapter(module));
    map.contributeProvidesBinding("com.bridato.syncdrive.android.model.application.NotificationCreator", new ProvideNotificationCreatorProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.pm.PackageManager", new ProvidePackageManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.util.Environment", new ProvideEnvironmentProvidesAdapter(module));
    map.contributeProvidesBinding("com.bridato.syncdrive.android.model.android.os.TextUtils", new ProvideTextUtilsProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.res.Configuration", new ProvideConfigurationProvidesAdapter(module));
    map.contributeProvidesBinding("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.telephony.TelephonyManager", new ProvideTelephonyManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.net.wifi.WifiManager", new ProvideWifiManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.app.NotificationManager", new ProvideNotificationManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.ContentResolver", new ProvideContentResolverProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.util.Log", new ProvideLogProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.dc.DataCollectionWrapper", new ProvideDataCollectionWrapperProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.preferences.PreferencesEndPoint", new ProvidePreferencesEndPointProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.configuration.DeviceProperties", new ProvideDevicePropertiesProvidesAdapter(module));
    // Qualified keys take the form of the Named annotation text, a slash, then the type. That is
    // how this String binding and the applicationLabel String binding stay distinct even though
    // both have type String.
    map.contributeProvidesBinding("@javax.inject.Named(value=applicationDebugFile)/java.lang.String", new ProvideApplicationDebugFileProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=applicationLabel)/java.lang.String", new ProvideApplicationLabelProvidesAdapter(module));
    // The value is bound as a boxed Boolean under its own Named key, so a consumer must ask for
    // the qualified Boolean key and not a plain boolean.
    map.contributeProvidesBinding("@javax.inject.Named(value=refreshAuthEnabled)/java.lang.Boolean", new ProvideRefreshAuthEnabledProvidesAdapter(module));
    map.contributeProvidesBinding("com.bridato.syncdrive.android.model.util.ToastFactory", new ProvideToastFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.factory.FileFactory", new ProvideFileFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.factory.StatFsFactory", new ProvideStatFsFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.factory.FileInputStreamFactory", new ProvideFileInputStreamFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.factory.FileOutputStreamFactory", new ProvideFileOutputStreamFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.factory.CustomFileInputStreamFactory", new ProvideCustomFileInputStreamFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.factory.ObjectOutputStreamFactory", new ProvideObjectOutputStreamFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.factory.ObjectInputStreamFactory", new ProvideObjectInputStreamFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator", new ProvideNetworkValidatorProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.mct.sdk.net.wifi.RoutersList", new ProvideRoutersListProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.mct.sdk.net.wifi.AutoConnectionHandler", new ProvideAutoConnectionHandlerProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.io.StreamInputCollection", new ProvideStreamInputCollectionProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.io.StreamOutputCollection", new ProvideStreamOutputCollectionProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.Storage", new ProvideStorageProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.HandsetStorageHandler", new ProvideHandsetStorageHandlerProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.storage.DataStorage", new ProvideDataStorageProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.mct.sdk.interfaces.MobileContentTransfer", new ProvideMobileContentTransferProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils", new ProvideDefaultMessagingAppUtilsProvidesAdapter(module));
    map.contributeProvidesBinding("com.minonia.android.instrumentation.InstrumentationManager", new ProvideInstrumentationManagerProvidesAdapter(module));
    // The providing method here starts with "provides" rather than "provide"; the adapter name and
    // the method name passed to its superclass follow the module method exactly.
    map.contributeProvidesBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", new ProvidesPermissionManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.bridato.syncdrive.android.model.permission.ContextCompat", new ProvidesContextCompatProvidesAdapter(module));
    map.contributeProvidesBinding("com.bridato.syncdrive.android.model.permission.ActivityCompat", new ProvidesActivityCompatProvidesAdapter(module));
    map.contributeProvidesBinding("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", new ProvidesPermissionRequestFactoryProvidesAdapter(module));
    // Bound as a boxed Integer under a Named key; the ActivityCompat provider consumes it by this
    // exact key string.
    map.contributeProvidesBinding("@javax.inject.Named(value=targetSdkVersion)/java.lang.Integer", new ProvidesTargetSdkVersionProvidesAdapter(module));
    map.contributeProvidesBinding("com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog", new ProvidePermissionsDenyDialogProvidesAdapter(module));
  }

  /**
   * Supplies the Context binding. Context has no dependencies of its own, so the adapter needs no
   * attach or getDependencies and get simply delegates to the module.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context> {
    private final SyncDriveModule module;

    public ProvideContextProvidesAdapter(SyncDriveModule module) {
      // Superclass arguments: the key this adapter answers, true to mark it singleton so one
      // instance is shared per graph, and the module class and method names that identify where
      // the value comes from when the binding is described.
      super("android.content.Context", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideContext");
      this.module = module;
      // Marks this single binding as library too, matching the module-level flag, so it is not
      // reported when nothing in the graph consumes it.
      setLibrary(true);
    }

    @Override
    public Context get() {
      // Runs only when the binding is first needed. Because the binding is singleton, later
      // requests reuse this first result instead of calling provideContext again.
      return module.provideContext();
    }
  }

  /**
   * Supplies AssetManager straight from the module with no injected inputs; whatever the module
   * uses to build it is internal to provideAssetManager.
   */
  public static final class ProvideAssetManagerProvidesAdapter extends ProvidesBinding<AssetManager> {
    private final SyncDriveModule module;

    public ProvideAssetManagerProvidesAdapter(SyncDriveModule module) {
      super("android.content.res.AssetManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAssetManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AssetManager get() {
      // A singleton binding, so every consumer of AssetManager in the graph receives this one
      // returned object.
      return module.provideAssetManager();
    }
  }

  /**
   * Binds the SyncDrive type itself, so other objects can receive it as a dependency; SyncDrive is
   * also listed in INJECTS for member injection.
   */
  public static final class ProvideSyncDriveProvidesAdapter extends ProvidesBinding<SyncDrive> {
    private final SyncDriveModule module;

    public ProvideSyncDriveProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.ui.application.SyncDrive", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideSyncDrive");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public SyncDrive get() {
      return module.provideSyncDrive();
    }
  }

  /**
   * Supplies the ErrorListener interface from the module's own method, with no dependencies
   * requested through the linker.
   */
  public static final class ProvideErrorListenerProvidesAdapter extends ProvidesBinding<ErrorListener> {
    private final SyncDriveModule module;

    public ProvideErrorListenerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.application.ErrorListener", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideErrorListener");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ErrorListener get() {
      return module.provideErrorListener();
    }
  }

  /**
   * Supplies NotificationCreator; like the other no-argument providers, it relies only on state
   * inside the module.
   */
  public static final class ProvideNotificationCreatorProvidesAdapter extends ProvidesBinding<NotificationCreator> {
    private final SyncDriveModule module;

    public ProvideNotificationCreatorProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.application.NotificationCreator", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNotificationCreator");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public NotificationCreator get() {
      return module.provideNotificationCreator();
    }
  }

  /**
   * Resources is the most widely shared input in this graph. The Configuration,
   * refreshAuthEnabled, DeviceProperties, RoutersList, HandsetStorageHandler and
   * PermissionRequestFactory providers all request it by key.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources> {
    private final SyncDriveModule module;

    public ProvideResourcesProvidesAdapter(SyncDriveModule module) {
      super("android.content.res.Resources", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideResources");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      // Singleton, so every adapter that reads Resources through its linked binding sees this same
      // instance.
      return module.provideResources();
    }
  }

  /**
   * PackageManager is consumed by the DefaultMessagingAppUtils provider through the linker.
   */
  public static final class ProvidePackageManagerProvidesAdapter extends ProvidesBinding<PackageManager> {
    private final SyncDriveModule module;

    public ProvidePackageManagerProvidesAdapter(SyncDriveModule module) {
      super("android.content.pm.PackageManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePackageManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public PackageManager get() {
      return module.providePackageManager();
    }
  }

  /**
   * Environment feeds both DeviceProperties and HandsetStorageHandler; being singleton, both
   * receive the same instance.
   */
  public static final class ProvideEnvironmentProvidesAdapter extends ProvidesBinding<Environment> {
    private final SyncDriveModule module;

    public ProvideEnvironmentProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.util.Environment", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideEnvironment");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Environment get() {
      return module.provideEnvironment();
    }
  }

  /**
   * Binds the app's own TextUtils type from its model package, not the Android framework class of
   * the same simple name; consumers must request this package-qualified key.
   */
  public static final class ProvideTextUtilsProvidesAdapter extends ProvidesBinding<TextUtils> {
    private final SyncDriveModule module;

    public ProvideTextUtilsProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.android.os.TextUtils", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideTextUtils");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public TextUtils get() {
      return module.provideTextUtils();
    }
  }

  /**
   * Builds Configuration from Resources. It is the first adapter here with a dependency, so it
   * overrides attach and getDependencies in addition to get.
   */
  public static final class ProvideConfigurationProvidesAdapter extends ProvidesBinding<Configuration> {
    /**
     * Set in attach and read in get; it stays null until the linker calls attach, so get must not
     * run before linking.
     */
    private Binding<Resources> resources;

    private final SyncDriveModule module;

    public ProvideConfigurationProvidesAdapter(SyncDriveModule module) {
      super("android.content.res.Configuration", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideConfiguration");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Asks the linker for the binding under the Resources key, naming SyncDriveModule as the
      // requester so a missing binding can be attributed to it, and passing this class's loader
      // for type lookup.
      resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reports the edge Configuration to Resources so the graph can check it; a dependency used
      // in get but left out here would be invisible to that analysis.
      getBindings.add(resources);
    }

    @Override
    public Configuration get() {
      // resources.get() yields the shared singleton Resources, so the Configuration returned is
      // derived from the same Resources object every other consumer uses.
      return module.provideConfiguration(resources.get());
    }
  }

  /**
   * Supplies ConnectivityManager, which AutoConnectionHandler later receives as its last argument.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> {
    private final SyncDriveModule module;

    public ProvideConnectivityManagerProvidesAdapter(SyncDriveModule module) {
      super("android.net.ConnectivityManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideConnectivityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * Supplies TelephonyManager with no injected inputs; the module method alone decides how it is
   * obtained.
   */
  public static final class ProvideTelephonyManagerProvidesAdapter extends ProvidesBinding<TelephonyManager> {
    private final SyncDriveModule module;

    public ProvideTelephonyManagerProvidesAdapter(SyncDriveModule module) {
      super("android.telephony.TelephonyManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideTelephonyManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public TelephonyManager get() {
      return module.provideTelephonyManager();
    }
  }

  /**
   * Supplies WifiManager; AutoConnectionHandler is the one provider in this module that requests
   * it.
   */
  public static final class ProvideWifiManagerProvidesAdapter extends ProvidesBinding<WifiManager> {
    private final SyncDriveModule module;

    public ProvideWifiManagerProvidesAdapter(SyncDriveModule module) {
      super("android.net.wifi.WifiManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideWifiManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public WifiManager get() {
      return module.provideWifiManager();
    }
  }

  /**
   * Supplies NotificationManager, which the PermissionManager provider receives as its final
   * argument.
   */
  public static final class ProvideNotificationManagerProvidesAdapter extends ProvidesBinding<NotificationManager> {
    private final SyncDriveModule module;

    public ProvideNotificationManagerProvidesAdapter(SyncDriveModule module) {
      super("android.app.NotificationManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNotificationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public NotificationManager get() {
      return module.provideNotificationManager();
    }
  }

  /**
   * Supplies ContentResolver directly from the module, with no dependency bindings.
   */
  public static final class ProvideContentResolverProvidesAdapter extends ProvidesBinding<ContentResolver> {
    private final SyncDriveModule module;

    public ProvideContentResolverProvidesAdapter(SyncDriveModule module) {
      super("android.content.ContentResolver", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideContentResolver");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ContentResolver get() {
      return module.provideContentResolver();
    }
  }

  /**
   * Log is requested by the DeviceProperties, AutoConnectionHandler, Storage,
   * HandsetStorageHandler, DataStorage, DefaultMessagingAppUtils and PermissionManager providers,
   * all sharing the one singleton instance.
   */
  public static final class ProvideLogProvidesAdapter extends ProvidesBinding<Log> {
    private final SyncDriveModule module;

    public ProvideLogProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.util.Log", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideLog");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Log get() {
      return module.provideLog();
    }
  }

  /**
   * Exposes DataCollectionWrapper as the interface while depending on the concrete
   * DataCollectionWrapperImpl binding; the module method receives the implementation and returns
   * it under the interface key.
   */
  public static final class ProvideDataCollectionWrapperProvidesAdapter extends ProvidesBinding<DataCollectionWrapper> {
    /**
     * Typed as the implementation class rather than the interface, because the linker is asked for
     * the implementation's own key.
     */
    private Binding<DataCollectionWrapperImpl> dataCollectionWrapper;

    private final SyncDriveModule module;

    public ProvideDataCollectionWrapperProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.dc.DataCollectionWrapper", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDataCollectionWrapper");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // No adapter in getBindings contributes the implementation key, so the linker has to resolve
      // it by some means other than this module's providers.
      dataCollectionWrapper = (Binding<DataCollectionWrapperImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.dc.DataCollectionWrapperImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(dataCollectionWrapper);
    }

    @Override
    public DataCollectionWrapper get() {
      // The module decides what to return for the interface, given a fully built implementation
      // object.
      return module.provideDataCollectionWrapper(dataCollectionWrapper.get());
    }
  }

  /**
   * Builds PreferencesEndPoint from two inputs: the application Context and the application label
   * string.
   */
  public static final class ProvidePreferencesEndPointProvidesAdapter extends ProvidesBinding<PreferencesEndPoint> {
    private Binding<Context> context;

    /**
     * A plain String would be ambiguous, so this binding is looked up under the applicationLabel
     * qualified key.
     */
    private Binding<String> applicationLabel;

    private final SyncDriveModule module;

    public ProvidePreferencesEndPointProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.preferences.PreferencesEndPoint", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePreferencesEndPoint");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
      // The requested key must match the string used when the applicationLabel provider was
      // contributed, character for character, or this dependency cannot be found.
      applicationLabel = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=applicationLabel)/java.lang.String", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(applicationLabel);
    }

    @Override
    public PreferencesEndPoint get() {
      // Argument order matches the module method's parameters: Context first, then the label.
      return module.providePreferencesEndPoint(context.get(), applicationLabel.get());
    }
  }

  /**
   * Builds DeviceProperties from six inputs. Configuration is itself built from Resources, so
   * Resources reaches this provider twice, once directly and once through Configuration; both
   * paths yield the same singleton instance.
   */
  public static final class ProvideDevicePropertiesProvidesAdapter extends ProvidesBinding<DeviceProperties> {
    private Binding<Context> context;

    private Binding<Log> log;

    private Binding<Environment> environment;

    private Binding<StatFsFactory> statFsFactory;

    private Binding<Configuration> configuration;

    private Binding<Resources> resources;

    private final SyncDriveModule module;

    public ProvideDevicePropertiesProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.configuration.DeviceProperties", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDeviceProperties");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
      log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      environment = (Binding<Environment>) linker.requestBinding("com.minonia.storage.util.Environment", SyncDriveModule.class, getClass().getClassLoader());
      statFsFactory = (Binding<StatFsFactory>) linker.requestBinding("com.minonia.storage.factory.StatFsFactory", SyncDriveModule.class, getClass().getClassLoader());
      configuration = (Binding<Configuration>) linker.requestBinding("android.content.res.Configuration", SyncDriveModule.class, getClass().getClassLoader());
      // Each field receives its own binding lookup here; get later reads all six, so every one
      // must be assigned before any get call.
      resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(log);
      getBindings.add(environment);
      getBindings.add(statFsFactory);
      getBindings.add(configuration);
      getBindings.add(resources);
    }

    @Override
    public DeviceProperties get() {
      // Arguments follow the module method's parameter order: Context, Log, Environment,
      // StatFsFactory, Configuration, Resources. Reordering these would change which value each
      // parameter receives only if the types also lined up, so keep the order in sync with the
      // method.
      return module.provideDeviceProperties(context.get(), log.get(), environment.get(), statFsFactory.get(), configuration.get(), resources.get());
    }
  }

  /**
   * Supplies the applicationDebugFile String under its Named qualifier; it has no dependencies.
   */
  public static final class ProvideApplicationDebugFileProvidesAdapter extends ProvidesBinding<String> {
    private final SyncDriveModule module;

    public ProvideApplicationDebugFileProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=applicationDebugFile)/java.lang.String", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideApplicationDebugFile");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public String get() {
      return module.provideApplicationDebugFile();
    }
  }

  /**
   * Supplies the applicationLabel String consumed by the PreferencesEndPoint provider.
   */
  public static final class ProvideApplicationLabelProvidesAdapter extends ProvidesBinding<String> {
    private final SyncDriveModule module;

    public ProvideApplicationLabelProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=applicationLabel)/java.lang.String", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideApplicationLabel");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public String get() {
      return module.provideApplicationLabel();
    }
  }

  /**
   * Derives a Boolean from Resources, so the value depends on whatever the module reads from the
   * shared Resources object.
   */
  public static final class ProvideRefreshAuthEnabledProvidesAdapter extends ProvidesBinding<Boolean> {
    private Binding<Resources> resources;

    private final SyncDriveModule module;

    public ProvideRefreshAuthEnabledProvidesAdapter(SyncDriveModule module) {
      super("@javax.inject.Named(value=refreshAuthEnabled)/java.lang.Boolean", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRefreshAuthEnabled");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(resources);
    }

    @Override
    public Boolean get() {
      // The singleton flag on this adapter means the Boolean is computed once per graph and then
      // reused, even if it was read from Resources.
      return module.provideRefreshAuthEnabled(resources.get());
    }
  }

  /**
   * Exposes ToastFactory as an interface backed by a ToastFactoryImpl binding that this module
   * does not contribute itself.
   */
  public static final class ProvideToastFactoryProvidesAdapter extends ProvidesBinding<ToastFactory> {
    private Binding<ToastFactoryImpl> toastFactory;

    private final SyncDriveModule module;

    public ProvideToastFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.util.ToastFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideToastFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Requests the concrete ToastFactoryImpl key, which appears in no getBindings entry here, so
      // the linker must resolve it elsewhere.
      toastFactory = (Binding<ToastFactoryImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ToastFactoryImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(toastFactory);
    }

    @Override
    public ToastFactory get() {
      return module.provideToastFactory(toastFactory.get());
    }
  }

  /**
   * Supplies FileFactory with no inputs; HandsetStorageHandler and DataStorage both consume it.
   */
  public static final class ProvideFileFactoryProvidesAdapter extends ProvidesBinding<FileFactory> {
    private final SyncDriveModule module;

    public ProvideFileFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.factory.FileFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public FileFactory get() {
      return module.provideFileFactory();
    }
  }

  /**
   * Supplies StatFsFactory, which both DeviceProperties and DataStorage receive.
   */
  public static final class ProvideStatFsFactoryProvidesAdapter extends ProvidesBinding<StatFsFactory> {
    private final SyncDriveModule module;

    public ProvideStatFsFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.factory.StatFsFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStatFsFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public StatFsFactory get() {
      return module.provideStatFsFactory();
    }
  }

  /**
   * Supplies FileInputStreamFactory with no injected inputs; unlike the custom and object input
   * factories, it does not take the StreamInputCollection.
   */
  public static final class ProvideFileInputStreamFactoryProvidesAdapter extends ProvidesBinding<FileInputStreamFactory> {
    private final SyncDriveModule module;

    public ProvideFileInputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.factory.FileInputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileInputStreamFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public FileInputStreamFactory get() {
      return module.provideFileInputStreamFactory();
    }
  }

  /**
   * Builds FileOutputStreamFactory around the StreamOutputCollection. The
   * ObjectOutputStreamFactory provider requests the same collection, and since that binding is
   * singleton, both factories share one collection instance.
   */
  public static final class ProvideFileOutputStreamFactoryProvidesAdapter extends ProvidesBinding<FileOutputStreamFactory> {
    private Binding<StreamOutputCollection> streamOutputCollection;

    private final SyncDriveModule module;

    public ProvideFileOutputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.factory.FileOutputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideFileOutputStreamFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      streamOutputCollection = (Binding<StreamOutputCollection>) linker.requestBinding("com.minonia.storage.io.StreamOutputCollection", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(streamOutputCollection);
    }

    @Override
    public FileOutputStreamFactory get() {
      // The collection passed in is the singleton resolved during linking, not a fresh one per
      // call.
      return module.provideFileOutputStreamFactory(streamOutputCollection.get());
    }
  }

  /**
   * Builds CustomFileInputStreamFactory around the StreamInputCollection; DataStorage later
   * consumes this factory.
   */
  public static final class ProvideCustomFileInputStreamFactoryProvidesAdapter extends ProvidesBinding<CustomFileInputStreamFactory> {
    private Binding<StreamInputCollection> streamInputCollection;

    private final SyncDriveModule module;

    public ProvideCustomFileInputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.factory.CustomFileInputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideCustomFileInputStreamFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      streamInputCollection = (Binding<StreamInputCollection>) linker.requestBinding("com.minonia.storage.io.StreamInputCollection", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(streamInputCollection);
    }

    @Override
    public CustomFileInputStreamFactory get() {
      // Receives the shared singleton StreamInputCollection, the same one handed to the
      // ObjectInputStreamFactory provider.
      return module.provideCustomFileInputStreamFactory(streamInputCollection.get());
    }
  }

  /**
   * Builds ObjectOutputStreamFactory around the same StreamOutputCollection that
   * FileOutputStreamFactory uses.
   */
  public static final class ProvideObjectOutputStreamFactoryProvidesAdapter extends ProvidesBinding<ObjectOutputStreamFactory> {
    private Binding<StreamOutputCollection> streamOutputCollection;

    private final SyncDriveModule module;

    public ProvideObjectOutputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.factory.ObjectOutputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideObjectOutputStreamFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      streamOutputCollection = (Binding<StreamOutputCollection>) linker.requestBinding("com.minonia.storage.io.StreamOutputCollection", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(streamOutputCollection);
    }

    @Override
    public ObjectOutputStreamFactory get() {
      return module.provideObjectOutputStreamFactory(streamOutputCollection.get());
    }
  }

  /**
   * Builds ObjectInputStreamFactory around the same StreamInputCollection that
   * CustomFileInputStreamFactory uses.
   */
  public static final class ProvideObjectInputStreamFactoryProvidesAdapter extends ProvidesBinding<ObjectInputStreamFactory> {
    private Binding<StreamInputCollection> streamInputCollection;

    private final SyncDriveModule module;

    public ProvideObjectInputStreamFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.factory.ObjectInputStreamFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideObjectInputStreamFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      streamInputCollection = (Binding<StreamInputCollection>) linker.requestBinding("com.minonia.storage.io.StreamInputCollection", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(streamInputCollection);
    }

    @Override
    public ObjectInputStreamFactory get() {
      return module.provideObjectInputStreamFactory(streamInputCollection.get());
    }
  }

  /**
   * Exposes the NetworkValidator interface, with the module given a fully built
   * NetworkValidatorImpl to return.
   */
  public static final class ProvideNetworkValidatorProvidesAdapter extends ProvidesBinding<NetworkValidator> {
    private Binding<NetworkValidatorImpl> networkValidator;

    private final SyncDriveModule module;

    public ProvideNetworkValidatorProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideNetworkValidator");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // The implementation key is not contributed by this module, so its construction is left to
      // the linker.
      networkValidator = (Binding<NetworkValidatorImpl>) linker.requestBinding("com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidatorImpl", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(networkValidator);
    }

    @Override
    public NetworkValidator get() {
      return module.provideNetworkValidator(networkValidator.get());
    }
  }

  /**
   * Builds RoutersList from Resources; AutoConnectionHandler consumes the result.
   */
  public static final class ProvideRoutersListProvidesAdapter extends ProvidesBinding<RoutersList> {
    private Binding<Resources> resources;

    private final SyncDriveModule module;

    public ProvideRoutersListProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.mct.sdk.net.wifi.RoutersList", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideRoutersList");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(resources);
    }

    @Override
    public RoutersList get() {
      // Singleton, so the list is built from Resources once per graph and then reused by every
      // consumer.
      return module.provideRoutersList(resources.get());
    }
  }

  /**
   * Builds AutoConnectionHandler from five inputs. RoutersList brings in Resources indirectly, so
   * linking this adapter also pulls in the Resources and RoutersList bindings.
   */
  public static final class ProvideAutoConnectionHandlerProvidesAdapter extends ProvidesBinding<AutoConnectionHandler> {
    private Binding<Context> context;

    private Binding<Log> log;

    private Binding<RoutersList> routersList;

    private Binding<WifiManager> wifiManager;

    private Binding<ConnectivityManager> connectivityManager;

    private final SyncDriveModule module;

    public ProvideAutoConnectionHandlerProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.mct.sdk.net.wifi.AutoConnectionHandler", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideAutoConnectionHandler");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
      log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      routersList = (Binding<RoutersList>) linker.requestBinding("com.minonia.mct.sdk.net.wifi.RoutersList", SyncDriveModule.class, getClass().getClassLoader());
      wifiManager = (Binding<WifiManager>) linker.requestBinding("android.net.wifi.WifiManager", SyncDriveModule.class, getClass().getClassLoader());
      connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(log);
      getBindings.add(routersList);
      getBindings.add(wifiManager);
      getBindings.add(connectivityManager);
    }

    @Override
    public AutoConnectionHandler get() {
      // Argument order matches the module method: Context, Log, RoutersList, WifiManager,
      // ConnectivityManager.
      return module.provideAutoConnectionHandler(context.get(), log.get(), routersList.get(), wifiManager.get(), connectivityManager.get());
    }
  }

  /**
   * Supplies StreamInputCollection with no inputs; the custom and object input stream factories
   * both depend on it.
   */
  public static final class ProvideStreamInputCollectionProvidesAdapter extends ProvidesBinding<StreamInputCollection> {
    private final SyncDriveModule module;

    public ProvideStreamInputCollectionProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.io.StreamInputCollection", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStreamInputCollection");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public StreamInputCollection get() {
      return module.provideStreamInputCollection();
    }
  }

  /**
   * Supplies StreamOutputCollection with no inputs; the file and object output stream factories
   * both depend on it.
   */
  public static final class ProvideStreamOutputCollectionProvidesAdapter extends ProvidesBinding<StreamOutputCollection> {
    private final SyncDriveModule module;

    public ProvideStreamOutputCollectionProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.io.StreamOutputCollection", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStreamOutputCollection");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public StreamOutputCollection get() {
      return module.provideStreamOutputCollection();
    }
  }

  /**
   * Builds Storage from Log and HandsetStorageHandler, making it one link in the chain
   * HandsetStorageHandler to Storage to DataStorage.
   */
  public static final class ProvideStorageProvidesAdapter extends ProvidesBinding<Storage> {
    private Binding<Log> log;

    private Binding<HandsetStorageHandler> handsetStorageHandler;

    private final SyncDriveModule module;

    public ProvideStorageProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.Storage", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideStorage");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      handsetStorageHandler = (Binding<HandsetStorageHandler>) linker.requestBinding("com.minonia.storage.HandsetStorageHandler", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(log);
      getBindings.add(handsetStorageHandler);
    }

    @Override
    public Storage get() {
      // Resolving handsetStorageHandler.get() first builds that handler and its five inputs if
      // they do not exist yet, then passes the shared instance into Storage.
      return module.provideStorage(log.get(), handsetStorageHandler.get());
    }
  }

  /**
   * Builds HandsetStorageHandler from Log, Context, Resources, FileFactory and Environment;
   * Storage is the provider here that consumes it.
   */
  public static final class ProvideHandsetStorageHandlerProvidesAdapter extends ProvidesBinding<HandsetStorageHandler> {
    private Binding<Log> log;

    private Binding<Context> context;

    private Binding<Resources> resources;

    private Binding<FileFactory> fileFactory;

    private Binding<Environment> environment;

    private final SyncDriveModule module;

    public ProvideHandsetStorageHandlerProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.HandsetStorageHandler", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideHandsetStorageHandler");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
      resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
      fileFactory = (Binding<FileFactory>) linker.requestBinding("com.minonia.storage.factory.FileFactory", SyncDriveModule.class, getClass().getClassLoader());
      environment = (Binding<Environment>) linker.requestBinding("com.minonia.storage.util.Environment", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(log);
      getBindings.add(context);
      getBindings.add(resources);
      getBindings.add(fileFactory);
      getBindings.add(environment);
    }

    @Override
    public HandsetStorageHandler get() {
      // Argument order follows the module method: Log, Context, Resources, FileFactory,
      // Environment.
      return module.provideHandsetStorageHandler(log.get(), context.get(), resources.get(), fileFactory.get(), environment.get());
    }
  }

  /**
   * Builds DataStorage, the end of the storage chain, from seven inputs including Storage and two
   * stream factories that are themselves built from the shared stream collections.
   */
  public static final class ProvideDataStorageProvidesAdapter extends ProvidesBinding<DataStorage> {
    private Binding<Log> log;

    private Binding<Storage> storage;

    private Binding<StatFsFactory> statFsFactory;

    private Binding<FileFactory> fileFactory;

    private Binding<FileOutputStreamFactory> fileOutputStreamFactory;

    private Binding<CustomFileInputStreamFactory> customFileInputStreamFactory;

    private Binding<Context> context;

    private final SyncDriveModule module;

    public ProvideDataStorageProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.storage.DataStorage", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDataStorage");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      storage = (Binding<Storage>) linker.requestBinding("com.minonia.storage.Storage", SyncDriveModule.class, getClass().getClassLoader());
      statFsFactory = (Binding<StatFsFactory>) linker.requestBinding("com.minonia.storage.factory.StatFsFactory", SyncDriveModule.class, getClass().getClassLoader());
      fileFactory = (Binding<FileFactory>) linker.requestBinding("com.minonia.storage.factory.FileFactory", SyncDriveModule.class, getClass().getClassLoader());
      fileOutputStreamFactory = (Binding<FileOutputStreamFactory>) linker.requestBinding("com.minonia.storage.factory.FileOutputStreamFactory", SyncDriveModule.class, getClass().getClassLoader());
      customFileInputStreamFactory = (Binding<CustomFileInputStreamFactory>) linker.requestBinding("com.minonia.storage.factory.CustomFileInputStreamFactory", SyncDriveModule.class, getClass().getClassLoader());
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(log);
      getBindings.add(storage);
      getBindings.add(statFsFactory);
      getBindings.add(fileFactory);
      getBindings.add(fileOutputStreamFactory);
      getBindings.add(customFileInputStreamFactory);
      getBindings.add(context);
    }

    @Override
    public DataStorage get() {
      // Argument order matches the module method: Log, Storage, StatFsFactory, FileFactory,
      // FileOutputStreamFactory, CustomFileInputStreamFactory, Context. Building this can trigger
      // construction of Storage, HandsetStorageHandler and both collections on first use.
      return module.provideDataStorage(log.get(), storage.get(), statFsFactory.get(), fileFactory.get(), fileOutputStreamFactory.get(), customFileInputStreamFactory.get(), context.get());
    }
  }

  /**
   * Supplies MobileContentTransfer directly from the module, with no dependencies requested
   * through the linker.
   */
  public static final class ProvideMobileContentTransferProvidesAdapter extends ProvidesBinding<MobileContentTransfer> {
    private final SyncDriveModule module;

    public ProvideMobileContentTransferProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.mct.sdk.interfaces.MobileContentTransfer", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideMobileContentTransfer");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MobileContentTransfer get() {
      return module.provideMobileContentTransfer();
    }
  }

  /**
   * Builds DefaultMessagingAppUtils from Context, Log and PackageManager.
   */
  public static final class ProvideDefaultMessagingAppUtilsProvidesAdapter extends ProvidesBinding<DefaultMessagingAppUtils> {
    private Binding<Context> context;

    private Binding<Log> log;

    private Binding<PackageManager> packageManager;

    private final SyncDriveModule module;

    public ProvideDefaultMessagingAppUtilsProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideDefaultMessagingAppUtils");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
      log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      packageManager = (Binding<PackageManager>) linker.requestBinding("android.content.pm.PackageManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
      getBindings.add(log);
      getBindings.add(packageManager);
    }

    @Override
    public DefaultMessagingAppUtils get() {
      // Argument order matches the module method: Context, Log, PackageManager.
      return module.provideDefaultMessagingAppUtils(context.get(), log.get(), packageManager.get());
    }
  }

  /**
   * Supplies InstrumentationManager with no injected inputs.
   */
  public static final class ProvideInstrumentationManagerProvidesAdapter extends ProvidesBinding<InstrumentationManager> {
    private final SyncDriveModule module;

    public ProvideInstrumentationManagerProvidesAdapter(SyncDriveModule module) {
      super("com.minonia.android.instrumentation.InstrumentationManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "provideInstrumentationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public InstrumentationManager get() {
      return module.provideInstrumentationManager();
    }
  }

  /**
   * Builds PermissionManager from seven inputs. Three of them, PermissionRequestFactory,
   * ContextCompat and ActivityCompat, are provided by this module; HandlerFactory is requested but
   * no getBindings entry contributes it.
   */
  public static final class ProvidesPermissionManagerProvidesAdapter extends ProvidesBinding<PermissionManager> {
    private Binding<PermissionRequestFactory> permissionRequestFactory;

    private Binding<ContextCompat> contextCompat;

    private Binding<ActivityCompat> activityCompat;

    private Binding<HandlerFactory> handlerFactory;

    private Binding<Log> log;

    private Binding<Context> context;

    private Binding<NotificationManager> notificationManager;

    private final SyncDriveModule module;

    public ProvidesPermissionManagerProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.permission.PermissionManager", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesPermissionManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      permissionRequestFactory = (Binding<PermissionRequestFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", SyncDriveModule.class, getClass().getClassLoader());
      contextCompat = (Binding<ContextCompat>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.ContextCompat", SyncDriveModule.class, getClass().getClassLoader());
      activityCompat = (Binding<ActivityCompat>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.ActivityCompat", SyncDriveModule.class, getClass().getClassLoader());
      // The HandlerFactory key has no provider among this module's contributions, so the linker
      // must resolve it some other way.
      handlerFactory = (Binding<HandlerFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.HandlerFactory", SyncDriveModule.class, getClass().getClassLoader());
      log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", SyncDriveModule.class, getClass().getClassLoader());
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
      notificationManager = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(permissionRequestFactory);
      getBindings.add(contextCompat);
      getBindings.add(activityCompat);
      getBindings.add(handlerFactory);
      getBindings.add(log);
      getBindings.add(context);
      getBindings.add(notificationManager);
    }

    @Override
    public PermissionManager get() {
      // Argument order matches the module method: PermissionRequestFactory, ContextCompat,
      // ActivityCompat, HandlerFactory, Log, Context, NotificationManager.
      return module.providesPermissionManager(permissionRequestFactory.get(), contextCompat.get(), activityCompat.get(), handlerFactory.get(), log.get(), context.get(), notificationManager.get());
    }
  }

  /**
   * Supplies the app's own ContextCompat type from its permission package, with no dependencies;
   * it is consumed by the PermissionManager provider.
   */
  public static final class ProvidesContextCompatProvidesAdapter extends ProvidesBinding<ContextCompat> {
    private final SyncDriveModule module;

    public ProvidesContextCompatProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.permission.ContextCompat", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesContextCompat");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ContextCompat get() {
      return module.providesContextCompat();
    }
  }

  /**
   * Builds ActivityCompat from the targetSdkVersion Integer, so the compat object is tied to the
   * version value the module reports.
   */
  public static final class ProvidesActivityCompatProvidesAdapter extends ProvidesBinding<ActivityCompat> {
    private Binding<Integer> targetSdkVersion;

    private final SyncDriveModule module;

    public ProvidesActivityCompatProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.permission.ActivityCompat", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesActivityCompat");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // Requests the qualified Integer key; a plain Integer key would not match the
      // targetSdkVersion binding.
      targetSdkVersion = (Binding<Integer>) linker.requestBinding("@javax.inject.Named(value=targetSdkVersion)/java.lang.Integer", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(targetSdkVersion);
    }

    @Override
    public ActivityCompat get() {
      // ActivityCompat is singleton, so the target SDK value is read once when it is first built
      // and reused afterwards, even though the Integer binding itself is not cached.
      return module.providesActivityCompat(targetSdkVersion.get());
    }
  }

  /**
   * Builds PermissionRequestFactory from Resources; PermissionManager receives the result as its
   * first argument.
   */
  public static final class ProvidesPermissionRequestFactoryProvidesAdapter extends ProvidesBinding<PermissionRequestFactory> {
    private Binding<Resources> resources;

    private final SyncDriveModule module;

    public ProvidesPermissionRequestFactoryProvidesAdapter(SyncDriveModule module) {
      super("com.bridato.syncdrive.android.model.permission.PermissionRequestFactory", true, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesPermissionRequestFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(resources);
    }

    @Override
    public PermissionRequestFactory get() {
      return module.providesPermissionRequestFactory(resources.get());
    }
  }

  /**
   * Supplies the targetSdkVersion Integer from Context.
   */
  public static final class ProvidesTargetSdkVersionProvidesAdapter extends ProvidesBinding<Integer> {
    private Binding<Context> context;

    private final SyncDriveModule module;

    public ProvidesTargetSdkVersionProvidesAdapter(SyncDriveModule module) {
      // false marks this binding as not singleton, so the module method runs on every request
      // rather than having its result cached by the graph.
      super("@javax.inject.Named(value=targetSdkVersion)/java.lang.Integer", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providesTargetSdkVersion");
      this.module = module;
      setLibrary(true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      context = (Binding<Context>) linker.requestBinding("android.content.Context", SyncDriveModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(context);
    }

    @Override
    public Integer get() {
      // Each call reads the value again through providesTargetSdkVersion using the shared
      // singleton Context.
      return module.providesTargetSdkVersion(context.get());
    }
  }

  /**
   * Supplies PermissionsDenyDialog with no dependencies.
   */
  public static final class ProvidePermissionsDenyDialogProvidesAdapter extends ProvidesBinding<PermissionsDenyDialog> {
    private final SyncDriveModule module;

    public ProvidePermissionsDenyDialogProvidesAdapter(SyncDriveModule module) {
      // false marks this binding as not singleton, so each injection point that asks for
      // PermissionsDenyDialog triggers a fresh call to providePermissionsDenyDialog.
      super("com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog", false, "com.bridato.syncdrive.android.ui.application.SyncDriveModule", "providePermissionsDenyDialog");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public PermissionsDenyDialog get() {
      // Whether consumers end up with separate dialog objects depends entirely on what the module
      // method returns on each call.
      return module.providePermissionsDenyDialog();
    }
  }
}
