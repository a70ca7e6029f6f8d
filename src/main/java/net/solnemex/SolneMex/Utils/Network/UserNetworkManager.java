/*
 * Sends the user's account requests to the server and reports most outcomes as EventBus events.
 * These cover password change and reset, profile, username, avatar, settings, account deletion,
 * push token, device tracking and download bookkeeping. Every public method puts its form fields,
 * always including "lang", into an ArrayMap, builds a Request with the inherited getPostRequest or
 * getFilePostRequest helper and a route getter, and enqueues it on the inherited OkHttp client.
 * Results arrive later in Callback methods on OkHttp's background threads, so callers learn the
 * outcome only from the posted events; the four notify/update calls that merely inform the server
 * post none. Methods that receive a full user write it first to UserRepository and then to
 * PreferencesManager, and only then post success.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Events.User.AvatarWasDeletedEvent;
import net.solnemex.SolneMex.Events.User.ChangePasswordWasCompletedEvent;
import net.solnemex.SolneMex.Events.User.FileUploadCompletedEvent;
import net.solnemex.SolneMex.Events.User.ForgotPasswordWasCompletedEvent;
import net.solnemex.SolneMex.Events.User.UpdateUserWasCompletedEvent;
import net.solnemex.SolneMex.Events.User.UserDetailsWereFetchedEvent;
import net.solnemex.SolneMex.Events.User.UserSettingsWereUpdatedEvent;
import net.solnemex.SolneMex.Events.User.UserWasDeletedEvent;
import net.solnemex.SolneMex.Events.User.UsernameWasUpdatedEvent;
import net.solnemex.SolneMex.Mappings.GenericResponse;
import net.solnemex.SolneMex.Mappings.GenericUserResponse;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Repositories.UserRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Declares no fields of its own; every method relies on the client and the request builders it
 * inherits from NetworkManager, and the calls do not depend on one another or need any order.
 */
public class UserNetworkManager extends NetworkManager {

