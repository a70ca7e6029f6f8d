package net.solnemex.SolneMex.Host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.mikepenz.materialdrawer.Drawer;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.R;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The main screen as a logged-in user reaches it from the launcher, and the ways a user acts on it.
 */
public abstract class MainScreenTestCase extends AppTestCase {

    protected MainActivity main;

    /** The demo user logged in, the content synced, the main screen opened from the launcher. */
    protected MainActivity openMain() {
        signInAndSync();
        main = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** The screen in the main container, once the app's clock has run on. */
    protected Fragment shown() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** A tap on the drawer's item. */
    protected void drawer(long item) {
        Drawer drawer = ReflectionHelpers.getField(main, "menuDrawer");
        drawer.setSelection(item, true);
    }

    protected static void type(View screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The activity the main screen started for the request code. */
    protected Intent startedFor(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        while (started.requestCode != requestCode) {
            started = shadowOf(main).getNextStartedActivityForResult();
        }
        return started.intent;
    }
}
