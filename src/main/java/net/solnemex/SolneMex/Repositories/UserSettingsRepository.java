/*
 * Stores one UserSettings row per user id through an ORMLite DAO from SolneMexOpenDatabaseHelper.
 * createOrUpdateUserSettings looks for an existing row with the same user_id and replaces it by
 * deleting it and creating the passed object, and getUserSettings reads that row back by the same
 * column. SQLException is logged and turned into false or null.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.UserSettings;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

public class UserSettingsRepository {
    /**
     * Null when the constructor's SQLException branch runs, since the assignment is skipped.
     */
    private Dao<UserSettings, Long> userSettingsDao;

    public UserSettingsRepository(){
        Support.notifyBugsnag("UserSettingsRepository", "UserSettingsRepository()");

        try {
            userSettingsDao = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).getUserSettingsDao();
        } catch (SQLException ex){
            Logger.debug("UserSettingsRepository: CRITICAL - SQLException while creating objects.");
            ex.printStackTrace();
        }
    }

    public Boolean createOrUpdateUserSettings(UserSettings userSettings) {
        try {
            QueryBuilder<UserSettings, Long> queryBuilder = userSettingsDao.queryBuilder();
            // Rows are matched by user_id, so a second save for the same user replaces the first
            // row instead of adding another.
            queryBuilder.where().eq("user_id", userSettings.getUserId());
            PreparedQuery<UserSettings> preparedQuery = queryBuilder.prepare();

            UserSettings existingRecord = userSettingsDao.queryForFirst(preparedQuery);

            if (existingRecord == null) {
                userSettingsDao.create(userSettings);
            } else {
                // The existing row is deleted before the new object is created, so the saved
                // settings take the passed object's values in full rather than merging with the
                // old ones.
                userSettingsDao.delete(existingRecord);
                userSettingsDao.create(userSettings);
            }

            return true;
        } catch (SQLException ex){
            Logger.debug("UserSettingsRepository: SQLException while creating a user settings record.");
            ex.printStackTrace();
            return false;
        }
    }

    public UserSettings getUserSettings(int userId){
        Support.notifyBugsnag("UserSettingsRepository", "getUserSettings()");

        try {
            QueryBuilder<UserSettings, Long> queryBuilder = userSettingsDao.queryBuilder();
            queryBuilder.where().eq("user_id", userId);
            PreparedQuery<UserSettings> preparedQuery = queryBuilder.prepare();

            // Null when the user has no settings row, and also on SQLException.
            return userSettingsDao.queryForFirst(preparedQuery);
        } catch (SQLException ex){
            Logger.debug("UserSettingsRepository: SQLException on getUserSettings()");
            ex.printStackTrace();

            return null;
        }
    }
}
