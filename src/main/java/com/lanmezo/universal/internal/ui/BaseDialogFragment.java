package com.lanmezo.universal.internal.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the SDK dialogs: subclasses pick their listener from the host in onAttachToContext.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Runs after super.onAttach, so the fragment is already attached when subclasses read the
        // host.
        onAttachToContext(context);
    }

    /**
     * Called once each time the dialog is attached, with the host context.
     */
    protected void onAttachToContext(Context context) {
    }
}
