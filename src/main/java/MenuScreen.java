/*
 * Shows a black menu of four labels and moves a highlight with up and down. Fire or key code 100
 * acts on the highlighted entry, either handing the canvas a new scene or quitting. Paint reads
 * menuIndex and the shared sound flag, and every key other than fire or 100 ends in a repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// the main menu: new game, continue, sound, exit; drawn and driven like GameScreen's pause menu
public final class MenuScreen extends GameScene {

	String[] menuLabels = { "new game", "continue", "sound:", "exit" };
	int menuIndex;

	public MenuScreen(GameCanvas c) {
		super(c);
		canvas.repaint();
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		// Items start 84 pixels down and each is 9 lower, so they sit at 84, 93, 102 and 111.
		int itemY = 84;
		for (int i = 0; i < menuLabels.length; i++) {
			String label = menuLabels[i];
			if (i == 2)
				label += GameMIDlet.instance.soundEnabled ? "on" : "off";
			GameMIDlet.drawText(g, GameMIDlet.instance.uiImage, label, 88, itemY, 0, menuIndex == i ? 0 : 7, GameMIDlet.largeFont, 7, 1);
			itemY += 9;
		}
	}

	public final void onKeyPressed(int kc) {
		switch (canvas.getGameAction(kc)) {
		case Canvas.UP:
			if (menuIndex > 0)
				menuIndex--;
			break;
		case Canvas.DOWN:
			if (menuIndex < menuLabels.length - 1)
				menuIndex++;
			break;
		case Canvas.RIGHT:
			// Right toggles sound only on the sound entry, and the new state shows on the repaint
			// below.
			if (menuIndex == 2)
				GameMIDlet.instance.soundEnabled = !GameMIDlet.instance.soundEnabled;
			break;
		case Canvas.FIRE:
		case 100:
			choose();
			return;
		}
		canvas.repaint();
	}

	final void choose() {
		switch (menuIndex) {
		case 0:
			setInputEnabled(false);
			canvas.screen = new IntroScene(canvas);
			return;
		case 1:
			setInputEnabled(false);
			// The shared level number is set from saved progress before GameScreen is built.
			GameScreen.levelNumber = GameMIDlet.instance.loadProgress();
			canvas.screen = new GameScreen(canvas);
			canvas.repaint();
			return;
		// Index 2 has no case here, so choosing sound does nothing.
		case 3:
			GameMIDlet.quit();
			return;
		}
	}

	public final void onKeyReleased(int kc) {
	}

	public final void update() {
	}

	public final void release() {
	}
}
