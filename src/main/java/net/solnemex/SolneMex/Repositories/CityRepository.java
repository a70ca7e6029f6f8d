/*
 * Wraps the ORMLite DAO for cities, fetched once in the constructor from the shared database
 * helper, and answers queries about them. Every read narrows to the language LocaleHelper reports
 * at call time, and most reads also narrow to is_active = 1, ordered by name through active().
 * createCity writes records in. hasPodcastsByType and markCityForDownload reach into the location
 * and podcast tables, linking through Location's id. SQLExceptions are printed or logged and
 * replaced by a fallback value instead of being thrown.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.Settings;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

/**
 * Access to locally cached cities, stored per id and language. Reads return the active cities of
 * the current language.
 */
public class CityRepository {
    private Dao<City, Long> cityDao;

    public CityRepository() {
        Support.notifyBugsnag("CityRepository", "CityRepository()");

        try {
            SolneMexOpenDatabaseHelper databaseHelper = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class);

            this.cityDao = databaseHelper.getCitiesDao();
        } catch (SQLException e) {
            // On failure cityDao stays null; the constructor still returns normally.
            Logger.debug("CityRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    private String language() {
        // Looked up anew on each query rather than cached in a field.
        return LocaleHelper.getLanguage(MainApplication.getContext());
    }

    public void truncateTable() {
        Support.notifyBugsnag("CityRepository", "truncateTable()");

        try {
            OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class).truncateTable("city");
        } catch (SQLException e) {
            Logger.debug("CityRepository: CRITICAL - SQLException while truncating cities table.");
            e.printStackTrace();
        }
    }

    /**
     * Upsert keyed on id plus lang: a new city is stored only when active; a stored one is replaced
     * by the incoming record, inactive or not.
     */
    public Boolean createCity(City city) {
        try {
            QueryBuilder<City, Long> queryBuilder = this.cityDao.queryBuilder();
            queryBuilder.where().eq("id", city.getId()).and().eq("lang", city.getLang());
            // The lookup key is id plus lang, so the same id in another language is a separate
            // row.
            City localCity = this.cityDao.queryForFirst(queryBuilder.prepare());

            if (localCity != null) {
                this.cityDao.delete(localCity);
            }
            // No stored row plus an inactive incoming city stores nothing. A stored row is always
            // replaced, so an inactive update hides the city from active() reads instead of
            // leaving a stale active one. All these cases return true.
            if (localCity != null || city.getIsActive() == 1) {
                this.cityDao.create(city);
            }
            return true;
        } catch (SQLException e) {
            Logger.debug("CityRepository: SQLException while creating a city record.");
            e.printStackTrace();
        }
        return false;
    }

    private QueryBuilder<City, Long> active() throws SQLException {
        QueryBuilder<City, Long> queryBuilder = this.cityDao.queryBuilder();
        queryBuilder.where().eq("lang", language()).and().eq("is_active", 1);
        return queryBuilder.orderBy("name", true);
    }

    public City findCity(int cityId) {
        try {
            QueryBuilder<City, Long> queryBuilder = this.cityDao.queryBuilder();
            queryBuilder.where().eq("id", cityId).and().eq("lang", language());
            // Unlike the list reads, this ignores is_active, so an inactive city is still found.
            // It returns null when no row matches or on error.
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The distinct country codes of the active cities.
     */
    public List<String> fetchAllCitiesISO() {
        List<String> codes = new ArrayList<>();
        // Keeps first-appearance order, so countries follow the name order of their first city:
        // cities B in FR, C in DE and D in FR give [FR, DE].
        for (City city : getAllCities()) {
            if (!codes.contains(city.getCountryCode())) {
                codes.add(city.getCountryCode());
            }
        }
        return codes;
    }

    public List<City> getAllCities() {
        try {
            return active().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public List<City> getAllCitiesByISO(String isoCode) {
        try {
            QueryBuilder<City, Long> queryBuilder = active();
            // where() starts a fresh clause, replacing the one active() set, so lang and is_active
            // are restated here. The name ordering from active() remains.
            queryBuilder.where().eq("lang", language()).and().eq("is_active", 1).and().eq("country_code", isoCode);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public List<City> getAllCitiesByLocationSet(List<Location> locations) {
        List<Integer> ids = new ArrayList<>();
        for (Location location : locations) {
            ids.add(location.getCityId());
        }
        try {
            QueryBuilder<City, Long> queryBuilder = active();
            // Duplicate city ids from several locations in one city do no harm inside the IN list.
            queryBuilder.where().eq("lang", language()).and().eq("is_active", 1).and().in("id", ids);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Returns null on SQLException, whereas the other list reads return an empty list.
        return null;
    }

    /**
     * Whether the city has an active podcast whose is_social equals type.
     */
    public Boolean hasPodcastsByType(int cityId, int type) {
        try {
            SolneMexOpenDatabaseHelper databaseHelper = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class);
            QueryBuilder<Location, Long> locations = databaseHelper.getLocationsDao().queryBuilder();
            // Subquery selecting only Location's id column, which the podcast query matches
            // against location_id.
            locations.selectColumns("id").where().eq("city_id", cityId).and().eq("lang", language()).and().eq("is_active", 1);
            QueryBuilder<Podcast, Long> podcasts = databaseHelper.getPodcastsDao().queryBuilder();
            podcasts.where().in("location_id", locations).and().eq("lang", language()).and().eq("is_active", 1).and().eq("is_social", type);
            // Counts rows rather than loading them, and any match gives true: type 1 with a single
            // active podcast whose is_social is 1 returns true.
            return podcasts.countOf() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Marks for download the active podcasts of the city's active locations that the user doesn't
     * have yet, filtered by is_social unless skipSocialCheck.
     */
    public void markCityForDownload(int cityId, Boolean isSocial, Boolean skipSocialCheck) {
        try {
            SolneMexOpenDatabaseHelper databaseHelper = OpenHelperManager.getHelper(MainApplication.getContext(), SolneMexOpenDatabaseHelper.class);
            QueryBuilder<Location, Long> queryBuilder = databaseHelper.getLocationsDao().queryBuilder();
            queryBuilder.where().eq("city_id", cityId).and().eq("lang", language()).and().eq("is_active", 1);
            List<Integer> locationIds = new ArrayList<>();
            // Collects Location ids, not the generated location_id, matching how podcasts are
            // linked. An empty list is still passed on when the city has no active locations.
            for (Location location : queryBuilder.query()) {
                locationIds.add(location.getId());
            }
            // The social filtering and the marking itself happen in PodcastRepository.
            new PodcastRepository().setPodcastDownloadStatusForSet(locationIds, Settings.DOWNLOAD_STATUS_NEEDS_DOWNLOAD, isSocial, skipSocialCheck);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
