/*
 * Shows a list of replies in a RecyclerView, one answer row each, with the poster's name,
 * description, profile image, like count and view count, and lets the user like or unlike a reply
 * from its row. A tap on the like count goes through toggleLike, whose callbacks pass the parsed
 * server answer to handleLikeResult; that method flips the reply's like state, adjusts its count
 * and tags a Localytics event for new likes. The reply list and each Replies object are the
 * caller's and are changed in place, and each state change is redrawn with notifyDataSetChanged.
 * The context is cast to QuestionDetailActivity for row taps and to AppCompatActivity for profile
 * taps.
 */
package com.brivato.adapter.questions;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.GeneralResponse;
import com.brivato.model.Replies;
import com.brivato.screens.MyProfile;
import com.brivato.screens.QuestionDetailActivity;
import com.brivato.screens.BrivatoApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AnswerAdapter extends RecyclerView.Adapter
{
	private UserPreferences userSession;

	private Context context;
	private ItemClickListener listener;
	private LayoutInflater inflater;
	private LinearLayout.LayoutParams layoutParams;
	private MediaController mediaController;
	private int position = 0;
	/**
	 * Created in the constructor when missing; a failed mkdirs is only logged, so later code can't
	 * assume the folder exists.
	 */
	private File videoDir = new File(Environment.getExternalStorageDirectory() + "/Brivato/Videos");
	public VideoView videoView;

	private ArrayList<Replies> replies;

	public AnswerAdapter(Context context, ArrayList<Replies> data)
	{
		super();
		this.context = context;
		this.mediaController = new MediaController(this.context);
		this.replies = data;
		if (!videoDir.exists())
		{
			if (!videoDir.mkdirs())
			{
				Log.d("BrivaTo", "failed to create directory");
			}
		}
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Wrap-content parameters, centered, with 5-pixel margins on the left and right only.
		layoutParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.setMargins(5, 0, 5, 0);

		userSession = UserPreferences.getInstance(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View rowView = inflater.inflate(R.layout.answer, parent, false);
		return new AnswerViewHolder(rowView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
	{
		String profileName = "";

		try
		{
			// Each missing name part becomes "", so the two parts are always joined by one space;
			// a reply with only a last name gives a leading space.
			profileName += "" + (TextUtils.isEmpty(replies.get(position).postedBy.fName) ? "" : replies.get(position).postedBy.fName) + " ";
			profileName += "" + (TextUtils.isEmpty(replies.get(position).postedBy.lName) ? "" : replies.get(position).postedBy.lName);

			((AnswerViewHolder) holder).profileName.setText(profileName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		((AnswerViewHolder) holder).container.setBackgroundColor(position % 2 == 0 ? context.getResources().getColor(R.color.altgrey) : context.getResources().getColor(R.color.grey));
		((AnswerViewHolder) holder).description.setText(TextUtils.isEmpty(replies.get(position).postedBy.description) ? "" : replies.get(position).postedBy.description);

		((AnswerViewHolder) holder).likeCount.setText(TextUtils.isEmpty("" + replies.get(position).noOfLikes) ? "0" : ("" + replies.get(position).noOfLikes));

		((AnswerViewHolder) holder).likeProgress.setVisibility(replies.get(position).isLikeInProgress ? View.VISIBLE : View.GONE);
		((AnswerViewHolder) holder).likeCount.setVisibility(!replies.get(position).isLikeInProgress ? View.VISIBLE : View.GONE);
		((AnswerViewHolder) holder).likeCount.setCompoundDrawablesWithIntrinsicBounds((replies.get(position).likedByMe ? R.drawable.like_selected : R.drawable.like), 0, 0, 0);

		((AnswerViewHolder) holder).viewCount.setText(TextUtils.isEmpty("" + replies.get(position).views) ? "0" : ("" + replies.get(position).views));

		// The poster's image URL is the profile-image format filled with the poster id, sent with
		// the client token as a bearer header; the default icon shows while loading and on error.
		BrivatoApplication.ion.build(context.getApplicationContext()).load(String.format(ResponseReader.profileImageUrlFormat, replies.get(position).postedBy.id)).setHeader("Authorization", "Bearer " + AppConstants.clientToken).withBitmap().placeholder(R.drawable.my_profile_defaut_icon2).error(R.drawable.my_profile_defaut_icon2).intoImageView(((AnswerViewHolder) holder).profileImage);

		((AnswerViewHolder) holder).likeCount.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				// A request starts only when none is pending for this reply, so repeated taps send
				// one request. The flag is still set and the list redrawn, which swaps the count
				// for the progress bar until handleLikeResult or a failure callback clears it.
				if (!replies.get(position).isLikeInProgress)
					toggleLike(replies.get(position));
				replies.get(position).isLikeInProgress = true;
				notifyDataSetChanged();
			}
		});

		((AnswerViewHolder) holder).profileImage.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				// Opens the poster's profile as another user's (me=false), passing the poster
				// object; the result returns under request code 222.
				Intent intent = new Intent(context, MyProfile.class);
				intent.putExtra("me", false);
				intent.putExtra("askedBy", replies.get(position).postedBy);
				((AppCompatActivity) context).startActivityForResult(intent, 222);
			}
		});

		((AnswerViewHolder) holder).container.setOnClickListener(new View.OnClickListener()
		{
			// Hands the tapped reply to the hosting QuestionDetailActivity.
			@Override public void onClick(View view)
			{
				((QuestionDetailActivity) context).openReply(replies.get(position));
			}
		});
	}

	/**
	 * Caches the row views once per holder. A tap on the row root reaches listener only when one
	 * is set, with the holder's adapter position at tap time.
	 */
	public class AnswerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		public LinearLayout container, likeContainer;
		public TextView profileName;
		public TextView description;
		public TextView likeCount;
		public ProgressBar likeProgress;
		public TextView viewCount;
		public ImageView profileImage;

		public AnswerViewHolder(View itemView)
		{
			super(itemView);
			container = (LinearLayout) itemView.findViewById(R.id.item);
			likeProgress = (ProgressBar) itemView.findViewById(R.id.progressBarLike);
			likeContainer = (LinearLayout) itemView.findViewById(R.id.linearLike);
			profileName = (TextView) itemView.findViewById(R.id.tvProfileName);
			description = (TextView) itemView.findViewById(R.id.tvDescription);
			likeCount = (TextView) itemView.findViewById(R.id.tvLike);
			viewCount = (TextView) itemView.findViewById(R.id.tvView);
			profileImage = (ImageView) itemView.findViewById(R.id.ivProfileImage);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			if (listener != null)
				listener.onItemClick(v, getAdapterPosition());
		}
	}

	@Override
	public int getItemCount()
	{
		return replies.size();
	}

	interface ItemClickListener
	{
		public void onItemClick(View v, int position);
	}

	/**
	 * Chooses unlike or like from the reply's current likedByMe. Both success callbacks read the
	 * raw body, parse it as a GeneralResponse and pass it to handleLikeResult; a transport failure
	 * instead clears isLikeInProgress, redraws and shows a failure toast, leaving likedByMe and
	 * the count unchanged.
	 */
	void toggleLike(final Replies reply)
	{
		if (reply.likedByMe)
		{
			// Unlike this reply
			ApiClient.getApiService().unLikeReply(reply.id, new Callback()
			{
				@Override public void success(Object o, Response response)
				{
					// The callback is untyped, so the first argument is cast to the raw Response
					// to read its body.
					handleSuccess((retrofit.client.Response) o, response);
				}

				public void handleSuccess(final Response response, final Response responseResponse)
				{
					GeneralResponse likeResponse;

					final String body = ResponseReader.readBody(response);
					likeResponse = JsonUtils.fromJson(body, GeneralResponse.class);
					handleLikeResult(likeResponse, reply);
				}

				@Override public void failure(RetrofitError error)
				{
					reply.isLikeInProgress = false;
					notifyDataSetChanged();
					DialogHelper.getInstance().showToast(context.getString(R.string.failed_unlike_reply));
				}
			});
		}
		else
		{
			// Like this reply
			ApiClient.getApiService().likeReply(reply.id, new Callback()
			{
				@Override public void success(Object o, Response response)
				{
					handleSuccess((retrofit.client.Response) o, response);
				}

				public void handleSuccess(final Response response, final Response responseResponse)
				{
					GeneralResponse likeResponse;

					final String body = ResponseReader.readBody(response);
					likeResponse = JsonUtils.fromJson(body, GeneralResponse.class);
					handleLikeResult(likeResponse, reply);
				}

				@Override public void failure(RetrofitError error)
				{
					reply.isLikeInProgress = false;
					notifyDataSetChanged();
					DialogHelper.getInstance().showToast(context.getString(R.string.failed_like_reply));
				}
			});
		}
	}

	/**
	 * Clears the pending flag first, so the progress bar goes away whatever the answer. Only a
	 * "success" status changes the reply; error code "201" shows the server's reason as a toast,
	 * and any other answer changes nothing beyond the redraw. A null response or null errorCode
	 * throws inside the try and is only printed.
	 */
	void handleLikeResult(GeneralResponse likeResponse, Replies reply)
	{
		try
		{
			reply.isLikeInProgress = false;
			notifyDataSetChanged();

			if (likeResponse != null && likeResponse.status != null && likeResponse.status.equals("success"))
			{
				// The count moves from the old state before it is flipped: 4 likes with likedByMe
				// false becomes 5 and true; 4 with likedByMe true becomes 3 and false.
				reply.noOfLikes = reply.likedByMe ? reply.noOfLikes - 1 : reply.noOfLikes + 1;
				reply.likedByMe = !reply.likedByMe;
				if (reply.likedByMe) {
					// Only a new like is tracked, never an unlike.
					trackLikeEvent();
				}
				DialogHelper.getInstance().showToast(reply.likedByMe ? context.getString(R.string.success_like_reply) : context.getString(R.string.success_unlike_reply));
			}
			else if (likeResponse.errorCode.equals("201"))
			{
				DialogHelper.getInstance().showToast(likeResponse.errorReason);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Tags the like_riff event with Localytics.
	 */
	private void trackLikeEvent() {
		Map<String, String> attributes = new HashMap<String, String>();

		attributes.put("event_value", String.valueOf(2));

		long secondsToForegroundBeforeNextCall = 0;
		long minutesToForegroundBeforeNextCall = 2;
		long lowerLimit = 0;
		long lowerLimitInMillis = 0;

		// With the constants above this is 0*1000 + (2-0)*1 + 0 = 2, passed as the third argument
		// of tagEvent alongside the event_value attribute of 2.
		long value =
						(secondsToForegroundBeforeNextCall * 1000) +
										((minutesToForegroundBeforeNextCall - lowerLimit) * 1) +
										lowerLimitInMillis;

		Localytics.tagEvent("like_riff", attributes, value);
	}
}
