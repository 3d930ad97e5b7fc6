/*
 * Lets tests drive the MIDlet and read its screen. press posts keys through the display's event
 * thread, hold stops the MIDlet's loop by clearing GameCanvas.refresh, and frames then plays each
 * frame by calling paint on an offscreen 128 by 128 image that pixel reads. The MIDlet and every
 * static game field persist across tests; put, mapX and mapY convert between map coordinates and
 * the screen coordinates sprites keep.
 */
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless, in this JVM, and plays it as a player would: keys
 * go to the canvas, and in play the frames are stepped here while the MIDlet's own loop waits.
 */
class Phone {

	static GameCanvas game;
	static Image screen;

	// Starts the MIDlet, or starts it again once it has ended, and waits for the main menu.
	static void start() throws Exception {
		// A MIDlet still running is reused, so tests share game state and each must set what it
		// relies on.
		if (MIDletBridge.getCurrentMIDlet() instanceof PharaohTreasure)
			return;
		// pause is static and outlives an ended MIDlet, so it is cleared before starting again.
		GameCanvas.pause = false;
		// The system class loader lets the MIDlet and the tests see the same static fields; the
		// device is 128 by 128.
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "128", "128", "PharaohTreasure" });
		game = PharaohTreasure.game;
		screen = Image.createImage(128, 128);
		until(() -> GameCanvas.state == 0);
	}

	// Waits up to 10 s for the MIDlet's own loop to bring the condition about.
	static void until(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out in state " + GameCanvas.state);
	}

	// A key goes through the emulator's event thread, as a real one does, between two paints.
	static void press(int key) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs the keys on the event thread between paints. The latch makes press
		// return only after both calls ran, so a test can check the new state at once.
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			game.keyPressed(key);
			game.keyReleased(key);
			done.countDown();
		});
		done.await();
	}

	// Back on the main menu, as the game-over screen leaves it, with the cursor on the first entry.
	static void menu() throws Exception {
		start();
		GameCanvas.fading = true;
		GameCanvas.state = 0;
		GameCanvas.option = 0;
	}

	// From the main menu the MIDlet's loop loads a new game and plays the opening wipe; then the
	// loop is held and the test steps the frames.
	static void newGame() throws Exception {
		menu();
		press('5');
		until(() -> GameCanvas.state == 1 && !GameCanvas.fading);
		hold();
	}

	static void hold() throws InterruptedException {
		// The 200 ms sleep gives the running loop time to notice the cleared flag before the test
		// starts painting.
		GameCanvas.refresh = false;
		Thread.sleep(200);
	}

	// Paints n frames; a frame that wakes the MIDlet's loop (a menu, a new level) holds it again.
	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			game.paint(screen.getGraphics());
			if (GameCanvas.refresh)
				hold();
		}
	}

	// Steps frames until the condition holds, at most n.
	static void frames(int n, BooleanSupplier condition) throws Exception {
		// The condition is checked before every frame, so it may hold with none stepped, and once
		// more after the last, so the n-th frame still counts.
		for (int i = 0; i < n && !condition.getAsBoolean(); i++)
			frames(1);
		if (!condition.getAsBoolean())
			throw new AssertionError("not reached in " + n + " frames");
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so results compare with plain 0xRRGGBB values.
		return rgb[0] & 0xffffff;
	}

	// Puts the player's feet at map point x, y, facing right (1) or left (0).
	static Player put(int x, int y, int facing) {
		// place takes screen coordinates, so the current offsets are added; the next prepare
		// scrolls the world to bring the player into view.
		GameCanvas.player.place(x + GameCanvas.background.offsetX, y + GameCanvas.background.offsetY, facing);
		return GameCanvas.player;
	}

	static int mapX(Sprite s) {
		// Screen to map: with offsetX -200, screen x 64 is map x 264.
		return s.x - GameCanvas.background.offsetX;
	}

	static int mapY(Sprite s) {
		return s.y - GameCanvas.background.offsetY;
	}

	// Plays the level transition to level index level (its exit touched on the level before).
	static void toLevel(int level) throws Exception {
		// The transition, state 6 from cycle 0, loads the level after this one, and up to 100
		// frames cover it and the opening wipe.
		GameCanvas.level = (byte) (level - 1);
		GameCanvas.state = 6;
		GameCanvas.cycle = 0;
		frames(100, () -> GameCanvas.state == 1 && !GameCanvas.fading);
	}
}
