/*
 * Base class for one SQLite table whose rows map to objects of type T through the subclass's
 * toValues and fromCursor. Each operation opens the connection, works, and closes it in a finally
 * block, so nested operations reuse one connection through the reference count. Rows are replaced
 * by primary key on insert and read back by idColumn descending. SchemaHelper supplies the open
 * helper and creates the schema once.
 */
package com.sellalia.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sellalia.common.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;

public abstract class DbTable<T> {
	private final Class<?> ownerClass = getClass();
	/**
	 * open and close are reference counted. Nested calls, such as insert calling deleteById, share
	 * one connection, which closes only when the count returns to 0. Every open needs a matching
	 * close. They are synchronized, as the history table is used from the main thread, the video
	 * progress thread and the stats pixel's threads at once.
	 */
	private int openCount;
	private String[] argsBuffer = new String[1];
	private final SQLiteOpenHelper helper;
	public SQLiteDatabase database;
	public String label;

	public final String tableName;
	public final String idColumn;
	private final String primaryKey;
	public final String orderBy;
	private final String countSql;
	protected final String rangeSelection;
	private final String equalSelection;

	public DbTable(SQLiteOpenHelper helper, String tableName, String idColumn, String primaryKey) {
		this.helper = helper;
		this.tableName = tableName;
		this.idColumn = idColumn;
		this.primaryKey = primaryKey;
		// SQL fragments are built once from the column names, so queries need no string building.
		orderBy = idColumn+" desc";
		countSql = "SELECT COUNT(*) FROM "+tableName;
		rangeSelection = idColumn+"<?";
		equalSelection = idColumn+"=?";
	}

	public synchronized void open() throws SQLException {
		if (database == null) {
			database = helper.getWritableDatabase();
			openCount = 1;
		} else {
			openCount++;
		}
	}

	public synchronized void close() {
		openCount--;
		// When the last user closes, both helper and database are released and database is nulled,
		// so the next open reconnects.
		if (openCount == 0) {
			helper.close();
			if (database != null) {
				database.close();
				database = null;
			}
		} else if (openCount < 0) {
			DebugLog.log(ownerClass, "Database closed more times than opened");
		}
	}

	protected abstract ContentValues toValues(T object);
	protected abstract T fromCursor(Cursor cursor);

	/**
	 * Deletes any row whose primaryKey equals id and then inserts the new values in one
	 * transaction, so a failure in toValues or the insert rolls back the delete too. Returns the
	 * new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public final long insert(String id, T object) {
		open();
		long rowId;
		database.beginTransaction();
		try {
			deleteById(id);

			rowId = database.insert(tableName, null, toValues(object));
			database.setTransactionSuccessful();
		} finally {
			if (database != null) {
				database.endTransaction();
			}
			close();
		}
		return rowId;
	}

	public final void deleteById(String id) {
		deleteByIds(new String[]{id});
	}

	public final void deleteByIds(String[] ids) {
		open();
		try {
			// For three ids this builds ?, ?, ? and runs DELETE FROM table WHERE primaryKey IN (?,
			// ?, ?); with the ids bound as arguments.
			String placeholders = TextUtils.join(", ", Collections.nCopies(ids.length, "?"));
			database.execSQL("DELETE FROM "+tableName+" WHERE "+primaryKey+" IN ("+placeholders+");", ids);
		} finally {
			close();
		}
	}

	public final void deleteAll() {
		open();
		try {
			database.delete(tableName, null, null);
		} finally {
			close();
		}
	}

	public final long count() {
		open();
		try {
			return DatabaseUtils.longForQuery(database, countSql, null);
		} finally {
			close();
		}
	}

	public final ArrayList<T> queryAll() {
		ArrayList<T> list = new ArrayList<T>();
		open();
		Cursor cursor = null;
		try {
			cursor = database.query(tableName, null, null, null, null, null, orderBy);
			readRows(cursor, list);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		return list;
	}

	/**
	 * Reads from the first row until the cursor ends or a row has a null idColumn, converting each
	 * row with fromCursor. Returns that column's value from the last row read, or null when none
	 * was read. The cursor must include idColumn and stays open for the caller.
	 */
	public final String readRows(Cursor cursor, ArrayList<T> list) {
		String lastId = null;
		cursor.moveToFirst();
		int keyIndex = cursor.getColumnIndex(idColumn);
		while (!cursor.isAfterLast() && cursor.getString(keyIndex) != null) {
			lastId = cursor.getString(keyIndex);
			T item = fromCursor(cursor);
			list.add(item);
			cursor.moveToNext();
		}
		return lastId;
	}

	/**
	 * Open helper fixed at schema version 1: onCreate runs the given statements in order when the
	 * database file is first created, and the empty onUpgrade never alters it.
	 */
	public static final class SchemaHelper extends SQLiteOpenHelper {
		private final String[] statements;

		public SchemaHelper(Context context, String database, String[] statements) {
			super(context == null ? BaseApplication.getAppContext() : context, database, null, 1);
			this.statements = statements;
		}

		public SchemaHelper(Context context, String database, String statement) {
			this(context, database, new String[] {statement});
		}

		@Override
		public final void onCreate(SQLiteDatabase database) {
			for (String statement : statements) {
				database.execSQL(statement);
			}
		}

		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			//Never modify database
		}
	}
}
