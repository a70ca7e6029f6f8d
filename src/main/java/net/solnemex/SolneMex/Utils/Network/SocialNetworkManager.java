/*
 * Sends the app's social-feed requests (create, update, delete, like, fetch and search posts) to
 * the server and reports each outcome as an EventBus event rather than a return value. Each public
 * method builds a form-field map that always carries the device language, picks a route from the
 * inherited NetworkManager helpers, and enqueues the request on the shared OkHttp client. The
 * OkHttp callbacks run on a background thread, turn the JSON body into a response mapping with
 * Gson, and post a success or failure event. Callers must subscribe to the matching event type
 * before calling, because only the create and update results are posted as sticky events.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.solnemex.SolneMex.Events.Podcast.ToggleLikeEvent;
import net.solnemex.SolneMex.Events.Social.PostCreatedEvent;
import net.solnemex.SolneMex.Events.Social.PostWasDeletedEvent;
import net.solnemex.SolneMex.Events.Social.PostWasFetchedEvent;
import net.solnemex.SolneMex.Events.Social.PostWasUpdatedEvent;
import net.solnemex.SolneMex.Events.Social.PostsWereFetchedEvent;
import net.solnemex.SolneMex.Events.Social.PostsWereFetchedWithoutPaginatorEvent;
import net.solnemex.SolneMex.Mappings.CreatePostResponse;
import net.solnemex.SolneMex.Mappings.DeletePostResponse;
import net.solnemex.SolneMex.Mappings.FetchPostDetailsResponse;
import net.solnemex.SolneMex.Mappings.FetchPostsResponse;
import net.solnemex.SolneMex.Mappings.ToggleLikeResponse;
import net.solnemex.SolneMex.Mappings.UpdatePostResponse;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps no state of its own: the HTTP client, the form and multipart request builders and every
 * route getter come from NetworkManager, so all methods share one client and one set of routes.
 */
public class SocialNetworkManager extends NetworkManager {

