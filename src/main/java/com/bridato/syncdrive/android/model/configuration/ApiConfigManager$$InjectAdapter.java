package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.minonia.storage.DataStorage;
import com.minonia.storage.Storage;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Singleton. The named targetSdkVersion is requested under the key SyncDriveModule's adapter
 * contributes it with.
 */
public final class ApiConfigManager$$InjectAdapter extends Binding<ApiConfigManager> {
  private Binding<Context> context;
  private Binding<Resources> resources;
  private Binding<DataStorage> dataStorageManager;
  private Binding<Storage> storage;
  private Binding<PreferencesEndPoint> preferencesEndPoint;
  private Binding<Log> log;
  private Binding<Integer> targetSdkVersion;

  public ApiConfigManager$$InjectAdapter() {
    super("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", "members/com.bridato.syncdrive.android.model.configuration.ApiConfigManager", true, ApiConfigManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", ApiConfigManager.class, getClass().getClassLoader());
    resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", ApiConfigManager.class, getClass().getClassLoader());
    dataStorageManager = (Binding<DataStorage>) linker.requestBinding("com.minonia.storage.DataStorage", ApiConfigManager.class, getClass().getClassLoader());
    storage = (Binding<Storage>) linker.requestBinding("com.minonia.storage.Storage", ApiConfigManager.class, getClass().getClassLoader());
    preferencesEndPoint = (Binding<PreferencesEndPoint>) linker.requestBinding("com.minonia.storage.preferences.PreferencesEndPoint", ApiConfigManager.class, getClass().getClassLoader());
    log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", ApiConfigManager.class, getClass().getClassLoader());
    targetSdkVersion = (Binding<Integer>) linker.requestBinding("@javax.inject.Named(value=targetSdkVersion)/java.lang.Integer", ApiConfigManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(resources);
    getBindings.add(dataStorageManager);
    getBindings.add(storage);
    getBindings.add(preferencesEndPoint);
    getBindings.add(log);
    getBindings.add(targetSdkVersion);
  }

  @Override
  public ApiConfigManager get() {
    return new ApiConfigManager(context.get(), resources.get(), dataStorageManager.get(), storage.get(),
        preferencesEndPoint.get(), log.get(), targetSdkVersion.get());
  }
}
