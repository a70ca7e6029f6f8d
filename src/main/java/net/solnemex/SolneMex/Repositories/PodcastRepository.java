/*
 * Keeps the local podcast table in line with incoming records and answers what is active,
 * downloaded or queued for download. Most reads combine activeOfLocations with downloadedIds.
 * activeOfLocations filters on location, the current app language and is_active. downloadedIds
 * collects the logged-in user's download rows, and the two are compared in memory. Download state
 * lives in the download_status column. setPodcastDownloadStatusForSet marks rows,
 * getNextDownloadablePodcast returns one marked row at a time, and setPodcastDownloadStatus writes
 * each change to both the row and the passed object. SQLExceptions are caught and printed, and
 * methods with a result fall back to false, zero, null or an empty list.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Models.UserDownload;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Settings;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

/**
 * Access to locally cached podcasts, stored per id and language. "Active" means is_active 1 in the
 * current language; "downloaded" means a podcast_user row of the logged-in user.
 */
public class PodcastRepository {
    /**
     * All three DAOs stay null if the helper throws in the constructor.
     */
    private Dao<Podcast, Long> podcastDao;
    private Dao<UserDownload, Long> userDownloadDao;
    private Dao<Location, Long> locationDao;

    public PodcastRepository() {
        Support.notifyBugsnag("PodcastRepository", "PodcastRepository()");

        try {
            SolneMexOpenDatabaseHelper databaseHelper = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class);

            this.podcastDao = databaseHelper.getPodcastsDao();
            this.userDownloadDao = databaseHelper.getUserDownloadDao();
            this.locationDao = databaseHelper.getLocationsDao();
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Read again on every call, so queries follow a language change at once. Rows stored in other
     * languages are invisible to every query that filters on lang.
     */
    private String language() {
        return LocaleHelper.getLanguage(MainApplication.getContext());
    }

    public void truncateTable() {
        Support.notifyBugsnag("PodcastRepository", "truncateTable()");

        try {
            OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).truncateTable("podcast");
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: CRITICAL - SQLException while truncating podcasts table.");
            e.printStackTrace();
        }
    }

    /**
     * Upsert keyed on id plus lang: a new podcast is stored only when active; a stored one is
     * replaced by the incoming record, inactive or not.
     */
    public Boolean createPodcast(Podcast podcast) {
        try {
            QueryBuilder<Podcast, Long> queryBuilder = this.podcastDao.queryBuilder();
            // An id alone isn't unique, because each language version is its own row, so the
            // lookup also needs lang.
            queryBuilder.where().eq("id", podcast.getId()).and().eq("lang", podcast.getLang());
            Podcast localPodcast = this.podcastDao.queryForFirst(queryBuilder.prepare());

            if (localPodcast != null) {
                // Deleting and then creating replaces every column with the incoming values,
                // including download_status.
                this.podcastDao.delete(localPodcast);
            }
            // Example: an inactive incoming podcast with no stored row is skipped. The same
            // podcast with a stored row is re-created as inactive, which hides it from the
            // is_active queries. Both cases return true.
            if (localPodcast != null || podcast.getIsActive() == 1) {
                this.podcastDao.create(podcast);
            }
            return true;
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException while creating a podcast record.");
            e.printStackTrace();
        }
        return false;
    }

    public void updateLikesCount(int id, int likes) {
        update(id, "likes", likes);
    }

    public void updateRating(int id, float rating) {
        update(id, "rating", rating);
    }

    private void update(int id, String column, Object value) {
        try {
            UpdateBuilder<Podcast, Long> updateBuilder = this.podcastDao.updateBuilder();
            // Matches on id alone, so likes or rating change in every language row of that podcast
            // at once.
            updateBuilder.updateColumnValue(column, value).where().eq("id", id);
            updateBuilder.update();
        } catch (SQLException e) {
            Logger.debug("PodcastRepository: SQLException while updating " + column + ".");
            e.printStackTrace();
        }
    }

    /**
     * The podcast ids the logged-in user has downloaded.
     */
    private List<Integer> downloadedIds() throws SQLException {
        List<Integer> ids = new ArrayList<>();
        User user = PreferencesManager.getInstance().getUser();
        // With nobody logged in the list is empty, so nothing counts as downloaded.
        if (user == null) {
            return ids;
        }
        QueryBuilder<UserDownload, Long> queryBuilder = this.userDownloadDao.queryBuilder();
        queryBuilder.where().eq("user_id", user.getId());
        // Duplicate rows give duplicate ids. Callers only use contains or IN, so duplicates don't
        // matter.
        for (UserDownload download : queryBuilder.query()) {
            ids.add(download.getPodcastId());
        }
        return ids;
    }

