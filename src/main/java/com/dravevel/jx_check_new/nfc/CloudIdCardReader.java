/*
 * Reads an ID card number over NFC through a cloud card-reading SDK, tied to the host activity's
 * resume/pause cycle. onResume builds the SDK reader and waits for its init callback, and only
 * then turns on platform reader mode. Each discovered tag is posted to the main thread and passed
 * to read, which runs one read at a time under a 30-second timeout. Every SDK callback is
 * re-posted to the main handler and checked against a session generation and a per-read request
 * id, so late callbacks from a paused session or a superseded read are dropped. onPause
 * invalidates the session and releases reader mode and the SDK reader.
 */
package com.dravevel.jx_check_new.nfc;

import android.app.Activity;
import android.app.Application;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.dravevel.jx_check_new.util.SpFile;
import com.vallerex.bean.IdCardData;
import com.vallerex.enums.DecodeImageType;
import com.vallerex.enums.ReadCardType;
import com.vallerex.enums.StatusCode;
import com.vallerex.listener.ReadCardListener;
import com.vallerex.readcard.ReadCardManager;
import com.vallerex.readcard.ReadCardOutMethod;

import java.util.Arrays;
import java.util.Locale;

public final class CloudIdCardReader {

  private static final String TAG = "CloudIdCardReader";

  private static final String APP_ID = "YOUR_APP_ID";
  private static final String APP_KEY = "YOUR_APP_KEY";
  private static final String APP_SECRET = "YOUR_APP_SECRET";
  private static final String SERVER_HOST = "yfs4.sfzydq.com";
  private static final int SERVER_PORT = 9999;

  /**
   * Static, so it is shared by every instance; if init throws it stays false, and a later
   * initialize call tries again.
   */
  private static boolean sdkInitialized;

  private final Activity activity;
  private final Listener listener;
  private final NfcAdapter adapter;
  private final Handler handler = new Handler(Looper.getMainLooper());

  private ReadCardOutMethod reader;
  private boolean resumed;
  private boolean readerModeEnabled;
  private boolean ready;
  private boolean busy;
  /**
   * Bumped by both onResume and onPause; lambdas capture the value from onResume, and isActive
   * rejects them once it changes.
   */
  private int generation;
  /**
   * Incremented per started read; together with busy it identifies the read whose callbacks are
   * still accepted.
   */
  private int request;
  private Runnable timeout;
  /**
   * Together with lastReadTime this suppresses repeat deliveries of the same number within 2
   * seconds.
   */
  private String lastNumber = "";
  private long lastReadTime;

  public CloudIdCardReader(Activity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
    adapter = NfcAdapter.getDefaultAdapter(activity);
  }

  public static void initialize(Application app) {
    if (sdkInitialized) return;
    try {
      ReadCardManager.init(app);
      sdkInitialized = true;
    } catch (RuntimeException | LinkageError e) {
      Log.e(TAG, "云读卡 SDK 初始化失败", e);
    }
  }

