/*
 * Drives the ask and edit form. readIntentExtras decides the mode and the world before the views
 * are set up, and loadAllTags fills the suggestion list asynchronously. The tag field's token
 * callbacks keep selectedTags, the counter and the typing limit in step. submitQuestion validates
 * the form, shows a blocking progress dialog, and sends updateQuestion or createQuestion with one
 * shared callback. That callback returns the server's question to the caller or shows a toast.
 * onResume and onPause start and stop analytics and crash reporting on each visit.
 */
package com.brivato.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.createTags.FilterableArrayAdapter;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.CreateQuestion;
import com.brivato.model.Question;
import com.brivato.model.TagDetail;
import com.brivato.model.TagResponse;
import com.brivato.model.World;
import com.brivato.utils.ContactsCompletionView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

import org.json.JSONArray;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks a new riffstream: the question text, one to three tags and the world it was opened from
 * ("world" extra), if any. With "isEdit" true and a "question" it edits that riffstream instead.
 * The question made or updated goes back to the caller as "question" with RESULT_OK.
 */
public class AskQuestion extends AppCompatActivity implements TokenCompleteTextView.TokenListener {

    private Toolbar toolbar;
    private EditText questionInput;
    private TextView worldNameView;
    private ContactsCompletionView tagsInput;
    /**
     * The field's own filters, saved before any limit is set, so that onTokenRemoved can put them
     * back.
     */
    private InputFilter[] tagsFilters;
    private TextView tagsCountView;
    private Button submitButton;
    private ProgressDialog progressDialog;
    /**
     * Wraps availableTags itself, so adding to that list and notifying the adapter refreshes the
     * suggestions.
     */
    private ArrayAdapter<TagDetail> tagSuggestionAdapter;
    private ArrayList<TagDetail> availableTags = new ArrayList<>();
    /**
     * Maps each tag name to itself; the keys keep names unique, and the size counts the tags, up
     * to 3.
     */
    private Map<String, String> selectedTags = new HashMap<>();
    private boolean isEditMode = false;
    private Question editingQuestion;
    /**
     * The world the riffstream belongs to, or null for none; in edit mode it comes from the
     * question.
     */
    private World world;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_question);

        // Must run before the toolbar title and the world label are set, since both read
        // isEditMode and world.
        readIntentExtras();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(isEditMode ? getString(R.string.edit_question) : getString(R.string.ask_question));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        questionInput = (EditText) findViewById(R.id.etQuestion);

        worldNameView = (TextView) findViewById(R.id.tvWorldName);
        // Without a world, the label keeps the visibility it has in the layout.
        if (world != null) {
            worldNameView.setText(getString(R.string.ask_in_world, world.name));
            worldNameView.setVisibility(View.VISIBLE);
        }

        // Suggestions are the tags whose name starts with the typed text, in any letter case.
        tagSuggestionAdapter = new FilterableArrayAdapter<TagDetail>(this, android.R.layout.simple_dropdown_item_1line, availableTags) {
            @Override
            protected boolean matchesFilter(TagDetail item, String filter) {
                // For example, typing "mu" suggests both Music and museum.
                return item.getName().toLowerCase().startsWith(filter.toLowerCase());
            }
        };
        tagsInput = (ContactsCompletionView) findViewById(R.id.questionTags);
        tagsInput.setAdapter(tagSuggestionAdapter);
        tagsInput.setTokenListener(this);
        // Clicking a token removes it, which reaches onTokenRemoved.
        tagsInput.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        // Kept to restore typing once the 3-tag limit is lifted.
        tagsFilters = tagsInput.getFilters();

        tagsCountView = (TextView) findViewById(R.id.tagsCount);
        // Shows a count of 0 before any tag is added.
        updateTagsCount();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        submitButton = (Button) findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitQuestion();
            }
        });

        // The tags load in the background; suggestions appear only once the reply fills
        // availableTags.
        loadAllTags();

        // Edit mode fills the form after the token listener is set, so the question's tags are
        // counted and limited like typed ones.
        if (isEditMode) {
            questionInput.setText(editingQuestion.questionText);
            // Each tag reaches onTokenAdded, which fills selectedTags and the count.
            for (TagDetail tag : editingQuestion.tags) {
                tagsInput.addObject(tag);
            }
        }
    }

    private void readIntentExtras() {
        // With no extras at all, the screen asks a new riffstream in no world.
        if (getIntent().getExtras() != null) {
            isEditMode = getIntent().getBooleanExtra("isEdit", false);
            if (isEditMode) {
                // isEdit true requires the question extra, which the next line reads from.
                editingQuestion = (Question) getIntent().getSerializableExtra("question");
                // Taken from the question so the label shows its world; the update call does not
                // send it.
                world = editingQuestion.World;
            } else {
                world = (World) getIntent().getSerializableExtra("world");
            }
        }
    }

    private void loadAllTags() {
        ApiClient.getApiService().getAllTags(new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                try {
                    String json = ResponseReader.readBody(response);
                    TagResponse tagResponse = JsonUtils.fromJson(json, TagResponse.class);
                    // Only a status of success, in any letter case, adds the tags; anything else
                    // is logged together with the raw body.
                    if (tagResponse != null && tagResponse.status != null && tagResponse.status.equalsIgnoreCase("success")) {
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
            public void failure(RetrofitError error) {
                AppConstants.logException("getAllTags", "failure", error);
            }
        });
    }

    @Override
    public void onTokenAdded(Object token) {
        // Tags are keyed by name. A fourth tag or a repeated name is refused with a dialog.
        if (selectedTags.size() < 3) {
            // The lookup is by token text; for example, adding art twice shows the duplicate
            // dialog.
            if (selectedTags.get(token.toString()) == null) {
                selectedTags.put(token.toString(), token.toString());
            } else {
                new DialogHelper().showInfoDialog(getString(R.string.duplicate_tag), this);
            }
        } else {
            new DialogHelper().showInfoDialog(getString(R.string.tag_max_reached), this);
        }

        // At 3 tags a zero-length filter stops any further typing in the tag field.
        if (selectedTags.size() == 3) {
            InputFilter[] newFilters = new InputFilter[1];
            newFilters[0] = new InputFilter.LengthFilter(0);
            tagsInput.setFilters(newFilters);
        }

        updateTagsCount();
    }

    @Override
    public void onTokenRemoved(Object token) {
        // Removing a name that is not held changes nothing.
        selectedTags.remove(token.toString());

        // Any count below 3 restores the saved filters, which does nothing when they were never
        // replaced.
        if (selectedTags.size() < 3) {
            tagsInput.setFilters(tagsFilters);
        }

        updateTagsCount();
    }

    private void updateTagsCount() {
        // Both numbers are passed as strings into the tags_count format.
        tagsCountView.setText(getString(R.string.tags_count, String.valueOf(selectedTags.size()), String.valueOf(3)));
    }

    /**
     * Selected tag names as a JSON array string, such as ["art","music"].
     */
    String selectedTagsJson() {
        // HashMap values come out in no fixed order, so the tags in the array can differ from the
        // order they were typed.
        return new JSONArray(selectedTags.values()).toString();
    }

    /**
     * Checks the text, then at least one tag; the first failure shows a toast. Then creates the
     * riffstream (in the world it was opened from, or in none: "") or, in edit mode, updates it.
     */
    private void submitQuestion() {
        // The text is trimmed first, so text of only spaces counts as empty.
        String questionText = questionInput.getText().toString().trim();
        if (questionText.length() < 1) {
            DialogHelper.getInstance().showToast(getString(R.string.empty_question));
            return;
        } else if (selectedTags.size() == 0) {
            DialogHelper.getInstance().showToast(getString(R.string.question_tag_atleast));
            return;
        }

        // The dialog cannot be cancelled, so the form stays blocked until a callback dismisses it.
        progressDialog.show();
        Callback<Response> callback = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // Dismissed before anything else, so both outcomes unblock the screen.
                progressDialog.dismiss();
                String json = ResponseReader.readBody(response);
                CreateQuestion createQuestion = JsonUtils.fromJson(json, CreateQuestion.class);
                // Needs a success status and a question in data. A body that fails to parse gives
                // null and falls to the else branch.
                if (createQuestion != null && createQuestion.status != null && createQuestion.status.equalsIgnoreCase("success") && createQuestion.data != null) {
                    Intent data = new Intent();
                    // The caller gets the server's copy of the question, not the text typed here.
                    data.putExtra("question", createQuestion.data);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    AppConstants.logDebug("AskQuestion", "status: fail || data: null" + json);
                    // The server's errorReason, when present, takes priority over the local
                    // message, which depends on the mode.
                    DialogHelper.getInstance().showToast(createQuestion != null && createQuestion.errorReason != null ? createQuestion.errorReason : getString(isEditMode ? R.string.failed_update_question : R.string.failed_ask_question));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                progressDialog.dismiss();
                AppConstants.logException("AskQuestion", "failure", error);
                DialogHelper.getInstance().showToast(getString(isEditMode ? R.string.failed_update_question : R.string.failed_ask_question));
            }
        };

        if (isEditMode) {
            // The update sends the question's id with the new text and tags; the world is not part
            // of it.
            ApiClient.getApiService().updateQuestion(editingQuestion.id, questionText, selectedTagsJson(), callback);
        } else {
            ApiClient.getApiService().createQuestion(questionText, selectedTagsJson(), world != null ? world.id : "", callback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.openSession();
        // The screen name reported depends on the mode.
        Localytics.tagScreen(isEditMode ? "Update Question" : "Ask Question");
        Localytics.upload();
        Tracking.startUsage(this);
        // Registering on each resume lets HockeyApp look for crash reports stored from earlier
        // runs.
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with startUsage in onResume, so only the time the screen is in front is counted.
        Tracking.stopUsage(this);
    }
}
