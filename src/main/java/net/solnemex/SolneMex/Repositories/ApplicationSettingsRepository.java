/*
 * Reads and writes ApplicationSettings rows by their key column through an OrmLite DAO taken from
 * the shared database helper. The constructor has to obtain the DAO before either method is used,
 * since both read the field it sets. Writes replace the existing row for a key with the new object
 * rather than updating it in place.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.ApplicationSettings;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

public class ApplicationSettingsRepository {
    private Dao<ApplicationSettings, Long> applicationSettingsDao;

    /**
     * On SQLException only a log line and stack trace are produced, and applicationSettingsDao
     * stays null.
     */
    public ApplicationSettingsRepository() {
        Support.notifyBugsnag("ApplicationSettingsRepository", "ApplicationSettingsRepository()");

        try {
            SolneMexOpenDatabaseHelper databaseHelper = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class);

            this.applicationSettingsDao = databaseHelper.getApplicationSettingsDao();
        } catch (SQLException e) {
            Logger.debug("ApplicationSettingsRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Looks up the first row whose key matches, deletes only that match if one is found, then
     * creates the given object; true means no SQLException occurred, false means one was caught
     * and logged.
     */
    public Boolean createOrUpdateApplicationSettings(ApplicationSettings applicationSettings) {
        try {
            QueryBuilder<ApplicationSettings, Long> queryBuilder = this.applicationSettingsDao.queryBuilder();

            queryBuilder.where().eq("key", applicationSettings.getKey());

            PreparedQuery<ApplicationSettings> preparedQuery = queryBuilder.prepare();

            ApplicationSettings localApplicationSettings = this.applicationSettingsDao.queryForFirst(preparedQuery);

            if (localApplicationSettings == null) {
                this.applicationSettingsDao.create(applicationSettings);
            } else {
                // Deleting before creating keeps the old row for this key from staying beside the
                // new one.
                this.applicationSettingsDao.delete(localApplicationSettings);
                this.applicationSettingsDao.create(applicationSettings);
            }

            return true;
        } catch (SQLException e) {
            Logger.debug("ApplicationSettingsRepository: SQLException while creating an application settings record.");
            e.printStackTrace();
        }

        return false;
    }

    public ApplicationSettings getApplicationSettings(String key) {
        Support.notifyBugsnag("ApplicationSettingsRepository", "getApplicationSettings()");

        try {
            QueryBuilder<ApplicationSettings, Long> queryBuilder = this.applicationSettingsDao.queryBuilder();

            queryBuilder.where().eq("key", key);

            PreparedQuery<ApplicationSettings> preparedQuery = queryBuilder.prepare();

            // Gives the first matching row, or null both when no row has the key and when a
            // SQLException is caught.
            return this.applicationSettingsDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            Logger.debug("ApplicationSettingsRepository: SQLException on getApplicationSettings()");
            e.printStackTrace();
        }

        return null;
    }
}
