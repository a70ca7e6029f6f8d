package net.solnemex.SolneMex.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rengwuxian.materialedittext.MaterialEditText;

import net.solnemex.SolneMex.Host.AppTestCase;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Utils.Application.MainApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void opensOnTheRealApplicationWithItsEmailField() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MaterialEditText email = activity.findViewById(R.id.txtEmail);
        email.setText("guide@example.org");
        assertEquals("guide@example.org", email.getText().toString());
    }
}
