/*
 * The personal-center home scene: a back button that finishes the activity, a login button, and
 * three items that open server pages in WebViewActivity. The layout is inflated from a ViewStub on
 * first show, and its listeners are attached once; later show and hide calls only toggle
 * visibility. Every tap logs an analytics event through MobClickAgentUtil before acting. back and
 * next are empty, so leaving this scene goes through the back button.
 */
package com.evrovan.zhongyibang.views;

import android.content.Intent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evrovan.zhongyibang.activities.PersonalCenterActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.zenmerix.patient.R;

import java.util.HashMap;

public class PersonalView1 extends SceneView {

	private View inflateView;

	private PersonalCenterActivity activity;

	private ImageButton mBackBtn;

	private Button mLoginBtn;

	private RelativeLayout mDianogsisItem;

	private RelativeLayout mShifangRecordItem;

	private RelativeLayout mFeedBackItem;

	public PersonalView1(PersonalCenterActivity activity) {
		this.activity = activity;
	}

	/**
	 * No uid here; the click handlers append BaseConfigration.UID at tap time, so the value
	 * current at that moment is used.
	 */
	private static String DIAGNOSIHISTORY  = BaseConfigration.HOST
	+ "/zhongyibang/autognosis/history?mid=" + BaseConfigration.MID
	+ "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";

	private static String SHIFANGHISTORY = BaseConfigration.HOST
			+ "/zhongyibang/match/history?mid=" + BaseConfigration.MID
			+ "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";

	/**
	 * Unlike the two history URLs, no uid is ever appended to the feedback page.
	 */
	private final static String FEEDBACKURL = BaseConfigration.HOST
			+ "/zhongyibang/feedback?ver=" + BaseConfigration.VERSION
			+ "&mid=" + BaseConfigration.MID + "&app=zyb&os=android";

	/**
	 * Hands the URL to WebViewActivity in the "open_url" extra and replaces the default transition
	 * with right_in/left_out.
	 */
	private void gotoWeb(String url) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("open_url", url);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	@Override
	public void show() {
		if (inflateView == null) {
			inflateView = ((ViewStub) activity.findViewById(R.id.personal_1))
					.inflate();

			mBackBtn = (ImageButton) inflateView.findViewById(R.id.back);
			mBackBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tags the back event with the page name so it can be told apart from back
					// events on other pages.
					HashMap<String, String> attrs = new HashMap<String, String>();
					attrs.put("page", "PersonalCenter");
					MobClickAgentUtil.onEvent(activity, "back", attrs);
					activity.finish();
				}
			});

			mLoginBtn = (Button) inflateView.findViewById(R.id.login);
			mLoginBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "personal_login");
					login();
				}
			});

			mDianogsisItem = (RelativeLayout) inflateView
					.findViewById(R.id.dianosis_item);
			mDianogsisItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity,
							"person_diagnosis_history");
					// UID is read when tapped, so a login that changes it after this listener was
					// set still takes effect.
					gotoWeb(DIAGNOSIHISTORY + "&uid="
							+ BaseConfigration.UID);
				}
			});

			mFeedBackItem = (RelativeLayout) inflateView.findViewById(R.id.feedback_item);
			mFeedBackItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_feedback");
					gotoWeb(FEEDBACKURL);  
				}
			});
			
			mShifangRecordItem = (RelativeLayout) inflateView
					.findViewById(R.id.shifangrecord_item);
			mShifangRecordItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity,
							"person_shifang_history");
					gotoWeb(SHIFANGHISTORY + "&uid="
							+ BaseConfigration.UID);
				}
			});
		}

		// Needed on every show because hide sets the view to GONE.
		if (!inflateView.isShown()) {
			inflateView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hide() {
		// Before the first show nothing is inflated, so hide does nothing.
		if (inflateView != null) {
			inflateView.setVisibility(View.GONE);
		}
	}

	@Override
	public void back() {

	}

	@Override
	public void next() {

	}

	/**
	 * Delegates to the activity; the login button calls this after logging its event.
	 */
	public void login() {
		activity.login();
	}

}
