/*
 * Downloads firmware and resource update files on a background thread and passes a complete set to
 * FirmwareResourceCache. The public methods only post messages to a handler on this thread. The
 * HTTP callbacks post their results back the same way, so the download state is read and written
 * on that one thread. A start request launches a GET for each requested file and arms an overall
 * timeout. When every requested file has arrived, the set is cached and the state is reset; a
 * timeout, a failed request or a cancel resets it without caching.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.w2.libraries.chrome.update.cache.FirmwareResourceCache;
import com.w2.logging.LoggingHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;

public class UpdateDownloadWorker extends HandlerThread {
    private static final String TAG = "UpdateDownloadWorker";

    /**
     * Message codes for the inner handler. The three file codes carry the downloaded File as obj,
     * and cleanupDownload removes any of them still queued.
     */
    private static final int UPDATE_HANDLER_START_MSG = 0;
    private static final int UPDATE_HANDLER_TIMEOUT_MSG = 1;
    private static final int UPDATE_HANDLER_DASH_MSG = 2;
    private static final int UPDATE_HANDLER_DOT_MSG = 3;
    private static final int UPDATE_HANDLER_RESOURCES_MSG = 4;
    private static final int UPDATE_HANDLER_CANCEL_MSG = 5;

    //Timeout for the AsyncHttpClient
    private static final int UPDATE_CLIENT_TIMEOUT_MILLIS = 50000;
    /**
     * Limit for the whole run, set longer than the per-request client timeout above. If it fires
     * first, every download still in flight is cancelled and nothing is cached.
     */
    private static final int UPDATE_HANDLER_TIMEOUT_MILLIS = 60000;

    private final Context context;
    private final FirmwareResourceCache firmwareResourceCache;
    /**
     * Stays null until init runs, so calling startDownload or cancelDownload before init throws a
     * NullPointerException.
     */
    private Handler handler;

    @SuppressWarnings("WeakerAccess")
    public UpdateDownloadWorker(Context context, FirmwareResourceCache firmwareResourceCache) {
        super("UpdateDownloadWorker");
        this.context = context;
        this.firmwareResourceCache = firmwareResourceCache;
    }

    @SuppressWarnings("unused")
    public void init() {
        // start must come first, because getLooper returns the thread's looper only once the
        // thread has been started.
        start();
        handler = new UpdateDownloadHandler(getLooper());
    }

    @SuppressWarnings("unused")
    public void startDownload(FirmwareResourceVersionInfo versionInfo, String dashUrl, String dotUrl, String resourcesUrl) {
        // This only queues the request. If a run is already active when the request is handled, it
        // is dropped rather than replacing the current run.
        StartUpdateRequest req = new StartUpdateRequest(versionInfo, dashUrl, dotUrl, resourcesUrl);
        Message msg = Message.obtain(handler, UPDATE_HANDLER_START_MSG, req);
        handler.sendMessage(msg);
    }

    @SuppressWarnings("WeakerAccess")
    public void cancelDownload() {
        // Queued like any other message, so it takes effect only after the messages already
        // waiting ahead of it.
        Message msg = Message.obtain(handler, UPDATE_HANDLER_CANCEL_MSG);
        handler.sendMessage(msg);
    }

    private class UpdateDownloadHandler extends Handler {
        /**
         * These record which parts the current run needs and whether a run is active; together
         * they gate the completion check at the end of handleMessage.
         */
        private boolean updateFirmware = false;
        private boolean updateResources = false;
        private boolean running = false;

        /**
         * Each file stays null until its success message arrives, and cleanupDownload deletes it
         * when the run ends.
         */
        private File dfuDash = null;
        private File dfuDot = null;
        private File resources = null;
        private FirmwareResourceVersionInfo versionInfo = null;

        /**
         * Kept so that cleanupDownload can cancel requests that are still in flight.
         */
        private RequestHandle dashReqHandle = null;
        private RequestHandle dotReqHandle = null;
        private RequestHandle resourcesReqHandle = null;

        @SuppressWarnings("deprecation")
        private final AsyncHttpClient client = new AsyncHttpClient();

        public UpdateDownloadHandler(Looper looper) {
            super(looper);

            client.setTimeout(UPDATE_CLIENT_TIMEOUT_MILLIS);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {

                case UPDATE_HANDLER_START_MSG: {
                    if(!running) {
                        StartUpdateRequest req = (StartUpdateRequest) msg.obj;
                        // Firmware needs both URLs. With a dash URL but no dot URL, neither
                        // firmware file is fetched.
                        updateFirmware = req.getDashUrl() != null && req.getDotUrl() != null;
                        updateResources = req.getResourcesUrl() != null;

                        if(updateFirmware) {
                            dashReqHandle = downloadUpdate(req.getDashUrl(),UPDATE_HANDLER_DASH_MSG,this);
                            dotReqHandle = downloadUpdate(req.getDotUrl(),UPDATE_HANDLER_DOT_MSG,this);
                        }

                        if(updateResources) {
                            resourcesReqHandle = downloadUpdate(req.getResourcesUrl(),UPDATE_HANDLER_RESOURCES_MSG,this);
                        }

                        // If no URL was given, running stays false and the request has no effect.
                        if (updateFirmware || updateResources) {
                            versionInfo = req.getVersionInfo();
                            Message timeoutMsg = Message.obtain(this, UPDATE_HANDLER_TIMEOUT_MSG);
                            // One timer covers the whole run, and cleanupDownload removes it if
                            // the run ends sooner.
                            sendMessageDelayed(timeoutMsg,UPDATE_HANDLER_TIMEOUT_MILLIS);
                            running = true;
                        }
                    }
                    break;
                }

                case UPDATE_HANDLER_TIMEOUT_MSG: {
                    LoggingHelper.e(TAG, "Update download handler timed out after %d millis", UPDATE_HANDLER_TIMEOUT_MILLIS);
                    cleanupDownload();
                    break;
                }

                case UPDATE_HANDLER_DASH_MSG: {
                    dfuDash = (File) msg.obj;
                    break;
                }

                case UPDATE_HANDLER_DOT_MSG: {
                    dfuDot = (File) msg.obj;
                    break;
                }

                case UPDATE_HANDLER_RESOURCES_MSG: {
                    resources = (File) msg.obj;
                    break;
                }

                case UPDATE_HANDLER_CANCEL_MSG: {
                    LoggingHelper.d(TAG, "Canceling update downloads");
                    // A failed download also ends up here, because its callback calls
                    // cancelDownload. This is the last case, so the missing break changes nothing.
                    cleanupDownload();
                }

            }

            //Determine whether all the desired files have been downloaded
            if(running && (!updateFirmware||(dfuDash != null && dfuDot != null))
                    && (!updateResources||(resources != null))) {
                //Push the downloaded update to the cache
                try {
                    // Reached only while running and once every requested file is present. For
                    // example, with firmware only, dfuDash and dfuDot being set is enough, because
                    // updateResources is false. After a timeout or cancel, running is already
                    // false, so nothing is cached.
                    firmwareResourceCache.setCache(versionInfo, dfuDash, dfuDot, resources);
                } catch (InterruptedException e) {
                    // Catching the exception cleared the interrupt flag, so it is set again for
                    // the thread's owner to see.
                    Thread.currentThread().interrupt();
                    LoggingHelper.e(e, TAG, "UpdateDownloadWorker handler thread has been unexpectedly interrupted.");
                }
                // This deletes the files right after setCache returns, so the cache must be done
                // reading them by then. The run is reset even after an interrupt.
                cleanupDownload();
            }
        }

        /**
         * Returns the handler to idle so the next start message can begin a new run.
         */
        private void cleanupDownload() {
            running = false;
            updateResources = false;
            updateFirmware = false;

            // Stops requests that are still running, for example when the timeout fires or another
            // download failed.
            if(dashReqHandle != null) dashReqHandle.cancel(true);
            if(dotReqHandle != null)  dotReqHandle.cancel(true);
            if(resourcesReqHandle != null)  resourcesReqHandle.cancel(true);

            resourcesReqHandle = null;
            dotReqHandle = null;
            dashReqHandle = null;

            // Deletes whatever files this run received, whether or not they were cached.
            if(dfuDash != null) { if(dfuDash.exists()) dfuDash.delete(); }
            if(dfuDot != null) { if(dfuDot.exists()) dfuDot.delete(); }
            if(resources != null) { if(resources.exists()) resources.delete(); }

            resources = null;
            dfuDot = null;
            dfuDash = null;
            versionInfo = null;

            // Drops a pending timeout and any queued results so they cannot end or complete a
            // later run. A queued cancel message is left in place.
            this.removeMessages(UPDATE_HANDLER_TIMEOUT_MSG);
            this.removeMessages(UPDATE_HANDLER_DASH_MSG);
            this.removeMessages(UPDATE_HANDLER_DOT_MSG);
            this.removeMessages(UPDATE_HANDLER_RESOURCES_MSG);
        }

        /**
         * Starts an asynchronous GET that saves the body to a file. The result is reported by
         * posting to downloadHandler instead of changing handler state directly.
         */
        private RequestHandle downloadUpdate(String url, final int successMessage, final Handler downloadHandler) {
            // Download from url
            LoggingHelper.d(TAG, "Downloading update from %s", url);
            return client.get(url, new FileAsyncHttpResponseHandler(context) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    LoggingHelper.d(TAG, "Successfully downloaded update from %s", url);
                    // successMessage decides which file field the handler fills with this file.
                    downloadHandler.sendMessage(Message.obtain(downloadHandler, successMessage, file));

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    LoggingHelper.w(TAG, "Failed to download update from %s with errorCode %d", url, statusCode);
                    // Any single failure aborts the whole run, including the downloads that
                    // already succeeded.
                    cancelDownload();
                }
            });
        }
    }

    /**
     * Holds the arguments of a start message. A null URL means that part is not downloaded.
     */
    private class StartUpdateRequest {
        private final FirmwareResourceVersionInfo versionInfo;
        private final String dashUrl;
        private final String dotUrl;
        private final String resourcesUrl;

        public StartUpdateRequest(FirmwareResourceVersionInfo versionInfo, @Nullable String dashUrl, @Nullable String dotUrl, @Nullable String resourcesUrl) {
            this.versionInfo = versionInfo;
            this.dashUrl = dashUrl;
            this.dotUrl = dotUrl;
            this.resourcesUrl = resourcesUrl;
        }

        public FirmwareResourceVersionInfo getVersionInfo() { return versionInfo; }
        public String getDashUrl() { return dashUrl; }
        public String getDotUrl() { return dotUrl; }
        public String getResourcesUrl() { return resourcesUrl; }
    }
}
