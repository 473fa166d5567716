/*
 * Downloads a localization bundle for an app and version with a conditional HTTP request, and
 * records the result in a shared cache. Construction starts the work at once: it builds the URL,
 * sends the cached ETag in an If-None-Match header, and hands the download to a shared download
 * manager. When the response carries an ETag, the version, ETag and save path are stored under the
 * app name, and isCachedVersionMatched later compares against that stored version. A 304 response
 * is passed to the subclass as success, because the earlier download is still current.
 */
package com.w2.libraries.chrome.localization;

import android.content.Context;

import com.renvitix.sharedService.CacheManager;
import com.renvitix.sharedService.DownloadManager;
import com.renvitix.sharedService.wwDownloadListener;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.ParseException;

import java.io.File;
import java.util.HashMap;

/**
 * Subclasses supply the two callbacks. The download starts from the constructor, so an instance is
 * created only for that side effect.
 */
public abstract class LocaDownloader
{
    /**
     * Called once the file is saved, or when the server reports that it has not changed.
     */
    abstract public void onSuccess();
    /**
     * Receives the HTTP status of every failed request except 304.
     */
    abstract public void onFailure(int statusCode);

    /**
     * True only when a version was cached for this service and it equals latestVersion. If no
     * version is cached, for example before any download that returned an ETag, the result is
     * false.
     */
    public static boolean isCachedVersionMatched(String serviceId, String latestVersion)
    {
        String cachedVersion = CacheManager.getInstance().getVal(serviceId, SERVICE_NAME, CACHE_TOKEN_VERSION);
        if (cachedVersion != null)
        {
            return cachedVersion.equals(latestVersion);
        }

        return false;
    }

    private final Context context;
    /**
     * Starts the request right away. The context is assigned first because downloadAndSave passes
     * it to the download manager.
     */
    public LocaDownloader(Context context, final String appName, final String version, final boolean zip, final String fileToDownload, final String savePath)
    {
        this.context = context;
        downloadAndSave(appName, version, zip, fileToDownload, savePath);
    }

    private void downloadAndSave(final String appName, final String version, final boolean zip, final String fileToDownload, final String savePath)
    {
        String url = getUrl(appName, version, zip, fileToDownload);

        // See if we have a previous etag handy:
        final String gitCode = CacheManager.getInstance().getVal(appName, SERVICE_NAME, CACHE_TOKEN_ETAG);
        // On a first download no ETag is cached yet, so the If-None-Match header below carries a
        // null value.
        if (gitCode != null)
        {
            LoggingHelper.i(TAG, "get gitcode:" + gitCode);
        }

        wwDownloadListener listener = new wwDownloadListener()
        {
            @Override
            public void onSuccess(File file, Header[] headers)
            {
                //check gitcode
                boolean eTagFound = false;
                // Only the first header whose name matches ETag, ignoring case, is used. The cache
                // for this app is written only here, so a response without an ETag leaves the old
                // version and save path in place.
                for (int i = 0; i < headers.length; i++)
                {
                    if (!headers[i].getName().equalsIgnoreCase(E_TAG))
                    {
                        continue;
                    }

                    HashMap<String, String> cache = new HashMap<>();
                    cache.put(CACHE_TOKEN_VERSION, version);
                    cache.put(CACHE_TOKEN_ETAG, headers[i].getValue());
                    cache.put(CACHE_TOKEN_SAVE_PATH, savePath);
                    CacheManager.getInstance().setCache(appName, SERVICE_NAME, cache);
                    eTagFound = true;
                    break;
                }

                if (!eTagFound)
                {
                    LoggingHelper.w(TAG, "Header doesn't contain eTag, something is wrong.");
                }

                LocaDownloader.this.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers)
            {
                // 304 means the server still has the ETag that was sent in If-None-Match. The
                // earlier download on disk is therefore current, and the case counts as success.
                if (statusCode == NO_CHANGE_CODE)
                {
                    LoggingHelper.i(TAG, "Latest file already downloaded");
                    LocaDownloader.this.onSuccess();
                }
                else
                {
                    LocaDownloader.this.onFailure(statusCode);
                }
            }
        };

        // A minimal header that carries only a name and a value and reports no parsed elements.
        final Header ifNoneMatchHeader = new Header()
        {
            @Override
            public String getName()
            {
                return IF_NONE_MATCH;
            }

            @Override
            public String getValue()
            {
                return gitCode;
            }

            @Override
            public HeaderElement[] getElements() throws ParseException
            {
                return new HeaderElement[0];
            }
        };
        Header[] headers = {ifNoneMatchHeader};
        DownloadManager.getInstance().downloadAndSave(url, context, zip, savePath, listener, headers);
    }

    /**
     * Builds base/appName/version followed by either the fixed bundle name or fileToDownload. The
     * configuration then maps the result to the final server address.
     */
    private String getUrl(String appName, String version, boolean zip, String fileToDownload)
    {
        String url = URL_BASE;
        // USE_ALPHA is the constant true, so the alpha base is the one used.
        if (USE_ALPHA)
        {
            url = URL_BASE_ALPHA;
        }
        url += "/" + appName;
        url += "/" + version;

        if (zip)
        {
            url += "/" + ZIP_NAME;
        }
        else
        {
            // fileToDownload is appended as given with no slash added, so it has to carry its own
            // leading separator.
            url += fileToDownload;
        }

        return WWConfiguration.serverUrl(url);
    }

    private static String TAG = "LocaDownloader";

    private static final String IF_NONE_MATCH = "If-None-Match";
    private static final String E_TAG = "ETag";
    private static final int NO_CHANGE_CODE = 304;

    private static final String SERVICE_NAME = "localization";
    private static final String CACHE_TOKEN_VERSION = "version";
    private static final String CACHE_TOKEN_ETAG = "etag";
    private static final String CACHE_TOKEN_SAVE_PATH = "save_path";

    private static final String URL_BASE = "https://popo.sample-vendor.example";
    private static final String URL_BASE_ALPHA = "https://alpha-popo.sample-vendor.example";
    private static final boolean USE_ALPHA = true;
    private static final String ZIP_NAME = "po_zip_bundle";
}
