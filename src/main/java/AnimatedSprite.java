import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Entity {
	
	static int WALK[] = {
			0,0,1,2,3,4,4};
	static int STAND[] = {0, 1};
	static int JUMP_UP[] = {0, 0, 1, 2};
	static int ATTACK[] = {0, 0, 1, 2, 2, 3, 4, 5};
	static int HURT[] = {0, 0, 1};
	static int DOWN[] = {0, 1, 2};
	static int RELEASE[] = {2, 2, 1, 0, 1, 2};
	static int HARDFALL[] = {0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3};
	static int KO[] = {0, 1, 1, 2, 2, 3, 3, 4, 4};
	static int INF_BLINK[] = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1};
	static int INF_FLASH[] = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1};
	static int PAUSE[] = {0};
	static int PAUSE2[] = {0};
	static int PAUSE3[] = {0};
	static int ALL[] = {0, 1, 2, 3, 4, 5};
	static int ONE[] = {0};
	
	public Image sheet;
	short[][] frameRects;
	short[][] frameOffsets;
	int[] sequence;
	int frameIndex;
	int timer;
	int frameDelay;
	int flipState;
	int cachedIndex;
	int speed;
	int anchorX;
	int anchorY;
	int lastSize;
	
	public AnimatedSprite(Image img, short[][] rects, short[][] offsets, int[] seq) {
		sheet = img;
		frameRects = rects;
		frameOffsets = offsets;
		sequence = seq;
		frameIndex = 0;
		flipState = 0;
		setVisible(false);
		cachedIndex = -1;
	}
	
	public final void advance() {
		if (frameIndex < sequence.length - 1) {
			frameIndex++;
			return;
		}
		frameIndex = 0;
	}
  
	public final void draw(Graphics g) {
		boolean visible = false;
		int left = getX() - ((flipState == 0) ? frameOffsets[sequence[frameIndex]][0] : (frameRects[sequence[frameIndex]][2] - frameOffsets[sequence[frameIndex]][0]));
		int right = getX() + ((flipState == 0) ? (frameRects[sequence[frameIndex]][2] - frameOffsets[sequence[frameIndex]][0]) : frameOffsets[sequence[frameIndex]][0]);
		
		// draw only when the frame overlaps the 176 pixel wide view
		if (right >= Entity.flags && left <= Entity.flags + 176) {
			visible = true;
			}
				
			
				if (visible)
				Entity.drawFrame(sheet, g, getX() + Entity.offsetX, getY() + Entity.offsetY, frameRects[sequence[frameIndex]], frameOffsets[sequence[frameIndex]],
						flipState == 1 ? 1 : 0);
	}
	
	
}
