/*
 * Binds a list of users to invite rows in a list view, reusing each row's child views through a
 * holder kept in the row's tag. For each row it writes the full name and asks the hosting invite
 * screen which users are already invited, which decides the status line. It then loads the avatar
 * over HTTP with the client bearer token, falling back to a default icon.
 */
package com.brivato.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brivato.R;
import com.brivato.circularImageView.CircularImageView;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.UserData;
import com.brivato.screens.InviteToWorldActivity;
import com.brivato.screens.BrivatoApplication;

import java.util.ArrayList;

public class InviteAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<UserData> users;
	private LayoutInflater inflater;
	
	public InviteAdapter(Context context, ArrayList<UserData> users) {
		this.context = context;
		this.users = users;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InviteViewHolder viewHolder;
		
		// Views are inflated and looked up only for a new row. A recycled row brings its holder
		// back through getTag, so every field must be rebound below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_invite_to_world, parent,false);
			viewHolder = new InviteViewHolder();
			
			viewHolder.avatarView = (CircularImageView) convertView.findViewById(R.id.inviteWorldProfilePic);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.inviteWorldProfileName);
			viewHolder.statusView = (TextView) convertView.findViewById(R.id.inviteWorldStatus);
			viewHolder.resendButton = (Button) convertView.findViewById(R.id.reSendButton);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (InviteViewHolder) convertView.getTag();
		}
		// Any failure while binding, including a context that is not an InviteToWorldActivity, is
		// printed, and the row is returned partly filled.
		try{
			viewHolder.nameView.setText(users.get(position).fName+" "+users.get(position).lName);
			// An invited user gets a visible "Pending" line. For anyone else the description is
			// written but the line is hidden, so nothing appears for an uninvited user.
			viewHolder.statusView.setText(((InviteToWorldActivity) context).getInvitedUsers().contains(users.get(position))?"Pending":users.get(position).description);
			viewHolder.statusView.setVisibility(((InviteToWorldActivity) context).getInvitedUsers().contains(users.get(position))?View.VISIBLE:View.GONE);
			// the resend button stays hidden either way
			viewHolder.resendButton.setVisibility(((InviteToWorldActivity) context).getInvitedUsers().contains(users.get(position))?View.GONE:View.GONE);
			
			// The image address is built by formatting the user id into profileImageUrlFormat.
			String imageUrl=String.format(ResponseReader.profileImageUrlFormat, users.get(position).id);
			BrivatoApplication.ion
				.build(context.getApplicationContext())
				.load(imageUrl)
				.setHeader("Authorization", "Bearer "+AppConstants.clientToken)
				.withBitmap()
				.placeholder(R.drawable.my_profile_defaut_icon2)
				.error(R.drawable.my_profile_defaut_icon2)
				.intoImageView(viewHolder.avatarView);
		}catch(Exception e){e.printStackTrace();}
		
		return convertView;
	}
	
	private class InviteViewHolder {
		public CircularImageView avatarView;
		public TextView nameView;
		public TextView statusView;
		public Button resendButton;
	}
}
