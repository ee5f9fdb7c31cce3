import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// the moving platforms (SpriteLayer) and Entity.drawFrame's placing
public class PlatformTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	// waits on the lower floor for the rising platform, jumps on it and rides it to the top
	static void rideUp(SpriteLayer lift) {
		for (int i = 0; i < 200; i++) {
			// The mover with heading 2 is taken as the rising one.
			AnimatedSprite up = lift.movers[0].heading == 2 ? lift.movers[0] : lift.movers[1];
			// The jump starts once that mover is low (y past 190) with turnStep -1.
			if (up.y > 190 && up.turnStep == -1)
				break;
			Phone.tick(1);
		}
		Phone.tap(Canvas.KEY_NUM2);
		// The ride ends when the player is above y 100, at most 50 ticks later.
		for (int i = 0; i < 50 && Phone.player().y > 100; i++)
			Phone.tick(1);
	}

	@Test
	public void theSwitchStartsZone4sPlatformsAndOneCarriesThePlayer() {
		Phone.playZone(4);
		SpriteLayer track = Phone.game().platforms[0];
		int x = track.movers[0].x;
		// The platforms stay still until the switch sets animate.
		Phone.tick(10);
		assertEquals("still before the switch", x, track.movers[0].x);
		Phone.walkTo(96);
		Phone.closeHint();
		Phone.walkTo(112);
		// 2 at the switch (x 112) throws it. The view pans to the platforms (screen state 4), then
		// goes back to play (1).
		Phone.tap(Canvas.KEY_NUM2);
		assertTrue("the view goes to the platforms", Phone.waitState(4, 20));
		assertTrue(track.animate);
		Phone.waitState(1, 80);
		Phone.player().setPosition(272, 180);
		// Wait, at most 200 ticks, until the mover reaches (270, 150), where a jump from (272,
		// 180) lands on it.
		for (int i = 0; i < 200 && !(track.movers[0].x == 270 && track.movers[0].y == 150); i++)
			Phone.tick(1);
		Phone.tap(Canvas.KEY_NUM2);
		for (int i = 0; i < 12 && !Phone.game().isTouchingPlatform(); i++)
			Phone.tick(1);
		assertTrue("on the platform", Phone.game().isTouchingPlatform());
		int px = Phone.player().x;
		Phone.tick(20);
		// In 20 ticks the platform carries the player at least 54 px.
		assertTrue("carried across", Phone.player().x >= px + 54);
		// The player's bottom rides 13 below the mover's y.
		assertEquals(track.movers[0].y + 13, Phone.game().playerBottom);
	}

	// a pan to a track whose first end is three columns from the map's right end sees one column past the map; likewise a row
	@Test
	public void aViewPastTheMapsLastColumnAndRowPaints() {
		GameScreen game = Phone.playZone(4);
		// Columns and rows are 32 px (<< 5). With 20 columns the map is 640 px, and the 176 px
		// wide view from 480 reaches 656, past column 19; lastCol must stop at 19.
		game.drawScene(Phone.screen, (game.map.tiles.length << 5) - 160, (game.map.tiles[0].length << 5) - 160);
		assertEquals(game.map.tiles.length - 1, Entity.lastCol);
		assertEquals(game.map.tiles[0].length - 1, Entity.lastRow);
	}

	@Test
	public void drawFramePlacesTheAnchorUnderEachTransform() {
		Image sheet = Image.createImage(4, 2);
		Graphics s = sheet.getGraphics();
		s.setColor(0x000000);
		s.fillRect(0, 0, 4, 2);
		s.setColor(0xff0000);
		s.fillRect(0, 0, 1, 1);
		short[] rect = { 0, 0, 4, 2 };
		short[] anchor = { 1, 0 };
		// where the red top left pixel lands, for the frame drawn at (10, 10) with its anchor (1, 0) there
		int[][] red = { { 9, 10 }, { 10, 10 }, { 9, 9 }, { 10, 9 }, { 10, 9 } };
		for (int t = 0; t < 5; t++) {
			Image target = Image.createImage(20, 20);
			Graphics g = target.getGraphics();
			Entity.drawFrame(sheet, g, 10, 10, rect, anchor, t);
			int[] pixels = new int[400];
			target.getRGB(pixels, 0, 20, 0, 0, 20, 20);
			int reds = 0;
			for (int i = 0; i < 400; i++) {
				if ((pixels[i] & 0xffffff) == 0xff0000) {
					reds++;
					assertEquals("transform " + t, red[t][0] + red[t][1] * 20, i);
				}
			}
			assertEquals(1, reds);
			// The clip is the drawn frame: 4 wide, except under transform 4, where the 4 x 2 frame
			// is drawn 2 wide.
			assertEquals("the clip is left on the frame", t == 4 ? 2 : 4, g.getClipWidth());
		}
	}
}
