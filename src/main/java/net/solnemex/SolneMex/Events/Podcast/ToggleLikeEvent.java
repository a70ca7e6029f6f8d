/*
 * Pairs a status set in the constructor with a likes count that stays 0 until setLikesCount runs;
 * the count is the only mutable field.
 */
package net.solnemex.SolneMex.Events.Podcast;

public class ToggleLikeEvent {

    private int likesCount;

    private Boolean status;

    public ToggleLikeEvent(Boolean status) {
        this.status = status;
    }

    public Boolean getStatus() {
        return status;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }
}
