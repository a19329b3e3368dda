/*
 * Dagger binding that creates and field-injects ServerIpAndPortDisplayActivity. attach looks up
 * two bindings: one for the hot-spot manager and the members binding of
 * ContentTransferBaseActivity. getDependencies reports both as member-injection dependencies.
 * injectMembers fills the subclass field, then hands the same object to the base-class binding so
 * inherited fields are injected too.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ServerIpAndPortDisplayActivity$$InjectAdapter extends Binding<ServerIpAndPortDisplayActivity> {
    private Binding<WifiHotSpotManager> mHotSpotManager;
    private Binding<ContentTransferBaseActivity> supertype;

    public ServerIpAndPortDisplayActivity$$InjectAdapter() {
        // The provide key is the plain class name and the members key carries the members/ prefix.
        // The false flag marks the binding as non-singleton, so each get() builds a new activity.
        super("com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity", "members/com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity", false, ServerIpAndPortDisplayActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        this.mHotSpotManager = (Binding<WifiHotSpotManager>) linker.requestBinding("com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager", ServerIpAndPortDisplayActivity.class, getClass().getClassLoader());
        // The base class is requested by its members key, so only field injection of its inherited
        // members is resolved here, not construction.
        this.supertype = (Binding<ContentTransferBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity", ServerIpAndPortDisplayActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.mHotSpotManager);
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public ServerIpAndPortDisplayActivity get() {
        ServerIpAndPortDisplayActivity result = new ServerIpAndPortDisplayActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ServerIpAndPortDisplayActivity object) {
        object.mHotSpotManager = this.mHotSpotManager.get();
        this.supertype.injectMembers(object);
    }
}
