/*
 * Reports a parsed response or a failure, tagged with a request code.
 */
package com.evrovan.zhongyibang.callback;

public interface ResponseCallBack {

	public void onSuccess(Object rootO, int requestCode);

	public void onFailure(Throwable t, int requestCode);

}
