/*
 * Holds a deprecated transform hook that returns null for every context and bitmap.
 */
package com.dorvavo.magclonerreader.downloaders.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapTransforms {

	public BitmapTransforms() {
		super();

	}

    @Deprecated
	public static Bitmap transform(Context c, Bitmap bitmapIn){
        return null;
	}

}
