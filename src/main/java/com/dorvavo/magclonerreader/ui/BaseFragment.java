package com.dorvavo.magclonerreader.ui;

import android.support.v4.app.Fragment;

/**
 * The app's store fragments share this base on the support Fragment.
 */
public class BaseFragment extends Fragment {
}
