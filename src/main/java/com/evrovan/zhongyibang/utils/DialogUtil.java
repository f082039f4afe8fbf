/*
 * Wraps one AlertDialog built at construction; showCustomDialog() shows that same dialog each
 * time.
 */
package com.evrovan.zhongyibang.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A confirm dialog: OK runs the SureInterfance and closes it, cancel only closes it.
 */
public class DialogUtil {

    private final AlertDialog dialog;

    public DialogUtil(Context context, boolean cancelable, boolean canceledOnTouchOutside, String message,
                      String cancelText, String okText, final SureInterfance sure) {
        // The null negative listener still closes the dialog, since AlertDialog buttons dismiss
        // after their click; setCancelable decides whether the back key closes it.
        dialog = new AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable)
                .setNegativeButton(cancelText, null)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        sure.sureTodo();
                    }
                }).create();
        // Separate from cancelable: it rules only taps outside the dialog.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    public void showCustomDialog() {
        dialog.show();
    }

    public interface SureInterfance {
        void sureTodo();
    }
}
