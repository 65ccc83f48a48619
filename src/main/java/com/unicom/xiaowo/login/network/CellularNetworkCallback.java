/*
 * Reports an arriving network to the listener as (true, network). It first cancels the switcher's
 * pending time-out, so the time-out's (false, null) report and release cannot follow.
 */
package com.unicom.xiaowo.login.network;

import android.net.ConnectivityManager;
import android.net.Network;

final class CellularNetworkCallback extends ConnectivityManager.NetworkCallback {

  private final NetworkSwitcher switcher;
  private final NetworkResultListener listener;

  CellularNetworkCallback(NetworkSwitcher switcher, NetworkResultListener listener) {
    this.switcher = switcher;
    this.listener = listener;
  }

  @Override
  public void onAvailable(Network network) {
    TimeoutTimer timer = switcher.routeTimer;
    // With no timer there is nothing to cancel, but the listener is still told.
    if (timer != null) {
      timer.cancel();
    }
    if (listener != null) {
      listener.onNetworkResult(true, network);
    }
  }
}
