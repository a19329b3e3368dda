/*
 * Dagger binding that constructs DialogFactory. attach looks up the Log and ToastFactory bindings,
 * getDependencies lists them as construction dependencies, and get passes one instance of each to
 * the constructor. The true flag marks the binding as a singleton, in line with the @Singleton
 * annotation on DialogFactory.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DialogFactory$$InjectAdapter extends Binding<DialogFactory> {
  private Binding<Log> log;
  private Binding<ToastFactory> toastFactory;

  public DialogFactory$$InjectAdapter() {
    super("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", true, DialogFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", DialogFactory.class, getClass().getClassLoader());
    toastFactory = (Binding<ToastFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ToastFactory", DialogFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(log);
    getBindings.add(toastFactory);
  }

  @Override
  public DialogFactory get() {
    // attach must have run first; otherwise log and toastFactory are still null here.
    return new DialogFactory(log.get(), toastFactory.get());
  }

}
