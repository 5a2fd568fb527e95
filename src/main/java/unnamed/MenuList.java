/*
 * Lays out and paints menu screens from short[] command tables that the canvas supplies, and keeps
 * the scroll and selection state of one scrolling list and one text window. drawItem fetches a
 * table and runs layoutSection twice, first with no Graphics to measure and then with one to draw;
 * layoutSection hands every (command, argument) pair to renderItem through the shared bounds
 * array, so each entry starts where the one before it ended. Some commands cast this to MapScreen
 * or ValueMenu, so those tables only work on those subclasses. setItems resets the list state, a
 * list paint (command 28) sets pageSize, and only after that does moveSelection act. The remaining
 * static and final helpers draw nine-patch panels, buttons, headers, popups and scroll bars from
 * Palette sprites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MenuList implements Screen, TouchListener, KeyListener {

    protected final GameCanvas canvas;
    protected final int[] indices;
    protected int rowHeight;
    private int scrollX;
    private int visibleRows;
    protected int columnWidth;
    private int contentWidth;
    protected int popupWidth;
    protected int gap;

    /**
     * Scratch bounds shared by every instance: [0] x, [1] y, [2] width, [3] height in and height
     * used out, [4] the current entry's argument. Each drawItem call overwrites it.
     */
    private static final int[] layoutScratch = new int[6];

    /**
     * Eleven image slots filled by setCommand and read by resolveImage for the ids -13 down to
     * -23.
     */
    private final short[] commandMap;
    private int itemCount;
    private int itemHeight;
    /**
     * First visible row of the text window drawn by command 29; changed by handleScroll and set
     * back to 0 by bindItem.
     */
    private int scrollOffset;
    private int scrollTop;
    /**
     * Rows that fit in the last painted list, or -1 after setItems until command 28 paints;
     * moveSelection does nothing while it is -1.
     */
    private int pageSize;
    /**
     * Selected list row, or -1 when the list only scrolls and has no selection.
     */
    private int selectedIndex;

    /**
     * Reports a hit when a pressed bit matches pressedMask or a held bit matches heldMask. Passing
     * 0 as heldMask makes only pressed keys count, because (held & 0) is always 0.
     */
    public boolean handleKey(int pressed, int held, int pressedMask, int heldMask) {
        if ((held & heldMask) == 0 && (pressed & pressedMask) == 0) {
            return false;
        }
        // Clearing and consuming the keys stops the same press from firing a second check later in
        // this frame.
        this.canvas.resetKeys();
        this.canvas.consumeKeys(pressedMask);
        return true;
    }

    protected MenuList(GameCanvas canvas) {
        this.commandMap = new short[11];
        this.canvas = canvas;
        this.indices = new int[4];
    }

    public abstract void setMode(int mode);

    public abstract void reset();

    public abstract void update();

    public abstract void paintContent(Graphics g);

    public abstract void handleTouch(int x, int y);

    public abstract void onKey(int keys);

    /**
     * Lays table itemId out over the full screen width, leaving out the bottom 15 pixels.
     */
    protected final void paintFrame(Graphics g, int itemId) {
        GameCanvas c = this.canvas;
        this.drawItem(g, itemId, 0, 0, c.getWidth(), c.getHeight() - 15);
    }

    /**
     * Starts 25 pixels down, the same 25 that drawHeader returns, so the table fills the area
     * under a plain header.
     */
    protected final void paintFrameAt(Graphics g, int itemId, int x) {
        GameCanvas c = this.canvas;
        this.drawItem(g, itemId, 0, 25, c.getWidth(), c.getHeight() - 15 - 25);
    }

    /**
     * Sets the sizes derived from screen and font, and these fields stay zero until it runs. For a
     * 240-wide screen: contentWidth 216, columnWidth 216*4/5 = 172, popupWidth 192, scrollX
     * 216*17/20 = 183 minus the scroll bar width.
     */
    protected final void computeLayout() {
        GameCanvas c = this.canvas;
        this.rowHeight = c.getFontHeight();
        this.contentWidth = c.getWidth() * 9 / 10;
        this.columnWidth = (this.contentWidth << 2) / 5;
        this.scrollX = this.contentWidth * 17 / 20 - getScrollBarWidth();
        this.popupWidth = (c.getWidth() << 2) / 5;
        // Rows of text that fit in three fifths of the screen height, for example 320*3/5/16 = 12
        // with a 16-pixel font.
        this.visibleRows = c.getHeight() * 3 / 5 / c.getFontHeight();
        this.gap = c.getFontHeight() + 2;
    }

    /**
     * index must be 0..10; the command is cut to a short.
     */
    public final void setCommand(int index, int command) {
        this.commandMap[index] = (short) command;
    }

    /**
     * Measures the table first, then chooses its draw area. If any entry carries a weight, the
     * table starts at y and gets the spare height h - totalH to share by weight; otherwise it gets
     * exactly its measured height, centred in h.
     */
    private void drawItem(Graphics g, int itemId, int x, int y, int w, int h) {
        short[] data = this.getItemData(itemId);
        int[] bounds = layoutScratch;
        int oy = y;
        bounds[0] = 0;
        bounds[1] = oy;
        bounds[2] = w;
        bounds[3] = 0;
        // With no Graphics, renderItem only moves bounds, and the height used comes back in
        // bounds[3].
        this.layoutSection(null, data, bounds);
        bounds[0] = 0;
        bounds[2] = w;
        int totalH = bounds[3];
        if (this.measureItems(data) != 0) {
            bounds[1] = oy;
            bounds[3] = h - totalH;
        } else {
            // Centring example: h 200 and totalH 120 put the table at y + 40.
            bounds[1] = oy + (h - totalH >> 1);
            bounds[3] = totalH;
        }
        this.layoutSection(g, data, bounds);
    }

    // First pass measures with no Graphics; the drawing pass shares the height by weight.
    private void layoutSection(Graphics g, short[] data, int[] bounds) {
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        int totalH = 0;
        int totalWeight = 0;
        // Entries chain: renderItem writes its moved x, y and width back into bounds, and each
        // entry starts where the one before it left off.
        for (int i = 0; i < data.length; i += 2) {
            short cmd = data[i];
            short arg = data[i + 1];
            bounds[4] = arg;
            this.renderItem(null, cmd, bounds);
            int ih = bounds[3];
            int weight = this.measureCode(cmd, arg);
            totalH += ih;
            totalWeight += weight;
        }
        if (g != null) {
            // With weights, remaining becomes the spare height plus the measured height, so an
            // unweighted entry receives the whole height still left below it.
            int remaining = h;
            if (totalWeight > 0) {
                remaining += totalH;
            }
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = w;
            int offset = 0;
            for (int i = 0; i < data.length; i += 2) {
                short cmd = data[i];
                short arg = data[i + 1];
                int weight = this.measureCode(cmd, arg);
                bounds[4] = arg;
                if (weight != 0) {
                    // Weighted share example: a spare height of 40 and weights 1 and 3 give 40*1/4
                    // = 10 and 40*3/4 = 30.
                    bounds[3] = h * weight / totalWeight;
                    this.renderItem(g, cmd, bounds);
                } else {
                    // offset holds the heights already used by earlier entries, so this is the
                    // space left for this entry and the rest.
                    bounds[3] = remaining - offset;
                    this.renderItem(g, cmd, bounds);
                }
                offset += bounds[3];
            }
        }
        // Measuring reports the sum of the entries' heights; drawing reports the area given plus
        // that sum, and a nested command 30 uses this as its height.
        if (g == null) {
            bounds[3] = totalH;
        } else {
            bounds[3] = h + totalH;
        }
    }

    /**
     * Weight of one entry: command 22 weighs its argument, the list command 28 weighs 1, a nested
     * table (30) weighs the total of its own entries, and every other command weighs 0 and so
     * keeps its measured height.
     */
    private final int measureCode(int code, int arg) {
        int value = 0;
        if (code == 22) {
            value = arg;
        } else if (code == 28) {
            value = 1;
        } else if (code == 30) {
            value = this.measureItems(this.getItemData(arg));
        }
        return value;
    }

    /**
     * Adds up the entry weights of a table, going into nested tables through measureCode. Each
     * command 30 recurses, so nested tables must not contain themselves.
     */
    private final int measureItems(short[] data) {
        int total = 0;
        for (int i = 0; i < data.length; i += 2) {
            total += this.measureCode(data[i], data[i + 1]);
        }
        return total;
    }

    /**
     * Handles one entry. It reads x, y, w, h and the argument from bounds, draws only when g is
     * non-null, and writes back the x, y and w for the next entry together with the height this
     * entry used (h2). Most commands use 0 height and leave the position unchanged.
     */
    private void renderItem(Graphics g, int cmd, int[] bounds) {
        GameCanvas c = this.canvas;
        int x = bounds[0];
        int y = bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        int arg = bounds[4];
        int h2 = 0;
        switch (cmd) {
            // Black outline over the given area; it uses no height.
            case 0: {
                if (g != null) {
                    g.setColor(0);
                    g.drawRect(x, y, w, h);
                }
                break;
            }
            // Solid box with a 4-pixel inner margin; the 8 in h2 counts the top and bottom margins
            // so the later entries sit inside the box.
            case 7: {
                if (g != null) {
                    drawSolidBox(g, x, y, w, h);
                }
                x += 4;
                y += 4;
                w -= 8;
                h2 = 8;
                break;
            }
            // Nine-patch panel with an 8-pixel inner margin, which uses 16 pixels of height.
            case 6: {
                if (g != null) {
                    drawFilledPanel(g, x, y, w, h);
                }
                x += 8;
                y += 8;
                w -= 16;
                h2 = 16;
                break;
            }
            // Works only when this is a MapScreen; the subclass draws the marks and returns the
            // height they used.
            case 23: {
                h2 = ((MapScreen) this).drawSlotMarks(g, x, y, w, arg);
                y += h2;
                break;
            }
            // Margin of arg on all four sides: arg 3 moves x and y by 3, narrows w by 6 and counts
            // 6 pixels of height.
            case 24: {
                x += arg;
                w -= arg << 1;
                y += arg;
                h2 = arg << 1;
                break;
            }
            // Framed window with a header. The contents are inset 5 pixels at the sides and 22
            // pixels under the header, and the 27 used covers the header plus the bottom margin.
            case 1:
            case 2:
            case 3:
            case 4: {
                // Style 4 ignores the incoming x and width and centres a frame contentWidth wide
                // on the screen.
                if (cmd == 4) {
                    w = this.contentWidth;
                    x = c.getWidth() - w >> 1;
                }
                if (g != null) {
                    this.drawFrame(g, x, y, w, h, arg, cmd);
                }
                x += 5;
                y += 22;
                w -= 10;
                h2 = 22 + 5;
                break;
            }
            // Hollow rectangle with 6-pixel sides in palette colour 0x4D; it uses no height.
            case 5: {
                if (g != null) {
                    Graphics gc = g;
                    int px = x;
                    int py = y;
                    int pw = w;
                    int ph = h;
                    int capH = 6;
                    int capW = 6;
                    Palette.setColor(gc, 0x4D);
                    gc.fillRect(px, py, pw, capH);
                    gc.fillRect(px, py + ph - capW, pw, capH);
                    gc.fillRect(px, py + capH, capW, ph - capH - capW);
                    gc.fillRect(px + pw - capW, py + capH, capW, ph - capH - capW);
                }
                break;
            }
            // Image from resolveImage, drawn 1 pixel below y and using no height. Commands 10 and
            // 13 anchor it TOP|RIGHT at the right edge, 11 and 14 anchor it TOP|HCENTER at the
            // centre, and the rest anchor it TOP|LEFT.
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                if (g != null) {
                    Icon icon = this.resolveImage(arg);
                    if (icon != null) {
                        int alignX = x;
                        int alignY = y + 1;
                        int anchor = 20;
                        if (cmd == 10 || cmd == 13) {
                            alignX += w;
                            anchor = 24;
                        } else if (cmd == 11 || cmd == 14) {
                            alignX += w >> 1;
                            anchor = 17;
                        }
                        c.drawIcon(icon, 0, alignX, alignY, anchor);
                    }
                }
                break;
            }
            // Full-width 3-pixel bar, then a fill down to 18 pixels above the screen bottom. Later
            // entries start below the bar at x 0 with the full screen width.
            case 19: {
                int contentY = y + 3;
                int contentH = this.canvas.getHeight() - 15 - 3 - contentY;
                if (g != null) {
                    Palette.setColor(g, 0x4D);
                    g.fillRect(0, y, this.canvas.getWidth(), 3);
                    Palette.setColor(g, 0x4C);
                    g.fillRect(0, contentY, this.canvas.getWidth(), contentH);
                    y = contentY;
                    h2 = h - contentH;
                } else {
                    h2 = h;
                    y = contentY;
                }
                x = 0;
                w = this.canvas.getWidth();
                break;
            }
            // One-pixel rule in palette colour arg, inset 1 pixel on the left and 2 on the right;
            // it uses 1 row.
            case 18: {
                if (g != null) {
                    Palette.setColor(g, arg);
                    g.fillRect(x + 1, y, w - 3, 1);
                }
                h2 = 1;
                y += h2;
                break;
            }
            // Full-width band gap+2 pixels tall starting 2 pixels above y, with two sprites near
            // the right edge. It uses no height, so the entries after it draw over the band.
            case 20: {
                if (g != null) {
                    int barH = this.gap + 2;
                    int barW = this.canvas.getWidth();
                    int barY = y - 2;
                    Palette.setColor(g, 0x4D);
                    g.fillRect(0, barY, barW, 1);
                    g.fillRect(0, barY + barH - 1, this.canvas.getWidth(), 1);
                    Palette.setColor(g, 1);
                    g.fillRect(0, barY + 1, barW, barH - 2);
                    int iconX = x + w - 25 + 3;
                    int iconX2 = x + w + 3;
                    Palette.drawSprite(g, 158, 0, iconX, y);
                    Palette.drawSprite(g, 157, 0, iconX2, y);
                }
                break;
            }
            // Vertical gap of one font height plus 2.
            case 15: {
                h2 = this.gap;
                y += h2;
                break;
            }
            // Reserves max(arg, canvas rows) text rows (arg 2 with 3 rows of 12 pixels gives 36)
            // and anchors the canvas at the centre of that area. When drawing, command 17 takes
            // the whole height it is given instead.
            case 16:
            case 17: {
                h2 = Math.max(arg, c.getRowCount()) * this.rowHeight;
                if (g != null) {
                    if (cmd == 17) {
                        h2 = h;
                    }
                    c.setAnchor(x + (w >> 1), y + (h2 >> 1));
                }
                y += h2;
                break;
            }
            // Centred panel four fifths of the width and gap+8 tall, with its image centred at
            // anchor 3, HCENTER|VCENTER.
            case 21: {
                int panelH = this.gap + 8;
                if (g != null) {
                    int panelW = (w << 2) / 5;
                    int panelX = x + (w - panelW >> 1);
                    drawFilledPanel(g, panelX, y, panelW, panelH);
                    c.drawIcon(this.resolveImage(arg), 0, panelX + (panelW >> 1), y + (panelH >> 1) + 2, 3);
                }
                h2 = panelH;
                y += h2;
                break;
            }
            // Skips arg pixels at the top and counts arg more as a bottom margin.
            case 26: {
                y += arg;
                h2 = arg << 1;
                break;
            }
            // Runs a nested table in place. x and w come back from the locals read above, so the
            // nested table's insets do not carry over to the later entries.
            case 30: {
                this.layoutSection(g, this.getItemData(arg), bounds);
                h2 = bounds[3];
                y += h2;
                break;
            }
            // Fixed vertical gap of arg pixels.
            case 27: {
                h2 = arg;
                y += h2;
                break;
            }
            // Text window at least 5 rows tall, and otherwise as tall as the canvas rows capped at
            // visibleRows, plus 16 pixels of panel border. Example: 3 rows, visibleRows 8 and a
            // 12-pixel font give 5*12+16 = 76.
            case 29: {
                int boxH = c.getFontHeight() * Math.max(5, Math.min(c.getRowCount(), this.visibleRows)) + 16;
                if (g != null) {
                    int boxX = bounds[0];
                    int boxW = bounds[2] - getScrollBarWidth();
                    int boxY = bounds[1];
                    drawFilledPanel(g, boxX, boxY, boxW, boxH);
                    c.setWindow(boxX + 8, boxY + 8, this.scrollOffset, this.visibleRows);
                    this.drawScrollBar(g, boxX + boxW, boxY, boxH, this.scrollOffset, this.visibleRows,
                            c.getRowCount(), true);
                }
                h2 = boxH;
                y += h2;
                break;
            }
            // Scrolling list. It measures 0 and has weight 1, so it fills the spare height; all of
            // its work, including setting pageSize, happens only while drawing.
            case 28: {
                if (g != null) {
                    int listW = w - getScrollBarWidth();
                    int innerX = x + 2;
                    int innerY = y + 2;
                    int innerW = listW - 2 - 1;
                    int innerH = h - 2 - 1;
                    drawFilledPanel(g, x, y, listW, h);
                    int rowsPerPage = innerH / this.itemHeight;
                    int count = this.itemCount;
                    this.pageSize = rowsPerPage;
                    // keep the selected row inside the visible page
                    if (this.selectedIndex != -1) {
                        int selected = this.selectedIndex;
                        int top = this.scrollTop;
                        // Example: rowsPerPage 5, top 0 and selection 7 move top to 7-5+1 = 3, so
                        // rows 3..7 show.
                        if (selected < top) {
                            top = selected;
                        } else if (selected >= top + rowsPerPage) {
                            top = Math.max(0, selected - rowsPerPage + 1);
                        }
                        this.scrollTop = top;
                    }
                    this.drawScrollBar(g, x + listW, y, h, this.scrollTop, rowsPerPage, count, true);
                    int savedClipX = g.getClipX();
                    int savedClipY = g.getClipY();
                    int savedClipW = g.getClipWidth();
                    int savedClipH = g.getClipHeight();
                    // Clip to the inside of the panel so rows past the bottom are cut off; the
                    // caller's clip is put back after the switch.
                    g.setClip(innerX, innerY, innerW, innerH);
                    ValueMenu valueMenu = c.getValueMenu();
                    MapScreen mapScreen = c.getMapScreen();
                    switch (arg) {
                        case 0:
                            valueMenu.paintPrimaryList(g, innerX, innerY, innerW, innerH);
                            break;
                        case 1:
                            valueMenu.paintSecondaryList(g, innerX, innerY, innerW, innerH);
                            break;
                        case 2:
                        case 4:
                        // Built-in row painter: 20-pixel rows with an icon column, a 1-pixel
                        // divider and text, starting at scrollTop.
                        case 8: {
                            ItemModel model = c.getItemModel();
                            int iconX = innerX + 3;
                            int iconH = Palette.spriteHeight(104, 0);
                            // Centres the icon in the 20-pixel row.
                            int iconOffsetY = 10 - (iconH >> 1);
                            int dividerX = innerX + 3 + iconH + 3;
                            int textX = dividerX + 3;
                            int textW = innerX + innerW - textX - 3;
                            Palette.setColor(g, 0x4B);
                            g.fillRect(dividerX, innerY, 1, innerH);
                            int rowY = innerY;
                            int row = 0;
                            int index = this.scrollTop;
                            while (rowY < innerY + innerH && index < this.itemCount) {
                                int textId;
                                int spriteId;
                                int frame = 0;
                                // Turns the list index into a slot by walking the slots in order:
                                // index i below base matches the i-th primary slot, an index from
                                // base on matches secondary slot index-base, and an index at or
                                // past the marker limit takes the first empty slot reached before
                                // any match.
                                if (arg == 2) {
                                    int slotCount = c.getItemModel().getSize();
                                    int limit = c.getMarkerLimit();
                                    int base = c.getMarkerBase();
                                    int primaryCount = 0;
                                    int secondaryCount = 0;
                                    int slot = -1;
                                    for (int i = 0; i < slotCount; i++) {
                                        if (!c.hasSlot(i)) {
                                            if (index >= limit) {
                                                slot = i;
                                                break;
                                            }
                                            continue;
                                        }
                                        if (c.isPrimarySlot(i)) {
                                            if (primaryCount == index) {
                                                slot = i;
                                                break;
                                            }
                                            primaryCount++;
                                        } else {
                                            if (secondaryCount == index - base && index >= base) {
                                                slot = i;
                                                break;
                                            }
                                            secondaryCount++;
                                        }
                                    }
                                    spriteId = 104;
                                    // A matched slot shows its model text, with frame 1 for
                                    // primary and 0 for secondary; otherwise the row shows text
                                    // 573 with frame 2.
                                    if (c.hasSlot(slot)) {
                                        textId = model.textOf(slot);
                                        frame = c.isPrimarySlot(slot) ? 1 : 0;
                                    } else {
                                        textId = 573;
                                        frame = 2;
                                    }
                                } else if (arg == 8) {
                                    int entry = model.linkedEntry(index);
                                    textId = model.textOf(entry);
                                    spriteId = 125;
                                    if (entry == -1) {
                                        spriteId = 42;
                                    }
                                } else {
                                    textId = model.textOf(model.entryAt(index));
                                    spriteId = 104;
                                    frame = model.isEntryMarked(index) ? 1 : 0;
                                }
                                // Anchor 6 is VCENTER|LEFT, which centres the text on the row's
                                // middle line.
                                c.drawListText(row, textId, 0, textW, textX, rowY + 10, 6);
                                Palette.drawSprite(g, spriteId, frame, iconX, rowY + iconOffsetY);
                                row++;
                                rowY += 20;
                                index++;
                                drawLine(g, innerX, rowY, innerW);
                            }
                            break;
                        }
                        case 3:
                            mapScreen.paintCellList(g, innerX, innerY, innerW, innerH);
                            break;
                        case 5:
                        case 6:
                        case 9:
                            mapScreen.paintModeList(g, innerX, innerY, innerW, innerH, arg);
                            break;
                        case 7:
                            mapScreen.paintEntryList(g, innerX, innerY, innerW, innerH);
                            break;
                        default:
                            break;
                    }
                    // Restores the caller's clip; the list then uses all the height it was given.
                    g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                    h2 = h;
                    y += h2;
                }
                break;
            }
            // Horizontal margin only: arg on each side, no height.
            case 25: {
                x += arg;
                w -= arg << 1;
                break;
            }
            // Weighted spacer: it measures 0 and, when drawing, takes the height its weight
            // earned.
            case 22: {
                if (g != null) {
                    h2 = h;
                    y += h2;
                }
                break;
            }
            // Box 6 rows plus 8 pixels tall, holding a title and one numbered row per cell.
            // Commands 32 and 34 show 5 cells of kind 0; command 37 shows every cell of the
            // MapScreen's selected kind.
            case 32:
            case 34:
            case 37: {
                int boxH = 8 + 6 * this.rowHeight;
                if (g != null) {
                    ItemModel itemModel = c.getItemModel();
                    int cellKind = 0;
                    int rows = 5;
                    // Needs this to be a MapScreen.
                    if (cmd == 37) {
                        cellKind = ((MapScreen) this).selectedCellKind();
                        rows = itemModel.countOf(cellKind);
                    }
                    drawSolidBox(g, x, y, w, boxH);
                    int textX = x + 4;
                    int textY = y + 4;
                    int valueX = textX + 12;
                    int firstRowY = textY + this.rowHeight + 2;
                    int lineOffset = this.rowHeight - 2;
                    int halfW = w >> 1;
                    int titleId = 671;
                    if (cmd == 32) {
                        titleId = 772;
                    }
                    c.drawIcon(titleId, 0, textX, textY, 20);
                    c.newIcon();
                    int rowY = firstRowY;
                    for (int cellIndex = 0; cellIndex < rows; cellIndex++) {
                        Icon icon = c.newIcon();
                        c.pushArg(cellIndex + 1);
                        c.emit(32);
                        c.drawIcon(icon, 0, textX, rowY, 20);
                        int itemCode = itemModel.itemAt(cellKind, cellIndex);
                        // For command 37 an item the kind cannot use is shown like an empty cell,
                        // as a 1-pixel line under the row.
                        if (cmd == 37 && !itemModel.canUse(cellKind, itemCode)) {
                            itemCode = -1;
                        }
                        if (itemCode != -1) {
                            c.drawIcon(itemModel.iconOf(itemCode), 0, valueX, rowY, 20);
                        } else {
                            Palette.setColor(g, 0);
                            g.fillRect(valueX, rowY + lineOffset, w - halfW, 1);
                        }
                        rowY += this.rowHeight;
                    }
                }
                h2 = boxH;
                y += h2;
                break;
            }
            // Only valid on a ValueMenu, which draws the value and returns its height.
            case 31: {
                h2 = ((ValueMenu) this).drawValue(g, x, y, w);
                y += h2;
                break;
            }
            // The footer's returned height is reported, but the next entry moves down a fixed 23
            // pixels.
            case 33: {
                h2 = ((MapScreen) this).drawFooter(g, x, y, w);
                y += 23;
                break;
            }
            // The cell info's returned height is reported, but the next entry moves down a fixed
            // 42 pixels.
            case 36: {
                h2 = ((MapScreen) this).drawCellInfo(g, x, y, w);
                y += 42;
                break;
            }
            // Slot row drawn by MapScreen; y moves down by the height it returns.
            case 35: {
                h2 = ((MapScreen) this).drawSlotRow(g, x, y, w, arg);
                y += h2;
                break;
            }
            // Returns without writing back, so bounds keeps its values and the caller reads back
            // the height it passed in.
            case 38: {
                return;
            }
            default:
                break;
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h2;
    }

    /**
     * Draws a window frame: a three-part header strip from sprite 119, plus a border and fill
     * below the header for every style except 4, which draws a panel behind the whole frame
     * instead. headerImage -1 or 36 draws no header image.
     */
    public final void drawFrame(Graphics g, int x, int y, int w, int h, int headerImage, int style) {
        GameCanvas c = this.canvas;
        if (style == 4) {
            drawPanel(g, x, y, w, h);
        }
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int leftCapW = Palette.spriteWidth(119, 0);
        int leftCapH = Palette.spriteHeight(119, 0);
        Palette.drawSprite(g, 119, 0, x, y);
        Palette.drawSprite(g, 119, 2, x + w - leftCapW, y);
        // The middle frame is clipped between the two caps so it fills the gap without covering
        // them; the vertical clip is kept as it was.
        g.setClip(x + leftCapW, savedClipY, w - (leftCapW << 1), savedClipH);
        Palette.drawSprite(g, 119, 1, x + leftCapW, y);
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        if (style != 4) {
            Palette.setColor(g, 0);
            g.fillRect(x, y + leftCapH, 1, h - leftCapH);
            g.fillRect(x + w - 1, y + leftCapH, 1, h - leftCapH);
            g.fillRect(x, y + h - 1, w, 1);
            Palette.setColor(g, 0x4C);
            g.fillRect(x + 1, y + leftCapH, w - 2, h - leftCapH - 1);
        }
        if (headerImage != -1) {
            int iconX = x + (w >> 1);
            int iconY = y + 5;
            if (headerImage != 36) {
                c.drawIcon(this.resolveImage(headerImage), 0, iconX, iconY, 17);
            }
        }
        // Style 2 only works on a MapScreen; when its selected slot is 0 it adds left and right
        // arrow sprites to the header.
        if (style == 2 && ((MapScreen) this).selectedSlot == 0) {
            int arrowY = y + 3;
            int leftX = x + 4;
            int rightX = x + w - 4;
            Palette.drawSprite(g, 102, 0, leftX, arrowY);
            Palette.drawSprite(g, 103, 0, rightX, arrowY);
        }
    }

    /**
     * Nine-patch from the eight frames of baseSprite: 0, 2, 4 and 6 are the corners (top-left,
     * top-right, bottom-right, bottom-left), 1 and 5 the top and bottom edges, 7 and 3 the left
     * and right edges. The corner size comes from frame 0.
     */
    private static void drawNinePatch(Graphics g, int x, int y, int w, int h, int baseSprite, int fillColor) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int bracketW = Palette.spriteWidth(baseSprite, 0);
        int bracketH = Palette.spriteHeight(baseSprite, 0);
        int midX = x + bracketW;
        int rightX = x + w - bracketW;
        int midW = w - (bracketW << 1);
        int midY = y + bracketH;
        int bottomY = y + h - bracketH;
        int midH = h - (bracketH << 1);
        Palette.drawSprite(g, baseSprite, 0, x, y);
        Palette.drawSprite(g, baseSprite, 2, rightX, y);
        Palette.drawSprite(g, baseSprite, 6, x, bottomY);
        Palette.drawSprite(g, baseSprite, 4, rightX, bottomY);
        // Each edge sprite is drawn once and clipped to the span between the corners, so it is cut
        // to length, not tiled.
        g.setClip(savedClipX, midY, savedClipW, midH);
        Palette.drawSprite(g, baseSprite, 7, x, midY);
        Palette.drawSprite(g, baseSprite, 3, rightX, midY);
        g.setClip(midX, savedClipY, midW, savedClipH);
        Palette.drawSprite(g, baseSprite, 1, midX, y);
        Palette.drawSprite(g, baseSprite, 5, midX, bottomY);
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        // fillColor -1 leaves the middle unfilled.
        if (fillColor != -1) {
            Palette.setColor(g, fillColor);
            g.fillRect(midX, midY, midW, midH);
        }
    }

    private static void drawFilledPanel(Graphics g, int x, int y, int w, int h) {
        drawNinePatch(g, x, y, w, h, 113, 1);
    }

    private static void drawTile(Graphics g, int x, int w) {
        drawNinePatch(g, x, 3, w, 19, 117, 81);
    }

    public final void drawButton(Graphics g, int x, int y, int w, int h, boolean pressed, int iconId) {
        Icon icon = this.canvas.getIcon(iconId);
        this.drawButtonLabel(g, x, y, w, h, pressed, icon);
    }

    /**
     * A selected button is drawn 1 pixel larger on every side with the 115 sprite set; either way
     * the icon is centred at anchor 3, 2 pixels below the middle.
     */
    public final void drawButtonLabel(Graphics g, int x, int y, int w, int h, boolean selected, Icon icon) {
        if (selected) {
            drawNinePatch(g, x - 1, y - 1, w + 2, h + 2, 115, 94);
        } else {
            drawNinePatch(g, x, y, w, h, 116, 90);
        }
        this.canvas.drawIcon(icon, 0, x + (w >> 1), y + (h >> 1) + 2, 3);
    }

    /**
     * Fixed-height button: 20 pixels, or 22 when pressed because of the same 1-pixel grow on each
     * side.
     */
    public final void drawSmallButton(Graphics g, int x, int y, int w, boolean pressed, int iconId) {
        Icon icon = this.canvas.getIcon(iconId);
        if (pressed) {
            drawNinePatch(g, x - 1, y - 1, w + 2, 22, 115, 94);
        } else {
            drawNinePatch(g, x, y, w, 20, 116, 90);
        }
        this.canvas.drawIcon(icon, 4, x + (w >> 1), y + 10 + 2, 3);
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawNinePatch(g, x, y, w, h, 114, 76);
    }

    /**
     * Bevelled box: border, a 1-pixel highlight along the inside top and left, then the fill.
     */
    private static void drawOutlinedBox(Graphics g, int x, int y, int w, int h, int borderColor) {
        Palette.setColor(g, borderColor);
        // MIDP drawRect covers width+1 by height+1 pixels, so w-1 and h-1 keep the outline inside
        // w by h.
        g.drawRect(x, y, w - 1, h - 1);
        Palette.setColor(g, 0x49);
        g.fillRect(x + 1, y + 1, w - 2, 1);
        g.fillRect(x + 1, y + 2, 1, h - 3);
        Palette.setColor(g, 0x4A);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
    }

    public static void drawSolidBox(Graphics g, int x, int y, int w, int h) {
        drawOutlinedBox(g, x, y, w, h, 0x4D);
    }

    public static void drawIcon(Graphics g, int x, int y, int w) {
        drawOutlinedBox(g, 70, x, y, w, 0);
    }

    /**
     * Panel starting 3 pixels above the screen with a tile inset 3 pixels per side and a centred
     * icon. It returns 25, the part of the 28-pixel panel that shows.
     */
    public final int drawHeader(Graphics g, int x, int w, int iconId) {
        GameCanvas c = this.canvas;
        drawPanel(g, x, -3, w, 28);
        int width = w - 6;
        int inset = x + (w - width >> 1);
        drawTile(g, inset, width);
        c.drawIcon(iconId, 0, inset + (width >> 1), 14, 3);
        return 25;
    }

    /**
     * Like drawHeader, with a second 16-pixel panel for a label at y 25; 47-3 leaves 44 pixels
     * visible.
     */
    public final int drawLabeledHeader(Graphics g, int x, int w, int iconId, int labelId) {
        GameCanvas c = this.canvas;
        drawPanel(g, x, -3, w, 47);
        int width = w - 6;
        int inset = x + (w - width >> 1);
        drawTile(g, inset, width);
        c.drawIcon(iconId, 0, inset + (width >> 1), 14, 3);
        drawFilledPanel(g, inset, 25, width, 16);
        if (labelId != -1) {
            c.drawIcon(labelId, 0, inset + (width >> 1), 34, 3);
        }
        return 44;
    }

    // Ids below -12 select a slot of commandMap; a slot holding 27 means no image.
    protected final Icon resolveImage(int imageSrc) {
        GameCanvas c = this.canvas;
        if (imageSrc >= -12) {
            return c.getIcon(imageSrc);
        }
        // Example: -13 reads slot 0 and -23 reads slot 10. A slot may itself hold a small negative
        // id that the canvas maps, as drawSlider does with -9 and -8.
        int idx = -12 - 1 - imageSrc;
        int resolved = this.commandMap[idx];
        if (resolved == 27) {
            return null;
        }
        return c.getIcon(resolved);
    }

    /**
     * Tables are arrays of (command, argument) pairs, so their length is even.
     */
    private short[] getItemData(int id) {
        return this.canvas.getItemTable(id);
    }

    /**
     * Starts a new list at the top. pageSize is -1 until the next list paint works out how many
     * rows fit; selected -1 means the list only scrolls.
     */
    protected final void setItems(int count, int height, int selected) {
        this.itemCount = count;
        this.itemHeight = height;
        this.scrollTop = 0;
        this.pageSize = -1;
        this.selectedIndex = selected;
    }

    /**
     * Moves the selection, or the top row when there is no selection, by one for a down (16640) or
     * up (8196) press.
     */
    protected final boolean moveSelection(int pressed, int held) {
        if (this.pageSize == -1) {
            return false;
        }
        int oldSelected = this.selectedIndex;
        int target = this.selectedIndex == -1 ? this.scrollTop : this.selectedIndex;
        if (this.handleKey(pressed, held, 16640, 0)) {
            target++;
        } else if (this.handleKey(pressed, held, 8196, 0)) {
            target--;
        }
        // Scroll-only clamp: 10 items and a 4-row page keep scrollTop in 0..6.
        if (this.selectedIndex == -1) {
            this.scrollTop = Math.max(0, Math.min(target, this.itemCount - this.pageSize));
        } else {
            this.selectedIndex = Math.max(0, Math.min(target, this.itemCount - 1));
        }
        // True only when the selection changed, so a scroll-only list always returns false.
        return oldSelected != this.selectedIndex;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    public final int getScrollTop() {
        return this.scrollTop;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * One-pixel divider in palette colour 0x4B, the same one the list painter draws under each
     * row.
     */
    protected static void drawLine(Graphics g, int x, int y, int w) {
        Palette.setColor(g, 0x4B);
        g.fillRect(x, y, w, 1);
    }

    /**
     * Fills a row highlight. The row at scrollTop gets its top corners cut by 1 pixel; a row
     * reaching bottomLimit is cut to the space above it with its bottom corners trimmed; any other
     * row fills everything below its top line.
     */
    protected final void drawRow(Graphics g, int x, int y, int w, int h, int bottomLimit, int borderColor, int index) {
        if (index == this.scrollTop) {
            Palette.setColor(g, borderColor);
            g.fillRect(x + 1, y, w - 2, 1);
            g.fillRect(x, y + 1, w, h - 1);
            return;
        }
        if (y + h >= bottomLimit) {
            Palette.setColor(g, borderColor);
            int sliceH = bottomLimit - y;
            g.fillRect(x, y + 1, w, sliceH - 1 - 1);
            g.fillRect(x + 1, y + sliceH - 1, w - 2, 1);
            return;
        }
        Palette.setColor(g, borderColor);
        g.fillRect(x, y + 1, w, h - 1);
    }

    /**
     * Builds two generated labels on the canvas, stores them as icon ids -9 and -8, points image
     * slots 1 and 2 at them, and then paints table 3, which can reach them through resolveImage.
     */
    protected final void drawSlider(Graphics g, int y) {
        GameCanvas c = this.canvas;
        int count = c.getItemModel().getSize();
        Icon iconA = c.newIcon();
        c.emit(575);
        c.pushArg(c.getMarkerBase());
        c.emit(30);
        c.pushArg(count);
        c.setIcon(-9, iconA);
        this.setCommand(1, -9);
        Icon iconB = c.newIcon();
        c.emit(574);
        c.pushArg(c.getMarkerLimit());
        c.emit(30);
        c.pushArg(count);
        c.setIcon(-8, iconB);
        this.setCommand(2, -8);
        this.paintFrame(g, 3);
    }

    /**
     * The 20-pixel item height matches the 20-pixel row step of the built-in list painter.
     */
    protected final void resetScroll() {
        int count = this.canvas.getItemModel().getSize();
        this.setItems(count, 20, -1);
    }

    /**
     * Puts the title into image slot 0 and gives the canvas the column width for content
     * contentId.
     */
    public final void bindRow(int contentId, int titleId) {
        this.setCommand(0, titleId);
        this.canvas.setScroll(contentId, this.columnWidth);
    }

    public final void paintBottom(Graphics g) {
        this.paintFrame(g, 1);
    }

    /**
     * Same as bindRow but with the narrower scrollX width, and the text window goes back to its
     * first row.
     */
    public final void bindItem(int contentId, int titleId) {
        this.setCommand(0, titleId);
        this.canvas.setScroll(contentId, this.scrollX);
        this.scrollOffset = 0;
    }

    public final void paintTop(Graphics g) {
        this.paintFrame(g, 2);
    }

    /**
     * Up never goes below row 0; down only moves while rows remain below the window. 20 rows with
     * visibleRows 12 stop at offset 8.
     */
    public final void handleScroll(int pressed) {
        if (this.handleKey(pressed, 0, 8196, 0)) {
            this.scrollOffset = Math.max(0, this.scrollOffset - 1);
        }
        if (this.handleKey(pressed, 0, 16640, 0) && this.canvas.getRowCount() > this.scrollOffset + this.visibleRows) {
            ++this.scrollOffset;
        }
    }

    public final void paintItems(Graphics g, short[] data, int flags) {
        this.paintItemsWithIcons(g, data, flags, null);
    }

    /**
     * Draws a popup list. When icons is non-null every row draws icons[index]; otherwise each row
     * uses its text id from data.
     */
    public final void paintItemsWithIcons(Graphics g, short[] data, int flags, Icon[] icons) {
        GameCanvas c = this.canvas;
        Bounds clip = c.getBounds();
        // data layout: [0] total rows, [1] title id, [2] selected row, [3] top row, [4] row limit
        // or -1 for all, then one id per row from [5].
        int total = data[0];
        int top = data[3];
        int selected = data[2];
        int visible = data[4] == -1 ? (int) total : Math.min(data[4], total);
        int screenW = c.getWidth();
        int screenH = c.getHeight();
        // Flags: 1 adds a 4-pixel border; 2 and 4 place a half-width box at the left or right of
        // the clip, centred vertically in it; 8 puts a half-width box at the screen's left edge;
        // 0x10 removes the header; 0x20 changes the border and highlight colours.
        int borderW = (flags & 1) != 0 ? 4 : 0;
        boolean centered;
        int boxW = (centered = (flags & 6) != 0) ? screenW >> 1 : ((flags & 8) != 0 ? screenW >> 1 : screenW * 9 / 10);
        int headerH = (flags & 0x10) == 0 ? 14 : 0;
        // Example: 5 rows with a header and a border give 14+7+65+1+8 = 95 pixels.
        int boxH = headerH + 7 + visible * 13 + 1 + (borderW << 1);
        int boxX;
        if ((flags & 2) != 0) {
            boxX = clip.getX() + 3;
        } else if ((flags & 4) != 0) {
            boxX = clip.getX() + clip.getWidth() - boxW - 3;
        } else if ((flags & 8) != 0) {
            boxX = 3;
        } else {
            boxX = screenW - boxW >> 1;
        }
        // The left-placed box (flag 2) sits 13 pixels higher; popups without 2 or 4 are centred in
        // the screen minus its bottom 15 pixels.
        int boxY = centered
                ? (clip.getY() + clip.getHeight() - boxH >> 1) - ((flags & 2) != 0 ? 13 : 0)
                : screenH - 15 - boxH >> 1;
        if (borderW != 0) {
            int borderColor = 0x3D;
            if ((flags & 0x20) != 0) {
                borderColor = 0x4C;
            }
            Palette.setColor(g, 0x4D);
            g.drawRect(boxX, boxY, boxW, boxH);
            Palette.setColor(g, borderColor);
            int edge = borderW - 1;
            int frameH = boxH - 1;
            int frameW = boxW - 1;
            int frameY = boxY + 1;
            int frameX = boxX + 1;
            int sideH = frameH - edge - edge;
            g.fillRect(frameX, frameY, frameW, edge);
            g.fillRect(frameX, frameY + frameH - edge, frameW, edge);
            g.fillRect(frameX, frameY + edge, edge, sideH);
            g.fillRect(frameX + frameW - edge, frameY + edge, edge, sideH);
            boxX += borderW;
            boxY += borderW;
            boxW -= borderW << 1;
            boxH -= borderW << 1;
        }
        // Fewer visible rows than items means a scroll bar; the text then loses 10 pixels of width
        // for it (-9 instead of +1).
        boolean scrolled = total != visible;
        int contentX = boxX + 3;
        int contentW = boxW - 6 + (scrolled ? -9 : 1);
        int contentCenter = contentX + (contentW >> 1);
        Palette.setColor(g, 0x4C);
        g.fillRect(boxX, boxY, boxW, boxH);
        Palette.setColor(g, 0x4D);
        g.drawRect(boxX, boxY, boxW, boxH);
        if ((flags & 0x10) == 0) {
            g.fillRect(boxX, boxY + headerH, boxW, 1);
            c.drawLabel(0, g, data[1], 0, boxX + 3, boxY + 3, boxW - 6, 17);
        }
        if (scrolled) {
            this.drawScrollBar(g, boxX + boxW - getScrollBarWidth(), boxY + headerH + 2,
                    boxH - headerH - 4, top, visible, total, false);
        }
        int rowY = boxY + headerH + 7;
        for (int row = 0; row < visible; ++row) {
            int index = top + row;
            int iconIndex = icons != null ? -1 : data[5 + index];
            // Rows whose id is 298 or 299 never get the highlight.
            if (selected == index && iconIndex != 298 && iconIndex != 299) {
                int hRectY = rowY - 2;
                if ((flags & 0x20) != 0) {
                    Palette.setColor(g, 1);
                    g.fillRect(contentX, hRectY, contentW, 13);
                } else if (centered) {
                    Palette.setColor(g, 0x4D);
                    g.fillRect(contentX, hRectY, contentW, 13);
                } else {
                    Palette.setColor(g, 0x3E);
                    g.fillRect(contentX, hRectY, contentW, 1);
                    Palette.setColor(g, 0x4D);
                    g.fillRect(contentX, hRectY + 1, contentW, 10);
                    Palette.setColor(g, 0x40);
                    g.fillRect(contentX, hRectY + 13 - 2, contentW, 1);
                }
            }
            int pairIndex;
            // When the canvas pairs this id with another, both are drawn side by side as one unit
            // centred in the row, with the canvas line gap between them.
            if ((pairIndex = c.getIconIndex(iconIndex)) != -1) {
                int gap = c.measureText(iconIndex, 0) + c.getLineGap();
                int startX = contentCenter - (gap + c.measureText(pairIndex, 0) >> 1);
                c.drawIcon(iconIndex, 0, startX, rowY, 20);
                c.drawIcon(pairIndex, 0, startX + gap, rowY, 20);
            } else if (iconIndex != -1) {
                if (selected == index) {
                    c.drawLabel(1, g, iconIndex, 0, contentX, rowY, contentW, 17);
                } else {
                    c.drawLabel(g, iconIndex, contentX, rowY, contentW);
                }
            } else {
                Icon icon = icons[index];
                if (selected == index) {
                    c.drawLabel(1, g, icon, 0, contentX, rowY, contentW, 17);
                } else {
                    c.drawLabel(g, icon, 0, contentX, rowY, contentW, 17);
                }
            }
            rowY += 13;
        }
    }

    /**
     * Vertical scroll bar: arrows from sprites 130 and 129, each showing frame 1 when more content
     * lies that way, and a track between them.
     */
    private void drawScrollBar(Graphics g, int x, int y, int h, int top, int visible, int total,
            boolean bordered) {
        x += 3;
        int height = Palette.spriteHeight(130, 0);
        int trackTop = y + height + 1 + 2;
        int trackHeight = h - (height + 1 + 2 << 1);
        int upFrame;
        int downFrame;
        int thumbVariant;
        int thumbTop;
        int thumbHeight;
        // Everything fits: the thumb fills the whole track in variant 0 and no separate track is
        // drawn.
        if (visible >= total) {
            upFrame = 0;
            downFrame = 0;
            thumbVariant = 0;
            thumbTop = trackTop;
            thumbHeight = trackHeight;
        } else {
            upFrame = top > 0 ? 1 : 0;
            downFrame = top + visible < total ? 1 : 0;
            thumbVariant = 2;
            // Example: track 100, 5 visible of 20, top 15 gives a thumb of max(18, 25) = 25 placed
            // at 75*15/15 = 75, flush with the track's end. total-visible is positive in this
            // branch.
            thumbHeight = Math.max(18, trackHeight * visible / total);
            thumbTop = trackTop + (trackHeight - thumbHeight) * top / (total - visible);
        }
        int decrementY = y + 2;
        int incrementY = y + h - 2 - height;
        Palette.drawSprite(g, 130, upFrame, x, decrementY);
        Palette.drawSprite(g, 129, downFrame, x, incrementY);
        if (thumbVariant == 2) {
            drawScrollTrack(g, x, trackTop, trackHeight, 1);
        }
        drawScrollTrack(g, x, thumbTop, thumbHeight, thumbVariant);
        // The border takes the bar's full height and sits 2 pixels left of the sprites.
        if (bordered) {
            Palette.setColor(g, 0x4D);
            int borderX = x - 2;
            int borderWidth = Palette.spriteWidth(133, 0) + 4;
            g.fillRect(borderX, y, borderWidth, 1);
            g.fillRect(borderX, y + h - 1, borderWidth, 1);
            g.fillRect(borderX + borderWidth, y, 1, h);
        }
    }

    /**
     * Three-part vertical strip: top cap, bottom cap, and the middle sprite clipped to the gap
     * between them. Only the vertical clip changes.
     */
    private static void drawScrollTrack(Graphics g, int x, int y, int h, int variant) {
        int topHeight = Palette.spriteHeight(132, variant);
        int bottomHeight = Palette.spriteHeight(131, variant);
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        g.setClip(savedClipX, y, savedClipW, h);
        Palette.drawSprite(g, 132, variant, x, y);
        Palette.drawSprite(g, 131, variant, x, y + h - bottomHeight);
        int midY = y + topHeight;
        int midH = h - (topHeight + bottomHeight);
        g.setClip(savedClipX, midY, savedClipW, midH);
        Palette.drawSprite(g, 133, variant, x, midY);
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Track sprite width plus 6 pixels of margin; the list and text panels narrow by this much.
     */
    private static int getScrollBarWidth() {
        int trackW = Palette.spriteWidth(133, 0);
        return 2 + 2 + 2 + trackW;
    }

    /**
     * Moves start a fraction factor/2^shift of the way to end, by at least one step and never past
     * end.
     */
    protected static int interpolate(int start, int end, int factor, int shift) {
        if (start != end) {
            int diff = end - start;
            // Example 0 to 10 with factor 3 and shift 2: 30>>2 gives 7, then 9>>2 gives 2 for 9.
            // Then 3>>2 rounds to 0 and MathUtil.sign(diff) is used instead. For a negative diff,
            // >> rounds down, so -30>>2 is -8.
            int value = diff * factor >> shift;
            if (value == 0) {
                value = MathUtil.sign(diff);
            } else if ((diff > 0 && start + value > end) || (diff < 0 && start + value < end)) {
                value = diff;
            }
            start += value;
        }
        return start;
    }
}
