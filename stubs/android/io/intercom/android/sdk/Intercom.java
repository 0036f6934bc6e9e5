package io.intercom.android.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Intercom messaging SDK (served only in AndroidX builds, which cannot sit beside
 * the support library). It sends nothing: the user's attributes and the logged events are kept in
 * memory so a run can see them.
 */
public class Intercom {

    private static final Intercom client = new Intercom();

    /** The user's attributes, each update merged over the earlier ones. */
    public final Map<String, Object> userAttributes = new HashMap<String, Object>();
    /** Events as "name metadata", in the order they were logged. */
    public final List<String> events = new ArrayList<String>();

    private Intercom() {
    }

    public static Intercom client() {
        return client;
    }

    public void updateUser(Map<String, ?> attributes) {
        userAttributes.putAll(attributes);
    }

    public void logEvent(String name, Map<String, ?> metaData) {
        events.add(name + " " + metaData);
    }
}
