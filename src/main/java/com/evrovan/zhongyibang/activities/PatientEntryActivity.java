/*
 * Switches among four tab views, each with one fragment cached in the view's tag. onCreate wires
 * the tabs, fetches user info and selects the first tab. It then starts the message service and
 * push, and registers with the application's activity list, which onDestroy undoes.
 */
package com.evrovan.zhongyibang.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.fragments.PatientConsultFragment;
import com.evrovan.zhongyibang.fragments.PatientMainFragment;
import com.evrovan.zhongyibang.fragments.PatientManagerFragment;
import com.evrovan.zhongyibang.fragments.PatientMeFragment;
import com.evrovan.zhongyibang.javascript.JSInvoker;
import com.evrovan.zhongyibang.models.ConsultMember;
import com.evrovan.zhongyibang.utils.PushUtil;
import com.evrovan.zhongyibang.services.MqttService;
import com.zenmerix.patient.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The launcher: home, consult, manage and me tabs. A tab's fragment is made on its first tap, then
 * shown and hidden. It fetches the main user and starts the message service as NewMainActivity
 * does. The profile that PersonalCenterEditActivity (started for result by the me tab) saves shows
 * again in the tab's onResume.
 */
public class PatientEntryActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tab views in the order home, consult, manage, me; onClick maps each index to its fragment
     * class.
     */
    private View[] tabs;
    /**
     * The tab whose fragment is showing; null until the first tab is selected.
     */
    private View curTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_entry);
        tabs = new View[]{findViewById(R.id.tab_home), findViewById(R.id.tab_consult),
                findViewById(R.id.tab_manage), findViewById(R.id.tab_me)};
        for (View tab : tabs) {
            tab.setOnClickListener(this);
        }
        NewMainActivity.getUserInfo();
        // Runs onClick while curTab is still null, so the home fragment is added and nothing is
        // hidden.
        tabs[0].performClick();
        Intent intent = new Intent(MqttService.CONN);
        // Pins the intent to this app's package, because startService rejects implicit service
        // intents on newer Android.
        intent.setPackage(getPackageName());
        startService(intent);
        PushUtil.initPushService(getApplicationContext(), BaseConfigration.CHANNEL);
        ZhongYiBangApplication.getInstance().addActivities(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply its fonts to the views inflated here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZhongYiBangApplication.getInstance().removeActivities(this);
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab already shown does nothing, so its fragment is neither re-added nor
        // hidden.
        if (v == curTab) {
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // A null tag means this tab has not been opened yet.
        Fragment fragment = (Fragment) v.getTag();
        if (fragment == null) {
            if (v == tabs[0]) {
                fragment = new PatientMainFragment();
            } else if (v == tabs[1]) {
                fragment = new PatientConsultFragment();
            } else if (v == tabs[2]) {
                fragment = new PatientManagerFragment();
            } else {
                // Only the four tabs have this listener, so this branch is the me tab.
                fragment = new PatientMeFragment();
            }
            v.setTag(fragment);
            transaction.add(R.id.fragments_container, fragment);
        } else {
            transaction.show(fragment);
        }
        if (curTab != null) {
            curTab.setSelected(false);
            // Hides rather than removes, so each fragment keeps its state between taps.
            transaction.hide((Fragment) curTab.getTag());
        }
        // The add or show and the hide commit together as one switch.
        transaction.commit();
        v.setSelected(true);
        curTab = v;
    }

    /** Starts a screen with the forward slide. */
    public void dispatch(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /** Opens a consult session. */
    public void gotoIM(ConsultMember member) {
        JSInvoker.openIM(this, member);
    }
}
