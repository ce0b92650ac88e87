/**
 * Base state for an object on the 12 by 12 block field. The constructor turns block coordinates
 * into screen coordinates, and objType doubles as a removal mark that setRemovalFlag sets and
 * shouldRemove checks.
 */
class GameObject{
	final int H_BLOCKS = 12;  // Number of horizontal blocks
	final int V_BLOCKS = 12;  // and vertical blocks

	// The resolution is fixed to 1024x768, so the size of boxes is also fixed.
	
	final int H_WIDTH = 90;  // Width of each square, in pixels
	final int V_HEIGHT = 60;  // and height
	final int SCREEN_WIDTH = 1024;  // Screen size, in pixels
	final int SCREEN_HEIGHT = 768;
	int blockX;  // x-coordinate in the land matrix
	int blockY;  // y-coordinate in the land matrix
	int dir; // direction index
	double posX;  // x-coordinate on the screen
	double posY;  // y-coordinate on the screen
	double posZ; // Height above the floor
	int look; // Variable to show selected image
	int objType;  // Object type, -1 marks the object for removal
	int pathNum;  // Path of movement
	int pathCounter;  // Variable to count sub steps of movement inside one block
	int count; // Variable for vertical movements
	double fallLimit;

	// The constructor takes in the block coordinates, and base level of the floor
	
	public GameObject(int bx, int by, double baseY){  
		blockX = bx;
		blockY = by;
		// bx=2 gives posX = -28 + 90*2.5 = 197; with baseY 700, by=1 gives posY = 700 - 60*1.5 =
		// 610, so higher block rows sit higher on screen.
		posX = -28.0 + H_WIDTH*(0.5 + bx);
		posY = baseY - V_HEIGHT*(0.5 + by);
		count = 0;
		posZ = 0;
	}
	
	// Use this function to remove the object
	public void setRemovalFlag(){
		// Overwrites the real type, so it cannot be read afterwards.
		objType = -1;
	}
	
	// Returns true if the object has been marked for removal
	public boolean shouldRemove(){
		if (objType == -1)
			return true;
		return false;
	}
}
