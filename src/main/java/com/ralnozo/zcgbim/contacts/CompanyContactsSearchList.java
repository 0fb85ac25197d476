/*
 * Searches company contacts on the server by the text typed into the search box and shows the
 * results in a paged list. Every edit calls searchContacts(1), and a scroll to the bottom asks for
 * the next page. Each request runs on a worker thread, tags itself with a fresh random token and
 * hands the JSON back to the UI thread, which applies only the reply whose token matches the
 * latest one. Parsed entries go into the shared contacts list, refreshList rebinds or notifies the
 * adapter, and updateListHeight gives the watermark layout a height computed from the entry types.
 * Tapping an entry opens either the CompanyContactsList tree view or the personal detail screen.
 */
package com.ralnozo.zcgbim.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.bll.watermark.SmartScrollView;
import com.ralnozo.zcgbim.bll.watermark.WaterMarkLinearLayout;
import com.ralnozo.zcgbim.contacts.adapter.ContactsAdapter;
import com.ralnozo.zcgbim.contacts.model.ContactInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyContactsSearchList  extends BaseActivity {

    private ListView listView;
    private EditText searchEdit;
    /**
     * Backs the adapter directly: the same list instance is cleared and refilled on the UI thread,
     * so positions from the list view index straight into it.
     */
    private List<ContactInfo> contacts = new ArrayList<ContactInfo>();
    private ContactsAdapter adapter;
    private RelativeLayout loadingLayout;
    private WaterMarkLinearLayout waterMarkLayout;
    /**
     * Current page as last reported by the server's pageindex, not the page that was requested;
     * starts at 1.
     */
    private int pageIndex = 1;
    /**
     * Total page count reported by pagecount; until a reply arrives, the initial 100 keeps
     * pageIndex < pageCount true.
     */
    private int pageCount = 100;
    /**
     * Set before a scroll-triggered load and cleared at the end of the worker thread, so a second
     * bottom-scroll does not start an overlapping page request.
     */
    boolean loading = false;
    private SmartScrollView scrollView;

    /**
     * Token of the most recent request; each new request overwrites it, which is what lets older
     * replies be told apart and dropped.
     */
    private String token = "";
    private String areaId = "";
    private String pcId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_contact_list_view);

        areaId = getIntent().getStringExtra("areaid");
        pcId = getIntent().getStringExtra("pcid");

        initViews();
    }

    private void initViews(){

        waterMarkLayout = (WaterMarkLinearLayout) findViewById(R.id.WaterMarkLinearLayout_1);

        loadingLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutJiazai);
        // The loading overlay starts hidden; tapping it hides it again without stopping the
        // request in flight.
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.GONE);
            }
        });

        ImageView backImg = (ImageView) findViewById(R.id.left_bnt);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        scrollView = (SmartScrollView) findViewById(R.id.scrollview_1);

        listView = (ListView) findViewById(R.id.contact_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ContactInfo contactInfo = contacts.get(position);
                    // Type 0 entries are opened as a tree node in CompanyContactsList using their
                    // tree id; any other type opens the single-person screen.
                    if(contactInfo.getType()==0){

                        Intent intent = new Intent(CompanyContactsSearchList.this,CompanyContactsList.class);
                        intent.putExtra("treeID",contactInfo.getTreeId());
                        startActivity(intent);
                    }else{

                        // The detail screen gets the chosen contact from this static field rather
                        // than from the intent, so it must be set before startActivity.
                        CompanyContactsPersonalActivity.selectedContact = contactInfo;

                        Intent intent =new Intent(CompanyContactsSearchList.this, CompanyContactsPersonalActivity.class);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        scrollView.setScanScrollChangedListener(new SmartScrollView.ScrollListener() {

            @Override
            public void onScrollToBottom() {
                // Example: after a reply with pageindex 2 and pagecount 3, reaching the bottom
                // requests page 3; once pageindex is 3 the condition fails and no more pages are
                // requested.
                if( pageIndex < pageCount && ! loading){

                    loading = true;
                    searchContacts(pageIndex + 1);

                }
            }

            @Override
            public void onScrollToTop() {
            }
        });

        searchEdit = (EditText)findViewById(R.id.contact_list_search_content);

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {



            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {



            }
            @Override
            public void afterTextChanged(Editable s) {
                try {


                    // Every edit restarts the search at page 1, so the reply replaces the list
                    // instead of appending to it.
                    searchContacts(1);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void refreshList(){
        try {

            // Branches on the server's page index, not the requested page: page 1 builds a fresh
            // adapter over the list, while later pages notify the existing adapter and fall back
            // to creating one if none exists yet.
            if(pageIndex == 1){
                adapter = new ContactsAdapter(CompanyContactsSearchList.this, contacts,true);
                listView.setAdapter(adapter);
                updateListHeight();


                hideLoading();

            }else{
                if (adapter == null) {
                    adapter = new ContactsAdapter(CompanyContactsSearchList.this, contacts,true);
                    listView.setAdapter(adapter);

                } else {
                    adapter.notifyDataSetChanged();
                }
                updateListHeight();

                hideLoading();

            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Computes a pixel height as 1 plus 50dp per type-0 entry and 61dp per other entry; for
     * example, if dpToPx returns 100 and 122, two type-0 and three other entries give 1 + 200 +
     * 366 = 567.
     */
    private void updateListHeight(){
        int itemHeight1 = AppUtils.dpToPx(CompanyContactsSearchList.this, 50.0F);
        int itemHeight2 = AppUtils.dpToPx(CompanyContactsSearchList.this, 61.0F);

        int scrollHeight = 1;

        for (int i = 0; i < contacts.size(); i++) {
            if(contacts.get(i).getType() == 0){
                scrollHeight = scrollHeight + itemHeight1;
            }else{
                scrollHeight = scrollHeight + itemHeight2;
            }
        }

        waterMarkLayout.setHeight1(scrollHeight);


    }



    /**
     * Posts to the UI thread so it can be called from the worker thread as well as from UI code.
     */
    private void hideLoading(){

        runOnUiThread(new Runnable(){
            @Override
            public void run() {

                try {
                    loadingLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    private void searchContacts(final int page){
        final  String nick = searchEdit.getText().toString().trim();
        // Blank search text sends no request and leaves the current list as it is.
        if(TextUtils.isEmpty(nick)){
            return;
        }

        // The overlay is shown before the worker starts; it is hidden by refreshList, by
        // hideLoading on an empty reply, or by a tap.
        loadingLayout.setVisibility(View.VISIBLE);

        // A new random token per request; the server echoes it back, and only the
        // reply carrying the latest value is applied.
        final String requestToken = UUID.randomUUID().toString().replaceAll("-", "");
        token = requestToken;

        new Thread(new Runnable(){
            @Override
            public void run() {

                try {
                    final String json = HttpHelper.getAppApi("Admin/GetContactMemberInfoList?nick=" + URLEncoder.encode(nick, "UTF-8") +
                            "&page=" + page + "&token=" + requestToken + "&uid="
                            + AccountManager.getCurrentAccount().getUserId() + "&areaid="
                            + areaId + "&pcid=" + pcId );

                    // An empty response body is treated as no result: the overlay is hidden and
                    // the list is left untouched.
                    if(! TextUtils.isEmpty(json)){
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {

                                try {

                                    JSONObject jsonObject = new JSONObject(json);

                                    String tokenNew = jsonObject.getString("token");

                                    // Only the answer to the latest request is shown
                                    if(TextUtils.equals(token, tokenNew)){

                                        // Paging fields are updated only from the latest reply.
                                        pageCount = jsonObject.getInt("pagecount");
                                        pageIndex = jsonObject.getInt("pageindex");

                                        JSONArray option = jsonObject.getJSONArray("option");

                                        // A reply with no entries clears the list whatever page
                                        // was requested.
                                        if(option.length() == 0){
                                            contacts.clear();
                                            refreshList();
                                        }else{

                                            // Page 1 replaces the list; later pages append to it.
                                            if(page==1){
                                                contacts.clear();
                                            }

                                            for(int j=0;j<option.length();j++) {
                                                JSONObject contact = option.getJSONObject(j);

                                                ContactInfo contactInfo = new ContactInfo();


                                                contactInfo.setCompanyName(contact.getString("companyname"));
                                                contactInfo.setDepartmentName(contact.getString("department"));
                                                contactInfo.setTelephone(contact.getString("tele"));
                                                contactInfo.setId(contact.getString("id"));
                                                contactInfo.setMail(contact.getString("mail"));
                                                contactInfo.setNickName(contact.getString("nickname"));
                                                contactInfo.setMobilePhone(contact.getString("mobilephone"));
                                                contactInfo.setPosition(contact.getString("pos"));
                                                contactInfo.setHeadImage(contact.getString("headimg"));
                                                // getString and getInt throw when a key is missing,
                                                // which stops processing this reply in the catch
                                                // below; only Remark is optional and becomes an
                                                // empty string when absent.
                                                contactInfo.setUserId(contact.getInt("UserId"));
                                                contactInfo.setDepartCount(contact.getInt("con"));
                                                contactInfo.setRemark(contact.optString("Remark"));

                                                contacts.add(contactInfo);
                                            }
                                            refreshList();
                                        }
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    }else{
                        hideLoading();
                    }

                } catch (Exception e) {
                    // Any failure on the worker thread, such as the request throwing, closes the
                    // screen from the UI thread.
                    e.printStackTrace();

                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {

                            finish();
                        }
                    });
                }

                // Runs after the request on every path, including failure, so the next
                // bottom-scroll can load again; it is posted after the reply, so the reply is
                // applied on the UI thread first.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        loading  = false;
                    }
                });
            }
        }).start();
    }


}
