/*
 * Receives polled messages; getSessionId decides which session's messages drawCallBack is given.
 */
package com.evrovan.zhongyibang.poll;

import com.evrovan.zhongyibang.models.DefaultMessage;

import java.util.ArrayList;

public interface PollMsgDrawCallBack {

       void drawCallBack(ArrayList<DefaultMessage> messages);

       String getSessionId();
}
