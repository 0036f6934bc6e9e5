package com.brivato.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.World;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.BranchShortLinkBuilder;

/**
 * Shares a world (extra "world"): Share makes the world's Branch link, as ShareHelper does for a
 * Riffstream, and offers it in the system share chooser; Done skips it. Either way the screen then
 * ends: back to Home at the end of the create and invite flow, or back to the caller when it was
 * started for a result (the world page).
 */
public class ShareActivity extends AppCompatActivity {

    private static final int CHOOSER_REQUEST = 1;

    private World world;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);

        world = (World) getIntent().getSerializableExtra("world");

        ((TextView) findViewById(R.id.tvShareWorldName)).setText(world.name);

        Button shareButton = (Button) findViewById(R.id.bShareWorld);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWorld();
            }
        });

        Button doneButton = (Button) findViewById(R.id.bShareDone);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
    }

    /**
     * Shows a progress dialog until the link arrives. A link error is shown as a toast and the
     * screen stays.
     */
    private void shareWorld() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        String imageUrl = BrivatoApplication.cloudinary.url().transformation(new Transformation().width(640).crop("fill"))
                .generate(world.imageFile);
        new BranchShortLinkBuilder(this)
                .addParameters("$og_title", world.name)
                .addParameters("$og_image_url", imageUrl)
                .addParameters("$og_description", world.description)
                .addParameters("WorldID", world.id)
                .addParameters("ReffererUserID", UserPreferences.getInstance(getApplicationContext()).getUserData().email)
                .addParameters("$always_deeplink", "true")
                .generateShortUrl(new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        progressDialog.dismiss();
                        if (error == null) {
                            AppConstants.logEvent("Share", "Short Url: " + url);
                            shareText(url);
                        } else {
                            DialogHelper.getInstance().showToast(error.getMessage());
                        }
                    }
                });
    }

    /**
     * The chooser is started for a result, so the screen ends only once the user is back from it.
     */
    private void shareText(String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_world_text, world.name, url));
        shareIntent.setType("text/plain");
        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.share_world_chooser)), CHOOSER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSER_REQUEST) {
            goHome();
        }
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    /**
     * CLEAR_TOP and SINGLE_TOP bring back the HomeScreen below instead of stacking another one.
     */
    private void goHome() {
        if (getCallingActivity() == null) {
            Intent intent = new Intent(this, HomeScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.openSession();
        Localytics.tagScreen("Share World");
        Localytics.upload();
    }
}