    /**
     * Changes the password and posts ChangePasswordWasCompletedEvent for every HTTP reply, but not
     * for a transport failure.
     */
    public void changePassword(final String oldPass, final String newPass, String lang) {
        // Support.notifyBugsnag is called on entry and again on each branch with the method name,
        // leaving a trail that shows which path a call took.
        Support.notifyBugsnag("UserNetworkManager", "changePassword()");

        Logger.debug("UserNetworkManager: Attempting network call for change password.");
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("old_password", oldPass);
        data.put("password", newPass);
        data.put("lang", lang);

        Request request = getPostRequest(data, getChangePasswordRoute());
        // enqueue returns at once, so this method has no result; the callbacks below run later on
        // an OkHttp worker thread, and subscribers receive the event from that thread unless their
        // own thread mode says otherwise.
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Support.notifyBugsnag("UserNetworkManager", "changePassword() - onFailure()");
                        Logger.debug("UserNetworkManager: change password network call failure.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        // For a non-2xx status, only a 422 that carries a usable message is passed
                        // through as it stands. Any other status, or a 422 without such a message,
                        // ends in the fixed "server_error" key below.
                        if (!response.isSuccessful()) {
                            Logger.debug("UserNetworkManager: change password call successful but returned with error: " + response.code());
                            if(response.code() == 422) {
                                Support.notifyBugsnag("UserNetworkManager", "changePassword() - error 422");
                                Gson gson = new Gson();
                                // The 422 body is parsed straight from the stream as a
                                // GenericResponse, which assumes the error reply has the same JSON
                                // shape as a normal one.
                                GenericResponse genericResponse = gson.fromJson(response.body().charStream(), GenericResponse.class);
                                // A message is forwarded only if hasError is set and msg is
                                // non-null and non-empty. For example, a 422 with hasError true
                                // and a message "x" posts (false, "", "x"), and return skips the
                                // generic server_error event.
                                if (genericResponse.hasError() && genericResponse.getMsg() != null && !genericResponse.getMsg().isEmpty() && !genericResponse.getMsg().equals("")) {
                                    EventBus.getDefault().post(new ChangePasswordWasCompletedEvent(false, "", genericResponse.getMsg()));
                                    return;
                                }
                            }
                            Support.notifyBugsnag("UserNetworkManager", "changePassword() - server error");
                            EventBus.getDefault().post(new ChangePasswordWasCompletedEvent(false, "", "server_error"));
                        } else {
                            Support.notifyBugsnag("UserNetworkManager", "changePassword() - success");
                            Gson gson = new Gson();
                            // A 2xx body can still set its error flag, so hasError decides success
                            // here rather than the status code alone.
                            GenericResponse genericResponse = gson.fromJson(response.body().string(), GenericResponse.class);
                            if (!genericResponse.hasError()) {
                                // On success the event carries the new password, so a subscriber
                                // can use it; every failure event carries an empty string in its
                                // place.
                                EventBus.getDefault().post(new ChangePasswordWasCompletedEvent(true, newPass, genericResponse.getMsg()));
                            } else {
                                EventBus.getDefault().post(new ChangePasswordWasCompletedEvent(false, "", genericResponse.getMsg()));
                            }
                        }
                    }
                });
    }

    /**
     * Updates the profile fields on the server and posts UpdateUserWasCompletedEvent, with the
     * user returned by the server on success or null on failure.
     */
    public void updateUser(String firstName, String lastName, String gender, String unit, final String country, final String lang, String email, String username) {
        Support.notifyBugsnag("UserNetworkManager", "updateUser()");

        Logger.debug("UserNetworkManager: Attempting network call for user update.");
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("first_name", firstName);
        data.put("last_name", lastName);
        data.put("gender", gender);
        data.put("unit", unit);
        data.put("country_code", country);
        data.put("lang", lang);

        // Email and username are optional: a null or empty value is left out of the form instead
        // of being sent blank. The other six fields are always put into the map.
        if(email != null && !email.equals("")) data.put("email", email);
        if(username != null && !username.equals("")) data.put("username", username);

        Request request = getPostRequest(data, getUpdateUserDetailsRoute());
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Support.notifyBugsnag("UserNetworkManager", "updateUser() - onFailure()");
                        Logger.debug("UserNetworkManager: update user network call failure.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("UserNetworkManager: update user call successful but returned with error: " + response.code());
                            // Follows the same 422 rule as changePassword: a flagged error with a
                            // non-empty message is forwarded, and anything else becomes
                            // "server_error" with a null user.
                            if(response.code() == 422) {
                                Support.notifyBugsnag("UserNetworkManager", "updateUser() - error 422");
                                Gson gson = new Gson();
                                GenericResponse genericResponse = gson.fromJson(response.body().charStream(), GenericResponse.class);
                                if (genericResponse.hasError() && genericResponse.getMsg() != null && !genericResponse.getMsg().isEmpty() && !genericResponse.getMsg().equals("")) {
                                    EventBus.getDefault().post(new UpdateUserWasCompletedEvent(false, null, genericResponse.getMsg()));
                                    return;
                                }
                            }
                            Support.notifyBugsnag("UserNetworkManager", "updateUser() - server error");
                            EventBus.getDefault().post(new UpdateUserWasCompletedEvent(false, null, "server_error"));
                        } else {
                            Support.notifyBugsnag("UserNetworkManager", "updateUser() - success");
                            Gson gson = new Gson();
                            // The success body is parsed as GenericUserResponse so that the
                            // updated User can be handed to listeners.
                            GenericUserResponse userResponse = gson.fromJson(response.body().string(), GenericUserResponse.class);
                            if (!userResponse.hasError()) {
                                // The returned user goes out with an empty message. This method
                                // itself writes nothing to UserRepository or PreferencesManager,
                                // unlike uploadAvatar and fetchUserDetails.
                                EventBus.getDefault().post(new UpdateUserWasCompletedEvent(true, userResponse.getData(), ""));
                            } else {
                                EventBus.getDefault().post(new UpdateUserWasCompletedEvent(false, null, userResponse.getMsg()));
                            }
                        }
                    }
                });
    }

    /**
     * Requests a password reset for an email and posts ForgotPasswordWasCompletedEvent, with the
     * server's msg or a fixed key, for every HTTP reply.
     */
    public void forgotPassword(String email, String lang) {
        Support.notifyBugsnag("UserNetworkManager", "forgotPassword()");

        Logger.debug("UserNetworkManager: Attempting network call for user forgot password.");
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("email", email);
        data.put("lang", lang);

        Request request = getPostRequest(data, getForgotPasswordRoute());
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        // A transport failure posts no event and is only recorded and logged.
                        Support.notifyBugsnag("UserNetworkManager", "forgotPassword() - onFailure()");
                        Logger.debug("UserNetworkManager: forgot password network call failure.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("UserNetworkManager: forgot password call successful but returned with error: " + response.code());
                            if(response.code() == 422) {
                                Support.notifyBugsnag("UserNetworkManager", "forgotPassword() - error 422");
                                // The 422 body is read as a plain JSONObject. A non-JSON body or a
                                // missing "msg" key throws, and the catch turns that into the
                                // "server_error" key.
                                try {
                                    JSONObject object = new JSONObject(response.body().string());
                                    EventBus.getDefault().post(new ForgotPasswordWasCompletedEvent(false, object.getString("msg")));
                                }
                                catch(Exception e) { EventBus.getDefault().post(new ForgotPasswordWasCompletedEvent(false, "server_error")); }
                            } else {
                                // Every non-422 error status is reported as "server_error" without
                                // reading the body.
                                Support.notifyBugsnag("UserNetworkManager", "forgotPassword() - server error");
                                EventBus.getDefault().post(new ForgotPasswordWasCompletedEvent(false, "server_error"));
                            }
                        } else {
                            Support.notifyBugsnag("UserNetworkManager", "forgotPassword() - success");
                            try {
                                JSONObject object = new JSONObject(response.body().string());
                                // On 2xx the server's msg text is forwarded together with the
                                // success flag.
                                EventBus.getDefault().post(new ForgotPasswordWasCompletedEvent(true, object.getString("msg")));
                            }
                            catch(Exception e) {
                                Support.notifyBugsnag("UserNetworkManager", "forgotPassword() - throwing exception");
                                EventBus.getDefault().post(new ForgotPasswordWasCompletedEvent(true, "reset_successful"));
                            }
                        }
                    }
                });
    }

    /**
     * Tells the server that the item with videoId has finished downloading. The call is
     * fire-and-forget: every outcome is only logged and recorded, and no event is posted.
     */
    public void notifySuccessfulDownload(int videoId, String lang) {
        Support.notifyBugsnag("UserNetworkManager", "notifySuccessfulDownload()");

        Logger.debug("UserNetworkManager: Attempting network call for download notification");
        ArrayMap<String, String> data = new ArrayMap<>();
        // The id is sent as decimal text in the generic "data" field; for example, 42 becomes
        // "42".
        data.put("data", String.valueOf(videoId));
        data.put("lang", lang);

        Request request = getPostRequest(data, getSuccessfulDownloadRoute());
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Support.notifyBugsnag("UserNetworkManager", "notifySuccessfulDownload() - onFailure()");
                        Logger.debug("UserNetworkManager: notify download network call failure.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        // The body is never read, so the response is closed first. The status code
                        // and isSuccessful still work after closing because the Response already
                        // holds the status line.
                        response.close();
                        if (!response.isSuccessful()) {
                            Support.notifyBugsnag("UserNetworkManager", "notifySuccessfulDownload() - server error");
                            Logger.debug("UserNetworkManager: add download call successful but returned with error: " + response.code());
                        } else {
                            Support.notifyBugsnag("UserNetworkManager", "notifySuccessfulDownload() - success");
                        }
                    }
                });
    }

    /**
     * Reports in one request that several podcasts were deleted. The ids are sent as a
     * comma-joined string in "data", and no event is posted.
     */
    public void notifyPodcastsDeletion(List<Podcast> podcasts) {
        Support.notifyBugsnag("UserNetworkManager", "notifyPodcastsDeletion()");

        Logger.debug("UserNetworkManager: Attempting network call for deletion notification");

        String videos = "";
        // Appends each id followed by a comma. For example, ids 3, 7 and 12 give "3,7,12,", and
        // the next step trims this to "3,7,12".
        for(Podcast v : podcasts) videos += v.getId() + ",";
        // strip the trailing comma
        String cleanedIds = videos.isEmpty() ? videos : videos.substring(0, videos.length() - 1);

        // For an empty list the string stays "", because the isEmpty guard skips substring(0, -1),
        // which would throw; the request is still sent, with empty data.
        ArrayMap<String, String> data = new ArrayMap<>();
        // The language comes from the static MainActivity.mainActivity reference, unlike the later
        // methods, which use MainApplication.getContext().
        data.put("lang", LocaleHelper.getLanguage(MainActivity.mainActivity));
        data.put("data", cleanedIds);

        Request request = getPostRequest(data, getDeleteDownloadRoute());
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Support.notifyBugsnag("UserNetworkManager", "notifyPodcastsDeletion() - onFailure()");
                        Logger.debug("UserNetworkManager: notify deletion network call failure.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        // Closed at once for the same reason as in notifySuccessfulDownload: only
                        // the status code is checked.
                        response.close();
                        if (!response.isSuccessful()) {
                            Support.notifyBugsnag("UserNetworkManager", "notifyPodcastsDeletion() - server error");
                            Logger.debug("UserNetworkManager: download deletion call successful but returned with error: " + response.code());
                        } else {
                            Support.notifyBugsnag("UserNetworkManager", "notifyPodcastsDeletion() - success");
                        }
                    }
                });
    }

    /**
     * Sends a snapshot of the device information to the tracker route; outcomes are only logged
     * and recorded, and no event is posted.
     */
    public void updateTracker(String lang) {
        Support.notifyBugsnag("UserNetworkManager", "updateTracker()");

        Logger.debug("UserNetworkManager: Attempting network call for update tracker");
        ArrayMap<String, String> data = new ArrayMap<>();
        // jsonify turns the device information into one JSON string, which travels as a single
        // form field rather than as a JSON request body.
        data.put("data", Support.getDeviceInfo().jsonify());

        data.put("lang", lang);

        Request request = getPostRequest(data, getTrackerRoute());
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Support.notifyBugsnag("UserNetworkManager", "updateTracker() - onFailure()");
                        Logger.debug("UserNetworkManager: update tracker network call failure.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        response.close();
                        if (!response.isSuccessful()) {
                            Support.notifyBugsnag("UserNetworkManager", "updateTracker() - server error");
                            Logger.debug("UserNetworkManager: update tracker call successful but returned with error: " + response.code());
                        } else {
                            Support.notifyBugsnag("UserNetworkManager", "updateTracker() - success");
                        }
                    }
                });
    }


    /**
     * Registers the push token with the server for a logged-in user and, on a 2xx reply, records
     * that the server no longer needs it. This method never posts an event.
     */
    public void updateFCMToken(String fcmToken) {
        // When no one is logged in, the method returns before building any request, and the stored
        // flag is left as it was.
        if(!PreferencesManager.getInstance().isLoggedIn()) return;

        Logger.debug("UserNetworkManager: Attempting network call for update FCM token");
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("token", fcmToken);
        // A constant platform label is sent next to the token.
        data.put("os", "Android");
        data.put("lang", LocaleHelper.getLanguage(MainActivity.mainActivity));

        Request request = getPostRequest(data, getFcmTokenRoute());
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Logger.debug("UserNetworkManager: update FCM token network call failure.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        // The body is unused, so it is closed before the status check.
                        response.close();
                        if (!response.isSuccessful()) {
                            Logger.debug("UserNetworkManager: update FCM token call successful but returned with error: " + response.code());
                        } else {
                           // Only a 2xx reply clears the stored flag; a transport failure or an
                           // error status leaves the flag unchanged.
                           PreferencesManager.getInstance().storeServerNeedsFcmToken(false);
                        }
                    }
                });
    }

    /**
     * Uploads an image file as the new avatar and, on success, replaces the local user with the
     * one the server returns before posting FileUploadCompletedEvent(true).
     */
    public void uploadAvatar(File file) {
        Support.notifyBugsnag("UserNetworkManager", "uploadAvatar()");

        Logger.debug("UserNetworkManager: Attempting network call for upload avatar");

        ArrayMap<String, String> fields = new ArrayMap<>();
        fields.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        // The file is always labelled image/jpg, whatever its actual format. It travels as the
        // multipart part "avatar", with "lang" as a plain field beside it.
        MediaType mediaType = MediaType.parse("image/jpg");
        Request request = getFilePostRequest(fields, "avatar", file, mediaType, getUploadAvatarRoute());
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        // A network failure is only logged. No FileUploadCompletedEvent is posted
                        // here, or for a non-2xx status below, so listeners hear only about
                        // replies with a 2xx status.
                        Logger.debug("UserNetworkManager: upload avatar network call failure.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("UserNetworkManager: upload avatar call successful but returned with error: " + response.code());
                            response.close();
                        } else {
                            Gson gson = new Gson();
                            // The reply holds the complete updated user, and this user replaces
                            // both local copies.
                            GenericUserResponse userResponse = gson.fromJson(response.body().string(), GenericUserResponse.class);
                            if (!userResponse.hasError()) {
                                try {
                                    // The database is written before preferences, and the true
                                    // event comes only after both writes. An exception from either
                                    // write posts false instead, though the database write may
                                    // already have taken effect.
                                    UserRepository userRepository = new UserRepository();
                                    userRepository.updateUser(userResponse.getData());
                                    PreferencesManager.getInstance().storeUser(userResponse.getData());
                                    EventBus.getDefault().post(new FileUploadCompletedEvent(true));
                                }
                                catch(Exception e) {
                                    EventBus.getDefault().post(new FileUploadCompletedEvent(false));
                                }

                            } else {
                                // A 2xx reply with hasError set posts false and logs the server's
                                // message.
                                Logger.debug("UserNetworkManager: There was an error during upload avatar - " + userResponse.getMsg());
                                EventBus.getDefault().post(new FileUploadCompletedEvent(false));
                            }
                        }
                    }
                });
    }

    /**
     * Removes the avatar on the server and stores the user the server returns, like uploadAvatar.
     * Unlike uploadAvatar, it posts AvatarWasDeletedEvent(false) on every path that does not
     * succeed, including a network failure.
     */
    public void deleteAvatar() {
        Support.notifyBugsnag("UserNetworkManager", "deleteAvatar()");

        Logger.debug("UserNetworkManager: Attempting network call for delete avatar");

        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        Request request = getPostRequest(data, getDeleteAvatarRoute());
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Logger.debug("UserNetworkManager: delete avatar network call failure.");
                        e.printStackTrace();
                        EventBus.getDefault().post(new AvatarWasDeletedEvent(false));
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            // An error status is closed without reading the body and reported as
                            // false.
                            Logger.debug("UserNetworkManager: delete avatar call successful but returned with error: " + response.code());
                            response.close();
                            EventBus.getDefault().post(new AvatarWasDeletedEvent(false));
                        } else {

                            Gson gson = new Gson();
                            // The updated user comes from the body. A 2xx reply with hasError set
                            // is treated as a failure in the else branch below.
                            GenericUserResponse userResponse = gson.fromJson(response.body().string(), GenericUserResponse.class);
                            if (!userResponse.hasError()) {
                                try {
                                    //update user here
                                    UserRepository userRepository = new UserRepository();
                                    // The database write comes before the preferences write; if
                                    // either throws, the catch posts false instead of true.
                                    userRepository.updateUser(userResponse.getData());
                                    PreferencesManager.getInstance().storeUser(userResponse.getData());
                                    //notify now
                                    EventBus.getDefault().post(new AvatarWasDeletedEvent(true));
                                }
                                catch(Exception e) {
                                    EventBus.getDefault().post(new AvatarWasDeletedEvent(false));
                                }

                            } else {
                                Logger.debug("UserNetworkManager: There was an error during delete avatar - " + userResponse.getMsg());
                                EventBus.getDefault().post(new AvatarWasDeletedEvent(false));
                            }
                        }
                    }
                });
    }

    /**
     * Changes the username on the server. On a 2xx reply it applies the same username to the
     * locally stored user without reading the response body.
     */
    public void updateUsername(final String username) {
        Support.notifyBugsnag("UserNetworkManager", "updateUsername()");

        Logger.debug("UserNetworkManager: Attempting network call for update username");

        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("username", username);
        data.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        Request request = getPostRequest(data, getUpdateUsernameAndEmailRoute());
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Logger.debug("UserNetworkManager: update username network call failure.");
                        e.printStackTrace();
                        EventBus.getDefault().post(new UsernameWasUpdatedEvent(false));
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        // Closed first because only the status code matters; the local change
                        // below uses the username argument, not data from the server.
                        response.close();
                        if (!response.isSuccessful()) {
                            Logger.debug("UserNetworkManager: update username call successful but returned with error: " + response.code());
                            EventBus.getDefault().post(new UsernameWasUpdatedEvent(false));
                        } else {
                            try {
                                // A stored user is needed: if PreferencesManager returns none,
                                // false is posted and nothing local changes, even though the
                                // server replied with 2xx.
                                User u = PreferencesManager.getInstance().getUser();
                                if(u != null) {
                                    u.setUsername(username);
                                    //update in database
                                    UserRepository userRepository = new UserRepository();
                                    // Same order as the other methods, database first and then
                                    // preferences; any exception on the way posts false.
                                    userRepository.updateUser(u);

                                    //update stored user
                                    PreferencesManager.getInstance().storeUser(u);
                                    EventBus.getDefault().post(new UsernameWasUpdatedEvent(true));
                                } else {
                                    EventBus.getDefault().post(new UsernameWasUpdatedEvent(false));
                                }
                            }
                            catch(Exception ignore) { EventBus.getDefault().post(new UsernameWasUpdatedEvent(false)); }
                        }
                    }
                });
    }

    /**
     * Fetches the current user's details and overwrites the local copies in UserRepository and
     * PreferencesManager, then posts UserDetailsWereFetchedEvent.
     */
    public void fetchUserDetails() {
        Support.notifyBugsnag("UserNetworkManager", "fetchUserDetails()");

        Logger.debug("UserNetworkManager: Attempting network call for fetch user details");

        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        Request request = getPostRequest(data, getUserDetailsRoute());
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Logger.debug("UserNetworkManager: fetch user details network call failure.");
                        e.printStackTrace();
                        EventBus.getDefault().post(new UserDetailsWereFetchedEvent(false));
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            // An error status is closed unread and reported as false, just like a
                            // network failure.
                            Logger.debug("UserNetworkManager: fetch user details call successful but returned with error: " + response.code());
                            response.close();
                            EventBus.getDefault().post(new UserDetailsWereFetchedEvent(false));
                        } else {
                            // Reading the body, parsing it and both writes share one try. A read
                            // error, malformed JSON or a failing write therefore posts false
                            // instead of leaving the callback.
                            try {
                                //parse the user and update stored data
                                Gson gson = new Gson();
                                GenericUserResponse userResponse = gson.fromJson(response.body().string(), GenericUserResponse.class);
                                UserRepository userRepository = new UserRepository();
                                userRepository.updateUser(userResponse.getData());
                                PreferencesManager.getInstance().storeUser(userResponse.getData());
                                EventBus.getDefault().post(new UserDetailsWereFetchedEvent(true));
                            }
                            catch(Exception ignore) { EventBus.getDefault().post(new UserDetailsWereFetchedEvent(false)); }
                        }
                    }
                });
    }

    /**
     * Saves one user setting as a key/value pair. The key is sent as "domain" and the value as
     * "data", and the outcome is posted as a plain success flag.
     */
    public void updateUserSettings(final String key, final String value) {
        Support.notifyBugsnag("UserNetworkManager", "updateUserSettings()");

        Logger.debug("UserNetworkManager: Attempting network call for update user settings");

        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        data.put("domain", key);
        data.put("data", value);

        Request request = getPostRequest(data, getUserSettingsRoute());
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Logger.debug("UserNetworkManager: update user settings network call failure.");
                        e.printStackTrace();
                        // Unlike the first three methods, a network failure here still posts a
                        // false event, so listeners always get an answer.
                        EventBus.getDefault().post(new UserSettingsWereUpdatedEvent(false));
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        // The body is unused and is closed first. This method stores nothing
                        // locally; the server's status code alone decides the flag.
                        response.close();
                        if (!response.isSuccessful()) {
                            Logger.debug("UserNetworkManager: update user settings call successful but returned with error: " + response.code());
                            EventBus.getDefault().post(new UserSettingsWereUpdatedEvent(false));
                        } else {
                            EventBus.getDefault().post(new UserSettingsWereUpdatedEvent(true));
                        }
                    }
                });
    }

    /**
     * Asks the server to delete the account and posts UserWasDeletedEvent(true) only for a 2xx
     * status. A network failure or an error status posts false.
     */
    public void deleteProfile() {
        Support.notifyBugsnag("UserNetworkManager", "deleteProfile()");

        Logger.debug("UserNetworkManager: Attempting network call for delete profile");

        ArrayMap<String, String> data = new ArrayMap<>();
        // The form holds only a constant platform label and the language; no user identifier is
        // placed in the form itself.
        data.put("os", "Android");
        data.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        Request request = getPostRequest(data, getDeleteProfileRoute());
        client
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Logger.debug("UserNetworkManager: delete profile network call failure.");
                        e.printStackTrace();
                        EventBus.getDefault().post(new UserWasDeletedEvent(false));
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                        // The body is never read; local user data is left untouched here, whatever
                        // the result.
                        response.close();
                        if (!response.isSuccessful()) {
                            Logger.debug("UserNetworkManager: delete profile call successful but returned with error: " + response.code());
                            EventBus.getDefault().post(new UserWasDeletedEvent(false));
                        } else {
                            EventBus.getDefault().post(new UserWasDeletedEvent(true));
                        }
                    }
                });
    }
}
