/*
 * Lays out and paints panel screens from layout arrays of (type, value) pairs that the canvas
 * supplies. It also keeps the list-scrolling, text-scrolling and menu state those screens need.
 * paintLayout measures a layout with a null Graphics, spreads the leftover height over the
 * stretchable elements, then paints. In both passes paintElement runs each element in order, and
 * each element hands the next one its position, width and the height it used. initLayout sets the
 * derived widths and creates the four ScrollBar animations that the press, update and button-area
 * code use, so it must run before those. Subclasses supply the per-screen behaviour through the
 * abstract methods.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class WidgetPanel implements Drawable, Keyable, Scrollable {

    /**
     * Scratch array for paintLayout, which uses index 0 for x, 1 for y, 2 for width, 3 for height
     * and 4 for the element value. Because the field is static, every panel shares it, and nested
     * layouts (type 29) reuse the same array.
     */
    private static final int[] layoutBuffer = new int[6];
    public final GameCanvas canvas;
    /**
     * Text-reference table. A layout value below -12 reads entry -13 - value, so -13 maps to entry
     * 0 and -23 to entry 10; anything past that range throws ArrayIndexOutOfBoundsException.
     */
    private final short[] slots = new short[11];
    /**
     * These four fields stay null until initLayout runs. Each track and arrow cycles between a
     * resting animation and a pressed animation.
     */
    public ScrollBar leftTrack;
    public ScrollBar rightTrack;
    public ScrollBar leftArrow;
    public ScrollBar rightArrow;
    /**
     * Filled in by setList; paintItems stops drawing rows at this count.
     */
    public int listSize;
    private int itemHeight;
    /**
     * First visible list row. paintScrollFrame moves it so that a selected row stays visible.
     */
    public int scrollOffset;
    /**
     * Stays -1 from setList until paintScrollFrame stores the number of rows that fit. While it is
     * -1, handleListKey ignores keys.
     */
    public int pageSize;
    /**
     * -1 means nothing is selected; in that case the up/down keys in handleListKey move
     * scrollOffset instead of the selection.
     */
    public int selectedIndex;
    /**
     * First wrapped text line shown in the title-bar box. setNarrowValue resets it, and key and
     * drag handling change it.
     */
    private int scrollPos;
    /**
     * Font height and the widths below are derived from the screen size in initLayout.
     */
    public int lineHeight;
    public int panelWidth;
    public int innerWidth;
    public int itemWidth;
    public int narrowWidth;
    public int rowHeight;
    /**
     * Scratch bounds (x, y, width, height) filled by SpriteSheet.getFrameBounds when
     * paintButtonArea draws corner images.
     */
    public final int[] imageBounds;
    /**
     * Number of font-1 lines that fit in three fifths of the screen height; it caps the title-bar
     * box and the text scrolling.
     */
    private int visibleRows;

    /**
     * Sizes, animations and list state are set up later, by initLayout and setList.
     */
    public WidgetPanel(GameCanvas canvas) {
        this.canvas = canvas;

        imageBounds = new int[4];
    }

    public abstract void open(int value);

    public abstract void start();

    public abstract void stop();

    public abstract void paint(Graphics g);

    public abstract void onKeys(int keys, int pressedKeys);

    public abstract void onTick(int value);

    /**
     * Paints the layout over the full width and the full height minus the bottom 34 pixels, which
     * other code here also keeps clear.
     */
    public final void paintArea(Graphics g, int layoutId) {
        paintSlot(g, layoutId, 0, 0, canvas.getWidth(), canvas.getHeight() - 34);
    }

    /**
     * Same as paintArea but starts at y, so the available height shrinks by y.
     */
    public final void paintAreaFrom(Graphics g, int layoutId, int y) {
        paintSlot(g, layoutId, 0, y, canvas.getWidth(), canvas.getHeight() - 34 - y);
    }

    /**
     * Example on a 240x320 screen: panelWidth 216, innerWidth 172, narrowWidth 192, and itemWidth
     * 183 minus getFrameInset. With 16-pixel font-1 lines, visibleRows is 192 / 16 = 12.
     */
    public final void initLayout() {
        lineHeight = canvas.getFontHeight(1);
        panelWidth = canvas.getWidth() * 9 / 10;
        innerWidth = panelWidth * 4 / 5;
        itemWidth = panelWidth * 17 / 20 - getFrameInset();
        narrowWidth = canvas.getWidth() * 4 / 5;
        // Integer division runs left to right: first 3/5 of the height, then divided by the line
        // height.
        visibleRows = canvas.getHeight() * 3 / 5 / canvas.getFontHeight(1);
        rowHeight = canvas.getFontHeight(1) + 2;

        leftTrack = new ScrollBar();
        rightTrack = new ScrollBar();

        leftArrow = new ScrollBar();
        rightArrow = new ScrollBar();

        // Resting animations. The press methods switch to the neighbouring ids, and the update
        // methods switch back once a pressed animation stops running.
        leftTrack.setAnimation(576, 4);
        rightTrack.setAnimation(578, 4);

        leftArrow.setAnimation(569, 4);
        rightArrow.setAnimation(571, 4);
    }

    /**
     * Starts the pressed animation on the left track; updateTracks restores the resting one when
     * it finishes.
     */
    public final void pressLeftTrack() {
        leftTrack.setAnimation(577, 16);
    }

    public final void pressRightTrack() {
        rightTrack.setAnimation(579, 16);
    }

    /**
     * Advances both track animations by elapsed. Call it every tick after a press, or the pressed
     * animation never returns to the resting id.
     */
    public final void updateTracks(int elapsed) {
        leftTrack.update(elapsed);
        rightTrack.update(elapsed);
        // The restored resting animation uses 20 as its second argument, not the 4 set in
        // initLayout.
        if (!leftTrack.isRunning()) {
            leftTrack.setAnimation(576, 20);
        }

        if (!rightTrack.isRunning()) {
            rightTrack.setAnimation(578, 20);
        }
    }

    /**
     * Pressed counterpart of the resting arrow animation 569; updateArrows switches back to it.
     */
    public final void pressLeftArrow() {
        leftArrow.setAnimation(568, 16);
    }

    public final void pressRightArrow() {
        rightArrow.setAnimation(570, 16);
    }

    /**
     * Same cycle as updateTracks, applied to the arrows drawn in type-2 button areas.
     */
    public final void updateArrows(int elapsed) {
        leftArrow.update(elapsed);
        rightArrow.update(elapsed);
        if (!leftArrow.isRunning()) {
            leftArrow.setAnimation(569, 20);
        }

        if (!rightArrow.isRunning()) {
            rightArrow.setAnimation(571, 20);
        }
    }

    /**
     * The cast to short truncates values outside the short range. index must be 0 to 10.
     */
    public final void setSlot(int index, int value) {
        slots[index] = (short) value;
    }

    /**
     * Resolves layoutId through the canvas and paints that layout into the given rectangle.
     */
    public final void paintSlot(Graphics g, int layoutId, int x, int y, int width, int height) {
        paintLayout(g, getElement(layoutId), x, y, width, height);
    }

    /**
     * The first pass leaves the summed fixed height in vars[3]. The second pass then either fills
     * the rectangle or centres the content vertically.
     */
    public final void paintLayout(Graphics g, short[] layout, int x, int y, int width, int height) {
        int[] vars = layoutBuffer;
        vars[0] = x;
        vars[1] = y;
        vars[2] = width;
        vars[3] = 0;
        // first pass only measures the fixed height of the layout
        measureAndPaint(null, layout, vars);
        // Measuring moved vars[0] and vars[2] through the elements' insets, so they are restored
        // before painting.
        vars[0] = x;
        vars[2] = width;
        int contentHeight = vars[3];
        // When any element has a weight, the layout is pinned to the top and the height left over
        // after the fixed parts is handed out by weight. Otherwise nothing can grow, so the
        // content keeps its measured height.
        if (measureTotal(layout) != 0) {
            vars[1] = y;
            vars[3] = height - contentHeight;
        } else {
            // Centres the content. Example: height 200 and content 80 give a top offset of (200 -
            // 80) >> 1 = 60.
            vars[1] = y + (height - contentHeight >> 1);
            vars[3] = contentHeight;
        }

        measureAndPaint(g, layout, vars);
    }

    // vars holds x, y, width, height and the element value; a null Graphics only measures
    private void measureAndPaint(Graphics g, short[] layout, int[] vars) {
        int x = vars[0];
        int y = vars[1];
        int width = vars[2];
        int spare = vars[3];
        int fixedHeight = 0;
        int totalWeight = 0;

        // Measuring pass. Each element is run with a null Graphics, and vars carries its x, y and
        // width on to the next element, so insets from frames and padding apply to every element
        // after them. Weights and reported heights are summed separately.
        for (int i = 0; i < layout.length; i += 2) {
            short type = layout[i];
            short value = layout[i + 1];
            vars[4] = value;
            paintElement(null, type, vars);
            int elementHeight = vars[3];
            totalWeight += measureElement(type, value);
            fixedHeight += elementHeight;
        }

        // Painting happens only on the second call, when a Graphics is supplied; the first call
        // only fills vars[3].
        if (g != null) {
            int lastHeight = spare;
            // With weighted elements, lastHeight becomes the full height (leftover plus fixed).
            // Without them, spare already holds the content height.
            if (totalWeight > 0) {
                lastHeight += fixedHeight;
            }

            // Resets the position, because the measuring loop advanced vars through every element.
            vars[0] = x;
            vars[1] = y;
            vars[2] = width;
            int used = 0;

            for (int i = 0; i < layout.length; i += 2) {
                short type = layout[i];
                short value = layout[i + 1];
                vars[4] = value;
                int weight;
                // A weighted element gets its share of the leftover. Example: spare 100 with
                // weights 1 and 3 gives 25 and 75; remainders from integer division are dropped.
                if ((weight = measureElement(type, value)) != 0) {
                    vars[3] = spare * weight / totalWeight;
                    paintElement(g, type, vars);
                } else {
                    // An element without weight is offered everything from its position to the
                    // bottom, and it reports back in vars[3] how much it actually used.
                    vars[3] = lastHeight - used;
                    paintElement(g, type, vars);
                }

                // vars[3] now holds the height that paintElement reported, not the height it was
                // offered.
                used += vars[3];
            }
        }

        // Returns the fixed height when measuring and the whole painted height (leftover plus
        // fixed) when painting; nested type-29 elements read this value.
        if (g == null) {
            vars[3] = fixedHeight;
            return;
        }
        vars[3] = spare + fixedHeight;
    }

    /**
     * Sums the weights of every pair; a nonzero result means the layout has something that
     * stretches.
     */
    private int measureTotal(short[] layout) {
        int total = 0;
        for (int i = 0; i < layout.length; i += 2) {
            total += measureElement(layout[i], layout[i + 1]);
        }
        return total;
    }

    // weight of an element that stretches to fill the remaining height
    private int measureElement(int type, int value) {
        int flag = 0;
        // Type 22 weighs its own value; type 27 weighs 1; type 29 weighs the total of the nested
        // layout, found by recursing through measureTotal. Every other type weighs 0.
        if (type == 22) {
            return value;
        }
        if (type == 27) {
            flag = 1;
        } else if (type == 29) {
            flag = measureTotal(getElement(value));
        }
        return flag;
    }

    /**
     * Input is the box in vars[0..3] and the value in vars[4]. Output is the next element's x, y
     * and width plus the height used in vars[3]. With a null Graphics, each case only computes
     * sizes.
     */
    private void paintElement(Graphics g, int type, int[] vars) {
        GameCanvas canvas = this.canvas;
        int x = vars[0];
        int y = vars[1];
        int width = vars[2];
        int height = vars[3];
        int value = vars[4];
        int used = 0;

        // Cases that change x, y or width without restoring them act as a frame: the change
        // applies to every later element in the same layout.
        switch (type) {
            // A one-pixel black outline; it uses no height and does not move the position.
            case 0:
                if (g != null) {
                    g.setColor(0);
                    g.drawRect(x, y, width, height);
                }
                break;
            // Button-area frame with a header strip. The insets after the switch place the
            // following elements inside it.
            case 1:
            case 2:
            case 3:
            case 4:
                // Type 4 ignores the given width, uses panelWidth, and centres the frame on the
                // screen.
                if (type == 4) {
                    width = panelWidth;
                    x = this.canvas.getWidth() - width >> 1;
                }

                if (g != null) {
                    paintButtonArea(g, x, y, width, height, value, type);
                }

                // The next element starts 22 pixels down and 5 pixels in from each side. The
                // reported 27 counts those 22 pixels plus 5 that are not added to y.
                x += 5;
                y += 22;
                width -= 10;
                used = 27;
                break;
            // A six-pixel border with no inset and no height, so the following elements overlap
            // it.
            case 5:
                if (g != null) {
                    fillFrame(g, x, y, width, height);
                }
                break;
            // Dark frame with an 8-pixel inset on every side; the 16 it reports covers the top and
            // bottom insets.
            case 6:
                if (g != null) {
                    paintDarkFrame(g, x, y, width, height);
                }

                // These insets apply even when only measuring, so the measured and painted
                // positions agree.
                x += 8;
                y += 8;
                width -= 16;
                used = 16;
                break;
            // Highlight frame with a 4-pixel inset; it reports 8.
            case 7:
                if (g != null) {
                    paintHighlightFrame(g, x, y, width, height);
                }

                x += 4;
                y += 4;
                width -= 8;
                used = 8;
                break;
            // Single-line text looked up through findImage. Nothing is drawn when the lookup gives
            // null. The element uses no height and does not move y, so a following element sets
            // the spacing.
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                Sprite text;
                if (g != null && (text = findImage(value)) != null) {
                    int textX = x;
                    int textY = y + 1;
                    int anchor = 20;
                    // Types 9 and 12 keep anchor 20 (TOP|LEFT) at the left edge, 10 and 13 use 24
                    // (TOP|RIGHT) at the right edge, and 11 and 14 use 17 (TOP|HCENTER) at the
                    // centre.
                    if (type != 10 && type != 13) {
                        if (type == 11 || type == 14) {
                            textX += width >> 1;
                            anchor = 17;
                        }
                    } else {
                        textX += width;
                        anchor = 24;
                    }

                    // Types 9 to 11 draw in font 1 and types 12 to 14 in font 0.
                    canvas.drawText(text, type != 12 && type != 13 && type != 14 ? 1 : 0, textX, textY, anchor);
                }
                break;
            }
            // Empty row of rowHeight pixels.
            case 15:
                used = rowHeight;
                y += used;
                break;
            // Wrapped text block. Its height is the larger of value and the canvas line count,
            // times lineHeight; for example value 3 with 5 lines of 16 pixels gives 80.
            case 16:
            case 17:
                used = Math.max(value, canvas.getTextLineCount()) * lineHeight;
                if (g != null) {
                    // When painting, type 17 takes the whole offered height and centres the text
                    // in it instead of using the line-based height.
                    if (type == 17) {
                        used = height;
                    }

                    canvas.drawWrappedText(1, x + (width >> 1), y + (used >> 1), 3);
                }

                y += used;
                break;
            // One-pixel rule in colour value, starting one pixel in from the left and ending two
            // short of the right edge.
            case 18:
                used = 1;
                if (g != null) {
                    int lineX = x + 1;
                    int lineWidth = width - 3;
                    SpriteSheet.setColor(g, value);
                    g.fillRect(lineX, y, lineWidth, 1);
                }

                y++;
                break;
            // Full-screen-width band. It resets x to 0 and width to the screen width for the
            // elements that follow, and moves y down past a 3-pixel top stripe.
            case 19: {
                int screenWidth = canvas.getWidth();
                int top = y + 3;
                // The fill runs down to 34 + 3 pixels above the screen bottom, whatever height was
                // offered.
                int fillHeight = canvas.getHeight() - 34 - 3 - top;
                if (g != null) {
                    SpriteSheet.setColor(g, 77);
                    g.fillRect(0, y, screenWidth, 3);
                    SpriteSheet.setColor(g, 76);
                    g.fillRect(0, top, screenWidth, fillHeight);
                    y = top;
                    used = height - fillHeight;
                } else {
                    used = height;
                    y = top;
                }
                x = 0;
                width = screenWidth;
                break;
            }
            // Highlighted bar spanning the screen with two arrow frames at the right end. It
            // reports no height, so the next element draws over the same row.
            case 20:
                if (g != null) {
                    int barHeight = rowHeight + 2;
                    int screenWidth = canvas.getWidth();
                    int barY = y - 2;
                    SpriteSheet.setColor(g, 77);
                    g.fillRect(0, barY, screenWidth, 1);
                    g.fillRect(0, barY + barHeight - 1, canvas.getWidth(), 1);
                    SpriteSheet.setColor(g, 1);
                    g.fillRect(0, barY + 1, screenWidth, barHeight - 2);
                    // The two arrow frames sit at 25 pixels and 0 pixels to the left of the box's
                    // right edge, each shifted right by 3.
                    int leftArrowX = x + width - 25 + 3;
                    int rightArrowX = x + width + 3;
                    SpriteSheet.drawFrame(g, 678, 0, leftArrowX, y);
                    SpriteSheet.drawFrame(g, 677, 0, rightArrowX, y);
                }
                break;
            // Centred text button 4/5 of the width wide and rowHeight + 8 pixels tall; that height
            // is used whether or not it paints.
            case 21: {
                int buttonHeight = rowHeight + 8;
                if (g != null) {
                    int buttonWidth = width * 4 / 5;
                    int buttonX = x + (width - buttonWidth >> 1);
                    paintDarkFrame(g, buttonX, y, buttonWidth, buttonHeight);
                    canvas.drawText(findImage(value), 0, buttonX + (buttonWidth >> 1), y + (buttonHeight >> 1) + 2, 3);
                }
                used = buttonHeight;
                y += used;
                break;
            }
            // Stretchable spacer. It takes height only when painting, so it adds no fixed height,
            // and its weight comes from measureElement.
            case 22:
                if (g != null) {
                    used = height;
                    y += used;
                }
                break;
            // Padding of value on all four sides. y moves by value but 2 × value is reported, so
            // the bottom padding is counted too.
            case 23:
                x += value;
                width -= value << 1;
                y += value;
                used = value << 1;
                break;
            // Horizontal padding only; it reports no height.
            case 24:
                x += value;
                width -= value << 1;
                break;
            // Vertical padding: y moves by value and 2 × value is reported.
            case 25:
                y += value;
                used = value << 1;
                break;
            // Plain vertical gap of value pixels.
            case 26:
                used = value;
                y += used;
                break;
            // Scroll list box with weight 1. Like type 22, it claims its height only when
            // painting.
            case 27:
                if (g != null) {
                    paintScrollFrame(g, x, y, width, height, value);
                    used = height;
                    y += used;
                }
                break;
            // The title bar writes its own height into vars[3], including when measuring.
            case 28:
                paintTitleBar(g, vars);
                used = vars[3];
                y += used;
                break;
            // Nested layout painted into the same vars. The local x and width are written back
            // afterwards, so insets inside the nested layout do not carry over to its siblings.
            case 29:
                measureAndPaint(g, getElement(value), vars);
                used = vars[3];
                y += used;
                break;
            // This case and the ItemRenderer and ExtendedRenderer cases below cast this. A layout
            // may use them only on panels of that type; anywhere else they throw
            // ClassCastException.
            case 30:
                used = ((ItemRenderer) this).paintDetails(g, x, y, width);
                y += used;
                break;
            // The three option-list variants share one painter. Their height is fixed, and
            // measuring returns it without drawing.
            case 31:
            case 33:
            case 36:
                used = paintOptionList(g, x, y, width, type);
                y += used;
                break;
            case 32:
                used = ((ExtendedRenderer) this).paintStatusPanel(g, x, y, width);
                y += used;
                break;
            case 34:
                used = ((ExtendedRenderer) this).paintValuePanel(g, x, y, width, value);
                y += used;
                break;
            case 35:
                used = ((ExtendedRenderer) this).paintInfoPanel(g, x, y, width);
                y += used;
                break;
            // Returns early, so vars keeps whatever the custom element wrote instead of the values
            // below.
            case 37:
                ((ExtendedRenderer) this).paintCustomElement(g, vars);
                return;
            case 38:
                used = ((ExtendedRenderer) this).paintExtraPanel(g, x, y, width);
                y += used;
                break;
            default:
                break;
        }

        // Hands the updated box and the used height on to the next element.
        vars[0] = x;
        vars[1] = y;
        vars[2] = width;
        vars[3] = used;
    }

    /**
     * Paints a header strip from three frames of image 601 (left cap, clipped middle, right cap).
     * Types other than 4 add black sides and a filled body. title is the text reference drawn
     * centred in the header; -1 draws none.
     */
    public final void paintButtonArea(Graphics g, int x, int y, int width, int height, int title, int type) {
        GameCanvas canvas = this.canvas;
        // Type 4 sits on a recessed frame and draws only the header over it.
        if (type == 4) {
            paintRecessedFrame(g, x, y, width, height);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The corner width taken from frame 0 decides where the right cap goes and how wide the
        // middle frame is clipped.
        int cornerWidth = SpriteSheet.getFrameWidth(601, 0);
        int headerHeight = SpriteSheet.getFrameHeight(601, 0);
        SpriteSheet.drawFrame(g, 601, 0, x, y);
        SpriteSheet.drawFrame(g, 601, 2, x + width - cornerWidth, y);
        g.setClip(x + cornerWidth, clipY, width - (cornerWidth << 1), clipHeight);
        SpriteSheet.drawFrame(g, 601, 1, x + cornerWidth, y);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Sides and bottom are one-pixel black lines below the header; the body is filled inside
        // them.
        if (type != 4) {
            SpriteSheet.setColor(g, 0);
            g.fillRect(x, y + headerHeight, 1, height - headerHeight);
            g.fillRect(x + width - 1, y + headerHeight, 1, height - headerHeight);
            g.fillRect(x, y + height - 1, width, 1);
            SpriteSheet.setColor(g, 76);
            g.fillRect(x + 1, y + headerHeight, width - 2, height - headerHeight - 1);
        }

        // Text reference 36 is skipped as well as -1.
        if (title != -1) {
            int titleX = x + (width >> 1);
            int titleY = y + 5;
            if (title != 36) {
                canvas.drawText(findImage(title), 0, titleX, titleY, 17);
            }
        }

        // Type 2 draws the left and right arrow animations and registers touch areas 1 and 2
        // around them, each padded by 5 pixels.
        if (type == 2) {
            int arrowY = y + 3;
            int leftX = x + 4;
            int rightX = x + width - 4;
            leftArrow.paint(g, leftX, arrowY);
            rightArrow.paint(g, rightX, arrowY);
            GameCanvas.setTouchArea(1, leftX - 5, arrowY - 5, SpriteSheet.getFrameWidth(569, 0) + 10, SpriteSheet.getFrameHeight(569, 0) + 10);
            GameCanvas.setTouchArea(2, rightX - 15, arrowY - 5, SpriteSheet.getFrameWidth(571, 0) + 10, SpriteSheet.getFrameHeight(571, 0) + 10);
        }

        // Type 3 needs title to be a slot reference (-13 or lower); otherwise getSlot indexes
        // outside the table. Four slot values each select a corner image, which is drawn at both
        // ends clipped to its own frame bounds.
        if (type == 3) {
            int slotValue = getSlot(title);
            int cornerImage = -1;
            if (slotValue == 216) {
                cornerImage = 684;
            } else if (slotValue == 212) {
                cornerImage = 686;
            } else if (slotValue == 215) {
                cornerImage = 685;
            } else if (slotValue == 211) {
                cornerImage = 687;
            }

            if (cornerImage != -1) {
                int[] bounds = imageBounds;
                SpriteSheet.getFrameBounds(bounds, cornerImage, 0, 0);
                g.setClip(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
                SpriteSheet.drawFrame(g, cornerImage, 0, x, y);
                g.setClip(x + width - bounds[2] + bounds[0], y + bounds[1], bounds[2], bounds[3]);
                SpriteSheet.drawFrame(g, cornerImage, 0, x + width - bounds[2], y);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }

    }

    /**
     * Draws a six-pixel border in colour 77 and leaves the inside untouched; the side bars cover
     * only the height between the top and bottom bars.
     */
    public static void fillFrame(Graphics g, int x, int y, int width, int height) {
        SpriteSheet.setColor(g, 77);
        g.fillRect(x, y, width, 6);
        g.fillRect(x, y + height - 6, width, 6);
        g.fillRect(x, y + 6, 6, height - 12);
        g.fillRect(x + width - 6, y + 6, 6, height - 12);
    }

    // nine-part frame: corners and edges from the image frames, inner area filled with a color
    public static void paintFrameWithCorners(Graphics g, int x, int y, int width, int height, int image, int fillColor) {
        // The frame layout follows from where each frame is drawn: 0 top-left, 1 top edge, 2
        // top-right, 3 right edge, 4 bottom-right, 5 bottom edge, 6 bottom-left, 7 left edge.
        // Edges are drawn once and clipped, not repeated.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int cornerWidth = SpriteSheet.getFrameWidth(image, 0);
        int cornerHeight = SpriteSheet.getFrameHeight(image, 0);
        int innerX = x + cornerWidth;
        int rightX = x + width - cornerWidth;
        int innerWidth = width - (cornerWidth << 1);
        int innerY = y + cornerHeight;
        int bottomY = y + height - cornerHeight;
        int innerHeight = height - (cornerHeight << 1);
        SpriteSheet.drawFrame(g, image, 0, x, y);
        SpriteSheet.drawFrame(g, image, 2, rightX, y);
        SpriteSheet.drawFrame(g, image, 6, x, bottomY);
        SpriteSheet.drawFrame(g, image, 4, rightX, bottomY);
        // Limits the side edges to the height between the corners.
        g.setClip(clipX, innerY, clipWidth, innerHeight);
        SpriteSheet.drawFrame(g, image, 7, x, innerY);
        SpriteSheet.drawFrame(g, image, 3, rightX, innerY);
        // Limits the top and bottom edges to the width between the corners, then restores the
        // caller's clip.
        g.setClip(innerX, clipY, innerWidth, clipHeight);
        SpriteSheet.drawFrame(g, image, 1, innerX, y);
        SpriteSheet.drawFrame(g, image, 5, innerX, bottomY);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // A fillColor of -1 leaves the inside unpainted.
        if (fillColor != -1) {
            SpriteSheet.setColor(g, fillColor);
            g.fillRect(innerX, innerY, innerWidth, innerHeight);
        }

    }

    /**
     * Fixed pairs of frame image and fill colour for the styles used around this class.
     */
    public final void paintDarkFrame(Graphics g, int x, int y, int width, int height) {
        paintFrameWithCorners(g, x, y, width, height, 595, 1);
    }

    public final void paintLightFrame(Graphics g, int x, int y, int width, int height) {
        paintFrameWithCorners(g, x, y, width, height, 599, 81);
    }

    /**
     * Looks up the label text by id and paints it as a button.
     */
    public final void paintIconAt(Graphics g, int x, int y, int width, int height, boolean selected, int textId) {
        paintButton(g, x, y, width, height, selected, canvas.getText(textId));
    }

    /**
     * A selected button draws one pixel larger on every side with its own frame image and uses
     * font 0; an unselected one uses font 1.
     */
    public final void paintButton(Graphics g, int x, int y, int width, int height, boolean selected, Sprite label) {
        int font;
        if (selected) {
            font = 0;
            paintFrameWithCorners(g, x - 1, y - 1, width + 2, height + 2, 597, 94);
        } else {
            font = 1;
            paintFrameWithCorners(g, x, y, width, height, 598, 90);
        }

        canvas.drawText(label, font, x + (width >> 1), y + (height >> 1) + 2, 3);
    }

    public final void paintRecessedFrame(Graphics g, int x, int y, int width, int height) {
        paintFrameWithCorners(g, x, y, width, height, 596, 76);
    }

    /**
     * Outline in color, drawn one pixel short because drawRect covers width + 1 pixels. Next comes
     * a one-pixel light edge along the top and left, then the body fill.
     */
    public static void paintBorder(Graphics g, int x, int y, int width, int height, int color) {
        SpriteSheet.setColor(g, color);
        g.drawRect(x, y, width - 1, height - 1);
        SpriteSheet.setColor(g, 73);
        g.fillRect(x + 1, y + 1, width - 2, 1);
        g.fillRect(x + 1, y + 2, 1, height - 3);
        SpriteSheet.setColor(g, 74);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
    }

    public final void paintHighlightFrame(Graphics g, int x, int y, int width, int height) {
        paintBorder(g, x, y, width, height, 77);
    }

    public final void paintPlainFrame(Graphics g, int x, int y, int width, int height) {
        paintBorder(g, x, y, width, height, 0);
    }

    /**
     * Box height is the font height times the line count clamped to between 5 and visibleRows,
     * plus 16 for the 8-pixel padding. Example: 16-pixel lines, 3 lines, visibleRows 12 give 16 ×
     * 5 + 16 = 96.
     */
    public final void paintTitleBar(Graphics g, int[] vars) {
        GameCanvas canvas = this.canvas;
        // Math.max is applied last, so the box is at least 5 lines tall even when visibleRows is
        // smaller.
        int boxHeight = canvas.getFontHeight(1) * Math.max(5, Math.min(canvas.getTextLineCount(), visibleRows)) + 16;
        vars[3] = boxHeight;
        if (g == null) {
            return;
        }
        int boxX = vars[0];
        int boxWidth = vars[2] - getFrameInset();
        int boxY = vars[1];
        paintDarkFrame(g, boxX, boxY, boxWidth, boxHeight);
        canvas.drawTextLines(1, boxX + 8, boxY + 8, 20, scrollPos, visibleRows);
        paintScrollBar(g, boxX + boxWidth, boxY, boxHeight, scrollPos, visibleRows, canvas.getTextLineCount(), true);
    }

    /**
     * The frame starts at y -3 so its top border sits above the screen. The label is height - 6
     * tall and the frame is label + 9 tall. Example: height 25 gives label 19, frame 28, and a
     * return of 25, the visible part.
     */
    public final int paintHeaderBar(Graphics g, int x, int width, int height, int textId) {
        GameCanvas canvas = this.canvas;
        int labelHeight = height - 3 - 3;
        int frameHeight = 6 + labelHeight + 3;
        paintRecessedFrame(g, x, -3, width, frameHeight);
        int labelWidth = width - 6;
        int labelX = x + (width - labelWidth >> 1);
        paintLightFrame(g, labelX, 3, labelWidth, labelHeight);
        canvas.drawText(textId, 0, labelX + (labelWidth >> 1), 3 + (labelHeight >> 1) + 2, 3);
        return frameHeight - 3;
    }

    /**
     * Always returns 25, as the trace in paintHeaderBar shows.
     */
    public final int paintSmallHeader(Graphics g, int x, int width, int textId) {
        return paintHeaderBar(g, x, width, 25, textId);
    }

    /**
     * Fixed-size two-line header. The returned 44 is the 47-pixel frame minus the 3 pixels above
     * the screen.
     */
    public final int paintTallHeader(Graphics g, int x, int width, int titleId, int subtitleId) {
        GameCanvas canvas = this.canvas;
        paintRecessedFrame(g, x, -3, width, 47);
        int labelWidth = width - 6;
        int labelX = x + (width - labelWidth >> 1);
        paintLightFrame(g, labelX, 3, labelWidth, 19);
        canvas.drawText(titleId, 0, labelX + (labelWidth >> 1), 14, 3);
        paintDarkFrame(g, labelX, 25, labelWidth, 16);

        if (subtitleId != -1) {
            canvas.drawText(subtitleId, 1, labelX + (labelWidth >> 1), 34, 3);
        }

        return 44;
    }

    /**
     * Draws entry 0 unselected and untinted.
     */
    public final void paintIconCell(Graphics g, int x, int y) {
        paintSmallIcon(g, x, y, 0, false, 0);
    }

    /**
     * Property 0 of the entry chooses between two image pairs, selected chooses within the pair,
     * and property 2 gives the frame.
     */
    public final void paintSmallIcon(Graphics g, int x, int y, int index, boolean selected, int tint) {
        DataModel model = canvas.dataModel;
        int image;
        int frame;
        if (model.getProperty(index, 0) == 0) {
            image = selected ? 613 : 612;
        } else {
            image = selected ? 611 : 610;
        }

        frame = model.getProperty(index, 2);
        // The tint is reset to 0 afterwards so later drawing is untinted.
        SpriteSheet.setTint(tint);
        SpriteSheet.drawFrame(g, image, frame, x, y);
        SpriteSheet.setTint(0);
    }

    /**
     * Paints a border of the given thickness in the current colour; the side pieces fill only the
     * height between the top and bottom pieces.
     */
    public static void fillBorder(Graphics g, int x, int y, int width, int height, int thickness) {
        int sideHeight = height - thickness - thickness;
        g.fillRect(x, y, width, thickness);
        g.fillRect(x, y + height - thickness, width, thickness);
        g.fillRect(x, y + thickness, thickness, sideHeight);
        g.fillRect(x + width - thickness, y + thickness, thickness, sideHeight);
    }

    // indices below -12 refer to the slot table
    public final Sprite findImage(int index) {
        // Values from -12 up go straight to canvas.getText. Lower values go through the slot
        // table, where a stored 27 yields null, which the text cases treat as nothing to draw.
        // Example: paintCounts stores -9 in entry 1, so reference -14 resolves to the text saved
        // under -9.
        GameCanvas canvas = this.canvas;
        if (index >= -12) {
            return canvas.getText(index);
        } else {
            int slotValue;
            return (slotValue = getSlot(index)) == 27 ? null : canvas.getText(slotValue);
        }
    }

    /**
     * Maps -13 to entry 0 and -23 to entry 10.
     */
    private int getSlot(int index) {
        return slots[-13 - index];
    }

    public final short[] getElement(int index) {
        return canvas.getLayout(index);
    }

    /**
     * Resets the view to the top and marks pageSize unknown. Keys are ignored until
     * paintScrollFrame has painted the list once.
     */
    public final void setList(int listSize, int itemHeight, int selectedIndex) {
        this.listSize = listSize;
        this.itemHeight = itemHeight;
        scrollOffset = 0;
        pageSize = -1;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Without a selection, one step scrolls the view, clamped to 0..listSize - pageSize. With a
     * selection, one step moves it, clamped to 0..listSize - 1. Returns true only if the selection
     * changed, so plain scrolling reports false.
     */
    public final boolean handleListKey(int keys, int pressedKeys) {
        if (pageSize == -1) {
            return false;
        } else {
            int previous = selectedIndex;
            int target;
            if (selectedIndex == -1) {
                target = scrollOffset;
            } else {
                target = selectedIndex;
            }

            if (handleKey(keys, pressedKeys, 16640, 0)) {
                ++target;
            } else if (handleKey(keys, pressedKeys, 8196, 0)) {
                --target;
            }

            // Math.max applies last, so a list shorter than a page keeps scrollOffset at 0 instead
            // of going negative.
            if (selectedIndex == -1) {
                scrollOffset = Math.max(0, Math.min(target, listSize - pageSize));
            } else {
                selectedIndex = Math.max(0, Math.min(target, listSize - 1));
            }

            // A step at either end is clamped back, so it returns false.
            return previous != selectedIndex;
        }
    }

    // row touch areas are registered with ids starting at 8
    public final boolean selectRow(int touchId) {
        // Touch ids 8 to 37 are rows counted from scrollOffset; paintMenuWithIcons registers 8 +
        // i. Example: scrollOffset 4 and touchId 10 select row 6, unless 6 is at or past listSize.
        if (touchId >= 8 && touchId < 38) {
            if (scrollOffset + touchId - 8 >= listSize) {
                return false;
            } else {
                int previous = selectedIndex;
                selectedIndex = scrollOffset + touchId - 8;
                return previous != selectedIndex;
            }
        } else {
            return false;
        }
    }

    /**
     * Every 35 pixels of drag since the anchor counts as a step, but each call moves the view by
     * at most one row. The selection is kept inside the visible page.
     */
    public final void updateDragScroll() {
        int steps;
        // A positive step (the drag point is above the anchor) scrolls back. Before that, a
        // selection below the second-to-last visible row is pulled up so it lands on the last row
        // after the shift.
        if ((steps = (GameCanvas.dragAnchorY - GameCanvas.dragY) / 35) > 0 && scrollOffset > 0) {
            if (selectedIndex > scrollOffset + pageSize - 2) {
                selectedIndex = scrollOffset + pageSize - 2;
            }

            --scrollOffset;
        }

        // Scrolling forward pushes the selection down when it would fall above the new top row.
        if (steps < 0 && scrollOffset + pageSize < listSize) {
            ++scrollOffset;
            if (selectedIndex < scrollOffset) {
                ++selectedIndex;
            }
        }

        // Moving the anchor means another 35 pixels of drag are needed for the next row; integer
        // division makes anything under 35 zero.
        if (steps != 0) {
            GameCanvas.dragAnchorY = GameCanvas.dragY;
        }

    }

    /**
     * The first visible row gets trimmed top corners, and a row reaching bottom is cut to fit with
     * trimmed bottom corners; the other rows leave a one-pixel gap at the top.
     */
    public final void paintListRow(Graphics g, int x, int y, int width, int height, int bottom, int color, int rowIndex) {
        if (rowIndex == scrollOffset) {
            paintRowTop(g, x, y, width, height, color);
            return;
        }
        if (y + height >= bottom) {
            paintRowBottom(g, x, y, width, bottom - y, color);
            return;
        }
        paintRowMiddle(g, x, y, width, height, color);
    }

    private static void paintRowMiddle(Graphics g, int x, int y, int width, int height, int color) {
        SpriteSheet.setColor(g, color);
        g.fillRect(x, y + 1, width, height - 1);
    }

    /**
     * The top line is one pixel shorter at each end, which rounds the corners.
     */
    private static void paintRowTop(Graphics g, int x, int y, int width, int height, int color) {
        SpriteSheet.setColor(g, color);
        g.fillRect(x + 1, y, width - 2, 1);
        g.fillRect(x, y + 1, width, height - 1);
    }

    /**
     * Mirror of paintRowTop at the bottom edge.
     */
    private static void paintRowBottom(Graphics g, int x, int y, int width, int height, int color) {
        SpriteSheet.setColor(g, color);
        g.fillRect(x, y + 1, width, height - 1 - 1);
        g.fillRect(x + 1, y + height - 1, width - 2, 1);
    }

    /**
     * Builds two texts, each a label, a count, a separator text and the slot total. They are saved
     * under -9 and -8, and slots 1 and 2 point at them so that layout references -14 and -15 show
     * them. The texts must be stored before paintArea runs.
     */
    public final void paintCounts(Graphics g, int layoutId) {
        GameCanvas canvas = this.canvas;
        int slotCount = canvas.dataModel.getSlotCount();
        Sprite secondaryText = canvas.beginText();
        canvas.appendText(558);
        canvas.appendNumber(canvas.getSecondaryCount());
        canvas.appendText(30);
        canvas.appendNumber(slotCount);
        canvas.putText(-9, secondaryText);
        // Slot 1 holds -9, which findImage passes straight to canvas.getText because it is above
        // -12.
        setSlot(1, -9);
        Sprite primaryText = canvas.beginText();
        canvas.appendText(557);
        canvas.appendNumber(canvas.getPrimaryCount());
        canvas.appendText(30);
        canvas.appendNumber(slotCount);
        canvas.putText(-8, primaryText);
        setSlot(2, -8);
        paintArea(g, layoutId);
    }

    /**
     * Uses one row per slot with 27-pixel rows, matching the row pitch in paintItems, and starts
     * with nothing selected.
     */
    public final void resetList() {
        setList(canvas.dataModel.getSlotCount(), 27, -1);
    }

    /**
     * Walks the slots in order and returns the first that matches. An empty slot matches when
     * index is at least the primary count. A filled primary slot matches when its ordinal among
     * primaries equals index. A filled secondary slot matches when index is at least the secondary
     * count and its ordinal equals index minus that count. Returns -1 when nothing matches.
     */
    private int findRowForIndex(int index) {
        GameCanvas canvas = this.canvas;
        int slotCount = canvas.dataModel.getSlotCount();
        int primaryCount = canvas.getPrimaryCount();
        int secondaryCount = canvas.getSecondaryCount();
        int primarySeen = 0;
        int secondarySeen = 0;

        for (int slot = 0; slot < slotCount; ++slot) {
            if (!canvas.isSlotFilled(slot) && index >= primaryCount) {
                return slot;
            }

            if (canvas.isSlotFilled(slot)) {
                if (canvas.isSlotPrimary(slot)) {
                    if (primarySeen == index) {
                        return slot;
                    }

                    ++primarySeen;
                } else {
                    if (secondarySeen == index - secondaryCount && index >= secondaryCount) {
                        return slot;
                    }

                    ++secondarySeen;
                }
            }
        }

        return -1;
    }

    /**
     * Draws rows 27 pixels apart from scrollOffset until it reaches the bottom of the area or
     * listSize. Each row has an icon, a vertical divider and scrolling name text, and a separator
     * below it.
     */
    private void paintItems(Graphics g, int x, int y, int width, int height, int style) {
        GameCanvas canvas = this.canvas;
        DataModel model = canvas.dataModel;
        int iconX = x + 3;
        int iconHeight = SpriteSheet.getFrameHeight(584, 0);
        // Centres the icon on the row's middle, 13 pixels down.
        int iconOffset = 13 - (iconHeight >> 1);
        int dividerX = x + 3 + iconHeight + 3;
        int textX = dividerX + 3;
        int textWidth = x + width - textX - 3;
        SpriteSheet.setColor(g, 75);
        g.fillRect(dividerX, y, 1, height);
        int rowY = y;
        int row = 0;
        int index = scrollOffset;

        // A row starting just above the bottom still draws; the clip set by paintScrollFrame cuts
        // it off.
        while (rowY < y + height && index < listSize) {
            int frame = 0;
            int nameId;
            int icon;
            // Style 2 shows slots through findRowForIndex, with frame 2 for empty slots and frames
            // 1 and 0 for primary and other filled slots. Style 8 shows linked slots with a
            // different icon when there is no link. Other styles show entries, using frame 1 when
            // an entry is selected.
            if (style == 2) {
                int slot = findRowForIndex(index);
                if (!canvas.isSlotFilled(slot)) {
                    nameId = 556;
                    icon = 584;
                    frame = 2;
                } else {
                    nameId = model.getNameId(slot);
                    icon = 584;
                    if (canvas.isSlotPrimary(slot)) {
                        frame = 1;
                    } else {
                        frame = 0;
                    }
                }
            } else if (style == 8) {
                int linked = model.getLinkedSlot(index);
                nameId = model.getNameId(linked);
                icon = 607;
                if (linked == -1) {
                    icon = 203;
                }
            } else {
                nameId = model.getNameId(model.getEntrySlot(index));
                icon = 584;
                if (model.isEntrySelected(index)) {
                    frame = 1;
                } else {
                    frame = 0;
                }
            }

            canvas.drawScrollingText(row, nameId, 1, textWidth, textX, rowY + 13, 6);
            SpriteSheet.drawFrame(g, icon, frame, iconX, rowY + iconOffset);
            ++row;
            rowY += 27;
            ++index;
            paintSeparator(g, x, rowY, width);
        }

    }

    /**
     * Draws the list box and scroll bar, and sets pageSize from the rows that fit. The clip is
     * narrowed to the content area while the chosen list painter runs, then restored.
     */
    public final void paintScrollFrame(Graphics g, int x, int y, int width, int height, int kind) {
        GameCanvas canvas = this.canvas;
        int boxWidth = width - getFrameInset();
        int contentX = x + 2;
        int contentY = y + 2;
        int contentWidth = boxWidth - 2 - 1;
        int contentHeight = height - 2 - 1;
        paintDarkFrame(g, x, y, boxWidth, height);
        // itemHeight must be positive (setList sets it), or this division throws. Example: content
        // 135 with itemHeight 27 gives 5 rows.
        int rows = contentHeight / itemHeight;
        int total = listSize;
        pageSize = rows;
        // Keeps the selection on screen. Example: 5 rows, scrollOffset 0 and selectedIndex 7 give
        // scrollOffset 3, which shows rows 3 to 7.
        if (selectedIndex != -1) {
            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            } else if (selectedIndex >= scrollOffset + rows) {
                scrollOffset = Math.max(0, selectedIndex - rows + 1);
            }
        }

        paintScrollBar(g, x + boxWidth, y, height, scrollOffset, rows, total, true);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(contentX, contentY, contentWidth, contentHeight);
        ItemRenderer itemRenderer = canvas.getItemRenderer();
        ExtendedRenderer extendedRenderer = canvas.getExtendedRenderer();
        switch (kind) {
            case 0:
                itemRenderer.paintListItems(g, contentX, contentY, contentWidth, contentHeight);
                break;
            case 1:
                itemRenderer.paintGridItems(g, contentX, contentY, contentWidth, contentHeight);
                break;
            case 2:
            case 4:
            case 8:
                paintItems(g, contentX, contentY, contentWidth, contentHeight, kind);
                break;
            case 3:
                extendedRenderer.paintStatsList(g, contentX, contentY, contentWidth, contentHeight);
                break;
            case 5:
            case 6:
            case 9:
                extendedRenderer.paintKindList(g, contentX, contentY, contentWidth, contentHeight, kind);
                break;
            case 7:
                extendedRenderer.paintRecordList(g, contentX, contentY, contentWidth, contentHeight);
                break;
            case 10:
                extendedRenderer.paintEntryList(g, contentX, contentY, contentWidth, contentHeight);
                break;
            default:
                break;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void paintSeparator(Graphics g, int x, int y, int width) {
        SpriteSheet.setColor(g, 75);
        g.fillRect(x, y, width, 1);
    }

    public abstract void onPrimary(int var1, int var2, int var3);

    public abstract void onSecondary(int var1, int var2, int var3);

    public abstract void onTertiary(int var1, int var2, int var3);

    /**
     * The height is always 8 plus six lines: a title and five numbered rows. When g is null only
     * that height is returned. Mode 36 lists the selected group and its size; other modes list
     * five rows of group 0.
     */
    public final int paintOptionList(Graphics g, int x, int y, int width, int mode) {
        int boxHeight = 8 + 6 * this.lineHeight;
        if (g != null) {
            GameCanvas canvas = this.canvas;
            DataModel model = canvas.dataModel;
            int group = 0;
            int count = 5;
            // In mode 36, items the model reports as unavailable are treated like empty entries.
            if (mode == 36) {
                group = ((ExtendedRenderer) this).getSelectedGroup();
                count = model.getGroupSize(group);
            }

            paintHighlightFrame(g, x, y, width, boxHeight);
            int labelX = x + 4;
            int labelY = y + 4;
            int nameX = labelX + 12;
            int firstRowY = labelY + this.lineHeight + 2;
            int underlineOffset = this.lineHeight - 2;
            int halfWidth = width >> 1;
            int titleId = 651;
            if (mode == 31) {
                titleId = 752;
            }

            canvas.drawText(titleId, 1, labelX, labelY, 20);
            canvas.beginText();
            int rowY = firstRowY;

            for (int i = 0; i < count; ++i) {
                Sprite number = canvas.beginText();
                canvas.appendNumber(i + 1);
                canvas.appendText(32);
                canvas.drawText(number, 1, labelX, rowY, 20);
                int item = model.getGroupItem(group, i);
                // Empty entries draw an underline as wide as width minus half the width, in place
                // of a name.
                if (mode == 36 && !model.isGroupItemAvailable(group, item)) {
                    item = -1;
                }
                if (item != -1) {
                    canvas.drawText(model.getItemNameId(item), 1, nameX, rowY, 20);
                } else {
                    SpriteSheet.setColor(g, 0);
                    g.fillRect(nameX, rowY + underlineOffset, width - halfWidth, 1);
                }

                rowY += this.lineHeight;
            }

            if (mode == 36) {
                ((ExtendedRenderer) this).paintGroupOverlay(g, x, y, width, boxHeight);
            } else if (mode == 33) {
                ((ExtendedRenderer) this).paintSlotOverlay(g, x, y, width, boxHeight);
            }
        }

        return boxHeight;
    }

    /**
     * Puts value in slot 0 (reference -13) and wraps the text to innerWidth for later painting.
     */
    public final void setWideValue(int textId, int value) {
        setSlot(0, value);
        canvas.wrapText(textId, 1, innerWidth);
    }

    /**
     * Layout ids 1 and 2 are fixed here.
     */
    public final void paintContentSoft(Graphics g) {
        paintArea(g, 1);
    }

    /**
     * Wraps to itemWidth, which already leaves room for the title-bar scroll bar, and starts the
     * text back at its first line.
     */
    public final void setNarrowValue(int textId, int value) {
        setSlot(0, value);
        canvas.wrapText(textId, 1, itemWidth);
        scrollPos = 0;
    }

    public final void paintContentBottom(Graphics g) {
        paintArea(g, 2);
    }

    /**
     * Only held keys are checked. Each call moves one line, and scrolling forward stops once the
     * last line is visible.
     */
    public final void onScrollPos(int keys) {
        if (handleKey(keys, 0, 8196, 0)) {
            scrollPos = Math.max(0, scrollPos - 1);
        }

        if (handleKey(keys, 0, 16640, 0) && canvas.getTextLineCount() > scrollPos + visibleRows) {
            ++scrollPos;
        }

    }

    /**
     * Unlike updateDragScroll, this moves by the full step count and leaves the anchor where it
     * is. Each call with the same drag scrolls again.
     */
    public final void updateScrollFromDrag() {
        int steps;
        if ((steps = (GameCanvas.dragAnchorY - GameCanvas.dragY) / 35) == 0) {
            return;
        }

        if (steps > 0) {
            scrollPos = Math.max(0, scrollPos - steps);
        } else if (canvas.getTextLineCount() > scrollPos + visibleRows) {
            // Example: anchor 200 and drag 270 give -2 steps, so scrollPos grows by 2, capped at
            // lineCount - visibleRows.
            scrollPos = Math.max(0, Math.min(canvas.getTextLineCount() - visibleRows, scrollPos + -steps));
        }
    }

    public final void paintMenu(Graphics g, short[] layout, int flags) {
        paintMenuWithIcons(g, layout, flags, null);
    }

    // layout holds item count, title, selected item, first visible item, max visible items, then item texts
    public final void paintMenuWithIcons(Graphics g, short[] layout, int flags, Sprite[] icons) {
        // The flags choose the box style. Bit 1 adds a 4-pixel border. Bits 2 and 4 dock the box
        // to the viewport's left or right. Bit 8 gives a half-width box at x 10. Bit 16 drops the
        // title. Bit 32 switches the border and highlight colours.
        GameCanvas canvas = this.canvas;
        Viewport viewport = canvas.viewport;
        short itemCount = layout[0];
        short firstVisible = layout[3];
        short selected = layout[2];
        short maxVisible = layout[4];
        int visibleCount;
        if (maxVisible != -1) {
            visibleCount = Math.min(maxVisible, itemCount);
        } else {
            visibleCount = itemCount;
        }

        int screenWidth = canvas.getWidth();
        int screenHeight = canvas.getHeight();
        // Docked boxes are half the screen plus 20 pixels wide; bit 8 gives half the screen, and
        // other boxes 4/5 of it.
        int border = (flags & 1) != 0 ? 4 : 0;
        boolean docked;
        int boxWidth;
        // Bit 2 or bit 4 makes the box docked.
        if ((docked = (flags & 6) != 0)) {
            boxWidth = screenWidth >> 1;
            boxWidth += 20;
        } else {
            if ((flags & 8) != 0) {
                boxWidth = screenWidth >> 1;
            } else {
                boxWidth = screenWidth * 4 / 5;
            }
        }

        // Box height is the title plus 7, plus 42 per row, plus 1 and twice the border. Example: 3
        // rows with a title and a border give 14 + 7 + 126 + 1 + 8 = 156.
        int titleHeight = (flags & 16) == 0 ? 14 : 0;
        int boxHeight = titleHeight + 7 + 42 * visibleCount + 1 + (border << 1);
        int boxX;
        // Bit 2 wins over bit 4, and both win over bit 8; with none set the box is centred on the
        // screen.
        if ((flags & 2) != 0) {
            boxX = viewport.x + 10;
        } else {
            if ((flags & 4) != 0) {
                boxX = viewport.x + viewport.width - boxWidth - 10;
            } else if ((flags & 8) != 0) {
                boxX = 10;
            } else {
                boxX = screenWidth - boxWidth >> 1;
            }
        }

        int boxY;
        if (docked) {
            // Docked boxes centre on the viewport, and left-docked ones rise by one row. Others
            // centre above the bottom 34 pixels.
            boxY = (viewport.y + viewport.height - boxHeight >> 1) - ((flags & 2) != 0 ? 42 : 0);
        } else {
            boxY = screenHeight - 34 - boxHeight >> 1;
        }

        // The box never starts above y 5, even when it is taller than the space.
        if (boxY < 5) {
            boxY = 5;
        }

        // Draws the outer outline and a border of thickness border - 1 inside it, then shrinks the
        // box so the rest draws within the border.
        if (border != 0) {
            int frameColor = 61;
            if ((flags & 32) != 0) {
                frameColor = 76;
            }

            SpriteSheet.setColor(g, 77);
            g.drawRect(boxX, boxY, boxWidth, boxHeight);
            SpriteSheet.setColor(g, frameColor);
            fillBorder(g, boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1, border - 1);
            boxX += border;
            boxY += border;
            boxWidth -= border << 1;
            boxHeight -= border << 1;
        }

        boolean scrollable;
        // Scrollable when fewer rows are visible than there are items.
        if (visibleCount != itemCount) {
            scrollable = true;
        } else {
            scrollable = false;
        }

        int rowX = boxX + 3;
        // A scrollable menu narrows its rows by 28 pixels to make room for the scroll bar;
        // otherwise the rows get 1 extra pixel.
        int rowWidth = boxWidth - 6 + (scrollable ? -28 : 1);
        int rowCenter = rowX + (rowWidth >> 1);
        SpriteSheet.setColor(g, 76);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        SpriteSheet.setColor(g, 77);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);
        if ((flags & 16) == 0) {
            g.fillRect(boxX, boxY + titleHeight, boxWidth, 1);
            canvas.drawTextInBox(0, g, layout[1], 0, boxX + 3, boxY + 3, boxWidth - 6, 17);
        }

        if (scrollable) {
            paintScrollBar(g, boxX + boxWidth - getFrameInset(), boxY + titleHeight + 2, boxHeight - titleHeight - 4, firstVisible, visibleCount, itemCount, false);
        }

        int rowY = boxY + titleHeight + 7;

        for (int i = 0; i < visibleCount; ++i) {
            int item = firstVisible + i;
            int font = 1;
            // Registers a touch area for each visible row with ids from 8, which selectRow maps
            // back to rows.
            GameCanvas.setTouchArea(8 + i, boxX, rowY - 2, rowWidth, 42);
            short textId = -1;
            // Without icons, item texts come from layout[5 + item]. With icons, textId stays -1
            // and icons[item] is drawn instead.
            if (icons == null) {
                textId = layout[5 + item];
            }

            // The selected row is highlighted unless its text is 281 or 282. The style is a plain
            // fill for bit 32, a light fill when docked, and otherwise a row border.
            if (selected == item && textId != 281 && textId != 282) {
                font = 0;
                int highlightY = rowY;
                if ((flags & 32) != 0) {
                    SpriteSheet.setColor(g, 1);
                    g.fillRect(rowX, highlightY, rowWidth, 42);
                } else if (docked) {
                    SpriteSheet.setColor(g, 77);
                    g.fillRect(rowX, highlightY, rowWidth, 42);
                } else {
                    paintRowBorder(g, rowX, highlightY, rowWidth, 42);
                }
            }

            int pairedId;
            // When the canvas pairs the text with another one, the two are centred together with a
            // space between. Example: widths 40 and 30 with a 4-pixel space give 74, so the first
            // text starts 37 left of centre.
            if ((pairedId = canvas.getPairedTextId(textId)) != -1) {
                int firstWidth = canvas.getTextWidth(textId, font) + canvas.getSpaceWidth(font);
                int firstX = rowCenter - (firstWidth + canvas.getTextWidth(pairedId, font) >> 1);
                int secondX = firstX + firstWidth;
                canvas.drawText(textId, font, firstX, rowY + 14, 20);
                canvas.drawText(pairedId, font, secondX, rowY + 14, 20);
            } else if (textId != -1) {
                if (selected == item) {
                    canvas.drawTextInBox(1, g, textId, font, rowX, rowY + 14, rowWidth, 17);
                } else {
                    canvas.drawTextInBox(g, textId, font, rowX, rowY + 14, rowWidth, 17);
                }
            } else {
                Sprite icon = icons[item];
                if (selected == item) {
                    canvas.drawTextInBox(1, g, icon, font, rowX, rowY + 14, rowWidth, 17);
                } else {
                    canvas.drawTextInBox(g, icon, font, rowX, rowY + 14, rowWidth, 17);
                }
            }

            rowY += 42;
        }

    }

    /**
     * Three bands: a top line, a body height - 3 pixels tall, and a line at height - 2. The last
     * pixel row is left unpainted.
     */
    public static void paintRowBorder(Graphics g, int x, int y, int width, int height) {
        SpriteSheet.setColor(g, 62);
        g.fillRect(x, y, width, 1);
        SpriteSheet.setColor(g, 77);
        g.fillRect(x, y + 1, width, height - 3);
        SpriteSheet.setColor(g, 64);
        g.fillRect(x, y + height - 2, width, 1);
    }

    /**
     * Up and down arrows sit at the ends, with the track between them inset 3 pixels past each
     * arrow. offset, length and total give the visible window, which sets the thumb's size and
     * position.
     */
    public final void paintScrollBar(Graphics g, int x, int y, int height, int offset, int length, int total, boolean drawTrack) {
        x += 3;
        int arrowHeight = SpriteSheet.getFrameHeight(617, 0);
        int trackY = y + arrowHeight + 1 + 2;
        int trackHeight = height - (arrowHeight + 1 + 2 << 1);
        int upFrame;
        int downFrame;
        int thumbFrame;
        int thumbY;
        int thumbHeight;
        // When everything fits, both arrows use frame 0 and the thumb fills the whole track, so no
        // separate track is drawn.
        if (length >= total) {
            upFrame = 0;
            downFrame = 0;
            thumbFrame = 0;
            thumbY = trackY;
            thumbHeight = trackHeight;
        } else {
            upFrame = offset > 0 ? 1 : 0;
            downFrame = offset + length < total ? 1 : 0;
            thumbFrame = 2;
            // The thumb is at least 18 pixels. Example: track 100, length 5, total 20 and offset
            // 15 give a 25-pixel thumb at trackY + 75 × 15 / 15, the bottom.
            thumbHeight = Math.max(18, trackHeight * length / total);
            thumbY = trackY + (trackHeight - thumbHeight) * offset / (total - length);
        }

        int upY = y + 2;
        int downY = y + height - 2 - arrowHeight;
        SpriteSheet.drawFrame(g, 617, upFrame, x, upY);
        SpriteSheet.drawFrame(g, 616, downFrame, x, downY);
        if (thumbFrame == 2) {
            paintScrollTrack(g, x, trackY, trackHeight, 1);
        }

        paintScrollTrack(g, x, thumbY, thumbHeight, thumbFrame);
        if (drawTrack) {
            SpriteSheet.setColor(g, 77);
            int outlineX = x - 2;
            int outlineWidth = SpriteSheet.getFrameWidth(620, 0) + 4;
            g.fillRect(outlineX, y, outlineWidth, 1);
            g.fillRect(outlineX, y + height - 1, outlineWidth, 1);
            g.fillRect(outlineX + outlineWidth, y, 1, height);
        }

    }

    /**
     * Draws a vertical strip clipped to y..y + height: a top cap, a bottom cap, then the middle
     * frame clipped between the caps so it does not cover them.
     */
    private static void paintScrollTrack(Graphics g, int x, int y, int height, int frame) {
        int topHeight = SpriteSheet.getFrameHeight(619, frame);
        int bottomHeight = SpriteSheet.getFrameHeight(618, frame);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(clipX, y, clipWidth, height);
        SpriteSheet.drawFrame(g, 619, frame, x, y);
        SpriteSheet.drawFrame(g, 618, frame, x, y + height - bottomHeight);
        int middleY = y + topHeight;
        // The middle frame is drawn once and clipped, not repeated.
        g.setClip(clipX, middleY, clipWidth, height - (topHeight + bottomHeight));
        SpriteSheet.drawFrame(g, 620, frame, x, middleY);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Total horizontal space a scroll bar takes. paintScrollBar shifts 3 pixels right, and its
     * outline reaches 2 pixels left and 1 + 2 pixels right of the strip, ending at x + width + 5,
     * which is width + 6 pixels.
     */
    public static int getFrameInset() {
        return SpriteSheet.getFrameWidth(620, 0) + 6;
    }

    // moves current towards target by a shifted fraction of the distance, at least one step
    public static int approach(int current, int target, int factor, int shift) {
        // The step is delta × factor >> shift. A step that rounds to zero becomes one unit toward
        // the target, and a step that overshoots is cut to land exactly on it. Example: 0 toward
        // 100 with factor 1 and shift 2 moves 25; 98 toward 100 moves 1.
        if (current != target) {
            int delta = target - current;
            int step;
            if ((step = delta * factor >> shift) == 0) {
                step = MathUtil.sign(delta);
            } else if (delta > 0 && current + step > target || delta < 0 && current + step < target) {
                step = delta;
            }

            current += step;
        }

        return current;
    }

    /**
     * Matches when a held key is in keyMask or a newly pressed key is in pressedMask. With
     * pressedMask 0 only held keys count. On a match it calls clearKeys and consumeKeys on the
     * canvas before returning true.
     */
    public boolean handleKey(int keys, int pressedKeys, int keyMask, int pressedMask) {
        if ((pressedKeys & pressedMask) == 0) {
            if ((keys & keyMask) == 0) {
                return false;
            }
        }

        canvas.clearKeys();
        canvas.consumeKeys(keyMask);
        return true;
    }
}
