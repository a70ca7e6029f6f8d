/*
 * Carries an int position and a liked flag, both fixed in the constructor.
 */
package net.solnemex.SolneMex.Events.Podcast;

public class RequestToggleLikeEvent {
    private int position;

    /**
     * Boxed, so unlike the position this flag may be null.
     */
    private Boolean liked;

    public RequestToggleLikeEvent(int position, Boolean liked) {
        this.position = position;
        this.liked = liked;
    }

    public int getPosition() {
        return position;
    }

    public Boolean getLiked() {
        return liked;
    }
}
