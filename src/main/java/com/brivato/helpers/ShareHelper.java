package com.brivato.helpers;

import android.content.Context;

import com.brivato.model.Question;
import com.brivato.screens.BrivatoApplication;

public class ShareHelper {

    io.branch.referral.d_2 branch = io.branch.referral.d_2.a();
    ShareCallback callback;

    public void share(Context context, Question question, ShareCallback listener) {
        callback = listener;
        String text = "Here is a Riffistream: '" + question.questionText +"'.";
        AppConstants.logEvent("Share", "Called");
        String canonicalUrl = "http://share.example/index.php/riffstream?riffstreamId=" + question.id;
        new io.branch.referral.h(context)
                .a("$og_title", text)
                .a("$og_image_url", "http://share.example/img/logo.png")
                .a("$og_description", text)
                .a("QuestionID", question.id)
                .a("ReffererUserID", (UserPreferences.getInstance(BrivatoApplication.getInstance().getApplicationContext()).getUserData().email))
                .a("$always_deeplink", "true")
                .a(new io.branch.referral.d_2.b_2() {
                    @Override
                    public void a(String url, io.branch.referral.e linkProperties) {
                        try {
                            callback.onLinkCreated(url, linkProperties);
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
    }

    public interface ShareCallback {
        void onLinkCreated(String url, io.branch.referral.e linkProperties);
    }

}
