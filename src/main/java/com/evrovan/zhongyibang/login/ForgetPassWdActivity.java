/*
 * Resets a user's password by phone number. The user requests an SMS verification code, then types
 * the new password and that code, and a GET request sends the number, an MD5 digest of the
 * password and the code to the server. When started with FROM set to FROMSETTING, the number comes
 * from the UID extra and the phone field is locked; otherwise the user types it and a watcher
 * tracks it. Text watchers keep phoneNumber current and toggle the submit button's selected state,
 * and onClick checks that state before sending. Replies reach onSuccess keyed by request code: a
 * sent code starts the countdown, and a successful reset saves the account and restarts the app.
 */
package com.evrovan.zhongyibang.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
 * Implements ResponseCallBack so that each network task, wrapped in MSZYResponseCallBack, reports
 * back through onSuccess or onFailure with the request code it was created with.
 */
public class ForgetPassWdActivity extends AppCompatActivity implements View.OnClickListener,ResponseCallBack {
    /**
     * Both op values go into the op query parameter and select the server action: requesting a
     * code, or changing the password.
     */
    private static final String AUTHOP = "zyb_get_authcode";

    private static final String LOGINOP = "zyb_mod_sec";

    /**
     * Request codes travel with each task and come back in onSuccess, which uses them to decide
     * how to read the reply.
     */
    private static final int AUTHREQUESTCODE = 0;

    private static final int LOGINREQUESTCODE = 1;

    private RelativeLayout mPassWdLoginBtn;

    private EditText mEditPassWd;
    private EditText mEditPhoneNumber;
    private EditText mEditCheckPassWd;

    private Button mNewCheckCode;

    private AnimationExecutor countDownExecutor;
    private TextView mTopTitle;

    private ImageButton mDelete;

    private RelativeLayout mCheckBtnContainer;

    private String phoneNumber;

    /**
     * Intent extra keys and values for callers. FROM carries FROMNORMAL or FROMSETTING, and UID
     * carries the phone number when FROM is FROMSETTING.
     */
    public static final String FROM    = "from";
    public static final String UID     = "uid";
    public static final int    FROMNORMAL = 0;
    public static final int    FROMSETTING = 1;

    /**
     * Read once in init. It decides whether the phone field is editable and where phoneNumber
     * comes from.
     */
    private int from;

    /**
     * The last task of each kind is kept so a repeat tap can mark it stopped before a new one
     * replaces it.
     */
    private AsyncNetWorkTask checkcodeTask;
    private AsyncNetWorkTask loginTask;

    private View              mBack;
    /**
     * Must run after setContentView, because every view here comes from findViewById on that
     * layout.
     */
    private void init() {
        mTopTitle = (TextView)findViewById(R.id.topTitle);
        mPassWdLoginBtn = (RelativeLayout)findViewById(R.id.passWdLoginBtn);
        mPassWdLoginBtn.setOnClickListener(this);

        Intent intent = getIntent();
        // A missing FROM extra falls back to FROMNORMAL, giving the editable-number flow.
        from = intent.getIntExtra(FROM,FROMNORMAL);
        if (from == FROMNORMAL) {
            phoneNumber = "";
        } else {
            // In the settings flow the number comes from the UID extra and the title changes; the
            // phone watcher below is not registered in this case.
            phoneNumber = intent.getStringExtra(UID);
            mTopTitle.setText("重新设置密码");
        }

        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);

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
        if (from == FROMNORMAL) {
            mEditPhoneNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // phoneNumber mirrors the field text; an empty field hides the clear button
                    // and shows it otherwise. mDelete is looked up later in init, but this
                    // callback only runs on later edits, when it is already set.
                    phoneNumber = s!=null?s.toString():"";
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
        } else {
            // The extra is shown only when it is non-null and non-empty. The field is then
            // disabled, and because no watcher runs on this path, notifyLoginBtn is called
            // directly.
            if (phoneNumber != null && !"".equals(phoneNumber)) {
                mEditPhoneNumber.setText(phoneNumber);
            }
            mEditPhoneNumber.setEnabled(false);
            notifyLoginBtn();
        }

        mDelete = (ImageButton)findViewById(R.id.delete);
        mDelete.setOnClickListener(this);

        mCheckBtnContainer = (RelativeLayout)findViewById(R.id.checkBtnContainer);

        // The countdown on the code-button container is created here but started only in
        // onSuccess, once the server confirms a code was sent.
        countDownExecutor = new AnimationExecutor(new CountDownAnimation(mCheckBtnContainer, 1000));

