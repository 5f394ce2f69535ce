/*
 * Shows a modal text-entry dialog that passes the trimmed, non-empty input to a Listener on
 * confirm, or reports cancel. When inputType is "2", the system soft keyboard is suppressed. A
 * separate bottom-anchored dialog with digit, X, delete and collapse keys is shown instead. As
 * that keyboard slides in, the main dialog's window y is animated to minus 80dp, and when it
 * slides out y is animated back to the recorded original value. An external value, such as a scan,
 * can be put into the field through fillIdCardIfShowing while the dialog is visible.
 */
package com.dravevel.jx_check_new.jmg;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravevel.jx_check_new.R;
import com.dravevel.jx_check_new.util.AnimationUtil;
import com.dravevel.ubx_i6310.BrocaseResiverUtil;

/**
 * The dialog is built once in the constructor, after which showDialog can be called repeatedly,
 * each time clearing the field.
 */
public class SearchDialog {
    private Activity activity;
    private Dialog dialog;
    private TextView tv_title, tv_cancle, tv_clear, tv_sure;
    private String title;
    private String hintText;
    private String inputType;
    private EditText et_text;
    private final BrocaseResiverUtil brocaseResiverUtil;
    /**
     * Created lazily, only for inputType "2", and null otherwise, which every keyboard helper
     * checks before use.
     */
    private Dialog idCardKeyboardDialog;
    private View idCardKeyboardView;
    /**
     * Integer.MIN_VALUE is the "not yet recorded" sentinel; resetDialogPosition falls back to 0
     * while it is still set.
     */
    private int originDialogY = Integer.MIN_VALUE;
    /**
     * Builds the dialog immediately, so the Activity must already be able to inflate layouts;
     * callBack is captured by the button listeners.
     */
    public SearchDialog(Activity activity, String title, String hintText, String inputType,  BrocaseResiverUtil brocaseResiverUtil, Listener callBack) {
        this.activity = activity;
        this.title = title;
        this.hintText = hintText;
        this.inputType = inputType;
        this.brocaseResiverUtil = brocaseResiverUtil;
        buildDialog(callBack);
    }

    /**
     * onClick receives text that is trimmed and non-empty. onCancle fires only from the cancel
     * button, because a back-key cancel dismisses the dialog without reaching it.
     */
    public interface Listener {
        void onClick(String values);

        void onCancle();
    }


