/*
 * Builds a failure result as JSON (resultCode 1, the message, an empty resultData and the traceId)
 * and hands it to the listener that ResultCallbackManager currently holds. The manager runs it on
 * the main thread. After it delivers, it clears the listener, releases NetworkSwitcher and resets
 * the three SessionState values to 0.
 */
package com.unicom.xiaowo.login.callback;

import com.unicom.xiaowo.login.UniAuthHelper;
import com.unicom.xiaowo.login.network.NetworkSwitcher;
import com.unicom.xiaowo.login.network.SessionState;

import org.json.JSONObject;

final class FailureTask implements Runnable {

  private String message;
  private ResultCallbackManager manager;
  private String traceId;

  FailureTask(ResultCallbackManager manager, String message, String traceId) {
    this.manager = manager;
    this.message = message;
    this.traceId = traceId;
  }

  @Override
  public final void run() {
    // String literals are interned, so this lock and the one in SuccessTask are the same monitor.
    // A delivery and the clearing of its listener therefore never interleave with another result.
    synchronized ("callbackLock") {
      try {
        JSONObject json = new JSONObject();
        json.put("resultCode", 1);
        json.put("resultMsg", message);
        json.put("resultData", "");
        json.put("traceId", traceId);
        if (manager.getListener() != null) {
          manager.getListener().onResult(json.toString());
          manager.setListener(null);
          NetworkSwitcher.getInstance().release();
          SessionState.setStatus(0);
          SessionState.setStep(0);
          SessionState.setCount(0);
        }
      } catch (Exception e) {
        // Errors are logged and swallowed. If onResult throws, the listener stays set and the
        // cleanup steps after it are skipped.
        UniAuthHelper.error("sendFail error!", e);
      }
    }
  }
}
