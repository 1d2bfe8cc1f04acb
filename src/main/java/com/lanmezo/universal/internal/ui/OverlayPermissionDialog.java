/*
 * Asks the user to grant or deny the overlay permission needed for screen sharing and reports the
 * answer to the hosting context if it implements the listener. Both the deny button and a cancel
 * report false. The grant button reports true.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmezo.universal.R;

public class OverlayPermissionDialog extends BaseDialogFragment {
    private static final String TAG = OverlayPermissionDialog.class.getSimpleName();

    private OverlayPermissionListener listener;

    /**
     * The tag lookup stops a second copy from stacking on top. commitAllowingStateLoss lets it be
     * shown after state is saved, at the cost of the dialog possibly not being restored.
     */
    public static void show(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            OverlayPermissionDialog dialog = new OverlayPermissionDialog();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(dialog, TAG);

            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.universal_dialog_screen_sharing)
                .setMessage(R.string.universal_dialog_overlay_permission)
                .setPositiveButton(R.string.universal_dialog_grant, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPermissionResult(true);
                        }
                    }
                })
                .setNegativeButton(R.string.universal_dialog_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (listener != null) {
                            listener.onPermissionResult(false);
                        }
                    }
                })
                .create();

        // A touch outside does not dismiss it; the back key still cancels, which reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Cancelling counts as a denial, so the host always gets an answer.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onPermissionResult(false);
        }
    }

    /**
     * Without a listener-implementing host, button presses are silently ignored.
     */
    @Override
    protected void onAttachToContext(Context context) {
        if (context instanceof OverlayPermissionListener) {
            listener = (OverlayPermissionListener) context;
        }
    }

    /**
     * Dropping the reference stops callbacks into a host that is no longer attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OverlayPermissionListener {
        void onPermissionResult(boolean result);
    }
}
