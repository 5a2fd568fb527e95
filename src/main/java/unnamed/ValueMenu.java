/*
 * Runs the menus shown before play as numbered screen states: a list picked through
 * FontFactory.setLanguage, a music on/off prompt, a timed animated sequence, the main menu, the
 * save-slot screen and a multi-page character builder with categories, a choice list, a skill list
 * and a name editor. setMode picks a target state and usually enters loading state 1 first. onKey
 * receives elapsed ticks and advances loading, the sequence phases, scrolling and the avatar
 * animation, while handleTouch turns input into state changes and paintContent draws whatever the
 * current state and phase require. Every change goes through setState; changes that need a fade
 * are queued by scheduleState and entered on a later handleTouch call. itemData and rowData share
 * one short layout: entry count at index 0, selected index at 2, entry ids from index 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Relies on MenuList for canvas, the indices scratch array, fontHeight, lineHeight and
 * headerHeight. paintItems draws the choice list and paintTop the skill list, matching the lists
 * that setState builds for states 11 and 12.
 */
final class ValueMenu extends MenuList {
    /**
     * Current screen number; paintContent, handleTouch and onKey all switch on it, and only
     * setState writes it. State 1 is loading, and both input handlers return early in it.
     */
    private int state = 0;
    /**
     * State queued by scheduleState; 0 means nothing is queued, so state 0 can never be scheduled.
     */
    private int pendingState = 0;
    /**
     * focusIndex and focusOffset are passed to canvas.startGame when state 2 is entered;
     * resetCursor sets them to 2 and -1 just before queuing that state.
     */
    private int focusIndex = 0;
    private int focusOffset = -1;
    /**
     * State entered when loading step 2 runs. setMode stores 6 here when asked for 4 or 5, so
     * those prompts end in state 6 after loading.
     */
    private int requestedState;
    /**
     * Main menu entries, allocated with 15 shorts (5 header slots plus up to 10 ids) in loading
     * step 0, so it is null before that step has run.
     */
    private short[] itemData;
    private int loadStep;
    /**
     * List drawn by drawRows and driven by handleSelect; built once by setMode with one entry per
     * header id.
     */
    private short[] rowData;
    /**
     * One text Icon per rowData entry from FontFactory.createText; the array has one slot more
     * than there are entries.
     */
    private Icon[] rowLabels;
    /**
     * Sub-step of state 6. setPhase sets phaseDuration and clears phaseTicks, and onKey moves to
     * the next phase when phaseTicks reaches phaseDuration. A duration of 0 makes drawTile draw
     * nothing and leaves progress at 0 in drawFooter and drawMenu.
     */
    private int phase;
    private int phaseTicks;
    private int phaseDuration;
    /**
     * Created once in the constructor and reused by every later setMode; selectAvatarImage changes
     * its animation and avatarImage names the sprite drawn over it.
     */
    private Avatar avatar;
    private int avatarImage;
    /**
     * Character categories in column order; selectedIndex2 indexes this array. 750 is the preset
     * entry handled by loadSlot, and 755, 758 and 761 are skipped and drawn greyed while
     * thirdOption, firstOption or secondOption is false.
     */
    private static final short[] menuIds = {750, 751, 752, 753, 754, 755, 756, 757, 758, 759, 760, 761, 762};
    /**
     * Scratch buffers that reloadPage fills through Bounds.fill and hands to applyColors; they are
     * reused on every call rather than reallocated.
     */
    private int[] mapX = new int[32];
    private int[] mapY = new int[32];
    /**
     * Index into menuIds of the highlighted category.
     */
    private int selectedIndex2;
    /**
     * Current and target vertical offset of the category column in 16.16 fixed point; onKey eases
     * the current value toward the target in state 10 and drawList uses its integer part.
     */
    private int scrollX2;
    private int targetScrollX;
    /**
     * Attribute index that setSelection writes the chosen value into, or -1 when the category
     * stores no attribute of its own.
     */
    private int saveSlot;
    /**
     * Bounds group whose colours the value row shows as swatches, or -1 when the row shows frames
     * of menuSprite instead.
     */
    private int listGroup;
    /**
     * Current and target horizontal offset of the value row, also 16.16, eased alongside the
     * column offset.
     */
    private int scrollY;
    private int targetScrollY;
    /**
     * Frame sprite around the value row; selectItem always sets 176, and drawList draws the row
     * only when this is not 42.
     */
    private int menuItemId;
    /**
     * Sprite whose frames are the values when listGroup is -1.
     */
    private int menuSprite;
    /**
     * Selected value within the current category; setSelection writes it and copies it to the
     * saveSlot attribute when there is one.
     */
    private int selectedItem;
    /**
     * Inclusive range of selectable values. Categories 758 and 761 start at 1, so entry 0 of their
     * group is never offered.
     */
    private int firstVisible;
    private int lastVisible;
    /**
     * firstOption and secondOption mirror the toggle categories 757 and 760 and decide whether 758
     * and 761 are offered; thirdOption comes from getItemData and decides whether 755 is offered.
     */
    private boolean firstOption;
    private boolean secondOption;
    private boolean thirdOption;
    /**
     * Palette colour ids for drawStripes: barIds fills the category column, rowIdsB the whole
     * background and rowIdsC its lower band.
     */
    private static final int[] barIds = {11, 12, 13, 14, 15, 14, 13, 12, 11};
    private static final int[] rowIdsB = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    private static final int[] rowIdsC = {31, 32, 33, 34, 35, 36, 37, 38, 39};
    /**
     * Multi-tap rows indexed by the digit handleTouch computes in state 13; repeated presses cycle
     * through a row and end on the digit itself before wrapping.
     */
    private static final char[][] keyLetters = {
            {'1'},
            {'A', 'B', 'C', '2'},
            {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'},
            {'M', 'N', 'O', '6'},
            {'P', 'Q', 'R', 'S', '7'},
            {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'},
            {'0'}
    };
    /**
     * editing is true while the last multi-tap letter can still change; editIndex is the cursor
     * position (0 to 8), editTicks the ticks since the last key, editCharIndex the keyLetters row
     * being cycled (-1 when none) and editCharPos the position within it.
     */
    private boolean editing;
    private int editIndex;
    private int editTicks;
    private int editCharIndex;
    private int editCharPos;
    /**
     * True while the slot screen cursor is on the extra fourth row that only state 14 offers; the
     * canvas slot is left unchanged while it is set.
     */
    private boolean inSubmenu;

    public ValueMenu(GameCanvas canvas) {
        super(canvas);
        canvas.setMultiplier(197379);
        this.avatar = new Avatar();
        this.avatar.reset();
    }

    /**
     * Enters the menus at requestedState, where -1 means 7. States 4 and 5 are shown at once with
     * 6 queued for after loading; any other value first passes through loading state 1, which ends
     * in that state.
     */
    public final void setMode(int requestedState) {
        this.clearChain();
        super.canvas.clearCounters();
        // rowData and rowLabels are built only on the first call; later calls keep the earlier
        // selection.
        if (this.rowData == null) {
            final int headerId = super.canvas.getHeaderId();
            // Five header shorts plus one per entry; for example 6 header ids give 11 shorts.
            final short[] rows = new short[headerId + 5];
            this.rowData = rows;
            GameCanvas.initMenu(rows, 3, super.canvas.getSeed());
            final Icon[] labels = new Icon[headerId + 1];
            this.rowLabels = labels;
            for (int i = 0; i < headerId; ++i) {
                GameCanvas.addMenuItem(rows, i);
                labels[i] = FontFactory.createText(i, 0, null);
            }
            final int pendingSlot;
            // A pending slot other than -1 becomes the initial selection at index 2.
            if ((pendingSlot = super.canvas.getPendingSlot()) != -1) {
                rows[2] = (short) pendingSlot;
            }
        }
        if (requestedState == -1) {
            requestedState = 7;
        }
        this.requestedState = requestedState;
        // For 4 or 5 the target is replaced by 6 before setState, so once those prompts schedule
        // loading the loading steps end in state 6.
        if (requestedState != 4 && requestedState != 5) {
            this.setState(1);
        } else {
            this.requestedState = 6;
            this.setState(requestedState);
        }
        // Reset after setState so a repeated setMode restarts the loading steps from step 0.
        this.loadStep = 0;
    }

    public final void reset() {
        // While this stays false paintContent flushes canvas input on every frame.
        GameCanvas.isPlaying = false;
    }

    public final void update() {
        super.canvas.setBits(3076, -1);
        super.canvas.setScreenMode(-1);
        super.canvas.getMusicPlayer().stop();
    }

    /**
     * Draws one frame: an open overlay (mode other than -1) replaces the normal per-state drawing
     * entirely, otherwise the state, and in state 6 the phase, decides the layers.
     */
    public final void paintContent(final Graphics graphics) {
        if (!GameCanvas.isPlaying) {
            super.canvas.flushInput();
        }
        final GameCanvas canvas = super.canvas;
        final int overlayMode;
        if ((overlayMode = canvas.getOverlayMode()) != -1) {
            // Overlay 5 shows the rowData list itself, over the plain backdrop in state 4 and over
            // the panel elsewhere; other overlay modes are drawn by the canvas over the panel with
            // softkeys.
            if (overlayMode == 5) {
                if (this.state == 4) {
                    this.drawBackdrop(graphics, 77);
                } else {
                    this.drawPanel(graphics);
                }
                this.drawRows(graphics);
                return;
            }
            this.drawPanel(graphics);
            canvas.drawOverlay(graphics);
            canvas.drawSoftkeys(graphics);
            return;
        }
        switch (this.state) {
            case 1: {
                canvas.drawLoading(graphics);
                return;
            }
            case 4: {
                this.drawBackdrop(graphics, 77);
                this.drawRows(graphics);
                return;
            }
            case 5: {
                this.drawBackdrop(graphics, 77);
                this.drawDialog(graphics);
                canvas.drawSoftkeys(graphics);
                return;
            }
            case 6: {
                // State 6 builds each frame from the phase: 0 to 4 fade and show the header, 5 to
                // 12 build the composite from drawFooter, 13 grows the menu box and 14 to 16 bring
                // the menu parts in over the panel.
                switch (this.phase) {
                    case 0: {
                        this.drawBackdrop(graphics, 0);
                        this.drawHeader(graphics);
                        // Passing duration minus elapsed makes drawTile go from black at the start
                        // of the phase to white at its end; phase 2 passes the elapsed ticks to go
                        // from white to black.
                        this.drawTile(graphics, this.phaseDuration - this.phaseTicks, this.phaseDuration);
                        return;
                    }
                    case 1: {
                        this.drawBackdrop(graphics, 0);
                        this.drawHeader(graphics);
                        return;
                    }
                    case 2: {
                        this.drawBackdrop(graphics, 0);
                        this.drawHeader(graphics);
                        this.drawTile(graphics, this.phaseTicks, this.phaseDuration);
                        return;
                    }
                    case 3: {
                        this.drawBackdrop(graphics, 0);
                        return;
                    }
                    case 4: {
                        this.drawBackdrop(graphics, 1);
                        this.drawTile(graphics, this.phaseDuration - this.phaseTicks, this.phaseDuration);
                        return;
                    }
                    case 5: {
                        this.drawBackdrop(graphics, 99);
                        return;
                    }
                    case 6: {
                        this.drawBackdrop(graphics, 99);
                        this.drawFooter(graphics);
                        return;
                    }
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        this.drawBackdrop(graphics, 99);
                        this.drawFooter(graphics);
                        return;
                    }
                    case 11:
                    case 12: {
                        this.drawFooter(graphics);
                        return;
                    }
                    case 13: {
                        this.drawFooter(graphics);
                        this.drawMenu(graphics);
                        return;
                    }
                    case 14:
                    case 15:
                    case 16: {
                        this.drawPanel(graphics);
                        this.drawMenu(graphics);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 7: {
                // Same pieces as phases 14 to 16, shown complete because setState put phase at 17,
                // past every animated threshold in drawMenu.
                this.drawPanel(graphics);
                this.drawMenu(graphics);
                return;
            }
            case 8: {
                this.drawSettingsPage(graphics, 3);
                canvas.drawSoftkeys(graphics);
                return;
            }
            case 9: {
                canvas.getPageCache().paint(graphics);
                return;
            }
            case 10: {
                this.drawList(graphics);
                return;
            }
            case 11: {
                this.drawTitle(graphics, 19);
                this.drawAvatar(graphics, canvas.getWidth(), canvas.getHeight() - 15, true);
                canvas.drawSoftkeys(graphics);
                return;
            }
            case 12: {
                this.drawTitle(graphics, 20);
                this.drawAvatar(graphics, canvas.getWidth(), canvas.getHeight() - 15, true);
                canvas.drawSoftkeys(graphics);
                return;
            }
            case 13: {
                this.drawEditor(graphics);
                return;
            }
            case 14:
            case 15: {
                this.drawOptions(graphics);
                return;
            }
            case 16: {
                // Dialog states redraw the screen they belong to, dim it, then draw the dialog on
                // top: 16 over the slot screen, 17 over the category browser, 18 over the editor
                // and 19 over the main menu.
                this.drawOptions(graphics);
                canvas.drawDim(graphics);
                this.drawDialog(graphics);
                canvas.drawSoftkeys(graphics);
                return;
            }
            case 17: {
                this.drawList(graphics);
                canvas.drawDim(graphics);
                this.drawDialog(graphics);
                canvas.drawSoftkeys(graphics);
                return;
            }
            case 18: {
                this.drawEditor(graphics);
                canvas.drawDim(graphics);
                this.drawDialog(graphics);
                canvas.drawSoftkeys(graphics);
                return;
            }
            case 19: {
                this.drawPanel(graphics);
                this.drawMenu(graphics);
                canvas.drawDim(graphics);
                this.drawDialog(graphics);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Handles one input event, where n carries key bits and n2 a second set that handleKey also
     * tests. Within a state the handleKey checks are tried in order and the first match decides,
     * so their order sets which action wins when several match.
     */
    public final void handleTouch(final int n, final int n2) {
        if (this.state == 1) {
            return;
        }
        final GameCanvas canvas;
        // Queued states are entered here, not in scheduleState: once the canvas reports
        // isSpeedingUp the pending state is entered, the edit committed and the queue cleared, and
        // the event goes no further.
        if ((canvas = super.canvas).isSpeedingUp() && this.pendingState != 0) {
            this.setState(this.pendingState);
            canvas.commitEdit();
            this.pendingState = 0;
            return;
        }
        // While the canvas is busy the event is dropped.
        if (canvas.isBusy()) {
            return;
        }
        final int overlayMode;
        if ((overlayMode = canvas.getOverlayMode()) != -1) {
            if (overlayMode == 5) {
                this.handleSelect(n, n2);
            } else {
                canvas.handleOverlayKey(n, n2);
            }
            // If the overlay closed during this event the current state is entered again, so
            // setState restores its input, scroll and flags.
            if (canvas.getOverlayMode() == -1) {
                this.setState(this.state);
            }
            return;
        }
        switch (this.state) {
            case 4: {
                this.handleSelect(n, n2);
                return;
            }
            case 5: {
                // Both answers lead to loading state 1 through a fade; they differ only in whether
                // the music player is enabled.
                if (this.handleKey(n, n2, 4128, 256)) {
                    canvas.getMusicPlayer().setEnabled(true);
                    this.scheduleState(1);
                    return;
                }
                if (this.handleKey(n, n2, 0, 512)) {
                    canvas.getMusicPlayer().setEnabled(false);
                    this.scheduleState(1);
                    return;
                }
                break;
            }
            case 6: {
                // Only phase 12 waits for input; confirming jumps to phase 13 instead of waiting
                // for the loop in onKey.
                if (this.phase == 12 && this.handleKey(n, n2, 4128, 0)) {
                    this.setPhase(this.phase + 1);
                }
                return;
            }
            case 7: {
                if (this.handleKey(n, n2, 4128, 16)) {
                    // Entry ids start at index 5, so selection 1 reads itemData[6].
                    final int n3 = 5 + this.itemData[2];
                    final short item = this.itemData[n3];
                    switch (item) {
                        // Entry 45 asks for confirmation in state 19 rather than quitting at once;
                        // entry 54 opens the slot screen with slot 0 preselected.
                        case 45: {
                            this.setState(19);
                            break;
                        }
                        case 54: {
                            canvas.setSlot(0);
                            this.setState(14);
                            return;
                        }
                        case 62: {
                            this.setState(8);
                            return;
                        }
                        case 63: {
                            canvas.setOverlayMode(0);
                            return;
                        }
                        case 64: {
                            canvas.setOverlayMode(3);
                            return;
                        }
                        case 66: {
                            this.setState(9);
                            return;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                if (this.handleKey(n, n2, 0, 4)) {
                    this.setState(19);
                    return;
                }
                // Keys no earlier check took are passed to navigateList to move the selection
                // inside itemData.
                canvas.navigateList(this.itemData, n);
                return;
            }
            case 8: {
                this.moveSelection(n, n2);
                if (this.handleKey(n, n2, 0, 4)) {
                    this.setState(7);
                    return;
                }
                break;
            }
            case 10: {
                // Category browser: back opens leave dialog 17, the n2 mask 2 queues the choice
                // list, up and down change category and left and right change the current
                // category's value.
                if (this.handleKey(n, n2, 0, 4)) {
                    this.setState(17);
                    return;
                }
                if (this.handleKey(n, n2, 0, 2)) {
                    this.scheduleState(11);
                    return;
                }
                // The direction argument lets selectItem step over hidden categories the same way
                // and lets the column ease rather than snap; the bounds tests keep the index
                // inside menuIds.
                if (this.handleKey(n, n2, 8196, 0) && this.selectedIndex2 > 0) {
                    this.selectItem(this.selectedIndex2 - 1, -1);
                    return;
                }
                if (this.handleKey(n, n2, 16640, 0) && this.selectedIndex2 < ValueMenu.menuIds.length - 1) {
                    this.selectItem(this.selectedIndex2 + 1, 1);
                    return;
                }
                // The preset category wraps through loadSlot; others stop at firstVisible and
                // lastVisible, ease the row (setSelection with false) and reload the preview.
                if (ValueMenu.menuIds[this.selectedIndex2] == 750) {
                    if (this.handleKey(n, n2, 32784, 0)) {
                        this.loadSlot(this.selectedItem - 1);
                        return;
                    }
                    if (this.handleKey(n, n2, 65600, 0)) {
                        this.loadSlot(this.selectedItem + 1);
                        return;
                    }
                } else {
                    if (this.handleKey(n, n2, 32784, 0) && this.selectedItem > this.firstVisible) {
                        this.setSelection(this.selectedItem - 1, false);
                        this.reloadPage(false);
                        return;
                    }
                    if (this.handleKey(n, n2, 65600, 0) && this.selectedItem < this.lastVisible) {
                        this.setSelection(this.selectedItem + 1, false);
                        this.reloadPage(false);
                    }
                }
                return;
            }
            case 11: {
                this.moveSelection(n, n2);
                if (this.handleKey(n, n2, 0, 4)) {
                    this.setState(10);
                    return;
                }
                if (this.handleKey(n, n2, 0, 2)) {
                    this.setState(12);
                    return;
                }
                // Confirming stores the highlighted choice and sets flag 4 to 2, the value
                // setState also gives it on entry once a choice exists.
                if (this.handleKey(n, n2, 4128, 16)) {
                    final int selectedIndex = this.getSelectedIndex();
                    super.canvas.getItemModel().setChoice(selectedIndex);
                    super.canvas.setFlag(4, 2);
                }
                return;
            }
            case 12: {
                final ItemModel itemModel = canvas.getItemModel();
                this.moveSelection(n, n2);
                if (this.handleKey(n, n2, 0, 4)) {
                    this.setState(11);
                    return;
                }
                if (this.handleKey(n, n2, 0, 2)) {
                    this.setState(13);
                    return;
                }
                // Confirm toggles the highlighted skill in or out of the selection; flag 4 becomes
                // 2 only when exactly five skills are chosen, and 0 for any other count.
                if (this.handleKey(n, n2, 4128, 16)) {
                    final int selectedIndex = this.getSelectedIndex();
                    if (itemModel.indexOfSkill(0, selectedIndex) == -1) {
                        itemModel.addSkill(selectedIndex);
                    } else {
                        itemModel.removeSkill(selectedIndex);
                    }
                    canvas.setFlag(4, (5 == canvas.getItemModel().getSkillCount()) ? 2 : 0);
                }
                return;
            }
            case 13: {
                // Read once before any change this event makes, so the empty check below sees the
                // name as it was when the key arrived.
                final int nameLength = canvas.getNameLength();
                if (this.handleKey(n, n2, 0, 2)) {
                    this.setState(18);
                    return;
                }
                // Delete first commits any open letter, then steps back and removes the character
                // before the cursor. Mid-tap at position 3, advanceEdit moves editIndex to 4 and
                // the decrement returns it to 3, so the letter being tapped is removed; at
                // position 0 the character at 0 is removed. An empty name returns to the skill
                // list instead.
                if (this.handleKey(n, n2, 524288, 0)) {
                    this.advanceEdit();
                    if (nameLength == 0) {
                        this.setState(12);
                        return;
                    }
                    if (nameLength > 0) {
                        if (this.editIndex > 0) {
                            --this.editIndex;
                        }
                        canvas.deleteChar(this.editIndex);
                        canvas.setFlag(4, (canvas.getNameLength() != 0) ? 2 : 0);
                        return;
                    }
                } else {
                    if (this.handleKey(n, n2, 0, 4)) {
                        this.setState(12);
                        return;
                    }
                    if (this.handleKey(n, n2, 1023, 0)) {
                        // map the pressed key bit to its keypad digit
                        int digit;
                        // The result indexes keyLetters rather than naming the printed key: bit 1
                        // gives row 9 ('0'), bit 2 row 0 ('1'), and bits 4 to 512 rows 1 to 8, so
                        // bit 8 gives row 2, "DEF3".
                        switch (n) {
                            case 1: {
                                digit = 9;
                                break;
                            }
                            case 2: {
                                digit = 0;
                                break;
                            }
                            case 4: {
                                digit = 1;
                                break;
                            }
                            case 8: {
                                digit = 2;
                                break;
                            }
                            case 16: {
                                digit = 3;
                                break;
                            }
                            case 32: {
                                digit = 4;
                                break;
                            }
                            case 64: {
                                digit = 5;
                                break;
                            }
                            case 128: {
                                digit = 6;
                                break;
                            }
                            case 256: {
                                digit = 7;
                                break;
                            }
                            case 512: {
                                digit = 8;
                                break;
                            }
                            default: {
                                digit = -1;
                                break;
                            }
                        }
                        if (digit != -1) {
                            canvas.releaseKeys(1023);
                            final char[] letters = ValueMenu.keyLetters[digit];
                            // Pressing row 1 ("ABC2") repeatedly: the first press inserts 'A', the
                            // next three replace it with 'B', 'C' and '2', and a fifth wraps to
                            // 'A' because (3 + 1) % 4 is 0. Each repeat clears editTicks so the
                            // letter stays open.
                            if (this.editing && digit == this.editCharIndex) {
                                this.editTicks = 0;
                                this.editCharPos = (this.editCharPos + 1) % letters.length;
                                canvas.replaceChar(this.editIndex, letters[this.editCharPos]);
                            } else {
                                // A different row, or a press after the letter was committed,
                                // first closes the open letter so the new one goes after it.
                                this.advanceEdit();
                                // A new letter is inserted only while the name is shorter than 8;
                                // at 8 the press adds nothing, though the previous letter was
                                // still committed.
                                if (canvas.getNameLength() != 8) {
                                    canvas.insertChar(this.editIndex, letters[0]);
                                    this.editing = true;
                                    this.editTicks = 0;
                                    this.editCharIndex = digit;
                                    this.editCharPos = 0;
                                }
                            }
                            canvas.setFlag(4, 2);
                        }
                    }
                }
                return;
            }
            case 14:
            case 15: {
                int slot;
                // Position 3 stands for the extra bottom row; otherwise the position is the canvas
                // slot.
                final int previousSlot = slot = (this.inSubmenu ? 3 : canvas.getSlot());
                // State 14 cycles through 4 positions and state 15 through 3, so only state 14 can
                // reach the extra row.
                final int slotCount = 3 + ((this.state == 14) ? 1 : 0);
                if (this.handleKey(n, n2, 0, 68)) {
                    this.setState((this.state == 14) ? 7 : 14);
                } else if (this.handleKey(n, n2, 4128, 48)) {
                    if (this.inSubmenu) {
                        this.setState(15);
                    } else if (this.state == 15) {
                        if (canvas.isSlotUsed()) {
                            this.setState(16);
                        }
                    } else if (canvas.isSlotUsed()) {
                        canvas.loadGame();
                        this.resetCursor();
                    } else {
                        // New character: options are read from the freshly reset attributes (6 and
                        // 8 nonzero, getItemData of attribute 2), the name cursor starts at 0 and
                        // the category browser opens with the preview reloaded.
                        final ItemModel itemModel = canvas.getItemModel();
                        canvas.prepareNewGame();
                        canvas.resetCharacter();
                        this.firstOption = itemModel.getAttribute(0, 6) != 0;
                        this.secondOption = itemModel.getAttribute(0, 8) != 0;
                        this.thirdOption = this.getItemData(itemModel.getAttribute(0, 2));
                        this.editIndex = 0;
                        this.setState(10);
                        this.reloadPage(false);
                    }
                } else if (this.handleKey(n, n2, 8196, 0)) {
                    // With 4 positions, moving up from slot 0 gives (0 + 4 - 1) % 4 = 3, the extra
                    // row; with 3 the same move gives slot 2.
                    slot = (slot + slotCount - 1) % slotCount;
                } else if (this.handleKey(n, n2, 16640, 0)) {
                    slot = (slot + 1) % slotCount;
                }
                // On a change only real slots update the canvas slot, and the preview reloads only
                // when that slot holds data; in state 15 flag 64 then becomes 32 only for a used
                // slot, as on entry.
                if (slot != previousSlot) {
                    this.inSubmenu = (slot == 3);
                    if (!this.inSubmenu) {
                        canvas.setSlot(slot);
                        if (canvas.isSlotUsed()) {
                            this.reloadPage(false);
                        }
                    }
                    final boolean slotUsed = canvas.isSlotUsed();
                    if (this.state == 15) {
                        canvas.setFlag(64, slotUsed ? 32 : 0);
                    }
                }
                return;
            }
            case 16: {
                // Confirming deletes the current slot, saves settings and returns to the normal
                // slot screen; cancel goes back to delete mode.
                if (this.handleKey(n, n2, 4128, 256)) {
                    canvas.deleteSlot(canvas.getSlot());
                    canvas.saveSettings();
                    this.setState(14);
                    return;
                }
                if (this.handleKey(n, n2, 0, 512)) {
                    this.setState(15);
                    return;
                }
                break;
            }
            case 17: {
                if (this.handleKey(n, n2, 4128, 256)) {
                    this.setState(14);
                    return;
                }
                if (this.handleKey(n, n2, 0, 516)) {
                    this.setState(10);
                    return;
                }
                break;
            }
            case 18: {
                // Confirming the name finishes the character, loads the game and queues state 2
                // through resetCursor.
                if (this.handleKey(n, n2, 4128, 256)) {
                    canvas.finishCharacter();
                    canvas.loadGame();
                    this.resetCursor();
                    return;
                }
                if (this.handleKey(n, n2, 0, 516)) {
                    this.setState(13);
                    return;
                }
                break;
            }
            case 19: {
                // Confirming enters state 3, whose setup calls canvas.quit.
                if (this.handleKey(n, n2, 4128, 256)) {
                    this.setState(3);
                    return;
                }
                if (this.handleKey(n, n2, 0, 516)) {
                    this.setState(7);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Advances time by n ticks per frame. In state 1 the loading display is updated every call,
     * and once the canvas is idle one loading step runs per call; other states run their timers.
     */
    public final void onKey(int n) {
        if (this.state == 1) {
            super.canvas.updateLoading(n);
            final GameCanvas canvas = super.canvas;
            if (!canvas.isBusy()) {
                new StringBuffer().append("updateLoadingState: ").append(this.loadStep).toString();
                switch (this.loadStep) {
                    // Step 0 builds the main menu and starts music track 1; with target 6 it skips
                    // startLoad and falls through to the next call.
                    case 0: {
                        this.itemData = new short[15];
                        this.updateSaveData(-1);
                        canvas.getMusicPlayer().play(1);
                        ++this.loadStep;
                        if (this.requestedState != 6) {
                            canvas.startLoad();
                            return;
                        }
                        break;
                    }
                    case 1: {
                        // Step 1 stays put until waitFor(4) reports done; with target 6 it moves
                        // on at once.
                        if (this.requestedState != 6) {
                            if (canvas.waitFor(4)) {
                                ++this.loadStep;
                                return;
                            }
                            break;
                        }
                        ++this.loadStep;
                        return;
                    }
                    case 2: {
                        // Step 2 leaves loading for the stored target state.
                        this.setState(this.requestedState);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            return;
        }
        switch (this.state) {
            case 6: {
                // When a phase's time runs out the next phase begins, except phase 12, which keeps
                // its ticks modulo 750 so its blink keeps running until handleTouch moves on.
                this.phaseTicks += n;
                if (this.phaseTicks >= this.phaseDuration) {
                    if (this.phase == 12) {
                        this.phaseTicks %= 750;
                        return;
                    }
                    this.setPhase(this.phase + 1);
                }
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                return;
            }
            case 9: {
                final MusicPlayer pageCache;
                // Advances the page cache while it runs; when it stops, the canvas is resumed and
                // the main menu returns.
                if ((pageCache = super.canvas.getPageCache()).isRunning()) {
                    pageCache.advance();
                    return;
                }
                super.canvas.setSuspended(false);
                this.setState(7);
                return;
            }
            case 10: {
                this.setAvatarFrame(n, false);
                this.scrollX2 = MenuList.smooth(this.scrollX2, this.targetScrollX, n, 8);
                this.scrollY = MenuList.smooth(this.scrollY, this.targetScrollY, n, 8);
                // Once within half a pixel (32768 in 16.16) of the target the offset snaps to it,
                // so the easing ends exactly.
                if (Math.abs(this.scrollX2 - this.targetScrollX) < 32768) {
                    this.scrollX2 = this.targetScrollX;
                }
                if (Math.abs(this.scrollY - this.targetScrollY) < 32768) {
                    this.scrollY = this.targetScrollY;
                }
                return;
            }
            case 11: {
                this.setAvatarFrame(n, true);
                return;
            }
            case 12: {
                this.setAvatarFrame(n, true);
                super.canvas.updateScroll(n);
                return;
            }
            case 13: {
                // An open letter is committed after 1250 ticks without a press; editTicks keeps
                // counting afterwards and drives the cursor blink in drawEditor.
                this.editTicks += n;
                if (this.editing && this.editTicks >= 1250) {
                    this.advanceEdit();
                }
                return;
            }
            case 14: {
                this.setAvatarFrame(n, false);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Switches to state n, always resetting canvas input and scroll before that state's entry
     * work. The previous state is kept only so states 10 and 13 can tell a return from a
     * neighbouring page or dialog from a fresh entry.
     */
    private void setState(final int n) {
        final GameCanvas canvas = super.canvas;
        final int previousState = this.state;
        this.state = n;
        canvas.resetInput();
        canvas.resetScroll();
        switch (n) {
            case 1: {
                canvas.setFlag(0, 0);
                return;
            }
            case 2: {
                // State 2 hands over to the game at the stored focus values.
                canvas.startGame(this.focusIndex, this.focusOffset);
                return;
            }
            case 3: {
                canvas.quit();
                return;
            }
            case 4: {
                canvas.setFlag(0, 16384);
                return;
            }
            case 5: {
                canvas.setFlag(512, 256);
                this.drawDivider(81, 82);
                return;
            }
            case 6: {
                canvas.setScreenMode(1);
                canvas.setTheme(2);
                canvas.setFlag(0, 0);
                super.canvas.prepareIntro();
                this.setPhase(0);
                return;
            }
            case 7: {
                canvas.setScreenMode(1);
                // Phase 17 makes drawMenu show every part without animation.
                this.phase = 17;
                canvas.setBits(2, 0);
                canvas.setFlag(0, 16);
                return;
            }
            case 8: {
                this.flushPending();
                canvas.setFlag(4, 0);
                return;
            }
            case 9: {
                // Suspends the canvas and starts the page cache; onKey resumes and returns to
                // state 7 when it stops running.
                canvas.setSuspended(true);
                canvas.getPageCache().start();
                return;
            }
            case 10: {
                // Returning from the choice list (11) or the leave dialog (17) keeps the current
                // category; any other entry selects the first category with the scroll snapped.
                if (previousState != 11 && previousState != 17) {
                    this.selectItem(0, 0);
                }
                canvas.setFlag(4, 2);
                return;
            }
            case 11: {
                // The row height 12 matches the rows that paintItems and paintTop draw.
                this.setupList(super.canvas.getItemModel().getChoiceCount(), 12, 0);
                this.selectAvatarImage(true);
                canvas.setTitle(763, super.headerHeight);
                canvas.setFlag(4, (canvas.getItemModel().getChoice() != -1) ? 2 : 0);
                return;
            }
            case 12: {
                this.setupList(17, 12, 0);
                this.selectAvatarImage(true);
                canvas.setTitle(771, super.headerHeight);
                canvas.setFlag(4, (5 == canvas.getItemModel().getSkillCount()) ? 2 : 0);
                return;
            }
            case 13: {
                // Returning from the name dialog keeps the cursor and any open letter; other
                // entries close the letter and put the cursor at the end of the name.
                if (previousState != 18) {
                    this.editing = false;
                    this.editIndex = super.canvas.getActiveIcon().getLength();
                    this.editTicks = 0;
                    this.editCharIndex = -1;
                    this.editCharPos = 0;
                }
                canvas.setFlag(4, (canvas.getNameLength() != 0) ? 2 : 0);
                return;
            }
            case 14: {
                this.inSubmenu = false;
                this.reloadPage(false);
                canvas.setFlag(4, 16);
                return;
            }
            case 15: {
                this.inSubmenu = false;
                // State 15 always starts on slot 0; the preview reloads only when the slot
                // actually changes.
                if (canvas.getSlot() != 0) {
                    canvas.setSlot(0);
                    this.reloadPage(false);
                }
                canvas.setFlag(64, canvas.isSlotUsed() ? 32 : 0);
                return;
            }
            case 16: {
                canvas.setFlag(512, 256);
                this.drawDivider(58, 57);
                return;
            }
            case 17: {
                this.drawDivider(60, 59);
                canvas.setFlag(512, 256);
                return;
            }
            case 18: {
                this.drawDivider(61, 55);
                canvas.setFlag(512, 256);
                return;
            }
            case 19: {
                this.drawDivider(71, 45);
                canvas.setFlag(512, 256);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Queues a state behind a fade, starting the fade only if none is running; handleTouch enters
     * the state later. A second call before then replaces the queued state.
     */
    private void scheduleState(final int pendingState) {
        this.pendingState = pendingState;
        if (!super.canvas.isFading()) {
            super.canvas.startFade();
        }
    }

    /**
     * Sets the startGame arguments that state 2 reads, then queues state 2.
     */
    private void resetCursor() {
        this.focusIndex = 2;
        this.focusOffset = -1;
        this.scheduleState(2);
    }

    /**
     * Rebuilds the main menu with selection n (loading passes -1); entry 66 is added only when the
     * page cache is available, so the menu holds 6 or 7 entries with 45 always last.
     */
    public final void updateSaveData(final int n) {
        final short[] itemData;
        GameCanvas.initMenu(itemData = this.itemData, 53, super.canvas.getSeed());
        GameCanvas.addMenuItem(itemData, 54);
        GameCanvas.addMenuItem(itemData, 62);
        GameCanvas.addMenuItem(itemData, 63);
        GameCanvas.addMenuItem(itemData, 64);
        if (super.canvas.getPageCache().isAvailable()) {
            GameCanvas.addMenuItem(itemData, 66);
        }
        GameCanvas.addMenuItem(itemData, 45);
        GameCanvas.selectMenuItem(itemData, n);
    }

    private void drawRows(final Graphics graphics) {
        // Draws rowData with one text Icon per entry, then the softkeys.
        this.paintItemsWithIcons(graphics, this.rowData, 1, this.rowLabels);
        super.canvas.drawSoftkeys(graphics);
    }

    /**
     * Handles the rowData list in state 4 and overlay 5: moving previews the new entry at once
     * through FontFactory.setLanguage, confirm applies and saves it, and cancel in the overlay
     * restores the pending-slot entry.
     */
    private void handleSelect(final int n, final int n2) {
        final GameCanvas canvas = super.canvas;
        // Read before handling so a move can be detected by comparing rowData[2] afterwards.
        final short previous = this.rowData[2];
        if (this.handleKey(n, n2, 4128, 16384)) {
            canvas.applyLanguage(previous);
            canvas.saveSettings();
            if (canvas.getOverlayMode() == 5) {
                canvas.setOverlayMode(0);
                return;
            }
            // Outside the overlay, confirming moves on to the music prompt through a fade.
            this.scheduleState(5);
            return;
        }
        // Cancel outside the overlay, in state 4, is consumed with no effect.
        if (this.handleKey(n, n2, 524288, 32768)) {
            if (canvas.getOverlayMode() == 5) {
                FontFactory.setLanguage(canvas.getPendingSlot());
                canvas.setOverlayMode(0);
                return;
            }
        } else {
            super.canvas.navigateList(this.rowData, n);
            final short current;
            if ((current = this.rowData[2]) != previous) {
                FontFactory.setLanguage(current);
            }
        }
    }

    /**
     * Starts a phase of state 6 with its length in ticks; some phases also load images or start
     * resource loading on entry.
     */
    private void setPhase(final int phase) {
        this.phase = phase;
        int phaseDuration = 0;
        switch (phase) {
            case 0: {
                phaseDuration = 5000;
                Palette.loadImage(super.canvas.getResourceFile(), 48);
                break;
            }
            case 1: {
                phaseDuration = 8000;
                break;
            }
            case 2: {
                phaseDuration = 600;
                break;
            }
            case 3: {
                phaseDuration = 500;
                Palette.loadImage(48, 0);
                break;
            }
            case 4: {
                phaseDuration = 600;
                Palette.loadImage(super.canvas.getResourceFile(), 47);
                Palette.loadImage(super.canvas.getResourceFile(), 49);
                break;
            }
            case 5: {
                phaseDuration = 300;
                break;
            }
            case 6: {
                phaseDuration = 750;
                break;
            }
            case 7: {
                phaseDuration = 700;
                break;
            }
            case 8: {
                phaseDuration = 600;
                break;
            }
            case 9: {
                phaseDuration = 600;
                break;
            }
            case 10: {
                phaseDuration = 300;
                break;
            }
            case 11: {
                phaseDuration = 750;
                break;
            }
            case 12: {
                phaseDuration = 750;
                break;
            }
            case 13: {
                phaseDuration = 500;
                break;
            }
            case 14: {
                phaseDuration = 750;
                Palette.loadImage(49, 0);
                // Phase 14 starts resource loading and does not return until waitFor(4) reports
                // done.
                super.canvas.startLoad();
                while (!super.canvas.waitFor(4)) {
                }
                break;
            }
            case 15: {
                // Phase 15 lasts 200 ticks per main menu entry, one per row revealed by drawMenu;
                // 7 entries give 1400.
                phaseDuration = this.itemData[0] * 200;
                break;
            }
            case 16: {
                phaseDuration = 500;
                break;
            }
            case 17: {
                // Phase 17 ends the sequence by entering state 7, which sets phase 17 itself; the
                // reset below then leaves a duration of 0.
                this.setState(7);
                break;
            }
            default: {
                break;
            }
        }
        this.phaseTicks = 0;
        this.phaseDuration = phaseDuration;
    }

    /**
     * Fills the screen with a grey where level = 255 - n * 255 / n2, clamped so n past n2 gives
     * black; n 150 of 600 gives 255 - 63 = 192. An n2 of 0 draws nothing.
     */
    private void drawTile(final Graphics graphics, final int n, final int n2) {
        if (n2 == 0) {
            return;
        }
        final GameCanvas canvas = super.canvas;
        final int level = 255 - Math.min(n * 255 / n2, 255);
        canvas.fillScreen(graphics, 0xff000000 | level << 16 | level << 8 | level, canvas.getWidth(), canvas.getHeight());
    }

    private void drawBackdrop(final Graphics graphics, final int n) {
        final GameCanvas canvas = super.canvas;
        Palette.setColor(graphics, n);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Covers whatever backdrop the caller drew with colour 60, then centres frame 0 of sprite 99.
     */
    private void drawHeader(final Graphics graphics) {
        final GameCanvas canvas = super.canvas;
        this.drawBackdrop(graphics, 60);
        Palette.drawSprite(graphics, 99, 0, canvas.getCenterX(), canvas.getCenterY());
    }

    /**
     * Draws a composite from frames of sprite 100, or 101 when the pending slot is 1. Each frame
     * appears once its phase is reached, and the phase being played moves its piece in using
     * progress.
     */
    private void drawFooter(final Graphics graphics) {
        final GameCanvas canvas = super.canvas;
        int sprite = 100;
        if (canvas.getPendingSlot() == 1) {
            sprite = 101;
        }
        final int centerX = canvas.getCenterX();
        final int centerY = canvas.getCenterY();
        int progress = 0;
        if (this.phaseDuration != 0) {
            // Progress through the phase in 16.16, the scale interpolate expects, with 65536
            // meaning finished.
            progress = MathUtil.div(this.phaseTicks, this.phaseDuration);
        }
        if (this.phase >= 11) {
            Palette.drawSprite(graphics, sprite, 8, centerX, centerY);
        }
        if (this.phase >= 10) {
            Palette.drawSprite(graphics, sprite, 6, centerX, centerY);
        }
        Palette.drawSprite(graphics, sprite, 0, centerX, centerY);
        int slideX = centerX;
        if (this.phase == 9) {
            slideX = interpolate(canvas.getWidth(), centerX, progress, 3);
        }
        // While the mode 3 overshoot carries slideX left of centre, offset goes negative by the
        // same amount and drags frame 1 and the label with it; otherwise it is 0.
        final int offset = Math.min(0, slideX - centerX);
        if (this.phase >= 7) {
            final int spriteHeight = Palette.getFrameHeight(sprite, 1);
            int dropY = centerY;
            if (this.phase == 7) {
                dropY = interpolate(-spriteHeight, centerY, progress, 4);
            }
            // Frame 2 appears only once the dropping frame has reached the centre.
            if (dropY >= centerY) {
                Palette.drawSprite(graphics, sprite, 2, centerX, centerY);
            }
            Palette.drawSprite(graphics, sprite, 1, centerX + offset, dropY);
        }
        if (this.phase >= 8) {
            int labelX = centerX;
            if (this.phase == 8) {
                labelX = interpolate(0, centerX, progress, 3);
            }
            final int[] anchor;
            Palette.getAnchor(anchor = this.indices, sprite, 3, 0);
            this.drawLabel(labelX + offset + anchor[0], centerY + anchor[1] + 9 - 8, 2);
        }
        if (this.phase >= 9) {
            Palette.drawSprite(graphics, sprite, 4, slideX, centerY);
            // Frame 5 appears only once the sliding pieces reach or pass the centre.
            if (slideX <= centerX) {
                Palette.drawSprite(graphics, sprite, 5, slideX, centerY);
            }
        }
        if (this.phase == 12) {
            final int[] anchor;
            Palette.getAnchor(anchor = this.indices, sprite, 7, 0);
            // The box is the text size plus 2 px and centred on anchor 7; text 37 shows during the
            // first 375 of every 750 ticks, which onKey keeps cycling.
            final int textHeight = canvas.getFontHeight() - canvas.getBaseline();
            final int textWidth = canvas.getStringWidth(37, 0);
            final int boxHeight = textHeight + 2;
            final int boxWidth = textWidth + 2;
            Palette.setColor(graphics, 1);
            graphics.fillRect(centerX + anchor[0] - (boxWidth >> 1), centerY + anchor[1] - (boxHeight >> 1), boxWidth, boxHeight);
            if (this.phaseTicks % 750 < 375) {
                canvas.drawString(37, 0, centerX + anchor[0], centerY + anchor[1], 3);
            }
        }
    }

    /**
     * Draws text 28 with font n3 at (n, n2) and anchor 3.
     */
    private void drawLabel(final int n, final int n2, final int n3) {
        final GameCanvas canvas;
        final Icon label = (canvas = super.canvas).getText(28);
        canvas.drawText(label, n3, n, n2, 3);
    }

    /**
     * Moves from n toward n2 by progress n3 in 16.16 (65536 is the end), with n4 choosing the
     * curve: 0 and unknown values are linear, 1 and 2 linear and clamped to the range, 3, 4 and 5
     * overshoot and settle, and 6 rises on a sine then swings on a damped cosine.
     */
    private static int interpolate(final int n, final int n2, final int n3, final int n4) {
        final int n5 = n2 - n;
        switch (n4) {
            case 1: {
                return n + MathUtil.clamp(MathUtil.mul(MathUtil.inverseLerp(0, 65536, n3), n5), 0, n5);
            }
            case 2: {
                // Progress is mapped to 32768 + n3 / 2 first, so progress 0 already yields the
                // midpoint.
                return n + MathUtil.clamp(MathUtil.mul(MathUtil.inverseLerp(0, 65536, 32768 + (n3 >> 1)), n5), 0, n5);
            }
            // Rises linearly to 68812 at n3 = 58982, then falls back: the second branch also gives
            // 65536 + 3276 = 68812 there, and at 65536 div(6554, 6554) is 65536, so the factor
            // ends at exactly 65536 and the result lands on n2. Mode 4 is the same with 55705 and
            // 9831.
            case 3: {
                int n6;
                if (n3 < 58982) {
                    n6 = MathUtil.mul(MathUtil.inverseLerp(0, 58982, n3), 68812);
                } else {
                    n6 = 65536 + MathUtil.mul(3276, 65536 - MathUtil.div(n3 - 58982, 6554));
                }
                return n + MathUtil.mul(n6, n5);
            }
            case 4: {
                int n7;
                if (n3 < 55705) {
                    n7 = MathUtil.mul(MathUtil.inverseLerp(0, 55705, n3), 68812);
                } else {
                    n7 = 65536 + MathUtil.mul(3276, 65536 - MathUtil.div(n3 - 55705, 9831));
                }
                return n + MathUtil.mul(n7, n5);
            }
            // Peaks at 98304 when n3 is 49152 and settles to 65536; drawMenu runs it from -3 to 0,
            // so a revealed row moves from 3 px above to 1.5 px below its place and back.
            case 5: {
                int n8;
                if (n3 < 49152) {
                    n8 = MathUtil.mul(MathUtil.inverseLerp(0, 49152, n3), 98304);
                } else {
                    n8 = 65536 + MathUtil.mul(32768, 65536 - MathUtil.div(n3 - 49152, 16384));
                }
                return n + MathUtil.mul(n8, n5);
            }
            // The first half reaches its peak of 72089 at the midpoint; the second half swings
            // around 65536 with an amplitude that shrinks from 6554 to 0, matching the first half
            // where they meet.
            case 6: {
                int n9;
                if (n3 < 32768) {
                    n9 = MathUtil.mul(MathUtil.sin(MathUtil.div(MathUtil.mul(n3, 102944), 32768)), 72089);
                } else {
                    final int fraction;
                    final int angle = MathUtil.mul(fraction = MathUtil.div(n3 - 32768, 32768), 617662);
                    final int amplitude = 6554 - MathUtil.mul(6554, fraction);
                    n9 = MathUtil.mul(MathUtil.cos(angle), amplitude) + 65536;
                }
                return n + MathUtil.mul(n9, n5);
            }
            default: {
                // Clamped linear; drawMenu uses it to grow the box from 27 px and to slide the
                // softkey bar in.
                return n + MathUtil.clamp(MathUtil.mul(n3, n5), 0, n5);
            }
        }
    }

    private void drawPanel(final Graphics graphics) {
        final GameCanvas canvas = super.canvas;
        int n = 100;
        if (canvas.getPendingSlot() == 1) {
            n = 101;
        }
        // Frame 8 of the same sprite drawFooter uses, chosen the same way by the pending slot.
        Palette.drawSprite(graphics, n, 8, canvas.getCenterX(), canvas.getCenterY());
    }

    /**
     * Draws the main menu box: it grows in phase 13, its title drops in phase 14, rows appear one
     * by one in 15 and the softkey bar slides up in 16; at phase 17 and later everything is
     * static.
     */
    private void drawMenu(final Graphics graphics) {
        final GameCanvas canvas = super.canvas;
        final short[] itemData;
        final short count = (itemData = this.itemData)[0];
        final short selected = itemData[2];
        // Rows are 22 px apart and the rest is fixed chrome; 6 entries give 6 * 22 - 2 + 60 = 190.
        final int height = count * 22 - 2 + 14 + 19 + 5 + 19 + 3;
        // Uses 140 of every 176 pixels of screen width, e.g. 140 on a 176-pixel screen.
        final int width = canvas.getWidth() * 140 / 176;
        final int x = canvas.getWidth() - width >> 1;
        final int y = (canvas.getHeight() - height >> 1) + 2;
        int progress = 0;
        if (this.phaseDuration != 0) {
            progress = MathUtil.div(this.phaseTicks, this.phaseDuration);
        }
        int panelY = y;
        int panelHeight = height;
        // During phase 13 the box grows from 27 px to full height while staying vertically
        // centred.
        if (this.phase == 13) {
            panelHeight = interpolate(27, height, progress, 0);
            panelY = (canvas.getHeight() - panelHeight >> 1) + 2;
        }
        this.drawFilledPanel(graphics, x, panelY, width, panelHeight, -1, 4);
        if (this.phase >= 14) {
            final int centerX = canvas.getWidth() >> 1;
            final int titleTop;
            int titleY = titleTop = y + 9;
            // During phase 14 the title starts one frame height above the screen and overshoots
            // into place.
            if (this.phase == 14) {
                final int spriteHeight = Palette.getFrameHeight(100, 9);
                titleY = interpolate(-spriteHeight, titleTop, progress, 3);
            }
            if (canvas.getPendingSlot() == 1) {
                Palette.drawSprite(graphics, 101, 9, centerX, titleY);
            } else {
                Palette.drawSprite(graphics, 100, 9, centerX, titleY);
            }
            final int[] anchor;
            Palette.getAnchor(anchor = this.indices, 100, 9, 0);
            this.drawLabel(centerX + anchor[0], titleY + anchor[1] + 4, 3);
        }
        if (this.phase >= 15) {
            final int rowWidth = width - 14;
            final int rowX = x + 7;
            int revealed = count;
            // During phase 15, 450 ticks give revealed = 2 and progress a quarter: rows 0 and 1
            // sit still, row 2 bounces in and later rows are not drawn yet.
            if (this.phase == 15) {
                revealed = this.phaseTicks / 200;
                progress = MathUtil.div(this.phaseTicks % 200, 200);
            }
            int rowY = y + 22 + 7 + 19 + 3;
            for (int i = 0; i < count; ++i) {
                final short item = itemData[i + 5];
                int drawY = rowY;
                if (i == revealed) {
                    drawY = rowY + interpolate(-3, 0, progress, 5);
                } else if (i > revealed) {
                    break;
                }
                // The fifth row is drawn with drawDefaultRowItem, the others as plain 20 px row
                // items.
                if (i == 4) {
                    this.drawDefaultRowItem(graphics, rowX, drawY, rowWidth, i == selected, item);
                } else {
                    this.drawRowItem(graphics, rowX, drawY, rowWidth, 20, i == selected, item);
                }
                rowY += 22;
            }
        }
        if (this.phase >= 16) {
            int offset = 0;
            // The softkey bar starts 15 px down and reaches 0 at the end of phase 16.
            if (this.phase == 16) {
                offset = 15 - interpolate(0, 15, progress, 0);
            }
            canvas.drawSoftkeyBar(graphics, offset);
        }
    }

    /**
     * Refreshes the preview colours: selects the avatar pair for b false, fills mapX and mapY from
     * bounds group 0 and passes them to applyColors with 2048 when attribute 0 is 0, otherwise
     * 1024.
     */
    private void reloadPage(final boolean b) {
        this.selectAvatarImage(false);
        final GameCanvas canvas;
        final Bounds bounds = (canvas = super.canvas).getBounds();
        final ItemModel itemModel = canvas.getItemModel();
        final int[] mapX = this.mapX;
        final int[] mapY = this.mapY;
        bounds.fill(0, mapX, mapY);
        final int n = itemModel.getAttribute(0, 0) == 0 ? 2048 : 1024;
        canvas.setBits(3072, -1);
        canvas.applyColors(n, mapX, mapY, 0);
    }

    /**
     * Paints the avatar at (n, n2), first shifting by its sprite's anchor when b is set, then
     * frame attribute 2 of avatarImage at the avatar's offset, and when attribute 8 is nonzero an
     * extra sprite picked by the animation sprite: 191 for 190, 195 for 194, else 196.
     */
    private void drawAvatar(final Graphics graphics, int n, int n2, final boolean b) {
        final GameCanvas canvas = super.canvas;
        final ItemModel itemModel = canvas.getItemModel();
        final Avatar avatar = this.avatar;
        final int sprite = avatar.spriteId;
        if (b) {
            final int[] anchor;
            Palette.getAnchor(anchor = this.indices, sprite, 0, 1);
            n -= anchor[0];
            n2 -= anchor[1];
        }
        this.avatar.paint(graphics, n, n2);
        final int[] offset = this.indices;
        this.avatar.getOffset(offset, 0);
        final int frame = itemModel.getAttribute(0, 2);
        Palette.drawSprite(graphics, this.avatarImage, frame, n + offset[0], n2 + offset[1]);
        if (itemModel.getAttribute(0, 8) != 0) {
            Palette.drawSprite(graphics, sprite == 190 ? 191 : sprite == 194 ? 195 : 196, 0, n, n2);
        }
    }

    /**
     * Chooses the avatar animation and avatarImage from attribute 0: when it is 0, b picks 194
     * with 198 or 197 with 199; any other value always uses 190 with 193.
     */
    private void selectAvatarImage(final boolean b) {
        final ItemModel itemModel;
        if ((itemModel = super.canvas.getItemModel()).getAttribute(0, 0) == 0) {
            int avatarImage;
            int n;
            if (b) {
                avatarImage = 194;
                n = 198;
            } else {
                avatarImage = 197;
                n = 199;
            }
            this.avatar.setAnimation(avatarImage, 4);
            this.avatarImage = n;
            return;
        }
        this.avatar.setAnimation(190, 4);
        this.avatarImage = 193;
    }

    /**
     * Restarts the animation with the current pair whenever it has finished, then advances it by n
     * ticks.
     */
    private void setAvatarFrame(final int n, final boolean b) {
        if (!this.avatar.isAnimating()) {
            this.selectAvatarImage(b);
        }
        this.avatar.update(n);
    }

    /**
     * Copies preset n into attributes 0 to 9, wrapping n so moving past either end continues at
     * the other: with 4 presets, -1 becomes 3 and 4 becomes 0. Bytes 10 and 11 set firstOption and
     * secondOption, true when 0, then the preview is reloaded.
     */
    private void loadSlot(int n) {
        final ItemModel itemModel;
        final int presetCount = (itemModel = super.canvas.getItemModel()).getPresetCount();
        if (n < 0) {
            n = presetCount - 1;
        } else if (n >= presetCount) {
            n = 0;
        }
        this.selectedItem = n;
        final byte[] preset = itemModel.getPreset(n);
        for (int i = 0; i < 10; ++i) {
            itemModel.setAttribute(i, preset[i]);
        }
        this.firstOption = (preset[10] == 0);
        this.secondOption = (preset[11] == 0);
        this.reloadPage(false);
    }

    /**
     * Selects category selectedIndex2 and loads its value row. n is the move direction; a hidden
     * category is stepped over in that direction, and n = 0 neither skips nor eases but snaps the
     * column.
     */
    private void selectItem(int selectedIndex2, final int n) {
        final GameCanvas canvas = super.canvas;
        // Moving down from 757 onto 758 while firstOption is false lands on 759 instead; the three
        // checks run in this order, once each.
        if (!this.firstOption && ValueMenu.menuIds[selectedIndex2] == 758) {
            selectedIndex2 += n;
        }
        if (!this.secondOption && ValueMenu.menuIds[selectedIndex2] == 761) {
            selectedIndex2 += n;
        }
        if (!this.thirdOption && ValueMenu.menuIds[selectedIndex2] == 755) {
            selectedIndex2 += n;
        }
        // Centres the chosen icon in the track, clamped so the column shows no more than 2 px of
        // gap above and never scrolls past its last icon. With trackHeight 100, itemHeight 20, 13
        // icons and index 5: 50 + 2 - 100 - 10 = -58, inside [-162, 2].
        final int trackHeight = canvas.getHeight() - 15 - (Palette.getFrameHeight(184, 0) << 1);
        final int count = Palette.getFrameCount(175);
        final int itemHeight = Palette.getFrameHeight(175, 0);
        final int scroll = MathUtil.clamp((trackHeight >> 1) + 2 - itemHeight * selectedIndex2 - (itemHeight >> 1), trackHeight - 2 - itemHeight * count, 2);
        this.targetScrollX = scroll << 16;
        if (n == 0) {
            this.scrollX2 = scroll << 16;
        }
        this.selectedIndex2 = selectedIndex2;
        int sprite = 42;
        int saveSlot = -1;
        int listGroup = -1;
        int firstVisible = 0;
        // Each category sets the attribute it edits, the colour group or sprite its values come
        // from and, for toggles 757 and 760, the selection from the current option.
        switch (ValueMenu.menuIds[selectedIndex2]) {
            case 751: {
                sprite = 178;
                saveSlot = 0;
                break;
            }
            case 752: {
                listGroup = 0;
                saveSlot = 1;
                break;
            }
            case 753: {
                if (canvas.getItemModel().getAttribute(0, 0) == 1) {
                    sprite = 180;
                } else {
                    sprite = 182;
                }
                saveSlot = 2;
                break;
            }
            case 754: {
                listGroup = 1;
                saveSlot = 3;
                break;
            }
            case 755: {
                listGroup = 2;
                saveSlot = 4;
                break;
            }
            case 756: {
                listGroup = 3;
                saveSlot = 5;
                break;
            }
            case 757: {
                sprite = 188;
                this.selectedItem = this.firstOption ? 0 : 1;
                break;
            }
            case 758: {
                listGroup = 4;
                saveSlot = 6;
                firstVisible = 1;
                break;
            }
            case 759: {
                listGroup = 5;
                saveSlot = 7;
                break;
            }
            case 760: {
                sprite = 186;
                this.selectedItem = this.secondOption ? 0 : 1;
                break;
            }
            case 761: {
                listGroup = 6;
                saveSlot = 8;
                firstVisible = 1;
                break;
            }
            case 762: {
                listGroup = 7;
                saveSlot = 9;
                break;
            }
            default: {
                break;
            }
        }
        this.saveSlot = saveSlot;
        this.listGroup = listGroup;
        this.menuItemId = 176;
        this.menuSprite = sprite;
        this.firstVisible = firstVisible;
        // The last value is the last entry of the colour group, or the last frame of the value
        // sprite.
        if (listGroup != -1) {
            this.lastVisible = canvas.getBounds().getGroup(listGroup).length - 1;
        } else {
            this.lastVisible = Palette.getFrameCount(sprite) - 1;
        }
        // Categories with an attribute reopen at the stored value; others keep selectedItem. Both
        // snap the value row.
        if (saveSlot != -1) {
            this.setSelection(canvas.getItemModel().getAttribute(0, saveSlot), true);
            return;
        }
        this.setSelection(this.selectedItem, true);
    }

    /**
     * Tests bit n of a fixed mask, in its upper 16 bits when attribute 0 is 0 and its lower 16
     * otherwise. 0xc000d has bits 0, 2 and 3 set low and 2 and 3 high, so n = 2 is true either way
     * and n = 0 is true only when attribute 0 is not 0.
     */
    private boolean getItemData(final int n) {
        int mask = 1 << n;
        if (super.canvas.getItemModel().getAttribute(0, 0) == 0) {
            mask <<= 16;
        }
        if ((mask & 0xc000d) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets value n for the current category, writes it to the category's attribute, updates the
     * toggles and dependent option, and recomputes the horizontal scroll; b snaps it instead of
     * easing.
     */
    private void setSelection(final int n, final boolean b) {
        final ItemModel itemModel = super.canvas.getItemModel();
        this.selectedItem = n;
        if (this.saveSlot != -1) {
            itemModel.setAttribute(this.saveSlot, n);
        }
        final short item;
        if ((item = ValueMenu.menuIds[this.selectedIndex2]) == 757) {
            int value;
            // Turning a toggle on stores one more than the companion attribute (5 for 757, 7 for
            // 760); off stores 0.
            if (n == 0) {
                this.firstOption = true;
                value = itemModel.getAttribute(0, 5) + 1;
            } else {
                this.firstOption = false;
                value = 0;
            }
            itemModel.setAttribute(6, value);
        } else if (item == 760) {
            int value;
            if (n == 0) {
                this.secondOption = true;
                value = itemModel.getAttribute(0, 7) + 1;
            } else {
                this.secondOption = false;
                value = 0;
            }
            itemModel.setAttribute(8, value);
        } else if (item == 751 || item == 753) {
            this.thirdOption = this.getItemData(itemModel.getAttribute(0, 2));
        }
        final int[] rect;
        Palette.getFrameRect(rect = this.indices, 176, 0, 0);
        final int areaWidth = rect[2];
        // With areaWidth 100, itemWidth 20 and 8 values: visibleWidth 100 and margin 0; n = 6
        // gives 50 - 120 - 10 = -80, clamped to 100 - 160 = -60 so the last value meets the right
        // edge, and n = 0 gives 40, clamped to 0.
        final int count = this.lastVisible - this.firstVisible + 1;
        final int itemWidth = Palette.getFrameWidth(171, 0);
        final int visibleWidth = Math.min(count * itemWidth, areaWidth);
        final int margin = areaWidth - visibleWidth;
        final int scroll = MathUtil.clamp((visibleWidth >> 1) - itemWidth * n - (itemWidth >> 1) + margin, visibleWidth - itemWidth * count + (margin >> 1), 0);
        this.targetScrollY = scroll << 16;
        if (b) {
            this.scrollY = scroll << 16;
        }
    }

    /**
     * Splits height n4 of the area at (n, n2) with width n3 into one band per colour; each
     * boundary is rounded separately, so bands differ by at most 1 px and always total n4. For 100
     * px and 9 colours the first band ends at (728177 + 32768) >> 16 = 11 and the last at 100.
     */
    private static final void drawStripes(final Graphics graphics, final int[] array, final int n, final int n2, final int n3, final int n4) {
        final int length = array.length;
        // stripe height in 16.16 fixed point
        final int step = (n4 << 16) / length;
        int top = 0;
        for (int i = 0; i < length; ++i) {
            Palette.setColor(graphics, array[i]);
            final int bottom = (i + 1) * step + 32768 >> 16;
            graphics.fillRect(n, n2 + top, n3, bottom - top);
            top = bottom;
        }
    }

    /**
     * Fills the area with rowIdsB bands, then repaints its bottom part with rowIdsC bands; lower
     * is mul(17902, n4), about 54 px of 200, leaving 146 px on top.
     */
    private static final void drawScrollTrack(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int lower = MathUtil.mul(17902, n4);
        final int upper = n4 - lower;
        drawStripes(graphics, ValueMenu.rowIdsB, n, n2, n3, n4);
        drawStripes(graphics, ValueMenu.rowIdsC, n, n2 + upper, n3, lower);
    }

    /**
     * Draws the category browser: striped background, a bordered column of category icons scrolled
     * by scrollX2, the avatar on its base, the category header and, when menuItemId is not 42, a
     * framed value row scrolled by scrollY with arrows at its ends.
     */
    private void drawList(final Graphics graphics) {
        try {
            final GameCanvas canvas;
            final int width = (canvas = super.canvas).getWidth();
            final int height = canvas.getHeight() - 15;
            drawScrollTrack(graphics, 0, 0, width, height);
            final int[] indices = this.indices;
            final int capHeight = Palette.getFrameHeight(184, 0);
            int barWidth;
            final int columnWidth = (barWidth = Palette.getFrameWidth(184, 0)) + 4;
            final int trackTop = capHeight;
            barWidth -= 4;
            final int trackHeight = height - (capHeight << 1);
            // The avatar is centred horizontally in the space right of the column, near the lower
            // band of the background.
            final int avatarX = width + 2 + columnWidth >> 1;
            final int lowerHeight = MathUtil.mul(17902, height) - 25;
            final int avatarY = height - (lowerHeight >> 1);
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            Palette.setColor(graphics, 60);
            graphics.fillRect(2, 0, 1, height);
            graphics.fillRect(columnWidth + 2 - 1, 0, 1, height);
            Palette.setColor(graphics, 77);
            graphics.fillRect(3, 0, 1, height);
            graphics.fillRect(columnWidth + 2 - 2, 0, 1, height);
            Palette.setColor(graphics, 76);
            graphics.fillRect(4, capHeight, 2, trackHeight);
            graphics.fillRect(columnWidth + 2 - 2 - 2, capHeight, 2, trackHeight);
            drawStripes(graphics, ValueMenu.barIds, 6, trackTop, barWidth, trackHeight);
            Palette.drawSprite(graphics, 184, 0, 4, 0);
            Palette.drawSprite(graphics, 183, 0, 4, height);
            final int iconX = 6 + (barWidth >> 1);
            final int count = Palette.getFrameCount(175);
            final int itemHeight = Palette.getFrameHeight(175, 0);
            // Arrows above and below the column appear only while there are categories in that
            // direction.
            if (this.selectedIndex2 > 0) {
                Palette.getAnchor(indices, 184, 0, 0);
                Palette.drawSprite(graphics, 169, 0, 4 + indices[0], 0 + indices[1]);
            }
            if (this.selectedIndex2 < count - 1) {
                Palette.getAnchor(indices, 183, 0, 0);
                Palette.drawSprite(graphics, 168, 0, 4 + indices[0], height + indices[1]);
            }
            // Icons are clipped to the column's inner bar; the earlier clip is restored
            // afterwards.
            graphics.setClip(6, trackTop, barWidth, trackHeight);
            int iconY = trackTop + (this.scrollX2 >> 16);
            for (int i = 0; i < count; ++i) {
                int sprite = 175;
                int frame = i;
                // Hidden categories are still drawn, as frame 0 of a separate sprite, so the
                // column layout never changes.
                if (ValueMenu.menuIds[i] == 758 && !this.firstOption) {
                    sprite = 174;
                    frame = 0;
                }
                if (ValueMenu.menuIds[i] == 761 && !this.secondOption) {
                    sprite = 173;
                    frame = 0;
                }
                if (ValueMenu.menuIds[i] == 755 && !this.thirdOption) {
                    sprite = 172;
                    frame = 0;
                }
                Palette.drawSprite(graphics, sprite, frame, iconX, iconY);
                if (i == this.selectedIndex2) {
                    Palette.setColor(graphics, 94);
                    graphics.drawRect(iconX - (itemHeight >> 1), iconY, itemHeight, itemHeight);
                }
                iconY += itemHeight;
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
            Palette.drawSprite(graphics, 189, 0, avatarX, avatarY);
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
            this.drawAvatar(graphics, avatarX, avatarY, false);
            final short item = ValueMenu.menuIds[this.selectedIndex2];
            this.drawLabeledHeader(graphics, columnWidth + 2 + 4, canvas.getWidth() - columnWidth - 2 - 8, 746, item);
            final int frameSprite;
            if ((frameSprite = this.menuItemId) != 42) {
                final int boxX = avatarX;
                final int boxY = 44 + MathUtil.mul(height - lowerHeight - 44, 12179);
                Palette.drawSprite(graphics, frameSprite, 0, boxX, boxY);
                Palette.getFrameRect(indices, frameSprite, 0, 0);
                final int areaX = boxX + indices[0];
                final int areaY = boxY + indices[1];
                final int areaWidth = indices[2];
                final int areaHeight = indices[3];
                final int rowY = areaY + (areaHeight >> 1);
                final int step = Palette.getFrameWidth(171, 0);
                graphics.setClip(areaX, areaY, areaWidth, areaHeight);
                // Colour categories show swatches; the others show frames of menuSprite with a
                // rectangle around the selected one.
                final boolean swatches = this.listGroup != -1;
                int itemX = areaX + (this.scrollY >> 16) + (swatches ? 0 : step >> 1);
                for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
                    if (swatches) {
                        final int[] colors = canvas.getBounds().getColors(canvas.getBounds().getGroup(this.listGroup)[i]);
                        final boolean selected = i == this.selectedItem;
                        graphics.setColor(118, 95, 178);
                        graphics.fillRect(57, 61, 1, 1);
                        graphics.fillRect(130, 61, 1, 1);
                        Palette.drawSprite(graphics, selected ? 171 : 170, 0, itemX, rowY);
                        final int[] swatch;
                        Palette.getFrameRect(swatch = this.indices, 170, 0, 0);
                        final int swatchX = itemX + swatch[0];
                        final int swatchY = rowY + swatch[1];
                        final int swatchWidth = swatch[2];
                        final int swatchHeight = swatch[3];
                        // Each swatch fills with colors[1], then colors[3] in its top 3 inner rows
                        // and colors[2] in the next 5.
                        graphics.setColor(colors[1]);
                        graphics.fillRect(swatchX, swatchY, swatchWidth, swatchHeight);
                        graphics.setColor(colors[3]);
                        graphics.fillRect(swatchX + 1, swatchY + 1, swatchWidth - 2, 3);
                        graphics.setColor(colors[2]);
                        graphics.fillRect(swatchX + 1, swatchY + 1 + 3, swatchWidth - 2, 5);
                    } else if (this.selectedIndex2 != 0) {
                        final int sprite = this.menuSprite;
                        Palette.drawSprite(graphics, sprite, i, itemX, rowY);
                        if (i == this.selectedItem) {
                            final int frameWidth = Palette.getFrameWidth(sprite, 0);
                            final int frameHeight = Palette.getFrameHeight(sprite, 0);
                            Palette.setColor(graphics, 94);
                            graphics.drawRect(itemX - (frameWidth >> 1), rowY - (frameHeight >> 1), frameWidth, frameHeight);
                        }
                    }
                    itemX += step;
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                // Arrows show while values remain that way; the preset category always shows both
                // because loadSlot wraps.
                if (this.selectedItem > this.firstVisible || item == 750) {
                    Palette.getAnchor(indices, frameSprite, 0, 0);
                    Palette.drawSprite(graphics, 102, 0, boxX + indices[0], boxY + indices[1]);
                }
                if (this.selectedItem < this.lastVisible || item == 750) {
                    Palette.getAnchor(indices, frameSprite, 0, 1);
                    Palette.drawSprite(graphics, 103, 0, boxX + indices[0], boxY + indices[1]);
                }
            }
            canvas.drawSoftkeys(graphics);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws choice rows from getScrollTop in 12 px steps until the area is full or items run out.
     * The stored choice gets colour 75 and text 1 px higher than other rows; the cursor row uses
     * colour 82, which wins when both apply.
     */
    public final void paintItems(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final GameCanvas canvas;
        final ItemModel itemModel = (canvas = super.canvas).getItemModel();
        final int centerX = n + (n3 >> 1);
        int y = n2;
        int index = this.getScrollTop();
        final int selectedIndex = this.getSelectedIndex();
        while (y < n2 + n4 && index < this.getItemCount()) {
            final short label = itemModel.getChoiceName(index);
            int color = -1;
            int offset;
            if (index == itemModel.getChoice()) {
                offset = 1;
                color = 75;
            } else {
                offset = 2;
            }
            if (index == selectedIndex) {
                color = 82;
            }
            if (color != -1) {
                this.drawRowHighlight(graphics, n, y, n3, 12, n2 + n4, color, index);
            }
            canvas.drawString(label, 0, centerX, y + offset, 17);
            y += 12;
            ++index;
            MenuList.drawSeparator(graphics, n, y, n3);
        }
    }

    /**
     * Returns the description box height, 8 plus four font lines, and draws only when graphics is
     * not null, so a null call just measures. The box shows heading 749 and the selected choice's
     * description wrapped to the width minus 23.
     */
    public final int getItemCountHeight(final Graphics graphics, int n, final int n2, final int n3) {
        final int height = 8 + 4 * super.fontHeight;
        if (graphics != null) {
            MenuList.drawBox(graphics, n, n2, n3, height);
            final int textWidth = n3 - 8 - 15;
            n += 4;
            final int titleY;
            final int textY = (titleY = n2 + 4) + super.fontHeight;
            final GameCanvas canvas;
            (canvas = super.canvas).drawString(749, 0, n, titleY, 20);
            final int selectedIndex = this.getSelectedIndex();
            canvas.drawWrapped(0, canvas.getItemModel().getChoiceDescription(selectedIndex), 0, textWidth, n, textY, 20);
        }
        return height;
    }

    /**
     * Same layout as paintItems for the skill list, where every chosen skill is highlighted in
     * colour 75 rather than a single stored choice.
     */
    public final void paintTop(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final GameCanvas canvas;
        final ItemModel itemModel = (canvas = super.canvas).getItemModel();
        final int centerX = n + (n3 >> 1);
        int y = n2;
        int index = this.getScrollTop();
        final int selectedIndex = this.getSelectedIndex();
        while (y < n2 + n4 && index < this.getItemCount()) {
            final short label = itemModel.getSkillName(index);
            int color = -1;
            int offset;
            if (itemModel.indexOfSkill(0, index) != -1) {
                offset = 1;
                color = 75;
            } else {
                offset = 2;
            }
            if (index == selectedIndex) {
                color = 82;
            }
            if (color != -1) {
                this.drawRowHighlight(graphics, n, y, n3, 12, n2 + n4, color, index);
            }
            canvas.drawString(label, 0, centerX, y + offset, 17);
            y += 12;
            ++index;
            MenuList.drawSeparator(graphics, n, y, n3);
        }
    }

    /**
     * Closes an open multi-tap letter and moves the cursor past it, never beyond position 8; with
     * no open letter nothing changes.
     */
    private void advanceEdit() {
        if (this.editing) {
            this.editing = false;
            if (this.editIndex < 8) {
                ++this.editIndex;
            }
            this.editCharIndex = -1;
        }
    }

    /**
     * Draws the name editor: the name with its cursor near the top, a portrait framing the avatar,
     * and a box titled with the chosen choice's name listing the five chosen skills.
     */
    private void drawEditor(final Graphics graphics) {
        final GameCanvas canvas;
        final ItemModel itemModel = (canvas = super.canvas).getItemModel();
        drawScrollTrack(graphics, 0, 0, canvas.getWidth(), canvas.getHeight() - 15);
        final int width = canvas.getWidth();
        final int height = canvas.getHeight() - 15;
        final int boxWidth = width * 7 / 10;
        final int boxX = width - boxWidth >> 1;
        final int boxHeight = super.lineHeight * 6 + 6 + 22 + 5;
        final int boxY = height - boxHeight + 5;
        this.drawLabeledHeader(graphics, boxX, boxWidth, 773, -1);
        final Icon name = canvas.getActiveIcon();
        int textX = boxX + (boxWidth - canvas.measureText(name, 0) >> 1);
        final int textHeight = canvas.getFontHeight() - 2;
        canvas.drawText(name, 0, textX, 30, 20);
        int cursor = -1;
        // The cursor shows steadily while a letter is open and otherwise blinks on editTicks /
        // 750: hidden for ticks 0 to 749 after a key, shown for 750 to 1499.
        if (this.editing || this.editTicks / 750 % 2 == 1) {
            cursor = this.editIndex;
        }
        if (cursor != -1) {
            // The underline is 5 px wide at the end of the name, otherwise as wide as the
            // character under the cursor, and starts after the width of the characters before it.
            int cursorWidth = 5;
            if (name != null) {
                textX += FontFactory.textWidth(name, 0, cursor);
                if (cursor != canvas.getNameLength()) {
                    cursorWidth = FontFactory.textWidth(name, cursor, 1);
                }
            }
            final int cursorY = textHeight + 30;
            Palette.setColor(graphics, 0);
            graphics.fillRect(textX, cursorY, cursorWidth, 1);
        }
        final int portraitX = width >> 1;
        final int portraitY = 44 + (height - 44 - boxHeight >> 1);
        Palette.drawSprite(graphics, 200, 0, portraitX, portraitY);
        final int[] anchor;
        Palette.getAnchor(anchor = this.indices, 200, 0, 0);
        final int anchorX = portraitX + anchor[0];
        final int anchorY = portraitY + anchor[1];
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int frameWidth = Palette.getFrameWidth(200, 0);
        final int frameHeight = Palette.getFrameHeight(200, 0);
        // The avatar is clipped to the portrait frame inset by 6 px on each side.
        graphics.setClip(portraitX - (frameWidth >> 1) + 6, portraitY - (frameHeight >> 1) + 6, frameWidth - 12, frameHeight - 12);
        this.drawAvatar(graphics, anchorX + 13, anchorY + 3, true);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        this.drawFilledPanel(graphics, boxX, boxY, boxWidth, boxHeight, itemModel.getChoiceName(itemModel.getChoice()), 1);
        final int listX = boxX + 3;
        final int listY = boxY + 22;
        final int listWidth = boxWidth - 6;
        MenuList.drawBox(graphics, listX, listY, listWidth, super.lineHeight * 5 + 6);
        final int centerX = listX + (listWidth >> 1);
        int rowY = listY + 3 + 1;
        for (int i = 0; i < 5; ++i) {
            canvas.drawString(itemModel.getSkillName(itemModel.getSkillAt(0, i)), 0, centerX, rowY, 17);
            rowY += super.lineHeight;
        }
        canvas.drawSoftkeys(graphics);
    }

    /**
     * Draws the slot screen for states 14 to 16: a 64 px preview column with the avatar of a used
     * slot, a header, three slot rows, an info box for the selected used slot and, in state 14
     * only, an extra bottom row highlighted while inSubmenu.
     */
    private void drawOptions(final Graphics graphics) {
        final GameCanvas canvas;
        final int width = (canvas = super.canvas).getWidth();
        final int height;
        final int innerHeight;
        // Centres the avatar vertically in the lower band that drawScrollTrack paints inside the 3
        // px inset column.
        final int avatarY = (innerHeight = (height = canvas.getHeight() - 15) - 6) + 3 - (MathUtil.mul(17902, innerHeight) >> 1);
        final int listWidth = width - 3 - 64 - 3 - 3;
        Palette.setColor(graphics, (this.state == 14) ? 77 : 43);
        graphics.fillRect(0, 0, width, height);
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(clipX, 3, clipWidth, innerHeight);
        drawScrollTrack(graphics, 3, 3, 64, innerHeight);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        Palette.setColor(graphics, 0);
        graphics.drawRect(3, 3, 63, innerHeight - 1);
        if (!this.inSubmenu && canvas.isSlotUsed()) {
            this.drawAvatar(graphics, 35, avatarY, false);
        }
        this.drawHeaderBox(graphics, 70, listWidth, (this.state == 14) ? 67 : 68);
        final int bottomY = height - 3 - 19;
        final int infoHeight = (super.lineHeight << 2) + 8;
        final int infoY = bottomY - 3 - infoHeight;
        // The three slot rows share what is left after header, info box and bottom row; a
        // 208-pixel screen with lineHeight 12 gives height 193, infoHeight 56 and (193 - 28 - 3 -
        // 19 - 3 - 56 - 3 - 6) / 3 = 25.
        final int rowHeight = (height - 28 - 3 - 19 - 3 - infoHeight - 3 - 6) / 3;
        int rowY = 28;
        for (int i = 0; i < 3; ++i) {
            // Slots without a name show text 55; only a real slot can be highlighted, never while
            // the extra row is selected.
            this.drawSlotRow(graphics, 70, rowY, listWidth, rowHeight, !this.inSubmenu && i == canvas.getSlot(), canvas.hasSlotName(i) ? canvas.getSlotName(i) : canvas.getText(55));
            rowY += rowHeight + 3;
        }
        MenuList.drawInfoBox(graphics, infoY, listWidth, infoHeight);
        // The info box shows name, level, a stat and play time only for a used real slot.
        if (!this.inSubmenu && canvas.isSlotUsed()) {
            final ItemModel itemModel = canvas.getItemModel();
            final int valueX = listWidth + 70 - 4;
            final int nameY = infoY + 4 + 1;
            canvas.drawString(itemModel.getChoiceName(itemModel.getChoice()), 0, 74, nameY, 20);
            final int levelY = nameY + super.lineHeight;
            final int level = itemModel.getLevel();
            canvas.drawString(545, 0, 74, levelY, 20);
            canvas.drawString(level, 0, valueX, levelY, 24);
            final int statY = levelY + super.lineHeight;
            final int statValue = itemModel.getStatValue(itemModel.getStatIndex(0));
            canvas.drawString(673, 0, 74, statY, 20);
            canvas.drawString(statValue, 0, valueX, statY, 24);
            final int timeY = statY + super.lineHeight;
            final Icon timeText = canvas.getTextBuffer();
            canvas.setBufferText(itemModel.getPlayTime());
            canvas.drawText(timeText, 0, 74, timeY, 20);
        }
        if (this.state == 14) {
            this.drawRowItem(graphics, 70, bottomY, listWidth, 19, this.inSubmenu, 57);
        }
        canvas.drawSoftkeys(graphics);
    }
}
