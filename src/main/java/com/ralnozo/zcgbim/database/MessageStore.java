/*
 * Each public method builds a MessageDatabase for AccountManager.getCurrentAccount(), makes one
 * call on it, closes it and returns the call's result. If anything throws, the stack trace is
 * printed and the method returns false, 0, "" or a new empty list instead. Only the Context is
 * kept, so a change of current account takes effect on the next call. Several method names differ
 * from the database call they forward to, so check the forwarded call for the real effect.
 */
package com.ralnozo.zcgbim.database;

import android.content.Context;

import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.unreadcount.UnreadItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence helper for chat sessions; each call opens and closes the current account's database.
 */
public class MessageStore {
    private Context context;

    public MessageStore(Context context) {
        this.context = context;
    }

    /**
     * Returns the insert result; false covers both a failed insert and an exception, so callers
     * cannot tell them apart.
     */
    public boolean saveMessage(ChatSession session) {
        boolean result = false;

        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            result = database.insertMessage(session);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns 0 on failure, which looks the same as having no unread messages.
     */
    public int countMessages(String id, boolean flag) {
        int count = 0;

        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            count = database.countUnreadMessages(id, flag);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Starts with a fresh empty list, so an exception yields an empty list rather than null.
     */
    public List<String> loadIds(String id, boolean flag) {
        List<String> result = new ArrayList<>();

        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            result = database.getUnreadUserIds(id, flag);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public int countAll() {
        int count = 0;

        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            count = database.countAllUnread();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Forwards to markAsRead for the given id.
     */
    public void clearAccount(String id) {
        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            database.markAsRead(id);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes the whole list to updateUnreadCounts within one open and close.
     */
    public void saveUnreadCounts(List<UnreadItem> items) {
        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            database.updateUnreadCounts(items);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forwards to markNotFriend for the id.
     */
    public void removeMessages(String id) {
        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            database.markNotFriend(id);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateStatus(String id, int status, String value) {
        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            database.updateSendStatus(id, status, value);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void saveSession(String id, String content, String url, String extra, long time) {
        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            database.updateMessage(id, content, url, extra, time);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void saveContact(String id, String url, String localUrl) {
        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            database.updateLocalUrl(id, url, localUrl);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forwards to deleteByToken.
     */
    public void markRead(String id) {
        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            database.deleteByToken(id);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Forwards to deleteMessagesUpTo with the given id.
     */
    public void deleteSession(String id) {
        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            database.deleteMessagesUpTo(id);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * False both when no message matches and when the lookup throws.
     */
    public boolean hasRecord(String id) {
        boolean result = false;

        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            result = database.hasMessage(id);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Forwards to deleteConversation, passing the id and flag through.
     */
    public void setFlag(String id, boolean flag) {
        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            database.deleteConversation(id, flag);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns getLatestToken's value, or "" if opening or querying throws.
     */
    public String findValue(String id, boolean flag) {
        String result = "";

        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            result = database.getLatestToken(id, flag);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public List<ChatSession> queryMessages(String id, boolean flag) {
        List<ChatSession> result = new ArrayList<>();

        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            result = database.getConversation(id, flag);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Forwards to getMessagesBefore with the id, time and flag unchanged.
     */
    public List<ChatSession> queryMessagesSince(String id, long time, boolean flag) {
        List<ChatSession> result = new ArrayList<>();

        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            result = database.getMessagesBefore(id, time, flag);
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns getRecentConversations, or an empty list on failure.
     */
    public List<ChatSession> queryAll() {
        List<ChatSession> result = new ArrayList<>();

        try {
            MessageDatabase database = new MessageDatabase(this.context, AccountManager.getCurrentAccount());
            result = database.getRecentConversations();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
