/*
 * Reads and writes Location rows through an ORMLite DAO that the constructor gets from the shared
 * database helper; every query method depends on that DAO having been set. Most reads first limit
 * the language to seven supported codes, falling back to English. They then either build a
 * QueryBuilder filter or run raw SQL that joins locations with podcasts, and, for per-user checks,
 * with podcast_user. Some methods make a second pass through PodcastRepository, one call per
 * location, to keep only locations whose podcasts meet a condition. An SQLException is logged, and
 * the method then returns null or false, or nothing for truncateTable.
 */
package net.solnemex.SolneMex.Repositories;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.solnemex.SolneMex.Activities.MainActivity;
import net.solnemex.SolneMex.Database.SolneMexOpenDatabaseHelper;
import net.solnemex.SolneMex.Models.AroundMeArea;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;
import net.solnemex.SolneMex.Utils.Localization.LocaleHelper;

public class LocationRepository {
    /**
     * Set once by the constructor. If the helper throws, it stays null, and later query methods
     * then fail with NullPointerException before reaching their SQLException handlers.
     */
    private Dao<Location, Long> locationDao;

    public LocationRepository() {

        Support.notifyBugsnag("LocationRepository", "LocationRepository()");
        try {
            // OpenHelperManager.getHelper returns the application-wide SolneMexOpenDatabaseHelper
            // for the context, so every repository here gets its DAO from the same helper
            // instance.
            this.locationDao = OpenHelperManager.getHelper(
                    MainApplication.getContext(),
                    SolneMexOpenDatabaseHelper.class
            ).getLocationsDao();
        } catch (SQLException e) {
            Logger.debug("LocationRepository: CRITICAL - SQLException while creating objects.");
            e.printStackTrace();
        }
    }

    public void truncateTable() {

        Support.notifyBugsnag("LocationRepository", "truncateTable()");
        try {
            // Delegates to the helper's truncateTable with the table name "location". A failure is
            // logged and swallowed, so callers cannot tell whether any rows were removed.
            OpenHelperManager.getHelper(
                    MainApplication.getContext(),
                    SolneMexOpenDatabaseHelper.class
            ).truncateTable("location");
        } catch (SQLException e) {
            Logger.debug("LocationRepository: CRITICAL - SQLException while truncating locations table.");
            e.printStackTrace();
        }
    }

