package net.solnemex.SolneMex.Services;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.util.List;

import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;
import net.solnemex.SolneMex.Utils.Debugging.Logger;

public class WasteBurner extends IntentService
{
    public WasteBurner() {
        super("waste-burner-service");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!PreferencesManager.getInstance().getAppMigratedToLocalStorage())
            return;

        Support.notifyBugsnag("WasteBurner", "onHandleIntent()");
        Logger.debug("WasteBurnerService: service started.");

        try
        {
            if (PreferencesManager.getInstance().getUser() == null)
                return;

            File pathSolneMex = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/SolneMex");

            if (pathSolneMex.exists())
            {
                UserDownloadRepository repository = new UserDownloadRepository();
                List<String> downloadedFiles = repository.getDownloadedFileNames();

                if (downloadedFiles != null)
                {
                    Support.notifyBugsnag("WasteBurner", "removing files that doesn't belong to any user");

                    for (File file: Support.getPodcastsFromInternalStorage(getApplicationContext()))
                    {
                        if (!file.getName().equals("trial_guide"))
                        {
                            boolean isToBeDeleted = true;

                            for (String file2: downloadedFiles)
                            {
                                if (file.getName().equals(file2))
                                {
                                    isToBeDeleted = false;
                                }
                            }

                            if (isToBeDeleted)
                            {
                                Support.notifyBugsnag("WasteBurner", "deleting a file");
                                file.delete();
                            }
                        }
                    }
                }

                Support.notifyBugsnag("WasteBurner", "removing db entries that doesn't belong to any file");

                File[] realFiles = Support.getPodcastsFromInternalStorage(getApplicationContext());

                for (String file2: repository.getDownloadedFileNames())
                {
                    boolean isToBeDeleted = true;

                    for (File file: realFiles)
                    {
                        if (file.getName().equals(file2))
                            isToBeDeleted = false;
                    }

                    if (isToBeDeleted)
                    {
                        Support.notifyBugsnag("WasteBurner", "deleting a record");
                        repository.deleteByFileName(file2);
                    }
                }
            }
            else
            {
                Support.notifyBugsnag("WasteBurner", "directory doesn't exists, truncate downloaded data from db");
                (new UserDownloadRepository()).truncateTable();
            }

            // clean up the original downloads folder
            Support.notifyBugsnag("WasteBurner", "cleaning up the original downloads folder");

            try
            {
                for (File file: this.getExternalFilesDir("").listFiles())
                {
                    Support.notifyBugsnag("WasteBurner", "deleting a file");
                    file.delete();
                }
            }
            catch (Exception e) {}
        }
        catch (Exception e)
        {
            Support.notifyBugsnag("WasteBurner", "throwing exception");
        }

        Logger.debug("WasteBurnerService: service completed successfully.");
    }
}
