package net.solnemex.SolneMex.Host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lets the tests and the start begin behind the billing key check: Checkout asserts a non-empty public
 * key while MainApplication builds its Billing object, and that key is emptied and stays so. Only this
 * assertion is passed; Checkout still verifies every purchase against the empty key and refuses it.
 */
@Implements(className = "org.solovyev.android.checkout.Check", isInAndroidSdk = false)
public class ShadowCheck {

    @Implementation
    protected static void isNotEmpty(String s) {
    }
}
