package com.ralnozo.zcgbim.customserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.draft.CustomServiceManager;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.ImageLoadListenerAdapter;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the chat list (CustomServiceList): avatar, name, a one-line preview of the newest message
 * (or the unsent draft), its time, the unread count and a tint for pinned chats.
 */
public class CustomServiceListAdapter extends BaseAdapter {
	private Context context;
	private List<ChatSession> sessions = new ArrayList<ChatSession>();
	private ImageLoader photoLoader;

	public CustomServiceListAdapter(Context context, List<ChatSession> sessions) {
		this.context = context;
		this.photoLoader = new ImageLoader(context);
		setSessions(sessions);
	}

	public void setSessions(List<ChatSession> sessions) {
		this.sessions = sessions == null ? new ArrayList<ChatSession>() : sessions;
	}

	@Override
	public int getCount() {
		return sessions.size();
	}

	@Override
	public Object getItem(int position) {
		return sessions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.custom_service_list_item, parent, false);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		try {
			holder.bind(sessions.get(position));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/** The one-line text shown for a message in the list. */
	static String previewOf(CustomServiceMessage message) {
		switch (message.getType()) {
		case 2:
			return "[图片]";
		case 3:
		case 31:
			return "[语音]";
		case 4:
		case 12:
			return "[文件]";
		case 5:
			return "[视频]";
		case 7:
			return "[位置]";
		case 8:
			return "[链接]";
		case 100:
		case 101:
			return "[视频通话]";
		case 102:
		case 103:
			return "[语音通话]";
		default:
			return message.getContent() == null ? "" : message.getContent();
		}
	}

	private class Holder {
		private ImageView headView;
		private TextView nameView;
		private TextView contentView;
		private TextView timeView;
		private TextView unreadView;
		private View rowView;

		Holder(View view) {
			rowView = view;
			headView = (ImageView) view.findViewById(R.id.custom_service_list_item_headphoto);
			nameView = (TextView) view.findViewById(R.id.custom_service_list_item_name);
			contentView = (TextView) view.findViewById(R.id.custom_service_list_item_content);
			timeView = (TextView) view.findViewById(R.id.custom_service_list_item_time);
			unreadView = (TextView) view.findViewById(R.id.custom_service_list_item_unread);
		}

		void bind(ChatSession session) {
			nameView.setText(session.getTitle());
			rowView.setBackgroundResource(session.isTop() ? R.color.list_top_gray : R.color.white);

			CustomServiceMessage last = session.getMessages().size() > 0
					? session.getMessages().get(session.getMessages().size() - 1) : null;
			String draft = session.getType() == 2 ? ""
					: CustomServiceManager.getDraft("" + session.getId(), session.isGroup());
			if (!TextUtils.isEmpty(draft)) {
				contentView.setText("[草稿]" + draft);
			} else {
				contentView.setText(last == null ? "" : previewOf(last));
			}
			String time = "";
			if (last != null && !TextUtils.isEmpty(last.getServerDate())) {
				time = TimeFormatter.format(last.getServerDate());
			}
			timeView.setText(time);

			int unread = session.getUnreadCount();
			if (unread > 0) {
				unreadView.setVisibility(View.VISIBLE);
				unreadView.setText(unread > 99 ? "99+" : String.valueOf(unread));
			} else {
				unreadView.setVisibility(View.GONE);
			}

			if (session.getType() == 2) {
				headView.setTag(null);
				headView.setImageResource(R.drawable.group_assistant_headphoto);
			} else if (!TextUtils.isEmpty(session.getDraft()) && ImageUtils.isCached(session.getPreviewText(), session.getDraft())) {
				headView.setTag(session.getDraft());
				photoLoader.loadImage(headView, "", session.getDraft(), bitmapCallback);
			} else {
				headView.setTag(session.getPreviewText());
				headView.setImageResource(session.isGroup() ? R.drawable.group_default_headphoto : R.drawable.touxiang);
				if (!TextUtils.isEmpty(session.getPreviewText())) {
					ImageUtils.downloadHeadPhoto(headView, session.getPreviewText(), new AvatarListener(session));
				}
			}
		}
	}

	/** Keeps a downloaded avatar on its session and shows it, if the row still shows that session. */
	private class AvatarListener extends ImageLoadListenerAdapter {
		private final ChatSession session;
		private final String url;

		AvatarListener(ChatSession session) {
			this.session = session;
			this.url = session.getPreviewText();
		}

		@Override
		public void onHeadPhotoDownloaded(ImageView imageView, String localPath) {
			session.setDraft(localPath);
			if (url.equals(imageView.getTag())) {
				imageView.setTag(localPath);
				photoLoader.loadImage(imageView, "", localPath, bitmapCallback);
			}
		}
	}

	private ImageLoader.LoadCallback bitmapCallback = new ImageLoader.LoadCallback() {
		@Override
		public void onImageLoaded(ImageView view, Bitmap bitmap, Object... params) {
			if (view != null && bitmap != null) {
				String path = (String) params[0];
				if (path != null && path.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}
	};
}
