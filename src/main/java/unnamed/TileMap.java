/*
 * Keeps a grid of byte tile indices, tileCols wide and tileRows high, and draws rectangular pixel
 * windows of it from a tile sheet in which tiles are 16x8 pixels and laid out 8 per row. The grid
 * comes either from resource 17, which also supplies hotspot and anchor triples, or is a zeroed
 * 36x40 grid. drawClipped does all the drawing. drawWrapX and drawWrapY call it to fill the strip
 * a scroll exposes in a wrap-around buffer whose size comes from setClip, so setClip must run
 * before them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	public int tileCols;
	public int tileRows;
	
	/**
	 * Row-major, one byte per tile; drawing masks each byte with 0xFF, so indices 0 to 255 are
	 * valid.
	 */
	public byte[] tileIndices;		
	
	/**
	 * Three shorts per entry; stays null when the resource lists none, and anchors likewise.
	 */
	public short[] hotspots =  null;
	public short[] anchors;
	
	private Image sheet  =  null;
	private boolean loaded =  false;
    
    /**
     * clipWidth and clipHeight serve as the buffer size that drawWrapX and drawWrapY wrap around.
     */
    public int      clipX      =  0;
	public int      clipY       =  0;
	public int      clipWidth =  0;
	public int      clipHeight  =  0;    
    public boolean  clipDirty = false;
		
	public int posX;
	public int posY;
	public int width;
	public int height;  
	       
	public Image targetImage;
	public Graphics targetGraphics;
    public boolean ready;

	public int frameCount    = 0;
    public int frameIndex    = 0;
    public TileMap next;
    
    public final void setClip(int x, int y, int width, int height)
	{
		this.clipX= x;
		this.clipY= y;
		this.clipWidth =  width;
		this.clipHeight= height;
		clipDirty =  true;
	}
    
	public TileMap()
	{
   }
	
	/**
	 * target must be non-null because getGraphics is called on it; a null source leaves sheet
	 * null.
	 */
	public TileMap(Image source, Image target)
	{
		loadTiles(17);
		if (source != null)
		{
			sheet = source;
		}
		ready =  true;
		targetImage =  target;
		targetGraphics = targetImage.getGraphics();		
	}
	
	public TileMap(int cols, int rows, Image source, Image target)
	{
		sheet = source;
		
		// the map size is fixed; cols and rows are not used
		tileCols = 36;
		tileRows = 40;
		
		byte[] data = new byte[tileCols * tileRows];
		for (int i = 0; i < tileCols * tileRows; ++i)
		{
			data[i] = 0;
		}
		
		tileIndices= data;
		hotspots =  null;
		loaded =  true;
		ready = true;
		targetImage =  target;
		targetGraphics = targetImage.getGraphics();
	}
		  
	/**
	 * Returns false without reading when a grid is already loaded.
	 */
	private boolean loadTiles(int tid)
	{
		System.gc();
		if (loaded)
		{
			return false;
		}
		
		byte[] data =  null;
		InputStream  stream = GameEngine.getInstance().getResourceLoader().openResource(tid);
		System.gc();
		DataInputStream dataStream =  new DataInputStream(stream);
		
		try 
		{
			// The header is five unsigned bytes, of which the second and third give columns and
			// rows.
			int version = (int) dataStream.readUnsignedByte();
			
			int cols = (int) dataStream.readUnsignedByte();
			int rows = (int) dataStream.readUnsignedByte();
			int colsWithSpare =  (int) dataStream.readUnsignedByte();
			int rowsWithSpare =  (int) dataStream.readUnsignedByte();
			
			tileCols       =  cols;
			tileRows       =  rows;
			System.gc();
			
			data = new byte[cols * rows];
			
			int i =  0;
			
			while (i < cols * rows)
			{
				data[i] = dataStream.readByte();
				i++;
			}
			
			tileIndices= data;
						
			int nbHotspots = (int) dataStream.readUnsignedByte();
			short[] scratch = null;
			
			if (nbHotspots > 0)
			{
				scratch = new short[nbHotspots * 3];
				for (int j = 0; j < scratch.length; j++)
				{
					scratch[j] =  dataStream.readShort();
				}
								
				hotspots =  scratch; 
			}
			
			// After an IOException, fields assigned before the failure keep their values.
			int nbAnchors = dataStream.readUnsignedByte();
			if (nbAnchors> 0)
			{
				scratch = new short[3 * nbAnchors];
				for (int j = 0; j < scratch.length; j++)
				{
					scratch[j] =  dataStream.readShort();
				}
				
				anchors = scratch;
			}
			
			stream.close();
			dataStream.close();
		}
		catch (IOException e)
		{ }
		
		data = null;
		System.gc();
		// Set even when reading failed, so a later call does not retry.
		loaded =  true;
		return true;			
	}
	
	/**
	 * Draws a map window starting at pixel (x, y) that is v pixels wide and w high, with its
	 * top-left at (s, z) on g. Each axis splits into a partial leading tile, whole tiles and a
	 * partial trailing tile. For example, x = 20 and v = 40 give dx = 4, a leading 12 px, one full
	 * 16 px tile and a trailing 12 px.
	 */
	public final void drawClipped(Graphics g, int x, int y, int s, int z, int v, int w)
	{
		int xMin = 0;
		int xExtra = 0;
		int xLen = 0;
		int firstTileColumnWidth2 = 0;
		int yMin = 0;
		int yExtra = 0;
		int yLen = 0;
		int firstTileRowHeight2 = 0;
		
		// tiles are 16x8 pixels
		int dx =  x & 0xF;
		int dy =  y & 7;
		
		if  (dx > 0)
		{
			xMin =  16 - dx;
		}
		if (dy > 0)
		{
			yMin = 8 - dy;
		}
	
		// A window narrower than the leading partial tile is drawn entirely by that partial tile,
		// with no full or trailing tiles.
		if  (xMin > v)
		{
			xMin = v;
		}
		else
		{
			xLen = v - xMin;
			xExtra = xLen >> 4;
			firstTileColumnWidth2 = xLen & 15;
		}
		if (yMin > w)
		{
			yMin =  w;
		}
		else
		{
			yLen = w -  yMin;
			yExtra = yLen >> 3;
			firstTileRowHeight2 = yLen & 7;
		}
		
		// Linear index of the tile under (x, y). A negative index skips drawing but still advances
		// the destination, and an index past the last tile ends the whole draw.
		int n =  (y >> 3) * tileCols + (x >>4);
		int nRowBase = n;
		int posX = s;
		int tileMax = tileIndices.length - 1;
		byte[] tiles = tileIndices;
		Image img =  sheet;
		if (yMin > 0)
		{
			if (xMin > 0)
			{
				if (n >= 0)
				{
					if (n > tileMax)
					{
						return;
					}
					int j =  tiles[n++] & 0xFF;
					// Tile j sits at ((j & 7) * 16, (j >> 3) * 8) in the sheet; for example, tile
					// 11 is at (48, 8). The dx and dy offsets select the visible part. Anchor 20
					// is TOP | LEFT.
					g.drawRegion(img, ((j & 7) << 4) + dx, (j >> 3 << 3) + dy, xMin, yMin, 0, posX, z, 20);
				}
				posX += xMin;
			}
			
			for (int k = 0; k < xExtra; k++)
			{
				if (n >= 0)
				{
					if (n > tileMax)
					{
						return;
					}
					int m =  tiles[n++] & 0xFF;
					g.drawRegion(img, (m & 7) << 4, (m >> 3 << 3) + dy, 16, yMin, 0, posX, z, 20);
				}
				posX += 16;
			}
			if (firstTileColumnWidth2 > 0)
			{
				if (n >= 0)
				{
					if (n > tileMax)
					{
						return;
					}
					int m =  tiles[n] & 0xFF;
					g.drawRegion(sheet, (m & 7) << 4, (m >> 3 << 3) + dy, firstTileColumnWidth2, yMin, 0, posX, z, 20);
				}
			}
			z += yMin;
			// Returns to the first column of the window in the next map row.
			n = nRowBase += tileCols;
		}			
		for	(int k =  0; k < yExtra; k++)
		{
			posX = s;
			if  (xMin > 0)
			{
				if (n >= 0)
				{
					if (n >  tileMax)
					{
						return;
					}
					int d = tiles[n++] & 0xFF;
					g.drawRegion(img, ((d & 7) << 4) + dx, d >> 3 << 3, xMin, 8, 0, posX, z, 20);
				}
				posX += xMin;
			}
			
			for (int m = 0; m < xExtra; m++)
			{
				if (n >= 0)
				{
					if (n > tileMax)
					{
						return;
					}
					int d =  tiles[n++] & 0xFF;
					g.drawRegion(img, (d & 7) << 4, d >> 3 << 3, 16, 8, 0, posX, z, 20);
				}
				posX += 16;
			}
			
			if	(firstTileColumnWidth2 > 0)
			{
				if (n >= 0)
				{
					if (n > tileMax)
					{
						return;
					}
					int d =  tiles[n] & 0xFF;
					g.drawRegion(sheet, (d & 7) << 4, d >> 3 << 3, firstTileColumnWidth2, 8, 0, posX, z, 20);
				}
			}
			
			z +=8;
			n = nRowBase += tileCols;
		}
		
		if (firstTileRowHeight2 > 0)
		{
			posX = s;
			if (xMin > 0)
			{
				if (n >= 0)
				{
					if (n > tileMax)
					{
						return;
					}
					int k =  tiles[n++] & 0xFF;
					g.drawRegion(img, ((k & 7) << 4) + dx, k >> 3 << 3, xMin, firstTileRowHeight2, 0, posX, z, 20);
				}
				posX += xMin;
			}
			
			for (int j = 0; j < xExtra; j++)
			{
				if (n >= 0)
				{
					if (n > tileMax)
					{
						return;
					}
					int k =  tiles[n++] & 0xFF;
					g.drawRegion(img, (k & 7) << 4, k >> 3 << 3, 16, firstTileRowHeight2, 0, posX, z, 20);
				}
				posX += 16;
			}
			
			if (firstTileColumnWidth2> 0)
			{
				if  (n >= 0)
				{
					if (n >  tileMax)
					{
						return;
					}
					int k =  tiles[n] & 0xFF;
					g.drawRegion(img, (k & 7) << 4, k>> 3 << 3, firstTileColumnWidth2, firstTileRowHeight2, 0, posX, z, 20);
				}
			}
		}
	}
	
	/**
	 * Fills the |v| columns exposed by a horizontal scroll into a buffer clipWidth wide, where
	 * srcPosX is its current x offset and z its y offset. The new offset is returned. Each column
	 * block is drawn in two vertical parts split at z.
	 */
	public final int drawWrapX(Graphics g, int posX, int srcPosX, int z, int v, int posX2, int posY)
	{
		int width =  clipWidth;
		int height =  clipHeight;
		int wrappedX = srcPosX + v;
		if (v > 0)
		{
			int path = posX + width - v;
			// For example, width 176, srcPosX 170 and v 10 draw 6 columns at x 170 and 4 at x 0,
			// then return 4.
			if (wrappedX > width)
			{
				drawClipped(g, path, posY, srcPosX, z, width - srcPosX, height - z);
				drawClipped(g, path, posY + height - z, srcPosX, 0, width - srcPosX, z);
				
				path = path + (width - srcPosX);
				drawClipped(g, path, posY, 0, z, wrappedX - width, height - z);
				drawClipped(g, path, posY + height - z, 0, 0, wrappedX - width, z);
				
				wrappedX =  wrappedX - width;
			}
			else
			{
				drawClipped(g, path, posY, srcPosX, z, v, height - z);
				drawClipped(g, path, posY + height - z, srcPosX, 0, v, z);
			}
		}
		else if (v < 0)
		{
			// For example, srcPosX 4 and v -10 draw 4 columns at x 0 from map x posX2 - 4 and 6
			// columns at x 170 from posX2 - 10, then return 170.
			if (wrappedX < 0)
			{
				int path =  posX2 - srcPosX;
				drawClipped(g, path, posY, 0, z, srcPosX, height - z);
				drawClipped(g, path, posY + height - z, 0, 0, srcPosX, z);
				
				path =  path + wrappedX;
				drawClipped(g, path, posY, width + wrappedX, z, -wrappedX, height - z);
				drawClipped(g, path, posY + height - z, width + wrappedX, 0, -wrappedX, z);
				
				wrappedX = width + wrappedX;
			}
			else
			{
				drawClipped(g, posX, posY, wrappedX, z, -v, height - z);
				drawClipped(g, posX, posY + height - z, wrappedX, 0, -v, z);
			}
		}
		// When v is 0, nothing is drawn and srcPosX is returned.
		return wrappedX;
	}		
	
		
	/**
	 * Vertical counterpart of drawWrapX: posX2 and posX3 give the map y, posY2 the map x, srcPosY
	 * the buffer y offset and posX the buffer x offset. Each row block is split horizontally at
	 * posX.
	 */
	public final int drawWrapY(Graphics g, int posX2, int srcPosY, int v, int posX3, int posY2, int posX)
	{
		int width =  clipWidth;
		int height =  clipHeight;
		int wrappedY = srcPosY + v;
		if (v > 0)
		{
			int path = posX2 + height - v;
			// A strip running past the bottom edge is drawn in two parts, the remainder at the
			// top, and the returned offset becomes wrappedY - height.
			if (wrappedY > height)
			{
				drawClipped(g, posY2, path, posX, srcPosY, width - posX, height - srcPosY);
				drawClipped(g, posY2 + width - posX, path, 0, srcPosY, posX, height - srcPosY);
				
				path +=  height - srcPosY;
				drawClipped(g, posY2, path, posX, 0, width - posX, wrappedY - height);
				drawClipped(g, posY2 + width - posX, path, 0, 0, posX, wrappedY - height);
				
				wrappedY = wrappedY - height;
			}
			else
			{
				drawClipped(g, posY2, path, posX, srcPosY, width - posX, v);
				drawClipped(g, posY2 + width - posX, path, 0, srcPosY, posX, v);
			}
		}
		else if (v < 0)
		{
			if (wrappedY < 0)
			{
				int path =  posX3 - srcPosY;
				drawClipped(g, posY2, path, posX, 0, width - posX, srcPosY);
				drawClipped(g, posY2 + width - posX, path, 0, 0, posX, srcPosY);
				
				path +=  wrappedY;
				drawClipped(g, posY2, path, posX, height + wrappedY, width - posX, -wrappedY);
				drawClipped(g, posY2 + width - posX, path, 0, height + wrappedY, posX, -wrappedY);
				
				wrappedY = height + wrappedY;
			}
			else
			{
				drawClipped(g, posY2, posX2, posX, wrappedY, width - posX, -v);
				drawClipped(g, posY2 + width - posX, posX2, 0, wrappedY, posX, -v);
			}
		}
		return wrappedY;
	}
}
