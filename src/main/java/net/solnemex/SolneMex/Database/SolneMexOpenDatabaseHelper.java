/*
 * Opens the app's local SQLite database through ORMLite and creates or migrates its schema. On a
 * fresh install, onCreate builds all fifteen tables and then seeds the country table from seven
 * per-language JSON resources. On an existing install, onUpgrade raises an older schema version by
 * version up to DATABASE_VERSION. Callers get one DAO per model class from lazily filled fields,
 * and these fields are shared until close() clears them. truncateTable lets callers empty a table
 * by a string key instead of by its model class.
 */
package net.solnemex.SolneMex.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;

import net.solnemex.SolneMex.Models.ApplicationSettings;
import net.solnemex.SolneMex.Models.Category;
import net.solnemex.SolneMex.Models.City;
import net.solnemex.SolneMex.Models.Country;
import net.solnemex.SolneMex.Models.Location;
import net.solnemex.SolneMex.Models.SolneMexNotification;
import net.solnemex.SolneMex.Models.News;
import net.solnemex.SolneMex.Models.NotificationRead;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Models.SocialVideoOperation;
import net.solnemex.SolneMex.Models.User;
import net.solnemex.SolneMex.Models.UserDownload;
import net.solnemex.SolneMex.Models.UserLike;
import net.solnemex.SolneMex.Models.UserPurchase;
import net.solnemex.SolneMex.Models.UserSettings;
import net.solnemex.SolneMex.R;
import net.solnemex.SolneMex.Repositories.CountryRepository;
import net.solnemex.SolneMex.Utils.Application.MainApplication;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

