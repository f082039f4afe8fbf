/*
 * Runs the checkout screen for the herbs prescribed in one diagnosis, whose id arrives as the
 * intent extra "order_id". onCreate starts two Volley requests at once: the purchase details fill
 * the herb list, unit price and dose count, and the address list picks a default receiver. The
 * user can choose the dry or decocted form and change the dose count, and every change recomputes
 * the subtotal. In decocted form, each change also asks the server for the processing cost, and
 * onSuccess adds it to the total. Buying opens a bottom popup of payment channels, and pay posts
 * the order. The returned pay_info goes to the payment entry activity, and onActivityResult opens
 * the order details once that activity reports success.
 */
package com.evrovan.zhongyibang.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.evrovan.zhongyibang.NetworkingRequests.MedicinePurchaseNetworkingRequest;
import com.evrovan.zhongyibang.Observer.MsgCenter;
import com.evrovan.zhongyibang.Observer.MsgListener;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.MedicineDetail;
import com.evrovan.zhongyibang.models.OrderDetailsModel;
import com.evrovan.zhongyibang.models.RecieverAddressModel;
import com.evrovan.zhongyibang.pay.Pay;
import com.evrovan.zhongyibang.utils.ToastUtil;
import com.evrovan.zhongyibang.widgets.MedicineFlowLayout;
import com.zenmerix.patient.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 中药购买
 */
