package io.branch.referral;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Branch SDK's short-link builder, which asks Branch's remote API for a short
 * link and keeps the parameters behind it. Here the link is https://brivato.app.link/ followed by
 * a short key computed from the parameters it was given; nothing in the app reads a link's
 * parameters back, so none are kept.
 */
public class BranchShortLinkBuilder {

    static final String LINK_BASE = "https://brivato.app.link/";

    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public BranchShortLinkBuilder(Context context) {
    }

    public BranchShortLinkBuilder addParameters(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    /** Answers the callback at once with the short link. */
    public void generateShortUrl(Branch.BranchLinkCreateListener callback) {
        // Calls back synchronously, error always null; Branch fetches links asynchronously and can
        // report a BranchError.
        callback.onLinkCreate(LINK_BASE + Integer.toString(parameters.hashCode() & Integer.MAX_VALUE, 36), null);
    }
}
