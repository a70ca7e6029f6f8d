/*
 * Holds metadata for one media file. It has no constructor arguments or setters, so its fields can
 * only be filled reflectively, and only file_url can be read through a getter.
 */
package net.solnemex.SolneMex.Models;

public class Media {

    private int id;
    private String model;
    private int model_id;
    private String collection;
    private String title;
    private String file_name;
    private String file_ext;
    private String file_url;
    private int size;
    private int sort;
    private String thumb;
    private int is_active;

    public String getFileUrl() {
        return file_url;
    }
}
