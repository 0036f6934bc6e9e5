/*
 * Shows the user's worlds as cards, each with image, name, creator, member and riff counts and,
 * when the world has one, its latest question with asker, text, time stamps and up to three tags.
 * With a latest question the card takes the answer style if the world has any riffs and the
 * question style otherwise. Taps lead to three screens: the world image opens WorldProfile
 * (request 666), the asker image opens MyProfile (222), and the question text or the whole row
 * opens SingleWorldActivity through openWorld (101). The world list is the caller's and is only
 * read here.
 */
package com.brivato.adapter.questions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.brivato.R;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.TagDetail;
import com.brivato.model.World;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.MyProfile;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.SingleWorldActivity;
import com.brivato.screens.WorldProfile;

import java.util.ArrayList;

public class MyWorldAdapter extends RecyclerView.Adapter
{
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<World> worlds;

	public MyWorldAdapter(Context context, ArrayList<World> worlds)
	{
		this.context = context;
		this.worlds = worlds;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = inflater.inflate(R.layout.row_my_world, null, false);
		return new MyWorldAdapter.MyWorldViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
	{
		// All binding runs in one try: an exception, such as from a missing owner, member list or
		// asker, stops binding at that step and is only printed, so the remaining views keep what
		// a previous row left in them.
		try
		{
			((MyWorldViewHolder) holder).worldImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the world's profile; the result returns under request code 666.
					Intent intent = new Intent(context, WorldProfile.class);
					intent.putExtra("world", worlds.get(position));
					((Activity) context).startActivityForResult(intent, 666);
				}
			});

			((MyWorldViewHolder) holder).worldName.setText(worlds.get(position).name);
			((MyWorldViewHolder) holder).createdBy.setText(context.getString(R.string.created_by_param, worlds.get(position).owner.fName + " " + worlds.get(position).owner.lName));
			((MyWorldViewHolder) holder).userCount.setText(String.valueOf(worlds.get(position).memberList.size()));
			((MyWorldViewHolder) holder).riffCount.setText(String.valueOf(worlds.get(position).riffStreamCount));

			// Round 100x100 Cloudinary thumbnail of the world image, loaded with the client token
			// as a bearer header and the default world picture as placeholder and error image.
			String url = BrivatoApplication.cloudinary.url()
					.transformation(new Transformation().width(100).height(100).crop("thumb").radius("max"))
					.generate(worlds.get(position).imageFile);

			BrivatoApplication.ion.build(context.getApplicationContext()).load(url).setHeader("Authorization", "Bearer " + AppConstants.clientToken).withBitmap().placeholder(R.drawable.world_profile_pic).error(R.drawable.world_profile_pic).intoImageView(((MyWorldViewHolder) holder).worldImage);

