/* Stand-in for the Taobao (Alibaichuan) SDK, which no registry serves: only what AlibaichuanUtils calls. */
package com.baichuan.nb_trade.core;

public final class AlibcTradeBiz {
    public static boolean debug;
    public static void turnOnDebug() { debug = true; }
    public static void turnOffDebug() { debug = false; }
}
