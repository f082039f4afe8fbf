/*
 * A login-flow scene that collects a new password twice and, when both entries agree, sends the
 * activity's phone number and check code with the password's MD5 digest to the server. On an "ok"
 * reply it stores the returned person_id and uid on the activity and submits. The layout is
 * inflated from a ViewStub on first show, parked one screen width to the right, and slid in or out
 * by an animation whose request code (0 in, 1 out) comes back through completeCallback.
 * isNetWorking lets only one request run at a time; onSuccess, onFailure and back clear it.
 */
package com.evrovan.zhongyibang.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.activities.LoginActivity;
import com.evrovan.zhongyibang.anims.Animation;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.InAnimation;
import com.evrovan.zhongyibang.anims.OutAnimation;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.zenmerix.patient.R;

import java.io.UnsupportedEncodingException;

public class LoginView6 extends SceneView implements Animation.AnimationCallBack,
		AsyncNetWorkTask.Callback {

	/**
	 * Base request URL; uid, auth_code, auth_sec and push_token are appended for each request in
	 * the next button's click handler.
	 */
	public static String MOD_SEC_URL = BaseConfigration.HOST
			+ "/tcm/?op=zyb_mod_sec&mid=" + BaseConfigration.MID + "&ver="
			+ BaseConfigration.VERSION + "&app=zyb&os=android";

	private View inflatedView;
	private LoginActivity activity;
	private String title;

	private EditText mPasswd1;
	private EditText mPasswd2;
	private Button mNextBtn;

	private String passwd1;
	private String passwd2;

	/**
	 * Set by the second field's watcher whenever that field is non-empty; the click handler sends
	 * nothing while it is false.
	 */
	private boolean isPasswd = false;

	private AsyncNetWorkTask task;
	/**
	 * True from task.execute() until onSuccess, onFailure or back; while it is true, taps on the
	 * next button are ignored.
	 */
	private boolean isNetWorking = false;

	public LoginView6(LoginActivity activity) {
		this.activity = activity;
		this.title = "\u6ce8\u518c";
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public void completeCallback(int requestCode) {
		activity.setAnimating(false);
		if (requestCode == 1) {
			if (getLastView() != null) {
				getLastView().setActivited(true);
			}
		}

	}

	@Override
	public void show() {
		activited = true;
		if (inflatedView == null) {
			// The stub is inflated only on the first show; later calls reuse the view and the
			// listeners attached here.
			inflatedView = ((ViewStub) activity.findViewById(R.id.login_6))
					.inflate();
			// Consuming every touch keeps taps from reaching views beneath this overlay.
			inflatedView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) inflatedView
					.getLayoutParams();
			// Margins of +width and -width move the view fully off-screen to the right (with a
			// 1080 px screen: 1080 and -1080), so the in-animation can slide it into place.
			params.setMargins((int) DeviceUtil.ScreenWidthInPixels, 0,
					-(int) DeviceUtil.ScreenWidthInPixels, 0);
			inflatedView.requestLayout();

			mPasswd1 = (EditText) inflatedView.findViewById(R.id.passwd1);
			mPasswd2 = (EditText) inflatedView.findViewById(R.id.passwd2);
			// mNextBtn is assigned further down, but this watcher runs only on later typing, by
			// which time the button exists. The button's selected state tracks only whether the
			// confirmation is non-empty, not whether it matches.
			mPasswd2.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (s != null) {
						passwd2 = s.toString();
						if ("".equals(passwd2)) {
							isPasswd = false;
							mNextBtn.setSelected(false);
						} else {
							isPasswd = true;
							mNextBtn.setSelected(true);
						}
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			mNextBtn = (Button) inflatedView.findViewById(R.id.next);
			mNextBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!isNetWorking) {
						if (isPasswd) {
							if (mPasswd1.getText() != null) {
								passwd1 = mPasswd1.getText().toString();
								// Compares the first field's current text with the last value
								// captured by the watcher; a mismatch shows a toast and sends no
								// request.
								if (passwd2 != null && passwd2.equals(passwd1)) {

									if (task != null) {
										task.setStopped(true);
									}

									// A null check code or phone number becomes an empty string,
									// so the URL never carries the text "null".
									String vcode = activity.getCheckCode();
									if (vcode == null) {
										vcode = "";
									}
									String uid = activity
											.getLoginPhonenumber();
									if (uid == null) {
										uid = "";
									}
									// The password enters the request only as this digest, never
									// as typed text.
									String spwd = ZhongYiBangUtil
											.getMD5(passwd1);

									if (task != null) {
										task.setStopped(true);
									}
									// An earlier task is flagged stopped before being replaced, so
									// only the newest request reports back to this view.
									task = new AsyncNetWorkTask(
											LoginView6.this, MOD_SEC_URL
													+ "&uid=" + uid
													+ "&auth_code="
													+ vcode + "&auth_sec="
													+ spwd + "&push_token="
													+ BaseConfigration.CLIENTID);
									task.execute();

									isNetWorking = true;

								} else {
									Toast.makeText(
											activity,
											"\u5bc6\u7801\u8f93\u5165\u4e0d\u4e00\u81f4",
											Toast.LENGTH_SHORT).show();
								}
							}

						}
					}

				}
			});

		}

		// Runs on every show, including the first, and keeps the activity in its animating state
		// until completeCallback(0).
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(new InAnimation(
				(RelativeLayout) inflatedView, (int) DeviceUtil.ScreenWidthInPixels,
				Animation.INTERVAL, Animation.STEP, this, 0));
		executor.execute();
	}

	@Override
	public void hide() {
		activity.setAnimating(true);
		AnimationExecutor executor = new AnimationExecutor(new OutAnimation(
				(RelativeLayout) inflatedView, (int) DeviceUtil.ScreenWidthInPixels,
				Animation.INTERVAL, Animation.STEP, this, 1));
		executor.execute();
	}

	@Override
	public void back() {
		// Ignored while animating; otherwise any running request is stopped and the networking
		// flag cleared, so the button works again if this scene returns.
		if (!activity.getAnimating()) {
			if (task != null) {
				task.setStopped(true);
			}
			isNetWorking = false;
			activity.back();
		}
	}

	@Override
	public void next() {
		// activited blocks repeated navigation: it is cleared here and set again by show or by
		// setActivited.
		if (!activity.getAnimating() && activited) {
			activited = false;
			activity.next(0);
		}
	}

	@Override
	public void submit(boolean clear) {
		// Logs an analytics event before submitting; the clear argument is not used.
		MobClickAgentUtil.onEvent(activity, "login_register_login");
		activity.submit();
	}

	@Override
	public void onSuccess(byte[] data, int requestcode) {
		// Cleared first so the button works again on every outcome below. The reply is decoded as
		// UTF-8 JSON; only code "ok" goes on, copying person_id and uid when present and then
		// submitting.
		isNetWorking = false;
		String result;
		try {
			result = new String(data, "utf-8");
			JsonParser parser = new JsonParser();
			JsonElement jsonElement = parser.parse(result);
			JsonObject obj = jsonElement.getAsJsonObject();
			
			String code = obj.get("code").getAsString();
			if ("ok".equals(code)) {
				if (obj.get("person_id") != null) {
					String person_id = obj.get("person_id").getAsString();
					activity.setPerson_id(person_id);
				}

				if (obj.get("uid") != null) {
					String euid = obj.get("uid").getAsString();
					activity.setEuid(euid);
				}

				submit(false);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onFailure(Throwable error, int requestcode) {
		// A failed request only re-enables the next button; nothing is shown to the user.
		isNetWorking = false;
	}

}
