/*
 * Shows the user's receiver addresses in a swipe list. The user can pick one to send back to the
 * calling screen, or delete one through a button revealed by swiping. onCreate registers an
 * "UpdateAddress" listener with MsgCenter, so a message posted under that name re-fetches the
 * list; onDestroy removes that same listener. buildData posts the address-list request, and
 * parseData turns the JSON reply into mList and builds a new adapter over it. A deletion posts an
 * update with is_del=1 and removes the row locally only when the server answers with code "ok".
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.evrovan.zhongyibang.NetworkingRequests.MedicinePurchaseNetworkingRequest;
import com.evrovan.zhongyibang.Observer.MsgCenter;
import com.evrovan.zhongyibang.Observer.MsgListener;
import com.evrovan.zhongyibang.adapter.RecieverAddressAdapter;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.RecieverAddressModel;
import com.evrovan.zhongyibang.widgets.SwipeListView;
import com.zenmerix.patient.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ReacieverAddressActivity extends AppCompatActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "AdressAc";
	private LinearLayout mLinearBack;
	private RelativeLayout layout_add_address;
	private ImageView mTCM_icon_address_adding = null;
	private SwipeListView mTCM_swipe_listview = null;
	private RequestQueue mRecieverAddressRequestQueue = null;
	private RecieverAddressAdapter mRecieverAddressAdapter = null;
	private int mIndex = 0;
	List<RecieverAddressModel.ContentEntity> mList = null;

	/**
	 * Public and static, so other classes can read it after this screen closes. It is set to true
	 * only when a successful deletion removes the address that came in through the "address"
	 * extra.
	 */
	public static boolean isCurrentDelete = false;

	/**
	 * Entry to hand back under the "index" extra. It is set by the adapter's select callback or by
	 * an item click, and cleared when that same entry is deleted.
	 */
	private RecieverAddressModel.ContentEntity resultData;
	private MsgListener addressListener;
	private RecieverAddressModel.ContentEntity address;//选中的当前地址

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reaciever_address);
		address=(RecieverAddressModel.ContentEntity) getIntent().getSerializableExtra("address");
		// A static field outlives the activity instance, so each new screen must reset the flag
		// left by an earlier one.
		isCurrentDelete = false;
		
		// The listener is kept in a field so that onDestroy can remove the same instance under the
		// same message name.
		MsgCenter.addListener(addressListener = new MsgListener() {

			@Override
			public void onMsg(Object sender, String msg, Object... args) {
				buildData();// 刷新地址列表
			}
		}, "UpdateAddress");
		
		buildUI();
		buildData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MsgCenter.removeListener(addressListener, "UpdateAddress");
	}

	private void buildUI() {
		mTCM_swipe_listview = (SwipeListView) findViewById(R.id.tcm_swipe_listview);
		mTCM_icon_address_adding = (ImageView) findViewById(R.id.tcm_icon_address_adding);
		mLinearBack = (LinearLayout) findViewById(R.id.layout_back);
		layout_add_address = (RelativeLayout) findViewById(R.id.layout_add_address);
		mLinearBack.setOnClickListener(this);
		layout_add_address.setOnClickListener(this);
		mTCM_swipe_listview.setOnItemClickListener(this);
	}

	private void buildData() {
		// requestData reuses this queue field, so a deletion depends on buildData having run
		// first.
		mRecieverAddressRequestQueue = ZhongYiBangApplication.getInstance().mRequestQueue;
		String url = BaseConfigration.PERSONALCENTER + "/tcm/?mid="
				+ BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
				+ "&op=xlyg_get_user_addr_list" + "&app=zyb&os=android";
		Log.d(TAG, "=============" + url);
		HashMap<String, String> requestMap = new HashMap<String, String>();

		requestMap.put("uid", BaseConfigration.UID);
		requestMap.put("user_type", "0");
		// Sends uid and user_type=0 as POST fields; a reply goes to parseData, which rebuilds the
		// list.
		Request<JSONObject> request = new MedicinePurchaseNetworkingRequest(
				Request.Method.POST, url, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are only logged, and whatever list is already shown stays in
						// place.
						Log.e(TAG, error.getMessage(), error);
					}
				}, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						parseData(response);
						Log.d(TAG, "response -> ===================="
								+ response.toString() + "=======================");

					}
				},

				requestMap);
		mRecieverAddressRequestQueue.add(request);

	}

	private void parseData(Object response) {
		Log.d(TAG, "tcm" + response);
		Gson gson = new Gson();
		// The whole reply is parsed by Gson into the model, and its content list becomes mList.
		RecieverAddressModel model = gson.fromJson(response.toString(),
				RecieverAddressModel.class);
		mList = model.getContent();
		// Each refresh builds a new adapter. The callbacks read the mList field, not a copy, so
		// they always index the list from the latest reload.
		mRecieverAddressAdapter = new RecieverAddressAdapter(
				ReacieverAddressActivity.this,
				new RecieverAddressAdapter.OnSelectIconCallBack() {

					@Override
					public void setIndex(int index) {
						mIndex = index;
						resultData=mList.get(index);
					}
				}, mTCM_swipe_listview.getRightViewWidth(), mList,
				new RecieverAddressAdapter.IOnItemRightClickListener() {
					@Override
					public void onRightClick(View v, int position) {
						// Closes the swiped-open row before the delete request is sent.
						mTCM_swipe_listview.hideRight();
						requestData(position);//请求后台
					
					}

				});
		mTCM_swipe_listview.setAdapter(mRecieverAddressAdapter);
		mRecieverAddressAdapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.layout_back:
			
			Intent intent = new Intent();
			// When nothing was chosen, result code 200 is still returned, but without data.
			if (resultData != null) {
				intent.putExtra("index", resultData);
				setResult(200, intent);
			}else {
				setResult(200);
			}

			finish();
			break;
		case R.id.layout_add_address:
			Intent intent2 = new Intent(this, AddAddressActivity.class);
			startActivity(intent2);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Deletes by sending the entry's fields back through the update operation with is_del=1; the
	 * row index is captured for use in the response.
	 */
	private void requestData(final int position) {
		RecieverAddressModel.ContentEntity contentEntity = mList.get(position);
		String url = BaseConfigration.PERSONALCENTER + "/tcm/?mid="
				+ BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
				+ "&op=xlyg_update_user_addr" + "&app=zyb&os=android";
		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("uid_type", "0");
		requestMap.put("uid", BaseConfigration.UID);
		requestMap.put("user_name", contentEntity.getUser_name());
		requestMap.put("type", "0");
		requestMap.put("city", contentEntity.getCity());
		requestMap.put("address", contentEntity.getAddress());
		requestMap.put("addr_id", contentEntity.getAddr_id());
		requestMap.put("user_phone", contentEntity.getUser_phone());
		requestMap.put("is_del", "1");
		requestMap.put("area", contentEntity.getArea());

		Request<JSONObject> request = new MedicinePurchaseNetworkingRequest(
				Request.Method.POST, url, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, error.getMessage(), error);
					}
				}, new Response.Listener() {

					@Override
					public void onResponse(Object response) {
						Log.d(TAG, "response -> ===================="
								+ response.toString() + "=======================");
						// The reply is cast to JSONObject; any code other than "ok" leaves the
						// list untouched.
						if (!"ok".equals(((JSONObject) response).optString("code"))) {
							return;
						}

						String addr_id = mList.get(position).getAddr_id();
						// Compares by addr_id against both the address passed in and the current
						// choice, so the caller can learn that its address is gone.
						if (address != null && addr_id.equals(address.getAddr_id())) {
							isCurrentDelete=true;
						}
						if (resultData != null && addr_id.equals(resultData.getAddr_id())) {
							resultData = null;
						}
						// Removes the row from the list the adapter already holds, then refreshes
						// the view.
						mList.remove(position);
						mRecieverAddressAdapter.notifyDataSetChanged();

					}
				}, requestMap);
		mRecieverAddressRequestQueue.add(request);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// For example, tapping row 2 of a 3-entry list returns that entry under "index" and 3
		// under "AddressNum" with code 200, then closes the screen.
		resultData=mList.get(position);
		if (resultData != null) {
			intent.putExtra("index", resultData);
			intent.putExtra("AddressNum", mList.size());
			setResult(200, intent);
			finish();
		}

	}

}
