/*
 * A dialog that keeps the requested camera side in its arguments, so the value survives
 * recreation, and reads it back for both the message and the answers. show() adds the dialog under
 * a fixed tag only when none is found. The listener is taken from the host on attach and dropped
 * on detach, so an answer given while no listener is attached goes nowhere.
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

import net.midanex.sdk.VideoModule;

/**
 * Asks the user to agree before the camera is switched to the side the remote party asked for; the
 * answer goes to a host implementing Listener, a dismissal counting as a refusal.
 */
public class CameraSourceDialog extends BaseDialogFragment {

    private static final String TAG = CameraSourceDialog.class.getSimpleName();
    private static final String ARG_SOURCE = "source";

    private Listener listener;

    public static void show(FragmentManager fragmentManager, VideoModule.CameraSource source) {
        // Keeps a second request from stacking another dialog on top of one already added under
        // this tag.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            final CameraSourceDialog dialog = new CameraSourceDialog();
            final Bundle args = new Bundle();
            args.putParcelable(ARG_SOURCE, source);
            dialog.setArguments(args);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(dialog, TAG);
            // Allows the dialog to be added even after the host has saved its state, where
            // commit() would throw; in that case the dialog may be lost when the state is
            // restored.
            transaction.commitAllowingStateLoss();
        }
    }

    private VideoModule.CameraSource source() {
        // requireArguments throws when the fragment was created without going through show().
        return requireArguments().getParcelable(ARG_SOURCE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read once here and captured by both button listeners.
        final VideoModule.CameraSource source = source();
        return new AlertDialog.Builder(requireActivity())
                .setMessage(source.isFront() ? R.string.universal_camera_source_front : R.string.universal_camera_source_rear)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCameraSourceChosen(source, true);
                        }
                    }
                })
                .setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCameraSourceChosen(source, false);
                        }
                    }
                })
                .create();
    }

    /**
     * Back or a touch outside cancels the dialog, and that counts as a refusal. The buttons
     * dismiss rather than cancel, so each choice is reported only once.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCameraSourceChosen(source(), false);
        }
    }

    @Override
    protected void onAttachToContext(Context context) {
        // A host that does not implement Listener gets no answers.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the dialog keeps no reference to a detached activity.
        listener = null;
    }

    public interface Listener {

        void onCameraSourceChosen(VideoModule.CameraSource source, boolean success);
    }
}
