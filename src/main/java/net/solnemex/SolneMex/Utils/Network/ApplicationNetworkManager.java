/*
 * Fetches app-level data from the server with asynchronous POST requests and hands each result to
 * the rest of the app as an EventBus event instead of returning it. Each public method builds an
 * ArrayMap of form arguments, mostly the current language from LocaleHelper, pairs it with a route
 * from the NetworkManager base, and enqueues the call on the inherited client. The OkHttp callback
 * decides between a success event and a failure event that mostly carries false or null, so
 * callers must subscribe to the matching event. fetchApplicationSettings and
 * notifyAboutReviewReminder post no event; the former writes selected settings into
 * ApplicationSettingsRepository instead.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.solnemex.SolneMex.Events.Application.AppInitWasReceivedEvent;
import net.solnemex.SolneMex.Events.Application.CheckUsernameAvailabilityEvent;
import net.solnemex.SolneMex.Events.Application.NewsWereFetched;
import net.solnemex.SolneMex.Events.Application.NotificationsWereFetchedEvent;
import net.solnemex.SolneMex.Events.Application.ReferralOptionsWereFetched;
import net.solnemex.SolneMex.Events.Partners.PartnersForCityWereFetchedEvent;
import net.solnemex.SolneMex.Mappings.AppInitResponse;
import net.solnemex.SolneMex.Mappings.ApplicationSettingsResponse;
import net.solnemex.SolneMex.Mappings.NewsResponse;
import net.solnemex.SolneMex.Mappings.NotificationsResponse;
import net.solnemex.SolneMex.Mappings.PartnersResponse;
import net.solnemex.SolneMex.Mappings.ReferralOptionsResponse;
import net.solnemex.SolneMex.Models.ApplicationSettings;
import net.solnemex.SolneMex.Repositories.ApplicationSettingsRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Database.FeedImporter;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Holds no state of its own; every method relies on the inherited client, getPostRequest and route
 * getters, and returns as soon as the call is queued.
 */
public class ApplicationNetworkManager extends NetworkManager {

