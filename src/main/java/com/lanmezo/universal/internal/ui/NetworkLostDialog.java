/*
 * Shows a non-cancelable countdown dialog while the network is lost during a call, and ends the
 * call when the session's dead-party timeout runs out or the user taps cancel. The countdown start
 * is a static elapsed-realtime stamp so it survives fragment recreation. onStart resumes the
 * timeout and a one-second text refresh, onStop pauses both, and onDestroy clears the stamp unless
 * the activity is changing configuration. While started it listens on the call bus and dismisses
 * itself when the engine status leaves the lost state.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.model.Session;

import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

/**
 * Network Lost UI
 */
public class NetworkLostDialog extends BaseDialogFragment {

    private final static String TAG = NetworkLostDialog.class.getSimpleName();

    /**
     * Adds at most one copy, found by tag; commitAllowingStateLoss lets it show even after the
     * activity saved its state, at the cost of not being restored with it.
     */
    public static void show(final FragmentManager manager) {
        // 1. present
        final Fragment fragment = manager.findFragmentByTag(TAG);
        if (fragment != null)
            return;

        // 2. show
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(newInstance(), TAG);
        transaction.commitAllowingStateLoss();
    }

    public static NetworkLostDialog newInstance() {
        return new NetworkLostDialog();
    }

    private void updateText(final Dialog dialog) {
        if (dialog == null)
            return;
        // With a 30 000 ms timeout and 12 400 ms elapsed, 17 600 ms are left, shown as 17 s;
        // negative values show 0.
        final long millisLeft = timeout() - (SystemClock.elapsedRealtime() - startTime);
        final int secondsLeft = (int) (millisLeft / DateUtils.SECOND_IN_MILLIS);

        final TextView textView = dialog.findViewById(R.id.universal_network_lost_message);
        textView.setText(getString(R.string.universal_call_reconnecting, Math.max(0, secondsLeft)));
    }

    // Internal

    protected final Handler handler = new Handler();
    /**
     * Reposts itself each second until pauseTimeout or cancelTimeout removes it.
     */
    protected final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateText(getDialog());
            // simple progress, 1 sec
            handler.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
        }
    };
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hangup();
        }
    };
    /**
     * Static and shared by every instance; -1 means no countdown is running, and any other value
     * lets a recreated fragment carry on where the old one stopped.
     */
    protected static long startTime = -1L;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside touches cannot close it; only cancel, a status change or the
        // timeout do.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // register
        Rtcc.instance().bus().register(this);

        // dead party timeout handler
        resumeTimeout();

        // ensure closed on call end
        if (shouldBeDismissed()) {
            // Status events are not received while stopped, so the state is rechecked here and the
            // timers just scheduled are removed again.
            cancelTimeout();
            dismissAllowingStateLoss();
        }
    }

    private boolean shouldBeDismissed() {
        final Rtcc rtcc = Rtcc.instance();
        final Call call = rtcc.call().get();
        // Dismiss unless a call is ACTIVE and the engine reports NETWORK_LOST.
        return  (call == null || call.status() != Call.Status.ACTIVE || rtcc.status() != Rtcc.Status.NETWORK_LOST);
    }

    @Override
    public void onStop() {
        super.onStop();

        // dead party timeout handler
        pauseTimeout();

        // unregister
        Rtcc.instance().bus().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // keep the countdown only when the fragment will be recreated
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            // getActivity may already be null here, which also counts as final and clears the
            // countdown.
            cancelTimeout();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setView(R.layout.universal_dialog_network_lost)
            .setPositiveButton(R.string.universal_call_reconnecting_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    hangup();
                }
            })
            .setCancelable(false)
            .create()
            ;
        // Showing here builds the content view, so updateText can find the message text right
        // away.
        dialog.show();

        updateText(dialog);
        return dialog;
    }

    @Event
    public void onRtccStatus(final Rtcc.Status status) {
        // Other statuses, NETWORK_LOST among them, keep the dialog.
        switch (status) {
            case IDLE:
            case DISCONNECTING:
            case CONNECTING:
            case CONNECTED:
                cancelTimeout();
                dismissAllowingStateLoss();
                break;
        }
    }

    public void hangup() {
        Universal.logger().d("NetworkLostDialog.hangup()");

        cancelTimeout();

        dismissAllowingStateLoss();

        Universal.scenario().interrupt();
    }

    /**
     * Unlike cancelTimeout, startTime is kept, so the next resumeTimeout continues the same
     * countdown.
     */
    public void pauseTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(progressRunnable);
    }

    public void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(progressRunnable);

        // reset
        startTime = -1L;
    }

    public void resumeTimeout() {
        // With a 30 s timeout, stopped after 10 s and restarted 25 s later, 35 s have elapsed, so
        // it hangs up at once; otherwise only the remaining time is scheduled.
        if (startTime == -1L) {
            startTime = SystemClock.elapsedRealtime();
        }
        final long millisElasped = SystemClock.elapsedRealtime() - startTime;
        if (millisElasped >= timeout()) {
            hangup();
        } else {
            handler.postDelayed(timeoutRunnable, timeout() - millisElasped);
            // start text updates
            handler.post(progressRunnable);
        }
    }

    private long timeout() {
        final Session session = Session.get();
        // Without a session the timeout is 0, so resuming hangs up at once.
        return session != null ? TimeUnit.SECONDS.toMillis(session.config().deadPartyTimeout()) : 0L;
    }

}
