/*
 * Lets the user create a new world or, when started with isEdit and a world extra, edit an
 * existing one: name, description, one to three tags picked from a server-fetched list, and an
 * optional cover image. The image comes from the camera or the gallery into profileImageFile, goes
 * through a 16:9 crop, and on Next is uploaded to Cloudinary in the background. The returned
 * public_id then goes with the form fields to createWorld or updateWorld. selectedTags,
 * uploadedImageId, imageChanged and imageUploaded form the shared state that decides, at each Next
 * press, whether to upload, ask for an image or submit.
 */
package com.brivato.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudinary.Transformation;
import com.cloudinary.utils.ObjectUtils;
import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.createTags.FilterableArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DatabaseHelper;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.InternalStorageContentProvider;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.TagDetail;
import com.brivato.model.TagResponse;
import com.brivato.model.World;
import com.brivato.model.WorldResponse;
import com.brivato.simplecropimage.CropImage;
import com.brivato.utils.ContactsCompletionView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

import org.json.JSONArray;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateWorld extends AppCompatActivity implements TokenCompleteTextView.TokenListener {

    /**
     * Single working file for the picked image: camera output, gallery copy, crop input, the
     * preview read back after the crop, and the upload source all use this path.
     */
    private File profileImageFile;
    private boolean imageSelected = false;
    private FragmentManager fragmentManager;
    private Toolbar toolbar;
    private boolean isEditMode = false;
    private EditText nameInput;
    private EditText descriptionInput;
    private String worldName;
    private String worldDescription;
    private ProgressDialog progressDialog;
    /**
     * Cloudinary public_id sent with the world; in edit mode it starts as the world's existing
     * image, so an unchanged image is kept.
     */
    private String uploadedImageId = null;
    private ContactsCompletionView tagsInput;
    /**
     * The view's own filters, saved so they can be restored once the three-tag lock is lifted.
     */
    private InputFilter[] tagsFilters;
    private Map uploadResult = null;
    /**
     * Chosen tags, keyed and valued by their toString form; the key makes duplicates detectable
     * and the size enforces the limit of three.
     */
    private Map<String, String> selectedTags = new HashMap<>();
    /**
     * True once an upload of the current image has run to the end; it keeps a second Next press
     * from uploading again.
     */
    private boolean imageUploaded;
    private ImageButton changeImageButton;
    private ImageView worldImageView;
    /**
     * Set when a cropped image has been shown, meaning Next must upload it before submitting.
     */
    private boolean imageChanged;
    private Button nextButton;
    private TextView tagsCountView;
    private ArrayAdapter<TagDetail> tagSuggestionAdapter;
    /**
     * Tags offered as suggestions, filled by loadAllTags; it starts empty so the adapter can be
     * built before the reply arrives.
     */
    private ArrayList<TagDetail> availableTags;
    private World editingWorld;

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream; it closes neither stream,
     * which is left to the caller.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_world);
        getWindow().setBackgroundDrawableResource(R.color.black_transparent);

        // External storage is used when mounted; otherwise the file sits in the app's private
        // files directory, which launchCamera then exposes through a content URI.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            profileImageFile = new File(Environment.getExternalStorageDirectory(), "riff_world_profile.png");
        } else {
            profileImageFile = new File(getFilesDir(), "riff_world_profile.png");
        }

        // Extras are read before the toolbar and button are set up, since both pick their texts
        // from isEditMode.
        readIntentExtras();
        setupToolbar();

        nextButton = (Button) findViewById(R.id.worldNext);
        nextButton.setText(isEditMode ? getString(R.string.done) : getString(R.string.next));

        nameInput = (EditText) findViewById(R.id.world_name);
        descriptionInput = (EditText) findViewById(R.id.world_description);

        tagsInput = (ContactsCompletionView) findViewById(R.id.questionTags);

        changeImageButton = (ImageButton) findViewById(R.id.changeWorldProfilePic);
        changeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showImagePickerDialog();
            }
        });

        worldImageView = (ImageView) findViewById(R.id.worldProfileImage);

        fragmentManager = getFragmentManager();

        availableTags = new ArrayList<>();

        // The reply is handled asynchronously, after the adapter below exists, and then notifies
        // it.
        loadAllTags();

        tagSuggestionAdapter = new FilterableArrayAdapter<TagDetail>(this, R.layout.tag_suggestions, availableTags) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                View view = convertView;
                // A recycled row passed in by the list is reused; only new rows are inflated.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.tag_suggestions, parent, false);
                }

                TagDetail tag = getItem(position);
                ((TextView) view.findViewById(R.id.name)).setText(tag.getName());

                return view;
            }

            @Override
            protected boolean matchesFilter(TagDetail item, String filter) {
                // Case-insensitive prefix match: typing "tr" suggests "Travel" and "trek" but not
                // "Street".
                String filterString = filter.toLowerCase();
                String nameString = item.getName().toLowerCase();
                return nameString.startsWith(filterString);
            }
        };

        // Returning false from onCreateActionMode cancels the selection action mode, so the copy
        // and paste bar never opens on the tags field.
        tagsInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {

            }
        });

        tagsInput.setAdapter(tagSuggestionAdapter);
        tagsInput.setTokenListener(this);
        tagsInput.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        tagsFilters = tagsInput.getFilters();

        tagsCountView = (TextView) findViewById(R.id.tagsCount);
        updateTagsCount();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Fields are trimmed, so input made only of spaces counts as empty in
                // validateInputs.
                worldName = nameInput.getText().toString().trim();
                worldDescription = descriptionInput.getText().toString().trim();

                if (validateInputs()) {
                    // Only a newly cropped image that is not yet uploaded is uploaded first;
                    // otherwise the current uploadedImageId, possibly null, goes straight to
                    // submitWorld.
                    if (imageChanged && !imageUploaded) {
                        progressDialog.show();
                        new UploadImageTask().execute();
                    } else {
                        submitWorld();
                    }
                }
            }
        });

        // The dialog is built after the Next listener is set but before any click can reach it,
        // which the listener relies on when it calls show.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Filling the form for edit comes last because it needs the inputs, the image view and the
        // token view found above.
        if (isEditMode) {
            populateForEdit();
        }
    }

    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            // isEdit defaults to false; the world extra is read only in edit mode, and
            // populateForEdit relies on it being present.
            isEditMode = getIntent().getBooleanExtra("isEdit", false);
            if (isEditMode) {
                editingWorld = (World) getIntent().getExtras().getSerializable("world");
            }
        }
    }

    private void loadAllTags() {
        ApiClient.getApiService().getAllTags(new Callback<Response>() {
            @Override
            public void success(final Response response, final Response response2) {
                try {
                    String json = ResponseReader.readBody(response);
                    TagResponse tagResponse = JsonUtils.fromJson(json, TagResponse.class);
                    // Status is matched case-insensitively. Tags are appended rather than
                    // replaced; loadAllTags is called only from onCreate, so the list is filled
                    // once.
                    if (tagResponse != null && tagResponse.status != null && tagResponse.status
                            .equalsIgnoreCase("success")) {
                        availableTags.addAll(tagResponse.tags);
                        tagSuggestionAdapter.notifyDataSetChanged();
                    } else {
                        AppConstants.logDebug("getAllTags", "!success" + json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                try {
                    AppConstants.logException("getAllTags", "failure", error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void populateForEdit() {
        worldName = editingWorld.name;
        nameInput.setText(worldName);

        worldDescription = editingWorld.description;
        descriptionInput.setText(worldDescription);

        // Keeping the current image id lets an edit without a new image send the old one
        // unchanged.
        uploadedImageId = editingWorld.imageFile;

        for (TagDetail tag : editingWorld.tags) {
            tagsInput.addObject(tag);
        }

        // The preview URL asks Cloudinary for a 640-pixel-wide fill crop of the stored image; the
        // same background drawable stands in while loading and on error.
        String imgUrl = BrivatoApplication.cloudinary.url().transformation(new Transformation().width(640).crop
                ("fill")).generate(editingWorld.imageFile);
        BrivatoApplication.ion.build(getApplicationContext())
                              .load(imgUrl)
                              .setHeader("Authorization", "Bearer " + AppConstants.clientToken)
                              .withBitmap()
                              .placeholder(R.drawable.world_background)
                              .error(R.drawable.world_background)
                              .intoImageView(worldImageView);

    }

    private void showImagePickerDialog() {
        String[] items = new String[]{"Camera", "Gallery"};

        AlertDialog.Builder builder = new AlertDialog.Builder(CreateWorld.this);

        builder.setTitle("Select Picture");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int item) {
                // The index follows the items array: 0 is Camera, 1 is Gallery.
                if (item == 0) {
                    launchCamera();
                }

                if (item == 1) {
                    launchGallery();
                }
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {

            // With external storage the camera writes to the file directly; otherwise it gets a
            // content URI naming the file, since the camera app cannot open this app's private
            // file by path.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                            ? Uri.fromFile(profileImageFile) : InternalStorageContentProvider
                            .CONTENT_URI.buildUpon().path(profileImageFile.getName()).build()
            );
            intent.putExtra("return-data", true);
            // Request code 101 brings the result back to onActivityResult, which starts the crop.
            startActivityForResult(intent, 101);
        } catch (ActivityNotFoundException e) {
            // With no camera app to handle the intent nothing opens and the attempt is only
            // logged.
            Log.d("EditProfile", "cannot take picture", e);
        }
    }

    private void launchGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 100);
    }

    private void launchCropImage() {
        try {
            Intent intent = new Intent(this, CropImage.class);

            // The crop is given the path of profileImageFile and a 16:9 aspect; its result comes
            // back under request code 102.
            intent.putExtra("image-path", profileImageFile.getPath());
            intent.putExtra("scale", true);
            intent.putExtra("aspectX", 16);
            intent.putExtra("aspectY", 9);

            startActivityForResult(intent, 102);
            AppConstants.logDebug("Create World", "opened crop image");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;
        AppConstants.logDebug("Tags", selectedTagsJson());
        Log.i("Item Click", "" + item.getItemId());
        switch (item.getItemId()) {
            // The toolbar's close icon arrives as android.R.id.home and finishes the screen
            // without setting a result.
            case android.R.id.home:

                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) { // 101 is the request code that we are waiting
            // Only a confirmed photo goes on to the crop; a cancelled capture leaves the form as
            // it was.
            if (resultCode == RESULT_OK) {
                launchCropImage();
            }
        } else if (requestCode == 100) {
            // The picked content is copied into profileImageFile so the crop can work on a local
            // path. A cancelled pick gives null data; the resulting exception is caught below and
            // logged, so no crop opens.
            Uri selectedImage = null;
            try {
                selectedImage = data.getData();
                InputStream is = getContentResolver().openInputStream(selectedImage);
                FileOutputStream fos = new FileOutputStream(profileImageFile);

                copyStream(is, fos);

                fos.close();
                is.close();

                launchCropImage();
            } catch (Exception e) {
                Log.e("EditProfile", "Error while creating temp file", e);
            }

        } else if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                // Only when the crop returns an image-path extra is profileImageFile decoded and
                // shown; imageChanged then makes the next Next press upload it.
                if (data.getStringExtra("image-path") != null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(profileImageFile.getPath());
                    AppConstants.logEvent("Bitmap Size", "" + bitmap.getWidth());
                    int scale = (bitmap.getWidth() < 300) ? 2 : (bitmap.getWidth() > 300) ? 4 : 1;
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            bitmap.getWidth() / scale, bitmap.getHeight() / scale, false);
                    imageChanged = true;
                    worldImageView.setImageBitmap(bitmap);
                }

            }
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
            // The title follows the mode read from the intent just before.
            getSupportActionBar().setTitle(isEditMode ? getString(R.string.edit_world) :
                getString(R.string.create_world));

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_dialoge);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onTokenAdded(final Object token) {
        // A token is recorded only while fewer than three are held and its text is not already a
        // key; otherwise an info dialog explains which limit was hit.
        if (selectedTags.size() < 3) {
            if (selectedTags.get(token.toString()) == null) {
                selectedTags.put(token.toString(), token.toString());
            } else {
                new DialogHelper().showInfoDialog(getString(R.string.duplicate_tag),
                        this);
            }
        } else {
            new DialogHelper().showInfoDialog(getString(R.string.tag_max_reached), this);
        }

        // Reaching three swaps in a zero-length filter so no more text can be typed: after Travel,
        // Food and Art the field stops accepting letters.
        if (selectedTags.size() == 3) {
            InputFilter[] newFilters = new InputFilter[1];
            newFilters[0] = new InputFilter.LengthFilter(0);
            tagsInput.setFilters(newFilters);
        }

        updateTagsCount();

    }

    @Override
    public void onTokenRemoved(final Object token) {

        // Removal uses the same toString key that onTokenAdded stored.
        selectedTags.remove(token.toString());

        // Dropping below three restores the saved filters, undoing the lock set in onTokenAdded.
        if (selectedTags.size() < 3) {
            tagsInput.setFilters(tagsFilters);
        }

        updateTagsCount();
    }

    private void updateTagsCount() {
        // Shows the count against the fixed limit of 3, for example 2 and 3 when two tags are
        // chosen.
        tagsCountView
                .setText(getString(R.string.tags_count, String.valueOf(selectedTags.size()),
                        String.valueOf(3)));
    }

    String selectedTagsJson() {
        // Serialises the tag names as a JSON array such as ["Travel","Food"]; the order follows
        // HashMap iteration, not the order in which the tags were chosen.
        JSONArray array = new JSONArray(selectedTags.values());
        return array.toString();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without setting a result, the same as the toolbar close icon.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.openSession();

        // The screen tag follows the mode; the session opened here is uploaded right away.
        if (isEditMode) {
            Localytics.tagScreen("Update World");
        } else {
            Localytics.tagScreen("Create World");
        }

        Localytics.upload();

        Tracking.startUsage(this);
        registerHockeyApp();
    }

    private void submitWorld() {
        // Edit mode always goes to updateWorld, with the old image id if nothing new was uploaded;
        // create mode needs an image id or asks first.
        if (isEditMode) {
            updateWorld();
        } else if (!TextUtils.isEmpty(uploadedImageId)) {
            createWorld();
        } else {
            promptImageOrSkip();
        }
    }

    private void createWorld() {

        // Progress is shown for the request and dismissed in both callbacks.
        progressDialog.show();
        ApiClient.getApiService().createWorld(worldName, worldDescription, uploadedImageId,
                selectedTagsJson(),
                new Callback<Response>() {
                    @Override
                    public void success(final Response response, final Response response2) {
                        progressDialog.dismiss();
                        WorldResponse worldResponse = null;
                        String json = ResponseReader.readBody(response);

                        worldResponse = JsonUtils.fromJson(json, WorldResponse.class);

                        if (worldResponse != null) {

                            if (worldResponse.status != null && worldResponse.status
                                    .equalsIgnoreCase
                                            ("success")
                                    && worldResponse.data != null) {
                                // On success the world is tracked, saved locally and returned as
                                // RESULT_OK. finish does not stop this method, so the invite
                                // screen still starts and receives the new world.
                                trackWorldCreated(worldResponse.data);

                                DatabaseHelper.getInstance(getApplicationContext())
                                              .saveWorld(worldResponse.data);
                                setResult(RESULT_OK);
                                finish();
                                Intent intent = new Intent(CreateWorld.this, InviteToWorldActivity.class);
                                intent.putExtra("world", worldResponse.data);

                                startActivity(intent);

                            } else {
                                AppConstants.logDebug("Create World",
                                        "status: fail || data: null" + json);
                                // A reply with a non-success status or no data shows the server's
                                // errorReason and keeps the form open.
                                DialogHelper.getInstance()
                                            .showToast(worldResponse.errorReason);
                            }
                        } else {
                            AppConstants.logDebug("Create World", "response: null" + json);
                        }
                    }

                    @Override
                    public void failure(final RetrofitError error) {
                        progressDialog.dismiss();
                        AppConstants.logException("Create World", "failure", error);
                    }
                });
    }

    private void updateWorld() {

        progressDialog.show();
        ApiClient.getApiService()
                             .updateWorld(worldName, worldDescription, uploadedImageId,
                                     selectedTagsJson(),
                                     editingWorld.id, new Callback<Response>() {
                                        @Override
                                        public void success(final Response response, final Response response2) {
                                            progressDialog.dismiss();
                                            WorldResponse worldResponse = null;
                                            String json = ResponseReader.readBody(response);

                                            worldResponse = JsonUtils.fromJson(json, WorldResponse.class);

                                            if (worldResponse != null) {

                                                if (worldResponse.status != null && worldResponse.status
                                                        .equalsIgnoreCase("success")
                                                        && worldResponse.data != null) {
                                                    // Only after a new upload are the Ion cache entries
                                                    // keyed by the world's id removed.
                                                    if (imageUploaded) {
                                                        BrivatoApplication.ion.getCache().remove
                                                                (editingWorld.id);
                                                        BrivatoApplication.ion.getBitmapCache().remove
                                                                (editingWorld.id);
                                                    }

                                                    // The updated world is handed back to the caller in
                                                    // the result intent under "world".
                                                    Intent data = new Intent();
                                                    data.putExtra("world", worldResponse.data);
                                                    setResult(RESULT_OK, data);
                                                    finish();
                                                } else {
                                                    AppConstants.logDebug("Update World",
                                                            "status: fail || data: null" + json);
                                                    DialogHelper.getInstance()
                                                                                .showToast(worldResponse.errorReason);
                                                }
                                            } else {
                                                AppConstants.logDebug("Update World",
                                                        "response: null" + json);
                                            }
                                        }

                                        @Override
                                        public void failure(final RetrofitError error) {
                                            progressDialog.dismiss();
                                            AppConstants.logException("Update World", "failure", error);
                                        }
                                    }
                             );
    }

    private void promptImageOrSkip() {
        // With no image id, Set Image reopens the picker and Skip creates the world without an
        // image.
        new DialogHelper().showTwoButtonDialog(this, getString(R.string.hey_there),
                getString(R.string.continue_without_world_image), "Set Image", "Skip",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        showImagePickerDialog();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        createWorld();
                    }
                });
    }

    private boolean validateInputs() {
        // Checks run in the order name, description, tags, and only the first failure is shown: an
        // empty name with no tags gives just the name message.
        if (worldName.length() < 1) {
            DialogHelper
                    .getInstance()
                    .showToast(
                            getString(R.string.worldName_cant_be_empty));
            return false;
        } else if (worldDescription.length() < 1) {
            DialogHelper
                    .getInstance()
                    .showToast(
                            getString(R.string.worldDesc_cant_be_empty));
            return false;
        } else if (selectedTags.size() == 0) {
            DialogHelper
                    .getInstance()
                    .showToast(
                            getString(R.string.world_tag_atleast));
            return false;
        }
        return true;
    }

    /**
     * Records a create_world event with value 8, passed both as the event_value attribute and as
     * the event's numeric value.
     */
    private void trackWorldCreated(final World world) {
        String eventName = "create_world";
        Map<String, String> attributes = new HashMap<>();
        attributes.put("event_value", String.valueOf(8));
        Localytics.tagEvent(eventName, attributes, 8L);
    }

    private void registerHockeyApp() {
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    /**
     * Uploads profileImageFile to Cloudinary off the main thread; the fields it sets are read back
     * in onPostExecute on the main thread.
     */
    private class UploadImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... params) {

            // Upload the image
            try {
                // On an IOException uploadResult keeps its earlier value, which is null unless a
                // previous attempt set it.
                uploadResult = BrivatoApplication.cloudinary.uploader().upload(profileImageFile,
                        ObjectUtils.emptyMap());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Upload failed; onPostExecute handles the missing file name
            if (uploadResult == null) {
                return null;
            }
            AppConstants.logDebug("Create World", "Map: " + uploadResult.toString());

            // imageUploaded is set even if the reply has no public_id; onPostExecute also checks
            // the id before submitting.
            uploadedImageId = (String) uploadResult.get("public_id");

            imageUploaded = true;
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            // Without a successful upload (an edited world's old image id aside) the dialog just
            // closes and nothing is submitted. The user stays on the form.
            if (imageUploaded && uploadedImageId != null && !uploadedImageId.isEmpty()) {
                progressDialog.dismiss();
                AppConstants.logDebug("Create World", "FileName: " + uploadedImageId);
                submitWorld();
            } else {
                progressDialog.dismiss();
                AppConstants.logDebug("Create World", "FileName: null");
            }

            super.onPostExecute(aVoid);
        }
    }

}
