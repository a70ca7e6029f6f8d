package net.solnemex.SolneMex.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A setting the backend sends to the app (key and value).
 */
@DatabaseTable(tableName = "application_settings")
public class ApplicationSettings {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String key;

    @DatabaseField
    private String value;

    public ApplicationSettings() {
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
