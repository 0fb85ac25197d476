/*
 * Holds the company contacts and their update time in static fields shared across the app, and
 * refills them from per-user SharedPreferences. Both preference file names end with the current
 * user's id, so loadUpdateTime and loadContacts read only the signed-in account's saved data;
 * nothing here writes those preferences.
 */
package com.ralnozo.zcgbim.contacts;

import android.content.Context;

import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.contacts.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsCache {

    /**
     * getContacts hands out this same list, so callers see and can change the cached entries;
     * loadContacts swaps in a new list rather than editing this one.
     */
    private static List<ContactInfo> contacts = new ArrayList<ContactInfo>();

    private static long updateTime = 0;

    public static List<ContactInfo> getContacts() {
        return contacts;
    }

    public static void setUpdateTime(long updateTime) {
        ContactsCache.updateTime = updateTime;
    }

    /**
     * Returns 0 when no time is stored or reading fails, and copies the value into updateTime only
     * when the read succeeds.
     */
    public static long loadUpdateTime(Context context) {
        long savedTime = 0;
        try {
            savedTime = context.getSharedPreferences("companycontractupdatetime" + AccountManager.getCurrentAccount().getUserId(), Context.MODE_PRIVATE).getLong("companycontractupdatetime", 0);
            updateTime = savedTime;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return savedTime;
    }

    public static void loadContacts(Context context) {
        try {
            // An absent entry yields an empty string, which JSONArray rejects, so the outer catch
            // leaves the cached list as it was.
            String contactsStr = context.getSharedPreferences("companycontract" + AccountManager.getCurrentAccount().getUserId(), Context.MODE_PRIVATE).getString("companycontract", "");
            List<ContactInfo> newcontacts =new ArrayList<ContactInfo>();
            JSONArray array = new JSONArray(contactsStr);
            for (int i = 0; i < array.length(); i++) {
                // A malformed element is skipped on its own; the remaining elements are still
                // loaded.
                try {
                    JSONObject jsonObj = array.getJSONObject(i);

                    ContactInfo contact = new ContactInfo();
                    // optString and optInt give an empty string or 0 for missing keys instead of
                    // failing.
                    contact.setCompanyName(jsonObj.optString("company"));
                    contact.setDepartCount(jsonObj.optInt("departCount"));
                    contact.setDepartmentName(jsonObj.optString("departname"));
                    contact.setTelephone(jsonObj.optString("fixed"));
                    contact.setId(jsonObj.optString("id"));
                    contact.setLetter(jsonObj.optString("letter"));
                    contact.setMail(jsonObj.optString("mail"));
                    contact.setNickName(jsonObj.optString("nickname"));
                    contact.setMobilePhone(jsonObj.optString("phone"));
                    contact.setPosition(jsonObj.optString("position"));
                    contact.setRemark(jsonObj.optString("remark"));
                    contact.setSeq(jsonObj.optInt("seq"));
                    contact.setHeadImage(jsonObj.optString("serverimg"));
                    contact.setSubDate(jsonObj.optString("subdate"));
                    contact.setTreeId(jsonObj.optString("treeID"));
                    contact.setUserId(jsonObj.optInt("userid"));
                    newcontacts.add(contact);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A stored array with no usable elements keeps the previous list rather than emptying
            // the cache.
            if(newcontacts.size() > 0){
                contacts = newcontacts;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
