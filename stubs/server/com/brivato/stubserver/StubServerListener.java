package com.brivato.stubserver;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stub backend before any test or the start runs, so that the app, which reads
 * brivato.baseUrl when ApiClient loads, talks to it.
 */
public class StubServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.start();
    }
}
