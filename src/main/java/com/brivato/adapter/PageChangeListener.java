package com.brivato.adapter;

import android.support.v4.view.ViewPager;

/**
 * Adds no members and only gives ViewPager.OnPageChangeListener a name in this package.
 */
public interface PageChangeListener extends ViewPager.OnPageChangeListener {
	
}
