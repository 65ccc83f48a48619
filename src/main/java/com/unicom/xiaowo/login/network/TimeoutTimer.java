package com.unicom.xiaowo.login.network;

import android.os.Handler;
import android.os.Looper;

/**
 * Reports (false, null) once and releases the switcher when the cellular network does not come
 * in time, unless cancelled first.
 */
final class TimeoutTimer implements Runnable {

  static final long TIMEOUT_MILLIS = 5000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final NetworkSwitcher switcher;
  private final NetworkResultListener listener;

  TimeoutTimer(NetworkSwitcher switcher, NetworkResultListener listener) {
    this.switcher = switcher;
    this.listener = listener;
  }

  final void start() {
    handler.postDelayed(this, TIMEOUT_MILLIS);
  }

  final void cancel() {
    handler.removeCallbacks(this);
  }

  @Override
  public final void run() {
    switcher.release();
    if (listener != null) {
      listener.onNetworkResult(false, null);
    }
  }
}
