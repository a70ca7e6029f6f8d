/*
 * ORMLite row pairing a user_id with a language; lang is the only field that can change after
 * construction.
 */
package net.solnemex.SolneMex.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The user's settings kept on this device: the content language chosen for the user.
 */
@DatabaseTable(tableName = "user_settings")
public class UserSettings {

    /**
     * Generated row key, separate from user_id and not exposed by a getter.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private int user_id;

    @DatabaseField
    private String lang;

    public UserSettings() {
    }

    /**
     * Used to create a row; the no-argument constructor serves ORMLite.
     */
    public UserSettings(int user_id, String lang) {
        this.user_id = user_id;
        this.lang = lang;
    }

    public int getUserId() {
        return user_id;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
