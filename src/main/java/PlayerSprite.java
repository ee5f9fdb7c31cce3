/*
 * Draws a frame-sequenced character whose frame tables come from GameMIDlet.instance.spriteFrames.
 * The constructor flag picks kind 0 (tables 0 and 2, full energy) or kind 1 (tables 1 and 3,
 * health 2). setSequence, setFrameIndex and advanceFrame move through the byte sequences. paint
 * draws the current frame, and for kind 1 with health left also draws an effectSheet overlay. That
 * overlay depends on the static flashing and effectTimer or on moveState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerSprite extends Entity {
	
	/**
	 * Entries are frame numbers into frameRects and frameOffsets; being bytes, each must stay
	 * below 128.
	 */
	static byte idleSeq[] = {0};
	static byte throwSeq[] = {38, 39, 39, 39, 40, 39, 39};
	static byte throwEndSeq[] = {39, 38, 0};
	static byte runSeq[] = {11, 12, 13, 14, 18, 15, 16, 17};
	static byte turnSeq[] = {3, 4, 5, 6, 7, 8, 9, 10};
	static byte jumpSeq[] = {1, 2};
	static byte stepSeq [] = {2,1,1};
	static byte stillSeq[] = {34};
	static byte crouchSeq[] = {34, 35, 36, 36, 36, 37, 36, 36, 36, 36};
	static byte crouchThrowEndSeq[] = {36, 35, 34};
	static byte deadSeq[] = {29};
	static byte fallSeq[] = {21, 22, 23, 24};
	static byte hangSeq[] = { 23,25, 26, 27 ,28};
	static byte dropSeq[] = {28, 27,26, 25, 23};
	static byte grabSeq[] = {19, 20, 21};
	static byte backJumpSeq[] = {21, 20, 19};
	static byte climbOverSeq[] = {29, 30, 31, 32, 33};
	static byte vaultSeq[] = {33, 32, 31, 30, 29};
	static byte pullSeq[] = {19,19, 20, 43, 44,44,43, 20, 19};
	static byte pushSeq[] = {19,19, 20,41, 42,42, 20, 19};
	static byte punchSeq[] = {45, 45, 45, 45, 46, 46, 46,46};
	static byte deathSeq[] = {47, 47, 48, 49, 49,50,51,51};
	
	
	static byte[][] vaultOffsets = {
			{-4, -4},
			{8, -20},
			{10, -5},
			{6, -8}};
	static byte[][] weaponOffsets = {
			{0, 6},
			{-12, 11},
			{-4, 10},
			{0, 10}};
	static byte[][] climbOffsets = {
			{0, -10},
			{0, -8},
			{0, -10},
			{0, -10}};
	static byte[][] headOffsets = {
			{0, 10},
			{0, 10},
			{0, 8},
			{0, 10}};
	
	int moveState;
	int subState;
	
	
	
	int direction;
	int speedY;
	int speedX;
	int phaseCount;
	boolean crawlHeld;
	boolean dead;
	boolean ready;
	int ammo = 0;
	int frameIdx;
	int health;
	/**
	 * Static, so every kind 0 sprite starts with the same energy.
	 */
	static int maxEnergy = 200;
	boolean onPlatform;
	int energy;
	boolean throwQueued;
	boolean pendingWalk;
	boolean alerted;
	
	
	static byte[] shieldSeq = {2}  ;
	static byte[] slashSeq = {3, 4, 5, 5, 6, 7, 8, 8};
	static byte[] crouchShootSeq = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
		1,1};
	
	static byte[] aimSeq = {9, 19};
	static byte[] walkSeq = {19, 9};
	static byte[] shootSeq = {19, 19, 19, 10, 10, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19,
		19,
		19};
	
	static byte[] blockSeq = {11, 12, 11, 11, 11, 11, 11, 11, 11, 11,  
		11, 11, 11, 11, 11,
		11,
		11};

	
	static byte[] rollSeq = {13, 13, 13, 13, 13, 13,13, 13, 14, 14, 14, 14, 14, 
			14, 14, 14, 14, 14, 14, 14};
	static byte[] spinKickSeq = {15, 15, 16, 17, 17, 18, 18, 18, 18, 18, 18, 18};
	static byte[] leapSeq = {20, 20, 20};
	byte kind;
	Image sheet;
	short[][] frameRects;
	short[][] frameOffsets;
	byte[] sequence;
	int frameIndex;
	int flipState;


	int role;

	/**
	 * Static, so one change affects the overlay of every kind 1 sprite at once.
	 */
	static boolean flashing = false;	
	static int effectTimer = 0;

	int hurtTimer = -1;
	boolean lockedFlag = false;
	

	/**
	 * sequence starts null, so setSequence must run before paint, currentFrame or advanceFrame.
	 */
	public PlayerSprite(Image img, boolean isPlayer) {
		if (isPlayer) {
			kind = 0;
			frameRects = GameMIDlet.instance.spriteFrames[0];
			sheet = img;
			frameOffsets = GameMIDlet.instance.spriteFrames[2];
			frameIdx = -1;
			onPlatform = false;
			dead = false;
			energy = maxEnergy;
			ready = false;			
		} else {
			kind = 1;
			frameRects = GameMIDlet.instance.spriteFrames[1];
			sheet = img;
			frameOffsets = GameMIDlet.instance.spriteFrames[3];
			health = 2;
			hurtTimer = -1;
		}
	}

	public final void setSequence(byte[] seq) {
		sequence = seq;
		frameIndex = 0;
	}

	/**
	 * Only the upper end is clamped; with length 8, index 10 becomes 7.
	 */
	public final void setFrameIndex(int idx) {
		if (idx > sequence.length - 1) {
			frameIndex = sequence.length - 1;
			return;
		}
		frameIndex = idx;
	}

	public final int currentFrame() {
		return sequence[frameIndex];
	}

	public final int getFrameIndex() {
		return frameIndex;
	}

	public final int getSequenceLength() {
		return sequence.length;
	}

	public final short[] getFrameOffset(int idx) {
		return frameOffsets[idx];
	}

	/**
	 * Returns a new array each call holding rect indices 2 and 3, the width and height.
	 */
	public final int[] getFrameSize(int idx) {
		int[] size = {0, 0};
		size[0] = frameRects[idx][2];
		size[1] = frameRects[idx][3];
		return size;
	}

	/**
	 * Wraps to 0 after the last entry.
	 */
	public final void advanceFrame() {
		if (frameIndex < sequence.length - 1) {
			frameIndex++;
			return;
		}
		frameIndex = 0;
	}

	public final void setFlip(int mode) {
		flipState = mode;
	}

	public final int getFlip() {
		return flipState;
	}

	/**
	 * Only flipState 1 draws mirrored; any other value draws unmirrored.
	 */
	public final void paint(Graphics g) {
		Entity.drawFrame(sheet, g, getX() + Entity.offsetX, getY() + Entity.offsetY, frameRects[sequence[frameIndex]], frameOffsets[sequence[frameIndex]],
				flipState == 1 ? 1 : 0);
		// the overlay effects are drawn only for kind 1 while phases remain
		if (kind != 1 || health <= 0) 
			return;
		// The overlay sits 50 pixels above the anchor in moveState 8 and 62 otherwise. The sheet
		// is shifted left so the 3 by 13 clip shows one strip of effectSheet; anchor 20 is TOP |
		// LEFT.
		if (effectTimer > 0 && flashing) {
			int yOffset = 0;
			if (moveState == 8) {
				yOffset = 50;
			} else {
				yOffset = 62;
			}
			g.setClip(getX() - 2 + Entity.offsetX, getY() - yOffset + Entity.offsetY, 3, 13);
			g.drawImage(GameMIDlet.instance.effectSheet, getX() - 1075 + Entity.offsetX, getY() - yOffset - 1 + Entity.offsetY, 20);
			
		} else if (moveState == 12) {
			// Without the flash, moveState 12 shows a wider 7 by 13 strip at the fixed height.
			g.setClip(getX() - 2 + Entity.offsetX, getY() - 62 + Entity.offsetY, 7, 13);
			g.drawImage(GameMIDlet.instance.effectSheet, getX() - 1081 + Entity.offsetX, getY() - 62 + Entity.offsetY, 20);
		}
	}


	
	static int pauseTime = 7;

}
