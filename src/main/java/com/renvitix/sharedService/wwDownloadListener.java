package com.renvitix.sharedService;

import cz.msebera.android.httpclient.Header;

import java.io.File;

/**
 * An interface between Components to  get download requests, to save and copy files and send updates
 * to the request creator, via onFailure and onSuccess.
 *
 */

public abstract class wwDownloadListener {
    /**
     * statusCode is the HTTP status, or -1 when the file was downloaded but could not be saved.
     */
    public abstract void onFailure(int statusCode, Header[] headers);
    public abstract void onSuccess(File file, Header[] headers);
}
