package com.we2.merchant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.we2.merchant.activity.LoginSelectorActivity;
import com.we2.merchant.activity.TabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherWithoutUserOpensLoginSelector() {
		Host.bindSpiceService();
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).create().get();
		Intent next = shadowOf(tabs).getNextStartedActivity();
		assertEquals(LoginSelectorActivity.class.getName(), next.getComponent().getClassName());

		LoginSelectorActivity selector = Robolectric.buildActivity(LoginSelectorActivity.class, next).setup().get();
		assertEquals(selector.getString(R.string.loginAsManager), ((TextView) selector.findViewById(R.id.login_selector_manager)).getText().toString());
	}
}
