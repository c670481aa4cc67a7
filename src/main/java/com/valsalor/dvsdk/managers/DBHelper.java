/*
 * Creates and versions the SQLite database for stored requests, using Android's SQLiteOpenHelper.
 * A single table has one column per field a request may carry: key and URLs, view counts, sizes,
 * times, type, error text, thirteen bucket slots, impression id, status, location, view id,
 * orientation, and audio and video fields. The column-name constants are public so other code can
 * use the same names when it reads and writes rows. Any version change drops the table and
 * rebuilds it empty, so stored rows do not survive an upgrade.
 */
package com.valsalor.dvsdk.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Matches the literal primary key name written into CREATE_TABLE, so change both together.
     */
    public static final String Id = "_Id";
    public static final String requestIdColumn = "requestId";
    public static final String audioBucketColumn = "audioBucket";
    /**
     * The stored column name is "requestStatusColumn", suffix included, unlike the other
     * constants.
     */
    public static final String requestStatusColumn = "requestStatusColumn";
    public static final String orientationColumn = "orientation";
    public static final String videoRequestTypeColumn = "videoRequestType";
    public static final String isNativeColumn = "isNative";
    public static final String additionalParamsColumn = "additionalParams";
    public static final String apiKeyColumn = "apiKey";
    public static final String requestUrlColumn = "requestUrl";
    public static final String webViewUrlColumn = "webViewUrl";
    public static final String mainWindowNameColumn = "mainWindowName";
    public static final String viewsFoundCountColumn = "viewsFoundCount";
    public static final String javaScriptEnabledColumn = "javaScriptEnabled";
    public static final String adWidthColumn = "adWidth";
    public static final String adHeightColumn = "adHeight";
    public static final String measuredMillisecondsColumn = "measuredMilliseconds";
    public static final String initTimeMillisecondsColumn = "initTimeMilliseconds";
    public static final String typeColumn = "type";
    public static final String impressionIdColumn = "impressionId";
    public static final String errorMessageColumn = "errorMessage";
    public static final String viewIdColumn = "viewId";
    /**
     * Thirteen bucket columns, indexes 0 to 12, the same count as the 13-slot array in
     * DisplayBucketsManagerImpl.
     */
    public static final String bucketsColumn0 = "buckets0";
    public static final String bucketsColumn1 = "buckets1";
    public static final String bucketsColumn2 = "buckets2";
    public static final String bucketsColumn3 = "buckets3";
    public static final String bucketsColumn4 = "buckets4";
    public static final String bucketsColumn5 = "buckets5";
    public static final String bucketsColumn6 = "buckets6";
    public static final String bucketsColumn7 = "buckets7";
    public static final String bucketsColumn8 = "buckets8";
    public static final String bucketsColumn9 = "buckets9";
    public static final String bucketsColumn10 = "buckets10";
    public static final String bucketsColumn11 = "buckets11";
    public static final String bucketsColumn12 = "buckets12";
    public static final String longitudeColumn = "longitude";
    public static final String latitudeColumn = "latitude";
    private static final String DATABASE_NAME = "requests_data_base";
    public static final String REQUESTS_TABLE = "requests";
    /**
     * Raising this number makes onUpgrade run on existing installs, which discards every stored
     * row.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * Strings are TEXT, coordinates are REAL, and counts, times, flags and ids are INTEGER, since
     * SQLite has no boolean type. _Id as INTEGER PRIMARY KEY aliases the rowid, so SQLite assigns
     * it when an insert omits it.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + REQUESTS_TABLE + "(" +
            "_Id INTEGER PRIMARY KEY," +
            apiKeyColumn + " TEXT, " +
            requestUrlColumn + " TEXT, " +
            webViewUrlColumn + " TEXT, " +
            mainWindowNameColumn + " TEXT, " +
            viewsFoundCountColumn + " INTEGER, " +
            javaScriptEnabledColumn + " INTEGER, " +
            requestIdColumn + " INTEGER, " +
            adWidthColumn + " INTEGER, " +
            adHeightColumn + " INTEGER, " +
            measuredMillisecondsColumn + " INTEGER, " +
            initTimeMillisecondsColumn + " INTEGER, " +
            typeColumn + " INTEGER, " +
            errorMessageColumn + " TEXT, " +
            bucketsColumn0 + " INTEGER, " +
            bucketsColumn1 + " INTEGER, " +
            bucketsColumn2 + " INTEGER, " +
            bucketsColumn3 + " INTEGER, " +
            bucketsColumn4 + " INTEGER, " +
            bucketsColumn5 + " INTEGER, " +
            bucketsColumn6 + " INTEGER, " +
            bucketsColumn7 + " INTEGER, " +
            bucketsColumn8 + " INTEGER, " +
            bucketsColumn9 + " INTEGER, " +
            bucketsColumn10 + " INTEGER, " +
            bucketsColumn11 + " INTEGER, " +
            bucketsColumn12 + " INTEGER, " +
            impressionIdColumn + " TEXT, " +
            requestStatusColumn + " INTEGER, " +
            longitudeColumn + " REAL, " +
            latitudeColumn + " REAL, " +
            viewIdColumn + " INTEGER, " +
            orientationColumn + " INTEGER, " +
            DBHelper.audioBucketColumn + " INTEGER, " +
            DBHelper.videoRequestTypeColumn + " INTEGER, " +
            DBHelper.isNativeColumn + " INTEGER, " +
            DBHelper.additionalParamsColumn + " TEXT )";

    /**
     * IF EXISTS lets the upgrade run even when the table is absent.
     */
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + REQUESTS_TABLE;

    public DBHelper(Context context) {
        // No file is opened here. SQLiteOpenHelper opens or creates the database on the first
        // getReadableDatabase or getWritableDatabase call, and that call runs onCreate or
        // onUpgrade as needed.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // There is no migration step: for any pair of versions the table is dropped and then
        // recreated through onCreate.
        database.execSQL(DROP_TABLE);
        onCreate(database);
    }
}
