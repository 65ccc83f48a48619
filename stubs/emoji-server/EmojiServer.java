// Replacement for the emoji API server (sdk-api.weshine.im cannot be reached from here): a small
// HTTP server on this machine for the paths that WeClient and PingClient call. Every request must
// carry the app id it was started with and a sign made as WeSign makes it with its key and secret.
// Categories and their emojis come from the data file beside it; collections are kept in memory
// per uid; ad completions and pings are printed. Replies are {"code":...,"data":...}.
//
// Run: java stubs/emoji-server/EmojiServer.java <port> <appid> <key> <secret> [data file]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class EmojiServer {

  private final String appId;
  private final String key;
  private final String secret;
  private final List<Map<String, Object>> categories = new ArrayList<>();
  private final List<Map<String, Object>> emojis = new ArrayList<>();
  private final Map<String, Set<List<String>>> collections = new HashMap<>();

  EmojiServer(String appId, String key, String secret, String dataFile) throws IOException {
    this.appId = appId;
    this.key = key;
    this.secret = secret;
    Map<String, String> typeOfCategory = new HashMap<>();
    for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
      String[] f = line.split("\t");
      if (f[0].equals("category")) {
        typeOfCategory.put(f[1], f[2]);
        categories.add(map("uniqid", f[1], "type", f[2], "name", f[3]));
      } else if (f[0].equals("emoji")) {
        emojis.add(map("id", f[2], "uniqid", f[1], "type", typeOfCategory.get(f[1]), "name", f[3], "url", f[4]));
      }
    }
  }

  public static void main(String[] args) throws IOException {
    EmojiServer api = new EmojiServer(args[1], args[2], args[3],
        args.length > 4 ? args[4] : "stubs/emoji-server/emojis.tsv");
    HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    server.createContext("/", api::handle);
    server.start();
    System.out.println("emoji API on port " + args[0]);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
    String path = exchange.getRequestURI().getPath();
    Object[] reply;
    if (!appId.equals(q.get("appid"))) {
      reply = new Object[] {401, "unknown appid"};
    } else if (!sign(q).equals(q.get("sign"))) {
      reply = new Object[] {403, "bad sign"};
    } else {
      reply = answer(path, q);
    }
    if (reply == null) {
      send(exchange, 404, "not found");
      return;
    }
    send(exchange, 200, json(map("code", reply[0], "data", reply[1])));
  }

  /** code and data for a signed request, null for an unknown path. */
  private Object[] answer(String path, Map<String, String> q) {
    String uid = q.getOrDefault("uid", "");
    switch (path) {
      case "/v1.0/category":
        return new Object[] {200, categories};
      case "/v1.0/categorydata":
        return new Object[] {200, page(filter("uniqid", q.get("uniqid"), "type", q.get("type")), q)};
      case "/v1.0/emojipackage/search": {
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> emoji : emojis) {
          if (((String) emoji.get("name")).contains(q.getOrDefault("keyword", ""))) {
            hits.add(emoji);
          }
        }
        return new Object[] {200, page(hits, q)};
      }
      case "/v1.0/collect/add":
        collections.computeIfAbsent(uid, u -> new LinkedHashSet<>())
            .add(List.of(q.getOrDefault("collect_type", ""), q.getOrDefault("source_id", "")));
        return new Object[] {200, map("source_id", q.get("source_id"))};
      case "/v1.0/collect/del": {
        boolean removed = collections.getOrDefault(uid, new LinkedHashSet<>())
            .remove(List.of(q.getOrDefault("collect_type", ""), q.getOrDefault("source_id", "")));
        return removed ? new Object[] {200, map("source_id", q.get("source_id"))} : new Object[] {404, "not collected"};
      }
      case "/v1.0/collect/lists": {
        List<Map<String, Object>> list = new ArrayList<>();
        for (List<String> item : collections.getOrDefault(uid, new LinkedHashSet<>())) {
          list.add(map("collect_type", item.get(0), "source_id", item.get(1)));
        }
        return new Object[] {200, page(list, q)};
      }
      case "/v1.0/advert/add":
        System.out.println("ad complete (signed): uid=" + uid + " type=" + q.get("type") + " source_id=" + q.get("source_id"));
        return new Object[] {200, map("uid", uid)};
      case "/v1.0/ping":
        System.out.println("ping (signed): " + q);
        return new Object[] {200, map()};
      default:
        return null;
    }
  }

  private List<Map<String, Object>> filter(String k1, String v1, String k2, String v2) {
    List<Map<String, Object>> list = new ArrayList<>();
    for (Map<String, Object> emoji : emojis) {
      if (emoji.get(k1).equals(v1) && emoji.get(k2).equals(v2)) {
        list.add(emoji);
      }
    }
    return list;
  }

  private static Map<String, Object> page(List<Map<String, Object>> list, Map<String, String> q) {
    int offset = Math.min(list.size(), Math.max(0, Integer.parseInt(q.getOrDefault("offset", "0"))));
    int limit = Math.max(0, Integer.parseInt(q.getOrDefault("limit", "20")));
    return map("total", list.size(), "list", list.subList(offset, Math.min(list.size(), offset + limit)));
  }

  /** WeSign's sign: upper-case MD5 of key#MD5(sorted k=v&k=v...)#secret over all but "sign". */
  private String sign(Map<String, String> q) {
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, String> e : new TreeMap<>(q).entrySet()) {
      if (!e.getKey().equals("sign")) {
        text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
      }
    }
    return md5(key + "#" + md5(text.toString()) + "#" + secret).toUpperCase();
  }

  private static String md5(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The first value of each name, decoded. */
  private static Map<String, String> query(String raw) {
    Map<String, String> q = new LinkedHashMap<>();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      q.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return q;
  }

  private static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  private static String json(Object value) {
    if (value instanceof Map) {
      StringBuilder out = new StringBuilder("{");
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
      }
      return out.append('}').toString();
    }
    if (value instanceof List) {
      StringBuilder out = new StringBuilder("[");
      for (Object item : (List<?>) value) {
        out.append(out.length() > 1 ? "," : "").append(json(item));
      }
      return out.append(']').toString();
    }
    if (value instanceof String) {
      StringBuilder out = new StringBuilder("\"");
      for (char c : ((String) value).toCharArray()) {
        out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      }
      return out.append('"').toString();
    }
    return String.valueOf(value);
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
