/*
 * Plays the story intro in three phases held in phase. Phase 0 counts tick down from 3 while a
 * tile overlay chosen by tick covers the page. Phase 2 lets UP and DOWN flip through four
 * text-and-picture pages and blinks a prompt. FIRE starts phase 1, which counts tick up from 0
 * under the same overlay. After that count, phase 1 replaces canvas.screen with a GameScreen at
 * level 1. tick does three jobs: overlay index in phases 0 and 1, and page-arrow highlight timer
 * in phase 2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class IntroScene extends GameScene {
	/**
	 * 0 is the opening countdown, 2 is page browsing and 1 is the closing countdown.
	 */
	int phase = 0;
	
	public IntroScene(GameCanvas c) {
		super(c);
		canvas.setFrameDelay(100);
		pageIndex = 0;
		blinkStep = 0;
		canvas.repaint();
	}

	public final void onKeyReleased(int kc) {}
	/**
	 * Keys act only in phase 2. pageIndex is clamped to 0..3. The sign of tick tells
	 * paintBackground which arrow to highlight until update brings tick back to 0.
	 */
	public final void onKeyPressed(int c) {
		if (phase != 2) 
			return;
		switch (canvas.getGameAction(c)) {
		case Canvas.UP:
			if (pageIndex != 0) 
				pageIndex--;
			tick = -2;
			canvas.repaint();
			return;
		case Canvas.DOWN:
			if (pageIndex != 3) 
				pageIndex++;
			tick = 2;
			canvas.repaint();
			return;
		case Canvas.FIRE:
			// tick restarts at 0 so phase 1 counts the overlay index upward.
			phase = 1;
			tick = 0;
			break;
		}
	}
	/**
	 * Each text line is followed by an empty entry, and paintStr advances 7 pixels per entry, so
	 * lines sit 14 pixels apart.
	 */
	String introStr [] = {
		" A mysterious   ","",
		" meteorite landed  ","",
		" in the Indian Ocean   ","",
		" moments before the ","",
		" tsunami of the    ","",
		" century swept the   ","",
		" coastline of South","",		
		" Asia."
	};
	String storyStr0[]= {
		" The luminous rock   ","",
		" was being seized ,  ","",
		" and two of the    ","",
		" world’s top DNA ","",
		" scientists were    ","",
		" being kidnapped.   "
	};
	String storyStr1 []= {
		" Intelligence    ","",
		" shows that Dr. Ma   ","",
		" the clone maniac,     ","",
		" is now working on   ","",
		" bionic clones in     ","",
		" his secret lab ","",
		" somewhere in Asia. "
		
	};
	String storyStr2 []= {
		" Captain Ah Lok of  ","",
		" the Flash Squad is  ","",
		" assigned to sneak ","",
		" into Dr. Ma’s HQ    ","",
		" to rescue the   ","",
		" scientists and to","",
		" locate the clone ","",		
		" lab."	
	};
	public final void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		// Phases 0 and 1 draw the same overlaid page. Only phase 2 shows the prompt, visible while
		// blinkStep is below 4, which is 4 of its 9 values.
		switch (phase) {
		case 0:
			paintFrame(g);
			return;
		case 1:
			paintFrame(g);
			return;
		case 2:
			paintBackground(g);
			if (blinkStep < 4)
			GameMIDlet.drawText(g, GameMIDlet.instance.font,
					"press 5 to continue"
					, 88, 192, 0, 0, GameMIDlet.promptStyle, 7, 1);
			paintStr(g);
			break;
		}
		}
	/**
	 * Starts at 3 so phase 0 takes three updates to count down before switching to phase 2 on the
	 * fourth.
	 */
	int tick = 3;
	int pageIndex, blinkStep;
	public final void update() {
		if (phase == 0) {
			canvas.repaint();
			if (tick > 0) {
				tick--;
				return;
			}
			phase = 2;
			tick = 0;
			
			return;
		}
		
		// tick goes 0, 1, 2, 3 over three updates; the fourth update creates the game screen.
		if (phase == 1) {
			canvas.repaint();
			if (tick < 3) {		
				tick++;
				return;
			}
			// The static level number is set before GameScreen is constructed.
			GameScreen.levelNumber = 1;
			canvas.screen = null;			
			canvas.screen = new GameScreen(canvas);
			canvas.repaint();
			return;
		}
		
		// While tick is positive, update returns early without blinking or repainting; a negative
		// tick moves toward 0 and the blink still runs.
		if (tick > 0) {
			tick--;
			return;
		}
		if (tick < 0) {
			tick++;
		}
		// blinkStep cycles 0..8.
		if (blinkStep < 8)
			blinkStep++;
		else blinkStep = 0;
		canvas.repaint();}
	/**
	 * Drops the shared DirectGraphics handle; TileMap.paint gets a new one from its Graphics when
	 * it finds it null.
	 */
	public final void release() {
		Entity.directGraphics = null;
	}
	
	/**
	 * Draws the page, then covers 176 by 208 with a grid of 32 pixel tiles from fadeTiles[tick].
	 * Here tick is 0..3 in both phases that call this.
	 */
	private final void paintFrame(Graphics g) {
		paintBackground(g);
		
		paintStr(g);
		
		g.setClip(0, 0, 176, 208);
		// 6 columns and 7 rows of 32 pixels span 192 by 224, which covers the clip.
		for (int c = 0; c < 6; c++) { for (int r = 0; r < 7; r++) { g.drawImage(GameMIDlet.instance.fadeTiles[tick], c << 5, r << 5, Graphics.TOP | Graphics.LEFT); } }
	}

	/**
	 * Picks the lines for pageIndex; any value outside 0..3 draws no text.
	 */
	private final void paintStr(Graphics g) {
		String strs [] = null;
		switch (pageIndex) {
		case 0:
			strs = introStr;
			break;
		case 1:
			strs = storyStr0;
			break;
		case 2:
			strs = storyStr1;
			break;
		case 3:
			strs = storyStr2;
			break;				
		}
		if (strs == null)
			return;
		int y = 67;
		for (int i = 0; i < strs.length; i++) {
			GameMIDlet.drawText(g, GameMIDlet.instance.font, strs[i], 85, y, 0,
					15, GameMIDlet.storyStyle, 5, 0);
			y += 7;
			
		}
	}

	/**
	 * Source rectangles as x, y, width, height within introSheet, drawn with a zero offset.
	 */
	short bandRect [] = {149, 0, 26, 176};
	
	short noOffset [] = {0, 0};
	
	short cornerRect [] = {63, 129, 81, 47};
	short insetRect [] = {0, 129, 53, 36,
	};
	short pictureRect0[] = {0, 0, 74, 64};
	short pictureRect2 [] = {75, 0, 74, 64};
	short pictureRect1 [] = {0, 65, 74, 64};
	short pictureRect3 [] = {75, 65, 74, 64};
	private final void paintBackground(Graphics g) {
	// Six 26 pixel bands from y 28 reach y 184.
	for (int r = 0; r < 6; r++) {
		Entity.drawFrame(GameMIDlet.instance.introSheet, g, 0, r * 26 + 28, bandRect, noOffset, 4);
					
	}
		// The same corner piece is drawn at the four corners, each with its own transform mode
		// from 0 to 3.
		Entity.drawFrame(GameMIDlet.instance.introSheet, g, 0, 28, cornerRect, noOffset, 0);
		Entity.drawFrame(GameMIDlet.instance.introSheet, g, 0, 183, cornerRect, noOffset, 2);
		Entity.drawFrame(GameMIDlet.instance.introSheet, g, 176, 28, cornerRect, noOffset, 1);
		Entity.drawFrame(GameMIDlet.instance.introSheet, g, 176, 183, cornerRect, noOffset, 3);
		
		Entity.drawFrame(GameMIDlet.instance.introSheet, g, 10, 134, insetRect, noOffset, 0);
			switch(pageIndex){
			case 0:
				Entity.drawFrame(GameMIDlet.instance.introSheet, g, 2, 66, pictureRect0,noOffset, 0);			
				break;
			case 1:
				Entity.drawFrame(GameMIDlet.instance.introSheet, g, 2, 66, pictureRect1, noOffset, 0);			
				break;
			case 2:
				Entity.drawFrame(GameMIDlet.instance.introSheet, g, 2, 66, pictureRect2, noOffset, 0);
				break;
			case 3:
				Entity.drawFrame(GameMIDlet.instance.introSheet, g, 2, 66, pictureRect3, noOffset, 0);
				break;
			}
		
			// The clip window plus the shifted sheet show sheet pixels from x 0 and y 165, a 57 by
			// 9 region.
			g.setClip(61, 44, 57, 9);
			g.drawImage(GameMIDlet.instance.introSheet, 61, -121, Graphics.TOP | Graphics.LEFT);
			
			// The full clip is restored before the divider lines.
			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			g.setColor(74, 73, 56);    
				
				g.drawLine(0, 57 , 176, 57 );
				
				g.drawLine(81, 57 , 81, 178  );

		// page arrows; the pressed one is highlighted while the page changes
		g.setClip(125, 59, 7, 4);
		// The up arrow comes from sheet x 53, y 130 and the down arrow from y 135. The highlighted
		// versions sit 9 pixels lower in the sheet.
		g.drawImage(GameMIDlet.instance.introSheet, 72, -71, Graphics.TOP | Graphics.LEFT);
		g.setClip(125, 178, 7, 4);
		g.drawImage(GameMIDlet.instance.introSheet, 72, 43, Graphics.TOP | Graphics.LEFT);
		if (tick < 0 && phase == 2) {
			g.setClip(125, 59, 7, 4);
			g.drawImage(GameMIDlet.instance.introSheet, 72, -80, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (tick > 0 && phase == 2) {
			g.setClip(125, 178, 7, 4);
			g.drawImage(GameMIDlet.instance.introSheet, 72, 34, Graphics.TOP | Graphics.LEFT);
		}
	}

	
}
