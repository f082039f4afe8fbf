package com.evrovan.zhongyibang.views;

/**
 * One scene of a multi-step screen. The host shows one scene at a time; each scene knows the one
 * before it. activited lets next() fire once per show.
 */
public abstract class SceneView {

    protected boolean activited;
    private SceneView lastView;

    public String getTitle() {
        return "";
    }

    public abstract void show();

    public abstract void hide();

    public abstract void back();

    public abstract void next();

    public void submit(boolean clear) {
    }

    public SceneView getLastView() {
        return lastView;
    }

    public void setLastView(SceneView lastView) {
        this.lastView = lastView;
    }

    public void setActivited(boolean activited) {
        this.activited = activited;
    }
}
