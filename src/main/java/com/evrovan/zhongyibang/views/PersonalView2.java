/*
 * Builds and refreshes the personal-center screen of a PersonalCenterActivity. show() inflates a
 * ViewStub layout on first use and wires each row to an analytics event plus navigation to a web
 * page or the physical-test screen. On every call it then fills phone number, nickname, head icon,
 * gender and constitution data from preferences. The preferences file is chosen by
 * BaseConfigration.UID, so show() settles the UID before reading it. hide() only toggles
 * visibility, and edit and logout are handed back to the owning activity.
 */
package com.evrovan.zhongyibang.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.PersonalCenterActivity;
import com.evrovan.zhongyibang.activities.PhysicalTestInfoActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.BitmapUtils;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.zenmerix.patient.R;

import java.util.Date;
import java.util.HashMap;

public class PersonalView2 extends SceneView {
	private NetWorkImageView imageView;
	private SharedPreferences sharedPreferences;
	private View inflateView;
	/**
	 * Built once when the class loads from BaseConfigration values; the uid parameter is appended
	 * at click time, so a UID changed later in show() is still picked up.
	 */
	private static String DIAGNOSISHISTORY = BaseConfigration.HOST
			+ "/zhongyibang/autognosis/history?mid=" + BaseConfigration.MID
			+ "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
	private static String FAVORHISTORY = BaseConfigration.HOST
			+ "/zhongyibang/favorite?mid=" + BaseConfigration.MID + "&ver="
			+ BaseConfigration.VERSION + "&app=zyb&os=android";
	/**
	 * Unlike the other URLs, no uid is appended when this one is opened.
	 */
	private static final String FEEDBACKURL = BaseConfigration.HOST
			+ "/zhongyibang/feedback?ver=" + BaseConfigration.VERSION + "&mid="
			+ BaseConfigration.MID + "&app=zyb&os=android";
	private static String SHIFANGHISTORY = BaseConfigration.HOST
			+ "/zhongyibang/match/history?mid=" + BaseConfigration.MID
			+ "&ver=" + BaseConfigration.VERSION + "&app=zyb&os=android";
	private RelativeLayout mDianogsisItem;
	private RelativeLayout mHistoryItem;
	private RelativeLayout mFeedbackItem;
	private RelativeLayout mShifangRecordItem;
	private RelativeLayout mPhysicalItem;
	private RelativeLayout mPhysicalItemDetail;
	private TextView mPhysicalTitle;
	private TextView mPhysicalContent;
	private TextView mPhoneNumber;
	private ImageButton mBackBtn;
	private TextView mEdit;
	private Button mLogoutBtn;
	private TextView mNickName;
	private TextView mPhysicalTime;
	private FrameLayout mHeadIconContainer;
	private ImageView mGenderImage;
	/**
	 * Owning activity that supplies the ViewStub, starts the next screens and handles finish, edit
	 * and logout.
	 */
	private PersonalCenterActivity activity;

	public PersonalView2(PersonalCenterActivity activity) {
		this.activity = activity;
	}

