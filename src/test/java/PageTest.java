/*
 * Opens the game page and checks the images and sounds it loads and the Help and Music menu
 * buttons. It also checks, through the cookie file, that level results stored by one page are read
 * by the next.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class PageTest {
	PageDriver p;

	@After
	public void close(){
		p.close();
	}

	@Test
	public void gamePageStartsAtTheMenuWithItsImagesAndSounds(){
		p = new PageDriver("");
		rails g = p.game;
		assertEquals(g.MENU_MODE, g.mode);
		assertNotNull(g.menuBackground);
		assertNotNull(g.railLogo);
		for (Object o : g.letters) assertNotNull(o);
		for (Object o : g.menuButtons) assertNotNull(o);
		for (Object o : g.levelSigns) assertNotNull(o);
		for (Object o : g.im_numbers) assertNotNull(o);
		for (Object o : g.soundEffects) assertNotNull(o);
	}

	@Test
	public void helpButtonAsksTheBrowserForTheHelpPage(){
		p = new PageDriver("");
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		// The page prints showDocument requests to standard output, so output is captured during
		// the click and restored even if the click fails.
		System.setOut(new PrintStream(shown, true));
		try{
			p.click(PageDriver.MENU_X, PageDriver.MENU_Y[1]);
		}
		finally{
			System.setOut(out);
		}
		assertEquals("showDocument http://help.example/rails/html/help.html _blank", shown.toString().trim());
		// Help changes nothing in the game, which stays at its menu.
		assertEquals(p.game.MENU_MODE, p.game.mode);
	}

	@Test
	public void musicButtonStartsAndStopsTheMenuSong(){
		p = new PageDriver("");
		// The Music button toggles, so a second click stops the sequencer.
		p.click(PageDriver.MENU_X, PageDriver.MENU_Y[2]);
		assertTrue(p.game.musicOn);
		assertTrue(p.game.menuSequencer.isRunning());
		p.click(PageDriver.MENU_X, PageDriver.MENU_Y[2]);
		assertFalse(p.game.musicOn);
		assertFalse(p.game.menuSequencer.isRunning());
	}

	@Test
	public void levelResultsStoredByOnePageAreReadByTheNext() throws Exception{
		// A cookie with no '=' stands beside the game's.
		p = new PageDriver("", "flag\nother=1");
		p.game.levelResults[0] = 2;
		p.game.levelResults[1] = 0;
		// Saving keeps the other cookies, including the one without '=', and adds the game's line
		// after them.
		p.game.saveLevelResults();
		p.close();
		assertEquals("flag\nother=1\nrailsCookie=20--------------\n", PageDriver.cookies());
		// Passing null keeps the stored file, so this page reads back results 2 and 0, and every
		// other level stays at -1, locked.
		p = new PageDriver("", null);
		assertArrayEquals(new int[] { 2, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, p.game.levelResults);
	}
}
