/*
 * Binds one contact row in the recipient picker: nickname, an alphabet header when the sort key
 * differs from the row above, an avatar and a selection box. The avatar loads from the local file
 * when ImageUtils reports it cached; otherwise a default image shows while the remote image
 * downloads, and the download callback records the local path on the contact and loads it. Ticking
 * the box calls the activity's toggleContact, and the box's look comes from the contact's selected
 * flag, not from its checked state.
 */
package com.ralnozo.zcgbim.group.assistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class GroupSelectViewHolder
{
	private TextView alphaText;
	private TextView nameText;
	private ImageView headPhoto;
	private CheckBox selectBox;
	private Context context;
	private GroupAssistantSelectListActivity activity;
	private ImageLoader imageLoader;
	/**
	 * Contact most recently bound; the download callback reads it when the download finishes.
	 */
	private UserInfo contact;
	private GroupAssistantSelectAdapter adapter;
	
	public GroupSelectViewHolder(Context context, View view, GroupAssistantSelectAdapter adapter)
	{
		this.adapter = adapter;
		this.context = context;
		this.imageLoader = adapter.imageLoader;
		this.activity = adapter.activity;
		findViews(view);
	}
	
	private void findViews(View view)
	{
		this.alphaText = (TextView) view.findViewById(R.id.alpha);
		this.nameText = (TextView) view.findViewById(R.id.name);
		this.headPhoto = (ImageView) view.findViewById(R.id.headphoto);
		this.selectBox = (CheckBox) view.findViewById(R.id.select);
	}
	
	public void bind(final UserInfo info, String property, String previousProperty)
	{
		try
		{
			this.contact = info;
			
			this.nameText.setText(info.getNickname());
			
			// Shows the header only at the first contact of each sort key.
			if (!property.equals(previousProperty))
			{
				this.alphaText.setVisibility(TextView.VISIBLE);
				this.alphaText.setText(property);
			}
			else
				this.alphaText.setVisibility(TextView.GONE);
			
			if(!TextUtils.isEmpty(info.getLocalHeadImg()) && ImageUtils.isCached(info.getHeadImg(), info.getLocalHeadImg()))
			{
				// Tag set before loading so photoCallback can reject a bitmap meant for an earlier
				// contact.
				this.headPhoto.setTag(info.getLocalHeadImg());
				this.imageLoader.loadImage(this.headPhoto, "", info.getLocalHeadImg(), this.photoCallback);
			}
			else
			{
				// The default image replaces any avatar left from a recycled row while the
				// download runs.
				this.headPhoto.setImageResource(R.drawable.touxiang);
				if(!TextUtils.isEmpty(info.getHeadImg()))
					ImageUtils.downloadImage(this.headPhoto, info.getHeadImg(), this.headPhotoCallback);	
			}
			
			// The background shows the contact's selected flag, whatever the box's checked state
			// is.
			if (info.isSelected())
			{
				this.selectBox.setBackgroundResource(R.drawable.group_select);
			}
			else
			{
				this.selectBox.setBackgroundResource(R.drawable.group_unselect);
			}
			
			// Replaced on every bind so the listener toggles the contact now shown.
			this.selectBox.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							try
							{
								activity.toggleContact(info);
							}catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
			);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public ImageLoadListener headPhotoCallback = new ImageLoadListener()
	{
		@Override
		public void onImageDownloaded(ImageView target, String url)
		{
			try
			{
				// Checks the path against the contact bound now, so a row rebound during the
				// download does not record a path for the wrong contact.
				if (ImageUtils.isCached(contact.getHeadImg(), url))
				{
					// Stores the local path so later binds take the cached branch.
					contact.setLocalHeadImg(url);
					target.setTag(url);
					imageLoader.loadImage(target, "", url, photoCallback);
				}
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// The remaining download events are not used for avatars.
		@Override
		public void onVoiceDownloaded(String url)
		{
			
		}
		
		@Override
		public void onVideoThumbnailDownloaded(String url, ImageView imageView)
		{
			
		}
		
		@Override
		public void onFileDownloaded(String url)
		{
			
		}
		
		@Override
		public void onHeadPhotoDownloaded(ImageView target, String url)
		{
			
		}
	};
	
	ImageLoader.LoadCallback photoCallback = new ImageLoader.LoadCallback()
	{
		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... obj)
		{
			if (imageView != null && bitmap != null)
			{
				// The first extra argument is compared with the tag set before loading.
				String url = (String) obj[0];
				if (url != null && url.equals((String) imageView.getTag()))
					imageView.setImageBitmap(bitmap);
			}
		}
	};
}
