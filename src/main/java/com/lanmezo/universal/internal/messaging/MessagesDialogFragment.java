/*
 * A dialog that shows the call's chat messages above an input field and a send button. Messages
 * come from a MessageRepository bound to the current call. Stored messages load into the adapter
 * during setup, and messages the user sends are returned by the repository and appended. Received
 * messages arrive as bus events between onCreate and onDestroy. Text left in the field is saved to
 * the repository on destroy and restored the next time the dialog opens; long-pressing a message
 * copies its content.
 */
package com.lanmezo.universal.internal.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.UiUtils;
import com.lanmezo.universal.util.Utils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

public class MessagesDialogFragment extends BaseDialogFragment
        implements TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener, MessageAdapter.MessageClickListener, MessageAdapter.MessageLongClickListener {

    private static final String TAG = MessagesDialogFragment.class.getSimpleName();

    private final Rtcc rtcc = Rtcc.instance();
    /**
     * Fetched in the constructor from the current call, so a fragment the framework rebuilds binds
     * to whatever call is current at that moment.
     */
    private final MessageRepository presenter;
    private final Session session;

    private EditText inputField;
    private ImageView sendButton;
    private RecyclerView recyclerView;
    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * The transaction is committed even when a fragment with this tag already exists; in that case
     * it adds nothing.
     */
    public static void show(FragmentManager fragmentManager) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            MessagesDialogFragment messagesFragment = new MessagesDialogFragment();
            ft.add(messagesFragment, TAG);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * True if the dialog is on screen; otherwise true only if the fragment is resumed. False when
     * no fragment has this tag.
     */
    public static boolean isShowing(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment instanceof MessagesDialogFragment) {
            Dialog dialog = ((MessagesDialogFragment) fragment).getDialog();
            if (dialog != null && dialog.isShowing()) {
                return true;
            }
        }
        return fragment != null && fragment.isResumed();
    }

    public MessagesDialogFragment() {
        this.presenter = MessageRepository.getInstance(rtcc, rtcc.call().get());
        this.session = Session.get();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so received messages reach the fragment
        // for its whole life.
        rtcc.bus().register(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.universal_messages_dialog_title)
                .setIcon(R.drawable.universal_ic_close_black_24dp)
                .setView(R.layout.universal_dialog_messages)
                .create();
        // The view passed to setView is inflated when the dialog is shown, so show must run before
        // setupDialog looks up views.
        dialog.show();
        setupDialog(dialog);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rtcc.bus().unregister(this);
        Editable input = this.inputField != null ? inputField.getText() : null;
        // Empty input is stored as null, which setupDialog treats as nothing to restore.
        String userInput = !TextUtils.isEmpty(input) ? input.toString() : null;
        presenter.setUserId(userInput);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void setupDialog(final Dialog dialog) {
        // STATE_VISIBLE opens the keyboard together with the dialog; ADJUST_RESIZE shrinks the
        // window instead of letting the keyboard cover the list.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The title icon doubles as a close button.
        View closeIcon = dialog.findViewById(android.R.id.icon);
        if (closeIcon != null) {
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        // Assigned before the text watcher is added, because afterTextChanged uses it and the
        // setText call below fires the watcher.
        this.sendButton = (ImageView) dialog.findViewById(R.id.universal_messages_send);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        this.inputField = (EditText) dialog.findViewById(R.id.universal_messages_input);
        // The maximum length comes from an integer resource, and longer typed or pasted text is
        // cut to it.
        InputFilter.LengthFilter filter = new InputFilter.LengthFilter(getResources().getInteger(R.integer.universal_messages_max_input_length));
        this.inputField.setFilters(new InputFilter[]{filter});
        this.inputField.setOnEditorActionListener(this);
        this.inputField.setOnFocusChangeListener(this);
        this.inputField.addTextChangedListener(this);
        this.inputField.requestFocus();
        String userId = presenter.getUserId();
        if (userId != null) {
            this.inputField.setText(userId);
            // Puts the cursor after the restored text.
            this.inputField.setSelection(this.inputField.getText().length());
        }
        // Called directly so the send button starts disabled when nothing was restored, since no
        // text change fires in that case.
        this.afterTextChanged(this.inputField.getText());

        adapter = new MessageAdapter();
        layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps a short list at the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        recyclerView = (RecyclerView) dialog.findViewById(R.id.universal_messages_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Nothing scrolls while no item is laid out, which can happen for the batch added
                // at the end of setup.
                if (lastVisibleItemPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // Every insert scrolls to the newest item, whether the user was at the bottom or
                // reading older messages.
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }
        };
        // Registered before the stored messages are added, so that first insertion also passes
        // through the observer.
        this.adapter.registerAdapterDataObserver(adapterDataObserver);
        this.adapter.setClickListener(this);
        this.adapter.setLongClickListener(this);
        this.adapter.addMessages(presenter.getMessages());
    }

    @Override
    public void onFocusChange(final View view, boolean hasFocus) {
        if (hasFocus) {
            // Posted so the keyboard request runs on a later turn of the message loop, after the
            // focus change has finished.
            view.post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showSoftKeyboard(view);
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // no op
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // no op
    }

    @Override
    public void afterTextChanged(Editable editable) {
        this.sendButton.setEnabled(!TextUtils.isEmpty(editable));
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        boolean consumed = false;
        // Only the Send action is handled. Other actions return false, so the default editor
        // handling applies.
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEND:
                this.sendMessage();
                consumed = true;
                break;
        }
        return consumed;
    }

    @Override
    public void onMessageClick(Message message, MessageAdapter.MessageHolder holder) {
        // no op
    }

    @Override
    public boolean onMessageLongClick(Message message, MessageAdapter.MessageHolder holder) {
        // Copies the message text, confirms with a short toast and returns true so the long press
        // is consumed.
        Context context = getActivity().getApplicationContext();
        Utils.copyToClipboard(context, message.getContent());
        Toast.makeText(context, R.string.universal_messages_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        return true;
    }

    private void sendMessage() {
        Editable contentEditable = this.inputField.getText();
        // An empty field does nothing. The send button is disabled in that state, but the
        // keyboard's Send action can still reach this point.
        if (TextUtils.isEmpty(contentEditable)) {
            return;
        }
        String content = contentEditable.toString();
        Message.Outgoing outgoing = presenter.sendMessage(content, session);
        this.adapter.addMessage(outgoing);
        // Clearing the field fires afterTextChanged, which disables the send button again.
        contentEditable.clear();
    }

    @Event
    public void onMessageReceivedEvent(Message.Incoming message) {
        // Marked read because it appears in the open list as it arrives.
        message.setRead(true);
        this.adapter.addMessage(message);
    }

}
