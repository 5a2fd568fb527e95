package generic;

import game.AppEngine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {

    /** Tile data. */
    private byte[] m_tileMapData;

    /** Object data. - May be null. */
    private short[] m_objectData;

    /** Animation data. - May be null. */
    private short[] m_animData;

    /** Top-left <code>Graphics</code> viewport co-ords. */
    private int m_viewportX;
    private int m_viewportY;

    /** Width/height of screen viewport. */
    private int m_viewportW;
    private int m_viewportH;

    /** Camera X position w.r.t. tilemap co-ords. */
    private int m_cameraX;

    /** Camera Y position w.r.t. tilemap co-ords. */
    private int m_cameraY;

    /** Reference to a tileset image. */
    private Image m_tilesetImage;

    /** Flag to record whether or not tilemap has been loaded. */
    private boolean m_initialised;

    /** Width/height of tilemap in tiles. */
    private int m_width;
    private int m_height;

    /** An image to store the tilemap at a 1:1 scale. */
    private Image m_offscreenBuffer;
    private Graphics m_offScreenBufferGraphics;

    /** Flags controlling rendering. */
    private boolean m_useOffscreenBuffer;
    private boolean m_redrawWholeBuffer;
    private int m_oldWorldX;
    private int m_oldWorldY;
    private int m_blitX;
    private int m_blitY;

    /** Optional map to link to this one (for 'double-map' games). */
    private TileMap m_linkedTileMap;

    /**
     * Leaves no tile data and a 0x0 size. Unloaded.
     */
    public TileMap()
    {
        // Init all flags.
        m_initialised   = false;
        m_viewportX     = 0;
        m_viewportY     = 0;
        m_viewportW     = 0;
        m_viewportH     = 0;
        m_cameraX       = 0;
        m_cameraY       = 0;

        m_tilesetImage  = null;
        m_objectData    = null;
    }

    /**
     *  Creates a tilemap from data loaded from file.
     *  @param tilemapResourceID -  ID of a tilemap (.BIN) resource.
     *  @param tilesetImage      -  A reference to the image containing the tileset.
     */
    public TileMap(int tilemapResourceID, Image tilesetImage)
    {
        // Init all flags.
        m_initialised   = false;
        m_viewportX     = 0;
        m_viewportY     = 0;
        m_viewportW     = 0;
        m_viewportH     = 0;
        m_cameraX       = 0;
        m_cameraY       = 0;

        m_tilesetImage  = null;
        m_objectData    = null;

        // Load the map data.
        load(tilemapResourceID);
        // A null image leaves no tileset set.
        if (tilesetImage != null) setTilesetImage(tilesetImage);
    }

    public TileMap(int mapWidth, int mapHeight, Image tileimage)
    {
        // Set tileset image.
        m_tilesetImage = tileimage;

        // Set map size.
        m_width     = mapWidth;
        m_height    = mapHeight;

        // Create empty map.
        final int mapLen = mapWidth * mapHeight;
        // Every cell starts as tile 0, which is drawn (only 0xFF is skipped). A new map shows the
        // tileset's first tile everywhere until cells are written.
        final byte[] tileMapData = new byte[mapLen];
        // Init to zero for now.
        for (int i = 0; i < mapLen; ++i) tileMapData[i] = 0;
        m_tileMapData = tileMapData;

        m_objectData = null;

        m_initialised = true;
    }

    /**
     *  Sets the viewport to use for rendering. This is the top-left
     *  draw position and the width/height.
     */
    public void setViewport(int x, int y, int w, int h)
    {
        // A new buffer is needed only when the size changes. A position change alone keeps it,
        // since the buffer is copied out at m_viewportX/m_viewportY.
        if (m_useOffscreenBuffer && (m_viewportW != w || m_viewportH != h))
        {

            m_offscreenBuffer = null;
            m_offscreenBuffer = Image.createImage(w, h);
            m_offScreenBufferGraphics = m_offscreenBuffer.getGraphics();

            m_redrawWholeBuffer = true;
        }

        m_viewportX = x;
        m_viewportY = y;

        m_viewportW = w;
        m_viewportH = h;
    }

    /** Renders the tilemap. */
    public void render(Graphics g)
    {
        // Save the current clip region so it can be restored afterwards.

        final int prevViewX = g.getClipX();
        final int prevViewY = g.getClipY();
        final int prevViewW = g.getClipWidth();
        final int prevViewH = g.getClipHeight();

        // Get world co-ord (16.16).
        int worldX = m_cameraX >> 16;
        int worldY = m_cameraY >> 16;

        // The buffered path draws the whole viewport regardless of the current clip.
        if (m_useOffscreenBuffer) renderTilemapToOffscreenBuffer(g, worldX, worldY);

        else {

            // The area drawn is the current clip, with its top-left moved no further left or up
            // than the viewport's, and its size trimmed to end inside the viewport.
            int dstX = prevViewX;
            int dstY = prevViewY;
            int w = prevViewW;
            int h = prevViewH;

            if (dstX < m_viewportX) dstX = m_viewportX;
            if (dstY < m_viewportY) dstY = m_viewportY;

            if (dstX + w > m_viewportX + m_viewportW) {

                w -= (dstX + w) - (m_viewportX + m_viewportW);
            }
            if (dstY + h > m_viewportY + m_viewportH) {

                h -= (dstY + h) - (m_viewportY + m_viewportH);
            }

            // Move the camera by the same amount the drawn area's top-left moved from the viewport's.
            worldX += dstX - m_viewportX;
            worldY += dstY - m_viewportY;

            renderTilemap(g, worldX, worldY, dstX, dstY, w, h);

            // If linked tilemap defined, render it.
            if (m_linkedTileMap != null)
            {
                // Drawn after this map with the same camera, so it lies on top.
                m_linkedTileMap.renderTilemap(g, worldX, worldY, dstX, dstY, w, h);
            }
        }

        // Restores the caller's clip.
        g.setClip(prevViewX, prevViewY, prevViewW, prevViewH);
    }

    /** Sets the tileset image. */
    public void setTilesetImage(Image tilesetImg) { m_tilesetImage = tilesetImg; }

    /** Returns the number of active objects. */
    public final int getObjectCount()
    {
        // Each entry takes 3 shorts. Null data counts as 0.
        if (m_objectData != null) return m_objectData.length / 3;
        else return 0;
    }

    /* Return a reference to the actual Object data. */
    public final short[] getObjectData() { return m_objectData; }

    /** Returns the number of active animations. */
    public final int getAnimCount()
    {
        if (m_animData != null) return m_animData.length / 3;
        else return 0;
    }

    /* Return a reference to the actual Animation data. */
    public final short[] getAnimData() { return m_animData; }

    /** Sets the camera X position (16.16). */
    public final void setCameraX(int cameraX) { m_cameraX = cameraX; }

    /** Sets the camera Y position (16.16). */
    public final void setCameraY(int cameraY) { m_cameraY = cameraY; }

    /** Returns the tilemap width in tiles. */
    public final int getWidth() { return m_width; }

    /** Returns the tilemap height in tiles. */
    public final int getHeight() { return m_height; }

    /** Returns the fixed tile width. */
    public final int getTileSizeX() { return 16; }

    /** Returns the fixed tile height. */
    public final int getTileSizeY() { return 8; }

    /** Converts tile co-ord to world co-ord. */
    public final int coordTileToWorldX(int iTileX) { return iTileX << 4 << 16; }
    /**
     * Tile to 16.16 fixed point. Tile 3 is 48 << 16 = 3145728 in X and 24 << 16 = 1572864 in Y.
     */
    public final int coordTileToWorldY(int iTileY) { return iTileY << 3 << 16; }

    private final void DEBUG_TILEMAP_LOAD(String message) {
    }

    /** Loads map data from file. */
    private boolean load(int resourceID)
    {
        // Force a GC.
        System.gc();

        // A second load returns false and keeps the current data.
        if (m_initialised)
        {
            DEBUG_TILEMAP_LOAD("already loaded... returning");
            return false;
        }

        InputStream inputStr = AppEngine.getCanvas().getResourceManager().loadBinaryFile(resourceID);

        // Force another GC.
        System.gc();

        // Create a wrapper stream.
        DataInputStream datainputStr = new DataInputStream(inputStr);

        // Header is 5 unsigned bytes. Only the 2nd (width) and 3rd (height) are kept, so both are
        // 0..255. Tile bytes follow row-major, then an object count byte with 3 big-endian shorts
        // per object, then an animation count byte with 3 shorts each.
        try {

            // Read header data.
            datainputStr.readUnsignedByte();
            final int width  = datainputStr.readUnsignedByte();
            final int height = datainputStr.readUnsignedByte();
            datainputStr.readUnsignedByte();
            datainputStr.readUnsignedByte();

            m_width = width;
            m_height = height;

            // Force another GC.
            System.gc();

            // Read MapData.
            final byte[] mapData = new byte[width * height];
            for (int i = 0; i < width * height; ++i)
            {
                mapData[i] = datainputStr.readByte();
            }
            m_tileMapData = mapData; // Set reference.

            // Read ObjectData.
            final int numObjects = datainputStr.readUnsignedByte();
            // A zero count leaves m_objectData null.
            if (numObjects > 0)
            {
                final short[] objData = new short[numObjects * 3];
                for (int i = 0; i < objData.length; ++i)
                {
                    objData[i] = datainputStr.readShort();
                }
                m_objectData = objData; // Set reference.
            }

            // Read AnimData.
            final int numAnim = datainputStr.readUnsignedByte();
            if (numAnim > 0)
            {
                final short[] animData = new short[numAnim * 3];
                for (int i = 0; i < animData.length; ++i)
                {
                    animData[i] = datainputStr.readShort();
                }
                m_animData = animData; // Set reference.
            }

            DEBUG_TILEMAP_LOAD("done reading");
            inputStr.close();

        } catch(IOException ioe) {
            // Do nothing.
        }

        // Force another GC.
        System.gc();

        // A read failure is swallowed. The map still counts as loaded, and fields assigned before
        // the failure stay.
        m_initialised = true;

        return true;
    }

    /**
     * Camera is in whole pixels here, not 16.16. The view rectangle is in target coordinates, and
     * drawing starts at the tile under the camera's top-left.
     */
    private void renderTilemap(Graphics g, int cameraX, int cameraY, int viewX, int viewY, int viewW, int viewH) {

        int idx;
        int idy;
        int tid;

        int seg_L_lw    = 0; // Left part.
        int seg_M_tCols = 0; // Center part.
        int seg_M_lw    = 0;
        int seg_R_lw    = 0; // Right part (includes lastWidth).

        int seg_T_th    = 0; // Top part.
        int seg_M_tRows = 0; // Center part.
        int seg_M_th    = 0;
        int seg_B_th    = 0; // Bottom part (includes lastHeight).

        // Get pixel co-ords (i.e., top-left of view in tilemap).
        int xPixel = cameraX;
        int yPixel = cameraY;

        // The view is split into a partial left column, whole middle columns and a partial right
        // column, and likewise into top, middle and bottom rows. Example: cameraX=21, viewW=100
        // gives offset 5, left 11, then 5 whole columns (80) and right 9. cameraY=13, viewH=50
        // gives top 3, 5 rows (40) and bottom 7.
        int xp1 = xPixel & 0xF;
        int yp1 = yPixel & 0x7;

        if (xp1 > 0) seg_L_lw = (16 - xp1);

        if (yp1 > 0) seg_T_th = (8 - yp1);

        // A view narrower than the left piece is drawn as that piece alone, clipped to the view
        // width. Middle and right stay 0.
        if (seg_L_lw > viewW) seg_L_lw = viewW;
        else {
            seg_R_lw = (viewW - seg_L_lw);
            seg_M_tCols = seg_R_lw >> 4;
            seg_R_lw &= 0xF;
        }

        if (seg_T_th > viewH) seg_T_th = viewH;
        else {

            seg_B_th =  viewH - seg_T_th;
            seg_M_tRows = seg_B_th >> 3;
            seg_B_th &= 0x7;
        }

        int xOffsetInTile = xp1; // Start drawing using this offset.
        int yOffsetInTile = yp1; // Start drawing using this offset.

        // Get tile co-ord (truncated from pixel co-ords).
        int startTileX = cameraX >> 4;
        // Arithmetic shift floors negative pixels, matching the masks above.
        int startTileY = cameraY >> 3;

        // Row-major index: y * width + x.
        int mapPos = startTileY * m_width + startTileX; // Tilemap index.

        int startMapPos = mapPos; // Save to allow rewinding.

        int tileX; // Tile column within the tileset.
        int tileY; // Tile row within the tileset.

        int bufOffX  = viewX;
        int bufOffY  = viewY;

        int bufCpyOffX;
        int bufCpyOffY;

        // Index of the last valid cell.
        final int tileCount  = m_tileMapData.length - 1;
        final byte[] mapData = m_tileMapData;
        final Image tilesetImg  = m_tilesetImage;

        // *** xAxis offset ***

        // Init the offset (this value is not meant to be used directly but added to at regular draw intervals).
        bufCpyOffX = bufOffX;
        bufCpyOffY = bufOffY;

        ///////////////////////////////////////////////////////////////////////////
        /// TOP PIECE ////////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////////////////////

        if (seg_T_th > 0)
        {
            ///////////////////////////////////////////////////////////////////////////
            /// Left corner /////////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////

            if (seg_L_lw > 0)
            {
                // A negative index draws nothing and does not advance mapPos. An index past the
                // end ends the whole call, so no later segment or row is drawn.
                if (mapPos < 0);
                else if (mapPos > tileCount) return; // End of buffer reached.
                else
                {
                    // Java bytes are signed, so the mask is needed to get 0..255 and to compare
                    // with 0xFF.
                    tid = (mapData[mapPos++] & 0xFF); // Make unsigned.

                    // Cell value 0xFF is left undrawn, so a linked map or whatever is already in
                    // the target shows through.
                    if (tid != 0xFF)
                    {
                        // The tileset is 8 tiles of 16x8 pixels across. Example: tid 19 is column
                        // 3, row 2, at source (48, 16).
                        tileX =  (tid & 0x7); // % 8
                        tileY =  (tid >> 3); // / 8

                        // Only left and top pieces start inside a tile, so only they add the
                        // in-tile offset to the source position.
                        g.drawRegion(
                            tilesetImg,
                            (tileX << 4) + xOffsetInTile,
                            (tileY << 3) + yOffsetInTile,
                            seg_L_lw,
                            seg_T_th,
                            0,
                            bufCpyOffX,
                            bufCpyOffY,
                            Graphics.TOP | Graphics.LEFT
                        );
                    }
                }

                bufCpyOffX += seg_L_lw;
            }

            ///////////////////////////////////////////////////////////////////////////
            /// Middle pieces ///////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////

            for (idx = 0; idx < seg_M_tCols; ++idx)
            {
                if (mapPos < 0);
                else if (mapPos > tileCount) return; // End of buffer reached.
                else
                {
                    tid = (mapData[mapPos++] & 0xFF); // Make unsigned.

                    if (tid != 0xFF)
                    {
                        tileX =  (tid & 0x7); // % 8
                        tileY =  (tid >> 3); // / 8
                        g.drawRegion(
                            tilesetImg,
                            (tileX << 4),
                            (tileY << 3) + yOffsetInTile,
                            16,
                            seg_T_th,
                            0,
                            bufCpyOffX,
                            bufCpyOffY,
                             Graphics.TOP | Graphics.LEFT
                        );
                    }
                }

                bufCpyOffX += 16;
            }

            ///////////////////////////////////////////////////////////////////////////
            /// Right corner ////////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////

            if (seg_R_lw > 0)
            {
                if (mapPos < 0);
                else if (mapPos > tileCount) return; // End of buffer reached.
                else
                {
                    tid = (mapData[mapPos++] & 0xFF); // Make unsigned.

                    if (tid != 0xFF)
                    {
                        tileX =  (tid & 0x7); // % 8
                        tileY =  (tid >> 3); // / 8
                        // The right piece always starts at a tile's left edge, so the source has
                        // no x offset.
                        g.drawRegion(
                            tilesetImg,
                            (tileX << 4),
                            (tileY << 3) + yOffsetInTile,
                            seg_R_lw,
                            seg_T_th,
                            0,
                            bufCpyOffX,
                            bufCpyOffY,
                             Graphics.TOP | Graphics.LEFT
                        );
                    }
                }
            }

            bufCpyOffY += seg_T_th;
            // Rewinds to the start of the next map row, since the column loop advanced mapPos.
            startMapPos += m_width;
            mapPos = startMapPos;
        }

        ///////////////////////////////////////////////////////////////////////////
        /// CENTER PIECE /////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////////////////////

        for (idy = 0; idy < seg_M_tRows; ++idy)
        {
            // Init the offset (this value is not meant to be used directly).
            bufCpyOffX = bufOffX;

            ///////////////////////////////////////////////////////////////////////////
            /// Left Piece //////////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////

            if (seg_L_lw > 0)
            {
                if (mapPos < 0);
                else if (mapPos > tileCount) return; // End of buffer reached.
                else
                {
                    tid = (mapData[mapPos++] & 0xFF); // Make unsigned.

                    if (tid != 0xFF)
                    {
                        tileX =  (tid & 0x7); // % 8
                        tileY =  (tid >> 3); // / 8
                        g.drawRegion(
                            tilesetImg,
                            (tileX << 4) + xOffsetInTile,
                            (tileY << 3),
                            seg_L_lw,
                            8,
                            0,
                            bufCpyOffX,
                            bufCpyOffY,
                             Graphics.TOP | Graphics.LEFT
                        );
                    }
                }

                bufCpyOffX += seg_L_lw;
            }

            ///////////////////////////////////////////////////////////////////////////
            /// Middle Piece ////////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////

            for (idx = 0; idx < seg_M_tCols; ++idx)
            {
                if (mapPos < 0);
                else if (mapPos > tileCount) return; // End of buffer reached.
                else
                {
                    tid = (mapData[mapPos++] & 0xFF);

                    if (tid != 0xFF)
                    {
                        tileX =  (tid & 0x7); // % 8
                        tileY =  (tid >> 3); // / 8
                        g.drawRegion(
                            tilesetImg,
                            (tileX << 4),
                            (tileY << 3),
                            16,
                            8,
                            0,
                            bufCpyOffX,
                            bufCpyOffY,
                             Graphics.TOP | Graphics.LEFT
                        );
                    }
                }

                bufCpyOffX += 16;
            }

            ///////////////////////////////////////////////////////////////////////////
            /// Right Piece /////////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////

            if (seg_R_lw > 0)
            {
                if (mapPos < 0);
                else if (mapPos > tileCount) return; // End of buffer reached.
                else
                {
                    tid = (mapData[mapPos++] & 0xFF); // Make unsigned.

                    if (tid != 0xFF)
                    {
                        tileX =  (tid & 0x7); // % 8
                        tileY =  (tid >> 3); // / 8
                        g.drawRegion(
                            tilesetImg,
                            (tileX << 4),
                            (tileY << 3),
                            seg_R_lw,
                            8,
                            0,
                            bufCpyOffX,
                            bufCpyOffY,
                             Graphics.TOP | Graphics.LEFT
                        );
                    }
                }
            }

            bufCpyOffY += 8;
            startMapPos += m_width;
            mapPos = startMapPos;
        }

        ///////////////////////////////////////////////////////////////////////////
        /// BOTTOM PIECE /////////////////////////////////////////////////////////
        ///////////////////////////////////////////////////////////////////////////

        if (seg_B_th > 0)
        {
            // Init the offset (this value is not meant to be used directly).
            bufCpyOffX = bufOffX;

            ///////////////////////////////////////////////////////////////////////////
            /// Left Piece //////////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////

            if (seg_L_lw > 0)
            {
                if (mapPos < 0);
                else if (mapPos > tileCount) return; // End of buffer reached.
                else
                {
                    tid = (mapData[mapPos++] & 0xFF); // Make unsigned.

                    if (tid != 0xFF)
                    {
                        tileX =  (tid & 0x7); // % 8
                        tileY =  (tid >> 3); // / 8
                        g.drawRegion(
                            tilesetImg,
                            (tileX << 4) + xOffsetInTile,
                            (tileY << 3),
                            seg_L_lw,
                            seg_B_th,
                            0,
                            bufCpyOffX,
                            bufCpyOffY,
                             Graphics.TOP | Graphics.LEFT
                        );
                    }
                }

                bufCpyOffX += seg_L_lw;
            }

            ///////////////////////////////////////////////////////////////////////////
            /// Middle pieces ///////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////

            for (idx = 0; idx < seg_M_tCols; ++idx)
            {
                if (mapPos < 0);
                else if (mapPos > tileCount) return; // End of buffer reached.
                else
                {
                    tid = (mapData[mapPos++] & 0xFF);

                    if (tid != 0xFF)
                    {
                        tileX =  (tid & 0x7); // % 8
                        tileY =  (tid >> 3); // / 8
                        g.drawRegion(
                            tilesetImg,
                            (tileX << 4),
                            (tileY << 3),
                            16,
                            seg_B_th,
                            0,
                            bufCpyOffX,
                            bufCpyOffY,
                             Graphics.TOP | Graphics.LEFT
                        );
                    }
                }

                bufCpyOffX += 16;
            }

            ///////////////////////////////////////////////////////////////////////////
            /// Right corner ////////////////////////////////////////////////////////
            ///////////////////////////////////////////////////////////////////////////

            if (seg_R_lw > 0)
            {
                if (mapPos < 0);
                else if (mapPos > tileCount) return; // End of buffer reached.
                else
                {
                    tid = (mapData[mapPos++] & 0xFF);

                    if (tid != 0xFF)
                    {
                        tileX =  (tid & 0x7); // % 8
                        tileY =  (tid >> 3); // / 8
                        g.drawRegion(
                            tilesetImg,
                            (tileX << 4),
                            (tileY << 3),
                            seg_R_lw,
                            seg_B_th,
                            0,
                            bufCpyOffX,
                            bufCpyOffY,
                             Graphics.TOP | Graphics.LEFT
                        );
                    }
                }
            }
        }
    }

    /**
     * When buffering, the linked map must have the same viewport size as this map.
     */
    public void setLinkedTileMap(TileMap linkedTileMap)
    {
        m_linkedTileMap = linkedTileMap;
    }

    public void setUseOffscreenBuffer(boolean use)
    {
        if (use && !m_useOffscreenBuffer)
        {
            // With no viewport size yet, setViewport creates the buffer later, because the size
            // then differs from 0.
            if (m_viewportW > 0 && m_viewportH > 0)
            {
                m_offscreenBuffer = Image.createImage(m_viewportW, m_viewportH);
                m_offScreenBufferGraphics = m_offscreenBuffer.getGraphics();
            }

            // Force a refresh.
            m_redrawWholeBuffer = true;

            // Starts the delta from the current camera so the first frame sees no scroll.
            m_oldWorldX = m_cameraX >> 16;
            m_oldWorldY = m_cameraY >> 16;

            m_blitX = 0;
            m_blitY = 0;

            m_useOffscreenBuffer = true;
        }

        else if (!use && m_useOffscreenBuffer)
        {
            m_offscreenBuffer = null;

            m_useOffscreenBuffer = false;
        }
    }

    /**
     * Needed after tile data changes while buffering, since otherwise only newly exposed strips
     * are redrawn.
     */
    public void refreshOffscreenBuffer()
    {
        m_redrawWholeBuffer = true;
    }

    /**
     * Draws through a circular off-screen buffer the size of the viewport. m_blitX/m_blitY are the
     * buffer pixels that appear at the viewport's top-left. On a scroll, only the newly exposed
     * strips are drawn into the columns and rows that just scrolled out, and the offsets then
     * move.
     */
    private void renderTilemapToOffscreenBuffer(Graphics g, int worldX, int worldY)
    {
        // This will draw the tilemap to a graphics buffer.
        // It performs a circular buffer scroll when the camera moves.

        final Graphics bg = m_offScreenBufferGraphics;

        // Get the camera deltas.
        int dx = worldX - m_oldWorldX;
        int dy = worldY - m_oldWorldY;


        int vw = m_viewportW;
        int vh = m_viewportH;

        // A full redraw is needed once the camera moves further than the buffer's size, because
        // the incremental pass can only fill a strip up to one buffer width or height.
        if (m_redrawWholeBuffer
            || Math.abs(dx) > vw
            || Math.abs(dy) > vh)
        {

            m_redrawWholeBuffer = false;

            renderTilemap(bg, worldX, worldY, 0, 0, vw, vh);

            // If linked tilemap defined, render it.
            if (m_linkedTileMap != null)
            {
                m_linkedTileMap.renderTilemap(bg, worldX, worldY, 0, 0, vw, vh);
            }

            m_blitX = 0;
            m_blitY = 0;

            // Copy the whole buffer to the screen.
            g.drawImage(m_offscreenBuffer, m_viewportX, m_viewportY, Graphics.TOP | Graphics.LEFT);

        } else {

            // Get blit-offsets.
            int bx = m_blitX;
            int by = m_blitY;

            // Perform horizontal-scroll
            final int newBx = renderTilemapToOffscreenBufferHoriz(bg, worldX, bx, by, dx, m_oldWorldX, m_oldWorldY);

            // For linked tilemap.
            if (m_linkedTileMap != null)
            {
                // The linked map uses its own m_viewportW/m_viewportH, so its viewport size must
                // match this one. Its returned offset is discarded, and the offsets written back
                // are this map's.
                m_linkedTileMap.renderTilemapToOffscreenBufferHoriz(bg, worldX, bx, by, dx, m_oldWorldX, m_oldWorldY);
            }

            // Perform vertical-scroll
            final int newBy = renderTilemapToOffscreenBufferVert(bg, worldY, by, dy, m_oldWorldY, worldX, newBx);

            // For linked tilemap.
            if (m_linkedTileMap != null)
            {
                m_linkedTileMap.renderTilemapToOffscreenBufferVert(bg, worldY, by, dy, m_oldWorldY, worldX, newBx);
            }

            bx = newBx;
            by = newBy;

            // Write back blit-offsets.
            m_blitX = bx;
            m_blitY = by;

            // Get the remaining width and height values.
            int rw = vw - bx;
            // Example: vw=176, vh=208, bx=40, by=16 gives rw=136 and rh=192. Buffer
            // (40,16)-(176,208) goes to the viewport's top-left, buffer columns 0-40 go to its
            // right at x+136, and buffer rows 0-16 go to its bottom at y+192.
            int rh = vh - by;

            // Reset clipping region on back buffer.
            bg.setClip(0, 0, vw, vh);

            // Copy the four blocks to the screen
            if (rw != 0 && rh != 0) g.drawRegion(
                m_offscreenBuffer,
                bx, by,
                rw, rh,
                Sprite.TRANS_NONE,
                m_viewportX, m_viewportY,
                Graphics.TOP | Graphics.LEFT
                );

            // bx can equal vw after a scroll, so rw becomes 0. The zero checks skip the empty
            // blocks and this block copies the whole width.
            if (bx != 0 && rh != 0) g.drawRegion(
                m_offscreenBuffer,
                0, by,
                bx, rh,
                Sprite.TRANS_NONE,
                m_viewportX + rw, m_viewportY,
                Graphics.TOP | Graphics.LEFT
                );

            if (rw != 0 && by != 0) g.drawRegion(
                m_offscreenBuffer,
                bx, 0,
                rw, by,
                Sprite.TRANS_NONE,
                m_viewportX, rh + m_viewportY,
                Graphics.TOP | Graphics.LEFT
                );

            if (bx != 0 && by != 0) g.drawRegion(
                m_offscreenBuffer,
                0, 0,
                bx, by,
                Sprite.TRANS_NONE,
                m_viewportX + rw, rh + m_viewportY,
                Graphics.TOP | Graphics.LEFT
                );
        }

        // Store these camera coords to keep track of the deltas.
        m_oldWorldX = worldX;
        m_oldWorldY = worldY;
    }

    /**
     * Horizontal half of the scroll. It fills the exposed columns using oldY, because the buffer
     * rows still map to the old camera Y at this point. The vertical pass then fills the exposed
     * rows across the full new width, including the corner. Returns the new blit X, always in
     * 0..vw.
     */
    private int renderTilemapToOffscreenBufferHoriz(Graphics bg, int worldX, int bx, int by, int dx, int oldX, int oldY)
    {

        int vw = m_viewportW;
        int vh = m_viewportH;
        int rw, rh;

        // Calculate the new blit offset.
        int newBx = bx + dx;

        // The strip starts at world X oldWorldX + vw, the old right edge, and is written over
        // buffer columns from bx, which just scrolled out on the left.
        if (dx > 0)
        {

            // World X of the newly exposed strip on the right.
            worldX += vw - dx;

            // Only strictly past vw wraps. newBx equal to vw is kept as is.
            if (newBx > vw)
            {
                // The strip wraps around the right edge of the buffer.
                rw = vw - bx;

                rh = vh - by;

                // Each strip is drawn in two calls split at buffer row by. Rows by..vh show world
                // oldY onwards, and rows 0..by show the part that wrapped to the buffer top.
                renderTilemap(bg, worldX,              oldY,              bx,   by,   rw,       rh );
                renderTilemap(bg, worldX,              oldY + vh - by,    bx,   0,    rw,       by );

                rw = newBx - vw;

                // The second part starts where the first ended, vw - bx pixels further right in
                // the world, and goes to buffer column 0.
                worldX += vw - bx;
                newBx -= vw;

                renderTilemap(bg, worldX,              oldY,              0,    by,   rw,       rh );
                renderTilemap(bg, worldX,              oldY + vh - by,    0,    0,    rw,       by );

            } else {

                rw = dx;

                rh = vh - by;

                // Render vertical strip to the offscreen buffer [right]
                renderTilemap(bg, worldX,          oldY,           bx,   by,   rw,     rh);
                renderTilemap(bg, worldX,          oldY + vh - by, bx,   0,    rw,     by);
            }
        }

        else if (dx < 0)
        {
            if (newBx < 0)
            {
                // The strip wraps around the left edge of the buffer.
                rw = bx;

                rh = vh - by;

                // The first bx columns at buffer 0 show world oldX - bx. The remaining -newBx
                // columns go to the buffer's right end, ending at the new camera X.
                worldX = oldX - bx;

                renderTilemap(bg, worldX,              oldY,              0, by, rw,     rh);
                renderTilemap(bg, worldX,              oldY + vh - by,    0, 0,  rw,     by);

                rw = -newBx;

                worldX += newBx;
                newBx = vw + newBx;

                renderTilemap(bg, worldX,              oldY,              newBx, by, rw,     rh);
                renderTilemap(bg, worldX,              oldY + vh - by,    newBx, 0,  rw,     by);

            }

            else
            {
                // Exposed columns start at the new camera X and are written from buffer column
                // newBx.
                rw = -dx;

                rh = vh - by;

                // Render vertical strip to the offscreen buffer [left]
                renderTilemap(bg, worldX, oldY,            newBx, by, rw,  rh);
                renderTilemap(bg, worldX, oldY + vh - by,  newBx, 0,  rw,  by);
            }
        }

        return newBx;
    }

    /**
    *   Method for vertical scroll.
    *   Param oldX - World X of the camera.
    *   Param bx - X blit offset after the horizontal scroll.
    *
    */
    private int renderTilemapToOffscreenBufferVert(Graphics bg, int worldY, int by, int dy, int oldY, int oldX, int bx)
    {

        // Here oldX is the camera X already scrolled, and bx is the blit X after the horizontal
        // pass. Each row strip is split at buffer column bx: columns bx..vw show world oldX
        // onwards, and columns 0..bx show oldX + vw - bx onwards.
        int vw = m_viewportW;
        int vh = m_viewportH;
        int rw, rh;

        // Calculate the new blit offset.
        int newBy = by + dy;

        if (dy > 0)
        {

            // World Y of the newly exposed strip at the bottom.
            worldY += vh - dy;

            // Same wrap rule as the horizontal pass: newBy equal to vh is kept. The exposed rows
            // begin at world oldY + vh.
            if (newBy > vh)
            {
                // The strip wraps around the bottom edge of the buffer.
                rw = vw - bx;
                rh = vh - by;

                renderTilemap(bg, oldX,                worldY,          bx,  by, rw,  rh);
                renderTilemap(bg, oldX + vw - bx,      worldY,          0,   by, bx,  rh);

                rh = newBy - vh;

                worldY += vh - by;
                newBy -= vh;

                renderTilemap(bg, oldX,                worldY,          bx,  0,  rw,  rh);
                renderTilemap(bg, oldX + vw - bx,      worldY,          0,   0,  bx,  rh);

            } else {

                rw = vw - bx;
                rh = dy;

                // Render horizontal strip to the offscreen buffer [bottom].
                renderTilemap(bg, oldX,            worldY,       bx,  by, rw,  rh);

                // Render horizontal strip to the offscreen buffer [bottom].
                renderTilemap(bg, oldX + vw - bx,  worldY,       0,   by, bx,  rh);
            }

        } else if (dy < 0) {

            if (newBy < 0)
            {
                // The strip wraps around the top edge of the buffer.
                rw = vw - bx;

                rh = by;

                // The first by rows at buffer 0 show world oldY - by. The remaining -newBy rows go
                // to the bottom of the buffer.
                worldY = oldY - by;

                // Render horizontal strip to the offscreen buffer [top].
                renderTilemap(bg, oldX,                worldY,          bx,  0,  rw,  rh);
                renderTilemap(bg, oldX + vw - bx,      worldY,          0,   0,  bx,  rh);

                rh = -newBy;

                worldY += newBy;
                newBy = vh + newBy;

                // Render horizontal strip to the offscreen buffer [top].
                renderTilemap(bg, oldX,                worldY,          bx,  newBy, rw,  rh);
                renderTilemap(bg, oldX + vw - bx,      worldY,          0,   newBy, bx,  rh);

            } else {

                rw = vw - bx;

                rh = -dy;

                // Render horizontal strip to the offscreen buffer [top].
                renderTilemap(bg, oldX,                worldY,          bx,  newBy, rw,  rh);
                renderTilemap(bg, oldX + vw - bx,      worldY,          0,   newBy, bx,  rh);
            }
        }

        // Always within 0..vh.
        return newBy;
    }

    /** Returns the tilemap data as a linear byte array. */
    public byte[] getTileMapData() { return m_tileMapData; }

}
