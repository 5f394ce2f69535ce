/*
 * Captures this app process's own logcat output into size-limited files on external storage,
 * grouped into one run per process start. start runs once, in the main process only; it registers
 * a shutdown hook and launches a daemon thread. That thread repeatedly spawns a logcat child
 * process, streams its lines into a RunLogStore, and reconnects after a 5-second pause whenever
 * the stream ends or fails. recordCrash and shutdown write end markers into the same store from
 * other threads, sharing the volatile store, captureProcess and stopping fields with the collector
 * thread.
 */
package com.dravevel.jx_check_new.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class LocalLogcatRecorder {
    private static final String TAG = "LocalLogcatRecorder";
    /**
     * Matches the 18-character threadtime prefix "MM-dd HH:mm:ss.SSS" (5 characters, a space, then
     * 12), the same shape collect formats for logcat's -T argument.
     */
    private static final Pattern LOG_TIME = Pattern.compile(
            "[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}");

    /**
     * Set once under start's lock but read without it by recordCrash, so a crash before start
     * completes, or before the collector has opened a store, is not recorded.
     */
    private static LocalLogcatRecorder instance;

    private final Application application;
    /**
     * The process-start time is used twice: as the first -T point for logcat and in the run header
     * and run directory name.
     */
    private final long startedAt = System.currentTimeMillis();
    private final int pid = android.os.Process.myPid();

    /**
     * These three fields are volatile because the collector thread writes them while the shutdown
     * hook and a crashing thread read them.
     */
    private volatile Process captureProcess;
    private volatile RunLogStore store;
    private volatile boolean stopping;

    private LocalLogcatRecorder(Application application) {
        this.application = application;
    }

    /**
     * Synchronized so that concurrent callers create at most one recorder; secondary processes
     * return without recording anything.
     */
    public static synchronized void start(Application application) {
        if (instance != null || !isMainProcess(application)) {
            return;
        }

        instance = new LocalLogcatRecorder(application);
        // The hook is registered before the collector starts, so it can fire while no store exists
        // yet; in that case it only sets stopping.
        Runtime.getRuntime().addShutdownHook(new Thread(instance::shutdown, "local-logcat-close"));
        Thread thread = new Thread(instance::collect, "local-logcat-recorder");
        // Marked as a daemon so the capture loop never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    // 把崩溃的 stacktrace 写入当前 run 的日志分片。
    public static void recordCrash(Thread thread, Throwable throwable) {
        // Copied into a local variable so the null check and the writes below use the same
        // instance.
        LocalLogcatRecorder current = instance;
        if (current == null || current.store == null) {
            return;
        }

        StringWriter buffer = new StringWriter();
        // The trace is rendered into memory first so it goes out in a single synchronized append
        // and cannot interleave with logcat lines.
        throwable.printStackTrace(new PrintWriter(buffer));
        try {
            current.store.append("\n==================== FATAL CRASH ====================\nTime: "
                    + new Date() + "\nThread: " + thread.getName() + "\n" + buffer
                    + "==================== APPLICATION RUN END (CRASH) ====================\n");
            // Forces the data to disk because the process is usually about to die after a crash.
            current.store.sync();
        } catch (IOException | RuntimeException ignored) {
            // 忽略写崩溃日志时的失败。
        }
    }

    private void collect() {
        // Starting at process start makes the first logcat session replay this pid's buffered
        // lines since launch; the format equals a line's own prefix, so it can later be replaced
        // by one.
        String logcatTime = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(startedAt));
        // The loop ends only when shutdown sets stopping or the thread is interrupted; the sleep's
        // catch restores the interrupt flag so that this check sees it.
        while (!stopping && !Thread.currentThread().isInterrupted()) {
            Process process = null;
            try {
                // The store is created once and reused across reconnects; if creation fails it
                // stays null and is retried after the pause.
                if (store == null) {
                    File root = application.getExternalFilesDir(null);
                    if (root == null) {
                        throw new IOException("External storage unavailable");
                    }
                    // 放在应用外部存储目录（files 的上一级）下的 logcat 目录。
                    File logDir = new File(root.getParentFile(), "logcat");
                    // The constructor prunes old runs and claims the next run number, so
                    // constructing it again would start a separate run directory.
                    store = new RunLogStore(logDir, deviceInfo(), startedAt, pid);
                    store.append("Log capture started.\n");
                }

                // The logcat arguments select the main, system and crash buffers, the threadtime
                // format, this pid only, and all levels, starting at logcatTime and then following
                // new output; stderr is merged so logcat's own errors land in the file too.
                process = new ProcessBuilder(
                        "logcat", "-b", "main", "-b", "system", "-b", "crash",
                        "-v", "threadtime", "--pid=" + pid, "-T", logcatTime, "*:V")
                        .redirectErrorStream(true)
                        .start();
                captureProcess = process;
                // This re-check closes a gap: if shutdown ran before captureProcess was published,
                // it could not destroy this process, so return here and let finally destroy it.
                if (stopping) {
                    return;
                }

                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        store.append(line + "\n");
                        // 更新 logcat 的起点，缩短异常重连时可能出现的重复窗口。
                        if (line.length() >= 18 && LOG_TIME.matcher(line.substring(0, 18)).matches()) {
                            logcatTime = line.substring(0, 18);
                        }
                    }
                }
                // End of stream while not stopping means logcat exited on its own, so a marker
                // records the gap before the restart.
                if (!stopping) {
                    store.append("\n================ LOGCAT RECONNECT ================\n");
                }
            } catch (IOException | RuntimeException exception) {
                Log.e(TAG, "本地日志采集失败，稍后重试", exception);
            } finally {
                // Closing the store only closes the current part's stream; the next append opens a
                // new numbered part that starts with the run header, so each reconnect begins a
                // fresh file.
                if (process != null) {
                    process.destroy();
                }
                captureProcess = null;
                if (store != null) {
                    try {
                        store.close();
                    } catch (IOException ignored) {
                        // 关闭采集流失败不影响下一轮重新打开新的分片。
                    }
                }
            }

            try {
                // The 5-second back-off applies after failures and after a clean end of stream
                // alike.
                Thread.sleep(5_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // JVM 正常退出时尽量补一个结束分隔线；进程被强杀无法保证执行到这里。
    private void shutdown() {
        // stopping is set before the process is destroyed, so the collector sees it when readLine
        // returns and does not reconnect.
        stopping = true;
        Process process = captureProcess;
        if (process != null) {
            process.destroy();
        }
        RunLogStore current = store;
        if (current != null) {
            try {
                // If the collector has already closed the store, this append opens a new part, so
                // the end marker can sit in its own file after a header.
                current.append("\n==================== APPLICATION RUN END (EXIT) ====================\n");
                current.sync();
                current.close();
            } catch (IOException | RuntimeException ignored) {
                // 退出阶段尽力落盘，失败时忽略。
            }
        }
    }

    /**
     * Builds the device summary that RunLogStore embeds in the header repeated at the top of every
     * part file.
     */
    private String deviceInfo() {
        return "Started: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)
                .format(new Date(startedAt))
                + "\nTime zone: " + TimeZone.getDefault().getID()
                + "\nPackage: " + application.getPackageName()
                + "\nApp: 1.3.0 (11)"
                + "\nFlavor / build: dcyd / release"
                + "\nPID / UID: " + pid + " / " + android.os.Process.myUid()
                + "\nManufacturer / brand: " + Build.MANUFACTURER + " / " + Build.BRAND
                + "\nModel / device: " + Build.MODEL + " / " + Build.DEVICE
                + "\nAndroid / API: " + Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT
                + "\nABIs: " + Arrays.toString(Build.SUPPORTED_ABIS)
                + "\nBuild fingerprint: " + Build.FINGERPRINT
                + "\nCapture: application PID, main/system/crash buffers, all log levels";
    }

    /**
     * The main process is identified by a process name equal to the package name; below API 28 the
     * running-process list is searched for this pid, and a missing service or entry yields false,
     * so recording is skipped.
     */
    private static boolean isMainProcess(Application application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return application.getPackageName().equals(Application.getProcessName());
        }

        ActivityManager activityManager =
                (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager == null ? null : activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == android.os.Process.myPid()) {
                    return application.getPackageName().equals(process.processName);
                }
            }
        }
        return false;
    }
}
