/*
 * Shows the current user's Ding list, fetched from the server, and handles actions on its items.
 * The constructor inflates rootView, wires the listeners in initViews, then starts loadDingList.
 * That method downloads on a worker thread and parses into scheduleItems on the UI thread before
 * refreshList binds or notifies the adapter. A tap opens a detail activity, or toggles selection
 * while the adapter's shared check box mode is on. A long press deletes one item through a dialog,
 * and deleteSelected removes all checked items in one request. The context must be an Activity,
 * and some paths cast it to BaseActivity or ScheduleMainActivity.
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
import com.ralnozo.zcgbim.schedule.activity.DingNewActivity;
import com.ralnozo.zcgbim.schedule.activity.ScheduleMainActivity;
import com.ralnozo.zcgbim.schedule.adapter.ScheduleItemAdapter;
import com.ralnozo.zcgbim.schedule.dialog.DeleteDialog;
import com.ralnozo.zcgbim.schedule.dialog.OnDeleteListener;
import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DingListView extends View{

    /**
     * Inflated tree that holds every widget this class uses; lookups go through it, not through
     * the View subclass itself. It is inflated with a null parent, so the root's layout attributes
     * apply only once a caller attaches it.
     */
    public View rootView;

    private Context     context;

    private ListView    listView;

    private ImageView   noResultImage;

    /**
     * Backing data given to the adapter on the first refreshList; later changes rely on
     * notifyDataSetChanged. getScheduleBaseInfos returns this same list object, so callers see and
     * can change the live entries.
     */
    private List<ScheduleBaseInfo>  scheduleItems   =   new ArrayList<>();

    /**
     * Null until the first refreshList; setVisibleCheckBox and clearSelection do nothing while it
     * is null.
     */
    private ScheduleItemAdapter adapter;


    /**
     * Construction starts a network load at once, so the context must already be an Activity that
     * can run UI-thread callbacks.
     */
    public DingListView(Context context) {
        super(context);
        this.context    =   context;
        rootView        =   LayoutInflater.from(context).inflate(R.layout.view_ding, null);
        initViews();
        loadDingList();
    }

    /**
     * Fetches the list on a new thread and rebuilds scheduleItems on the UI thread only when the
     * body is non-empty. An empty reply leaves the current list and screen untouched.
     */
    public void loadDingList(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker thread for the request; the user id is read from the current
                // account at call time.
                final String response   =   HttpHelper.getAppApi("Ding/ShowDingInfo?userid=" + AccountManager.getCurrentAccount().getUserId());
                if(!TextUtils.isEmpty(response)){
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Cleared inside the posted runnable, on the UI thread, so the
                                // list never changes under the adapter from another thread.
                                scheduleItems.clear();
                                JSONObject object           =   new JSONObject(response);
                                // getJSONArray throws if "view" is missing; the catch then runs
                                // with the list already cleared, so the empty image is shown.
                                JSONArray  dataArray        =   object.getJSONArray("view");
                                for (int i = 0; i < dataArray.length() ; i++){
                                    ScheduleBaseInfo scheduleBaseInfo  =   new ScheduleBaseInfo();
                                    JSONObject dataObject       =   dataArray.getJSONObject(i);
                                    scheduleBaseInfo.setId(dataObject.optString("id"));                                                         //主键id
                                    scheduleBaseInfo.setContent(dataObject.optString("title"));                                                 //标题
                                    scheduleBaseInfo.setCreateTime(dataObject.optString("addtime"));                                            //创建时间
                                    scheduleBaseInfo.setTimingSendTime(dataObject.optString("sendtime"));                                       //发送时间
                                    // optInt gives 0 for an absent key, so timing send is true for
                                    // any value except 1: isdefinite 1 gives false, 0 or missing
                                    // gives true.
                                    scheduleBaseInfo.setTimingSend(dataObject.optInt("isdefinite") != 1);                                       //是否定时
                                    scheduleBaseInfo.setNoticeType(dataObject.optInt("way"));                                                   //消息提醒类型
                                    scheduleBaseInfo.setFlags(dataObject.optString("type"));                                                    //类型
                                    // Status and sort index are both read from the same "length"
                                    // key.
                                    scheduleBaseInfo.setStatus(dataObject.optInt("length"));                                                    //消息状态
                                    scheduleBaseInfo.setSortIndex(dataObject.optInt("length"));                                                 //排序
                                    scheduleBaseInfo.setSendMode(0);
                                    scheduleBaseInfo.setSelected(false); //选择模式
                                    UserInfo    sendUser    =   new UserInfo();
                                    sendUser.setUserId(dataObject.optString("builduserid"));                                                   //发送者ID
                                    sendUser.setNickname(dataObject.optString("buildusernickname"));                                           //发送者
                                    sendUser.setHeadImg(dataObject.optString("builduserheadimg"));                                             //发送者头像
                                    scheduleBaseInfo.setSenderUser(sendUser);                                                                   //发送者
                                    List<UserInfo>  receives    =   new ArrayList<>();
                                    JSONArray       userArray   =   dataObject.optJSONArray("userLst");                                       //接受人列表
                                    // The null check gives an item without a user list an empty
                                    // receiver list instead of throwing.
                                    for(int j = 0; userArray != null && j < userArray.length(); j++){
                                        JSONObject userObject        =   userArray.getJSONObject(j);
                                        UserInfo userInfo            =   new UserInfo();
                                        userInfo.setUserId(userObject.optString("id"));                                                     //id
                                        userInfo.setNickname(userObject.optString("nickname"));                                             //接受者
                                        userInfo.setHeadImg(userObject.optString("headimg"));
                                        receives.add(userInfo);
                                    }
                                    scheduleBaseInfo.setReceivesUsers(receives);
                                    scheduleItems.add(scheduleBaseInfo);
                                }
                                // Runs after the loop, so the adapter is notified once for the
                                // whole rebuilt list.
                                refreshList();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Refreshes even on a parse error, so items parsed before the
                                // failure are shown and the empty image matches the list size.
                                refreshList();
                            }
                        }
                    });

                }

            }
        }).start();

    }

    /**
     * Looks up the widgets in rootView and installs the tap, long press and empty-image handlers.
     * It must run before any load result arrives, because refreshList uses listView and
     * noResultImage.
     */
    private void initViews(){

        noResultImage = (ImageView) rootView.findViewById(R.id.ding_list_noresult_imageview);

        // The empty-state image doubles as a shortcut to create a new Ding.
        noResultImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewDing();
            }
        });

        listView               =    (ListView)       rootView.findViewById(R.id.ding_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    // position is used directly as an index into scheduleItems, the list the
                    // adapter was created with.
                    ScheduleBaseInfo  scheduleBaseInfo      =   scheduleItems.get(position);
                    // The flag is static on the adapter class and is set through
                    // setVisibleCheckBox; in that mode a tap only toggles the item's selection.
                    if(ScheduleItemAdapter.showCheckBox){                                                           //批量管理
                        scheduleBaseInfo.setSelected(!scheduleBaseInfo.getSelected());
                        adapter.notifyDataSetChanged();
                    }else {
                        Intent  intent   =   null;
                        // Flag "0100" opens DingDetailNewActivity and "0101" opens
                        // DingDetailRadioNewActivity. Both get the item serialized under "bean"
                        // and isRecycle false, and the adapter's selection is cleared before
                        // leaving.
                        if(scheduleBaseInfo.getFlags().equals("0100")){                                             //普通叮叮
                            adapter.clearSelection();
                            intent      =   new Intent(context, DingDetailNewActivity.class);
                            Bundle  bundle   =   new Bundle();
                            bundle.putSerializable("bean", scheduleBaseInfo);
                            bundle.putBoolean("isRecycle", false);
                            intent.putExtras(bundle);
                        }else if(scheduleBaseInfo.getFlags().equals("0101")){                                      //语音叮叮
                            adapter.clearSelection();
                            intent      =   new Intent(context, DingDetailRadioNewActivity.class);
                            Bundle  bundle   =   new Bundle();
                            bundle.putSerializable("bean", scheduleBaseInfo);
                            bundle.putBoolean("isRecycle", false);
                            intent.putExtras(bundle);
                        }
                        ((Activity) context).startActivityForResult(intent, 666);
                    }
                }catch (Exception e){
                    // Exceptions from the lookup or the activity start are only logged, so the tap
                    // has no visible effect.
                    e.printStackTrace();
                }

            }
        });

        // The long press only shows DeleteDialog; the request runs after the dialog reports
        // onDelete.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                try{
                    final ScheduleBaseInfo scheduleBaseInfo     =   scheduleItems.get(position);
                    DeleteDialog deleteDialog   =   new DeleteDialog(context,new OnDeleteListener() {
                        @Override
                        public void onDelete() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        // Sends this single id with state=1, the same endpoint
                                        // that deleteSelected uses for a comma-separated batch.
                                        String json     =   HttpHelper.getAppApi("Ding/DoDelDingInfo?id=" + scheduleBaseInfo.getId() + "&state=1&userid=" + AccountManager.getCurrentAccount().getUserId());
                                        if(!TextUtils.isEmpty(json)){
                                            JSONObject result       =   new JSONObject(json);
                                            String     message      =   result.optString("msg");
                                            if(!TextUtils.isEmpty(message)){
                                                ((BaseActivity)context).showToastOnActivity(message);
                                            }
                                            // optBoolean yields false for a missing or non-boolean
                                            // flag, so the list changes only on an explicit true.
                                            if(result.optBoolean("flag")){
                                                ((Activity) context).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try{
                                                            // Removed locally instead of reloading, and the host
                                                            // activity is then asked to refresh its recycle view
                                                            // as well.
                                                            scheduleItems.remove(scheduleBaseInfo);
                                                            refreshList();
                                                            ((ScheduleMainActivity)context).refreshRecycleView();
                                                        }catch (Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                        }
                    });
                    deleteDialog.show();
                }catch (Exception e){
                    e.printStackTrace();
                    // Returning false leaves the long press unconsumed when setup fails. The true
                    // below consumes it, so the ListView does not also treat it as a tap.
                    return false;
                }
                return true;
            }
        });

    }

    /**
     * Request code 10 sets this result apart from the detail screens, which use 666, when the host
     * receives it in onActivityResult.
     */
    public void openNewDing(){
        Intent intent = new Intent(context,DingNewActivity.class);
        ((Activity)context).startActivityForResult(intent, 10);
    }

    /**
     * Drops only the first entry whose id matches, and TextUtils.equals treats two nulls as equal.
     * It does not notify the adapter, so callers must call refreshList afterwards.
     */
    public void removeItemById(String mainID){

        try{
            for(int i = 0; i < scheduleItems.size(); i++){
                if(TextUtils.equals(mainID, scheduleItems.get(i).getId())){
                    scheduleItems.remove(i);
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * The first call creates the adapter over scheduleItems and attaches it; later calls just
     * notify it. The empty image is then shown exactly when the list has no entries.
     */
    public void refreshList(){
        try {
            if(adapter == null){
                adapter = new ScheduleItemAdapter(context, scheduleItems);
                listView.setAdapter(adapter);
            }else{
                adapter.notifyDataSetChanged();
            }
            if(scheduleItems.size() == 0){
                noResultImage.setVisibility(View.VISIBLE);
            }else{
                noResultImage.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, so changes made by the caller show up on the next refreshList.
     */
    public List<ScheduleBaseInfo> getScheduleBaseInfos(){
        return scheduleItems;
    }

    /**
     * Joins the ids of checked items into one comma-separated string and deletes them in a single
     * request. With nothing checked, it only shows a toast.
     */
    public void deleteSelected(){
        String ids    =   "";
        for (int i = 0; i < scheduleItems.size() ; i++){
            ScheduleBaseInfo scheduleBaseInfo   =   scheduleItems.get(i);
            if(scheduleBaseInfo.getSelected()){
                ids    +=   scheduleBaseInfo.getId() + ",";
            }
        }
        if (TextUtils.isEmpty(ids)){
            Toast.makeText(context,"请选择删除项...",Toast.LENGTH_SHORT).show();
        }else {
            // Trims the trailing comma: checked ids 12 and 15 build "12,15," and become "12,15".
            final String id     =   ids.substring(0,ids.lastIndexOf(","));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        String json     =   HttpHelper.getAppApi("Ding/DoDelDingInfo?id=" + id + "&state=1&userid=" + AccountManager.getCurrentAccount().getUserId());
                        if(!TextUtils.isEmpty(json)){
                            JSONObject result       =   new JSONObject(json);
                            String    message       =   result.optString("msg");
                            if(!TextUtils.isEmpty(message)){
                                ((BaseActivity)context).showToastOnActivity(message);
                            }
                            if(result.optBoolean("flag")){
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success the host leaves edit mode and refreshes its
                                        // recycle view. The list is then reloaded from the server
                                        // rather than edited locally.
                                        try{
                                            ((ScheduleMainActivity)context).resetEditMode();
                                            ((ScheduleMainActivity)context).refreshRecycleView();
                                            loadDingList();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Does nothing while there is no adapter or no items, so the static flag keeps its old value
     * then. Turning the mode off also unchecks every item, so a later batch starts from nothing
     * selected.
     */
    public void setVisibleCheckBox(boolean checkBoxVisible){
        if(adapter == null || scheduleItems.isEmpty()){ return; }
        // The field is static, so every ScheduleItemAdapter instance reads this same value.
        ScheduleItemAdapter.showCheckBox     =   checkBoxVisible;

        if(!checkBoxVisible){
            for (int i = 0; i < scheduleItems.size(); i++){
                scheduleItems.get(i).setSelected(false);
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
