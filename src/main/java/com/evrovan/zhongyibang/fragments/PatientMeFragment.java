/*
 * Shows the patient's own profile page: an avatar and nickname read from per-user
 * SharedPreferences, a badge for unread system messages, and rows that open other screens.
 * onAttach keeps the host as a PatientEntryActivity, onCreateView inflates me_fragment and wires
 * the views in init, and onResume refreshes the profile and badge and registers with SysMsgManager
 * until onPause unregisters. The "sysmsg" boolean in the preferences file named by
 * BaseConfigration.UID is shared state: onResume and sysMsgCallback read it, and a click on the
 * messages row clears it. Most rows navigate through dispatch on the host, while edit starts
 * PersonalCenterEditActivity for a result on the host itself.
 */
package com.evrovan.zhongyibang.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.PatientEntryActivity;
import com.evrovan.zhongyibang.activities.PatientInviteCodeActivity;
import com.evrovan.zhongyibang.activities.PatientOutComeDetailActivity;
import com.evrovan.zhongyibang.activities.PersonalCenterEditActivity;
import com.evrovan.zhongyibang.activities.SettingActivity;
import com.evrovan.zhongyibang.activities.SystemMessageActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.callback.CroppebBitmapCallback;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.SysMsg;
import com.evrovan.zhongyibang.models.SysMsgManager;
import com.evrovan.zhongyibang.models.SysMsgManager.SysMsgCallback;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.zenmerix.patient.R;

import java.util.ArrayList;
import java.util.Date;

public class PatientMeFragment extends Fragment implements OnClickListener, SysMsgCallback{

	/**
	 * Set in onAttach; onClick, dispatch and editPersonalInfo check it for null, but
	 * setPersonalInfo reads preferences through it unchecked, so attach must come before resume.
	 */
	private PatientEntryActivity activity;
	private NetWorkImageView headIcon;
	private TextView nickName;
	private View edit;
	private RelativeLayout mConsumeRecord, mInviteCode, mSetting, mHistory, mFeedback;
	private TextView mMessage;
	/**
	 * Badge beside the messages row: visible while "sysmsg" is true, gone otherwise.
	 */
	private ImageView mMsgSugg;
	
	/**
	 * Built once when the class loads; the uid is appended when the history row is clicked.
	 */
	private static String FAVORHISTORY = BaseConfigration.HOST
			+ "/zhongyibang/favorite?" + "mid=" + BaseConfigration.MID + "&ver="
			+ BaseConfigration.VERSION + "&app=zyb&os=android&uid_type=0";
	
