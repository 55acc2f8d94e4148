// Stand-in for Google Play services App Indexing (com.google.android.gms.appindexing.AndroidAppUri): reads android-app://package[/scheme[/host[/path]]] referrer links.
package com.google.android.gms.appindexing;

import android.net.Uri;

import java.util.List;

public class AndroidAppUri {
    private final Uri uri;

    private AndroidAppUri(Uri uri) {
        this.uri = uri;
    }

    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        if (!"android-app".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalArgumentException("Not an android-app uri: " + uri);
        }
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return uri.getHost();
    }

    /** The deep link the uri carries, or null when it names the package only. */
    public Uri getDeepLinkUri() {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return null;
        }
        Uri.Builder link = new Uri.Builder().scheme(segments.get(0));
        if (segments.size() > 1) {
            link.authority(segments.get(1));
        }
        for (int i = 2; i < segments.size(); i++) {
            link.appendPath(segments.get(i));
        }
        return link.encodedQuery(uri.getEncodedQuery()).encodedFragment(uri.getEncodedFragment()).build();
    }
}
