/*
 * Plays zone data through the emulated phone. Each test loads a zone with Phone.playZone, moves or
 * places the player, then advances ticks and keys. It checks player fields, screenState and map
 * tiles. screenState 1 is play and 5 a hint. 3 is a zone's end, where levelCleared tells a clear
 * from a failure. Each test starts its own zone rather than relying on where an earlier test left
 * the player.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// the zones' data played: a zone to its end and into the next, and each object's rule
public class ZoneTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void zone1PlaysToItsEndAndIntoZone2() {
		Phone.playZone(1);
		Phone.clearZone1();
		assertEquals(3, Phone.game().screenState);
		assertTrue("cleared", Phone.game().levelCleared);
		Phone.tap(Phone.SOFT_LEFT);
		// Play must resume before the zone 2 start position is read.
		Phone.waitState(1, 40);
		assertEquals(2, GameScreen.levelNumber);
		assertEquals(48, Phone.player().x);
		assertEquals(224 - 12, Phone.player().y);
		// Moving on saves the new zone number as progress.
		assertEquals(2, GameMIDlet.instance.loadProgress());
	}

	@Test
	public void aHintShowsItsLinesWhereItStands() {
		Phone.playZone(1);
		// Reaching x 64 opens the hint. messageIndex picks the message, whose entries are its
		// lines.
		Phone.walkTo(64);
		assertEquals(5, Phone.game().screenState);
		assertEquals("arrows walk, 0 jumps,", Phone.game().messages[Phone.game().messageIndex][0]);
		assertEquals("1 and 3 jump aside", Phone.game().messages[Phone.game().messageIndex][1]);
		Phone.closeHint();
		assertEquals(1, Phone.game().screenState);
	}

	@Test
	public void aMineKillsAndTheZoneRestartsFromTheLastCheckpoint() {
		Phone.playZone(1);
		// The single tick lets the game register the second checkpoint before walking on into the
		// mine.
		Phone.player().setPosition(320, 180);
		Phone.tick(1);
		assertTrue("second checkpoint", Phone.game().checkpointReached[1]);
		Phone.walkTo(400);
		assertTrue(Phone.player().health <= 0);
		assertTrue(Phone.waitState(3, 40));
		assertFalse("failed", Phone.game().levelCleared);
		Phone.tick(10);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitState(1, 40);
		// The restart returns to the second checkpoint's spot, column 10 times 32 plus 16, with
		// health back to 6.
		assertEquals(10 * 32 + 16, Phone.player().x);
		assertEquals(6, Phone.player().health);
	}

	@Test
	public void spikesHurtAndPickupsRefill() {
		Phone.playZone(1);
		// One shot with 5 leaves 11 ammo. The pickup at x 144 then brings it to 12.
		Phone.tap(Canvas.KEY_NUM5);
		Phone.waitIdle();
		assertEquals(11, Phone.player().ammo);
		Phone.walkTo(64);
		// The hint must be closed first, because walking stops while screenState is 5.
		Phone.closeHint();
		Phone.walkTo(144);
		assertEquals("ammo", 12, Phone.player().ammo);
		Phone.walkTo(208);
		assertTrue("spikes", Phone.player().health < 6);
		// Crawling on to 240 reaches the pickup that restores the health the spikes took.
		Phone.crawlTo(240);
		assertEquals("health", 6, Phone.player().health);
	}

	@Test
	public void crouchingInWaterDrownsThePlayer() {
		Phone.playZone(2);
		Phone.player().setPosition(200, 212);
		Phone.tick(1);
		// Crouching with 8 in the water at y 212 gives moveState 7. Ten ticks there drain energy
		// by more than 20.
		Phone.tap(Canvas.KEY_NUM8);
		assertEquals(7, Phone.player().moveState);
		Phone.tick(10);
		assertTrue(Phone.player().energy < PlayerSprite.maxEnergy - 20);
		assertTrue(Phone.waitState(3, 120));
		assertFalse(Phone.game().levelCleared);
	}

	@Test
	public void aDoorOpensThePassageBeyondIt() {
		Phone.playZone(4);
		Phone.player().setPosition(176, 180);
		Phone.tick(1);
		Phone.crawlTo(240);
		// The first crawl stops short of x 192 while the door is shut. Pressing 2 there opens it
		// and turns tile (6, 5) into 13.
		assertTrue("shut", Phone.player().x < 192);
		Phone.tap(Canvas.KEY_NUM2);
		assertEquals(26, Phone.player().moveState);
		Phone.waitIdle();
		assertEquals(13, Phone.game().map.tileAt(6, 5));
		Phone.crawlTo(240);
		assertTrue(Phone.player().x > 224);
	}

	@Test
	public void pullingZone6sLastSwitchClearsIt() {
		Phone.playZone(6);
		Phone.player().setPosition(112, 180);
		Phone.tick(1);
		Phone.tap(Canvas.KEY_NUM2);
		Phone.waitIdle();
		// The first switch changes tile (3, 4) to 28 but play goes on. Only the switch at x 368
		// ends the zone cleared.
		assertEquals(28, Phone.game().map.tileAt(3, 4));
		assertEquals(1, Phone.game().screenState);
		Phone.player().setPosition(368, 180);
		Phone.tick(1);
		Phone.tap(Canvas.KEY_NUM2);
		assertTrue(Phone.waitState(3, 20));
		assertTrue("cleared", Phone.game().levelCleared);
	}

	@Test
	public void trapBlocksBridgeTheGapInZone7() {
		Phone.playZone(7);
		Phone.player().setPosition(196, 212);
		Phone.walkTo(270);
		// Crossing from 196 to 270 lands the player at floor height in moveState 1 instead of
		// falling into the gap.
		assertEquals(224 - 12, Phone.player().y);
		assertEquals(1, Phone.player().moveState);
	}

	@Test
	public void zone5StartsOnALadder() {
		Phone.playZone(5);
		assertEquals(12, Phone.player().moveState);
		Phone.press(Canvas.KEY_NUM8);
		// Holding 8 climbs down until moveState becomes 1, leaving the player at y 192 - 12.
		Phone.waitMove(1, 80);
		Phone.release(Canvas.KEY_NUM8);
		assertEquals(192 - 12, Phone.player().y);
	}
}
