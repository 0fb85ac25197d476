package com.ralnozo.zcgbim.accounts.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user handed to another screen in an Intent arrives with its values. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

	@Test
	public void userInfoKeepsItsValuesThroughAnIntent() {
		UserInfo user = new UserInfo();
		user.setUserId("7");
		user.setAccount("13800000007");
		user.setNickname("李四");
		user.setHeadImg("http://127.0.0.1/files/7.png");
		user.setLocalHeadImg("/sdcard/IM/cache/7.png");
		user.setGender(1);
		user.setSelected(true);

		Parcel parcel = Parcel.obtain();
		new Intent().putExtra("user", user).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		UserInfo got = (UserInfo) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("user");

		assertEquals("7", got.getUserId());
		assertEquals("13800000007", got.getAccount());
		assertEquals("李四", got.getNickname());
		assertEquals("http://127.0.0.1/files/7.png", got.getHeadImg());
		assertEquals("/sdcard/IM/cache/7.png", got.getLocalHeadImg());
		assertEquals(1, got.getGender());
		assertTrue(got.isSelected());
	}
}
