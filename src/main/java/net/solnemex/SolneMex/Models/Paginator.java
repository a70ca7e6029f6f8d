/*
 * Tracks paging state, starting at page 1 with 15 items per page and a last page of 0 until one is
 * known. Callers advance current_page with incrementCurrentPage and record the last page through
 * setLastPage.
 */
package net.solnemex.SolneMex.Models;

public class Paginator
{
    private int total;
    private int count;
    private int per_page;
    private int current_page;
    private int total_pages;

    public Paginator()
    {
        this.total = 0;
        this.count = 15;
        this.per_page = 15;
        this.current_page = 1;
        this.total_pages = 0;
    }

    /**
     * There is no upper bound, so the page can run past getLastPage; comparing the two before
     * loading more is left to callers.
     */
    public void incrementCurrentPage()
    {
        current_page = current_page + 1;
    }

    public int getCurrentPage()
    {
        return current_page;
    }

    public void setCurrentPage(int current_page)
    {
        this.current_page = current_page;
    }

    public int getLastPage()
    {
        return total_pages;
    }

    public void setLastPage(int total_pages)
    {
        this.total_pages = total_pages;
    }

    public int getPerPage()
    {
        return per_page;
    }
}
