import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Entity {

	Image tileset;
	short[][] tiles;
	short[][] tileCoords;
	static int[] solidTiles = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 24, 28, 29, 30, 38, 64, 65, 75, 76, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88,
			89, 90, 91, 92, 93 };
	byte[][] collisionGrid;

	Image bgTile;

	public TileMap(Image tileSet, short[][] map) {
		tileset = tileSet;
		int tileWidth = tileSet.getWidth() / 32;
		int tileHeight = tileSet.getHeight() / 32;
		tileCoords = new short[tileWidth * tileHeight][2];
		int count = 0;
		for (int y = 0; y < tileHeight; y++) {
			for (int x = 0; x < tileWidth; x++) {
				tileCoords[count][0] = (short) (x << 5);
				tileCoords[count][1] = (short) (y << 5);
				count++;
			}
		}
		tiles = new short[map.length][map[0].length];
		for (int x = 0; x < map.length; x++) {
			for (int y = 0; y < map[x].length; y++) {
				tiles[x][y] = map[x][y];
			}
		}
		int arrayWidth = map.length;
		int arrayHeight = map[0].length;
		collisionGrid = new byte[arrayWidth][arrayHeight];
		for (int x = 0; x < arrayWidth; x++) {
			for (int y = 0; y < arrayHeight; y++) {
				if ((isSolidTile(tileAt(x, y)))) {
					collisionGrid[x][y] = 0;
				} else {
					collisionGrid[x][y] = 1;
				}
			}
		}
	}

	public final int tileAt(int x, int y) {
		try {
			return tiles[x][y];
		} catch (ArrayIndexOutOfBoundsException aiobe) {
			return -1;
		}
	}

	public final void paint(Graphics g) {
		if (lastCol >= tiles.length) {
			lastCol--;
		}
		if (lastRow >= tiles[0].length) {
			lastRow--;
		}
		if (!(GameScreen.levelNumber == 6)) {
			if (!(GameScreen.levelNumber == 5)) {
				int parallaxX = (Entity.viewX - (Entity.viewX / 6) % bgTile.getWidth());
				int parallaxY = Entity.viewY;
				boolean inVerticalZone = hasCollision(Entity.firstCol, Entity.firstRow, Entity.lastCol, Entity.lastRow);
				if (inVerticalZone) {
					g.setClip(0, 16, 176, 176);
					g.drawImage(bgTile, parallaxX + Entity.offsetX, parallaxY + Entity.offsetY, 20);
					for (int x = parallaxX + Entity.offsetX + bgTile.getWidth(); x < 176; x += bgTile.getWidth()) {
						g.drawImage(bgTile, x, parallaxY + Entity.offsetY, 20);
					}
				}
			}
		}
		for (int y = firstRow; y <= lastRow; y++) {
			for (int x = firstCol; x <= lastCol; x++) {
				if (tiles[x][y] == -1) {
					continue;
				}
				if (tiles[x][y] < 200) {
					g.setClip((x << 5) + Entity.offsetX, (y << 5) + Entity.offsetY, 32, 32);
					g.drawImage(tileset, (x << 5) + Entity.offsetX - (tiles[x][y] << 5), (y << 5) + Entity.offsetY, 20);
				} else {
					// tiles from 200 up are drawn mirrored
					if (directGraphics == null)
						directGraphics = DirectUtils.getDirectGraphics(g);
					g.setClip((x << 5) + Entity.offsetX, (y << 5) + Entity.offsetY, 32, 32);
					directGraphics.drawImage(tileset, (x << 5) + Entity.offsetX - (tileset.getWidth() - ((tiles[x][y] - 200) << 5) - 32), (y << 5) + Entity.offsetY, 20,
							DirectGraphics.FLIP_HORIZONTAL);
				}
			}
		}
	}

	private final boolean isSolidTile(int tile) {
		for (int i = 0; i < solidTiles.length; i++) {
			if (solidTiles[i] == tile || solidTiles[i] + 200 == tile) {
				return true;
			}
		}
		return false;
	}

	private final boolean hasCollision(int x1, int y1, int x2, int y2) {
		int collisionCount = 0;
		for (int x = x1; x <= x2; x++) {
			for (int y = y1; y <= y2; y++) {
				if (collisionGrid[x][y] == 1) {
					collisionCount++;
				}
			}
		}
		if (collisionCount > 0) 
			return true;
		return false;
	}

	
}
