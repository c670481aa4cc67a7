/*
 * Stand-in for the member side of the Defy API: login (site and Facebook), sign-up, password
 * reset (with a device session from /member/session), auth tokens (X-Defy-AuthToken) and
 * membership level (X-Defy-Subscription), favorites, watch history, comments, poll votes, member
 * content details, notification opt-in and the stats pixels. State starts from content.json and
 * is kept in memory (test code; see StandInServers).
 */
package com.smosh.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class MemberApi {
	private final List<JsonObject> accounts = new ArrayList<>();
	private final List<JsonObject> comments = new ArrayList<>();
	private final Map<String, Long> tokens = new ConcurrentHashMap<>();
	/** device sessions (session -> uuid) that authorise a password reset */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<Long, List<Integer>> favorites = new HashMap<>();
	/** memberId -> contentId -> {position in seconds, time watched} */
	private final Map<Long, LinkedHashMap<Integer, long[]>> history = new HashMap<>();
	/** memberId -> pollId -> optionId */
	private final Map<Long, Map<Integer, Integer>> votes = new HashMap<>();
	ContentApi content;

	MemberApi(JsonObject root) {
		for (JsonElement e : Json.arr(root, "accounts")) {
			accounts.add(e.getAsJsonObject().deepCopy());
		}
		for (JsonElement e : Json.arr(root, "comments")) {
			comments.add(e.getAsJsonObject().deepCopy());
		}
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}

	/** The member of the request's token, 0 when none or unknown. */
	long memberOf(StandInServers.Req r) {
		String t = r.header("X-Defy-AuthToken");
		Long id = t == null ? null : tokens.get(t);
		return id == null ? 0 : id;
	}

	private JsonObject account(long memberId) {
		synchronized (accounts) {
			for (JsonObject a : accounts) {
				if (Json.num(a, "memberId", 0) == memberId) {
					return a;
				}
			}
		}
		return null;
	}

	/** Membership level: the plan (5 registered, 10 subscriber) while its end date is ahead. */
	private static int level(JsonObject a) {
		int plan = Json.num(a, "subscriptionPlanTypeId", 5);
		String end = Json.str(a, "subscriptionEndDate", null);
		return plan > 5 && end != null && end.compareTo(now()) < 0 ? 5 : plan;
	}

	/** StandInServers.setSubscription: plan 10 until the end date, or plan 5 with none. */
	void setSubscription(String username, String endDate) {
		synchronized (accounts) {
			for (JsonObject a : accounts) {
				if (Json.str(a, "username", "").equals(username)) {
					a.addProperty("subscriptionPlanTypeId", endDate == null ? 5 : 10);
					a.remove("subscriptionEndDate");
					if (endDate != null) {
						a.addProperty("subscriptionEndDate", endDate);
					}
				}
			}
		}
	}

	synchronized int watchPosition(long memberId, int contentId) {
		Map<Integer, long[]> h = history.get(memberId);
		long[] w = h == null ? null : h.get(contentId);
		return w == null ? -1 : (int) w[0];
	}

	private String issueToken(JsonObject a) {
		String token = "tok-" + UUID.randomUUID();
		tokens.put(token, (long) Json.num(a, "memberId", 0));
		return token;
	}

	private JsonObject session(JsonObject a, String token) {
		JsonObject s = Json.obj("token", token, "memberId", Json.num(a, "memberId", 0), "username", Json.str(a, "username", ""),
				"email", Json.str(a, "email", ""), "avatarUrl", content.imageUrl("avatars", Json.num(a, "memberId", 0), ".png"),
				"subscriptionPlanTypeId", level(a));
		if (a.has("subscriptionEndDate")) {
			s.addProperty("subscriptionEndDate", Json.str(a, "subscriptionEndDate", ""));
		}
		return s;
	}

	private void log(String kind, StandInServers.Req r, long memberId) {
		Map<String, String> v = r.values();
		v.remove("password");
		v.put("memberId", String.valueOf(memberId));
		StandInServers.record(kind, v);
	}

	boolean handle(StandInServers.Req r) throws IOException {
		long memberId = memberOf(r);
		if (memberId > 0 && account(memberId) != null) {
			r.header("X-Defy-Subscription", String.valueOf(level(account(memberId))));
			r.header("X-Defy-AuthToken", r.header("X-Defy-AuthToken"));
		}
		String p = r.path.replaceFirst("^/v2", "");
		if (p.startsWith("/pixel/")) {
			pixel(r, p.substring("/pixel/".length()).replace('/', '.').replace("subscription.funnel", "funnel"));
			return true;
		}
		switch (p) {
		case "/member/login":
			login(r);
			return true;
		case "/member/login/facebook":
			facebook(r);
			return true;
		case "/member/register":
			register(r);
			return true;
		case "/member/session": {
			String uuid = r.param("uuid");
			if (uuid == null || uuid.trim().isEmpty()) {
				r.fail(1511, "A device id is needed");
			}
			else {
				String session = "ses-" + UUID.randomUUID();
				sessions.put(session, uuid.trim());
				log("session", r, 0);
				r.ok(Json.obj("session", session));
			}
			return true;
		}
		case "/member/password/reset": {
			String email = String.valueOf(r.param("email"));
			String session = r.header("X-Defy-AuthToken");
			if (session == null || !sessions.containsKey(session)) {
				r.fail(1401, "No session for a password reset");
			}
			else if (byName(email) == null) {
				r.fail(1510, "No account uses " + email);
			}
			else {
				log("reset", r, 0);
				r.ok(Json.obj("email", email, "sent", true));
			}
			return true;
		}
		case "/notifications/subscribe":
			log("notifications", r, memberId);
			r.ok(Json.obj("guid", r.param("guid"), "queryFeedIdsCsv", r.param("queryFeedIdsCsv"),
					"showBadge", "true".equals(r.param("showBadge"))));
			return true;
		case "/comments":
			listComments(r);
			return true;
		default:
			break;
		}
		boolean memberPath = p.startsWith("/member/") || p.equals("/comments/post") || p.equals("/poll/vote");
		if (!memberPath) {
			return false;
		}
		if (memberId == 0 || account(memberId) == null) {
			r.fail(1401, "Please log in");
			return true;
		}
		synchronized (this) {
			memberCall(r, p, memberId);
		}
		return true;
	}

	private void memberCall(StandInServers.Req r, String p, long memberId) throws IOException {
		List<Integer> favs = favorites.computeIfAbsent(memberId, k -> new ArrayList<>());
		LinkedHashMap<Integer, long[]> watched = history.computeIfAbsent(memberId, k -> new LinkedHashMap<>());
		Map<Integer, Integer> voted = votes.computeIfAbsent(memberId, k -> new HashMap<>());
		int contentId = r.intParam("contentId", r.intParam("contentID", -1));
		switch (p) {
		case "/member/favorites/add":
			if (!content.byId.containsKey(contentId)) {
				r.fail(1404, "No content with id " + contentId);
			}
			else if (favs.contains(contentId)) {
				r.fail(1409, "Already in your favorites");
			}
			else {
				favs.add(0, contentId);
				log("favorite.add", r, memberId);
				r.ok(Json.obj("contentId", contentId, "count", favs.size()));
			}
			return;
		case "/member/favorites/delete":
			if (!favs.remove(Integer.valueOf(contentId))) {
				r.fail(1404, "Not in your favorites: " + contentId);
			}
			else {
				log("favorite.delete", r, memberId);
				r.ok(Json.obj("contentId", contentId, "count", favs.size()));
			}
			return;
		case "/member/favorites": {
			int size = Math.max(1, r.intParam("pageSize", 20)), page = Math.max(1, r.intParam("pageNumber", 1));
			List<Integer> ids = favs.subList(Math.min(favs.size(), (page - 1) * size), Math.min(favs.size(), page * size));
			JsonArray data = new JsonArray();
			for (int id : ids) {
				data.add(content.summary(content.byId.get(id), memberId));
			}
			r.ok(data, "totalCount", favs.size());
			return;
		}
		case "/member/history": {
			int size = Math.max(1, r.intParam("pageSize", 20)), page = Math.max(1, r.intParam("pageNumber", 1));
			int type = r.intParam("contentTypes", 0);
			List<Integer> ids = new ArrayList<>();
			for (int id : watched.keySet()) {
				if (type == 0 || ContentApi.typeId(content.byId.get(id)) == type) {
					ids.add(0, id);
				}
			}
			JsonArray list = new JsonArray();
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			for (int id : ids.subList(Math.min(ids.size(), (page - 1) * size), Math.min(ids.size(), page * size))) {
				JsonObject item = content.summary(content.byId.get(id), memberId);
				long[] w = watched.get(id);
				item.add("watched", Json.obj("childContentId", 0, "lastViewedDate", f.format(new Date(w[1])),
						"videoPositionInSeconds", (int) w[0], "contentType", ContentApi.typeId(content.byId.get(id)),
						"contentSiteId", Json.num(content.site, "siteId", 1)));
				list.add(item);
			}
			r.ok(Json.obj("contents", list, "totalCount", ids.size(), "pageCount", (ids.size() + size - 1) / size));
			return;
		}
		case "/member/history/delete": {
			int n = 0;
			for (String s : String.valueOf(r.param("contentIds")).split(",")) {
				n += !s.trim().isEmpty() && watched.remove(Integer.valueOf(s.trim())) != null ? 1 : 0;
			}
			log("history.delete", r, memberId);
			r.ok(Json.obj("deleted", n, "remaining", watched.size()));
			return;
		}
		case "/member/history/delete/all": {
			int n = watched.size();
			watched.clear();
			log("history.delete", r, memberId);
			r.ok(Json.obj("deleted", n, "remaining", 0));
			return;
		}
		case "/member/content": {
			JsonArray polls = new JsonArray(), fav = new JsonArray();
			for (String s : String.valueOf(r.param("contentIds")).split(",")) {
				Integer id = s.trim().matches("\\d+") ? Integer.valueOf(s.trim()) : null;
				if (id != null && voted.containsKey(id)) {
					polls.add(Json.obj("Item1", id, "Item2", voted.get(id)));
				}
				if (id != null && favs.contains(id)) {
					fav.add(id);
				}
			}
			r.ok(Json.obj("memberContentDetail", Json.obj("pollVoted", polls, "favorites", fav)));
			return;
		}
		case "/comments/post": {
			String text = r.param("comment");
			if (!content.byId.containsKey(contentId)) {
				r.fail(1404, "No content with id " + contentId);
			}
			else if (text == null || text.trim().isEmpty()) {
				r.fail(1601, "The comment is empty");
			}
			else {
				int id = 9001;
				for (JsonObject c : comments) {
					id = Math.max(id, Json.num(c, "commentId", 0) + 1);
				}
				JsonObject c = Json.obj("commentId", id, "contentId", contentId, "parentCommentId", r.intParam("parentCommentId", 0),
						"memberId", memberId, "body", text.trim(), "createdAt", now());
				comments.add(c);
				log("comment", r, memberId);
				r.ok(comment(c, new JsonArray()));
			}
			return;
		}
		case "/poll/vote": {
			JsonObject poll = content.byId.get(contentId);
			int optionId = r.intParam("optionId", -1);
			JsonObject option = null;
			for (JsonElement e : Json.arr(poll, "options")) {
				option = Json.num(e.getAsJsonObject(), "optionId", 0) == optionId ? e.getAsJsonObject() : option;
			}
			if (poll == null || !"Poll".equals(Json.str(poll, "type", ""))) {
				r.fail(1404, "No poll with id " + contentId);
			}
			else if (option == null) {
				r.fail(1405, "No option " + optionId + " in poll " + contentId);
			}
			else if (Json.flag(poll, "isPremium") && level(account(memberId)) < Json.num(poll, "minimumSubscriptionLevel", 0)) {
				r.fail(1403, "This poll is for subscribers");
			}
			else if (voted.containsKey(contentId) && !Json.flag(poll, "allowMultipleVotes")) {
				r.fail(1409, "You already voted");
			}
			else {
				synchronized (poll) {
					option.addProperty("total", Json.num(option, "total", 0) + 1);
				}
				voted.put(contentId, optionId);
				log("vote", r, memberId);
				r.ok(Json.obj("contentId", contentId, "optionId", optionId, "pollOptions", content.pollOptions(poll)));
			}
			return;
		}
		default:
			r.fail(1404, "No member call " + p);
		}
	}

	private JsonObject byName(String nameOrEmail) {
		synchronized (accounts) {
			for (JsonObject a : accounts) {
				if (Json.str(a, "username", "").equalsIgnoreCase(nameOrEmail) || Json.str(a, "email", "").equalsIgnoreCase(nameOrEmail)) {
					return a;
				}
			}
		}
		return null;
	}

	private void login(StandInServers.Req r) throws IOException {
		JsonObject a = byName(String.valueOf(r.param("username")));
		if (a == null) {
			r.fail(1500, "Unknown user name or e-mail");
		}
		else if (!Json.str(a, "password", "").equals(r.param("password"))) {
			r.fail(1501, "Wrong password");
		}
		else if (!Json.flag(a, "emailVerified")) {
			r.fail(1502, "Please verify your e-mail address first");
		}
		else {
			log("login", r, Json.num(a, "memberId", 0));
			r.ok(session(a, issueToken(a)));
		}
	}

	/** A Facebook token of a linked account logs it in; any other token gets its own account. */
	private void facebook(StandInServers.Req r) throws IOException {
		String fb = r.param("accessToken");
		if (fb == null || fb.isEmpty()) {
			r.fail(1520, "Facebook login failed");
			return;
		}
		JsonObject a = null;
		synchronized (accounts) {
			for (JsonObject x : accounts) {
				a = fb.equals(Json.str(x, "facebookToken", null)) ? x : a;
			}
			if (a == null) {
				String name = "fb_" + Integer.toHexString(fb.hashCode());
				a = Json.obj("memberId", 1000 + accounts.size(), "username", name, "email", name + "@facebook.example",
						"emailVerified", true, "subscriptionPlanTypeId", 5, "facebookToken", fb);
				accounts.add(a);
			}
		}
		log("login", r, Json.num(a, "memberId", 0));
		r.ok(session(a, issueToken(a)));
	}

	private void register(StandInServers.Req r) throws IOException {
		String user = String.valueOf(r.param("username")).trim(), email = String.valueOf(r.param("email")).trim();
		String password = String.valueOf(r.param("password")), dob = r.param("dob");
		if (!user.matches("[A-Za-z0-9_]{3,20}")) {
			r.fail(1508, "User names have 3 to 20 letters, digits or _");
		}
		else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			r.fail(1505, "Invalid e-mail address");
		}
		else if (byName(user) != null) {
			r.fail(1503, "That user name is taken");
		}
		else if (byName(email) != null) {
			r.fail(1504, "That e-mail address already has an account");
		}
		else if (password.length() < 6) {
			r.fail(1506, "Passwords have at least 6 characters");
		}
		else if (dob != null && age(dob) < 13) {
			r.fail(1507, "You must be 13 or older to register");
		}
		else {
			JsonObject a;
			synchronized (accounts) {
				a = Json.obj("memberId", 1000 + accounts.size(), "username", user, "email", email, "password", password,
						"emailVerified", true, "subscriptionPlanTypeId", 5, "dob", dob);
				accounts.add(a);
			}
			log("register", r, Json.num(a, "memberId", 0));
			r.ok(session(a, issueToken(a)));
		}
	}

	private static int age(String dob) {
		try {
			Calendar b = Calendar.getInstance();
			b.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dob));
			Calendar n = Calendar.getInstance();
			int years = n.get(Calendar.YEAR) - b.get(Calendar.YEAR);
			return n.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR) ? years - 1 : years;
		}
		catch (Exception e) {
			return -1;
		}
	}

	private JsonObject comment(JsonObject c, JsonArray children) {
		JsonObject a = account(Json.num(c, "memberId", 0));
		return Json.obj("commentId", Json.num(c, "commentId", 0), "contentId", Json.num(c, "contentId", 0),
				"parentCommentId", Json.num(c, "parentCommentId", 0), "body", Json.str(c, "body", ""),
				"createdAt", Json.str(c, "createdAt", ""), "authorName", a == null ? "guest" : Json.str(a, "username", ""),
				"avatarUrl", content.imageUrl("avatars", Json.num(c, "memberId", 0), ".png"), "childComments", children);
	}

	/** Top-level comments of the content, newest first, a page at a time, each with its replies. */
	private synchronized void listComments(StandInServers.Req r) throws IOException {
		int contentId = r.intParam("contentId", -1);
		List<JsonObject> top = new ArrayList<>();
		int all = 0;
		for (JsonObject c : comments) {
			if (Json.num(c, "contentId", 0) == contentId) {
				all++;
				if (Json.num(c, "parentCommentId", 0) == 0) {
					top.add(0, c);
				}
			}
		}
		int size = Math.max(1, r.intParam("pageSize", 20)), page = Math.max(1, r.intParam("pageNumber", 1));
		JsonArray out = new JsonArray();
		for (JsonObject c : top.subList(Math.min(top.size(), (page - 1) * size), Math.min(top.size(), page * size))) {
			JsonArray children = new JsonArray();
			for (JsonObject k : comments) {
				if (Json.num(k, "parentCommentId", 0) == Json.num(c, "commentId", -1)) {
					children.add(comment(k, new JsonArray()));
				}
			}
			out.add(comment(c, children));
		}
		r.ok(Json.obj("comments", out, "totalCount", top.size(), "totalCountWithChildren", all));
	}

	/** Records a stats pixel; a content pixel counts a view and, for a member, a watch. */
	private void pixel(StandInServers.Req r, String kind) throws IOException {
		long memberId = r.intParam("u", 0) > 0 ? r.intParam("u", 0) : memberOf(r);
		log("pixel." + kind, r, memberId);
		int c = r.intParam("c", 0);
		if (kind.equals("content") && content.byId.containsKey(c)) {
			content.views.merge(c, 1, Integer::sum);
			if (memberId > 0) {
				synchronized (this) {
					LinkedHashMap<Integer, long[]> h = history.computeIfAbsent(memberId, k -> new LinkedHashMap<>());
					h.remove(c);
					h.put(c, new long[] {Math.max(0, r.intParam("pos", r.intParam("resume", 0))), System.currentTimeMillis()});
				}
			}
		}
		r.send(200, "image/gif", StandInServers.GIF);
	}
}
