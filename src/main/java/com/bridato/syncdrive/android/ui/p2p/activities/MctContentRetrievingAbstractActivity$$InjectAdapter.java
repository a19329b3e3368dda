/*
 * Dagger binding that fills the injected members of MctContentRetrievingAbstractActivity. attach
 * resolves a ConnectivityState binding and the members binding of MctAbstractStartupActivity
 * through the Linker. getDependencies reports both, so the graph links them before use.
 * injectMembers sets mConnectivityState and then hands the same object to the supertype binding,
 * which fills the inherited fields. attach must run before injectMembers, since both binding
 * fields stay null until then.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MctContentRetrievingAbstractActivity$$InjectAdapter extends Binding<MctContentRetrievingAbstractActivity> {
  private Binding<ConnectivityState> mConnectivityState;
  private Binding<MctAbstractStartupActivity> supertype;

  public MctContentRetrievingAbstractActivity$$InjectAdapter() {
    // A null provide key makes this a members-only binding: it injects into an existing activity
    // and cannot create one.
    super(null, "members/com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity", false, MctContentRetrievingAbstractActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mConnectivityState = (Binding<ConnectivityState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.ConnectivityState", MctContentRetrievingAbstractActivity.class, getClass().getClassLoader());
    // The supertype binding is requested as optional, so a parent with no injected members does
    // not fail linking.
    supertype = (Binding<MctAbstractStartupActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.p2p.activities.MctAbstractStartupActivity", MctContentRetrievingAbstractActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectableBindings2) {
    injectableBindings2.add(mConnectivityState);
    injectableBindings2.add(supertype);
  }

  @Override
  public void injectMembers(MctContentRetrievingAbstractActivity object) {
    object.mConnectivityState = mConnectivityState.get();
    // Delegating last lets the parent's injected fields be filled on the same instance.
    supertype.injectMembers(object);
  }

}
