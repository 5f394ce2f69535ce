package com.dravevel.jx_check_new.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A notice with one button that shows itself; the button runs the callback. It cannot be cancelled
 * with the back key, so the user has to confirm (e.g. a lost session that sends them to the login).
 */
public class ExitDialog {

    public interface Listener {
        void onClick();
    }

    public ExitDialog(String msg, Activity activity, Listener callBack) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", (d, w) -> callBack.onClick())
                .show();
    }
}
