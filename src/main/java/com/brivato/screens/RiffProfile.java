/*
 * Shows a list of questions in a ListView. The adapter is built in onCreate over the fragment's
 * own list, the views are found in onCreateView, and onActivityCreated joins the two once both
 * exist.
 */
package com.brivato.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brivato.R;
import com.brivato.adapter.QuestionsAdapter;
import com.brivato.helpers.AppConstants;
import com.brivato.model.Question;

import java.util.ArrayList;

public final class RiffProfile extends Fragment {

    private ArrayList<Question> questions = new ArrayList<>();
    private ListView listView;
    private QuestionsAdapter questionAdapter;
    private ProgressBar progressBar;


    public RiffProfile() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before any view exists, so the same adapter is set again when the view is
        // recreated.
        questionAdapter = new QuestionsAdapter(getActivity(), questions);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.riffprofile_questions, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        listView = (ListView) v.findViewById(R.id.lvQuestions);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so listView is already assigned here.
        listView.setAdapter(questionAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen event each time the fragment resumes.
        AppConstants.logEvent("Fragment", "RiffProfile");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