    /**
     * Active podcasts of the given locations, by sort; is_social must match isSocial unless
     * skipSocialCheck.
     */
    private QueryBuilder<Podcast, Long> activeOfLocations(List<Integer> locationIds, Boolean isSocial, Boolean skipSocialCheck) throws SQLException {
        // Returned unexecuted so callers can choose query() or countOf(). Example: locations [3,
        // 5], language en and isSocial true give location_id IN (3,5) AND lang en AND is_active 1
        // AND is_social 1, sorted by sort ascending.
        QueryBuilder<Podcast, Long> queryBuilder = this.podcastDao.queryBuilder();
        Where<Podcast, Long> where = queryBuilder.where();
        where.in("location_id", locationIds).and().eq("lang", language()).and().eq("is_active", 1);
        // When skipSocialCheck is true, isSocial is never read.
        if (!skipSocialCheck) {
            where.and().eq("is_social", isSocial ? 1 : 0);
        }
        queryBuilder.orderBy("sort", true);
        return queryBuilder;
    }

    private static List<Integer> single(int id) {
        List<Integer> ids = new ArrayList<>();
        ids.add(id);
        return ids;
    }

    public Boolean hasSocialState(int locationId, Boolean isSocial) {
        try {
            // countOf runs a count in the database, so no rows are loaded.
            return activeOfLocations(single(locationId), isSocial, false).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public Boolean hasPodcastsAssociatedToLocation(int locationId) {
        try {
            // The false passed for isSocial has no effect because the social check is skipped.
            return activeOfLocations(single(locationId), false, true).countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<Podcast> getAllPodcastsFromSet(List<Integer> ids) {
        try {
            QueryBuilder<Podcast, Long> queryBuilder = this.podcastDao.queryBuilder();
            // Inactive podcasts are included. Only the id set and the current language filter.
            queryBuilder.where().in("id", ids).and().eq("lang", language());
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Unlike the other list methods this returns null on SQLException, so callers must check
        // for it.
        return null;
    }

    public List<Podcast> getAllPodcastsByLocation(int locationId, Boolean isSocial, Boolean skipSocialCheck) {
        try {
            return activeOfLocations(single(locationId), isSocial, skipSocialCheck).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * The location's podcasts that the user has downloaded.
     */
    public List<Podcast> getAllPodcastsByLocationForLibrary(int locationId) {
        try {
            QueryBuilder<Podcast, Long> queryBuilder = this.podcastDao.queryBuilder();
            // Neither is_active nor is_social is checked, so a downloaded podcast stays listed
            // after an inactive record replaces it.
            queryBuilder.where().eq("location_id", locationId).and().eq("lang", language()).and().in("id", downloadedIds());
            return queryBuilder.orderBy("sort", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public List<Podcast> fetchDownloadedPodcastsForLocation(int locationId) {
        return getAllPodcastsByLocationForLibrary(locationId);
    }

    public long getSocialPodcastsCountByLocation(int locationId) {
        // Loads the full rows just to count them. An SQLException counts as 0 through the empty
        // list.
        return getAllPodcastsByLocation(locationId, true, false).size();
    }

    public long getSocialPodcastsCountByLocationForLibrary(int locationId) {
        long count = 0;
        // Filtered in memory because the library query has no is_social condition.
        for (Podcast podcast : getAllPodcastsByLocationForLibrary(locationId)) {
            if (podcast.getIsSocial() == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets download_status on the active podcasts of the locations. Marking for download
     * (DOWNLOAD_STATUS_NEEDS_DOWNLOAD) leaves out what the user has downloaded already.
     */
    public void setPodcastDownloadStatusForSet(List<Integer> locationIds, int status, Boolean isSocial, Boolean skipSocialCheck) {
        try {
            // Loaded once before the loop, so each podcast is checked in memory.
            List<Integer> downloaded = downloadedIds();
            for (Podcast podcast : activeOfLocations(locationIds, isSocial, skipSocialCheck).query()) {
                // Example: with status NEEDS_DOWNLOAD and downloaded [7], podcast 7 is skipped and
                // podcast 8 is marked. Any other status is written to every matched podcast.
                if (status != Settings.DOWNLOAD_STATUS_NEEDS_DOWNLOAD || !downloaded.contains(podcast.getId())) {
                    setPodcastDownloadStatus(podcast, status);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void setPodcastDownloadStatusForAll(int status) {
        try {
            UpdateBuilder<Podcast, Long> updateBuilder = this.podcastDao.updateBuilder();
            // No where clause, so every row in every language gets the status.
            updateBuilder.updateColumnValue("download_status", status);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void setPodcastDownloadStatus(Podcast podcast, int status) {
        try {
            UpdateBuilder<Podcast, Long> updateBuilder = this.podcastDao.updateBuilder();
            updateBuilder.updateColumnValue("download_status", status).where().eq("id", podcast.getId()).and().eq("lang", podcast.getLang());
            updateBuilder.update();
            // The passed object changes only after the database update returns without an
            // exception.
            podcast.setDownloadStatus(status);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The next podcast marked for download, or null when none is left.
     */
    public Podcast getNextDownloadablePodcast() {
        try {
            QueryBuilder<Podcast, Long> queryBuilder = this.podcastDao.queryBuilder();
            // Not filtered on language or user, so a marked row in any language qualifies. With no
            // ordering, the row returned is whichever the database yields first.
            queryBuilder.where().eq("download_status", Settings.DOWNLOAD_STATUS_NEEDS_DOWNLOAD);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Boolean isDownloadingSomething() {
        // True while at least one row in any language still has DOWNLOAD_STATUS_NEEDS_DOWNLOAD.
        return getNextDownloadablePodcast() != null;
    }

    /**
     * Sum of podcast_size (bytes) over the active podcasts of the locations; with onlyMarked, over
     * those marked for download alone.
     */
    public int getTotalSizeFromLocationSet(List<Integer> locationIds, Boolean onlyMarked, Boolean isSocial, Boolean skipSocialCheck) {
        int total = 0;
        try {
            QueryBuilder<Podcast, Long> queryBuilder = activeOfLocations(locationIds, isSocial, skipSocialCheck);
            for (Podcast podcast : queryBuilder.query()) {
                // isMarked re-reads the row instead of using the loaded object's field, which
                // costs one extra query per podcast.
                if (onlyMarked && !isMarked(podcast)) {
                    continue;
                }
                try {
                    // Example: sizes "1200", "abc" and "300" give 1500.
                    total += Integer.valueOf(podcast.getPodcastSize());
                } catch (NumberFormatException e) {
                    // A size that isn't a number counts as nothing.
                }
            }
        } catch (SQLException e) {
            // An SQLException inside the loop returns the total summed so far.
            e.printStackTrace();
        }
        return total;
    }

    private boolean isMarked(Podcast podcast) throws SQLException {
        QueryBuilder<Podcast, Long> queryBuilder = this.podcastDao.queryBuilder();
        queryBuilder.where().eq("id", podcast.getId()).and().eq("lang", podcast.getLang()).and().eq("download_status", Settings.DOWNLOAD_STATUS_NEEDS_DOWNLOAD);
        // True only if the stored row for this id and language carries the NEEDS_DOWNLOAD status.
        return queryBuilder.countOf() > 0;
    }

    public Boolean allPodcastsDownloadedForLocation(int locationId, Boolean isSocial, Boolean skipSocialCheck) {
        return allDownloaded(single(locationId), isSocial, skipSocialCheck);
    }

    public Boolean hasDownloadedAllPodcastsForCity(int cityId) {
        try {
            List<Integer> locationIds = new ArrayList<>();
            QueryBuilder<Location, Long> queryBuilder = this.locationDao.queryBuilder();
            // Only the city's active locations in the current language count.
            queryBuilder.where().eq("city_id", cityId).and().eq("lang", language()).and().eq("is_active", 1);
            for (Location location : queryBuilder.query()) {
                locationIds.add(location.getId());
            }
            // Covers podcasts of those locations whether social or not.
            return allDownloaded(locationIds, false, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    private Boolean allDownloaded(List<Integer> locationIds, Boolean isSocial, Boolean skipSocialCheck) {
        try {
            List<Integer> downloaded = downloadedIds();
            // Example: active podcasts 4 and 9 with downloaded [4] give false, because 9 is
            // missing. When the query returns no podcasts the loop never runs and the result is
            // true.
            for (Podcast podcast : activeOfLocations(locationIds, isSocial, skipSocialCheck).query()) {
                if (!downloaded.contains(podcast.getId())) {
                    return false;
                }
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
}
