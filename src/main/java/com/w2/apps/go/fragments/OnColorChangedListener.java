/*
 * Callback through which a color picker reports each newly selected color as an int.
 */
package com.w2.apps.go.fragments;

public interface OnColorChangedListener {

    void colorChanged(int newColor);

}
