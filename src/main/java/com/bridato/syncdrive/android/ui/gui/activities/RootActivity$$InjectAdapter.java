/*
 * Fills the injected fields of a RootActivity instance through Dagger's binding graph. The linker
 * first calls attach, which looks up one binding for each @Inject field of RootActivity plus a
 * members-injection binding for the superclass ActivityTracer. getDependencies then reports those
 * bindings so the graph can be checked and linked. Only after that can injectMembers take an
 * instance from each binding and assign it. The order of the bindings is the same in attach,
 * getDependencies and injectMembers.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.permission.MarshmallowPermissionHelper;
import com.minonia.android.instrumentation.InstrumentationManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Holds no state besides the resolved bindings, which stay null until attach runs.
 */
public final class RootActivity$$InjectAdapter extends Binding<RootActivity> {
    private Binding<ApiConfigManager> mApiConfigManager;
    private Binding<NotificationCreator> mNotificationCreator;
    private Binding<ActivityRuntimeState> mActivityRuntimeState;
    private Binding<InstrumentationManager> mInstrumentationManager;
    private Binding<PermissionManager> mPermissionManager;
    private Binding<ActivityLauncher> mActivityLauncher;
    private Binding<MarshmallowPermissionHelper> mPermissionHelper;
    private Binding<SpanTokensHelper> mSpanTokensHelper;
    private Binding<ActivityTracer> supertype;

    /**
     * A null provide key means this binding cannot create a RootActivity, only inject an existing
     * one, which fits the class being abstract; the members key names the class, and false marks
     * the binding as not a singleton.
     */
    public RootActivity$$InjectAdapter() {
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.RootActivity", false, com.bridato.syncdrive.android.ui.gui.activities.RootActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request uses the field type's name as key, names RootActivity as the class
        // requiring it, and resolves it through this adapter's class loader.
        mApiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", com.bridato.syncdrive.android.ui.gui.activities.RootActivity.class, getClass().getClassLoader());
        mNotificationCreator = (Binding<NotificationCreator>) linker.requestBinding("com.bridato.syncdrive.android.model.application.NotificationCreator", com.bridato.syncdrive.android.ui.gui.activities.RootActivity.class, getClass().getClassLoader());
        mActivityRuntimeState = (Binding<ActivityRuntimeState>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", com.bridato.syncdrive.android.ui.gui.activities.RootActivity.class, getClass().getClassLoader());
        mInstrumentationManager = (Binding<InstrumentationManager>) linker.requestBinding("com.minonia.android.instrumentation.InstrumentationManager", com.bridato.syncdrive.android.ui.gui.activities.RootActivity.class, getClass().getClassLoader());
        mPermissionManager = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", com.bridato.syncdrive.android.ui.gui.activities.RootActivity.class, getClass().getClassLoader());
        mActivityLauncher = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", com.bridato.syncdrive.android.ui.gui.activities.RootActivity.class, getClass().getClassLoader());
        mPermissionHelper = (Binding<MarshmallowPermissionHelper>) linker.requestBinding("com.bridato.syncdrive.android.ui.permission.MarshmallowPermissionHelper", com.bridato.syncdrive.android.ui.gui.activities.RootActivity.class, getClass().getClassLoader());
        mSpanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", com.bridato.syncdrive.android.ui.gui.activities.RootActivity.class, getClass().getClassLoader());
        // The members/ prefix asks for ActivityTracer's member injector rather than a provider of
        // it, so the superclass's own injected fields are filled by the same injection call.
        supertype = (Binding<ActivityTracer>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.ActivityTracer", com.bridato.syncdrive.android.ui.gui.activities.RootActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding goes into the members-injection set and none into the get set, because
        // this adapter only injects fields and never supplies an instance of its own.
        injectMembersBindings.add(mApiConfigManager);
        injectMembersBindings.add(mNotificationCreator);
        injectMembersBindings.add(mActivityRuntimeState);
        injectMembersBindings.add(mInstrumentationManager);
        injectMembersBindings.add(mPermissionManager);
        injectMembersBindings.add(mActivityLauncher);
        injectMembersBindings.add(mPermissionHelper);
        injectMembersBindings.add(mSpanTokensHelper);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(com.bridato.syncdrive.android.ui.gui.activities.RootActivity object) {
        // Each get() depends on attach having run first; before that the binding fields are null
        // and this line throws a NullPointerException.
        object.mApiConfigManager = mApiConfigManager.get();
        object.mNotificationCreator = mNotificationCreator.get();
        object.mActivityRuntimeState = mActivityRuntimeState.get();
        object.mInstrumentationManager = mInstrumentationManager.get();
        object.mPermissionManager = mPermissionManager.get();
        object.mActivityLauncher = mActivityLauncher.get();
        object.mPermissionHelper = mPermissionHelper.get();
        object.mSpanTokensHelper = mSpanTokensHelper.get();
        // Superclass injection runs after the RootActivity fields are set, passing on to
        // ActivityTracer's bindings.
        supertype.injectMembers(object);
    }

}
