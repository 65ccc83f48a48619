/*
 * Logs a message and its exception as an error under one fixed tag.
 */
package com.unicom.xiaowo.login;

import android.util.Log;

public class UniAuthHelper {

  private static final String TAG = "UniAuthHelper";

  public static void error(String message, Exception e) {
    Log.e(TAG, message, e);
  }
}
