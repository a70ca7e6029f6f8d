/*
 * Reports a news fetch as a Boolean status plus the list of News; both are kept as given, so the
 * list may be null or shared.
 */
package net.solnemex.SolneMex.Events.Application;

import java.util.List;

import net.solnemex.SolneMex.Models.News;

public class NewsWereFetched {

    private Boolean status;
    private List<News> news;

    public NewsWereFetched(Boolean status, List<News> news) {
        this.status = status;
        this.news = news;
    }

    public Boolean getStatus() {
        return status;
    }

    public List<News> getNews() {
        return news;
    }
}
