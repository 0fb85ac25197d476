/*
 * Binds one forward-target row: the name, an avatar, and a check mark drawn from the item's
 * selected flag. A non-group item whose id equals the current account's user id gets a fixed label
 * and icon instead of its own name and avatar. Avatars load from the cache when present. Otherwise
 * a placeholder is shown and loadCallback downloads the avatar. imageCallback sets a bitmap only
 * while the view's tag still matches its key, so a recycled row does not show another contact's
 * avatar.
 */
package com.ralnozo.zcgbim.customserver.forward;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

public class GroupSelectItemHolder
{
    private Context            context;
    private TextView           nameText;
    private ImageView          avatarView;
    private CheckBox checkBox;
    private ForwardTargetItem contact;
    private ForwardListAdapter adapter;
    private ImageLoader        photoLoader;

    public GroupSelectItemHolder(Context context, View rootView, ForwardListAdapter adapter)
    {
        this.adapter = adapter;
        this.context = context;
        photoLoader  = adapter.photoLoader;
        bindViews(rootView);
    }

    private void bindViews(View rootView)
    {
        nameText   = (TextView) rootView.findViewById(R.id.name);
        avatarView = (ImageView)rootView.findViewById(R.id.headphoto);
        checkBox = (CheckBox)rootView.findViewById(R.id.select);
        // A focusable child in a list row stops the list's item clicks from firing, so the
        // checkbox is kept unfocusable.
        checkBox.setFocusable(false);
    }

    public void bind(ForwardTargetItem contact)
    {
        try
        {
            this.contact = contact;
            nameText.setText(contact.getName());
            // Both conditions are needed: a group that happens to share the user's id is still
            // shown normally.
            if (TextUtils.equals(contact.getId(), AccountManager.getCurrentAccount().getUserId()) &&
                    (!contact.isGroup()))//文件传输助手
            {
                nameText.setText("文件传输助手");
                avatarView.setTag(null);
                avatarView.setImageResource(R.drawable.file_transfer_headphoto);
            }
            else
            {
                // The avatar is drawn from cache only when avatarPath is non-empty and ImageUtils
                // reports it cached. Otherwise the placeholder stays, and a download starts only
                // when avatarUrl is non-empty.
                if (!TextUtils.isEmpty(contact.getAvatarPath()) &&
                        ImageUtils.isCached(contact.getAvatarUrl(), contact.getAvatarPath()))
                {
                    avatarView.setTag(contact.getAvatarPath());
                    photoLoader.loadImage(avatarView, "", contact.getAvatarPath(), imageCallback);
                }
                else
                {
                    avatarView.setTag(null);
                    avatarView.setImageResource(R.drawable.touxiang);
                    if (!TextUtils.isEmpty(contact.getAvatarUrl()))
                    {
                        ImageUtils.downloadImage(avatarView, contact.getAvatarUrl(), loadCallbackFor(contact));
                    }
                }
            }
            // Selection is shown by swapping the checkbox background drawable, not by its checked
            // state.
            if (contact.isSelected())
            {
                checkBox.setBackgroundResource(R.drawable.group_select);
            }
            else
            {
                checkBox.setBackgroundResource(R.drawable.group_unselect);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private ImageLoadListener loadCallbackFor(final ForwardTargetItem target)
    {
        return new ImageLoadListener()
        {
            @Override
            public void onHeadPhotoDownloaded(ImageView imgView, String key) {}

            @Override
            public void onFileDownloaded(String key) {}

            @Override
            public void onVoiceDownloaded(String key) {}

            @Override
            public void onImageDownloaded(ImageView imgView, String key)
            {
                if (target == contact)
                {
                    loadCallback.onImageDownloaded(imgView, key);
                }
                else
                {
                    target.setAvatarPath(key);
                }
            }

            @Override
            public void onVideoThumbnailDownloaded(String key, ImageView imageView) {}
        };
    }

    public ImageLoadListener loadCallback = new ImageLoadListener()
    {
        @Override
        public void onHeadPhotoDownloaded(ImageView imgView, String key)
        {
        }

        @Override
        public void onFileDownloaded(String key)
        {
        }

        @Override
        public void onVoiceDownloaded(String key)
        {
        }

        @Override
        public void onImageDownloaded(ImageView imgView,String key)
        {
            //加载回调
            try
            {
                // The downloaded key is kept as avatarPath, so the next bind runs its cache check
                // with the new value.
                contact.setAvatarPath(key);
                imgView.setTag(key);
                photoLoader.loadImage(imgView, "", key, imageCallback);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onVideoThumbnailDownloaded(String key,ImageView imageView) {}
    };

    /**
     * Does the same tag-versus-key check as the file grid, so only the most recently requested
     * avatar is drawn.
     */
    ImageLoader.LoadCallback imageCallback = new ImageLoader.LoadCallback()
    {
        @Override
        public void onImageLoaded(ImageView view, Bitmap bitmap, Object... params)
        {
            if (view!= null && bitmap != null)
            {
                String oldKey = (String) params[0];
                String key = (String) view.getTag();
                if (oldKey != null && oldKey.equals(key))
                {
                    view.setImageBitmap(bitmap);
                }
            }
        }
    };
}
