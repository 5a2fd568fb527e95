/*
 * Runs the game's single canvas: setup, key input, per-tick update, painting, text and font
 * helpers, menus, and saved data. The private constructor, reached through init, loads sprites,
 * path and page tables, fonts, text buffers and both kinds of saved record. startTimer schedules a
 * TickTask every 25 ms. Key events are queued in keyBuffer as signed flag bits and folded into
 * keyFlags by update, which also carries out screen switches queued by requestScreen, advances the
 * fade and soft-key animations and updates the current Screen. paint draws that screen and then
 * the fade overlay. Text helpers hand out buffers from a 10-entry ring and a 25-entry pool, so any
 * TextBuffer they return is overwritten later.
 */
package unnamed;

import com.ea.sims3.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The implemented interfaces supply shared tables used here, such as SoundTable.SOUNDS in stopAll
 * and ResourceIndex.SIZES when the colour data is read.
 */
public final class GameCanvas extends Canvas implements SoundTable,
		AnimIndexTable, ResourceIndex {

	/**
	 * Kept for its MIDlet application properties, which measureString reads for text id 92, and
	 * for appOf.
	 */
	private MonkeyApp app;

	/**
	 * Set by startTimer and cleared by stopAll and stopPlayback; paint draws the current screen
	 * only while this is true.
	 */
	private boolean timerRunning;

	private Screen currentScreen;

	/**
	 * Set by pauseGame and cleared by resetGame and initMenu; showNotify restarts the timer only
	 * when this is set.
	 */
	private boolean paused;

	/**
	 * Sixty flakes built by the constructor; flake i starts at x = -width + i * (width / 10) and
	 * at a random negative y.
	 */
	public Snowflake[] particles;

	Random random = new Random();

	/**
	 * Created on the first paint, because the canvas size and sprite frame heights are needed to
	 * size it.
	 */
	private Image backBuffer;

	// true when music should restart on the next key press
	public static boolean pendingResume = false;

	/**
	 * Receives raw key codes while menuInputMode is on; setMenuInputMode switches between this and
	 * the flag buffer.
	 */
	private TextInput pageCache = null;

	// true while key presses go to the text input instead of the key flags
	private boolean menuInputMode = false;

	private ResourceLoader loader = null;

	/**
	 * Id of the requested music track; -1 means none, so keyPressed and idleWait skip restarting
	 * it.
	 */
	private int musicId;

	private MusicPlayer player;

	private Random rng;

	public Image snowman;

	public Image sleigh;

	private static GameCanvas instance = null;

	/**
	 * Set by hideNotify and cleared by showNotify; while set, keyPressed stops the player instead
	 * of queuing the key.
	 */
	private boolean hidden = false;

	private Timer timer = null;

	/**
	 * Raised through markSkipFrame and cleared at the end of every paint.
	 */
	private boolean skipFrame = false;

	/**
	 * Counts idleWait calls in which menu music should play but does not; reaching 15 restarts the
	 * track.
	 */
	private static int idleCounter = 0;

	public final Image getBackBuffer() {
		return backBuffer;
	}

	public final TextInput getPageCache() {
		return pageCache;
	}

	/**
	 * When true, key events are passed to the text input instead of being
	 * converted to the normal flag bits.
	 */
	public final void setMenuInputMode(boolean on) {
		this.menuInputMode = on;
	}

	public final ResourceLoader getLoader() {
		return loader;
	}

	public final MusicPlayer getPlayer() {
		return player;
	}

	/**
	 * The current track is stopped only when moving from one real track to a different one.
	 * Example: musicId 2 and p 3 stops track 2 and then plays 3, while musicId -1 and p 3 skips
	 * the stop. With p -1 the loop count is set to 1 and nothing plays. Calling this again with
	 * the same id, as idleWait does, replays that track without stopping it first.
	 */
	public final void setMusic(int p) {
		if (musicId == p || musicId == -1) {
			// Already playing this track, or no music - just start/resume
		} else {
			// Switching tracks - stop the current one first
			player.stopTrack();
		}

		musicId = p;

		if (p == -1) {
			player.setLoop(1);
			return;
		}

		player.setLoop(-1);
		player.play(p);
	}

	public final int getHalfWidth() {
		return getWidth() >> 1;
	}

	public final int getHalfHeight() {
		return getHeight() >> 1;
	}

	/**
	 * Must run before getInstance, which returns null until then; each call replaces the instance.
	 */
	public static void init(MonkeyApp app) {
		instance = new GameCanvas(app);
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	private GameCanvas(MonkeyApp monkeyApp) {
		Gfx.init(monkeyApp);

		app = monkeyApp;

		timerRunning = false;

		keyBuffer = new int[8];

		keyCount = 0;

		final ResourceLoader _loader = new ResourceLoader();
		loader = _loader;

		MusicPlayer _player = new MusicPlayer();
		player = _player;

		// The player starts disabled and is turned on by the menu item with action 82 in
		// handleMenu.
		_player.setEnabled(false);

		_player.initialize();

		_player.setLoader(_loader);

		musicId = -1;

		rng = new Random();

		// Sprites load before loadMapData, and loadMapData fills pageTable, which loadGroup(1)
		// reads further down.
		Sprites.loadImages(_loader);
		Sprites.loadFrames(loader);
		Sprites.loadAnimations(loader);
		loadMapData();

		// WorldState and Inventory are created before the saved data is read, because
		// resetProgress and loadSlotData call into both of them.
		bounds = new WorldState(this);
		items = new Inventory(this);
		slotIndex = 0;
		targetId = -1;

		pageCache = new TextInput(getWidth(), getHeight());
		// Each of the three slot names starts as eight spaces; loadSaveData overwrites them when a
		// valid settings record exists.
		for (int slotIndex = 0; slotIndex < 3; slotIndex++) {
			final TextBuffer slotText = new TextBuffer(8);
			slotText.setLength(8);

			for (int k = 0; k != 8; k++) {
				slotText.setChar(k, ' ');
			}

			saveNames[slotIndex] = slotText;
		}

		// Restore save-slot names and flags from RecordStore ("sim3weset")
		loadSaveData();

		// Must come before setScreen, which fills slotKey and clears slotText.
		initArrays();

		{
			// The scratch buffer exists only while the header and font metadata are read through
			// readResource, and it is released again after the last font.
			scratchBuf = new byte[2600];

			final byte[] hdrRaw = readResource("/hdr");
			final int headerHandle = Gfx.loadHeader(hdrRaw);
			headerId = headerHandle;

			// screenId holds the value restored by loadSaveData, or -1. A negative resolved style
			// falls back to style 0 for the font folder, yet screenId is set back to the raw
			// resolved value after setScreen. Example: if resolveStyle gives -1, the fonts come
			// from style 0 and screenId ends as -1.
			int index = 0 + screenId;
			final int screenTag = Gfx.resolveStyle(index);
			index = screenTag;
			int styleId = screenTag;
			if (screenTag < 0) {
				styleId = 0;
			}

			// Load the font set: 5 images + their .rff metadata.
			Object[] _fonts = new Object[5];
			Image[] comps = new Image[5];
			fonts = _fonts;
			String fontDifferentiator = "/" + Gfx.fontFolder(styleId);

			// If an image fails to load, the exception is swallowed and that entry of comps stays
			// null when its font is created.
			try {
				comps[4] = Image.createImage(fontDifferentiator
						+ "font_sims_white_outline.png");
				System.out.println("fontDifferentiator" + fontDifferentiator);
				comps[0] = Image.createImage(fontDifferentiator
						+ "font_sims_black.png");
				comps[1] = Image.createImage(fontDifferentiator
						+ "font_sims_white_smallcaps.png");
				comps[2] = Image.createImage(fontDifferentiator + "font_the.png");
				comps[3] = Image.createImage(fontDifferentiator + "font_thesmall.png");
			} catch (IOException e) {
			}

			// Each font pairs the image above with its metadata file of the same base name; the
			// metadata reads need the scratch buffer, so they come before it is released.
			byte[] meta = readResource(fontDifferentiator
					+ "font_sims_white_outline.rff");
			_fonts[4] = Gfx.createFont(comps[4], meta);

			meta = readResource(fontDifferentiator + "font_sims_black.rff");
			_fonts[0] = Gfx.createFont(comps[0], meta);

			meta = readResource(fontDifferentiator + "font_sims_white_smallcaps.rff");
			_fonts[1] = Gfx.createFont(comps[1], meta);

			meta = readResource(fontDifferentiator + "font_the.rff");
			_fonts[2] = Gfx.createFont(comps[2], meta);

			meta = readResource(fontDifferentiator + "font_thesmall.rff");
			_fonts[3] = Gfx.createFont(comps[3], meta);

			scratchBuf = null;

			pauseAndGc();

			setScreen(styleId);

			screenId = index;

			// The text input uses the black font in all 5 slots.
			final Object[] inputFonts = new Object[5];
			for (int i = 0; i != 5; i++) {
				inputFonts[i] = _fonts[0];
			}

			pageCache.setFonts(inputFonts);

			// Resource 25 is read with one read call into an array sized from its entry in
			// ResourceIndex.SIZES, then handed to the text input.
			try {
				final InputStream in = loader.openResource(25);
				final byte[] colorData = new byte[ResourceIndex.SIZES[25]];
				in.read(colorData);
				in.close();
				pageCache.setData(colorData);
				pauseAndGc();
			} catch (IOException e) {
			}

			// Ten buffers for textAt; the null check keeps any ring that already exists.
			if (ring == null) {
				ring = new TextBuffer[10];

				for (int i = 0; i < 10; i++) {
					ring[i] = new TextBuffer();
				}
			}

			// Twenty-five buffers, each created with capacity 100, for nextText and the append
			// helpers.
			textPool = new TextBuffer[25];

			for (int i = 0; i < 25; i++) {
				textPool[i] = new TextBuffer(100);
			}

			// Loads every sprite whose pageTable mask has bit 0 set, then clears progress before
			// the current slot's saved data is read.
			loadGroup(1);
			resetProgress();

			loadSlotData();
		}

		// If either image fails, the stack trace is printed and the field stays null.
		try {
			this.snowman = Image.createImage("/snow_man.png");
			this.sleigh = Image.createImage("/reindeersleigh.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Inisialisasi Flake
		Random random = new Random();
		particles = new Snowflake[60];
		// Memulai salju dari atas layar (negatif y) agar terlihat turun dari
		// awal
		for (int i = 0; i < particles.length; i++) {
			// y diberi nilai negatif acak agar munculnya bertahap dari atas
			particles[i] = new Snowflake(this, -getWidth() + i * (getWidth() / 10),
					-random.nextInt(getHeight()));
		}

	}

	/**
	 * Row height is (height - 37) / 13; for example, a height of 320 gives 21. After the five
	 * option items are added, menuA receives a copy sized count + 5 = 10. The working list then
	 * also gets items 3 and 88 and becomes menuMain, so menuMain has seven items and menuA five.
	 * The menu screen is requested with room 5 when a screen id was restored, else room 4.
	 */
	public final synchronized void initMenu() {
		rowHeight = (short) ((getHeight() - 15 - 22) / 13);

		// Menu A
		final short[] menuA = new short[12];
		initListRows(menuA, 63, rowHeight);
		addItem(menuA, 82);
		addItem(menuA, 84);
		addItem(menuA, 85);
		addItem(menuA, 86);
		addItem(menuA, 987);

		this.menuA = new short[menuA[0] + 5];
		copyList(this.menuA, menuA);

		addItem(menuA, 3);
		addItem(menuA, 88);
		menuMain = menuA;

		// Menu B
		final short[] menuB = new short[11];
		initListRows(menuB, 64, rowHeight);
		addItem(menuB, 65);
		addItem(menuB, 93);
		this.menuB = menuB;

		final int screenMode;

		menuId = -1;

		screenMode = (screenId != -1) ? 5 : 4;

		requestScreen(1, screenMode);

		pageCache.setSize(getWidth(), getHeight());

		paused = false;
	}

	/**
	 * Leaves the current screen, writes the settings record and then releases one sound for each
	 * entry of SoundTable.SOUNDS.
	 */
	public final void stopAll() {
		timerRunning = false;

		if (currentScreen != null) {
			currentScreen.leave();
		}

		saveGame();

		pauseAndGc();

		for (int i = 0; i < SoundTable.SOUNDS.length; i++) {
			player.releaseSound();
		}
	}

	/**
	 * Only a pause by pauseGame leads to a key reset and a new timer; otherwise the visibility
	 * flag is simply cleared.
	 */
	public final void showNotify() {
		if (paused) {
			resetGame();

			startTimer();
		}

		hidden = false;
	}

	public final void hideNotify() {
		hidden = true;

		pauseGame();
	}

	// Soft-key button animations
	private Animation fadeIn;

	private Animation fadeOut;

	/**
	 * Any existing timer is cancelled first, so only one TickTask is scheduled, running every 25
	 * ms with no initial delay.
	 */
	public final void startTimer() {
		timerRunning = true;

		if (timer != null) {
			timer.cancel();
			timer = null;
			pauseAndGc();
		}

		timer = new Timer();

		timer.schedule(new TickTask(this), 0L, 25L);
	}

	/**
	 * Eight slots: a positive entry is a press flag and a negative one a release. keyPressed and
	 * keyReleased fill it, and update empties it; events beyond eight between updates are dropped.
	 */
	private int[] keyBuffer;

	private int keyCount;

	private int keyFlags;

	/**
	 * Holds the flag of the soft key currently held (focusKey or otherKey), 4 after the 524288
	 * key, or 0.
	 */
	private int dialogMode;

	/**
	 * Soft-key flags set through setKeyFocus; paintOverlayAt draws otherKey's label on the left
	 * and focusKey's on the right.
	 */
	private int focusKey;

	private int otherKey;

	private int _nextScreen;

	private int _nextRoom;

	/**
	 * Milliseconds since each soft-key label changed, growing to at most about 400; fadeCurve
	 * turns them into the slide-in offset (timerA for the left label, timerB for the right).
	 */
	private long timerA;

	private long timerB;

	/**
	 * Chooses which side's press animation runs and which key is delivered when it ends: true
	 * means focusKey.
	 */
	private boolean fadeToF;

	public final void update(final int delta) {
		final int[] keyBuf;
		int k;
		int keyFlag;
		int currentPress;
		int elapsed;
		final int newFlags;

		// Releases are applied before presses, so a key pressed and released within one tick is
		// still seen. Example: buffer [+4, -4] clears bit 4, sets it again and passes keyFlags 4
		// to handleInput. The third pass gathers the released flags (4) into newFlags and zeroes
		// the buffer, and clearKeys(newFlags) at the end removes bit 4 after this update.
		keyBuf = keyBuffer;

		// Releases first, then presses, from the buffered key events
		for (k = keyCount - 1; k >= 0; k--) {
			if (keyBuf[k] < 0) {
				keyFlag = -keyBuf[k];

				keyFlags &= ~keyFlag;

				// Releasing any of the three top flag bits ends the held soft-key state.
				if (keyFlag == 131072 || keyFlag == 262144
						|| keyFlag == 524288) {
					dialogMode = 0;
				}
			}
		}

		for (k = keyCount - 1; k >= 0; k--) {
			if (keyBuf[k] > 0) {
				keyFlags |= keyBuf[k];

				// Pressing 524288 requests dialogMode 4; the other two keys take whatever flag the
				// current menu assigned to focusKey or otherKey.
				if (keyBuf[k] == 524288) {
					dialogMode = 4;
				} else if (keyBuf[k] == 262144) {
					dialogMode = focusKey;
				} else if (keyBuf[k] == 131072) {
					dialogMode = otherKey;
				}
			}
		}

		currentPress = 0;

		for (int bit = 1; bit <= 18; bit++) {
			for (k = 0; k < keyCount; k++) {
				if (keyBuf[k] < 0) {
					currentPress |= -keyBuf[k];
				} else if (currentPress == 1 << bit && keyBuf[k] > 0) {
					currentPress &= ~keyBuf[k];
				}

				keyBuf[k] = 0;
			}
		}

		keyCount = 0;

		newFlags = currentPress;

		// Capping the step at 100 ms keeps a long stall from jumping fades and animations ahead.
		elapsed = delta;
		if (elapsed > 100) {
			elapsed = 100;
		}

		// Screen switches happen here, inside the tick, never directly in requestScreen. If a
		// MapScreen is current and screen 2 is requested, that same object is kept and only enter
		// is called with the new room. Otherwise the old screen is dropped, memory is collected,
		// and a new MenuScreen or MapScreen is built.
		if (_nextScreen != -1) {
			final int newScreen = _nextScreen;
			final int newRoom = _nextRoom;

			final boolean keepRoom = getMapScreen() != null && newScreen == 2;

			// Forces tickBonus to pick a new scrolling text on the new screen.
			bonusId = -1;

			// Outgoing screen
			if (currentScreen != null) {
				currentScreen.leave();
			}

			setFadeOff();

			if (!keepRoom) {
				currentScreen = null;
			}

			pauseAndGc();

			if (!keepRoom) {
				switch (newScreen) {
				case 1:
					currentScreen = new MenuScreen(this);
					break;
				case 2:
					currentScreen = new MapScreen(this);
					break;
				default:
					break;
				}
			}

			currentScreen.enter(newRoom);

			// Clears keys held across the switch so they do not reach the new screen.
			keyFlags = 0;
			clearFlags();

			repaint();

			_nextScreen = -1;
			_nextRoom = -1;
		}

		if (currentScreen != null) {
			if (flashing) {
				// Each update moves the level by fadeDir * fadeSpeed * (elapsed / 8), clamped to
				// 0..16777215. Example: fadeSpeed 100000 and 40 ms give 5 steps, so 500000 per
				// update. paint uses the level as the overlay colour and detects when the limit is
				// reached.
				fadeLevel += fadeDir * fadeSpeed * (elapsed >> 3);

				if (fadeDir > 0 && fadeLevel >= 16777215) {
					fadeLevel = 16777215;

				} else if (fadeDir < 0 && fadeLevel <= 0) {
					fadeLevel = 0;

				}
			}

			if (currentScreen != null) {
				int simFlags;

				simFlags = 0;

				// The 524288 key is passed to the screen as flag 4 once, and only when neither
				// soft key is itself 4.
				if (dialogMode == 4 && focusKey != 4 && otherKey != 4) {
					simFlags = 4;

					dialogMode = 0;
				}

				currentScreen.handleInput(keyFlags, simFlags);

				// Soft-key press starts the button animation
				final int n = dialogMode;

				// A soft-key press does not reach the screen at once; it starts the button
				// animation, and the key is delivered when the animation ends. No animation starts
				// during a fade or while one is already running.
				if (!isPlaying() && n != 0 && !fadeIn.isRunning()) {
					if (n == otherKey) {
						clearFlags();
						fadeToF = false;

						fadeIn.start(165, 16);
						fadeIn.mode = 1;

						fadeOut.start(167, 16);
						fadeOut.mode = 1;

					} else if (n == focusKey) {
						clearFlags();
						fadeToF = true;

						fadeIn.start(165, 16);
						fadeIn.mode = 1;

						fadeOut.start(167, 16);
						fadeOut.mode = 1;
					}
				}

				// During a fade both label timers stay at zero, so the labels slide in again once
				// the fade is over.
				if (isPlaying()) {
					timerA = 0L;
					timerB = 0L;

				} else {
					if (timerA < 400L) {
						timerA += elapsed;
					}

					if (timerB < 400L) {
						timerB += elapsed;
					}
				}

				// The button animations are created on the first update that has a current screen.
				if (fadeIn == null) {
					fadeIn = new Animation();
					fadeOut = new Animation();
				}

				if (fadeIn.isRunning()) {
					fadeIn.update(elapsed);

					fadeOut.update(elapsed);

					// When the animation ends the soft key is delivered
					if (!fadeIn.isRunning()) {
						final int arg;

						if (fadeToF) {
							arg = focusKey;
						} else {
							arg = otherKey;
						}

						if (currentScreen != null) {
							currentScreen.handleInput(0, arg);
						}
					}
				}

				currentScreen.update(elapsed);
			}
		}

		this.clearKeys(newFlags);
	}

	public final void stopPlayback() {
		player.stop();
		timerRunning = false;
	}

	/**
	 * Stops music and sets pendingResume, so the next key press restarts the track through
	 * keyPressed.
	 */
	public final void pauseGame() {
		clearFlags();

		keyFlags = 0;

		if (this.currentScreen != null) {
			this.currentScreen.pause();
		}

		this.player.stop();

		pendingResume = true;
		paused = true;
	}

	public final void resetGame() {
		clearFlags();

		keyFlags = 0;

		this.keyCount = 0;

		paused = false;
	}

	public final boolean isPaused() {
		return this.paused;
	}

	/**
	 * Called from paint when no resume is pending. On the first player interruption only, it
	 * pauses for 200 ms, calls hideNotify, waits 800 ms and calls showNotify; that pauses the game
	 * and then restarts the timer. On the menu screen, with music enabled but not playing, 15
	 * consecutive calls restart the track. Any other state resets the count.
	 */
	public final void idleWait() {
		if (MusicPlayer.interrupted) {
			player.stop();

			MusicPlayer.interrupted = false;
			if (++MusicPlayer.interruptCount <= 1) {
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
				hideNotify();
				try {
					Thread.sleep(800L);
				} catch (Exception e) {
				}
				showNotify();
			}
		}
		try {
			Thread.sleep(10L);
		} catch (Exception e) {
		}

		if (this.player != null && !this.player.isPlaying()
				&& this.player.isEnabled() && getMenuScreen() != null) {
			if (++idleCounter >= 15) {
				idleCounter = 0;
				setMusic(musicId);
				try {
					Thread.sleep(100L);
					return;
				} catch (Exception e) {
					return;
				}
			}
		} else {
			idleCounter = 0;
		}
	}

	/**
	 * While a resume is pending, playing menu music is stopped until a key is pressed. The back
	 * buffer height leaves 40 px plus the heights of frames 124 and 123. The screen is drawn only
	 * while the timer runs, and the fade overlay goes on top. The fade is marked finished here
	 * once the level reaches its limit, which makes isPlaying false.
	 */
	public final synchronized void paint(Graphics g) {
		int barsHeight;

		if (player != null && player.isPlaying() && player.isEnabled()
				&& getMenuScreen() != null && pendingResume) {
			player.stop();
		}

		if (!pendingResume) {
			idleWait();
		}

		if (backBuffer == null) {
			barsHeight = Sprites.frameHeight(124, 0)
					+ Sprites.frameHeight(123, 0);

			backBuffer = Image.createImage(this.getWidth(),
					this.getHeight() - 15 - 25 - barsHeight);

			pageCache.setSize(getWidth(), this.getHeight());
		}

		final Graphics graphics = g;

		Gfx.setGraphics(g);

		if (this.currentScreen != null && this.timerRunning) {
			this.currentScreen.paint(graphics);

		}

		if (isPlaying()) {
			final GameCanvas s1 = this;

			s1.weather.setSize(s1.getWidth(), s1.getHeight());

			s1.weather.color = s1.fadeLevel;
			s1.weather.paint(graphics);

			if (fadeDir > 0 && fadeLevel >= 16777215
					|| fadeDir < 0 && fadeLevel <= 0) {
				fadeOutDone = true;
			}
		}

		skipFrame = false;
	}

	// Maps a device key code to its key flag bit
	private int keyToFlag(int keyCode) {
		switch (keyCode) {
		case -8:
			return 524288;
		case -7:
			return 262144;
		case -6:
			return 131072;
		case 35:
			return 1024;
		case 42:
			return 2048;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			switch (getGameAction(keyCode)) {
			case 1:
				return 8192;
			case 2:
				return 32768;
			case 5:
				return 65536;
			case 6:
				return 16384;
			case 8:
				return 4096;
			default:
				return 0;
			}
		}
	}

	/**
	 * Code -10 is ignored. Code -11, or any key while hidden, stops the player instead of being
	 * queued. The first accepted key after a pause restarts the music. In menu input mode the raw
	 * code goes to the text input and is not queued.
	 */
	public final void keyPressed(int keyCode) {
		if (keyCode == -10) {
			return;
		}
		if (keyCode != -11 && !hidden) {
			if (keyCode == -10) {
				return;
			}
			if (pendingResume && keyCode != -10) {
				if (musicId != -1) {
					setMusic(musicId);
				}
				pendingResume = false;
			}
			if (menuInputMode) {
				pageCache.keyPressed(keyCode);
				return;
			}
			final int flag;
			if ((flag = keyToFlag(keyCode)) != 0 && keyCount < keyBuffer.length) {
				keyBuffer[keyCount++] = flag;
			}
			return;
		}
		if (keyCode != -10) {
			player.stop();
		}
	}

	/**
	 * A repeat counts as a new press, so holding a key queues its flag again on each repeat.
	 */
	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Releases are queued as negative flags even in menu input mode or while hidden.
	 */
	public final void keyReleased(int keyCode) {
		if (keyCode == -10) {
			return;
		}
		final int flag;
		if ((flag = keyToFlag(keyCode)) != 0 && keyCount < keyBuffer.length) {
			keyBuffer[keyCount++] = -flag;
		}
	}

	public final void clearKeys(int keys) {
		keyFlags &= ~keys;
	}

	public final void resetKeys() {
		keyFlags = 0;
	}

	/**
	 * Drops the held soft-key state and the 524288 key bit.
	 */
	public final void clearFlags() {
		dialogMode = 0;
		clearKeys(524288);

	}

	/**
	 * Only the side whose key changes restarts its slide-in: a new leftKey resets timerB, which
	 * times the right-hand label, and a new rightKey resets timerA, which times the left-hand one.
	 */
	public final void setKeyFocus(int leftKey, int rightKey) {
		if (leftKey != focusKey) {
			focusKey = leftKey;
			timerB = 0L;
		}

		if (rightKey != otherKey) {
			otherKey = rightKey;
			timerA = 0L;
		}
	}

	public final int getFocusKey() {
		return focusKey;
	}

	// Text id of the soft-key label for a key flag; -1 for none
	private static final int flagToKeyCode(int Key) {
		if (Key == 0) {
			return -1;
		}

		if (Key == 1) {
			return 48;
		}

		if (Key == 2) {
			return 39;
		}

		if (Key == 4) {
			return 40;
		}

		if (Key == 8) {
			return 41;
		}

		if (Key == 16) {
			return 42;
		}

		if (Key == 32) {
			return 43;
		}

		if (Key == 64) {
			return 44;
		}

		if (Key == 128) {
			return 52;
		}

		if (Key == 256) {
			return 46;
		}

		if (Key == 512) {
			return 47;
		}

		if (Key == 1024) {
			return 38;
		}

		if (Key == 2048) {
			return 49;
		}

		if (Key == 4096) {
			return 50;
		}

		if (Key == 8192) {
			return 51;
		}

		if (Key == 16384) {
			return 1;
		}

		if (Key == 32768) {
			return 2;
		}

		return -1;
	}

	// ── Text & font rendering ───────────────────────────────────

	public final int getHeaderId() {
		return this.headerId;
	}

	/**
	 * Changes the graphics style and empties every cache keyed by text id, so drawSlotText,
	 * measureString and the bar text resolve their strings again in the new style.
	 */
	public final void setScreen(int screen) {
		screenId = screen;

		Gfx.setStyle(screen);
		Gfx.resetCache(2);
		Gfx.resetCache(1);

		// Flush cached strings
		fillShorts(slotKey, -1);
		clearArray(slotText, null);
		curString = null;
		fillInts(barCode, -1);
		clearArray(barText, null);
	}

	// Reads a resource into the 2600-byte scratch buffer; null if missing
	private byte[] readResource(final String path) {
		InputStream is;
		int bytesRead;
		int bufRem;
		byte[] result = null;

		try {
			is = this.getClass().getResourceAsStream(path);

			if (is != null) {
				bytesRead = is.read(scratchBuf);
				int total = 0;
				bufRem = 2600;

				while (bytesRead > 0) {

					total += bytesRead;
					bufRem -= bytesRead;

					bytesRead = is.read(scratchBuf, total, bufRem);

				}

				result = new byte[total];

				System.arraycopy(scratchBuf, 0, result, 0, total);

				is.close();
			}
		} catch (final IOException e) {

		}
		return result;
	}

	private int screenId = -1;

	private static byte[] scratchBuf;

	/**
	 * Text id -1 draws nothing; other ids resolve through textAt into a ring buffer.
	 */
	public final void drawText(final int textKey, final int fontIndex,
			final int x, int y, final int anchor) {

		if (textKey != -1) {
			final TextBuffer varResult = textAt(textKey);

			Gfx.setFont(fonts[fontIndex]);

			drawStr(varResult, fontIndex, x, y, anchor);
		}
	}

	public final void drawStr(final TextBuffer text, final int fontIndex,
			final int x, int y, final int anchor) {
		if (text == null) {
			return;
		}

		Gfx.setFont(fonts[fontIndex]);

		// Strip VCENTER (0x02) and substitute baseline offset
		final int anchor0;
		// Graphics.VCENTER is not passed to the font renderer; instead y moves up by half of
		// (height - ascent). Example: height 14 and ascent 10 move y up by 2.
		if ((anchor & 2) != 0) {
			anchor0 = anchor & ~2;
			final int h = Gfx.fontHeight();
			final int m = Gfx.fontAscent();
			y = y - (h - m >> 1);
		} else {
			anchor0 = anchor;
		}

		Gfx.drawText(text, x, y, anchor0);
	}

	/**
	 * The width, height and ascent getters and both measuring methods always use font 0, whatever
	 * fontIndex is passed.
	 */
	public final int getFontWidth() {

		Gfx.setFont(fonts[0]);

		return Gfx.fontWidth();
	}

	public final int getFontHeight() {
		Gfx.setFont(fonts[0]);

		return Gfx.fontHeight();
	}

	// The ring buffer holds transient strings
	private int ringIndex;

	private TextBuffer[] ring;

	private static final TextBuffer[] tmpArgs = new TextBuffer[3];

	/**
	 * Ids -12 to -3 read regs[0] to regs[9]. Every other id fills the next ring buffer, which is
	 * overwritten ten calls later, so callers that keep the text copy it, as measureString and
	 * drawSlotText do. Ids up to 3 are looked up in the current table, and larger ids are loaded
	 * by id.
	 */
	public final TextBuffer textAt(int textId) {
		TextBuffer txt;

		final int x;

		x = textId;

		if (x < -2) {
			return regs[x - -12];
		}

		// Ring buffer: cycle through 10 pre-allocated text buffers
		txt = ring[this.ringIndex];

		this.ringIndex = (this.ringIndex + 1) % 10;

		if (x <= 3) {
			return Gfx.lookupText(Gfx.currentTable(), x, txt);
		}

		return Gfx.loadText(x, txt);
	}

	public final int textWidthOf(int textId, final int fontIndex) {

		Gfx.setFont(fonts[0]);

		return Gfx.textWidth(textAt(textId));
	}

	public final int measureText(final TextBuffer text, final int fontIndex) {

		Gfx.setFont(fonts[0]);

		return Gfx.textWidth(text);
	}

	public final int getFontAscent() {
		Gfx.setFont(fonts[0]);

		return Gfx.fontAscent();
	}

	/**
	 * slot is a negative register id from -12 to -3, so textAt(slot) later returns this
	 * concatenation.
	 */
	public final void setRegText(final int slot, final int fromId,
			final int toId) {
		final TextBuffer from = textAt(fromId);

		regs[slot - -12] = from.concat(textAt(toId));
	}

	/**
	 * Formats text 436 with the suffixId and dstId texts as its two arguments and always stores
	 * the result in regs[0], which is text id -12.
	 */
	public final void setRegJoin(final int srcId, final int prefixId,
			final int suffixId, final int dstId) {
		final TextBuffer src;

		src = textAt(436);
		final TextBuffer[] TMP_ARGS = tmpArgs;
		TMP_ARGS[0] = textAt(suffixId);
		TMP_ARGS[1] = textAt(dstId);

		regs[0] = src.format(TMP_ARGS);
	}

	// ── Register slot helpers ────────────────────────────────────────────────

	public final void setRegTextBuf(final int slot, final int textId,
			final TextBuffer appendBuf) {
		final TextBuffer base = textAt(textId);

		regs[slot - -12] = base.concat(appendBuf);
	}

	public final void setRegJoinBuf(final int slot, final int textId,
			final TextBuffer first, final TextBuffer second) {
		final TextBuffer result;
		final TextBuffer base = textAt(textId);

		final TextBuffer[] SB = tmpArgs;
		SB[0] = first;
		SB[1] = second;

		result = base.format(SB);

		regs[slot - -12] = result;
	}

	// ── textPool ─────────────────────────────────────────────────────────

	private TextBuffer[] regs = new TextBuffer[10];

	/**
	 * Stores the buffer itself in the register, readable later through textAt with the same
	 * negative id.
	 */
	public final void setReg(final int slot, final TextBuffer source) {
		regs[slot - -12] = source;
	}

	private TextBuffer curText;

	private int poolIndex;

	private TextBuffer[] textPool;

	/**
	 * Returns the next of the 25 pool buffers, emptied, and makes it the target of the append
	 * helpers; it is reused 25 calls later.
	 */
	public final TextBuffer nextText() {
		poolIndex++;

		if (poolIndex >= 25) {
			poolIndex = 0;

		}

		curText = textPool[poolIndex];

		curText.setLength(0);

		return curText;
	}

	public final void setCurText(final TextBuffer replacement) {
		curText = replacement;
	}

	public final void appendTextId(final int textId) {
		curText.append(textAt(textId));
	}

	public final void appendText(final TextBuffer text) {
		curText.append(text);
	}

	/**
	 * Writes digits from the 10^9 place downward and skips leading zeros. Example: -305 writes
	 * '-', then skips down to the hundreds digit 3, keeps the 0 once started, and ends with 5,
	 * giving "-305".
	 */
	public final void appendNumber(int n) {
		final TextBuffer buf;
		int len;

		buf = curText;

		len = buf.length();

		if (n == 0) {
			buf.setLength(len + 1);
			buf.setChar(len, '0');
			return;
		}

		if (n < 0) {
			buf.setLength(len + 1);
			buf.setChar(len++, '-');
			n = -n;
		}

		boolean started = false;

		for (int place = 1000000000; place > 0; place /= 10) {
			final int digit = n / place;

			if (digit != 0 || started) {
				started = true;

				buf.setLength(len + 1);

				buf.setChar(len++, (char) (digit + 48));
			}

			n -= digit * place;
		}
	}

	// Appends |n| with group separators (text 34) inside text 33
	public final void appendSignedNumber(final int n) {
		final int savedIndex = poolIndex;
		final TextBuffer savedBuf = curText;
		final TextBuffer digits = nextText();
		int abs = Math.abs(n);
		final TextBuffer buf = curText;
		int len = buf.length();

		if (abs == 0) {
			buf.setLength(len + 1);
			buf.setChar(len, '0');
		} else {
			if (abs < 0) {
				buf.setLength(len + 1);
				buf.setChar(len++, '-');
				abs = -abs;
			}

			boolean started = false;

			for (int place = 1000000000; place > 0; place /= 10) {
				final int digit = abs / place;

				if (digit != 0 || started) {
					started = true;
					buf.setLength(len + 1);
					buf.setChar(len++, (char) (digit + 48));

					if (place == 1000000000 || place == 1000000 || place == 1000) {
						buf.append(textAt(34));
						len = buf.length();
					}
				}

				abs -= digit * place;
			}
		}

		final TextBuffer formatted = textAt(33).concat(digits);

		if (n < 0) {
			savedBuf.appendString("-");
		}

		savedBuf.append(formatted);

		curText = savedBuf;

		poolIndex = savedIndex;
	}

	/**
	 * Writes minutes then seconds as "mm:ss", with the tens digit of the minutes chosen by
	 * comparison, so it covers 0 to 29 minutes. Example: 754 s gives m = 12 and rem = 34, so
	 * "12:34".
	 */
	public final void appendTime(final int secs) {
		final TextBuffer buf;
		int len;
		int m;
		final int rem;
		final int s;
		int ch;

		m = secs / 60;

		rem = secs - m * 60;

		buf = curText;

		len = buf.length();

		ch = 48;

		if (m >= 20) {
			ch = 50;
			m -= 20;
		} else if (m >= 10) {
			ch = 49;
			m -= 10;
		}

		buf.setLength(len + 1);

		buf.setChar(len++, (char) ch);

		buf.setLength(len + 1);

		buf.setChar(len++, (char) (m + 48));

		buf.setLength(len + 1);

		buf.setChar(len++, ':');

		s = rem / 10;

		buf.setLength(len + 2);

		buf.setChar(len++, (char) (s + 48));

		buf.setChar(len, (char) (48 + (rem - s * 10)));
	}

	/**
	 * glyphBuf and each sheetTable row hold wrap data with the line count at index 0; both counts
	 * start at zero.
	 */
	private void initArrays() {
		final short[] stringBuffer = new short[255];
		glyphBuf = stringBuffer;
		stringBuffer[0] = 0;

		final short[][] sheetTable = new short[10][10];
		this.sheetTable = sheetTable;
		for (int i = 0; i < 10; i++) {
			sheetTable[i][0] = 0;
		}

		this.slotText = new TextBuffer[10];

		this.slotKey = new short[10];

	}

	private Object[] fonts;

	private int headerId;

	private short[] glyphBuf;

	private TextBuffer curString;

	// Wraps a text into glyphBuf; returns the line count
	public final int measureString(final int textId, final int fontIndex) {
		Gfx.setFont(fonts[0]);

		if (textId == -1) {
			return 0;
		}

		curString = textAt(textId).copy();

		if (textId == 92) {
			final String stringcomp = ((MIDlet) app)
					.getAppProperty("MIDlet-Version");

			curString = curString.concatString(stringcomp);
		}

		Gfx.wrapText(curString, glyphBuf, fontIndex, (short) 124);

		return glyphBuf[0];
	}

	public final int getStringLength() {
		return glyphBuf[0];
	}

	public final void drawString(int x, int y) {
		Gfx.setFont(fonts[0]);

		// Draws every wrapped line, starting at entry 1 of glyphBuf.
		Gfx.drawWrapped(curString, glyphBuf, 1, glyphBuf[0], x,
			y, 3);
	}

	/**
	 * from is a zero-based line index; draws at most len lines and never past the last one.
	 * Example: 7 lines, from 5 and len 4 draw 2 lines.
	 */
	public final void drawStringPart(final int x, int y, final int from,
			final int len) {
		final int draw;

		Gfx.setFont(fonts[0]);

		draw = Math.min(glyphBuf[0] - from, len);

		Gfx.drawWrapped(curString, glyphBuf, from + 1, draw, x, y, 20);
	}

	// ── Slot text rendering ──────────────────────────────────────────────────
	// slot: cache slot (0–9); stringId: text to render, -1 = none;
	// wrapWidth: width the text is wrapped to

	private short[][] sheetTable;

	private TextBuffer[] slotText;

	private short[] slotKey;

	/**
	 * Each of the ten slots keeps its own copied text and wrap table and wraps again only when a
	 * different text id arrives, so an unchanged id costs only the draw. Id -1 sets the slot's
	 * line count to zero, so nothing is drawn.
	 */
	public final void drawSlotText(final int slot, final int stringId,
			final int reserved, final int wrapWidth, int x,
			int y, int anchor) {
		if (stringId != slotKey[slot]) {
			Gfx.setFont(fonts[0]);

			slotKey[slot] = (short) stringId;

			if (stringId != -1) {
				slotText[slot] = textAt(stringId).copy();

				Gfx.wrapText(slotText[slot], sheetTable[slot], wrapWidth, (short) 124);
			} else {
				sheetTable[slot][0] = 0;
			}

			slotKey[slot] = (short) stringId;
		}

		Gfx.setFont(fonts[0]);

		Gfx.drawWrapped(slotText[slot], sheetTable[slot], 1,
				sheetTable[slot][0], x, y, anchor);
	}

	public final void drawTextAt(final Graphics g, final int textId, final int x, final int y,
			final int a2) {
		drawFittedText(g, textAt(textId), 0, x, y, a2, 17);
	}

	/**
	 * A text that fits is centred in the box with HCENTER|TOP. Otherwise it is drawn left-aligned,
	 * clipped to the box width minus the width of text 29, and text 29 is drawn TOP|RIGHT at the
	 * box's right edge. Example: a box of 100 and a text-29 width of 12 leave 88 px visible. The
	 * caller's clip is restored in between.
	 */
	public final void drawFittedText(final Graphics g, final TextBuffer str, final int fontIndex,
			final int x, int y, final int maxWidth, final int anchor) {
		if (measureText(str, 0) <= maxWidth) {

			// Text fits inside the box; centre normally.
			drawStr(str, 0, x + (maxWidth >> 1), y, 17);

			return;
		}

		// Text overflows; clip it and draw text 29 at the right edge
		final int clipX, clipY;
		final int clipW, clipH;

		clipX = g.getClipX();
		clipY = g.getClipY();

		clipW = g.getClipWidth();
		clipH = g.getClipHeight();

		g.setClip(x, clipY, maxWidth - textWidthOf(29, 0), clipH);

		drawStr(str, 0, x, y, 20);

		g.setClip(clipX, clipY, clipW, clipH);

		drawText(29, 0, x + maxWidth, y, 24);
	}

	// ── Scrolling bar text ────────────────────────────────────────────

	private int[] barCode = new int[2];

	private TextBuffer[] barText = new TextBuffer[2];

	private int[] barWidth = new int[2];

	private int[] barTime = new int[2];

	public final void resetBars() {
		for (int i = 0; i < 2; i++) {
			barCode[i] = -1;
			barText[i] = null;
		}
	}

	// Scroll offset in pixels; starts after 1500 ms at 20 px per 1024 ms
	private int[] barScroll = new int[2];

	private FadeOverlay weather = new FadeOverlay();

	/**
	 * Only columns with a text advance. Example: barWidth 80 gives span 100; at barTime 6620 the
	 * scroll is (5120 * 20) >> 10 = 100, so it wraps to 0 and barTime drops by 100 * 1024 / 20 =
	 * 5120, back to 1500.
	 */
	public final void advanceBars(final int dt) {
		for (int i = 0; i < 2; i++) {
			if (barCode[i] != -1 || barText[i] != null) {
				barTime[i] += dt;

				if (barTime[i] > 1500) {
					final long scrolled = barTime[i] - 1500;

					barScroll[i] = (int) (scrolled * 20L >> 10);

					final int span = barWidth[i] + 20;

					if (barScroll[i] >= span) {
						barScroll[i] -= span;
						barTime[i] -= (span << 10) / 20;
					}
				}
			}
		}
	}

	/**
	 * The column's scroll restarts when the text id or its measured width changes. A text that
	 * fits is centred; a wider one is drawn twice, 20 px apart, inside a clip of clipW, so the
	 * loop has no gap.
	 */
	public final void drawBarCode(final int column, final Graphics g, final int textId, final int reserved,
			int x, int y, final int clipW, final int areaW) {
		if (barCode[column] != textId ||
				barWidth[column] != this.textWidthOf(textId, 0)) {
			if (column < 2) {
				barTime[column] = 0;

				barCode[column] = textId;

				barText[column] = null;

				if (textId != -1) {

					barWidth[column] = textWidthOf(textId, 0);

					barScroll[column] = 0;

				}
			}
		}

		if (barWidth[column] <= clipW) {
			drawText(textId, 0, x + (clipW >> 1), y, 17);

			return;
		}

		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW2 = g.getClipWidth();
		final int clipH = g.getClipHeight();

		g.setClip(x, clipY, clipW, clipH);

		drawText(textId, 0, x - barScroll[column], y, 20);

		drawText(textId, 0, x - barScroll[column] + barWidth[column] + 20, y, 20);

		g.setClip(clipX, clipY, clipW2, clipH);
	}

	private boolean flashing;

	private boolean fadeOutDone;

	private int fadeLevel;

	private int fadeDir;

	private int fadeSpeed;

	/**
	 * Always uses cache column 1 whatever columnIndex says, and compares the buffer by reference.
	 * A reused buffer with the same width therefore keeps scrolling from where it was.
	 */
	public final void drawBarText(final int columnIndex, final Graphics g, final TextBuffer textToDraw,
			final int reserved, final int xPos, final int yPos,
			final int boxWidth, final int areaWidth) {
		final int column;

		column = 1;

		if (barText[column] != textToDraw ||
				barWidth[column] != measureText(textToDraw, 0)) {
			barTime[column] = 0;

			barCode[column] = -1;

			barText[column] = textToDraw;

			if (textToDraw != null) {
				barWidth[column] = measureText(textToDraw, 0);

				barScroll[column] = 0;

			}
		}

		if (barWidth[column] <= boxWidth) {
			drawStr(textToDraw, 0, xPos + (boxWidth >> 1), yPos, 17);

			return;
		}

		final int clipX;
		final int clipY;
		final int clipW2;
		final int clipH;

		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW2 = g.getClipWidth();
		clipH = g.getClipHeight();

		g.setClip(xPos, clipY, boxWidth, clipH);

		drawStr(textToDraw, 0, xPos - barScroll[column], yPos, 20);

		drawStr(textToDraw, 0, xPos - barScroll[column] + barWidth[column] + 20, yPos, 20);

		g.setClip(clipX, clipY, clipW2, clipH);
	}

	// Screen fade

	public final void setFadeIn() {
		fadeLevel = 16777215;
		fadeDir = -1;
		flashing = true;
		fadeOutDone = false;
	}

	public final void setFadeOut() {
		fadeLevel = 0;
		fadeDir = 1;
		flashing = true;
		fadeOutDone = false;
	}

	public final void setFadeOff() {
		fadeLevel = 16777215;
		fadeDir = -1;
		flashing = false;
		fadeOutDone = true;
	}

	public final boolean isGameOver() {
		return fadeOutDone;
	}

	/**
	 * True from setFadeIn or setFadeOut until paint sees the level reach its limit.
	 */
	public final boolean isPlaying() {
		return (flashing && !fadeOutDone);
	}

	public final boolean isSpeedingUp() {
		return isPlaying() && fadeDir == -1;
	}

	/**
	 * Sets fadeSpeed, the per-step factor update uses when changing the fade level.
	 */
	public final void setMultiplier(final int mul) {

		fadeSpeed = mul;
	}

	/**
	 * Paints the shared overlay at a size and colour chosen by the caller, the same way paint does
	 * during a fade.
	 */
	public final void drawCamera(final Graphics g, final int intensity, final int width, final int height) {
		weather.setSize(width, height);

		weather.color = intensity;

		weather.paint(g);
	}

	// Horizontal lines on every second row above the bottom bar
	public final void drawScanlines(final Graphics g) {
		Sprites.setColor(g, 60);

		// The bottom 15 px stay free of lines.
		final int h = getHeight() - 15;
		final int w = getWidth();

		for (int y = 0; y < h; y += 2) {
			g.fillRect(0, y, w, 1);
		}
	}

	/**
	 * Used after large allocations or releases to ask for a collection and give other threads
	 * time.
	 */
	public static final void pauseAndGc() {
		System.gc();
		Thread.yield();
		try {
			Thread.sleep(15L);
			return;
		} catch (InterruptedException e) {
			return;
		}
	}

	public final Screen getScreen() {
		return currentScreen;
	}

	public final MapScreen getMapScreen() {
		if (currentScreen instanceof MapScreen) {
			return (MapScreen) currentScreen;
		}
		return null;
	}

	public final MenuScreen getMenuScreen() {
		if (currentScreen instanceof MenuScreen) {
			return (MenuScreen) currentScreen;
		}
		return null;
	}

	// The switch is carried out on the next update
	public final void requestScreen(final int screen, final int room) {
		_nextScreen = screen;
		_nextRoom = room;
	}

	/**
	 * Clearing the sign bit keeps the value non-negative, and the modulo gives an inclusive range.
	 * Example: (3, 5) gives 3 plus a value from 0 to 2.
	 */
	public final int randomInt(final int min, final int max) {
		return min + (rng.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	public final int randomPercent() {
		return randomInt(0, 99);
	}

	// Vertical offset of a soft-key label sliding in (fixed point 16.16)
	private static int fadeCurve(final int from, final int to, final long t, final long duration) {
		if (t >= duration) {
			return 0;
		}
		if (t < 0L) {
			return 15;
		}
		int scale;
		if (t < 200) {
			scale = FixedMath.mul(FixedMath.sin(FixedMath.div(FixedMath.mul((int) t, 102944), 200)), 72089);
		} else {
			final int progress = FixedMath.div((int) t - 200, 200);
			final int angle = FixedMath.mul(progress, 617662);
			final int amplitude = 6554 - FixedMath.mul(6554, progress);
			scale = FixedMath.mul(FixedMath.cos(angle), amplitude) + 65536;
		}
		return 15 + (scale * -15 >> 16);
	}

	public final void paintOverlay(final Graphics g) {
		paintOverlayAt(g, 0);
	}

	/**
	 * Tiles frame 164 across the width at the bottom edge; labels are skipped during fades. The
	 * left label box is max(25, text width) + 7 px; example: text width 40 gives kw2 = 47 and the
	 * label centred at x = 29. The right label ends 11 px from the right edge. Only the side
	 * matching fadeToF shows its press animation.
	 */
	public final void paintOverlayAt(final Graphics g, final int yOffset) {
		final int w, h;
		final int tw;

		h = getHeight();
		w = getWidth();

		tw = Sprites.frameWidth(164, 0);

		for (int x = 0; x < w; x += tw) {
			Sprites.draw(g, 164, 0, x, h
					+ yOffset);
		}

		if (isPlaying()) {
			return;
		}

		final int keycode = flagToKeyCode(otherKey);

		final int keycode2 = flagToKeyCode(focusKey);

		int kw2, dx, tx, right;

		int y;

		if (keycode >= 0) {
			y = getHeight() + fadeCurve(1, 15, timerA, 400L) + yOffset;

			kw2 = Math.max(25, textWidthOf(keycode, 0)) + 11 - 4;
			tx = kw2 + 11 >> 1;

			if (fadeIn.isRunning() && !fadeToF) {
				Sprites.drawAnimation(g, fadeIn, 11, y);
				Sprites.drawAnimation(g, fadeOut, kw2, y);
				drawPanelSmall(g, 13,
						y, kw2 - 11 - 4, true);
				drawText(keycode, 0, tx, y - 7, 3);

			} else {
				Sprites.draw(g, 167, 0, kw2, y);
				Sprites.draw(g, 165, 0, 11, y);
				drawPanelSmall(g, 13,
						y, kw2 - 11 - 4, false);
				drawText(keycode, 0, tx, y - 7, 3);
			}

		}

		if (keycode2 >= 0) {

			y = getHeight() + fadeCurve(1, 15, this.timerB, 400L) + yOffset;

			kw2 = Math.max(25, textWidthOf(keycode2, 0));

			right = getWidth() - 11;
			dx = right - kw2 + 4;
			tx = dx + right >> 1;

			if (fadeIn.isRunning() && fadeToF) {
				Sprites.drawAnimation(g, fadeIn, dx, y);
				Sprites.drawAnimation(g, fadeOut, right, y);

				drawPanelSmall(g, dx + 2,
						y, right - dx - 4, true);
				drawText(keycode2, 0, tx, y - 7, 3);

				return;
			}

			Sprites.draw(g, 167, 0, right, y);
			Sprites.draw(g, 165, 0, dx, y);
			drawPanelSmall(g, dx + 2,
					y, right - dx - 4, false);
			drawText(keycode2, 0, tx, y - 7, 3);
		}
	}

	/**
	 * Clips frame 166 to the label width so it stretches no further than the box; frame 1 is used
	 * while the press animation runs.
	 */
	private static void drawPanelSmall(final Graphics g, final int x, final int y, final int boxWidth, final boolean flipped) {
		final int frame;
		final int clipX;
		final int clipY;
		final int clipWidth;
		final int clipHeight;

		frame = flipped ? 1 : 0;

		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();

		g.setClip(x, clipY, boxWidth, clipHeight);

		Sprites.draw(g, 166, frame, x, y);

		g.setClip(clipX, clipY, clipWidth, clipHeight);

	}

	// ── Sprite group loading ──────────────────────────────────────────

	private int loadCursor;

	public final void resetLoad() {
		loadCursor = 0;
	}

	public final boolean loadStep(final int mask) {
		return loadStepWith(mask, null, null, 0);
	}

	// Loads at most two sprites of the group per call; true when done
	public final boolean loadStepWith(final int mask, final int[] first, final int[] second, final int extra) {
		final ResourceLoader ldr = this.loader;
		int loaded = 0;
		int idx;

		for (idx = loadCursor; idx << 1 < pageTable.length && loaded < 2; idx++) {
			if ((pageTable[(idx << 1) + 1] & mask) != 0) {
				int tries = 1;
				boolean ok;

				while (!(ok = Sprites.load(ldr, pageTable[idx << 1], first, second, extra)) && tries < 2) {
					tries++;
					pauseAndGc();
				}

				if (!ok) {
					throw new Error("OOM");
				}

				loaded++;
			}
		}

		loadCursor = idx;

		return idx << 1 == pageTable.length;
	}

	public final void loadGroup(final int mask) {
		loadGroupWith(mask, null, null, 0);
	}

	/**
	 * Restarts at the first pair and repeats steps until the whole group is loaded.
	 */
	public final void loadGroupWith(final int mask, final int[] first, final int[] second, final int extra) {
		loadCursor = 0;

		while (!loadStepWith(mask, first, second, extra)) {
		}
	}

	// variant -1 releases all four variants
	public final void unloadGroup(final int mask, final int variant) {
		final int[] table = this.pageTable;

		for (int i = 0; i << 1 < table.length; i++) {
			if ((table[(i << 1) + 1] & mask) != 0) {
				final int spriteId = table[i << 1];

				if (variant == -1) {
					for (int v = 0; v < 4; v++) {
						Sprites.release(spriteId, v);
					}
				} else {
					Sprites.release(spriteId, variant);
				}
			}
		}

		pauseAndGc();
	}

	/**
	 * Every element is set to null.
	 */
	private static void clearArray(final Object[] a, final Object def) {
		for (int i = 0; i < a.length; i++) {
			a[i] = null;
		}
	}

	public static final void fillBytes(final byte[] target, final int value) {
		for (int i = 0; i < target.length; i++) {
			target[i] = (byte) value;
		}
	}

	public static final void fillShorts(final short[] target, final int value) {
		for (int i = 0; i < target.length; i++) {
			target[i] = (short) value;
		}
	}

	public static final void fillInts(final int[] target, final int value) {
		for (int i = 0; i < target.length; i++) {
			target[i] = value;
		}
	}

	/**
	 * Clear 2D int array
	 */
	public static final void clearInts2D(final int[][] target, final int value) {
		for (int i = 0; i < target.length; i++) {
			fillInts(target[i], 0);
		}
	}

	public static final void clearShorts2D(final short[][] target, final int value) {
		for (int i = 0; i < target.length; i++) {
			fillShorts(target[i], 0);
		}
	}

	/**
	 * Returns the first index holding 4, or -1.
	 */
	public static final int indexOfFour(final int value, final int[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == 4) {
				return i;
			}
		}
		return -1;
	}

	public static final int indexOfShort(final int value, final short[] array) {
		return indexOfShortFrom(value, array, 0);
	}

	public static final int indexOfByte(final int value, final byte[] array) {
		return indexOfByteFrom(value, array, 0);
	}

	public static final int indexOfObject(final Object value, final Object[] array) {
		final Object[] objects = array;

		final Object object = value;

		for (int i = 0; i < objects.length; i++) {
			if (objects[i] == object) {
				return i;
			}
		}

		return -1;
	}

	public static final int indexOfShortFrom(final int value, final short[] array, final int start) {

		for (int i = start; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}

		return -1;
	}

	public static final int indexOfByteFrom(final int value, final byte[] array, final int start) {

		for (int i = start; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the first index whose bit 2 is set, or -1.
	 */
	public static final int indexOfFlag2(final int tag, final short[] worldTileData) {
		for (int i = 0; i < worldTileData.length; i++) {
			if ((worldTileData[i] & 2) != 0) {
				return i;
			}
		}
		return -1;
	}

	// Index of the n-th non-zero entry
	public static final int nthNonZero(final int mapWidth, final byte[] visitedFlags, final int worldTileData) {
		int v = 0;

		for (int i = 0; i < visitedFlags.length; i++) {
			if (visitedFlags[i] != 0 && v++ == mapWidth) {
				return i;
			}
		}

		return -1;
	}

	// Index of the n-th entry having any bit of the mask
	public static final int nthMasked(final int mapWidth, final short[] escFlags, final int worldTileData) {
		int v = 0;

		for (int i = 0; i < escFlags.length; i++) {
			if ((escFlags[i] & worldTileData) != 0 && v++ == mapWidth) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Counts entries with bit 0x1000 set and returns the index of the n-th one, counting from
	 * zero, or -1.
	 */
	public static final int nthFlagged(final int mapWidth, final int[] visitedFlags, final int worldTileData) {
		int v = 0;

		for (int i = 0; i < visitedFlags.length; i++) {
			if ((visitedFlags[i] & 0x1000) != 0 && v++ == mapWidth) {
				return i;
			}
		}

		return -1;
	}

	public static final int countByte(final int val, final byte[] worldTileData) {
		int v = 0;

		for (int i = 0; i < worldTileData.length; i++) {
			if (worldTileData[i] == val) {
				v++;
			}
		}
		return v;
	}

	public static final int countFlagged(final int worldTileData, final int[] visitedFlags) {
		int v = 0;

		for (int i = 0; i < visitedFlags.length; i++) {
			if ((visitedFlags[i] & 0x1000) != 0) {
				v++;
			}
		}
		return v;
	}

	public static final int countMasked(final int spaceId, final short[] roomFlags) {
		return countMaskedFrom(spaceId, roomFlags, 0);
	}

	/**
	 * Counts entries sharing any bit with mask over the whole array.
	 */
	public static final int countMaskedFrom(final int mask, final short[] flags, final int p2) {
		int v;

		v = 0;

		for (int c = 0; c < flags.length; c++) {

			if ((flags[c] & mask) != 0) {
				v++;

			}
		}
		return v;
	}

	// ── Menu lists ─────────────────────────────────────────────────────
	// [0] item count, [1] title, [2] selection, [3] scroll, [4] visible
	// rows, items from [5]

	public static void initList(final short[] entry, final int x) {
		initListRows(entry, x, -1);

	}

	/**
	 * A row count of -1, as initList passes, makes scrollToSelection do nothing.
	 */
	public static void initListRows(final short[] ptrBytesP, final int x, final int y) {
		ptrBytesP[1] = (short) x;
		ptrBytesP[2] = 0;
		ptrBytesP[3] = 0;
		ptrBytesP[4] = (short) y;
		ptrBytesP[0] = 0;

	}

	/**
	 * Nothing checks capacity: a list holds length - 5 items, so menuA's twelve slots fit the
	 * seven items added to menuMain.
	 */
	public static void addItem(final short[] ptrBytesP, final int x) {
		final short featureId = ptrBytesP[0];

		ptrBytesP[featureId + 5] = (short) x;

		ptrBytesP[0] = (short) (featureId + 1);
	}

	public static boolean containsItem(
			final short[] ptrBytesP,
			final int x) {

		final int featureCount = ptrBytesP[0] + 5;

		for (int i = 5; i < featureCount; i++) {
			if (x == ptrBytesP[i]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * dest must have at least 5 + count entries; the header and the used items are copied.
	 */
	public static void copyList(final short[] dest,
			final short[] src) {
		System.arraycopy(src, 0, dest, 0, 5 + src[0]);
	}

	public final boolean isFlag4() {
		return flag4;
	}

	// Keeps the selection inside the visible rows
	public static void scrollToSelection(final short[] p_) {
		final short count = p_[4];
		if (count <= 0) {
			return;
		}

		final short sel = p_[2];
		int scroll = p_[3];

		if (sel < scroll) {

			scroll = sel;
		} else if (sel >= scroll + count) {
			scroll = Math.max(0, sel - count + 1);

		}

		p_[3] = (short) scroll;

	}

	public final int getScreenId() {
		return screenId;
	}

	// Returns true if the selection changed; it is then scrolled into view.
	public final boolean moveSelection(final short[] p_, final int sf) {
		final short size = p_[0];
		final short sel = p_[2];

		if ((sf & 0x2004) != 0) {
			clearKeys(8196);

			p_[2] = (short) ((sel + size - 1) % size);
		}

		if ((sf & 0x4100) != 0) {
			clearKeys(16640);

			p_[2] = (short) ((sel + 1) % size);
		}

		if (p_[2] != sel) {
			scrollToSelection(p_);
			return true;
		}

		return false;
	}

	/**
	 * If no entry matches, the selection is left unchanged.
	 */
	public static void selectItem(final short[] ptrBytesP, final int feature_id) {
		for (int i = 5; i < ptrBytesP.length; i++) {
			if (ptrBytesP[i] == feature_id) {
				ptrBytesP[2] = (short) (i - 5);
				return;
			}
		}
	}

	public final boolean isFlag3() {
		return flag3;
	}

	public final boolean isFlag2() {
		return flag2;
	}

	// ── Save/load state ────────────────────────────────────────────────────

	private boolean flag1;

	private boolean flag2;

	private boolean flag3;

	private boolean flag4;

	public boolean flag5;

	/**
	 * Defaults used when no settings record exists or it fails the header check.
	 */
	private void resetState() {
		flag1 = true;
		flag2 = true;
		flag3 = true;
		flag5 = true;
		flag4 = true;
		flag6 = false;
		unlockA = 0L;
		unlockB = 0L;
		unlockC = 0L;
		unlockD = 0L;
		screenId = -1;
		clearSlots();
	}

	private boolean flag6;

	private int saveSlot;

	/**
	 * Record 1 must start with 89 and 3. The layout is six booleans, four longs, a screen byte,
	 * then for each of the three slots eight chars and a used flag. A name keeps its chars up to
	 * the first space; example: "AB" plus six spaces loads with length 2. A bad header resets the
	 * defaults and writes them; a missing store only resets them. Other errors leave the fields as
	 * they were.
	 */
	private void loadSaveData() {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		try {
			rs = RecordStore.openRecordStore("sim3weset",
					false);

			byte[] data = rs.getRecord(1);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			int magic = dis.readInt();
			int version = dis.readInt();

			if (magic == 89
					&& version == 3) {
				flag1 = dis.readBoolean();
				flag5 = dis.readBoolean();
				flag2 = dis.readBoolean();
				flag3 = dis.readBoolean();
				flag4 = dis.readBoolean();
				flag6 = dis.readBoolean();
				unlockA = dis.readLong();
				unlockB = dis.readLong();
				unlockC = dis.readLong();
				unlockD = dis.readLong();
				screenId = dis.readByte();

				for (int i = 0; i != 3; i++) {
					boolean rec = false;

					final TextBuffer name = saveNames[i];

					// A space ends the name
					for (int j = 0; j < 8; j++) {
						char ch = dis.readChar();
						if (ch == ' ') {
							rec = true;
						} else if (!rec) {
							name.setLength(j + 1);
							name.setChar(j, ch);
						}
					}

					if (!rec) {
						name.setLength(8);
					}

					slotUsed[i] = dis.readBoolean();
				}
			} else {
				resetState();
				saveGame();
			}
		} catch (RecordStoreNotFoundException rsnfe) {
			resetState();
		} catch (Exception e) {
		}

		try {
			dis.close();
			bais.close();
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the layout loadSaveData expects, padding names to eight chars with spaces. An empty
	 * store gets its first record, which RMS numbers 1, and later saves overwrite record 1.
	 * Returns false on any exception.
	 */
	public final boolean saveGame() {
		boolean bFail = false;
		RecordStore rs = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeInt(89);
			dos.writeInt(3);
			dos.writeBoolean(flag1);
			dos.writeBoolean(flag5);
			dos.writeBoolean(flag2);
			dos.writeBoolean(flag3);
			dos.writeBoolean(flag4);
			dos.writeBoolean(flag6);
			dos.writeLong(unlockA);
			dos.writeLong(unlockB);
			dos.writeLong(unlockC);
			dos.writeLong(unlockD);
			dos.writeByte(screenId);

			for (int i = 0; i != 3; i++) {
				final TextBuffer name = saveNames[i];

				for (int j = 0; j != 8; j++) {
					char ch = ' ';

					if (j < name.length()) {
						ch = name.charAt(j);
					}

					dos.writeChar(ch);
				}

				dos.writeBoolean(slotUsed[i]);
			}

			byte[] data = baos.toByteArray();
			rs = RecordStore.openRecordStore("sim3weset", true);

			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			bFail = true;
		}

		try {
			dos.close();
			baos.close();

			rs.closeRecordStore();
		} catch (Exception ex) {
			bFail = true;
		}
		return !bFail;
	}

	private int progress;

	private Inventory items;

	private WorldState bounds;

	/**
	 * Clears progress bits, the temporary unlock masks, the inventory and the world state.
	 */
	public final void resetProgress() {
		progress = 0;

		clearCounters();

		items.reset();

		bounds.reset();
	}

	/**
	 * The store name ends with the slot number, so each slot has its own store. Only the leading
	 * 89 is checked; a mismatch or any error resets progress and writes a fresh record.
	 */
	private void loadSlotData() {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		try {
			rs = RecordStore.openRecordStore(
					"sim3wedat" + saveSlot, false);

			byte[] data = rs.getRecord(1);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			if (dis.readInt() == 89) {
				progress = dis.readInt();

				items.load(dis);
				bounds.load(dis);
				slotIndex = 0;
			} else {
				resetProgress();
				saveSlotData();
			}
		} catch (Exception ex) {
			resetProgress();
			saveSlotData();
		}
		try {
			dis.close();
			bais.close();
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	private long unlockA;

	private long unlockB;

	private long unlockC;

	private long unlockD;

	private long tempA;

	private long tempB;

	private long tempC;

	private long tempD;

	/**
	 * Temporary unlock bits are merged into the saved masks and the settings record is written
	 * before the slot's own record.
	 */
	public final boolean saveSlotData() {
		final String name;
		boolean bFail = false;

		name = "sim3wedat" + saveSlot;
		unlockA |= tempA;
		unlockB |= tempB;
		unlockC |= tempC;
		unlockD |= tempD;

		saveGame();

		RecordStore rs = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {

			dos.writeInt(89);
			dos.writeInt(progress);
			items.save(dos);
			bounds.save(dos);
			byte[] data = baos.toByteArray();
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			bFail = true;
		}
		try {
			dos.close();
			baos.close();
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex1) {
			bFail = true;
		}
		return !bFail;
	}

	// Text id 90 or 91 for the state of an option item
	public final int getSlotStatus(final int tkey) {
		if (tkey == 82) {
			return (this.player.isEnabled()) ? 90 : 91;
		} else if (tkey == 84) {
			return (this.flag2) ? 90 : 91;
		} else if (tkey == 85) {
			return (this.flag3) ? 90 : 91;
		} else if (tkey == 86) {
			return (this.flag4) ? 90 : 91;
		} else if (tkey == 987) {
			return (this.flag5) ? 90 : 91;
		}

		return -1;
	}

	private TextBuffer[] saveNames = new TextBuffer[3];

	public final int getNameLength() {
		return saveNames[saveSlot].length();
	}

	public final void clearName() {
		saveNames[saveSlot].setLength(0);
	}

	public final void setNameChar(int idx, final char ch) {
		saveNames[saveSlot].setChar(idx, ch);
	}

	// Shifts chars right from idx to length; insert ch; increments length
	public final void insertNameChar(int idx, final char ch) {
		final TextBuffer b;
		int end;

		b = saveNames[saveSlot];

		end = b.length();

		b.setLength(b.length() + 1);

		while (idx < end) {
			b.setChar(end, b.charAt(end - 1));

			end--;
		}

		b.setChar(idx, ch);
	}

	// Shifts chars left from idx to end; resets char at end-1 to ' '
	public final void removeNameChar(int idx) {
		final TextBuffer b;
		final int curIndex;

		b = saveNames[saveSlot];

		curIndex = b.length() - 1;

		while (idx != curIndex) {
			b.setChar(idx, b.charAt(idx + 1));

			idx++;
		}

		b.setChar(idx, ' ');
		b.setLength(curIndex);
	}

	public final int getSlot() {
		return saveSlot;
	}

	/**
	 * Only a used slot is loaded; for an unused one the current progress stays in memory.
	 */
	public final void setSlot(final int slot) {
		saveSlot = slot;

		if (isSlotUsed()) {
			loadSlotData();
		}
	}

	public final TextBuffer getName() {
		return saveNames[saveSlot];
	}

	public final TextBuffer getNameAt(final int slot) {
		return saveNames[slot];
	}

	private boolean[] slotUsed = new boolean[3];

	public final boolean isSlotUsed() {
		return slotUsed[saveSlot];
	}

	public final boolean isSlotUsedAt(final int slot) {
		return slotUsed[slot];
	}

	private void clearSlots() {
		for (int i = 0; i < 3; i++) {
			slotUsed[i] = false;
		}
	}

	public final void clearSlot(final int slot) {
		slotUsed[slot] = false;
	}

	/**
	 * Marks the slot used, starts a new inventory with zero progress and writes both records.
	 */
	public final void saveCurrent() {
		slotUsed[saveSlot] = true;

		progress = 0;

		saveGame();

		items.startNew();

		saveSlotData();
	}

	public final void loadCurrent() {
		loadSlotData();

		slotIndex = 0;
	}

	/**
	 * Progress is a 32-bit mask, so bits 0 to 31 are meaningful.
	 */
	public final boolean hasFlag(int bit) {
		return (progress & 1 << bit) == 0 == false;
	}

	public final void setFlag(int bit) {
		progress |= 1 << bit;
	}

	public final boolean isFlagged() {
		return flag6;
	}

	public final void markSaved() {
		flag6 = true;

		saveGame();
	}

	public final void clearCounters() {
		tempA = 0L;
		tempB = 0L;
		tempC = 0L;
		tempD = 0L;
	}

	/**
	 * Bits 0 to 63 are checked in A and 64 and up in B, each combining the saved mask with the
	 * unsaved one.
	 */
	public final boolean hasUnlock(final int bit) {
		if (bit < 64) {
			return (((unlockA | tempA) & 1L << bit) == 0L) == false;
		}
		return (((unlockB | tempB) & 1L << bit - 64) == 0L) == false;
	}

	public final void setUnlockTemp(final int bit) {
		if (bit < 64) {
			tempA |= 1L << bit;
			return;
		}
		tempB |= 1L << bit - 64;
	}

	/**
	 * Counts the set bits of both combined 64-bit masks, one bit position of each per pass.
	 */
	public final int countUnlocks() {
		final long mask1;
		final long mask2;
		int count;

		mask1 = unlockA | tempA;
		mask2 = unlockB | tempB;

		count = 0;

		for (int i = 0; i != 64; i++) {
			count = (int) ((int) (count + (mask1 >> i & 1L)) + (mask2 >> i & 1L));
		}

		return count;
	}

	/**
	 * The same split as hasUnlock, but over the C and D masks.
	 */
	public final boolean hasUnlockTemp(final int bit) {
		if (bit < 64) {
			return (((unlockC | tempC) & 1L << bit) == 0L) == false;
		}
		return (((unlockD | tempD) & 1L << bit - 64) == 0L) == false;
	}

	/**
	 * Sets the bit in both mask pairs, so it also counts toward countUnlocks.
	 */
	public final void setUnlockAll(final int bit) {
		setUnlockTemp(bit);
		if (bit < 64) {
			tempC |= 1L << bit;
			return;
		}
		tempD |= 1L << bit - 64;
	}

	public final int countFlags() {
		final long maskC;
		final long maskD;
		int count;

		maskC = unlockC | tempC;
		maskD = unlockD | tempD;
		count = 0;

		for (int i = 0; i != 64; i++) {
			count = (int) ((int) (count + (maskC >> i & 1L)) + (maskD >> i & 1L));
		}

		return count;
	}

	// Text scrolling across the title screen; position in 16.16 fixed point
	public final void tickBonus(final int dt) {
		if (bonusId == -1) {
			bonusId = bonusIds[randomInt(0, bonusIds.length - 1)];
			bonusX = getWidth() << 16;
			bonusW = textWidthOf(bonusId, 0);
			return;
		}

		bonusX -= dt * 4915;
		if (bonusX < -(bonusW << 16)) {
			bonusId = -1;
		}
	}

	private int bonusId;

	private int bonusX;

	private int bonusW;

	private static final short[] bonusIds = { 947, 948, 949, 950, 951, 952,
			953, 954, 955, 956, 957, 958, 959, 960, 961, 962, 963, 969, 971,
			972, 973, 974, 977, 980, 981, 982, 983, 984 };

	/**
	 * Draws sprite 101 when screenId is 1 and 100 otherwise, but text 28 is always placed using
	 * sprite 100's frame offsets. The scrolling text runs 40 px above the bottom.
	 */
	public final void paintTitle(final Graphics g) {

		Sprites.setColor(g, 77);
		g.fillRect(0, 0, getWidth(), getHeight());

		drawText(currentScreen.resolveText(35),
				0, getWidth() >> 1, getHeight() >> 1,
				17);

		if (screenId == 1) {
			Sprites.draw(g, 101,
					9, getWidth() >> 1, getHeight() >> 2);
		} else {
			Sprites.draw(g, 100,
					9, getWidth() >> 1, getHeight() >> 2);
		}

		final int[] offsets = currentScreen.offsets;
		final int textX;
		final int textY;

		Sprites.getOffsets(offsets, 100,
				9, 0);

		textX = (getWidth() >> 1) + offsets[0];
		textY = (getHeight() >> 2) + offsets[1] + 4;

		drawText(28, 3, textX, textY,
				3);

		if (bonusId != -1) {
			int bonusY;
			bonusY = getHeight() - 40;
			drawText(bonusId, 0, bonusX >> 16, bonusY,
					20);
		}
	}

	private short rowHeight;

	private short[] menuMain;

	public final int getRowHeight() {
		return this.rowHeight;
	}

	private short[] menuA;

	private short[] menuB;

	private short[] activeMenu;

	private int menuId;

	// Menu to return to after the prompt or confirmation
	private int activeMenuKind;

	public final int getMenuId() {
		return menuId;
	}

	/**
	 * The selection is reset only when no menu was open before. The two key values become focusKey
	 * and otherKey. Kind 2 opens the prompt with keys 512 and 256 and returns to kind 0. Kind 4 is
	 * the confirmation and returns to kind 3. Kinds 2, 4 and 5 have no list, so handleMenu only
	 * reacts to their keys.
	 */
	public final void setMenu(final int menuKind) {
		short[] featureTable;
		int feature_arg;
		int numFeatures;
		int feature_attribs;

		featureTable = null;
		feature_arg = -1;
		numFeatures = 4;
		feature_attribs = 16;

		switch (menuKind) {
			case 0:
				featureTable = menuMain;
				break;
			case 1:
				featureTable = menuA;
				break;
			case 2:
				feature_attribs = 256;
				numFeatures = 512;
				feature_arg = 0;
				currentScreen.setPrompt(89, 88);
				break;
			case 3:
				featureTable = menuB;
				break;
			case 4:
				feature_attribs = 0;
				feature_arg = 3;
				break;
			case 5:
				numFeatures = 32768;
				feature_attribs = 16384;
				break;
			default:
				break;
		}

		if ((menuId == -1) &&
				(featureTable != null)) {
			featureTable[2] = 0;
		}

		activeMenu = featureTable;

		activeMenuKind = feature_arg;

		menuId = menuKind;

		setKeyFocus(numFeatures, feature_attribs);
	}

	public final void paintMenu(final Graphics g) {
		final Screen screen = currentScreen;

		switch (menuId) {
			case -1:
				return;
			case 0:
				screen.paintList(g, menuMain, 1);
				return;
			case 1:
				screen.paintList(g, menuA, 1);
				return;
			case 2:
				screen.paintPrompt(g);
				return;
			case 3:
				screen.paintList(g, menuB, 1);
				return;
			case 4:
				screen.paintConfirm(g);
				return;
			default:
				return;
		}
	}

	/**
	 * Unless the delivered key is 16 or the flags include 0x1020 (FIRE or '5'), the flags move the
	 * selection; otherwise the selected item runs. The music item restarts the current track on
	 * the menu screen and plays track 0 elsewhere. Toggle items flip a setting and save it.
	 * Confirming the prompt with 256 clears every slot and unlock mask, writes both records and
	 * returns to the previous menu; 512 or key 4 simply return.
	 */
	public final void handleMenu(final int bits_l4a1, final int there) {
		final GameCanvas s1;

		s1 = this;

		if (activeMenu != null) {
			if (there != 16 && (bits_l4a1 & 0x1020) == 0) {
				moveSelection(activeMenu, bits_l4a1);
			} else {
				clearFlags();

				clearKeys(4128);

				final int itemIndex = 5 + activeMenu[2];
				final short actionId = activeMenu[itemIndex];

				final Screen screen = currentScreen;

				switch (actionId) {
					case 3:
						s1.setMenu(5);

						break;

					case 65:
						screen.setConfirm(92, 65);

						s1.setMenu(4);

						break;

					case 82:
						s1.player.setEnabled(!s1.player.isEnabled());

						if (s1.player.isEnabled()) {
							if (s1.getMenuScreen() != null) {
								s1.setMusic(s1.musicId);
								break;
							}

							s1.player.play(0);
						}

						break;

					case 84:

						s1.flag2 = !s1.flag2;

						s1.saveGame();

						break;

					case 85:

						s1.flag3 = !s1.flag3;

						s1.saveGame();

						break;

					case 86:

						s1.flag4 = !s1.flag4;

						s1.saveGame();

						break;

					case 88:
						s1.setMenu(2);

						break;

					case 93:
						screen.setConfirm(94, 93);

						s1.setMenu(4);

						break;

					case 987:

						s1.flag5 = !s1.flag5;

						s1.saveGame();

						break;

					default:
						break;
				}
			}
		}

		if (menuId == 4) {
			currentScreen.handleConfirmKeys(
					bits_l4a1);

		} else if (menuId == 2) {
			if (there == 256) {
				clearFlags();

				clearSlots();

				s1.flag6 = false;
				s1.unlockA = 0L;
				s1.unlockB = 0L;
				s1.unlockC = 0L;
				s1.unlockD = 0L;

				saveGame();

				resetProgress();

				saveSlotData();

				setMenu(activeMenuKind);

				getMenuScreen().openMenu(63);

			} else if (there == 512) {
				clearFlags();

				setMenu(activeMenuKind);

			}
		}

		if (there == 4) {
			clearFlags();

			setMenu(activeMenuKind);

		}
	}

	/**
	 * Set to 0 when slot data loads and to -1 by setTarget.
	 */
	private int slotIndex;

	private short[][] pathTable;

	public final void setSlotIndex(int idx) {
		this.slotIndex = idx;
	}

	public final int getSlotIndex() {
		return slotIndex;
	}

	public final Inventory getItems() {
		return items;
	}

	public final WorldState getBounds() {
		return bounds;
	}

	private int targetX;

	private int targetY;

	/**
	 * A MapScreen must be current, as its cursor supplies the stored position; the target id and
	 * slot index are reset to -1.
	 */
	public final void setTarget(Target t) {
		final MapCursor sc = getMapScreen().getCursor();
		targetX = sc.getX();
		targetY = sc.getY();

		targetId = -1;

		slotIndex = -1;
	}

	private int targetId;

	public final int getTargetX() {
		return targetX;
	}

	public final int getTargetY() {
		return targetY;
	}

	public final int getTargetId() {
		return targetId;
	}

	// Pairs of (sprite id, group mask)
	private int[] pageTable;

	/**
	 * Resource 30 holds a byte count of paths, each being a byte count of (byte, short) pairs,
	 * followed by a byte count of (short sprite id, int mask) pairs for pageTable.
	 */
	private void loadMapData() {
		ResourceLoader ldr = loader;

		try {
			DataInputStream dis = new DataInputStream(ldr.openResource(30));

			int len = dis.readByte();
			short[][] table = new short[len][];
			for (int i = 0; i < len; i++) {
				short[] data = new short[dis.readByte() << 1];
				int cnt = 0;
				for (int j = 0, l = data.length >> 1; j < l; j++) {
					data[cnt] = (short) dis.readByte();
					data[cnt + 1] = dis.readShort();
					cnt += 2;
				}
				table[i] = data;
			}

			final int[] res = new int[dis.readByte() << 1];
			int index = 0;
			for (int i = 0, l = res.length >> 1; i < l; i++) {
				res[index] = dis.readShort();
				res[1 + index] = dis.readInt();
				index += 2;
			}
			pageTable = res;

			dis.close();
			pathTable = table;
		} catch (IOException e) {
		}
	}

	public final short[] getPath(int index) {
		return pathTable[index];
	}

	/**
	 * Static accessors give other classes in the package read access to private state.
	 */
	static boolean timerRunningOf(GameCanvas canvas) {
		return canvas.timerRunning;
	}

	static MonkeyApp appOf(GameCanvas canvas) {
		return canvas.app;
	}

	static MusicPlayer playerOf(GameCanvas canvas) {
		return canvas.player;
	}

	static boolean pausedOf(GameCanvas canvas) {
		return canvas.paused;
	}

	static boolean skipFrameOf(GameCanvas canvas) {
		return canvas.skipFrame;
	}

	/**
	 * Always returns true; paint clears the flag again.
	 */
	static boolean markSkipFrame(GameCanvas canvas) {
		canvas.skipFrame = true;
		return true;
	}

	static WorldState boundsOf(GameCanvas canvas) {
		return canvas.bounds;
	}
}
