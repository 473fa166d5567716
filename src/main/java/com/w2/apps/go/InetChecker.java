package com.w2.apps.go;

import android.content.Context;
import android.os.AsyncTask;

import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.logging.LoggingHelper;

/**
 * Answers in the background whether the internet can be reached; callers override onPostExecute.
 */
public class InetChecker extends AsyncTask<Context, Void, Boolean> {

    private static final String TAG = "InetChecker";

    @Override
    protected Boolean doInBackground(Context... contexts) {
        boolean reachable = WWUtil.checkInternetConnection(contexts[0]);
        LoggingHelper.d(TAG, "internet reachable: %b", reachable);
        return reachable;
    }
}
