package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;

import com.minonia.util.Log;

/**
 * An activity that shows a sequence of fragments and moves to the next one when a fragment is
 * done.
 */
public interface FragmentsReplaceableInterface {

    /**
     * @param args the finished fragment's results, or null
     */
    void replaceFragment(Bundle args);

    Log getLog();
}
