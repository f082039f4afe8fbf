/*
 * Shared delay, 5000 ms, between one poll reply and the next request.
 */
package com.evrovan.zhongyibang.poll;

public interface PollHander {
	int POLLINTERVAL = 5000;
}
