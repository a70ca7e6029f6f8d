/*
 * Keeps notifications in a local table through an ORMLite DAO from the shared database helper.
 * truncateTable clears the table, createNotification inserts one row per call, and
 * getAllNotifications returns the active ones, newest first. Failures are logged; the read then
 * returns null and the insert returns false.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.SolneMexNotification;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

public class SolneMexNotificationRepository {
    /**
     * Stays null if the helper throws in the constructor, and every method then fails with
     * NullPointerException instead of reaching its SQLException handler.
     */
    private Dao<SolneMexNotification, Long> notificationsDao;

    public SolneMexNotificationRepository() {

        Support.notifyBugsnag("SolneMexNotificationRepository", "SolneMexNotificationRepository()");
        try {
            this.notificationsDao = OpenHelperManager.getHelper(
                    MainApplication.getContext(),
                    SolneMexOpenDatabaseHelper.class
            ).getNotificationsDao();
        } catch (SQLException e) {
            Logger.debug("SolneMexNotificationRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    public void truncateTable() {

        Support.notifyBugsnag("SolneMexNotificationRepository", "truncateTable()");
        try {
            // Clears the table named "notifications" through the helper. A failure is only logged,
            // so callers cannot tell whether the table was emptied.
            OpenHelperManager.getHelper(
                    MainApplication.getContext(),
                    SolneMexOpenDatabaseHelper.class
            ).truncateTable("notifications");
        } catch (SQLException e) {
            Logger.debug("SolneMexNotificationRepository: CRITICAL - SQLException while truncating notifications table.");
            e.printStackTrace();
        }
    }

    /**
     * Plain insert with no check for an existing notification. False means the DAO threw
     * SQLException.
     */
    public Boolean createNotification(SolneMexNotification notification) {
        try {
            this.notificationsDao.create(notification);
        } catch (SQLException e) {
            Logger.debug("SolneMexNotificationRepository: SQLException while creating a notification record.");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public List<SolneMexNotification> getAllNotifications() {

        Support.notifyBugsnag("SolneMexNotificationRepository", "getAllNotifications()");
        try {
            String localeLanguage = LocaleHelper.getLanguage(MainActivity.mainActivity);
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

            QueryBuilder<SolneMexNotification, Long> qb = this.notificationsDao.queryBuilder();
            // The only filter is is_active = 1, and created_at descending puts the newest
            // notification first.
            qb
                    .orderBy("created_at", false)
                    .where()
                    .eq("is_active", 1);

            PreparedQuery<SolneMexNotification> pq = qb.prepare();
            return this.notificationsDao.query(pq);

        } catch (SQLException e) {
            Logger.debug("SolneMexNotificationRepository: SQLException on getAllNotifications()");
            e.printStackTrace();
            return null;
        }
    }
}
