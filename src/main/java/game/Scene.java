/*
 * Base class for game screens that lays out and draws data-driven UI panels, lists, menus, message
 * boxes and scrolling text on a MIDP Graphics surface. A panel is an array of element/value pairs
 * fetched from the engine. drawUI lays it out through drawSubUI, first with a null Graphics to
 * measure the content height and then with real Graphics to place and paint it. drawUIElement
 * handles one element per call and reads and writes the shared params array as a moving layout
 * cursor. Text comes from the engine's string table, from the engine's wrapped-text buffer, or
 * from eleven per-scene placeholder slots that negative string ids map into. initUI must run
 * before drawing, because it builds the arrow players and the widths the box and text-screen code
 * relies on.
 */
package game;

import com.ea.sdk.SDKString;

import constants.AnimConstants;
import constants.ResourceConstants;
import constants.SoundEventConstants;

import generic.AnimPlayer;
import generic.AnimationManager;
import generic.MathExt;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply the lifecycle and input methods. drawUIElement also casts this to SceneMenu or
 * SceneGame for elements 30 to 38, so those elements only work in panels drawn by that subclass.
 */
public abstract class Scene implements AnimConstants, ResourceConstants, SoundEventConstants {
    protected final AppEngine m_engine;
    /**
     * Scratch array that drawTitleBox fills with an animation frame's collision box: [0] x offset,
     * [1] y offset, [2] width, [3] height.
     */
    protected final int[] m_tempInt4;
    /**
     * Wrap width for prepareTextScreen: 17/20 of the message box width less the scroll bar, so
     * wrapped lines fit beside the bar that drawTextBox adds.
     */
    protected int m_uiTextScreenWrapWidth;
    /**
     * Number of wrapped lines drawTextBox shows at once, and the window size processKeysTextScreen
     * scrolls against. It is three fifths of the screen height divided by the font 1 line height.
     */
    private int m_uiTextScreenMaxLines;
    /**
     * Height of one wrapped line in font 1, used by elements 16 and 17 and by the traits box.
     */
    protected int m_uiWrappedLineHeight;
    protected int m_uiMessageBoxWidth;
    protected int m_uiMessageBoxWrapWidth;
    protected int m_uiInfoBoxWrapWidth;
    /**
     * Height that layout element 15 reserves for one line of text: the font 1 line height plus 2.
     */
    protected int m_uiTextHeight;
    /**
     * Layout cursor passed between drawUI, drawSubUI and drawUIElement. [0] is x, [1] is y and [2]
     * is width. [3] is the height offered on the way in and the height consumed on the way out,
     * and [4] is the current element's value. Because the field is static, all scenes share one
     * array, and nested panels reuse it in place.
     */
    private static final int[] s_uiParams;
    /**
     * Placeholder string ids for slots 0 to 10; getUIString maps UI ids -13 to -23 onto these
     * slots.
     */
    private final short[] m_uiStrings;
    protected AnimPlayer m_arrowLeftAnimPlayer;
    protected AnimPlayer m_arrowRightAnimPlayer;
    /**
     * List state for element 27: the row count, the pixel height of one row, the first visible
     * row, the rows per page (-1 until drawUIList has run), and the selected row (-1 when the list
     * scrolls without a cursor).
     */
    private int m_uiListNum;
    private int m_uiListLeading;
    private int m_uiListOffset;
    private int m_uiListPage;
    private int m_uiListCursor;
    /**
     * First wrapped line shown by drawTextBox; processKeysTextScreen moves it and
     * prepareTextScreen resets it.
     */
    private int m_uiTextBoxTopLine;
    
    /**
     * Returns true when keys matches keyMask or commandKeys matches commandMask. A match is
     * consumed in the engine: all command keys and the keyMask bits are cleared. Passing 0 as a
     * mask disables that half of the test, as processKeysList and processKeysTextScreen do for the
     * command mask.
     */
    public boolean checkKeys(final int keys, final int commandKeys, final int keyMask, final int commandMask) {
        if ((commandKeys & commandMask) != 0x0 || (keys & keyMask) != 0x0) {
            this.m_engine.clearCommandKeys();
            // Only the engine's state is cleared; the keys value already passed in is unchanged,
            // so a caller can still test it against other masks.
            this.m_engine.clearKeyBit(keyMask);
            return true;
        }
        return false;
    }
    
    /**
     * Only allocates per-scene buffers. Layout sizes and arrow players stay unset until initUI, so
     * drawing before initUI reads zero widths and null players.
     */
    protected Scene(final AppEngine m_engine) {
        this.m_uiStrings = new short[11];
        this.m_engine = m_engine;
        this.m_tempInt4 = new int[4];
    }
    
    /**
     * Lifecycle, rendering, input and per-frame update hooks that each concrete scene implements.
     */
    public abstract void start(final int p0);
    
    public abstract void pause();
    
    public abstract void resume();
    
    public abstract void end();
    
    public abstract void render(final Graphics p0);
    
    public abstract void processKeys(final int p0, final int p1);
    
    public abstract void update(final int p0);
    
    /**
     * Lays out a panel over the full screen width and over the screen height minus a 15-pixel
     * strip at the bottom. drawGenericMenu and element 19 leave the same strip free.
     */
    protected void drawUIFullScreen(final Graphics graphics, final int panelId) {
        final AppEngine m_engine = this.m_engine;
        this.drawUI(graphics, panelId, 0, 0, m_engine.getWidth(), m_engine.getHeight() - 15);
    }
    
    /**
     * Starts the layout at top and shrinks the height by the same amount, so the bottom edge still
     * stays 15 pixels above the screen bottom.
     */
    protected void drawUIFullScreen(final Graphics graphics, final int panelId, final int top) {
        final AppEngine m_engine = this.m_engine;
        this.drawUI(graphics, panelId, 0, top, m_engine.getWidth(), m_engine.getHeight() - 15 - top);
    }
    
    /**
     * Derives the text and box sizes from the screen size. Example: a 240x320 screen with 12-pixel
     * lines gives a message box of 216, a message wrap of 172, an info wrap of 192, and 192 / 12 =
     * 16 text-screen lines. It must run once the engine can report its size and line heights, and
     * before any box, text-screen or arrow drawing.
     */
    protected void initUI() {
        final AppEngine m_engine = this.m_engine;
        this.m_uiWrappedLineHeight = m_engine.getLineHeight(1);
        this.m_uiMessageBoxWidth = ((Displayable)m_engine).getWidth() * 9 / 10;
        this.m_uiMessageBoxWrapWidth = this.m_uiMessageBoxWidth * 4 / 5;
        this.m_uiTextScreenWrapWidth = this.m_uiMessageBoxWidth * 17 / 20 - this.getScrollBarWidth();
        this.m_uiInfoBoxWrapWidth = ((Displayable)m_engine).getWidth() * 4 / 5;
        // Integer division floors at each step, so the line count only counts whole lines that fit
        // in three fifths of the screen.
        this.m_uiTextScreenMaxLines = ((Displayable)m_engine).getHeight() * 3 / 5 / m_engine.getLineHeight(1);
        this.m_uiTextHeight = m_engine.getLineHeight(1) + 2;
        this.m_arrowLeftAnimPlayer = new AnimPlayer();
        this.m_arrowRightAnimPlayer = new AnimPlayer();
        // Both arrows start on animations 570 and 572; updateLeftRightArrows returns to these
        // whenever a triggered animation has ended.
        this.m_arrowLeftAnimPlayer.startAnim(570, 4);
        this.m_arrowRightAnimPlayer.startAnim(572, 4);
    }
    
    /**
     * Plays animation 569 on the left arrow. updateLeftRightArrows must be called each frame so
     * that it advances and afterwards goes back to 570.
     */
    public void triggerLeftArrow() {
        this.m_arrowLeftAnimPlayer.startAnim(569, 16);
    }
    
    public void triggerRightArrow() {
        this.m_arrowRightAnimPlayer.startAnim(571, 16);
    }
    
    /**
     * Advances both arrows by deltaTime and restarts 570 or 572 on any arrow whose animation has
     * finished, so each arrow always has an animation running.
     */
    public void updateLeftRightArrows(final int deltaTime) {
        this.m_arrowLeftAnimPlayer.updateAnim(deltaTime);
        this.m_arrowRightAnimPlayer.updateAnim(deltaTime);
        if (!this.m_arrowLeftAnimPlayer.isAnimating()) {
            this.m_arrowLeftAnimPlayer.startAnim(570, 20);
        }
        if (!this.m_arrowRightAnimPlayer.isAnimating()) {
            this.m_arrowRightAnimPlayer.startAnim(572, 20);
        }
    }
    
    /**
     * Points placeholder slot 0 to 10 at a string id; getUIString answers UI id -13 - slot with
     * it. For example, slot 1 answers id -14. The short cast truncates ids outside the short
     * range.
     */
    public void setUIPlaceholderString(final int slot, final int stringId) {
        this.m_uiStrings[slot] = (short)stringId;
    }
    
