/*
 * Dagger binding that fills AbstractTransferSummaryActivity's FileFactory field and then runs the
 * ContentTransferBaseActivity members binding, so inherited fields are injected too. attach must
 * resolve both bindings before injectMembers is called.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.storage.factory.FileFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link dagger.internal.Binding binding} that injects the members of AbstractTransferSummaryActivity.
 */
public final class AbstractTransferSummaryActivity$$InjectAdapter extends Binding<AbstractTransferSummaryActivity> {
    private Binding<FileFactory> mFileFactory;
    private Binding<ContentTransferBaseActivity> supertype;

    public AbstractTransferSummaryActivity$$InjectAdapter() {
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity", false, AbstractTransferSummaryActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mFileFactory = (Binding<FileFactory>) linker.requestBinding("com.minonia.storage.factory.FileFactory", AbstractTransferSummaryActivity.class, getClass().getClassLoader());
        supertype = (Binding<ContentTransferBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity", AbstractTransferSummaryActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are members-injection dependencies, so the linker resolves them before this binding
        // is used.
        injectMembersBindings.add(mFileFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(AbstractTransferSummaryActivity object) {
        // The subclass field is set first, then the superclass binding injects the inherited
        // fields.
        object.mFileFactory = mFileFactory.get();
        supertype.injectMembers(object);
    }
}
