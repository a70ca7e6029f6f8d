/*
 * Typed BaseResponse whose data holds a list of Post, plus a top-level meta object wrapping the
 * Paginator. Meta or its pagination reads null when the reply leaves it out.
 */
package net.solnemex.SolneMex.Mappings;

import java.util.List;

import net.solnemex.SolneMex.Models.Paginator;
import net.solnemex.SolneMex.Models.Post;

/**
 * A page of posts, with the pagination in meta.
 */
public class FetchPostsResponse extends BaseResponse<List<Post>> {
    private Meta meta;

    public Meta getMeta() {
        return meta;
    }

    public static class Meta {
        private Paginator pagination;

        public Paginator getPagination() {
            return pagination;
        }
    }
}
