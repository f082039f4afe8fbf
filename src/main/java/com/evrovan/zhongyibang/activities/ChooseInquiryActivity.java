/*
 * Dialog-style chooser for the doctor passed in the "ConsultMember" extra: the user either starts
 * a new inquiry or picks a past one in a WebViewActivity. Each web page is opened for a result. A
 * returned inquiry id triggers a GET to the consult start endpoint. Only an "ok" code leads on to
 * the chat screen, after MqttService is asked to poll metadata. The doctor object is replaced by
 * the session-tracked copy from ConsultMemberManager when one exists.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.models.ConsultMemberManager;
import com.evrovan.zhongyibang.services.MqttService;
import com.zenmerix.patient.R;

public class ChooseInquiryActivity extends AppCompatActivity {
    private ConsultMember doctor;

    private static final int CODE_NEW_INQUIRY = 0;
    private static final int CODE_HISTORY_INQUIRY = 1;

    /**
     * Inquiry id returned by the web page; it is carried to the chat screen under INQUIRY_ID.
     */
    private String inquiryId;

    public static final String INQUIRY_ID = "inquiry_id";

    /**
     * Both URLs are evaluated once at class load from the BaseConfigration values current then;
     * later changes to those values do not reach them.
     */
    public static String INQUIRY_LIST_URL = BaseConfigration.HTML_HOST+"/zhongyibang/inquiry/list?mid=" + BaseConfigration.MID
            +"&ver="+ BaseConfigration.VERSION+"&app=mszy&os=android&uid_type=0&edit=1&uid="+ BaseConfigration.UID;

    public static String NEW_INQUIRY_URL = BaseConfigration.HTML_HOST+"/zhongyibang/inquiry/detail?mid=" + BaseConfigration.MID
            +"&ver="+ BaseConfigration.VERSION+"&app=mszy&os=android&uid_type=0&uid="+ BaseConfigration.UID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_inquiry);

        // Stretches the window to full width and height.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        doctor = (ConsultMember)getIntent().getSerializableExtra("ConsultMember");
        // The extra must be present, since its session id is used at once to look up a session
        // copy.
        ConsultMember sessionDoctor = ConsultMemberManager.getConsultMember(doctor.getSessionId());
        if (sessionDoctor != null){
            doctor = sessionDoctor;
        }
        findViewById(R.id.new_diagnosis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHTML(NEW_INQUIRY_URL, CODE_NEW_INQUIRY);
            }
        });

        findViewById(R.id.choose_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHTML(INQUIRY_LIST_URL, CODE_HISTORY_INQUIRY);
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are handled the same way; a cancel or missing data does nothing and
        // leaves the chooser open.
        if (data != null && RESULT_OK == resultCode) {
            inquiryId = data.getStringExtra(INQUIRY_ID);
            startConsult();
        }
    }

    private void gotoConsultIM() {
        refreshMetaInfo();

        Intent intent = new Intent(this, PatientConsultIMActivity.class);
        // CLEAR_TOP reuses an existing chat screen in the task by clearing the activities above
        // it; the chooser finishes after launching.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ConsultMember", doctor);
        intent.putExtra(INQUIRY_ID, inquiryId);
        startActivity(intent);
        finish();
    }


    private void refreshMetaInfo(){
        Intent intent = new Intent();
        intent.setAction(MqttService.POLL_META);
        // Setting the package makes the service intent explicit to this app, which newer Android
        // versions require for startService.
        intent.setPackage(getPackageName());
        startService(intent);
    }


    private void gotoHTML(String html, int code){
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("open_url", html);
        startActivityForResult(intent, code);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }


    private void startConsult() {
        // The consult is keyed by the doctor's bill id, and this URL reads BaseConfigration at
        // call time.
        String url = BaseConfigration.HOST + "/tcm/?os=android&app=mszy&op=mszy_consult_start&query=*&ver="+ BaseConfigration.VERSION+"&mid="
                + BaseConfigration.MID + "&uid_type=0&uid=" + BaseConfigration.UID + "&id="+doctor.getBillId();
        AsyncNetWorkTask async = new AsyncNetWorkTask(new AsyncNetWorkTask.Callback() {
            @Override
            public void onSuccess(byte[] datas, int id) {
                try {
                    String result = new String(datas, "utf-8");
                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(result);
                    // A parse error, a missing code or a non-ok code falls through to the fail
                    // log; nothing is shown to the user and the chooser stays open.
                    String code = element.getAsJsonObject().get("code").getAsString();
                    if("ok".equals(code)){
                        Log.d("DEBUG", "submit symptom success");
                        // The return skips the fail log below.
                        gotoConsultIM();
                        return;
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("DEBUG", "submit symptom fail");
            }

            @Override
            public void onFailure(Throwable e, int id) {
                Log.d("DEBUG", "submit symptom fail");
            }
        },url,AsyncNetWorkTask.GET);

        Log.d("DEBUG", "submit symptom url: "+url);
        async.execute();
    }

}
