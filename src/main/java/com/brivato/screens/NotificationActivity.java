/*
 * Shows the user's notifications, newest first, with pull-to-refresh and paging as the list
 * scrolls. Each fetch asks the server for pageSize items starting at offset. Items whose id is new
 * are written to the local database, and the on-screen list is then rebuilt from every stored
 * notification, not from the fetched page alone. Failed or empty fetches also rebuild from the
 * database, so stored notifications still show when a fetch fails. Leaving by Up or Back finishes
 * the screen and brings HomeScreen forward.
 */
package com.brivato.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.adapter.questions.NotificationAdapter;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DatabaseHelper;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.EndlessScrollListener;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.helpers.UserPreferences;
import com.brivato.model.NotificationData;
import com.brivato.model.NotificationResponse;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    private RecyclerView notificationList;
    /**
     * Created during field initialization, so endlessScrollListener, declared further down,
     * receives a non-null layout manager.
     */
    private LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    private NotificationAdapter adapter;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;

    private boolean hasMorePages = true;
    /**
     * Number of items requested per fetch.
     */
    private int pageSize = 10;
    /**
     * Server start index for the next fetch: 0 on first load and on refresh, and the shown count
     * when paging.
     */
    private int offset = 0;

    /**
     * Backing list shared with the adapter. It is cleared and refilled in place, so the adapter
     * keeps the same reference.
     */
    private ArrayList<NotificationData> notifications = new ArrayList<NotificationData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.title_activity_notification));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        notificationList = (RecyclerView) findViewById(R.id.lvNotifications);
        adapter = new NotificationAdapter(this, notifications);
        notificationList.setAdapter(adapter);
        notificationList.setLayoutManager(layoutManager);
        notificationList.addOnScrollListener(endlessScrollListener);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);
        emptyView = (TextView) findViewById(R.id.tvNoNotifications);

        // Sets the stored notifications flag to false each time this screen is created.
        UserPreferences.getInstance(getApplicationContext()).setNotificationsEnabled(false);

        fetchNotifications();
    }

    void fetchNotifications() {
        AppConstants.logDebug("Token", "Constants (getNotification)");

        // Every callback path turns the spinner off again.
        swipeRefresh.setRefreshing(true);
        ApiClient.getApiService().notification(offset, pageSize, new retrofit.Callback() {
            @Override
            public void success(Object o, Response response) {
                handleNotificationResponse((Response)o, response);
            }

            @Override
            public void failure(RetrofitError error) {

                try {
                    swipeRefresh.setRefreshing(false);
                    DialogHelper.getInstance().showToast(error.getLocalizedMessage());
                    // Paging is disabled after a failure, and the list falls back to what the
                    // database holds.
                    endlessScrollListener.disable();
                    reloadNotifications();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            public void handleNotificationResponse(Response result, Response response) {
                NotificationResponse notificationResponse = JsonUtils.fromJson(
                        ResponseReader.readBody(result), NotificationResponse.class);

                try {

                    swipeRefresh.setRefreshing(false);

                    // A missing or empty data list leaves the database untouched; the shown list
                    // is reloaded from it.
                    if (notificationResponse != null && notificationResponse.data != null
                            && notificationResponse.data.size() > 0) {
                        // saveNotifications ends by reloading, so both branches rebuild the list
                        // from the database.
                        saveNotifications(notificationResponse.data);
                    } else {
                        reloadNotifications();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebuilds the list from the database, so a page fetched twice does not show duplicates. If
     * any dateCreated fails to parse, the IllegalArgumentException aborts the sort and the rest of
     * this method, including the adapter update.
     */
    protected void reloadNotifications() {
        notifications.clear();
        notifications.addAll(DatabaseHelper.getInstance(this.getApplicationContext()).getNotifications());

        // Sort the notifications by most recent date
        Collections.sort(notifications, new Comparator<NotificationData>() {

            // One formatter serves the whole sort; the quoted Z is matched as a literal letter,
            // not read as a time zone.
            DateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // ISO 8601 Date format

            @Override
            public int compare(NotificationData nd1, NotificationData nd2) {
                try {
                    return f.parse(nd1.dateCreated).compareTo(f.parse(nd2.dateCreated));
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        });

        // Reverse to order from most to least
        Collections.reverse(notifications);

        // Update the adapter
        adapter.notifyDataSetChanged();

        // Hide the empty view if there are notifications
        emptyView.setVisibility(notifications.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The parameter shadows the notifications field: it holds the server page, while
     * reloadNotifications refills the field. Ids already stored are skipped, and each new item
     * gets its JSON form in stringData before being saved.
     */
    protected void saveNotifications(ArrayList<NotificationData> notifications) {
        // Save all non existing notifications to the database
        for (NotificationData nd : notifications) {
            if(!DatabaseHelper.getInstance(this.getApplicationContext()).hasNotification(nd.id)) {
                AppConstants.logDebug("Notification", "Added");
                nd.stringData = JsonUtils.toJson(nd);
                DatabaseHelper.getInstance(this.getApplicationContext()).saveNotification(nd);
            }
        }

        reloadNotifications();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        Log.i("Item Click", item.getItemId() + "");

        if (id == android.R.id.home) {
            goHome();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the list from the database every time the screen returns to the foreground.
        reloadNotifications();

        // Start Localytics
        Localytics.openSession();
        Localytics.tagScreen("Notifications");
        Localytics.upload();
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    /**
     * SINGLE_TOP reuses a HomeScreen already on top instead of creating another. finish is called
     * first, but the launch below still proceeds.
     */
    void goHome() {
        finish();

        Intent i = new Intent(this, HomeScreen.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * loadMore ignores the page number and uses the shown count as offset; for example, with 10
     * items shown it requests items 10 to 19.
     */
    private EndlessScrollListener endlessScrollListener = new EndlessScrollListener(layoutManager) {
        @Override
        public void loadMore(int page) {
            offset = notifications.size();
            fetchNotifications();
        }
    };

    /**
     * Clears the list and notifies the adapter before fetching, so old rows disappear at once.
     * offset returns to 0 and the scroll listener is reset so paging starts over.
     */
    @Override
    public void onRefresh() {
        offset = 0;
        endlessScrollListener.reset();
        notifications.clear();
        adapter.notifyDataSetChanged();
        fetchNotifications();
    }
}