  public void onResume() {
    if (resumed) return;
    resumed = true;
    // Taken before the early returns so the generation advances even when NFC or the SDK is
    // unavailable.
    int session = ++generation;
    if (adapter == null) {
      showMessage("设备不支持 NFC，请手动输入证件号码");
      return;
    }
    if (!adapter.isEnabled()) {
      showMessage("请在系统设置中开启 NFC 后返回读卡");
      return;
    }
    if (!sdkInitialized) {
      showMessage("云读卡初始化失败，请重新打开应用");
      return;
    }
    try {
      // A stored port that is not numeric makes parseInt throw NumberFormatException, which the
      // catch below turns into a startup toast.
      reader = ReadCardManager.builder(activity.getApplicationContext())
          .buildAppId(APP_ID, APP_KEY, APP_SECRET)
          .buildReadCardType(ReadCardType.NFC)
          .buildIpAndPort(SpFile.getString("cardServerHost", SERVER_HOST),
              Integer.parseInt(SpFile.getString("cardServerPort", String.valueOf(SERVER_PORT))))
          .buildDecodeImageType(DecodeImageType.NO_IMAGE)
          .buildNeedIdCardPhoto(false)
          .buildOpenLocalCache(false)
          .buildOpenLog(false, "")
          .buildOpenSound(false)
          .buildCreate();
      reader.readCardInit((code, message) -> handler.post(() -> {
        if (!isActive(session)) return;
        Log.i(TAG, "初始化状态 code=" + code
            + ", message=" + safeMessage(message));
        // ININ_ING counts as still initialising and changes nothing; any other non-OK code marks
        // the reader not ready.
        if (code == StatusCode.ININ_OK.getCode()) {
          Log.i(TAG, "云读卡设备 ID=" + reader.readCardDeviceid());
          ready = true;
          enableReaderMode(session);
        } else if (code != StatusCode.ININ_ING.getCode()) {
          ready = false;
          showFailure("云读卡初始化失败（" + code + "）：", message);
        }
      }));
    } catch (RuntimeException | LinkageError e) {
      Log.e(TAG, "无法启动云读卡", e);
      showMessage("云读卡启动失败，请重新进入页面重试");
    }
  }

