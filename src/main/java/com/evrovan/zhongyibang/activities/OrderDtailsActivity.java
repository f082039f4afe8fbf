/*
 * Shows one order's details, identified by the "order_id" intent extra. buildUI binds the views
 * and registers this activity as click listener. buildData POSTs the order id to the order-detail
 * endpoint, but only when the id is present. parseData maps the response with Gson into
 * OrderDetailsModel and fills in the status icon and text, receiver, fees and up to three medicine
 * lines. onClick dispatches on view id to go back, show a toast, call the service number or open
 * the feedback page in WebViewActivity.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.evrovan.zhongyibang.NetworkingRequests.MedicinePurchaseNetworkingRequest;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.OrderDetailsModel;
import com.evrovan.zhongyibang.utils.ToastUtil;
import com.evrovan.zhongyibang.widgets.FlowLayout;
import com.zenmerix.patient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * One onClick serves the four views registered in buildUI and tells them apart by view id.
 */
public class OrderDtailsActivity extends AppCompatActivity implements View.OnClickListener{

    private static final String TAG = "OrderDetailAc";
    /**
     * Dialed by the call-service click.
     */
    private static final String TELENUM = "400-0000000";
    /**
     * Null when the intent has no "order_id" extra; then no request is sent and the views keep
     * their layout defaults.
     */
    private String order_id;
    private TextView mTCM_suggestions,txt_content;
    /**
     * Bound to the same view id as mTCM_medicine_flowlayout; parseData adds the medicine lines
     * through this field.
     */
    private FlowLayout mFlowLayout = null;
    private RequestQueue mOrderDetailsRequestQueue = null;

    private ImageView mTCM_icon_goods_status = null;
    private TextView mTCM_text_goods_status = null;
    private Button mTCM_button_goods_stream = null;
    private TextView mTCM_id_order = null;
    private TextView mTCM_time_pay_order = null;
    private TextView mTCM_recieve_name = null;
    private TextView mTCM_recieve_location = null;
    private FlowLayout mTCM_medicine_flowlayout = null;
    private TextView mTCM_points_suspetion = null;
    private TextView mTCM_total_fee = null;
    private TextView mTCM_manual_purchase_fee = null;
    private TextView mTCM_transition_fee = null;
    private TextView mTCM_true_fee = null;
    private TextView mTCM_service_details = null;
    private TextView mTCM_text_call_service = null;
    private TextView mTCM_text_telephone = null;

