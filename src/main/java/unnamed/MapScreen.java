/*
 * Runs the main map screen as a state machine keyed on mode. setMode resets the screen's state and
 * starts a staged loader; tick then advances the loader one sub-state per frame, and in mode 5
 * moves the actors, the cursor, the camera and game time. handleTouch sends key input to the first
 * open overlay: system menu, then actor action menu, then inventory, then hint dialog, then the
 * current mode. paintContent and drawBackground draw in that same overlay order. Actors live in
 * one Stack, copied on demand into arrays guarded by dirty flags, and the player's orders go
 * through a two-entry command queue.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MapScreen extends MenuList {
	/**
	 * Shared scratch array for positions, anchors and rectangles. A value read from it is valid
	 * only until the next call that fills it, so take copies before calling anything else that
	 * uses it.
	 */
	private int[] pathBuf = new int[10];
	/**
	 * Current screen mode, changed only through setMode2. Mode 1 draws the loading screen and runs
	 * the staged loader in tick. Mode 5 is the interactive map, where actors, camera and time
	 * advance.
	 */
	private int mode = 0;
	private int elapsed = 0;
	/**
	 * Mode to enter once the canvas reports its message as shown. setPending sets it and
	 * handleTouch applies it on the next input.
	 */
	private int pendingMode = 0;
	private int pendingKey = 0;
	private int pendingArg = -1;
	private int startCode;
	/**
	 * 0 for normal play, 2 when setMode received start code 98 or 99. isHardMode tests for 2.
	 */
	private byte phase;
	private int lastCode;
	/**
	 * Set by every setMode2 call except mode 5. The action-menu and inventory overlays are drawn
	 * and take keys only while this is false.
	 */
	private boolean idle;
	private int topMargin;
	private int screenWidth;
	private int listHeight;
	/**
	 * Number of menu rows that fit in listHeight (listHeight / 26). It is written into slot 4 of
	 * each action menu so that paging uses it.
	 */
	private short rowStep;
	private int bottomBarHeight;
	private int subState;
	private int cursorRow;
	private int cursorItem;
	/**
	 * Coordinate buffers for one path. viewport.getPath fills them, and stepPath, drawPath and
	 * startEffect read them.
	 */
	private int[] bufX = new int[32];
	private int[] bufY = new int[32];
	/**
	 * Number of spawned NPCs whose slot-entry animation has not yet finished. spawnActor
	 * increments it and advanceQueue decrements it.
	 */
	private byte queued;
	/**
	 * Four HUD slots holding NPC ids, with -1 meaning empty; the index is the HUD row. Only
	 * resetSlots allocates this array, and it skips allocation in hard mode.
	 */
	private byte[] slots;
	private Icon drawBuf = new Icon(100);
	private int lastValue;
	private boolean dialogOpen;
	/**
	 * Static, so it keeps its value across screens. It is set only when hint 0 is shown, and
	 * dismissing that hint then chains straight to hint 16.
	 */
	private static boolean soundOn = false;
	private int lastDelta;
	private Sprite hpBar;
	private Sprite mpBar;
	private int displayValue;
	private int menuIndex;
	private int panState;
	private int panCode;
	private int panTimer;
	/**
	 * Text ids for the scrolling ticker above the bottom bar; -1 hides it. progressValue is the
	 * scroll offset in 16.16 pixels and progressMax is where the scroll stops.
	 */
	private short progressIcon;
	private short progressIcon2;
	private int progressTicks;
	private int progressValue;
	private int progressMax;
	private Actor selected;
	/**
	 * Cursor position in 16.16 world pixels; drawTarget shifts it right by 16 to get screen
	 * pixels. targetX and targetY are where it is easing toward.
	 */
	private int camDX;
	private int camDY;
	private int targetX;
	private int targetY;
	private boolean arrived;
	private int stableTime;
	private Sprite cursorSprite;
	/**
	 * Set to 200 ms after steerToward picks an actor. While it is positive, free cursor movement
	 * is held off, so a held key does not immediately leave the new selection.
	 */
	private int retargetTimer;
	private boolean dragging;
	private boolean dragLeft;
	private boolean dragRight;
	private boolean dragUp;
	private boolean dragDown;
	/**
	 * Clamped scroll goal computed by updateCamera. velX and velY are the scroll speeds per ms,
	 * and the prev fields keep last frame's speeds so moveCamera can spot a change of direction.
	 */
	private int limitX;
	private int limitY;
	private int velX;
	private int velY;
	private int prevVelX;
	private int prevVelY;
	private boolean reachedTarget;
	private Actor targetActor;
	private boolean targetCleared;
	/**
	 * Array snapshots of cellStack and of its NPCs, rebuilt only when cellsDirty or npcsDirty is
	 * set. Every change to the stack must set the flags.
	 */
	private Actor[] cellsCache;
	private Npc[] npcCache;
	private Npc focusNpc;
	private Stack cellStack;
	private boolean cellsDirty;
	private boolean npcsDirty;
	private boolean chasing;
	private boolean stateDirty;
	private short lastSlot;
	/**
	 * Action menu arrays. stateA holds the shown labels, stateB the command codes for the same
	 * rows, and stateC the full unpaged copy that pageMenu pages from. Slot 2 is the selected row
	 * and the entries start at slot 5.
	 */
	private short[] stateA;
	private short[] stateB;
	private short[] stateC;
	private Actor pathTarget;
	private boolean menuOpen;
	/**
	 * System menu layout in the same format: slot 0 is the entry count, slot 2 the selected row
	 * and the entries start at slot 5. It is built once and reused.
	 */
	private short[] menuItems;
	private int menuState;
	private boolean invOpen;
	private boolean pendingSubmenu;
	private short[] invItems;
	private int subMenu;
	private int lastSelected;
	private int selIndex;
	private int nameWidth;
	private int columnWidth;
	private int nameWidth2;
	private int slotIndex;
	private int subSlot;
	private int targetIdx;
	protected int selectedSlot;
	private int zoneId;
	private boolean stayOpen;
	private boolean pendingAlert;
	private boolean pendingUpdate;
	private Sprite[] slotBars;
	private int[] hitCounts;
	private int hitTotal;
	private int idleTicks;
	private int busyTicks;
	private int queueSize;
	/**
	 * Two-entry command queue for focusNpc. Entry 0 mirrors the action currently running and entry
	 * 1 is the next order. Only the first queueSize entries are meaningful.
	 */
	private int[] queueCmds;
	private Actor[] queueTargets;
	private int[] queueArgs;
	private int[] queueArgs2;
	private ItemModel level;
	private Bounds viewport;
	private int tilt;
	private int pendingWait;
	private Sprite xpBar;
	private int inventoryMode;
	private int lastSelectedItem;
	private int quantity;

	public MapScreen(GameCanvas game) {
		super(game);
	}

	public final boolean isPhaseIdle() {
		if (phase == 0) {
			return true;
		}
		return false;
	}

	public final boolean isHardMode() {
		if (phase == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the HUD slots and the pending-animation count. In hard mode the slot array is kept as
	 * it is, because no NPC takes a slot there.
	 */
	private void resetSlots() {
		if (!isHardMode()) {
			slots = new byte[4];
			GameCanvas.fillBytes(slots, -1);
		}
		queued = 0;
	}

	/**
	 * Picks the first occupied slot whose NPC has no task (getTask() == -1). It loads that NPC's
	 * path into bufX/bufY and records the row and id for advanceQueue. Every occupied slot must
	 * map to an NPC that findNpcById can find.
	 */
	private void queueNextSlot() {
		for (int i = 0; i < 4; i++) {
			byte slot;
			if ((slot = slots[i]) != -1 && findNpcById(slot).getTask() == -1) {
				cursorRow = i;
				cursorItem = slot;
				viewport.getPath(slot, bufX, bufY);
				canvas.invalidate();
				return;
			}
		}
	}

	private int findFreeSlot() {
		return GameCanvas.findByte(-1, slots);
	}

	/**
	 * Advances the entry animation picked by queueNextSlot by one step. Only when stepPath reports
	 * the end does it draw the finished path and bind the NPC to its row. For example, attribute 0
	 * = 0 and attribute 2 = 2 give frame 512 and icon 45; any value of attribute 2 above 2 gives
	 * 46 (or 39 for the other group).
	 */
	private void advanceQueue() {
		GameCanvas game = canvas;
		int row = this.cursorRow;
		int item = this.cursorItem;
		int frame = level.npcAttr(item, 0) == 0 ? 512 : 256;
		GameCanvas.prepareEffects();
		if (game.stepPath(frame, bufX, bufY, row)) {
			int h = level.npcAttr(item, 2);
			int icon = level.npcAttr(item, 0) == 0 ? h == 0 ? 43 : h == 1 ? 44 : h == 2 ? 45 : 46
					: h == 0 ? 36 : h == 1 ? 37 : h == 2 ? 38 : 39;
			Palette.drawPath(game.getSurface(), icon, bufX, bufY, row);
			Npc npc = findNpcById(item);
			npc.setSlot(row);
			this.cursorItem = -1;
			// The row moves on past the finished one, but the next slot is still chosen by
			// scanning from row 0 in queueNextSlot.
			this.cursorRow = row + 1;
			queued--;
			if (item == 0) {
				game.startEffect(level.npcAttr(0, 0) == 0 ? 4096 : 8192, bufX, bufY, 0);
			}
			if (queued > 0) {
				queueNextSlot();
			}
		}
	}

	/**
	 * Fully resets the screen for a new session and enters mode 1, so the actual loading runs
	 * later in tick. With a height of 320 and a bottomBarHeight of 40, listHeight = 320 - 15 - 25
	 * - 40 = 240 and rowStep = 9.
	 */
	public final void setMode(int startCode) {
		GameCanvas game = canvas;
		ItemModel items = game.getModel();
		items.prepare();
		mode = 0;
		elapsed = 0;
		pendingMode = 0;
		pendingKey = 0;
		pendingArg = -1;
		idle = false;
		bottomBarHeight = Palette.frameHeight(124, 0) + Palette.frameHeight(123, 0);
		topMargin = 25;
		screenWidth = ((Displayable) game).getWidth();
		listHeight = ((Displayable) game).getHeight() - 15 - topMargin - bottomBarHeight;
		rowStep = (short) (listHeight / 26);
		resetSlots();
		dialogOpen = false;
		lastDelta = 0;
		displayValue = items.getMoney();
		menuIndex = 0;
		panState = 0;
		progressIcon = -1;
		progressIcon2 = -1;
		selected = null;
		dragging = false;
		dragLeft = false;
		dragRight = false;
		dragUp = false;
		dragDown = false;
		limitX = 0;
		limitY = 0;
		velX = 0;
		velY = 0;
		prevVelX = 0;
		prevVelY = 0;
		reachedTarget = false;
		targetActor = null;
		targetCleared = false;
		cellsCache = null;
		npcCache = null;
		focusNpc = null;
		// The stack is reused but emptied, so any actors from the previous session drop out here,
		// before loading spawns new ones.
		if (cellStack == null) {
			cellStack = new Stack();
		}
		cellStack.removeAllElements();
		cellsDirty = true;
		npcsDirty = true;
		chasing = false;
		stateDirty = false;
		lastSlot = 0;
		if (stateA == null) {
			stateA = new short[55];
			stateB = new short[55];
			stateC = new short[55];
		}
		pathTarget = null;
		menuOpen = false;
		// The system menu is built only once. Later calls keep the same entries, and startDialog
		// resets only its selected row.
		if (menuItems == null) {
			short[] ss;
			GameCanvas.initMenu(ss = new short[15], 69, game.getMenuFont());
			GameCanvas.addMenuItem(ss, 70);
			GameCanvas.addMenuItem(ss, 63);
			GameCanvas.addMenuItem(ss, 64);
			GameCanvas.addMenuItem(ss, 73);
			GameCanvas.addMenuItem(ss, 75);
			GameCanvas.addMenuItem(ss, 77);
			GameCanvas.addMenuItem(ss, 79);
			menuItems = ss;
		}
		menuState = 0;
		invOpen = false;
		pendingSubmenu = false;
		if (invItems == null) {
			invItems = new short[20];
		}
		subMenu = -1;
		lastSelected = 0;
		selIndex = 0;
		slotIndex = 0;
		subSlot = 0;
		targetIdx = 0;
		selectedSlot = 0;
		zoneId = 0;
		stayOpen = false;
		pendingAlert = false;
		pendingUpdate = false;
		idleTicks = 0;
		busyTicks = 0;
		initBuffers();
		level = items;
		viewport = game.getBounds();
		tilt = items.getTrend();
		pendingWait = 0;
		inventoryMode = 0;
		if (hpBar == null) {
			hpBar = new Sprite();
			mpBar = new Sprite();
			cursorSprite = new Sprite();
			slotBars = new Sprite[4];
			for (int i = 0; i < 4; i++) {
				slotBars[i] = new Sprite();
			}
			xpBar = new Sprite();
		}
		// Sprites are created once but restarted on every call, so the animations begin from their
		// first frame.
		hpBar.set(136, 20);
		mpBar.set(135, 20);
		cursorSprite.set(106, 20);
		xpBar.set(120, 20);
		resetList();
		setMode2(1);
		// Start codes 99 and 98 select hard mode. 99 is kept until tick's loader turns it into 5
		// and requests loadFree(true). 98, 97 and -1 become 5 here, and 97 also schedules a
		// 30-second time skip (pendingWait * 1000 ms) for the first play tick. Any other code is
		// used unchanged as the mode entered after loading.
		phase = 0;
		if (startCode == 99) {
			phase = 2;
		} else if (startCode == 98) {
			phase = 2;
			startCode = 5;
		} else if (startCode == 97) {
			pendingWait = 30;
			startCode = 5;
		} else if (startCode == -1) {
			startCode = 5;
		}
		this.startCode = startCode;
		subState = 0;
		pendingSubmenu = false;
	}

	/**
	 * Opens the system menu, but only from plain play mode when no other menu or dialog is up.
	 */
	public final void reset() {
		if (mode == 5 && !menuOpen && !dialogOpen) {
			startDialog();
		}
	}

	public final void update() {
		viewport.release();
		canvas.stopEffect(2013688824, -1);
	}

	/**
	 * Draws the view for the current mode. Cases that break fall through to the drawHud call at
	 * the end, while cases that return draw their own HUD or none. Mode 6 draws only the message
	 * and the HUD, without the map, and unknown modes draw nothing.
	 */
	public final void paintContent(Graphics graphics) {
		GameCanvas game = canvas;
		switch (mode) {
		case 1:
			game.drawLoading(graphics);
			return;
		case 3:
		case 9:
			drawBackground(graphics);
			game.drawSoftKeys(graphics);
			drawMessage(graphics);
			drawHud(graphics);
			return;
		case 5:
		case 15:
			drawBackground(graphics);
			drawHud(graphics);
			return;
		case 6:
			drawMessage(graphics);
			break;
		case 8:
			switch (subMenu) {
			case 0:
				drawPage(graphics, 15);
				break;
			case 1:
				drawChoice(graphics, false);
				break;
			case 2:
				drawPage(graphics, 18);
				break;
			case 3:
				drawPage(graphics, 11);
				break;
			case 4: {
				// Page text placeholders are filled by setTextArg(slot, id). Negative ids such as
				// -9 and -8 are scratch texts built between beginText and endText, so each one
				// must be rebuilt before the page that uses it is drawn.
				setTextArg(1, level.getLevelName());
				int d1 = level.getDayCount();
				Icon b1 = game.beginText();
				game.appendNumber(d1);
				game.endText(-9, b1);
				setTextArg(2, -9);
				Icon b2 = game.beginText();
				game.appendMoney(level.getSavings());
				game.endText(-8, b2);
				setTextArg(3, -8);
				drawPage(graphics, 10);
				break;
			}
			case 5: {
				Icon b1 = game.getDateText();
				game.endText(-9, b1);
				setTextArg(1, -9);
				setTextArg(2, level.periodName(level.getPeriod()));
				drawPage(graphics, 17);
				break;
			}
			case 6:
				drawPage(graphics, 12);
				break;
			case 9: {
				Displayable screen = game;
				int contact = selectedCellKind();
				Palette.setColor(graphics, 77);
				graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
				drawHeader(graphics, 4, screen.getWidth() - 8, 122);
				setTextArg(1, level.npcName(contact));
				setTextArg(2, viewport.nameOf(viewport.placeOf(level.homeOf(contact))));
				setTextArg(3, level.jobName(level.jobOf(contact)));
				drawPageAt(graphics, 16, 25);
				break;
			}
			case 10: {
				Displayable screen = game;
				Palette.setColor(graphics, 77);
				graphics.fillRect(0, 0, screen.getWidth(), screen.getHeight());
				drawHeader(graphics, 4, screen.getWidth() - 8, 128);
				setTextArg(1, viewport.labelOf(viewport.categoryItem(slotIndex)));
				drawPageAt(graphics, 14, 25);
				break;
			}
			case 11:
				drawBackground(graphics);
				drawPage(graphics, 13);
				break;
			default:
				break;
			}
			drawHud(graphics);
			return;
		case 10:
			if (targetIdx != -1) {
				drawChoice(graphics, true);
			} else {
				drawBackground(graphics);
				game.drawSoftKeys(graphics);
				drawMessage(graphics);
			}
			drawHud(graphics);
			return;
		case 11: {
			setTextArg(1, 730);
			setTextArg(2, 675);
			Icon b1 = game.beginText();
			game.appendMoney(zoneId);
			game.endText(-9, b1);
			setTextArg(3, -9);
			drawBackground(graphics);
			game.drawSoftKeys(graphics);
			drawPage(graphics, 21);
			break;
		}
		case 12: {
			drawBackground(graphics);
			game.drawSoftKeys(graphics);
			int i = targetIdx;
			byte[] bs;
			// The rewards array holds four bytes: item A, count A, item B, count B; an item of -1
			// means absent. The page is 1 by default, 21 when A is present and 22 whenever B is
			// present, so with both present page 22 shows both.
			byte b1 = (bs = level.getRewards(i, selectedSlot))[0];
			byte b2 = bs[1];
			byte b3 = bs[2];
			byte b4 = bs[3];
			setTextArg(1, level.npcName(level.ownerOf(i)));
			int page = 1;
			if (b1 != -1) {
				page = 21;
				setTextArg(2, ItemModel.itemName(b1));
				Icon b5 = game.beginText();
				game.appendNumber(level.ownedCount(b1));
				game.appendString(30);
				game.appendNumber(b2);
				game.endText(-9, b5);
				setTextArg(3, -9);
			}
			if (b3 != -1) {
				page = 22;
				setTextArg(4, ItemModel.itemName(b3));
				Icon b5 = game.beginText();
				game.appendNumber(level.ownedCount(b3));
				game.appendString(30);
				game.appendNumber(b4);
				game.endText(-8, b5);
				setTextArg(5, -8);
			}
			drawPage(graphics, page);
			break;
		}
		case 13:
			drawBackground(graphics);
			game.drawSoftKeys(graphics);
			drawMessage(graphics);
			break;
		case 14:
			drawBackground(graphics);
			game.drawSoftKeys(graphics);
			drawPage(graphics, 24);
			break;
		case 17:
			if (inventoryMode == 0) {
				int item = viewport.shopItem(getSelected());
				setTextArg(1, viewport.nameOf(lastSelectedItem));
				int buy;
				if ((buy = viewport.buyPrice(item)) > 0) {
					Icon b1 = game.beginText();
					game.appendMoney(buy);
					game.endText(-9, b1);
					setTextArg(2, -9);
				} else {
					setTextArg(2, 738);
				}
				int sell;
				if ((sell = viewport.sellPrice(item)) > 0) {
					Icon b1 = game.beginText();
					game.appendMoney(sell);
					game.endText(-8, b1);
					setTextArg(3, -8);
				} else {
					setTextArg(3, 738);
				}
				int total;
				// A positive quantity means buying and a negative one selling. For example,
				// quantity -3 with a sell price of 20 gives a total of 60.
				if (quantity >= 0) {
					total = quantity * buy;
				} else {
					total = -quantity * sell;
				}
				Icon b1 = game.beginText();
				game.appendNumber(level.stockCount(item));
				game.appendString(30);
				game.appendNumber(viewport.maxStock(item));
				game.endText(-7, b1);
				setTextArg(4, -7);
				Icon b2 = game.beginText();
				game.appendNumber(quantity);
				game.endText(-6, b2);
				setTextArg(5, -6);
				Icon b3 = game.beginText();
				game.appendMoney(total);
				game.endText(-5, b3);
				setTextArg(6, -5);
				drawPage(graphics, 23);
			}
			drawHud(graphics);
			return;
		default:
			return;
		}
		drawHud(graphics);
	}

	/**
	 * Draws the frame and the money counter at the anchor of image 134. The money text is rebuilt
	 * only when displayValue has changed since the last draw, so drawBuf is normally reused from
	 * frame to frame.
	 */
	private void drawHud(Graphics graphics) {
		GameCanvas game = canvas;
		game.drawBorder(graphics);
		int[] c1 = pathBuf;
		int i = ((Displayable) game).getWidth() >> 1;
		int height = ((Displayable) game).getHeight();
		Palette.drawImage(graphics, 134, 0, i, height);
		Palette.getAnchor(c1, 134, 0, 0);
		int i1 = i + c1[0];
		int i2 = height + c1[1];
		if (displayValue != lastValue) {
			drawBuf.setLength(0);
			game.resumeText(drawBuf);
			game.appendMoney(displayValue);
			lastValue = displayValue;
		}
		game.drawText(drawBuf, 1, i1, i2, 24);
	}

	/**
	 * Draws the map, then the top band, then the queue icons, the clock text and the overlays. The
	 * band is three 8-pixel strips plus a 1-pixel line, 25 pixels in all, which matches topMargin.
	 */
	private void drawBackground(Graphics graphics) {
		viewport.draw(graphics);
		GameCanvas game = canvas;
		int[] c1 = pathBuf;
		int i = 0 + screenWidth;
		Palette.setColor(graphics, 6);
		graphics.fillRect(0, 0, screenWidth, 8);
		Palette.setColor(graphics, 7);
		graphics.fillRect(0, 8, screenWidth, 8);
		Palette.setColor(graphics, 42);
		graphics.fillRect(0, 16, screenWidth, 8);
		Palette.setColor(graphics, 0);
		graphics.fillRect(0, 24, screenWidth, 1);
		int firstWidth = Palette.frameWidth(2, 0);
		int otherWidth = Palette.frameWidth(3, 0);
		int i1 = 5 + (otherWidth >> 1);
		int i2 = 1 + (otherWidth >> 1);
		int i3 = i1;
		// One icon per queued command, left to right. Entry 0 uses the wider frame 2 and the rest
		// use frame 3, with 2 pixels between them. Command 51 shows icon 1, a command with a
		// target shows its type icon, and an entry without a target shows icon 42.
		for (int i4 = 0; i4 < queueSize; i4++) {
			int i5 = queueCmds[i4];
			Actor c2 = queueTargets[i4];
			int i6 = 3;
			int i7 = otherWidth;
			if (i4 == 0) {
				i6 = 2;
				i7 = firstWidth;
			}
			int i8 = 42;
			if (i5 == 51) {
				i8 = 1;
			} else if (c2 != null) {
				i8 = viewport.iconOf(c2.getType());
			}
			Palette.drawImage(graphics, i6, 0, i3, i2);
			Palette.drawImage(graphics, i8, 0, i3, i2);
			i3 += i7 + 2;
		}
		int b1 = level.getTime();
		Icon b2 = game.beginText();
		game.appendTime(b1);
		Palette.drawImage(graphics, 128, 0, i, 25);
		Palette.getAnchor(c1, 128, 0, 0);
		int i4 = i + c1[0];
		int i5 = 25 + c1[1];
		Palette.getAnchor(c1, 128, 0, 1);
		int i6 = i + c1[0];
		int i7 = 25 + c1[1];
		game.drawText(b2, 1, i4 + 1, i5 + 1, 24);
		game.drawString(ItemModel.DAY_NAMES[level.getWeekday()], 1, i6 + 1, i7 + 1, 20);
		// Letterbox bars close in from the top and bottom once the camera has settled during a
		// pan. Each bar is min(panTimer, 1000) * listHeight / 1000 / 2 + 1 pixels high; for
		// example, panTimer 500 and listHeight 240 give 61 pixels.
		if (isPanning()) {
			if (reachedTarget) {
				int min = Math.min(panTimer, 1000);
				int i9 = (min * listHeight / 1000 >> 1) + 1;
				graphics.setColor(0);
				graphics.fillRect(0, topMargin, screenWidth, i9);
				graphics.fillRect(0, topMargin + listHeight - i9, screenWidth, i9);
			}
		}
		// The overlay order here (system menu, action menu, hint dialog, inventory) is the same as
		// in handleTouch and refreshButtons. Changing one of them means changing all three.
		if (menuOpen) {
			drawTarget(graphics);
			drawSelection(graphics);
			drawStatusBars(graphics);
			drawClock(graphics);
			GameCanvas game2 = canvas;
			game2.drawSoftKeys(graphics);
			int i8 = menuState;
			if (game2.getPopup() != -1) {
				game2.drawPopup(graphics);
				return;
			}
			if (i8 == 0) {
				drawMenu(graphics, menuItems, 1);
				return;
			}
			if (i8 == 2 || i8 == 3 || i8 == 1 || i8 == 4) {
				drawMessage(graphics);
			}
			return;
		}
		if (!idle && chasing) {
			drawSelection(graphics);
			drawStatusBars(graphics);
			drawClock(graphics);
			// The action menu is drawn with style 2 when its target is an NPC and with style 4
			// otherwise.
			int i8 = (pathTarget != null && pathTarget.hasFlag(16384) ? 1 : 0) != 0 ? 2 : 4;
			drawMenu(graphics, stateA, i8);
			return;
		}
		if (dialogOpen) {
			drawSelection(graphics);
			drawStatusBars(graphics);
			drawClock(graphics);
			canvas.drawSoftKeys(graphics);
			drawHint(graphics);
			return;
		}
		drawTarget(graphics);
		drawSelection(graphics);
		drawStatusBars(graphics);
		drawClock(graphics);
		if (!idle && invOpen) {
			canvas.drawSoftKeys(graphics);
			drawMenu(graphics, invItems, 1);
		}
	}

	/**
	 * Adds the key-click sound to the base class's mask test. The sound plays only when the test
	 * matches and the screen is not in hard mode.
	 */
	public final boolean handleKey(int i, int i1, int i2, int i3) {
		if (super.handleKey(i, i1, i2, i3)) {
			if (!isHardMode()) {
				canvas.getSound().play(1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Each handleKey call tests the input against a pair of key masks. Input is ignored while
	 * loading, and also during a pan before panState 2 unless the system menu is open.
	 */
	public final void handleTouch(int i, int i1) {
		if (mode == 1 || (isPanning() && panState != 2 && !menuOpen)) {
			return;
		}
		GameCanvas game = canvas;
		// A mode queued by setPending takes effect here, on the first input after the canvas
		// reports its message shown. That input is then consumed.
		if (game.isMessageShown() && pendingMode != 0) {
			setMode2(pendingMode);
			game.resetKeys();
			pendingMode = 0;
			return;
		}
		if (game.isBusy()) {
			return;
		}
		if (menuOpen) {
			if (game.getPopup() != -1) {
				game.popupKey(i, i1);
				return;
			}
			switch (menuState) {
			case 0:
				if (handleKey(i, i1, 0, 4)) {
					closeDialog();
					return;
				}
				if (handleKey(i, i1, 4128, 16)) {
					// Slot 2 of a menu array holds the selected row and the entries start at slot
					// 5, so this reads the command of the selected entry.
					int i2 = 5 + menuItems[2];
					runMenuCommand(menuItems[i2]);
					return;
				}
				game.menuKey(menuItems, i);
				return;
			case 1:
			case 2:
			case 3:
				if (handleKey(i, i1, 4128, 256)) {
					// States 2 and 3 apply and store the options. States 1 and 3 then leave
					// through queueAction(1, -1), which fades out before showing the screen. State
					// 2 only closes the menu.
					if (menuState != 1) {
						game.applyOptions();
						game.storeOptions();
					}
					if (menuState != 2) {
						queueAction(1, -1);
						return;
					}
					closeDialog();
					return;
				}
				if (handleKey(i, i1, 0, 516)) {
					setPhase(0);
					return;
				}
				break;
			case 4:
				if (handleKey(i, i1, 4128, 256)) {
					game.applyOptions();
					game.storeOptions();
					setPending(4);
					return;
				}
				if (handleKey(i, i1, 0, 516)) {
					setPhase(0);
				}
				break;
			default:
				break;
			}
			return;
		}
		if (!idle && chasing) {
			if (handleKey(i, i1, 0, 4)) {
				resetCooldown();
				// stateDirty means a submenu is on screen. Back rebuilds the parent page from
				// stateC and puts the selection back on the row that opened the submenu.
				if (stateDirty) {
					level.pageMenu(stateA, stateB, stateC);
					stateA[4] = rowStep;
					stateDirty = false;
					stateA[2] = lastSlot;
					GameCanvas.updateMenu(stateA);
					return;
				}
				endDrag();
				return;
			}
			if (handleKey(i, i1, 4128, 16)) {
				int i2 = 5 + stateA[2];
				short s1;
				// Code -4 closes the menu, -3 removes the target from the queue, -2 opens a
				// submenu, and 63, 68 and 69 either build a second-level list or issue a command
				// with an argument. Any other code is issued directly as an NPC command on the
				// selected actor.
				if ((s1 = stateB[i2]) == -4) {
					endDrag();
					return;
				}
				if (s1 == -3) {
					try {
						resetCooldown();
						if (pathTarget != null && queueSize > 0) {
							int a2;
							// Index 0 is the action already running, so it is cancelled on the NPC
							// itself. A later index is removed by shifting entries down. With two
							// slots that index can only be 1, so the loop runs zero times and only
							// the size drops and the freed target is cleared.
							if ((a2 = GameCanvas.indexOf(pathTarget, queueTargets)) == 0) {
								focusNpc.cancel();
							} else if (a2 > 0) {
								queueSize--;
								for (; a2 < queueSize; a2++) {
									queueCmds[a2] = queueCmds[a2 + 1];
									queueTargets[a2] = queueTargets[a2 + 1];
									queueArgs[a2] = queueArgs[a2 + 1];
									queueArgs2[a2] = queueArgs2[a2 + 1];
								}
								queueTargets[queueSize] = null;
							}
						}
						endDrag();
						return;
					} catch (Exception e) {
						System.out.println("I m here catch me if u can 4");
						return;
					}
				}
				if (s1 == -2) {
					lastSlot = stateA[2];
					stateDirty = true;
					short s2 = stateA[i2];
					level.openSubmenu(stateA, stateB, stateC, s2);
					stateA[4] = rowStep;
					return;
				}
				if (s1 != 69 && s1 != 68) {
					if (s1 == 63) {
						int i3 = stateA[2] + 5;
						short s2 = stateB[i3];
						short s3;
						// Label 324 opens a list built by buildGiftMenu. If that list is empty
						// (slot 0 is 0), a message is shown instead.
						if ((s3 = stateA[i3]) == 324) {
							lastSlot = stateA[2];
							stateDirty = true;
							level.buildGiftMenu(stateA, stateB, s2);
							stateA[4] = rowStep;
							if (stateA[0] == 0) {
								flushPending();
								showMessage(808, 807, 0);
								return;
							}
						} else {
							flushPending();
							int z = viewport.giftArg(s3);
							queueNpcCommand(s2, selected, z, 0);
						}
						return;
					}
					flushPending();
					queueNpcCommand(s1, selected, 0, 0);
					return;
				}
				int i3 = stateA[2] + 5;
				short s2 = stateB[i3];
				short s3;
				// Labels 332 and 333 open a list built by buildTradeMenu. Any other label issues
				// the command at once with the argument from level.actionArg.
				if ((s3 = stateA[i3]) != 333 && s3 != 332) {
					flushPending();
					int i4 = level.actionArg(s3);
					queueNpcCommand(s2, selected, i4, 0);
				} else {
					lastSlot = stateA[2];
					stateDirty = true;
					level.buildTradeMenu(stateA, stateB, s2);
					stateA[4] = rowStep;
					if (stateA[0] == 0) {
						flushPending();
						showMessage(788, 787, 0);
						return;
					}
				}
				return;
			}
			canvas.menuKey(stateA, i);
			return;
		}
		if (!idle && invOpen) {
			if (handleKey(i, i1, 0, 4)) {
				game.clearCommands();
				closeInventory();
				return;
			}
			if (handleKey(i, i1, 4128, 16)) {
				int i2 = invItems[2] + 5;
				runMenuCommand(invItems[i2]);
				return;
			}
			game.menuKey(invItems, i);
			return;
		}
		if (dialogOpen) {
			hintKey(i);
			if (handleKey(i, i1, 4128, 8)) {
				dialogOpen = false;
				if (soundOn) {
					setOverlay((byte) 16);
					return;
				}
				refreshButtons();
			}
			return;
		}
		switch (mode) {
		case 3:
			if (handleKey(i, i1, 4128, 256)) {
				canvas.applyOptions();
				canvas.storeOptions();
				setPending(2);
				return;
			}
			if (handleKey(i, i1, 0, 512)) {
				setPending(2);
			}
			return;
		case 5: {
			if (handleKey(i, i1, 0, 5)) {
				startDialog();
				return;
			}
			if (handleKey(i, i1, 0, 1024)) {
				openInventory();
				return;
			}
			// Each direction is a set of key bits. Several bits can map to one direction, and any
			// direction key also drops the camera's tracked target.
			dragLeft = (i & 0x8092) != 0;
			dragRight = (i & 0x10248) != 0;
			dragDown = (i & 0x200e) != 0;
			dragUp = (i & 0x4380) != 0;
			if ((i & 0x1e3de) != 0) {
				clearTarget();
			}
			if (handleKey(i, i1, 4128, 16)) {
				clearTarget();
				Actor current;
				// Confirm on a selected actor, once the cursor has arrived, opens the action menu
				// for it. If the actor is already in the queue under a command other than 2, the
				// menu offers only the cancel row: label 119 with code -3. Otherwise
				// buildActorMenu fills it, and it is paged when it is longer than rowStep.
				if ((current = selected) != null && arrived) {
					if (current != focusNpc) {
						if (invOpen) {
							closeInventory();
						}
						clearDrag();
						short[] b_7 = stateA;
						short[] c_7 = stateB;
						level.setHighlight(-1);
						chasing = true;
						stateDirty = false;
						lastSlot = -1;
						pathTarget = current;
						int a2;
						if ((a2 = GameCanvas.indexOf(pathTarget, queueTargets)) != -1 && queueCmds[a2] != 2) {
							int i4;
							if (pathTarget.hasFlag(16384)) {
								i4 = level.npcName(pathTarget.getId());
							} else {
								i4 = pathTarget.getNameId();
							}
							GameCanvas.setMenuTitle(b_7, i4);
							GameCanvas.setMenuTitle(c_7, i4);
							GameCanvas.addMenuItem(b_7, 119);
							GameCanvas.addMenuItem(c_7, -3);
						} else {
							level.buildActorMenu(pathTarget, b_7, c_7);
						}
						GameCanvas.copyMenu(stateC, c_7);
						if (b_7[0] > rowStep) {
							level.pageMenu(b_7, c_7, stateC);
						}
						b_7[4] = rowStep;
						refreshButtons();
					}
				} else if (mode == 5 && arrived) {
					int e = viewport.tileX(camDX, camDY);
					int f = viewport.tileY(camDX, camDY);
					if (viewport.isWalkable(e, f)) {
						queueNpcCommand(51, null, e, f);
					}
				}
			}
			if (handleKey(i, i1, 2048, 0)) {
				setMode2(8);
				applyMenuItem(4);
				pendingSubmenu = true;
				return;
			}
			if (handleKey(i, i1, 1024, 0)) {
				setMode2(8);
				applyMenuItem(3);
				pendingSubmenu = true;
			}
			return;
		}
		case 6:
			return;
		case 8: {
			if (handleKey(i, i1, 3072, 0)) {
				setMode2(5);
				return;
			}
			if (subMenu == 9) {
				if (handleKey(i, i1, 0, 4)) {
					applyMenuItem(0);
					return;
				}
				int v1 = level.getContactCount();
				if (handleKey(i, i1, 32784, 0)) {
					// Cycles through contacts with wraparound, adding v1 before subtracting so the
					// result stays positive. With v1 = 5, moving back from 0 gives 4.
					selIndex = (selIndex + v1 - 1) % v1;
					updateSelectedCell();
					return;
				}
				if (handleKey(i, i1, 65600, 0)) {
					selIndex = (selIndex + 1) % v1;
					updateSelectedCell();
				}
				return;
			}
			if (subMenu == 10) {
				if (handleKey(i, i1, 0, 4)) {
					applyMenuItem(6);
					return;
				}
				scrollKey(i, i1);
				return;
			}
			if (subMenu == 11) {
				if (handleKey(i, i1, 4128, 8)) {
					setMode2(5);
					return;
				}
			} else {
				if (handleKey(i, i1, 0, 4)) {
					applyMenuItem(8);
					return;
				}
				switch (subMenu) {
				case 0:
					scrollKey(i, i1);
					if (getCount() > 0 && handleKey(i, i1, 4128, 16)) {
						applyMenuItem(9);
						return;
					}
					break;
				case 3:
					scrollKey(i, i1);
					if (level.getActiveQuest() != -1 && level.canClaim() && handleKey(i, i1, 4128, 8)) {
						level.claimReward();
						canvas.setText(570, boxWidth);
						canvas.setScroll(canvas.getScroll(), 0);
					}
					break;
				case 4:
				case 5:
					scrollKey(i, i1);
					break;
				case 6: {
					if (scrollKey(i, i1)) {
						refreshButtons();
					}
					int h;
					if ((h = selectedItemId()) != -1 && (viewport.itemFlags(h) & 0x400) != 0
							&& handleKey(i, i1, 4128, 16)) {
						applyMenuItem(10);
					}
					break;
				}
				default:
					break;
				}
				// Left and right keys cycle subMenu through pages 0 to 6 with wraparound. Pages 9
				// to 11 are left through the branches above.
				if (handleKey(i, i1, 32784, 0)) {
					subMenu--;
					if (subMenu < 0) {
						subMenu = 6;
					}
					applyMenuItem(subMenu);
					return;
				}
				if (handleKey(i, i1, 65600, 0)) {
					subMenu++;
					if (subMenu > 6) {
						subMenu = 0;
					}
					applyMenuItem(subMenu);
				}
			}
			return;
		}
		case 9:
			if (handleKey(i, i1, 4128, 12)) {
				switch (menuIndex) {
				case 0:
					setMode2(5);
					return;
				case 1:
					requestMode(98);
					return;
				case 2:
					if (focusNpc.getAction() == 81) {
						focusNpc.cancel();
					}
					setMode2(5);
					return;
				case 3:
					queueAction(1, -1);
					break;
				default:
					break;
				}
			}
			return;
		case 10: {
			int i2;
			// The two masks swap roles depending on whether a job is selected. With targetIdx of
			// -1, i2 = 4128 and i3 = 0; otherwise i2 = 0 and i3 = 4128.
			int i3 = (i2 = targetIdx == -1 ? 4128 : 0) == 0 ? 4128 : 0;
			int i4 = level.jobOf(0);
			int i5 = level.jobStage(0);
			int i6 = targetIdx;
			int stage = selectedSlot;
			if (handleKey(i, i1, i2, 524)) {
				setMode2(5);
				return;
			}
			if (handleKey(i, i1, i3, 256)) {
				level.acceptJob(i6, stage);
				// Achievement 16 is for taking a different job, 34 for moving to a later stage of
				// the current job, and 35 for reaching the last stage of a job.
				if (i4 != i6 && i6 != -1) {
					level.unlockAchievement(16);
				}
				if (i4 == i6 && i5 < stage) {
					level.unlockAchievement(34);
				}
				if (stage == level.jobStageCount(i6) - 1) {
					level.unlockAchievement(35);
					return;
				}
			} else if (i6 != -1 && handleKey(i, i1, 98384, 0) && i5 == stage) {
				// Keys in 0x8010 step backward and any other step key steps forward. The loop
				// tries at most k jobs, skipping the current one and any unavailable ones. If none
				// qualifies, selectCell(-1, 0) shows the no-job page.
				int i7 = (i & 0x8010) != 0 ? -1 : 1;
				int k = level.getJobCount();
				int i8;
				for (i8 = 0; i8 < k; i8++) {
					// Java's % keeps the sign, so stepping back from 0 gives -1, which wraps to k
					// - 1. With k = 4, going back from job 0 reaches job 3.
					if ((i6 = (i6 + i7) % k) < 0) {
						i6 = k - 1;
					}
					if (i6 != -1 && i6 != i4 && level.isJobAvailable(i6, 0)) {
						selectCell(i6, 0);
						break;
					}
				}
				if (i8 == k) {
					selectCell(-1, 0);
				}
				return;
			}
			return;
		}
		case 11:
			if (handleKey(i, i1, 4128, 12)) {
				if (level.hasNextStage()) {
					selectCell(level.jobOf(0), level.jobStage(0) + 1);
					return;
				}
				setMode2(5);
			}
			return;
		case 12:
			if (handleKey(i, i1, 4128, 8)) {
				setMode2(5);
			}
			return;
		case 13:
			if (handleKey(i, i1, 0, 524)) {
				setMode2(5);
				return;
			}
			if (handleKey(i, i1, 0, 256) || (i & 0x1020) != 0) {
				level.acceptJob(-1, 0);
				stayOpen = true;
				refreshButtons();
				setMessage(733, 387);
			}
			return;
		case 14:
			if (handleKey(i, i1, 0, 196)) {
				setMode2(5);
				return;
			}
			if (level.canClaim() && handleKey(i, i1, 4128, 8)) {
				level.claimReward();
				setMode2(5);
			}
			return;
		case 17:
			if (inventoryMode == 0) {
				if (handleKey(i, i1, 0, 4)) {
					setStage(1);
					return;
				}
				if (scrollKey(i, i1)) {
					setIndex(0);
					return;
				}
				// Buys or sells the signed quantity. The price is subtracted with its sign, so
				// selling adds money. For example, quantity -2 at a sell price of 15 gives i2 =
				// -30, and addMoney(30) follows.
				if (handleKey(i, i1, 4128, 12288) && quantity != 0) {
					int u1 = viewport.shopItem(getSelected());
					int i2 = quantity * (quantity > 0 ? viewport.buyPrice(u1) : viewport.sellPrice(u1));
					level.addItem(u1, quantity);
					level.markBought(u1);
					level.addMoney(-i2);
					setIndex(0);
					return;
				}
				if (handleKey(i, i1, 32784, 0)) {
					setIndex(quantity - 1);
				}
				if (handleKey(i, i1, 65600, 0)) {
					setIndex(quantity + 1);
				}
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Advances the screen by delta ms. In mode 1 it runs one loader sub-state per call and
	 * returns. Otherwise it updates the bars and effects, then the current mode: play (5), slot
	 * animation (6) or pan (15).
	 */
	public final void tick(int delta) {
		elapsed += delta;
		if (mode == 1) {
			canvas.updateLoading(delta);
			GameCanvas game = canvas;
			switch (subState) {
			// The loader reallocates the stack and the sprites, so nothing from an earlier map
			// survives.
			case 0: {
				cellStack = new Stack();
				resetSlots();
				ItemModel w1 = game.getModel();
				level = w1;
				viewport = game.getBounds();
				w1.prepare();
				idleTicks = 0;
				initBuffers();
				cursorSprite = new Sprite();
				cursorSprite.set(106, 20);
				hpBar = new Sprite();
				hpBar.set(136, 20);
				mpBar = new Sprite();
				mpBar.set(135, 20);
				xpBar = new Sprite();
				xpBar.set(120, 20);
				slotBars = new Sprite[4];
				for (int i = 0; i < 4; i++) {
					slotBars[i] = new Sprite();
				}
				displayValue = w1.getMoney();
				tilt = w1.getTrend();
				progressIcon = -1;
				progressIcon2 = -1;
				subState++;
				return;
			}
			case 1: {
				// Loading the map spawns the actors through spawnActor. The code that follows
				// reads focusNpc, so the loaded map must contain an actor of type 0.
				viewport.setViewport(topMargin, screenWidth, listHeight);
				cellsDirty = true;
				npcsDirty = true;
				if (phase == 2) {
					boolean z = false;
					if (startCode == 99) {
						startCode = 5;
						z = true;
					}
					viewport.loadFree(z);
					focusNpc.placeFree();
				} else {
					viewport.loadMap(canvas.getStartMap());
				}
				int e = focusNpc.getX();
				int f = focusNpc.getY();
				// The cursor starts on the focus NPC, and the scroll is set straight to the
				// clamped goal so the view does not ease in from elsewhere.
				targetX = viewport.toWorldX(e, f);
				targetY = viewport.toWorldY(e, f);
				camDX = targetX;
				camDY = targetY;
				clearTarget();
				updateCamera();
				viewport.setScrollX(limitX);
				viewport.setScrollY(limitY);
				subState++;
				game.invalidate();
				return;
			}
			case 2: {
				int i1;
				switch (phase) {
				case 2:
					i1 = 40;
					break;
				default:
					i1 = 24;
					break;
				}
				// Repeats on later ticks until loadStep reports done, with 40 as the argument in
				// hard mode and 24 otherwise.
				if (game.loadStep(i1)) {
					subState++;
					return;
				}
				break;
			}
			case 3: {
				Surface t1 = game.getSurface();
				if (isHardMode()) {
					// In hard mode, draws paths from route 0 to each of routes 1 to 4 on rows 0 to
					// 3, each with images 16 and 14.
					int[] is = viewport.getRoute(0);
					int[] is1 = viewport.getRoute(1);
					Palette.drawPath(t1, 16, is, is1, 0);
					Palette.drawPath(t1, 14, is, is1, 0);
					int[] is2 = viewport.getRoute(2);
					Palette.drawPath(t1, 16, is, is2, 1);
					Palette.drawPath(t1, 14, is, is2, 1);
					int[] is3 = viewport.getRoute(3);
					Palette.drawPath(t1, 16, is, is3, 2);
					Palette.drawPath(t1, 14, is, is3, 2);
					int[] is4 = viewport.getRoute(4);
					Palette.drawPath(t1, 16, is, is4, 3);
					Palette.drawPath(t1, 14, is, is4, 3);
					subState++;
					return;
				}
				// Outside hard mode, plays every queued slot animation within this one tick. The
				// loop ends only once advanceQueue has finished each path and brought queued down
				// to zero.
				queueNextSlot();
				while (queued > 0) {
					advanceQueue();
				}
				subState++;
				return;
			}
			case 4:
				game.setLoadState(-1);
				subState++;
				return;
			case 5:
				// Enters the mode taken from startCode and offers the first hint: 1 in hard mode,
				// otherwise 0. setOverlay shows each hint only once.
				setMode2(startCode);
				if (isHardMode()) {
					setOverlay((byte) 1);
				} else {
					setOverlay((byte) 0);
				}
				game.setFlags(197379);
				game.resetKeys();
				break;
			default:
				break;
			}
			return;
		}
		updateBars(delta);
		canvas.tickEffects(delta);
		switch (mode) {
		case 5:
			if (!isBlocked()) {
				// NPCs spawned during play switch the screen to mode 6 so their slot animation
				// runs before play continues.
				if (queued > 0) {
					setMode2(6);
					return;
				}
				if (isPanning()) {
					updatePan(delta);
				}
				if (!level.isPaused()) {
					if (pendingAlert) {
						pendingAlert = false;
						canvas.saveProgress();
						showMessage(813, 774, 0);
						return;
					}
					if (pendingUpdate) {
						pendingUpdate = false;
						if (level.getActiveQuest() != -1) {
							int i = 568;
							if (!level.canClaim()) {
								i = 569;
							}
							canvas.setText(i, boxWidth);
							setMode2(14);
							return;
						}
					}
					// The ticker waits 2000 ms, then scrolls by delta * 3276 sixteenths-of-sixteen
					// per ms, about 0.05 px per ms or 50 px per second. It is cleared once it
					// passes progressMax.
					if (progressIcon != -1) {
						progressTicks += delta;
						if (progressTicks > 2000) {
							if (progressValue > progressMax) {
								progressIcon = -1;
								progressIcon2 = -1;
							} else {
								progressValue += delta * 3276;
							}
						}
					}
					lastDelta = delta;
					// Fast-forward runs actors at 4 times speed and game time at 16 times speed.
					tickActors(level.isFastForward() ? delta << 2 : delta);
					if (!isPanning()) {
						if (!menuOpen) {
							if (!dragging) {
								// Builds a unit vector from the held direction keys and lets
								// steerToward pick the nearest actor in that direction.
								int i3 = (dragRight ? 65536 : 0) + (dragLeft ? -65536 : 0);
								int i4 = (dragUp ? 65536 : 0) + (dragDown ? -65536 : 0);
								if (i3 != 0 || i4 != 0) {
									steerToward(MathUtil.atan2(i4, i3));
								}
							}
							if (dragging) {
								if (selected != null) {
									int[] c1 = pathBuf;
									selected.getPosition(c1);
									targetX = c1[0];
									targetY = c1[1];
								}
								// Dragging eases the cursor toward its target at 19660 units per
								// ms, about 0.3 px per ms. The distance is measured on values
								// shifted right by 8 to keep it in range. If this tick's step
								// covers the remaining distance, the cursor lands exactly on the
								// target.
								int i3 = delta * 19660;
								int i4 = targetX - camDX >> 8;
								int i5 = targetY - camDY >> 8;
								int c1 = MathUtil.length(i4, i5);
								if (i3 >= c1 << 8) {
									camDX = targetX;
									camDY = targetY;
								} else {
									int b1 = MathUtil.div(i3, c1);
									camDX += MathUtil.mul(i4, b1);
									camDY += MathUtil.mul(i5, b1);
								}
								arrived = camDX == targetX && camDY == targetY;
								dragging = dragging && !arrived;
							} else if (retargetTimer <= 0) {
								// Free movement runs at 13107 units per ms, about 0.2 px per ms.
								// It clears the selection and clamps the cursor to the map: tile
								// width * 16 and tile height * 8 pixels, less 15 pixels (983040).
								// A map 40 tiles wide allows x up to 625 px.
								int i3 = delta * ((dragRight ? 13107 : 0) + (dragLeft ? -13107 : 0));
								int i4 = delta * ((dragUp ? 13107 : 0) + (dragDown ? -13107 : 0));
								camDX += i3;
								camDY += i4;
								if (i3 == 0 && i4 == 0) {
									// With no key held, the cursor locks onto the selected actor's
									// current position.
									if (selected != null && arrived) {
										int[] c1 = pathBuf;
										selected.getPosition(c1);
										targetX = c1[0];
										targetY = c1[1];
										camDX = c1[0];
										camDY = c1[1];
									}
								} else {
									selected = null;
									retargetTimer = 0;
									TileLayer q1;
									int i5 = ((q1 = viewport.getLayer()).width << 4 << 16) - 983040;
									int i6 = (q1.height << 3 << 16) - 983040;
									camDX = MathUtil.clamp(camDX, 0, i5);
									camDY = MathUtil.clamp(camDY, 0, i6);
									targetX = camDX;
									targetY = camDY;
									arrived = true;
									stableTime = 0;
								}
							}
							if (arrived) {
								stableTime += delta;
							} else {
								stableTime = 0;
							}
						}
						if (selected != null && retargetTimer > 0) {
							retargetTimer -= delta;
						}
						// The cursor uses animation 106 while it rests on a selected actor or a
						// menu chase is active, and 105 otherwise.
						int i2 = arrived && selected != null || chasing ? 106 : 105;
						cursorSprite.set(i2, 4);
						cursorSprite.advance(delta);
					}
					moveCamera(delta);
					if (!isPanning() && !canvas.isBusy()) {
						// A pending wait is applied once, in whole seconds, and replaces this
						// tick's normal time step.
						if (pendingWait != 0) {
							level.advanceTime(pendingWait * 1000);
							pendingWait = 0;
						} else {
							int i3 = delta;
							if (level.isFastForward()) {
								i3 <<= 4;
							}
							level.advanceTime(i3);
						}
						int t1 = level.getTrend();
						tilt = MenuList.approach(tilt, t1, delta, 8);
						if (!focusNpc.isAsleep()) {
							int l1;
							// Bit 1 of NPC 0's flags shows ticker 665, and bit 2 shows 666 only
							// when bit 1 is clear. Neither replaces a ticker already on screen,
							// and sleep clears both.
							if (((l1 = level.getNpcFlags(0)) & 1) != 0 && !hasProgress()) {
								flashPairTarget(665, -1);
							} else if ((l1 & 2) != 0 && !hasProgress()) {
								flashPairTarget(666, -1);
							}
						} else {
							clearChain();
						}
						// In hard mode, every 5000 ms a random NPC id from 1 to count - 1 is
						// picked. It is spawned near a cell of its home type if absent, then sent
						// with action 51 to a cell carrying flag 2048 if it is idle.
						if (phase == 2) {
							idleTicks += delta;
							if (idleTicks > 5000) {
								idleTicks = 0;
								int id = canvas.randomInt(1, level.getNpcCount() - 1);
								Npc g1;
								if ((g1 = findNpcById(id)) == null) {
									int i4 = level.homeOf(id);
									Actor c1 = findCellByType(viewport.placeOf(i4));
									new StringBuffer().append("can't find an NPC house: ").append(i4).toString();
									g1 = (Npc) spawnNear(1, c1, id);
								}
								if (g1.isIdle()) {
									g1.startAction(51, findOverlayCell());
								}
							}
						} else {
							updateTimers(delta);
						}
						processQueue();
					}
				}
			}
			return;
		// Mode 6 steps the slot animations and returns to play once none are left.
		case 6:
			advanceQueue();
			if (queued == 0) {
				setMode2(5);
				return;
			}
			break;
		// Mode 15 keeps the camera moving and the pan running, and shows the message stored in
		// lastCode once the pan reaches state 2.
		case 15:
			moveCamera(delta);
			updatePan(delta);
			if (panState == 2) {
				showMessage(lastCode, 827, 3);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Every mode change clears the canvas input, labels, commands and text buffer as well as the
	 * held directions, and marks the screen idle. Only mode 5 clears idle again. refreshButtons
	 * runs last so the soft keys match the new mode.
	 */
	private void setMode2(int f) {
		GameCanvas a1 = canvas;
		this.mode = f;
		elapsed = 0;
		idle = true;
		a1.clearInput();
		a1.clearLabels();
		a1.clearCommands();
		a1.beginText();
		clearDrag();
		switch (f) {
		case 1:
			chasing = false;
			menuOpen = false;
			break;
		case 2:
			a1.showScreen(pendingKey, pendingArg);
			break;
		case 3:
			setMessage(87, 72);
			break;
		case 4:
			a1.showMenu();
			break;
		case 5:
			idle = false;
			break;
		case 6:
			queueNextSlot();
			setMessage(35, 36);
			break;
		case 11:
			zoneId = level.getEarnings();
			setMessage(731, 730);
			break;
		case 15:
			startPan();
			break;
		default:
			break;
		}
		refreshButtons();
	}

	/**
	 * Starts a fade unless one is already running. handleTouch applies the mode later, once the
	 * canvas reports its message as shown.
	 */
	private void setPending(int h) {
		pendingMode = h;
		if (!canvas.isFading()) {
			canvas.startFade();
		}
		clearDrag();
	}

	/**
	 * When the canvas needs confirmation, the request is parked in pendingKey/pendingArg and mode
	 * 3 asks for it. Both answers in mode 3 then reach showScreen through setPending(2).
	 */
	private void requestMode(int j) {
		if (canvas.needsConfirm()) {
			pendingKey = 2;
			pendingArg = j;
			setMode2(3);
			return;
		}
		queueAction(2, j);
	}

	private void queueAction(int i, int j) {
		pendingKey = i;
		pendingArg = j;
		setPending(2);
	}

	/**
	 * Picks the two soft-key command masks, checking the same overlay order as drawing and input.
	 * Zero leaves a key empty.
	 */
	private void refreshButtons() {
		int i = 0;
		int i1 = 0;
		if (menuOpen) {
			if (menuState != 1 && menuState != 2 && menuState != 3 && menuState != 4) {
				i1 = 4;
				i = 16;
			} else {
				i1 = 512;
				i = 256;
			}
		} else if (!idle && chasing) {
			i1 = 4;
			i = 16;
		} else if (!idle && invOpen) {
			i1 = 4;
			i = 16;
		} else if (dialogOpen) {
			i = 8;
		} else {
			switch (mode) {
			case 3:
				i1 = 512;
				i = 256;
				break;
			case 5:
				i1 = 1;
				i = 1024;
				break;
			case 8:
				switch (subMenu) {
				case 0:
					i1 = 4;
					i = level.getContactCount() > 0 ? 16 : 0;
					break;
				case 1:
				case 2:
				case 4:
				case 5:
				case 9:
				case 10:
					i1 = 4;
					break;
				case 3:
					i1 = 4;
					if (level.getActiveQuest() != -1 && level.canClaim()) {
						i = 8;
					}
					break;
				case 6: {
					i = 0;
					i1 = 4;
					int h;
					if ((h = selectedItemId()) != -1 && (viewport.itemFlags(h) & 0x400) != 0) {
						i = 16;
					}
					break;
				}
				case 11:
					i1 = 0;
					i = 8;
					break;
				default:
					break;
				}
				break;
			case 9:
				i1 = 0;
				i = 8;
				break;
			case 10:
				if (targetIdx != -1) {
					i1 = 512;
					i = 256;
					break;
				}
				i = 8;
				break;
			case 11:
				i = 8;
				break;
			case 12:
				i = 8;
				break;
			case 13:
				if (stayOpen) {
					i = 8;
					break;
				}
				i1 = 512;
				i = 256;
				break;
			case 14:
				i1 = 128;
				if (level.canClaim()) {
					i = 8;
				}
				break;
			case 17:
				if (inventoryMode == 0) {
					i1 = 4;
					if (quantity > 0) {
						i = 4096;
						break;
					}
					if (quantity < 0) {
						i = 8192;
					}
				}
				break;
			default:
				break;
			}
		}
		GameCanvas a1 = canvas;
		a1.clearCommands();
		a1.clearLabels();
		a1.setCommands(i1, i);
	}

	/**
	 * Closes the action menu and the inventory before a command runs, so no stale menu is left
	 * open over the result.
	 */
	private void flushPending() {
		if (chasing) {
			endDrag();
		}
		if (invOpen) {
			closeInventory();
		}
	}

	public final void scheduleAt(int i, int i1) {
		showMessage(i, i1, 1);
	}

	public final void startMenu() {
		lastCode = -11;
		setMode2(15);
	}

	public final void openMenu2() {
		requestMode(98);
	}

	/**
	 * Actors of type 1 are ignored. Any other type sets the canvas destination from its type and
	 * asks to leave through requestMode(-1).
	 */
	public final void focusActorMove(Actor c1) {
		int type;
		if ((type = c1.getType()) != 1) {
			int b1 = viewport.destinationOf(type);
			canvas.setDestination(b1);
			requestMode(-1);
		}
	}

	/**
	 * Each hint id is shown at most once. It is marked as seen even when hints are disabled, so
	 * turning hints on later does not bring it back. Id 0 and unknown ids use the default text
	 * pair.
	 */
	public final void setOverlay(byte b1) {
		GameCanvas a1 = canvas;
		if (a1.isHintShown(b1)) {
			return;
		}
		a1.markHint(b1);
		if (!a1.hintsEnabled()) {
			return;
		}
		if (b1 == 0) {
			soundOn = true;
		} else {
			soundOn = false;
		}
		int i;
		int i1;
		switch (b1) {
		case 1:
			i = 97;
			i1 = 99;
			break;
		case 10:
			i = 424;
			i1 = 113;
			break;
		case 11:
			i = 427;
			i1 = 114;
			break;
		case 12:
			i = 428;
			i1 = 115;
			break;
		case 13:
			i = 433;
			i1 = 116;
			break;
		case 14:
			i = 432;
			i1 = 117;
			break;
		case 15:
			i = 434;
			i1 = 118;
			break;
		case 16:
			i = 95;
			i1 = 96;
			break;
		default:
			i = 93;
			i1 = 94;
			break;
		}
		// setDialog takes the pair in the opposite order from the locals above.
		setDialog(i1, i);
		dialogOpen = true;
		refreshButtons();
	}

	public final int getLastDelta() {
		return lastDelta;
	}

	/**
	 * Play counts as blocked whenever any menu or dialog is open or the mode is not 5. Both actor
	 * movement and the HUD animations stop then.
	 */
	private boolean isBlocked() {
		if (!menuOpen && !invOpen && !dialogOpen && mode == 5) {
			return false;
		}
		return true;
	}

	/**
	 * Eases the money display toward the real amount at rate 9. A slot bar restarts its idle
	 * animation 125 once a flash (126) has ended, or once the slot's status is not -1.
	 */
	private void updateBars(int i) {
		int e = this.level.getMoney();
		displayValue = MenuList.approach(displayValue, e, i, 9);
		if (!isBlocked()) {
			mpBar.advance(i);
			hpBar.advance(i);
			xpBar.advance(i);
		}
		if (mode == 5 && !invOpen && !menuOpen) {
			for (int i1 = 0; i1 < slotBars.length; i1++) {
				int r = level.slotStatus(i1);
				Sprite d1;
				(d1 = slotBars[i1]).advance(i);
				if (!d1.isPlaying() && (d1.animation == 126 || r != -1)) {
					d1.set(125, 20);
				}
			}
		}
	}

	/**
	 * Draws the effect list, the bottom bar, the ticker, the slot flashes and the stat warning
	 * icons. The effect list grows upward 12 pixels per entry, and it appears only when no NPC is
	 * shown and the screen is not in hard mode.
	 */
	private void drawStatusBars(Graphics graphics) {
		GameCanvas a1 = canvas;
		int[] c1 = pathBuf;
		int hudX = a1.getHudX();
		int i = ((Displayable) a1).getHeight() - 15;
		if (selectedNpcId() == -1 && !isHardMode()) {
			int i1 = ((Displayable) a1).getHeight() - 15 - bottomBarHeight;
			if (progressIcon != -1) {
				i1 -= Palette.frameHeight(163, 0);
			}
			for (int i2 = 0; i2 < 6; i2++) {
				int v1;
				if ((v1 = level.activeEffect(i2)) != -1) {
					int w1 = level.effectName(v1);
					int x = level.effectFlags(v1);
					int width = a1.stringWidth(w1, 0);
					Palette.setColor(graphics, 76);
					graphics.fillRect(0, i1 - 12, width + 8 + 4, 12);
					Sprite d1 = (x & 1) == 0 ? mpBar : hpBar;
					d1.draw(graphics, 0, i1 - 1);
					a1.drawString(w1, 0, 8, i1 + 1, 36);
					i1 -= 12;
				}
			}
		}
		Palette.drawImage(graphics, 124, 0, hudX, i);
		if (progressIcon != -1) {
			int b1 = Palette.frameHeight(163, 0);
			int i1 = ((Displayable) a1).getHeight() - 15 - bottomBarHeight - b1;
			int[] c2;
			Palette.getAnchor(c2 = pathBuf, 163, 0, 0);
			int i2 = 0 + c2[0];
			int i3 = i1 + c2[1];
			Palette.drawImage(graphics, 163, 0, 0, i1);
			// For the first 1000 ms the ticker blinks, visible while (ticks & 511) <= 255, which
			// is 256 ms on in every 512. After that it stays visible and scrolls left by
			// progressValue >> 16 pixels.
			if (progressTicks >= 1000 || (progressTicks & 0x1ff) <= 255) {
				int i4 = i2 - (progressValue >> 16);
				a1.drawString(progressIcon, 0, i4, i3, 20);
				if (progressIcon2 != -1) {
					int i5 = i4 + a1.stringWidth(progressIcon, 0) + 5;
					a1.drawString(progressIcon2, 0, i5, i3, 20);
				}
			}
		}
		Palette.getRect(c1, 124, 0, 0);
		int i1 = hudX + c1[0];
		int i2 = i + c1[1];
		for (int i3 = 0; i3 < 4; i3++) {
			int i4 = i1 + (i3 << 4);
			Sprite d1;
			if ((d1 = slotBars[i3]).isPlaying()) {
				Palette.drawSprite(graphics, d1, i4, i2);
			}
		}
		Palette.getRect(c1, 124, 0, 1);
		int i3 = hudX + c1[0] - 8;
		int i4 = i + c1[1] + (c1[3] >> 1);
		int i5 = i3 + c1[2];
		int q1 = level.getStatCount();
		// Stat icons are placed right to left, 16 pixels apart, until they reach the left edge.
		// Low icons come first, for values below 35.0 (2293760 in 16.16), then high icons for
		// values above 65.0 (4259840).
		for (int i6 = 0; i6 < q1 && i5 > i3; i6++) {
			if (level.getStatValue(i6) < 2293760) {
				Palette.drawImage(graphics, level.lowStatIcon(i6), 0, i5, i4);
				i5 -= 16;
			}
		}
		for (int i6 = 0; i6 < q1 && i5 > i3; i6++) {
			if (level.getStatValue(i6) > 4259840) {
				Palette.drawImage(graphics, level.highStatIcon(i6), 0, i5, i4);
				i5 -= 16;
			}
		}
	}

	/**
	 * tilt >> 16 is read as a percentage of the gauge width. The fill is clipped to the right of
	 * centre for positive values and to the left, with image 122, for negative ones. For example,
	 * a 60-pixel gauge with a tilt of -25 shows 15 pixels to the left.
	 */
	private void drawClock(Graphics graphics) {
		Displayable a1;
		int i = (a1 = canvas).getWidth() >> 1;
		int i1 = a1.getHeight() - 15;
		Palette.drawImage(graphics, 123, 0, i, i1);
		int i2 = tilt < 0 ? 1 : 0;
		int abs = Math.abs(tilt >> 16);
		int fullWidth = Palette.frameWidth(121, 0);
		int i4 = fullWidth * abs / 100;
		int i5 = i + (i2 != 0 ? -i4 : 0);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(i5, clipY, i4, clipHeight);
		Palette.drawImage(graphics, i2 != 0 ? 122 : 121, 0, i, i1);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void showNotice(int i, int i1) {
		showMessage(i, i1, 0);
	}

	/**
	 * The type is stored in menuIndex and decides what confirm does in mode 9. 0 returns to play,
	 * 1 asks for start code 98, 2 cancels action 81 and returns to play, and 3 leaves through
	 * queueAction(1, -1).
	 */
	public final void showMessage(int i, int i1, int type) {
		menuIndex = type;
		setMessage(i, i1);
		setMode2(9);
	}

	public final boolean isPanning() {
		if (panState != 0) {
			return true;
		}
		return false;
	}

	public final void startPan() {
		panState = 1;
		panTimer = 0;
		panCode = focusNpc.getAction();
	}

	/**
	 * Does nothing until the camera has reached its goal. State 1 darkens from 0 to 1000 ms, and
	 * on the frame that finds 1000 it applies the effect of the pan action and moves to state 2.
	 * State 2 holds until 1500, then resets the timer to 1000 for state 3, which opens back to 0
	 * and ends the pan.
	 */
	private void updatePan(int i) {
		if (!reachedTarget) {
			return;
		}
		switch (panState) {
		case 1:
			if (panTimer == 1000) {
				panState = 2;
				switch (panCode) {
				case 60:
					level.endActivity(focusNpc.getActionTime() - 15);
					break;
				case 78:
					level.restAtHome();
					return;
				case 81:
					level.workShift();
					clearChain();
					return;
				default:
					break;
				}
				return;
			}
			panTimer += i;
			if (panTimer > 1000) {
				panTimer = 1000;
				return;
			}
			break;
		case 2:
			if (panTimer == 1500) {
				panState = 3;
				panTimer = 1000;
				return;
			}
			panTimer += i;
			if (panTimer > 1500) {
				panTimer = 1500;
				return;
			}
			break;
		case 3:
			if (panTimer == 0) {
				panState = 0;
				// Action 78 shows its message and, if hits were counted, also opens page 11 of
				// mode 8. It then finishes the action and empties the command queue. Action 81
				// finishes and shows mode 11.
				switch (panCode) {
				case 78:
					if (hitTotal > 0) {
						showMessage(1003, 524, 0);
						setMode2(8);
						applyMenuItem(11);
					} else {
						showMessage(1003, 524, 0);
					}
					focusNpc.finishAction();
					initBuffers();
					return;
				case 81:
					focusNpc.finishAction();
					setMode2(11);
					break;
				default:
					break;
				}
				return;
			}
			panTimer -= i;
			if (panTimer < 0) {
				panTimer = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * progressMax is the first text's width plus 5 pixels, in 16.16. Precedence makes the second
	 * term (5 + width) << 16, so widths of 40 and 20 give 45 + 25 = 70 pixels.
	 */
	public final void flashPairTarget(int i, int i1) {
		GameCanvas a1 = canvas;
		progressIcon = (short) i;
		progressIcon2 = (short) i1;
		progressTicks = 0;
		progressValue = 0;
		progressMax = (a1.stringWidth(i, 0) << 16) + 327680;
		if (i1 != -1) {
			progressMax += 5 + a1.stringWidth(i1, 0) << 16;
		}
	}

	private void clearProgress(int i) {
		// Clears the ticker only when the ticker is showing this text, so another message is not
		// removed.
		if (progressIcon == i) {
			progressIcon = -1;
		}
	}

	private boolean hasProgress() {
		if (progressIcon != -1) {
			return true;
		}
		return false;
	}

	private void clearDrag() {
		dragLeft = false;
		dragRight = false;
		dragUp = false;
		dragDown = false;
	}

	/**
	 * Draws the cursor. For the first second after it settles on a selected actor, it also draws
	 * that actor's label in a box above and to the left, pushed to x >= 0. Label 27 is never
	 * boxed.
	 */
	private void drawTarget(Graphics graphics) {
		GameCanvas a1 = canvas;
		int i2 = (camDX >> 16) + viewport.getOffsetX();
		int i3 = (camDY >> 16) + viewport.getOffsetY();
		Palette.drawSprite(graphics, cursorSprite, i2, i3);
		int g1;
		if (arrived && selected != null && stableTime < 1000 && (g1 = selected.getLabel()) != 27) {
			int width = a1.stringWidth(g1, 0);
			int i4 = a1.fontHeight() - 2;
			int i5 = width + 3 + 3;
			int i6 = i4 + 2 + 2;
			int max = Math.max(0, i2 - 5 - i5);
			int i7 = i3 - 5 - i6;
			Palette.setColor(graphics, 77);
			graphics.drawRect(max, i7, i5, i6);
			Palette.setColor(graphics, 76);
			graphics.fillRect(max + 1, i7 + 1, i5 - 1, i6 - 1);
			a1.drawString(g1, 0, max + 3 + (width >> 1), i7 + 2, 17);
		}
	}

	/**
	 * Selecting an actor makes the cursor ease toward it. Passing null stops the cursor where it
	 * is.
	 */
	private void selectActor(Actor actor) {
		this.selected = actor;
		if (actor != null) {
			int[] c1 = pathBuf;
			actor.getPosition(c1);
			targetX = c1[0];
			targetY = c1[1];
			dragging = true;
			return;
		}
		targetX = camDX;
		targetY = camDY;
		dragging = false;
	}

	/**
	 * Picks the nearest actor carrying flag 1 within 176 px horizontally and 220 px vertically of
	 * the cursor whose bearing lies within 51472 angle units of the requested one. The distance is
	 * in 1/256 px units, so 7680 limits the pick to 30 px. The current selection is skipped.
	 */
	private void steerToward(int i) {
		int[] c1 = pathBuf;
		Actor c2 = null;
		int i1 = 7680;
		int i2 = camDX;
		int i3 = camDY;
		int b1 = MathUtil.wrapAngle(i);
		Actor[] cs;
		int length = (cs = cells()).length;
		for (int i4 = 0; i4 < length; i4++) {
			Actor c3;
			(c3 = cs[i4]).getPosition(c1);
			int i5 = c1[0];
			int i6 = c1[1];
			if (c3 != selected && c3.hasFlag(1)) {
				int abs = Math.abs(i2 - i5);
				int abs1 = Math.abs(i3 - i6);
				int c4;
				if (abs <= 11534336 && abs1 <= 14417920
						&& Math.abs(MathUtil.wrapAngle(b1 - MathUtil.atan2(i6 - i3, i5 - i2))) < 51472
						&& (c4 = MathUtil.length(i2 - i5 >> 8, i3 - i6 >> 8)) < i1) {
					c2 = c3;
					i1 = c4;
				}
			}
		}
		if (c2 != null) {
			selectActor(c2);
			retargetTimer = 200;
		}
	}

	/**
	 * Works out the scroll goal: the tracked actor, else the cursor target. During a menu chase,
	 * or when a partner is set, the goal is shifted by a quarter of the screen (screenWidth <<
	 * 14): left for an NPC, right for anything else. The goal is clamped so the view stays inside
	 * the map.
	 */
	private void updateCamera() {
		int i = targetX;
		int i1 = targetY;
		if (targetActor != null) {
			int[] c1 = pathBuf;
			targetActor.getPosition(c1);
			i = c1[0];
			i1 = c1[1];
		} else if (chasing || level.getPartnerId() != -1) {
			Actor focus;
			if ((focus = pathTarget) == null && selected != null && selected.hasFlag(16384)
					&& ((Npc) selected).getId() == level.getPartnerId()) {
				focus = selected;
			}
			if (focus != null) {
				int i2 = screenWidth << 14;
				if (focus.hasFlag(16384)) {
					i -= i2;
				} else {
					i += i2;
				}
			}
		}
		TileLayer q1 = viewport.getLayer();
		int i3 = viewport.getViewWidth() >> 1;
		int i5 = viewport.getViewHeight() >> 1;
		int i6 = i3 << 16;
		int i7 = (q1.width << 4) - i3 - 1 << 16;
		int i8 = i5 << 16;
		int i9 = (q1.height << 3) - i5 - 1 << 16;
		limitX = MathUtil.clamp(i, i6, i7);
		limitY = MathUtil.clamp(i1, i8, i9);
	}

	public final void moveToTarget(Actor c1) {
		if (!chasing) {
			this.targetActor = c1;
			selected = null;
			if (c1 == null) {
				targetCleared = true;
			}
		}
	}

	private void clearTarget() {
		targetActor = null;
		targetCleared = false;
	}

	public final Actor getTargetActor() {
		return targetActor;
	}

	/**
	 * Scrolls each axis toward its goal with acceleration. On a change of direction the speed
	 * restarts at ±1441. While the direction holds, the speed grows by delta * 32 and is capped at
	 * ±11534. An overshoot lands exactly on the goal, and reachedTarget needs both axes there.
	 */
	private void moveCamera(int i) {
		int h = viewport.getScrollX();
		int i1 = viewport.getScrollY();
		updateCamera();
		int a1 = MathUtil.sign(limitX - h);
		int a2 = MathUtil.sign(limitY - i1);
		if (a1 > 0 && prevVelX > 0) {
			velX += i << 5;
		} else if (a1 > 0 && prevVelX <= 0) {
			velX = 1441;
		} else if (a1 < 0 && prevVelX < 0) {
			velX -= i << 5;
		} else if (a1 < 0 && prevVelX >= 0) {
			velX = -1441;
		} else if (a1 == 0 && prevVelX > 0) {
			velX = -1441;
		} else if (a1 == 0 && prevVelX < 0) {
			velX = 1441;
		}
		if (velX < -11534) {
			velX = -11534;
		}
		if (velX > 11534) {
			velX = 11534;
		}
		if (a2 > 0 && prevVelY > 0) {
			velY += i << 5;
		} else if (a2 > 0 && prevVelY <= 0) {
			velY = 1441;
		} else if (a2 < 0 && prevVelY < 0) {
			velY -= i << 5;
		} else if (a2 < 0 && prevVelY >= 0) {
			velY = -1441;
		} else if (a2 == 0 && prevVelY > 0) {
			velY = -1441;
		} else if (a2 == 0 && prevVelY < 0) {
			velY = 1441;
		}
		if (velY < -11534) {
			velY = -11534;
		}
		if (velY > 11534) {
			velY = 11534;
		}
		int i2 = h + velX * i;
		int i3 = i1 + velY * i;
		int i4;
		if (velX > 0 && i2 > limitX || velX < 0 && i2 < limitX) {
			i4 = 1;
			i2 = limitX;
		} else {
			i4 = i2 == limitX ? 1 : 0;
		}
		int i5;
		if (velY > 0 && i3 > limitY || velY < 0 && i3 < limitY) {
			i5 = 1;
			i3 = limitY;
		} else {
			i5 = i3 == limitY ? 1 : 0;
		}
		prevVelX = velX;
		prevVelY = velY;
		viewport.setScrollX(i2);
		viewport.setScrollY(i3);
		reachedTarget = i4 != 0 && i5 != 0;
		// While an actor is being tracked, the cursor moves with the scroll so it keeps its place
		// on screen.
		if (targetActor != null || targetCleared) {
			camDX += i2 - h;
			camDY += i3 - i1;
		}
	}

	/**
	 * Jumps the cursor and the scroll straight onto the actor with no easing, and marks the camera
	 * as arrived.
	 */
	public final void moveToActorFocus(Actor c1) {
		selectActor(c1);
		camDX = targetX;
		camDY = targetY;
		updateCamera();
		viewport.setScrollX(limitX);
		viewport.setScrollY(limitY);
		reachedTarget = true;
	}

	/**
	 * Copies the stack into a fresh array only after a change, so callers may iterate the result
	 * even while actors are added or removed.
	 */
	protected final Actor[] cells() {
		if (cellsDirty) {
			cellsDirty = false;
			cellsCache = new Actor[cellStack.size()];
			cellStack.copyInto(cellsCache);
		}
		return cellsCache;
	}

	/**
	 * Two passes, one to count the NPCs and one to fill an array of exactly that size.
	 */
	protected final Npc[] npcs() {
		if (npcsDirty) {
			npcsDirty = false;
			Actor[] cs = cells();
			int i = 0;
			for (int i1 = 0; i1 < cs.length; i1++) {
				if (cs[i1].hasFlag(16384)) {
					i++;
				}
			}
			Npc[] gs = new Npc[i];
			int i1 = 0;
			for (int i2 = 0; i2 < cs.length; i2++) {
				if (cs[i2].hasFlag(16384)) {
					gs[i1] = (Npc) cs[i2];
					i1++;
				}
			}
			npcCache = gs;
		}
		return npcCache;
	}

	public final Npc focusedNpc() {
		return focusNpc;
	}

	/**
	 * Starts at a random index and wraps, so among several matches a random one is returned.
	 * Returns null when none matches.
	 */
	public final Actor findCellByType(int i) {
		Actor[] cs = cells();
		int start = canvas.randomInt(0, cs.length - 1);
		for (int i1 = 0; i1 < cs.length; i1++) {
			Actor c1;
			if ((c1 = cs[(start + i1) % cs.length]).getType() == i) {
				return c1;
			}
		}
		return null;
	}

	public final boolean hasCellAt(int i, int i1, int i2) {
		// The column goes through toTileX and the row through toTileY, matching the conversions
		// used for stored cells.
		int e = Bounds.toTileX(i1);
		int e1 = Bounds.toTileY(i2);
		Actor[] cs = cells();
		for (int i3 = 0; i3 < cs.length; i3++) {
			Actor c1;
			if ((c1 = cs[i3]).getKind() == i) {
				int e2 = Bounds.toTileX(c1.getX());
				int f = Bounds.toTileY(c1.getY());
				if (e2 == e && f == e1) {
					return true;
				}
			}
		}
		return false;
	}

	public final Actor findCellByKind(int i) {
		Actor[] cs = cells();
		int start = canvas.randomInt(0, cs.length - 1);
		for (int i1 = 0; i1 < cs.length; i1++) {
			Actor c1;
			if ((c1 = cs[(start + i1) % cs.length]).getKind() == i) {
				return c1;
			}
		}
		return null;
	}

	/**
	 * Matches on the type's kind flags against the mask, and also requires the actor to be free
	 * and to carry neither flag in 768.
	 */
	public final Actor findCellByFlag(int i) {
		Actor[] cs = cells();
		int start = canvas.randomInt(0, cs.length - 1);
		for (int i1 = 0; i1 < cs.length; i1++) {
			Actor c1 = cs[(start + i1) % cs.length];
			if ((viewport.kindFlags(c1.getType()) & i) != 0 && c1.isFree() && !c1.hasAnyFlag(768)) {
				return c1;
			}
		}
		return null;
	}

	public final Npc findNpcById(int i) {
		Npc[] gs;
		int length = (gs = npcs()).length;
		for (int i1 = 0; i1 < length; i1++) {
			Npc g1;
			if ((g1 = gs[i1]).getId() == i) {
				return g1;
			}
		}
		return null;
	}

	/**
	 * Creates an Npc when the type flags have 0x4000 and a plain Actor when they have 0x2000; any
	 * other type gives null. Type 0 becomes focusNpc. Outside hard mode a new NPC takes the first
	 * free HUD slot and adds to queued, which later triggers its slot animation.
	 */
	public final Actor spawnActor(int i, int i1, int i2, int i3, int i4) {
		int j = viewport.typeFlags(i);
		Actor c1 = null;
		if ((j & 0x4000) != 0) {
			c1 = new Npc(this);
			if (i == 0) {
				focusNpc = (Npc) c1;
			}
		} else if ((j & 0x2000) != 0) {
			c1 = new Actor(this);
		}
		if (c1 != null) {
			c1.init(i, i1, i2, i3, i4);
			c1.setActive(true);
			cellStack.addElement(c1);
			cellsDirty = true;
			if (c1.hasFlag(16384)) {
				npcsDirty = true;
			}
			if (c1.hasFlag(16384)) {
				Actor c3 = (Npc) c1;
				if (!isHardMode()) {
					queued++;
					int f = findFreeSlot();
					slots[f] = (byte) c3.getId();
				}
			}
		}
		return c1;
	}

	/**
	 * Tries the actor's spots 0, 1, 2 and so on until one is walkable, so the anchor must offer a
	 * walkable spot.
	 */
	public final Actor spawnNear(int i, Actor c1, int i1) {
		int[] c2 = pathBuf;
		int i2 = 0;
		do {
			c1.getSpot(c2, i2);
			i2++;
		} while (!viewport.isWalkable(c2[0], c2[1]));
		return spawnActor(i, c2[0], c2[1], 0, i1);
	}

	public final Actor spawnCell(int i, int i1, int i2, int i3, int i4) {
		return spawnActor(i, Bounds.fromTileX(i1), Bounds.fromTileY(i2), i3, i4);
	}

	public final void addCellAt(int i, int i1, int i2, int i3) {
		Actor c1;
		if ((c1 = spawnActor(5, i, i1, 3, -1)) != null) {
			c1.setTarget(i2, i3);
		}
	}

	public final void setCellFlag(int i, int i1, int i2) {
		Actor c1;
		if ((c1 = spawnActor(6, i, i1, 3, -1)) != null) {
			c1.setValue(i2);
		}
	}

	/**
	 * Clears the selection and the menu chase when they point at this actor. If the actor is an
	 * NPC holding a slot, its slot effect is stopped and the slot freed. The npc cache is marked
	 * dirty only for NPCs.
	 */
	public final void removeActor(Actor c1) {
		if (selected == c1) {
			selectActor((Actor) null);
		}
		if (chasing && pathTarget == c1) {
			endDrag();
		}
		int i = -1;
		if (c1.hasFlag(16384)) {
			i = c1.getId();
		}
		c1.setActive(false);
		cellStack.removeElement(c1);
		cellsDirty = true;
		if (i != -1) {
			npcsDirty = true;
			int a1;
			if ((a1 = GameCanvas.findByte(i, slots)) != -1) {
				int i1 = level.npcAttr(i, 0) == 0 ? 512 : 256;
				canvas.stopEffect(i1 | 0x4000, a1);
				slots[a1] = -1;
			}
		}
	}

	private void tickActors(int i) {
		Actor[] cs;
		if ((cs = cells()) != null) {
			for (int i1 = 0; i1 < cs.length; i1++) {
				cs[i1].step(i);
			}
		}
	}

	public final Actor activeCell() {
		return pathTarget;
	}

	/**
	 * Closes the action menu. Reselecting the current selection restarts the cursor's easing
	 * toward it.
	 */
	private void endDrag() {
		chasing = false;
		stateDirty = false;
		lastSlot = -1;
		pathTarget = null;
		refreshButtons();
		selectActor(selected);
	}

	/**
	 * Shows the menu target's NPC while a chase menu is open, otherwise the partner. Returns -1
	 * when neither applies.
	 */
	private int selectedNpcId() {
		if (!idle && chasing) {
			if (pathTarget != null && pathTarget.hasFlag(16384)) {
				return ((Npc) pathTarget).getId();
			}
		} else if (level.hasPartner()) {
			return level.getPartnerId();
		}
		return -1;
	}

	/**
	 * Draws a relation bar, then one bar for each pair in the relations array (up to two), stacked
	 * above the bottom bar. The name box above them appears unless a chase menu is open. The
	 * companion's action text is added below the name, except text 27.
	 */
	private void drawSelection(Graphics graphics) {
		int g = selectedNpcId();
		int i = chasing && !idle ? 0 : 1;
		if (!idle && chasing) {
			if (pathTarget != null && pathTarget.hasFlag(16384)) {
				g = ((Npc) pathTarget).getId();
			}
		} else if (level.hasPartner()) {
			i = 1;
			g = level.getPartnerId();
		}
		if (g != -1) {
			GameCanvas a1 = canvas;
			int[] c1 = pathBuf;
			level.getRelations(g, c1);
			int i1 = (c1[0] != -1 ? 1 : 0) + (c1[2] != -1 ? 1 : 0);
			int i2 = ((Displayable) a1).getWidth() >> 1;
			int b1 = Palette.frameHeight(163, 0);
			int i3 = ((Displayable) a1).getHeight() - 15 - bottomBarHeight;
			int i5 = i3 - 15 * (i1 + 1);
			if (progressIcon != -1) {
				i5 -= b1;
			}
			int i6 = i5;
			drawBar(graphics, 3, i6, i2, level.relationType(g), 65536, true);
			i6 += 15;
			int i7;
			for (int i8 = 0; i8 < 4 && (i7 = c1[i8]) != -1; i8 += 2) {
				drawBar(graphics, 3, i6, i2, i7, c1[i8 + 1], false);
				i6 += 15;
			}
			if (i != 0) {
				int i8 = -1;
				Actor c2;
				if ((c2 = focusNpc.getCompanion()) != null && c2.getId() == g) {
					i8 = level.actionText(focusNpc.getAction());
				}
				if (i8 == 27) {
					i8 = -1;
				}
				int i9 = i5 - 14 - 4 - (i8 != -1 ? 12 : 0);
				int i10 = i2 - 4;
				Palette.setColor(graphics, 76);
				graphics.fillRect(3, i9, i2, 14);
				Palette.setColor(graphics, 77);
				graphics.drawRect(3, i9, i2, 14);
				a1.drawString(level.npcName(g), 0, 3 + (i2 >> 1), i9 + 3, 17);
				if (i8 != -1) {
					i9 += 14;
					Palette.setColor(graphics, 76);
					graphics.fillRect(3, i9, i2, 12);
					Palette.setColor(graphics, 77);
					graphics.drawRect(3, i9, i2, 12);
					a1.drawWrapped(graphics, i8, 5, i9 + 2, i10);
				}
			}
		}
	}

	private void setPhase(int i) {
		menuState = i;
		switch (i) {
		case 1:
			setMessage(80, 79);
			break;
		case 2:
			setMessage(74, 72);
			break;
		case 3:
			setMessage(76, 72);
			break;
		case 4:
			setMessage(78, 72);
			break;
		default:
			break;
		}
		refreshButtons();
	}

	/**
	 * Closes the other overlays first so only the system menu is left, and puts its selection back
	 * on the first row.
	 */
	private void startDialog() {
		if (chasing) {
			endDrag();
		}
		if (invOpen) {
			closeInventory();
		}
		clearDrag();
		menuOpen = true;
		menuState = 0;
		menuItems[2] = 0;
		refreshButtons();
	}

	private void closeDialog() {
		menuOpen = false;
		refreshButtons();
	}

	/**
	 * Rebuilds the inventory each time it opens. Conditional entries come first: queue cancel,
	 * work, leave, rest (only when tired and 78 is not already queued), and travel. The seven page
	 * entries follow.
	 */
	private void openInventory() {
		pendingSubmenu = false;
		if (chasing) {
			endDrag();
		}
		clearDrag();
		short[] f_3 = this.invItems;
		invOpen = true;
		GameCanvas.initMenu(f_3, 38, canvas.getMenuFont());
		if (queueSize > 0) {
			GameCanvas.addMenuItem(f_3, 119);
		}
		if (level.canWork((Actor) null)) {
			GameCanvas.addMenuItem(f_3, 351);
		}
		if (!isHardMode()) {
			GameCanvas.addMenuItem(f_3, 352);
		}
		if (level.isTired()) {
			int i = 1;
			for (int i1 = 0; i1 < queueSize; i1++) {
				if (queueCmds[i1] == 78) {
					i = 0;
				}
			}
			if (i != 0) {
				GameCanvas.addMenuItem(f_3, 359);
			}
		}
		if (isHardMode() || viewport.getMapId() != 0) {
			GameCanvas.addMenuItem(f_3, 353);
		}
		GameCanvas.addMenuItem(f_3, 122);
		GameCanvas.addMenuItem(f_3, 121);
		GameCanvas.addMenuItem(f_3, 123);
		GameCanvas.addMenuItem(f_3, 124);
		GameCanvas.addMenuItem(f_3, 125);
		GameCanvas.addMenuItem(f_3, 126);
		GameCanvas.addMenuItem(f_3, 128);
		refreshButtons();
	}

	private void closeInventory() {
		invOpen = false;
		refreshButtons();
	}

	/**
	 * Sets up the list for the page, then records the page in subMenu. Page 8 returns to play, and
	 * unless pendingSubmenu is set it reopens the inventory with the entry for the previous page
	 * highlighted.
	 */
	private void applyMenuItem(int i) {
		switch (i) {
		case 0:
			if (subMenu != 9) {
				selIndex = 0;
			}
			setupList(level.getContactCount(), 16, selIndex);
			break;
		case 3: {
			int i1 = 568;
			if (level.getActiveQuest() == -1) {
				i1 = 571;
			} else if (!level.canClaim()) {
				i1 = 569;
			}
			canvas.setText(i1, boxWidth);
			setupList(4, 20, -1);
			break;
		}
		case 4:
			setupList(level.getStatCount(), 17, -1);
			break;
		case 5:
			setupList(level.getItemTypeCount(), 20, -1);
			break;
		case 6: {
			int i1 = 0;
			if (subMenu == 10) {
				i1 = subSlot;
			}
			setupList(level.getOptionCount(), 18, i1);
			break;
		}
		case 7:
			setMode2(5);
			break;
		case 8:
			setMode2(5);
			if (!pendingSubmenu) {
				openInventory();
				int i1 = -1;
				switch (subMenu) {
				case 0:
					i1 = 122;
					break;
				case 1:
					i1 = 121;
					break;
				case 2:
					i1 = 123;
					break;
				case 3:
					i1 = 124;
					break;
				case 4:
					i1 = 125;
					break;
				case 5:
					i1 = 126;
					break;
				case 6:
					i1 = 128;
					break;
				default:
					break;
				}
				if (i1 != -1) {
					GameCanvas.selectMenuItem(invItems, i1);
				}
			}
			break;
		case 9:
			selIndex = getSelected();
			updateSelectedCell();
			break;
		case 10:
			subSlot = getSelected();
			slotIndex = viewport.categoryOf(selectedItemId());
			setupList(viewport.categorySize(slotIndex), 18, -1);
			break;
		case 11:
			pendingSubmenu = true;
			GameCanvas.getInstance().setText(1004, pageWidth);
			break;
		default:
			break;
		}
		subMenu = i;
		refreshButtons();
	}

	/**
	 * Restarts the path effect only when the selected contact changes, so scrolling onto the same
	 * contact keeps the effect running.
	 */
	private void updateSelectedCell() {
		int contact;
		if ((contact = selectedCellKind()) != lastSelected) {
			lastSelected = contact;
			GameCanvas a1 = canvas;
			a1.stopEffect(98304, 1);
			int i = level.npcAttr(contact, 0) == 0 ? 32768 : 65536;
			viewport.getPath(contact, bufX, bufY);
			a1.startEffect(i, bufX, bufY, 1);
		}
	}

	/**
	 * Measures the widest NPC name once, over ids 1 to count - 1, and caches it. Rows are 17
	 * pixels high, with the name on the left and the relation bar filling the rest.
	 */
	public final void drawFilledPanel(Graphics graphics, int i, int i1, int i2, int i3) {
		GameCanvas a1 = canvas;
		ItemModel w1 = a1.getModel();
		if (getCount() == 0) {
			a1.drawString(691, 0, i + (i2 >> 1), i1 + 3, 17);
			return;
		}
		if (nameWidth == 0) {
			int i4 = 0;
			int w2 = w1.getNpcCount();
			for (int i5 = 1; i5 < w2; i5++) {
				int width;
				if ((width = a1.stringWidth(w1.npcName(i5), 0)) > i4) {
					i4 = width;
				}
			}
			nameWidth = i4;
		}
		int i4 = i2 - nameWidth - 9;
		int i5 = i + i2 - i4 - 3;
		int i6 = i + 3;
		int i7 = i1;
		int d1 = getFirstVisible();
		int e = getSelected();
		while (i7 < i1 + i3 && d1 < getCount()) {
			int i8 = w1.contactAt(d1);
			int i9 = w1.npcName(i8);
			if (d1 == e) {
				drawHighlight(graphics, i, i7, i2, 17, i1 + i3, 82, d1);
			}
			a1.drawString(i9, 0, i6, i7 + 5, 20);
			drawBar(graphics, i5, i7 + 2, i4, w1.relationType(i8), 65536, true);
			i7 += 17;
			d1++;
			MenuList.drawSeparator(graphics, i, i7, i2);
		}
	}

	/**
	 * With z set, describes the job under offer (targetIdx and selectedSlot) on page 8. Otherwise
	 * it describes the current job on page 6, or page 5 when there is none. The days are joined
	 * with separator text 30, and the perks are shown only for the current job.
	 */
	private void drawChoice(Graphics graphics, boolean z) {
		int i1 = 0;
		int i2;
		int i3;
		if (z) {
			i2 = 8;
			i3 = targetIdx;
			i1 = selectedSlot;
		} else if ((i3 = level.jobOf(0)) == -1) {
			i2 = 5;
		} else {
			i2 = 6;
			i1 = level.jobStage(0);
		}
		int i4 = 121;
		if (i3 == -1) {
			if (z) {
				i4 = 652;
			}
		} else {
			GameCanvas a1 = canvas;
			if (z) {
				i4 = i3 == level.jobOf(0) ? 654 : 653;
			}
			setTextArg(1, i4);
			setTextArg(2, level.jobName(i3));
			setTextArg(3, level.stageTitle(i3, i1));
			int c1 = level.stagePay(i3, i1);
			Icon b1 = a1.beginText();
			a1.appendMoney(c1);
			a1.endText(-9, b1);
			setTextArg(4, -9);
			setTextArg(6, level.npcName(level.ownerOf(i3)));
			int d1 = level.stageDays(i3, i1);
			Icon b2 = a1.beginText();
			Icon b3 = a1.getText(30);
			int i5 = 0;
			for (int i6 = 0; i6 < ItemModel.DAY_MASKS.length; i6++) {
				if ((d1 & ItemModel.DAY_MASKS[i6]) != 0) {
					if (i5 > 0) {
						a1.appendText(b3);
					}
					a1.appendString(ItemModel.DAY_NAMES[i6]);
					i5++;
				}
			}
			a1.endText(-8, b2);
			setTextArg(7, -8);
			Icon b4 = a1.beginText();
			a1.appendTime(level.stageStart(i3, i1));
			a1.appendString(689);
			a1.appendTime(level.stageEnd(i3, i1));
			a1.endText(-7, b4);
			setTextArg(8, -7);
			if (!z) {
				Icon b5 = a1.beginText();
				int i6 = 0;
				for (int i7 = 0; i7 < ItemModel.PERK_MASKS.length; i7++) {
					if ((d1 & ItemModel.PERK_MASKS[i7]) != 0) {
						a1.appendString(ItemModel.PERK_NAMES[i7]);
						i6++;
					}
				}
				if (i6 > 0) {
					a1.endText(-6, b5);
					setTextArg(9, -6);
				} else {
					setTextArg(9, 691);
				}
			}
		}
		setTextArg(1, i4);
		drawPage(graphics, i2);
	}

	/**
	 * Measures the widest skill name once. The bar fill is (width - 2) * (value >> 10) / 320,
	 * which maps 5.0 in 16.16 to a full bar; 2.5 gives half. Five segments are split by dividers.
	 * Called with null graphics, it only reports the row height.
	 */
	public final int drawSlotRow(Graphics graphics, int i, int i1, int i2, int i3) {
		GameCanvas a1 = canvas;
		if (columnWidth == 0) {
			int count = level.getSkillCount();
			int i4 = 0;
			for (int i5 = 0; i5 < count; i5++) {
				int width;
				if ((width = a1.stringWidth(level.skillName(i5), 0)) > i4) {
					i4 = width;
				}
			}
			columnWidth = i4;
		}
		if (graphics != null) {
			int f = level.skillName(i3);
			int e = level.skillValue(i3);
			int g1 = level.skillLevelName(i3);
			int i4 = i2 - columnWidth - 3;
			int i5 = i + i2 - i4;
			a1.drawString(f, 0, i, i1 + 1, 20);
			int i6 = e;
			int i7 = i4;
			int i8 = i1 + 1;
			int i9 = i5;
			int i10;
			int i11 = (i10 = i7 - 2) * (i6 >> 10) / 320;
			int b1 = Palette.frameHeight(155, 0);
			int i12 = i9 + 1;
			int i13 = i8 + 1;
			int i14 = b1 + 2;
			Palette.setColor(graphics, 77);
			graphics.drawRect(i9, i8, i7 - 1, i14 - 1);
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			graphics.setClip(i12, clipY, i10, clipHeight);
			Palette.drawImage(graphics, 155, 0, i12, i13);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			Palette.setColor(graphics, 77);
			for (int i15 = 1; i15 < 5; i15++) {
				graphics.fillRect(i9 + i7 * i15 / 5, i13, 1, b1);
			}
			graphics.setClip(i12, clipY, i11, clipHeight);
			Palette.drawImage(graphics, 156, 0, i12, i13);
			Palette.setColor(graphics, 76);
			for (int i15 = 1; i15 < 5; i15++) {
				graphics.fillRect(i9 + i7 * i15 / 5, i13, 1, b1);
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			a1.drawString(g1, 0, i5, i1 + lineHeight + 1, 20);
		}
		return lineHeight << 1;
	}

	/**
	 * Returns a fixed 23-pixel row height whether or not graphics is given.
	 */
	public final int drawFooter(Graphics graphics, int i, int i1, int i2) {
		if (graphics != null) {
			int i3 = i + 10;
			int i4 = 10 - (Palette.frameHeight(104, 0) >> 1);
			int i5 = i2 - 30;
			int i6 = i + i2 - i5;
			int quest = level.getActiveQuest();
			int s1 = level.questValue(quest);
			int i7 = 125;
			if (quest == -1) {
				i7 = 42;
			}
			canvas.drawValue(9, s1, 0, i5, i6, i1 + 10, 6);
			Palette.drawImage(graphics, i7, 0, i3, i1 + i4);
		}
		return 23;
	}

	/**
	 * Each stat bar first draws a full background, then a fill of value / 100.0 (6553600). Frame 2
	 * is used below 35.0 and frame 1 otherwise.
	 */
	public final void drawPanel(Graphics graphics, int i, int i1, int i2, int i3) {
		GameCanvas a1 = canvas;
		ItemModel w1 = a1.getModel();
		int q1 = w1.getStatCount();
		if (nameWidth2 == 0) {
			int i4 = 0;
			for (int i5 = 0; i5 < q1; i5++) {
				int width;
				if ((width = a1.stringWidth(w1.statName(i5), 0)) > i4) {
					i4 = width;
				}
			}
			nameWidth2 = i4;
		}
		int i4 = i + 3;
		int i5 = i2 - nameWidth2 - 9;
		int i6 = i + i2 - i5 - 3;
		int i7 = i1;
		int d1 = getFirstVisible();
		while (i7 < i1 + i3 && d1 < getCount()) {
			a1.drawString(w1.statName(d1), 0, i4, i7 + 5, 20);
			int t1 = w1.getStatValue(d1);
			int i9 = i7 + 5;
			drawTriple(graphics, i6, i9, i5, 65536, 160, 161, 159, 0);
			int i11 = t1 < 2293760 ? 2 : 1;
			drawTriple(graphics, i6, i9, i5, MathUtil.div(t1, 6553600), 160, 161, 159, i11);
			i7 += 17;
			d1++;
			MenuList.drawSeparator(graphics, i, i7, i2);
		}
	}

	private int selectedItemId() {
		return level.itemAt(getSelected());
	}

	/**
	 * i4 picks the source: 5 for owned items, 9 for shop items, anything else for the current
	 * category. The count shows as stock/max, or as count/1 for source 6, which is also shown when
	 * zero.
	 */
	public final void drawItem(Graphics graphics, int i, int i1, int i2, int i3, int i4) {
		GameCanvas a1 = canvas;
		int i6 = i + 3 + 3;
		int i7 = i + i2 - 3;
		Palette.setColor(graphics, 75);
		int i8 = i1;
		int d1 = getFirstVisible();
		int e = getSelected();
		while (i8 < i1 + i3 && d1 < getCount()) {
			int d2;
			if (i4 == 5) {
				d2 = level.itemAt(d1);
			} else if (i4 == 9) {
				d2 = viewport.shopItem(d1);
			} else {
				d2 = viewport.categoryEntry(slotIndex, d1);
			}
			int p = viewport.labelOf(d2);
			if (d1 == e) {
				drawHighlight(graphics, i, i8, i2, 18, i1 + i3, 82, d1);
			}
			a1.drawString(p, 0, i6 - 4, i8 + 9, 6);
			int c1;
			if ((c1 = level.stockCount(d2)) > 0 || i4 == 6) {
				Icon b1 = a1.beginText();
				a1.appendNumber(c1);
				a1.appendString(30);
				if (i4 == 6) {
					a1.appendNumber(1);
				} else {
					a1.appendNumber(viewport.maxStock(d2));
				}
				a1.drawText(b1, 0, i7, i8 + 9, 10);
			}
			i8 += 18;
			d1++;
			MenuList.drawSeparator(graphics, i, i8, i2);
		}
	}

	public final int selectedCellKind() {
		return level.contactAt(selIndex);
	}

	public final int drawCellInfo(Graphics graphics, int i, int i1, int i2) {
		if (graphics != null) {
			int contact = selectedCellKind();
			drawBar(graphics, i, i1, i2, level.relationType(contact), 65536, true);
			i1 += 12;
			int[] c1 = pathBuf;
			level.getRelations(contact, c1);
			int i3;
			for (int i4 = 0; i4 < 4 && (i3 = c1[i4]) != -1; i4 += 2) {
				int i5 = c1[i4 + 1];
				i1 += 3;
				drawBar(graphics, i, i1, i2, i3, i5, false);
				i1 += 12;
			}
		}
		return 42;
	}

	/**
	 * Draws a three-piece bar: left cap, right cap and a middle piece, clipped to the fraction i3
	 * (16.16) of width i2. The clip is restored afterwards.
	 */
	private static void drawTriple(Graphics graphics, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int a1 = MathUtil.mul(i2, i3);
		int leftWidth = Palette.frameWidth(i4, i7);
		int rightWidth = Palette.frameWidth(i5, i7);
		int min = Math.min(i2 - rightWidth - leftWidth, a1 - leftWidth);
		graphics.setClip(i, clipY, a1, clipHeight);
		Palette.drawImage(graphics, i4, i7, i, i1);
		Palette.drawImage(graphics, i5, i7, i + i2 - rightWidth, i1);
		graphics.setClip(i + leftWidth, clipY, min, clipHeight);
		Palette.drawImage(graphics, i6, i7, i + leftWidth, i1);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * The frame comes from the relation flags: bit 2 gives 1, else bit 1 gives 3, else 2. A full
	 * bar uses that frame. A partial bar draws frame 0 as the background, then the fraction in
	 * frame + 3.
	 */
	private void drawBar(Graphics graphics, int i, int i1, int i2, int i3, int i4, boolean z) {
		i2++;
		int i5;
		int i6 = ((i5 = level.relationFlags(i3)) & 2) != 0 ? 1 : (i5 & 1) != 0 ? 3 : 2;
		drawTriple(graphics, i, i1, i2, 65536, 153, 154, 152, z ? i6 : 0);
		if (!z) {
			drawTriple(graphics, i, i1, i2, i4, 153, 154, 152, i6 + 3);
		}
		int z1 = level.relationName(i3);
		canvas.drawString(z1, 0, i + (i2 >> 1), i1 + 2, 17);
	}

	/**
	 * A job that is not available at that stage opens its description in mode 12 instead of the
	 * offer view.
	 */
	public final void selectCell(int i, int stage) {
		targetIdx = i;
		this.selectedSlot = stage;
		if (i == -1) {
			setMessage(576, 652);
		} else {
			if (!level.isJobAvailable(i, stage)) {
				focusCell(i, stage);
				return;
			}
			int i1;
			int i2 = (i1 = level.jobOf(0)) == -1 ? 655 : i1 == i ? 657 : 656;
			canvas.setText(i2, pageWidth);
		}
		setMode2(10);
	}

	public final void focusCell(int i, int stage) {
		targetIdx = i;
		this.selectedSlot = stage;
		int p = level.jobDescription(i);
		canvas.setText(p, pageWidth);
		setMode2(12);
	}

	public final void confirmTarget() {
		stayOpen = false;
		setMessage(732, level.stageTitle(level.jobOf(0), level.jobStage(0)));
		setMode2(13);
	}

	public final void requestRefresh() {
		pendingUpdate = true;
	}

	public final void showStat(int i) {
		flashPairTarget(564, level.questValue(i));
	}

	public final void flashSlot(int i) {
		slotBars[i].set(126, 16);
	}

	public final void flashPair(int i, int i1) {
		flashPairTarget(565, level.questValue(i));
		if (i1 != -1) {
			slotBars[i1].set(127, 16);
		}
	}

	public final void setPendingAlert() {
		pendingAlert = true;
	}

	public final void flashCell(int i) {
		flashPairTarget(level.npcName(i), 561);
	}

	/**
	 * Category i must be 0 to 5, the size of the counts array. The array is created on first use
	 * and dropped by clearHits.
	 */
	public final void countHit(int i) {
		if (hitCounts == null) {
			hitCounts = new int[6];
		}
		hitCounts[i]++;
		hitTotal++;
	}

	public final void clearHits() {
		hitCounts = null;
		hitTotal = 0;
	}

	/**
	 * Returns 18 for a category with hits and 0 otherwise, so empty categories take no space in
	 * the list.
	 */
	public final int drawHits(Graphics graphics, int i, int i1, int i2, int i3) {
		int i4 = hitCounts[i3];
		if (graphics != null && i4 > 0) {
			GameCanvas a1 = canvas;
			int i5 = 0;
			switch (i3) {
			case 0:
				i5 = 25;
				break;
			case 1:
				i5 = 26;
				break;
			case 2:
				i5 = 27;
				break;
			case 3:
				i5 = 28;
				break;
			case 4:
				i5 = 29;
				break;
			case 5:
				i5 = 30;
				break;
			default:
				break;
			}
			int i6 = i + 3 + 16 + 3 + 3;
			i1 += 9;
			Icon b1 = a1.beginText();
			a1.appendNumber(i4);
			a1.appendString(745);
			a1.appendString(viewport.labelOf(i5));
			a1.drawText(b1, 0, i6, i1, 6);
		}
		if (i4 != 0) {
			return 18;
		}
		return 0;
	}

	public final boolean isOverloaded() {
		if (busyTicks > 20000) {
			return true;
		}
		return false;
	}

	private void resetCooldown() {
		busyTicks = 0;
		focusNpc.resetIdle();
	}

	/**
	 * Every 3000 ms (1500 in fast-forward) it checks each NPC id from 1 up. NPCs that are present
	 * get wants from their flags. An absent NPC with flag 8 is spawned at home if a slot is free.
	 * Then random idle NPCs get random wants, and the wants in 0x12 are cleared away from home.
	 */
	private void updateTimers(int i) {
		GameCanvas a1 = canvas;
		idleTicks += i;
		int i1 = 3000;
		if (level.isFastForward()) {
			i1 = 1500;
		}
		if (idleTicks > i1) {
			idleTicks = 0;
			int map = viewport.getMapId();
			int w1 = level.getNpcCount();
			for (int i2 = 1; i2 < w1; i2++) {
				int l1 = level.getNpcFlags(i2);
				Npc g1;
				if ((g1 = findNpcById(i2)) != null) {
					if ((l1 & 3) != 0) {
						g1.setWants(1);
					}
					if ((l1 & 0x10) != 0) {
						if (map == level.homeOf(i2)) {
							g1.setWants(4);
						} else {
							g1.setWants(256);
						}
					}
				} else if ((l1 & 8) != 0 && map == level.homeOf(i2) && findFreeSlot() != -1) {
					((Npc) spawnNear(1, findCellByType(4), i2))
							.setWants((a1.randomPercent() < 50 ? 2 : 0) | (a1.randomPercent() < 50 ? 8 : 0)
									| (a1.randomPercent() < 50 ? 64 : 0) | (a1.randomPercent() < 50 ? 32 : 0)
									| (a1.randomPercent() < 50 ? 16 : 0));
				}
			}
			Npc[] gs = npcs();
			for (int i2 = 0; i2 < gs.length; i2++) {
				Npc g1;
				if ((g1 = gs[a1.randomInt(0, gs.length - 1)]).isIdle() && g1.isAvailable() && g1.getType() != 0) {
					int i3 = (a1.randomPercent() < 50 ? 2 : 0) | (a1.randomPercent() < 25 ? 8 : 0)
							| (a1.randomPercent() < 50 ? 64 : 0) | (a1.randomPercent() < 25 ? 16 : 0)
							| (a1.randomPercent() < 60 ? 32 : 0);
					if (map != level.homeOf(g1.getId())) {
						i3 &= ~0x12;
					}
					g1.setWants(i3);
				}
			}
		}
		Npc player = this.focusNpc;
		// In auto-play, busyTicks counts up until isOverloaded (over 20000 ms). From then on, an
		// idle player receives the level's idle actions. Outside auto-play the player's idle state
		// is reset every tick.
		if (a1.isAutoPlay()) {
			if (!isOverloaded()) {
				busyTicks += i;
				return;
			}
			if (player.isIdle()) {
				int r = level.getIdleActions();
				if (viewport.getMapId() != 0 && !level.hasFlag(0, 1)) {
					r |= 0x20;
				}
				player.setWants(r);
			}
		} else {
			player.resetIdle();
		}
	}

	// Picks a random actor with flag 2048, stepping through indices with a fixed LCG.
	private Actor findOverlayCell() {
		Actor[] cs = cells();
		int index = canvas.randomInt(0, cs.length - 1);
		for (int i = 0; i < cs.length; i++) {
			Actor c1;
			if ((c1 = cs[index]).hasFlag(2048)) {
				return c1;
			}
			// Indices past the array are skipped by drawing again from the sequence. The loop
			// still makes at most cs.length probes, so some actors may go unchecked.
			while ((index = (index * 1543 + 3571) % 257) >= cs.length) {
			}
		}
		return null;
	}

	/**
	 * Sends the NPC to its own kind-4 cell if it has one, else to the last available kind-7 cell
	 * found. The player with neither falls back to action 0.
	 */
	public final void assignNpc(Npc g1) {
		Actor[] cs = cells();
		Actor c1 = null;
		Actor c2 = null;
		for (int i = 0; i < cs.length; i++) {
			Actor c3;
			if ((c3 = cs[i]).getKind() == 4) {
				if (g1.owns(c3)) {
					c1 = c3;
					break;
				}
			} else if (c3.getKind() == 7 && c3.isAvailable()) {
				c2 = c3;
			}
		}
		if (c1 == null) {
			c1 = c2;
		}
		if (c1 != null) {
			g1.goTo(c1);
			return;
		}
		if (g1.getId() == 0) {
			g1.startAction(0, null);
		}
	}

	/**
	 * Flag 0x20000 limits the event to NPCs whose home is this map. Flag 0x400000 stops at the
	 * first NPC whose onEvent returns true.
	 */
	public final void notifyNpcs(int i, Npc g1, Actor c1) {
		int a1 = viewport.getMapId();
		Npc[] gs = npcs();
		int i1 = level.actionFlags(i);
		if (i == 12) {
			level.setFlag(0, 1);
		}
		for (Npc g3 : gs) {
			int c2;
			if ((c2 = g3.getId()) != 0 && g3 != c1 && g3 != g1 && ((i1 & 0x20000) == 0 || level.homeOf(c2) == a1)
					&& g3.onEvent(i, g1, c1) && (i1 & 0x400000) != 0) {
				return;
			}
		}
	}

	private void runMenuCommand(int i) {
		switch (i) {
		case 63:
			canvas.showOptions(1);
			return;
		case 64:
			canvas.showOptions(3);
			return;
		case 70:
			closeDialog();
			return;
		case 73:
			setPhase(2);
			return;
		case 75:
			setPhase(3);
			return;
		case 77:
			setPhase(4);
			return;
		case 79:
			setPhase(1);
			return;
		case 119:
			flushPending();
			popQueue();
			return;
		case 121:
			flushPending();
			setMode2(8);
			applyMenuItem(1);
			return;
		case 122:
			flushPending();
			setMode2(8);
			applyMenuItem(0);
			return;
		case 123:
			flushPending();
			setMode2(8);
			applyMenuItem(2);
			return;
		case 124:
			flushPending();
			setMode2(8);
			applyMenuItem(3);
			return;
		case 125:
			flushPending();
			setMode2(8);
			applyMenuItem(4);
			return;
		case 126:
			flushPending();
			setMode2(8);
			applyMenuItem(5);
			return;
		case 128:
			flushPending();
			setMode2(8);
			applyMenuItem(6);
			break;
		case 351:
			if (!isHardMode()) {
				flushPending();
				// Outside hard mode the work order targets a random type-4 cell; in hard mode it
				// has no target.
				issueNpcCommand(81, findCellByType(4), 0, 0);
				return;
			}
			flushPending();
			issueNpcCommand(81, null, 0, 0);
			return;
		case 352:
			requestMode(98);
			return;
		case 353:
			canvas.setDestination(0);
			requestMode(97);
			return;
		case 359:
			closeInventory();
			while (queueSize > 0) {
				popQueue();
			}
			issueNpcCommand(78, null, 0, 0);
			return;
		default:
			break;
		}
	}

	/**
	 * Allocates fresh two-entry arrays, so any queued commands are dropped.
	 */
	private void initBuffers() {
		queueSize = 0;
		queueCmds = new int[2];
		queueTargets = new Actor[2];
		queueArgs = new int[2];
		queueArgs2 = new int[2];
	}

	/**
	 * When the player goes idle, entry 1 moves to slot 0 and is issued. If the player changed
	 * action on its own, entry 0 takes the new action unless its flags have 0x40000. An empty
	 * queue takes the current action as entry 0 under the same rule.
	 */
	private void processQueue() {
		Npc player = this.focusNpc;
		int[] g_3 = this.queueCmds;
		Actor[] b_8 = this.queueTargets;
		try {
			if (queueSize > 0) {
				if (player.isIdle()) {
					queueSize--;
					for (int i = 0; i < 1; i++) {
						g_3[0] = g_3[1];
						b_8[0] = b_8[1];
						queueArgs[0] = queueArgs[1];
						queueArgs2[0] = queueArgs2[1];
					}
					b_8[queueSize] = null;
					if (queueSize > 0) {
						issueNpcCommand(g_3[0], b_8[0], queueArgs[0], queueArgs2[0]);
						return;
					}
				} else if (g_3[0] != player.getAction()) {
					int action = player.getAction();
					if ((level.actionFlags(action) & 0x40000) == 0) {
						g_3[0] = action;
						b_8[0] = player.getActionTarget();
					}
					return;
				}
			} else {
				int action = player.getAction();
				if ((level.actionFlags(action) & 0x40000) == 0) {
					g_3[0] = player.getAction();
					b_8[0] = player.getActionTarget();
					queueSize = 1;
				}
			}
			return;
		} catch (Exception e) {
			System.out.println("I m here catch me if u can 1");
			return;
		}
	}

	/**
	 * Issues at once when the player is idle. Otherwise it appends, and a full queue overwrites
	 * entry 1, so the newest order replaces the waiting one.
	 */
	private void queueNpcCommand(int i, Actor c1, int i1, int i2) {
		try {
			resetCooldown();
			if (focusNpc.isIdle()) {
				issueNpcCommand(i, c1, i1, i2);
				return;
			}
			int i3;
			if (queueSize == 2) {
				i3 = 1;
			} else {
				i3 = queueSize++;
			}
			queueCmds[i3] = i;
			queueTargets[i3] = c1;
			queueArgs[i3] = i1;
			queueArgs2[i3] = i2;
			return;
		} catch (Exception e) {
			System.out.println("I m here catch me if u can 2");
			return;
		}
	}

	/**
	 * After the player is given the command, every other NPC is told about its target.
	 */
	public final void issueNpcCommand(int i, Actor c1, int i1, int i2) {
		try {
			Npc player;
			(player = this.focusNpc).command(i, c1, i1, i2);
			Npc[] gs = npcs();
			for (int i3 = 0; i3 < gs.length; i3++) {
				Npc g1;
				if ((g1 = gs[i3]) != player) {
					g1.notice(c1);
				}
			}
			return;
		} catch (Exception e) {
			System.out.println("I m here catch me if u can 3");
			return;
		}
	}

	/**
	 * Drops the last queued entry. Emptying the queue also cancels the action the player is
	 * running.
	 */
	private void popQueue() {
		try {
			resetCooldown();
			if (queueSize > 0) {
				queueSize--;
				queueTargets[queueSize] = null;
				if (queueSize == 0) {
					focusNpc.cancel();
				}
			}
			return;
		} catch (Exception e) {
			System.out.println("I m here catch me if u can 4");
			return;
		}
	}

	/**
	 * Only code 69 is handled. An NPC already present gets message 789, spawning needs a free slot
	 * and canSpawn, and otherwise message 791 is shown.
	 */
	public final void handleSpecial(int i, int i1) {
		if (i == 69) {
			if (findNpcById(i1) != null) {
				showMessage(789, 333, 0);
				return;
			}
			if (findFreeSlot() != -1 && level.canSpawn(i1)) {
				((Npc) spawnActor(1, 500, 800, findCellByType(4).getDirection(), i1)).setWants(32);
				showMessage(790, 333, 0);
				return;
			}
			showMessage(791, 333, 0);
		}
	}

	public final ItemModel getLevel() {
		return level;
	}

	private void clearChain() {
		clearProgress(666);
		clearProgress(665);
	}

	/**
	 * Walks schedule entries i to i1 - 1 and looks for one with bit 2 followed by an entry with
	 * bit 4. At the first such pair the job is skipped, and the message depends on whether a job
	 * remains.
	 */
	public final void refreshRange(int i, int i1) {
		if (!focusNpc.isAsleep() && level.jobOf(0) != -1) {
			for (; i < i1; i++) {
				int flags = level.scheduleFlags(0, i);
				int nextFlags = level.scheduleFlags(0, i + 1);
				if ((flags & 2) != 0 && (nextFlags & 4) != 0) {
					level.skipJob();
					clearChain();
					if (level.jobOf(0) == -1) {
						showMessage(670, 669, 2);
						return;
					}
					showMessage(668, 667, 2);
					return;
				}
			}
		}
	}

	/**
	 * Trains the skill and compares its rank before and after. A rank change unlocks the skill's
	 * achievement, and rank 5 unlocks a second one and shows its own message. Other results show
	 * 784 or 785, but nothing is shown when the rank was already 5.
	 */
	public final void setRow(int i) {
		int h = level.skillRank(i);
		level.trainSkill(i);
		int h1 = level.skillRank(i);
		int i1 = 784;
		if (h != h1) {
			i1 = h1 == 5 ? 786 : 785;
			switch (i) {
			case 0:
				level.unlockAchievement(2);
				if (h1 == 5) {
					level.unlockAchievement(48);
				}
				break;
			case 1:
				level.unlockAchievement(6);
				if (h1 == 5) {
					level.unlockAchievement(49);
				}
				break;
			case 2:
				level.unlockAchievement(3);
				if (h1 == 5) {
					level.unlockAchievement(46);
				}
				break;
			case 3:
				level.unlockAchievement(7);
				if (h1 == 5) {
					level.unlockAchievement(47);
				}
				break;
			default:
				break;
			}
		}
		if (h != h1 && h1 == 5) {
			canvas.formatText(-11, 820, level.skillName(i));
			showMessage(-11, 774, 0);
			return;
		}
		if (h != 5) {
			int f = level.skillName(i);
			showMessage(i1, f, 0);
		}
	}

	public final void resetMenus() {
		lastSelectedItem = 34;
		quantity = 0;
		setMode2(17);
		setStage(0);
	}

	/**
	 * Stage 0 fills the shop list and stage 1 returns to play.
	 */
	private void setStage(int ag) {
		this.inventoryMode = ag;
		switch (ag) {
		case 0:
			setupList(viewport.getShopSize(), 18, 0);
			break;
		case 1:
			setMode2(5);
			break;
		default:
			break;
		}
		refreshButtons();
	}

	/**
	 * Clamps the quantity between -stock (or 0 when the item can't be sold) and the largest
	 * affordable amount that fits. For example, with max 10, stock 4, money 100 and price 30, the
	 * upper bound is min(6, 3, 10) = 3 and the lower bound is -4.
	 */
	private void setIndex(int i) {
		int u1 = viewport.shopItem(getSelected());
		int e = level.getMoney();
		int r = viewport.buyPrice(u1);
		int s1 = viewport.sellPrice(u1);
		int i1;
		if (r <= 0) {
			i1 = 0;
		} else {
			i1 = Math.min(Math.min(viewport.maxStock(u1) - level.stockCount(u1), e / r), viewport.maxStock(u1));
		}
		int i2;
		if (s1 <= 0) {
			i2 = 0;
		} else {
			i2 = -level.stockCount(u1);
		}
		quantity = MathUtil.clamp(i, i2, i1);
		refreshButtons();
	}
}
