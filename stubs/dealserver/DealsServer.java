/*
 * DealsServer: the small stand-in of the app's deals server, for tests and the start. It answers every
 * host the code names (all resolve to 127.0.0.1 through stubs/hosts) on 127.0.0.1:80 (HTTP) and
 * 127.0.0.1:443 (HTTPS, keystore stubs/server.jks), on the paths the code calls (/wap/include/*.php,
 * /pic_upload.php, /3g/client.php) plus the pictures it hands out (/img/*, /upload/*). Every reply is
 * computed from the state in Store (seeded from stubs/data) and the request.
 * Start: java -cp target/classes dealserver.DealsServer <stubs dir>
 */
package dealserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import dealserver.Store.Rec;

/**
 * Every handler reads and writes the one static Store st, and serve holds the lock on st while
 * routing, so requests from both servers' thread pools change it one at a time.
 */
public class DealsServer {
	/**
	 * Set once in main before either server starts; from then on every handler uses it only inside
	 * serve's synchronized block.
	 */
	static Store st;

	public static void main(String[] args) throws Exception {
		// Set before Store is built, so any AWT code used later runs without needing a display.
		System.setProperty("java.awt.headless", "true");
		// The first argument names the directory that holds data/ and server.jks; with no
		// argument, "stubs" is resolved against the working directory.
		File dir = new File(args.length > 0 ? args[0] : "stubs");
		st = new Store(new File(dir, "data"));
		// One password both opens the keystore file and unlocks its private key, since it is
		// passed to KeyStore.getInstance and to kmf.init.
		char[] pw = "changeit".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(dir, "server.jks"), pw), pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source make the JDK use its defaults; the server
		// identifies itself with the key from server.jks.
		ssl.init(kmf.getKeyManagers(), null, null);
		// Both servers bind to loopback only, so the app reaches them through host names that
		// resolve to this address.
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// 64 is the backlog of pending connections.
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 64);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// The plain and TLS servers share one handler, and each gets its own cached thread pool,
		// so requests run concurrently until they reach the lock in serve.
		for (HttpServer s : new HttpServer[] { HttpServer.create(new InetSocketAddress(lo, 80), 64), https }) {
			s.createContext("/", DealsServer::serve);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("DealsServer ready on http://127.0.0.1:80 and https://127.0.0.1:443");
	}

	// ---- requests and replies ----
	/** One request's parameters (query, form or multipart fields) and its uploaded file, if any. */
	static class Req {
		/**
		 * Query fields are put in first and body fields after, so a body field with the same name
		 * replaces the query value.
		 */
		final Map<String, String> p = new HashMap<>();
		String fileName;
		byte[] file;
		/**
		 * Missing keys give "" and values are trimmed, so handlers test isEmpty instead of null;
		 * code that needs the untrimmed text (password, crash report, review content) reads p
		 * directly.
		 */
		String get(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
	}

	/**
	 * code is the HTTP status, type the full Content-Type header value, and body the exact bytes
	 * sent.
	 */
	record Reply(int code, String type, byte[] body) {}

	/**
	 * Every text reply is encoded as UTF-8 and names that charset in its header.
	 */
	static Reply ok(String type, String s) { return new Reply(200, type + "; charset=utf-8", s.getBytes(UTF_8)); }
	static Reply xml(String body) { return ok("text/xml", Store.xml(body)); }
	static Reply json(String s) { return ok("application/json", s); }
	static Reply text(String s) { return ok("text/plain", s); }
	static Reply html(String title, String body) { return ok("text/html", Store.page(title, body)); }
	/**
	 * The type is chosen from the first two bytes: 0xFF 0xD8 starts a JPEG, so such bytes are
	 * labelled image/jpeg, and anything else, a one-byte body included, is labelled image/png.
	 */
	static Reply png(byte[] b) { return new Reply(200, b.length > 1 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg" : "image/png", b); }
	static final Reply NOT_FOUND = new Reply(404, "text/plain", "not found".getBytes(UTF_8));

	/**
	 * Query parameters are parsed first, then the body as multipart or as a url-encoded form; the
	 * body is read in full for every method, GET included.
	 */
	static void serve(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req r = new Req();
			parse(ex.getRequestURI().getRawQuery(), r.p);
			byte[] body = ex.getRequestBody().readAllBytes();
			// String.valueOf turns a missing header into "null", so a request without Content-Type
			// falls through to form parsing; multipart gets the header in its original case
			// because the boundary is case-sensitive.
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
			if (type.startsWith("multipart/")) multipart(body, ex.getRequestHeaders().getFirst("Content-Type"), r);
			else if (body.length > 0) parse(new String(body, UTF_8), r.p);
			// Routing runs under the lock on st, because no handler below and no Store call shown
			// here locks on its own.
			synchronized (st) {
				reply = route(ex.getRequestURI().getPath(), r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including one from parsing, becomes a 500 whose body is the
			// exception's text.
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type());
		// HttpServer reads a length of -1 as "no body", whereas 0 would mean chunked encoding, so
		// an empty reply is sent as -1.
		ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body());
		}
	}

	/**
	 * Each &-separated pair is decoded; a key without '=' maps to "" and a repeated key keeps its
	 * last value, so "a=1&b&a=2" gives a=2 and b="".
	 */
	static void parse(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int e = kv.indexOf('=');
			p.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
		}
	}

	static String dec(String s) {
		// URLDecoder also turns '+' into a space; a malformed % escape makes it throw, and the raw
		// text is kept instead, so "100%" stays "100%".
		try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
	}

	/** multipart/form-data; a body without its close delimiter ("--boundary--") is malformed and gives nothing. */
	static void multipart(byte[] body, String type, Req r) {
		// The boundary runs up to a quote or a semicolon, which accepts both quoted and bare forms
		// of the header parameter.
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		// The whole body is searched for the closing delimiter before any part is read, so a
		// truncated upload adds no fields and no file.
		if (!bm.find() || indexOf(body, ("--" + bm.group(1) + "--").getBytes(ISO_8859_1), 0) < 0) return;
		byte[] delim = ("--" + bm.group(1)).getBytes(ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(ISO_8859_1);
		// pos points at each delimiter in turn; a part runs from just after it to the next
		// delimiter, or to the end of the body when no further delimiter exists.
		for (int pos = indexOf(body, delim, 0); pos >= 0;) {
			int start = pos + delim.length, next = indexOf(body, delim, start), end = next < 0 ? body.length : next;
			// A delimiter followed by "--" is the closing one, so nothing after it is read.
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			// A part's headers end at the first blank line; a blank line found only beyond the
			// part's end means the part is skipped.
			int he = indexOf(body, crlf2, start);
			if (he >= 0 && he < end) {
				String head = new String(body, start, he - start, UTF_8);
				// The CRLF that comes before the next delimiter belongs to the framing, so it is
				// dropped: content "abc\r\n" followed by the delimiter yields "abc"; the end >= he
				// + 6 test keeps the cut from falling before the content's start.
				int ce = end >= he + 6 && body[end - 2] == '\r' && body[end - 1] == '\n' ? end - 2 : end;
				byte[] content = Arrays.copyOfRange(body, he + 4, Math.max(he + 4, ce));
				String name = attr(head, "name"), file = attr(head, "filename");
				// A part with a filename is the upload, whatever its field name; when several file
				// parts are sent, the last one replaces the earlier ones.
				if (file != null) { r.fileName = file; r.file = content; }
				else if (name != null) r.p.put(name, new String(content, UTF_8));
			}
			pos = next;
		}
	}

	static String attr(String head, String key) {
		// The attribute must follow ';' or whitespace, so searching for name does not match inside
		// filename: in form-data; name="Picture"; filename="a.png", name gives Picture and
		// filename gives a.png.
		Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * A plain byte search; a negative start is treated as 0, and -1 is returned when the pattern
	 * is longer than what remains after from.
	 */
	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * Callers pass Req.get values, which are never null; "", "abc" or a value out of int range all
	 * give def.
	 */
	static int num(String s, int def) {
		try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
	}

	/** A file name reduced to a safe base name (no extension, no '_', which the app splits picture URLs at). */
	static String base(String name) {
		// dot > 0 keeps a name that only starts with a dot whole; after the extension is cut, all
		// other characters are removed, so "my_pic.v2.jpg" gives "mypicv2", and a name of only
		// non-Latin letters gives "", which callers check for.
		int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name).replaceAll("[^A-Za-z0-9-]", "");
	}

	// ---- routing ----
	static Reply route(String path, Req r) {
		// replace removes every ".png" in the path, not only the suffix; the rest is handed to
		// Store.placeholder as the picture's name.
		if (path.startsWith("/img/")) return png(st.placeholder(path.substring(5).replace(".png", "")));
		if (path.startsWith("/upload/")) return upload(path.substring(8).replace(".png", ""));
		// endsWith matches this page under any path prefix.
		if (path.endsWith("/3g/client.php")) return client(r);
		if (path.equals("/pic_upload.php")) return picUpload(r);
		if (!path.startsWith("/wap/include/")) return NOT_FOUND;
		// 13 is the length of "/wap/include/", so the switch sees only the page name, e.g.
		// "open/callback.php".
		switch (path.substring(13)) {
		case "List.php": return list(r);
		case "Login.php": return login(r);
		// An unknown id gives the login error; a known one gets a user element with status false,
		// and the store is left unchanged.
		case "Logout.php": return st.user(r.get("id")) == null ? userError("用户名或密码错误") : xml(Store.el("user", Store.fields("status", "false")));
		case "Register.php": return register(r);
		case "open/callback.php": return callback(r);
		case "LotteryPush.php": return lottery();
		// An empty pushes table gives a fresh, unsaved Rec from last.
		case "Msgpush.php": return json(Store.jo(Store.fields("message", last("pushes").s("message"))));
		case "Rule.php": return rule();
		case "Displaylist.php": return deals(r, "tuan");
		case "Booking.php": return deals(r, "book");
		case "Couponlist.php": return coupons(r);
		case "ProductDetailList.php": return productDetailList(r);
		case "Favorite.php": return favorite(r);
		case "Couponfree.php": return couponFree(r);
		case "Payment.php": return payment(r);
		case "Productdetail.php": return productDetail(r);
		case "Productcomment.php": return productComment(r);
		// A partner_id asks for one merchant's detail; without it the request is the nearby list.
		case "NearPartnerList.php": return r.get("partner_id").isEmpty() ? near(r) : nearDetail(r.get("partner_id"));
		case "NeartqInfo.php": return neartq(r);
		case "Picycle.php": return picycle(r);
		case "Review.php": return review(r);
		case "PartnerErrorCheck.php": return errorCheck(r);
		case "PartnerJudge.php": return partnerJudge(r);
		// cmd=partner asks for the subcategory list; any other request tries to add a merchant.
		case "PartnerAdd.php": return "partner".equals(r.get("cmd")) ? subcats() : partnerAdd(r);
		case "Personcenter.php": return personCenter(r);
		case "Attention.php": return attention(r);
		case "AttentionParticulars.php": return people(r, true);
		case "FansParticulars.php": return people(r, false);
		case "PicParticulars.php": return picParticulars(r);
		case "Settings.php": return settings(r);
		case "UpAvatar.php": return upAvatar(r);
		case "ScoreParticulars.php": return scorePage(r);
		case "Mycoupon.php": return myCoupons(r);
		case "Myorder.php": return myOrders(r);
		case "Search.php": return search(r);
		case "Mypartner.php": return myPartners(r);
		case "Rankinglist.php": return ranking(r);
		case "CrashReport.php": return crash(r);
		default: return NOT_FOUND;
		}
	}

	/**
	 * The newest row of a table, or a new Rec that is not added to the store when the table is
	 * empty.
	 */
	static Rec last(String table) { List<Rec> l = st.rows(table); return l.isEmpty() ? new Rec() : l.get(l.size() - 1); }

	/**
	 * "" for an unknown user id, so pages simply print an empty name.
	 */
	static String nick(String uid) { Rec u = st.user(uid); return u == null ? "" : u.s("nickname"); }

	// ---- pictures ----
	static Reply upload(String name) {
		// A trailing "_s" names the small version, served from the same stored bytes: "abc_s"
		// looks up "abc".
		String key = name.endsWith("_s") ? name.substring(0, name.length() - 2) : name;
		byte[] b = st.uploads.get(key);
		if (b != null) return png(b);
		// Pictures listed in the data without uploaded bytes get a generated placeholder made from
		// the requested name; names that are neither are 404.
		return st.find("pictures", "name", key) != null ? png(st.placeholder(name)) : NOT_FOUND;
	}

	/** pic_upload.php: field Picture (+ user_id, partner_id) -> "1"; a merchant just added claims its picture by name. */
	static Reply picUpload(Req r) {
		if (r.file == null || r.file.length == 0) return text("0");
		String name = base(r.fileName), uid = r.get("user_id"), pid = r.get("partner_id");
		// When the file name reduces to nothing, a counter-based name such as "p" followed by
		// st.next() is used.
		if (name.isEmpty()) name = "p" + st.next();
		// Uploading again under the same name replaces the bytes.
		st.uploads.put(name, r.file);
		// partnerAdd stores a merchant's image as "/upload/<name>_s.png", so a merchant created
		// before its picture arrives is found here and fills in a missing user or partner id.
		Rec m = st.find("merchants", "image", "/upload/" + name + "_s.png");
		if (m != null) {
			if (uid.isEmpty()) uid = m.s("user_id");
			if (pid.isEmpty()) pid = m.s("id");
		}
		// Only the first upload under a name creates the picture row and awards 2 points; later
		// uploads under that name change only the bytes.
		if (st.find("pictures", "name", name) == null) {
			st.add("pictures", "name", name, "user_id", uid, "merchant_id", pid, "date", Store.now());
			if (st.user(uid) != null) st.addScore(uid, 2, "上传图片");
		}
		return text("1");
	}

	static Reply upAvatar(Req r) {
		Rec u = st.user(r.get("user_id"));
		if (u == null || r.file == null || r.file.length == 0) return json(Store.jo(Store.fields("message", "0")));
		// The name has no '_', so upload() never strips it, and the ".png" in the stored URL is
		// removed again when the URL is fetched; the previous avatar's bytes stay in uploads.
		String name = "a" + u.s("id") + "x" + st.next();
		st.uploads.put(name, r.file);
		u.put("img", "/upload/" + name + ".png");
		return json(Store.jo(Store.fields("message", "1")));
	}

	// ---- cities, account ----
	static Reply list(Req r) {
		StringBuilder b = new StringBuilder();
		String city = r.get("city_id");
		// zone=group takes precedence; otherwise a city_id lists that city's areas, and no city_id
		// lists all cities.
		if ("group".equals(r.get("zone")))
			for (Rec g : st.rows("groups")) b.append(Store.el("group", Store.fields("id", g.s("id"), "name", g.s("name"))));
		else if (!city.isEmpty())
			for (Rec a : st.all("areas", a -> a.s("city_id").equals(city))) b.append(Store.el("area", Store.fields("id", a.s("id"), "name", a.s("name"))));
		else
			for (Rec c : st.rows("cities")) b.append(Store.el("city", Store.fields("id", c.s("id"), "name", c.s("name"))));
		return xml(b.toString());
	}

	/** AccountHandler's user reply; degree is the whole points. */
	static Reply userReply(Rec u) {
		// score and degree both carry the raw point total; only callback sends a level in degree.
		int p = st.points(u.s("id"));
		return xml(Store.el("user", Store.fields("status", "true", "id", u.s("id"), "username", u.s("nickname"), "password", u.s("password"),
				"money", u.s("money"), "email", u.s("email"), "mobile", u.s("mobile"), "score", "" + p, "degree", "" + p)));
	}

	static Reply userError(String error) { return xml(Store.el("user", Store.fields("status", "false", "error", error))); }

	/**
	 * Fields that describe the request or the app user rather than the provider account; they are
	 * left out when the token is built from the remaining fields.
	 */
	static final Set<String> NOT_TOKEN = Set.of("do", "from", "username", "password", "email", "sim", "id");

	/** The provider account a request names: do plus its token fields (uid when given). "" when none. */
	static String token(Req r) {
		// With a uid the token is do plus uid, e.g. do=sina&uid=123 gives "sina:123"; otherwise
		// every other non-blank field goes into a TreeMap, whose sorted keys make the token
		// independent of parameter order, e.g. "tenc:{openid=x}".
		String d = r.get("do");
		if (d.isEmpty()) return "";
		if (!r.get("uid").isEmpty()) return d + ":" + r.get("uid");
		TreeMap<String, String> t = new TreeMap<>();
		r.p.forEach((k, v) -> { if (!NOT_TOKEN.contains(k) && !v.trim().isEmpty()) t.put(k, v.trim()); });
		return t.isEmpty() ? "" : d + ":" + t;
	}

	static void bind(Req r, Rec u) {
		String tok = token(r);
		if (tok.isEmpty()) return;
		// An earlier binding of the same provider account is removed first, so each token points
		// to the latest user; one user can still hold several tokens.
		st.rows("bindings").removeIf(b -> b.s("token").equals(tok));
		st.add("bindings", "token", tok, "do", r.get("do"), "user_id", u.s("id"));
	}

	static Rec byName(String name) {
		// Logins are compared case-insensitively and nicknames exactly; the first match in table
		// order wins, and an empty name never matches.
		for (Rec u : st.rows("users"))
			if (!name.isEmpty() && (name.equalsIgnoreCase(u.s("login")) || name.equals(u.s("nickname")))) return u;
		return null;
	}

	static Reply login(Req r) {
		Rec u = byName(r.get("username"));
		// The password is compared untrimmed, exactly as sent.
		if (u == null || !u.s("password").equals(r.p.getOrDefault("password", ""))) return userError("用户名或密码错误");
		bind(r, u);
		return userReply(u);
	}

	static Reply register(Req r) {
		String login = r.get("email"), nick = r.get("username"), pw = r.p.getOrDefault("password", "");
		// The checks run in order and the first failure is the reply: an empty email reports the
		// empty user name, and "abc" as password reports the length; byName tests the email
		// against both logins and nicknames.
		String err = login.isEmpty() ? "用户名不能为空" : nick.isEmpty() ? "昵称不能为空" : pw.length() < 6 ? "密码长度应为6—12位"
				: byName(login) != null ? "该邮箱已被注册" : byName(nick) != null ? "该昵称已被使用" : null;
		if (err != null) return userError(err);
		String id = st.newId("users");
		// email is filled only when the login contains '@'; otherwise it stays "" and settings may
		// set it later.
		Rec u = st.add("users", "id", id, "login", login, "nickname", nick, "password", pw, "email", login.contains("@") ? login : "",
				"gender", "M", "mobile", "", "money", "0.00", "address", "", "img", "", "sim", r.get("sim"));
		// A new account starts with 20 points.
		st.addScore(id, 20, "注册奖励");
		bind(r, u);
		return userReply(u);
	}

	static Reply callback(Req r) {
		String tok = token(r);
		// No token, no binding or a bound user who no longer exists all give status false.
		Rec b = tok.isEmpty() ? null : st.find("bindings", "token", tok), u = b == null ? null : st.user(b.s("user_id"));
		if (u == null) return json(Store.jo(Store.fields("status", "false")));
		int p = st.points(u.s("id"));
		// LoginActivity stores this degree as the level itself (AccountHandler levels the points it gets)
		return json(Store.jo(Store.fields("status", "true", "id", u.s("id"), "username", u.s("nickname"), "email", u.s("email"),
				"degree", "" + Store.level(p), "score", "" + p, "mobile", u.s("mobile"), "money", u.s("money"))));
	}

	static Reply lottery() {
		// The first deal marked lottery "1" in table order; with none, both fields are "".
		Rec d = st.find("deals", "lottery", "1");
		return json(Store.jo(Store.fields("team_id", d == null ? "" : d.s("id"), "title", d == null ? "" : d.s("summary"))));
	}

	static Reply rule() {
		return html("用户注册协议", "<p>一、注册用户须提供真实的电子邮箱，并妥善保管密码。</p><p>二、用户发表的点评、上传的图片须真实合法，不得侵犯他人权益。</p>"
				+ "<p>三、积分用于等级与排行，不可兑换现金。</p><p>四、团购与优惠券以商户实际提供为准。</p><p>五、本协议的解释权归本站所有。</p>");
	}

	static Reply client(Req r) {
		// Parameter r is the inviting user's id; an unknown id leaves out the invitation line.
		String who = nick(r.get("r"));
		return html("下载手机客户端", (who.isEmpty() ? "" : "<p>" + Store.escape(who) + " 邀请您使用手机客户端。</p>")
				+ "<p>搜索周边商户、团购与优惠券，随时随地省钱。</p><p>当前可用城市：" + st.rows("cities").size() + " 个，商户 " + st.rows("merchants").size() + " 家。</p>");
	}

	static Reply crash(Req r) {
		// Emptiness is tested on the trimmed report, but the report is stored untrimmed.
		if (r.get("report").isEmpty()) return text("0");
		st.add("crashes", "time", r.get("time"), "report", r.p.get("report"), "received", Store.now());
		System.out.println("crash report received (" + r.get("time") + ")");
		return text("1");
	}

	// ---- deals and coupons ----
	/** Empty, "0" and "null" (a null field the app sends) stand for all. */
	static boolean match(String value, String wanted) {
		// For example match("5", "0") and match("5", "5") are true, while match("5", "6") is
		// false.
		return wanted.isEmpty() || wanted.equals("0") || wanted.equals("null") || wanted.equals(value);
	}

	static boolean inPlace(Rec m, Req r) {
		// A deal or coupon whose merchant row is missing gets null here and is never listed.
		return m != null && match(m.s("city_id"), r.get("city_id")) && match(m.s("area_id"), r.get("area_id")) && match(m.s("pgroup_id"), r.get("pgroup_id"));
	}

	static <T> List<T> pageOf(List<T> l, Req r, int defSize) {
		// Pages are 1-based and the size is at least 1: pagesize=5&page=3 gives items 10 to 14,
		// and a page of 0 or "x" counts as 1; the result is a subList view of l.
		int size = Math.max(1, num(r.get("pagesize"), defSize)), from = (Math.max(1, num(r.get("page"), 1)) - 1) * size;
		return from >= l.size() ? List.of() : l.subList(from, Math.min(l.size(), from + size));
	}

	static String lists(List<Map<String, String>> rows) {
		StringBuilder b = new StringBuilder();
		for (Map<String, String> f : rows) b.append(Store.el("list", f));
		return b.toString();
	}

	/**
	 * kind separates group-buy deals ("tuan") from bookings ("book"); rows keep table order, and a
	 * page holds 5 by default.
	 */
	static Reply deals(Req r, String kind) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Rec d : st.rows("deals"))
			if (d.s("kind").equals(kind) && inPlace(st.find("merchants", "id", d.s("merchant_id")), r)) rows.add(st.dealFields(d));
		return xml(lists(pageOf(rows, r, 5)));
	}

	static Reply coupons(Req r) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Rec c : st.rows("coupons"))
			if (inPlace(st.find("merchants", "id", c.s("merchant_id")), r)) rows.add(st.couponFields(c));
		return xml(lists(pageOf(rows, r, 5)));
	}

	static Reply productDetailList(Req r) {
		Rec d = st.find("deals", "id", r.get("team_id"));
		// An unknown team_id gives an empty JSON object.
		return json(d == null ? "{}" : Store.jo(st.dealFields(d)));
	}

	static Reply neartq(Req r) {
		// mark=quan looks the id up among coupons; any other mark looks it up among deals.
		boolean quan = "quan".equals(r.get("mark"));
		Rec x = st.find(quan ? "coupons" : "deals", "id", r.get("team_id"));
		return xml(x == null ? "" : Store.el("list", quan ? st.couponFields(x) : st.dealFields(x)));
	}

	static Reply favorite(Req r) {
		// A team_id favourites a deal; without one, partner_id favourites a merchant.
		String uid = r.get("user_id"), tid = r.get("team_id"), pid = r.get("partner_id");
		String msg;
		if (st.user(uid) == null) msg = "请先登录";
		else if (tid.isEmpty() ? st.find("merchants", "id", pid) == null : st.find("deals", "id", tid) == null) msg = "收藏的对象不存在";
		else if (st.count("favorites", f -> f.s("user_id").equals(uid) && f.s("team_id").equals(tid) && (!tid.isEmpty() || f.s("merchant_id").equals(pid))) > 0)
			msg = "您已经收藏过了";
		else {
			// merchant_id is filled only for merchant favourites, which are what ranking cmd 1
			// counts.
			st.add("favorites", "user_id", uid, "merchant_id", tid.isEmpty() ? pid : "", "team_id", tid, "date", Store.now());
			msg = "收藏成功";
		}
		return json(Store.jo(Store.fields("message", msg)));
	}

	static Reply couponFree(Req r) {
		Rec c = st.find("coupons", "id", r.get("team_id"));
		String mobile = r.get("mobile"), msg;
		// The request must carry action=sms; user_id is not checked, so a coupon may be recorded
		// with an empty user id.
		if (!"sms".equals(r.get("action")) || c == null) msg = "优惠券不存在";
		else if (!mobile.matches("1\\d{10}")) msg = "手机号码格式不正确";
		else {
			st.add("mycoupons", "user_id", r.get("user_id"), "coupon_id", c.s("id"), "mobile", mobile, "date", Store.now());
			// Each coupon sent raises its taken count by one.
			c.put("now_number", "" + (c.i("now_number") + 1));
			msg = "优惠券已发送至" + mobile + "，请查收短信";
		}
		return json(Store.jo(Store.fields("msg", msg)));
	}

	// ---- pages ----
	static String money(double v) { return String.format("%.2f", v); }

	static Reply payment(Req r) {
		Rec u = st.user(r.get("user_id")), d = st.find("deals", "id", r.get("id"));
		if (d == null) return html("购买", "<p>团购不存在</p>");
		if (u == null) return html("购买", "<p>请先登录</p>");
		String msg = "";
		// A quantity that is not a number counts as 1.
		int qty = num(r.get("quantity"), 1);
		if ("pay".equals(r.get("do"))) {
			// The total is computed before the quantity is checked: team_price 9.9 with quantity 3
			// gives 29.70, which a balance of 20.00 cannot cover; a quantity of 0 or less fails.
			double total = qty * d.d("team_price");
			if (qty < 1) msg = "购买数量有误";
			else if (total > u.d("money")) msg = "余额不足，请先充值";
			else {
				u.put("money", money(u.d("money") - total));
				d.put("now_number", "" + (d.i("now_number") + qty));
				st.add("orders", "id", st.newId("orders"), "user_id", u.s("id"), "team_id", d.s("id"), "quantity", "" + qty, "total", money(total), "date", Store.now());
				msg = "购买成功，共支付 ¥" + money(total);
			}
		}
		// The page is built after any purchase, so it shows the new count and balance; its form
		// always posts quantity 1 back with do=pay.
		return html("购买", "<p>" + Store.escape(d.s("summary")) + "</p><p>团购价 ¥" + Store.escape(d.s("team_price")) + "，已有 " + d.s("now_number") + " 人购买</p>"
				+ "<p>账户余额 ¥" + Store.escape(u.s("money")) + "</p>" + (msg.isEmpty() ? "" : "<p id=\"msg\">" + Store.escape(msg) + "</p>")
				+ "<form action=\"Payment.php\" method=\"get\"><input type=\"hidden\" name=\"user_id\" value=\"" + u.s("id") + "\">"
				+ "<input type=\"hidden\" name=\"id\" value=\"" + d.s("id") + "\"><input type=\"hidden\" name=\"city_id\" value=\"" + Store.escape(r.get("city_id")) + "\">"
				+ "<input type=\"hidden\" name=\"do\" value=\"pay\">数量 <input name=\"quantity\" value=\"1\" size=\"3\"> <input type=\"submit\" value=\"确认购买\"></form>");
	}

	static Reply productDetail(Req r) {
		Rec d = st.find("deals", "id", r.get("team_id"));
		if (d == null) return html("团购详情", "<p>团购不存在</p>");
		Map<String, String> f = st.dealFields(d);
		// Counts reviews written about this deal; merchant reviews have an empty team_id and are
		// never counted here.
		int n = st.count("reviews", v -> v.s("team_id").equals(d.s("id")));
		return html("团购详情", "<img src=\"" + f.get("image") + "\" width=\"100%\"><p>" + Store.escape(f.get("summary")) + "</p><p>原价 ¥" + f.get("market_price")
				+ "，团购价 ¥" + f.get("team_price") + "，" + f.get("discount") + "，已有 " + f.get("now_number") + " 人购买</p><h4>本单详情</h4><p>"
				+ Store.escape(f.get("highlights")) + "</p><h4>特别提示</h4><p>" + Store.escape(f.get("tips")) + "</p><h4>商家信息</h4><p>" + Store.escape(f.get("shopname"))
				+ "<br>" + Store.escape(f.get("address")) + "<br>" + Store.escape(f.get("phone")) + "</p><p><a href=\"Productcomment.php?team_id=" + d.s("id") + "\">"
				+ n + " 条点评</a></p>");
	}

	/** What a review is about: the merchant partner_id, or with a team_id the deal or coupon it names. */
	static Rec about(String tid, String pid) {
		if (tid.isEmpty()) return st.find("merchants", "id", pid);
		Rec d = st.find("deals", "id", tid);
		// A team_id is tried as a deal id first, so a deal and a coupon that share an id resolve
		// to the deal.
		return d != null ? d : st.find("coupons", "id", tid);
	}

	static Reply productComment(Req r) {
		String tid = r.get("team_id"), pid = r.get("partner_id");
		Rec about = about(tid, pid);
		if (about == null) return html("点评", "<p>点评对象不存在</p>");
		StringBuilder b = new StringBuilder();
		// Merchant reviews are those with this merchant_id and no team_id.
		List<Rec> rs = st.all("reviews", v -> tid.isEmpty() ? v.s("merchant_id").equals(pid) && v.s("team_id").isEmpty() : v.s("team_id").equals(tid));
		// Walking backwards shows the newest review first.
		for (int n = rs.size() - 1; n >= 0; n--) {
			Rec v = rs.get(n);
			b.append("<div class=\"review\"><b>").append(Store.escape(nick(v.s("user_id")))).append("</b> ").append(Store.escape(v.s("date")))
					.append("<br>评分 ").append(v.s("enjoy")).append(v.s("avgprice").isEmpty() ? "" : "，人均 ¥" + Store.escape(v.s("avgprice")))
					.append("<p>").append(Store.escape(v.s("content"))).append("</p></div>");
		}
		// Merchants and coupons have a title; deals use their summary instead.
		return html((about.s("title").isEmpty() ? about.s("summary") : about.s("title")) + " 的点评", rs.isEmpty() ? "<p>暂无点评</p>" : b.toString());
	}

	static Reply scorePage(Req r) {
		Rec u = st.user(r.get("user_id"));
		if (u == null) return html("积分明细", "<p>用户不存在</p>");
		StringBuilder b = new StringBuilder("<p>总积分 " + st.points(u.s("id")) + "，等级 " + Store.level(st.points(u.s("id"))) + " 级</p><table>");
		// Entries appear in the order they were recorded.
		for (Rec s : st.all("scores", s -> s.s("user_id").equals(u.s("id"))))
			b.append("<tr><td>").append(Store.escape(s.s("date"))).append("</td><td>").append(Store.escape(s.s("reason"))).append("</td><td>+").append(s.s("points")).append("</td></tr>");
		return html(u.s("nickname") + " 的积分明细", b.append("</table>").toString());
	}

	static Reply myCoupons(Req r) {
		String uid = r.get("user_id");
		if (st.user(uid) == null) return html("我的优惠券", "<p>请先登录</p>");
		StringBuilder b = new StringBuilder();
		for (Rec mc : st.all("mycoupons", x -> x.s("user_id").equals(uid))) {
			Rec c = st.find("coupons", "id", mc.s("coupon_id"));
			if (c == null) continue;
			b.append("<div class=\"coupon\"><b>").append(Store.escape(c.s("title"))).append("</b><br>有效期至 ").append(Store.escape(c.s("grace_period")))
					.append("<br>已发送至 ").append(Store.escape(mc.s("mobile"))).append("，").append(Store.escape(mc.s("date"))).append("</div>");
		}
		return html("我的优惠券", b.length() == 0 ? "<p>暂无优惠券</p>" : b.toString());
	}

	static Reply myOrders(Req r) {
		String uid = r.get("user_id");
		if (st.user(uid) == null) return html("我的订单", "<p>请先登录</p>");
		StringBuilder b = new StringBuilder();
		for (Rec o : st.all("orders", x -> x.s("user_id").equals(uid))) {
			Rec d = st.find("deals", "id", o.s("team_id"));
			b.append("<div class=\"order\">订单 ").append(o.s("id")).append("：").append(Store.escape(d == null ? "" : d.s("summary"))).append("<br>数量 ")
					.append(o.s("quantity")).append("，金额 ¥").append(Store.escape(o.s("total"))).append("，").append(Store.escape(o.s("date"))).append("</div>");
		}
		return html("我的订单", b.length() == 0 ? "<p>暂无订单</p>" : b.toString());
	}

	// ---- merchants ----
	/** "lon,lat" (the app keeps longitude first; swapped when the first number can't be a longitude here). */
	static double[] latLon(String s) {
		String[] v = s.split(",");
		if (v.length != 2) return null;
		try {
			double a = Double.parseDouble(v[0].trim()), b = Double.parseDouble(v[1].trim());
			return Math.abs(a) >= Math.abs(b) ? new double[] { b, a } : new double[] { a, b };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The request's position, else the centre of the city (Beijing when unknown). */
	static double[] origin(Req r, String cityId) {
		double[] o = latLon(r.get("latlon"));
		if (o != null) return o;
		Rec c = st.find("cities", "id", cityId);
		// An unknown city id falls back to city 16's row.
		if (c == null) c = st.find("cities", "id", "16");
		return new double[] { c.d("lat"), c.d("lon") };
	}

	/**
	 * merchantRow's distance field, parsed as a whole number.
	 */
	static final Comparator<Map<String, String>> BY_DISTANCE = Comparator.comparingLong(f -> Long.parseLong(f.get("distance")));

	static Reply near(Req r) {
		double[] o = origin(r, r.get("city_id"));
		// The range filter applies only when the request carried its own position, not when the
		// city centre stands in for it.
		boolean located = latLon(r.get("latlon")) != null;
		// rng of 0, or none given, means no distance limit.
		int rng = num(r.get("rng"), 0);
		String where = r.get("where");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Rec m : st.rows("merchants")) {
			if (!match(m.s("city_id"), r.get("city_id")) || !match(m.s("pgroup_id"), r.get("pgroup_id"))) continue;
			Map<String, String> f = st.merchantRow(m, o[0], o[1]);
			if (located && rng > 0 && Long.parseLong(f.get("distance")) > rng) continue;
			if (where.equals("parking") && (m.s("parking").isEmpty() || m.s("parking").equals("0"))) continue;
			if (where.equals("favorable") && f.get("tuan").equals("0") && f.get("quan").equals("0")) continue;
			if (where.equals("hours") && !m.s("allhours").equals("1")) continue;
			rows.add(f);
		}
		// avgsort orders by star, highest first, and then by distance; otherwise rows are ordered
		// by distance alone; List.sort is stable, so ties keep table order.
		rows.sort(r.get("order").startsWith("avgsort")
				? Comparator.comparingInt((Map<String, String> f) -> -Integer.parseInt(f.get("star"))).thenComparing(BY_DISTANCE) : BY_DISTANCE);
		return xml(lists(pageOf(rows, r, 5)));
	}

	/** NearHandler(1): the merchant's detail and its latest review. */
	static Reply nearDetail(String pid) {
		Rec m = st.find("merchants", "id", pid);
		if (m == null) return xml("");
		Map<String, String> f = Store.fields("taste", m.s("taste"), "service", m.s("service"), "environment", m.s("environment"), "address", m.s("address"),
				"tel", m.s("tel"), "description", m.s("description"));
		Rec v = null;
		// The loop keeps the last matching row, which is the newest review of the merchant itself.
		for (Rec x : st.rows("reviews")) if (x.s("merchant_id").equals(pid) && x.s("team_id").isEmpty()) v = x;
		if (v != null) f.putAll(Store.fields("content", v.s("content"), "username", nick(v.s("user_id")), "posttime", v.s("date")));
		f.putAll(Store.fields("finer", m.s("finer"), "hours", m.s("hours"), "route", m.s("route"), "parking", m.s("parking"), "pgroup_id", m.s("pgroup_id")));
		return xml(Store.el("list", f));
	}

	static Reply search(Req r) {
		// Every whitespace-separated word must occur, case-sensitively, in the title, category or
		// group name; keywords are trimmed by get, so leading spaces add no empty word, and empty
		// keywords return nothing.
		String[] words = r.get("keywords").split("\\s+");
		List<Map<String, String>> rows = new ArrayList<>();
		if (!r.get("keywords").isEmpty())
			for (Rec m : st.rows("merchants")) {
				String hay = m.s("title") + " " + st.category(m) + " " + st.groupName(m.s("pgroup_id"));
				if (match(m.s("city_id"), r.get("city_id")) && Arrays.stream(words).allMatch(hay::contains)) {
					// Without a latlon each merchant is measured from the centre of its own city.
					double[] o = origin(r, m.s("city_id"));
					rows.add(st.merchantRow(m, o[0], o[1]));
				}
			}
		rows.sort(BY_DISTANCE);
		return xml(lists(pageOf(rows, r, 20)));
	}

	static Reply myPartners(Req r) {
		List<Map<String, String>> rows = new ArrayList<>();
		// An empty user_id never matches; add(0, …) reverses table order so the latest merchant
		// comes first, and the list is not paged.
		for (Rec m : st.all("merchants", m -> !m.s("user_id").isEmpty() && m.s("user_id").equals(r.get("user_id")))) {
			double[] o = origin(r, m.s("city_id"));
			rows.add(0, st.merchantRow(m, o[0], o[1]));
		}
		return xml(lists(rows));
	}

	static Reply picycle(Req r) {
		String pid = r.get("partner_id");
		Rec m = st.find("merchants", "id", pid);
		if (m == null) return json("[]");
		// Insertion order keeps the merchant's own image first and drops a URL that is already
		// present.
		Set<String> urls = new LinkedHashSet<>();
		if (!m.s("image").isEmpty()) urls.add(Store.url(m.s("image")));
		for (Rec p : st.all("pictures", p -> p.s("merchant_id").equals(pid))) urls.add(Store.BASE + "/upload/" + p.s("name") + "_s.png");
		List<String> items = new ArrayList<>();
		// Each URL becomes a one-element JSON array.
		for (String u : urls) items.add("[" + Store.quote(u) + "]");
		return json(Store.ja(items));
	}

	static Reply review(Req r) {
		String uid = r.get("user_id"), tid = r.get("team_id"), pid = r.get("partner_id");
		String msg;
		if (st.user(uid) == null) msg = "请先登录";
		else if (r.get("content").isEmpty()) msg = "请输入点评内容";
		else if (about(tid, pid) == null) msg = "点评的对象不存在";
		else {
			// Deal and coupon reviews store an empty merchant_id, so merchant counts and merchant
			// rankings see only reviews of the merchant itself.
			st.add("reviews", "id", st.newId("reviews"), "user_id", uid, "merchant_id", tid.isEmpty() ? pid : "", "team_id", tid, "enjoy", r.get("enjoy"),
					"taste", r.get("taste"), "service", r.get("service"), "environment", r.get("environment"), "worth", r.get("worth"),
					"avgprice", r.get("avgprice"), "content", r.p.get("content").trim(), "date", Store.now());
			st.addScore(uid, 2, tid.isEmpty() ? "点评商户" : "点评团购");
			msg = "点评成功，获得2积分";
		}
		return json(Store.jo(Store.fields("message", msg)));
	}

	static Reply errorCheck(Req r) {
		String pid = r.get("partner_id");
		// An empty partner_id or "null" skips the merchant check, so general feedback is accepted.
		String[] res = r.get("content").isEmpty() || r.get("contact_way").isEmpty() ? new String[] { "NO", "意见内容或联系方式不能为空！" }
				: !pid.isEmpty() && !pid.equals("null") && st.find("merchants", "id", pid) == null ? new String[] { "NO", "商户不存在" }
				: new String[] { "YES", "提交成功，感谢您的反馈" };
		// Only accepted feedback is stored.
		if (res[0].equals("YES"))
			st.add("corrections", "user_id", r.get("user_id"), "partner_id", pid, "content", r.get("content"), "contact_way", r.get("contact_way"), "date", Store.now());
		return json(Store.jo(Store.fields("status", res[0], "message", res[1])));
	}

	static Rec sameName(String name, String city) {
		// Titles must match exactly; an empty, "0" or "null" city checks against every city.
		for (Rec m : st.rows("merchants")) if (m.s("title").equals(name) && match(m.s("city_id"), city)) return m;
		return null;
	}

	static Reply partnerJudge(Req r) {
		String name = r.get("name");
		String[] res = name.isEmpty() ? new String[] { "0", "请填写商户名称" }
				: sameName(name, r.get("city_id")) != null ? new String[] { "0", "该商户已存在" } : new String[] { "1", "该商户可以添加" };
		return json(Store.jo(Store.fields("status", res[0], "message", res[1])));
	}

	static Reply subcats() {
		List<String> items = new ArrayList<>();
		for (Rec s : st.rows("subcats")) items.add(Store.jo(Store.fields("pid", s.s("pid"), "name", s.s("name"), "sid", s.s("sid"))));
		return json(Store.ja(items));
	}

	static Reply partnerAdd(Req r) {
		String uid = r.get("user_id"), name = r.get("sname"), city = r.get("a_c");
		if (st.user(uid) == null) return text("请先登录");
		if (name.isEmpty()) return text("请填写商户名称");
		if (sameName(name, city) != null) return text("该商户已存在");
		// This page sends latlng, not latlon; without a valid one the city centre is used.
		double[] o = latLon(r.get("latlng"));
		if (o == null) o = origin(r, city);
		String pic = r.get("imgname").isEmpty() ? "" : base(r.get("imgname")), id = st.newId("merchants");
		st.add("merchants", "id", id, "city_id", city, "area_id", r.get("a_c_s"), "pgroup_id", r.get("p_c"), "sid", r.get("p_c_s"), "title", name,
				"lat", "" + o[0], "lon", "" + o[1], "avgprice", r.get("avgprice"), "star", "0", "taste", "0", "service", "0", "environment", "0",
				"tel", r.get("tel"), "address", r.get("address"), "description", r.get("description"), "finer", "", "hours", "", "route", "",
				"parking", "0", "allhours", "0", "image", pic.isEmpty() ? "" : "/upload/" + pic + "_s.png", "user_id", uid, "status", "0");
		// The reverse of picUpload's claim: a picture uploaded before the merchant existed is
		// linked now, so either order joins the two.
		Rec p = st.find("pictures", "name", pic);
		if (p != null) {
			// A picture uploaded without a user is credited to the merchant's creator, with its 2
			// points.
			if (p.s("user_id").isEmpty()) { p.put("user_id", uid); st.addScore(uid, 2, "上传图片"); }
			if (p.s("merchant_id").isEmpty()) p.put("merchant_id", id);
		}
		// Each merchant added is worth 3 points.
		st.addScore(uid, 3, "添加商户");
		return text("商户添加成功，请等待审核");
	}

	// ---- members ----
	static Reply personCenter(Req r) {
		// An empty other_id shows the caller's own page.
		String me = r.get("user_id"), who = r.get("other_id").isEmpty() ? me : r.get("other_id");
		Rec u = st.user(who);
		if (u == null) return NOT_FOUND;
		// degree holds the raw points, as in userReply; acount counts whom the user follows,
		// fcount the followers, and status tells whether the caller follows this user.
		return json(Store.jo(Store.fields("money", u.s("money"), "score", "" + st.points(who), "degree", "" + st.points(who),
				"acount", "" + st.count("follows", f -> f.s("user_id").equals(who)), "fcount", "" + st.count("follows", f -> f.s("other_id").equals(who)),
				"pcount", "" + st.count("pictures", p -> p.s("user_id").equals(who)), "rcount", "" + st.count("reviews", v -> v.s("user_id").equals(who)),
				"scount", "" + st.count("merchants", m -> m.s("user_id").equals(who)), "address", u.s("address"), "email", u.s("email"),
				"img", Store.url(u.s("img")), "gender", u.s("gender"), "status", st.follows(me, who) ? "1" : "0", "username", u.s("nickname"))));
	}

	static Reply attention(Req r) {
		String me = r.get("user_id"), other = r.get("other_id");
		if (st.user(me) == null || st.user(other) == null || me.equals(other)) return json(Store.jo(Store.fields("message", "0")));
		// Toggles: removeIf returns true when an existing follow was removed, and only otherwise
		// is a new one added; following oneself is refused above.
		if (!st.rows("follows").removeIf(f -> f.s("user_id").equals(me) && f.s("other_id").equals(other))) st.add("follows", "user_id", me, "other_id", other);
		return json(Store.jo(Store.fields("message", "1")));
	}

	/** Whom other_id follows (or who follows other_id), each with whether user_id follows them. */
	static Reply people(Req r, boolean following) {
		// An empty other_id lists the caller's own follows or followers.
		String me = r.get("user_id"), who = r.get("other_id").isEmpty() ? me : r.get("other_id");
		List<String> items = new ArrayList<>();
		for (Rec f : st.rows("follows")) {
			String id = following ? (f.s("user_id").equals(who) ? f.s("other_id") : null) : (f.s("other_id").equals(who) ? f.s("user_id") : null);
			// Follows whose user no longer exists are skipped.
			Rec u = id == null ? null : st.user(id);
			if (u != null)
				items.add(Store.jo(Store.fields("id", id, "name", u.s("nickname"), "image", Store.url(u.s("img")), "status", st.follows(me, id) ? "1" : "0")));
		}
		return json(Store.ja(items));
	}

	static Reply picParticulars(Req r) {
		List<String> items = new ArrayList<>();
		for (Rec p : st.all("pictures", p -> p.s("user_id").equals(r.get("user_id")))) {
			// add(0, …) puts the newest picture first; a picture with no known merchant gets a
			// generic name.
			Rec m = st.find("merchants", "id", p.s("merchant_id"));
			items.add(0, Store.jo(Store.fields("name", m == null ? "我的图片" : m.s("title"), "image", Store.BASE + "/upload/" + p.s("name") + "_s.png", "date", p.s("date"))));
		}
		return json(Store.ja(items));
	}

	static Reply settings(Req r) {
		Rec u = st.user(r.get("user_id"));
		String name = r.get("username"), email = r.get("email"), g = r.get("gender");
		// The checks run in order; an email can only be set while the account has none, and byName
		// also matches nicknames, so an email equal to another user's nickname is refused.
		String err = u == null ? "用户不存在" : name.isEmpty() ? "昵称不能为空" : byName(name) != null && byName(name) != u ? "该昵称已被使用"
				: !email.isEmpty() && !email.equals(u.s("email")) && !u.s("email").isEmpty() ? "邮箱不能修改"
				: !email.isEmpty() && !email.equals(u.s("email")) && byName(email) != null && byName(email) != u ? "该邮箱已被使用" : null;
		if (err == null) {
			u.put("nickname", name);
			// Any gender other than M or F leaves the stored one as it is.
			if (g.equals("M") || g.equals("F")) u.put("gender", g);
			// The email is written only while the stored one is empty, so a saved email never
			// changes here.
			if (u.s("email").isEmpty()) u.put("email", email);
		}
		// The reply is a JSON array holding one object.
		return json(Store.ja(List.of(Store.jo(Store.fields("msg", err == null ? "修改成功" : err, "status", err == null ? "1" : "0")))));
	}

	static Reply ranking(Req r) {
		String cmd = r.get("cmd");
		List<Map<String, String>> rows = new ArrayList<>();
		// cmd 1 ranks merchants by favourites, cmd 2 by reviews, and both need a known city_id.
		if (cmd.equals("1") || cmd.equals("2")) {
			if (st.find("cities", "id", r.get("city_id")) == null) return NOT_FOUND;
			for (Rec m : st.all("merchants", m -> match(m.s("city_id"), r.get("city_id")))) {
				int n = cmd.equals("1") ? st.count("favorites", f -> f.s("merchant_id").equals(m.s("id"))) : st.count("reviews", v -> v.s("merchant_id").equals(m.s("id")));
				if (n == 0) continue;
				// Measuring from the merchant's own position makes distance zero; only the other
				// fields are copied.
				Map<String, String> f = st.merchantRow(m, m.d("lat"), m.d("lon"));
				rows.add(Store.fields("title", f.get("title"), "star", f.get("star"), "num", "" + n, "id", f.get("id"), "tuan", f.get("tuan"), "quan", f.get("quan"),
						"avgprice", f.get("avgprice"), "image", f.get("image"), "qname", f.get("qname"), "tname", f.get("tname")));
			}
		} else {
			// cmd 3 ranks users by points, cmd 4 by pictures, and any other cmd by reviews.
			Function<String, Integer> score = cmd.equals("3") ? st::points
					: cmd.equals("4") ? id -> st.count("pictures", p -> p.s("user_id").equals(id)) : id -> st.count("reviews", v -> v.s("user_id").equals(id));
			for (Rec u : st.rows("users")) {
				int n = score.apply(u.s("id"));
				// Only users with a positive count are listed, under "degree" for points and under
				// "num" otherwise.
				if (n > 0) rows.add(Store.fields("name", u.s("nickname"), cmd.equals("3") ? "degree" : "num", "" + n, "id", u.s("id"), "image", Store.url(u.s("img"))));
			}
		}
		// Highest count first, and ties by star, highest first; user rows have no star and count
		// as 0.
		rows.sort(Comparator.comparingInt((Map<String, String> f) -> -Integer.parseInt(f.getOrDefault("num", f.getOrDefault("degree", "0"))))
				.thenComparingInt(f -> -num(f.getOrDefault("star", "0"), 0)));
		List<String> items = new ArrayList<>();
		// At most the top 20 rows are returned.
		for (Map<String, String> f : rows.subList(0, Math.min(20, rows.size()))) items.add(Store.jo(f));
		return json(Store.ja(items));
	}
}
