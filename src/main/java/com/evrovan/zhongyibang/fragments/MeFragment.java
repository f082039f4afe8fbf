/*
 * Builds the profile tab: onCreateView inflates the layout, wires each row to open a screen or a
 * web page, and shows a message badge. The badge follows a boolean "sysmsg" entry in the
 * preference file named after the current UID. Each resume registers for system-message callbacks
 * again and reloads the profile fields from that same file. Each pause unregisters and ends the
 * analytics page. Opening the message screen clears the flag, so the badge stays hidden when this
 * screen returns.
 */
package com.evrovan.zhongyibang.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.IdentifyMedicineActivity;
import com.evrovan.zhongyibang.activities.PatientInviteCodeActivity;
import com.evrovan.zhongyibang.activities.PatientOutComeDetailActivity;
import com.evrovan.zhongyibang.activities.PersonalInfoActivity;
import com.evrovan.zhongyibang.activities.RecordFeeActivity;
import com.evrovan.zhongyibang.activities.SettingActivity;
import com.evrovan.zhongyibang.activities.SystemMessageActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.callback.CroppebBitmapCallback;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.SysMsg;
import com.evrovan.zhongyibang.models.SysMsgManager;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.umeng.analytics.MobclickAgent;
import com.zenmerix.patient.R;

import java.util.ArrayList;

public class MeFragment extends Fragment implements SysMsgManager.SysMsgCallback {
	/**
	 * These query strings are built once, when the class loads, from the configuration values. The
	 * user id is appended at each click, so a later UID change still reaches the URL, while MID
	 * and VERSION keep their load-time values.
	 */
	private static String FAVORHISTORY = BaseConfigration.HTML_HOST
			+ "/zhongyibang/favorite?mid=" + BaseConfigration.MID + "&ver="
			+ BaseConfigration.VERSION + "&app=zyb&os=android&uid_type=0";
	public static String DIAGNOSIS_LIST_URL = BaseConfigration.HTML_HOST
			+ "/zhongyibang/diagnosis/list?mid=" + BaseConfigration.MID
			+ "&ver=" + BaseConfigration.VERSION
			+ "&app=mszy&os=android&uid_type=0";
	private static String INQUIRY_LIST_URL = BaseConfigration.HTML_HOST
			+ "/zhongyibang/inquiry/list?mid=" + BaseConfigration.MID + "&ver="
			+ BaseConfigration.VERSION + "&app=mszy&os=android&uid_type=0";

	/**
	 * Host captured in onAttach; every listener and dispatch call uses it, so it must be set
	 * before any click.
	 */
	private Activity activity;
	private View contentView;

