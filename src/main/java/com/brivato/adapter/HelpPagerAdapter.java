/*
 * Supplies a view pager with one help page per entry in an array of screen ids. Each page is a
 * Help1Fragment that is told which screen to show and its own index. Every page reports the same
 * indicator icon and a one-based title.
 */
package com.brivato.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brivato.R;
import com.brivato.screens.Help1Fragment;

public class HelpPagerAdapter extends FragmentStatePagerAdapter implements PagerIconProvider {
	int[] screenIds;
	int currentPosition;
	
	public HelpPagerAdapter(int[] screenIds, FragmentManager fm) {
		super(fm);
		this.screenIds=screenIds;
	}

	@Override
	public int getIconResId(int index) {
		return R.drawable.icon_indicator_selector;
	}

	@Override
	public int getCount() {
		return screenIds.length;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are one-based: position 0 gives "Page #1".
		return "Page #"+(position+1);
	}

	@Override
	public Fragment getItem(int position) {
		currentPosition=position;
		Help1Fragment help1Fragment = new Help1Fragment();
		Bundle bundle = new Bundle();
		// The fragment learns which screen id to show, and its page index, through its arguments.
		bundle.putInt("help_screen", screenIds[position]);
		bundle.putInt("position", currentPosition);
		help1Fragment.setArguments(bundle);
		return help1Fragment;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// position none: pages are always recreated
		return POSITION_NONE;
	}
}
