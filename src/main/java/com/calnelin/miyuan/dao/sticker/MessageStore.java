/*
 * Reads and writes rows of the message table through one lazily made MessageStore, whose
 * DatabaseManager base supplies the SQLiteDatabase; every public method is static and goes through
 * getInstance. Saving first finds or creates the conversation row, then inserts the message with
 * its conversation_id and can push it to MessageNotifier. Queries turn cursor rows into IMessage
 * objects with readMessage, which also attaches sender details from the logged-in user or
 * ContactDao. The query and write methods catch and log exceptions and return a fallback value
 * such as -1, 0, false or null instead of throwing.
 */
package com.calnelin.miyuan.dao.sticker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.DatabaseManager;
import com.calnelin.miyuan.event.ConversationManager;
import com.calnelin.miyuan.event.MessageNotifier;
import com.calnelin.miyuan.im.model.Contact;
import com.calnelin.miyuan.im.model.Conversation;
import com.calnelin.miyuan.im.model.IMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息数据库操作
 * <p> A message is filed under the conversation of its sessionId, which is created when missing;
 * the triggers of DatabaseOpenHelper then copy the message onto that conversation and recount its
 * unread and total. Every change that the conversation list shows ends in
 * ConversationManager.refresh.
 */
public class MessageStore extends DatabaseManager
{

    public MessageStore()
    {
        super();
    }

    /**
     * Holds the shared store; getInstance creates it on first use and closeDatabase clears it.
     */
    private static MessageStore instance = null;

