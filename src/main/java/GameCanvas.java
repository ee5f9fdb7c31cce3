import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// the screen that every scene draws on; a loop thread ticks the current scene
public final class GameCanvas extends Canvas implements Runnable {

	GameScene screen;
	int frameDelay = 100;
	Thread loop;
	Graphics graphics;

	public GameCanvas() {
		setFullScreenMode(true);
	}

	public final void setFrameDelay(int ms) {
		frameDelay = ms;
	}

	public final void start() {
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	// a loop that is no longer the current one ends, even when start comes before it saw the stop
	public final void stop() {
		loop = null;
	}

	public final void run() {
		// The loop ends once stop clears loop or start makes a new thread; a stopped loop may
		// still finish the tick it is in.
		while (loop == Thread.currentThread()) {
			long begin = System.currentTimeMillis();
			// Read once, because another thread may set screen between the null check and the
			// call; paint and the key handlers do the same.
			GameScene s = screen;
			if (s != null)
				s.tick();
			// The tick's own time comes off the delay: at 100 ms with a 30 ms tick the loop sleeps
			// 70. A tick longer than the delay still sleeps 1 ms.
			long wait = frameDelay - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void paint(Graphics g) {
		// the Nokia graphics that TileMap keeps are bound to one Graphics: the host may hand a new one to each paint
		if (g != graphics) {
			graphics = g;
			Entity.directGraphics = null;
		}
		GameScene s = screen;
		if (s != null)
			s.render(g);
	}

	protected final void keyPressed(int keyCode) {
		GameScene s = screen;
		if (s != null)
			s.pressKey(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		GameScene s = screen;
		if (s != null)
			s.releaseKey(keyCode);
	}

	// the game actions of the keypad and the arrows, and the codes that GameScreen reads for the other keys
	public final int getGameAction(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:
			return UP;
		case KEY_NUM4:
			return LEFT;
		case KEY_NUM6:
			return RIGHT;
		case KEY_NUM8:
			return DOWN;
		case KEY_NUM5:
			return FIRE;
		case KEY_NUM0:
			return 76; // jump
		case KEY_NUM1:
			return 148; // jump left
		case KEY_NUM3:
			return 147; // jump right
		case KEY_NUM7:
			return 85; // crawl while held
		case KEY_NUM9:
			return 111; // look around
		case KEY_POUND:
			return 149; // switch weapon
		case -6:
			return 100; // left soft key
		case -7:
			return 99; // right soft key
		}
		// Other keys keep only the five standard actions. Any other action, or a code the host
		// rejects with IllegalArgumentException, gives 0.
		int action = 0;
		try {
			action = super.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		return action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE ? action : 0;
	}
}
