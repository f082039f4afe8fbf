/*
 * Consultation form that shows the user's stored profile, takes a symptom picked in
 * DiagnosisActivity plus a typed description, and submits them to the server. checkSubmit runs
 * whenever either value changes. It enables the submit button only when both values are valid. A
 * successful submit sends "ok" as the code, and gotoConsultIM then asks MqttService to poll meta
 * data. It opens PatientConsultIMActivity with the doctor, symptom and description, and closes
 * this form.
 */
package com.evrovan.zhongyibang.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.models.ConsultMemberManager;
import com.evrovan.zhongyibang.utils.BitmapUtils;
import com.evrovan.zhongyibang.utils.DeviceUtil;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.evrovan.zhongyibang.services.MqttService;
import com.zenmerix.patient.R;

public class ConsultSheetActivity extends AppCompatActivity {

    public static final String SYMPTOM = "symptom";
    public static final String SYMPTOM_DESCRIPTION = "symptom_description";

    private ConsultMember doctor;
    private String symptom = "";
    private String description = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_sheet);
        // The intent must carry a ConsultMember extra, because getSessionId is called on it with
        // no null check; a copy held by ConsultMemberManager replaces it when present.
        doctor = (ConsultMember) getIntent().getSerializableExtra("ConsultMember");
        ConsultMember tmpMember = ConsultMemberManager.getConsultMember(doctor.getSessionId());
        if (tmpMember != null) {
            doctor = tmpMember;
        }
        initTop();
        initUserInfo();
        initSymptom();
    }

    /**
     * Overridden so every exit, whether the back button or after a successful submit, plays the
     * slide-out animation.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    private void initTop() {
        View backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initUserInfo() {
        // The preferences file is named by the current UID, so each user's profile is read
        // separately.
        SharedPreferences sp = getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
        // name
        TextView name = (TextView) this.findViewById(R.id.name);
        name.setText(sp.getString("nick_name", ""));
        // gender
        TextView gender = (TextView) this.findViewById(R.id.gender);
        // A missing value or "0" shows 男; any other value shows 女.
        gender.setText(sp.getString("sex", "0").equals("0") ? "男" : "女");
        // age
        TextView age = (TextView) this.findViewById(R.id.age);
        // A missing age still shows the bare 岁 suffix.
        age.setText(sp.getString("age", "") + "岁");
        // 体质类型
        TextView physical_type = (TextView) this.findViewById(R.id.physical_type);
        String constitution = sp.getString("constitution_name", "");
        // An empty constitution hides the view instead of showing a blank line.
        if (constitution.length() > 0) {
            physical_type.setText(constitution);
        } else {
            physical_type.setVisibility(View.GONE);
        }
        // 慢性病
        TextView desc = (TextView) this.findViewById(R.id.desc);
        desc.setText(sp.getString("chronic_disease", ""));
        // 头像
        String head_url = sp.getString("head_url", "");
        initHeadIcon(head_url);
    }

    private void initHeadIcon(String url) {
        NetWorkImageView netWorkImageView = new NetWorkImageView(this);
        // 45 dp square icon, added below into the head_icon layout.
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(DeviceUtil.dip2px(45), DeviceUtil.dip2px(45));
        netWorkImageView.setLayoutParams(layout);
        netWorkImageView.setCallback(new NetWorkImageView.Callback() {
            public Bitmap onLoadImageFinished(Bitmap bitmap) {
                // Each loaded bitmap is cropped by BitmapUtils before it is shown.
                return BitmapUtils.getCroppedBitmap(bitmap);
            }

            public void onLoadImageFailed() {
                Log.d("DEBUG", "init header fail");
            }
        });
        // An empty URL shows the male default icon whatever the stored sex.
        if (url.length() == 0) {
            netWorkImageView.setImageResource(R.drawable.personal_icon_male);
        } else {
            netWorkImageView.setUrl(url);
        }
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.head_icon);
        linearLayout.addView(netWorkImageView);
    }

    private void initSymptom() {
        this.findViewById(R.id.symptom_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSymptom();
            }
        });
        EditText desc = (EditText) this.findViewById(R.id.symptom_description);
        desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) view;
                String placeholder = getResources().getString(R.string.please_input_symptom);
                String text = editText.getText().toString();
                // Clears the text only while it still equals the placeholder and switches to dark
                // text; real input is left alone.
                if (placeholder.equals(text)) {
                    editText.setText("");
                    editText.setTextColor(Color.parseColor("#333333"));
                }
            }
        });
        desc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
               // Every edit updates description and re-checks whether submit is allowed.
               description = editable.toString();
               checkSubmit();
            }
        });
    }

    private void selectSymptom() {
        Intent intent = new Intent(this, DiagnosisActivity.class);
        // onActivityResult ignores the request and result codes and reacts only to a non-empty
        // "result" extra.
        startActivityForResult(intent, 0);
    }

    private void checkSubmit() {
        TextView submit = (TextView) this.findViewById(R.id.submit);
        // Example: a 16-character description with a chosen symptom turns the button white and
        // clickable; at 15 characters it turns grey and its listener is removed, so taps do
        // nothing.
        if (description.length() > 15 && symptom.length() > 0) {
            submit.setTextColor(Color.parseColor("#ffffff"));
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitSymptom();
                }
            });
        } else {
            submit.setTextColor(Color.parseColor("#cbbfb1"));
            submit.setOnClickListener(null);
        }
    }

    private void submitSymptom() {
        // The query is fixed at *, and the doctor's bill id fills the id parameter.
        String url = BaseConfigration.HOST + "/tcm/?os=android&app=mszy&op=mszy_consult_start&query=*&ver="
                + BaseConfigration.VERSION + "&mid=" + BaseConfigration.MID +
                "&uid_type=0&uid=" + BaseConfigration.UID +
                "&id=" + doctor.getBillId();

        AsyncNetWorkTask task = new AsyncNetWorkTask(new AsyncNetWorkTask.Callback() {
            @Override
            public void onSuccess(byte[] response, int requestId) {
                try {
                    // The body is decoded as UTF-8 and parsed as a JSON object. A non-object body
                    // or a missing code field throws and ends at the failure log.
                    String text = new String(response, "utf-8");

                    JsonParser parser = new JsonParser();
                    JsonElement rootElement = parser.parse(text);
                    JsonObject jsonObject = rootElement.getAsJsonObject();

                    String code = jsonObject.get("code").getAsString();
                    if ("ok".equals(code)) {
                        Log.d("DEBUG", "submit symptom success");
                        gotoConsultIM();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any code other than ok, or a parse error, only logs, leaving the user on the
                // form with no message.
                Log.d("DEBUG", "submit symptom fail");
            }

            @Override
            public void onFailure(Throwable error, int requestId) {
                Log.d("DEBUG", "submit symptom fail");
            }
        }, url, AsyncNetWorkTask.GET);
        Log.d("DEBUG", "submit symptom url: " + url);
        task.execute();
    }

    private void gotoConsultIM() {
        refreshMetaInfo();
        Intent intent = new Intent(this, PatientConsultIMActivity.class);
        // CLEAR_TOP brings an existing chat activity in the task to the front and drops those
        // above it; finish then removes this form.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ConsultMember", doctor);
        intent.putExtra(SYMPTOM, symptom);
        intent.putExtra(SYMPTOM_DESCRIPTION, description);
        startActivity(intent);
        finish();
    }

    private void refreshMetaInfo(){
        Intent intent = new Intent();
        intent.setAction(MqttService.POLL_META);
        // Restricting the intent to this package keeps the POLL_META request inside the app, so
        // session meta data is refreshed before the chat opens.
        intent.setPackage(this.getPackageName());
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when DiagnosisActivity closes without setting a result, and the symptom is
        // then kept unchanged.
        if (data != null) {
            String text = data.getStringExtra("result");
            if (text != null && text.length() != 0) {
                symptom = text;
                TextView symptomView = (TextView) this.findViewById(R.id.symptom);
                symptomView.setText(text);
                checkSubmit();
            }
        }
    }
}
