package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;
import im.weshine.flutter_speech_recognize.FlutterSpeechRecognizePlugin;
import im.weshine.plugin.memestore.MemestorePlugin;
import im.weshine.plugin.trtc.trtc.TrtcPlugin;

/**
 * Generated file. Do not edit.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(PluginRegistry registry) {
    if (alreadyRegisteredWith(registry)) {
      return;
    }
    FlutterSpeechRecognizePlugin.registerWith(registry.registrarFor("im.weshine.flutter_speech_recognize.FlutterSpeechRecognizePlugin"));
    MemestorePlugin.registerWith(registry.registrarFor("im.weshine.plugin.memestore.MemestorePlugin"));
    TrtcPlugin.registerWith(registry.registrarFor("im.weshine.plugin.trtc.trtc.TrtcPlugin"));
  }

  private static boolean alreadyRegisteredWith(PluginRegistry registry) {
    final String key = GeneratedPluginRegistrant.class.getCanonicalName();
    if (registry.hasPlugin(key)) {
      return true;
    }
    registry.registrarFor(key);
    return false;
  }
}
