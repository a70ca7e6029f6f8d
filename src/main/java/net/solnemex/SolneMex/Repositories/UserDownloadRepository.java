/*
 * Tracks which podcasts each user has downloaded, one UserDownload row per user, podcast id and
 * stored file name (the podcast_name column), through a DAO taken from the database helper. The
 * language-aware lookups turn the device language into one of seven codes, falling back to "en",
 * and filter on the lang column. getDownloadedPodcasts then turns the matching podcast ids into
 * Podcast objects through PodcastRepository. Several methods take the user from PreferencesManager
 * instead of a parameter. The bulk removals build a podcast list and call deleteDownloadedPodcast
 * once per podcast. SQLExceptions are caught and logged and come back as false, null or an empty
 * string.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Models.UserDownload;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

public class UserDownloadRepository {
    private Dao<UserDownload, Long> userDownloadDao;

    // The class constructor.
    // We create instances of our repository objects here.
    public UserDownloadRepository() {

        Support.notifyBugsnag("UserDownloadRepository", "UserDownloadRepository()");

        try {
            userDownloadDao = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).getUserDownloadDao();
        } catch (SQLException e) {
            Logger.debug("UserDownloadRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    // erases all records of the podcast_user table
    public void truncateTable() {
        Support.notifyBugsnag("UserDownloadRepository", "truncateTable()");
        try {
            OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).truncateTable("podcast_user");
        } catch (SQLException e) {
            Logger.debug("UserDownloadRepository: CRITICAL - SQLException while truncating podcast_user table.");
            e.printStackTrace();
        }
    }

    // saves details about a newly downloaded podcast for a particular logged user
    public Boolean createUserDownload(UserDownload download) {

        Support.notifyBugsnag("UserDownloadRepository", "createUserDownload()");

        try {
            QueryBuilder<UserDownload, Long> queryBuilder = userDownloadDao.queryBuilder();

            // SelectArg binds the file name as a query parameter instead of writing it into the
            // SQL text, so names containing quotes still match.
            SelectArg podcastName = new SelectArg();
            podcastName.setValue(download.getPodcastName());

            // A row counts as a duplicate only if user, podcast id and file name all match. In
            // that case nothing is written, and the method still returns true.
            queryBuilder.where().eq("user_id", download.getUserId()).and().eq("podcast_id", download.getPodcastId()).and().eq("podcast_name", podcastName);
            PreparedQuery<UserDownload> preparedQuery = queryBuilder.prepare();

            UserDownload existing_download = userDownloadDao.queryForFirst(preparedQuery);

            if(existing_download == null) {
                userDownloadDao.create(download);
            }

            return true;
        } catch (SQLException e) {
            Logger.debug("UserDownloadRepository: SQLException while creating an userDownload record.");
            e.printStackTrace();
            return false;
        }
    }

    // checks whether the user has a download record for the podcast
    public Boolean checkExistence(int userId, Podcast podcast) {
        Support.notifyBugsnag("UserDownloadRepository", "checkExistence()");
        try {
            QueryBuilder<UserDownload, Long> queryBuilder = userDownloadDao.queryBuilder();

            queryBuilder.where().eq("podcast_id", podcast.getId()).and().eq("user_id", userId);
            PreparedQuery<UserDownload> preparedQuery = queryBuilder.prepare();

            // Loads all matching rows only to test whether there is at least one.
            List<UserDownload> downloads = userDownloadDao.query(preparedQuery);

            return downloads.size() > 0;
        } catch (SQLException e) {
            Logger.debug("UserDownloadRepository: SQLException while creating an UserDownload record.");
            e.printStackTrace();
        }

        return false;
    }

    // checks if a user has at least one podcast downloaded in a specific language (device's language)
    public Boolean hasDownloadedPodcasts(int userId) {

        Support.notifyBugsnag("UserDownloadRepository", "hasDownloadedPodcasts()");

        try {
            String lang = LocaleHelper.getLanguage(MainActivity.mainActivity);
            String first_lang = "";

            // Example: a device language of "pt" gives "en", while "fr" stays "fr". The same
            // mapping is used in getDownloadedPodcasts and in UserLikesRepository.
            if(lang.equals("de") || lang.equals("en") || lang.equals("es") || lang.equals("fr") || lang.equals("it") || lang.equals("ru") || lang.equals("zh")) {
                first_lang = lang;
            } else {
                first_lang = "en";
            }

            QueryBuilder<UserDownload, Long> queryBuilder = userDownloadDao.queryBuilder();

            queryBuilder.where().eq("user_id", userId).and().eq("lang", first_lang);
            PreparedQuery<UserDownload> preparedQuery = queryBuilder.prepare();
            List<UserDownload> downloads = userDownloadDao.query(preparedQuery);

            return downloads.size() > 0;
        } catch (SQLException e) {
            Logger.debug("UserDownloadRepository: SQLException on hasDownloadedPodcasts()");
            e.printStackTrace();
        }

        return false;
    }

    // gets the downloaded podcasts for the currently logged user
    public List<Podcast> getDownloadedPodcasts(int userId, Boolean isSocial, Boolean forced) {
        Support.notifyBugsnag("UserDownloadRepository", "getDownloadedPodcasts()");

        try {
            String lang = LocaleHelper.getLanguage(MainActivity.mainActivity);
            String first_lang = "";

            if(lang.equals("de") || lang.equals("en") || lang.equals("es") || lang.equals("fr") || lang.equals("it") || lang.equals("ru") || lang.equals("zh")) {
                first_lang = lang;
            } else {
                first_lang = "en";
            }

            QueryBuilder<UserDownload, Long> queryBuilder = userDownloadDao.queryBuilder();

            // When forced is true, the is_social filter is dropped, so social and non-social
            // downloads both come back. Both flags are unboxed here, so forced must be non-null,
            // and isSocial must be non-null when forced is false.
            if (!forced) {
                queryBuilder.where().eq("user_id", userId).and().eq("lang", first_lang).and().eq("is_social", isSocial ? 1 : 0);
            } else {
                queryBuilder.where().eq("user_id", userId).and().eq("lang", first_lang);
            }

            PreparedQuery<UserDownload> preparedQuery = queryBuilder.prepare();
            List<UserDownload> downloads = userDownloadDao.query(preparedQuery);
            // Ids are kept in query order. If several rows share a podcast id, they appear more
            // than once.
            List<Integer> keys = new ArrayList<>();

            for(UserDownload ud : downloads) {
                keys.add(ud.getPodcastId());
            }

            PodcastRepository podcastRepository = new PodcastRepository();

            return podcastRepository.getAllPodcastsFromSet(keys);
        } catch (SQLException e) {
            Logger.debug("UserDownloadRepository: SQLException on getDownloadedPodcasts()");
            e.printStackTrace();
        }

        return null;
    }


    // get the file names of all downloaded podcasts
    public List<String> getDownloadedFileNames() {
        Support.notifyBugsnag("UserDownloadRepository", "getDownloadedFileNames()");

        try {
            // Reads every row in the table, for all users and languages.
            List<UserDownload> downloads = userDownloadDao.queryForAll();
            List<String> names = new ArrayList<>();

            for(UserDownload download : downloads) {
                names.add(download.getPodcastName());
            }

            return names;
        } catch (SQLException e) {
            Logger.debug("UserDownloadRepository: SQLException on getDownloadedFileNames()");
            e.printStackTrace();
        }

        return null;
    }

    // deletes the download record of a podcast for the current user
    public Boolean deleteDownloadedPodcast(int podcastId) {
        Support.notifyBugsnag("UserDownloadRepository", "deleteDownloadedPodcast()");

        try {
            QueryBuilder<UserDownload, Long> queryBuilder = userDownloadDao.queryBuilder();

            // The user comes from PreferencesManager. Only the first matching row is deleted, even
            // if more exist.
            queryBuilder.where().eq("podcast_id", podcastId).and().eq("user_id", PreferencesManager.getInstance().getUser().getId());

            UserDownload userDownload = queryBuilder.queryForFirst();

            userDownloadDao.delete(userDownload);

            return true;
        } catch (SQLException e) {
            Logger.debug("UserDownloadRepository: SQLException on deleteDownloadedPodcast()");
            e.printStackTrace();
        }

        return false;
    }

    public Boolean deleteByFileName(String path) {
        Support.notifyBugsnag("UserDownloadRepository", "deleteByFileName()");

        try {
            QueryBuilder<UserDownload, Long> queryBuilder = userDownloadDao.queryBuilder();

            SelectArg podcastName = new SelectArg();
            podcastName.setValue(path);

            // Matches by file name alone, for any user, and deletes only the first match.
            queryBuilder.where().eq("podcast_name", podcastName);
            UserDownload userDownload = queryBuilder.queryForFirst();

            userDownloadDao.delete(userDownload);
            return true;
        } catch (SQLException e) {
            Logger.debug("UserDownloadRepository: SQLException on deleteByFileName()");
            e.printStackTrace();
            return false;
        }
    }

    // get path for this podcast, or an empty string if it is not downloaded
    public String getPodcastPath(int podcastId) {
        Support.notifyBugsnag("UserDownloadRepository", "getPodcastPath()");

        try {
            QueryBuilder<UserDownload, Long> queryBuilder = userDownloadDao.queryBuilder();

            queryBuilder.where().eq("podcast_id", podcastId).and().eq("user_id", PreferencesManager.getInstance().getUser().getId());
            UserDownload userDownload = queryBuilder.queryForFirst();

            if(userDownload != null) {
                // The stored podcast_name value is what serves as the path here.
                return userDownload.getPodcastName();
            } else {
                // An empty string stands for both "not downloaded" and a failed query, so callers
                // cannot tell the two apart.
                return "";
            }
        } catch (SQLException e) {
            Logger.debug("UserDownloadRepository: SQLException on getPodcastPath()");
            e.printStackTrace();
            return "";
        }
    }


    ///////////////////////////////////////////////////////////////////
    //
    // BULK DELETE OPERATIONS
    //
    ///////////////////////////////////////////////////////////////////

    // deletes the download records of a list of podcasts for the current user
    public void removePodcasts(List<Podcast> podcasts) {
        Support.notifyBugsnag("UserDownloadRepository", "removePodcasts()");

        // Each delete runs and logs on its own, so one failure does not stop the rest of the loop.
        for(Podcast podcast : podcasts) {
            deleteDownloadedPodcast(podcast.getId());
        }
    }

    // remove all downloaded podcasts for the user
    public void removeAllUserPodcasts(Boolean social) {
        Support.notifyBugsnag("UserDownloadRepository", "removeAllUserPodcasts()");

        // Only downloads in the current device language with the given social flag are removed,
        // because forced is passed as false.
        List<Podcast> user_podcasts = getDownloadedPodcasts(PreferencesManager.getInstance().getUser().getId(), social, false);

        for(Podcast podcast : user_podcasts) {
            deleteDownloadedPodcast(podcast.getId());
        }
    }

    // removes all downloaded podcasts for a particular location
    public void removePodcastsForLocation(int lid, Boolean social, Boolean refDate) {
        Support.notifyBugsnag("UserDownloadRepository", "removePodcastsForLocation()");

        PodcastRepository podcastRepository = new PodcastRepository();
        List<Podcast> podcasts = podcastRepository.getAllPodcastsByLocation(lid, social, refDate);

        for(Podcast podcast : podcasts) {
            // checkExistence runs first, so only podcasts with a download record for the current
            // user reach deleteDownloadedPodcast.
            if(checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast)) {
                deleteDownloadedPodcast(podcast.getId());
            }
        }
    }

    public void removePodcastsForLocationBlind(int lid) {
        Support.notifyBugsnag("UserDownloadRepository", "removePodcastsForLocationBlind()");

        PodcastRepository podcastRepository = new PodcastRepository();
        // Same as removePodcastsForLocation, but with the social and refDate arguments fixed to
        // false and true.
        List<Podcast> podcasts = podcastRepository.getAllPodcastsByLocation(lid, false, true);

        for(Podcast podcast : podcasts) {
            if(checkExistence(PreferencesManager.getInstance().getUser().getId(), podcast)) {
                deleteDownloadedPodcast(podcast.getId());
            }
        }
    }
}
