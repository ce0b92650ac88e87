import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.Scanner;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class rails extends Applet implements Runnable, MouseListener
{
    // Random number generator.
    Random rnd;

    // Main working image buffers.
    Graphics backG, bufG;
	Image backBuffer, buffer;
    
    // Thread informations.    
    Thread runner;
    boolean running = true;
    long nextTime, SLEEP_TIME_MENU=40, SLEEP_TIME_GAME=60, sleepTime=SLEEP_TIME_MENU;
        
    // Program modes.
    int mode, prepareMode = -1;
    final int MENU_MODE = 1;
    final int LEVEL_MODE = 2;
    final int GAME_SETUP_MODE = 3;
    final int GAME_MODE = 4;
    final int GAME_OVER_MODE = 5;
	
	// Background.
	BufferedImage menuBackground;
	
	// Letters on the head screen.
	BufferedImage[] letters = new BufferedImage[7];
	String[] LETTERS_TO_LOAD = { "/letter_s.png", "/letter_h.png", "/letter_u.png", "/letter_f.png", "/letter_f.png", "/letter_l.png", "/letter_e.png" };
	
	// Big rail logo.
	BufferedImage railLogo;
	
    // Sound effects
    Clip[] soundEffects = new Clip[7];
    final String[] SOUND_NAMES = { "/chime.wav", "/click.wav", "/crash.wav", "/fanfare.wav", "/gong.wav", "/sad.wav", "/slide.wav" };
    final int SOUND_CHIME = 0;
    final int SOUND_CLICK = 1;
    final int SOUND_CRASH = 2;
    final int SOUND_FANFARE = 3;
    final int SOUND_GONG = 4;
    final int SOUND_SAD = 5;
    final int SOUND_SLIDE = 6;
    
    // Shuffling letters on menu screen.
    int counter, counter2 = 0;
    double[] letterXPos = new double[7];
    double[] letterYPos = new double[7];
    double[] letterAngles = new double[7];
    double[] letterXPosBase = new double[7];
    double[] letterYPosBase = new double[7];
    double[] letterAnglesBase = new double[7];
    int[] fromPos = new int[7];
    int[] toPos = new int[7];
    final int LETTER_PAUSE = 25;
    final int LETTER_ANIMATION_FRAMES = 20;
	
	// Menu buttons.
	BufferedImage[] menuButtons = new BufferedImage[7];
	final String[] MENU_BUTTON_NAMES = { "/playbutton.png", "/helpbutton.png", "/musicbutton.png", "/playbutton_pressed.png", "/helpbutton_pressed.png", "/musicbutton_pressed.png", "/checkbox.png" };
	int buttonPressed;
	int[] buttonCounters = new int[3];
	final double BUTTON_X = 796;
	final double[] BUTTON_Y = { 443, 570, 693 };
	
	// Music button.
	boolean musicOn = false;
	
    // Music related stuff.
    Sequencer menuSequencer;
    Sequencer gameSequencer;

    // Level records.
    final String DEFAULT_LEVEL_RESULTS = "0---------------";  // - = locked, 0 = no result, 1 = OK, 2 = good, 3 = great
    int[] levelResults = new int[16];
    final int[] LEVEL_TYPES = {0, 1, 1, 0,  1, 2, 0, 2,  2, 1, 2, 0,  0, 2, 0, 1};  // Level types: 0 = orange, 1 = gray, 2 = green.
	
    // Level select screen stuff.
	BufferedImage[] levelSigns = new BufferedImage[8];
	final String[] LEVEL_SIGN_NAMES = { "/levelsign.png", "/levelsign_pressed.png", "/backbutton.png", "/backbutton_pressed.png", "/orange_paper.png", "/gray_paper.png", "/green_paper.png", "/plus.png" };
	BufferedImage[] digits = new BufferedImage[10];
	
	///// Game related arrays /////
	
	// Object locations in graphics sheet.
    final static int[] OBJ_X = { 541, 433, 430, 407, 535, 546, 437, 314, 397, 523, 952, 345, 544, 630, 511, 314, 684, 541, 951, 800, 486, 433, 644, 625, 323, 206, 91, 0, 121, 281, 520, 529 }; // 0-9 = carts, 10 = bag, 11-17 = obstacles, 18-21 = stars, 22-29 = explosion
    final static int[] OBJ_Y = { 871, 646, 399, 303, 641, 781, 784, 400, 550, 303, 303, 662, 395, 391, 549, 303, 548, 951, 377, 408, 738, 738, 635, 303, 785, 785, 785, 916, 893, 553, 991, 991 }; // 0-9 = carts, 10 = bag, 11-17 = obstacles, 18-21 = stars, 22-29 = explosion
    final static int[] OBJ_W = { 81, 101, 113, 115, 108, 91, 108, 115, 113, 101, 70, 87, 85, 78, 88, 92, 84, 82, 52, 52, 52, 52, 75, 100, 113, 116, 114, 120, 118, 115, 8, 8 }; // 0-9 = carts, 10 = bag, 11-17 = obstacles, 18-21 = stars, 22-29 = explosion
    final static int[] OBJ_H = { 79, 91, 95, 95, 86, 74, 86, 95, 95, 91, 73, 99, 91, 87, 91, 96, 69, 73, 45, 45, 45, 45, 70, 87, 99, 105, 107, 108, 106, 108, 26, 26 }; // 0-9 = carts, 10 = bag, 11-17 = obstacles, 18-21 = stars, 22-29 = explosion
	
	// Block locations in the graphics sheet.
	final static int[] BLOCK_X = { 0, 0, 0, 0, 0, 0, 897 };  // 3-5 = block for each nature type, 6 = selected
	final static int[] BLOCK_Y = { 553, 795, 674, 613, 855, 734, 904 };  // 3-5 = block for each nature type, 6 = selected
	
	// Block edge locations in the graphics sheet.
	final static int[] EDGE_X = { 860, 902, 902, 860, 902, 902 };  // 0-2 = edge for each nature type, 3-5 = same with a block on the left
	final static int[] EDGE_Y = { 538, 660, 599, 568, 690, 629 };  // 0-2 = edge for each nature type, 3-5 = same with a block on the left

	// Block decoration locations in the graphics sheet.
	final static int[] DECO_X = { 897, 806, 896, 911, 911, 820, 805, 715, 715 };  // 0 = selection ring, 1-8 = decorations
	final static int[] DECO_Y = { 904, 904, 843, 782, 721, 740, 828, 964, 903 };  // 0 = selection ring, 1-8 = decorations

	// Sign locations in the graphics sheet.
	final static int[] SIGN_X = { 91, 240, 600, 0 };  // 0=level, 1=time, 2=exit, 3=gameover
	final static int[] SIGN_Y = { 671, 891, 548, 303 };  // 0=level, 1=time, 2=exit, 3=gameover
	final static int[] SIGN_W = { 253, 300, 83, 313 };  // 0=level, 1=time, 2=exit, 3=gameover
	final static int[] SIGN_H = { 113, 99, 86, 249 };  // 0=level, 1=time, 2=exit, 3=gameover
    
	// Top graphics locations in the graphics sheet.
	final static int[] TOP_X = { 0, 0, 0 };  // One for each nature type.
	final static int[] TOP_Y = { 202, 101, 0 };  // One for each nature type.

	// Rail graphics locations in the graphics sheet.
	final static int[] RAILS_X = { 811, 766, 860, 769, 720, 675, 638, 623, 709, 695, 729, 714, 624, 786, 860 };  // Indexed by rail type.
	final static int[] RAILS_Y = { 601, 679, 355, 540, 618, 706, 781, 856, 391, 479, 767, 842, 917, 477, 416 };  // Indexed by rail type.

	// Text locations in the graphics sheet.
	final static int[] TEXTS_X = { 91, 539, 526, 726 };  // 0=game_over, 1=ok, 2=good, 3=great
	final static int[] TEXTS_Y = { 553, 728, 495, 303 };  // 0=game_over, 1=ok, 2=good, 3=great
	final static int[] TEXTS_W = { 189, 81, 168, 225 };  // 0=game_over, 1=ok, 2=good, 3=great
	final static int[] TEXTS_H = { 117, 52, 52, 51 };  // 0=game_over, 1=ok, 2=good, 3=great

	// Button locations in the graphics sheet.
	final static int[] BUTTONS_X = { 951, 951, 800, 621, 473, 420, 367, 314 };
	final static int[] BUTTONS_Y = { 468, 423, 355, 728, 495, 496, 496, 496 };
	final static int[] BUTTONS_W = { 40, 40, 53, 53, 52, 52, 52, 52 };
	final static int[] BUTTONS_H = { 44, 44, 52, 52, 53, 53, 53, 53 };

	// Number locations in the graphics sheet.
	final static int[] NUMBERS_X = { 492, 464, 436, 408, 380, 352, 324, 296, 268, 240 };
	final static int[] NUMBERS_Y = { 991, 991, 991, 991, 991, 991, 991, 991, 991, 991 };

	// Object looks.
	final static int[] OBSTACLE_LOOK = { 11, 12, 13, 14, 15, 16, 17 };
	final static int[] CART_INITIAL_LOOKS = { 0, 0, 0, 5, 5};  // Initial cart look by starting direction: 0 for up and down, 5 for left and right.
	final static int[] STAR_LOOKS = { 18, 19, 20, 21 };
	final static int[] CART_EXPLOSION = { 22, 23, 24, 25, 26, 27, 28, 29 };
	
	// Object offset values (center point of the object from its upper left corner).
    final static int[] OBJ_OFFSET_X = { 35, 40, 50, 42, 40, 40, 49, 52, 50, 44, 29, 41, 34, 35, 37, 36, 37, 36, 26, 26, 26, 26, 40, 47, 54, 58, 59, 60, 59, 58 };
    final static int[] OBJ_OFFSET_Y = { 50, 60, 62, 61, 58, 50, 58, 61, 62, 60, 45, 80, 63, 67, 63, 66, 41, 50, 90, 90, 90, 90, 46, 59, 64, 65, 68, 72, 67, 65 };
	
	// Direction in which the cart leaves the block at the end of each path (0 = none).
	final static int[] RAIL_END_DIRS = { 0,  1,  2,  3,  4,  3,  2,  4,  1,  3,  1,  4,  2,  0,  0,  0,  0 };
    
	// Path to follow, by rail type (0 = no rail) and entering direction.
    final static int[][] RAIL_PATHS = { { 13, 14, 15, 16 },
                                        { 13, 14, 3, 4 },
                                        { 1, 2, 15, 16 },
                                        { 1, 2, 3, 4 },
                                        { 11, 14, 6, 16 },
                                        { 5, 14, 15, 12 },
                                        { 13, 7, 10, 16 },
                                        { 13, 9, 15, 8 },
                                        { 11, 14, 3, 4 },
                                        { 5, 14, 3, 4 },
                                        { 13, 7, 3, 4 },
                                        { 13, 9, 3, 4 },
                                        { 1, 2, 6, 16 },
                                        { 1, 2, 15, 12 },
                                        { 1, 2, 10, 16 },
                                        { 1, 2, 15, 8 },
                                      };
    
	// Block move delta values.
    final static double[][] BLOCK_MOVE_DX = {   { 0, 0, 0, 0, 0, 0, 0 },  // None.
												{ 0, 0, 0, 0, 0, 0, 0 },  // Up, no movement in x axis.
												{ 0, 0, 0, 0, 0, 0, 0 },  // Down, no movement in x axis.
												{ -15, -15, -15, -15, -15, -15, 0 },  // Left.
												{ 15, 15, 15, 15, 15, 15, 0 },  // Right.
                                            };
    final static double[][] BLOCK_MOVE_DY = {   { 0, 0, 0, 0, 0, 0, 0 },  // None.
												{ 10, 10, 10, 10, 10, 10, 0 },  // Up.
												{ -10, -10, -10, -10, -10, -10, 0 },  // Down.
												{ 0, 0, 0, 0, 0, 0, 0 },  // Left, no movement in y axis.
												{ 0, 0, 0, 0, 0, 0, 0 },  // Right, no movement in y axis.
                                            };

	// Offset values of pieces.
    final static int[] OFFSET_X = { 0, 0, 0, -1, 1 };
    final static int[] OFFSET_Y = { 0, -1, 1, 0, 0 };


	///// Game variables /////

	// Graphics sheet and the images cut from it.
	BufferedImage sheet;
    BufferedImage[] im_obj = new BufferedImage[32];
	BufferedImage[] im_block = new BufferedImage[7];
	BufferedImage[] im_edge = new BufferedImage[6];
	BufferedImage[] im_deco = new BufferedImage[9];
	BufferedImage[] im_sign = new BufferedImage[4];
	BufferedImage[] im_top = new BufferedImage[3];
	BufferedImage[] im_rails = new BufferedImage[15];
	BufferedImage[] im_texts = new BufferedImage[4];
	BufferedImage[] im_buttons = new BufferedImage[8];
	BufferedImage[] im_numbers = new BufferedImage[10];
	
	// Variables related to the level data.
	int level;
	String levelDataString;
	int numCarts, numBags;
    final int H_BLOCKS = 12;
    final int V_BLOCKS = 12;
	final int H_WIDTH = 90;
	final int V_HEIGHT = 60;
	final int SCREEN_WIDTH = 1024;
	final int SCREEN_HEIGHT = 768;

	// Sign animation.
	final int TEXT_ANIMATE_CYCLE = 20;
	final double TEXT_ANIMATE_MAX_SCALE = 0.25;

	// Values to represent all situations in a single block within groundMap[i][j].
	final int GROUND_HOLE = 0;
	final int GROUND_FIXED = 32;
	final int GROUND_MOBILE = 64;
	final int GROUND_SELECTED = 96;
	final int CONTENT_RAIL = 128;
	final int CONTENT_OBSTACLE = 256;

	// Values to represent bag value.
	final int BAG_LOOK = 10;
	
	// Object's type and look numbers.
	final int OBJECT_TYPE_CART = 0;
	final int OBJECT_TYPE_BAG = 1;
	final int OBJECT_TYPE_OBSTACLE = 2;
	final int OBJECT_TYPE_STAR = 10;
	final int OBJECT_TYPE_EXPLOSION = 11;
	final int OBJECT_TYPE_VOID = 100;
	
	// Value to set the speed of the star animation.
	final int STAR_ANIMATION_STEP = 4;
	final int EXPLOSION_ANIMATION_STEP = 2;
	
	// Level maps.
	int[][] groundMap = new int[H_BLOCKS][V_BLOCKS];
	int[][] drawMap = new int[H_BLOCKS][V_BLOCKS];
	int[][] cartMap = new int[H_BLOCKS][V_BLOCKS];
	Color[] groundColors = { new Color(204,153,51), new Color(136,136,136), new Color(0,238,0) };  // orange, gray and green.
	int natureType;  // 0 = orange, 1 = gray, 2 = green.
	
	// Level start position on backBuffer.
	int mapXPos;
	int mapYPos;
	// Base position passed to game objects.
	int mapYPosiOS;

	// Touched cell and related variables for sliding blocks with finger. 
	int touchedX, touchedY;

	// Game objects' data.
	final int MAX_OBJ = 100;
    GameObject[] objs = new GameObject[MAX_OBJ];
    int[][] sorter = new int[MAX_OBJ][2];
    int objCounter;

    // Time in the level.
    int maxTime;  // Maximum time.
    int greatTime;
    
	// Rail complex paths.
    double[][] cartDX = new double[17][31];
    double[][] cartDY = new double[17][31];
	int[][] cartLook = new int[17][31];

	// Game logic related variables.
	final int INITIAL_WAIT_TICKS = 30;  // this many cycles when entering game mode.
	
	// All logic for moving pieces.
	int moveDir;
	int moveCount;
	int movedPieceType;
	int selectedX, selectedY;
	int downX, downY;
	int cartSetHoleX, cartSetHoleY;
	double moveX, moveY;

	// Object shuffling arrays.
	GameObject[] objectsToShuffle = new GameObject[5];

	// Game song related variables and definition.
	final String[] GAME_SONGS = { "/clementine.mid", "/mountain.mid", "/yankee.mid" };
	int lastGameSong = -1;
	
	// Variables used in determining if the game has been finished. 
	int timeLeft, result;  // result: 1 = OK, 2 = good, 3 = great.
	final double TIME_STRETCH = 224;  // Full width of the time bar in pixels.
	final int TIME_TICK_MULTIPLIER = 22;  // Game ticks per unit of level time.
	
	// Cookie name for user information.
	final String COOKIE_NAME = "railsCookie";
	
	// End sign texts.
	final int TEXT_GAME_OVER = 0;
	final int TEXT_OK = 1;
	final int TEXT_GOOD = 2;
	final int TEXT_GREAT = 3;

	// Signs.
	int endSignX, endSignY, endSignW, endSignH;
	int endSignTarget;
	int levelSignX, levelSignY, levelSignTarget;
	int exitSignX, exitSignY, exitSignTarget;
	int timeSignX, timeSignY, timeSignTarget;
	int textAnimateCounter, endSignText;
	
	final Color timerBackground = new Color(204,204,102);
	final Color timerForeground = Color.white;
	
	// End sign moves.
	final int SIGN_DY = 4;  // 4 pixels per tick.
	
	// Animation step values for text when the end sign is shown.
	double[] textAnimateScale = new double[TEXT_ANIMATE_CYCLE];
	
	// Game screen button objects and their ID values.
	final int BUTTON_EXIT = 0;
	final int BUTTON_END = 1;
	final int BUTTON_AGAIN = 2;
	final int BUTTON_FORWARD = 3;
	GameButton[] gameButtons = new GameButton[4];

	//////////////////////////////////////
	////// Applet init and runner ////////
	//////////////////////////////////////

    // Init the applet.
    public void init()
    {
        try
        {
			// Create the working image buffers and their graphics.
			buffer = createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
			bufG = buffer.getGraphics();
			backBuffer = createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
			backG = backBuffer.getGraphics();
			
			// Load main background.
			menuBackground = ImageIO.read(getClass().getResourceAsStream("/menubackground.png"));
			
			// Load letter images.
			for (int i = 0 ; i < LETTERS_TO_LOAD.length; i++)
				letters[i] = ImageIO.read(getClass().getResourceAsStream(LETTERS_TO_LOAD[i]));
				
			// Load big rail logo.
			railLogo = ImageIO.read(getClass().getResourceAsStream("/raillogo.png"));
			
			// Setup letters positions.
			for (int i = 0 ; i < 7; i++)
			{
				// Letters sit 72 pixels apart around x = 460 on a shallow arch. The middle letter
				// (i = 3) is at y 205 with no tilt; the outer ones are at y 245.5, tilted by ±0.36
				// radians.
				letterXPosBase[i] = 460 + 72 * (i-3);
				letterYPosBase[i] = 205 + 4.5 * (i-3)*(i-3);
				letterAnglesBase[i] = 0.12 * (i-3);
				letterXPos[i] = letterXPosBase[i];
				letterYPos[i] = letterYPosBase[i];
				letterAngles[i] = letterAnglesBase[i];
				toPos[i] = i;
			}

			rnd = new Random(System.currentTimeMillis());
			
			// Load menu buttons.
			for (int i = 0 ; i < MENU_BUTTON_NAMES.length; i++)
				menuButtons[i] = ImageIO.read(getClass().getResourceAsStream(MENU_BUTTON_NAMES[i]));

			// Load level signs.
			for (int i = 0 ; i < LEVEL_SIGN_NAMES.length; i++)
				levelSigns[i] = ImageIO.read(getClass().getResourceAsStream(LEVEL_SIGN_NAMES[i]));

			// Load digits.
			for (int i = 0 ; i < 10; i++)
				digits[i] = ImageIO.read(getClass().getResourceAsStream("/" + i + ".png"));

			// Load level progress.
			getLevelResults();

			// Load sound effects.
			loadSoundEffects();
			
			// Load the big picture for the actual game screen.
			loadGameScreenGraphics();
			
			// Init game arrays.
			setupGameArrays();
			
			// Then set main mode to MENU.
			prepareSetMode(MENU_MODE);
        }
        catch (Exception e) {}

		// The thread and listener start even if loading above failed. The catch stops init's
		// loading at the first failure.
		runner = new Thread(this);
        runner.start();
        
		addMouseListener(this);
    }

    // Run the applet thread.
    public void run()
    {
        while (running)
        {
			// The next tick time is fixed before any work, so a frame's own cost is taken out of
			// its sleep. The sleep is never below 10 ms.
			nextTime = System.currentTimeMillis() + sleepTime;

	    	// Handle mode changes.
			if (prepareMode >= 0) setMode(prepareMode);
			
			switch (mode)
			{
				case MENU_MODE:
					animateMenu();
					break;
				case LEVEL_MODE:
					animateLevels();
					break;
				case GAME_SETUP_MODE:
					animateGameSetup();
					break;
				case GAME_MODE:
					animateGame();
					break;
				case GAME_OVER_MODE:
					animateGameOver();
					break;
			}

			// Make a repaint();
            repaint();
            
			// Sleep until the next event time comes.
            try
            {
                Thread.sleep(Math.max(nextTime - System.currentTimeMillis(),10));
            }
            catch (InterruptedException e) {}
        }
    }
    
    // Applet related overridden methods.
    public void destroy()
    {
        // The run loop ends after its current tick.
        running = false;
        
		// Stop menu song.
        stopMenuSong();

		// Release the sequencers, which also stops a game song, and the sound effects.
		if (menuSequencer != null) menuSequencer.close();
		if (gameSequencer != null) gameSequencer.close();
		for (Clip clip : soundEffects) if (clip != null) clip.close();
    }

	//////////////////////////////////////
	////////// MAIN CONTROLS /////////////
	//////////////////////////////////////

	// Method to call when changing app mode.
	public void prepareSetMode(int m) { prepareMode = m; }

	// Actually change the mode.
	public void setMode(int m)
	{
		switch (m)
		{
			case MENU_MODE:
				prepareMenu();
				break;
			case LEVEL_MODE:
				prepareLevels();
				break;
			case GAME_SETUP_MODE:
				prepareGameScreen();
				break;
			case GAME_MODE:
				prepareGame();
				break;
			case GAME_OVER_MODE:
				// Stop game song.
				if (musicOn) stopGameSong();
				break;
		}
		
		mode = m;
		// This is cleared after the prepare method runs, so a mode request made inside one of them
		// would be lost.
		prepareMode = -1;
	}
	
	//////////////////////////////////////
	//////////// MENU MODE ///////////////
	//////////////////////////////////////
	
	public void prepareMenu()
	{
		// Draw picture to background screen.
		backG.drawImage(menuBackground, 0, 0, this);
		backG.drawImage(railLogo, 251, 5, 522, 230, this);
		
		// Setup mouse press variables.
		buttonPressed = -1;
		
		// Setup letter animation counters.
		counter = 0;
		counter2 = 0;
		for (int i = 0; i < 7; i++)
		{
			letterXPos[i] = letterXPosBase[i];
			letterYPos[i] = letterYPosBase[i];
			letterAngles[i] = letterAnglesBase[i];
			toPos[i] = i;
		}
		
		// Setup sleep time.
        sleepTime = SLEEP_TIME_MENU;
        
		// Setup button movement counters.
		for (int i = 0; i < 3; i++) buttonCounters[i] = 20 + i * 10;
		
        // Start menu song.
        if (musicOn) playMenuSong();
    }
    
	// Animate the menu.
    public void animateMenu()
	{
		bufG.drawImage(backBuffer, 0, 0, this);

        counter--;
        // In one cycle the counter is set to 20, then counts 19 down to 0 while the letters glide
        // (20 frames), then -1 to -25 as a pause. At -26 the next target is chosen. Odd cycles
        // shuffle; even cycles send each letter back to its home slot.
        if (counter < -25)
        {
            counter = 20;
            counter2++;
            for (int i = 0; i < 7; i++) fromPos[i] = toPos[i];
            if ((counter2 & 1) == 0)
                for (int i = 0; i < 7; i++) toPos[i] = i;
            else
            {
                for (int i = 0; i < 6; i++)
                {
                    int j = toPos[6-i];
                    // The mask keeps the random value non-negative before %. Since k stays below
                    // 6-i, no slot is swapped with itself at its step; this is Sattolo's variant,
                    // which yields one seven-long cycle, so starting from the home order every
                    // letter leaves its spot.
                    int k = (rnd.nextInt() & 0x0000FFFF) % (6-i);
                    toPos[6-i] = toPos[k];
                    toPos[k] = j;
                }
            }
        } else if (counter >= 0 && counter < LETTER_ANIMATION_FRAMES)
        {
            // w0 shrinks from 0.95 to 0 as the counter drops, so each letter starts near fromPos
            // and lands exactly on toPos at counter 0.
            double w0 = counter * (1.0/LETTER_ANIMATION_FRAMES);
            double w1 = 1 - w0;
            for (int i = 0; i < 7; i++)
            {
                letterXPos[i] = letterXPosBase[fromPos[i]] * w0 + letterXPosBase[toPos[i]] * w1;
                letterYPos[i] = letterYPosBase[fromPos[i]] * w0 + letterYPosBase[toPos[i]] * w1;
                letterAngles[i] = letterAnglesBase[fromPos[i]] * w0 + letterAnglesBase[toPos[i]] * w1;
            }
        }

        Graphics2D g2d = (Graphics2D)bufG;
        for (int i = 0; i < 7; i++)
        {
            AffineTransform aft = new AffineTransform();
            aft.setToTranslation(letterXPos[i],letterYPos[i]);
            aft.scale(0.47, 0.47);
            // The rotation is about (78, 100) in the letter image's own pixels, since it is
            // applied after the scale.
            aft.rotate(letterAngles[i], 78, 100);
            g2d.drawImage(letters[i], aft, this);
        }
        
		// Draw the buttons.
		for (int i = 0; i < 3; i++)
		{
			// Decrease the counter.
			buttonCounters[i]--;
			
			// Setup transformation (rotation and scale) for the buttons.
			AffineTransform aft = new AffineTransform();
			aft.setToTranslation(BUTTON_X, BUTTON_Y[i]);
			aft.scale(0.54, 0.54);				
			aft.rotate(-0.51);

			// Move the button from right hand side to its place.
			if (buttonCounters[i] > 0) aft.translate(18 * buttonCounters[i], 0);

			// Draw the button itself.
			g2d.drawImage(menuButtons[buttonPressed == i ? i + 3 : i], aft, this);
			
			// Draw the checkbox for music play.
			if (i == 2 && musicOn)
			{
				// This uses the same transform as the music button, so the checkbox rides along
				// while the button slides in.
				aft.translate(82, 15.5);
				g2d.drawImage(menuButtons[6], aft, this);
				}
		}
    }
    
	//////////////////////////////////////
	////////// LEVEL SELECT MODE /////////
	//////////////////////////////////////

	public void prepareLevels()
	{
		// Stop menu song.
        stopMenuSong();

		// Clear the back screen.
		backG.setColor(new Color(85,85,85));
		backG.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		Graphics2D g2d = (Graphics2D)backG;
		
		// The fourth factor scales the alpha band. The menu background goes in at 30% opacity over
		// the gray, and locked signs later at 60%.
		float[] scales = { 1f, 1f, 1f, 0.3f };
		float[] offsets = new float[4];
		RescaleOp rop = new RescaleOp(scales, offsets, null);

		// Copy menu background with alpha value.
		g2d.drawImage(menuBackground, rop, 0, 0);
		
		scales[3] = 0.6f;
		rop = new RescaleOp(scales, offsets, null);

		// Generate colored and faded level signs.
		BufferedImage[] fadedSigns = new BufferedImage[3];  // Orange, gray and green.

		// Generate correct level signs with transparency.
		for (int i = 0; i < 3; i++)
		{
			// Each sign is composed at 405x315, then scaled by 0.44 to about 178x139, close to the
			// 180x140 used for open levels.
			BufferedImage tmp = new BufferedImage(405, 315, BufferedImage.TYPE_INT_ARGB);
			Graphics gmp = tmp.getGraphics();
			gmp.drawImage(levelSigns[0], 0, 0, this);
			gmp.drawImage(levelSigns[4+i], 45, 145, 295, 136, this);

			fadedSigns[i] = new BufferedImage(405, 315, BufferedImage.TYPE_INT_ARGB);
			AffineTransform aft = new AffineTransform();
			aft.scale(0.44, 0.44);
			AffineTransformOp scaleOp = new AffineTransformOp(aft, AffineTransformOp.TYPE_BILINEAR);
			fadedSigns[i] = scaleOp.filter(tmp, fadedSigns[i]);
		}
		
		for (int i = 0; i < 16; i++)
		{
			// Locked levels are drawn once into the background. Open ones are drawn every frame in
			// animateLevels so the pressed state can show.
			if (levelResults[i] < 0)  // Level is locked, draw faded images.
			{
				// The paper sign.
				g2d.drawImage(fadedSigns[LEVEL_TYPES[i]], rop, 107 + (i & 3) * 210, 40 + (i/4) * 172);
				
				// The number.
				if (i < 9)
					g2d.drawImage(digits[(i+1)], rop, 178 + (i & 3) * 210, 55 + (i/4) * 172);
				else
				{
					// Levels 10-16 need two digits, placed 34 pixels apart.
					g2d.drawImage(digits[(i+1)/10], rop, 160 + (i & 3) * 210, 55 + (i/4) * 172);
					g2d.drawImage(digits[(i+1) % 10], rop, 194 + (i & 3) * 210, 55 + (i/4) * 172);
				}
			}
		}
	}

	public void getLevelResults()
	{
		// Try to get data from cookie.
		String res = readCookie();

		// Check if it is valid.
		if (res == null || res.length() < 8) res = DEFAULT_LEVEL_RESULTS;

		// Parse the values.
		for (int i = 0; i < res.length(); i++) if (res.charAt(i) == '-') levelResults[i] = -1; else levelResults[i] = res.charAt(i) - '0';
	}
	
	public void saveLevelResults()
	{
		// Save the current status of the game.
		StringBuffer sb = new StringBuffer(levelResults.length);
		// This is the reverse of getLevelResults: -1 is written back as '-', and results as
		// digits.
		for (int i = 0; i < levelResults.length; i++) if (levelResults[i] < 0) sb.append('-'); else sb.append(levelResults[i]);
		storeCookie(sb.toString());
	}

	public void animateLevels()
    {
		bufG.drawImage(backBuffer, 0, 0, this);
		
		for (int i = 0; i < 16; i++)
		{
			// Signs sit in a grid of column i & 3 and row i / 4, at x = 107 + 210 * column and y =
			// 40 + 172 * row. Example: level 6 (i = 5) sits at (317, 212).
			if (levelResults[i] >= 0)
			{
				// The paper sign (pressed one uses its own image).
				bufG.drawImage(levelSigns[buttonPressed == i ? 1 : 0], 107 + (i & 3) * 210, 40 + (i/4) * 172, 180, 140, this);
				
				// The type image of paper sign (orange, gray or green).
				bufG.drawImage(levelSigns[4 + LEVEL_TYPES[i]], 127 + (i & 3) * 210, 104 + (i/4) * 172, 130, 60, this);
				
				// The number.
				if (i < 9)
					bufG.drawImage(digits[(i+1)], 178 + (i & 3) * 210, 55 + (i/4) * 172, this);
				else
				{
					bufG.drawImage(digits[(i+1)/10], 160 + (i & 3) * 210, 55 + (i/4) * 172, this);
					bufG.drawImage(digits[(i+1) % 10], 194 + (i & 3) * 210, 55 + (i/4) * 172, this);
				}

				// Stars.
				for (int j = 0; j < levelResults[i]; j++)
					bufG.drawImage(levelSigns[7], 142 + (i & 3) * 210 + j * 35, 119 + (i/4) * 172, this);
			}
		}
		
		// Back button.
		bufG.drawImage(levelSigns[buttonPressed == 16 ? 3 : 2], -7, 661, 100, 87, this);
    }
    
	//////////////////////////////////////
	////////// GAME SETUP MODE ///////////
	//////////////////////////////////////
	
    public void loadGameScreenGraphics()
    {
        try
        {
			sheet = ImageIO.read(getClass().getResourceAsStream("/sheet.png"));
		}
		catch (Exception e) {}

		for (int i = 0; i < im_obj.length; i++)
			im_obj[i] = sheet.getSubimage(OBJ_X[i], OBJ_Y[i], OBJ_W[i], OBJ_H[i]);

		for (int i = 0; i < im_block.length; i++)
			im_block[i] = sheet.getSubimage(BLOCK_X[i], BLOCK_Y[i], H_WIDTH, V_HEIGHT);

		for (int i = 0; i < im_edge.length; i++)
			im_edge[i] = sheet.getSubimage(EDGE_X[i], EDGE_Y[i], H_WIDTH, V_HEIGHT / 2);

		for (int i = 0; i < im_deco.length; i++)
			im_deco[i] = sheet.getSubimage(DECO_X[i], DECO_Y[i], H_WIDTH, V_HEIGHT);

		for (int i = 0; i < im_sign.length; i++)
			im_sign[i] = sheet.getSubimage(SIGN_X[i], SIGN_Y[i], SIGN_W[i], SIGN_H[i]);

		for (int i = 0; i < im_top.length; i++)
			im_top[i] = sheet.getSubimage(TOP_X[i], TOP_Y[i], SCREEN_WIDTH, 100);

		for (int i = 0; i < im_rails.length; i++)
			im_rails[i] = sheet.getSubimage(RAILS_X[i], RAILS_Y[i], H_WIDTH, V_HEIGHT);

		for (int i = 0; i < im_texts.length; i++)
			im_texts[i] = sheet.getSubimage(TEXTS_X[i], TEXTS_Y[i], TEXTS_W[i], TEXTS_H[i]);

		for (int i = 0; i < im_buttons.length; i++)
			im_buttons[i] = sheet.getSubimage(BUTTONS_X[i], BUTTONS_Y[i], BUTTONS_W[i], BUTTONS_H[i]);

		for (int i = 0; i < im_numbers.length; i++)
			im_numbers[i] = sheet.getSubimage(NUMBERS_X[i], NUMBERS_Y[i], 27, 33);
    }
        
    public void setupGameArrays()
    {
		// Setup main positions.
		mapXPos = -28;
		// (768 - 12 * 60) + 30 = 78. With mapXPos -28, cell (col, row) has its top left at (-28 +
		// 90 * col, 78 + 60 * row). The playable 10x10 area is columns and rows 1-10.
		mapYPos = (SCREEN_HEIGHT - H_BLOCKS * V_HEIGHT) + V_HEIGHT / 2;
		mapYPosiOS = 690;

		// Rail system paths.
		for (int i = 0; i < 30; i++)
        {
			// Straight up/down and left/right moves.
			cartDY[1][i] = 2.0;
			// posY grows upward, so path 1 (up) has a positive dy. Thirty steps of 2 or 3 pixels
			// cover one block, 60 high or 90 wide.
			cartDY[2][i] = -2.0;
			cartDX[3][i] = -3.0;
			cartDX[4][i] = 3.0;
			
			// Vertical paths use look 0.
			cartLook[1][i] = 0;
			cartLook[2][i] = 0;
			// And horizontal paths use look 5.
			cartLook[3][i] = 5;
			cartLook[4][i] = 5;
		}

		// Get the curved rail paths from a quarter ellipse.
		double oldX = H_WIDTH/2;
		double oldY = 0;
		double newX, newY;
		for (int i = 1; i <= 24; i++)
		{
			// This is a quarter ellipse with radii 45 and 30, half a block each way. 24 steps of
			// 0.0654 rad sum to 1.57, about pi/2. Example: step 1 moves about -0.1 in x and +1.96
			// in y, so the arc starts nearly vertical and runs from (45, 0) to about (0, 30).
			newX = H_WIDTH/2 * Math.cos(i * 0.0654);
			newY = V_HEIGHT/2 * Math.sin(i * 0.0654);
			cartDX[5][i-1] = newX - oldX;
			cartDY[5][i-1] = newY - oldY;
			oldX = newX;
			oldY = newY;
		}
		
		// Other curved rails are mirrored versions of the first rail.
		for (int i = 0; i < 24; i++)
		{
			// Reading index 23 - i runs the arc backwards, and negating dx or dy mirrors it,
			// giving the eight turns 5-12 from one quarter ellipse.
			cartDX[6][i] = cartDX[5][23-i];
			cartDY[6][i] = -cartDY[5][23-i];

			cartDX[7][i] = -cartDX[5][i];
			cartDY[7][i] = -cartDY[5][i];

			cartDX[8][i] = -cartDX[5][23-i];
			cartDY[8][i] = cartDY[5][23-i];
			
			cartDX[9][i] = cartDX[5][i];
			cartDY[9][i] = -cartDY[5][i];
			
			cartDX[10][i] = cartDX[5][23-i];
			cartDY[10][i] = cartDY[5][23-i];
			
			cartDX[11][i] = -cartDX[5][i];
			cartDY[11][i] = cartDY[5][i];

			cartDX[12][i] = -cartDX[5][23-i];
			cartDY[12][i] = -cartDY[5][23-i];
		}
		
		// Cart looks on the curved paths.
		for (int i = 0; i < 24; i++)
		{
			// Looks change every 4 ticks between 0 (vertical) and 5 (horizontal), and % 10 folds
			// 10 back to 0. Example for path 5: i = 0-3 give 0, i = 4 gives 9, and i = 20-23 give
			// 5.
			cartLook[5][i] = (43-i)/4 % 10;
			cartLook[6][i] = (23-i)/4 % 10;
			cartLook[7][i] = cartLook[5][i];
			cartLook[8][i] = cartLook[6][i];
			cartLook[9][i] = i/4 % 10;
			cartLook[10][i] = (20+i)/4 % 10;
			cartLook[11][i] = cartLook[9][i];
			cartLook[12][i] = cartLook[10][i];
		}

		// Add half-length straight paths.
		for (int i = 0; i < 15; i++)
		{
			// Straight up/down and left/right moves.
			cartDY[13][i] = 2.0;
			// Fifteen steps cover half a block, 30 or 45 pixels.
			cartDY[14][i] = -2.0;
			cartDX[15][i] = -3.0;
			cartDX[16][i] = 3.0;

			// Initial looks.
			cartLook[13][i] = 0;
			cartLook[14][i] = 0;
			cartLook[15][i] = 5;
			cartLook[16][i] = 5;
		}

		// Sign for the game end.
		endSignW = SIGN_W[3];
		endSignH = SIGN_H[3];
		// The 313x249 end sign is centred, with its top left at (355, 259).
		endSignX = (SCREEN_WIDTH - endSignW)/2;
		endSignY = (SCREEN_HEIGHT - endSignH)/2;
		endSignTarget = endSignY;
		
		// And find values for text animation when the end sign is shown.
		for (int i = 0; i < TEXT_ANIMATE_CYCLE/2; i++)
		{
			// Index i and 19 - i share the scale 1 + 0.025 * i: 1.0 at both ends and 1.225 at 9
			// and 10.
			textAnimateScale[i] = 1 + TEXT_ANIMATE_MAX_SCALE * i / (TEXT_ANIMATE_CYCLE/2);  // Scale is linearly increased up to max and linearly decreased back to 1.
			textAnimateScale[TEXT_ANIMATE_CYCLE - i - 1] = textAnimateScale[i];
		}
	}
	
    public void prepareGameScreen()
    {
		// Clear game objects.
		removeAllObjects();

		// A slide left unfinished when the last game ended does not go on in this one.
		moveDir = 0;

		// Load level data, that is loaded into groundMap[][].
		loadLevelData();

        // Setup game sleep time.
        sleepTime = SLEEP_TIME_GAME;
        
        // Calculate and draw game screen to the background screen.
        drawGameBackBuffer();

		// Create buttons.
		for (int i = 0; i < 4; i++) gameButtons[i] = new GameButton(im_buttons[i*2], im_buttons[i*2 + 1]);
		gameButtons[BUTTON_EXIT].visible = true;  // The other buttons will be activated when game is really over.
		
		// Send signs in.
		sendStandardSignsIn();
		
        // Find time in the level.
        timeLeft = maxTime;

		// Animation counter.
		counter = 0;

        // Play the music.
        if (musicOn) playGameSong();
		}
	
	// Call when you need to send all 3 game signs into the screen.
	public void sendStandardSignsIn()
	{
		// All signs are sent to the screen at the same time.
		// The level sign comes to the upper left and the time sign to the upper right, 10 pixels from the edge.
		// The exit sign comes up to the lower left corner.
		levelSignX = 10;
		// 1024 - 300 - 10 = 714.
		timeSignX = SCREEN_WIDTH - SIGN_W[1] - 10;
		exitSignX = 10;
		// The signs start fully off screen. Example: the level sign starts at -113; 28 steps of 4
		// bring it to -1 and the next tick snaps it to 0, 29 ticks in all, inside
		// INITIAL_WAIT_TICKS.
		levelSignY = - SIGN_H[0];
		timeSignY = - SIGN_H[1];
		exitSignY = SCREEN_HEIGHT;
		levelSignTarget = 0;
		timeSignTarget = 0;
		// The exit sign rises from 768 to 682.
		exitSignTarget = SCREEN_HEIGHT - SIGN_H[2];
	}
	
	//////////////////////////////////////
	///////////// GAME MODE //////////////
	//////////////////////////////////////

    public void prepareGame()
    {
		// No block is touched when the game starts, so the first press can pick one.
		touchedX = -1;
    }

	// Load the data of the current level.
	public void loadLevelData()
	{
        // A Scanner on "\n" keeps an empty line, such as a level with no obstacles, as an empty
        // record.
        Scanner st = new Scanner(levelDataString).useDelimiter("\n");
        
		// No initial carts or bags.
		numCarts = 0;
		numBags = 0;

		// Clear the ground map.
		for (int i = 0; i < H_BLOCKS; i++)
		for (int j = 0; j < V_BLOCKS; j++)
			groundMap[i][j] = GROUND_FIXED;
        
		// The first 10 lines determine the block content of the map.
		for (int i = 0; i < 10; i++)
		{
			// Only rows and columns 1-10 are filled from the data. The ring of fixed ground around
			// them keeps every neighbour lookup inside the arrays.
			String row = st.next();
			for (int j = 0; j < 10; j++)
			{
                // Determine the character.
                char c = row.charAt(j);
                int k = GROUND_FIXED;  // Fixed ground is default.
                // In the row characters, a space is a hole, '.' a plain mobile block, and 'a' to
                // 'o' a mobile block with rail type 0-14. Anything else stays fixed ground. Each
                // row is read as 10 characters.
                if (c == ' ') k = GROUND_HOLE;
                else if (c == '.') k = GROUND_MOBILE;
                else if (c >= 'a' && c <= 'o') k = GROUND_MOBILE + CONTENT_RAIL + (c - 'a');

				// Set the content value. Add 1 to indexes, need to leave the edges non-drawable.
				groundMap[i+1][j+1] = k;
			}
		}

		// Next determine the nature type.
		String row = st.next();
		// A single digit 0-2 picks the colours, block images, top graphics and song.
		natureType = row.charAt(0) - '0';
		
		// Then find if there are any initial carts in the level.
		// First position, then direction, and last the direction value as the look of the cart.
		int i = 0;
		numCarts = 0;
		row = st.next();
		while (i < row.length())
		{
			// Each cart takes six characters: column, row and direction 0-4 at offsets 0, 2 and 4,
			// with the characters between skipped. Coordinates get +1 for the border. The
			// direction also picks the initial look: 0 for vertical, 5 for horizontal.
			addObject(row.charAt(i) - '0' + 1, row.charAt(i+2) - '0' + 1, OBJECT_TYPE_CART, CART_INITIAL_LOOKS[row.charAt(i+4) - '0'], row.charAt(i+4) - '0');
			i+=6;
			numCarts++;
		}
		
		// Similarly define the bags.
		row = st.next();
		i = 0;
		numBags = 0;
		while (i < row.length())
		{
			// Bags take four characters: column and row at offsets 0 and 2.
			addObject(row.charAt(i) - '0' + 1, row.charAt(i+2) - '0' + 1, OBJECT_TYPE_BAG, BAG_LOOK, 0);
			i+=4;
			numBags++;
		}

		// Setup obstacles in the same way.
		row = st.next();
		for (i = 0; i < row.length(); i+=6)
		{
			int xp = row.charAt(i) - '0' + 1;
			int yp = row.charAt(i+2) - '0' + 1;
			// Obstacles give column, row and look index 0-6 in six characters. The cell also gets
			// the obstacle bit, so rail lookups and decoration placement see it.
			addObject(xp, yp, OBJECT_TYPE_OBSTACLE, OBSTACLE_LOOK[row.charAt(i+4) - '0'], 0);
			groundMap[yp][xp] |= CONTENT_OBSTACLE;
			}
        
		// Scatter decorations.
		row = st.next();
		for (i = 0; i < row.length(); i+=4)
		{
			// Each decoration entry is a decoration number and a count, four characters per entry.
			int j = row.charAt(i) - '0';
			int k = row.charAt(i+2) - '0';
			// Seek random positions in the map for the decorations and check that it does not have anything else already.
			int n = 0;
			while (n < k)
			{
				// The mask keeps the random value non-negative before %.
				int xp = (rnd.nextInt() & 0x0000FFFF) % H_BLOCKS;
				int yp = (rnd.nextInt() & 0x0000FFFF) % V_BLOCKS;
				// A cell qualifies when it is not a hole and has no rail, obstacle or decoration
				// bits, so fixed ground and mobile blocks count. A hole keeps the value
				// GROUND_HOLE that carts fall through. Cells are drawn from the whole 12x12 map,
				// border included, until the count is placed.
				if ((groundMap[yp][xp] & (CONTENT_OBSTACLE + CONTENT_RAIL + 31)) == 0 && groundMap[yp][xp] != GROUND_HOLE)
				{
					groundMap[yp][xp] |= j;
					n++;
				}
			}
		}

		// Find time in the level and the great time (3 stars).
		StringTokenizer st2 = new StringTokenizer(st.next(), ",");
		// The time line is "max,great" in level time units of 22 ticks. Example: "30,20" gives
		// maxTime 660 and greatTime 440 ticks, 39.6 and 26.4 seconds at 60 ms per tick. A value
		// that fails to parse keeps its previous setting.
		try { maxTime = TIME_TICK_MULTIPLIER * Integer.parseInt(st2.nextToken()); greatTime = TIME_TICK_MULTIPLIER * Integer.parseInt(st2.nextToken()); } catch (Exception e) { }

		// Copy to the drawing and cart maps as well.
		for (i = 0; i < H_BLOCKS; i++)
		for (int j = 0; j < V_BLOCKS; j++)
			{
			// There are three copies: groundMap tracks the layout for input, drawMap what is
			// drawn, and cartMap what carts ride on. They differ only while a block slides.
			drawMap[i][j] = groundMap[i][j];
			cartMap[i][j] = groundMap[i][j];
		}
	}

	// Read a text resource.
	public String getStringFromResource(String res)
	{
		Writer writer = new StringWriter();
		// Any exception, including one caused by a missing resource, is caught; the result is the
		// text read so far, possibly empty.
		try
		{
			InputStream ips = getClass().getResourceAsStream(res);
			if (ips != null)
			{
				char[] cbuf = new char[1024];
				Reader reader = new BufferedReader(new InputStreamReader(ips, "UTF-8"));
				int n;
				while ((n = reader.read(cbuf)) != -1) writer.write(cbuf, 0, n);
			}
			ips.close();
		}
		catch (Exception e) { }

		// Return the string.
		return writer.toString();
	}

	// Method to call when a level is selected.
	public void setLevelNumberAndString(int l, String s)
	{
		level = l;
		levelDataString = s;
		prepareSetMode(GAME_SETUP_MODE);
	}
    
    public void drawGameBackBuffer()
    {
		// Fill the main background with correct natural type color.
		backG.setColor(groundColors[natureType]);
		backG.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        
		// Fill the drawing area with black.
		backG.setColor(Color.black);
		// The black fill, 900x600 from (62, 138), covers rows and columns 1-10; holes leave it
		// visible.
		backG.fillRect(mapXPos + H_WIDTH, mapYPos + V_HEIGHT, (H_BLOCKS-2) * H_WIDTH, (V_BLOCKS-2)*V_HEIGHT);
		
        int x, y = mapYPos;
		for (int i = 0; i < H_BLOCKS; i++)
        {
            x = mapXPos;
			for (int j = 0; j < V_BLOCKS; j++)
            {
				// First draw the base blocks.
				// 1. Basic block information.
				int blockInfo = getBlock(drawMap[i][j]);
				// 2. Other information.
				int contentInfo = getContent(drawMap[i][j]);
				int typeInfo = getType(drawMap[i][j]);
                
				if (blockInfo != GROUND_HOLE)  // Block is not a hole, draw it.
                {
                    // Non-fixed blocks get a block image here, while fixed ground shows the
                    // background colour. Row 0 and columns 0 and 11 are skipped.
                    if (blockInfo != GROUND_FIXED)
					{
						// Draw the block.
						if (i > 0 && j > 0 && j < H_BLOCKS-1)
							backG.drawImage(im_block[natureType + 3], x, y, this);
						// Draw the selection ring.
						if (i == touchedY && j == touchedX) backG.drawImage(im_deco[0], x, y, this);
					}
					
					// Draw other elements.
					if (contentInfo == 0 && typeInfo > 0)
					{
					// Decoration.
						backG.drawImage(im_deco[typeInfo], x, y, this);
					}
					if (contentInfo == CONTENT_RAIL)
					{
					// Rails.
						backG.drawImage(im_rails[typeInfo], x, y, this);
					}
                }
                
				// A hole gets a top edge when the cell above is solid, using variant 3-5 when the
				// cell to its left is solid too. Row 0 and column 0 are never holes, so i-1 and
				// j-1 stay in range.
				if (blockInfo == GROUND_HOLE)
					if (getBlock(drawMap[i-1][j]) != GROUND_HOLE) backG.drawImage(im_edge[getBlock(drawMap[i][j-1]) != GROUND_HOLE ? natureType + 3 : natureType], x, y, this);
                x += H_WIDTH;
			}
            y += V_HEIGHT;
            }

		// Finally draw the top graphics.
		backG.drawImage(im_top[natureType], 0, 0, this);
	}

	public void drawHole(int bx, int by)
	{
		int xt = mapXPos + bx * H_WIDTH;
		int yt = mapYPos + by * V_HEIGHT;

		backG.setColor(Color.black);
		// The top half is an edge image if the cell above is not a hole, else black. The bottom
		// half is black, stretched to a full 60 pixels into the next row when the cell below is
		// also a hole.
		if (groundMap[by-1][bx] != GROUND_HOLE)
			backG.drawImage(im_edge[(groundMap[by][bx-1] == GROUND_HOLE ? natureType : natureType + 3)], xt, yt, this);
		else
			backG.fillRect(xt, yt, H_WIDTH, V_HEIGHT / 2);
		backG.fillRect(xt, yt + V_HEIGHT/2, H_WIDTH, (groundMap[by+1][bx] == GROUND_HOLE ? V_HEIGHT : V_HEIGHT / 2));
	}
	
	// Draw a map item (block, decoration or rails) at the given location.
	public void drawPiece(int xt, int yt, int tp, Graphics g)
	{
		int contentInfo;
		int typeInfo;

        // The block image is always the mobile one; this method is called only for the sliding
        // piece.
        g.drawImage(im_block[natureType + 3], xt, yt, this);

		contentInfo = getContent(tp);
		typeInfo = getType(tp);

		if (contentInfo == 0 && typeInfo > 0)
		{
			g.drawImage(im_deco[typeInfo], xt, yt, this);
		}
		if (contentInfo == CONTENT_RAIL)
        {
			g.drawImage(im_rails[typeInfo], xt, yt, this);
        }
    }

	/**
	 * Cell values pack three fields. Bits 0-4 hold a rail type (0-14) or a decoration number, bits
	 * 5-6 the block kind (hole 0, fixed 32, mobile 64), bit 7 marks a rail and bit 8 an obstacle.
	 * Example: 'c' loads as 64 + 128 + 2 = 194, giving type 2, block 64 and content 128.
	 */
	public int getType(int blockValue) { return blockValue & 31; }
	/**
	 * Mask 96 keeps only the two block kind bits; GROUND_SELECTED is both of them set.
	 */
	public int getBlock(int blockValue) { return blockValue & 96; }
	/**
	 * Because + binds tighter than &, the mask is 128 + 256 = 384, so the result is 0,
	 * CONTENT_RAIL, CONTENT_OBSTACLE or both added together.
	 */
	public int getContent(int blockValue) { return blockValue & CONTENT_RAIL + CONTENT_OBSTACLE; }

	// Animate the introduction to the game as signs move in and as pieces move.
    public void animateGameSetup()
    {
        counter++;

		// Draw the back buffer on the screen.
		bufG.drawImage(backBuffer, 0, 0, this);

		// First animate the signs.
		animateSigns();
            
		// Draw all the stuff.
		drawObjects();
		drawSigns();
        
		// Now if the setup screen has been shown long enough, change mode to GAME.
		if (counter >= INITIAL_WAIT_TICKS) prepareSetMode(GAME_MODE);
    }

	// Animate the actual game.
    public void animateGame()
    {
        counter++;

		// Draw the back buffer on the screen.
		bufG.drawImage(backBuffer, 0, 0, this);

		// First animate the signs.
		animateSigns();
		
		// Update all moving objects.
		updateObjects();

		// Draw all the stuff.
		drawObjects();
		drawSigns();

        // Change time.
		if (timeLeft > 0) timeLeft--; else gameOver();
    }

	// Animate the screen after the game is over.
    public void animateGameOver()
    {
		// Draw the back buffer on the screen.
		bufG.drawImage(backBuffer, 0, 0, this);

		// Animate the signs.
		animateSigns();

		// Draw all the stuff.
		drawObjects();
		drawSigns();
    }

	// Used in both modes.
    public void animateSigns()
    {
        // First animate the signs, move them 4 pixels toward the target until they reach it.
        if (levelSignY < levelSignTarget - SIGN_DY) levelSignY += SIGN_DY; else if (levelSignY > levelSignTarget + SIGN_DY) levelSignY -= SIGN_DY; else levelSignY = levelSignTarget;
        if (timeSignY < timeSignTarget - SIGN_DY) timeSignY += SIGN_DY; else if (timeSignY > timeSignTarget + SIGN_DY) timeSignY -= SIGN_DY; else timeSignY = timeSignTarget;
        if (exitSignY < exitSignTarget - SIGN_DY) exitSignY += SIGN_DY; else if (exitSignY > exitSignTarget + SIGN_DY) exitSignY -= SIGN_DY; else exitSignY = exitSignTarget;

		// Move the exit button with the sign.
		gameButtons[BUTTON_EXIT].x = exitSignX + 18;
		gameButtons[BUTTON_EXIT].y = exitSignY + 21;
    }
    
	// This is used in both game modes.
	public void updateObjects()
    {
		if (moveDir > 0)
		{
			// Move (piece and all objects on it) in corresponding direction.
			moveX += BLOCK_MOVE_DX[moveDir][moveCount];
			// moveY is a screen coordinate that grows downward, while object posY grows upward,
			// hence the opposite signs for the same delta.
			moveY -= BLOCK_MOVE_DY[moveDir][moveCount];
			for (int i = 0; i < objectsToShuffle.length; i++)
			{
				if (objectsToShuffle[i] != null)
				{
					GameObject go = objectsToShuffle[i];
					go.posX += BLOCK_MOVE_DX[moveDir][moveCount];
					go.posY += BLOCK_MOVE_DY[moveDir][moveCount];
				}
			}
			// Increase counter.
			moveCount++;
			// If the arrays do not contain new moves, the jump is complete.
			if (BLOCK_MOVE_DX[moveDir][moveCount] == 0 && BLOCK_MOVE_DY[moveDir][moveCount] == 0)
			{
				// Reset moveCount.
				moveCount = 0;
				// Set piece to correct location.
				drawMap[selectedY + OFFSET_Y[moveDir]][selectedX + OFFSET_X[moveDir]] = movedPieceType;
				// The old cell opens for carts only now; until the slide ends both cells count as
				// ground in cartMap.
				cartMap[cartSetHoleY][cartSetHoleX] = GROUND_HOLE;
				// Set objects to their places.
				for (int i = 0; i < objectsToShuffle.length; i++)
				{
					if (objectsToShuffle[i] != null)
					{
						GameObject go = objectsToShuffle[i];
						// Objects carried by the block move to the next cell in the move
						// direction.
						go.blockX += OFFSET_X[moveDir];
						go.blockY += OFFSET_Y[moveDir];
						objectsToShuffle[i] = null;
					}
				}
				// Draw the piece at its new location.
				drawPiece((int)moveX, (int)moveY, movedPieceType, backG);
				drawPiece((int)moveX, (int)moveY, movedPieceType, bufG);
				// Also draw hole below the piece, if it exists.
				if (drawMap[selectedY + OFFSET_Y[moveDir] + 1][selectedX + OFFSET_X[moveDir]] == GROUND_HOLE) drawHole(selectedX + OFFSET_X[moveDir], selectedY + OFFSET_Y[moveDir] + 1);
				// Reset selection.
				selectedX = -1;
				// Reset move direction.
				moveDir = 0;
			}
		}

        for (int k = 0; k <= objCounter; k++)
        {
            if (objs[k] != null)
            {
                GameObject gamO = objs[k];

    			////////////////////////////
				// First check if the object is currently in the normal rail movement phase.
    			////////////////////////////
                if (gamO.pathNum > 0)
                {
					// A path ends at its first step where both deltas are 0. Straight paths have
					// 30 steps, curves 24 and half-length paths 15, so index 30, 24 or 15 is
					// always zero in the 31-long rows.
					if (cartDX[gamO.pathNum][gamO.pathCounter] == 0 && cartDY[gamO.pathNum][gamO.pathCounter] == 0)
					{
						gamO.pathCounter = 0;
						// Paths 13-16 have end direction 0. A cart on one stops at the block
						// centre, and its own cell then decides between falling and standing
						// still.
						int nextDir = RAIL_END_DIRS[gamO.pathNum];
						gamO.pathNum = 0;

						if (nextDir > 0)
						{
							gamO.blockX += OFFSET_X[nextDir];
							gamO.blockY += OFFSET_Y[nextDir];
							int railType = 0;
							if (getContent(cartMap[gamO.blockY][gamO.blockX]) == CONTENT_RAIL)
								railType = getType(cartMap[gamO.blockY][gamO.blockX]) + 1;
							// railType is the rail's content type plus 1, or 0 where there is no
							// rail. Example: a cart leaving upward (dir 1) into a cell with rail
							// 'b' (type 1) gets RAIL_PATHS[2][0] = 1, a straight climb. With no
							// rail it gets path 13, a half-length straight that stops at the
							// middle of the block.
							gamO.pathNum = RAIL_PATHS[railType][nextDir-1];
						}
						else
						{
							if (cartMap[gamO.blockY][gamO.blockX] == GROUND_HOLE)
					{
								// fallLimit is the screen y of the bottom of the column of holes
								// under the cart, used later as a clip height. Example: a cart in
								// row 5 over holes in rows 5 and 6 gets 78 + 300 + 120 = 498. The
								// scan stops at the first non-hole cell, at the latest at the
								// fixed border row.
								gamO.fallLimit = mapYPos + gamO.blockY * V_HEIGHT;
								for (int i = gamO.blockY; cartMap[i][gamO.blockX] == GROUND_HOLE; i++)
									gamO.fallLimit += V_HEIGHT;
								gamO.count = 0;
							}
							else
							{
								if (gamO.objType == OBJECT_TYPE_CART)
								{
									// A cart that stops on solid ground at a dead end counts as
									// lost, though it stays on screen.
									numCarts--;
									// If numCarts == 0, play the sad sound.
									if (numCarts == 0) playSoundEffect(SOUND_SAD);
								}
							}
						}
					}
					else
					{
						gamO.posX += cartDX[gamO.pathNum][gamO.pathCounter];
						gamO.posY += cartDY[gamO.pathNum][gamO.pathCounter];
						if (gamO.objType == OBJECT_TYPE_CART)
						gamO.look = cartLook[gamO.pathNum][gamO.pathCounter];
						gamO.pathCounter++;
                    }
                }
                
    			////////////////////////////
				// Falling of the cart. If the cart is already falling, handle its movement.
    			////////////////////////////
                if (gamO.fallLimit > 0)
                {
					gamO.count++;
					// Falling accelerates. After n ticks posZ has dropped by n(n+1)/2 in total, so
					// starting from 0 it passes -400 on tick 28 (406).
					gamO.posZ -= gamO.count;
					if (gamO.posZ < -400)
					{
						if (gamO.objType == OBJECT_TYPE_CART)
						{
							numCarts--;
							playSoundEffect(SOUND_CRASH);
						}
						gamO.setRemovalFlag();
					}
				}
                
				////////////////////////////
                // Collision detection for carts.
    			////////////////////////////
				if (gamO.objType == OBJECT_TYPE_CART)
                {
                    for (int m = 0; m <= objCounter; m++)
                    {
                        if (objs[m] != null && m != k)
                        {
                            GameObject nearO = objs[m];
                            if (nearO.objType == OBJECT_TYPE_BAG)
                            {	// Cart-bag collision.
								// A bag is picked up when its centre is within 0.7 of a block of
								// the cart's: under 63 pixels sideways and 42 vertically.
								if (nearO.posX < gamO.posX + H_WIDTH * 0.7 && nearO.posX > gamO.posX - H_WIDTH * 0.7 && nearO.posY < gamO.posY + V_HEIGHT * 0.7 && nearO.posY > gamO.posY - V_HEIGHT * 0.7)
                                {
									nearO.setRemovalFlag();
									// numBags is not lowered here but when the star animation
									// ends, so the level finishes only after the star has played.
									addObject(nearO.blockX, nearO.blockY + 1, OBJECT_TYPE_STAR, STAR_LOOKS[0], 0);
									playSoundEffect(SOUND_CHIME);
								}
                            }
                            else if (nearO.objType == OBJECT_TYPE_OBSTACLE || nearO != gamO && (nearO.objType == OBJECT_TYPE_CART || nearO.objType == OBJECT_TYPE_EXPLOSION))
                            {	// Cart-obstacle or cart-cart or cart-explosion collision.
								// The crash range is 0.8 of a block, under 72 pixels sideways and
								// 48 vertically. Explosions also count as colliders, so both carts
								// of a pair explode: whichever is processed second sees the first
								// one already turned into an explosion.
								if (nearO.posX < gamO.posX + H_WIDTH * 0.8 && nearO.posX > gamO.posX - H_WIDTH * 0.8 && nearO.posY < gamO.posY + V_HEIGHT * 0.8 && nearO.posY > gamO.posY - V_HEIGHT * 0.8)
								{
									gamO.objType = OBJECT_TYPE_EXPLOSION;
									gamO.pathNum = 0;
									gamO.count = -1;  // -1 because it becomes 0 on the next update.
			// Lowering posY by 0.5 raises the sort key in drawObjects by 100, so the explosion is
			// drawn after objects at the same height.
			gamO.posY -= 0.5;
									playSoundEffect(SOUND_CRASH);
                            }
                        }
							}
                    }
                }
    			////////////////////////////
				// Star animation.
    			////////////////////////////
				else if (gamO.objType == OBJECT_TYPE_STAR)
                {
					gamO.posZ += STAR_ANIMATION_STEP;
                    
                    gamO.count++;
                    // count 1-15 show the four star looks. At count 16 the star is removed and the
                    // bag finally counted.
                    if (gamO.count / STAR_ANIMATION_STEP < 4)
                        gamO.look = STAR_LOOKS[gamO.count / STAR_ANIMATION_STEP];
						else
                    {
						numBags--;
						gamO.setRemovalFlag();
						}
					}
				// Explosion animation.
				else if (gamO.objType == OBJECT_TYPE_EXPLOSION)
				{
					gamO.count++;
					// Eight frames of two ticks each. count starts at -1, so the crashed cart is
					// taken off numCarts 17 ticks after the crash, when count reaches 16.
					if (gamO.count / EXPLOSION_ANIMATION_STEP < CART_EXPLOSION.length)
					{
						gamO.look = CART_EXPLOSION[gamO.count / EXPLOSION_ANIMATION_STEP];
						}
					else
					{
						numCarts--;
						gamO.setRemovalFlag();
						}
					}
			}
		}

		// Remove all object marked for removal.
		removeObjects();
        
		// Check here if the level is finished.
		if (numCarts == 0)
			gameOver();
		else if (numBags == 0)
			levelFinished();
    }

	public void drawObjects()
    {
		// If a movement is currently going on, there are variables available.
		if (moveDir > 0)
		{
			// Draw the moving piece (first this, then all game objects).
			// Only the moving stuff is drawn each time since drawing everything every time would be too heavy.
			drawPiece((int)moveX, (int)moveY, movedPieceType, bufG);
			// And possible also the hole segment behind the moving piece, if it has space in the new location.
			int cx1 = mapXPos + (selectedX - 1) * H_WIDTH;
			int cx2 = cx1 + H_WIDTH * 3;
			int cy1 = mapYPos + selectedY * V_HEIGHT;
			int cy2 = cy1 + V_HEIGHT * 3;
			if (moveDir == 1)  // Moving up, need to look if there is a hole ahead.
			{
				if (drawMap[selectedY + 1][selectedX] != GROUND_HOLE) cy2 -= V_HEIGHT * 2;
			}
			else if (moveDir == 2)  // Moving down. Look if there is hole at the down.
			{
				if (drawMap[selectedY + 2][selectedX] != GROUND_HOLE) cy2 -= V_HEIGHT;
			}
			else if (moveDir == 3)  // Moving left.
			{
				if (drawMap[selectedY + 1][selectedX - 1] != GROUND_HOLE)
				{
					cx1 += H_WIDTH;
					if (drawMap[selectedY + 1][selectedX] != GROUND_HOLE) cy2 -= V_HEIGHT * 2;
				}
				else if (drawMap[selectedY + 1][selectedX] != GROUND_HOLE)
					cx2 -= H_WIDTH * 2;
			}
			else if (moveDir == 4)  // Moving right.
			{
				if (drawMap[selectedY + 1][selectedX + 1] != GROUND_HOLE)
				{
					cx2 -= H_WIDTH;
					if (drawMap[selectedY + 1][selectedX] != GROUND_HOLE) cy2 -= V_HEIGHT * 2;
				}
				else if (drawMap[selectedY + 1][selectedX] != GROUND_HOLE)
					cx1 += (H_WIDTH * 2);
			}
			bufG.clipRect(cx1, cy1, cx2-cx1, cy2-cy1);
			bufG.drawImage(im_edge[natureType], (int)moveX, (int)moveY + V_HEIGHT, this);
			bufG.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		else if (touchedX > 0)
		{
			// Index 6, the highlighted block, marks the touched cell.
			bufG.drawImage(im_block[BLOCK_X.length-1], mapXPos + touchedX * H_WIDTH, mapYPos + touchedY * V_HEIGHT, this);
		}

        // Make a sorting array for the objects so that they will be drawn in order: objects lower on the screen are drawn last.
        int p = 0;  // Number of actual sorting rows.
        for (int i = 0; i <= objCounter; i++)
        if (objs[i] != null)
        {
            // The sort key is posX - 200 * posY. One pixel of height outweighs 200 pixels of x, so
            // objects higher up (larger posY) come first and lower ones are drawn over them.
            // Example: posY 100 gives -20000 + posX.
            sorter[p][0] = (int)(objs[i].posX - 200.0 * objs[i].posY);
            sorter[p][1] = i;  // Includes the object's index, that is used when objects are drawn.
            p++;
        }
        // Then simple sort.
        for (int i = 0; i < p-1; i++)
        for (int j = i+1; j < p; j++)
        if (sorter[i][0] > sorter[j][0])
        {
            int k = sorter[i][0];
            sorter[i][0] = sorter[j][0];
            sorter[j][0] = k;
            k = sorter[i][1];
            sorter[i][1] = sorter[j][1];
            sorter[j][1] = k;
            }

        // And finally draw the sorted objects.
        for (int i = 0; i < p; i++)
        {
			GameObject tmpO = objs[sorter[i][1]];
            
            int look = tmpO.look;
            // A falling object is clipped at fallLimit, so it vanishes below the bottom of its
            // column of holes.
            if (tmpO.fallLimit > 0) bufG.setClip(0, 0, SCREEN_WIDTH, (int)tmpO.fallLimit);
            // posY and posZ grow upward, hence they are subtracted from SCREEN_HEIGHT. The offset
            // puts the object's reference point at its position.
            bufG.drawImage(im_obj[look], (int)(tmpO.posX - OBJ_OFFSET_X[look]), (int)(SCREEN_HEIGHT - tmpO.posY - OBJ_OFFSET_Y[look] - tmpO.posZ), this);
            if (tmpO.fallLimit > 0) bufG.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }
    
	// Go to the actual end sign situation.
	public void showEndSign(int es)
	{
		endSignText = es;
	
		// Add buttons to their default locations.
		gameButtons[BUTTON_END].visible = true;
		gameButtons[BUTTON_END].x = endSignX + 42;
		gameButtons[BUTTON_END].y = endSignY + 163;
		gameButtons[BUTTON_AGAIN].visible = true;
		gameButtons[BUTTON_AGAIN].x = endSignX + 125;
		gameButtons[BUTTON_AGAIN].y = gameButtons[BUTTON_END].y;
		// levelResults is indexed from 0 while level counts from 1, so levelResults[level] is the
		// next level's entry. Level 0 never shows this button.
		gameButtons[BUTTON_FORWARD].visible = (level > 0 && level < levelResults.length && levelResults[level] >= 0);  // Show the button only if the level is greater than zero, there are more levels and the next level is already open.
		gameButtons[BUTTON_FORWARD].x = endSignX + 208;
		gameButtons[BUTTON_FORWARD].y = gameButtons[BUTTON_END].y;

        // Send exit sign out of the screen.
		exitSignTarget = SCREEN_HEIGHT;
        
        // Start animation of the text.
		textAnimateCounter = TEXT_ANIMATE_CYCLE;
	}

    public void drawSigns()
    {
		// Is the level number visible.
		if (level > 0)
		{
			bufG.drawImage(im_sign[0], levelSignX, levelSignY, this);  // 0 = level.
			// The tens digit is at +158 and the ones digit at +185, 27 pixels apart, which is the
			// digit width.
			if (level >= 10) bufG.drawImage(im_numbers[level/10], levelSignX + 158, levelSignY + 44, this);
			bufG.drawImage(im_numbers[level % 10], levelSignX + 185, levelSignY + 44, this);
		}
        
		// Divide the timeLeft with maxTime to find the width of the timer (full width 224 pixels, calculation example: (10/30)*224 = 74.666.
		// Timer rectangle location is timeSignX + 36 as a left corner X, same timeSignY + 35 as a top corner Y, width as the main calculated value.
		bufG.setColor(timerBackground);
		bufG.fillRect(timeSignX + 36, timeSignY + 35, 224, 28);
		bufG.setColor(timerForeground);
		// The bar width is timeLeft * 224 / maxTime. Example: maxTime 660 and timeLeft 330 give
		// 112 pixels.
		bufG.fillRect(timeSignX + 36, timeSignY + 35, (int)(timeLeft*TIME_STRETCH/maxTime), 28);
		bufG.drawImage(im_sign[1], timeSignX, timeSignY, this);  // 1 = time.
            
        bufG.drawImage(im_sign[2], exitSignX, exitSignY, this);  // 2 = exit.

		// If the end sign is shown, animate the text.
		if (mode == GAME_OVER_MODE)
		{
			bufG.drawImage(im_sign[3], endSignX, endSignY, this);  // 3 = end.
			// The counter runs 19 down to 0 and then stays there. The text is centred on the sign
			// horizontally and on y endSignY + 92. Example: the game over text at scale 1.1 is 208
			// pixels wide and starts 52 pixels in.
			if (textAnimateCounter > 0) textAnimateCounter--;
			// Draw the animated text at the location calculated based on the original size (TEXTS) and the current scale, max 0.25 more, doing 20 steps ending with a full-size text.
			bufG.drawImage(im_texts[endSignText], (int)(endSignX + (endSignW - TEXTS_W[endSignText]*textAnimateScale[textAnimateCounter])/2), (int)(endSignY + 92 - TEXTS_H[endSignText]*textAnimateScale[textAnimateCounter]/2), (int)(TEXTS_W[endSignText]*textAnimateScale[textAnimateCounter]), (int)(TEXTS_H[endSignText]*textAnimateScale[textAnimateCounter]), this);
		}

		// Finally, draw the buttons that are currently visible on the screen.
		drawButtons();
    }
    
	// Draw all visible buttons on the screen.
	public void drawButtons()
	{
		for (int i = 0; i < 4; i++)
		if (gameButtons[i].visible) bufG.drawImage(gameButtons[i].getImage(), gameButtons[i].x, gameButtons[i].y, this);
    }

	// Called when the game is lost.
	public void gameOver()
    {
        // Change mode.
		prepareSetMode(GAME_OVER_MODE);

        // Show end sign.
		showEndSign(TEXT_GAME_OVER);
        
		// If time is over, add a gong.
		if (timeLeft <= 0) playSoundEffect(SOUND_GONG);
    }
    
	// Called when the level is successfully finished.
	public void levelFinished()
    {
        // Change mode.
		prepareSetMode(GAME_OVER_MODE);

		// Play the sound effect.
		playSoundEffect(SOUND_FANFARE);
        
        // Find text based on the remaining time.
		if (timeLeft >= greatTime)
		{
			// Time left of greatTime or more is great, at least half of it good, and anything less
			// OK. Example: greatTime 440 with 300 ticks left gives good. TEXT_OK, TEXT_GOOD and
			// TEXT_GREAT are 1, 2 and 3, the same codes stored in levelResults and drawn as stars.
			result = TEXT_GREAT;
			// If the level is played from the editor, pass the level data to the editor applet.
			if (level < 1)
			{
				// Only a level numbered below 1 gets here. On a great result its data goes to the
				// applet named "editorApplet".
				editor editorApplet = (editor)getAppletContext().getApplet("editorApplet");
				editorApplet.showEncryptedLevelData(levelDataString);
			}
		}
		else if (timeLeft >= greatTime/2)
			result = TEXT_GOOD;
		else
			result = TEXT_OK;
			
        // levelResults[level - 1] is this level and levelResults[level] the next one. Results only
        // ever rise, and a locked next level (-1) becomes 0, open with no result. Level 16 has no
        // next entry.
        if (level > 0)
        {
			// Check if the result is better than the previous result of the level.
			if (result > levelResults[level - 1]) levelResults[level - 1] = result;
			
			// If applicable, set new level to open.
			if (level < levelResults.length && levelResults[level] < 0) levelResults[level] = 0;
        }

		// Store level results to cookie.
        saveLevelResults();

        // Show end sign.
		showEndSign(result);
    }

	//////////////////////////////////////////////////
    ///// MOUSE LISTENER AND RELATED METHODS /////////
	//////////////////////////////////////////////////
    public void mouseClicked(MouseEvent me) {}
    
    public void mousePressed(MouseEvent me)
    {
		// The buffer is shown at half size in update(), so mouse coordinates are doubled to get
		// back into the 1024x768 game space.
		double x = me.getX() * 2;
		double y = me.getY() * 2;

		if (mode == MENU_MODE)
		{
			// Detect which button is pressed based on the location inside the button surface and its rotation angle: -0.51 radians.
			// cos(-0.51) = 0.873, sin(-0.51) = 0.488
			for (int i = 0; i < 3; i++)
			{
				// Rotating the offset from the button origin back by 0.51 radians puts the point
				// into the button's own axes, where the hit area is an upright 340x100 box.
				double rotX = (x - BUTTON_X)*0.873 - (y - BUTTON_Y[i])*0.488;
				double rotY = (x - BUTTON_X)*0.488 + (y - BUTTON_Y[i])*0.873;
				// Then compare the values to the button area: 340x100.
				if (rotX > 0 && rotX < 340 && rotY > 0 && rotY < 100) buttonPressed = i;
			}
		}
		else if (mode == LEVEL_MODE)
		{
			for (int i = 0; i < 16; i++)
			if (levelResults[i] >= 0)
                {
					// This is the same 180x140 rectangle the sign is drawn in.
					if (x > 107 + (i & 3) * 210 && x < 107 + (i & 3) * 210 + 180 && y > 40 + (i/4) * 172 && y < 40 + (i/4) * 172 + 140)
					buttonPressed = i;
				}
			
			// Is the back button pressed.
			if (x > 0 && x < 93 && y > 661 && y < 748)
				buttonPressed = 16;
		}
		else if (mode == GAME_MODE)
		{
			if (touchedX < 0)
			{
				// Check if the touch is on a block which is mobile.
				if (x >= mapXPos && x < mapXPos + H_WIDTH * H_BLOCKS && y >= mapYPos && y < mapYPos + V_HEIGHT * V_BLOCKS)
				{
					// Example: a press at (400, 300) game pixels gives column (400 + 28) / 90 = 4
					// and row (300 - 78) / 60 = 3.
					touchedX = (int)((x - mapXPos) / H_WIDTH);
					touchedY = (int)((y - mapYPos) / V_HEIGHT);
					// The order of the tests matters. The neighbour checks run only for mobile
					// blocks, which never lie in the fixed border ring, so touchedY±1 and
					// touchedX±1 stay inside the 12x12 map. A cell whose groundMap and drawMap
					// values differ is still sliding and cannot be picked.
					if (getBlock(groundMap[touchedY][touchedX]) != GROUND_MOBILE || groundMap[touchedY][touchedX] != drawMap[touchedY][touchedX] ||
						(getBlock(groundMap[touchedY-1][touchedX]) != GROUND_HOLE && getBlock(groundMap[touchedY+1][touchedX]) != GROUND_HOLE &&
						getBlock(groundMap[touchedY][touchedX-1]) != GROUND_HOLE && getBlock(groundMap[touchedY][touchedX+1]) != GROUND_HOLE))
					touchedX = -1;
				}
				// Store the coordinates where it was pressed.
				downX = (int)x;
				downY = (int)y;
			}
			
			// Check if the user touched the exit button.
			if (x >= gameButtons[BUTTON_EXIT].x && x < gameButtons[BUTTON_EXIT].x + BUTTONS_W[BUTTON_EXIT])
			if (y >= gameButtons[BUTTON_EXIT].y && y < gameButtons[BUTTON_EXIT].y + BUTTONS_H[BUTTON_EXIT])
			{
				// Set the exit button as pressed.
				gameButtons[BUTTON_EXIT].pressed = true;
				buttonPressed = BUTTON_EXIT;
			}
		}
		else if (mode == GAME_OVER_MODE)
		{
			for (int i = 1; i < 4; i++)
			{
				// Button i is hit-tested with the size of im_buttons[i * 2], the first image of
				// its pair. A hidden button, such as Forward to a locked level, takes no press.
				if (gameButtons[i].visible && x >= gameButtons[i].x && x < gameButtons[i].x + BUTTONS_W[i*2])
				if (y >= gameButtons[i].y && y < gameButtons[i].y + BUTTONS_H[i*2])
				{
					// Set the button as pressed.
					gameButtons[i].pressed = true;
					buttonPressed = i;
				}
			}
		}
	}
	
    public void mouseReleased(MouseEvent me)
    {
		double x = me.getX() * 2;
		double y = me.getY() * 2;

		if (mode == MENU_MODE)
		{
			// If there was a button pressed and it is released on the same button, do button specific action.
			if (buttonPressed >= 0)
			{
				// Detect the button based on the location inside the button surface and its rotation angle: -0.51 radians.
				// cos(-0.51) = 0.873, sin(-0.51) = 0.488
				double rotX = (x - BUTTON_X)*0.873 - (y - BUTTON_Y[buttonPressed])*0.488;
				double rotY = (x - BUTTON_X)*0.488 + (y - BUTTON_Y[buttonPressed])*0.873;
				// Then compare the values to the button area: 340x100.
				if (rotX > 0 && rotX < 340 && rotY > 0 && rotY < 100)
				{
					// Play click sound to confirm.
					playSoundEffect(SOUND_CLICK);

					if (buttonPressed == 0)
						{
						// The play button is clicked -> game level menu.
						prepareSetMode(LEVEL_MODE);
						}
					else if (buttonPressed == 1)
						{
						// Open a new window and show help information.
						try
						{
							getAppletContext().showDocument(new URL("http://help.example/rails/html/help.html"), "_blank");
							}
						catch (Exception e) {}
						}
					else  // The music button is pressed, start or stop the music.
					{
						musicOn = !musicOn;
						if (musicOn)
							playMenuSong();
                                else
                                    stopMenuSong();
                            }
					}
				}
			}
		else if (mode == LEVEL_MODE)
		{
			if (buttonPressed >= 0)
			{
				if (buttonPressed < 16)  // A level sign is pressed.
				{
					if (x > 107 + (buttonPressed & 3) * 210 && x < 107 + (buttonPressed & 3) * 210 + 180 && y > 40 + (buttonPressed/4) * 172 && y < 40 + (buttonPressed/4) * 172 + 140)
					{
						// Play click sound to confirm.
						playSoundEffect(SOUND_CLICK);
						
						// Level files are numbered from 1, matching level.
						setLevelNumberAndString(buttonPressed + 1, getStringFromResource("/level" + (buttonPressed+1) + ".txt"));
					}
				}
				else  // The back button is pressed, go back to the menu.
				{
					// The back button is drawn at (-7, 661) at 100x87, so its right and bottom
					// edges are 93 and 748.
					if (x > 0 && x < 93 && y > 661 && y < 748)
					{
						// Play click sound to confirm.
						playSoundEffect(SOUND_CLICK);
						
						prepareSetMode(MENU_MODE);
					}
				}
			}
		}
		else if (mode == GAME_MODE || mode == GAME_OVER_MODE)
        {
			// First try to move the touched block in the direction of the strongest drag.
			if (moveDir == 0 && touchedX > 0)
            {
				// First check all directions based on distances marked with downY and Y etc...
				double bestVal = -20;
				int bestDir = 0;
				// Up is taken whenever its neighbour is a hole, with no threshold. Each later
				// direction must beat the best drag so far, which starts at -20. Screen y grows
				// downward, so downY - y is the upward drag. Example: with holes above and to the
				// right, a drag 30 pixels right picks right if the vertical drag is under 30.
				if (getBlock(groundMap[touchedY-1][touchedX]) == GROUND_HOLE) { bestVal = downY - y; bestDir = 1; }
				if (getBlock(groundMap[touchedY+1][touchedX]) == GROUND_HOLE && y - downY > bestVal) { bestVal = y - downY; bestDir = 2; }
				if (getBlock(groundMap[touchedY][touchedX-1]) == GROUND_HOLE && downX - x > bestVal) { bestVal = downX - x; bestDir = 3; }
				if (getBlock(groundMap[touchedY][touchedX+1]) == GROUND_HOLE && x - downX > bestVal) { bestVal = x - downX; bestDir = 4; }
				// If there is an empty space in some direction, move the block there.
				if (bestDir > 0)
				{
					moveCount = 0;
					selectedX = touchedX;
					selectedY = touchedY;
					moveX = mapXPos + selectedX * H_WIDTH;
					moveY = mapYPos + selectedY * V_HEIGHT;
					// Remove piece from the drawMap.
					drawMap[selectedY][selectedX] = 0;
					movedPieceType = groundMap[selectedY][selectedX];
					// Set piece to its new location and leave a hole.
					groundMap[selectedY + OFFSET_Y[bestDir]][selectedX + OFFSET_X[bestDir]] = movedPieceType;
					groundMap[selectedY][selectedX] = GROUND_HOLE;
					// Set piece to its new location also in cartMap.
					cartMap[selectedY + OFFSET_Y[bestDir]][selectedX + OFFSET_X[bestDir]] = movedPieceType;
					cartSetHoleX = selectedX;
					cartSetHoleY = selectedY;
					// Draw new hole.
					drawHole(selectedX, selectedY);
					// Find all objects on that block.
					findObjectsToShuffle();
					// Play movement sound effect.
					playSoundEffect(SOUND_SLIDE);
					// Set movement direction.
					moveDir = bestDir;
				}
			}
			// Reset touchedX so that we remove the selection.
			touchedX = -1;
			// Check the end sign buttons.
			for (int i = 1; i < 4; i++)
			{
				if (gameButtons[i].visible && x >= gameButtons[i].x && x < gameButtons[i].x + BUTTONS_W[i*2])
				if (y >= gameButtons[i].y && y < gameButtons[i].y + BUTTONS_H[i*2])
				{
					// Set the button as pressed.
					gameButtons[i].pressed = true;
					buttonPressed = i;
					}
				}

			// Then if a button is pressed and the release is still on it, do the button action.
			if (buttonPressed >= 0)
            {
				gameButtons[buttonPressed].pressed = false;
				if (x >= gameButtons[buttonPressed].x && x < gameButtons[buttonPressed].x + BUTTONS_W[buttonPressed*2])
				if (y >= gameButtons[buttonPressed].y && y < gameButtons[buttonPressed].y + BUTTONS_H[buttonPressed*2])
            {
					// Play click sound to confirm.
					playSoundEffect(SOUND_CLICK);

					switch (buttonPressed)
					{
						case BUTTON_EXIT:
							// Stop game song.
							if (musicOn) stopGameSong();
							// Set the mode back to menu.
							prepareSetMode(MENU_MODE);
							break;
						case BUTTON_END:
							// Set the mode back to menu.
							prepareSetMode(MENU_MODE);
							break;
						case BUTTON_FORWARD:
							// Go to the next level.
							level++;
						// BUTTON_FORWARD has no break, so after level++ execution continues here
						// and loads that level. A level below 1 restarts from the stored
						// levelDataString.
						case BUTTON_AGAIN:
							// Reload the level.
							if (level > 0)
								setLevelNumberAndString(level, getStringFromResource("/level" + level + ".txt"));
							else
								prepareSetMode(GAME_SETUP_MODE);
							break;
					}
				}
			}
        }
        
        // This is cleared after every release, so a pressed state never carries over to the next
        // press.
        buttonPressed = -1;
    }
    
    // Make a list of objects that are on the selected block, so that they can be moved together with it.
	public void findObjectsToShuffle()
	{
		// Objects whose block is the selected one move with it. objectsToShuffle is cleared slot
		// by slot when the slide ends.
		for (int i = 0, j = 0; i <= objCounter; i++)
		if (objs[i] != null)
			if (objs[i].blockX == selectedX && objs[i].blockY == selectedY)
				objectsToShuffle[j++] = objs[i];
	}
    
	public void mouseEntered(MouseEvent me) {}
    public void mouseExited(MouseEvent me) {}
	
	//////////////////////////////////////
	/////////// OBJECT STUFF /////////////
	//////////////////////////////////////
	
	// Add a game object to the first free slot.
	public void addObject(int bx, int by, int t, int lk, int d)
	{
        int i = 0;
        while (i < MAX_OBJ && objs[i] != null) i++;
        // The lowest empty slot is taken, so freed slots are reused before higher ones.
        objs[i] = new GameObject(bx, by, mapYPosiOS);
		objs[i].dir = d;
		objs[i].objType = t;
		objs[i].look = lk;
		// Objects with a direction start halfway along their path.
		if (d != 0)
		{
			objs[i].pathNum = d;
			// Straight paths 1-4 have 30 steps, so counter 15 starts the object with half the path
			// still to go: 15 steps of 2 or 3 pixels.
			objs[i].pathCounter = 15;
		}
		// Set the objCounter correctly, so that sorting etc will not go over the last value.
        if (i > objCounter) objCounter = i;
	}
	
	// Remove all objects that have the removeFlag set to true.
	public void removeObjects()
	{
		for (int i = 0; i <= objCounter; i++)
		if (objs[i] != null)
		if (objs[i].shouldRemove())
		{
			objs[i] = null;
                // This means that we are at the last object in the array.
			if (i == objCounter) objCounter--;
		}
	}

	// Remove all objects completely (e.g. when starting a new level).
	public void removeAllObjects()
	{
		for (int i = 0; i < objs.length; i++) objs[i] = null;
		objCounter = 0;  // Set to 0 so that when adding the first object, it will be in slot 0 and objCounter will stay right.
	}
	
	//////////////////////////////////////
	///////////// AUDIO STUFF ////////////
	//////////////////////////////////////
	
    public void playMenuSong()
    {
        try
        {
			// The menu sequencer is made once and reused. stopMenuSong rewinds it, so the song
			// always restarts from the beginning.
			if (menuSequencer == null)
			{
				Sequence sequence = MidiSystem.getSequence(getClass().getResource( "/susanna.mid" ));
				menuSequencer = MidiSystem.getSequencer();
				menuSequencer.open();
				menuSequencer.setSequence(sequence);
			}
			menuSequencer.start();
        }
        catch (Exception e) {}
   }

    public void stopMenuSong()
    {
        try
        {
			if (menuSequencer != null)
            {
				menuSequencer.stop();
				menuSequencer.setTickPosition(0);
            }
        }
        catch (Exception e) {}
    }

    public void playGameSong()
    {
        try
        {
			// A new sequencer is loaded only when none exists or the nature type has changed since
			// the last load. GAME_SONGS is indexed by natureType 0-2.
			if (gameSequencer == null || lastGameSong != natureType)
			{
				Sequence sequence = MidiSystem.getSequence(getClass().getResource(GAME_SONGS[natureType]));
				// The sequencer of the last song is released before a new one is opened.
				if (gameSequencer != null) gameSequencer.close();
				gameSequencer = MidiSystem.getSequencer();
				gameSequencer.open();
				gameSequencer.setSequence(sequence);
				lastGameSong = natureType;
			}
			gameSequencer.start();
        }
        catch (Exception e) {}
   }

    public void stopGameSong()
    {
        try
        {
			if (gameSequencer != null)
            {
				gameSequencer.stop();
				gameSequencer.setTickPosition(0);
            }
        }
        catch (Exception e) {}
    }

	public void loadSoundEffects()
	{
		try
		{
			// One try covers the whole loop, so a failing file leaves it and all later effects
			// unloaded.
			for (int i = 0; i < 7; i++)
			{
				URL url = this.getClass().getResource(SOUND_NAMES[i]);
				AudioInputStream audioIn = AudioSystem.getAudioInputStream(url);
				soundEffects[i] = AudioSystem.getClip();
				soundEffects[i].open(audioIn);
			}
		}
		catch (Exception e) {}
	}

	public void playSoundEffect(int se)
	{
		try
		{
			// Stopping and rewinding first restarts an effect from the beginning rather than
			// ignoring a repeat. Any failure, such as a clip that never loaded, is ignored.
			if (soundEffects[se].isRunning()) soundEffects[se].stop();
			soundEffects[se].setFramePosition(0);
			soundEffects[se].start();
		}
		catch (Exception e) {}
	}

	//////////////////////////////////////
	//////////// COOKIE OPERATIONS ///////
	//////////////////////////////////////
	
	public String readCookie()
	{
		String data = null;
		
		try
		{
			JSObject myBrowser = JSObject.getWindow(this);
			JSObject myDocument = (JSObject)myBrowser.getMember("document");
			String myCookie  = (String)myDocument.getMember("cookie");
			if (myCookie.length() > 0)
			{
				String[] cookies = myCookie.split(";");
				for (String cookie : cookies)
				{
					int pos = cookie.indexOf("=");
					// The name is the text before the first '=', trimmed of the space that follows
					// each ';'. A cookie with no '=' is not this one.
					if (pos >= 0 && cookie.substring(0, pos).trim().equals(COOKIE_NAME))
					{
						// The value is everything after the first '=', untrimmed.
						data = cookie.substring(pos + 1);
						break;
					}
				}
			}
		}
		catch (JSException jse) {}
		
		return data;
	}
	
	public void storeCookie(String s)
	{
		try
		{
			JSObject win = JSObject.getWindow(this); 
			JSObject doc = (JSObject)win.getMember("document");

			// Create the cookie value. It expires ten years from now; a date in the past would make
			// the browser drop it.
			String data = COOKIE_NAME + "=" + s + "; path=/; expires=" + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusYears(10));		

			// Store the cookie to the browser.
			doc.setMember("cookie", data);
		}
		catch (JSException jse) {}
	}

	//////////////////////////////////////
	//////////////////////////////////////
	//////////////////////////////////////
	
    // Draw the working buffer scaled to half size.
    public void update(Graphics g)
    {
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Everything is drawn at 1024x768 and scaled here to 512x384. The mouse handlers double
		// event coordinates to match.
		g.drawImage(buffer, 0, 0, SCREEN_WIDTH/2, SCREEN_HEIGHT/2, this);
    }

    // Standard paint method here.
    public void paint(Graphics g)
    {
        update(g);
    }
}
