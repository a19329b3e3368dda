package com.bridato.syncdrive.android.model.util;

import android.widget.Toast;

/**
 * Creates toasts, so that classes showing them need no Context of their own.
 */
public interface ToastFactory {

    Toast newToast(CharSequence text, int duration);
}
