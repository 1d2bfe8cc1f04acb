/*
 * Holds the chat history of one call and sends or receives messages on it. getInstance returns one
 * shared repository per Call, kept in a WeakHashMap so the entry can go once the Call is no longer
 * strongly referenced. With a null call it returns a fresh, uncached instance. sendMessage builds
 * an outgoing message under currentUserId, records it, transmits it over the messaging data
 * channel and posts it on the event bus. receiveMessage records an incoming message and posts it.
 */
package com.lanmezo.universal.internal.messaging;

import android.text.TextUtils;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.Payloads;
import com.lanmezo.universal.internal.report.CaseReportSender;
import com.lanmezo.universal.model.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

public final class MessageRepository {

    private static final WeakHashMap<Call, MessageRepository> instances = new WeakHashMap<>();

    private final Rtcc rtcc;
    private List<Message> messages = new ArrayList<>(20);

    private String userId;

    private MessageRepository(Rtcc rtcc) {
        this.rtcc = rtcc;
    }

    /*
    Note about {@code Call}:
        -> If null, a new instance is created every time.
    */
    public static synchronized MessageRepository getInstance(Rtcc rtcc, Call call) {
        // Synchronized so two threads asking for the same Call cannot each create and store a
        // separate repository.
        if (call == null) {
            return new MessageRepository(rtcc);
        }
        MessageRepository instance = instances.get(call);
        if (instance != null) {
            return instance;
        }
        instance = new MessageRepository(rtcc);
        instances.put(call, instance);
        return instance;
    }

    public List<Message> getMessages() {
        // Returns a copy, so callers can iterate or change it without affecting the history.
        return new ArrayList<>(messages);
    }

    public Message.Outgoing sendMessage(String content,
                                        Session session) {
        final Message.Outgoing message = Message.outgoing()
                .uid(currentUserId())
                .content(content)
                .build();
        // The message stays in the history even if sending then fails.
        messages.add(message);
        final String payload = Payloads.MessagePayload.toJson(message);
        // The read flag records delivery: it is true only when serialization gave a non-empty
        // payload and the data channel send returned true.
        message.setRead(!TextUtils.isEmpty(payload) && DataChannelAction.MESSAGING.send(payload));

        if (rtcc != null) {
            rtcc.bus().post(message);
        }

        if (session != null) {
            CaseReportSender.reportChatMessage(session, message);
        }

        return message;
    }

    public void receiveMessage(Message.Incoming message) {
        messages.add(message);
        Rtcc.instance().bus().post(message);
    }

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Builds the sender id from the current user's type. An External user with uid abc and suffix
     * 2 yields _abc_2, and a SixDigits user uses its pin the same way. Other users read the uid
     * extra, and with no user the result is null.
     */
    public static String currentUserId() {
        final User user = Rtcc.instance().user();
        if (user instanceof User.Internal) {
            return user.extras().getString("uid");
        } else if (user instanceof User.External) {
            final User.External external = (User.External) user;
            return "_" + external.uid() + "_" + external.suffix();
        } else if (user instanceof User.SixDigits) {
            final User.SixDigits sixDigits = (User.SixDigits) user;
            return "_" + sixDigits.pin() + "_" + sixDigits.suffix();
        } else if (user != null) {
            return user.extras().getString("uid");
        }

        return null;
    }
}
