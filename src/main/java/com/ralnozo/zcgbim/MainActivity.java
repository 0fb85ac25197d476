/*
 * Hosts the app's five-tab home screen and starts the background work that follows login. onCreate
 * loads cached account data, registers connectivity and screen receivers, binds the title and
 * bottom-bar buttons, and builds a ViewPager from five page objects. It then starts worker threads
 * that fetch company settings, check an app flag and the login token, load TURN server entries and
 * report a visit count. Worker threads touch the UI only through runOnUiThread, and either server
 * check can wipe local data and open Login. Notification extras and stored push content become
 * navigation at creation and on each new intent, and onActivityResult handles QR scans and
 * file-chooser results.
 */
package com.ralnozo.zcgbim;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.karics.library.zxing.android.CaptureActivity;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.InputHabit;
import com.ralnozo.zcgbim.accounts.Login;
import com.ralnozo.zcgbim.accounts.PCLoginActivity;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AppUpdater;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.IceServerRegistry;
import com.ralnozo.zcgbim.support.TurnServer;
import com.ralnozo.zcgbim.contacts.ContactsCache;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.CustomServiceList;
import com.ralnozo.zcgbim.customserver.CustomServiceListDetail;
import com.ralnozo.zcgbim.customserver.draft.CustomServiceManager;
import com.ralnozo.zcgbim.customserver.allchat.MultAllSelectMemberActivity;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.friend.FriendAddActivity;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.friend.FriendListView;
import com.ralnozo.zcgbim.friend.FriendNewActivity;
import com.ralnozo.zcgbim.friend.FriendPersinalInformation;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.group.GroupSelectListActivity;
import com.ralnozo.zcgbim.group.assistant.GroupAssistantStorage;
import com.ralnozo.zcgbim.learn.LearnPage;
import com.ralnozo.zcgbim.notice.NoticeActicity;
import com.ralnozo.zcgbim.personal.PersonalActivity;
import com.ralnozo.zcgbim.personal.PersonalMainView;
import com.ralnozo.zcgbim.push.PushContentStore;
import com.ralnozo.zcgbim.push.PushPacketBuilder;
import com.ralnozo.zcgbim.push.PushRegistrar;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.push.RunningStateStore;
import com.ralnozo.zcgbim.push.Service2;
import com.ralnozo.zcgbim.schedule.activity.ScheduleMainActivity;
import com.ralnozo.zcgbim.search.SearchMainActivity;
import com.ralnozo.zcgbim.utils.ActivityCollector;
import com.ralnozo.zcgbim.utils.ChatPermission;
import com.ralnozo.zcgbim.util.DeviceSetup;
import com.ralnozo.zcgbim.utils.NewFriendHint;
import com.ralnozo.zcgbim.utils.SoundHelper;
import com.ralnozo.zcgbim.work.FileHelper;
import com.ralnozo.zcgbim.work.WorkContainerView;
import com.ralnozo.zcgbim.work.worknew.WorkMainView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
	//界面元素
	//顶部按钮	
	private ImageView btnRight,btnSearch,btnTitleMine,mSchedule;
	//底部布局
	private RelativeLayout bottomBar;
	//第一次进入图片
	private RelativeLayout first_enter_image;
	private ImageView first_enter_center;
	//底部按钮
	private ImageView main_bottom_message,main_bottom_address,main_bottom_friend,main_bottom_me,main_bottom_learn;
	//tab数字
	private TextView main_bottom_friend_text,main_bottom_message_text,main_bottom_address_text,main_bottom_learn_text;
	//=============事件处理============
	//界面翻页
	private ViewPager viewPager;
	//弹出对话框
	private TextView add_friend, group_chat, chat, sao;
	
	//viewpager tab标签页的界面
	private WorkMainView workPage;
	private CustomServiceList customServicePage;
	private FriendListView friendPage;
	private PersonalMainView personalPage;
    private LearnPage learnPage;
	//tab标签页的集合
	private List<View> pageViews;
	/**
	 * Tab constants are indexes into pageViews as filled in setupPager: 0 is workPage, 1
	 * customServicePage, 2 learnPage, 3 friendPage, 4 personalPage. So TAB_FRIEND selects the
	 * customServicePage view and TAB_ADDRESS the friendPage view, and onPageSelected repeats these
	 * numbers as literals.
	 */
	private final int TAB_MESSAGE = 0;
	private final int TAB_FRIEND = 1;
    private final int TAB_LEARN = 2;
	private final int TAB_ADDRESS = 3;
	private final int TAB_ME = 4;
	
	//获取屏幕状态广播
	public static boolean isScreenOn = true;
	/**
	 * Static flag read in onResume: when true, the next resume jumps to the message tab once and
	 * resets it. isScreenOn above is static as well and is written only by ScreenStateReceiver.
	 */
	public static boolean returnToHome = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        // Every setup step shares one try, so a throw stops all later steps; a failure in
        // bindViews, for example, leaves viewPager unset and no worker thread started.
        // initAccounts runs first so the caches are filled before setupPager builds the pages.
        try{
        	//初始化
        	initAccounts();
        	//注册网络变化广播
        	IntentFilter intentFilter = new IntentFilter();
        	intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        	// This receiver and screenReceiver are unregistered in onDestroy; registering them
        	// here keeps the pair matched over the activity's life.
        	registerReceiver(connectivityReceiver, intentFilter);
        	
        	registerScreenReceiver();
        	
        	//取得页面控件
        	bindViews();
        	
        	//装配子页面
        	setupPager();
        	
        	//处理上次通知栏跳转
        	handleNotifyIntent();
        	
        	//App 升级
        	new AppUpdater(this).checkUpdate();
        	
        	//初始化客服模块
        	CustomServiceManager.loadFromPreferences(this);

        	ActivityCollector.addActivity(this);
        	
        	//加载基本设置
            loadBaseSettings();
                        
            // checkAppFlag, syncTunnelInfo and loadBaseSettings each start their own thread, so
            // their requests finish in no fixed order relative to each other.
            checkAppFlag();
            //同步TURN服务器信息
            syncTunnelInfo();

            DeviceSetup.fetchSimulatorInfo(this);
            
            //APP访问数统计
			reportTodayAppCount();
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
	
	private void reportTodayAppCount() {
		// The request runs off the main thread because Android forbids network I/O there; its
		// response is ignored.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String apiUrl = "Home/TodayAppCount";
				HttpHelper.getAppApi(apiUrl);
			}
			
		}).start();
	}

	@Override    
	protected void onNewIntent(Intent intent) {    
		// setIntent must come first: handleNotifyIntent reads getIntent(), which would otherwise
		// still return the intent that first launched the activity.
		setIntent(intent);
		handleNotifyIntent();
		super.onNewIntent(intent);    
	} 
	
	private void checkAppFlag(){
		new Thread(new Runnable(){

			@Override
			public void run() {

				try{
					SharedPreferences preferences = MainActivity.this.getSharedPreferences(
							"LoginName", Context.MODE_PRIVATE);
					// The base address comes from the zcgbim.server system property with a
					// built-in default; the company name saved at login is appended, empty when
					// none was saved.
					String url=System.getProperty("zcgbim.server", "https://safe.api.chatsvc.example/")+"Home/GetAPPFlag?app="+preferences.getString("companyname", "");
					String result =HttpHelper.fetchUrl(url);
					if(!TextUtils.isEmpty(result)){
						JSONObject jsonObject = new JSONObject(result);
						// Only model.isFlag == 1 acts; a missing model or isFlag key throws
						// JSONException, which the outer catch logs, leaving the session as it is.
						JSONObject jsonObject2 = jsonObject.getJSONObject("model");
						int isFlag = jsonObject2.getInt("isFlag");
						if(isFlag==1){
							// Clearing data and starting Login are posted to the main thread; the
							// worker returns at once without waiting for them.
							MainActivity.this.runOnUiThread(new Runnable(){

								@Override
								public void run() {
									try{
										//清理数据,清理账号信息
										BaseActivity.clearAllData(MainActivity.this);
										//挑转到登录
										Intent intent=new Intent(MainActivity.this,Login.class);
										MainActivity.this.startActivity(intent);
									}catch(Exception ex){
										ex.printStackTrace();
									}								
								}

							});
							return;
						}
												
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}				
			}}).start();
	}
	
	/**
	 * 同步TURN服务器信息
	 */
	private void syncTunnelInfo(){
		try{
			Thread thread=new Thread(new Runnable(){

				@Override
				public void run() {
					try{
						//获取所属公司
						String companyName = MainActivity.this.getSharedPreferences(
								"LoginName", Context.MODE_PRIVATE).getString("companyname", "");
						//获取虚拟地址
						IceServerRegistry.clearServers();
						String url=System.getProperty("zcgbim.server", "https://safe.api.chatsvc.example/")+"Home/GetAPPTrunInfo?app="+companyName;
						String result =HttpHelper.fetchUrl(url);
						if(TextUtils.isEmpty(result)){
							return;
						}
						JSONObject jsonObject =new JSONObject(result);
						// A missing list key throws and is caught below; if a later item fails,
						// the entries added before it stay registered.
						JSONArray jsonArray=jsonObject.getJSONArray("list");
						for(int i=0;i<jsonArray.length();i++){
							JSONObject object = jsonArray.getJSONObject(i);
							TurnServer turnServer =new TurnServer();
							turnServer.setUsername(object.optString("appLogin"));
							turnServer.setPassword(object.optString("appPwd"));
							turnServer.setPort(object.optString("appPort"));
							turnServer.setHost(object.optString("appIp"));
							// optString yields an empty string for absent keys, so isComplete
							// decides which entries are kept; the remark field is stored as the
							// credential.
							turnServer.setCredential(object.optString("remark"));
							if(turnServer.isComplete()){
								//加入虚拟地址
								IceServerRegistry.addServer(turnServer);
							}
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}

			});
			thread.start();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void loadBaseSettings(){

		final Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
				try{
					//加载数据
					SharedPreferences preferences = MainActivity.this.getSharedPreferences(
							"LoginName", Context.MODE_PRIVATE);
					String companyName = preferences.getString("companyname",
							"");
					// Settings are fetched only when a company name is saved; otherwise the static
					// fields below keep their current values and the token check still runs.
					if(!TextUtils.isEmpty(companyName)){
						String url="Home/GetNewBaseSetting?com="+companyName;
						String result = HttpHelper.getApi(url);
						if(!TextUtils.isEmpty(result)){
							try{
								JSONObject jresult=new JSONObject(result);
								boolean isOver= jresult.getBoolean("IsOver");
								if(isOver==true){
									// Each value goes into a static field used elsewhere.
									// getString and getInt throw on a missing key, so a missing
									// key stops the copy there, leaving the fields already set
									// changed and setLoginCompanyData not called.
									if(jresult.has("BaseSet")&&!jresult.isNull("BaseSet")){
										JSONObject baseInfo=jresult.getJSONObject("BaseSet");
										//推送服务器IP
										PushPacketBuilder.serverIp =baseInfo.getString("socketIP");
										//端口
										PushPacketBuilder.serverPort=baseInfo.getInt("socketPoint");
										//Web地址
										AppUtils.BASE_URL=baseInfo.getString("interFaceAddress");
										//工作页地址
										WorkContainerView.URL=baseInfo.optString("param");
										//公司id
										AppUtils.enterpriseId=baseInfo.getString("id");
										AppUtils.maxRetryCount=baseInfo.getInt("vCount");
										//设置公司相关数据
										BaseActivity.setLoginCompanyData(MainActivity.this);
									}
								}
							}catch(Exception ex){
								ex.printStackTrace();

							}
						}

					}					
					//判断是否在其他设备登录
					String url="Home/GetUserLoginToken?userid="+AccountManager.getCurrentAccount().getUserId();
					String result = HttpHelper.getAppApi(url);
					if(!TextUtils.isEmpty(result)){
						JSONObject jresult=new JSONObject(result);
						boolean flag=jresult.getBoolean("flag");
						if(flag==true){
							final String token=jresult.getString("token");
							// A non-empty server token that differs from the stored one clears
							// local data, opens Login and returns, so the push services below are
							// never started for this session.
							if(!TextUtils.isEmpty(token)&&!token.equals(AccountManager.getCurrentAccount().getToken())){

								//提示数据并退出
								MainActivity.this.runOnUiThread(new Runnable(){

									@Override
									public void run() {
										try{
											//清理数据,清理账号信息
											BaseActivity.clearAllData(MainActivity.this);
											//挑转到登录
											Intent intent=new Intent(MainActivity.this,Login.class);
											MainActivity.this.startActivity(intent);
										}catch(Exception ex){
											ex.printStackTrace();
										}								
									}

								});
								return;
							}
						}

					}

					//提交手机型号
					HttpHelper.postPhoneModel("", android.os.Build.MANUFACTURER);

					//启动消息服务					
					MainActivity.this.runOnUiThread(new Runnable(){

						@Override
						public void run() {
							try{
								//注册推送
								PushRegistrar.register(MainActivity.this);								
								// 启动消息服务保持和服务器连接
								Intent service = new Intent(MainActivity.this, PushService.class);
								startService(service);
								Intent service2 = new Intent(MainActivity.this, Service2.class);
								startService(service2);
							}catch(Exception ex){
								ex.printStackTrace();
							}								
						}

					});
				}catch(Exception ex){
					ex.printStackTrace();
				}				
			}

		});
		thread.start();




	}
	
    /*
     * 后台广播注册
     */
    private void registerScreenReceiver() {
    	//注册屏幕操作广播
        IntentFilter intentFilter = new IntentFilter();
        // USER_PRESENT is registered too, but ScreenStateReceiver takes no action for it.
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, intentFilter);
    }
	
	/**
	 * Runs on the main thread inside onCreate, before setupPager builds the pages, so each loader
	 * finishes before any page is created.
	 */
	private void initAccounts() {
		//更新登录用户的输入习惯
		InputHabit.loadHabit(this);
		//加载好友信息
		FriendCache.loadFriends(this);
		//加载多人聊天信息
		GroupManager.restoreGroups(this);
		//加载同事通信录信息
		ContactsCache.loadContacts(this);
		ContactsCache.loadUpdateTime(this);
		//加载助手数据
		GroupAssistantStorage.loadItems(this);
	}
	
	/**
	 * Shows the guide overlay at most once: only while the first-enter flag is set, page index 1
	 * (the customServicePage view) is current, no friend is visible and FriendCache.needsRefresh
	 * is false. The flag is then cleared. onPageSelected calls this on every page change.
	 */
	public void showAddFriendHint(){
		try{
			//第一次进入显示添加好友页面
			if(NewFriendHint.isFirstEnter(this)){
				if(viewPager.getCurrentItem()==1){
					List<?> friends = FriendCache.getVisibleFriends();
					if(friends.size()==0&&FriendCache.needsRefresh==false){
						first_enter_image.setVisibility(View.VISIBLE);
						NewFriendHint.setFirstEnter(false,MainActivity.this);
					}
				}

			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	

	private void bindViews() {
		
		//添加好友引导
		first_enter_center=(ImageView) findViewById(R.id.first_enter_center);
		first_enter_image=(RelativeLayout) findViewById(R.id.first_enter_image);
		
		// The overlay is hidden only by tapping its centre image.
		first_enter_center.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view){
				first_enter_image.setVisibility(View.GONE);	
			}

		});
		
		//底部栏
		bottomBar = (RelativeLayout) findViewById(R.id.linearLayout1);
		
		//右上角＋按钮
		btnRight =(ImageView)findViewById(R.id.btn_right);
		btnRight.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	showMorePopup(v);
            }
        });
		//搜索按钮
		btnSearch = (ImageView) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new OnClickListener() {
			
			
			public void onClick(View v) {
				//跳到搜索页
				Intent intent=new Intent(MainActivity.this,SearchMainActivity.class);
				startActivity(intent);
			}
		});
		mSchedule=(ImageView)findViewById(R.id.btn_schedule);
		mSchedule.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent=new Intent(MainActivity.this,ScheduleMainActivity.class);
				startActivity(intent);
			}
		});
		btnTitleMine = (ImageView) findViewById(R.id.btn_title_mine);
		btnTitleMine.setOnClickListener(new OnClickListener() {
			
			
			public void onClick(View v) {
				//转到个人中心
				startActivity(new Intent(getApplicationContext(),
						PersonalActivity.class));
			}
		});
		//底部按钮
		main_bottom_message = (ImageView) findViewById(R.id.main_bottom_message);
		// Bottom buttons only switch pages, without animation; the highlighted icon and bar
		// visibility are set in onPageSelected.
		main_bottom_message.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				viewPager.setCurrentItem(TAB_MESSAGE, false);
			}
		});	
		main_bottom_address = (ImageView) findViewById(R.id.main_bottom_address);
		main_bottom_address.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				viewPager.setCurrentItem(TAB_ADDRESS, false);
			}
		});			
		main_bottom_friend = (ImageView) findViewById(R.id.main_bottom_friend);
		main_bottom_friend.setOnClickListener(new OnClickListener() {


			public void onClick(View v) {
				viewPager.setCurrentItem(TAB_FRIEND, false);
			}
		});	

		main_bottom_friend_text = (TextView) findViewById(R.id.main_bottom_friend_text);
		main_bottom_message_text = (TextView)findViewById( R.id.main_bottom_message_text);
		main_bottom_address_text = (TextView) findViewById(R.id.main_bottom_address_text);
		main_bottom_learn_text = (TextView) findViewById(R.id.main_bottom_learn_text);
		
		main_bottom_me = (ImageView) findViewById(R.id.main_bottom_me);
		main_bottom_me.setOnClickListener(new OnClickListener() {


			public void onClick(View v) {
				viewPager.setCurrentItem(TAB_ME, false);
			}
		});
		
		main_bottom_learn = (ImageView) findViewById(R.id.main_bottom_learn);
		main_bottom_learn.setOnClickListener(new OnClickListener() {


			public void onClick(View v) {
				viewPager.setCurrentItem(TAB_LEARN, false);
			}
		});
	}

	private void setupPager() {
		//初始化子页
		workPage = new WorkMainView(this);
		customServicePage = new CustomServiceList(this);
		friendPage = new FriendListView(this);
		personalPage = new PersonalMainView(this);
        learnPage = new LearnPage(this);
		//设置ViewPage
		pageViews = new ArrayList<View>();
		pageViews.add(workPage.rootView);
		pageViews.add(customServicePage.rootView);
        pageViews.add(learnPage.rootView);
		pageViews.add(friendPage.view);
		pageViews.add(personalPage.rootView);
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.addOnPageChangeListener(new PageChangeListener());
		viewPager.setAdapter(new MainPagerAdapter(pageViews));
		viewPager.setCurrentItem(0, false);		
	}
	
	/*
	 * 刷新好友列表
	 */
	public void refreshFriendPage() {
		// Callable from any thread; the refresh is posted to the main thread and a failure there
		// is only logged.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					friendPage.refresh();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}
	
	/*
	 * 刷新通讯录
	 */
	public void setCustomServiceVisible(final boolean needLoginAll) {
		// Posts customServicePage.refresh(needLoginAll) to the main thread; refreshCustomService
		// below makes the same call with false.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					customServicePage.refresh(needLoginAll);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}

	/*
	 * 刷新通讯录
	 */
	public void refreshCustomService() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					customServicePage.refresh(false);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}
	
	public void onNothingToRefresh() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	/*
	 * 修改消息角标
	 */		
	public void setMessageBadge(final int number){


		// Badge rule: above 99 shows "99+", 1 to 99 shows the number, zero or negative hides it;
		// for example 150 shows "99+" and 7 shows "7".
		this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				try{
					if(number>99){
						main_bottom_message_text.setText("99+");
						main_bottom_message_text.setVisibility(View.VISIBLE);
					}else if(number>0){
						main_bottom_message_text.setText(number+"");
						main_bottom_message_text.setVisibility(View.VISIBLE);
					}else{
						main_bottom_message_text.setVisibility(View.GONE);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}});
	}
	/*
	 * 修改地址本角标
	 */	
	public void setAddressBadgeVisible(final boolean visible) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
		        	if (visible){
						main_bottom_address_text.setVisibility(View.VISIBLE);
		        	}else{
		        		main_bottom_address_text.setVisibility(View.GONE);		
		        	}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}
	
	/*
	 * 修改好友角标
	 */			

	public void updateFriendBadge(final List<ChatSession> sessionList) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					// A null list only hides the badge; PushService.retryCount and the launcher
					// badge are left unchanged in that case.
					if (sessionList == null){
						main_bottom_friend_text.setVisibility(View.GONE);
					}
					else{
						int unreadCount = 0;
						//未读数较大时从数据库重新统计消息条数
						for (int i = 0; i < sessionList.size(); i++) {

							int messageCount=0;
							ChatSession session = sessionList.get(i);
							int count=session.getUnreadCount();

							// Counts of 20 or more are recounted from MessageStore for that
							// session and group flag; a recount of 0 falls back to the session's
							// own count. With sessions at 3 and 25 unread and a stored count of 30
							// for the second, the total is 3 + 30 = 33.
							if(count>=20){							
								//更新消息数量
								MessageStore store = new MessageStore(MainActivity.this);
								messageCount=store.countMessages(session.getId() + "", session.isGroup());
								if(messageCount==0){
									messageCount=count;
								}
							}else{
								messageCount=count;
							}

							if(messageCount==0){
								unreadCount+=session.getUnreadCount();
							}else{
								unreadCount += messageCount;
							}
						}

						// The total is capped at 99 after the badge text is chosen, so 120 shows
						// "99+" and passes 99 on below.
						if (unreadCount > 99) {
							main_bottom_friend_text.setVisibility(View.VISIBLE);
							main_bottom_friend_text.setText("99+");
							unreadCount=99;
						} else if (unreadCount > 0) {
							main_bottom_friend_text.setVisibility(View.VISIBLE);
							main_bottom_friend_text.setText("" + unreadCount);
						} else {
							main_bottom_friend_text.setVisibility(View.GONE);
							unreadCount=0;
						}
						// The capped total, from 0 to 99, is shared with PushService.retryCount
						// and passed to SoundHelper.updateBadge.
						PushService.retryCount =unreadCount;
						SoundHelper.updateBadge(MainActivity.this, unreadCount, null);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		try{
			// Foreground state is saved and flagged before the pages refresh, so push handling
			// sees the activity as running.
			RunningStateStore.saveRunningState(this, true);
			// 标记前台运行状态
			PushService.isInForeground = true;
			workPage.refreshNotices();
			customServicePage.refresh(false);
			//检查网络状态并刷新角标
			customServicePage.setHeaderVisible(isNetworkAvailable(this)==false);
			friendPage.refresh();
			personalPage.refresh();
			if(returnToHome==true){
				viewPager.setCurrentItem(TAB_MESSAGE, false);
				returnToHome=false;
			}
		}catch(Throwable ex){
			ex.printStackTrace();

		}
	    super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// All steps share one try, so a throw from an unregister call skips the state reset and
		// unregisterPush after it.
		try{
			//取消监控网络状态
			unregisterReceiver(connectivityReceiver);
			//取消监控屏幕
			unregisterReceiver(screenReceiver);
			//取消前台运行状态
			PushService.isInForeground = false;
			RunningStateStore.saveRunningState(this, false);
			customServicePage.unregisterPush();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	    super.onDestroy();
	}
	
	/**
	 * Sets all five icons to their unselected image; onPageSelected then selects the one for the
	 * new page.
	 */
	private void resetBottomIcons() {
		try{
			main_bottom_message.setImageResource(R.drawable.bottom_message_unselect);
			main_bottom_address.setImageResource(R.drawable.bottom_addresslist_unselect);
			main_bottom_friend.setImageResource(R.drawable.bottom_friend_unselect);
			main_bottom_me.setImageResource(R.drawable.bottom_me_unselect);
			main_bottom_learn.setImageResource(R.drawable.bottom_learn_unselect);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}	
	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				// Other actions are ignored; the header is shown when no network is available.
				if (!TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
					return;
				}
				
				customServicePage.setHeaderVisible(!isNetworkAvailable(context));
            }catch(Exception ex){
				ex.printStackTrace();
			}
			
		}
	}
	
	/*
	 * 网络检查
	 */			
	private boolean isNetworkAvailable(Context context) {
		// Returns false for a null context, no active network or any exception; otherwise it
		// reports NetworkInfo.isAvailable.
		if (context != null) {
			try{
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null) {
					return networkInfo.isAvailable();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Starting at 0 means the first back press on the message tab always shows the toast.
	 */
	private long lastBackPressTime = 0;
	
	/*
	 * 按返回键
	 */			
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back on any other tab returns to the message tab instead of leaving.
			if(viewPager.getCurrentItem()!=TAB_MESSAGE){
				viewPager.setCurrentItem(TAB_MESSAGE, false);
			}else{
				// Two presses within 2000 ms leave: a press at 0 shows the toast, a second at 1500
				// ms goes home, one at 2500 ms shows the toast again.
				if(System.currentTimeMillis()-lastBackPressTime>2*1000){
					showToastOnActivity("再按一次退出程序");
					lastBackPressTime=System.currentTimeMillis();
				}else{
					//转到后台服务模式
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addCategory(Intent.CATEGORY_HOME);
					startActivity(i);    
				}				
			}	
		}else{
			result= super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/*
	 * 切换页面声明
	 */ 
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int paramInt1, float paramFloat,
				int paramInt2) {
		}

		@Override
		public void onPageScrollStateChanged(int paramInt) {
		}

		@Override
		public void onPageSelected(int paraInt) {
			try{
				showAddFriendHint();
				resetBottomIcons();
				// The bar is shown first and hidden again only for page 0, so the message page is
				// the only one without the bottom bar.
				bottomBar.setVisibility(View.VISIBLE);
				switch (paraInt) {
				case 0:
					bottomBar.setVisibility(View.GONE);
					main_bottom_message.setImageResource(R.drawable.bottom_message_select);
					break;
				case 1:
					main_bottom_friend.setImageResource(R.drawable.bottom_friend_select);
					break;
				case 2:
					main_bottom_learn.setImageResource(R.drawable.bottom_learn_select);
					break;	
				case 3:
					main_bottom_address.setImageResource(R.drawable.bottom_addresslist_select);
					break;
				case 4:
					main_bottom_me.setImageResource(R.drawable.bottom_me_select);
					break;
				default:
					break;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

	}

	/*
	 * 页面控件切换适配器
	 */	
	private class MainPagerAdapter extends PagerAdapter {

		/**
		 * Holds all five page views for the pager's life; the pager only adds and removes them.
		 */
		private List<View> views;

		public MainPagerAdapter(List<View> views) {
			this.views = views;
		}
		
		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Works because instantiateItem returns the view itself as the page key.
			return arg0 == arg1;
		}

		/**
		 * The view is removed from the pager but stays in the list, so instantiateItem can add the
		 * same instance back when the page comes into range again.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			// Returning the view as the key is what isViewFromObject compares against.
			return views.get(position);
		}
	}
	
	/**
	 * 获取屏幕状态广播
	 */
	private class ScreenStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				String action = intent.getAction();
				// Keeps the static isScreenOn in step with screen on and off broadcasts.
				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					isScreenOn = true;
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					isScreenOn = false;
				} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
	private ScreenStateReceiver screenReceiver = new ScreenStateReceiver();

	/**
	 * Public callbacks; onActivityResult hands a picked file to filePathCallback if set, otherwise
	 * to filePathCallbacks.
	 */
	public ValueCallback<Uri> filePathCallback;
	public ValueCallback<Uri[]> filePathCallbacks;
	private Intent fileChooserIntent;
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
				// Request code 0 is the scan started from the popup menu. The scanned text is
				// handled on a worker thread, and control still falls through to the checks below.
				if (requestCode==0&&resultCode==RESULT_OK&&data!=null) {
					final String codedContent = data.getStringExtra("codedContent");
					final String token =codedContent;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								//开始尝试按照新方式解析二维码
								JSONObject object=new JSONObject(codedContent);
								String appName=object.optString("type");
								String dataValue=object.optString("value");
								if(TextUtils.equals(appName, "addfriend")){
									// The account is fetched on this worker thread and handed over
									// through the static FriendPersinalInformation.friend before
									// that activity starts.
									final UserInfo friend=PushService.fetchAccount(dataValue);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											FriendPersinalInformation.friend = friend;
											Intent intent = new Intent(MainActivity.this,
												FriendPersinalInformation.class);
											startActivity(intent);
										}
									});
									return;
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							try {
								// The token is URL-encoded with Uri.encode because it is raw
								// scanned text.
								String url ="Home/SelectQRCodeByToken?token="+Uri.encode(token);
								String result =HttpHelper.getApi(url);
								JSONObject jsonObject =new JSONObject(result);
								if(jsonObject.getBoolean("flag")){
									JSONObject object =jsonObject.getJSONObject("model");
									String userId="" + AccountManager.getCurrentAccount().getUserId();
									// Only a token with status 0 is accepted: it is marked status
									// 1 for the current user, and on success PCLoginActivity opens
									// with request code 1.
									if(object.getInt("status")==0){
										String updateResult=HttpHelper.getApi("Home/UpdQRCodeByToken?token="+Uri.encode(token)+"&userid="+userId+"&status=1");
										JSONObject jsonObject2=new JSONObject(updateResult);
										final String flag=jsonObject2.getBoolean("flag")?"成功":"失败";
										if(TextUtils.equals(flag, "成功")){
											runOnUiThread(new Runnable() {
												public void run() {
													Intent intent = new Intent(MainActivity.this, PCLoginActivity.class);
													intent.putExtra("token", token);
													startActivityForResult(intent,1);
												}
											});
										}else{
											// showToast posts to the main thread, since this runs
											// on the worker.
											showToast("登录失败");
										}
									}else{
										showToast("二维码无效");
									}
								}else{
									showToast("二维码无效");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				// A scan with RESULT_OK also reaches the switch below and ends in default.
				if (resultCode != RESULT_OK) {
					// On cancel, the waiting callbacks get null and are dropped, so a later
					// chooser can set new ones.
					if (requestCode == 11 || requestCode == 10) {
						clearFileCallbacks();
					}
					return;
				}
				switch (requestCode) {
				case 11:
				case 10:
					try {
						if (filePathCallback != null) {
							String sourcePath = FileHelper.getSourcePath(this,fileChooserIntent, data);
							// An empty or missing source path is treated like a cancel.
							if (TextUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
								Log.w("MyActivity", "sourcePath empty or not exists.");
								clearFileCallbacks();
								return;
							}
							// The callback gets a file Uri built from the resolved path, not the
							// Uri from the result intent.
							Uri uri = Uri.fromFile(new File(sourcePath));
							filePathCallback.onReceiveValue(uri);
						}else if (filePathCallbacks != null) {
							String sourcePath = FileHelper.getSourcePath(this,fileChooserIntent, data);
							if (TextUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
								Log.w("MyActivity", "sourcePath empty or not exists.");
								clearFileCallbacks();
								return;
							}
							Uri uri = Uri.fromFile(new File(sourcePath));
							filePathCallbacks.onReceiveValue(new Uri[] { uri });
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
	
				default:
					break;
				}
			}
	
	
	/**
	 * Request code 10 routes the result to the file-callback case in onActivityResult.
	 */
	public void openFileChooser() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("*/*");
		startActivityForResult(i, 10);
	}
	/**
	 * Creates the image directory with any missing parents, only if it does not exist.
	 */
	public void ensureImageDir() {
		String imageDir = FileHelper.getImageDir();
		File dir =new File(imageDir);
		if(!dir.exists()){
			dir.mkdirs();
		}
	}
	
	/**
	 * Each callback gets null, which tells it no file was chosen, and is then set to null so it is
	 * not answered twice.
	 */
	private void clearFileCallbacks() {
		try{
			if (filePathCallback != null) {
				filePathCallback.onReceiveValue(null);
				filePathCallback = null;
			}
			if (filePathCallbacks != null) {
				filePathCallbacks.onReceiveValue(null);
				filePathCallbacks = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void handleNotifyIntent(){
		try {
			// A userid extra of 0 or more opens that chat directly, passing on the group, nickname
			// and notify extras; -1 means none was given.
			int userId=getIntent().getIntExtra("userid", -1);
			if(userId>=0){
				Intent intent=new Intent(MainActivity.this,CustomServiceListDetail.class);
				intent.putExtra("isGroupChat", getIntent().getBooleanExtra("isGroupChat", false));
				intent.putExtra("userid",userId);
				intent.putExtra("toNickName", getIntent().getStringExtra("toNickName"));
				intent.putExtra("isFromNotify", getIntent().getBooleanExtra("isFromNotify", false));
				startActivity(intent);
			}else{
				//清理掉所有通知
				if(getIntent().getBooleanExtra("isFromNotify", false)){
					// Only intents marked as coming from a notification clear all notifications.
					PushService.cancelAllNotifications();
				}
				//处理推送内容
				String content =PushContentStore.getPushContent();
				if (!TextUtils.isEmpty(content)) {
					Intent intent = null;
					// Only the start of the stored content is matched. 1100 and 1200 open a
					// one-to-one or a group chat with an id taken by trimmedSubstring(content, 4,
					// 20) and (content, 24, 20); 1110 opens FriendNewActivity and 1800
					// NoticeActicity.
					if (content.startsWith("1100")) {
						String senderId = PushPacketBuilder.trimmedSubstring(content, 4, 20);

						intent = new Intent(MainActivity.this, CustomServiceListDetail.class);
						intent.putExtra("isGroupChat", false);
						// Integer.valueOf throws NumberFormatException on a non-numeric id; the
						// outer catch logs it before the stored content is cleared.
						intent.putExtra("userid", Integer.valueOf(senderId));
						intent.putExtra("toNickName", "");
						intent.putExtra("isFromNotify", true);
						startActivity(intent);
					} else if (content.startsWith("1110")) {
						// 新增好友
						intent =new Intent(MainActivity.this,FriendNewActivity.class);
						intent.putExtra("isFromNotify", true);
						startActivity(intent);
					} else if (content.startsWith("1800")) {
						// 新公告
						intent =new Intent(MainActivity.this,NoticeActicity.class);
						intent.putExtra("isFromNotify", true);
						startActivity(intent);
					} else if (content.startsWith("1200")) {
						String senderId = PushPacketBuilder.trimmedSubstring(content, 24, 20);

						intent = new Intent(MainActivity.this, CustomServiceListDetail.class);
						intent.putExtra("isGroupChat", true);
						intent.putExtra("userid", Integer.valueOf(senderId));
						intent.putExtra("isFromNotify", true);
						intent.putExtra("toNickName", "");
						startActivity(intent);
					} else if (content.startsWith("1850")) {

					} else if (content.startsWith("1850")) {

					}
					// The content is cleared in memory and in storage after dispatch, so the next
					// onCreate or onNewIntent does not open the same page again.
					PushContentStore.setPushContent("");
					PushContentStore.saveHuaweiPushContent(MainActivity.this, "");
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Posts the toast to the main thread so worker threads in onActivityResult can call it.
	 */
	private void showToast(final String text){
		runOnUiThread(new Runnable(){
			
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	@SuppressLint("NewApi")
	private void showMorePopup(View parent){
		// The popup is focusable, so it takes key and touch focus while shown.
		final View root = LayoutInflater.from(this).inflate(R.layout.popup_window_more, null);
		final PopupWindow popupWindow = new PopupWindow(root, 
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		//新增好友
		add_friend = (TextView) root.findViewById(R.id.main_top_add_friend);
		add_friend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(MainActivity.this,FriendAddActivity.class);            		
				startActivity(intent);				
			}
		});
		//新增群组
		group_chat = (TextView) root.findViewById(R.id.main_top_group_chat);
		group_chat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(MainActivity.this,GroupSelectListActivity.class);            		
				startActivity(intent);
			}
		});
		//发起聊天
		chat = (TextView) root.findViewById(R.id.main_top_chat);
		chat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// Without the chat permission, the click only requests it and returns, leaving
					// the popup open.
					if(!ChatPermission.isGranted(MainActivity.this)){
						ChatPermission.requestPermission(MainActivity.this);
						return;
					}
					Intent intent =new Intent(MainActivity.this,MultAllSelectMemberActivity.class);
					intent.putExtra("isAudioChat", false);
					startActivity(intent);
					popupWindow.dismiss();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
		
		//发起扫一扫
		sao = (TextView) root.findViewById(R.id.main_top_group_sao);
		sao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scan result comes back to onActivityResult with request code 0.
				popupWindow.dismiss();
				Intent intent =new Intent(MainActivity.this,CaptureActivity.class);            		
				startActivityForResult(intent, 0);
			}
		});
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("popupwin", "onTouch : ");
				return false;
			}
		});
		// A background drawable is set so touches outside the popup dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// The popup drops below the button, shifted 120 dp to the left and converted to pixels for
		// this screen.
		popupWindow.showAsDropDown(parent, -AppUtils.dpToPx(this,120f), 0, Gravity.BOTTOM);
	}
}
