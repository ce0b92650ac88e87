/*
 * Drives the level editor through its canvas, keys and buttons, then checks several results: the
 * grid it edits, the faults that Test reports, the game that Test starts, and the encrypted text
 * and level files that the editor reads and writes. Each test gets a new page holding both the
 * game and the editor. The canvas takes mouse presses in its own pixels, and key presses go
 * straight to keyPressed on the AWT event thread.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EditorTest {
	PageDriver p;
	editor ed;
	EditCanvas c;

	@Before
	public void open(){
		p = new PageDriver("editor");
		ed = p.editor;
		c = ed.myCanvas;
	}

	@After
	public void close(){
		p.close();
	}

	void pressAt(int x, int y){
		PageDriver.mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
	}

	// Presses the middle of palette piece i.
	void pick(int i){
		pressAt(EditCanvas.PIECEIMAGE_X + EditCanvas.PIECE_X[i] + EditCanvas.PIECE_W[i] / 2, EditCanvas.PIECEIMAGE_Y + EditCanvas.PIECE_Y[i] + EditCanvas.PIECE_H[i] / 2);
	}

	void key(int code){
		// Calls keyPressed directly instead of dispatching the event, and does it on the event
		// thread, where the canvas takes its input.
		PageDriver.onEventThread(() -> c.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	// Puts level 1 on the canvas through Import.
	String importLevelOne() throws Exception{
		String level = new String(getClass().getResourceAsStream("/level1.txt").readAllBytes());
		// Import expects encrypted text, so the plain level1.txt resource is encrypted with the
		// canvas's own encryptString; the plain text is returned for later comparison.
		ed.infoArea.setText(c.encryptString(level));
		PageDriver.press(ed.importB);
		return level;
	}

	static int[][] copy(int[][] a){
		int[][] b = new int[a.length][];
		// Copies each row so the snapshot keeps its values whatever the later Clear and Import
		// steps do to groundArray.
		for (int i = 0; i < a.length; i++) b[i] = a[i].clone();
		return b;
	}

	@Test
	public void editingWithMouseAndKeys(){
		pick(1);
		assertEquals(1, c.groundType);
		pick(5);
		assertEquals(5, c.selectedPiece);
		// Map cells are 45 by 30 canvas pixels, so the offsets 2*45+20 = 110 and 3*30+10 = 100
		// fall in column 2, row 3.
		pressAt(EditCanvas.MAP_X + 2 * 45 + 20, EditCanvas.MAP_Y + 3 * 30 + 10);
		assertEquals(2, c.cursorX);
		assertEquals(3, c.cursorY);
		// Right, down and left move the cursor from (2,3) to (3,3), then (3,4), then (2,4);
		// groundArray is indexed by row first, so the piece lands in groundArray[4][2].
		key(KeyEvent.VK_RIGHT);
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_LEFT);
		key(KeyEvent.VK_SPACE);
		assertEquals(5, c.groundArray[4][2]);
		pick(EditCanvas.CART);
		key(KeyEvent.VK_SPACE);
		key(KeyEvent.VK_3);
		// A cell keeps the ground piece in its low byte and the cart in the next byte; after key 3
		// the byte above holds 2, which gives 5 + CART*256 + 131072.
		assertEquals(5 + EditCanvas.CART * 256 + 2 * 65536, c.groundArray[4][2]);
		pick(EditCanvas.HOLE);
		key(KeyEvent.VK_UP);
		key(KeyEvent.VK_SPACE);
		// The hole at (2,3) leaves only the hole's value in the cell, with no ground piece or
		// other bits.
		assertEquals(EditCanvas.HOLE, c.groundArray[3][2]);
		pick(EditCanvas.DECO_BASE + 2);
		// Two picks of the same decoration give a count of 2 in decos.
		pick(EditCanvas.DECO_BASE + 2);
		assertEquals(2, c.decos[2]);
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_DELETE);
		// Delete at (2,4) empties the whole cell, clearing the cart and the ground piece together.
		assertEquals(0, c.groundArray[4][2]);
	}

	@Test
	public void clearEmptiesTheGridAndTheDecorationCounts() throws Exception{
		importLevelOne();
		PageDriver.press(ed.clearB);
		for (int[] row : c.groundArray) assertArrayEquals(new int[10], row);
		assertArrayEquals(new int[8], c.decos);
	}

	@Test
	public void testShowsTheFaultsInRed(){
		// timeF holds the max time and bestF the great time, so 6 against 16 breaks the rule named
		// in the first message.
		ed.timeF.setText("6");
		ed.bestF.setText("16");
		PageDriver.press(ed.testB);
		// On an empty grid every missing part is listed, one to a line, after the time fault.
		assertEquals("Times must be positive and the max time must be the higher number\nCart missing\nBags missing\nNo hole\nNo ground decorations\n", ed.infoArea.getText());
		assertEquals(Color.red, ed.infoArea.getForeground());
		ed.timeF.setText("x");
		PageDriver.press(ed.testB);
		// Time text that cannot be parsed gives its own first message in place of the time rule.
		assertTrue(ed.infoArea.getText().startsWith("Incorrect time format\n"));
		// A failed Test starts no game, so the game stays at its menu.
		assertEquals(p.game.MENU_MODE, p.game.mode);
	}

	@Test
	public void testPlaysTheLevelAsLevelZeroAndAGreatResultComesBackEncrypted() throws Exception{
		rails g = p.game;
		// Shortens the game's tick so the level finishes quickly.
		g.SLEEP_TIME_GAME = 10;
		String level = importLevelOne();
		PageDriver.press(ed.testB);
		PageDriver.waitFor(() -> g.mode == g.GAME_MODE);
		// The editor's level plays as level 0, with the imported text as its data.
		assertEquals(0, g.level);
		assertEquals(level, g.levelDataString);
		p.slide(4, 5, 1);
		PageDriver.waitFor(() -> g.mode == g.GAME_OVER_MODE);
		assertEquals(g.TEXT_GREAT, g.endSignText);
		// After a great result the info area holds the level encrypted again; it decrypts to the
		// imported text without its surrounding whitespace.
		assertEquals(level.trim(), c.decryptString(ed.infoArea.getText()));
		assertEquals(Color.black, ed.infoArea.getForeground());
	}

	@Test
	public void importRestoresTheLevelAndRefusesOtherText() throws Exception{
		importLevelOne();
		int[][] grid = copy(c.groundArray);
		// Builds the encrypted text of the level now on the canvas, with the times 16 and 6.
		String text = c.encryptString(c.createLevelString("0", "16", "6"));
		PageDriver.press(ed.clearB);
		// Emptying timeF shows that Import fills both time fields from the text.
		ed.timeF.setText("");
		ed.infoArea.setText(text);
		PageDriver.press(ed.importB);
		assertArrayEquals(grid, c.groundArray);
		assertArrayEquals(new int[] { 3, 2, 0, 0, 0, 0, 0, 0 }, c.decos);
		assertEquals("16", ed.timeF.getText());
		assertEquals("6", ed.bestF.getText());
		ed.infoArea.setText("not a level");
		PageDriver.press(ed.importB);
		assertEquals("Incorrect level format", ed.infoArea.getText());
		assertEquals(Color.red, ed.infoArea.getForeground());
	}

	@Test
	public void sparaThenLaddaBringsTheLevelBackFromItsFile() throws Exception{
		String level = importLevelOne();
		int[][] grid = copy(c.groundArray);
		ed.levelF.setText("77");
		PageDriver.press(ed.saveB);
		// Save writes the plain level text to a file named after levelF in the working directory,
		// here level77.txt.
		assertEquals(level, new String(Files.readAllBytes(Paths.get("level77.txt"))));
		PageDriver.press(ed.clearB);
		ed.timeF.setText("");
		ed.bestF.setText("");
		// Load reads that file back by the number in levelF and restores the grid and both times.
		PageDriver.press(ed.loadB);
		assertArrayEquals(grid, c.groundArray);
		assertEquals("16", ed.timeF.getText());
		assertEquals("6", ed.bestF.getText());
	}
}
