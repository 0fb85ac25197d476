/*
 * The profile screen. It shows the current account's head photo, nickname and signature, and sends
 * taps on its rows and header buttons to other screens. onCreate wires the listeners once, while
 * onResume re-reads the account every time the screen returns. The head photo comes from a cached
 * local file or is downloaded, and a tag check lets only the latest image reach the view. A header
 * popup offers add friend, group, chat and QR scan. onActivityResult handles a scan on a worker
 * thread, either opening a friend's profile or confirming a login token with the server.
 */
package com.ralnozo.zcgbim.personal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.karics.library.zxing.android.CaptureActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.PCLoginActivity;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AppUpdater;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.customserver.allchat.MultAllSelectMemberActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.friend.FriendAddActivity;
import com.ralnozo.zcgbim.friend.FriendPersinalInformation;
import com.ralnozo.zcgbim.group.GroupSelectListActivity;
import com.ralnozo.zcgbim.group.assistant.GroupAssistantListActivity;
import com.ralnozo.zcgbim.personal.clouddisk.CloudDiskActivity;
import com.ralnozo.zcgbim.personal.collection.CollectionActivity;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.schedule.activity.ScheduleMainActivity;
import com.ralnozo.zcgbim.search.SearchMainActivity;
import com.ralnozo.zcgbim.utils.ChatPermission;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.webView.WebViewActivity;

import org.json.JSONObject;

public class PersonalActivity extends BaseActivity {

    private ImageView headPhoto;
    private TextView nicknameView;
    private TextView signatureView;

    private RelativeLayout wordLayout;
    private RelativeLayout collectionLayout;
    private RelativeLayout cloudDiskLayout;
    private RelativeLayout settingLayout;
    private RelativeLayout updateLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout introduceLayout;
    private RelativeLayout assistantLayout;

    private RelativeLayout infoLayout;
    private ImageView rightButton;
    private ImageView searchButton;
    private ImageView scheduleButton;
    //头部扫一扫按钮菜单部分
    private TextView addFriendView;
    private TextView groupChatView;
    private TextView scanView;
    private TextView chatView;
    /**
     * Snapshot of the current account. onResume reloads it, and photoCallback updates its local
     * head image path after a download.
     */
    private UserInfo account;

