/*
 * Hosts an in-app WebView for the app's HTML pages, opened either by a custom-scheme deep link or
 * by an Intent carrying an open_url extra and optional POST bytes. onCreate calls init, which
 * wires the title bar, favourite, share, back and edit buttons plus the WebViewClient and
 * WebChromeClient; their page-start and page-finish callbacks drive refreshTop, specialTop and the
 * title text. For the food page opened with FROMFOOD while logged in, a member strip built from
 * SharedPreferences (directly, or after a ShowUserCallBack fetch) lets the user pick a family
 * member, and picking reloads the food URL with that person's id. Favourite add and delete
 * requests return through onSuccess, told apart by a type code. Back navigation goes through back,
 * which closes the member panel first, then walks WebView history, then finishes.
 */
package com.evrovan.zhongyibang.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.ShowUserCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.javascript.JSInvoker;
import com.evrovan.zhongyibang.login.LoginActivity;
import com.evrovan.zhongyibang.pay.Pay;
import com.evrovan.zhongyibang.utils.BitmapUtils;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.DialogUtil;
import com.evrovan.zhongyibang.utils.MobClickAgentUtil;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.zenmerix.patient.R;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

public class WebViewActivity extends CommonWebViewActivity implements
		ShowUserCallBack.Callback, AsyncNetWorkTask.Callback {

	/**
	 * Title bar; its selected state marks whether the member picker panel is open.
	 */
	private LinearLayout mTopTitleLayout;
	/**
	 * Deep links with this scheme are handled in onCreate, which reads only their url query
	 * parameter.
	 */
	private static final String SCHEME = "sogouzhongyibang";

	private static final String URLPARAMETER = "url";
	private View mMask;
	
	/**
	 * These fragments are matched with indexOf against mCurrentUrl in specialTop, and any match
	 * shows the edit button.
	 */
	private static final String DIAGNOSISSUFFIX = "/zhongyibang/autognosis/history";
	private static final String SHIFANGSUFFIX = "/zhongyibang/match/history";
	private static final String CONSTITUTIONSUFFIX = "/zhongyibang/constitution/history";
	private static final String FAVORSUFFIX = "/zhongyibang/favorite";
	/**
	 * Includes the question mark, so only a food URL that carries a query string matches.
	 */
	private static final String FOODHOSTSUFFIX = "/zhongyibang/food?";
	
	/**
	 * Links containing this fragment are loaded by shouldOverrideUrlLoading itself, with a gps
	 * parameter appended when one is known.
	 */
	private static final String DIAGNOSISDISEASESUFFIX = "autognosis/disease?";
	
	/**
	 * Base request for the user's member list; showLogInfo and loadUserInfo append the uid when
	 * they call it.
	 */
	private static String PERSONSHOW = BaseConfigration.PERSONALCENTER
			+ "/tcm/?mid=" + BaseConfigration.MID + "&ver="
			+ BaseConfigration.VERSION + "&op=zyb_show_userinfo&app="
			+ "zyb&os=android";

	/**
	 * Base food page; a member tap appends uid and the member's id before loading it.
	 */
	private static String FOODURL = BaseConfigration.HTML_HOST + "/zhongyibang/food?mid=" + BaseConfigration.MID + "&ver="
			+ BaseConfigration.VERSION + "&app=zyb&os=android";
	
	/**
	 * Intent extra key read in onCreate; its value is one of the FROM constants, and a missing
	 * extra means FROMNORMAL.
	 */
	public static final String FROM = "from";

	private ScrollView mScrollMembers;
	private LinearLayout mMembers;
	private LinearLayout mMember;

	private RelativeLayout mCurrentMember;
	private ImageView mSelectView;
	private ImageView mMaskView;
	private TextView mTopTitle;
	private Button mEditBtn;
	private Button mBackMainBtn;
	View mBackBtn;
	private AsyncNetWorkTask favorTask;

	public static final int FROMNORMAL = 0;
	public static final int FROMFOOD = 1;
	public static final int FROMPHYSICAL = 2;
	public static final int FROMDIAGNOSIS = 3;
	public static final int FROMSCHEME = 4;

	public static final int FROMHABIT = 5;

	/**
	 * Set once in onCreate; it gates the member strip, the diagnosis history handling in
	 * onPageFinished and back, and the save button.
	 */
	private int from;

	/**
	 * Type codes passed to AsyncNetWorkTask and handed back to onSuccess so add and delete
	 * responses can be told apart.
	 */
	private static final int STORAGEADDTYPE = 1;
	private static final int STORAGEDELETETYPE = 2;

	private static final int SUGGTYPE = 0;

	private static String FAVORURL = BaseConfigration.HOST + "/tcm/?mid="
			+ BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
			+ "&op=zyb_favou_add&app=zyb&os=android";
	private static String FAVORDELETEURL = BaseConfigration.HOST + "/tcm/?mid="
			+ BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
			+ "&op=zyb_favou_del&app=zyb&os=android";

	/**
	 * Set by onReceivedTitle; it is false only while the history list title is showing, and then
	 * back on the inquiry list leaves without the confirm dialog.
	 */
	private boolean isOpen = false;

	private Button buy_medicine;
	/**
	 * Parsed from the id parameter of a diagnosis detail URL in onPageFinished; a non-null value
	 * shows the buy button and is sent as order_id.
	 */
	private String DiagnosisId;
	/**
	 * The open_url extra; back handling compares it with the ChooseInquiryActivity URLs to decide
	 * whether to ask for confirmation first.
	 */
	private String urlNewInquiry;
	private String mOrderId;
	private DialogUtil dialogUtil;
	/**
	 * Entry URL of this screen; onPageFinished uses it to clear history in the diagnosis flow, and
	 * back uses it to re-post the entry page.
	 */
	private String mOpenUrl;
	private byte[] postData;//post请求，加载网页时用的参数

	private int foodHeight = DeviceUtil.dip2px(20);
	/**
	 * Becomes true once the member strip is built; until then, taps on the title bar do nothing.
	 */
	private boolean loadComplete = false;
	/**
	 * While true, page titles may overwrite the top title in the logged-in food flow; specialTop
	 * clears it on the food page so the member title stays.
	 */
	private boolean receivedTilte = true;
	/**
	 * Keyed by personal id; a duplicate id replaces the earlier tile entry.
	 */
	private HashMap<String, TopHeadItem> headMaps = new HashMap<String, WebViewActivity.TopHeadItem>();
	
	/**
	 * Id and title of the first member tile; hostName is the fallback title when a URL carries no
	 * member id.
	 */
	private String hostPersonId;
	private String hostName;
	
	/**
	 * True while the member panel is open, so back closes the panel instead of navigating.
	 */
	private boolean isBack = false;

	
	private String habit = "";
	
	/**
	 * Public setter; the stored value is returned by saveHabit.
	 */
	public void setHabit(String habit){
		this.habit = habit;
	}
	
	/**
	 * Returns the habit string under the "habits" extra with RESULT_OK and closes; it is reachable
	 * only from the save button shown for FROMHABIT.
	 */
	private void saveHabit(){
		Intent intent = new Intent();
		intent.putExtra("habits", habit);
		setResult(RESULT_OK, intent);
		finish();
	}
	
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
		// init must run before any loadUrl or showLogInfo call, because it assigns mWebView,
		// mMembers and the title views those calls use.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		buy_medicine = (Button) findViewById(R.id.buy_medicine);
		buy_medicine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WebViewActivity.this,
						MedicineBuyingActivity.class);
				intent.putExtra("order_id", DiagnosisId);
				startActivity(intent);
			}
		});
		ZhongYiBangApplication.getInstance().addActivities(this);
		// Confirming the dialog runs back(), so abandoning the form takes the same path as an
		// ordinary back step.
		dialogUtil = new DialogUtil(this,true,true,"您确定要放弃之前整个问诊单\n的填写吗？","取消","确定",new DialogUtil.SureInterfance() {
			@Override
			public void sureTodo() {
				back();
			}
		});
		init();
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			// The deep-link URL is loaded only when its host equals HTML_HOST's host; a different
			// host or a missing url parameter leaves the WebView empty.
			if (SCHEME.equals(uri.getScheme())) {
				from = FROMSCHEME;
				String url = uri.getQueryParameter(URLPARAMETER);
				String host = Uri.parse(BaseConfigration.HTML_HOST).getHost();
				if (url != null && host != null && host.equals(Uri.parse(url).getHost())) {
					loadUrl(url);
				}
			}
		} else {
			from = intent.getIntExtra(FROM, FROMNORMAL);
			// In the logged-in food flow, the member strip is built before the page loads.
			if(from == FROMFOOD && BaseConfigration.LOGIN){
				loadComplete = false;
				showLogInfo();
			}else if(from == FROMHABIT){
				View save = findViewById(R.id.save);
				save.setVisibility(View.VISIBLE);
				save.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						saveHabit();
					}
				});
			}
			// getExtras must not be null on a non-scheme launch; a null open_url is ignored by
			// loadUrl and postUrl.
			urlNewInquiry = intent.getExtras().getString("open_url");
			// When a bytes extra is present, the page is opened by POST and the body is kept in
			// postData for re-posting.
			byte[] data = intent.getByteArrayExtra("bytes");
			if(data == null){
				loadUrl(urlNewInquiry);
			} else {
				postUrl(urlNewInquiry,data);
			}
		}
	}

	
	/**
	 * Builds one avatar tile from the SharedPreferences file named uid. Tiles are packed four to a
	 * row: childCount % 4 == 0 inflates a new row into mMembers and uses slot 1, while other
	 * values fill slots 2 to 4 of the last row. For example, childCount 5 gives 5 % 4 = 1, the
	 * second slot of the second row. The else branch is reached only by a negative childCount.
	 */
	private void addMember(String uid,String personId,int childCount){
		if(uid == null || personId == null){
			return;
		}
		SharedPreferences pre = getSharedPreferences(uid,
				Context.MODE_PRIVATE);
		String nickName = pre.getString("nick_name", "");
		String headUrl = pre.getString("head_url", "");
		String sex = pre.getString("sex", "");
		String personalId = pre.getString("personalid", "");
		String birthdayString = pre.getString("birthday", "");
		// Age is the current year minus the first dot-separated field of the birthday, ignoring
		// month and day; a parse failure leaves it at 0.
		int age = 0;
		if (!"".equals(birthdayString)) {
			try {
				Date date = new Date();
				int nowYear = date.getYear();
				String[] births = birthdayString.split("\\.");
				int birOfYear = Integer.parseInt(births[0]) - 1900;
				age = nowYear - birOfYear;
			} catch (Throwable e) {

			}
		}
		RelativeLayout member;
		NetWorkImageView headIcon;
		TextView nameTv;
		ImageView headSelected;
		ImageView headMask;
		if(childCount % 4 == 0){
			mMember = (LinearLayout) LayoutInflater
					.from(ZhongYiBangApplication.getInstance()).inflate(
							R.layout.memberlayout, mMembers, false);
			mMembers.addView(mMember);
			member = (RelativeLayout) mMember.findViewById(R.id.member_1);
			headIcon = (NetWorkImageView) mMember.findViewById(R.id.head_icon_1);
			nameTv = (TextView) mMember.findViewById(R.id.name1);
			headSelected = (ImageView) mMember
					.findViewById(R.id.head_selected_1);
			headMask = (ImageView) mMember
					.findViewById(R.id.head_mask_1);
		} else if (childCount % 4 == 1){
			member = (RelativeLayout) mMember.findViewById(R.id.member_2);
			headIcon = (NetWorkImageView) mMember.findViewById(R.id.head_icon_2);
			nameTv = (TextView) mMember.findViewById(R.id.name2);
			headSelected = (ImageView) mMember
					.findViewById(R.id.head_selected_2);
			headMask = (ImageView) mMember
					.findViewById(R.id.head_mask_2);
		} else if (childCount % 4 == 2){
			member = (RelativeLayout) mMember.findViewById(R.id.member_3);
			headIcon = (NetWorkImageView) mMember.findViewById(R.id.head_icon_3);
			nameTv = (TextView) mMember.findViewById(R.id.name3);
			headSelected = (ImageView) mMember
					.findViewById(R.id.head_selected_3);
			headMask = (ImageView) mMember
					.findViewById(R.id.head_mask_3);
		} else if (childCount % 4 == 3){
			member = (RelativeLayout) mMember.findViewById(R.id.member_4);
			headIcon = (NetWorkImageView) mMember.findViewById(R.id.head_icon_4);
			nameTv = (TextView) mMember.findViewById(R.id.name4);
			headSelected = (ImageView) mMember
					.findViewById(R.id.head_selected_4);
			headMask = (ImageView) mMember
					.findViewById(R.id.head_mask_4);
		} else {
			return ;
		}
		member.setVisibility(View.VISIBLE);
		headIcon.setCallback(new NetWorkImageView.Callback() {
			@Override
			public Bitmap onLoadImageFinished(Bitmap bitmap) {
				return BitmapUtils.getCroppedBitmap(bitmap);
			}

			@Override
			public void onLoadImageFailed() {
			}
		});
		if (!"".equals(headUrl)) {
			headIcon.setUrl(headUrl);
		} else {
			// A default avatar is set only for sex "0" or "1" with an age above 12; otherwise the
			// layout's own image stays.
			if ("0".equals(sex) && age > 12) {
				headIcon.setImageResource(R.drawable.male_default_s);
			} else if ("1".equals(sex) && age > 12) {
				headIcon.setImageResource(R.drawable.female_default_s);
			}
		}
		if(!"".equals(nickName)){
			nameTv.setText(nickName);
		}
		headMaps.put(personalId, new TopHeadItem(member, headMask, headSelected, nickName));
		// The first tile becomes the host, starts out highlighted and sets the initial title.
		if(childCount == 0){
			mCurrentMember = member;
			mSelectView = headSelected;
			mMaskView = headMask;
			hostPersonId = personalId;
			hostName = "为" + nickName + "挑选";
			mTopTitle.setText("为" + nickName + "挑选");
			headSelected.setVisibility(View.VISIBLE);
			headMask.setVisibility(View.VISIBLE);
		}
		// The tag carries the personal id back to the click handler.
		member.setTag(personalId);
		final RelativeLayout memberTag = member;
		final ImageView selectViewTag = headSelected;
		final ImageView maskViewTag = headMask;
		final String name = nickName;
		member.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(WebViewActivity.this,
						"webview_member_pick");
				// Tapping the already-current tile does nothing; any other tile moves the
				// highlight, reloads FOODURL for that id and closes the panel.
				if (mCurrentMember != memberTag) {
					mCurrentMember = memberTag;
					isBack = false;
					mSelectView.setVisibility(View.GONE);
					mMaskView.setVisibility(View.GONE);
					mSelectView = selectViewTag;
					mMaskView = maskViewTag;
					mSelectView.setVisibility(View.VISIBLE);
					mMaskView.setVisibility(View.VISIBLE);
					String personalId = (String) mCurrentMember.getTag();
					String nickName = "为" + name + "挑选";
					mTopTitle.setText(nickName);
					String url = FOODURL + "&uid=" + BaseConfigration.UID
							+ "&id=" + personalId;
					loadUrl(url);
					mTopTitleLayout.setSelected(false);
					mScrollMembers.setVisibility(View.GONE);
					mMask.setVisibility(View.GONE);
				}
			}
		});
	}
	
	private AsyncNetWorkTask showTask;
	
	/**
	 * Uses one of two sources. When fromServerALL is false, it builds tiles locally: first the
	 * owner from the UID prefs file (personalid, defaulting to UID), then one tile for each
	 * comma-separated id in "assists", read from the prefs file UID + "@@@" + id. For example,
	 * assists "a,b" gives tiles 0, 1 and 2. Otherwise it stops any running fetch and starts a new
	 * one whose result calls showUserCallback, which calls this method again.
	 */
	private void showLogInfo() {
		if (!BaseConfigration.fromServerALL) {
			// Clearing the rows first makes repeated calls rebuild the strip instead of appending
			// to it.
			mMembers.removeAllViews();
			SharedPreferences pre = getSharedPreferences(BaseConfigration.UID,
					Context.MODE_PRIVATE);
			String personalId = pre.getString("personalid", BaseConfigration.UID);
			int childCount = 0;
			addMember(BaseConfigration.UID,personalId,childCount);
			childCount++;
			String assists = pre.getString("assists", "");
			if (!"".equals(assists)) {
				String[] personalIds = assists.split(",");
				for (final String personalID : personalIds) {
					addMember(BaseConfigration.UID + "@@@" + personalID,personalID,childCount);
					childCount++;
				}
			}
			loadComplete = true;
		} else {
			if (showTask != null) {
				showTask.setStopped(true);
			}
			showTask = new AsyncNetWorkTask(
					new ShowUserCallBack(this), PERSONSHOW + "&uid="
							+ BaseConfigration.UID,AsyncNetWorkTask.GET,1);
			showTask.execute();
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ZhongYiBangApplication.getInstance().removeActivities(this);
		// The cast expects the WebView's parent to be a RelativeLayout; the WebView is detached
		// before destroy.
		RelativeLayout parent = (RelativeLayout) mWebView.getParent();
		parent.removeView(mWebView);
		mWebView.removeJavascriptInterface("JSInvoker");
		mWebView.removeAllViews();
		mWebView.destroy();
		if (showTask != null) {
			showTask.setStopped(true);
		}
	}

	
	/**
	 * postUrl and loadUrl both record the URL as entry and current URL and ignore null; only
	 * postUrl updates postData.
	 */
	private void postUrl(String url,byte[] data){
		if (url != null) {
			mOpenUrl = url;
			mCurrentUrl = url;
			postData = data;
			mWebView.postUrl(url, data);
		}
	}
	
	private void loadUrl(String url) {
		if (url != null) {
			mOpenUrl = url;
			mCurrentUrl = url;
			mWebView.loadUrl(url);
		}
	}

	private ImageView mPushImage;

	@Override
	protected void refreshTop() {
		if (mEditBtn != null) {
			if (mEditBtn.isShown()) {
				mEditBtn.setVisibility(View.GONE);
			}
			mEditBtn.setText("编辑");
			mEditBtn.setSelected(false);
		}
		if (mPushImage.isShown()) {
			mPushImage.setVisibility(View.GONE);
		}
		mTopTitle.setText("");
		receivedTilte = true;
		super.refreshTop();
	}

	
	/**
	 * Moves the highlight to the tile for personalId. An empty or unknown id, or the tile that is
	 * already current, is a no-op. mSelectView must already be set by the first tile.
	 */
	private void refreshHeadIcon(String personalId){
		if (personalId == null || "".equals(personalId)) {
			return;
		}
		TopHeadItem item = headMaps.get(personalId);
		if (item != null && item.getMember() != mCurrentMember) {
			mSelectView.setVisibility(View.GONE);
			mMaskView.setVisibility(View.GONE);
			mCurrentMember = item.getMember();
			mMaskView = item.getMask();
			mSelectView = item.getSelected();
			mSelectView.setVisibility(View.VISIBLE);
			mMaskView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Takes the value after "&id=" up to the next "&"; for example, "...&id=42&x=1" gives "42". An
	 * empty value falls back to hostName. A known id shows its member's nickname, but only once a
	 * host tile exists.
	 */
	private void setmTopTitleByUrlId(String url){
		int index= url.indexOf("&id=");
		if(index!=-1){
			int lastindex= url.indexOf("&", index+1);
			String personalId = "";
			if(lastindex!=-1)
			{
				personalId = url.substring(index + 4,lastindex);
			}else
			{
				personalId=url.substring(index+4);
			}
			
			if(personalId!=null&&!"".equals(personalId))
			{
				if(hostPersonId != null){
					TopHeadItem item = headMaps.get(personalId);
					if(item != null){
						String title = item.getTitle();
						mTopTitle.setText("为"+title+"挑选");
					}
				}
				
			}else
			{
				if (hostName != null) {
					mTopTitle.setText(hostName);
				}
			}
			refreshHeadIcon(personalId);
		}else
		{
			if (hostName != null) {
				mTopTitle.setText(hostName);
			} else {
				mTopTitle.setText("");
			}
		}
		
		
		
	}

	@Override
	protected void specialTop() {

		if (mCurrentUrl.indexOf(CONSTITUTIONSUFFIX) != -1 || mCurrentUrl.indexOf(DIAGNOSISSUFFIX) != -1
				|| mCurrentUrl.indexOf(FAVORSUFFIX) != -1 || mCurrentUrl.indexOf(SHIFANGSUFFIX)!=-1) {
			if (mEditBtn != null) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						WebViewActivity.this.mEditBtn.setVisibility(View.VISIBLE);
					}
				}, 300);
			}
		}
		//如果当前是食疗推拿的页面，把顶部设置为可点击状态
		if(mCurrentUrl != null && mCurrentUrl.indexOf(FOODHOSTSUFFIX)!=-1 && BaseConfigration.LOGIN && from == FROMFOOD){
			setmTopTitleByUrlId(mCurrentUrl);
			mPushImage.setVisibility(View.VISIBLE);
			receivedTilte = false;
		}
		super.specialTop();
	}

	@SuppressLint("JavascriptInterface")
	private void init() {
		BaseConfigration.LOGIN = ZhongYiBangApplication.Preferences.getBoolean("login", false);
		mTopTitleLayout = (LinearLayout) findViewById(R.id.topTitleLayout);
		mTopTitleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The panel toggles only in the logged-in food flow, once the strip is built, and
				// while the food page is showing (receivedTilte false).
				if (from == FROMFOOD && BaseConfigration.LOGIN && loadComplete && !receivedTilte) {
					if (mTopTitleLayout.isSelected()) {
						mTopTitleLayout.setSelected(false);
						mMask.setVisibility(View.GONE);
						mScrollMembers.setVisibility(View.GONE);
						isBack = false;
					} else {
						mTopTitleLayout.setSelected(true);
						mScrollMembers.setVisibility(View.VISIBLE);
						mMask.setVisibility(View.VISIBLE);
						isBack = true;
					}
				}
			}
		});
		mStorageBtn = (TextView) findViewById(R.id.storage);
		mStorageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(WebViewActivity.this,
						"webview_storage");
				if (BaseConfigration.LOGIN) {
					// storageCollectId, deleteIds, storageId and storageType are inherited. A
					// known, nonzero collect id that is not in deleteIds triggers a delete;
					// otherwise the item is added.
					if (storageCollectId != null
							&& !"0".equals(storageCollectId)
							&& !deleteIds.contains(storageCollectId)) {
						favorTask = new AsyncNetWorkTask(
								WebViewActivity.this, FAVORDELETEURL
										+ "&uid=" + BaseConfigration.UID
										+ "&id=" + storageCollectId,AsyncNetWorkTask.GET,STORAGEDELETETYPE);
					} else {
						favorTask = new AsyncNetWorkTask(WebViewActivity.this,
								FAVORURL + "&uid=" + BaseConfigration.UID
										+ "&id=" + storageId + "&type="
										+ storageType,AsyncNetWorkTask.GET,STORAGEADDTYPE);
					}
					favorTask.execute();
				} else {
					// A signed-out tap opens login with FROMSCHEME and the current URL.
					gotoLogin();
				}
			}
		});
		mShareBtn = (TextView) findViewById(R.id.share);
		mShareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		mBackMainBtn = (Button) findViewById(R.id.backmain);
		mBackMainBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(WebViewActivity.this,
						"webview_main");
				gotoMain();
			}
		});

		mPushImage = (ImageView) findViewById(R.id.push);
		mScrollMembers = (ScrollView) findViewById(R.id.scrollmembers);
		mMembers = (LinearLayout) findViewById(R.id.members);
		mMask = findViewById(R.id.mask);
		mBackBtn = findViewById(R.id.back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("page", "WebViewActivity");
				MobClickAgentUtil.onEvent(WebViewActivity.this, "back", map);
				// New-inquiry pages always ask for confirmation; the inquiry list asks only while
				// isOpen is true; every other page goes straight to back.
				if (urlNewInquiry != null && (urlNewInquiry.equals(ChooseInquiryActivity.NEW_INQUIRY_URL)||urlNewInquiry.equals(ChooseInquiryActivity.INQUIRY_LIST_URL))) {
					if(urlNewInquiry.equals(ChooseInquiryActivity.INQUIRY_LIST_URL) && !isOpen){
						back();
					}else{
						dialogUtil.showCustomDialog();
					}
				} else {
					back();
				}
			}
		});
		mProgressContainer = (RelativeLayout) findViewById(R.id.progress_r1);
		mProgressBar = findViewById(R.id.progress_bar);
		mTopTitle = (TextView) findViewById(R.id.toptitle);
		mWebView = (WebView) findViewById(R.id.webview);
		String s = mWebView.getSettings().getUserAgentString();
		// The suffix on the user agent lets pages recognize the app and its version.
		mWebView.getSettings().setUserAgentString(
				s + " zhongyibang " + BaseConfigration.VERSION);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// Page scripts call into JSInvoker under this name; onDestroy removes it by the same name.
		mWebView.addJavascriptInterface(new JSInvoker(this, mWebView),"JSInvoker");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				// Form data is resent without prompting the user.
				resend.sendToTarget();

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// This pseudo-URL closes the screen instead of loading.
				if(url.contains("http://zhongyibangwebview/?action=feedback")){
					finish();
				}else
				{
					// Network images stay blocked while the page loads and are unblocked in
					// onPageFinished.
					mWebView.getSettings().setBlockNetworkImage(true);
					mCurrentUrl = url;
					refreshTop();
					specialTop();
					final WebView webView = view;
					Handler handler = new Handler();
					// The title is read again after 400 ms, since it may not be available when the
					// page starts; titles that begin with the site host string are skipped.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							String title = webView.getTitle();
							if(title!=null&&!title.startsWith("zhongyi.evrovan.com"))
							{
								setmTopTitle(title);
							}
						}
					}, 400);
				}
				
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// In the diagnosis flow, reaching the entry URL again clears older history, so the
				// next back leaves the screen.
				if(from==FROMDIAGNOSIS&&url.equals(mOpenUrl))
				{
					if(view.copyBackForwardList().getCurrentIndex()>0){
						view.clearHistory();
					}
				}
				// For example, "...diagnosis/detail?x=1&id=7&y=2" yields DiagnosisId "7".
				int index = url.indexOf("&id=");
				if (url.contains("zhongyibang/diagnosis/detail")) {
					if (index != -1) {
						String str = url.substring(index + 4);
						int end = str.indexOf("&");
						if (end != -1) {
							DiagnosisId = str.substring(0, end);
						} else {
							DiagnosisId = str;
						}
					}
					if (DiagnosisId != null) {
						buy_medicine.setVisibility(View.VISIBLE);
					} else {
						buy_medicine.setVisibility(View.GONE);
					}
				} else {
					buy_medicine.setVisibility(View.GONE);
				}
				mWebView.getSettings().setBlockNetworkImage(false);
				String title = view.getTitle();
				if(title!=null&&!title.startsWith("zhongyi.evrovan.com"))
				{
					setmTopTitle(title);
				}
				
				super.onPageFinished(view, url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean b=true;
				// Returning true means the load is handled here. The fragment ends in "?", so
				// appending "&gps=" extends an existing query.
				if(url.indexOf(DIAGNOSISDISEASESUFFIX)!=-1){
					if(BaseConfigration.GPS!=null&&!"".equals(BaseConfigration.GPS)){
						mWebView.loadUrl(url+"&gps="+BaseConfigration.GPS);
					}else{
						mWebView.loadUrl(url);
					}
				}else if(url.startsWith("tel:")){
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				}else{
					b= super.shouldOverrideUrlLoading(view, url);					
				}
				return b;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mProgressContainer.setVisibility(View.GONE);
				// The body is blanked before the local error page loads, and isError stops back()
				// from walking history.
				mWebView.loadUrl("javascript:document.body.innerHTML=''");
				mWebView.loadUrl("file:///android_asset/html/error.html");
				isError = true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				setLoadingProgress(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				setmTopTitle(title);
				if(title.equals("我的历史问诊单")){
					isOpen = false;
				}else{
					isOpen = true;
				}
			}

		});
		mEditBtn = (Button) findViewById(R.id.editbtn);
		// Each tap flips the label and calls the page's window.toggleShow, in both directions.
		mEditBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobClickAgentUtil.onEvent(WebViewActivity.this,
						"webview_edit");
				if (!mEditBtn.isSelected()) {
					mEditBtn.setSelected(true);
					mEditBtn.setText("取消");
					mWebView.loadUrl("javascript:window.toggleShow()");
				} else {
					mEditBtn.setSelected(false);
					mEditBtn.setText("编辑");
					mWebView.loadUrl("javascript:window.toggleShow()");
				}
			}
		});
	}

	/**
	 * A null title is ignored. In the logged-in food flow the title is written only while
	 * receivedTilte is true; otherwise it is always written.
	 */
	private void setmTopTitle(String title){
		if (title != null) {
			if(from == FROMFOOD && BaseConfigration.LOGIN){
				if(receivedTilte){
					mTopTitle.setText(title);
				}
			}else
			{
				mTopTitle.setText(title);
			}
		}
	}
	
	/**
	 * Priority order: close an open member panel, then go back in history unless an error page is
	 * showing, and otherwise finish.
	 */
	private void back() {
		if (isBack) {
			mTopTitleLayout.setSelected(false);
			mMask.setVisibility(View.GONE);
			mScrollMembers.setVisibility(View.GONE);
			isBack = false;
		} else if (mWebView.canGoBack() && !isError) {
			if(from!=FROMDIAGNOSIS)
			{
				mWebView.goBack();
			}else
			{
				// Current index 1 means the previous entry is the POST entry page, so it is
				// re-posted with its body instead of going back.
				if(mOpenUrl!=null&&postData!=null&&mWebView.copyBackForwardList().getCurrentIndex()==1)//入口页是POST请求时，退回入口页需重新提交参数
				{
					mWebView.postUrl(mOpenUrl, postData);
				}else
				{
					mWebView.goBack();
				}
			}
			
		} else {
			this.finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is skipped for back, so the default finish never runs; all back handling
		// goes through the dialog or back().
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 表示按返回键
			if (urlNewInquiry != null && urlNewInquiry.equals(ChooseInquiryActivity.NEW_INQUIRY_URL)) {
				dialogUtil.showCustomDialog();
			}else if(urlNewInquiry != null && urlNewInquiry.equals(ChooseInquiryActivity.INQUIRY_LIST_URL)) {
				if(!isOpen){
					back();
				}else{
					dialogUtil.showCustomDialog();
				}
			} else {
				back(); // //后退
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	/**
	 * Public re-fetch of the member list; it stops any running fetch and uses the no-argument
	 * ShowUserCallBack and the two-argument task constructor.
	 */
	public void loadUserInfo() {
		if (showTask != null) {
			showTask.setStopped(true);
		}
		showTask = new AsyncNetWorkTask(new ShowUserCallBack(),
				PERSONSHOW + "&uid=" + BaseConfigration.UID);
		showTask.execute();
	}

	/**
	 * Holds one member tile's views and raw nickname; the title wording is added in
	 * setmTopTitleByUrlId.
	 */
	private static class TopHeadItem {
		private RelativeLayout member;
		private ImageView mask;
		private ImageView selected;
		private String title;

		public TopHeadItem(RelativeLayout member, ImageView mask,
				ImageView selected, String title) {
			this.member = member;
			this.mask = mask;
			this.selected = selected;
			this.title = title;
		}

		public RelativeLayout getMember() {
			return member;
		}

		public ImageView getMask() {
			return mask;
		}

		public ImageView getSelected() {
			return selected;
		}

		public String getTitle() {
			return title;
		}
	}

	@Override
	public void showUserCallback(int errorCode) {
		showLogInfo();
	}
	
	public void gotoPhysical(){
		MobClickAgentUtil.onEvent(WebViewActivity.this, "webview_goto_physical");
		Intent intent = new Intent(this,PhysicalTestInfoActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
		finish();
	}
	
	/**
	 * Does nothing before init has set mEditBtn; otherwise it resets the button and toggles the
	 * page list back.
	 */
	public void cancelEdit() {
		if (mEditBtn != null) {
			mEditBtn.setText("编辑");
			mEditBtn.setSelected(false);
			mWebView.loadUrl("javascript:window.toggleShow()");
		}
	}

	@Override
	public void onSuccess(byte[] result, int type) {
		if(type==STORAGEADDTYPE){
			try {
				String s = new String(result, "utf-8");
				JsonParser parser = new JsonParser();
				JsonElement element = parser.parse(s);
				JsonObject json = element.getAsJsonObject();
				String code = json.get("code").getAsString();
				if ("ok".equals(code)||"exist".equals(code)) {
					JsonElement content = json.get("content");
					JsonObject contentObject = content.getAsJsonObject();
					storageCollectId = contentObject.get("id").getAsString();
					mStorageBtn.setText("已收藏");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
			}
		}else if(type==STORAGEDELETETYPE)
		{
			try {
				String s = new String(result, "utf-8");
				deleteId = storageCollectId;
				storageCollectId = "0";
				mStorageBtn.setText("收藏");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		
	}

	@Override
	public void onFailure(Throwable error, int type) {
	}
	
	/**
	 * The current URL goes with the login request.
	 */
	private void gotoLogin(){
		Intent intent = new Intent(this,LoginActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("from", FROMSCHEME);
		bundle.putString("url",mCurrentUrl);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if(requestCode == Pay.REQUEST_CODE){
				if (resultCode == RESULT_OK) {
					String result = data.getExtras().getString("pay_result");
					/**
					 * result : success 支付成功 fail 支付失败
					 */
					if (result.equals("fail")) {
						Toast.makeText(this, "调用微信支付失败", Toast.LENGTH_SHORT).show();
					} else {
						if (result.equals("success")) {
							Pay.INSTANCE.callback();
						}
					}

				}
			}else{
				mWebView.loadUrl(JSInvoker.imagePicked(data));
			}
		}
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
