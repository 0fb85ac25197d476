/*
 * Shows one level of a company contact tree fetched from the server and lets the user drill down.
 * onCreate reads the treeID, areaid and pcid extras, builds the views, then loads contacts on a
 * background thread. The parsed list is passed to showContacts on the UI thread, which binds the
 * adapter and sizes the watermark to the list. Tapping an entry with user id 0 opens another
 * instance of this screen for that sub-tree with the same areaid and pcid. Other entries open the
 * personal detail screen through its static field, and the search box opens the search screen.
 */
package com.ralnozo.zcgbim.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.ListViewForScrollView;
import com.ralnozo.zcgbim.bll.watermark.WaterMarkLinearLayout;
import com.ralnozo.zcgbim.contacts.adapter.ContactsAdapter;
import com.ralnozo.zcgbim.contacts.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyContactsList extends BaseActivity {

	/**
	 * Written on the loader thread and read on the UI thread; each index matches a list view
	 * position.
	 */
	private List<ContactInfo> contacts;
	
	private ListViewForScrollView listView;
	
	private ContactsAdapter adapter;
	
	private EditText searchEdit;
	
	private RelativeLayout loadingLayout;
	
	/**
	 * Passed unchanged, along with pcId, to the server request, to nested list screens and to the
	 * search screen.
	 */
	private String areaId = "";
	
	private String pcId = "";
	
	// 添加水印
	private WaterMarkLinearLayout watermarkLayout;
	private ScrollView scrollView;
	private String treeId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_contact_list_view);
		treeId = this.getIntent().getStringExtra("treeID");
		areaId = this.getIntent().getStringExtra("areaid");
		pcId = this.getIntent().getStringExtra("pcid");
		initViews();
		loadContacts();
		// Made non-focusable so a tap fires the click listener that opens search instead of
		// editing in place.
		searchEdit.setFocusable(false);
	}

	private void initViews() {
		loadingLayout = (RelativeLayout)findViewById(R.id.RelativeLayoutJiazai);
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.GONE);
			}
		});
		// 添加水印布局
		watermarkLayout = (WaterMarkLinearLayout) findViewById(R.id.WaterMarkLinearLayout_1);
		scrollView = (ScrollView) findViewById(R.id.scrollview_1);
		ImageView backButton = (ImageView) findViewById(R.id.left_bnt);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CompanyContactsList.this.finish();
			}
		});
		listView = (ListViewForScrollView)findViewById(R.id.contact_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					ContactInfo contact = contacts.get(position);
					// A user id of 0 marks a department folder rather than a person.
					if(contact.getUserId()==0){
						Intent intent = new Intent(CompanyContactsList.this,CompanyContactsList.class);
						intent.putExtra("treeID", contact.getTreeId());
						intent.putExtra("areaid", areaId);
						intent.putExtra("pcid", pcId);
						startActivity(intent);
					} else {
						// The detail screen reads its contact only from this static field, so it
						// must be set before the activity starts.
						CompanyContactsPersonalActivity.selectedContact = contact;
						Intent intent = new Intent(CompanyContactsList.this,CompanyContactsPersonalActivity.class);
						startActivity(intent);
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		searchEdit = (EditText)findViewById(R.id.contact_list_search_content);
		searchEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(CompanyContactsList.this,CompanyContactsSearchList.class);
					intent.putExtra("areaid", areaId);
					intent.putExtra("pcid", pcId);
					startActivity(intent);
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	private void showContacts(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
				adapter = new ContactsAdapter(CompanyContactsList.this,contacts,false);
				listView.setAdapter(adapter);
				// Folder rows count as 50dp and person rows as 61dp. At density 2, two folders and
				// three people give 1 + 200 + 366 = 567 pixels of watermark height.
				int folderHeight = AppUtils.dpToPx(CompanyContactsList.this, 50);
				int personHeight = AppUtils.dpToPx(CompanyContactsList.this, 61);
				int height = 1;
				for (int i = 0; i < contacts.size(); i++) {
					if(contacts.get(i).getUserId()==0){
						height += folderHeight;
					} else {
						height += personHeight;
					}
				}
				// 计算水印高度
				watermarkLayout.setHeight1(height);
				loadingLayout.setVisibility(View.GONE);
				} catch (Exception e) {
					loadingLayout.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}
		});
	}
	
	private void loadContacts(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// An empty treeId falls back to tree id "1".
					String result = HttpHelper.getAppApi("admin/GetContactsList?tid="+(TextUtils.isEmpty(treeId) ? "1" : treeId)+"&uid="+AccountManager.getCurrentAccount().getUserId()+"&areaid="+areaId+"&pcid="+pcId);
					if(!TextUtils.isEmpty(result)){
						JSONObject json = new JSONObject(result);
						JSONArray array = json.getJSONArray("options");
						if(array.length() == 0){
							// 因为没有联系人所以直接退出
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									CompanyContactsList.this.finish();
								}
							});
						} else {
							contacts = new ArrayList<ContactInfo>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject data = array.getJSONObject(i);
								ContactInfo contact = new ContactInfo();
								
								contact.setCompany(data.getString("Company"));
								contact.setDepartName(data.getString("DepartName"));
								contact.setFixed(data.getString("Fixed"));
								contact.setId(data.getString("ID"));
								contact.setMail(data.getString("Mail"));
								contact.setNickName(data.getString("NickName"));
								contact.setPhone(data.getString("Phone"));
								contact.setPosition(data.getString("Position"));
								contact.setImg(data.getString("Img"));
								contact.setSubdate(data.getString("Subdate"));
								contact.setUserId(data.getInt("UserId"));
								contact.setCount(data.getInt("Cou"));
								// optString returns an empty string for a missing Remark, whereas
								// the getString and getInt calls above throw.
								contact.setRemark(data.optString("Remark"));
								
								contacts.add(contact);
							}
							showContacts();
						}
					}
				} catch (Exception e) {
					// Any network or parse failure, including a missing required field, closes the
					// screen.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							CompanyContactsList.this.finish();
						}
					});
				}
			}
		}).start();
	}
}
