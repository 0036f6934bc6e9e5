package com.brivato.adapter;

/**
 * Gives each page indicator an icon, looked up by page index.
 */
public interface PagerIconProvider {

	int getIconResId(int index);

	// page count, shared with the pager adapter's own count method
	int getCount();
}
