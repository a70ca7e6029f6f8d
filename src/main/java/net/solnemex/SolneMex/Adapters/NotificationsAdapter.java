/*
 * Lists notifications with their title, description, creation time and an unread marker. Each
 * item's view type is its position, so RecyclerView builds a separate holder per position. That
 * holder fills itself in its constructor from the notification at that index, and onBindViewHolder
 * does nothing. Read state comes from a repository lookup by notification id, made once when the
 * holder is built. Tapping an item opens a details fragment carrying that notification.
 */
package net.solnemex.SolneMex.Adapters;

import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Fragments.Notifications.NotificationDetailsFragment;
import net.solnemex.SolneMex.Models.SolneMexNotification;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.NotificationReadRepository;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //region -- Private members
    private List<SolneMexNotification> notificationsList;
    //endregion

    //region -- Constructors
    public NotificationsAdapter(List<SolneMexNotification> notificationsList) {
        // The list may be null; getItemCount then reports zero items.
        this.notificationsList = notificationsList;
    }
    //endregion

    //region -- Public methods
    @Override
    public int getItemCount() {
        return this.notificationsList != null ? this.notificationsList.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        // Because getItemViewType returns the position, viewType indexes the list directly: item 3
        // gets view type 3 and the notification at index 3.
        return new NotificationItem(view, this.notificationsList.get(viewType), viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // A unique type per position matters because RecyclerView only reuses a holder for the
        // same view type, so a holder is never handed another position's notification.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }
    //endregion

    //region -- NotificationItem
    /**
     * View holder for a single notification.
     */
    private static class NotificationItem extends RecyclerView.ViewHolder {

        //region -- Child views
        LinearLayout notificationContainer;
        ImageView typeImage;
        TextView txtDate;
        TextView txtTitle;
        TextView txtDescription;
        //endregion

        public NotificationItem(@NonNull View itemView, final SolneMexNotification notification, int position) {
            super(itemView);

            this.notificationContainer = itemView.findViewById(R.id.notificationContainer);
            this.typeImage = itemView.findViewById(R.id.unreadNotificationImageView);
            this.txtDate = itemView.findViewById(R.id.txtNotificationDate);
            this.txtTitle = itemView.findViewById(R.id.txtNotificationTitle);
            this.txtDescription = itemView.findViewById(R.id.txtNotificationDescription);

            this.txtTitle.setText(notification.getTitle());
            this.txtDescription.setText(notification.getDescription());

            // Today's notifications show only the time, older ones date and time
            DateFormat dateFormat = DateUtils.isToday(notification.getCreatedAt().getTime()) ?
                    DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()) : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
            this.txtDate.setText(dateFormat.format(notification.getCreatedAt()));

            NotificationReadRepository notificationReadRepository = new NotificationReadRepository();

            // No read record for the id means unread: bold title and visible marker. Read items
            // use a normal title and an INVISIBLE marker, which still keeps its space in the
            // layout.
            if (!notificationReadRepository.exists(notification.getId())) {
                // Passing the current typeface keeps its font family and changes only the style.
                this.txtTitle.setTypeface(this.txtTitle.getTypeface(), Typeface.BOLD);
                this.typeImage.setVisibility(View.VISIBLE);
            } else {
                this.txtTitle.setTypeface(this.txtTitle.getTypeface(), Typeface.NORMAL);
                this.typeImage.setVisibility(View.INVISIBLE);
            }

            this.notificationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationDetailsFragment notificationDetailsFragment = new NotificationDetailsFragment();
                    // The notification is set on the fragment's field before the fragment is
                    // loaded.
                    notificationDetailsFragment.notification = notification;
                    MainActivity.mainActivity.loadFragment(notificationDetailsFragment, true, "NotificationDetailsFragment");
                }
            });
        }
    }
    //endregion
}
