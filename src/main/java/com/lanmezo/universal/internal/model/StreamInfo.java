/*
 * A mutable holder for a stream's id, label and active flag, all public and all set by the
 * constructor.
 */
package com.lanmezo.universal.internal.model;

public class StreamInfo {
    public StreamInfo(String id, String label, boolean active) {
        this.id = id;
        this.label = label;
        this.active = active;
    }

    public String id;
    public String label;
    public boolean active;
}
