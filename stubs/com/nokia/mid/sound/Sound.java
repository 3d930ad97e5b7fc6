/*
 * Plain stand-in for Nokia's Sound, the phone's speaker (a device): it takes a tune and plays
 * nothing.
 */

package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
	}

	/**
	 * loop is ignored, whereas Nokia's Sound plays the tune loop times, with 0 meaning endlessly.
	 */
	public void play(int loop) {
	}
}
