/*
 * Shows a chat transcript in a RecyclerView, with one TextView row per Message, appended through
 * addMessage or addMessages. Each row's view type is the layout resource id itself, so
 * onCreateViewHolder can inflate it directly and build a MessageHolder. The adapter holds the
 * message list and two optional listeners. bindHolder hands both listeners to the holder, which
 * installs its own click handlers that forward to them, and recycling clears them again. Incoming
 * messages are drawn at the start edge in the view's original color, and outgoing ones at the end
 * edge in the outgoing color.
 */
package com.lanmezo.universal.internal.messaging;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmezo.universal.R;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {

    /**
     * Append-only backing list whose indices are the adapter positions. It is changed only in
     * addMessage and addMessages, and each change there is matched by a notify call.
     */
    private final List<Message> messages = new ArrayList<>();
    private MessageClickListener clickListener;
    private MessageLongClickListener longClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MessageHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((MessageHolder) holder);
    }

    /**
     * Listeners are read at bind time, so setting one affects rows bound afterwards, not rows
     * already on screen.
     */
    void setClickListener(MessageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    void setLongClickListener(MessageLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public MessageHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        final View view = inflater.inflate(viewType, parent, false);
        if (viewType == MessageHolder.layoutRes) {
            return new MessageHolder(view);
        } else {
            return null;
        }
    }

    public void bindHolder(MessageHolder holder, int position) {
        // Passes the adapter's current listeners; the holder installs a click handler only for a
        // listener that is non-null.
        holder.bind(messages.get(position), clickListener, longClickListener);
    }

    public void recycleHolder(MessageHolder holder) {
        // Calls the base hook first, then unbind drops listeners, text and message so a pooled
        // holder keeps no reference to its old message.
        super.onViewRecycled(holder);
        holder.unbind();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Message message = getMessage(position);
        if (message != null) {
            return MessageHolder.layoutRes;
        }
        return -1;
    }

    private Message getMessage(int position) {
        return messages.get(position);
    }

    void addMessages(List<Message> messages) {
        // An empty batch returns before any notification.
        if (messages.isEmpty()) {
            return;
        }
        // The size before appending is the first new position: with 3 messages and 2 added,
        // notifyItemRangeInserted(3, 2) reports items 3 and 4.
        final int initialCount = this.messages.size();
        this.messages.addAll(messages);
        notifyItemRangeInserted(initialCount, messages.size());
    }

    void addMessage(Message message) {
        this.messages.add(message);
        // After the add, the new message is the last item, at size - 1.
        notifyItemInserted(messages.size() - 1);
    }

    static class MessageHolder extends RecyclerView.ViewHolder {

        /**
         * Also used as the view type returned by getItemViewType.
         */
        static final int layoutRes = R.layout.universal_item_message;

        protected final TextView textView;
        protected Message message;

        /**
         * Read once from the freshly inflated view, so an incoming message bound into a holder
         * that last showed an outgoing one gets the original color back.
         */
        private final int defaultTextColor;
        private MessageClickListener clickListener;
        private MessageLongClickListener longClickListener;

        private View.OnClickListener clickHandler = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forwards only while a message is bound, a listener is set, and the holder still
                // has an adapter position. TextView must also report -1 for both selection ends,
                // meaning no selection or cursor is active, so a tap made while selecting text is
                // not taken as a message click.
                if (message != null
                        && clickListener != null
                        && getAdapterPosition() != RecyclerView.NO_POSITION
                        && textView.getSelectionStart() == -1
                        && textView.getSelectionEnd() == -1) {
                    clickListener.onMessageClick(message, MessageHolder.this);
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
                    return longClickListener.onMessageLongClick(message, MessageHolder.this);
                }
                // Returning false leaves the long press unconsumed, so the view's default
                // long-press handling still runs.
                return false;
            }
        };

        MessageHolder(View view) {
            super(view);
            // The inflated layout root must itself be a TextView, or this cast throws
            // ClassCastException.
            this.textView = (TextView) view;
            this.defaultTextColor = textView.getCurrentTextColor();
        }

        protected void bind(Message message,
                            MessageClickListener clickListener,
                            MessageLongClickListener longClickListener) {
            this.message = message;
            this.textView.setText(message.getContent());
            // Handlers are installed only for non-null listeners; unbind removes them again on
            // recycle.
            if (clickListener != null) {
                this.textView.setOnClickListener(clickHandler);
                this.clickListener = clickListener;
            }
            if (longClickListener != null) {
                this.textView.setOnLongClickListener(longClickHandler);
                this.longClickListener = longClickListener;
            }
            // -- arrangement & color
            if (message instanceof Message.Incoming) {
                // Incoming messages use the default color saved in the constructor; outgoing ones
                // use the outgoing color resource.
                this.textView.setGravity(Gravity.START);
                this.textView.setTextColor(defaultTextColor);
            } else if (message instanceof Message.Outgoing) {
                this.textView.setGravity(Gravity.END);
                this.textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.universal_messages_outgoing_text));
            }
        }

        /**
         * Mirrors bind: handlers are removed only if a listener was stored. Clearing the message
         * makes the click handlers' null check fail until the next bind.
         */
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

    public interface MessageClickListener {

        /**
         * Called on a plain tap with the bound message and its holder.
         */
        void onMessageClick(Message message, MessageHolder holder);
    }

    public interface MessageLongClickListener {

        /**
         * The return value becomes the long-click result; true consumes the press.
         */
        boolean onMessageLongClick(Message message, MessageHolder holder);
    }
}
