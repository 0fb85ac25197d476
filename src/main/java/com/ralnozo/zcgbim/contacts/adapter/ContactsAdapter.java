package com.ralnozo.zcgbim.contacts.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.contacts.model.ContactInfo;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.ImageLoadListenerAdapter;
import com.ralnozo.zcgbim.utils.ImageUtils;

import java.util.List;

/**
 * Rows of the company address book: a department entry (userId 0) shows its name and member count
 * (50dp high), a person shows avatar, name and position (61dp high), as CompanyContactsList and
 * CompanyContactsSearchList size the list by. In search results (search = true) a person's row
 * also names the department.
 */
public class ContactsAdapter extends BaseAdapter {
	private static final int TYPE_DEPARTMENT = 0;
	private static final int TYPE_PERSON = 1;

	private Context context;
	private List<ContactInfo> contacts;
	private boolean search;
	private ImageLoader photoLoader;

	public ContactsAdapter(Context context, List<ContactInfo> contacts, boolean search) {
		this.context = context;
		this.contacts = contacts;
		this.search = search;
		this.photoLoader = new ImageLoader(context);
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
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return contacts.get(position).getUserId() == 0 ? TYPE_DEPARTMENT : TYPE_PERSON;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactInfo contact = contacts.get(position);
		if (getItemViewType(position) == TYPE_DEPARTMENT) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.company_contact_department_item, parent, false);
			}
			TextView nameView = (TextView) convertView.findViewById(R.id.company_contact_item_name);
			TextView countView = (TextView) convertView.findViewById(R.id.company_contact_item_count);
			String name = !TextUtils.isEmpty(contact.getDepartName()) ? contact.getDepartName() : contact.getNickName();
			nameView.setText(name);
			countView.setText("(" + contact.getCount() + ")");
		} else {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.company_contact_person_item, parent, false);
			}
			TextView nameView = (TextView) convertView.findViewById(R.id.company_contact_item_name);
			TextView positionView = (TextView) convertView.findViewById(R.id.company_contact_item_position);
			ImageView headView = (ImageView) convertView.findViewById(R.id.company_contact_item_headphoto);
			nameView.setText(contact.getNickName());
			String detail = contact.getPosition();
			if (search && !TextUtils.isEmpty(contact.getDepartName())) {
				detail = TextUtils.isEmpty(detail) ? contact.getDepartName() : contact.getDepartName() + " " + detail;
			}
			positionView.setText(detail);
			if (!TextUtils.isEmpty(contact.getImagePath()) && ImageUtils.isCached(contact.getImg(), contact.getImagePath())) {
				headView.setTag(contact.getImagePath());
				photoLoader.loadImage(headView, "", contact.getImagePath(), bitmapCallback);
			} else {
				headView.setTag(contact.getImg());
				headView.setImageResource(R.drawable.touxiang);
				if (!TextUtils.isEmpty(contact.getImg())) {
					ImageUtils.downloadHeadPhoto(headView, contact.getImg(), new AvatarListener(contact));
				}
			}
		}
		return convertView;
	}

	/** Keeps a downloaded avatar on its contact and shows it, if the row still shows that contact. */
	private class AvatarListener extends ImageLoadListenerAdapter {
		private final ContactInfo contact;
		private final String url;

		AvatarListener(ContactInfo contact) {
			this.contact = contact;
			this.url = contact.getImg();
		}

		@Override
		public void onHeadPhotoDownloaded(ImageView imageView, String localPath) {
			contact.setImagePath(localPath);
			if (url.equals(imageView.getTag())) {
				imageView.setTag(localPath);
				photoLoader.loadImage(imageView, "", localPath, bitmapCallback);
			}
		}
	}

	private ImageLoader.LoadCallback bitmapCallback = new ImageLoader.LoadCallback() {
		@Override
		public void onImageLoaded(ImageView view, Bitmap bitmap, Object... params) {
			if (view != null && bitmap != null) {
				String path = (String) params[0];
				if (path != null && path.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}
	};
}
