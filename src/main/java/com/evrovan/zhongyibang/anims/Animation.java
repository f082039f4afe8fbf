package com.evrovan.zhongyibang.anims;

/**
 * One frame-stepped animation: AnimationExecutor calls animate() every getInterval() ms until
 * isComplete(), then complete(); stop() ends it early.
 */
public abstract class Animation {

    /** ms between two steps of a scene slide. */
    public static final int INTERVAL = 20;
    /** pixels a scene slides in one step. */
    public static final int STEP = 60;

    public abstract void animate();

    public abstract void complete();

    public abstract void stop();

    public abstract int getInterval();

    public abstract boolean isComplete();

    public interface AnimationCallBack {
        void completeCallback(int requestCode);
    }
}
