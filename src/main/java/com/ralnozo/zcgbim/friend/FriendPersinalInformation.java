/*
 * Shows one contact's profile, read from the static friend field that a caller sets before
 * starting the activity; onDestroy clears it again. onCreate finishes at once if nothing was set.
 * Otherwise it checks FriendCache to decide whether the main button opens a chat or sends a
 * request. Add and delete each call an HTTP endpoint on a worker thread, read the JSON reply's
 * options and flag, update FriendCache, send a push command, and then finish on the UI thread.
 * onResume shows the head photo from a local path or downloads it, and the bitmap is applied only
 * if it still matches the view's tag.
 */
package com.ralnozo.zcgbim.friend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.CustomServiceListDetail;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.photo.GalleryActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

import org.json.JSONObject;

public class FriendPersinalInformation extends BaseActivity {
    /**
     * Shared across instances; it must be assigned before this activity starts, because every view
     * setup and listener reads it.
     */
    public static UserInfo friend = null;
    private LinearLayout infoLayout;
    private ImageView headPhoto;
    private TextView nicknameText;
    private TextView loginNameText; // 工作号
    private TextView departmentText; // 部门名称
    private TextView companyText;// 公司名称
    private TextView postText;// 职位名称
    private TextView deleteTextView;// 删除
    private TextView addTextView;// 添加或发送消息
    private ImageView backButton; // 返回按钮
    private ImageLoader photoLoader;
    private MessageStore friendDatabase;
    /**
     * isFriend is set once in onCreate from FriendCache, and isFromListDetail comes from the
     * intent extra; neither is refreshed later.
     */
    private boolean isFriend = false, isFromListDetail;

