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

	PageDriver p;

	@After
	public void close(){
		p.close();
	}

	@Test
	public void everyLevelCanBeFinishedOneAfterAnother(){
		p = new PageDriver("");
		p.game.SLEEP_TIME_GAME = 10;
		p.play(1);
		for (int n = 1; n <= 16; n++){
			for (String move : SOLUTIONS[n - 1]){
				String[] m = move.split(",");
				p.slide(Integer.parseInt(m[0]), Integer.parseInt(m[1]), Integer.parseInt(m[2]));
			}
			PageDriver.waitFor(() -> p.game.mode == p.game.GAME_OVER_MODE);
			System.out.println("level " + n + " result " + p.game.result + " endText " + p.game.endSignText + " timeLeft " + p.game.timeLeft + " nature " + p.game.natureType);
			assertEquals("level " + n, p.game.TEXT_GREAT, p.game.endSignText);
			if (n < 16){
				p.click(PageDriver.FORWARD_X, PageDriver.END_Y);
				int next = n + 1;
				PageDriver.waitFor(() -> p.game.level == next && p.game.mode == p.game.GAME_MODE);
			}
		}
		for (int r : p.game.levelResults) assertEquals(3, r);
	}
}
