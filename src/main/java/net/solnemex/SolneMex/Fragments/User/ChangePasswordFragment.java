/*
 * Checks the three password fields locally in a fixed order. Only when all pass does it disable
 * the button and send the old and new passwords, with the current language, through
 * UserNetworkManager. The answer arrives as ChangePasswordWasCompletedEvent on the main thread
 * while the fragment is started. It re-enables the button, then either confirms and pops the back
 * stack or shows the server's reason. Answer messages go through Boast, so a newer one replaces
 * the one still on screen.
 */
package net.solnemex.SolneMex.Fragments.User;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import net.solnemex.SolneMex.Events.User.ChangePasswordWasCompletedEvent;
import net.solnemex.SolneMex.Libraries.Boast;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;
import net.solnemex.SolneMex.Utils.Network.UserNetworkManager;

/**
 * Changes the password: the old one, the new one (6 to 20 characters, as at registration) and its
 * confirmation go to the backend, and its answer is shown.
 */
public class ChangePasswordFragment extends Fragment {

    private EditText txtOldPassword;
    private EditText txtPassword;
    private EditText txtPasswordConfirmation;
    private Button btnSubmit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        Support.notifyBugsnag("ChangePasswordFragment", "ChangePasswordFragment loaded");

        txtOldPassword = view.findViewById(R.id.txtOldPassword);
        txtPassword = view.findViewById(R.id.txtPassword);
        txtPasswordConfirmation = view.findViewById(R.id.txtPasswordConfirmation);
        btnSubmit = view.findViewById(R.id.btnSubmit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateFields()) {
                    // The button stays disabled until the answer event arrives, so repeated taps
                    // cannot send duplicate requests.
                    btnSubmit.setEnabled(false);
                    // The confirmation field is checked only locally and is never sent.
                    new UserNetworkManager().changePassword(txtOldPassword.getText().toString(), txtPassword.getText().toString(),
                            LocaleHelper.getLanguage(getContext()));
                }
            }
        });
        return view;
    }

    private Boolean validateFields() {
        String password = txtPassword.getText().toString();
        EditText wrong = null;
        // The 0 is never shown. It is read only when wrong is set, and every branch that sets
        // wrong also sets a real string.
        int message = 0;
        // The checks run in order and stop at the first failure, so one field shakes and one
        // message shows. Example: a new password of 4 characters with a wrong confirmation reports
        // only the minimum-length rule. The old password is checked only for being empty.
        if (txtOldPassword.getText().toString().equals("")) {
            wrong = txtOldPassword;
            message = R.string.password_validation_failure_empty;
        } else if (password.equals("")) {
            wrong = txtPassword;
            message = R.string.password_validation_failure_empty;
        } else if (password.length() < 6) {
            wrong = txtPassword;
            message = R.string.password_validation_failure_min;
        } else if (password.length() > 20) {
            wrong = txtPassword;
            message = R.string.password_validation_failure_max;
        } else if (!txtPasswordConfirmation.getText().toString().equals(password)) {
            wrong = txtPasswordConfirmation;
            message = R.string.password_validation_failure_confirmation;
        }
        if (wrong == null) {
            return true;
        }
        // The failing field shakes, and its message is shown through a plain Toast rather than
        // Boast.
        wrong.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
        Toast.makeText(getContext(), getString(message), Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // An answer that arrives while the fragment is stopped is not delivered to this
        // subscriber.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangePasswordWasCompletedEvent(ChangePasswordWasCompletedEvent event) {
        btnSubmit.setEnabled(true);
        if (event.getSuccess()) {
            Boast.makeText(getContext(), getString(R.string.update_completed), Toast.LENGTH_LONG).show();
            // Leaves the screen by popping the parent fragment manager's back stack.
            getParentFragmentManager().popBackStack();
            return;
        }
        String reason = event.getReason();
        // Null, empty and "server_error" reasons all become the generic server error text. Any
        // other reason is shown word for word.
        Boast.makeText(getContext(), reason == null || reason.equals("") || reason.equals("server_error") ? getString(R.string.server_error) : reason,
                Toast.LENGTH_LONG).show();
    }
}
