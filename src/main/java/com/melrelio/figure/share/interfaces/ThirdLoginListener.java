/*
 * Callback for a third-party login outcome: a status code with an info map, a SocializeException,
 * or a cancellation.
 */
package com.melrelio.figure.share.interfaces;

import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

/**
 * 第三方登录成功失败
 */
public interface ThirdLoginListener {
    void onComplete(int status, Map<String, Object> info);

    void onError(SocializeException e);

    void onCancel();
}
