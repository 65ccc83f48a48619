/*
 * Builds a success result as JSON (resultCode 0, the message, and resultData parsed into a nested
 * object) and delivers it under the same lock and one-shot listener rule as FailureTask. After
 * delivery it releases NetworkSwitcher and resets SessionState to 0.
 */
package com.unicom.xiaowo.login.callback;

import com.unicom.xiaowo.login.UniAuthHelper;
import com.unicom.xiaowo.login.network.NetworkSwitcher;
import com.unicom.xiaowo.login.network.SessionState;

import org.json.JSONObject;

final class SuccessTask implements Runnable {

  private String message;
  private ResultCallbackManager manager;
  private String data;

  SuccessTask(ResultCallbackManager manager, String message, String data) {
    this.manager = manager;
    this.message = message;
    this.data = data;
  }

  @Override
  public final void run() {
    synchronized ("callbackLock") {
      try {
        JSONObject json = new JSONObject();
        json.put("resultCode", 0);
        json.put("resultMsg", message);
        // resultData must be JSON object text. Anything else throws here, before the listener is
        // checked, so nothing is delivered and the listener stays set.
        json.put("resultData", new JSONObject(data));
        if (manager.getListener() != null) {
          manager.getListener().onResult(json.toString());
          manager.setListener(null);
          NetworkSwitcher.getInstance().release();
          SessionState.setStatus(0);
          SessionState.setStep(0);
          SessionState.setCount(0);
        }
      } catch (Exception e) {
        UniAuthHelper.error("sendSuccess error!", e);
      }
    }
  }
}
