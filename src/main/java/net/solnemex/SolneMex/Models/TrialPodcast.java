/*
 * Holds one podcast entry in memory, with ids, language, names, image and audio URLs, size and
 * length strings, int flags and place names; it carries no OrmLite annotations, so nothing here
 * maps it to a table. The full constructor fills every descriptive field at once and a few getters
 * read some of them back, while the downloaded flag is the one value changed afterwards through
 * its setter.
 */
package net.solnemex.SolneMex.Models;

public class TrialPodcast {
    private int id;
    private int location_id;
    private String lang;
    private String code;
    private String name;
    private String description;
    private String image_url;
    private String cover_image_url;
    private String podcast;
    private String podcast_url;
    private String podcast_size;
    private String podcast_length;
    private String podcast_last_modified;
    private int sort;
    private int is_active;
    private int is_social;
    private int is_free;
    private String country;
    private String city;
    private String location;

    /**
     * Starts as false rather than null, so getDownloaded gives false under either constructor
     * until setDownloaded is called.
     */
    private Boolean downloaded = false;

    // ---------- CONSTRUCTOR ----------

    public TrialPodcast() {
    }

    /**
     * Copies each argument into the field of the same name; the no-arg constructor instead leaves
     * the ints at 0 and the strings at null.
     */
    public TrialPodcast(int id, int location_id, String lang, String code, String name,
                   String description, String image_url, String cover_image_url,
                   String podcast, String podcast_url, String podcast_size,
                   String podcast_length, String podcast_last_modified,
                   int sort, int is_active, int is_social, int is_free,
                   String country, String city, String location) {
        this.id = id;
        this.location_id = location_id;
        this.lang = lang;
        this.code = code;
        this.name = name;
        this.description = description;
        this.image_url = image_url;
        this.cover_image_url = cover_image_url;
        this.podcast = podcast;
        this.podcast_url = podcast_url;
        this.podcast_size = podcast_size;
        this.podcast_length = podcast_length;
        this.podcast_last_modified = podcast_last_modified;
        this.sort = sort;
        this.is_active = is_active;
        this.is_social = is_social;
        this.is_free = is_free;
        this.country = country;
        this.city = city;
        this.location = location;
    }

    // ---------- METHODS ----------

    public int getId() {
        return id;
    }
    public String getImageUrl() {
        return image_url;
    }

    public String getName() {
        return name;
    }
    public String getCity() {
        return city;
    }
    public String getLocation() {
        return location;
    }

    public String getPodcastUrl() {
        return podcast_url;
    }

    public void setDownloaded(Boolean downloaded) {
        this.downloaded = downloaded;
    }
    public Boolean getDownloaded() {
        return downloaded;
    }
}
