/*
 * Declares a callback that receives a request code and any number of values.
 */
package com.evrovan.zhongyibang.callback;

public interface JSCallback {
	public void JSCallback(int requestCode, Object... objects);
}
