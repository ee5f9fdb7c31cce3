import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// starts the game in MicroEmulator, headless, as the phone starts it; then the tests drive its clock and keys
final class Phone {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static GameCanvas canvas;
	static Graphics screen;

	static synchronized void start() throws Exception {
		if (canvas != null)
			return;
		Thread host = new Thread(new Runnable() {
			public void run() {
				// The device screen is 176 x 208. The system class loader makes the MIDlet's
				// classes, and their statics, the ones the tests see.
				Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "176", "208", "GameMIDlet" });
			}
		});
		// A daemon thread, so the emulator does not keep the JVM alive once the tests end.
		host.setDaemon(true);
		host.start();
		takeOver(null);
		// An off-screen Graphics the size of the device screen, which tick and press paint on.
		screen = Image.createImage(176, 208).getGraphics();
	}

	// waits for the MIDlet (a new one, not the given old one) to show its main menu, then keeps the clock
	static void takeOver(GameMIDlet old) throws Exception {
		// At most 200 waits of 100 ms, about 20 s, for a MIDlet other than the old one to show its
		// menu.
		for (int i = 0; i < 200 && (GameMIDlet.instance == old || GameMIDlet.instance == null || GameMIDlet.instance.canvas == null
				|| !(GameMIDlet.instance.canvas.screen instanceof MenuScreen)); i++)
			Thread.sleep(100);
		canvas = GameMIDlet.instance.canvas;
		// the tests keep the clock: the canvas's own loop stops
		canvas.stop();
		// 300 ms lets the stopped loop finish its last tick and sleep (100 ms by default) before
		// the tests tick it themselves.
		Thread.sleep(300);
	}

	// whether the phone has ended the MIDlet
	static boolean ended(GameMIDlet midlet) {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	// the phone starts the MIDlet again, as after it was ended
	static void restart() throws Exception {
		// The new MIDlet's constructor replaces instance, which takeOver waits for.
		GameMIDlet old = GameMIDlet.instance;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		takeOver(old);
	}

	// one tick of the game's loop and a paint of the screen
	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			canvas.screen.tick();
			// Always the same Graphics, so the canvas keeps its Nokia graphics from paint to
			// paint.
			canvas.paint(screen);
		}
	}

	static void press(int key) {
		canvas.keyPressed(key);
		canvas.paint(screen);
	}

	static void release(int key) {
		canvas.keyReleased(key);
	}

	static void tap(int key) {
		// The key is held for exactly one tick.
		press(key);
		tick(1);
		release(key);
	}

	static PlayerSprite player() {
		return game().player;
	}

	// holds the arrow towards x until the player is there (within a step), or stops
	static void walkTo(int x) {
		int key = player().x < x ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
		press(key);
		// The walk stops after 300 ticks, within 8 px (one step) of x, once play (screen state 1)
		// ends, or after 3 ticks without moving.
		for (int i = 0, still = 0; i < 300 && Math.abs(player().x - x) >= 8 && game().screenState == 1 && still < 3; i++) {
			int before = player().x;
			tick(1);
			still = player().x == before ? still + 1 : 0;
		}
		release(key);
		tick(1);
	}

	// crawls (7 held) towards x, then stands up where there is room
	static void crawlTo(int x) {
		press(Canvas.KEY_NUM7);
		walkTo(x);
		release(Canvas.KEY_NUM7);
		// 2 stands up once 7 is let go.
		tap(Canvas.KEY_NUM2);
		tick(1);
	}

	// ticks until the player stands still
	static void waitIdle() {
		waitMove(1, 60);
	}

	// ticks until the player is in the given state, at most n ticks
	static void waitMove(int move, int n) {
		for (int i = 0; i < n && player().moveState != move; i++)
			tick(1);
	}

	// ticks until the game reaches the given screen state, at most n ticks
	static boolean waitState(int state, int n) {
		for (int i = 0; i < n && game().screenState != state; i++)
			tick(1);
		return game().screenState == state;
	}

	// the hint box: waits for it to take keys, then closes it
	static void closeHint() {
		// Six ticks pass before the hint box takes keys; 5 then closes it.
		tick(6);
		tap(Canvas.KEY_NUM5);
	}

	static GameScreen game() {
		return (GameScreen) canvas.screen;
	}

	// from the main menu: continue into the given zone (the zone kept is set first)
	static GameScreen playZone(int zone) {
		// These statics outlive a zone, so each test resets them.
		PlayerSprite.flashing = false;
		PlayerSprite.effectTimer = 0;
		// Continue starts the kept zone, so saving it picks the zone to play.
		GameMIDlet.instance.saveProgress(zone);
		canvas.screen = new MenuScreen(canvas);
		// Down to continue, then fire; the wait is for play (screen state 1).
		tap(Canvas.KEY_NUM8);
		tap(Canvas.KEY_NUM5);
		waitState(1, 40);
		return game();
	}

	// plays zone 1 from its start to its end: the hint, the spikes, the tunnel, the mine
	static void clearZone1() {
		// Zone 1's path: the hint at 64, the crawl under the tunnel to 330, a jump right (3), then
		// the walk to the zone's end (screen state 3).
		walkTo(64);
		closeHint();
		walkTo(208);
		crawlTo(330);
		waitIdle();
		tap(Canvas.KEY_NUM3);
		waitIdle();
		walkTo(490);
		waitState(3, 20);
		tick(10);
	}
}
