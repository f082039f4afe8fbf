/*
 * A reusable full-screen dialog for editing one text value in either a single-line or a multi-line
 * field. Callers set the title, current value, hint (defaultValue), field kind and callback, then
 * call show. show reads those fields each time, so the setters must run before it. Cancel and save
 * both hide rather than dismiss, which keeps the views for the next show.
 */
package com.evrovan.zhongyibang.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmerix.patient.R;

public class EditTextDialog extends Dialog {
    private Activity activity;

    private String dialogTitle;
    private EditTextCallback callback;
    private String value;
    /**
     * Shown as the hint, and also the text treated as unchanged on save.
     */
    private String defaultValue;
    private boolean shortText;
    private EditText editText;

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setShortText(boolean shortText) {
        this.shortText = shortText;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setCallback(EditTextCallback callback) {
        this.callback = callback;
    }

    public EditTextDialog(Activity context) {
        super(context, R.style.dialog);
        this.activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_text);
        getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Keeps the soft keyboard open while the dialog is visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With defaultValue "none", saving "none" gives no callback, while saving "" calls
                // back with "". With a null defaultValue, equals is false, so every save calls
                // back; callback must be set by then.
                String textValue = editText.getText().toString();
                if (!textValue.equals(defaultValue)) {
                    callback.onTextChanged(textValue);
                }
                hide();
            }
        });
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first call, so the layout exists before the views
        // below are looked up.
        super.show();

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(dialogTitle);

        // editText is rebound on each show, choosing the single-line or multi-line field by
        // shortText; the other field is hidden.
        if (shortText) {
            findViewById(R.id.long_text_container).setVisibility(View.GONE);
            findViewById(R.id.short_text_container).setVisibility(View.VISIBLE);
            editText = (EditText) findViewById(R.id.short_text);
            // Only the short field has a clear icon; a new listener is attached on each show.
            findViewById(R.id.cancel_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText("");
                }
            });
        } else {
            findViewById(R.id.short_text_container).setVisibility(View.GONE);
            findViewById(R.id.long_text_container).setVisibility(View.VISIBLE);
            editText = (EditText) findViewById(R.id.long_text);
        }

        // value goes in as real text and defaultValue only as the hint, so an empty field shows
        // the hint but saves "".
        editText.setText(value);
        editText.setHint(defaultValue);
        editText.setHintTextColor(activity.getResources().getColor(R.color.main_color_text));
        editText.requestFocus();
    }

    public interface EditTextCallback {
        void onTextChanged(String text);
    }
}
