/*
 * Stand-in for the Nokia phone's tone player (a device, not rebuilt here): it takes the calls
 * the game makes and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(int data, long type) {
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
