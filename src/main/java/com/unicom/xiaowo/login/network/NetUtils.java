package com.unicom.xiaowo.login.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;

final class NetUtils {

  private NetUtils() {
  }

  /** The IP text of the URL's host, or "" when it can't be found. */
  static String getIp(String url) {
    try {
      return InetAddress.getByName(new URL(url).getHost()).getHostAddress();
    } catch (Exception e) {
      return "";
    }
  }

  /** The IPv4 address of the host as requestRouteToHost takes it, or -1 when unknown. */
  static int lookupHost(String host) {
    try {
      InetAddress address = InetAddress.getByName(host);
      if (!(address instanceof Inet4Address)) {
        return -1;
      }
      byte[] b = address.getAddress();
      return (b[3] & 0xff) << 24 | (b[2] & 0xff) << 16 | (b[1] & 0xff) << 8 | b[0] & 0xff;
    } catch (Exception e) {
      return -1;
    }
  }
}
