/*
 * Shows a plain list of users with name, description and avatar, using the same row layout as the
 * invite list but without any invited state. Each call to getView builds a new row and holder and
 * ignores the recycled view. It then loads the avatar from an address formatted from the user id,
 * sent with the client bearer token.
 */
package com.brivato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivato.R;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.UserData;
import com.brivato.screens.BrivatoApplication;

import java.util.ArrayList;

public class UserListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<UserData> users;
	
	public UserListAdapter(Context context, ArrayList<UserData> users) {
		this.context = context;
		inflater=LayoutInflater.from(context);
		this.users=users;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Nothing is caught here, unlike the invite list, so an exception while binding leaves
		// getView.
		UserData user=users.get(position);
		
		// a fresh row is inflated every time
		View rowView=inflater.inflate(R.layout.row_invite_to_world, parent,false);
		UserViewHolder viewHolder=new  UserViewHolder();
		viewHolder.avatarView=(ImageView) rowView.findViewById(R.id.inviteWorldProfilePic);
		viewHolder.nameView=(TextView)rowView.findViewById(R.id.inviteWorldProfileName);
		viewHolder.statusView=(TextView)rowView.findViewById(R.id.inviteWorldStatus);
		
		viewHolder.nameView.setText(user.fName+" "+user.lName);
		viewHolder.statusView.setText(user.description);
		
		// The image address comes from formatting the user id into profileImageUrlFormat.
		String imageUrl=String.format(ResponseReader.profileImageUrlFormat, user.id);
		
		BrivatoApplication.ion.build(context.getApplicationContext()).load(imageUrl)
		.setHeader("Authorization", "Bearer "+AppConstants.clientToken)
		.withBitmap()
		.placeholder(R.drawable.my_profile_defaut_icon2)
		.error(R.drawable.my_profile_defaut_icon2)
		.intoImageView(viewHolder.avatarView);
		
		return rowView;
	}
	
	/**
	 * Used only as a local variable within getView and never stored in the row's tag, so it gives
	 * no reuse between calls.
	 */
	static class UserViewHolder{
		public ImageView avatarView;
		public TextView nameView;
		public TextView statusView;
	}

}
