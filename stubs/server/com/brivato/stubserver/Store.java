package com.brivato.stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The stub backend's data, in memory: accounts and their sessions, worlds, riffstreams
 * (questions), riffs (answers), notifications, tags, uploads and the mails a user would get;
 * and the JSON shapes the app reads them in.
 */
final class Store {

    static final class User {
        String id, email, password, fName = "", lName = "", description = "", dateCreated, verifyToken;
        boolean verified;
        byte[] picture;
        final Set<String> blocked = new LinkedHashSet<String>();
        final Set<String> interestedTags = new LinkedHashSet<String>();
    }

    static final class World {
        String id, name, description, ownerId, imageFile = "", dateCreated;
        List<String> tags = new ArrayList<String>();
        final Set<String> members = new LinkedHashSet<String>();
        final Set<String> invited = new LinkedHashSet<String>();
    }

    static final class Question {
        String id, text, askerId, worldId, dateCreated, lastUpdated, lastEdited;
        boolean edited;
        List<String> tags = new ArrayList<String>();
        final Set<String> likes = new HashSet<String>();
        final Map<String, Set<String>> flags = new HashMap<String, Set<String>>();
    }

    static final class Answer {
        String id, questionId, posterId, dateCreated;
        byte[] video;
        int views;
        final Set<String> likes = new HashSet<String>();
        final Map<String, Set<String>> flags = new HashMap<String, Set<String>>();
    }

    static final class Notice {
        String id, userId, senderId, action, questionId, worldId, answerId, dateCreated;
    }

    static final class Mail {
        String to, subject, link;
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, String> tokens = new HashMap<String, String>();
    final Map<String, World> worlds = new LinkedHashMap<String, World>();
    final Map<String, Question> questions = new LinkedHashMap<String, Question>();
    final Map<String, Answer> answers = new LinkedHashMap<String, Answer>();
    final List<Notice> notices = new ArrayList<Notice>();
    final List<Mail> mails = new ArrayList<Mail>();
    final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    final List<String> tags = readTags();

    private static List<String> readTags() {
        List<String> tags = new ArrayList<String>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Store.class.getResourceAsStream("tags.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    tags.add(line.trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return tags;
    }

    String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    User userByToken(String token) {
        synchronized (this) {
            String id = tokens.get(token);
            return id == null ? null : users.get(id);
        }
    }

    User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    void mail(String to, String subject, String link) {
        Mail mail = new Mail();
        mail.to = to;
        mail.subject = subject;
        mail.link = link;
        mails.add(mail);
    }

    void notify(String userId, User sender, String action, World world, Question question, Answer answer) {
        if (userId.equals(sender.id)) {
            return;
        }
        Notice notice = new Notice();
        notice.id = newId();
        notice.userId = userId;
        notice.senderId = sender.id;
        notice.action = action;
        notice.worldId = world == null ? null : world.id;
        notice.questionId = question == null ? null : question.id;
        notice.answerId = answer == null ? null : answer.id;
        notice.dateCreated = now();
        notices.add(notice);
    }

    static boolean flagged(Map<String, Set<String>> flags, User user, String type) {
        return user != null && flags.containsKey(user.id) && flags.get(user.id).contains(type);
    }

    /** Whether the user sees the riffstream: not deleted, not hidden by them, asker not blocked. */
    boolean visible(Question question, User viewer) {
        return questions.containsKey(question.id) && !flagged(question.flags, viewer, "hidden")
                && !viewer.blocked.contains(question.askerId);
    }

    List<Answer> answersOf(Question question) {
        List<Answer> list = new ArrayList<Answer>();
        for (Answer answer : answers.values()) {
            if (answer.questionId.equals(question.id)) {
                list.add(answer);
            }
        }
        return list;
    }

    Question latestQuestion(World world, User viewer) {
        Question latest = null;
        for (Question question : questions.values()) {
            // Questions are kept in the order they were asked.
            if (world.id.equals(question.worldId) && visible(question, viewer)) {
                latest = question;
            }
        }
        return latest;
    }

    int questionCount(World world) {
        int count = 0;
        for (Question question : questions.values()) {
            if (world.id.equals(question.worldId)) {
                count++;
            }
        }
        return count;
    }

    // The JSON shapes of the app's models (UserData, World, Question, Replies, NotificationData).

    Map<String, Object> user(User user) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", user.id);
        json.put("fName", user.fName);
        json.put("lName", user.lName);
        json.put("email", user.email);
        json.put("description", user.description);
        json.put("dateCreated", user.dateCreated);
        return json;
    }

    List<Object> users(Iterable<String> ids) {
        List<Object> list = new ArrayList<Object>();
        for (String id : ids) {
            list.add(user(users.get(id)));
        }
        return list;
    }

