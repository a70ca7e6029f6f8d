/*
 * Maps one like, made of a user id, podcast id and language, to a row of podcast_likes through
 * OrmLite, with like_id generated on insert.
 */
package net.solnemex.SolneMex.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "podcast_likes")
public class UserLike {
    @DatabaseField(generatedId = true)
    private int like_id;

    @DatabaseField
    private int user_id;

    @DatabaseField
    private int podcast_id;

    @DatabaseField
    private String lang;

    // ---------- CONSTRUCTOR ----------

    public UserLike() {
        // ORMLite needs a no-arg constructor
    }

    /**
     * Leaves like_id at 0 so that OrmLite assigns the generated id on create.
     */
    public UserLike(int user_id, int podcast_id, String lang) {
        this.user_id = user_id;
        this.podcast_id = podcast_id;
        this.lang = lang;
    }

}
