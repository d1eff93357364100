/* Stand-in for the Taobao (Alibaichuan) SDK, which no registry serves: only what AlibaichuanUtils calls. */
package com.baichuan.nb_trade.core;

import android.app.Application;
import com.baichuan.nb_trade.callback.AlibcTradeInitCallback;
import java.util.Map;

public final class AlibcTradeSDK {
    private static boolean inited;

    /** Init always succeeds; it is what login waits for. */
    public static void asyncInit(Application app, Map<String, Object> params, AlibcTradeInitCallback callback) {
        inited = app != null;
        if (inited) callback.onSuccess(); else callback.onFailure(-1, "no application");
    }

    public static boolean isInited() { return inited; }
}
