/*
 * Lists the notifications kept in the local repository, first asking the network layer to refresh
 * them once if the device is connected. fetchNotifications either starts
 * ApplicationNetworkManager.fetchNotifications or reads SolneMexNotificationRepository straight
 * away. The network path finishes when a NotificationsWereFetchedEvent reaches the subscriber,
 * which sets alreadyFetched and then reads the repository on the UI thread. The fragment is
 * registered on the default EventBus only between onStart and onStop. fetchNotificationsFromDB
 * chooses between the list and the empty message and then hides the progress bar.
 */
package net.solnemex.SolneMex.Fragments.Notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Adapters.NotificationsAdapter;
import net.solnemex.SolneMex.Events.Application.NotificationsWereFetchedEvent;
import net.solnemex.SolneMex.Models.SolneMexNotification;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.SolneMexNotificationRepository;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Network.ApplicationNetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NotificationsFragment extends Fragment {

    private ProgressBar notificationsFragmentProgressBar;
    private TextView txtZeroNotifications;

    private RecyclerView notificationsRecyclerView;
    private LinearLayoutManager recyclerViewLayoutManager;

    private NotificationsAdapter notificationsAdapter;
    private List<SolneMexNotification> notificationsList;

    /**
     * Only the event handler sets this. Once it is true, any later fetchNotifications call on this
     * instance reads the repository and skips the network request.
     */
    private Boolean alreadyFetched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notifications,
                container, false);

        Support.notifyBugsnag("NotificationsFragment", "NotificationsFragment loaded");

        notificationsFragmentProgressBar = view.findViewById(R.id.notificationsFragmentProgressBar);
        txtZeroNotifications = view.findViewById(R.id.txtZeroNotifications);
        notificationsRecyclerView = view.findViewById(R.id.notificationsRecyclerView);
        notificationsRecyclerView.setHasFixedSize(true);

        notificationsRecyclerView.setNestedScrollingEnabled(false);
        // The context comes from the static MainActivity.mainActivity, not from this fragment's
        // own activity.
        recyclerViewLayoutManager = new LinearLayoutManager(MainActivity.mainActivity);
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        notificationsRecyclerView.setLayoutManager(recyclerViewLayoutManager);

        this.fetchNotifications();

        return view;
    }

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    private void fetchNotifications() {
        // If not connected, we will fetch them from cache
        if (Support.isConnected() && !alreadyFetched) {
            // On this path nothing is filled in yet. The list and the progress bar change only
            // when the fetched event arrives and the repository is read.
            ApplicationNetworkManager networkManager = new ApplicationNetworkManager();
            networkManager.fetchNotifications();
        } else {
            fetchNotificationsFromDB();
        }

    }

    private void fetchNotificationsFromDB() {
        SolneMexNotificationRepository repository = new SolneMexNotificationRepository();
        // Reads the whole stored list on every call.
        notificationsList = repository.getAllNotifications();

        // Example: with three stored notifications, the empty message is hidden, the list is shown
        // and a new adapter is attached. With zero notifications or null, only the empty message
        // is made visible, and the list's visibility is left as it was.
        if (notificationsList != null && notificationsList.size() != 0) {

            this.txtZeroNotifications.setVisibility(View.GONE);
            this.notificationsRecyclerView.setVisibility(View.VISIBLE);

            // Each call creates a new adapter that replaces the previous one, for example when the
            // event arrives after an earlier cached read.
            this.notificationsAdapter = new NotificationsAdapter(notificationsList);
            this.notificationsRecyclerView.setAdapter(this.notificationsAdapter);
            notificationsAdapter.notifyDataSetChanged();

        } else {
            this.txtZeroNotifications.setVisibility(View.VISIBLE);
        }

        // Runs after both branches, so the progress bar is hidden whether or not anything was
        // found.
        this.toggleProgressBarVisibility(false);
    }

    /**
     * Within this class it is only ever called with false.
     */
    private void toggleProgressBarVisibility(Boolean isVisible) {
        if (isVisible) {
            this.notificationsFragmentProgressBar.setVisibility(View.VISIBLE);
        } else {
            this.notificationsFragmentProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // This is where we register to the event bus
        // so we can receive notifications when they
        // have been fetched
        if (!EventBus.getDefault().isRegistered(this)) {
            // The isRegistered guard prevents a second registration, which EventBus rejects with
            // an exception.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        Support.notifyScreenToFirebase("notifications");
        Support.notifyTUNEContentView("Notifications", null);
    }

    @Subscribe
    public void onNotificationsWereFetchedEvent(NotificationsWereFetchedEvent event) {
        // With the default thread mode the subscriber runs on the posting thread, so the view work
        // is moved to the UI thread.
        MainActivity.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // This is set before the read, so any later fetchNotifications on this instance
                // goes straight to the repository.
                alreadyFetched = true;
                fetchNotificationsFromDB();
            }
        });
    }
}
