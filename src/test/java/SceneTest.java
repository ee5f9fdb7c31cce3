/*
 * Each test plays through the screens around the zones by keys and ticks alone, checking the
 * screen object, screenState and the player and camera fields. The pause helper opens the pause
 * menu, where taps of 8 pick a row and the left soft key takes it. The tests that end the MIDlet
 * restart it through Phone, so the tests after them still find a canvas to drive.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// the story, the pause menu, looking around, a zone's end and the ending, played from the start
public class SceneTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	static void pause() {
		// The left soft key in play opens the pause menu (state 2), and five ticks pass before the
		// test sends it keys.
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals(2, Phone.game().screenState);
		Phone.tick(5);
	}

	@Test
	public void theStoryTurnsItsPagesAndStartsZone1() {
		Phone.canvas.screen = new MenuScreen(Phone.canvas);
		Phone.tap(Canvas.KEY_NUM5);
		IntroScene story = (IntroScene) Phone.canvas.screen;
		Phone.tap(Canvas.KEY_NUM8);
		// The tap sent before the five ticks is dropped while the first page fades in.
		assertEquals("no keys while it fades in", 0, story.pageIndex);
		Phone.tick(5);
		for (int i = 0; i < 5; i++)
			Phone.tap(Canvas.KEY_NUM8);
		// Five forward taps leave the story on page 3, not 5, and a tap of 2 goes back one page.
		assertEquals(3, story.pageIndex);
		Phone.tap(Canvas.KEY_NUM2);
		assertEquals(2, story.pageIndex);
		Phone.tap(Canvas.KEY_NUM5);
		Phone.tick(4);
		// Four ticks after fire, the zone title shows as state -1; states 0 and then 1 follow as
		// the zone starts.
		assertEquals("Zone 1 title", -1, Phone.game().screenState);
		assertEquals(1, GameScreen.levelNumber);
		assertTrue(Phone.waitState(0, 20));
		assertTrue(Phone.waitState(1, 10));
	}

	@Test
	public void thePauseMenuContinuesRestartsFlipsSoundAndLeaves() throws Exception {
		Phone.playZone(1);
		Phone.walkTo(64);
		Phone.closeHint();
		Phone.walkTo(120);
		int x = Phone.player().x;
		pause();
		Phone.tap(Phone.SOFT_LEFT);
		assertEquals("continue", 1, Phone.game().screenState);
		assertEquals(x, Phone.player().x);
		pause();
		// The row one down restarts the zone, so the player is back at his starting x of 48.
		Phone.tap(Canvas.KEY_NUM8);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitState(1, 40);
		assertEquals("restart", 48, Phone.player().x);
		pause();
		boolean sound = GameMIDlet.instance.soundEnabled;
		// Two rows down is sound, which 6 flips; the third row, taken with the left soft key,
		// leaves for the main menu.
		Phone.tap(Canvas.KEY_NUM8);
		Phone.tap(Canvas.KEY_NUM8);
		Phone.tap(Canvas.KEY_NUM6);
		assertEquals("sound", !sound, GameMIDlet.instance.soundEnabled);
		Phone.tap(Canvas.KEY_NUM8);
		Phone.tap(Phone.SOFT_LEFT);
		assertTrue("main menu", Phone.canvas.screen instanceof MenuScreen);
		Phone.playZone(1);
		pause();
		// Six taps down reach the exit row.
		for (int i = 0; i < 6; i++)
			Phone.tap(Canvas.KEY_NUM8);
		GameMIDlet midlet = GameMIDlet.instance;
		Phone.tap(Phone.SOFT_LEFT);
		assertTrue("exit", Phone.ended(midlet));
		Phone.restart();
	}

	@Test
	public void lookingAroundMovesTheViewWithinItsBoundsAndGivesItBack() {
		Phone.playZone(1);
		int target = Phone.game().cameraTarget, y = Phone.game().cameraY;
		Phone.tap(Canvas.KEY_NUM9);
		assertEquals(27, Phone.player().moveState);
		Phone.press(Canvas.KEY_NUM6);
		Phone.tick(30);
		Phone.release(Canvas.KEY_NUM6);
		assertTrue(Phone.game().cameraTarget < target);
		// Thirty ticks with 6 held lower cameraTarget, by no more than 176 + 12, one screen width
		// and 12. Up moves cameraY by at most 72 + 12, and the second tap of 9 gives back state 1
		// and the old target.
		assertTrue(Phone.game().cameraTarget >= target - 176 - 12);
		Phone.press(Canvas.KEY_NUM2);
		Phone.tick(30);
		Phone.release(Canvas.KEY_NUM2);
		assertTrue(Phone.game().cameraY < y);
		assertTrue(Phone.game().cameraY >= y - 72 - 12);
		Phone.tap(Canvas.KEY_NUM9);
		assertEquals(1, Phone.player().moveState);
		assertEquals(target, Phone.game().cameraTarget);
	}

	@Test
	public void fallingOffTheMapFailsTheZoneAndTheRightSoftKeyGoesToTheMenu() {
		Phone.playZone(4);
		Phone.player().setPosition(272, 180);
		// Walking right from (272, 180) in zone 4 falls off the map. State 3 with levelCleared
		// false marks the zone as failed.
		Phone.walkTo(320);
		assertTrue(Phone.waitState(3, 40));
		assertFalse(Phone.game().levelCleared);
		Phone.tick(10);
		Phone.tap(Phone.SOFT_RIGHT);
		assertTrue(Phone.canvas.screen instanceof MenuScreen);
	}

	@Test
	public void clearingZone7RollsTheCreditsThenTheMainMenu() {
		Phone.playZone(7);
		Phone.walkTo(64);
		Phone.closeHint();
		Phone.walkTo(80);
		Phone.tap(Canvas.KEY_NUM2);
		assertTrue("the switches start the platforms", Phone.waitState(4, 20));
		Phone.waitState(1, 80);
		Phone.waitIdle();
		Phone.walkTo(144);
		Phone.tap(Canvas.KEY_NUM2);
		Phone.waitIdle();
		Phone.crawlTo(200);
		Phone.walkTo(284);
		PlatformTest.rideUp(Phone.game().platforms[0]);
		Phone.walkTo(500);
		// Reaching x 500 in zone 7 ends the game: state 6 with frames slowed to 200 ms, after
		// which 130 ticks of credits return to the menu.
		assertEquals(6, Phone.game().screenState);
		assertEquals(200, Phone.canvas.frameDelay);
		Phone.tick(130);
		assertTrue(Phone.canvas.screen instanceof MenuScreen);
	}
}
