/*
 * Lets the user search profiles and invite them into a world passed in the intent, while a list
 * shows the world's current invitees and members. Typing non-empty text resets paging and calls
 * the search API, and results fill a ListPopupWindow anchored under the field; clearing the text
 * hides that popup. Picking a result that is not the owner, a member or an invitee sends an invite
 * request, adds the user to the world's invite list and to the top of the on-screen list, and sets
 * hasChanges. The skip menu item opens ShareActivity with the world, and back returns RESULT_OK
 * only when something changed.
 */
package com.brivato.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.adapter.InviteAdapter;
import com.brivato.adapter.UserListAdapter;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.SearchProfilesResponse;
import com.brivato.model.UserData;
import com.brivato.model.World;

import java.util.ArrayList;

import org.json.JSONArray;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InviteToWorldActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private EditText searchField;
    private TextView worldStatusText;
    private ListView userList;
    private InviteAdapter userAdapter;
    private UserListAdapter searchAdapter;
    private World world;
    private String searchQuery;
    private ListPopupWindow searchPopup;
    private Menu menu;

    private boolean firstLoad = true;
    /**
     * Paging for the search API: pageOffset is reset to 0 for each new query and moved forward
     * after each accepted response.
     */
    public int pageSize = 10;
    public int pageOffset = 0;
    private int position = 0;
    private boolean searchActive = false;

    private ArrayList<UserData> members = new ArrayList<UserData>();
    private ArrayList<UserData> searchResults = new ArrayList<UserData>();

    /**
     * True while results for the current text may be shown; empty text and popup dismissal clear
     * it, and loadSearchResults drops responses that arrive while it is false.
     */
    private boolean resultsVisible = true;

    /**
     * Cleared when a search request finishes, whether it succeeds or fails.
     */
    public boolean loading = false;

    /**
     * isEdit comes from the intent and decides whether skip sets RESULT_OK; hasChanges is set
     * after an invite and decides whether back does.
     */
    private boolean isEdit = false;
    private boolean hasChanges = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_to_world);

        getWindow().setBackgroundDrawableResource(R.color.black_transparent);
        setupToolbar();

        // Must run before initViews, which reads world to build the status text and the member
        // list.
        readWorldExtras();

        initViews();
	}

    private void readWorldExtras() {
        // Without extras, world stays null: the status text shows "Random", the list starts empty,
        // and every pick is refused with a toast.
        if (getIntent().getExtras() != null) {
            world = (World) getIntent().getExtras().getSerializable("world");
            isEdit = getIntent().getBooleanExtra("isEdit", false);
        }
    }

    private void initViews() {

        searchField = (EditText) findViewById(R.id.etSearchUser);

        worldStatusText = (TextView) findViewById(R.id.tvWorldNowHas);
        if (world != null) {
            worldStatusText.setText(getString(R.string.world_now_has, world.name));
        } else {
            worldStatusText.setText(getString(R.string.world_now_has, "Random"));
        }

        userList = (ListView) findViewById(R.id.lvWorldUsers);

        if (world != null) {
            // Invitees are listed before members. Both lists are read directly, so any world
            // passed in must carry both.
            members.addAll(world.memberInviteList);
            members.addAll(world.memberList);
        }

        userAdapter = new InviteAdapter(this, members);
        userList.setAdapter(userAdapter);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchQuery = s.toString();
                if (searchQuery != null) {

                    if (!searchQuery.isEmpty()) {
                        pageOffset = 0;
                        resultsVisible = true;
                        AppConstants.logDebug("SearchProfiles", "hitting API");
                        loadSearchResults(false);
                        // searchPopup is created by setupPopup at the end of initViews, after this
                        // watcher is added; that works because the watcher runs only on later text
                        // changes.
                        if (!searchPopup.isShowing()) {
                            searchPopup.show();
                        }
                        AppConstants.logDebug("Search Popup", "isShowing: " + searchPopup.isShowing());
                    } else {
                        resultsVisible = false;
                        AppConstants.logDebug("SearchProfiles", "hitting local");
                        if (searchPopup.isShowing()) {
                            searchPopup.dismiss();
                        }
                        AppConstants.logDebug("Search Popup", "isShowing: " + searchPopup.isShowing());
                    }
                }
            }
        });

        // Built before setupPopup, which hands it to the popup as its adapter.
        searchAdapter = new UserListAdapter(this, searchResults);

        setupPopup();
    }

    /**
     * Captures the query at call time and requests a page at pageOffset. A success with status
     * "success" and data replaces the results, or appends them when append is true, but only if
     * the text has not changed meanwhile. Any other status shows errorReason as a toast, and a
     * failure is only logged.
     */
    public void loadSearchResults(final boolean append) {
        final String query = searchQuery;
        ApiClient.getApiService().searchProfiles(pageOffset, pageSize, "desc", searchQuery, new Callback() {
            @Override
            public void success(Object o, Response response) {
                try {
                    loading = false;
                    String json = ResponseReader.readBody((Response) o);
                    SearchProfilesResponse searchProfilesResponse = JsonUtils.fromJson(json, SearchProfilesResponse.class);
                    if (searchProfilesResponse != null) {
                        if (searchProfilesResponse.status != null && searchProfilesResponse.status.equalsIgnoreCase("success") && searchProfilesResponse.data != null) {

                            // An answer to an earlier text than the current one is dropped.
                            if (resultsVisible && query.equals(searchQuery)) {
                                if (!append) {
                                    searchResults.clear();
                                }
                                searchResults.addAll(searchProfilesResponse.data);
                                // The next offset is one past the result count. For example, a
                                // first page of 10 results sets pageOffset to 11.
                                pageOffset = searchResults.size() + 1;

                                searchAdapter.notifyDataSetChanged();
                            }
                        } else {
                            AppConstants.logDebug("SearchProfilesResponse", "status: fail || data: null" + json);
                            DialogHelper.getInstance().showToast(searchProfilesResponse.errorReason);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    loading = false;
                    AppConstants.logException("SearchProfilesResponse", "failure", error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The popup is fixed at 300 by 250 dp. Dismissing it by any means clears resultsVisible, so
     * responses still in flight are dropped.
     */
    private void setupPopup() {
        searchPopup = new ListPopupWindow(this);
        searchPopup.setAnchorView(searchField);
        searchPopup.setAdapter(searchAdapter);
        searchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                resultsVisible = false;
            }
        });
        searchPopup.setWidth((int) dpToPx(300));
        searchPopup.setHeight((int) dpToPx(250));
        searchPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A result is invited only into a world, and only if it is not the owner, not a
                // member and not already invited.
                if (world != null && !world.owner.equals(searchResults.get(position)) && !world.memberList.contains(searchResults.get(position)) && !world.memberInviteList.contains(searchResults.get(position))) {
                    searchPopup.dismiss();
                    // Clearing the field runs the watcher's empty-text branch, which hides results
                    // but does not clear searchResults, so position is still valid for the reads
                    // below.
                    searchField.getText().clear();
                    // The request is sent before the local lists change; its outcome is only
                    // logged, and the screen is updated either way.
                    inviteUser(position);
                    world.memberInviteList.add(searchResults.get(position));
                    members.add(0, searchResults.get(position));
                    userAdapter.notifyDataSetChanged();
                    hasChanges = true;
                    DialogHelper.getInstance().showToast(getString(R.string.inviting_user));
                    // After an invite the first menu item is retitled; this relies on
                    // onCreateOptionsMenu having stored the menu.
                    menu.getItem(0).setTitle(getString(R.string.next));
                } else {
                    DialogHelper.getInstance().showToast(getString(R.string.not_inviting_user));
                }
            }
        });
    }

    private void inviteUser(int position) {
        // Sends the picked user's email as the only entry of the first array, with an empty second
        // array.
        ApiClient.getApiService().updateUsersInWorld(world.id, new JSONArray().put(searchResults.get(position).email), new JSONArray(), new Callback() {
            @Override
            public void success(Object o, Response response) {
                AppConstants.logDebug("InviteToWorldActivity", "response: " + ResponseReader.readBody((Response) o));
            }

            @Override
            public void failure(RetrofitError error) {
                AppConstants.logException("InviteToWorldActivity", "failure", error);
            }
        });
    }

    /**
     * Returns a new list holding the world's invitees, or an empty list when there is no world.
     */
    public ArrayList<UserData> getInvitedUsers() {
        ArrayList<UserData> list = new ArrayList<UserData>();
        if (world != null)
            list.addAll(world.memberInviteList);

        return list;
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.BLACK);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Invite to World");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_selector);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The navigation icon calls onBackPressed directly, so tapping it reports changes in the
        // same way as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
		getMenuInflater().inflate(R.menu.menu_skip, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean back = true;
		
		int id = item.getItemId();
		
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.skip) {
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("world", world);

            // In edit mode the intent carrying the world also becomes this activity's result;
            // ShareActivity is started in both modes.
            if (isEdit) {
                setResult(Activity.RESULT_OK, intent);
            }
			
			startActivity(intent);
			finish();
		} else {
			back = super.onOptionsItemSelected(item);
		}
		
		return back;
	}

    @Override
    public void onBackPressed() {
        if (hasChanges) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.openSession();
        Localytics.tagScreen("Invite To World");
        Localytics.upload();
        net.hockeyapp.android.Tracking.startUsage(this);
        registerHockeyApp();
    }

    private void registerHockeyApp() {
        net.hockeyapp.android.CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    /**
     * Scales dp by densityDpi over the default density. For example, at 320 dpi the factor is 2,
     * so 300 dp gives 600 px.
     */
    private float dpToPx(float dp) {
        Resources r = getResources();
        return dp * ((float) r.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
