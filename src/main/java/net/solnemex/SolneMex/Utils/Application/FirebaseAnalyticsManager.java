package net.solnemex.SolneMex.Utils.Application;

import android.os.Bundle;

import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

public class FirebaseAnalyticsManager {

    private static final String FIREBASE_EVENT_MUSEMENT = "v2_musement";
    private static final String FIREBASE_EVENT_PLAYER = "v2_player";
    private static final String FIREBASE_SCREEN_VIEW = "v2_screen_view";
    private static final String FIREBASE_EVENT_SHARE = "v2_share_action";

    // suggest musement - click su card
    public static void logMusementItemExplore(String title, String suggestType, String url)
    {
        Bundle bundle = new Bundle();

        bundle.putString("musement_type", "click_su_card");
        bundle.putString("musement_title", title);
        bundle.putString("musement_suggest_type", suggestType);
        bundle.putString("musement_url", url);
        bundle.putString("lingua", LocaleHelper.getLanguage(MainApplication.getContext()));

        _logEvent(FIREBASE_EVENT_MUSEMENT, bundle);
    }

    // streaming/download
    public static void logPlayerEvent(Boolean isStreaming, Location location, City city, Podcast podcast)
    {
        Bundle bundle = new Bundle();

        bundle.putString("type", (isStreaming) ? "streaming" : "download");
        bundle.putString("cartella", location.getName());
        bundle.putString("città", city.getName());
        bundle.putString("nome_file", podcast.getName());
        bundle.putString("lingua", LocaleHelper.getLanguage(MainApplication.getContext()));

        bundle.putString("id_file", String.valueOf(podcast.getId()));
        bundle.putString("city_id", String.valueOf(city.getId()));
        bundle.putString("location_id", String.valueOf(location.getId()));
        bundle.putString("nome_file_originale", podcast.getPodcast());

        _logEvent(FIREBASE_EVENT_PLAYER, bundle);
    }

    public static void logQuizScreenView(int id, int step, City city)
    {
        FirebaseScreenViewItem item = new FirebaseScreenViewItem("gioca");
        item.setCityId(String.valueOf(id));
        item.setAttribute_1(city.getName());
        item.setAttribute_2("step " + String.valueOf(step));

        logScreenView(item.getAsBundle());
    }

    // social - homepage
    public static void logSocialScreenView(int page)
    {
        FirebaseScreenViewItem item = new FirebaseScreenViewItem("social");
        item.setAttribute_1("pagina " + String.valueOf(page));

        logScreenView(item.getAsBundle());
    }

    // social - homepage - attributo specifico
    public static void logSocialScreenView(int page, int id, City city)
    {
        FirebaseScreenViewItem item = new FirebaseScreenViewItem("social");
        item.setCityId(String.valueOf(id));
        item.setAttribute_1("pagina " + String.valueOf(page));
        item.setAttribute_2(city.getName());

        logScreenView(item.getAsBundle());
    }

    // social - homepage - attributo specifico
    public static void logSocialScreenView(int page, String attribute2)
    {
        FirebaseScreenViewItem item = new FirebaseScreenViewItem("social");
        item.setAttribute_1("pagina " + String.valueOf(page));
        item.setAttribute_2(attribute2);

        logScreenView(item.getAsBundle());
    }

    // social - post
    public static void logSocialDetailsScreenView(int id)
    {
        FirebaseScreenViewItem item = new FirebaseScreenViewItem("social_post");
        item.setAttribute_1(String.valueOf(id));

        logScreenView(item.getAsBundle());
    }

    private static void logScreenView(Bundle item)
    {
        _logEvent(FIREBASE_SCREEN_VIEW, item);
    }

    public static void logShareEvent(String type, String text, String url, String cityName, String folderName, String fileName, String cityId, String locationId, String fileId)
    {
        Bundle bundle = new Bundle();

        bundle.putString("type", type);
        bundle.putString("testo", text);
        bundle.putString("url", url);
        bundle.putString("città", cityName);
        bundle.putString("cartella", folderName);
        bundle.putString("file", fileName);
        bundle.putString("city_id", cityId);
        bundle.putString("location_id", locationId);
        bundle.putString("file_id", fileId);

        _logEvent(FIREBASE_EVENT_SHARE, bundle);
    }

    private static void _logEvent(String event, Bundle params)
    {
        MainApplication.mFirebaseAnalytics.logEvent(event, params);
    }

    private static class FirebaseScreenViewItem
    {
        private String screen, cityId, locationId, attribute_1, attribute_2, attribute_3, attribute_4, attribute_5;

        public FirebaseScreenViewItem(String screen)
        {
            this.screen = screen;

            this.cityId = "";
            this.locationId = "";
            this.attribute_1 = "";
            this.attribute_2 = "";
            this.attribute_3 = "";
            this.attribute_4 = "";
            this.attribute_5 = "";
        }

        public Bundle getAsBundle()
        {
            Bundle bundle = new Bundle();
            bundle.putString("schermata", this.screen);
            bundle.putString("city_id", this.cityId);
            bundle.putString("location_id", this.locationId);
            bundle.putString("attributo_1", this.attribute_1);
            bundle.putString("attributo_2", this.attribute_2);
            bundle.putString("attributo_3", this.attribute_3);
            bundle.putString("attributo_4", this.attribute_4);
            bundle.putString("attributo_5", this.attribute_5);
            bundle.putString("lingua", LocaleHelper.getLanguage(MainApplication.getContext()));

            return bundle;
        }

        public void setCityId(String cityId) {
            this.cityId = cityId;
        }

        public void setLocationId(String locationId) {
            this.locationId = locationId;
        }

        public void setAttribute_1(String attribute_1) {
            this.attribute_1 = attribute_1;
        }

        public void setAttribute_2(String attribute_2) {
            this.attribute_2 = attribute_2;
        }

        public void setAttribute_3(String attribute_3) {
            this.attribute_3 = attribute_3;
        }

        public void setAttribute_4(String attribute_4) {
            this.attribute_4 = attribute_4;
        }

        public void setAttribute_5(String attribute_5) {
            this.attribute_5 = attribute_5;
        }
    }
}
