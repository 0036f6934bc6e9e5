/*
 * Shows a paged list of questions for one list type and id, fetched from the API in pages of ten
 * and appended to a list that the RecyclerView adapter reads. The first page loads in
 * onActivityCreated, and the endless scroll listener loads later pages by setting offset first.
 * Pull-to-refresh or refresh(true) clears the list, resets offset and the scroll listener, and
 * loads again. Each successful response is parsed, and its questions are added on the main thread
 * by AddQuestionsTask, which then notifies the adapter.
 */
package com.brivato.screens;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.brivato.R;
import com.brivato.adapter.questions.QuestionsAdapter;
import com.brivato.helpers.ApiClient;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.EndlessScrollListener;
import com.brivato.helpers.JsonUtils;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.AllQuestions;
import com.brivato.model.Question;
import com.brivato.utils.SpacingItemDecoration;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class RiffProfileQuestions extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    private ArrayList<Question> questions = new ArrayList<>();
    private RecyclerView recyclerView;
    private QuestionsAdapter adapter;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    public String listType = "";
    private int pageSize = 10;
    /**
     * Sent to the API as it is: it holds the page number the scroll listener passes to loadMore,
     * and 0 after a clear.
     */
    private int offset = 0;
    private String id = "";
    private LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    /**
     * Uses the same layoutManager as the RecyclerView; loadMore stores the page in offset before
     * fetching, so the request carries it.
     */
    EndlessScrollListener endlessScrollListener = new EndlessScrollListener(layoutManager) {
        @Override
        public void loadMore(int page) {
            offset = page;
            loadQuestions(listType);
        }
    };


    public RiffProfileQuestions() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must exist and carry "list_type"; "id" defaults to an empty string.
        listType = getArguments().getString("list_type");
        id = getArguments().getString("id", "");
        adapter = new QuestionsAdapter(getActivity(), questions);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.riff_questions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        recyclerView = (RecyclerView) view.findViewById(R.id.lvQuestions);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            recyclerView.setLayoutManager(layoutManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Adds 6 as spacing through SpacingItemDecoration; the first page is requested only after
        // the adapter, scroll listener and refresh listener are attached.
        recyclerView.addItemDecoration(new SpacingItemDecoration(getActivity(), 6));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(endlessScrollListener);
        swipeRefresh.setOnRefreshListener(this);
        loadQuestions(listType);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on return, showing any change made to the list while paused.
        adapter.notifyDataSetChanged();
        AppConstants.logEvent("Fragment", "RiffQuestions");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * With false only the adapter is notified; with true the list is cleared, the spinner shown
     * and page 0 requested again.
     */
    public void refresh(boolean refresh) {
        try {
            AppConstants.logEvent("OnRefresh", "ProfileQuestions");
            if (refresh) {
                clearQuestions();
                try {
                    if (questions.size() == 0)
                        progressBar.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                loadQuestions(listType);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadQuestions(String listType) {
        // The refresh spinner shows for every load, scroll paging included, and both callbacks
        // turn it off and hide the progress bar.
        swipeRefresh.setRefreshing(true);
        // The reply arrives later through the callback; its page is appended only when it arrives,
        // by AddQuestionsTask.
        ApiClient.getApiService().profileQuestions(listType, id, offset, pageSize, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                try {
                    swipeRefresh.setRefreshing(false);
                    AllQuestions allQuestions = JsonUtils.fromJson(ResponseReader.readBody(result), AllQuestions.class);
                    progressBar.setVisibility(View.GONE);
                    // A null, empty or question-less response adds nothing; a parse exception is
                    // printed.
                    if (allQuestions != null && allQuestions.questions != null && allQuestions.questions.size() > 0) {
                        AddQuestionsTask task = new AddQuestionsTask(allQuestions.questions);
                        task.execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try {
                    swipeRefresh.setRefreshing(false);
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts again from offset 0 with an empty list.
        clearQuestions();
        loadQuestions(listType);
    }


    public void updateQuestions(ArrayList<Question> questions) {
    }

    /**
     * Replaces the matching entry in place, found by indexOf and so by Question.equals; a null or
     * unknown question reloads the whole list instead.
     */
    public void updateQuestion(Question question) {
        if (question != null) {
            int index = questions.indexOf(question);
            if (index != -1) {
                questions.set(index, question);
                adapter.notifyDataSetChanged();
            } else {
                refresh(true);
            }
        } else {
            refresh(true);
        }
    }

    void clearQuestions() {
        try {
            // Offset and the scroll listener are reset together so the next scroll pages from the
            // beginning again.
            offset = 0;
            endlessScrollListener.reset();
            questions.clear();
            try {
                if (questions.size() == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppConstants.logDebug("requestCode:", requestCode + "\n" + "resultCode: " + resultCode);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // For request code 200 the adapter opens the record screen only when the first four
        // results are all granted; otherwise the refusal is only logged.
        switch (requestCode) {
            case 200: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                    adapter.openRecordScreen();
                } else {
                    AppConstants.logDebug("EditProfile", "Camera and Storage Permission: " + getString(R.string.camera_permission_required, "video"));
                }
                return;
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Adds one fetched page to the shared list in onPostExecute, on the main thread that the
     * adapter reads it from, where the spinner is hidden and the adapter notified.
     */
    public class AddQuestionsTask extends AsyncTask<Void, Void, Void> {

        ArrayList<Question> pendingQuestions;

        public AddQuestionsTask(ArrayList<Question> questions) {
            this.pendingQuestions = questions;
        }

        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Appends in arrival order after the rows already shown; the spinner is hidden here as
            // well as in the callback.
            questions.addAll(pendingQuestions);
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();

        }

    }
}
