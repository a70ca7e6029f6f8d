package net.solnemex.SolneMex.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per downloaded podcast for a user. The table name must stay podcast_user to read rows
 * already stored.
 */
@DatabaseTable(tableName = "podcast_user")
public class UserDownload {
    /**
     * The constructors never set this. ORMLite assigns it when the row is created.
     */
    @DatabaseField(generatedId = true)
    private int download_id;

    @DatabaseField
    private int user_id;

    @DatabaseField
    private int podcast_id;

    @DatabaseField
    private String podcast_name;

    @DatabaseField
    private String lang;

    /**
     * Kept as an int flag, the same as TrialPodcast's is_social.
     */
    @DatabaseField
    private int is_social;

    /**
     * Stored as text, the same type as the podcast's own podcast_last_modified. No date parsing
     * happens here.
     */
    @DatabaseField
    private String podcast_last_modified;

    // ---------- CONSTRUCTOR ----------

    public UserDownload() {
        // ORMLite needs a no-arg constructor
    }

    public UserDownload(int user_id, int podcast_id, String podcast_name, String lang, int is_social, String podcast_last_modified) {
        this.user_id = user_id;
        this.podcast_id = podcast_id;
        this.podcast_name = podcast_name;
        this.lang = lang;
        this.is_social = is_social;
        this.podcast_last_modified = podcast_last_modified;
    }

    // ---------- METHODS ----------

    /**
     * Get the user id
     * @return  Returns the user id int value
     */
    public int getUserId() { return user_id; }
    /**
     * Set new user id
     * @param   user_id     The user id int value to set
     */
    public void setUserId(int user_id) { this.user_id = user_id; }

    /**
     * Get downloaded podcast id
     * @return  Returns the podcast id int value
     */
    public int getPodcastId() { return podcast_id; }
    /**
     * Set downloaded podcast id
     * @param   podcast_id  The podcast id int value to set
     */
    public void setPodcastId(int podcast_id) {
        this.podcast_id = podcast_id;
    }

    /**
     * Get podcast name
     * @return  Returns the podcast name string value
     */
    public String getPodcastName() {
        return podcast_name;
    }
    /**
     * Set podcast name
     * @param   podcast_name    The podcast name string value to set
     */
    public void setPodcastName(String podcast_name) {
        this.podcast_name = podcast_name;
    }
}
