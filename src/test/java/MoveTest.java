/*
 * Drives the player with held keys: keyPressed and keyReleased are called directly, so frames run
 * between them. Each test starts from a new game on level 1 and checks map coordinates after
 * stepping frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The player's moves through the levels: walking, falling, the forward jump, ladders and blocks.
 */
public class MoveTest {

	@Before
	public void play() throws Exception {
		Phone.newGame();
	}

	@Test
	public void walkingScrollsTheWorldReleasingStopsAndTheMapsEdgeHolds() throws Exception {
		Player p = Phone.put(420, 162, 1);
		Phone.frames(1);
		Phone.game.keyPressed('6');
		Phone.frames(8);
		Phone.game.keyReleased('6');
		Phone.frames(4);
		// Eight frames of 4 px take the player from 420 to 452, and the release stops it there.
		// The world has scrolled so that the player stays at screen x 64.
		assertEquals(452, Phone.mapX(p));
		assertEquals(64, p.x);

		Phone.put(20, 242, 0);
		// -3 walks left. The walk stops at 8 because from there the probe at 8 - 4 - 8 = -4 lies
		// left of the map, which counts as solid, and the clamped offset keeps screen x equal to
		// map x.
		Phone.game.keyPressed(-3);
		Phone.frames(8);
		assertEquals(8, Phone.mapX(p));
		assertEquals(8, p.x);
	}

	@Test
	public void aSolidCellStopsThePlayerAndWhereTheFloorEndsItFalls() throws Exception {
		Player p = Phone.put(520, 82, 1);
		Phone.game.keyPressed('6');
		Phone.frames(8);
		Phone.game.keyReleased('6');
		// The wall is column 17 (x 544): from 532 the probe at 543 passes to 536, but from 536 the
		// probe at 547 hits it.
		assertEquals(17 * 32 - 8, Phone.mapX(p));

		Phone.put(20 * 32 + 16, 82, 1);
		// Column 20 has no floor at this height, so the first frame starts a fall (state 1, kind
		// 6), which ends on the floor at 162.
		Phone.frames(1);
		assertEquals(1, p.state);
		assertEquals(6, p.kind);
		Phone.frames(30, () -> p.state == 0);
		assertEquals(162, Phone.mapY(p));
	}

	@Test
	public void theForwardJumpRisesFallsLandsAndReachesATreasure() throws Exception {
		Trap treasure = GameCanvas.treasures[0];
		Player p = Phone.put(560, 162, 1);
		Phone.press('1');
		assertEquals(1, p.state);
		assertEquals(4, p.kind);
		Phone.frames(15, () -> p.kind == 6);
		Phone.frames(30, () -> p.state == 0);
		assertEquals(162, Phone.mapY(p));
		assertTrue(Phone.mapX(p) > 620);
		// shown, or on a slow run already collected: the touch is timed in ms
		assertTrue(treasure.state > 0);
	}

	@Test
	public void upAndDownClimbALadderAndReleasingHoldsOn() throws Exception {
		Player p = Phone.put(720, 162, 1);
		// '2' climbs: five frames at 4 px take the feet from 162 to 142. After the release the
		// player keeps state 0 on the ladder, since only an empty cell underfoot starts a fall.
		Phone.game.keyPressed('2');
		Phone.frames(5);
		Phone.game.keyReleased('2');
		Phone.frames(3);
		assertEquals(142, Phone.mapY(p));
		assertEquals(0, p.state);
		Phone.game.keyPressed(-1);
		Phone.frames(30);
		// -1 climbs on but stops at 82, where the cell at y - 3 is no longer a ladder.
		assertEquals(82, Phone.mapY(p));
		Phone.game.keyReleased(-1);
		Phone.game.keyPressed('8');
		Phone.frames(30);
		Phone.game.keyReleased('8');
		assertEquals(162, Phone.mapY(p));
		assertEquals(0, p.state);
	}

	@Test
	public void aPlayerLandingOnABlockRidesItAndLeavesItByJumping() throws Exception {
		Phone.toLevel(1);
		MovingBlock lift = GameCanvas.blocks[0];
		Player p = Phone.put(Phone.mapX(lift), Phone.mapY(lift) - 30, 1);
		// Dropped 30 px above the lift, the player lands and platformTeam becomes 0, the lift's
		// index in GameCanvas.blocks. After that its feet stay 14 px above the lift's y.
		Phone.frames(30, () -> Player.platformTeam == 0);
		assertEquals(0, p.state);
		int y = Phone.mapY(p);
		Phone.frames(5);
		assertEquals(Phone.mapY(lift) - 14, Phone.mapY(p));
		assertTrue(Phone.mapY(p) != y);

		MovingBlock raft = GameCanvas.blocks[2];
		Phone.put(Phone.mapX(raft), Phone.mapY(raft) - 30, 1);
		Phone.frames(30, () -> Player.platformTeam == 2);
		int dx = Phone.mapX(p) - Phone.mapX(raft);
		int x = Phone.mapX(p);
		Phone.frames(3);
		assertEquals(dx, Phone.mapX(p) - Phone.mapX(raft));
		assertTrue(Phone.mapX(p) != x);
		Phone.press('1');
		Phone.frames(3);
		assertEquals(-1, Player.platformTeam);

		// the next level starts on the ground, riding nothing
		Player.platformTeam = 2;
		Phone.toLevel(2);
		assertEquals(-1, Player.platformTeam);
		assertEquals(0, p.state);
		assertEquals(80, Phone.mapX(p));
	}
}
