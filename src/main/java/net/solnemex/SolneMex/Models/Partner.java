/*
 * Describes a partner offer with a title, description, link, discount, image and an optional
 * gallery of Media. It has no setters, so its fields are filled reflectively.
 */
package net.solnemex.SolneMex.Models;

import java.util.List;

public class Partner {

    private int id;
    private int shop_id;
    private String title;
    private String description;
    private String link;
    private String discount;
    private String image;
    private int sort;
    private int is_active;

    private List<Media> gallery;

    /**
     * Returns false for both a null and an empty gallery, so checking it first guards calls to
     * getGallery, which can return null.
     */
    public Boolean hasMedia() {
        return gallery != null && gallery.size() > 0;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getDiscount() {
        return discount;
    }

    public String getImage() {
        return image;
    }

    public List<Media> getGallery() {
        return gallery;
    }
}
