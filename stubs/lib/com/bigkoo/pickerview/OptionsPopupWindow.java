package com.bigkoo.pickerview;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.ArrayList;

/**
 * Stand-in for the pickerview library's single-wheel options picker: picks one of the items and
 * hands its index to the listener.
 */
public class OptionsPopupWindow extends BasePickerWindow {

    private final NumberPicker wheel;
    private OnOptionsSelectListener listener;

    public OptionsPopupWindow(Context context) {
        super(context);
        wheel = addWheel();
    }

    public void setPicker(ArrayList<String> items) {
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(items.size() - 1);
        wheel.setDisplayedValues(items.toArray(new String[0]));
    }

    /**
     * The library draws this label beside the wheel's centre item as a unit; this stub shows it
     * instead as the title between the two buttons.
     */
    public void setLabels(String text) {
        label.setText(text);
    }

    public void setSelectOptions(int option) {
        wheel.setValue(option);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void submit() {
        if (listener != null) {
            listener.onOptionsSelect(wheel.getValue(), 0, 0);
        }
    }

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }
}
