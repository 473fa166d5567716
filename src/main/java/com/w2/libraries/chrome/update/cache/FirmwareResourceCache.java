/*
 * Keeps robot firmware images, build metadata and resource files in the app's cache directory. It
 * seeds them from a zip bundled in the assets and replaces them when newer files are supplied.
 * init starts a background thread that, under the write lock, reads the bundled and cached build
 * info, unzips the bundled firmware when the cache is missing or older, and prunes stale
 * per-version resource folders. Public accessors first join that thread and then take the read or
 * write lock. Updates are staged in a randomly named temp directory and swapped in by renaming,
 * with the old cache moved aside as a backup.
 */
package com.w2.libraries.chrome.update.cache;

import android.content.Context;
import android.support.annotation.Nullable;

import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;
import com.w2.libraries.chrome.update.FirmwareVersion;
import com.w2.logging.LoggingHelper;
import com.w2.utils.LocaleUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

public class FirmwareResourceCache {
    private static final String TAG = "FirmwareResourceCache";
    /**
     * Asset subdirectory prefix with a trailing slash, so asset paths are formed by appending a
     * file name straight after it.
     */
    private static final String kFirmwareSubDirectory = "firmware/";
    private static final String FILE_FIRMWARE = "firmware";
    private static final String BUILD_INFO_FILE = "buildInfo.json";

    /**
     * Resolves to firmware/resources under the cache directory; it is the source tree that
     * writeResource copies per version.
     */
    private static final String FILE_NAME_CACHED_RESOURCES = FILE_FIRMWARE + "/" + "resources";

    private static final String FIRMWARE_DASH = "DFU_Dash.wwfw";
    private static final String FIRMWARE_DOT = "DFU_Dot.wwfw";
    private static final String FILE_NAME_CACHED_DASH = FILE_FIRMWARE + "/" + FIRMWARE_DASH;
    private static final String FILE_NAME_CACHED_DOT = FILE_FIRMWARE + "/" + FIRMWARE_DOT;
    private static final String FILE_NAME_CACHED_BUILD_INFO = FILE_FIRMWARE + "/" + BUILD_INFO_FILE;
    private static final String kFirmwareZipFile = "firmware.zip";
    private static final String RESOURCES_DOT = "DotUpdate.json";
    private static final String RESOURCES_DASH = "DashUpdate.json";
    /**
     * Folder under the cache directory holding one child per resource bundle, named version_hash,
     * each with per-language subfolders.
     */
    private static final String FILE_UPDATING_RESOURCES = "updating_resources";
    private static final String FILE_RESOURCES = "resources";

    /**
     * Guards cachedVersionInfo and the files under the cached firmware folder; writers are the
     * init thread, writeResource and setCache, while readers take the shared lock.
     */
    ReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Assigned by init and joined by initThreadLock, so init must run before any other public
     * method.
     */
    Thread initThread = null;

    private Context context = null;

    /**
     * Metadata of what is currently in the cache; null when no cached build info exists, or when a
     * swap failed and restoring the backup failed too.
     */
    private FirmwareResourceVersionInfo cachedVersionInfo = null;
    private FirmwareResourceVersionInfo bundledVersionInfo = null;

    /**
     * Returns at once; the loading, seeding and cleanup happen on the new thread.
     */
    public void init(Context context){
        this.context = context;

        initThread = new Thread(){
            @Override
            public void run() {
                rwLock.writeLock().lock();
                try {
                    // Order matters: the version comparison needs both build infos loaded first,
                    // and cleanup runs last so it keeps the folder of whatever version ended up
                    // installed.
                    loadBuildInfoMetadata();
                    copyBundledUpdateToCacheIfNeeded();
                    cleanUpdatingResources();
                } finally {
                    rwLock.writeLock().unlock();
                }
            }
        };
        initThread.start();
    }

    /**
     * Other threads block until the init work is done; the init thread itself skips the join,
     * since a thread joining itself would wait forever.
     */
    private void initThreadLock() throws InterruptedException{
        if(!Thread.currentThread().equals(initThread)){
            initThread.join();
        }
    }

