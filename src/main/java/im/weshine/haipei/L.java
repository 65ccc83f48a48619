package im.weshine.haipei;

import android.util.Log;

public class L {

  private static boolean sForcePrintLog = false;

  public static void setForcePrintLog(boolean forcePrintLog) {
    sForcePrintLog = forcePrintLog;
  }

  public static void setDebug(boolean b) {
    isDebug = b;
  }

  private static boolean isDebug;

  public static void e(String a, String b, Throwable t) {
    if (isDebug) {
      Log.e(a, b, t);
    }
  }
  public static void v(String a, String b) {
    if (isDebug) {
      Log.v(a, b);
    }
  }

  public static void e(String a, String b) {
    if (isDebug) {
      Log.e(a, b);
    }
  }

  public static void i(String a, String b) {
    if (isDebug) {
      Log.i(a, b);
    }
  }

  public static void d(String a, String b) {
    if (isDebug) {
      Log.d(a, b);
    }
  }

  public static void w(String a, String b) {
    if (isDebug) {
      Log.w(a, b);
    }
  }


  public static void fi(String a, String b) {
    if (isDebug || sForcePrintLog) {
      Log.i(a, b);
    }
  }

  public static void fd(String a, String b) {
    if (isDebug || sForcePrintLog) {
      Log.d(a, b);
    }
  }
}
