// Stand-in for com.anupcowkur:reservoir (no registry serves it): a key-value disk cache of objects as JSON (Gson)
// in the app's cache folder; the oldest entries go when the cache passes its size. Async answers come on the main thread.
package com.anupcowkur.reservoir;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

public class Reservoir {

    private static File directory;
    private static long maxSize;
    private static final Gson gson = new Gson();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized void init(Context context, long size) throws IOException {
        directory = new File(context.getCacheDir(), "reservoir");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cannot create " + directory);
        maxSize = size;
    }

    private static File file(String key) throws IOException {
        if (directory == null) throw new IOException("Reservoir.init was not called");
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + key.length());
    }

    public static synchronized boolean contains(String key) throws IOException {
        return file(key).exists();
    }

    public static synchronized <T> T get(String key, Class<T> type) throws IOException {
        File file = file(key);
        if (!file.exists()) throw new IOException("no entry for " + key);
        return gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), type);
    }

    public static synchronized void put(String key, Object value) throws IOException {
        Files.write(file(key).toPath(), gson.toJson(value).getBytes(StandardCharsets.UTF_8));
        File[] entries = directory.listFiles();
        long total = 0;
        for (File entry : entries) total += entry.length();
        // Eviction goes by last write time, oldest first, and always spares the newest file even
        // when the total still exceeds the size, so reads never count as use.
        Arrays.sort(entries, Comparator.comparingLong(File::lastModified));
        for (int i = 0; total > maxSize && i < entries.length - 1; i++) {
            total -= entries[i].length();
            entries[i].delete();
        }
    }

    public static synchronized void clear() throws IOException {
        file("");
        for (File entry : directory.listFiles()) entry.delete();
    }

    public static void putAsync(final String key, final Object value, final ReservoirPutCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    put(key, value);
                    main.post(callback::onSuccess);
                } catch (final Exception e) {
                    main.post(() -> callback.onFailure(e));
                }
            }
        }).start();
    }

    public static void clearAsync(final ReservoirClearCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    clear();
                    main.post(callback::onSuccess);
                } catch (final Exception e) {
                    main.post(() -> callback.onFailure(e));
                }
            }
        }).start();
    }
}
