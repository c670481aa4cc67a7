/*
 * Stores view history in a local SQLite table, one row per content id, trimmed once it grows past
 * 500 rows. Rows are written through toContentValues and read back by readHistory, whose column
 * positions follow the create statement. Each public method opens the helper, works on database
 * and closes it in a finally block, logging failures and returning a default (null, false, 0 or an
 * empty list) instead of throwing. addHistory and updateMemberId work as a pair: the timestamp
 * returned by the first is the key for the second.
 */
package com.sellalia.common.catalog.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;

import com.sellalia.common.network.content.Content;
import com.sellalia.common.util.DbTable;
import com.sellalia.common.util.DebugLog;

import java.util.ArrayList;
import java.util.Date;

public class HistoryDatabase extends DbTable {
    private final Class<?> logClass = getClass();
    /**
     * lastViewedDate is a TEXT column holding the decimal string of epoch milliseconds, and
     * queries compare and sort it in that form.
     */
    private static final String[] CREATE_STATEMENTS = new String[]{
            " create table HistoryTb (_id integer primary key autoincrement, " +
            "contentid INTEGER, title TEXT, childContentId INTEGER, " +
            "videoPositionInSeconds INTEGER, memberId INTEGER, " +
            "type INTEGER, siteid INTEGER, lastViewedDate TEXT);",
            "CREATE INDEX MEMBERID_INDEX ON HistoryTb ( memberId )  ; ",
            "CREATE INDEX LAST_VIEWED_DATE_INDEX ON HistoryTb ( lastViewedDate )  ; "

    };
    /**
     * Once the row count exceeds this, deleteOldestIfFull removes one row per insert; a value of 0
     * or less turns trimming off.
     */
    private int maxCount = 500;
    @Override
    protected final ContentValues toValues(Object obj) {
        return toContentValues((HistoryContent) obj);
    }
    @Override
    protected final Object fromCursor(Cursor cursor) {
        return readHistory(cursor);
    }

    private HistoryDatabase(SQLiteOpenHelper opener, String tabl, String sort, String id) {
        super(opener, tabl, sort, id);
    }

