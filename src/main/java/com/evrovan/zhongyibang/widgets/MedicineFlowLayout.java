package com.evrovan.zhongyibang.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A FlowLayout of the herbs of a prescription; mTextView, the "more" signal, shows when the herbs
 * overflow the layout's height.
 */
public class MedicineFlowLayout extends FlowLayout {

    public TextView mTextView;

    public MedicineFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int bottom = placeChildren(r - l);
        if (mTextView != null) {
            final int visibility = bottom > (b - t) - getPaddingBottom() ? View.VISIBLE : View.GONE;
            mTextView.post(new Runnable() {
                @Override
                public void run() {
                    mTextView.setVisibility(visibility);
                }
            });
        }
    }
}
