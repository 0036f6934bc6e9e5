package com.brivato.stubserver;

import com.brivato.stubserver.StubServer.Reply;
import com.brivato.stubserver.StubServer.Request;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Profiles: one's own profile and its update (names, description, picture), the pictures (the
 * uploaded one, else a default image), the three profile lists (asked, replied, liked) with
 * offset paging, profile search, blocking; the tags and one's interested tags; notifications.
 */
final class ProfileRoutes {

    private final StubServer server;
    private final Store store;
    private final byte[] defaultPicture;

    ProfileRoutes(StubServer server) throws IOException {
        this.server = server;
        this.store = server.store;
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x90A4AE));
        graphics.fillRect(0, 0, 64, 64);
        graphics.setColor(Color.WHITE);
        graphics.fillOval(16, 8, 32, 32);
        graphics.fillOval(8, 44, 48, 40);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        defaultPicture = png.toByteArray();
    }

    void register() {
        server.route("GET", "/api/profile", true, request -> Reply.success("appUser", store.user(request.user),
                "myQuestions", json(questions(request.user, "myQuestions", request.user), request.user),
                "myLikedQuestions", json(questions(request.user, "myLikes", request.user), request.user),
                "myRepliedQuestions", json(questions(request.user, "myReplies", request.user), request.user)));
        server.route("POST", "/api/profile/update", true, this::update);
        server.route("GET", "/api/profile/image", true, request -> picture(request.user));
        server.route("GET", "/api/profile/image/", true, request -> picture(store.users.get(request.tail)));
        server.route("GET", "/api/profile/questions", true, request -> {
            Store.User user = request.get("userId").isEmpty() ? request.user : store.users.get(request.get("userId"));
            return user == null ? Reply.fail("404", "User not found")
                    : QuestionRoutes.page(store, request, questions(user, request.get("listType"), request.user));
        });
        server.route("GET", "/api/profile/search", true, this::search);
        server.route("POST", "/api/profile/block", true, request -> block(request, true));
        server.route("POST", "/api/profile/unblock", true, request -> block(request, false));
        server.route("GET", "/api/profile/blocked", true, request -> Reply.success("data", store.users(request.user.blocked)));
        server.route("GET", "/api/tags", true, this::tags);
        server.route("POST", "/api/tags/interested", true, request -> {
            request.user.interestedTags.clear();
            request.user.interestedTags.addAll(WorldRoutes.tagNames(store, request.get("tags")));
            return Reply.success();
        });
        server.route("GET", "/api/notifications", true, this::notifications);
    }

    /** The riffstreams a user asked (myQuestions), replied to (myReplies) or liked (myLikes), newest first. */
    private List<Store.Question> questions(Store.User user, String listType, Store.User viewer) {
        List<Store.Question> list = new ArrayList<Store.Question>();
        for (Store.Question question : store.questions.values()) {
            boolean replied = false;
            for (Store.Answer answer : store.answersOf(question)) {
                replied |= answer.posterId.equals(user.id);
            }
            boolean listed = "myReplies".equals(listType) ? replied
                    : "myLikes".equals(listType) ? question.likes.contains(user.id)
                    : question.askerId.equals(user.id);
            if (listed && store.visible(question, viewer)) {
                list.add(question);
            }
        }
        Collections.reverse(list);
        return list;
    }

    private List<Object> json(List<Store.Question> questions, Store.User viewer) {
        List<Object> list = new ArrayList<Object>();
        for (Store.Question question : questions) {
            list.add(store.question(question, viewer, false));
        }
        return list;
    }

    private Reply update(Request request) {
        if (request.get("fName").isEmpty() || request.get("lName").isEmpty()) {
            return Reply.fail("201", "First and last name are required");
        }
        request.user.fName = request.get("fName");
        request.user.lName = request.get("lName");
        request.user.description = request.get("description");
        if (!request.get("image").isEmpty()) {
            request.user.picture = Base64.getMimeDecoder().decode(request.get("image"));
        }
        return Reply.success("appUser", store.user(request.user));
    }

    private Reply picture(Store.User user) {
        if (user == null) {
            return Reply.status(404, Reply.fail("404", "User not found"));
        }
        return Reply.bytes("image/png", user.picture != null ? user.picture : defaultPicture);
    }

    /** Users whose name or email holds the query, but the searcher and those they blocked. */
    private Reply search(Request request) {
        String query = request.get("query").toLowerCase(Locale.US);
        List<Store.User> found = new ArrayList<Store.User>();
        for (Store.User user : store.users.values()) {
            String text = (user.fName + " " + user.lName + " " + user.email).toLowerCase(Locale.US);
            if (!query.isEmpty() && text.contains(query) && user != request.user && !request.user.blocked.contains(user.id)) {
                found.add(user);
            }
        }
        if ("desc".equals(request.get("order"))) {
            Collections.reverse(found);
        }
        List<Object> page = new ArrayList<Object>();
        for (int i = Math.max(request.getInt("offset", 0), 0); i < found.size() && page.size() < request.getInt("limit", 10); i++) {
            page.add(store.user(found.get(i)));
        }
        return Reply.success("data", page);
    }

    /** Blocks or unblocks the users of the userIds array; answers with the last of them. */
    private Reply block(Request request, boolean block) {
        Store.User last = null;
        for (String id : WorldRoutes.strings(request.get("userIds"))) {
            Store.User user = store.users.get(id);
            if (user == null || user == request.user || (block ? !request.user.blocked.add(id) : !request.user.blocked.remove(id))) {
                return Reply.fail("201", block ? "This user can't be blocked" : "This user is not blocked");
            }
            last = user;
        }
        return last == null ? Reply.fail("201", "No user given") : Reply.success("appUser", store.user(last));
    }

    /** Every tag; preferred: whether the user is interested in it (the app stores that). */
    private Reply tags(Request request) {
        List<Object> tags = new ArrayList<Object>();
        for (String name : store.tags) {
            Map<String, Object> tag = store.tag(name);
            tag.put("preferred", request.user.interestedTags.contains(name));
            tags.add(tag);
        }
        return Reply.success("tags", tags);
    }

    /** The user's notifications, newest first, offset paging. */
    private Reply notifications(Request request) {
        List<Object> page = new ArrayList<Object>();
        List<Store.Notice> mine = new ArrayList<Store.Notice>();
        for (Store.Notice notice : store.notices) {
            if (notice.userId.equals(request.user.id)) {
                mine.add(notice);
            }
        }
        Collections.reverse(mine);
        for (int i = Math.max(request.getInt("offset", 0), 0); i < mine.size() && page.size() < request.getInt("limit", 10); i++) {
            page.add(store.notice(mine.get(i), request.user));
        }
        return Reply.success("data", page);
    }
}
