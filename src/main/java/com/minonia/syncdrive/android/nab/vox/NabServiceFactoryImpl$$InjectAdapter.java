/*
 * Dagger binding that builds a NabServiceFactoryImpl from a Context and a Log supplied by the
 * object graph. attach must run before get, because get reads the two bindings that attach
 * resolves. getDependencies reports those same two bindings so the graph can validate them.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;

import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class NabServiceFactoryImpl$$InjectAdapter extends Binding<NabServiceFactoryImpl> {
    private Binding<Context> context;
    private Binding<Log> log;

    public NabServiceFactoryImpl$$InjectAdapter() {
        super("com.minonia.syncdrive.android.nab.vox.NabServiceFactoryImpl", "members/com.minonia.syncdrive.android.nab.vox.NabServiceFactoryImpl", true, NabServiceFactoryImpl.class);
    }

    @Override
    public void attach(Linker linker) {
        this.context = (Binding<Context>)linker.requestBinding("android.content.Context", NabServiceFactoryImpl.class, this.getClass().getClassLoader());
        this.log = (Binding<Log>)linker.requestBinding("com.minonia.util.Log", NabServiceFactoryImpl.class, this.getClass().getClassLoader());
    }

    @Override
    public void getDependencies(final Set<Binding<?>> bindings, final Set<Binding<?>> memberBindings) {
        bindings.add(this.context);
        bindings.add(this.log);
    }

    @Override
    public NabServiceFactoryImpl get() {
        // Creates a fresh factory on each call, using whatever the linked bindings return at that
        // moment.
        return new NabServiceFactoryImpl(this.context.get(), this.log.get());
    }
}
