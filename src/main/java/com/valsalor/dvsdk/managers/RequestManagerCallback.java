package com.valsalor.dvsdk.managers;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;
import com.valsalor.dvsdk.requests.RequestData;

import java.util.LinkedHashMap;

/**
 * Bridge between RequestService and the request manager that sends over the network and holds the
 * pending requests and the database.
 */
public interface RequestManagerCallback {

    void sendRequest(RequestData data);

    void requestSucceeded(RequestData data, String result);

    void requestFailed(Integer requestId, VolleyError error);

    LinkedHashMap<Integer, RequestData> getPendingRequests();

    SQLiteDatabase getDatabase();

    boolean isBootstrapExists();
}
