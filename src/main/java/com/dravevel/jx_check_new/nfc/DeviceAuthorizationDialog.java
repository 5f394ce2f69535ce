/*
 * Shows a non-cancelable dialog with the card reader's device identifier as text and as a QR
 * image. Tapping the text or the copy hint copies the id, and long-pressing the QR saves it to
 * storage. The fragment tag also serves as the check CloudIdCardReader uses to hold off reads
 * while the dialog is up. Saving runs on a background executor, asks for the legacy write
 * permission below Android Q, and posts its result toast back to the main thread. The saving and
 * requestingPermission flags keep save attempts from overlapping.
 */
package com.dravevel.jx_check_new.nfc;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravevel.jx_check_new.R;
import com.dravevel.jx_check_new.util.AnimationUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DeviceAuthorizationDialog extends DialogFragment {

  private static final String TAG = "DeviceAuthorization";
  private static final String DEVICE_ID = "device_id";
  private static final int REQUEST_SAVE_PERMISSION = 710;
  /**
   * Static single thread, so saves from any dialog instance run one after another.
   */
  private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor();

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private Bitmap qrBitmap;
  private boolean saving;
  private boolean requestingPermission;

  /**
   * True while a fragment with this tag is registered in the activity's fragment manager.
   */
  public static boolean isShowing(Activity activity) {
    return activity.getFragmentManager().findFragmentByTag(TAG) != null;
  }

  public static void show(Activity activity, String deviceId) {
    if (activity.isFinishing() || activity.isDestroyed() || isShowing(activity)) return;
    FragmentManager manager = activity.getFragmentManager();
    // Showing after state is saved would make the fragment commit throw, so the dialog is skipped
    // instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isStateSaved()) return;
    DeviceAuthorizationDialog dialog = new DeviceAuthorizationDialog();
    Bundle args = new Bundle();
    args.putString(DEVICE_ID, deviceId);
    dialog.setArguments(args);
    dialog.show(manager, TAG);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With cancel disabled here and outside touches off, the confirm button is the only way to
    // close it.
    setCancelable(false);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Activity activity = getActivity();
    Dialog dialog = new Dialog(activity, R.style.progress_dialog);
    // A throwaway FrameLayout parent lets the root's layout params resolve without attaching it.
    View content = activity.getLayoutInflater().inflate(
        R.layout.dialog_device_authorization, new FrameLayout(activity), false);
    dialog.setContentView(content);
    dialog.setCanceledOnTouchOutside(false);

    String deviceId = getArguments() == null ? "" : getArguments().getString(DEVICE_ID, "");
    if (deviceId == null) deviceId = "";
    TextView tvDeviceId = content.findViewById(R.id.authorization_device_id);
    ImageView qrView = content.findViewById(R.id.authorization_qr);
    TextView saveHint = content.findViewById(R.id.authorization_save_hint);
    final String finalDeviceId = deviceId;
    tvDeviceId.setText(deviceId.isEmpty()
        ? getString(R.string.device_authorization_missing_id) : deviceId);
    tvDeviceId.setOnClickListener(v -> copyId(finalDeviceId));
    content.findViewById(R.id.authorization_copy_hint)
        .setOnClickListener(v -> copyId(finalDeviceId));
    content.findViewById(R.id.authorization_confirm).setOnClickListener(v -> dismiss());
    try {
      // The long-press save is wired only when the QR was built; on failure qrBitmap stays null
      // and the hint explains why.
      qrBitmap = DeviceAuthorizationQrCode.create(deviceId);
      qrView.setImageBitmap(qrBitmap);
      qrView.setOnLongClickListener(v -> {
        requestSave();
        return true;
      });
    } catch (Exception e) {
      Log.e(TAG, "设备标识符二维码生成失败", e);
      qrView.setVisibility(View.GONE);
      saveHint.setText(deviceId.isEmpty()
          ? R.string.device_authorization_missing_id
          : R.string.device_authorization_qr_failed);
    }
    AnimationUtil.enterAnimation(content);
    return dialog;
  }

  @Override
  public void onStart() {
    super.onStart();
    Window window = getDialog().getWindow();
    if (window == null) return;
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Example at density 2 on a 1080×1920 screen: width = min(800, 1000) = 800 and dialogHeight =
    // min(1320, 1690) = 1320.
    int targetWidth = Math.round(400f * metrics.density);
    int maxWidth = metrics.widthPixels - Math.round(40f * metrics.density);
    int width = Math.min(targetWidth, maxWidth);
    int maxHeight = Math.round(metrics.heightPixels * 0.88f);
    int dialogHeight = Math.min(Math.round(660f * metrics.density), maxHeight);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.setDimAmount(0.48f);
    window.setGravity(Gravity.CENTER);

    ImageView qrView = getDialog().findViewById(R.id.authorization_qr);
    int idealQrSize = Math.round(224f * metrics.density);
    int widthQrSize = width - Math.round(48f * metrics.density);
    int heightQrSize = dialogHeight - Math.round(420f * metrics.density);
    // Same example: ideal 448, width-based 704, height-based 480 with a floor of 256, so qrSize =
    // min(448, 480) = 448.
    int qrSize = Math.min(Math.min(idealQrSize, widthQrSize),
        Math.max(Math.round(128f * metrics.density), heightQrSize));
    qrView.getLayoutParams().width = qrSize;
    qrView.getLayoutParams().height = qrSize;
    qrView.requestLayout();

    View content = getDialog().findViewById(R.id.authorization_content);
    int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(dialogHeight, View.MeasureSpec.AT_MOST);
    // Exact width and at-most height let the window wrap its content, but never taller than
    // dialogHeight.
    content.measure(widthSpec, heightSpec);
    window.setLayout(width, content.getMeasuredHeight());
  }

  private void copyId(String deviceId) {
    if (deviceId.isEmpty() || getActivity() == null) return;
    try {
      ClipboardManager clipboard = (ClipboardManager)
          getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
      // Throwing sends a missing clipboard down the same failure-toast path as other errors.
      if (clipboard == null) throw new IllegalStateException("Clipboard unavailable");
      clipboard.setPrimaryClip(ClipData.newPlainText("设备标识符", deviceId));
      toast(R.string.device_authorization_copied);
    } catch (RuntimeException e) {
      Log.e(TAG, "复制设备标识符失败", e);
      toast(R.string.device_authorization_copy_failed);
    }
  }

  private void requestSave() {
    Activity activity = getActivity();
    if (activity == null || qrBitmap == null || saving || requestingPermission) return;
    // From Android Q on, no permission is requested before saving.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      requestingPermission = true;
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          REQUEST_SAVE_PERMISSION);
      return;
    }
    saveQrCode();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQUEST_SAVE_PERMISSION) return;
    // An empty grantResults, as when the request is interrupted, counts as denied.
    requestingPermission = false;
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      saveQrCode();
    } else {
      toast(R.string.device_authorization_storage_denied);
    }
  }

  private void saveQrCode() {
    Activity activity = getActivity();
    if (activity == null || qrBitmap == null || saving) return;
    // Set before the task starts and cleared only on the main thread after it finishes, so
    // long-presses in between are ignored.
    saving = true;
    Context appContext = activity.getApplicationContext();
    // Local copies let the background task run without touching the fragment.
    Bitmap bitmap = qrBitmap;
    toast(R.string.device_authorization_saving);
    SAVE_EXECUTOR.execute(() -> {
      int result;
      try {
        DeviceAuthorizationQrCode.save(appContext, bitmap);
        result = R.string.device_authorization_saved;
      } catch (Exception e) {
        Log.e(TAG, "保存设备标识符二维码失败", e);
        result = R.string.device_authorization_save_failed;
      }
      // Only the success string takes the app name as a format argument.
      String message = result == R.string.device_authorization_saved
          ? appContext.getString(result, appContext.getString(R.string.app_name))
          : appContext.getString(result);
      mainHandler.post(() -> {
        saving = false;
        // Uses the application context, so the result still shows if the dialog was dismissed
        // meanwhile.
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
      });
    });
  }

  private void toast(int message) {
    // Skips the toast once the fragment is detached from its activity.
    if (getActivity() != null) {
      Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }
  }
}
