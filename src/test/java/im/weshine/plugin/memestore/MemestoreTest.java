/*
 * Exercises the memestore channel against a MockWebServer in place of the emoji API; its base URL
 * reaches the plugin through the memestore.api system property. The dispatcher records every
 * request URL in requests and answers from replies by encoded path, or with code 200 and empty
 * data when no reply was put. A test therefore puts its reply before calling, then finds the
 * request with request(), which polls until it appears. setUp starts the server, sets the
 * property, installs a Dart side, builds MainActivity and inits with uid u1. Tests check reply
 * codes and data, the query parameters sent, and that signed requests carry WeSign's sign.
 */
package im.weshine.plugin.memestore;

import static im.weshine.haipei.Dart.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import im.weshine.haipei.Dart;
import im.weshine.haipei.MainActivity;
import im.weshine.plugin.memestore.core.WeSign;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MemestoreTest {

  private final MockWebServer server = new MockWebServer();
  /**
   * Keyed by encoded path such as /v1.0/category; a concurrent map because the dispatcher reads it
   * on the server's threads.
   */
  private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
  /**
   * Filled on the server's threads and read by request() on the test thread.
   */
  private final List<HttpUrl> requests = new CopyOnWriteArrayList<>();
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        requests.add(request.getRequestUrl());
        // Lookup is by path only, so one reply serves every request to that path whatever its
        // query.
        MockResponse reply = replies.get(request.getRequestUrl().encodedPath());
        return reply != null ? reply : new MockResponse().setBody("{\"code\":200,\"data\":{}}");
      }
    });
    server.start();
    // server.url("/") ends in a slash, which is cut so the property holds only scheme, host and
    // port: a URL ending in ":port/" becomes one ending in ":port".
    System.setProperty("memestore.api", server.url("/").toString().replaceAll("/$", ""));
    // Installs a Dart side for the activity's channels; replies come back through Dart.call, so
    // the instance is not kept.
    new Dart();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Every test relies on this init with appId, appKey, appSecret and uid succeeding with code
    // "200".
    assertEquals("200", init("u1").get("code"));
  }

  @After
  public void tearDown() throws Exception {
    System.clearProperty("memestore.api");
    server.shutdown();
  }

  @Test
  public void initWithoutAKeyReplies101() {
    // Without appSecret and uid the reply is code "101" with the message as data.
    Map<?, ?> reply = memestore("init", "appId", "a1", "appKey", "k1");
    assertEquals("101", reply.get("code"));
    assertEquals("Param can not be null", reply.get("data"));
  }

  @Test
  public void categoriesAndTheirEmojisComeSignedFromTheApi() {
    replies.put("/v1.0/category", json(200, "[{\"uniqid\":\"c1\"}]"));
    Map<?, ?> sorts = memestore("getAllSort");
    assertEquals("200", sorts.get("code"));
    // The API's data field reaches Dart as JSON text, unchanged.
    assertEquals("[{\"uniqid\":\"c1\"}]", sorts.get("data"));
    assertSigned(request("/v1.0/category", null));

    replies.put("/v1.0/categorydata", json(200, "{\"total\":0}"));
    Map<?, ?> emojis = memestore("getAllEmoji", "type", "emoji", "uniqid", "c1", "limit", 5, "offset", 10);
    assertEquals("{\"total\":0}", emojis.get("data"));
    HttpUrl url = request("/v1.0/categorydata", null);
    // Expected "c1 1  5 10": uniqid c1, data_layer 1, a uid parameter present but empty (hence the
    // double space), limit 5 and offset 10.
    assertEquals("c1 1  5 10", url.queryParameter("uniqid") + " " + url.queryParameter("data_layer") + " "
        + url.queryParameter("uid") + " " + url.queryParameter("limit") + " " + url.queryParameter("offset"));
    // Without uniqid the call fails with code "101".
    assertEquals("101", memestore("getAllEmoji", "type", "emoji", "limit", 5, "offset", 0).get("code"));
  }

  @Test
  public void emojiSearchAsksTheApiWithTheKeyword() {
    // A missing keyword and missing paging each get their own message.
    assertEquals("Keyword can not be null", memestore("emojiSearch", "limit", 5, "offset", 0).get("data"));
    assertEquals("Param can not be null", memestore("emojiSearch", "keyword", "猫").get("data"));
    replies.put("/v1.0/emojipackage/search", json(200, "{\"list\":[]}"));
    assertEquals("{\"list\":[]}", memestore("emojiSearch", "keyword", "猫咪", "limit", 5, "offset", 0).get("data"));
    // HttpUrl decodes the parameter, so this checks the keyword arrives as sent.
    assertEquals("猫咪", request("/v1.0/emojipackage/search", null).queryParameter("keyword"));
  }

  @Test
  public void collectionsAreAddedRemovedAndListed() {
    assertEquals("200", memestore("addCollection", "uid", "u1", "collect_type", "emoji", "source_id", "e1").get("code"));
    assertEquals("e1", request("/v1.0/collect/add", null).queryParameter("source_id"));
    assertEquals("200", memestore("removeCollection", "uid", "u1", "collect_type", "emoji", "source_id", "e1").get("code"));
    assertEquals("emoji", request("/v1.0/collect/del", null).queryParameter("collect_type"));
    assertEquals("200", memestore("listCollection", "uid", "u1").get("code"));
    HttpUrl list = request("/v1.0/collect/lists", null);
    // listCollection without limit or offset sends 20 and 0.
    assertEquals("20 0", list.queryParameter("limit") + " " + list.queryParameter("offset"));
    // A remove without collect_type, or a list without uid, replies "101".
    assertEquals("101", memestore("removeCollection", "uid", "u1", "source_id", "e1").get("code"));
    assertEquals("101", memestore("listCollection").get("code"));
  }

  @Test
  public void failedRequestsGetTheirReplyCodes() throws Exception {
    replies.put("/v1.0/category", new MockResponse().setResponseCode(500).setBody("oops"));
    // An HTTP 500 on getAllSort gives code "105" with the status code as data.
    assertEquals(Map.of("code", "105", "data", "500"), memestore("getAllSort"));
    replies.put("/v1.0/categorydata", new MockResponse().setResponseCode(500).setBody("oops"));
    Map<?, ?> emojis = memestore("getAllEmoji", "type", "emoji", "uniqid", "c1", "limit", 5, "offset", 0);
    // The same status on getAllEmoji gives "105" with the body as data instead.
    assertEquals(Map.of("code", "105", "data", "oops"), emojis);
    replies.put("/v1.0/collect/lists", new MockResponse().setBody("not json"));
    // A 200 whose body is not JSON gives "107" with the body as data.
    assertEquals(Map.of("code", "107", "data", "not json"), memestore("listCollection", "uid", "u1"));
    replies.put("/v1.0/advert/add", new MockResponse().setResponseCode(500).setBody("{\"code\":500,\"data\":{}}"));
    // adComplete takes the code from the JSON body even when the HTTP status is 500.
    assertEquals("500", memestore("adComplete", "type", "video", "source_id", "s1", "uid", "u1").get("code"));
    server.shutdown();
    // With the server down the request cannot connect, giving "104".
    assertEquals("104", memestore("getAllSort").get("code"));
  }

  @Test
  public void reportsKeepTheRecentListNewestFirstWithCounts() throws Exception {
    report("emoji-hot", "e1", 1, 1);
    report("emoji-hot", "e2", 1, 1);
    // Reporting e1 again moves it ahead of e2, and the reply's data is the whole recent list.
    Map<?, ?> reply = report("emoji-hot", "e1", 3, 1);
    assertEquals("200", reply.get("code"));
    assertEquals("[\"e1\",\"e2\"]", ids((String) reply.get("data")));
    assertEquals("[\"e1\",\"e2\"]", ids((String) memestore("getRecent", "type", "emoji-hot").get("data")));
    // Counts add up per emoji_id: 1 from the first report and 3 from the third give 4.
    try (Cursor count = activity.openOrCreateDatabase("weshine", 0, null)
        .rawQuery("select count from expression where emoji_id = ?", new String[] {"e1"})) {
      assertTrue(count.moveToFirst());
      assertEquals(4, count.getInt(0));
    }
    // Each report also sends a signed click_emoji ping with module_type emoji.
    HttpUrl ping = request("/v1.0/ping", "click_emoji");
    assertEquals("emoji", ping.queryParameter("module_type"));
    assertSigned(ping);
  }

  @Test
  public void recentListRules() throws Exception {
    report("video", "e1", 1, 1);
    // One video report first, then e1 to e8 of emoji-hot, then e5 again.
    for (int i = 1; i <= 8; i++) {
      report("emoji-hot", "e" + i, 1, 1);
    }
    report("emoji-hot", "e5", 1, 1);
    String hot = ids((String) memestore("getRecent", "type", "emoji-hot").get("data"));
    // Seven entries remain: e5 moved to the front, the rest newest first, and e1, the oldest,
    // dropped. The video report is kept in its own list.
    assertEquals("[\"e5\",\"e8\",\"e7\",\"e6\",\"e4\",\"e3\",\"e2\"]", hot);
    assertEquals("[\"e1\"]", ids((String) memestore("getRecent", "type", "video").get("data")));
    // Type emoji replies 200 with empty data; a gif report with msgType 4 gets an empty map and is
    // not kept.
    assertEquals(Map.of("code", "200", "data", ""), report("emoji", "x1", 1, 1));
    assertEquals(Map.of(), report("gif", "x2", 1, 4));
    assertEquals("[]", ids((String) memestore("getRecent", "type", "gif").get("data")));
    // Without type the reply names the missing type.
    assertEquals("type can not be null", memestore("getRecent").get("data"));
    // The recent list belongs to a uid, so after init as u2 the emoji-hot list is empty.
    init("u2");
    assertEquals("[]", ids((String) memestore("getRecent", "type", "emoji-hot").get("data")));
  }

  @Test
  public void usagePingsAreSentSignedWithTheirFields() {
    // The bare switch ping and the showFunc ping without curtab still reply null; the count at the
    // end shows that the latter sends no request.
    ping("loadAd", "first_id", "f1");
    ping("clickFee", "first_id", "f1");
    ping("switch", "switch", 1);
    ping("switch");
    ping("showFunc", "switch", 0, "curtab", "hot");
    ping("showFunc", "switch", 0);
    // Channel methods map to ping events: loadAd to launch_ad, clickFee to click_fee_emoji, switch
    // to search_toggle and showFunc to show_func.
    assertEquals("f1", request("/v1.0/ping", "launch_ad").queryParameter("first_id"));
    assertEquals("f1", request("/v1.0/ping", "click_fee_emoji").queryParameter("first_id"));
    HttpUrl toggle = request("/v1.0/ping", "search_toggle");
    assertEquals("1", toggle.queryParameter("switch"));
    // search_toggle carries version 1.0.0; show_func below carries no version but has s=android.
    assertEquals("1.0.0", toggle.queryParameter("version"));
    HttpUrl show = request("/v1.0/ping", "show_func");
    assertEquals("hot", show.queryParameter("curtab"));
    assertNull(show.queryParameter("version"));
    assertEquals("android", show.queryParameter("s"));
    assertSigned(show);
    // adComplete sends both an ad_complete ping and a request to /v1.0/advert/add.
    memestore("adComplete", "type", "video", "source_id", "s1", "uid", "u1");
    assertEquals("video", request("/v1.0/ping", "ad_complete").queryParameter("type"));
    assertEquals("s1", request("/v1.0/advert/add", null).queryParameter("source_id"));
    // Only the showFunc call with curtab produced a request.
    assertEquals(1, requests.stream().filter(u -> "show_func".equals(u.queryParameter("event"))).count());
  }

  @Test
  public void signIsUpperCaseMd5OfKeySortedParamsAndSecret() {
    // Inits the shared WeSign.INSTANCE with fixed strings so the expected sign stays the same from
    // run to run; the value with a space and the integer show how such values are signed.
    WeSign.INSTANCE.init("id", "k", "s", "");
    HashMap<String, Object> params = new HashMap<>(Map.of("b", "x y", "a", 1));
    assertEquals("CEDB5746381A9D80B7E11D67AACDCEA4", WeSign.INSTANCE.getSign(params));
  }

  private Map<?, ?> init(String uid) {
    return memestore("init", "appId", "a1", "appKey", "k1", "appSecret", "s1", "uid", uid);
  }

  private Map<?, ?> report(String type, String id, int count, int msgType) throws InterruptedException {
    // Keeps consecutive reports at least 2 ms apart in wall-clock time.
    Thread.sleep(2);
    return memestore("reportEmoji", "type", type, "emoji_id", id, "count", count, "content", "c", "name", "热门",
        "msgType", msgType, "second_id", "c1", "second_name", "热门");
  }

  /** A ping: its reply is null. */
  private void ping(String method, Object... keysAndValues) {
    // Pings reply null over the channel; the assert fails on any other reply.
    assertNull(Dart.call(activity, "memestore", method, args(keysAndValues)));
  }

  private Map<?, ?> memestore(String method, Object... keysAndValues) {
    return (Map<?, ?>) Dart.call(activity, "memestore", method, args(keysAndValues));
  }

  /** The request to this path (and with this ping event), waiting for it a while. */
  private HttpUrl request(String path, String event) {
    // Scans the recorded URLs each round and pumps between rounds for up to five seconds,
    // returning the earliest match.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Dart.pump()) {
      for (HttpUrl url : requests) {
        if (url.encodedPath().equals(path) && (event == null || event.equals(url.queryParameter("event")))) {
          return url;
        }
      }
    }
    // Naming the path and event in the failure shows which request never came.
    throw new AssertionError("no request to " + path + " " + event);
  }

  /**
   * Rebuilds the parameters from every query name except sign and signs them again with WeSign;
   * the nonempty check keeps a request without parameters from passing.
   */
  private static void assertSigned(HttpUrl url) {
    HashMap<String, Object> params = new HashMap<>();
    for (String name : url.queryParameterNames()) {
      if (!name.equals("sign")) {
        params.put(name, url.queryParameter(name));
      }
    }
    assertFalse(params.isEmpty());
    assertEquals(WeSign.INSTANCE.getSign(params), url.queryParameter("sign"));
  }

  private static MockResponse json(int code, String data) {
    // Wraps data, which must already be JSON text, as the API reply body.
    return new MockResponse().setBody("{\"code\":" + code + ",\"data\":" + data + "}");
  }

  private static String ids(String recent) throws Exception {
    // The recent reply is itself JSON whose data array holds objects; only their emoji_id values
    // are kept, in order.
    JSONArray list = new JSONObject(recent).getJSONArray("data");
    JSONArray ids = new JSONArray();
    for (int i = 0; i < list.length(); i++) {
      ids.put(list.getJSONObject(i).getString("emoji_id"));
    }
    return ids.toString();
  }
}
