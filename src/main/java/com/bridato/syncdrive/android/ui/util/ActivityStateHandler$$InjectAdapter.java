/*
 * Dagger binding that builds the singleton ActivityStateHandler by constructor injection. attach
 * looks up the four dependency bindings by key, and getDependencies reports them to the graph. get
 * then calls the constructor with their current values. attach has to run before get, or the
 * fields are still null.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;

import com.minonia.storage.factory.ObjectInputStreamFactory;
import com.minonia.storage.factory.ObjectOutputStreamFactory;
import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ActivityStateHandler$$InjectAdapter extends Binding<ActivityStateHandler> {
  private Binding<Context> context;
  private Binding<Log> log;
  private Binding<ObjectOutputStreamFactory> objectOutputStreamFactory;
  private Binding<ObjectInputStreamFactory> objectInputStreamFactory;

  public ActivityStateHandler$$InjectAdapter() {
    // Passes the provide key and the members key for ActivityStateHandler; true marks the binding
    // as a singleton, in line with the class's @Singleton annotation.
    super("com.bridato.syncdrive.android.ui.util.ActivityStateHandler", "members/com.bridato.syncdrive.android.ui.util.ActivityStateHandler", true, ActivityStateHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each lookup is keyed by the dependency's type name, with ActivityStateHandler given as the
    // type that requests it.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", ActivityStateHandler.class, getClass().getClassLoader());
    log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", ActivityStateHandler.class, getClass().getClassLoader());
    objectOutputStreamFactory = (Binding<ObjectOutputStreamFactory>) linker.requestBinding("com.minonia.storage.factory.ObjectOutputStreamFactory", ActivityStateHandler.class, getClass().getClassLoader());
    objectInputStreamFactory = (Binding<ObjectInputStreamFactory>) linker.requestBinding("com.minonia.storage.factory.ObjectInputStreamFactory", ActivityStateHandler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(log);
    getBindings.add(objectOutputStreamFactory);
    getBindings.add(objectInputStreamFactory);
  }

  @Override
  public ActivityStateHandler get() {
    return new ActivityStateHandler(context.get(), log.get(), objectOutputStreamFactory.get(), objectInputStreamFactory.get());
  }
}
