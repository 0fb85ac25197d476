/*
 * Holds the group-assistant history in a static list and persists it as a JSON array string in
 * SharedPreferences named per account. saveItems writes each entry's fields under fixed JSON keys,
 * and loadItems reads them back with the same mapping, so both key lists must change together.
 * Because the list lives only in memory, loadItems needs a current account and must run before
 * getItems is read; otherwise getItems holds only entries added through addItem.
 */
package com.ralnozo.zcgbim.group.assistant;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnozo.zcgbim.accounts.AccountManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupAssistantStorage
{
	/**
	 * Shared by the whole process; getItems returns this live list, not a copy.
	 */
	private static List<GroupAssistantInfo> items = new ArrayList<GroupAssistantInfo>();
	
	public static List<GroupAssistantInfo> getItems()
	{
		return items;
	}
	
	public static void addItem(GroupAssistantInfo item)
	{
		items.add(item);
	}
	
	public static void saveItems(Context context)
	{
		try
		{

			JSONArray array = new JSONArray();
			for (GroupAssistantInfo info : items)
			{
				JSONObject object = new JSONObject();
				// Generic fields carry the data: name is the id, type the count, remark the user
				// ids, group name the date and status the voice length in seconds.
				object.put("id", info.getName());
				object.put("count", info.getType());
				object.put("content", info.getContent());
				object.put("userids", info.getRemark());
				object.put("nicknames", info.getNickname());
				object.put("date", info.getGroupName());
				object.put("timeStamp", info.getTimestamp());
				object.put("serverImageUrl", info.getAvatarPath());
				object.put("localImageUIrl", info.getPhotoPath());
				object.put("serverVoiceUrl", info.getThumbPath());
				object.put("localVoiceUrl", info.getVoicePath());
				object.put("serviceImageOriginalURL", info.getAudioPath());
				object.put("localImageOriginalURL", info.getImagePath());
				object.put("seconds", info.getStatus());
				array.put(object);
			}
			
			String data = array.toString();			
			
			// A separate preferences file per user id keeps accounts apart; commit writes
			// synchronously.
			SharedPreferences prefs = context.getSharedPreferences("group_assistant" + AccountManager.getCurrentAccount().getUserId(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("group_assistant", data);
			editor.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void loadItems(Context context)
	{
		try
		{
			SharedPreferences prefs = context.getSharedPreferences("group_assistant" + AccountManager.getCurrentAccount().getUserId(), Context.MODE_PRIVATE);
			String data = prefs.getString("group_assistant", "");
			// The list is cleared before parsing; with no saved data, JSONArray("") throws, so the
			// list stays empty.
			GroupAssistantStorage.items = new ArrayList<GroupAssistantInfo>();
			List<GroupAssistantInfo> items = new ArrayList<GroupAssistantInfo>();
			JSONObject object;
			GroupAssistantInfo assistantInfo;
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++)
			{
				
				object = array.getJSONObject(i);
				
				assistantInfo = new GroupAssistantInfo();
				assistantInfo.setContent(object.getString("content"));
				assistantInfo.setType(object.getInt("count"));
				assistantInfo.setGroupName(object.getString("date"));
				// Only the timestamp and the original-image paths are optional; any other missing
				// key throws and abandons the whole load.
				assistantInfo.setTimestamp(object.optLong("timeStamp"));
				assistantInfo.setName(object.getString("id"));
				assistantInfo.setNickname(object.getString("nicknames"));
				assistantInfo.setRemark(object.getString("userids"));
				assistantInfo.setAvatarPath(object.getString("serverImageUrl"));
				assistantInfo.setPhotoPath(object.getString("localImageUIrl"));
				assistantInfo.setThumbPath(object.getString("serverVoiceUrl"));
				assistantInfo.setVoicePath(object.getString("localVoiceUrl"));
				assistantInfo.setStatus(object.getInt("seconds"));
				assistantInfo.setImagePath(object.optString("localImageOriginalURL"));
				assistantInfo.setAudioPath(object.optString("serviceImageOriginalURL"));
				
				items.add(assistantInfo);
			}
			
			// The parsed list is assigned only after every entry succeeds, so a failure midway
			// leaves the empty list.
			if (items.size() > 0)
				GroupAssistantStorage.items = items;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
