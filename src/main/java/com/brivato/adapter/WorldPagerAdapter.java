/*
 * Pages through worlds with one SuggestedWorldFragment each, handing each fragment its World as a
 * serializable argument under the key "world".
 */
package com.brivato.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brivato.fragments.SuggestedWorldFragment;
import com.brivato.model.World;

import java.util.ArrayList;

public class WorldPagerAdapter extends FragmentStatePagerAdapter {

	private Context context;
	public ArrayList<World> worlds;
	
	public WorldPagerAdapter(FragmentManager fragmentManager, Context context, ArrayList<World> worlds) {
		super(fragmentManager);
		this.context = context;
		this.worlds = worlds;
	}

	@Override
	public int getItemPosition(Object object) {
		// position none: pages are always recreated
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle bundle = new Bundle();
		// Pages are built from the list's contents at call time, so the list must be updated
		// before notifyDataSetChanged for a removal to show.
		bundle.putSerializable("world", worlds.get(position));
		SuggestedWorldFragment fragment=new SuggestedWorldFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getCount() {
		return worlds.size();
	}

}
