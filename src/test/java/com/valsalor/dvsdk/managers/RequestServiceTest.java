package com.valsalor.dvsdk.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.smosh.standin.StandInServers;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;
import com.valsalor.dvsdk.utils.LogsDispatcherImpl;
import com.valsalor.dvsdk.utils.RequestUrlBuilderImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** How RequestService keeps requests (memory, then SQLite), sends them and sends them again. */
@RunWith(RobolectricTestRunner.class)
public class RequestServiceTest {

	/**
	 * Each request the service hands to the callback's sendRequest, in order.
	 */
	private final List<RequestData> sent = new ArrayList<>();
	/**
	 * The service puts requests here when it keeps them in memory; the failure test reads one back
	 * by id.
	 */
	private final LinkedHashMap<Integer, RequestData> pending = new LinkedHashMap<>();
	private SQLiteDatabase db;
	private RequestService service;
	private Application app;

	@Before
	public void setUp() {
		DvsdkState.reset();
		app = RuntimeEnvironment.getApplication();
		db = new DBHelper(app).getWritableDatabase();
		// The stub gives the service this test's lists and database and always reports a bootstrap
		// as present.
		RequestService.setManagerCallback(new RequestManagerCallback() {
			public void sendRequest(RequestData data) {
				sent.add(data);
			}
			public void requestSucceeded(RequestData data, String result) {
			}
			public void requestFailed(Integer requestId, VolleyError error) {
			}
			public LinkedHashMap<Integer, RequestData> getPendingRequests() {
				return pending;
			}
			public SQLiteDatabase getDatabase() {
				return db;
			}
			public boolean isBootstrapExists() {
				return true;
			}
		});
		service = Robolectric.setupService(RequestService.class);
		// Each test starts online; the first test goes offline itself.
		setOnline(true);
	}

	@Test
	public void requestsBeyondTheMemoryLimitWaitInTheDatabaseUntilOnlineAndTheVisitGivesTheirImpression() {
		// Offline, nothing is sent and all eleven requests end up as database rows, none in the
		// pending map.
		setOnline(false);
		add(request(1, RequestType.VisitRequest, "visit", null));
		add(request(2, RequestType.BucketsVideoRequest, null, new long[] {1, 2, 3, 4, 5, 6, 7}));
		add(request(3, RequestType.BucketsRequest, null, new long[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}));
		// Ids 4 to 11 are eight measure requests, for 11 requests in all.
		for (int id = 4; id <= 11; id++) {
			add(request(id, RequestType.MeasureRequest, null, null));
		}
		assertEquals(11, rows());
		assertTrue(pending.isEmpty());
		assertTrue(sent.isEmpty());

		setOnline(true);
		// Back online, a refresh sends only the visit request; the others wait for its impression
		// id.
		handle(new Intent(RequestService.REFRESH_PENDING_REQUESTS));
		assertEquals(1, sent.size());
		assertEquals(RequestType.VisitRequest, sent.get(0).getRequestType());

		RequestData visit = sent.get(0);
		visit.setImpressionId("imp-9");
		sent.clear();
		// The visit's success removes its row (11 to 10) and sends the ten others, each carrying
		// the visit's impression id.
		handle(new Intent(RequestService.REQUEST_SENT_SUCCESSFULLY).putExtra(RequestService.EXTRA_REQUEST_DATA, visit));
		assertEquals(10, rows());
		assertEquals(10, sent.size());
		RequestData video = byId(2);
		assertEquals("imp-9", video.getImpressionId());
		assertEquals(RequestType.BucketsVideoRequest, video.getRequestType());
		// The video buckets request carries quarter number 3 from ThirdQuartileVideoBuckets, and
		// its seven buckets come back padded with zeros to thirteen.
		assertEquals(3, video.getQuarterNumber());
		assertArrayEquals(new long[] {1, 2, 3, 4, 5, 6, 7, 0, 0, 0, 0, 0, 0}, video.getBuckets());
		// The plain buckets request keeps all thirteen values, the last being 13.
		assertEquals(13, byId(3).getBuckets()[12]);
	}

