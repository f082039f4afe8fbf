/*
 * Drives phone-number registration through three server requests that share one onSuccess and are
 * told apart by request code. Asking for a code checks the number with isMobile, sends the
 * auth-code request and starts a countdown when the reply is "ok". Submitting first asks whether
 * the number is already registered, and only a "regist" value of "0" leads to registerUser.
 * registerUser sends the MD5 of the password together with the text of the second field as the
 * auth code. An "ok" reply then opens PersonalDataActivity, while text watchers keep phoneNumber
 * in step with its field and refresh the submit button's selected state.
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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.zhongyibang.activities.BaseWebViewActivity;
import com.evrovan.zhongyibang.anims.AnimationExecutor;
import com.evrovan.zhongyibang.anims.CountDownAnimation;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.MSZYResponseCallBack;
import com.evrovan.zhongyibang.callback.ResponseCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.DefaultGsonUtil;
import com.evrovan.zhongyibang.utils.ToastUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.zenmerix.patient.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener,ResponseCallBack{
    /**
     * The agreement page is opened in BaseWebViewActivity through the "open_url" extra when the
     * protocol text is tapped.
     */
    private static final String REGISTERHTML= BaseConfigration.HTML_HOST+"/zhongyibang/register/agreement_wap.html";
    private static final String AUTHOP="zyb_get_authcode";
    private static final String REGISTERCHECKOP="zyb_ck_regist";
    private static final String REGISTEROP="zyb_mod_sec";
    /**
     * Each request code is passed to its AsyncNetWorkTask and comes back in onSuccess, which uses
     * it to choose how to read the reply.
     */
    private static final int AUTHREQUESTCODE=0;
    private static final int REGISTERREQUESTCODE=1;
    private static final int REGISTERCHECKREQUESTCODE=2;

    private EditText mEditPhoneNumber;
    private ImageButton mDelete;
    private RelativeLayout mCheckBtnContainer;
    private Button mNewCheckCode;
    private EditText mEditPassWd;
    private EditText mEditCheckPassWd;
    private TextView mRegisterProtocal;
    private RelativeLayout mPassWdLoginBtn;
    private AnimationExecutor countDownExecutor;
    private View mBack;
    private String phoneNumber;
    private AsyncNetWorkTask loginTask;
    private AsyncNetWorkTask checkcodeTask;
    private AsyncNetWorkTask registCheckTask;

    private void init(){
        // Starting from an empty string lets notifyLoginBtn and the request URLs treat a number
        // that was never typed as blank rather than null.
        phoneNumber ="";
        mBack=findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mRegisterProtocal=(TextView)findViewById(R.id.register_protocal);
        mRegisterProtocal.setOnClickListener(this);
        mEditPassWd=(EditText)findViewById(R.id.loginpassWd);
        mEditPassWd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each keystroke in either password-area field re-evaluates whether the submit
                // button is enabled.
                notifyLoginBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEditCheckPassWd=(EditText)findViewById(R.id.checkpassWd);
        mEditCheckPassWd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notifyLoginBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEditPhoneNumber=(EditText)findViewById(R.id.phonenumber);
        mEditPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // phoneNumber mirrors the field on every change; mDelete is assigned further down
                // in init, before any typing can reach this watcher.
                String value=s!=null?s.toString():"";
                phoneNumber=value;
                if("".equals(value))
                    mDelete.setVisibility(View.GONE);
                else
                    mDelete.setVisibility(View.VISIBLE);
                notifyLoginBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mDelete=(ImageButton)findViewById(R.id.delete);
        mDelete.setOnClickListener(this);
        mCheckBtnContainer=(RelativeLayout)findViewById(R.id.checkBtnContainer);
        // The countdown executor is built once here and started only by an "ok" reply to the
        // auth-code request.
        countDownExecutor=new AnimationExecutor(new CountDownAnimation(mCheckBtnContainer,1000));
        mNewCheckCode=(Button)findViewById(R.id.newcheckcode);
        mNewCheckCode.setOnClickListener(this);
        mPassWdLoginBtn=(RelativeLayout)findViewById(R.id.passWdLoginBtn);
        mPassWdLoginBtn.setOnClickListener(this);
    }
    private void notifyLoginBtn(){
        String phoneNumber=this.phoneNumber;
        String checkPasswd=mEditCheckPassWd.getText()!=null?mEditCheckPassWd.getText().toString():"";
        String passWd=mEditPassWd.getText()!=null?mEditPassWd.getText().toString():"";
        // The button is selected only when the phone number, the password and the second field are
        // all non-empty.
        if("".equals(phoneNumber)||"".equals(checkPasswd)||"".equals(passWd))
            mPassWdLoginBtn.setSelected(false);
        else
            mPassWdLoginBtn.setSelected(true);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        init();
    }
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
    @Override
    public void onClick(View v) {
        if(v==mNewCheckCode){
            // The raw field text is validated here, while the URL uses phoneNumber; the watcher
            // keeps the two equal.
            if(!isMobile(mEditPhoneNumber.getText().toString()))
            {
                ToastUtil.show(this,"请输入合法的手机号");
                return;
            }
            // Any earlier code request is marked stopped before the field is replaced by a new
            // task.
            if(checkcodeTask!=null)
                checkcodeTask.setStopped(true);
            checkcodeTask=new AsyncNetWorkTask(new MSZYResponseCallBack(this)
                    ,ZhongYiBangUtil.getZhongYiServer()+"&uid="+Uri.encode(phoneNumber)+"&op="+AUTHOP
                    +"&push_token="+ BaseConfigration.CLIENTID,AsyncNetWorkTask.GET,AUTHREQUESTCODE);
            checkcodeTask.execute();
        }else if(v==mPassWdLoginBtn){
            // An unselected button ignores taps, so a request is sent only once all three fields
            // have text.
            if(mPassWdLoginBtn.isSelected()){
                if(registCheckTask!=null)
                    registCheckTask.setStopped(true);
                // Submitting first sends only the registration check; the actual registration
                // waits for that reply.
                registCheckTask=new AsyncNetWorkTask(new MSZYResponseCallBack(this)
                        ,ZhongYiBangUtil.getZhongYiServer()+"&op="+REGISTERCHECKOP
                        +"&push_token="+ BaseConfigration.CLIENTID
                        +"&uid="+Uri.encode(phoneNumber),AsyncNetWorkTask.GET,REGISTERCHECKREQUESTCODE);
                registCheckTask.execute();
            }
        }else if(v==mDelete){
            // Clearing the text fires the phone watcher, which hides this button and deselects the
            // submit button.
            mEditPhoneNumber.setText("");
        } else if(v==mRegisterProtocal){
            Intent intent=new Intent(this, BaseWebViewActivity.class);
            intent.putExtra("open_url",REGISTERHTML);
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }else if(v==mBack){
            finish();
        }
    }
    private void registerUser(){
        if(loginTask!=null)
            loginTask.setStopped(true);
        String checkPasswd=mEditCheckPassWd.getText()!=null?mEditCheckPassWd.getText().toString():"";
        String passWd=mEditPassWd.getText()!=null?mEditPassWd.getText().toString():"";
        // The password is sent only as its MD5, and the second field's text goes out as auth_code.
        loginTask=new AsyncNetWorkTask(new MSZYResponseCallBack(this)
                ,ZhongYiBangUtil.getZhongYiServer()+"&op="+REGISTEROP
                +"&uid="+Uri.encode(phoneNumber)+"&auth_sec="+ZhongYiBangUtil.getMD5(passWd)
                +"&auth_code="+checkPasswd+"&push_token="+BaseConfigration.CLIENTID,AsyncNetWorkTask.GET,REGISTERREQUESTCODE);
        loginTask.execute();
    }
    @Override
    public void onSuccess(Object data, int requestCode) {
        if(data!=null){
            JsonObject obj=(JsonObject)data;
            if(requestCode==AUTHREQUESTCODE){
                // A missing "code" gives null, which matches neither branch, so such a reply is
                // ignored without any message.
                String code=DefaultGsonUtil.getAsString(obj,"code",null);
                if("ok".equals(code)){
                    countDownExecutor.execute();
                }else if("error".equals(code)){
                    int errno=DefaultGsonUtil.getAsInt(obj,"errno",-1);
                    // An errno of -1 means the field was absent, and no toast is shown.
                    if(errno!=-1)
                        toastErrorMsg(errno,requestCode);
                }
            }else if(requestCode==REGISTERREQUESTCODE){
                String code=DefaultGsonUtil.getAsString(obj,"code",null);
                if("ok".equals(code)){
                    // If the reply lacks person_id or uid, the phone number is used in its place,
                    // so the next screen always receives non-null extras.
                    String personId=DefaultGsonUtil.getAsString(obj,"person_id",(phoneNumber!=null?phoneNumber:""));
                    String euid=DefaultGsonUtil.getAsString(obj,"uid",(phoneNumber!=null?phoneNumber:""));
                    gotoPersonalData(phoneNumber,personId,euid);
                }else if("error".equals(code)){
                    int errno=DefaultGsonUtil.getAsInt(obj,"errno",-1);
                    if(errno!=-1)
                        toastErrorMsg(errno,requestCode);
                }
            }else if(requestCode==REGISTERCHECKREQUESTCODE){
                String code=DefaultGsonUtil.getAsString(obj,"code",null);
                if("ok".equals(code)){
                    // An "error" reply to the check has no branch here, so nothing is shown to the
                    // user.
                    JsonElement registElement=obj.get("regist");
                    String regist=registElement.getAsString();
                    // "0" means the number is not yet registered and registration proceeds; any
                    // other value shows an "already registered" toast.
                    if("0".equals(regist)){
                        registerUser();
                    }else{
                        Toast.makeText(this,"手机号已注册",Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }
    }

    /**
     * Passes FROMNORMAL so that PersonalDataActivity restarts the app once its upload answers.
     */
    private void gotoPersonalData(String phoneNumber,String personId, String euid){
        Intent intent = new Intent(this, PersonalDataActivity.class);
        intent.putExtra(PersonalDataActivity.FROM,PersonalDataActivity.FROMNORMAL);
        intent.putExtra(PersonalDataActivity.PHONENUMBER,phoneNumber);
        intent.putExtra(PersonalDataActivity.PERSONID,personId);
        intent.putExtra(PersonalDataActivity.EUID,euid);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    @Override
    public void onFailure(Throwable e, int requestCode) {
        // Every request shows the same network-failure toast, and a failed code request never
        // starts the countdown.
        Toast.makeText(this,"网络连接失败",Toast.LENGTH_SHORT).show();
    }
    /**
     * Maps server errno values to toasts; values outside the listed seven (1, 3, 4, 11, 12, 13,
     * 14) show nothing.
     */
    private void toastErrorMsg(int errCode,int requestCode){
        switch (errCode){
            case 1:
                Toast.makeText(this,"手机号不合法",Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(this,"操作频繁，请稍后重试",Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this,"验证码短信发送失败",Toast.LENGTH_SHORT).show();
                break;
            case 14:
                Toast.makeText(this,"验证码超时",Toast.LENGTH_SHORT).show();
                break;
            case 13:
                Toast.makeText(this,"验证码错误",Toast.LENGTH_SHORT).show();
                break;
            case 12:
                Toast.makeText(this,"用户密码错误",Toast.LENGTH_SHORT).show();
                break;
            case 11:
                Toast.makeText(this,"用户未注册",Toast.LENGTH_SHORT).show();
                break;
        }
    }
    public static boolean isMobile(String str) {
        // The pattern accepts exactly 11 digits: one of the prefixes 13, 14, 16, 17, 18, 19 or 88
        // plus any digit, or 15 plus any digit except 4, followed by eight more digits. For
        // example, "13812345678" matches, while "15412345678" is rejected.
        Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(16[0-9])|(17[0-9])|(19[0-9])|(88[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$"); // 验证手机号
        Matcher m = p.matcher(str);
        return m.matches();

    }



}
