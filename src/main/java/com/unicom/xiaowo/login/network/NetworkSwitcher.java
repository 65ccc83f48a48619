/*
 * Singleton that routes traffic over mobile data. On Lollipop and later it requests a cellular
 * network with internet capability through a CellularNetworkCallback and starts a TimeoutTimer;
 * both get the caller's listener. On older versions it runs the legacy HIPRI route setup on a
 * single-thread executor and reports the boolean result. The manager, callback, timer and executor
 * fields are shared between a request and release(). Each new request first discards the previous
 * request's callback, timer or executor, and the result tasks call release() after delivering.
 */
package com.unicom.xiaowo.login.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkSwitcher {

  private volatile static NetworkSwitcher instance;
  private ConnectivityManager.NetworkCallback networkCallback = null;
  private ConnectivityManager connectivityManager = null;
  /**
   * Package-visible and volatile, so a replacement or clear made on one thread is seen on another.
   */
  volatile TimeoutTimer routeTimer = null;
  private ExecutorService executor = null;


  public static NetworkSwitcher getInstance() {
    if (instance == null) {
      synchronized (NetworkSwitcher.class) {
        if (instance == null) {
          instance = new NetworkSwitcher();
        }
      }
    }
    return instance;
  }

  /**
   * 强制指定流量通道
   */
  final boolean enableHipriRoute(Context context, String url) {
    // Returns true at once if HIPRI is already connected or connecting, or if
    // startUsingNetworkFeature returns 0; -1 returns false. Any other code resolves the host,
    // waits for HIPRI to connect, then requests a host route. Any exception returns false.
    try {
      connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null) {
        return false;
      }
      // getNetworkInfo returns null for a network type the device lacks. The resulting exception
      // is caught below and returns false.
      NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
      if (state.compareTo(NetworkInfo.State.CONNECTED) == 0 || state.compareTo(NetworkInfo.State.CONNECTING) == 0) {
        return true;
      }
      int result =
          connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
      if (-1 == result) {
        return false;
      }
      if (result == 0) {
        return true;
      }
      String ip = NetUtils.getIp(url);
      // Falls back to the raw url when NetUtils.getIp gives an empty result. A lookup result of -1
      // ends with false and no route request.
      int hostAddress = NetUtils.lookupHost(TextUtils.isEmpty(ip) ? url : ip);
      if (-1 != hostAddress) {
        try {
          // Polls at most three times, one second apart, so the wait is about 3 seconds. The route
          // is requested even if HIPRI never reaches CONNECTED.
          for(int j = 0; j < 3 && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState().compareTo(NetworkInfo.State.CONNECTED) != 0; j++) {
            Thread.sleep(1000);
          }
        }catch (InterruptedException ignore){}
        return connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress);
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * 强制切换到流量
   */
  public final void requestCellularNetwork(Context context,
      final String url, final NetworkResultListener listener) {
    // The SDK level chooses between the NetworkRequest path and the legacy HIPRI path.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest request = builder.build();
        // Unregistering the old callback keeps at most one pending cellular request on this
        // singleton.
        if (networkCallback != null) {
          connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = new CellularNetworkCallback(this,listener);
        if (routeTimer != null) {
          routeTimer.cancel();
          routeTimer = null;
        }
        // The timer gets the same listener and is started before requestNetwork is called.
        routeTimer = new TimeoutTimer(this, listener);
        routeTimer.start();
        connectivityManager.requestNetwork(request, networkCallback);
      } catch (Exception e) {
        // Any exception during setup is reported as false with a null network.
        if (listener != null) {
          listener.onNetworkResult(false, null);
        }
      }
    } else {
      // shutdownNow interrupts the previous legacy attempt. That attempt still finishes and
      // reports to its own listener.
      if (executor != null) {
        executor.shutdownNow();
      }
      executor = Executors.newSingleThreadExecutor();
      executor.submit(new Runnable() {
        @Override
        public void run() {
          // Runs off the caller's thread because enableHipriRoute can sleep for up to 3 seconds.
          // The listener is called on the executor thread.
          boolean routed = enableHipriRoute(context, url);
          if (listener != null) {
            listener.onNetworkResult(routed, null);
          }
        }
      });
    }
  }

  /**
   * 释放连接
   */
  public final void release() {
    // Each field is checked for null and then cleared, so repeated calls do nothing more.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (connectivityManager != null) {
          if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
          }
          connectivityManager = null;
        }
      } else {
        if (connectivityManager != null) {
          connectivityManager = null;
        }
      }
      if (routeTimer != null) {
        routeTimer.cancel();
        routeTimer = null;
      }
      if (executor != null) {
        executor.shutdownNow();
        executor = null;
      }
    } catch (Exception e) {

    }
  }
}
