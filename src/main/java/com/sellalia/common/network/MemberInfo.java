/*
 * Builds an immutable member record from a JSON object: missing keys give an id of 0 or null
 * strings, and an empty or null avatar URL or subscription end date is stored as "".
 */
package com.sellalia.common.network;

import com.sellalia.common.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds member info.
 * 
 */
public final class MemberInfo {
    
    /** Member ID */
    public final long memberId;
    
    /** Member's username */
    public final String username;
    
    /** Member's email */
    public final String email;
    
    /** Member's avatar image url */
    public final String avatarUrl;
    
    /** The end date for the member's subscription */
    public final String subscriptionEndDate;

    public MemberInfo(JSONObject memberInfo) throws JSONException {
        // The opt getters fall back to their defaults for missing keys instead of throwing.
        this(memberInfo.optLong("memberId", 0L),
                memberInfo.optString("username", null),
                memberInfo.optString("email", null),
                memberInfo.optString("avatarUrl", null),
                memberInfo.optString("subscriptionEndDate", null));
    }

    private MemberInfo(long memberId, String username, String email, String avatarUrl,
            String subscriptionEndDate) {
        this.memberId = memberId;
        this.username = username;
        this.email = email;
        // Only these two fields are normalized to ""; username and email can still be null.
        this.avatarUrl = AppUtils.isEmptyOrNull(avatarUrl) ? "" : avatarUrl;
        this.subscriptionEndDate = AppUtils.isEmptyOrNull(subscriptionEndDate)
                ? "" : subscriptionEndDate;
    }

}
