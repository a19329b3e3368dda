/*
 * Provides the dependency-injection binding that builds a NabManager from six other bindings.
 * attach() must run first: it asks the Linker for each constructor dependency by its type-name key
 * and stores the returned binding in a field. getDependencies() reports those same six bindings,
 * so the graph can check them for cycles. get() then asks each binding for its instance and passes
 * the six instances to the NabManager constructor.
 */
package com.minonia.syncdrive.android.nab;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} for {@link NabManager}.
 */
public final class NabManager$$InjectAdapter extends Binding<com.minonia.syncdrive.android.nab.NabManager> {

  /**
   * Each field holds the binding for one constructor argument; all six stay null until attach()
   * runs, so get() before attach() fails on the first get() call.
   */
  private Binding<android.content.Context> context;
  private Binding<com.minonia.util.Log> log;
  private Binding<com.minonia.syncdrive.android.nab.NabServiceFactory> nabServiceFactory;
  private Binding<com.minonia.auth.AuthenticationManager> authenticationManager;
  private Binding<com.minonia.syncdrive.android.nab.api.NabExternalBattery> nabExternalBattery;
  private Binding<com.minonia.syncdrive.android.nab.INabParameter> nabParameter;

  public NabManager$$InjectAdapter() {
    // Passes the provide key, the members-injection key and the class; the true flag marks the
    // binding as a singleton, matching the @Singleton annotation on NabManager.
    super("com.minonia.syncdrive.android.nab.NabManager", "members/com.minonia.syncdrive.android.nab.NabManager", true, com.minonia.syncdrive.android.nab.NabManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Every request names NabManager.class as the class that requires the key and loads through
    // this adapter's class loader.
    context = (Binding<android.content.Context>) linker.requestBinding("android.content.Context", com.minonia.syncdrive.android.nab.NabManager.class, getClass().getClassLoader());
    log = (Binding<com.minonia.util.Log>) linker.requestBinding("com.minonia.util.Log", com.minonia.syncdrive.android.nab.NabManager.class, getClass().getClassLoader());
    nabServiceFactory = (Binding<com.minonia.syncdrive.android.nab.NabServiceFactory>) linker.requestBinding("com.minonia.syncdrive.android.nab.NabServiceFactory", com.minonia.syncdrive.android.nab.NabManager.class, getClass().getClassLoader());
    authenticationManager = (Binding<com.minonia.auth.AuthenticationManager>) linker.requestBinding("com.minonia.auth.AuthenticationManager", com.minonia.syncdrive.android.nab.NabManager.class, getClass().getClassLoader());
    nabExternalBattery = (Binding<com.minonia.syncdrive.android.nab.api.NabExternalBattery>) linker.requestBinding("com.minonia.syncdrive.android.nab.api.NabExternalBattery", com.minonia.syncdrive.android.nab.NabManager.class, getClass().getClassLoader());
    nabParameter = (Binding<com.minonia.syncdrive.android.nab.INabParameter>) linker.requestBinding("com.minonia.syncdrive.android.nab.INabParameter", com.minonia.syncdrive.android.nab.NabManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings go into getBindings and none into injectMembersBindings, because NabManager
    // receives everything through its constructor and this adapter injects no fields.
    getBindings.add(context);
    getBindings.add(log);
    getBindings.add(nabServiceFactory);
    getBindings.add(authenticationManager);
    getBindings.add(nabExternalBattery);
    getBindings.add(nabParameter);
  }

  @Override
  public com.minonia.syncdrive.android.nab.NabManager get() {
    // The argument order must match the constructor's parameter order: context, log, service
    // factory, authentication manager, external battery, parameter.
    com.minonia.syncdrive.android.nab.NabManager result = new com.minonia.syncdrive.android.nab.NabManager(context.get(), log.get(), nabServiceFactory.get(), authenticationManager.get(), nabExternalBattery.get(), nabParameter.get());
    return result;
  }

}
