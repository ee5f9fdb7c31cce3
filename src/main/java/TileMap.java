/*
 * Holds a grid of 32 pixel tiles indexed [x][y] and draws the part between
 * Entity.firstCol..lastCol and firstRow..lastRow. The constructor copies the map and precomputes
 * seeThrough flags from opaqueTiles. paint tiles a horizontally repeating background behind the
 * map when any visible cell is see-through, except on levels 5 and 6. It then draws each tile by
 * clipping a 32 pixel window over the shifted tileset, skips -1 cells and mirrors codes from 200
 * up through Nokia DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Entity {

	Image tileset;
	short[][] tiles;
	short[][] tileCoords;
	/**
	 * Codes treated as opaque; a code plus 200, its mirrored form, counts as opaque too.
	 */
	static int[] opaqueTiles = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 24, 28, 29, 30, 38, 64, 65, 75, 76, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88,
			89, 90, 91, 92, 93 };
	byte[][] seeThrough;

	Image bgTile;

	public TileMap(Image tileSet, short[][] map) {
		tileset = tileSet;
		// Row-major sheet positions: a 96 by 64 sheet gives 3 columns and 2 rows, and index 4 maps
		// to (32, 32).
		int sheetCols = tileSet.getWidth() / 32;
		int sheetRows = tileSet.getHeight() / 32;
		tileCoords = new short[sheetCols * sheetRows][2];
		int count = 0;
		for (int y = 0; y < sheetRows; y++) {
			for (int x = 0; x < sheetCols; x++) {
				tileCoords[count][0] = (short) (x << 5);
				tileCoords[count][1] = (short) (y << 5);
				count++;
			}
		}
		// The map is assumed rectangular: map[0].length sizes every column.
		tiles = new short[map.length][map[0].length];
		for (int x = 0; x < map.length; x++) {
			for (int y = 0; y < map[x].length; y++) {
				tiles[x][y] = map[x][y];
			}
		}
		int arrayWidth = map.length;
		int arrayHeight = map[0].length;
		seeThrough = new byte[arrayWidth][arrayHeight];
		for (int x = 0; x < arrayWidth; x++) {
			for (int y = 0; y < arrayHeight; y++) {
				if (isOpaqueTile(tileAt(x, y))) {
					seeThrough[x][y] = 0;
				} else {
					seeThrough[x][y] = 1;
				}
			}
		}
	}

	/**
	 * Out-of-range cells read as -1, the same value paint skips as empty.
	 */
	public final int tileAt(int x, int y) {
		try {
			return tiles[x][y];
		} catch (ArrayIndexOutOfBoundsException aiobe) {
			return -1;
		}
	}

	public final void paint(Graphics g) {
		// Pulls each bound back by one step onto the last valid index.
		if (lastCol >= tiles.length) {
			lastCol--;
		}
		if (lastRow >= tiles[0].length) {
			lastRow--;
		}
		if (GameScreen.levelNumber != 6) {
			if (GameScreen.levelNumber != 5) {
				// With viewX 120 and a 64 pixel bgTile, viewX / 6 is 20 and 20 % 64 is 20, so
				// parallaxX is 100.
				int parallaxX = (Entity.viewX - (Entity.viewX / 6) % bgTile.getWidth());
				int parallaxY = Entity.viewY;
				if (showsBackground(Entity.firstCol, Entity.firstRow, Entity.lastCol, Entity.lastRow)) {
					g.setClip(0, 16, 176, 176);
					g.drawImage(bgTile, parallaxX + Entity.offsetX, parallaxY + Entity.offsetY, Graphics.TOP | Graphics.LEFT);
					// Repeats the background to the right until it reaches 176.
					for (int x = parallaxX + Entity.offsetX + bgTile.getWidth(); x < 176; x += bgTile.getWidth()) {
						g.drawImage(bgTile, x, parallaxY + Entity.offsetY, Graphics.TOP | Graphics.LEFT);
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
					// The sheet is shifted left by code times 32; code 3 shifts it 96 pixels so
					// that column fills the clip.
					g.drawImage(tileset, (x << 5) + Entity.offsetX - (tiles[x][y] << 5), (y << 5) + Entity.offsetY, Graphics.TOP | Graphics.LEFT);
				} else {
					// tiles from 200 up are drawn mirrored
					if (directGraphics == null)
						directGraphics = DirectUtils.getDirectGraphics(g);
					g.setClip((x << 5) + Entity.offsetX, (y << 5) + Entity.offsetY, 32, 32);
					// Code 203 uses column 3. With a 320 pixel sheet the shift is 320 - 96 - 32 =
					// 192, which puts that column inside the clip once the sheet is flipped.
					directGraphics.drawImage(tileset, (x << 5) + Entity.offsetX - (tileset.getWidth() - ((tiles[x][y] - 200) << 5) - 32), (y << 5) + Entity.offsetY, Graphics.TOP | Graphics.LEFT,
							DirectGraphics.FLIP_HORIZONTAL);
				}
			}
		}
	}

	private final boolean isOpaqueTile(int tile) {
		for (int i = 0; i < opaqueTiles.length; i++) {
			if (opaqueTiles[i] == tile || opaqueTiles[i] + 200 == tile) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans the inclusive range and stops at the first see-through cell.
	 */
	private final boolean showsBackground(int x1, int y1, int x2, int y2) {
		for (int x = x1; x <= x2; x++) {
			for (int y = y1; y <= y2; y++) {
				if (seeThrough[x][y] == 1) {
					return true;
				}
			}
		}
		return false;
	}

	
}
