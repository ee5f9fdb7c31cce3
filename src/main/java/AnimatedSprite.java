/*
 * Draws a sprite by stepping through a sequence of frame numbers, where each number picks a source
 * rectangle and an anchor offset. advance moves to the next frame and wraps back to the start.
 * paint works out the frame's horizontal extent around getX(), mirrored when flipState is 1. It
 * skips the draw when that extent lies outside the 176 pixel view that starts at Entity.viewX.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Entity {
	
	/**
	 * Shared frame-number cycles; a sprite's sequence holds one, and each entry indexes frameRects
	 * and frameOffsets.
	 */
	static int walkCycle[] = {
			0,0,1,2,3,4,4};
	static int coinCycle[] = {0, 1};
	static int jumpCycle[] = {0, 0, 1, 2};
	static int attackCycle[] = {0, 0, 1, 2, 2, 3, 4, 5};
	static int idleCycle[] = {0, 0, 1};
	static int downCycle[] = {0, 1, 2};
	static int splashCycle[] = {2, 2, 1, 0, 1, 2};
	static int fireCycle[] = {0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3};
	static int cursorCycle[] = {0, 1, 1, 2, 2, 3, 3, 4, 4};
	static int runCycle[] = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1};
	static int flashCycle[] = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1};
	static int pauseCycle[] = {0};
	static int holdCycle[] = {0};
	static int blinkCycle[] = {0};
	static int ALL[] = {0, 1, 2, 3, 4, 5};
	static int sequenceAll[] = {0};
	
	public Image sheet;
	short[][] frameRects;
	short[][] frameOffsets;
	int[] sequence;
	int frameIndex;
	int col;
	int row;
	int flipState;
	int ownerIndex;
	int heading;
	int turnStep;
	int stepY;
	int stepX;
	
	/**
	 * Starts hidden, on the first frame, unflipped, with ownerIndex -1.
	 */
	public AnimatedSprite(Image img, short[][] rects, short[][] offsets, int[] seq) {
		sheet = img;
		frameRects = rects;
		frameOffsets = offsets;
		sequence = seq;
		frameIndex = 0;
		flipState = 0;
		setVisible(false);
		ownerIndex = -1;
	}
	
	/**
	 * Wraps after the last entry; a sequence of length 3 gives 0, 1, 2, 0.
	 */
	public final void advance() {
		if (frameIndex < sequence.length - 1) {
			frameIndex++;
			return;
		}
		frameIndex = 0;
	}
  
	public final void paint(Graphics g) {
		// Index 2 of a rect is the frame width and index 0 of an offset is the anchor x. With x
		// 100, width 30 and anchor 10, the frame spans 90 to 120 unflipped and 80 to 110 flipped.
		int left = getX() - ((flipState == 0) ? frameOffsets[sequence[frameIndex]][0] : (frameRects[sequence[frameIndex]][2] - frameOffsets[sequence[frameIndex]][0]));
		int right = getX() + ((flipState == 0) ? (frameRects[sequence[frameIndex]][2] - frameOffsets[sequence[frameIndex]][0]) : frameOffsets[sequence[frameIndex]][0]);
		
		// draw only when the frame overlaps the 176 pixel wide view
		if (right >= Entity.viewX && left <= Entity.viewX + 176)
				Entity.drawFrame(sheet, g, getX() + Entity.offsetX, getY() + Entity.offsetY, frameRects[sequence[frameIndex]], frameOffsets[sequence[frameIndex]],
						flipState == 1 ? 1 : 0);
	}
	
	
}
