/*
 * Sends the app's four account requests (email registration, email login, social login and guest
 * registration) as asynchronous POSTs built with the client and request helpers inherited from
 * NetworkManager. Every outcome is reported only by posting an event on the default EventBus. Both
 * registration methods post RegistrationWasCompletedEvent and both login methods post
 * LoginWasCompletedEvent, each with a success flag, the returned user or null, and a message. All
 * four callbacks pick the message the same way: a transport failure gives "server_error", an HTTP
 * 422 whose body carries a non-empty error message passes that message on, any other non-2xx code
 * gives "server_error", and a 2xx body without an error flag has its JWT stored through
 * PreferencesManager before success is posted. Callers get nothing back and must subscribe to
 * these events, which are posted from OkHttp's callback thread.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;

import net.solnemex.SolneMex.Events.Authentication.LoginWasCompletedEvent;
import net.solnemex.SolneMex.Events.Authentication.RegistrationWasCompletedEvent;
import net.solnemex.SolneMex.Mappings.GenericResponse;
import net.solnemex.SolneMex.Mappings.GenericUserResponse;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps no state of its own, so each call builds its own parameter map and callback, and several
 * requests may be in flight at the same time.
 */
public class AuthenticationNetworkManager extends NetworkManager {

    /**
     * Posts the full profile from the given User, password included, plus device info. The user's
     * lang is sent exactly as stored, without the fallback to a supported language that
     * socialLogin() and guestRegister() apply.
     */
    public void register(final User user) {
        Support.notifyBugsnag("AuthenticationNetworkManager", "register()");
        Logger.debug("AuthenticationNetworkManager: Attempting network call for registration.");

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("first_name", user.getFirstName());
        params.put("last_name", user.getLastName());
        params.put("email", user.getEmail());
        params.put("password", user.getPassword());
        params.put("gender", user.getGender());
        params.put("lang", user.getLang());
        params.put("country_code", user.getCountryCode());
        params.put("source_id", "1");
        // Device details go in as one JSON string under a single field rather than as separate
        // form fields.
        params.put("data", Support.getDeviceInfo().jsonify());


        // enqueue() returns at once and runs the request on OkHttp's dispatcher; the caller gets
        // nothing back, and the result arrives only through the callback below.
        client.newCall(getPostRequest(params, getRegisterRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached when no HTTP response arrived at all, for example when the connection
                // could not be made, so there is no server message to pass on and the generic
                // "server_error" key is posted with a null user.
                Support.notifyBugsnag("AuthenticationNetworkManager", "register() - onFailure()");
                Logger.debug("AuthenticationNetworkManager: registration network call failure.");
                e.printStackTrace();
                EventBus.getDefault().post(new RegistrationWasCompletedEvent(false, null, "server_error"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The try/finally wraps the whole handler so the response is closed on every path,
                // including the early returns for error codes and any exception thrown while
                // parsing.
                try {
                if (!response.isSuccessful()) {
                    Logger.debug("AuthenticationNetworkManager: registration call successful but returned with error: " + response.code());
                    // 422 is the only status whose body is read. A 422 whose parsed response has
                    // the error flag set and message m posts m; a 422 with a null or empty message
                    // falls through to the generic case below, as does any other code such as 500.
                    if (response.code() == 422) {
                        Support.notifyBugsnag("AuthenticationNetworkManager", "register() - error 422");
                        GenericResponse genericResponse = new Gson().fromJson(response.body().charStream(), GenericResponse.class);
                        if (genericResponse.hasError() && genericResponse.getMsg() != null && !genericResponse.getMsg().isEmpty() && !genericResponse.getMsg().equals("")) {
                            EventBus.getDefault().post(new RegistrationWasCompletedEvent(false, null, genericResponse.getMsg()));
                            return;
                        }
                    }
                    // Every non-2xx outcome not returned above ends here with "server_error" and a
                    // null user.
                    Support.notifyBugsnag("AuthenticationNetworkManager", "register() - server error");
                    EventBus.getDefault().post(new RegistrationWasCompletedEvent(false, null, "server_error"));
                    return;
                }
                Support.notifyBugsnag("AuthenticationNetworkManager", "register() - success");
                // A 2xx status alone is not taken as success: the body's own error flag is checked
                // next, and a set flag sends the server's message on unchanged.
                GenericUserResponse genericUserResponse = new Gson().fromJson(response.body().charStream(), GenericUserResponse.class);
                if (!genericUserResponse.hasError()) {
                    // Covers both reading the JWT and storing it; if getData() is null, the
                    // getJWT() call throws and the outcome becomes "parse_error" instead of
                    // success.
                    try {
                        // storeToken() is called before the success event is posted, and if it
                        // throws, no success event is posted at all.
                        PreferencesManager.getInstance().storeToken(genericUserResponse.getData().getJWT());
                        EventBus.getDefault().post(new RegistrationWasCompletedEvent(true, genericUserResponse.getData(), ""));
                    } catch (Exception ex) {
                        Support.notifyBugsnag("AuthenticationNetworkManager", "register() - fail, unable to store jwt token");
                        Logger.debug("AuthenticationNetworkManager: unable to store JWT token - " + ex.getMessage());
                        EventBus.getDefault().post(new RegistrationWasCompletedEvent(false, null, "parse_error"));
                    }
                } else {
                    Logger.debug("AuthenticationNetworkManager: There was an error during registration - " + genericUserResponse.getMsg());
                    EventBus.getDefault().post(new RegistrationWasCompletedEvent(false, null, genericUserResponse.getMsg()));
                }
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Same request and response handling as register(), but the body holds only the credentials
     * and the caller's lang, which is sent without the supported-language fallback.
     */
    public void login(final String email, final String pass, final String lang) {
        Support.notifyBugsnag("AuthenticationNetworkManager", "login()");
        Logger.debug("AuthenticationNetworkManager: Attempting network call for login.");

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("email", email);
        params.put("password", pass);
        params.put("lang", lang);

        // Targets the login route; the callback mirrors register() but posts
        // LoginWasCompletedEvent, the event type that socialLogin() also uses.
        client.newCall(getPostRequest(params, getLoginRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("AuthenticationNetworkManager", "login() - onFailure()");
                EventBus.getDefault().post(new LoginWasCompletedEvent(false, null, "server_error"));
                Logger.debug("AuthenticationNetworkManager: login network call failure.");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                if (!response.isSuccessful()) {
                    Logger.debug("AuthenticationNetworkManager: login call successful but returned with error: " + response.code());
                    // As in register(), only a 422 with a non-empty error message reaches the
                    // subscriber verbatim; every other failing status becomes "server_error".
                    if (response.code() == 422) {
                        Support.notifyBugsnag("AuthenticationNetworkManager", "login() - error 422");
                        GenericResponse genericResponse = new Gson().fromJson(response.body().charStream(), GenericResponse.class);
                        if (genericResponse.hasError() && genericResponse.getMsg() != null && !genericResponse.getMsg().isEmpty() && !genericResponse.getMsg().equals("")) {
                            EventBus.getDefault().post(new LoginWasCompletedEvent(false, null, genericResponse.getMsg()));
                            return;
                        }
                    }
                    Support.notifyBugsnag("AuthenticationNetworkManager", "login() - server error");

                    EventBus.getDefault().post(new LoginWasCompletedEvent(false, null, "server_error"));
                    return;
                }
                // No success report through Support.notifyBugsnag() is sent here, unlike
                // register(); the body is parsed straight into GenericUserResponse and its error
                // flag decides the outcome.
                GenericUserResponse genericUserResponse = new Gson().fromJson(response.body().charStream(), GenericUserResponse.class);
                if (!genericUserResponse.hasError()) {
                    try {
                        // If the response carries no user data, getData().getJWT() throws and the
                        // catch below reports "parse_error", so a success event is only posted
                        // after storeToken() has returned.
                        PreferencesManager.getInstance().storeToken(genericUserResponse.getData().getJWT());
                        EventBus.getDefault().post(new LoginWasCompletedEvent(true, genericUserResponse.getData(), ""));
                    } catch (Exception ex) {
                        Support.notifyBugsnag("AuthenticationNetworkManager", "login() - fail, unable to store jwt token");
                        Logger.debug("AuthenticationNetworkManager: unable to store JWT token - " + ex.getMessage());
                        EventBus.getDefault().post(new LoginWasCompletedEvent(false, null, "parse_error"));
                    }
                } else {
                    Logger.debug("AuthenticationNetworkManager: There was an error during login - " + genericUserResponse.getMsg());
                    // The server's message is posted as it is, with no check for null or empty and
                    // no fallback key.
                    EventBus.getDefault().post(new LoginWasCompletedEvent(false, null, genericUserResponse.getMsg()));
                }
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Sends the profile fields with the given provider and providerId, and reports the result with
     * the same LoginWasCompletedEvent as login().
     */
    public void socialLogin(String firstName, String lastName, String email, String provider, String providerId) {
        Support.notifyBugsnag("AuthenticationNetworkManager", "socialLogin()");
        Logger.debug("AuthenticationNetworkManager: Attempting network call for social login.");

        // The current language is read from LocaleHelper rather than passed in, then narrowed to
        // the seven codes accepted below.
        String language = LocaleHelper.getLanguage(MainApplication.getContext());
        // Any language outside de, en, es, fr, it, ru and zh is replaced by "en". A device set to
        // "pt" sends "en", while "fr" is sent unchanged; the comparison is exact and
        // case-sensitive, so "en-US" or "EN" would also become "en".
        if (!language.equals("de") &&
                !language.equals("en") &&
                !language.equals("es") &&
                !language.equals("fr") &&
                !language.equals("it") &&
                !language.equals("ru") &&
                !language.equals("zh")) {
            language = "en";
        }

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        params.put("email", email);
        params.put("lang", language);
        // The os field is fixed to "Android" here; register() and login() send no os field.
        params.put("os", "Android");
        params.put("provider", provider);
        params.put("provider_id", providerId);

        // Posts to the social-login route; the handler below mirrors login(), including the 422
        // message pass-through and the "parse_error" case when the token cannot be read or stored.
        client.newCall(getPostRequest(params, getSocialLoginRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("AuthenticationNetworkManager", "socialLogin() - onFailure()");
                EventBus.getDefault().post(new LoginWasCompletedEvent(false, null, "server_error"));
                Logger.debug("AuthenticationNetworkManager: social login network call failure.");
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                if (!response.isSuccessful()) {
                    Logger.debug("AuthenticationNetworkManager: social login call successful but returned with error: " + response.code());
                    if (response.code() == 422) {
                        Support.notifyBugsnag("AuthenticationNetworkManager", "socialLogin() - error 422");
                        GenericResponse genericResponse = new Gson().fromJson(response.body().charStream(), GenericResponse.class);
                        if (genericResponse.hasError() && genericResponse.getMsg() != null && !genericResponse.getMsg().isEmpty() && !genericResponse.getMsg().equals("")) {
                            EventBus.getDefault().post(new LoginWasCompletedEvent(false, null, genericResponse.getMsg()));
                            return;
                        }
                    }
                    Support.notifyBugsnag("AuthenticationNetworkManager", "socialLogin() - server error");
                    EventBus.getDefault().post(new LoginWasCompletedEvent(false, null, "server_error"));
                    return;
                }
                GenericUserResponse genericUserResponse = new Gson().fromJson(response.body().charStream(), GenericUserResponse.class);
                if (!genericUserResponse.hasError()) {
                    try {
                        PreferencesManager.getInstance().storeToken(genericUserResponse.getData().getJWT());
                        EventBus.getDefault().post(new LoginWasCompletedEvent(true, genericUserResponse.getData(), ""));
                    } catch (Exception ex) {
                        Support.notifyBugsnag("AuthenticationNetworkManager", "socialLogin() - fail, unable to store jwt token");
                        Logger.debug("AuthenticationNetworkManager: unable to store JWT token - " + ex.getMessage());
                        EventBus.getDefault().post(new LoginWasCompletedEvent(false, null, "parse_error"));
                    }
                } else {
                    Logger.debug("AuthenticationNetworkManager: There was an error during social login - " + genericUserResponse.getMsg());
                    // Because socialLogin() and login() post the same event type with the same
                    // fields, a subscriber cannot tell from the event alone which of the two
                    // produced it.
                    EventBus.getDefault().post(new LoginWasCompletedEvent(false, null, genericUserResponse.getMsg()));
                }
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Creates an account without any user details: only the supported language and the fixed os
     * value are sent, and the outcome is reported as a RegistrationWasCompletedEvent, as in
     * register().
     */
    public void guestRegister() {
        Support.notifyBugsnag("AuthenticationNetworkManager", "guestRegister()");
        Logger.debug("AuthenticationNetworkManager: Attempting network call for guest registration.");

        // Uses the same seven-language whitelist as socialLogin(), so an unsupported device
        // language again becomes "en".
        String language = LocaleHelper.getLanguage(MainApplication.getContext());
        if (!language.equals("de") &&
                !language.equals("en") &&
                !language.equals("es") &&
                !language.equals("fr") &&
                !language.equals("it") &&
                !language.equals("ru") &&
                !language.equals("zh")) {
            language = "en";
        }

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("lang", language);
        params.put("os", "Android");

        client.newCall(getPostRequest(params, getRegisterGuestRoute())).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Support.notifyBugsnag("AuthenticationNetworkManager", "guestRegister() - onFailure()");
                Logger.debug("AuthenticationNetworkManager: guest registration network call failure.");
                e.printStackTrace();
                EventBus.getDefault().post(new RegistrationWasCompletedEvent(false, null, "server_error"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                if (!response.isSuccessful()) {
                    Logger.debug("AuthenticationNetworkManager: guest registration call successful but returned with error: " + response.code());
                    if (response.code() == 422) {
                        Support.notifyBugsnag("AuthenticationNetworkManager", "guestRegister() - error 422");
                        GenericResponse genericResponse = new Gson().fromJson(response.body().charStream(), GenericResponse.class);
                        if (genericResponse.hasError() && genericResponse.getMsg() != null && !genericResponse.getMsg().isEmpty() && !genericResponse.getMsg().equals("")) {
                            EventBus.getDefault().post(new RegistrationWasCompletedEvent(false, null, genericResponse.getMsg()));
                            return;
                        }
                    }
                    Support.notifyBugsnag("AuthenticationNetworkManager", "guestRegister() - server error");
                    EventBus.getDefault().post(new RegistrationWasCompletedEvent(false, null, "server_error"));
                    return;
                }
                // Like register(), this path sends its success report as soon as a 2xx status
                // arrives, before the body's error flag has been checked.
                Support.notifyBugsnag("AuthenticationNetworkManager", "guestRegister() - success");
                GenericUserResponse genericUserResponse = new Gson().fromJson(response.body().charStream(), GenericUserResponse.class);
                if (!genericUserResponse.hasError()) {
                    try {
                        PreferencesManager.getInstance().storeToken(genericUserResponse.getData().getJWT());
                        EventBus.getDefault().post(new RegistrationWasCompletedEvent(true, genericUserResponse.getData(), ""));
                    } catch (Exception ex) {
                        Support.notifyBugsnag("AuthenticationNetworkManager", "guestRegister() - fail, unable to store jwt token");
                        Logger.debug("AuthenticationNetworkManager: unable to store JWT token - " + ex.getMessage());
                        EventBus.getDefault().post(new RegistrationWasCompletedEvent(false, null, "parse_error"));
                    }
                } else {
                    Logger.debug("AuthenticationNetworkManager: There was an error during registration - " + genericUserResponse.getMsg());
                    EventBus.getDefault().post(new RegistrationWasCompletedEvent(false, null, genericUserResponse.getMsg()));
                }
                } finally {
                    response.close();
                }
            }
        });
    }
}
