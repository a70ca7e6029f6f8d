/*
 * Chooses the app language and applies it to a Context. The chosen language is kept in default
 * SharedPreferences under one key. setLocale saves the choice and then builds a localized Context.
 * getLanguage decides the language from user settings, the stored value or the device, limited to
 * a fixed set of codes. Because setLocale also changes the JVM default Locale, later reads of
 * Locale.getDefault() here see the applied language rather than the original device one.
 */
package net.solnemex.SolneMex.Utils.Localization;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

import net.solnemex.SolneMex.Models.UserSettings;
import net.solnemex.SolneMex.Repositories.UserSettingsRepository;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;

public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "SolneMex.Locale.Helper.Selected.Language";

    // Applies the device's default language
    public static Context onAttach(Context context) {
        String lang = Locale.getDefault().getLanguage();
        String localeSet = getPersistedData(context, lang);
        // Both branches end with the device language: when the stored value equals it, the reread
        // returns that same value, and otherwise lang replaces the stored one.
        if (lang.equals(localeSet))
            localeSet = getPersistedData(context, lang);
        else
            localeSet = lang;
        return setLocale(context, localeSet);
    }

    /**
     * A stored choice wins; defaultLanguage is used only when nothing is stored.
     */
    public static Context onAttach(Context context, String defaultLanguage) {
        String lang = getPersistedData(context, defaultLanguage);
        return setLocale(context, lang);
    }

    public static String getLanguage(Context context) {
        Support.notifyBugsnag("LocaleHelper", "getLanguage()");

        Boolean needsSettings = false;
        String language = "";
        if (PreferencesManager.getInstance().getUser() != null) {
            UserSettings userSetting = new UserSettingsRepository().getUserSettings(PreferencesManager.getInstance().getUser().getId());
            if (userSetting != null) {
                language = userSetting.getLang();
            }
        }

        // Empty means there is no user or no saved setting, so the stored or device language is
        // used and marked for saving to the user's settings below.
        if (language.equals("")) {
            needsSettings = true;
            language = Locale.getDefault().getLanguage();
            language = getPersistedData(context, language);
        }

        // Any code outside the seven supported ones falls back to English, e.g. a stored "pt"
        // becomes "en", and that is the value saved when needsSettings is set.
        if (!language.equals("de") &&
                !language.equals("en") &&
                !language.equals("es") &&
                !language.equals("fr") &&
                !language.equals("it") &&
                !language.equals("ru") &&
                !language.equals("zh")) {
            language = new String("en");
        }

        if (needsSettings) {
            if (PreferencesManager.getInstance().getUser() != null) {
                UserSettings userSettings = new UserSettings(PreferencesManager.getInstance().getUser().getId(), language);
                new UserSettingsRepository().createOrUpdateUserSettings(userSettings);
            }
        }

        // For an account the check accepts, a non-empty service language overrides everything
        // above; a null email is checked as an empty string.
        if (PreferencesManager.getInstance().getUser() != null &&
                Support.isGfAccount((PreferencesManager.getInstance().getUser().getEmail() != null) ? PreferencesManager.getInstance().getUser().getEmail() : "") &&
                !PreferencesManager.getInstance().getServiceLang().equals("")) {
            language = PreferencesManager.getInstance().getServiceLang();
        }

        return language;
    }

    public static Context setLocale(Context context, String language) {
        Support.notifyBugsnag("LocaleHelper", "setLocale() - " + language);
        // Saved before applying, so the next getPersistedData call returns this language.
        persist(context, language);
        // updating the language for devices from android nougat on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, language);
        }
        // for devices having lower version of android os
        return updateResourcesLegacy(context, language);
    }

    public static void resetPreferences(Context context) {
        Support.notifyBugsnag("LocaleHelper", "resetPreferences()");
        // An empty string removes the key instead of storing it, so later reads return their
        // default language.
        persist(context, "");
    }

    private static String getPersistedData(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    private static void persist(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        if (language.equals(""))
            editor.remove(SELECTED_LANGUAGE);
        else
            editor.putString(SELECTED_LANGUAGE, language);

        editor.apply();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();

        configuration.setLocale(locale);

        // Only the returned Context carries the new locale; the caller must use it in place of the
        // one passed in.
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        // updating locale for app
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // Older versions update the existing Resources directly, so the same Context is returned.
        return context;
    }
}
