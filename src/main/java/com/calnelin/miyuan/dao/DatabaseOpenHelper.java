/*
 * Creates the per-user SQLite schema for messages, conversations, contacts, sticker packs and
 * stickers. It also creates triggers that keep each conversation's summary columns in step with
 * its messages. The file name is prefixed with the logged-in user id, so each user has a separate
 * database. SQLiteOpenHelper calls onCreate once on a fresh file and onUpgrade when the version
 * from DatabaseManager rises.
 */
package com.calnelin.miyuan.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.preference.PreferenceHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper
{

    /**
     * For a logged-in user id of 42 the file is "42_miyuan.db"; a different login therefore opens
     * a different database.
     */
    public DatabaseOpenHelper(Context context, DatabaseManager manager, int version) {
        this(context, manager, PreferenceHelper.getLoginUserId(AppConfig.getContext()) + "_miyuan.db", null, version);
    }

    public DatabaseOpenHelper(Context context, DatabaseManager manager, String dbName, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, dbName, factory, version);
    }

    /**
     * Triggers come last because each names a table in its ON clause, and that table must already
     * exist.
     */
    private void createTables(SQLiteDatabase db)
    {
        createMessageTable(db);
        createConversationTable(db);
        createContactTable(db);
        createStickerPacksTable(db);
        createStickerTable(db);
        createTriggers(db);
    }

    private void createTriggers(SQLiteDatabase db)
    {
        // One try covers all four statements, so an exception on any of them skips the ones after
        // it and only prints the trace.
        try
        {
            // Deleting a conversation removes all of its messages, so ConversationDao.deleteById
            // needs no separate message cleanup.
            db.execSQL("CREATE  TRIGGER conversation_delete_trigger AFTER DELETE ON conversation BEGIN DELETE FROM message WHERE conversation_id = old.id; END;");
            // After each message insert, this copies the message's content, time, type, sender,
            // status and lock flag onto its conversation row. It then recounts unread (is_read=0)
            // and total messages for that conversation. Example: with 2 unread and 5 messages,
            // inserting one unread message sets unread_count 3 and msg_count 6.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS im_insert_conversation_on_update_trigger AFTER INSERT ON message BEGIN UPDATE conversation SET content=new.content,create_time=new.create_time,msg_type=new.msg_type,contact_id=new.sender,msg_status=new.status,is_locking=new.is_locking WHERE conversation.id=new.conversation_id; UPDATE conversation SET unread_count=(SELECT COUNT(*) FROM message WHERE is_read=0 AND conversation_id=new.conversation_id) WHERE conversation.id=new.conversation_id;UPDATE conversation SET msg_count=(SELECT COUNT(*) FROM message WHERE conversation_id=new.conversation_id ) WHERE conversation.id=new.conversation_id; END;");
            // Marking messages read or unread recomputes unread_count for the affected
            // conversation, so readers never adjust the count themselves.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS unread_msg_update_trigger AFTER UPDATE OF is_read ON message BEGIN  UPDATE conversation SET unread_count=(SELECT COUNT(*) FROM message WHERE is_read=0 AND conversation_id=old.conversation_id) WHERE conversation.id=old.conversation_id; END;");
            // Deleting a sticker pack removes every sticker whose pack_id equals the pack's id.
            db.execSQL("CREATE  TRIGGER sticker_packs_delete_trigger AFTER DELETE ON sticker_packs BEGIN DELETE FROM sticker WHERE pack_id = old.id; END;");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void createMessageTable(SQLiteDatabase db)
    {
        // A second row with the same msgid aborts the insert. Flag columns are declared BLOB but
        // the triggers compare is_read with 0, so flags are expected to be stored as 0/1.
        db.execSQL("CREATE TABLE IF NOT EXISTS message (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "msgid TEXT UNIQUE ON CONFLICT ABORT," //消息ID
                + "conversation_id INTEGER, "
                + "msg_type INTEGER DEFAULT 0," //消息类型
                + "create_time INTEGER,"
                + "server_time INTEGER,"
                + "content TEXT," //消息内容
                + "status INTEGER DEFAULT 0," //消息状态
                + "is_send BLOB," //是否已经发送
                + "sender TEXT,"
                + "is_read BLOB," //是否已经读取
                + "file_url TEXT," //文件URL
                + "local_path TEXT," //本机存储地址
                + "duration INTEGER DEFAULT 0," //语音时长
                + "box_type INTEGER DEFAULT 0,"
                + "latitude DOUBLE,"
                + "address TEXT,"
                + "longitude DOUBLE,"
                + "img_w INTEGER," //图片宽
                + "img_h INTEGER," //图片高
                + "file_size INTEGER," //文件大小
                + "file_name TEXT," //文件名
                + "is_gif BLOB," //是否是GIF
                + "voice_read BLOB,"
                + "sticker_id INTEGER," //贴纸Id
                + "sticker_pack_id INTEGER,"
                + "sticker_uri TEXT," //贴纸资源文件
                + "sticker_animated_uri TEXT," //贴纸动画资源文件
                + "sticker_preview_uri TEXT," //贴纸预览资源文件
                + "voice_call_status INTEGER," //语音或视频状态
                + "voice_call_duration TEXT," //语音或视频通话时长
                + "is_locking BLOB DEFAULT FALSE," //是否已锁定
                + "dating_project TEXT," // 约会项目
                + "dating_time INTEGER," //约会时间
                + "dating_id INTEGER" //约会记录id
                + ")");
    }

    private void createConversationTable(SQLiteDatabase db)
    {
        // session_id carries no uniqueness constraint; lookups by it take the first matching row.
        db.execSQL("CREATE TABLE IF NOT EXISTS conversation (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "session_id TEXT,"
                + "content TEXT,"
                + "contact_id INTEGER,"
                + "unread_count INTEGER,"
                + "msg_status INTEGER DEFAULT 0,"
                + "create_time INTEGER,"
                + "msg_type INTEGER DEFAULT 0,"
                + "msg_count INTEGER DEFAULT 0,"
                + "box_type INTEGER DEFAULT 0,"
                + "is_locking BLOB DEFAULT FALSE)");
    }

    private void createContactTable(SQLiteDatabase db)
    {
        // uid is unique, but ContactDao inserts with replace (INSERT OR REPLACE). That
        // statement-level conflict clause overrides ABORT, so a contact with an existing uid
        // replaces the old row.
        db.execSQL("CREATE TABLE IF NOT EXISTS contact (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uid TEXT UNIQUE ON CONFLICT ABORT,"
                + "sex INTEGER,"
                + "rename TEXT,"
                + "nickname TEXT,"
                + "face_url TEXT,"
                + "birthday INTEGER,"
                + "type INTEGER"
                + ")");
    }

    private void createStickerPacksTable(SQLiteDatabase db)
    {
        // id is supplied by the caller rather than generated; a duplicate id aborts the insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS sticker_packs ("
                + "id INTEGER UNIQUE ON CONFLICT ABORT,"
                + "name TEXT,"
                + "artist TEXT,"
                + "description TEXT,"
                + "thumbnail TEXT,"
                + "preview_uri TEXT,"
                + "tab_icon_uri TEXT,"
                + "price INTEGER,"
                + "is_featured BLOB,"
                + "copyrights TEXT,"
                + "is_default BLOB,"
                + "is_member BLOB,"
                + "updated_time INTEGER,"
                + "sticker_id_list TEXT"
                + ")");
    }

    private void createStickerTable(SQLiteDatabase db)
    {
        // pack_id ties each sticker to sticker_packs.id for the pack delete trigger.
        db.execSQL("CREATE TABLE IF NOT EXISTS sticker("
                + "id INTEGER UNIQUE ON CONFLICT ABORT,"
                + "pack_id INTEGER,"
                + "uri TEXT,"
                + "animated_uri TEXT,"
                + "preview_uri TEXT"
                + ")");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Steps through each version between the old and the new one. The body is empty, so an
        // upgraded database keeps the schema it was created with.
        for (int next = oldVersion + 1; next <= newVersion; next++)
        {
            // 暂无版本升级操作
        }

    }

}
