// Stand-in for com.sromku:simple-storage (no registry serves it): file operations below one root folder.
package com.sromku.simple.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Storage {

    private final File root;

    Storage(File root) {
        this.root = root;
    }

    public boolean isDirectoryExists(String name) {
        return new File(root, name).isDirectory();
    }

    public boolean createDirectory(String name) {
        return new File(root, name).mkdirs();
    }

    public File getFile(String directoryName, String fileName) {
        return new File(new File(root, directoryName), fileName);
    }

    public boolean copy(File file, String directoryName, String fileName) {
        File target = getFile(directoryName, fileName);
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