    /**
     * Fetches the panel array from the engine and lays it out in the given rectangle.
     */
    public void drawUI(final Graphics graphics, final int panelId, final int x, final int y, final int width, final int height) {
        this.drawUI(graphics, this.getUIPanel(panelId), x, y, width, height);
    }
    
    /**
     * Measures the panel with a null Graphics, then places it in the rectangle and draws it. The
     * first drawSubUI call moves params[0..2] along the content, so x and width are reset before
     * the drawing pass.
     */
    public void drawUI(final Graphics graphics, final short[] panel, final int x, final int y, final int width, final int height) {
        final int[] s_uiParams = Scene.s_uiParams;
        s_uiParams[0] = x;
        s_uiParams[1] = y;
        s_uiParams[2] = width;
        s_uiParams[3] = 0;
        // measuring pass: no graphics, only the content height is computed
        this.drawSubUI(null, panel, s_uiParams);
        s_uiParams[0] = x;
        s_uiParams[2] = width;
        // Sum of the measured heights of every element in the panel.
        final int contentHeight = s_uiParams[3];
        // A panel that contains stretchable elements (spacer 22, list 27, or nested panel 29
        // holding either) keeps the rectangle's top. params[3] then carries the spare height to
        // share among them: a height of 200 with 120 of content leaves 80.
        if (this.getUIPanelStretchWeight(panel) != 0) {
            s_uiParams[1] = y;
            s_uiParams[3] = height - contentHeight;
        }
        else {
            // Otherwise the content is centred vertically at its measured height: a height of 200
            // with 120 of content starts 40 pixels down.
            s_uiParams[1] = y + (height - contentHeight >> 1);
            s_uiParams[3] = contentHeight;
        }
        this.drawSubUI(graphics, panel, s_uiParams);
    }
    
    /**
     * Lays out one panel's element/value pairs from top to bottom. The first loop always measures
     * every element with a null Graphics, summing heights and stretch weights. When drawing, a
     * stretchable element gets height * weight / totalWeight, and a fixed one gets whatever is not
     * yet used. Frame elements listed before their contents are therefore offered the rest of the
     * panel. On return params[3] holds the measured total, or the spare height plus that total
     * when drawing.
     */
    private void drawSubUI(final Graphics graphics, final short[] panel, final int[] params) {
        final int x = params[0];
        final int y = params[1];
        final int width = params[2];
        final int height = params[3];
        int totalHeight = 0;
        int totalWeight = 0;
        for (int j = 0; j < panel.length; j += 2) {
            final short element = panel[j];
            final short value = panel[j + 1];
            // drawUIElement reads the element's value from params[4]. x, y and width advance
            // through params as each element moves the cursor, so the measuring loop follows the
            // same path as the drawing loop.
            params[4] = value;
            this.drawUIElement(null, element, params);
            final int elementHeight = params[3];
            totalWeight += this.getUIElementStretchWeight(element, value);
            totalHeight += elementHeight;
        }
        if (graphics != null) {
            int available = height;
            if (totalWeight > 0) {
                // When anything stretches, fixed elements may span the spare height plus all
                // measured content. For example, 80 spare and 120 measured let the first fixed
                // element be offered 200.
                available += totalHeight;
            }
            // Reset the cursor, because the measuring loop moved it past the last element.
            params[0] = x;
            params[1] = y;
            params[2] = width;
            int used = 0;
            for (int k = 0; k < panel.length; k += 2) {
                final short element = panel[k];
                final short value = panel[k + 1];
                params[4] = value;
                final int uiElementStretchWeight = this.getUIElementStretchWeight(element, value);
                if (uiElementStretchWeight != 0) {
                    AppEngine.ASSERT(totalWeight > 0, "unexpected stretchable found");
                    // Share of the spare height by weight: with 80 spare and weights 1 and 3, the
                    // two elements get 20 and 60.
                    params[3] = height * uiElementStretchWeight / totalWeight;
                    this.drawUIElement(graphics, element, params);
                }
                else {
                    params[3] = available - used;
                    this.drawUIElement(graphics, element, params);
                }
                // used grows by the height the element reports consuming, not by the height it was
                // offered.
                used += params[3];
            }
        }
        if (graphics == null) {
            params[3] = totalHeight;
        }
        else {
            params[3] = height + totalHeight;
        }
    }
    
    /**
     * Element 22 stretches by its value and element 27 by 1. Element 29 stretches by the summed
     * weight of the panel it names. Every other element has weight 0.
     */
    private final int getUIElementStretchWeight(final int element, final int value) {
        int weight = 0;
        if (element == 22) {
            return value;
        }
        if (element == 27) {
            weight = 1;
        }
        else if (element == 29) {
            weight = this.getUIPanelStretchWeight(this.getUIPanel(value));
        }
        return weight;
    }
    
    /**
     * Sums the weights of the panel's pairs; through element 29 this recurses into nested panels
     * to any depth.
     */
    private final int getUIPanelStretchWeight(final short[] panel) {
        int weight = 0;
        for (int i = 0; i < panel.length; i += 2) {
            weight += this.getUIElementStretchWeight(panel[i], panel[i + 1]);
        }
        return weight;
    }
    
