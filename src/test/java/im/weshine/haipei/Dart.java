/*
 * Plays the Dart end of method channels in Robolectric tests. A new instance installs itself as
 * FlutterView's static dartSide, so every platform call then lands in onMethodCall and is kept in
 * calls; only the most recently built instance receives them. call delivers one MethodCall into an
 * activity's FlutterView and pumps the main looper until the handler replies or five seconds pass.
 * await does the same kind of polling over the recorded calls.
 */
package im.weshine.haipei;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The Dart side in tests: calls a channel and waits for the reply, and records the platform's calls. */
public final class Dart implements FlutterView.DartSide {
  /**
   * What call returns when the handler answers notImplemented.
   */
  public static final String NOT_IMPLEMENTED = "notImplemented";
  /**
   * What call returns when no reply comes within WAIT_MILLIS.
   */
  public static final String NO_REPLY = "no reply";
  private static final long WAIT_MILLIS = 5000;

  /**
   * A copy-on-write list, so tests can iterate it while calls are still being added, possibly from
   * other threads.
   */
  public final List<MethodCall> calls = new CopyOnWriteArrayList<>();

  public Dart() {
    FlutterView.dartSide = this;
  }

  @Override
  public void onMethodCall(String channel, MethodCall call) {
    calls.add(call);
  }

  /** The platform's last call of this method, waiting for it a while; null when none came. */
  public MethodCall await(String method) {
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    MethodCall found;
    // last rescans the whole list on each round, so a call added during pumping is found on the
    // next check.
    while ((found = last(method)) == null && System.currentTimeMillis() < end) {
      pump();
    }
    return found;
  }

  /**
   * Scans all calls and keeps the latest match, so with two onOpenNotification calls the second
   * wins; null when none matches.
   */
  public MethodCall last(String method) {
    MethodCall found = null;
    for (MethodCall call : calls) {
      if (call.method.equals(method)) {
        found = call;
      }
    }
    return found;
  }

  public static Object call(FlutterActivity activity, String channel, String method, Object arguments) {
    // The one-element array tells a null result apart from no reply yet: reply.get() is null only
    // until the handler answers.
    AtomicReference<Object[]> reply = new AtomicReference<>();
    activity.getFlutterView().deliver(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply.set(new Object[] {result});
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        // Message and details are dropped; only "error " and the code come back, as "error 42" for
        // code 42.
        reply.set(new Object[] {"error " + errorCode});
      }

      @Override
      public void notImplemented() {
        reply.set(new Object[] {NOT_IMPLEMENTED});
      }
    });
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    while (reply.get() == null && System.currentTimeMillis() < end) {
      pump();
    }
    // A timeout returns NO_REPLY rather than throwing.
    return reply.get() == null ? NO_REPLY : reply.get()[0];
  }

  /**
   * Takes pairs of key and value, as args("a", 1) giving {a=1}. An odd count throws
   * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated key
   * keeps its last value.
   */
  public static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** Runs the main looper, its clock a little ahead, as time goes by. */
  public static void pump() {
    // Advances the looper's clock 10 ms, running tasks that fall due; the real 2 ms sleep gives
    // background threads time to post their work.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    try {
      Thread.sleep(2);
    } catch (InterruptedException e) {
      // Restores the interrupt flag instead of swallowing it.
      Thread.currentThread().interrupt();
    }
  }
}
