/*
 * Records which notifications the current user has read, through an ORMLite DAO for
 * NotificationRead rows in the notification_read table, and can check for such a row or clear the
 * table. The constructor obtains the DAO from the shared SolneMexOpenDatabaseHelper; truncation
 * calls that helper directly instead. A SQLException is logged and becomes a false result or a
 * no-op rather than propagating.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.NotificationRead;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

public class NotificationReadRepository {
    private Dao<NotificationRead, Long> notificationReadDao;

    public NotificationReadRepository() {
        Support.notifyBugsnag("NotificationReadRepository", "NotificationReadRepository()");

        try {
            // The DAO is fetched once here and reused by createNotificationRead and exists.
            notificationReadDao = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).getNotificationReadDao();
        } catch (SQLException e) {
            Logger.debug("NotificationReadRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    public void truncateTable() {
        Support.notifyBugsnag("NotificationReadRepository", "truncateTable()");

        try {
            // Truncation goes by table name string, so it must stay in step with the table
            // NotificationRead maps to.
            OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).truncateTable("notification_read");
        } catch (SQLException e) {
            Logger.debug("NotificationReadRepository: CRITICAL - SQLException while truncating notification_read table.");
            e.printStackTrace();
        }
    }

    /**
     * Returns true exactly when create did not throw; the row count create returns is not checked.
     */
    public Boolean createNotificationRead(NotificationRead notificationRead) {
        try {
            notificationReadDao.create(notificationRead);
            return true;
        } catch (SQLException e) {
            Logger.debug("NotificationReadRepository: SQLException while creating a notification read record.");
            e.printStackTrace();
            return false;
        }
    }

    public Boolean exists(int notificationId) {
        Support.notifyBugsnag("NotificationReadRepository", "exists()");

        try {
            QueryBuilder<NotificationRead, Long> builder = notificationReadDao.queryBuilder();

            // The column names must match the model's mapped columns; the user id is read at call
            // time, so notification 7 read by user 3 reports false while user 4 is logged in.
            builder.where()
                    .eq("notification_id", notificationId)
                    .and()
                    .eq("user_id", PreferencesManager.getInstance().getUser().getId());

            PreparedQuery<NotificationRead> query = builder.prepare();

            // Duplicate rows still give true; a SQL failure yields false, indistinguishable from
            // unread.
            return notificationReadDao.query(query).size() > 0;
        } catch (SQLException e) {
            Logger.debug("NotificationReadRepository: SQLException while checking existence of a NotificationRead record.");
            e.printStackTrace();
            return false;
        }
    }
}
