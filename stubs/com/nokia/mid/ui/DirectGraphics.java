// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing with a manipulation of the image, such as a mirror.
 */
public interface DirectGraphics {

	/** Mirrors the image left to right. */
	int FLIP_HORIZONTAL = 8192;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
