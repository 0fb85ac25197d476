package com.ralnozo.zcgbim.schedule.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.group.GroupAvatarLoader;
import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.utils.ImageUtils;

/**
 * 文字提醒详情（语音提醒见 DingDetailRadioNewActivity）：发送时间、内容、接收人头像；打开即标记已读，
 * 接收人一栏进入阅读情况，发送者可编辑（修改后返回 1000 刷新列表）
 */
public class DingDetailNewActivity extends BaseActivity implements OnClickListener {
    protected ScheduleBaseInfo dingBean;
    private TextView editButton;
    private TextView dateText;
    private TextView contentText;
    private LinearLayout headPhotoLayout;
    private ImageLoader imageLoader;
    private MemberAvatarCallback memberAvatarCallback = new MemberAvatarCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ding_detail);
        ScheduleSelectListActivity.selectedMembers.clear();
        imageLoader = new ImageLoader(this);
        initViews();
        initData();
    }

    private void initViews() {
        headPhotoLayout = (LinearLayout) findViewById(R.id.select_headphoto_linearLayout);
        editButton = (TextView) findViewById(R.id.btn_search);
        TextView titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText("文字提醒");
        titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        findViewById(R.id.btn_left).setOnClickListener(this);
        dateText = (TextView) findViewById(R.id.tv_detail_date);
        contentText = (TextView) findViewById(R.id.tv_detail_content);
        findViewById(R.id.ding_select_personal_relativeLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DingDetailNewActivity.this, DingUnreadMemberListActivity.class);
                intent.putExtra("id", dingBean.getId());
                startActivity(intent);
            }
        });
    }

    /** 提醒来自 Intent 的 bean；isRecycle 为回收站中的提醒（不可编辑） */
    protected boolean loadBean() {
        Bundle bundle = getIntent().getExtras();
        dingBean = (ScheduleBaseInfo) bundle.getSerializable("bean");
        return bundle.getBoolean("isRecycle");
    }

    private void initData() {
        boolean isRecycle = loadBean();
        dateText.setText(dingBean.getSenderUser().getNickname() + "  " + dingBean.getTimingSendTime());
        contentText.setText(dingBean.getContent());
        if (!isRecycle && TextUtils.equals(dingBean.getSenderUser().getUserId(), AccountManager.getCurrentAccount().getUserId())) {
            editButton.setText("编辑");
            editButton.setOnClickListener(this);
        }
        ScheduleSelectListActivity.selectedMembers.addAll(dingBean.getReceivesUsers());
        refreshMemberAvatars();
        markAsRead();
    }

    private void markAsRead() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpHelper.getAppApi("Ding/DoUpdDingUserIsRead?id=" + dingBean.getId()
                        + "&userid=" + AccountManager.getCurrentAccount().getUserId());
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_left) {
            finish();
        } else if (view.getId() == R.id.btn_search) {
            Intent intent = new Intent(this, DingEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("bean", dingBean);
            intent.putExtras(bundle);
            startActivityForResult(intent, 101);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            dingBean = (ScheduleBaseInfo) data.getExtras().getSerializable("bean");
            contentText.setText(dingBean.getContent());
            ScheduleSelectListActivity.selectedMembers.clear();
            ScheduleSelectListActivity.selectedMembers.addAll(dingBean.getReceivesUsers());
            refreshMemberAvatars();
            onDingChanged();
        }
    }

    /** 修改成功后：提醒列表据结果码 1000 重新加载 */
    protected void onDingChanged() {
        setResult(1000);
    }

    @Override
    public void finish() {
        super.finish();
        ScheduleSelectListActivity.selectedMembers.clear();
    }

    /** 前三个接收人的头像和总人数 */
    private void refreshMemberAvatars() {
        headPhotoLayout.removeAllViews();
        int size = AppUtils.dpToPx(this, 40.0F);
        for (int i = 0; i < ScheduleSelectListActivity.selectedMembers.size() && i < 3; i++) {
            UserInfo member = ScheduleSelectListActivity.selectedMembers.get(i);
            ImageView avatar = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = AppUtils.dpToPx(this, 10.0F);
            avatar.setLayoutParams(params);
            headPhotoLayout.addView(avatar);
            if (!TextUtils.isEmpty(member.getLocalHeadImg()) && ImageUtils.isCached(member.getHeadImg(), member.getLocalHeadImg())) {
                avatar.setTag(member.getLocalHeadImg());
                imageLoader.loadImage(avatar, "", member.getLocalHeadImg(), imageLoadCallback);
            } else {
                avatar.setImageResource(R.drawable.touxiang);
                if (!TextUtils.isEmpty(member.getHeadImg())) {
                    ImageUtils.loadAvatar(avatar, member.getHeadImg(), memberAvatarCallback);
                }
            }
        }
        TextView countText = new TextView(this);
        countText.setText(ScheduleSelectListActivity.selectedMembers.size() + "人");
        countText.setTextColor(getResources().getColor(R.color.black));
        countText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = AppUtils.dpToPx(this, 10.0F);
        countText.setLayoutParams(params);
        headPhotoLayout.addView(countText);
    }

    public class MemberAvatarCallback extends GroupAvatarLoader {
        @Override
        public void loadAvatar(String url, ImageView view, String localPath) {
            for (UserInfo member : ScheduleSelectListActivity.selectedMembers) {
                if (member.getHeadImg().equals(url) && ImageUtils.isCached(url, localPath)) {
                    member.setLocalHeadImg(localPath);
                    view.setTag(localPath);
                    imageLoader.loadImage(view, "", localPath, imageLoadCallback);
                }
            }
        }
    }

    private ImageLoader.LoadCallback imageLoadCallback = new ImageLoader.LoadCallback() {
        @Override
        public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... args) {
            if (imageView != null && bitmap != null && args[0] != null && args[0].equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    };
}
