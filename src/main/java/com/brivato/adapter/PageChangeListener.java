package com.brivato.adapter;

import android.support.v4.view.ViewPager;

/**
 * Adds no members and only gives ViewPager.f a name in this package.
 */
public interface PageChangeListener extends ViewPager.f {
	
}