	private static final String FEEDBACKURL = BaseConfigration.HOST
			+ "/zhongyibang/feedback?"+ "ver=" + BaseConfigration.VERSION
			+ "&mid=" + BaseConfigration.MID + "&app=zyb&os=android&uid_type=0";	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Binds the views of the inflated layout and makes this fragment their click listener;
	 * onResume and sysMsgCallback use headIcon, nickName and mMsgSugg, so this must run first.
	 */
	private void init(View view) {
		
		headIcon = (NetWorkImageView)view.findViewById(R.id.head_icon);
		headIcon.setCallback(CroppebBitmapCallback.getInstance());
		
		nickName = (TextView) view.findViewById(R.id.nickname);
		
		edit = view.findViewById(R.id.edit);
		edit.setOnClickListener(this);
		
		mConsumeRecord = (RelativeLayout) view.findViewById(R.id.consume_record);
		mConsumeRecord.setOnClickListener(this);
		mInviteCode = (RelativeLayout) view.findViewById(R.id.invite_code);
		mInviteCode.setOnClickListener(this);
		mSetting = (RelativeLayout) view.findViewById(R.id.setting);
		mSetting.setOnClickListener(this);
		mMessage = (TextView) view.findViewById(R.id.message);
		mMessage.setOnClickListener(this);
		
		// The badge gets no listener; taps are handled on mMessage.
		mMsgSugg = (ImageView) view.findViewById(R.id.msg_sugg);
		
		mHistory = (RelativeLayout) view.findViewById(R.id.history);
		mHistory.setOnClickListener(this);
		
		mFeedback = (RelativeLayout) view.findViewById(R.id.feedback);
		mFeedback.setOnClickListener(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.me_fragment, container, false);
		init(view);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If this fragment is hosted by any other activity, this cast throws ClassCastException.
		this.activity = (PatientEntryActivity)activity;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setPersonalInfo();
		// Registered on every resume and released by unRegistCallback in onPause.
		SysMsgManager.registCallback(this);
		SharedPreferences pref = ZhongYiBangApplication.getInstance()
				.getSharedPreferences(BaseConfigration.UID,
						Context.MODE_PRIVATE);
		// A missing key reads as false, so a user with no stored flag sees no badge.
		boolean hasMsg = pref.getBoolean("sysmsg", false);
		if (!hasMsg) {
			mMsgSugg.setVisibility(View.GONE);
		} else {
			mMsgSugg.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SysMsgManager.unRegistCallback();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that arrive before onAttach has stored the host are ignored.
		if(activity != null) {
			if(v == mConsumeRecord) {
				Intent intent = new Intent(activity, PatientOutComeDetailActivity.class);
				dispatch(intent);
			}else if(v == mInviteCode) {
				Intent intent = new Intent(activity, PatientInviteCodeActivity.class);
				dispatch(intent);
			}else if(v == mSetting) {
				Intent intent = new Intent(activity, SettingActivity.class);
				dispatch(intent);
			}else if(v == mMessage) {
				Intent intent = new Intent(activity, SystemMessageActivity.class);
				SharedPreferences pref = ZhongYiBangApplication.getInstance()
						.getSharedPreferences(BaseConfigration.UID,
								Context.MODE_PRIVATE);
				// commit writes synchronously, so when this screen resumes after the message list,
				// onResume already reads false and keeps the badge hidden.
				pref.edit().putBoolean("sysmsg", false).commit();
				mMsgSugg.setVisibility(View.GONE);
				dispatch(intent);
			}else if(v == edit) {
				editPersonalInfo();
			} else if(v == mHistory) {
				Intent intent = new Intent(activity, WebViewActivity.class);
				Bundle bundle = new Bundle();
				// The page URL ends in "&uid_type=0&uid=" followed by BaseConfigration.UID.
				bundle.putString("open_url", FAVORHISTORY + "&uid=" + BaseConfigration.UID);
				intent.putExtras(bundle);
				dispatch(intent);
			} else if(v == mFeedback) {
				Intent intent = new Intent(activity, WebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("open_url", FEEDBACKURL+"&uid="+BaseConfigration.UID);
				intent.putExtras(bundle);
				dispatch(intent);
			}
		}
	}
	
	public void draw() {
		
	}
	
	/**
	 * Every row except edit navigates through PatientEntryActivity.dispatch rather than starting
	 * activities here.
	 */
	private void dispatch(Intent intent) {
		if(activity != null) {
			activity.dispatch(intent);
		}
	}
	
	//编辑个人资料
	private void editPersonalInfo() {
		if(activity != null) {
			Intent intent = new Intent(activity, PersonalCenterEditActivity.class);
			Bundle bundle = new Bundle();
			// FROM tells the editor that it was opened from this page.
			bundle.putInt(PersonalCenterEditActivity.FROM, PersonalCenterEditActivity.FROM_FRAGMENT_ME);
			intent.putExtras(bundle);
			// Started on the host with request code 0, so the host's onActivityResult gets the
			// result, not this fragment.
			activity.startActivityForResult(intent, 0);
		}
	}
	
	//设置个人中心头像和昵称
	private void setPersonalInfo(){
		// Every field defaults to "" when the key is absent.
		SharedPreferences pref = activity.getSharedPreferences(BaseConfigration.UID,
				Context.MODE_PRIVATE);
		String nick_name = pref.getString("nick_name", ""); 
		String head_url = pref.getString("head_url", ""); 
		String sex = pref.getString("sex", ""); 
		String birthDay = pref.getString("birthday", ""); 
		// Stays 0 when the birthday is empty or cannot be parsed.
		int age_number = 0;
		if("".equals(birthDay)){
			
		}else{
			try{
				Date birthDayDate = new Date();
				int nowYear = birthDayDate.getYear();
				// The text before the first literal dot is the birth year; subtracting 1900
				// matches Date.getYear, so the age is the difference in calendar years, ignoring
				// month and day. Non-numeric text throws and is swallowed, which leaves the age at
				// 0.
				int birthYear = Integer.parseInt(birthDay.split("\\.")[0])-1900;
				age_number = nowYear - birthYear;
			}catch(Throwable e){
				
			}
		}
		// A default avatar is set only with no URL, sex "0" or "1" and an age above 12; an age of
		// 12, an unknown age or any other sex value leaves the current image as it is.
		if (head_url == null || head_url.length() == 0) {
			if("0".equals(sex) && age_number > 12) {
				headIcon.setImageResource(
						R.drawable.male_default_s);
			} else if ("1".equals(sex) && age_number > 12) {
				headIcon.setImageResource(
						R.drawable.female_default_s);
			}
		}else {
			headIcon.setUrl(head_url);
		}
		nickName.setText(nick_name);
	}

	/**
	 * Sets the badge from the stored "sysmsg" flag, exactly as onResume does.
	 */
	@Override
	public void sysMsgCallback(ArrayList<SysMsg> sysMsgs) {
		SharedPreferences pref = ZhongYiBangApplication.getInstance()
				.getSharedPreferences(BaseConfigration.UID,
						Context.MODE_PRIVATE);
		boolean hasMsg = pref.getBoolean("sysmsg", false);
		if (!hasMsg) {
			mMsgSugg.setVisibility(View.GONE);
		} else {
			mMsgSugg.setVisibility(View.VISIBLE);
		}
	}
	
}
