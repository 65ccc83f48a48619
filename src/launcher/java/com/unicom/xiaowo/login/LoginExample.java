/*
 * Feeds one-line commands from standard input to the login result manager and the cellular network
 * switcher under Robolectric, printing whatever each reports. A success or failure line installs a
 * printing listener, sends the result and drains the main looper, so posted deliveries run before
 * it checks whether anything arrived. A cellular line asks the switcher for a cellular network and
 * can play Android announcing one to every registered network callback. It then moves the looper
 * clock past the time-out and releases the switcher.
 */
package com.unicom.xiaowo.login;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.unicom.xiaowo.login.callback.ResultCallbackManager;
import com.unicom.xiaowo.login.network.NetworkSwitcher;

import im.weshine.haipei.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Example of the one-tap login's callbacks and cellular switch, under Robolectric (the host), one
 * call a line from standard input (see README). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {

  /** Past the switcher's five-second time-out. */
  private static final Duration PAST_TIMEOUT = Duration.ofSeconds(10);

  public static void main(String[] args) {
    Launcher.runUnderHost(LoginExample.class);
  }

  @Test
  public void run() throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      // The limit of three keeps spaces inside the last field, so success data may be JSON with
      // spaces; a blank line trims to a single empty part and is skipped without output.
      String[] parts = line.trim().split(" ", 3);
      if (parts[0].equals("success") && parts.length == 3) {
        deliver(() -> ResultCallbackManager.getInstance().sendSuccess(parts[1], parts[2]));
      } else if (parts[0].equals("failure") && parts.length > 1) {
        deliver(() -> ResultCallbackManager.getInstance()
            .sendFailureWithTraceId(parts[1], parts.length > 2 ? parts[2] : ""));
      } else if (parts[0].equals("cellular") && parts.length > 1) {
        // Only the literal word "available" after the URL makes the network come up; anything
        // else, or nothing, leaves the time-out to report.
        cellular(parts[1], parts.length > 2 && parts[2].equals("available"));
      } else if (!parts[0].isEmpty()) {
        System.out.println("bad line: " + line);
      }
    }
  }

  private static void deliver(Runnable send) {
    // Set only by the listener, so a send that posts nothing, or drops bad data, is noticed after
    // idling.
    AtomicBoolean delivered = new AtomicBoolean();
    ResultCallbackManager.getInstance().setListener(result -> {
      delivered.set(true);
      System.out.println(result);
    });
    send.run();
    // Deliveries arrive on the main looper, so the listener prints only once this drains what was
    // posted.
    shadowOf(Looper.getMainLooper()).idle();
    if (!delivered.get()) {
      System.out.println("nothing delivered");
    }
  }

  private static void cellular(String url, boolean available) {
    Context context = RuntimeEnvironment.getApplication();
    NetworkSwitcher.getInstance().requestCellularNetwork(context, url,
        (success, network) -> System.out.println(success + " " + network));
    if (available) {
      // Android's part: the cellular network comes up and the registered callbacks hear of it.
      ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
        callback.onAvailable(ShadowNetwork.newInstance(1));
      }
    }
    // Ten seconds is well past the timer's 5000 ms, so without a network the (false, null) report
    // prints here; with one, the cancelled timer stays silent.
    shadowOf(Looper.getMainLooper()).idleFor(PAST_TIMEOUT);
    // Runs after every cellular line, so each request starts without callbacks left from the
    // previous one.
    NetworkSwitcher.getInstance().release();
  }
}
