/*
 * Persists a notification in the OrmLite notifications table, with a generated notification_id as
 * the local key kept separate from id, and supports Java serialization. Values are set only by the
 * constructor or by OrmLite when it loads a row. Getters expose the id, title, description, active
 * flag and creation date, while os and type are stored without a getter in this class.
 */
package net.solnemex.SolneMex.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "notifications")
public class SolneMexNotification implements Serializable {

    @DatabaseField(generatedId = true)
    private int notification_id;

    @DatabaseField
    private int id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String description;

    @DatabaseField
    private String os;

    @DatabaseField
    private String type;

    @DatabaseField
    private int is_active;

    @DatabaseField
    private Date created_at;

    public SolneMexNotification() {
    }

    public SolneMexNotification(int id, String title, String description, String os, String type, int is_active, Date created_at) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.os = os;
        this.type = type;
        this.is_active = is_active;
        this.created_at = created_at;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIsActive() {
        return is_active;
    }

    public Date getCreatedAt() {
        return created_at;
    }
}
