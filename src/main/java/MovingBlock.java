/*
 * A platform tile that shuttles along one axis, kind 10 across and kind 11 up and down, 4 pixels
 * per advance. It stops range pixels from its origin, pauses and reverses, so after the first run
 * outward it swings between origin minus range and origin plus range. stepAgainst runs before each
 * move and carries the player. Touching the top strip sets Player.platformTeam to this block's
 * team. While joined, the block sets Player speed to the negated velocity and pins the player's y
 * to its top. Leaving the strip detaches the player.
 */
import javax.microedition.lcdui.Graphics;

public class MovingBlock extends Sprite {

	int velocity = 0;
	byte phase = 0;
	byte team;
	int range = 0;
	int timer = 0;
	int originX;
	int originY;

	public MovingBlock(GameCanvas cv, int px, int py, byte variant, int span,
			byte group) {
		canvas = cv;
		setPosition(px, py);
		originX = px;
		originY = py;
		kind = variant;
		range = span;
		team = group;
		phase = 0;
		state = 1;
		size[0] = 20;
		size[1] = 16;
		// Phase 0 with velocity +4 makes the first run go toward increasing x or y.
		velocity = 4;
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
		originX += dx;
		originY += dy;
	}

	private void stepAgainst(Player le) {
		// kind 10 moves horizontally, kind 11 vertically
		if (kind == 10) {
			// Requiring velocity != 0 makes the stop fire once, not on every update of the pause.
			if (Math.abs(originX - x) >= range && velocity != 0) {
				velocity = 0;
				if (Player.platformTeam == team) {
					Player.speedX = 0;
					le.y = y - 16 + 2;
				}
			}
			if (velocity == 0) {
				timer++;
				// The stop update already counts, so a horizontal block rests for 13 updates and a
				// vertical one, through timer > 14, for 15.
				if (timer > 12) {
					timer = 0;
					phase++;
					phase %= 2;
					// Phase 1 gives velocity -4 and phase 0 gives +4; the move in the same advance
					// takes the block back under range at once.
					velocity = -(phase * 2 - 1) * 4;
					if (Player.platformTeam == team) {
						Player.speedX = -velocity;
						le.y = y - 16 + 2;
					}
				}
			} else if (Player.platformTeam == team && le.state == 0) {
				Player.speedX = -velocity;
				le.y = y - 16 + 2;
			}
		} else if (kind == 11) {
			if (Math.abs(originY - y) >= range && velocity != 0) {
				velocity = 0;
				if (Player.platformTeam == team) {
					Player.speedY = 0;
					le.y = y - 16 + 2;
				}
			}
			if (velocity == 0) {
				timer++;
				if (timer > 14) {
					timer = 0;
					phase++;
					phase %= 2;
					velocity = -(phase * 2 - 1) * 4;
					if (Player.platformTeam == team) {
						Player.speedY = -velocity;
						le.y = y - 16 + 2;
					}
				}
			}
		}
		// Only a 19 by 2 strip at the block's top counts as standing on it, not the whole 20 by 16
		// tile.
		byte[] hitSize = { 19, 2 };
		if (collides(le.x, le.y, hitSize)) {
			if (team != Player.platformTeam
					&& !(le.state == 1 && le.kind == 4)) {
				Player.platformTeam = team;
				if (kind == 10) {
					Player.speedX = -velocity;
					le.y = y - 16 + 2;
					if (le.state == 1 && le.kind == 6) {
						le.state = 0;
						le.size[1] = 30;
						Player.speedY = 0;
					}
				} else if (kind == 11) {
					Player.speedY = -velocity;
					le.y = y - 16 + 2;
					if (le.state == 1
							&& (le.kind == 4 || le.kind == 6)) {
						le.state = 0;
						le.size[1] = 30;
					}
				}
			}
		} else if (Player.platformTeam == team && le.state != 4) {
			Player.platformTeam = -1;
			le.state = 1;
			le.reset();
		}
	}

	void advance() {
		switch (state) {
		case 1:
			stepAgainst(canvas.player);
			// Moving after stepAgainst keeps the speed just given to the player in step with this
			// update's move.
			if (kind == 10)
				x += velocity;
			else if (kind == 11)
				y += velocity;
			break;
		}
	}

	public void paint(Graphics g) {
		g.drawImage(canvas.background.images[1], x - 16, y - 16,
				Graphics.TOP | Graphics.LEFT);
	}
}
