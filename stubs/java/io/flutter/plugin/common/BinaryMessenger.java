// Stand-in for the Flutter engine's messenger (the engine is not served): plain objects, no codecs.
package io.flutter.plugin.common;

public interface BinaryMessenger {

  /** A call from the platform to the Dart side. */
  void send(String channel, MethodCall call);

  /** The handler for the Dart side's calls on a channel; null removes it. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
