// Stand-in for the passport library's result callback (vendor code): the passport read, or null when it failed.
package com.vallerex.talvadex;

public interface TalvaDexCallback {
    void result(TalvaDex passport);

    void logCat(String tag, String msg);
}