	/**
	 * The URL reaches WebViewActivity through the "open_url" extra, and the transition slides the
	 * new screen in from the right.
	 */
	private void gotoWeb(String url) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("open_url", url);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	private void gotoPhysical() {
		Intent intent = new Intent(activity, PhysicalTestInfoActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	public void show() {
		// The stub is inflated and the listeners attached only on the first call; later calls
		// reuse the same views and only refresh their contents.
		if (inflateView == null) {
			inflateView = ((ViewStub) activity.findViewById(R.id.personal_2))
					.inflate();
			mDianogsisItem = ((RelativeLayout) inflateView
					.findViewById(R.id.dianosis_item));
			mDianogsisItem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity,
							"person_diagnosis_history");
					gotoWeb(DIAGNOSISHISTORY + "&uid="
							+ BaseConfigration.UID);
				}
			});
			mHistoryItem = ((RelativeLayout) inflateView
					.findViewById(R.id.history_item));
			mHistoryItem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity,
							"person_storage_history");
					gotoWeb(FAVORHISTORY + "&uid=" + BaseConfigration.UID);
				}
			});
			mFeedbackItem = ((RelativeLayout) inflateView
					.findViewById(R.id.feedback_item));
			mFeedbackItem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_feedback");
					gotoWeb(FEEDBACKURL);
				}
			});
			mShifangRecordItem = ((RelativeLayout) inflateView
					.findViewById(R.id.shifangrecord_item));
			mShifangRecordItem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_shifang_history");
					gotoWeb(SHIFANGHISTORY + "&uid=" + BaseConfigration.UID);
				}
			});
			// Shown when no constitution has been stored; the detail row below replaces it once
			// one exists, and both rows open the same screen.
			mPhysicalItem = ((RelativeLayout) inflateView
					.findViewById(R.id.physical_item));
			mPhysicalItem.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_physical");
					gotoPhysical();
				}
			});
			mPhysicalItemDetail = ((RelativeLayout) inflateView
					.findViewById(R.id.physical_item_detail));
			mPhysicalItemDetail.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity, "person_physical");
					gotoPhysical();
				}
			});
			mPhysicalTitle = ((TextView) inflateView
					.findViewById(R.id.physical_item_detail_title));

			mPhysicalContent = ((TextView) inflateView
					.findViewById(R.id.physical_item_detail_content));

			mPhysicalTime = ((TextView) inflateView
					.findViewById(R.id.physical_item_detail_time));

			mPhoneNumber = ((TextView) inflateView
					.findViewById(R.id.phonenumber));
			mBackBtn = (ImageButton) inflateView.findViewById(R.id.back);
			mBackBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// 统计代码
					HashMap<String, String> attrs = new HashMap<String, String>();
					attrs.put("page", "PersonalCenter");
					MobClickAgentUtil.onEvent(activity, "back", attrs);
					activity.finish();
				}
			});
			mEdit = (TextView) inflateView.findViewById(R.id.edit);
			mEdit.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity,"person_edit_text");
					edit();
				}
			});
			// 编辑头像
			mHeadIconContainer = (FrameLayout) inflateView
					.findViewById(R.id.head_icon_container);
			mHeadIconContainer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity,"person_edit_headicon");
					edit();
				}
			});
			mNickName = (TextView) inflateView.findViewById(R.id.nickname);
			imageView = (NetWorkImageView) inflateView
					.findViewById(R.id.head_icon);

			// A finished download is replaced by a cropped copy before display, and a failed load
			// is ignored.
			imageView
					.setCallback(new NetWorkImageView.Callback() {
						public void onLoadImageFailed() {
						}

						public Bitmap onLoadImageFinished(Bitmap bitmap) {
							return BitmapUtils.getCroppedBitmap(bitmap);
						}
					});
			mGenderImage = (ImageView) inflateView
					.findViewById(R.id.gender_image);
			mLogoutBtn = (Button) inflateView.findViewById(R.id.logout);
			mLogoutBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MobClickAgentUtil.onEvent(activity,"person_logout");
					activity.logout();
				}
			});

		}

		// Shows the in-memory UID when it is a real login, meaning it differs from MID and is not
		// "0000". Otherwise it falls back to the stored "uid" preference and copies that into
		// BaseConfigration.UID. This has to happen first, because the profile preferences below
		// are opened by UID.
		if (!BaseConfigration.MID.equals(BaseConfigration.UID)
				&& !"0000".equals(BaseConfigration.UID)) {
			mPhoneNumber.setText(BaseConfigration.UID);
		} else {
			String uid = ZhongYiBangApplication.Preferences.getString("uid",
					"0000");
			if (!BaseConfigration.MID.equals(uid)
					&& !"0000".equals(uid)) {
				mPhoneNumber.setText(uid);
				BaseConfigration.UID = uid;
			}
		}

		// Profile data lives in a preferences file named by the current UID.
		sharedPreferences = activity.getSharedPreferences(BaseConfigration.UID,
				Context.MODE_PRIVATE);
		String nickname = sharedPreferences.getString("nick_name", "");
		if (!"".equals(nickname)) {
			mNickName.setText(nickname);
		}
		String head_icon = sharedPreferences.getString("head_url", "");
		String gender = sharedPreferences.getString("sex", "");
		String birthday = sharedPreferences.getString("birthday", "");
		// Stays 0 when the birthday is missing or unparsable, which later blocks the age-based
		// default avatar.
		int age_number = 0;
		if (!"".equals(birthday)) {
			try {
				// Date.getYear() counts from 1900, so the birth year has 1900 subtracted to match.
				// The result is a plain difference of calendar years, ignoring month and day.
				int now = new Date().getYear();
				// Only the part before the first dot is read as the year; a non-numeric value
				// throws and is swallowed by the catch.
				int birthyear = Integer.parseInt(birthday.split("\\.")[0])-1900;
				age_number =now - birthyear;

			} catch (Throwable e) {

			}
		}

		// A stored URL always wins. Without one, a gendered default is set only for ages above 12;
		// other cases keep whatever image the view already has.
		if (!"".equals(head_icon)) {
			imageView.setUrl(head_icon);
		} else {
			// 无头像，年龄大于12岁
			if ("0".equals(gender) && age_number > 12) {
				imageView.setImageResource(R.drawable.male_default_m);
			} else if ("1".equals(gender) && age_number > 12) {
				imageView.setImageResource(R.drawable.female_default_m);
			}
		}
		// 用户信息
		if ("0".equals(gender)) {
			mGenderImage.setImageResource(R.drawable.personal_icon_male);
		} else if ("1".equals(gender)) {
			mGenderImage
					.setImageResource(R.drawable.personal_icon_disable_female);
		}

		if (!inflateView.isShown()) {
			inflateView.setVisibility(View.VISIBLE);
		}

		// 体质信息
		String constitution_name = sharedPreferences.getString(
				"constitution_name", "");
		// Exactly one of the two constitution rows is visible, depending on whether a constitution
		// name is stored.
		if ("".equals(constitution_name)) {
			// 未填写体质信息
			mPhysicalItem.setVisibility(View.VISIBLE);
			mPhysicalItemDetail.setVisibility(View.GONE);
		} else {
			// 已填写体质信息
			mPhysicalItem.setVisibility(View.GONE);
			mPhysicalItemDetail.setVisibility(View.VISIBLE);
			mPhysicalTitle.setText(constitution_name + "质");
			mPhysicalContent.setText(sharedPreferences.getString(
					"constitutioninfo", ""));
			// A missing "constitutiontime" defaults to -1. The elapsed time is then measured from
			// just before the epoch, so the label shows a very large day count.
			mPhysicalTime.setText(getUpdate(System.currentTimeMillis(),
					sharedPreferences.getLong("constitutiontime", -1)));
		}

	}

	

	// 按照距离当前时间来表示
	private String getUpdate(long now, long constitution_time) {
		// 秒级
		long seconds = (now - constitution_time) / 1000;
		// Integer division picks the unit. For example, 0 or a future timestamp gives "just
		// finished", 45 s shows seconds, 90 s shows 1 minute, 7200 s shows 2 hours, and 90000 s
		// shows 1 day. Exactly 60 s still shows seconds.
		if (seconds <= 0) {
			return "刚刚测试完成";
		} else if (seconds <= 60) {
			// 秒
			return "测试于" + seconds + "秒前";
		} else if (seconds < 3600) {
			// 分钟
			return "测试于" + seconds / 60 + "分前";
		} else if (seconds < 86400) {
			// 小时
			return "测试于" + seconds / 3600 + "小时前";
		} else {
			// 天
			return "测试于" + seconds / 86400 + "天前";
		}
	}

	public void hide() {
		// Before the first show() nothing is inflated, so this does nothing.
		if (inflateView != null) {
			inflateView.setVisibility(View.GONE);
		}

	}

	public void next() {

	}

	public void back() {

	}

	/**
	 * Used by both the edit text and the head-icon container; the actual editing is done by the
	 * activity.
	 */
	public void edit() {
		activity.edit();
	}
}
