/*
 * Sells a doctor's consultation. The dialog shows the name and price, switches to a
 * payment-channel panel on confirm, and hands the chosen channel to Pay. When Pay reports a topic
 * id and bill id, the server is told the payment ended. The doctor's ConsultMember then comes from
 * ConsultMemberManager or from the server. gotoNext restarts metadata polling, broadcasts a close
 * to the chat screen, opens ChooseInquiryActivity with the member, and finishes the host activity.
 */
package com.evrovan.zhongyibang.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.activities.ChooseInquiryActivity;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.consultim.activity.ConsultIMActivity;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.models.ConsultMemberManager;
import com.evrovan.zhongyibang.pay.Pay;
import com.evrovan.zhongyibang.services.MqttService;
import com.zenmerix.patient.R;

/**
 * 这里显示的是购买图文咨询服务的dialog
 */
public class BuyServiceDialog extends Dialog {

    private String doctorId;
    private String doctorName;
    private String price;
    /**
     * "0" selects consult type 0 for Pay; any other value, null included, selects 1.
     */
    private String type;
    /**
     * Kept because the payment callbacks run after the dialog is dismissed and still need to start
     * services and activities.
     */
    private Activity activity;
    private Boolean boo = false;

    public BuyServiceDialog(Activity context, String doctorId, String doctorName, String price, String type) {
        super(context, R.style.dialog);
        this.doctorId = doctorId;
        this.doctorName = doctorName;
        this.price = price;
        this.type = type;
        this.activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_service);
        getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        TextView text = (TextView) findViewById(R.id.doctor_name);
        text.setText("购买" + doctorName + "医生的图文咨询服务");

        TextView textPrice = (TextView) findViewById(R.id.doctor_price);
        textPrice.setText(price + "元/次");

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Confirm does not pay; it swaps the summary panel for the channel panel inside the same
        // dialog.
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View content = findViewById(R.id.popup_buy_service);
                content.setVisibility(View.GONE);
                content = findViewById(R.id.popup_choose_channel);
                content.setVisibility(View.VISIBLE);
            }
        });

        // Each channel button passes its channel id to pay and closes the dialog at once, without
        // waiting for the payment result.
        findViewById(R.id.wechat).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!boo) {
                    pay(1);
                    dismiss();
                }
            }
        });
        findViewById(R.id.zhifubao).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!boo) {
                    pay(0);
                    dismiss();
                }
            }
        });
    }

    /**
     * 对接支付模块
     *
     * @param payId
     *            0-支付宝. 1-微信
     */
    private void pay(int payId) {
        Log.d("DEBUG", "patientId: " + BaseConfigration.PID);
        Pay pay = new Pay(activity, doctorId, BaseConfigration.PID,
                "http://s.example/", "0".equals(type) ? 0 : 1, payId, new Pay.PayCallback() {
            @Override
            public void payCallback(String topicId, String billId) {
                payEnd(billId);                                     // 通知服务器支付已结束
                getDoctorInfo(topicId, billId);                     // 获取医生信息, 进入聊天界面
            }
        }
        );

        pay.pay();
    }

    /**
     * 获取医生信息
     *
     * @param billId
     */
    private void getDoctorInfo(final String id, final String billId) {
        ConsultMember member = ConsultMemberManager.getConsultMember(id);
        if (member != null) {
            member.setBillId(billId);
            gotoNext(member);
        } else {
            String url = BaseConfigration.HOST + "/tcm/?op=mszy_polling_meta&ver=" + BaseConfigration.VERSION
                    + "&mid=" + BaseConfigration.MID + "&os=android&uid_type=0&uid=" + BaseConfigration.UID + "&id=" + id;
            AsyncNetWorkTask task = new AsyncNetWorkTask(new AsyncNetWorkTask.Callback() {
                @Override
                public void onSuccess(byte[] data, int requestCode) {
                    ConsultMember member = getConsultMember(data);
                    if (member == null) {
                        Log.d("DEBUG", "get consult member fail");
                    } else {
                        gotoNext(member);
                    }
                }

                @Override
                public void onFailure(Throwable error, int requestCode) {
                    Log.d("DEBUG", "get consult member fail");
                }
            }, url, AsyncNetWorkTask.GET);

            Log.d("DEBUG", "get doctor info, url: " + url);
            task.execute();
        }
    }

    /**
     * 从服务器响应中获取医生信息
     *
     * @param data 服务器响应数据
     * @return 医生信息
     */
    private ConsultMember getConsultMember(byte[] data) {
        ConsultMember member = null;
        try {
            String str = new String(data, "utf-8");
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(str);
            JsonObject object = element.getAsJsonObject();

            String code = object.get("code").getAsString();
            if ("ok".equals(code)) {
                JsonArray array = object.get("content").getAsJsonArray();
                if (array.size() != 0) {
                    member = ConsultMember.from(array.get(0).getAsJsonObject());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return member;
    }

    /**
     * 通知服务器支付已结束
     */
    private void payEnd(String billId) {
        String url = BaseConfigration.HOST + "/tcm/?op=mszy_start_pay&ver=" + BaseConfigration.VERSION
                + "&mid=" + BaseConfigration.MID + "&os=android&uid_type=0&uid=" + BaseConfigration.UID + "&id=" + billId;
        AsyncNetWorkTask task = new AsyncNetWorkTask(new AsyncNetWorkTask.Callback() {
            @Override
            public void onSuccess(byte[] data, int requestCode) {
                Log.d("DEBUG", "pay end success");
            }

            @Override
            public void onFailure(Throwable error, int requestCode) {
                Log.d("DEBUG", "pay end fail");
            }
        }, url, AsyncNetWorkTask.GET);

        Log.d("DEBUG", "pay end, url: " + url);
        task.execute();
    }

    /**
     * Asks MqttService, limited to this app's package, to poll conversation metadata.
     */
    private void refreshMetaInfo() {
        Intent intent = new Intent();
        intent.setAction(MqttService.POLL_META);
        intent.setPackage(activity.getPackageName());
        activity.startService(intent);

    }

    /**
     * The close broadcast goes out before the new activity starts, and the host activity is
     * finished last. ConsultMember travels in the intent, so it must be Parcelable or
     * Serializable.
     */
    private void gotoNext(ConsultMember member) {
        // start polling
        refreshMetaInfo();
        // finish activity
        Intent intent = new Intent();
        intent.setAction(ConsultIMActivity.ACTION_CLOSE);
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
        // start activity
        Intent startIntent = new Intent(activity, ChooseInquiryActivity.class);
        startIntent.putExtra("ConsultMember", member);
        activity.startActivity(startIntent);
        activity.finish();
    }
}
