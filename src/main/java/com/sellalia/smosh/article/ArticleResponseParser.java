/*
 * Accepts an API response only when its "result" field equals "ok", ignoring case; otherwise
 * extractData returns null, which callers treat as a failed load. A missing field reads as an
 * empty string and is rejected.
 */
package com.sellalia.smosh.article;

import com.sellalia.common.network.content.ApiRequest;
import com.sellalia.common.util.DebugLog;

import org.json.JSONObject;

public final class ArticleResponseParser extends ApiRequest {

	@Override
	protected JSONObject extractData(JSONObject json, Object userData) {
		JSONObject result = null;

		try {
			if ( json != null ) {
				String resultStatus = json.optString("result");
				if ( resultStatus.equalsIgnoreCase("ok") ) {
					result = json;

				}
			}

		} catch ( Exception e ) {
			DebugLog.logException(getClass(), "Error parsing response", e);
			onError(e.getMessage(), userData);
		}

		return result;
	}
}
