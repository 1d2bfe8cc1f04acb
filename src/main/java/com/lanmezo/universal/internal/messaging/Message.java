/*
 * Represents chat messages as an immutable timestamp, uid and content, with Incoming and Outgoing
 * subtypes that add a mutable read flag. Each subtype is made through its own fluent builder,
 * reached from incoming() or outgoing(). The shared generic builder holds the common fields and
 * returns the concrete builder type, so calls chain without casts at the call site.
 */
package com.lanmezo.universal.internal.messaging;

public abstract class Message {

    protected final long timestamp;
    protected final String uid;
    protected final String content;

    public static Message.Incoming.MessageBuilder incoming() {
        return new Incoming.MessageBuilder();
    }

    public static Message.Outgoing.MessageBuilder outgoing() {
        return new Outgoing.MessageBuilder();
    }

    /**
     * Private, so only the nested Incoming and Outgoing classes can extend Message.
     */
    private Message(long timestamp, String uid, String content) {
        this.timestamp = timestamp;
        this.uid = uid;
        this.content = content;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getUid() {
        return this.uid;
    }

    public String getContent() {
        return this.content;
    }

    /**
     * Builder is the concrete builder's own type. The unchecked casts below hold because both
     * subclass builders name themselves as Builder.
     */
    @SuppressWarnings("unchecked")
    public static abstract class MessageBuilder<Builder extends MessageBuilder<Builder>> {

        protected long timestamp;
        protected String content;
        protected String uid;

        MessageBuilder() {
            // The timestamp is taken when the builder is created, not at build, so messages built
            // from the same builder share one time.
            this.timestamp = System.currentTimeMillis();
        }

        public Builder content(String content) {
            this.content = content;
            return (Builder) this;
        }

        public Builder uid(String uid) {
            this.uid = uid;
            return (Builder) this;
        }
    }

    public final static class Incoming extends Message {

        /**
         * Can change after construction; MessagesDialogFragment sets it to true when a received
         * message arrives while the dialog is open.
         */
        private boolean read = false;

        private Incoming(long timestamp, String uid, String content) {
            super(timestamp, uid, content);
        }

        public boolean isRead() {
            return read;
        }

        public void setRead(boolean read) {
            this.read = read;
        }

        @Override
        public String toString() {
            return "Incoming{" +
                    "timestamp=" + timestamp +
                    ", content='" + content + '\'' +
                    ", uid='" + uid + '\'' +
                    ", read=" + read +
                    '}';
        }

        public final static class MessageBuilder extends Message.MessageBuilder<MessageBuilder> {

            private boolean read = false;

            /**
             * Overridden only to narrow the return type; setContent and the base builder do the
             * work.
             */
            @Override
            public MessageBuilder content(String content) {
                return setContent(content);
            }

            @Override
            public MessageBuilder uid(String uid) {
                return setUid(uid);
            }

            public MessageBuilder setContent(String content) {
                return super.content(content);
            }

            public MessageBuilder setUid(String uid) {
                return super.uid(uid);
            }

            public Incoming build() {
                Incoming incoming = new Incoming(timestamp, uid, content);
                // The builder has no way to set read, so every built Incoming starts unread.
                incoming.read = this.read;
                return incoming;
            }
        }
    }

    public final static class Outgoing extends Message {

        /**
         * False until setRead is called.
         */
        private boolean read;

        private Outgoing(long timestamp, String uid, String content) {
            super(timestamp, uid, content);
        }

        public void setRead(boolean read) {
            this.read = read;
        }

        public final static class MessageBuilder extends Message.MessageBuilder<MessageBuilder> {

            private boolean read;

            @Override
            public MessageBuilder content(String content) {
                return setContent(content);
            }

            @Override
            public MessageBuilder uid(String uid) {
                return setUid(uid);
            }

            public MessageBuilder setContent(String content) {
                return super.content(content);
            }

            public MessageBuilder setUid(String uid) {
                return super.uid(uid);
            }

            public Outgoing build() {
                Outgoing outgoing = new Outgoing(timestamp, uid, content);
                // As with Incoming, read is copied from a builder that has no setter for it, so it
                // is false.
                outgoing.read = this.read;
                return outgoing;
            }
        }
    }
}
