/*
 * The Walker's update runs its state machine and is called by paint on every draw. State 0 is a
 * three-update spawn, 1 walking with handleContact, 2 dying, 3 hidden until respawn, 4 a brief
 * stop after kind 2 hurts the player, and 5 a recoil after an attack that left hit points.
 * handleContact handles stomps, player attacks and contact damage through the static Player
 * fields, then decides whether to turn back. turned keeps one contact from hurting the player on
 * every update.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Patrolling enemy that walks back and forth around its start point, up to about range pixels
 * away, and respawns there after dying.
 */
public class Walker extends Sprite {

	int startX;
	int startY;
	/**
	 * x step per walking update; its sign follows facing through facing*2-1, so facing 1 moves
	 * right and facing 0 left.
	 */
	int direction = 0;
	/**
	 * Vertical step used only by kind 1, alternating -2 and +2.
	 */
	byte bob = 0;
	int facing = 0;
	byte hitPoints = 2;
	/**
	 * turnTime marks the death and pauseTime is refreshed while hidden; their difference is the
	 * time spent dead.
	 */
	long turnTime = 0;
	long pauseTime = 0;
	boolean grounded = true;
	int points = 0;
	int range;
	int frame = 0;
	int animTick = 0;
	byte damage;
	/**
	 * Set after a contact or attack; while set, handleContact deals no further contact damage.
	 */
	boolean turned = false;
	long lastTurnMillis = 0;
	long lastRecordedMillis = 0;

	public Walker(GameCanvas cv, int px, int py, int orient, byte kind,
			int range) {
		canvas = cv;
		this.kind = kind;
		setPosition(px, py);
		startX = px;
		startY = py;
		facing = orient;
		this.range = range;
		hitPoints = 2;
		damage = 2;
		// points is the score paid when it dies and damage the energy it takes from the player
		// on contact. Kind 2 survives two attacks, since each removes 2 of its 6 hit points.
		if (this.kind == 1) {
			points = 200;
			damage = 1;
			size[0] = 12;
			size[1] = 10;
		} else if (this.kind == 0) {
			points = 100;
			size[0] = 16;
			size[1] = 16;
		} else {
			hitPoints = 6;
			points = 300;
			size[0] = 26;
			size[1] = 35;
		}
	}

	public void translate(int dx, int dy) {
		x += dx;
		y += dy;
		startX += dx;
		startY += dy;
	}

	/**
	 * facing toggles between 0 and 1, and direction flips so the walker keeps its speed the other
	 * way.
	 */
	public void reverse() {
		facing++;
		facing %= 2;
		direction = -direction;
	}

	/**
	 * A player landing on it (Player.landsOn) kills the walker at once, whatever its hit
	 * points.
	 */
	boolean stompedBy(Player le) {
		if (le.landsOn(x, y, size)) {
			frame = 0;
			direction = 0;
			animTick = 0;
			state = 2;
			GameCanvas.playSound(1);
			return true;
		}

		return false;
	}

	private void handleContact(Player le) {
		// The offset is taken before any turn or move this update, for the range checks below.
		int offset = x - startX;
		if (stompedBy(le))
			return;
		boolean hit = collides(le.x, le.y, le.size);
		int gap = le.x - x;
		if (hit) {
			// The attack counts only when the walker's x is on the side the player faces: a player
			// at x 100 with facingDir 1 hits a walker at 110, since -10 * 1 <= 0.
			if (le.state == 4 && gap * (le.facingDir * 2 - 1) <= 0) {
				turned = true;
				frame = 0;
				direction = 0;
				animTick = 0;
				lastRecordedMillis = lastTurnMillis = System.currentTimeMillis();
				hitPoints -= 2;
				if (hitPoints <= 0) {
					state = 2;
					GameCanvas.playSound(1);
				} else {
					state = 5;
					GameCanvas.playSound(1);
				}
			} else {
				// Contact hurts only when the walker faces the player: with facing 1 the player
				// must be to its right, gap > 0.
				if (!turned && !Player.hurt && gap * (facing * 2 - 1) > 0) {
					turned = true;
					lastTurnMillis = System.currentTimeMillis();
					lastRecordedMillis = lastTurnMillis;
					if (kind == 2) {
						state = 4;
						direction = 0;
					}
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
					// damage is 1 for kind 1 and 2 for the others.
					Player.energy -= damage;
					if (Player.energy <= 0) {
						if (Player.lives > 1) {
							le.die();
						} else {
							GameCanvas.state = 3;
							GameCanvas.cycle = 0;
							GameCanvas.playSound(4);
							return;
						}
					} else
						GameCanvas.playSound(3);
				}
			}
		}
		// Beyond half the range and still moving outward, the walker turns back only on updates
		// where randomRange returns a negative value.
		if (Math.abs(offset) > range / 2 && offset * direction > 0
				&& canvas.randomRange(2, 0) < 0) {
			reverse();
			turned = false;
		}
		// Kind 2 turns to chase a player who is more than 16 pixels away, within range of the
		// start, less than 20 pixels off vertically and behind its direction of travel.
		if (kind == 2 && Math.abs(gap) > 16 && Math.abs(le.x - startX) < range
				&& gap * direction < 0 && Math.abs(le.y - y) < 20) {
			reverse();
			turned = false;
		}
		// Past the full range, moving outward, it always turns: with range 40, an offset of 44 and
		// direction +2 forces reverse.
		if (Math.abs(offset) > range && offset * direction > 0) {
			reverse();
			turned = false;
		}
	}

