package net.solnemex.SolneMex.Models;

/**
 * A language the content can be in: its code and its name.
 */
public class LanguageEntry {

    private String code;

    private String name;

    public LanguageEntry() {
    }

    public LanguageEntry(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
