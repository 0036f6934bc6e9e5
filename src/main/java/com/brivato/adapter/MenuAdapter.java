/*
 * Feeds the navigation menu list with one row per menu option, each row holding a label and one of
 * two icons. Profile rows show the signed-in user's picture, fetched from the API with the client
 * bearer token. The notification row swaps its icon according to the home screen's unread flag,
 * and the rest use the option's own drawable. Rows are recycled through a holder kept in the view
 * tag.
 */
package com.brivato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brivato.R;
import com.brivato.customView.MyTextView;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.ApiEndpoint;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.MenuOptions;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.BrivatoApplication;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
	private ArrayList<MenuOptions> items;
	private Context context;
	
	private LayoutInflater inflater;
	
	private class MenuViewHolder {
		public MyTextView nameView;
		public ImageView profileIcon;
		public ImageView menuIcon;
	}
	
	public MenuAdapter(Context context, ArrayList<MenuOptions> items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getMenuItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menu_options, parent, false);
			viewHolder = new MenuViewHolder();
			
			viewHolder.nameView = (MyTextView) convertView.findViewById(R.id.tvMenuName);
			viewHolder.profileIcon = (ImageView) convertView.findViewById(R.id.ivMenuImage);
			viewHolder.menuIcon = (ImageView) convertView.findViewById(R.id.ivMenuImageIcon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MenuViewHolder) convertView.getTag();
		}
		
		try{
			viewHolder.nameView.setText(items.get(position).name);
			// The two image views are toggled as a pair so exactly one shows: profileIcon for a
			// profile option, menuIcon for anything else.
			viewHolder.profileIcon.setVisibility(items.get(position).isProfile?View.VISIBLE:View.GONE);
			viewHolder.menuIcon.setVisibility(items.get(position).isProfile?View.GONE:View.VISIBLE);
			
			if(items.get(position).isProfile){
				BrivatoApplication.ion
					.build(context.getApplicationContext())
					.load(ApiClient.baseUrl+ResponseReader.getPath(ApiEndpoint.GET_MY_PROFILE_IMAGE))
					.setHeader("Authorization", "Bearer "+AppConstants.clientToken)
					.withBitmap()
					.placeholder(R.drawable.my_profile_defaut_icon2)
					.error(R.drawable.my_profile_defaut_icon2)
					.intoImageView(viewHolder.profileIcon);
				
			}else if(items.get(position).isNotification){
				// Requires the context to be a HomeScreen. Otherwise the cast throws, the catch
				// below prints it, and the icon keeps whatever a recycled row last held.
				viewHolder.menuIcon.setImageResource(((HomeScreen) context).hasUnreadNotifications?R.drawable.ic_menu_notifications_unread:R.drawable.ic_menu_notifications);
			}else{
				viewHolder.menuIcon.setImageResource(items.get(position).drawable);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Returns the option at a position, the same object getItem hands out, but typed as
	 * MenuOptions instead of Object.
	 */
	public MenuOptions getMenuItem(int position) {
		return items.get(position);
	}
}
