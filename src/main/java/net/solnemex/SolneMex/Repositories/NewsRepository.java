/*
 * Stores and reads news items through an ORMLite DAO that the constructor gets from the shared
 * database helper. truncateTable empties the news table, createNews inserts one row per call, and
 * getAllNews reads back the active items for one language. Failures are logged and turned into
 * null or false.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.News;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

public class NewsRepository {
    /**
     * Stays null if the helper throws in the constructor; the methods then fail with
     * NullPointerException instead of SQLException.
     */
    private Dao<News, Long> newsDao;

    public NewsRepository() {

        Support.notifyBugsnag("NewsRepository", "NewsRepository()");
        try {
            this.newsDao = OpenHelperManager.getHelper(
                    MainApplication.getContext(),
                    SolneMexOpenDatabaseHelper.class
            ).getNewsDao();
        } catch (SQLException e) {
            Logger.debug("NewsRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Clears the table named "news" through the helper. Errors are logged and swallowed, so the
     * caller gets no signal.
     */
    public void truncateTable() {

        Support.notifyBugsnag("NewsRepository", "truncateTable()");
        try {
            OpenHelperManager.getHelper(
                    MainApplication.getContext(),
                    SolneMexOpenDatabaseHelper.class
            ).truncateTable("news");
        } catch (SQLException e) {
            Logger.debug("NewsRepository: CRITICAL - SQLException while truncating news table.");
            e.printStackTrace();
        }
    }

    /**
     * Plain insert with no lookup for an existing row, unlike the upsert in LocationRepository.
     * False means the DAO threw SQLException.
     */
    public Boolean createNews(News news) {
        try {
            this.newsDao.create(news);
        } catch (SQLException e) {
            Logger.debug("NewsRepository: SQLException while creating a news record.");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns active news in the given language, with unsupported codes falling back to "en",
     * ordered by sort ascending. Returns null on SQLException.
     */
    public List<News> getAllNews(String localeLanguage) {

        Support.notifyBugsnag("NewsRepository", "getAllNews()");
        try {
            if (!localeLanguage.equals("de") &&
                    !localeLanguage.equals("en") &&
                    !localeLanguage.equals("es") &&
                    !localeLanguage.equals("fr") &&
                    !localeLanguage.equals("it") &&
                    !localeLanguage.equals("ru") &&
                    !localeLanguage.equals("zh")
                    ) {
                localeLanguage = "en";
            }

            QueryBuilder<News, Long> qb = this.newsDao.queryBuilder();
            qb
                    .orderBy("sort", true)
                    .where()
                    .eq("lang", localeLanguage).and()
                    .eq("is_active", 1);

            PreparedQuery<News> pq = qb.prepare();
            return this.newsDao.query(pq);

        } catch (SQLException e) {
            Logger.debug("NewsRepository: SQLException on getAllNews()");
            e.printStackTrace();
            return null;
        }
    }
}
