/*
 * User record used three ways: ORMLite stores it as a row, Gson converts it to and from JSON
 * through jsonify and jsonToUserModel, and callers read it through getters. Values such as id,
 * jwt, trials count, server time and payment status are filled only by deserialization or the few
 * setters. The seven-argument constructor covers the registration fields alone.
 */
package net.solnemex.SolneMex.Models;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The logged-in user as the backend sends it; persisted by ORMLite in the user table and kept as JSON in the
 * preferences. Text fields default to "" since callers compare them and send them back.
 */
@DatabaseTable(tableName = "user")
public class User {

    /**
     * Local key generated by ORMLite; id holds the user's id as the backend sends it.
     */
    @DatabaseField(generatedId = true)
    private int user_id;

    @DatabaseField
    private int id;

    @DatabaseField
    private String first_name = "";

    @DatabaseField
    private String last_name = "";

    @DatabaseField
    private String email = "";

    /**
     * Gson serializes every non-transient field, so jsonify output includes password and jwt as
     * well.
     */
    @DatabaseField
    private String password = "";

    @DatabaseField
    private String gender = "";

    @DatabaseField
    private String lang = "";

    @DatabaseField
    private String country_code = "";

    @DatabaseField
    private String unit = "";

    /**
     * username, avatar and jwt have no default, so they are null until set.
     */
    @DatabaseField
    private String username;

    @DatabaseField
    private String avatar;

    @DatabaseField
    private String jwt;

    @DatabaseField
    private int trials_count;

    @DatabaseField
    private String server_time;

    @DatabaseField
    private int payment_status;

    public User() {
    }

    /**
     * id, jwt and the other backend fields keep their defaults, 0 or null.
     */
    public User(String first_name, String last_name, String email, String password, String gender, String lang, String country_code) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.password = password;
        this.gender = gender;
        this.lang = lang;
        this.country_code = country_code;
    }

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return first_name;
    }

    public String getLastName() {
        return last_name;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getGender() {
        return gender;
    }

    public String getLang() {
        return lang;
    }

    public String getCountryCode() {
        return country_code;
    }

    public String getUnit() {
        return unit;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getTrialsCount() {
        return trials_count;
    }

    public void setTrialsCount(int trials_count) {
        this.trials_count = trials_count;
    }

    public String getServerTime() {
        return server_time;
    }

    public void setServerTime(String server_time) {
        this.server_time = server_time;
    }

    public int getPaymentStatus() {
        return payment_status;
    }

    public void setPaymentStatus(int payment_status) {
        this.payment_status = payment_status;
    }

    public String getJWT() {
        return jwt;
    }

    /**
     * Joins the names with one space and does no trimming: first name "A" and an empty last name
     * give "A " with a trailing space.
     */
    public String getFullName() {
        return first_name + " " + last_name;
    }

    public String jsonify() {
        return new Gson().toJson(this);
    }

    /**
     * Rebuilds a User from a jsonify string; an empty string gives null (no stored user).
     */
    public static User jsonToUserModel(final String json) {
        // Gson runs the no-argument constructor when one exists, so keys missing from the JSON
        // keep the "" defaults instead of becoming null.
        return new Gson().fromJson(json, User.class);
    }
}
