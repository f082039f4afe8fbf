/*
 * Shows the uid and wires three buttons. One asks the server for a code, with this dialog as the
 * callback; cancel only closes; confirm checks the typed code before passing it on. Replies about
 * the code show a toast only when sending failed, and a sent code shows nothing.
 */
package com.evrovan.zhongyibang.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.zhongyibang.activities.LoginActivity;
import com.evrovan.zhongyibang.async.AsyncNetWorkTask;
import com.evrovan.zhongyibang.config.BaseConfigration;
import com.evrovan.zhongyibang.utils.JsonUtil;
import com.evrovan.zhongyibang.utils.ZhongYiBangUtil;
import com.evrovan.zhongyibang.views.LoginView7;
import com.zenmerix.patient.R;

import org.json.JSONObject;

/**
 * Sends a verification code to the account's phone, takes the code typed, hands it to the host and
 * moves the scene on.
 */
public class Login1Dialog extends Dialog implements AsyncNetWorkTask.Callback {

    private final LoginActivity activity;
    private final LoginView7 view;
    private final String uid;
    private final EditText code;

    public Login1Dialog(LoginActivity activity, LoginView7 view, String uid) {
        super(activity, R.style.dialog);
        this.activity = activity;
        this.view = view;
        this.uid = uid;
        setContentView(R.layout.login_1_dialog);
        ((TextView) findViewById(R.id.phonenumber)).setText(uid);
        code = (EditText) findViewById(R.id.checkpassWd);
        findViewById(R.id.newcheckcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parameters are appended starting with &, and the uid goes in without encoding.
                // Each tap starts a separate request, and each reply comes back through this
                // dialog's callbacks.
                new AsyncNetWorkTask(Login1Dialog.this, ZhongYiBangUtil.getZhongYiServer() + "&uid="
                        + Login1Dialog.this.uid + "&op=zyb_get_authcode&push_token=" + BaseConfigration.CLIENTID).execute();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so input of only spaces counts as empty and shows the
                // hint toast.
                String text = code.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(Login1Dialog.this.activity, R.string.hint_check_code, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The code is stored with the host before the dialog closes and the scene moves
                // on.
                Login1Dialog.this.activity.setCheckCode(text);
                dismiss();
                Login1Dialog.this.view.next();
            }
        });
    }

    @Override
    public void onSuccess(byte[] data, int requestcode) {
        JSONObject json = JsonUtil.parse(data);
        // A reply that is not JSON with the code "ok" is reported the same way as a network
        // failure.
        if (json == null || !"ok".equals(json.optString("code"))) {
            Toast.makeText(activity, R.string.code_send_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(Throwable e, int requestcode) {
        Toast.makeText(activity, R.string.code_send_failed, Toast.LENGTH_SHORT).show();
    }
}