    /**
     * Update check: sends language, platform and app version, then posts AppInitWasReceivedEvent
     * as (success, updateAvailable, backwardCompatible); every failure path posts (false, false,
     * false).
     */
    public void appInit() {
        Support.notifyBugsnag("ApplicationNetworkManager", "appInit()");
        Logger.debug("ApplicationNetworkManager: Attempting network call for application init.");

        ArrayMap<String, String> args = new ArrayMap<>();
        // Language comes from the application context, so the call works with no Activity around.
        args.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        args.put("os", "android");
        // The version name is what the server compares against to set updateAvailable and
        // backwardCompatible in its reply.
        args.put("version", Support.getAppVersionName());

        // enqueue runs the request off the calling thread and OkHttp invokes the callback on its
        // own background thread, so EventBus delivers these events on that thread unless a
        // subscriber asks for another thread mode.
        client.newCall(getPostRequest(args, getCheckForUpdatesRoute()))
            .enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Support.notifyBugsnag("ApplicationNetworkManager", "appInit() - onFailure()");
                        Logger.debug("ApplicationNetworkManager: App init network call failure.");
                        e.printStackTrace();
                        // Reached for connection errors, timeouts and cancellation, where there is
                        // no HTTP response to read or close.
                        EventBus.getDefault().post(
                            new AppInitWasReceivedEvent(false, false, false)
                        );
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Non-2xx statuses are closed here before returning so the connection is
                        // released; the event posted is the same as for a network failure.
                        if (!response.isSuccessful()) {
                            Logger.debug("ApplicationNetworkManager: App init successful but returned with error: " + response.code());
                            response.close();
                            EventBus.getDefault().post(
                                new AppInitWasReceivedEvent(false, false, false)
                            );
                            return;
                        }

                        Support.notifyBugsnag("ApplicationNetworkManager", "appInit() - success");

                        try {
                            // Gson reads straight from the body stream; a body that fails to
                            // parse, a missing body, or a null result makes a later line throw
                            // inside this try, and the catch turns it into a failure event.
                            AppInitResponse appInitResponse = new Gson().fromJson(response.body().charStream(), AppInitResponse.class);

                            // hasError is the API's own flag, separate from the HTTP status: a 200
                            // reply with its error flag set still yields a failure event.
                            if (!appInitResponse.hasError()) {
                                // Both flags are read from getData(); if the data object is absent
                                // the call throws and the catch posts the failure event.
                                Boolean updateAvailable = appInitResponse.getData().getUpdateAvailable();
                                Boolean backwardCompatible = appInitResponse.getData().getBackwardCompatible();
                                EventBus.getDefault().post(
                                    new AppInitWasReceivedEvent(true, updateAvailable, backwardCompatible)
                                );
                            } else {
                                EventBus.getDefault().post(
                                    new AppInitWasReceivedEvent(false, false, false)
                                );
                            }
                        } catch (Exception e) {
                            EventBus.getDefault().post(
                                new AppInitWasReceivedEvent(false, false, false)
                            );
                        } finally {
                            // Closes the response after both the success and catch paths, so the
                            // body stream is released however parsing ended.
                            response.close();
                        }
                    }
                }
            );
    }

    /**
     * Sends only the language; posts ReferralOptionsWereFetched with the parsed data on success,
     * or false with null on every failure path.
     */
    public void getReferralOptions() {
        Support.notifyBugsnag("ApplicationNetworkManager", "getReferralOptions()");
        Logger.debug("ApplicationNetworkManager: Attempting network call for referral options.");

        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        client.newCall(getPostRequest(args, getReferralRoute()))
            .enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Support.notifyBugsnag("ApplicationNetworkManager", "getReferralOptions() - onFailure()");
                        Logger.debug("ApplicationNetworkManager: referral options network call failure.");
                        e.printStackTrace();
                        EventBus.getDefault().post(
                            new ReferralOptionsWereFetched(false, null)
                        );
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("ApplicationNetworkManager: referral options successful but returned with error: " + response.code());
                            response.close();
                            EventBus.getDefault().post(
                                new ReferralOptionsWereFetched(false, null)
                            );
                            return;
                        }

                        Support.notifyBugsnag("ApplicationNetworkManager", "getReferralOptions() - success");

                        try {
                            ReferralOptionsResponse options = new Gson().fromJson(response.body().charStream(), ReferralOptionsResponse.class);
                            if (!options.hasError()) {
                                // The parsed data object itself goes into the event, so
                                // subscribers receive exactly what Gson built from the response.
                                EventBus.getDefault().post(
                                    new ReferralOptionsWereFetched(true, options.getData())
                                );
                            } else {
                                EventBus.getDefault().post(
                                    new ReferralOptionsWereFetched(false, null)
                                );
                            }
                        } catch (Exception e) {
                            EventBus.getDefault().post(
                                new ReferralOptionsWereFetched(false, null)
                            );
                        } finally {
                            response.close();
                        }
                    }
                }
            );
    }

    /**
     * Fetches news for the current language, hands it to FeedImporter, then posts NewsWereFetched
     * with the same data; failures post false with null.
     */
    public void fetchNews() {
        Support.notifyBugsnag("ApplicationNetworkManager", "fetchNews()");
        Logger.debug("ApplicationNetworkManager: Attempting network call for get news.");

        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        client.newCall(getPostRequest(args, getNewsRoute()))
            .enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Support.notifyBugsnag("ApplicationNetworkManager", "fetchNews() - onFailure()");
                        Logger.debug("ApplicationNetworkManager: fetch news network call failure.");
                        e.printStackTrace();
                        EventBus.getDefault().post(
                            new NewsWereFetched(false, null)
                        );
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("ApplicationNetworkManager: fetch news call successful but returned with error: " + response.code());
                            response.close();
                            EventBus.getDefault().post(
                                new NewsWereFetched(false, null)
                            );
                            return;
                        }

                        Support.notifyBugsnag("ApplicationNetworkManager", "fetchNews() - success");

                        try {
                            NewsResponse options = new Gson().fromJson(response.body().charStream(), NewsResponse.class);
                            if (!options.hasError()) {
                                // The import call returns before the event is posted, so a
                                // subscriber runs only after importNews has finished; if
                                // importNews throws, the catch posts a failure event even though
                                // parsing succeeded.
                                FeedImporter.importNews(options.getData());
                                EventBus.getDefault().post(
                                    new NewsWereFetched(true, options.getData())
                                );
                            } else {
                                EventBus.getDefault().post(
                                    new NewsWereFetched(false, null)
                                );
                            }
                        } catch (Exception e) {
                            EventBus.getDefault().post(
                                new NewsWereFetched(false, null)
                            );
                        } finally {
                            response.close();
                        }
                    }
                }
            );
    }

    /**
     * Fetches notifications and stores them through FeedImporter; the event posted carries only a
     * success flag, so subscribers must read the imported notifications from wherever FeedImporter
     * puts them.
     */
    public void fetchNotifications() {
        Support.notifyBugsnag("ApplicationNetworkManager", "fetchNotifications()");
        Logger.debug("ApplicationNetworkManager: Attempting network call for get notifications.");

        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        // The platform value here is the literal "Android" and is sent as given.
        args.put("os", "Android");

        client.newCall(getPostRequest(args, getNotificationsRoute()))
            .enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Support.notifyBugsnag("ApplicationNetworkManager", "fetchNotifications() - onFailure()");
                        Logger.debug("ApplicationNetworkManager: fetch notifications network call failure.");
                        e.printStackTrace();
                        EventBus.getDefault().post(
                            new NotificationsWereFetchedEvent(false)
                        );
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("ApplicationNetworkManager: fetch notifications call successful but returned with error: " + response.code());
                            response.close();
                            EventBus.getDefault().post(
                                new NotificationsWereFetchedEvent(false)
                            );
                            return;
                        }

                        Support.notifyBugsnag("ApplicationNetworkManager", "fetchNotifications() - success");

                        try {
                            // Unlike the other parsers, this Gson parses date fields with the
                            // pattern year-month-day hours:minutes:seconds; a date string in any
                            // other shape throws during parsing and ends in the failure event.
                            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                            NotificationsResponse options = gson.fromJson(response.body().charStream(), NotificationsResponse.class);

                            if (!options.hasError()) {
                                // Import happens before the success event, so when
                                // NotificationsWereFetchedEvent(true) arrives the import call has
                                // already returned.
                                FeedImporter.importNotifications(options.getData());
                                EventBus.getDefault().post(
                                    new NotificationsWereFetchedEvent(true)
                                );
                            } else {
                                EventBus.getDefault().post(
                                    new NotificationsWereFetchedEvent(false)
                                );
                            }
                        } catch (Exception e) {
                            EventBus.getDefault().post(
                                new NotificationsWereFetchedEvent(false)
                            );
                        } finally {
                            response.close();
                        }
                    }
                }
            );
    }

    /**
     * Asks the server about a username and posts CheckUsernameAvailabilityEvent carrying the
     * server's top-level "error" boolean.
     */
    public void checkUsernameAvailability(String username) {
        Support.notifyBugsnag("ApplicationNetworkManager", "checkUsernameAvailability()");
        Logger.debug("ApplicationNetworkManager: Attempting network call for check username availability.");

        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));
        args.put("username", username);

        client.newCall(getPostRequest(args, getCheckUsernameAvailability()))
            .enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Support.notifyBugsnag("ApplicationNetworkManager", "checkUsernameAvailability() - onFailure()");
                        Logger.debug("ApplicationNetworkManager: check username availability network call failure.");
                        e.printStackTrace();
                        // Failure paths post true, the same value as a server-reported error, so a
                        // subscriber cannot tell a lost connection from a rejected username and
                        // both reach it as an error.
                        EventBus.getDefault().post(
                            new CheckUsernameAvailabilityEvent(true)
                        );
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("ApplicationNetworkManager: check username availability call successful but returned with error: " + response.code());
                            response.close();
                            EventBus.getDefault().post(
                                new CheckUsernameAvailabilityEvent(true)
                            );
                            return;
                        }

                        Support.notifyBugsnag("ApplicationNetworkManager", "checkUsernameAvailability() - success");

                        try {
                            // Parsed with org.json rather than Gson, reading the whole body as a
                            // string; only the "error" key is used, and getBoolean throws when
                            // that key is missing or not a boolean, which the catch turns into
                            // true.
                            JSONObject jsonResponse = new JSONObject(response.body().string());
                            EventBus.getDefault().post(
                                new CheckUsernameAvailabilityEvent(jsonResponse.getBoolean("error"))
                            );
                        } catch (Exception e) {
                            EventBus.getDefault().post(
                                new CheckUsernameAvailabilityEvent(true)
                            );
                        }
                    }
                }
            );
    }

    /**
     * Fetches partners for one city; the city id is built into the route by getPartnersRoute,
     * while the form body holds only the language.
     */
    public void fetchPartnersForCity(int cityId) {
        Support.notifyBugsnag("ApplicationNetworkManager", "fetchPartnersForCity()");
        Logger.debug("ApplicationNetworkManager: Attempting network call for fetch partners for city.");

        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        client.newCall(getPostRequest(args, getPartnersRoute(cityId)))
            .enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Support.notifyBugsnag("ApplicationNetworkManager", "fetchPartnersForCity() - onFailure()");
                        Logger.debug("ApplicationNetworkManager: fetch partners for city network call failure.");
                        e.printStackTrace();
                        EventBus.getDefault().post(
                            new PartnersForCityWereFetchedEvent(false, null)
                        );
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("ApplicationNetworkManager: fetch partners for city call successful but returned with error: " + response.code());
                            response.close();
                            EventBus.getDefault().post(
                                new PartnersForCityWereFetchedEvent(false, null)
                            );
                            return;
                        }

                        Support.notifyBugsnag("ApplicationNetworkManager", "fetchPartnersForCity() - success");

                        try {
                            // No API error flag is checked here: any body Gson can parse posts
                            // success with whatever getData() returns, which may be null if the
                            // reply has no data.
                            PartnersResponse partners = new Gson().fromJson(response.body().charStream(), PartnersResponse.class);
                            EventBus.getDefault().post(
                                new PartnersForCityWereFetchedEvent(true, partners.getData())
                            );
                        } catch (Exception e) {
                            EventBus.getDefault().post(
                                new PartnersForCityWereFetchedEvent(false, null)
                            );
                        } finally {
                            response.close();
                        }
                    }
                }
            );
    }

    /**
     * Fetches server-side settings with an empty argument map and stores a fixed subset locally;
     * no event is posted on any path, so callers see the result only by reading
     * ApplicationSettingsRepository later.
     */
    public void fetchApplicationSettings() {
        Support.notifyBugsnag("ApplicationNetworkManager", "fetchApplicationSettings()");
        Logger.debug("ApplicationNetworkManager: Attempting network call for fetch application settings");

        ArrayMap<String, String> args = new ArrayMap<>();

        client.newCall(getPostRequest(args, getApplicationSettingsRoute()))
            .enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network failures are only logged, leaving previously stored settings as
                        // they were.
                        Logger.debug("ApplicationNetworkManager: fetch application settings network call failure.");
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Error statuses also leave stored settings unchanged.
                        if (!response.isSuccessful()) {
                            Logger.debug("ApplicationNetworkManager: fetch application settings call successful but returned with error: " + response.code());
                            response.close();
                            return;
                        }

                        try {
                            // Allowlist of keys that get stored; any other key the server sends is
                            // skipped, so a new setting must be added here before it is persisted.
                            List<String> applicationSettingsToHandle = Arrays.asList(
                                    "API_PURCHASE_DURATION",
                                    "API_SUBSCRIPTION_DURATION",
                                    "REVIEW_REMINDER_AFTER_PURCHASE"
                            );

                            ApplicationSettingsResponse applicationSettingsResponse = new Gson().fromJson(response.body().charStream(), ApplicationSettingsResponse.class);
                            // This response type exposes its error flag through getError(); when
                            // it is set nothing is written, and parse errors fall into the empty
                            // catch below, so failures are silent.
                            if (!applicationSettingsResponse.getError()) {
                                // A new repository instance is created per response and used only
                                // for this loop.
                                ApplicationSettingsRepository applicationSettingsRepository = new ApplicationSettingsRepository();
                                for (ApplicationSettings applicationSetting : applicationSettingsResponse.getData()) {
                                    // contains compares with equals, so the key must match
                                    // exactly, including case; a null key matches nothing in this
                                    // list and is skipped.
                                    if (applicationSettingsToHandle.contains(applicationSetting.getKey())) {
                                        // Entries are written one at a time in response order; an
                                        // exception part-way stops the loop, leaving earlier
                                        // entries written and later ones not.
                                        applicationSettingsRepository.createOrUpdateApplicationSettings(applicationSetting);
                                    }
                                }
                            }
                        } catch (Exception e) {

                        } finally {
                            // Closes the response after the loop or after a swallowed exception.
                            response.close();
                        }
                    }
                }
            );
    }

    /**
     * Sends a review-reminder notice to the server with a fixed city_id of "0" and the language;
     * the outcome is not reported to callers in any way.
     */
    public void notifyAboutReviewReminder() {
        Support.notifyBugsnag("ApplicationNetworkManager", "notifyAboutReviewReminder()");
        Logger.debug("ApplicationNetworkManager: Attempting network call for notify about review reminder");

        ArrayMap<String, String> args = new ArrayMap<>();
        args.put("city_id", "0");
        args.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        client.newCall(getPostRequest(args, getReviewReminderRoute()))
            .enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) { }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException { response.close(); }
                }
            );
    }

}