        mNewCheckCode = (Button)findViewById(R.id.newcheckcode);
        mNewCheckCode.setOnClickListener(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass_wd);
        init();
    }

    /**
     * The button's selected state acts as its enabled flag. It is selected only when the phone
     * number, the verification code field and the new password are all non-empty. For example,
     * with a number and password "abc" but no code, it stays unselected and a tap does nothing.
     */
    private void notifyLoginBtn() {
        String checkPasswd = mEditCheckPassWd.getText()!=null?mEditCheckPassWd.getText().toString():"";
        String passWd = mEditPassWd.getText()!=null?mEditPassWd.getText().toString():"";

            if (!"".equals(phoneNumber) && !"".equals(checkPasswd) && !"".equals(passWd)) {
                mPassWdLoginBtn.setSelected(true);
            } else {
                mPassWdLoginBtn.setSelected(false);
            }
    }

    /**
     * Plays the reverse slide animation on close, mirroring the forward one the login screen uses
     * to open this activity.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onClick(View v) {
        if (v == mNewCheckCode) {
            // Without a phone number the tap is ignored and no request is made.
            if (phoneNumber != null && !"".equals(phoneNumber)) {
                if (checkcodeTask != null) {
                    checkcodeTask.setStopped(true);
                }
                // The request URL is the server base plus query parameters: the URI-encoded
                // number, the op, and the push client id.
                checkcodeTask = new AsyncNetWorkTask(new MSZYResponseCallBack(this), ZhongYiBangUtil.getZhongYiServer()+"&uid=" + Uri.encode(phoneNumber) + "&op=" + AUTHOP+"&push_token="+ BaseConfigration.CLIENTID,AsyncNetWorkTask.GET, AUTHREQUESTCODE);
                checkcodeTask.execute();
            }
        } else if (v == mPassWdLoginBtn) {
            //登录
            if (mPassWdLoginBtn.isSelected()) {
                // Any earlier reset request is marked stopped before a new one is sent.
                if (loginTask != null) {
                    loginTask.setStopped(true);
                }
                String checkPasswd = mEditCheckPassWd.getText()!=null?mEditCheckPassWd.getText().toString():"";
                String passWd = mEditPassWd.getText()!=null?mEditPassWd.getText().toString():"";

                // The password is sent only as the MD5 digest in auth_sec; the code goes
                // URI-encoded in auth_code.
                loginTask = new AsyncNetWorkTask(new MSZYResponseCallBack(this), ZhongYiBangUtil.getZhongYiServer()+"&op=" + LOGINOP +"&uid=" + Uri.encode(phoneNumber) + "&auth_sec="+ ZhongYiBangUtil.getMD5(passWd) + "&auth_code=" + Uri.encode(checkPasswd)+"&push_token="+ BaseConfigration.CLIENTID,AsyncNetWorkTask.GET, LOGINREQUESTCODE);
                loginTask.execute();
            }
        } else if (v == mDelete) {
            // Clearing the field fires the phone watcher, which empties phoneNumber, hides this
            // button and deselects the submit button.
            mEditPhoneNumber.setText("");
        } else if (v == mBack) {
            finish();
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
                    // The countdown starts only after the server accepts the code request, not
                    // when the button is tapped.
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
            } else  if (requestCode == LOGINREQUESTCODE) {
                JsonObject jsonObject = (JsonObject)data;
                String code = DefaultGsonUtil.getAsString(jsonObject, "code", null);
                //成功
                if ("ok".equals(code)) {
                    // A successful reset signs the user in with the returned ids and restarts the
                    // app.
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
     * Each known errno shows its own fixed short message; numbers not listed, such as 2 or 5, show
     * nothing.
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

    @Override
    public void onFailure(Throwable e, int requestCode) {
        // Every network failure, for either request, shows the same connection-failure message.
        Toast.makeText(this, "网络连接失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * person_id and uid come from the reply, falling back to phoneNumber (or "" if it is null).
     * They are saved through submitEdit, and the restart uses the application context rather than
     * this activity.
     */
    private void rebootApplication(JsonObject jsonObject) {
        if (jsonObject != null) {
            String person_id = DefaultGsonUtil.getAsString(jsonObject, "person_id", phoneNumber!=null?phoneNumber:"");
            String uid = DefaultGsonUtil.getAsString(jsonObject, "uid", phoneNumber!=null?phoneNumber:"");

            DefaultGsonUtil.getAsString(jsonObject, "verify_status", "0");

            ZhongYiBangUtil.submitEdit(true, phoneNumber, person_id, uid);

            ZhongYiBangUtil.ReStart(ZhongYiBangApplication.getInstance().getApplicationContext());
        }
    }
}
