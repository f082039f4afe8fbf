/*
 * Runs a repeating long-poll for new messages on a Handler: start() queues START, each START fires
 * one network request, and both the success and failure callbacks queue the next START after
 * POLLINTERVAL. Replies go to DoctorPollMsgCallBackDaemon. stop() marks the running task stopped
 * and queues CANCEL, which drops any pending START.
 */
package com.evrovan.zhongyibang.poll;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.PollCallback;
import com.evrovan.zhongyibang.config.BaseConfigration;

public class DoctorPollHandler extends Handler implements PollHander, AsyncNetWorkTask.Callback {

	public static final int START = 0;
	public static final int CANCEL = 1;

	private static String POLL_MSG = PollCallback.MSGLINK;  // 轮询接口
	private static final int CONNECTTIMEOUT = 5000;
	private static final int READTIMEOUT = 100000;

	private AsyncNetWorkTask task;

	/**
	 * Any what value other than CANCEL, not only START, triggers a request.
	 */
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		int signal = msg.what;
		switch (signal) {
			case CANCEL:
				this.removeMessages(START);
				break;
			default:
				execute();
		}
	}

	public void start(){
		if(this.task != null){
			this.task.setStopped(true);
		}
		this.sendEmptyMessage(START);
	}

	private void execute() {
		if(this.task != null){
			this.task.setStopped(true);
		}
		// Asks only for messages after the last one received.
		long last = ZhongYiBangApplication.getInstance().getSharedPreferences(BaseConfigration.UID,
				Context.MODE_PRIVATE).getLong(BaseConfigration.LASTMSGTIMESTAMP, 0);
		this.task = new AsyncNetWorkTask(this, POLL_MSG + "&uid=" + BaseConfigration.UID + "&last_stamps=" + last);
		task.setConnectTimeOut(CONNECTTIMEOUT);
		// Reads may wait up to 100 s, twenty times the 5 s connect limit.
		task.setReadTimeOut(READTIMEOUT);
		task.execute();
	}

	public void stop() {
		if(this.task != null){
			this.task.setStopped(true);
		}
		this.sendEmptyMessage(CANCEL);
	}

	@Override
	public void onSuccess(byte[] data, int requestcode) {
		DoctorPollMsgCallBackDaemon.PollMsgCallBack(data,requestcode);
		// The next poll is queued 5000 ms after this reply ends, not on a fixed clock.
		this.sendEmptyMessageDelayed(START, POLLINTERVAL);
	}

	@Override
	public void onFailure(Throwable error, int requestcode) {
		this.sendEmptyMessageDelayed(START, POLLINTERVAL);
	}
}
