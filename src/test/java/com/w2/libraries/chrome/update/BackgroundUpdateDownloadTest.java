/*
 * Publishes a 1.3.0 firmware update in a local UpdateServer's folder, then restarts UpdateManager
 * so its start-up background download runs. serve writes the two firmware images, a resources.wwz
 * and a buildInfo.json that names them and carries either the zip's real md5 or a given hash.
 * cachedBuildInfo reads what landed in the app's cache. One test expects the update to be cached,
 * read back through FirmwareResourceCache after another restart and not requested again. The other
 * expects a mismatching hash to be logged and the cache to stay on 1.2.0.
 */
package com.w2.libraries.chrome.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.libraries.chrome.update.cache.FirmwareResourceCache;
import com.w2.libraries.chrome.utils.WWConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Host;
import standin.server.UpdateServer;

/**
 * The background download at start: a newer update on the stand-in server is fetched, md5-checked and cached.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        server = UpdateServer.start(folder.getRoot(), 0);
        WWConfiguration.initialize(app);
        // Zero makes the last check look long past, so the first start asks the server.
        WWConfiguration.getInstance().setLastUpdateCheckTimeMS(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerBundleIsCachedKeptAfterRestartAndNotAskedAgainWithinTheInterval() throws Exception {
        serve(null);
        restartUpdateManager();
        // Polls the cached buildInfo.json; an unreadable or missing file reads as empty and just
        // keeps the wait going.
        Host.waitUntil(Host.TIMEOUT_MS, () -> cachedBuildInfo().contains("1.3.0"));

        // A second start within the check interval: the final count of GET /v2/firmware requests
        // must still be one.
        restartUpdateManager();
        FirmwareResourceCache cache = new FirmwareResourceCache();
        // A new cache object reads the files on disk, so the assertions below see what the
        // download left behind.
        cache.init(app);
        assertEquals("1.3.0", cache.getVersionInfo().getFWVersionForLocale("en"));
        assertEquals(Arrays.asList("dash", "dot"), cache.getVersionInfo().getPlatforms());
        assertTrue(cache.getResource(RobotTypeInternal.DASH).getResource().contains("RES SET 3"));
        // Returns false here because the check done at the first start is still within the
        // interval.
        assertFalse(UpdateManager.getInstance().startBackgroundUpdateDownload());
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("GET /v2/firmware ")).count());
    }

    @Test
    public void bundleWhoseMd5DoesNotMatchIsRejected() throws Exception {
        // A fixed hash replaces the zip's md5 in buildInfo.json, so the downloaded resources fail
        // the check.
        serve("0123456789abcdef0123456789abcdef");
        restartUpdateManager();
        Host.waitUntil(Host.TIMEOUT_MS, () -> ShadowLog.getLogsForTag("FirmwareResourceCache").stream()
                .anyMatch(l -> l.msg.contains("does not match")));
        // The rejected update leaves the earlier 1.2.0 build info in the cache.
        assertTrue(cachedBuildInfo().contains("1.2.0"));
    }

    /** Puts update 1.3.0 in the server's folder: a resources.wwz whose md5 starts with 0, and that md5 or the given one. */
    private void serve(String hash) throws Exception {
        File root = folder.getRoot();
        Files.write(new File(root, "DFU_Dash.wwfw").toPath(), "WWFW DASH 1.3.0 3\n".getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(root, "DFU_Dot.wwfw").toPath(), "WWFW DOT 1.3.0 3\n".getBytes(StandardCharsets.US_ASCII));
        File wwz = new File(root, "resources.wwz");
        String md5 = "";
        // n goes into each JSON so every pass changes the zip's bytes and its md5. With one chance
        // in 16 per pass of a leading 0, about 16 passes are needed on average.
        for (int n = 0; !md5.startsWith("0"); n++) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(wwz))) {
                zip.putNextEntry(new ZipEntry("resources/"));
                zip.putNextEntry(new ZipEntry("resources/resources_en/"));
                for (String name : new String[]{"DashUpdate.json", "DotUpdate.json"}) {
                    zip.putNextEntry(new ZipEntry("resources/resources_en/" + name));
                    zip.write(("{\"resourceBundleVersion\":\"3\",\"updateOperations\":[{\"operation\":\"cmd\","
                            + "\"cmd\":\"RES SET 3\",\"result\":\"OK\"}]," + "\"n\":" + n + "}").getBytes(StandardCharsets.UTF_8));
                }
            }
            // %032x keeps leading zeros, so a digest whose first hex digit is 0 really shows a
            // leading 0 rather than being 31 digits long.
            md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(wwz.toPath()))));
        }
        // The artifacts list names the three files written above, and resourceBundleHash is what
        // the downloaded resources.wwz is compared with. The required versions are 3 for resources
        // and 1.3.0 for firmware, both for en.
        Files.write(new File(root, "buildInfo.json").toPath(), ("{\"buildVersion\":\"1.3.0\",\"platforms\":\"dash,dot\","
                + "\"hardware\":\"1\",\"artifacts\":[\"DFU_Dash.wwfw\",\"DFU_Dot.wwfw\",\"resources.wwz\"],"
                + "\"updateRequiredResourceVersion\":{\"en\":3},\"updateRequiredFWVersion\":{\"en\":\"1.3.0\"},"
                + "\"resourceBundleHash\":\"" + (hash == null ? md5 : hash) + "\",\"path\":\"firmware/1.3.0\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** A new start of the update machinery, as at the app's start. */
    private void restartUpdateManager() throws Exception {
        // Clearing the private singleton lets initialize build a new UpdateManager, as at an app
        // start.
        Field instance = UpdateManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        UpdateManager.initialize(app);
    }

    private String cachedBuildInfo() {
        try {
            // Any read failure, such as the file not existing yet, yields an empty string, so
            // contains checks simply fail.
            return new String(Files.readAllBytes(new File(app.getCacheDir(), "firmware/buildInfo.json").toPath()),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
