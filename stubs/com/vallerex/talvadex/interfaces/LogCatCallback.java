// Stand-in for the passport library's log sink (vendor code): the steps of a read, as they happen.
package com.vallerex.talvadex.interfaces;

public interface LogCatCallback {
    void logCat(String tag, String msg);
}
