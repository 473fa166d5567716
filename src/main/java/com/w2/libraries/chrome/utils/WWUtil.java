/*
 * Stateless helpers called directly on the class. They bind images to views, clear drawable
 * callbacks through a view tree, check the active network and show a localized dialog when there
 * is none, collect robot names, and read an asset as UTF-8 text.
 */
package com.w2.libraries.chrome.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.w2.api.engine.robots.Robot;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Static helpers shared by the screens: images, drawable release, connectivity and assets.
 */
public final class WWUtil {

    private static final String SITE_URL = "https://www.company.example";

    private WWUtil() {
    }

    /**
     * Sets each {viewId, drawableRes} pair's drawable and returns the ImageViews in the same order.
     */
    public static ImageView[] applyImages(View root, int[][] pairs) {
        // Each pair must hold the view id at index 0 and the drawable at index 1, and views[i]
        // matches pairs[i].
        ImageView[] views = new ImageView[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            views[i] = applyImage(root, pairs[i][0], pairs[i][1]);
        }
        return views;
    }

    public static ImageView applyImage(View root, int viewId, int drawableRes) {
        // The cast throws ClassCastException when the id is not an ImageView, and an id not found
        // gives a NullPointerException on the next line.
        ImageView view = (ImageView) root.findViewById(viewId);
        view.setImageResource(drawableRes);
        return view;
    }

    /**
     * Recursively releases the backgrounds and drawable callbacks of a view tree; null is ignored.
     */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // Clearing the callback detaches the drawable from the view, so a drawable kept
            // elsewhere no longer references it.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ((ImageView) view).getDrawable().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recurses depth-first through every child, so one call on the root covers the
                // whole tree.
                unbindDrawables(group.getChildAt(i));
            }
        }
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the service is unavailable or no network is active, as well as when
        // the active network is not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNoInternetDialog(Activity activity) {
        if (activity == null) {
            return;
        }
        LocaManager loca = LocaManager.getInstance();
        // The message string takes the site address as its format argument.
        new AlertDialog.Builder(activity)
                .setTitle(loca.formatSng(activity, R.string.no_internet_title))
                .setMessage(loca.formatSng(activity, R.string.no_internet_msg, SITE_URL))
                .setNeutralButton(loca.formatSng(activity, R.string.dialog_ok), null)
                .show();
    }

    public static String[] robotNames(Collection<Robot> robots) {
        // Names follow the collection's iteration order.
        String[] names = new String[robots.size()];
        int i = 0;
        for (Robot robot : robots) {
            names[i++] = robot.getName();
        }
        return names;
    }

    public static String loadJsonStringFromAssets(Context context, String assetPath) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop, and the try closes the stream
            // even if reading throws.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Bytes are collected first and decoded once, so a multi-byte character split across
            // two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        }
    }
}
