/*
 * Holds the signed-in user's friend list in one static list and persists it as a JSON array in
 * SharedPreferences kept per account. Callers read it through getFriends or the display-filtered
 * lists, change it with addFriend and removeFriend, and round-trip it with saveFriends and
 * loadFriends. Both persistence calls read the current account's id, so an account must be set
 * before either runs. needsRefresh is a shared signal that other code sets and reads; nothing here
 * clears it.
 */
package com.ralnozo.zcgbim.friend;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendCache {
	
	/**
	 * The one shared list. setFriends and loadFriends replace it outright, so references handed
	 * out earlier keep pointing at the old list.
	 */
	private static List<UserInfo> friends = new ArrayList<UserInfo>();
	/**
	 * Starts true, and NewFriendViewHolder sets it again after a friend request succeeds.
	 */
	public static boolean needsRefresh = true;
	
	public synchronized static List<UserInfo> getFriends() {
		// Returns the live list, not a copy, so changes the caller makes also change the cache.
		return friends;
	}
	
	/**
	 * Keeps entries whose display value is 0, in cache order. The returned list is new, but it
	 * holds the same UserInfo objects.
	 */
	public synchronized static List<UserInfo> getVisibleFriends() {
		List<UserInfo> items = new ArrayList<UserInfo>();
		try {
			int len = friends.size();
			for (int i = 0;i < len; i++) {
				if (friends.get(i).getDisplay() == 0) {
					items.add(friends.get(i));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}
	
	/**
	 * Same filter as getVisibleFriends, but it adds each entry's copy(), so callers can change the
	 * results without touching cached objects.
	 */
	public static List<UserInfo> getVisibleFriendSnapshots(){
		List<UserInfo> items = new ArrayList<UserInfo>();
		try {
			int len = friends.size();
			for (int i = 0; i < len; i++) {
				if (friends.get(i).getDisplay() == 0) {
					items.add(friends.get(i).copy());
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}
	
	public synchronized static void setFriends(List<UserInfo> items) {
		friends = items;
	}

	/**
	 * Deduplicates by user id with a linear scan. A friend whose id is already present is ignored,
	 * and the object stored first is kept.
	 */
	public synchronized static void addFriend(UserInfo friend) {
		try {
			boolean found = false;
			for (int i = 0; i < friends.size(); i++) {
				if (friend.getUserId().equals(friends.get(i).getUserId())) {
					found = true;
					break;
				}
			}
			if (!found) {
				friends.add(friend);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the cached object itself, or null when no id matches.
	 */
	public synchronized static UserInfo findFriend(String userId){
		try {
			for (int i = 0; i < friends.size(); i++) {
				if (userId.equals(friends.get(i).getUserId())) {
					return friends.get(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void removeFriend(String userId) {
		try {
			// The match is only recorded inside the loop and removed after it, so the list is not
			// changed while it is being scanned; only the first match goes.
			int foundIndex = -1;
			for (int i = 0; i < friends.size(); i++) {
				if (userId.equals(friends.get(i).getUserId())) {
					foundIndex = i;
					break;
				}
			}
			if (foundIndex >= 0) {
				friends.remove(foundIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean hasFriend(String userId) {
		try {
			for (int i = 0; i < friends.size(); i++) {
				if (userId.equals(friends.get(i).getUserId())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Writes every field, including display, so hidden entries survive a round trip. For current
	 * user id 42, the data goes to preference file friends42 under key friends, and commit()
	 * writes it synchronously.
	 */
	public static void saveFriends(Context context) {
		try {
			JSONArray array = new JSONArray();
			for (UserInfo friend : friends) {
				JSONObject obj = new JSONObject();
				obj.put("ID", friend.getUserId());
				obj.put("gender", friend.getGender());
				obj.put("loginName", friend.getAccount());
				obj.put("nickName", friend.getNickname());
				obj.put("remark", friend.getRemark());
				obj.put("display", friend.getDisplay());
				obj.put("headImg", friend.getHeadImg());
				obj.put("localHeadImg", friend.getLocalHeadImg());
				obj.put("sortKey", friend.getSortKey()); 
				obj.put("signature", friend.getSignature());
				obj.put("loginToken", friend.getToken());
				obj.put("pinYinName", friend.getPinYinName());
				array.put(obj);
			}
			String items = array.toString();
			// Stored per account, keyed by the current user's id
			SharedPreferences.Editor editor = context.getSharedPreferences("friends" + 
					AccountManager.getCurrentAccount().getUserId() , Context.MODE_PRIVATE).edit();
			editor.putString("friends", items);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Required keys are read with getString or getInt. If one is missing, a JSONException is
	 * thrown and caught below, so the whole load is dropped and the current list is kept. An empty
	 * stored value ("") fails in JSONArray the same way.
	 */
	public static void loadFriends(Context context) {
		try {
			String itemStr = context.getSharedPreferences("friends" +
					AccountManager.getCurrentAccount().getUserId(), Context.MODE_PRIVATE).getString("friends", "");
			List<UserInfo> items = new ArrayList<UserInfo>();
			JSONArray array = new JSONArray(itemStr);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				UserInfo item = new UserInfo();
				item.setGender(obj.getInt("gender"));
				item.setHeadImg(obj.getString("headImg"));
				item.setUserId(obj.getString("ID"));
				item.setLocalHeadImg(obj.optString("localHeadImg", null));
				item.setAccount(obj.getString("loginName"));
				item.setToken(obj.optString("loginToken", null));
				item.setNickname(obj.getString("nickName"));
				item.setPinYinName(obj.optString("pinYinName", null));
				item.setRemark(obj.getString("remark"));
				// A missing display value reads as 0, so that entry is treated as visible.
				item.setDisplay(obj.optInt("display")); 
				item.setSignature(obj.getString("signature"));
				item.setSortKey(obj.optString("sortKey", null));
				items.add(item);
			}
			// An empty store keeps the current list
			if (items.size() > 0) {
				friends = items;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
