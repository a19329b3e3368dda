/*
 * Dagger members-injection adapter for BaseActivity: it never constructs the abstract class but
 * fills the fields of an instance created elsewhere. attach resolves the ActivityStateHandler
 * provider, the WarningFactory and RootActivity's members binding; injectMembers writes the two
 * fields and then hands the same object to RootActivity's adapter so inherited fields are injected
 * too.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.util.ActivityStateHandler;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BaseActivity$$InjectAdapter
    extends Binding<BaseActivity>
{
    private Binding<Provider<ActivityStateHandler>> mActivityStateHandlerProvider;
    private Binding<WarningFactory> mWarningFactory;
    private Binding<RootActivity> supertype;

    public BaseActivity$$InjectAdapter()
    {
        // A null provide key and a false singleton flag mean this binding only injects members and
        // is never asked for an instance.
        super(null, "members/com.bridato.syncdrive.android.ui.gui.activities.BaseActivity", false,
                BaseActivity.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // The key names Provider<ActivityStateHandler>, so the activity receives a provider and
        // only obtains a handler when onCreate calls get().
        mActivityStateHandlerProvider = (Binding<Provider<ActivityStateHandler>>) linker.requestBinding(
                "javax.inject.Provider<com.bridato.syncdrive.android.ui.util.ActivityStateHandler>",
                BaseActivity.class, getClass().getClassLoader());
        mWarningFactory = (Binding<WarningFactory>) linker.requestBinding(
                "com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory",
                BaseActivity.class, getClass().getClassLoader());
        supertype = (Binding<RootActivity>) linker.requestBinding(
                "members/com.bridato.syncdrive.android.ui.gui.activities.RootActivity",
                BaseActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembersBindings)
    {
        // All three go to the members set because none is needed to construct the object.
        injectMembersBindings.add(mActivityStateHandlerProvider);
        injectMembersBindings.add(mWarningFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(BaseActivity object)
    {
        object.mActivityStateHandlerProvider = mActivityStateHandlerProvider.get();
        object.mWarningFactory = mWarningFactory.get();
        supertype.injectMembers(object);
    }
}
