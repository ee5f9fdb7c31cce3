import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a pair of moving platforms on a track: edges are the track's two ends, movers the two platforms
public final class SpriteLayer {

	static Image image;
	int mode;
	boolean animate;
	AnimatedSprite[] edges;
	AnimatedSprite[] movers;

	public SpriteLayer(AnimatedSprite[] edges, AnimatedSprite[] movers) {
		this.edges = edges;
		this.movers = movers;
	}

	public final void update() {
		for (int i = 0; i < movers.length; i++) {
			movers[i].advance();
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 16, 176, 176);
		g.setColor(74, 73, 56);
		g.drawLine(edges[0].x + Entity.offsetX, edges[0].y + Entity.offsetY, edges[1].x + Entity.offsetX, edges[1].y + Entity.offsetY);
		for (int i = 0; i < edges.length; i++) {
			edges[i].paint(g);
		}
		for (int i = 0; i < movers.length; i++) {
			movers[i].paint(g);
		}
	}
}
