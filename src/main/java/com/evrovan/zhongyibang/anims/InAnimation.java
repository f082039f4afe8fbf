/*
 * Moves a RelativeLayout child sideways by changing its left margin by step pixels per tick,
 * toward target(), which is 0 here and distance in OutAnimation. The executor calls animate()
 * until isComplete() holds, then calls complete(), which snaps to the target and reports
 * requestCode to the callback.
 */
package com.evrovan.zhongyibang.anims;

import android.widget.RelativeLayout;

/**
 * Slides a scene in from the right: its left margin goes from distance to 0, step pixels a tick.
 */
public class InAnimation extends Animation {

    protected final RelativeLayout view;
    protected final int distance;
    private final int interval;
    protected final int step;
    private final AnimationCallBack callBack;
    private final int requestCode;

    public InAnimation(RelativeLayout view, int distance, int interval, int step, AnimationCallBack callBack,
                       int requestCode) {
        this.view = view;
        this.distance = distance;
        this.interval = interval;
        this.step = step;
        this.callBack = callBack;
        this.requestCode = requestCode;
    }

    protected int target() {
        return 0;
    }

    protected void setLeft(int left) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The right margin mirrors the left, so the view shifts without shrinking.
        params.setMargins(left, 0, -left, 0);
        view.setLayoutParams(params);
    }

    private int left() {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;
    }

    @Override
    public void animate() {
        int left = left();
        int target = target();
        // Clamped so the margin lands exactly on the target, which the equality check in
        // isComplete needs: starting from 500 with step 60 it goes 440, 380, ..., 20, then 0 on
        // the ninth tick.
        setLeft(left > target ? Math.max(target, left - step) : Math.min(target, left + step));
    }

    @Override
    public void complete() {
        setLeft(target());
        if (callBack != null) {
            callBack.completeCallback(requestCode);
        }
    }

    @Override
    public void stop() {
        // Snaps to the end position without calling the callback.
        setLeft(target());
    }

    @Override
    public int getInterval() {
        return interval;
    }

    @Override
    public boolean isComplete() {
        return left() == target();
    }
}
