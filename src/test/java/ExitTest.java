/*
 * Ends the MIDlet from the main menu. After newGame restarts it, ends it again from the in-game
 * menu: -7 opens that menu, -1 wraps the cursor to the last entry and -6 selects.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The last entry of the main menu and of the in-game menu ends the MIDlet.
 */
public class ExitTest {

	@Test
	public void theLastMenuEntryEndsTheMidlet() throws Exception {
		Phone.start();
		GameCanvas.option = 2;
		Phone.press('5');
		Phone.until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof PharaohTreasure));

		Phone.newGame();
		Phone.press(-7);
		Phone.press(-1);
		Phone.press(-6);
		Phone.until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof PharaohTreasure));
	}
}