			// With no latest question the whole question area is hidden.
			if (worlds.get(position).latestQuestion == null)
			{
				((MyWorldViewHolder) holder).questionContainer.setVisibility(View.GONE);
			}
			else
			{
				((MyWorldViewHolder) holder).questionContainer.setVisibility(View.VISIBLE);
				((MyWorldViewHolder) holder).askerName.setText(worlds.get(position).latestQuestion.askedBy.fName + " " + worlds.get(position).latestQuestion.askedBy.lName);
				((MyWorldViewHolder) holder).worldCard.setBackgroundResource(worlds.get(position).riffStreamCount > 0 ? R.drawable.card_answer_no_padding : R.drawable.card_question_no_padding);
				((MyWorldViewHolder) holder).askerDescription.setText(worlds.get(position).latestQuestion.askedBy.description);
				((MyWorldViewHolder) holder).questionText.setText(worlds.get(position).latestQuestion.questionText);

				((MyWorldViewHolder) holder).timeStamp.setText(ResponseReader.formatTime(context, worlds.get(position).latestQuestion.dateCreated).toUpperCase());

				((MyWorldViewHolder) holder).editedTimeStamp.setText(worlds.get(position).latestQuestion.isEdited ?
								context.getString(R.string.last_edited_time, ResponseReader.formatTime(context, worlds.get(position).latestQuestion.lastEdited)) : "");
				((MyWorldViewHolder) holder).editedTimeStamp.setVisibility(worlds.get(position).latestQuestion.isEdited ? View.VISIBLE : View.GONE);

				// Each branch of bindTags sets all three slots, so a recycled row never keeps
				// another world's tags.
				bindTags(worlds.get(position).latestQuestion.tags, ((MyWorldViewHolder) holder).tag1, ((MyWorldViewHolder) holder).tag2, ((MyWorldViewHolder) holder).tag3);

				((MyWorldViewHolder) holder).askerImage.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Opens the asker's profile as another user's (me=false); the result
						// returns under request code 222.
						Intent intent = new Intent(context, MyProfile.class);
						intent.putExtra("me", false);
						intent.putExtra("askedBy", worlds.get(position).latestQuestion.askedBy);
						((Activity) context).startActivityForResult(intent, 222);
					}
				});

				// Asker image from the profile URL format filled with the asker id, with the
				// default profile icon as placeholder and error image.
				BrivatoApplication.ion.build(context.getApplicationContext()).load(String.format(ResponseReader.profileImageUrlFormat, worlds.get(position).latestQuestion.askedBy.id)).setHeader("Authorization", "Bearer " + AppConstants.clientToken).withBitmap().placeholder(R.drawable.my_profile_defaut_icon2).error(R.drawable.my_profile_defaut_icon2).intoImageView(((MyWorldViewHolder) holder).askerImage);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public int getItemCount()
	{
		return worlds.size();
	}

	/**
	 * Fills up to three tag views in order. Unused slots are set INVISIBLE, not GONE, so they keep
	 * their space. With no tags all three are blank; with more than three the first three show.
	 */
	void bindTags(final ArrayList<TagDetail> tagNames, final TextView tag1, final TextView tag2, final TextView tag3)
	{
		// Size 0 leaves tag1 blank and invisible, size 1 shows only tag1. A null list throws here,
		// which the try in onBindViewHolder catches.
		if (tagNames.size() <= 1)
		{
			tag1.setVisibility(tagNames.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			tag1.setText(tagNames.isEmpty() ? "" : tagNames.get(0).name);

			tag2.setVisibility(View.INVISIBLE);
			tag2.setText("");

			tag3.setVisibility(View.INVISIBLE);
			tag3.setText("");
		}
		else if (tagNames.size() == 2)
		{
			tag1.setVisibility(View.VISIBLE);
			tag1.setText(tagNames.get(0).name);

			tag2.setVisibility(View.VISIBLE);
			tag2.setText(tagNames.get(1).name);

			tag3.setVisibility(View.INVISIBLE);
			tag3.setText("");
		}
		else if (tagNames.size() >= 3)
		{
			tag1.setVisibility(View.VISIBLE);
			tag1.setText(tagNames.get(0).name);

			tag2.setVisibility(View.VISIBLE);
			tag2.setText(tagNames.get(1).name);

			tag3.setVisibility(View.VISIBLE);
			tag3.setText(tagNames.get(2).name);
		}
	}

	/**
	 * The context is cast to HomeScreen, so this works only inside that activity; the chosen world
	 * is passed as "world" and the result returns under request code 101.
	 */
	private void openWorld(final int position)
	{
		Intent intent = new Intent(context, SingleWorldActivity.class);
		intent.putExtra("world", worlds.get(position));
		((HomeScreen) context).startActivityForResult(intent, 101);
	}

	/**
	 * Click listeners are set once per holder and read getAdapterPosition() at tap time, so they
	 * follow the row the holder currently shows.
	 */
	private class MyWorldViewHolder extends RecyclerView.ViewHolder
	{
		//world layout
		public TextView worldName, createdBy, userCount, riffCount;
		public ImageView worldImage;

		//question layout
		public TextView askerName, askerDescription, tag1, tag2, tag3, questionText;
		public TextView timeStamp, editedTimeStamp;
		public ImageView askerImage;
		public LinearLayout questionContainer;
		public RelativeLayout worldCard;

		public MyWorldViewHolder(View v)
		{
			super(v);

			//world layout
			worldName = (TextView) v.findViewById(R.id.world_name);
			createdBy = (TextView) v.findViewById(R.id.world_created_by);
			userCount = (TextView) v.findViewById(R.id.noOfUsers);
			riffCount = (TextView) v.findViewById(R.id.noOfRiffs);
			worldImage = (ImageView) v.findViewById(R.id.ivWorldProfileImage);

			//question layout
			questionContainer = (LinearLayout) v.findViewById(R.id.relativeQuestion);
			askerName = (TextView) v.findViewById(R.id.tvProfileName);
			askerDescription = (TextView) v.findViewById(R.id.tvDescription);
			tag1 = (TextView) v.findViewById(R.id.tvTag1);
			tag2 = (TextView) v.findViewById(R.id.tvTag2);
			tag3 = (TextView) v.findViewById(R.id.tvTag3);
			questionText = (TextView) v.findViewById(R.id.tvQuestion);
			timeStamp = (TextView) v.findViewById(R.id.tvTimeStamp);
			editedTimeStamp = (TextView) v.findViewById(R.id.tvEditedTimeStamp);
			worldCard = (RelativeLayout) v.findViewById(R.id.relativeWorld);
			askerImage = (ImageView) v.findViewById(R.id.ivProfileImage);

			questionText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					openWorld(getAdapterPosition());
				}
			});

			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openWorld(getAdapterPosition());
				}
			});
		}
	}
}
