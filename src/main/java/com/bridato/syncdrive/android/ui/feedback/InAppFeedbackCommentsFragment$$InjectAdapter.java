/*
 * Builds InAppFeedbackCommentsFragment instances and fills their injected fields for Dagger's
 * runtime graph. attach runs first and asks the Linker for one binding per injected field, plus a
 * members-only binding for AbstractBaseFragment. getDependencies then reports all five as
 * members-injection dependencies, so the graph links them before use. get constructs the fragment
 * with its no-argument constructor and hands it to injectMembers, which assigns the four fields
 * from their bindings and lets the supertype binding fill the inherited ones.
 */
package com.bridato.syncdrive.android.ui.feedback;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.storage.preferences.PreferencesEndPoint;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class InAppFeedbackCommentsFragment$$InjectAdapter extends Binding<InAppFeedbackCommentsFragment> {
	private Binding<PreferencesEndPoint> mPreferencesEndPoint;
	private Binding<DataCollectionWrapper> mDataCollectionWrapper;
	private Binding<InstrumentationManager> mInstrumentationManager;
	private Binding<UncaughtExceptionHelper> mUncaughtExceptionHelper;
	private Binding<AbstractBaseFragment> supertype;

	public InAppFeedbackCommentsFragment$$InjectAdapter() {
		// The first key is the provide key used when the fragment itself is requested, and the
		// second is the members key used to inject an existing instance. The false marks the
		// binding as not a singleton, so each get yields a new fragment.
		super("com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment",
				"members/com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment", false,
				InAppFeedbackCommentsFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override public void attach(Linker linker) {
		// Each field's binding is requested by the fully qualified name of its type, with the
		// fragment class given as the requester.
		mPreferencesEndPoint = (Binding<PreferencesEndPoint>) linker.requestBinding(
				"com.minonia.storage.preferences.PreferencesEndPoint",
				InAppFeedbackCommentsFragment.class, getClass().getClassLoader());
		mDataCollectionWrapper = (Binding<DataCollectionWrapper>) linker.requestBinding(
				"com.minonia.dc.DataCollectionWrapper",
				InAppFeedbackCommentsFragment.class, getClass().getClassLoader());
		mInstrumentationManager = (Binding<InstrumentationManager>) linker.requestBinding(
				"com.minonia.android.instrumentation.InstrumentationManager",
				InAppFeedbackCommentsFragment.class, getClass().getClassLoader());
		mUncaughtExceptionHelper = (Binding<UncaughtExceptionHelper>) linker.requestBinding(
				"com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper",
				InAppFeedbackCommentsFragment.class, getClass().getClassLoader());
		// The trailing false and true ask for the supertype binding without requiring it to have
		// injections and mark it as a library binding, so a base class with no injectable members
		// still links.
		supertype = (Binding<AbstractBaseFragment>) linker.requestBinding(
				"members/com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment",
				InAppFeedbackCommentsFragment.class, getClass().getClassLoader(), false, true);
	}

	@Override public void getDependencies(
			Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every binding is listed as a members-injection dependency and none as a get dependency,
		// because the fragment is built by a constructor that takes no arguments.
		injectMembersBindings.add(mPreferencesEndPoint);
		injectMembersBindings.add(mDataCollectionWrapper);
		injectMembersBindings.add(mInstrumentationManager);
		injectMembersBindings.add(mUncaughtExceptionHelper);
		injectMembersBindings.add(supertype);
	}

	@Override public InAppFeedbackCommentsFragment get() {
		InAppFeedbackCommentsFragment result = new InAppFeedbackCommentsFragment();
		injectMembers(result);
		return result;
	}

	/**
	 * These assignments need the fields to be visible from this package, which the fragment's
	 * protected declarations allow. The supertype call runs after the subclass fields are set.
	 */
	@Override public void injectMembers(InAppFeedbackCommentsFragment object) {
		object.mPreferencesEndPoint = mPreferencesEndPoint.get();
		object.mDataCollectionWrapper = mDataCollectionWrapper.get();
		object.mInstrumentationManager = mInstrumentationManager.get();
		object.mUncaughtExceptionHelper = mUncaughtExceptionHelper.get();
		supertype.injectMembers(object);
	}
}
