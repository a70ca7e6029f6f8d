/*
 * Records one like-toggle request: the position of the item in a list adapter, the post id, and
 * the like count and like state as they stood before the toggle. All four values are fixed at
 * construction and only read back.
 */
package net.solnemex.SolneMex.Events.Social;

public class ToggleLikeWasRequested {
    private int adapterPosition;
    private int postId;
    /**
     * The count before the toggle, kept so a handler can work from the earlier value.
     */
    private int previousLikesCount;
    /**
     * Boxed Boolean, so unlike the three int fields it can be null.
     */
    private Boolean previousLikeStatus;

    public ToggleLikeWasRequested(int adapterPosition, int postId, int previousLikesCount, Boolean previousLikeStatus) {
        this.adapterPosition = adapterPosition;
        this.postId = postId;
        this.previousLikesCount = previousLikesCount;
        this.previousLikeStatus = previousLikeStatus;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }

    public int getPostId() {
        return postId;
    }

    public int getPreviousLikesCount() {
        return previousLikesCount;
    }

    public Boolean getPreviousLikeStatus() {
        return previousLikeStatus;
    }
}
