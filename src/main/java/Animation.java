import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Animation {

	int sheetId;
	int frameCount;
	int frameIndex;

	int width;
	int height;

	int offsetX;
	int offsetY;

	byte[] packedData;
	int[] frameStarts;
	short[] palette;


	public Animation(int sheetId, int paletteId, byte[] data) {
		this.sheetId = sheetId;

		this.frameCount = cMIDlet.readLittleEndian(data, 4, 2);

		// Header layout: bytes 0-1 width, 2-3 sheet height, 4-5 frame count, pixel runs from byte
		// 8.
		this.width = cMIDlet.readLittleEndian(data, 0, 2); //sprite width
		// Divides by frameCount, so a header with a zero frame count throws here.
		this.height = cMIDlet.readLittleEndian(data, 2, 2) / frameCount; //sheet height split into per-frame height

		this.packedData = data; //the sprite data

		this.frameStarts = new int[frameCount];
		// Shares the static palette array, so a later loadPalettes for the same id recolors this
		// animation too.
		this.palette = palettes[paletteId]; //sprite palette

		int currentPos = 8;
		int pixelCount = width * height;

		for (int i = 0; i < frameCount; i++) {
			this.frameStarts[i] = currentPos;

			int decodedPixels = 0;
			int runLength = 0;

			// Read through the RLE-compressed frame data to find the frame bounds
			while (decodedPixels < pixelCount) {
				// Top 3 bits contain the run length of the current byte
				runLength = (packedData[currentPos] & 0xE0) >> 5;
				// A zero run length ends the scan early, leaving currentPos on that byte, so the
				// next frame starts at the same position.
				if (runLength == 0)
					break;

				decodedPixels += runLength;
				currentPos++;
			}
		}
	}


	/**
	 * Shared by all instances: the pixel buffer is only decoded again when a different sheet or
	 * frame is painted. No sheet is decoded at the start.
	 */
	static int lastFrameIndex;
	static int lastSheetId = -1;


	public final void paint(Graphics graphics) {

		// A negative frame index hides the animation without drawing anything.
		if (frameIndex < 0)
			return;

		try {
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

			
			// Decoding is skipped when the buffer already holds this sheet and frame, so two
			// animations with equal sheetId share a cache entry.
			if (lastSheetId != sheetId || lastFrameIndex != frameIndex) {
				lastSheetId = sheetId;
				lastFrameIndex = frameIndex;

				int currentPos = frameStarts[frameIndex];

				int pixelCount = width * height;
				int decodedPixels = 0;
				int runLength = 0;

				// RLE decode every pixel color value and place in frame buffer
				while(decodedPixels < pixelCount) {
					// Bottom 5 bits contain the palette index for the next pixel(s)
					int packedByte = packedData[currentPos];
					short color = palette[packedByte & 0x1F];

					// Top 3 bits contain the run length for the color
					runLength = (packedByte & 0xE0) >> 5;
					currentPos++;

					// Write color to the frame buffer for the length of the run
					for (int i = decodedPixels + runLength; i > decodedPixels; i--) {
						pixelBuffer[i - 1] = color;
					}
					decodedPixels += runLength;
				}
			}

			directGraphics.drawPixels(pixelBuffer, true, 0,
					width, offsetX, offsetY, width, height,
					0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
		catch (Exception e) {
			System.out.println(e);
		}
		
	}


	public final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}


	public final void setFrame(int index) {
		frameIndex = index;

		// Wraps to frame 0 past the end, so nextFrame loops the animation.
		if (frameIndex >= frameCount)
			frameIndex = 0;
	}


	public final void nextFrame() {
		setFrame(frameIndex + 1);
	}


	static short[][] palettes = new short[3][32];
	/**
	 * One decoded frame at a time; width times height must not exceed 1824 shorts.
	 */
	static short[] pixelBuffer = new short[1824];


	static final void loadPalettes(String filename, int paletteId) {

		byte[] uncompressedPalette = new byte[64];

		try {
			cMIDlet.readResource("/data.bin", 13 + paletteId, uncompressedPalette, 0, 1);

			for (int palIndex = 0; palIndex < 32; palIndex++) {
				palettes[paletteId][palIndex] = uncompressedPalette[palIndex * 2 + 1];
				palettes[paletteId][palIndex] <<= 8;
				// Each entry is two little-endian bytes forming one 4444 ARGB color.
				palettes[paletteId][palIndex] |= uncompressedPalette[palIndex * 2] & 0xFF;
			}

			uncompressedPalette = null;
		}
		catch (Exception e) {
			System.out.println(e);
		}

	}
}
