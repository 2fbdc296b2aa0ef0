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
	 * Only TYPE_USHORT_4444_ARGB with no manipulation is drawn, within the clip. Each 4-bit
	 * channel is widened to 8 bits; without transparency every pixel is opaque.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format) {
		int left = Math.max(0, Math.max(x, graphics.getClipX()));
		int top = Math.max(0, Math.max(y, graphics.getClipY()));
		int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
		int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
		if ((right <= left) || (bottom <= top))
			return;
		int[] rgb = new int[(right - left) * (bottom - top)];
		int i = 0;
		for (int row = top; row < bottom; row++) {
			for (int col = left; col < right; col++) {
				// Format is never checked and manipulation never applied; Nokia's API rotates and
				// flips.
				int p = pixels[offset + (row - y) * scanlength + (col - x)];
				int alpha = transparency ? (p >> 12) & 0xF : 0xF;
				rgb[i++] = (alpha * 17 << 24) | ((p >> 8) & 0xF) * 17 << 16 | ((p >> 4) & 0xF) * 17 << 8
						| (p & 0xF) * 17;
			}
		}
		graphics.drawRGB(rgb, 0, right - left, left, top, right - left, bottom - top, true);
	}
}
