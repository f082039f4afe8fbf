/*
 * Edits the signed-in or registering user's profile (avatar, nickname, gender, birthday) and saves
 * it to a per-user SharedPreferences file and to the server. onCreate picks the user context and
 * calls init, which loads stored values and wires each row to an editor: an inline nickname box, a
 * gender picker, a date picker, or an album pick followed by a crop. A cropped avatar is read back
 * through AsyncIOTask, compressed in onIOComplete and POSTed, and onSuccess stores the returned
 * head_url. The submit button validates the fields, commits them locally, sends them by GET and
 * then restarts the app or returns a result.
 */
package com.evrovan.zhongyibang.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.bigkoo.pickerview.TimePopupWindow;
import com.bigkoo.pickerview.TimePopupWindow.Type;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.TopAnimation;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncIOTask;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.BitmapUtils;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.JsonUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.zenmerix.patient.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PersonalCenterEditActivity extends ActionBarActivity implements
		AsyncIOTask.Callback, AsyncNetWorkTask.Callback {

	private static final String IMGNAME = "editicon.jpg";

	/**
	 * Base URL for the avatar upload; onIOComplete appends the uid and POSTs the compressed image
	 * bytes as the body.
	 */
	private static final String PERSONHEADICONMAIN = BaseConfigration.PERSONALCENTER
			+ "/tcm/?mid="
			+ BaseConfigration.MID
			+ "&ver="
			+ BaseConfigration.VERSION
			+ "&op=" + "zyb_up_headpic" + "&content_type=binary&app=zyb&os=android";

	/**
	 * Base URL for the profile upload; submit appends the JSON content and the uid as query
	 * parameters and sends it by GET.
	 */
	private static final String PERSONEDITMAIN = BaseConfigration.PERSONALCENTER
			+ "/tcm/?mid="
			+ BaseConfigration.MID
			+ "&ver="
			+ BaseConfigration.VERSION
			+ "&op=" + "zyb_edit_mainuser" + "&app=zyb&os=android";

	/**
	 * Request codes for onActivityResult: the album pick (0) leads to the crop (1).
	 */
	private static final int SYSTEM_CROP_REQUESTCODE = 1;
	private static final int SYSTEM_ALBUM_REQUESTCODE = 0;

	public static final String REGISTUID = "registuid";// 登陆时标识符
	public static final String REGISTPERSONID = "registpersonid";// 登陆时的personid

	public static final String REGISTEUID = "registeuid";

	public static final String FROM = "from";// from标识符

	public static final int FROMNORMAL = 0;
	public static final int FROM_PERSONAL = 1;
	public static final int FROM_PHYSICAL = 2;
	public static final int FROM_DIAGNOSIS = 3;
	public static final int FROM_WEB = 4;
	public static final int FROM_LOCATE = 5;
	public static final int FROM_PRESCRIPTION = 6;
	public static final int FROM_FRAGMENT_ME = 7;

	public static final String URL = "url";

	/**
	 * Request codes handed to AsyncNetWorkTask and echoed back in onSuccess; only UPLOADIMAGE
	 * responses are parsed there.
	 */
	private static final int UPLOADIMAGE = 0;
	private static final int UPLOADINFO = 1;
	/**
	 * Records which editor is open (NICKTYPE, GENDERTYPE or BIRTHDAYTYPE) so the confirm button
	 * knows what to close.
	 */
	private int type = 0;

	private RelativeLayout mTop;
	private TextView mTopTitle;
	private Button mConfirm;
	private ImageButton mBackBtn;

	private RelativeLayout mHeadIconItem;
	private RelativeLayout mNickItem;
	private RelativeLayout mGenderItem;
	private RelativeLayout mBirthdayItem;

	private RelativeLayout mNickNameInput;
	private EditText mNickNameEdit;
	private View mMask;

	private Button mSubmit;

	private static final int NICKTYPE = 1;

	private TimePopupWindow pwTime;// 选择器
	private static final int BIRTHDAYTYPE = 3;

	private TextView mNickValue;
	private TextView mGenderValue;
	private TextView mBirthdayValue;

	private SharedPreferences sharedPreferences;

	private AsyncIOTask ioTask;
	private Uri imguri;

	private AsyncNetWorkTask uploadInfoTask;
	private AsyncNetWorkTask uploadImageTask;

	private NetWorkImageView imageView;

	private String head_url;
	private int from;
	private String url;

	private String registuid;
	private String registpersonid;

	private String registeuid;

	/**
	 * Set only when a date is picked in this session; it stays 0 for a birthday loaded from
	 * preferences, so the future-date check at submit passes for stored values.
	 */
	private long birthdayTime = 0;

	private OptionsPopupWindow pwOptions;
	private ArrayList<String> genders;
	private static final int GENDERTYPE = 2;

	private AnimationExecutor executor;

	/**
	 * Top margins in pixels, converted from 119 and 44 dip, between which the nickname input is
	 * animated.
	 */
	private int marginOriginal;
	private int marginDest;

	private String nickName;
	private String gender;
	private String birthday;
	/**
	 * Years counted from 1900, the same offset Date.getYear() uses.
	 */
	private int birthdayYear = 0;
	private String age = "";

	private InputMethodManager imm;

	@Override
	protected void onResume() {
		super.onResume();
		MobClickAgentUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobClickAgentUtil.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZhongYiBangApplication.getInstance().addActivities(this);
		Bundle params = getIntent().getExtras();
		// getExtras() is dereferenced directly, so the starting intent has to carry extras.
		from = params.getInt(FROM, FROMNORMAL);
		url = params.getString(URL, "");
		registuid = params.getString(REGISTUID, "");
		registpersonid = params.getString(REGISTPERSONID, "");
		registeuid = params.getString(REGISTEUID, "");
		// Refreshes the static login flag from stored preferences before it decides which user
		// this screen edits.
		BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean(
				"login", false);
		// The layout is built and init runs only for a logged-in user or a registration that
		// supplied both a uid and a person id.
		if (BaseConfigration.LOGIN
				|| (!"".equals(registuid) && !"".equals(registpersonid))) {
			setContentView(R.layout.activity_personal_center_edit);
			init();
		}
	}

	private void init() {
		// The crop output goes to a fixed file, editicon.jpg, on external storage; when no
		// external path is returned it falls back to the app's data directory.
		File file = ZhongYiBangUtil.getExtenalFilePath(
				Environment.DIRECTORY_PICTURES, "zhongyibang", IMGNAME);
		if (file != null) {
			imguri = Uri.fromFile(file);
		} else {
			imguri = Uri.fromFile(new File("/data/data/"+getPackageName(), IMGNAME));
		}

		// Profile values are kept in a preferences file named after the user id: the logged-in
		// UID, or registuid while registering.
		if (BaseConfigration.LOGIN) {
			sharedPreferences = getSharedPreferences(BaseConfigration.UID,
					MODE_PRIVATE);
		} else {
			if (registuid != null && !"".equals(registuid)
					&& registpersonid != null && !"".equals(registpersonid)) {
				sharedPreferences = getSharedPreferences(registuid,
						MODE_PRIVATE);
			} else {
				sharedPreferences = getSharedPreferences(BaseConfigration.UID,
						MODE_PRIVATE);
			}
		}

		mTop = (RelativeLayout) findViewById(R.id.top);

		imageView = (NetWorkImageView) findViewById(R.id.head_icon);
		// Each downloaded avatar is passed through getCroppedBitmap before it is shown.
		imageView.setCallback(new NetWorkImageView.Callback() {

			@Override
			public Bitmap onLoadImageFinished(Bitmap bitmap) {
				return BitmapUtils.getCroppedBitmap(bitmap);
			}

			@Override
			public void onLoadImageFailed() {

			}
		});
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mHeadIconItem = (RelativeLayout) findViewById(R.id.head_icon_item);
		// Opens any app that can return an image; the result comes back in onActivityResult under
		// SYSTEM_ALBUM_REQUESTCODE.
		mHeadIconItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, SYSTEM_ALBUM_REQUESTCODE);
			}
		});

		mNickItem = (RelativeLayout) findViewById(R.id.nick_item);
		// This listener and the gender and birthday listeners use mTopTitle, mConfirm, pwOptions
		// and pwTime, which are assigned further down in init; this works because clicks only
		// arrive after init has returned.
		mNickItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				type = NICKTYPE;
				mTopTitle.setText("输入昵称");
				mConfirm.setVisibility(View.VISIBLE);
				if (!"".equals(nickName)) {
					mNickNameEdit.setText(nickName);
				}
				// Runs the TopAnimation built below, which is given the mask and the nickname
				// input plus the two margins.
				executor.execute();
			}
		});

		mGenderItem = (RelativeLayout) findViewById(R.id.gender_item);
		mGenderItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				type = GENDERTYPE;
				mTopTitle.setText("选择性别");
				mMask.setVisibility(View.VISIBLE);
				// Resets the wheel to the first entry each time the picker opens.
				pwOptions.setSelectOptions(0);
				pwOptions.showAtLocation(mGenderItem, Gravity.BOTTOM, 0, 0);
			}
		});
		genders = new ArrayList<String>();
		genders.add("男");
		genders.add("女");

		mBirthdayItem = (RelativeLayout) findViewById(R.id.birthday_item);
		mBirthdayItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				type = BIRTHDAYTYPE;
				mTopTitle.setText("选择生日");
				mMask.setVisibility(View.VISIBLE);
				// Deprecated Date constructor: 85 is the offset from 1900 and 5 is a zero-based
				// month, giving the date the picker opens on.
				Date date = new Date(85, 5, 1);
				pwTime.showAtLocation(mBirthdayItem, Gravity.BOTTOM, 0, 0, date);
			}
		});

		mNickNameInput = (RelativeLayout) findViewById(R.id.nickname_input);
		mNickNameEdit = (EditText) findViewById(R.id.nickname_edit);
		mMask = findViewById(R.id.mask);
		// Returning true consumes every touch, so rows under the mask cannot be tapped while an
		// editor is open.
		mMask.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		marginOriginal = DeviceUtil.dip2px(119);
		marginDest = DeviceUtil.dip2px(44);
		executor = new AnimationExecutor(new TopAnimation(marginOriginal,
				marginDest, mMask, mNickNameInput, 50, 40));

		head_url = sharedPreferences.getString("head_url", "");
		if (!"".equals(head_url)) {
			imageView.setUrl(head_url);
		}

		mNickValue = (TextView) findViewById(R.id.nick_value);
		// Every stored value defaults to an empty string, which leaves the matching label at its
		// layout text.
		nickName = sharedPreferences.getString("nick_name", "");
		if (!"".equals(nickName)) {
			mNickValue.setText(nickName);
		}
		mGenderValue = (TextView) findViewById(R.id.gender_value);
		gender = sharedPreferences.getString("sex", "");
		// Gender is stored as a code, "0" for the first picker entry and "1" for the second; any
		// other value leaves the label untouched.
		if ("0".equals(gender)) {
			mGenderValue.setText("男");
		} else if ("1".equals(gender)) {
			mGenderValue.setText("女");
		}
		mBirthdayValue = (TextView) findViewById(R.id.birthday_value);
		birthday = sharedPreferences.getString("birthday", "");
		age = sharedPreferences.getString("age", "");
		int age_number = 0;
		if (!"".equals(birthday)) {
			mBirthdayValue.setText(birthday);
			try {
				int now = new Date().getYear();
				// Birthday is stored as dot-separated "yyyy.MM.dd", so the first field is the
				// year; a first field of 1990 gives 90, and age_number is the current getYear()
				// minus that. A malformed value is swallowed and leaves age_number at 0.
				String[] birs = birthday.split("\\.");
				birthdayYear = Integer.parseInt(birs[0]) - 1900;
				age_number = now - birthdayYear;
			} catch (Throwable e) {

			}
		}

		// Without an uploaded avatar, a gender-specific default image is shown only when the age
		// worked out above is over 12; otherwise the layout's image stays.
		if ("".equals(head_url)) {
			if ("0".equals(gender) && age_number > 12) {
				imageView.setImageResource(R.drawable.male_default_s);
			} else if ("1".equals(gender) && age_number > 12) {
				imageView.setImageResource(R.drawable.female_default_s);
			}
		} else {
			imageView.setUrl(head_url);
		}

		mTopTitle = (TextView) findViewById(R.id.toptitle);
		mConfirm = (Button) findViewById(R.id.confirm);
		// Confirm closes whatever editor is open; only the nickname editor has work to do here,
		// because the gender and date pickers report through their own listeners.
		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTopTitle.setText("个人中心");
				mConfirm.setVisibility(View.GONE);
				mMask.setVisibility(View.GONE);
				if (type == NICKTYPE) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNickNameInput
							.getLayoutParams();
					// Puts the input back at the starting margin so the next execute() animates
					// again from the original position.
					params.setMargins(0, marginOriginal, 0, 0);
					mNickNameInput.requestLayout();
					mNickNameInput.setVisibility(View.GONE);
					if (mNickNameEdit.getText() != null) {
						// The trimmed text becomes the pending nickname, but nothing is saved
						// until submit.
						String str = mNickNameEdit.getText().toString();
						str = str.trim();
						mNickValue.setText(str);
						nickName = str;
					}
					imm.hideSoftInputFromWindow(mNickNameEdit.getWindowToken(),
							0);
				} else if (type == GENDERTYPE) {

				} else if (type == BIRTHDAYTYPE) {

				}
			}
		});

		mBackBtn = (ImageButton) findViewById(R.id.back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> attrs = new HashMap<String, String>();
				attrs.put("page", "PersonalCenterEditActivity");
				MobClickAgentUtil.onEvent(PersonalCenterEditActivity.this,
						"back", attrs);
				finish();
			}
		});

		pwTime = new TimePopupWindow(this, Type.YEAR_MONTH_DAY);
		Button cancleBtn = (Button) pwTime.getContentView().findViewById(
				R.id.btnCancel);
		cancleBtn.setTextColor(0xff855610);
		cancleBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUtil.dip2px(9));
		Button submitBitn = (Button) pwTime.getContentView().findViewById(
				R.id.btnSubmit);
		submitBitn.setTextColor(0xff855610);
		submitBitn.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUtil.dip2px(9));
		// Years on the date wheel run from 1900 to 2020.
		pwTime.setRange(1900, 2020);
		pwTime.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date) {
				// Keeps the picked instant in milliseconds for the future-date check at submit and
				// the year in getYear() form, alongside the formatted text and a recomputed age.
				birthdayTime = date.getTime();
				birthdayYear = date.getYear();
				String birthdayStr = getTime(date);
				birthday = birthdayStr;
				mBirthdayValue.setText(birthdayStr);
				age = "" + ZhongYiBangUtil.getAge(date);
			}
		});
		pwTime.setOutsideTouchable(false);
		// The two dismiss listeners restore the title and hide the mask however the popup closes,
		// whether by cancel, submit or dismiss().
		pwTime.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				mTopTitle.setText("个人中心");
				mMask.setVisibility(View.GONE);
			}
		});

		pwOptions = new OptionsPopupWindow(this);
		pwOptions.setPicker(genders);
		pwOptions.setLabels("性别");
		pwOptions.setOutsideTouchable(false);
		pwOptions.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				mTopTitle.setText("个人中心");
				mMask.setVisibility(View.GONE);
			}
		});

		pwOptions
				.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {

					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
						String genderStr = genders.get(options1);
						// Maps the chosen label back to the stored code: the first entry gives
						// "0", every other entry gives "1".
						gender = "男".equals(genderStr) ? "0" : "1";
						mGenderValue.setText(genderStr);
					}
				});
		Button cancleBtn1 = (Button) pwOptions.getContentView().findViewById(
				R.id.btnCancel);
		cancleBtn1.setTextColor(0xff855610);
		cancleBtn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUtil.dip2px(9));
		Button submitBitn1 = (Button) pwOptions.getContentView().findViewById(
				R.id.btnSubmit);
		submitBitn1.setTextColor(0xff855610);
		submitBitn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUtil.dip2px(9));

		mSubmit = (Button) findViewById(R.id.submit);
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation order is nickname present, nickname measured by getLengthByCharacter
				// no more than 14, gender, birthday, and then birthday not in the future; the
				// first failure shows a toast and stops the submit.
				if (nickName == null || "".equals(nickName)) {
					Toast.makeText(PersonalCenterEditActivity.this, "请输入昵称",
							Toast.LENGTH_SHORT).show();
					return;
				} else if (ZhongYiBangUtil.getLengthByCharacter(nickName) > 14) {
					Toast.makeText(PersonalCenterEditActivity.this,
							"昵称过长，请修改昵称长度", Toast.LENGTH_SHORT).show();
					return;
				}
				if (gender == null || "".equals(gender)) {
					Toast.makeText(PersonalCenterEditActivity.this, "请输入性别",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (birthday == null || "".equals(birthday)) {
					Toast.makeText(PersonalCenterEditActivity.this, "请输入出生日期",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (birthdayTime > System.currentTimeMillis()) {
					Toast.makeText(PersonalCenterEditActivity.this,
							"出生日期不合法，请重新选择", Toast.LENGTH_SHORT).show();
					return;
				}

				// A user who is not logged in may only submit as a registration carrying both
				// registuid and registpersonid; otherwise the tap does nothing.
				if (!BaseConfigration.LOGIN) {
					if (!(registuid != null && !"".equals(registuid)
							&& registpersonid != null
							&& !"".equals(registpersonid))) {
						return;
					}
				}

				// The registration-only submitEdit call also needs the registration euid.
				if (!BaseConfigration.LOGIN && registeuid != null
						&& !"".equals(registeuid)) {
					ZhongYiBangUtil.submitEdit(true, registuid, registpersonid,
							registeuid);
				}
				// Values are committed locally before the network request, so the device copy is
				// updated even when the upload fails.
				Editor editor = sharedPreferences.edit();
				if (nickName != null) {
					editor.putString("nick_name", nickName);
				}
				editor.putString("sex", gender);
				if (birthday != null) {
					editor.putString("birthday", birthday);
				}
				if (age != null)
					editor.putString("age", age);
				editor.commit();

				// Any earlier info upload is flagged stopped before a new one replaces it.
				if (uploadInfoTask != null) {
					uploadInfoTask.setStopped(true);
				}
				// The info upload carries the login's UID, or registuid while registering.
				uploadInfoTask = new AsyncNetWorkTask(
						PersonalCenterEditActivity.this,
						PERSONEDITMAIN
								+ "&content="
								+ JsonUtil.makeUserInfo(nickName, gender,
										head_url, birthday, age, true) + "&uid="
								+ (BaseConfigration.LOGIN ? BaseConfigration.UID : registuid), AsyncNetWorkTask.GET, UPLOADINFO);
				// The response comes back to onSuccess with UPLOADINFO, which is not parsed.
				uploadInfoTask.execute();

				// Callers starting from FROM_FRAGMENT_ME or FROM_PHYSICAL get RESULT_OK and this
				// screen closes; every other caller triggers ZhongYiBangUtil.ReStart.
				if (from != PersonalCenterEditActivity.FROM_FRAGMENT_ME
						&& from != PersonalCenterEditActivity.FROM_PHYSICAL) {
					ZhongYiBangUtil.ReStart(ZhongYiBangApplication
							.getInstance());
				} else {
					Intent intent = new Intent();
					PersonalCenterEditActivity.this.setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	private void gotoCrop(Uri uri) {
		// Requests a 200 by 200 crop written to imguri, and runs it in ZhongYiBangCropImage rather
		// than the class the builder picks.
		CropImageIntentBuilder cropImage = new CropImageIntentBuilder(200, 200,
				imguri);
		cropImage.setOutlineColor(0xFF03A9F4);
		cropImage.setSourceImage(uri);
		Intent intent = cropImage.getIntent(this);
		intent.setClass(this, ZhongYiBangCropImage.class);
		startActivityForResult(intent, SYSTEM_CROP_REQUESTCODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SYSTEM_ALBUM_REQUESTCODE) {
			if (resultCode == RESULT_OK) {
				// A cancelled pick is ignored, and only RESULT_OK reaches gotoCrop.
				Uri uri = data.getData();
				gotoCrop(uri);
			}
		} else if (requestCode == SYSTEM_CROP_REQUESTCODE && resultCode == RESULT_OK) {
			// After a successful crop, AsyncIOTask reads imguri and hands the bytes to
			// onIOComplete; an earlier read still running is flagged stopped first.
			if (ioTask != null) {
				ioTask.setStopped(true);
			}
			ioTask = new AsyncIOTask(this, imguri);
			ioTask.execute();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Applies the left-in and right-out transition to every exit, including back and submit.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@SuppressLint("SimpleDateFormat")
	private String getTime(Date date) {
		// Produces the same dotted form that init splits on "\\." to get the year.
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		return format.format(date);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the animation and dismisses both popups so no window stays attached to the
		// destroyed activity, and flags the IO and image-upload tasks as stopped.
		if (executor != null) {
			executor.stop();
		}
		if (pwTime != null) {
			pwTime.dismiss();
		}
		if (pwOptions != null) {
			pwOptions.dismiss();
		}
		if (ioTask != null) {
			ioTask.setStopped(true);
		}
		if (uploadImageTask != null) {
			uploadImageTask.setStopped(true);
		}
		ZhongYiBangApplication.getInstance().removeActivities(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_personal_center_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings menu item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSuccess(byte[] data, int requestcode) {
		// The image-upload reply is parsed as UTF-8 JSON; only a "code" of "ok" updates head_url,
		// the view and the stored "head_url". A missing key or invalid JSON throws a
		// RuntimeException that is caught and printed.
		if (requestcode == UPLOADIMAGE) {
			try {
				String jsonStr = new String(data, "utf-8");
				JsonParser parser = new JsonParser();
				JsonElement jsonElement = parser.parse(jsonStr);
				JsonObject object = jsonElement.getAsJsonObject();
				String mcode = object.get("code").getAsString();
				if ("ok".equals(mcode)) {
					head_url = object.get("head_url").getAsString();
					imageView.setUrl(head_url);
					Editor editor = sharedPreferences.edit();
					editor.putString("head_url", head_url);
					editor.commit();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFailure(Throwable ex, int requestcode) {

	}

	@Override
	public void onIOComplete(byte[] data, int requestcode) {
		// The cropped image is compressed before upload, and an earlier image upload is flagged
		// stopped first.
		data = ZhongYiBangUtil.compressImage(data);
		if (uploadImageTask != null) {
			uploadImageTask.setStopped(true);
		}
		// Uploads only for a logged-in user or a non-empty registuid. The inner test picks the
		// uid: with LOGIN false and registuid "abc", it is false || !(true), which is false, so
		// the else branch posts with uid=abc.
		if (BaseConfigration.LOGIN
				|| (registuid != null && !"".equals(registuid))) {
			if (BaseConfigration.LOGIN
					|| !(registuid != null && !"".equals(registuid))) {
				uploadImageTask = new AsyncNetWorkTask(this,
						PERSONHEADICONMAIN + "&uid=" + BaseConfigration.UID, AsyncNetWorkTask.POST,
						UPLOADIMAGE);
			} else {
				uploadImageTask = new AsyncNetWorkTask(this,
						PERSONHEADICONMAIN + "&uid=" + registuid, AsyncNetWorkTask.POST,
						UPLOADIMAGE);
			}
			// Timeouts of 5000 ms to connect and 10000 ms to read for the image POST.
			uploadImageTask.setConnectTimeOut(5000);
			uploadImageTask.setReadTimeOut(10000);
			uploadImageTask.setPostData(data);
			uploadImageTask.execute();
		}
	}
}
