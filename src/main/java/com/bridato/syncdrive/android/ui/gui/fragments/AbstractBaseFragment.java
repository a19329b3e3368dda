package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.minonia.util.Log;

import javax.inject.Inject;

/**
 * Base of the app's fragments: fills the injected fields from the application's graph when the
 * fragment is attached.
 */
public abstract class AbstractBaseFragment extends Fragment {

    @Inject
    protected Log mLog;

    @Override
    public void onAttach(Context context) {
        // Injected once; a retained fragment keeps its fields when attached to a new activity.
        if (mLog == null) {
            ((InjectedApplication) context.getApplicationContext()).inject(this);
        }
        super.onAttach(context);
    }
}
