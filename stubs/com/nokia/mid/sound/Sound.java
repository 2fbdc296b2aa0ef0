/*
 * Stand-in for the phone's tone player (com.nokia.mid.sound.Sound), which no registry serves: it
 * plays nothing, but keeps the tone it was given and its state, so the game's sound code runs.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		if (data == null || type != FORMAT_TONE)
			throw new IllegalArgumentException();
		state = SOUND_STOPPED;
	}

	/**
	 * Ignores loop and plays nothing, unlike the phone's tone player.
	 */
	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
