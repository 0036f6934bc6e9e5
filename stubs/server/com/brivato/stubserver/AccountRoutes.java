package com.brivato.stubserver;

import com.brivato.stubserver.StubServer.Reply;
import com.brivato.stubserver.StubServer.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts: register (unverified until the mailed link is opened), the verification link,
 * login (401 for a wrong password or an unverified account), password reset and resending the
 * verification mail; the mails themselves (what the user's inbox would show), and the pages the
 * app links to.
 */
final class AccountRoutes {

    private final StubServer server;
    private final Store store;

    AccountRoutes(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("POST", "/api/register", false, this::registerUser);
        server.route("GET", "/verify", false, this::verify);
        server.route("POST", "/api/login", false, this::login);
        server.route("POST", "/api/resetPassword", false, this::resetPassword);
        server.route("POST", "/api/resendEmail", false, this::resendEmail);
        server.route("GET", "/mails", false, this::mails);
        server.route("GET", "/terms", false, request -> Reply.html("Terms of use", "The terms of use of the app."));
        server.route("GET", "/privacy", false, request -> Reply.html("Privacy policy", "How the app handles your data."));
    }

    private Reply registerUser(Request request) {
        String email = request.get("email");
        String password = request.get("password");
        if (email.isEmpty() || password.isEmpty()) {
            return Reply.fail("202", "Email and password are required");
        }
        if (store.userByEmail(email) != null) {
            return Reply.fail("201", "This email is already registered");
        }
        Store.User user = new Store.User();
        user.id = store.newId();
        user.email = email;
        user.password = password;
        user.fName = request.get("fName");
        user.lName = request.get("lName");
        user.description = request.get("description");
        user.dateCreated = Store.now();
        store.users.put(user.id, user);
        sendVerification(user);
        return Reply.success("data", store.user(user));
    }

    private void sendVerification(Store.User user) {
        user.verifyToken = store.newId();
        store.mail(user.email, "Verify your email", server.baseUrl + "/verify?token=" + user.verifyToken);
    }

    private Reply verify(Request request) {
        for (Store.User user : store.users.values()) {
            if (user.verifyToken != null && user.verifyToken.equals(request.get("token"))) {
                user.verified = true;
                return Reply.html("Email verified", "You can sign in now.");
            }
        }
        return Reply.status(404, Reply.html("Link not valid", "This verification link is not valid."));
    }

    private Reply login(Request request) {
        Store.User user = store.userByEmail(request.get("email"));
        if (user == null || !user.password.equals(request.get("password"))) {
            return Reply.status(401, Reply.fail("401", "Wrong email or password"));
        }
        if (!user.verified) {
            return Reply.status(401, Reply.fail("402", "Please verify your email first"));
        }
        String token = store.newId() + store.newId();
        store.tokens.put(token, user.id);
        Map<String, Object> login = new LinkedHashMap<String, Object>();
        login.put("id", user.id);
        login.put("fName", user.fName);
        login.put("lName", user.lName);
        login.put("description", user.description);
        login.put("access_token", token);
        login.put("username", user.email);
        return Reply.json(login);
    }

    private Reply resetPassword(Request request) {
        Store.User user = store.userByEmail(request.get("email"));
        if (user == null) {
            return Reply.fail("fail", "Email not found");
        }
        store.mail(user.email, "Reset your password", server.baseUrl + "/reset?token=" + store.newId());
        return Reply.success();
    }

    private Reply resendEmail(Request request) {
        Store.User user = store.userByEmail(request.get("email"));
        if (user == null) {
            return Reply.fail("fail", "Email not found");
        }
        if (user.verified) {
            return Reply.fail("fail", "Email already verified.");
        }
        sendVerification(user);
        return Reply.success();
    }

    private Reply mails(Request request) {
        List<Object> list = new ArrayList<Object>();
        for (Store.Mail mail : store.mails) {
            if (mail.to.equalsIgnoreCase(request.get("to"))) {
                list.add(mail);
            }
        }
        return Reply.json(list);
    }
}
