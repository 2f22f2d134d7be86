package com.elrevan.wifi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the app's backend, for the tests and the start (not the real service): one small
 * HTTP server on 127.0.0.1, where stubs/hosts points the app's host names.
 * <ul>
 * <li>port 80: the API of wifi-app.example (POST "/?method=M&amp;token=T&amp;" with the parameters
 * joined by '&amp;' as the body; a GET of the same address is the page that the web view shows),
 * the image captcha (login/captcha), file.wifi-app.example's app/speedtest.txt, and the outside-net
 * check of www.baidu.com and the other AppConst.NETWORK_TEST hosts;</li>
 * <li>port 2088: data.wifi-app.example and media.example: json/mv_index.json,
 * json/mv_catelist.json, json/mv_run_CATE_PAGE.json, pic/*.png, apk/*.apk, mv/*.mp4;</li>
 * <li>port 2060: the hotspot's portal gateway (wifidog/auth). It and the outside check redirect
 * until the device has logged in there with a valid token (CommonUtil.makeOffRequest).</li>
 * </ul>
 * Lists and the update's version come from stubs/data.json; accounts, codes, tokens, golds and
 * feedback live in memory. The state is kept in the system properties, so that every class loader
 * of the JVM (each Robolectric sandbox) sees the one server.
 */
public final class BackendStub {
	private static final String DATA_URL = "http://data.wifi-app.example:2088/";
	private static final String LOGIN_PAGE = "http://gw.wifi-app.example:2060/wifidog/login";
	private static final List<String> OUTSIDE = Arrays.asList("www.baidu.com", "www.qq.com", "gw.api.taobao.com",
			"openapi.qzone.qq.com");
	/** Codes that a phone or device may ask for within CODE_WINDOW before it needs the image captcha. */
	private static final int FREE_CODES = 2;
	private static final long CODE_WINDOW = 10 * 60 * 1000L;
	private static final Pattern MV_PAGE = Pattern.compile("/json/mv_run_(\\w+)_(\\d+)\\.json");
	private static final Path DIR = Paths.get("stubs");
	private static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";

	@SuppressWarnings("unchecked")
	private static final Map<String, Object> S = (Map<String, Object>) System.getProperties()
			.computeIfAbsent("com.elrevan.wifi.stub", k -> new ConcurrentHashMap<String, Object>());
	private static final Map<String, Map<String, Object>> accounts = part("accounts", ConcurrentHashMap::new); // phone
	private static final Map<String, String> codes = part("codes", ConcurrentHashMap::new); // phone -> SMS code
	private static final Map<String, String> captchas = part("captchas", ConcurrentHashMap::new); // UUID -> captcha
	private static final Map<String, List<Long>> codeTimes = part("codeTimes", ConcurrentHashMap::new); // phone or UUID
	private static final Map<String, String> tokens = part("tokens", ConcurrentHashMap::new); // token -> phone
	private static final Map<String, Integer> counts = part("counts", ConcurrentHashMap::new); // method -> requests
	private static final List<String> feedback = part("feedback", CopyOnWriteArrayList::new);
	private static final Map<String, Boolean> gateway = part("gateway", ConcurrentHashMap::new); // "online"
	private static final Map<String, Boolean> nav = part("nav", ConcurrentHashMap::new); // section -> shown, over data.json
	private static final Map<String, Boolean> failNext = part("failNext", ConcurrentHashMap::new); // path -> 500 once
	private static JSONObject data;

	private BackendStub() {
	}

