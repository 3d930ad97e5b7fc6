import javax.microedition.lcdui.Graphics;

/**
 * Stationary object whose behaviour depends on kind. paint shows it only in state 1.
 */
public class Trap extends Sprite {

	int points = 0, slot = 0, progress = 0;
	boolean cooling = false;
	long lastHitTime = 0;
	long now = 0;

	public Trap(GameCanvas cv, int px, int py, byte kind, byte owner) {
		canvas = cv;
		setPosition(px, py);
		this.kind = kind;
		// Kinds 0 and 1 are linked to enemies[slot]. Kinds 2 to 4 are treasures, with points as
		// the score paid. Kind 5 is armed once Player.keys reaches 3. Kind 6, the power-up, is
		// taken once.
		if (kind == 0 || kind == 1) {
			slot = owner;
			state = 1;
			size[0] = 22;
			size[1] = 56;
		} else if (this.kind == 2 || this.kind == 3 || this.kind == 4) {
			points = 1000;
			size[0] = 16;
			size[1] = 16;
		} else if (kind == 5) {
			state = 0;
			size[0] = 32;
			size[1] = 61;
		} else if (kind == 6) {
			size[0] = 12;
			size[1] = 12;
		} else if (kind == 7) {
			size[0] = 16;
			size[1] = 16;
		} else if (kind == 8) {
			state = 1;
			size[0] = 32;
			size[1] = 16;
		}
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	private void interact(Player le) {
		if (state == 0) {
			if (kind == 5) {
				if (Player.keys == 3)
					state = 1;
			} else if (kind == 2 || kind == 3 || kind == 4) {
				if (collides(le.x, le.y, le.size)) {
					cooling = true;
					now = System.currentTimeMillis();
					lastHitTime = now;
					state = 1;
				}
			}
		} else if (state == 1) {
			if (kind == 6) {
				if (collides(le.x, le.y, le.size)) {
					if (cooling) {
						now = System.currentTimeMillis();
						if (now > lastHitTime + 225) {
							cooling = false;
						}
					} else {
						state = 3;
						le.takeWeapon();
						GameCanvas.playSound(2);
					}
				}
			} else if (kind == 5) {
				if (collides(le.x, le.y, le.size)) {
					GameCanvas.state = 6;
					GameCanvas.cycle = 0;
				}
			} else if (kind == 0) {
				if (!cooling) {
					// Kind 0 triggers only after its linked enemy is dead, when the attacking
					// player touches it or lands on it.
					if (canvas.enemies[slot].state == 3
							&& ((le.state == 4 && collides(le.x, le.y, le.size)) || le
									.landsOn(x, y, size))) {
						cooling = true;
						GameCanvas.playSound(2);
					}
				} else {
					// It then slides 2 px per frame for 12 frames, 24 px in all. progress steps by
					// 2, so it equals 10 exactly once.
					if (progress < 23) {
						progress += 2;
						if (progress == 10) {
							// On that frame the trap inside hurts the player, on a random roll
							// or once keys is 3, unless Player.locked; otherwise a key is found.
							if (!Player.locked
									&& (Math.abs(canvas.randomRange(3, 0)) == 2 || Player.keys == 3))
								le.hitByTrap();
							else
								Player.keys++;
						}
						x += 2;
					}
				}
			} else if (kind == 2 || kind == 3 || kind == 4) {
				if (cooling) {
					now = System.currentTimeMillis();
					if (now > lastHitTime + 225) {
						cooling = false;
					}
				} else if (collides(le.x, le.y, le.size)) {
					state = 2;
					le.addScore(points);
					GameCanvas.playSound(2);
				}
			}
		}
	}

	void update() {
		// States 2 and 3 are final; in them the trap no longer reacts.
		switch (state) {
		case 0:
			interact(canvas.player);
			break;
		case 1:
			interact(canvas.player);
			break;
		}
	}

	public void paint(Graphics g) {
		if (state == 1)
			g.drawImage(canvas.pu2[kind], x - (size[0] / 2), y
					- size[1] - 2, Graphics.TOP | Graphics.LEFT);
	}
}
