/*
 * Tests the login result manager and the cellular network switcher under Robolectric, where posted
 * work runs only when the test idles the main looper. The result tests check that a listener gets
 * one JSON result on the main thread and is then cleared, and that malformed data delivers
 * nothing. The network tests play Android's part by calling onAvailable on the registered
 * callbacks, or let the clock pass the time-out. They then check the single report and that no
 * callbacks stay registered.
 */
package com.unicom.xiaowo.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import com.unicom.xiaowo.login.callback.ResultCallbackManager;
import com.unicom.xiaowo.login.network.NetworkSwitcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginCallbacksTest {

  /**
   * A singleton shared by all tests; each result test installs its own listener before sending.
   */
  private final ResultCallbackManager manager = ResultCallbackManager.getInstance();
  private final List<String> results = new ArrayList<>();
  private final List<Object[]> networks = new ArrayList<>();
  private final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
      .getSystemService(Context.CONNECTIVITY_SERVICE);

  @Test
  public void successIsDeliveredOnceOnTheMainThread() throws Exception {
    manager.setListener(result -> {
      assertEquals(Looper.getMainLooper(), Looper.myLooper());
      results.add(result);
    });
    // Two sends before any idling, yet the count of 1 below shows only the first reaches the
    // listener, which is cleared after one delivery.
    manager.sendSuccess("ok", "{\"token\":\"t\"}");
    manager.sendSuccess("again", "{}");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, results.size());
    JSONObject json = new JSONObject(results.get(0));
    // resultCode is 0 for success here and 1 for failure below.
    assertEquals(0, json.getInt("resultCode"));
    assertEquals("ok", json.getString("resultMsg"));
    // The data string arrives parsed as the nested resultData object, not as text.
    assertEquals("t", json.getJSONObject("resultData").getString("token"));
    assertNull(manager.getListener());
  }

  @Test
  public void failureCarriesTheTraceIdAndBadDataDeliversNothing() throws Exception {
    manager.setListener(results::add);
    // Data that is not JSON delivers nothing and leaves the listener in place, as the failure
    // reaching it below shows.
    manager.sendSuccess("ok", "not json");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(results.isEmpty());
    manager.sendFailureWithTraceId("denied", "trace-1");
    shadowOf(Looper.getMainLooper()).idle();
    JSONObject json = new JSONObject(results.get(0));
    assertEquals(1, json.getInt("resultCode"));
    assertEquals("trace-1", json.getString("traceId"));
    assertNull(manager.getListener());
  }

  @Test
  public void cellularNetworkIsReportedWhenItComes() {
    NetworkSwitcher.getInstance().requestCellularNetwork(RuntimeEnvironment.getApplication(), "http://localhost/",
        (success, network) -> networks.add(new Object[] {success, network}));
    Network cellular = ShadowNetwork.newInstance(7);
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      callback.onAvailable(cellular);
    }
    // Thirty seconds is far past the 5000 ms time-out, so a single report proves onAvailable
    // cancelled the timer.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(1, networks.size());
    assertEquals(true, networks.get(0)[0]);
    assertEquals(cellular, networks.get(0)[1]);
    NetworkSwitcher.getInstance().release();
    // Releasing unregisters the switcher's network callback.
    assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
  }

  @Test
  public void noCellularNetworkTimesOutOnceAndReleases() {
    NetworkSwitcher.getInstance().requestCellularNetwork(RuntimeEnvironment.getApplication(), "http://localhost/",
        (success, network) -> networks.add(new Object[] {success, network}));
    // The request registers exactly one network callback.
    assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
    // One second is still inside the time-out, so nothing is reported yet.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(networks.isEmpty());
    // Past the time-out the timer reports (false, null) once and releases the switcher itself, so
    // the callback list is empty without an explicit release.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(1, networks.size());
    assertEquals(false, networks.get(0)[0]);
    assertNull(networks.get(0)[1]);
    assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
  }
}
