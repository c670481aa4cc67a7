/*
 * Test stand-in for the servers the app calls: the Defy content and member API
 * (api.contenthost.dev / .com), the image cropper and image hosts, the media host, the articles
 * hub (videos.example), the article body host (video.publisher.example), the public site
 * (www.smosh.com: DeepLinkUri headers) and the DV SDK bootstrap/visit/event host
 * (tps.valsalor.com), and Facebook's Graph API and the Twitter API (SocialStandIn). Loopback
 * only: port 80 (HTTP) and 443 (TLS, with a certificate made at start and trusted in this JVM). Host names reach it through stubs/server/hosts
 * (-Djdk.net.hosts.file). Data: stubs/server/content.json (-Dstandin.data overrides).
 */
package com.smosh.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServers {

	/** Host names served; the TLS certificate names each of them. */
	public static final String[] HOSTS = {"api.contenthost.dev", "api.contenthost.com", "qa-api.contenthost.com",
			"img.contenthost.com", "images.contenthost.com", "media.contenthost.dev", "videos.example",
			"video.publisher.example", "tps.valsalor.com", "www.smosh.com", SocialStandIn.FACEBOOK, SocialStandIn.TWITTER};

	/**
	 * Shared state lives in System properties as JDK types only, so copies of this class loaded
	 * by other class loaders (one Robolectric sandbox per test class) see the same running
	 * servers and the same records.
	 */
	private static final String REGISTRY = "standin.servers.registry";

	private StandInServers() {
	}

	/** Starts both servers once per JVM (later calls do nothing). */
	public static synchronized void start() {
		if (registry().containsKey("stop")) {
			return;
		}
		try {
			File data = new File(System.getProperty("standin.data", "stubs/server/content.json"));
			JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()),
					StandardCharsets.UTF_8)).getAsJsonObject();
			MemberApi member = new MemberApi(root);
			final Router router = new Router(new ContentApi(root), member, new DvsdkStandIn(root), new SocialStandIn(root));
			registry().put("subscribe", (BiConsumer<String, String>) member::setSubscription);
			SSLContext tls = makeTls();
			// Listens where the hosts file (the setting) sends the app's hosts.
			InetAddress loopback = InetAddress.getByName(HOSTS[0]);
			final ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "StandInServer");
				t.setDaemon(true);
				return t;
			});
			final HttpServer http = HttpServer.create(new InetSocketAddress(loopback,
					Integer.getInteger("standin.httpPort", 80)), 50);
			for (HttpServer s : new HttpServer[] {http}) {
				s.createContext("/", router);
				s.setExecutor(pool);
				s.start();
			}
			// TLS ends in a front that hands each request on to the HTTP server (see TlsFront).
			final TlsFront https = new TlsFront(tls, loopback, Integer.getInteger("standin.httpsPort", 443),
					http.getAddress(), pool);
			registry().put("stop", (Runnable) () -> {
				http.stop(0);
				https.stop();
				pool.shutdownNow();
			});
		}
		catch (Exception e) {
			throw new IllegalStateException("Stand-in servers did not start", e);
		}
	}

	public static synchronized void stop() {
		Object stop = registry().remove("stop");
		if (stop != null) {
			((Runnable) stop).run();
		}
	}

	public static boolean isRunning() {
		return registry().containsKey("stop");
	}

	/**
	 * What the servers recorded under a kind, oldest first: "pixel.session", "pixel.content",
	 * "pixel.subscription", "pixel.funnel", "notifications", "login", "register", "session", "reset",
	 * "favorite.add", "favorite.delete", "history.delete", "comment", "vote", "dv.bootstrap",
	 * "dv.visit", "dv.event", "twitter.follow", "request" (every request: method, host, path, query,
	 * countryCode header). Each record
	 * holds the request's parameters plus "host", "path" and, where known, "memberId".
	 */
	public static List<Map<String, String>> recorded(String kind) {
		List<Map<String, String>> all = records();
		List<Map<String, String>> result = new ArrayList<>();
		synchronized (all) {
			for (Map<String, String> r : all) {
				if (kind == null || kind.equals(r.get("kind"))) {
					result.add(Collections.unmodifiableMap(new LinkedHashMap<>(r)));
				}
			}
		}
		return result;
	}

	/**
	 * A server failing: from now on every request whose path and query contain one of the given
	 * texts (for example "uri=music") is answered 503; called with none, all answer again.
	 */
	public static void failRequests(String... texts) {
		registry().put("fail", new ArrayList<>(java.util.Arrays.asList(texts)));
	}

	/**
	 * A test's own call, and only a test's: the account subscribes (plan 10) until the end date
	 * ("yyyy-MM-ddTHH:mm:ss", GMT); with none it is a registered member again. No account of
	 * content.json is a subscriber.
	 */
	@SuppressWarnings("unchecked")
	public static void setSubscription(String username, String endDate) {
		((BiConsumer<String, String>) registry().get("subscribe")).accept(username, endDate);
	}

	/** Forgets what was recorded (the data changed by requests stays). */
	public static void clearRecorded() {
		records().clear();
	}

	static void record(String kind, Map<String, String> values) {
		Map<String, String> r = new LinkedHashMap<>();
		r.put("kind", kind);
		r.putAll(values);
		records().add(r);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> records() {
		return (List<Map<String, String>>) registry().computeIfAbsent("records",
				k -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> registry() {
		synchronized (System.getProperties()) {
			Object m = System.getProperties().get(REGISTRY);
			if (m == null) {
				m = new ConcurrentHashMap<String, Object>();
				System.getProperties().put(REGISTRY, m);
			}
			return (Map<String, Object>) m;
		}
	}

	/**
	 * A self-signed certificate for all HOSTS (made with the JDK's keytool), trusted by this JVM:
	 * default SSLContext, HttpsURLConnection, and javax.net.ssl.trustStore (which fresh
	 * SSLContexts, such as Apache HttpClient's, read) = the JDK's CA certificates plus this one.
	 */
	private static SSLContext makeTls() throws Exception {
		File dir = Files.createTempDirectory("standin-tls").toFile();
		File keys = new File(dir, "server.p12");
		char[] pass = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
		StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
		for (String h : HOSTS) {
			san.append(",dns:").append(h);
		}
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=api.contenthost.com, O=Stand-in", "-ext", san.toString(),
				"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", new String(pass),
				"-keypass", new String(pass)).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(p.getInputStream(), out);
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			ks.load(in, pass);
		}
		Certificate cert = ks.getCertificate("standin");

		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
		if (cacerts.isFile()) {
			KeyStore ca = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(cacerts)) {
				ca.load(in, null);
			}
			for (Enumeration<String> e = ca.aliases(); e.hasMoreElements();) {
				String a = e.nextElement();
				if (ca.isCertificateEntry(a)) {
					trust.setCertificateEntry(a, ca.getCertificate(a));
				}
			}
		}
		trust.setCertificateEntry("standin", cert);
		File trustFile = new File(dir, "trust.p12");
		try (OutputStream o = new FileOutputStream(trustFile)) {
			trust.store(o, pass);
		}
		System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.trustStorePassword", new String(pass));

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		return ctx;
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}

	/** One request: its parts decoded, and the answer being built. */
	static final class Req {
		final String method, host, path, rawQuery;
		final Map<String, String> query, form;
		final JsonObject json;
		final HttpExchange ex;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
			path = ex.getRequestURI().getRawPath();
			rawQuery = ex.getRequestURI().getRawQuery();
			query = parseForm(rawQuery);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(ex.getRequestBody(), body);
			String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			JsonObject j = null;
			Map<String, String> f = new LinkedHashMap<>();
			if (type.contains("json") || text.trim().startsWith("{")) {
				try {
					JsonElement e = JsonParser.parseString(text);
					j = e.isJsonObject() ? e.getAsJsonObject() : null;
				}
				catch (RuntimeException ignored) {
					// not JSON after all: read as a form
				}
			}
			if (j == null && !text.isEmpty()) {
				f = parseForm(text);
			}
			json = j == null ? new JsonObject() : j;
			form = f;
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		/** A parameter from the JSON body, the form body or the query, in that order. */
		String param(String name) {
			if (json.has(name) && !json.get(name).isJsonNull()) {
				return json.get(name).getAsString();
			}
			return form.containsKey(name) ? form.get(name) : query.get(name);
		}

		int intParam(String name, int dflt) {
			try {
				String v = param(name);
				return v == null || v.isEmpty() ? dflt : Integer.parseInt(v.trim());
			}
			catch (NumberFormatException e) {
				return dflt;
			}
		}

		Map<String, String> values() {
			Map<String, String> m = new LinkedHashMap<>(query);
			m.putAll(form);
			for (Map.Entry<String, JsonElement> e : json.entrySet()) {
				m.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
			}
			m.put("host", host);
			m.put("path", path);
			return m;
		}

		void header(String name, String value) {
			ex.getResponseHeaders().set(name, value);
		}

		void send(int status, String type, byte[] body) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		}

		void json(JsonElement body) throws IOException {
			send(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
		}

		/** The API envelope {"success":1,"data":...,"messages":[]}; extra members go beside data. */
		void ok(JsonElement data, Object... extra) throws IOException {
			JsonObject o = new JsonObject();
			o.addProperty("success", 1);
			if (data != null) {
				o.add("data", data);
			}
			for (int i = 0; i + 1 < extra.length; i += 2) {
				o.add((String) extra[i], Json.of(extra[i + 1]));
			}
			o.add("messages", new com.google.gson.JsonArray());
			json(o);
		}

		/** {"success":0,"messages":[{"code":..,"text":..}]} */
		void fail(int code, String text) throws IOException {
			JsonObject o = new JsonObject();
			o.addProperty("success", 0);
			JsonObject m = new JsonObject();
			m.addProperty("code", code);
			m.addProperty("text", text);
			com.google.gson.JsonArray a = new com.google.gson.JsonArray();
			a.add(m);
			o.add("messages", a);
			json(o);
		}
	}

	static Map<String, String> parseForm(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null) {
			return m;
		}
		for (String part : s.split("&")) {
			if (part.isEmpty()) {
				continue;
			}
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq);
			String v = eq < 0 ? "" : part.substring(eq + 1);
			try {
				k = URLDecoder.decode(k, "UTF-8");
				v = URLDecoder.decode(v, "UTF-8");
			}
			catch (Exception ignored) {
				// kept as sent
			}
			// the DV SDK sends "mobinit.json??apikey=": its first name starts with '?'
			m.put(k.startsWith("?") ? k.substring(1) : k, v);
		}
		return m;
	}

	/** A PNG of one colour (derived from the seed text) and the given size. */
	static byte[] png(int w, int h, String seed) {
		int c = seed.hashCode();
		byte[] raw = new byte[(w * 3 + 1) * h];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (c >> 16);
				raw[i++] = (byte) (c >> 8);
				raw[i++] = (byte) (c | 0x40);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
		byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int n = data.length;
		out.write(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
		out.write(t, 0, 4);
		out.write(data, 0, n);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long v = crc.getValue();
		out.write(new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v}, 0, 4);
	}

	/** The smallest transparent GIF: the answer to pixels and events. */
	static final byte[] GIF = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

	/** Sends each request to the part that serves its host. */
	private static final class Router implements HttpHandler {
		private final ContentApi content;
		private final MemberApi member;
		private final DvsdkStandIn dv;
		private final SocialStandIn social;

		Router(ContentApi content, MemberApi member, DvsdkStandIn dv, SocialStandIn social) {
			this.content = content;
			this.member = member;
			this.dv = dv;
			this.social = social;
			member.content = content;
			content.member = member;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				Req r = new Req(ex);
				Map<String, String> line = new LinkedHashMap<>();
				line.put("method", r.method);
				line.put("host", r.host);
				line.put("path", r.path);
				line.put("query", r.rawQuery == null ? "" : r.rawQuery);
				line.put("countryCode", String.valueOf(r.header("X-Defy-CountryCode")));
				line.put("id", String.valueOf(r.param("id")));
				record("request", line);
				for (Object text : (List<?>) registry().getOrDefault("fail", Collections.emptyList())) {
					if ((r.path + "?" + line.get("query")).contains((String) text)) {
						r.send(503, "text/plain", "Failing on purpose".getBytes(StandardCharsets.UTF_8));
						return;
					}
				}
				boolean done;
				if (r.host.startsWith("tps.")) {
					done = dv.handle(r);
				}
				else if (SocialStandIn.serves(r.host)) {
					done = social.handle(r);
				}
				else if (r.host.startsWith("api.") || r.host.startsWith("qa-api.")) {
					done = member.handle(r) || content.handleApi(r);
				}
				else {
					done = content.handleOther(r);
				}
				if (!done) {
					r.send(404, "text/plain", ("No stand-in for " + r.host + r.path).getBytes(StandardCharsets.UTF_8));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(500, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		}
	}
}
