/*
 * ORMLite-mapped country row whose toString yields the name, so an ArrayAdapter built on Country
 * objects shows country names.
 */
package net.solnemex.SolneMex.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A country as the bundled country lists name it in one language.
 */
@DatabaseTable(tableName = "countries")
public class Country {

    /**
     * Generated local key; no getter exposes it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String iso_code;

    @DatabaseField
    private String name;

    @DatabaseField
    private int is_active;

    @DatabaseField
    private String lang;

    public Country() {
    }

    public String getIsoCode() {
        return iso_code;
    }

    public String getName() {
        return name;
    }

    public int getIsActive() {
        return is_active;
    }

    public String getLang() {
        return lang;
    }

    /**
     * The only setter, letting a caller tag a row with a language before storing it.
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    @Override
    public String toString() {
        return name;
    }
}
