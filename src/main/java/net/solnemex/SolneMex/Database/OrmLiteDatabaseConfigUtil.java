package net.solnemex.SolneMex.Database;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;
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

public class OrmLiteDatabaseConfigUtil extends OrmLiteConfigUtil {
    /**
     * The table classes whose mappings go into the config file. Keep this list in step with the
     * classes created in SolneMexOpenDatabaseHelper.onCreate.
     */
    private static final Class<?>[] classes = new Class[] {
            User.class,
            Country.class,
            City.class,
            Category.class,
            Location.class,
            Podcast.class,
            UserDownload.class,
            News.class,
            UserLike.class,
            SolneMexNotification.class,
            NotificationRead.class,
            UserSettings.class,
            SocialVideoOperation.class,
            UserPurchase.class,
            ApplicationSettings.class
    };

    /**
     * Writes the ORMLite configuration file ormlite_config.txt for the table classes above
     * into src/main/res/raw/, relative to the current working directory.
     * Re-run it each time the annotations on the table classes change.
     */
    public static void main(String[] args) throws IOException, SQLException {
        // The path is built from user.dir, so this must run from the project root. Otherwise the
        // file lands in a different directory.
        String path = System.getProperty("user.dir") + "/src/main/res/raw/ormlite_config.txt";
        File file = new File(path);
        if (file.exists()) {
            // need to delete the file so we can start over
            file.delete();
            file = new File(path);
        }
        // The file this writes is loaded by SolneMexOpenDatabaseHelper as R.raw.ormlite_config.
        writeConfigFile(file, classes);
    }
}
