// Stand-in for the Flutter engine's PluginRegistry (the engine is not served).
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {

  Registrar registrarFor(String pluginKey);

  boolean hasPlugin(String pluginKey);

  interface Registrar {
    Activity activity();

    Context context();

    BinaryMessenger messenger();
  }
}
