/*
 * Each test enters a zone through Phone.playZone, moves the player with the keypad and checks
 * where the move leaves him: his y, his moveState and the tile cell the game reports. When
 * standing, his y is 12 above the floor line in every assertion, as in 96 - 12. Positions set with
 * setPosition skip the walk to the spot under test. Waits such as waitIdle and waitMove are capped
 * in ticks, so a move that never ends shows up as a failed assertion rather than a hang.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// the player's moves, each moved as its state and offset table say
public class PlayerTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void theEnergyBarStartsFull() {
		Phone.playZone(1);
		assertEquals(PlayerSprite.maxEnergy, Phone.player().energy);
		assertEquals(6, Phone.player().health);
	}

	@Test
	public void walksEightAStep() {
		Phone.playZone(1);
		int x = Phone.player().x;
		Phone.press(Canvas.KEY_NUM4);
		// One tick with 4 held moves exactly one step of 8 to the left and sets the flip to 1.
		Phone.tick(1);
		Phone.release(Canvas.KEY_NUM4);
		assertEquals(x - 8, Phone.player().x);
		assertEquals(1, Phone.player().getFlip());
	}

	@Test
	public void jumpsUpAndLandsWhereItStarted() {
		Phone.playZone(1);
		int y = Phone.player().y;
		Phone.tap(Canvas.KEY_NUM0);
		// Three ticks into the jump he is more than 20 above his start; waitIdle then lets him
		// land back on the same floor.
		Phone.tick(3);
		assertTrue(Phone.player().y < y - 20);
		Phone.waitIdle();
		assertEquals(y, Phone.player().y);
	}

	@Test
	public void crawlsUnderTheTunnelWhereStandingIsBlocked() {
		Phone.playZone(1);
		Phone.walkTo(64);
		Phone.closeHint();
		Phone.walkTo(260);
		// The walk stalls short of x 224, where the tunnel is too low to walk through standing.
		assertTrue(Phone.player().x < 224);
		Phone.press(Canvas.KEY_NUM7);
		Phone.press(Canvas.KEY_NUM6);
		Phone.tick(6);
		assertEquals(3, Phone.player().moveState);
		// Crawling (state 3) puts y 7 above the floor line at 192, against 12 when standing.
		assertEquals(192 - 7, Phone.player().y);
		Phone.release(Canvas.KEY_NUM6);
		Phone.tap(Canvas.KEY_NUM2);
		// Under the low ceiling, tapping up leaves him crouched in state 7.
		assertEquals("no room to stand", 7, Phone.player().moveState);
		Phone.release(Canvas.KEY_NUM7);
		Phone.crawlTo(330);
		assertTrue(Phone.player().x > 320);
		assertEquals(1, Phone.player().moveState);
	}

	@Test
	public void climbsALadderUpAndGetsOffOnTheFloorAbove() {
		Phone.playZone(2);
		Phone.tap(Canvas.KEY_NUM3);
		Phone.waitIdle();
		Phone.walkTo(229);
		Phone.closeHint();
		Phone.walkTo(269);
		Phone.tap(Canvas.KEY_NUM2);
		// Up at the foot of the ladder gives state 22. Holding up then climbs until state 15, and
		// one tick later he is still going up.
		assertEquals(22, Phone.player().moveState);
		Phone.waitIdle();
		Phone.press(Canvas.KEY_NUM2);
		int y = Phone.player().y;
		Phone.waitMove(15, 60);
		assertTrue(Phone.player().y < y);
		y = Phone.player().y;
		Phone.tick(1);
		assertTrue("off the top goes up", Phone.player().y < y);
		Phone.release(Canvas.KEY_NUM2);
		Phone.waitIdle();
		// y 84 is 12 above the floor line at 96, on the floor above, and tileRow reads 2.
		assertEquals(96 - 12, Phone.player().y);
		assertEquals(2, Phone.game().tileRow);
	}

	@Test
	public void dropsThroughTheHoldAndClimbsDownToTheFloorBelow() {
		Phone.playZone(2);
		// This places him over the hold on the upper floor. Down gives state 16, and the next tick
		// moves him down.
		Phone.player().setPosition(274, 84);
		Phone.tick(1);
		Phone.tap(Canvas.KEY_NUM8);
		assertEquals(16, Phone.player().moveState);
		int y = Phone.player().y;
		Phone.tick(1);
		assertTrue("through the hold goes down", Phone.player().y > y);
		Phone.waitState(1, 1);
		// After state 12, holding 8 climbs down until he stands at y 212, on the floor line at
		// 224.
		Phone.waitMove(12, 10);
		Phone.press(Canvas.KEY_NUM8);
		Phone.waitMove(1, 80);
		Phone.release(Canvas.KEY_NUM8);
		assertEquals(224 - 12, Phone.player().y);
	}

	@Test
	public void hangsFromALedgeAndClimbsOverIt() {
		Phone.playZone(2);
		Phone.player().setPosition(432, 212);
		Phone.walkTo(465);
		Phone.tap(Canvas.KEY_NUM2);
		// Up at the foot of the ledge reaches hanging (state 9) within 10 ticks; up again climbs
		// over it (state 17).
		Phone.waitMove(9, 10);
		assertEquals(9, Phone.player().moveState);
		int x = Phone.player().x, y = Phone.player().y;
		Phone.tap(Canvas.KEY_NUM2);
		assertEquals(17, Phone.player().moveState);
		Phone.tick(3);
		assertTrue("over a ledge goes forward", Phone.player().x > x);
		assertTrue("and up", Phone.player().y < y);
		Phone.waitIdle();
		Phone.tick(5);
		// Five more ticks let him settle at y 148, on the floor line at 160, in column 15.
		assertEquals(160 - 12, Phone.player().y);
		assertEquals(15, Phone.game().tileCol);
	}

	@Test
	public void vaultsDownALedgeAndHangsFromIt() {
		Phone.playZone(2);
		Phone.player().setPosition(402, 84);
		Phone.tick(1);
		Phone.tap(Canvas.KEY_NUM8);
		// The first down crouches (state 7) and the second starts the vault (state 24). He ends
		// hanging (state 9) further right and lower, in column 13.
		assertEquals(7, Phone.player().moveState);
		Phone.tap(Canvas.KEY_NUM8);
		assertEquals(24, Phone.player().moveState);
		int x = Phone.player().x, y = Phone.player().y;
		Phone.waitMove(9, 10);
		assertEquals(9, Phone.player().moveState);
		assertTrue("down a ledge goes back over the edge", Phone.player().x > x);
		assertTrue("and down", Phone.player().y > y);
		assertEquals(13, Phone.game().tileCol);
	}
}
