/*
 * Moves the player through the map. Key handlers set action, speeds and state; each frame, prepare
 * moves the player against the map cells, runs the rise or fall, and scrolls the world to keep the
 * player near screen (64, 80), while update runs the hurt and attack timers. Most fields are
 * static, so energy, lives, keys, weapon and platformTeam are shared with the game code and the
 * tests; place resets the per-level ones.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player. States: 0 on the ground, a ladder or a block, 1 in the air (kind 4 rising, 6
 * falling), 2 hurt, 4 attacking. It moves on screen, and the world scrolls to keep it in view.
 */
public class Player extends Sprite {

	static Image[] frames = new Image[4];
	static boolean hurt = false;
	static byte stompCombo = 0;
	static Sprite carried;
	// The player's motion with the sign of a world scroll: walking right gives speedX -4.
	static int speedX = 0, speedY = 0;
	// Rise of the next frame; below zero it is the falling speed.
	static int jumpHeight = 0;
	static int jumpPower = 9;
	static int energy = 20;
	static int lives = 3;
	static int keys = 0;
	static int weapon = 0;
	static boolean locked = false;
	/**
	 * -1 when riding nothing; otherwise prepare moves the player by speedY only and never runs
	 * fall.
	 */
	static int platformTeam = -1;
	// Frames left without contact damage: longer than the hurt hop, so a chasing mummy cannot
	// hit again as the player lands.
	static int counter = 0;
	int facingDir = 1;
	int moveState = 0;
	int action = 0;
	int tick = 0;

	public Player(GameCanvas cv) {
		canvas = cv;
		size[0] = 16;
		size[1] = 30;
		loadImages();
	}

