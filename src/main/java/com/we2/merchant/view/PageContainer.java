/*
 * Frame layout that hands out its first child cast to ViewPager; with no children getViewPager
 * returns null.
 */
package com.we2.merchant.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the login ViewPager, its only child.
 */
public class PageContainer extends FrameLayout {

	public PageContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewPager getViewPager() {
		return (ViewPager) getChildAt(0);
	}
}
