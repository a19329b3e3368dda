/*
 * Dagger binding that creates and field-injects ServerTransferStoppedActivity. It injects the
 * dialog factory field, then delegates to the BaseActivity members binding so inherited fields are
 * filled too. get() calls the no-argument constructor and then injectMembers, so attach must have
 * run first for the bindings to be set.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ServerTransferStoppedActivity$$InjectAdapter extends Binding<ServerTransferStoppedActivity> {
    private Binding<DialogFactory> mDialogFactory;
    private Binding<BaseActivity> supertype;

    public ServerTransferStoppedActivity$$InjectAdapter() {
        // Non-singleton binding: each get() returns a new instance.
        super("com.bridato.syncdrive.android.ui.p2p.activities.ServerTransferStoppedActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ServerTransferStoppedActivity", false, ServerTransferStoppedActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        this.mDialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", ServerTransferStoppedActivity.class, getClass().getClassLoader());
        this.supertype = (Binding<BaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", ServerTransferStoppedActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are member-injection dependencies; nothing is needed to construct the activity,
        // which uses its no-argument constructor.
        injectMembersBindings.add(this.mDialogFactory);
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public ServerTransferStoppedActivity get() {
        ServerTransferStoppedActivity result = new ServerTransferStoppedActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ServerTransferStoppedActivity object) {
        // The subclass field is set first, then the base-class binding injects the same object.
        object.mDialogFactory = this.mDialogFactory.get();
        this.supertype.injectMembers(object);
    }
}