    /**
     * Uploads a new post. The file goes under the "image" field with media type image/jpg,
     * alongside caption, place, data and the current language as text fields. The result arrives
     * as a sticky PostCreatedEvent, so a screen stopped meanwhile gets it when it starts again.
     */
    public void createPost(File file, String caption, String place, String data) {

        // Runs before any request is built, passing the class name and the method name to
        // Support.notifyBugsnag.
        Support.notifyBugsnag("SocialNetworkManager", "createPost()");

        Logger.debug("SocialNetworkManager: Attempting network call for create post");

        // Form fields travel as a String-to-String map, so every value is text; numbers such as
        // ids are either put in the route or converted with String.valueOf first.
        ArrayMap<String,String> fields = new ArrayMap<>();
        fields.put("caption", caption);
        // The language comes from the application context rather than from an activity, so the
        // method can be called from any screen and the server gets the app's current locale.
        fields.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        fields.put("place", place);
        fields.put("data", data);

        // The file becomes a multipart part named "image" next to the text fields; the path used
        // is the create-post route, which takes no id because the server assigns one.
        Request request = getFilePostRequest(fields,"image", file, MediaType.parse("image/jpg"),  getCreatePostRoute());

        // enqueue returns at once and the callback below runs later on an OkHttp worker thread, so
        // createPost gives its caller no result and any UI change must happen in a
        // PostCreatedEvent subscriber.
        client.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("SocialNetworkManager: create post network call failure.");
                // A transport failure such as no connection or a timeout lands here, with no
                // response to read; the caller only learns that the upload failed, not why.
                EventBus.getDefault().postSticky(new PostCreatedEvent(false));
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    // isSuccessful is true only for HTTP codes 200 to 299; any other code skips
                    // the body and reports failure.
                    if (response.isSuccessful()) {

                        Gson g = new Gson();
                        // A 2xx answer can still describe a failed upload: the parsed body's
                        // hasError decides between the true and false event, so both the HTTP
                        // status and the body flag must pass for success.
                        CreatePostResponse r = g.fromJson(response.body().charStream(), CreatePostResponse.class);
                        if (!r.hasError()) {
                            EventBus.getDefault().postSticky(new PostCreatedEvent(true));
                        } else {
                            EventBus.getDefault().postSticky(new PostCreatedEvent(false));
                        }

                    } else {
                        Logger.debug("SocialNetworkManager: create post call successful but returned with error: " + response.code());
                        EventBus.getDefault().postSticky(new PostCreatedEvent(false));
                    }
                } finally {
                    // The finally block closes the response on every path through onResponse,
                    // including when the body cannot be parsed, so the connection is handed back
                    // to the client.
                    response.close();
                }
            }
        });
    }

    /**
     * Loads one page of the general posts list. The page number goes into the route and only the
     * language is sent in the body. firePaginatedEvent picks the result type: true posts
     * PostsWereFetchedEvent with the posts and the pagination data, false posts
     * PostsWereFetchedWithoutPaginatorEvent with the posts only. The flag is a boxed Boolean that
     * is unboxed inside the callback, so it must not be null.
     */
    public void fetchPosts(int page, Boolean firePaginatedEvent) {

        Support.notifyBugsnag("SocialNetworkManager", "fetchPosts()");

        Logger.debug("SocialNetworkManager: Attempting network call for fetch posts");

        ArrayMap<String,String> fields = new ArrayMap<>();
        fields.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        // The page number only shapes the route; no range check is made here, so the values
        // accepted and the answer to a page past the end are decided by the server.
        Request request = getPostRequest(fields,  getFetchPostsRoute(page));

        client.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("SocialNetworkManager: fetch posts network call failure.");

                // Failure events carry nulls for the posts and the pagination, so a subscriber
                // must check the success flag before reading either.
                if (firePaginatedEvent) {
                    EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                }
                else {
                    EventBus.getDefault().post(new PostsWereFetchedWithoutPaginatorEvent(false, null));
                }

                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Only a 2xx response is parsed; every other code falls through to the else branch
                // below and reports failure with no data.
                if (response.isSuccessful()) {

                    try {
                        // A fresh builder and date adapter are made for each response, so the
                        // SimpleDateFormat inside is never shared between callbacks running at the
                        // same time on different worker threads.
                        final GsonBuilder builder = new GsonBuilder();
                        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                            // The pattern wants a full date and a 24-hour time separated by one
                            // space; the formatter uses the device's default time zone, since none
                            // is set on it.
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // date format given with json payload

                            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                try {
                                    return df.parse(json.getAsString());
                                } catch (ParseException e) {
                                    // A date string that does not fit the pattern turns into a
                                    // null Date instead of failing the whole list: for "12:30",
                                    // the four-digit year reads "12", the parser then finds ':'
                                    // where '-' must come and throws ParseException, and that one
                                    // field ends up null.
                                    return null;
                                }
                            }
                        });
                        final Gson gson = builder.create();

                        // Reads straight from the body's character stream, so the body is consumed
                        // once here and cannot be read again.
                        FetchPostsResponse r = gson.fromJson(response.body().charStream(), FetchPostsResponse.class);

                        if (firePaginatedEvent) {
                            // If the JSON has no meta object, getMeta() returns null and
                            // getPagination() throws a NullPointerException; the catch below then
                            // turns it into a failure event even though the posts themselves
                            // parsed.
                            EventBus.getDefault().post(new PostsWereFetchedEvent(true, r.getData(), r.getMeta().getPagination()));
                        }
                        else {
                            EventBus.getDefault().post(new PostsWereFetchedWithoutPaginatorEvent(true, r.getData()));
                        }

                    } catch (Exception e) {
                        // Catches any exception from parsing or from reading the mapping, whether
                        // malformed JSON, missing fields or a null step, so a bad body gives a
                        // failure event of the same type the flag picked instead of an exception
                        // on the worker thread.
                        e.printStackTrace();
                        if (firePaginatedEvent) {
                            EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                        }
                        else {
                            EventBus.getDefault().post(new PostsWereFetchedWithoutPaginatorEvent(false, null));
                        }
                    }

                } else {
                    // Logs the HTTP status, then sends the same null-carrying failure event as a
                    // transport failure, so subscribers cannot tell a server error from a lost
                    // connection.
                    Logger.debug("SocialNetworkManager: fetch posts call successful but returned with error: " + response.code());
                    if (firePaginatedEvent) {
                        EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                    }
                    else {
                        EventBus.getDefault().post(new PostsWereFetchedWithoutPaginatorEvent(false, null));
                    }
                }
            }
        });
    }

    /**
     * Fetches the posts stream, a route with no page number in the call, and always answers with
     * the paginated PostsWereFetchedEvent, so its subscribers share that event type with the
     * paginated form of fetchPosts and with fetchUserPosts.
     */
    public void fetchStream() {

        Support.notifyBugsnag("SocialNetworkManager", "fetchStream()");

        Logger.debug("SocialNetworkManager: Attempting network call for fetch posts stream");

        ArrayMap<String,String> fields = new ArrayMap<>();
        fields.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        // Only the language is sent; which posts make up the stream is decided by the server for
        // this route.
        Request request = getPostRequest(fields,  getFetchPostsStreamRoute());

        client.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("SocialNetworkManager: fetch posts stream network call failure.");
                // The same failure event as the paginated fetches, so a screen listening for
                // PostsWereFetchedEvent cannot tell which request failed from the event alone.
                EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {

                    try {
                        final GsonBuilder builder = new GsonBuilder();
                        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // date format given with json payload

                            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                try {
                                    return df.parse(json.getAsString());
                                } catch (ParseException e) {
                                    return null;
                                }
                            }
                        });
                        final Gson gson = builder.create();

                        FetchPostsResponse r = gson.fromJson(response.body().charStream(), FetchPostsResponse.class);
                        // Needs meta and pagination in the body just like the paginated fetch;
                        // without them the NullPointerException is caught and reported as failure.
                        EventBus.getDefault().post(new PostsWereFetchedEvent(true, r.getData(), r.getMeta().getPagination()));

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                    }

                } else {
                    Logger.debug("SocialNetworkManager: fetch posts stream call successful but returned with error: " + response.code());
                    EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                }
            }
        });
    }

    /**
     * Loads a single post by id and answers with PostWasFetchedEvent carrying the post on success
     * or null on failure. Dates use the same pattern as the list fetches.
     */
    public void fetchPostDetails(int postId) {

        Support.notifyBugsnag("SocialNetworkManager", "fetchPostInfo()");

        Logger.debug("SocialNetworkManager: Attempting network call for fetch post details");

        ArrayMap<String,String> fields = new ArrayMap<>();
        fields.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        // The id is part of the route, not a body field; the body holds only the language.
        Request request = getPostRequest(fields,  getFetchPostDetailsRoute(postId));

        client.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("SocialNetworkManager: fetch post details network call failure.");
                EventBus.getDefault().post(new PostWasFetchedEvent(false, null));
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {

                    try {
                        final GsonBuilder builder = new GsonBuilder();
                        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // date format given with json payload

                            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                try {
                                    return df.parse(json.getAsString());
                                } catch (ParseException e) {
                                    return null;
                                }
                            }
                        });
                        final Gson gson = builder.create();

                        FetchPostDetailsResponse r = gson.fromJson(response.body().charStream(), FetchPostDetailsResponse.class);
                        // getData() from the details mapping is handed to the event unchanged; if
                        // the body has no data the event reports success with null data, since
                        // nothing here checks for it.
                        EventBus.getDefault().post(new PostWasFetchedEvent(true, r.getData()));

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new PostWasFetchedEvent(false, null));
                    }

                } else {
                    Logger.debug("SocialNetworkManager: fetch post details call successful but returned with error: " + response.code());
                    EventBus.getDefault().post(new PostWasFetchedEvent(false, null));
                }
            }
        });
    }

    /**
     * Flips the current user's like on a post. Unlike the other post calls, the id travels as the
     * "data" body field on a fixed route rather than in the route. The result is a ToggleLikeEvent
     * that on success also carries the new like count from the server.
     */
    public void toggleLike(int postId) {

        Support.notifyBugsnag("SocialNetworkManager", "toggleLike()");

        Logger.debug("SocialNetworkManager: Attempting network call for toggle like");

        ArrayMap<String,String> fields = new ArrayMap<>();
        fields.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        // String.valueOf turns the id into text for the form map; for id 42 the field is sent as
        // "42".
        fields.put("data", String.valueOf(postId));

        Request request = getPostRequest(fields,  getTogglePostLikeRoute());

        client.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("SocialNetworkManager: toggle like network call failure.");
                EventBus.getDefault().post(new ToggleLikeEvent(false));
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {

                    try {
                        // The like response has no date fields, so a plain Gson without the date
                        // adapter is enough here.
                        Gson g = new Gson();
                        ToggleLikeResponse r = g.fromJson(response.body().charStream(), ToggleLikeResponse.class);
                        // The event is built as successful first and the count is then set through
                        // its setter, so the count must be set before posting for subscribers to
                        // see it.
                        ToggleLikeEvent event = new ToggleLikeEvent(true);
                        event.setLikesCount(r.getData());
                        EventBus.getDefault().post(event);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Failure events never have the like count set, so a subscriber should
                        // keep its previous count when the flag is false.
                        EventBus.getDefault().post(new ToggleLikeEvent(false));
                    }

                } else {
                    Logger.debug("SocialNetworkManager: toggle like call successful but returned with error: " + response.code());
                    EventBus.getDefault().post(new ToggleLikeEvent(false));
                }
            }
        });
    }

    /**
     * Searches posts by the text fields place and data, with the page number in the route. Both
     * strings go into the body as given. As in fetchPosts, firePaginatedEvent picks between the
     * paginated and the plain result event and must not be null.
     */
    public void searchPosts(String place, String data, int page, Boolean firePaginatedEvent) {

        Support.notifyBugsnag("SocialNetworkManager", "searchPosts()");

        Logger.debug("SocialNetworkManager: Attempting network call for search posts");

        ArrayMap<String,String> fields = new ArrayMap<>();
        fields.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        fields.put("place", place);
        fields.put("data", data);

        // The same form request as the other fetches; only the route, which carries the page, and
        // the extra place and data fields differ.
        Request request = getPostRequest(fields,  getSearchPostRoute(page));

        client.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("SocialNetworkManager: search posts network call failure.");

                // Search results go out on the same event types as fetchPosts, so a screen that
                // starts both kinds of request gets both answers in one subscriber and must tell
                // them apart itself.
                if (firePaginatedEvent) {
                    EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                }
                else {
                    EventBus.getDefault().post(new PostsWereFetchedWithoutPaginatorEvent(false, null));
                }

                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {

                    try {
                        final GsonBuilder builder = new GsonBuilder();
                        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // date format given with json payload

                            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                try {
                                    return df.parse(json.getAsString());
                                } catch (ParseException e) {
                                    return null;
                                }
                            }
                        });
                        final Gson gson = builder.create();

                        // Parsed into the same FetchPostsResponse as the general list, so search
                        // and normal fetch bodies must share one JSON shape.
                        FetchPostsResponse r = gson.fromJson(response.body().charStream(), FetchPostsResponse.class);

                        if (firePaginatedEvent) {
                            EventBus.getDefault().post(new PostsWereFetchedEvent(true, r.getData(), r.getMeta().getPagination()));
                        }
                        else {
                            EventBus.getDefault().post(new PostsWereFetchedWithoutPaginatorEvent(true, r.getData()));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (firePaginatedEvent) {
                            EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                        }
                        else {
                            EventBus.getDefault().post(new PostsWereFetchedWithoutPaginatorEvent(false, null));
                        }
                    }

                } else {
                    Logger.debug("SocialNetworkManager: search posts call successful but returned with error: " + response.code());
                    if (firePaginatedEvent) {
                        EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                    }
                    else {
                        EventBus.getDefault().post(new PostsWereFetchedWithoutPaginatorEvent(false, null));
                    }
                }
            }
        });
    }

    /**
     * Lists posts for one city id, with both the city id and the page number placed in the route
     * and only the language in the body. Result handling, the date adapter and the choice of event
     * by firePaginatedEvent match searchPosts.
     */
    public void searchPostsByCity(int cityId, int page, Boolean firePaginatedEvent) {

        Support.notifyBugsnag("SocialNetworkManager", "searchPostsByCity()");

        Logger.debug("SocialNetworkManager: Attempting network call for search posts by city");

        ArrayMap<String,String> fields = new ArrayMap<>();
        fields.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        // No text search fields are sent here; the filter is carried only by the city id in the
        // route.
        Request request = getPostRequest(fields,  getSearchByCityRoute(cityId, page));

        client.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("SocialNetworkManager: search posts by city network call failure.");

                if (firePaginatedEvent) {
                    EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                }
                else {
                    EventBus.getDefault().post(new PostsWereFetchedWithoutPaginatorEvent(false, null));
                }

                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {

                    try {
                        final GsonBuilder builder = new GsonBuilder();
                        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // date format given with json payload

                            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                try {
                                    return df.parse(json.getAsString());
                                } catch (ParseException e) {
                                    return null;
                                }
                            }
                        });
                        final Gson gson = builder.create();

                        FetchPostsResponse r = gson.fromJson(response.body().charStream(), FetchPostsResponse.class);

                        if (firePaginatedEvent) {
                            // Here too a missing meta block makes getPagination() throw, and the
                            // catch below reports the call as a failure.
                            EventBus.getDefault().post(new PostsWereFetchedEvent(true, r.getData(), r.getMeta().getPagination()));
                        }
                        else {
                            EventBus.getDefault().post(new PostsWereFetchedWithoutPaginatorEvent(true, r.getData()));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (firePaginatedEvent) {
                            EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                        }
                        else {
                            EventBus.getDefault().post(new PostsWereFetchedWithoutPaginatorEvent(false, null));
                        }
                    }

                } else {
                    Logger.debug("SocialNetworkManager: search posts by city call successful but returned with error: " + response.code());
                    if (firePaginatedEvent) {
                        EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                    }
                    else {
                        EventBus.getDefault().post(new PostsWereFetchedWithoutPaginatorEvent(false, null));
                    }
                }
            }
        });
    }

    /**
     * Fetches one page of posts through the user-posts route, with the page in the route and the
     * language in the body, and always answers with the paginated PostsWereFetchedEvent, with no
     * flag to choose a plain list.
     */
    public void fetchUserPosts(int page) {

        Support.notifyBugsnag("SocialNetworkManager", "fetchUserPosts()");

        Logger.debug("SocialNetworkManager: Attempting network call for fetch user posts");

        ArrayMap<String,String> fields = new ArrayMap<>();
        fields.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        Request request = getPostRequest(fields,  getFetchUserPostsRoute(page));

        client.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("SocialNetworkManager: fetch user posts network call failure.");
                EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {

                    try {
                        final GsonBuilder builder = new GsonBuilder();
                        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // date format given with json payload

                            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                                try {
                                    return df.parse(json.getAsString());
                                } catch (ParseException e) {
                                    return null;
                                }
                            }
                        });
                        final Gson gson = builder.create();

                        FetchPostsResponse r = gson.fromJson(response.body().charStream(), FetchPostsResponse.class);
                        // Shares the event type with the stream and the paginated fetches, so the
                        // subscriber receives pagination data with each page and needs meta
                        // present in the body.
                        EventBus.getDefault().post(new PostsWereFetchedEvent(true, r.getData(), r.getMeta().getPagination()));

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                    }

                } else {
                    Logger.debug("SocialNetworkManager: fetch user posts call successful but returned with error: " + response.code());
                    EventBus.getDefault().post(new PostsWereFetchedEvent(false, null, null));
                }
            }
        });
    }

    /**
     * Asks the server to delete the post with the given id, which goes into the route. The result
     * is a non-sticky PostWasDeletedEvent, so only subscribers already registered when the answer
     * arrives receive it.
     */
    public void deletePost(int postId) {

        Support.notifyBugsnag("SocialNetworkManager", "deletePost()");

        Logger.debug("SocialNetworkManager: Attempting network call for delete post");

        ArrayMap<String,String> fields = new ArrayMap<>();
        fields.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        // A form request whose body holds only the language; the route alone names the post.
        Request request = getPostRequest(fields,  getDeletePostRoute(postId));

        client.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("SocialNetworkManager: delete post network call failure.");
                EventBus.getDefault().post(new PostWasDeletedEvent(false));
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {
                    Gson g = new Gson();
                    DeletePostResponse r = g.fromJson(response.body().charStream(), DeletePostResponse.class);
                    // As with create and update, a 2xx answer only counts as success when the
                    // parsed body also reports no error through hasError.
                    if (!r.hasError()) {
                        EventBus.getDefault().post(new PostWasDeletedEvent(true));
                    } else {
                        EventBus.getDefault().post(new PostWasDeletedEvent(false));
                    }
                } else {
                    Logger.debug("SocialNetworkManager: fetch user posts call successful but returned with error: " + response.code());
                    // Any non-2xx code is reported as a plain failure, with the status code
                    // written only to the debug log.
                    EventBus.getDefault().post(new PostWasDeletedEvent(false));
                }
            }
        });
    }

    /**
     * Changes only the caption of an existing post. The id goes into the route and the caption and
     * language go in the body. The result arrives as a sticky PostWasUpdatedEvent, so a screen
     * stopped meanwhile gets it when it starts again.
     */
    public void updatePost(int postId, String caption) {

        Support.notifyBugsnag("SocialNetworkManager", "updatePost()");

        Logger.debug("SocialNetworkManager: Attempting network call for update post");

        ArrayMap<String,String> fields = new ArrayMap<>();
        // Only the caption and the language are sent, so place, data and the image of the post are
        // not part of this request.
        fields.put("caption", caption);
        fields.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        Request request = getPostRequest(fields,  getUpdatePostRoute(postId));

        client.newCall(request).enqueue(new Callback()  {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug("SocialNetworkManager: update post network call failure.");
                e.printStackTrace();
                // The stack trace is printed before the sticky failure event is posted; the order
                // has no effect on what subscribers receive.
                EventBus.getDefault().postSticky(new PostWasUpdatedEvent(false));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {

                    Gson g = new Gson();
                    UpdatePostResponse r = g.fromJson(response.body().charStream(), UpdatePostResponse.class);
                    // EventBus keeps the latest sticky event of each type until it is removed, so
                    // a screen that registers later still gets this result, which may be left over
                    // from an earlier update unless a subscriber removes it after handling.
                    if (!r.hasError()) {
                        EventBus.getDefault().postSticky(new PostWasUpdatedEvent(true));
                    } else {
                        EventBus.getDefault().postSticky(new PostWasUpdatedEvent(false));
                    }

                } else {
                    Logger.debug("SocialNetworkManager: update post call successful but returned with error: " + response.code());
                    EventBus.getDefault().postSticky(new PostWasUpdatedEvent(false));
                }
            }
        });
    }
}
