/*
 * Retrofit client that applies fixed timeouts, turns off caching and follows redirects on every
 * connection it opens.
 */
package com.brivato.helpers;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;

public final class TimeoutUrlConnectionClient extends UrlConnectionClient {

    @Override
    protected HttpURLConnection openConnection(Request request) throws IOException {
        HttpURLConnection connection = super.openConnection(request);
        //Set timeout in Milliseconds
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        //Other properties
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        // Static setting: it changes the default for every HttpURLConnection created later in the
        // process.
        HttpURLConnection.setFollowRedirects(true);
        return connection;
    }
}
