/*
 * Lists the device's phone contacts, lets the user filter them by typed text and opens the dialer
 * for a tapped entry. onCreate starts an asynchronous query of the phone-number table, and
 * ContactsQueryHandler builds one PhoneContact per distinct number, sorts them by the NameUtils
 * sort key and passes them to showContacts. Filtering builds filteredContacts from allContacts
 * with PhoneContact.matches, and the click handler picks from whichever list the search box state
 * says is on screen. showContacts binds a new adapter and wires the alphabetic side bar to the
 * list.
 */
package com.ralnozo.zcgbim.contacts;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.contacts.adapter.PhoneContactsAdapter;
import com.ralnozo.zcgbim.contacts.model.PhoneContact;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;
import com.ralnozo.zcgbim.utils.NameUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalPhoneContactsList extends BaseActivity {

    private ListView listView;
    private EditText searchEdit;
    /**
     * Null until a query returns at least one row; afterwards it holds one contact per distinct
     * number in sort-key order.
     */
    private List<PhoneContact> allContacts;
    /**
     * Rebuilt on each non-empty search; its positions match the list view only while the search
     * box holds text.
     */
    private List<PhoneContact> filteredContacts;
    /**
     * Used while loading to skip rows whose number was already seen.
     */
    private Map<String, PhoneContact> contactsByNumber = null;
    private AsyncQueryHandler queryHandler;
    private PhoneContactsAdapter adapter;


    private FriendQuickAlphabeticBar alphabeticBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list_view);

        initViews();

        queryContacts();

    }

    private void initViews(){
        ImageView backImg = (ImageView) findViewById(R.id.left_bnt);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        alphabeticBar = (FriendQuickAlphabeticBar) findViewById(R.id.fast_scroller);
        queryHandler = new ContactsQueryHandler(LocalPhoneContactsList.this.getContentResolver());

        listView = (ListView) findViewById(R.id.contact_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    PhoneContact contact = null;

                    // Must mirror afterTextChanged: empty trimmed text means the full list is
                    // shown, otherwise the filtered one, so the position indexes the same list the
                    // user tapped.
                    if(TextUtils.isEmpty(searchEdit.getText().toString().trim())){
                        contact = allContacts.get(position);
                    } else {
                        contact = filteredContacts.get(position);
                    }

                    if(contact != null){
                        // ACTION_DIAL opens the dialer with the number filled in; it does not
                        // place the call itself.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.getNumber()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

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
                    String searchString = s.toString().trim();

                    // Clearing the search restores the full list; otherwise every contact is
                    // tested and the matches are shown in their existing order.
                    if(TextUtils.isEmpty(searchString)){
                        showContacts(allContacts);
                    }else{
                        filteredContacts = new ArrayList<PhoneContact>();

                        for (int i = 0; i < allContacts.size(); i++) {
                            if (allContacts.get(i).matches(searchString)) {
                                filteredContacts.add(allContacts.get(i));
                            }
                        }
                        showContacts(filteredContacts);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void queryContacts(){
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // Column order matters: onQueryComplete reads the name at index 1, the number at 2 and the
        // contact id at 4.
        String[] projection = { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, "sort_key", ContactsContract.CommonDataKinds.Phone.CONTACT_ID };

        // Rows are requested ordered by the provider's sort_key with locale collation; the result
        // arrives in onQueryComplete on the thread that created the handler.
        queryHandler.startQuery(0, null, uri, projection, null, null, "sort_key COLLATE LOCALIZED asc");
    }


    @SuppressLint("HandlerLeak")
    private class ContactsQueryHandler extends AsyncQueryHandler {
        /**
         * Asynchronous query handler.
         *
         * @param cr {@link ContentResolver}
         */
        public ContactsQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A null or empty cursor leaves allContacts and the list unchanged.
            if (cursor != null && cursor.getCount() > 0) {
                contactsByNumber = new HashMap<String, PhoneContact>();
                allContacts = new ArrayList<PhoneContact>();
                cursor.moveToFirst();

                for (int i = 0; i < cursor.getCount(); i++) {

                    cursor.moveToPosition(i);

                    String name = cursor.getString(1);
                    String number = cursor.getString(2);
                    int contactId = cursor.getInt(4);

                    // Deduplicates by the exact number string: a number stored under two contacts
                    // keeps only its first row, while the same digits written differently, such as
                    // with and without spaces, count as separate entries.
                    if(!contactsByNumber.containsKey(number)){
                        PhoneContact contact = new PhoneContact();
                        contact.setName(name);
                        contact.setNumber(number);
                        contact.setSortKey(NameUtils.getSortKey(name));
                        contact.setSearchKey(NameUtils.getPinyin(name));
                        contact.setContactId(contactId);

                        allContacts.add(contact);

                        contactsByNumber.put(number, contact);
                    }


                }

                if(allContacts.size() > 0){
                    // Orders the list by the NameUtils sort key instead of relying on the
                    // provider's row order.
                    Collections.sort(allContacts, contactComparator);

                    showContacts(allContacts);
                }
            }
            super.onQueryComplete(token, cookie, cursor);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void showContacts(List<PhoneContact> showContacts){
        // A new adapter is built for each call, whether showing the full or the filtered list, and
        // the alphabetic bar is passed in with it.
        adapter = new PhoneContactsAdapter(LocalPhoneContactsList.this, showContacts, alphabeticBar);

        listView.setAdapter(adapter);

        TextView fastPosition = (TextView) findViewById(R.id.fast_position);
        alphabeticBar.setHintView(fastPosition);

        alphabeticBar.setListView(listView);
        // Passes the bar's current measured height, which getHeight reports as 0 if the bar has
        // not been laid out yet.
        alphabeticBar.setHight(alphabeticBar.getHeight());
        alphabeticBar.setVisibility(View.VISIBLE);
    }

    private Comparator<PhoneContact> contactComparator = new Comparator<PhoneContact>() {
        @Override
        public int compare(final PhoneContact currentContact, final PhoneContact newContact) {
            int result = 0;
            try {
                // A null sort key makes compareTo throw; the catch then returns 0, so that pair is
                // treated as equal.
                result = currentContact.getSortKey().compareTo(newContact.getSortKey());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    };
}
