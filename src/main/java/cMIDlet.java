import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

	public static SkateGameCanvas screen = null;
	public static long seed = 0x12345678;

	public cMIDlet() {
	}


	protected final void startApp() {
	
		try {
			if (screen == null) {
				screen = new SkateGameCanvas(this);

				screen.initGame();
	
				Display.getDisplay(this).setCurrent(screen);
				new Thread(screen).start();
			}
		}
		catch (Exception e) {
		}
	}


	protected final void pauseApp() {

	}


	protected final void destroyApp(boolean unconditional) {

		screen.reloadAll();
	}


	static final int readLittleEndian(byte[] source, int offset, int length) {
		int value = 0;

		// Assemble bytes from the highest address down (little endian format)
		for (int i = length - 1; i >= 0; i--) {
			// Bytes go in from the highest address down; for bytes 0x34 0x12 the result is 0x1234.
			value = (value << 8) + source[i + offset];

			// If there's a sign bit, treat the value as unsigned
			if (source[i + offset] < 0)
				value += 0x100;
		}

		return value;
	}


	static final byte[] readResource(String resourceFile, int resourceId, byte[] destinationBuffer,
			int destinationOffset, int parameter) {

		try {
			byte[] header = new byte[4];
			byte[] offsetTable = new byte[80];

			DataInputStream stream = new DataInputStream(resourceFile.getClass().getResourceAsStream(resourceFile));

			// Read the first 4 bytes for resource block count
			stream.readFully(header);
			// Read the resource start positions blocks
			stream.readFully(offsetTable, 0, 4 * readLittleEndian(header, 0, 4));

			// Skip ahead to the start of the desired resource
			int startPos = readLittleEndian(offsetTable, 4 * resourceId, 4);
			// The offset is counted from the end of the table just read.
			stream.skip(startPos);

			// The size is the gap to the next entry's offset, so the last real entry needs a
			// closing offset.
			int totalBytes = readLittleEndian(offsetTable, 4 * (resourceId + 1), 4) - startPos;

			if (destinationBuffer == null)
				destinationBuffer = new byte[totalBytes];

			// A read may return fewer bytes than asked for, so it goes on until the block is in.
			int bytesRead = 0;
			int count;
			while ((bytesRead < totalBytes)
					&& ((count = stream.read(destinationBuffer, destinationOffset + bytesRead, totalBytes - bytesRead)) > 0))
				bytesRead += count;

			stream.close();
			header = null;
			offsetTable = null;

			// A block cut short by the file's end or any failure returns null rather than a partial
			// buffer.
			if (bytesRead == totalBytes) {
				return destinationBuffer;
			}
		}
		catch (Exception e) {
		}
		return null;
	}


	static byte[][] soundData = null;
	static int soundCount;

	static final void loadSounds() {

		try {
			soundCount = 12;
			soundData = new byte[soundCount][];

			for (int i = 0; i < soundCount; i++) {
				soundData[i] = cMIDlet.readResource("/sound.bin", i, null, 0, 1);
			}
		}
		catch (Exception e) {
		}
	}

	static Sound sound = null;

	static final void playSound(int id, int repeats) {

		// Sound is silenced entirely while sfxSetting is 8.
		if (SkateGameCanvas.sfxSetting == 8)
			return;

		if (id >= soundCount)
			return;

		// An id of -1 stops playback instead of starting a sound.
		if (id == -1) {
			// Stop
			if (sound != null) {
				if (sound.getState() == Sound.SOUND_PLAYING)
					sound.stop();
			}
			return;
		}
		
		if (soundData != null &&
				soundData[id] != null) {
			
			try {
				if (sound == null) {
					sound = new Sound(soundData[id], Sound.FORMAT_TONE);
					sound.play(repeats);
				}
				else {
					// Busy now: stop it
					if (sound.getState() == Sound.SOUND_PLAYING) {
						sound.stop();
					}
					
					// The single Sound object is reused, so only one tone plays at a time.
					sound.init(soundData[id], Sound.FORMAT_TONE);
					sound.play(repeats);
				}
			}
			catch (Exception e) {
			}
		}
	}


	static final void stopSound() {
		try {
			if (sound != null) {
				if (sound.getState() == Sound.SOUND_PLAYING)
					sound.stop();
			}
		}
		catch (Exception e) {
		}
	}

}
