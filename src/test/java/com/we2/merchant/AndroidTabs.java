package com.we2.merchant;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs with a text indicator out of the TabWidget. These
 * empty shadows replace it, so the real TabHost and TabSpec run as on a device:
 * {@code @Config(shadows = { AndroidTabs.Host.class, AndroidTabs.Spec.class })}.
 */
public class AndroidTabs {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
