package com.dravevel.jx_check_new.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that drops a click coming within MIN_INTERVAL ms of the last one it passed on, so a
 * double tap submits once.
 */
public abstract class CustomClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 1000;
    private long lastClick = -MIN_INTERVAL;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick >= MIN_INTERVAL) {
            lastClick = now;
            onSingleClick(v);
        }
    }

    protected abstract void onSingleClick(View v);
}
