package com.localytics.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK, which is not served. It sends nothing: the tagged
 * screens and events are kept in memory, in the order they were tagged, so a run can see them.
 */
public class Localytics {

    /** Screen names, in the order they were tagged. */
    public static final List<String> screens = new ArrayList<String>();
    /** Events as "name attributes value", for example "like_riff {event_value=2} 2". */
    public static final List<String> events = new ArrayList<String>();

    private Localytics() {
    }

    /** There is no remote session to open; tagging works without one. */
    public static void openSession() {
    }

    public static void tagScreen(String screen) {
        screens.add(screen);
    }

    /**
     * The value only goes into the recorded text here, while the Localytics SDK adds it to the
     * customer's lifetime value.
     */
    public static void tagEvent(String event, Map<String, String> attributes, long customerValueIncrease) {
        events.add(event + " " + attributes + " " + customerValueIncrease);
    }

    /** There is nowhere to upload to; the tagged screens and events stay in the lists. */
    public static void upload() {
    }
}
