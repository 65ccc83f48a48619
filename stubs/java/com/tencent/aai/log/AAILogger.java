// Stand-in for the speech recognition SDK (com.tencent.aai, not served here); see AAIClient.
package com.tencent.aai.log;

public class AAILogger {
  private static boolean debug = true;
  private static boolean info = true;

  public static void disableDebug() {
    debug = false;
  }

  public static void disableInfo() {
    info = false;
  }
}
