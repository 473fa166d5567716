/*
 * Keeps one view of type E, fixed at construction, for subclasses such as BackgroundViewHolder to
 * act on.
 */
package com.w2.libraries.chrome.utils;

import android.view.View;

public class ViewHolder<E extends View>
{
    private final E view;

    public ViewHolder(E view)
    {
        this.view = view;
    }

    public E getView()
    {
        return view;
    }

}
