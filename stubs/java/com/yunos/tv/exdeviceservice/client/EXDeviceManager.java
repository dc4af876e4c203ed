// Stand-in for the external device service of the "magicbox" TV box (not served): one device,
// at index 0.
package com.yunos.tv.exdeviceservice.client;

public class EXDeviceManager {
    private static final EXDeviceManager instance = new EXDeviceManager();
    private final EXDevice device = new EXDevice(0);

    public static EXDeviceManager getInstance() {
        return instance;
    }

    // The device at that index, or null
    public EXDevice getDevice(int index) {
        return index == 0 ? device : null;
    }
}
