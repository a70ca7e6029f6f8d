/*
 * Drives the review reminder from the application setting stored under
 * "REVIEW_REMINDER_AFTER_PURCHASE", whose prefix selects a mode: "NUMBER_OF_PLAY:" plus a play
 * count, or "DAY:" plus a number of days. Every method re-reads the setting through a new
 * ApplicationSettingsRepository, so a changed setting takes effect on the next call. Play mode
 * counts listens in PreferencesManager and tells the backend once the count reaches the threshold;
 * day mode compares a purchase timestamp with a cutoff.
 */
package net.solnemex.SolneMex.Utils.Application;

import java.util.Calendar;

import net.solnemex.SolneMex.Models.ApplicationSettings;
import net.solnemex.SolneMex.Models.UserPurchase;
import net.solnemex.SolneMex.Repositories.ApplicationSettingsRepository;
import net.solnemex.SolneMex.Utils.Network.ApplicationNetworkManager;

public class ReviewManager {

    public static boolean shouldTrackListenEvents() {
        return reviewReminderSettingStartsWith("NUMBER_OF_PLAY:");
    }

    public static boolean shouldNotifyBasedOnDaysAfterPurchase() {
        return reviewReminderSettingStartsWith("DAY:");
    }

    public static void notifyBackendAboutReviewReminder() {
        ApplicationNetworkManager mNetworkManager = new ApplicationNetworkManager();
        mNetworkManager.notifyAboutReviewReminder();
    }

    /**
     * Example with "NUMBER_OF_PLAY:3": a stored count of 2 becomes 3, is saved, and the backend is
     * notified; with 3 already stored, nothing is incremented and the backend is notified again on
     * each call. A missing setting skips everything, and a value that does not parse, such as a
     * "DAY:" setting, is swallowed by the catch.
     */
    public static void trackListenEvent() {
        ApplicationSettings reviewReminderSettings = getCurrentReviewReminderSetting();
        if (reviewReminderSettings != null) {
            try {
                String thresholdString = reviewReminderSettings.getValue();
                thresholdString = thresholdString.replace("NUMBER_OF_PLAY:", "");
                int threshold = Integer.parseInt(thresholdString);

                int playsCount = PreferencesManager.getInstance().getReviewReminderPlaysCount();

                if (playsCount < threshold) {
                    PreferencesManager.getInstance().setReviewReminderPlaysCount(++playsCount);
                }

                if (playsCount >= threshold) {
                    notifyBackendAboutReviewReminder();
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * With "DAY:7" the cutoff is now minus seven days, and the purchase counts as old enough only
     * if its timestamp is strictly earlier than the cutoff in epoch milliseconds. A missing or
     * unparsable setting returns false.
     */
    public static boolean isPurchaseOldEnough(UserPurchase purchase) {
        ApplicationSettings reviewReminderSettings = getCurrentReviewReminderSetting();

        if (reviewReminderSettings != null) {
            try {
                String thresholdString = reviewReminderSettings.getValue();
                thresholdString = thresholdString.replace("DAY:", "");
                int daysThreshold = Integer.parseInt(thresholdString);

                Calendar minimumPurchaseAge = Calendar.getInstance();
                minimumPurchaseAge.add(Calendar.DAY_OF_YEAR, -daysThreshold);

                if (purchase.getTimestamp() < minimumPurchaseAge.getTimeInMillis()) {
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    public static ApplicationSettings getCurrentReviewReminderSetting() {
        ApplicationSettingsRepository applicationSettingsRepository = new ApplicationSettingsRepository();
        return applicationSettingsRepository.getApplicationSettings("REVIEW_REMINDER_AFTER_PURCHASE");
    }

    private static boolean reviewReminderSettingStartsWith(String prefix) {
        ApplicationSettings reviewReminderSettings = getCurrentReviewReminderSetting();

        if (reviewReminderSettings != null) {
            return reviewReminderSettings.getValue().startsWith(prefix);
        }

        return false;
    }
}
