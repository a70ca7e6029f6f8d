/*
 * Checks when EasyRatingDialog.shouldShow turns true. Four starts with a first launch eight days
 * back are not enough, a fifth start is, and moving the first launch to six days back turns it off
 * again.
 */
package net.solnemex.SolneMex.Libraries;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasyRatingDialogTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private void firstStartedDaysAgo(int days) {
        // Sets the install's age by rewriting first_launch in the dialog's preferences file, so
        // the test does not have to wait.
        RuntimeEnvironment.getApplication().getSharedPreferences("SolneMex.EasyRatingDialog", Context.MODE_PRIVATE)
                .edit().putLong("first_launch", System.currentTimeMillis() - days * DAY).apply();
    }

    @Test
    public void asksAfterFiveStartsAndSevenDaysOnly() {
        EasyRatingDialog dialog = new EasyRatingDialog(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 4; i++) {
            dialog.onStart();
        }
        firstStartedDaysAgo(8);
        assertFalse(dialog.shouldShow());

        dialog.onStart();
        assertTrue(dialog.shouldShow());

        firstStartedDaysAgo(6);
        assertFalse(dialog.shouldShow());
    }
}
