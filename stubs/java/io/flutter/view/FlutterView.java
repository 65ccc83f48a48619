// Stand-in for the Flutter engine's FlutterView (the engine is not served and renders nothing here).
// It is the activity's messenger: it keeps each channel's handler, takes the Dart side's calls
// through deliver, and hands the platform's calls to the Dart side that the launcher or a test set.
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView extends View implements BinaryMessenger {

  /** The Dart side, as far as the platform's calls to it go. */
  public interface DartSide {
    void onMethodCall(String channel, MethodCall call);
  }

  public static DartSide dartSide;

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  public FlutterView(Context context) {
    super(context);
  }

  @Override
  public void send(String channel, MethodCall call) {
    if (dartSide != null) {
      dartSide.onMethodCall(channel, call);
    }
  }

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** A call from the Dart side; a channel without a handler answers notImplemented. */
  public void deliver(String channel, MethodCall call, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
    } else {
      handler.onMethodCall(call, reply);
    }
  }
}
