/*
 * Fills an editor with the prescription text passed in "prescriptionData". On save it opens
 * ShiFangActivity with the edited text appended to its match URL, then finishes itself.
 */
package com.evrovan.zhongyibang.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovan.zhongyibang.config.BaseConfigration;
import com.zenmerix.patient.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Edits the prescription a page hands over ("prescriptionData"); matching it opens the
 * prescription-match page with the edited text.
 */
public class ShiFangFormActivity extends AppCompatActivity {

    private EditText prescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shifang_form);
        ((TextView) findViewById(R.id.topTitle)).setText(R.string.edit_prescription);
        prescription = (EditText) findViewById(R.id.prescription);
        // A missing extra gives an empty editor instead of the text "null".
        String data = getIntent().getStringExtra("prescriptionData");
        prescription.setText(data == null ? "" : data);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                match();
            }
        });
    }

    /**
     * Builds the match URL from HOMELINK, the current uid and the URL-encoded text; for example,
     * text "a b" is sent as presc=a+b. Finishing afterwards keeps this form off the back stack
     * behind the match page.
     */
    private void match() {
        try {
            Intent intent = new Intent(this, ShiFangActivity.class);
            intent.putExtra("open_url", ShiFangActivity.HOMELINK + "&uid=" + BaseConfigration.UID + "&presc="
                    + URLEncoder.encode(prescription.getText().toString(), "UTF-8"));
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            finish();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this branch isn't reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
