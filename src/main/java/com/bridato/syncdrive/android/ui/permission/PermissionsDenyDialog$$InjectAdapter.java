/*
 * Builds and fills a PermissionsDenyDialog for the Dagger 1 object graph. attach looks up bindings
 * for the four injected fields, getDependencies reports them, get builds a new dialog object and
 * injectMembers assigns each field from its binding. attach must run first; until then the field
 * bindings are null.
 */
package com.bridato.syncdrive.android.ui.permission;

import android.content.res.Resources;

import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PermissionsDenyDialog$$InjectAdapter extends Binding<PermissionsDenyDialog>
        {
    private Binding<SpanTokensHelper> mSpanTokensHelper;
    private Binding<PermissionManager> mPermissionManager;
    private Binding<Resources> mResources;
    private Binding<DialogFactory> mDialogFactory;

    public PermissionsDenyDialog$$InjectAdapter() {
        // false marks this binding as not a singleton, so each get call returns a new
        // PermissionsDenyDialog.
        super("com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog", "members/com.bridato.syncdrive.android.ui.permission.PermissionsDenyDialog", false, PermissionsDenyDialog.class);
    }

    /**
     * Requests the bindings for the injected fields.
     */
    @Override
    public void attach(Linker linker) {
        // Lookups are keyed by fully qualified type name, and PermissionsDenyDialog is named as
        // the requiring class for error reporting.
        mSpanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", PermissionsDenyDialog.class, getClass().getClassLoader());
        mPermissionManager = (Binding<PermissionManager>) linker.requestBinding("com.bridato.syncdrive.android.model.permission.PermissionManager", PermissionsDenyDialog.class, getClass().getClassLoader());
        mResources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", PermissionsDenyDialog.class, getClass().getClassLoader());
        mDialogFactory = (Binding<DialogFactory>) linker.requestBinding("com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory", PermissionsDenyDialog.class, getClass().getClassLoader());
    }

    /**
     * Adds the bindings of the injected fields as dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> dependentBindings) {
        // Only the field bindings are listed; the first set stays empty because construction takes
        // no injected arguments.
        dependentBindings.add(mSpanTokensHelper);
        dependentBindings.add(mPermissionManager);
        dependentBindings.add(mResources);
        dependentBindings.add(mDialogFactory);
    }

    /**
     * Creates an instance and injects its members.
     */
    @Override
    public PermissionsDenyDialog get() {
        // The constructor also asks the application graph to inject this object before
        // injectMembers assigns the fields here.
        PermissionsDenyDialog result = new PermissionsDenyDialog();
        injectMembers(result);
        return result;
    }

    /**
     * Injects {@code object}'s {@code @Inject} members.
     */
    @Override
    public void injectMembers(PermissionsDenyDialog object) {
        // Each value is taken from its binding when this call runs.
        object.mSpanTokensHelper = mSpanTokensHelper.get();
        object.mPermissionManager = mPermissionManager.get();
        object.mResources = mResources.get();
        object.mDialogFactory = mDialogFactory.get();
    }
}
