/*
 * Hosts a registration web page and lets that page set an avatar. The page calls JSCallback with
 * UPLOADIMAGE and a JavaScript function path, which opens the gallery. The picked image is cropped
 * to 200x200 into imguri, read back by AsyncIOTask, and posted as binary data in onIOComplete.
 * onSuccess then calls the page's function with the returned head_url. When the screen is launched
 * with FROM set to FROMLOGIN, the title-right view is shown and tapping it logs out.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.android.camera.CropImageIntentBuilder;
import com.google.gson.JsonObject;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncIOTask;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.JSCallback;
import com.evrovan.zhongyibang.callback.MSZYResponseCallBack;
import com.evrovan.zhongyibang.callback.ResponseCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.DefaultGsonUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.zenmerix.patient.R;

import java.io.File;

import org.json.JSONObject;

public class RegisterWebViewActivity extends BaseWebViewActivity implements
		JSCallback, ResponseCallBack, AsyncIOTask.Callback, View.OnClickListener {

	/**
	 * Upload endpoint for the head picture. The uid is appended in onIOComplete, and the body is
	 * the raw image bytes.
	 */
	private static final String PERSONHEADICONMAIN = BaseConfigration.PERSONALCENTER
			+ "/tcm/?mid="
			+ BaseConfigration.MID
			+ "&ver="
			+ BaseConfigration.VERSION
			+ "&op=zyb_up_headpic&content_type=binary&app=zyb&os=android";
	/**
	 * Serves as both the JavaScript request code and the network request code, so onSuccess
	 * matches upload replies by it.
	 */
	private static final int UPLOADIMAGE = 0;
	private static final String IMGNAME = "registuser.jpg";
	// Apart from the page's picture pick (JSInvoker.IMAGEPICK) and file chooser (1).
	private static final int SYSTEM_ALBUM_REQUESTCODE = 3;
	private static final int SYSTEM_CROP_REQUESTCODE = 4;

	public static final int IMAGEPICK = 0;

	/**
	 * Dotted path of the page function that receives the uploaded picture's URL. It is replaced by
	 * whatever name the page passes.
	 */
	private String imgPickMethod = "setAvatar";
	
	public static final String FROM = "from";
	public static final int FROMNORMAL = 0;
	public static final int FROMLOGIN = 1;
	private int from ;
	
	private TextView mTopRight;

	private AsyncIOTask ioTask;// 读取本地图片的异步io线程
	private Uri imguri;
	private AsyncNetWorkTask uploadImageTask;// 上传图片的异步网络请求线程

	@Override
	protected void init() {
		super.init();
		
		mTopRight= (TextView) findViewById(R.id.title_right);
		mTopRight.setOnClickListener(this);
		
		// Crop output and upload input share this one file. The app's own data directory is used
		// when getExtenalFilePath returns null.
		File file = ZhongYiBangUtil.getExtenalFilePath(
				Environment.DIRECTORY_PICTURES, "zhongyibang", IMGNAME);
		if (file != null) {
			imguri = Uri.fromFile(file);
		} else {
			imguri = Uri.fromFile(new File("/data/data/" + getPackageName(),
					IMGNAME));
		}
	}
	
	@Override
    protected void initContentView() {
		setContentView(R.layout.activity_register_web_view);
		init();
		
		// init() must run first, because it sets mTopRight. FROMLOGIN shows the logout control; a
		// missing extra means FROMNORMAL.
		from= getIntent().getIntExtra(FROM, FROMNORMAL);
		if (from==FROMLOGIN) {
			mTopRight.setVisibility(View.VISIBLE);
		}
		
		String url = getIntent().getStringExtra("open_url");
		loadUrl(url);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void JSCallback(int requestCode, Object... obj) {
		if (requestCode == UPLOADIMAGE) {
			// 处理js摄图函数，启动相册挑选图片
			imgPickMethod = (String) obj[0];
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, SYSTEM_ALBUM_REQUESTCODE);
		}

	}

	@Override
	public void onIOComplete(byte[] data, int request) {
		if (uploadImageTask != null) {
			// Any earlier upload task is marked stopped before a new one replaces it.
			uploadImageTask.setStopped(true);
		}
		uploadImageTask = new AsyncNetWorkTask(
				new MSZYResponseCallBack(this), PERSONHEADICONMAIN + "&uid="
						+ BaseConfigration.UID, AsyncNetWorkTask.POST,
				UPLOADIMAGE);
		uploadImageTask.setConnectTimeOut(5000);
		uploadImageTask.setReadTimeOut(10000);
		uploadImageTask.setPostData(data);
		uploadImageTask.execute();
	}

	@Override
	public void onSuccess(Object data, int requestcode) {
		if (data != null) {
			// Expects the callback to deliver a Gson JsonObject; a null reply is ignored.
			JsonObject obj = (JsonObject) data;
			if (requestcode == UPLOADIMAGE) {
				
				String code = DefaultGsonUtil
						.getAsString(obj, "code", null);
				if ("ok".equals(code)) {
					String head_url = DefaultGsonUtil.getAsString(obj,
							"head_url", null);
					if (imgPickMethod != null && head_url != null) {
						// For example, with imgPickMethod "a.b" and head_url h, this loads
						// javascript:window["a"]["b"]("h"), with both the URL and each path part
						// quoted as JSON string literals.
						mWebView.loadUrl("javascript:" + jsMember(imgPickMethod)
								+ "(" + JSONObject.quote(head_url) + ")");
					}
				}
				
				
				
			}
		}

	}

	/**
	 * Splits on dots and indexes from window, so "setAvatar" becomes window["setAvatar"]. An empty
	 * segment, as in "a..b", becomes [""].
	 */
	private static String jsMember(String path) {
		StringBuilder sb = new StringBuilder("window");
		for (String part : path.split("\\.")) {
			sb.append('[').append(JSONObject.quote(part)).append(']');
		}
		return sb.toString();
	}

	@Override
	public void onFailure(Throwable error, int requestcode) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SYSTEM_ALBUM_REQUESTCODE) {
			if (resultCode == RESULT_OK) {
				// The gallery returns the picked image's URI, which becomes the crop source.
				Uri uri = data.getData();
				gotoCrop(uri);
			}
		} else if (requestCode == SYSTEM_CROP_REQUESTCODE) {
			if (resultCode == RESULT_OK) {
				// 剪切图片返回
				if (ioTask != null) {
					ioTask.setStopped(true);
				}
				// Reads the cropped file back from imguri; the bytes arrive in onIOComplete, which
				// starts the upload.
				ioTask = new AsyncIOTask(this,
						imguri);
				ioTask.execute();
			}
		}
	}

	// 启动裁剪界面
	private void gotoCrop(Uri uri) {
		// Crops to 200x200 and writes the result to imguri. The intent is redirected to
		// ZhongYiBangCropImage, and its result comes back under SYSTEM_CROP_REQUESTCODE.
		CropImageIntentBuilder intentBuilder = new CropImageIntentBuilder(200,
				200, imguri);
		intentBuilder.setOutlineColor(0xFF03A9F4);
		intentBuilder.setSourceImage(uri);
		Intent intent = intentBuilder.getIntent(RegisterWebViewActivity.this);
		intent.setClass(RegisterWebViewActivity.this,
				ZhongYiBangCropImage.class);
		startActivityForResult(intent, SYSTEM_CROP_REQUESTCODE);
	}

	@Override
	public void onClick(View v) {
	// This view is shown only for FROMLOGIN, so logout can be reached only in that mode.
	if (v == mTopRight) {
		ZhongYiBangUtil.LogOut(ZhongYiBangApplication.getInstance().getApplicationContext());
	}	
	}

}
