/*
 * Checks the typed email locally, then starts a reset request through UserNetworkManager with the
 * current language and waits for the answer on the EventBus. The button shows its loading state
 * from the click until ForgotPasswordWasCompletedEvent arrives on the main thread. The event's
 * message word becomes a localized text and is shown in a toast. On success the screen closes; on
 * failure the button resets so the user can try again. The subscription lives only between onStart
 * and onStop.
 */
package net.solnemex.SolneMex.Activities;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rengwuxian.materialedittext.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import net.solnemex.SolneMex.Events.User.ForgotPasswordWasCompletedEvent;
import net.solnemex.SolneMex.Libraries.LoadingButton;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;
import net.solnemex.SolneMex.Utils.Network.UserNetworkManager;

/**
 * Asks the backend to send a password reset to the given email and shows its answer.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    private MaterialEditText txtEmail;
    private LoadingButton btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        txtEmail = findViewById(R.id.txtEmail);
        btnSubmit = findViewById(R.id.btnSubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = txtEmail.getText().toString().trim();
                // An email that fails the check shakes the field and shows a toast. No request is
                // sent and the button stays as it was.
                if (!Support.validateEmail(email)) {
                    txtEmail.startAnimation(AnimationUtils.loadAnimation(ForgotPasswordActivity.this, R.anim.shake));
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.email_validation_failure), Toast.LENGTH_LONG).show();
                    return;
                }
                btnSubmit.startLoading();
                new UserNetworkManager().forgotPassword(email, LocaleHelper.getLanguage(ForgotPasswordActivity.this));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // An answer that arrives while the screen is stopped is not delivered to this subscriber.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForgotPasswordWasCompletedEvent(ForgotPasswordWasCompletedEvent event) {
        String message = event.getMessage();
        // Null and "server_error" both become the generic server error text, and
        // "reset_successful" becomes the success text. Any other message is shown exactly as the
        // server sent it.
        if (message == null || message.equals("server_error")) {
            message = getString(R.string.server_error);
        } else if (message.equals("reset_successful")) {
            message = getString(R.string.forgot_password_success);
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        // The outcome depends only on the event's success flag, not on the message. A success with
        // any message word still closes the screen.
        if (event.getSuccess()) {
            btnSubmit.loadingSuccessful();
            finish();
        } else {
            btnSubmit.reset();
        }
    }
}
