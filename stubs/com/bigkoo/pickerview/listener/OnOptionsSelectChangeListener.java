// Stand-in for Android-PickerView's com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener (UI library, not served by Maven Central).
package com.bigkoo.pickerview.listener;

/**
 * Called whenever a column of the picker is moved to another entry.
 */
public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);
}
