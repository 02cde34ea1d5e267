/*
 * Stores downloaded sticker packs in the sticker_packs table through one lazily built shared
 * instance of this DAO, reached only by the static methods. insert writes the pack row with
 * replace and then hands its stickers to StickerDao, and insertAll does this for each pack in
 * turn. getAll, exists and deletePack read or remove rows by pack id. Errors are printed and
 * turned into -1, null or false rather than thrown. closeDatabase drops the instance, so the next
 * call builds a fresh one.
 */
package com.calnelin.miyuan.dao.sticker;

import android.database.Cursor;

import com.calnelin.miyuan.dao.DatabaseManager;
import com.calnelin.miyuan.model.StickerPacks;

import java.util.ArrayList;
import java.util.List;

/**
 * 已下载的贴纸包。A pack is stored with its stickers (through StickerDao); deleting it deletes
 * them through the sticker_packs delete trigger.
 */
public class StickerPackDao extends DatabaseManager
{

    public StickerPackDao()
    {
        super();
    }

    /**
     * Shared by every static method; created on first use by getInstance and cleared by
     * closeDatabase.
     */
    private static StickerPackDao instance = null;

    private static StickerPackDao getInstance()
    {
        if (null == instance)
        {
            instance = new StickerPackDao();
        }
        return instance;
    }

    /**
     * 关闭数据库
     */
    public static void closeDatabase()
    {
        // release closes the connection shared by every DAO, not only this one.
        getInstance().release();
        // Clearing the instance makes the next getInstance call construct a new DAO instead of
        // reusing the released one.
        instance = null;
    }

    /**
     * 保存贴纸包
     * <p> Uses replace, so a pack stored again is overwritten. Returns the row id, or -1 for a
     * null pack or a failed write.
     */
    public static long insert(StickerPacks pack)
    {
        // Stays -1 when the pack is null or replace throws.
        long id = -1;
        if (null != pack)
        {
            try
            {
                id = getInstance().getDatabase().replace("sticker_packs", null, pack.buildContentValues());
                // Runs only after replace succeeds, so a failed pack write also skips its
                // stickers. If insertStickers throws, id still holds the pack's row id.
                StickerDao.insertStickers(pack.stickersModels);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * Return values of insert are dropped, so a failed pack gives no sign here. Null entries are
     * skipped by insert.
     */
    public static void insertAll(List<StickerPacks> packs)
    {
        if (null != packs)
        {
            for (StickerPacks pack : packs)
            {
                insert(pack);
            }
        }
    }

    /**
     * 所有已下载的贴纸包，按保存顺序；没有时返回null。stickersModels is not filled: StickerDao
     * reads the stickers of a pack.
     */
    public static List<StickerPacks> getAll()
    {
        Cursor cursor = null;
        List<StickerPacks> lst = null;
        try
        {
            // All null arguments select every column of every row, with no filter or ORDER BY.
            cursor = getInstance().getDatabase().query("sticker_packs", null, null, null, null, null, null);
            // An empty table leaves lst null rather than an empty list.
            if (null != cursor && cursor.getCount() > 0)
            {
                lst = new ArrayList<StickerPacks>();
                while (cursor.moveToNext())
                {
                    StickerPacks pack = new StickerPacks();
                    // Column indexes are looked up again for each row.
                    pack.id = cursor.getInt(cursor.getColumnIndex("id"));
                    pack.name = cursor.getString(cursor.getColumnIndex("name"));
                    pack.artist = cursor.getString(cursor.getColumnIndex("artist"));
                    pack.description = cursor.getString(cursor.getColumnIndex("description"));
                    pack.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
                    pack.previewUri = cursor.getString(cursor.getColumnIndex("preview_uri"));
                    pack.tabIconUri = cursor.getString(cursor.getColumnIndex("tab_icon_uri"));
                    pack.price = cursor.getDouble(cursor.getColumnIndex("price"));
                    // Booleans are stored as 1 or 0 and read as integers.
                    pack.isFeatured = cursor.getInt(cursor.getColumnIndex("is_featured")) > 0;
                    pack.copyrights = cursor.getString(cursor.getColumnIndex("copyrights"));
                    pack.isDefault = cursor.getInt(cursor.getColumnIndex("is_default")) > 0;
                    pack.isMember = cursor.getInt(cursor.getColumnIndex("is_member")) > 0;
                    pack.updatedTime = cursor.getLong(cursor.getColumnIndex("updated_time"));
                    // The sticker ids of the pack are kept as one stored string, not as separate
                    // rows here.
                    pack.stickerIdList = cursor.getString(cursor.getColumnIndex("sticker_id_list"));
                    lst.add(pack);
                }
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
        // lst is created before the loop, so an exception part way through returns the rows read
        // so far.
        return lst;
    }

    /**
     * 贴纸包是否已下载
     */
    public static boolean exists(int id)
    {
        Cursor cursor = null;
        try
        {
            // count(*) always yields exactly one row, so moveToFirst only fails if the query
            // itself fails.
            cursor = getInstance().getDatabase().rawQuery("SELECT count(*) FROM sticker_packs where id = ?",
                    new String[]{String.valueOf(id)});
            if (null != cursor && cursor.moveToFirst())
            {
                return cursor.getInt(0) > 0;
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
        // Reached on an exception or a null cursor, so a read error looks the same as a missing
        // pack.
        return false;
    }

    /**
     * 删除贴纸包，返回删除的行数，出错时返回-1
     */
    public static long deletePack(int id)
    {
        long result = -1;
        try
        {
            // Returns 0 when no row has this id.
            result = getInstance().getDatabase().delete("sticker_packs", "id=?", new String[]{String.valueOf(id)});
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
}
