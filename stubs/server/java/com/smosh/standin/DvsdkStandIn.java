/*
 * Stand-in for the DV SDK's ad-verification hosts (tps.valsalor.com): the bootstrap
 * (/mobinit.json) answers a configuration built from the request, visits (/mobVisit.json) get a
 * new impression id, events (/event.gif) are recorded (test code; see StandInServers).
 */
package com.smosh.standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

final class DvsdkStandIn {
	private final JsonObject config;
	private final AtomicInteger counter = new AtomicInteger();

	DvsdkStandIn(JsonObject root) {
		config = root.has("dvsdk") ? root.getAsJsonObject("dvsdk") : new JsonObject();
	}

	boolean handle(StandInServers.Req r) throws IOException {
		// Calls are only recorded and answered from the request and the data's dvsdk values (each
		// 1000 when absent); no ad verification takes place as on the real service.
		if (r.path.endsWith("/mobinit.json")) {
			StandInServers.record("dv.bootstrap", r.values());
			if (r.param("apikey") == null || r.param("apikey").isEmpty()) {
				r.send(400, "application/json", "{\"error\":\"apikey missing\"}".getBytes("UTF-8"));
				return true;
			}
			JsonObject o = Json.obj("tpsDnsName", r.host, "sessionId",
					"sess-" + Integer.toHexString((r.param("apikey") + r.param("naid")).hashCode()) + "-" + counter.incrementAndGet(),
					"mode", "PublisherMode");
			for (String k : new String[] {"viewabilityInterval", "traversalInterval", "jsInterval", "jsRetryCount",
					"locationMinimumRefreshTime", "maxErrorReporting"}) {
				o.addProperty(k, Json.num(config, k, 1000));
			}
			r.json(o);
			return true;
		}
		if (r.path.endsWith("/mobVisit.json")) {
			String imp = "imp-" + r.param("sessid") + "-" + counter.incrementAndGet();
			java.util.Map<String, String> v = r.values();
			v.put("impressionId", imp);
			StandInServers.record("dv.visit", v);
			r.json(Json.obj("impressionId", imp));
			return true;
		}
		if (r.path.endsWith("/event.gif")) {
			StandInServers.record("dv.event", r.values());
			r.send(200, "image/gif", StandInServers.GIF);
			return true;
		}
		return false;
	}
}
