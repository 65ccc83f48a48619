// Stand-in for the Flutter engine's io.flutter.Log (the engine is not served): writes to android.util.Log.
package io.flutter;

public final class Log {
  private Log() {
  }

  public static void w(String tag, String message) {
    android.util.Log.w(tag, message);
  }
}
