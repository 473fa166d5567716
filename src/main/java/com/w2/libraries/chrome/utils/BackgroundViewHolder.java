/*
 * Picasso Target that sets a loaded image as the background of the held ViewGroup. On success the
 * bitmap is wrapped in a BitmapDrawable built with the view's resources, so it gets the screen
 * density. On failure the error drawable given by Picasso replaces the background.
 */
package com.w2.libraries.chrome.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class BackgroundViewHolder<G extends ViewGroup> extends ViewHolder<G> implements Target
{
    public BackgroundViewHolder(G view)
    {
        super(view);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable)
    {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
    {
        ViewGroup vg = getView();
        BitmapDrawable drawable = new BitmapDrawable(vg.getResources(), bitmap);
        vg.setBackground(drawable);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable)
    {
        ViewGroup vg = getView();
        vg.setBackground(errorDrawable);
    }
}
