package com.evrovan.zhongyibang.anims;

import android.widget.RelativeLayout;

/**
 * Slides a scene out to the right: its left margin goes from 0 to distance.
 */
public class OutAnimation extends InAnimation {

    public OutAnimation(RelativeLayout view, int distance, int interval, int step, AnimationCallBack callBack,
                        int requestCode) {
        super(view, distance, interval, step, callBack, requestCode);
    }

    @Override
    protected int target() {
        return distance;
    }
}
