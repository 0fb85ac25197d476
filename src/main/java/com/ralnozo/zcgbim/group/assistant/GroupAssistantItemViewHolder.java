/*
 * Binds one saved group-assistant message to a list row: an optional time separator, the recipient
 * count and nicknames, exactly one of photo, voice clip or text, and a button that opens
 * GroupAssistantSendActivity for the same recipients. The holder takes the image loader and the
 * MediaPlayer from the adapter, so all rows play through that one player. Which voice clip is
 * playing is stored in each entry's selected flag, so bind can restart the animation on whichever
 * entry holds the flag after rows are recycled. Photo loads are matched to the row through the
 * view tag, so a reused row ignores bitmaps meant for an earlier entry.
 */
package com.ralnozo.zcgbim.group.assistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GroupAssistantItemViewHolder
{
	private TextView timeRemindText;
	private TextView peopleCountText;
	private TextView nicknamesText;
	private TextView contentText;
	private TextView sendButton;
	private ImageView rightImage;
	private RelativeLayout voiceLayout;
	private ImageView voiceAnimView;
	private TextView voiceTimeText;
	/**
	 * Loaded once per holder and set as the voice icon's background only while this row's clip
	 * plays.
	 */
	private AnimationDrawable voiceDrawable = null;
	private Context context;
	/**
	 * Entry most recently bound; the image and voice click listeners read it when clicked, not
	 * when bind ran.
	 */
	private GroupAssistantInfo item; 
	private ImageLoader photoLoader;
	private GroupAssistantAdapter adapter;
	/**
	 * The adapter's player, shared by every row.
	 */
	private MediaPlayer mediaPlayer;
	
	public GroupAssistantItemViewHolder(Context context, View view, GroupAssistantAdapter adapter)
	{
		this.adapter = adapter;
		this.context = context;
		this.photoLoader = adapter.photoLoader;
		this.mediaPlayer = adapter.player;
		this.initViews(view);
	}
	
	private void initViews(View view)
	{
		this.timeRemindText = (TextView) view.findViewById(R.id.group_assistant_list_item_time_remind);
		this.peopleCountText = (TextView) view.findViewById(R.id.group_assistant_list_item_people_count);
		this.nicknamesText = (TextView) view.findViewById(R.id.group_assistant_list_item_nicknames);
		this.contentText = (TextView) view.findViewById(R.id.group_assistant_list_item_content);
		this.sendButton = (TextView) view.findViewById(R.id.group_assistant_list_item_send);
		// Click listeners are attached once here because they read this.item at click time, so
		// rebinding needs no new listener.
		this.voiceDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.right_voice_gif);
		this.rightImage = (ImageView) view.findViewById(R.id.custom_service_item_right_image);
		this.rightImage.setOnClickListener(imageClickListener);
		this.voiceLayout = (RelativeLayout) view.findViewById(R.id.custom_service_item_right_voice_relativeLayout);
		this.voiceAnimView = (ImageView) view.findViewById(R.id.custom_service_item_right_voice_anim);
		this.voiceTimeText = (TextView) view.findViewById(R.id.custom_service_item_right_voice_time);
		this.voiceLayout.setOnClickListener(voiceClickListener);
	}
	
	private void stopVoiceAnimation()
	{
		try
		{
			if (voiceDrawable != null)
			{
				this.voiceDrawable.stop();
				// Resets the icon to a static frame after stopping the animation.
				this.voiceAnimView.setBackgroundResource(R.drawable.right_voice3);
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void startVoiceAnimation()
	{
		try
		{
			this.voiceAnimView.setBackgroundDrawable(this.voiceDrawable);
			this.voiceDrawable.start();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void bind(final GroupAssistantInfo info, GroupAssistantInfo previousItem)
	{
		try
		{
			if (info != null)
			{
				this.item = info;
				
				// A recycled row may still be animating for its previous entry, so stop first and
				// restart only if this entry is the one playing.
				this.stopVoiceAnimation();
				
				if (item.isSelected())
				{
					this.startVoiceAnimation();
				}
					
				// Hidden by default, so the first row, which has no previous item, never shows a
				// separator.
				this.timeRemindText.setVisibility(TextView.GONE);
				
				if (previousItem != null)
				{
					// The group name field holds the entry's "yyyy-MM-dd HH:mm:ss" date and is
					// compared with the row above.
					String timeRemind = formatTimeRemind(info.getGroupName(), previousItem.getGroupName());
					
					if (TextUtils.isEmpty(timeRemind))
					{
						this.timeRemindText.setVisibility(TextView.GONE);
					}
					else
					{
						this.timeRemindText.setVisibility(TextView.VISIBLE);
						this.timeRemindText.setText(timeRemind);
					}
				}
				
				// The type field is used as the recipient count in this label.
				this.peopleCountText.setText(info.getType() + "位收件人");
				
				this.nicknamesText.setText(info.getNickname());
				
				// Hide all contents temporarily
				this.contentText.setVisibility(TextView.GONE);
				this.rightImage.setVisibility(ImageView.GONE);
				this.voiceLayout.setVisibility(RelativeLayout.GONE);
				
				// Photo takes precedence over voice, and voice over text.
				if (!TextUtils.isEmpty(info.getPhotoPath()))
				{
					rightImage.setVisibility(ImageView.VISIBLE);
					if(!TextUtils.isEmpty(info.getPhotoPath()))
					{
						// Tag set before loading so photoCallback can drop a bitmap whose path no
						// longer matches this row.
						this.rightImage.setTag(info.getPhotoPath());
						photoLoader.loadImage(rightImage, "", info.getPhotoPath(), photoCallback);
					}	
				}
				else if (!TextUtils.isEmpty(info.getVoicePath()))
				{
					this.voiceLayout.setVisibility(RelativeLayout.VISIBLE);
					// The status field holds the clip length in seconds.
					this.voiceTimeText.setText(info.getStatus() + "''");
				}
				else
				{
					this.contentText.setVisibility(TextView.VISIBLE);
					this.contentText.setText(info.getContent());
				}
				
				// Replaced on every bind so it captures the current entry; type, nickname and
				// remark are passed as the count, nicknames and user ids.
				this.sendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						try
						{
							Intent intent = new Intent(context, GroupAssistantSendActivity.class);
							intent.putExtra("count", info.getType());
							intent.putExtra("nicknames", info.getNickname());
							intent.putExtra("userids", info.getRemark());
							context.startActivity(intent);
						}catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private ImageLoader.LoadCallback photoCallback = new ImageLoader.LoadCallback()
	{
		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... obj)
		{
			if (imageView != null && bitmap != null)
			{
				try
				{
					// The first extra argument is compared with the tag set in bind.
					String url = (String) obj[0];
					if (url != null && url.equals((String) imageView.getTag()))
						imageView.setImageBitmap(bitmap);
				}catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	private View.OnClickListener imageClickListener =
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						if (!TextUtils.isEmpty(item.getPhotoPath()))
						{
							// The entry is handed over through a static field rather than the
							// intent.
							GalleryActivity.assistantInfo = item;
							Intent intent = new Intent(context, GalleryActivity.class);
							intent.putExtra("position", "1");
							context.startActivity(intent);
						}
					}catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};

	private View.OnClickListener voiceClickListener =
			new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					try
					{
						playVoice();
					}catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
	
	private void playVoice()
	{
		try
		{
			// Stops whatever clip is playing, whichever row started it.
			if (mediaPlayer != null && mediaPlayer.isPlaying())
				mediaPlayer.stop();
			
			stopVoiceAnimation();
			
			// A second tap on the playing entry only clears its flag, so playback stays stopped.
			if (item.isSelected())
			{
				item.setSelected(false);
			}
			else
			{
				adapter.stopAll();
				
				// If the file is missing nothing plays and the entry stays unselected.
				if (!TextUtils.isEmpty(item.getVoicePath()) && FileUtils.exists(item.getVoicePath()))					
				{
					// reset lets the shared player accept a new source whatever state it was left
					// in; prepare is synchronous, so start can follow directly.
					mediaPlayer.reset();
					mediaPlayer.setDataSource(item.getVoicePath());
					mediaPlayer.prepare();
					mediaPlayer.start();
					
					item.setSelected(true);
					this.startVoiceAnimation();
					// Rebinds the visible rows so their animations match the new selected flags.
					adapter.notifyDataSetChanged();
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Returns a time label when more than ten minutes lie between this item and the previous one, otherwise an empty string
	@SuppressLint("SimpleDateFormat")
	private String formatTimeRemind(String dateStr, String lastDateStr)
	{
		String result = "";
		
		try
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = format.parse(dateStr);
			Date lastDate = format.parse(lastDateStr);
			// For example, 09:00:00 then 09:05:00 is five minutes and gives no label, while
			// 09:00:00 then 09:15:00 gives one; a parse failure leaves the empty result.
			if (date.getTime() - lastDate.getTime() > 10 * 60 * 1000)
			{
				Date now = new Date();
				SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
				// Entries from another day show the full stored string; entries from today show
				// only "HH:mm".
				if (!dayFormat.format(now).equals(dayFormat.format(date)))
					result = dateStr;
				else
				{
					format = new SimpleDateFormat("HH:mm");
					result = format.format(date);
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
}
