/*
 * Pairs a Boolean status with a Post, both fixed at construction with no setters; the getters hand
 * back the same references, so either may be null.
 */
package net.solnemex.SolneMex.Events.Social;

import net.solnemex.SolneMex.Models.Post;

public class PostWasFetchedEvent {
    private Boolean status;
    private Post post;

    public PostWasFetchedEvent(Boolean status, Post post) {
        this.status = status;
        this.post = post;
    }

    public Boolean getStatus() {
        return status;
    }

    public Post getPost() {
        return post;
    }
}
