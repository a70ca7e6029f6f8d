/*
 * Moves a podcast file into internal storage under its MD5 key and later resolves that key back to
 * a stored path, both through Support helpers.
 */
package net.solnemex.SolneMex.Utils.Application;

import java.io.File;

import net.solnemex.SolneMex.Utils.Debugging.Logger;

public class Reaper {

    /**
     * Returns the result of Support.moveFileToInternalStorage, or false after logging if anything
     * in the move throws.
     */
    public static Boolean encrypt(String file_path, String podcastMD5){
        Support.notifyBugsnag("Reaper", "encrypt()");

        try{
            File res_file = new File(file_path);
            return Support.moveFileToInternalStorage(MainApplication.getContext(), res_file, podcastMD5);
        } catch (Exception e){
            Support.notifyBugsnag("Reaper", "encrypt() - throwing exception");
            Logger.debug("Reaper: CRITICAL error while encrypting file.");
            e.printStackTrace();
        }

        return false;
    }

    public static String decrypt(String podcastMD5){
        Support.notifyBugsnag("Reaper", "decrypt()");

        String filePath = Support.getStoragePathForPodcast(MainApplication.getContext(), podcastMD5);
        File podcastStorage = new File(filePath);
        // Returns "" instead of a path when nothing is stored for the key, so callers test for an
        // empty string.
        return (!podcastStorage.exists()) ? "" : filePath;
    }
}
