/*
 * Shows a world's image, name, description and up to three tags, along with its owner's photo,
 * name and bio, over a translucent window background. The World arrives serialized in the "world"
 * extra. When "toGetWorld" is true, a fresh copy is fetched by id and the views are refilled on
 * success. Tapping the owner opens MyProfile for that user; if it returns OK, the owner is
 * replaced with any returned data and the screen is marked changed, so going back reports
 * RESULT_OK. Images are built as Cloudinary URLs and loaded through Ion with a bearer-token
 * header.
 */
package com.brivato.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.circularImageView.CircularImageView;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.UserData;
import com.brivato.model.World;
import com.brivato.model.WorldResponse;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WorldProfile extends AppCompatActivity {

    /**
     * Read by every display method, which also dereference its owner. It must therefore be set
     * from the extras before onCreate reaches populateViews.
     */
    private World world;

    private ImageView closeButton;
    private CircularImageView profileImage;
    private TextView nameText, bioText, worldNameText, worldDescText, tag1Text, tag2Text, tag3Text;
    private ImageView worldImage;

    private RelativeLayout profileLayout;

    /**
     * Set after MyProfile returns OK, and read by onBackPressed to decide the result sent back.
     */
    private boolean ownerChanged = false;
    private boolean fetchWorld = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_profile);

        getWindow().setBackgroundDrawableResource(R.color.black_transparent);

        readExtras();
        bindViews();

        // The fetch is asynchronous: populateViews below first shows the world passed in, and the
        // success callback calls it again with the server's copy.
        if (fetchWorld) {
            loadWorldFromServer();
        }

        populateViews();
    }

    private void readExtras() {
        if (getIntent().getExtras() != null) {
            world = (World) getIntent().getExtras().getSerializable("world");

            fetchWorld = getIntent().getBooleanExtra("toGetWorld", false);
        }
    }

    private void loadWorldFromServer() {
        // The dialog cannot be cancelled by touch or back, so it stays up until the success or
        // failure callback dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The request uses the id of the world from the extras. Retrofit delivers callbacks on
        // Android's main thread, which the view updates in populateViews require.
        ApiClient.getApiService().getWorldById(world.id, new Callback<Response>() {

            @Override
            public void success(Response o, Response response) {
                handleResponse(o, response);
            }

            public void handleResponse(Response worldRes, Response response) {

                try {

                    // Dismiss ProgressDialog once we have a response from the server
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // The body is read as a string and parsed into WorldResponse. The world is
                    // accepted only when status matches "success" ignoring case (so "SUCCESS" also
                    // passes) and data is non-null; otherwise errorReason is shown as a toast. A
                    // parse or other exception is printed, and the screen keeps the world it
                    // already shows.
                    String responseString = ResponseReader.readBody(worldRes);

                    WorldResponse wResp = JsonUtils.fromJson(responseString, WorldResponse.class);
                    if (wResp != null) {
                        if (wResp.status != null && wResp.status.equalsIgnoreCase("success") && wResp.data != null) {

                            world = wResp.data;

                            populateViews();
                        } else {
                            AppConstants.logDebug("SingleWorldActivity", "status: fail || data: null" + responseString);
                            DialogHelper.getInstance().showToast(wResp.errorReason);
                        }
                    } else {
                        AppConstants.logDebug("SingleWorldActivity", "response: null"+ responseString);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                try {

                    // Dismiss ProgressDialog once we have a response from the server
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // Failure is only logged; the world from the extras stays on screen.
                    AppConstants.logException("Create World", "failure", retrofitError);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void bindViews() {

        closeButton = (ImageView) findViewById(R.id.ivClose);
        profileLayout = (RelativeLayout) findViewById(R.id.relativeProfile);

        profileImage = (CircularImageView) findViewById(R.id.ivProfileImage);
        nameText = (TextView) findViewById(R.id.tvProfileName);
        bioText = (TextView) findViewById(R.id.tvDescription);

        worldImage = (ImageView) findViewById(R.id.worldProfileImage);
        worldNameText = (TextView) findViewById(R.id.world_name);
        worldDescText = (TextView) findViewById(R.id.world_description);

        tag1Text = (TextView) findViewById(R.id.tvTag1);
        tag2Text = (TextView) findViewById(R.id.tvTag2);
        tag3Text = (TextView) findViewById(R.id.tvTag3);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends "me" as false and the owner as "askedBy". Request code 111 is the one
                // onActivityResult checks.
                Intent intent = new Intent(WorldProfile.this, MyProfile.class);
                intent.putExtra("me", false);
                intent.putExtra("askedBy", world.owner);
                startActivityForResult(intent, 111);
            }
        });
    }

    private void populateViews() {
        // Asks Cloudinary for the world's image file scaled to 640 pixels wide with a fill crop.
        // The same background drawable serves as both placeholder and error image.
        String worldImgUrl = BrivatoApplication.cloudinary.url()
                .transformation(new Transformation().width(640).crop("fill"))
                .generate(world.imageFile);

        BrivatoApplication.ion
                .build(getApplicationContext()).load(worldImgUrl).setHeader("Authorization", "Bearer " + AppConstants.clientToken)
                .withBitmap().placeholder(R.drawable.world_background).error(R.drawable.world_background).intoImageView(worldImage);

        // The profile photo URL is formed by putting the owner's id into a shared format string,
        // and the photo loads with the same bearer header.
        String userUrl = String.format(ResponseReader.profileImageUrlFormat, world.owner.id);

        BrivatoApplication.ion.build(getApplicationContext()).load(userUrl)
                .setHeader("Authorization", "Bearer " + AppConstants.clientToken)
                .withBitmap()
                .placeholder(R.drawable.my_profile_defaut_icon2)
                .error(R.drawable.my_profile_defaut_icon2)
                .intoImageView(profileImage);

        // The displayed name is the first and last names joined by a single space.
        nameText.setText(world.owner.fName + " " + world.owner.lName);
        bioText.setText(world.owner.description);

        worldNameText.setText(world.name);
        worldDescText.setText(world.description);

        // With a null tag list the tag labels are left as they are.
        if (world.tags != null) {
            showTags();
        }
    }

    private void showTags() {

        // Only lists of one to three tags are handled, and an empty or longer list leaves the
        // labels untouched. Unused slots are set INVISIBLE, so they keep their layout space, and
        // their text is cleared. For example, two tags fill tag1 and tag2 and hide tag3.
        if (world.tags.size() == 1) {
            tag1Text.setVisibility(View.VISIBLE);
            tag1Text.setText(world.tags.get(0).name);

            tag2Text.setVisibility(View.INVISIBLE);
            tag2Text.setText("");

            tag3Text.setVisibility(View.INVISIBLE);
            tag3Text.setText("");
        } else if (world.tags.size() == 2) {
            tag1Text.setVisibility(View.VISIBLE);
            tag1Text.setText(world.tags.get(0).name);

            tag2Text.setVisibility(View.VISIBLE);
            tag2Text.setText(world.tags.get(1).name);

            tag3Text.setVisibility(View.INVISIBLE);
            tag3Text.setText("");
        } else if (world.tags.size() == 3) {
            tag1Text.setVisibility(View.VISIBLE);
            tag1Text.setText(world.tags.get(0).name);

            tag2Text.setVisibility(View.VISIBLE);
            tag2Text.setText(world.tags.get(1).name);

            tag3Text.setVisibility(View.VISIBLE);
            tag3Text.setText(world.tags.get(2).name);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ownerChanged is set on any OK result, even one without userData, and the views are
        // refilled in either case.
        if (requestCode == 111 && resultCode == RESULT_OK) {
            ownerChanged = true;
            if (data != null && data.getExtras() != null && data.getExtras().getSerializable("userData") != null) {

                world.owner = (UserData) data.getExtras().getSerializable("userData");
            }
            populateViews();
        }
    }

    @Override
    public void onBackPressed() {
        // Only a changed owner reports RESULT_OK; otherwise the activity's default result reaches
        // the caller.
        if (ownerChanged)
            setResult(Activity.RESULT_OK);

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Localytics.openSession();
        Localytics.tagScreen("World Profile");
        Localytics.upload();

        Tracking.startUsage(this);
        // Crash reporting is registered with HockeyApp on every resume, so it is registered again
        // each time the screen returns to the front.
        initCrashReporting();
    }

    /**
     * Registers this activity with HockeyApp
     */
    private void initCrashReporting() {
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }
}
