/*
 * A menu screen with three entries and a back button. The food entry opens a web page in
 * WebViewActivity, built from the user id and a personal id stored in per-user SharedPreferences.
 * The other two entries open ShiFangActivity and PrescriptionActivity. Screens opened from here
 * slide in from the right, and finish() reverses that slide.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evrovan.zhongyibang.config.BaseConfigration;
import com.zenmerix.patient.R;

/**
 * Acts as the click listener for all four views, and onClick tells them apart by identity.
 */
public class IdentifyMedicineActivity extends AppCompatActivity implements View.OnClickListener{
	private View back,mPrescription,mFood,mShifang;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identify_medicine);

		init();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	private void init() {
		mFood = findViewById(R.id.food);
		mFood.setOnClickListener(this);
		mShifang = findViewById(R.id.shifang);
		mShifang.setOnClickListener(this);
		mPrescription = findViewById(R.id.prescription);
		mPrescription.setOnClickListener(this);
		back = findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == mFood){
			Intent intent = new Intent(this, WebViewActivity.class);
			// The personal id is read from a preferences file named by the user id, with
			// BaseConfigration.PID used when no PERSONALID entry exists.
			String url = MainActivity.FOODURL+"&uid="+BaseConfigration.UID+
					"&id="+getSharedPreferences(BaseConfigration.UID, MODE_PRIVATE)
					.getString(BaseConfigration.PERSONALID, BaseConfigration.PID);
			intent.putExtra("open_url", url);
			dispatch(intent);
		}else if(v == mShifang){
			Intent intent = new Intent(this, ShiFangActivity.class);
			dispatch(intent);
		}else if(v == mPrescription){
			Intent intent = new Intent(this, PrescriptionActivity.class);
			intent.putExtra("open_url", PrescriptionActivity.HOMELINK+"&uid="+BaseConfigration.UID);
			dispatch(intent);
		}else if(v == back){
			finish();
		}
	}

	/**
	 * Pairs every launch with the right-in transition that finish() mirrors.
	 */
	private void dispatch(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

}
