/*
 * Persists one video-processing record per row through OrmLite, holding the source file path, a
 * later cropped file path, an integer status code, an upload flag, caption, place text, place data
 * and a creation date. Callers build a record with a path and status, then fill the other fields
 * through setters; getFileName derives a bare name from the stored path.
 */
package net.solnemex.SolneMex.Models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.apache.commons.io.FilenameUtils;

@DatabaseTable(tableName = "social_video_operations")
public class SocialVideoOperation {
    /**
     * Status codes stored in the status column; failure and cancellation are negative while the
     * others run from 1 to 4, so a status below zero sets those two apart from the rest.
     */
    public static int STATUS_FAILURE = -1;
    public static int STATUS_CANCELLED = -2;
    public static int STATUS_PENDING_CROP = 1;
    public static int STATUS_CROPPED = 2;
    public static int STATUS_NOTIFIED = 3;
    public static int STATUS_UPLOADED = 4;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String file_path;

    @DatabaseField
    private String cropped_file_path;

    @DatabaseField
    private int status;

    @DatabaseField
    private Boolean marked_for_upload;

    @DatabaseField
    private String caption;

    @DatabaseField
    private String place;

    @DatabaseField
    private String place_data;

    @DatabaseField
    private Date created_at;

    // ---------- CONSTRUCTOR ----------

    public SocialVideoOperation() {
        // For OrmLite to use.
    }

    /**
     * Sets only path and status; the cropped path, caption, place fields and created_at stay null,
     * as does marked_for_upload because it is a boxed Boolean.
     */
    public SocialVideoOperation(String file_path, int status) {
        this.file_path = file_path;
        this.status = status;
    }

    // ---------- METHODS ----------

    public String getFilePath() {
        return file_path;
    }
    public String getCroppedFilePath() {
        return cropped_file_path;
    }
    public void setCroppedFilePath(String cropped_file_path) {
        this.cropped_file_path = cropped_file_path;
    }

    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }

    public Boolean getMarkedForUpload() {
        return marked_for_upload;
    }
    public void setMarkedForUpload(Boolean marked_for_upload) {
        this.marked_for_upload = marked_for_upload;
    }

    public String getCaption() {
        return caption;
    }
    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPlace() {
        return place;
    }
    public void setPlace(String place) {
        this.place = place;
    }

    public String getPlaceData() {
        return place_data;
    }
    public void setPlaceData(String place_data) {
        this.place_data = place_data;
    }

    public Date getCreatedAt() {
        return created_at;
    }
    public void setCreatedAt(Date created_at) {
        this.created_at = created_at;
    }

    /**
     * Strips the directory part, so "/videos/clip.mp4" gives "clip.mp4"; a null path gives null.
     */
    public String getFileName() {
        return FilenameUtils.getName(this.file_path);
    }
}
