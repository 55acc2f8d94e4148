/*
 * Fades an image view in from fully transparent to fully opaque over 400 milliseconds.
 */
package com.dorvavo.magclonerreader.ui;

import android.widget.ImageView;

/**
 * Small view animations.
 */
public class ViewUtils {

    private static final int FADE_DURATION_MS = 400;

    public static void fadeIn(ImageView view) {
        // Starting at zero means the fade always runs, even if the view was already shown.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(FADE_DURATION_MS);
    }
}