    public void buildDialog(final SearchDialog.Listener callBack) {
        dialog = new Dialog(activity, R.style.progress_dialog);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_search, null);
        AnimationUtil.enterAnimation(dialogView);
        tv_title = dialogView.findViewById(R.id.title);
        tv_title.setText(title);
        et_text = dialogView.findViewById(R.id.dialog_search_content);
        et_text.setHint(hintText);
        tv_cancle = dialogView.findViewById(R.id.dialog_search_exit);
        tv_clear = dialogView.findViewById(R.id.dialog_search_clear);
        tv_sure = dialogView.findViewById(R.id.dialog_search_sure);
        TransformationMethod transformationMethod = HideReturnsTransformationMethod.getInstance();
        et_text.setTransformationMethod(transformationMethod);
        // inputType must be non-null, since a switch on a null String throws NullPointerException.
        // "0" forces digits, "2" enables the custom keyboard, and any other value keeps the
        // layout's own input type.
        switch (inputType) {
            case "0":
                et_text.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "2":
                setupIdCardKeyboard();
                break;
        }
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dismissIdCardKeyboard();
                callBack.onCancle();
            }
        });

        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input such as "   " trims to "" and is rejected with the hint
                // shown as a toast, leaving the dialog open.
                String idCard = et_text.getText().toString().trim();
                if (idCard.equals("")) {
                    Toast.makeText(activity, hintText, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    dialog.dismiss();
                    dismissIdCardKeyboard();
                    callBack.onClick(idCard);
                }
            }
        });
         tv_clear.setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View v) {
                 et_text.setText("");
             }
         });

        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        //设置Dialog的宽度和显示位置
        lp.gravity = Gravity.CENTER;
        // For example, a 1080px-wide display gives a dialog width of 864px.
        lp.width = (int) ((display.getWidth()) * 0.8);
        // Records the untouched y before the window attributes are applied, so later slides can
        // animate back to it.
        originDialogY = lp.y;

        dialogWindow.setAttributes(lp);
        dialogWindow.setBackgroundDrawableResource(R.color.transparent);
        //点击外部能否取消
        dialog.setCanceledOnTouchOutside(false);
        //点击返回键能否取消
        dialog.setCancelable(true);
        // Runs on every dismissal path, including the back key, so the custom keyboard always
        // collapses and the dialog offset is restored.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissIdCardKeyboard();
                resetDialogPosition();
            }
        });

    }


    /**
     * Does nothing while already visible. Otherwise it clears the field, shows the dialog, focuses
     * the input and records y if the sentinel is still set. It then opens the custom keyboard when
     * inputType is "2".
     */
    public void showDialog() {
        if (!dialog.isShowing()) {
            et_text.setText("");
            dialog.show();
            ensureInputFocus();
            if (originDialogY == Integer.MIN_VALUE && dialog.getWindow() != null) {
                originDialogY = dialog.getWindow().getAttributes().y;
            }
            showIdCardKeyboardIfNeed();
        }
    }

    public void cleanContent() {
        et_text.setText("");
    }

    /**
     * Returns true only when the text was placed, with the cursor moved to its end; scanned must
     * be non-null because its length is read.
     */
    public boolean fillIdCardIfShowing(String scanned) {
        if (dialog != null && dialog.isShowing()) {
            et_text.setText(scanned);
            et_text.setSelection(scanned.length());
            return true;
        }
        return false;
    }

    /**
     * The system keyboard is disabled on every call, but the guard means the keyboard view and its
     * dialog are inflated only once. This method runs from buildDialog and again on each
     * showIdCardKeyboardIfNeed.
     */
    private void setupIdCardKeyboard() {
        disableSystemKeyboard(et_text);
        if (idCardKeyboardView != null) {
            return;
        }
        idCardKeyboardDialog = new Dialog(activity, R.style.progress_dialog);
        idCardKeyboardView = activity.getLayoutInflater().inflate(R.layout.custom_id_card_keyboard, null);
        idCardKeyboardDialog.setContentView(idCardKeyboardView);
        Window keyboardWindow = idCardKeyboardDialog.getWindow();
        if (keyboardWindow != null) {
            keyboardWindow.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams kp = keyboardWindow.getAttributes();
            kp.gravity = Gravity.BOTTOM;
            kp.width = WindowManager.LayoutParams.MATCH_PARENT;
            kp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            kp.dimAmount = 0f;
            keyboardWindow.setAttributes(kp);
            // No dim, so the main dialog stays fully visible behind the keyboard strip.
            keyboardWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            keyboardWindow.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            // NOT_TOUCH_MODAL lets touches outside the strip reach the main dialog. NOT_FOCUSABLE
            // keeps input focus, and the cursor, in the EditText.
            keyboardWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            keyboardWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            keyboardWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        idCardKeyboardDialog.setCanceledOnTouchOutside(false);
        idCardKeyboardDialog.setCancelable(false);
        bindKeyboardKeys(idCardKeyboardView);
    }

    private void bindKeyboardKeys(View root) {
        // ids and values are parallel arrays, so the key at index i types values[i]; btn_x inserts
        // an uppercase "X". Keys absent from the layout are skipped.
        int[] ids = {
                R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
                R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9,
                R.id.btn_x
        };
        String[] values = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "X"};
        for (int i = 0; i < ids.length; i++) {
            final String value = values[i];
            View key = root.findViewById(ids[i]);
            if (key != null) {
                key.setOnClickListener(view -> appendValue(value));
            }
        }
        View del = root.findViewById(R.id.btn_delete);
        if (del != null) {
            del.setOnClickListener(view -> deleteValue());
        }
        View collapse = root.findViewById(R.id.iv_collapse);
        if (collapse != null) {
            collapse.setOnClickListener(view -> dismissIdCardKeyboard());
        }
    }

    /**
     * Replaces the current selection, or inserts at the cursor, with value. Math.max guards
     * against getSelectionStart returning -1 when there is no selection, and min/max orders a
     * reversed selection. Example: "1234" with selection 1 to 3 and value "9" gives "194" with the
     * cursor at 2.
     */
    private void appendValue(String value) {
        int start = Math.max(et_text.getSelectionStart(), 0);
        int end = Math.max(et_text.getSelectionEnd(), 0);
        int rangeStart = Math.min(start, end);
        int rangeEnd = Math.max(start, end);
        et_text.getText().replace(rangeStart, rangeEnd, value, 0, value.length());
        int newCursor = rangeStart + value.length();
        // The new cursor position is clamped to the text length before it is set.
        et_text.setSelection(Math.min(newCursor, et_text.getText().length()));
    }

    /**
     * With a collapsed cursor, deletes one character before it: "1234" with the cursor at 4
     * becomes "123" with the cursor at 3. A cursor at 0, or -1 for both ends, changes nothing. A
     * selection is removed whole and the cursor lands at its start.
     */
    private void deleteValue() {
        int start = et_text.getSelectionStart();
        int end = et_text.getSelectionEnd();
        if (start == end && start > 0) {
            Editable editable = et_text.getText();
            editable.delete(start - 1, start);
            et_text.setSelection(start - 1);
        } else if (start != end) {
            int s = Math.min(start, end);
            int e = Math.max(start, end);
            et_text.getText().delete(s, e);
            et_text.setSelection(s);
        }
    }

    /**
     * Shows the keyboard, and starts the slide-in, only when it is not already showing. Focus is
     * requested on every call so typing still targets the field.
     */
    private void showIdCardKeyboardIfNeed() {
        if (!"2".equals(inputType)) {
            return;
        }
        setupIdCardKeyboard();
        hideSystemKeyboard();
        if (idCardKeyboardDialog != null && !idCardKeyboardDialog.isShowing()) {
            idCardKeyboardDialog.show();
            animateKeyboardIn();
        }
        ensureInputFocus();
    }

    /**
     * A visible keyboard slides out and is dismissed, restoring the dialog position when it
     * finishes. Otherwise only the position is restored.
     */
    private void dismissIdCardKeyboard() {
        if (idCardKeyboardDialog != null && idCardKeyboardDialog.isShowing()) {
            animateKeyboardOut();
        } else {
            resetDialogPosition();
        }
    }

    private void raiseDialogAboveKeyboard() {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        // 80dp converted to pixels: at density 2.0 this gives 160px and a target y of -160.
        int keyboardHeightPx = (int) (activity.getResources().getDisplayMetrics().density * 80);
        int targetY = -keyboardHeightPx;
        animateDialogTo(targetY);
    }

    private void resetDialogPosition() {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        int target = originDialogY == Integer.MIN_VALUE ? 0 : originDialogY;
        animateDialogTo(target);
    }

    private void ensureInputFocus() {
        if (et_text != null) {
            et_text.setFocusable(true);
            et_text.setFocusableInTouchMode(true);
            et_text.requestFocus();
        }
    }

    private void disableSystemKeyboard(EditText editText) {
        // This changes the soft-input mode of the whole activity window, not just the dialog.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        editText.setShowSoftInputOnFocus(false);
        // Returning false lets the EditText still handle the touch and move its cursor. On
        // finger-up, the custom keyboard reopens if it was collapsed.
        editText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showIdCardKeyboardIfNeed();
            }
            hideSystemKeyboard();
            return false;
        });
    }

    private void hideSystemKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && et_text != null) {
            imm.hideSoftInputFromWindow(et_text.getWindowToken(), 0);
        }
    }

    /**
     * Animates lp.y from its current value to targetY over 200ms, writing the attributes back on
     * every frame. It returns early if the window is already at the target.
     */
    private void animateDialogTo(final int targetY) {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        final Window window = dialog.getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        if (lp.y == targetY) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(lp.y, targetY);
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.y = (int) animation.getAnimatedValue();
                window.setAttributes(lp);
            }
        });
        animator.start();
    }

    private void animateKeyboardIn() {
        if (idCardKeyboardView == null) {
            return;
        }
        idCardKeyboardView.clearAnimation();
        // Posted so the view has been laid out and getHeight is real. The view starts offset by
        // its full height and slides to 0 over 220ms. The main dialog starts rising in the start
        // action, so both move together.
        idCardKeyboardView.post(new Runnable() {
            @Override
            public void run() {
                final float height = idCardKeyboardView.getHeight();
                idCardKeyboardView.setTranslationY(height);
                idCardKeyboardView.animate()
                        .translationY(0f)
                        .setDuration(220)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                raiseDialogAboveKeyboard();
                            }
                        })
                        .start();
            }
        });
    }

    private void animateKeyboardOut() {
        if (idCardKeyboardView == null || idCardKeyboardDialog == null || !idCardKeyboardDialog.isShowing()) {
            resetDialogPosition();
            return;
        }
        idCardKeyboardView.clearAnimation();
        // Falls back to the measured height when no layout pass has set a height yet.
        final float height = idCardKeyboardView.getHeight() == 0 ? idCardKeyboardView.getMeasuredHeight()
                : idCardKeyboardView.getHeight();
        idCardKeyboardView.animate()
                .translationY(height)
                .setDuration(180)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (idCardKeyboardDialog.isShowing()) {
                            idCardKeyboardDialog.dismiss();
                        }
                        // The translation is reset after dismissal so the hidden view is not left
                        // offset.
                        idCardKeyboardView.setTranslationY(0f);
                        resetDialogPosition();
                    }
                })
                .start();
    }
}
