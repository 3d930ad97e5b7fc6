/*
 * A rock tile that drops out of the map, falls, shatters and returns to its home cell, cycling
 * through states 0 to 3 in update. State 0 waits, then clears its map cell and starts the fall.
 * State 1 moves down 16 pixels per update and runs checkPlayer until the rock has dropped
 * fallLimit pixels. State 2 shows two break frames, and state 3 waits and refills the cell only
 * once the player is clear of the home spot. checkPlayer changes the static Player fields, and
 * hitLatch with hitTime blocks another hit for 1000 ms after one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FallingRock extends Sprite {

	static Image[] rockImages = new Image[2];
	int homeX, homeY;
	int column, row;
	int fallLimit = 0;
	int waitTime, tick = 0;
	boolean hitLatch = false;
	long hitTime = 0;
	long now = 0;

	public FallingRock(GameCanvas cv, int col, int r, byte variant, int span) {
		canvas = cv;
		column = col;
		row = r;
		// Column and row map to 32 by 16 pixel tiles: column 2, row 3 gives x 80 and y 66.
		x = column * 32 + 16;
		y = row * 16 + 16 + 2;
		setPosition(x, y);
		homeX = x;
		homeY = y;
		kind = variant;
		waitTime = Math.abs(canvas.randomRange(27, 0));
		fallLimit = span;
		// Starting in state 3 makes the first pass wait, refill the cell and only then begin the
		// state 0 countdown.
		state = 3;
		size[0] = 20;
		size[1] = 16;
		loadImages();
	}

	void loadImages() {
		try {
			for (int i = 0; i < rockImages.length; i++)
				rockImages[i] = Image.createImage("/images/rock" + (i + 1) + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Home moves with the rock, so the respawn spot keeps its place relative to the scrolled map.
	 */
	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
		homeX += dx;
		homeY += dy;
	}

	private void checkPlayer(Player le) {
		if (!hitLatch) {
			if (collides(le.x, le.y, le.size) && !Player.hurt) {
				hitLatch = true;
				hitTime = System.currentTimeMillis();
				now = hitTime;
				// Only these two cases put the player in state 2, but the 4 energy is taken on
				// every hit.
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
					}
				} else {
					GameCanvas.playSound(3);
				}
			} else {
				hitLatch = false;
			}
		} else {
			now = System.currentTimeMillis();
			// Once set, the latch is released only by time, not by the player stepping away.
			if ((now - hitTime) > 1000) {
				hitLatch = false;
			}
		}
	}

	void update() {
		switch (state) {
		case 0:
			if (++tick >= waitTime + 10) {
				tick = 0;
				state = 1;
				// the tile drops out of the map while the rock falls
				canvas.background.cells[column][row] = 0;
				// A player standing on the tile as it vanishes is put in state 1 and reset.
				if (collides(canvas.player.x, canvas.player.y,
						canvas.player.size)) {
					canvas.player.state = 1;
					canvas.player.reset();
				}
			}
			break;
		case 1:
			checkPlayer(canvas.player);
			// The check comes before the move, so the rock takes one more step after reaching the
			// limit: with fallLimit 32, y ends at homeY + 48.
			if (Math.abs(homeY - y) >= fallLimit)
				state = 2;
			y += 16;
			break;
		case 2:
			// tick is only 0 or 1 while state 2 lasts, which keeps rockImages[tick] inside the
			// two-image array.
			if (++tick == 2) {
				state = 3;
				tick = 0;
				waitTime = 8 + Math.abs(canvas.randomRange(24, 0));
			}
			break;
		case 3:
			// While the player overlaps the home spot the cell stays empty, and the check repeats
			// on each later update.
			if (++tick >= waitTime) {
				setPosition(homeX, homeY);
				if (!collides(canvas.player.x, canvas.player.y,
						canvas.player.size)) {
					canvas.background.cells[column][row] = 1;
					tick = 0;
					state = 0;
				}
			}
			break;
		}
	}

	public void paint(Graphics g) {
		// States 0 and 3 draw nothing, because the map cell itself shows the tile.
		if (state == 1)
			g.drawImage(canvas.background.images[1], x - 16, y - 18,
					Graphics.TOP | Graphics.LEFT);
		else if (state == 2)
			g.drawImage(rockImages[tick], x - 24, y - 24 - 2, Graphics.TOP
					| Graphics.LEFT);
	}
}
