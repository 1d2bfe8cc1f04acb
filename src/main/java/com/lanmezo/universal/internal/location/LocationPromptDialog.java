/*
 * Asks the user a yes/no location question in a dialog that cannot be dismissed without answering,
 * and passes the answer to the hosting context if that context implements Listener. show adds at
 * most one instance under a fixed tag. The listener is picked up when the fragment attaches to its
 * context and dropped when it detaches.
 */
package com.lanmezo.universal.internal.location;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;

public class LocationPromptDialog extends BaseDialogFragment {

    /**
     * The same tag is used to add the fragment and to look it up, so calling show while one is
     * already attached does nothing.
     */
    private static final String FRAGMENT_TAG = LocationPromptDialog.class.getSimpleName();

    private Listener listener;

    public static void show(FragmentManager manager) {
        if (manager.findFragmentByTag(FRAGMENT_TAG) == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            LocationPromptDialog dialogFragment = LocationPromptDialog.newInstance();
            transaction.add(dialogFragment, FRAGMENT_TAG);
            // Committing with state loss allowed lets show run even after the host has saved its
            // state, but this add may then be lost if that state is restored.
            transaction.commitAllowingStateLoss();
        }
    }

    public static LocationPromptDialog newInstance() {
        return new LocationPromptDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.universal_location_request)
                .setPositiveButton(R.string.universal_location_request_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener attached, the tap only closes the dialog and the answer
                        // is dropped.
                        if (listener != null) {
                            listener.onAnswer(true);
                        }
                    }
                })
                .setNegativeButton(R.string.universal_location_request_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onAnswer(false);
                        }
                    }
                })
                .setCancelable(false)
                .create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The fragment's own flag is set as well as the dialog's because DialogFragment applies
        // its flag to the dialog. Together they block back presses and outside taps, so only a
        // button ends the dialog.
        this.setCancelable(false);
        return dialog;
    }

    @Override
    protected void onAttachToContext(Context context) {
        // A host that is not a Listener is accepted silently; the dialog still shows, but its
        // answer goes nowhere.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the buttons cannot call back into a host the fragment has left.
        listener = null;
    }

    public interface Listener {

        /**
         * Receives true for the positive button and false for the negative one.
         */
        void onAnswer(boolean allowed);
    }
}
