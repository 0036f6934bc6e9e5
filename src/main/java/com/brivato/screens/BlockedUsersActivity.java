/*
 * Fetches the blocked users from the API service and shows them in a list, with a progress bar
 * while loading and a text view in place of the list when it is empty. onCreate builds the toolbar
 * and the list before loading, because the request callbacks write into the list and adapter that
 * setupList creates. Tapping a row opens that user's profile for a result. An OK result reloads
 * the list and sets resultChanged, which onBackPressed turns into RESULT_OK for the screen that
 * opened this one.
 */
package com.brivato.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivato.R;
import com.brivato.adapter.UserListAdapter;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.BlockedUsersList;
import com.brivato.model.UserData;

import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BlockedUsersActivity extends AppCompatActivity {

    /**
     * Set once any profile opened from here reports RESULT_OK; it stays true for the activity's
     * life and decides the result sent back on exit.
     */
    public boolean resultChanged = false;
    /**
     * Backing list shared with the adapter; it is changed in place (cleared and refilled) so the
     * adapter keeps seeing the same object.
     */
    private ArrayList<UserData> blockedUsers;
    private UserListAdapter blockedUsersAdapter;
    private ListView blockedUsersList;
    private TextView noBlockedUsersView;
    private Toolbar toolbar;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blocked_users_activity);

        setupToolbar();
        setupList();
        loadBlockedUsers();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The navigation icon goes through onBackPressed so the changed-result flag is still
        // reported when leaving this way.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });
    }

    private void setupList() {
        blockedUsers = new ArrayList<>();
        blockedUsersAdapter = new UserListAdapter(this, blockedUsers);

        blockedUsersList = (ListView) findViewById(R.id.lvBlockedUsers);
        blockedUsersList.setAdapter(blockedUsersAdapter);
        // A row opens that user's profile in its blocked state, where Unblock undoes the block.
        blockedUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BlockedUsersActivity.this, MyProfile.class);
                intent.putExtra("me", false);
                // position indexes blockedUsers, which is the adapter's own list, so the extra is
                // the user of the tapped row.
                intent.putExtra("askedBy", blockedUsers.get(position));
                intent.putExtra("isBlocked", true);
                // Request code 222 is matched in onActivityResult.
                startActivityForResult(intent, 222);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        noBlockedUsersView = (TextView) findViewById(R.id.tvNoBlockedUsers);
    }

    private void loadBlockedUsers() {
        // While the request runs only the progress bar shows; updateEmptyState later chooses
        // between the list and the empty text.
        progressBar.setVisibility(View.VISIBLE);
        blockedUsersList.setVisibility(View.GONE);
        ApiClient.getApiService().fetchBlockedUsers(new Callback<Response>() {
            @Override
            public void success(final Response response, final Response response2) {
                try {
                    progressBar.setVisibility(View.GONE);
                    String json = ResponseReader.readBody(response);
                    // This local BlockedUsersList shadows the ListView field of the same name;
                    // updateEmptyState still works on the field.
                    BlockedUsersList blockedUsersList =
                            JsonUtils.fromJson(json, BlockedUsersList.class);
                    // Only a reply whose status is exactly "success" and whose data is non-null
                    // replaces the list; any other reply leaves the earlier rows as they were.
                    if (blockedUsersList != null
                            && "success".equals(blockedUsersList.status)
                            && blockedUsersList.data != null) {
                        // Clearing first makes a reload after an unblock replace the rows rather
                        // than append duplicates.
                        blockedUsers.clear();
                        blockedUsers.addAll(blockedUsersList.data);
                        blockedUsersAdapter.notifyDataSetChanged();
                        updateEmptyState();
                        AppConstants.logDebug(BlockedUsersActivity.class.getSimpleName(), "success: " + json);
                    } else {
                        updateEmptyState();
                        AppConstants.logDebug(BlockedUsersActivity.class.getSimpleName(),
                                "!success || data-null: " + json);
                    }
                } catch (Exception e) {
                    // A body that cannot be read or parsed lands here; the previous rows stay and
                    // the view state is still refreshed.
                    e.printStackTrace();
                    updateEmptyState();
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                try {
                    progressBar.setVisibility(View.GONE);
                    // On a network or server failure the list keeps what it had, so a failed first
                    // load shows the empty text.
                    updateEmptyState();
                    AppConstants.logException(BlockedUsersActivity.class.getSimpleName(),
                            "failure", error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Exactly one of the list and the empty text is visible: 0 users shows only the text, 3 users
     * only the list.
     */
    public void updateEmptyState() {
        blockedUsersList.setVisibility(blockedUsers.size() > 0 ? View.VISIBLE : View.GONE);
        noBlockedUsersView.setVisibility(blockedUsers.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The profile answers RESULT_OK once its user was unblocked: the list is loaded again.
        if (requestCode == 222 && resultCode == RESULT_OK) {
            resultChanged = true;
            loadBlockedUsers();
        }
    }

    @Override
    public void onBackPressed() {
        // Without an unblock the default result is left in place.
        if (resultChanged) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Usage tracking starts here and stops in onPause, so it covers only the time this screen
        // is in the foreground.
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
}
