/*
 * Dagger members-injection binding that fills the @Inject fields of
 * AbstractTargetTransferInProgressActivity. attach resolves one binding for each injected field
 * and one for the parent class's members through the Linker. getDependencies reports those
 * bindings, and injectMembers copies each binding's instance into the activity before handing off
 * to the parent class's injector. attach must run before either of the other two methods.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.minonia.storage.factory.FileFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractTargetTransferInProgressActivity$$InjectAdapter extends Binding<AbstractTargetTransferInProgressActivity> {
    private Binding<DialogFactory> mDialogFactory;
    private Binding<ApiConfigManager> mApiConfigManager;
    private Binding<FileFactory> mFileFactory;
    private Binding<AbstractTransferInProgressActivity> supertype;

    public AbstractTargetTransferInProgressActivity$$InjectAdapter() {
        // The null provide key means this binding can only inject members into an activity that
        // already exists, never construct one, and the false flag marks it as not a singleton.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTargetTransferInProgressActivity", false, AbstractTargetTransferInProgressActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        // The class loader of this adapter is passed so the linker can load the binding classes
        // for each requested key.
        mDialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", AbstractTargetTransferInProgressActivity.class, getClass().getClassLoader());
        mApiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", AbstractTargetTransferInProgressActivity.class, getClass().getClassLoader());
        mFileFactory = (Binding<FileFactory>) linker.requestBinding("com.minonia.storage.factory.FileFactory", AbstractTargetTransferInProgressActivity.class, getClass().getClassLoader());
        // The parent is requested by its members key, so its injectMembers fills the fields
        // declared in AbstractTransferInProgressActivity.
        supertype = (Binding<AbstractTransferInProgressActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferInProgressActivity", AbstractTargetTransferInProgressActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four bindings go into the members set because they are only used for field
        // injection, and nothing is added to getBindings.
        injectMembersBindings.add(mDialogFactory);
        injectMembersBindings.add(mApiConfigManager);
        injectMembersBindings.add(mFileFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(AbstractTargetTransferInProgressActivity object) {
        object.mDialogFactory = mDialogFactory.get();
        object.mApiConfigManager = mApiConfigManager.get();
        object.mFileFactory = mFileFactory.get();
        // This class's own fields are set first, then the parent's injector fills the inherited
        // ones.
        supertype.injectMembers(object);
    }
}
