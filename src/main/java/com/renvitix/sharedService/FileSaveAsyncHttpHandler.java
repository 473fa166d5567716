/*
 * Takes the file the HTTP library downloaded and either extracts it as a zip into the save path or
 * copies it there, then reports the result to a wwDownloadListener. On an HTTP failure the
 * library's status code is passed on unchanged; a save that returns false or throws an IOException
 * is reported with FILE_SAVE_ERR_CODE instead.
 */
package com.renvitix.sharedService;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;

/**
 * Download request handler that saves downloaded files and send status back through given
 * handler.
 *
 */

public class FileSaveAsyncHttpHandler extends FileAsyncHttpResponseHandler {
    private static final String TAG = "FileSaveAsyncHandler";

    // for file save error
    private static final int FILE_SAVE_ERR_CODE = -1;

    private Context context;
    private wwDownloadListener mHandler;
    private String mSavePath;
    private boolean mUnzip;

    public FileSaveAsyncHttpHandler(Context context, wwDownloadListener handler, boolean doUnzip, String savePath) {
        super (context);
        this.context = context;
        this.mHandler = handler;
        this.mUnzip = doUnzip;
        this.mSavePath = savePath;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        mHandler.onFailure(statusCode, headers);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        Log.i(TAG, "Successfully downloaded file");

        boolean ret = false;
        try {
            if (mUnzip) {
                ret = wwSaveLoadManager.unzipFileAndSave(file, mSavePath);
            } else {
                ret = wwSaveLoadManager.copyFile(file, mSavePath);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }

        if (ret) {
            Log.i(TAG, "Successfully saved file");
            // Passes the file the library downloaded into, not the copy or the extracted files
            // under mSavePath.
            mHandler.onSuccess(file, headers);
        } else {
            Log.i(TAG, "Failed saving file");
            mHandler.onFailure(FILE_SAVE_ERR_CODE, headers);
        }
    }
}
