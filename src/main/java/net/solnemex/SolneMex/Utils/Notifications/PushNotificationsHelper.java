package net.solnemex.SolneMex.Utils.Notifications;

import com.google.firebase.iid.FirebaseInstanceId;

import net.solnemex.SolneMex.Utils.Debugging.Logger;

/**
 * Push registration of this device (Firebase Cloud Messaging).
 */
public class PushNotificationsHelper {

    /**
     * Drops this device's push token, so that no push for the logged-out user reaches it. The
     * Firebase call blocks, so it runs off the main thread.
     */
    public static void unregisterForNotifications() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (Exception e) {
                    Logger.debug("PushNotificationsHelper: unable to delete the push registration.");
                }
            }
        }).start();
    }
}
