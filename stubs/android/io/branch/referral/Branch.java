package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Branch deep-link SDK, whose served version calls Branch's own remote API. The
 * session's link data are read from the opening Uri itself: its query parameters.
 */
public class Branch {

    private static final Branch instance = new Branch();

    private Branch() {
    }

    public static Branch getInstance() {
        return instance;
    }

    /**
     * The context is ignored; the SDK's getInstance(Context) uses it to set itself up.
     */
    public static Branch getInstance(Context context) {
        return instance;
    }

    /**
     * Answers the listener at once with the Uri's query parameters as a JSONObject (empty when the
     * Uri is null or has none) and no error.
     */
    public void initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        if (data != null && data.isHierarchical()) {
            for (String name : data.getQueryParameterNames()) {
                try {
                    params.put(name, data.getQueryParameter(name));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (callback != null) {
            // Here the callback runs inside initSession, while the SDK calls back later, after its
            // network request.
            callback.onInitFinished(params, null);
        }
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }
}
