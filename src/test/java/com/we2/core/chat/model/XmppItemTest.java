/*
 * Round-trips a sent XmppItem through an Android Parcel and checks that each field set before
 * writing, plus the sent flag and the text type, comes back through CREATOR.
 */
package com.we2.core.chat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppItemTest {

	@Test
	public void itemCrossesAParcelWhole() {
		XmppItem item = XmppItem.sent("ann1", "Hello", "Ann", "http://x/a.png");
		item.setId("7");
		item.setDate(1400000000000L);
		item.setStatus(ItemStatus.Read);

		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds to 0 so CREATOR reads from the start of what was written; otherwise reading
		// would begin at the end of the data.
		parcel.setDataPosition(0);
		XmppItem copy = XmppItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals("7", copy.getId());
		assertEquals(1400000000000L, copy.getDate());
		assertEquals("ann1", copy.getParticipant());
		assertTrue(copy.isSent());
		assertEquals(XmppItem.MSG_TYPE_TEXT, copy.getType());
		assertEquals(ItemStatus.Read, copy.getStatus());
		assertEquals("Hello", copy.getBody());
		assertEquals("Ann", copy.getNickname());
		assertEquals("http://x/a.png", copy.getPictureUrl());
	}
}
