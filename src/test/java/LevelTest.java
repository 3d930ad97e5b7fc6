/*
 * Runs real loading and level transitions and checks the resulting map cells, object positions and
 * screen pixels. The first test lets the MIDlet's loop start a game from the menu, then holds it
 * to step the loading frames itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The level maps: loading, drawing, falling rocks and the way to the next level.
 */
public class LevelTest {

	@Before
	public void start() throws Exception {
		Phone.start();
	}

	@Test
	public void loadingFillsTheBarAndPlayOpensOnLevelOneWithItsMapUnderTheObjects() throws Exception {
		Phone.menu();
		Phone.press('5');
		// The loop is held right after '5', so each loading frame is stepped here; option serves
		// as the loading progress, awaited at 10.
		Phone.hold();
		Phone.frames(1);
		assertNotEquals(0xf1c97f, Phone.pixel(103, 93));
		Phone.frames(30, () -> GameCanvas.option == 10);
		Phone.frames(1);
		assertEquals(-2, GameCanvas.state);
		assertEquals(0xf1c97f, Phone.pixel(103, 93));
		Phone.frames(40, () -> GameCanvas.state == 1 && !GameCanvas.fading);
		Phone.frames(1);
		assertEquals(0, GameCanvas.level);
		// Column 17, row 4: map pixels 544 to 575 across and 64 to 79 down.
		assertEquals(1, GameCanvas.background.cells[17][4]);
		// the floor of row 5 under the player, and the player over the green sky
		Player p = GameCanvas.player;
		assertEquals(0x9a6a3a, Phone.pixel(10, p.y + 4));
		assertEquals(0x2040c0, Phone.pixel(p.x, p.y - 10));
	}

	@Test
	public void onLevelThreeARockEmptiesItsCellDropsShattersAndPutsTheCellBack() throws Exception {
		Phone.newGame();
		Phone.toLevel(2);
		FallingRock rock = GameCanvas.rocks[0];
		Player p = Phone.put(4 * 32 + 16, 4 * 16 + 2, 1);
		// With its timers zeroed, the rock starts at once. Within 12 frames it is falling (state
		// 1) and has emptied cell (4, 4), the floor under the player, who falls too.
		rock.state = 0;
		rock.tick = 0;
		rock.waitTime = 0;
		Phone.frames(12, () -> rock.state == 1);
		assertEquals(0, GameCanvas.background.cells[4][4]);
		assertEquals(1, p.state);
		Phone.frames(12, () -> rock.state == 2);
		Phone.frames(3, () -> rock.state == 3);
		Phone.frames(40, () -> rock.state == 0);
		assertEquals(1, GameCanvas.background.cells[4][4]);
		assertEquals(4 * 16 + 16 + 2, Phone.mapY(rock));
	}

	@Test
	public void theTransitAfterLevelOneLoadsLevelTwosMapAndObjects() throws Exception {
		Phone.newGame();
		Phone.toLevel(1);
		assertEquals(1, GameCanvas.level);
		assertEquals(0, GameCanvas.background.cells[10][9]);
		assertEquals(4, GameCanvas.blocks.length);
		assertEquals(448, Phone.mapX(GameCanvas.enemies[1]));
		assertEquals(80, Phone.mapX(GameCanvas.player));
		assertEquals(66, Phone.mapY(GameCanvas.player));
	}
}
