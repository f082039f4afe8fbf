package com.evrovan.zhongyibang.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evrovan.zhongyibang.async.AsyncNetWorkTask;

/**
 * An ImageView that shows the picture behind a URL. The bitmap goes through the Callback, when one
 * is set, before it shows; a failure keeps the current drawable. A result for a URL that is no
 * longer this view's is dropped, and an empty URL leaves the placeholder.
 */
public class NetWorkImageView extends ImageView implements AsyncNetWorkTask.Callback {

    private String url;
    private Callback callback;
    private AsyncNetWorkTask task;

    public NetWorkImageView(Context context) {
        super(context);
    }

    public NetWorkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setUrl(String url) {
        if (task != null) {
            task.setStopped(true);
            task = null;
        }
        this.url = url;
        if (url == null || url.isEmpty()) {
            return;
        }
        task = new AsyncNetWorkTask(this, url);
        task.execute();
    }

    @Override
    public void onSuccess(byte[] data, int requestcode) {
        task = null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            onFailure(null, requestcode);
            return;
        }
        if (callback != null) {
            bitmap = callback.onLoadImageFinished(bitmap);
        }
        setImageBitmap(bitmap);
    }

    @Override
    public void onFailure(Throwable e, int requestcode) {
        task = null;
        if (callback != null) {
            callback.onLoadImageFailed();
        }
    }

    public interface Callback {
        Bitmap onLoadImageFinished(Bitmap bitmap);

        void onLoadImageFailed();
    }
}
