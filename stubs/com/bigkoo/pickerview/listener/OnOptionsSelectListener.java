// Stand-in for Android-PickerView's com.bigkoo.pickerview.listener.OnOptionsSelectListener (UI library, not served by Maven Central).
package com.bigkoo.pickerview.listener;

import android.view.View;

/**
 * Called when the picker is confirmed, with the chosen index of each column and the clicked view.
 */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
