/*
 * Calls the app's network managers against the backend replacement. For login, registration and
 * user details it waits with await for the event each call posts; sync is checked as soon as it
 * returns. The tests then compare the server's own refusal messages, the stored token and the rows
 * the sync writes.
 */
package net.solnemex.SolneMex.Utils.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import net.solnemex.SolneMex.Events.Authentication.LoginWasCompletedEvent;
import net.solnemex.SolneMex.Events.Authentication.RegistrationWasCompletedEvent;
import net.solnemex.SolneMex.Events.Authentication.UnauthorizedResponseReceivedEvent;
import net.solnemex.SolneMex.Host.AppTestCase;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Repositories.CityRepository;
import net.solnemex.SolneMex.Repositories.UserRepository;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;

import org.junit.Test;

import java.util.List;

/**
 * The app's network managers against the backend replacement, for the rules the jobs rest on.
 */
public class BackendReplacementTest extends AppTestCase {

    @Test
    public void loginGivesTheServersMessageForAWrongPasswordAndATokenForTheRightOne() {
        AuthenticationNetworkManager authentication = new AuthenticationNetworkManager();
        // The demo account with a wrong password must give the server's refusal text as the
        // event's reason, not a generic failure.
        authentication.login("demo@example.org", "wrong-one", "en");
        LoginWasCompletedEvent refused = await(LoginWasCompletedEvent.class);
        assertFalse(refused.getSuccess());
        assertEquals("These credentials do not match our records.", refused.getReason());

        // The right password must succeed, fill in the user's username and leave a non-empty token
        // in the preferences.
        authentication.login("demo@example.org", "secret1", "en");
        LoginWasCompletedEvent accepted = await(LoginWasCompletedEvent.class);
        assertTrue(accepted.getSuccess());
        assertEquals("demo", accepted.getUser().getUsername());
        assertFalse(PreferencesManager.getInstance().getToken().isEmpty());

        // a token the server does not know asks for the logout
        PreferencesManager.getInstance().storeToken("forgotten");
        // No session has this token, so the server answers 401, and the app must turn that into
        // the unauthorized event.
        new UserNetworkManager().fetchUserDetails();
        await(UnauthorizedResponseReceivedEvent.class);
    }

    @Test
    public void registrationRefusesATakenEmailWithTheServersMessage() {
        // An address that is already taken is refused with the server's message; a fresh address
        // then registers successfully.
        new AuthenticationNetworkManager().register(new User("", "", "demo@example.org", "secret1", "", "en", ""));
        RegistrationWasCompletedEvent refused = await(RegistrationWasCompletedEvent.class);
        assertFalse(refused.getSuccess());
        assertEquals("The email has already been taken.", refused.getReason());

        new AuthenticationNetworkManager().register(new User("", "", "new.visitor@example.org", "secret1", "", "en", ""));
        assertTrue(await(RegistrationWasCompletedEvent.class).getSuccess());
    }

    @Test
    public void aFeedAskedWithLastUpdateBringsOnlyWhatChangedAfterIt() {
        // The last sync time is kept per user id, here 1000, and the calls below read and write it
        // under that id.
        User user = new Gson().fromJson("{\"id\":1000,\"email\":\"demo@example.org\"}", User.class);
        PreferencesManager.getInstance().storeUser(user);
        new UserRepository().createUser(user);
        PreferencesManager.getInstance().setAppNeedsInitialSetup(false);

        new SyncronizerNetworkManager().sync("en");
        // The first sync gets all three cities of the data and leaves a last sync time behind.
        assertEquals(3, new CityRepository().getAllCities().size());
        assertFalse(new UserRepository().getLastSyncTime(1000).isEmpty());

        // The table is emptied and the cut-off set to a fixed time. The server keeps only items
        // whose updated_at sorts after last_update, so the second sync brings back a single city,
        // Venice.
        new CityRepository().truncateTable();
        new UserRepository().setLastSyncTime(1000, "2026-02-15 00:00:00");
        new SyncronizerNetworkManager().sync("en");
        List<City> changed = new CityRepository().getAllCities();
        assertEquals(1, changed.size());
        assertEquals("Venice", changed.get(0).getName());
    }
}
