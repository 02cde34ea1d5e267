/*
 * Reads and writes the sticker table through a lazily created StickerDao singleton built on
 * DatabaseManager's database. queryStickersByPack maps one pack's rows to Sticker objects, and
 * insertStickers writes a batch inside one transaction. closeDatabase releases the instance, so
 * the next call builds a new one.
 */
package com.calnelin.miyuan.dao.sticker;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnelin.miyuan.dao.DatabaseManager;
import com.calnelin.miyuan.model.Sticker;

import java.util.ArrayList;
import java.util.List;

public class StickerDao extends DatabaseManager {
    private static StickerDao instance;

    /**
     * Returns the stickers of packId ordered by id. It gives null, never an empty list, both when
     * the pack has no rows and on any error, so callers must null-check.
     */
    public static List<Sticker> queryStickersByPack(int packId) {
        Cursor cursor = null;

        List<Sticker> stickers = null;
        try {
            SQLiteDatabase database = getInstance().getDatabase();
            cursor = database.query("sticker", new String[]{
                            "id", "pack_id", "uri", "animated_uri", "preview_uri",
                    }, "pack_id=?",
                    new String[]{String.valueOf(packId)}, null, null, "id" + " asc ");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    stickers = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        Sticker sticker = new Sticker();
                        sticker.id = cursor.getInt(cursor.getColumnIndex("id"));
                        sticker.packId = cursor.getInt(cursor.getColumnIndex("pack_id"));
                        sticker.uri = cursor.getString(cursor.getColumnIndex("uri"));
                        sticker.animatedUri = cursor.getString(cursor.getColumnIndex("animated_uri"));
                        sticker.previewUri = cursor.getString(cursor.getColumnIndex("preview_uri"));

                        stickers.add(sticker);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            stickers = null;
        } finally {
            // Closing in finally releases the cursor on errors too.
            if (cursor != null) cursor.close();
        }
        return stickers;
    }

    /**
     * replace inserts the sticker's content values, or overwrites a row whose unique key
     * conflicts. A null sticker or a failed write gives -1.
     */
    private static long insertSticker(Sticker sticker) {
        long rowId = -1;
        try {
            if (sticker != null)
                rowId = getInstance().getDatabase().replace("sticker", null,
                        sticker.buildContentValues());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowId;
    }

    /**
     * Null or empty input returns null. Failed rows are left out, so the result can be shorter
     * than the input and its indexes need not match it. If an exception escapes the loop, the
     * transaction ends unmarked and rolls back, yet the partly filled id list is still returned.
     */
    public static List<Long> insertStickers(List<Sticker> stickers) {
        List<Long> rowIds = null;
        if (stickers != null && stickers.size() != 0) {
            try {
                getInstance().getDatabase().beginTransaction();
                rowIds = new ArrayList<>();
                for (Sticker sticker : stickers) {
                    long rowId = insertSticker(sticker);
                    if (rowId != -1) {
                        rowIds.add(rowId);
                    }
                }
                getInstance().getDatabase().setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                getInstance().getDatabase().endTransaction();
            }
        }

        return rowIds;
    }

    /**
     * Calls release on the singleton and drops it, so a later DAO call creates a fresh instance.
     */
    public static void closeDatabase() {
        getInstance().release();
        instance = null;
    }

    private static StickerDao getInstance() {
        if (instance == null) {
            instance = new StickerDao();
        }
        return instance;
    }
}
