package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;

import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.minonia.storage.Storage;
import com.minonia.storage.factory.FileFactory;
import com.minonia.storage.factory.FileInputStreamFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Singleton. The named applicationDebugFile is requested under the key SyncDriveModule's adapter
 * contributes it with.
 */
public final class DebugProperties$$InjectAdapter extends Binding<DebugProperties> {
  private Binding<Context> context;
  private Binding<FileFactory> fileFactory;
  private Binding<FileInputStreamFactory> fileInputStreamFactory;
  private Binding<String> filename;
  private Binding<Storage> storage;
  private Binding<ToastFactory> toastFactory;

  public DebugProperties$$InjectAdapter() {
    super("com.bridato.syncdrive.android.model.configuration.DebugProperties", "members/com.bridato.syncdrive.android.model.configuration.DebugProperties", true, DebugProperties.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", DebugProperties.class, getClass().getClassLoader());
    fileFactory = (Binding<FileFactory>) linker.requestBinding("com.minonia.storage.factory.FileFactory", DebugProperties.class, getClass().getClassLoader());
    fileInputStreamFactory = (Binding<FileInputStreamFactory>) linker.requestBinding("com.minonia.storage.factory.FileInputStreamFactory", DebugProperties.class, getClass().getClassLoader());
    filename = (Binding<String>) linker.requestBinding("@javax.inject.Named(value=applicationDebugFile)/java.lang.String", DebugProperties.class, getClass().getClassLoader());
    storage = (Binding<Storage>) linker.requestBinding("com.minonia.storage.Storage", DebugProperties.class, getClass().getClassLoader());
    toastFactory = (Binding<ToastFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ToastFactory", DebugProperties.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(fileFactory);
    getBindings.add(fileInputStreamFactory);
    getBindings.add(filename);
    getBindings.add(storage);
    getBindings.add(toastFactory);
  }

  @Override
  public DebugProperties get() {
    return new DebugProperties(context.get(), fileFactory.get(), fileInputStreamFactory.get(), filename.get(),
        storage.get(), toastFactory.get());
  }
}
