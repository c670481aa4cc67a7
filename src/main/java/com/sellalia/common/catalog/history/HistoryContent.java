/*
 * Represents one viewed-content entry, extending catalog content with the child id, playback
 * position, member, view time, type and site. Instances come from three places: a freshly recorded
 * view, a server "watched" JSON record, or a local database row filled in through the no-argument
 * constructor. Equality rests on the content id alone, which the history merge uses to drop
 * duplicates.
 */
package com.sellalia.common.catalog.history;

import android.text.TextUtils;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.util.DebugLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryContent extends CatalogContent {
    Integer childContentId;
    Integer videoPositionInSeconds;
    long memberId;
    long lastViewedDate;
    int contentType;
    int contentSiteId;
    /**
     * Shared pattern for server dates; the JSON constructor sets it to GMT before parsing, and the
     * database debug log reuses it for formatting.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public HistoryContent(){
        super();
    }
    public HistoryContent(Content content, int contentSiteId, Integer childContentId,
                          Integer videoPositionInSeconds, long lastViewedDate){
        super(content);
        // A null child id becomes 0 and a null position becomes -1, the same defaults the database
        // writer uses; memberId stays 0 until updateMemberId fills it in after the server reply.
        this.childContentId = childContentId==null?0:childContentId;
        this.videoPositionInSeconds = videoPositionInSeconds==null?-1:videoPositionInSeconds;
        memberId = 0;
        this.lastViewedDate = lastViewedDate;
        contentType = content.type==null ? Content.ContentType2.VIDEO.id : content.type.id;
        this.contentSiteId = contentSiteId;
    }
    public HistoryContent(JSONObject json) throws JSONException
    {
        super(json);

        // Fields come from the nested "watched" object; when lastViewedDate is absent or fails to
        // parse, lastViewedDate keeps its default of 0.
        JSONObject watchedJsonObject = json.optJSONObject("watched");
        childContentId = watchedJsonObject.optInt("childContentId", 0);
        String dateString = watchedJsonObject.optString("lastViewedDate");
        if(!TextUtils.isEmpty(dateString)) {
            try {
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                lastViewedDate = dateFormat.parse(dateString).getTime();
            } catch (ParseException e) {
                DebugLog.logException(contentClass, "error in parsing date", e);
            }
        }
        videoPositionInSeconds = watchedJsonObject.optInt("videoPositionInSeconds", -1);
        contentType = watchedJsonObject.optInt("contentType");
        contentSiteId = watchedJsonObject.optInt("contentSiteId");
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug(HistoryContent.class,
                    "history content returns from server with title" + title + " and last review date" + dateString);
        }
    }
    public boolean equals(Object object){
        if (object == null || !(object instanceof HistoryContent)) {
            return false;
        } else {
            return ((HistoryContent) object).id == id;
        }
    }

}
