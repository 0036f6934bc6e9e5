/*
 * Lists the user's worlds so that a question passed in the intent can be moved into one, with a
 * text filter, pull-to-refresh and scroll-triggered loading. loadWorlds fetches up to 500 names
 * from the current offset, appends them to the worlds list shared with the adapter, then has the
 * adapter refresh its list and take a snapshot. The search field filters through the adapter.
 * onRefresh resets the offset, the scroll listener and the list before reloading. The adapter is
 * given this activity, and it can read the question through getQuestion or getQuestionId.
 */
package com.brivato.screens;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.localytics.android.Localytics;
import com.brivato.R;
import com.brivato.adapter.questions.MoveToWorldAdapter;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.EndlessScrollListener;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.Question;
import com.brivato.model.World;
import com.brivato.model.WorldsList;

import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.Tracking;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MoveToWorld extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private MoveToWorldAdapter worldsAdapter;
    private RecyclerView worldsList;

    private Toolbar toolbar;
    private EditText searchField;
    private Question question;
    private TextView noWorldsText;
    private SwipeRefreshLayout swipeRefresh;

    //Data
    private ArrayList<World> worlds = new ArrayList<>();
    private int offset = 0;

    /**
     * Built in a field initializer with the activity as its context and shared with the scroll
     * listener, so both exist before onCreate runs.
     */
    private LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    /**
     * loadMore ignores its page number; where loading resumes comes only from offset.
     */
    private EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager) {
        @Override
        public void loadMore(int page) {
            loadWorlds();
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_move_to_world);

        getWindow().setBackgroundDrawableResource(R.color.black_transparent);
        initToolbar();
        // The order matters: initViews builds swipeRefresh and the adapter, and loadWorlds uses
        // both.
        readQuestionExtras();
        initViews();
        loadWorlds();
	}

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.move_to_world));
    }

	private void readQuestionExtras() {
		if (getIntent().getExtras() != null) {
			question = (Question) getIntent().getExtras().getSerializable("question");
		}
	}
	
	/**
	 * Throws NullPointerException if the intent carried no question.
	 */
	public String getQuestionId() {
		return question.id;
	}
	
	public Question getQuestion() {
		return question;
	}

	private void initViews() {
        searchField = (EditText) findViewById(R.id.searchView);
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                worldsAdapter.filter(s.toString());
            }
        });
        worldsList = (RecyclerView) findViewById(R.id.my_worlds_list);
        worldsAdapter = new MoveToWorldAdapter(this, worlds);
        worldsList.setAdapter(worldsAdapter);
        worldsList.setLayoutManager(layoutManager);
        worldsList.addOnScrollListener(scrollListener);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);

        noWorldsText = (TextView) findViewById(R.id.tvNoWorlds);
	}

    private void loadWorlds() {
        swipeRefresh.setRefreshing(true);
        // Each request asks for up to 500 worlds starting at offset, sorted "desc".
        ApiClient.getApiService().getAllMyWorldsName(offset, 500, "desc", new Callback() {
            @Override
            public void success(Object o, Response response) {
                try {
                    swipeRefresh.setRefreshing(false);
                    String json = ResponseReader.readBody((Response) o);
                    WorldsList worldsList = JsonUtils.fromJson(json, WorldsList.class);
                    if (worldsList != null) {
                        if (worldsList.status != null && worldsList.status.equalsIgnoreCase("success") && worldsList.data != null) {
                            worlds.addAll(worldsList.data);
                            // The next offset is the loaded count. For example, 500 worlds
                            // give 500.
                            offset = worlds.size();
                            // On each successful load updateList runs before snapshotWorlds, and
                            // the empty-state text is shown only when no worlds are loaded at all.
                            worldsAdapter.updateList();
                            worldsAdapter.snapshotWorlds();
                            noWorldsText.setVisibility(worlds.size() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            AppConstants.logDebug("Move To World", "status: fail || data: null" + json);
                            // A non-success status or missing data shows the server's errorReason
                            // and leaves the list and offset unchanged.
                            DialogHelper.getInstance().showToast(worldsList.errorReason);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    // After a failure the scroll listener is disabled; onRefresh calls reset on it
                    // before reloading.
                    scrollListener.disable();
                    swipeRefresh.setRefreshing(false);
                    AppConstants.logException("Move To World", "failure", error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_close, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean back = true;
		
		int id = item.getItemId();
		
		if (id == R.id.close) {
			finish();
		} else {
			back = super.onOptionsItemSelected(item);
		}
		
		return back;
	}

    @Override
    protected void onResume() {
        super.onResume();
        Localytics.openSession();
        Localytics.tagScreen("Move To World");
        Localytics.upload();
        Tracking.startUsage(this);
        registerHockeyApp();
    }

    private void registerHockeyApp() {
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }

    @Override
    public void onRefresh() {
        // Offset, listener, list and adapter are all reset before the reload, so it starts from 0
        // and the new rows do not pile onto old ones.
        offset = 0;
        scrollListener.reset();
        worlds.clear();
        worldsAdapter.updateList();
        loadWorlds();
    }
}
