/*
 * Runs a timed three-choice quiz for one city: questions come from a network fetch as an EventBus
 * event, are served in batches of at most five, and each question gets a 30-second countdown.
 * onCreateView binds the views and either starts the fetch or reuses the pool already fetched.
 * onQuizQuestionsWereFetchedEvent stores the pool and calls initQuestions, which takes the next
 * batch and shows its first question through setupUI. A click or the timer's end goes to
 * performQuizAnimation, which marks the answers, updates the tallies and shows the continue
 * button. That button advances with resetUIForNextQuestion or, after a batch's last question,
 * opens the summary; fields outlive the view, so a return rebuilds the view and draws the next
 * batch.
 */
package net.solnemex.SolneMex.Fragments.Game;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.balysv.materialripple.MaterialRippleLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Advertising.Advertiser;
import net.solnemex.SolneMex.Advertising.Fragments.GfStudioInterstitialImageDialog;
import net.solnemex.SolneMex.Advertising.GfStudioInterstitialDelegateInterface;
import net.solnemex.SolneMex.Events.Quiz.QuizQuestionsWereFetchedEvent;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.QuizQuestion;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Utils.Application.FirebaseAnalyticsManager;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.QuizNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fields are instance state that survives the view being destroyed and rebuilt, which
 * initQuestions relies on to tell a first load from a return after the summary.
 */
public class GameFragment extends Fragment {

    //region Properties = == === ==== ===== ====== ======= ======== ========= =========

    public int cityId = 0;
    /**
     * Looked up once from cityId in onCreateView and used only for the analytics call in
     * initQuestions; stays null if the lookup throws.
     */
    private City city = null;
    /**
     * Becomes true once a non-empty batch has been set up; later fetch results are then ignored,
     * and onCreateView reuses the stored pool instead of fetching again.
     */
    private Boolean questionsFetched = false;
    /**
     * The current batch of at most five questions; currentQuestionCount is the 0-based index of
     * the one on screen.
     */
    private List<QuizQuestion> questions;
    /**
     * Pool of fetched questions not yet handed out; initQuestions removes each batch from its
     * front.
     */
    private List<QuizQuestion> remainingQuestions;
    private int currentQuestionCount = 0;
    private TextView txtQuestionsCount;
    private TextView txtQuestion;
    private Button btnFirstAnswer;
    private Button btnSecondAnswer;
    private Button btnThirdAnswer;
    private ImageView imgFirstAnswerStatus;
    private ImageView imgSecondAnswerStatus;
    private ImageView imgThirdAnswerStatus;
    /**
     * 1-based position (1 to 3) of the right answer for the shown question, compared directly with
     * the clicked button's number in performQuizAnimation.
     */
    private int correctAnswer = 2;
    private TextView txtCountdown;
    private TextView txtCorrectAnswersCount;
    private TextView txtWrongAnswersCount;
    private int totalCorrectAnswers = 0;
    private int totalWrongAnswers = 0;
    private CountDownTimer timer;
    /**
     * Set by navigateToSummary so initQuestions can recognise that the view is being rebuilt after
     * the summary.
     */
    private Boolean gotToTheSummary = false;
    /**
     * Lets only a fresh batch reset the index and tallies; cleared once a batch is set up and
     * re-armed on each return from the summary.
     */
    private Boolean shouldSetQuestionsCounters = true;
    /**
     * True while a fetch started in onCreateView has not delivered its event or been abandoned by
     * onStop; stops onResume from starting a second fetch.
     */
    private Boolean isFetchingQuestions = false;
    /**
     * Locks the answer buttons once a question is resolved; setupUI clears it for the next
     * question.
     */
    private Boolean didClickOnSomething = false;
    private Animation outOfTimeAnimation;

    private ImageView imgBannerContainer;

    private ProgressBar loadingProgressBar;
    private RelativeLayout quizInfoSection;
    private ScrollView mainScrollView;
    private LinearLayout bottomButtonContainerLayout;
    private TextView txtConnectivityError;

    SoundPool soundPool;
    /**
     * Key 1 holds the sample id of the success clip and key 2 that of the failure clip, as
     * returned by SoundPool.load.
     */
    ArrayMap<Integer, Integer> soundPoolMap;

