/*
 * Offers three share sources (camera picture, gallery picture, gallery video) and forwards the
 * choice or a cancel to the hosting context, if it implements the listener. While the dialog is
 * started, it marks the current session as showing the share prompt.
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
import com.lanmezo.universal.model.Session;

public class ShareContentDialog extends BaseDialogFragment {
    private static final String TAG = ShareContentDialog.class.getSimpleName();

    private ShareContentListener listener;

    /**
     * The tag lookup prevents duplicates; commitAllowingStateLoss allows showing after state is
     * saved.
     */
    public static void show(FragmentManager fragmentManager) {
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(ShareContentDialog.newInstance(), TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    public static ShareContentDialog newInstance() {
        return new ShareContentDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order here must match the indexes handled in the click switch.
        CharSequence[] options = {
                getText(R.string.universal_call_share_picture_camera),
                getText(R.string.universal_call_share_picture_gallery),
                getText(R.string.universal_call_share_video_gallery),
        };

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.universal_call_share_content_title)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking an item dismisses the list dialog, so with no listener the
                        // choice is simply lost.
                        if (listener == null) {
                            return;
                        }
                        switch (which) {
                            case 0:
                                listener.onCameraPicked();
                                break;
                            case 1:
                                listener.onGalleryPicked();
                                break;
                            case 2:
                                listener.onVideoPicked();
                                break;
                        }
                    }
                }).create();
    }

    /**
     * Only back or an outside tap cancels; picking an item dismisses without calling this, so a
     * choice and a cancel are never both reported.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    protected void onAttachToContext(Context context) {
        if (context instanceof ShareContentListener) {
            listener = (ShareContentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The flag is true between onStart and onStop; with no current session, nothing is recorded.
     */
    @Override
    public void onStart() {
        super.onStart();
        Session session = Session.get();
        if (session != null) {
            session.parameters.isSharePromptDisplayed = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Session session = Session.get();
        if (session != null) {
            session.parameters.isSharePromptDisplayed = false;
        }
    }

    public interface ShareContentListener {
        void onGalleryPicked();
        void onCameraPicked();
        void onVideoPicked();
        void onCancelled();
    }
}
