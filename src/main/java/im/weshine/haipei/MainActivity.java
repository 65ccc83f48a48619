/*
 * Flutter host activity. onCreate registers the plugins, marks Flutter as running in Helper,
 * starts the anti-fraud SDK in the main process only, and registers the two custom plugins. Push
 * payloads from the launch intent, and later ones from the "im.weshine.haipei.push" local
 * broadcast, go to Dart as onOpenNotification on "haipei_jpush_channel". onDestroy clears the
 * Helper flag and unregisters the receiver, so JPushActivity then launches this activity instead
 * of broadcasting.
 */
package im.weshine.haipei;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ishumei.smantifraud.SmAntiFraud;
import com.meituan.android.walle.WalleChannelReader;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;

public class MainActivity extends FlutterActivity {

  private static final String JPUSH_CHANNEL = "haipei_jpush_channel";
  private LocalBroadcastManager localBroadcastManager;

  /**
   * NEW_TASK plus CLEAR_TASK replaces any existing task with a fresh instance. The "message" and
   * "data" extras are read back in onCreate.
   */
  public static void invokeForRegister(Context context, String message, String data) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("message", message);
    intent.putExtra("data", data);
    context.startActivity(intent);
  }


  /**
   * Builds a launcher-style MAIN intent. RESET_TASK_IF_NEEDED brings an existing task forward
   * rather than clearing it.
   */
  public static void invoke(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setAction(Intent.ACTION_MAIN);
    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GeneratedPluginRegistrant.registerWith(this);
    // JPushActivity reads this flag to choose between broadcasting and relaunching.
    Helper.getHelper().setInitFlutter(true);
    String data;
    String message;
    if (getIntent() != null) {
      message = getIntent().getStringExtra("message");
      data = getIntent().getStringExtra("data");
    } else {
      message = null;
      data = null;
    }
    if(getCurProcessName(this)!=null) {
      // The main process name equals the package name, so the SDK is created only there and
      // skipped in any other process of the app.
      if (getCurProcessName(this).equals(this.getPackageName())) {
        SmAntiFraud.SmOption option = new SmAntiFraud.SmOption();
        String channel = WalleChannelReader.getChannel(this);
        if (channel == null) {
          channel = "debug";
        }
        option.setOrganization("");
        option.setChannel(channel);
        SmAntiFraud.create(this, option);
      }
    }
    // The launch message is passed to both custom plugins at registration.
    HaipeiFlutterChannel.registerWith(registrarFor("im.weshine.haipei.HaipeiFlutterChannel"),message);
    OpenMarketActivity.registerWith(registrarFor("im.weshine.haipei.OpenMarketActivity"),message);

    // A one-shot listener: it removes itself at the first global layout, then clears
    // FLAG_FULLSCREEN on the window.
    getFlutterView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        getFlutterView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
    });
    // A payload that arrived in the launch intent is sent to Dart right away.
    if (data != null) {
      invokeMethod(data);
    }
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("im.weshine.haipei.push");
    localBroadcastManager.registerReceiver(receiver, intentFilter);
  }

  private void invokeMethod(String data) {
    // A new MethodChannel is created for every payload. invokeMethod is given no result callback,
    // so replies from Dart are ignored.
    MethodChannel channel = new MethodChannel(getFlutterView(), JPUSH_CHANNEL);
    HashMap<String, Object> map = new HashMap<>();
    // Dart receives a map with code 200 and the raw payload string.
    map.put("code", 200);
    map.put("data", data);
    channel.invokeMethod("onOpenNotification", map);
  }

  /**
   * Each broadcast's "data" extra goes through the same path as a launch payload.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String data = intent.getStringExtra("data");
      invokeMethod(data);
    }
  };

  /**
   * Finds this process by matching its pid in the running-process list; returns null if there is
   * no match.
   */
  String getCurProcessName(Context context) {
    int pid = android.os.Process.myPid();
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
      if (appProcess.pid == pid) {
        return appProcess.processName;
      }
    }
    return null;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Helper.getHelper().setInitFlutter(false);
    if (localBroadcastManager != null) {
      // Paired with the registerReceiver call at the end of onCreate.
      localBroadcastManager.unregisterReceiver(receiver);
    }
  }
}
