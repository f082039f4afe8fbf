/*
 * Hosts a CustomWebView that loads the URL from the "open_url" extra and exposes a JSInvoker
 * bridge to page scripts. Back presses go through web history before the screen closes. Page
 * scripts report results through JSCallback, which can return data to the caller and finish.
 * Activity results for file choosing, image picking and payment are passed back into the page or
 * the Pay object. A buy-medicine button appears only for diagnosis pages whose URL carries an
 * order id, and it opens the medicine purchase screen with that id. The activity registers with
 * the application on create; on destroy it unregisters and tears the web view down.
 */
package com.evrovan.zhongyibang.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.callback.JSCallback;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.javascript.JSInvoker;
import com.evrovan.zhongyibang.widgets.CustomWebView;
import com.evrovan.zhongyibang.pay.Pay;
import com.zenmerix.patient.R;

public class BaseWebViewActivity extends ActionBarActivity implements JSCallback, View.OnClickListener {

    /**
     * Set false in init and true once destroy has released the web view.
     */
    protected boolean isFinished;
    protected CustomWebView mWebView;

    /**
     * Pending file chooser callback from the web view; it is answered in onActivityResult and then
     * cleared.
     */
    private ValueCallback<Uri> mUploadMessage;


    public static final int EDITDOCTOR = 0; // 修改/添加 在线医生
    public static final int REGISTDOCTOR = 1;// 注册在线医生
    public static final int APPEALORDER = 2; // 申诉订单

    public static final String EDITDOCTORPARAMS = "editparams";
    public static final String APPEALPARAMS = "appealparams";

    // 展示webview进度条
    private RelativeLayout mProgressBarContainer;
    private View mProgressBar;

    public static final int FILECHOOSER_RESULTCODE = 1;
    protected View mBack;
    private TextView mTitleBar;
    private Button mBuyMedicineBtn;
    /**
     * Order id cut from the loaded URL in loadUrl; it stays null for other pages.
     */
    private String mOrderId = null;

    public void setValueCallback(ValueCallback<Uri> mUploadMessage) {
        this.mUploadMessage = mUploadMessage;
    }

    /**
     * activity base构建
     */
    @SuppressLint("JavascriptInterface")
    protected void init() {
        isFinished = false;

        mWebView = (CustomWebView) findViewById(R.id.webview);
        mProgressBarContainer = (RelativeLayout) findViewById(R.id.progress_r1);
        mProgressBar = findViewById(R.id.progress_bar);
        mTitleBar = (TextView) findViewById(R.id.title);
        // The parent context set here is cleared again in destroy.
        mWebView.setParentContext(this);
        mWebView.init(mProgressBarContainer, mProgressBar, mTitleBar);

        // 在webview的UserAgent后面加上version
        String ua = mWebView.getSettings().getUserAgentString();
        mWebView.getSettings().setUserAgentString(ua + " zhongyibang " + BaseConfigration.VERSION);

        mBuyMedicineBtn = (Button) findViewById(R.id.buy_medicine);
        mBuyMedicineBtn.setOnClickListener(this);
        // Registered under the name "JSInvoker", the same name destroy removes.
        mWebView.addJavascriptInterface(new JSInvoker(this, mWebView), "JSInvoker");

        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    /**
     * 点击后退按钮
     */
    protected void back() {
        // Shared by the back view and the hardware back key; the screen closes only when the web
        // view has no history left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the left-in/right-out transition to every close, including those from back() and
        // JSCallback.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    protected void initContentView() {
        setContentView(R.layout.activity_base_web_view);

        init();
        String url = getIntent().getStringExtra("open_url");
        loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();
        ZhongYiBangApplication.getInstance().addActivities(this);
    }

    /**
     * Example: HTML_HOST + "/zhongyibang/diagnosis?a=1&id=42" splits into the diagnosis URL and
     * "42", so the button shows and the order id is "42". A URL without "&id=" yields one piece
     * and hides the button. If "&id=" appears twice, only the text between the first and second
     * occurrence becomes the id. A null URL loads nothing.
     */
    protected void loadUrl(String url) {
        if (url != null) {
            String[] urlStr = url.split("&id=");
            String buyWeb = urlStr[0];
            if (urlStr.length < 2 || !buyWeb.contains(BaseConfigration.HTML_HOST+"/zhongyibang/diagnosis")) {
                mBuyMedicineBtn.setVisibility(View.GONE);
            } else {
                mBuyMedicineBtn.setVisibility(View.VISIBLE);
                mOrderId = urlStr[1];
            }
            mWebView.loadUrl(url);
        }
    }

    /**
     * Detaches the parent context and the JS bridge before destroying the view, so page scripts no
     * longer reach this activity. When the web view was never created, only the flag is set.
     */
    public void destroy() {
        if (mWebView != null) {
            mWebView.setParentContext(null);
            mWebView.removeJavascriptInterface("JSInvoker");
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        isFinished = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroy();
        ZhongYiBangApplication.getInstance().removeActivities(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whenever a chooser callback is pending it gets an answer: null on cancel or missing
        // data. It is then cleared so the next chooser starts fresh.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            Uri result = (data == null || resultCode != RESULT_OK) ? null
                    : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == JSInvoker.IMAGEPICK && resultCode == RESULT_OK && data != null) {
            // JSInvoker turns the picked image data into a URL that is loaded back into the page.
            mWebView.loadUrl(JSInvoker.imagePicked(data));
        } else if (requestCode == Pay.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // The payment activity's answer for a consult bought from this page, as in WebViewActivity.
            if ("success".equals(data.getStringExtra("pay_result"))) {
                Pay.INSTANCE.callback();
            } else {
                // Any result other than "success" is reported with a toast saying the WeChat
                // payment call failed.
                Toast.makeText(this, "调用微信支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void JSCallback(int requestCode, Object... obj) {
        switch (requestCode) {
            case EDITDOCTOR:
                Intent intent = new Intent();
                intent.putExtra(EDITDOCTORPARAMS, (String)obj[0]);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case REGISTDOCTOR:

                break;
            case APPEALORDER:
                Intent in = new Intent();
                setResult(RESULT_OK, in);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The super call is skipped, so the activity's default back handling does not run and
        // back() alone decides between web history and finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_medicine:
                // mOrderId is whatever loadUrl last extracted; the button is visible only on pages
                // where it was set.
                Intent intent = new Intent(this, MedicineBuyingActivity.class);
                intent.putExtra("order_id", mOrderId);
                startActivity(intent);
                break;
        }
    }
}
