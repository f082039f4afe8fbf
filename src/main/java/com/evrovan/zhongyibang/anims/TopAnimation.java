/*
 * Raises a panel by lowering its top margin by step pixels a tick toward toTopMargin. The mask and
 * panel are made visible on each step and on completion. The move has no callback, and stop()
 * leaves the panel where it is.
 */
package com.evrovan.zhongyibang.anims;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Shows the mask and the panel and slides the panel up: its top margin goes from fromTopMargin to
 * toTopMargin, step pixels every interval ms.
 */
public class TopAnimation extends Animation {

    private final int fromTopMargin;
    private final int toTopMargin;
    private final View mask;
    private final RelativeLayout panel;
    private final int interval;
    private final int step;

    public TopAnimation(int fromTopMargin, int toTopMargin, View mask, RelativeLayout panel, int interval, int step) {
        this.fromTopMargin = fromTopMargin;
        this.toTopMargin = toTopMargin;
        this.mask = mask;
        this.panel = panel;
        this.interval = interval;
        this.step = step;
    }

    private RelativeLayout.LayoutParams params() {
        return (RelativeLayout.LayoutParams) panel.getLayoutParams();
    }

    private void setTop(int top) {
        RelativeLayout.LayoutParams params = params();
        params.topMargin = top;
        panel.setLayoutParams(params);
    }

    @Override
    public void animate() {
        mask.setVisibility(View.VISIBLE);
        panel.setVisibility(View.VISIBLE);
        // A margin below fromTopMargin is treated as fromTopMargin, so the first step starts from
        // there: with from 800, step 60 and a current margin of 1000, the panel moves to 740.
        int top = Math.min(params().topMargin, fromTopMargin);
        // max() keeps the margin from passing toTopMargin.
        setTop(Math.max(toTopMargin, top - step));
    }

    @Override
    public void complete() {
        mask.setVisibility(View.VISIBLE);
        panel.setVisibility(View.VISIBLE);
        setTop(toTopMargin);
    }

    @Override
    public void stop() {
    }

    @Override
    public int getInterval() {
        return interval;
    }

    @Override
    public boolean isComplete() {
        // <= rather than == so a panel that already starts above toTopMargin counts as done at
        // once.
        return params().topMargin <= toTopMargin;
    }
}
