/*
 * Opens a page as AppletPage's start does and drives the game as a user does: mouse events go
 * through the AWT event queue at the game's 1024x768 coordinates, halved as the applet shows them.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.function.BooleanSupplier;

class PageDriver {
	// Menu buttons: Play, Help and Music, inside their rotated hit boxes.
	static final int[] MENU_Y = { 404, 531, 654 };
	static final int MENU_X = 969;
	// End sign buttons End, Again and Forward, and the Exit button during play.
	static final int END_Y = 448, END_X = 423, AGAIN_X = 506, FORWARD_X = 589;
	static final int EXIT_X = 48, EXIT_Y = 725;
	static final int[] DX = { 0, 0, 0, -40, 40 }, DY = { 0, -40, 40, 0, 0 };

	static final Path COOKIES = Paths.get("cookies.txt");

	AppletPage page;
	rails game;
	editor editor;

	// Opens the page with no cookies stored.
	PageDriver(String kind){
		this(kind, "");
	}

	// Opens the page with these cookies stored, one a line; null keeps those stored before.
	PageDriver(String kind, String cookies){
		try{
			if (cookies != null) Files.write(COOKIES, cookies.getBytes());
		}
		catch (IOException e){
			throw new RuntimeException(e);
		}
		page = new AppletPage(kind);
		game = (rails)page.getApplet("railsApplet");
		editor = (editor)page.getApplet("editorApplet");
		waitFor(() -> game.mode == game.MENU_MODE);
	}

	static String cookies() throws IOException{
		return new String(Files.readAllBytes(COOKIES));
	}

	void close(){
		page.close();
	}

	// Runs r on the AWT event thread, where the applets get their input.
	static void onEventThread(Runnable r){
		try{
			EventQueue.invokeAndWait(r);
		}
		catch (Exception e){
			throw new RuntimeException(e);
		}
	}

	static void mouse(Component c, int id, int x, int y){
		onEventThread(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	// Presses one of the editor's buttons.
	static void press(Button b){
		onEventThread(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
	}

	// Presses at one point and releases at another, in game pixels.
	void drag(int x, int y, int x2, int y2){
		mouse(game, MouseEvent.MOUSE_PRESSED, x / 2, y / 2);
		mouse(game, MouseEvent.MOUSE_RELEASED, x2 / 2, y2 / 2);
	}

	void click(int x, int y){
		drag(x, y, x, y);
	}

	// Drags the block at level cell (cx, cy) in direction d (1 up, 2 down, 3 left, 4 right).
	void slide(int cx, int cy, int d){
		waitFor(() -> game.moveDir == 0);
		int x = 107 + 90 * cx, y = 168 + 60 * cy;
		drag(x, y, x + DX[d], y + DY[d]);
	}

	// From the menu, opens level n (1-16) and waits until its game starts.
	void play(int n){
		click(MENU_X, MENU_Y[0]);
		waitFor(() -> game.mode == game.LEVEL_MODE);
		// The same decorations every time.
		game.rnd = new Random(0);
		click(197 + 210 * ((n - 1) & 3), 110 + 172 * ((n - 1) / 4));
		waitFor(() -> game.mode == game.GAME_MODE);
	}

	static void waitFor(BooleanSupplier condition){
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()){
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try{
				Thread.sleep(5);
			}
			catch (InterruptedException e){}
		}
	}
}
