package com.valsalor.dvsdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the visit request (mobVisit.json): the impression id the server gives this ad view.
 * Two visits are equal when their impression ids are.
 */
public class Visit {

    private final String impressionId;

    public Visit(JSONObject json) throws JSONException {
        impressionId = json.getString("impressionId");
    }

    public String getImpressionId() {
        return impressionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Visit)) return false;
        return impressionId.equals(((Visit) o).impressionId);
    }

    @Override
    public int hashCode() {
        return impressionId.hashCode();
    }
}
