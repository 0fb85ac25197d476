/*
 * Shows the user's recycle list and lets entries be deleted (state=2) or recovered (state=0)
 * through the same DoDelDingInfo endpoint. Loading, single-item actions and batch actions each
 * send a request on a new thread, then apply the JSON reply on the UI thread through
 * runOnUiThread. A long press opens RecycleDialog, whose callbacks call deleteItem or recoverItem;
 * restoreSelected and deleteSelected handle checked items in bulk. items backs
 * ScheduleChoiceAdapter, and each change ends in refreshList to update the adapter and the empty
 * image. The context must be an Activity, and success paths cast it to BaseActivity and
 * ScheduleMainActivity.
 */
package com.ralnozo.zcgbim.schedule.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.schedule.activity.DingDetailNewActivity;
import com.ralnozo.zcgbim.schedule.activity.DingDetailRadioNewActivity;
import com.ralnozo.zcgbim.schedule.activity.ScheduleMainActivity;
import com.ralnozo.zcgbim.schedule.adapter.ScheduleChoiceAdapter;
import com.ralnozo.zcgbim.schedule.dialog.RecycleActionListener;
import com.ralnozo.zcgbim.schedule.dialog.RecycleDialog;
import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DingRecycleView extends View{
    private Context  context;
    private ListView recycleList;
    private ImageView emptyImg;
    /**
     * Backing data given to the adapter on the first refreshList. getLists returns this same list
     * object, and addItem and updateItem change it directly.
     */
    private List<ScheduleBaseInfo> items = new ArrayList<>();
    /**
     * Null until the first refreshList; setVisibleCheckBox and clearSelection do nothing while it
     * is null.
     */
    private ScheduleChoiceAdapter adapter;
    /**
     * Position of the latest long press; the one-argument deleteItem and recoverItem pass it on.
     */
    private int selectedPosition = 0;
    public View rootView;

    /**
     * initViews runs before loadRecycleList, so recycleList and emptyImg exist when the first
     * reply reaches refreshList.
     */
    public DingRecycleView(Context context) {
        super(context);
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.view_recycle,null);
        initViews();
        loadRecycleList();
    }

    private void initViews() {
        recycleList = (ListView) rootView.findViewById(R.id.view_recycle_listView);
        emptyImg = (ImageView) rootView.findViewById(R.id.view_recycle_img);
        recycleList.setOnItemClickListener(itemClickListener);
        recycleList.setOnItemLongClickListener(itemLongClickListener);
    }


    /**
     * While the adapter's static check box mode is on, a tap only toggles selection. Otherwise
     * flag "0100" or "0101" opens the matching detail screen with the item under "bean" and
     * isRecycle true.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ScheduleBaseInfo info = items.get(position);
            if(ScheduleChoiceAdapter.showCheckBox){
                info.setSelected(!info.getSelected());
                adapter.notifyDataSetChanged();
            }else {
                Intent  intent   =   null;
                if(info.getFlags().equals("0100")){ //普通叮叮
                    adapter.clearSelection();
                    intent          =   new Intent(context, DingDetailNewActivity.class);
                    Bundle  bundle   =   new Bundle();
                    bundle.putSerializable("bean", info);
                    bundle.putBoolean("isRecycle",true);
                    intent.putExtras(bundle);
                }else if(info.getFlags().equals("0101")){//语音叮叮
                    adapter.clearSelection();
                    intent          =   new Intent(context, DingDetailRadioNewActivity.class);
                    Bundle  bundle   =   new Bundle();
                    bundle.putSerializable("bean", info);
                    bundle.putBoolean("isRecycle",true);
                    intent.putExtras(bundle);
                }
                // Any other flag leaves intent null, and no activity is started.
                if(intent != null){
                    ((Activity) context).startActivityForResult(intent, 666);
                }
            }
        }
    };

    /**
     * Remembers the position before showing the dialog, and returns true to consume the press so
     * no tap follows.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            selectedPosition = position;
            showActionDialog(items.get(selectedPosition),selectedPosition);
            return true;
        }
    };

    /**
     * The dialog's callbacks capture the item and position as they were at press time.
     */
    private void showActionDialog(final ScheduleBaseInfo scheduleBaseInfo,final int position){
        RecycleDialog recycleDialog = new RecycleDialog(context, new RecycleActionListener() {
            @Override
            public void onDelete() {
                deleteItem(scheduleBaseInfo,position);
            }

            @Override
            public void onRecover() {
                recoverItem(scheduleBaseInfo,position);

            }
        });
        recycleDialog.show();
    }

    /**
     * Downloads the recycle list on a worker thread; only a non-empty reply is parsed, on the UI
     * thread.
     */
    public synchronized void loadRecycleList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = HttpHelper.getAppApi("Ding/SelectRecyclingInfo?userid=" + AccountManager.getCurrentAccount().getUserId());
                if(!TextUtils.isEmpty(response) && !response.equals("")){
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                JSONObject obj = new JSONObject(response);
                                // Read before the clear, so a reply without a "view" array throws
                                // and the previous items stay on screen.
                                JSONArray ary = obj.getJSONArray("view");
                                items.clear();
                                for(int i=0;i<ary.length();i++){
                                    JSONObject objItem = (JSONObject) ary.get(i);
                                    ScheduleBaseInfo info = new ScheduleBaseInfo();
                                    info.setId(objItem.optString("id"));                    //主键id
                                    info.setType(objItem.optInt("cate"));                 //类型
                                    info.setContent(objItem.optString("title"));                //标题
                                    info.setStartSendTime(objItem.optString("startime"));       //起始发送时间
                                    info.setEndSendTime(objItem.optString("endtime"));          //结束时间
                                    info.setNoticeType(objItem.optInt("rcway"));              //消息提醒类型
                                    info.setRepeatType(objItem.optInt("rcrepeat"));           //循环类型
                                    // optString returns the text "null" for a JSON null value,
                                    // which is stored as an empty remark instead.
                                    info.setRemark(objItem.optString("remark").equals("null") ? "" : objItem.optString("remark"));                    //备注
                                    info.setFlags(objItem.optString("type"));                 //类型
                                    info.setStatus(objItem.optInt("length"));                 //消息状态
                                    info.setSortIndex(objItem.optInt("length"));              //排序
                                    info.setSendMode(0);
                                    info.setSelected(false);
                                    info.setCreateTime(objItem.optString("addtime"));
                                    info.setTimingSendTime(objItem.optString("sendtime"));
                                    info.setTimingSend(objItem.optInt("isdefinite") != 1);
                                    // The -1 default keeps rcway for an entry without cate. cate 0
                                    // replaces the notice type with dingway, so rcway 2 and
                                    // dingway 1 give 1.
                                    if(objItem.optInt("cate",-1) == 0){
                                        info.setNoticeType(objItem.optInt("dingway"));
                                    }

                                    UserInfo sendUser = new UserInfo();
                                    sendUser.setUserId(objItem.optString("builduserid"));                          //建立者ID
                                    sendUser.setNickname(objItem.optString("buildusernickname"));                  //建立者用户名
                                    sendUser.setHeadImg(objItem.optString("builduserheadimg"));                    //建立者头像
                                    info.setSenderUser(sendUser);
                                    List<UserInfo> receives = new ArrayList<>();
                                    JSONArray userArray = objItem.optJSONArray("userLst");                //接受人列表
                                    // userLst is required here. A missing array throws, and the
                                    // catch below skips refreshList.
                                    for(int j=0;j<userArray.length();j++){
                                        JSONObject userObj = userArray.getJSONObject(j);
                                        UserInfo userInfo = new UserInfo();
                                        userInfo.setUserId(userObj.optString("id"));               //用户ID
                                        userInfo.setNickname(userObj.optString("nickname"));       //用户名
                                        userInfo.setHeadImg(userObj.optString("headimg"));         //用户头像
                                        receives.add(userInfo);
                                    }
                                    info.setReceivesUsers(receives);
                                    items.add(info);
                                }
                                // Runs after the loop, so the adapter is notified once for the
                                // whole rebuilt list.
                                refreshList();
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Shows the empty image exactly when items has no entries; refreshList calls it after every
     * adapter update.
     */
    private void updateEmptyView(){
        if(items.size() == 0){
            emptyImg.setVisibility(View.VISIBLE);
        }else{
            emptyImg.setVisibility(View.GONE);
        }
    }

    /**
     * The first call creates the adapter over items and attaches it; later calls just notify it.
     */
    public void refreshList(){
        try {
            if(adapter == null){
                adapter = new ScheduleChoiceAdapter(items,context);
                recycleList.setAdapter(adapter);
            }else {
                adapter.notifyDataSetChanged();
            }
            updateEmptyView();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Public form that reuses the last long-pressed position.
     */
    public synchronized void deleteItem(ScheduleBaseInfo info){
        deleteItem(info,selectedPosition);
    }

    /**
     * Sends this one id with state=2. On flag true the entry is removed by id, not by position,
     * and the list is refreshed.
     */
    private synchronized void deleteItem(final ScheduleBaseInfo info,final int position){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = HttpHelper.getAppApi("Ding/DoDelDingInfo?id=" + info.getId() + "&state=2&userid=" + AccountManager.getCurrentAccount().getUserId());
                if(!TextUtils.isEmpty(response) && !response.equals("")){
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                JSONObject obj = new JSONObject(response);
                                String message   =   obj.optString("msg");
                                if(!TextUtils.isEmpty(message)){
                                    ((BaseActivity)context).showToastOnActivity(message);
                                }
                                // getBoolean throws on a missing or non-boolean flag, and the
                                // catch swallows it, so nothing changes without an explicit true.
                                if(obj.getBoolean("flag")){
                                    removeItemById(info.getId());
                                    refreshList();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }).start();
    }


    public synchronized void recoverItem(ScheduleBaseInfo info){
        recoverItem(info,selectedPosition);
    }

    /**
     * Sends state=0 for one id. On success the entry leaves this list, and the host is told which
     * of its views to refresh based on the item's type.
     */
    private synchronized void recoverItem(final ScheduleBaseInfo info,final int position ){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = HttpHelper.getAppApi("Ding/DoDelDingInfo?id=" + info.getId() + "&state=0&userid=" + AccountManager.getCurrentAccount().getUserId());
                if(!TextUtils.isEmpty(response) && !response.equals("")){
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                JSONObject obj = new JSONObject(response);
                                String message   =   obj.optString("msg");
                                if(!TextUtils.isEmpty(message)){
                                    ((BaseActivity)context).showToastOnActivity(message);
                                }
                                if(obj.getBoolean("flag")){
                                    removeItemById(info.getId());
                                    // Type 1 calls onDeleteResult and type 0 calls
                                    // refreshReminderView on the host; any other type only updates
                                    // this list.
                                    if(info.getType() == 1){
                                        ((ScheduleMainActivity)context).onDeleteResult();
                                    }else if(info.getType() == 0){
                                        ((ScheduleMainActivity)context).refreshReminderView();
                                    }
                                    refreshList();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Drops only the first entry whose id matches and does not notify the adapter; callers must
     * call refreshList afterwards.
     */
    public void removeItemById(String mainID){
        try{
            for(int i = 0; i < items.size(); i++){
                if(TextUtils.equals(mainID, items.get(i).getId())){
                    items.remove(i);
                    break;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Batch form of recoverItem: all checked ids go in one state=0 request, and with none checked
     * a toast is shown. On success the host leaves edit mode and refreshes its reminder view, then
     * the list is reloaded.
     */
    public void restoreSelected(){
        String ids    =   "";
        for (int i = 0; i < items.size() ; i++){
            ScheduleBaseInfo scheduleBaseInfo   =   items.get(i);
            if(scheduleBaseInfo.getSelected()){
                ids    +=   scheduleBaseInfo.getId() + ",";
            }
        }

        if (TextUtils.isEmpty(ids)){
            Toast.makeText(context,"请选择恢复项...",Toast.LENGTH_SHORT).show();
        }else {
            // Trims the trailing comma: checked ids 7 and 9 build "7,9," and become "7,9".
            final String id     =   ids.substring(0,ids.lastIndexOf(","));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String response = HttpHelper.getAppApi("Ding/DoDelDingInfo?id=" + id + "&state=0&userid=" + AccountManager.getCurrentAccount().getUserId());
                    if(!TextUtils.isEmpty(response) && !response.equals("")){
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    JSONObject obj = new JSONObject(response);
                                    String message   =   obj.optString("msg");
                                    if(!TextUtils.isEmpty(message)){
                                        ((BaseActivity)context).showToastOnActivity(message);
                                    }
                                    if(obj.getBoolean("flag")){
                                        ((ScheduleMainActivity)context).resetEditMode();
                                        ((ScheduleMainActivity)context).refreshReminderView();
                                        loadRecycleList();
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Inserts at index 0 and refreshes, so the new entry appears first.
     */
    public void addItem(ScheduleBaseInfo info){
        items.add(0, info);
        refreshList();
    }

    /**
     * Replaces the first entry with the same id in place. If nothing matches, the list is
     * unchanged but still refreshed.
     */
    public void updateItem(ScheduleBaseInfo info){
        for (int i = 0; i < items.size(); i++){
            if (TextUtils.equals(info.getId(), items.get(i).getId())){
                items.set(i, info);
                break;
            }
        }
        refreshList();
    }

    /**
     * Returns the live list, so changes made by the caller show up on the next refreshList.
     */
    public List<ScheduleBaseInfo> getLists(){
        return items;
    }

    /**
     * Batch form of deleteItem: all checked ids go in one state=2 request. On success the list is
     * reloaded from the server, then the host leaves edit mode.
     */
    public void deleteSelected(){
        String ids    =   "";
        for (int i = 0; i < items.size() ; i++){
            ScheduleBaseInfo scheduleBaseInfo   =   items.get(i);
            if(scheduleBaseInfo.getSelected()){
                ids    +=   scheduleBaseInfo.getId() + ",";
            }
        }

        if (TextUtils.isEmpty(ids)){
            Toast.makeText(context,"请选择删除项...",Toast.LENGTH_SHORT).show();
        }else {
            final String id     =   ids.substring(0,ids.lastIndexOf(","));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String response = HttpHelper.getAppApi("Ding/DoDelDingInfo?id=" + id + "&state=2&userid=" + AccountManager.getCurrentAccount().getUserId());
                    if(!TextUtils.isEmpty(response) && !response.equals("")){
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    JSONObject obj = new JSONObject(response);

                                    String message   =   obj.optString("msg");
                                    if(!TextUtils.isEmpty(message)){
                                        ((BaseActivity)context).showToastOnActivity(message);
                                    }
                                    if(obj.getBoolean("flag")){
                                        loadRecycleList();
                                        ((ScheduleMainActivity)context).resetEditMode();
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

	/**
	 * Does nothing while there is no adapter or no items, so the static flag keeps its old value.
	 * Turning the mode off also unchecks every item.
	 */
	public void setVisibleCheckBox(boolean checkBoxVisible){
        if(adapter == null || items.isEmpty()){ return; }
        ScheduleChoiceAdapter.showCheckBox     =   checkBoxVisible;

        if(!checkBoxVisible){
            for (int i = 0; i < items.size(); i++){
                items.get(i).setSelected(false);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Delegates to the adapter; before the first refreshList there is nothing to clear.
     */
    public void clearSelection(){
        if (adapter != null) adapter.clearSelection();
    }
}
