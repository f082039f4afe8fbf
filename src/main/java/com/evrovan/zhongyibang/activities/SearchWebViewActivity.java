/*
 * Shows search results in a web view, with its own search box. initContentView sets the layout,
 * calls init, reads the extras (host URL, query parameter name defaulting to "word", hint,
 * suggestion type, start URL) and loads the start URL. Touching the box enters suggestion mode
 * (isSuggShow true): the web view is hidden and the quit button shown. gotoSearch or gotoQuit
 * leave that mode and show the web view again. Suggestion requests are sent only in that mode and
 * only when a suggestion type was given. CustomWebViewClient resets the box when each page starts
 * and copies the page title to the title bar when it finishes.
 */
package com.evrovan.zhongyibang.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.zhongyibang.adapter.DefaultSuggAdapter;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.MSZYResponseCallBack;
import com.evrovan.zhongyibang.callback.ResponseCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.DefaultSugg;
import com.evrovan.zhongyibang.utils.DefaultGsonUtil;
import com.umeng.analytics.MobclickAgent;
import com.zenmerix.patient.R;

import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchWebViewActivity extends BaseWebViewActivity implements ResponseCallBack {
    /**
     * Unlike SearchActivity, reqtype is left off here; onTextChanged appends it from suggType for
     * each request.
     */
    private static String SUGGHOST = BaseConfigration.HOST
            + "/tcm_sugg/?mid=" + BaseConfigration.MID
            + "&ver=" + BaseConfigration.VERSION + "&os=android&uid_type=0";
    private ImageButton mDelete;
    private Button mQuitBtn;
    private EditText mSearchQuery;
    private ListView mSugg;
    private TextView mTitleBar;
    private String suggType;
    private ArrayList<DefaultSugg> suggs;
    private DefaultSuggAdapter adapter;
    private AsyncNetWorkTask task;
    /**
     * True while in suggestion mode; it gates both the touch handler and suggestion requests.
     */
    private boolean isSuggShow;
    /**
     * Name of the query parameter appended to hostUrl; defaults to "word" when the extra is
     * missing.
     */
    private String queryName;
    private InputMethodManager imm;
    /**
     * From the "host_url" extra; gotoSearch does nothing while it is null.
     */
    private String hostUrl;

    @Override
    @SuppressLint("JavascriptInterface")
    protected void init() {
        super.init();
        mTitleBar = (TextView) findViewById(R.id.title);
        mSearchQuery = (EditText) findViewById(R.id.searchquery);
        mSearchQuery.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a touch-down outside suggestion mode switches modes; returning false lets
                // the EditText still handle the touch (focus, cursor).
                if (event.getAction() == MotionEvent.ACTION_DOWN && !isSuggShow) {
                    showSugg();
                }
                return false;
            }
        });
        mSugg = (ListView) findViewById(R.id.sugg);
        suggs = new ArrayList<DefaultSugg>();
        adapter = new DefaultSuggAdapter(suggs, this);
        mSugg.setAdapter(adapter);
        mSugg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
                if (position < suggs.size()) {
                    DefaultSugg selected = suggs.get(position);
                    String query = selected.getContent();
                    gotoSearch(query);
                }
            }
        });

        mQuitBtn = (Button) findViewById(R.id.search);
        mQuitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoQuit();
            }
        });
        mSearchQuery.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Outside suggestion mode, text changes (such as the setText("") in onPageStarted)
                // send no request and leave the delete button as it is.
                if (isSuggShow && suggType != null) {
                    String suggLink = SUGGHOST;

                    suggLink += "&reqtype=" + suggType;
                    if (s != null) {
                        String query = s.toString();
                        if ("".equals(query)) {
                            // mDelete is assigned later in init, but this watcher first runs on a
                            // text change after init returns.
                            mDelete.setVisibility(View.GONE);
                            if (task != null) {
                                task.setStopped(true);
                            }
                            if (mSugg.isShown()) {
                                suggs.clear();
                                adapter.notifyDataSetChanged();
                                mSugg.setVisibility(View.GONE);
                            }
                        } else {
                            mDelete.setVisibility(View.VISIBLE);
                            if (task != null) {
                                task.setStopped(true);
                            }
                            try {
                                // For example, suggType "t" and query "a b" give SUGGHOST +
                                // "&reqtype=t&querystr=a+b".
                                suggLink += "&querystr="
                                        + URLEncoder.encode(query, "utf-8");
                                task = new AsyncNetWorkTask(
                                        new MSZYResponseCallBack(
                                                SearchWebViewActivity.this),
                                        suggLink, AsyncNetWorkTask.GET, 0);
                                task.execute();
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSearchQuery.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Unlike SearchActivity, Enter also searches with empty text, which loads
                    // hostUrl + "&word=" when queryName is "word".
                    if (mSearchQuery.getText() != null) {
                        String query = mSearchQuery.getText().toString();
                        gotoSearch(query);
                    }
                    ret = true;
                }
                return ret;
            }
        });
        mDelete = (ImageButton) findViewById(R.id.delete);
        mDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSearchQuery.setText("");
            }
        });

        // The client keeps this activity so it can reach its views on page events.
        mWebView.setWebViewClient(new CustomWebViewClient(this));
        // Used by gotoSearch and gotoQuit to hide the keyboard for the search box.
        imm = (InputMethodManager) getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void gotoSearch(String query) {
        // Both a query and hostUrl are required; otherwise the screen stays in its current mode.
        if (query != null && hostUrl != null) {
            if (task != null) {
                task.setStopped(true);
            }
            // Suggestion mode ends before loading, so the setText("") in onPageStarted sends no
            // suggestion request.
            isSuggShow = false;
            mSugg.setVisibility(View.GONE);
            mQuitBtn.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            try {
                String title = URLEncoder.encode(query, "utf-8");
                // For example, hostUrl H, queryName "word" and query "a b" load H + "&word=a+b".
                String url = hostUrl + "&" + queryName + "=" + title;
                mWebView.loadUrl(url);
                imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Leaves suggestion mode without searching: stops the request, empties the list and shows the
     * current page again.
     */
    private void gotoQuit() {
        if (task != null) {
            task.setStopped(true);
        }
        isSuggShow = false;
        suggs.clear();
        adapter.notifyDataSetChanged();
        mSugg.setVisibility(View.GONE);
        mQuitBtn.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);
    }

    /**
     * Enters suggestion mode; the list itself appears only once onSuccess gets a non-empty reply.
     */
    private void showSugg() {
        isSuggShow = true;
        mQuitBtn.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_search_web_view);
        // init must run first because the hint below is set on mSearchQuery, which init looks up.
        init();
        Intent intent = getIntent();
        hostUrl = intent.getStringExtra("host_url");
        // SearchActivity sends no "queryname" extra, so searches started from there use "word".
        queryName = intent.getStringExtra("queryname");
        if(queryName == null) {
            queryName = "word";
        }
        String hint = intent.getStringExtra("search_web_view_hint");
        if(hint != null) {
            mSearchQuery.setHint(hint);
        }
        suggType = intent.getStringExtra("search_web_view_sugg");
        String url = intent.getStringExtra("open_url");

        // The start URL is handed to the base class's loadUrl.
        loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void JSCallback(final int command, final Object... args) {
        super.JSCallback(command, args);
    }

    @Override
    public void onSuccess(Object data, int requestCode) {
        // There is no isAlive-style check here, so a reply after leaving suggestion mode can still
        // show the list; parsing matches SearchActivity's.
        if (data != null) {
            JsonObject obj = (JsonObject) data;
            suggs.clear();
            JsonArray lists = obj.get("content").getAsJsonArray();
            for (JsonElement elem : lists) {
                obj = elem.getAsJsonObject();
                String content = DefaultGsonUtil.getAsString(obj, "keyword", "");
                String subContent = DefaultGsonUtil.getAsString(obj, "type", "");
                DefaultSugg sugg = new DefaultSugg(content, subContent);
                suggs.add(sugg);
            }
            adapter.notifyDataSetChanged();
            if (suggs.size() > 0) {
                mSugg.setVisibility(View.VISIBLE);
            } else {
                mSugg.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFailure(Throwable e, int requestCode) {

    }

    /**
     * Static nested class holding an explicit reference to the activity; being nested, it can
     * reach the activity's private views.
     */
    private static class CustomWebViewClient extends WebViewClient {

        private SearchWebViewActivity parent;

        public CustomWebViewClient(SearchWebViewActivity activity) {
            parent = activity;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Network images are blocked while the page loads and unblocked in onPageFinished, so
            // text can render first.
            parent.mWebView.getSettings().setBlockNetworkImage(true);
            // Clears the box for each new page; since isSuggShow is false by then, the resulting
            // text change sends no request.
            parent.mSearchQuery.setText("");
            parent.mSugg.setVisibility(View.GONE);
            parent.mDelete.setVisibility(View.GONE);
            parent.mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error replaces the page with the bundled error page.
            view.loadUrl("file:///android_asset/html/error.html");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String title = view.getTitle();
            if (title != null) {
                // Keeps the previous title bar text when the page has no title.
                parent.mTitleBar.setText(title);
            }
            parent.mWebView.getSettings().setBlockNetworkImage(false);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPageEnd/onPause here pair with onPageStart/onResume below for page-level analytics.
        MobclickAgent.onPageEnd("SearchWebViewActivity");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SearchWebViewActivity");
        MobclickAgent.onResume(this);
    }

}
