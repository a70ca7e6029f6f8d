/*
 * Records, as a row in the OrmLite notification_read table, that a given user has read a given
 * notification. The generated id is the row key, and the notification and user pair can be set
 * only through the constructor.
 */
package net.solnemex.SolneMex.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "notification_read")
public class NotificationRead {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int notification_id;

    @DatabaseField
    private int user_id;

    public NotificationRead() {
    }

    public NotificationRead(int notification_id, int user_id) {
        this.notification_id = notification_id;
        this.user_id = user_id;
    }

    public int getNotificationId() {
        return notification_id;
    }

    public int getUserId() {
        return user_id;
    }
}
