/*
 * Builds share text for the whole app, a city, a location or a podcast, and opens an Android share
 * chooser for it. Each public method composes its text and URL, calls presentPicker, and then logs
 * a share event through FirebaseAnalyticsManager.logShareEvent with the same values. Fields that
 * do not apply are passed as empty strings. presentPicker launches the chooser from
 * MainActivity.mainActivity and reads Settings share strings, so that activity must exist before
 * any share method runs.
 */
package net.solnemex.SolneMex.Utils.Application;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.R;

public class Sharer {

    public static void presentSharePicker() {
        // The Support builders are called again for the log call instead of reusing these values,
        // so the logged text and URL are whatever the second calls return.
        presentPicker(Support.buildStandardShareText(), Support.buildMainShareUrl());

        // Log the event
        FirebaseAnalyticsManager.logShareEvent(Settings.EVENT_SHARE_TYPE_APP, Support.buildStandardShareText(), Support.buildMainShareUrl(), "", "", "", "", "", "");
    }

    public static void presentSharePickerForCity(String city, int cityId, String cityShareUrl) {
        // The city name fills the placeholder in the share_city_text format string, and then a
        // space and the URL are appended. For example, city "Rome" with URL u gives the formatted
        // sentence + " " + u.
        String shareText = String.format(MainApplication.getContext().getResources().getString(R.string.share_city_text), city) +
                " " + cityShareUrl;

        presentPicker(shareText, cityShareUrl);

        // Log the event
        FirebaseAnalyticsManager.logShareEvent(Settings.EVENT_SHARE_TYPE_CITY, shareText, cityShareUrl, city, "", "", String.valueOf(cityId), "", "");
    }

    public static void presentSharePickerForLocation(String location, int locationId, String city, int cityId, String albumShareUrl) {
        // The resulting text is "<location>: <podcast share text> <url>". The city name appears
        // only in the logged event, not in the text.
        String shareText = location + ": " +
                MainApplication.getContext().getResources().getString(R.string.share_podcast_text) +
                " " + albumShareUrl;

        presentPicker(shareText, albumShareUrl);

        // Log the event
        FirebaseAnalyticsManager.logShareEvent(Settings.EVENT_SHARE_TYPE_LOCATION, shareText, albumShareUrl, city, location, "", String.valueOf(cityId), String.valueOf(locationId), "");
    }

    public static void presentSharePickerForPodcast(String shareURL, String location, int locationId, String city, int cityId, String podcast, int podcastId) {
        // The podcast and location names are not part of the text. Only the resource sentence and
        // the URL are shared.
        String shareTextWithLink = MainApplication.getContext().getResources().getString(R.string.share_podcast_text) + " " + shareURL;
        presentPicker(shareTextWithLink, shareURL);

        // Log the event
        FirebaseAnalyticsManager.logShareEvent(Settings.EVENT_SHARE_TYPE_PODCAST, shareTextWithLink, shareURL, city, location, podcast, String.valueOf(cityId), String.valueOf(locationId), String.valueOf(podcastId));
    }

    private static void presentPicker(String shareText, String shareURL) {
        MainActivity.mainActivity.getResources();

        // A generic SEND intent carrying the full text and the slogan as subject. It is the main
        // target of the chooser.
        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, Settings.sloganShareText);
        shareIntent.setType("text/plain");

        final PackageManager packageManager = MainApplication.getContext().getPackageManager();

        // A bare text/plain SEND intent, used only to ask PackageManager which activities can
        // share text. It carries no extras.
        Intent dummyShareIntent = new Intent(Intent.ACTION_SEND);
        dummyShareIntent.setType("text/plain");

        //Create a chooser
        Intent chooser = Intent.createChooser(shareIntent, Settings.shareHint);
        List<LabeledIntent> labeledIntents = new ArrayList<>();

        // Scan through our activities
        final List<ResolveInfo> activities = packageManager.queryIntentActivities(dummyShareIntent, 0);
        for (int i = 0; i < activities.size(); i++) {
            ResolveInfo resolveInfo = activities.get(i);
            String packageName = resolveInfo.activityInfo.packageName;

            // Email apps are not added as extra entries. Instead, the main intent is limited to
            // that package, and if several email packages match, the last one in the list wins.
            if (packageName.contains("android.email")) {
                shareIntent.setPackage(packageName);
            } else {
                // Only packages whose name contains one of these substrings get a tailored entry.
                // All other apps appear only in the chooser's own list.
                if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm") || packageName.contains("whatsapp")) {
                    Intent intent = new Intent();
                    // An explicit component makes the entry open exactly this activity.
                    intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    // Twitter, WhatsApp and Facebook receive only the URL. MMS and Gmail receive
                    // the full text, and Gmail also gets the slogan subject.
                    if (packageName.contains("twitter") || packageName.contains("whatsapp")) {
                        intent.putExtra(Intent.EXTRA_TEXT, shareURL);
                    } else if (packageName.contains("facebook")) {
                        // Send the URL
                        intent.putExtra(Intent.EXTRA_TEXT, shareURL);
                    } else if (packageName.contains("mms")) {
                        // Send the message data
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else if (packageName.contains("android.gm")) {
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        intent.putExtra(Intent.EXTRA_SUBJECT, Settings.sloganShareText);
                        intent.setType("text/plain");
                    }

                    // The label and icon come from ResolveInfo, so the entry looks like the app's
                    // own item.
                    labeledIntents.add(new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                }
            }
        }

        // Convert to array
        LabeledIntent[] extraIntents = labeledIntents.toArray(new LabeledIntent[labeledIntents.size()]);
        // EXTRA_INITIAL_INTENTS places these entries ahead of the chooser's own list. An empty
        // array adds nothing.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        MainActivity.mainActivity.startActivity(chooser);
    }
}
