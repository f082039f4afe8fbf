/*
 * Adds a separately settable display string to the consult chat Message. Both constructors pass
 * their arguments straight to the matching superclass constructor, one of them with an extra
 * payload.
 */
package com.evrovan.zhongyibang.models;

import com.evrovan.zhongyibang.consultim.model.Message;

public class DefaultMessage extends Message {

    /**
     * Never passed to the superclass and left null by both constructors until setShowText is
     * called, so getShowText can return null.
     */
    private String showText;


    public DefaultMessage(String msgId, String sessionId, String orderId, int type, String
            text, String localPath, String from, long timestamp, int audioLength, int imgWidth, int imgHeight) {
        super(msgId, sessionId, orderId, type, text, localPath, from, timestamp, audioLength, imgWidth,
                imgHeight);
    }

    public DefaultMessage(String msgId, String sessionId, String orderId, int type, String
            text, String localPath, String from, long timestamp, int audioLength, int imgWidth, int imgHeight, String payLoad) {
        super(msgId, sessionId, orderId, type, text, localPath, from, timestamp, audioLength, imgWidth,
                imgHeight, payLoad);
    }


    public void setShowText(String showText) {
        this.showText = showText;
    }

    public String getShowText() {
        return showText;
    }
}
