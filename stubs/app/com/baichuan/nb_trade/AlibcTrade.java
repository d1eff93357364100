/* Stand-in for the Taobao (Alibaichuan) SDK, which no registry serves: only what AlibaichuanUtils calls. */
package com.baichuan.nb_trade;

import android.app.Activity;
import com.alibaba.alibcprotocol.callback.AlibcTradeCallback;
import com.alibaba.alibcprotocol.param.AlibcShowParams;
import com.alibaba.alibcprotocol.param.AlibcTaokeParams;
import java.util.Map;

public final class AlibcTrade {
    /** Opens http(s) pages; anything else fails. */
    public static void openByUrl(Activity activity, String url, AlibcShowParams showParams, AlibcTaokeParams taokeParams,
                                 Map<String, String> trackParams, AlibcTradeCallback callback) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            callback.onSuccess(0, url);
        } else {
            callback.onFailure(-4, "无效的链接: " + url);
        }
    }
}
