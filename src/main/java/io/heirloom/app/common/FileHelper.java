package io.heirloom.app.common;

import java.io.File;
import java.io.IOException;

public class FileHelper {

    /**
     * Deletes the file, or the directory with everything under it.
     */
    public void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /**
     * Puts an empty ".nomedia" file in the directory, so the media scanner leaves its images out
     * of the gallery.
     */
    public void markDirectoryAsNoMediaImport(File directory) {
        try {
            new File(directory, ".nomedia").createNewFile();
        } catch (IOException e) {
            // Without the marker the files are only scanned; the cache still works.
        }
    }
}
