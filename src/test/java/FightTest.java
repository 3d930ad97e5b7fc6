/*
 * Plays fights on level 2 frame by frame. Helpers place the player beside or above a walker taken
 * from GameCanvas's enemy and flyer arrays, and each test steps frames until a state changes, then
 * checks score, energy, lives and HUD pixels. Setup clears the score after the level transition,
 * which pays a clock bonus, so scores here count from zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Fighting, scoring, lives and the way to the next level, on level 2, whose bats keep away from
 * the spots used here.
 */
public class FightTest {

	@Before
	public void play() throws Exception {
		Phone.newGame();
		Phone.toLevel(1);
		GameCanvas.score = 0;
	}

	// Brings the walker on screen until it walks, then puts the player side * 10 px from it.
	static Player beside(Walker w, int side, int facing) throws Exception {
		// The 40 px stand-off scrolls the walker into view without touching it; the second put
		// then sets the real gap, where 0 means directly above it.
		Phone.put(Phone.mapX(w) + 40, Phone.mapY(w), 1);
		Phone.frames(6, () -> w.state == 1);
		return Phone.put(Phone.mapX(w) + side * 10, Phone.mapY(w), facing);
	}

	static void strike(Walker w) throws Exception {
		beside(w, -1, 1);
		Phone.press('3');
		assertEquals(4, GameCanvas.player.state);
		Phone.frames(1);
	}

	// Drops the player onto the walker from above.
	static void stompOn(Walker w) throws Exception {
		beside(w, 0, 1);
		// Feet 4 px below the walker's top fit landsOn's window of half its height, at least 8 px,
		// so the fall stomps it.
		Phone.put(Phone.mapX(w), Phone.mapY(w) - w.size[1] + 4, 1);
		Phone.frames(2);
		assertEquals(2, w.state);
		Phone.frames(4, () -> w.state == 3);
	}

	@Test
	public void anAttackOnTheFacedSideKillsASnakeAtTheFirstAndAMummyAtTheThird() throws Exception {
		Walker snake = GameCanvas.flyers[0];
		strike(snake);
		Phone.frames(4, () -> snake.state == 3);
		assertEquals(100, GameCanvas.score);

		Walker mummy = GameCanvas.enemies[0];
		strike(mummy);
		// A mummy that is hit but not killed goes to state 5 and walks again within six frames;
		// the third strike kills it, raising the score from 100 to 400.
		assertEquals(5, mummy.state);
		Phone.frames(6, () -> mummy.state == 1);
		strike(mummy);
		Phone.frames(6, () -> mummy.state == 1);
		strike(mummy);
		Phone.frames(4, () -> mummy.state == 3);
		assertEquals(400, GameCanvas.score);
		// three digits on the HUD
		Phone.frames(1);
		assertEquals(0xffffff, Phone.pixel(52, 16));
		assertEquals(0x302010, Phone.pixel(47, 16));
	}

	@Test
	public void landingOnAnEnemyKillsItWhileSideContactHurts() throws Exception {
		stompOn(GameCanvas.flyers[1]);
		assertEquals(100, GameCanvas.score);
		assertEquals(20, Player.energy);

		Walker mummy = GameCanvas.enemies[0];
		// facing * 2 - 1 puts the player on the side the mummy faces: facing 1 gives +10 px,
		// facing 0 gives -10 px.
		Player p = beside(mummy, mummy.facing * 2 - 1, 1);
		Phone.frames(1);
		assertEquals(2, p.state);
		assertEquals(18, Player.energy);
		assertEquals(0xff0000, Phone.pixel(26 + 35, 9));
		assertEquals(0x302010, Phone.pixel(26 + 37, 9));
		int x = Phone.mapX(p);
		Phone.frames(1);
		assertTrue(Player.hurt);
		Phone.frames(30, () -> p.state == 0);
		// The hurt hop pushes the player 2 px a frame away from its facing, so its map x changes
		// before it lands.
		assertTrue(Phone.mapX(p) != x);
	}

