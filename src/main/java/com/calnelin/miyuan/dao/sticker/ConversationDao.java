/*
 * Reads and writes the conversation table through a lazily created shared instance.
 * getConversations lists rows newest first. It fills each row's face, nickname and uid from
 * ContactDao by parsing the session id as a contact uid. When no contact is stored, it starts a
 * server fetch, capped at three per session. The fetch's callback saves the contact and posts the
 * session id through StringNotifier so listeners can reload. Unread and message counts come from
 * columns the helper's triggers maintain.
 */
package com.calnelin.miyuan.dao.sticker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calnelin.miyuan.api.UserInfoFetcher;
import com.calnelin.miyuan.dao.DatabaseManager;
import com.calnelin.miyuan.event.StringNotifier;
import com.calnelin.miyuan.im.model.Contact;
import com.calnelin.miyuan.im.model.Conversation;
import com.calnelin.miyuan.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会话数据库操作
 */
public class ConversationDao extends DatabaseManager
{

    /**
     * Fetch count per session id. It is private and nothing here resets it, so the cap of three
     * lasts for the life of the process.
     */
    private static Map<String, Integer> fetchAttempts = new HashMap<String, Integer>();

    public ConversationDao()
    {
        super();
    }

    private static ConversationDao instance = null;

    private static ConversationDao getInstance()
    {
        if (null == instance)
        {
            instance = new ConversationDao();
        }
        return instance;
    }

    /**
     * 删除会话
     */
    public static long deleteById(int id)
    {
        long result = -1;

        try
        {
            SQLiteDatabase db = getInstance().getDatabase();
            // Returns rows deleted, 0 or 1 since id is the primary key, or -1 on an exception. The
            // delete trigger removes the conversation's messages.
            result = db.delete("conversation", "id=?", new String[]{String.valueOf(id)});
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 新增会话
     */
    public static long insert(Conversation conversation)
    {
        long id = -1;
        // A null conversation or one without a session id is refused with -1. insertOrThrow throws
        // on a constraint failure, which the catch also turns into -1.
        if (null != conversation && !TextUtils.isEmpty(conversation.sessionId))
        {
            try
            {
                ContentValues values = conversation.buildContentValues();
                id = getInstance().getDatabase().insertOrThrow("conversation", null, values);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * 根据sessionId获取会话id
     */
    public static long getIdBySessionId(String sessionId)
    {
        Cursor cursor = null;
        // 0 means not found, an empty session id or an error; AUTOINCREMENT ids start at 1, so 0
        // is never a real id.
        int id = 0;
        try
        {
            if (!TextUtils.isEmpty(sessionId))
            {
                SQLiteDatabase db = getInstance().getDatabase();
                cursor = db.query("conversation", new String[]{"id"}, "session_id=?", new String[]{sessionId}, null, null, null);
                if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst())
                {
                    id = cursor.getInt(cursor.getColumnIndex("id"));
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
        return id;
    }

    /**
     * 获取会话列表
     */
    public static List<Conversation> getConversations()
    {
        Cursor cursor = null;
        // Stays null when the table is empty or the query fails, so callers get null rather than
        // an empty list.
        List<Conversation> lst = null;
        try
        {
            SQLiteDatabase db = getInstance().getDatabase();
            cursor = db.query("conversation", new String[]{"id", "content", "contact_id", "unread_count", "msg_status", "create_time", "msg_type",
                    "msg_count", "box_type", "is_locking", "session_id"}, null, null, null, null, "create_time desc");
            if (null != cursor && cursor.getCount() > 0)
            {
                lst = new ArrayList<Conversation>();
                Contact contact = null;
                Conversation temp = null;
                while (cursor.moveToNext())
                {
                    temp = new Conversation();
                    temp.id = cursor.getInt(cursor.getColumnIndex("id"));
                    temp.content = cursor.getString(cursor.getColumnIndex("content"));
                    temp.contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
                    temp.unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
                    temp.sendStatus = cursor.getInt(cursor.getColumnIndex("msg_status"));
                    temp.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                    temp.msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
                    temp.msgCount = cursor.getInt(cursor.getColumnIndex("msg_count"));
                    temp.boxType = cursor.getInt(cursor.getColumnIndex("box_type"));
                    temp.sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
                    // is_locking is stored as a BLOB flag and read as an int, where any positive
                    // value counts as locked.
                    temp.isLocking = cursor.getInt(cursor.getColumnIndex("is_locking")) > 0;
                    // The session id must be a numeric uid. A null or non-numeric one throws, and
                    // the outer catch ends the loop, returning only the rows built before it.
                    contact = ContactDao.findByUid(Integer.parseInt(temp.sessionId));
                    if (null != contact)
                    {
                        temp.faceUrl = contact.faceUrl;
                        temp.nickname = contact.nickname;
                        temp.uid = contact.uid;
                    } else
                    {
                        // 本地没有联系人时从服务端拉取，限制重试次数
                        if (fetchAttempts.size() == 0 || (fetchAttempts.get(temp.sessionId) == null) || (fetchAttempts.get(temp.sessionId) < 3))
                        {
                            new ContactFetchCallback(String.valueOf(temp.sessionId)).fetchUserInfo(Integer.parseInt(temp.sessionId));
                            // The counter rises whether or not the fetch later succeeds, so failed
                            // fetches also use up attempts.
                            int count = fetchAttempts.get(temp.sessionId) != null ? fetchAttempts.get(temp.sessionId) + 1 : 1;
                            fetchAttempts.put(temp.sessionId, count);
                        }
                    }
                    lst.add(temp);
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
        return lst;
    }

    /**
     * 获取有未读消息的会话数
     */
    public static int getUnreadCount()
    {
        Cursor cursor = null;
        int result = 0;
        try
        {
            SQLiteDatabase db = getInstance().getDatabase();
            // Counts conversations rather than messages: rows with unread 2, 0 and 5 give 2.
            cursor = db.rawQuery("select count(*) from conversation where unread_count > 0", null);
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst())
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
     * 获取总未读数
     */
    public static int getTotalUnread()
    {
        Cursor cursor = null;
        int totalUnread = 0;
        try
        {
            SQLiteDatabase db = getInstance().getDatabase();
            // Adds the unread_count of every conversation: the same rows 2, 0 and 5 give 7.
            cursor = db.rawQuery("select sum(unread_count) from conversation", null);
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                totalUnread = cursor.getInt(0);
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
        return totalUnread;
    }

    /**
     * 释放数据库
     */
    public static void closeInstance()
    {
        // Closes the handle shared by every DAO, then drops the instance so the next call reopens.
        getInstance().release();
        instance = null;
    }

    /**
     * Keeps the session id as a string so a successful fetch can announce which conversation now
     * has its contact.
     */
    static class ContactFetchCallback extends UserInfoFetcher
    {
        private String sessionId;

        public ContactFetchCallback(String sessionId)
        {
            this.sessionId = sessionId;
        }

        @Override
        public void onSuccess(User user)
        {
            // A null user stores nothing and notifies nobody; the attempt already counted, so
            // later lists retry until the cap.
            if (null != user)
            {
                Contact contact = new Contact();
                contact.uid = user.uid;
                contact.sex = user.sex;
                contact.nickname = user.nickname;
                contact.faceUrl = user.avatarUrl;
                contact.birthday = user.birthday;
                // Stored before notifying, so a listener that reloads via getConversations finds
                // the contact.
                ContactDao.insert(contact);
                StringNotifier.getInstance().notifyString(sessionId);
            }
        }
    }
}