    /**
     * Opens a chat when the user is already a contact; otherwise it sends a request in the
     * background. Viewing your own profile only shows a toast.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                // Compares the two user id strings; a match means the profile shown is the current
                // account.
                if (friend.getUserId().equals(AccountManager.getCurrentAccount().getUserId())) {
                    showToastOnActivity("不能添加自己为同事");
                } else {
                    if (isFriend) {
                        Intent intent = new Intent(FriendPersinalInformation.this, CustomServiceListDetail.class);
                        // The chat screen expects the id as an Integer, so a non-numeric id throws
                        // here; the outer catch swallows it and nothing opens.
                        intent.putExtra("userid", Integer.valueOf(friend.getUserId()));
                        intent.putExtra("toNickName", friend.getNickname());
                        intent.putExtra("isGroupChat", false);
                        startActivity(intent);
                        finish();
                    } else {
                        // The worker thread uses this captured reference, so it still has the user
                        // even if onDestroy nulls the static field before the request returns.
                        final UserInfo target = friend;
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    final String result = HttpHelper.getAppApi("Admin/ApplyFriend?userid="
                                            + AccountManager.getCurrentAccount().getUserId() + "&friendid="
                                            + target.getUserId());
                                    // A null or empty reply is ignored silently, with no toast and
                                    // no finish.
                                    if (!TextUtils.isEmpty(result)) {
                                        JSONObject jsonObject = new JSONObject(result);
                                        String options = jsonObject.getString("options");
                                        showToastOnActivity(options);
                                        // Only a true flag changes state. Status 2 sends command
                                        // "0110" with the current nickname, status 1 adds
                                        // target.copy() to the cache and sends "0111", and any
                                        // other status only marks the cache for refresh before
                                        // finishing.
                                        if (jsonObject.getBoolean("flag")) {//注意：如果不是主线程，改变UI要调用：runOnUiThread（）
                                            FriendCache.needsRefresh = true;
                                            int status = jsonObject.getInt("status");
                                            if (status == 2) {
                                                PushService.sendCommand("0110", AccountManager.getCurrentAccount().getUserId(), target.getUserId(), AccountManager.getCurrentAccount().getNickname(), "");
                                            } else if (status == 1) {
                                                FriendCache.addFriend(target.copy());
                                                PushService.sendCommand("0111", AccountManager.getCurrentAccount().getUserId(), target.getUserId(), "", "");
                                            }
                                            // finish is posted with runOnUiThread because this
                                            // code runs on the worker thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Deletes the contact on a worker thread, with no confirmation step before the request is
     * sent.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final UserInfo target = friend;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        final String result = HttpHelper.getAppApi("Admin/DelFriend?userid="
                                + AccountManager.getCurrentAccount().getUserId() + "&friendid=" + target.getUserId());
                        if (!TextUtils.isEmpty(result)) {
                            JSONObject jsonObject = new JSONObject(result);
                            String options = jsonObject.getString("options");
                            boolean flag = jsonObject.getBoolean("flag");
                            showToastOnActivity(options);
                            if (flag) {// 注意：如果不是主线程，改变UI要调用：runOnUiThread（）
                                // On success the local store flag is cleared, the chat session is
                                // removed, the cache entry is dropped and marked for refresh, and
                                // command "0112" is pushed, all before the screen closes.
                                friendDatabase.setFlag(target.getUserId(), false);
                                ChatSessionManager.removeSession(target.getUserId(), false);
                                FriendCache.needsRefresh = true;
                                FriendCache.removeFriend(target.getUserId());

                                PushService.sendCommand("0112", AccountManager.getCurrentAccount().getUserId(), target.getUserId(), "", "");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Result code 5 is set only when the caller passed
                                        // isFromListDetail, so only that caller is told about the
                                        // deletion.
                                        if (isFromListDetail)
                                            setResult(5);
                                        finish();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    };

    @Override
    protected void onDestroy() {
        // Clears the shared field so a later launch without a fresh assignment finishes instead of
        // showing a stale profile.
        friend = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_personal_information);
        // Without a user there is nothing to show, so the activity closes before any views are
        // bound.
        if (friend == null) {
            finish();
        } else {
            isFromListDetail = getIntent().getBooleanExtra("isFromListDetail", false);
            friendDatabase = new MessageStore(this);
            photoLoader = new ImageLoader(this);
            initViews();
            isFriend = FriendCache.hasFriend(friend.getUserId());
            // A display value of 1 hides both action buttons whatever the contact status; other
            // values show "发消息" plus delete for contacts, or only "添加同事" for non-contacts.
            if (friend.getDisplay() == 1) {
                deleteTextView.setVisibility(View.GONE);
                addTextView.setVisibility(View.GONE);
            } else {
                if (isFriend) {
                    addTextView.setText("发消息");
                    deleteTextView.setVisibility(View.VISIBLE);
                } else {
                    addTextView.setText("添加同事");
                    deleteTextView.setVisibility(View.GONE);
                }
            }

            // The extra info section stays hidden in every case.
            infoLayout.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.left_bnt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headPhoto = (ImageView) findViewById(R.id.friend_info_headphoto);
        headPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The gallery opens only when a local copy of the head image exists; the image
                    // is passed as a type 2 message through GalleryActivity's static
                    // currentMessage.
                    if (!TextUtils.isEmpty(friend.getLocalHeadImg())) {
                        CustomServiceMessage message = new CustomServiceMessage();
                        message.setType(2);
                        message.setImageUrl(friend.getHeadImg());
                        message.setLocalPath(friend.getLocalHeadImg());
                        GalleryActivity.currentMessage = message;
                        Intent intent = new Intent(FriendPersinalInformation.this, GalleryActivity.class);
                        // The position extra is passed as the string "1", not as an int.
                        intent.putExtra("position", "1");
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        nicknameText = (TextView) findViewById(R.id.friend_info_nickname);
        nicknameText.setText(friend.getNickname());

        loginNameText = (TextView) findViewById(R.id.friend_info_loginname);
        loginNameText.setText("工作号:" + friend.getAccount());

        addTextView = (TextView) findViewById(R.id.friend_info_add_textview);
        addTextView.setOnClickListener(addClickListener);

        deleteTextView = (TextView) findViewById(R.id.friend_info_delete_textview);
        deleteTextView.setOnClickListener(deleteClickListener);
        infoLayout = (LinearLayout) findViewById(R.id.friend_info_LinearLayout);

        departmentText = (TextView) findViewById(R.id.friend_info_department);

        companyText = (TextView) findViewById(R.id.friend_info_company);

        postText = (TextView) findViewById(R.id.friend_info_post);

    }

    @Override
    protected void onResume() {
        try {
            // The tag is set to the same local path that is passed to loadImage, so
            // photoLoadedCallback accepts the bitmap when it arrives.
            if (!TextUtils.isEmpty(friend.getLocalHeadImg())) {
                headPhoto.setTag(friend.getLocalHeadImg());
                photoLoader.loadImage(headPhoto, "", friend.getLocalHeadImg(), photoLoadedCallback);
            } else {
                // Shows the default avatar until the download finishes and imageLoadListener takes
                // over.
                headPhoto.setImageResource(R.drawable.touxiang);
                ImageUtils.downloadImage(headPhoto, friend.getHeadImg(), imageLoadListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }

    private ImageLoadListener imageLoadListener = new ImageLoadListener() {


        @Override
        public void onVoiceDownloaded(String key) {
        }

        @Override
        public void onVideoThumbnailDownloaded(String key, ImageView imageView) {
        }

        @Override
        public void onImageDownloaded(ImageView imageView, String key) {
            try {
                // The head image is used only when ImageUtils reports that key as the cached file
                // for the head image URL. It is then stored as friend's local path, and also on
                // the FriendCache entry, so later visits load from disk.
                if (ImageUtils.isCached(friend.getHeadImg(), key)) {
                    friend.setLocalHeadImg(key);

                    imageView.setTag(key);
                    photoLoader.loadImage(imageView, "", key, photoLoadedCallback);
                    // The cache entry may be a separate object from friend, as in the add flow, so
                    // its fields are copied over explicitly.
                    UserInfo cachedFriend = FriendCache.findFriend(friend.getUserId());
                    if (cachedFriend != null) {
                        cachedFriend.setLocalHeadImg(friend.getLocalHeadImg());
                        cachedFriend.setHeadImg(friend.getHeadImg());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFileDownloaded(String key) {
        }

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, String key) {
        }
    };
    private ImageLoader.LoadCallback photoLoadedCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... arguments) {
            // arguments[0] is expected to hold the path that was loaded.
            if (imageView == null || bitmap == null)
                return;
            String path = (String) arguments[0];


            // Applies the bitmap only if the view's tag still equals that path, so a late load for
            // an old path cannot overwrite a newer image.
            if (path != null && path.equals((String) imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }


        }
    };
}
