/*
 * Lets the signed-in user edit their first name, last name, description and profile picture, and
 * sends the changes to the server. onCreate fills the fields from the stored UserData and loads
 * the current picture. Tapping the picture opens a Camera/Gallery chooser that, after any needed
 * runtime permission, writes the image to tempImageFile, which the crop screen then works from.
 * The cropped result is scaled down, PNG-encoded to Base64 and held in encodedImage until Save,
 * which validates the names, calls updateProfile and, on success, stores the returned user,
 * updates Intercom and closes. launchedWithExtras decides whether Up closes the screen and whether
 * HomeScreen opens after saving.
 */
package com.brivato.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brivato.R;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.InternalStorageContentProvider;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.PermissionHelper;
import com.brivato.helpers.ResponseReader;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.UpdateUser;
import com.brivato.model.UserData;
import com.brivato.simplecropimage.CropImage;

import io.intercom.android.sdk.Intercom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyProfileEdit extends AppCompatActivity {
    /**
     * Base64 PNG of the cropped picture. It stays empty until a crop succeeds; an empty value sent
     * with updateProfile means no new picture was chosen, and it also decides whether the image
     * caches are cleared after saving.
     */
    private String encodedImage = "";
    private UserData currentUser;
    private ImageView profileImageView;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText descriptionField;
    private Button saveButton;
    private UserPreferences userSessionManager;
    /**
     * Hand-off file shared by the camera, gallery copy and crop steps. openCamera or openGallery
     * creates it the first time, and later picks in the same activity instance reuse it.
     */
    private File tempImageFile;
    private Toolbar toolbar;
    /**
     * True when the launching intent carried any extras. Then Up does nothing and a successful
     * save opens HomeScreen.
     */
    private boolean launchedWithExtras = false;

    /**
     * Copies until read returns -1, writing only the bytesRead filled by each read so a short last
     * chunk is not padded. Neither stream is closed here; the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile_edit);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Edit Profile");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        profileImageView = (ImageView) findViewById(R.id.ivProfileImage);
        firstNameField = (EditText) findViewById(R.id.my_profile_fname);
        lastNameField = (EditText) findViewById(R.id.my_profile_lname);
        descriptionField = (EditText) findViewById(R.id.my_profile_desc);
        saveButton = (Button) findViewById(R.id.bSave);
        userSessionManager = UserPreferences.getInstance(getApplicationContext());

        // Runs before the listeners are attached; onBackPressed later relies on the currentUser
        // set here.
        loadProfile();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePicker();
            }
        });

        // Determine if the activity was launched with extras
        Bundle extras = getIntent().getExtras();
        // Any extras at all count, whatever their keys.
        if (extras != null)
            launchedWithExtras = true;
    }

    /**
     * Any failure is only printed. If reading the stored user throws, currentUser keeps its
     * previous value and the fields stay blank.
     */
    private void loadProfile() {
        try {

            currentUser = userSessionManager.getUserData();

            // Show the current user's first name, last name and description
            firstNameField.setText(TextUtils.isEmpty(currentUser.fName) ? "" : currentUser.fName);
            lastNameField.setText(TextUtils.isEmpty(currentUser.lName) ? "" : currentUser.lName);
            descriptionField.setText(TextUtils.isEmpty(currentUser.description) ? "" : currentUser.description);

            // Fetches the picture with the client bearer token in the Authorization header; the
            // same default icon shows while loading and on error.
            BrivatoApplication.ion.build(this)
                    .load(ResponseReader.ownProfileImageUrl).setHeader("Authorization", "Bearer " + AppConstants.clientToken).withBitmap()
                    .placeholder(R.drawable.my_profile_defaut_icon2).error(R.drawable.my_profile_defaut_icon2).intoImageView(profileImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks the first name, then the last name, after trimming, so whitespace-only counts as
     * empty. Only the first failing field's message is shown, and the description may be empty.
     */
    boolean validateInput() {
        boolean valid = false;

        if (firstNameField.getText().toString().trim().length() == 0) {
            new DialogHelper().showInfoDialog(getString(R.string.empty_fname), this);
        } else if (lastNameField.getText().toString().trim().length() == 0) {
            new DialogHelper().showInfoDialog(getString(R.string.empty_lname), this);
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Nothing is sent if validation fails. The non-cancelable progress dialog blocks further taps
     * until either callback dismisses it.
     */
    void saveProfile() {
        if (validateInput()) {

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            String fName = firstNameField.getText().toString().trim();
            String lName = lastNameField.getText().toString().trim();

            // The description is trimmed like the names; encodedImage may be empty when the
            // picture was not changed.
            ApiClient.getApiService().updateProfile(fName, lName, descriptionField.getText().toString().trim(), encodedImage, new retrofit.Callback() {
                @Override
                public void success(Object result, Response response) {
                    // The callback is untyped, so the success payload is cast to Response and its
                    // body is parsed as JSON.
                    handleProfileResponse((Response) result, response);
                }

                @Override
                public void failure(RetrofitError error) {
                    progressDialog.dismiss();
                    DialogHelper.getInstance().showToast(error.getMessage());
                }

                public void handleProfileResponse(Response result, Response response) {
                    // A body that fails to parse goes to the else branch.
                    UpdateUser updateResponse = JsonUtils.fromJson(ResponseReader.readBody(result), UpdateUser.class);

                    // Dismissed before the branch, so it closes on both success and error
                    // responses.
                    progressDialog.dismiss();
                    // Check for a successful response
                    if (updateResponse != null && updateResponse.appUser != null) {
                        // Stores the server's version of the user, so updateIntercomUser and later
                        // screens read the saved values.
                        userSessionManager.setUserData(updateResponse.appUser);
                        setResult(RESULT_OK);
                        // finish only schedules closing; the Intercom update, cache clearing and
                        // HomeScreen launch below still run.
                        finish();
                        updateIntercomUser();

                        // If the encodedImage variable is blank, then no new profile image was selected
                        if (!TextUtils.isEmpty(encodedImage)) {
                            // Both caches are cleared so the old picture, loaded from the same
                            // URL, is not shown again.
                            BrivatoApplication.ion.getCache().clear();
                            BrivatoApplication.ion.getBitmapCache().clear();
                        }

                        if (launchedWithExtras) {
                            // Show the home screen after saving
                            Intent i = new Intent(MyProfileEdit.this, HomeScreen.class);
                            startActivity(i);
                        }

                    } else {
                        // Only error code "201" shows the server's reason; any other failure,
                        // including a body that did not parse, just closes the progress dialog.
                        if (updateResponse != null && "201".equals(updateResponse.errorCode)) {
                            new DialogHelper().showInfoDialog(updateResponse.errorReason, MyProfileEdit.this);
                        }
                    }
                }
            });
        }
    }

    /**
     * Picks the target file once: the external storage root when mounted, otherwise app-internal
     * storage. The camera then writes to that file's Uri, or to the internal content provider when
     * storage is unmounted. The result returns with request code 2.
     */
    private void openCamera() {
        final String state = Environment.getExternalStorageState();
        if (tempImageFile == null) {
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                tempImageFile = new File(Environment.getExternalStorageDirectory(), "riff_profile.jpg");
            } else {
                tempImageFile = new File(getFilesDir(), "riff_profile.jpg");
            }
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Environment.MEDIA_MOUNTED.equals(state) ? Uri.fromFile(tempImageFile) : InternalStorageContentProvider.CONTENT_URI);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            // With no camera app available, the pick does nothing beyond this log entry.
            Log.d("EditProfile", "cannot take picture", e);
        }
    }

    /**
     * Chooses tempImageFile the same way as openCamera, because the gallery result is copied into
     * that file before cropping. The pick returns with request code 1.
     */
    private void openGallery() {
        if (tempImageFile == null) {
            final String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                tempImageFile = new File(Environment.getExternalStorageDirectory(), "riff_profile.jpg");
            } else {
                tempImageFile = new File(getFilesDir(), "riff_profile.jpg");
            }
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * Gives the crop screen the path of tempImageFile and an 8:8, that is square, aspect ratio.
     * The crop returns as request code 3, and the result is read back from the same file.
     */
    private void cropImage() {
        try {
            Intent crop_intent = new Intent(MyProfileEdit.this, CropImage.class);
            crop_intent.putExtra("image-path", tempImageFile.getPath());
            crop_intent.putExtra("scale", true);
            crop_intent.putExtra("aspectX", 8);
            crop_intent.putExtra("aspectY", 8);
            startActivityForResult(crop_intent, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request codes are 1 for gallery, 2 for camera and 3 for crop. Any result other than
     * RESULT_OK, such as a cancelled pick, is ignored entirely.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        // Copies the picked image's content into tempImageFile so the crop step
                        // can work from a plain file path. Both streams close through
                        // try-with-resources before cropping starts.
                        try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                             FileOutputStream fileOutputStream = new FileOutputStream(tempImageFile)) {
                            copyStream(inputStream, fileOutputStream);
                        }

                        cropImage();
                    } catch (Exception e) {
                        // Any copy failure skips cropping, so the picture stays unchanged.
                        Log.e("EditProfile", "Error while creating temp file", e);
                    }

                    break;
                case 2:
                    // Crop the user icon
                    cropImage();
                    break;

                case 3:
                    if (resultCode == RESULT_OK) {
                        String returned_path = data.getStringExtra("image-path");
                        // returned_path only signals success; the bitmap is decoded from
                        // tempImageFile itself.
                        if (returned_path != null) {
                            Bitmap bitmap = BitmapFactory.decodeFile(tempImageFile.getPath());
                            AppConstants.logEvent("Bitmap Size", bitmap.getWidth() + "");

                            // A width below 300 halves the image, above 300 quarters it, and
                            // exactly 300 keeps full size. For example, a 1200x1200 crop becomes
                            // 300x300 and a 200x200 crop becomes 100x100. Height uses the same
                            // factor, so the aspect ratio is kept.
                            int scale = 1;
                            if (bitmap.getWidth() < 300)
                                scale = 2;
                            else if (bitmap.getWidth() > 300)
                                scale = 4;

                            Bitmap resized = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() / scale), (bitmap.getHeight() / scale), false);

                            // Held until Save; picking again overwrites it.
                            encodedImage = encodeBitmapToBase64(resized);

                            AppConstants.logDebug("base64", encodedImage);

                            // Shows the scaled bitmap at once, before anything is uploaded.
                            profileImageView.setImageBitmap(resized);
                        } else {
                            // Returning here also skips the super call below.
                            return;
                        }
                    }
            }
            // Reached only for RESULT_OK results.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Up is always reported as handled, but it closes the screen only when there were no launch
     * extras.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        Log.i("Item Click", item.getItemId() + "");

        if (id == android.R.id.home) {
            // If not launched with extras, then finish
            if (!launchedWithExtras)
                finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * method to encode the bitmap into a base 64 string
     *
     * @return encoded string
     */
    String encodeBitmapToBase64(Bitmap image) {
        ByteArrayOutputStream outputStream;
        outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 10 has no effect on the output.
        image.compress(Bitmap.CompressFormat.PNG, 10, outputStream);
        // NO_WRAP keeps the Base64 text on one line with no newline characters.
        String encodedImage = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
        return encodedImage == "" ? null : encodedImage;
    }

    /**
     * Item 0 is Camera and item 1 is Gallery. On Android M and later, each first asks for
     * permissions through PermissionHelper with request codes 200 and 201, which
     * onRequestPermissionsResult also handles.
     */
    private void showImagePicker() {
        final String[] sources = {"Camera", "Gallery"};
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Select Picture");
        adb.setItems(sources, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    // Camera
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PermissionHelper permissionHelper = new PermissionHelper();
                        permissionHelper.requestCameraStoragePermission(MyProfileEdit.this, 200, new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                openCamera();
                            }
                        });
                    } else {
                        openCamera();
                    }
                }

                if (which == 1) {
                    // Gallery
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PermissionHelper permissionHelper = new PermissionHelper();
                        permissionHelper.requestStoragePermission(MyProfileEdit.this, 201, new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                openGallery();
                            }
                        });
                    } else {
                        openGallery();
                    }
                }
            }
        });

        adb.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();
    }

    /**
     * Code 200 needs all three results granted before opening the camera; code 201 needs two
     * before opening the gallery. Any denial is only logged, and an empty result array takes the
     * denial branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 200: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                    openCamera();

                } else {
                    // TODO If the user denies permission and checks "Never Ask Again", then we should display a nicer dialog presenting the permission.
                    // For now we will just log this event
                    AppConstants.logDebug("EditProfile", "Camera and Storage Permission: " + getString(R.string.camera_permission_required, "picture"));
                }
                break;
            }

            case 201: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    openGallery();

                } else {
                    // TODO If the user denies permission and checks "Never Ask Again", then we should display a nicer dialog presenting the permission.
                    // For now we will just log this event
                    AppConstants.logDebug("EditProfile", "Storage Permission: " + getString(R.string.storage_permission_required));
                }
                break;
            }
        }
    }

    /**
     * Usage tracking starts here and stops in onPause, so each visible stretch is counted; crash
     * reporting is registered on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Tracking.startUsage(this);
        registerHockeyApp();
    }

    @Override
    protected void onPause() {
        Tracking.stopUsage(this);
        super.onPause();
    }

    private void registerHockeyApp() {
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    @Override
    public void onBackPressed() {

        // Only leave once the stored user has a first and last name
        if (!TextUtils.isEmpty(currentUser.fName) && !TextUtils.isEmpty(currentUser.lName)) {
            finish();
        }
    }

    /**
     * Sends the email and a "first last" display name from the stored user to Intercom. It is
     * called after setUserData, so the new names are sent.
     */
    private void updateIntercomUser(){
        AppConstants.logMessage("Intercom update", "Start");
        Map<String, String> customAttributes = new HashMap<String, String>();
        customAttributes.put("email", userSessionManager.getUserData().email);
        customAttributes.put("name", userSessionManager.getUserData().fName + " " + userSessionManager.getUserData().lName);

        Intercom.client().updateUser(customAttributes);

        AppConstants.logMessage("Intercom update", "End");
    }

}
