package com.dorvavo.magclonerreader.reader.listeners;

import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.reader.views.MagPageView;

import java.util.ArrayList;

/**
 * What the pager adapter takes from the reader that owns it: the page views and the pickers.
 */
public interface ReaderCallbacks {

    MagPageView getPageView(int page);

    ArrayList<Picker> getPickers();
}
