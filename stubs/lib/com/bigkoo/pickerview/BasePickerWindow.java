/*
 * Wheels are the platform's NumberPicker rather than the library's own WheelView, so they look and
 * scroll the way NumberPicker does.
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenmerix.patient.R;

/**
 * Stand-in for the pickerview library (not served by a registry): the bottom sheet its pickers
 * share, with the library's btnCancel and btnSubmit buttons over a row of wheels.
 */
abstract class BasePickerWindow extends PopupWindow implements View.OnClickListener {

    protected final Context context;
    protected final LinearLayout wheels;
    protected final TextView label;

    BasePickerWindow(Context context) {
        super(context);
        this.context = context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFFEEEEEE);
        Button cancel = new Button(context);
        cancel.setId(R.id.btnCancel);
        cancel.setText("取消");
        cancel.setOnClickListener(this);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xFF333333);
        Button submit = new Button(context);
        submit.setId(R.id.btnSubmit);
        submit.setText("确定");
        submit.setOnClickListener(this);
        bar.addView(cancel);
        bar.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit);
        wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        root.addView(bar);
        root.addView(wheels);
        // No animation style is set, so the window appears without the slide up from the bottom
        // that the library's popups use.
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
    }

    protected NumberPicker addWheel() {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        wheels.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmit) {
            submit();
        }
        dismiss();
    }

    /** Hands what was picked to the listener. */
    protected abstract void submit();
}
