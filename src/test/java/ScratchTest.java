import org.junit.Test;
import javax.microedition.lcdui.Canvas;

public class ScratchTest {
	static String last = "";
	static void show(String what) {
		GameScreen g = Phone.game();
		PlayerSprite p = g.player;
		String s = " state=" + g.screenState + " move=" + p.moveState + " x=" + p.x + " y=" + p.y + " col=" + g.tileCol + " row=" + g.tileRow + " hp=" + p.health + " en=" + p.energy + " ammo=" + p.delayTimer + " zone=" + GameScreen.levelNumber;
		if (g.enemies != null) for (int i = 0; i < g.enemies.length; i++) s += g.enemies[i] == null ? " E-" : " E" + g.enemies[i].moveState + "/" + g.enemies[i].health + "@" + g.enemies[i].x;
		if (!s.equals(last) || System.getProperty("all") != null) System.out.println(what + s);
		last = s;
	}
	static int code(String k) {
		return k.equals("L") ? -6 : k.equals("R") ? -7 : k.equals("#") ? Canvas.KEY_POUND : ('0' + Integer.parseInt(k));
	}
	@Test
	public void play() throws Exception {
		Phone.start();
		int zone = Integer.getInteger("zone", 1);
		Phone.playZone(zone);
		show("start");
		String keys = System.getProperty("keys", "");
		for (String k : keys.split(",")) {
			if (k.isEmpty()) continue;
			String[] kv = k.split(":");
			int ticks = kv.length > 1 ? Integer.parseInt(kv[1]) : 1;
			if (kv[0].equals("w")) { for (int i = 0; i < ticks; i++) { Phone.tick(1); show(k + "#" + i); } continue; }
			String[] ks = kv[0].split("\\+");
			for (String c : ks) Phone.press(code(c));
			show(k + " pressed");
			for (int i = 0; i < ticks; i++) { Phone.tick(1); show(k + "#" + i); }
			for (int j = ks.length - 1; j >= 0; j--) Phone.release(code(ks[j]));
			Phone.tick(1); show(k + " released");
		}
	}
}
