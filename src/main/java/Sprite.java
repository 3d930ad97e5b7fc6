/**
 * Base of every object on the map: x is the centre and y the bottom, both on screen, and size
 * holds width and height.
 */
public class Sprite {

	GameCanvas canvas;
	int x, y;
	byte kind;
	byte state;
	byte[] size = new byte[2];

	void setPosition(int px, int py) {
		x = px;
		y = py;
	}

	// True when this box and the other overlap or touch.
	boolean collides(int ox, int oy, byte[] osize) {
		// The tests are inclusive, so touching boxes count: two 16 px wide boxes at x 0 and 16
		// meet, as |0 - 16| <= 16.
		return Math.abs(x - ox) <= (size[0] + osize[0]) / 2 && oy - osize[1] <= y && y - size[1] <= oy;
	}
}
