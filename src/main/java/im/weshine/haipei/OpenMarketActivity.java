package im.weshine.haipei;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Opens the app's page in the app market. Replies true when an app could open it, else false.
 */
public class OpenMarketActivity implements MethodChannel.MethodCallHandler {

  private static final String CHANNEL = "im.weshine.haipei/openmarket";
  private static final String METHOD_OPEN_MARKET = "openMarket";

  private final Context context;

  private OpenMarketActivity(Context context) {
    this.context = context;
  }

  public static void registerWith(PluginRegistry.Registrar registrar, String message) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL);
    // The handler keeps the registrar's activity as its context for the lookup and the start
    // below.
    channel.setMethodCallHandler(new OpenMarketActivity(registrar.activity()));
  }

  @Override
  public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
    if (!METHOD_OPEN_MARKET.equals(methodCall.method)) {
      result.notImplemented();
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    // resolveActivity gives null when no installed app handles the URI; replying false then keeps
    // startActivity from throwing ActivityNotFoundException.
    if (intent.resolveActivity(context.getPackageManager()) == null) {
      result.success(false);
      return;
    }
    context.startActivity(intent);
    result.success(true);
  }
}
