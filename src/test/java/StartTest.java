/*
 * Boots the emulated phone once for the whole class, then checks three things: the start state,
 * the key-to-action mapping, and that a saved zone survives a MIDlet restart. The start state is
 * the main menu screen on the current canvas, a 208-pixel height, and loaded data and sprite
 * frames. Every test shares that one started GameMIDlet and canvas. The restart test replaces
 * GameMIDlet.instance, so code after it must read the field afresh.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

// the start, the keys' actions and the zone kept across a restart (GameMIDlet and GameCanvas)
public class StartTest {

	/**
	 * Runs once, so each test sees whatever state the earlier tests left.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void theStartShowsTheMainMenuFullScreen() {
		assertTrue(Phone.canvas.screen instanceof MenuScreen);
		assertSame(Phone.canvas, Display.getDisplay(GameMIDlet.instance).getCurrent());
		assertEquals(208, Phone.canvas.getHeight());
		assertNotNull(GameMIDlet.instance.data[36]);
		assertEquals(52, GameMIDlet.instance.spriteFrames[0].length);
	}

	@Test
	public void everyKeyReachesTheScenesAsItsAction() {
		// Each pair is a key code and the game action getGameAction must give for it. The star key
		// expects 0, which MIDP returns for a key with no game action.
		int[][] keys = { { Canvas.KEY_NUM2, Canvas.UP }, { Canvas.KEY_NUM4, Canvas.LEFT }, { Canvas.KEY_NUM6, Canvas.RIGHT },
				{ Canvas.KEY_NUM8, Canvas.DOWN }, { Canvas.KEY_NUM5, Canvas.FIRE }, { Canvas.KEY_NUM0, 76 }, { Canvas.KEY_NUM1, 148 },
				{ Canvas.KEY_NUM3, 147 }, { Canvas.KEY_NUM7, 85 }, { Canvas.KEY_NUM9, 111 }, { Canvas.KEY_POUND, 149 },
				{ Phone.SOFT_LEFT, 100 }, { Phone.SOFT_RIGHT, 99 }, { Canvas.KEY_STAR, 0 } };
		for (int i = 0; i < keys.length; i++)
			assertEquals("key " + keys[i][0], keys[i][1], Phone.canvas.getGameAction(keys[i][0]));
		// This is the reverse check: getKeyCode for each standard action must map back to the same
		// action.
		int[] arrows = { Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE };
		for (int i = 0; i < arrows.length; i++)
			assertEquals(arrows[i], Phone.canvas.getGameAction(Phone.canvas.getKeyCode(arrows[i])));
		// and in play: 6 walks right, 0 jumps
		Phone.playZone(1);
		int x = Phone.player().x;
		Phone.press(Canvas.KEY_NUM6);
		Phone.tick(2);
		Phone.release(Canvas.KEY_NUM6);
		assertTrue(Phone.player().x > x);
		// Letting the walk settle first means the 5 read below comes from the jump, not from
		// walking.
		Phone.waitIdle();
		Phone.tap(Canvas.KEY_NUM0);
		assertEquals(5, Phone.player().moveState);
	}

	@Test
	public void theZoneKeptIsStillThereAfterTheMIDletRestarts() throws Exception {
		// The 5 must reach the new instance through what saveProgress stores, not through the old
		// object's fields.
		GameMIDlet.instance.saveProgress(5);
		GameMIDlet old = GameMIDlet.instance;
		GameMIDlet.quit();
		assertTrue(Phone.ended(old));
		Phone.restart();
		assertNotSame(old, GameMIDlet.instance);
		assertEquals(5, GameMIDlet.instance.loadProgress());
	}
}
