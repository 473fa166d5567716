/*
 * Asset paths of the two Bariol font files that the views load as typefaces.
 */
package com.w2.libraries.chrome.views;

public class Constants {
    public static final String FONT_BARIOL_REGULAR = "fonts/bariol_regular.ttf";
    public static final String FONT_BARIOL_BOLD = "fonts/bariol_bold2.otf";
}
