/*
 * Shows a dimmed overlay over the activity's content view, with a sheet of three NumberPicker
 * wheels pinned to the bottom, and reports the chosen indexes. The wheels are filled from three
 * sources: one list, a list per first-level item, and a list per pair of first- and second-level
 * items. setPicker stores the lists and fills every wheel through setSelectOptions and fill. With
 * linkage on, a user scroll on a wheel refills the wheels below it from the lists at the new
 * indexes. A tap on the dim area, Cancel or Submit removes the overlay, and only Submit reports
 * the indexes first.
 */
package com.evrovan.zhongyibang.CityWheelView;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.zenmerix.patient.R;

import java.util.ArrayList;

/**
 * A bottom sheet over the activity with up to three linked wheels (e.g. province, city, county);
 * each wheel shows its items' toString(). Confirming hands the three selected indexes on.
 */
public class OptionsPickerView<T> implements View.OnClickListener {

    private final Activity activity;
    private final FrameLayout overlay;
    private final LinearLayout sheet;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private ArrayList<T> options1;
    /**
     * options2.get(i) lists the second-level items under options1 item i; options3.get(i).get(j)
     * lists those under that pair.
     */
    private ArrayList<ArrayList<T>> options2;
    private ArrayList<ArrayList<ArrayList<T>>> options3;
    /**
     * When false, scrolling one wheel leaves the others as they are.
     */
    private boolean linkage;
    private OnOptionsSelectListener selectListener;
    private OnDismissListener dismissListener;

    public OptionsPickerView(Activity activity) {
        this.activity = activity;
        overlay = new FrameLayout(activity);
        // ARGB colour: a translucent black dim over the screen.
        overlay.setBackgroundColor(0x66000000);
        // Taps on the dim area itself reach onClick, which dismisses.
        overlay.setOnClickListener(this);
        sheet = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.pickerview_options, overlay, false);
        sheet.setOnClickListener(null);
        // A clickable sheet takes taps on its body, so they never fall through to the overlay and
        // close it.
        sheet.setClickable(true);
        ((Button) sheet.findViewById(R.id.btnCancel)).setOnClickListener(this);
        ((Button) sheet.findViewById(R.id.btnSubmit)).setOnClickListener(this);
        LinearLayout row = (LinearLayout) sheet.findViewById(R.id.wheels);
        for (int i = 0; i < wheels.length; i++) {
            final int level = i;
            wheels[i] = new NumberPicker(activity);
            // Keeps the picker's inner text field from taking focus, so values cannot be typed and
            // no keyboard opens.
            wheels[i].setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            wheels[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Fires on user scrolls; the setValue calls in fill do not notify this
                    // listener, so refilling a wheel does not cascade.
                    onItemSelected(level).onItemSelected(newVal);
                }
            });
            // Zero width with weight 1 gives the three wheels equal widths.
            row.addView(wheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        overlay.addView(sheet, params);
    }

    /** What a wheel's new selection does: with linkage, the wheels below follow it. */
    private OnItemSelectedListener onItemSelected(final int level) {
        return new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (!linkage) {
                    return;
                }
                // Example: the first wheel moves to 2. The second wheel gets options2.get(2) at
                // index 0, then the third gets options3.get(2).get(0), read back from the wheels
                // just set.
                if (level == 0 && options2 != null) {
                    fill(1, adapter(options2.get(index)), 0);
                }
                // Moves on both level 0 and level 1 reach this step, since the third wheel depends
                // on both upper indexes.
                if (level <= 1 && options3 != null) {
                    fill(2, adapter(options3.get(wheels[0].getValue()).get(wheels[1].getValue())), 0);
                }
            }
        };
    }

    private WheelAdapter<T> adapter(final ArrayList<T> items) {
        return new WheelAdapter<T>() {
            @Override
            public int getItemsCount() {
                return items.size();
            }

            @Override
            public T getItem(int index) {
                return items.get(index);
            }

            @Override
            public int indexOf(T o) {
                return items.indexOf(o);
            }
        };
    }

    /**
     * Rebuilds one wheel from the adapter's items by String.valueOf and selects selected, clamped
     * to the last item.
     */
    private void fill(int level, WheelAdapter<T> adapter, int selected) {
        NumberPicker wheel = wheels[level];
        int count = adapter.getItemsCount();
        // An empty list still gets one blank entry, since the picker needs at least one value; the
        // wheel is then hidden but holds value 0, which onClick reports.
        String[] names = new String[Math.max(1, count)];
        names[0] = "";
        for (int i = 0; i < count; i++) {
            names[i] = String.valueOf(adapter.getItem(i));
        }
        // Clears the old names before the range changes, so an old array never meets a range
        // longer than itself.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.length - 1);
        wheel.setDisplayedValues(names);
        // Example: selected 7 with 4 items picks index 3.
        wheel.setValue(Math.min(selected, names.length - 1));
        wheel.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public void setPicker(ArrayList<T> options1, ArrayList<ArrayList<T>> options2,
                          ArrayList<ArrayList<ArrayList<T>>> options3, boolean linkage) {
        this.options1 = options1;
        this.options2 = options2;
        this.options3 = options3;
        this.linkage = linkage;
        // Starts every wheel at its first item.
        setSelectOptions(0, 0, 0);
    }

    public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
        wheels[0].setWrapSelectorWheel(cyclic1);
        wheels[1].setWrapSelectorWheel(cyclic2);
        wheels[2].setWrapSelectorWheel(cyclic3);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        // Example: with options1 of size 3, setSelectOptions(5, 7, 1) selects first-level item 2.
        // The second wheel clamps 7 to its own last index in fill, and the third list comes from
        // that clamped value, read back from the wheel.
        option1 = Math.min(option1, options1.size() - 1);
        fill(0, adapter(options1), option1);
        if (options2 != null) {
            fill(1, adapter(options2.get(option1)), option2);
        }
        if (options3 != null) {
            fill(2, adapter(options3.get(option1).get(wheels[1].getValue())), option3);
        }
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.selectListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void show() {
        // Adding a view that already has a parent throws, so show while visible does nothing;
        // otherwise the sheet slides in from the bottom.
        if (overlay.getParent() == null) {
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay);
            sheet.startAnimation(AnimationUtils.loadAnimation(activity,
                    PickerViewAnimateUtil.getAnimationResource(Gravity.BOTTOM, true)));
        }
    }

    public void dismiss() {
        // The dismiss listener runs only when the overlay was actually removed, so repeated calls
        // report once.
        if (overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            if (dismissListener != null) {
                dismissListener.onDismiss(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel and overlay taps skip this and only dismiss.
        if (v.getId() == R.id.btnSubmit && selectListener != null) {
            selectListener.onOptionsSelect(wheels[0].getValue(), wheels[1].getValue(), wheels[2].getValue());
        }
        dismiss();
    }

    /**
     * The indexes point into options1, options2.get(options1) and
     * options3.get(options1).get(option2).
     */
    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }
}
