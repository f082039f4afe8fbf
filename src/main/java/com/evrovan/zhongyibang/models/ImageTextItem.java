package com.evrovan.zhongyibang.models;

import com.google.gson.JsonObject;

/**
 * One banner or star-doctor entry of mszy_homepage. For a star doctor the url is the doctor's id.
 */
public class ImageTextItem {
    private String title;
    private String summary;
    private String imageUrl;
    private String url;

    public static ImageTextItem from(JsonObject object) {
        ImageTextItem item = new ImageTextItem();
        item.title = object.get("title").getAsString();
        item.summary = object.get("summary").getAsString();
        item.imageUrl = object.get("img").getAsString();
        item.url = object.get("url").getAsString();
        return item;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }
}
