/*
 * Stand-in for the content side of the Defy API (menu, pages, page modules, details, related,
 * galleries, search, music list, ad rules, location, in-app notification rules, redirect), the
 * articles hub (videos.example), the article body host (video.publisher.example), the image and
 * media hosts and the public site's DeepLinkUri headers. Answers are computed from content.json
 * and the request (test code; see StandInServers).
 */
package com.smosh.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ContentApi {
	/** Content type names and ids as the app's Content.ContentType2 has them. */
	private static final Map<String, Integer> TYPES = new LinkedHashMap<>();
	static {
		String[] names = {"Video", "Image", "Gallery", "Playlist", "Series", "Plug", "Game", "Article", "Audio", "Poll"};
		int[] ids = {1, 2, 3, 4, 5, 6, 7, 8, 11, 12};
		for (int i = 0; i < ids.length; i++) {
			TYPES.put(names[i], ids[i]);
		}
	}

	final JsonObject root;
	final JsonObject site;
	final List<JsonObject> contents = new ArrayList<>();
	final Map<Integer, JsonObject> byId = new LinkedHashMap<>();
	/** Views counted from content pixels, added to each item's viewCount. */
	final Map<Integer, Integer> views = new ConcurrentHashMap<>();
	MemberApi member;

	ContentApi(JsonObject root) {
		this.root = root;
		site = root.getAsJsonObject("site");
		for (JsonElement e : Json.arr(root, "contents")) {
			JsonObject o = e.getAsJsonObject();
			contents.add(o);
			byId.put(o.get("id").getAsInt(), o);
		}
	}

	static int typeId(JsonObject item) {
		Integer t = TYPES.get(Json.str(item, "type", "Video"));
		return t == null ? 1 : t;
	}

	String imageUrl(String folder, int id, String ext) {
		return Json.str(site, "imageHost", "https://images.contenthost.com/pub") + "/" + folder + "/" + id + ext;
	}

	String media() {
		return Json.str(site, "mediaHost", "http://media.contenthost.dev");
	}

	// ---- content projections -------------------------------------------------------------

	/** The item as list rows show it; memberId (0 = none) adds the member's last watch. */
	JsonObject summary(JsonObject item, long memberId) {
		int id = item.get("id").getAsInt();
		String type = Json.str(item, "type", "Video");
		JsonObject o = Json.obj("id", id, "siteId", Json.num(site, "siteId", 1), "title", Json.str(item, "title", ""),
				"description", Json.str(item, "description", ""), "contentType", typeId(item), "contentTypeString", type,
				"publishDate", Json.str(item, "publishDate", ""), "viewCount", Json.num(item, "viewCount", 0) + views.getOrDefault(id, 0),
				"runLength", Json.num(item, "runLength", 0), "isPremium", Json.flag(item, "isPremium"),
				"minimumSubscriptionLevel", Json.num(item, "minimumSubscriptionLevel", 0),
				"uri", type.toLowerCase(Locale.US) + "/id-" + id, "shareUrl", "https://www.smosh.com/content/" + id);
		String thumb = imageUrl("thumbs", id, ".jpg");
		o.addProperty("defaultThumbnail", thumb);
		JsonArray thumbs = new JsonArray();
		thumbs.add(Json.obj("url", thumb, "thumbnailType", "default"));
		o.add("thumbnails", thumbs);
		JsonArray tags = new JsonArray();
		for (JsonElement t : Json.arr(item, "tags")) {
			String name = t.getAsString();
			// a tag's value is its name, or the item's "tagValues" entry for it (a store link)
			String value = item.has("tagValues") && item.getAsJsonObject("tagValues").has(name) ? Json.str(item.getAsJsonObject("tagValues"), name, name) : name;
			tags.add(Json.obj("tag", Json.obj("id", Math.abs(name.hashCode() % 10000), "contentTagName", name), "value", value));
		}
		o.add("contentTags", tags);
		JsonArray channels = new JsonArray();
		for (JsonElement c : Json.arr(item, "channels")) {
			for (JsonElement m : Json.arr(root, "menu")) {
				if (Json.str(m.getAsJsonObject(), "NavigationUrl", "").equals(c.getAsString())) {
					channels.add(Json.obj("id", Json.num(m.getAsJsonObject(), "ItemId", 0), "title",
							Json.str(m.getAsJsonObject(), "Title", ""), "uri", c.getAsString()));
				}
			}
		}
		o.add("channels", channels);
		if (type.equals("Video") || type.equals("Audio")) {
			addMedia(o, item);
			if (item.has("alternateOf") && byId.containsKey(item.get("alternateOf").getAsInt())) {
				JsonObject alt = byId.get(item.get("alternateOf").getAsInt());
				JsonObject a = Json.obj("id", alt.get("id").getAsInt(), "title", Json.str(alt, "title", ""), "contentType", typeId(alt));
				addMedia(a, alt);
				JsonArray alts = new JsonArray();
				alts.add(a);
				o.add("alternateMedia", alts);
			}
			int pos = member == null ? -1 : member.watchPosition(memberId, id);
			if (pos >= 0) {
				o.add("memberLastWatch", Json.obj("videoPositionInSeconds", pos));
			}
		}
		if (type.equals("Gallery")) {
			o.addProperty("childrenCount", Json.arr(item, "images").size());
			o.addProperty("contentCount", Json.arr(item, "images").size());
		}
		if (type.equals("Playlist")) {
			o.addProperty("childrenCount", Json.arr(item, "contents").size());
		}
		if (type.equals("Poll")) {
			o.addProperty("question", Json.str(item, "title", ""));
			o.add("pollOptions", pollOptions(item));
			o.addProperty("allowMultipleVotes", Json.flag(item, "allowMultipleVotes"));
			o.addProperty("voteLimit", Json.num(item, "voteLimit", 1));
		}
		return o;
	}

	private void addMedia(JsonObject o, JsonObject item) {
		int id = item.get("id").getAsInt();
		if (Json.str(item, "type", "Video").equals("Audio")) {
			o.addProperty("audioFileUri", media() + "/audio/" + id + ".mp3");
			return;
		}
		o.addProperty("hlsUri", media() + "/hls/" + id);
		o.addProperty("playbackUrl", media() + "/video/" + id + "/master.m3u8");
		JsonArray files = new JsonArray();
		for (JsonElement r : Json.arr(item, "renditions")) {
			int h = r.getAsJsonArray().get(0).getAsInt();
			int rate = r.getAsJsonArray().get(1).getAsInt();
			files.add(Json.obj("uri", media() + "/video/" + id + "-" + h + ".mp4", "height", h, "width", h * 16 / 9,
					"bitRate", rate, "mediaPurpose", "play", "runLength", Json.num(item, "runLength", 0)));
		}
		o.add("mediaFiles", files);
		for (String key : new String[] {"prerollAllowed", "adBreaks", "thirdPartyUniqueId", "embedCode"}) {
			if (item.has(key)) {
				o.add(key, item.get(key));
			}
		}
		o.addProperty("isStream", Json.flag(item, "isStream"));
		if (item.has("livestreamDate")) {
			o.addProperty("livestreamDate", Json.str(item, "livestreamDate", ""));
		}
	}

	JsonArray pollOptions(JsonObject poll) {
		JsonArray a = new JsonArray();
		synchronized (poll) {
			int pos = 0;
			for (JsonElement e : Json.arr(poll, "options")) {
				JsonObject op = e.getAsJsonObject();
				a.add(Json.obj("optionId", Json.num(op, "optionId", 0), "optionText", Json.str(op, "optionText", ""),
						"position", pos++, "total", Json.num(op, "total", 0)));
			}
		}
		return a;
	}

	/** The full item of a detail answer: summary plus relations, sections, children. */
	JsonObject detail(JsonObject item, long memberId) {
		JsonObject o = summary(item, memberId);
		String type = Json.str(item, "type", "Video");
		if (type.equals("Video") || type.equals("Audio")) {
			JsonArray rel = new JsonArray();
			for (JsonObject r : related(item, 5)) {
				rel.add(Json.obj("relatedToContentId", r.get("id").getAsInt(), "relatedToContentTypeString", Json.str(r, "type", ""),
						"relatedToTitle", Json.str(r, "title", ""), "relatedToSiteId", Json.num(site, "siteId", 1),
						"relationType", 1, "content", summary(r, memberId)));
			}
			for (JsonElement p : Json.arr(item, "polls")) {
				JsonObject poll = byId.get(p.getAsInt());
				if (poll != null) {
					rel.add(Json.obj("relatedToContentId", poll.get("id").getAsInt(), "relatedToContentTypeString", "Poll",
							"relatedPollEventTime", Json.num(poll, "eventTime", 0), "content", summary(poll, memberId)));
				}
			}
			o.add("contentRelations", rel);
		}
		if (type.equals("Article")) {
			JsonArray sections = new JsonArray();
			for (JsonElement s : Json.arr(item, "sections")) {
				if (s.getAsJsonPrimitive().isNumber() && byId.containsKey(s.getAsInt())) {
					sections.add(Json.obj("content", summary(byId.get(s.getAsInt()), memberId)));
				}
				else {
					sections.add(Json.obj("htmlContent", s.getAsString()));
				}
			}
			o.add("articleSections", sections);
			if (item.has("next") && byId.containsKey(item.get("next").getAsInt())) {
				o.add("nextArticle", summary(byId.get(item.get("next").getAsInt()), memberId));
			}
		}
		if (type.equals("Playlist")) {
			o.add("contents", summaries(ids(Json.arr(item, "contents")), memberId));
		}
		if (type.equals("Image")) {
			// the image file itself, as the gallery listing gives it
			JsonArray files = new JsonArray();
			files.add(Json.obj("uri", imageUrl("gallery", item.get("id").getAsInt(), Json.flag(item, "gif") ? ".gif" : ".jpg"),
					"width", Json.num(item, "width", 0), "height", Json.num(item, "height", 0), "mediaPurpose", "play"));
			o.add("mediaFiles", files);
		}
		return o;
	}

	List<JsonObject> ids(JsonArray a) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : a) {
			if (byId.containsKey(e.getAsInt())) {
				l.add(byId.get(e.getAsInt()));
			}
		}
		return l;
	}

	JsonArray summaries(List<JsonObject> items, long memberId) {
		JsonArray a = new JsonArray();
		for (JsonObject i : items) {
			a.add(summary(i, memberId));
		}
		return a;
	}

	/** Listed related items first, then items of the same kind sharing tags, most shared first. */
	List<JsonObject> related(JsonObject item, int max) {
		final int id = item.get("id").getAsInt();
		String type = Json.str(item, "type", "");
		List<JsonObject> result = new ArrayList<>(ids(Json.arr(item, "related")));
		final List<String> tags = new ArrayList<>();
		for (JsonElement t : Json.arr(item, "tags")) {
			tags.add(t.getAsString());
		}
		List<JsonObject> others = new ArrayList<>();
		for (JsonObject c : contents) {
			boolean sameKind = type.equals("Gallery") ? Json.str(c, "type", "").equals("Gallery")
					: Json.str(c, "type", "").matches("Video|Audio");
			if (sameKind && c.get("id").getAsInt() != id && !result.contains(c) && shared(c, tags) > 0) {
				others.add(c);
			}
		}
		others.sort(Comparator.comparingInt((JsonObject c) -> -shared(c, tags)).thenComparingInt(c -> -Json.num(c, "viewCount", 0)));
		result.addAll(others);
		return result.subList(0, Math.min(Math.max(max, 1), result.size()));
	}

	private static int shared(JsonObject c, List<String> tags) {
		int n = 0;
		for (JsonElement t : Json.arr(c, "tags")) {
			n += tags.contains(t.getAsString()) ? 1 : 0;
		}
		return n;
	}

	// ---- pages and modules ----------------------------------------------------------------

	/** Module definitions of a page: a channel page from the data, or a detail page "type/id-N". */
	List<JsonObject> pageModules(String uri) {
		List<JsonObject> l = new ArrayList<>();
		JsonObject pages = root.getAsJsonObject("pages");
		if (uri != null && pages.has(uri)) {
			for (JsonElement e : pages.getAsJsonArray(uri)) {
				l.add(e.getAsJsonObject());
			}
			return l;
		}
		Matcher m = Pattern.compile("([a-z]+)/id-(\\d+)").matcher(uri == null ? "" : uri);
		if (m.matches() && byId.containsKey(Integer.parseInt(m.group(2)))) {
			JsonObject item = byId.get(Integer.parseInt(m.group(2)));
			int id = item.get("id").getAsInt();
			l.add(Json.obj("id", id * 10 + 1, "viewName", "current content", "name", Json.str(item, "title", ""), "content", id));
			JsonObject next = next(item);
			if (next != null) {
				l.add(Json.obj("id", id * 10 + 2, "viewName", "next content", "name", "Up next", "content", next.get("id").getAsInt()));
			}
			JsonArray rel = new JsonArray();
			for (JsonObject r : related(item, 20)) {
				rel.add(r.get("id").getAsInt());
			}
			l.add(Json.obj("id", id * 10 + 3, "viewName", "content list", "name", "Related", "initialCount", 4,
					"select", Json.obj("ids", rel)));
		}
		return l;
	}

	/** The next video after the item in its first channel, in date order. */
	private JsonObject next(JsonObject item) {
		String channel = Json.arr(item, "channels").size() > 0 ? Json.arr(item, "channels").get(0).getAsString() : "";
		List<JsonObject> l = select(Json.obj("types", Json.of(java.util.Arrays.asList("Video")), "channel", channel), 0);
		int i = l.indexOf(item);
		return l.isEmpty() ? null : l.get((i + 1) % l.size()) == item ? null : l.get((i + 1) % l.size());
	}

	/** Items a module shows: listed ids, or items of the types in the channel; then sorted. */
	List<JsonObject> select(JsonObject sel, int sortType) {
		List<JsonObject> l;
		if (sel.has("ids")) {
			l = ids(sel.getAsJsonArray("ids"));
		}
		else {
			l = new ArrayList<>();
			List<String> types = new ArrayList<>();
			for (JsonElement t : Json.arr(sel, "types")) {
				types.add(t.getAsString());
			}
			String channel = Json.str(sel, "channel", null);
			for (JsonObject c : contents) {
				boolean inChannel = channel == null || Json.arr(c, "channels").contains(Json.of(channel));
				if (inChannel && types.contains(Json.str(c, "type", ""))) {
					l.add(c);
				}
			}
			if (sortType < 0) {
				sortType = 0;
			}
		}
		sort(l, sortType);
		return l;
	}

	/** 0 most recent, 1 most viewed, 2 title A-Z; anything else keeps the data order. */
	void sort(List<JsonObject> l, int sortType) {
		if (sortType == 0) {
			l.sort(Comparator.comparing((JsonObject c) -> Json.str(c, "publishDate", "")).reversed());
		}
		else if (sortType == 1) {
			l.sort(Comparator.comparingInt((JsonObject c) -> -(Json.num(c, "viewCount", 0) + views.getOrDefault(c.get("id").getAsInt(), 0))));
		}
		else if (sortType == 2) {
			l.sort(Comparator.comparing((JsonObject c) -> Json.str(c, "title", "").toLowerCase(Locale.US)));
		}
	}

	JsonObject module(JsonObject def, String pageUri, int sortType, long memberId) {
		int id = Json.num(def, "id", 0);
		String view = Json.str(def, "viewName", "");
		JsonObject o = Json.obj("id", id, "viewName", view, "name", Json.str(def, "name", ""), "uri", pageUri, "isFollowable", false);
		JsonArray assets = new JsonArray();
		assets.add(Json.obj("assetTag", "collection_hero", "assetUrl", imageUrl("modules", id, "-hero.jpg")));
		assets.add(Json.obj("assetTag", "collection_thumb", "assetUrl", imageUrl("modules", id, "-thumb.jpg")));
		o.add("assets", assets);
		if (def.has("modules")) {
			JsonArray subs = new JsonArray();
			for (JsonElement e : def.getAsJsonArray("modules")) {
				subs.add(module(e.getAsJsonObject(), pageUri, sortType, memberId));
			}
			o.add("modules", subs);
		}
		else if (def.has("content")) {
			o.add("currentContent", detail(byId.get(def.get("content").getAsInt()), memberId));
		}
		else {
			List<JsonObject> items = select(def.getAsJsonObject("select"), sortType);
			int shown = view.equals("content list") ? Math.min(Json.num(def, "initialCount", items.size()), items.size()) : Math.min(1, items.size());
			JsonArray list = new JsonArray();
			for (JsonObject i : items.subList(0, shown)) {
				list.add(view.equals("content list") ? summary(i, memberId) : detail(i, memberId));
			}
			o.add("contentList", list);
			o.addProperty("contentTotalCount", items.size());
			o.addProperty("contentRemainingAmt", items.size() - shown);
		}
		return o;
	}

	private static JsonObject find(List<JsonObject> defs, int id) {
		for (JsonObject d : defs) {
			if (Json.num(d, "id", -1) == id) {
				return d;
			}
			if (d.has("modules")) {
				List<JsonObject> subs = new ArrayList<>();
				for (JsonElement e : d.getAsJsonArray("modules")) {
					subs.add(e.getAsJsonObject());
				}
				JsonObject f = find(subs, id);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	// ---- request handling ----------------------------------------------------------------

	boolean handleApi(StandInServers.Req r) throws IOException {
		String p = r.path.replaceFirst("^/v2", "");
		long memberId = member.memberOf(r);
		switch (p) {
		case "/menu": {
			JsonArray menu = new JsonArray();
			for (JsonElement e : Json.arr(root, "menu")) {
				JsonObject m = e.getAsJsonObject().deepCopy();
				int id = Json.num(m, "ItemId", 0);
				JsonArray assets = new JsonArray();
				for (String tag : new String[] {"nav_inactive", "nav_active", "nav_selected", "background_phone"}) {
					assets.add(Json.obj("assetTag", tag, "assetUrl", imageUrl("nav", id, "-" + tag + ".png")));
				}
				m.add("GraphicAssets", assets);
				menu.add(m);
			}
			r.ok(menu);
			return true;
		}
		case "/page": {
			String uri = r.param("uri");
			List<JsonObject> defs = pageModules(uri);
			if (defs.isEmpty()) {
				r.fail(1404, "No page for uri " + uri);
				return true;
			}
			JsonArray modules = new JsonArray();
			for (JsonObject d : defs) {
				modules.add(module(d, uri, r.intParam("sortType", -1), memberId));
			}
			r.ok(Json.obj("uri", uri, "modules", modules));
			return true;
		}
		case "/page/module": {
			JsonObject def = find(pageModules(r.param("uri")), r.intParam("pageModuleId", -1));
			if (def == null || !def.has("select")) {
				r.fail(1404, "No content list module " + r.param("pageModuleId") + " on " + r.param("uri"));
				return true;
			}
			List<JsonObject> items = select(def.getAsJsonObject("select"), r.intParam("sortType", -1));
			int start = 0;
			int last = r.intParam("lastContentId", 0);
			for (int i = 0; last > 0 && i < items.size(); i++) {
				if (items.get(i).get("id").getAsInt() == last) {
					start = i + 1;
				}
			}
			int end = Math.min(items.size(), start + Math.max(1, r.intParam("pageSize", 20)));
			r.ok(Json.obj("contentList", summaries(items.subList(start, end), memberId), "contentRemainingAmt", items.size() - end,
					"contentTotalCount", items.size()));
			return true;
		}
		case "/content/video":
		case "/content/audio":
		case "/content/image": {
			JsonObject item = byId.get(r.intParam("id", -1));
			String want = p.substring("/content/".length());
			if (item == null || !Json.str(item, "type", "").equalsIgnoreCase(want)) {
				r.fail(1404, "No " + want + " with id " + r.param("id"));
			}
			else if (item.has("allowedCountries") && !Json.arr(item, "allowedCountries").contains(Json.of(country(r)))) {
				r.fail(1316, "This content is not available in your country");
			}
			else {
				r.ok(detail(item, memberId));
			}
			return true;
		}
		case "/content/related": {
			JsonObject item = byId.get(r.intParam("id", -1));
			if (item == null) {
				r.fail(1404, "No content with id " + r.param("id"));
				return true;
			}
			r.ok(Json.obj("pageSize", r.intParam("minRecordCount", 10), "pageNumber", 1, "totalPageCount", 1,
					"data", summaries(related(item, r.intParam("minRecordCount", 10)), memberId)));
			return true;
		}
		case "/content/gallery": {
			JsonObject g = byId.get(r.intParam("id", -1));
			if (g == null || !Json.str(g, "type", "").equals("Gallery")) {
				r.fail(1404, "No gallery with id " + r.param("id"));
				return true;
			}
			boolean adult = "true".equals(r.param("allowAdult")), gif = !"false".equals(r.param("allowGIF"));
			List<JsonObject> images = new ArrayList<>();
			for (JsonObject i : ids(Json.arr(g, "images"))) {
				if ((adult || !Json.flag(i, "adult")) && (gif || !Json.flag(i, "gif"))) {
					images.add(i);
				}
			}
			int size = Math.max(1, r.intParam("pageSize", images.size() == 0 ? 1 : images.size()));
			int page = Math.max(1, r.intParam("pageNumber", 1));
			JsonArray coll = new JsonArray();
			for (int i = (page - 1) * size; i < Math.min(images.size(), page * size); i++) {
				JsonObject im = images.get(i);
				int id = im.get("id").getAsInt();
				String url = imageUrl("gallery", id, Json.flag(im, "gif") ? ".gif" : ".jpg");
				coll.add(Json.obj("id", id, "contentId", id, "contentType", 2, "title", Json.str(im, "title", ""),
						"contentTitle", Json.str(im, "title", ""), "contentDescription", Json.str(im, "description", ""),
						"imageFileUri", url, "contentStaticUrl", url, "thumbnailUrl2", url, "width", Json.num(im, "width", 0),
						"height", Json.num(im, "height", 0), "uri", "image/id-" + id, "siteUrl", "https://www.smosh.com/content/" + id));
			}
			r.ok(Json.obj("totalCount", images.size(), "pageCount", (images.size() + size - 1) / size, "contentCollection", coll));
			return true;
		}
		case "/search": {
			// The app sends "apiRequestJson=null" for a page past the end: no request, so no hits.
			JsonElement asked = JsonParser.parseString(r.param("apiRequestJson") == null ? "{}" : r.param("apiRequestJson"));
			JsonObject q = asked.isJsonObject() ? asked.getAsJsonObject() : new JsonObject();
			String text = Json.str(q, "q", "").toLowerCase(Locale.US);
			JsonArray types = Json.arr(q, "contentTypes");
			List<JsonObject> hits = new ArrayList<>();
			for (JsonObject c : contents) {
				String hay = (Json.str(c, "title", "") + " " + Json.str(c, "description", "") + " " + Json.arr(c, "tags")).toLowerCase(Locale.US);
				if (!text.isEmpty() && hay.contains(text) && (types.size() == 0 || types.contains(Json.of(Json.str(c, "type", ""))))) {
					hits.add(c);
				}
			}
			sort(hits, 0);
			int size = Math.max(1, Json.num(q, "pageSize", 20));
			int page = Math.max(1, Json.num(q, "pageNumber", 1));
			int from = Math.min(hits.size(), (page - 1) * size);
			r.ok(summaries(hits.subList(from, Math.min(hits.size(), from + size)), memberId), "total", hits.size());
			return true;
		}
		case "/music": {
			List<JsonObject> songs = new ArrayList<>();
			for (JsonElement e : Json.arr(root, "music")) {
				songs.add(e.getAsJsonObject());
			}
			if ("title".equals(r.param("sort"))) {
				songs.sort(Comparator.comparing((JsonObject s) -> Json.str(s, "title", "")));
			}
			else {
				songs.sort(Comparator.comparing((JsonObject s) -> Json.str(s, "date", "")).reversed());
			}
			JsonArray data = new JsonArray();
			for (JsonObject s : songs) {
				data.add(Json.obj("id", Json.num(s, "id", 0), "visible", Json.flag(s, "visible"), "title", Json.str(s, "title", ""),
						"url", Json.str(s, "url", ""), "image_url", imageUrl("music", Json.num(s, "id", 0), ".jpg")));
			}
			r.json(Json.obj("result", "ok", "data", data, "os", r.param("os")));
			return true;
		}
		case "/adrules": {
			r.json(Json.obj("success", 1, "adRules", root.get(r.query.containsKey("debug") ? "adRulesDebug" : "adRules")));
			return true;
		}
		case "/location":
			r.ok(Json.obj("countryCode", country(r)));
			return true;
		case "/notifications/inapp": {
			JsonArray out = new JsonArray();
			String on = r.param("on");
			for (JsonElement e : Json.arr(root, "inAppNotifications")) {
				boolean match = on == null;
				for (JsonElement t : Json.arr(e.getAsJsonObject(), "triggers")) {
					match |= on != null && on.equalsIgnoreCase(Json.str(t.getAsJsonObject(), "on", ""));
				}
				if (match) {
					out.add(e);
				}
			}
			r.json(out);
			return true;
		}
		case "/redirect":
			r.header("Location", String.valueOf(r.param("url")));
			r.send(302, "text/plain", new byte[0]);
			return true;
		default:
			if (p.startsWith("/article/")) {
				JsonObject a = hubArticle("path", p.substring("/article".length()));
				if (a != null) {
					html(r, Json.str(a, "title", ""), Json.str(a, "body", ""));
					return true;
				}
			}
			return false;
		}
	}

	/** The caller's country: the data's default for this machine's (loopback) callers. */
	String country(StandInServers.Req r) {
		return Json.str(site, "defaultCountry", "US");
	}

	private JsonObject hubArticle(String key, String value) {
		for (JsonElement e : Json.arr(root, "hubArticles")) {
			if (value.equals(Json.str(e.getAsJsonObject(), key, null))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static void html(StandInServers.Req r, String title, String body) throws IOException {
		r.send(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body>" + body
				+ "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** Hosts other than the API: images, media, the articles hub and body host, the public site. */
	boolean handleOther(StandInServers.Req r) throws IOException {
		if (r.host.startsWith("img.") || r.host.startsWith("images.")) {
			Matcher m = Pattern.compile("_(\\d+)x(\\d+)\\.[a-z]+$").matcher(r.path);
			// Images are drawn rather than stored: a solid colour taken from the path's hash, at a
			// size read from a trailing _WxH with each side clamped to 1..512 (for example
			// "_800x600.jpg" gives 512x512), and 160x90 when there is no such suffix. A real image
			// host returns the stored picture instead.
			int w = 160, h = 90;
			if (m.find()) {
				w = Math.max(1, Math.min(512, Integer.parseInt(m.group(1))));
				h = Math.max(1, Math.min(512, Integer.parseInt(m.group(2))));
			}
			// an image item marked "fullSize" is served at its listed width and height
			Matcher file = Pattern.compile("/gallery/(\\d+)\\.[a-z]+$").matcher(r.path);
			JsonObject item = file.find() ? byId.get(Integer.parseInt(file.group(1))) : null;
			if (item != null && Json.flag(item, "fullSize")) {
				w = Json.num(item, "width", w);
				h = Json.num(item, "height", h);
			}
			if (r.path.endsWith(".gif")) {
				// a GIF for GIF addresses: the app decodes those with its own GIF decoder
				java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics2D g = im.createGraphics();
				g.setColor(new java.awt.Color(r.path.hashCode() | 0x404040));
				g.fillRect(0, 0, w, h);
				g.dispose();
				java.io.ByteArrayOutputStream gif = new java.io.ByteArrayOutputStream();
				javax.imageio.ImageIO.write(im, "gif", gif);
				r.send(200, "image/gif", gif.toByteArray());
				return true;
			}
			r.send(200, "image/png", StandInServers.png(w, h, r.path));
			return true;
		}
		if (r.host.startsWith("media.")) {
			if (r.path.contains(".m3u8")) {
				// Playlists are built from the path alone. A master path outside /video/ points to
				// an index.m3u8, and any other path gets a list with one 10-second segment named
				// after the file. A real HLS host lists the encoded segments of the media.
				String name = r.path.substring(r.path.lastIndexOf('/') + 1);
				String list = r.path.contains("master") && !r.path.contains("/video/")
						? "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n" + r.path.replace("master.m3u8", "index.m3u8") + "\n"
						: "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10,\n" + name.replace(".m3u8", ".ts")
								+ "\n#EXT-X-ENDLIST\n";
				r.send(200, "application/vnd.apple.mpegurl", list.getBytes(StandardCharsets.UTF_8));
			}
			else {
				// The body is a short text naming the path, sent under an audio or video content
				// type. A real media host returns the encoded audio or video data.
				String type = r.path.endsWith(".mp3") ? "audio/mpeg" : r.path.endsWith(".ts") ? "video/mp2t" : "video/mp4";
				r.send(200, type, ("stand-in media " + r.path).getBytes(StandardCharsets.UTF_8));
			}
			return true;
		}
		if (r.host.equals("videos.example") && r.path.startsWith("/hub/articles/all")) {
			List<JsonObject> all = new ArrayList<>();
			for (JsonElement e : Json.arr(root, "hubArticles")) {
				all.add(e.getAsJsonObject());
			}
			if ("popular".equals(r.param("sort"))) {
				all.sort(Comparator.comparingInt((JsonObject a) -> -Json.num(a, "viewcount", 0)));
			}
			else {
				all.sort(Comparator.comparing((JsonObject a) -> Json.str(a, "date", "")).reversed());
			}
			int start = Math.max(0, Math.min(all.size(), r.intParam("start", 0)));
			int end = Math.min(all.size(), start + Math.max(1, r.intParam("limit", 20)));
			JsonArray data = new JsonArray();
			for (JsonObject a : all.subList(start, end)) {
				data.add(Json.obj("_id", Json.num(a, "_id", 0), "title", Json.str(a, "title", ""), "description",
						Json.str(a, "description", ""), "viewcount", Json.num(a, "viewcount", 0), "path", Json.str(a, "path", ""),
						"image", imageUrl("articles", Json.num(a, "_id", 0), ".jpg")));
			}
			r.json(Json.obj("result", "ok", "data", data, "total", all.size(), "start", start));
			return true;
		}
		if (r.host.equals("video.publisher.example") && r.path.equals("/api/article")) {
			JsonObject a = hubArticle("_id", String.valueOf(r.intParam("id", -1)));
			if (a == null) {
				r.json(Json.obj("result", "error", "msg", "No article " + r.param("id")));
			}
			else {
				JsonArray data = new JsonArray();
				data.add(Json.obj("_id", Json.num(a, "_id", 0), "title", Json.str(a, "title", ""), "body", Json.str(a, "body", "")));
				r.json(Json.obj("result", "ok", "data", data));
			}
			return true;
		}
		if (r.host.equals("www.smosh.com")) {
			// Only /content/N paths for known ids get a DeepLinkUri header, plus a page holding
			// just the title and description. Every other path gets a page showing the path. The
			// public site serves its full pages.
			Matcher m = Pattern.compile("/content/(\\d+)").matcher(r.path);
			if (m.find() && byId.containsKey(Integer.parseInt(m.group(1)))) {
				JsonObject c = byId.get(Integer.parseInt(m.group(1)));
				r.header("DeepLinkUri", Json.str(c, "type", "video").toLowerCase(Locale.US) + "/" + c.get("id").getAsInt());
				html(r, Json.str(c, "title", ""), "<p>" + Json.str(c, "description", "") + "</p>");
			}
			else {
				html(r, "Smosh", "<p>" + r.path + "</p>");
			}
			return true;
		}
		return false;
	}
}
