/*
 * Runs the search entry screen: each change to the query text starts a suggestion request, and the
 * reply arrives in onSuccess, which fills the suggestion list. Pressing Enter, tapping a
 * suggestion or tapping a hint tag all lead to gotoSearch. gotoSearch builds a doctor-list URL and
 * opens SearchWebViewActivity with it, along with the host URL, the suggestion type and the box
 * hint as extras. Before a new request starts, the previous one is marked stopped. isAlive, set in
 * onResume and cleared in onPause, decides whether a suggestion reply may still change the list.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.evrovan.zhongyibang.widgets.FlowLayout;
import com.zenmerix.patient.R;

import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity implements ResponseCallBack {
    /**
     * Suggestion endpoint with reqtype fixed to the doctor suggestion type; onTextChanged appends
     * "&querystr=" with the encoded text for each request.
     */
    private static String SUGG_HOST = BaseConfigration.HOST
            + "/tcm_sugg/?mid=" + BaseConfigration.MID
            + "&ver=" + BaseConfigration.VERSION + "&os=android&uid_type=0&reqtype=mszy_doctor_suggestion";
    /**
     * Base of the doctor-list page; gotoSearch appends "&word=" or "&department=". It is also
     * passed as host_url so the next screen can build its own searches on it.
     */
    private static String DOCTOR_LIST_URL = BaseConfigration.HTML_HOST + "/zhongyibang/doctor/list/department"
            + "?os=android&app=zyb&uid_type=0" + "&mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
            + "&uid=" + BaseConfigration.UID;
    private EditText query;
    private ListView suggestion;
    private ArrayList<DefaultSugg> suggs;
    private DefaultSuggAdapter adapter;
    private AsyncNetWorkTask task;
    /**
     * True only between onResume and onPause; onSuccess drops replies while it is false, so a
     * reply that arrives after the screen is left does not touch the list.
     */
    private boolean isAlive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAlive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isAlive = true;
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the transition used in gotoSearch (right_in/left_out there,
        // left_in/right_out here).
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    private void init() {
        query = (EditText) findViewById(R.id.edit_query);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.clearbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") fires onTextChanged with an empty string, which stops the pending
                // task and clears the list if it is shown; hiding here also covers the list when
                // it is not shown.
                query.setText("");
                suggestion.setVisibility(View.GONE);
            }
        });
        // initQuery's watcher uses suggestion, suggs and adapter, which initSuggList creates
        // afterwards; this works only because the watcher first runs on a later text change.
        initQuery();
        initSuggList();
        initHint();
    }

    private void initQuery() {
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty text cancels and clears; any other text replaces the pending request
                // with one for the full current text, not only the typed change.
                if (s != null) {
                    if ("".equals(s.toString())) {
                        if (task != null) {
                            task.setStopped(true);
                        }
                        // The list is cleared only when it is on screen; a hidden list keeps its
                        // old items until the next reply replaces them.
                        if (suggestion.isShown()) {
                            suggs.clear();
                            adapter.notifyDataSetChanged();
                            suggestion.setVisibility(View.GONE);
                        }
                    } else {
                        if (task != null) {
                            task.setStopped(true);
                        }
                        try {
                            // For example, typing "a b" gives SUGG_HOST + "&querystr=a+b", because
                            // URLEncoder encodes in UTF-8 and turns spaces into "+".
                            String suggLink = SUGG_HOST
                                    + "&querystr=" + URLEncoder.encode(s.toString(), "utf-8");
                            // Request code 0. Through the MSZYResponseCallBack wrapper, the result
                            // reaches this activity's onSuccess or onFailure.
                            task = new AsyncNetWorkTask(
                                    new MSZYResponseCallBack(SearchActivity.this), suggLink, AsyncNetWorkTask.GET, 0);
                            task.execute();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        query.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean ret = false;
                // Reacts only to the key-down of Enter and consumes it even when the box is empty,
                // so an empty Enter does nothing further.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        EditText edit = (EditText) view;
                        String query = edit.getText().toString();
                        if (query.length() > 0) {
                            gotoSearch(query, "word");
                        }
                        ret = true;
                    }
                }
                return ret;
            }
        });
    }

    private void initSuggList() {
        suggestion = (ListView) findViewById(R.id.suggestion);
        suggs = new ArrayList<>();
        adapter = new DefaultSuggAdapter(suggs, SearchActivity.this);
        suggestion.setAdapter(adapter);
        suggestion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Guards against a click position past the current items.
                if(position < suggs.size()) {
                    DefaultSugg selected = suggs.get(position);
                    String title = selected.getContent();
                    gotoSearch(title, "word");
                }
            }
        });
    }

    /**
     * Fills the FlowLayout with fixed hint tags, one inflated TextView each; tapping a tag
     * searches with the "department" parameter, not "word".
     */
    private void initHint() {
        LayoutInflater inflater = LayoutInflater.from(this);
        FlowLayout hints = (FlowLayout) findViewById(R.id.hints);
        ArrayList<String> hintsArr = new ArrayList<>();
        hintsArr.add("月经不调");
        hintsArr.add("男性健康");
        hintsArr.add("失眠乏力");
        hintsArr.add("减肥瘦身");
        hintsArr.add("妇科炎症");
        hintsArr.add("便秘痔疮");
        hintsArr.add("痘痘痤疮");
        hintsArr.add("糖尿病");
        hintsArr.add("颈椎腰椎");
        hintsArr.add("不孕不育");
        hintsArr.add("肿瘤");
        hintsArr.add("脱发断发");
        hintsArr.add("小儿疾病");
        hintsArr.add("风湿痛风");
        for(String hint : hintsArr) {
            // Inflated with attachToRoot false so the FlowLayout's layout params apply; the view
            // is then added explicitly below.
            View view = inflater.inflate(R.layout.search_hint_word, hints, false);
            TextView hintText = (TextView) view;
            hintText.setText(hint);
            hintText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView text = (TextView) v;
                    gotoSearch(text.getText().toString(), "department");
                }

            });
            hints.addView(view);
        }
    }

    private void gotoSearch(String query, String queryName) {
        // If encoding fails, title stays empty and the URL ends in "&word=" or "&department=" with
        // no value.
        String title = "";
        try {
            title = URLEncoder.encode(query, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For example, query "a b" with queryName "word" gives DOCTOR_LIST_URL + "&word=a+b".
        String url = DOCTOR_LIST_URL + "&" + queryName + "=" + title;
        Intent intent = new Intent(SearchActivity.this, SearchWebViewActivity.class);
        // SearchWebViewActivity.initContentView reads these extras; no "queryname" extra is sent,
        // so that screen falls back to "word" for its own searches.
        intent.putExtra("open_url", url);
        intent.putExtra("host_url", DOCTOR_LIST_URL);
        intent.putExtra("search_web_view_sugg", "mszy_doctor_suggestion");
        intent.putExtra("search_web_view_hint", "输入疾病、医院、科室、医生");
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void onSuccess(Object data, int requestCode) {
        // The cast assumes the wrapper delivers a JsonObject with a "content" array; for each
        // element, its "keyword" and "type" become one suggestion, and a missing field becomes "".
        if (data != null && isAlive) {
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
            // The list appears only when the reply has at least one entry; an empty reply hides
            // it.
            if (suggs.size() > 0) {
                suggestion.setVisibility(View.VISIBLE);
            } else {
                suggestion.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFailure(Throwable e, int requestCode) {
        // Failures hide the list even while isAlive is false.
        suggestion.setVisibility(View.GONE);
    }
}