public class MedicineBuyingActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "MediBuyAc";

	/**
	 * 判断附近是否有中药库按钮
	 */
	private boolean mIsNoMyMedicineRoom = false;
	/**
	 * 咩有中药库 的时候 干药按钮
	 */
	private boolean mIsNoDryMedicine = false;
	/**
	 * 中药的数量
	 */
	private int mMedicineNum = 0;

	/**
	 * Request code for the address picker; onActivityResult also expects resultCode 200 from that
	 * screen, not RESULT_OK.
	 */
	private static final int RequestCode = 1;

	private Button mBuyAtOnceBtn;

	/**
	 * Assigned only by parseData.
	 */
	private OrderDetailsModel model = null;

	// 按钮减少
	private Button mImgDeleteBtn;
	// 按钮的个数
	private Button mImgNumBtn;
	// 按钮添加
	private Button mImgAddBtn;

	/**
	 * 医嘱按钮
	 */
	private EditText mAdviceEdditText;
	/**
	 * Read from the advice box at pay time; an empty box is sent as "暂无".
	 */
	private String mAdvice = null;

	private TextView mTextRecieverName;
	private TextView mTextRecieverTelephone;
	private TextView mTextRecieverAddress;

	private TextView mTextMedicineRoomSelected;
	private TextView mTextMedicineRoomNoSelected;

	private TextView mTextMedicineTypeSelected;
	private TextView mTextMedicineTypeNoSelected;

	private TextView mTextMedicinePerPrice;
	private TextView mTextManualPrice;
	private TextView mTextAllPrice;

	private TextView mTextExpressionName;
	private TextView mTextTruePay;
	private TextView mTextSignal;

	private LinearLayout mBackLinearLayout;
	private MedicineFlowLayout mFlow;

	private RequestQueue mMedicineBuyingRequestQueue;

	/**
	 * These views belong to the popup layout pop rather than the activity content, so buildUI
	 * looks them up through pop.findViewById.
	 */
	private TextView txt_alipay, txt_cancle, txt_wypay;

	/**
	 * The address card (mRelativeLayout) and the add-address prompt (mLinerLayout) are toggled
	 * together so that exactly one of them is visible.
	 */
	private RelativeLayout mRelativeLayout = null;
	private LinearLayout mLinerLayout = null;
	/**
	 * Currently selected receiver address; null means none is selected, which blocks quantity
	 * changes and buying.
	 */
	private RecieverAddressModel.ContentEntity mContentEntity = null;
	private int mIndex = 0;
	/**
	 * Full address list from the last load; parseAddressData takes its first entry as the default.
	 */
	private List<RecieverAddressModel.ContentEntity> mList = null;
	/**
	 * Dose count as the string sent to the server; it stays "0" until InvalidateUI copies the
	 * server count, and it is kept equal to mMedicineNum after that.
	 */
	private String pay_num = "0";
	/**
	 * Herb subtotal (unit price × dose count, rounded to two decimals) without the processing
	 * cost; the express-charge reply adds boil_cost on top of it.
	 */
	private String allprice = "0";
	private String noExpressPrice = "";
	/**
	 * Created lazily by showPop and reused for later purchases.
	 */
	private PopupWindow popupWindow;
	private LinearLayout pop;
	/**
	 * Order id from the purchase details, sent as "pharmacy" when paying.
	 */
	private String buyOrderId;
	/**
	 * Stays null until the purchase details load; the add, delete and buy handlers do nothing
	 * while it is null.
	 */
	private MedicineDetail.ContentEntity content;
	/**
	 * Subtotal plus processing cost, set by the express-charge reply or reset to the subtotal when
	 * the dry form is chosen.
	 */
	private double priceExpress;
	/**
	 * "0" for the dry form and "1" for the decocted form; it is sent as herb_state and
	 * herb_states.
	 */
	private String herb_state;
	/**
	 * Processing cost as returned by the server; it is set to "0" when switching back to dry, and
	 * pay defaults it to "0" if it was never fetched.
	 */
	private String boil_cost;

	private String payOrderId;// 跳转详情页接口getOrderId
	/**
	 * Diagnosis id taken from the intent; it is sent as diagnosis_id in every request.
	 */
	private String orderId;
	/**
	 * Kept in a field so that onDestroy can unregister this same listener instance.
	 */
	private MsgListener addressListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicine_buying);

		// The popup layout must exist before buildUI, because buildUI looks up the payment options
		// inside it.
		pop = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.pop_buy_medicine, null);
		// Order matters: buildUI binds the views and the request queue, buildOnClick needs those
		// views, and both loaders need the queue.
		buildUI();
		buildOnClick();
		buildData();
		buildAddressData();

		// "UpdateAddress" messages carry the edited address as args[0]. The message is applied
		// only when no address is selected yet or when it has the selected address's id, so edits
		// to other addresses leave the selection alone.
		MsgCenter.addListener(addressListener = new MsgListener() {

			@Override
			public void onMsg(Object sender, String msg, Object... args) {
				RecieverAddressModel.ContentEntity currentAddr = (RecieverAddressModel.ContentEntity) args[0];
				if (mContentEntity == null || currentAddr.getAddr_id().equals(
						mContentEntity.getAddr_id())) {
					mContentEntity = currentAddr;
					mRelativeLayout.setVisibility(View.VISIBLE);
					mLinerLayout.setVisibility(View.GONE);
					mTextRecieverName.setText(currentAddr.getUser_name());
					mTextRecieverTelephone.setText(currentAddr.getUser_phone());
					mTextRecieverAddress.setText(currentAddr.getCity()
							+ currentAddr.getAddress());

				}
			}
		}, "UpdateAddress");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the listener added in onCreate so it stops receiving messages once the
		// activity is destroyed.
		MsgCenter.removeListener(addressListener, "UpdateAddress");
	}

	/**
	 * Asks for the processing cost of the decocted form for the current address, diagnosis, dose
	 * count and herb_state, with pharmacy_id fixed to "1". Every caller has already made sure
	 * mContentEntity is set. The reply goes to the non-pay branch of onSuccess, which adds the
	 * cost to allprice.
	 */
	private void buildExpressfee() {
		final String urlSearch = BaseConfigration.PERSONALCENTER
				+ "/tcm/?mid=" + BaseConfigration.MID + "&ver="
				+ BaseConfigration.VERSION
				+ "&op=xlyg_get_express_charge&app=zyb&os=android";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pharmacy_id", "1");
		map.put("addr_id", mContentEntity.getAddr_id());
		map.put("diagnosis_id", orderId);
		map.put("pay_num", pay_num);
		map.put("herb_state", herb_state);

		postDataFromServer(urlSearch, map);
	}

	/**
	 * 加载地址信息
	 */
	private void buildAddressData() {
		// Also assigned in buildUI; both point at the application-wide queue.
		mMedicineBuyingRequestQueue = ZhongYiBangApplication.getInstance().mRequestQueue;
		final String UrlSearch = BaseConfigration.PERSONALCENTER
				+ "/tcm/?mid=" + BaseConfigration.MID + "&ver="
				+ BaseConfigration.VERSION
				+ "&op=xlyg_get_user_addr_list&app=zyb&os=android";
		Log.d(TAG, "=============" + UrlSearch);

		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("uid", BaseConfigration.UID);
		requestMap.put("user_type", "0");

		// The request is built from the method, URL, error listener, success listener and
		// parameter map; the reply is handed on as an Object whose toString is parsed as JSON.
		Request<JSONObject> request = new MedicinePurchaseNetworkingRequest(
				Request.Method.POST, UrlSearch, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are only logged, so the address area keeps the state buildUI
						// gave it.
						Log.e(TAG, error.getMessage(), error);

					}
				}, new Response.Listener() {
					@Override
					public void onResponse(Object response) {
						parseAddressData(response);
						Log.d(TAG, "response -> ====================" + response.toString() + "=======================");
					}
				}, requestMap);

		mMedicineBuyingRequestQueue.add(request);
	}

	/**
	 * Selects the first address as the default, or shows the add prompt when the list is empty.
	 * Example: if the first entry's city contains "北京" and pay_num is "6", the decocted toggle is
	 * clicked, which fetches the processing cost. This request runs alongside buildData, so if the
	 * purchase details have not arrived yet, pay_num is still "0" and no switch happens.
	 */
	private void parseAddressData(Object response) {

		Gson gson = new Gson();
		RecieverAddressModel model = gson.fromJson(response.toString(),
				RecieverAddressModel.class);
		List<RecieverAddressModel.ContentEntity> addressList = model
				.getContent();
		mList = addressList;
		if (addressList.size() > 0) {
			RecieverAddressModel.ContentEntity currentAddr = addressList.get(0);
			mContentEntity = currentAddr;
			mRelativeLayout.setVisibility(View.VISIBLE);
			mLinerLayout.setVisibility(View.GONE);
			mTextRecieverName.setText(currentAddr.getUser_name());
			mTextRecieverTelephone.setText(currentAddr.getUser_phone());
			mTextRecieverAddress.setText(currentAddr.getCity()
					+ currentAddr.getAddress());
			if (mContentEntity.getCity().contains("北京")) {
				// pay_num always holds a decimal count here, either "0" or a value set from an
				// int.
				Integer n = Integer.valueOf(pay_num);
				if (n >= 5) {
					mTextMedicineTypeNoSelected.performClick();
				}
			}
		} else {
			mRelativeLayout.setVisibility(View.GONE);
			mLinerLayout.setVisibility(View.VISIBLE);
		}

	}

	private void buildUI() {

		mMedicineBuyingRequestQueue = ZhongYiBangApplication.getInstance().mRequestQueue;

		mTextRecieverName = (TextView) findViewById(R.id.text_mba_reciever_name);
		mTextRecieverTelephone = (TextView) findViewById(R.id.text_mba_reciever_telephone);
		mTextRecieverAddress = (TextView) findViewById(R.id.text_mba_reciever_address);

		mFlow = (MedicineFlowLayout) findViewById(R.id.flow_mba_medicines);

		mTextMedicineRoomSelected = (TextView) findViewById(R.id.text_mba_medicine_room_selected);
		mTextMedicineRoomNoSelected = (TextView) findViewById(R.id.text_mba_medicine_room_no_selected);

		mTextMedicineTypeSelected = (TextView) findViewById(R.id.text_mba_medicine_type_selected);
		mTextMedicineTypeNoSelected = (TextView) findViewById(R.id.text_mba_medicine_type_no_selected);

		mTextMedicinePerPrice = (TextView) findViewById(R.id.text_mba_per_price);
		mTextManualPrice = (TextView) findViewById(R.id.text_mba_maunal_price);
		mTextAllPrice = (TextView) findViewById(R.id.text_mba_all_money);

		mTextExpressionName = (TextView) findViewById(R.id.text_mba_express_type);

		mTextTruePay = (TextView) findViewById(R.id.text_mba_pay_true);

		mImgAddBtn = (Button) findViewById(R.id.button_buy_add);
		mImgDeleteBtn = (Button) findViewById(R.id.button_buy_delete);

		mImgNumBtn = (Button) findViewById(R.id.button_buy_totoal_num);

		mAdviceEdditText = (EditText) findViewById(R.id.text_mba_advice);

		mBuyAtOnceBtn = (Button) findViewById(R.id.button_mba_buy_atonce);

		mTextSignal = (TextView) findViewById(R.id.text_mba_signal);

		mFlow.mTextView = mTextSignal;

		mBackLinearLayout = (LinearLayout) findViewById(R.id.tcm_finish);

		// Placeholder count until InvalidateUI replaces it with the server's count.
		mMedicineNum = 1;

		// Starts with the first pharmacy option and the dry form selected, matching herb_state "0"
		// below.
		mTextMedicineRoomSelected.setSelected(true);
		mTextMedicineTypeSelected.setSelected(true);

		mRelativeLayout = (RelativeLayout) findViewById(R.id.relative_address_edit);
		mLinerLayout = (LinearLayout) findViewById(R.id.linear_address_add);

		txt_wypay = (TextView) pop.findViewById(R.id.txt_wypay);
		txt_alipay = (TextView) pop.findViewById(R.id.txt_alipay);
		txt_cancle = (TextView) pop.findViewById(R.id.txt_cancle);
		mTextMedicineTypeSelected.setSelected(true);

		// Starting with "0" keeps the herb_state.equals checks in onClick from ever seeing null.
		herb_state = "0";
	}

	private void buildOnClick() {
		mBackLinearLayout.setOnClickListener(this);
		mTextMedicineRoomSelected.setOnClickListener(this);
		mTextMedicineRoomNoSelected.setOnClickListener(this);
		mTextMedicineTypeNoSelected.setOnClickListener(this);
		mTextMedicineTypeSelected.setOnClickListener(this);

		// The middle button only displays the count and ignores taps.
		mImgNumBtn.setClickable(false);
		mImgAddBtn.setOnClickListener(this);
		mImgDeleteBtn.setOnClickListener(this);
		mBuyAtOnceBtn.setOnClickListener(this);

		// Both address views route to the same picker branch in onClick.
		mLinerLayout.setOnClickListener(this);
		mRelativeLayout.setOnClickListener(this);

		txt_alipay.setOnClickListener(this);
		txt_wypay.setOnClickListener(this);
		txt_cancle.setOnClickListener(this);

	}

	/**
	 * Loads the purchase details for this diagnosis. Only a reply whose "code" is "ok" is mapped
	 * onto MedicineDetail and shown. Any other reply leaves content null, so quantity and buy taps
	 * stay inert.
	 */
	private void buildData() {
		orderId = getIntent().getStringExtra("order_id");
		final String UrlSearch = BaseConfigration.PERSONALCENTER
				+ "/tcm/?mid=" + BaseConfigration.MID + "&ver="
				+ BaseConfigration.VERSION
				+ "&op=xlyg_purchase_main&app=zyb&os=android";

		Log.d(TAG, "=============" + UrlSearch);

		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("diagnosis_id", orderId);
		requestMap.put("uid", BaseConfigration.UID);
		requestMap.put("type", "0");
		Request<JSONObject> request = new MedicinePurchaseNetworkingRequest(
				Request.Method.POST, UrlSearch, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, error.getMessage(), error);

					}
				}, new Response.Listener() {
					@Override
					public void onResponse(Object response) {
						try {
							// The reply is parsed once only to read "code"; Gson then maps the
							// full text.
							JSONObject json = new JSONObject(response.toString());
							String Success = json.getString("code");
							if (Success.equals("ok")) {
								Gson gson = new Gson();
								MedicineDetail medicineDetail = gson.fromJson(
										response.toString(),
										MedicineDetail.class);
								InvalidateUI(medicineDetail);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.d(TAG, "response -> ====================" + response.toString() + "=======================");
					}
				}, requestMap);

		mMedicineBuyingRequestQueue.add(request);

	}

	/**
	 * Adds one label per prescription line ("title  weight" + "g") to the flow layout and shows
	 * the price and count. Example: unit price "12.5" and num 7 show "¥ 12.5", "7剂" and a total of
	 * "¥ 87.5", and allprice becomes "87.5".
	 */
	private void InvalidateUI(MedicineDetail medicineDetail) {

		content = medicineDetail.getContent();
		List<MedicineDetail.ContentEntity.PrescsEntity> prescs = content.getPrescs();
		TextView txt_title;
		for (int n = 0; n < prescs.size(); n++) {
			MedicineDetail.ContentEntity.PrescsEntity prescsEntity = prescs.get(n);
			LayoutInflater inflate = LayoutInflater.from(this);
			// The label is inflated against mFlow without being attached, so it gets the flow
			// layout's params before addView.
			txt_title = (TextView) inflate.inflate(R.layout.medicine_details,
					mFlow, false);
			txt_title.setText(prescsEntity.getTitle() + "  "
					+ prescsEntity.getWeight() + "g");
			mFlow.addView(txt_title);
		}
		buyOrderId = content.getOrder_id();
		double v = Double.parseDouble(content.getUnitPrice());
		mTextMedicinePerPrice.setText("¥ " + content.getUnitPrice());
		// The count is stored both as the pay_num string and as mMedicineNum; later handlers
		// update both.
		pay_num = content.getNum() + "";
		mMedicineNum = Integer.parseInt(pay_num);
		mImgNumBtn.setText(pay_num + "剂");
		mTextAllPrice.setText("¥ " + get2Double(content.getNum() * v));
		mTextTruePay.setText("¥ " + get2Double(content.getNum() * v));
		allprice = get2Double(content.getNum() * v) + "";

	}

	/**
	 * Fills the receiver details and prices from an OrderDetailsModel reply. Example: sign_cost
	 * "10.50" is shown as "￥10.5" through the "#.##" pattern. The total is sign_cost ×
	 * mMedicineNum, rounded to two decimals.
	 */
	private void parseData(Object response) {

		Gson gson = new Gson();
		OrderDetailsModel model = gson.fromJson(response.toString(),
				OrderDetailsModel.class);
		this.model = model;
		OrderDetailsModel.ContentEntity contentEntity = model.getContent();

		mTextRecieverName.setText(contentEntity.getReceiver());
		mTextRecieverAddress.setText(contentEntity.getDestination());
		mTextRecieverTelephone.setText(contentEntity.getReceive_tel());

		DecimalFormat df = new DecimalFormat("#.##");
		mTextMedicinePerPrice.setText("￥"
				+ df.format(Double.parseDouble(contentEntity.getSign_cost())));
		mTextManualPrice.setText("￥" + contentEntity.getProcessing_cost());
		mImgNumBtn.setText("1剂");
		// Uses the string overload, which parses, multiplies and rounds in a single step.
		double money = get2Double(contentEntity.getSign_cost(), mMedicineNum);
		mTextAllPrice.setText("￥" + money);
		mTextTruePay.setText("￥" + money);

		List<OrderDetailsModel.ContentEntity.PrescriptionInfoEntity.PrescEntity> medicineDetailList = contentEntity
				.getPrescription_info().getPresc();

		// 添加中药的详细信息
		ArrayList<String> medicineList = obtainMedicineList(medicineDetailList);
		TextView textView;
		for (int n = 0; n < medicineList.size(); n++) {
			LayoutInflater inflate = LayoutInflater.from(this);
			textView = (TextView) inflate.inflate(R.layout.medicine_details,
					mFlow, false);
			textView.setText(medicineList.get(n));
			mFlow.addView(textView);
		}
	}

	/**
	 * 获取中药列表的信息
	 */
	private ArrayList<String> obtainMedicineList(List medicineDetailList) {
		ArrayList<String> medicineArray = new ArrayList<String>();
		for (int i = 0; i < medicineDetailList.size(); i++) {
			OrderDetailsModel.ContentEntity.PrescriptionInfoEntity.PrescEntity prescEntity = (OrderDetailsModel.ContentEntity.PrescriptionInfoEntity.PrescEntity) medicineDetailList
					.get(i);
			String medicnStr = prescEntity.getTitle() + "  "
					+ prescEntity.getWeight() + "克";
			medicineArray.add(medicnStr);
		}
		return medicineArray;
	}

	@Override
	public void onClick(View v) {
		// A single switch serves the screen's views and the popup's payment options alike.
		int id = v.getId();
		double price = 0;
		Intent intent = null;
		switch (id) {
		case R.id.tcm_finish:
			this.finish();
			break;
		case R.id.relative_address_edit:
		case R.id.linear_address_add:
			// Passes the current selection (possibly null) as "address"; the chosen address comes
			// back through onActivityResult with RequestCode.
			intent = new Intent(this, ReacieverAddressActivity.class);
			intent.putExtra("address", mContentEntity);
			startActivityForResult(intent, RequestCode);
			break;
		case R.id.text_mba_medicine_room_selected:
			mIsNoMyMedicineRoom = false;
			mTextMedicineRoomSelected.setSelected(true);
			mTextMedicineRoomNoSelected.setSelected(false);
			break;
		case R.id.text_mba_medicine_room_no_selected:
			mIsNoMyMedicineRoom = true;
			mTextMedicineRoomSelected.setSelected(false);
			mTextMedicineRoomNoSelected.setSelected(true);
			break;
		// Switching to dry drops the processing cost: boil_cost becomes "0", and both totals and
		// priceExpress fall back to the subtotal.
		case R.id.text_mba_medicine_type_selected:
			mIsNoDryMedicine = false;
			mTextMedicineTypeSelected.setSelected(true);
			mTextMedicineTypeNoSelected.setSelected(false);
			herb_state = "0";
			boil_cost = "0";
			mTextTruePay.setText("¥ " + allprice);
			mTextAllPrice.setText("¥ " + allprice);
			price = Double.parseDouble(allprice);
			priceExpress = price;
			mTextManualPrice.setText("¥ " + 0);
			break;
		// The decocted form requires an address, displayed address text containing "北京", and at
		// least 5 doses. If any check fails, a toast is shown and the dry selection stays.
		case R.id.text_mba_medicine_type_no_selected:
			if (mContentEntity == null) {
				ToastUtil.show(this, "请选择收货地址");
				break;
			}
			if (!mTextRecieverAddress.getText().toString().contains("北京")) {
				ToastUtil.show(this, "汤药目前只限北京");
				break;
			}
			if (mMedicineNum < 5) {
				ToastUtil.showCenter(this, "5剂以上代煎");
				break;
			}
			mIsNoDryMedicine = true;
			mTextMedicineTypeSelected.setSelected(false);
			mTextMedicineTypeNoSelected.setSelected(true);
			herb_state = "1";
			buildExpressfee();
			break;
		case R.id.button_buy_add:
			// Quantity changes are ignored until the purchase details have loaded.
			if (content == null) {
				break;
			}
			// The warning appears only when the count is exactly 7 in decocted form, and it does
			// not stop the increment.
			if (herb_state.equals("1") && pay_num.equals("7")) {
				ToastUtil.showCenter(this, "汤剂保质期较短，您确定本次购买量大于7剂吗？");
			}
			if (mContentEntity == null) {
				ToastUtil.showCenter(this, "请填写收货地址");
				break;
			}
			if ((herb_state.equals("1") && mMedicineNum < 5)) {
				ToastUtil.showCenter(this, "5剂以上代煎");
				break;
			}
			// Example: unit price "12.5", count 6 to 7 gives get2Double("12.5", 7) = 87.5, so
			// allprice is "87.5". In dry form this is shown at once; in decocted form the totals
			// wait for the processing-cost reply.
			mMedicineNum++;
			mImgNumBtn.setText(mMedicineNum + "剂");
			String unitPrice = content.getUnitPrice();// 单价
			pay_num = mMedicineNum + "";
			double price1 = get2Double(unitPrice, mMedicineNum);
			allprice = price1 + "";
			if (herb_state.equals("0")) {
				mTextManualPrice.setText("¥ " + 0);
				mTextTruePay.setText("¥ " + allprice);
				mTextAllPrice.setText("¥ " + allprice);
			} else {
				buildExpressfee();
			}
			break;
		case R.id.button_buy_delete:
			if (content == null) {
				break;
			}
			if (mContentEntity == null) {
				ToastUtil.showCenter(this, "请填写收货地址");
				break;
			}
			// The lowest allowed count is the smaller of the prescribed count and 3. Example: num
			// 2 never goes below 2; num 10 can drop to 3.
			int num = content.getNum();
			int currentNum = 3 > num ? num : 3;
			if (mMedicineNum > currentNum) {
				// While decocted, the count cannot drop below 5.
				if (herb_state.equals("1") && mMedicineNum == 5) {
					ToastUtil.showCenter(this, "5剂以上代煎");
					break;
				}
				mMedicineNum--;
				mImgNumBtn.setText(mMedicineNum + "剂");
				String unitPrice1 = content.getUnitPrice();// 单价
				double price2 = get2Double(unitPrice1, mMedicineNum);
				allprice = price2 + "";
				// The total label is set right away even in decocted form; the processing-cost
				// reply then overwrites it with the subtotal plus the cost.
				mTextAllPrice.setText("¥ " + allprice);
				if (herb_state.equals("0")) {
					pay_num = mMedicineNum + "";
					mTextManualPrice.setText("¥ " + 0);
					mTextTruePay.setText("¥ " + allprice);
				} else {
					pay_num = mMedicineNum + "";
					buildExpressfee();
				}
			}
			break;
		case R.id.button_mba_buy_atonce:
			// Buying requires loaded details and a selected address with a non-empty id; pay
			// relies on these checks having passed.
			if (content == null) {
				break;
			}
			if (mContentEntity == null) {
				ToastUtil.show(this, "请选择收货地址");
				break;
			}
			if (TextUtils.isEmpty(mContentEntity.getAddr_id())) {
				ToastUtil.show(this, "请选择收货地址");
				break;
			}
			// showPop runs before the dimming, because dismissing an older popup restores alpha 1
			// through its listener.
			showPop(v, pop);
			backgroundAlpha(0.5f);
			break;

		case R.id.txt_wypay:
			// Dismissing the popup triggers its listener, which undims the window before payment
			// starts.
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			pay("wx");
			break;
		case R.id.txt_alipay:
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			pay("alipay");
			break;
		case R.id.txt_cancle:
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			break;

		}
	}

	/**
	 * Left empty; clicks are handled in onClick.
	 */
	@Override
	public void OnViewClick(View v) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The address picker reports a selection with resultCode 200, the address under "index"
		// and "AddressNum" (-1 if absent). Outside "北京" the dry form is forced. In "北京" with
		// AddressNum 1 and at least 5 doses, the decocted form is chosen automatically.
		if (requestCode == RequestCode && resultCode == 200) {
			if (data != null) {
				RecieverAddressModel.ContentEntity contentEntity = (RecieverAddressModel.ContentEntity) data
						.getSerializableExtra("index");
				int addressNum = data.getIntExtra("AddressNum", -1);
				mContentEntity = contentEntity;
				mRelativeLayout.setVisibility(View.VISIBLE);
				mLinerLayout.setVisibility(View.GONE);
				mTextRecieverName.setText(contentEntity.getUser_name());
				mTextRecieverTelephone.setText(contentEntity.getUser_phone());
				mTextRecieverAddress.setText(contentEntity.getCity()
						+ contentEntity.getAddress());
				if (!contentEntity.getCity().contains("北京")) {
					ToastUtil.show(this, "代煎目前只限北京");
					mTextMedicineTypeSelected.performClick();
				} else {
					if (addressNum == 1 && mMedicineNum >= 5) {
						mTextMedicineTypeNoSelected.performClick();
					}
				}

			} else if (ReacieverAddressActivity.isCurrentDelete) {
				mContentEntity = null;
				mLinerLayout.setVisibility(View.VISIBLE);
				mRelativeLayout.setVisibility(View.GONE);
			}

		} else if (requestCode == Pay.REQUEST_CODE && resultCode == RESULT_OK) {
			// "fail" shows a toast, and "success" opens the order details for payOrderId and
			// closes this screen; any other result value does nothing.
			String result = data.getExtras().getString("pay_result");
			if (result.equals("fail")) {
				Toast.makeText(MedicineBuyingActivity.this, "调用支付失败",
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("success")) {
				Intent intent = new Intent(this, OrderDtailsActivity.class);
				intent.putExtra("order_id", payOrderId);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	public void onSuccess(JSONObject json, String url) {
		// Replies are told apart by comparing the URL with urlPay. The only other request sent
		// through postDataFromServer here is the express-charge query.
		if (url.equals(urlPay)) {
			try {
				JSONObject content = json.getJSONObject("content");
				pay_info = content.getString("pay_info");
				payOrderId = content.getString("order_id");
				Intent intent = new Intent();
				// The payment entry activity is addressed by an explicit component built from this
				// package name, for both the "wx" and the "alipay" channel.
				String packageName = getPackageName();
				ComponentName componentName = new ComponentName(packageName,
						packageName + ".wxapi.WXPayEntryActivity");
				intent.setComponent(componentName);
				intent.putExtra(Pay.CHARGE, pay_info);
				startActivityForResult(intent, Pay.REQUEST_CODE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				JSONObject content = json.getJSONObject("content");
				// Example: allprice "87.5" and boil_cost "30" take the integer path, so both
				// totals show "¥ 117.5" while the processing label shows the raw "30".
				boil_cost = content.getString("boil_cost");
				double all = Double.parseDouble(allprice);
				double boil = 0;
				if (boil_cost.contains(".")) {
					boil = Double.parseDouble(boil_cost);
				} else {
					boil = Integer.parseInt(boil_cost);
				}
				mTextManualPrice.setText("¥ " + boil_cost);
				priceExpress = all + boil;
				mTextTruePay.setText("¥ " + get2Double(priceExpress));
				mTextAllPrice.setText("¥ " + get2Double(priceExpress));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Creates the popup on first use at full width and content height. On later calls it dismisses
	 * the current one before showing it again.
	 */
	public void showPop(View parent, View view) {
		if (popupWindow == null) {
			popupWindow = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
		} else {
			popupWindow.dismiss();
		}
		popupWindow
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// A background drawable plus outside-touchable lets a tap outside the popup dismiss it.
		popupWindow.setBackgroundDrawable(new ColorDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		// 显示在屏幕底部
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		// Focus is set after showing, so update() is needed to apply it to the visible popup.
		popupWindow.setFocusable(true);
		popupWindow.update();
		// Every dismissal, by tap, cancel or choosing a channel, restores full window alpha.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
	}

	/**
	 * 改变窗口背景透明度
	 * 
	 * @param bgAlpha 透明度
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Changes the whole activity window's alpha; 0.5f dims it behind the popup and 1f restores
		// it.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	private String pay_info;
	/**
	 * Used both to send the pay request and, by string equality, to recognize its reply in
	 * onSuccess.
	 */
	private final String urlPay = BaseConfigration.PERSONALCENTER
			+ "/tcm/?mid=" + BaseConfigration.MID + "&ver="
			+ BaseConfigration.VERSION
			+ "&op=xlyg_herb_pay_order&app=zyb&os=android";

	// 支付
	public void pay(String pay) {
		String moneyStr = mTextTruePay.getText().toString();
		int i = moneyStr.indexOf(" ");
		final String money = moneyStr.substring(i + 1);
		mAdvice = mAdviceEdditText.getText().toString();
		// Dry orders that never fetched a processing cost send "0".
		if (TextUtils.isEmpty(boil_cost)) {
			boil_cost = "0";
		}
		if (TextUtils.isEmpty(mAdvice)) {
			mAdvice = "暂无";
		}
		if (TextUtils.isEmpty(mContentEntity.getAddr_id())) {
			Toast.makeText(this, "请选择收货地址", Toast.LENGTH_LONG).show();
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("diagnosis_id", orderId);
		map.put("pharmacy", buyOrderId);
		map.put("addr_id", mContentEntity.getAddr_id());
		map.put("herb_states", herb_state);
		map.put("pay_num", pay_num);
		map.put("money", money);
		// The express charge is always sent as "0", with the processing cost carried separately in
		// processing_cost.
		map.put("express_charge", "0");
		map.put("message", mAdvice);
		map.put("unit_price", content.getUnitPrice());
		map.put("channel", pay);
		map.put("uid", BaseConfigration.UID);
		map.put("processing_cost", boil_cost);

		postDataFromServer(urlPay, map);
	}

	/**
	 * Multiplies the parsed price by num and rounds to two decimals by formatting with "0.00" and
	 * parsing back. Example: "3.333" × 3 = 9.999, formatted "10.00", returns 10.0.
	 */
	public static double get2Double(String sign_price, int num) {
		double v = Double.parseDouble(sign_price) * num;
		// 保留两位小数
		DecimalFormat df = new DecimalFormat("0.00");

		return Double.parseDouble(df.format(v));

	}

	/**
	 * Same rounding for a ready-made double; 87.5 formats as "87.50" but returns 87.5, so the
	 * labels show "87.5".
	 */
	public static double get2Double(double a) {
		// 保留两位小数
		DecimalFormat df = new DecimalFormat("0.00");
		return Double.parseDouble(df.format(a));

	}

}
