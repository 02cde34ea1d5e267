/*
 * Keeps one SQLite open-helper and one open database handle in static fields, so every DAO
 * subclass instance shares them. The constructor and getDatabase open them lazily, for writing.
 * closeAll and release close both and null them. The next access then builds a new helper, which
 * picks the per-user file name at that moment.
 */
package com.calnelin.miyuan.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.app.AppConfig;

public class DatabaseManager
{
    private static DatabaseOpenHelper helper = null;

    private static SQLiteDatabase database = null;

    public DatabaseManager()
    {
        // Opens the shared handle eagerly, so constructing any DAO touches the database file
        // straight away.
        this.init(MyApplication.getInstance(), AppConfig.getVersionCode());
    }

    public static void closeAll()
    {
        try
        {
            if (null != helper)
            {
                helper.close();
            }
            if (null != database)
            {
                database.close();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Nulled outside the try, so even when a close throws, later calls reopen rather than
        // reuse a closed handle.
        helper = null;
        database = null;
    }

    private void init(Context context, int currentVersionCode)
    {
        if (null == helper)
        {
            helper = new DatabaseOpenHelper(context, this, currentVersionCode);
        }
        if (null == database)
        {
            database = helper.getWritableDatabase();
        }
    }

    /**
     * readOnly matters only when no handle is open; an already open handle is kept in whatever
     * mode it was first opened.
     */
    private void openDatabase(boolean readOnly)
    {
        if (null == helper)
        {
            helper = new DatabaseOpenHelper(MyApplication.getInstance(), this, AppConfig.getVersionCode());
        }
        if (null == database)
        {
            if (readOnly)
            {
                database = helper.getReadableDatabase();
            } else
            {
                database = helper.getWritableDatabase();
            }
        }
    }

    private static void closeDatabase()
    {
        if (null != database)
        {
            database.close();
            database = null;
        }
    }

    protected final SQLiteDatabase getDatabase()
    {
        // Rebuilds the helper for the logged-in user and reopens for writing if closeAll has
        // cleared them.
        openDatabase(false);
        return database;
    }

    protected void release()
    {
        closeAll();
        closeDatabase();
        helper = null;
    }
}