    /**
     * Upserts one location keyed by id plus lang, because the same id is stored once per language.
     * A new row is inserted only when the incoming record is active. An inactive record with no
     * stored match is dropped, and the method still returns true. It returns false only on
     * SQLException.
     */
    public Boolean createLocation(Location dataSourceLocation) {
        try {
            QueryBuilder<Location, Long> qb = this.locationDao.queryBuilder();

            qb.where().eq("id", dataSourceLocation.getId()).and().eq("lang", dataSourceLocation.getLang());

            PreparedQuery<Location> pq = qb.prepare();

            Location location = this.locationDao.queryForFirst(pq);

            if (location == null) {
                if (dataSourceLocation.getIsActive() == 1) {
                    this.locationDao.create(dataSourceLocation);
                }
            } else {
                location.setId(dataSourceLocation.getId());
                location.setCategoryId(dataSourceLocation.getCategoryId());
                location.setCityId(dataSourceLocation.getCityId());
                location.setName(dataSourceLocation.getName());
                location.setLatitude(dataSourceLocation.getLatitude());
                location.setLongitude(dataSourceLocation.getLongitude());
                location.setCoverImageUrl(dataSourceLocation.getCoverImageUrl());
                location.setImageUrl(dataSourceLocation.getImageUrl());
                location.setLang(dataSourceLocation.getLang());
                location.setIsActive(dataSourceLocation.getIsActive());
                location.setAudioSize(dataSourceLocation.getAudioSize());
                location.setSort(dataSourceLocation.getSort());

                // A zero rating from the source counts as absent: a stored 4.5 with incoming 0.0
                // stays 4.5, while incoming 3.0 replaces it. The test is exact, so only a value
                // equal to 0.0F is skipped.
                if(dataSourceLocation.getRating() != 0.00F ) {
                    location.setRating(dataSourceLocation.getRating());
                }

                // Download is copied unconditionally, unlike rating and view, so an incoming 0
                // does reset the stored value.
                location.setDownload(dataSourceLocation.getDownload());

                // Same rule for the view count: an incoming 0 keeps the stored count, and any
                // other value, negatives included, overwrites it.
                if(dataSourceLocation.getView() != 0 ) {
                    location.setView(dataSourceLocation.getView());
                }

                location.setShareLink(dataSourceLocation.getShareLink());

                location.setMusementLink(dataSourceLocation.getMusementLink());

                this.locationDao.update(location);
            }
        } catch (SQLException e) {
            Logger.debug("LocationRepository: SQLException while creating a location record.");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Filters in Java instead of SQL. It loads active locations of the city and language, then,
     * unless getPremium is true, keeps only those for which PodcastRepository.hasSocialState(id,
     * isSocial) holds. That costs one extra lookup per location. Returns null on SQLException.
     */
    public List<Location> getAllLocationsByCityOld(int cityId, String localeLanguage, Boolean isSocial, Boolean getPremium) {

        Support.notifyBugsnag("LocationRepository", "getAllLocationsByCity()");
        try {
            // Any language outside the seven supported codes falls back to English, so "pt"
            // becomes "en". A null argument throws NullPointerException, which the SQLException
            // handler does not catch.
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

            QueryBuilder<Location, Long> qb = this.locationDao.queryBuilder();
            // Sort keys apply in call order: download descending comes first, and name ascending
            // only breaks ties between equal download values.
            qb
                    .orderBy("download", false)
                    .orderBy("name", true).where()
                    .eq("lang", localeLanguage).and()
                    .eq("city_id", cityId).and()
                    .eq("is_active", 1);

            PreparedQuery<Location> pq = qb.prepare();
            List<Location> newList = this.locationDao.query(pq);

            // When getPremium is true the unfiltered list is returned, and isSocial is then
            // ignored.
            if(!getPremium) {

                PodcastRepository podcastRepo = new PodcastRepository();

                List<Location> list = new ArrayList<>();
                for (Location location : newList) {
                    if (podcastRepo.hasSocialState(location.getId(), isSocial)) {
                        list.add(location);
                    }
                }

                return list;
            }

            return newList;

        } catch (SQLException e) {
            Logger.debug("LocationRepository: SQLException on getAllLocationsByCity()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns active locations of one city and language that have at least one podcast, ordered by
     * sort and then by name. When getPremium is false, the podcast must also have is_social equal
     * to isSocial (true maps to 1, false to 0); when it is true, any podcast qualifies. The inner
     * join with podcasts means a location without podcasts never appears. Returns null on
     * SQLException.
     */
    public List<Location> getAllLocationsByCity(int cityId, String localeLanguage, Boolean isSocial, Boolean getPremium) {

        Support.notifyBugsnag("LocationRepository", "getAllLocationsByCity()");
        try {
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

            if(!getPremium) {

                int is_social = 0;

                if(isSocial) {
                    is_social = 1;
                }

                // The DAO's raw row mapper builds each Location from the returned columns by name,
                // which is why the query selects locations.* only.
                RawRowMapper<Location> orderedMapper = this.locationDao.getRawRowMapper();

                // GROUP BY locations.id collapses the join's one-row-per-podcast output, so a
                // location with three matching podcasts appears once. Arguments bind to the ?
                // placeholders in order: cityId 3, "fr" and isSocial true give "3", "fr", "1".
                GenericRawResults<Location> results = this.locationDao.queryRaw(
                        "SELECT locations.* FROM locations, podcasts WHERE city_id = ? and " +
                        "locations.lang = ? AND podcasts.location_id = locations.id AND podcasts.is_social = ? " +
                        "AND locations.is_active = 1 " +
                        "GROUP BY locations.id " +
                        "ORDER BY locations.sort ASC, locations.name",
                        orderedMapper,
                        String.valueOf(cityId),
                        localeLanguage,
                        String.valueOf(is_social)
                );

                return results.getResults();
            }

            // Premium path: the same join and ordering without the is_social condition, so only
            // two arguments are bound.
            RawRowMapper<Location> orderedMapper = this.locationDao.getRawRowMapper();

            GenericRawResults<Location> results = this.locationDao.queryRaw(
                    "SELECT locations.* FROM locations, podcasts WHERE city_id = ? and " +
                    "locations.lang = ? AND podcasts.location_id = locations.id " +
                    "AND locations.is_active = 1 " +
                    "GROUP BY locations.id " +
                    "ORDER BY locations.sort ASC, locations.name",
                    orderedMapper,
                    String.valueOf(cityId),
                    localeLanguage
            );

            return results.getResults();

        } catch (SQLException e) {
            Logger.debug("LocationRepository: SQLException on getAllLocationsByCity()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns locations in the current language whose coordinates fall inside the area's
     * rectangle, ordered by name. Only those that PodcastRepository reports as having podcasts are
     * kept. The language is read through MainActivity.mainActivity rather than passed in.
     */
    public List<Location> getAroundMeLocations(AroundMeArea area) {

        Support.notifyBugsnag("LocationRepository", "getAroundMeLocations()");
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

            QueryBuilder<Location, Long> qb = this.locationDao.queryBuilder();
            qb
                    .orderBy("name", true).where()
                    .eq("lang", localeLanguage).and()
                    .between("latitude", area.getLatitudeMinimum(), area.getLatitudeMaximum()).and()
                    .between("longitude", area.getLongitudeMinimum(), area.getLongitudeMaximum());

            PreparedQuery<Location> pq = qb.prepare();
            List<Location> locations = this.locationDao.query(pq);

            PodcastRepository podcastRepository = new PodcastRepository();

            List<Location> filteredPodcasts = new ArrayList<>();
            // Makes one PodcastRepository query per location in the rectangle, so the cost grows
            // with the number of locations found.
            for(Location location : locations) {
                if(podcastRepository.hasPodcastsAssociatedToLocation(location.getId())) {
                    filteredPodcasts.add(location);
                }
            }

            return filteredPodcasts;

        } catch (SQLException e) {
            Logger.debug("LocationRepository: SQLException on getAroundMeLocations()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the current-language rows for the locations the given podcasts point to, ordered by
     * name. Several podcasts in one location add the same id more than once, but IN still yields
     * that location a single time. Returns null on SQLException.
     */
    public List<Location> getAllLocationsByPodcastSet(List<Podcast> podcasts) {

        Support.notifyBugsnag("LocationRepository", "getAllLocationsByPodcastSet()");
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

            List<Integer> locationIds = new ArrayList<>();
            for(Podcast podcast : podcasts) {
                locationIds.add(podcast.getLocationId());
            }

            QueryBuilder<Location, Long> qb = this.locationDao.queryBuilder();
            qb
                    .orderBy("name", true).where()
                    .in("id", locationIds).and()
                    .eq("lang", localeLanguage);

            PreparedQuery<Location> pq = qb.prepare();
            return this.locationDao.query(pq);

        } catch (SQLException e) {
            Logger.debug("LocationRepository: SQLException on getAllLocationsByCity()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds a podcast's location by id alone, with no language filter. queryForFirst returns null
     * when nothing matches. When rows exist for several languages, no order is set, so which
     * language comes back is not fixed.
     */
    public Location getLocationByPodcast(Podcast podcast) {

        Support.notifyBugsnag("LocationRepository", "getLocationByPodcast()");
        try {
            QueryBuilder<Location, Long> qb = this.locationDao.queryBuilder();
            qb
                    .where()
                    .eq("id", podcast.getLocationId());

            PreparedQuery<Location> pq = qb.prepare();
            return this.locationDao.queryForFirst(pq);
        } catch (SQLException e) {
            Logger.debug("LocationRepository: SQLException on getLocationByPodcast()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like getAllLocationsByPodcastSet, but restricted to one city and ordered by download count
     * descending, then by name.
     */
    public List<Location> getAllLocationsByPodcastSetAndCity(List<Podcast> podcasts, int cityId) {

        Support.notifyBugsnag("LocationRepository", "getAllLocationsByPodcastSetAndCity()");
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

            List<Integer> locationIds = new ArrayList<>();
            for(Podcast podcast : podcasts) {
                locationIds.add(podcast.getLocationId());
            }

            QueryBuilder<Location, Long> qb = this.locationDao.queryBuilder();
            qb
                    .orderBy("download", false)
                    .orderBy("name", true)
                    .where()
                    .in("id", locationIds).and()
                    .eq("city_id", cityId).and()
                    .eq("lang", localeLanguage);

            PreparedQuery<Location> pq = qb.prepare();
            return this.locationDao.query(pq);

        } catch (SQLException e) {
            Logger.debug("LocationRepository: SQLException on getAllLocationsByCity()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Tells whether the city has any location in the current language with a podcast that passes
     * hasSocialState(id, getPremium), with getPremium passed as the social state. Returns false
     * when the city has no locations, when none passes, and also on SQLException.
     */
    public Boolean hasLocationForCityId(int cityId, Boolean getPremium) {
        Support.notifyBugsnag("LocationRepository", "hasLocationForCityId()");
        try {
            String localeLanguage = LocaleHelper.getLanguage(MainActivity.mainActivity);;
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

            QueryBuilder<Location, Long> qb = this.locationDao.queryBuilder();
            qb
                    .where()
                    .eq("city_id", cityId).and()
                    .eq("lang", localeLanguage);

            PreparedQuery<Location> pq = qb.prepare();
            List<Location> locations = this.locationDao.query(pq);

            Boolean results = false;
            if(locations.size() > 0) {
                PodcastRepository podcastRepository = new PodcastRepository();

                // Stops at the first location that passes, so there is at most one
                // PodcastRepository lookup per location, and often fewer.
                for(Location location : locations) {
                    if(podcastRepository.hasSocialState(location.getId(), getPremium)) {
                        results = true;
                        break;
                    }
                }
            }

            return results;
        } catch (SQLException e) {
            Logger.debug("LocationRepository: SQLException on hasLocationForCityId()");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true when the current user has no active non-social podcast at this location in
     * podcast_user for the current language. A location with no such podcast at all also gives
     * true. Returns false on SQLException.
     */
    public Boolean isFullySocial(int locationId) {
        String localeLanguage = LocaleHelper.getLanguage(MainApplication.getContext());;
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

        try {
            // The user id comes from PreferencesManager's current user. LIMIT 0,1 stops at the
            // first matching non-social podcast, since only whether one exists matters.
            String sql = "SELECT podcasts.id " +
                    "FROM podcast_user, podcasts, locations " +
                    "WHERE podcast_user.lang = '" + localeLanguage + "' AND podcast_user.user_id = " + PreferencesManager.getInstance().getUser().getId() + " " +
                    "AND podcasts.is_active = 1 AND podcasts.id = podcast_user.podcast_id AND locations.id = podcasts.location_id AND locations.id = " + locationId + " AND podcasts.is_social = 0 ORDER BY podcasts.sort LIMIT 0,1";

            GenericRawResults<String> rawResults = this.locationDao.queryRaw(
                    sql,
                    new RawRowMapper<String>() {
                        @Override
                        public String mapRow(String[] columnNames,
                                             String[] dataResults) throws SQLException {
                            // first index is the result of the "podcasts.id" column
                            return dataResults[0];
                        }
                    }
            );

            // An empty result means no non-social podcast was found. For example, a location whose
            // user-linked active podcasts all have is_social = 1 returns true.
            return rawResults.getResults().size() == 0;
        } catch (SQLException e) {
            Logger.debug("LocationRepository: SQLException on isFullySocial()");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the ids of the city's locations that have at least one active social podcast linked
     * to the current user in podcast_user for the current language. GROUP BY lists each id once.
     * Returns null on SQLException.
     */
    public List<Integer> fetchSocialLocationsForCity(final int cityId) {
        String localeLanguage = LocaleHelper.getLanguage(MainApplication.getContext());;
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

        try {
            String sql = "SELECT locations.id " +
                    "FROM podcast_user, podcasts, locations " +
                    "WHERE podcast_user.lang = '" + localeLanguage + "' AND podcast_user.user_id = " + PreferencesManager.getInstance().getUser().getId() + " " +
                    "AND podcasts.is_active = 1 AND podcasts.id = podcast_user.podcast_id AND locations.id = podcasts.location_id AND podcasts.is_social = 1 AND locations.city_id = " + cityId + " " +
                    "GROUP BY locations.id";

            GenericRawResults<Integer> rawResults = this.locationDao.queryRaw(
                    sql,
                    new RawRowMapper<Integer>() {
                        @Override
                        public Integer mapRow(String[] columnNames,
                                             String[] dataResults) throws SQLException {
                            // first index is the result of the "locations.id" column
                            return Integer.valueOf(dataResults[0]);
                        }
                    }
            );

            return rawResults.getResults();
        } catch (SQLException e) {
            Logger.debug("LocationRepository: SQLException on isFullySocial()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works like fetchSocialLocationsForCity but ignores podcast_user. It lists active locations
     * of the city and language that have any active social podcast, whatever user they belong to.
     * Returns null on SQLException.
     */
    public List<Integer> fetchSocialLocationsForCityExcludingDownloads(final int cityId) {
        String localeLanguage = LocaleHelper.getLanguage(MainApplication.getContext());;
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

        try {
            PreferencesManager.getInstance().getUser().getId();

            String sql = "SELECT locations.id " +
                    "FROM podcasts, locations " +
                    "WHERE locations.city_id = " + cityId + " and locations.lang = '" + localeLanguage + "' " +
                    "AND podcasts.is_active = 1 and locations.is_active = 1 AND locations.id = podcasts.location_id " +
                    "AND podcasts.is_social = 1 " +
                    "GROUP BY locations.id";

            GenericRawResults<Integer> rawResults = this.locationDao.queryRaw(
                    sql,
                    new RawRowMapper<Integer>() {
                        @Override
                        public Integer mapRow(String[] columnNames,
                                              String[] dataResults) throws SQLException {
                            // first index is the result of the "locations.id" column
                            return Integer.valueOf(dataResults[0]);
                        }
                    }
            );

            return rawResults.getResults();
        } catch (SQLException e) {
            Logger.debug("LocationRepository: SQLException on isFullySocial()");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works like isFullySocial without the user link: returns true when no active non-social
     * podcast exists for the location, using podcasts.lang rather than podcast_user.lang. Returns
     * false on SQLException, so false alone does not prove that a non-social podcast exists.
     */
    public Boolean isFullySocialForAroundMe(int locationId) {

        String localeLanguage = LocaleHelper.getLanguage(MainApplication.getContext());;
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

        try {
            String sql = "SELECT podcasts.id " +
                    "FROM podcasts, locations " +
                    "WHERE podcasts.lang = '" + localeLanguage + "' " +
                    "AND podcasts.is_active = 1 " +
                    "AND locations.id = podcasts.location_id " +
                    "AND locations.id = " + locationId + " " +
                    "AND podcasts.is_social = 0 " +
                    "ORDER BY podcasts.sort LIMIT 0,1";

            GenericRawResults<String> rawResults = this.locationDao.queryRaw(
                    sql,
                    new RawRowMapper<String>() {
                        @Override
                        public String mapRow(String[] columnNames,
                                             String[] dataResults) throws SQLException {
                            // first index is the result of the "podcasts.id" column
                            return dataResults[0];
                        }
                    }
            );

            return rawResults.getResults().size() == 0;

        } catch (SQLException e) {
            Logger.debug("LocationRepository: SQLException on isFullySocialForAroundMe()");
            e.printStackTrace();
            return false;
        }
    }
}
