/*
 * Stores and looks up social video operation records keyed by file path, through an ORMLite DAO
 * that the constructor takes once from the app's database helper. Writes go through
 * createOrUpdateSocialVideoOperation, which finds a row with the same file_path, deletes it and
 * creates the new record, so calls made through it leave one row per path. Readers look up by
 * original path, by original or cropped path, or take the newest row by creation date. Each
 * SQLException is caught and logged and comes back to the caller as false or null. If the helper
 * throws in the constructor, the DAO field is left null.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Date;

import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.SocialVideoOperation;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

public class SocialVideoOperationRepository {
    /**
     * Set once in the constructor and used by every query method; truncateTable does not use it.
     */
    private Dao<SocialVideoOperation, Long> socialVideoOperationsDao;

    // The class constructor.
    // We create instances of our repository objects here.
    public SocialVideoOperationRepository() {
        Support.notifyBugsnag("SocialVideoOperationRepository", "SocialVideoOperationRepository()");
        try {
            socialVideoOperationsDao = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).getSocialVideoOperationsDao();
        } catch (SQLException e) {
            Logger.debug("SocialVideoOperationRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    // erases all records of the social_video_operations table
    public void truncateTable() {
        Support.notifyBugsnag("SocialVideoOperationRepository", "truncateTable()");
        try {
            // Truncation goes through the helper by table name, not through the DAO field.
            OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).truncateTable("social_video_operations");
        } catch (SQLException e) {
            Logger.debug("SocialVideoOperationRepository: CRITICAL - SQLException while truncating social_video_operations table.");
            e.printStackTrace();
        }
    }

    // If necessary, it overwrites an existing record for the same file path,
    // keeping its creation date and any fields the new operation leaves empty.
    public Boolean createOrUpdateSocialVideoOperation(SocialVideoOperation operation) {
        try {
            QueryBuilder<SocialVideoOperation, Long> queryBuilder = socialVideoOperationsDao.queryBuilder();

            // Matches the original file_path only, not cropped_file_path, unlike
            // hasSocialVideoOperation.
            queryBuilder.where().eq("file_path", operation.getFilePath());
            PreparedQuery<SocialVideoOperation> preparedQuery = queryBuilder.prepare();

            SocialVideoOperation existingOperation = socialVideoOperationsDao.queryForFirst(preparedQuery);

            if (existingOperation == null) {
                // A new record always gets the current time and markedForUpload false, overriding
                // whatever the caller set on these two fields.
                operation.setCreatedAt(new Date());
                operation.setMarkedForUpload(false);
                Logger.debug("==> CREATING WITH MARKED TO FALSE");
                socialVideoOperationsDao.create(operation);
            } else {
                // Keeping the first creation date means getPendingVideoOperation orders by when
                // the path was first recorded, not by the latest update.
                operation.setCreatedAt(existingOperation.getCreatedAt());

                // Null fields inherit the stored value and non-null fields overwrite it. Example:
                // a caller passing caption "x" and place null ends up with caption "x" and the old
                // place.
                if (operation.getMarkedForUpload() == null) {
                    operation.setMarkedForUpload(existingOperation.getMarkedForUpload());
                }

                if (operation.getCaption() == null) {
                    operation.setCaption(existingOperation.getCaption());
                }

                if (operation.getPlace() == null) {
                    operation.setPlace(existingOperation.getPlace());
                }

                if (operation.getPlaceData() == null) {
                    operation.setPlaceData(existingOperation.getPlaceData());
                }

                // The row is replaced by delete then create, not updated in place. No transaction
                // wraps the two calls, so if create throws, the old row is already gone and the
                // method returns false.
                socialVideoOperationsDao.delete(existingOperation);
                socialVideoOperationsDao.create(operation);
            }

            return true;
        } catch (SQLException e) {
            Logger.debug("SocialVideoOperationRepository: SQLException while creating a social video operation record.");
            e.printStackTrace();
            return false;
        }
    }

    // checks both the original and the cropped file path
    public Boolean hasSocialVideoOperation(String filePath) {
        try {
            QueryBuilder<SocialVideoOperation, Long> queryBuilder = socialVideoOperationsDao.queryBuilder();

            // A path matches if it equals either the original or the cropped path.
            queryBuilder.where()
                    .eq("file_path", filePath)
                    .or()
                    .eq("cropped_file_path", filePath);
            PreparedQuery<SocialVideoOperation> preparedQuery = queryBuilder.prepare();

            return socialVideoOperationsDao.queryForFirst(preparedQuery) != null;
        } catch (SQLException e) {
            Logger.debug("SocialVideoOperationRepository: SQLException on hasSocialVideoOperation()");
            e.printStackTrace();
            return  false;
        }
    }

    // pick the most recently created social video
    public SocialVideoOperation getPendingVideoOperation() {
        try {
            QueryBuilder<SocialVideoOperation, Long> queryBuilder = socialVideoOperationsDao.queryBuilder();

            // Descending order puts the newest created_at first. queryForFirst returns null when
            // the table is empty.
            queryBuilder.orderBy("created_at", false);
            PreparedQuery<SocialVideoOperation> preparedQuery = queryBuilder.prepare();

            return socialVideoOperationsDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            Logger.debug("SocialVideoOperationRepository: SQLException on getPendingVideoOperation()");
            e.printStackTrace();
        }

        return null;
    }

    // get the video object responsible for a particular file path
    public SocialVideoOperation findSocialVideoOperation(String filePath) {
        try {
            QueryBuilder<SocialVideoOperation, Long> queryBuilder = socialVideoOperationsDao.queryBuilder();

            // Returns null both when no row matches and after a SQLException.
            queryBuilder.where().eq("file_path", filePath);
            PreparedQuery<SocialVideoOperation> preparedQuery = queryBuilder.prepare();

            return socialVideoOperationsDao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            Logger.debug("SocialVideoOperationRepository: SQLException on getPendingVideoOperation()");
            e.printStackTrace();
        }

        return null;
    }
}
