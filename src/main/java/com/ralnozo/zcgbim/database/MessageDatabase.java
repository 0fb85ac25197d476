package com.ralnozo.zcgbim.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.unreadcount.UnreadItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase database;
    private UserInfo currentUser;

    private final String messageTableName = "messagetable";
    private final String friendTableName = "friendtable";

    private final String createMessageTableSql = "create table " + messageTableName + "(_id integer primary key autoincrement,message_id text,"
            + "user_id text,"
            + "friend_id text, "
            + "type text, "
            + "content text, "
            + "size text, "
            + "isread text, "
            + "serverdata text, "
            + "token text, "
            + "ismyself Integer, "
            + "isgroupchat text, "
            + "sendtype Integer, "
            + "localurl text, "
            + "isfriend text, "
            + "timestamp text, "
            + "remark1 text, "
            + "remark2 text, "
            + "remark3 text, "
            + "remark4 text"
            + ")";

    private final String createFriendTableSql = "create table " + friendTableName + "(_id integer primary key autoincrement,"
            + "user_id text,";

    // Orders sessions by the server date of their last message, newest first
    private Comparator<ChatSession> sessionComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareSessions((ChatSession) o1, (ChatSession) o2);
        }

        public int compareSessions(ChatSession a1, ChatSession a2) {

            int ret = 0;

            try {
                CustomServiceMessage aMessage = a1.getMessages().get(a1.getMessages().size() - 1);
                CustomServiceMessage bMessage = a2.getMessages()
                        .get(a2.getMessages().size() - 1);
                ret = bMessage.getServerDate().compareTo((aMessage.getServerDate()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
    };

    public MessageDatabase(final Context context, final UserInfo currentUser) {
        super(context, AppUtils.enterpriseId + "_" + currentUser.getUserId() + "imdb.db", null, 1);

        this.currentUser = currentUser;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createMessageTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean insertMessage(ChatSession session) {
        boolean inserted = false;

        try {
            CustomServiceMessage message = session.getLastMessage();

            database = this.getWritableDatabase();
            Cursor cursor = database
                    .rawQuery("SELECT * FROM " + messageTableName + " where token = ?", new String[]{String.valueOf(message.getToken())});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.close();
                database.close();
                inserted = false;
            } else {
                ContentValues values = new ContentValues();

                values.put("message_id", "");
                if (session.isGroup()) {
                    values.put("user_id", message.getFromUserId());
                    values.put("isgroupchat", "true");
                } else {
                    values.put("user_id", this.currentUser.getUserId());
                    values.put("isgroupchat", "false");
                }
                values.put("friend_id", "" + session.getId());

                // the message type is stored as a four-digit code string
                switch (message.getType()) {
                    case 1: {
                        values.put("type", "0100");
                        values.put("content", message.getContent());
                        values.put("size", "");
                        break;
                    }
                    case 2: {
                        values.put("type", "0103");
                        values.put("localurl", message.getSenderAvatar() + "," + message.getLocalPath());
                        values.put("content", message.getFilePath() + "," + message.getExtraJson());
                        values.put("size", "");
                        break;
                    }
                    case 3: {
                        values.put("type", "0101");
                        values.put("localurl", message.getThumbnail());
                        values.put("content", message.getToUserId());
                        values.put("size", "" + message.getSortOrder());
                        break;
                    }
                    case 4: {
                        values.put("type", "0104");
                        values.put("localurl", message.getSubtitle());
                        values.put("content", message.getTitle());
                        values.put("size", message.getVoiceLength());
                        break;
                    }
                    case 5: {
                        values.put("type", "0102");
                        values.put("localurl", message.getQuoteText());
                        values.put("content", message.getQuoteSender());
                        values.put("size", "");
                        break;
                    }
                    case 6: {
                        values.put("type", "0105");
                        values.put("content", message.getContent());
                        values.put("size", "");
                        // readers are kept as a JSON array in remark2
                        if (message.getReaders() != null && message.getReaders().size() > 0) {
                            JSONArray readers = new JSONArray();
                            for (int i = 0; i < message.getReaders().size(); i++) {
                                UserInfo userInfo = message.getReaders().get(i);
                                JSONObject readerObject = new JSONObject();
                                readerObject.put("id", userInfo.getUserId());
                                readerObject.put("nickname", userInfo.getNickname());
                                readers.put(readerObject);
                            }
                            values.put("remark2", readers.toString());
                        }
                        break;
                    }
                    case 7: {
                        values.put("type", "0106");
                        values.put("content", message.getImageUrl());
                        values.put("localurl", message.getVoiceUrl());
                        values.put("size", message.getLatitude() + "," + message.getLongitude() + "," + message.getAddress() + "," + message.getDetailAddress());
                        break;
                    }
                    case 8: {
                        values.put("type", "0107");
                        values.put("content", message.getContent());
                        values.put("size", message.getMark());
                        break;
                    }
                    case 9: {
                        values.put("type", "5000");
                        values.put("content", message.getContent());
                        values.put("size", "");
                        break;
                    }
                    case 10: {
                        values.put("type", "5001");
                        values.put("content", message.getContent());
                        values.put("size", "");
                        break;
                    }
                    case 11: {
                        values.put("type", "5002");
                        values.put("content", message.getContent());
                        values.put("size", "");
                        break;
                    }
                    case 12: {
                        values.put("type", "0150");
                        values.put("content", message.getContent());
                        values.put("size", message.getFileSize());
                        break;
                    }
                    case 31: {
                        values.put("type", "0108");
                        values.put("localurl", message.getThumbnail());
                        values.put("content", message.getToUserId());
                        values.put("size", "" + message.getSortOrder());
                        break;
                    }
                    case 100: {
                        values.put("type", "0315");
                        values.put("content", message.getContent());
                        values.put("size", "");
                        break;
                    }
                    case 101: {
                        values.put("type", "0316");
                        values.put("content", message.getContent());
                        values.put("size", "");
                        break;
                    }
                    case 102: {
                        values.put("type", "0355");
                        values.put("content", message.getContent());
                        values.put("size", "");
                        break;
                    }
                    case 103: {
                        values.put("type", "0356");
                        values.put("content", message.getContent());
                        values.put("size", "");
                        break;
                    }
                    default:
                        break;
                }

                if (message.isValid()) {
                    values.put("ismyself", 1);
                } else {
                    values.put("ismyself", 2);
                }
                values.put("remark3", message.getUnreadCount() + "");
                values.put("remark1", message.getDirection());
                values.put("sendtype", message.getStatus());
                values.put("isread", message.isVisible() + "");
                values.put("isfriend", message.isSent() + "");
                values.put("serverdata", message.getServerDate());
                values.put("timestamp", message.getTimestamp() + "");
                values.put("token", message.getToken());
                values.put("remark4", message.getRemark());

                int rowId = (int) database.insert(messageTableName, null, values);
                inserted = rowId != -1;

                database.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return inserted;

    }

    public int countUnreadMessages(final String friendId, final boolean isGroup) {

        int count = 0;

        try {
            database = this.getWritableDatabase();
            Cursor cursor = database
                    .rawQuery("SELECT * FROM " + messageTableName + " where friend_id = ?" + " and isgroupchat = '" + isGroup + "'" + " and isread = 'false'", new String[]{String.valueOf(friendId)});
            count = cursor.getCount();
            cursor.close();
            database.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    public List<String> getUnreadUserIds(final String friendId, final boolean isGroup) {
        /* 根据friendId 查找一个会话内的未读人 id */
        List<String> unreadUserIds = new ArrayList<>();

        try {
            String sql = "SELECT * FROM " + messageTableName + " where friend_id = ?" + " and isgroupchat = '" + isGroup + "'" + " and isread = 'false'";

            database = this.getWritableDatabase();
            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(friendId)});
            while (cursor.moveToNext()) {
                String user_id = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                if (!unreadUserIds.contains(user_id)) {
                    unreadUserIds.add(user_id);
                }
            }
            cursor.close();
            database.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return unreadUserIds;
    }

    public int countAllUnread() {
        int count = 0;

        try {
            database = this.getWritableDatabase();
            Cursor cursor = database
                    .rawQuery("SELECT * FROM " + messageTableName + " where isread = 'false'", null);
            count = cursor.getCount();
            cursor.close();
            database.close();


        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    public void markAsRead(final String friendId) {

        try {
            database = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("isread", "true");
            database.update(messageTableName, values, "friend_id = ? and isread = ?",
                    new String[]{friendId, "false"});

            database.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateUnreadCounts(List<UnreadItem> items) {

        try {
            database = this.getWritableDatabase();
            for (int i = 0; i < items.size(); i++) {
                UnreadItem item = items.get(i);

                ContentValues msgValue = new ContentValues();
                msgValue.put("remark3", item.getCount() + "");
                database.update(messageTableName, msgValue, "token = ? and remark3 != -1000", new String[]{item.getContent()});

            }

            database.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void markNotFriend(String token) {

        try {
            database = this.getWritableDatabase();

            ContentValues msgValue = new ContentValues();
            msgValue.put("isfriend", "false");
            database.update(messageTableName, msgValue, "token = ?", new String[]{token});

            database.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateMessage(String token, String newToken, String content, String serverDate, long timestamp) {

        try {
            database = this.getWritableDatabase();

            ContentValues msgValue = new ContentValues();
            msgValue.put("token", newToken);
            msgValue.put("sendtype", 3);
            if (!TextUtils.isEmpty(content)) {
                msgValue.put("content", content);
            }
            if (!TextUtils.isEmpty(serverDate)) {
                msgValue.put("serverdata", serverDate);
            }
            if (timestamp != 0) {
                msgValue.put("timestamp", timestamp + "");
            }
            database.update(messageTableName, msgValue, "token = ?", new String[]{token});

            database.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateSendStatus(String token, int sendStatus, String localUrl) {

        try {
            database = this.getWritableDatabase();

            ContentValues msgValue = new ContentValues();
            msgValue.put("remark1", sendStatus + "");
            if (!TextUtils.isEmpty(localUrl)) {
                msgValue.put("localurl", localUrl);
            }
            database.update(messageTableName, msgValue, "token = ?", new String[]{token});

            database.close();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateLocalUrl(String token, String level_0, String level_1) {

        try {
            database = this.getWritableDatabase();

            ContentValues msgValue = new ContentValues();
            if (!TextUtils.isEmpty(level_1)) {
                msgValue.put("localurl", level_0 + "," + level_1);
            }
            database.update(messageTableName, msgValue, "token = ?", new String[]{token});

            database.close();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    public void deleteByToken(String token) {
        try {
            database = MessageDatabase.this.getWritableDatabase();
            database.delete(messageTableName, "token = ?", new String[]{token});
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteMessagesUpTo(String serverDate) {

        try {
            database = this.getWritableDatabase();

            if (!TextUtils.isEmpty(serverDate)) {
                database.delete(messageTableName, "serverdata <= ?", new String[]{serverDate});
            } else {
                database.delete(messageTableName, "", new String[]{});
            }

            database.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteConversation(String friendId, boolean isGroup) {
        try {
            database = MessageDatabase.this.getWritableDatabase();
            database.delete(messageTableName, "friend_id = ? and isgroupchat = ?", new String[]{friendId, isGroup + ""});
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasMessage(String messageToken) {

        boolean isExist = false;
        int count = 0;

        try {
            String sql = "select count(*) from " + messageTableName + " where token = ?";

            database = MessageDatabase.this.getWritableDatabase();

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(messageToken)});
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
            database.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (count != 0) {
            isExist = true;
        }

        return isExist;

    }

    public String getLatestToken(String friendId, boolean isGroup) {
        String sql = "select * from " + messageTableName + " where friend_id = ? and isgroupchat = '" + isGroup + "' order by timestamp Limit 1";
        String sToken = "";
        try {
            database = MessageDatabase.this.getWritableDatabase();

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(friendId)});
            cursor.moveToFirst();
            sToken = cursor.getString(cursor.getColumnIndexOrThrow("token"));
            cursor.close();
            database.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sToken;
    }

    public List<ChatSession> getConversation(String friendId, boolean isGroup) {

        String sql = "select * from " + messageTableName + " where friend_id = ? and isgroupchat = '" + isGroup + "' order by timestamp";

        return queryMessages(sql, new String[]{String.valueOf(friendId)});

    }

    public List<ChatSession> getRecentConversations() {

        String sql = "select * from " + messageTableName + " d where d._id in (select f._id from " + messageTableName + " f where f.friend_id = d.friend_id order by f.timestamp desc limit 20) order by timestamp";

        return queryMessages(sql, null);

    }

    public List<ChatSession> getMessagesBefore(final String friendId, final long timestamp, boolean isGroup) {
        String sql = "select * from (select * from " + messageTableName + " where timestamp < " + "'" + timestamp + "' and friend_id = ? and isgroupchat = '" + isGroup + "' order by timestamp desc Limit 20) f order by f.timestamp";
        return queryMessages(sql, new String[]{String.valueOf(friendId)});
    }

    private List<ChatSession> queryMessages(String sql, String[] selectionArgs) {
        List<ChatSession> sessions = new ArrayList<>();

        try {

            database = MessageDatabase.this.getWritableDatabase();

            Cursor mCursor = database.rawQuery(sql, selectionArgs);
            int sendStatus = 0;
            while (mCursor.moveToNext()) {

                try {
                    String user_id = mCursor.getString(mCursor.getColumnIndexOrThrow("user_id"));
                    String friend_id = mCursor.getString(mCursor.getColumnIndexOrThrow("friend_id"));
                    String type = mCursor.getString(mCursor.getColumnIndexOrThrow("type"));
                    String content = mCursor.getString(mCursor.getColumnIndexOrThrow("content"));
                    String size = mCursor.getString(mCursor.getColumnIndexOrThrow("size"));
                    String serverdata = mCursor.getString(mCursor.getColumnIndexOrThrow("serverdata"));
                    String token = mCursor.getString(mCursor.getColumnIndexOrThrow("token"));
                    String localurl = mCursor.getString(mCursor.getColumnIndexOrThrow("localurl"));
                    String remark1 = mCursor.getString(mCursor.getColumnIndexOrThrow("remark1"));
                    String remark2 = mCursor.getString(mCursor.getColumnIndexOrThrow("remark2"));
                    String remark3 = mCursor.getString(mCursor.getColumnIndexOrThrow("remark3"));
                    String remark4 = mCursor.getString(mCursor.getColumnIndexOrThrow("remark4"));
                    sendStatus = mCursor.getInt(mCursor.getColumnIndexOrThrow("sendtype"));
                    long timestamp = Long.valueOf(mCursor.getString(mCursor.getColumnIndexOrThrow("timestamp")));
                    boolean isread = !"false".equals(mCursor.getString(mCursor.getColumnIndexOrThrow("isread")));
                    boolean isGroup = "true".equals(mCursor.getString(mCursor.getColumnIndexOrThrow("isgroupchat")));
                    boolean isfriend = "true".equals(mCursor.getString(mCursor.getColumnIndexOrThrow("isfriend")));
                    int valid = mCursor.getInt(mCursor.getColumnIndexOrThrow("ismyself"));

                    CustomServiceMessage message = new CustomServiceMessage();
                    if (valid == 1) {
                        message.setValid(true);
                    } else if (valid == 2) {
                        message.setValid(false);
                    }

                    if (type.equals("5000")) {
                        message.setType(9);
                        message.setContent(content);
                    } else if (type.equals("5001")) {
                        message.setType(10);
                        message.setContent(content);
                    } else if (type.equals("5002")) {
                        message.setType(11);
                        message.setContent(content);
                    } else if (type.equals("0105")) {
                        message.setType(6);
                        message.setContent(content);
                        try {
                            if (!TextUtils.isEmpty(remark2)) {
                                List<UserInfo> readers = new ArrayList<>();
                                JSONArray array = new JSONArray(remark2);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject userObject = array.getJSONObject(i);
                                    UserInfo userInfo = new UserInfo();
                                    userInfo.setUserId(userObject.getString("id"));
                                    userInfo.setNickname(userObject.getString("nickname"));
                                    readers.add(userInfo);
                                }
                                message.setReaders(readers);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (type.equals("0100")) {

                        message.setType(1);
                        message.setContent(content);

                    } else if (type.equals("0315")) {
                        message.setType(100);
                        message.setContent(content);
                    } else if (type.equals("0316")) {
                        message.setType(101);
                        message.setContent(content);
                    } else if (type.equals("0355")) {
                        message.setType(102);
                        message.setContent(content);
                    } else if (type.equals("0356")) {
                        message.setType(103);
                        message.setContent(content);
                    } else if (type.equals("0103")) {

                        message.setType(2);

                        String[] pathStrings = localurl.split(",");
                        String[] fileStrings = content.split(",");
                        if (pathStrings.length > 0) {
                            message.setSenderAvatar(pathStrings[0]);
                        }
                        if (pathStrings.length > 1) {
                            message.setLocalPath(pathStrings[1]);
                        }
                        if (fileStrings.length > 0) {
                            message.setFilePath(fileStrings[0]);
                        }
                        if (fileStrings.length > 1) {
                            message.setExtraJson(fileStrings[1]);
                        }

                    } else if (type.equals("0101")) {
                        message.setType(3);
                        message.setToUserId(content);
                        message.setSortOrder(Integer.valueOf(size));
                        message.setThumbnail(localurl);
                    } else if (type.equals("0108")) {
                        message.setType(31);
                        message.setToUserId(content);
                        message.setSortOrder(Integer.valueOf(size));
                        message.setThumbnail(localurl);
                    } else if (type.equals("0104")) {
                        message.setType(4);
                        message.setTitle(content);
                        message.parseFilePath(content);
                        message.setVoiceLength(size);
                        message.setSubtitle(localurl);
                    } else if (type.equals("0102")) {
                        message.setType(5);
                        message.setQuoteSender(content);
                        message.setQuoteText(localurl);
                    } else if (type.equals("0106")) {
                        message.setType(7);
                        message.setImageUrl(content);
                        message.setVoiceUrl(localurl);
                        String[] strings = size.split(",");
                        message.setLatitude(Double.valueOf(strings[0]));
                        message.setLongitude(Double.valueOf(strings[1]));
                        message.setAddress(strings[2]);
                        if (strings.length > 3) {
                            message.setDetailAddress(strings[3]);
                        }
                    } else if (type.equals("0107")) {
                        message.setType(8);
                        message.setContent(content);
                        message.setMark(size);
                    } else if (type.equals("0150")) {
                        message.setType(12);
                        message.setContent(content);
                        message.setFileSize(size);
                    }

                    message.setSent(isfriend);
                    message.setVisible(isread);
                    message.setFromUserId(user_id);
                    message.setServerDate(serverdata);
                    message.setTimestamp(timestamp);
                    message.setToken(token);
                    message.setRemark(remark4);
                    message.setStatus(sendStatus);
                    if (sendStatus == 1) {
                        message.setStatus(2);
                    }
                    if (!TextUtils.isEmpty(remark1)) {
                        message.setDirection(Integer.valueOf(remark1));
                        if (Integer.valueOf(remark1) == 1) {
                            message.setDirection(2);
                        }
                    }
                    if (!TextUtils.isEmpty(remark3)) {
                        message.setUnreadCount(Integer.valueOf(remark3));
                    }

                    ChatSession session = findConversation(friend_id, isGroup, sessions);
                    if (session == null) {
                        session = new ChatSession(isGroup);
                        session.setId(Integer.valueOf(friend_id));
                        List<CustomServiceMessage> messages = new ArrayList<>();
                        messages.add(message);
                        session.setMessages(messages);

                        sessions.add(session);
                    } else {
                        session.getMessages().add(message);
                    }
                    if (!isread && !message.isValid()) {
                        session.increaseUnread();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            mCursor.close();
            database.close();

            // Sort by newest
            Collections.sort(sessions, sessionComparator);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return sessions;
    }

    private ChatSession findConversation(final String friendId, boolean isGroup,
                                         List<ChatSession> sessions) {
        ChatSession session = null;

        try {
            for (int i = 0; i < sessions.size(); i++) {
                if (sessions.get(i).isSameSession(Integer.valueOf(friendId), isGroup)) {
                    session = sessions.get(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return session;
    }

}
