/*
 * Reads the holder's passport data and listener when run, not when built, and calls
 * onReadPassportSuccess only when both are non-null; otherwise it does nothing.
 */
package app.ble.fxyl.reader;

import com.vallerex.bean.TalvaDexData;
import com.vallerex.listener.ReadCardListener;

import app.holder.ReadCardBase;

/**
 * 将读取到的护照数据回调给监听器
 */
public final class PassportSuccessRunnable implements Runnable {

    public final BleFxylCardReader holder;

    public PassportSuccessRunnable(BleFxylCardReader holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        ReadCardBase r = holder;
        TalvaDexData d = r.getPassportData();
        if (d != null) {
            ReadCardListener l = r.getListener();
            if (l != null) {
                l.onReadPassportSuccess(d);
            }
        }
    }
}
