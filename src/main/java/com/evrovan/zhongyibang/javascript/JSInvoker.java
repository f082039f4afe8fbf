/*
 * Exposes @JavascriptInterface methods to pages in a WebView and turns each action name into a
 * call on the hosting Activity. Many handlers post a Runnable to webView so the host's methods run
 * on the UI thread, since bridge calls arrive on a background thread. Each handler checks the
 * host's type with instanceof and does nothing when it does not match. The answers to "imagepick"
 * go back to the page through imagePicked, which builds a javascript: URL for the host to load
 * after ImagePickerActivity returns with request code IMAGEPICK. openIM, also used from outside,
 * chooses between ChooseInquiryActivity and the chat screen.
 */
package com.evrovan.zhongyibang.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.activities.ChooseInquiryActivity;
import com.evrovan.zhongyibang.activities.CommonWebViewActivity;
import com.evrovan.zhongyibang.activities.ImagePickerActivity;
import com.evrovan.zhongyibang.activities.LocateDoctorActivity;
import com.evrovan.zhongyibang.activities.PatientConsultIMActivity;
import com.evrovan.zhongyibang.activities.RegisterWebViewActivity;
import com.evrovan.zhongyibang.activities.ShiFangFormActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.dialogs.BuyServiceDialog;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.models.ConsultMemberManager;
import com.zenmerix.patient.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class JSInvoker {

	/**
	 * Used to post work to the UI thread.
	 */
	private WebView webView;
	/** The request code of "imagepick" in every host. */
	public static final int IMAGEPICK = 0;

	private Activity activity;
	
	public JSInvoker(Activity webViewActivity, WebView webView){
		activity = webViewActivity;
		this.webView = webView;
	}
	
	/**
	 * Handles the actions that carry no parameters; "update" and "reload" both call loadUserInfo,
	 * and unknown names are ignored.
	 */
	@JavascriptInterface
    public void action(String action) {
		if("update".equals(action)){
			webView.post(new Runnable() {
                @Override
                public void run() {
                	if(activity instanceof WebViewActivity){
                		((WebViewActivity)activity).loadUserInfo();
                	}
                }
			});
		}else if("goForConstitution".equals(action)){
			webView.post(new Runnable() {
                @Override
                public void run() {
                	if(activity instanceof WebViewActivity){
                		((WebViewActivity)activity).gotoPhysical();
                	}
                }
			});
		}else if("cancelEdit".equals(action)){
			webView.post(new Runnable() {
                @Override
                public void run() {
                	if(activity instanceof WebViewActivity){
                		((WebViewActivity)activity).cancelEdit();
                	}
                }
			});
		}else if("reload".equals(action)){
			webView.post(new Runnable() {
                @Override
                public void run() {
                	if(activity instanceof WebViewActivity){
                		((WebViewActivity)activity).loadUserInfo();
                	}
                }
			});
		}
	}
	
	/**
	 * The page chooses this overload by passing two arguments; params is usually a JSON object. A
	 * parse error in collect, share or feedback leaves the bridge call as an exception, while
	 * goToDoctor, buy and consulting catch and log it.
	 */
	@JavascriptInterface
	public void action(String action, final String params) {
		if ("gps".equals(action)) {
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (activity instanceof LocateDoctorActivity) {
						((LocateDoctorActivity) activity).gps(params);
					}
				}
			});
		}else if("collect".equals(action)) {
			JsonParser parser = new JsonParser();
			// Expects the keys id, type and collectId; only id is URL-encoded in UTF-8 before it
			// reaches the host.
			JsonObject obj = parser.parse(params).getAsJsonObject();
			String id = "";
			try {
				id = URLEncoder.encode(obj.get("id").getAsString(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			final String id_final = id;
			// Gson's get returns null for a missing key, so a missing type or collectId throws
			// NullPointerException here.
			final String type = obj.get("type").getAsString();
			final String collectId =  obj.get("collectId").getAsString();
			Log.d("collectId2", collectId+"");
			
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (activity instanceof CommonWebViewActivity) {
						((CommonWebViewActivity) activity).setStorageParams(type, id_final, collectId);
					}
				}
			});
		}else if("share".equals(action)) {
			JsonParser parser = new JsonParser();
			JsonObject obj = parser.parse(params).getAsJsonObject();
			final String shareTitle = obj.get("title").getAsString();
			final String shareContent = obj.get("content").getAsString();
			final String shareImg =  obj.get("imgUrl").getAsString();
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (activity instanceof CommonWebViewActivity) {
						((CommonWebViewActivity) activity).setShareParams(shareTitle, shareContent, shareImg);
					}
				}
			});
		}else if ("goToDoctor".equals(action)) {
			try {
				// Null or empty params does nothing.
				if(params==null||"".equals(params)) {
					
				}else {
					JsonParser parser = new JsonParser();
					JsonObject obj = parser.parse(params).getAsJsonObject();
					final String word = obj.get("word").getAsString();
					final String wordtype =  obj.get("word_type").getAsString();
					final String city = obj.get("city").getAsString();
					webView.post(new Runnable() {
						@Override
						public void run() {
							if (activity instanceof CommonWebViewActivity) {
								// word goes to the host both raw and URL-encoded, while wordtype
								// and city go only encoded.
								try {
									((CommonWebViewActivity) activity).gotoDoctor(word, URLEncoder.encode(word, "utf-8"), URLEncoder.encode(wordtype, "utf-8"), URLEncoder.encode(city, "utf-8"));
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}
					});
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		} else if("buy".equals(action)){
			JsonParser parser = new JsonParser();
			try{
				JsonElement element = parser.parse(params);
				JsonObject object = element.getAsJsonObject();
				String uid = object.get("uid").getAsString();
				String price = object.get("price").getAsString();
				String name = object.get("name").getAsString();
				String type = object.get("type").getAsString();
				ConsultMember member = ConsultMemberManager.getConsultMemberById(uid);
				// A known member whose session type is not 2 goes straight to the session; no
				// member, or session type 2, opens the purchase dialog instead.
				if(member!=null&&member.getSessionType()!=2){
					gotoIM(member);
				}else{
					new BuyServiceDialog(activity, uid, name, price, type).show();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}else if("consulting".equals(action)){
			JsonParser parser = new JsonParser();
			try{
				JsonElement element = parser.parse(params);
				JsonObject object = element.getAsJsonObject();
				String uid = object.get("uid").getAsString();
				String price = object.get("price").getAsString();
				String name = object.get("name").getAsString();
				String type = object.get("type").getAsString();
				ConsultMember member = ConsultMemberManager.getConsultMemberById(uid);
				// A null member makes gotoIM a no-op, so an unknown uid does nothing.
				gotoIM(member);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if("completeInquiry".equals(action)){
			// Returns params to the caller as inquiry_id and closes the host; this runs without
			// posting to webView.
			Intent intent = new Intent();
			intent.putExtra("inquiry_id", params);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}else if("imagepick".equals(action)){//选择图片
			Intent intent = new Intent(activity, ImagePickerActivity.class);
			// params names the page's JS callback; it rides through the picker and imagePicked
			// reads it back.
			intent.putExtra("callback", params);
			activity.startActivityForResult(intent, IMAGEPICK);
		}else if("setDisease".equals(action)) {
			if (activity instanceof WebViewActivity) {
				((WebViewActivity) activity).setHabit(params);
			}
		}else if("toast".equals(action)) {
			// Shows params itself as the toast text.
			Toast.makeText(activity, params, Toast.LENGTH_SHORT).show();
		}else if("feedback".equals(action)) {
			JsonParser parser = new JsonParser();
			JsonObject obj = parser.parse(params).getAsJsonObject();
		}
	}
	
	/**
	 * The page asks for a picture as its avatar; uiparam names its JS function for the picture's
	 * URL. A registration page (RegisterWebViewActivity) picks, crops and uploads it.
	 */
	@JavascriptInterface
	public void callappImgUrl(final String uiparam) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				if (activity instanceof RegisterWebViewActivity) {
					((RegisterWebViewActivity) activity).JSCallback(RegisterWebViewActivity.IMAGEPICK, uiparam);
				}
			}
		});
	}
	
	@JavascriptInterface
	public void callprescEffect(String uiparam) {
		
	}
	
	@JavascriptInterface  
    public void editPrescription(final String prescriptionData) {
		webView.post(new Runnable() {
			@Override
            public void run() {
            	Intent intent = new Intent(activity, ShiFangFormActivity.class);  
            	// CLEAR_TOP reuses a ShiFangFormActivity already in the task and clears the
            	// activities above it instead of stacking another.
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	Bundle bundle = new Bundle();
            	bundle.putString("prescriptionData", prescriptionData);
            	intent.putExtras(bundle);
            	activity.startActivity(intent);
            	activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
		});
	}
	
	@JavascriptInterface
	public void collect(final String type, final String id, String collectId) {
		// An empty collectId becomes "0", and other values pass through unchanged.
		final String collectIdTag = "".equals(collectId)?"0":collectId;
		Log.d("collectId1", "" + collectIdTag);
		webView.post(new Runnable() {
			@Override
			public void run() {
				if (activity instanceof CommonWebViewActivity) {
					((CommonWebViewActivity) activity).setStorageParams(type, id, collectIdTag);
				}
			}
		});
	}
	
	/**
	 * The script that hands an "imagepick" answer (ImagePickerActivity's result) to the page: its
	 * callback gets the uploaded picture's URL.
	 */
	public static String imagePicked(Intent data) {
		// Both extras come from the picker's result intent, and callback is the value stored under
		// "callback" when "imagepick" started it.
		String image_url = data.getStringExtra("image_url");
		String callback = data.getStringExtra("callback");
		// 转义后再拼入JS字符串字面量
		String safeImageUrl = image_url == null ? null
				: image_url.replace("\\", "\\\\").replace("'", "\\'");
		// For callback onPick and URL a.png this yields javascript:onPick('a.png');void(0); and
		// void(0) keeps the loaded javascript: URL from replacing the page. A null URL reaches the
		// page as the string 'null'.
		return "javascript:" + callback + "('" + safeImageUrl + "');void(0);";
	}

    /**
     * Opens the session and then finishes the host; a null member does nothing.
     */
    public void gotoIM(ConsultMember member){
		if(member!=null){
			openIM(activity, member);
			activity.finish();
		}
	}

	/**
	 * Opens the member's session from activity: ChooseInquiryActivity or the chat, as above.
	 */
	public static void openIM(Activity activity, ConsultMember member){
			Intent intent;
			// member must not be null. For example, order type 2 with session type 1 goes to
			// ChooseInquiryActivity, while order type 3 or more, or session type 2, goes to the
			// chat.
			if(member.getOrderType()<3 && member.getSessionType() != 2){
				intent = new Intent(activity,ChooseInquiryActivity.class);
			}else{
				intent = new Intent(activity, PatientConsultIMActivity.class);
			}
			// The target screen reads the member from the "ConsultMember" extra.
			intent.putExtra("ConsultMember", member);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
}
