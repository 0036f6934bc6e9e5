/*
 * Shows a paged, pull-to-refresh list of worlds from getAllMyWorlds, or from searchMyWorlds while
 * searchQuery is set, with a message when the list ends up empty. onActivityCreated builds the
 * adapter, registers this fragment as the refresh listener and requests the first page, and the
 * scroll listener asks for later pages. refresh and setSearchQuery go through resetList, which
 * empties the list, rewinds currentPage and raises listVersion so that answers to earlier requests
 * are discarded. Both loaders always append, so only resetList empties the list.
 */
package com.brivato.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivato.R;
import com.brivato.adapter.questions.MyWorldAdapter;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.EndlessScrollListener;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.DialogHelper;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.World;
import com.brivato.model.WorldsList;
import com.brivato.screens.HomeScreen;
import com.brivato.utils.SpacingItemDecoration;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyWorld extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private TextView emptyText;
    /**
     * Sent beside currentPage with each request, e.g. page 0 and size 10 right after resetList.
     */
    private int pageSize = 10;
    private int currentPage = 0;
    /** Raised by resetList; an answer that comes for an earlier list is dropped. */
    private int listVersion = 0;
    /**
     * Backing list for myWorldAdapter. The loaders only append to it, resetList is the only place
     * it is cleared, and onActivityResult swaps single entries.
     */
    private ArrayList<World> worlds = new ArrayList<>();
    private MyWorldAdapter myWorldAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;

    private LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    public String searchQuery = "";

    /**
     * loadMore stores the page it receives in currentPage before the request reads it. resetList
     * calls reset on this listener when the list starts over.
     */
    EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager) {
        @Override
        public void loadMore(int page) {
            // load the next page of worlds into the list
            currentPage = page;
            // Neither loader clears the list, so each page lands after the ones already shown.
            if (TextUtils.isEmpty(searchQuery)) {
                loadMyWorlds();
            } else {
                searchWorlds(searchQuery);
            }
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_world, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            recyclerView.setLayoutManager(layoutManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        recyclerView.addItemDecoration(new SpacingItemDecoration(getActivity(), 6));
        // The adapter is built here over worlds, after bindViews has run. refresh and
        // setSearchQuery use it, so they must not be called before onActivityCreated.
        myWorldAdapter = new MyWorldAdapter(getActivity(), worlds);
        recyclerView.setAdapter(myWorldAdapter);

        // A pull calls onRefresh below, which runs refresh(true).
        swipeRefresh.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(scrollListener);
        // Turned on before the first load, which also sets it. The HomeScreen cast that follows
        // means this fragment must be hosted by HomeScreen.
        swipeRefresh.setRefreshing(true);


        ((HomeScreen) getActivity()).actionMenu.attachToRecyclerView(recyclerView);
        loadMyWorlds();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees layoutManager for the list of the next view, which onActivityCreated gives it to.
        recyclerView.setLayoutManager(null);
    }

    /**
     * Only looks up views; the refresh listener and the adapter are attached later, in
     * onActivityCreated.
     */
    private void bindViews(View view) {
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.listViewMyWorld);
        emptyText = (TextView) view.findViewById(R.id.tvNoWorlds);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
    }

    /**
     * Requests page currentPage and appends the answer. The version is captured now, e.g. 0; if
     * resetList raises listVersion to 1 before the answer arrives, the answer is ignored, so an
     * old page is not mixed into the new list.
     */
    private void loadMyWorlds() {
        final int version = listVersion;
        swipeRefresh.setRefreshing(true);
        ApiClient.getApiService().getAllMyWorlds(currentPage, pageSize, "desc", new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                if (version != listVersion) {
                    return;
                }
                try {
                    String responseBody = ResponseReader.readBody(response);
                    WorldsList worldList = JsonUtils.fromJson(responseBody, WorldsList.class);
                    if (worldList != null) {
                        if (worldList.status != null && worldList.status.equalsIgnoreCase("success")
                                && worldList.data != null) {
                            worlds.addAll(worldList.data);
                            myWorldAdapter.notifyDataSetChanged();

                            // Evaluated after adding, so the message shows only when the whole
                            // list is empty. A first page of 0 worlds shows it, while an empty
                            // later page leaves it hidden because earlier worlds remain.
                            emptyText.setVisibility(worlds.size() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            AppConstants.logDebug("My World", "status: fail || data: null" + responseBody);
                            DialogHelper.getInstance().showToast(worldList.errorReason);
                        }
                    } else {
                        AppConstants.logDebug("My World", "response: null" + responseBody);
                    }
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Failures skip the version check and leave the list and the empty message as they
            // were; only the indicators are hidden.
            @Override
            public void failure(RetrofitError error) {
                try {
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    AppConstants.logException("My World", "failure", error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as loadMyWorlds, but against searchMyWorlds with query. Results are only appended,
     * so resetList must run before the first page of a new query.
     */
    void searchWorlds(String query) {
        final int version = listVersion;
        swipeRefresh.setRefreshing(true);
        ApiClient.getApiService().searchMyWorlds(currentPage, pageSize, "desc", query, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                if (version != listVersion) {
                    return;
                }
                try {
                    String responseBody = ResponseReader.readBody(response);
                    WorldsList worldList = JsonUtils.fromJson(responseBody, WorldsList.class);
                    if (worldList != null) {
                        if (worldList.status != null && worldList.status.equalsIgnoreCase("success")
                                && worldList.data != null) {
                            worlds.addAll(worldList.data);
                            myWorldAdapter.notifyDataSetChanged();

                            emptyText.setVisibility(worlds.size() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            AppConstants.logDebug("My World", "status: fail || data: null" + responseBody);
                            DialogHelper.getInstance().showToast(worldList.errorReason);
                        }
                    } else {
                        AppConstants.logDebug("My World", "response: null" + responseBody);
                    }
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    AppConstants.logException("My World", "failure", error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppConstants.logDebug("onActivityResult DiscoverWorld", "requestCode: " + requestCode + ": resultCode: " + resultCode + ": data: " + data);

        // 101 matches the request code used by openWorld in SuggestedWorldFragment.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getExtras() != null) {
                World incomingWorld = (World) data.getExtras().getSerializable("world");
                int aIndex = worlds.indexOf(incomingWorld);
                // As in DiscoverWorld, a world not found here triggers a full refresh, which also
                // honours an active search.
                if (aIndex != -1) {
                    worlds.set(aIndex, incomingWorld);
                    myWorldAdapter.notifyDataSetChanged();
                } else {
                    refresh(true);
                }
            } else {
                refresh(true);
            }
        }

        // Checked separately from 101. Any OK result for 333 reloads the list from the first page,
        // keeping an active search.
        if (requestCode == 333 && resultCode == Activity.RESULT_OK) {
            refresh(true);
        }
    }

    /**
     * Hides the empty message first, since only a successful answer that leaves worlds empty shows
     * it again. It also rewinds paging and raises listVersion, and it leaves notifying the adapter
     * to its callers.
     */
    void resetList() {
        emptyText.setVisibility(View.GONE);
        currentPage = 0;
        listVersion++;
        worlds.clear();
        try {
            scrollListener.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * refresh=true shows the progress bar, empties the list and requests the first page of either
     * all worlds or the active search. false only notifies the adapter.
     */
    public void refresh(boolean refresh) {
        AppConstants.logEvent("OnRefresh", "Conversation");
        if (refresh) {
            progressBar.setVisibility(View.VISIBLE);

            resetList();
            myWorldAdapter.notifyDataSetChanged();
            if (TextUtils.isEmpty(searchQuery)) {
                loadMyWorlds();
            } else {
                searchWorlds(searchQuery);
            }
        }
        myWorldAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the query, then runs resetList before searchWorlds, so the request captures the new
     * listVersion and its answer is kept. An empty query is still sent to searchMyWorlds here.
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query;
        resetList();
        searchWorlds(query);
        myWorldAdapter.notifyDataSetChanged();
    }

    /**
     * Swipe handler registered in onActivityCreated. The indicator stays on until the reload's
     * callbacks clear it.
     */
    @Override
    public void onRefresh() {
        refresh(true);
    }
}
