package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Auto generated inject adapter
 */
public final class MCTQRCodeScanning$$InjectAdapter extends Binding<MCTQRCodeScanning> {
  /**
   * Binding used to inject the fields declared in the superclass.
   */
  private Binding<MctContentRetrievingAbstractActivity> supertype;

  private Binding<WifiHotSpotManager> mHotSpotManager;

  public MCTQRCodeScanning$$InjectAdapter() {
    // The key strings must name this class exactly, or the binding will not be linked.
    super("com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning", "members/com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning", false, MCTQRCodeScanning.class);
  }

  /**
   * Loads dependencies needed to inject the field.
   *
   * @param linker a linker used to load dependencies.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mHotSpotManager = (Binding<WifiHotSpotManager>) linker.requestBinding("com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager", MCTQRCodeScanning.class, MCTQRCodeScanning$$InjectAdapter.class.getClassLoader());
    supertype = (Binding<MctContentRetrievingAbstractActivity>) linker.requestBinding("members/com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity", MCTQRCodeScanning.class,
    MCTQRCodeScanning$$InjectAdapter.class.getClassLoader(), false, true);
  }
  
  /**
   * Adds the bindings needed for member injection to {@code injectMembersBindings}.
   * 
   * @param getBindings bindings needed to construct the instance.
   * @param injectMembersBindings bindings needed for injecting members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mHotSpotManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects the fields in the given object.
   *
   * @param object the object with fields to inject.
   */
  @Override
  public void injectMembers(MCTQRCodeScanning object) {
    // The own field is injected first, then the superclass members through the supertype binding.
    object.mHotSpotManager = mHotSpotManager.get();
    supertype.injectMembers(object);
  }

  /**
   * Returns a fully-injected instance of {@code MCTQRCodeScanning}.
   *
   * @return a fully-injected instance of {@code MCTQRCodeScanning}.
   */
  @Override
  public MCTQRCodeScanning get() {
    // Each call builds and injects a new activity instance.
    MCTQRCodeScanning result = new MCTQRCodeScanning();
    injectMembers(result);
    return result;
  }
}