    //加载头像
    private ImageLoader photoLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_main_layout);
        account = AccountManager.getCurrentAccount();
        // This must exist before onResume runs, because onResume loads the head photo through it.
        photoLoader = new ImageLoader(this);
        initViews();
    }

    private void initViews() {
        rightButton = (ImageView) findViewById(R.id.btn_right);
        // Opens the popup menu anchored to the tapped button.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMorePopup(v);
            }
        });

        searchButton = (ImageView) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SearchMainActivity.class);
                startActivity(intent);
            }
        });
        scheduleButton = (ImageView) findViewById(R.id.btn_schedule);
        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ScheduleMainActivity.class);
                startActivity(intent);
            }
        });
        //消息助手
        assistantLayout = (RelativeLayout) findViewById(R.id.personal_main_assistant_relativeLayout);
        assistantLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), GroupAssistantListActivity.class);
                startActivity(intent);
            }
        });

        infoLayout = (RelativeLayout) findViewById(R.id.personal_main_info_relativeLayout);
        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PersonalInformationSetting.class);
                startActivity(intent);
            }
        });
        headPhoto = (ImageView) findViewById(R.id.personal_main_headphoto);
        nicknameView = (TextView) findViewById(R.id.personal_main_nickname);
        signatureView = (TextView) findViewById(R.id.personal_main_signature);

        wordLayout = (RelativeLayout) findViewById(R.id.personal_main_word_relativeLayout);
        collectionLayout = (RelativeLayout) findViewById(R.id.personal_main_collection_relativeLayout);
        collectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CollectionActivity.class);
                startActivity(intent);
            }
        });
        cloudDiskLayout = (RelativeLayout) findViewById(R.id.personal_main_cloud_disk_relativeLayout);
        cloudDiskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CloudDiskActivity.class);
                startActivity(intent);

            }
        });
        settingLayout = (RelativeLayout) findViewById(R.id.personal_main_setting_relativeLayout);
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PersonalMainSetting.class);
                startActivity(intent);
            }
        });
        updateLayout = (RelativeLayout) findViewById(R.id.personal_main_update_relativeLayout);
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new updater is built on each tap, so every tap runs a fresh update check.
                AppUpdater updater = new AppUpdater(getApplicationContext());
                updater.checkUpdateShowLatest();
            }
        });
        aboutLayout = (RelativeLayout) findViewById(R.id.personal_main_about_relativeLayout);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("title", "关于系统");
                // The server base comes from the zcgbim.server system property, or a fixed default
                // when the property is unset, and the page path comes from string resources.
                intent.putExtra("url", System.getProperty("zcgbim.server", "http://backend.example/") + getResources().getString(R.string.about_us_url));
                startActivity(intent);
            }
        });
        shareLayout = (RelativeLayout) findViewById(R.id.personal_main_share_relativeLayout);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared as plain text; any app that handles ACTION_SEND with text/plain can
                // receive it. The download link is appended from resources.
                String share_content = "\"驻乡村干部\"由示例机构建设，示例企业承建的一款驻村过程管控沟通协同办公平台。 \n\"驻乡村干部\"下载安装地址:\n"+getResources().getString(R.string.download_url);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, share_content);
                intent.setType("text/plain");
                startActivity(intent);
            }
        });
        introduceLayout = (RelativeLayout) findViewById(R.id.personal_main_introduce_relativeLayout);
        introduceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("title", "使用手册");
                intent.putExtra("url", System.getProperty("zcgbim.server", "http://backend.example/") + getResources().getString(R.string.introduce_url));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Re-read on every resume so that profile changes made on other screens appear when
            // the user returns.
            account = AccountManager.getCurrentAccount();
            // The local file is used only when a path is stored and ImageUtils reports it cached
            // for the current remote URL. Otherwise the default picture shows while the image
            // downloads, and photoCallback then loads the result.
            if (!TextUtils.isEmpty(account.getLocalHeadImg()) && ImageUtils.isCached(account.getHeadImg(), account.getLocalHeadImg())) {
                // The tag holds the path being loaded. photoListener compares it with the path
                // passed back and drops any bitmap that does not match.
                headPhoto.setTag(account.getLocalHeadImg());
                photoLoader.loadImage(headPhoto, "", account.getLocalHeadImg(), photoListener);
            } else {
                headPhoto.setImageResource(R.drawable.touxiang);
                ImageUtils.downloadImage(headPhoto, account.getHeadImg(), photoCallback);
            }
            // TextUtils.isEmpty covers both null and empty, so either case shows the placeholder
            // text.
            if (TextUtils.isEmpty(account.getSignature())) {
                signatureView.setText("编辑签名");
            } else {
                signatureView.setText(account.getSignature());
            }
            if (TextUtils.isEmpty(account.getNickname())) {
                nicknameView.setText("名称");
            } else {
                nicknameView.setText(account.getNickname());
            }

        } catch (Exception e) {
            // Any failure, such as a null account, is logged and leaves the views as they were.
            e.printStackTrace();
        }
    }

    /**
     * NewApi is suppressed because the four-argument showAsDropDown used below exists only from
     * API 19.
     */
    @SuppressLint("NewApi")
    private void showMorePopup(View anchorView) {
        // The view is inflated fresh on each call, so every popup gets new listeners bound to its
        // own popupWindow instance.
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_window_more, null);

        // The true argument makes the popup focusable, so it takes key events such as back.
        final PopupWindow popupWindow = new PopupWindow(popupView,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        addFriendView = (TextView) popupView.findViewById(R.id.main_top_add_friend);
        // Unlike chat and scan, the add-friend and group entries leave the popup open after
        // launching their screens.
        addFriendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FriendAddActivity.class);
                startActivity(intent);
            }
        });
        groupChatView = (TextView) popupView.findViewById(R.id.main_top_group_chat);
        groupChatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), GroupSelectListActivity.class);
                startActivity(intent);
            }
        });

        chatView = (TextView) popupView.findViewById(R.id.main_top_chat);
        chatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Without the permission, this only requests it and keeps the popup open. The
                    // member-selection screen opens, with isAudioChat set to false, only once the
                    // permission is granted.
                    if (!ChatPermission.isGranted(getApplicationContext())) {
                        ChatPermission.requestPermission(getApplicationContext());
                    } else {
                        Intent intent = new Intent(getApplicationContext(), MultAllSelectMemberActivity.class);
                        intent.putExtra("isAudioChat", false);
                        startActivity(intent);

                        popupWindow.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        scanView = (TextView) popupView.findViewById(R.id.main_top_group_sao);
        scanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the scanner starts, so it is gone when the scanner
                // returns.
                popupWindow.dismiss();
                //启动二维码扫码
                Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
                // Request code 0 marks a scan result in onActivityResult; code 1 is used for the
                // login screen.
                startActivityForResult(intent, 0);

            }
        });

        popupWindow.setTouchable(true);//设置PopupWindow可触摸
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("popup_touch", "onTouch : ");
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦住后,popWindow就不会对touch事件进行处理的话,这造成popupwindow无法dismiss
                // 拦住后，本Activity可以收到ACTION_OUTSIDE事件

            }
        });

        // 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // A negative x offset moves the popup left of the anchor's left edge, by 120 dp converted
        // to pixels.
        int xoff = -AppUtils.dpToPx(this, 120.0F);
        popupWindow.showAsDropDown(anchorView, xoff, 0, Gravity.BOTTOM);
    }

    /**
     * Only onImageDownloaded acts. It stores the returned path as the account's local head image,
     * so that the next onResume can take the cached branch, and then loads that path into the
     * view.
     */
    private ImageLoadListener photoCallback = new ImageLoadListener() {
        @Override
        public void onVoiceDownloaded(String key) {

        }

        @Override
        public void onFileDownloaded(String key) {

        }

        @Override
        public void onImageDownloaded(ImageView imageView, String imageUrl) {

            try {
                account.setLocalHeadImg(imageUrl);
                // The tag is set before loading so that photoListener accepts this path's bitmap.
                imageView.setTag(imageUrl);
                photoLoader.loadImage(imageView, "", imageUrl, photoListener);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onVideoThumbnailDownloaded(String key, ImageView imageView) {

        }

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, String imageUrl) {
        }
    };

    /**
     * Drops a bitmap when the path in the first extra parameter no longer matches the view's tag,
     * so a slow earlier load cannot overwrite a newer one.
     */
    private ImageLoader.LoadCallback photoListener = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
            if (imageView != null && bitmap != null) {
                String url = (String) params[0];
                if (url == null || !url.equals((String) imageView.getTag())) {
                    return;
                }
                imageView.setImageBitmap(bitmap);
            }
        }
    };

    /**
     * Only request 0 with RESULT_OK and non-null data is handled here. Other results, including
     * request 1 from the login screen, just reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 扫描二维码/条码回传
        if (requestCode == 0 && resultCode == android.app.Activity.RESULT_OK) {
            if (data != null) {

                // The scanned text is tried first as a JSON friend code and then as a login token.
                final String codedContent = data.getStringExtra("codedContent");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //判断是否是加好友二维码
                        try {

                            // Text that is not JSON throws here, and the failure is logged. Both
                            // that case and a JSON object whose type is not addfriend fall through
                            // to the token path below.
                            final JSONObject jObject = new JSONObject(codedContent);
                            String type = jObject.optString("type");
                            String value = jObject.optString("value");
                            if (TextUtils.equals(type, "addfriend")) {
                                // The account is fetched here on the worker thread. The result
                                // reaches the profile screen through its static friend field,
                                // which is set just before the launch.
                                final UserInfo userInfo = PushService.fetchAccount(value);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FriendPersinalInformation.friend = userInfo;
                                        Intent intent = new Intent(getApplicationContext(), FriendPersinalInformation.class);
                                        startActivity(intent);
                                    }
                                });

                                // Returning here skips the token path once a friend code is
                                // recognised.
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        try {
                            // The token is URL-encoded so that any characters in the scanned text
                            // survive in the query string.
                            String encodedToken = java.net.URLEncoder.encode(codedContent, "UTF-8");
                            String _response = HttpHelper.getApi("Home/SelectQRCodeByToken?token=" + encodedToken);
                            JSONObject jObject = new JSONObject(_response);
                            // A false flag sends the user to the invalid-code toast without a
                            // second request.
                            boolean isValid = jObject.getBoolean("flag");
                            if (isValid) {
                                JSONObject model = jObject.getJSONObject("model");
                                String userID = "" + AccountManager.getCurrentAccount().getUserId();
                                // Only status 0 is accepted. A token already updated below to
                                // status 1 reads as 1 on a second scan and is reported invalid.
                                int status = model.getInt("status");
                                if (status != 0) {
                                    showToast("二维码无效");

                                    return;

                                }
                                //调用一个接口，设置登录，登录成功之后才算有效

                                _response = HttpHelper.getApi("Home/UpdQRCodeByToken?token=" + encodedToken
                                        + "&userid=" + userID + "&status=1");
                                // The second call records this user's id against the token with
                                // status 1. The login screen opens only when that call reports
                                // success.
                                jObject = new JSONObject(_response);
                                if (jObject.getBoolean("flag")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Intent intent = new Intent(getApplicationContext(), PCLoginActivity.class);
                                            intent.putExtra("token", codedContent);
                                            startActivityForResult(intent, 1);

                                        }
                                    });


                                } else {

                                    showToast("登录失败");

                                    return;

                                }


                            } else {
                                showToast("二维码无效");

                                return;

                            }
                        } catch (Exception e) {
                            // Any network or parse error in the token path, including a response
                            // that is not JSON, ends in the login-failed toast.
                            e.printStackTrace();
                            showToast("登录失败");
                        }

                    }
                }).start();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The toast is posted to the UI thread so that the worker thread in onActivityResult can call
     * this method directly.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast toast = null;
                toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                toast.show();


            }
        });


    }
}
