/*
 * Stand-in for Nokia's UI API, which no registry serves: image drawing with a manipulation.
 */

package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 0x2000;

	/**
	 * Only this method is declared; Nokia's DirectGraphics also has polygon, triangle and
	 * pixel-array drawing.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
