/*
 * Starts games from level text and checks what the game builds from it: carts, bags, decorations,
 * times and the first slide. The test that goes through the editor imports the level there and
 * presses Test, while the other tests hand the text to the game directly.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

public class GameStartTest {
	PageDriver p;

	@After
	public void close(){
		p.close();
	}

	@Test
	public void levelWithNoObstaclesLoadsAndPlays(){
		p = new PageDriver("editor");
		rails g = p.game;
		g.SLEEP_TIME_GAME = 10;
		// Ten rows of ten cells come first, then the lines the game reads as nature type 2, a
		// cart, a bag, the decoration counts "1,3,2,2" (three of type 1, two of type 2) and the
		// times 16,6.
		String level = "..........\n..........\n..........\n..........\naaaa aaaaa\n....a.....\n..........\n..........\n..........\n..........\n"
			+ "2\n0,4,4\n7,4\n\n1,3,2,2\n16,6\n";
		p.editor.infoArea.setText(p.editor.myCanvas.encryptString(level));
		PageDriver.press(p.editor.importB);
		PageDriver.press(p.editor.testB);
		PageDriver.waitFor(() -> g.mode == g.GAME_SETUP_MODE);
		assertEquals(2, g.natureType);
		assertEquals(1, g.numCarts);
		assertEquals(1, g.objs[0].blockX);
		assertEquals(5, g.objs[0].blockY);
		assertEquals(g.OBJECT_TYPE_BAG, g.objs[1].objType);
		assertEquals(8, g.objs[1].blockX);
		assertNull(g.objs[2]);
		int[] decorations = new int[32];
		for (int[] row : g.groundMap)
			for (int v : row) if ((v & g.CONTENT_RAIL) == 0) decorations[g.getType(v)]++;
		assertEquals(3, decorations[1]);
		assertEquals(2, decorations[2]);
		// Times are read in units of 22 ticks, so a max time of 16 becomes 352.
		assertEquals(16 * 22, g.maxTime);
		assertEquals(6 * 22, g.greatTime);
		PageDriver.waitFor(() -> g.mode == g.GAME_MODE);
		p.slide(4, 5, 1);
		PageDriver.waitFor(() -> g.mode == g.GAME_OVER_MODE);
		assertEquals(g.TEXT_GREAT, g.endSignText);
	}

	@Test
	public void decorationsLandOnGroundAndBlocksButNotInHoles(){
		p = new PageDriver("");
		rails g = p.game;
		// A fixed seed places the decorations the same way on every run.
		g.rnd = new Random(0);
		g.setLevelNumberAndString(0, "..........\n" + "          \n".repeat(9) + "0\n\n\n\n1,9,2,9,3,9\n16,6\n");
		PageDriver.waitFor(() -> g.mode == g.GAME_SETUP_MODE);
		int decorations = 0;
		for (int[] row : g.cartMap)
			for (int v : row){
				// A hole cell carries nothing but the hole value.
				if (g.getBlock(v) == g.GROUND_HOLE) assertEquals(g.GROUND_HOLE, v);
				if (g.getType(v) > 0) decorations++;
			}
		// Nine each of types 1, 2 and 3 give 27 decorations.
		assertEquals(27, decorations);
	}

	@Test
	public void firstDragOfTheFirstGameSlidesTheBlock(){
		p = new PageDriver("");
		p.play(1);
		p.slide(4, 5, 1);
		assertEquals(1, p.game.moveDir);
		assertEquals(p.game.GROUND_MOBILE + p.game.CONTENT_RAIL, p.game.groundMap[5][5]);
	}
}
