/*
 * Shows every locally stored tag as a selectable chip in a FlowLayout, lets the user mark
 * preferred tags, and sends the preferred names to the server. onCreate first draws whatever the
 * local database holds, then fetches the full tag list; SaveTagsTask writes that list on a
 * background thread and redraws when it is done. A chip click flips its TagDetail's preferred flag
 * and writes it to the database immediately. Every redraw reloads from the database, so the
 * database, not the tags field, holds the current selection. A search view narrows the chips by
 * case-insensitive substring, and the show button posts the preferred names as a JSON array and
 * finishes with RESULT_OK on success.
 */
package com.brivato.screens;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.flowLayout.FlowLayout;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.DatabaseHelper;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.TagDetail;
import com.brivato.model.TagResponse;

import java.util.ArrayList;

import net.hockeyapp.android.Tracking;

import org.json.JSONArray;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This activity shows tags to the user so that user can select preferred tags.
 * @see FlowLayout
 * @see DatabaseHelper
 */
public class ExploreTags extends AppCompatActivity {

    private Toolbar toolbar;
    private FlowLayout tagFlow;
    private Button clearButton;
    private Button showButton;

    /**
     * Assigned only in onCreateOptionsMenu, which runs after onCreate.
     */
    private SearchView searchView;

    /**
     * Replaced by a fresh database read on every redraw; each chip listener holds the TagDetail
     * object from the list that was current when the chip was built.
     */
    private ArrayList<TagDetail> tags;
    /**
     * Current search text, where empty means no filter; set by onQueryTextChange and cleared when
     * the search item collapses.
     */
    private String query;

    /**
     * The initial empty query lets the collapse listener call query.length() before anything has
     * been typed.
     */
    public ExploreTags() {
        query = "";
        this.tags = new ArrayList<>();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explore_tags_new);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, so the title and up indicator below apply to it, and
        // a tap on the up arrow reaches onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        final ActionBar supportActionBar = getSupportActionBar();

        supportActionBar.setTitle(getString(R.string.title_activity_explore_tags));
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeAsUpIndicator(R.drawable.back);
        supportActionBar.setHomeButtonEnabled(true);


        tagFlow = (FlowLayout) findViewById(R.id.tagview);
        clearButton = (Button) findViewById(R.id.bClearSelections);
        showButton = (Button) findViewById(R.id.bShowRiffStream);

// load all locally saved tags from the database
        showAllTags();
// call server to fetch all tag details from the server and keep them in the local database
        loadTagsFromServer();

