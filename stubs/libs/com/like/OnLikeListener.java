// Stand-in for the LikeButton library (no registry serves it): told when the button is liked or unliked.
package com.like;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
