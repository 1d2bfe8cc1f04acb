/*
 * Shows unread incoming messages as a temporary overlay list, oldest first, optionally followed by
 * one quick-actions row with positive, negative and reply buttons. A message leaves the list when
 * swiped away through dismissHolder, or together with all the others when hideOverlay runs; both
 * paths mark it read. Adding messages restarts a main-thread timer that calls hideOverlay after
 * the configured timeout. The quick-actions row exists only while the list is non-empty, so each
 * single-item change is followed by notifyQuickActions to insert or remove that row.
 */
package com.lanmezo.universal.internal.messaging;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.model.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OverlayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Orders by timestamp ascending; comparing rather than subtracting keeps large timestamp
     * differences from overflowing the int result.
     */
    private final static Comparator<? super Message.Incoming> timeComparator = new Comparator<Message.Incoming>() {

        @Override
        public int compare(Message.Incoming it, Message.Incoming other) {
            final long lhs = it.getTimestamp();
            final long rhs = other.getTimestamp();
            return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
        }
    };

    /**
     * Kept sorted by timestamp after each insertion. Because headerCount() is 0, index i is
     * adapter position i.
     */
    private final List<Message.Incoming> incoming = new ArrayList<>();
    /**
     * Bound to the main looper so the auto-hide runs on the UI thread, where adapter notifications
     * are made.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private OverlayClickListener clickListener;
    private OverlayLongClickListener longClickListener;
    private QuickActionsListener quickActionsListener;
    private final boolean quickbarEnabled;
    /**
     * Zero disables auto-hide: scheduleHide posts nothing, so messages stay until dismissed.
     */
    private final long overlayTimeoutMillis;
    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            hideOverlay();
        }
    };

    public OverlayAdapter(Session session) {
        // Without a user or chat configuration, the quick bar is off and the timeout is 0.
        final Usecase.User user = session.usecase.user(session.config);
        final Usecase.Chat chat = user != null ? user.chat() : null;
        if (chat != null) {
            this.quickbarEnabled = chat.quickbar();
            // The configured timeout is in seconds, so 5 becomes 5000 ms.
            this.overlayTimeoutMillis = TimeUnit.SECONDS.toMillis(chat.messageOverlayTimeout());
        } else {
            this.quickbarEnabled = false;
            this.overlayTimeoutMillis = 0;
        }
    }

    public boolean isEmpty() {
        return incoming.isEmpty();
    }

    /**
     * Replaces the overlay contents from a full message list, keeping only unread incoming
     * messages; outgoing and already-read ones are skipped.
     */
    public void setMessages(List<Message> messages) {
        incoming.clear();
        // An empty list only refreshes the view; no hide timer is started for it.
        if (messages.isEmpty()) {
            notifyDataSetChanged();
        } else {
            for (Message message : messages) {
                if (message instanceof Message.Incoming) {
                    final Message.Incoming incoming = (Message.Incoming) message;
                    if (!incoming.isRead()) {
                        this.incoming.add(incoming);
                    }
                }
            }
            Collections.sort(this.incoming, timeComparator);
            notifyDataSetChanged();
            // Restarts the timer, or only cancels it when no unread incoming message was found.
            scheduleHide();
        }
    }

    public void setClickListener(OverlayClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(OverlayLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setQuickActionsListener(QuickActionsListener quickActionsListener) {
        this.quickActionsListener = quickActionsListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(viewType, parent, false);
        // View types are layout ids, so the inflated layout decides which holder is built.
        if (viewType == OverlayHolder.layoutRes) {
            return new OverlayHolder(view);
        } else if (viewType == QuickActionsHolder.layoutRes) {
            return new QuickActionsHolder(view);
        } else {
            return null;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clears listeners and text from the recycled holder so it keeps no reference to its old
        // message.
        super.onViewRecycled(holder);
        if (holder instanceof OverlayHolder) {
            ((OverlayHolder) holder).unbind();
        } else if (holder instanceof QuickActionsHolder) {
            ((QuickActionsHolder) holder).unbind();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OverlayHolder) {
            ((OverlayHolder) holder).bind(getIncoming(position), clickListener, longClickListener);
        } else if (holder instanceof QuickActionsHolder) {
            ((QuickActionsHolder) holder).bind(hasQuickActions(), quickActionsListener);
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public int getItemCount() {
        // With the quick bar on and 3 messages this is 4: rows 0 to 2 are messages and row 3 is
        // quick actions. With no messages it is 0, not a lone quick-actions row.
        return incoming.size() + (hasQuickActions() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (isIncomingPosition(position)) {
            return OverlayHolder.layoutRes;
        } else if (isQuickActionsPosition(position)) {
            return QuickActionsHolder.layoutRes;
        } else {
            // A position beyond both kinds of rows throws.
            throw new IllegalStateException();
        }
    }

    // The overlay list has no header rows.
    private int headerCount() {
        return 0;
    }

    private int quickActionsPosition() {
        // The quick-actions row sits right after the last message, at the index equal to the
        // message count.
        return headerCount() + incoming.size();
    }

    private Message.Incoming getIncoming(int position) {
        return isIncomingPosition(position) ? incoming.get(position) : null;
    }

    private boolean hasQuickActions() {
        // The row exists only while the quick bar is enabled and at least one message is shown.
        return quickbarEnabled && !incoming.isEmpty();
    }

    private boolean isQuickActionsPosition(int position) {
        return hasQuickActions() && position == quickActionsPosition();
    }

    private boolean isIncomingPosition(int position) {
        return position < incoming.size();
    }

    /**
     * The argument is whether the quick-actions row existed before the change. Comparing it with
     * the current state decides whether that row is reported inserted or removed, at the index
     * right after the remaining messages.
     */
    private void notifyQuickActions(boolean wasEmpty) {
        // Example: the first message is added with the quick bar on. There was no row before and
        // now there is one, so position 1, after the single message, is reported inserted.
        if (!wasEmpty && hasQuickActions()) {
            notifyItemInserted(quickActionsPosition());
        } else if (wasEmpty && !hasQuickActions()) {
            // Example: the last message is removed. The row existed and now does not, and with the
            // list empty it sat at position 0.
            notifyItemRemoved(quickActionsPosition());
        } else if (wasEmpty != hasQuickActions()) {
            notifyItemChanged(quickActionsPosition());
        }
    }

    /**
     * Called when a message row is swiped away; marks the message read and removes its row.
     */
    void dismissHolder(OverlayHolder holder) {
        final int adapterPosition = holder.getAdapterPosition();
        final Message.Incoming item = holder.message;
        // If the holder lost its position or its message, exact indices cannot be relied on, so
        // the whole list is refreshed instead.
        if (adapterPosition == RecyclerView.NO_POSITION || item == null) {
            notifyDataSetChanged();
            return;
        }
        // Marked read first, so a later setMessages given the same message objects will not show
        // it again.
        item.setRead(true);
        // Captured before removal so notifyQuickActions can tell whether the quick-actions row
        // goes with the last message.
        final boolean hadQuickActions = hasQuickActions();
        // Removes the message by object and reports the row at the holder's position. If that
        // position is not a message row, or the message is already gone, the list is refreshed as
        // a whole.
        if (isIncomingPosition(adapterPosition) && this.incoming.contains(item)) {
            this.incoming.remove(item);
            notifyItemRemoved(adapterPosition);
            notifyQuickActions(hadQuickActions);
        } else {
            notifyDataSetChanged();
        }
    }

    public void addIncoming(Message.Incoming message) {
        final boolean hadQuickActions = hasQuickActions();
        incoming.add(message);
        // Sorting after the append places the message by timestamp, so its position is looked up
        // afterwards rather than assumed to be the end.
        Collections.sort(this.incoming, timeComparator);
        notifyItemInserted(headerCount() + this.incoming.indexOf(message));
        notifyQuickActions(hadQuickActions);
        // Each new message restarts the full timeout.
        scheduleHide();
    }

    /**
     * Marks all shown messages read and removes them, reading the range start and count before
     * clearing. For example, 3 messages report positions 0 to 2 removed, then the quick-actions
     * row at 0.
     */
    public void hideOverlay() {
        if (this.incoming.isEmpty()) {
            return;
        }
        final boolean hadQuickActions = hasQuickActions();
        final int start = headerCount();
        final int count = incoming.size();
        for (Message.Incoming message : incoming) {
            message.setRead(true);
        }
        this.incoming.clear();
        notifyItemRangeRemoved(start, count);
        notifyQuickActions(hadQuickActions);
        // Nothing is left to hide, so any pending timer is dropped.
        cancelHide();
    }

    public void cancelHide() {
        handler.removeCallbacks(hideRunnable);
    }

    /**
     * Cancels first so at most one hide is pending; nothing is posted for an empty list or a zero
     * timeout.
     */
    public void scheduleHide() {
        cancelHide();
        if (this.incoming.isEmpty()) {
            return;
        }
        if (overlayTimeoutMillis > 0) {
            handler.postDelayed(hideRunnable, overlayTimeoutMillis);
        }
    }

    public static class OverlayHolder extends RecyclerView.ViewHolder {

        private static final int layoutRes = R.layout.universal_item_message_overlay;

        TextView textView;
        protected Message.Incoming message;
        private OverlayClickListener clickListener;
        private OverlayLongClickListener longClickListener;

        private View.OnClickListener clickHandler = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same gating as the chat rows: forwards only with a bound message, a listener, a
                // live adapter position and no active text selection (both selection ends -1).
                if (message != null
                        && clickListener != null
                        && getAdapterPosition() != RecyclerView.NO_POSITION
                        && textView.getSelectionStart() == -1
                        && textView.getSelectionEnd() == -1) {
                    clickListener.onOverlayClick(message, OverlayHolder.this);
                }
            }
        };

        private View.OnLongClickListener longClickHandler = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (message != null
                        && longClickListener != null
                        && getAdapterPosition() != RecyclerView.NO_POSITION
                        && textView.getSelectionStart() == -1
                        && textView.getSelectionEnd() == -1) {
                    return longClickListener.onOverlayLongClick(message, OverlayHolder.this);
                }
                // An unhandled long press is not consumed.
                return false;
            }
        };

        OverlayHolder(View view) {
            super(view);
            // The overlay layout must contain a TextView with id android.R.id.text1.
            this.textView = view.findViewById(android.R.id.text1);
        }

        void bind(Message.Incoming message,
                  OverlayClickListener clickListener,
                  OverlayLongClickListener longClickListener) {
            this.message = message;
            this.textView.setText(message.getContent());
            // Handlers are installed only for non-null listeners; unbind removes them.
            if (clickListener != null) {
                this.textView.setOnClickListener(clickHandler);
                this.clickListener = clickListener;
            }
            if (longClickListener != null) {
                this.textView.setOnLongClickListener(longClickHandler);
                this.longClickListener = longClickListener;
            }
        }

        void unbind() {
            if (clickListener != null) {
                this.textView.setOnClickListener(null);
                this.clickListener = null;
            }
            if (longClickListener != null) {
                this.textView.setOnLongClickListener(null);
                this.longClickListener = null;
            }
            this.textView.setText(null);
            this.message = null;
        }
    }

    /**
     * Row of three buttons that forward to a single QuickActionsListener.
     */
    static class QuickActionsHolder extends RecyclerView.ViewHolder {

        private static final int layoutRes = R.layout.universal_item_message_overlay_quick_actions;

        private final View root;
        private final View positiveButton;
        private final View negativeButton;
        private final View replyButton;

        /**
         * Each button handler checks this at click time, so a click after unbind does nothing.
         */
        private QuickActionsListener listener;

        private View.OnClickListener positiveHandler = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPositive();
                }
            }
        };
        private View.OnClickListener negativeHandler = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNegative();
                }
            }
        };
        private View.OnClickListener replyHandler = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReply();
                }
            }
        };

        QuickActionsHolder(View root) {
            super(root);
            this.root = root;
            this.positiveButton = root.findViewById(R.id.universal_messages_quick_action_positive);
            this.negativeButton = root.findViewById(R.id.universal_messages_quick_action_negative);
            this.replyButton = root.findViewById(R.id.universal_messages_quick_action_reply);
        }

        /**
         * ok decides visibility: when false the root is GONE, so the row takes no space.
         */
        void bind(boolean ok, QuickActionsListener listener) {
            if (listener != null) {
                positiveButton.setOnClickListener(positiveHandler);
                negativeButton.setOnClickListener(negativeHandler);
                replyButton.setOnClickListener(replyHandler);
                this.listener = listener;
            }
            root.setVisibility(ok ? View.VISIBLE : View.GONE);
        }

        /**
         * Button listeners are removed only if bind stored a listener.
         */
        void unbind() {
            if (listener != null) {
                positiveButton.setOnClickListener(null);
                negativeButton.setOnClickListener(null);
                replyButton.setOnClickListener(null);
                listener = null;
            }
        }
    }

    public interface OverlayClickListener {

        void onOverlayClick(Message.Incoming message, OverlayHolder holder);
    }

    public interface OverlayLongClickListener {

        /**
         * Its result is returned from the view's long-click handler.
         */
        boolean onOverlayLongClick(Message.Incoming message, OverlayHolder holder);
    }

    /**
     * Receives clicks from the three quick-action buttons.
     */
    public interface QuickActionsListener {

        void onPositive();

        void onNegative();

        void onReply();
    }
}
