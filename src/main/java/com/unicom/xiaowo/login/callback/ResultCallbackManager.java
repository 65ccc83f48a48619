/*
 * Process-wide singleton that holds one ResultListener and posts result tasks to the main looper.
 * sendFailure and sendSuccess wrap their values in FailureTask or SuccessTask, which read and then
 * clear the listener. A listener must therefore be set before sending, and each listener gets at
 * most one result.
 */
package com.unicom.xiaowo.login.callback;

import android.os.Handler;
import android.os.Looper;

import com.unicom.xiaowo.login.ResultListener;

public class ResultCallbackManager {
  /**
   * volatile is what makes the double-checked locking in getInstance publish a fully built
   * instance.
   */
  private static volatile ResultCallbackManager instance;
  /**
   * The main-looper Handler means onResult always runs on the main thread, whatever thread sent
   * the result.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  ResultListener listener = null;

  public final void setListener(ResultListener listener) {
    this.listener = listener;
  }

  private ResultCallbackManager() {
  }

  public static ResultCallbackManager getInstance() {
    if (instance == null) {
      synchronized (ResultCallbackManager.class) {
        if (instance == null) {
          instance = new ResultCallbackManager();
        }
      }
    }
    return instance;
  }

  /**
   * 发送错误结果的回调
   */
  public final void sendFailure(String errorMsg) {
    // The trace id is sent as an empty string.
    sendFailureWithTraceId(errorMsg, "");
  }

  /**
   * 发送错误结果的回调
   */
  public final void sendFailureWithTraceId(String errorMsg, String traceId) {
    handler.post(new FailureTask(this, errorMsg, traceId));
  }

  /**
   * 发送成功结果的回调
   */
  public final void sendSuccess(String msg, String resultData) {
    handler.post(new SuccessTask(this, msg, resultData));
  }

  public final ResultListener getListener() {
    return listener;
  }
}
