/*
 * Dagger 1 binding that builds DataStorage through its injected constructor. attach looks up the
 * ten dependency bindings by key from the linker, getDependencies reports them to the graph, and
 * get reads each binding's value to call the constructor. attach must run before get or
 * getDependencies, since until then every field is null.
 */
package com.minonia.storage;

import android.content.Context;

import com.minonia.storage.factory.CustomFileInputStreamFactory;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.factory.StatFsFactory;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DataStorage$$InjectAdapter extends Binding<DataStorage> {
  private Binding<Log> log;
  private Binding<Context> context;
  private Binding<Storage> storage;
  private Binding<StatFsFactory> statFsFactory;
  private Binding<FileFactory> fileFactory;
  private Binding<FileOutputStreamFactory> fileOutputStreamFactory;
  private Binding<CustomFileInputStreamFactory> customFileInputStreamFactory;
  private Binding<String> tempClientConfigFile;
  private Binding<String> tempCarrierFile;
  private Binding<String> tempSncConfigFile;

  public DataStorage$$InjectAdapter() {
    // The provide key and the members key name the same class; true marks the binding as a
    // singleton, so the graph builds at most one DataStorage.
    super("com.minonia.storage.DataStorage", "members/com.minonia.storage.DataStorage", true, DataStorage.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's full class name; DataStorage.class is passed as the type that
    // needs it.
    log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", DataStorage.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", DataStorage.class, getClass().getClassLoader());
    storage = (Binding<Storage>) linker.requestBinding("com.minonia.storage.Storage", DataStorage.class, getClass().getClassLoader());
    statFsFactory = (Binding<StatFsFactory>) linker.requestBinding("com.minonia.storage.factory.StatFsFactory", DataStorage.class, getClass().getClassLoader());
    fileFactory = (Binding<FileFactory>) linker.requestBinding("com.minonia.storage.factory.FileFactory", DataStorage.class, getClass().getClassLoader());
    fileOutputStreamFactory = (Binding<FileOutputStreamFactory>) linker.requestBinding("com.minonia.storage.factory.FileOutputStreamFactory", DataStorage.class, getClass().getClassLoader());
    customFileInputStreamFactory = (Binding<CustomFileInputStreamFactory>) linker.requestBinding("com.minonia.storage.factory.CustomFileInputStreamFactory", DataStorage.class, getClass().getClassLoader());
    // A @Named qualifier is folded into the key string, so the three String dependencies resolve
    // to three separate bindings instead of one shared String.
    tempClientConfigFile = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=temp_client_config_file)/java.lang.String", DataStorage.class, getClass().getClassLoader());
    tempCarrierFile = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=temp_carrier_file)/java.lang.String", DataStorage.class, getClass().getClassLoader());
    tempSncConfigFile = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=temp_snc_config_file)/java.lang.String", DataStorage.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All ten bindings go into getBindings because each is a constructor argument;
    // injectMembersBindings stays empty since no fields are injected.
    getBindings.add(log);
    getBindings.add(context);
    getBindings.add(storage);
    getBindings.add(statFsFactory);
    getBindings.add(fileFactory);
    getBindings.add(fileOutputStreamFactory);
    getBindings.add(customFileInputStreamFactory);
    getBindings.add(tempClientConfigFile);
    getBindings.add(tempCarrierFile);
    getBindings.add(tempSncConfigFile);
  }

  @Override
  public DataStorage get() {
    // The arguments must follow the constructor's parameter order; the last three are all Strings,
    // so swapping them would still compile but would mix up the config, carrier and snc file
    // names.
    return new DataStorage(log.get(), context.get(), storage.get(), statFsFactory.get(), fileFactory.get(), fileOutputStreamFactory.get(), customFileInputStreamFactory.get(), tempClientConfigFile.get(), tempCarrierFile.get(), tempSncConfigFile.get());
  }
}
