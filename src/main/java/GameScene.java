/*
 * Base for canvas scenes. render, tick, pressKey and releaseKey call the abstract paint, update
 * and key handlers only while their own flag is set. The constructor sets all three flags true, so
 * a scene can be hidden, frozen or made to ignore keys independently.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScene {
	GameCanvas canvas;
	boolean renderEnabled;
	boolean updateEnabled;
	boolean inputEnabled;
	public GameScene(GameCanvas c) {
		canvas = c;
		setRenderEnabled(true);
		setUpdateEnabled(true);		
		setInputEnabled(true);
	}
	
	public final void render(Graphics g) {		
		if (renderEnabled) 
			paint(g);		
	}
	
	public abstract void paint(Graphics g) ;
	
	public abstract void release();	
	
	public final void pressKey(int kc) {		
		if (inputEnabled) 
			onKeyPressed(kc);		
	}
	
	public final void releaseKey(int kc) {		
		if (inputEnabled) 
			onKeyReleased(kc);		
	}
	
	public abstract void onKeyPressed(int kc);
	
	public abstract void onKeyReleased(int kc);
	
	public final void tick() {		
		if (updateEnabled) 
			update();		
	}
	
	public abstract void update();
	
	public final void setInputEnabled(boolean e) {
		inputEnabled = e;
	}
	
	public final void setRenderEnabled(boolean e) {
		renderEnabled = e;
	}
	
	public final void setUpdateEnabled(boolean e) {
		updateEnabled = e;
	}
	
}
