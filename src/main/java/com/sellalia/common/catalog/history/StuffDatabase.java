/*
 * Opens the legacy MyStuffDB.db table of content ids and titles; migrateLegacyHistory reads all
 * rows into video CatalogContent objects through fromCursor and then deletes them. Only the
 * content id and title are stored.
 */
package com.sellalia.common.catalog.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.util.DbTable;

public final class StuffDatabase extends DbTable
{
    @Override
    protected final ContentValues toValues(Object obj)
    {
        CatalogContent value = (CatalogContent) obj;
        ContentValues values = new ContentValues();
        values.put("contentid", value.id);
        values.put("title", value.title);
        return values;
    }

    @Override
    protected final Object fromCursor(Cursor cursor)
    {
        CatalogContent video = new CatalogContent();
        video.type = Content.ContentType2.VIDEO;
        // Index 0 is _id, so contentid and title are columns 1 and 2; contentid is declared as
        // text but read back as an int.
        video.id = cursor.getInt(1);
        video.title = cursor.getString(2);
        return video;
    }

    public StuffDatabase(Context context)
    {
        super(new SchemaHelper(context, "MyStuffDB.db",
                        " create table HistoryTb (_id integer primary key autoincrement, "
                                + "contentid text, title text);"
                ),
                "HistoryTb",
                "_id", "contentid");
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
}
