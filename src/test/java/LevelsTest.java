/*
 * Plays the sixteen built-in levels through the menu and mouse drags. It checks level select,
 * loading, sliding blocks, cart moves, game over, ratings and stored results. Each page writes its
 * cookie file anew, so the cookies given decide which levels are open. Most tests shorten the game
 * tick.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class LevelsTest {
	// One way through each level: the blocks to slide, "x,y,direction".
	static final String[][] SOLUTIONS = {
		{ "4,5,1" }, { "2,4,1" }, { "3,5,1", "6,3,2" }, { "4,4,2", "4,3,2" },
		{ "6,1,2" }, { "5,5,1" }, { "4,2,1", "4,9,1" }, { "4,5,4", "4,4,2", "4,3,2" },
		{ "3,3,3", "3,2,2" }, { "5,5,1", "5,4,1" }, { "1,4,4" }, { "4,5,4", "3,5,4" },
		{ "6,4,3", "7,4,3", "8,4,3", "9,4,3" }, { "5,6,2", "4,6,4" }, { "7,3,4", "7,2,2", "4,4,1" }, { "6,4,4", "5,4,4", "4,9,1" },
	};
	/**
	 * One digit per level: 0 opens all sixteen as unrated, while a '-' in the stored cookie, as in
	 * "30--------------", leaves a level locked with result -1.
	 */
	static final String ALL_OPEN = "railsCookie=0000000000000000";

	PageDriver p;
	rails g;

	@After
	public void close(){
		p.close();
	}

	// Opens the game page with these cookies and plays at the quickest tick.
	void open(String cookies){
		p = new PageDriver("", cookies);
		g = p.game;
		g.SLEEP_TIME_GAME = 10;
	}

	void playLevelOneUntilTheEnd(){
		p.play(1);
		// With one tick left the time runs out at once, ending the game without a finish.
		g.timeLeft = 1;
		PageDriver.waitFor(() -> g.mode == g.GAME_OVER_MODE);
	}

	@Test
	public void levelSelectStartsOnlyOpenLevelsAndBackReturnsToTheMenu() throws Exception{
		open("");
		p.click(PageDriver.MENU_X, PageDriver.MENU_Y[0]);
		PageDriver.waitFor(() -> g.mode == g.LEVEL_MODE);
		// Level buttons lie 210 game pixels apart, in rows 172 apart, starting at (197,110); with
		// no cookies, level 2 stays locked.
		p.click(407, 110);  // Level 2, locked.
		// Gives the click time to act before checking that nothing started.
		Thread.sleep(300);
		assertEquals(g.LEVEL_MODE, g.mode);
		p.click(46, 704);  // Back.
		PageDriver.waitFor(() -> g.mode == g.MENU_MODE);
	}

	@Test
	public void levelOneLoadsAndItsCartsWaitForTheSetupTicks(){
		open("");
		p.click(PageDriver.MENU_X, PageDriver.MENU_Y[0]);
		PageDriver.waitFor(() -> g.mode == g.LEVEL_MODE);
		p.click(197, 110);
		PageDriver.waitFor(() -> g.mode == g.GAME_SETUP_MODE);
		assertEquals(1, g.level);
		assertEquals(0, g.natureType);
		assertEquals(1, g.numCarts);
		assertEquals(1, g.numBags);
		assertEquals(g.GROUND_HOLE, g.groundMap[5][5]);
		assertEquals(16 * 22, g.maxTime);
		assertEquals(15, g.objs[0].pathCounter);
		PageDriver.waitFor(() -> g.mode == g.GAME_MODE);
		// Game mode begins only after the setup ticks have run.
		assertTrue(g.counter >= g.INITIAL_WAIT_TICKS);
	}

	@Test
	public void dragSlidesABlockIntoTheHoleWithWhatStandsOnIt(){
		open(ALL_OPEN);
		p.play(6);
		GameObject bag = g.objs[1];
		assertEquals(g.OBJECT_TYPE_BAG, bag.objType);
		double y = bag.posY;
		p.slide(5, 5, 1);
		// The slide is over once moveDir is back at 0.
		PageDriver.waitFor(() -> g.moveDir == 0);
		assertEquals(5, bag.blockY);
		// The bag moves 60 game pixels with the block, which is one cell's height.
		assertEquals(y + 60, bag.posY, 0.001);
		assertEquals(g.GROUND_MOBILE + g.CONTENT_RAIL, g.groundMap[5][6]);
		assertEquals(g.GROUND_HOLE, g.groundMap[6][6]);
		for (int i = 0; i < 12; i++){
			// The drawing map and the cart map must end up in step with the ground map.
			assertArrayEquals(g.groundMap[i], g.drawMap[i]);
			assertArrayEquals(g.groundMap[i], g.cartMap[i]);
		}
	}

	@Test
	public void finishingLevelOneRatesItOpensLevelTwoAndStoresTheResults() throws Exception{
		open("");
		p.play(1);
		p.slide(4, 5, 1);
		PageDriver.waitFor(() -> g.mode == g.GAME_OVER_MODE);
		assertEquals(g.TEXT_GREAT, g.endSignText);
		// Level 1 is rated 3 for a great result, and level 2 opens with 0.
		assertEquals(3, g.levelResults[0]);
		assertEquals(0, g.levelResults[1]);
		// The cookie keeps one character per level in level order.
		assertEquals("railsCookie=30--------------\n", PageDriver.cookies());
	}

	@Test
	public void resultsFollowTheTimeLeftAndOnlyRise(){
		open("");
		playLevelOneUntilTheEnd();
		// Level 1's great time is 6*22 = 132 ticks, so 66 ticks left rates good and 65 rates only
		// OK.
		g.timeLeft = g.greatTime / 2;
		g.levelFinished();
		assertEquals(g.TEXT_GOOD, g.result);
		assertEquals(2, g.levelResults[0]);
		g.timeLeft = g.greatTime / 2 - 1;
		g.levelFinished();
		assertEquals(g.TEXT_OK, g.result);
		// A lower rating never replaces a higher stored one.
		assertEquals(2, g.levelResults[0]);
	}

	@Test
	public void aSlideLeftUnfinishedWhenTheTimeRunsOutDoesNotGoOnInTheNextGame(){
		p = new PageDriver("");
		g = p.game;
		p.play(1);
		p.slide(4, 5, 1);
		g.timeLeft = 1;
		PageDriver.waitFor(() -> g.mode == g.GAME_OVER_MODE);
		// The game ends while the slide is still under way.
		assertTrue(g.moveDir > 0);
		p.click(PageDriver.AGAIN_X, PageDriver.END_Y);
		PageDriver.waitFor(() -> g.mode == g.GAME_MODE);
		PageDriver.waitFor(() -> g.counter > g.INITIAL_WAIT_TICKS + 10);
		// After Again, the new game has no slide running and its three maps agree.
		assertEquals(0, g.moveDir);
		for (int i = 0; i < 12; i++){
			assertArrayEquals(g.groundMap[i], g.drawMap[i]);
			assertArrayEquals(g.groundMap[i], g.cartMap[i]);
		}
	}

	@Test
	public void gameIsOverWhenTheLastCartFallsIntoAHole(){
		open("");
		p.play(1);
		// Waits until the cart has started to fall or is already gone.
		PageDriver.waitFor(() -> g.objs[0] == null || g.objs[0].fallLimit > 0);
		PageDriver.waitFor(() -> g.mode == g.GAME_OVER_MODE);
		assertEquals(0, g.numCarts);
		assertEquals(g.TEXT_GAME_OVER, g.endSignText);
		// Losing rates the level 0 and leaves level 2 locked.
		assertEquals(0, g.levelResults[0]);
		assertEquals(-1, g.levelResults[1]);
	}

	@Test
	public void gameIsOverWhenTheTimeRunsOut(){
		open("");
		playLevelOneUntilTheEnd();
		assertEquals(1, g.numCarts);
		assertEquals(g.TEXT_GAME_OVER, g.endSignText);
	}

	@Test
	public void endSignAndExitButtons(){
		open("");
		playLevelOneUntilTheEnd();
		// Forward is hidden while level 2 is locked.
		assertFalse(g.gameButtons[g.BUTTON_FORWARD].visible);
		// Clicking where the hidden Forward button would be leaves the game on level 1.
		p.click(PageDriver.FORWARD_X, PageDriver.END_Y);
		assertEquals(1, g.level);
		p.click(PageDriver.AGAIN_X, PageDriver.END_Y);
		// Again replays the same level.
		PageDriver.waitFor(() -> g.mode == g.GAME_MODE && g.level == 1);
		// Exit leaves a running game for the menu; End, below, does the same from the end sign.
		p.click(PageDriver.EXIT_X, PageDriver.EXIT_Y);
		PageDriver.waitFor(() -> g.mode == g.MENU_MODE);
		playLevelOneUntilTheEnd();
		p.click(PageDriver.END_X, PageDriver.END_Y);
		PageDriver.waitFor(() -> g.mode == g.MENU_MODE);
	}

	@Test
	public void cartTurnsOnACurvedRail(){
		open(ALL_OPEN);
		p.play(2);
		p.slide(2, 4, 1);
		GameObject cart = g.objs[0];
		// Rail 'f' takes a cart coming down along path 7 and sends it to the right.
		PageDriver.waitFor(() -> cart.pathNum == 7);
		assertEquals(2, cart.blockX);
		assertEquals(4, cart.blockY);
		PageDriver.waitFor(() -> cart.pathNum == 4);
		assertEquals(3, cart.blockX);
		assertEquals(4, cart.blockY);
	}

	@Test
	public void cartCrashesIntoAnObstacle(){
		open(ALL_OPEN);
		p.play(4);
		GameObject cart = g.objs[0];
		// The cart becomes an explosion when it hits the obstacle.
		PageDriver.waitFor(() -> cart.objType == g.OBJECT_TYPE_EXPLOSION);
		PageDriver.waitFor(() -> g.mode == g.GAME_OVER_MODE);
		assertEquals(0, g.numCarts);
	}

	@Test
	public void everyLevelCanBeFinishedOneAfterAnother(){
		open("");
		p.play(1);
		for (int n = 1; n <= 16; n++){
			for (String move : SOLUTIONS[n - 1]){
				String[] m = move.split(",");
				p.slide(Integer.parseInt(m[0]), Integer.parseInt(m[1]), Integer.parseInt(m[2]));
			}
			PageDriver.waitFor(() -> g.mode == g.GAME_OVER_MODE);
			assertEquals("level " + n, g.TEXT_GREAT, g.endSignText);
			// Each level plays with the nature type listed for it in LEVEL_TYPES.
			assertEquals("level " + n, g.LEVEL_TYPES[n - 1], g.natureType);
			if (n < 16){
				p.click(PageDriver.FORWARD_X, PageDriver.END_Y);
				// The lambda needs an effectively final copy of n.
				int next = n + 1;
				PageDriver.waitFor(() -> g.level == next && g.mode == g.GAME_MODE);
			}
		}
		// Every level ends rated 3.
		for (int r : g.levelResults) assertEquals(3, r);
	}
}
