/*
 * Shows a paged, pull-to-refresh list of worlds under a collapsible app bar that holds a pager of
 * suggested worlds, and loads both through ApiClient. onActivityCreated wires up the list and
 * starts the first suggestions request and the first list request. After that, the scroll listener
 * asks for further pages, and it takes the search path whenever searchQuery is non-empty. refresh
 * and setSearchQuery both go through resetList, which empties worlds, rewinds currentPage and
 * raises listVersion so that answers to requests started before it are discarded. Callbacks write
 * into the worlds and suggestedWorlds lists handed to the adapters, then notify those adapters.
 */
package com.brivato.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pixplicity.multiviewpager.MultiViewPager;
import com.brivato.R;
import com.brivato.adapter.WorldListAdapter;
import com.brivato.adapter.WorldPagerAdapter;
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

public class DiscoverWorld extends Fragment implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Sent unchanged as the page size with each list and search request, beside currentPage. For
     * example, the first request after resetList asks for page 0 with size 10.
     */
    private int pageSize = 10;
    private int currentPage = 0;
    /** Raised by resetList; an answer that comes for an earlier list is dropped. */
    private int listVersion = 0;
    private RecyclerView recyclerView;
    /**
     * Backing list for worldAdapter. It is filled only by the success callbacks and cleared by
     * resetList or a non-appending load, and onActivityResult replaces single entries in it.
     */
    private ArrayList<World> worlds = new ArrayList<>();
    /**
     * Backing list for suggestedAdapter. Each successful loadSuggestedWorlds replaces it whole,
     * and its size drives updateSuggestionsVisibility.
     */
    private ArrayList<World> suggestedWorlds = new ArrayList<>();
    /**
     * Public, along with suggestedAdapter, because SuggestedWorldFragment removes a joined world
     * through these adapters and notifies them.
     */
    public WorldListAdapter worldAdapter;
    public WorldPagerAdapter suggestedAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private MultiViewPager suggestedPager;
    private AppBarLayout appBar;
    private LinearLayout suggestedLayout;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    /**
     * Empty means browse all worlds. loadMore and refresh test it with TextUtils.isEmpty, so a
     * null query also takes the all-worlds path.
     */
    public String searchQuery = "";

    /**
     * loadMore stores the page it is handed in currentPage before either request reads it, so the
     * request asks for that page. resetList and the swipe handler call reset on this listener when
     * the list starts over.
     */
    private EndlessScrollListener scrollListener = new EndlessScrollListener(layoutManager) {
        @Override
        public void loadMore(int page) {
            // load the next page of worlds into the list
            currentPage = page;
            // Appends with loadAllWorlds(true), and searchWorlds always appends, so either path
            // keeps the pages already shown.
            if (TextUtils.isEmpty(searchQuery)) {
                loadAllWorlds(true);
            } else {
                searchWorlds(searchQuery);
            }
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discover_world, container, false);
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
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setItemAnimator(new jp.wasabeef.recyclerview.animators.FadeInAnimator());
        recyclerView.getItemAnimator().setAddDuration(200);

        // The spinner is shown before either request starts; loadAllWorlds also sets it and its
        // callbacks clear it. The cast on the next line means this fragment can only be hosted by
        // HomeScreen, or it throws ClassCastException.
        swipeRefresh.setRefreshing(true);
        ((HomeScreen) getActivity()).actionMenu.attachToRecyclerView(recyclerView);
        // Suggestions and the first page are requested together and may answer in either order.
        // The first page uses append=false, so it replaces whatever worlds holds.
        loadSuggestedWorlds();
        loadAllWorlds(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees layoutManager for the list of the next view, which onActivityCreated gives it to.
        recyclerView.setLayoutManager(null);
    }

    /**
     * Runs from onViewCreated, before onActivityCreated uses recyclerView and swipeRefresh. It
     * looks up the views and builds both adapters over the fragment's own lists.
     */
    private void bindViews(View view) {
        appBar = (AppBarLayout) view.findViewById(R.id.appBar);
        recyclerView = (RecyclerView) view.findViewById(R.id.listViewWorld);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // A pull resets paging and hands off to refresh(true), whose resetList repeats that reset.
        // The indicator cleared here is turned back on by loadAllWorlds or searchWorlds when
        // refresh starts its request.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scrollListener.reset();
                currentPage = 0;
                swipeRefresh.setRefreshing(false);
                refresh(true);
            }
        });
        worldAdapter = new WorldListAdapter(getActivity(), worlds);
        recyclerView.setAdapter(worldAdapter);

        suggestedPager = (MultiViewPager) view.findViewById(R.id.vpSuggestedWorlds);
        suggestedPager.setPageMargin(AppConstants.dpToPx(getActivity(), 10));
        // ViewPager keeps up to five pages on each side of the current one alive, so nearby
        // suggestion pages are not rebuilt while swiping.
        suggestedPager.setOffscreenPageLimit(5);
        // The pages are managed by the activity's fragment manager, not by this fragment's child
        // manager.
        suggestedAdapter = new WorldPagerAdapter(getActivity().getSupportFragmentManager(), getActivity(), suggestedWorlds);
        suggestedPager.setAdapter(suggestedAdapter);

        suggestedLayout = (LinearLayout) view.findViewById(R.id.linearSuggestedWorld);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
    }

    /**
     * On a success status, replaces the suggestions with the server's list. There is no
     * listVersion check here. A failure or a non-success status leaves the current suggestions and
     * their visibility as they were.
     */
    private void loadSuggestedWorlds() {
        ApiClient.getApiService().getSuggestedWorlds(new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                try {
                    WorldsList worldList = JsonUtils.fromJson(ResponseReader.readBody(response), WorldsList.class);
                    if (worldList != null && worldList.status != null && worldList.status.equalsIgnoreCase("success")
                            && worldList.data != null) {
                        suggestedWorlds.clear();
                        suggestedWorlds.addAll(worldList.data);
                        suggestedAdapter.notifyDataSetChanged();

                        updateSuggestionsVisibility();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Public so that SuggestedWorldFragment can call it after removing a joined world. A non-empty
     * list expands the app bar so the pager is in view; an empty one hides the suggestions layout
     * with GONE, so it takes no space.
     */
    public void updateSuggestionsVisibility() {
        if (suggestedWorlds.size() > 0) {
            appBar.setExpanded(true);
        }
        suggestedLayout.setVisibility(suggestedWorlds.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Requests page currentPage. With append=false it clears worlds before adding the answer; with
     * append=true it adds after the existing items. The version is captured when the request is
     * made, e.g. 2; if resetList runs before the answer, listVersion becomes 3 and the answer is
     * ignored.
     */
    private void loadAllWorlds(final boolean append) {
        final int version = listVersion;
        swipeRefresh.setRefreshing(true);
        ApiClient.getApiService().getAllWorlds(currentPage, pageSize, "desc", new Callback<Response>() {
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
                            if (!append) {
                                worlds.clear();
                            }
                            worlds.addAll(worldList.data);
                            worldAdapter.notifyDataSetChanged();
                        } else {
                            // A parsed answer whose status is not success, or that has no data,
                            // shows the server's errorReason as a toast and leaves worlds
                            // unchanged.
                            AppConstants.logDebug("Discover World", "status: fail || data: null" + responseBody);
                            DialogHelper.getInstance().showToast(worldList.errorReason);
                        }
                    } else {
                        AppConstants.logDebug("Discover World", "response: null" + responseBody);
                    }
                    // Both indicators are cleared for every parsed response, including a failure
                    // status, and in the catch below for one that can't be read or parsed.
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Failures skip the version check, so a failed earlier request still hides the
            // indicators. scrollListener.disable() is called here but not in the failure path of
            // searchWorlds.
            @Override
            public void failure(RetrofitError error) {
                try {
                    scrollListener.disable();
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                    AppConstants.logException("Discover World", "failure", error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests page currentPage of results for query and always appends them. It therefore relies
     * on resetList having emptied worlds before the first page of a new search. It hides the
     * suggestions layout on every call, including the pages loadMore asks for, and only
     * updateSuggestionsVisibility shows it again.
     */
    void searchWorlds(String query) {
        suggestedLayout.setVisibility(View.GONE);
        final int version = listVersion;
        swipeRefresh.setRefreshing(true);
        ApiClient.getApiService().searchAllWorlds(currentPage, pageSize, "desc", query, new Callback<Response>() {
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
                            worldAdapter.notifyDataSetChanged();
                        } else {
                            AppConstants.logDebug("All World", "status: fail || data: null" + responseBody);
                            DialogHelper.getInstance().showToast(worldList.errorReason);
                        }
                    } else {
                        AppConstants.logDebug("All World", "response: null" + responseBody);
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
                    AppConstants.logException("All World", "failure", error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 101 is the request code that SuggestedWorldFragment.openWorld passes to
     * startActivityForResult. An OK result carrying a world replaces the matching entry in place,
     * matched through World.equals.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppConstants.logDebug("onActivityResult DiscoverWorld", "requestCode: " + requestCode + ": resultCode: " + resultCode + ": data: " + data);

        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getExtras() != null) {
                World incomingWorld = (World) data.getExtras().getSerializable("world");
                int aIndex = worlds.indexOf(incomingWorld);
                AppConstants.logDebug("onActivityResult DiscoverWorld", "aIndex: " + aIndex);
                if (aIndex != -1) {
                    worlds.set(aIndex, incomingWorld);
                    worldAdapter.notifyDataSetChanged();
                } else {
                    // If the world is not in the list, the list is reloaded from the first page
                    // (or the search in use), as below.
                    refresh(true);
                }
            } else {
                // From the first page again (or the search in use), however far the list was
                // scrolled.
                refresh(true);
            }
        }
    }

    /**
     * Starts the list over: page 0, a higher listVersion so pending answers are dropped, and an
     * empty worlds list. It does not notify the adapter; refresh and setSearchQuery do that after
     * calling it.
     */
    void resetList() {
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
     * With refresh=true, it shows the progress bar, empties the list, and reloads both the
     * suggestions and the first page. If a search is active, it reloads only the first page of
     * that search, and the suggestions are not reloaded. With false, it only notifies the adapter.
     */
    public void refresh(boolean refresh) {
        AppConstants.logEvent("OnRefresh", "Conversation");
        if (refresh) {
            progressBar.setVisibility(View.VISIBLE);
            resetList();
            worldAdapter.notifyDataSetChanged();
            if (TextUtils.isEmpty(searchQuery)) {
                loadSuggestedWorlds();
                loadAllWorlds(false);
            } else {
                searchWorlds(searchQuery);
            }
        }
        worldAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the query first, so later loadMore and refresh calls search it too. resetList must
     * come before searchWorlds, because the request captures listVersion and an answer carrying
     * the old value would be dropped. An empty query is still sent to searchAllWorlds here.
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query;
        resetList();
        searchWorlds(query);
        worldAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause, so the listener is registered once per resume and is
        // not called while paused.
        appBar.addOnOffsetChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        appBar.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Swipe-to-refresh is allowed only while the app bar is fully expanded (offset 0); any
        // collapse disables it.
        if (verticalOffset == 0) {
            swipeRefresh.setEnabled(true);
        } else {
            swipeRefresh.setEnabled(false);
        }
    }
}
