import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class Entity {

	// the view, shared by all: its top left in the world, the tiles it covers, and where the world lands on screen
	static int viewX, viewY, firstCol, firstRow, lastCol, lastRow;
	static int offsetX, offsetY;
	static DirectGraphics directGraphics;
	static Image buffer;

	// drawFrame's transforms: 0 as it is, 1 mirrored left to right, 2 mirrored top to bottom, 3 both, 4 turned a quarter
	static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
			Sprite.TRANS_MIRROR_ROT270 };

	public int x, y;
	boolean visible = true;

	public abstract void paint(Graphics g);

	public static final void setOrigin(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	// draws the part {x, y, w, h} of the sheet so that its anchor point {ax, ay} lands on (x, y); the clip is left on the frame
	public static final void drawFrame(Image sheet, Graphics g, int x, int y, short[] rect, short[] anchor, int transform) {
		int w = rect[2];
		int h = rect[3];
		int left = x - ((transform & 1) == 0 ? anchor[0] : w - anchor[0]);
		int top = y - ((transform & 2) == 0 ? anchor[1] : h - anchor[1]);
		if (transform == 4) {
			left = x - anchor[1];
			top = y - anchor[0];
		}
		g.setClip(left, top, transform == 4 ? h : w, transform == 4 ? w : h);
		g.drawRegion(sheet, rect[0], rect[1], w, h, TRANSFORMS[transform], left, top, Graphics.TOP | Graphics.LEFT);
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void translate(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(boolean v) {
		visible = v;
	}
}
