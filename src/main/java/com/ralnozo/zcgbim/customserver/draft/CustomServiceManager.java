/*
 * Keeps unsent chat drafts in a process-wide static list, keyed by the pair of chat id and group
 * flag, so a one-to-one chat and a group with the same id hold separate drafts. saveDraft,
 * removeDraft and getDraft work on memory only. saveToPreferences and loadFromPreferences copy the
 * whole list to and from a JSON array in the current account's preferences file. Every method
 * catches and prints its own exceptions, so callers never see a failure.
 */
package com.ralnozo.zcgbim.customserver.draft;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralnozo.zcgbim.accounts.AccountManager;

public class CustomServiceManager {
	private static List<DraftItem> drafts = new ArrayList<DraftItem>();

	public static void saveDraft(String id, String content, boolean groupChat) {
		try {
			for (int i = 0; i < drafts.size(); i++) {
				DraftItem item = drafts.get(i);
				// An existing key is updated in place. Saving "42"/false twice leaves one item
				// with the newer text, while "42"/true adds a second item.
				if(item.isGroupChat() == groupChat && item.getId().equals(id)) {
					item.setContent(content);
					
					return;
				}
			}
			
			DraftItem item = new DraftItem();
			item.setContent(content);
			item.setGroupChat(groupChat);
			item.setId(id);
			drafts.add(item);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void removeDraft(String id, boolean groupChat) {
		try {

			int index = -1;
			for (int i = 0; i < drafts.size(); i++) {
				DraftItem item = drafts.get(i);
				if(item.isGroupChat() == groupChat && item.getId().equals(id)) {
					index = i;
					break;
				}
			}

			if (index >= 0) {
				drafts.remove(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getDraft(String id, boolean isGroupChat) {

		try {
			for (int i = 0; i < drafts.size(); i++) {
				DraftItem item = drafts.get(i);
				if(item.isGroupChat() == isGroupChat && item.getId().equals(id)) {
					return item.getContent();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns an empty string, not null, when no draft matches or the lookup throws.
		return "";
	}

	public static void saveToPreferences(Context context) {
		try {
			// The file name carries the user id, so each account keeps its own drafts. commit
			// writes synchronously before returning.
			SharedPreferences preferences = context.getSharedPreferences("draft"
					+ AccountManager.getCurrentAccount().getUserId(),
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			JSONArray array = new JSONArray();
			for (int i = 0; i < drafts.size(); i++) {
				DraftItem item = drafts.get(i);
				JSONObject json = new JSONObject();
				json.put("id", item.getId());
				json.put("content", item.getContent());
				json.put("isGroupChat", item.isGroupChat());
				array.put(json);
			}

			editor.putString("content", array.toString());
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public static void loadFromPreferences(Context context) {
		try {
			SharedPreferences preferences = context.getSharedPreferences("draft"
					+ AccountManager.getCurrentAccount().getUserId(),
					Context.MODE_PRIVATE);
			String content = preferences.getString("content", "");

			if (!TextUtils.isEmpty(content)) {
				List<DraftItem> tempDrafts = new ArrayList<DraftItem>();

				JSONArray array = new JSONArray(content);
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					DraftItem item = new DraftItem();
					item.setContent(json.getString("content"));
					item.setGroupChat(json.getBoolean("isGroupChat"));
					item.setId(json.getString("id"));

					tempDrafts.add(item);
				}

				// The new list is swapped in only after every entry has parsed, so a malformed
				// entry leaves the current list untouched. Empty stored content clears it.
				drafts = tempDrafts;
			} else {
				drafts = new ArrayList<DraftItem>();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
