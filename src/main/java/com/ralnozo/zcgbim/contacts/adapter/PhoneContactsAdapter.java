package com.ralnozo.zcgbim.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.contacts.model.PhoneContact;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the device's phone contacts: a letter header where the sort key changes, the name and
 * the number. Gives the alphabetic bar the first position of each sort key.
 */
public class PhoneContactsAdapter extends BaseAdapter {
	private Context context;
	private List<PhoneContact> contacts;
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();

	public PhoneContactsAdapter(Context context, List<PhoneContact> contacts, FriendQuickAlphabeticBar alphabeticBar) {
		this.context = context;
		this.contacts = contacts;
		for (int i = 0; i < contacts.size(); i++) {
			String key = contacts.get(i).getSortKey();
			if (!alphaIndexer.containsKey(key)) {
				alphaIndexer.put(key, i);
			}
		}
		alphabeticBar.setAlphaIndexer(alphaIndexer);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.phone_contact_list_item, parent, false);
		}
		TextView alphaView = (TextView) convertView.findViewById(R.id.alpha);
		TextView nameView = (TextView) convertView.findViewById(R.id.name);
		TextView numberView = (TextView) convertView.findViewById(R.id.phone_contact_number);

		PhoneContact contact = contacts.get(position);
		nameView.setText(contact.getName());
		numberView.setText(contact.getNumber());
		String previousKey = position > 0 ? contacts.get(position - 1).getSortKey() : " ";
		if (contact.getSortKey().equals(previousKey)) {
			alphaView.setVisibility(View.GONE);
		} else {
			alphaView.setVisibility(View.VISIBLE);
			alphaView.setText(contact.getSortKey());
		}
		return convertView;
	}
}
