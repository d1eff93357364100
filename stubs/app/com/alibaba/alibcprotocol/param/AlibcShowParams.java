/* Stand-in for the Taobao (Alibaichuan) SDK, which no registry serves: only what AlibaichuanUtils calls. */
package com.alibaba.alibcprotocol.param;

public class AlibcShowParams {
}
