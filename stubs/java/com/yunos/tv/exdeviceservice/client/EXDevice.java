// Stand-in for a device of the "magicbox" external device service (not served): it logs the
// vibration that it is asked for.
package com.yunos.tv.exdeviceservice.client;

import android.util.Log;

public class EXDevice {
    private final int id;

    EXDevice(int id) {
        this.id = id;
    }

    public void setVibrate(int mode, int strength, int durationMs) {
        Log.i("EXDevice", "device " + id + " vibrate mode " + mode + " strength " + strength + " for " + durationMs + " ms");
    }
}