    private void loadBuildInfoMetadata(){
        loadBuildInfoFromBundle();
        loadBuildInfoFromCache();
    }

    private void loadBuildInfoFromBundle(){
        try {
            // Reads firmware/buildInfo.json from the assets and joins its lines without separators
            // before parsing; on a read or parse error the failure is only logged and
            // bundledVersionInfo keeps its earlier value.
            InputStream is = context.getAssets().open(kFirmwareSubDirectory + BUILD_INFO_FILE);
            StringBuilder buf = new StringBuilder();
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            while ((str=in.readLine()) != null) {
                buf.append(str);
            }
            String metaDataString = buf.toString();
            in.close();
            bundledVersionInfo =
                    FirmwareResourceVersionInfo.parseJsonData(metaDataString);
        } catch (IOException e) {
            LoggingHelper.e(TAG, "Error reading file " + BUILD_INFO_FILE + " from bundle");
        } catch (JSONException e) {
            LoggingHelper.e(TAG, "Error parsing file " + BUILD_INFO_FILE + " from bundle");
        }
    }

    /**
     * A missing cached file clears cachedVersionInfo, while a read or parse error only logs and
     * leaves the earlier value in place.
     */
    private void loadBuildInfoFromCache(){
        try {
            File cachedFile = getCachedFile(FILE_NAME_CACHED_BUILD_INFO);
            if (cachedFile.exists()) {
                String cachedMetaDataString = _getStringFromFile(cachedFile);
                cachedVersionInfo =
                        FirmwareResourceVersionInfo.parseJsonData(cachedMetaDataString);
            } else {
                cachedVersionInfo = null;
            }
        } catch (IOException e) {
            LoggingHelper.e(TAG, "Error reading file " + BUILD_INFO_FILE + " from cache");
        } catch (JSONException e) {
            LoggingHelper.e(TAG, "Error parsing file " + BUILD_INFO_FILE + " from cache");
        }
    }

    /**
     * With nothing cached the bundle is always installed; otherwise it is installed only when
     * laterVersionThan reports the bundled version as later than the cached one.
     */
    private void copyBundledUpdateToCacheIfNeeded(){
        FirmwareVersion existingVersion = null;
        if(cachedVersionInfo != null) {
            existingVersion = FirmwareVersion.fromString(cachedVersionInfo.getBuildVersion());
        }

        FirmwareVersion newVersion =
                FirmwareVersion.fromString(bundledVersionInfo.getBuildVersion());

        if(existingVersion == null || newVersion.laterVersionThan(existingVersion)){
            LoggingHelper.i(TAG, "Saving bundled version of robot update %s to cache", newVersion.toString());
            saveUpdateToCache();
        }
    }

