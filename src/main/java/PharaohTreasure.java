import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PharaohTreasure extends MIDlet implements Runnable {
	Display display = Display.getDisplay(this);
	static GameCanvas game;

	private static Thread gameThread;

	public PharaohTreasure() {
		game = new GameCanvas();
	}

	public void run() {
		try {
			// Repaints only while GameCanvas.refresh is set, at most once per 64 ms. Once
			// GameCanvas.pause becomes true the loop ends and the MIDlet shuts itself down.
			do {
				if (GameCanvas.refresh) {
					Thread.sleep(64);
					game.repaint();
					System.gc();
				}
			} while (!GameCanvas.pause);
			destroyApp(false);
			notifyDestroyed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}

	public void startApp() {
		display.setCurrent(game);
		gameThread = new Thread(this);
		gameThread.start();
	}
}
