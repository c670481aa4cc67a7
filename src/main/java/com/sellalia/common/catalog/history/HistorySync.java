/*
 * Supplies pages of viewing history to a paged list and keeps the local history table in step with
 * playback events and server deletions. fetchItems takes a server page and interleaves it with
 * matching local rows when the user is logged in, or reads a page straight from the local table
 * when not. The static historyDb is shared by every instance, by the stats listener that records
 * views and by the migration of legacy rows. deleteHistory asks the server to remove entries and
 * hands the outcome to a DeleteListener, which does the local delete on a background thread.
 */
package com.sellalia.common.catalog.history;

import android.net.Uri;
import android.support.annotation.WorkerThread;
import android.widget.Toast;

import com.sellalia.common.BaseApplication;
import com.sellalia.common.analytics.StatsPixel;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.feed.AccountManager;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.network.content.ApiRequest;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.feed.PagedSource;
import com.sellalia.common.util.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Source for the paginated full screen list of histories.
 */
public final class HistorySync extends ApiRequest implements
        PagedSource<CatalogContent>
{
    private int pageNumber;
    private int pageSize;
    private int pageCount;
    private Content.ContentType2 contentType;
    private HistoryContent lastViewed;
    /**
     * Created when the class is first loaded, using the application context, so BaseApplication
     * must be initialised before this class is used.
     */
    private final static HistoryDatabase historyDb = new HistoryDatabase(BaseApplication.getAppContext());

    /**
     * pageNumber is one-based on the local path, which reads offset page pageNumber - 1; when
     * historyContent is set, only local rows no newer than its lastViewedDate are merged into the
     * server page.
     */
    public HistorySync(int pageNumber, int pageSize, Content.ContentType2 contentType, HistoryContent historyContent) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.contentType = contentType;
        this.lastViewed = historyContent;
    }
    public HistorySync() {

    }

    /**
     * submitRequest stores a view locally and returns its timestamp as the reference; onResult
     * passes that reference back so the matching row gets the member id.
     */
    public final static StatsPixel.StatsListener listener(){
        return new StatsPixel.StatsListener() {
            @Override
            public long submitRequest(Content content, int contentSiteId, Integer childContentId, Integer videoPositionInSeconds) {
                return historyDb.addHistory(content, contentSiteId, childContentId, videoPositionInSeconds);
            }

            @Override
            public void onResult(long reference, long memberId) {
                historyDb.updateMemberId(reference, memberId);
            }
        };
    }
    public static void migrateLegacyHistory()
    {
        // Copies every legacy row into history on a background thread, then empties the legacy
        // table even when it had no rows. Each copy gets site 1, child 0, position 0 and a
        // timestamp 1000 ms after the previous one, starting at now, so the last row in queryAll
        // order becomes the newest.
        CatalogUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                StuffDatabase stuff = new StuffDatabase(BaseApplication.getAppContext());
                ArrayList<CatalogContent> stuffVideos = stuff.queryAll();

                if (!stuffVideos.isEmpty())
                {
                    long lastViewedTime = System.currentTimeMillis();
                    String[] ids = new String[stuffVideos.size()];
                    HistoryContent [] histories = new HistoryContent[ids.length];
                    int index = 0;

                    for (CatalogContent content : stuffVideos) {
                        ids[index] = String.valueOf(content.id);
                        histories[index] = new HistoryContent(content, 1, 0, 0, lastViewedTime);
                        lastViewedTime+=1000;
                        ++index;
                    }
                    historyDb.insertHistories(ids, histories);
                }
                stuff.deleteAll();
            }
        }, "Migrating thread");
    }
    @Override
    public final int getPageNumber()
    {
        // Returns the page count, not the current page: logged out it is computed in fetchItems,
        // logged in it is set only when the server returns an empty page, and otherwise stays 0.
        return pageCount;
    }

    @Override
    public final int getPageLimit()
    {
        return 0;
    }

    @Override
    public final ArrayList<CatalogContent> fetchItems() throws ParserConfigurationException, SAXException, IOException {
        List<HistoryContent> results;
        ArrayList<CatalogContent> decoracted = new ArrayList<>();
        if(AccountManager.isLoggedIn()){
            Uri.Builder b = Uri.parse(CatalogUtils.getString(R.string.api_watched_get)).buildUpon();
            b.appendQueryParameter("pageSize", String.valueOf(pageSize));
            b.appendQueryParameter("pageNumber", String.valueOf(pageNumber));
            // The server request filters by the given content type, while the local queries in
            // this class are fixed to video.
            b.appendQueryParameter("contentTypes", String.valueOf(contentType.id));

            JSONObject jObj = requestSync(b.build().toString(), null);
            ArrayList<HistoryContent> contents = parseContents(jObj);
            results = mergeWithLocal(contents);
        }else{
            results = historyDb.queryPage(pageSize, pageNumber-1, "type = ?",
                    new String[]{String.valueOf(Content.ContentType2.VIDEO.id)});
            int totalCount = (int)historyDb.countByType(Content.ContentType2.VIDEO);
            // Ceiling division: 45 videos with pageSize 20 gives (45 + 19) / 20 = 3 pages.
            // pageSize must be positive.
            pageCount = (totalCount + pageSize -1)/pageSize;
        }
        // A null result from a failed parse yields an empty list.
        if (results != null && !results.isEmpty()) {
            decoracted.addAll(results);
        }
        return decoracted;
    }
    /**
     * Non-positive ids are skipped and the rest joined by commas: {5, 0, 9} sends "5,9". When
     * logged out no request is made and the listener is told of success at once. If building or
     * sending throws, the error is logged and the listener is not called.
     */
    public final void deleteHistory(int[] contentIds, DeleteListener deleteListener){
        if(contentIds.length == 0){
            return;
        }
        if(AccountManager.isLoggedIn()){
            try{
                StringBuilder ids = new StringBuilder();
                int len = contentIds.length;
                for(int i = 0; i < len; i++){
                    int id = contentIds[i];
                    if(id > 0){
                        ids.append(id).append(",");
                    }
                }
                if(ids.length() > 0){
                    ids.setLength(ids.length()-1);
                }
                JSONObject jobj = new JSONObject();
                jobj.put("contentIds", ids.toString());
                sendRequest(R.string.api_watched_delete, jobj, new DeleteCallback(deleteListener));
            }catch(Exception e)
            {
                DebugLog.logException(getClass(), "error in delete history recorrd", e);
            }
        }else{
            deleteListener.onDeleteResult(true);
        }
    }
    public final static class DeleteCallback implements ApiRequest.ResponseListener
    {
        private final DeleteListener listener;

        public DeleteCallback(DeleteListener deleteListener){
            this.listener = deleteListener;
        }
        @Override
        public void onResponse(JSONObject data) {
            if(listener != null){
                listener.onDeleteResult(true);
            }
        }

        @Override
        public void onFailure() {
            if(listener != null){
                listener.onDeleteResult(false);
            }
        }
    }
    public static abstract class DeleteListener{
        public DeleteListener(String errorResponse){
            errorMessage = errorResponse;
        }
        private String errorMessage;
        /**
         * Success runs performDelete on a background thread named DeleteHistory; failure shows the
         * message given to the constructor as a long toast.
         */
        public final void onDeleteResult(boolean success){

            if(success){
                CatalogUtils.runInBackground(new Runnable(){
                    public void run(){
                        performDelete();
                    }
                }, "DeleteHistory");
            }else{
                CatalogUtils.showToast(BaseApplication.getAppContext(), errorMessage, Toast.LENGTH_LONG);
            }
        }
        @WorkerThread
        public abstract void performDelete();

    }

    /**
     * Returns null when jObj is null or has no "contents" array; if an element fails to parse
     * after the list exists, the items parsed so far are returned. An empty page after page 0
     * records pageNumber - 1 as the page count.
     */
    private ArrayList<HistoryContent> parseContents(JSONObject jObj)
    {
        ArrayList<HistoryContent> contents = null;
        JSONArray results = null;
        int numContents = 0;

        if (jObj != null)
        {
            try
            {
                results = jObj.getJSONArray("contents");
                numContents = results.length();
                if(numContents == 0 && pageNumber > 0){
                    this.pageCount = this.pageNumber - 1;
                }

                contents = new ArrayList<>(numContents);
                JSONObject curr;
                for (int ii = 0; ii < numContents; ++ii)
                {
                    curr = results.getJSONObject(ii);
                    contents.add(new HistoryContent(curr));
                }
            } catch (JSONException e)
            {
                DebugLog.logException(this.getClass(), "No data object at root of results", e);
            }
        }

        return contents;
    }
    /**
     * Picks local video rows that line up with the server page, then merges the two lists. Without
     * lastViewed it takes local rows from the last server item's date onward, or all local videos
     * if the page is empty; with lastViewed it takes rows at or before that date, or rows between
     * the last server date inclusive and that date exclusive.
     */
    private List<HistoryContent> mergeWithLocal(List<HistoryContent> fromServer){
        List<HistoryContent> fromLocal;
        if(fromServer != null){
            if (fromServer == null) {
                fromLocal = null;;
            } else {
                String selection = null;
                String[] selectArgs = null;
                String strType = String.valueOf(Content.ContentType2.VIDEO.id);
                int len = fromServer.size();
                if(this.lastViewed == null){
                    if(len > 0){
                        HistoryContent lastContent = fromServer.get(len -1);
                        String lastDate = Long.toString(lastContent.lastViewedDate);
                        selection = "lastViewedDate >= ? " + " and type = ?";
                        selectArgs = new String[] {lastDate, strType};
                    }else{
                        selection = "type = ?";
                        selectArgs = new String[]{String.valueOf(Content.ContentType2.VIDEO.id)};
                    }
                }else{
                    if(fromServer.size() == 0){
                        String fromDate = Long.toString(this.lastViewed.lastViewedDate);
                        selection = "lastViewedDate <= ? " + " and type = ?";
                        selectArgs = new String[] {fromDate, strType};
                    }else{
                        String fromDate = Long.toString(this.lastViewed.lastViewedDate);
                        HistoryContent lastContent = fromServer.get(len -1);
                        String lastDate = Long.toString(lastContent.lastViewedDate);
                        selection = "lastViewedDate >= ? and lastViewedDate < ? " + " and type = ?";
                        selectArgs = new String[] {lastDate, fromDate, strType};
                    }
                }
                fromLocal = historyDb.queryHistories(selection, selectArgs);
            }
            Iterator<HistoryContent> localIter = fromLocal.iterator();
            Iterator<HistoryContent> remoterIter = fromServer.iterator();
            HistoryContent localContent = null;
            HistoryContent remotetContent = null;
            if(localIter.hasNext()){
                localContent = localIter.next();
            }
            if(remoterIter.hasNext()){
                remotetContent = remoterIter.next();
            }
            List<HistoryContent> merged = new ArrayList<>();
            // Two-way merge that emits the later of the two heads first, with ties going to the
            // server item, so both inputs are expected newest-first. Items equal by id to one
            // already emitted are dropped. Example: server [id1 at 90, id2 at 70] and local [id3
            // at 80, id2 at 70] yield id1, id3, id2.
            while(localContent != null || remotetContent != null){
                HistoryContent mergeItem;
                if(localContent == null || (remotetContent != null && localContent.lastViewedDate <= remotetContent.lastViewedDate)){
                    mergeItem = remotetContent;
                    remotetContent = remoterIter.hasNext() ? remoterIter.next() : null;
                }else{
                    mergeItem = localContent;
                    localContent = localIter.hasNext() ? localIter.next() : null;
                }
                if(!merged.contains(mergeItem)){
                    merged.add(mergeItem);
                }
            }
            return merged;
        }else{
            return null;
        }
    }


}
