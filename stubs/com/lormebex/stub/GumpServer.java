/*
 * A stand-in for the Gump game server, used by the tests and the example on 127.0.0.1.
 *
 * It serves the paths of com.lormebex.sdk.network.ApiService from memory: apps, accounts,
 * sessions, provider tokens (Facebook, Google, LINE) and orders. Every answer is computed from the
 * request and the state; code 100000 means success, other codes come as {"code":..,"msg":".."}.
 * Sessions and provider tokens are "value:expiryMillis" (a LINE token
 * "value:expiryMillis:refreshValue:lineUserId"); the SDK sends back only the value part.
 */
package com.lormebex.stub;

import com.lormebex.sdk.util.StringEncoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class GumpServer {
  private static final int OK = 100000, UNKNOWN_APP = 100002, WRONG_PASSWORD = 100010, UNKNOWN_USER = 100012,
      BAD_SESSION = 100013, WRONG_MAIL = 100014, BAD_TOKEN = 100015, BAD_CODE = 100016, BAD_ORDER = 100020;

  private static final class App {
    final String key, wechatId;
    final int vkId;
    final boolean withAd;

    App(String key, String wechatId, int vkId, boolean withAd) {
      this.key = key; this.wechatId = wechatId; this.vkId = vkId; this.withAd = withAd;
    }
  }

  private static final class Account {
    final String uid, username, email;
    String password;

    Account(String uid, String username, String password, String email) {
      this.uid = uid; this.username = username; this.password = password; this.email = email;
    }
  }

  private static final class Session {
    final String uid;
    long expiry;

    Session(String uid, long expiry) {
      this.uid = uid; this.expiry = expiry;
    }
  }

  /** A provider token; refresh and lineUserId are set for LINE only. */
  private static final class Token {
    final String provider, value, refresh, lineUserId;
    final Account account;
    final long expiry;

    Token(String provider, Account account, String value, long expiry, String refresh, String lineUserId) {
      this.provider = provider; this.account = account; this.value = value; this.expiry = expiry;
      this.refresh = refresh; this.lineUserId = lineUserId;
    }

    String text() {
      return refresh == null ? value + ":" + expiry : value + ":" + expiry + ":" + refresh + ":" + lineUserId;
    }
  }

  private static final class Order {
    final Map<String, String> fields;
    boolean paid;

    Order(Map<String, String> fields) {
      this.fields = fields;
    }
  }

  private static final class Reply {
    final int status;
    final String type;
    final byte[] body;
    String location;

    Reply(int status, String type, byte[] body) {
      this.status = status; this.type = type; this.body = body;
    }
  }

  // All state is guarded by this object's lock.
  private final Map<String, App> apps = new HashMap<>();
  private final Map<String, Boolean> riskSwitches = new HashMap<>();
  private final Map<String, Account> accountsByName = new HashMap<>();
  private final Map<String, Account> accountsByKey = new HashMap<>();
  private final Map<String, Session> sessions = new HashMap<>();
  private final Map<String, Token> tokens = new HashMap<>();
  private final Map<String, Token> lineRefreshTokens = new HashMap<>();
  private final Set<String> usedWechatCodes = new HashSet<>();
  private final Map<String, Order> orders = new HashMap<>();
  private int nextUid = 10001;
  private int nextOrder = 1;
  private long sessionLifetime = 3600;
  private long tokenLifetime = 3600;

  private HttpServer server;
  private ExecutorService executor;
  private volatile String baseUrl;

  public GumpServer() {}

  /** Binds 127.0.0.1 on a free port and starts serving. */
  public void start() {
    try {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "gump-server");
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    if (server != null) {
      server.stop(0);
      executor.shutdownNow();
      server = null;
    }
  }

  /** "http://127.0.0.1:PORT", without a trailing slash. */
  public String getBaseUrl() {
    if (baseUrl == null) {
      throw new IllegalStateException("GumpServer is not started");
    }
    return baseUrl;
  }

  public synchronized void addApp(String appId, String appKey, String wechatId, int vkId, boolean withAd) {
    apps.put(appId, new App(appKey, wechatId, vkId, withAd));
  }

  public synchronized void setRiskSwitch(String packageName, String versionName, boolean on) {
    riskSwitches.put(packageName + "\n" + versionName, on);
  }

  public synchronized void addAccount(String username, String password, String email) {
    accountsByName.put(username, new Account(String.valueOf(nextUid++), username, StringEncoder.encode(password), email));
  }

  public synchronized void setSessionLifetime(long seconds) {
    sessionLifetime = seconds;
  }

  /** Lifetime of new Facebook, Google and LINE tokens; negative gives tokens already expired. */
  public synchronized void setTokenLifetime(long seconds) {
    tokenLifetime = seconds;
  }

  public synchronized void revokeSessions(String uid) {
    for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
      if (it.next().uid.equals(uid)) {
        it.remove();
      }
    }
  }

  /** The fields of the order that carries this cpOrderId, as the server read them; null if none. */
  public synchronized Map<String, String> findOrder(String cpOrderId) {
    for (Order order : orders.values()) {
      if (cpOrderId.equals(order.fields.get("cpOrderId"))) {
        return order.fields;
      }
    }
    return null;
  }

  private void handle(HttpExchange ex) throws IOException {
    Reply reply;
    try {
      String rawQuery = ex.getRequestURI().getRawQuery();
      Map<String, String> p = new HashMap<>();
      parseForm(rawQuery, p);
      parseForm(readBody(ex.getRequestBody()), p);
      synchronized (this) {
        reply = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), p, rawQuery);
      }
    } catch (Exception e) {
      reply = new Reply(500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
    }
    try {
      send(ex, reply);
    } finally {
      ex.close();
    }
  }

  private Reply route(String request, Map<String, String> p, String rawQuery) throws Exception {
    switch (request) {
      case "GET /v1/app/init.do": return init(p);
      case "GET /v1/app/exchange.do": return exchange(p);
      case "GET /v1/app/ad.png": return adImage(p);
      case "GET /v1/app/download.do": return html("Download", "<h1>Download</h1><p>App " + p(p, "appId") + "</p>");
      case "POST /content_display_switch.do": return riskSwitch(p);
      case "POST /v1/user/login.do": return accountLogin(p);
      case "POST /v1/user/guest.do": return json(login(keyed("guest", p(p, "appId") + "/" + p(p, "deviceId"))));
      case "POST /v1/user/session.do": return sessionCheck(p);
      case "POST /v1/user/logout.do": return logout(p);
      case "POST /v1/user/password.do": return changePassword(p);
      case "POST /v1/user/reset.do": return resetMail(p);
      case "GET /v1/web/facebook/login.html": return webLogin("fb", "Facebook", p);
      case "GET /v1/web/google/login.html": return webLogin("google", "Google", p);
      case "GET /v1/web/line/login.html": return webLogin("line", "LINE", p);
      case "POST /v5/facebook/checklogin.do": return tokenLogin("fb", p);
      case "POST /v1/google/login.do": return tokenLogin("google", p);
      case "POST /v1/line/login.do": return lineLogin(p);
      case "POST /v1/vk/login.do": return vkLogin(p);
      case "POST /v1/wechat/login.do": return wechatLogin(p);
      case "POST /v1/order/generate.do": return generateOrder(p);
      case "POST /v1/purchase/verify.do": return verifyPurchase(p);
      case "GET /v2/p/pay.do": return payPage(p, rawQuery);
      case "GET /v2/p/result.do": return resultPage(p);
      default: return new Reply(404, "text/plain", ("Not found: " + request).getBytes("UTF-8"));
    }
  }

  private Reply init(Map<String, String> p) throws Exception {
    App app = apps.get(p(p, "appId"));
    if (app == null || !app.key.equals(p(p, "appKey"))) {
      return error(UNKNOWN_APP, "unknown app or wrong key");
    }
    JSONObject data = new JSONObject().put("wechatId", app.wechatId == null ? "" : app.wechatId).put("vkId", app.vkId);
    return json(ok().put("data", data));
  }

  private Reply exchange(Map<String, String> p) throws Exception {
    String appId = p(p, "appId");
    App app = apps.get(appId);
    if (app == null) {
      return error(UNKNOWN_APP, "unknown app");
    }
    JSONObject ad = new JSONObject();
    if (app.withAd) {
      ad.put("picUrl", getBaseUrl() + "/v1/app/ad.png?appId=" + appId);
      ad.put("downloadUrl", getBaseUrl() + "/v1/app/download.do?appId=" + appId);
    }
    return json(ok().put("data", new JSONObject().put("app", ad)));
  }

  /** A 64x32 PNG in one colour taken from the appId. */
  private Reply adImage(Map<String, String> p) throws IOException {
    BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
    int rgb = p(p, "appId").hashCode() & 0xFFFFFF;
    for (int y = 0; y < 32; y++) {
      for (int x = 0; x < 64; x++) {
        image.setRGB(x, y, rgb);
      }
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return new Reply(200, "image/png", png.toByteArray());
  }

  private Reply riskSwitch(Map<String, String> p) throws Exception {
    Boolean on = riskSwitches.get(p(p, "id") + "\n" + p(p, "jexp"));
    return json(ok().put("data", on != null && on));
  }

  private Reply accountLogin(Map<String, String> p) throws Exception {
    Account account = accountsByName.get(p(p, "username"));
    if (account == null) {
      return error(UNKNOWN_USER, "unknown user");
    }
    if (!account.password.equals(p(p, "password"))) {
      return error(WRONG_PASSWORD, "wrong password");
    }
    return json(login(account));
  }

  private Reply sessionCheck(Map<String, String> p) throws Exception {
    Session session = sessions.get(p(p, "sessionKey"));
    if (session == null || session.expiry <= now() || !session.uid.equals(p(p, "userId"))) {
      return error(BAD_SESSION, "invalid session");
    }
    session.expiry = now() + sessionLifetime * 1000;
    return json(ok().put("expiresIn", sessionLifetime));
  }

  private Reply logout(Map<String, String> p) throws Exception {
    Session session = sessions.get(p(p, "sessionKey"));
    if (session == null || !session.uid.equals(p(p, "userId"))) {
      return error(BAD_SESSION, "unknown session");
    }
    sessions.remove(p(p, "sessionKey"));
    return json(ok());
  }

  private Reply changePassword(Map<String, String> p) throws Exception {
    Account account = accountsByName.get(p(p, "orderId"));
    if (account == null) {
      return error(UNKNOWN_USER, "unknown user");
    }
    if (!account.password.equals(p(p, "jid"))) {
      return error(WRONG_PASSWORD, "wrong password");
    }
    account.password = p(p, "payType");
    return json(ok());
  }

  private Reply resetMail(Map<String, String> p) throws Exception {
    Account account = accountsByName.get(p(p, "orderId"));
    if (account == null) {
      return error(UNKNOWN_USER, "unknown user");
    }
    if (account.email == null || !account.email.equals(p(p, "payType"))) {
      return error(WRONG_MAIL, "not the mail address of the account");
    }
    return json(ok());
  }

  /** The provider's login page: a new token and session, handed over by sdk.closeWin. */
  private Reply webLogin(String provider, String title, Map<String, String> p) throws Exception {
    Account account = keyed(provider, p(p, "deviceId"));
    Token token = issueToken(provider, account);
    String session = newSession(account);
    return html(title + " login", "<h1>" + title + "</h1><p>Signed in as " + account.username + "</p>"
        + "<button id=\"continue\" onclick=\"sdk.closeWin('" + account.uid + "','" + token.text() + "','" + session
        + "')\">Continue</button>");
  }

  private Reply tokenLogin(String provider, Map<String, String> p) throws Exception {
    Token token = tokens.get(p(p, "token"));
    if (token == null || !token.provider.equals(provider) || token.expiry <= now()) {
      return error(BAD_TOKEN, "invalid token");
    }
    return json(login(token.account));
  }

  private Reply lineLogin(Map<String, String> p) throws Exception {
    String access = p(p, "accessToken");
    String refresh = p(p, "refreshToken");
    Token token = null;
    if (!access.isEmpty()) {
      token = tokens.get(access);
      if (token != null && (!token.provider.equals("line") || token.expiry <= now())) {
        token = null;
      }
    } else if (!refresh.isEmpty()) {
      token = lineRefreshTokens.get(refresh);
    }
    if (token == null || !token.lineUserId.equals(p(p, "lineUserId"))) {
      return error(BAD_TOKEN, "invalid LINE token");
    }
    if (access.isEmpty()) {
      lineRefreshTokens.remove(refresh);
      tokens.remove(token.value);
      token = issueToken("line", token.account);
    }
    return json(login(token.account).put("lineToken", token.text()));
  }

  private Reply vkLogin(Map<String, String> p) throws Exception {
    if (p(p, "vkId").isEmpty() || p(p, "token").isEmpty()) {
      return error(BAD_TOKEN, "missing VK id or token");
    }
    return json(login(keyed("vk", p(p, "vkId"))));
  }

  private Reply wechatLogin(Map<String, String> p) throws Exception {
    String code = p(p, "code");
    if (code.isEmpty() || !usedWechatCodes.add(code)) {
      return error(BAD_CODE, "invalid or used code");
    }
    return json(login(keyed("wx", p(p, "deviceId"))));
  }

  private Reply generateOrder(Map<String, String> p) throws Exception {
    String orderId = createOrder(p);
    if (orderId == null) {
      return error(UNKNOWN_APP, "unknown app or wrong key");
    }
    return json(ok().put("data", new JSONObject().put("orderId", orderId)));
  }

  private Reply verifyPurchase(Map<String, String> p) throws Exception {
    String orderId;
    try {
      orderId = new JSONObject(p(p, "purchase")).optString("developerPayload");
    } catch (Exception e) {
      return error(BAD_ORDER, "unreadable purchase");
    }
    Order order = orders.get(orderId);
    if (order == null || order.paid) {
      return error(BAD_ORDER, "unknown or already paid order");
    }
    order.paid = true;
    return json(ok().put("data", new JSONObject().put("orderId", orderId)));
  }

  /** The payment page; with pay=1 it creates an order, marks it paid and redirects to its result. */
  private Reply payPage(Map<String, String> p, String rawQuery) throws Exception {
    if ("1".equals(p.get("pay"))) {
      String orderId = createOrder(p);
      if (orderId == null) {
        return html("Payment", "<p>Unknown app</p><button onclick=\"sdk.closeWin('','','')\">Cancel</button>");
      }
      orders.get(orderId).paid = true;
      Reply redirect = new Reply(302, "text/html", new byte[0]);
      redirect.location = getBaseUrl() + "/v2/p/result.do?oid=" + orderId;
      return redirect;
    }
    return html("Payment", "<script>if (window.sdk) { sdk.webVer('4'); }</script>"
        + "<h1>" + p(p, "productName") + "</h1><p>Amount " + p(p, "amount") + "</p>"
        + "<button id=\"gp\" onclick=\"sdk.payWithGP('','" + p(p, "skuId") + "','" + p(p, "amount") + "','"
        + p(p, "productName") + "')\">Google Play</button>"
        + "<button id=\"pay\" onclick=\"location.href='" + getBaseUrl() + "/v2/p/pay.do?"
        + (rawQuery == null ? "" : rawQuery + "&") + "pay=1'\">Pay</button>"
        + "<button id=\"cancel\" onclick=\"sdk.closeWin('','','')\">Cancel</button>");
  }

  private Reply resultPage(Map<String, String> p) throws Exception {
    String orderId = p(p, "oid");
    Order order = orders.get(orderId);
    boolean paid = order != null && order.paid;
    String status = order == null ? "unknown" : paid ? "paid" : "not paid";
    return html("Payment result", "<p>Order " + orderId + ": " + status + "</p>"
        + "<button id=\"close\" onclick=\"sdk.closeWin('" + (paid ? "paid" : "") + "','" + orderId + "','')\">Close</button>");
  }

  /** A new order for the request's fields, or null when appId and appKey do not match an app. */
  private String createOrder(Map<String, String> p) {
    App app = apps.get(p(p, "appId"));
    if (app == null || !app.key.equals(p(p, "appKey"))) {
      return null;
    }
    String orderId = "GO" + (nextOrder++) + random().substring(0, 8);
    orders.put(orderId, new Order(new HashMap<>(p)));
    return orderId;
  }

  /** The account of a provider, guest or device key, created on first use as KIND_UID. */
  private Account keyed(String kind, String id) {
    String key = kind + ":" + id;
    Account account = accountsByKey.get(key);
    if (account == null) {
      String uid = String.valueOf(nextUid++);
      account = new Account(uid, kind + "_" + uid, null, null);
      accountsByKey.put(key, account);
    }
    return account;
  }

  private Token issueToken(String provider, Account account) {
    boolean line = provider.equals("line");
    Token token = new Token(provider, account, random(), now() + tokenLifetime * 1000,
        line ? random() : null, line ? "U" + account.uid : null);
    tokens.put(token.value, token);
    if (line) {
      lineRefreshTokens.put(token.refresh, token);
    }
    return token;
  }

  /** A new session of the account as "value:expiryMillis". */
  private String newSession(Account account) {
    String value = random();
    long expiry = now() + sessionLifetime * 1000;
    sessions.put(value, new Session(account.uid, expiry));
    return value + ":" + expiry;
  }

  private JSONObject login(Account account) throws Exception {
    return ok().put("uid", account.uid).put("username", account.username)
        .put("sessionKey", newSession(account)).put("expiresIn", sessionLifetime);
  }

  private static JSONObject ok() throws Exception {
    return new JSONObject().put("code", OK);
  }

  private static Reply error(int code, String msg) throws Exception {
    return json(new JSONObject().put("code", code).put("msg", msg));
  }

  private static Reply json(JSONObject body) throws IOException {
    return new Reply(200, "application/json", body.toString().getBytes("UTF-8"));
  }

  private static Reply html(String title, String body) throws IOException {
    String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
        + body + "</body></html>";
    return new Reply(200, "text/html", page.getBytes("UTF-8"));
  }

  private static String p(Map<String, String> p, String key) {
    String value = p.get(key);
    return value == null ? "" : value;
  }

  private static long now() {
    return System.currentTimeMillis();
  }

  private static String random() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  private static void parseForm(String text, Map<String, String> into) throws IOException {
    if (text == null || text.isEmpty()) {
      return;
    }
    for (String pair : text.split("&")) {
      if (!pair.isEmpty()) {
        String[] kv = pair.split("=", 2);
        into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
      }
    }
  }

  private static String readBody(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toString("UTF-8");
  }

  private static void send(HttpExchange ex, Reply reply) throws IOException {
    ex.getResponseHeaders().set("Content-Type", reply.type);
    if (reply.location != null) {
      ex.getResponseHeaders().set("Location", reply.location);
    }
    ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
    if (reply.body.length > 0) {
      try (OutputStream out = ex.getResponseBody()) {
        out.write(reply.body);
      }
    }
  }
}
