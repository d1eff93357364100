/* Stand-in for the Taobao (Alibaichuan) SDK, which no registry serves: only what AlibaichuanUtils calls. */
package com.alibaba.alibclogin;

import com.alibaba.alibcprotocol.callback.AlibcLoginCallback;
import com.baichuan.nb_trade.core.AlibcTradeSDK;

/** A plain sign-in: a user only after the SDK's init, one at a time. */
public final class AlibcLogin {
    private static final AlibcLogin INSTANCE = new AlibcLogin();
    private String userId;
    private int signIns;

    public static AlibcLogin getInstance() { return INSTANCE; }

    public void showLogin(AlibcLoginCallback callback) {
        if (!AlibcTradeSDK.isInited()) {
            callback.onFailure(-2, "SDK未初始化");
            return;
        }
        userId = "tb" + (++signIns);
        callback.onSuccess(userId, "淘宝用户" + signIns);
    }

    public void logout(AlibcLoginCallback callback) {
        if (userId == null) {
            callback.onFailure(-3, "未登录");
            return;
        }
        userId = null;
        callback.onSuccess(null, null);
    }

    public boolean isLogin() { return userId != null; }
}
