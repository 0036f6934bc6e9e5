/*
 * Lists the worlds a question can be moved to, with a name filter, and sends the move request when
 * a row's button is pressed. The list passed in is the one shown and is changed in place by
 * filter; snapshotWorlds copies it into allWorlds, which filter reads, so snapshotWorlds must run
 * after the worlds are loaded and before any filtering. The context is cast to the MoveToWorld
 * activity, which supplies the question and its id and receives the moved question as its result
 * before finishing.
 */
package com.brivato.adapter.questions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.brivato.R;
import com.brivato.circularImageView.CircularImageView;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.World;
import com.brivato.model.WorldResponse;
import com.brivato.screens.MoveToWorld;
import com.brivato.screens.BrivatoApplication;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MoveToWorldAdapter extends RecyclerView.Adapter
{
	private LayoutInflater inflater;
	private Context context;
	/**
	 * The same list object the caller passed, not a copy; filter clears and refills it, so the
	 * caller's list changes too.
	 */
	private ArrayList<World> filteredWorlds;
	/**
	 * Full list copied by snapshotWorlds; empty until then.
	 */
	private ArrayList<World> allWorlds = new ArrayList<World>();

	public MoveToWorldAdapter(Context context, ArrayList<World> worlds)
	{
		this.context = context;
		this.filteredWorlds = worlds;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View rowView = inflater.inflate(R.layout.row_move_to_world_list, parent, false);
		return new MoveToWorldViewHolder(rowView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
	{
		// Round 100x100 thumbnail of the world image, built by Cloudinary with a thumb crop and
		// maximum radius.
		String url = BrivatoApplication.cloudinary.url()
						.transformation(new Transformation().width(100).height(100).crop("thumb").radius("max"))
						.generate(filteredWorlds.get(position).imageFile);

		// The move button is then hidden on the row whose world equals the question's current
		// World, so only other worlds can be chosen.
		BrivatoApplication.ion.build(context.getApplicationContext()).load(url).setHeader("Authorization", "Bearer " + AppConstants.clientToken).withBitmap().placeholder(R.drawable.world_profile_pic).error(R.drawable.world_profile_pic).intoImageView(((MoveToWorldViewHolder) holder).worldImage);
		((MoveToWorldViewHolder) holder).worldName.setText(filteredWorlds.get(position).name);

		((MoveToWorldViewHolder) holder).moveButton.setVisibility(filteredWorlds.get(position).equals(((MoveToWorld) context).getQuestion().World) ? View.GONE : View.VISIBLE);

		((MoveToWorldViewHolder) holder).moveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				moveQuestion(filteredWorlds.get(position));
			}
		});
	}

	private class MoveToWorldViewHolder extends RecyclerView.ViewHolder
	{
		public CircularImageView worldImage;
		public TextView worldName;
		public Button moveButton;

		public MoveToWorldViewHolder(View itemView)
		{
			super(itemView);

			worldImage = (CircularImageView) itemView.findViewById(R.id.ivWorldProfileImage);
			worldName = (TextView) itemView.findViewById(R.id.tvWorldProfileName);
			moveButton = (Button) itemView.findViewById(R.id.moveButton);
		}
	}

	@Override
	public int getItemCount()
	{
		return filteredWorlds.size();
	}

	/**
	 * Shows a progress dialog the user can't dismiss; both outcomes dismiss it. A "success" status
	 * (any case) with data toasts, puts data.latestQuestion in the result under "question", sets
	 * RESULT_OK and finishes the activity; any other status, or missing data, is logged with the
	 * body and toasted as a failure. A null parse result leads to nothing but the dismissal.
	 */
	private void moveQuestion(final World world)
	{
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.please_wait));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		ApiClient.getApiService().moveQuestionToWorld(world.id, ((MoveToWorld) context).getQuestionId(), new Callback()
		{
			@Override
			public void success(final Object o, final Response response)
			{
				handleSuccess((Response) o, response);
			}

			public void handleSuccess(final Response response, final Response response1)
			{
				progressDialog.dismiss();
				final String body = ResponseReader.readBody(response);
				WorldResponse worldResponse = JsonUtils.fromJson(body, WorldResponse.class);
				if (worldResponse != null)
				{
					if (worldResponse.status == null || !worldResponse.status.equalsIgnoreCase("success") || worldResponse.data == null)
					{
						AppConstants.logDebug("MoveToWorld", "!success: " + body);
						DialogHelper.getInstance().showToast(context.getString(R.string.failed_moved_to_world));
					}
					else
					{
						DialogHelper.getInstance().showToast(context.getString(R.string.success_moved_to_world));
						Intent intent = new Intent();
						intent.putExtra("question", worldResponse.data.latestQuestion);
						((MoveToWorld) context).setResult(Activity.RESULT_OK, intent);
						((MoveToWorld) context).finish();
					}
				}
			}

			@Override public void failure(RetrofitError error)
			{
				progressDialog.dismiss();
				AppConstants.logException("MoveToWorld", "failure", error);
				DialogHelper.getInstance().showToast(context.getString(R.string.failed_moved_to_world));
			}
		});
	}

	/**
	 * Case-insensitive substring match of world names against allWorlds. An empty filter restores
	 * every world; "MU" becomes "mu" and keeps "Music" but drops "Art". If snapshotWorlds has not
	 * run, allWorlds is empty and the list becomes empty.
	 */
	public void filter(String filter)
	{
		filter = filter.toLowerCase();
		filteredWorlds.clear();
		if (filter.length() == 0)
			filteredWorlds.addAll(allWorlds);
		else
		{
			for (World world : allWorlds)
			{
				if (world.name.toLowerCase().contains(filter))
					filteredWorlds.add(world);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Copies the list as currently shown, so calling it after a filter keeps only the filtered
	 * subset.
	 */
	public void snapshotWorlds()
	{
		allWorlds.clear();
		allWorlds.addAll(filteredWorlds);
	}

	/**
	 * Shows the list passed to the constructor as it is now, after the caller changed it.
	 */
	public void updateList()
	{
		notifyDataSetChanged();
	}
}
