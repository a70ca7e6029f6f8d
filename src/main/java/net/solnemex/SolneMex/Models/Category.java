/*
 * ORMLite-mapped category row with getters only, so its values come from deserialization or the
 * database.
 */
package net.solnemex.SolneMex.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A category of locations; persisted by ORMLite in the categories table.
 */
@DatabaseTable(tableName = "categories")
public class Category {

    /**
     * Local key generated by ORMLite. The record's own id lives separately in id, and rows also
     * differ by lang.
     */
    @DatabaseField(generatedId = true)
    private int category_id;

    @DatabaseField
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String lang;

    /**
     * Activity flag stored as an int rather than a boolean.
     */
    @DatabaseField
    private int is_active;

    public Category() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLang() {
        return lang;
    }

    public int getIsActive() {
        return is_active;
    }
}
