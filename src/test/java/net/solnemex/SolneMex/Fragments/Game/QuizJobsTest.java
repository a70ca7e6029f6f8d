/*
 * Plays the quiz as a user does: drawer item 4 opens the picker, a country then a city is chosen,
 * and the game shows questions fetched from the backend. play adds 200 ms of backend latency while
 * the picker and game load, waits on each fetch event, then clears it so the round runs without
 * delay. Tests answer, let the timer run out and continue through a five-question round to the
 * summary, or open the picker with no active network.
 */
package net.solnemex.SolneMex.Fragments.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.solnemex.SolneMex.Events.Quiz.QuizCitiesWereFetchedEvent;
import net.solnemex.SolneMex.Events.Quiz.QuizCountriesWereFetchedEvent;
import net.solnemex.SolneMex.Events.Quiz.QuizQuestionsWereFetchedEvent;
import net.solnemex.SolneMex.Host.MainScreenTestCase;
import net.solnemex.SolneMex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.time.Duration;

/**
 * The quiz jobs, from the launcher with a logged-in user, against the backend replacement.
 */
public class QuizJobsTest extends MainScreenTestCase {

    /** The quiz of the city, picked as a user picks it: country, then city. */
    private GameFragment play(String city) {
        openMain();
        // the quiz screens ask as they open: their answers come over a network, not at once
        backend.setLatency(200);
        drawer(4);
        View picker = shown().getView();
        // Countries are fetched as the picker opens; the country spinner can only be set once they
        // are in.
        await(QuizCountriesWereFetchedEvent.class);
        shown();
        ((Spinner) picker.findViewById(R.id.spinnerCountries)).setSelection(0);
        // Choosing the first country fetches its cities, awaited before the city spinner is read.
        await(QuizCitiesWereFetchedEvent.class);
        shown();
        Spinner cities = picker.findViewById(R.id.spinnerCities);
        // Adapter index 0 is skipped, and a match at adapter index i is selected as i - 1, so the
        // spinner positions run one behind the adapter's: a city at adapter index 2 is selected as
        // 1.
        for (int i = 1; i < cities.getAdapter().getCount(); i++) {
            if (cities.getAdapter().getItem(i).toString().equals(city)) {
                cities.setSelection(i - 1);
            }
        }
        // The chosen city goes through an interstitial before the game fragment appears.
        Fragment game = passInterstitial();
        assertEquals("GameFragment", game.getClass().getSimpleName());
        await(QuizQuestionsWereFetchedEvent.class);
        shown();
        // Latency goes back to 0 so answers and continues in the round are not delayed.
        backend.setLatency(0);
        // the pick arrives once: one game, its question shown and no error over it
        assertTrue(game.getView().findViewById(R.id.txtQuestion).isShown());
        assertEquals(View.GONE, game.getView().findViewById(R.id.txtConnectivityError).getVisibility());
        return (GameFragment) game;
    }

    /**
     * Clicks an answer, then drains the main looper so the score views are updated before the test
     * reads them.
     */
    private void answer(GameFragment game, int button) {
        game.getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Continue can show an interstitial first; the fragment reached after it is returned, the
     * summary after the fifth question.
     */
    private Fragment next(GameFragment game) {
        game.getView().findViewById(R.id.btnContinue).performClick();
        return passInterstitial();
    }

    @Test
    public void aRoundOfFiveIsScoredRightWrongAndTimedOutThenSummed() {
        GameFragment game = play("Rome");
        assertEquals("What was the Colosseum built for?", ((TextView) game.getView().findViewById(R.id.txtQuestion)).getText().toString());
        // The first button is the right answer to the first question: 1 correct.
        answer(game, R.id.btnFirstAnswer);
        // a second answer to the same question counts no more
        answer(game, R.id.btnSecondAnswer);
        assertEquals("1", ((TextView) game.getView().findViewById(R.id.txtCorrectAnswersCount)).getText().toString());
        next(game);
        // The first button is wrong for the second question: 1 wrong.
        answer(game, R.id.btnFirstAnswer);
        assertEquals("1", ((TextView) game.getView().findViewById(R.id.txtWrongAnswersCount)).getText().toString());
        next(game);
        // no answer within 30 seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After 31 s of looper time the 30-second timer has run out and counts as wrong: 2 wrong.
        assertEquals("2", ((TextView) game.getView().findViewById(R.id.txtWrongAnswersCount)).getText().toString());
        next(game);
        // Questions four and five are right, so the round ends at 3 correct and 2 wrong out of
        // five.
        answer(game, R.id.btnFirstAnswer);
        next(game);
        answer(game, R.id.btnSecondAnswer);
        Fragment summary = next(game);

        assertEquals("GameSummaryFragment", summary.getClass().getSimpleName());
        assertEquals("3", ((TextView) summary.getView().findViewById(R.id.txtTotalCorrectAnswers)).getText().toString());
        assertEquals("2", ((TextView) summary.getView().findViewById(R.id.txtTotalWrongAnswers)).getText().toString());

        // the sixth question is the next round's
        assertEquals(View.VISIBLE, summary.getView().findViewById(R.id.btnPlayAgainWithSameCity).getVisibility());
        summary.getView().findViewById(R.id.btnPlayAgainWithSameCity).performClick();
        Fragment again = shown();
        assertEquals("GameFragment", again.getClass().getSimpleName());
        // Playing again with the same city starts at the sixth question, the Trevi one.
        assertEquals("What is the Trevi?", ((TextView) again.getView().findViewById(R.id.txtQuestion)).getText().toString());
        // Continuing from it reaches a fragment whose play-again button returns to the game
        // picker.
        next((GameFragment) again).getView().findViewById(R.id.btnPlayAgain).performClick();
        assertEquals("GamePickerFragment", shown().getClass().getSimpleName());
    }

    @Test
    public void withoutAConnectionThePickerSaysSo() {
        openMain();
        ShadowConnectivityManager connectivity = shadowOf((android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE));
        // With a null active network the connectivity check finds no connection, and the picker
        // shows its error label.
        connectivity.setActiveNetworkInfo(null);
        drawer(4);
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.txtConnectivityError).getVisibility());
    }
}