	@Test
	public void energyOrTheClockRunningOutCostsALifeAndStartsBothAgain() throws Exception {
		Walker mummy = GameCanvas.enemies[0];
		beside(mummy, mummy.facing * 2 - 1, 1);
		// With 2 energy, one side hit, which costs 2, empties it: die takes a life and refills
		// energy.
		Player.energy = 2;
		Phone.frames(1);
		assertEquals(2, Player.lives);
		assertEquals(20, Player.energy);

		GameCanvas.minutes = 0;
		GameCanvas.seconds = 1;
		// From 0:01 the clock runs out and costs the second life, and minutes restart at 4, as die
		// sets them.
		Phone.frames(5);
		assertEquals(1, Player.lives);
		assertEquals(4, GameCanvas.minutes);
	}

	@Test
	public void thePowerUpSetsTheWeaponShownOnTheHud() throws Exception {
		Player p = Phone.put(400, 226, 1);
		Phone.frames(1);
		while (GameCanvas.pu == null)
			Phone.game.spawnPowerUp(2, p.x + 30, p.y);
		Thread.sleep(250);
		Phone.put(Phone.mapX(GameCanvas.pu), 226, 1);
		Phone.frames(3);
		assertEquals(1, Player.weapon);
		assertNull(GameCanvas.pu);
		assertEquals(0xe0e0ff, Phone.pixel(75, 10));
	}

	@Test
	public void anOpenedCoffinPaysAKeyOrSpringsItsTrapWhichAlwaysComesAfterThree() throws Exception {
		Trap coffin = GameCanvas.coffins[0];
		stompOn(GameCanvas.enemies[0]);
		Phone.put(Phone.mapX(coffin) - 10, 226, 1);
		Phone.press('3');
		Phone.frames(14);
		assertEquals(107 + 24, Phone.mapX(coffin));
		// Exactly one outcome happens: a key, or the trap's 4-point hit taking energy from 20 to
		// 16.
		assertTrue(Player.keys == 1 ^ Player.energy == 16);

		// on the last life the trap closes the game
		stompOn(GameCanvas.enemies[2]);
		Phone.put(Phone.mapX(GameCanvas.coffins[2]) - 10, 226, 1);
		// Holding three keys makes this coffin spring its trap. With energy 4 on the last life,
		// the trap's 4 points reach 0, so hitByTrap sets state 3.
		Player.keys = 3;
		Player.lives = 1;
		Player.energy = 4;
		Phone.press('3');
		Phone.frames(6);
		assertEquals(3, GameCanvas.state);
	}

	@Test
	public void threeKeysShowTheExitWhichPaysTheClockAndOpensTheNextLevel() throws Exception {
		Phone.put(1000, 66, 1);
		Phone.frames(1);
		assertEquals(0, GameCanvas.exitDoor.state);
		Player.keys = 3;
		Phone.frames(1);
		assertEquals(1, GameCanvas.exitDoor.state);
		Phone.put(1040, 66, 1);
		Phone.frames(1);
		assertEquals(6, GameCanvas.state);
		// The bonus is 5 points per second left, read before the transition's frames: 2:30 would
		// pay 150 * 5 = 750.
		int bonus = (GameCanvas.minutes * 60 + GameCanvas.seconds) * 5;
		Phone.frames(40, () -> GameCanvas.state == 1);
		assertEquals(2, GameCanvas.level);
		assertEquals(bonus, GameCanvas.score);
		assertEquals(0, Player.keys);
	}

	@Test
	public void aHiddenTreasureShowsAtTheFirstTouchAndPaysAtTheNext() throws Exception {
		Trap treasure = GameCanvas.treasures[1];
		Phone.put(56, 146, 1);
		Phone.frames(1);
		assertEquals(1, treasure.state);
		// The second touch is timed in milliseconds, so real time must pass, not only frames.
		Thread.sleep(250);
		Phone.frames(2);
		assertEquals(2, treasure.state);
		assertEquals(1000, GameCanvas.score);
	}
}
