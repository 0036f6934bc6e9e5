/*
 * Turns raw degree readings from the orientation sensor into four coarse codes (0 portrait, 1
 * landscape, 2 and 3 their inverted forms) and calls the subclass's onOrientation only when the
 * code changes. Readings in the 30-degree gaps between bands map to -1 and are never reported.
 */
package com.brivato.helpers;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ScreenOrientationListener extends OrientationEventListener {

    private Context context;
    private volatile int lastOrientation = 0;
    /**
     * Starts at -1, so the first reading that falls inside a band always differs and is reported.
     */
    public int currentOrientation = -1;
    private ReentrantLock lock = new ReentrantLock(true);

    public ScreenOrientationListener(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onOrientationChanged(int rotation) {

        int deviceOrientation = 0;

        if (rotation >= 330 || rotation < 30) //portrait
            deviceOrientation = 0;
        else if (rotation >= 60 && rotation < 120) //landscape
            deviceOrientation = 1;
        else if (rotation >= 150 && rotation < 210) //portrait invertido
            deviceOrientation = 2;
        else if (rotation >= 240 && rotation < 300) //landscape invertido
            deviceOrientation = 3;
        else
            deviceOrientation = -1;


        // A reading in a gap, such as 45, stores -1 without notifying. If it was 0 before, going
        // back to 10 counts as a change and reports 0 again. ORIENTATION_UNKNOWN readings leave
        // the stored value as it is.
        if ((currentOrientation != deviceOrientation) && rotation != ORIENTATION_UNKNOWN) {
            currentOrientation = deviceOrientation;
            if (deviceOrientation != -1)
                notifyOrientation(deviceOrientation);
        }

    }


    private void notifyOrientation(int newOrientation) {
        onOrientation(newOrientation);
    }

    public abstract void onOrientation(int newOrientation);

}
