/*
 * Carries a fetch status set in the constructor and a rating that stays 0.0f until setRating is
 * called, so set the rating before it is read.
 */
package net.solnemex.SolneMex.Events.Location;

public class LikesWereFetched {

    private Boolean status;

    private float rating;

    public LikesWereFetched(Boolean status) {
        this.status = status;
    }

    public Boolean getStatus() {
        return status;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }
}
