package com.evrovan.zhongyibang.models;

/**
 * One fixed entry of a home grid: its icon and its title.
 */
public class Ad {
    private final int imageId;
    private final String title;

    public Ad(int imageId, String title) {
        this.imageId = imageId;
        this.title = title;
    }

    public int getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }
}
