/*
 * Reads and writes the contact table through a lazily built shared instance that gets its handle
 * from DatabaseManager. insert stores by uid, findByUid maps one row into a Contact, and
 * existsByUid counts matches. Each catches exceptions and falls back to -1, null or false.
 * closeDatabase releases the shared handle and drops the instance, so the next call constructs a
 * new one and reopens.
 */
package com.calnelin.miyuan.dao.sticker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnelin.miyuan.dao.DatabaseManager;
import com.calnelin.miyuan.im.model.Contact;

/**
 * 用户数据库操作
 */
public class ContactDao extends DatabaseManager
{

    public ContactDao()
    {
        super();
    }

    private static ContactDao instance = null;

    private static ContactDao getInstance()
    {
        if (null == instance)
        {
            instance = new ContactDao();
        }
        return instance;
    }

    /**
     * 关闭数据库
     */
    public static void closeDatabase()
    {
        // release closes the static handle shared by every DAO, not only this one's, and clears
        // the helper as well.
        getInstance().release();
        instance = null;
    }

    /**
     * 插入用户
     */
    public static long insert(Contact contact)
    {
        long id = -1;
        if (null != contact)
        {
            try
            {
                ContentValues values = contact.buildContentValues();
                // replace deletes any row holding the same uid and inserts the new values. It
                // returns the new row id, or -1 when the insert fails.
                id = getInstance().getDatabase().replace("contact", null, values);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * 根据用户uid查找用户
     */
    public static Contact findByUid(int uid)
    {
        Cursor cursor = null;
        Contact contact = null;
        try
        {
            SQLiteDatabase db = getInstance().getDatabase();
            cursor = db.query("contact", null, "uid=?", new String[]{String.valueOf(uid)}, null, null, null);
            // Returns null when no row matches; only the first row is read.
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                contact = new Contact();
                contact.id = cursor.getInt(cursor.getColumnIndex("id"));
                // uid is a TEXT column read with getInt, so it relies on the stored text being
                // numeric.
                contact.uid = cursor.getInt(cursor.getColumnIndex("uid"));
                contact.sex = cursor.getInt(cursor.getColumnIndex("sex"));
                contact.rename = cursor.getString(cursor.getColumnIndex("rename"));
                contact.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                contact.faceUrl = cursor.getString(cursor.getColumnIndex("face_url"));
                contact.birthday = cursor.getLong(cursor.getColumnIndex("birthday"));
                contact.type = cursor.getInt(cursor.getColumnIndex("type"));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * 根据用户uid判断用户是否存在
     */
    public static boolean existsByUid(int uid)
    {
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = getInstance().getDatabase();
            String sql = "SELECT count(*) FROM contact where uid = ?";
            String[] selectionArgs = new String[]{String.valueOf(uid)};
            cursor = db.rawQuery(sql, selectionArgs);
            // count(*) always yields exactly one row, so this branch returns whether that count is
            // above zero.
            if (null != cursor && cursor.getCount() > 0)
            {
                cursor.moveToNext();
                return (cursor.getInt(0) > 0);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return false;
    }
}
