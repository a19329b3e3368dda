/*
 * Dagger members-injection binding for CustomAlertDialog. attach looks up the bindings for
 * SpanTokensHelper, ActivityLauncher and ApiConfigManager by their type-name keys. getDependencies
 * reports them as member dependencies, and injectMembers copies one instance of each into the
 * dialog's fields. attach must run before injectMembers, because the three binding fields stay
 * null until then.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomAlertDialog$$InjectAdapter extends Binding<CustomAlertDialog> {
  private Binding<SpanTokensHelper> mSpanTokensHelper;
  private Binding<ActivityLauncher> mActivityLauncher;
  private Binding<ApiConfigManager> mApiConfigManager;

  /**
   * The null provide key with a members key means this binding can only fill the fields of an
   * existing dialog, not construct one; false marks it as not a singleton.
   */
  public CustomAlertDialog$$InjectAdapter() {
    super(null, "members/com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog", false, CustomAlertDialog.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mSpanTokensHelper = (Binding<SpanTokensHelper>) linker.requestBinding("com.bridato.syncdrive.android.model.util.SpanTokensHelper", CustomAlertDialog.class, getClass().getClassLoader());
    mActivityLauncher = (Binding<ActivityLauncher>) linker.requestBinding("com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher", CustomAlertDialog.class, getClass().getClassLoader());
    mApiConfigManager = (Binding<ApiConfigManager>) linker.requestBinding("com.bridato.syncdrive.android.model.configuration.ApiConfigManager", CustomAlertDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSpanTokensHelper);
    injectMembersBindings.add(mActivityLauncher);
    injectMembersBindings.add(mApiConfigManager);
  }

  @Override
  public void injectMembers(CustomAlertDialog object) {
    object.mSpanTokensHelper = mSpanTokensHelper.get();
    object.mActivityLauncher = mActivityLauncher.get();
    object.mApiConfigManager = mApiConfigManager.get();
  }

}
