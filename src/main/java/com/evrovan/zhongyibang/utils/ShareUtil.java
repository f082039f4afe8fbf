/*
 * Shares a title, text, link and image to QQ, QZone, WeChat or WeChat Moments through ShareSDK.
 * The two convenience overloads fill the same ShareParams and differ only in whether the image is
 * a URL or Bitmap data. Both then call the params overload, which maps the type code to a
 * platform. A listener that shows toasts is attached only when the platform client is valid.
 */
package com.evrovan.zhongyibang.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class ShareUtil {

    /**
     * Values accepted as urlShare; any other number leaves platform null and the share call does
     * nothing.
     */
    public static final int QQTYPE = 1;
    public static final int QZONETYPE = 2;
    public static final int WECHATTYPE = 3;
    public static final int MOMTYPE = 4;

    /**
     * 分享图片链接
     * 
     * @param urlShare 1分享到QQ，2分享到QQ空间，3分享到微信，4分享到朋友圈
     */
    public static void share(Activity activity, String title, String content, String url,
            String img, int urlShare) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setImageUrl(img);
        sp.setUrl(url);
        sp.setTitleUrl(url);
        sp.setTitle(title);
        sp.setText(content);
        sp.setShareType(4);

        share(activity, sp, urlShare);
    }

    /**
     * 分享bitmap
     * 
     * @param urlShare 1分享到QQ，2分享到QQ空间，3分享到微信，4分享到朋友圈
     */
    public static void share(Activity activity, String title, String content, String url,
            Bitmap img, int urlShare) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setImageData(img);
        sp.setUrl(url);
        sp.setTitleUrl(url);
        sp.setTitle(title);
        sp.setText(content);
        // Identical to the URL overload apart from setImageData taking the place of setImageUrl.
        sp.setShareType(4);

        share(activity, sp, urlShare);
    }

    public static void share(Activity activity, Platform.ShareParams sp, int urlShare){

        Platform platform = null;
        if (urlShare == QQTYPE) {
            platform = ShareSDK.getPlatform(QQ.NAME);
        } else if (urlShare == QZONETYPE) {
            platform = ShareSDK.getPlatform(QZone.NAME);
        } else if (urlShare == WECHATTYPE) {
            platform = ShareSDK.getPlatform(Wechat.NAME);
        } else if (urlShare == MOMTYPE) {
            platform = ShareSDK.getPlatform(WechatMoments.NAME);
        }

        // When the client is not valid, the share is still attempted but without this listener, so
        // no success or failure toast comes from here.
        if (platform != null && platform.isClientValid()) {
            platform.setPlatformActionListener(new SharePlatformActionListener(activity, urlShare));
            platform.share(sp);

        } else if (platform != null) {
            platform.share(sp);
        }
    }
    
    /**
     * Each share gets its own listener, which holds the activity and type code so it can post
     * toasts back to that activity.
     */
    private static class SharePlatformActionListener implements PlatformActionListener{
        private Activity activity;
        private int type;
        public SharePlatformActionListener(Activity activity, int type){
            this.activity = activity;
            this.type = type;
        }
        
        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            // Errors produce a toast only for the two WeChat types; errors for QQ and QZone pass
            // silently.
            if (type == ShareUtil.WECHATTYPE || type == ShareUtil.MOMTYPE){
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        Toast.makeText(activity, "微信客户端没有安装", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            
        }
        
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
            // Posted with runOnUiThread so the Toast is created on the UI thread whatever thread
            // delivers the callback.
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
                }
            });
            
        }
        
        @Override
        public void onCancel(Platform platform, int action) {
            
        }
    }
}
