/*
 * Holds a button's position, visibility and two images; getImage returns the pressed image while
 * pressed is true, otherwise the default one.
 */
import java.awt.Image;

public class GameButton {
	int x, y; // Position on the screen
	boolean pressed; // If it is pressed down
	boolean visible;
	Image defaultImage;
	Image pressedImage;

	public GameButton(Image im1, Image im2){
		defaultImage = im1;
		pressedImage = im2;
		pressed = false;
		visible = false;
	}

	public Image getImage(){
		if (pressed){
			return pressedImage;
		}
		return defaultImage;
	}
}
