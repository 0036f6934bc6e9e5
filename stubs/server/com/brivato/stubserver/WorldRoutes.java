package com.brivato.stubserver;

import com.brivato.stubserver.StubServer.Reply;
import com.brivato.stubserver.StubServer.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Worlds: the discover lists (worlds the user is not in; the suggestions lead with those of the
 * user's interested tags), the user's own and joined worlds, search by name, a world and its
 * riffstreams, create, update, join, leave, delete, invites; and Cloudinary's upload call and
 * delivery URLs for world pictures.
 */
final class WorldRoutes {

    private final StubServer server;
    private final Store store;

    WorldRoutes(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register() {
        server.route("GET", "/api/worlds/suggested", true, request -> list(request, suggested(request.user), 0, 5, false));
        server.route("GET", "/api/worlds", true, request -> page(request, worlds(request.user, false, ""), false));
        server.route("GET", "/api/worlds/search", true, request -> page(request, worlds(request.user, false, request.get("query")), false));
        server.route("GET", "/api/myWorlds", true, request -> page(request, worlds(request.user, true, ""), true));
        server.route("GET", "/api/myWorlds/search", true, request -> page(request, worlds(request.user, true, request.get("query")), true));
        server.route("GET", "/api/myWorlds/names", true, request -> page(request, worlds(request.user, true, ""), false));
        server.route("GET", "/api/world", true, request -> answer(request, world(request)));
        server.route("GET", "/api/world/questions", true, this::questions);
        server.route("POST", "/api/world/create", true, this::create);
        server.route("POST", "/api/world/update", true, this::update);
        server.route("POST", "/api/world/join", true, this::join);
        server.route("POST", "/api/world/leave", true, this::leave);
        server.route("POST", "/api/world/delete", true, this::delete);
        server.route("POST", "/api/world/users", true, this::users);
        // Anyone may call this upload route, signed in or not, and it checks no api_key,
        // timestamp, signature or upload_preset, unlike Cloudinary, which refuses an upload that
        // lacks a valid signature or an unsigned preset.
        server.route("POST", "/v1_1/", false, this::upload);
    }

    /** The worlds the user is in (or not in), newest first, whose name holds the query. */
    private List<Store.World> worlds(Store.User user, boolean member, String query) {
        List<Store.World> list = new ArrayList<Store.World>();
        for (Store.World world : store.worlds.values()) {
            if (world.members.contains(user.id) == member
                    && world.name.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US))) {
                list.add(world);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /** The worlds the user is not in, those with one of the user's interested tags first. */
    private List<Store.World> suggested(Store.User user) {
        List<Store.World> list = worlds(user, false, "");
        list.sort(Comparator.comparing(world -> Collections.disjoint(world.tags, user.interestedTags)));
        return list;
    }

    private Reply page(Request request, List<Store.World> worlds, boolean withLatest) {
        if ("asc".equals(request.get("order"))) {
            Collections.reverse(worlds);
        }
        return list(request, worlds, request.getInt("offset", 0), request.getInt("limit", 10), withLatest);
    }

    private Reply list(Request request, List<Store.World> worlds, int offset, int limit, boolean withLatest) {
        List<Object> data = new ArrayList<Object>();
        for (int i = Math.max(offset, 0); i < worlds.size() && data.size() < limit; i++) {
            data.add(store.world(worlds.get(i), request.user, withLatest));
        }
        return Reply.success("data", data);
    }

    private Store.World world(Request request) {
        return store.worlds.get(request.get("worldId"));
    }

    private Reply answer(Request request, Store.World world) {
        return world == null ? Reply.fail("404", "World not found") : Reply.success("data", store.world(world, request.user, true));
    }

    /** The strings of a JSON array (empty for an empty text). */
    static List<String> strings(String json) {
        List<String> strings = new ArrayList<String>();
        if (!json.isEmpty()) {
            JsonArray array = JsonParser.parseString(json).getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                String value = array.get(i).getAsString().trim();
                if (!value.isEmpty() && !strings.contains(value)) {
                    strings.add(value);
                }
            }
        }
        return strings;
    }

    /** The tag names of a JSON array; names not known yet join the tag list. */
    static List<String> tagNames(Store store, String json) {
        List<String> names = strings(json);
        for (String name : names) {
            if (!store.tags.contains(name)) {
                store.tags.add(name);
            }
        }
        return names;
    }

    private Reply questions(Request request) {
        Store.World world = world(request);
        if (world == null) {
            return Reply.fail("404", "World not found");
        }
        List<Store.Question> visible = new ArrayList<Store.Question>();
        for (Store.Question question : store.questions.values()) {
            if (world.id.equals(question.worldId) && store.visible(question, request.user)) {
                visible.add(question);
            }
        }
        Collections.reverse(visible);
        return QuestionRoutes.page(store, request, visible);
    }

    private Reply create(Request request) {
        if (request.get("name").isEmpty() || request.get("description").isEmpty()) {
            return Reply.fail("201", "A world needs a name and a description");
        }
        Store.World world = new Store.World();
        world.id = store.newId();
        world.ownerId = request.user.id;
        world.members.add(request.user.id);
        world.dateCreated = Store.now();
        return save(request, world);
    }

    private Reply save(Request request, Store.World world) {
        List<String> tags = tagNames(store, request.get("tags"));
        if (tags.isEmpty() || tags.size() > 3) {
            return Reply.fail("201", "A world takes one to three tags");
        }
        world.name = request.get("name");
        world.description = request.get("description");
        world.tags = tags;
        if (!request.get("imageFile").isEmpty()) {
            world.imageFile = request.get("imageFile");
        }
        store.worlds.put(world.id, world);
        return answer(request, world);
    }

    private Reply update(Request request) {
        Store.World world = world(request);
        if (world == null || !world.ownerId.equals(request.user.id)) {
            return Reply.fail("403", "Only the owner can edit this world");
        }
        return save(request, world);
    }

    private Reply join(Request request) {
        Store.World world = world(request);
        if (world == null) {
            return Reply.fail("404", "World not found");
        }
        if (world.members.add(request.user.id)) {
            world.invited.remove(request.user.id);
            // The app labels the actions it knows and shows any other as it comes.
            store.notify(world.ownerId, request.user, "Joined your World.", world, null, null);
        }
        return answer(request, world);
    }

    private Reply leave(Request request) {
        Store.World world = world(request);
        if (world == null || world.ownerId.equals(request.user.id) || !world.members.remove(request.user.id)) {
            return Reply.fail("403", "You can't leave this world");
        }
        return answer(request, world);
    }

    private Reply delete(Request request) {
        Store.World world = world(request);
        if (world == null || !world.ownerId.equals(request.user.id)) {
            return Reply.fail("403", "Only the owner can delete this world");
        }
        store.worlds.remove(world.id);
        for (Store.Question question : store.questions.values()) {
            if (world.id.equals(question.worldId)) {
                question.worldId = null;
            }
        }
        return Reply.success("msg", "World deleted");
    }

    /** Invites the users of addUsers (emails) and removes those of removeUsers. */
    private Reply users(Request request) {
        Store.World world = world(request);
        if (world == null || !world.members.contains(request.user.id)) {
            return Reply.fail("403", "Only members can invite to this world");
        }
        for (String email : strings(request.get("addUsers"))) {
            Store.User invitee = store.userByEmail(email);
            if (invitee != null && !world.members.contains(invitee.id) && world.invited.add(invitee.id)) {
                store.notify(invitee.id, request.user, "InviteToWorld", world, null, null);
            }
        }
        for (String email : strings(request.get("removeUsers"))) {
            Store.User user = store.userByEmail(email);
            if (user != null && !user.id.equals(world.ownerId)) {
                world.members.remove(user.id);
                world.invited.remove(user.id);
            }
        }
        return answer(request, world);
    }

    /**
     * Cloudinary's upload API (its path's tail is <cloud_name>/image/upload): stores the file,
     * serves it at the delivery path <cloud_name>/image/upload/[<transformation>/]<public_id>, and
     * answers with its public_id.
     */
    private Reply upload(Request request) {
        byte[] file = request.files.get("file");
        if (file == null) {
            return Reply.status(400, Reply.json(Collections.singletonMap("error", Collections.singletonMap("message", "Missing file"))));
        }
        String publicId = store.newId();
        store.uploads.put(publicId, file);
        server.route("GET", "/" + request.tail + "/", false, this::picture);
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("public_id", publicId);
        // Every upload gets version 1 in this stub, whereas Cloudinary sets the version from the
        // upload's timestamp, so it changes from one upload to the next.
        json.put("version", 1);
        json.put("resource_type", "image");
        // The format is always jpg here, whatever bytes were sent, unlike Cloudinary, which
        // reports the format it detected in the file; this reply also lacks fields Cloudinary
        // sends for an image, such as width and height.
        json.put("format", "jpg");
        json.put("bytes", file.length);
        // Both url and secure_url are this plain-http loopback address with no version segment,
        // whereas Cloudinary gives an http url and an https secure_url.
        json.put("url", server.baseUrl + "/" + request.tail + "/" + publicId);
        json.put("secure_url", server.baseUrl + "/" + request.tail + "/" + publicId);
        return Reply.json(json);
    }

    /** An uploaded file, whatever the transformation asked: its bytes and their content type. */
    private Reply picture(Request request) throws IOException {
        // Only the last path segment is looked up, so a version segment before it is skipped, but
        // a public_id with a file extension such as .jpg gives 404 here, while Cloudinary delivers
        // it.
        byte[] file = store.uploads.get(request.tail.substring(request.tail.lastIndexOf('/') + 1));
        if (file == null) {
            return Reply.status(404, Reply.fail("404", "Not found"));
        }
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(file));
        return Reply.bytes(type == null ? "application/octet-stream" : type, file);
    }
}
