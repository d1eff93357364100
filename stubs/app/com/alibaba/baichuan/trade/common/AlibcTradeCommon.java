/* Stand-in for the Taobao (Alibaichuan) SDK, which no registry serves: only what AlibaichuanUtils calls. */
package com.alibaba.baichuan.trade.common;

public final class AlibcTradeCommon {
    public static boolean debug, errorLog;
    public static void turnOnDebug() { debug = true; }
    public static void turnOffDebug() { debug = false; }
    public static void openErrorLog() { errorLog = true; }
    public static void closeErrorLog() { errorLog = false; }
}
