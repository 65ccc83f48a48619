// Stand-in for the Flutter engine's FlutterActivity (the engine is not served): an activity whose
// content is a FlutterView and whose registrars hand out that view as the messenger.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.FlutterView;

import java.util.HashSet;
import java.util.Set;

public class FlutterActivity extends Activity implements PluginRegistry {

  private FlutterView flutterView;
  private final Set<String> plugins = new HashSet<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterView = new FlutterView(this);
    setContentView(flutterView);
  }

  public FlutterView getFlutterView() {
    return flutterView;
  }

  @Override
  public boolean hasPlugin(String pluginKey) {
    return plugins.contains(pluginKey);
  }

  @Override
  public Registrar registrarFor(String pluginKey) {
    plugins.add(pluginKey);
    return new Registrar() {
      @Override
      public Activity activity() {
        return FlutterActivity.this;
      }

      @Override
      public Context context() {
        return getApplicationContext();
      }

      @Override
      public BinaryMessenger messenger() {
        return flutterView;
      }
    };
  }
}
