package net.solnemex.SolneMex.Mappings;

/**
 * One suggestion of the Musement suggest API: its type ("city", "venue" or an event), title and page.
 */
public class MusementSuggestResponse {
    private String suggest_type = "";
    private String title;
    private String url;

    public String getSuggestType() {
        return suggest_type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
