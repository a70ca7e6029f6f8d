/*
 * Like the paginated posts event but without paging data: a Boolean status and a list of posts,
 * both set once and returned by reference.
 */
package net.solnemex.SolneMex.Events.Social;

import java.util.List;

import net.solnemex.SolneMex.Models.Post;

public class PostsWereFetchedWithoutPaginatorEvent {
    private Boolean status;
    private List<Post> posts;

    public PostsWereFetchedWithoutPaginatorEvent(Boolean status, List<Post> posts) {
        this.status = status;
        this.posts = posts;
    }

    public Boolean getStatus() {
        return status;
    }

    public List<Post> getPosts() {
        return posts;
    }
}
