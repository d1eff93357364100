/* Stand-in for the Taobao (Alibaichuan) SDK, which no registry serves: only what AlibaichuanUtils calls. */
package com.randy.alibcextend.auth;

public interface AuthCallback {
    void onSuccess(String accessToken, String expireTime);
    void onError(String code, String msg);
}