    /**
     * Handles one layout element. On entry params holds the cursor x, y and width, the height
     * offered, and the element's value. Except for element 37, which returns early, it writes back
     * the cursor moved into or past the element and the height consumed. A null graphics means
     * measure only, so drawing calls are guarded and only the geometry is computed.
     */
    private void drawUIElement(final Graphics graphics, final int element, final int[] params) {
        final AppEngine m_engine = this.m_engine;
        int x = params[0];
        int y = params[1];
        int width = params[2];
        final int height = params[3];
        final int value = params[4];
        int elementHeight = 0;
        switch (element) {
            // Element 0: outline of the offered rectangle. It consumes no height and leaves the
            // cursor where it was.
            case 0: {
                if (graphics != null) {
                    graphics.setColor(0);
                    graphics.drawRect(x, y, width, height);
                }
                break;
            }
            // Elements 1 to 4: title box framing the rest of the panel. The cursor moves in by 5
            // on each side and by 22 from the top. The element reports 27 (22 top plus 5 bottom),
            // so measuring counts the frame's overhead.
            case 1:
            case 2:
            case 3:
            case 4: {
                // Style 4 ignores the given width and centres a box of m_uiMessageBoxWidth on the
                // screen; the shift applies to the whole difference.
                if (element == 4) {
                    width = this.m_uiMessageBoxWidth;
                    x = ((Displayable)this.m_engine).getWidth() - width >> 1;
                }
                if (graphics != null) {
                    this.drawTitleBox(graphics, x, y, width, height, value, element);
                }
                x += 5;
                y += 22;
                width -= 10;
                elementHeight = 27;
                break;
            }
            // Element 5: 6-pixel border around the offered rectangle, with no height.
            case 5: {
                if (graphics != null) {
                    this.drawTitleBoxMargin(graphics, x, y, width, height);
                }
                break;
            }
            // Element 6: inner box with an 8-pixel margin all round and 16 pixels of overhead.
            case 6: {
                if (graphics != null) {
                    this.drawInnerBox(graphics, x, y, width, height);
                }
                x += 8;
                y += 8;
                width -= 16;
                elementHeight = 16;
                break;
            }
            // Element 7: description box with a 4-pixel margin and 8 pixels of overhead.
            case 7: {
                if (graphics != null) {
                    this.drawDescBox(graphics, x, y, width, height);
                }
                x += 4;
                y += 4;
                width -= 8;
                elementHeight = 8;
                break;
            }
            // Elements 9 to 14 draw one string. Elements 9 and 12 use TOP|LEFT at the cursor, 10
            // and 13 use TOP|RIGHT at the right edge, and 11 and 14 use TOP|HCENTER at the middle.
            // Elements 12 to 14 use font 0 instead of font 1. They neither consume height nor move
            // y, so the line's space has to come from another element such as 15.
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                if (graphics != null) {
                    final SDKString uiString = this.getUIString(value);
                    // A placeholder slot holding 27 yields null, and the element then draws
                    // nothing.
                    if (uiString != null) {
                        int textX = x;
                        final int textY = y + 1;
                        int anchor = 20;
                        int font = 1;
                        if (element == 10 || element == 13) {
                            textX += width;
                            anchor = 24;
                        }
                        else if (element == 11 || element == 14) {
                            textX += width >> 1;
                            anchor = 17;
                        }
                        if (element == 12 || element == 13 || element == 14) {
                            font = 0;
                        }
                        m_engine.drawString(uiString, font, textX, textY, anchor);
                    }
                }
                break;
            }
            // Element 15: reserves one text line of m_uiTextHeight and moves below it.
            case 15: {
                elementHeight = this.m_uiTextHeight;
                y += elementHeight;
                break;
            }
            // Elements 16 and 17: the engine's wrapped text, centred in its area. The height is
            // the wrapped line count or value lines, whichever is greater: value 3 with 5 wrapped
            // lines of 12 pixels gives 60. When drawing, 17 takes the offered height instead, so
            // it fills the space its parent gives it.
            case 16:
            case 17: {
                elementHeight = Math.max(value, m_engine.getNumWrappedLines()) * this.m_uiWrappedLineHeight;
                if (graphics != null) {
                    if (element == 17) {
                        elementHeight = height;
                    }
                    m_engine.drawWrappedString(1, x + (width >> 1), y + (elementHeight >> 1), 3);
                }
                y += elementHeight;
                break;
            }
            // Element 18: 1-pixel horizontal line in colour value, inset by 1 on the left and 2 on
            // the right.
            case 18: {
                elementHeight = 1;
                if (graphics != null) {
                    final int lineX = x + 1;
                    final int lineWidth = width - 3;
                    AnimationManager.setColor(graphics, value);
                    graphics.fillRect(lineX, y, lineWidth, 1);
                }
                ++y;
                break;
            }
            // Element 19: full-width band from the cursor down to 18 pixels above the screen
            // bottom, made of a 3-pixel strip with a fill below it. The cursor moves to the top of
            // the fill and widens to the whole screen, so the elements that follow lay out inside
            // it.
            case 19: {
                final int screenWidth = ((Displayable)m_engine).getWidth();
                final int fillY = y + 3;
                final int fillHeight = ((Displayable)m_engine).getHeight() - 15 - 3 - fillY;
                if (graphics != null) {
                    AnimationManager.setColor(graphics, 77);
                    graphics.fillRect(0, y, screenWidth, 3);
                    AnimationManager.setColor(graphics, 76);
                    graphics.fillRect(0, fillY, screenWidth, fillHeight);
                    y = fillY;
                    elementHeight = height - fillHeight;
                }
                else {
                    elementHeight = height;
                    y = fillY;
                }
                x = 0;
                width = screenWidth;
                break;
            }
            // Element 20: full-screen-wide bar one text line plus 2 pixels tall, starting 2 pixels
            // above the cursor. Two icons are drawn near the right end of the given width. It
            // consumes no height.
            case 20: {
                if (graphics != null) {
                    final int barHeight = this.m_uiTextHeight + 2;
                    final int screenWidth = ((Displayable)m_engine).getWidth();
                    final int barY = y - 2;
                    AnimationManager.setColor(graphics, 77);
                    graphics.fillRect(0, barY, screenWidth, 1);
                    graphics.fillRect(0, barY + barHeight - 1, ((Displayable)m_engine).getWidth(), 1);
                    AnimationManager.setColor(graphics, 1);
                    graphics.fillRect(0, barY + 1, screenWidth, barHeight - 2);
                    final int leftIconX = x + width - 25 + 3;
                    final int rightIconX = x + width + 3;
                    AnimationManager.drawAnimFrame(graphics, 669, 0, leftIconX, y);
                    AnimationManager.drawAnimFrame(graphics, 668, 0, rightIconX, y);
                }
                break;
            }
            // Element 21: centred box 4/5 of the width and one text line plus 8 tall, with string
            // value centred in it in font 0.
            case 21: {
                final int boxHeight = this.m_uiTextHeight + 8;
                if (graphics != null) {
                    final int boxWidth = width * 4 / 5;
                    final int boxX = x + (width - boxWidth >> 1);
                    this.drawInnerBox(graphics, boxX, y, boxWidth, boxHeight);
                    m_engine.drawString(this.getUIString(value), 0, boxX + (boxWidth >> 1), y + (boxHeight >> 1) + 2, 3);
                }
                elementHeight = boxHeight;
                y += elementHeight;
                break;
            }
            // Element 22: stretch spacer. Measuring reports 0; drawing consumes the share of spare
            // height that drawSubUI offered.
            case 22: {
                if (graphics != null) {
                    elementHeight = height;
                    y += elementHeight;
                }
                break;
            }
            // Element 23: padding of value on every side. y moves by value, while the height
            // counts both top and bottom, so value 4 gives 8.
            case 23: {
                x += value;
                width -= value << 1;
                y += value;
                elementHeight = value << 1;
                break;
            }
            // Element 24: horizontal padding only, with no height.
            case 24: {
                x += value;
                width -= value << 1;
                break;
            }
            // Element 25: vertical padding. As with 23, the bottom margin is counted in the height
            // but not skipped.
            case 25: {
                y += value;
                elementHeight = value << 1;
                break;
            }
            // Element 26: fixed gap of value pixels.
            case 26: {
                elementHeight = value;
                y += elementHeight;
                break;
            }
            // Element 27: list number value (see drawUIList). It has stretch weight 1, so
            // measuring reports 0 and drawing fills the offered height.
            case 27: {
                if (graphics != null) {
                    this.drawUIList(graphics, x, y, width, height, value);
                    elementHeight = height;
                    y += elementHeight;
                }
                break;
            }
            case 28: {
                // drawTextBox sets params[3] to the box height in both passes.
                this.drawTextBox(graphics, params);
                elementHeight = params[3];
                y += elementHeight;
                break;
            }
            // Element 29: nested panel value, laid out in place with the same params array. Its
            // consumed height comes back in params[3].
            case 29: {
                this.drawSubUI(graphics, this.getUIPanel(value), params);
                elementHeight = params[3];
                y += elementHeight;
                break;
            }
            case 30: {
                // Elements 30 to 38 delegate to subclass drawers through a cast, so drawing them
                // from another scene type throws ClassCastException. They are passed 0 as their
                // height and return the height they use.
                elementHeight = ((SceneMenu)this).drawUIPersonaDesc(graphics, x, y, width, elementHeight);
                y += elementHeight;
                break;
            }
            case 31:
            case 33:
            case 36: {
                // Traits box for elements 31, 33 and 36, implemented in drawUITraitsList.
                elementHeight = this.drawUITraitsList(graphics, x, y, width, elementHeight, element);
                y += elementHeight;
                break;
            }
            case 32: {
                elementHeight = ((SceneGame)this).drawUICurrentDream(graphics, x, y, width, elementHeight);
                y += elementHeight;
                break;
            }
            case 34: {
                elementHeight = ((SceneGame)this).drawUISkill(graphics, x, y, width, elementHeight, value);
                y += elementHeight;
                break;
            }
            case 35: {
                elementHeight = ((SceneGame)this).drawUIRelationship(graphics, x, y, width, elementHeight);
                y += elementHeight;
                break;
            }
            // drawUIFurniturePreview works on params itself; returning here skips the common
            // write-back below.
            case 37: {
                ((SceneGame)this).drawUIFurniturePreview(graphics, params);
                return;
            }
            case 38: {
                elementHeight = ((SceneGame)this).drawUIGetItem(graphics, x, y, width, elementHeight);
                y += elementHeight;
                break;
            }
            default: {
                AppEngine.ASSERT(false, "invalid ui element");
                break;
            }
        }
        // Write back the cursor and the consumed height for drawSubUI to read.
        params[0] = x;
        params[1] = y;
        params[2] = width;
        params[3] = elementHeight;
    }
    
    /**
     * Draws a title box. The header is built from frames 0, 1 and 2 of animation 592 as left cap,
     * middle and right cap. Below it comes either a rounded background (style 4) or plain side and
     * bottom lines with a fill. Then the title is centred, followed by any style-specific extras.
     * The middle frame is drawn once and clipped between the caps, so it only covers the span as
     * far as that frame reaches.
     */
    public void drawTitleBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int titleId, final int style) {
        final AppEngine m_engine = this.m_engine;
        if (style == 4) {
            this.drawRoundedBox(graphics, x, y, width, height);
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int animFrameWidth = AnimationManager.getAnimFrameWidth(592, 0);
        final int animFrameHeight = AnimationManager.getAnimFrameHeight(592, 0);
        AnimationManager.drawAnimFrame(graphics, 592, 0, x, y);
        AnimationManager.drawAnimFrame(graphics, 592, 2, x + width - animFrameWidth, y);
        // Clip horizontally to the gap between the caps while keeping the caller's vertical clip.
        graphics.setClip(x + animFrameWidth, clipY, width - (animFrameWidth << 1), clipHeight);
        AnimationManager.drawAnimFrame(graphics, 592, 1, x + animFrameWidth, y);
        // Restore the caller's clip before anything else is drawn.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (style != 4) {
            AnimationManager.setColor(graphics, 0);
            graphics.fillRect(x, y + animFrameHeight, 1, height - animFrameHeight);
            graphics.fillRect(x + width - 1, y + animFrameHeight, 1, height - animFrameHeight);
            graphics.fillRect(x, y + height - 1, width, 1);
            AnimationManager.setColor(graphics, 76);
            graphics.fillRect(x + 1, y + animFrameHeight, width - 2, height - animFrameHeight - 1);
        }
        // Title -1 draws no text, and title 36 is skipped as well.
        if (titleId != -1) {
            final int titleX = x + (width >> 1);
            final int titleY = y + 5;
            if (titleId != 36) {
                m_engine.drawString(this.getUIString(titleId), 0, titleX, titleY, 17);
            }
        }
        // Style 2 draws the left and right arrow players near the top corners; they exist only
        // after initUI.
        if (style == 2) {
            final int arrowY = y + 3;
            final int leftArrowX = x + 4;
            final int rightArrowX = x + width - 4;
            this.m_arrowLeftAnimPlayer.drawAnim(graphics, leftArrowX, arrowY);
            this.m_arrowRightAnimPlayer.drawAnim(graphics, rightArrowX, arrowY);
        }
        // Style 3 reads the placeholder slot behind titleId, so titleId must lie in -13 to -23 or
        // the index falls outside m_uiStrings. Four slot values select an animation, drawn at both
        // ends and clipped to its frame's collision box. Any other slot value draws nothing.
        if (style == 3) {
            final int uiPlaceholderStringId = this.getUIPlaceholderStringId(titleId);
            int animId = -1;
            if (uiPlaceholderStringId == 216) {
                animId = 675;
            }
            else if (uiPlaceholderStringId == 212) {
                animId = 677;
            }
            else if (uiPlaceholderStringId == 215) {
                animId = 676;
            }
            else if (uiPlaceholderStringId == 211) {
                animId = 678;
            }
            if (animId != -1) {
                final int[] tempInt4 = this.m_tempInt4;
                AnimationManager.getAnimFrameCollisionBox(tempInt4, animId, 0, 0);
                graphics.setClip(x + tempInt4[0], y + tempInt4[1], tempInt4[2], tempInt4[3]);
                AnimationManager.drawAnimFrame(graphics, animId, 0, x, y);
                // The right copy is drawn tempInt4[2] pixels in from the right edge, and its clip
                // is moved by the same amount.
                graphics.setClip(x + width - tempInt4[2] + tempInt4[0], y + tempInt4[1], tempInt4[2], tempInt4[3]);
                AnimationManager.drawAnimFrame(graphics, animId, 0, x + width - tempInt4[2], y);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }
    
    /**
     * Draws a 6-pixel frame in colour 77. The top and bottom bars span the full width, and the
     * side bars fill the height minus 12 between them.
     */
    public void drawTitleBoxMargin(final Graphics graphics, final int x, final int y, final int width, final int height) {
        AnimationManager.setColor(graphics, 77);
        graphics.fillRect(x, y, width, 6);
        graphics.fillRect(x, y + height - 6, width, 6);
        graphics.fillRect(x, y + 6, 6, height - 12);
        graphics.fillRect(x + width - 6, y + 6, 6, height - 12);
    }
    
    /**
     * Draws a nine-part box from animation animId. Frames 0, 2, 6 and 4 are the top-left,
     * top-right, bottom-left and bottom-right corners. Frames 7 and 3 are the left and right
     * edges, and frames 1 and 5 the top and bottom edges. Each edge is drawn once and clipped to
     * the span between the corners, and the corner size comes from frame 0. A fillColor of -1
     * leaves the interior unfilled. The caller's clip is restored afterwards.
     */
    public void drawAnimBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int animId, final int fillColor) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int animFrameWidth = AnimationManager.getAnimFrameWidth(animId, 0);
        final int animFrameHeight = AnimationManager.getAnimFrameHeight(animId, 0);
        final int innerX = x + animFrameWidth;
        final int rightX = x + width - animFrameWidth;
        final int innerWidth = width - (animFrameWidth << 1);
        final int innerY = y + animFrameHeight;
        final int bottomY = y + height - animFrameHeight;
        final int innerHeight = height - (animFrameHeight << 1);
        AnimationManager.drawAnimFrame(graphics, animId, 0, x, y);
        AnimationManager.drawAnimFrame(graphics, animId, 2, rightX, y);
        AnimationManager.drawAnimFrame(graphics, animId, 6, x, bottomY);
        AnimationManager.drawAnimFrame(graphics, animId, 4, rightX, bottomY);
        // Side edges: clip vertically to the span between the corners.
        graphics.setClip(clipX, innerY, clipWidth, innerHeight);
        AnimationManager.drawAnimFrame(graphics, animId, 7, x, innerY);
        AnimationManager.drawAnimFrame(graphics, animId, 3, rightX, innerY);
        // Top and bottom edges: clip horizontally to the span between the corners.
        graphics.setClip(innerX, clipY, innerWidth, clipHeight);
        AnimationManager.drawAnimFrame(graphics, animId, 1, innerX, y);
        AnimationManager.drawAnimFrame(graphics, animId, 5, innerX, bottomY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (fillColor != -1) {
            AnimationManager.setColor(graphics, fillColor);
            graphics.fillRect(innerX, innerY, innerWidth, innerHeight);
        }
    }
    
    public void drawInnerBox(final Graphics graphics, final int x, final int y, final int width, final int height) {
        this.drawAnimBox(graphics, x, y, width, height, 586, 1);
    }
    
    public void drawInnerTitleBox(final Graphics graphics, final int x, final int y, final int width, final int height) {
        this.drawAnimBox(graphics, x, y, width, height, 590, 81);
    }
    
    public void drawButtonBox(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean selected, final int stringId) {
        this.drawButtonBox(graphics, x, y, width, height, selected, this.m_engine.getString(stringId));
    }
    
    /**
     * Selected buttons use animation 588, grown by one pixel on every side, with font 0; the
     * others use 589 with font 1. The text is anchored HCENTER|VCENTER, two pixels below the
     * middle.
     */
    public void drawButtonBox(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean selected, final SDKString sdkString) {
        int font;
        if (selected) {
            font = 0;
            this.drawAnimBox(graphics, x - 1, y - 1, width + 2, height + 2, 588, 94);
        }
        else {
            font = 1;
            this.drawAnimBox(graphics, x, y, width, height, 589, 90);
        }
        this.m_engine.drawString(sdkString, font, x + (width >> 1), y + (height >> 1) + 2, 3);
    }
    
    public void drawButtonBoxForMoreGames(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean selected, final int stringId) {
        this.drawButtonBoxForMoreGames(graphics, x, y, width, height, selected, this.m_engine.getString(stringId));
    }
    
    /**
     * Uses the same frames as drawButtonBox, but keeps font 0 whether or not the button is
     * selected.
     */
    public void drawButtonBoxForMoreGames(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean selected, final SDKString sdkString) {
        final int font = 0;
        if (selected) {
            this.drawAnimBox(graphics, x - 1, y - 1, width + 2, height + 2, 588, 94);
        }
        else {
            this.drawAnimBox(graphics, x, y, width, height, 589, 90);
        }
        this.m_engine.drawString(sdkString, font, x + (width >> 1), y + (height >> 1) + 2, 3);
    }
    
    public void drawRoundedBox(final Graphics graphics, final int x, final int y, final int width, final int height) {
        this.drawAnimBox(graphics, x, y, width, height, 587, 76);
    }
    
    /**
     * Draws the outline over width-1 by height-1 so it stays inside width by height. A 1-pixel
     * colour-73 line runs inside the top and left edges, and colour 74 fills the remaining
     * interior.
     */
    public void drawDescBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        AnimationManager.setColor(graphics, color);
        graphics.drawRect(x, y, width - 1, height - 1);
        AnimationManager.setColor(graphics, 73);
        graphics.fillRect(x + 1, y + 1, width - 2, 1);
        graphics.fillRect(x + 1, y + 2, 1, height - 3);
        AnimationManager.setColor(graphics, 74);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
    }
    
    public void drawDescBox(final Graphics graphics, final int x, final int y, final int width, final int height) {
        this.drawDescBox(graphics, x, y, width, height, 77);
    }
    
    public void drawDescBoxDark(final Graphics graphics, final int x, final int y, final int width, final int height) {
        this.drawDescBox(graphics, x, y, width, height, 0);
    }
    
    /**
     * Scrolling text box for element 28, showing the engine's wrapped text. The height is 16
     * pixels of margin plus the wrapped line count, capped at m_uiTextScreenMaxLines and raised to
     * at least 5. With 12-pixel lines and a 10-line cap, 3 lines give 76 and 20 lines give 136.
     * When measuring, setting this height is the only work done.
     */
    protected void drawTextBox(final Graphics graphics, final int[] params) {
        final AppEngine m_engine = this.m_engine;
        final int boxHeight = m_engine.getLineHeight(1) * Math.max(5, Math.min(m_engine.getNumWrappedLines(), this.m_uiTextScreenMaxLines)) + 16;
        params[3] = boxHeight;
        if (graphics == null) {
            return;
        }
        final int boxX = params[0];
        // The scroll bar takes its column from the right side of the given width, directly right
        // of the box.
        final int boxWidth = params[2] - this.getScrollBarWidth();
        final int boxY = params[1];
        final int textX = boxX + 8;
        final int textY = boxY + 8;
        final int scrollX = boxX + boxWidth;
        final int scrollY = boxY;
        final int scrollHeight = boxHeight;
        this.drawInnerBox(graphics, boxX, boxY, boxWidth, boxHeight);
        // Draws m_uiTextScreenMaxLines lines starting at m_uiTextBoxTopLine, which
        // processKeysTextScreen moves.
        m_engine.drawPartWrappedString(1, textX, textY, 20, this.m_uiTextBoxTopLine, this.m_uiTextScreenMaxLines);
        this.drawScrollBar(graphics, scrollX, scrollY, scrollHeight, this.m_uiTextBoxTopLine, this.m_uiTextScreenMaxLines, m_engine.getNumWrappedLines(), true);
    }
    
    /**
     * Header hanging from the top of the screen. The rounded box starts at y = -3, so its top edge
     * is off screen, and the titled inner box sits at y = 3. With the default height 25, the inner
     * box is 19 tall, the outer box spans -3 to 25, and 25 is returned.
     */
    public int drawDropDownTitle(final Graphics graphics, final int x, final int width, final int height, final int stringId) {
        final AppEngine m_engine = this.m_engine;
        final int innerHeight = height - 3 - 3;
        final int boxWidth = width;
        final int boxHeight = 6 + innerHeight + 3;
        final int boxX = x;
        this.drawRoundedBox(graphics, boxX, -3, boxWidth, boxHeight);
        final int innerWidth = width - 6;
        final int innerX = boxX + (boxWidth - innerWidth >> 1);
        this.drawInnerTitleBox(graphics, innerX, 3, innerWidth, innerHeight);
        m_engine.drawString(stringId, 0, innerX + (innerWidth >> 1), 3 + (innerHeight >> 1) + 2, 3);
        // boxHeight equals height + 3, so this returns height, the first y below the header.
        return boxHeight - 3;
    }
    
    public int drawDropDownTitle(final Graphics graphics, final int x, final int width, final int stringId) {
        return this.drawDropDownTitle(graphics, x, width, 25, stringId);
    }
    
    /**
     * Fixed-size two-line header. The rounded box spans -3 to 44. The title box spans 3 to 22 with
     * the title centred at 14. The inner box spans 25 to 41 with the optional subtitle centred at
     * 34 in font 1. Returns 44.
     */
    public int drawDropDownDoubleTitle(final Graphics graphics, final int x, final int width, final int titleId, final int subtitleId) {
        final AppEngine m_engine = this.m_engine;
        final int titleHeight = 44;
        final int boxWidth = width;
        final int boxX = x;
        this.drawRoundedBox(graphics, boxX, -3, boxWidth, 47);
        final int innerWidth = width - 6;
        final int innerX = boxX + (boxWidth - innerWidth >> 1);
        this.drawInnerTitleBox(graphics, innerX, 3, innerWidth, 19);
        m_engine.drawString(titleId, 0, innerX + (innerWidth >> 1), 14, 3);
        this.drawInnerBox(graphics, innerX, 25, innerWidth, 16);
        if (subtitleId != -1) {
            m_engine.drawString(subtitleId, 1, innerX + (innerWidth >> 1), 34, 3);
        }
        return titleHeight;
    }
    
    public void drawHUDSim(final Graphics graphics, final int x, final int y) {
        this.drawHUDSim(graphics, x, y, 0, false, 0);
    }
    
    /**
     * Sim attribute 0 (zero or not) selects one of two animation pairs, highlighted selects the
     * variant within the pair, and attribute 2 gives the frame. The bank is set only for this draw
     * and afterwards reset to 0, not to whatever bank was in effect before.
     */
    public void drawHUDSim(final Graphics graphics, final int x, final int y, final int simIndex, final boolean highlighted, final int bank) {
        final SimData simData = this.m_engine.getSimData();
        int animId;
        if (simData.getSimAttribute(simIndex, 0) == 0) {
            animId = (highlighted ? 604 : 603);
        }
        else {
            animId = (highlighted ? 602 : 601);
        }
        final int frame = simData.getSimAttribute(simIndex, 2);
        AnimationManager.setBank(bank);
        AnimationManager.drawAnimFrame(graphics, animId, frame, x, y);
        AnimationManager.setBank(0);
    }
    
    /**
     * Four filled bars in the current colour form a hollow rectangle. The sides fill only between
     * the top and bottom bars, so height 20 with thickness 3 gives 14-pixel sides.
     */
    public static void drawHollowBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int thickness) {
        final int sideHeight = height - thickness - thickness;
        final int barWidth = width;
        graphics.fillRect(x, y, barWidth, thickness);
        graphics.fillRect(x, y + height - thickness, barWidth, thickness);
        graphics.fillRect(x, y + thickness, thickness, sideHeight);
        graphics.fillRect(x + width - thickness, y + thickness, thickness, sideHeight);
    }
    
    /**
     * Ids from -12 upward go straight to the engine. Ids -13 to -23 go through the placeholder
     * slots, -13 to slot 0 and -23 to slot 10. A slot holding 27 returns null, which the text
     * elements treat as nothing to draw.
     */
    protected SDKString getUIString(final int id) {
        final AppEngine m_engine = this.m_engine;
        if (id >= -12) {
            return m_engine.getString(id);
        }
        AppEngine.ASSERT(id >= -23, "invalid string id");
        final int uiPlaceholderStringId = this.getUIPlaceholderStringId(id);
        if (uiPlaceholderStringId == 27) {
            return null;
        }
        return m_engine.getString(uiPlaceholderStringId);
    }
    
    private int getUIPlaceholderStringId(final int id) {
        // -13 - id maps -13 to 0, -14 to 1 and -23 to 10; ids outside that range index outside the
        // array.
        return this.m_uiStrings[-13 - id];
    }
    
    /**
     * The engine owns the panels; the returned array holds element/value pairs.
     */
    protected short[] getUIPanel(final int panelId) {
        return this.m_engine.getUIPanel(panelId);
    }
    
    /**
     * Sets up the list that element 27 draws. A cursor of -1 makes the list scroll by offset only.
     * The page size stays -1 until drawUIList has measured it, so processKeysList ignores input
     * until the list has been drawn once.
     */
    protected void initList(final int m_uiListNum, final int m_uiListLeading, final int m_uiListCursor) {
        this.m_uiListNum = m_uiListNum;
        this.m_uiListLeading = m_uiListLeading;
        this.m_uiListOffset = 0;
        this.m_uiListPage = -1;
        this.m_uiListCursor = m_uiListCursor;
    }
    
    /**
     * Moves the cursor by one per key press, or the scroll offset when there is no cursor, and
     * clamps the result. Offsets stay within 0 to num - page and cursors within 0 to num - 1: with
     * 10 rows and 4 per page, offset 6 and cursor 9 cannot grow. Returns true only when the cursor
     * changed, so offset-only lists always return false.
     */
    protected boolean processKeysList(final int keys, final int commandKeys) {
        if (this.m_uiListPage != -1) {
            final int oldCursor = this.m_uiListCursor;
            int position;
            if (this.m_uiListCursor == -1) {
                position = this.m_uiListOffset;
            }
            else {
                position = this.m_uiListCursor;
            }
            // Mask 16640 steps forward and mask 8196 steps back; command keys are not tested
            // because their mask is 0.
            if (this.checkKeys(keys, commandKeys, 16640, 0)) {
                ++position;
            }
            else if (this.checkKeys(keys, commandKeys, 8196, 0)) {
                --position;
            }
            if (this.m_uiListCursor == -1) {
                // When the list is shorter than a page, num - page is negative and the max pins
                // the offset at 0.
                this.m_uiListOffset = Math.max(0, Math.min(position, this.m_uiListNum - this.m_uiListPage));
            }
            else {
                this.m_uiListCursor = Math.max(0, Math.min(position, this.m_uiListNum - 1));
            }
            return oldCursor != this.m_uiListCursor;
        }
        return false;
    }
    
    public int getListNum() {
        return this.m_uiListNum;
    }
    
    public int getListOffset() {
        return this.m_uiListOffset;
    }
    
    public int getListCursor() {
        return this.m_uiListCursor;
    }
    
    /**
     * Draws element 27's list: an inner box, a scroll bar to its right, and the rows of listId
     * drawn by the matching scene under a clip that keeps them inside the box. It records the page
     * size that processKeysList needs. In cursor mode it also adjusts the offset so that the
     * cursor stays visible.
     */
    protected void drawUIList(final Graphics graphics, final int x, final int y, final int width, final int height, final int listId) {
        final AppEngine m_engine = this.m_engine;
        final int boxWidth = width - this.getScrollBarWidth();
        final int listX = x + 2;
        final int listY = y + 2;
        final int listWidth = boxWidth - 2 - 1;
        final int listHeight = height - 2 - 1;
        this.drawInnerBox(graphics, x, y, boxWidth, height);
        // Only whole rows count: height 100 gives a list area of 97, which holds 3 rows of leading
        // 27.
        final int page = listHeight / this.m_uiListLeading;
        final int listNum = this.m_uiListNum;
        this.m_uiListPage = page;
        if (this.m_uiListCursor != -1) {
            final int cursor = this.m_uiListCursor;
            int offset = this.m_uiListOffset;
            // keep the cursor inside the visible page
            if (cursor < offset) {
                offset = cursor;
            }
            else if (cursor >= offset + page) {
                // For example, with page 3, offset 1 and cursor 5, the cursor is below the page,
                // so the offset becomes 3 and rows 3 to 5 show.
                offset = Math.max(0, cursor - page + 1);
            }
            this.m_uiListOffset = offset;
        }
        this.drawScrollBar(graphics, x + boxWidth, y, height, this.m_uiListOffset, page, listNum, true);
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(listX, listY, listWidth, listHeight);
        // Rows are drawn by the engine's menu or game scene, which is not necessarily this scene.
        final SceneMenu sceneMenu = m_engine.getSceneMenu();
        final SceneGame sceneGame = m_engine.getSceneGame();
        switch (listId) {
            case 0: {
                sceneMenu.drawListPersonas(graphics, listX, listY, listWidth, listHeight);
                break;
            }
            case 1: {
                sceneMenu.drawListTraits(graphics, listX, listY, listWidth, listHeight);
                break;
            }
            case 2:
            case 4:
            case 8: {
                this.drawListGoals(graphics, listX, listY, listWidth, listHeight, listId);
                break;
            }
            case 9:
            case 6:
            case 5: {
                sceneGame.drawListInventory(graphics, listX, listY, listWidth, listHeight, listId);
                break;
            }
            case 3: {
                sceneGame.drawListStatus(graphics, listX, listY, listWidth, listHeight);
                break;
            }
            case 7: {
                sceneGame.drawListRelationships(graphics, listX, listY, listWidth, listHeight);
                break;
            }
            case 10: {
                sceneGame.drawListFuniture(graphics, listX, listY, listWidth, listHeight);
                break;
            }
            default: {
                AppEngine.ASSERT(false, "unknown list id");
                break;
            }
        }
        // Restore the caller's clip, which the row drawing ran inside.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    protected void drawListDivider(final Graphics graphics, final int x, final int y, final int width) {
        AnimationManager.setColor(graphics, 75);
        graphics.fillRect(x, y, width, 1);
    }
    
    /**
     * Chooses a highlight shape for row index. The first visible row gets a top edge with its
     * corner pixels left out. A row reaching bottom is cut off there, with the same treatment on
     * its lower edge. Other rows get a plain fill starting one pixel down.
     */
    protected void drawListSelect(final Graphics graphics, final int x, final int y, final int width, final int height, final int bottom, final int color, final int index) {
        if (index == this.getListOffset()) {
            this.drawListSelectTop(graphics, x, y, width, height, color);
        }
        else if (y + height >= bottom) {
            this.drawListSelectBottom(graphics, x, y, width, bottom - y, color);
        }
        else {
            this.drawListSelect(graphics, x, y, width, height, color);
        }
    }
    
    private void drawListSelect(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        AnimationManager.setColor(graphics, color);
        graphics.fillRect(x, y + 1, width, height - 1);
    }
    
    private void drawListSelectTop(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        AnimationManager.setColor(graphics, color);
        graphics.fillRect(x + 1, y, width - 2, 1);
        graphics.fillRect(x, y + 1, width, height - 1);
    }
    
    private void drawListSelectBottom(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        AnimationManager.setColor(graphics, color);
        graphics.fillRect(x, y + 1, width, height - 1 - 1);
        graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
    }
    
    /**
     * Builds two counter strings in the engine's buffer and registers them as dynamic strings -9
     * and -8. It then points slots 1 and 2 at them, so the panel shows them through UI ids -14 and
     * -15. Each string is built and registered completely before the buffer is cleared for the
     * next one.
     */
    protected void renderGoalsScreen(final Graphics graphics, final int panelId) {
        final AppEngine m_engine = this.m_engine;
        final int taskCount = m_engine.getSimData().getTaskCount();
        final SDKString clearStringBuffer = m_engine.clearStringBuffer();
        m_engine.appendStringIdToBuffer(558);
        m_engine.appendIntToBuffer(m_engine.getNumGoalsComplete());
        m_engine.appendStringIdToBuffer(30);
        m_engine.appendIntToBuffer(taskCount);
        m_engine.dynamicString(-9, clearStringBuffer);
        this.setUIPlaceholderString(1, -9);
        final SDKString clearStringBuffer2 = m_engine.clearStringBuffer();
        m_engine.appendStringIdToBuffer(557);
        m_engine.appendIntToBuffer(m_engine.getNumGoalsDiscovered());
        m_engine.appendStringIdToBuffer(30);
        m_engine.appendIntToBuffer(taskCount);
        m_engine.dynamicString(-8, clearStringBuffer2);
        this.setUIPlaceholderString(2, -8);
        this.drawUIFullScreen(graphics, panelId);
    }
    
    /**
     * Goal lists scroll without a cursor, with one 27-pixel row per task, matching the row step in
     * drawListGoals.
     */
    protected void initListGoals() {
        this.initList(this.m_engine.getSimData().getTaskCount(), 27, -1);
    }
    
    // completed goals come first, then discovered ones, then undiscovered ones
    private int remapGlobalGoalIndex(final int index) {
        // Orders goals as completed discovered ones, then incomplete discovered ones, then
        // undiscovered ones. Example: tasks 0 to 4, with 0, 1 and 3 discovered and only 1
        // completed. Index 0 gives 1, index 1 gives 0, index 2 gives 3, and index 3 or 4 gives 2.
        // Every index at or past the discovered count returns the first undiscovered task, and
        // drawListGoals draws the same placeholder for all of those.
        final AppEngine m_engine = this.m_engine;
        final int taskCount = m_engine.getSimData().getTaskCount();
        final int numGoalsDiscovered = m_engine.getNumGoalsDiscovered();
        final int numGoalsComplete = m_engine.getNumGoalsComplete();
        int completedCount = 0;
        int pendingCount = 0;
        for (int i = 0; i < taskCount; ++i) {
            if (!m_engine.isDreamDiscovered(i) && index >= numGoalsDiscovered) {
                return i;
            }
            if (m_engine.isDreamDiscovered(i)) {
                if (m_engine.isGoalCompleted(i)) {
                    if (completedCount == index) {
                        return i;
                    }
                    ++completedCount;
                }
                else {
                    if (pendingCount == index - numGoalsComplete && index >= numGoalsComplete) {
                        return i;
                    }
                    ++pendingCount;
                }
            }
        }
        AppEngine.ASSERT(false, "no dreams! (shouldn't happen)");
        return -1;
    }
    
    /**
     * Draws rows from the list offset until the area or the list runs out. Each row has an icon
     * left of a vertical divider, wrapped text to its right centred on the row middle
     * (VCENTER|LEFT), and a divider under the 27-pixel row. listId 2 shows all goals in
     * remapGlobalGoalIndex order, with frames 0, 1 and 2 for open, completed and undiscovered.
     * listId 8 shows promises, using animation 203 for a promise of -1. Other ids show the
     * persona's goals.
     */
    private void drawListGoals(final Graphics graphics, final int x, final int y, final int width, final int height, final int listId) {
        final AppEngine m_engine = this.m_engine;
        final SimData simData = m_engine.getSimData();
        final int iconX = x + 3;
        final int animFrameHeight = AnimationManager.getAnimFrameHeight(575, 0);
        // Centres the icon vertically in the 27-pixel row.
        final int iconOffsetY = 13 - (animFrameHeight >> 1);
        final int dividerX = x + 3 + animFrameHeight + 3;
        final int textX = dividerX + 3;
        final int textWidth = x + width - textX - 3;
        AnimationManager.setColor(graphics, 75);
        graphics.fillRect(dividerX, y, 1, height);
        int rowY = y;
        int row = 0;
        int listOffset = this.getListOffset();
        while (rowY < y + height && listOffset < this.getListNum()) {
            final int index = listOffset;
            int frame = 0;
            int textId;
            int animId;
            if (listId == 2) {
                final int remapGlobalGoalIndex = this.remapGlobalGoalIndex(index);
                if (m_engine.isDreamDiscovered(remapGlobalGoalIndex)) {
                    textId = simData.getDreamDescString(remapGlobalGoalIndex);
                    if (m_engine.isGoalCompleted(remapGlobalGoalIndex)) {
                        animId = 575;
                        frame = 1;
                    }
                    else {
                        animId = 575;
                        frame = 0;
                    }
                }
                else {
                    textId = 556;
                    animId = 575;
                    frame = 2;
                }
            }
            else if (listId == 8) {
                final int promise = simData.getPromise(index);
                textId = simData.getDreamDescString(promise);
                animId = 598;
                if (promise == -1) {
                    animId = 203;
                }
            }
            else {
                textId = simData.getDreamDescString(simData.getPersonaNthGoalItem(index));
                animId = 575;
                frame = (simData.isPersonaGoalsCompleted(index) ? 1 : 0);
            }
            m_engine.drawWrappedStringChunk(row, textId, 1, textWidth, textX, rowY + 13, 6);
            AnimationManager.drawAnimFrame(graphics, animId, frame, iconX, rowY + iconOffsetY);
            ++row;
            rowY += 27;
            ++listOffset;
            this.drawListDivider(graphics, x, rowY, width);
        }
    }
    
    /**
     * Draws a heading and numbered trait lines in a description box. The box is 8 pixels of margin
     * plus six wrapped lines tall, whether measuring or drawing. Element 36 lists the info sim's
     * traits and hides undiscovered ones. Elements 31 and 33 list five traits of sim 0, and 31
     * uses a different heading. A missing or hidden trait is drawn as an underline instead of
     * text.
     */
    public int drawUITraitsList(final Graphics graphics, final int x, final int y, final int width, final int height, final int element) {
        final int boxHeight = 8 + 6 * this.m_uiWrappedLineHeight;
        if (graphics != null) {
            final AppEngine m_engine = this.m_engine;
            final SimData simData = m_engine.getSimData();
            int simIndex = 0;
            int simTraitCount = 5;
            if (element == 36) {
                simIndex = ((SceneGame)this).getInfoSim();
                simTraitCount = simData.getSimTraitCount(simIndex);
            }
            this.drawDescBox(graphics, x, y, width, boxHeight);
            final int textX = x + 4;
            final int textY = y + 4;
            final int traitX = textX + 12;
            final int firstLineY = textY + this.m_uiWrappedLineHeight + 2;
            final int underlineOffset = this.m_uiWrappedLineHeight - 2;
            final int halfWidth = width >> 1;
            int titleId = 651;
            if (element == 31) {
                titleId = 752;
            }
            m_engine.drawString(titleId, 1, textX, textY, 20);
            m_engine.clearStringBuffer();
            int lineY = firstLineY;
            for (int i = 0; i < simTraitCount; ++i) {
                final SDKString clearStringBuffer = m_engine.clearStringBuffer();
                // Each line starts with its 1-based number followed by string 32.
                m_engine.appendIntToBuffer(i + 1);
                m_engine.appendStringIdToBuffer(32);
                m_engine.drawString(clearStringBuffer, 1, textX, lineY, 20);
                int trait = simData.getSimTrait(simIndex, i);
                if (element == 36 && !simData.isTraitDiscovered(simIndex, trait)) {
                    trait = -1;
                }
                if (trait != -1) {
                    m_engine.drawString(simData.getTraitDescString(trait), 1, traitX, lineY, 20);
                }
                else {
                    AnimationManager.setColor(graphics, 0);
                    graphics.fillRect(traitX, lineY + underlineOffset, width - halfWidth, 1);
                }
                lineY += this.m_uiWrappedLineHeight;
            }
            // Portraits are drawn last, over the finished box: the NPC portrait for 36 and the
            // player portrait for 33.
            if (element == 36) {
                ((SceneGame)this).drawUINPCPortrait(graphics, x, y, width, boxHeight);
            }
            else if (element == 33) {
                ((SceneGame)this).drawUIPlayerPortrait(graphics, x, y, width, boxHeight);
            }
        }
        return boxHeight;
    }
    
    /**
     * Sets the title slot (UI id -13) and wraps the text in font 1 at the message box wrap width,
     * which drawGenericMessageBox then shows through panel 1. It must run before
     * drawGenericMessageBox.
     */
    public void prepareGenericMessageBox(final int textId, final int titleId) {
        AppEngine.ASSERT(titleId != -1, "no title supplied to prepareGenericMessageBox!");
        this.setUIPlaceholderString(0, titleId);
        this.m_engine.wrapString(textId, 1, this.m_uiMessageBoxWrapWidth);
    }
    
    public void drawGenericMessageBox(final Graphics graphics) {
        this.drawUIFullScreen(graphics, 1);
    }
    
    /**
     * Works like the message box, but wraps to the narrower text-screen width and resets scrolling
     * to the first line; drawTextScreen shows the result through panel 2.
     */
    public void prepareTextScreen(final int textId, final int titleId) {
        this.setUIPlaceholderString(0, titleId);
        this.m_engine.wrapString(textId, 1, this.m_uiTextScreenWrapWidth);
        this.m_uiTextBoxTopLine = 0;
    }
    
    public void drawTextScreen(final Graphics graphics) {
        this.drawUIFullScreen(graphics, 2);
    }
    
    public void processKeysTextScreen(final int keys) {
        if (this.checkKeys(keys, 0, 8196, 0)) {
            this.m_uiTextBoxTopLine = Math.max(0, this.m_uiTextBoxTopLine - 1);
        }
        if (this.checkKeys(keys, 0, 16640, 0) && this.m_engine.getNumWrappedLines() > this.m_uiTextBoxTopLine + this.m_uiTextScreenMaxLines) {
            ++this.m_uiTextBoxTopLine;
        }
    }
    
    public void drawGenericMenu(final Graphics graphics, final short[] menu, final int flags) {
        this.drawGenericMenu(graphics, menu, flags, null);
    }
    
    /**
     * Draws a popup menu from menu: [0] item count, [1] title string, [2] selected index, [3]
     * first visible index, [4] most visible items or -1 for all, [5..] item string ids (ignored
     * when strings supplies the labels). Flag 0x1 adds a 4-pixel border. Flags 0x2 and 0x4 place a
     * half-width menu at the left or right of the world viewport, and 0x8 places it at the
     * screen's left edge. Flag 0x10 drops the title row, and 0x20 changes the colours and
     * selection style.
     */
    public void drawGenericMenu(final Graphics graphics, final short[] menu, final int flags, final SDKString[] strings) {
        final AppEngine m_engine = this.m_engine;
        final SimWorld simWorld = m_engine.getSimWorld();
        final short itemCount = menu[0];
        final short scrollOffset = menu[3];
        final short selected = menu[2];
        final short maxVisible = menu[4];
        int visibleCount;
        if (maxVisible != -1) {
            visibleCount = Math.min(maxVisible, itemCount);
        }
        else {
            visibleCount = itemCount;
        }
        final int width = ((Displayable)m_engine).getWidth();
        final int height = ((Displayable)m_engine).getHeight();
        int border;
        if ((flags & 0x1) != 0x0) {
            border = 4;
        }
        else {
            border = 0;
        }
        final boolean inViewport = (flags & 0x6) != 0x0;
        int menuWidth;
        if (inViewport) {
            menuWidth = width >> 1;
        }
        else if ((flags & 0x8) != 0x0) {
            menuWidth = width >> 1;
        }
        else {
            menuWidth = width * 4 / 5;
        }
        final int titleHeight = ((flags & 0x10) == 0x0) ? 14 : 0;
        // The height is the title row, 7 pixels of padding, 13 per visible item, 1 more, and the
        // border twice. A titled, bordered menu of 4 items is 14 + 7 + 52 + 1 + 8 = 82.
        int menuHeight = titleHeight + 7 + 13 * visibleCount + 1 + (border << 1);
        int menuX;
        if ((flags & 0x2) != 0x0) {
            menuX = simWorld.getViewportX() + 3;
        }
        else if ((flags & 0x4) != 0x0) {
            menuX = simWorld.getViewportX() + simWorld.getViewportWidth() - menuWidth - 3;
        }
        else if ((flags & 0x8) != 0x0) {
            menuX = 3;
        }
        else {
            menuX = width - menuWidth >> 1;
        }
        int menuY;
        if (inViewport) {
            // Shift binds looser than + and -, so this is (viewportY + viewportHeight -
            // menuHeight) / 2, moved 13 further up for a menu at the viewport's left.
            menuY = (simWorld.getViewportY() + simWorld.getViewportHeight() - menuHeight >> 1) - (((flags & 0x2) != 0x0) ? 13 : 0);
        }
        else {
            // (height - 15 - menuHeight) / 2 centres the menu above the reserved bottom strip.
            menuY = height - 15 - menuHeight >> 1;
        }
        if (border != 0) {
            int outerColor = 77;
            int innerColor = 61;
            if ((flags & 0x20) != 0x0) {
                outerColor = 77;
                innerColor = 76;
            }
            AnimationManager.setColor(graphics, outerColor);
            graphics.drawRect(menuX, menuY, menuWidth, menuHeight);
            AnimationManager.setColor(graphics, innerColor);
            // After the border is drawn, the menu rectangle shrinks by the border on every side
            // and the rest is drawn inside it.
            drawHollowBox(graphics, menuX + 1, menuY + 1, menuWidth - 1, menuHeight - 1, border - 1);
            menuX += border;
            menuY += border;
            menuWidth -= border << 1;
            menuHeight -= border << 1;
        }
        final boolean scrollable = visibleCount != itemCount;
        final int itemX = menuX + 3;
        // Scrollable menus narrow their items to leave room for the scroll bar on the right.
        final int itemWidth = menuWidth - 6 + (scrollable ? -9 : 1);
        final int itemCenterX = itemX + (itemWidth >> 1);
        AnimationManager.setColor(graphics, 76);
        graphics.fillRect(menuX, menuY, menuWidth, menuHeight);
        AnimationManager.setColor(graphics, 77);
        graphics.drawRect(menuX, menuY, menuWidth, menuHeight);
        if ((flags & 0x10) == 0x0) {
            graphics.fillRect(menuX, menuY + titleHeight, menuWidth, 1);
            m_engine.renderScroller(0, graphics, menu[1], 0, menuX + 3, menuY + 0, menuWidth - 6, 17);
        }
        if (scrollable) {
            this.drawScrollBar(graphics, menuX + menuWidth - this.getScrollBarWidth(), menuY + titleHeight + 2, menuHeight - titleHeight - 4, scrollOffset, visibleCount, itemCount, false);
        }
        int itemY = menuY + titleHeight + 7;
        for (int row = 0; row < visibleCount; ++row) {
            final int index = scrollOffset + row;
            int font = 1;
            short stringId = -1;
            if (strings == null) {
                // With no strings array, the label ids come from the menu after its five header
                // entries.
                stringId = menu[5 + index];
            }
            // Items 281 and 282 never get a selection highlight or font 0, though they still use
            // the scroller when selected.
            if (selected == index && stringId != 281 && stringId != 282) {
                font = 0;
                final int selectY = itemY;
                if ((flags & 0x20) != 0x0) {
                    AnimationManager.setColor(graphics, 1);
                    graphics.fillRect(itemX, selectY, itemWidth, 13);
                }
                else if (inViewport) {
                    AnimationManager.setColor(graphics, 77);
                    graphics.fillRect(itemX, selectY, itemWidth, 13);
                }
                else {
                    this.drawMenuSelector(graphics, itemX, selectY, itemWidth, 13);
                }
            }
            // An item with an option value (the result is not -1) draws the label, a space and the
            // value as one line centred on the item.
            final int rmsOptionString = m_engine.getRMSOptionString(stringId);
            if (rmsOptionString != -1) {
                final int labelWidth = m_engine.getStringWidth(stringId, font) + m_engine.getSpaceWidth(font);
                final int labelX = itemCenterX - (labelWidth + m_engine.getStringWidth(rmsOptionString, font) >> 1);
                final int optionX = labelX + labelWidth;
                m_engine.drawString(stringId, font, labelX, itemY, 20);
                m_engine.drawString(rmsOptionString, font, optionX, itemY, 20);
            }
            else if (stringId != -1) {
                // Only the selected item goes through the scroller; the other items are clipped to
                // the item width.
                if (selected == index) {
                    m_engine.renderScroller(1, graphics, stringId, font, itemX, itemY, itemWidth, 17);
                }
                else {
                    m_engine.drawClippedString(graphics, stringId, font, itemX, itemY, itemWidth, 17);
                }
            }
            else {
                final SDKString sdkString = strings[index];
                if (selected == index) {
                    m_engine.renderScroller(1, graphics, sdkString, font, itemX, itemY, itemWidth, 17);
                }
                else {
                    m_engine.drawClippedString(graphics, sdkString, font, itemX, itemY, itemWidth, 17);
                }
            }
            itemY += 13;
        }
    }
    
    /**
     * Selector of three bands: a 1-pixel top line, a fill, and a 1-pixel line one pixel above the
     * bottom.
     */
    public void drawMenuSelector(final Graphics graphics, final int x, final int y, final int width, final int height) {
        AnimationManager.setColor(graphics, 62);
        graphics.fillRect(x, y, width, 1);
        AnimationManager.setColor(graphics, 77);
        graphics.fillRect(x, y + 1, width, height - 3);
        AnimationManager.setColor(graphics, 64);
        graphics.fillRect(x, y + height - 2, width, 1);
    }
    
    /**
     * Vertical scroll bar in a column starting 3 pixels right of x. Animations 608 and 607 draw
     * the end arrows, with a track between them. The thumb is page / total of the track but at
     * least 18 pixels, placed by offset / (total - page). Example: a 100-pixel track with page 4,
     * total 10 and offset 3 gives a 40-pixel thumb 30 pixels down. When page >= total the thumb
     * fills the track, which also avoids dividing by a total - page of zero or less.
     */
    public void drawScrollBar(final Graphics graphics, int x, final int y, final int height, final int offset, final int page, final int total, final boolean framed) {
        x += 3;
        final int animFrameHeight = AnimationManager.getAnimFrameHeight(608, 0);
        final int trackY = y + animFrameHeight + 1 + 2;
        final int trackHeight = height - (animFrameHeight + 1 + 2 << 1);
        int thumbY;
        int thumbHeight;
        if (page >= total) {
            thumbY = trackY;
            thumbHeight = trackHeight;
        }
        else {
            thumbHeight = Math.max(18, trackHeight * page / total);
            thumbY = trackY + (trackHeight - thumbHeight) * offset / (total - page);
        }
        // Arrow frame 1 shows that scrolling in that direction is possible.
        final int upFrame = (offset > 0) ? 1 : 0;
        final int downFrame = (offset + page < total) ? 1 : 0;
        final int thumbFrame = 2;
        final int upY = y + 2;
        final int downY = y + height - 2 - animFrameHeight;
        AnimationManager.drawAnimFrame(graphics, 608, upFrame, x, upY);
        AnimationManager.drawAnimFrame(graphics, 607, downFrame, x, downY);
        // The track background is drawn first with frame 1, then the thumb with frame 2 over it.
        if (thumbFrame == 2) {
            this.drawScrollBarFill(graphics, x, trackY, trackHeight, 1);
        }
        this.drawScrollBarFill(graphics, x, thumbY, thumbHeight, thumbFrame);
        // framed adds top, bottom and right lines. The right line falls at the unshifted x plus
        // the width of frame 611 plus 5, which is the last column that getScrollBarWidth counts.
        if (framed) {
            AnimationManager.setColor(graphics, 77);
            final int frameX = x - 2;
            final int frameWidth = AnimationManager.getAnimFrameWidth(611, 0) + 4;
            graphics.fillRect(frameX, y, frameWidth, 1);
            graphics.fillRect(frameX, y + height - 1, frameWidth, 1);
            graphics.fillRect(frameX + frameWidth, y, 1, height);
        }
    }
    
    /**
     * Stretches one frame set to the given height: 610 at the top, 609 at the bottom, and 611
     * drawn once between them. Everything is clipped vertically to the segment, and the caller's
     * clip is restored afterwards.
     */
    private void drawScrollBarFill(final Graphics graphics, final int x, final int y, final int height, final int frame) {
        final int topHeight = AnimationManager.getAnimFrameHeight(610, frame);
        final int bottomHeight = AnimationManager.getAnimFrameHeight(609, frame);
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(clipX, y, clipWidth, height);
        AnimationManager.drawAnimFrame(graphics, 610, frame, x, y);
        AnimationManager.drawAnimFrame(graphics, 609, frame, x, y + height - bottomHeight);
        final int middleY = y + topHeight;
        graphics.setClip(clipX, middleY, clipWidth, height - (topHeight + bottomHeight));
        AnimationManager.drawAnimFrame(graphics, 611, frame, x, middleY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Column width reserved for drawScrollBar: the middle frame's width plus 3 pixels before it
     * and 3 after it for the gap and frame line.
     */
    public int getScrollBarWidth() {
        return AnimationManager.getAnimFrameWidth(611, 0) + 6;
    }
    
    /**
     * Moves value one step toward target by delta * factor >> shift. The step is at least one
     * unit, so the value always arrives, and it is clamped so it never passes target. Example with
     * factor 1 and shift 2: 0 moving toward 100 steps to 25, while 99 has a step of 0 and moves by
     * sign to 100.
     */
    protected int interpolateValue(int value, final int target, final int factor, final int shift) {
        if (value != target) {
            final int delta = target - value;
            int step = delta * factor >> shift;
            if (step == 0) {
                step = MathExt.sign(delta);
            }
            else if ((delta > 0 && value + step > target) || (delta < 0 && value + step < target)) {
                step = delta;
            }
            value += step;
        }
        return value;
    }
    
    static {
        // One shared params array serves every layout call on every scene; slots 0 to 4 carry the
        // cursor, height and element value.
        s_uiParams = new int[6];
    }
}
