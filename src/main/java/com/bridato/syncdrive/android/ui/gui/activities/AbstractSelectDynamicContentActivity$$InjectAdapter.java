/*
 * Dagger binding that injects fields into an existing AbstractSelectDynamicContentActivity. attach
 * resolves bindings for DefaultMessagingAppUtils, DebugProperties and ToastFactory, plus the
 * members binding of MctContentRetrievingAbstractActivity. injectMembers copies each resolved
 * instance into the activity and then lets the superclass binding fill the inherited fields.
 * attach must run before injectMembers, because every binding field starts null.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractSelectDynamicContentActivity$$InjectAdapter extends Binding<AbstractSelectDynamicContentActivity> {
    private Binding<DebugProperties> mDebugProperties;
    private Binding<DefaultMessagingAppUtils> mDefaultMessagingAppUtils;
    private Binding<ToastFactory> mToastFactory;
    private Binding<MctContentRetrievingAbstractActivity> supertype;

    public AbstractSelectDynamicContentActivity$$InjectAdapter() {
        // The null provide key makes this a members-only binding that never constructs the
        // activity.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.AbstractSelectDynamicContentActivity", false, AbstractSelectDynamicContentActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        this.mDefaultMessagingAppUtils =
            (Binding<DefaultMessagingAppUtils>) linker.requestBinding("com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils", AbstractSelectDynamicContentActivity.class, getClass().getClassLoader());
        this.mDebugProperties =
            (Binding<DebugProperties>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.DebugProperties", AbstractSelectDynamicContentActivity.class, getClass().getClassLoader());
        this.mToastFactory =
            (Binding<ToastFactory>) linker.requestBinding("com.bridato.syncdrive.android.model.util.ToastFactory", AbstractSelectDynamicContentActivity.class, getClass().getClassLoader());
        // The supertype is requested by its members key, so it supplies injection only for the
        // fields MctContentRetrievingAbstractActivity declares.
        this.supertype =
            (Binding<MctContentRetrievingAbstractActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity", AbstractSelectDynamicContentActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set2) {
        // All four go into the member-injection set; the first set stays empty.
        set2.add(this.mDefaultMessagingAppUtils);
        set2.add(this.mDebugProperties);
        set2.add(this.mToastFactory);
        set2.add(this.supertype);
    }

    @Override
    public void injectMembers(AbstractSelectDynamicContentActivity object) {
        // Each get call returns an instance from its resolved binding; the three fields are
        // assigned before the superclass binding runs on the same object.
        object.mDefaultMessagingAppUtils = this.mDefaultMessagingAppUtils.get();
        object.mDebugProperties = this.mDebugProperties.get();
        object.mToastFactory = this.mToastFactory.get();
        this.supertype.injectMembers(object);
    }
}
