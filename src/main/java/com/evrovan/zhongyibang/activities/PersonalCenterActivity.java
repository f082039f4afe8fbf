/*
 * Shows one of two scenes by login state and picks again on each resume, so a login or logout made
 * elsewhere shows on return. login and edit open those screens with the forward slide; logout is
 * handed to ZhongYiBangUtil.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.evrovan.zhongyibang.views.PersonalView1;
import com.evrovan.zhongyibang.views.PersonalView2;
import com.evrovan.zhongyibang.views.SceneView;
import com.zenmerix.patient.R;

/**
 * The older personal centre: PersonalView1 when logged out, PersonalView2 when logged in. Each
 * scene inflates its ViewStub once, so the same two are shown again on every resume.
 */
public class PersonalCenterActivity extends AppCompatActivity {

    /**
     * Built with the activity object, before onCreate, with this as their host.
     */
    private final SceneView loggedOut = new PersonalView1(this);
    private final SceneView loggedIn = new PersonalView2(this);
    private SceneView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the previous scene first, so only one shows after the login state flips.
        if (view != null) {
            view.hide();
        }
        // BaseConfigration.LOGIN is read on every resume, not cached.
        view = BaseConfigration.LOGIN ? loggedIn : loggedOut;
        view.show();
    }

    public void login() {
        startActivity(new Intent(this, com.evrovan.zhongyibang.login.LoginActivity.class));
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void logout() {
        ZhongYiBangUtil.LogOut(this);
    }

    public void edit() {
        Intent intent = new Intent(this, PersonalCenterEditActivity.class);
        intent.putExtra(PersonalCenterEditActivity.FROM, PersonalCenterEditActivity.FROM_PERSONAL);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
}