	@SuppressWarnings("unchecked")
	private static <T> T part(String name, Supplier<T> fresh) {
		return (T) S.computeIfAbsent(name, k -> fresh.get());
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static void start() {
		if (S.putIfAbsent("started", Boolean.TRUE) != null) {
			return;
		}
		List<HttpServer> servers = new ArrayList<>();
		try {
			servers.add(serve(80, BackendStub::port80));
			servers.add(serve(2088, BackendStub::files));
			servers.add(serve(2060, BackendStub::gateway));
		} catch (IOException e) {
			servers.forEach(server -> server.stop(0));
			S.remove("started");
			throw new UncheckedIOException("stand-in backend: cannot listen on 127.0.0.1", e);
		}
	}

	/** Forgets accounts, codes, tokens, feedback, request counts, failures to come and the gateway login. */
	public static void reset() {
		for (Object part : S.values()) {
			if (part instanceof Map) {
				((Map<?, ?>) part).clear();
			} else if (part instanceof List) {
				((List<?>) part).clear();
			}
		}
	}

	/** The SMS code last issued for the phone and not used yet, or null. */
	public static String smsCode(String phone) {
		return codes.get(phone);
	}

	/** The image captcha last drawn for the device (UUID), or null. */
	public static String captcha(String uuid) {
		return captchas.get(uuid);
	}

	/** How many requests named the method (API calls and pages). */
	public static int requests(String method) {
		return counts.getOrDefault(method, 0);
	}

	/** Feedback kept, each as "contact: content". */
	public static List<String> feedback() {
		return new ArrayList<>(feedback);
	}

	/** The account's golds, or -1 when the phone has no account. */
	public static int golds(String phone) {
		Map<String, Object> a = accounts.get(phone);
		return a == null ? -1 : (Integer) a.get("golds");
	}

	/** Shows or hides a home section in the Market.isnav reply, until reset. */
	public static void nav(String section, boolean shown) {
		nav.put(section, shown);
	}

	/** Makes the next request of the path (on any port) answer 500, until reset. */
	public static void failNext(String path) {
		failNext.put(path, true);
	}

	/** Whether this device has logged in at the portal gateway. */
	public static boolean online() {
		return gateway.getOrDefault("online", false);
	}

	private interface Handler {
		void handle(HttpExchange ex) throws Exception;
	}

	private static HttpServer serve(int port, Handler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			try {
				if (failNext.remove(ex.getRequestURI().getPath()) != null) {
					send(ex, 500, "text/plain", new byte[0]);
				} else {
					handler.handle(ex);
				}
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", new byte[0]);
			} finally {
				ex.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stub");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	private static void port80(HttpExchange ex) throws Exception {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex);
		// The outside-net hosts are answered by this local server whatever the path: a fixed ok
		// page once the gateway login is set, and a 302 to the gateway's login page before that.
		// The real sites answer with their own content and do not depend on any gateway login.
		if (OUTSIDE.contains(host)) {
			if (online()) {
				send(ex, 200, HTML, "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8));
			} else {
				redirect(ex, LOGIN_PAGE);
			}
		} else if (path.equals("/login/captcha") && captchas.containsKey(p.getOrDefault("UUID", ""))) {
			send(ex, 200, "image/png", Png.digits(captchas.get(p.get("UUID"))));
		} else if (path.equals("/app/speedtest.txt")) {
			byte[] body = new byte[256 * 1024];
			Arrays.fill(body, (byte) '0');
			send(ex, 200, "text/plain", body);
		} else if (path.equals("/")) {
			String method = p.getOrDefault("method", "");
			counts.merge(method, 1, Integer::sum);
			if ("POST".equals(ex.getRequestMethod())) {
				send(ex, 200, JSON, api(method, p).toString().getBytes(StandardCharsets.UTF_8));
			} else {
				String page = page(method, p);
				send(ex, page == null ? 404 : 200, HTML, String.valueOf(page).getBytes(StandardCharsets.UTF_8));
			}
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	private static JSONObject api(String method, Map<String, String> p) throws Exception {
		String phone = p.getOrDefault("platformUserId", ""), uuid = p.getOrDefault("UUID", "");
		long now = System.currentTimeMillis();
		switch (method.toLowerCase(Locale.ROOT)) {
			case "login.needcaptcha": {
				boolean need = needsCaptcha(phone, uuid, now);
				String url = "";
				if (need) {
					captchas.put(uuid, randomDigits(4));
					url = "http://wifi-app.example/login/captcha?UUID=" + uuid + "&t=" + now;
				}
				return ok(method, new JSONObject().put("result", need ? "1" : "0").put("url", url));
			}
			case "login.logincode": {
				if (!phone.matches("1\\d{10}")) {
					return error(4001, "手机号码不正确");
				}
				if (needsCaptcha(phone, uuid, now)) {
					String captcha = captchas.remove(uuid);
					if (captcha == null || !captcha.equals(p.get("captcha"))) {
						return error(4020, "图片验证码错误");
					}
				}
				String code = randomDigits(6);
				codes.put(phone, code);
				for (String key : new String[] {phone, uuid}) {
					codeTimes.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(now);
				}
				System.out.println("[BackendStub] SMS code for " + phone + ": " + code);
				return ok(method, new JSONObject());
			}
			case "login.login": {
				String code = codes.get(phone);
				if (code == null || !code.equals(p.get("code"))) {
					return error(4011, "短信验证码错误");
				}
				codes.remove(phone);
				Map<String, Object> a = accounts.computeIfAbsent(phone, BackendStub::newAccount);
				a.put("password", md5(code));
				return session(method, phone, a);
			}
			case "login.run": {
				Map<String, Object> a = accounts.get(phone);
				if (a == null) {
					return error(4010, "手机号不存在");
				}
				if (!String.valueOf(a.get("password")).equalsIgnoreCase(p.get("password"))) {
					return error(4012, "密码错误");
				}
				return session(method, phone, a);
			}
			case "feedback.add":
				if (p.getOrDefault("content", "").trim().isEmpty()) {
					return error(4040, "反馈内容为空");
				}
				feedback.add(p.getOrDefault("contact", "") + ": " + p.get("content"));
				return ok(method, new JSONObject().put("id", feedback.size()));
			case "config.version":
				return ok(method, data().getJSONObject("version"));
			case "market.isnav":
				JSONObject sections = new JSONObject(data().getJSONObject("nav").toString());
				for (Map.Entry<String, Boolean> section : nav.entrySet()) {
					sections.put(section.getKey(), section.getValue());
				}
				return ok(method, sections);
			case "market.newgetlist":
				return ok(method, new JSONObject().put("app", section("2")).put("game", section("1"))
						.put("banner", data().getJSONArray("banner")).put("joke", data().getJSONArray("jokes"))
						.put("news", data().getJSONArray("news")));
			case "market.run":
				return ok(method, paged(items(p.get("category"), "2".equals(p.get("desc"))), page(p), data().getInt("pageSize")));
			default:
				break;
		}
		String token = p.getOrDefault("token", "");
		Map<String, Object> a = tokens.containsKey(token) ? accounts.get(tokens.get(token)) : null;
		if (a == null) {
			return error(1002, "登录已过期，请重新登录");
		}
		switch (method.toLowerCase(Locale.ROOT)) {
			case "user.getuser":
				return ok(method, new JSONObject().put("user", user(a)).put("loginAward", award(a)));
			case "user.update":
				if (p.containsKey("name")) {
					if (p.get("name").trim().isEmpty()) {
						return error(4050, "昵称不能为空");
					}
					a.put("name", p.get("name").trim());
				}
				if (p.containsKey("gender")) {
					a.put("gender", "1".equals(p.get("gender")) ? 1 : 0);
				}
				return ok(method, new JSONObject().put("user", user(a)));
			case "user.logout":
				tokens.remove(token);
				return ok(method, new JSONObject());
			case "user.getloginaward": {
				long today = LocalDate.now().toEpochDay(), last = (Long) a.get("signDay");
				if (last == today) {
					return error(4030, "今天已经签到过了");
				}
				int streak = (last == today - 1 ? (Integer) a.get("streak") : 0) + 1;
				a.put("streak", streak);
				a.put("signDay", today);
				addGolds(a, reward(streak), "签到第" + streak + "天");
				return ok(method, new JSONObject().put("loginAward", award(a)).put("golds", a.get("golds")));
			}
			case "user.downloadaward": {
				String appId = p.getOrDefault("appId", "");
				JSONObject item = item(appId);
				@SuppressWarnings("unchecked")
				Set<String> awarded = (Set<String>) a.get("awarded");
				int golds = item != null && awarded.add(appId) ? item.optInt("integral") : 0;
				addGolds(a, golds, "下载 " + (item == null ? appId : item.getString("title")));
				return ok(method, new JSONObject().put("golds", golds));
			}
			case "wifi.ping":
				return ok(method, new JSONObject().put("freetime", a.get("freetime")));
			default:
				return error(1001, "未知接口 " + method);
		}
	}

	/** A phone or device that asked for FREE_CODES codes within CODE_WINDOW needs the image captcha. */
	private static boolean needsCaptcha(String phone, String uuid, long now) {
		for (String key : new String[] {phone, uuid}) {
			List<Long> times = codeTimes.getOrDefault(key, new ArrayList<>());
			times.removeIf(t -> now - t > CODE_WINDOW);
			if (!key.isEmpty() && times.size() >= FREE_CODES) {
				return true;
			}
		}
		return false;
	}

	private static Map<String, Object> newAccount(String phone) {
		int id = (Integer) S.merge("lastUserId", 10001, (x, y) -> (Integer) x + 1);
		Map<String, Object> a = new ConcurrentHashMap<>();
		a.put("userId", String.valueOf(id));
		a.put("name", "用户" + phone.substring(phone.length() - 4));
		a.put("pic", DATA_URL + "pic/avatar_" + id + ".png");
		a.put("gender", 0);
		a.put("golds", 0);
		a.put("freetime", 7200);
		a.put("signDay", Long.MIN_VALUE);
		a.put("streak", 0);
		a.put("awarded", ConcurrentHashMap.newKeySet());
		a.put("goldsLog", new CopyOnWriteArrayList<String>());
		return a;
	}

	/** Logs the account in: a new token replaces the ones it had. */
	private static JSONObject session(String method, String phone, Map<String, Object> a) throws Exception {
		tokens.values().removeIf(phone::equals);
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, phone);
		return ok(method, new JSONObject().put("user", user(a)).put("token", new JSONObject().put("token", token))
				.put("loginAward", award(a)));
	}

	private static JSONObject user(Map<String, Object> a) throws Exception {
		JSONObject u = new JSONObject().put("signature", "").put("wifi", 0);
		for (String key : new String[] {"userId", "pic", "name", "gender", "golds", "freetime"}) {
			u.put(key, a.get(key));
		}
		return u;
	}

	/** status 1 while today's sign-in is open; awardGolds is the next sign-in's reward. */
	private static JSONObject award(Map<String, Object> a) throws Exception {
		long today = LocalDate.now().toEpochDay(), last = (Long) a.get("signDay");
		int streak = last >= today - 1 ? (Integer) a.get("streak") : 0;
		return new JSONObject().put("status", last == today ? 0 : 1).put("awardGolds", reward(streak + 1))
				.put("loginAwardDays", streak);
	}

	private static int reward(int day) {
		return 10 * Math.min(day, 7);
	}

	@SuppressWarnings("unchecked")
	private static void addGolds(Map<String, Object> a, int golds, String why) {
		if (golds > 0) {
			a.put("golds", (Integer) a.get("golds") + golds);
			((List<String>) a.get("goldsLog")).add(LocalDate.now() + " +" + golds + " " + why);
		}
	}

	/** Market items of a category (all when null or empty), newest first or most downloaded first. */
	private static List<JSONObject> items(String category, boolean hot) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		JSONArray all = data().getJSONArray("market");
		for (int i = 0; i < all.length(); i++) {
			JSONObject item = all.getJSONObject(i);
			if (category == null || category.isEmpty() || category.equals(item.getString("category"))) {
				list.add(item);
			}
		}
		list.sort(Comparator.comparingInt((JSONObject i) -> -i.optInt(hot ? "downloads" : "id")));
		return list;
	}

	private static JSONObject section(String category) throws Exception {
		JSONArray recommend = new JSONArray(), banner = new JSONArray();
		List<JSONObject> list = items(category, false);
		for (JSONObject item : list) {
			if (item.optBoolean("recommend")) {
				recommend.put(item);
			}
			if (item.has("bannerIcon")) {
				banner.put(item);
			}
		}
		return new JSONObject().put("list", new JSONArray(list)).put("recommend", recommend).put("banner", banner);
	}

	private static int page(Map<String, String> p) {
		return Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
	}

	private static JSONObject paged(List<JSONObject> list, int page, int size) throws Exception {
		int from = Math.min(list.size(), (page - 1) * size);
		int to = Math.min(list.size(), from + size);
		return new JSONObject().put("page", page).put("hasMore", to < list.size())
				.put("list", new JSONArray(list.subList(from, to)));
	}

	/** The pages that the web view opens (CommonUtil.getWebViewURL); null for an unknown one. */
	private static String page(String method, Map<String, String> p) throws Exception {
		String token = p.getOrDefault("token", "");
		Map<String, Object> a = tokens.containsKey(token) ? accounts.get(tokens.get(token)) : null;
		List<Object> lines = new ArrayList<>();
		switch (method.toLowerCase(Locale.ROOT)) {
			case "news.run":
				for (int g = 0; g < data().getJSONArray("news").length(); g++) {
					JSONArray group = data().getJSONArray("news").getJSONArray(g);
					for (int i = 0; i < group.length(); i++) {
						lines.add(group.getJSONObject(i).getString("title"));
					}
				}
				break;
			case "joke.run":
				for (int i = 0; i < data().getJSONArray("jokes").length(); i++) {
					lines.add(data().getJSONArray("jokes").getString(i));
				}
				break;
			case "market.run":
				for (JSONObject item : items(p.get("category"), false)) {
					lines.add("<a href=\"/?method=Market.item&id=" + item.getInt("id") + "\">" + item.getString("title") + "</a>");
				}
				break;
			case "market.item":
				JSONObject item = item(p.get("id"));
				if (item != null) {
					lines.add(item.getString("title") + ": " + item.getString("subTitle"));
					lines.add("<button onclick=\"JavaScriptInterface.download('" + item.getInt("id") + "','" + item.getString("title")
							+ "','" + item.getString("apk") + "','" + item.getString("icon") + "')\">下载</button>");
				}
				break;
			case "user.goldslog":
			case "lottery.run":
			case "market.exchange":
				lines.add(a == null ? "<button onclick=\"JavaScriptInterface.openLoginIn()\">登录</button>" : "金币: " + a.get("golds"));
				lines.addAll(a == null ? new ArrayList<>() : (List<?>) a.get("goldsLog"));
				break;
			case "page.agreement":
				lines.add("Terms of use of the free Wi-Fi (stand-in text).");
				break;
			default:
				return null;
		}
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + method + "</title></head><body>");
		for (Object line : lines) {
			b.append("<p>").append(line).append("</p>");
		}
		return b.append("</body></html>").toString();
	}

	/** The market item with the id, or null. */
	private static JSONObject item(String id) throws Exception {
		for (JSONObject item : items(null, false)) {
			if (item.optString("id").equals(id)) {
				return item;
			}
		}
		return null;
	}

	private static void files(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Matcher mv = MV_PAGE.matcher(path);
		if (path.equals("/json/mv_index.json")) {
			JSONArray all = data().getJSONArray("mv"), list = new JSONArray(), banner = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				if (i < 6) {
					list.put(all.get(i));
				}
				if (all.getJSONObject(i).has("banner")) {
					banner.put(all.get(i));
				}
			}
			json(ex, ok("mv_index", new JSONObject().put("list", list).put("banner", banner)));
		} else if (path.equals("/json/mv_catelist.json")) {
			json(ex, ok("mv_catelist", new JSONObject().put("list", data().getJSONArray("mvCates"))));
		} else if (mv.matches()) {
			List<JSONObject> list = new ArrayList<>();
			JSONArray all = data().getJSONArray("mv");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("category").equals(mv.group(1))) {
					list.add(all.getJSONObject(i));
				}
			}
			json(ex, ok("mv_run", paged(list, Math.max(1, Integer.parseInt(mv.group(2))), data().getInt("mvPageSize"))));
		} else if (path.startsWith("/pic/") && path.endsWith(".png")) {
			send(ex, 200, "image/png", Png.placeholder(path, path.contains("banner")));
		} else if (path.startsWith("/apk/") && path.endsWith(".apk")) {
			file(ex, "app.apk", "application/vnd.android.package-archive");
		} else if (path.startsWith("/mv/") && path.endsWith(".mp4")) {
			file(ex, "video.mp4", "video/mp4");
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** The portal gateway: a valid token logs the device in; until then it sends to its login page. */
	private static void gateway(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath(), token = params(ex).getOrDefault("token", "");
		if (path.equals("/wifidog/auth")) {
			if (!token.isEmpty()) {
				if (!tokens.containsKey(token)) {
					json(ex, error(1002, "登录已过期，请重新登录"));
					return;
				}
				gateway.put("online", true);
			}
			if (online()) {
				json(ex, ok("wifidog.auth", new JSONObject().put("auth", 1)));
				return;
			}
		} else if (path.equals("/wifidog/login")) {
			send(ex, 200, HTML, "<html><body>请用App登录上网</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		redirect(ex, LOGIN_PAGE);
	}

	private static synchronized JSONObject data() throws Exception {
		if (data == null) {
			data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
		}
		return data;
	}

	/** The parameters of the query and of the body, URL-decoded. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				p.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
			}
		}
		return p;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return s;
		}
	}

	private static JSONObject ok(String method, JSONObject data) throws Exception {
		return new JSONObject().put("method", method).put("data", data);
	}

	private static JSONObject error(int code, String message) throws Exception {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	private static String randomDigits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(ThreadLocalRandom.current().nextInt(10));
		}
		return s.toString();
	}

	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	private static void json(HttpExchange ex, JSONObject reply) throws IOException {
		send(ex, 200, JSON, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, HTML, "<html><body>redirect</body></html>".getBytes(StandardCharsets.UTF_8));
	}

	/** A file of stubs/, from the offset that a "Range: bytes=N-" header asks for. */
	private static void file(HttpExchange ex, String name, String type) throws IOException {
		byte[] body = Files.readAllBytes(DIR.resolve(name));
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range != null && range.matches("bytes=\\d+-.*") ? Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")) : 0;
		if (from > 0 && from < body.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			send(ex, 206, type, Arrays.copyOfRange(body, from, body.length));
		} else {
			send(ex, 200, type, body);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}
}
