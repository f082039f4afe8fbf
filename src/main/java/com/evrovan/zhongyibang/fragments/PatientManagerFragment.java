/*
 * Shows the patient management menu: four rows, each opening a different screen. One click handler
 * tells the rows apart by view identity, builds an intent with any URL extras it needs, and passes
 * it to the host PatientEntryActivity's dispatch instead of starting it directly.
 */
package com.evrovan.zhongyibang.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evrovan.zhongyibang.activities.MainActivity;
import com.evrovan.zhongyibang.activities.PatientEntryActivity;
import com.evrovan.zhongyibang.activities.PhysicalTestInfoActivity;
import com.evrovan.zhongyibang.activities.PrescriptionActivity;
import com.evrovan.zhongyibang.activities.ShiFangActivity;
import com.evrovan.zhongyibang.activities.WebViewActivity;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.zenmerix.patient.R;

public class PatientManagerFragment extends Fragment implements View.OnClickListener{
    /**
     * Host activity, cast in onAttach; onClick and dispatch do nothing while it is null.
     */
    private PatientEntryActivity activity;

    private RelativeLayout mPhysicalTest;
    private RelativeLayout mFood;
    private RelativeLayout mShifang;
    private RelativeLayout mPrescription;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (PatientEntryActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manage_fragment, container, false);
        init(view);
        return view;
    }

    /**
     * Registers this fragment as the listener for all four rows; onClick compares the clicked view
     * against these fields.
     */
    private void init(View view) {
        mPhysicalTest = (RelativeLayout) view.findViewById(R.id.physical_test);
        mPhysicalTest.setOnClickListener(this);
        mFood = (RelativeLayout) view.findViewById(R.id.food);
        mFood.setOnClickListener(this);
        mShifang = (RelativeLayout) view.findViewById(R.id.shifang);
        mShifang.setOnClickListener(this);
        mPrescription = (RelativeLayout) view.findViewById(R.id.prescription);
        mPrescription.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no host activity has been set.
        if (activity != null) {
            if(v == mPhysicalTest ){
                Intent intent = new Intent(activity, PhysicalTestInfoActivity.class);
                dispatch(intent);
            }else if(v == mFood ){
                // FROM tells WebViewActivity the page came from the food row; the URL ends with an
                // id parameter that has no value.
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra(WebViewActivity.FROM, WebViewActivity.FROMFOOD);
                String url = MainActivity.FOODURL + "&uid=" + BaseConfigration.UID + "&id=";
                intent.putExtra("open_url", url);
                dispatch(intent);
            }else if(v == mShifang ){
                Intent intent = new Intent(activity, ShiFangActivity.class);
                dispatch(intent);
            }
            else if(v == mPrescription ){
                Intent intent = new Intent(activity, PrescriptionActivity.class);
                // The prescription home link plus the current uid becomes the page to open.
                intent.putExtra("open_url", PrescriptionActivity.HOMELINK + "&uid=" + BaseConfigration.UID);
                dispatch(intent);
            }
        }
    }

    /**
     * All four rows start their screens through the host's dispatch, never through startActivity
     * here.
     */
    private void dispatch(Intent intent) {
        if (activity != null) {
            activity.dispatch(intent);
        }
    }

}