    public HistoryDatabase(Context context)
    {
        // Rows are keyed by contentid for the inherited insert and delete-by-id calls, and
        // lastViewedDate is the sort column used as orderBy.
        this(new SchemaHelper(context, "MyHistoryDB.db", CREATE_STATEMENTS),"HistoryTb", "lastViewedDate", "contentid");
    }
    public final long addHistory(Content content, int contentSiteId, Integer childContentId,
                                 Integer videoPositionInSeconds) {
        // The same millisecond value becomes the row's lastViewedDate and the returned reference,
        // so a later updateMemberId with that value finds this row.
        long time = System.currentTimeMillis();
        HistoryContent historyContent = new HistoryContent(
                content, contentSiteId, childContentId, videoPositionInSeconds, time);
        super.insert(Integer.toString(historyContent.id), historyContent);
        return time;
    }
    /**
     * ids and histories are parallel arrays, and each history replaces any row with the same id.
     * All inserts share one transaction; null is returned if opening fails before the result array
     * exists.
     */
    public final long[] insertHistories(String[] ids, HistoryContent[] histories) {
        long[] rowIds = null;
        try{
            super.open();
            database.beginTransaction();
            final int length = histories.length;
            rowIds = new long[length];
            try {
                for (int i = 0; i < length; i++) {
                    // Trimming before each insert keeps the table near maxCount even for a large
                    // batch; deleting by id first leaves a re-inserted id as a single newest row.
                    deleteOldestIfFull();
                    deleteById(ids[i]);
                    rowIds[i] = database.insert(tableName, null, toContentValues(histories[i]));
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                super.close();
            }
        }catch (Exception e){
            DebugLog.logException(logClass, "Exception in insert ", e);
        }
        return rowIds;
    }
    /**
     * lastViewedDate is the timestamp returned by addHistory. Every row with that
     * lastViewedDate is updated. The result is true even when no row matched.
     */
    public final boolean updateMemberId(long lastViewedDate, long memberId){
        boolean success = true;

        ContentValues newValues = new ContentValues();
        newValues.put("memberId", memberId);
        String whereClause = "lastViewedDate = ?";
        String[] whereArgs = {String.valueOf(lastViewedDate)};
        try{
            super.open();
            try{
                database.update(tableName, newValues, whereClause, whereArgs);
            }finally {
                super.close();
            }
        }catch (Exception e){
            success = false;
            DebugLog.logException(logClass, "Exception in update ", e);
        }
        return success;
    }
    public final long countByType(Content.ContentType2 contentType){
        long result = 0;
        try{
            // contentType.id is an int, so concatenating it gives a plain numeric filter; any
            // failure yields 0.
            String whereClause = " where type = " + contentType.id;
            super.open();
            try{
                String sql = "SELECT COUNT(*) FROM " + tableName + " "+ whereClause;
                result = DatabaseUtils.longForQuery(database, sql, null);
            }finally {
                super.close();
            }
        }catch (Exception e){
            DebugLog.logException(logClass, "Exception in query ", e);
        }
        return result;
    }

    public final ArrayList<HistoryContent> queryHistories(String selection, String[] args) {
        final ArrayList<HistoryContent> results = new ArrayList<>();
        try {
            super.open();
            Cursor cursor = null;
            try {
                cursor = database.query(tableName, null, selection, args, null, null, orderBy);
                cursor.moveToFirst();
                final int idIndex = cursor.getColumnIndex(idColumn);
                // Reading stops at the first row whose contentid column is null, so rows after it
                // are not returned.
                while (!cursor.isAfterLast() && cursor.getString(idIndex) != null) {
                    results.add(readHistory(cursor));
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                super.close();
            }
        } catch (Exception e) {
            DebugLog.logException(logClass, "Exception in query ", e);
        }
        return results;
    }
    private static ContentValues toContentValues(HistoryContent value) {
        ContentValues values = new ContentValues();
        values.put("contentid", value.id);
        values.put("title", value.title);
        values.put("childContentId", value.childContentId==null?0:value.childContentId);
        values.put("videoPositionInSeconds", value.videoPositionInSeconds==null?-1:value.videoPositionInSeconds);
        values.put("memberId", value.memberId);
        values.put("type", value.contentType);
        values.put("siteid", value.contentSiteId);
        values.put("lastViewedDate", String.valueOf(value.lastViewedDate));
        return values;
    }
    /**
     * Column positions follow the create statement: 0 is _id, then contentid, title,
     * childContentId, videoPositionInSeconds, memberId, type, siteid and lastViewedDate at 8.
     * Reordering the columns there requires changing these indices.
     */
    private static HistoryContent readHistory(Cursor cursor) {
        final HistoryContent history = new HistoryContent();
        history.id = cursor.getInt(1);
        history.title = cursor.getString(2);
        history.childContentId = cursor.getInt(3);
        history.videoPositionInSeconds = cursor.getInt(4);
        history.memberId = cursor.getLong(5);
        history.type =  Content.ContentType2.typeById(cursor.getInt(6));
        history.contentSiteId = cursor.getInt(7);
        // Long.parseLong throws if the stored text is null or not numeric; queryHistories catches
        // that and returns the rows read so far.
        history.lastViewedDate = Long.parseLong(cursor.getString(8));
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug(HistoryDatabase.class,
                    "history content returns from local with title" + history.title +
                            " and last review date" + HistoryContent.dateFormat.format(new Date(history.lastViewedDate)));
        }
        return history;
    }

    @Override
    public final void open() throws SQLException
    {
        super.open();
    }

    @Override
    public final void close() {
        super.close();
    }
    /**
     * When the count is above maxCount, removes the single row with the smallest _id, the earliest
     * inserted one. Example: at 501 rows one is deleted before the next insert, so the table
     * settles at 501 after each insert. Returns false only if the database step throws.
     */
    private boolean deleteOldestIfFull(){
        boolean success = true;
        try{
            super.open();
            try{
                long counts = count();
                if(maxCount >0 && counts > maxCount){
                    database.execSQL("DELETE FROM " + tableName + " WHERE _Id = (SELECT MIN(_Id) FROM " + tableName + ");");
                }else{
                    DebugLog.logTrace(logClass, "current count is " + counts );
                }
            }finally {
                super.close();
            }
        }catch (Exception e){
            success = false;
            DebugLog.logException(logClass, "Exception in delete ", e);
        }
        return success;
    }
    /**
     * What readRows reported for the last page queried; null when that query failed.
     */
    String lastReadResult;

    /**
     * page is zero-based: the limit string is offset,count, so page 2 with pageSize 20 gives
     * "40,20", skipping 40 rows and returning up to 20.
     */
    final ArrayList<HistoryContent> queryPage(int pageSize, int page, String selection, String[] args)
    {
        ArrayList<HistoryContent> results = new ArrayList<>();
        try
        {
            super.open();
            Cursor cursor = null;
            // stays null when the query fails
            String readResult = null;
            try
            {
                cursor = database.query(tableName, null, selection, args, null, null, orderBy, (page*pageSize)+","+pageSize);
                readResult = readRows(cursor, results);
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
                super.close();
                // Assigned in finally so a failed query leaves lastReadResult null instead of the
                // previous page's value.
                lastReadResult = readResult;
            }
        }
        catch (Exception e)
        {
            DebugLog.logException(logClass, "Exception in query ", e);
        }

        return results;
    }
}
