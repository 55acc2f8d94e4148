package com.dorvavo.res;

import com.thebestyou.bestyou.R;

/**
 * The styleables of the shared views under the name that the library code uses: aliases of R's.
 */
public final class LibraryR {

    public static final class styleable {
        public static final int[] ListErrorView = R.styleable.ListErrorView;
        public static final int[] PinProgressButton = R.styleable.PinProgressButton;
    }
}
