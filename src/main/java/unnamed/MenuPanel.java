/*
 * Abstract base for menu screens. It lays out and paints screen bodies from style data: a style is
 * a short array of element type and argument pairs from canvas.getStyleData, measured once and
 * then painted onto one shared cursor array. It also provides drawing helpers (frames, nine-slice
 * panels, bevels, headers, tables, scroll bars) and keeps state for one list and one scrolling
 * message. Styles reach per-screen data through negative references into slotValues, so setSlot,
 * prepareMessage or drawSoftKeys must fill the slots before paintBody draws. initLayout must run
 * before painting, and paintList must paint once before moveSelection responds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MenuPanel implements Renderable, InputHandler, Scrollable {
    public final ScreenCanvas canvas;

    /**
     * Four-int buffer that paintFrame passes to ImageUtil.getBounds for the style-3 ornaments,
     * then reads as x offset, y offset, width and height.
     */
    public final int[] bounds;
      
    /**
     * Wrap width for scrolling messages: 85% of contentWidth minus the scroll bar column, so
     * wrapped lines stay clear of the bar that paintTitleRow draws.
     */
    public int valueWidth;
        
    /**
     * Lines in one screen of a scrolling message. For a 320-pixel-high screen and a 16-pixel font
     * this is 320 * 3 / 5 / 16 = 12.
     */
    private int visibleRows;

    /**
     * Set in initLayout. rowHeight is the font-1 height, contentWidth is 90% of the screen width,
     * and innerWidth is 80% of that; innerWidth is the wrap width for plain messages.
     */
    public int rowHeight, contentWidth, innerWidth;

    public int itemWidth;

    /**
     * Font-1 height plus 2; it is the height of element types 15, 20 and 21.
     */
    public int lineSpacing;

    /**
     * Layout cursor shared by every MenuPanel: index 0 to 3 hold x, y, width and height, and index
     * 4 holds the current element's argument. Nested rows (type 29) reuse the same array.
     */
    private static final int[] scratchBuffer = new int[6];
    /**
     * Eleven values that styles reach with references -13 to -23 through lookupSlot and getIcon.
     */
    private final short[] slotValues = new short[11];

    // ===== Animated arrow icon helpers =====
    public BlinkIndicator leftArrow;
    /**
     * Created in initLayout. paintFrame style 2 and updateArrows dereference both arrows, so
     * initLayout has to run first.
     */
    public BlinkIndicator rightArrow;

    /**
     * Number of list entries; moveSelection clamps selectedIndex and topIndex against it.
     */
    public int itemCount;
    /**
     * Divided into the inner list height in paintList, so it acts as the pixel height of one row;
     * resetList passes 20, the same step paintRows uses.
     */
    private int rowsPerPage;
    /**
     * First list entry shown; paintList moves it to keep the selection on the page.
     */
    public int topIndex;
    /**
     * Rows that fit on one list page. It stays -1 from initList until paintList runs, and
     * moveSelection ignores keys while it is -1.
     */
    private int visibleCount;
    /**
     * -1 means no selection; the keys then scroll topIndex instead of moving a highlight.
     */
    public int selectedIndex;
    /**
     * First wrapped line shown by the scrolling message; it is reset by prepareScrollMessage and
     * moved by handleScrollKeys.
     */
    private int scrollOffset;

    // Reports whether a masked key is set; on a match the canvas key state is updated
    public boolean handleKeys(int pressed, int repeated, int pressedMask, int repeatedMask) {
        if ((repeated & repeatedMask) == 0 && (pressed & pressedMask) == 0) {
            return false;
        }
        canvas.resetKeyRepeat();
        canvas.consumeKeys(pressedMask);
        return true;
    }

    /**
     * Only the canvas and the bounds buffer are set here; sizes and arrows stay unset until
     * initLayout.
     */
    public MenuPanel(ScreenCanvas canvas) {
        this.canvas = canvas;
        this.bounds = new int[4];
    }

    // ===== Render/Event entry points =====
    public abstract void onEvent(int event);

    public abstract void onShow();

    public abstract void onHide();

    public abstract void paintContent(Graphics g);

    public abstract void handlePointer(int key, int action);

    public abstract void onIndexChange(int index);

    /**
     * Paints style number style over the whole screen except the bottom 15 pixels, the same strip
     * that element 19 and paintTableRows leave free.
     */
    public final void paintBody(Graphics g, int style) {
        paintStyled(g, style, 0, 0, canvas.getWidth(), canvas.getHeight() - 15);
    }

    /**
     * Same as paintBody, but starts top pixels down and shortens the area by the same amount, so
     * the bottom edge does not move.
     */
    public final void paintBodyFrom(Graphics g, int style, int top) {
        paintStyled(g, style, 0, top, canvas.getWidth(), canvas.getHeight() - 15 - top);
    }

    /**
     * Derives every size field from the canvas dimensions and font, so it must run again if those
     * change. Example: a 240-pixel-wide screen gives contentWidth 216, innerWidth 172 and
     * itemWidth 192.
     */
    public final void initLayout() {
        ScreenCanvas canvas = this.canvas;

        rowHeight = canvas.getFontSize(1);
        contentWidth = canvas.getWidth() * 9 / 10;
        innerWidth = contentWidth * 4 / 5;
        valueWidth = (contentWidth * 17 / 20) - getScrollBarWidth();
        itemWidth = canvas.getWidth() * 4 / 5;
        visibleRows = canvas.getHeight() * 3 / 5 / canvas.getFontSize(1);
        lineSpacing = canvas.getFontSize(1) + 2;

        leftArrow = new BlinkIndicator();
        rightArrow = new BlinkIndicator();
        leftArrow.setFrame(570, 4);
        rightArrow.setFrame(572, 4);
    }

    /**
     * Switches the arrow to frame 569 with argument 16; updateArrows sets it back to 570 once the
     * indicator stops being active.
     */
    public final void pressLeftArrow() {
        leftArrow.setFrame(569, 16);
    }

    public final void pressRightArrow() {
        rightArrow.setFrame(571, 16);
    }

    /**
     * Advances both indicators with key, then restores the idle frames (570 and 572) on any
     * indicator that is no longer active.
     */
    public final void updateArrows(int key) {
        BlinkIndicator left = this.leftArrow;
        BlinkIndicator right = this.rightArrow;
        
        left.update(key);
        right.update(key);
        
        if (!left.isActive()) {
            left.setFrame(570, 20);
        }
        if (!right.isActive()) {
            right.setFrame(572, 20);
        }
    }

    /**
     * slot must be 0 to 10. The value is stored as a short, so only values in the short range
     * survive; the refs used in this class, such as -8 and -9, fit.
     */
    public final void setSlot(int slot, int value) {
        this.slotValues[slot] = (short) value;
    }

    // ===== Style row canvas =====
    public final void paintStyled(Graphics g, int ref, int x, int y, int w, int h) {
        // ref is resolved through canvas.getStyleData before the row is laid out in the given
        // rectangle.
        paintRow(g, this.getStyle(ref), x, y, w, h);
    }

    // Row canvas: a measuring pass, then a painting pass that either spreads the
    // spare height over weighted elements or centres the content vertically
    public final void paintRow(Graphics g, short[] row, int x, int y, int w, int h) {
        // Two passes share the cursor: the first pass gets a null Graphics and only sums minimum
        // heights, and the second pass draws.
        int[] c = scratchBuffer;

        c[0] = x;
        c[1] = y;
        c[2] = w;
        c[3] = 0;
        // After the measuring pass c[3] holds the sum of all element minimum heights; the other
        // cursor slots are overwritten next.
        layoutRow(null, row, c);
        
        c[0] = x;
        c[2] = w;
        int minH = c[3];
        int weightTotal = totalWeight(row);

        // With weighted elements the painting pass starts at the top and gets the spare height h -
        // minH to share out. Without weights the content is centred: h 200 and minH 120 start
        // drawing at y + 40 with height 120.
        if (weightTotal != 0) {
            c[1] = y;
            c[3] = h - minH;
        } else {
            c[1] = y + ((h - minH) >> 1);
            c[3] = minH;
        }

        layoutRow(g, row, c);
    }

    /**
     * Elements run in order on the cursor. Each element can move x, y and width for the elements
     * after it, for example a frame insets everything below it. Called with a null g it measures;
     * otherwise c[3] on entry is the spare height to share out.
     */
    private void layoutRow(Graphics g, short[] row, int[] c) {
        int ax = c[0];
        int ay = c[1];
        int aw = c[2];
        int ah = c[3];
        
        int sumH = 0;
        int sumWeight = 0;

        // first pass: measure minimum height + total weight
        for (int i = 0; i < row.length; i += 2) {
            int type = row[i];
            int arg = row[i + 1];
            // paintElement reads its argument from c[4], so it must be set before every call.
            c[4] = arg;
            
            // A null Graphics makes paintElement only advance the cursor and report its minimum
            // height in c[3]. Weighted types 22 and 27 report 0 here, so they add nothing to the
            // minimum.
            paintElement(null, type, c);
            int h = c[3];
            int weight = elementWeight(type, arg);
            sumWeight += weight;
            sumH += h;
        }

        // second pass: allocate or paint
        if (g != null) {
            // With weights, the unweighted elements may use the spare height plus the summed
            // minimum; without weights, ah already equals the minimum height.
            int availableH = ah;
            if (sumWeight > 0) {
                availableH += sumH;
            }
            
            // Rewinds to the row's origin because the measuring pass left the cursor at the end of
            // the row.
            c[0] = ax;
            c[1] = ay;
            c[2] = aw;
            
            int usedH = 0;
            
            for (int i = 0; i < row.length; i += 2) {
                int type = row[i];
                int arg = row[i + 1];
                c[4] = arg;
                int weight = elementWeight(type, arg);
                // Weighted elements get their share of the spare height: ah 80 with weights 3 and
                // 1 gives 60 and 20. An unweighted element gets whatever availableH the earlier
                // elements have not used.
                if (weight != 0) {
                    c[3] = ah * weight / sumWeight;
                    paintElement(g, type, c);
                } else {
                    c[3] = availableH - usedH; // fills the remaining space
                    paintElement(g, type, c);
                }
                
                int h = c[3];
                usedH += h;
            }
        }

        // A nested row (type 29) reads this as its height: the plain minimum when measuring, or
        // the minimum plus the spare height when painting.
        if (g == null) {
            c[3] = sumH;
        } else {
            c[3] = ah + sumH;
        }
    }

    // Reads a data slot by negative reference (-13 is slot 0, -14 slot 1, ...)
    private int lookupSlot(int ref) {
        // Valid refs are -13 to -23; any other value indexes outside the 11-element array.
        return this.slotValues[-13 - ref];
    }

    /**
     * Only three types take part in weighting: 22 uses its argument as the weight, 27 counts 1,
     * and 29 adds up the weights of its nested style. Every other type weighs 0.
     */
    private final int elementWeight(int type, int arg) {
        int weight = 0;
        if (type == 22) {
            weight = arg;
        } else if (type == 27) {
            weight = 1; // proportional fill
        } else if (type == 29) {
            // Nested layout: sum weights of its children
            weight = totalWeight(this.getStyle(arg));
        }
        return weight;
    }

    /**
     * Adds the weights of each type and argument pair; a nested style may itself contain further
     * nested styles.
     */
    private final int totalWeight(short[] row) {
        int sum = 0;
        for (int i = 0; i < row.length; i += 2) {
            sum += elementWeight(row[i], row[i + 1]);
        }
        return sum;
    }

    /**
     * Reads the cursor and argument from c, applies one element and writes back the moved cursor
     * with the element's minimum height in c[3]. Drawing happens only when g is non-null, but the
     * cursor moves the same way in both passes. Unknown types leave the cursor unchanged and
     * report height 0.
     */
    private void paintElement(Graphics g, int type, int[] c) {
        ScreenCanvas canvas = this.canvas;
        
        int ax = c[0];
        int ay = c[1];
        int aw = c[2];
        int ah = c[3];

        int arg = c[4];

        int minH = 0;

        switch (type) {
            // Outline of the current area in colour 0; it takes no height and does not move the
            // cursor.
            case 0:
                if (g != null) {
                    g.setColor(0);
                    g.drawRect(ax, ay, aw, ah);
                }
                break;
            // Weighted spacer: when painting it uses up the height it was given and moves the
            // cursor down by it.
            case 22:
                if (g != null) {
                    minH = ah;
                    ay += ah;
                }
                break;
            // Weighted list area. The argument picks the paintList drawing style, and the element
            // uses up the height it was given.
            case 27:
                if (g != null) {
                    this.paintList(g, ax, ay, aw, ah, arg);
                    minH = ah;
                    ay += ah;
                }
                break;
            // Frame styles 1 to 3 draw at the cursor and then inset the content 5 pixels on each
            // side and 22 pixels down. The minimum of 27 is the 22 pixels above the content plus 5
            // below it.
            case 1:
                if (g != null) {
                    this.paintFrame(g, ax, ay, aw, ah, arg, 1);
                }
                ax += 5;
                ay += 22;
                aw -= 10;

                minH = 27;
                break;
            case 2:
                if (g != null) {
                    this.paintFrame(g, ax, ay, aw, ah, arg, 2);
                }
                ax += 5;
                ay += 22;
                aw -= 10;

                minH = 27;
                break;
            case 3:
                if (g != null) {
                    this.paintFrame(g, ax, ay, aw, ah, arg, 3);
                }
                ax += 5;            
                ay += 22;
                aw -= 10;
            
                minH = 27;
                break;
            case 4:
                // Ignores the incoming x and width: the frame is contentWidth wide and centred on
                // the screen, and the content below it is inset the same way as for types 1 to 3.
                aw = contentWidth;
                ax = (this.canvas.getWidth() - aw) >> 1;
                if (g != null) {
                    this.paintFrame(g, ax, ay, aw, ah, arg, 4);
                }
                ax += 5;
                ay += 22;
                aw -= 10;

                minH = 27;
                break;
            case 5:
                // Thick border only; the cursor stays where it was, so later elements draw over
                // the framed area.
                if (g != null) {
                    this.paintThickFrame(g, ax, ay, aw, ah);
                }

                break;
            case 6:
                // Panel with an 8-pixel inner margin on every side; the minimum height of 16 is
                // the top and bottom margins.
                if (g != null) {
                    this.paintPanel(g, ax, ay, aw, ah);
                }
                ax += 8;
                ay += 8;
                aw -= 16;

                minH = 16;
                break;
            case 7:
                // Dark bevel with a 4-pixel inner margin on every side; the minimum height of 8 is
                // the top and bottom margins.
                if (g != null) {
                    this.paintDarkBevel(g, ax, ay, aw, ah);
                }
                ax += 4;
                ay += 4;
                aw -= 8;
                
                minH = 8;
                break;
            case 9:
            case 10:
            case 11:
                if (g != null) {                    
                    ImageRef image = this.getIcon(arg);
                    if (image != null) {
                        int dx = ax;
                        int dy = ay + 1;
                        // Images take no height and do not move the cursor. The anchors 20, 24 and
                        // 17 equal Graphics TOP|LEFT, TOP|RIGHT and TOP|HCENTER, and x is moved to
                        // the right edge or the centre to match. Types 9 to 11 draw part 1; types
                        // 12 to 14 below draw part 0.
                        int anchor = 20;
                        if (type == 10) {
                            dx += aw;
                            anchor = 24;
                        } else if (type == 11) {
                            dx += aw >> 1;
                            anchor = 17;
                        }
                        canvas.drawImage(image, 1, dx, dy, anchor);
                    }
                }
                break;
            case 12:
            case 13:
            case 14:
                if (g != null) {
                    ImageRef image = this.getIcon(arg);
                    if (image != null) {
                        int dx = ax;
                        int dy = ay + 1;
                        int anchor = 20;
                        if (type == 13) {
                            dx += aw;
                            anchor = 24;
                        } else if (type == 14) {
                            dx += aw >> 1;
                            anchor = 17;
                        }
                        canvas.drawImage(image, 0, dx, dy, anchor);
                    }
                }
                break;  
            case 15:
                // Blank line one lineSpacing tall.
                minH = lineSpacing;
                ay += minH;
                break;
            case 16:
            case 17:
                // Height is the larger of the argument and the canvas item count, in rows: an
                // argument of 3 with 5 items and rowHeight 14 gives 70. When painting, type 17
                // takes the height it was given instead, and icon 1 is centred in that height.
                minH = Math.max(arg, canvas.getItemCount()) * rowHeight;
                if (g != null) {
                    if (type == 17) {
                        minH = ah;
                    }
                    canvas.drawIcon(1, ax + (aw >> 1), ay + (minH >> 1), 3);
                }
                ay += minH;
                break;
            case 18:
                // 1-pixel rule in tile colour arg, starting 1 pixel in from the left and 3 pixels
                // narrower than the area.
                minH = 1;
                if (g != null) {
                    int lx = ax + 1;
                    int lw = aw - 3;
                    ImageUtil.drawTile(g, arg);
                    g.fillRect(lx, ay, lw, 1);
                }
                ay += 1;
                break;
            case 19:
                // Fills to the bottom limit: a 3-pixel tile-77 bar, then tile 76 down to 15 pixels
                // above the screen bottom. Content after it uses the full screen width from x 0.
                minH = ah;
                aw = canvas.getWidth();
                ay += 3;
                int vh = (canvas.getHeight() - 15) - 3 - ay;
                if (g != null) {
                    ImageUtil.drawTile(g, 77);
                    g.fillRect(0, ay - 3, aw, 3);
                    ImageUtil.drawTile(g, 76);
                    g.fillRect(0, ay, aw, vh);
                    minH = ah - vh;
                }
                ax = 0;
                aw = canvas.getWidth();
                break;
            case 20:
                // Full-width band lineSpacing + 2 tall, starting 2 pixels above the cursor, with
                // parts 669 and 668 near the right edge. It takes no height.
                if (g != null) {
                    int h = lineSpacing + 2;
                    int width = canvas.getWidth();
                    int top = ay - 2;
                    ImageUtil.drawTile(g, 77);
                    g.fillRect(0, top, width, 1);
                    g.fillRect(0, top + h - 1, canvas.getWidth(), 1);
                    ImageUtil.drawTile(g, 1);
                    g.fillRect(0, top + 1, width, h - 2);
                    int leftX = ax + aw - 25 + 3;
                    int rightX = ax + aw + 3;
                    ImageUtil.drawPart(g, 669, 0, leftX, ay);
                    ImageUtil.drawPart(g, 668, 0, rightX, ay);
                }

                break;
            case 21:
                // Centred panel four fifths of the width and lineSpacing + 8 tall, with the
                // argument's icon centred in it.
                int boxH = lineSpacing + 8;
                if (g != null) {
                    int hw = aw * 4 / 5;
                    int hx = ax + ((aw - hw) >> 1);
                    this.paintPanel(g, hx, ay, hw, boxH);
                    canvas.drawImage(this.getIcon(arg), 0, hx + (hw >> 1), ay + (boxH >> 1) + 2, 3);
                }

                minH = boxH;
                ay += boxH;
                break;
            case 23:
                // Margin of arg on all sides: x and y move in by arg, the width shrinks by 2 *
                // arg, and 2 * arg is reserved so the bottom margin is counted too.
                ax += arg;
                aw -= arg << 1;
                ay += arg;

                minH = arg << 1;
                break;
            case 24:
                // Horizontal margin only; no height is reserved.
                ax += arg;
                aw -= arg << 1;
                break;
            case 25:
                // Moves down by arg but reserves 2 * arg, which leaves a matching gap below the
                // content.
                ay += arg;
                
                minH = arg << 1;
                break;
            case 26:
                // Moves down by arg and reserves exactly arg.
                ay += arg;
                
                minH = arg;
                break;
            case 28:
                // The title row writes its height into c[3], and draws only when g is given.
                this.paintTitleRow(g, c);
                // The title row's height is read back from the cursor, which paintTitleRow
                // overwrote.
                minH = c[3];
                ay += minH;
                break;
            case 33:
            case 31:
            case 36:
                // Entry rows always report 8 + 6 * rowHeight, both when measuring and when
                // painting.
                minH = this.paintEntryRow(g, ax, ay, aw, type);
                ay += minH;
                break;
            case 32:
                // Types 32, 34, 35, 37 and 38 cast this to ExtendedRenderer, and type 30 casts it
                // to ItemRenderer. They only work in subclasses that implement that interface;
                // otherwise the cast throws ClassCastException.
                minH = ((ExtendedRenderer) this).paintHeader(g, ax, ay, aw);
                ay += minH;
                break;
            case 34:
                minH = ((ExtendedRenderer) this).paintValue(g, ax, ay, aw, arg);
                ay += minH;
                break;
            case 35:
                minH = ((ExtendedRenderer) this).paintFooter(g, ax, ay, aw);
                ay += minH;
                break;
            case 29:
                // The nested row moves the shared cursor, but only its height carries over. The
                // locals written back below restore the parent's x and width, so nested insets
                // stay inside the nested row.
                this.layoutRow(g, this.getStyle(arg), c);
                minH = c[3];
                ay += minH;
                break;
            case 30:
                minH = ((ItemRenderer) this).paintItem(g, ax, ay, aw);
                ay += minH;
                break;
            case 37:
                ((ExtendedRenderer) this).paintMeta(g, c);
                return;
            case 38:
                minH = ((ExtendedRenderer) this).paintExtra(g, ax, ay, aw);
                ay += minH;
                break;
        }

        // Each type sets its own x, y, width and minimum height; the next element, or the layout
        // pass, reads them from here.
        c[0] = ax;
        c[1] = ay;
        c[2] = aw;
        c[3] = minH;
    }

    /**
     * Draws a top strip from image 592 (left cap, middle, right cap), then, except for style 4,
     * the side, bottom and body fill. Icon -1 draws no icon, and 36 is also skipped.
     */
    public final void paintFrame(Graphics g, int x, int y, int w, int h, int icon, int style) {
        ScreenCanvas canvas = this.canvas;
        
        if (style == 4) {
            paintHighlight(g, x, y, w, h);
        }
        // The clip is saved so that each clipped part can be drawn and the caller's clip restored
        // afterwards.
        final int clipX = g.getClipX(), clipY = g.getClipY();
        final int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        final int part = 0;
        int sliceW = ImageUtil.getPartWidth(592, part);
        int sliceH = ImageUtil.getPartHeight(592, part);
        ImageUtil.drawPart(g, 592, 0, x, y);
        ImageUtil.drawPart(g, 592, 2, x + w - sliceW, y);
        // The middle part is drawn once at the left inner edge and clipped between the caps, so it
        // never covers the right cap.
        g.setClip(x + sliceW, clipY, w - (sliceW << 1), clipH);
        ImageUtil.drawPart(g, 592, 1, x + sliceW, y);
        g.setClip(clipX, clipY, clipW, clipH);
        
        // Style 4 already has the highlight panel as its body, so only the other styles draw the
        // bordered body below the strip.
        if (style != 4) {
            ImageUtil.drawTile(g, 0);
            g.fillRect(x, y + sliceH, 1, h - sliceH);
            g.fillRect(x + w - 1, y + sliceH, 1, h - sliceH);
            g.fillRect(x, y + h - 1, w, 1);
            ImageUtil.drawTile(g, 76);
            g.fillRect(x + 1, y + sliceH, w - 2, h - sliceH - 1);
        }

        if (icon != -1) {
            int cx = x + (w >> 1), cy = y + 5;
            if (icon != 36) {
                canvas.drawImage(this.getIcon(icon), 0, cx, cy, 17);
            }
        }

        if (style == 2) {
            int arrowY = y + 3;
            int leftArrowX = x + 4;
            int rightArrowX = (x + w) - 4;
            this.leftArrow.paint(g, leftArrowX, arrowY);
            rightArrow.paint(g, rightArrowX, arrowY);
        }

        if (style == 3) {
            // For style 3 the argument is read through lookupSlot, so it is expected to be a slot
            // reference of -13 or lower. Only the four listed slot values choose an ornament; any
            // other value draws none.
            icon = this.lookupSlot(icon);
            int image = -1;
            if (icon == 216) {
                image = 675;
            } else if (icon == 212) {
                image = 677;
            } else if (icon == 215) {
                image = 676;
            } else if (icon == 211) {
                image = 678;
            }

            if (image != -1) {
                int[] bounds = this.bounds;
                ImageUtil.getBounds(bounds, image, 0, 0);
                g.setClip(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
                ImageUtil.drawPart(g, image, 0, x, y);
                // The same part is drawn a second time against the right edge, with its clip
                // shifted by the width difference, so the left and right ornaments mirror each
                // other in position.
                g.setClip(x + w - bounds[2] + bounds[0], y + bounds[1], bounds[2], bounds[3]);
                ImageUtil.drawPart(g, image, 0, x + w - bounds[2], y);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    public static void paintThickFrame(Graphics g, int x, int y, int w, int h) {
        // Border 6 pixels thick in tile 77. The side bars fill only between the top and bottom
        // bars, so h must be at least 12.
        ImageUtil.drawTile(g, 77);
        g.fillRect(x, y, w, 6);
        g.fillRect(x, y + h - 6, w, 6);
        g.fillRect(x, y + 6, 6, h - 12);
        g.fillRect(x + w - 6, y + 6, 6, h - 12);
    }

    // Nine-slice frame from an eight-part image; the centre is filled with a tile colour
    // Parts: 0=top-left, 1=top, 2=top-right, 3=right, 4=bottom-right,
    //        5=bottom, 6=bottom-left, 7=left
    public static void paintNineSlice(Graphics g, int x, int y, int w, int h, int icon, int fill) {
        final int clipX = g.getClipX(), clipY = g.getClipY();
        final int clipW = g.getClipWidth(), clipH = g.getClipHeight();

        // All corners and edge offsets come from part 0's size, so every corner is assumed to be
        // that size.
        int sliceW = ImageUtil.getPartWidth(icon, 0);
        int sliceH = ImageUtil.getPartHeight(icon, 0);
        int sliceMidTopX = x + sliceW;
        int sliceRightX = x + w - sliceW;
        int sliceMidWidth = w - (sliceW << 1);
        int sliceMidLeftY = y + sliceH;
        int sliceBottomY = y + h - sliceH;
        int sliceMidHeight = h - (sliceH << 1);
        ImageUtil.drawPart(g, icon, 0, x, y);
        ImageUtil.drawPart(g, icon, 2, sliceRightX, y);
        ImageUtil.drawPart(g, icon, 6, x, sliceBottomY);
        ImageUtil.drawPart(g, icon, 4, sliceRightX, sliceBottomY);
        // The side edges are drawn once each and clipped to the middle rows; the top and bottom
        // edges are clipped to the middle columns the same way.
        g.setClip(clipX, sliceMidLeftY, clipW, sliceMidHeight);
        ImageUtil.drawPart(g, icon, 7, x, sliceMidLeftY);
        ImageUtil.drawPart(g, icon, 3, sliceRightX, sliceMidLeftY);
        g.setClip(sliceMidTopX, clipY, sliceMidWidth, clipH);
        ImageUtil.drawPart(g, icon, 1, sliceMidTopX, y);
        ImageUtil.drawPart(g, icon, 5, sliceMidTopX, sliceBottomY);
        g.setClip(clipX, clipY, clipW, clipH);
        if (fill != -1) {
            ImageUtil.drawTile(g, fill);
            g.fillRect(sliceMidTopX, sliceMidLeftY, sliceMidWidth, sliceMidHeight);
        }
    }

    public final void paintPanel(Graphics g, int x, int y, int w, int h) {
        // Standard panel: image 586 with a tile-1 centre.
        paintNineSlice(g, x, y, w, h, 586, 1);
    }

    public final void paintInset(Graphics g, int x, int y, int w, int h) {
        // Inset panel: image 590 with a tile-81 centre.
        paintNineSlice(g, x, y, w, h, 590, 81);
    }

    // Bordered icon box with pressed/unpressed and selection states
    public final void paintIconBox(Graphics g, int x, int y, int w, int h, boolean selected, int iconSlot) {
        // Looks up the image by slot number on the canvas and draws it through paintIconBoxImage.
        this.paintIconBoxImage(g, x, y, w, h, selected, this.canvas.getImage(iconSlot));
    }

    /**
     * A selected box grows by 1 pixel on every side and uses image 588 with fill 94; an unselected
     * box uses 589 with fill 90. The image part also follows selection (0 when selected, 1
     * otherwise) and is centred 2 pixels below the middle.
     */
    public final void paintIconBoxImage(Graphics g, int x, int y, int w, int h, boolean selected, ImageRef image) {
        int part;
        if (selected) {
            part = 0;
            paintNineSlice(g, x - 1, y - 1, w + 2, h + 2, 588, 94);
        } else {
            part = 1;
            paintNineSlice(g, x, y, w, h, 589, 90);
        }

        canvas.drawImage(image, part, x + (w >> 1), y + (h >> 1) + 2, 3);
    }

    public final void paintFocusedIconBox(Graphics g, int x, int y, int w, int h, boolean selected, int iconSlot) {
        this.paintFocusedIconBoxImage(g, x, y, w, h, selected, this.canvas.getImage(iconSlot));
    }

    /**
     * Same box as paintIconBoxImage, but the image always uses part 0 whatever the selection
     * state.
     */
    public final void paintFocusedIconBoxImage(Graphics g, int x, int y, int w, int h, boolean selected, ImageRef image) {
        if (selected) {
            paintNineSlice(g, x - 1, y - 1, w + 2, h + 2, 588, 94);
        } else {
            paintNineSlice(g, x, y, w, h, 589, 90);
        }

        canvas.drawImage(image, 0, x + (w >> 1), y + (h >> 1) + 2, 3);
    }

    // Highlight bar using 9-slice sprite
    public final void paintHighlight(Graphics g, int x, int y, int w, int h) {
        paintNineSlice(g, x, y, w, h, 587, 76);
    }

    // Bevel box: outline in styleColor, inner top/left edge in tile 73, face in tile 74
    public static void paintBevel(Graphics g, int x, int y, int w, int h, int styleColor) {
        ImageUtil.drawTile(g, styleColor);
        // The outline is drawn at w - 1 and h - 1 so it stays inside w by h. The face starts at
        // offset 2 and reaches the outline directly, so only the top and left inner edges get tile
        // 73.
        g.drawRect(x, y, w - 1, h - 1);
        ImageUtil.drawTile(g, 73);
        g.fillRect(x + 1, y + 1, w - 2, 1); // top edge
        g.fillRect(x + 1, y + 2, 1, h - 3); // left edge
        ImageUtil.drawTile(g, 74);
        g.fillRect(x + 2, y + 2, w - 3, h - 3); // face
    }

    public final void paintDarkBevel(Graphics g, int x, int y, int w, int h) {
        paintBevel(g, x, y, w, h, 77);
    }

    public final void paintLightBevel(Graphics g, int x, int y, int w, int h) {
        paintBevel(g, x, y, w, h, 0);
    }

    // Scrollable text box, at least five lines tall, with a scroll bar on the right
    public final void paintTitleRow(Graphics g, int[] box) {
        ScreenCanvas canvas = this.canvas;
        int lineH = canvas.getFontSize(1);
        // Between 5 lines and visibleRows: with visibleRows 12, 3 items still give 5 lines and 20
        // items give 12. If visibleRows is below 5, the box is still 5 lines tall.
        int lines = Math.max(5, Math.min(canvas.getItemCount(), visibleRows));

        int totalH = lineH * lines + 16; // 8px top + bottom padding
        box[3] = totalH;
        // With a null Graphics only the height is reported, which is how the layout measures
        // element 28.
        if (g == null) {
            return;
        }
        int x = box[0];
        int w = box[2] - getScrollBarWidth();
        int y = box[1];

        paintPanel(g, x, y, w, totalH);
        
        // Draws the wrapped text slot, starting scrollOffset lines down and showing visibleRows
        // lines, inside the panel's 8-pixel padding.
        canvas.drawScrollSlot(1, x + 8, y + 8, 20, scrollOffset, visibleRows);

        // The bar sits in the column that was taken off the panel width, and its thumb follows
        // scrollOffset through the item count.
        paintScrollBar(g, x + w, y, totalH, scrollOffset, visibleRows, canvas.getItemCount(), true); // right edge
    }

    /**
     * The highlight starts at y = -3, so its top 3 pixels are off screen. The inset sits 3 pixels
     * in from each side. For h = 25 the inset is 19 tall, the text is centred at y 14, and the
     * return value is 25, the visible height.
     */
    public final int paintHeaderBar(Graphics g, int x, int w, int h, int textId) {
        ScreenCanvas canvas = this.canvas;
        int innerH = h - 3 - 3;
        int totalH = 6 + innerH + 3;
        paintHighlight(g, x, -3, w, totalH);
        int innerW = w - 6;
        int innerX = x + ((w - innerW) >> 1);
        paintInset(g, innerX, 3, innerW, innerH);
        canvas.drawSlot(textId, 0, innerX + (innerW >> 1), 3 + (innerH >> 1) + 2, 3);
        return totalH - 3;
    }

    public final int paintSmallHeader(Graphics g, int x, int w, int textId) {
        return paintHeaderBar(g, x, w, 25, textId);
    }

    /**
     * Fixed two-line header: the highlight is 47 tall from y -3, giving 44 visible pixels. Line
     * one is an inset 19 tall with its text at y 14, and line two is a panel 16 tall with its text
     * at y 34. text2 of -1 leaves the second panel empty.
     */
    public final int paintDoubleHeader(Graphics g, int x, int w, int text1, int text2) {
        ScreenCanvas canvas = this.canvas;
        paintHighlight(g, x, -3, w, 47);
        int innerW = w - 6;
        int innerX = x + ((w - innerW) >> 1);
        paintInset(g, innerX, 3, innerW, 19);
        canvas.drawSlot(text1, 0, innerX + (innerW >> 1), 14, 3);
        paintPanel(g, innerX, 25, innerW, 16);
        if (text2 != -1) {
            canvas.drawSlot(text2, 1, innerX + (innerW >> 1), 34, 3);
        }
        return 44;
    }

    public final void paintItemIcon(Graphics g, int x, int y) {
        paintIndexedIcon(g, x, y, 0, false, 0);
    }

    /**
     * The image is chosen by whether schedule cell (index, 0) is zero and by marked, and cell
     * (index, 2) picks the part.
     */
    public final void paintIndexedIcon(Graphics g, int x, int y, int index, boolean marked, int color) {
        ScheduleState schedule = this.canvas.schedule;
        int image = schedule.getCell(index, 0) == 0 ? (marked ? 604 : 603) : (marked ? 602 : 601);
        int palette = schedule.getCell(index, 2);
        // The colour index is set only for this one draw and then reset to 0, so later drawings
        // are not affected.
        ImageUtil.setColorIndex(color);
        ImageUtil.drawPart(g, image, palette, x, y);
        ImageUtil.setColorIndex(0);
    }

    // Thick frame rendered as 4 filled edge rects
    public static void paintDivider(Graphics g, int x, int y, int w, int h, int t) {
        // Draws in the caller's current colour, t pixels thick; paintTableRows sets the border
        // colour first.
        int sideH = h - t - t;
        g.fillRect(x, y, w, t);
        g.fillRect(x, y + h - t, w, t);
        g.fillRect(x, y + t, t, sideH);
        g.fillRect(x + w - t, y + t, t, sideH);
    }

    // Resolve icon: refs of -12 and above are direct images, lower refs read a slot
    // (-13 is slot 0, -14 slot 1, ...); a slot value of 27 means no icon
    public final ImageRef getIcon(final int ref) {
        ScreenCanvas canvas = this.canvas;
        if (ref >= -12) {
            return canvas.getImage(ref);
        }
        int iconRef = this.lookupSlot(ref);
        if (iconRef == 27) {
            return null;
        }
        // Slot values of -12 and above resolve directly as images, so drawSoftKeys can point slots
        // at its generated images -9 and -8.
        return canvas.getImage(iconRef);
    }

    public final short[] getStyle(int styleRef) {
        // Style data comes only from the canvas; the same style ref is read again on every paint.
        return this.canvas.getStyleData(styleRef);
    }

    /**
     * The list stays passive until paintList runs, because visibleCount is -1 here.
     */
    public final void initList(int size, int rows, int selected) {
        itemCount = size;
        rowsPerPage = rows;
        topIndex = 0;
        visibleCount = -1;
        selectedIndex = selected;
    }

    /**
     * Returns true only when selectedIndex changed. In scroll mode (selectedIndex -1) it moves
     * topIndex but returns false.
     */
    public final boolean moveSelection(int key, int held) {
        if (visibleCount != -1) {
            int previous = selectedIndex;
            // In scroll mode the key moves the top row; otherwise it moves the selection.
            int dir = selectedIndex == -1 ? topIndex : selectedIndex;
            if (handleKeys(key, held, 16640, 0)) {
                ++dir;
            } else if (handleKeys(key, held, 8196, 0)) {
                --dir;
            }

            if (selectedIndex == -1) {
                // The top row is clamped to 0..itemCount - visibleCount: 10 items with 4 visible
                // allow 0 to 6. With fewer items than rows the upper bound is negative and max
                // pins it to 0.
                topIndex = Math.max(0, Math.min(dir, itemCount - visibleCount));
            } else {
                selectedIndex = Math.max(0, Math.min(dir, itemCount - 1));
            }

            if (previous != selectedIndex) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the panel and scroll bar, then the contents in the chosen style, clipped to the inside
     * of the panel. It also stores the page size that moveSelection relies on.
     */
    public final void paintList(Graphics g, int x, int y, int width, int height, int style) {
        ScreenCanvas canvas = this.canvas;
        int panelW = width - getScrollBarWidth();
        int innerX = x + 2;
        int innerY = y + 2;
        int innerW = panelW - 2 - 1;
        int innerH = height - 2 - 1;
        paintPanel(g, x, y, panelW, height);
        // The inner height divided by the per-row height gives the rows per page: an inner height
        // of 97 with rows of 20 gives 4.
        int pageRows = innerH / rowsPerPage;
        int totalRows = itemCount;
        visibleCount = pageRows;
        if (selectedIndex != -1) {
            int selected = selectedIndex;
            int top = topIndex;
            if (selected < top) {
                top = selected;
            } else if (selected >= top + pageRows) {
                // Scrolls so the selection is the last visible row: with 5 rows, top 0 and
                // selection 7, top becomes 3 and rows 3 to 7 show.
                top = Math.max(0, selected - pageRows + 1);
            }

            topIndex = top;
        }

        paintScrollBar(g, x + panelW, y, height, topIndex, pageRows, totalRows, true);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Content drawers can paint freely: the clip keeps them inside the panel's inner edge, and
        // it is restored after the switch.
        g.setClip(innerX, innerY, innerW, innerH);
        ItemRenderer itemRenderer = canvas.getItemRenderer();
        ExtendedRenderer ext = canvas.getExtendedRenderer();
        // Style numbers outside the listed cases draw no content, but the panel and scroll bar are
        // still shown.
        switch (style) {
            case 0:
                itemRenderer.paintItems(g, innerX, innerY, innerW, innerH);
                break;
            case 1:
                itemRenderer.paintItemsFull(g, innerX, innerY, innerW, innerH);
                break;
            case 2:
            case 4:
            case 8:
                this.paintRows(g, innerX, innerY, innerW, innerH, style);
                break;
            case 3:
                ext.paintGrid(g, innerX, innerY, innerW, innerH);
                break;
            case 5:
            case 6:
            case 9:
                ext.paintLines(g, innerX, innerY, innerW, innerH, style);
                break;
            case 7:
                ext.paintGraph(g, innerX, innerY, innerW, innerH);
                break;
            case 10:
                ext.paintChart(g, innerX, innerY, innerW, innerH);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Horizontal line (1px)
    public static void paintSeparator(Graphics g, int x, int y, int w) {
        ImageUtil.drawTile(g, 75);
        g.fillRect(x, y, w, 1);
    }

    // Per-row background: the top row gets a rounded top edge, a row reaching
    // the bottom limit is cut to it with a rounded bottom edge
    public final void paintRowHighlight(Graphics g, int x, int y, int w, int rowH, int bottom, int color, int row) {
        // The top-row check uses the index, so the first visible row keeps its full height even
        // when it also reaches bottom.
        if (row == topIndex) {
            paintRowTopEdge(g, x, y, w, rowH, color);
            return;
        }
        if (y + rowH >= bottom) {
            paintRowBottomEdge(g, x, y, w, bottom - y, color);
            return;
        }
        paintRowBody(g, x, y, w, rowH, color);
    }

    /**
     * Leaves the row's first pixel line unpainted.
     */
    private static void paintRowBody(Graphics g, int x, int y, int w, int h, int i) {
        ImageUtil.drawTile(g, i);
        g.fillRect(x, y + 1, w, h - 1);
    }

    /**
     * The first line is 1 pixel short at each end, which rounds the top corners.
     */
    private static void paintRowTopEdge(Graphics g, int x, int y, int w, int h, int i) {
        ImageUtil.drawTile(g, i);
        g.fillRect(x + 1, y, w - 2, 1);
        g.fillRect(x, y + 1, w, h - 1);
    }

    /**
     * The last line is inset 1 pixel at each end, which rounds the bottom corners; h has already
     * been cut to the bottom limit.
     */
    private static void paintRowBottomEdge(Graphics g, int x, int y, int w, int h, int i) {
        ImageUtil.drawTile(g, i);
        g.fillRect(x, y + 1, w, h - 1 - 1);
        g.fillRect(x + 1, y + h - 1, w - 2, 1);
    }

    /**
     * Builds two counter labels and stores them as images -9 and -8, then points slots 1 and 2 at
     * them. A style can then show them with refs -14 and -15, which getIcon resolves through the
     * slots to those images.
     */
    public final void drawSoftKeys(Graphics g, int style) {
        ScreenCanvas canvas = this.canvas;
        int cardCount = canvas.schedule.getEntryCount();
        ImageRef label = canvas.beginImage();
        
        canvas.appendText(558);
        canvas.appendNumber(canvas.getSlotTotal());
        canvas.appendText(30);
        canvas.appendNumber(cardCount);
        canvas.storeImage(-9, label);
        this.setSlot(1, -9);
        
        ImageRef img = canvas.beginImage();
        canvas.appendText(557);
        canvas.appendNumber(canvas.getFirstSlot());
        canvas.appendText(30);
        canvas.appendNumber(cardCount);
        canvas.storeImage(-8, img);
        this.setSlot(2, -8);
        // Painting must come last, after both slots are set.
        this.paintBody(g, style);
    }

    public final void resetList() {
        // One entry per schedule entry, rows of 20 pixels, and no selection, so the keys scroll
        // the list.
        initList(canvas.schedule.getEntryCount(), 20, -1);
    }

    /**
     * Maps a list position to a schedule entry. Enabled flagged entries take positions 0, 1, ...
     * in order, and enabled unflagged entries take positions from slotTotal onward. With slotTotal
     * 3 and entries flagged, plain, flagged, plain, position 1 gives entry 2 and position 4 gives
     * entry 3. Returns -1 when nothing matches.
     */
    private int indexAt(int index) {
        int total = this.canvas.schedule.getEntryCount();
        int firstSlot = this.canvas.getFirstSlot();
        int slotTotal = this.canvas.getSlotTotal();
        int k = 0;

        for (int j = 0, i = 0; i < total; ++i) {
            if (this.canvas.isEnabled(i)) {
                if (this.canvas.isFlagged(i)) {
                    if (k == index) {
                        return i;
                    }

                    ++k;
                } else {
                    // j counts the unflagged entries seen so far, so the one j steps past
                    // slotTotal is chosen.
                    if (j == index - slotTotal && index >= slotTotal) {
                        return i;
                    }

                    ++j;
                }
            } else if (index >= firstSlot) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Each row is 20 pixels: a cover part at the left, a vertical divider, and the row text handed
     * to the canvas through setRowState. Style 2 uses indexAt positions, style 8 uses schedule
     * entry indexes, and every other style uses entry ids with marks.
     */
    private void paintRows(Graphics g, int x, int y, int w, int h, int style) {
        ScreenCanvas canvas = this.canvas;
        ScheduleState schedule = canvas.schedule;
        int coverX = x + 3;
        int coverH = ImageUtil.getPartHeight(575, 0);
        // Centres the cover part on the row's mid-line at 10 pixels.
        int coverY = 10 - (coverH >> 1);
        int dividerX = x + 3 + coverH + 3;
        int descX = dividerX + 3;
        int descWidth = x + w - descX - 3;
        ImageUtil.drawTile(g, 75);
        g.fillRect(dividerX, y, 1, h);

        int row = 0;
        int cy = y;
        int currentIndex = this.topIndex;
        // Stops at whichever comes first, the bottom of the area or the end of the list; the clip
        // set by paintList trims a partly shown last row.
        while (cy < y + h && currentIndex < this.itemCount) {
            int lineType = 0;
            int textId;
            int coverId;
            if (style == 2) {
                int itemIdx = this.indexAt(currentIndex);
                if (!canvas.isEnabled(itemIdx)) {
                    // A disabled entry shows text 556 with cover part 2; enabled entries use part
                    // 1 when flagged and part 0 otherwise.
                    textId = 556;
                    coverId = 575;
                    lineType = 2;
                } else {
                    textId = schedule.getImageId(itemIdx);
                    if (canvas.isFlagged(itemIdx)) {
                        coverId = 575;
                        lineType = 1;
                    } else {
                        coverId = 575;
                        lineType = 0;
                    }
                }
            } else if (style == 8) {
                int riderIdx = schedule.getEntryIndex(currentIndex);
                textId = schedule.getImageId(riderIdx);
                coverId = 598;
                // An entry index of -1 switches the cover to image 203.
                if (riderIdx == -1) {
                    coverId = 203;
                }
            } else {
                int playerIdx = schedule.getEntryId(currentIndex);
                textId = schedule.getImageId(playerIdx);
                coverId = 575;
                lineType = schedule.isMarked(currentIndex) ? 1 : 0;
            }

            // Row text is placed at the row's vertical centre (cy + 10), to the right of the
            // divider.
            canvas.setRowState(row, textId, 1, descWidth, descX, cy + 10, 6);
            ImageUtil.drawPart(g, coverId, lineType, coverX, cy + coverY);
            row++;
            cy += 20;
            currentIndex++;
            // The separator is drawn at the top of the next row, so it lies under the row just
            // finished.
            paintSeparator(g, x, cy, w);
        }
    }

    /**
     * Height is 8 pixels of padding plus a header line and five value lines: rowHeight 14 gives
     * 92. Measuring with a null Graphics returns only this height. Style 36 reads the current
     * entry and its card count, style 31 uses a different header, and styles 36 and 33 add their
     * extra drawing afterwards.
     */
    public final int paintEntryRow(Graphics g, int x, int y, int width, int style) {
        int rowH = 8 + 6 * rowHeight;
        if (g != null) {
            ScreenCanvas canvas = this.canvas;
            ScheduleState schedule = canvas.schedule;
            int idx = 0;
            int cardCount = 5;
            if (style == 36) {
                idx = ((ExtendedRenderer) this).getCurrentEntry();
                cardCount = schedule.getCardCount(idx);
            }

            this.paintDarkBevel(g, x, y, width, rowH);
            int iconX = x + 4;
            int iconY = y + 4;
            int valueX = iconX + 12;
            int rowY = iconY + rowHeight + 2;
            int lineOffset = rowHeight - 2;
            int halfW = width >> 1;

            int slotId = 651;
            if (style == 31) {
                slotId = 752;
            }
            canvas.drawSlot(slotId, 1, iconX, iconY, 20);
            canvas.beginImage();

            int row = rowY;
            // Each line starts with its 1-based number followed by text 32, then the value image
            // at valueX.
            for (int i = 0; i < cardCount; ++i) {
                ImageRef label = canvas.beginImage();
                canvas.appendNumber(i + 1);
                canvas.appendText(32);
                canvas.drawImage(label, 1, iconX, row, 20);
                
                int colId = schedule.getCellId(idx, i);
                // For style 36, cells that fail schedule.isValid are drawn as empty.
                if (style == 36 && !schedule.isValid(idx, colId)) {
                    colId = -1;
                }

                if (colId != -1) {
                    canvas.drawImage(schedule.getImage(colId), 1, valueX, row, 20);
                } else {
                    // An empty cell is drawn as a 1-pixel underline near the bottom of its line,
                    // half the row width long.
                    ImageUtil.drawTile(g, 0);
                    g.fillRect(valueX, row + lineOffset, width - halfW, 1);
                }
                row += rowHeight;
            }
            if (style == 36) {
                ((ExtendedRenderer) this).paintDetail(g, x, y, width, rowH);
            } else if (style == 33) {
                ((ExtendedRenderer) this).paintMarks(g, x, y, width, rowH);
            }
        }
        return rowH;
    }

    /**
     * The title goes in slot 0 (style ref -13), and the text is wrapped to innerWidth ready for
     * paintMessage.
     */
    public final void prepareMessage(int textId, int titleRef) {
        setSlot(0, titleRef);
        canvas.wrapText(textId, 1, innerWidth);
    }

    public final void paintMessage(Graphics g) {
        paintBody(g, 1);
    }

    /**
     * Wraps to the narrower valueWidth to leave room for the scroll bar, and starts again at the
     * first line.
     */
    public final void prepareScrollMessage(int textId, int titleRef) {
        setSlot(0, titleRef);
        canvas.wrapText(textId, 1, valueWidth);
        scrollOffset = 0;
    }

    public final void paintScrollMessage(Graphics g) {
        paintBody(g, 2);
    }

    public final void handleScrollKeys(int key) {
        // Moves back one line, not below 0.
        if (this.handleKeys(key, 0, 8196, 0)){
            this.scrollOffset = Math.max(0, this.scrollOffset - 1);
        }
        // Moves forward only while lines remain below the window: 20 lines with visibleRows 12
        // allow offsets up to 8.
        if (this.handleKeys(key, 0, 16640, 0) &&
            this.canvas.getItemCount() > this.scrollOffset + this.visibleRows) {
            this.scrollOffset++;
        }
    }

    public final void paintTable(Graphics g, short[] style, int flags) {
        paintTableRows(g, style, flags, null);
    }

    /**
     * style holds the row count at index 0, the title text at 1, the selected row at 2, the first
     * row shown at 3, a row cap at 4 (-1 for none) and per-row text ids from index 5. When
     * dynamicRows is given, its images are used instead of those ids.
     */
    public final void paintTableRows(Graphics g, short[] style, int flags, ImageRef[] dynamicRows) {
        ScreenCanvas canvas = this.canvas;
        LayoutRegion layout = canvas.layout;
        int rowCount = style[0];
        int firstRow = style[3];
        int selectedRow = style[2];
        int cap = style[4];
        int shownRows = cap != -1 ? Math.min(cap, rowCount) : rowCount;
        int screenW = canvas.getWidth();
        int screenH = canvas.getHeight();
        boolean bordered = (flags & 1) != 0;
        int borderW = bordered ? 4 : 0;
        // Flag bits: 1 adds a border; 2 and 4 place the table inside the left or right of the
        // layout region; 8 makes it half width at the left screen edge; 16 hides the title; 32
        // switches the border and selection colours.
        boolean sidePanel = (flags & 0x6) != 0;
        int w = sidePanel ? screenW >> 1 : ((flags & 0x8) != 0 ? screenW >> 1 : screenW * 4 / 5);
        boolean hasTitle = (flags & 0x10) == 0;

        int rowH = 13;
        int titleH = hasTitle ? 14 : 0;
        int pad = 3;
        // Example: title, 4 rows and a border give 14 + 7 + 52 + 1 + 8 = 82.
        int totalH = titleH + 7 + rowH * shownRows + 1 + (borderW << 1);
        int x = (flags & 0x2) != 0 ? layout.x + pad
            : (flags & 0x4) != 0 ? layout.x + layout.width - w - pad
            : (flags & 0x8) != 0 ? pad
            : (screenW - w) >> 1;
        // Side tables are centred in the layout region, with left ones raised 13 pixels; others
        // are centred above the 15-pixel bottom strip.
        int y = sidePanel
            ? ((layout.y + layout.height - totalH) >> 1) - ((flags & 0x2) != 0 ? 13 : 0)
            : (screenH - 15 - totalH) >> 1;
        // The border is an outline plus a 3-pixel divider frame. The box then shrinks by the
        // border on every side, so the body below draws inside it.
        if (bordered) {
            int borderColor = (flags & 0x20) != 0 ? 76 : 61;
            ImageUtil.drawTile(g, 77);
            g.drawRect(x, y, w, totalH);
            ImageUtil.drawTile(g, borderColor);
            paintDivider(g, x + 1, y + 1, w - 1, totalH - 1, borderW - 1);
            x += borderW;
            y += borderW;
            w -= borderW << 1;
            totalH -= borderW << 1;
        }
        boolean hasScroll = shownRows != rowCount;
        int cx = x + 3;
        // When the cap hides rows, the content width gives up 10 pixels to make room for the
        // scroll bar.
        int cw = w - 6 + (hasScroll ? -9 : 1);
        int centerX = cx + (cw >> 1);

        ImageUtil.drawTile(g, 76);
        g.fillRect(x, y, w, totalH);
        ImageUtil.drawTile(g, 77);
        g.drawRect(x, y, w, totalH);

        // Title section with bottom separator
        if (hasTitle) {
            g.fillRect(x, y + titleH, w, 1);
            canvas.drawText(0, g, style[1], 0, x + 3, y + 3, w - 6, 17);
        }

        if (hasScroll) {
            paintScrollBar(g, x + w - getScrollBarWidth(), y + titleH + 2, totalH - titleH - 4, firstRow, shownRows, rowCount, false);
        }

        int rowY = y + titleH + 7;
        for (int si = 0; si < shownRows; si++) {
            int rowIdx = firstRow + si;
            int font = 1;
            short textId = -1;
            if (dynamicRows == null) {
                textId = style[5 + rowIdx];
            }
            // Rows with text 281 or 282 never get the selected look, even when selected.
            if (selectedRow == rowIdx && textId != 281 && textId != 282) {
                font = 0;
                int selectionY = rowY;
                if ((flags & 0x20) != 0) {
                    ImageUtil.drawTile(g, 1);
                    g.fillRect(cx, selectionY, cw, 13);
                } else if (sidePanel) {
                    ImageUtil.drawTile(g, 77);
                    g.fillRect(cx, selectionY, cw, 13);
                } else {
                    paintSeparatorRow(g, cx, selectionY, cw, 13);
                }
            }
            // Entry with a paired second part: both parts centred side by side
            int pairId = canvas.findPair(textId);
            if (pairId != -1) {
                int leftW = canvas.measureItem(textId, font) + canvas.getPadding(font);
                // Centres both pieces together: since + binds tighter than >>, the start is
                // centerX minus half of (left width + right width).
                int startX = centerX - (leftW + canvas.measureItem(pairId, font) >> 1);
                canvas.drawSlot(textId, font, startX, rowY, 20);
                canvas.drawSlot(pairId, font, startX + leftW, rowY, 20);
            } else if (textId != -1) {
                if (selectedRow == rowIdx) {
                    canvas.drawText(1, g, textId, font, cx, rowY, cw, 17);
                } else {
                    canvas.drawTextCell(g, textId, font, cx, rowY, cw, 17);
                }
            } else {
                // Reached only for dynamic rows, so dynamicRows must have an entry for every row
                // index shown.
                ImageRef label = dynamicRows[rowIdx];
                if (selectedRow == rowIdx) {
                    canvas.drawTextRef(1, g, label, font, cx, rowY, cw, 17);
                } else {
                    canvas.drawTextCellRef(g, label, font, cx, rowY, cw, 17);
                }
            }
            rowY += 13;
        }
    }

    // Three-band selection bar
    public static void paintSeparatorRow(Graphics g, int x, int y, int w, int h) {
        // The middle band is h - 3 tall, so the bottom pixel line is left unpainted.
        ImageUtil.drawTile(g, 62);
        g.fillRect(x, y, w, 1);
        ImageUtil.drawTile(g, 77);
        g.fillRect(x, y + 1, w, h - 3);
        ImageUtil.drawTile(g, 64);
        g.fillRect(x, y + h - 2, w, 1);
    }

    // Scroll bar: up/down arrows, track and thumb; optionally framed
    public final void paintScrollBar(Graphics g, int x, int y, int h, int first, int visible, int total, boolean framed) {
        // The 3-pixel shift is part of the column width that getScrollBarWidth reports.
        x += 3;
        int arrowH = ImageUtil.getPartHeight(608, 0);
        int arrowGap = 1;
        int scrollPad = 2;
        // Up arrow, a 1-pixel gap and 2 pixels of padding sit above the track, and the same below
        // it. Since + binds before <<, the track loses twice that sum: h 100 with 8-pixel arrows
        // leaves 78.
        int trackTop = y + arrowH + arrowGap + scrollPad;
        int trackLen = h - (arrowH + arrowGap + scrollPad << 1);
        int thumbLen;
        int thumbY;
        // When everything fits, the thumb fills the track; this also avoids dividing by zero when
        // total equals visible.
        if (visible >= total) {
            thumbY = trackTop;
            thumbLen = trackLen;
        } else {
            // The thumb is at least 18 pixels and moves in proportion: track 78, 20 items, 5
            // visible and first 6 give a thumb of 19 at 59 * 6 / 15 = 23 pixels down the track.
            thumbLen = Math.max(18, trackLen * visible / total);
            int thumbSlack = trackLen - thumbLen;
            thumbY = trackTop + thumbSlack * first / (total - visible);
        }
        // Each arrow uses part 1 while scrolling that way is still possible.
        int upState = first > 0 ? 1 : 0;
        int downState = first + visible < total ? 1 : 0;
        int upArrowY = y + 2;
        int downArrowY = y + h - 2 - arrowH;
        ImageUtil.drawPart(g, 608, upState, x, upArrowY);
        ImageUtil.drawPart(g, 607, downState, x, downArrowY);
        paintScrollSegment(g, x, trackTop, trackLen, 1);
        paintScrollSegment(g, x, thumbY, thumbLen, 2);
        // The frame lines end at the column's right edge, inside the width from getScrollBarWidth.
        if (framed) {
            ImageUtil.drawTile(g, 77);
            int barX = x - 2;
            int barW = ImageUtil.getPartWidth(611, 0) + 4;
            g.fillRect(barX, y, barW, 1);
            g.fillRect(barX, y + h - 1, barW, 1);
            g.fillRect(barX + barW, y, 1, h);
        }
    }

    /**
     * Draws a vertical bar of length total: top cap 610, bottom cap 609, and part 611 clipped
     * between them. offset picks the part, 1 for the track and 2 for the thumb.
     */
    private static void paintScrollSegment(Graphics g, int x, int y, int total, int offset) {
        int p = offset;
        int topH = ImageUtil.getPartHeight(610, p);
        int bottomH = ImageUtil.getPartHeight(609, p);
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setClip(clipX, y, clipW, total);
        ImageUtil.drawPart(g, 610, p, x, y);
        ImageUtil.drawPart(g, 609, p, x, y + total - bottomH);
        g.setClip(clipX, y + topH, clipW, total - (topH + bottomH));
        ImageUtil.drawPart(g, 611, p, x, y + topH);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Width of the scroll bar column including its margins
    public static int getScrollBarWidth() {
        // The 3-pixel shift, the bar part, and the frame's right-edge line at bar width + 5.
        return ImageUtil.getPartWidth(611, 0) + 5 + 1;
    }

    // Movement helper: moves current toward target with rate scaling
    public static int stepToward(int current, int target, int num, int denom) {
        if (current != target) {
            // denom is a shift count, so the rate is num / 2^denom: from 0 toward 100 with num 1
            // and denom 2 the step is 25.
            int step = (target - current) * num >> denom;
            // Only positive gaps can round to 0 here (3 * 1 >> 2 is 0), because >> rounds negative
            // values toward minus infinity. A zero step falls back to MathUtil.step of the gap.
            if (step == 0) {
                step = MathUtil.step(target - current);
            } else if (target - current > 0 && current + step > target
                || target - current < 0 && current + step < target) {
                // A step that would pass the target is cut so the value lands exactly on it.
                step = target - current;
            }
            current += step;
        }
        return current;
    }
}
