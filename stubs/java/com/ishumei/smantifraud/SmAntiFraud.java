// Stand-in for the anti-fraud SDK's SmAntiFraud (a device-fingerprint service, not served here):
// create makes a device id once per install and keeps it in the app's preferences; before create
// the id is "".
package com.ishumei.smantifraud;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SmAntiFraud {

  private static String deviceId = "";

  public static class SmOption {
    private String organization;
    private String channel;

    public void setOrganization(String organization) {
      this.organization = organization;
    }

    public void setChannel(String channel) {
      this.channel = channel;
    }
  }

  public static void create(Context context, SmOption option) {
    SharedPreferences preferences = context.getSharedPreferences("smantifraud", Context.MODE_PRIVATE);
    String id = preferences.getString("deviceId", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString("deviceId", id).apply();
    }
    deviceId = id;
  }

  public static String getDeviceId() {
    return deviceId;
  }
}
