/*
 * Shadows MediaScannerConnection.scanFile so that each scan still goes through Robolectric's
 * recording shadow. It then calls the callback at once, on the caller's thread, for every path it
 * was given.
 */
package org.calranor.geea.spark2;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * Test media scanner (set in robolectric.properties): Robolectric's records the files it is given
 * but never answers; this one also answers each file with a content Uri, as the device's does.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        for (String path : paths) {
            // The Uri's id is the absolute value of the path's hash, so the same path always gives
            // the same Uri. A path hashing to Integer.MIN_VALUE keeps a negative id, because its
            // abs is still negative. A null callback throws here.
            callback.onScanCompleted(path, Uri.parse("content://media/external/images/media/" + Math.abs(path.hashCode())));
        }
    }
}
