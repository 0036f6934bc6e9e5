/*
 * Test-side HTTP client for the stub backend, which tests use to build accounts and content the
 * app will then see. send is the single request path for form and GET calls, call parses the reply
 * as JSON, and riff writes its own multipart body. account chains register, verify via the
 * backend's mail endpoint, login and optional profile update, and returns the resulting token and
 * id. Every call is blocking and uses the base URL from the brivato.baseUrl system property.
 */
package com.brivato;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: another client of the stub backend, over HTTP, to set up accounts and content.
 */
public final class Backend {

    /**
     * Shared and atomic, so accounts created in parallel still get distinct numbers.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    /** A signed-in account of the backend. */
    public static final class Account {
        public String id, email, password, fName, lName, token;
    }

    public static String url() {
        return System.getProperty("brivato.baseUrl");
    }

    public static String newEmail() {
        // The counter and nanoTime together keep each generated address distinct.
        return "user" + counter.incrementAndGet() + "." + System.nanoTime() + "@example.com";
    }

    /** Sends a request (form fields as name/value pairs); returns the status and body. */
    public static String[] send(String method, String path, String token, String... form) throws Exception {
        // An absolute URL is used as is, which lets verify open a mailed link.
        HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : url() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        // The form must hold pairs; an odd count makes form[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                // For example, ("email", "a b@x", "pw", "p") encodes to email=a+b%40x&pw=p.
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            // The connection has to be marked for output before getOutputStream is called.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // This call sends the request and waits for the reply.
        int status = connection.getResponseCode();
        // For statuses of 400 or more, getInputStream throws, so the error stream is read instead.
        // That stream may be null when there is no body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        // Element 0 is the status as text and element 1 is the body.
        return new String[]{String.valueOf(status), bytes.toString("UTF-8")};
    }

    /** A JSON call as the given account; the answer's object. */
    public static JsonObject call(Account account, String method, String path, String... form) throws Exception {
        // The body must be a JSON object; otherwise getAsJsonObject throws IllegalStateException.
        return JsonParser.parseString(send(method, path, account == null ? null : account.token, form)[1]).getAsJsonObject();
    }

    /** Posts a riff (a video reply) to a riffstream as the account; the answer's object. */
    public static JsonObject riff(Account account, String questionId, byte[] video) throws Exception {
        // The nanoTime suffix makes it unlikely that the boundary appears inside the video bytes.
        String boundary = "riff" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + "/api/reply/create").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + account.token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            // The questionId text part comes first, then the header of the file part, with the raw
            // video bytes following it.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"questionId\"\r\n\r\n" + questionId
                    + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"video\"; filename=\"riff.mp4\"\r\n"
                    + "Content-Type: video/mpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(video);
            // The trailing "--" closes the multipart body.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // A status of 400 or more makes getInputStream throw, which fails the calling test.
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void register(String email, String password) throws Exception {
        // The reply is discarded; a failed registration only shows up later, in verify or login.
        send("POST", "/api/register", null, "email", email, "password", password);
    }

    /** Opens the verification link of the last mail the address got. */
    public static void verify(String email) throws Exception {
        // The last element of the mail list is taken as the newest mail.
        JsonArray mails = JsonParser.parseString(send("GET", "/mails?to=" + URLEncoder.encode(email, "UTF-8"), null)[1]).getAsJsonArray();
        send("GET", mails.get(mails.size() - 1).getAsJsonObject().get("link").getAsString(), null);
    }

    /** A registered, verified, signed-in account; with first and last name when given. */
    public static Account account(String fName, String lName) throws Exception {
        Account account = new Account();
        account.email = newEmail();
        // Reuses the counter value that newEmail just took, so each account's password differs.
        account.password = "secret" + counter.get();
        register(account.email, account.password);
        verify(account.email);
        // Login supplies both the id and the access token used for all later calls.
        JsonObject login = JsonParser.parseString(send("POST", "/api/login", null, "email", account.email, "password", account.password)[1]).getAsJsonObject();
        account.id = login.get("id").getAsString();
        account.token = login.get("access_token").getAsString();
        if (fName != null) {
            call(account, "POST", "/api/profile/update", "fName", fName, "lName", lName, "description", "", "image", "");
        }
        // Null names become empty strings, matching what signIn stores in UserData.
        account.fName = fName == null ? "" : fName;
        account.lName = lName == null ? "" : lName;
        return account;
    }
}
