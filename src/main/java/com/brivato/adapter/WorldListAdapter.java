/*
 * Binds discoverable worlds to cards in a RecyclerView and handles their taps. Tapping a card
 * opens that world's detail screen for a result, and tapping Join sends a join request. A join
 * marks the world as in progress, which bind turns into a spinner in place of the button. On a
 * good reply the world takes the server's member list, is saved locally, and is removed from this
 * list and from the discover screen's suggestions. The hosting context must be a HomeScreen.
 */
package com.brivato.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.brivato.R;
import com.brivato.flowLayout.FlowLayout;
import com.brivato.fragments.DiscoverWorld;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DatabaseHelper;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.TagDetail;
import com.brivato.model.UserData;
import com.brivato.model.World;
import com.brivato.model.WorldResponse;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.SingleWorldActivity;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WorldListAdapter extends RecyclerView.Adapter<WorldListAdapter.WorldViewHolder> {
	private Context context;
	/**
	 * Shared by reference with the caller and edited in place when a join succeeds.
	 */
	public ArrayList<World> worlds;
	private LayoutInflater inflater;
	private FlowLayout.FlowLayoutParams flowLayoutParams;
	
	/**
	 * Read once when the adapter is built. The Join button hides for worlds whose member list
	 * contains an equal user, so a later change of signed-in user is not seen here.
	 */
	private UserData currentUser;
	boolean joinInProgressEnabled = false;
	
	/**
	 * Listens to both the whole card and its Join button, and tells them apart in onClick.
	 */
	public class WorldViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		public View rootView;
	
		public RelativeLayout worldLayout;
		public TextView nameView;
		public TextView createdByView;
		public TextView descriptionView;
		public TextView memberCountView;
		public TextView riffCountView;
		public TextView tagOneView;
		public TextView tagTwoView;
		public TextView tagThreeView;
		public Button joinButton;
		public ImageView profileImage;
		public ProgressBar joinProgress;
		
		public WorldViewHolder(View itemView) {
			super(itemView);
			rootView=itemView;
			rootView.setOnClickListener(this);
			
			worldLayout=(RelativeLayout) itemView.findViewById(R.id.relativeWorld);
			nameView= (TextView) itemView.findViewById(R.id.world_name);
			createdByView= (TextView) itemView.findViewById(R.id.world_created_by);
			descriptionView= (TextView) itemView.findViewById(R.id.world_description);
			
			memberCountView = (TextView) itemView.findViewById(R.id.noOfUsers);
			riffCountView = (TextView) itemView.findViewById(R.id.noOfRiffs);
			tagOneView = (TextView) itemView.findViewById(R.id.tvTag1);
			tagTwoView = (TextView) itemView.findViewById(R.id.tvTag2);
			tagThreeView = (TextView) itemView.findViewById(R.id.tvTag3);
			
			joinButton = (Button) itemView.findViewById(R.id.join);
			profileImage=(ImageView) itemView.findViewById(R.id.worldProfilePic);
			joinProgress=(ProgressBar)itemView.findViewById(R.id.joinProgressBar);
			
			joinButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			if(view==rootView){
				Intent intent = new Intent(context, SingleWorldActivity.class);
				// getAdapterPosition gives the row's current place, which stays correct after
				// earlier rows are removed. The World goes to the detail screen as an extra,
				// started from HomeScreen under request code 101.
				intent.putExtra("world", worlds.get(getAdapterPosition()));
				((HomeScreen) context).startActivityForResult(intent, 101);
			}else if (view.getId() == R.id.join) {
				joinWorld(worlds.get(getAdapterPosition()));
			}
		}
	}

	public WorldListAdapter(Context context, ArrayList<World> worlds) {
		this.context = context;
		this.worlds = worlds;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		flowLayoutParams=new FlowLayout.FlowLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		flowLayoutParams.gravity=Gravity.CENTER;
		flowLayoutParams.setMargins(2, 2, 2, 2);
		currentUser=UserPreferences.getInstance(context).getUserData();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		return worlds.size();
	}

	@Override
	public WorldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.row_discover_world, parent, false);
		return new WorldViewHolder(view);
	}

	@Override
	public void onBindViewHolder(WorldViewHolder holder, int position) {
		// Worlds with at least one riff stream get the answer card background, and a count of zero
		// gets the question card.
		holder.worldLayout.setBackgroundResource(worlds.get(position).riffStreamCount>0?R.drawable.card_answer:R.drawable.card_question);
		
		holder.nameView.setText(worlds.get(position).name);
		
		// Needs owner, memberList and tags to be non-null, since each is dereferenced below
		// without a check.
		holder.createdByView.setText(context.getString(R.string.created_by_param, worlds.get(position).owner.fName+" "+worlds.get(position).owner.lName));
		
		holder.memberCountView.setText(String.valueOf(worlds.get(position).memberList.size()));
		holder.riffCountView.setText(String.valueOf(worlds.get(position).riffStreamCount));
		
		holder.descriptionView.setText(worlds.get(position).description);

		// The button is hidden when the user is already a member or a join is running, and the
		// spinner shows only while a join runs. Example: a world mid-join with the user not yet a
		// member shows the spinner and no button.
		holder.joinButton.setVisibility(worlds.get(position).memberList.contains(currentUser)||worlds.get(position).isJoinInProgress ? View.GONE : View.VISIBLE);
		holder.joinProgress.setVisibility(worlds.get(position).isJoinInProgress?View.VISIBLE:View.GONE);
		
		showTags(worlds.get(position).tags, holder.tagOneView, holder.tagTwoView, holder.tagThreeView);
		
		// Asks Cloudinary for a URL to the world's image scaled to 640 pixels wide with fill
		// cropping. It then loads it with the bearer token, using the world background as
		// placeholder and error image.
		final String imageUrl = BrivatoApplication.cloudinary.url().transformation(new Transformation().width(640).crop("fill")).generate(worlds.get(position).imageFile);
		BrivatoApplication.ion
		.build(context.getApplicationContext())
		.load(imageUrl)
		.setHeader("Authorization", "Bearer "+AppConstants.clientToken)
		.withBitmap()
		.placeholder(R.drawable.world_background)
		.error(R.drawable.world_background)
		.intoImageView(holder.profileImage);
	}
	
	private void joinWorld(final World world){
		// Set before the request and redrawn at once, so the button is hidden and cannot be tapped
		// again for the same world while waiting.
		world.isJoinInProgress=true;
		notifyDataSetChanged();
		
		ApiClient.getApiService().joinWorld(world.id, new Callback<Response>() {
			@Override
			public void success(Response result, Response response) {
				//disable loader
				world.isJoinInProgress=false;
				
				String jsonResponse = ResponseReader.readBody(result);
				WorldResponse worldResponse = JsonUtils.fromJson(jsonResponse, WorldResponse.class);
				// A missing piece of the reply, or a status other than success in any letter case,
				// is handled like a network failure: the spinner clears, a toast shows and the raw
				// body is logged.
				if (worldResponse == null || worldResponse.status == null || !worldResponse.status.equalsIgnoreCase("success") || worldResponse.data == null || worldResponse.data.memberList == null) {
					notifyDataSetChanged();
					DialogHelper.getInstance().showToast(context.getString(R.string.failed_join_world));
					AppConstants.logDebug("Join World", "!success || something null: "+jsonResponse);
					return;
				}
				// The world's member list is replaced with the server's, not merged, so the copy
				// saved next matches the reply.
				world.memberList.clear();
				world.memberList.addAll(worldResponse.data.memberList);
				DialogHelper.getInstance().showToast(context.getString(R.string.success_join_world));
				DatabaseHelper.getInstance(context.getApplicationContext()).saveWorld(world);
				
				// a joined world leaves the discover list
				int index=worlds.indexOf(world);
				// The index was taken just before this removal because indexOf finds nothing
				// afterwards. notifyItemRemoved then updates only that row.
				worlds.remove(world);
				notifyItemRemoved(index);
				// and the suggestions
				DiscoverWorld discoverWorld = ((HomeScreen) context).getDiscoverWorld();
				if (discoverWorld.suggestedAdapter != null) {
					discoverWorld.suggestedAdapter.worlds.remove(world);
					discoverWorld.suggestedAdapter.notifyDataSetChanged();
					discoverWorld.updateSuggestionsVisibility();
				}
			}
			
			@Override
			public void failure(RetrofitError error) {
				//disable loader
				world.isJoinInProgress=false;
				// On a network or HTTP error the world stays in the list, and this redraw shows
				// its Join button again.
				notifyDataSetChanged();
				DialogHelper.getInstance().showToast(context.getString(R.string.failed_join_world));
				AppConstants.logException("Join World", "failure", error);
			}
		});
	}

	/**
	 * Fills up to three tag views in order. Unused views become INVISIBLE rather than GONE, so
	 * they keep their space. With no tags all three are blank; with more than three the first
	 * three show.
	 */
	void showTags(final ArrayList<TagDetail> tags, TextView tvTag1, TextView tvTag2, TextView tvTag3) {
		// tags must be non-null; a null list throws here.
		if (tags.size() <= 1) {
			tvTag1.setVisibility(tags.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			tvTag1.setText(tags.isEmpty() ? "" : tags.get(0).name);
			
			tvTag2.setVisibility(View.INVISIBLE);
			tvTag2.setText("");
			
			tvTag3.setVisibility(View.INVISIBLE);
			tvTag3.setText("");
		} else if (tags.size() == 2) {
			tvTag1.setVisibility(View.VISIBLE);
			tvTag1.setText(tags.get(0).name);
			
			tvTag2.setVisibility(View.VISIBLE);
			tvTag2.setText(tags.get(1).name);
			
			tvTag3.setVisibility(View.INVISIBLE);
			tvTag3.setText("");
		} else if (tags.size() >= 3) {
			tvTag1.setVisibility(View.VISIBLE);
			tvTag1.setText(tags.get(0).name);
			
			tvTag2.setVisibility(View.VISIBLE);
			tvTag2.setText(tags.get(1).name);
			
			tvTag3.setVisibility(View.VISIBLE);
			tvTag3.setText(tags.get(2).name);
		}
		
	}
}
