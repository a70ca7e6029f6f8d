/*
 * Persists in-app purchase records and finds them for the current user. createOrUpdateUserPurchase
 * keys rows by token and replaces any match, while the lookups filter by the user id read from
 * PreferencesManager. If that id cannot be read, each lookup falls back to 0 and so matches only
 * rows stored with user_id 0. SQLExceptions are logged and come back as false or null.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.UserPurchase;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

public class UserPurchaseRepository {
    private Dao<UserPurchase, Long> userPurchasesDao;

    // The class constructor.
    // We create instances of our repository objects here.
    public UserPurchaseRepository() {
        Support.notifyBugsnag("UserPurchaseRepository", "UserPurchaseRepository()");
        try {
            userPurchasesDao = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).getUserPurchasesDao();
        } catch (SQLException e) {
            Logger.debug("UserPurchaseRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    // erases all records of the user_purchases table
    public void truncateTable() {
        Support.notifyBugsnag("UserPurchaseRepository", "truncateTable()");

        try {
            OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).truncateTable("user_purchases");
        } catch (SQLException e) {
            Logger.debug("UserPurchaseRepository: CRITICAL - SQLException while truncating user_purchases table.");
            e.printStackTrace();
        }
    }

    // replaces any existing purchase with the same token
    public Boolean createOrUpdateUserPurchase(UserPurchase purchase) {
        try {
            QueryBuilder<UserPurchase, Long> queryBuilder = userPurchasesDao.queryBuilder();

            // Matches by token alone, across all users.
            queryBuilder.where().eq("token", purchase.getToken());
            PreparedQuery<UserPurchase> preparedQuery = queryBuilder.prepare();

            UserPurchase existing_purchase = userPurchasesDao.queryForFirst(preparedQuery);

            if (existing_purchase == null) {
                userPurchasesDao.create(purchase);
            } else {
                // The whole record is replaced: unlike the social video upsert, no field of the
                // old row is carried over.
                userPurchasesDao.delete(existing_purchase);
                userPurchasesDao.create(purchase);
            }

            return true;
        } catch (SQLException e) {
            Logger.debug("UserPurchaseRepository: SQLException while creating an user purchase record.");
            e.printStackTrace();
            return false;
        }
    }

    // gets the current user's purchases which have not been notified to the server yet
    public List<UserPurchase> fetchUnnotifiedPurchases() {
        Support.notifyBugsnag("UserPurchaseRepository", "fetchUnnotifiedPurchases()");
        // Stays 0 if reading the current user throws for any reason, for example when no user is
        // stored.
        int userId = 0;

        try {
            userId = PreferencesManager.getInstance().getUser().getId();
        } catch (Exception ex) { }

        try {
            QueryBuilder<UserPurchase, Long> queryBuilder = userPurchasesDao.queryBuilder();

            // Returns the rows not yet sent to the server, filtered to this user. The result is
            // null after a SQLException.
            queryBuilder.where().eq("notified_to_server", false).and().eq("user_id", userId);
            PreparedQuery<UserPurchase> preparedQuery = queryBuilder.prepare();

            return userPurchasesDao.query(preparedQuery);
        } catch (SQLException e) {
            Logger.debug("UserPurchaseRepository: SQLException on fetchUnnotifiedPurchases()");
            e.printStackTrace();
        }

        return null;
    }

    // gets a purchase object from this user
    public UserPurchase getPurchase(String order_id, String token) {
        Support.notifyBugsnag("UserPurchaseRepository", "getPurchase()");

        // Returns null at once only when both order_id and token are null or empty. If just one is
        // given, the search uses that one.
        if((order_id == null || order_id.equals("")) && ((token == null || token.equals("")))) {
            return null;
        }

        try {
            int userId = 0;

            try {
                userId = PreferencesManager.getInstance().getUser().getId();
            } catch(Exception ex) { }

            QueryBuilder<UserPurchase, Long> queryBuilder = userPurchasesDao.queryBuilder();

            // Conditions are added one by one, and a null or empty argument is left out. Example:
            // order_id "A" with an empty token filters on user_id and order_id only.
            Where<UserPurchase, Long> query = queryBuilder.where()
                    .eq("user_id", userId);

            if(order_id != null && !order_id.equals("")) {
                query.and().eq("order_id", order_id);
            }

            if(token != null && !token.equals("")) {
                query.and().eq("token", token);
            }

            PreparedQuery<UserPurchase> preparedQuery = queryBuilder.prepare();

            return userPurchasesDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            Logger.debug("UserPurchaseRepository: SQLException on fetchUnnotifiedPurchases()");
            e.printStackTrace();
        }

        return null;
    }



    // gets a purchase object from this user
    public UserPurchase findPurchase(String order_id, String token) {
        Support.notifyBugsnag("UserPurchaseRepository", "findPurchase()");
        int userId = 0;

        try {
            userId = PreferencesManager.getInstance().getUser().getId();
        } catch (Exception ex) { }

        try {
            QueryBuilder<UserPurchase, Long> queryBuilder = userPurchasesDao.queryBuilder();

            // Unlike getPurchase, both values are used as given, so an empty or null argument is
            // not skipped.
            queryBuilder.where()
                    .eq("order_id", order_id)
                    .and().eq("token", token)
                    .and().eq("user_id", userId);
            PreparedQuery<UserPurchase> preparedQuery = queryBuilder.prepare();

            return userPurchasesDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            Logger.debug("UserPurchaseRepository: SQLException on fetchUnnotifiedPurchases()");
            e.printStackTrace();
        }

        return null;
    }
}
