// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// the emulated phone has no vibrator, so vibration does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
