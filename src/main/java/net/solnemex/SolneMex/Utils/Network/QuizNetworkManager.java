/*
 * Fetches quiz countries, the cities for a country id and the questions for a city id, each as a
 * separate asynchronous request whose result arrives as an EventBus event. Each method sends only
 * the current language as a parameter and passes the id to the inherited route helper. It enqueues
 * the call on the shared client, so it returns immediately and the callback runs on an OkHttp
 * background thread. Each event carries a success flag and the response's data. The flag is false
 * and the data null on a transport failure, a non-2xx status, a reply whose hasError is true, or a
 * parse exception.
 */
package net.solnemex.SolneMex.Utils.Network;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.google.gson.Gson;

import java.io.IOException;

import net.solnemex.SolneMex.Events.Quiz.QuizCitiesWereFetchedEvent;
import net.solnemex.SolneMex.Events.Quiz.QuizCountriesWereFetchedEvent;
import net.solnemex.SolneMex.Events.Quiz.QuizQuestionsWereFetchedEvent;
import net.solnemex.SolneMex.Mappings.QuizCitiesResponse;
import net.solnemex.SolneMex.Mappings.QuizCountriesResponse;
import net.solnemex.SolneMex.Mappings.QuizQuestionsResponse;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class QuizNetworkManager extends NetworkManager {

    /**
     * Requests the country list; the success event carries QuizCountriesResponse.getData() as
     * returned by the parser.
     */
    public void fetchCountries() {
        Support.notifyBugsnag("QuizNetworkManager", "fetchCountries()");

        Logger.debug("QuizNetworkManager: Attempting network call for fetch countries");

        ArrayMap<String, String> parameters = new ArrayMap<>();
        parameters.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        client
                .newCall(getPostRequest(parameters, getQuizCountriesRoute()))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Logger.debug("QuizNetworkManager: fetch countries network call failure.");
                        // The failure event is posted with null data before the stack trace is
                        // printed, so subscribers must check the success flag before touching the
                        // payload.
                        EventBus.getDefault().post(new QuizCountriesWereFetchedEvent(false, null));
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        // A non-2xx status posts a failure without reading the body. The close at
                        // the end of onResponse still runs for this branch.
                        if (!response.isSuccessful()) {
                            Logger.debug("QuizNetworkManager: fetch countries call successful but returned with error: " + response.code());
                            EventBus.getDefault().post(new QuizCountriesWereFetchedEvent(false, null));
                        } else {
                            try {
                                QuizCountriesResponse quizCountriesResponse = new Gson().fromJson(response.body().charStream(), QuizCountriesResponse.class);

                                // A 2xx reply can still report an error inside its JSON. hasError
                                // separates that case, so subscribers never receive data from an
                                // error reply.
                                if (!quizCountriesResponse.hasError()) {
                                    EventBus.getDefault().post(new QuizCountriesWereFetchedEvent(true, quizCountriesResponse.getData()));
                                } else {
                                    EventBus.getDefault().post(new QuizCountriesWereFetchedEvent(false, null));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                EventBus.getDefault().post(new QuizCountriesWereFetchedEvent(false, null));
                            }
                        }
                        // Closing after both branches releases the response whether or not the
                        // body was read. It is not in a finally block, so it is reached only
                        // because every exception in the try is caught above.
                        response.close();
                    }
                });
    }

    /**
     * Works like fetchCountries. countryId is a String and is handed to the route helper
     * unchanged, so its format is the caller's responsibility.
     */
    public void fetchCities(final String countryId) {
        Support.notifyBugsnag("QuizNetworkManager", "fetchCities()");

        Logger.debug("QuizNetworkManager: Attempting network call for fetch cities");

        ArrayMap<String, String> parameters = new ArrayMap<>();
        parameters.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        client
                .newCall(getPostRequest(parameters, getQuizCitiesRoute(countryId)))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Logger.debug("QuizNetworkManager: fetch cities network call failure.");
                        // As in fetchCountries, the payload is null on failure.
                        EventBus.getDefault().post(new QuizCitiesWereFetchedEvent(false, null)) ;
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("QuizNetworkManager: fetch cities call successful but returned with error: " + response.code());
                            EventBus.getDefault().post(new QuizCitiesWereFetchedEvent(false, null));
                        } else {
                            try {
                                QuizCitiesResponse quizCitiesResponse = new Gson().fromJson(response.body().charStream(), QuizCitiesResponse.class);

                                if (!quizCitiesResponse.hasError()) {
                                    // On success the event carries QuizCitiesResponse.getData() as
                                    // parsed.
                                    EventBus.getDefault().post(new QuizCitiesWereFetchedEvent(true, quizCitiesResponse.getData()));
                                } else {
                                    EventBus.getDefault().post(new QuizCitiesWereFetchedEvent(false, null));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                EventBus.getDefault().post(new QuizCitiesWereFetchedEvent(false, null));
                            }
                        }
                        response.close();
                    }
                });
    }

    /**
     * Works like fetchCountries. cityId is an int and only shapes the route; it never appears in
     * the parameters.
     */
    public void fetchQuestions(final int cityId) {
        Support.notifyBugsnag("QuizNetworkManager", "fetchQuestions()");

        Logger.debug("QuizNetworkManager: Attempting network call for fetch questions");

        ArrayMap<String, String> parameters = new ArrayMap<>();
        parameters.put("lang", LocaleHelper.getLanguage(MainApplication.getContext()));

        client
                .newCall(getPostRequest(parameters, getQuizQuestionsRoute(cityId)))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Logger.debug("QuizNetworkManager: fetch questions network call failure.");
                        EventBus.getDefault().post(new QuizQuestionsWereFetchedEvent(false, null));
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            Logger.debug("QuizNetworkManager: fetch questions call successful but returned with error: " + response.code());
                            EventBus.getDefault().post(new QuizQuestionsWereFetchedEvent(false, null));
                        } else {
                            try {
                                QuizQuestionsResponse quizQuestionsResponse = new Gson().fromJson(response.body().charStream(), QuizQuestionsResponse.class);

                                if (!quizQuestionsResponse.hasError()) {
                                    // On success the event carries QuizQuestionsResponse.getData()
                                    // as parsed.
                                    EventBus.getDefault().post(new QuizQuestionsWereFetchedEvent(true, quizQuestionsResponse.getData()));
                                } else {
                                    EventBus.getDefault().post(new QuizQuestionsWereFetchedEvent(false, null));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                EventBus.getDefault().post(new QuizQuestionsWereFetchedEvent(false, null));
                            }
                        }
                        response.close();
                    }
                });
    }

}
