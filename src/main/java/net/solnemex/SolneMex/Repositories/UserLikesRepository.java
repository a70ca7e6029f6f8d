/*
 * Records podcast likes per user and per language as UserLike rows. setUserLike adds or removes
 * the row, and hasLiked tests whether it exists. Both resolve the language the same way and take
 * the user id from PreferencesManager, so a like saved under "fr" is not seen while the device
 * language maps to "de". On a SQLException, setUserLike changes nothing and hasLiked returns
 * false.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.UserLike;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

public class UserLikesRepository {
    private Dao<UserLike, Long> userLikesDao;

    // The class constructor.
    // We create instances of our repository objects here.
    public UserLikesRepository() {

        Support.notifyBugsnag("UserLikesRepository", "UserLikesRepository()");

        try {
            userLikesDao = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).getUserLikesDao();
        } catch (SQLException e) {
            Logger.debug("UserLikesRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    // erases all records of the podcast_likes table
    public void truncateTable() {
        Support.notifyBugsnag("UserLikesRepository", "truncateTable()");

        try {
            OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).truncateTable("podcast_likes");
        } catch (SQLException e) {
            Logger.debug("UserLikesRepository: CRITICAL - SQLException while truncating podcast_likes table.");
            e.printStackTrace();
        }
    }

    // keeps a record of the podcasts the user likes in the current language
    public void setUserLike(int podcastId, Boolean liked) {
        Support.notifyBugsnag("UserLikesRepository", "setUserLike()");

        try {
            String lang = LocaleHelper.getLanguage(MainActivity.mainActivity);
            String first_lang = "";

            if(lang.equals("de") || lang.equals("en") || lang.equals("es") || lang.equals("fr") || lang.equals("it") || lang.equals("ru") || lang.equals("zh")) {
                first_lang = lang;
            } else {
                first_lang = "en";
            }

            QueryBuilder<UserLike, Long> queryBuilder = userLikesDao.queryBuilder();

            // A like is identified by the triple of language, current user and podcast id.
            queryBuilder.where().eq("lang", first_lang).and().eq("user_id", PreferencesManager.getInstance().getUser().getId()).and().eq("podcast_id", podcastId);
            PreparedQuery<UserLike> preparedQuery = queryBuilder.prepare();

            UserLike userLike = userLikesDao.queryForFirst(preparedQuery);

            // Cases: no row and liked creates a row; a row and liked rewrites it; a row and not
            // liked deletes it; no row and not liked does nothing. liked is unboxed in every path,
            // so it must be non-null.
            if (userLike == null && liked) {
                UserLike like = new UserLike(PreferencesManager.getInstance().getUser().getId(), podcastId, first_lang);
                userLikesDao.create(like);
            } else if (userLike != null) {
                if (liked) {
                    // No field of the fetched row is changed before the update, so the row is
                    // written back as it was.
                    userLikesDao.update(userLike);
                } else {
                    userLikesDao.delete(userLike);
                }
            }

        } catch (SQLException e) {
            Logger.debug("UserLikesRepository: SQLException on setUserLike()");
            e.printStackTrace();
        }

    }

    // checks whether the current user likes the podcast in the current language
    public Boolean hasLiked(int podcastId) {
        Support.notifyBugsnag("UserLikesRepository", "hasLiked()");

        try {
            String lang = LocaleHelper.getLanguage(MainActivity.mainActivity);
            String first_lang = "";

            if(lang.equals("de") || lang.equals("en") || lang.equals("es") || lang.equals("fr") || lang.equals("it") || lang.equals("ru") || lang.equals("zh")) {
                first_lang = lang;
            } else {
                first_lang = "en";
            }

            QueryBuilder<UserLike, Long> queryBuilder = userLikesDao.queryBuilder();

            queryBuilder.where().eq("lang", first_lang).and().eq("user_id", PreferencesManager.getInstance().getUser().getId()).and().eq("podcast_id", podcastId);
            PreparedQuery<UserLike> preparedQuery = queryBuilder.prepare();

            UserLike userLike = userLikesDao.queryForFirst(preparedQuery);
            // Whether the like exists depends only on the row's presence, not on any field inside
            // it.
            return userLike != null;
        } catch (SQLException e) {
            Logger.debug("UserLikesRepository: SQLException on setUserLike()");
            e.printStackTrace();
        }

        return false;
    }

}
