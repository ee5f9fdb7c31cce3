/*
 * Each test enters a zone from the main menu with Phone.playZone, then drives keys and ticks by
 * hand. It checks an enemy's health and moveState numbers, finding the enemy at a fixed slot of
 * the game's enemies array for that zone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// Dr. Ma's clones: they stand, patrol, turn, shoot, and fall to two punches or one shot
public class EnemyTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void aGuardStandsWhereHeIs() {
		Phone.playZone(2);
		PlayerSprite guard = Phone.game().enemies[0];
		int x = guard.x;
		// After 30 ticks, state 3 with x unchanged shows the guard never set off. Health 2 is the
		// count that the punch test below takes down in two blows.
		Phone.tick(30);
		assertEquals(3, guard.moveState);
		assertEquals(x, guard.x);
		assertEquals(2, guard.health);
	}

	@Test
	public void aPatrolWalksAndTurnsAtTheEndOfHisBeat() {
		Phone.playZone(1);
		Phone.player().setPosition(240, 180);
		PlayerSprite patrol = Phone.game().enemies[0];
		int x = patrol.x, facing = patrol.direction;
		boolean walked = false, turned = false;
		// The loop runs for at most 200 ticks and ends early once both a step and a turn have been
		// seen.
		for (int i = 0; i < 200 && !(walked && turned); i++) {
			Phone.tick(1);
			walked |= patrol.moveState == 1 && patrol.x != x;
			turned |= patrol.direction != facing;
		}
		assertTrue(walked);
		assertTrue(turned);
	}

	@Test
	public void anEnemyThatSeesThePlayerShootsHim() {
		Phone.playZone(2);
		// This puts the player in line with enemies[1]. The loop stops at the first hit, so health
		// 5 means exactly one shot landed.
		Phone.player().setPosition(360, 212);
		Phone.tick(1);
		PlayerSprite enemy = Phone.game().enemies[1];
		for (int i = 0; i < 60 && Phone.player().health == 6; i++)
			Phone.tick(1);
		assertEquals(5, Phone.player().health);
		assertTrue(enemy.alerted);
		assertEquals(7, enemy.moveState);
	}

	@Test
	public void twoPunchesFellAnEnemy() {
		Phone.playZone(3);
		// Zone 3 starts armed, and pound switches the weapon away.
		Phone.tap(Canvas.KEY_POUND);
		assertFalse("unarmed", Phone.game().armed);
		Phone.walkTo(120);
		PlayerSprite enemy = Phone.game().enemies[0];
		Phone.tap(Canvas.KEY_NUM5);
		assertEquals(28, Phone.player().moveState);
		Phone.waitIdle();
		assertEquals(1, enemy.health);
		assertEquals(13, enemy.moveState);
		Phone.tap(Canvas.KEY_NUM5);
		Phone.waitIdle();
		assertEquals(0, enemy.health);
		// Twelve more ticks let the fall play out before the enemy's slot is emptied.
		Phone.tick(12);
		assertNull(Phone.game().enemies[0]);
	}

	@Test
	public void oneShotFellsAnEnemy() {
		Phone.playZone(3);
		PlayerSprite enemy = Phone.game().enemies[0];
		Phone.tap(Canvas.KEY_NUM5);
		Phone.tick(4);
		// Four ticks give the shot time to land; ammo of 11 shows one round was spent.
		assertEquals(11, Phone.player().ammo);
		assertEquals(0, enemy.health);
		assertEquals(9, enemy.moveState);
	}

	@Test
	public void aHitEnemyComesBackToShooting() {
		Phone.playZone(3);
		Phone.tap(Canvas.KEY_POUND);
		Phone.walkTo(120);
		PlayerSprite enemy = Phone.game().enemies[0];
		Phone.tap(Canvas.KEY_NUM5);
		Phone.waitIdle();
		assertEquals(13, enemy.moveState);
		// Backing off to x 48 leaves punching reach. Within 20 ticks the hit state 13 must give
		// way to shooting, state 7.
		Phone.walkTo(48);
		for (int i = 0; i < 20 && enemy.moveState == 13; i++)
			Phone.tick(1);
		assertEquals(7, enemy.moveState);
	}
}
