/*
 * A password-reset scene that fills a phone field with the activity's getPassWdUid value and, on
 * tapping next, opens a Login1Dialog for that account. When the flow advances, next() first copies
 * the same value into the activity as the login phone number. Unlike the sliding scenes, it runs
 * no animation, and hide does nothing.
 */
package com.evrovan.zhongyibang.views;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;

import com.evrovan.zhongyibang.activities.LoginActivity;
import com.evrovan.zhongyibang.dialogs.Login1Dialog;
import com.zenmerix.patient.R;

public class LoginView7 extends SceneView {

	private View inflatedView;
	private LoginActivity activity;
	private String title;

	private Button mNextBtn;
	private EditText mPhoneNumber;

	private Login1Dialog login1Dialog;

	public LoginView7(LoginActivity activity) {
		this.activity = activity;
		this.title = "\u91cd\u65b0\u8bbe\u7f6e\u8d26\u53f7\u5bc6\u7801";
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public void show() {
		activited = true;
		if (inflatedView == null) {
			inflatedView = ((ViewStub) activity.findViewById(R.id.login_7))
					.inflate();
			// Consumes every touch so taps don't fall through to views beneath.
			inflatedView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			mPhoneNumber = (EditText) inflatedView.findViewById(R.id.phonenumber);
			// Only a prefill: the dialog and next() read getPassWdUid again and ignore any edits
			// made in this field.
			mPhoneNumber.setText(activity.getPassWdUid());

			mNextBtn = (Button) inflatedView.findViewById(R.id.next);
			mNextBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap builds a new dialog; only the latest is kept, and that is the one
					// back() can dismiss.
					login1Dialog = new Login1Dialog(activity,
							LoginView7.this, activity.getPassWdUid());
					login1Dialog.show();
				}
			});
			// Marked selected from the start because this scene needs no input before the button
			// is used.
			mNextBtn.setSelected(true);
		}
	}

	@Override
	public void hide() {

	}

	@Override
	public void back() {
		// Closes an open dialog first so it doesn't outlive the scene it belongs to.
		if (login1Dialog != null && login1Dialog.isShowing()) {
			login1Dialog.dismiss();
		}
		activity.back();
	}

	@Override
	public void next() {
		// The flag stops repeated advances until show sets it again.
		if (activited) {
			activited = false;
			setLoginPhoneNumber();
			activity.next(0);
		}
	}

	private void setLoginPhoneNumber(){
		activity.setLoginPhoneNumber(activity.getPassWdUid());
	}

}
