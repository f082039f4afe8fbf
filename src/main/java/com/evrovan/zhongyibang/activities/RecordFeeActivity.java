/*
 * Lists the user's medicine orders and opens an order's details when its row is tapped. initView
 * binds the ListView to the inner adapter, which reads the shared data list. initData then posts
 * uid and user_type through the inherited postDataFromServer. onSuccess refills data when the
 * reply's code is "ok", and onError shows a toast. Row taps pass that row's order_id to
 * OrderDtailsActivity.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.models.MedicineOrderModel;
import com.evrovan.zhongyibang.utils.ToastUtil;
import com.zenmerix.patient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordFeeActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private ListView listView;// 订单列表
	private MedicineAdapter adapter;
	/**
	 * The list starts empty, so the list shows no rows until a reply arrives. It is refilled in
	 * place rather than replaced, which keeps the adapter and onItemClick reading the same object.
	 */
	private List<MedicineOrderModel.ContentEntity> data = new ArrayList<MedicineOrderModel.ContentEntity>();
	private ImageView img_back;
	private final String url = BaseConfigration.PERSONALCENTER + "/tcm/?mid="
			+ BaseConfigration.MID + "&ver=" + BaseConfigration.VERSION
			+ "&op=xlyg_get_order_list&app=zyb&os=android";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_record_fee);
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	private void initData() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", BaseConfigration.UID);
		map.put("user_type", "0");
		postDataFromServer(url, map);
	}

	private void initView() {
		img_back = (ImageView) findViewById(R.id.img_back);
		listView = (ListView) findViewById(R.id.list_order_medicine);
		adapter = new MedicineAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		setViewClick(R.id.img_back);
	}

	public class MedicineAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Returns zero rows for a null or empty list, otherwise the list size.
			return (data != null && data.size() > 0) ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(RecordFeeActivity.this)
						.inflate(R.layout.item_order_medicine, parent, false);
			}
			// The holder's views are looked up whenever the row's tag does not hold a ViewHolder.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.txt_buyer = (TextView) convertView
						.findViewById(R.id.txt_buyer);
				holder.txt_order_number = (TextView) convertView
						.findViewById(R.id.txt_order_number);
				holder.txt_order_status = (TextView) convertView
						.findViewById(R.id.txt_order_status);
				holder.txt_order_time = (TextView) convertView
						.findViewById(R.id.txt_order_time);
				holder.txt_order_money = (TextView) convertView
						.findViewById(R.id.txt_order_money);
			}
			MedicineOrderModel.ContentEntity contentEntity = data.get(position);
			holder.txt_order_number.setText(contentEntity.getOrder_id());
			holder.txt_buyer.setText(contentEntity.getDoctor_name());
			holder.txt_order_money.setText(contentEntity.getOrder_price()); //价格
			holder.txt_order_time.setText(contentEntity.getOrder_datetime());
			String order_status = contentEntity.getOrder_status();
			// Maps server codes to labels: UNPAY shows unpaid, ALPAY paid, TRANSPORT in delivery,
			// and COMPLETED signed for. Any other value, including unknown codes, shows refunded.
			if (order_status.equals("UNPAY"))
				holder.txt_order_status.setText("未付款");
			else if(order_status.equals("ALPAY"))
				holder.txt_order_status.setText("已付款");
			else if(order_status.equals("TRANSPORT"))
				holder.txt_order_status.setText("配送中");
			else if(order_status.equals("COMPLETED"))
				holder.txt_order_status.setText("已签收");
			else 	//已退款
				holder.txt_order_status.setText("已退款");
			return convertView;
		}

		private class ViewHolder {
			public TextView txt_buyer;
			public TextView txt_order_number;
			public TextView txt_order_status;
			public TextView txt_order_time;
			public TextView txt_order_money;
		}
	}

	@Override
	public void OnViewClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.img_back:
			finish();
			break;
		default:
			break;
		}
	}

	// 点击订单跳转到订单详情
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent=new Intent(this, OrderDtailsActivity.class);
		// getItem returns null, so the order is read straight from data by position.
		String order_id = data.get(position).getOrder_id();
		intent.putExtra("order_id", order_id);
		startActivity(intent);
	}

	@Override
	public void onSuccess(JSONObject json, String url) {

		try {
			// getString throws when "code" is absent. The catch below then only prints the trace,
			// and the shown orders stay unchanged.
			if (json.getString("code").equals("ok")) {
				Gson gson = new Gson();
				MedicineOrderModel medicineOrderModel = gson.fromJson(
						json.toString(), MedicineOrderModel.class);
				List<MedicineOrderModel.ContentEntity> content = medicineOrderModel.getContent();
				// Clears before adding, so the reply replaces the old orders instead of appending
				// to them.
				data.clear();
				data.addAll(content);
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(JSONObject json, String url) {
		// Only a toast is shown, and the list keeps whatever it held before.
		ToastUtil.show(this, "获取订单列表失败");
	}
}
