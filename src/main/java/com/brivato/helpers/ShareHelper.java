/*
 * Creates a Branch short link for sharing a question. The link carries the question id and the
 * sharing user's email, plus Open Graph title, image and description, so previews show the
 * question text. Link creation is asynchronous, and the URL or BranchError reaches the caller
 * through ShareCallback.
 */
package com.brivato.helpers;

import android.content.Context;

import com.brivato.model.Question;
import com.brivato.screens.BrivatoApplication;

public class ShareHelper {

    io.branch.referral.Branch branch = io.branch.referral.Branch.getInstance();
    ShareCallback callback;

    public void share(Context context, Question question, ShareCallback listener) {
        // Kept in a field for the asynchronous reply; a second share call before the first
        // finishes sends both results to the newer listener.
        callback = listener;
        String text = "Here is a Riffistream: '" + question.questionText +"'.";
        AppConstants.logEvent("Share", "Called");
        String canonicalUrl = "http://share.example/index.php/riffstream?riffstreamId=" + question.id;
        // Needs stored UserData for the referrer email, since getUserData yields null when none
        // was saved.
        new io.branch.referral.BranchShortLinkBuilder(context)
                .addParameters("$og_title", text)
                .addParameters("$og_image_url", "http://share.example/img/logo.png")
                .addParameters("$og_description", text)
                .addParameters("QuestionID", question.id)
                .addParameters("ReffererUserID", (UserPreferences.getInstance(BrivatoApplication.getInstance().getApplicationContext()).getUserData().email))
                .addParameters("$always_deeplink", "true")
                .generateShortUrl(new io.branch.referral.Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, io.branch.referral.BranchError error) {
                        try {
                            // Exceptions thrown by the caller's handler are printed instead of
                            // propagating into the Branch SDK.
                            callback.onLinkCreated(url, error);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
    }

    public interface ShareCallback {
        void onLinkCreated(String url, io.branch.referral.BranchError error);
    }

}
