/*
 * Builds the address-book screen: a friend list under a header of shortcut rows (new friends,
 * group chat, notices, local phone contacts, company contacts), with an alphabetic side bar. The
 * constructor inflates the layout, wires the header and list clicks, and binds the cached visible
 * friends. refresh() then re-fetches the notice flags and the company contact, and it fetches the
 * friend list and groups only when they are flagged stale. Network calls run on plain background
 * threads, and their results are applied through the host's runOnUiThread, so the context must be
 * an Activity, and for several paths a MainActivity or BaseActivity. The friends field is both the
 * list given to the adapter and the list the click handler indexes into.
 */
package com.ralnozo.zcgbim.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.contacts.model.ContactInfo;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.customserver.CustomServiceListDetail;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.friend.adapter.FriendListAdapter;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.zcgbim.group.GroupMainActivity;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.notice.NoticeActicity;
import com.ralnozo.zcgbim.contacts.CompanyContactsList;
import com.ralnozo.zcgbim.contacts.LocalPhoneContactsList;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListView extends View {

    /**
     * Inflated with a null root, so it is not attached to this View; whatever shows the screen has
     * to add this view itself.
     */
    public View view;
    private Context context;
    private FriendQuickAlphabeticBar quickBar;
    private ListView contactList;
    private FriendListAdapter adapter;
    private TextView noticeText;
    private TextView newFriendNoticeText;
    private RelativeLayout newFriendLayout;
    private RelativeLayout groupChatLayout;
    private RelativeLayout noticeLayout;
    private RelativeLayout fileTransferLayout;
    /**
     * Backing list for the adapter; it is replaced by FriendCache.getVisibleFriends() in the
     * constructor and after each friend download, and the item click handler maps list positions
     * into it.
     */
    private List<UserInfo> friends = new ArrayList<UserInfo>();

    private RelativeLayout localContactsLayout;

    private LinearLayout companyContactsLayout;
    private ImageView companyHeadPhoto;
    private ImageLoader photoLoader;
    private TextView companyName;
    private TextView departmentName;
    private RelativeLayout companyInfoLayout;
    private RelativeLayout departmentLayout;
    /**
     * Company entry shown in the header; while its company id is empty, refresh() fetches it, and
     * its image path is filled in once the head photo download finishes.
     */
    private ContactInfo companyContact = new ContactInfo();
    /**
     * Tree id of the loaded company contact, passed to CompanyContactsList as "treeID" when the
     * department row is tapped; null until loadCompanyContacts applies an entry.
     */
    private String treeId;
    /**
     * Last known unread flags; kept across calls so the address badge combines both even when only
     * one response had content.
     */
    private boolean newFriendFlag = false;
    private boolean noticeFlag = false;

    /**
     * Receives the result of ImageUtils.downloadImage for the company head photo; only the image
     * callback does anything.
     */
    private ImageLoadListener headPhotoListener = new ImageLoadListener() {
        @Override
        public void onVoiceDownloaded(String path) {
        }

        @Override
        public void onImageDownloaded(ImageView imageView, String imageName) {
            try {
                // Recording the downloaded name lets the next bindCompanyInfo take the stored-path
                // branch instead of downloading again.
                companyContact.setImagePath(imageName);
                // The tag is set before loading so photoLoadCallback accepts the bitmap only while
                // the view still expects this image.
                imageView.setTag(imageName);
                photoLoader.loadImage(imageView, "", imageName, photoLoadCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFileDownloaded(String path) {

        }

        @Override
        public void onHeadPhotoDownloaded(ImageView imageView, String path) {

        }

        @Override
        public void onVideoThumbnailDownloaded(String imageName, ImageView imageView) {

        }
    };

    /**
     * Sets a loaded bitmap only when the first extra argument, read as a path, equals the
     * ImageView's current tag; if the tag changed while loading, the view keeps its image, so a
     * late result cannot overwrite a newer one.
     */
    private ImageLoader.LoadCallback photoLoadCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... args) {
            if (imageView != null && bitmap != null) {
                String path = (String) args[0];
                String tag = (String) imageView.getTag();
                if (path != null && path.equals(tag))
                    imageView.setImageBitmap(bitmap);
            }
        }
    };

    /**
     * initListView must run before setAdapter, because setAdapter uses the quickBar and
     * contactList found there.
     */
    public FriendListView(Context context) {
        super(context);
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.friend_list_view, null);
        photoLoader = new ImageLoader(context);
        initListView();
        friends = FriendCache.getVisibleFriends();
        setAdapter(friends);
    }

    /**
     * Rebinds the current data first, then starts background loads; notices are fetched on every
     * call, the company contact until one is loaded, and friends and groups only when their
     * needsRefresh flags are set.
     */
    public void refresh() {
        refreshAdapter();
        loadCompanyContacts();
        loadNotices();
        if (FriendCache.needsRefresh)
            loadFriends();
        if (GroupManager.needsRefresh) {
            // When groups change, stale group sessions are removed and the custom service entry is
            // shown again on the UI thread; this requires the context to be both a BaseActivity
            // and a MainActivity.
            GroupManager.fetchGroups(new GroupMainActivity.GroupsChangeListener() {
                @Override
                public void onGroupsChanged(boolean groupEmpty) {
                    try {
                        ((BaseActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChatSessionManager.removeStaleGroupSessions(context);
                                ((MainActivity) context).setCustomServiceVisible(true);
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Fetches two read flags one after the other on a worker thread, then applies both on the UI
     * thread: "flag" from the first response drives the new-friend marker, and "flag" from the
     * second drives the notice marker. If either request throws, neither result is applied, since
     * both run before runOnUiThread is called.
     */
    private void loadNotices() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String uri = "Admin/IsReadFlag?uid=" + AccountManager.getCurrentAccount().getUserId();
                    final String json = HttpHelper.getAppApi(uri);
                    uri = "Home/GetGongGaoIsRead?uid=" + AccountManager.getCurrentAccount().getUserId();
                    final String noticeJson = HttpHelper.getAppApi(uri);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The address badge is shown when either flag is true, using the
                            // stored value for any response that was empty.
                            try {
                                // An empty response leaves the matching flag at its previous
                                // value.
                                if (!TextUtils.isEmpty(json)) {
                                    JSONObject jsonObject = new JSONObject(json);
                                    newFriendFlag = jsonObject.getBoolean("flag");
                                    setNewFriendNoticeState(newFriendFlag);
                                }
                                if (!TextUtils.isEmpty(noticeJson)) {
                                    JSONObject jsonObject = new JSONObject(noticeJson);
                                    noticeFlag = jsonObject.getBoolean("flag");
                                    // The count is capped for display: 150 shows "99+", 7 shows
                                    // "7", and 0 or less leaves the text as it was.
                                    if (jsonObject.has("count")) {
                                        int count = jsonObject.getInt("count");
                                        if (count > 99)
                                            noticeText.setText("99+");
                                        else if (count > 0)
                                            noticeText.setText(count + "");
                                    }

                                    // Visibility follows the flag, not the count, so a true flag
                                    // with count 0 shows whatever text was there before.
                                    setNoticeState(noticeFlag);
                                }
                                ((MainActivity) context).setAddressBadgeVisible(newFriendFlag || noticeFlag);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Downloads the full friend list, rebuilds friends from the "options" array, sorts it with
     * UserInfo.NAME_COMPARATOR and stores and saves it through FriendCache. It then clears
     * needsRefresh and rebinds the adapter with the cache's visible subset. An empty response
     * changes nothing and leaves needsRefresh set, so the next refresh() tries again.
     */
    private void loadFriends() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String uri = "Admin/GetFrindsList?userid=" + AccountManager.getCurrentAccount().getUserId();
                    final String json = HttpHelper.getAppApi(uri);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!TextUtils.isEmpty(json)) {
                                    JSONObject jsonObject = new JSONObject(json);
                                    JSONArray options = jsonObject.getJSONArray("options");
                                    friends.clear();
                                    for (int i = 0; i < options.length(); i++) {
                                        JSONObject item = options.getJSONObject(i);
                                        UserInfo info = new UserInfo();
                                        info.setUserId(item.getString("FriendID"));
                                        info.setHeadImg(item.getString("FHeadImg"));
                                        info.setNickname(item.getString("FNickName"));
                                        info.setRemark(item.getString("Remark"));
                                        info.setAccount(item.getString("Account"));
                                        // The sort key comes from the nickname, not the remark; a
                                        // nickname starting with "a" gets "A".
                                        info.setSortKey(getSortLetter(item.getString("FNickName")));
                                        info.setSignature(item.getString("Signature"));
                                        info.setDisplay(item.optInt("Display"));
                                        friends.add(info);
                                    }
                                    // The list handed to the cache and saved is the sorted one.
                                    Collections.sort(friends, UserInfo.NAME_COMPARATOR);
                                    FriendCache.setFriends(friends);
                                    FriendCache.saveFriends(context);
                                    // Cleared here, after the cache is replaced, so refresh()
                                    // stops re-fetching until the flag is set again.
                                    FriendCache.needsRefresh = false;
                                    // The visible subset replaces friends, so the list shown and
                                    // indexed by clicks is what getVisibleFriends returns, not the
                                    // full download.
                                    friends = FriendCache.getVisibleFriends();
                                    setAdapter(friends);

                                    // Session cleanup and the custom service refresh run only
                                    // after a non-empty download has been applied.
                                    ChatSessionManager.removeNonFriendSessions(context);
                                    ((MainActivity) context).refreshCustomService();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows or hides the notice count; exceptions, such as a view that was not found, are printed
     * and ignored.
     */
    public void setNoticeState(boolean isShow) {
        try {
            if (isShow) {
                noticeText.setVisibility(VISIBLE);
            } else {
                noticeText.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as setNoticeState, but for the new-friend marker.
     */
    public void setNewFriendNoticeState(boolean isShow) {
        try {
            if (isShow) {
                newFriendNoticeText.setVisibility(VISIBLE);
            } else {
                newFriendNoticeText.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the header rows and wires their clicks; the friend zone row gets an empty handler
     * and is hidden, and the company block stays hidden until loadCompanyContacts applies an
     * entry.
     */
    private void initHeader(View headView) {
        noticeText = (TextView) headView.findViewById(R.id.notice_text);
        newFriendNoticeText = (TextView) headView.findViewById(R.id.new_friend_notice_text);
        RelativeLayout friendZoneLayout = (RelativeLayout) headView.findViewById(R.id.friend_zone_relativeLayout);
        friendZoneLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        friendZoneLayout.setVisibility(GONE);

        localContactsLayout = (RelativeLayout) headView.findViewById(R.id.local_phone_contacts_relativeLayout);
        localContactsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LocalPhoneContactsList.class);
                context.startActivity(intent);
            }
        });

        companyContactsLayout = (LinearLayout) headView.findViewById(R.id.company_contacts_relativelayout);
        companyContactsLayout.setVisibility(GONE);

        companyHeadPhoto = (ImageView) headView.findViewById(R.id.company_info_headphoto);
        companyName = (TextView) headView.findViewById(R.id.company_info_name);
        departmentName = (TextView) headView.findViewById(R.id.company_department_name);
        companyInfoLayout = (RelativeLayout) headView.findViewById(R.id.company_info_relativeLayout);
        departmentLayout = (RelativeLayout) headView.findViewById(R.id.company_department_relativeLayout);
        departmentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(context, CompanyContactsList.class);
                    // Both extras come from the last loaded company contact; before any load,
                    // treeID is null and pcid is whatever a fresh ContactInfo returns.
                    intent.putExtra("treeID", treeId);
                    intent.putExtra("pcid", companyContact.getPcid());
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must run before setAdapter and loadNotices, which use the views found here.
     */
    private void initListView() {
        contactList = (ListView) view.findViewById(R.id.contact_list);
        quickBar = (FriendQuickAlphabeticBar) view.findViewById(R.id.fast_scroller);
        View headView = LayoutInflater.from(context).inflate(R.layout.friend_list_head, null);
        initHeader(headView);
        // The header takes list position 0, so friend rows start at position 1.
        contactList.addHeaderView(headView);
        //绑定listview的监听
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position is shifted by one for the header, so tapping the first friend
                    // row gives position 1 and index 0; when that entry has item type 1, the entry
                    // at the unshifted position is used instead.
                    UserInfo userInfo = friends.get(position - 1);
                    if (userInfo.getItemType() == 1)
                        userInfo = friends.get(position);
                    // The current user's own entry, which setAdapter inserts when absent, opens
                    // the file transfer chat with the user's own id as the peer; the id must parse
                    // as an Integer, or the exception is caught and nothing opens.
                    if (TextUtils.equals(userInfo.getUserId(), AccountManager.getCurrentAccount().getUserId())) {
                        // go to file trans service
                        Intent intent = new Intent(context, CustomServiceListDetail.class);
                        intent.putExtra("isGroupChat", false);
                        intent.putExtra("userid", Integer.valueOf(AccountManager.getCurrentAccount().getUserId()));
                        intent.putExtra("toNickName", getResources().getString(R.string.file_transfer));
                        context.startActivity(intent);
                    } else
                        openFriendInfo(userInfo.getUserId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        newFriendLayout = (RelativeLayout) headView.findViewById(R.id.friend_new_relativeLayout);
        newFriendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opening new-friend requests also hides the address badge without changing
                    // newFriendFlag, so the next loadNotices can show it again.
                    Intent intent = new Intent(context, FriendNewActivity.class);
                    context.startActivity(intent);
                    ((MainActivity) context).setAddressBadgeVisible(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        groupChatLayout = (RelativeLayout) headView.findViewById(R.id.group_chat_relativeLayout);
        groupChatLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(context, GroupMainActivity.class);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        noticeLayout = (RelativeLayout) headView.findViewById(R.id.notice_relativeLayout);
        noticeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NoticeActicity.class);
                context.startActivity(intent);
            }
        });
        fileTransferLayout = (RelativeLayout) headView.findViewById(R.id.file_transfer_relativeLayout);
        // This row stays hidden; the same chat is reached through the user's own entry in the
        // list.
        fileTransferLayout.setVisibility(GONE);
        fileTransferLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CustomServiceListDetail.class);
                intent.putExtra("isGroupChat", false);
                intent.putExtra("userid", Integer.valueOf(AccountManager.getCurrentAccount().getUserId()));
                intent.putExtra("toNickName", getResources().getString(R.string.file_transfer));
                context.startActivity(intent);
            }
        });
    }

    /**
     * Makes sure the list holds an entry for the current account, built from the account's copy()
     * with the file transfer nickname, and re-sorts the list after adding it. It then binds the
     * alphabetic bar to the list and sets a new FriendListAdapter. The list passed in is modified
     * in place.
     */
    private void setAdapter(List<UserInfo> friendList) {
        try {
            // insert fake friend -- file trans service
            boolean hasTranService = false;
            // Linear scan by user id that stops at the first match; an empty list always gets the
            // entry.
            for (int i = 0; i < friendList.size(); i++) {
                if (TextUtils.equals(friendList.get(i).getUserId(), AccountManager.getCurrentAccount().getUserId())) {
                    hasTranService = true;
                    break;
                }
            }
            if (!hasTranService) {
                UserInfo transInfo = AccountManager.getCurrentAccount().copy();
                transInfo.setNickname("文件传输助手");
                friendList.add(transInfo);
                Collections.sort(friendList, UserInfo.NAME_COMPARATOR);
            }
            // The bar is bound to the list and its hint view on every call, because each call
            // builds a new adapter.
            quickBar.setHintView((TextView) view.findViewById(R.id.fast_position));
            quickBar.setListView(contactList);
            quickBar.setHight(quickBar.getHeight());
            quickBar.setVisibility(VISIBLE);
            adapter = new FriendListAdapter(context, friendList, quickBar);
            contactList.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws from the existing adapter's data without rebuilding it, and does nothing while no
     * adapter exists.
     */
    private void refreshAdapter() {
        try {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns the upper-case pinyin initial of the name, or "#" when there is none
    private String getSortLetter(String name) {
        try {
            if (name == null) {
                return "#";
            }
            if (name.trim().length() == 0) {
                return "#";
            }
            // Only the first non-blank character counts: leading spaces are trimmed, so "  abc"
            // yields 'a'.
            char firstChar = name.trim().substring(0, 1).charAt(0);
            HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
            defaultFormat
                    .setCaseType(HanyuPinyinCaseType.LOWERCASE);
            defaultFormat
                    .setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            defaultFormat
                    .setVCharType(HanyuPinyinVCharType.WITH_V);
            String[] stringBuffer = null;
            try {
                // For a Chinese character, the first pinyin reading replaces it, lowercase and
                // without tone, so 王 gives "wang" and then 'w'; for other characters the call
                // returns null and the character is kept.
                stringBuffer = PinyinHelper.toHanyuPinyinStringArray(firstChar,
                        defaultFormat);
                if (stringBuffer != null) {
                    firstChar = stringBuffer[0].charAt(0);
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            // Only a Latin letter survives: 'w' becomes "W", while a digit, a symbol or a
            // character without pinyin falls back to "#".
            Pattern pattern = Pattern.compile("^[A-Za-z]+$");
            if (pattern.matcher(firstChar + "").matches()) {
                return (firstChar + "").toUpperCase();
            } else {
                return "#";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "#";
    }

    /**
     * Posts to the UI thread because loadCompanyContacts calls this from its worker thread.
     */
    private void setCompanyVisible(final boolean isShow) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isShow)
                        companyContactsLayout.setVisibility(VISIBLE);
                    else
                        companyContactsLayout.setVisibility(GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the company contact only while companyContact has no company id, so once an entry
     * with an id is loaded, later refresh() calls skip the request. Each item in "options"
     * replaces companyContact and updates the header, so with several items the last one stays
     * shown. Parsing happens on the worker thread, while view updates are posted to the UI thread.
     */
    private void loadCompanyContacts() {

        if (TextUtils.isEmpty(companyContact.getCompanyId())) {
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        String uri = "admin/GetContactsList?tid=0&uid=" + AccountManager.getCurrentAccount().getUserId();
                        final String json = HttpHelper.getAppApi(uri);

                        if (!TextUtils.isEmpty(json)) {
                            JSONObject jsonObject = new JSONObject(json);
                            JSONArray options = jsonObject.getJSONArray("options");
                            for (int i = 0; i < options.length(); i++) {
                                JSONObject item = options.getJSONObject(i);
                                ContactInfo contact = new ContactInfo();
                                contact.setCompany(item.getString("Company"));
                                contact.setDepartName(item.getString("DepartName"));
                                contact.setFixed(item.getString("Fixed"));
                                contact.setId(item.getString("ID"));
                                contact.setMail(item.getString("Mail"));
                                contact.setNickName(item.getString("NickName"));
                                contact.setPhone(item.getString("Phone"));
                                contact.setPosition(item.getString("Position"));
                                contact.setImg(item.getString("Img"));
                                contact.setSubdate(item.getString("Subdate"));
                                // The get* fields are required: a missing or mistyped value throws
                                // and ends the loop, leaving earlier items applied, while the opt*
                                // fields default to an empty string.
                                contact.setUserId(item.getInt("UserId"));
                                contact.setCou(item.getInt("Cou"));
                                contact.setRemark(item.optString("Remark"));
                                contact.setDepartId(item.optString("DepartID"));
                                contact.setAreaId(item.optString("areaid"));
                                contact.setPcid(item.optString("pcid"));
                                companyContact = contact;
                                treeId = contact.getTreeId();
                                bindCompanyInfo();
                                setCompanyVisible(true);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

    /**
     * Shows the company name, department and head photo; with a stored image path the photo loads
     * through photoLoader, and without one a default image is shown and a download starts whose
     * listener stores the path and then loads it.
     */
    private void bindCompanyInfo() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    companyName.setText(companyContact.getCompanyName());
                    departmentName.setText(companyContact.getDepartmentName());
                    if (!TextUtils.isEmpty(companyContact.getImagePath())) {
                        // The tag must equal the path for photoLoadCallback to apply the bitmap.
                        companyHeadPhoto.setTag(companyContact.getImagePath());
                        photoLoader.loadImage(companyHeadPhoto, "", companyContact.getImagePath(), photoLoadCallback);
                    } else {
                        companyHeadPhoto.setImageResource(R.drawable.im_default_image);
                        ImageUtils.downloadImage(companyHeadPhoto, companyContact.getImageName(), headPhotoListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Guards openFriendInfo so that taps made while a profile request is running are ignored; it
     * is read on the UI thread and reset on the worker thread.
     */
    private boolean loadingInfo = false;

    /**
     * Fetches the profile for userId on a worker thread, builds a UserInfo from "options", and
     * opens FriendPersinalInformation on the UI thread, handing the profile over through its
     * static friend field. Nothing opens if the response is empty or "options" is null.
     */
    private void openFriendInfo(final String userId) {
        if (!loadingInfo) {
            loadingInfo = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String uri = "Admin/GetInfo?userid=" + userId;
                        String content = HttpHelper.getAppApi(uri);
                        if (!TextUtils.isEmpty(content)) {
                            JSONObject jsonObject = new JSONObject(content);
                            if (!jsonObject.isNull("options")) {
                                JSONObject json = jsonObject.getJSONObject("options");
                                final UserInfo userInfo = new UserInfo();
                                userInfo.setGender(json.getInt("Gender"));
                                userInfo.setHeadImg(json.getString("HeadImg"));
                                userInfo.setUserId(json.getString("ID"));
                                userInfo.setAccount(json.getString("Account"));
                                userInfo.setNickname(json.getString("NickName"));
                                userInfo.setRemark(json.getString("Remark"));
                                userInfo.setDisplay(json.optInt("Display"));
                                userInfo.setSignature(json.getString("Signature"));
                                ((BaseActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The static field is set before startActivity so the
                                        // profile is in place when the new screen starts.
                                        FriendPersinalInformation.friend = userInfo;
                                        Intent intent = new Intent(context, FriendPersinalInformation.class);
                                        ((BaseActivity) context).startActivity(intent);
                                    }
                                });

                            }
                        }
                        // The flag is cleared as soon as the request finishes, even before the
                        // posted screen start runs, and also on any exception, so a failed request
                        // does not block later taps.
                        loadingInfo = false;
                    } catch (Exception e) {
                        loadingInfo = false;
                        e.printStackTrace();
                    }

                }
            }).start();
        }

    }

}
