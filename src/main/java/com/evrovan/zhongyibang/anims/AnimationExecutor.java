package com.evrovan.zhongyibang.anims;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an Animation on the main thread. execute() may be called again on the same executor: it
 * starts the animation over from its current state.
 */
public class AnimationExecutor {

    private final Animation animation;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (animation.isComplete()) {
                animation.complete();
            } else {
                animation.animate();
                handler.postDelayed(this, animation.getInterval());
            }
        }
    };

    public AnimationExecutor(Animation animation) {
        this.animation = animation;
    }

    public void execute() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        animation.stop();
    }
}
