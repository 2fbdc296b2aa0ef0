/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves: draws 4444 ARGB pixels through MIDP 2's Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Only TYPE_USHORT_4444_ARGB with no manipulation is drawn. Each 4-bit channel is widened to
	 * 8 bits; without transparency every pixel is opaque.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format) {
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				int alpha = transparency ? (p >> 12) & 0xF : 0xF;
				rgb[row * width + col] = (alpha * 17 << 24) | ((p >> 8) & 0xF) * 17 << 16
						| ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
			}
		}
		graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
	}
}
