package com.evrovan.zhongyibang.consultim.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A patient's rating of a consult: its type, words and tags, as the comment JSON
 * {"type":N,"desc":"...","desc_tags":"a,b"} that ConsultRemarkManager reads back.
 */
public class Comment {
    private int type;
    private String desc;
    private String[] tags;

    public void setType(int type) {
        this.type = type;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            if (desc != null) {
                json.put("desc", desc);
            }
            if (tags != null && tags.length > 0) {
                json.put("desc_tags", String.join(",", tags));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