    //endregion Properties = == === ==== ===== ====== ======= ======== ========= =========

    //region Public

    public static GameFragment newInstance() {
        return new GameFragment();
    }

    //endregion Public

    //region Init = == === ==== ===== ====== ======= ======== ========= =========

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the home-shortcut item from onCreateOptionsMenu appears in the toolbar.
        setHasOptionsMenu(true);

        // pre-create sounds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later use the builder with game sonification attributes; older versions
            // use the constructor on the music stream. Both allow four simultaneous streams.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(4)
                    .build();
        } else {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        }

        // loading the sound clips
        soundPoolMap = new ArrayMap<>();
        // load starts asynchronous decoding, so a clip played very soon after creation may not be
        // ready yet.
        soundPoolMap.put(1, soundPool.load(getContext(), R.raw.quiz_question_success, 1));
        soundPoolMap.put(2, soundPool.load(getContext(), R.raw.quiz_question_fail, 1));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_game, container, false);

        // UI
        txtConnectivityError = view.findViewById(R.id.txtConnectivityError);
        loadingProgressBar = view.findViewById(R.id.loadingProgressBar);
        quizInfoSection = view.findViewById(R.id.quizInfoSection);
        txtWrongAnswersCount = view.findViewById(R.id.txtWrongAnswersCount);
        txtCorrectAnswersCount = view.findViewById(R.id.txtCorrectAnswersCount);
        txtQuestionsCount = view.findViewById(R.id.txtQuestionsCount);
        mainScrollView = view.findViewById(R.id.mainScrollView);
        txtQuestion = view.findViewById(R.id.txtQuestion);
        btnFirstAnswer = view.findViewById(R.id.btnFirstAnswer);
        btnSecondAnswer = view.findViewById(R.id.btnSecondAnswer);
        btnThirdAnswer = view.findViewById(R.id.btnThirdAnswer);
        imgFirstAnswerStatus = view.findViewById(R.id.imgFirstAnswerStatus);
        imgSecondAnswerStatus = view.findViewById(R.id.imgSecondAnswerStatus);
        imgThirdAnswerStatus = view.findViewById(R.id.imgThirdAnswerStatus);
        bottomButtonContainerLayout = view.findViewById(R.id.bottomButtonContainerLayout);
        Button btnContinue = view.findViewById(R.id.btnContinue);
        imgBannerContainer = view.findViewById(R.id.imgBannerContainer);
        txtCountdown = view.findViewById(R.id.txtCountdown);

        // apply ripple effect for buttons
        applyRippleEffect(btnFirstAnswer, btnSecondAnswer, btnThirdAnswer);

        // action for first answer
        btnFirstAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (didClickOnSomething == false)
                    performQuizAnimation(1);
            }
        });

        // action for second answer
        btnSecondAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (didClickOnSomething == false)
                    performQuizAnimation(2);
            }
        });

        // action for third answer
        btnThirdAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (didClickOnSomething == false)
                    performQuizAnimation(3);
            }
        });

        // action for continue button
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                // Advances while a later question exists in the batch; with five questions,
                // indexes 0 to 3 advance and index 4 leads to the summary.
                if (currentQuestionCount < questions.size() - 1) {
                    resetUIForNextQuestion();
                } else {
                    // When an interstitial is available, the summary opens only after that dialog
                    // is dismissed.
                    if (Advertiser.hasInterstitial()) {
                        final GfStudioInterstitialImageDialog bannerDialog = GfStudioInterstitialImageDialog.newInstance(new GfStudioInterstitialDelegateInterface() {
                            @Override
                            public void onDismiss() {
                                navigateToSummary();
                            }
                        });
                        bannerDialog.interstitial = Advertiser.getInterstitial();
                        bannerDialog.show(MainActivity.mainActivity.getSupportFragmentManager(), "GfStudioInterstitialImage");
                    } else {
                        navigateToSummary();
                    }
                }
            }
        });

        // load the shake animation
        outOfTimeAnimation = AnimationUtils.loadAnimation(MainApplication.getContext(), R.anim.shake);

        // find the city
        if (city == null) {
            // A failed lookup leaves city null, which only skips the analytics event later.
            try {
                city = (new CityRepository()).findCity(cityId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // fetch questions
        if (!Support.isConnected()) {
            // Offline: shows the connectivity message and hides the quiz; onResume checks again
            // each time the fragment resumes.
            toggleErrorLabelVisibility(true, false);
        } else {
            // On the first view the questions come later through onQuizQuestionsWereFetchedEvent;
            // on a rebuilt view the stored pool is used right away.
            if (!questionsFetched) {
                isFetchingQuestions = true;
                (new QuizNetworkManager()).fetchQuestions(cityId);
            } else {
                initQuestions();
            }
        }
        return view;
    }

    private void toggleErrorLabelVisibility(final Boolean shouldShow, final Boolean shouldShowGenericError) {

        String genericErrorMessage = getString(R.string.generic_error_message);
        String significantErrorMessage = getString(R.string.quiz_missing_network_connectivity);

        // A generic message covers a failed fetch or an empty result, the other message covers
        // missing connectivity.
        txtConnectivityError.setText(shouldShowGenericError ? genericErrorMessage : significantErrorMessage);
        txtConnectivityError.setVisibility(shouldShow ? View.VISIBLE : View.GONE);

        // The progress bar is hidden in both cases because loading has ended either way.
        toggleProgressbarVisibility(false);
        toggleUIVisibility(!shouldShow);
    }

    private void toggleUIVisibility(final Boolean shouldShow) {

        quizInfoSection.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        mainScrollView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);

        // setupUI runs whenever a batch is loaded, even when the quiz is being hidden, which
        // rebinds the current question and restarts its countdown.
        if (questions != null && questions.size() > 0) {
            setupUI();
        }
    }

    //endregion Init = == === ==== ===== ====== ======= ======== ========= =========

    //region Private

    private void setupUI() {

        didClickOnSomething = false;

        // populate UI
        txtQuestionsCount.setText((currentQuestionCount + 1) + "/" + questions.size());
        txtQuestion.setText(questions.get(currentQuestionCount).getQuestion());
        btnFirstAnswer.setText(questions.get(currentQuestionCount).getAnswer1());
        btnSecondAnswer.setText(questions.get(currentQuestionCount).getAnswer2());
        btnThirdAnswer.setText(questions.get(currentQuestionCount).getAnswer3());
        correctAnswer = questions.get(currentQuestionCount).getCorrectAnswer();

        txtCountdown.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));

        // Cancels any earlier countdown so that only one timer updates the label and can time out.
        if (timer != null) {
            timer.cancel();
        }
        // Thirty seconds per question, with a tick every second.
        timer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {

                // Prints whole minutes and leftover seconds; 29500 ms gives 0 minutes and 29
                // seconds, so "00:29", and 75000 ms would give "01:15".
                String countdownText = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                txtCountdown.setText(countdownText);
            }

            public void onFinish() {

                txtCountdown.setText("00:00");
                txtCountdown.startAnimation(outOfTimeAnimation);
                txtCountdown.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.solnemex_red));
                // Clears the lock so that the guard in performQuizAnimation lets the timeout
                // through.
                didClickOnSomething = false;
                // 666 matches no answer case, fails every selection <= 3 check and never equals
                // correctAnswer, so no icon is shown and the question counts as wrong.
                performQuizAnimation(666);
            }
        };
        timer.start();
    }

    private void toggleProgressbarVisibility(final Boolean shouldShow) {
        loadingProgressBar.setVisibility(shouldShow ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }

    private void performQuizAnimation(final int selection) {

        // protect from multiple answers
        if (didClickOnSomething == true)
            return;

        didClickOnSomething = true;

        // cancel timer
        timer.cancel();

        // selection is the chosen answer (1-3), or 666 on timeout
        switch (selection) {
            case 1:
                imgFirstAnswerStatus.setImageDrawable(correctAnswer == 1 ? ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_correct_game_answer) : ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_wrong_game_answer));
                imgFirstAnswerStatus.setVisibility(View.VISIBLE);
                break;
            case 2:
                imgSecondAnswerStatus.setImageDrawable(correctAnswer == 2 ? ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_correct_game_answer) : ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_wrong_game_answer));
                imgSecondAnswerStatus.setVisibility(View.VISIBLE);
                break;
            case 3:
                imgThirdAnswerStatus.setImageDrawable(correctAnswer == 3 ? ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_correct_game_answer) : ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_wrong_game_answer));
                imgThirdAnswerStatus.setVisibility(View.VISIBLE);
                break;
        }

        // After a wrong pick the correct button also gets a tick; with correctAnswer 3 and
        // selection 1, the first button shows a cross and the third a tick.
        switch (correctAnswer) {
            case 1:
                if (selection != correctAnswer && selection <= 3) {
                    imgFirstAnswerStatus.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_correct_game_answer));
                    imgFirstAnswerStatus.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (selection != correctAnswer && selection <= 3) {
                    imgSecondAnswerStatus.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_correct_game_answer));
                    imgSecondAnswerStatus.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (selection != correctAnswer && selection <= 3) {
                    imgThirdAnswerStatus.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_correct_game_answer));
                    imgThirdAnswerStatus.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Tallies build up across the batch and are reset only when initQuestions sets up a fresh
        // batch.
        if (selection == correctAnswer) {
            totalCorrectAnswers += 1;
            txtCorrectAnswersCount.setText(String.valueOf(totalCorrectAnswers));
            playSoundFeedback(true);
        } else {
            totalWrongAnswers += 1;
            txtWrongAnswersCount.setText(String.valueOf(totalWrongAnswers));
            playSoundFeedback(false);
        }
        // The continue button stays hidden until the question is resolved and is hidden again by
        // resetUIForNextQuestion.
        bottomButtonContainerLayout.setVisibility(View.VISIBLE);
    }

    private void playSoundFeedback(final Boolean correct) {

        try {
            // Scales playback by the music stream's current level; a level of 9 out of a maximum
            // of 15 plays at 0.6 on both channels.
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volume = actualVolume / maxVolume;
            int loop = 0;
            float rate = 1f;
            // Plays sample id 1 for a correct answer and 2 for a wrong one, at priority 1, with no
            // loop and at normal rate.
            soundPool.play(correct ? 1 : 2, volume, volume, 1, loop, rate);
        } catch (Exception ex) {
            // eat the exception
        }
    }

    private void resetUIForNextQuestion() {

        // No bounds check here, because the continue button calls this only while a later question
        // exists.
        currentQuestionCount += 1;
        bottomButtonContainerLayout.setVisibility(View.GONE);

        Handler handler = new Handler();
        // The 600 ms delay keeps the result icons visible; didClickOnSomething stays true
        // meanwhile, so the answer buttons stay locked until setupUI.
        handler.postDelayed(new Runnable() {
            public void run() {

                imgFirstAnswerStatus.setVisibility(View.GONE);
                imgSecondAnswerStatus.setVisibility(View.GONE);
                imgThirdAnswerStatus.setVisibility(View.GONE);

                setupUI();
            }
        }, 600);
    }

    private void navigateToSummary() {

        GameSummaryFragment gameSummaryFragment = new GameSummaryFragment();
        gameSummaryFragment.totalCorrectAnswers = totalCorrectAnswers;
        gameSummaryFragment.totalWrongAnswers = totalWrongAnswers;

        // Tells the summary that another batch exists only while the pool still holds questions.
        if (remainingQuestions.size() > 0)
            gameSummaryFragment.hasMoreQuestions = true;

        // Set before navigating so that initQuestions treats the rebuilt view as a return from the
        // summary.
        gotToTheSummary = true;

        MainActivity.mainActivity.loadFragment(gameSummaryFragment, true, "GameSummaryFragment");
    }

    //endregion Private

    //region Lifecycle = == === ==== ===== ====== ======= ======== ========= =========

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.quick_home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home shortcut clears the fragment stack, and the item is still passed on to the
        // superclass for its return value.
        if (item.getItemId() == R.id.mnuHomeShortcut) {
            MainActivity.mainActivity.clearFragmentsStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if the same subscriber is registered twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retry path: shows the offline message, or, when online and nothing is fetched or in
        // flight (for example after onStop dropped a pending result), starts a fetch.
        if (!Support.isConnected()) {
            toggleErrorLabelVisibility(true, false);
        } else if (!questionsFetched && !isFetchingQuestions) {
            (new QuizNetworkManager()).fetchQuestions(cityId);
        }

        // advertising
        Advertiser.with(imgBannerContainer).init("view_game");
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        // A result that arrives while unsubscribed is lost, so onResume may fetch again.
        isFetchingQuestions = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {

        // the timer only exists once a question has been shown
        if (timer != null) {
            timer.cancel();
        }

        // release sounds
        try {
            if (soundPool != null) {
                soundPool.release();
            }
        } catch (Exception ex) {
            // eat the exception
        }
        super.onDestroy();
    }

    //endregion Lifecycle = == === ==== ===== ====== ======= ======== ========= =========

    //region Helpers = == === ==== ===== ====== ======= ======== ========= =========

    private void applyRippleEffect(Button... viewsToHover) {

        for (Button button : viewsToHover) {
            // Wraps each button in a MaterialRippleLayout that shows a translucent ripple on touch
            // and hover.
            MaterialRippleLayout.on(button)
                    .rippleColor(Color.parseColor("#00338e"))
                    .rippleAlpha(0.4f)
                    .rippleHover(true)
                    .create();
        }
    }

    private void initQuestions() {

        Boolean backFromSummary = false;

        // A return after the summary is recognised by a previous non-empty batch plus the summary
        // flag; counters are re-armed so the next batch starts its tallies at zero.
        if (questions != null && questions.size() > 0 && gotToTheSummary) {
            backFromSummary = true;
            shouldSetQuestionsCounters = true;
        } else {
            backFromSummary = false;
        }
        questions = new ArrayList<>((5));

        // Takes at most five from the front of the pool; with 12 fetched this gives 5 with 7 left,
        // then 5 with 2 left, then 2 with 0 left. A pool of exactly five goes to the second branch
        // and is taken whole.
        if (remainingQuestions != null && remainingQuestions.size() > 5) {
            for (int i = 0; i < 5; i++) {
                questions.add(remainingQuestions.get(i));
            }
            remainingQuestions.subList(0, 5).clear();
        } else if (remainingQuestions != null) {
            questions.addAll(remainingQuestions);
            remainingQuestions.clear();
        }

        // check if something went wrong
        if (questions != null && questions.size() > 0 && shouldSetQuestionsCounters) {
            // A fresh batch restarts at its first question with zero tallies;
            // toggleErrorLabelVisibility(false, false) shows the quiz and, through
            // toggleUIVisibility, calls setupUI.
            shouldSetQuestionsCounters = false;
            questionsFetched = true;
            currentQuestionCount = 0;
            correctAnswer = 2;
            totalCorrectAnswers = 0;
            totalWrongAnswers = 0;
            toggleErrorLabelVisibility(false, false);
        } else if (backFromSummary) {
            // The pool ran out after a summary, so after 200 ms the app goes back to the game
            // picker.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {

                    MainActivity.mainActivity.goToGamePickerFragment();
                }
            }, 200);
        } else {
            // show error
            toggleErrorLabelVisibility(true, true);
        }

        if (city != null) {
            // Logs the screen view with 2 for a return from the summary and 1 for the first batch.
            FirebaseAnalyticsManager.logQuizScreenView(cityId, backFromSummary ? 2 : 1, city);
        }
    }

    //endregion Helpers = == === ==== ===== ====== ======= ======== ========= =========

    //region Bus events = == === ==== ===== ====== ======= ======== ========= =========

    @Subscribe
    public void onQuizQuestionsWereFetchedEvent(final QuizQuestionsWereFetchedEvent event) {

        // Cleared right away so that onResume may fetch again if this result is then ignored or
        // fails.
        isFetchingQuestions = false;
        // The subscriber runs on the thread that posted the event, so the work is moved to the UI
        // thread before any view is touched.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                // Ignores any result that arrives after a batch has already been set up.
                if (questionsFetched) {
                    return;
                }
                // A failed status shows the generic error message instead of the quiz.
                if (event.getStatus()) {
                    remainingQuestions = event.getQuestions();
                    initQuestions();
                } else {
                    toggleErrorLabelVisibility(true, true);
                }
            }
        });
    }

    //endregion Bus events = == === ==== ===== ====== ======= ======== ========= =========
}
