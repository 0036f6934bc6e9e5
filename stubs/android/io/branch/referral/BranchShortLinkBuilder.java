package io.branch.referral;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Branch SDK's short-link builder, which asks Branch's remote API for the link.
 * Here the link carries the parameters itself: https://brivato.app.link/? followed by the
 * URL-encoded parameters in the order they were added.
 */
public class BranchShortLinkBuilder {

    static final String LINK_BASE = "https://brivato.app.link/?";

    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public BranchShortLinkBuilder(Context context) {
    }

    public BranchShortLinkBuilder addParameters(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    /** Answers the callback at once with the link, or with an error if it could not be built. */
    public void generateShortUrl(Branch.BranchLinkCreateListener callback) {
        StringBuilder url = new StringBuilder(LINK_BASE);
        try {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (url.length() > LINK_BASE.length()) {
                    url.append('&');
                }
                url.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                        .append(parameter.getValue() == null ? "" : URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            callback.onLinkCreate(null, new BranchError(e.getMessage()));
            return;
        }
        callback.onLinkCreate(url.toString(), null);
    }
}
