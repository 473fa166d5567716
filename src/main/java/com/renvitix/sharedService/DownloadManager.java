/*
 * Runs HTTP GET downloads through one shared AsyncHttpClient and issues each request from a
 * dedicated background HandlerThread. Each downloadAndSave call wraps the request in a new
 * DownloadSaveHandler bound to that thread's looper and posts it a start message; handleMessage
 * then starts the GET and keeps the RequestHandle. The caller gets that same handler back, and
 * cancelDownload posts a cancel message to it, which runs after the start message because both
 * pass through one queue. The overloads taking a Context and listener build a
 * FileSaveAsyncHttpHandler so the downloaded file is copied or unzipped to a path.
 */
package com.renvitix.sharedService;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * Manager for downloading and saving the file into a specified file path.
 * See {@link FileSaveAsyncHttpHandler},
 *
 * See : {@link wwDownloadListener}
 */

public class DownloadManager extends HandlerThread {
    private static final String TAG = "DownloadWorker";
    private static final int START_MSG = 0;
    private static final int CANCEL_MSG = 1;
    private static final int UPDATE_CLIENT_TIMEOUT_MILLIS = 10 * 1000; // 10sec

    /**
     * Static, so every instance and the main-thread helpers share this client and its timeout.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    // Singleton
    private static DownloadManager instance;
    /**
     * Constructing the instance also starts the worker thread.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * init runs in the constructor so the thread is started before any getLooper call; getLooper
     * returns null for a thread never started.
     */
    public DownloadManager() {
        super(TAG);
        init();
    }

    public void init() {
        // Thread.start throws IllegalThreadStateException if init is called again on the same
        // instance.
        start();
        client.setResponseTimeout(UPDATE_CLIENT_TIMEOUT_MILLIS);
    }

    /**
     * Returns right away, before the request is issued; keep the handler to pass to
     * cancelDownload.
     */
    public DownloadSaveHandler downloadAndSave(String url, FileSaveAsyncHttpHandler handler) {
        DownloadSaveHandler queueHandler =
                new DownloadSaveHandler(getLooper(), handler,url);
        Message message = Message.obtain(queueHandler, START_MSG);
        queueHandler.sendMessage(message);
        return queueHandler;
    }

    public DownloadSaveHandler downloadAndSave(String url, FileSaveAsyncHttpHandler handler, RequestParams params) {
        DownloadSaveHandler queueHandler =
                new DownloadSaveHandler(getLooper(), handler,url, params);
        Message message = Message.obtain(queueHandler, START_MSG);
        queueHandler.sendMessage(message);
        return queueHandler;
    }

    /**
     * Headers win in handleMessage, and this constructor leaves params null, so no query
     * parameters go with a header request.
     */
    public DownloadSaveHandler downloadAndSave(String url, FileSaveAsyncHttpHandler handler, Header[] headers) {
        DownloadSaveHandler queueHandler =
                new DownloadSaveHandler(getLooper(), handler,url, headers);
        Message message = Message.obtain(queueHandler, START_MSG);
        queueHandler.sendMessage(message);
        return queueHandler;
    }

    /**
     * unzip picks between extracting the downloaded archive into savePath and copying the file to
     * savePath; the listener hears the outcome.
     */
    public DownloadSaveHandler downloadAndSave(String url, Context context, boolean unzip, String savePath, wwDownloadListener handler) {
        FileSaveAsyncHttpHandler newHandler = new FileSaveAsyncHttpHandler(context, handler, unzip, savePath);
        return downloadAndSave(url, newHandler);
    }

    public DownloadSaveHandler downloadAndSave(String url, Context context, boolean unzip, String savePath, wwDownloadListener handler, RequestParams params) {
        FileSaveAsyncHttpHandler newHandler = new FileSaveAsyncHttpHandler(context, handler, unzip, savePath);
        return downloadAndSave(url, newHandler, params);
    }

    public DownloadSaveHandler downloadAndSave(String url, Context context, boolean unzip, String savePath, wwDownloadListener handler, Header[] headers) {
        FileSaveAsyncHttpHandler newHandler = new FileSaveAsyncHttpHandler(context, handler, unzip, savePath);
        return downloadAndSave(url, newHandler, headers);
    }

    /**
     * Skips the worker thread and issues the GET on the calling thread; the caller cancels through
     * the returned RequestHandle, not through cancelDownload.
     */
    public static RequestHandle downloadAndSaveFromMainThread(String url, FileSaveAsyncHttpHandler handler) {
        return client.get(url, handler);
    }

    public static RequestHandle downloadAndSaveFromMainThread(String url, Context context, boolean unzip, String savePath, wwDownloadListener handler) {
        FileSaveAsyncHttpHandler newHandler = new FileSaveAsyncHttpHandler(context, handler, unzip, savePath);
        return downloadAndSaveFromMainThread(url, newHandler);
    }

    /**
     * The start message was posted before the handler was returned, so this cancel message is
     * processed after it.
     */
    public void cancelDownload(DownloadSaveHandler handler) {
        Message message = Message.obtain(handler, CANCEL_MSG);
        handler.sendMessage(message);
    }

    /**
     * One instance per download, bound to the worker looper so its start and cancel run on that
     * thread in order.
     */
    public class DownloadSaveHandler extends Handler {

        private FileSaveAsyncHttpHandler handler;
        private String url;
        private RequestParams params;
        /**
         * Null until START_MSG is handled.
         */
        private RequestHandle requestHandle;
        private Header[] headers;

        public DownloadSaveHandler(Looper looper, FileSaveAsyncHttpHandler handler, String url, RequestParams params) {
            super(looper);
            this.handler = handler;
            this.url = url;
            this.params = params;
        }

        public DownloadSaveHandler(Looper looper, FileSaveAsyncHttpHandler handler, String url, Header[] headers) {
            super(looper);
            this.handler = handler;
            this.url = url;
            this.params = null;
            this.headers = headers;
        }

        public DownloadSaveHandler(Looper looper, FileSaveAsyncHttpHandler handler, String url) {
            super(looper);
            this.handler = handler;
            this.url = url;
            this.params = null;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case START_MSG: {
                    // With headers, uses the header form with a null context and the stored
                    // params; otherwise with params, the query form; otherwise a plain GET.
                    if (headers != null) {
                        requestHandle = client.get(null, this.url, headers, params, handler);
                    } else if (params != null) {
                        requestHandle = client.get(this.url, params, handler);
                    } else {
                        requestHandle = client.get(this.url, handler);
                    }
                    break;
                }
                case CANCEL_MSG: {
                    if (requestHandle != null) {
                        // true lets the library interrupt a request that is already running.
                        requestHandle.cancel(true);
                    }
                    break;
                }
                default:
                    Log.e(TAG, "received unknown message: "+message.what);
            }
        }
    }
}
