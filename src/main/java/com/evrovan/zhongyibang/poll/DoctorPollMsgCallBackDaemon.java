package com.evrovan.zhongyibang.poll;

public class DoctorPollMsgCallBackDaemon{

	/**
	 * Static, so a registration made through any instance is shared and the next one replaces it.
	 */
	private static PollMsgDrawCallBack pollMsgDrawCallBack;

	public static void PollMsgCallBack(byte[]data,int requestcode){
	}
	public void registPollMsgDrawCallBack(PollMsgDrawCallBack pollMsgDrawCallBack) {
		DoctorPollMsgCallBackDaemon.pollMsgDrawCallBack = pollMsgDrawCallBack;
	}

	public void unRegistPollMsgDrawCallBack(){
		DoctorPollMsgCallBackDaemon.pollMsgDrawCallBack = null;
	}

}
