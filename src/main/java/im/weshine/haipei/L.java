/*
 * Static wrapper around android.util.Log. The plain methods print only after setDebug(true); fi
 * and fd also print when setForcePrintLog(true) is set. Both flags default to false, so nothing is
 * logged until one is enabled.
 */
package im.weshine.haipei;

import android.util.Log;

public class L {

  private static boolean sForcePrintLog = false;

  public static void setForcePrintLog(boolean forcePrintLog) {
    sForcePrintLog = forcePrintLog;
  }

  public static void setDebug(boolean debug) {
    isDebug = debug;
  }

  /**
   * Static boolean, so false until setDebug is called.
   */
  private static boolean isDebug;

  /**
   * Same as the two-argument e, but also logs the throwable's stack trace.
   */
  public static void e(String tag, String msg, Throwable t) {
    if (isDebug) {
      Log.e(tag, msg, t);
    }
  }
  public static void v(String tag, String msg) {
    if (isDebug) {
      Log.v(tag, msg);
    }
  }

  public static void e(String tag, String msg) {
    if (isDebug) {
      Log.e(tag, msg);
    }
  }

  public static void i(String tag, String msg) {
    if (isDebug) {
      Log.i(tag, msg);
    }
  }

  public static void d(String tag, String msg) {
    if (isDebug) {
      Log.d(tag, msg);
    }
  }

  public static void w(String tag, String msg) {
    if (isDebug) {
      Log.w(tag, msg);
    }
  }


  public static void fi(String tag, String msg) {
    if (isDebug || sForcePrintLog) {
      Log.i(tag, msg);
    }
  }

  public static void fd(String tag, String msg) {
    if (isDebug || sForcePrintLog) {
      Log.d(tag, msg);
    }
  }
}
