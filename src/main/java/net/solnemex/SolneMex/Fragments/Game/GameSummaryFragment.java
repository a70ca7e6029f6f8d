/*
 * Shows the result of a finished quiz round: correct and wrong answer counts with singular or
 * plural captions, a success or failure image, and buttons to play again. The caller sets the
 * three public fields before showing the fragment. onSaveInstanceState and onCreate write and read
 * them under the same keys, so they survive recreation, and onCreate restores them before
 * onCreateView reads them. A menu shortcut clears the fragment stack to return home.
 */
package net.solnemex.SolneMex.Fragments.Game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.R;

public class GameSummaryFragment extends Fragment {

    /**
     * Set by the creator of the fragment; restored from the bundle in onCreate if the fragment is
     * recreated.
     */
    public int totalCorrectAnswers = 0;
    public int totalWrongAnswers = 0;
    public Boolean hasMoreQuestions = false;

    public static GameSummaryFragment newInstance() {
        return new GameSummaryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the home shortcut does not appear.
        setHasOptionsMenu(true);

        if ( savedInstanceState != null ) {
            // The current field value is the default, so a missing key leaves the field unchanged.
            totalCorrectAnswers = savedInstanceState.getInt("totalCorrectAnswers", totalCorrectAnswers);
            totalWrongAnswers = savedInstanceState.getInt("totalWrongAnswers", totalWrongAnswers);
            hasMoreQuestions = savedInstanceState.getBoolean("hasMoreQuestions", hasMoreQuestions);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("totalCorrectAnswers", totalCorrectAnswers);
        outState.putInt("totalWrongAnswers", totalWrongAnswers);
        outState.putBoolean("hasMoreQuestions", hasMoreQuestions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_game_summary, container, false);

        final TextView txtCorrectAnswersCaption = view.findViewById(R.id.txtCorrectAnswersCaption);
        final TextView txtTotalCorrectAnswers = view.findViewById(R.id.txtTotalCorrectAnswers);

        final TextView txtWrongAnswersCaption = view.findViewById(R.id.txtWrongAnswersCaption);
        final TextView txtTotalWrongAnswers = view.findViewById(R.id.txtTotalWrongAnswers);

        final Button btnPlayAgain = view.findViewById(R.id.btnPlayAgain);
        final Button btnPlayAgainWithSameCity = view.findViewById(R.id.btnPlayAgainWithSameCity);

        // The success image shows only when correct answers strictly outnumber wrong ones; a tie
        // such as 3 and 3 shows the failure image.
        final ImageView imgStatus = view.findViewById(R.id.imgStatus);

        // Set the texts that holds the information about the total correct/wrong answers.
        txtTotalCorrectAnswers.setText(String.valueOf(totalCorrectAnswers));
        // Only a count of exactly 1 uses the singular caption; 0 and 2 or more use the plural.
        txtCorrectAnswersCaption.setText(getString((totalCorrectAnswers == 1) ?
            R.string.quiz_total_correct_answers_caption_singular: R.string.quiz_total_correct_answers_caption_plural
        ));

        txtTotalWrongAnswers.setText(String.valueOf(totalWrongAnswers));
        txtWrongAnswersCaption.setText(getString((totalWrongAnswers == 1) ?
            R.string.quiz_total_wrong_answers_caption_singular: R.string.quiz_total_wrong_answers_caption_plural
        ));

        // Set the status image.
        imgStatus.setImageDrawable(ContextCompat.getDrawable(
            getContext(),
            (totalCorrectAnswers > totalWrongAnswers) ? R.drawable.quiz_summary_success: R.drawable.quiz_summary_failure
        ));

        // The same-city button is made visible only when questions remain; otherwise its
        // visibility is left as the layout sets it. It uses onBackPressed to return to the
        // previous back-stack entry.
        if ( hasMoreQuestions ) {
            btnPlayAgainWithSameCity.setVisibility(View.VISIBLE);
            btnPlayAgainWithSameCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        btnPlayAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playing again from scratch goes to the picker screen through the activity.
                MainActivity.mainActivity.goToGamePickerFragment();
            }
        });

        return view;
    }

    // Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Menu items.
        inflater.inflate(R.menu.quick_home_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home shortcut clears the fragment stack, and the item is still passed to super,
        // whose result is returned.
        if ( item.getItemId() == R.id.mnuHomeShortcut ) {
            MainActivity.mainActivity.clearFragmentsStack();
        }

        return super.onOptionsItemSelected(item);
    }
}
