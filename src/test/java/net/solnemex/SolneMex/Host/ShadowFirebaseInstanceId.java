package net.solnemex.SolneMex.Host;

import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Stand-in for the push registration service, which cannot be reached here: on a device Firebase gets
 * the installation's push token from Google's servers; here each installation gets a token of its own.
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    private final String token = UUID.randomUUID().toString();

    @Implementation
    protected String getToken() {
        return token;
    }
}
