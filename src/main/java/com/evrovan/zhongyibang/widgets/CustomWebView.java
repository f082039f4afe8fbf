/*
 * Sets up a WebView for a host activity: init wires JavaScript, DOM storage, a progress bar whose
 * width follows the load, and the title bar. File inputs in a page go through chooseFile, which
 * needs setParentContext to have been called first; the host is handed the callback through
 * setValueCallback and starts the picker for FILECHOOSER_RESULTCODE.
 */
package com.evrovan.zhongyibang.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.zhongyibang.activities.BaseWebViewActivity;

/**
 * The WebView of BaseWebViewActivity: JavaScript on, load progress in the progress bar, the page
 * title in the title bar, and file inputs answered through the parent's file chooser.
 */
public class CustomWebView extends WebView {

    /**
     * Null until setParentContext; without it every file request is answered with no file.
     */
    private BaseWebViewActivity parent;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentContext(BaseWebViewActivity parent) {
        this.parent = parent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init(final RelativeLayout progressContainer, final View progressBar, final TextView titleBar) {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress >= 100) {
                    progressContainer.setVisibility(View.GONE);
                } else {
                    progressContainer.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                    // Bar width is a share of the container: at 30 percent of a 400 pixel
                    // container it is 120 pixels.
                    params.width = progressContainer.getWidth() * newProgress / 100;
                    progressBar.setLayoutParams(params);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleBar.setText(title);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                chooseFile(new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri value) {
                        // A null pick becomes a null array, which tells the page no file was
                        // chosen.
                        filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
                    }
                });
                // Returning true means this code now owns the callback and must answer it.
                return true;
            }
        });
    }

    private void chooseFile(ValueCallback<Uri> callback) {
        if (parent == null) {
            callback.onReceiveValue(null);
            return;
        }
        parent.setValueCallback(callback);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Only images are offered to the picker.
        intent.setType("image/*");
        parent.startActivityForResult(Intent.createChooser(intent, null), BaseWebViewActivity.FILECHOOSER_RESULTCODE);
    }
}
