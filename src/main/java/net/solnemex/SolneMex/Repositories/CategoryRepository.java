/*
 * Maintains Category rows, identified by the pair of id and lang, through an OrmLite DAO taken
 * from the shared database helper. truncateTable empties the category table through the helper,
 * and createCategory inserts or replaces one category from incoming data. The constructor has to
 * obtain the DAO first, since createCategory reads that field.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.Category;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

public class CategoryRepository {
    private Dao<Category, Long> categoryDao;

    /**
     * If getting the DAO throws SQLException, the error is only logged and categoryDao stays null.
     */
    public CategoryRepository() {
        Support.notifyBugsnag("CategoryRepository", "CategoryRepository()");

        try {
            SolneMexOpenDatabaseHelper databaseHelper = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class);

            this.categoryDao = databaseHelper.getCategoriesDao();
        } catch (SQLException e) {
            Logger.debug("CategoryRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    public void truncateTable() {
        Support.notifyBugsnag("CategoryRepository", "truncateTable()");

        try {
            // Uses the helper itself, whose truncateTable takes the table name; a SQLException is
            // logged and swallowed, so the caller gets no signal.
            SolneMexOpenDatabaseHelper databaseHelper = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class);
            databaseHelper.truncateTable("category");
        } catch (SQLException e) {
            Logger.debug("CityRepository: CRITICAL - SQLException while truncating categories table.");
            e.printStackTrace();
        }
    }

    public Boolean createCategory(Category category) {
        try {
            QueryBuilder<Category, Long> queryBuilder = this.categoryDao.queryBuilder();

            // Matches on both id and lang, so the same id in two languages is kept as two separate
            // rows.
            queryBuilder.where().eq("id", category.getId()).and().eq("lang", category.getLang());

            PreparedQuery<Category> preparedQuery = queryBuilder.prepare();

            Category localCategory = this.categoryDao.queryForFirst(preparedQuery);

            // A new row is stored only when is_active is 1; a stored one goes through delete and
            // re-create.
            if (localCategory == null && category.getIsActive() == 1) {
                this.categoryDao.create(category);
            } else if (localCategory != null) {
                this.categoryDao.delete(localCategory);
                this.categoryDao.create(category);
            }

            // True comes back even when nothing is written: for id 5, lang "en", is_active 0 and
            // no stored row, neither branch runs and the method still reports true; false comes
            // only from a caught SQLException.
            return true;
        } catch (SQLException e) {
            Logger.debug("CategoryRepository: SQLException while creating a category record.");
            e.printStackTrace();
        }

        return false;
    }
}
