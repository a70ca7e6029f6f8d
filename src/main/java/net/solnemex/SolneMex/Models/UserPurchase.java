/*
 * Stores one purchase as an OrmLite row, stamped at construction with the current user id and app
 * language, and tracks whether it was reported to the server and whether it is a subscription. The
 * constructor reads the user and locale from application singletons, the getters expose the order
 * data, and getTime turns the stored millisecond time into a date string.
 */
package net.solnemex.SolneMex.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

@DatabaseTable(tableName = "user_purchases")
public class UserPurchase {
    @DatabaseField(generatedId = true)
    private int purchase_id;

    @DatabaseField
    private int user_id;

    @DatabaseField
    private String lang;

    @DatabaseField
    private String data;

    @DatabaseField
    private String order_id;

    @DatabaseField
    private int city_id;

    @DatabaseField
    private String token;

    @DatabaseField
    private long time;

    @DatabaseField
    private int duration;

    @DatabaseField
    private Boolean notified_to_server;

    @DatabaseField
    private Boolean is_subscription;

    // ---------- CONSTRUCTOR ----------

    public UserPurchase() {
        // ORMLite needs a no-arg constructor
    }

    public UserPurchase(String data, String order_id, int city_id, String token, long time, int duration) {
        // Any exception while reading the stored user leaves user_id at 0 instead of failing the
        // constructor.
        try {
            this.user_id = PreferencesManager.getInstance().getUser().getId();
        } catch (Exception E){
            this.user_id = 0;
        }
        this.lang = LocaleHelper.getLanguage(MainApplication.getContext());

        this.data = data;
        this.order_id = order_id;
        this.city_id = city_id;
        this.token = token;
        this.time = time;
        this.duration = duration;

        // New purchases start unreported; is_subscription is not set here and stays null until
        // setIsSubscription runs.
        this.notified_to_server = false;
    }

    // ---------- METHODS ----------

    public String getData() {
        return data;
    }

    public String getOrderId() {
        return order_id;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Formats in the default time zone, so a time of 0 gives "1970-01-01" where that zone is UTC.
     */
    public String getTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        return simpleDateFormat.format(new Date(this.time));
    }

    public long getTimestamp() {
        return time;
    }

    public String getToken() {
        return token;
    }

    public void setNotifiedToServer(Boolean notifiedToServer) {
        this.notified_to_server = notifiedToServer;
    }

    public void setIsSubscription(Boolean isSubscription) {
        this.is_subscription = isSubscription;
    }
    /**
     * Treats a null column, as the constructor leaves it, as false.
     */
    public Boolean isSubscription() {
        if (this.is_subscription != null) {
            return this.is_subscription;
        }

        return false;
    }
}