	void loadImages() {
		try {
			for (int i = 0; i < frames.length; i++)
				frames[i] = Image.createImage("/images/player" + i + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// At a level's start: on the ground, riding nothing, with full energy and no keys.
	void place(int px, int py, int facing) {
		setPosition(px, py);
		facingDir = facing;
		state = 0;
		kind = 0;
		moveState = 0;
		speedX = 0;
		speedY = 0;
		jumpHeight = 0;
		platformTeam = -1;
		energy = 20;
		keys = 0;
	}

	// The map cell at a screen point: beside the map it is solid, above or below it empty.
	int cell(int px, int py) {
		px -= canvas.background.offsetX;
		py -= canvas.background.offsetY;
		if (px < 0 || px >= canvas.background.cells.length * 32)
			return 1;
		if (py < 0 || py >= canvas.background.cells[0].length * 16)
			return 0;
		return canvas.background.cells[px / 32][py / 16];
	}

	void moveLeft() {
		walk(0);
	}

	void moveRight() {
		walk(1);
	}

	private void walk(int dir) {
		facingDir = dir;
		action = dir;
		moveState = 1;
		speedX = (1 - dir * 2) * 4;
	}

	// Up climbs while a ladder is at the body, down while one is under the feet.
	void moveUp() {
		// Landing puts y 2 px below a row's top edge, so y - 2 lies in the cell underfoot and y -
		// 3 in the cell the body stands in.
		if (cell(x, y - 3) == 2)
			climb(2, 4);
	}

	void moveDown() {
		if (cell(x, y - 2) == 2)
			climb(3, -4);
	}

	private void climb(int a, int speed) {
		action = a;
		moveState = 1;
		speedX = 0;
		speedY = speed;
	}

	void jump() {
		if (state == 0) {
			state = 1;
			kind = 4;
			action = 6;
			// jumpPower 9 rises 9 + 8 + … + 1 = 45 px over nine frames, and falling begins on the
			// tenth.
			jumpHeight = jumpPower;
		}
	}

	void attack() {
		if (state == 0) {
			state = 4;
			tick = 0;
		}
	}

	// Callers set state 1 first: the ground fell away or the player left a block. A rising
	// player keeps rising.
	void reset() {
		if (kind != 4) {
			kind = 6;
			jumpHeight = 0;
		}
	}

	// Moves the player, then scrolls the world so that it stays in view.
	void prepare() {
		// A hurt player is pushed 2 px a frame against its facing; a forward jump (action 6)
		// carries it 4 px a frame the way it faces.
		int dx = -speedX;
		if (state == 2)
			dx = (1 - facingDir * 2) * 2;
		else if (state == 1 && action == 6)
			dx = (facingDir * 2 - 1) * 4;
		// Only a solid cell blocks, probed at body height 7 px ahead going right and 8 px going
		// left, so a wall stops the centre 8 px short of it.
		if (dx != 0 && cell(x + dx + (dx > 0 ? 7 : -8), y - 3) != 1)
			x += dx;

		// In order: an airborne or hurt player falls, a rider follows its block's speedY, and a
		// climber moves while the ladder goes on in its direction. Otherwise an empty cell
		// underfoot starts a fall, and a ladder underfoot holds like ground.
		if (state == 1 || state == 2)
			fall();
		else if (platformTeam != -1)
			y -= speedY;
		else if (speedY > 0 ? cell(x, y - 3) == 2 : speedY < 0 && cell(x, y - 2) == 2)
			y -= speedY;
		else if (cell(x, y - 2) == 0) {
			state = 1;
			reset();
		}

		// The new offset keeps the player at screen (64, 80), clamped between 128 minus the map
		// size and 0. A 1280 px wide map with offsetX -200 and x 100 gives -236, so dx is -36 and
		// x becomes 64.
		dx = Math.min(0, Math.max(128 - canvas.background.cells.length * 32,
				canvas.background.offsetX + 64 - x)) - canvas.background.offsetX;
		int dy = Math.min(0, Math.max(128 - canvas.background.cells[0].length * 16,
				canvas.background.offsetY + 80 - y)) - canvas.background.offsetY;
		if (dx != 0 || dy != 0) {
			x += dx;
			y += dy;
			canvas.scroll(dx, dy);
		}
	}

	// Rises by jumpHeight, or falls at up to 8 px a frame and lands on the first floor, ladder
	// or block top its feet reach.
	private void fall() {
		if (jumpHeight > 0) {
			kind = 4;
			y -= jumpHeight--;
			return;
		}
		kind = 6;
		// top is the first row edge at or below the feet, so feet 70 give 80; step runs 0, 1, 2 …
		// up to 8 as jumpHeight drops below zero.
		int feet = y - 2 - canvas.background.offsetY;
		int top = (feet + 15) / 16 * 16;
		int step = Math.min(-jumpHeight--, 8);
		// The player lands only when that edge is within this step and the cell below it is not
		// empty: feet 70 with step 8 reach 78, then land on 80 the next frame.
		if (top <= feet + step && cell(x, top + canvas.background.offsetY) != 0) {
			y = top + canvas.background.offsetY + 2;
			state = 0;
			kind = 0;
			jumpHeight = 0;
		} else {
			y += step;
		}
	}

	void update() {
		if (state == 2 && counter == 0)
			counter = 30;
		if (counter > 0)
			counter--;
		hurt = counter > 0;
		// tick reaches 4 on the fourth update, so an attack lasts four frames.
		if (state == 4 && ++tick > 3) {
			tick = 0;
			state = 0;
		}
	}

	// A stomp: falling onto the other box from above, the feet in its upper part.
	boolean landsOn(int ox, int oy, byte[] osize) {
		// The feet must be at or below the other's top and at most half its height, but at least 8
		// px, into it: 15 px for a 30 px box.
		return state == 1 && kind == 6 && Math.abs(x - ox) <= (size[0] + osize[0]) / 2
				&& y >= oy - osize[1] && y - (oy - osize[1]) <= Math.max(osize[1] / 2, 8);
	}

	// The power-up is collected.
	void takeWeapon() {
		weapon = 1;
	}

	// The trap in an opened coffin hurts as a hit does.
	void hitByTrap() {
		state = 2;
		speedX = 0;
		jumpHeight = jumpPower;
		energy -= 4;
		// Full energy takes five trap hits. On the last life the game ends (GameCanvas.state 3)
		// without calling die, so lives stays 1.
		if (energy > 0) {
			GameCanvas.playSound(3);
		} else if (lives > 1) {
			die();
		} else {
			GameCanvas.state = 3;
			GameCanvas.cycle = 0;
			GameCanvas.playSound(4);
		}
	}

	// A life lost, by energy or by the clock: energy and the clock start again.
	void die() {
		lives--;
		energy = 20;
		GameCanvas.minutes = 4;
		GameCanvas.seconds = 60;
	}

	void addScore(int points) {
		GameCanvas.score += points;
	}

	public void paint(Graphics g) {
		Image img = frames[state == 4 ? 3 : state];
		if (facingDir == 1) {
			g.drawImage(img, x - img.getWidth() / 2, y - size[1] - 2, Graphics.TOP | Graphics.LEFT);
		} else {
			DirectUtils.getDirectGraphics(g).drawImage(img, x - img.getWidth() / 2, y - size[1] - 2,
					Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		}
	}
}
