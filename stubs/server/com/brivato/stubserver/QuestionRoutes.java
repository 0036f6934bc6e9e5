package com.brivato.stubserver;

import com.brivato.stubserver.StubServer.Reply;
import com.brivato.stubserver.StubServer.Request;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Riffstreams (questions) and riffs (answers, the video replies): ask, read, edit, delete,
 * like, flag, move to a world; upload a riff, serve its video, count its views, like, flag,
 * delete it, and step to the previous and next riff of a riffstream.
 */
final class QuestionRoutes {

    private static final Set<String> FLAGS = Set.of("inappropriate", "ambiguous", "hidden");

    private final StubServer server;
    private final Store store;

    QuestionRoutes(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("GET", "/api/question", true, request -> {
            Store.Question question = question(request);
            return question == null ? Reply.fail("404", "Riffstream not found")
                    : Reply.success("data", store.question(question, request.user, true));
        });
        server.route("POST", "/api/question/create", true, this::create);
        server.route("POST", "/api/question/update", true, this::update);
        server.route("POST", "/api/question/delete", true, this::delete);
        server.route("POST", "/api/question/like", true, request -> like(request, question(request)));
        server.route("POST", "/api/question/unlike", true, request -> unlike(request, question(request)));
        server.route("POST", "/api/question/flag", true, request -> {
            Store.Question question = question(request);
            return flag(request, question == null ? null : question.flags);
        });
        server.route("POST", "/api/question/move", true, this::move);
        server.route("POST", "/api/reply/create", true, this::createReply);
        server.route("GET", "/api/reply/video/", false, this::video);
        server.route("POST", "/api/reply/view", true, request -> {
            Store.Answer answer = answer(request);
            if (answer == null) {
                return Reply.fail("404", "Riff not found");
            }
            answer.views++;
            return Reply.success();
        });
        server.route("POST", "/api/reply/like", true, request -> like(request, answer(request)));
        server.route("POST", "/api/reply/unlike", true, request -> unlike(request, answer(request)));
        server.route("POST", "/api/reply/flag", true, request -> {
            Store.Answer answer = answer(request);
            return flag(request, answer == null ? null : answer.flags);
        });
        server.route("POST", "/api/reply/delete", true, this::deleteReply);
        server.route("GET", "/api/reply/previous", true, request -> neighbour(request, -1));
        server.route("GET", "/api/reply/next", true, request -> neighbour(request, 1));
    }

    /** A page (offset, limit) of riffstreams as AllQuestions. */
    static Reply page(Store store, Request request, List<Store.Question> questions) {
        List<Object> page = new ArrayList<Object>();
        int offset = Math.max(request.getInt("offset", 0), 0);
        for (int i = offset; i < questions.size() && page.size() < request.getInt("limit", 10); i++) {
            page.add(store.question(questions.get(i), request.user, false));
        }
        return Reply.success("questions", page, "totalCount", questions.size());
    }

    private Store.Question question(Request request) {
        Store.Question question = store.questions.get(request.get("questionId"));
        return question != null && store.visible(question, request.user) ? question : null;
    }

    private Store.Answer answer(Request request) {
        return store.answers.get(request.get("replyId"));
    }

    private Reply create(Request request) {
        if (request.get("questionText").isEmpty()) {
            return Reply.fail("201", "The riffstream needs a question");
        }
        Store.World world = store.worlds.get(request.get("worldId"));
        if (!request.get("worldId").isEmpty() && world == null) {
            return Reply.fail("404", "World not found");
        }
        Store.Question question = new Store.Question();
        question.id = store.newId();
        question.askerId = request.user.id;
        question.worldId = world == null ? null : world.id;
        question.dateCreated = Store.now();
        question.lastUpdated = question.dateCreated;
        Reply invalid = edit(request, question);
        if (invalid != null) {
            return invalid;
        }
        store.questions.put(question.id, question);
        if (world != null) {
            for (String member : world.members) {
                store.notify(member, request.user, "QuestionCreatedInWorld", world, question, null);
            }
        }
        return Reply.success("data", store.question(question, request.user, true));
    }

    /** Sets text and tags (one to three); a failure reply when they don't fit. */
    private Reply edit(Request request, Store.Question question) {
        List<String> tags = WorldRoutes.tagNames(store, request.get("tags"));
        if (tags.isEmpty() || tags.size() > 3) {
            return Reply.fail("201", "A riffstream takes one to three tags");
        }
        question.text = request.get("questionText");
        question.tags = tags;
        return null;
    }

    private Reply update(Request request) {
        Store.Question question = question(request);
        if (question == null || !question.askerId.equals(request.user.id)) {
            return Reply.fail("403", "Only the asker can edit this riffstream");
        }
        if (request.get("questionText").isEmpty()) {
            return Reply.fail("201", "The riffstream needs a question");
        }
        Reply invalid = edit(request, question);
        if (invalid != null) {
            return invalid;
        }
        question.edited = true;
        question.lastEdited = Store.now();
        question.lastUpdated = question.lastEdited;
        return Reply.success("data", store.question(question, request.user, true));
    }

