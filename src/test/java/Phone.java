import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
				Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "176", "208", "GameMIDlet" });
			}
		});
		host.setDaemon(true);
		host.start();
		for (int i = 0; i < 200 && (GameMIDlet.instance == null || GameMIDlet.instance.canvas == null
				|| !(GameMIDlet.instance.canvas.screen instanceof MenuScreen)); i++)
			Thread.sleep(100);
		canvas = GameMIDlet.instance.canvas;
		// the tests keep the clock: the canvas's own loop stops
		canvas.stop();
		Thread.sleep(300);
		screen = Image.createImage(176, 208).getGraphics();
	}

	// one tick of the game's loop and a paint of the screen
	static void tick(int n) {
		for (int i = 0; i < n; i++) {
			canvas.screen.tick();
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
		press(key);
		tick(1);
		release(key);
	}

	static GameScreen game() {
		return (GameScreen) canvas.screen;
	}

	// from the main menu: continue into the given zone (the zone kept is set first)
	static GameScreen playZone(int zone) {
		GameMIDlet.instance.saveProgress(zone);
		canvas.screen = new MenuScreen(canvas);
		tap(Canvas.KEY_NUM8);
		tap(Canvas.KEY_NUM5);
		tick(25);
		return game();
	}
}
