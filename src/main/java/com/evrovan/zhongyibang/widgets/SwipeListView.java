package com.evrovan.zhongyibang.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows slide left under a horizontal swipe to show a right-hand area of
 * getRightViewWidth() pixels (the row is that much wider than the list). Taps and vertical scrolls
 * act as in a ListView.
 */
public class SwipeListView extends ListView {

    private final int rightViewWidth;
    private final int touchSlop;
    private float downX, downY;
    private int startScroll;
    private View touchedRow;
    private View openRow;
    private boolean swiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rightViewWidth = (int) (80 * context.getResources().getDisplayMetrics().density + 0.5f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public int getRightViewWidth() {
        return rightViewWidth;
    }

    /**
     * Slides the open row back.
     */
    public void hideRight() {
        if (openRow != null) {
            openRow.scrollTo(0, 0);
            openRow = null;
        }
    }

    /**
     * Tells a swipe from a tap or a scroll here, where every event passes whether or not a row's
     * child took the ACTION_DOWN; once a swipe starts, the rest of the gesture is this list's own
     * and the row and the list's scrolling are cancelled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                int position = pointToPosition((int) downX, (int) downY);
                touchedRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                if (openRow != null && openRow != touchedRow) {
                    hideRight();
                }
                startScroll = touchedRow == null ? 0 : touchedRow.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!swiping && touchedRow != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                break;
        }
        return swiping ? onTouchEvent(ev) : super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        int scroll = Math.max(0, Math.min(rightViewWidth, startScroll - (int) (ev.getX() - downX)));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                touchedRow.scrollTo(scroll, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean open = scroll > rightViewWidth / 2;
                touchedRow.scrollTo(open ? rightViewWidth : 0, 0);
                openRow = open ? touchedRow : null;
                swiping = false;
                break;
        }
        return true;
    }
}
