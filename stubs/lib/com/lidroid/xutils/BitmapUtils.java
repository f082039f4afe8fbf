package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for xUtils' BitmapUtils (not served by a registry): shows the loading drawable, fetches
 * the picture over HTTP in the background and shows it, or the failure drawable.
 */
public class BitmapUtils {

    public BitmapUtils(Context context) {
    }

    /**
     * Unlike xUtils, nothing is cached in memory or on disk and the picture is decoded at full
     * size, so every call downloads it again.
     */
    public void display(final ImageView view, final String uri, final BitmapDisplayConfig config) {
        if (config.getLoadingDrawable() != null) {
            view.setImageDrawable(config.getLoadingDrawable());
        }
        view.setTag(uri);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(uri).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (uri == null || !uri.equals(view.getTag())) {
                    return;
                }
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else if (config.getLoadFailedDrawable() != null) {
                    view.setImageDrawable(config.getLoadFailedDrawable());
                }
            }
        }.execute();
    }
}
