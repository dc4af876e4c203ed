/*
 * Replaces Debug.getMemoryInfo so tests read fixed, nonzero memory figures. It writes only these
 * two fields, does not call the parent shadow, and leaves every other field of the passed object
 * as it was.
 */
package org.calranor.geea.spark2;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

/**
 * Test process memory (set in robolectric.properties): Robolectric's Debug leaves the memory info
 * it is given empty; this one fills in 2048 kB of private clean and 1024 kB of private dirty
 * pages, as the device does for the process.
 */
@Implements(Debug.class)
public class ProcessMemory extends ShadowDebug {
    @Implementation
    protected static void getMemoryInfo(Debug.MemoryInfo memoryInfo) {
        memoryInfo.dalvikPrivateClean = 2048;
        memoryInfo.nativePrivateDirty = 1024;
    }
}
