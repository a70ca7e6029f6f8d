package net.solnemex.SolneMex.Tasks;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.StatFs;

import com.sromku.simple.storage.SimpleStorage;
import com.sromku.simple.storage.Storage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import net.solnemex.SolneMex.Interfaces.MigrateDataToScopedStorageDelegate;
import net.solnemex.SolneMex.Libraries.EasyPermissions.EasyPermissions;
import net.solnemex.SolneMex.Models.Podcast;
import net.solnemex.SolneMex.Repositories.UserDownloadRepository;
import net.solnemex.SolneMex.Services.WasteBurner;
import net.solnemex.SolneMex.Utils.Application.PreferencesManager;
import net.solnemex.SolneMex.Utils.Application.Support;

public class MigrateDataToScopedStorageTask extends AsyncTask<Void, Void, Boolean> {

    public MigrateDataToScopedStorageDelegate delegate = null;
    private final WeakReference<Context> contextWeakReference;

    public MigrateDataToScopedStorageTask (Context context, MigrateDataToScopedStorageDelegate delegate) {

        this.contextWeakReference = new WeakReference<>(context);
        this.delegate = delegate;
    }

    @Override
    protected Boolean doInBackground(Void... v) {

        if (PreferencesManager.getInstance().getAppMigratedToLocalStorage())
            return false;

        if (!PreferencesManager.getInstance().isLoggedIn())
        {
            PreferencesManager.getInstance().setAppMigratedToLocalStorage(true);
            return false;
        }

        Context context = contextWeakReference.get();

        if (context == null)
            return false;

        if (!this.hasPermissions(context))
        {
            PreferencesManager.getInstance().setAppMigratedToLocalStorage(true);
            return true;
        }

        Storage storage;

        if (SimpleStorage.isExternalStorageWritable())
            storage = SimpleStorage.getExternalStorage();
        else
            storage = SimpleStorage.getInternalStorage(context);

        if (storage == null)
            return false;

        if (!storage.isDirectoryExists("SolneMex"))
        {
            PreferencesManager.getInstance().setAppMigratedToLocalStorage(true);
            return false;
        }

        UserDownloadRepository repository = new UserDownloadRepository();
        List<Podcast> podcasts = repository.getDownloadedPodcasts(PreferencesManager.getInstance().getUser().getId(), false, true);

        if (!this.hasEnoughFreeStorageSpace(context, storage, podcasts))
            return false;

        try {
            File file;

            for (Podcast podcast: podcasts)
            {
                file = storage.getFile("SolneMex", podcast.getFormattedFileName());

                if (file.exists() && !Support.moveFileToInternalStorage(context, file, file.getName()))
                    return false;
            }
        }
        catch (Exception e) {
            return false;
        }

        PreferencesManager.getInstance().setAppMigratedToLocalStorage(true);
        context.startService(new Intent(context, WasteBurner.class));
        return false;
    }

    private boolean hasPermissions(Context context)
    {
        return EasyPermissions.hasPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private boolean hasEnoughFreeStorageSpace(Context context, Storage storage, List<Podcast> podcasts)
    {
        try
        {
            File file;
            long biggestFileBytes = 0;

            for (Podcast podcast: podcasts)
            {
                file = storage.getFile("SolneMex", podcast.getFormattedFileName());
                biggestFileBytes = Math.max(2 * file.length(), biggestFileBytes);
            }

            StatFs path = new StatFs(context.getFilesDir().getAbsolutePath());
            long bytesAvailable = (long)path.getAvailableBlocks() * (long)path.getBlockSize();

            return bytesAvailable > biggestFileBytes + 3000000; // needs a bit of extra space, 3 MB
        }
        catch (Exception e) {}

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        delegate.dataMigrationToScopedStorageCompleted(result);
    }
}
