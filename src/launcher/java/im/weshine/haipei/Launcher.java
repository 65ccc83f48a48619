/*
 * Runs MainActivity under Robolectric and plays the Dart side from standard input, printing what
 * the app sends back. A daemon thread queues input lines and then END. The main thread takes one
 * line at a time and, while it waits, advances the main looper by the real time that has passed,
 * so delayed posts fire about when they would on a device. Each line closes the activity, opens
 * another activity by name, or delivers a method call and waits up to REPLY_WAIT_MILLIS for its
 * reply. Calls toward Dart print as invoke lines, and after input ends the looper runs once more
 * for that long.
 */
package im.weshine.haipei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The start: MainActivity under Robolectric (the host) with the Flutter stand-in, the Dart side
 * played from standard input, one message a line (see README). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  /**
   * Bounds both the wait for one reply and the final drain after input ends.
   */
  private static final long REPLY_WAIT_MILLIS = 2000;
  /**
   * The reader thread queues this once standard input ends or fails to read, and run stops when
   * next() returns it.
   */
  private static final String END = "\0end";

  /**
   * The handoff between the reader thread, which adds, and the main thread, which polls.
   */
  private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
  /**
   * Null after close; call then prints "no reply", and open may set it again.
   */
  private ActivityController<MainActivity> main;
  /**
   * The nanoTime of the last pump; each pump advances the looper by the time since then.
   */
  private long pumped = System.nanoTime();

  public static void main(String[] args) {
    runUnderHost(Launcher.class);
  }

  /** Runs the class's run() under Robolectric, prints any failure and exits with the outcome. */
  public static void runUnderHost(Class<?> start) {
    org.junit.runner.Result result = new JUnitCore().run(start);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // The exit status is 0 only when the run had no failures.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String apk = System.getProperty("haipei.apk");
    if (apk != null) {
      // Given the haipei.apk system property, the app reads its own package from that file.
      RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk;
    }
    // Every call the app makes toward Dart prints as one line: channel, method and the arguments
    // as JSON.
    FlutterView.dartSide = (channel, call) ->
        System.out.println("invoke " + channel + " " + call.method + " " + toJson(call.arguments));
    main = Robolectric.buildActivity(MainActivity.class).setup();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) {
          input.add(line);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      input.add(END);
    });
    // A daemon thread blocked on standard input does not keep the JVM alive.
    reader.setDaemon(true);
    reader.start();
    for (String line; !(line = next()).equals(END); ) {
      try {
        handle(line.trim());
      } catch (JSONException | ClassNotFoundException | ClassCastException e) {
        System.out.println("bad line: " + e.getMessage());
      }
      // Runs what handling the line posted before the next line is taken.
      pump();
    }
    // Events still on their way (posted later by the plug-ins and stand-ins) arrive before the end.
    pumpUntil(() -> false);
    if (main != null) {
      main.pause().stop().destroy();
    }
  }

  /** The next line; while waiting the main looper runs, its clock following real time. */
  private String next() throws InterruptedException {
    String line;
    // Polling every 10 ms keeps the looper clock close to real time while no input arrives.
    while ((line = input.poll(10, TimeUnit.MILLISECONDS)) == null) {
      pump();
    }
    return line;
  }

  private void pump() {
    long now = System.nanoTime();
    // If 10 ms passed since the last pump, the looper clock moves 10 ms and runs whatever came due
    // in that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - pumped));
    pumped = now;
  }

  /** Lets the main looper run until done, for REPLY_WAIT_MILLIS at the most. */
  private void pumpUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + REPLY_WAIT_MILLIS;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      pump();
      // The sleep lets real time pass, which the next pump turns into looper time.
      Thread.sleep(5);
    }
  }

  private void handle(String line) throws Exception {
    if (line.isEmpty()) {
      return;
    }
    String[] parts = line.split(" ", 3);
    // The JSON is parsed before the command is looked at, so bad JSON fails even a close line.
    JSONObject json = parts.length > 2 ? new JSONObject(parts[2]) : null;
    if (parts[0].equals("close")) {
      if (main != null) {
        main.pause().stop().destroy();
        main = null;
      }
    } else if (parts[0].equals("open") && parts.length > 1) {
      // An open line without a name falls through to call, as channel "open" with method "".
      open(parts[1], json);
    } else {
      // For example, a line `ch m {"a":1}` calls method m on channel ch with the map {a=1}; a
      // one-word line calls method "" with null arguments.
      call(parts[0], parts.length > 1 ? parts[1] : "", fromJson(json));
    }
  }

  /** Starts the activity with string extras, as a tapped notification does, and what it starts. */
  private void open(String name, JSONObject extras) throws Exception {
    Intent intent = new Intent();
    if (extras != null) {
      for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
        String key = keys.next();
        intent.putExtra(key, extras.getString(key));
      }
    }
    // The name is a simple class name within this package.
    Class<? extends Activity> type = Class.forName("im.weshine.haipei." + name).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    // Only when the opened activity goes on to start MainActivity is main rebuilt from that
    // intent.
    Intent started = shadowOf(activity).getNextStartedActivity();
    if (started != null && started.getComponent() != null
        && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
      main = Robolectric.buildActivity(MainActivity.class, started).setup();
    }
  }

  private void call(String channel, String method, Object arguments) throws InterruptedException {
    if (main == null) {
      System.out.println("no reply");
      return;
    }
    AtomicReference<String> reply = new AtomicReference<>();
    // The reply may come at once or later from the looper, so it is kept and awaited below.
    main.get().getFlutterView().deliver(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply.set("success " + toJson(result));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply.set("error " + errorCode + " " + errorMessage + " " + toJson(errorDetails));
      }

      @Override
      public void notImplemented() {
        reply.set("notImplemented");
      }
    });
    // Waits until one of the three callbacks has set the reply, or until REPLY_WAIT_MILLIS runs
    // out.
    pumpUntil(() -> reply.get() != null);
    System.out.println(reply.get() == null ? "no reply" : reply.get());
  }

  private static String toJson(Object value) {
    Object wrapped = JSONObject.wrap(value);
    // Strings are quoted so that the output keeps text apart from numbers: "1" prints with quotes,
    // 1 without.
    return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
  }

  /** JSON as the Dart side's codec hands it over: maps, lists, numbers, strings, booleans, null. */
  private static Object fromJson(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // The recursion turns nested objects and arrays into maps and lists at every depth.
        map.put(key, fromJson(object.get(key)));
      }
      return map;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(fromJson(array.get(i)));
      }
      return list;
    }
    // JSONObject.NULL becomes Java null; numbers, strings and booleans pass through as org.json
    // parsed them.
    return value == JSONObject.NULL ? null : value;
  }
}
