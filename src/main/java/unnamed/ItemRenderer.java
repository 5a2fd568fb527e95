/*
 * Runs a set of front-end screens as one state machine keyed by screenState: a loading screen
 * served by a background thread, a timed intro, the in-game menu, an item panel, an option editor
 * with scrolling value lists, level and item pickers, name entry, slot screens, and confirmation
 * dialogs drawn over them. changeState sets up each screen, and paintContent, onPointer, onScroll
 * and the touch callbacks all switch on screenState, after first giving canvas.overlayState
 * priority whenever it is not -1. Moves that must wait for the canvas go through queueAction,
 * which parks a state in pendingState until onPointer sees input locked. Scroll and animation
 * positions are kept in 16.16 fixed point and advanced by the tick delta that onScroll receives.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ItemRenderer extends WidgetPanel implements Runnable
{
    /**
     * Current screen id. Every paint, key and touch path switches on it, and it is assigned only
     * inside changeState.
     */
    private int screenState = 0;
    /**
     * State queued by queueAction, with 0 meaning nothing is queued. onPointer applies it once
     * canvas.inputLocked is set and then clears it.
     */
    private int pendingState = 0;
    /**
     * Arguments for canvas.setFocus when state 2 is entered. setSelection fills them just before
     * it queues that state.
     */
    private int focusX = 0;
    private int focusY = -1;
    /**
     * State entered when the loading sequence reaches step 2. onActivate sets it.
     */
    private int targetState;
    /**
     * In-game menu list with a 5-short header followed by item ids. Index 0 holds the row count,
     * index 2 the selected row, and index 5 onward the ids, which is how drawMenuPanel and
     * onPointer read it.
     */
    private short[] gameState;
    /**
     * Step of the loading sequence: 0 builds the menu and starts audio, 1 waits for the canvas
     * load, 2 enters targetState.
     */
    private int loadStep;
    private Thread loaderThread;
    /**
     * Handshake with the loader thread: 0 asks run() for one tickLoading call, 1 means that call
     * was taken and the thread is waiting, and 2 lets the thread end.
     */
    private int loaderStatus;
    /**
     * Item panel list with the same header-plus-ids layout as gameState, built once by
     * initViewData. Index 2 is the selected entry.
     */
    private short[] viewState;
    /**
     * One sprite per panel item, indexed like the ids added in initViewData, and handed to
     * paintMenuWithIcons.
     */
    private Sprite[] cells;
    /**
     * Intro timeline: the current phase, time spent in it and its length, all in the units of the
     * onScroll delta. setPhase zeroes the timer.
     */
    private int phase;
    private int phaseTimer;
    private int phaseLength;
    /**
     * Animated selector drawn by drawSelector. It starts inactive and is re-armed through
     * updateSelectorImage whenever its animation stops.
     */
    private ScrollBar spinner;
    /**
     * Image drawn over the spinner, chosen together with the spinner image in updateSelectorImage.
     */
    private int selectorImageId;
    /**
     * Ids of the option rows in state 10, in display order. menuIndex indexes this table, and the
     * row image frames follow the same order.
     */
    private static final short[] menuItemIds = new short[] {
        730, 731, 732, 733, 734, 735, 736, 737, 738, 739, 740, 741, 742
    };
    /**
     * Buffers that viewport.load fills and canvas.animate reads in refreshView, reused on every
     * refresh.
     */
    private int[] coordA = new int[32];
    private int[] coordB = new int[32];
    /**
     * Arrows above and below the option list. 580 and 572 are their idle animations, and 581 and
     * 573 are the short press animations started on up and down input.
     */
    private ScrollBar upArrow;
    private ScrollBar downArrow;
    /**
     * Selected row in menuItemIds.
     */
    private int menuIndex;
    /**
     * Vertical offset of the option list and horizontal offset of the value strip, both 16.16.
     * updateScrollPositions moves each toward its *Target field.
     */
    private int listScroll;
    private int listScrollTarget;
    /**
     * DataModel value index that the current row edits, or -1 when the row writes no value
     * directly.
     */
    private int optionIndex;
    /**
     * Viewport track whose colors the current row shows as swatches, or -1 when it shows image
     * frames instead.
     */
    private int arrayId;
    private int valueScroll;
    private int valueScrollTarget;
    /**
     * Frame that encloses the value strip. selectMenuItem always sets it to 709.
     */
    private int valueFrameId;
    /**
     * Image ids for the chosen value and for the other values in the strip.
     */
    private int selectedImageId;
    private int normalImageId;
    /**
     * Value of the selected row. It is kept between minIndex and maxIndex, except on row 730,
     * which wraps in loadRecord.
     */
    private int selectedValue;
    private int minIndex;
    private int maxIndex;
    /**
     * Whether rows 738, 741 and 735 are available. When false, those rows are drawn greyed and
     * selectMenuItem steps over them.
     */
    private boolean musicOn;
    private boolean soundOn;
    private boolean hintsOn;
    /**
     * Each entry is passed to SpriteSheet.drawFrame before one horizontal band is filled, so each
     * table gives a banded fill from top to bottom.
     */
    private static final int[] gradientA = new int[] {
        11, 12, 13, 14, 15, 14, 13, 12, 11
    };
    private static final int[] gradientB = new int[] {
        16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30
    };
    private static final int[] gradientC = new int[] {
        31, 32, 33, 34, 35, 36, 37, 38, 39
    };
    /**
     * Letters offered in name entry, indexed by charIndex. A new position always starts at index
     * 0, 'A'.
     */
    private static final char[] alphabet = new char[] {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
        'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };
    /**
     * nameEditing is true while the letter at nameSlot is being chosen. nameSlot is the cursor
     * position from 0 to 8, charHoldTimer drives the cursor blink and the auto-commit, and
     * charIndex is the current letter.
     */
    private boolean nameEditing;
    private int nameSlot;
    private int charHoldTimer;
    private int charIndex;
    /**
     * Letter index committed for each of the eight name positions.
     */
    private int[] nameChars = new int[8];
    /**
     * True in states 14 and 15 when focus is on the button below the three slots (slot 3) rather
     * than on a slot.
     */
    private boolean keypadFocused;

    static
    {
        char[][] keypadChars = {
            { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
            { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' },
            { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' },
            { 'W', 'X', 'Y', 'Z', '9' }, { '0' }
        };
    }

    /**
     * Sets the canvas render flags, creates the three ScrollBar animators, and leaves the spinner
     * inactive until a screen needs it.
     */
    public ItemRenderer(GameCanvas canvas)
    {
        super(canvas);
        canvas.renderFlags = 197379;
        this.upArrow = new ScrollBar();
        this.downArrow = new ScrollBar();
        this.spinner = new ScrollBar();
        this.spinner.setActive(false);
    }

    /**
     * Prepares layout and panel data, then picks the first screen. Direction -1 is treated as 7.
     * Directions 4 and 5 are entered at once, with state 6 as the later target; any other
     * direction first shows the loading screen (state 1). Example: -1 becomes 7, state 1 is shown,
     * and once tickLoading reaches step 2 it calls changeState(7). loadStep is cleared last so the
     * loading sequence always starts over.
     */
    public final void onActivate(int direction)
    {
        initLayout();
        super.canvas.resetView();
        initViewData();
        if (direction == -1)
        {
            direction = 7;
        }
        this.targetState = direction;
        if (direction != 4 && direction != 5)
        {
            changeState(1);
        }
        else
        {
            this.targetState = 6;
            changeState(direction);
        }
        this.loadStep = 0;
    }

    /**
     * Called on each tick of state 1, with the tick value handed to canvas.setMode. The first call
     * of each load starts a loader thread. Later calls set loaderStatus back to 0, so the waiting thread runs
     * one more tickLoading.
     */
    private void beginLoad(int mode)
    {
        super.canvas.setMode(mode);
        // A new loader thread is created only when none is running.
        // The thread returns by itself once loaderStatus reaches 2.
        if (this.loaderThread == null || !this.loaderThread.isAlive())
        {
            this.loaderThread = new Thread(this);
            this.loaderStatus = 0;
            this.loaderThread.start();
        }
        else
        {
            this.loaderStatus = 0;
        }
    }

    /**
     * Loader thread body. It performs one tickLoading per request; otherwise it waits up to a
     * second at a time and rechecks the status. It returns when step 2 sets loaderStatus to 2.
     */
    public final void run()
    {
        while (this.loaderStatus != 2)
        {
            if (this.loaderStatus != 0)
            {
                try
                {
                    synchronized (this)
                    {
                        wait(1000L);
                        continue;
                    }
                }
                catch (InterruptedException e)
                {
                    continue;
                }
            }
            // The request is marked taken before the work starts, so the next pass of the loop
            // waits until beginLoad asks again.
            this.loaderStatus = 1;
            tickLoading();
        }
    }

    /**
     * One step of the loading sequence, run on the loader thread. If the canvas is busy it returns
     * without advancing and leaves loaderStatus at 1, so the same step is retried after the next
     * beginLoad.
     */
    private void tickLoading()
    {
        GameCanvas canvas;
        if ((canvas = super.canvas).isBusy())
        {
            return;
        }
        new StringBuffer().append("updateLoadingState: ").append(this.loadStep).toString();
        switch (this.loadStep)
        {
            case 0:
            {
                // Fifteen shorts: the 5-short header plus room for ten item ids.
                this.gameState = new short[15];
                initGameState(-1);
                startMusic();
                // onReset stops this same sound 1.
                SoundPlayer.play(1);
                ++this.loadStep;
                canvas.startLoad();
                break;
            }
            case 1:
            {
                // Stays on step 1 until canvas.isLoaded(4) is true. Each beginLoad retries the
                // check.
                if (!canvas.isLoaded(4))
                {
                    break;
                }
                ++this.loadStep;
                break;
            }
            case 2:
            {
                // Entering targetState replaces the loading screen, and status 2 lets run()
                // return.
                changeState(this.targetState);
                this.loaderStatus = 2;
            }
        }
    }

    private void startMusic()
    {
        super.canvas.musicPlayer.play(10);
    }

    public final void update()
    {
    }

    /**
     * Reverses what loading started: stops the music player and sound 1, then resets the canvas
     * layer and palette.
     */
    public final void onReset()
    {
        super.canvas.setLayer(3076, -1);
        super.canvas.setPalette(-1);
        MusicPlayer musicPlayer;
        (musicPlayer = super.canvas.musicPlayer).stop();
        SoundPlayer.stop(1);
    }

    /**
     * Paints by overlay first, then by screen. Overlay 5 is the item panel, drawn over the
     * backdrop in state 4 and over the title bar otherwise; any other overlay gets the title bar,
     * the canvas overlay and the HUD. Without an overlay each state has its own painter. States 16
     * to 19 first paint the screen they were opened from (slots, value list, name entry, in-game
     * menu), then the back layer, top layer and HUD above it.
     */
    public final void paintContent(Graphics graphics)
    {
        GameCanvas canvas;
        int overlayState;
        if ((overlayState = (canvas = super.canvas).overlayState) != -1)
        {
            if (overlayState == 5)
            {
                if (this.screenState == 4)
                {
                    drawBackdrop(graphics, 77);
                }
                else
                {
                    drawTitleBar(graphics);
                }
                drawPanel(graphics);
            }
            else
            {
                drawTitleBar(graphics);
                canvas.drawOverlay(graphics);
                canvas.drawHud(graphics);
            }
        }
        else
        {
            switch (this.screenState)
            {
                case 1:
                {
                    canvas.drawIntro(graphics);
                    break;
                }
                case 4:
                {
                    drawBackdrop(graphics, 77);
                    drawPanel(graphics);
                    break;
                }
                case 5:
                {
                    drawBackdrop(graphics, 77);
                    paintTopLayer(graphics);
                    canvas.drawHud(graphics);
                    break;
                }
                case 6:
                {
                    drawPhase(graphics);
                    break;
                }
                case 7:
                {
                    drawTitleBar(graphics);
                    drawMenuPanel(graphics);
                    break;
                }
                case 8:
                {
                    paintSoftKeys(graphics, 3);
                    canvas.drawHud(graphics);
                    break;
                }
                case 9:
                {
                    canvas.menuModel.draw(graphics);
                    // Registers touch regions 1, 2, 8 and 9 at fixed pixel positions, whatever the
                    // screen size.
                    GameCanvas.drawRegion(1, 30, 85, 30, 30);
                    GameCanvas.drawRegion(2, 190, 85, 30, 30);
                    GameCanvas.drawRegion(8, 25, 235, 193, 16);
                    GameCanvas.drawRegion(9, 25, 253, 193, 16);
                    break;
                }
                case 10:
                {
                    drawValueList(graphics);
                    break;
                }
                case 11:
                {
                    drawHelp(graphics);
                    break;
                }
                case 12:
                {
                    drawMenu(graphics);
                    break;
                }
                case 13:
                {
                    drawNameScreen(graphics);
                    break;
                }
                case 14:
                case 15:
                {
                    drawSettings(graphics);
                    break;
                }
                case 16:
                {
                    drawSettings(graphics);
                    canvas.drawBack(graphics);
                    paintTopLayer(graphics);
                    canvas.drawHud(graphics);
                    break;
                }
                case 17:
                {
                    drawValueList(graphics);
                    canvas.drawBack(graphics);
                    paintTopLayer(graphics);
                    canvas.drawHud(graphics);
                    break;
                }
                case 18:
                {
                    drawNameScreen(graphics);
                    canvas.drawBack(graphics);
                    paintTopLayer(graphics);
                    canvas.drawHud(graphics);
                    break;
                }
                case 19:
                {
                    drawTitleBar(graphics);
                    drawMenuPanel(graphics);
                    canvas.drawBack(graphics);
                    paintTopLayer(graphics);
                    canvas.drawHud(graphics);
                }
            }
        }
    }

    /**
     * Key-style input; the arguments go to handleKey, and on the name screen the first one is
     * passed on as the key. Checks run in a fixed order. The loading screen ignores input, a
     * queued state is applied first, a busy canvas drops the event, an open overlay is served
     * next, and only then does the current screen's branch run. Within a branch the first
     * handleKey match wins.
     */
    public final void onPointer(int x, int y)
    {
        if (1 == this.screenState)
        {
            return;
        }
        GameCanvas canvas;
        // A state parked by queueAction is applied here and the event is consumed. The queued
        // screen therefore appears on the first input after the canvas locks input.
        if (((canvas = super.canvas).inputLocked) && this.pendingState != 0)
        {
            changeState(this.pendingState);
            canvas.clearAction();
            this.pendingState = 0;
            return;
        }
        if (canvas.isBusy())
        {
            return;
        }
        int overlayState;
        if ((overlayState = canvas.overlayState) != -1)
        {
            if (overlayState == 5)
            {
                handlePanelPointer(x, y);
            }
            else
            {
                canvas.forwardPointer(x, y);
            }
            // If the overlay closed during this event, changeState runs again for the current
            // screen so that its masks and layers are set up again.
            if (canvas.overlayState == -1)
            {
                changeState(this.screenState);
            }
        }
        else
        {
            switch (this.screenState)
            {
                case 4:
                    handlePanelPointer(x, y);
                    break;
                case 5:
                {
                    if (handleKey(x, y, 4128, 256))
                    {
                        // Both answers in state 5 set the music player and then queue state 1, the
                        // loading screen.
                        canvas.musicPlayer.setEnabled(true);
                        queueAction(1);
                        break;
                    }
                    if (handleKey(x, y, 0, 512))
                    {
                        canvas.musicPlayer.setEnabled(false);
                        queueAction(1);
                        break;
                    }
                    break;
                }
                case 6:
                    handlePhasePointer(x, y);
                    break;
                case 7:
                {
                    if (handleKey(x, y, 4128, 16))
                    {
                        // Row ids start after the 5-short header, so a selection of 2 reads
                        // gameState[7].
                        int index = 5 + this.gameState[2];
                        handleItemAction(this.gameState[index]);
                        break;
                    }
                    if (handleKey(x, y, 0, 4))
                    {
                        changeState(19);
                        break;
                    }
                    // Any other input moves the selection within gameState.
                    canvas.selectInGame(this.gameState, x);
                    break;
                }
                case 8:
                {
                    // List navigation runs before the back check, so one event can both move the
                    // list and leave the screen.
                    handleListKey(x, y);
                    if (handleKey(x, y, 0, 4))
                    {
                        changeState(7);
                    }
                    break;
                }
                case 10:
                {
                    handleMenuPointer(x, y);
                    break;
                }
                case 11:
                {
                    handleSettingsPointer(x, y);
                    break;
                }
                case 12:
                {
                    handleListPointer(x, y);
                    break;
                }
                case 13:
                {
                    handleNameEntryPointer(x, y);
                    break;
                }
                case 14:
                case 15:
                {
                    handleSlotPointer(x, y);
                    break;
                }
                case 16:
                {
                    if (handleKey(x, y, 4128, 256))
                    {
                        // Confirming dialog 16 applies the focused slot and commits before
                        // returning to the slot screen.
                        canvas.setKeypad(canvas.keypadIndex);
                        canvas.commit();
                        changeState(14);
                        break;
                    }
                    if (handleKey(x, y, 0, 512))
                    {
                        changeState(15);
                        break;
                    }
                    break;
                }
                case 17:
                {
                    if (handleKey(x, y, 4128, 256))
                    {
                        changeState(14);
                        break;
                    }
                    if (handleKey(x, y, 0, 516))
                    {
                        changeState(10);
                        break;
                    }
                    break;
                }
                case 18:
                {
                    if (handleKey(x, y, 4128, 256))
                    {
                        // Confirming dialog 18 resets the track and the slot, then queues state 2
                        // with focus (2, -1) through setSelection.
                        canvas.resetTrack();
                        canvas.resetSlot();
                        setSelection(2, -1);
                        break;
                    }
                    if (handleKey(x, y, 0, 516))
                    {
                        changeState(13);
                        break;
                    }
                    break;
                }
                case 19:
                {
                    if (handleKey(x, y, 4128, 256))
                    {
                        // Confirming dialog 19 enters state 3, where changeState calls
                        // canvas.reset().
                        changeState(3);
                        break;
                    }
                    if (handleKey(x, y, 0, 516))
                    {
                        changeState(7);
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Per-tick update with the elapsed delta. In state 1 it only requests the next loading step.
     * Otherwise it advances the timeline, menu model, spinner, scroll or name-entry animation of
     * the current state; states without a case have no tick work.
     */
    public final void onScroll(int delta)
    {
        if (this.screenState == 1)
        {
            beginLoad(delta);
            return;
        }
        switch (this.screenState)
        {
            case 6:
                tickPhase(delta);
                break;
            case 9:
                handleSelect();
                break;
            case 10:
            {
                setSpinnerFrame(delta, false);
                updateScrollPositions(delta);
                break;
            }
            case 11:
            {
                setSpinnerFrame(delta, true);
                break;
            }
            case 12:
            {
                setSpinnerFrame(delta, true);
                setVolume(delta);
                break;
            }
            case 13:
            {
                updateNameEntry(delta);
                break;
            }
            case 14:
            {
                setSpinnerFrame(delta, false);
                break;
            }
        }
    }

    /**
     * Switches screens. It resets the shared screen and the canvas layers and cursor, then runs
     * the setup for the new state. prevState lets states 10 and 13 tell whether they are being
     * re-entered from their own sub-screens and should keep their position. Calling it with the
     * current state re-applies that state's setup, as onPointer does after an overlay closes.
     */
    private void changeState(int state)
    {
        GameCanvas.resetScreen();
        GameCanvas canvas = super.canvas;
        int prevState = this.screenState;
        this.screenState = state;
        canvas.clearLayers();
        canvas.resetCursor();
        switch (this.screenState)
        {
            case 1:
            {
                canvas.setMask(0, 0);
                break;
            }
            case 2:
            {
                canvas.setFocus(this.focusX, this.focusY);
                break;
            }
            case 3:
            {
                canvas.reset();
                break;
            }
            case 4:
            {
                canvas.setMask(0, 0x4000);
                break;
            }
            case 5:
            {
                canvas.setMask(0x200, 0x100);
                setWideValue(81, 82);
                break;
            }
            case 6:
            {
                // The intro timeline restarts from phase 0 every time state 6 is entered.
                canvas.setPalette(10);
                canvas.setStyle(2);
                canvas.setMask(0, 0);
                startTimeline();
                break;
            }
            case 7:
            {
                canvas.setPalette(10);
                // Phase 18 is the finished timeline. drawMenuPanel tests phase >= 15, 16 and 17
                // but never equals 18, so it draws the panel complete, with title, all rows and
                // the back control.
                this.phase = 18;
                canvas.setLayer(2, 0);
                canvas.setMask(0, 0x10);
                break;
            }
            case 8:
            {
                resetList();
                canvas.setMask(4, 0);
                break;
            }
            case 9:
            {
                canvas.setPalette(-1);
                canvas.menuOpen = true;
                canvas.menuModel.open();
                break;
            }
            case 10:
            {
                this.upArrow.animateTo(580, 20);
                this.downArrow.animateTo(572, 20);
                // Coming back from 11 or 17 keeps the current row and value. Any other entry
                // starts at row 0 with the scroll set directly.
                if ((prevState != 11) && (prevState != 17))
                {
                    selectMenuItem(0, 0);
                }
                else if (prevState == 11)
                {
                    updateSelectorImage(false);
                }
                canvas.setMask(4, 2);
                break;
            }
            case 11:
            {
                openLevelPicker();
                updateSelectorImage(true);
                canvas.setLabel(743, 1, narrowWidth);
                // Mask argument 2 is used only when an active level exists, that is, when
                // activeIndex is not -1.
                canvas.setMask(4, canvas.dataModel.activeIndex != -1 ? 2 : 0);
                break;
            }
            case 12:
            {
                openSavedList();
                updateSelectorImage(true);
                canvas.setLabel(751, 1, narrowWidth);
                // Evaluates to 2 only when getStage() returns 5, and to 0 otherwise.
                canvas.setMask(4, (5
                                          == canvas.dataModel.getStage() ? 1 : 0)
                                          != 0 ? 2 : 0);
                break;
            }
            case 13:
            {
                // Returning from dialog 18 keeps the name being edited. Any other entry puts the
                // cursor back at the end of the current name.
                if (prevState != 18)
                {
                    resetNameEntry();
                }
                this.upArrow.animateTo(580, 20);
                this.downArrow.animateTo(572, 20);
                canvas.setMask(4, canvas.nameLength() != 0 ? 2 : 0);
                break;
            }
            case 14:
            {
                this.keypadFocused = false;
                refreshView(false);
                canvas.setMask(4, 16);
                break;
            }
            case 15:
            {
                this.keypadFocused = false;
                // State 15 always shows tab 0, and the view is refreshed only if another tab had
                // been active.
                if (canvas.keypadIndex != 0)
                {
                    canvas.setTab(0);
                    refreshView(false);
                }
                canvas.setMask(64, canvas.canConfirm() ? 32 : 0);
                break;
            }
            case 16:
            {
                canvas.setMask(0x200, 0x100);
                setWideValue(58, 57);
                break;
            }
            case 17:
            {
                setWideValue(60, 59);
                canvas.setMask(0x200, 0x100);
                break;
            }
            case 18:
            {
                setWideValue(61, 55);
                canvas.setMask(0x200, 0x100);
                break;
            }
            case 19:
            {
                setWideValue(71, 45);
                canvas.setMask(0x200, 0x100);
            }
        }
    }

    /**
     * Parks a state for onPointer to apply and pauses the canvas if it is not already paused. The
     * switch happens on the next input event seen while canvas.inputLocked is true.
     */
    private void queueAction(int state)
    {
        this.pendingState = state;
        if (!super.canvas.isPaused())
        {
            super.canvas.pause();
        }
    }

    /**
     * Stores the focus for state 2 and queues that state. changeState reads the values when the
     * queued state is finally applied.
     */
    private void setSelection(int x, int y)
    {
        this.focusX = x;
        this.focusY = y;
        queueAction(2);
    }

    /**
     * Rebuilds the in-game menu in gameState: the header from fillItems, then ids 54, 62, 63 and
     * 64, then 66 only if menuModel has options, and 45 last. It then selects row index
     * (tickLoading passes -1). handleItemAction maps these same ids to actions, so the order here
     * is the on-screen order.
     */
    public final void initGameState(int index)
    {
        short[] gameState;
        GameCanvas.fillItems(gameState = this.gameState, 53,
                             super.canvas.sceneId);
        GameCanvas.addItem(gameState, 54);
        GameCanvas.addItem(gameState, 62);
        GameCanvas.addItem(gameState, 63);
        GameCanvas.addItem(gameState, 64);
        if (super.canvas.menuModel.hasOptions())
        {
            GameCanvas.addItem(gameState, 66);
        }
        GameCanvas.addItem(gameState, 45);
        GameCanvas.selectItem(gameState, index);
    }

    /**
     * Runs the action for a menu id. 54 opens the slot screen on tab 0, 45 asks for confirmation
     * (dialog 19), 62 opens list state 8 and 66 menu-model state 9. 63 and 64 only switch the
     * canvas page without changing state, and unknown ids do nothing.
     */
    private void handleItemAction(int id)
    {
        GameCanvas canvas = super.canvas;
        switch (id)
        {
            case 54:
            {
                canvas.setTab(0);
                changeState(14);
                break;
            }
            case 45:
            {
                changeState(19);
                break;
            }
            case 62:
            {
                changeState(8);
                break;
            }
            case 66:
            {
                changeState(9);
                break;
            }
            case 63:
            {
                canvas.setPage(0);
                break;
            }
            case 64:
            {
                canvas.setPage(3);
            }
        }
    }

    /**
     * Tick of state 9. While the menu model is active it advances on every tick; once inactive,
     * the menu is closed and the in-game menu (state 7) returns.
     */
    private void handleSelect()
    {
        MenuModel menuModel;
        if ((menuModel = super.canvas.menuModel).active)
        {
            menuModel.advance();
        }
        else
        {
            super.canvas.menuOpen = false;
            changeState(7);
        }
    }

    /**
     * Builds the panel list and its sprites once; later activations reuse them, selection
     * included. Items 0 to itemTotal-1 are added in order, so each id equals its index. The
     * canvas's selectedItem, when not -1, becomes the first selection.
     */
    private void initViewData()
    {
        if (this.viewState == null)
        {
            int itemTotal = super.canvas.itemTotal;
            short[] items = new short[5 + itemTotal];
            this.viewState = items;
            GameCanvas.fillItems(items, 3, super.canvas.sceneId);
            Sprite[] sprites = new Sprite[itemTotal + 1];
            this.cells = sprites;
            for (int i = 0; i < itemTotal; i++)
            {
                GameCanvas.addItem(items, i);
                sprites[i] = SoundPlayer.createSprite(i, 0, null);
            }
            int selectedItem;
            if ((selectedItem = super.canvas.selectedItem) != -1)
            {
                items[2] = (short) selectedItem;
            }
        }
    }

    /**
     * Panel painting shared by state 4 and overlay 5: the viewState rows with their sprites, then
     * the HUD.
     */
    private void drawPanel(Graphics graphics)
    {
        paintMenuWithIcons(graphics, this.viewState, 1, this.cells);
        super.canvas.drawHud(graphics);
    }

    /**
     * Item panel input, used both as state 4 and as overlay 5. Fire applies and commits the
     * selected item, then closes the overlay with setPage(0) or, in state 4, queues the music
     * question (state 5). Back acts only in the overlay: it replays the sound of the canvas's
     * committed item and closes. Anything else moves the selection and plays the new item's sound
     * if the selection changed.
     */
    private void handlePanelPointer(int x, int y)
    {
        GameCanvas canvas = super.canvas;
        short selected = this.viewState[2];
        if (handleKey(x, y, 4128, 16384))
        {
            canvas.applyItem(selected);
            canvas.commit();
            if (canvas.overlayState == 5)
            {
                canvas.setPage(0);
            }
            else
            {
                queueAction(5);
            }
        }
        else if (handleKey(x, y, 0x80000, 0x8000))
        {
            if (canvas.overlayState == 5)
            {
                SoundPlayer.playSfx(canvas.selectedItem);
                canvas.setPage(0);
            }
        }
        else
        {
            canvas.selectInGame(this.viewState, x);
            short newSelected;
            if ((newSelected = this.viewState[2]) != selected)
            {
                SoundPlayer.playSfx(newSelected);
            }
        }
    }

    private void startTimeline()
    {
        super.canvas.resetTimeline();
        setPhase(0);
    }

    /**
     * Enters a timeline phase and looks up its length in tick units. Phase 16 lasts 200 per menu
     * row, matching drawMenuPanel revealing one row every 200; six rows give 1200. Phase 18 ends
     * the timeline by switching to state 7 and keeps length 0.
     */
    private void setPhase(int newPhase)
    {
        int length = 0;
        switch (newPhase)
        {
            case 0:
            {
                length = 500;
                break;
            }
            case 15:
            {
                length = 750;
                break;
            }
            case 13:
            {
                length = 750;
                break;
            }
            case 12:
            {
                length = 750;
                break;
            }
            case 14:
            {
                length = 500;
                break;
            }
            case 7:
            {
                length = 750;
                break;
            }
            case 5:
            {
                length = 600;
                break;
            }
            case 6:
            {
                length = 300;
                break;
            }
            case 4:
            {
                length = 500;
                break;
            }
            case 16:
            {
                length = gameState[0] * 200;
                break;
            }
            case 17:
            {
                length = 500;
                break;
            }
            case 1:
            {
                length = 1000;
                break;
            }
            case 3:
            {
                length = 600;
                break;
            }
            case 2:
            {
                length = 2000;
                break;
            }
            case 9:
            {
                length = 600;
                break;
            }
            case 11:
            {
                length = 300;
                break;
            }
            case 10:
            {
                length = 600;
                break;
            }
            case 8:
            {
                length = 700;
                break;
            }
            case 18:
            {
                changeState(7);
            }
        }
        // These are assigned after the switch, so phase 18 is still recorded as 18 after
        // changeState(7) has run.
        this.phase = newPhase;
        this.phaseTimer = 0;
        this.phaseLength = length;
    }

    /**
     * Adds the tick delta and advances at most one phase per call; any overshoot is lost because
     * setPhase zeroes the timer. Example: in phase 0 (length 500), a timer of 480 plus 40 gives
     * 520, so phase 1 starts at 0 rather than 20. Phase 13 never advances on time: its timer wraps
     * every 750 to drive the blink in drawProgressBars, and only handlePhasePointer leaves it.
     */
    private void tickPhase(int delta)
    {
        this.phaseTimer += delta;
        if (this.phaseTimer >= this.phaseLength)
        {
            if (this.phase == 13)
            {
                this.phaseTimer %= 750;
            }
            else
            {
                setPhase(this.phase + 1);
            }
        }
    }

    /**
     * A key moves the intro forward only from the waiting phase 13. Input during any other phase
     * is ignored.
     */
    private void handlePhasePointer(int x, int y)
    {
        if ((this.phase == 13) && handleKey(x, y, 4128, 0))
        {
            setPhase(this.phase + 1);
        }
    }

    /**
     * Paints the intro for the current phase after registering region 5 over the whole screen.
     * Phases 1 to 3 show the header fading, 7 to 13 build up the bar pieces, and 14 to 17 grow the
     * menu panel. Painters that serve several phases check the phase themselves.
     */
    private void drawPhase(Graphics graphics)
    {
        GameCanvas.drawRegion(5, 0, 0,
                              ((Displayable) super.canvas).getWidth(),
                              ((Displayable) super.canvas).getHeight());
        switch (this.phase)
        {
            case 0:
                drawBackdrop(graphics, 0);
                break;
            case 15:
                drawTitleBar(graphics);
                drawMenuPanel(graphics);
                break;
            case 13:
                drawProgressBars(graphics);
                break;
            case 12:
                drawProgressBars(graphics);
                break;
            case 14:
                drawProgressBars(graphics);
                drawMenuPanel(graphics);
                break;
            case 7:
                drawBackdrop(graphics, 101);
                drawProgressBars(graphics);
                drawFadeIn(graphics, this.phaseLength - this.phaseTimer,
                           this.phaseLength);
                break;
            case 5:
                fillShade(graphics, this.phaseTimer, this.phaseLength);
                break;
            case 6:
                drawBackdrop(graphics, 101);
                break;
            case 4:
                drawBackdrop(graphics, 0);
                break;
            case 16:
            case 17:
                drawTitleBar(graphics);
                drawMenuPanel(graphics);
                break;
            case 1:
                drawHeader(graphics);
                drawFadeOut(graphics, this.phaseLength - this.phaseTimer,
                            this.phaseLength);
                break;
            case 3:
                drawHeader(graphics);
                drawFadeOut(graphics, this.phaseTimer, this.phaseLength);
                break;
            case 2:
                drawHeader(graphics);
                break;
            case 9:
            case 11:
            case 10:
            case 8:
                drawBackdrop(graphics, 101);
                drawProgressBars(graphics);
        }
    }

    /**
     * Fills the screen with a grey on layer 66, where shade = 255 - min(value * 255 / max, 255).
     * Example: value 250 and max 1000 give 63, so the shade is 192 and the color 0xFFC0C0C0. Phase
     * 1 passes the remaining time, so the shade climbs from 0 to 255; phase 3 passes the elapsed
     * time, so it falls back.
     */
    private void drawFadeOut(Graphics graphics, int value, int max)
    {
        GameCanvas canvas = super.canvas;
        int shade = 255 - Math.min(value * 255 / max, 255);
        canvas.fillLayer(graphics, 66, 0xff000000 | shade
                << 16 | shade << 8 | shade << 0, 0, 0,
                ((Displayable) canvas).getWidth(),
                ((Displayable) canvas).getHeight());
    }

    /**
     * Same grey fill on layer 65, but the shade rises with value: 500 of 1000 gives 127.
     */
    private void drawFadeIn(Graphics graphics, int value, int max)
    {
        GameCanvas canvas = super.canvas;
        int shade = Math.min(value * 255 / max, 255);
        canvas.fillLayer(graphics, 65, 0xff000000 | shade
                << 16 | shade << 8 | shade << 0, 0, 0,
                ((Displayable) canvas).getWidth(),
                ((Displayable) canvas).getHeight());
    }

    /**
     * Paints the grey straight through Graphics rather than a canvas layer. Phase 5 passes the
     * elapsed time, so the shade grows from 0 to 255 across the phase.
     */
    private void fillShade(Graphics graphics, int value, int max)
    {
        Displayable canvas = super.canvas;
        int shade = Math.min(value * 255 / max, 255);
        graphics.setColor(0xff000000 | shade << 16 | shade << 8 | shade << 0);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Fills the whole canvas after SpriteSheet.drawFrame applies the given frame. The same
     * drawFrame-then-fill pairing sets the fill for every flat area in this class.
     */
    private void drawBackdrop(Graphics graphics, int frame)
    {
        Displayable canvas = super.canvas;
        SpriteSheet.drawFrame(graphics, frame);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Backdrop frame 60 with image 566 placed at the view width and height.
     */
    private void drawHeader(Graphics graphics)
    {
        GameCanvas canvas = super.canvas;
        drawBackdrop(graphics, 60);
        SpriteSheet.drawAt(graphics, 566, 0, canvas.getViewWidth(),
                           canvas.getViewHeight());
    }

    /**
     * Draws pieces of image 567 cumulatively. Each piece appears from its phase onward and is
     * animated only during its own phase, by progress, the timer as a 16.16 fraction of the phase
     * length. Pieces 8 and 6 appear from phases 12 and 11, piece 0 always, pieces 1 and 2 from 8,
     * icon 3 from 9, pieces 4 and 5 from 10, and a blinking item in phase 13.
     */
    private void drawProgressBars(Graphics graphics)
    {
        GameCanvas canvas;
        int width = (canvas = super.canvas).getViewWidth();
        int height = canvas.getViewHeight();
        int progress = 0;
        // Avoids dividing by a zero phase length; progress then stays 0.
        if (this.phaseLength != 0)
        {
            progress = MathUtil.ratio(this.phaseTimer, this.phaseLength);
        }
        if (this.phase >= 12)
        {
            SpriteSheet.drawAt(graphics, 567, 8, width, height);
            if (this.phase == 12)
            {
                drawFadeIn(graphics, this.phaseLength - this.phaseTimer,
                           this.phaseLength);
            }
        }
        if (this.phase >= 11)
        {
            SpriteSheet.drawAt(graphics, 567, 6, width, height);
            if (this.phase == 11)
            {
                drawFadeIn(graphics, this.phaseLength - this.phaseTimer,
                           this.phaseLength);
            }
        }
        SpriteSheet.drawAt(graphics, 567, 0, width, height);
        int barWidth = width;
        if (this.phase == 10)
        {
            // Phase 10 eases the bar from the full canvas width to the view width with mode 3,
            // which overshoots. overflow goes negative only during that overshoot, and piece 1 and
            // the icon shift left with it.
            barWidth = easeValue(((Displayable) canvas).getWidth(), width,
                                 progress, 3);
        }
        int overflow = Math.min(0, barWidth - width);
        if (this.phase >= 8)
        {
            int fromY = -(SpriteSheet.getHeight(567, 1));
            int toY = height;
            int y = height;
            if (this.phase == 8)
            {
                y = easeValue(fromY, toY, progress, 4);
            }
            // Piece 2 appears only once piece 1 has reached its resting height.
            if (y >= height)
            {
                SpriteSheet.drawAt(graphics, 567, 2, width, height);
            }
            SpriteSheet.drawAt(graphics, 567, 1, width + overflow, y);
        }
        if (this.phase >= 9)
        {
            int fromX = width;
            int x = width;
            if (this.phase == 9)
            {
                x = easeValue(0, fromX, progress, 3);
            }
            int[] bounds;
            SpriteSheet.getBounds(bounds = this.imageBounds, 567, 3, 0);
            drawIcon(x + overflow + bounds[0], height + bounds[1], 3);
        }
        if (this.phase >= 10)
        {
            SpriteSheet.drawAt(graphics, 567, 4, barWidth, height);
            if (barWidth <= width)
            {
                SpriteSheet.drawAt(graphics, 567, 5, barWidth, height);
            }
        }
        // Blinks in phase 13, visible during the first 375 of every 750 to match tickPhase's wrap
        // at 750. While it is shown, region 5 is registered again over the whole screen.
        if ((this.phase == 13) && (this.phaseTimer % 750 < 375))
        {
            int[] bounds;
            SpriteSheet.getBounds(bounds = this.imageBounds, 567, 7, 0);
            canvas.drawItem(37, 0, width + bounds[0], height + bounds[1], 3);
            GameCanvas.drawRegion(5, 0, 0,
                                  ((Displayable) canvas).getWidth(),
                                  ((Displayable) canvas).getHeight());
        }
    }

    /**
     * Draws a frame of canvas sprite 28 with anchor 3, which equals Graphics.HCENTER |
     * Graphics.VCENTER.
     */
    private void drawIcon(int x, int y, int frame)
    {
        GameCanvas canvas;
        Sprite sprite = (canvas = super.canvas).getSprite(28);
        canvas.drawSprite(sprite, frame, x, y, 3);
    }

    /**
     * Interpolates from one value toward another by t, a 16.16 fraction whose end is 65536. Modes
     * 3, 4 and 5 go past the target and settle back. In each, the first branch ends where the
     * second begins: mode 3 reaches fixedMul(65536, 68812) = 68812 at t = 58982, and the second
     * branch starts at 65536 + 3276 = 68812, then falls to 65536 by the end. Modes 1, 2 and the
     * default are clamped to the span.
     */
    private static int easeValue(int from, int to, int t, int mode)
    {
        int span = to - from;
        switch (mode)
        {
            case 3:
            {
                int eased;
                if (t < 58982)
                {
                    eased = MathUtil.fixedMul(MathUtil.ramp(0, 58982, t),
                                              68812);
                }
                else
                {
                    eased = 65536 + MathUtil.fixedMul(3276, 65536
                            - MathUtil.ratio(t - 58982, 6554));
                }
                return from + MathUtil.fixedMul(eased, span);
            }
            case 5:
            {
                int eased;
                if (t < 49152)
                {
                    eased = MathUtil.fixedMul(MathUtil.ramp(0, 49152, t),
                                              98304);
                }
                else
                {
                    eased = 65536 + MathUtil.fixedMul(0x8000, 65536
                            - MathUtil.ratio(t - 49152, 16384));
                }
                return from + MathUtil.fixedMul(eased, span);
            }
            case 4:
            {
                int eased;
                if (t < 55705)
                {
                    eased = MathUtil.fixedMul(MathUtil.ramp(0, 55705, t),
                                              68812);
                }
                else
                {
                    eased = 65536 + MathUtil.fixedMul(3276, 65536
                            - MathUtil.ratio(t - 55705, 9831));
                }
                return from + MathUtil.fixedMul(eased, span);
            }
            case 1:
            {
                return from
                        + MathUtil.clamp(MathUtil.fixedMul(MathUtil.ramp(0,
                                                                         65536, t),
                                                           span), 0, span);
            }
            case 6:
            {
                int eased;
                if (t < 32768)
                {
                    eased = MathUtil.fixedMul(MathUtil.fixedCos(MathUtil.ratio(MathUtil.fixedMul(t,
                                                                                                 102944),
                                                                               0x8000)),
                                              72089);
                }
                else
                {
                    int progress = MathUtil.ratio(t - 32768, 0x8000);
                    int angle = MathUtil.fixedMul(progress, 617662);
                    int amplitude = 6554 - MathUtil.fixedMul(6554, progress);
                    eased = MathUtil.fixedMul(MathUtil.fixedSin(angle), amplitude)
                            + 65536;
                }
                return from + MathUtil.fixedMul(eased, span);
            }
            // Input to ramp starts at 0x8000 when t is 0 and reaches 65536 when t is 65536, so
            // this mode begins halfway along the span.
            case 2:
            {
                return from
                        + MathUtil.clamp(MathUtil.fixedMul(MathUtil.ramp(0,
                                                                         65536, 0x8000
                                + (t >> 1)), span), 0, span);
            }
            // Plain linear interpolation clamped to the span. drawMenuPanel uses it through mode
            // 0.
            default:
            {
                return from + MathUtil.clamp(MathUtil.fixedMul(t, span), 0,
                                             span);
            }
        }
    }

    /**
     * Piece 8 of image 567, the same piece drawProgressBars shows from phase 12 on, so the menu
     * sits over the finished intro picture.
     */
    private void drawTitleBar(Graphics graphics)
    {
        GameCanvas canvas;
        SpriteSheet.drawAt(graphics, 567, 8, (canvas = super.canvas).
                           getViewWidth(), canvas.getViewHeight());
    }

    /**
     * Paints the in-game menu panel from gameState, with parts appearing as the timeline passes
     * phases 14 to 17. Outside the intro the phase is 18, so every part is drawn at rest. Height
     * is 36 per row less 1, plus 50 of chrome: six rows give 215 + 50 = 265.
     */
    private void drawMenuPanel(Graphics graphics)
    {
        GameCanvas canvas = super.canvas;
        short[] items = this.gameState;
        short count = items[0];
        short selected = items[2];

        int baseH = count * 36 - 1;
        int contentH = baseH + 14 + 19 + 5 + 12;
        // Width is 140/176 of the screen, so 140 on a 176-pixel screen. Because minus binds
        // tighter than >>, panelX is (width - panelW) / 2, which is 18 in that case.
        int panelW = ((Displayable) canvas).getWidth() * 140 / 176;
        int panelX = ((Displayable) canvas).getWidth() - panelW >> 1;
        // Centered vertically, then raised by 13. A 320-pixel-high screen with 265 of content
        // gives 27 - 13 = 14.
        int panelY = (((Displayable) canvas).getHeight() - contentH >> 1) + 2 - 15;
        int scale = 0;
        if (this.phaseLength != 0)
        {
            scale = MathUtil.ratio(this.phaseTimer, this.phaseLength);
        }

        int y = panelY;
        int h = contentH;
        // Phase 14 grows the frame from 27 pixels to its full height and recenters it on every
        // frame, without the raise of 13.
        if (this.phase == 14)
        {
            h = easeValue(27, contentH, scale, 0);
            y = (((Displayable) canvas).getHeight() - h >> 1) + 2;
        }
        paintFrame(graphics, panelX, y, panelW, h, -1, 4);

        if (this.phase >= 15)
        {
            int centerX = ((Displayable) canvas).getWidth() >> 1;
            int titleStart = panelY + 9;
            int titleY = titleStart;
            if (this.phase == 15)
            {
                int fromY = -(SpriteSheet.getHeight(567, 9));
                titleY = easeValue(fromY, titleStart, scale, 3);
            }
            SpriteSheet.drawAt(graphics, 567, 9, centerX, titleY);
            int[] bounds;
            SpriteSheet.getBounds(bounds = this.imageBounds, 567, 9, 0);
            drawIcon(centerX + bounds[0], titleY + bounds[1], 4);
        }
        if (this.phase >= 16)
        {
            int cellX = panelX + 7;
            int cellW = panelW - 14;
            int visible = count;
            // Phase 16 reveals one row per 200 of timer. The row being revealed drops in from 3
            // pixels above with mode 5 over its own 200-unit slice. Example: a timer of 450 shows
            // rows 0 and 1 and animates row 2 at 50/200.
            if (this.phase == 16)
            {
                visible = this.phaseTimer / 200;
                scale = MathUtil.ratio(this.phaseTimer % 200, 200);
            }
            int rowY = panelY + 22 + 7 + 18;
            for (int row = 0; row < count; row++)
            {
                short itemId = items[5 + row];
                int curY = rowY;
                // Each row's touch region is 8 + row, so onPointerPressed recovers the row by
                // subtracting 8.
                GameCanvas.drawRegion(8 + row, cellX, curY, cellW, 35);
                if (row == visible)
                {
                    int d = easeValue(-3, 0, scale, 5);
                    curY = rowY + d;
                }
                else if (row > visible)
                {
                    break;
                }
                paintButton(graphics, cellX, curY, cellW, 35,
                            row == selected, itemId);
                rowY += 36;
            }
        }
        if (this.phase >= 17)
        {
            int offset = 0;
            if (this.phase == 17)
            {
                // Phase 17 slides the back control in from 34 pixels down to 0.
                offset = 34 - easeValue(0, 34, scale, 0);
            }
            canvas.drawBackAt(graphics, offset);
        }
    }

    /**
     * Opens the option editor. It clears transient canvas and HUD state, reads the music and sound
     * flags from data values 6 and 8 (nonzero means on) and hint availability through data value
     * 2, resets nameSlot, enters state 10 and refreshes the preview.
     */
    private void loadSettings()
    {
        GameCanvas canvas;
        DataModel dataModel;
        dataModel = (canvas = super.canvas).dataModel;
        canvas.clearTransient();
        canvas.resetHud();
        this.musicOn = dataModel.getValue(0, 6) != 0;
        this.soundOn = dataModel.getValue(0, 8) != 0;
        this.hintsOn = findRowForIndex(dataModel.getValue(0, 2));
        this.nameSlot = 0;
        changeState(10);
        refreshView(false);
    }

    /**
     * Rebuilds the preview. It updates the selector images, loads track 0 coordinates into the
     * shared buffers and animates the canvas to them, at speed 2048 when data value 0 is 0 and
     * 1024 otherwise.
     */
    private void refreshView(boolean z)
    {
        updateSelectorImage(z);
        GameCanvas canvas;
        Viewport viewport;
        DataModel dataModel;
        viewport = (canvas = super.canvas).viewport;
        dataModel = canvas.dataModel;
        int speed;
        int[] coordA = this.coordA;
        int[] coordB = this.coordB;
        viewport.load(0, coordA, coordB);
        speed = dataModel.getValue(0, 0) == 0 ? 2048 : 1024;
        canvas.setLayer(3072, -1);
        canvas.animate(speed, coordA, coordB, 0);
    }

    /**
     * Draws the spinner at (x, y), shifted by its frame bounds when z is true so callers can pass
     * a corner. Then it draws selectorImageId, framed by data value 2, at the spinner's offset.
     * When data value 8 is nonzero an extra image is drawn, chosen by spinner frame: 723 uses 724,
     * 726 uses 727, and any other frame uses 17111.
     */
    private void drawSelector(Graphics graphics, int x, int y, boolean z)
    {
        GameCanvas canvas;
        DataModel dataModel;
        int frame;
        dataModel = (canvas = super.canvas).dataModel;
        frame = this.spinner.frame;
        if (z)
        {
            int[] bounds;
            SpriteSheet.getBounds(bounds = this.imageBounds, frame, 0, 1);
            x -= bounds[0];
            y -= bounds[1];
        }
        this.spinner.draw(graphics, x, y);
        int[] bounds = this.imageBounds;
        this.spinner.getOffset(bounds, 0);
        int type = dataModel.getValue(0, 2);
        SpriteSheet.drawAt(graphics, this.selectorImageId, type, x + bounds[0],
                           y + bounds[1]);
        if (dataModel.getValue(0, 8) != 0)
        {
            SpriteSheet.drawAt(graphics, frame == 723 ? 724 : frame == 726
                    ? 727 : 17111, 0, x, y);
        }
    }

    /**
     * Chooses the images from data value 0. When that value is 0, z picks between 726/728 and
     * 17110/17112; otherwise 723/725 are used whatever z is. The spinner restarts its animation on
     * the chosen image.
     */
    private void updateSelectorImage(boolean z)
    {
        DataModel dataModel;
        int normalImage;
        int selectedImage;
        dataModel = super.canvas.dataModel;
        if (dataModel.getValue(0, 0) == 0)
        {
            if (z)
            {
                normalImage = 726;
                selectedImage = 728;
            }
            else
            {
                normalImage = 17110;
                selectedImage = 17112;
            }
        }
        else
        {
            normalImage = 723;
            selectedImage = 725;
        }
        this.spinner.animateTo(normalImage, 4);
        this.selectorImageId = selectedImage;
    }

    /**
     * Advances the spinner by the tick delta, first re-arming it through updateSelectorImage if
     * its animation has stopped.
     */
    private void setSpinnerFrame(int frame, boolean z)
    {
        if (!this.spinner.isRunning())
        {
            updateSelectorImage(z);
        }
        this.spinner.step(frame);
    }

    /**
     * Tick of the value list. It restarts each arrow's idle animation once its press animation
     * ends, advances the left and right tracks, and moves both scroll offsets toward their
     * targets.
     */
    private void updateScrollPositions(int delta)
    {
        this.upArrow.step(delta);
        if (!this.upArrow.isRunning())
        {
            this.upArrow.animateTo(580, 20);
        }
        this.downArrow.step(delta);
        if (!this.downArrow.isRunning())
        {
            this.downArrow.animateTo(572, 20);
        }
        updateTracks(delta);
        this.listScroll = WidgetPanel.approach(this.listScroll,
                                               this.listScrollTarget, delta, 8);
        this.valueScroll = WidgetPanel.approach(this.valueScroll,
                                                this.valueScrollTarget, delta, 8);
        // Snaps when less than half a pixel (32768 in 16.16) remains, so the offset lands exactly
        // on the target instead of creeping toward it without end.
        if (Math.abs(this.listScroll - this.listScrollTarget) < 32768)
        {
            this.listScroll = this.listScrollTarget;
        }
        if (Math.abs(this.valueScroll - this.valueScrollTarget) < 32768)
        {
            this.valueScroll = this.valueScrollTarget;
        }
    }

    /**
     * Value-list input; checks run in order and the first match wins. Back opens dialog 17,
     * forward queues state 11, and up and down move between rows within bounds. Left and right
     * then change the value: row 730 wraps through loadRecord, while every other row stops at
     * minIndex and maxIndex and refreshes the preview.
     */
    private void handleMenuPointer(int x, int y)
    {
        if (handleKey(x, y, 0, 4))
        {
            changeState(17);
        }
        else if (handleKey(x, y, 0, 2))
        {
            queueAction(11);
        }
        else if (handleKey(x, y, 8196, 0) && this.menuIndex > 0)
        {
            this.upArrow.animateTo(581, 16);
            selectMenuItem(this.menuIndex - 1, -1);
        }
        else if (handleKey(x, y, 16640, 0) && this.menuIndex
                < menuItemIds.length - 1)
        {
            this.downArrow.animateTo(573, 16);
            selectMenuItem(this.menuIndex + 1, 1);
        }
        else if (menuItemIds[this.menuIndex] == 730)
        {
            if (handleKey(x, y, 32784, 0))
            {
                loadRecord(this.selectedValue - 1);
                pressLeftTrack();
            }
            else if (handleKey(x, y, 65600, 0))
            {
                loadRecord(this.selectedValue + 1);
                pressRightTrack();
            }
        }
        else if (handleKey(x, y, 32784, 0) && this.selectedValue
                > this.minIndex)
        {
            setValue(this.selectedValue - 1, false);
            pressLeftTrack();
            refreshView(false);
        }
        else if (handleKey(x, y, 65600, 0) && this.selectedValue
                < this.maxIndex)
        {
            setValue(this.selectedValue + 1, false);
            pressRightTrack();
            refreshView(false);
        }
    }

    /**
     * Wraps the index into 0 to recordCount-1; with 4 records, -1 becomes 3 and 4 becomes 0. It
     * copies the record's first ten bytes into data values 0 to 9 and reads bytes 10 and 11 as the
     * music and sound flags, where 0 means on.
     */
    private void loadRecord(int index)
    {
        DataModel dataModel;
        int count = (dataModel = super.canvas.dataModel).recordCount;
        if (index < 0)
        {
            index = count - 1;
        }
        else if (index >= count)
        {
            index = 0;
        }
        this.selectedValue = index;
        byte[] record = dataModel.getRecord(index);
        for (int i = 0; i < 10; i++)
        {
            dataModel.setValue(i, record[i]);
        }
        this.musicOn = record[10] == 0;
        this.soundOn = record[11] == 0;
        this.hintsOn = findRowForIndex(dataModel.getValue(0, 2));
        refreshView(false);
    }

    /**
     * Moves to a row, stepping one place further in the direction of travel past each unavailable
     * row. Rows 738, 741 and 735 are checked once each in that order, and with delta 0 nothing is
     * skipped. It then centers the row in the list, clamped between the bottom-most position and
     * 2, and sets up what the value strip edits.
     */
    private void selectMenuItem(int index, int delta)
    {
        GameCanvas canvas = super.canvas;
        if (!this.musicOn && menuItemIds[index] == 738)
        {
            index += delta;
        }
        if (!this.soundOn && menuItemIds[index] == 741)
        {
            index += delta;
        }
        if (!this.hintsOn && menuItemIds[index] == 735)
        {
            index += delta;
        }
        int height = ((Displayable) canvas).getHeight() - 34 - (
                SpriteSheet.getHeight(717, 0) << 1);
        int slotCount = SpriteSheet.frameCount(707);
        int itemHeight = SpriteSheet.getHeight(708, 0);
        // Example: height 200, rows 20 high, 13 rows, index 5 gives 100 + 2 - 100 - 10 = -8. That
        // lies within [-62, 2], so the list scrolls up 8 pixels.
        int scroll = MathUtil.clamp((height >> 1) + 2 - itemHeight * index
                                    - (itemHeight >> 1),
                                    height - 2 - itemHeight * slotCount,
                                    2);
        this.listScrollTarget = scroll << 16;
        // Delta 0 is a jump rather than a step, so the scroll is set directly with no animation.
        if (delta == 0)
        {
            this.listScroll = scroll << 16;
        }
        this.menuIndex = index;
        // 203 is the default image pair, and -1 means no data value or track. Each case below
        // overrides only what its row needs.
        int selectedImage = 203;
        int normalImage = 203;
        int optIdx = -1;
        int trackIdx = -1;
        int minValue = 0;
        switch (menuItemIds[index])
        {
            case 731:
            {
                normalImage = 711;
                selectedImage = 710;
                optIdx = 0;
                break;
            }
            case 732:
            {
                trackIdx = 0;
                optIdx = 1;
                break;
            }
            case 733:
            {
                if (canvas.dataModel.getValue(0, 0) == 1)
                {
                    selectedImage = 712;
                    normalImage = 713;
                }
                else
                {
                    selectedImage = 714;
                    normalImage = 715;
                }
                optIdx = 2;
                break;
            }
            case 734:
            {
                trackIdx = 1;
                optIdx = 3;
                break;
            }
            case 735:
            {
                trackIdx = 2;
                optIdx = 4;
                break;
            }
            case 736:
            {
                trackIdx = 3;
                optIdx = 5;
                break;
            }
            case 737:
            {
                selectedImage = 720;
                normalImage = 721;
                // Rows 737 and 740 have no data index. Their value comes from the flag: 0 for on,
                // 1 for off.
                this.selectedValue = this.musicOn ? 0 : 1;
                break;
            }
            case 738:
            {
                trackIdx = 4;
                optIdx = 6;
                // Rows 738 and 741 start their range at 1, so value 0 is never offered.
                minValue = 1;
                break;
            }
            case 739:
            {
                trackIdx = 5;
                optIdx = 7;
                break;
            }
            case 740:
            {
                selectedImage = 718;
                normalImage = 719;
                this.selectedValue = this.soundOn ? 0 : 1;
                break;
            }
            case 741:
            {
                trackIdx = 6;
                optIdx = 8;
                minValue = 1;
                break;
            }
            case 742:
            {
                trackIdx = 7;
                optIdx = 9;
            }
        }
        this.optionIndex = optIdx;
        this.arrayId = trackIdx;
        this.valueFrameId = 709;
        this.selectedImageId = selectedImage;
        this.normalImageId = normalImage;
        this.minIndex = minValue;
        // The range ends at the last track entry for swatch rows, or at the last image frame
        // otherwise.
        if (trackIdx != -1)
        {
            this.maxIndex = canvas.viewport.getIndices(trackIdx).length - 1;
        }
        else
        {
            this.maxIndex = SpriteSheet.frameCount(selectedImage) - 1;
        }
        // Passing true places the value strip at its target at once instead of animating.
        if (optIdx != -1)
        {
            setValue(canvas.dataModel.getValue(0, optIdx), true);
        }
        else
        {
            setValue(this.selectedValue, true);
        }
    }

    /**
     * Tests bit i against a fixed mask, shifted into the upper 16 bits when data value 0 is 0.
     * Example with value 0 nonzero: i = 2 gives 4, and 786445 & 4 is nonzero, so the result is
     * true; i = 1 gives 2, and 786445 & 2 is 0, so it is false.
     */
    private boolean findRowForIndex(int i)
    {
        int bit;
        bit = 1 << i;
        if (super.canvas.dataModel.getValue(0, 0) == 0)
        {
            bit <<= 16;
        }
        if ((bit & 786445) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Stores the value for the current row and writes it to the row's data index if it has one. It
     * also keeps linked state in step. Rows 737 and 740 turn music or sound on for value 0,
     * storing data value 5 or 7 plus 1 into 6 or 8, and off otherwise, storing 0. Rows 731 and 733
     * recompute hint availability. Last, it positions the value strip so the chosen value is
     * centered within frame 709's width.
     */
    private void setValue(int value, boolean z)
    {
        DataModel dataModel = super.canvas.dataModel;
        this.selectedValue = value;
        if (this.optionIndex != -1)
        {
            dataModel.setValue(this.optionIndex, value);
        }
        short id;
        if ((id = menuItemIds[this.menuIndex]) == 737)
        {
            int newValue;
            if (value == 0)
            {
                this.musicOn = true;
                newValue = dataModel.getValue(0, 5) + 1;
            }
            else
            {
                newValue = 0;
                this.musicOn = false;
            }
            dataModel.setValue(6, newValue);
        }
        else if (id == 740)
        {
            int newValue;
            if (value == 0)
            {
                this.soundOn = true;
                newValue = dataModel.getValue(0, 7) + 1;
            }
            else
            {
                newValue = 0;
                this.soundOn = false;
            }
            dataModel.setValue(8, newValue);
        }
        else if (id == 731 || id == 733)
        {
            this.hintsOn = findRowForIndex(dataModel.getValue(0, 2));
        }
        int[] bounds;
        SpriteSheet.getFrameRect(bounds = this.imageBounds, 709, 0, 0);
        int total = bounds[2];
        int visibleCount = this.maxIndex - this.minIndex + 1;
        int itemH = SpriteSheet.getHeight(703, 0);
        int min = Math.min(visibleCount * itemH, total);
        int rest = total - min;
        // Example: frame 100 wide, 10 values 20 wide, value 5. min is 100 and rest 0, so the
        // position is 50 - 100 - 10 = -60, which lies within [-100, 0].
        int pos = MathUtil.clamp((min >> 1) + 0 - itemH * value
                                 - (itemH >> 1) + rest,
                                 min - 0 - itemH * visibleCount
                                 + (rest >> 1), 0);
        this.valueScrollTarget = pos << 16;
        if (z)
        {
            this.valueScroll = pos << 16;
        }
    }

    /**
     * Splits h into one band per entry using a 16.16 step, and rounds each band's bottom edge, so
     * the bands tile h exactly with no gap or overlap. Example: h 100 over 9 entries gives a step
     * of 728177; the first band ends at 11 and the last at 100.
     */
    private static final void fillGradient(Graphics graphics, int[] colors, int x, int y, int w, int h)
    {
        int length = colors.length;
        int step = (h << 16) / length;
        int top = 0;
        for (int band = 0; band < length; band++)
        {
            SpriteSheet.drawFrame(graphics, colors[band]);
            int bottom = (band + 1) * step + 32768 >> 16;
            graphics.fillRect(x, y + top, w, bottom - top);
            top = bottom;
        }
    }

    /**
     * Fills the whole bar with gradientB, then repaints its lower part, sized by gradientSplit,
     * with gradientC.
     */
    private static final void drawGradientBar(Graphics graphics, int x, int y, int w, int h)
    {
        int lowerH = gradientSplit(h);
        int upperH = h - lowerH;
        fillGradient(graphics, gradientB, x, y, w, h);
        fillGradient(graphics, gradientC, x, y + upperH, w, lowerH);
    }

    /**
     * Fixed-point share of h used for the lower part. drawValueList and drawSettings use the same
     * split to place the selector in the middle of that part.
     */
    private static final int gradientSplit(int h)
    {
        return MathUtil.fixedMul(17902, h);
    }

    /**
     * Paints state 10. It draws the gradient background, a left column of option rows, the
     * selector in the lower part, the heading of the current row on the right, and the value strip
     * under that heading. Rows and values are drawn under clips that are restored afterwards. The
     * up and down arrows, with touch regions 3 and 4, appear only when a neighbouring row exists.
     */
    private void drawValueList(Graphics graphics)
    {
        GameCanvas canvas;
        int width = ((Displayable) (canvas = super.canvas)).getWidth();
        int height = ((Displayable) canvas).getHeight() - 34;
        drawGradientBar(graphics, 0, 0, width, height);
        int[] bounds = this.imageBounds;
        int capH = SpriteSheet.getHeight(717, 0);
        int capW;
        int columnW = (capW = SpriteSheet.getWidth(717, 0)) + 4;
        int listTop = 0 + capH;
        int listW = capW - 4;
        int listH = height - (capH << 1);
        // Midpoint between the column's right edge (2 + columnW) and the screen's right edge.
        int centerX = width + 2 + columnW >> 1;
        int split = gradientSplit(height);
        int selectorY = height - (split >> 1);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        SpriteSheet.drawFrame(graphics, 60);
        graphics.fillRect(2, 0, 1, height);
        graphics.fillRect(2 + columnW - 1, 0, 1, height);
        SpriteSheet.drawFrame(graphics, 77);
        graphics.fillRect(3, 0, 1, height);
        graphics.fillRect(2 + columnW - 2, 0, 1, height);
        SpriteSheet.drawFrame(graphics, 76);
        graphics.fillRect(4, capH, 2, listH);
        graphics.fillRect(2 + columnW - 2 - 2, capH, 2, listH);
        fillGradient(graphics, gradientA, 6, listTop, listW, listH);
        SpriteSheet.drawAt(graphics, 717, 0, 4, 0);
        SpriteSheet.drawAt(graphics, 716, 0, 4, height);
        int labelX = 6 + (listW >> 1);
        int itemCount = SpriteSheet.frameCount(707);
        int itemH = SpriteSheet.getHeight(708, 0);
        if (this.menuIndex > 0)
        {
            SpriteSheet.getBounds(bounds, 717, 0, 0);
            this.upArrow.draw(graphics, 4 + bounds[0], 0 + bounds[1]);
            GameCanvas.drawRegion(3, 2, 0, listW, listTop);
        }
        if (this.menuIndex < itemCount - 1)
        {
            SpriteSheet.getBounds(bounds, 716, 0, 0);
            this.downArrow.draw(graphics, 4 + bounds[0], height + bounds[1]);
            GameCanvas.drawRegion(4, 2, listTop + listH, listW,
                                  height - (listTop + listH));
        }
        // Rows outside the column are clipped. The first row starts at listTop plus the
        // whole-pixel part of listScroll.
        graphics.setClip(6, listTop, listW, listH);
        int itemY = listTop + (this.listScroll >> 16);
        for (int row = 0; row < itemCount; row++)
        {
            int image = row == this.menuIndex ? 708 : 707;
            int frame = row;
            // Unavailable rows use a greyed image at frame 0 instead of their own frame.
            if (menuItemIds[row] == 738 && !this.musicOn)
            {
                image = 706;
                frame = 0;
            }
            if (menuItemIds[row] == 741 && !this.soundOn)
            {
                image = 705;
                frame = 0;
            }
            if (menuItemIds[row] == 735 && !this.hintsOn)
            {
                image = 704;
                frame = 0;
            }
            SpriteSheet.drawAt(graphics, image, frame, labelX, itemY);
            itemY += itemH;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        SpriteSheet.drawAt(graphics, 722, 0, centerX, selectorY);
        drawSelector(graphics, centerX, selectorY, false);
        short itemId = menuItemIds[this.menuIndex];
        int headerBottom = paintTallHeader(graphics, 2 + columnW + 4,
                                           ((Displayable) canvas).getWidth() - columnW - 2 - 8,
                                           726, itemId);
        int frameId;
        if ((frameId = this.valueFrameId) != 203)
        {
            int boxX = centerX;
            int boxY = headerBottom + MathUtil.fixedMul(height - split - headerBottom, 12179);
            SpriteSheet.drawAt(graphics, frameId, 0, boxX, boxY);
            SpriteSheet.getFrameRect(bounds, frameId, 0, 0);
            int areaX = boxX + bounds[0];
            int areaY = boxY + bounds[1];
            int areaW = bounds[2];
            int areaH = bounds[3];
            int valueY = areaY + (areaH >> 1);
            int valueW = SpriteSheet.getWidth(703, 0);
            graphics.setClip(areaX, areaY, areaW, areaH);
            // Swatch rows start at the strip's left edge, while image rows start half a value
            // width further right.
            int swatches = this.arrayId != -1 ? 1 : 0;
            int valueX = areaX + (this.valueScroll >> 16) + (swatches != 0 ? 0 : valueW >> 1);
            for (int value = this.minIndex; value <= this.maxIndex; value++)
            {
                if (swatches != 0)
                {
                    Viewport viewport = canvas.viewport;
                    drawColorSwatch(graphics, valueX, valueY,
                                    viewport.getColors(viewport.getIndices(this.arrayId)[value]),
                                    value == this.selectedValue);
                }
                else
                {
                    SpriteSheet.drawAt(graphics, value == this.selectedValue
                            ? this.selectedImageId : this.normalImageId, value, valueX, valueY);
                }
                valueX += valueW;
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            int arrowW = SpriteSheet.getWidth(576, 0);
            int arrowH = SpriteSheet.getHeight(709, 0);
            // Each side arrow shows only when a step that way is possible, except on row 730,
            // which always shows both because it wraps. The arrows register regions 1 and 2.
            if (this.selectedValue > this.minIndex || itemId == 730)
            {
                SpriteSheet.getBounds(bounds, frameId, 0, 0);
                this.leftTrack.draw(graphics, boxX + bounds[0] + 1, boxY + bounds[1] + 1);
                GameCanvas.drawRegion(1, boxX + bounds[0], boxY + bounds[1], arrowW, arrowH);
            }
            if (this.selectedValue < this.maxIndex || itemId == 730)
            {
                SpriteSheet.getBounds(bounds, frameId, 0, 1);
                this.rightTrack.draw(graphics, boxX + bounds[0] + 1, boxY + bounds[1] + 1);
                GameCanvas.drawRegion(2, boxX + bounds[0], boxY + bounds[1], arrowW, arrowH);
            }
        }
        canvas.drawHud(graphics);
    }

    /**
     * Draws swatch frame 703 when selected and 702 otherwise. It fills frame 702's inner rectangle
     * with colors[1], then a 3-pixel band of colors[3] and a 5-pixel band of colors[2] below it,
     * both inset by one pixel. colors must have at least four entries.
     */
    private void drawColorSwatch(Graphics graphics, int x, int y, int[] colors, boolean selected)
    {
        SpriteSheet.drawAt(graphics, selected ? 703 : 702, 0, x, y);
        int[] bounds;
        SpriteSheet.getFrameRect(bounds = this.imageBounds, 702, 0, 0);
        int left = x + bounds[0];
        int top = y + bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        graphics.setColor(colors[1]);
        graphics.fillRect(left, top, w, h);
        graphics.setColor(colors[3]);
        graphics.fillRect(left + 1, top + 1, w - 2, 3);
        graphics.setColor(colors[2]);
        graphics.fillRect(left + 1, top + 1 + 3, w - 2, 5);
    }

    /**
     * Input for state 11. List navigation always runs. Then back returns to the value list,
     * forward goes to state 12, and fire toggles the selected option and updates the mask.
     */
    private void handleSettingsPointer(int x, int y)
    {
        handleListKey(x, y);
        if (handleKey(x, y, 0, 4))
        {
            changeState(10);
        }
        else if (handleKey(x, y, 0, 2))
        {
            changeState(12);
        }
        else if (handleKey(x, y, 4128, 16))
        {
            int index = this.selectedIndex;
            super.canvas.dataModel.toggleOption(index);
            super.canvas.setMask(4, 2);
        }
    }

    /**
     * Paints state 11: area 18, with the selector anchored at the bottom-right corner just above
     * the 34-pixel bottom strip.
     */
    private void drawHelp(Graphics graphics)
    {
        GameCanvas canvas = super.canvas;
        paintArea(graphics, 18);
        drawSelector(graphics, ((Displayable) canvas).getWidth(),
                     ((Displayable) canvas).getHeight() - 34, true);
        canvas.drawHud(graphics);
    }

    /**
     * One 30-pixel row per level, the same row height drawLevelList uses.
     */
    private void openLevelPicker()
    {
        setList(super.canvas.dataModel.getLevelCount(), 30, 0);
    }

    /**
     * Draws rows from scrollOffset until the box is full or the items run out. The active level
     * uses style 0, text 10 down and bullet 75. The selected row uses bullet 82 instead, which
     * wins when both apply. Anchor 17 equals Graphics.TOP | Graphics.HCENTER. Touch region 8 +
     * rowIndex counts from the first visible row and is skipped when a row starts on the box's
     * last pixel.
     */
    public final void drawLevelList(Graphics graphics, int x, int y, int w, int h)
    {
        GameCanvas canvas;
        DataModel dataModel = (canvas = super.canvas).dataModel;
        int centerX = x + (w >> 1);
        int rowIndex = 0;
        int rowY = y;
        int first = this.scrollOffset;
        int selected = this.selectedIndex;
        while (rowY < y + h && first < this.itemCount)
        {
            short levelName = dataModel.getLevelName(first);
            int bulletIndex = -1;
            int iconY;
            int textY;
            if (first == dataModel.activeIndex)
            {
                iconY = 0;
                textY = 10;
                bulletIndex = 75;
            }
            else
            {
                iconY = 1;
                textY = 11;
            }
            if (first == selected)
            {
                bulletIndex = 82;
            }
            if (bulletIndex != -1)
            {
                paintListRow(graphics, x, rowY, w, 30, y + h, bulletIndex,
                             first);
            }
            canvas.drawItem(levelName, iconY, centerX, rowY + textY, 17);
            if (rowY < y + h - 1)
            {
                GameCanvas.drawRegion(8 + rowIndex, x, rowY, w, 30);
            }
            rowIndex++;
            rowY += 30;
            first++;
            WidgetPanel.paintSeparator(graphics, x, rowY, w);
        }
    }

    /**
     * Returns the box height, 8 plus four small lines. With null graphics it only measures, so
     * callers can size a layout before painting.
     */
    public final int drawLevelInfo(Graphics graphics, int x, int y, int w)
    {
        int boxH = 8 + 4 * smallLineHeight;
        if (graphics != null)
        {
            drawFrameBox(graphics, x, y, w, boxH);
            int textW = w - 8 - 15;
            int textX = x + 4;
            int titleY;
            int bodyY = (titleY = y + 4) + smallLineHeight;
            GameCanvas canvas;
            (canvas = super.canvas).drawItem(729, 1, textX, titleY, 20);
            int selected = this.selectedIndex;
            canvas.drawTextBlock(0, canvas.dataModel.getLevelDescription(selected), 1,
                                 textW, textX, bodyY, 20);
        }
        return boxH;
    }

    private void setVolume(int delta)
    {
        super.canvas.updateList(delta);
    }

    /**
     * Input for state 12. Back goes to 11 and forward to name entry, state 13. Fire equips the
     * selected item when findSlot finds no slot for it, and unequips it otherwise; the mask then
     * offers 2 only when getStage() is 5.
     */
    private void handleListPointer(int x, int y)
    {
        DataModel dataModel;
        dataModel = super.canvas.dataModel;
        handleListKey(x, y);
        if (handleKey(x, y, 0, 4))
        {
            changeState(11);
        }
        else if (handleKey(x, y, 0, 2))
        {
            changeState(13);
        }
        else if (handleKey(x, y, 4128, 16))
        {
            int index = this.selectedIndex;
            if (dataModel.findSlot(0, index) == -1)
            {
                dataModel.equip(index);
            }
            else
            {
                dataModel.unequip(index);
            }
            super.canvas.setMask(4,
                                 (5 == super.canvas.dataModel.getStage() ? 1
                       : 0) != 0 ? 2 : 0);
        }
    }

    /**
     * Paints state 12 the same way drawHelp paints state 11, but with area 19.
     */
    private void drawMenu(Graphics graphics)
    {
        GameCanvas canvas = super.canvas;
        paintArea(graphics, 19);
        drawSelector(graphics, ((Displayable) canvas).getWidth(),
                     ((Displayable) canvas).getHeight() - 34, true);
        canvas.drawHud(graphics);
    }

    private void openSavedList()
    {
        setList(DataModel.getTotalItems(), 30, 0);
    }

    /**
     * Same row layout as drawLevelList, covering all items. Rows that findSlot places in a slot
     * get the style and bullet that the active level gets there.
     */
    public final void drawSavedList(Graphics graphics, int x, int y, int w, int h)
    {
        GameCanvas canvas;
        DataModel dataModel = (canvas = super.canvas).dataModel;
        int centerX = x + (w >> 1);
        int rowIndex = 0;
        int rowY = y;
        int first = this.scrollOffset;
        int selected = this.selectedIndex;
        while (rowY < y + h && first < this.itemCount)
        {
            short itemCode = dataModel.getItemCode(first);
            int bulletIndex = -1;
            int iconY;
            int textY;
            if (dataModel.findSlot(0, first) != -1)
            {
                iconY = 0;
                textY = 10;
                bulletIndex = 75;
            }
            else
            {
                iconY = 1;
                textY = 11;
            }
            if (first == selected)
            {
                bulletIndex = 82;
            }
            if (bulletIndex != -1)
            {
                paintListRow(graphics, x, rowY, w, 30, y + h, bulletIndex,
                             first);
            }
            canvas.drawItem(itemCode, iconY, centerX, rowY + textY, 17);
            if (rowY < y + h - 1)
            {
                GameCanvas.drawRegion(8 + rowIndex, x, rowY, w, 30);
            }
            rowIndex++;
            rowY += 30;
            first++;
            WidgetPanel.paintSeparator(graphics, x, rowY, w);
        }
    }

    /**
     * Puts the cursor after the last character of the current name and leaves edit mode.
     */
    private void resetNameEntry()
    {
        this.nameEditing = false;
        this.nameSlot = super.canvas.getNameText().charCount;
        this.charHoldTimer = 0;
        this.charIndex = 0;
    }

    /**
     * Applies one key to the name. On an empty name outside edit mode it clears the stored letters
     * and starts editing at nameSlot with 'A'. Otherwise left deletes back one position, and right
     * commits the letter and opens the next position with 'A', up to position 7. Up and down cycle
     * the letter with wrap-around, so 'Z' plus up gives 'A'.
     */
    private void handleNameKey(int key)
    {
        GameCanvas canvas = super.canvas;
        if (!this.nameEditing && canvas.nameLength() == 0)
        {
            for (int i = 0; i < 8; i++)
            {
                this.nameChars[i] = 0;
            }
            stepSlot();
            if (canvas.nameLength() != 8)
            {
                canvas.insertNameChar(this.nameSlot, alphabet[0]);
                this.nameEditing = true;
                this.charHoldTimer = 0;
                this.charIndex = 0;
            }
        }
        else
        {
            this.nameEditing = true;
            if (handleKey(key, 0, 32784, 0))
            {
                if (this.nameSlot > 0)
                {
                    canvas.clearNameChar(this.nameSlot);
                    if (this.nameSlot < 8)
                    {
                        this.nameChars[this.nameSlot] = 0;
                    }
                    this.nameSlot--;
                    // Recovers the letter index from the character code, with 'A' at 65.
                    this.charIndex = canvas.nameCharAt(this.nameSlot) - 65;
                    pressLeftTrack();
                }
            }
            else if (handleKey(key, 0, 65600, 0))
            {
                // Position 7 is the last one, so a right press there is ignored.
                if (this.nameSlot < 7)
                {
                    this.nameChars[this.nameSlot] = this.charIndex;
                    this.nameSlot++;
                    canvas.insertNameChar(this.nameSlot, alphabet[0]);
                    this.charHoldTimer = 0;
                    this.charIndex = 0;
                    pressRightTrack();
                }
            }
            else if (handleKey(key, 0, 8196, 0))
            {
                this.charHoldTimer = 0;
                if (this.charIndex < alphabet.length - 1)
                {
                    this.charIndex++;
                }
                else
                {
                    this.charIndex = 0;
                }
                canvas.setNameChar(this.nameSlot, alphabet[this.charIndex]);
                this.upArrow.animateTo(581, 16);
            }
            else if (handleKey(key, 0, 16640, 0))
            {
                this.charHoldTimer = 0;
                if (this.charIndex > 0)
                {
                    this.charIndex--;
                }
                else
                {
                    this.charIndex = alphabet.length - 1;
                }
                canvas.setNameChar(this.nameSlot, alphabet[this.charIndex]);
                this.downArrow.animateTo(573, 16);
            }
        }
    }

    /**
     * Commits the letter being edited by leaving edit mode and moving the cursor one place right,
     * never past 8. Outside edit mode it does nothing.
     */
    private void stepSlot()
    {
        if (this.nameEditing)
        {
            this.nameEditing = false;
            if (this.nameSlot < 8)
            {
                this.nameSlot++;
            }
        }
    }

    /**
     * Tick of the name screen. It keeps the arrow animations looping and commits the letter once
     * charHoldTimer reaches 1250 while editing.
     */
    private void updateNameEntry(int delta)
    {
        this.upArrow.step(delta);
        if (!this.upArrow.isRunning())
        {
            this.upArrow.animateTo(580, 20);
        }
        this.downArrow.step(delta);
        if (!this.downArrow.isRunning())
        {
            this.downArrow.animateTo(572, 20);
        }
        updateTracks(delta);
        this.charHoldTimer += delta;
        if (this.nameEditing && this.charHoldTimer >= 1250)
        {
            stepSlot();
        }
    }

    /**
     * Input for state 13, checked in order. Letter keys go to handleNameKey, with the first
     * argument as the key. Confirm opens dialog 18 only for a non-empty name. The 0x80000 key
     * first commits, then either leaves to state 12 when the name was empty or deletes the
     * character before the cursor. Back leaves to 12, and left and right move the cursor between 0
     * and the name length.
     */
    private void handleNameEntryPointer(int x, int y)
    {
        GameCanvas canvas;
        // Length before this event. The delete and cursor branches compare against it even after
        // stepSlot has moved the cursor.
        int nameLength = (canvas = super.canvas).nameLength();
        if (handleKey(x, y, 123220, 0))
        {
            handleNameKey(x);
            canvas.setMask(4, canvas.nameLength() != 0 ? 2 : 0);
        }
        else if (handleKey(x, y, 4096, 2))
        {
            if (canvas.nameLength() != 0)
            {
                changeState(18);
            }
        }
        else if (handleKey(x, y, 0x80000, 0))
        {
            stepSlot();
            if (nameLength == 0)
            {
                changeState(12);
            }
            else
            {
                if (this.nameSlot > 0)
                {
                    this.nameSlot--;
                }
                canvas.clearNameChar(this.nameSlot);
                canvas.setMask(4, canvas.nameLength() != 0 ? 2 : 0);
            }
        }
        else if (handleKey(x, y, 0, 4))
        {
            changeState(12);
        }
        else if (handleKey(x, y, 32768, 0))
        {
            stepSlot();
            if (this.nameSlot != 0)
            {
                this.nameSlot--;
            }
        }
        else if (handleKey(x, y, 65536, 0))
        {
            stepSlot();
            if (this.nameSlot != nameLength)
            {
                this.nameSlot++;
            }
        }
    }

    /**
     * Paints state 13: gradient background, a heading, the name with its cursor, four arrow
     * buttons with touch regions 1 to 4, a logo with the name text, and a framed box listing the
     * five slot items under the active level's name.
     */
    private void drawNameScreen(Graphics graphics)
    {
        GameCanvas canvas;
        DataModel dataModel = (canvas = super.canvas).dataModel;
        drawGradientBar(graphics, 0, 0, canvas.getWidth(),
                        canvas.getHeight() - 34);
        int width = ((Displayable) canvas).getWidth();
        int height = ((Displayable) canvas).getHeight() - 34;
        int sideW = width * 7 / 10;
        int sideX = width - sideW >> 1;
        int listH = lineHeight * 6 + 6 + 22 + 5;
        int listY = height - listH + 5;
        int titleY = paintTallHeader(graphics, sideX, sideW, 753, -1);
        Sprite titleSprite = canvas.getNameText();
        int titleX = sideX + (sideW - canvas.textWidth(titleSprite, 1) >> 1);
        int rowY = titleY - 16;
        int frameH = canvas.fontHeight(1) - 2;
        int d = SpriteSheet.getHeight(576, 0);
        int c3 = SpriteSheet.getWidth(576, 0);
        int d1 = SpriteSheet.getHeight(572, 0);
        int i8 = rowY;
        int i9 = rowY + 45;
        int i10 = width / 2 - sideW / 2 - 30;
        int i11 = width / 2 + sideW / 2 + 30;
        int i12 = width / 2 - 20;
        int i13 = width / 2 + 20;
        int i14 = SpriteSheet.getWidth(709, 0) / 2 - c3 - 1;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Each of the four copies of frame 709 is clipped to the half of the screen its arrow sits
        // in.
        graphics.setClip(0, 0, width / 2, height);
        SpriteSheet.drawAt(graphics, 709, 0, i10 - i14, i8 + d / 2 + 2);
        graphics.setClip(width / 2, 0, width / 2, height);
        SpriteSheet.drawAt(graphics, 709, 0, i11 - c3 - i14 + 5, i8 + d / 2
                           + 2);
        graphics.setClip(0, 0, width / 2, height);
        SpriteSheet.drawAt(graphics, 709, 0, i12 - c3 / 2 - i14 + 3,
                           i9 - d1 / 2 + 2);
        graphics.setClip(width / 2, 0, width / 2, height);
        SpriteSheet.drawAt(graphics, 709, 0, i13 - c3 / 2 - i14 + 3,
                           i9 - d1 / 2 + 2);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        this.leftTrack.draw(graphics, i10 - 3, i8);
        this.rightTrack.draw(graphics, i11 - c3 + 2, i8);
        this.upArrow.draw(graphics, i12 - c3 / 2, i9 - d);
        this.downArrow.draw(graphics, i13 - c3 / 2, i9 - d);
        GameCanvas.drawRegion(1, i10 - 4, i8, c3, d);
        GameCanvas.drawRegion(2, i11 - c3 + 2, i8, c3, d);
        GameCanvas.drawRegion(3, i12 - c3 / 2, i9 - d1 + 2, c3, d + 1);
        GameCanvas.drawRegion(4, i13 - c3 / 2, i9 - d1 + 2, c3, d + 1);
        canvas.drawSprite(titleSprite, 1, titleX, rowY, 20);
        int cursorIndex = -1;
        // The cursor shows while editing, and otherwise during odd 750-unit stretches of
        // charHoldTimer: 800 / 750 = 1, which is odd, so it is shown.
        if (this.nameEditing || this.charHoldTimer / 750 % 2 == 1)
        {
            cursorIndex = this.nameSlot;
        }
        if (cursorIndex != -1)
        {
            int cursorX = titleX;
            int cursorW = 5;
            if (titleSprite != null)
            {
                // Cursor x is the width of the glyphs before it. At the end of the name the cursor
                // keeps the default width of 5.
                cursorX += SoundPlayer.glyphWidth(titleSprite, 0, cursorIndex);
                if (cursorIndex != canvas.nameLength())
                {
                    cursorW = SoundPlayer.glyphWidth(titleSprite, cursorIndex,
                                                     1);
                }
            }
            int cursorY = rowY + frameH;
            SpriteSheet.drawFrame(graphics, 0);
            graphics.fillRect(cursorX, cursorY, cursorW, 1);
        }
        int centerX = width >> 1;
        int logoY = titleY + (height - titleY - listH >> 1);
        SpriteSheet.drawAt(graphics, 729, 0, centerX, logoY);
        int[] bounds;
        SpriteSheet.getBounds(bounds = this.imageBounds, 729, 0, 0);
        drawNameText(graphics, centerX + bounds[0], logoY + bounds[1]);
        paintFrame(graphics, sideX, listY, sideW, listH,
                   dataModel.getLevelName(dataModel.activeIndex), 1);
        int innerX = sideX + 3;
        int innerY = listY + 22;
        int innerW = sideW - 6;
        drawFrameBox(graphics, innerX, innerY, innerW,
                     lineHeight * 5 + 6);
        int textCenter = innerX + (innerW >> 1);
        int textY = innerY + 3 + 1;
        // Five rows, one per slot of set 0.
        for (int row = 0; row < 5; row++)
        {
            canvas.drawItem(dataModel.getItemCode(dataModel.getSlotId(0, row)),
                            1, textCenter, textY, 17);
            textY += lineHeight;
        }
        canvas.drawHud(graphics);
    }

    /**
     * Input for slot states 14 and 15. Focus cycles through three slots, plus the button below
     * them as slot 3 in state 14 only, wrapping: in 14, up from slot 0 gives (0 + 3) % 4 = 3. Back
     * goes from 14 to 7 and from 15 to 14. Fire on the button opens 15, and in 15 fire opens
     * dialog 16 when the slot can be confirmed. In 14, fire resets a confirmable slot and queues
     * state 2; otherwise it opens the option editor through loadSettings.
     */
    private void handleSlotPointer(int x, int y)
    {
        GameCanvas canvas = super.canvas;
        int slot;
        int previous = slot = this.keypadFocused ? 3 : canvas.keypadIndex;
        int slotCount = 3 + (this.screenState == 14 ? 1 : 0);
        if (handleKey(x, y, 0, 68))
        {
            changeState(this.screenState == 14 ? 7 : 14);
        }
        else if (handleKey(x, y, 4128, 48))
        {
            if (this.keypadFocused)
            {
                changeState(15);
            }
            else if (this.screenState == 15)
            {
                if (canvas.canConfirm())
                {
                    changeState(16);
                }
            }
            else if (canvas.canConfirm())
            {
                canvas.resetSlot();
                setSelection(2, -1);
            }
            else
            {
                loadSettings();
            }
        }
        else if (handleKey(x, y, 8196, 0))
        {
            slot = (slot + slotCount - 1) % slotCount;
        }
        else if (handleKey(x, y, 16640, 0))
        {
            slot = (slot + 1) % slotCount;
        }
        if (slot != previous)
        {
            // slot 3 stands for the keypad button below the three save slots
            this.keypadFocused = slot == 3;
            // Focusing a real slot switches the canvas tab, and the preview is refreshed when that
            // slot can be confirmed. State 15 then updates its mask from the new slot.
            if (!this.keypadFocused)
            {
                canvas.setTab(slot);
                if (canvas.canConfirm())
                {
                    refreshView(false);
                }
            }
            boolean confirmable = canvas.canConfirm();
            if (this.screenState == 15)
            {
                canvas.setMask(64, confirmable ? 32 : 0);
            }
        }
    }

    /**
     * Paints states 14 and 15. It fills a background whose frame depends on the state, then draws
     * a 64-wide gradient bar on the left with the selector when a confirmable slot has focus. A
     * title, three slot buttons and a detail box follow, and in state 14 the button below with
     * region 11.
     */
    private void drawSettings(Graphics graphics)
    {
        GameCanvas canvas;
        int width = ((Displayable) (canvas = super.canvas)).getWidth();
        int height;
        int barH = (height = ((Displayable) canvas).getHeight() - 34) - 6;
        int selectorY = 3 + barH - (gradientSplit(barH) >> 1);
        int panelW = width - 3 - 64 - 3 - 3;
        SpriteSheet.drawFrame(graphics, this.screenState == 14 ? 77 : 43);
        graphics.fillRect(0, 0, width, height);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(clipX, 3, clipWidth, barH);
        drawGradientBar(graphics, 3, 3, 64, barH);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        SpriteSheet.drawFrame(graphics, 0);
        graphics.drawRect(3, 3, 63, barH - 1);
        if (!this.keypadFocused && canvas.canConfirm())
        {
            drawSelector(graphics, 35, selectorY, false);
        }
        int slotsY = paintTitle(graphics, 70, panelW, this.screenState == 14 ? 67 : 68) + 3;
        int buttonY = height - 3 - 19;
        int infoH = (lineHeight << 2) + 8;
        int infoY = buttonY - 3 - infoH;
        // The three slots share what remains after the title, the 19-pixel button, the detail box
        // and the gaps. Example: height 286, slotsY 30, lineHeight 12 (infoH 56) gives (286 - 30 -
        // 3 - 19 - 3 - 56 - 3 - 6) / 3 = 55.
        int slotH = (height - slotsY - 3 - 19 - 3 - infoH - 3 - 6) / 3;
        int slotY = slotsY;
        for (int slot = 0; slot < 3; slot++)
        {
            // A slot without text shows canvas sprite 55 instead. The highlight follows
            // keypadIndex unless the button below has focus.
            paintSpriteButton(graphics, 70, slotY, panelW, slotH,
                              !this.keypadFocused && slot == canvas.keypadIndex,
                              canvas.hasSlotText(slot) ? canvas.getSlotText(slot) : canvas.getSprite(55));
            GameCanvas.drawRegion(8 + slot, 70, slotY, panelW, slotH);
            slotY += slotH + 3;
        }
        drawDetailBox(graphics, 70, infoY, panelW, infoH);
        // Details of the focused slot: level name, mode, rank and play time. Labels sit at x 74
        // and values are right-aligned, anchor 24 being Graphics.TOP | Graphics.RIGHT.
        if (!this.keypadFocused && canvas.canConfirm())
        {
            DataModel dataModel = canvas.dataModel;
            int rightX = 70 + panelW - 4;
            int textY = infoY + 4 + 1;
            canvas.drawItem(dataModel.getLevelName(dataModel.activeIndex), 1, 74, textY, 20);
            textY += lineHeight;
            int modeLabel = dataModel.getModeLabel();
            canvas.drawItem(528, 1, 74, textY, 20);
            canvas.drawItem(modeLabel, 1, rightX, textY, 24);
            textY += lineHeight;
            int rankLabel = dataModel.getRankLabel(dataModel.getRank(0));
            canvas.drawItem(653, 1, 74, textY, 20);
            canvas.drawItem(rankLabel, 1, rightX, textY, 24);
            textY += lineHeight;
            Sprite timeText = canvas.getTimeText();
            canvas.formatTime(dataModel.playTime);
            canvas.drawSprite(timeText, 1, 74, textY, 20);
        }
        if (this.screenState == 14)
        {
            paintButton(graphics, 70, buttonY, panelW, 19, this.keypadFocused, 57);
            GameCanvas.drawRegion(11, 70, buttonY, panelW, 19);
        }
        canvas.drawHud(graphics);
    }

    /**
     * Touch press. Region ids from 8 up are row indexes plus 8. Presses outside any region are
     * ignored, and an open overlay takes precedence. In states 11 and 12 a press both selects and
     * toggles the row, as fire does in their key handlers. In 14 and 15 it moves focus the way
     * handleSlotPointer does, with slot 3 as the button below.
     */
    public final void onPointerPressed(int x, int y, int region)
    {
        if (region == -1)
        {
            return;
        }
        if (super.canvas.overlayState != -1)
        {
            if (super.canvas.overlayState == 5)
            {
                this.viewState[2] = (short) (region - 8);
                return;
            }
            super.canvas.forwardPointerPressed(x, y, region);
            return;
        }
        switch (this.screenState)
        {
            case 4:
            {
                this.viewState[2] = (short) (region - 8);
                break;
            }
            case 7:
            {
                this.gameState[2] = (short) (region - 8);
                break;
            }
            case 11:
            {
                selectRow(region);
                super.canvas.dataModel.toggleOption(this.selectedIndex);
                super.canvas.setMask(4, 2);
                break;
            }
            case 12:
            {
                selectRow(region);
                int index = this.selectedIndex;
                DataModel dataModel;
                if ((dataModel = super.canvas.dataModel).findSlot(0, index) == -1)
                {
                    dataModel.equip(index);
                }
                else
                {
                    dataModel.unequip(index);
                }
                int full = 5 == super.canvas.dataModel.getStage() ? 1 : 0;
                super.canvas.setMask(4, full != 0 ? 2 : 0);
                break;
            }
            case 14:
            case 15:
            {
                GameCanvas canvas = super.canvas;
                int previous = this.keypadFocused ? 3 : canvas.keypadIndex;
                int slot;
                if ((slot = region - 8) != previous)
                {
                    this.keypadFocused = slot == 3;
                    if (!this.keypadFocused)
                    {
                        canvas.setTab(slot);
                        if (canvas.canConfirm())
                        {
                            refreshView(false);
                        }
                    }
                    boolean confirmable = canvas.canConfirm();
                    if (this.screenState == 15)
                    {
                        canvas.setMask(64, confirmable ? 32 : 0);
                    }
                }
                break;
            }
        }
    }

    /**
     * Touch release. Overlays and the panel screen forward it to the canvas.
     */
    public final void onPointerReleased(int x, int y, int region)
    {
        if (super.canvas.overlayState != -1)
        {
            super.canvas.forwardPointerReleased(x, y, region);
            return;
        }
        switch (this.screenState)
        {
            case 4:
            {
                super.canvas.forwardPointerReleased(x, y, region);
                break;
            }
            case 7:
            case 14:
            case 15:
            {
                // a release over the pressed region acts as the fire key
                if (region != -1 && GameCanvas.regionAt(x, y) == region)
                {
                    super.canvas.keyPressed(53);
                    super.canvas.keyReleased(53);
                }
                break;
            }
        }
    }

    /**
     * Drags go first to an overlay that handles them (0, 1 and 3 forward the drag, 4 scrolls),
     * then to the lists of states 11 and 12. Otherwise, when the pointer is over no region,
     * vertical movement becomes key presses; 56 and 50 equal Canvas.KEY_NUM8 and KEY_NUM2.
     * Example: anchor 100 and current 140 give (100 - 140) / 15 = -2, so two presses of 56, and
     * the anchor moves to 140, dropping the 10 leftover pixels.
     */
    public final void onPointerDragged(int x, int y, int region)
    {
        int scrollByDrag = 1;
        int overlayState;
        if ((overlayState = super.canvas.overlayState) != -1)
        {
            switch (overlayState)
            {
                case 0:
                case 1:
                case 3:
                {
                    super.canvas.forwardPointerDragged(x, y, region);
                    scrollByDrag = 0;
                    break;
                }
                case 4:
                {
                    scrollOverlayByDrag();
                    scrollByDrag = 0;
                    break;
                }
            }
        }
        switch (this.screenState)
        {
            case 11:
            case 12:
            {
                scrollListByDrag();
                scrollByDrag = 0;
                break;
            }
        }
        if (scrollByDrag != 0 && GameCanvas.regionAt(GameCanvas.pointerX, GameCanvas.pointerY) == -1)
        {
            // every 15 pixels of vertical drag become one up or down key press
            int steps;
            if ((steps = (GameCanvas.dragAnchorY - GameCanvas.dragCurrentY) / 15) < 0)
            {
                for (int i = 0; i < -steps; i++)
                {
                    super.canvas.keyPressed(56);
                    super.canvas.keyReleased(56);
                }
            }
            else
            {
                for (int i = 0; i < steps; i++)
                {
                    super.canvas.keyPressed(50);
                    super.canvas.keyReleased(50);
                }
            }
            // The anchor moves only after a whole step, so slow drags build up until they cover 15
            // pixels.
            if (steps != 0)
            {
                GameCanvas.dragAnchorY = GameCanvas.dragCurrentY;
            }
        }
    }
}
