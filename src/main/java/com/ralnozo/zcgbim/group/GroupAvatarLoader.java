/*
 * Avatar-loading callback base whose loadAvatar does nothing; subclasses override it.
 */
package com.ralnozo.zcgbim.group;

import android.widget.ImageView;

public class GroupAvatarLoader {

	public void loadAvatar(String photoSign,
			ImageView avatarControl, String photoUrl) {
		
	}

}
