package com.ralnozo.zcgbim.customserver;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;

import java.util.List;

/**
 * The message rows of a chat screen (CustomServiceListDetail). Each row is bound by a
 * ChatMessageViewHolder, which shares the chat's voice player and image loader through this
 * adapter. While the user has not touched the list since the adapter was made (lastClickTime not
 * reset to 0 by the chat), images that finish loading keep the list scrolled to the newest message.
 */
public class CustomServiceDetailAdapter extends BaseAdapter {
	private Context context;
	private List<CustomServiceMessage> messages;
	public CustomServiceListDetail detail;
	public MediaPlayer mediaPlayer;
	public ImageLoader imageLoader;
	public long lastClickTime;

	public CustomServiceDetailAdapter(Context context, List<CustomServiceMessage> messages, CustomServiceListDetail detail) {
		this.context = context;
		this.messages = messages;
		this.detail = detail;
		this.mediaPlayer = detail.mediaPlayer;
		this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// the voice ended: the queues move on, and the rows play the next queued voice
				detail.pollPlayQueue();
				detail.pollIntercomQueue();
				resetPlayingState();
			}
		});
		this.imageLoader = detail.photoHelper != null ? detail.photoHelper : new ImageLoader(context);
		this.lastClickTime = System.currentTimeMillis();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessageViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.custom_service_detail_item, parent, false);
			holder = new ChatMessageViewHolder(context, convertView, this);
			convertView.setTag(holder);
		} else {
			holder = (ChatMessageViewHolder) convertView.getTag();
		}
		CustomServiceMessage previous = position > 0 ? messages.get(position - 1) : null;
		holder.bind(messages.get(position), previous, position);
		return convertView;
	}

	/** Keeps the newest message in sight while images load, until the user touches the list. */
	public void handleRepeatClick() {
		if (lastClickTime != 0L) {
			detail.scrollToBottom();
		}
	}

	public boolean isPlaying() {
		try {
			return mediaPlayer != null && mediaPlayer.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	public void stopPlaying() {
		try {
			if (isPlaying()) {
				mediaPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Marks no voice message as playing, so every row shows its voice icon at rest. */
	public void resetPlayingState() {
		for (int i = 0; i < messages.size(); i++) {
			messages.get(i).setStarred(false);
		}
		notifyDataSetChanged();
	}

	public void releasePlayer() {
		try {
			stopPlaying();
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeMessage(CustomServiceMessage message) {
		messages.remove(message);
		notifyDataSetChanged();
	}
}