    private Reply delete(Request request) {
        Store.Question question = question(request);
        if (question == null || !question.askerId.equals(request.user.id)) {
            return Reply.fail("403", "Only the asker can delete this riffstream");
        }
        store.questions.remove(question.id);
        store.answers.values().removeIf(answer -> answer.questionId.equals(question.id));
        store.notices.removeIf(notice -> question.id.equals(notice.questionId));
        return Reply.success("msg", "Riffstream deleted");
    }

    private Reply like(Request request, Object liked) {
        if (liked == null) {
            return Reply.fail("404", "Not found");
        }
        boolean isQuestion = liked instanceof Store.Question;
        Set<String> likes = isQuestion ? ((Store.Question) liked).likes : ((Store.Answer) liked).likes;
        if (!likes.add(request.user.id)) {
            return Reply.fail("201", "You already like this");
        }
        if (isQuestion) {
            Store.Question question = (Store.Question) liked;
            store.notify(question.askerId, request.user, "LikedAQuestion", null, question, null);
        } else {
            Store.Answer answer = (Store.Answer) liked;
            store.notify(answer.posterId, request.user, "LikedAnAnswer", null, store.questions.get(answer.questionId), answer);
        }
        return Reply.success();
    }

    private Reply unlike(Request request, Object liked) {
        if (liked == null) {
            return Reply.fail("404", "Not found");
        }
        Set<String> likes = liked instanceof Store.Question ? ((Store.Question) liked).likes : ((Store.Answer) liked).likes;
        return likes.remove(request.user.id) ? Reply.success() : Reply.fail("201", "You don't like this yet");
    }

    private Reply flag(Request request, Map<String, Set<String>> flags) {
        String type = request.get("flagType");
        if (flags == null || !FLAGS.contains(type)) {
            return Reply.fail("404", "Not found");
        }
        if (!flags.computeIfAbsent(request.user.id, id -> new HashSet<String>()).add(type)) {
            return Reply.fail("201", "You have already flagged this");
        }
        return Reply.success();
    }

    private Reply move(Request request) {
        Store.Question question = question(request);
        Store.World world = store.worlds.get(request.get("worldId"));
        if (question == null || !question.askerId.equals(request.user.id)) {
            return Reply.fail("403", "Only the asker can move this riffstream");
        }
        if (world == null || !world.members.contains(request.user.id)) {
            return Reply.fail("403", "You can only move a riffstream to one of your worlds");
        }
        question.worldId = world.id;
        for (String member : world.members) {
            store.notify(member, request.user, "QuestionMovedToWorld", world, question, null);
        }
        Map<String, Object> data = store.world(world, request.user, false);
        data.put("latestQuestion", store.question(question, request.user, false));
        return Reply.success("data", data);
    }

    private Reply createReply(Request request) {
        Store.Question question = question(request);
        byte[] video = request.files.get("video");
        if (question == null) {
            return Reply.fail("404", "Riffstream not found");
        }
        if (video == null || video.length == 0) {
            return Reply.fail("201", "The riff has no video");
        }
        Store.Answer answer = new Store.Answer();
        answer.id = store.newId();
        answer.questionId = question.id;
        answer.posterId = request.user.id;
        answer.dateCreated = Store.now();
        answer.video = video;
        store.answers.put(answer.id, answer);
        question.lastUpdated = answer.dateCreated;
        store.notify(question.askerId, request.user, "Replied", null, question, answer);
        Map<String, Object> json = store.answer(answer, request.user);
        return Reply.success("data", json, "myReply", json);
    }

    private Reply video(Request request) {
        Store.Answer answer = store.answers.get(request.tail.replace(".mp4", ""));
        return answer == null ? Reply.status(404, Reply.fail("404", "Riff not found")) : Reply.bytes("video/mp4", answer.video);
    }

    private Reply deleteReply(Request request) {
        Store.Answer answer = answer(request);
        if (answer == null || !answer.posterId.equals(request.user.id)) {
            return Reply.fail("403", "Only the author can delete this riff");
        }
        store.answers.remove(answer.id);
        store.notices.removeIf(notice -> answer.id.equals(notice.answerId));
        return Reply.success("msg", "Riff deleted");
    }

    /** The riff just before (step -1) or after (step 1) the given one in its riffstream. */
    private Reply neighbour(Request request, int step) {
        Store.Answer current = answer(request);
        Store.Question question = question(request);
        if (current == null || question == null) {
            return Reply.fail("404", "Riff not found");
        }
        List<Store.Answer> riffs = store.answersOf(question);
        int index = riffs.indexOf(current) + step;
        return Reply.success("data", index >= 0 && index < riffs.size() ? store.answer(riffs.get(index), request.user) : null);
    }
}
