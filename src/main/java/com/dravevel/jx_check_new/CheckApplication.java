/*
 * Runs once per process start, before any screen opens: it initialises the libraries and helpers
 * one after another, then chains a crash hook in front of whatever default uncaught-exception
 * handler was already installed.
 */
package com.dravevel.jx_check_new;

import android.app.Application;

import com.dravevel.jx_check_new.http.HttpLogTracker;
import com.dravevel.jx_check_new.nfc.CloudIdCardReader;
import com.dravevel.jx_check_new.util.LocalLogcatRecorder;
import com.dravevel.jx_check_new.util.SpFile;
import com.dravevel.jx_check_new.util.StatusBarUtil;

import org.xutils.http.request.UriRequestFactory;
import org.xutils.x;

/** Sets up what every screen relies on: xUtils and its request log, the settings file, the status bar and the run log. */
public class CheckApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        UriRequestFactory.registerDefaultTrackerClass(HttpLogTracker.class);
        SpFile.init(this);
        StatusBarUtil.register(this);
        LocalLogcatRecorder.start(this);
        // The earlier handler is kept so that a crash is first written by LocalLogcatRecorder and
        // then still passed on; when no handler was set, the crash is only recorded.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            LocalLogcatRecorder.recordCrash(t, e);
            if (previous != null) {
                previous.uncaughtException(t, e);
            }
        });
        // This comes after the crash hook, so a crash during its setup is already recorded.
        CloudIdCardReader.initialize(this);
    }
}