	void update() {
		switch (state) {
		case 0:
			direction = 0;
			bob = 0;
			animTick++;
			animTick %= 3;
			// animTick runs 1, 2, 0, so the spawn lasts three updates; kind 2 then walks at 4
			// pixels per update and the others at 2.
			if (animTick == 0) {
				state = 1;
				if (kind == 2)
					direction = (facing * 2 - 1) * 4;
				else
					direction = (facing * 2 - 1) * 2;
				animTick = 0;
				grounded = false;
				turned = false;
			}
			break;
		case 1:
			handleContact(canvas.player);
			// For kinds 0 and 1 the block on contact damage ends after 2300 ms; kind 2 clears
			// turned when it leaves state 4.
			if (kind < 2 && turned) {
				lastRecordedMillis = System.currentTimeMillis();
				if (lastRecordedMillis > (lastTurnMillis + 2300)) {
					turned = false;
				}
			}
			if (kind == 1) {
				frame++;
				frame %= 16;
				// Kind 1 bobs over a 16-update cycle, 8 updates rising and 8 falling.
				direction = (facing * 2 - 1) * 2;
				if (frame < 8)
					bob = -2;
				else
					bob = 2;
			}
			if (direction != 0) {
				animTick++;
				animTick %= 3;
				x += direction;
				y += bob;
			}
			break;
		case 2:
			animTick++;
			animTick %= 3;
			// The score and, except for kind 1, the power-up come once, after three updates of the
			// death animation.
			if (animTick == 0) {
				pauseTime = turnTime = System.currentTimeMillis();
				state = 3;
				canvas.player.addScore(points);
				if (kind != 1)
					canvas.spawnPowerUp(kind, x, y);
			}
			break;
		case 3:
			// wait before respawning at the start position
			if (kind == 2) {
				if (pauseTime - turnTime >= 4300) {
					hitPoints = 6;
					grounded = true;
				}
			} else if (pauseTime - turnTime >= 3400) {
				hitPoints = 2;
				grounded = true;
			}
			// grounded is false from the start of walking and becomes true here once the wait has
			// passed, which triggers the respawn.
			if (!grounded) {
				pauseTime = System.currentTimeMillis();
			} else {
				frame = 0;
				state = 0;
				turned = false;
				setPosition(startX, startY);
			}
			animTick = 0;
			break;
		case 4:
			animTick++;
			animTick %= 3;
			if (animTick == 0) {
				state = 1;
				turned = false;
				direction = (facing * 2 - 1) * 4;
			}
			break;
		case 5:
			// Recoil lasts four updates and then resumes at 4 pixels per update whatever the kind,
			// while a stomp can still kill the walker meanwhile.
			if (++frame > 3) {
				frame = 0;
				animTick = 0;
				state = 1;
				direction = (facing * 2 - 1) * 4;
			}
			if (stompedBy(canvas.player))
				return;
			break;
		}
	}

	public void paint(Graphics g) {
		// Each paint advances the walker one update before drawing it.
		update();
		if (grounded && state == 0)
			g.drawImage(GameCanvas.imageGroups[kind][3][animTick], x
					- size[0] / 2, y - size[1] - 2, Graphics.TOP
					| Graphics.LEFT);
		else if (state == 3)
			return;
		else if (facing == 1) {
			g.drawImage(GameCanvas.imageGroups[kind][state][animTick], x
					- size[0] / 2, y - size[1] - 2, Graphics.TOP
					| Graphics.LEFT);
		} else {
			// Facing 0 draws the same frame mirrored through the Nokia DirectGraphics flip.
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			dg.drawImage(GameCanvas.imageGroups[kind][state][animTick], x
					- size[0] / 2, y - size[1] - 2, Graphics.TOP
					| Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		}
	}
}