	@Test
	public void aFailedRequestIsSentAgainOnTheNextPassAndASentOneNeverAgain() {
		// Online, each added request is sent at once, so sent holds two.
		add(request(1, RequestType.MeasureRequest, "imp-1", null));
		add(request(2, RequestType.MeasureRequest, "imp-1", null));
		assertEquals(2, sent.size());

		sent.clear();
		// After request 1 fails and request 2 succeeds, only request 1 is sent again.
		handle(new Intent(RequestService.REQUEST_SENT_FAILED).putExtra(RequestService.EXTRA_REQUEST_ID, 1));
		handle(new Intent(RequestService.REQUEST_SENT_SUCCESSFULLY).putExtra(RequestService.EXTRA_REQUEST_DATA, pending.get(2)));
		assertEquals(1, sent.size());
		assertEquals(1, sent.get(0).getRequestId());

		sent.clear();
		// A further refresh sends neither of them.
		handle(new Intent(RequestService.REFRESH_PENDING_REQUESTS));
		assertTrue(sent.isEmpty());
	}

	@Test
	public void anErrorReportReachesTheServerAndCountsAsSent() throws Exception {
		StandInServers.start();
		StandInServers.clearRecorded();
		// org.json accepts the unquoted keys; sessionId s-5 comes back below as the event's
		// sessid.
		RequestUrlBuilderImpl urls = new RequestUrlBuilderImpl(app);
		urls.setBootstrapData(new BootstrapData(new JSONObject("{tpsDnsName:'tps.valsalor.com',sessionId:'s-5',"
				+ "mode:'PublisherMode',viewabilityInterval:200,traversalInterval:1000,jsInterval:500,jsRetryCount:3,"
				+ "locationMinimumRefreshTime:30,maxErrorReporting:5}")));
		RequestManagerImpl manager = new RequestManagerImpl(app, new LogsDispatcherImpl(app), urls);
		// Cleared so the first started service found below is this request's outcome.
		shadowOf(app).clearStartedServices();
		RequestData error = request(7, RequestType.ErrorRequest, null, null);
		error.setErrorMessage("boom");
		manager.sendRequest(error);

		Intent report = null;
		// Polls for at most 100 rounds of 20 ms real sleep and looper time, about two seconds,
		// until the manager starts the service with the outcome.
		for (int i = 0; i < 100 && report == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			report = shadowOf(app).getNextStartedService();
		}
		assertEquals(RequestService.REQUEST_SENT_SUCCESSFULLY, report.getAction());
		List<Map<String, String>> events = StandInServers.recorded("dv.event");
		assertEquals(1, events.size());
		assertEquals("s-5", events.get(0).get("sessid"));
		// The error message is recorded as napr.
		assertEquals("boom", events.get(0).get("napr"));
	}

	private RequestData byId(int id) {
		for (RequestData data : sent) {
			if (data.getRequestId() == id) {
				return data;
			}
		}
		throw new AssertionError("not sent: " + id);
	}

	/**
	 * Each test request has view id 42 and the third video quartile as its quarter; only the id,
	 * type, impression id and buckets vary.
	 */
	private static RequestData request(int id, RequestType type, String impressionId, long[] buckets) {
		RequestData data = new RequestData();
		data.setRequestId(id);
		data.setRequestType(type);
		data.setRequestStatus(RequestData.RequestStatus.NotSent);
		data.setImpressionId(impressionId);
		data.setViewId(42);
		data.setBuckets(buckets);
		data.setQuarterNumber(BucketsManager.BucketsType.ThirdQuartileVideoBuckets);
		return data;
	}

	private void add(RequestData data) {
		handle(new Intent(RequestService.ADD_REQUESTS_TO_QUEUE).putExtra(RequestService.EXTRA_REQUEST_DATA, data));
	}

	private void handle(Intent intent) {
		// Called on the test thread rather than through a started service, so each intent is fully
		// handled before the next line.
		service.onHandleIntent(intent);
	}

	private int rows() {
		// Row count of the requests table in the same database the callback hands out.
		return (int) android.database.DatabaseUtils.queryNumEntries(db, "requests");
	}

	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!online) {
			shadowOf(cm).setActiveNetworkInfo(null);
		} else {
			shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
					android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
					android.net.NetworkInfo.State.CONNECTED));
		}
		// The connectivity receiver is told of the change by hand, as the system broadcast would
		// tell it.
		new DVConnectivityManager().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
