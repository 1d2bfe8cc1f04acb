/*
 * Shows a non-cancelable dialog for one proposition, where the user accepts or denies it and, once
 * it is accepted, draws and sends a signature. Each button starts a PropositionClient call and
 * keeps the returned handle in a field. While any handle is non-null, refresh shows progress and
 * disables inputs; each callback clears its own handle before refreshing or dismissing. The
 * instance is retained across configuration changes, registered on the Rtcc event bus from
 * onCreate to onDestroy, and keyed by a tag per proposition id.
 */
package com.lanmezo.universal.internal.proposition;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;
import com.lanmezo.universal.internal.ui.DialogHost;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.ui.IndeterminateImageView;
import com.lanmezo.universal.util.Truss;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

import retrofit2.Call;

public class PropositionDialogFragment extends BaseDialogFragment implements SignatureView.Listener {
    private static final String TAG = PropositionDialogFragment.class.getSimpleName();

    private Proposition proposition;
    private Session session;

    private View rootView;

    /**
     * Set only when the host context implements the interface, and dropped in onDetach; it is told
     * about onStart and onStop.
     */
    private StartStopListener listener;

    public interface StartStopListener {
        void onStarted();

        void onStopped();
    }

    /**
     * In-flight request handles: non-null means pending. Each is cleared by its own callback or by
     * cancelCalls.
     */
    private Call<?> acceptCall;
    private Call<?> denyCall;
    private Call<?> confirmCall;

    private IndeterminateImageView progressView;
    private TextView titleView;
    private ImageButton resetButton;
    private SignatureView signatureView;
    private Button confirmButton;
    private Button denyButton;
    private Button acceptButton;
    private TextView messageView;
    private View messageRoot;

    private void log(String m) {
        Log.d("Dialog", this + " -> " + m);
    }

    /**
     * Gives each proposition its own tag, so show adds at most one dialog per id; for example, id
     * "42" gives TAG + "_42", and a null proposition gives plain TAG.
     */
    private static String tagFor(Proposition proposition) {
        return proposition == null ? TAG : TAG + "_" + proposition.id;
    }

    /**
     * The transaction is committed even when a dialog with that tag already exists, in which case
     * it is empty; commitAllowingStateLoss lets this run after the host has saved its state.
     */
    public static void show(FragmentManager fm, Proposition proposition) {
        FragmentTransaction transaction = fm.beginTransaction();

        if (fm.findFragmentByTag(tagFor(proposition)) == null) {
            PropositionDialogFragment fragment = new PropositionDialogFragment();
            Bundle args = new Bundle(1);
            args.putParcelable("proposition", proposition);
            fragment.setArguments(args);

            transaction.add(fragment, tagFor(proposition));
        }

        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");

        // Paired with unregister in onDestroy; since the instance is retained, the registration
        // spans the whole retained life rather than each configuration.
        Rtcc.instance().bus().register(this);

        // Retention keeps the call handles and the proposition's transient flags across
        // configuration changes. If the arguments were ever rebuilt from a parcel, the template
        // would come back null and isInvalidState would dismiss.
        setRetainInstance(true);

        setStyle(STYLE_NO_TITLE, R.style.universal_Theme_Dialog_MinWidth);
        setCancelable(false);

        this.proposition = getArguments().getParcelable("proposition");
        this.session = Session.get();

        if (isInvalidState()) {
            // Dismissal is queued, so onCreateView may still run; it repeats this check before
            // building the views, which read proposition.template.
            dismissAllowingStateLoss();
        }
    }

