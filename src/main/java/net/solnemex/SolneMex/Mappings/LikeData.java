package net.solnemex.SolneMex.Mappings;

/**
 * Likes of one podcast (id) as the likes routes return them.
 */
public class LikeData {
    private int id;
    private int like_count;
    private Boolean user_has_like;
    private float rating;

    public int getId() {
        return id;
    }

    public int getLikeCount() {
        return like_count;
    }

    public Boolean getUserHasLike() {
        return user_has_like;
    }

    public float getRating() {
        return rating;
    }
}