    /**
     * Every static method reaches the database through this, so the first call at start or after
     * closeDatabase creates a new MessageStore.
     */
    private static MessageStore getInstance()
    {
        if (null == instance)
        {
            instance = new MessageStore();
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
        // Dropping the reference makes the next getInstance call build a new MessageStore instead
        // of reusing the released one.
        instance = null;
    }

    /**
     * 保存消息
     * <p> Returns the new row id, or -1 for a null message, an empty session id or a failed write
     * (a msgId already stored fails too). With notify, the saved message, its sender filled in,
     * goes to MessageNotifier, so an open chat with that sender shows it, and the conversation
     * list and badge are refreshed.
     */
    public static long saveMessage(IMessage msg, boolean notify)
    {
        long id = -1;
        if (null != msg && !TextUtils.isEmpty(msg.sessionId))
        {
            try
            {
                // A result of zero or less is taken to mean the session has no conversation yet.
                long conversationId = ConversationDao.getIdBySessionId(msg.sessionId);
                if (conversationId <= 0)
                {
                    Conversation conversation = new Conversation();
                    conversation.sessionId = msg.sessionId;
                    // The new conversation takes its box type from the first message saved for
                    // that session.
                    conversation.boxType = msg.boxType;
                    conversationId = ConversationDao.insert(conversation);
                }
                ContentValues values = msg.buildContentValues();
                // It is added after buildContentValues, so this value is the one stored.
                values.put("conversation_id", conversationId);
                // insertOrThrow raises an exception on a failed insert instead of returning -1,
                // and the catch below then leaves id at -1.
                id = getInstance().getDatabase().insertOrThrow("message", null, values);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // When notify is false or the save failed, nothing is announced and the conversation list
        // is not refreshed.
        if (id != -1 && notify)
        {
            // The new row id is copied onto the message so listeners hold the stored id.
            msg.id = (int) id;
            fillSender(msg);
            MessageNotifier.getInstance().notifyMessage(msg);
            ConversationManager.getInstance().refresh();
        }
        return id;
    }

    /**
     * 批量保存消息（离线消息）
     */
    public static void saveMessages(List<IMessage> messages)
    {
        // A null list is ignored.
        if (null != messages)
        {
            for (IMessage msg : messages)
            {
                // Each message is saved with notify on, so every saved message is announced and
                // refreshes the conversation list once; one failed save does not stop the rest.
                saveMessage(msg, true);
            }
        }
    }

    /**
     * 分页查询会话消息
     * <p> Returns up to pageSize messages of the conversation created before endTime (or the
     * latest ones when endTime is 0 or less), oldest first, or null when there are none.
     */
    public static List<IMessage> queryMessages(int conversationId, int pageSize, long endTime)
    {
        Cursor cursor = null;
        List<IMessage> lst = null;
        try
        {
            SQLiteDatabase db = getInstance().getDatabase();
            // Paging backwards: pass the create_time of the oldest message already shown, e.g.
            // endTime 1000 with pageSize 20 fetches the 20 newest rows with create_time below
            // 1000, and a row at exactly 1000 is not returned.
            if (endTime > 0)
            {
                // Sorting by create_time then id, both descending, together with the limit picks
                // the newest rows; rows with equal create_time are ordered by id.
                cursor = db.query("message", null, "conversation_id=? and create_time<?",
                        new String[]{String.valueOf(conversationId), String.valueOf(endTime)}, null, null,
                        "create_time desc, id desc", String.valueOf(pageSize));
            } else
            {
                cursor = db.query("message", null, "conversation_id=?", new String[]{String.valueOf(conversationId)},
                        null, null, "create_time desc, id desc", String.valueOf(pageSize));
            }
            // pageSize 0 gives a limit of 0, so the cursor is empty and the result is null.
            if (null != cursor && cursor.getCount() > 0)
            {
                lst = new ArrayList<IMessage>();
                while (cursor.moveToNext())
                {
                    // Read newest first, so each one goes in front of the older ones read before.
                    lst.add(0, readMessage(cursor));
                }
            }
        } catch (Exception e)
        {
            // If reading fails partway, the messages read so far are still returned.
            e.printStackTrace();
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return lst;
    }

    /**
     * 根据msgId获取消息，没有时返回null
     */
    public static IMessage getMessage(String msgId)
    {
        Cursor cursor = null;
        IMessage msg = null;
        try
        {
            // Only the first matching row is read; a null msgId cannot be bound, and the exception
            // this causes is caught, so null comes back.
            cursor = getInstance().getDatabase().query("message", null, "msgid=?", new String[]{msgId}, null, null, null);
            if (null != cursor && cursor.moveToFirst())
            {
                msg = readMessage(cursor);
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
        return msg;
    }

    /**
     * 根据msgId判断消息是否存在
     */
    public static boolean existsByMsgId(String msgId)
    {
        Cursor cursor = null;
        try
        {
            // A null or empty msgId returns false without touching the database.
            if (!TextUtils.isEmpty(msgId))
            {
                cursor = getInstance().getDatabase().rawQuery("SELECT count(*) FROM message where msgid = ?", new String[]{msgId});
                if (null != cursor && cursor.moveToFirst())
                {
                    // count(*) always yields one row, so moveToFirst succeeds whenever the query
                    // runs.
                    return cursor.getInt(0) > 0;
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
        return false;
    }

    /**
     * 会话的未读消息数
     */
    public static int getUnreadCount(int conversationId)
    {
        Cursor cursor = null;
        // Result stays 0 on error, so a failed query looks the same as having no unread messages.
        int result = 0;
        try
        {
            cursor = getInstance().getDatabase().rawQuery("SELECT count(*) FROM message where conversation_id = ? and is_read = 0",
                    new String[]{String.valueOf(conversationId)});
            if (null != cursor && cursor.moveToFirst())
            {
                result = cursor.getInt(0);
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
        return result;
    }

    /**
     * 会话消息全部标为已读
     * <p> The is_read trigger sets the conversation's unread count to 0.
     */
    public static void markAsRead(int conversationId)
    {
        ContentValues values = new ContentValues();
        // SQLite stores the boolean as 1.
        values.put("is_read", true);
        // Only still-unread rows match, so the count is above zero only when something changed;
        // when nothing was unread, or update returned -1 on error, no refresh happens.
        if (update(values, "conversation_id=? and is_read=0", String.valueOf(conversationId)) > 0)
        {
            ConversationManager.getInstance().refresh();
        }
    }

    /**
     * 语音标为已听
     */
    public static void markVoiceRead(int id)
    {
        ContentValues values = new ContentValues();
        values.put("voice_read", true);
        // Unlike markAsRead, this does not refresh the conversation list.
        update(values, "id=?", String.valueOf(id));
    }

    /**
     * 更新发送状态（ECMessage.MessageStatus 的序号）
     */
    public static void updateStatus(String msgId, int status)
    {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Every row with that msgId is updated, and the conversation list is not refreshed.
        update(values, "msgid=?", msgId);
    }

    /**
     * 更新语音通话记录的状态（IMessage.voiceCallStatus）
     */
    public static void updateVoiceCallStatus(String msgId, int callStatus)
    {
        ContentValues values = new ContentValues();
        values.put("voice_call_status", callStatus);
        // The value is stored as given on every row with that msgId; nothing is refreshed.
        update(values, "msgid=?", msgId);
    }

    /**
     * 删除消息，返回删除的行数，出错时返回-1
     */
    public static long deleteMessage(int id)
    {
        long result = -1;
        try
        {
            // An id with no row gives 0, not -1, so -1 means only an exception; the conversation
            // list is not refreshed here.
            result = getInstance().getDatabase().delete("message", "id=?", new String[]{String.valueOf(id)});
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the number of rows changed, or -1 on error.
     */
    private static int update(ContentValues values, String whereClause, String arg)
    {
        int result = -1;
        try
        {
            // The single argument fills the one ? in whereClause, so each caller's clause has
            // exactly one placeholder.
            result = getInstance().getDatabase().update("message", values, whereClause, new String[]{arg});
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    private static IMessage readMessage(Cursor cursor)
    {
        IMessage msg = new IMessage();
        // Columns are looked up by name, so their order in the table does not matter; the callers
        // query every column.
        msg.id = cursor.getInt(cursor.getColumnIndex("id"));
        msg.msgId = cursor.getString(cursor.getColumnIndex("msgid"));
        msg.msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
        msg.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
        msg.serverTime = cursor.getLong(cursor.getColumnIndex("server_time"));
        msg.content = cursor.getString(cursor.getColumnIndex("content"));
        msg.status = cursor.getInt(cursor.getColumnIndex("status"));
        // Booleans are stored as 1 or 0 and read as integers.
        msg.isSend = cursor.getInt(cursor.getColumnIndex("is_send")) > 0;
        msg.sender = cursor.getString(cursor.getColumnIndex("sender"));
        msg.isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0;
        msg.fileUrl = cursor.getString(cursor.getColumnIndex("file_url"));
        msg.localPath = cursor.getString(cursor.getColumnIndex("local_path"));
        msg.duration = cursor.getInt(cursor.getColumnIndex("duration"));
        msg.boxType = cursor.getInt(cursor.getColumnIndex("box_type"));
        msg.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        msg.address = cursor.getString(cursor.getColumnIndex("address"));
        msg.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        msg.imgW = cursor.getInt(cursor.getColumnIndex("img_w"));
        msg.imgH = cursor.getInt(cursor.getColumnIndex("img_h"));
        msg.fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
        msg.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
        msg.isGif = cursor.getInt(cursor.getColumnIndex("is_gif")) > 0;
        msg.voiceIsRead = cursor.getInt(cursor.getColumnIndex("voice_read")) > 0;
        msg.stickerId = cursor.getInt(cursor.getColumnIndex("sticker_id"));
        msg.stickerPackId = cursor.getInt(cursor.getColumnIndex("sticker_pack_id"));
        msg.stickerUri = cursor.getString(cursor.getColumnIndex("sticker_uri"));
        msg.stickerAnimatedUri = cursor.getString(cursor.getColumnIndex("sticker_animated_uri"));
        msg.stickerPreviewUri = cursor.getString(cursor.getColumnIndex("sticker_preview_uri"));
        msg.voiceCallStatus = cursor.getInt(cursor.getColumnIndex("voice_call_status"));
        msg.voiceCallDuration = cursor.getString(cursor.getColumnIndex("voice_call_duration"));
        msg.isLocking = cursor.getInt(cursor.getColumnIndex("is_locking")) > 0;
        msg.datingProject = cursor.getString(cursor.getColumnIndex("dating_project"));
        msg.datingTime = cursor.getLong(cursor.getColumnIndex("dating_time"));
        msg.datingId = cursor.getInt(cursor.getColumnIndex("dating_id"));
        // Nickname and avatar are not read from the row; fillSender adds them on every read.
        fillSender(msg);
        return msg;
    }

    /**
     * Sets uid, nickname and faceUrl from the logged-in user for a sent message, else from the
     * sender's contact.
     */
    private static void fillSender(IMessage msg)
    {
        try
        {
            // If getUser() returns null, the exception is caught and the fields stay unset.
            if (msg.isSend)
            {
                msg.uid = AppConfig.getUser().uid;
                msg.nickname = AppConfig.getUser().nickname;
                msg.faceUrl = AppConfig.getUser().avatarUrl;
            } else
            {
                // sender must hold a numeric uid; text that does not parse throws, is caught, and
                // leaves uid, nickname and faceUrl as they were.
                msg.uid = Integer.parseInt(msg.sender);
                Contact contact = ContactDao.findByUid(msg.uid);
                // With no stored contact, uid is set but nickname and faceUrl keep their previous
                // values.
                if (null != contact)
                {
                    msg.nickname = contact.nickname;
                    msg.faceUrl = contact.faceUrl;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
