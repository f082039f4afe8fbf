/*
 * Collects a newly registered user's name, gender and birthday and uploads them, then restarts the
 * app when the screen was opened in the normal flow. The caller passes phone number, person id and
 * euid as intent extras, which init reads along with its view lookups and popup setup. The name
 * comes through the EditTextDialog callback, the gender through an options popup and the birthday
 * through a date popup. Each input stores a field and calls notifyLoginBtn, whose selected state
 * gates submission. Submitting saves the data locally through ZhongYiBangUtil and then sends it to
 * the server, and both onSuccess and onFailure lead to restartAfterUpload.
 */
package com.evrovan.zhongyibang.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPopupWindow;
import com.bigkoo.pickerview.TimePopupWindow;
import com.google.gson.JsonObject;
import com.evrovan.zhongyibang.application.ZhongYiBangApplication;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.MSZYResponseCallBack;
import com.evrovan.zhongyibang.callback.ResponseCallBack;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.dialogs.EditTextDialog;
import com.evrovan.zhongyibang.utils.JsonUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.zenmerix.patient.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PersonalDataActivity extends AppCompatActivity implements EditTextDialog.EditTextCallback
        ,View.OnClickListener,ResponseCallBack{
    private static final String EDITOP="zyb_edit_mainuser";
    public static final String FROM="from";
    public static final String PHONENUMBER="phoneNumber";
    public static final String PERSONID="personId";
    public static final String EUID="euid";
    /**
     * FROMNORMAL equals the default that init passes to getIntExtra, so a launch without the FROM
     * extra also counts as the normal flow and restarts the app after the upload.
     */
    public static final int FROMNORMAL=0;
    private RelativeLayout mNameContainer;
    private RelativeLayout mGenderContainer;
    private RelativeLayout mBirthContainer;
    private TextView mPersonalName;
    private TextView mPersonalGender;
    private TextView mPersonalBirth;
    private RelativeLayout mSubmitBtn;
    private View mBack;
    private EditTextDialog editTextDialog;
    private OptionsPopupWindow pwOptions;
    private TimePopupWindow pwTime;
    /**
     * gender holds the code "0" or "1" rather than the label shown, and birthday holds the
     * yyyy.MM.dd text; both stay null until picked, which keeps the submit button unselected.
     */
    private String gender;
    private String birthday;
    private String name;
    private String age;
    private String phoneNumber;
    private String personId;
    private String euid;
    private long birthdayTime;
    private int birthdayYear;
    private int from;
    private final int UPLOADREQUEST=0;
    private AsyncNetWorkTask uploadInfoTask;
    /**
     * Must run after setContentView, because every findViewById here depends on the inflated
     * layout.
     */
    private void init(){
        Intent intent=getIntent();
        from=intent.getIntExtra(FROM,0);
        phoneNumber=intent.getStringExtra(PHONENUMBER);
        personId=intent.getStringExtra(PERSONID);
        euid=intent.getStringExtra(EUID);
        mNameContainer=(RelativeLayout)findViewById(R.id.nameContainer);
        mNameContainer.setOnClickListener(this);
        mGenderContainer=(RelativeLayout)findViewById(R.id.genderContainer);
        mGenderContainer.setOnClickListener(this);
        mBirthContainer=(RelativeLayout)findViewById(R.id.birthContainer);
        mBirthContainer.setOnClickListener(this);
        mPersonalName=(TextView)findViewById(R.id.personalName);
        mPersonalGender=(TextView)findViewById(R.id.personalGender);
        mPersonalBirth=(TextView)findViewById(R.id.birthDate);
        mSubmitBtn=(RelativeLayout)findViewById(R.id.passWdLoginBtn);
        mSubmitBtn.setOnClickListener(this);
        final ArrayList<String> genders = new ArrayList<String>();
        genders.add("男");
        genders.add("女");
        pwOptions = new OptionsPopupWindow(this);
        //选项1
        pwOptions.setPicker(genders);
        //选项标签
        pwOptions.setLabels("性别");
        pwOptions.setOutsideTouchable(false);
        //设置选择的监听事件
        pwOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener(){
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                String value=genders.get(options1);
                // The first list entry maps to "0" and any other entry to "1".
                gender="男".equals(value)? "0" : "1";
                mPersonalGender.setText(value);
                notifyLoginBtn();
            }
        });
        pwTime=new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
        // The picker offers only years 1900 through 2020.
        pwTime.setRange(1900,2020);
        pwTime.setOutsideTouchable(false);
        //设置选择的监听事件
        pwTime.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener(){
            @Override
            public void onTimeSelect(Date date) {
                birthdayTime=date.getTime();
                birthdayYear=date.getYear();
                birthday= getTime(date);
                // Age is worked out by the utility from the picked date and kept as a string,
                // because the upload sends it as text.
                age=""+ ZhongYiBangUtil.getAge(date);
                mPersonalBirth.setText(birthday);
                notifyLoginBtn();
            }
        });
        editTextDialog = new EditTextDialog(this);
        editTextDialog.setShortText(true);
        editTextDialog.setCallback(this);
        // Both popups get the same button colouring through decoratePwOptions.
        decoratePwOptions(pwOptions.getContentView());
        decoratePwOptions(pwTime.getContentView());
        mBack=findViewById(R.id.back);
        mBack.setOnClickListener(this);
    }
    /**
     * Expects each popup content view to contain btnCancel and btnSubmit; it recolours both
     * buttons.
     */
    private void decoratePwOptions(View parentView){
        Button cancleBtn=(Button)parentView.findViewById(R.id.btnCancel);
        cancleBtn.setTextColor(0xffff6a6f);
        Button submitBitn=(Button)parentView.findViewById(R.id.btnSubmit);
        submitBitn.setTextColor(0xffff6a6f);
    }
    private String getTime(Date date) {
        // A new formatter is built on each call; for example, 1 June 1985 becomes "1985.06.01".
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        return format.format(date);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_data);
        init();
    }
    private void notifyLoginBtn(){
        // The name must be non-empty, while gender and birthday only need to be non-null, which
        // they become once a popup selection is made.
        if(name==null||"".equals(name)||gender==null||birthday==null)
            mSubmitBtn.setSelected(false);
        else
            mSubmitBtn.setSelected(true);
    }

    @Override
    public void onTextChanged(String value) {
        // A null value is ignored; an empty string is stored and shown, but notifyLoginBtn then
        // leaves the button unselected.
        if(value!=null){
            name=value;
            mPersonalName.setText(value);
            notifyLoginBtn();
        }
    }

    @Override
    public void onClick(View v) {
        if(v==mNameContainer){
            editTextDialog.show();
        }else if(v==mGenderContainer){
            // Resets the picker to the first entry each time it opens, so an earlier choice is not
            // preselected.
            pwOptions.setSelectOptions(0);
            pwOptions.showAtLocation(mGenderContainer,Gravity.BOTTOM,0,0);
        }else if(v==mBirthContainer){
            // The deprecated constructor counts years from 1900 and months from zero, so the
            // picker opens on 1 June 1985.
            Date date = new Date(85, 5, 1);
            pwTime.showAtLocation(mBirthContainer,Gravity.BOTTOM,0,0,date);
        }else if(v==mSubmitBtn){
            // Besides the selected state, the tap needs all three intent extras and the derived
            // age; if any is null, the tap does nothing.
            if(v.isSelected()&&personId!=null&&phoneNumber!=null&&euid!=null
                    &&name!=null&&gender!=null&&birthday!=null&&age!=null){
                // The local saves happen before the request is sent, so they take effect whatever
                // the server answers.
                ZhongYiBangUtil.submitEdit(true,phoneNumber,personId,euid);
                ZhongYiBangUtil.editUserInfo("",name,gender,birthday,age);
                // Any earlier upload is marked stopped before the field is replaced, so a repeated
                // tap leaves only the newest task referenced.
                if(uploadInfoTask!=null)
                    uploadInfoTask.setStopped(true);
                uploadInfoTask=new AsyncNetWorkTask(new MSZYResponseCallBack(this)
                        ,ZhongYiBangUtil.getZhongYiServer()
                        +"&op="+"zyb_edit_mainuser"
                        +"&content="+ JsonUtil.makeUserInfo(name,gender,"",birthday,age,true)
                        +"&uid="+ BaseConfigration.UID,UPLOADREQUEST,0);
                // The restart waits for the upload's answer (onSuccess/onFailure), so it is not lost.
                uploadInfoTask.execute();
            }

        }else if(v==mBack){
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The reverse slide animation is applied after super.finish, so it replaces the default
        // exit transition.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onSuccess(Object data, int requestCode) {
        if(data!=null){
            JsonObject obj=(JsonObject)data;
        }
        restartAfterUpload();
    }

    @Override
    public void onFailure(Throwable e, int requestCode) {
        restartAfterUpload();
    }

    private void restartAfterUpload() {
        // Only the normal flow restarts; with any other FROM value the screen stays open after the
        // reply.
        if(from==FROMNORMAL)
            ZhongYiBangUtil.ReStart(ZhongYiBangApplication.getInstance());
    }
}