    List<Object> tags(List<String> names) {
        List<Object> list = new ArrayList<Object>();
        for (String name : names) {
            list.add(tag(name));
        }
        return list;
    }

    Map<String, Object> tag(String name) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", "tag" + (tags.indexOf(name) + 1));
        json.put("name", name);
        json.put("description", "");
        int interested = 0;
        for (User user : users.values()) {
            interested += user.interestedTags.contains(name) ? 1 : 0;
        }
        json.put("countOfPeopleInterested", interested);
        return json;
    }

    Map<String, Object> world(World world, User viewer, boolean withLatest) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", world.id);
        json.put("name", world.name);
        json.put("description", world.description);
        json.put("owner", user(users.get(world.ownerId)));
        json.put("imageFile", world.imageFile);
        json.put("tags", tags(world.tags));
        json.put("memberCount", world.members.size());
        json.put("riffStreamCount", questionCount(world));
        json.put("memberList", users(world.members));
        json.put("memberInviteList", users(world.invited));
        if (withLatest) {
            Question latest = latestQuestion(world, viewer);
            json.put("latestQuestion", latest == null ? null : question(latest, viewer, false));
        }
        return json;
    }

    Map<String, Object> question(Question question, User viewer, boolean withReplies) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", question.id);
        json.put("questionText", question.text);
        json.put("dateCreated", question.dateCreated);
        json.put("lastUpdated", question.lastUpdated);
        json.put("noOfLikes", question.likes.size());
        json.put("noOfReplies", answersOf(question).size());
        json.put("likedByMe", question.likes.contains(viewer.id));
        json.put("isEdited", question.edited);
        json.put("lastEdited", question.lastEdited);
        json.put("askedBy", user(users.get(question.askerId)));
        json.put("tags", tags(question.tags));
        json.put("flaggedHiddenByMe", flagged(question.flags, viewer, "hidden"));
        json.put("flaggedAmbiguousByMe", flagged(question.flags, viewer, "ambiguous"));
        json.put("flaggedInappropriateByMe", flagged(question.flags, viewer, "inappropriate"));
        World world = question.worldId == null ? null : worlds.get(question.worldId);
        json.put("World", world == null ? null : world(world, viewer, false));
        if (withReplies) {
            List<Object> replies = new ArrayList<Object>();
            for (Answer answer : answersOf(question)) {
                replies.add(answer(answer, viewer));
            }
            json.put("replies", replies);
        }
        return json;
    }

    Map<String, Object> answer(Answer answer, User viewer) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", answer.id);
        json.put("postedBy", user(users.get(answer.posterId)));
        json.put("dateCreated", answer.dateCreated);
        json.put("lastUpdated", answer.dateCreated);
        json.put("noOfLikes", answer.likes.size());
        json.put("views", answer.views);
        json.put("replyVideoAzureURL", System.getProperty("brivato.baseUrl") + "/api/reply/video/" + answer.id + ".mp4");
        json.put("questionId", answer.questionId);
        json.put("likedByMe", answer.likes.contains(viewer.id));
        json.put("flaggedHiddenByMe", flagged(answer.flags, viewer, "hidden"));
        json.put("flaggedAmbiguousByMe", flagged(answer.flags, viewer, "ambiguous"));
        json.put("flaggedInappropriateByMe", flagged(answer.flags, viewer, "inappropriate"));
        return json;
    }

    Map<String, Object> notice(Notice notice, User viewer) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        User sender = users.get(notice.senderId);
        json.put("id", notice.id);
        json.put("message", sender.fName + " " + sender.lName + ": " + notice.action);
        json.put("dateCreated", notice.dateCreated);
        json.put("lastUpdated", notice.dateCreated);
        Question question = notice.questionId == null ? null : questions.get(notice.questionId);
        World world = notice.worldId == null ? null : worlds.get(notice.worldId);
        json.put("question", question == null ? null : question(question, viewer, false));
        json.put("world", world == null ? null : world(world, viewer, false));
        Map<String, Object> from = new LinkedHashMap<String, Object>();
        from.put("id", sender.id);
        from.put("fName", sender.fName);
        from.put("lName", sender.lName);
        from.put("description", sender.description);
        from.put("username", sender.email);
        json.put("sender", from);
        Map<String, Object> action = new LinkedHashMap<String, Object>();
        action.put("enumType", "NotificationAction");
        action.put("name", notice.action);
        json.put("action", action);
        if (notice.answerId != null) {
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("id", notice.answerId);
            json.put("reply", reply);
        }
        json.put("isRead", false);
        return json;
    }
}
