/*
 * Serves a zipped English .po from a local UpdateServer and runs the localization start twice. The
 * first start downloads the bundle with a 200 and stores an etag in CacheManager, but keeps the
 * texts it already had. The second start gets a 304 and uses the cached .po, so Connect a robot
 * now translates. A last plain download of the same URL must get a 200, showing the earlier
 * request headers did not carry over to it.
 */
package com.w2.libraries.chrome.localization;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.renvitix.sharedService.CacheManager;
import com.renvitix.sharedService.DownloadManager;
import com.renvitix.sharedService.wwDownloadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Host;
import standin.server.UpdateServer;

/**
 * The localization bundle from the stand-in server: fetched once, then 304, and its .po used from the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaDownloaderTest {
    /**
     * The path the app is expected to request; the bundle file is written at the same path under
     * the server folder.
     */
    private static final String BUNDLE = "/chrome_android/1.2.0/po_zip_bundle";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        // The server answers from the temporary folder, so files written there become
        // downloadable.
        server = UpdateServer.start(folder.getRoot(), 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bundleIsFetchedOnceThenUnchangedAndTranslatesAfterRestart() throws Exception {
        File bundle = new File(folder.getRoot(), BUNDLE);
        bundle.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            zip.putNextEntry(new ZipEntry("chrome_android_en.po"));
            // A header entry declaring two plural forms, then one message whose translation
            // differs from its id so the switch is visible.
            zip.write(("msgid \"\"\nmsgstr \"\"\n\"Plural-Forms: nplurals=2; plural=n != 1;\\n\"\n\n"
                    + "msgid \"Connect a robot\"\nmsgstr \"Connect your robot\"\n").getBytes(StandardCharsets.UTF_8));
        }

        restart();
        // Waits for both the logged 200 and the etag in the cache, so the next start has a tag to
        // send.
        Host.waitUntil(Host.TIMEOUT_MS, () -> server.requests().contains("GET " + BUNDLE + " 200")
                && CacheManager.getInstance().getVal("chrome_android", "localization", "etag") != null);
        // Still untranslated: a freshly downloaded .po is only used from the next start.
        assertEquals("Connect a robot", LocaManager.getInstance().formatSng("Connect a robot"));

        restart();
        // The second start makes one more request; the expected log shows the server answered it
        // with 304.
        Host.waitUntil(Host.TIMEOUT_MS, () -> server.requests().size() == 2);
        assertEquals(Arrays.asList("GET " + BUNDLE + " 200", "GET " + BUNDLE + " 304"), server.requests());
        assertEquals("Connect your robot", LocaManager.getInstance().formatSng("Connect a robot"));

        // a download without headers after that one sends none of its headers
        DownloadManager.getInstance().downloadAndSave(server.url() + BUNDLE, app, false,
                new File(folder.getRoot(), "copy").getPath(), new wwDownloadListener() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers) {
                    }

                    @Override
                    public void onSuccess(File file, Header[] headers) {
                    }
                });
        Host.waitUntil(Host.TIMEOUT_MS, () -> server.requests().size() == 3);
        // The third request, made without headers, must be answered 200; a 304 here would mean the
        // stored etag was sent again.
        assertEquals("GET " + BUNDLE + " 200", server.requests().get(2));
    }

    /** The localization part of the app's start: the cache, then LocaManager (which starts the download). */
    private void restart() throws Exception {
        // The cache is initialised first so the stored etag is there for the download LocaManager
        // starts.
        CacheManager.getInstance().init(app);
        // Clearing the private singleton by reflection makes init build a new LocaManager, as a
        // fresh process would.
        Field instance = LocaManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        LocaManager.init(app);
    }
}