    /**
     * Returns null while nothing is cached; the read lock is taken interruptibly so a waiting
     * caller can be interrupted.
     */
    public FirmwareResourceVersionInfo getVersionInfo() throws InterruptedException {
        initThreadLock();
        rwLock.readLock().lockInterruptibly();
        try{
            return cachedVersionInfo;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Only DASH_DFU and DOT_DFU map to a file; any other type returns null without waiting for
     * init or touching the cache.
     */
    public CachedFirmware getDfuFirmware(RobotTypeInternal robotType) throws IOException, InterruptedException {
        final String firmwarePath;

        switch (robotType) {
            case DASH_DFU: {
                firmwarePath = FILE_NAME_CACHED_DASH;
                break;
            }
            case DOT_DFU: {
                firmwarePath = FILE_NAME_CACHED_DOT;
                break;
            }
            default: {
                firmwarePath = null;
            }
        }

        return firmwarePath != null ? getFirmware(firmwarePath) : null;
    }

    private CachedFirmware getFirmware(String firmwarePath) throws IOException, InterruptedException {
        initThreadLock();
        rwLock.readLock().lockInterruptibly();
        try{
            // The whole image is read into memory under the read lock, so the bytes and the
            // version info returned with them come from the same cache state.
            byte[] firmwareBytes = getByteArrayFromFile(getCachedFile(firmwarePath));
            return new CachedFirmware(cachedVersionInfo, firmwareBytes);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * DASH and DOT map to JSON file names inside the language resource folder; any other type
     * returns null.
     */
    public CachedResource getResource(RobotTypeInternal robotType) throws IOException, InterruptedException {
        final String resourcesPath;

        switch (robotType) {
            case DASH: {
                resourcesPath = RESOURCES_DASH;
                break;
            }
            case DOT: {
                resourcesPath = RESOURCES_DOT;
                break;
            }
            default: {
                resourcesPath = null;
            }
        }

        return resourcesPath != null ? getResource(resourcesPath) : null;
    }

    /**
     * No lock is taken for the existence check; if the folder is missing, writeResource builds it
     * under the write lock and the file is read afterwards.
     */
    private CachedResource getResource(String resourcesPath) throws IOException, InterruptedException {
        initThreadLock();

        File resourcesDir = getUpdateResourcesDir();

        CachedResource cachedResource;

        if(resourcesDir.exists()) {
            cachedResource = readResource(resourcesDir, resourcesPath);
        } else {
            resourcesDir = writeResource();
            cachedResource = readResource(resourcesDir, resourcesPath);
        }

        return cachedResource;
    }

    /**
     * Needs cachedVersionInfo to be non-null. For example, bundle version 5, hash abc and language
     * en give updating_resources/5_abc/resources_en under the cache directory.
     */
    private File getUpdateResourcesDir() {
        return getCachedFile(
                FILE_UPDATING_RESOURCES + "/" +
                        cachedVersionInfo.getResourceBundleVersion() + "_" +
                        cachedVersionInfo.getResourceBundleHash() +
                        "/" + FILE_RESOURCES + "_" +
                        LocaleUtility.getCanonicalTextLanguage());
    }

    /**
     * The text is read from the given folder, and CachedResource receives the folder as well as
     * the text.
     */
    private CachedResource readResource(File resourcesDir, String resourcesPath) throws IOException {
        String resourcesStr =
                _getStringFromFile(new File(
                        resourcesDir.getPath() + "/" + resourcesPath));

        return new CachedResource(cachedVersionInfo, resourcesStr, resourcesDir);
    }

    private File writeResource() throws IOException, InterruptedException {
        // The temp directory is made before taking the lock, and the existence check is repeated
        // under it because another thread may have built the folder in the meantime.
        File tmp = getNewTempDir();

        rwLock.writeLock().lockInterruptibly();
        File resourcesDir;
        try{
            resourcesDir = getUpdateResourcesDir();

            if(!resourcesDir.exists()) {
                resourcesDir.getParentFile().mkdirs();

                //copy the cached resources to the temp directory
                copyFile(getCachedFile(FILE_NAME_CACHED_RESOURCES), tmp);

                final String path = FILE_UPDATING_RESOURCES + "/" +
                        cachedVersionInfo.getResourceBundleVersion() + "_" +
                        cachedVersionInfo.getResourceBundleHash();

                File newFile = getCachedFile(path);

                //move the temp directory to the updating resources directory
                tmp.renameTo(newFile);
            }
        } finally {
            // Removes the staging copy whenever it is still present, for example when the folder
            // already existed and no rename happened.
            if(tmp.exists()) {
                deleteFile(tmp);
            }
            rwLock.writeLock().unlock();
        }
        // Returns the language folder path whether or not this call built it.
        return  resourcesDir;
    }

    /**
     * Keeps only the version folder of cachedVersionInfo; with no cached info the kept path is
     * null, so every child of updating_resources is deleted.
     */
    private void cleanUpdatingResources() {
        File updatingResourcesDir = getCachedFile(FILE_UPDATING_RESOURCES);

        // children of the updating resources dir are version folders, so keep the current version's folder
        String latestUpdateResourcesPath = cachedVersionInfo == null ? null :
                getUpdateResourcesDir().getParentFile().getPath();

        if(updatingResourcesDir.exists()) {
            for (File f : updatingResourcesDir.listFiles()) {
                if (!f.getPath().equals(latestUpdateResourcesPath)) {
                    deleteFile(f);
                }
            }
        }
    }

    /**
     * A null argument keeps the currently cached file of that kind; any file passed in is deleted
     * in the finally block, whether or not the update succeeds.
     */
    public void setCache(FirmwareResourceVersionInfo newVersionInfo,
                         @Nullable File dfuDash,
                         @Nullable File dfuDot,
                         @Nullable File resources) throws InterruptedException {
        initThreadLock();

        // One fresh directory stages the new cache and a second becomes the backup target for the
        // old one.
        File tempFirmwareDir = getNewTempDir();
        File tmpDfuDash = new File(tempFirmwareDir.getPath() + "/" + FIRMWARE_DASH);
        File tmpDfuDot = new File(tempFirmwareDir.getPath() + "/" + FIRMWARE_DOT);
        File tmpResources = new File(tempFirmwareDir.getPath() + "/" + FILE_RESOURCES);
        File tmpBuildInfo = new File(tempFirmwareDir.getPath() + "/" + BUILD_INFO_FILE);

        File existingCacheFile = getCachedFile(FILE_FIRMWARE);
        File backupCacheFile = getNewTempDir();

        // getNewTempDir already created both directories, so these checks delete them. mkdir then
        // recreates the staging directory empty, while the backup stays absent so the old cache
        // can be renamed onto its path.
        if((!tempFirmwareDir.exists() || deleteFile(tempFirmwareDir)) &&
            (!backupCacheFile.exists() || deleteFile(backupCacheFile))){
            if (tempFirmwareDir.mkdir()) {
                // The write lock is taken only once staging is ready; it is held through the swap
                // and released first in finally.
                rwLock.writeLock().lockInterruptibly();
                try (FileWriter buildInfoFW = new FileWriter(tmpBuildInfo, false)) {
                    if(resources == null) {
                        copyFile(getCachedFile(FILE_NAME_CACHED_RESOURCES), tmpResources);
                    } else {
                        // The zip's MD5 must equal the bundle hash in the new version info; on a
                        // mismatch the early return still runs the finally block, which releases
                        // the lock and deletes the staging, backup and incoming files.
                        String fileMd5 = getMD5(resources);
                        if(!newVersionInfo.getResourceBundleHash().equals(fileMd5)){
                            LoggingHelper.e(TAG, "resources MD5 found in the new versionInfo does not match " +
                                    "the calculated MD5. versionInfoMD5: %s fileMD5: %s",
                                    newVersionInfo.getResourceBundleHash(), fileMd5);
                            return;
                        }
                        // The zip is extracted at the top of the staging directory, beside the
                        // firmware images and build info written below.
                        unzipFile(resources, tempFirmwareDir);
                    }

                    if(dfuDash == null) {
                        copyFile(getCachedFile(FILE_NAME_CACHED_DASH), tmpDfuDash);
                    } else {
                        copyFile(dfuDash, tmpDfuDash);
                    }

                    if(dfuDot == null) {
                        copyFile(getCachedFile(FILE_NAME_CACHED_DOT), tmpDfuDot);
                    } else {
                        copyFile(dfuDot, tmpDfuDot);
                    }

                    // The build info goes in last; the writer is closed by try-with-resources
                    // before the catch and finally blocks run.
                    buildInfoFW.write(newVersionInfo.getJson().toString());
                    buildInfoFW.flush();

                    //Replace the cached files from the bundle with all of the new files.
                    if (!existingCacheFile.exists() || existingCacheFile.renameTo(backupCacheFile)) {
                        if(tempFirmwareDir.renameTo(existingCacheFile)){
                            cachedVersionInfo = newVersionInfo;
                        } else {
                            LoggingHelper.e(TAG, "Error moving the tmp firmware cache file " +
                                    "into place.");
                            if(!backupCacheFile.renameTo(existingCacheFile)){
                                //Something is really wrong here. clear the info object
                                //until this is fixed
                                cachedVersionInfo = null;
                            }
                        }
                    } else {
                        LoggingHelper.e(TAG, "Error moving the existing " +
                                                "firmware cache file.");
                    }
                } catch (Exception e) {
                    // Any exception during staging or swap is logged and not rethrown;
                    // cachedVersionInfo changes only when the staging rename succeeded or the
                    // restore failed.
                    LoggingHelper.e(e, TAG, "Error committing the updated firmware cache files.");
                } finally {
                    rwLock.writeLock().unlock();
                    if (tempFirmwareDir.exists()) {
                        deleteFile(tempFirmwareDir);
                    }
                    if (backupCacheFile.exists()) {
                        deleteFile(backupCacheFile);
                    }
                    if(dfuDash != null) {
                        deleteFile(dfuDash);
                    }
                    if(dfuDot != null) {
                        deleteFile(dfuDot);
                    }
                    if(resources != null) {
                        deleteFile(resources);
                    }
                }
            }
        }
    }

    private File getNewTempDir(){
        // A random UUID name keeps concurrent stagings and backups from sharing a directory.
        final String randName = UUID.randomUUID().toString();
        File tmp = getCachedFile(randName);
        tmp.mkdirs();
        return tmp;
    }

    private byte[] getByteArrayFromFile(File file) throws IOException{
        // Starts with a 2 MiB capacity, which grows as needed for larger images.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 1024 * 2);
        byte[] bytes = new byte[4096];
        int read;

        try (InputStream inStr = new FileInputStream(file)) {
            while((read = inStr.read(bytes, 0, bytes.length)) != -1) {
                bos.write(bytes, 0, read);
            }
        }

        return bos.toByteArray();
    }

    private String _getStringFromFile (File file) throws FileNotFoundException, IOException {
        FileInputStream fin = new FileInputStream(file);
        String ret = _convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }


    /**
     * Reads line by line with the platform default charset and appends a newline after each line,
     * so CRLF endings become LF and non-empty text always ends with a newline.
     */
    private String _convertStreamToString(InputStream is)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * An IOException from either step is only logged; the cache stays in whatever state the unzip
     * step left it.
     */
    private void saveUpdateToCache(){
        try {
            _copyFirmwareZip();
            _unzipCopiedFirmwareFile();
        } catch (IOException ex){
            LoggingHelper.e(TAG, "Writing the robot update to the cache failed");
        }
    }

    /**
     * Copies the bundled zip asset to firmware.zip in the cache directory in 1 KiB chunks,
     * overwriting any earlier copy.
     */
    private void _copyFirmwareZip() throws IOException {
        InputStream in = context.getAssets().open(kFirmwareSubDirectory + kFirmwareZipFile);
        File outputFile = getCachedFile(kFirmwareZipFile);

        OutputStream out = new FileOutputStream(outputFile);
        byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }

        in.close();
        out.flush();
        out.close();
    }

    /**
     * The bundled zip is expected to hold a top-level firmware folder; that folder, not the
     * staging root, is renamed to the cache firmware path, and on success cachedVersionInfo
     * becomes the bundled info.
     */
    private void _unzipCopiedFirmwareFile() throws IOException {
        File source = getCachedFile(kFirmwareZipFile);
        File tempFirmwareDir = getNewTempDir();
        File backupCacheFile = getNewTempDir();
        File existingCacheFile = getCachedFile(FILE_FIRMWARE);

        try{
            unzipFile(source, tempFirmwareDir);

            //Replace the cached files from the bundle with all of the new files.
            if (!existingCacheFile.exists() || existingCacheFile.renameTo(backupCacheFile)) {
                if(new File(tempFirmwareDir.getPath() + "/" + FILE_FIRMWARE)
                        .renameTo(existingCacheFile)){
                    cachedVersionInfo = bundledVersionInfo;
                } else {
                    LoggingHelper.e(TAG, "Error moving the tmp firmware cache file " +
                            "into place.");
                    if(!backupCacheFile.renameTo(existingCacheFile)){
                        //Something is really wrong here. clear the info object
                        //until this is fixed
                        cachedVersionInfo = null;
                    }
                }
            } else {
                LoggingHelper.e(TAG, "Error moving the existing " +
                        "firmware cache file.");
            }
        } finally {
            if(tempFirmwareDir.exists()){
                deleteFile(tempFirmwareDir);
            }
            if(backupCacheFile.exists()){
                deleteFile(backupCacheFile);
            }
        }
    }

    /**
     * Entries are written relative to destination: directory entries become folders, and file
     * entries are copied until their end.
     */
    private void unzipFile(File source, File destination) throws IOException {
        FileInputStream fin = null;
        ZipInputStream zin = null;

        try {
            fin = new FileInputStream(source);
            zin = new ZipInputStream(fin);

            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                LoggingHelper.v("Decompress", "Unzipping " + ze.getName());

                // skip entries that would be written outside the destination directory
                File target = new File(destination.getPath() + "/" + ze.getName());
                // The separator is appended before the prefix test, so a sibling such as dest2
                // does not pass as inside dest.
                if (!target.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
                    LoggingHelper.e(TAG, "Skipping zip entry outside the destination: " + ze.getName());
                    continue;
                }

                if(ze.isDirectory()) {
                    File dir = new File(destination.getPath() + "/" + ze.getName());
                    if(!dir.exists()) {
                        dir.mkdirs();
                    }
                } else {
                    FileOutputStream fout = null;
                    BufferedOutputStream out = null;
                    try {
                        fout = new FileOutputStream(destination.getPath() + "/" + ze.getName());
                        out = new BufferedOutputStream(fout);
                        // ZipInputStream returns -1 at the end of each entry, so this per-entry
                        // buffered reader stops at the entry boundary.
                        BufferedInputStream in = new BufferedInputStream(zin);
                        int n;
                        byte[] b = new byte[1024];
                        while ((n = in.read(b, 0, 1024)) >= 0) {
                            out.write(b, 0, n);
                        }
                        out.flush();
                    } finally {
                        if(fout != null) {
                            fout.close();
                        }
                        if(out != null) {
                            out.close();
                        }
                        // Closing the entry positions the stream at the next one for getNextEntry.
                        zin.closeEntry();
                    }
                }
            }
        } finally {
            if(fin != null) {
                fin.close();
            }
            if(zin != null) {
                zin.close();
            }
        }
    }

    @Nullable
    private String getMD5(File file){
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            int n;
            byte[] b = new byte[1024];
            while (( n = in.read(b, 0, 1024)) >= 0) {
                digest.update(b, 0, n);
            }
            byte[] hash = digest.digest();
            BigInteger bi = new BigInteger(1, hash);
            return String.format("%032x", bi);
        } catch (Exception e) {
            LoggingHelper.e(e, TAG, "Error calculating md5 for file %s", file.getPath());
            return null;
        }
    }

    /**
     * All cache paths resolve under the context's cache directory, so context must be set by init
     * first.
     */
    private File getCachedFile(String filename){
        File cacheDir = context.getCacheDir();
        return new File(cacheDir, filename);
    }

    /**
     * Copies directories recursively. A missing destination directory is made with mkdir, one
     * level only, so its parent must already exist. A file copies source.size() bytes from
     * position 0 through channels, overwriting the destination.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {

        if (sourceFile.isDirectory()) {
            if (!destFile.exists()) {
                destFile.mkdir();
            }

            for (String file : sourceFile.list()) {
                File srcFile = new File(sourceFile, file);
                File destinationFile = new File(destFile, file);

                // recursive copy
                copyFile(srcFile, destinationFile);
            }
        } else {

            if (!destFile.exists()) {
                destFile.createNewFile();
            }

            FileChannel source = null;
            FileChannel destination = null;
            try {
                source = new FileInputStream(sourceFile).getChannel();
                destination = new FileOutputStream(destFile).getChannel();

                destination.transferFrom(source, 0, source.size());
            } finally {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            }
        }
    }

    /**
     * Deletes depth first. Once a child fails, success is false and the short-circuit skips
     * deleting the remaining children; true is returned only if every child and the file itself
     * were deleted.
     */
    private static boolean deleteFile(File file) {
        boolean success = true;
        if (file.isDirectory()) {
            for (final File f : file.listFiles()) {
                if(!success || !deleteFile(f)){
                    success = false;
                } else {
                    success = true;
                }
            }
        }
        return success && file.delete();
    }

}