        // Clear changes only the local database, then redraws from it so the chips show the
        // cleared state; nothing reaches the server until Show is tapped.
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                DatabaseHelper.getInstance(getApplicationContext()).clearPreferredTags();
                showAllTags();
            }
        });

        // The activity closes only when the server call succeeds.
        showButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // send the tag preferences selected by the user to the server
                saveInterestedTags();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Whether the menu is shown depends on the returned value, which here is whatever the
        // superclass returned.
        final boolean superResult = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.explore_tags, menu);

        // Not iconified, so the search text field is shown open rather than as an icon.
        final MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search");

        // The listener is attached by index rather than by R.id.action_search, so this relies on
        // the search item being the first item in the menu.
        MenuItemCompat.setOnActionExpandListener(menu.getItem(0), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                AppConstants.logEvent("Menu", "Expanded");
                return true;
            }

            // Collapsing drops any typed query and redraws the full list, so reopening search
            // starts unfiltered.
            @Override public boolean onMenuItemActionCollapse(final MenuItem item) {
                AppConstants.logEvent("Menu", "Collapsed");

                if (query.length() > 0) {
                    query = "";
                }

                showAllTags();
                return true;
            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                AppConstants.logDebug("onQueryTextSubmit", query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                try {
                    AppConstants.logDebug("onQueryTextChange", newText);
                    query = newText;
                    if (query.length() > 0) {
                        filterTags();
                    } else {
                        showAllTags();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        return superResult;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        Log.i("Item Click", "" + item.getItemId());
        // The up arrow finishes without setting a result, unlike Show, which sets RESULT_OK; the
        // call then still falls through to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This method retrieves all tags from the local database
     * and displays them in the activity.
     */
    private void showAllTags() {
        // Old chips are removed first; otherwise each redraw would append a second copy of every
        // tag.
        tagFlow.removeAllViews();
        // Reloaded from the database each time, so changes made by chip clicks, Clear or
        // SaveTagsTask all show up.
        tags = DatabaseHelper.getInstance(getApplicationContext()).getAllTags();

        // One params object is shared by every chip, with a 2 px margin on each side.
        final FlowLayout.FlowLayoutParams flp = new FlowLayout.FlowLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        flp.gravity = Gravity.CENTER;
        flp.setMargins(2, 2, 2, 2);

        // With a null or empty list the progress bar stays visible and the flow stays empty, the
        // usual state before any server tags have been saved.
        if ((tags != null) && (tags.size() > 0)) {
            // Hidden as soon as one tag exists locally, so cached tags appear without waiting for
            // the server call.
            final ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);
            bar.setVisibility(View.GONE);
            for (int i = 0; i < tags.size(); i++) {
                final TagDetail tag = tags.get(i);
                final TextView tv = new TextView(this);
                tv.setText(tag.name);
                tv.setLayoutParams(flp);
                tv.setPadding(5, 5, 5, 5);
                tv.setBackgroundResource(R.drawable.tag_bg_state);
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tag_drawable_state, 0);
                tv.setCompoundDrawablePadding(10);
                // The selected state drives the state-list background and drawable, so the chip
                // looks chosen or not.
                tv.setSelected(tag.preferred);
                tv.setTextColor(Color.WHITE);
                tagFlow.addView(tv);
                // The model flag and the view's selected state are flipped together and then
                // persisted at once; flipping only one would leave the chip and the database out
                // of step.
                tv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        if (tag.preferred) {
                            tag.preferred = false;
                            v.setSelected(false);
                        } else {
                            tag.preferred = true;
                            v.setSelected(true);
                        }

                        DatabaseHelper.getInstance(getApplicationContext()).setTagPreferred(tag);
                    }
                });
                AppConstants.logDebug("Tag Added", tag.name);
            }
        }
    }

    /**
     * This method filters the tags by using the input string in Search bar.
     */
    private void filterTags() {
        // The same redraw as showAllTags, but keeps only tags whose name contains query; it is
        // only called with a non-empty query.
        tagFlow.removeAllViews();
        // tags holds the full database list, not just the matches.
        tags = DatabaseHelper.getInstance(getApplicationContext()).getAllTags();

        final FlowLayout.FlowLayoutParams flp = new FlowLayout.FlowLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        flp.gravity = Gravity.CENTER;
        flp.setMargins(2, 2, 2, 2);

        if ((tags != null) && (tags.size() > 0)) {
            final ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);
            // Hidden whenever any tag is stored, even if none match the query.
            bar.setVisibility(View.GONE);
            for (int i = 0; i < tags.size(); i++) {
                final TagDetail tag = tags.get(i);

                // Both sides are upper-cased, so "rock" matches "ROCK", "Rock" and "Punk rock".
                if (tag.name.toUpperCase().contains(query.toUpperCase())) {
                    final TextView tv = new TextView(this);
                    tv.setText(tag.name);
                    tv.setLayoutParams(flp);
                    tv.setPadding(5, 5, 5, 5);
                    tv.setBackgroundResource(R.drawable.tag_bg_state);
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tag_drawable_state, 0);
                    tv.setCompoundDrawablePadding(10);
                    tv.setSelected(tag.preferred);
                    tv.setTextColor(Color.WHITE);
                    tagFlow.addView(tv);
                    // Click handling matches showAllTags; a tag toggled while filtered keeps its
                    // state after the filter is cleared, because the redraw reads it back from the
                    // database.
                    tv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            if (tag.preferred) {
                                tag.preferred = false;
                                v.setSelected(false);
                            } else {
                                tag.preferred = true;
                                v.setSelected(true);
                            }

                            DatabaseHelper.getInstance(getApplicationContext()).setTagPreferred(tag);
                        }
                    });
                    AppConstants.logDebug("Tag Added", tag.name);
                }
            }
        }
    }

    /**
     * After loading tags from server call another async task to store them in the local database.
     */

    void loadTagsFromServer() {

        // The fetch is asynchronous, and the chips already drawn from the local database stay
        // usable meanwhile.
        ApiClient.getApiService().getAllTags(new Callback() {
            @Override
            public void success(Object o, Response response) {
                // Cast so that handleSuccess can read the raw JSON body itself.
                handleSuccess((Response) o, response);
            }

            public void handleSuccess(Response response, Response response2) {
                final TagResponse tagResponse = JsonUtils.fromJson(ResponseReader.readBody(response), TagResponse.class);
                try {

                   // The progress bar is hidden whether or not tags came back; a null or empty
                   // list starts no save task, so only the local tags stay on screen.
                   final ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);
                    bar.setVisibility(View.GONE);
                    if ((tagResponse != null) && (tagResponse.tags != null) && (tagResponse.tags.size() > 0)) {
                        // Saving and redrawing move into SaveTagsTask, so the database writes run
                        // on a background thread and the redraw follows in onPostExecute.
                        new SaveTagsTask(tagResponse.tags).execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure the progress bar is hidden and the error text is shown as a toast;
                // the locally stored tags remain on screen.
                try {
                    final ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);
                    bar.setVisibility(View.GONE);
                    DialogHelper.getInstance().showToast(retrofitError.getLocalizedMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * This nested class is used save tag details in the local database as a background task.
     */
    public class SaveTagsTask extends AsyncTask<Void, Void, Void> {
        /**
         * The server's list, held here until doInBackground saves it.
         */
        ArrayList<TagDetail> tags;

        public SaveTagsTask(final ArrayList<TagDetail> tags) {
            this.tags = tags;
        }

        /**
         * Runs on a background thread, so saveTags must not touch any views.
         */
        @Override
        protected Void doInBackground(final Void... params) {
            saveTags(tags);// Save the tag details and return
            return null;
        }

        /**
         * Runs on the main thread after the save, where views may be changed; the redraw shows the
         * local tags together with the newly saved server tags.
         */
        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            try {
                showAllTags(); // now show all the tags at once and return
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method is used to save an array of TagDetail objects in the local database.
     *
     * @param tags - array of TagDetail objects to be saved in the local database
     */
    protected void saveTags(final ArrayList<TagDetail> tags) {
        // Tags whose id is not yet stored are saved whole. For stored ids, the TagDetail the
        // server sent is passed to setTagPreferred, the same call a chip click uses to save its
        // flag.
        for (int i = 0; i < tags.size(); i++) {
            final TagDetail tag = tags.get(i);
            if (!DatabaseHelper.getInstance(getApplicationContext()).hasTag(tag.id)) {
                AppConstants.logDebug("Tag", "Added");
                DatabaseHelper.getInstance(getApplicationContext()).saveTagDetail(tag);
            } else {
                AppConstants.logDebug("Tag", "Updated: " + " " + tag.preferred);
                DatabaseHelper.getInstance(getApplicationContext()).setTagPreferred(tag);
            }
        }
    }

    /**
     * This method returns the names of all the preferred tags of the user as a JSON array which is
     * then sent to the server to set the tags of interest of an user.
     *
     * @return interestedtags in the form of JSON string
     */
    String buildInterestedTagsJson() {
        // Names come from the database's preferred tags rather than from the tags field, so tags
        // hidden by a filter still count. For example, preferred tags Rock and Jazz give
        // ["Rock","Jazz"], and no preferred tags give [].
        final ArrayList<String> tagNames = new ArrayList<String>();
        final ArrayList<TagDetail> preferredTags = DatabaseHelper.getInstance(getApplicationContext()).getPreferredTags();
        for (int i = 0; i < preferredTags.size(); i++) {
            tagNames.add(preferredTags.get(i).name);
        }
        final JSONArray jArray = new JSONArray(tagNames);
        return jArray.toString();
    }

    /**
     * Once the interested tags have been finalized by the user, a server call is made
     * and the tags are updated in a user profile corresponding to the logged in user.
     */
    void saveInterestedTags() {
        // The non-cancelable dialog blocks further taps until the request ends.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
        // The JSON is built before the request starts, from the preferences stored at the moment
        // Show is tapped.
        ApiClient.getApiService().setInterestedTags(buildInterestedTagsJson(), new Callback() {
            @Override
            public void success(Object o, Response response) {
                handleSuccess((Response) o, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure the dialog closes and the screen stays open with the same selections,
                // so the user can retry.
                try {
                    progressDialog.dismiss();
                    DialogHelper.getInstance().showToast(retrofitError.getLocalizedMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void handleSuccess(Response response, Response response2) {
                try {
                    progressDialog.dismiss();
                    // RESULT_OK tells a caller that started this screen for a result that the tags
                    // were sent; any successful response counts, because the body is not read.
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.openSession();
        Localytics.tagScreen("Explore Tags");
        Localytics.upload();

        Tracking.startUsage(this);
        setupHockeyApp();
    }

    /**
     * Called from onResume, so registration repeats on every return to the foreground.
     */
    private void setupHockeyApp(){
        net.hockeyapp.android.CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

}
