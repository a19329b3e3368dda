/*
 * Dagger binding that fills the injectable fields of an existing
 * AbstractOTGSourceTransferInProgressActivity. attach looks up a ConnectivityState binding and the
 * members binding of AbstractTransferInProgressActivity through the Linker. getDependencies
 * reports both bindings, and injectMembers sets this class's field before passing the same object
 * to the superclass binding. attach must run before injectMembers, because both binding fields
 * start null.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractOTGSourceTransferInProgressActivity$$InjectAdapter extends Binding<AbstractOTGSourceTransferInProgressActivity> {
    private Binding<ConnectivityState> mConnectivityState;
    private Binding<AbstractTransferInProgressActivity> supertype;

    public AbstractOTGSourceTransferInProgressActivity$$InjectAdapter() {
        // Only the members key is given and the provide key is null, so this binding injects into
        // an activity the platform already created and never constructs one.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractOTGSourceTransferInProgressActivity", false, AbstractOTGSourceTransferInProgressActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        this.mConnectivityState = (Binding<ConnectivityState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.ConnectivityState", AbstractOTGSourceTransferInProgressActivity.class, getClass().getClassLoader());
        this.supertype = (Binding<AbstractTransferInProgressActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferInProgressActivity", AbstractOTGSourceTransferInProgressActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        // Both go into the second set, which holds bindings used for member injection, so the
        // first set stays empty.
        set2.add(this.mConnectivityState);
        set2.add(this.supertype);
    }

    @Override
    public void injectMembers(AbstractOTGSourceTransferInProgressActivity object) {
        object.mConnectivityState = this.mConnectivityState.get();
        // The subclass field is set first, then the superclass binding fills the inherited fields
        // of the same instance.
        this.supertype.injectMembers(object);
    }
}
