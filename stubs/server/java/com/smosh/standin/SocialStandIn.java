/*
 * Stand-in for the social hosts the About Us page calls: Facebook's Graph API
 * (graph.facebook.com/{page}?access_token={app id}|{secret}: the page's "likes") and the Twitter
 * API that twitter4j calls (api.twitter.com): OAuth 1.0a request token, authorize (answers as if
 * the person granted access: a redirect to the callback with a verifier), access token,
 * account/settings, users/show (followers_count) and friendships/create (records "twitter.follow"
 * and counts the new follower). Data: "social" in content.json (test code; see StandInServers).
 */
package com.smosh.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SocialStandIn {
	static final String FACEBOOK = "graph.facebook.com", TWITTER = "api.twitter.com";

	private final Map<String, JsonObject> pages = new HashMap<>(), users = new HashMap<>();
	/** Request token -> {secret, callback, verifier}; access token -> {secret, screen name}. */
	private final Map<String, String[]> requestTokens = new HashMap<>(), accessTokens = new HashMap<>();
	private final AtomicInteger counter = new AtomicInteger();

	SocialStandIn(JsonObject root) {
		JsonObject social = root.has("social") ? root.getAsJsonObject("social") : new JsonObject();
		for (JsonElement e : Json.arr(social, "facebook")) {
			pages.put(Json.str(e.getAsJsonObject(), "name", "").toLowerCase(), e.getAsJsonObject().deepCopy());
		}
		for (JsonElement e : Json.arr(social, "twitter")) {
			users.put(Json.str(e.getAsJsonObject(), "screen_name", "").toLowerCase(), e.getAsJsonObject().deepCopy());
		}
	}

	static boolean serves(String host) {
		return FACEBOOK.equals(host) || TWITTER.equals(host);
	}

	synchronized boolean handle(StandInServers.Req r) throws IOException {
		return FACEBOOK.equals(r.host) ? facebook(r) : twitter(r);
	}

	private boolean facebook(StandInServers.Req r) throws IOException {
		String token = r.param("access_token");
		// Only the shape of the token is checked here, while the real Graph API also rejects an
		// app id and secret that do not belong to a registered app.
		if (token == null || !token.matches("[^|]+\\|[^|]+")) {
			graphError(r, 400, 190, "An access token of the form {app-id}|{app-secret} is required.");
			return true;
		}
		JsonObject page = pages.get(r.path.replaceFirst("^/+", "").toLowerCase());
		if (page == null) {
			graphError(r, 404, 803, "(#803) Some of the aliases you requested do not exist: " + r.path.substring(1));
			return true;
		}
		r.json(Json.obj("id", Json.str(page, "id", ""), "name", Json.str(page, "title", ""),
				"likes", Json.num(page, "likes", 0), "link", "https://www.facebook.com/" + Json.str(page, "name", "")));
		return true;
	}

	private static void graphError(StandInServers.Req r, int status, int code, String message) throws IOException {
		JsonObject error = Json.obj("message", message, "type", "OAuthException", "code", code);
		r.send(status, "application/json", Json.obj("error", error).toString().getBytes(StandardCharsets.UTF_8));
	}

	private boolean twitter(StandInServers.Req r) throws IOException {
		Map<String, String> oauth = oauthHeader(r.header("Authorization"));
		String p = r.path;
		if (p.startsWith("/oauth/authorize")) {
			// The person signs in and grants access on Twitter's page: back to the callback.
			String[] rt = requestTokens.get(r.param("oauth_token"));
			if (rt == null) {
				r.send(401, "text/html", "<p>This page is no longer valid.</p>".getBytes(StandardCharsets.UTF_8));
				return true;
			}
			rt[2] = "v" + counter.incrementAndGet();
			String callback = rt[1] + (rt[1].contains("?") ? "&" : "?") + "oauth_token=" + enc(r.param("oauth_token"))
					+ "&oauth_verifier=" + rt[2];
			r.header("Location", callback);
			r.send(302, "text/html", new byte[0]);
			return true;
		}
		// Only a non-empty consumer key is required, whereas Twitter also rejects a request whose
		// OAuth signature does not verify; no signature, timestamp or nonce is checked here.
		if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_consumer_key").isEmpty()) {
			twitterError(r, 400, 215, "Bad Authentication data.");
			return true;
		}
		if (p.equals("/oauth/request_token")) {
			String token = "rt" + counter.incrementAndGet();
			requestTokens.put(token, new String[] {"rts" + token, oauth.getOrDefault("oauth_callback", r.param("oauth_callback") == null ? "oob" : r.param("oauth_callback")), null});
			form(r, "oauth_token", token, "oauth_token_secret", "rts" + token, "oauth_callback_confirmed", "true");
			return true;
		}
		if (p.equals("/oauth/access_token")) {
			String[] rt = requestTokens.get(oauth.get("oauth_token"));
			String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : r.param("oauth_verifier");
			if (rt == null || rt[2] == null || !rt[2].equals(verifier)) {
				twitterError(r, 401, 89, "Invalid request token or verifier.");
				return true;
			}
			requestTokens.remove(oauth.get("oauth_token"));
			String token = "at" + counter.incrementAndGet();
			// Every access token belongs to the same screen name, "viewer", whoever signed in,
			// while Twitter returns the account that granted access.
			accessTokens.put(token, new String[] {"ats" + token, "viewer"});
			form(r, "oauth_token", token, "oauth_token_secret", "ats" + token, "user_id", "9" + counter.get(),
					"screen_name", "viewer");
			return true;
		}
		String[] access = accessTokens.get(oauth.get("oauth_token"));
		if (p.equals("/1.1/account/settings.json")) {
			if (access == null) {
				twitterError(r, 401, 89, "Invalid or expired token.");
			}
			else {
				r.json(Json.obj("screen_name", access[1], "language", "en", "geo_enabled", false,
						"always_use_https", true, "discoverable_by_email", false, "allow_dms_from", "following",
						"sleep_time", Json.obj("enabled", false, "start_time", null, "end_time", null),
						"trend_location", new com.google.gson.JsonArray(),
						"time_zone", Json.obj("name", "UTC", "utc_offset", 0, "tzinfo_name", "Etc/UTC")));
			}
			return true;
		}
		if (p.equals("/1.1/users/show.json") || p.equals("/1.1/friendships/create.json")) {
			JsonObject user = users.get(String.valueOf(r.param("screen_name")).toLowerCase());
			if (user == null) {
				twitterError(r, 404, 50, "User not found.");
				return true;
			}
			if (p.endsWith("create.json")) {
				if (access == null || !"POST".equals(r.method)) {
					twitterError(r, 401, 89, "Invalid or expired token.");
					return true;
				}
				Map<String, String> follow = new LinkedHashMap<>(r.values());
				follow.put("follower", access[1]);
				StandInServers.record("twitter.follow", follow);
				user.addProperty("followers_count", Json.num(user, "followers_count", 0) + 1);
			}
			r.json(Json.obj("id", Json.num(user, "id", 0), "id_str", String.valueOf(Json.num(user, "id", 0)),
					"screen_name", Json.str(user, "screen_name", ""), "name", Json.str(user, "name", ""),
					"followers_count", Json.num(user, "followers_count", 0), "following", p.endsWith("create.json")));
			return true;
		}
		return false;
	}

	private static void twitterError(StandInServers.Req r, int status, int code, String message) throws IOException {
		com.google.gson.JsonArray errors = new com.google.gson.JsonArray();
		errors.add(Json.obj("code", code, "message", message));
		r.send(status, "application/json", Json.obj("errors", errors).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void form(StandInServers.Req r, String... kv) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			b.append(b.length() == 0 ? "" : "&").append(kv[i]).append('=').append(enc(kv[i + 1]));
		}
		r.send(200, "text/plain", b.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The parameters of an "OAuth k="v", ..." Authorization header, decoded. */
	private static Map<String, String> oauthHeader(String header) {
		Map<String, String> m = new HashMap<>();
		if (header != null && header.startsWith("OAuth ")) {
			Matcher x = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (x.find()) {
				try {
					m.put(x.group(1), URLDecoder.decode(x.group(2), "UTF-8"));
				}
				catch (Exception e) {
					m.put(x.group(1), x.group(2));
				}
			}
		}
		return m;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (Exception e) {
			return s;
		}
	}
}
