/*
 * Shows one notification's title, description and creation date, and records that the current user
 * has read it. The caller sets the public notification field after newInstance. On recreation,
 * onCreate restores the field from the saved state, which onSaveInstanceState writes under the
 * same "notification" key. Each onCreateView builds a NotificationRead from the notification id
 * and the user id held by PreferencesManager and passes it to NotificationReadRepository. onResume
 * reports the screen and the notification title to analytics.
 */
package net.solnemex.SolneMex.Fragments.Notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.util.Locale;

import net.solnemex.SolneMex.Models.SolneMexNotification;
import net.solnemex.SolneMex.Models.NotificationRead;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.NotificationReadRepository;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;

public class NotificationDetailsFragment extends Fragment {

    /**
     * Must be assigned by the caller before the view is created, because onCreateView and onResume
     * read it directly. newInstance leaves it null; onSaveInstanceState keeps it for a recreated
     * fragment.
     */
    public SolneMexNotification notification;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs only when the fragment is recreated. The cast expects the object that
            // onSaveInstanceState stored under this key.
            notification = (SolneMexNotification) savedInstanceState.getSerializable("notification");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // putSerializable takes a Serializable, so SolneMexNotification must implement it for this
        // to compile.
        outState.putSerializable("notification", notification);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notification_details,
                container, false);

        TextView txtNotificationTitle = view.findViewById(R.id.txtNotificationTitle);
        TextView txtNotificationDate = view.findViewById(R.id.txtNotificationDate);
        TextView txtNotificationDescription = view.findViewById(R.id.txtNotificationDescription);

        // Dereferences notification directly, so the field has to be set before the view is first
        // created.
        txtNotificationTitle.setText(notification.getTitle());
        txtNotificationDescription.setText(notification.getDescription());

        // Medium style for the date and short style for the time, in the device locale, so the
        // wording and order change with the locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        txtNotificationDate.setText(dateFormat.format(notification.getCreatedAt()));

        // Mark the notification as read for the current user
        NotificationRead notificationRead = new NotificationRead(notification.getId(), PreferencesManager.getInstance().getUser().getId());
        // This runs whenever the view is rebuilt, for example on returning from the back stack, so
        // createNotificationRead is called again each time.
        NotificationReadRepository readRepository = new NotificationReadRepository();
        readRepository.createNotificationRead(notificationRead);

        return view;
    }

    public static NotificationDetailsFragment newInstance() {
        return new NotificationDetailsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        Support.notifyScreenToFirebase("notification_details");
        // The title is read here as well, so notification must still be non-null when the fragment
        // resumes.
        Support.notifyTUNEContentView("Notification details", notification.getTitle());
    }
}
