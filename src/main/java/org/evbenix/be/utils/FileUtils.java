/*
 * Reads asset data: one method returns an asset's content as a String, and the other copies an
 * input stream into a file.
 */
package org.evbenix.be.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Sizes the buffer from available() and fills it with one read call. The bytes are decoded
     * with the platform default charset, and an IOException becomes a RuntimeException.
     */
    public static String loadDataFromAssets(AssetManager assets, String fileName) {
        try {
            InputStream is = assets.open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            // noinspection ResultOfMethodCallIgnored
            is.read(buffer);
            is.close();
            return new String(buffer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies in 16 KiB chunks until read returns 0 or less; in is left open for the caller.
     * Returns the target's absolute path, or null after printing an IOException.
     */
    public static String copyFileFromAssets(InputStream in, File target) {
        try (FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
