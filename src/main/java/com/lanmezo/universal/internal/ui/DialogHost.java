package com.lanmezo.universal.internal.ui;

/**
 * What an activity hosting the SDK dialogs offers them.
 */
public interface DialogHost {

    /**
     * Marks a host that takes the callbacks of the dialogs it shows; a dialog attached to such a
     * host hands it its events.
     */
    interface Callbacks {
    }
}
