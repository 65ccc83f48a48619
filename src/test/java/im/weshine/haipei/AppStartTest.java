/*
 * Starts MainActivity under Robolectric and checks the wiring around it. Each plugin channel must
 * answer once the activity is set up, and Helper's Flutter flag must follow the activity's
 * lifecycle. haipeiflutterchannel reports the packer's channel and the SmAntiFraud device id.
 * JPushActivity passes a notification's data to Dart as onOpenNotification: directly while
 * MainActivity runs, and otherwise by starting MainActivity with it. The main field creates and
 * sets up a fresh activity for every test, and the dart field records what the platform sends to
 * Dart.
 */
package im.weshine.haipei;

import static im.weshine.haipei.Dart.args;
import static im.weshine.haipei.Dart.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ishumei.smantifraud.SmAntiFraud;

import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  private final Dart dart = new Dart();
  /**
   * Built and set up as a field initializer, so each test starts with a running MainActivity;
   * tests that need none running destroy it themselves.
   */
  private ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

  @Test
  public void startRegistersEveryChannelAndDestroyClearsTheFlag() {
    assertTrue(Helper.getHelper().isInitFlutter());
    MainActivity activity = main.get();
    // One call per channel shows it is registered. memestore init without arguments replies 101,
    // speech release replies null, and openMarket replies false because no market resolves here.
    // An unknown method gets notImplemented.
    assertEquals("101", ((Map<?, ?>) call(activity, "memestore", "init", args())).get("code"));
    assertEquals("TRTC_Plugin:  stopSpeed success", call(activity, "im.weshine.plugin/trtc", "stopSpeed", null));
    assertNull(call(activity, "flutter_speech_recognize", "release", null));
    assertEquals(false, call(activity, "im.weshine.haipei/openmarket", "openMarket", null));
    assertEquals(Dart.NOT_IMPLEMENTED, call(activity, "haipeiflutterchannel", "other", null));
    // Destroying the activity resets the flag that setup raised.
    main.pause().stop().destroy();
    assertFalse(Helper.getHelper().isInitFlutter());
  }

  @Test
  public void getChannelIsThePackersChannelOrDebug() {
    // With Robolectric's default sourceDir no channel is found, and the reply falls back to debug.
    assertEquals("debug", ((Map<?, ?>) call(main.get(), "haipeiflutterchannel", "getChannel", null)).get("channel"));
    // Pointing sourceDir at a test apk makes the channel come from that file; a path that does not
    // exist falls back to debug again.
    RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = "src/test/resources/channel-huawei.apk";
    assertEquals("huawei", ((Map<?, ?>) call(main.get(), "haipeiflutterchannel", "getChannel", null)).get("channel"));
    RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = "missing.apk";
    assertEquals("debug", ((Map<?, ?>) call(main.get(), "haipeiflutterchannel", "getChannel", null)).get("channel"));
  }

  @Test
  public void getSmDeviceIdIsTheIdMadeAtStart() {
    Object id = call(main.get(), "haipeiflutterchannel", "getSMDeviceId", null);
    // The id is nonempty and is the same one SmAntiFraud.getDeviceId returns.
    assertNotEquals("", id);
    assertEquals(SmAntiFraud.getDeviceId(), id);
  }

  @Test
  public void notificationTapWhileRunningReachesDartAndIsReported() {
    // MainActivity from main is running, so the tap's JMessageExtra JSON goes straight to Dart
    // with code 200 and the raw JSON as data. The JPushInterface log records msg_id=7.
    open(new Intent().putExtra("JMessageExtra", "{\"msg_id\":\"7\"}"));
    MethodCall sent = dart.await("onOpenNotification");
    assertEquals(200, ((Map<?, ?>) sent.arguments).get("code"));
    assertEquals("{\"msg_id\":\"7\"}", ((Map<?, ?>) sent.arguments).get("data"));
    assertTrue(ShadowLog.getLogsForTag("JPushInterface").get(0).msg.contains("msg_id=7"));
  }

  @Test
  public void notificationTapWhileClosedStartsTheAppWithTheData() throws Exception {
    // With MainActivity destroyed, the tap below cannot reach Dart directly.
    main.pause().stop().destroy();
    Field receivers = LocalBroadcastManager.class.getDeclaredField("mInstance");
    receivers.setAccessible(true);
    receivers.set(null, null); // drops receivers of other tests' activities, never destroyed
    // The push activity starts MainActivity carrying the data instead, and nothing has gone to
    // Dart yet.
    JPushActivity push = open(new Intent().setData(Uri.parse("haipei://push/1")));
    Intent started = shadowOf(push).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertNull(dart.last("onOpenNotification"));
    // Setting up the started MainActivity delivers the data it was started with.
    Robolectric.buildActivity(MainActivity.class, started).setup();
    assertEquals("haipei://push/1", ((Map<?, ?>) dart.last("onOpenNotification").arguments).get("data"));
    // A second tap, now with MainActivity running, reaches Dart directly once the looper has run.
    open(new Intent().setData(Uri.parse("haipei://push/2")));
    Dart.pump();
    assertEquals("haipei://push/2", ((Map<?, ?>) dart.last("onOpenNotification").arguments).get("data"));
  }

  @Test
  public void notificationWithoutDataSendsNothing() {
    // An intent with neither JMessageExtra nor data sends nothing and starts no activity.
    JPushActivity push = open(new Intent());
    Dart.pump();
    assertTrue(dart.calls.isEmpty());
    assertNull(shadowOf(push).getNextStartedActivity());
  }

  @Test
  public void openMarketOpensTheAppsPageWhenAMarketCan() {
    // Registering an activity that resolves the market intent for this package lets openMarket
    // reply true and start an activity with that same URI.
    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=im.weshine.haipei"));
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "market";
    info.activityInfo.name = "market.Details";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, info);
    assertEquals(true, call(main.get(), "im.weshine.haipei/openmarket", "openMarket", null));
    assertEquals(market.getData(), shadowOf(main.get()).getNextStartedActivity().getData());
  }

  /**
   * Builds and sets up JPushActivity with the intent, and returns it so tests can look at what it
   * started.
   */
  private JPushActivity open(Intent intent) {
    return Robolectric.buildActivity(JPushActivity.class, intent).setup().get();
  }
}
