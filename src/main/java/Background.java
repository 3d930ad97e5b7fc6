/*
 * Turns a level's text map into a grid of cell codes and draws its non-empty cells as tiles on a
 * 128 by 128 screen. load must run before paint, which reads cells. The tile images are created on
 * the first load only and are reused for later levels.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level map: cells[column][row] is 0 empty, 1 solid or 2 ladder, each cell 32 by 16 px, drawn
 * at offsetX, offsetY, which move with every object as the world scrolls.
 */
public class Background {

	int offsetX, offsetY;
	byte[][] cells;
	// images[1] is the solid tile, images[2] the ladder.
	Image[] images = new Image[3];

	/**
	 * Reads /maps/level<level + 1>.txt, a line per row and a character per cell: '#' solid, 'H'
	 * ladder, anything else empty.
	 */
	void load(int level, int ox, int oy) {
		offsetX = ox;
		offsetY = oy;
		try {
			if (images[1] == null) {
				for (int i = 1; i < images.length; i++)
					images[i] = Image.createImage("/images/tile" + i + ".png");
			}
			InputStream in = getClass().getResourceAsStream("/maps/level" + (level + 1) + ".txt");
			byte[] text = new byte[1024];
			int len = 0, n;
			while ((n = in.read(text, len, text.length - len)) > 0)
				len += n;
			in.close();
			int cols = 0, rows = 0;
			while (text[cols] != '\n')
				cols++;
			for (int i = 0; i < len; i++)
				if (text[i] == '\n')
					rows++;
			cells = new byte[cols][rows];
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					// Each line takes cols + 1 bytes with its newline: with 20 columns, row 3
					// column 5 is byte 3 * 21 + 5 = 68.
					byte ch = text[r * (cols + 1) + c];
					cells[c][r] = (byte) (ch == '#' ? 1 : ch == 'H' ? 2 : 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void paint(Graphics g) {
		// Only cells that reach the screen are visited: offsetX -100 starts at column 3, which
		// spans x -4 to 27, and columns from x 128 on are left out.
		for (int c = Math.max(0, -offsetX / 32); c < cells.length && c * 32 + offsetX < 128; c++) {
			for (int r = Math.max(0, -offsetY / 16); r < cells[c].length && r * 16 + offsetY < 128; r++) {
				if (cells[c][r] != 0)
					g.drawImage(images[cells[c][r]], c * 32 + offsetX, r * 16 + offsetY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
