package com.vallerex.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts and one progress dialog at a time. Calls from other threads are posted to the main
 * thread.
 */
public class HHTipUtils {

    private static final HHTipUtils INSTANCE = new HHTipUtils();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;

    private HHTipUtils() {
    }

    public static HHTipUtils getInstance() {
        return INSTANCE;
    }

    public void showToast(Context context, String msg) {
        if (context == null) {
            return;
        }
        runOnMain(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    public void showProgressDialog(Activity activity, String msg) {
        showProgressDialog(activity, msg, true);
    }

    /**
     * A dialog still showing is dismissed first. Nothing is shown for a missing or finishing
     * activity.
     */
    public void showProgressDialog(Activity activity, String msg, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        runOnMain(() -> {
            dismissProgressDialog();
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(msg);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            progressDialog = dialog;
        });
    }

    public void dismissProgressDialog() {
        runOnMain(() -> {
            ProgressDialog dialog = progressDialog;
            progressDialog = null;
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (RuntimeException ignored) {
                    // The activity's window is already gone, and the dialog with it.
                }
            }
        });
    }

    public boolean progressDialogIsShowing() {
        ProgressDialog dialog = progressDialog;
        return dialog != null && dialog.isShowing();
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
