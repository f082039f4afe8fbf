/*
 * Runs a two-step flow of SceneView objects inside one activity: a scene array, the index of the
 * scene on top, and a title that follows it. The title bar's back button and system back both ask
 * the top scene to go back; next and back here move the index. The setters hold the phone, code
 * and ids until submit passes them to ZhongYiBangUtil and restarts the app.
 */
package com.evrovan.zhongyibang.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.evrovan.zhongyibang.views.LoginView6;
import com.evrovan.zhongyibang.views.LoginView7;
import com.evrovan.zhongyibang.views.SceneView;
import com.zenmerix.patient.R;

/**
 * Resets the logged-in account's password in scenes: LoginView7 confirms the phone and takes a
 * code, LoginView6 sets the new password; then the login is stored and the app restarts, as after
 * a login.
 */
public class LoginActivity extends AppCompatActivity {

    private SceneView[] scenes;
    /**
     * Index into scenes of the scene on top; showScene and back are its only writers.
     */
    private int current;
    /**
     * Plain flag, only stored and read back in this class.
     */
    private boolean animating;
    private TextView title;

    private String checkCode;
    private String loginPhoneNumber;
    private String person_id;
    private String euid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        title = (TextView) findViewById(R.id.topTitle);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scenes[current].back();
            }
        });
        // Array order fixes the flow: index 0 first, index 1 after next.
        scenes = new SceneView[]{new LoginView7(this), new LoginView6(this)};
        showScene(0);
    }

    private void showScene(int index) {
        current = index;
        title.setText(scenes[index].getTitle());
        scenes[index].show();
    }

    @Override
    public void onBackPressed() {
        scenes[current].back();
    }

    /** Moves to the next scene. */
    public void next(int requestCode) {
        // On the last scene, next does nothing.
        if (current + 1 < scenes.length) {
            // next does not hide the covered scene, so back only hides the top one and restores
            // the title.
            scenes[current + 1].setLastView(scenes[current]);
            showScene(current + 1);
        }
    }

    /** Walks back a scene, or leaves the first one. */
    public void back() {
        // Going back from the first scene closes the activity.
        if (current == 0) {
            finish();
            return;
        }
        scenes[current].hide();
        current--;
        title.setText(scenes[current].getTitle());
    }

    public void submit() {
        // Missing ids fall back to the phone. Example: with only phone p set, the call is
        // submitEdit(true, p, p, p).
        ZhongYiBangUtil.submitEdit(true, loginPhoneNumber, person_id != null ? person_id : loginPhoneNumber,
                euid != null ? euid : loginPhoneNumber);
        ZhongYiBangUtil.ReStart(ZhongYiBangApplication.getInstance().getApplicationContext());
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public boolean getAnimating() {
        return animating;
    }

    /** The phone of the logged-in account. */
    public String getPassWdUid() {
        return BaseConfigration.UID;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getLoginPhonenumber() {
        return loginPhoneNumber;
    }

    public void setLoginPhoneNumber(String loginPhoneNumber) {
        this.loginPhoneNumber = loginPhoneNumber;
    }

    public void setPerson_id(String person_id) {
        this.person_id = person_id;
    }

    public void setEuid(String euid) {
        this.euid = euid;
    }
}
