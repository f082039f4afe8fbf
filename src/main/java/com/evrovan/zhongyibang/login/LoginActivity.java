/*
 * Signs a user in by phone number, using either an SMS verification code or a password, chosen by
 * two tabs. status holds the active mode; tab clicks swap the visible input container and
 * re-evaluate the login button, whose selected state gates sending. Login sends a GET with op
 * zyb_login_code plus the code, or zyb_login_sec plus the MD5 of the password, and a separate
 * button requests the code itself. onSuccess dispatches by request code: a sent code starts the
 * countdown, and a successful login saves the account and restarts the app. Links open
 * registration or the password-reset screen, and onDestroy stops pending tasks and the countdown.
 */
package com.evrovan.zhongyibang.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.CountDownAnimation;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.MSZYResponseCallBack;
import com.evrovan.zhongyibang.callback.ResponseCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.DefaultGsonUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.zenmerix.patient.R;

/**
 * Receives network results through ResponseCallBack, via the MSZYResponseCallBack wrapper each
 * task is built with.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,ResponseCallBack{


    /**
     * op query-parameter values: request a code, log in with a code, log in with a password.
     */
    private static final String AUTHOP = "zyb_get_authcode";
    private static final String AUTHLOGINOP = "zyb_login_code";
    private static final String PASSWDLOGINOP = "zyb_login_sec";
    /**
     * CHECKPASSWD and PASSWD are the two values of status. They share numbers with request codes
     * but are compared only against status.
     */
    private static final int CHECKPASSWD = 0;
    private static final int PASSWD      = 1;
    /**
     * Request codes come back in onSuccess and pick which reply branch runs.
     */
    private static final int AUTHREQUESTCODE = 0;
    private static final int AUTHLOGINREQUESTCODE = 1;
    private static final int PASSWDLOGINREQUESTCODE = 2;


    private LinearLayout mCheckPassWd;
    private LinearLayout mPassWd;
    private RelativeLayout mPassWdLoginBtn;

    private EditText mEditPassWd;
    private EditText mEditPhoneNumber;
    private EditText mEditCheckPassWd;

    private Button mNewCheckCode;

    private RelativeLayout mCheckpassWdContainer;
    private RelativeLayout mPassWdContainer;

    private RelativeLayout mCheckBtnContainer;
    private RelativeLayout mForgetPasswdBtn;

    /**
     * Current login mode, CHECKPASSWD or PASSWD. It decides which field notifyLoginBtn checks and
     * which request the login button sends.
     */
    private int status;

    private AnimationExecutor countDownExecutor;

    private ImageButton mDelete;
    private TextView    mRegister;

    private String phoneNumber;

    /**
     * The last task of each kind is kept so it can be marked stopped when replaced or when the
     * activity is destroyed.
     */
    private AsyncNetWorkTask checkcodeTask;
    private AsyncNetWorkTask loginTask;

    /**
     * phoneNumber starts as "" so the empty-string checks in notifyLoginBtn work before any
     * typing.
     */
    private void init() {
        phoneNumber = "";

        mRegister = (TextView)findViewById(R.id.register);
        mRegister.setOnClickListener(this);

        mCheckPassWd = (LinearLayout)findViewById(R.id.top_check_passwd);
        mCheckPassWd.setOnClickListener(this);

        mPassWd = (LinearLayout)findViewById(R.id.top_passwd);
        mPassWd.setOnClickListener(this);

        mEditPassWd = (EditText)findViewById(R.id.loginpassWd);
        mEditPassWd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notifyLoginBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mEditCheckPassWd = (EditText)findViewById(R.id.checkpassWd);
        mEditCheckPassWd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notifyLoginBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mEditPhoneNumber = (EditText)findViewById(R.id.phonenumber);
        mEditPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps phoneNumber in step with the field and shows the clear button only while
                // the field has text. mDelete is assigned after this watcher is added, but the
                // callback runs only on later edits.
                phoneNumber = (s != null) ? s.toString() : "";
                if ("".equals(phoneNumber)) {
                    mDelete.setVisibility(View.GONE);
                } else {
                    mDelete.setVisibility(View.VISIBLE);
                }
                notifyLoginBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mDelete = (ImageButton)findViewById(R.id.delete);
        mDelete.setOnClickListener(this);

        mCheckpassWdContainer = (RelativeLayout)findViewById(R.id.checkpassWdContainer);
        mPassWdContainer = (RelativeLayout)findViewById(R.id.passWdContainer);

        mForgetPasswdBtn = (RelativeLayout)findViewById(R.id.forgetPasswd);
        mForgetPasswdBtn.setOnClickListener(this);

        mCheckBtnContainer = (RelativeLayout)findViewById(R.id.checkBtnContainer);

        // The countdown is prepared here, started in onSuccess after a code is sent, and stopped
        // in onDestroy.
        countDownExecutor = new AnimationExecutor(new CountDownAnimation(mCheckBtnContainer, 1000));

        mNewCheckCode = (Button)findViewById(R.id.newcheckcode);
        mNewCheckCode.setOnClickListener(this);

        mPassWdLoginBtn = (RelativeLayout)findViewById(R.id.passWdLoginBtn);
        mPassWdLoginBtn.setOnClickListener(this);

        // The screen opens in password mode: the password tab is selected and the code container
        // is hidden.
        mPassWd.setSelected(true);
        status = PASSWD;
        mCheckpassWdContainer.setVisibility(View.GONE);
        mPassWdContainer.setVisibility(View.VISIBLE);

        // Sets the button's initial state from whatever the fields hold.
        notifyLoginBtn();
    }

    /**
     * Only the field for the current mode counts. In PASSWD mode, a number plus a password selects
     * the button even when the code is empty; switching to CHECKPASSWD re-runs this and deselects
     * it until a code is typed.
     */
    private void notifyLoginBtn() {
        String checkPasswd = mEditCheckPassWd.getText()!=null?mEditCheckPassWd.getText().toString():"";
        String passWd = mEditPassWd.getText()!=null?mEditPassWd.getText().toString():"";

        if (status == CHECKPASSWD) {
            if (!"".equals(phoneNumber) && !"".equals(checkPasswd)) {
                mPassWdLoginBtn.setSelected(true);
            } else {
                mPassWdLoginBtn.setSelected(false);
            }
        } else if (status == PASSWD) {
            if (!"".equals(phoneNumber) && !"".equals(passWd)) {
                mPassWdLoginBtn.setSelected(true);
            } else {
                mPassWdLoginBtn.setSelected(false);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        init();
    }

    /**
     * Marks any pending task stopped and stops the countdown when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (checkcodeTask != null) {
            checkcodeTask.setStopped(true);
        }
        if (loginTask != null) {
            loginTask.setStopped(true);
        }
        countDownExecutor.stop();
    }

    @Override
    public void onClick(View v) {
        if (v == mCheckPassWd) {
            // Tapping the tab that is already active does nothing. Otherwise the tab highlight,
            // visible container and status change together, and the button is re-evaluated.
            if (status != CHECKPASSWD) {
                mPassWd.setSelected(false);
                status = CHECKPASSWD;
                mCheckPassWd.setSelected(true);
                mCheckpassWdContainer.setVisibility(View.VISIBLE);
                mPassWdContainer.setVisibility(View.GONE);
                notifyLoginBtn();
            }
        } else if (v == mPassWd) {
            if (status != PASSWD) {
                mCheckPassWd.setSelected(false);
                status = PASSWD;
                mPassWd.setSelected(true);
                mCheckpassWdContainer.setVisibility(View.GONE);
                mPassWdContainer.setVisibility(View.VISIBLE);
                notifyLoginBtn();
            }
        } else if (v == mDelete) {
            // Clearing the text fires the phone watcher, which resets phoneNumber, hides this
            // button and updates the login button.
            mEditPhoneNumber.setText("");
        } else if (v == mForgetPasswdBtn) {
            // The reset screen opens on top of this one; this activity is not finished.
            gotoForget();
        } else if (v == mNewCheckCode) {
            // Sends a code request only when a number is present; the earlier request is marked
            // stopped first.
            if (phoneNumber != null && !"".equals(phoneNumber)) {
                if (checkcodeTask != null) {
                    checkcodeTask.setStopped(true);
                }
                checkcodeTask = new AsyncNetWorkTask(new MSZYResponseCallBack(this), ZhongYiBangUtil.getZhongYiServer()+"&uid=" + Uri.encode(phoneNumber) + "&op=" + AUTHOP+"&push_token="+BaseConfigration.CLIENTID,AsyncNetWorkTask.GET, AUTHREQUESTCODE);
                checkcodeTask.execute();
            }
        } else if (v == mRegister) {
            gotoRegister();
        } else if (v == mPassWdLoginBtn) {
            // An unselected button means required input is missing, so the tap is ignored.
            if (mPassWdLoginBtn.isSelected()) {
                if (loginTask != null) {
                    loginTask.setStopped(true);
                }

                if (status == CHECKPASSWD) {
                    String checkPasswd = mEditCheckPassWd.getText()!=null?mEditCheckPassWd.getText().toString():"";
                    // Code mode sends the typed code as auth_code with the URI-encoded number.
                    loginTask = new AsyncNetWorkTask(new MSZYResponseCallBack(this), ZhongYiBangUtil.getZhongYiServer()+"&op=" + AUTHLOGINOP +"&uid=" + Uri.encode(phoneNumber) + "&auth_code=" + checkPasswd+"&push_token="+BaseConfigration.CLIENTID,AsyncNetWorkTask.GET, AUTHLOGINREQUESTCODE);
                    loginTask.execute();
                } else if (status == PASSWD) {
                    String passWd = mEditPassWd.getText()!=null?mEditPassWd.getText().toString():"";
                    // Password mode sends only the MD5 digest of the password, in auth_sec.
                    loginTask = new AsyncNetWorkTask(new MSZYResponseCallBack(this), ZhongYiBangUtil.getZhongYiServer()+"&op=" + PASSWDLOGINOP +"&uid=" + Uri.encode(phoneNumber) + "&auth_sec="+ ZhongYiBangUtil.getMD5(passWd) +"&push_token="+BaseConfigration.CLIENTID,AsyncNetWorkTask.GET, PASSWDLOGINREQUESTCODE);
                    loginTask.execute();
                }
                // The keyboard is hidden after either login request is sent.
                hideInputMethod();
            }
        }
    }

    @Override
    public void onSuccess(Object data, int requestCode) {
        if (data != null) {
            if (requestCode == AUTHREQUESTCODE) {
                JsonObject jsonObject = (JsonObject)data;
                //成功
                String code = DefaultGsonUtil.getAsString(jsonObject, "code", null);
                if ("ok".equals(code)) {
                    // The countdown starts only when the server confirms a code was sent.
                    countDownExecutor.execute();
                }
                //失败
                else if ("error".equals(code)) {
                    int errno = DefaultGsonUtil.getAsInt(jsonObject,"errno",-1);
                    if (errno != -1) {
                        toastErrorMsg(errno, requestCode);
                        return;
                    }
                }
            } else  if (requestCode == AUTHLOGINREQUESTCODE) {
                JsonObject jsonObject = (JsonObject)data;
                String code = DefaultGsonUtil.getAsString(jsonObject, "code", null);
                //成功
                if ("ok".equals(code)) {
                    // Both login modes finish the same way on success, through rebootApplication.
                    rebootApplication(jsonObject);
                }
                //失败
                else if ("error".equals(code)) {
                    int errno = DefaultGsonUtil.getAsInt(jsonObject,"errno",-1);
                    if (errno != -1) {
                        toastErrorMsg(errno, requestCode);
                        return;
                    }
                }
            } else if (requestCode == PASSWDLOGINREQUESTCODE) {
                JsonObject jsonObject = (JsonObject)data;
                String code = DefaultGsonUtil.getAsString(jsonObject, "code", null);
                //成功
                if ("ok".equals(code)) {
                    rebootApplication(jsonObject);
                }
                //失败
                else if ("error".equals(code)) {
                    int errno = DefaultGsonUtil.getAsInt(jsonObject,"errno",-1);
                    if (errno != -1) {
                        toastErrorMsg(errno, requestCode);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Maps a server errno to a fixed short message, shared by all three requests; numbers not
     * listed show nothing.
     */
    private void toastErrorMsg(int errCode, int requestCode) {

        switch (errCode) {
            case 1:
                Toast.makeText(this, "手机号不合法", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this, "验证码短信发送失败", Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(this, "操作频繁，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            case 11:
                Toast.makeText(this, "用户未注册", Toast.LENGTH_SHORT).show();
                break;
            case 12:
                Toast.makeText(this, "用户密码错误", Toast.LENGTH_SHORT).show();
                break;
            case 13:
                Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
                break;
            case 14:
                Toast.makeText(this, "验证码超时", Toast.LENGTH_SHORT).show();
                break;

        }
    }

    /**
     * Opens registration with a slide-in; finish plays the reverse animation.
     */
    private void gotoRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void gotoForget() {
        Intent intent = new Intent(this, ForgetPassWdActivity.class);
        // FROMNORMAL makes the reset screen start with an empty, editable phone field.
        intent.putExtra(ForgetPassWdActivity.FROM, ForgetPassWdActivity.FROMNORMAL);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }


    /**
     * Saves the signed-in account via submitEdit, using person_id and uid from the reply or
     * phoneNumber when they are absent, then restarts the app through the application context.
     */
    private void rebootApplication(JsonObject jsonObject) {
        if (jsonObject != null) {
            String person_id = DefaultGsonUtil.getAsString(jsonObject, "person_id", phoneNumber!=null?phoneNumber:"");
            String uid = DefaultGsonUtil.getAsString(jsonObject, "uid", phoneNumber!=null?phoneNumber:"");

            ZhongYiBangUtil.submitEdit(true, phoneNumber, person_id, uid);

            ZhongYiBangUtil.ReStart(ZhongYiBangApplication.getInstance().getApplicationContext());
        }
    }

    @Override
    public void onFailure(Throwable e, int requestCode) {
        // The same connection-failure message shows whichever request failed.
        Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Hides the soft keyboard only when the input method is active and some view has focus, since
     * that view supplies the window token.
     */
    public void hideInputMethod(){
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm.isActive()&&getCurrentFocus()!=null){

            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),

                    InputMethodManager.HIDE_NOT_ALWAYS);

        }

    }


}
