/*
 * Renders one world as a pager page, taken from the World passed in the "world" argument. The page
 * shows its name, description, owner, member and riff counts, and an image. After
 * onActivityCreated reads the argument, it wires two taps: the join button calls joinWorld, and a
 * tap on the card opens SingleWorldActivity with request code 101. A successful join replaces the
 * world's member list, saves the world with DatabaseHelper, and removes it from the list and
 * suggestions of HomeScreen's DiscoverWorld. The join state lives in world.isJoinInProgress, which
 * updateJoinState mirrors onto the button and its progress bar.
 */
package com.brivato.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.brivato.R;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DatabaseHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.World;
import com.brivato.model.WorldResponse;
import com.brivato.screens.HomeScreen;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.SingleWorldActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SuggestedWorldFragment extends Fragment {
    private ImageView profilePic;
    private TextView name;
    private TextView createdBy;
    private TextView description;
    private TextView memberCount;
    private TextView riffCount;
    private Button joinButton;
    private ProgressBar joinProgress;
    private RelativeLayout container;

    /**
     * Set once from the arguments. joinWorld changes this same instance (its member list and
     * isJoinInProgress) and removes it from DiscoverWorld's adapters through contains and remove.
     */
    private World world;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.suggested_world_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skips setup when the fragment is not attached. loadWorldArgument must run first, because
        // populate and the handlers set by setListeners read world.
        if (isAdded() && getActivity() != null) {
            loadWorldArgument();
            setListeners();
            populate();
        }
    }

    private void bindViews(View view) {
        name = (TextView) view.findViewById(R.id.world_name);
        createdBy = (TextView) view.findViewById(R.id.world_created_by);
        description = (TextView) view.findViewById(R.id.world_description);
        memberCount = (TextView) view.findViewById(R.id.noOfUsers);
        riffCount = (TextView) view.findViewById(R.id.noOfRiffs);
        profilePic = (ImageView) view.findViewById(R.id.worldProfilePic);
        joinButton = (Button) view.findViewById(R.id.join);
        joinProgress = (ProgressBar) view.findViewById(R.id.joinProgressBar);
        container = (RelativeLayout) view.findViewById(R.id.relativeWorld);
    }

    private void loadWorldArgument() {
        if (getArguments() != null) {
            // world stays null without this argument, and populate, joinWorld and openWorld all
            // dereference it, so the argument is required.
            world = (World) getArguments().getSerializable("world");
        }
    }

    private void setListeners() {
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinWorld();
            }
        });

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWorld();
            }
        });
    }

    private void populate() {
        name.setText(world.name);
        description.setText(world.description);
        // The owner's first and last names, joined by one space, fill the created_by_param string.
        // The member count is the size of memberList at this moment.
        createdBy.setText(getString(R.string.created_by_param, world.owner.fName + " " + world.owner.lName));
        memberCount.setText(String.valueOf(world.memberList.size()));
        riffCount.setText(String.valueOf(world.riffStreamCount));

        // The image URL is built by the Cloudinary client with a 640-pixel-wide fill crop of
        // world.imageFile. Ion then loads it with the client token as a Bearer header, showing
        // world_background while loading and on error.
        final String url = BrivatoApplication.cloudinary.url().transformation(new Transformation().
                width(640).crop("fill")).generate(world.imageFile);

        BrivatoApplication.ion
                .build(getActivity().getApplicationContext())
                .load(url)
                .setHeader("Authorization", "Bearer " + AppConstants.clientToken)
                .withBitmap().placeholder(R.drawable.world_background)
                .error(R.drawable.world_background)
                .intoImageView(profilePic);
    }

    private void joinWorld() {
        // Held for the callbacks: the pager may detach this page before the answer arrives.
        final HomeScreen home = (HomeScreen) getActivity();
        // The flag is set on the World itself before the request, and updateJoinState then swaps
        // the button for the progress bar.
        world.isJoinInProgress = true;
        updateJoinState();
        ApiClient.getApiService().joinWorld(world.id, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // The flag is cleared before parsing; on a non-success answer, updateJoinState
                // then brings the button back.
                world.isJoinInProgress = false;
                String responseBody = ResponseReader.readBody(response);
                final WorldResponse worldResponse = JsonUtils.fromJson(responseBody, WorldResponse.class);
                // Success needs status "success", data and data.memberList all present. Anything
                // else counts as a failed join and shows failed_join_world.
                if (worldResponse != null && worldResponse.status != null && worldResponse.status.equalsIgnoreCase("success")
                        && worldResponse.data != null && worldResponse.data.memberList != null) {
                    //update world member list with the incoming one
                    world.memberList.clear();
                    world.memberList.addAll(worldResponse.data.memberList);
                    // The world is saved to the database with its new member list before the toast
                    // and before its removal from DiscoverWorld.
                    DatabaseHelper.getInstance(home.getApplicationContext()).saveWorld(world);
                    DialogHelper.getInstance().showToast(home.getString(R.string.success_join_world));

                    DiscoverWorld discoverWorld = home.getDiscoverWorld();
                    //remove from Discover World list
                    if (discoverWorld.worldAdapter != null && discoverWorld.worldAdapter.worlds.contains(world)) {
                        discoverWorld.worldAdapter.worlds.remove(world);
                        discoverWorld.worldAdapter.notifyDataSetChanged();
                    }
                    //remove from Discover World suggestions
                    if (discoverWorld.suggestedAdapter != null) {
                        discoverWorld.suggestedAdapter.worlds.remove(world);
                        discoverWorld.suggestedAdapter.notifyDataSetChanged();
                    }

                    if (discoverWorld != null) {
                        // Lets DiscoverWorld show or hide its suggestions area based on the size
                        // of its own suggestedWorlds list.
                        discoverWorld.updateSuggestionsVisibility();
                    }
                } else {
                    updateJoinState();
                    DialogHelper.getInstance().showToast(home.getString(R.string.failed_join_world));
                    AppConstants.logDebug("Join World", "!success || something null: " + responseBody);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network or HTTP failure restores the join button and shows the same failure
                // toast as a rejected answer.
                world.isJoinInProgress = false;
                updateJoinState();
                DialogHelper.getInstance().showToast(home.getString(R.string.failed_join_world));
                AppConstants.logException("Join World", "failure", error);
            }
        });
    }

    /**
     * Exactly one of the button and the progress bar is visible: true shows the spinner and hides
     * the button, and false does the reverse.
     */
    private void updateJoinState() {
        joinButton.setVisibility(world.isJoinInProgress ? View.GONE : View.VISIBLE);
        joinProgress.setVisibility(world.isJoinInProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * startActivityForResult is called on the activity, not on this fragment, with request code
     * 101 and the world as the "world" extra.
     */
    private void openWorld() {
        Intent intent = new Intent(getActivity(), SingleWorldActivity.class);
        intent.putExtra("world", world);
        getActivity().startActivityForResult(intent, 101);
    }
}
