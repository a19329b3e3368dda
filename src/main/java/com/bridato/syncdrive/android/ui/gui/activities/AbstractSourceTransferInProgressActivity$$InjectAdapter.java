/*
 * Members injector for the source-side transfer progress activity, driven by a
 * dependency-injection linker. The linker first calls attach to resolve bindings for the
 * connectivity state, the dialog factory and the parent activity's members. getDependencies then
 * reports those bindings so they are linked, and injectMembers fills an instance afterwards.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractSourceTransferInProgressActivity$$InjectAdapter extends
        Binding<AbstractSourceTransferInProgressActivity> {
    private Binding<ConnectivityState> mConnectivityState;
    private Binding<DialogFactory> mDialogFactory;

    private Binding<AbstractTransferInProgressActivity> supertype;

    public AbstractSourceTransferInProgressActivity$$InjectAdapter() {
        // The binding is keyed only as a members injector for the activity class, with no provider
        // key.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractSourceTransferInProgressActivity",
                false, AbstractSourceTransferInProgressActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        mConnectivityState = (Binding<ConnectivityState>) linker
                .requestBinding("com.bridato.syncdrive.android.model.util.listeners.ConnectivityState",
                        AbstractSourceTransferInProgressActivity.class,
                        getClass().getClassLoader());
        mDialogFactory = (Binding<DialogFactory>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory",
                AbstractSourceTransferInProgressActivity.class, getClass().getClassLoader());
        // The parent activity's members binding is requested so that injectMembers can hand off to
        // it for the inherited fields.
        supertype = (Binding<AbstractTransferInProgressActivity>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferInProgressActivity",
                AbstractSourceTransferInProgressActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mConnectivityState);
        injectMembersBindings.add(mDialogFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(AbstractSourceTransferInProgressActivity object) {
        // Both fields are set from their linked bindings before the supertype runs, so the
        // inherited injection adds to them rather than replacing them.
        object.mConnectivityState = mConnectivityState.get();
        object.mDialogFactory = mDialogFactory.get();
        supertype.injectMembers(object);
    }

}
