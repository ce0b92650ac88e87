/*
 * Provides the AWT level-editor surface: a 10 by 10 grid on the left and a palette image on the
 * right holding ground types, rails, the hole, decorations, cart, bag and obstacles. Mouse presses
 * pick a grid cell or a palette piece, and keys move the cursor, place or delete pieces and turn
 * carts. Each change rewrites the shared groundArray and decos state, and refreshGrid redraws the
 * offscreen background that update copies to the screen. createLevelString and loadLevel turn that
 * state into a line-based text format and back, and encryptString and decryptString wrap that text
 * for the editor's text area.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

class EditCanvas extends Canvas implements MouseListener, MouseMotionListener, KeyListener{
	editor owner;
	BufferedImage background;
	Graphics bg;
	/**
	 * Size of the offscreen image; refreshGrid clears only the part left of PIECEIMAGE_X, so the
	 * palette drawn to the right survives redraws.
	 */
	public final int WIDTH=652,HEIGHT=332;

	/**
	 * Top-left pixel of the grid; each cell is 45 by 30 pixels, so the grid spans 450 by 300
	 * pixels.
	 */
	static final int MAP_X=1,MAP_Y=21;
	static final int PIECEIMAGE_X=470,PIECEIMAGE_Y=1;
	/**
	 * Source rectangles of the 36 pieces inside pieces.png, also used for palette hit tests and
	 * highlights after adding PIECEIMAGE_X/Y. Index ranges: 0-2 ground types, RAIL_BASE (3) to 17
	 * rails, HOLE (18), DECO_BASE (19) to 26 the eight decorations, CART (27), BAG (28) and 29-35
	 * obstacles.
	 */
	static final int PIECE_X[]={0,45,90, 0,45, 90,135, 0,45,90,135, 0,45, 90,135, 0,45, 90,135, 0,45,90,135, 0,45,90,135, 0,45,  0,124, 44,80, 124,82,82},
		   PIECE_Y[]={0, 0, 0,30,30, 30, 30,60,60,60, 60,90,90, 90, 90,120,120,120,120,150,150,150,150,180,180,180,180,210,210,247,258,255,210,210, 255,290},
		   PIECE_W[]={45,45,45,45,45, 45, 45,45,45,45, 45,45,45, 45, 45, 45,45,45, 45, 45,45,45, 45,45, 45, 45, 45,45,  35, 43,43, 38, 44, 46,42,42},
		   PIECE_H[]={30,30,30,30,30, 30, 30,30,30,30, 30,30,30, 30, 30, 30,30,30, 30, 30,30,30, 30,30, 30, 30, 30,  37, 37,50, 46, 44, 45,48,35,37};
	static final int NUM_PIECES=36;

	/**
	 * Pixel offsets for object sprites, indexed by object index minus CART, so the bag uses entry
	 * 1 and obstacles entries 2 to 8; negative Y lifts the sprite above its cell.
	 */
	static final int ADJUST_X[] = {3,7,2,5,4,4,5,3,4};
	static final int ADJUST_Y[] = {-10,-9,-24,-13,-19,-14,-14,-7,-10};
	/**
	 * Offsets for the cart sprite, one per direction 0-3, matching the order of carts[].
	 */
	static final int CARTADJ_X[] = {5,5,3,3};
	static final int CARTADJ_Y[] = {-8,-8,-10,-10};

	static final int RAIL_BASE=3, HOLE=18;
	static final int DECO_BASE=19;
	static final int CART=27;
	static final int BAG=28;

	/**
	 * carts[] is indexed by cart direction; digits[] holds the images 0-9 drawn over the
	 * decoration palette entries.
	 */
	BufferedImage pieceImage, pieces[]=new BufferedImage[NUM_PIECES], carts[]=new BufferedImage[4], digits[]=new BufferedImage[10];

	/**
	 * Index 0-2 of the ground tile repeated under every grid cell.
	 */
	int groundType=0;
	/**
	 * Each cell packs three fields: bits 0-7 the ground piece (0 empty, 3-17 rail, 18 hole), bits
	 * 8-15 the object piece (0 none, 27 cart, 28 bag, 29 and up obstacle), bits 16-23 the cart
	 * direction 0-3. Example: rail 5 with a cart facing direction 2 is 5 + 27*256 + 2*65536 =
	 * 137989.
	 */
	int groundArray[][]=new int[10][10];
	int cursorX,cursorY;
	/**
	 * Palette index placed by Space; only ever RAIL_BASE to HOLE or CART and above, which update
	 * relies on to index the PIECE arrays.
	 */
	int selectedPiece=RAIL_BASE;
	/**
	 * Count 0-9 for decoration DECO_BASE+i; clicks cycle it modulo 10, so each count is written as
	 * one digit.
	 */
	int decos[] = new int[8];


	Color backgroundColor=new Color(192, 192, 192);

	public EditCanvas(editor edit){
		owner=edit;
		background=new BufferedImage(WIDTH,HEIGHT,BufferedImage.TYPE_INT_RGB);
		bg=background.getGraphics();
		bg.setColor(backgroundColor);
		bg.fillRect(0,0,WIDTH,HEIGHT);
		try{
			pieceImage= ImageIO.read(getClass().getResourceAsStream("/pieces.png"));

			for(int i=0;i<NUM_PIECES;i++) pieces[i]=pieceImage.getSubimage(PIECE_X[i],PIECE_Y[i],PIECE_W[i],PIECE_H[i]);

			BufferedImage tmpCarts= ImageIO.read(getClass().getResourceAsStream("/carts.png"));
			carts[0]=tmpCarts.getSubimage(0,0,40,39);
			carts[1]=tmpCarts.getSubimage(40,0,40,39);
			carts[2]=tmpCarts.getSubimage(0,39,45,38);
			carts[3]=tmpCarts.getSubimage(45,39,45,38);
			// Digits are two rows of five 18 by 18 cells starting at y=77; digit 7 comes from
			// x=36, y=95.
			for(int i=0;i<10;i++) digits[i]=tmpCarts.getSubimage(18*(i%5),77+18*(i/5),18,18);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// The palette is drawn only here, because refreshGrid never paints at or right of
		// PIECEIMAGE_X.
		bg.drawImage(pieceImage,PIECEIMAGE_X,PIECEIMAGE_Y,this);

		// Must come after the image loading, since it ends in refreshGrid, which draws from
		// pieces[] and carts[].
		clearEverything();

		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
	}

	/**
	 * Leaves groundType and the cursor unchanged; loadLevel depends on the zeroed cells because it
	 * ORs fields into them.
	 */
	public void clearEverything(){
		for(int y=0;y<10;y++)
			for(int x=0;x<10;x++) groundArray[y][x]=0;
		selectedPiece=RAIL_BASE;

		for(int x=0;x<8;x++) decos[x] = 0;

		refreshGrid();
	}

	public void refreshGrid(){
		bg.setColor(backgroundColor);
		bg.fillRect(0,0,PIECEIMAGE_X,HEIGHT);
		// First pass lays the ground tile everywhere so the second pass can draw over a complete
		// base.
		for(int y=0;y<10;y++)
			for(int x=0;x<10;x++){
				bg.drawImage(pieces[groundType],MAP_X+x*45,MAP_Y+y*30,this);
			}
		// Cells go row by row from the top, so a sprite lifted by a negative offset is drawn after
		// the row above it and appears in front of it.
		for(int y=0;y<10;y++)
			for(int x=0;x<10;x++){
				if((groundArray[y][x]&255) >= RAIL_BASE && (groundArray[y][x]&255) <= HOLE)  //rail piece or hole in the low byte
					bg.drawImage(pieces[groundArray[y][x]&255],MAP_X+x*45,MAP_Y+y*30,this);
				// Bits 8-15 give the object index; values above CART are bags and obstacles and
				// share ADJUST_X/Y.
				int ob = (groundArray[y][x]&65280)>>8;
				if(ob > CART)  //bag or obstacle on this position
					bg.drawImage(pieces[ob],MAP_X+x*45 + ADJUST_X[ob-CART],MAP_Y+y*30 + ADJUST_Y[ob-CART],this);
				else if(ob == CART){  //cart image and offset depend on its direction
					// Bits 16-23 hold the direction 0-3, which picks both the cart image and its
					// offset.
					int dir = (groundArray[y][x]&16711680)>>16;
					bg.drawImage(carts[dir],MAP_X+x*45 + CARTADJ_X[dir],MAP_Y+y*30 + CARTADJ_Y[dir],this);
				}
			}
	}

	/**
	 * Returns null when the level is valid, otherwise every problem as newline-separated messages.
	 * Example: max "60" and best "30" pass; "30" and "30" fail because the max must be strictly
	 * higher, and "abc" gives the format message.
	 */
	public String verifyLevel(String maxTime, String bestTime){
		StringBuffer sb = new StringBuffer(100);
		try{
			int mt = Integer.parseInt(maxTime);
			int bt = Integer.parseInt(bestTime);
			if(mt <= 0 || bt <= 0 || mt <= bt)
				sb.append("Times must be positive and the max time must be the higher number\n");
		}catch(NumberFormatException nfe){
			sb.append("Incorrect time format\n");
		}
		boolean hasCart = false, hasBag = false, hasHole = false;
		// A level needs at least one cart, one bag and one hole somewhere on the grid, plus a
		// nonzero total of decoration counts.
		for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++){
                if((groundArray[y][x]&65280)>>8 == CART) hasCart = true;
                if(((groundArray[y][x]&65280)>>8) == BAG) hasBag = true;
                if((groundArray[y][x]&255) == HOLE) hasHole = true;
			}
		if(!hasCart) sb.append("Cart missing\n");
		if(!hasBag) sb.append("Bags missing\n");
		if(!hasHole) sb.append("No hole\n");
		int decoCount = 0;
		for(int i = 0; i < decos.length; i++)
			decoCount += decos[i];
		if(decoCount == 0) sb.append("No ground decorations\n");

		if(sb.length() > 0) return sb.toString();
		else return null;
	}

	/**
	 * Produces 16 lines: ten grid rows, the ground type, then comma-joined records for carts
	 * "x,y,d", bags "x,y" and obstacles "x,y,t", decorations "n,c", and finally "secs,bestSecs".
	 * Coordinates are single digits because the grid is 10 by 10, which lets loadLevel parse by
	 * fixed stride.
	 */
	public String createLevelString(String lev, String secs, String bestSecs){
		StringBuffer sb = new StringBuffer(300);

		for(int y=0;y<10;y++){
			for(int x=0;x<10;x++){
				int p=groundArray[y][x]&255;
				// Empty ground is '.', the hole a space, and rails letters from 'a'; rail 5
				// becomes 'c'.
				if(p==0) sb.append('.');
				else if(p==HOLE) sb.append(' ');
				else if(p>=RAIL_BASE && p<HOLE) sb.append((char)('a'+(p-RAIL_BASE)));
			}
			sb.append('\n');
		}
		sb.append(groundType);
		sb.append('\n');
		int cartCount= 0;
		for(int y=0;y<10;y++)
			for(int x=0;x<10;x++)
			if((groundArray[y][x]&65280)>>8 == CART){
				if(cartCount > 0) sb.append(',');
				sb.append(x);
				sb.append(',');
				sb.append(y);
				sb.append(',');
				// Directions are written as 1-4; loadLevel subtracts '1' to get 0-3 back.
				sb.append(1+((groundArray[y][x]&16711680)>>16));
				cartCount++;
			}
		sb.append('\n');
		int bagCount = 0;
		for(int y=0;y<10;y++)
			for(int x=0;x<10;x++)
			if(((groundArray[y][x]&65280)>>8) == BAG){
				if(bagCount > 0) sb.append(',');
				sb.append(x);
				sb.append(',');
				sb.append(y);
				bagCount++;
			}
		sb.append('\n');
		int obstCount = 0;
		for(int y=0;y<10;y++)
			for(int x=0;x<10;x++)
			if(((groundArray[y][x]&65280)>>8) > BAG){
				if(obstCount > 0) sb.append(',');
				sb.append(x);
				sb.append(',');
				sb.append(y);
				sb.append(',');
				// Obstacle indices 29-35 are written as 0-6.
				sb.append(((groundArray[y][x]&65280)>>8) - BAG - 1);
				obstCount++;
			}
		sb.append('\n');
		int decoCount = 0;
		for (int i = 0; i<8; i++){
			// Only nonzero counts are written; loadLevel leaves the rest at the 0 set by
			// clearEverything.
			if(decos[i] > 0){
				if(decoCount > 0) sb.append(',');
				sb.append(1+i);
				sb.append(',');
				sb.append(decos[i]);
				decoCount++;
			}
		}
		sb.append('\n');
		sb.append(secs);
		sb.append(',');
		sb.append(bestSecs);
		sb.append('\n');

		return sb.toString();
	}

	public void saveLevel(String lev, String secs, String bestSecs){
		try{
			// The file name is relative, so it lands in the process's working directory.
			Writer out= new BufferedWriter(new OutputStreamWriter(new FileOutputStream("level"+lev+".txt"),"UTF-8"));
			out.write(createLevelString(lev, secs, bestSecs));
			out.flush();
			out.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void loadLevelFromString(String s) throws Exception {
		loadLevel(new StringReader(s));
	}

	public void loadLevelFromFile(String lev) throws Exception {

		// The file is closed when loading ends, whether it succeeds or throws.
		try(Reader inr= new InputStreamReader(new FileInputStream("level"+lev+".txt"),"UTF-8")){
			loadLevel(inr);
		}
	}

	/**
	 * Reads the lines in the order createLevelString writes them. A short or missing line makes
	 * charAt or the null from readLine throw, and the exception reaches the caller after
	 * clearEverything has already wiped the grid.
	 */
	public void loadLevel(Reader inr) throws Exception {
		clearEverything();
		BufferedReader br= new BufferedReader(inr);
		String s;

		for(int y=0;y<10;y++){
			s = br.readLine();
			for(int x=0;x<10;x++){
				// Each row needs at least ten characters; '.' and any other character below 'a'
				// leave the cell empty.
				char c = s.charAt(x);
				if(c==' ') groundArray[y][x] = HOLE;
				else if(c>='a') groundArray[y][x] = RAIL_BASE + c-'a';
			}
		}

		s = br.readLine();
		groundType = s.charAt(0)-'0';
		s = br.readLine();
		// Stride 6 covers "x,y,d" plus the separating comma. Example: "3,5,3,0,0,1" puts a cart at
		// (3,5) with direction 2 and one at (0,0) with direction 0.
		for(int i=0; i < s.length(); i+=6){
			int x = s.charAt(i)-'0';
			int y = s.charAt(i+2)-'0';
			int type = s.charAt(i+4)-'1';
			// ORed onto the rail already set from the grid rows.
			groundArray[y][x] |= ((CART<<8)+(type<<16));
		}
		s = br.readLine();
		for(int i=0; i < s.length(); i+=4){
			int x = s.charAt(i)-'0';
			int y = s.charAt(i+2)-'0';
			groundArray[y][x] |= (BAG<<8);
		}
		s = br.readLine();
		for(int i=0; i < s.length(); i+=6){
			int x = s.charAt(i)-'0';
			int y = s.charAt(i+2)-'0';
			// Adding BAG+1 reverses createLevelString, so a written 0 becomes obstacle 29.
			int ob = (s.charAt(i+4)-'0'+BAG+1)<<8;
			groundArray[y][x] |= ob;
		}
		s = br.readLine();
		for(int i=0; i < s.length(); i+=4){
			// Decoration numbers 1-8 map to indices 0-7.
			int dNum = s.charAt(i)-'1';
			int dType = s.charAt(i+2)-'0';
			decos[dNum] = dType;
		}
		// The last line's two tokens go straight into the editor's time fields.
		StringTokenizer st= new StringTokenizer(br.readLine(),",");
		owner.timeF.setText(st.nextToken());
		owner.bestF.setText(st.nextToken());

		refreshGrid();
		repaint();
	}

	/**
	 * Runs s through AES in CFB8 mode without padding, with the fixed key and IV built here, into
	 * memory and returns Base64 text. CFB8 keeps the output as long as the text's bytes. Any
	 * exception yields null.
	 */
	public String encryptString(String s){
		String res = null;
		try {
			byte[] keyBytes="1234123412341234".getBytes();
			byte[] ivBytes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
			SecretKey key=new SecretKeySpec(keyBytes,"AES");
			IvParameterSpec IV=new IvParameterSpec(ivBytes);
			Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, IV);
			ByteArrayOutputStream bits= new ByteArrayOutputStream();
			CipherOutputStream cstream = new CipherOutputStream(bits, cipher);
			Writer cw = new OutputStreamWriter(cstream);
			cw.write(s);
			cw.flush();
			// Closing also closes the CipherOutputStream, which finishes the cipher so every byte
			// is in bits before toByteArray.
			cw.close();
			res= DatatypeConverter.printBase64Binary(bits.toByteArray());
		}
		catch (Exception e){}
		return res;
	}

	/**
	 * Reverses encryptString with the same key, IV and mode, decodes the bytes as UTF-8 and trims
	 * surrounding whitespace, such as the level string's trailing newline; null on any failure.
	 */
	public String decryptString(String s){
		String res = null;
		try {
			byte[] keyBytes="1234123412341234".getBytes();
			byte[] ivBytes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
			SecretKey key=new SecretKeySpec(keyBytes,"AES");
			IvParameterSpec IV=new IvParameterSpec(ivBytes);
			Cipher decipher = Cipher.getInstance("AES/CFB8/NoPadding");
			decipher.init(Cipher.DECRYPT_MODE, key, IV);
			byte[] bits = DatatypeConverter.parseBase64Binary(s);
			byte[] decoded = decipher.doFinal(bits);
			res = new String(decoded, "UTF-8").trim();
		}
		catch (Exception e){}
		return res;
	}

	public void mouseClicked(MouseEvent me){
	}
	public void mousePressed(MouseEvent me){
		int x=me.getX(),y=me.getY();
		// Example: a press at (100, 50) selects cursorX = 99/45 = 2 and cursorY = 29/30 = 0.
		if(x>=MAP_X&&x<MAP_X+450&&y>=MAP_Y&&y<MAP_Y+300){
			cursorX=(x-MAP_X)/45;
			cursorY=(y-MAP_Y)/30;
			repaint();
		} else if(x>=PIECEIMAGE_X && y >= PIECEIMAGE_Y){
			int p=-1;
			// All 36 rectangles are tested, so when rectangles overlap, the highest matching index
			// wins.
			for(int i=0;i<NUM_PIECES;i++)
				if(x>=PIECEIMAGE_X+PIECE_X[i] && x<PIECEIMAGE_X+PIECE_X[i]+PIECE_W[i]
				&& y>=PIECEIMAGE_Y+PIECE_Y[i] && y<PIECEIMAGE_Y+PIECE_Y[i]+PIECE_H[i])
					p=i;
			// Ground types apply at once, rails and the hole become the piece to place,
			// decorations bump their count, and cart, bag and obstacles become the piece to place.
			if(p>=0 && p<RAIL_BASE){
				groundType=p;
				refreshGrid();
				repaint();
			}
			else if(p>=0 && p <= HOLE){
				selectedPiece=p;
				repaint();
			}
			else if(p >= DECO_BASE && p <CART){
				// A count of 9 wraps to 0.
				decos[p-DECO_BASE] = (decos[p-DECO_BASE]+1)%10;
				repaint();
			}
			else if(p>=CART){
				selectedPiece=p;
				repaint();
			}
		}
	}
	public void mouseReleased(MouseEvent me){
	}
	public void mouseEntered(MouseEvent me){
	}
	public void mouseExited(MouseEvent me){
	}
	public void mouseDragged(MouseEvent me){
	}
	public void mouseMoved(MouseEvent me){
	}
	public void keyPressed(KeyEvent ke){
		int k=ke.getKeyCode();
		switch(k){
			case KeyEvent.VK_LEFT:
				if(cursorX>0) cursorX--;
				break;
			case KeyEvent.VK_RIGHT:
				if(cursorX<9) cursorX++;
				break;
			case KeyEvent.VK_UP:
				if(cursorY>0) cursorY--;
				break;
			case KeyEvent.VK_DOWN:
				if(cursorY<9) cursorY++;
				break;
			case KeyEvent.VK_SPACE:
				if(selectedPiece >= RAIL_BASE && selectedPiece <= HOLE){  //Filling the place in groundArray with rail, blatocka or hole
					// The mask keeps only the object byte, so a cart stays but its direction
					// resets to 0.
					groundArray[cursorY][cursorX]= (groundArray[cursorY][cursorX]&65280) + selectedPiece;
					refreshGrid();
				}
				else if((selectedPiece == CART || selectedPiece == BAG) &&
					(groundArray[cursorY][cursorX]&255) > 0 && (groundArray[cursorY][cursorX]&255) != HOLE)  //Cart or bag on a rail piece
				{
					groundArray[cursorY][cursorX]= (groundArray[cursorY][cursorX]&255) + 256*selectedPiece;
					refreshGrid();
				}
				else if(selectedPiece > BAG && (groundArray[cursorY][cursorX]&255) == 0){  //Obstacles on empty places
					groundArray[cursorY][cursorX]= (groundArray[cursorY][cursorX]&255) + 256*selectedPiece;
					refreshGrid();
				}
				break;
			case KeyEvent.VK_DELETE:
			case KeyEvent.VK_BACK_SPACE:
				if(groundArray[cursorY][cursorX] != 0){  //if the chosen place in groundArray isn't empty, Delete removes all
					groundArray[cursorY][cursorX]=0;
					refreshGrid();
				}
				break;
			case KeyEvent.VK_1:
			case KeyEvent.VK_2:
			case KeyEvent.VK_3:
			case KeyEvent.VK_4:
				if(((groundArray[cursorY][cursorX]&65280)>>8) == CART)  //chosen object is a Cart, changing its direction
				{
					// Keeps ground and object, and sets the direction from the key; VK_3 gives
					// direction 2.
					groundArray[cursorY][cursorX]= (groundArray[cursorY][cursorX]&65535) + 65536*(k-KeyEvent.VK_1);
					refreshGrid();
				}
				break;
		}
		// Runs for every key so cursor moves show without a grid redraw.
		repaint();
	}
	public void keyReleased(KeyEvent ke){
	}
	public void keyTyped(KeyEvent ke){
	}

	/**
	 * Overridden so AWT's default clearing is skipped: the full background image covers the
	 * canvas, then red frames mark the cursor cell, the ground type and the selected piece.
	 */
	public void update(Graphics g){
		g.drawImage(background,0,0,this);
		g.setColor(Color.red);
		g.drawRect(MAP_X+cursorX*45-1,MAP_Y+cursorY*30-1,45+1,30+1);
		// The ground types sit at x = groundType*45, y = 0 in the palette, matching
		// PIECE_X/PIECE_Y for indices 0-2.
		g.drawRect(PIECEIMAGE_X+groundType*45-1,PIECEIMAGE_Y-1,45+1,30+1);
		g.drawRect(PIECEIMAGE_X + PIECE_X[selectedPiece]-1,PIECEIMAGE_Y+PIECE_Y[selectedPiece]-1,PIECE_W[selectedPiece]+1,PIECE_H[selectedPiece]+1);

		// Each decoration's count is drawn as a digit 13 and 6 pixels inside its palette tile.
		for (int i = 0; i < 8; i++)
			g.drawImage(digits[decos[i]],PIECEIMAGE_X + PIECE_X[DECO_BASE+i]+13,PIECEIMAGE_Y+PIECE_Y[DECO_BASE+i]+6,this);
	}

	public void paint(Graphics g){
		// Sends painting through update so both paths draw the same way.
		update(g);
	}



}
