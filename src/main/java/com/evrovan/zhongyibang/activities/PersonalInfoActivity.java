/*
 * Shows and edits the signed-in user's profile: head icon, nickname, birthday, gender,
 * constitution, allergy and disease history, and habits. Values are read from a per-user
 * SharedPreferences file on each resume. Each edit follows the same order: compare with the shown
 * text, write the preference, update the view, then send a one-field JSON object through
 * uploadInfo as a GET request. The head icon takes a longer path: picker activity, crop activity
 * writing a temp file, an AsyncIOTask reading its bytes, then a POST upload whose returned URL is
 * stored and also sent through uploadInfo. Both task kinds report back through the callback
 * interfaces implemented here, told apart by request code.
 */
package com.evrovan.zhongyibang.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.android.camera.CropImageIntentBuilder;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.bigkoo.pickerview.TimePopupWindow;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.zhongyibang.async.AsyncIOTask;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.callback.CroppebBitmapCallback;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.dialogs.EditTextDialog;
import com.evrovan.zhongyibang.models.UserInfo;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.evrovan.zhongyibang.widgets.NetWorkImageView;
import com.zenmerix.patient.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PersonalInfoActivity extends AppCompatActivity implements AsyncIOTask.Callback, AsyncNetWorkTask.Callback {
    private static final String TEMP_IMAGE_NAME = "tmp.jpg";
    /**
     * Activity request codes and network request codes share numbers (SYSTEM_ALBUM and
     * UPLOAD_IMAGE are both 0). This works because each set is only compared inside its own
     * callback.
     */
    private static final int SYSTEM_ALBUM = 0;
    private static final int SYSTEM_CROP = 1;
    private static final int UPLOAD_IMAGE = 0;
    private static final int UPLOAD_INFO = 1;
    private static final int EDIT_HABIT = 2;
    /**
     * Endpoint for the head icon upload. content_type=binary matches the raw image bytes posted as
     * the body, and the uid is appended when the task is built.
     */
    private static final String PERSONHEADICONMAIN = BaseConfigration.PERSONALCENTER + "/tcm/?mid=" + BaseConfigration.MID +
            "&ver=" + BaseConfigration.VERSION + "&op=zyb_up_headpic" +
            "&content_type=binary&app=zyb&os=android";
    /**
     * Endpoint for single-field profile edits. uploadInfo appends the encoded JSON content and the
     * uid.
     */
    private static final String PERSONEDITMAIN = BaseConfigration.PERSONALCENTER + "/tcm/?mid=" + BaseConfigration.MID +
            "&ver=" + BaseConfigration.VERSION + "&op=zyb_edit_mainuser&app=zyb&os=android";
    /**
     * Evaluated once when the class is initialized, so it holds the UID value present at that
     * moment. editHabit appends the current habit text as the disease parameter.
     */
    private static String HABITS_EDIT_URL = BaseConfigration.HTML_HOST +
            "/zhongyibang/disease" + "?os=android" + "&app=mszy&uid_type=0&mid=" + BaseConfigration.MID +
            "&ver=" + BaseConfigration.VERSION + "&uid=" + BaseConfigration.UID;

    /**
     * Each task reference is kept so that a new request of the same kind can mark the previous one
     * stopped.
     */
    private AsyncNetWorkTask uploadImageTask;
    private AsyncNetWorkTask uploadInfoTask;
    private AsyncIOTask ioTask;
    private EditTextDialog editTextDialog;
    /**
     * Points to one fixed temp file. It is the crop output and the source AsyncIOTask reads, so
     * every crop overwrites the previous image.
     */
    private Uri imgUri;
    private TimePopupWindow timePopupWindow;
    private OptionsPopupWindow optionsPopupWindow;
    private UserInfo userInfo;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the popups and dialog with the activity and marks the pending read and image
        // upload tasks stopped.
        timePopupWindow.dismiss();
        editTextDialog.dismiss();
        optionsPopupWindow.dismiss();
        if (ioTask != null) ioTask.setStopped(true);
        if (uploadImageTask != null) uploadImageTask.setStopped(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes the views follow the preferences after returning from
        // the picker, crop, physical test or web screens.
        setPersonalInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SYSTEM_ALBUM) {
            // The picker signals success with its own RESULT_PICKED code and returns the chosen
            // file in the "pic_path" extra.
            if (resultCode != ChoicePicActivity.RESULT_PICKED) {
                return;
            }
            String filePath = data.getStringExtra("pic_path");
            gotoCrop(Uri.fromFile(new File(filePath)));
        } else if (requestCode == SYSTEM_CROP && resultCode == RESULT_OK) {
            // A successful crop has already written the image to imgUri, so a fresh read task
            // loads those bytes and calls onIOComplete.
            if (ioTask != null) ioTask.setStopped(true);
            ioTask = new AsyncIOTask(this, imgUri);
            ioTask.execute();
        } else if (requestCode == EDIT_HABIT) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                return;
            }
            String habit = data.getStringExtra("habits");
            TextView habitView = (TextView) findViewById(R.id.habit);
            // Returns early when the shown habit matches the returned one, so no preference write
            // or upload is made.
            if (habitView.getText().equals(habit)) {
                return;
            }
            sharedPreferences.edit().putString("habits", habit).commit();
            habitView.setText(habit);
            uploadInfo("habits", habit);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    private void init() {
        // The temp path is resolved once here. getLocalPath prefers the external files directory.
        File file = new File(getLocalPath(TEMP_IMAGE_NAME));
        imgUri = Uri.fromFile(file);
        // The preferences file is named by the user id, which keeps profile values separate per
        // account.
        sharedPreferences = getSharedPreferences(BaseConfigration.UID, Context.MODE_PRIVATE);
        editTextDialog = new EditTextDialog(this);
        initTimePopupWindow();
        initOptionsPopupWindow();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.head_icon_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false opens the picker in album mode rather than camera mode.
                choicePhoto(false);
            }
        });
        findViewById(R.id.nickname_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key "nick_name" serves as both the preference key and the uploaded field
                // name. Only the nickname uses the short-text mode.
                showEditTextDialog(getString(R.string.nickname),
                        getString(R.string.please_input) + getString(R.string.nickname),
                        true, "nick_name", (TextView)findViewById(R.id.nickname));
            }
        });
        findViewById(R.id.disease_history_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditTextDialog(getString(R.string.disease_history),
                        getString(R.string.please_input) + getString(R.string.disease_history),
                        false, "anamnesis", (TextView)findViewById(R.id.disease_history));
            }
        });
        findViewById(R.id.allergy_history_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditTextDialog(getString(R.string.allergy_history),
                        getString(R.string.please_input) + getString(R.string.allergy_history),
                        false, "allergic_history", (TextView)findViewById(R.id.allergy_history));
            }
        });
        findViewById(R.id.birthday_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePopup(view);
            }
        });
        findViewById(R.id.gender_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsPopup(view);
            }
        });
        findViewById(R.id.physical_test_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PersonalInfoActivity.this, PhysicalTestInfoActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        findViewById(R.id.habit_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searches inside the clicked container, so it finds the habit view within that
                // row.
                TextView habitView = (TextView) view.findViewById(R.id.habit);
                editHabit(habitView.getText().toString());
            }
        });
    }

    private void setPersonalInfo() {
        userInfo = UserInfo.from(sharedPreferences);
        NetWorkImageView headIconView = (NetWorkImageView) findViewById(R.id.head_icon);
        headIconView.setCallback(CroppebBitmapCallback.getInstance());
        headIconView.setUrl(userInfo.getHead_url());
        TextView nameView = (TextView) findViewById(R.id.nickname);
        nameView.setText(userInfo.getNickname());
        TextView birthdayView = (TextView) findViewById(R.id.birthday);
        birthdayView.setText(userInfo.getBirthday());
        TextView genderView = (TextView) findViewById(R.id.gender);
        // Gender is stored as the picker index: "0" shows the first entry and "1" the second. Any
        // other value leaves the view's text as it was.
        if ("0".equals(userInfo.getGender())) {
            genderView.setText("男");
        } else if ("1".equals(userInfo.getGender())) {
            genderView.setText("女");
        }
        TextView physicalTestView = (TextView) findViewById(R.id.physical_test);
        physicalTestView.setText(userInfo.getConstitution_name());
        TextView allergyView = (TextView) findViewById(R.id.allergy_history);
        allergyView.setText(userInfo.getAllergy());
        TextView diseaseView = (TextView) findViewById(R.id.disease_history);
        diseaseView.setText(userInfo.getAnamnesis());
        TextView habitView = (TextView) findViewById(R.id.habit);
        habitView.setText(userInfo.getHabit());
    }

    private void initTimePopupWindow() {
        timePopupWindow = new TimePopupWindow(this, TimePopupWindow.Type.YEAR_MONTH_DAY);
        // Limits selectable years to 1900 through the current year.
        timePopupWindow.setRange(1900, Calendar.getInstance().get(Calendar.YEAR));
        timePopupWindow.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                setBirthDayAge(date);
            }
        });
        timePopupWindow.setOutsideTouchable(false);
    }

    private void initOptionsPopupWindow() {
        optionsPopupWindow = new OptionsPopupWindow(this);
        ArrayList<String> genders = new ArrayList<String>();
        genders.add("男");
        genders.add("女");
        optionsPopupWindow.setPicker(genders);
        optionsPopupWindow.setLabels(getString(R.string.gender));
        optionsPopupWindow.setOutsideTouchable(false);
        optionsPopupWindow.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3) {
                String gender;
                // Index 0 maps to the first entry and any other index to the second, matching the
                // two items added above.
                if (option1 == 0) {
                    gender = "男";
                } else {
                    gender = "女";
                }
                TextView genderView = (TextView) findViewById(R.id.gender);
                if (gender.equals(genderView.getText())) {
                    return;
                }
                // The index is stored as a string under "sex", the key showOptionsPopup reads
                // back. For example, choosing the second entry stores and uploads "1".
                sharedPreferences.edit().putString("sex", String.valueOf(option1)).commit();
                genderView.setText(gender);
                uploadInfo("sex", String.valueOf(option1));
            }
        });
    }

    private void setBirthDayAge(Date date) {
        // The age is cached in preferences next to the birthday, but only the birthday is
        // uploaded.
        int age = ZhongYiBangUtil.getAge(date);
        // Uses the same yyyy.MM.dd pattern that showTimePopup parses, so 2 March 1990 becomes
        // "1990.03.02" and round-trips.
        String dateStr = new SimpleDateFormat("yyyy.MM.dd").format(date);
        TextView birthdayView = (TextView)findViewById(R.id.birthday);
        if (dateStr.equals(birthdayView.getText())) {
            return;
        }
        sharedPreferences.edit().putString("age", "" + age).putString("birthday", dateStr).commit();
        birthdayView.setText(dateStr);
        uploadInfo("birthday", dateStr);
    }

    private void showEditTextDialog(String title, String defaultValue, boolean shortText,
                                    final String key, final TextView textView) {
        editTextDialog.setDialogTitle(title);
        // The dialog opens pre-filled with the current text. defaultValue carries the "please
        // input" prompt built by the caller.
        editTextDialog.setValue(textView.getText().toString());
        editTextDialog.setShortText(shortText);
        editTextDialog.setDefaultValue(defaultValue);
        // The callback is replaced on every open, so the single shared dialog writes to whichever
        // key and view were chosen last.
        editTextDialog.setCallback(new EditTextDialog.EditTextCallback() {
            @Override
            public void onTextChanged(String value) {
                if (value.equals(textView.getText())) {
                    return;
                }
                sharedPreferences.edit().putString(key, value).commit();
                textView.setText(value);
                uploadInfo(key, value);
            }
        });
        editTextDialog.show();
    }

    private void showTimePopup(View view) {
        Date defaultDate = new Date();
        TextView birthdayView = (TextView) findViewById(R.id.birthday);
        String birthday = birthdayView.getText().toString();
        // When the birthday is empty or fails to parse, the picker opens at today's date.
        if (birthday.length() > 0) {
            try {
                defaultDate = new SimpleDateFormat("yyyy.MM.dd").parse(birthday);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        timePopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0, defaultDate);
    }

    private void showOptionsPopup(View view) {
        // A missing "sex" value defaults to "0". Any value other than "1" preselects index 0.
        int selectOption = "1".equals(sharedPreferences.getString("sex", "0")) ? 1 : 0;
        optionsPopupWindow.setSelectOptions(selectOption);
        optionsPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    private void gotoCrop(Uri uri) {
        // Requests a 200x200 crop written to imgUri. The builder's intent is then redirected to
        // the app's own crop activity class.
        CropImageIntentBuilder builder = new CropImageIntentBuilder(200, 200, imgUri);
        builder.setOutlineColor(0xFF03A9F4);
        builder.setSourceImage(uri);
        Intent intent = builder.getIntent(this);
        intent.setClass(this, ZhongYiBangCropImage.class);
        startActivityForResult(intent, PersonalInfoActivity.SYSTEM_CROP);
    }

    private void editHabit(String habit) {
        String disease = "";
        // If encoding throws, disease stays empty and the page opens with an empty disease
        // parameter.
        try {
            disease =  URLEncoder.encode(habit,"utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(PersonalInfoActivity.this, WebViewActivity.class);
        intent.putExtra("open_url", HABITS_EDIT_URL + "&disease=" + disease);
        intent.putExtra(WebViewActivity.FROM, WebViewActivity.FROMHABIT);
        startActivityForResult(intent, EDIT_HABIT);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void uploadInfo(String key, String value) {
        // Marks the previous profile-edit request stopped before this one is sent.
        if (uploadInfoTask != null) uploadInfoTask.setStopped(true);
        try {
            JsonObject contentObj = new JsonObject();
            // Sends one field per request. For example, key "sex" with value "1" becomes
            // {"sex":"1"} and is URL-encoded into the content parameter.
            contentObj.addProperty(key, value);
            String content = contentObj.toString();
            uploadInfoTask = new AsyncNetWorkTask(
                    this,
                    PERSONEDITMAIN + "&content=" + URLEncoder.encode(content, "utf-8") + "&uid=" + BaseConfigration.UID,
                    AsyncNetWorkTask.GET,
                    UPLOAD_INFO);
            uploadInfoTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, and the internal
     * files directory is used in that case.
     */
    private String getLocalPath(String fileName) {
        File file = this.getExternalFilesDir(null);
        if (file == null) {
            file = this.getFilesDir();
        }
        String path = file.getAbsolutePath();
        return path + "/" + fileName;
    }

    /**
     * Second step of the head icon change: the bytes read from the cropped image are
     * POSTed as the raw body, with a 5 s connect and 10 s read timeout. The reply arrives in
     * onSuccess as UPLOAD_IMAGE.
     */
    @Override
    public void onIOComplete(byte[] data, int requestcode) {
        if (uploadImageTask != null) uploadImageTask.setStopped(true);
        uploadImageTask = new AsyncNetWorkTask(this, PERSONHEADICONMAIN + "&uid=" + BaseConfigration.UID,
                AsyncNetWorkTask.POST, UPLOAD_IMAGE);
        uploadImageTask.setConnectTimeOut(5000);
        uploadImageTask.setReadTimeOut(10000);
        uploadImageTask.setPostData(data);
        uploadImageTask.execute();
    }

    @Override
    public void onSuccess(byte[] data, int requestcode) {
        // Only head icon replies are parsed here; replies to UPLOAD_INFO requests are not
        // examined.
        if (requestcode == UPLOAD_IMAGE) {
            try {
                String jsonStr = new String(data, "utf-8");
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(jsonStr);
                JsonObject obj = jsonElement.getAsJsonObject();
                String code = obj.get("code").getAsString();
                // On "ok", the new URL is shown and saved, then also sent through uploadInfo as
                // the "head_url" field.
                if ("ok".equals(code)) {
                    String head_url = obj.get("head_url").getAsString();
                    NetWorkImageView headIconView = (NetWorkImageView) findViewById(R.id.head_icon);
                    headIconView.setUrl(head_url);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("head_url", head_url);
                    editor.commit();
                    uploadInfo("head_url", head_url);
                } else {
                    Log.d("DEBUG", "upload head icon fail");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Throwable ex, int requestcode) {
        // Failures of both request codes reach this same log line.
        Log.d("DEBUG", "upload head icon fail");
    }

    private void choicePhoto(boolean fromCamra) {
        Intent intent = new Intent(this, ChoicePicActivity.class);
        // The camera flag and zoom flag are passed as extras. The result returns to
        // onActivityResult under SYSTEM_ALBUM.
        intent.putExtra("from_camra", fromCamra);
        intent.putExtra("need_zoom", true);
        startActivityForResult(intent, SYSTEM_ALBUM);
    }
}
