/*
 * A flame jet that grows upward from its base, holds at full height and then resets, running
 * checkPlayer in every state. State 0 idles for cycleLength updates. State 1 calls stepFlame on
 * each update to add one 8-pixel segment. State 2 holds for 14 updates, restores flameStates and
 * picks a new random idle length. In flameStates the single 2 marks the growing tip, and size[1]
 * follows it, so the hit box grows with the drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FlameEnemy extends Sprite {

	static Image[] flameImages = new Image[4];
	byte[] flameStates = { 0, 2, 0, 0, 0, 0, 0 };
	int cycleLength = 0;
	int frameCounter = 0;
	boolean hitLatch = false;
	long hitTime = 0;
	long now = 0;

	/**
	 * Starting in state 2 means the first 14 updates hold before the first reset.
	 */
	public FlameEnemy(GameCanvas cv, int px, int py, byte variant, int dummy) {
		canvas = cv;
		setPosition(px, py);
		kind = variant;
		cycleLength = 5 + Math.abs(canvas.randomRange(17, 0));
		frameCounter = 0;
		state = 2;
		size[0] = 12;
		size[1] = 8;
		loadImages();
	}

	void loadImages() {
		try {
			for (int i = 0; i < flameImages.length; i++)
				flameImages[i] = Image.createImage("/images/fire" + i + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	// Grows the flame by one segment; false once it is at full height.
	boolean stepFlame() {
		// The tip moves up one slot and leaves a 1 behind; with the tip at index i, size[1]
		// becomes 8*i+8. From the start pattern, five calls return true, moving the tip from index
		// 1 to 6 and size[1] to 48. The sixth call returns false.
		for (int i = 0; i < flameStates.length; i++) {
			if (flameStates[i] == 2) {
				if (i == flameStates.length - 1)
					return false;
				flameStates[i + 1] = 2;
				flameStates[i] = 1;
				size[1] = (byte) (8 * i + 8);
				break;
			}
		}
		return true;
	}

	/**
	 * The hit handling matches the falling rock's, but the latch clears after 250 ms, so a player
	 * who stays in the flame keeps losing 4 energy at that rate.
	 */
	private void checkPlayer(Player le) {
		if (!hitLatch) {
			if (collides(le.x, le.y, le.size) && !Player.hurt) {
				hitLatch = true;
				hitTime = System.currentTimeMillis();
				now = hitTime;
				if (le.state == 1 && le.kind == 5) {
					le.state = 2;
					Player.stompCombo = 0;
					if (Player.carried != null) {
						Player.carried = null;
						System.gc();
					}
				} else if ((le.kind < 2 && le.state == 1) || le.state == 0) {
					le.state = 2;
					Player.stompCombo = 0;
					Player.speedX = 0;
				}
				Player.jumpHeight = Player.jumpPower;
				Player.energy -= 4;
				if (Player.energy <= 0) {
					if (Player.lives > 1) {
						le.die();
					} else {
						GameCanvas.state = 3;
						GameCanvas.cycle = 0;
						GameCanvas.playSound(4);
						return;
					}
				} else {
					GameCanvas.playSound(3);
				}
			} else {
				hitLatch = false;
			}
		} else {
			now = System.currentTimeMillis();
			if ((now - hitTime) > 250) {
				hitLatch = false;
			}
		}
	}

	void update() {
		switch (state) {
		case 0:
			checkPlayer(canvas.player);
			frameCounter++;
			if (frameCounter >= cycleLength) {
				frameCounter = 0;
				state = 1;
			}
			break;
		case 1:
			checkPlayer(canvas.player);
			if (!stepFlame()) {
				state = 2;
				size[1] = 48;
				frameCounter = 0;
			}
			break;
		case 2:
			frameCounter++;
			checkPlayer(canvas.player);
			if (frameCounter >= 14) {
				// Copying from a fresh array puts the tip back at index 1 for the next growth
				// phase.
				byte[] orig = { 0, 2, 0, 0, 0, 0, 0 };
				for (int i = 0; i < flameStates.length; i++)
					flameStates[i] = orig[i];
				size[1] = 10;
				frameCounter = 0;
				state = 0;
				cycleLength = 7 + Math.abs(canvas.randomRange(18, 0));
				orig = null;
				System.gc();
			}
			break;
		}
	}

	public void paint(Graphics g) {
		if (state != 3) {
			for (int i = 0; i < flameStates.length; i++) {
				if (flameStates[i] == 2)
					break;
				// Segments are 8 pixels apart, and the loop stops at the tip, so only the grown
				// part is drawn.
				g.drawImage(flameImages[flameStates[i]], x - 5, y - 8 * i,
						Graphics.TOP | Graphics.LEFT);
			}
			// kind is reused as a paint counter that alternates between 0 and 1, flickering the
			// top between flameImages 2 and 3. This overwrites the variant passed to the
			// constructor.
			kind++;
			kind %= 2;
			g.drawImage(flameImages[2 + kind], x - 5, y - 2 - size[1],
					Graphics.TOP | Graphics.LEFT);
		}
	}
}
