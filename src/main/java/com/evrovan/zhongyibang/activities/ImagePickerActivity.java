/*
 * Lets the user pick a picture from ChoicePicActivity or take one with the camera, then uploads it
 * to the server as a binary POST. Large pictures are first scaled down and written to a temp file.
 * On an "ok" reply the returned image URL goes back to the caller with the caller's callback name.
 * Any other outcome only logs and leaves this screen open.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.IOUtil;
import com.evrovan.zhongyibang.consultim.util.ImageUtil;
import com.evrovan.zhongyibang.utils.JsonUtil;
import com.zenmerix.patient.R;

import java.io.File;

import org.json.JSONObject;

public class ImagePickerActivity extends AppCompatActivity {
	public static final String CALLBACK = "callback";
	public static final String IMAGE_URL = "image_url";
	/**
	 * Built once when the class is first loaded, so it carries the UID, MID and VERSION values of
	 * that moment.
	 */
	private static String UPLOAD_IMAGE_URL = BaseConfigration.HOST + "/tcm/?op=yun_file_upload&mid=" + BaseConfigration.MID
	        + "&ver=" + BaseConfigration.VERSION + "&app=mszy&os=android&uid_type=0&uid=" + BaseConfigration.UID 
			+ "&content_type=binary&binary_type=MsgPic&file_suffix=jpg";
	private static final int CODE_ALBUM = 0;
	private static final int CODE_CAMERA = 1;
	
	/**
	 * One file, tmp.jpg, is both the camera output target and the destination of any downsized
	 * image.
	 */
	private String tempPicturePath;
	private String callbackName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_picker);
		
		// Forces the window to full size, whatever the window size the layout or theme would
		// otherwise give.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		tempPicturePath = getLocalPath("tmp.jpg");
		
	    callbackName = getIntent().getStringExtra(CALLBACK);
		
	    findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	    findViewById(R.id.album_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				choicePhoto(false);
			}
		});
	    
	    findViewById(R.id.camera_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
			    Uri tempImageUri = Uri.fromFile(new File(tempPicturePath));
			    getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
			    // The camera app writes straight to tempPicturePath, so on RESULT_OK the picture
			    // is read from that path and not from the returned data.
			    startActivityForResult(getImageByCamera, CODE_CAMERA);
			}
		});
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String picturePath = null;
        // The album branch checks only that data is present, not resultCode, and expects the path
        // in a "pic_path" extra.
        if (requestCode == CODE_ALBUM) {
        	// 从本地选择图片
        	if (data != null) {
        		picturePath = data.getStringExtra("pic_path");
        	}
        } else if (requestCode == CODE_CAMERA && resultCode == RESULT_OK) {
        	// 从相机获取图片
        	picturePath = tempPicturePath;
        }
        
        if (picturePath != null) {
        	// 判断图片的尺寸，若尺寸超过1000X1000, 压缩后保存到指定路径
        	String localPath = picturePath;
        	int[] size = ImageUtil.getImageSize(picturePath);
        	int width = size[0];
        	int height = size[1];
        	// Only a side over 1000 triggers scaling. For example, 3000x2000 is loaded within
        	// 1000x1000 bounds and saved to the temp path, while 800x600 is uploaded as is.
        	if (width > 1000 || height > 1000) {
        		localPath = tempPicturePath;
        		Bitmap bitmap = ImageUtil.loadBitmap(picturePath, width, height, 1000, 1000);
        		ImageUtil.saveBitmap(bitmap, localPath);
        	}
        	
        	byte[] content = IOUtil.readFromFile(new File(localPath));
        	AsyncNetWorkTask netWorkTask = new AsyncNetWorkTask(new AsyncNetWorkTask.Callback() {
	    		public void onSuccess(byte[] allByte, int requestCode) {
					JSONObject json = JsonUtil.parse(allByte);
					if (json != null) {
						try {
							// Only an "ok" code returns a result and closes; a bad code, a parse
							// error or onFailure leaves the activity open so the user can retry.
							if ("ok".equals(json.get("code"))) {
								String url = json.getString("url");
								
								Intent intent = new Intent();
								intent.putExtra(IMAGE_URL, url);
								intent.putExtra(CALLBACK, callbackName);
								setResult(RESULT_OK, intent);
								finish();
							}
						} catch (Exception e) {e.printStackTrace();}
	        		}
				}

	    		public void onFailure(Throwable error, int requestCode) {
	    			Log.d("DEBUG", "upload image fail");
	    		}
			} , UPLOAD_IMAGE_URL, AsyncNetWorkTask.POST);
        	
        	netWorkTask.setPostData(content);
            netWorkTask.execute();
        }
    }
    
    /**
     * Prefers the app's external files directory and falls back to internal storage when it is
     * unavailable.
     */
    private String getLocalPath(String name) {
		File tempDir = getExternalFilesDir(null);
		if (tempDir == null) {
			tempDir = getFilesDir();
		}
		String tempDirPath = tempDir.getAbsolutePath();
		return tempDirPath + "/" + name;
	}
    
    /**
     * ChoicePicActivity is asked for zooming and is expected to return the chosen file path under
     * CODE_ALBUM.
     */
    private void choicePhoto(boolean fromCamra) {
		// 从相册取图
		Intent intent = new Intent(this, ChoicePicActivity.class);
		intent.putExtra("from_camra", fromCamra);
		intent.putExtra("need_zoom", true);
		startActivityForResult(intent, CODE_ALBUM);
	}
}
