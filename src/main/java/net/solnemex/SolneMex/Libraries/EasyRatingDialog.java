/*
 * Keeps a start counter, the first start's time and a done flag in its own private preferences
 * file, and from them decides whether to show a three-button rating dialog. onStart must run on
 * each app start to feed the counter. showIfNeeded then checks the same values through shouldShow
 * and builds the dialog. The button handlers write back into the same preferences and report each
 * choice to Support as a Settings event.
 */
package net.solnemex.SolneMex.Libraries;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.Settings;
import net.solnemex.SolneMex.Utils.Application.Support;

/**
 * Asks the user to rate the app once it has been started Settings.RATE_THIS_APP_LAUNCHES times
 * and Settings.RATE_THIS_APP_LAUNCH_AFTER_DAYS days have passed since the first start. "Later"
 * starts the count again; "Yes" and "Never" end the asking.
 */
public class EasyRatingDialog {

    private static final String PREFERENCES = "SolneMex.EasyRatingDialog";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_DONE = "done";
    /**
     * One day in milliseconds, 86,400,000. The 24L makes the arithmetic long, so a threshold of 30
     * days gives 2,592,000,000, which is past the int range.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context;
    private final SharedPreferences preferences;

    public EasyRatingDialog(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void onStart() {
        SharedPreferences.Editor editor = preferences.edit().putInt(KEY_LAUNCHES, preferences.getInt(KEY_LAUNCHES, 0) + 1);
        // Written only when absent, so later starts leave the first start time in place until
        // Later removes it.
        if (!preferences.contains(KEY_FIRST_LAUNCH)) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.apply();
    }

    public boolean shouldShow() {
        // A missing first start time defaults to now, which gives about zero elapsed time, so the
        // dialog waits unless the day threshold is zero. For example, 5 starts against a threshold
        // of 5, with 2 of the required 3 days passed, still gives false.
        return !preferences.getBoolean(KEY_DONE, false)
                && preferences.getInt(KEY_LAUNCHES, 0) >= Settings.RATE_THIS_APP_LAUNCHES
                && System.currentTimeMillis() - preferences.getLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()) >= Settings.RATE_THIS_APP_LAUNCH_AFTER_DAYS * DAY;
    }

    public void showIfNeeded() {
        if (!shouldShow()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(KEY_DONE, true).apply();
                        Support.notifyEventToFirebase(Settings.EVENT_RATE_YES);
                        Support.redirectUserToPlayStoreForRating();
                    }
                })
                .setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing both keys means the next onStart counts from 1 and stores a new
                        // first start time.
                        preferences.edit().remove(KEY_LAUNCHES).remove(KEY_FIRST_LAUNCH).apply();
                        Support.notifyEventToFirebase(Settings.EVENT_RATE_LATER);
                    }
                })
                .setNegativeButton(R.string.rate_dialog_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(KEY_DONE, true).apply();
                        Support.notifyEventToFirebase(Settings.EVENT_RATE_NEVER);
                    }
                })
                .show();
    }
}
