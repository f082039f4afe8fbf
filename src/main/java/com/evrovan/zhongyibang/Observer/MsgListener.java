/*
 * Observer callback receiving the sender, a string message type and variable arguments.
 */
package com.evrovan.zhongyibang.Observer;

public interface MsgListener {
	public void onMsg(Object sender, String type, Object... args);
}
