/*
 * Base web-view activity that holds per-page state for a collect button, a share button and a
 * bar-shaped load progress indicator. setLoadingProgress widens the bar in proportion to progress
 * and hides it at 100. Between pages, refreshTop clears collect and share state. It also records
 * removed collect ids in deleteIds, so a later setStorageParams shows the plain label for them.
 * setShareParams stores share data and starts an image check task, and share() passes the stored
 * data to ShareUtil. The views are not assigned here, and mStorageBtn, mProgressContainer and
 * mProgressBar are used without null checks, so a subclass must set them first.
 */
package com.evrovan.zhongyibang.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.TestImgCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.utils.ShareUtil;
import com.zenmerix.patient.R;

import java.util.HashSet;

public class CommonWebViewActivity extends ActionBarActivity{
	
	/**
	 * Sentinel that hides the bar; real progress values run from 0 to 100.
	 */
	private static final int PROGRESS_INVISIBLE = -1;
    protected TextView mStorageBtn;
    /** Shows once the page has set share data. */
    protected TextView mShareBtn;
    protected WebView mWebView;
    protected RelativeLayout mProgressContainer;
    protected View mProgressBar;
    protected String storageType;
    protected String storageId;
    protected String storageCollectId;
    protected String deleteId;
    protected HashSet<String> deleteIds = new HashSet<String>();
    protected boolean isError;
    protected String mCurrentUrl;
    private String shareTitle;
    private String shareContent;
    private String shareImage;
    
    /**
     * Set only once the container reports a positive width; until then every call measures again.
     */
    private boolean progressInitFlag = false;
    private int maxWidth;
    private int minWidth;
    /**
     * Pixels per percent. Example: a 1080 px container with minWidth 36 px gives scale 10.44, so
     * progress 50 gives a width of 36 + 522 = 558 px.
     */
    private float scale;
    
    private static final String DEFAULT_SOCIAL_IMAGE = "http://images.example/app/a/200574/zyb_80.png";
    
    private AsyncNetWorkTask testImgTask;
    
    protected void setLoadingProgress(int progress) {
        if (progress == PROGRESS_INVISIBLE) {// 当页面加载完成时，隐藏进度条
        	mProgressContainer.setVisibility(View.GONE);
        	mProgressBar.setVisibility(View.GONE);
        } else {
        	mProgressContainer.setVisibility(View.VISIBLE);
        	mProgressBar.setVisibility(View.VISIBLE);
        	if(!progressInitFlag){
        		maxWidth = mProgressContainer.getWidth();
        		// Before layout the container width is 0, so the display width is used and the
        		// flag stays false so the next call measures again.
        		if(maxWidth <= 0){
        			maxWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        		} else{
        			progressInitFlag = true;
        		}
        		minWidth = DeviceUtil.dip2px(12);
        		scale = (maxWidth - minWidth) / 100.0f;
        	}
        	ViewGroup.LayoutParams params = mProgressBar.getLayoutParams();

        	if(progress < 100){
				params.width = (int) (minWidth + scale * progress);
			}else{
				// At 100 the bar fills the parent, and the recursive call below then hides it.
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			mProgressBar.setLayoutParams(params);

            if (progress >= 100){
            	setLoadingProgress(PROGRESS_INVISIBLE);
            }
        }
    }
    
    protected void refreshStorageParams(){
    	if(mStorageBtn != null && mStorageBtn.isShown()){
        	mStorageBtn.setVisibility(View.GONE);
        }
        storageType = null;
        storageId = null;
        storageCollectId = null;
    }
    
    protected void refreshTop(){
		// Remembers the removed collect id so setStorageParams later shows 收藏 instead of 已收藏 for
		// it.
		if(deleteId != null && !"".equals(deleteId)){
			deleteIds.add(deleteId);
		}
		deleteId = null;
        refreshStorageParams();
        refreshShare();
	}
	
	protected void specialTop(){
		
	}
    
    public void setStorageParams(String type, String id, String storageCollectId){
    	storageType = type;
        storageId = id;
        this.storageCollectId = storageCollectId;
        mStorageBtn.setVisibility(View.VISIBLE);
        // 已收藏 shows only when the collect id is non-null, not "0", and not removed during this
        // activity.
        if(this.storageCollectId != null && !"0".equals(this.storageCollectId) && !deleteIds.contains(this.storageCollectId)){
			mStorageBtn.setText("已收藏");
		}else{
			mStorageBtn.setText("收藏");
		}

    }
    
    private void refreshShare(){
    	shareTitle = "";
    	shareContent = "";
    	shareImage = DEFAULT_SOCIAL_IMAGE;
    	if (mShareBtn != null) {
    		mShareBtn.setVisibility(View.GONE);
    	}
    }

    /**
     * Hands the page's share data to ShareUtil for the platform picked (ShareUtil.QQTYPE and on).
     */
    public void share() {
    	new AlertDialog.Builder(this).setItems(new String[]{"QQ", "QQ空间", "微信", "朋友圈"},
    			new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// which is the 0-based item index, so QQ, QQ空间, 微信 and 朋友圈 become platform types 1
    			// to 4.
    			ShareUtil.share(CommonWebViewActivity.this, shareTitle, shareContent, mCurrentUrl, shareImage, which + 1);
    		}
    	}).show();
    }
    
    public void setShareParams(String title, String content, String image){
    	shareTitle = title;
    	shareContent = content;
    	if (mShareBtn != null) {
    		mShareBtn.setVisibility(View.VISIBLE);
    	}
    	if(image != null && !"".equals(image)){
    		shareImage = image;
    		// The earlier image check is marked stopped before a check for the new image starts.
    		if(testImgTask != null){
    			testImgTask.setStopped(true);
    		}
    		testImgTask = new AsyncNetWorkTask(new TestImgCallBack(this), image, AsyncNetWorkTask.GET, 1);
    		testImgTask.execute();
    	}else{
    		shareImage = DEFAULT_SOCIAL_IMAGE;
    	}
    }
    
    protected void gotoMain() {
		Intent intent = new Intent(this, NewMainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
    
    public void refreshShareImgCallback(){
    	// Reverts the share image to the default; the activity passes itself to TestImgCallBack so
    	// the check can reach this method.
    	shareImage = DEFAULT_SOCIAL_IMAGE;
    }
    
    public void gotoDoctor(String question, String query, String wordType, String contact) {
		// question为原始搜索词，query是编码后拼入URL的搜索词
		Intent intent = new Intent(this, LocateDoctorActivity.class);
		// query, wordType and contact are concatenated without encoding, and contact fills the
		// city parameter.
		intent.putExtra("open_url",
				LocateDoctorActivity.SEARCHURL + "&uid=" + BaseConfigration.UID + "&query=" + query + "&city="
						+ contact + "&word_type=" + wordType);
		intent.putExtra("queryparam", question);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
}
