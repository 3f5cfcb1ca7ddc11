// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves:
// takes tone and WAV data and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
