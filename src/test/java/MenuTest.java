/*
 * Each test starts from a new MenuScreen. Taps of 8 step down the rows: continue is one down,
 * sound two and exit three. Then 5 or 6 acts on the row.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the main menu: new game, continue, sound, exit
public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Before
	public void mainMenu() {
		Phone.canvas.screen = new MenuScreen(Phone.canvas);
	}

	@Test
	public void newGameShowsTheStoryAndFireThereStartsZone1() {
		// Setting the zone to 4 first means reading 1 afterwards proves that a new game resets it.
		GameScreen.levelNumber = 4;
		Phone.tap(Canvas.KEY_NUM5);
		assertTrue(Phone.canvas.screen instanceof IntroScene);
		Phone.tick(5);
		Phone.tap(Canvas.KEY_NUM5);
		Phone.tick(5);
		assertTrue(Phone.canvas.screen instanceof GameScreen);
		assertEquals(1, GameScreen.levelNumber);
	}

	@Test
	public void continueStartsTheZoneAfterTheOneCleared() throws Exception {
		GameMIDlet.instance.saveProgress(1);
		Phone.playZone(1);
		// Clearing zone 1 and taking the left soft key moves on to zone 2, which continue must
		// find again after the restart.
		Phone.clearZone1();
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(2, GameScreen.levelNumber);
		Phone.restart();
		// levelNumber is static and survives the restart, so it is set back to 1; only the stored
		// progress can then give 2.
		GameScreen.levelNumber = 1;
		Phone.tap(Canvas.KEY_NUM8);
		Phone.tap(Canvas.KEY_NUM5);
		assertTrue(Phone.canvas.screen instanceof GameScreen);
		assertEquals(2, GameScreen.levelNumber);
	}

	@Test
	public void soundFlipsAndThePauseMenuFollows() {
		boolean sound = GameMIDlet.instance.soundEnabled;
		Phone.tap(Canvas.KEY_NUM8);
		Phone.tap(Canvas.KEY_NUM8);
		Phone.tap(Canvas.KEY_NUM6);
		assertEquals(!sound, GameMIDlet.instance.soundEnabled);
		Phone.tap(Canvas.KEY_NUM6);
		assertEquals(sound, GameMIDlet.instance.soundEnabled);
		// Once off the sound row, 6 leaves sound as it was.
		Phone.tap(Canvas.KEY_NUM8);
		Phone.tap(Canvas.KEY_NUM6);
		assertEquals(sound, GameMIDlet.instance.soundEnabled);
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception {
		GameMIDlet midlet = GameMIDlet.instance;
		for (int i = 0; i < 3; i++)
			Phone.tap(Canvas.KEY_NUM8);
		Phone.tap(Canvas.KEY_NUM5);
		assertTrue(Phone.ended(midlet));
		assertNull(midlet.canvas.loop);
		// The restart leaves a running MIDlet for the tests that follow.
		Phone.restart();
	}
}