public class SolneMexOpenDatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Name of the database file that SQLiteOpenHelper opens or creates under the app's database
     * directory.
     */
    private static final String DATABASE_NAME = "solnemex";
    /**
     * Raising this number makes the next open call onUpgrade with the stored old version, so each
     * increase needs a matching `if (oldVersion < N)` block there and, for new tables, a
     * createTable call in onCreate.
     */
    private static final int DATABASE_VERSION = 11;
    /**
     * Each DAO field stays null until its getter first runs, and close() sets it back to null.
     */
    private Dao<User, Long> userDao;
    private Dao<Country, Long> countriesDao;
    private Dao<City, Long> citiesDao;
    private Dao<Category, Long> categoriesDao;
    private Dao<Location, Long> locationsDao;
    private Dao<Podcast, Long> podcastsDao;
    private Dao<UserDownload, Long> userDownloadDao;
    private Dao<News, Long> newsDao;
    private Dao<UserLike, Long> userLikesDao;
    private Dao<SolneMexNotification, Long> notificationsDao;
    private Dao<NotificationRead, Long> notificationReadDao;
    private Dao<UserSettings, Long> userSettingsDao;
    private Dao<SocialVideoOperation, Long> socialVideoOperationsDao;
    private Dao<UserPurchase, Long> userPurchasesDao;
    private Dao<ApplicationSettings, Long> applicationSettingsDao;

    public SolneMexOpenDatabaseHelper(Context context) {
        // Passing the raw config resource makes ORMLite read the table mappings from the generated
        // ormlite_config file instead of scanning annotations, so the file must match the current
        // model classes.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // The tables are created one after another and the SQLException is caught only once,
            // so a failure stops the remaining createTable calls and the country import; the error
            // is logged and not rethrown, so opening continues.
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Country.class);
            TableUtils.createTable(connectionSource, City.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Location.class);
            TableUtils.createTable(connectionSource, Podcast.class);
            TableUtils.createTable(connectionSource, UserDownload.class);
            TableUtils.createTable(connectionSource, News.class);
            TableUtils.createTable(connectionSource, UserLike.class);
            TableUtils.createTable(connectionSource, SolneMexNotification.class);
            TableUtils.createTable(connectionSource, NotificationRead.class);
            TableUtils.createTable(connectionSource, UserSettings.class);
            TableUtils.createTable(connectionSource, SocialVideoOperation.class);
            TableUtils.createTable(connectionSource, UserPurchase.class);
            TableUtils.createTable(connectionSource, ApplicationSettings.class);
            // Seeding comes last because it writes into the country table, which must already
            // exist.
            importCountries();
        } catch (SQLException e) {
            Logger.debug("SolneMexOpenDatabaseHelper: CRITICAL - onCreate() unable to create database tables.");
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        if(oldVersion < 2) {
            try {
                // Version 1 databases lack the notification tables, which onCreate creates for new
                // installs.
                TableUtils.createTable(connectionSource, SolneMexNotification.class);
                TableUtils.createTable(connectionSource, NotificationRead.class);
            } catch (SQLException e) {
                Logger.debug("SolneMexOpenDatabaseHelper: CRITICAL - onUpgrade() unable to create database tables for notifications and notification_read.");
                e.printStackTrace();
            }
            try {
                // The cities DAO serves only as a handle for raw SQL; executeRaw runs each
                // statement as written, so it can alter the locations and podcasts tables too.
                Dao<City, Long> dao = getCitiesDao();
                // The three ALTERs share one try, so if one fails, the statements after it in this
                // block are skipped.
                dao.executeRaw("ALTER TABLE `cities` ADD COLUMN musement_link VARCHAR;");
                dao.executeRaw("ALTER TABLE `locations` ADD COLUMN musement_link VARCHAR;");
                dao.executeRaw("ALTER TABLE `podcasts` ADD COLUMN musement_link VARCHAR;");
            } catch(SQLException e) {
                Logger.debug("SolneMexOpenDatabaseHelper: CRITICAL - onUpgrade() unable to alter cities, locations and podcasts tables.");
                e.printStackTrace();
            }
        }
        if(oldVersion < 3) {
            try {
                // As in the v2 step, this DAO just executes raw SQL, including the ALTER on the
                // podcasts table.
                Dao<Location, Long> locationsDao = getLocationsDao();
                locationsDao.executeRaw("ALTER TABLE `locations` ADD COLUMN rating FLOAT;");
                locationsDao.executeRaw("ALTER TABLE `locations` ADD COLUMN view INTEGER;");
                locationsDao.executeRaw("ALTER TABLE `podcasts` ADD COLUMN rating INTEGER;");
            } catch(SQLException e) {
                Logger.debug("SolneMexOpenDatabaseHelper: CRITICAL - onUpgrade() unable to alter locations for v3.");
                e.printStackTrace();
            }
        }
        if(oldVersion < 4) {
            try {
                Dao<User, Long> userDao = getUserDao();
                // Adds the columns to the table named `user`, the same table that the "user" key
                // in truncateTable clears through User.class.
                userDao.executeRaw("ALTER TABLE `user` ADD COLUMN username VARCHAR;");
                userDao.executeRaw("ALTER TABLE `user` ADD COLUMN avatar VARCHAR;");
            } catch(SQLException e) {
                Logger.debug("SolneMexOpenDatabaseHelper: CRITICAL - onUpgrade() unable to alter users for v4");
                e.printStackTrace();
            }
        }
        if(oldVersion < 5) {
            try {
                Dao<Location, Long> locationsDao = getLocationsDao();
                // DEFAULT 1 gives rows that already exist a sort value of 1 instead of NULL.
                locationsDao.executeRaw("ALTER TABLE `locations` ADD COLUMN sort INTEGER DEFAULT 1;");
            } catch(SQLException e) {
                Logger.debug("SolneMexOpenDatabaseHelper: CRITICAL - onUpgrade() unable to alter users for v5");
                e.printStackTrace();
            }
        }
        if(oldVersion < 6) {
            try {
                Dao<City, Long> citiesDao = getCitiesDao();
                // Existing cities get 0 here, and the same default applies to is_free in the v10
                // step.
                citiesDao.executeRaw("ALTER TABLE `cities` ADD COLUMN is_coming_soon INTEGER DEFAULT 0;");
            } catch(SQLException e) {
                Logger.debug("SolneMexOpenDatabaseHelper: CRITICAL - onUpgrade() unable to alter users for v6");
                e.printStackTrace();
            }
        }
        if(oldVersion < 7) {
            try {
                // From v7 on, new tables come from TableUtils.createTable using the model
                // mappings, not from hand-written SQL.
                TableUtils.createTable(connectionSource, UserSettings.class);
            } catch (SQLException e) {
                Logger.debug("SolneMexOpenDatabaseHelper: CRITICAL - onUpgrade() unable to create database table for user_settings.");
                e.printStackTrace();
            }
        }
        if(oldVersion < 8) {
            try {
                TableUtils.createTable(connectionSource, SocialVideoOperation.class);
            } catch (SQLException e) {
                Logger.debug("SolneMexOpenDatabaseHelper: CRITICAL - onUpgrade() unable to create database table for social_video_operations.");
                e.printStackTrace();
            }
        }
        if(oldVersion < 9) {
            try {
                TableUtils.createTable(connectionSource, UserPurchase.class);
                // Both tables share one try, so if user_purchases fails, application_settings is
                // not created in this step.
                TableUtils.createTable(connectionSource, ApplicationSettings.class);
            } catch (SQLException e) {
                Logger.debug("SolneMexOpenDatabaseHelper: CRITICAL - onUpgrade() unable to create database tables for user_purchases and application_settings.");
                e.printStackTrace();
            }
        }
        if(oldVersion < 10) {
            try {
                Dao<City, Long> citiesDao = getCitiesDao();
                citiesDao.executeRaw("ALTER TABLE `cities` ADD COLUMN is_free INTEGER DEFAULT 0;");
            } catch(SQLException e) {
                Logger.debug("SolneMexOpenDatabaseHelper: CRITICAL - onUpgrade() unable to alter cities for v10");
                e.printStackTrace();
            }
        }
        if(oldVersion < 11) {
            try {
                Dao<UserPurchase, Long> userPurchasesDao = getUserPurchasesDao();
                // For a database older than v9, the <9 block has already created user_purchases
                // earlier in this same call, so the column can be added here.
                userPurchasesDao.executeRaw("ALTER TABLE `user_purchases` ADD COLUMN is_subscription INTEGER DEFAULT 0;");
            } catch(SQLException e) {
                Logger.debug("SolneMexOpenDatabaseHelper: CRITICAL - onUpgrade() unable to alter user_purchases for v11");
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a string key to a model class and deletes all rows of that table through
     * TableUtils.clearTable, keeping the table and its schema. Some keys differ from the class
     * names: "podcast_user" clears UserDownload and "podcast_likes" clears UserLike. It uses the
     * connectionSource field inherited from OrmLiteSqliteOpenHelper, not a parameter.
     */
    public void truncateTable(String tableName) throws SQLException {
        switch(tableName) {
            case "user":
                TableUtils.clearTable(connectionSource, User.class);
                break;
            case "country":
                TableUtils.clearTable(connectionSource, Country.class);
                break;
            case "city":
                TableUtils.clearTable(connectionSource, City.class);
                break;
            case "category":
                TableUtils.clearTable(connectionSource, Category.class);
                break;
            case "location":
                TableUtils.clearTable(connectionSource, Location.class);
                break;
            case "podcast":
                TableUtils.clearTable(connectionSource, Podcast.class);
                break;
            case "news":
                TableUtils.clearTable(connectionSource, News.class);
                break;
            case "podcast_user":
                TableUtils.clearTable(connectionSource, UserDownload.class);
                break;
            case "podcast_likes":
                TableUtils.clearTable(connectionSource, UserLike.class);
                break;
            case "notifications":
                TableUtils.clearTable(connectionSource, SolneMexNotification.class);
                break;
            case "notification_read":
                TableUtils.clearTable(connectionSource, NotificationRead.class);
                break;
            case "user_settings":
                TableUtils.clearTable(connectionSource, UserSettings.class);
                break;
            case "social_video_operations":
                TableUtils.clearTable(connectionSource, SocialVideoOperation.class);
                break;
            case "user_purchases":
                TableUtils.clearTable(connectionSource, UserPurchase.class);
                break;
            case "application_settings":
                TableUtils.clearTable(connectionSource, ApplicationSettings.class);
                break;
            // An unknown key does nothing and throws nothing, so a misspelled name fails silently.
            default:
                break;
        }
    }

    /**
     * Imports the active countries of each language into the country table from the raw json files.
     *
     * @throws SQLException if any of the files cannot be read or imported
     */
    private void importCountries() throws SQLException {
        try {
            // italian countries
            InputStream is_it = MainApplication.getContext().getResources().openRawResource(R.raw.country_it);
            BufferedReader reader_it = new BufferedReader(new InputStreamReader(is_it));
            // One Gson instance is reused for all seven files, and one CountryRepository is reused
            // for all inserts.
            Gson gson = new Gson();
            Country[] countries_it;
            // The finally block closes the reader, and with it the resource stream, even when
            // parsing throws.
            try {
                countries_it = gson.fromJson(reader_it, Country[].class);
            } finally {
                reader_it.close();
            }
            CountryRepository countryRepository = new CountryRepository();
            // Gson returns null for an empty resource; the loop then throws a
            // NullPointerException, and the outer catch turns it into a SQLException.
            for (Country country: countries_it) {
                // Only entries whose isActive equals 1 are stored; any other value, such as 0,
                // skips the entry.
                if(country.getIsActive() == 1) {
                    // The language is set before the insert, so each row records which file it
                    // came from.
                    country.setLang("it");
                    countryRepository.createCountry(country);
                }
            }
            // german countries
            InputStream is_de = MainApplication.getContext().getResources().openRawResource(R.raw.country_de);
            BufferedReader reader_de = new BufferedReader(new InputStreamReader(is_de));
            Country[] countries_de;
            try {
                countries_de = gson.fromJson(reader_de, Country[].class);
            } finally {
                reader_de.close();
            }
            for (Country country: countries_de) {
                if(country.getIsActive() == 1) {
                    country.setLang("de");
                    countryRepository.createCountry(country);
                }
            }
            // english countries
            InputStream is_en = MainApplication.getContext().getResources().openRawResource(R.raw.country_en);
            BufferedReader reader_en = new BufferedReader(new InputStreamReader(is_en));
            Country[] countries_en;
            try {
                countries_en = gson.fromJson(reader_en, Country[].class);
            } finally {
                reader_en.close();
            }
            for (Country country: countries_en) {
                if(country.getIsActive() == 1) {
                    country.setLang("en");
                    countryRepository.createCountry(country);
                }
            }
            // spanish countries
            InputStream is_es = MainApplication.getContext().getResources().openRawResource(R.raw.country_es);
            BufferedReader reader_es = new BufferedReader(new InputStreamReader(is_es));
            Country[] countries_es;
            try {
                countries_es = gson.fromJson(reader_es, Country[].class);
            } finally {
                reader_es.close();
            }
            for (Country country: countries_es) {
                if(country.getIsActive() == 1) {
                    country.setLang("es");
                    countryRepository.createCountry(country);
                }
            }
            // french countries
            InputStream is_fr = MainApplication.getContext().getResources().openRawResource(R.raw.country_fr);
            BufferedReader reader_fr = new BufferedReader(new InputStreamReader(is_fr));
            Country[] countries_fr;
            try {
                countries_fr = gson.fromJson(reader_fr, Country[].class);
            } finally {
                reader_fr.close();
            }
            for (Country country: countries_fr) {
                if(country.getIsActive() == 1) {
                    country.setLang("fr");
                    countryRepository.createCountry(country);
                }
            }
            // russian countries
            InputStream is_ru = MainApplication.getContext().getResources().openRawResource(R.raw.country_ru);
            BufferedReader reader_ru = new BufferedReader(new InputStreamReader(is_ru));
            Country[] countries_ru;
            try {
                countries_ru = gson.fromJson(reader_ru, Country[].class);
            } finally {
                reader_ru.close();
            }
            for (Country country: countries_ru) {
                if(country.getIsActive() == 1) {
                    country.setLang("ru");
                    countryRepository.createCountry(country);
                }
            }
            // chinese countries
            InputStream is_zh = MainApplication.getContext().getResources().openRawResource(R.raw.country_zh);
            BufferedReader reader_zh = new BufferedReader(new InputStreamReader(is_zh));
            Country[] countries_zh;
            try {
                countries_zh = gson.fromJson(reader_zh, Country[].class);
            } finally {
                reader_zh.close();
            }
            for (Country country: countries_zh) {
                if(country.getIsActive() == 1) {
                    country.setLang("zh");
                    countryRepository.createCountry(country);
                }
            }
        } catch (Exception e) {
            // Throwing SQLException lets onCreate's catch log it as a table creation failure.
            throw new SQLException();
        }
    }

    /**
     * On the first call, the getter asks ORMLite's getDao for the class and stores the result in
     * the field; later calls return that same object until close() clears it. The v4 upgrade step
     * goes through this getter.
     */
    public Dao<User, Long> getUserDao() throws SQLException {
        if(userDao == null) {
            userDao = getDao(User.class);
        }
        return userDao;
    }

    public Dao<Country, Long> getCountriesDao() throws SQLException {
        if(countriesDao == null) {
            countriesDao = getDao(Country.class);
        }
        return countriesDao;
    }

    /**
     * Called by the v2, v6 and v10 upgrade steps, often only to run raw ALTER statements.
     */
    public Dao<City, Long> getCitiesDao() throws SQLException {
        if(citiesDao == null) {
            citiesDao = getDao(City.class);
        }
        return citiesDao;
    }

    public Dao<Category, Long> getCategoriesDao() throws SQLException {
        if(categoriesDao == null) {
            categoriesDao = getDao(Category.class);
        }
        return categoriesDao;
    }

    /**
     * The v3 and v5 upgrade steps use this getter to run raw SQL on the locations and podcasts
     * tables.
     */
    public Dao<Location, Long> getLocationsDao() throws SQLException {
        if(locationsDao == null) {
            locationsDao = getDao(Location.class);
        }
        return locationsDao;
    }

    public Dao<Podcast, Long> getPodcastsDao() throws SQLException {
        if(podcastsDao == null) {
            podcastsDao = getDao(Podcast.class);
        }
        return podcastsDao;
    }

    public Dao<UserDownload, Long> getUserDownloadDao() throws SQLException {
        if(userDownloadDao == null) {
            userDownloadDao = getDao(UserDownload.class);
        }
        return userDownloadDao;
    }

    public Dao<News, Long> getNewsDao() throws SQLException {
        if(newsDao == null) {
            newsDao = getDao(News.class);
        }
        return newsDao;
    }

    public Dao<UserLike, Long> getUserLikesDao() throws SQLException {
        if(userLikesDao == null) {
            userLikesDao = getDao(UserLike.class);
        }
        return userLikesDao;
    }

    /**
     * Follows the same lazy pattern as getUserDao: the notifications DAO is created at most once
     * per open helper.
     */
    public Dao<SolneMexNotification, Long> getNotificationsDao() throws SQLException {
        if(notificationsDao == null) {
            notificationsDao = getDao(SolneMexNotification.class);
        }
        return notificationsDao;
    }

    public Dao<NotificationRead, Long> getNotificationReadDao() throws SQLException {
        if(notificationReadDao == null) {
            notificationReadDao = getDao(NotificationRead.class);
        }
        return notificationReadDao;
    }

    public Dao<UserSettings, Long> getUserSettingsDao() throws SQLException {
        if(userSettingsDao == null) {
            userSettingsDao = getDao(UserSettings.class);
        }
        return userSettingsDao;
    }

    public Dao<SocialVideoOperation, Long> getSocialVideoOperationsDao() throws SQLException {
        if(socialVideoOperationsDao == null) {
            socialVideoOperationsDao = getDao(SocialVideoOperation.class);
        }
        return socialVideoOperationsDao;
    }

    /**
     * The v11 upgrade step calls this getter while onUpgrade is still running, so the DAO can be
     * created before onUpgrade has finished.
     */
    public Dao<UserPurchase, Long> getUserPurchasesDao() throws SQLException {
        if(userPurchasesDao == null) {
            userPurchasesDao = getDao(UserPurchase.class);
        }
        return userPurchasesDao;
    }

    /**
     * This is the last of the fifteen getters, and it matches the last field and the last
     * createTable call in onCreate.
     */
    public Dao<ApplicationSettings, Long> getApplicationSettingsDao() throws SQLException {
        if(applicationSettingsDao == null) {
            applicationSettingsDao = getDao(ApplicationSettings.class);
        }
        return applicationSettingsDao;
    }

    @Override
    public void close() {
        // The cached DAOs are cleared before super.close(), so later getter calls fetch new DAOs
        // instead of returning ones created before the helper was closed.
        userDao = null;
        countriesDao = null;
        citiesDao = null;
        categoriesDao = null;
        locationsDao = null;
        podcastsDao = null;
        userDownloadDao = null;
        newsDao = null;
        userLikesDao = null;
        notificationsDao = null;
        notificationReadDao = null;
        userSettingsDao = null;
        socialVideoOperationsDao = null;
        userPurchasesDao = null;
        applicationSettingsDao = null;
        super.close();
    }
}
