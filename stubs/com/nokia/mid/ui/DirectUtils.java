/*
 * Stand-in for Nokia's UI API, which no registry serves: hands out a DirectGraphics that draws
 * through MIDP 2.0 Graphics.drawRegion.
 */

package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				// Only FLIP_HORIZONTAL is honoured here. Any other manipulation, such as a
				// vertical flip, a rotation or combined flags, draws the image unchanged, whereas
				// Nokia's DirectGraphics applies them.
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
						manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
			}
		};
	}
}
