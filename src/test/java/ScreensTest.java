/*
 * Reaches each screen by setting GameCanvas's static fields or pressing keys, then checks the
 * state number and, after a painted frame, a sample pixel. The states seen here are -2 loading, -1
 * splash, 0 main menu, 1 play, 2 in-game menu, 5 game over and 7 pause; -6 selects and -7 opens
 * the in-game menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The screens around play: splash, main menu, help, pause, in-game menu and game over.
 */
public class ScreensTest {

	@Before
	public void start() throws Exception {
		Phone.start();
	}

	@Test
	public void theSplashShowsTheLogoForFifteenFramesThenTheMenu() throws Exception {
		// The loop is held first, so only these stepped frames advance cycle: 14 keep the logo,
		// and the 15th switches to the menu.
		Phone.hold();
		GameCanvas.state = -1;
		GameCanvas.cycle = 0;
		GameCanvas.screenImage = Image.createImage("/images/logo.png");
		Phone.frames(14);
		assertEquals(-1, GameCanvas.state);
		assertEquals(0xc8a040, Phone.pixel(64, 64));
		Phone.frames(1);
		assertEquals(0, GameCanvas.state);
		assertNull(GameCanvas.screenImage);
	}

	@Test
	public void theMenuCursorWrapsTheSoundTogglesAndItsEntriesOpen() throws Exception {
		Phone.menu();
		// '8' and -2 move down, '2' and -1 move up; down from entry 2 wraps to 0, and up from 0
		// wraps to 2.
		Phone.press('8');
		Phone.press(-2);
		assertEquals(2, GameCanvas.option);
		Phone.press('8');
		assertEquals(0, GameCanvas.option);
		Phone.press(-1);
		assertEquals(2, GameCanvas.option);
		Phone.press('2');
		assertEquals(1, GameCanvas.option);

		Phone.frames(1);
		// The sound mark at (7, 120) follows sfx: red while on, green once '*' turns it off.
		assertEquals(0xff0000, Phone.pixel(7, 120));
		Phone.press('*');
		Phone.frames(1);
		assertFalse(GameCanvas.sfx);
		assertEquals(0x00ff00, Phone.pixel(7, 120));
		Phone.press('*');
		assertTrue(GameCanvas.sfx);

		// -6 opens the entry under the cursor: entry 1 gives state 4, which '5' leaves, and entry
		// 0 starts loading (-2) and then play.
		Phone.press(-6);
		assertEquals(4, GameCanvas.state);
		Phone.press('5');
		assertEquals(0, GameCanvas.state);
		Phone.press('2');
		Phone.press(-6);
		assertEquals(-2, GameCanvas.state);
		Phone.until(() -> GameCanvas.state == 1);
	}

	@Test
	public void inPlayHashPausesAndTheRightSoftKeyOpensTheMenuOnceTheWipeIsOver() throws Exception {
		Phone.menu();
		Phone.press('5');
		Phone.until(() -> GameCanvas.state == 1);
		Phone.hold();
		// During the opening wipe the right soft key is ignored, so the state stays 1; after the
		// wipe it opens the menu (2).
		Phone.press(-7);
		assertEquals(1, GameCanvas.state);
		Phone.frames(30, () -> !GameCanvas.fading);

		Phone.press('#');
		assertEquals(7, GameCanvas.state);
		// While paused, ten frames leave the clock at 60 seconds.
		Phone.frames(10);
		assertEquals(60, GameCanvas.seconds);
		Phone.press('#');
		assertEquals(1, GameCanvas.state);

		Phone.press(-7);
		assertEquals(2, GameCanvas.state);
		Phone.press('5');
		assertEquals(1, GameCanvas.state);
		Phone.press(-7);
		Phone.press('8');
		Phone.press(-6);
		assertEquals(4, GameCanvas.state);
		Phone.press(-6);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void gameOverLeadsToTheMenuAndANewGameStartsAfresh() throws Exception {
		Phone.newGame();
		Player.lives = 1;
		Player.energy = 5;
		GameCanvas.score = 500;
		GameCanvas.minutes = 0;
		GameCanvas.seconds = 1;
		// With one life, the clock running out from 0:01 ends the game within 60 frames, and the
		// game-over screen is state 5.
		Phone.frames(60, () -> GameCanvas.state == 5);
		Phone.frames(1);
		assertEquals(0xc03020, Phone.pixel(60, 60));
		Phone.press(-6);
		assertEquals(0, GameCanvas.state);
		Phone.press('5');
		Phone.until(() -> GameCanvas.state == 1);
		assertEquals(0, GameCanvas.level);
		assertEquals(3, Player.lives);
		assertEquals(20, Player.energy);
		assertEquals(0, GameCanvas.score);
	}
}
