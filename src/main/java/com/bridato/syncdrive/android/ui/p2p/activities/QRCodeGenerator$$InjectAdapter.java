/*
 * Dagger 1 binding that builds QRCodeGenerator instances and fills their injected fields. attach
 * looks up bindings for ConnectivityState, WifiHotSpotManager and the ContentTransferBaseActivity
 * members binding. getDependencies reports all three as members-injection dependencies.
 * injectMembers sets the two fields and then delegates to the superclass binding, so attach must
 * run before get or injectMembers.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class QRCodeGenerator$$InjectAdapter extends Binding<QRCodeGenerator> {
  private Binding<ConnectivityState> mConnectivityState;
  private Binding<WifiHotSpotManager> mHotSpotManager;
  private Binding<ContentTransferBaseActivity> supertype;

  public QRCodeGenerator$$InjectAdapter() {
    // The first key is the provider key and the second the members-injection key; false marks the
    // binding as not a singleton.
    super("com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator", "members/com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator", false, QRCodeGenerator.class);
  }

  @Override
  public void attach(Linker linker) {
    mConnectivityState = (Binding<ConnectivityState>) linker.requestBinding("com.bridato.syncdrive.android.model.util.listeners.ConnectivityState", QRCodeGenerator.class, getClass().getClassLoader());
    mHotSpotManager = (Binding<WifiHotSpotManager>) linker.requestBinding("com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager", QRCodeGenerator.class, getClass().getClassLoader());
    supertype = (Binding<ContentTransferBaseActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity", QRCodeGenerator.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mConnectivityState);
    injectMembersBindings.add(mHotSpotManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public QRCodeGenerator get() {
    QRCodeGenerator result = new QRCodeGenerator();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(QRCodeGenerator object) {
    object.mConnectivityState = mConnectivityState.get();
    object.mHotSpotManager = mHotSpotManager.get();
    // The supertype binding injects the fields declared in ContentTransferBaseActivity after this
    // class's own two.
    supertype.injectMembers(object);
  }
}
