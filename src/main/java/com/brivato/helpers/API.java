/*
 * Declares the server calls as a Retrofit 1 interface, from whose annotations Retrofit builds the
 * implementation at runtime. Each method maps to one path. Form posts send their arguments as
 * @Field form fields, GETs send them as @Query parameters, and the reply upload is a multipart
 * body. Every method returns void and reports asynchronously, so the path, verb and field names
 * here are the whole contract with the server.
 */
package com.brivato.helpers;

import org.json.JSONArray;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * The app's REST API (Retrofit 1). Every call answers through a Callback with the raw Response,
 * whose body the callers read with ResponseReader.readBody and parse with JsonUtils.fromJson.
 */
public interface API {

    // Account
    @FormUrlEncoded @POST("/api/login")
    void login(@Field("email") String email, @Field("password") String password, Callback<Response> callback);

    /**
     * Each string goes to the field named in its annotation, not by its position. Swapping two
     * String arguments at a call site still compiles but sends the wrong fields.
     */
    @FormUrlEncoded @POST("/api/register")
    void register(@Field("email") String email, @Field("fName") String fName, @Field("lName") String lName, @Field("description") String description, @Field("password") String password, @Field("deviceToken") String deviceToken, @Field("deviceType") String deviceType, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/resetPassword")
    void resetPassword(@Field("email") String email, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/resendEmail")
    void resendEmail(@Field("email") String email, Callback<Response> callback);

    // Profiles
    @GET("/api/profile")
    void getMyProfile(Callback<Response> callback);

    /**
     * image is sent as a plain form string; no file is uploaded by this call.
     */
    @FormUrlEncoded @POST("/api/profile/update")
    void updateProfile(@Field("fName") String fName, @Field("lName") String lName, @Field("description") String description, @Field("image") String image, Callback<Response> callback);

    /**
     * offset and limit are sent as query integers for paging, as in the other listing calls below.
     */
    @GET("/api/profile/questions")
    void profileQuestions(@Query("listType") String listType, @Query("userId") String userId, @Query("offset") int offset, @Query("limit") int limit, Callback<Response> callback);

    @GET("/api/profile/search")
    void searchProfiles(@Query("offset") int offset, @Query("limit") int limit, @Query("order") String order, @Query("query") String query, Callback<Response> callback);

    /**
     * A JSONArray is not a collection to Retrofit, so it is sent as its JSON text, and several ids
     * travel in one form field.
     */
    @FormUrlEncoded @POST("/api/profile/block")
    void blockUser(@Field("userIds") JSONArray userIds, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/profile/unblock")
    void unblockUser(@Field("userIds") JSONArray userIds, Callback<Response> callback);

    @GET("/api/profile/blocked")
    void fetchBlockedUsers(Callback<Response> callback);

    // Tags
    @GET("/api/tags")
    void getAllTags(Callback<Response> callback);

    /**
     * tags is a single string field, so several tags must already be joined into one text by the
     * caller.
     */
    @FormUrlEncoded @POST("/api/tags/interested")
    void setInterestedTags(@Field("tags") String tags, Callback<Response> callback);

    // Worlds
    @GET("/api/worlds/suggested")
    void getSuggestedWorlds(Callback<Response> callback);

    /**
     * order and query, where present, are passed through as text and are not checked here.
     */
    @GET("/api/worlds")
    void getAllWorlds(@Query("offset") int offset, @Query("limit") int limit, @Query("order") String order, Callback<Response> callback);

    @GET("/api/worlds/search")
    void searchAllWorlds(@Query("offset") int offset, @Query("limit") int limit, @Query("order") String order, @Query("query") String query, Callback<Response> callback);

    @GET("/api/myWorlds")
    void getAllMyWorlds(@Query("offset") int offset, @Query("limit") int limit, @Query("order") String order, Callback<Response> callback);

    @GET("/api/myWorlds/search")
    void searchMyWorlds(@Query("offset") int offset, @Query("limit") int limit, @Query("order") String order, @Query("query") String query, Callback<Response> callback);

    @GET("/api/myWorlds/names")
    void getAllMyWorldsName(@Query("offset") int offset, @Query("limit") int limit, @Query("order") String order, Callback<Response> callback);

    /**
     * The world id travels as a query parameter, not in the path.
     */
    @GET("/api/world")
    void getWorldById(@Query("worldId") String worldId, Callback<Response> callback);

    @GET("/api/world/questions")
    void getWorldQuestions(@Query("worldId") String worldId, @Query("offset") int offset, @Query("limit") int limit, Callback<Response> callback);

    /**
     * imageFile is a form string like the other fields; the picture itself is not uploaded by this
     * call.
     */
    @FormUrlEncoded @POST("/api/world/create")
    void createWorld(@Field("name") String name, @Field("description") String description, @Field("imageFile") String imageFile, @Field("tags") String tags, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/world/update")
    void updateWorld(@Field("name") String name, @Field("description") String description, @Field("imageFile") String imageFile, @Field("tags") String tags, @Field("worldId") String worldId, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/world/join")
    void joinWorld(@Field("worldId") String worldId, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/world/leave")
    void leaveWorld(@Field("worldId") String worldId, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/world/delete")
    void deleteWorld(@Field("worldId") String worldId, Callback<Response> callback);

    /**
     * Both arrays go in one post, so the users added to and removed from a world are sent
     * together.
     */
    @FormUrlEncoded @POST("/api/world/users")
    void updateUsersInWorld(@Field("worldId") String worldId, @Field("addUsers") JSONArray addUsers, @Field("removeUsers") JSONArray removeUsers, Callback<Response> callback);

    // Riffstreams (questions)
    @GET("/api/question")
    void getQuestion(@Query("questionId") String questionId, Callback<Response> callback);

    /**
     * AskQuestion passes tags as JSON array text, such as ["art","music"], and passes "" as
     * worldId when the riffstream belongs to no world.
     */
    @FormUrlEncoded @POST("/api/question/create")
    void createQuestion(@Field("questionText") String questionText, @Field("tags") String tags, @Field("worldId") String worldId, Callback<Response> callback);

    /**
     * Unlike create, update takes no worldId; moveQuestionToWorld is the call that sends a world
     * change.
     */
    @FormUrlEncoded @POST("/api/question/update")
    void updateQuestion(@Field("questionId") String questionId, @Field("questionText") String questionText, @Field("tags") String tags, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/question/delete")
    void deleteQuestion(@Field("questionId") String questionId, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/question/like")
    void likeQuestion(@Field("questionId") String questionId, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/question/unlike")
    void unLikeQuestion(@Field("questionId") String questionId, Callback<Response> callback);

    /**
     * flagType is passed as given; the same field appears on flagReply.
     */
    @FormUrlEncoded @POST("/api/question/flag")
    void flagQuestion(@Field("questionId") String questionId, @Field("flagType") String flagType, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/question/move")
    void moveQuestionToWorld(@Field("worldId") String worldId, @Field("questionId") String questionId, Callback<Response> callback);

    // Riffs (replies)
    @Multipart @POST("/api/reply/create")
    void createReply(@Part("questionId") TypedString questionId, @Part("video") TypedFile video, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/reply/delete")
    void deleteReply(@Field("replyId") String replyId, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/reply/like")
    void likeReply(@Field("replyId") String replyId, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/reply/unlike")
    void unLikeReply(@Field("replyId") String replyId, Callback<Response> callback);

    @FormUrlEncoded @POST("/api/reply/flag")
    void flagReply(@Field("replyId") String replyId, @Field("flagType") String flagType, Callback<Response> callback);

    /**
     * A form post that holds only the reply id.
     */
    @FormUrlEncoded @POST("/api/reply/view")
    void updateRiffViewCount(@Field("replyId") String replyId, Callback<Response> callback);

    /**
     * prevReply and nextReply send the current reply's id, its riffstream's id and its dateCreated
     * string as query parameters.
     */
    @GET("/api/reply/previous")
    void prevReply(@Query("replyId") String replyId, @Query("questionId") String questionId, @Query("dateCreated") String dateCreated, Callback<Response> callback);

    @GET("/api/reply/next")
    void nextReply(@Query("replyId") String replyId, @Query("questionId") String questionId, @Query("dateCreated") String dateCreated, Callback<Response> callback);

    // Notifications
    @GET("/api/notifications")
    void notification(@Query("offset") int offset, @Query("limit") int limit, Callback<Response> callback);
}
