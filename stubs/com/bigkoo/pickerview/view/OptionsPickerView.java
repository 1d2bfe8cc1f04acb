// Stand-in for Android-PickerView's com.bigkoo.pickerview.view.OptionsPickerView (UI library, not served by Maven Central).
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

/**
 * A bottom dialog with one NumberPicker per column (up to three lists, set by setNPicker), a
 * cancel and a submit button. Submit reports the chosen index of each column.
 */
public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener selectListener;
    private final OnOptionsSelectChangeListener changeListener;
    private final String cancelText;
    private final String submitText;
    private List<?>[] columns = new List<?>[0];
    private final int[] selected = new int[3];

    public OptionsPickerView(Context context, OnOptionsSelectListener selectListener,
                             OnOptionsSelectChangeListener changeListener, String cancelText, String submitText) {
        this.context = context;
        this.selectListener = selectListener;
        this.changeListener = changeListener;
        this.cancelText = cancelText;
        this.submitText = submitText;
    }

    /** Sets independent columns; a null list leaves its column out. The lists are read at show(). */
    public void setNPicker(List<T> options1Items, List<T> options2Items, List<T> options3Items) {
        columns = new List<?>[]{options1Items, options2Items, options3Items};
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        selected[0] = option1;
        selected[1] = option2;
        selected[2] = option3;
    }

    public void show() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(cancelText);
        Button submit = new Button(context);
        submit.setText(submitText);
        bar.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        LinearLayout wheels = new LinearLayout(context);
        root.addView(wheels);

        final NumberPicker[] pickers = new NumberPicker[3];
        for (int i = 0; i < columns.length; i++) {
            List<?> items = columns[i];
            if (items == null || items.isEmpty()) {
                continue;
            }
            String[] labels = new String[items.size()];
            for (int j = 0; j < labels.length; j++) {
                labels[j] = String.valueOf(items.get(j));
            }
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(0);
            picker.setMaxValue(labels.length - 1);
            picker.setDisplayedValues(labels);
            picker.setValue(selected[i]);
            final int column = i;
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                    selected[column] = newVal;
                    if (changeListener != null) {
                        changeListener.onOptionsSelectChanged(selected[0], selected[1], selected[2]);
                    }
                }
            });
            pickers[i] = picker;
            wheels.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < pickers.length; i++) {
                    if (pickers[i] != null) {
                        selected[i] = pickers[i].getValue();
                    }
                }
                dialog.dismiss();
                if (selectListener != null) {
                    selectListener.onOptionsSelect(selected[0], selected[1], selected[2], v);
                }
            }
        });
        dialog.setContentView(root);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }
}
