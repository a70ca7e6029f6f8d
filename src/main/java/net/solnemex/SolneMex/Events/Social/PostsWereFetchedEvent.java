/*
 * Bundles a Boolean status, a list of posts and the Paginator that goes with that page, all set
 * once in the constructor. The getters return the stored references, so a consumer reads the posts
 * and the paging data from one object.
 */
package net.solnemex.SolneMex.Events.Social;

import java.util.List;

import net.solnemex.SolneMex.Models.Paginator;
import net.solnemex.SolneMex.Models.Post;

public class PostsWereFetchedEvent {
    private Boolean status;
    /**
     * Stored by reference, so later changes to the caller's list show through getPosts.
     */
    private List<Post> posts;
    private Paginator paginator;

    public PostsWereFetchedEvent(Boolean status, List<Post> posts, Paginator paginator) {
        this.status = status;
        this.posts = posts;
        this.paginator = paginator;
    }

    public Boolean getStatus() {
        return status;
    }

    public List<Post> getPosts() {
        return posts;
    }

    public Paginator getPaginator() {
        return paginator;
    }
}
