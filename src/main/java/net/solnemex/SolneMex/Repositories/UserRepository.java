/*
 * Keeps the locally stored User rows through an ORMLite DAO taken from SolneMexOpenDatabaseHelper.
 * Each public method first calls Support.notifyBugsnag with its own name, then queries the table
 * by email or id, and catches SQLException by logging it and returning false, null or 0 instead of
 * throwing. Changes to a stored row are written by deleting the row and creating it again from the
 * changed object; resetLastSyncTime is the one method that calls update instead. The trials count
 * and payment status methods work on the user whose id PreferencesManager holds, while the
 * sync-time methods take the id as an argument.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

public class UserRepository {
    /**
     * Stays null if the constructor's SQLException branch runs, since the assignment is then
     * skipped.
     */
    private Dao<User, Long> userDao;

    public UserRepository(){
        Support.notifyBugsnag("UserRepository", "UserRepository()");

        try {
            // The DAO is fetched once here and reused by every method except truncateTable, which
            // asks the helper again.
            userDao = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).getUserDao();

        } catch (SQLException ex){
            Logger.debug("UserRepository: CRITICAL - SQLException while creating objects.");
            ex.printStackTrace();
        }
    }

    public void truncateTable(){
        Support.notifyBugsnag("UserRepository", "truncateTable()");

        try {
            // Clears the table named "user" through the helper rather than through the userDao
            // field.
            OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).truncateTable("user");
        } catch (SQLException ex){
            Logger.debug("UserRepository: CRITICAL - SQLException while truncating user table.");
            ex.printStackTrace();
        }
    }

    public Boolean createUser(User user) {
        Support.notifyBugsnag("UserRepository", "createUser()");

        try {
            // Any SQLException from create turns into false, so callers only learn whether the row
            // was written, not why it wasn't.
            userDao.create(user);

            return true;
        } catch (SQLException ex){
            Logger.debug("UserRepository: SQLException while creating a user record.");
            ex.printStackTrace();
            return false;
        }
    }

    public User getUserByEmail(String email) {
        Support.notifyBugsnag("UserRepository", "getUserByEmail()");

        try {
            QueryBuilder<User, Long> queryBuilder = userDao.queryBuilder();
            // Matches the email column exactly; queryForFirst gives the first matching row or null
            // when none matches, so a missing user and a database error look the same to callers.
            queryBuilder.where().eq("email", email);
            PreparedQuery<User> preparedQuery = queryBuilder.prepare();

            return userDao.queryForFirst(preparedQuery);
        } catch (SQLException ex){
            Logger.debug("UserRepository: SQLException on getUserByEmail()");
            ex.printStackTrace();

            return null;
        }
    }

    public Boolean updateUser(User user) {
        Support.notifyBugsnag("UserRepository", "updateUser()");

        try {
            // Looks up the stored row with the same id so two locally kept fields can be carried
            // over to the incoming object.
            User userRecord = userDao.queryBuilder().where().eq("id", user.getId()).queryForFirst();

            if (userRecord != null){
                // Copying the trials count and server time from the stored row means a user object
                // built elsewhere can't reset them; a stored trials count of 3 and an incoming one
                // of 0 are saved as 3.
                user.setTrialsCount(userRecord.getTrialsCount());
                user.setServerTime(userRecord.getServerTime());
            }

            // Replaces the stored row: delete first, then create from the incoming object with the
            // carried-over values.
            userDao.delete(userRecord);

            userDao.create(user);

            return true;
        } catch (SQLException ex){
            Logger.debug("UserRepository: SQLException while updating the user record.");
            ex.printStackTrace();

            return false;
        }
    }

    public void setLastSyncTime(int userId, String serverTime){
        Support.notifyBugsnag("UserRepository", "setLastSyncTime()");

        try {
            // Returns without writing anything when no row has this id.
            User userRecord = userDao.queryBuilder().where().eq("id", userId).queryForFirst();
            if (userRecord == null){
                return;
            }
            // The new server time is saved by deleting the row and creating it again from the same
            // object.
            userRecord.setServerTime(serverTime);
            userDao.delete(userRecord);
            userDao.create(userRecord);
        } catch (SQLException ex){
            Logger.debug("UserRepository: SQLException while updating the user record.");
            ex.printStackTrace();
        }
    }

    public String getLastSyncTime(int userId){
        Support.notifyBugsnag("UserRepository", "getLastSyncTime()");

        try {
            User userRecord = userDao.queryBuilder().where().eq("id", userId).queryForFirst();

            // Null both when the row is missing and when its server time is null.
            return userRecord != null ? userRecord.getServerTime() : null;
        } catch (SQLException ex){
            Logger.debug("UserRepository: SQLException while updating the user record.");
            ex.printStackTrace();

            return null;
        }
    }

    public int getTrialsCount(){
        Support.notifyBugsnag("UserRepository", "getRemainingTrialsCount()");

        try {
            // Reads the row of the user held by PreferencesManager; the trials and payment methods
            // below repeat the same lookup.
            User user = userDao.queryBuilder()
                    .where()
                    .eq("id", PreferencesManager.getInstance().getUser().getId())
                    .queryForFirst();

            return user.getTrialsCount();
        } catch (SQLException ex){
            Logger.debug("UserRepository: SQLException while fetching user's remaining trials count.");
            ex.printStackTrace();

            // 0 is returned only on SQLException, so callers can't tell an error from a real count
            // of zero.
            return 0;
        }
    }

    public void setTrialsCount(int trials) {
        Support.notifyBugsnag("UserRepository", "setTrialsCount()");

        try {
            User user = userDao.queryBuilder()
                    .where()
                    .eq("id", PreferencesManager.getInstance().getUser().getId())
                    .queryForFirst();

            // Overwrites the count with the given value, whatever it was before.
            user.setTrialsCount(trials);
            userDao.delete(user);
            userDao.create(user);
        } catch (SQLException ex){
            Logger.debug("UserRepository: SQLException while setting user's trials count.");
            ex.printStackTrace();
        }
    }

    public void increaseTrialsCount(){
        Support.notifyBugsnag("UserRepository", "increaseTrialsCount()");

        try {
            User user = userDao.queryBuilder()
                    .where()
                    .eq("id", PreferencesManager.getInstance().getUser().getId())
                    .queryForFirst();

            // Read, add one, then replace the row: a stored count of 2 becomes 3.
            user.setTrialsCount(user.getTrialsCount() + 1);
            userDao.delete(user);
            userDao.create(user);
        } catch (SQLException ex){
            Logger.debug("UserRepository: SQLException while increasing user's trials count.");
            ex.printStackTrace();
        }
    }

    public int getPaymentStatus(){
        Support.notifyBugsnag("UserRepository", "getPaymentStatus()");

        try {
            User user = userDao.queryBuilder()
                    .where()
                    .eq("id", PreferencesManager.getInstance().getUser().getId())
                    .queryForFirst();

            // The status is returned as stored; its codes aren't interpreted in this class.
            return user.getPaymentStatus();
        } catch (SQLException ex){
            Logger.debug("UserRepository: SQLException while fetching user's payment status.");
            ex.printStackTrace();

            // Same 0 fallback as getTrialsCount, indistinguishable from a stored status of 0.
            return 0;
        }
    }

    public void setPaymentStatus(int status) {
        Support.notifyBugsnag("UserRepository", "setPaymentStatus()");

        try {
            User user = userDao.queryBuilder()
                    .where()
                    .eq("id", PreferencesManager.getInstance().getUser().getId())
                    .queryForFirst();

            user.setPaymentStatus(status);
            userDao.delete(user);
            userDao.create(user);
        } catch (SQLException ex){
            Logger.debug("UserRepository: SQLException while setting user's payment status.");
            ex.printStackTrace();
        }
    }

    public void resetLastSyncTime(int userId) {
        Support.notifyBugsnag("UserRepository", "resetLastSyncTime()");

        try {
            // The row is found by the user id that PreferencesManager holds.
            User userRecord = userDao.queryBuilder().where().eq("id", PreferencesManager.getInstance().getUser().getId()).queryForFirst();
            // Writes an empty string as the server time and saves it with update, so the row is
            // changed in place instead of being deleted and created.
            userRecord.setServerTime("");
            userDao.update(userRecord);
        } catch (SQLException ex){
            Logger.debug("UserRepository: SQLException while resetting last sync time.");
            ex.printStackTrace();
        }
    }
}
