/*
 * Keeps a grid of one-byte tile cells, stride columns by rows, and draws any pixel rectangle of it
 * from a tile sheet. The two-image constructor loads the grid, frame triples and color table from
 * resource 17 through the GameCanvas loader, then binds the sheet and keeps a Graphics on
 * canvasImage; the four-argument constructor starts from an empty 36x40 grid instead. setViewport
 * sets the size of a buffer that wraps in both directions, and wrapX and wrapY draw only the
 * strips a scroll exposes, split into up to four drawTiles calls where a strip crosses a buffer
 * edge.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {
   /**
    * Row-major: the cell at column c, row r is tiles[r * stride + c], read as 0 to 255.
    */
   public byte[] tiles;
   /**
    * Groups of three shorts, as many as the count byte in the resource; null when that count is 0.
    * clut has the same layout from the second count.
    */
   public short[] frames;
   public short[] clut;
   public int viewX;
   public int viewY;
   public int clipWidth;
   public int clipHeight;
   public int offsetX;
   public int offsetY;
   private Image sheet;
   /**
    * Once true, loadFromStream returns at once without reading.
    */
   private boolean loaded;
   public int stride;
   public int rows;
   public Image canvasImage;
   public Graphics canvas;
   public boolean dirty;
   public boolean updated;
   public int tileX;
   public int tileY;
   public int pixelX;
   public int pixelY;
   public TileLayer parent;

   public TileLayer() {
      this.frames = null;
      this.sheet = null;
      this.loaded = false;
      this.viewX = 0;
      this.viewY = 0;
      this.clipWidth = 0;
      this.clipHeight = 0;
      this.offsetX = 0;
      this.offsetY = 0;
   }

   /**
    * sheet is kept only when non-null; canvasImage must be non-null since its Graphics is taken
    * here.
    */
   public TileLayer(Image sheet, Image canvasImage) {
      this.frames = null;
      this.sheet = null;
      this.loaded = false;
      this.viewX = 0;
      this.viewY = 0;
      this.clipWidth = 0;
      this.clipHeight = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      this.loadFromStream(17);
      if(sheet != null) {
         this.sheet = sheet;
      }

      this.dirty = true;
      this.canvasImage = canvasImage;
      this.canvas = canvasImage.getGraphics();
   }

   public TileLayer(int x, int y, Image sheet, Image canvasImage) {
      this.sheet = sheet;
      // An all-zero 36x40 grid of 1440 cells, marked loaded so no resource is read.
      this.stride = 36;
      this.rows = 40;
      byte[] cells = new byte[1440];
      for(int i = 0; i < 1440; ++i) {
         cells[i] = 0;
      }

      this.tiles = cells;
      this.frames = null;
      this.loaded = true;
      this.dirty = true;
      this.canvasImage = canvasImage;
      this.canvas = canvasImage.getGraphics();
   }

   /**
    * wrapX and wrapY take their buffer size from clipWidth and clipHeight, so this must run before
    * them.
    */
   public final void setViewport(int viewX, int viewY, int clipWidth, int clipHeight) {
      this.viewX = viewX;
      this.viewY = viewY;
      this.clipWidth = clipWidth;
      this.clipHeight = clipHeight;
      this.updated = true;
   }

   private boolean loadFromStream(int resourceIndex) {
      System.gc();
      if(this.loaded) {
         return false;
      } else {
         GameCanvas game = GameCanvas.getInstance();
         InputStream stream = game.getLoader().openResource(17);
         System.gc();
         DataInputStream in = new DataInputStream(stream);

         try {
            // Header of five unsigned bytes: one skipped, width, height, two skipped, so the grid
            // is at most 255 by 255; width 36 and height 40 then read 1440 cell bytes.
            in.readUnsignedByte();
            int width = in.readUnsignedByte();
            int height = in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            this.stride = width;
            this.rows = height;
            System.gc();
            byte[] cells = new byte[width * height];

            for(int i = 0; i < width * height; ++i) {
               cells[i] = in.readByte();
            }

            this.tiles = cells;
            // Each count byte is followed by count * 3 big-endian shorts.
            int frameCount = in.readUnsignedByte();
            if(frameCount > 0) {
               short[] frameData = new short[frameCount * 3];

               for(int i = 0; i < frameData.length; ++i) {
                  frameData[i] = in.readShort();
               }

               this.frames = frameData;
            }

            int clutCount = in.readUnsignedByte();
            if(clutCount > 0) {
               short[] clutData = new short[clutCount * 3];

               for(int i = 0; i < clutData.length; ++i) {
                  clutData[i] = in.readShort();
               }

               this.clut = clutData;
            }

            stream.close();
         } catch (IOException e) {
         }

         System.gc();
         // loaded is set even after an IOException, keeping whatever fields were assigned before
         // it; tiles is assigned only after every cell byte is read.
         this.loaded = true;
         return true;
      }
   }

   // Tiles are 16x8 pixels; the sheet holds 8 tiles per row.
   public final void drawTiles(Graphics graphics, int srcX, int srcY, int destX, int destY, int width, int height) {
      int fullCols = 0;
      int restWidth = 0;
      int fullRows = 0;
      int restHeight = 0;
      // offX and offY are the pixel offsets inside the first tile and the lead sizes what remains
      // of it: srcX 37 gives offX 5 and leadWidth 11.
      int offX = srcX & 15;
      int offY = srcY & 7;
      int leadWidth = 0;
      if(offX > 0) {
         leadWidth = 16 - offX;
      }

      int leadHeight = 0;
      if(offY > 0) {
         leadHeight = 8 - offY;
      }

      // The width splits into lead, whole 16-pixel columns and a remainder: width 40 from srcX 37
      // gives 11 + 16 + 13. A lead wider than the request is cut to fit and nothing else is drawn;
      // rows split the same way in 8-pixel steps.
      if(leadWidth > width) {
         leadWidth = width;
      } else {
         int remaining = width - leadWidth;
         fullCols = remaining >> 4;
         restWidth = remaining & 15;
      }

      if(leadHeight > height) {
         leadHeight = height;
      } else {
         int remaining = height - leadHeight;
         fullRows = remaining >> 3;
         restHeight = remaining & 7;
      }

      int index;
      // srcX 37, srcY 20 with stride 36 starts at cell 2 * 36 + 2 = 74.
      int rowStart = index = (srcY >> 3) * this.stride + (srcX >> 4);
      int drawX = destX;
      // An index past last stops the whole draw; a negative index draws nothing and does not
      // advance, while the destination x still moves.
      int last = this.tiles.length - 1;
      byte[] tiles = this.tiles;
      Image sheet = this.sheet;

      // partial top row
      if(leadHeight > 0) {
         if(leadWidth > 0) {
            if(index >= 0) {
               if(index > last) {
                  return;
               }

               int tile = tiles[index++] & 255;
               // tile % 8 picks the 16-pixel sheet column and tile / 8 the 8-pixel row, so tile 13
               // starts at (80, 8) before the offsets; anchor 20 is TOP | LEFT.
               graphics.drawRegion(sheet, ((tile & 7) << 4) + offX, (tile >> 3 << 3) + offY, leadWidth, leadHeight, 0, drawX, destY, 20);
            }

            drawX += leadWidth;
         }

         // Middle cells start at the tile's left edge; only a row's first cell carries offX.
         for(int col = 0; col < fullCols; ++col) {
            if(index >= 0) {
               if(index > last) {
                  return;
               }

               int tile = tiles[index++] & 255;
               graphics.drawRegion(sheet, (tile & 7) << 4, (tile >> 3 << 3) + offY, 16, leadHeight, 0, drawX, destY, 20);
            }

            drawX += 16;
         }

         // The last cell shows its left restWidth pixels; index is not advanced because the row
         // ends here.
         if(restWidth > 0 && index >= 0) {
            if(index > last) {
               return;
            }

            int tile = tiles[index] & 255;
            graphics.drawRegion(sheet, (tile & 7) << 4, (tile >> 3 << 3) + offY, restWidth, leadHeight, 0, drawX, destY, 20);
         }

         destY += leadHeight;
         // Rows restart from rowStart plus stride, not from index, so skipped cells cannot shift
         // later rows.
         index = rowStart += this.stride;
      }

      // full rows
      for(int row = 0; row < fullRows; ++row) {
         // Full rows use each tile's whole 8-pixel height from its top; only the top partial row
         // carries offY.
         drawX = destX;
         if(leadWidth > 0) {
            if(index >= 0) {
               if(index > last) {
                  return;
               }

               int tile = tiles[index++] & 255;
               graphics.drawRegion(sheet, ((tile & 7) << 4) + offX, tile >> 3 << 3, leadWidth, 8, 0, drawX, destY, 20);
            }

            drawX += leadWidth;
         }

         for(int col = 0; col < fullCols; ++col) {
            if(index >= 0) {
               if(index > last) {
                  return;
               }

               int tile = tiles[index++] & 255;
               graphics.drawRegion(sheet, (tile & 7) << 4, tile >> 3 << 3, 16, 8, 0, drawX, destY, 20);
            }

            drawX += 16;
         }

         if(restWidth > 0 && index >= 0) {
            if(index > last) {
               return;
            }

            int tile = tiles[index] & 255;
            graphics.drawRegion(sheet, (tile & 7) << 4, tile >> 3 << 3, restWidth, 8, 0, drawX, destY, 20);
         }

         destY += 8;
         index = rowStart += this.stride;
      }

      // partial bottom row
      if(restHeight > 0) {
         // The bottom row shows the top restHeight pixels of each tile.
         drawX = destX;
         if(leadWidth > 0) {
            if(index >= 0) {
               if(index > last) {
                  return;
               }

               int tile = tiles[index++] & 255;
               graphics.drawRegion(sheet, ((tile & 7) << 4) + offX, tile >> 3 << 3, leadWidth, restHeight, 0, drawX, destY, 20);
            }

            drawX += leadWidth;
         }

         for(int col = 0; col < fullCols; ++col) {
            if(index >= 0) {
               if(index > last) {
                  return;
               }

               int tile = tiles[index++] & 255;
               graphics.drawRegion(sheet, (tile & 7) << 4, tile >> 3 << 3, 16, restHeight, 0, drawX, destY, 20);
            }

            drawX += 16;
         }

         if(restWidth > 0 && index >= 0) {
            if(index > last) {
               return;
            }

            int tile = tiles[index] & 255;
            graphics.drawRegion(sheet, (tile & 7) << 4, tile >> 3 << 3, restWidth, restHeight, 0, drawX, destY, 20);
         }
      }
   }

   // Draws the newly exposed columns into the wrapping buffer and returns the new buffer x.
   public final int wrapX(Graphics graphics, int worldX, int bufferX, int bufferY, int deltaX, int wrapWorldX, int worldY) {
      int width = this.clipWidth;
      int height = this.clipHeight;
      // bufferX is where the new strip starts in the buffer and the result is the next bufferX; a
      // zero deltaX draws nothing and returns bufferX.
      int newBufferX = bufferX + deltaX;
      if(deltaX > 0) {
         // Each strip is drawn in two pieces because the buffer also wraps at bufferY: rows from
         // worldY go to buffer rows bufferY to clipHeight, the following rows to 0 up to bufferY.
         int srcX = worldX + width - deltaX;
         // With width 176, bufferX 170 and deltaX 10, six columns go to 170..175, four to 0..3,
         // and 4 is returned.
         if(newBufferX > width) {
            this.drawTiles(graphics, srcX, worldY, bufferX, bufferY, width - bufferX, height - bufferY);
            this.drawTiles(graphics, srcX, worldY + height - bufferY, bufferX, 0, width - bufferX, bufferY);
            int nextSrcX = srcX + (width - bufferX);
            this.drawTiles(graphics, nextSrcX, worldY, 0, bufferY, newBufferX - width, height - bufferY);
            this.drawTiles(graphics, nextSrcX, worldY + height - bufferY, 0, 0, newBufferX - width, bufferY);
            newBufferX -= width;
         } else {
            this.drawTiles(graphics, srcX, worldY, bufferX, bufferY, deltaX, height - bufferY);
            this.drawTiles(graphics, srcX, worldY + height - bufferY, bufferX, 0, deltaX, bufferY);
         }
      } else if(deltaX < 0) {
         // bufferX 3 and deltaX -5 draw three columns at 0..2 from wrapWorldX - 3, then the two
         // world columns before them at width - 2, returning width - 2.
         if(newBufferX < 0) {
            int srcX = wrapWorldX - bufferX;
            this.drawTiles(graphics, srcX, worldY, 0, bufferY, bufferX, height - bufferY);
            this.drawTiles(graphics, srcX, worldY + height - bufferY, 0, 0, bufferX, bufferY);
            int nextSrcX = srcX + newBufferX;
            this.drawTiles(graphics, nextSrcX, worldY, width + newBufferX, bufferY, -newBufferX, height - bufferY);
            this.drawTiles(graphics, nextSrcX, worldY + height - bufferY, width + newBufferX, 0, -newBufferX, bufferY);
            newBufferX = width + newBufferX;
         } else {
            this.drawTiles(graphics, worldX, worldY, newBufferX, bufferY, -deltaX, height - bufferY);
            this.drawTiles(graphics, worldX, worldY + height - bufferY, newBufferX, 0, -deltaX, bufferY);
         }
      }

      return newBufferX;
   }

   // Draws the newly exposed rows into the wrapping buffer and returns the new buffer y.
   public final int wrapY(Graphics graphics, int worldY, int bufferY, int deltaY, int wrapWorldY, int worldX, int bufferX) {
      int width = this.clipWidth;
      int height = this.clipHeight;
      // Mirrors wrapX for rows: each strip is split at bufferX, columns from worldX going to
      // buffer columns bufferX to clipWidth and the rest to 0 up to bufferX.
      int newBufferY = bufferY + deltaY;
      if(deltaY > 0) {
         int srcY = worldY + height - deltaY;
         // With height 208, bufferY 200 and deltaY 16, eight rows go to 200..207, eight to 0..7,
         // and 8 is returned.
         if(newBufferY > height) {
            this.drawTiles(graphics, worldX, srcY, bufferX, bufferY, width - bufferX, height - bufferY);
            this.drawTiles(graphics, worldX + width - bufferX, srcY, 0, bufferY, bufferX, height - bufferY);
            int nextSrcY = srcY + (height - bufferY);
            this.drawTiles(graphics, worldX, nextSrcY, bufferX, 0, width - bufferX, newBufferY - height);
            this.drawTiles(graphics, worldX + width - bufferX, nextSrcY, 0, 0, bufferX, newBufferY - height);
            newBufferY -= height;
         } else {
            this.drawTiles(graphics, worldX, srcY, bufferX, bufferY, width - bufferX, deltaY);
            this.drawTiles(graphics, worldX + width - bufferX, srcY, 0, bufferY, bufferX, deltaY);
         }
      } else if(deltaY < 0) {
         // Draws bufferY rows from wrapWorldY - bufferY at the top, then the -newBufferY rows
         // above them at the bottom, returning height + newBufferY.
         if(newBufferY < 0) {
            int srcY = wrapWorldY - bufferY;
            this.drawTiles(graphics, worldX, srcY, bufferX, 0, width - bufferX, bufferY);
            this.drawTiles(graphics, worldX + width - bufferX, srcY, 0, 0, bufferX, bufferY);
            int nextSrcY = srcY + newBufferY;
            this.drawTiles(graphics, worldX, nextSrcY, bufferX, height + newBufferY, width - bufferX, -newBufferY);
            this.drawTiles(graphics, worldX + width - bufferX, nextSrcY, 0, height + newBufferY, bufferX, -newBufferY);
            newBufferY = height + newBufferY;
         } else {
            this.drawTiles(graphics, worldX, worldY, bufferX, newBufferY, width - bufferX, -deltaY);
            this.drawTiles(graphics, worldX + width - bufferX, worldY, 0, newBufferY, bufferX, -deltaY);
         }
      }

      return newBufferY;
   }
}
