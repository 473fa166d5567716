/*
 * Static helpers that read and write text files, copy files or directory trees, delete trees and
 * extract zip archives. Text is encoded and decoded with the platform default charset on both
 * sides, so save and load round-trip on one device. Depending on the method, failure shows as a
 * false or null return, a printed stack trace, or a thrown IOException, so callers check what each
 * one gives back.
 */
package com.renvitix.sharedService;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Manager for loading and saving the content while got downloaded files.
 *
 */

public class wwSaveLoadManager {
    private final static String TAG = wwSaveLoadManager.class.getSimpleName();

    /**
     * Overwrites toThisFile entirely; any failure, such as a missing parent directory, is printed
     * and not passed on, so the caller gets no signal.
     */
    public static void save(String src, File toThisFile) {
        try (FileOutputStream outputStream = new FileOutputStream(toThisFile)) {
            outputStream.write(src.getBytes());

            Log.i(TAG, "file saved: " + toThisFile.getAbsolutePath());
        }
        catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Returns false only when the archive is missing or the destination cannot be created, and
     * true otherwise, even when entries were skipped; IO errors propagate as IOException.
     */
    public static boolean unzipFileAndSave(File fileToUnzip, String toThisPath) throws IOException {
        if (fileToUnzip.exists() == false) {
            Log.e(TAG, "Trying to save a file that's not exist: " + fileToUnzip.getPath());
            return false;
        }
        int BUFFER_SIZE = 1024;
        FileInputStream fin = null;
        ZipInputStream zin = null;
        try {
            fin = new FileInputStream(fileToUnzip);
            zin = new ZipInputStream(fin);
            ZipEntry ze = null;

            // if path is not exists, make the directory
            File destDir = new File(toThisPath);
            // exists() is checked first because mkdirs returns false for a directory that is
            // already there.
            if (destDir.exists() || destDir.mkdirs())
            {
                // The trailing separator makes the prefix test exact: with destination /data/out,
                // an entry resolving to /data/outer/a does not start with /data/out/ and is
                // skipped.
                String destDirPath = destDir.getCanonicalPath() + File.separator;
                // for every item in the zip structure ...
                while ((ze = zin.getNextEntry()) != null) {
                    Log.d(TAG, "Decompress Unzipping " + ze.getName());
                    // skip entries that would land outside the target directory
                    if (!new File(toThisPath, ze.getName()).getCanonicalPath().startsWith(destDirPath)) {
                        Log.w(TAG, "Skipping entry outside target dir: " + ze.getName());
                        zin.closeEntry();
                        continue;
                    }
                    if (ze.isDirectory()) {
                        // if is directory
                        _dirChecker(new File(toThisPath + "/" + ze.getName()));
                    } else {
                        File tmpOutput = new File(toThisPath, ze.getName());
                        // A zip need not list parent directories as entries of their own, so a
                        // file's missing parent is created here.
                        if (!tmpOutput.getParentFile().exists()) {
                            _dirChecker(tmpOutput.getParentFile());
                        }

                        FileOutputStream fout = null;
                        BufferedOutputStream output = null;
                        try {
                            // write to output
                            fout = new FileOutputStream(toThisPath + "/" + ze.getName());
                            output = new BufferedOutputStream(fout);
                            // Left unclosed because closing it would close zin; ZipInputStream
                            // returns -1 at the end of each entry, so this buffer never reads into
                            // the next one.
                            BufferedInputStream input = new BufferedInputStream(zin);
                            byte[] buffer = new byte[BUFFER_SIZE];
                            int size = 0;
                            while ((size = input.read(buffer, 0, BUFFER_SIZE)) >= 0) {
                                output.write(buffer, 0, size);
                            }

                            // Gets the bytes into fout before the finally block closes fout ahead
                            // of its buffered wrapper.
                            output.flush();
                            Log.d(TAG, "saved: " + toThisPath + "/" + ze.getName());
                        }
                        finally
                        {
                            if (fout != null) {
                                fout.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                            // Moves zin past this entry whether or not the write succeeded.
                            zin.closeEntry();
                        }
                    }
                }
            } else {
                Log.e(TAG, "Failed to make a new dir at path:" + toThisPath);
                return false;
            }
        }
        finally
        {
            if (fin != null) {
                fin.close();
            }
            if (zin != null) {
                zin.close();
            }
        }
        return true;
    }

    public static void save(String src, String toThisPath) {
        File toThisFile = new File(toThisPath);
        save (src, toThisFile);
    }

    /**
     * Creates dir with any missing parents and throws a RuntimeException if that fails.
     */
    private static void _dirChecker(File dir) {
        if (!dir.exists()) {
            String dirName = dir.getName();
            Log.v(TAG, "Creating dir " + dirName);
            if(!dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
        }
    }

    // Copies src file to dst file.
    // If the dst file does not exist, it is created
    public static boolean copyFile(File srcFile,String toPath) throws IOException {
        if (srcFile.exists() == false) {
            return false;
        }
        File dstFile = new File(toPath);
        return copyFile(srcFile,dstFile);
    }

    /**
     * Copies directories recursively, making each destination level with mkdir, which needs its
     * parent to exist, and returns true for a directory whatever its children's results. A file
     * copy truncates an existing destination and transfers src.size() bytes from position 0.
     */
    public static boolean copyFile(File srcFile, File dstFile) throws IOException {
        boolean ret = false;
        if (srcFile.exists() == false) {
            return ret;
        }

        if(srcFile.isDirectory()) {
            if (!dstFile.exists()) {
                dstFile.mkdir();
            }
            String[] children = srcFile.list();
            for (String child : children) {
                copyFile(new File(srcFile, child),
                        new File(dstFile, child));
            }
            ret = true;
        }
        else {
            if (!dstFile.exists()) {
                dstFile.createNewFile();
            }
            FileChannel src = null;
            FileChannel dst = null;
            try {
                src = new FileInputStream(srcFile).getChannel();
                dst = new FileOutputStream(dstFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                ret = true;
            } finally {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            }
        }
        return ret;
    }

    /**
     * Deletes children before their directory; the && short-circuits, so after the first failed
     * child the rest are not tried, path stays, and the result is false.
     */
    public static boolean delete(File path) {
        boolean success = true;
        if (path.isDirectory()) {
            for (File child : path.listFiles()) {
                success = success && delete(child);
            }
        }
        return success && path.delete();
    }

    /**
     * Sizes the buffer from available(), taken as the file's length, and decodes with the default
     * charset; null means the file was absent or reading threw.
     */
    public static String load (File readFromFile) {
        if (!readFromFile.exists()) {
            Log.w(TAG, "Failed to find file: " + readFromFile.getAbsolutePath());
            return null;
        }

        String currentDataAsString = null;
        try (FileInputStream is = new FileInputStream(readFromFile)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            currentDataAsString = new String(buffer);
        }
        catch (Exception e) { e.printStackTrace(); }
        return currentDataAsString;
    }

    public static String load (String readFromPath) {
        File readFromFile = new File(readFromPath);
        return load(readFromFile);
    }

    public static InputStream loadInputStream (String readFromPath) {
        File readFromFile = new File(readFromPath);
        return loadInputStream(readFromFile);
    }

    /**
     * Returns an open stream that the caller must close, or null if the file is absent or could
     * not be opened.
     */
    public static InputStream loadInputStream (File readFromFile) {
        if (!readFromFile.exists()) {
            Log.w(TAG, "Failed to find file: " + readFromFile.getAbsolutePath());
            return null;
        }

        InputStream fileStream = null;
        try {
            fileStream = new FileInputStream(readFromFile);
        }
        catch (Exception e) { e.printStackTrace(); }
        return fileStream;
    }
}
