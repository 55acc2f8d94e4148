package com.dorvavo.magclonerreader.reader.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Picker;

/**
 * What a page view reports to the reader: taps, picker (hotspot) taps and video picks.
 */
public interface ReaderEventListener {

    void onReaderTap(MotionEvent event, int width, int height);

    void onPickerClicked(Picker picker, int page, View view);

    void onVideoPicked(Picker picker, int seekTo);

    boolean isThumbnailsVisible();
}
