/*
 * Small Gson helpers for the stand-in servers (test code; see StandInServers).
 */
package com.smosh.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;

final class Json {
	private Json() {
	}

	static JsonElement of(Object v) {
		if (v == null) {
			return JsonNull.INSTANCE;
		}
		if (v instanceof JsonElement) {
			return (JsonElement) v;
		}
		if (v instanceof Number) {
			return new JsonPrimitive((Number) v);
		}
		if (v instanceof Boolean) {
			return new JsonPrimitive((Boolean) v);
		}
		if (v instanceof Collection) {
			JsonArray a = new JsonArray();
			for (Object o : (Collection<?>) v) {
				a.add(of(o));
			}
			return a;
		}
		return new JsonPrimitive(String.valueOf(v));
	}

	/** An object from name/value pairs. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			o.add((String) kv[i], of(kv[i + 1]));
		}
		return o;
	}

	static String str(JsonObject o, String name, String dflt) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() ? dflt : e.getAsString();
	}

	static int num(JsonObject o, String name, int dflt) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() ? dflt : e.getAsInt();
	}

	static boolean flag(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	static JsonArray arr(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}
}
