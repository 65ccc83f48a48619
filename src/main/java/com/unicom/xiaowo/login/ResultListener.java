/*
 * A one-method callback that is handed a result as a string.
 */
package com.unicom.xiaowo.login;

public interface ResultListener {
  void onResult(String result);
}