  private void enableReaderMode(int session) {
    try {
      // The tag callback only posts to the main handler, so read and all state changes run on one
      // thread.
      adapter.enableReaderMode(activity, tag -> handler.post(() -> read(tag, session)),
          NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
              | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
      readerModeEnabled = true;
    } catch (RuntimeException e) {
      ready = false;
      Log.e(TAG, "无法启用 NFC", e);
      showMessage("NFC 启动失败，请检查 NFC 开关后重新进入页面");
    }
  }

  private boolean isActive(int session) {
    return resumed && generation == session
        && !activity.isFinishing() && !activity.isDestroyed();
  }

  private void read(Tag tag, int session) {
    // Tags are ignored while a read is in flight or while the authorization dialog is open.
    if (!isActive(session) || !ready || busy || tag == null
        || DeviceAuthorizationDialog.isShowing(activity)) return;
    busy = true;
    final int readRequest = ++request;
    Log.i(TAG, "开始读卡 request=" + readRequest
        + ", technologies=" + Arrays.toString(tag.getTechList()));
    // finishRead runs before readCardStop, so any callback the stop triggers fails isReading and
    // is ignored.
    timeout = () -> {
      if (!isReading(session, readRequest)) return;
      finishRead();
      try {
        reader.readCardStop();
      } catch (RuntimeException | LinkageError e) {
        Log.e(TAG, "停止超时读卡失败", e);
      }
      showMessage("云读卡超时，请检查网络并移开证件后重试");
    };
    handler.postDelayed(timeout, 30000L);
    showMessage("正在读取身份证，请保持贴卡");
    try {
      reader.readCardStart(tag, new ReadCardListener() {
        @Override
        public void onReadIDCardSuccess(IdCardData data) {
          final String number = data == null ? "" : data.getId();
          handler.post(() -> {
            if (!isReading(session, readRequest)) return;
            finishRead();
            if (number == null || number.trim().isEmpty()) {
              showMessage("未读取到证件号码，请移开证件后重试");
              return;
            }
            String normalized = number.trim().toUpperCase(Locale.ROOT);
            long now = SystemClock.elapsedRealtime();
            // Only accepted reads update lastReadTime: the same number at 1000 ms and again at
            // 2500 ms is dropped (1500 < 2000), and at 3100 ms it passes (2100 ≥ 2000).
            if (normalized.equals(lastNumber) && now - lastReadTime < 2000L) return;
            lastNumber = normalized;
            lastReadTime = now;
            listener.onIdCard(normalized);
          });
        }

        @Override
        public void onReadICCardSuccess(String message, int code) {
          handler.post(() -> {
            if (!isReading(session, readRequest)) return;
            finishRead();
            showMessage("请使用身份证读卡");
          });
        }

        @Override
        public void onReadCardState(int code, String message) {
          handler.post(() -> {
            if (!isReading(session, readRequest)) return;
            Log.i(TAG, "读卡状态 request=" + readRequest
                + ", code=" + code
                + ", message=" + safeMessage(message));
            // READCARD_SUCCESS is treated as progress, so the read ends only through a success
            // callback, a non-progress state or the timeout.
            if (isProgress(code)) return;
            finishRead();
            showFailure("云读卡失败（" + code + "）：", message);
          });
        }
      });
    } catch (RuntimeException | LinkageError e) {
      // Cancels the pending timeout as well, so a failed start leaves no stray runnable.
      finishRead();
      Log.e(TAG, "云读卡调用失败", e);
      showMessage("云读卡失败，请移开证件后重试");
    }
  }

  private boolean isReading(int session, int requestId) {
    return isActive(session) && busy && request == requestId;
  }

  private static boolean isProgress(int code) {
    return code == StatusCode.READCARD_START.getCode()
        || code == StatusCode.READCARD_READING.getCode()
        || code == StatusCode.FIND_CARD_START.getCode()
        || code == StatusCode.FIND_CARD_SUCCESS.getCode()
        || code == StatusCode.READCARD_SUCCESS.getCode();
  }

  /**
   * Safe to call repeatedly; it clears busy and cancels any pending timeout.
   */
  private void finishRead() {
    busy = false;
    if (timeout != null) {
      handler.removeCallbacks(timeout);
      timeout = null;
    }
  }

  public void onPause() {
    // Clearing resumed first also silences showMessage for everything after it.
    resumed = false;
    generation++;
    ready = false;
    finishRead();
    if (readerModeEnabled) {
      try {
        adapter.disableReaderMode(activity);
      } catch (RuntimeException e) {
        Log.e(TAG, "关闭 NFC 失败", e);
      }
      readerModeEnabled = false;
    }
    if (reader != null) {
      try {
        reader.readCardReleaseDestory();
      } catch (RuntimeException | LinkageError e) {
        Log.e(TAG, "释放云读卡失败", e);
      }
      reader = null;
    }
    // Drops any posted callbacks or timeouts still queued for the old session.
    handler.removeCallbacksAndMessages(null);
  }

  private void showMessage(String message) {
    if (resumed && !activity.isFinishing() && !activity.isDestroyed()) {
      Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Messages reporting an unauthorised device open the authorization dialog with the device id,
   * which is left empty if it cannot be fetched; every other failure becomes a toast.
   */
  private void showFailure(String prefix, String message) {
    if (message != null && (message.contains("设备未授权") || message.contains("设备无授权"))) {
      String deviceId = "";
      try {
        if (reader != null) deviceId = reader.readCardDeviceid();
      } catch (RuntimeException | LinkageError e) {
        Log.e(TAG, "获取云读卡设备标识符失败", e);
      }
      DeviceAuthorizationDialog.show(activity, deviceId);
      return;
    }
    showMessage(prefix + safeMessage(message));
  }

  /**
   * Removes the app credentials and any 18-character run of 17 digits plus a digit or x/X that no
   * other digit touches; a 19-digit run does not match. It also joins lines and caps the result at
   * 300 characters.
   */
  private static String safeMessage(String message) {
    if (message == null || message.trim().isEmpty()) return "无附加信息";
    String safe = message
        .replace(APP_ID, "[AppID]")
        .replace(APP_KEY, "[AppKey]")
        .replace(APP_SECRET, "[AppSecret]")
        .replaceAll("(?i)(?<![0-9])[0-9]{17}[0-9x](?![0-9])", "[证件号]")
        .replaceAll("[\\r\\n]+", " ");
    return safe.length() > 300 ? safe.substring(0, 300) : safe;
  }

  /**
   * Receives the trimmed, upper-cased number on the main thread.
   */
  public interface Listener {
    void onIdCard(String value);
  }
}