    /**
     * The template must be present because bindViews and refresh read its label, id and active
     * flag.
     */
    private boolean isInvalidState() {
        return this.proposition == null
                || this.proposition.template == null
                || this.session == null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");

        if (isInvalidState()) {
            // Returning no view leaves the dialog empty while the queued dismissal completes.
            return null;
        }

        this.rootView = inflater.inflate(R.layout.universal_dialog_proposition, container, false);
        bindViews(inflater.getContext());
        refresh();
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Re-applies visibility and enabled state after the framework restores saved view state.
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onAttachToContext(Context context) {
        if (context instanceof StartStopListener) {
            this.listener = (StartStopListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message keeps the dialog's teardown during
        // a configuration change from dismissing the fragment.
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Rtcc.instance().bus().unregister(this);
    }

    /**
     * Must run after rootView is inflated and before refresh, which reads every view assigned
     * here.
     */
    private void bindViews(Context context) {
        progressView = (IndeterminateImageView) rootView.findViewById(R.id.universal_proposition_progress);
        titleView = (TextView) rootView.findViewById(R.id.universal_proposition_title);

        resetButton = (ImageButton) rootView.findViewById(R.id.universal_proposition_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });

        messageRoot = rootView.findViewById(R.id.universal_proposition_message_root);

        messageView = (TextView) rootView.findViewById(R.id.universal_proposition_message);
        messageView.setText(buildMessage(context));

        acceptButton = (Button) rootView.findViewById(R.id.universal_proposition_accept);
        // An empty or null label keeps the button's text from the layout.
        if (!TextUtils.isEmpty(proposition.template.label)) {
            acceptButton.setText(proposition.template.label);
        }
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });

        confirmButton = (Button) rootView.findViewById(R.id.universal_proposition_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        denyButton = (Button) rootView.findViewById(R.id.universal_proposition_deny);
        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deny();
            }
        });

        signatureView = (SignatureView) rootView.findViewById(R.id.universal_proposition_signature);
        signatureView.setListener(this);
        signatureView.setColor(ContextCompat.getColor(context, R.color.universal_colorPropositionSignature));

    }

    /**
     * Regular fields become one "key: value" line each, then a blank line, then extras in bold and
     * the extras color. For example, fields a=1, b=2 and extras c=3 give "a: 1\nb: 2\n\nc: 3",
     * with only the last line styled.
     */
    private CharSequence buildMessage(Context context) {
        Truss truss = new Truss();

        boolean hasFields = proposition.fields != null && proposition.fields.length > 0;
        
        if (hasFields) {
            boolean isFirst = true;
            for (Proposition.KeyValuePair pair: proposition.fields) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    truss.append('\n');
                }
                truss.append(pair.key).append(": ").append(pair.value);
            }
        }

        boolean hasExtras = proposition.extras != null && proposition.extras.length > 0;
        if (hasExtras) {
            if (hasFields) {
                truss.append("\n\n");
            }

            // Both spans are pushed here and both popped after the loop, so they cover just the
            // extras text.
            truss.pushSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.universal_colorPropositionExtras)))
                  .pushSpan(new StyleSpan(Typeface.BOLD));

            boolean isFirst = true;
            for (Proposition.KeyValuePair pair: proposition.extras) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    truss.append('\n');
                }
                truss.append(pair.key).append(": ").append(pair.value);
            }

            truss.popSpan().popSpan();

        }


        return truss.build();
    }

    private void refresh() {
        // Callbacks can arrive after the fragment is detached or before the view exists; this
        // guard keeps them from touching missing views.
        if (!isAdded() || rootView == null) {
            return;
        }

        if (hasPendingCall()) {
            progressView.show();
        } else {
            progressView.hide(true);
        }

        // After acceptance the title switches to the signature prompt; before it, the template id
        // is shown.
        titleView.setText(proposition.isAccepted ? getText(R.string.universal_proposition_title_signature) : proposition.template.id);

        updateButtons();
        updateSignature();
    }

    private boolean hasPendingCall() {
        return acceptCall != null || denyCall != null || confirmCall != null;
    }

    private boolean isProposalAccepted() {
        return proposition.isAccepted;
    }

    private void updateButtons() {
        boolean hasPendingCall = hasPendingCall();
        boolean isAccepted = isProposalAccepted();

        // While a call is pending the message is INVISIBLE and keeps its space; after acceptance
        // it is GONE.
        messageView.setVisibility(!isAccepted ? (hasPendingCall ? View.INVISIBLE : View.VISIBLE) : View.GONE);
        messageRoot.setVisibility(!isAccepted ? (hasPendingCall ? View.INVISIBLE : View.VISIBLE) : View.GONE);
        denyButton.setEnabled(!hasPendingCall);

        acceptButton.setVisibility(!isAccepted ? View.VISIBLE: View.GONE);
        acceptButton.setEnabled(!hasPendingCall && !isAccepted);
    }

    private void updateSignature() {
        boolean hasPendingCall = hasPendingCall();
        boolean isAccepted = isProposalAccepted();
        boolean hasSignature = signatureView.hasSignature();

        // The signature pad appears only after acceptance and is hidden, but not collapsed, while
        // a call is pending.
        signatureView.setVisibility(!isAccepted ? View.GONE : (hasPendingCall ? View.INVISIBLE : View.VISIBLE));
        signatureView.setEnabled(!hasPendingCall && isAccepted);

        denyButton.setEnabled(!hasPendingCall);
        confirmButton.setVisibility(!isAccepted ? View.GONE : View.VISIBLE);
        // Confirm needs acceptance, an idle state and a drawn signature.
        confirmButton.setEnabled(!hasPendingCall && isAccepted && hasSignature);

        // The reset button is INVISIBLE rather than GONE so its space stays; its alpha drops to
        // 0.2 whenever it is not usable.
        resetButton.setVisibility(isAccepted && hasSignature ? View.VISIBLE : View.INVISIBLE);
        resetButton.setEnabled(!hasPendingCall && isAccepted && hasSignature);
        resetButton.setAlpha(!hasPendingCall && isAccepted && hasSignature ? 1f : 0.2f);
    }

    private void deny() {
        // Success and rejection both clear the session's pending proposition and dismiss. Failure
        // only clears the handle so the buttons re-enable. The refresh after the call disables the
        // inputs straight away.
        denyCall = PropositionClient.cancel(session, proposition.id, new PropositionClient.CancelCallback() {
            @Override
            public void onSuccess() {
                clearDenyCall();
                proposition.isDenied = true;
                clearPendingProposition();
                dismissAllowingStateLoss();
            }

            @Override
            public void onRejected() {
                clearDenyCall();
                clearPendingProposition();
                dismissAllowingStateLoss();
            }

            @Override
            public void onFailure() {
                clearDenyCall();
                refresh();
            }

            private void clearDenyCall() {
                denyCall = null;
            }

        });

        refresh();
    }

    private void accept() {
        acceptCall = PropositionClient.accept(session, proposition.id, new PropositionClient.AcceptCallback() {
            @Override
            public void onSuccess() {
                clearAcceptCall();
                proposition.isAccepted = true;

                // An active template keeps the dialog open to collect a signature; otherwise
                // acceptance ends the flow.
                if (proposition.template.active) {
                    refresh();
                } else {
                    clearPendingProposition();
                    dismissAllowingStateLoss();
                }
            }

            @Override
            public void onRejected() {
                clearAcceptCall();
                clearPendingProposition();
                dismissAllowingStateLoss();
            }

            @Override
            public void onFailure() {
                clearAcceptCall();
                refresh();
            }

            private void clearAcceptCall() {
                acceptCall = null;
            }

        });

        refresh();
    }

    private void confirm() {
        // The bitmap is recycled as soon as sign returns, so sign must have finished reading it by
        // then.
        Bitmap bitmap =  signatureView.getBitmap();
        confirmCall = PropositionClient.sign(session, proposition.id, bitmap, new PropositionClient.SignCallback() {
            @Override
            public void onSuccess() {
                clearConfirmCall();
                clearPendingProposition();
                dismissAllowingStateLoss();
            }

            @Override
            public void onRejected() {
                clearConfirmCall();
                clearPendingProposition();
                dismissAllowingStateLoss();
            }

            @Override
            public void onFailure() {
                clearConfirmCall();
                refresh();
            }

            private void clearConfirmCall() {
                confirmCall = null;
            }
        });

        bitmap.recycle();
        refresh();
    }

    @Override
    public void onSignatureChanged() {
        updateSignature();
    }

    @Override
    public void onSignatureCleared() {
        updateSignature();
    }

    // Another newly created proposition, or the deletion of this one, closes the dialog.
    @Event
    public void onPropositionEvent(Proposition proposition) {
        // A null id here means no event ever counts as this dialog's own proposition.
        boolean isMainProposition = this.proposition.id != null && this.proposition.id.equals(proposition.id);

        // Decisions use the event's state: a CREATED event for a different proposition, or a
        // DELETED event for this one, cancels work and closes.
        if (proposition.is(Proposition.State.CREATED) && !isMainProposition) {
            cancelCalls();
            dismissAllowingStateLoss();

        } else if (proposition.is(Proposition.State.DELETED) && isMainProposition) {
            cancelCalls();
            dismissAllowingStateLoss();
        }
    }

    /**
     * Cancels and nulls every pending handle, so hasPendingCall becomes false.
     */
    private void cancelCalls() {
        if (denyCall != null) {
            denyCall.cancel();
            denyCall = null;
        }

        if (acceptCall != null) {
            acceptCall.cancel();
            acceptCall = null;
        }

        if (confirmCall != null) {
            confirmCall.cancel();
            confirmCall = null;
        }
    }

    /**
     * Shared session state, cleared on every final server outcome, but not on failure or on an
     * event-driven dismissal.
     */
    private void clearPendingProposition() {
        this.session.parameters.pendingProposition = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.listener != null) {
            this.listener.onStarted();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.listener != null) {
            this.listener.onStopped();
        }
    }
}
