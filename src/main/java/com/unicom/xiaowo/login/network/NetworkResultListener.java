/*
 * Told whether a requested network arrived: (true, network) or (false, null).
 */
package com.unicom.xiaowo.login.network;

import android.net.Network;

public interface NetworkResultListener {
  void onNetworkResult(boolean success, Network network);
}
