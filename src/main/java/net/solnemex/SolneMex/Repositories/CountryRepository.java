/*
 * Reads and writes Country rows through an ORMLite DAO that the constructor takes from the shared
 * SolneMex database helper. Each method catches SQLException and prints it. It then returns a
 * neutral value, false or an empty list, instead of throwing.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.Country;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

/**
 * Access to the country names bundled with the app, one row per country and language.
 */
public class CountryRepository {
    /**
     * Set once in the constructor. It stays null if getting the DAO throws.
     */
    private Dao<Country, Long> countryDao;

    public CountryRepository() {
        try {
            this.countryDao = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).getCountriesDao();
        } catch (SQLException e) {
            Logger.debug("CountryRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the insert completes. A failed insert is logged and gives false.
     */
    public Boolean createCountry(Country country) {
        try {
            this.countryDao.create(country);
            return true;
        } catch (SQLException e) {
            Logger.debug("CountryRepository: SQLException while creating a country record.");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The countries of the given codes in the given language, by name.
     */
    public List<Country> getAllCountriesFromSetLocalized(List<String> isoCodes, String lang) {
        try {
            QueryBuilder<Country, Long> queryBuilder = this.countryDao.queryBuilder();
            // Rows must match one of the given codes and exactly the given language.
            queryBuilder.where().in("iso_code", isoCodes).and().eq("lang", lang);
            // Sorted by name in ascending order.
            return queryBuilder.orderBy("name", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // An SQLException gives an empty list, not null, so callers can iterate without checking.
        return new ArrayList<>();
    }
}