    /**
     * Built when the activity object is constructed, so it embeds the value BaseConfigration.UID
     * held at that moment.
     */
    private String FEEDBACK_URL = "https://app.example/app/patientFeedback.html?patientId=" + BaseConfigration.UID + "&version=1.1";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_dtails);
        // Read before buildData, which needs it for the request.
        order_id = getIntent().getStringExtra("order_id");
        buildUI();
        buildData();
    }

    /**
     * 页面UI组件的初始化
     */
    private void buildUI() {
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);

        // Uses the application-wide Volley queue.
        mOrderDetailsRequestQueue = ZhongYiBangApplication.getInstance().mRequestQueue;
        mTCM_text_telephone = (TextView) findViewById(R.id.TCM_text_telephone);
        mTCM_icon_goods_status = (ImageView) findViewById(R.id.tcm_icon_goods_status);
        mTCM_text_goods_status = (TextView) findViewById(R.id.tcm_text_goods_status);
        mTCM_button_goods_stream = (Button) findViewById(R.id.tcm_button_goods_stream);
        mTCM_id_order = (TextView) findViewById(R.id.tcm_id_order);
        mTCM_time_pay_order = (TextView) findViewById(R.id.time_pay_order);
        mTCM_recieve_name = (TextView) findViewById(R.id.tcm_recieve_name);
        mTCM_recieve_location = (TextView) findViewById(R.id.tcm_recieve_location);
        mTCM_medicine_flowlayout = (FlowLayout) findViewById(R.id.tcm_medicine_flowlayout);
        mTCM_points_suspetion = (TextView) findViewById(R.id.tcm_points_suspetion);
        mTCM_total_fee = (TextView) findViewById(R.id.tcm_total_fee);
        mTCM_manual_purchase_fee = (TextView) findViewById(R.id.tcm_manual_purchase_fee);
        mTCM_transition_fee = (TextView) findViewById(R.id.tcm_transition_fee);
        mTCM_true_fee = (TextView) findViewById(R.id.tcm_true_fee);
        mTCM_service_details = (TextView) findViewById(R.id.tcm_service_details);
        mTCM_text_call_service = (TextView) findViewById(R.id.tcm_text_call_service);
        mTCM_suggestions = (TextView) findViewById(R.id.tcm_suggestions);
        txt_content= (TextView) findViewById(R.id.txt_content);
        // Same id as the medicine flow layout bound above, so both fields refer to one view.
        mFlowLayout = (FlowLayout) findViewById(R.id.tcm_medicine_flowlayout);

        mTCM_button_goods_stream.setOnClickListener(this);
        mTCM_text_call_service.setOnClickListener(this);
        mTCM_suggestions.setOnClickListener(this);
    }

    /**
     * 向服务器获取数据
     */
    private void buildData() {

        final  String url = BaseConfigration.PERSONALCENTER + "/tcm/?mid=" + BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION +
                "&op=" + "xlyg_order_detail" + "&app=zyb" + "&os=android";
        Log.d(TAG, "=============" + url);

        final HashMap<String, String> requestMap = new HashMap<>();
        // Without an order id nothing is queued, and parseData never runs.
        if(order_id != null){
            requestMap.put("order_id", order_id);
            requestMap.put("uid", BaseConfigration.UID);
            requestMap.put("user_type", "0");
            requestMap.put("userid", "0");
            // Errors are only logged, leaving the screen unfilled.
            Request<JSONObject> request = new MedicinePurchaseNetworkingRequest(Request.Method.POST, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "" + error.getMessage(), error);
                }
            }, new Response.Listener() {

                @Override
                public void onResponse(Object response) {
                    parseData(response);
                    Log.d(TAG, "response -> " + "====================" + response.toString() + "=======================");
                }
            }, requestMap);

            mOrderDetailsRequestQueue.add(request);
        }
    }

    /**
     * 解析数据
     * @param response 服务器返回的数据
     */
    private void parseData(Object response) {
        Gson gson = new Gson();
        // Gson maps the JSON fields onto the model by name. The rest of this method assumes
        // content and its prescription_info are present in the response.
        OrderDetailsModel orderDetailsModel = gson.fromJson(response.toString(), OrderDetailsModel.class);
        /**
         * 几种状态 已支付 已退款 已签收
         */
        if(orderDetailsModel.getContent().getOrder_status().equals("UNPAY")){
            mTCM_text_goods_status.setText("未付款");
            mTCM_icon_goods_status.setImageResource(R.drawable.have_orders);
        } else if(orderDetailsModel.getContent().getOrder_status().equals("ALPAY")){
            mTCM_text_goods_status.setText("已付款");
            mTCM_icon_goods_status.setImageResource(R.drawable.paid_suc);
        } else if(orderDetailsModel.getContent().getOrder_status().equals("TRANSPORT")){
            mTCM_text_goods_status.setText("配送中");
            mTCM_icon_goods_status.setImageResource(R.drawable.goods_sending);
        } else if(orderDetailsModel.getContent().getOrder_status().equals("COMPLETED")){
            mTCM_text_goods_status.setText("已签收");
            mTCM_icon_goods_status.setImageResource(R.drawable.goods_signed);
        } else {
            mTCM_text_goods_status.setText("已退款");
            mTCM_icon_goods_status.setImageResource(R.drawable.goods_returned);
            txt_content.setText(orderDetailsModel.getContent().getRefuse_content());
        }
        // Shows the id from the intent, not one from the response.
        mTCM_id_order.setText(order_id);
        mTCM_time_pay_order.setText(orderDetailsModel.getContent().getPay_success_time());
        mTCM_recieve_name.setText("收货人: " + orderDetailsModel.getContent().getReceiver());
        mTCM_text_telephone.setText(orderDetailsModel.getContent().getReceive_tel());
        mTCM_recieve_location.setText(orderDetailsModel.getContent().getDestination());
        mTCM_manual_purchase_fee.setText(orderDetailsModel.getContent().getProcessing_cost());
        mTCM_transition_fee.setText(orderDetailsModel.getContent().getExpress_charge());
        mTCM_true_fee.setText(orderDetailsModel.getContent().getOrder_price());
        // Only joins the two values as text, so sign_cost "12.5" and pay_num "3" show as "12.5x3";
        // nothing is multiplied.
        mTCM_total_fee.setText(orderDetailsModel.getContent().getSign_cost() + "x" + orderDetailsModel.getContent().getPay_num());
        mTCM_service_details.setText("留言: " + orderDetailsModel.getContent().getRemarks());

        List<OrderDetailsModel.ContentEntity.PrescriptionInfoEntity.PrescEntity> medicineDetailList = orderDetailsModel.getContent().getPrescription_info().getPresc();
        ArrayList<String> medicineList = obtainMedicineList(medicineDetailList);
        // The indicator shows only when there are more than three entries. With 5 entries, three
        // lines appear plus the indicator; with 3, all appear and it is hidden.
        if(medicineDetailList.size() > 3){
            mTCM_points_suspetion.setVisibility(View.VISIBLE);
        }else{
            mTCM_points_suspetion.setVisibility(View.GONE);
        }
        // Adds at most min(size, 3) lines, matching the indicator rule above.
        for(int n = 0; n < medicineList.size() && n < 3; n++){
            LayoutInflater inflate = LayoutInflater.from(this);
            // Inflated with attachToRoot false so the parent's layout params apply; the view is
            // then added explicitly. Lines are appended to whatever the layout already holds.
            TextView textView = (TextView) inflate.inflate(R.layout.medicine_details,mFlowLayout,false);
            textView.setText(medicineList.get(n));
            mFlowLayout.addView(textView);
        }
    }

    /**
     *
     * @param medicineDetailList 解析后的药定义集合
     * @return 获得的解析后的药物名称和剂量集合
     */
    private ArrayList<String> obtainMedicineList(List medicineDetailList){
        ArrayList<String> medicineArray = new ArrayList<>();

        for(int i = 0; i < medicineDetailList.size(); i++){
            OrderDetailsModel.ContentEntity.PrescriptionInfoEntity.PrescEntity prescEntity = (OrderDetailsModel.ContentEntity.PrescriptionInfoEntity.PrescEntity)medicineDetailList.get(i);
            String medicnStr = prescEntity.getTitle() + "  " + prescEntity.getWeight() + "克";
            medicineArray.add(medicnStr);
        }
        return medicineArray;
    }

    @Override
    public void onClick(View v) {
        int id_views = v.getId();
        // Views whose id is not listed fall through and do nothing.
        switch(id_views){
            case R.id.back:
                finish();
                break;
            case R.id.tcm_button_goods_stream:
                // Only shows a toast message; no other action is taken for this button.
                ToastUtil.show(this, "此功能尚未开放，敬请期待");
                break;
            case R.id.tcm_text_call_service:
                // ACTION_CALL places the call directly without a dialer confirmation; starting it
                // needs the CALL_PHONE permission, or a SecurityException is thrown.
                Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + TELENUM));
                startActivity(call);
                break;
            case R.id.tcm_suggestions:
                gotoHTML(FEEDBACK_URL);
                break;
        }
    }

    private void gotoHTML(String url) {
        // WebViewActivity receives the address under the "open_url" extra.
        Intent webIntent = new Intent(this, WebViewActivity.class);
        webIntent.putExtra("open_url", url);
        startActivity(webIntent);
    }
}
