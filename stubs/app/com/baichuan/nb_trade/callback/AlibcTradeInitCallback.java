/* Stand-in for the Taobao (Alibaichuan) SDK, which no registry serves: only what AlibaichuanUtils calls. */
package com.baichuan.nb_trade.callback;

public interface AlibcTradeInitCallback {
    void onSuccess();
    void onFailure(int code, String msg);
}