	/**
	 * Looked up in sysMsgCallback and then used by gotoSysMsg. This works because onCreateView
	 * calls sysMsgCallback before any row can be clicked.
	 */
	private View msgSugg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.content_me, container, false);
		init();
		// Registering here lets callbacks that arrive while the view exists update the badge. The
		// direct call with null draws the badge now from the stored flag, since sysMsgCallback
		// ignores its argument.
		SysMsgManager.registCallback(this);
		sysMsgCallback(null);
		return contentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The same page name goes to onPageEnd in onPause, so the two calls bracket one visit.
		MobclickAgent.onPageStart("NewMainActivity");
		// onPause unregisters, so each resume registers again and redraws the badge.
		SysMsgManager.registCallback(this);
		sysMsgCallback(null);
		// Shows the profile as PersonalInfoActivity last saved it.
		setPersonalInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("NewMainActivity");
		SysMsgManager.unRegistCallback();
	}

	/**
	 * Attaches one click listener per row. Most rows start a native screen through dispatch, the
	 * two list rows open web pages through gotoHTML, and favorites goes through gotoFavorite.
	 */
	private void init() {
		contentView.findViewById(R.id.message).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoSysMsg();
					}
				});

		contentView.findViewById(R.id.user).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								PersonalInfoActivity.class);
						dispatch(intent);
					}
				});

		contentView.findViewById(R.id.consult_sheet).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The uid is read at click time; for UID 42 the page gets INQUIRY_LIST_URL
						// followed by "&uid=42".
						gotoHTML(INQUIRY_LIST_URL + "&uid=" + BaseConfigration.UID);
					}
				});

		contentView.findViewById(R.id.scheme).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoHTML(DIAGNOSIS_LIST_URL + "&uid=" + BaseConfigration.UID);
					}
				});

		contentView.findViewById(R.id.favorite).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoFavorite();
					}
				});

		contentView.findViewById(R.id.order).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								RecordFeeActivity.class);
						dispatch(intent);
					}
				});

		contentView.findViewById(R.id.record_fee).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								PatientOutComeDetailActivity.class);
						dispatch(intent);
					}
				});

		contentView.findViewById(R.id.invite).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								PatientInviteCodeActivity.class);
						dispatch(intent);
					}
				});

		contentView.findViewById(R.id.identify_medicine).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								IdentifyMedicineActivity.class);
						dispatch(intent);
					}
				});

		contentView.findViewById(R.id.setting).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity,
								SettingActivity.class);
						dispatch(intent);
					}
				});

	}

	private void setPersonalInfo() {
		// Profile data lives in a preference file named after the user's UID.
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				BaseConfigration.UID, Context.MODE_PRIVATE);
		String nickname = sharedPreferences.getString("nick_name", "");
		String headUrl = sharedPreferences.getString("head_url", "");
		// A missing sex value defaults to "0". Any value other than "0" shows the female icon, so
		// an unset profile shows the male icon.
		String gender = sharedPreferences.getString("sex", "0");
		String age = sharedPreferences.getString("age", "");

		NetWorkImageView headIcon = (NetWorkImageView) contentView
				.findViewById(R.id.head_icon);
		// The callback is set before setUrl, so it is already in place if loading starts at once.
		headIcon.setCallback(CroppebBitmapCallback.getInstance());
		headIcon.setUrl(headUrl);

		TextView name = (TextView) contentView.findViewById(R.id.name);
		name.setText(nickname);

		TextView ageView = (TextView) contentView.findViewById(R.id.age);
		// An empty age still gets the suffix, so the label shows the suffix alone; "35" becomes
		// "35岁".
		ageView.setText(age + "岁");

		ImageView genderView = (ImageView) contentView.findViewById(R.id.gender);
		if ("0".equals(gender)) {
			genderView.setImageResource(R.drawable.ic_male);
		} else {
			genderView.setImageResource(R.drawable.ic_female);
		}
	}

	/**
	 * overridePendingTransition must follow startActivity to apply to that launch; it slides the
	 * new screen in from the right.
	 */
	private void dispatch(Intent intent) {
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	private void gotoSysMsg() {
		Intent intent = new Intent(activity, SystemMessageActivity.class);
		SharedPreferences sharedPreferences = ZhongYiBangApplication
				.getInstance().getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
		// commit() writes synchronously, so when this screen resumes, sysMsgCallback already reads
		// false. The badge is also hidden here at once, for the moment before the new screen
		// covers it.
		sharedPreferences.edit().putBoolean("sysmsg", false).commit();
		msgSugg.setVisibility(View.GONE);
		dispatch(intent);
	}

	private void gotoFavorite() {
		Intent intent = new Intent(activity, WebViewActivity.class);
		Bundle bundle = new Bundle();
		// The URL is passed in a Bundle, but putExtras merges it into the extras, so
		// WebViewActivity reads "open_url" just as it does from gotoHTML.
		bundle.putString("open_url", FAVORHISTORY + "&uid="
				+ BaseConfigration.UID);
		intent.putExtras(bundle);
		dispatch(intent);
	}

	/**
	 * Redraws the badge from the stored flag alone; the message list passed in is never read. A
	 * missing flag counts as false and hides the badge.
	 */
	public void sysMsgCallback(ArrayList<SysMsg> sysMsgs) {
		SharedPreferences sharedPreferences = ZhongYiBangApplication
				.getInstance().getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
		boolean sysMsgFlag = sharedPreferences.getBoolean("sysmsg", false);
		msgSugg = contentView.findViewById(R.id.msg_sugg);
		if (!sysMsgFlag) {
			msgSugg.setVisibility(View.GONE);
		} else {
			msgSugg.setVisibility(View.VISIBLE);
		}
	}

	private void gotoHTML(String htmlurl) {
		// Uses getActivity() rather than the stored field and starts from the fragment itself,
		// with the same transition as dispatch.
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("open_url", htmlurl);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
}
