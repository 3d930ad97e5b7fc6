/*
 * Runs a tile-scrolling platform game on a Nokia full-screen canvas. It works as a state machine:
 * paint draws the screen for the current state, keyPressed changes state or drives the player, and
 * the per-screen methods step their own frame counters and pick the next state. Every sprite,
 * level object and counter is static and shared by all these methods. A new game starts with the
 * splash screen, then the menu, then a loading screen that spreads image loading and level setup
 * over several frames, then play. Images not needed on screen are dropped and loaded again when
 * needed, to keep memory use low.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas {

	/**
	 * The one power-up on the map, or null when there is none; spawnPowerUp creates it and
	 * drawObjects drops it once its state reaches 3.
	 */
	static Trap pu;
	static Random r = new Random();
	static Background background;
	static Player player;

	/**
	 * The object arrays from here down to flames are rebuilt by levelConfig for each level, and
	 * scroll shifts every one of them.
	 */
	static Walker[] enemies;
	static Walker[] flyers;
	static Trap[] coffins;
	static Trap[] coffinInsides;
	static Trap[] treasures;

	static Trap exitDoor;

	static MovingBlock[] blocks;
	static FallingRock[] rocks;

	static FlameEnemy[] flames;

	static Image screenImage;

	static Image[] menuSprites;

	/**
	 * Slots: 0 the panel, 1 and 2 the empty and filled key marks, 3 the score digit strip, 4 the
	 * lives digit strip, 5 the timer digit strip with the colon below the digits.
	 */
	static Image[] hud = new Image[6];

	static Image powerUp1;

	/**
	 * Indexed by a Trap's kind (the exit door is kind 5 and the power-up kind 6). It is allocated
	 * once in loading step 8; levelConfig clears every slot but 0 and drawObjects loads them again
	 * on demand.
	 */
	static Image[] pu2;


	// snake
	static Image[] maxiSnake = new Image[1];
	static Image[] miniSnake = new Image[4];
	static Image[] deadSnake = new Image[3];
	static Image[] attackSnake = new Image[3];

	// bat
	static Image[] bat = new Image[1];
	static Image[] batStep = new Image[4];
	static Image[] flyingDeath = new Image[3];
	static Image[] specialFlier = new Image[3];

	// mummy
	static Image[] mum = new Image[1];
	static Image[] mumStep = new Image[4];
	static Image[] mumie = new Image[3];
	static Image[] mummyDead = new Image[3];
	static Image[] mum2 = new Image[3];
	static Image[] hitMum = new Image[1];

	/**
	 * Holds the same array objects as the fields above, so images that loadGame later writes into
	 * those arrays can also be reached through this table.
	 */
	static Image[][][] imageGroups = {
			{
					maxiSnake,
					miniSnake,
					deadSnake,
					attackSnake
			},

			{
					bat,
					batStep,
					flyingDeath,
					specialFlier

			},

			{
					mum,
					mumStep,
					mumie,
					mummyDead,
					mum2,
					hitMum
			}
	};

	static int w;
	static int h;
	/**
	 * Index 0 to 3 into every per-level table in levelConfig, loadGame and transit.
	 */
	static byte level;
	static byte minutes;
	static byte seconds;


	static int score = 0;
	static boolean sfx = true;
	static boolean fading = true;

	/**
	 * Screen state dispatched by paint: -2 loading, -1 splash, 0 main menu, 1 play, 2 in-game
	 * menu, 3 closing iris, 4 help, 5 game over, 6 level transition, 7 pause.
	 */
	static byte state = -1;
	static volatile boolean pause = false;
	/**
	 * menu, manual and pauseScreen set this to false after drawing, and keyPressed sets it to true
	 * again on input in those screens.
	 */
	static volatile boolean refresh = true;
	/**
	 * Has two uses: the selected menu entry, 0 to 2, and the loading step counter read by loadGame
	 * and the loading bar.
	 */
	static int option;

	/**
	 * Frame counter shared by the splash, loading, timer and transition screens. Each one resets
	 * it when it hands over to another state, so the next screen starts counting from 0.
	 */
	static byte cycle = 0;
	/**
	 * Set once the first load completes. Later loads then reuse the images already in memory and
	 * only place the level again.
	 */
	static boolean started = false;



	public GameCanvas() {

		// The width and height here are the bounds that clear, drawRegion and the wipe screens
		// use.
		w = getWidth();
		h = getHeight();

		try {
			// When this fails, screenImage stays null and logo() shows a black screen for the same
			// number of frames.
			screenImage = Image.createImage("/images/logo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Must run after pu2 is allocated, because the loop below writes into it. It builds every
	 * level object from the tables for the given level and resets the timer to 4 minutes 60
	 * seconds. Each table is a local that is dropped, followed by System.gc, before the next one
	 * is built, so only one table is held at a time.
	 */
	void levelConfig(int level) {

		fading = true;
		minutes = 4;
		seconds = 60;

		/* ENEMIES AND HAZARDS DATA */

		int sc[][][] = {
				//level 1
				{
						{138, 162, 1, 2, 104},
						{426, 242, 1, 2, 160},
						{842, 162, 0, 2, 48},
						{1008, 82, 1, 2, 96}
				},
				//level 2
				{
						{176, 226, 1, 2, 80},
						{448, 66, 0, 2, 64},
						{656, 226, 1, 2, 60},
						{960, 226, 0, 2, 64}
				},
				//level 3
				{
						{144, 226, 0, 2, 112},
						{384, 226, 1, 2, 64},
						{448, 66, 1, 2, 92},
						{1056, 146, 0, 2, 56}
				},
				//level 4
				{
						{128, 226, 1, 2, 96},
						{432, 146, 0, 2, 80},
						{576, 114, 1, 2, 64},
						{800, 66, 0, 2, 64}
				}
		};

		// Each row holds five values that go to the Walker constructor in order; the fourth column
		// is cast to a byte.
		enemies = null;
		enemies = new Walker[sc[level].length];
		for (int i = 0; i < sc[level].length; i++) {
			enemies[i] = new Walker(this, sc[level][i][0], sc[level][i][1], sc[level][i][2], (byte) sc[level][i][3], sc[level][i][4]);
		}
		// From here on, each table's own array reference is set to null before System.gc, so the
		// table can be collected before the next allocation.
		sc = null;
		System.gc();


		int fl[][][] = {
				//level 1
				{
						{128, 82, 0, 0, 80},
						{384, 82, 0, 0, 96},
						{896, 82, 0, 0, 96},
						{288, 162, 1, 0, 96},
						{1056, 162, 0, 0, 64},
						{768, 242, 1, 0, 96},
						{992, 242, 0, 0, 128},
						{288, 66, 1, 1, 160},
						{896, 66, 1, 1, 160},
						{288, 146, 0, 1, 160},
						{576, 146, 1, 1, 96},
						{832, 146, 1, 1, 96},
						{288, 226, 1, 1, 160},
						{832, 226, 0, 1, 64},
						{896, 226, 1, 1, 224}
				},
				//level 2
				{
						{192, 66, 1, 0, 64},
						{480, 146, 0, 0, 80},
						{736, 146, 1, 0, 64},
						{480, 50, 0, 1, 80},
						{784, 130, 1, 1, 128},
						{976, 114, 0, 1, 112}
				},
				//level 3
				{
						{208, 66, 1, 0, 48},
						{496, 146, 0, 0, 48},
						{720, 226, 1, 0, 80},
						{864, 66, 0, 0, 64},
						{1024, 226, 1, 0, 96},
						{288, 130, 0, 1, 160},
						{640, 130, 1, 1, 160},
						{816, 50, 0, 1, 160},
						{864, 210, 1, 1, 160}
				},
				//level 4
				{
						{128, 146, 0, 0, 32},
						{576, 226, 1, 0, 64},
						{896, 226, 0, 0, 64},
						{960, 226, 1, 0, 64},
						{272, 50, 1, 1, 128},
						{400, 50, 0, 1, 80},
						{416, 210, 1, 1, 128},
						{976, 50, 0, 1, 96},
						{896, 130, 1, 1, 80}
				}
		};

		// Flyer rows use the same five-column Walker layout as the ground enemies.
		flyers = null;
		flyers = new Walker[fl[level].length];
		for (int i = 0; i < fl[level].length; i++) {
			flyers[i] = new Walker(this, fl[level][i][0], fl[level][i][1], fl[level][i][2], (byte) fl[level][i][3], fl[level][i][4]);
		}
		fl = null;
		System.gc();



		// coffins

		int wl[][][] = {
				//level 1
				{
						{43, 162},
						{491, 242},
						{843, 162},
						{1083, 82}
				},
				//level 2
				{
						{107, 226},
						{427, 66},
						{587, 226},
						{971, 226}
				},
				//level 3
				{
						{43, 226},
						{395, 226},
						{459, 66},
						{1003, 146}
				},
				//level 4
				{
						{43, 226},
						{427, 146},
						{579, 114},
						{795, 66}
				}
		};

		// Each coffin has a second Trap at the same spot with kind 1 and the same index.
		// drawObjects paints that inside while the coffin is cooling.
		coffins = null;
		coffinInsides = null;
		coffins = new Trap[wl[level].length];
		coffinInsides = new Trap[wl[level].length];
		for (int i = 0; i < wl[level].length; i++) {
			coffins[i] = new Trap(this, wl[level][i][0], wl[level][i][1], (byte) 0, (byte) i);
			coffinInsides[i] = new Trap(this, wl[level][i][0], wl[level][i][1], (byte) 1, (byte) i);

		}
		wl = null;
		System.gc();



		// treasures

		int mm[][][] = {
				//level 1
				{
						{592, 130, 2},
						{1056, 130, 2},
						{248, 50, 3},
						{800, 210, 3},
						{768, 50, 4},
						{160, 210, 4},
				},
				//level 2
				{
						{656, 114, 2},
						{56, 130, 3},
						{976, 98, 3},
						{288, 130, 4}
				},
				//level 3
				{
						{864, 194, 2},
						{160, 194, 3},
						{416, 162, 4},
						{672, 114, 4}
				},
				//level 4
				{
						{544, 194, 2},
						{896, 194, 2},
						{128, 114, 3},
						{896, 114, 3},
						{384, 34, 4},
						{160, 194, 4}
				}
		};

		treasures = null;
		treasures = new Trap[mm[level].length];
		for (int i = 0; i < mm[level].length; i++) {
			// The third column is the treasure type: drawObjects uses it as a pu2 index and in the
			// file name property<type>.png, so it must stay within 0 to 8.
			treasures[i] = new Trap(this, mm[level][i][0], mm[level][i][1], (byte) mm[level][i][2], (byte) i);
		}
		mm = null;
		System.gc();



		// A single position per level, since each level has exactly one exit, built as a Trap of
		// kind 5.
		int bs[][] = {

				{48, 242},
				{1040, 66},
				{96, 146},
				{48, 66}
		};

		exitDoor = null;
		exitDoor = new Trap(this, bs[level][0], bs[level][1], (byte) 5, (byte) 0);
		bs = null;
		System.gc();



		// moving blocks

		int mb[][][] = {
				//level 1
				{},
				//level 2
				{
						{336, 160, 11, 80},
						{624, 160, 10, 16},
						{784, 240, 10, 32},
						{864, 192, 11, 48}
				},
				//level 3
				{},
				//level 4
				{
						{432, 240, 10, 32},
						{736, 240, 10, 48},
						{272, 160, 11, 80},
						{1072, 160, 11, 80}
				}
		};

		// Levels with an empty row get zero-length arrays, so every loop over these arrays in
		// drawObjects, play and scroll just does nothing.
		blocks = null;
		blocks = new MovingBlock[mb[level].length];
		for (int i = 0; i < mb[level].length; i++) {
			blocks[i] = new MovingBlock(this, mb[level][i][0], mb[level][i][1], (byte) mb[level][i][2], mb[level][i][3], (byte) i);
		}
		mb = null;
		System.gc();



		// falling blocks

		int fb[][][] = {
				//level 1
				{},
				//level 2
				{},
				//level 3
				{
						{4, 4, 7, 128},
						{11, 4, 7, 128},
						{17, 9, 7, 48},
						{18, 4, 7, 128},
						{24, 4, 7, 128},
						{29, 4, 7, 128}

				},
				//level 4
				{
						{3, 4, 7, 48},
						{5, 9, 7, 48},
						{12, 4, 7, 48},
						{28, 9, 7, 48},
						{30, 4, 7, 128}
				}
		};

		// Rows are passed as given to FallingRock. The first two columns are much smaller than the
		// pixel positions used in the other tables.
		rocks = null;
		rocks = new FallingRock[fb[level].length];
		for (int i = 0; i < fb[level].length; i++) {
			rocks[i] = new FallingRock(this, fb[level][i][0], fb[level][i][1], (byte) fb[level][i][2], fb[level][i][3]);
		}
		fb = null;
		System.gc();



		// flames

		int fl2[][][] = {
				//level 1
				{},
				//level 2
				{},
				//level 3
				{
						{280, 64, 8, 0},
						{280, 224, 8, 0},
						{616, 224, 8, 0},
						{824, 224, 8, 0},
						{904, 224, 8, 0}
				},
				//level 4
				{
						{80, 144, 8, 0},
						{168, 64, 8, 0},
						{240, 64, 8, 0},
						{240, 224, 8, 0},
						{368, 224, 8, 0},
						{816, 224, 8, 0},
						{1040, 224, 8, 0}
				}
		};

		flames = null;
		flames = new FlameEnemy[fl2[level].length];
		for (int i = 0; i < fl2[level].length; i++) {
			flames[i] = new FlameEnemy(this, fl2[level][i][0], fl2[level][i][1], (byte) fl2[level][i][2], fl2[level][i][3]);
		}
		fl2 = null;
		System.gc();

		// Drops the held power-up and every property image except slot 0, so the new level starts
		// with none on screen. drawHud and drawObjects load them again when they are needed.
		powerUp1 = null;
		if (pu != null) {
			pu = null;
		}

		for (int i : new int[]{
				6, 1, 2, 3, 4, 5, 7, 8
		}) {
			pu2[i] = null;
		}

		System.gc();
		// fading set to true makes play run hWipe over the new level and keeps the HUD hidden
		// until the wipe ends.
		refresh = true;
		pause = false;
		fading = true;
		if (menuSprites != null) {
			menuSprites = null;
		}

		System.gc();

	}

	/**
	 * Runs one loading step per call, chosen by option; loading() calls it once per frame. Steps 3
	 * to 9 each advance option. When started is true, image loading and object creation are
	 * skipped, but background.load, player.place and levelConfig always run again.
	 */
	private void loadGame() {

		switch (option) {

		case 3:
			// level images

			if (!started) {
				background = new Background();
			}
			// Runs on every load, even when the Background object is reused, so a new game after
			// game over starts from level 0 again.
			background.load(level, 0, 0);

			option++;

			break;

		case 4:
			// player

			if (!started) {
				player = new Player(this);
			}

			// Start position per level, indexed by level. transit keeps an identical table, and
			// the two must match.
			int start[][] = {
					{64, 82},
					{80, 66},
					{80, 66},
					{80, 66}
			};

			// The player is placed before levelConfig runs in step 8, and scroll is not called in
			// between.
			player.place(start[level][0], start[level][1], 1);
			option++;
			start = null;
			System.gc();

			break;

		case 5:
			// snake images

			if (!started) {
				try {

					maxiSnake[0] = Image.createImage("/images/snaker1.png");
					miniSnake[0] = Image.createImage("/images/snakew1.png");
					miniSnake[2] = Image.createImage("/images/snakew3.png");
					// Slots 1 and 3 of the walk cycle reuse the standing frame rather than loading
					// another file, so only two walk images are read.
					miniSnake[1] = maxiSnake[0];
					miniSnake[3] = maxiSnake[0];

					for (int i = 0; i < deadSnake.length; i++) {
						deadSnake[i] = Image.createImage("/images/snakee" + (i + 1) + ".png");
					}

					for (int i = 0; i < attackSnake.length; i++) {
						attackSnake[i] = Image.createImage("/images/snakef" + (i + 1) + ".png");
					}

				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			option++;

			break;

		case 6:

			// bat images

			if (!started) {
				try {
					bat[0] = Image.createImage("/images/batr1.png");
					batStep[0] = Image.createImage("/images/batw1.png");
					batStep[2] = Image.createImage("/images/batw3.png");
					batStep[1] = batStep[0];
					batStep[3] = batStep[0];

					for (int i = 0; i < flyingDeath.length; i++) {
						flyingDeath[i] = Image.createImage("/images/batee" + (i + 1) + ".png");
					}

					// Reads the attack frames loaded in step 5, so this step depends on step 5
					// having run first.
					for (int i = 0; i < specialFlier.length; i++) {
						specialFlier[i] = attackSnake[i];
					}

				} catch (final Exception e) {
					e.printStackTrace();
				}

			}
			option++;

			break;

		case 7:

			// mummy images

			if (!started) {
				try {
					mum[0] = Image.createImage("/images/mummyr1.png");
					mumStep[1] = Image.createImage("/images/mummyw2.png");
					mumStep[2] = Image.createImage("/images/mummyw3.png");
					mumStep[0] = mum[0];
					mumStep[3] = mum[0];

					for (int i = 0; i < mummyDead.length; i++) {
						mummyDead[i] = Image.createImage("/images/mummyf" + (i + 1) + ".png");
					}

					// The mumie frames share the images just loaded into mummyDead, not separate
					// files.
					for (int i = 0; i < mumie.length; i++) {
						mumie[i] = mummyDead[i];
					}

					for (int i = 0; i < mum2.length; i++) {
						mum2[i] = Image.createImage("/images/mummyft" + (i + 1) + ".png");
					}

					hitMum[0] = Image.createImage("/images/mummybefighted.png");

				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			option++;

			break;


		case 8:
			// property images, then the level itself

			if (!started) {
				// Nine slots are enough for the largest kind drawObjects uses, property8.
				pu2 = new Image[9];

				try {
					pu2[0] = Image.createImage("/images/property0.png");
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			// Called on every load, also when started is true, because this is what resets the
			// level objects and the timer for a new game.
			levelConfig(level);
			option++;

			break;


		case 9:
			// hud images

			if (!started) {
				try {
					for (int i = 0; i < hud.length; i++) {
						hud[i] = Image.createImage("/images/mapelement" + i + ".png");
					}

				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			option++;
			break;

		default:
			break;
		}

	}

	// fills the whole screen with one color
	private void clear(Graphics g, int colour) {
		g.setColor(colour);
		g.fillRect(0, 0, w, h);
	}

	// draws the given region of an image at x, y
	public void drawRegion(Graphics g, int x, int y, Image img, int regX, int regY, int regW, int regH) {
		// Clips to the destination rectangle and shifts the whole image so that (regX, regY) falls
		// at (x, y); only the region shows. The anchor 0x10|0x04 is TOP|LEFT. The clip is then
		// reset to the full screen for the next draw.
		g.setClip(x, y, regW, regH);
		g.drawImage(img, x - regX, y - regY, 0x10 | 0x04);
		g.setClip(0, 0, w, h);
	}

	int randomRange(int max, int min) {
		// nextInt can be negative and % keeps the sign, so the result ranges from min-(max-min)+1
		// to max-1. For (14, 0) that is -13 to 13.
		return r.nextInt() % (max - min) + min;
	}

	void drawHud(Graphics g) {
		// The timer is driven from here, and drawHud only runs when fading is false, so the clock
		// does not count during the wipe.
		updateTimer(g, 118, 118);
		g.drawImage(hud[0], 4, 3, 0x10 | 0x04);

		// score digits, right to left
		int value = score;
		int dx = 62;
		do {
			drawRegion(g, dx, 15, hud[3], 0, value % 10 * 6, 4, 5);
			value /= 10;
			dx -= 5;
		} while (value > 0);

		drawDigit(g, 27, 14, Player.lives);
		drawKeys(g, Player.keys);

		g.setColor(0xff0000);
		// Two pixels per energy point: an energy of 20 gives a 40-pixel bar.
		g.fillRect(26, 7, Player.energy * 40 / 20, 5);

		// sound indicator

		if (sfx) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0x00ff00);
		}

		g.fillRect(6, 119, 3, 3);

		if (!sfx) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0x00ff00);
		}

		g.drawArc(-12, 104, 32, 32, -20, 40);
		g.drawArc(-12, 106, 28, 28, -18, 36);
		g.drawArc(-12, 108, 24, 24, -10, 20);

		if (Player.weapon == 1) {
			// The weapon image is loaded only while Player.weapon is 1 and is released as soon as
			// it is not.
			if (powerUp1 == null) {
				try {
					powerUp1 = Image.createImage("/images/weapon.png");
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			g.drawImage(powerUp1, 70, 5, 0x10 | 0x04);
		} else {
			powerUp1 = null;
			System.gc();
		}
	}

	void updateTimer(Graphics g, int x, int y) {
		// timer

		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		// cycle goes 0 to 4, so seconds drop once every five frames; the clock counts frames, not
		// real time.
		cycle++;
		cycle %= 5;

		if (cycle == 4) {
			seconds--;
		}

		// A minute runs the count from 60 down to 1. When seconds would pass below 1, a minute is
		// taken and seconds go back to 60.
		if (seconds < 1) {
			minutes--;
			seconds = 60;
		}

		// Time is up. The player loses a life if more than one remains; otherwise the closing iris
		// starts, which leads to game over.
		if (minutes == -1) {
			if (Player.lives > 1) {
				player.die();
			} else {
				state = 3;
				cycle = 0;
				playSound(4);
			}

		} else {
			drawTime(g, x, y, minutes, seconds);
		}
	}

	void drawTime(Graphics g, int x, int y, int mins, int secs) {

		// Digits sit in hud[5] at 8-pixel rows, and row 10 (y 80) is the colon. With x 118 the
		// seconds are drawn at 118 and 110, the colon at 104, and the minutes at 98 and 90. Each
		// value is cut to two digits with % 10, so 4 minutes shows as 04.
		int e = x - 18;

		drawRegion(g, x, y, hud[5], 0, 8 * (secs % 10), 6, 8);
		secs /= 10;
		drawRegion(g, x - 8, y, hud[5], 0, 8 * (secs % 10), 6, 8);
		// ":"
		drawRegion(g, x - 14, y, hud[5], 0, 80, 6, 8);
		drawRegion(g, e - 2, y, hud[5], 0, 8 * (mins % 10), 6, 8);
		mins /= 10;
		drawRegion(g, e - 10, y, hud[5], 0, 8 * (mins % 10), 6, 8);
	}

	void drawDigit(Graphics g, int x, int y, int part) {

		// part must be a single digit, since the strip holds one 5x5 cell every 6 pixels.
		drawRegion(g, x, y, hud[4], 0, 6 * part, 5, 5);

	}

	void drawKeys(Graphics g, int v) {

		// hud[2] is held only while at least one key is owned. With v 0 every mask bit is 0, so
		// the loop below never draws the null slot.
		if (v > 0) {
			if (hud[2] == null) {
				try {
					hud[2] = Image.createImage("/images/mapelement2.png");
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			if (hud[2] != null) {
				hud[2] = null;
			}
		}

		// Entry v has its lowest v bits set, so v must be 0 to 3. For v 2 the mask is 3, which
		// draws filled, filled, empty across the three slots at x 84, 98 and 112. The array is
		// built again on each call, so dividing the entry below changes no state between calls.
		byte[] perk = {
				0x00, 0x01, 0x03, 0x07
		};

		for (int i = 0; i < 3; i++) {
			g.drawImage(hud[(perk[v] % 2) + 1], 84 + (14 * i), 5, 0x10 | 0x04);
			perk[v] /= 2;
		}

		System.gc();

	}

	void drawEnemies(Graphics g) {

		for (int i = 0; i < enemies.length; i++) {
			// An enemy is drawn if either its start position or its current position is within 128
			// pixels of the 128-wide view.
			if ((enemies[i].startX > -128) && (enemies[i].startX < 256) || (enemies[i].x > -128) && (enemies[i].x < 256)) {
				enemies[i].paint(g);
			}
		}

	}

	void flyingEnemies(Graphics g) {

		// flying enemies

		for (int i = 0; i < flyers.length; i++) {
			// Flyers use a narrower window, 64 pixels past each edge, checked only against their
			// current x.
			if ((flyers[i].x > -64) && (flyers[i].x < 192)) {
				flyers[i].paint(g);
			}
		}

	}

	// handles all in-game object drawing
	void drawObjects(Graphics g) {

		for (int i = 0; i < flames.length; i++) {
			// Flames and rocks are updated only inside their draw window, so off-screen ones stay
			// frozen.
			if ((flames[i].x > -8) && (flames[i].x < 136)) {
				flames[i].update();
				flames[i].paint(g);
			}
		}

		for (int i = 0; i < rocks.length; i++) {
			if ((rocks[i].x > -32) && (rocks[i].x < 160)) {

				rocks[i].update();
				rocks[i].paint(g);
			}
		}

		for (int i = 0; i < blocks.length; i++) {
			if ((blocks[i].x > -64) && (blocks[i].x < 192)) {
				blocks[i].paint(g);
			}
		}

		// The door updates only near the view, but the paint below depends only on its state.
		if ((exitDoor.x > -64) && (exitDoor.x < 192)) {
			exitDoor.update();
		}

		if (exitDoor.state == 1) {
			// exitDoor is always built with kind 5, so this fills the same slot it checks.
			if (pu2[5] == null) {
				try {
					pu2[exitDoor.kind] = Image.createImage("/images/property5.png");
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			exitDoor.paint(g);
		}

		// coffins

		for (int i = 0; i < coffins.length; i++) {
			if ((coffins[i].x > -64) && (coffins[i].x < 192)) {
				coffins[i].update();

				if (coffins[i].cooling) {
					if (pu2[1] == null) {
						try {
							pu2[1] = Image.createImage("/images/property1.png");
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}

					// The inside is painted before its coffin, so the sliding lid appears on top.
					coffinInsides[i].paint(g);
				}

				coffins[i].paint(g);
			}
		}

		// treasures

		for (int i = 0; i < treasures.length; i++) {
			// A treasure's image is loaded only when its state is 1, using the kind from the third
			// column of the levelConfig table.
			if ((treasures[i].x > -16) && (treasures[i].x < 144)) {
				treasures[i].update();
				if (treasures[i].state == 1) {
					if (pu2[treasures[i].kind] == null) {
						try {
							pu2[treasures[i].kind] = Image.createImage("/images/property" + treasures[i].kind + ".png");
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}

					treasures[i].paint(g);
				}
			}
		}

		// power up

		if (pu != null) {
			if (pu.state == 3) {
				pu = null;
				pu2[6] = null;
				System.gc();
			} else {
				pu.update();
				// On the frame the power-up image is loaded, nothing is drawn; pu.paint runs from
				// the next frame on.
				if (pu2[6] == null) {
					try {
						pu2[6] = Image.createImage("/images/property6.png");
					} catch (final Exception e) {
						e.printStackTrace();
					}
				} else {
					pu.paint(g);
				}
			}
		}
	}

	/*
	 * THE MAIN GAME LOOP
	 */
	private void play(Graphics g) {

		// block + player object update

		for (int i = 0; i < blocks.length; i++) {
			// Blocks advance in a wider window than the one drawObjects paints them in.
			if ((blocks[i].x > -128) && (blocks[i].x < 256)) {
				blocks[i].advance();
			}
		}

		// Player state is prepared before anything is drawn, and the player is painted after all
		// objects and enemies so it appears on top of them.
		player.prepare();

		// draw background first

		background.paint(g);

		// draw triggered objects/enemies/blocks

		player.update();
		drawObjects(g);
		drawEnemies(g);
		flyingEnemies(g);

		player.paint(g);

		// hud

		if (!fading) {
			drawHud(g);
		}


		System.gc();
	}

	/*
	 * ALL THE CAMERA MOVEMENTS WORK BY SCROLLING
	 * THE BACKGROUND INSTEAD
	 */
	void scroll(int dirX, int dirY) {
		// The world moves opposite to the camera, so a camera move right is passed here as a
		// negative dirX.
		background.offsetX += dirX;
		background.offsetY += dirY;

		for (int i = 0; i < enemies.length; i++) {
			enemies[i].translate(dirX, dirY);
		}

		for (int i = 0; i < flyers.length; i++) {
			flyers[i].translate(dirX, dirY);
		}

		// coffins and coffinInsides are built pair by pair with the same index, so both arrays
		// always have the same length. Every object array built by levelConfig must be shifted
		// here, or it drifts against the background.
		for (int i = 0; i < coffins.length; i++) {
			coffins[i].translate(dirX, dirY);
			coffinInsides[i].translate(dirX, dirY);
		}

		for (int i = 0; i < treasures.length; i++) {
			treasures[i].translate(dirX, dirY);
		}

		exitDoor.translate(dirX, dirY);

		for (int i = 0; i < blocks.length; i++) {
			blocks[i].translate(dirX, dirY);
		}

		for (int i = 0; i < rocks.length; i++) {
			rocks[i].translate(dirX, dirY);
		}

		for (int i = 0; i < flames.length; i++) {
			flames[i].translate(dirX, dirY);
		}

		if (pu != null) {
			pu.translate(dirX, dirY);
		}
	}

	// randomly drops a power up at x, y
	void spawnPowerUp(int kind, int x, int y) {
		// randomRange can return negatives, so abs maps it to 0 to 13. A drop happens 2 times in
		// 14 when kind is 0 and 4 times in 14 when it is 2; any other kind never drops. A new
		// drop replaces an uncollected one, so at most one power-up exists.
		int i = Math.abs(randomRange(14, 0));

		// The Trap is built as active with cooling set and both timestamps set to the current
		// time.
		if ((i < 2 && kind == 0) || (i < 4 && kind == 2)) {
			pu = null;
			pu = new Trap(this, x, y, (byte) 6, (byte) 0);
			pu.cooling = true;
			pu.now = System.currentTimeMillis();
			pu.lastHitTime = pu.now;
			pu.state = 1;
		}
	}

	// loading bar
	private void loading(Graphics g) {
		g.setColor(0xffffff);
		g.drawRect(23, 90, 81, 7);
		g.fillRect(22, 91, 1, 6);
		g.fillRect(105, 91, 1, 6);
		g.fillRect(21, 92, 1, 4);
		g.fillRect(106, 92, 1, 4);
		g.setColor(0xf1c97f);
		// Eight pixels per step: option reaches 10 after step 9, giving an 80-pixel fill inside
		// the 81-wide frame.
		g.fillRect(24, 91, option * 8, 6);

		// option is 0 on entry from the menu. The first three frames push it to 3, and loadGame
		// does nothing for 1 and 2. So frame 3 runs step 3, frame 4 runs step 4, and so on, and
		// frame 9 finishes at option 10.
		if (cycle < 3) {
			option++;
		}

		cycle++;
		loadGame();
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("\u52a0\u8f7d", 23, 71, 0x10 | 0x04);

		// With k = (option + 1) % 4, k dots are drawn, so the trail cycles through 0, 1, 2 and 3
		// dots.
		if (((option + 1) % 4) != 0) {
			g.drawString(".", 50, 71, 0x10 | 0x04);
		}

		if (((option + 1) % 4 != 0) && ((option + 1) % 4 != 1)) {
			g.drawString(".", 55, 71, 0x10 | 0x04);
		}

		if ((option + 1) % 4 == 3) {
			g.drawString(".", 61, 71, 0x10 | 0x04);
		}

		// Play starts on the twentieth frame. Score, lives and the player counter reset here, and
		// option goes back to 0 so the menu cursor starts at the first entry.
		if (cycle > 19) {
			cycle = 0;
			option = 0;
			score = 0;
			Player.lives = 3;
			Player.counter = 0;
			state = 1;
			started = true;
			System.gc();
		}
	}

	// display splash image
	private void logo(Graphics g) {

		if (screenImage != null) {
			g.drawImage(screenImage, 0, 0, 0x10 | 0x04);
		}

		cycle++;

		// The splash shows for 15 frames, and then its image is freed.
		if (cycle > 14) {
			cycle = 0;
			state = 0;
			screenImage = null;
			System.gc();
		}
	}

	private void menu(Graphics x) {

		if (menuSprites == null) {
			menuSprites = new Image[8];

			try {
				for (int i = 0; i < menuSprites.length; i++) {
					menuSprites[i] = Image.createImage("/images/playmenu" + i + ".png");
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		// grid type background

		x.setColor(0x000000);
		x.fillRect(0, 0, w, h);

		x.setColor(0xf1c97f);

		// Draws a dot at every odd row and even column in a 78x77 area from (27, 28).
		for (int i = 0; i < 77; i++) {
			for (int j = 0; j < 78; j++) {
				if ((i % 2 == 1) && (j % 2 == 0)) {
					x.drawLine(27 + j, 28 + i, 27 + j, 28 + i);
				}
			}
		}

		// fading is true on the main menu and false on the in-game menu, so the entry at y 44 uses
		// a different sprite in each.
		if (!fading) {
			x.drawImage(menuSprites[7], 43, 44, 0x10 | 0x04);
		} else {
			x.drawImage(menuSprites[3], 43, 44, 0x10 | 0x04);
		}

		x.drawImage(menuSprites[0], 21, 18, 0x10 | 0x04);
		x.drawImage(menuSprites[1], 26, 10, 0x10 | 0x04);
		x.drawImage(menuSprites[2], 27, 26, 0x10 | 0x04);
		x.drawImage(menuSprites[4], 43, 64, 0x10 | 0x04);
		x.drawImage(menuSprites[5], 43, 84, 0x10 | 0x04);
		// The cursor steps 20 pixels per option, in line with the entries at y 44, 64 and 84.
		x.drawImage(menuSprites[6], 30, 44 + (option * 20), 0x10 | 0x04);

		// sound indicator

		if (sfx) {
			x.setColor(0xFF0000);
		} else {
			x.setColor(0x00FF00);
		}

		x.fillRect(6, 119, 3, 3);

		if (!sfx) {
			x.setColor(0xFF0000);
		} else {
			x.setColor(0x00FF00);
		}

		x.drawArc(-12, 104, 32, 32, -20, 40);
		x.drawArc(-12, 106, 28, 28, -18, 36);
		x.drawArc(-12, 108, 24, 24, -10, 20);

		refresh = false;
	}

	// closing frame before the game over screen
	private void iris(Graphics g) {
		g.setColor(0x000000);
		cycle += 2;
		// Black borders grow 2 pixels per frame from all four edges. After 33 frames cycle reaches
		// 66, and the game-over screen takes over.
		if (cycle < 66) {

			g.fillRect(0, 0, w, cycle);
			g.fillRect(0, 0, cycle, h);
			g.fillRect(w - cycle, 0, cycle, h);
			g.fillRect(0, h - cycle, w, cycle);

		} else {
			cycle = 0;
			state = 5;
		}
	}

	// whoosh animation between menu and play
	private void hWipe(Graphics g) {
		g.setColor(0x000000);
		cycle += 3;
		// Two black panels shrink from the centre toward the edges, 3 pixels per frame. On a
		// 128-wide screen this ends after 22 frames, when cycle reaches 66, and clearing fading
		// then turns on the HUD and the menu key.
		if (cycle < (w / 2) + 1) {

			g.fillRect(0, 0, (w / 2) - cycle, h);
			g.fillRect(w / 2 + cycle, 0, (w / 2) - cycle, h);
		} else {
			fading = false;
			cycle = 0;
		}
	}

	private void manual(Graphics g) {
		// help screen

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xf1c97f);
		g.drawString(" \u65b9\u5411\u4e0a|\u4e0b \u6570\u503c\u952e2|8", 6, 9, 0x10 | 0x04);
		g.drawString(" \u65b9\u5411\u5de6|\u53f3 \u6570\u503c\u952e4|6", 6, 25, 0x10 | 0x04);
		g.drawString(" \u653b\u51fb|\u524d\u8df3 \u6570\u503c\u952e3|1", 6, 41, 0x10 | 0x04);
		g.drawString(" \u58f0\u97f3\u5f00\u5173  * \u53f7\u952e", 6, 57, 0x10 | 0x04);
		g.drawString(" \u6682\u505c  # \u53f7\u952e", 6, 73, 0x10 | 0x04);
		g.drawString(" \u786e\u8ba4  \u5de6\u8f6f\u952e", 6, 89, 0x10 | 0x04);
		g.drawString(" \u83dc\u5355  \u53f3\u8f6f\u952e", 6, 105, 0x10 | 0x04);

		refresh = false;
	}

	private void gameOver(Graphics g) {
		// game over screen
		if (screenImage == null) {
			// screenImage was freed after the splash, so this loads the game-over picture into the
			// same field; keyPressed frees it again when leaving.
			try {
				screenImage = Image.createImage("/images/over.png");
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xFFFFFF);
		g.drawImage(screenImage, 40, 53, 0x10 | 0x04);
	}

	void transit(Graphics g) {
		// level transition
		g.setColor(0x000000);
		cycle += 2;
		// Black squares grow from the four corners 2 pixels per frame, covering the screen over 33
		// frames before the next level is set up.
		if (cycle < 66) {

			g.fillRect(0, 0, cycle, cycle);
			g.fillRect(0, h - cycle, cycle, cycle);
			g.fillRect(w - cycle, 0, cycle, cycle);
			g.fillRect(w - cycle, h - cycle, cycle, cycle);

		} else {
			cycle = 0;
			option = 0;
			playSound(4);

			if (level < 3) {
				// Remaining time becomes bonus points: 2 minutes 30 seconds gives (120 + 30) × 5 =
				// 750.
				player.addScore((minutes * 60 + seconds) * 5);
				state = 1;
				level++;

				cycle = 0;
				background.load(level, 0, 0);

				// Must match the start table in loadGame, so a level reached here starts where it
				// would from the loading screen.
				final int start[][] = {
						{64, 82},
						{80, 66},
						{80, 66},
						{80, 66}
				};

				player.place(start[level][0], start[level][1], 1);
				levelConfig(level);
				if (menuSprites != null) {
					menuSprites = null;
				}
				System.gc();

			} else {
				// After the last level (index 3) the game ends through the iris and game-over
				// screens.
				cycle = 0;
				state = 3;
			}
		}
	}

	void pauseScreen(Graphics g) {
		g.setColor(0xf1c97f);
		// Dotted bands, every third pixel, over rows 0 to 38 and 90 to 128, leaving the middle
		// band clear for the text.
		for (int i = 0; i < 39; i++) {
			for (int j = 0; j < 129; j++) {
				if ((i % 3 == 1) && (j % 3 == 0)) {
					g.drawLine(j, i, j, i);
				}
			}
		}

		for (int i = 90; i < 129; i++) {
			for (int j = 0; j < 129; j++) {
				if ((i % 3 == 1) && (j % 3 == 0)) {
					g.drawLine(j, i, j, i);
				}
			}
		}

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("\u6682 # \u505c", 48, 64, 0x10 | 0x04);

		refresh = false;
	}

	public void paint(Graphics g) {
		// The clip is reset each frame, because drawRegion and the screens below change it.
		g.setClip(0, 0, w, h);

		switch (state) {

		case -2:
			clear(g, 0x000000);
			loading(g);
			break;

		case -1:
			// splash screen

			clear(g, 0x000000);
			logo(g);
			break;

		case 0:
			// menu screen
			menu(g);
			break;

		case 1:
			// game screen
			clear(g, 0x00ff00);
			play(g);

			if (fading) {
				hWipe(g);
			}

			break;

		case 2:
			menu(g);
			break;

		case 3:
			iris(g);
			break;

		case 4:
			clear(g, 0x000000);
			manual(g);
			break;

		case 5:
			clear(g, 0x000000);
			gameOver(g);
			break;

		case 6:
			transit(g);
			break;

		case 7:
			pauseScreen(g);
			break;

		default:
			break;
		}

		System.gc();
	}

	public static void playSound(int id) {

		// With sound off nothing is built or played.
		if (!sfx) {
			return;
		}

		try {
			switch (id) {
			case 0:
				{
					// Each case builds its own data array and plays it through the Nokia Sound
					// class; ids other than 0 to 4 play nothing.
					byte b[] = {
							0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x17, 0x18,
							(byte) 0x55, (byte) 0xa4, 0x28, 0x55, (byte) 0xa4, 0x18, 0x45, (byte) 0x84,
							0x18, 0x42, (byte) 0x84, 0x28, (byte) 0x83, 0x08, 0x00
					};

					Sound sound;
					sound = new Sound(b, 1);
					sound.init(b, 1);
					sound.play(1);

					sound = null;
					break;
				}
			case 1:
				{
					byte b[] = {
							0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x09, 0x18,
							(byte) 0x82, 0x34, 0x23, 0x40, 0x00
					};

					Sound sound;
					sound = new Sound(b, 1);
					sound.init(b, 1);
					sound.play(1);

					sound = null;
					break;
				}
			case 2:
				{
					byte b[] = {
							0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x0D, 0x18,
							(byte) 0x82, 0x34, 0x31, 0x44, (byte) 0x91, (byte) 0xA0, 0x00
					};

					Sound sound;
					sound = new Sound(b, 1);
					sound.init(b, 1);
					sound.play(1);

					sound = null;
					break;
				}
			case 3:
				{
					byte b[] = {
							0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x0B, 0x18,
							(byte) 0x82, 0x30, 0x49, 0x18, 0x00, 0x00
					};

					Sound sound;
					sound = new Sound(b, 1);
					sound.init(b, 1);
					sound.play(1);

					sound = null;
					break;
				}
			case 4:
				{
					byte b[] = {
							0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x19, 0x18,
							(byte) 0x82, (byte) 0xAC, 0x31, 0x03, 0x10, 0x34, (byte) 0xC3, (byte) 0x90,
							0x49, 0x16, 0x10, (byte) 0xA2, 0x08, (byte) 0xA0, 0x00
					};

					Sound sound;
					sound = new Sound(b, 1);
					sound.init(b, 1);
					sound.play(1);

					sound = null;
					break;
				}

			default:
				break;
			}
			// Any failure in building or playing a sound is caught below and ignored, so a sound
			// can never interrupt the caller.
			System.gc();

		} catch (final Exception e) {

		}

	}

	public void keyPressed(int btn) {

		switch (state) {
		case 0:
			refresh = true;
			switch (btn) {
			case -1:
			case '2':
				// Adding 2 mod 3 moves up with wrap-around: 0 goes to 2, 2 to 1, 1 to 0.
				option = (option + 2) % 3;
				break;
			case -2:
			case '8':
				option = (option + 1) % 3;
				break;
			case -6:
			case '5':
				if (option == 0) {
					// option is 0 here, which is the value loading needs to begin its count from
					// step 0.
					state = -2;
					cycle = 0;
					level = 0;
					System.gc();
					playSound(0);

				} else if (option == 1) {
					// Help returns to the main menu because fading is still true at this point.
					state = 4;

				} else if (option == 2) {
					pause = true;
				}

				break;
			case '*':
				if (sfx) {
					sfx = false;
				} else {
					sfx = true;
				}

				break;
			default:
				break;
			}

			break;

		case 1:
			switch (btn) {
			case '*':
				if (sfx) {
					sfx = false;
				} else {
					sfx = true;
				}

				break;
			// The game is frozen on the pause screen until '#' is pressed again.
			case '#':
				state = 7;
				break;
			case -7:
				// The in-game menu can only be opened after the opening wipe has finished.
				if (!fading) {
					option = 0;
					state = 2;
				}
				break;
			case -1:
			case '2':
				player.moveUp();
				break;
			case -3:
			case '4':
				player.moveLeft();
				break;
			case -4:
			case '6':
				player.moveRight();
				break;
			case -2:
			case '8':
				player.moveDown();
				break;
			case '3':
				player.attack();
				break;
			case '1':
				player.jump();
				break;
			default:
				break;
			}

			break;

		case 2:
			refresh = true;
			switch (btn) {
			case -1:
			case '2':
				option = (option + 2) % 3;
				break;
			case -2:
			case '8':
				option = (option + 1) % 3;
				break;
			case -6:
			case '5':
				if (option == 0) {
					// Resumes play without reloading anything.
					state = 1;
					menuSprites = null;
					System.gc();

				} else if (option == 1) {
					state = 4;
					menuSprites = null;
					System.gc();

				} else if (option == 2) {
					pause = true;
				}

				break;
			default:
				break;
			}

			break;

		case 4:
			refresh = true;
			if (btn == -6 || btn == '5') {
				// fading tells where help was opened from: true on the main menu, false during
				// play.
				if (fading) {
					state = 0;

				} else {
					state = 1;
				}

			}

			break;

		case 5:
			if (btn == -6 || btn == '5') {
				screenImage = null;
				System.gc();
				// fading is set back to true so the main menu shows its own entry and the next
				// game opens with the wipe.
				fading = true;
				state = 0;
			}

			break;

		case 7:
			if (btn == '#') {
				refresh = true;
				state = 1;
			}

			break;

		default:
			break;
		}

	}

	public void keyReleased(int btn) {

		if (state == 1) {
			// Releasing a key stops only the axis the current action moves on. Actions 0 and 1
			// also leave the moving state, and action 6 keeps moveState as it is.
			if (player.moveState == 1) {

				if (player.action == 6) {
					Player.speedX = 0;

				} else if (player.action == 0 || player.action == 1) {
					Player.speedX = 0;
					player.moveState = 0;

				} else if (player.action == 2 || player.action == 3) {
					Player.speedY = 0;

				}

			}

		}

	}

}
