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
  final boolean enableHipriRoute(Context mContext, String url) {
    try {
      connectivityManager = (ConnectivityManager) mContext.getSystemService("connectivity");
      if (connectivityManager == null) {
        return false;
      }
      NetworkInfo.State state = connectivityManager.getNetworkInfo(5).getState();
      if (state.compareTo(NetworkInfo.State.CONNECTED) == 0 || state.compareTo(NetworkInfo.State.CONNECTING) == 0) {
        return true;
      }
      int i =
          connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
      if (-1 == i) {
        return false;
      }
      if (i == 0) {
        return true;
      }
      String ip = NetUtils.getIp(url);
      int hostAddress = NetUtils.lookupHost(TextUtils.isEmpty(ip) ? url : ip);
      if (-1 != hostAddress) {
        try {
          for(int j = 0; j < 3 && connectivityManager.getNetworkInfo(5).getState().compareTo(NetworkInfo.State.CONNECTED) != 0; j++) {
            Thread.sleep(1000);
          }
        }catch (InterruptedException ignore){}
        return connectivityManager.requestRouteToHost(5, hostAddress);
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
    if (Build.VERSION.SDK_INT >= 21) {
      try {
        connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder;
        builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest request = builder.build();
        if (networkCallback != null) {
          connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        networkCallback = new CellularNetworkCallback(this,listener);
        if (routeTimer != null) {
          routeTimer.cancel();
          routeTimer = null;
        }
        routeTimer = new TimeoutTimer(this, listener);
        routeTimer.start();
        connectivityManager.requestNetwork(request, networkCallback);
      } catch (Exception e) {
        if (listener != null) {
          listener.onNetworkResult(false, null);
        }
      }
    } else {
      if (executor != null) {
        executor.shutdownNow();
      }
      executor = Executors.newSingleThreadExecutor();
      executor.submit(new Runnable() {
        @Override
        public void run() {
          boolean flay = false;
          flay = enableHipriRoute(context, url);
          if (listener != null) {
            listener.onNetworkResult(flay, null);
          }
        }
      });
    }
  }

  /**
   * 释放连接
   */
  public final void release() {
    try {
      if (Build.VERSION.SDK_INT >= 21) {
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
