package game;

import com.ea.sdk.SDKString;
import generic.AnimPlayer;
import generic.AnimationManager;
import generic.ResourceManager;
import java.util.Stack;
import javax.microedition.lcdui.game.Layer;
import com.ea.sdk.SDKSoundManager;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import generic.MathExt;
import generic.TileMap;
import java.util.Random;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Handles the in-game build/buy screens and the sim info screens. Each has its own key, update and
 * render step, selected by state.
 * <p>
 * Scene running the fishing, skiing, repairing and cleaning minigames. Names ending in F hold
 * 16.16 fixed-point values (65536 = 1.0).
 */
public final class SceneGame extends Scene implements Runnable {

    // ---- Fields: union of the fields declared in SceneGame.java and SceneGame.2-15.java,
    // ---- one declaration each (see merge_scenegame.py for which copy was kept).

    /**
     * This is a shared scratch buffer. Each getHotSpot call overwrites it, so read it before the
     * next call.
     * <p>
     * Shared scratch buffer. calcCameraDest and createObjectOnObjectInterestPoint both overwrite
     * it, so read results before calling anything else that uses it.
     * <p>
     * Scratch space shared by private methods. Its contents are not kept between calls.
     * <p>
     * Scratch buffer shared across calls. Its contents hold only until the next call that fills
     * it.
     */
    private int[] m_tempInt10 = new int[10]; // temp ints (contents vary, only use this for private functions)
    public static int m_state; // Scene state
    private int m_stateTime;
    private int m_afterFadeState;
    private int m_nextScene; // After fade in/out
    private int m_nextSceneState;
    private int m_initialState;
    /**
     * 0 is house, 1 is zoom map, 2 is macro map.
     */
    private byte m_mapMode;
    private boolean m_suppressMenus;
    private int m_hudBottomHeight;
    private int m_viewportX;
    private int m_viewportY;
    // Map
    private int m_viewportWidth;
    private int m_viewportHeight;
    /* Variables */
    private short m_maxContextMenuItems;
    private int m_nextSimBank;
    private int m_loadSimId;
    /**
     * Scratch palette buffers of 32 entries, shared by sim and player image loads.
     */
    private int[] m_palSources = new int[32];
    private int[] m_palPatches = new int[32];
    private byte m_loadSimCount;
    /**
     * Maps each bank to a sim id; -1 marks a free bank.
     */
    private byte[] m_loadedSims;
    private boolean m_playedMapModeMoveMusic;
    private boolean m_tutorialMessageActive;
    public static boolean isWinterToShow = false;
    private int m_normalTimeStep;
    private AnimPlayer m_timeAnimPlayer;
    private AnimPlayer m_buffRisingAnimPlayer;
    private AnimPlayer m_buffDroppingAnimPlayer;
    private int m_displayedMoney;
    private int m_postMessageBox; // Type of post-message
    private int m_curtainState;
    private int m_curtainPlayerAction; // Player action at curtain pop in
    private int m_curtainTime;
    private short m_tickerString1;
    private short m_tickerString2;
    private int m_tickerTimer;
    private int m_tickerOffsetF;
    private int m_tickerLengthF;
    // transition camera pos
    private MapObject m_cursorObject; // currently selected object
    // Camera
    private int m_cursorPosX;
    private int m_cursorPosZ;
    private int m_cursorDestX;
    private int m_cursorDestZ;
    private boolean m_cursorAtDest;
    private int m_cursorAtDestTime;
    private AnimPlayer m_cursorAnimPlayer;
    private int m_cursorSelectTimer;
    private int m_cursorSelectFlags;
    private boolean m_cursorSnapping;
    private boolean m_keyLeft;
    private boolean m_keyRight;
    private boolean m_keyDown;
    private boolean m_keyUp;
    private int m_cameraDestX;
    private int m_cameraDestZ;
    private int m_cameraVelX;
    private int m_cameraVelZ;
    private int m_cameraLastVelX;
    private int m_cameraLastVelZ;
    private boolean m_cameraAtDest;
    private MapObject m_cameraFollowTarget;
    private boolean m_cameraFollowTargetReturn;
    // Objects
    private MapObject[] m_objects;
    private MapObjectSim[] m_objectsSims;
    // player sim
    private MapObjectSim m_playerSim;
    private Stack m_objectStack;
    private boolean m_refreshObjects;
    private boolean m_refreshObjectsSims;
    // Menu
    private boolean m_contextMenuActive;
    private boolean m_contextMenuOnSubMenu;
    private short m_contextMenuBackCursor;
    private short[] m_contextMenuItems;
    private short[] m_contextMenuActions;
    private short[] m_contextMenuFullActions;
    private MapObject m_contextMenuObject;
    // pause menu
    private boolean m_pauseMenuActive;
    private short[] m_pauseMenuItems;
    private int m_pauseMenuState;
    private boolean m_shortcutMenuActive;
    private boolean m_shortcutByShortcutKey;
    private short[] m_shortcutMenuItems;
    private boolean m_quickLinksActive;
    private short[] m_quickLinksMenu;
    private int m_buyModeState; // buy mode state
    private int m_buyNewType; // buy mode object type
    private MapObject m_buyModeObject; // buy mode object
    public static int XMAS_TREE_LIST_INDEX = 55;
    private int m_infoScreenState; // info screen state
    private int m_infoLoadedNPC; // currently loaded sim patches into the NPC images
    private int m_infoScreenSimSelectedIndex; // which sim we're on
    private int m_npcLongestStringLength; // cached width of the longest string for rendering relationship bars
    private int m_skillLongestStringLength;
    private int m_motiveLongestStringLength;
    private int m_infoScreenRecipeSelected;
    private int m_infoScreenItemSelectedIndex;
    private int m_jobOfferCareer;
    private int m_jobOfferLevel;
    private int m_payIncome;
    private boolean m_quitJobConfirmed;
    private boolean m_showBonusUnlocked;
    private boolean m_showNewDream;
    private AnimPlayer[] m_dreamAnimPlayers;
    private int m_showGetItem;
    private int m_showGetItemQty;
    private int m_showGetItemTitle;
    private int m_showGetItemMessage;
    private int m_simAIEventTimer;
    private int m_ambientEventTimer;
    private short[] m_ambientSounds;
    private int m_ambientSoundRate;
    private int m_simInactivityTimer;
    private static final short[] AMBIENT_MM_SOUNDS = {14, 15, 12, 13};
    private static final short[] AMBIENT_LAKESIDE_SOUNDS = {14, 15};
    private int m_actionQueueSize;
    // Action Queue
    private int[] m_actionQueueActions;
    private MapObject[] m_actionQueueArg1s;
    private int[] m_actionQueueArg2s;
    private int[] m_actionQueueArg3s;
    // data
    private SimData m_simData; // sim data pointer
    // world / city layout
    private SimWorld m_simWorld; // sim world pointer
    private int m_displayedMoodLevel;
    // event parameters
    private int m_timeHit;
    private AnimPlayer m_playerGemAnimPlayer;
    private int m_questId;
    private int m_questSimId;
    private int m_questState;
    private int m_chanceCardOutcome;
    private boolean m_showFetchQuestEnd;
    private int m_eventState;
    private int m_eventId;
    private int m_eventTopStringId;
    private int m_eventBottomStringId;
    private int m_eventParam;
    private int m_eventTimer;
    private MapObject m_preEventCursorObject;
    /*
     * minigames
     */
    private int m_miniGameState;
    private MapObject m_miniGameTargetObject; // the object involved
    private int m_miniGameType; // cooking, fishing, etc.
    private int m_miniGameSkill; // skill increased in mini-game
    // currently-played skill ID
    private int m_minigameTop;
    private int m_minigameBottom;
    // generic mini-game anim pool
    private AnimPlayer[] m_miniGameAnimPool; // pool of auxiliary anim players (for particles etc)
    private int[][] m_miniGameAnimPoolPos;
    // utility
    private int m_miniGameTimer;
    private int m_miniGameTimerMax;
    private int m_cookingPotCount;
    private int m_cookingPotActive;
    private int m_cookingLevelReduceF;
    private int m_cookingLevelIncreaseF;
    private int[] m_cookingLevelsF = new int[4];
    private int[] m_displayedCookingLevelsF = new int[4];
    private byte[] m_cookingPotContents = new byte[4];
    private int m_cookingDeadPotAnim;
    private int m_fishingCursorPosF;
    private int m_fishingFishPosF;
    private int m_fishingFishPosFromF;
    private int m_fishingFishPosToF;
    private int m_fishingLevelF;
    private AnimPlayer m_fishingAnimPlayer;
    private AnimPlayer m_fishingHighlightAnimPlayer;
    private int m_fishingFishSpeed;
    private int m_fishingMinFishMove;
    private int m_fishingFishType;
    /**
     * Static init reads AppEngine.skiing_sprite2, so that sprite must be loaded before SceneGame
     * is first used.
     */
    public static int SKEER_Y = 30;
    // Skiing Game Variables
    /**
     * Static, so this state is shared by every SceneGame instance and survives between scenes
     * unless reset.
     * <p>
     * Skiing state lives in mutable statics shared by every instance.
     */
    public static int SKIER_SPEED = 0; // Skier Speed
    public static int SKIER_CURRENT_SPEED = 0;
    public static int FLAG_TAKEN_VALIDATION = 3;
    public static int MINI_GAME_SCREEN_WIDTH = 320;
    public static int MINI_GAME_SCREEN_HEIGHT = 240;
    public static boolean MINIGAME_STARTED = false;
    public static boolean PRESS_OK = false; // Start Button Press
    public static boolean START_COUNTDOWN = false; // Countdown
    public static boolean VIBRATE_ON_COLLISION = false;
    public static int LIFE_COUNT = 3;
    public static boolean LIFE_COLAPSE = false;
    public static boolean SKIER_BLINKING = false;
    private int borderCounter = 0;
    public static boolean collidedWithCandy = false;
    /**
     * 240 >> 1 = 120.
     */
    public static int START_PIT_Y = SceneGame.MINI_GAME_SCREEN_HEIGHT >> 1;
    private int tempCounter = 0;
    static boolean switchOutOfMiniGameSuccess = false;
    static boolean switchOutOfMiniGameFailure = false;
    public static long SYSTEM_TIME = 0L;
    public static long SYSTEM_TEMP = 0L;
    public static int TIME_CAL = 0;
    public static boolean GET_TIME = false;
    public static int TRACK_WIDTH = 120;
    /**
     * Shift binds after subtraction: (320 - 120) >> 1 = 100.
     * <p>
     * (320-120)>>1 = 100, the left edge of a track centred on screen.
     */
    public static int STYLUS_TIP = SceneGame.MINI_GAME_SCREEN_WIDTH - SceneGame.TRACK_WIDTH >> 1;
    public static int STYLUS_CURVE_PEAK_X = 0;
    public static int CURVE_RENDERING_WIDTH = 200;
    public static int BORDER_POINT_WIDTH = 6;
    public static int BORDER_POINT_HEIGHT = 6;
    public static int STYLUS_CURVE_PEAK_X_BUFFER = 0;
    public static boolean GENERATE_NEXT_CURVE = true;
    /**
     * Same expression as STYLUS_TIP, giving 100.0f.
     */
    public static float CURVENESS = SceneGame.MINI_GAME_SCREEN_WIDTH - SceneGame.TRACK_WIDTH >> 1;
    public static float CURVE_FACTOR = 1.0F;
    public static int CURVE_START = 0;
    public static float SPEED_TO_CURVE_RATIO = 0.0F;
    public static int FLAG_PLACE = 0;
    public static int FLAG_PLACE_RANDOM = 0;
    public static int FLAG_Y = 320;
    public static int PLACE_BETWEEN_FLAG = 20;
    public static int MAX_FLAG_OFFSET = 70;
    public static int MAX_FLAG_OFFSET_X = 5;
    public static int PATCH_Y = 320;
    public static int SNOW_PATCH_RANDOM = 0;
    public static int FLAG_Y_COORD = 0;
    public static int FLAG_X_COORD = 0;
    public static int FLAG_POINT_X = SceneGame.STYLUS_TIP;
    public static int FLAG_TAKEN = 0;
    public static int FLAG_HAS_TO_TAKEN = 0;
    public static boolean COLLISION_WITH_BORDER = false;
    public static boolean COLLISION_WITH_OBSTACLE = false;
    public static int TIME = 0;
    public static int SKEER_WIDTH = 40;
    public static int SKEER_HEIGHT = 47;
    /**
     * This static initializer reads the sprite width, so AppEngine.skiing_sprite2 must be set
     * before this class is first loaded. For a sprite width w the value is 160 - (w >> 1).
     * <p>
     * The class's static initialisation reads AppEngine.skiing_sprite2, so that image must be
     * loaded before SceneGame is first used.
     */
    public static int SKEER_X = (SceneGame.MINI_GAME_SCREEN_WIDTH >> 1)
			- (((Layer) AppEngine.skiing_sprite2).getWidth() >> 1);
    public static int SKIER_X = 0;
    public static int SKIER_Y = 0;
    public static int ANIM_COLLISION_TIME = 3;
    public static int BLINKING_EFFECT_INTERVAL = 30;
    public static int COLLISION_TIME = SceneGame.BLINKING_EFFECT_INTERVAL;
    public static boolean SHOW_SKIER = false;
    public static int SKIING_GAME_HUD = 20;
    public static boolean START_GAME = false; // game started
    public static int COUNTDOWN_TIMER_INTERVAL = 8;
    public static int GAME_COUNTDOWN_TIMER = SceneGame.COUNTDOWN_TIMER_INTERVAL;
    public static int GAME_TIMER_COUNT = 3;
    public static boolean skingSuccess = true;
    public static int flag_o = 0;
    public static boolean collission = false;
    public static int SKEER_BEHAVIOUR = 1;
    // Skiing Game Variables
    public static int CAMERA_PANNING_FACTOR = 0;
    public static int SKIER_CONDITION = 1;
    private AnimPlayer m_repairingAnimPlayer;
    private static final byte[] REPAIR_WIRE_DX = {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] REPAIR_WIRE_DY = {0, 1, -1, -2, 2, -1, 1, 0};
    /* Repair Minigame */
    private byte[][] m_repairWirePaths;
    private byte[] m_repairWireEnds;
    private short[][] m_repairWireStartEndsPos;
    private int m_repairingClippersPosF;
    private int m_repairingNumWires;
    private int m_repairingNumSparks;
    private int m_repairingSparkTimer;
    // minigame cleaning
    private AnimPlayer m_cleaningAnimPlayer;
    private int m_cleaningCursorPosXF;
    private int m_cleaningCursorPosYF;
    private int m_cleaningCursorDirtIndex;
    private int m_cleaningWobbleRange;
    private int m_cleaningWobbleAccelF;
    private int m_cleaningWobbleVelXF;
    private int m_cleaningWobbleVelYF;
    private int m_cleaningWobbleOffsetXF;
    private int m_cleaningWobbleOffsetYF;
    /*
     * Shopping Minigame
     */
    private int m_shoppingState;
    private int m_shoppingObjectType;
    private int m_shoppingTradeAmount;
    private short[] m_cheatMenu;
    private SDKString[] m_cheatMenuStrings;
    /** states during the loading process */
    private int m_loadingState;
    /** the background loading thread */
    private Thread m_loadingThread;
    /**
     * current loading thread state, 0=wait, 1=update loading, 2=quit thread
     */
    private int m_loadingThreadState;
    // purchase menu
    private static final int GAME_STATE_SHOPPING_BROWSE = 0;
    private static final int GAME_STATE_SHOPPING_IQUIRY = 1;
    // cheat menu
    private static final int CHEAT_MONEY = 0;
    private static final int CHEAT_TIME_1H = 1;
    private static final int CHEAT_TIME_1D = 2;
    private static final int CHEAT_MOTIVES = 3;
    private static final int CHEAT_STATIC_BASE_ID = 5;
    private static final short CHEAT_COUNT = 35;

    // ---- Members from SceneGame.java ----
	public SceneGame(AppEngine engine) {
		super(engine);
	}

	/**
	 * gets whether the scene is in house mode
	 * 
	 * @return whether the scene is in house mode
	 */
	public boolean isHouseMode() {
		return (m_mapMode == 0);
	}

	/**
	 * gets whether the scene is in macro map mode
	 * 
	 * @return whether the scene is in macro map mode
	 */
	public boolean isMapMode() {
		return (m_mapMode == 2);
	}

	/**
	 * gets whether the scene is in zoom map mode
	 * 
	 * @return whether the scene is in zoom map mode
	 */
	public boolean isZoomMapMode() {
		return (m_mapMode == 1);
	}

	/** starts a background thread to call updateLoadingState() */
	private void updateLoading(int dt) {
		// Called each frame while loading. The first call starts the worker thread; later calls
		// set the state back to 0 so the thread can run the next step, unless it is set to quit.
		m_engine.updateLoading(dt);

		// kick off the loading thread if it isn't started
		if (m_loadingThread == null) {
			DEBUG_SCENEGAMELOADING("thread starting");
			m_loadingThread = new Thread(this);
			m_loadingThreadState = 0;
			m_loadingThread.start();
		} else {
			synchronized (this) {
				if (m_loadingThreadState != 2) {
					m_loadingThreadState = 0;
				}
			}
		}
	}

	/**
	 * loads the level, called multiple times from the background loading thread
	 */
	public void run() {
		// Worker loop. State 0 means run one loading step, 1 means that step is done and the
		// thread idles, and 2 ends the thread. Each step first sets 1, so it runs once until
		// updateLoading resets the state to 0.
		while (m_loadingThreadState != 2) {
			if (m_loadingThreadState != 0) {
				try {
					synchronized (this) {
						DEBUG_SCENEGAMELOADING("thread waiting");
						// A reset to 0 is only seen when wait returns, which is after at most one
						// second unless the thread is notified.
						wait(1000);
					}
				} catch (InterruptedException e) {
				}
				continue;
			}
			m_loadingThreadState = 1;
			updateLoadingState();
		}
		DEBUG_SCENEGAMELOADING("thread quiting");
	}

	private void updateLoadingState() {
		AppEngine engine = m_engine;

		// what level-elements to load
		switch (m_loadingState) {
		// start loading
		case 0:
			AppEngine.timerBegin();
			m_loadingState++;
			break;

		case 1: {
			// setup SimWorld
			SimWorld simWorld = m_simWorld;
			simWorld.setViewport(m_viewportX, m_viewportY, m_viewportWidth,
					m_viewportHeight);
			m_refreshObjects = true;
			m_refreshObjectsSims = true;
			boolean centerOnPlayer = true;
			if (m_mapMode == 2) {
				initMacroMap();
			} else if (m_mapMode == 1) {
				initZoomMap();
				// With more than one sim on the zoom map, the cursor destination set by
				// initZoomMap is kept instead of centering on the player.
				if (getSimObjects().length > 1) {
					centerOnPlayer = false;
				}
			} else {
				// default map load.
				initHouseMap();
			}

			if (centerOnPlayer) {
				// center the cursor on the player sim
				MapObject player = getPlayerSim();
				int mapX = player.getPosX();
				int mapY = player.getPosZ();
				m_cursorDestX = simWorld.coordWorldToScreenX(mapX, mapY);
				m_cursorDestZ = simWorld.coordWorldToScreenY(mapX, mapY);
			}

			// snap cursor position to destination
			m_cursorPosX = m_cursorDestX;
			m_cursorPosZ = m_cursorDestZ;
			clearCameraFollow();
			snapCameraPosition();

			m_loadingState++;
			engine.loadImagesBegin();
			break;
		}

		// load images
		case 2:
			int flags = 8;
			switch (m_mapMode) {
			default:
				// An invalid mode asserts and then falls through to load as house mode.
				AppEngine.ASSERT(false, "invalid map mode");
				// fall through
			case 0:
				flags |= 0x10;

				// Christmas tree
				MapObject object = findRandomObjectByParentType(10);
				if (object != null) {
					// The tree type selects one flag. A single type value can set at most one of
					// these four bits.
					if (object.getType() == 46)
						flags |= 0x8000000;

					if (object.getType() == 48)
						flags |= 0x10000000;

					if (object.getType() == 50)
						flags |= 0x20000000;

					if (object.getType() == 52)
						flags |= 0x40000000;
				}
				break;

			case 1:
				// check if the lakeside objects also need to be loaded
				if (engine.getNextZoomMapId() == 41) {
					flags |= 0x20000;
				} else if (engine.getNextZoomMapId() == 43) {
					flags |= 0x40000;
				}
				break;

			case 2:
				flags |= 0x20;
				break;
			}

			// load and go to next state
			if (engine.loadImagesNext(flags)) {
				// loadImagesNext loads in steps and returns true once finished. Until then the
				// state stays 2 and this case runs again on the next step.
				m_loadingState++;
			}
			break;

		// set patch animation
		case 3: {
			// set patch image
			ResourceManager resourceManager = engine.getResourceManager();
			SimWorld simWorld = m_simWorld;

			if (isMapMode()) {
				// Patch source 0 is shared by all four slots. Patches 1 to 4 go into slots 0 to 3,
				// and images 40 and 37 always get the same slot.
				int[] sources = simWorld.getPatch(0);
				int toPatch = 0;
				int[] patches = simWorld.getPatch(1);
				AnimationManager.loadImage(resourceManager, 40, sources,
						patches, toPatch);
				AnimationManager.loadImage(resourceManager, 37, sources,
						patches, toPatch);
				toPatch++;

				patches = simWorld.getPatch(2);
				AnimationManager.loadImage(resourceManager, 40, sources,
						patches, toPatch);
				AnimationManager.loadImage(resourceManager, 37, sources,
						patches, toPatch);
				toPatch++;

				patches = simWorld.getPatch(3);
				AnimationManager.loadImage(resourceManager, 40, sources,
						patches, toPatch);
				AnimationManager.loadImage(resourceManager, 37, sources,
						patches, toPatch);
				toPatch++;

				patches = simWorld.getPatch(4);
				AnimationManager.loadImage(resourceManager, 40, sources,
						patches, toPatch);
				AnimationManager.loadImage(resourceManager, 37, sources,
						patches, toPatch);

				// load the player sim
				loadPlayerSim();

				// This break skips the shared increment below, so each branch advances the loading
				// state exactly once.
				m_loadingState++;
				break;

			} else {
				// get the initial sim objects to load
				loadNewSimBegin();

				// load the sims
				while (m_loadSimCount > 0) {
					// Loads every queued sim synchronously on the loading thread. updateLoadSim
					// lowers m_loadSimCount only when a sim's images finish, so this loops until
					// every queued bank is filled.
					updateLoadSim();
				}
			}

			m_loadingState++;
			break;
		}

		case 4: {
			// ambient sounds
			short[] sounds = null;
			int rate = 0;
			if (isMapMode()) {
				sounds = AMBIENT_MM_SOUNDS;
				rate = 3000; // 3 seconds
			} else if (engine.getNextZoomMapId() == 41) {
				sounds = AMBIENT_LAKESIDE_SOUNDS;
				rate = 8000; // 8 seconds
			} else if (engine.getNextZoomMapId() != -1) {
				sounds = AMBIENT_MM_SOUNDS;
				rate = 10000; // 10 seconds
			}

			m_ambientSounds = sounds;
			m_ambientSoundRate = rate;

			// next state
			m_loadingState++;
			break;
		}

		// done
		case 5: {
			stateTransition(m_initialState);

			if (isMapMode()) {
				showTutorialMessage((byte) 1);
			} else {
				showTutorialMessage((byte) 0);
			}

			// Setting 2 ends the worker loop once this step returns.
			synchronized (this) {
				m_loadingThreadState = 2;
			}
			AppEngine.timerEnd("loading");
			engine.setFadeStep(0x30303);
			engine.startFadeIn();
			break;
		}
		}
	}

	/* loading sims */

	/** debug message for loading a sim */
	private final void DEBUG_LOADSIM(String message) {
	}

	/** debug message for loading a scene */
	private void DEBUG_SCENEGAMELOADING(String message) {
	}

	/**
	 * resets the sim loading state and clears the loaded sim banks
	 */
	private void initSimAssets() {
		m_nextSimBank = 0;
		m_loadSimId = 0;
		m_loadSimCount = 0;

		DEBUG_LOADSIM("initSimAssets");

		// setup loaded sims flags if we're doing each sim on its own bank
		if (!isMapMode()) {
			// Four banks, each holding the id of the sim loaded there, with -1 marking a free
			// bank. Map mode never allocates these.
			if (m_loadedSims == null) {
				m_loadedSims = new byte[4];
			}
			AppEngine.fillArray(m_loadedSims, -1);
		}
	}

	/**
	 * queues the specified sim for loading into the next free bank
	 * 
	 * @param sim
	 *            simulant to load
	 */
	private void loadNewSim(MapObjectSim sim) {
		if (isMapMode()) {
			return;
		}

		// bring a sim in
		AppEngine.ASSERT((m_loadSimId == -1) || (m_state == 1),
				"trying to load too many sims mid-frame");
		m_loadSimCount++;

		// get the next free bank and assign it to the sim
		int nextBank = nextAvailableBank();
		AppEngine.ASSERT(nextBank != -1, "no banks available to load sim");
		// Stored as a byte, so a sim id must fit in a byte and must not be -1, which marks a free
		// bank.
		m_loadedSims[nextBank] = (byte) sim.getId();
	}

	/**
	 * starts loading the images for loading the next sim
	 */
	private void loadNewSimBegin() {
		// check if any sims need to be loaded
		for (int b = 0; b < 4; b++) {
			byte simId = m_loadedSims[b];
			// Picks the first bank that holds a sim whose images are not loaded yet, which is when
			// the sim's own bank is still -1.
			if ((simId != -1) && (findSim(simId).getBank() == -1)) {
				m_nextSimBank = b;
				m_loadSimId = simId;

				// get the patches and setup the texture loading
				m_simWorld.getSimPatches(simId, m_palSources, m_palPatches);
				m_engine.loadImagesBegin();
				return;
			}
		}

		AppEngine.ASSERT(false, "shouldn't get to here");
	}

	/**
	 * gets the next available sim bank, returns -1 if there are no more banks
	 * 
	 * @return the next available sim bank or -1
	 */
	private int nextAvailableBank() {
		// Returns the first free (-1) bank.
		return AppEngine.indexOf((byte) -1, m_loadedSims);
	}

	/**
	 * loads images for the next sim
	 */
	private void updateLoadSim() {
		AppEngine engine = m_engine;
		SimData simData = m_simData;
		int bank = m_nextSimBank;
		int simId = m_loadSimId;

		// attide
		int attide = simData.getSimAttribute(simId, 0);
		// Attribute 0 selects the image set: 512 when it is 0, otherwise 256.
		int flags = 256;
		if (attide == 0) {
			flags = 512;
		}

		// run gc before loading the sim images
		AppEngine.doGC();
		// load the images and setup the new sim
		if (engine.loadImagesNext(flags, m_palSources, m_palPatches, bank)) {
			// load the sim hair
			int hairImage = getSimHairImage(simId);
			AnimationManager.loadImage(engine.getResourceManager(), hairImage,
					m_palSources, m_palPatches, bank);
			findSim(simId).setBank(bank);

			// increment the bank
			m_loadSimId = -1;
			// loadNewSimBegin overwrites this with the next bank it finds.
			m_nextSimBank = bank + 1;
			m_loadSimCount--;

			if (simId == 0) {
				// loadPlayerSim refills m_palSources and m_palPatches with the player's patches,
				// so loadNewSimBegin must run after it to refetch the next sim's buffers.
				loadPlayerSim();
			}

			// more sims to load
			DEBUG_LOADSIM("finished loading sim");
			if (m_loadSimCount > 0) {
				DEBUG_LOADSIM("loading next sim");
				loadNewSimBegin();
			}
		}
	}

	/**
	 * loads images for the player sim
	 */
	private void loadPlayerSim() {
		// Overwrites the shared palette buffers; any sim load after this must fetch its patches
		// again.
		m_simWorld.getSimPatches(0, m_palSources, m_palPatches);

		// attide
		int attide = m_simData.getSimAttribute(0, 0);
		int flags = 8192;
		if (attide == 0) {
			flags = 4096;
		}

		// load
		m_engine.loadAllImages(flags, m_palSources, m_palPatches, 0);
	}

	/**
	 * gets the hair image for the sim, based on their id
	 * 
	 * @param simId
	 *            the sim's id to get the image for
	 * @return the image id for the sim's hair image
	 */
	private int getSimHairImage(int simId) {
		SimData simData = m_simData;
		int hairstyle = simData.getSimAttribute(simId, 2);

		if (simData.getSimAttribute(simId, 0) == 0) {
			// Hairstyles 0 to 2 each map to their own image. Any other value, including one out of
			// range, gets the last image of the set.
			return (hairstyle == 0 ? 86
					: (hairstyle == 1 ? 87
							: (hairstyle == 2 ? 88
									: 89)));
		}

		return (hairstyle == 0 ? 77
				: (hairstyle == 1 ? 78
						: (hairstyle == 2 ? 79
								: 80)));
	}

    // ---- Members from SceneGame.2.java ----
	
	public void start(int relState) {
		SimData c_simData = m_engine.getSimData();
		AppEngine.DEBUG_MEMORY("SceneGame.starting");

		c_simData.newScene();

		// Animation players and buffers are created on the first start only and reused, so start
		// can run again for each new scene.
		if (m_arrowLeftAnimPlayer == null)
		{
			m_arrowLeftAnimPlayer = new AnimPlayer();
			m_arrowRightAnimPlayer = new AnimPlayer();
		}

		m_state = 0;
		m_stateTime = 0;
		m_afterFadeState = 0;
		m_nextScene = 0;
		m_nextSceneState = -1;
		m_suppressMenus = false;

		// Must be computed before the viewport size, which subtracts it.
		m_hudBottomHeight = AnimationManager.getAnimFrameHeight(597, 0)
						  + AnimationManager.getAnimFrameHeight(596, 0);
		m_viewportX = 0;
		m_viewportY = 0;
		m_viewportWidth = ((Displayable)(m_engine)).getWidth() - m_viewportX;
		// Net deduction is 10 pixels plus the bottom HUD. Example: height 320 and
		// m_hudBottomHeight 40 give 320 - 15 - 0 + 5 - 40 = 270.
		m_viewportHeight = ((Displayable)(m_engine)).getHeight() - 15 - m_viewportY + 5 - m_hudBottomHeight;
		// Integer division, so partial rows are dropped. A 270 pixel viewport gives 270 / 26 = 10
		// context menu items.
		m_maxContextMenuItems = (short)(m_viewportHeight / 26);

		m_loadingThread = null;
		m_loadingThreadState = 0;

		initSimAssets();

		m_playedMapModeMoveMusic = false;
		m_tutorialMessageActive = false;

		m_normalTimeStep = 0;
		
		m_displayedMoney = c_simData.getMoney();
		m_postMessageBox = 0;

		m_curtainState = 0;
		m_tickerString1 = -1;
		m_tickerString2 = -1;

		m_cursorObject = null;
		m_cursorSelectFlags = 0;
		m_cursorSnapping = false;

		m_keyLeft = false;
		m_keyRight = false;
		m_keyDown = false;
		m_keyUp = false;

		m_cameraDestX = 0;
		m_cameraDestZ = 0;
		m_cameraVelX = 0;
		m_cameraVelZ = 0;
		m_cameraLastVelX = 0;
		m_cameraLastVelZ = 0;
		m_cameraAtDest = false;
		m_cameraFollowTarget = null;
		m_cameraFollowTargetReturn = false;

		m_objects = null;
		m_objectsSims = null;
		m_playerSim = null;

		if (m_objectStack == null)
		{
			m_objectStack = new Stack();
		}

		// The reused stack is emptied so objects from a previous scene do not remain.
		m_objectStack.removeAllElements();

		m_refreshObjects = true;
		m_refreshObjectsSims = true;

		m_contextMenuActive = false;
		m_contextMenuOnSubMenu = false;
		m_contextMenuBackCursor = 0;
		if (m_contextMenuItems == null)
		{
			m_contextMenuItems = new short[55];
			m_contextMenuActions = new short[55];
			m_contextMenuFullActions = new short[55];
		}
		m_contextMenuObject = null;
		
		m_pauseMenuActive = false;
		// The pause menu is built once, and its items appear in the order appended below.
		if (m_pauseMenuItems == null)
		{	
			short[] menuItems = new short[15];
			AppEngine.menuClear(menuItems, 69, m_engine.getMaxMenuItemsPerScreen());
			AppEngine.menuAppendItem(menuItems, 70);
			AppEngine.menuAppendItem(menuItems, 63);
			AppEngine.menuAppendItem(menuItems, 64);
			AppEngine.menuAppendItem(menuItems, 73);
			AppEngine.menuAppendItem(menuItems, 75);
			AppEngine.menuAppendItem(menuItems, 77);
			AppEngine.menuAppendItem(menuItems, 79);
			m_pauseMenuItems = menuItems;
		}
		m_pauseMenuState = 0;

		m_shortcutMenuActive = false;
		m_shortcutByShortcutKey = false;
		if (m_shortcutMenuItems == null)
		{
			m_shortcutMenuItems = new short[20];
		}

		m_quickLinksActive = false;
		if (m_quickLinksMenu == null)
		{
			m_quickLinksMenu = new short[25];
		}

		m_buyModeState = 0;
		m_buyModeObject = null;

		m_infoScreenState = -1;
		m_infoLoadedNPC = 0;
		m_infoScreenSimSelectedIndex = 0;
		m_infoScreenRecipeSelected = 0;
		m_infoScreenItemSelectedIndex = 0;
		
		m_jobOfferCareer = 0;
		m_jobOfferLevel = 0;
		
		m_payIncome = 0;
		m_quitJobConfirmed = false;

		m_showBonusUnlocked = false;
		m_showNewDream = false;
		m_showGetItem = -1;
		m_showGetItemQty = 0;
		m_showGetItemTitle = 0;
		m_showGetItemMessage = 0;

		m_simAIEventTimer = 0;
		m_ambientEventTimer = 0;
		m_ambientSounds = null;
		m_simInactivityTimer = 0;

		initActionQueue();
		
		m_simData = c_simData;
		m_simWorld = m_engine.getSimWorld();
		m_displayedMoodLevel = c_simData.getMoodLevel();
		m_timeHit = 0;
		
		m_showFetchQuestEnd = false;

		m_eventState = 0;
		m_preEventCursorObject = null;

		// MiniGames
		m_miniGameState = 0;
		m_miniGameTargetObject = null;
		if (m_cookingLevelsF == null)
		{
			m_cookingLevelsF = new int[4];
			m_displayedCookingLevelsF = new int[4];
			m_cookingPotContents = new byte[4];
		}

		m_repairWirePaths = null;
		m_repairWireEnds = null;
		m_repairWireStartEndsPos = null;

		m_shoppingState = 0;

		if (m_timeAnimPlayer == null)
		{
			m_timeAnimPlayer = new AnimPlayer();
			m_buffRisingAnimPlayer = new AnimPlayer();
			m_buffDroppingAnimPlayer = new AnimPlayer();
			m_cursorAnimPlayer = new AnimPlayer();

			m_dreamAnimPlayers = new AnimPlayer[4];
			for (int i = 0; i < 4; i++)
			{
				m_dreamAnimPlayers[i] = new AnimPlayer();
			}

			m_playerGemAnimPlayer = new AnimPlayer();
			
			m_miniGameAnimPool = new AnimPlayer[24];
			m_miniGameAnimPoolPos = new int[24][3];
			for (int i = 0; i < 24; i++)
			{
				m_miniGameAnimPool[i] = new AnimPlayer();
			}
		}
		m_timeAnimPlayer.startAnim(681, 20);
		m_buffRisingAnimPlayer.startAnim(646, 20);
		m_buffDroppingAnimPlayer.startAnim(645, 20);
		m_cursorAnimPlayer.startAnim(577, 20);
		m_playerGemAnimPlayer.startAnim(593, 20);

		initUI();

		// Reset first so a map mode from an earlier start never carries over when relState is not
		// one of the special values.
		m_mapMode = 0;

		// special initial states select the map mode and then continue in state 5
		if (relState == 99)
		{
			m_mapMode = 2;
		}
		else if (relState == 98)
		{
			m_mapMode = 2;
			relState = 5;
		}
		else if (relState == 100)
		{
			m_mapMode = 1;
			relState = 5;
		}
		else if (relState == 97)
		{
			m_timeHit = 30;
			relState = 5;
		}
		else if (relState == -1)
		{
			relState = 5;
		}

		this.m_initialState = relState;

		// Every start passes through state 1, which renders the loading screen and ignores keys.
		// The requested state is kept in m_initialState rather than entered directly.
		stateTransition(1);

		AppEngine.DEBUG_MEMORY("SceneGame.started");
	}
	
	public void pause() {

		// The pause menu opens only from state 5 or 16, and only if it is not already open.
		if ((m_state == 5 || m_state == 16) && !m_pauseMenuActive)
		{
			// For minigame type 4 the shared skier flags are reset, so the run is back at speed 0
			// with no countdown or game started.
			if( m_miniGameType == 4 )
			{
				SKIER_SPEED = 0;
				START_GAME = false;
				PRESS_OK = false;
				START_COUNTDOWN = false;
			}
			showPauseMenu();
		}

	}

	public void resume() {
		
	}
	
	public void end() {
		AppEngine.DEBUG_MEMORY("SceneGame.ending");

		m_simWorld.unload();

		AppEngine.DEBUG_MEMORY("SceneGame.end: unloaded SimWorld");

		// Bit 8 is cleared from this unload mask only when the next scene id is 2, so that scene
		// gets a different set of images unloaded than any other next scene.
		int flags = 2013688824;

		if (m_engine.getNextSceneId() == 2)
		{
			flags &= ~8;
		}
		
		m_engine.unloadAllImages(flags, -1);

		AppEngine.DEBUG_MEMORY("SceneGame.end: unloaded images");

		SDKSoundManager c_soundMgr = this.m_engine.getSoundManager();
		c_soundMgr.stopSounds();

		AppEngine.DEBUG_MEMORY("SceneGame.ended");
	}

	public void render(Graphics g) {
		AppEngine c_appEngine = this.m_engine;
		switch (m_state)
		{
		case 1:
			c_appEngine.renderLoading(g);
			break;
		// Both states draw the main scene dimmed under a message box.
		case 3:
		case 9:
			renderMain(g);
			c_appEngine.renderBackgroundDim(g);
			drawGenericMessageBox(g);
			renderSoftkeyBar(g);
			break;
		case 5:
			renderMain(g);
			renderSoftkeyBar(g);
			break;
		case 7:
			renderBuildMode(g);
			break;
		case 8:
			renderInfoScreen(g);
			break;
		case 10:
			renderJobOffer(g);
			break;
		case 11:
			renderPay(g);
			break;
		case 12:
			renderRaiseFailure(g);
			break;
		case 13:
			renderQuitJob(g);
			break;
		case 14:
			renderNewDream(g);
			break;
		case 15:
			renderShowGetItem(g);
			break;
		case 16:
			renderMiniGame(g);
			break;
		case 17:
			renderShopping(g);
			break;
		case 18:
			renderQuest(g);
			break;
		case 19:
			renderEvent(g);
			break;
		}
	}
	
	private void renderSoftkeyBar(Graphics g) {
		AppEngine c_appEngine = m_engine;
		c_appEngine.renderSoftkeyBar(g);

		// Scratch array reused on every draw instead of allocating a new one.
		int[] p = m_tempInt10;
		int x = ((Displayable)(c_appEngine)).getWidth() >> 1;
		int y = ((Displayable)(c_appEngine)).getHeight();
		AnimationManager.drawAnimFrame(g, 644, 0, x, y);

		AnimationManager.getAnimFrameFirePoint(p, 644, 0, 0);

		// The money text is anchored at the fire point of frame 0 of animation 644, which is drawn
		// at the bottom centre of the screen.
		x += p[0]; // shift x/y to the frame's fire point
		y += p[1];

		SDKString buffer = c_appEngine.clearStringBuffer();
		c_appEngine.appendMoneyToBuffer(m_displayedMoney);
		c_appEngine.drawString(buffer, 2, x, y, 24);
	}

	private void renderMain(Graphics g) {
		m_simWorld.renderWorld(g);

		if (!m_quickLinksActive)
		{
			renderHUDTop(g);
		}

		if (isCurtainActive())
		{
			renderCurtain(g); //Draw the curtain
		}

		if (m_pauseMenuActive)
		{
			renderCursor(g);
			renderContextRelationships(g);
			renderHUDBottom(g);
			renderHUDMoodSim(g);
			// if the pause menu is active, the context and shortcut menus are hidden
			renderPauseMenu(g);
		}
		else
		{
			if (!m_suppressMenus && m_contextMenuActive)
			{
				renderContextRelationships(g);
				renderHUDBottom(g);
				renderHUDMoodSim(g);
				renderContextMenu(g);
			}
			else
			{
				if (m_tutorialMessageActive)
				{
					renderContextRelationships(g);
					renderHUDBottom(g);
					renderHUDMoodSim(g);
					m_engine.renderBackgroundDim(g);
					drawTextScreen(g);
				}
				else
				{
					// State 16 draws no cursor.
					if (m_state != 16)//No cursor on minigames
					{
						renderCursor(g);
					}
					renderContextRelationships(g);
					renderHUDBottom(g);
					renderHUDMoodSim(g);
					if (!m_suppressMenus && m_shortcutMenuActive)
					{
						renderShortcutMenu(g);
					}
				}
			}
		}
	}
	
	private final void DEBUG_CHECKKEYS_SOUND(String debugOutput)
	{
	}

	public boolean checkKeys(int keyCode, int lastRepeatableKey, int activeRepeatableKeys, int lastInputKey) {
		if (super.checkKeys(keyCode, lastRepeatableKey, activeRepeatableKeys, lastInputKey))
		{
			SDKSoundManager c_soundMgr = this.m_engine.getSoundManager();
			c_soundMgr.setCurrentLoop(1);

			// 0x1020 is 4128, the same mask the confirm and fire checks pass. That key plays the
			// select sound only while the pause, context or shortcut menu is open.
			if ((activeRepeatableKeys & 0x1020) != 0)
			{
				if (m_pauseMenuActive || m_contextMenuActive || m_shortcutMenuActive)
				{
					DEBUG_CHECKKEYS_SOUND("SOUNDEVENT_UI_SELECT");
					c_soundMgr.playSound(3);
				}
			}
			else if ((lastRepeatableKey & 0x7d1b) != 0)
			{
				DEBUG_CHECKKEYS_SOUND("SOUNDEVENT_UI_SELECT");
				c_soundMgr.playSound(3);
			}
			else if ((lastRepeatableKey & 0x82e4) == 0
			&& (activeRepeatableKeys & 0x80000) == 0)
			{
				if ((activeRepeatableKeys & 0x6104) != 0
					&& getListCursor() != -1)
				{
					DEBUG_CHECKKEYS_SOUND("SOUNDEVENT_UI_NAVIGATE");
					c_soundMgr.playSound(0);
				}
				else if( (activeRepeatableKeys & 0x18050) != 0 )
				{
					DEBUG_CHECKKEYS_SOUND("SOUNDEVENT_UI_TOGGLE");
					c_soundMgr.playSound(1);
				}
			}
			else if (m_shortcutMenuActive || !m_contextMenuActive || m_contextMenuOnSubMenu)
			{
				DEBUG_CHECKKEYS_SOUND("SOUNDEVENT_UI_BACK");
				c_soundMgr.playSound(2);
			}

			// Returns true whenever the base check matched, whether or not a sound was played.
			return true;
		}
		return false;
	}

	public void processKeys(int keyCode, int lastRepeatableKey) {
		if (m_state == 1)
		{
			return;
		}

		// While a curtain is shown, keys are ignored unless the curtain is in state 2 or the pause
		// menu or a tutorial text (which holds the curtain still) is open.
		if (isCurtainActive())
		{
			if (m_curtainState != 2 && !m_pauseMenuActive && !m_tutorialMessageActive)
			{
				return;
			}
		}

		AppEngine c_appEngine = this.m_engine;

		// A pending after-fade state is entered here, on the first key pass after the fade colour
		// is reached. That key is then consumed and the fade back in starts.
		if (c_appEngine.fadeColorReached() && m_afterFadeState != 0)
		{
			stateTransition(m_afterFadeState);
			c_appEngine.startFadeIn();
			m_afterFadeState = 0;
			return;
		}

		if (c_appEngine.isFading())
		{
			return;
		}

		// Input priority matches the draw order in renderMain: pause menu, context menu, shortcut
		// menu, tutorial message, quick links, then the current state. m_suppressMenus skips the
		// context and shortcut menus but never the pause menu.
		if (m_pauseMenuActive)
		{
			processKeysPauseMenu(keyCode, lastRepeatableKey);
		}
		else
		{
			if (!m_suppressMenus && m_contextMenuActive)
			{
				processKeysContextMenu(keyCode, lastRepeatableKey);
			}
			else
			{
				if (!m_suppressMenus && m_shortcutMenuActive)
				{
					processKeysShortcutMenu(keyCode, lastRepeatableKey);
				}
				else
				{
					if (m_tutorialMessageActive)
					{
						processKeysTutorialMessage(keyCode, lastRepeatableKey);
					}
					else
					{
						if (m_quickLinksActive)
						{
							processKeysQuickLinks(keyCode, lastRepeatableKey);
						}
						else
						{
							switch (m_state)
							{
							case 3:
								processKeysSavePrompt(keyCode, lastRepeatableKey);
								break;
							case 5:
								processKeysMain(keyCode, lastRepeatableKey);
								break;
							case 7:
								processKeysBuildMode(keyCode, lastRepeatableKey);
								break;
							case 8:
								processKeysInfoScreen(keyCode, lastRepeatableKey);
								break;
							case 9:
								// handle keys input when showing message box
								processKeysMessageBox(keyCode, lastRepeatableKey);
								break;
							case 10:
								processKeysJobOffer(keyCode, lastRepeatableKey);
								break;
							case 11:
								processKeysPay(keyCode, lastRepeatableKey);
								break;
							case 12:
								processKeysRaiseFailure(keyCode, lastRepeatableKey);
								break;
							case 13:
								processKeysQuitJob(keyCode, lastRepeatableKey);
								break;
							case 14:
								processKeysNewDream(keyCode, lastRepeatableKey);
								break;
							case 15:
								processKeysShowGetItem(keyCode, lastRepeatableKey);
								break;
							case 16:
								processKeysMiniGame(keyCode, lastRepeatableKey);
								break;
							case 17:
								processKeysShopping(keyCode, lastRepeatableKey);
								break;
							case 18:
								processKeysQuest(keyCode, lastRepeatableKey);
								break;
							case 19:
								processKeysEvent(keyCode, lastRepeatableKey);
								break;
							}
						}
					}
				}
			}
		}
	}

	private void processKeysSavePrompt(int keyCode, int lastRepeatableKey) {
		// Confirm saves the app settings and then the game data before fading to state 2. The
		// other key reaches state 2 without saving.
		if( this.checkKeys(keyCode, lastRepeatableKey, 4128, 256) )
		{
			m_engine.saveRMSAppSettings();
			m_engine.saveRMSGameData();
			fadeStateTransition(2);
		}
		else if( this.checkKeys(keyCode, lastRepeatableKey, 0, 512) )
		{
			fadeStateTransition(2);
		}
	}

	private void processKeysMain(int keyCode, int lastRepeatableKey) {
		// Returns early so the cursor and fire handling never see the key that opened a menu.
		if (checkKeys(keyCode, lastRepeatableKey, 0, 5))
		{
			showPauseMenu();
			return;
		}
		else if (checkKeys(keyCode, lastRepeatableKey, 0, 1024))
		{
			showShortcutMenu();
			return;
		}

		processKeysCursor(keyCode, lastRepeatableKey);
		
		// Runs after processKeysCursor, so fire acts on the cursor as moved this frame.
		if (this.checkKeys(keyCode, lastRepeatableKey, 4128, 16) )
		{
			processKeysFire();
		}
		
		// 2048 opens info screen 4 and 1024 opens info screen 3. The 1024 menu key was already
		// handled above as a last input key.
		if (checkKeys(keyCode, lastRepeatableKey, 2048, 0))
		{
			stateTransition(8);
			stateTransitionInfoScreen(4);
			m_shortcutByShortcutKey = true;
		}
		else if (checkKeys(keyCode, lastRepeatableKey, 1024, 0))
		{
			stateTransition(8);
			stateTransitionInfoScreen(3);
			m_shortcutByShortcutKey = true;
		}
	}

	public void update(int timeStep) {

		this.m_stateTime += timeStep;

		// During loading, only the state timer advances; the HUD and scrollers are not updated.
		if (m_state == 1)
		{
			updateLoading(timeStep);
		}
		else
		{
			updateHUD(timeStep);
			m_engine.updateScrollers(timeStep);

			switch (m_state)
			{
			case 5:
				updateMain(timeStep);
				break;
			// Stays in state 6 until m_loadSimCount reaches 0, then switches to the main state 5.
			case 6:
				updateLoadSim();

				if (m_loadSimCount == 0)
				{
					stateTransition(5);
				}
				break;
			case 7:
				updateBuildMode(timeStep);
				break;
			case 8:
				updateInfoScreen(timeStep);
				break;
			case 16:
				updateMiniGame(timeStep);
				break;
			case 19:
				updateEvent(timeStep);
				break;
			}
		}
	}

    // ---- Members from SceneGame.3.java ----
    private void stateTransition(int state) {
        AppEngine engine = m_engine;
        // m_state is set before the switch because setupSoftkeys at the end reads it for the new
        // state.
        m_state = state;
        m_stateTime = 0;
        // Menus stay suppressed in every state except 5 and 7, which clear this again below.
        m_suppressMenus = true;
        engine.resetScrollers();
        stopCursor();

        switch (state) {
            case 1: // Loading
                m_loadingState = 0;
                m_contextMenuActive = false;
                m_pauseMenuActive = false;
                break;

            case 2: // Change scene
                // Uses m_nextScene and m_nextSceneState, so callers must set both before entering
                // state 2.
                engine.changeScene(m_nextScene, m_nextSceneState);
                break;

            case 3: // Save prompt
                hideMenus();
                prepareGenericMessageBox(87, 72);
                break;

            case 4: // Quit game
                engine.endGame();
                break;

            case 5: // Play
                setCursorSelectFlags(1);
                m_suppressMenus = false;
                break;

            case 6: // Loading new sim
                loadNewSimBegin();
                prepareGenericMessageBox(35, 36);
                break;

            case 7: // Buy mode
                m_suppressMenus = false;
                break;

            case 11:
                m_payIncome = m_simData.careerDayWorked();
                prepareGenericMessageBox(711, 710);
                break;

            case 15:
                prepareGenericMessageBox(m_showGetItemMessage, m_showGetItemTitle);
                break;
        }

        setupSoftkeys();
    }

    private void fadeStateTransition(int state) {
        // The state is only stored here. It is applied after the fade out. A second call during a
        // fade replaces the target without restarting the fade.
        m_afterFadeState = state;

        if (!m_engine.isFadingOut()) {
            m_engine.startFadeOut();
        }

        stopCursor();
    }

    private void changeSceneWithSavePrompt(int scene, int state) {
        if (m_engine.getSavePromptsEnabled()) {
            m_nextScene = scene;
            m_nextSceneState = state;
            // The chosen scene is kept for the save prompt, which shows first.
            stateTransition(3);
        }
        else {
            changeSceneWithFade(scene, state);
        }
    }

    private void changeSceneWithFade(int scene, int state) {
        m_nextScene = scene;
        m_nextSceneState = state;
        fadeStateTransition(2);
    }

    private void changeScene(int scene, int state) {
        m_nextScene = scene;
        m_nextSceneState = state;
        stateTransition(2);
    }

    private void setupSoftkeys() {
        int left = 0;
        int right = 0;

        // Priority order: pause menu, then context or shortcut menu (only when menus are not
        // suppressed), then tutorial, then quick links, and only after that the scene state.
        if (m_pauseMenuActive) {
            switch (m_pauseMenuState) {
                case 1:
                case 2:
                case 3:
                case 4:
                    left = 512;
                    right = 256;
                    break;

                default:
                    left = 4;
                    right = 16;
                    break;
            }
        }
        else if (!m_suppressMenus && m_contextMenuActive) {
            left = 4;
            right = 16;
        }
        else if (!m_suppressMenus && m_shortcutMenuActive) {
            left = 4;
            right = 16;
        }
        else if (m_tutorialMessageActive) {
            right = 8;
        }
        else if (m_quickLinksActive) {
            left = 4;
            right = 16;
        }
        else switch (m_state) {
            case 3: // Save prompt
                left = 512;
                right = 256;
                break;

            case 5: // Play
                left = 1;
                right = 1024;
                break;

            case 7:
                switch (m_buyModeState) {
                    case 1: // Browse buy items
                    case 2: // Browse sell items
                        left = 4;
                        right = 16;
                        break;

                    case 3: // Item purchased (pickup it up)
                    case 7: // Fabricate
                    case 8: // Output item selection
                        right = 8;
                        break;

                    case 4: // Confirm buy sim
                    case 11: // Confirm promise sim
                        left = 4;
                        right = 2048;
                        break;

                    case 5: // Confirm buy house
                    case 9: // Confirm buy
                        left = 512;
                        right = 256;
                        break;

                    case 10: // Upgrade
                        if (m_simWorld.getHouseUpgradeCost()
                                <= m_simData.getMoney()) { // Can afford?
                            left = 512;
                            right = 256;
                        }
                        else { // Can't afford
                            right = 8;
                        }
                        break;
                }
                break;

            case 8: // Information display
                switch (m_infoScreenState) {
                    case 0:
                        left = 4;
                        // The right key is shown only when there is at least one relationship.
                        right = m_simData.getRelationshipNthCount() > 0 ? 16 : 0;
                        break;

                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 9:
                    case 10:
                        left = 4;
                        break;

                    case 3:
                        left = 4;
                        if (m_simData.getDream() != -1) {
                            if (m_simData.isDreamToPromisePossible()) {
                                right = 8;
                            }
                        }
                        break;

                    case 6: // Display item details
                        left = 4;
                        int item = getInfoItem();
                        if (item != -1) {
                            if ((m_simWorld.getItemFlags(item) & 0x800) != 0) {
                                right = 16;
                            }
                        }
                        break;
                }
                break;

            case 9: // Mail
                right = 8;
                break;

            case 10: // Job offer screen
                if (m_jobOfferCareer != -1) {
                    left = 512;
                    right = 256;
                }
                else {
                    right = 8;
                }
                break;

            case 11:
                right = 8;
                break;

            case 12:
                right = 8;
                break;

            case 13: // Quit job prompt
                if (!m_quitJobConfirmed) {
                    left = 512;
                    right = 256;
                }
                else {
                    right = 8;
                }
                break;

            case 14: // Sim talk
                left = 128;
                right = 8;
                break;

            case 15:
                right = 8;
                break;

            case 16:
                left = 1;
                right = 64;
                break;

            case 17:
                if (m_shoppingState == 0) {
                    left = 4;
                    // A trade amount of zero leaves the right key empty.
                    if (m_shoppingTradeAmount > 0) {
                        right = 4096;
                    }
                    else if (m_shoppingTradeAmount < 0) {
                        right = 8192;
                    }
                }
                break;

            case 18:
                switch (m_questState) {
                    case 0:
                        left = 512;
                        right = 256;
                        break;

                    case 1:
                        right = 8;
                        break;

                    case 2:
                    case 3:
                        right = 8;
                        break;
                }
                break;

            case 19: // Event
                switch (m_eventState) {
                    case 3: // Wait
                        right = 8;
                        break;
                }
                break;
        }

        AppEngine engine = m_engine;
        // Clearing pending keys keeps a press made under the old soft keys from acting on the new
        // ones.
        engine.clearCommandKeys();
        engine.clearKeysPressedDown();
        engine.setSoftKeys(left, right);
    }

    /**
     * Only menus that are open are hidden.
     */
    private void hideMenus() {
        if (m_contextMenuActive) hideContextMenu();
        if (m_shortcutMenuActive) hideShortcutMenu();
        if (m_quickLinksActive) hideQuickLinks();
    }

    public void kickPlayer(int message, int title) {
        showMessageBox(message, title, 1);
    }

    public void killPlayer(int eventParam) {
        // The dynamic string -11 must be filled before event 0 uses it.
        m_engine.dynamicString(-11, eventParam, m_engine.getSimName());
        triggerEvent(0, -11, -1);
    }

    public void passOut() {
        // Action 6 starts before the curtain comes in.
        m_playerSim.beginSimAction(6, null);
        startCurtainIn();
    }

    public void goHome() {
        // The house id is set first because scene 2 is entered with it.
        m_engine.setNextHouseId(0);
        changeSceneWithSavePrompt(2, 97);
    }

    public void gotoWork() {
        changeSceneWithSavePrompt(2, 99);
    }

    public void gotoMap() {
        changeSceneWithSavePrompt(2, 98);
    }

    public void gotoMapForObject(MapObject object) {
        int type = object.getType();

        // Type 117 opens zoom map 41 with no encounter. Type 1 opens zoom map 43 with that sim as
        // the encounter.
        if (type == 117) {
            m_engine.setupEncounter(null);
            m_engine.setNextZoomMapId(41);
            changeSceneWithSavePrompt(2, 100);
        }
        else if (type == 1) {
            m_engine.setupEncounter((MapObjectSim)object);
            m_engine.setNextZoomMapId(43);
            changeSceneWithSavePrompt(2, 100);
        }
        else {
            // Assume it's a house
            int houseType;
            houseType = m_simWorld.getHouseForObject(type);
            m_engine.setNextHouseId(houseType);
            // Houses go to scene 2 with state -1 after the house id is set.
            changeSceneWithSavePrompt(2, -1);
        }
    }

    public void showTutorialMessage(byte type) {
        // Check if we've seen it before
        AppEngine engine = m_engine;
        if (engine.getRMSHasSeenTutorial(type)) {
            return;
        }

        // Remember
        engine.setRMSHasSeenTutorial(type);

        // Show it only if enabled
        if (!engine.getTutorialsEnabled()) {
            return;
        }

        if(type==0){
            isWinterToShow = true;
        }else {
            isWinterToShow = false;
        }
        // Prepare the text screen
        int message = 0;
        int messageId = 0;

        switch (type) {
            // No break after the assert, so any unknown type runs case 0 and shows those strings.
            default: // Invalid, falls back to the first message
                AppEngine.ASSERT(false, "Invalid message ID");
            case 0: // Main Page (Goals) Info
                message = 93;
                messageId = 94;
                break;

            case 1: // House (Map Overview) Info
                message = 97;
                messageId = 98;
                break;

            case 2: // Current House Info
                message = 99;
                messageId = 100;
                break;

            case 3: // Map Mode Info
                message = 101;
                messageId = 102;
                break;

            case 4: // Events Info
                message = 103;
                messageId = 104;
                break;

            case 5: // Lot Info
                message = 105;
                messageId = 106;
                break;

            case 6: // Motives Info
                message = 507;
                messageId = 107;
                break;

            case 7: // Buy Mode Info
                message = 521;
                messageId = 111;
                break;

            case 8: // Objects Info
                message = 514;
                messageId = 108;
                break;

            case 9: // Shortcuts Info
                message = 500;
                messageId = 109;
                break;

            case 10: // Time of Day Info
                message = 407;
                messageId = 114;
                break;

            case 11: // Soft Keys Info
                message = 410;
                messageId = 115;
                break;

            case 12: // WADs keys Info
                message = 411;
                messageId = 116;
                break;

            case 13: // Map Mode Info
                message = 416;
                messageId = 117;
                break;

            case 14: // Context Menu Info
                message = 415;
                messageId = 118;
                break;

            case 15: // Buddy List Info
                message = 417;
                messageId = 119;
                break;

            case 16: // Career Info
                message = 95;
                messageId = 96;
                break;

            case 17: // Options / Help Info
                message = 112;
                messageId = 113;
                break;
        }

        // Display it
        hideMenus();
        prepareTextScreen(messageId, message);
        m_tutorialMessageActive = true;
        setupSoftkeys();
    }

    private void processKeysTutorialMessage(int keysPressed, int timeStep) {
        // Text screen keys are handled before the dismiss check on every call.
        processKeysTextScreen(keysPressed);

        if (checkKeys(keysPressed, timeStep, 4096 | 32, 8)) {
            hideTutorialMessage();
        }
    }

    private void hideTutorialMessage() {
        m_tutorialMessageActive = false;
        if(isWinterToShow){
            // Dismissing tutorial 0 chains straight into tutorial 16. That call sets
            // isWinterToShow back to false, so the chain is one step long.
            showTutorialMessage((byte) 16);
        }else {
            setupSoftkeys();
        }
    }

    public int getNormalTimeStep() {
        return m_normalTimeStep;
    }

    private boolean gamePaused() {
        // Every state other than play counts as paused, so updateMain does nothing in menus,
        // prompts and screens.
        return m_pauseMenuActive
                || m_shortcutMenuActive
                || m_tutorialMessageActive
                || m_state != 5; // [play]
    }

    private void updateMain(int timeStep) {
        // Early out if game paused
        if (gamePaused()) return;
        SimData simData = m_simData;

        // Loading sim?
        if (m_loadSimCount > 0) {
            stateTransition(6); // [loading sim]
            return;
        }

        if (isCurtainActive()) {
            updateCurtain(timeStep);
        }

        // if tutorial is active do not check triggers
        if(!m_tutorialMessageActive &&!simData.isDelayed()){
           if(checkTriggers()){
               return;
           }
        }

        updateTicker(timeStep);

        // Update world
        m_normalTimeStep = timeStep;
        int simTimeStep = timeStep;
        if (simData.getFastforward()) {
            // Only object updates run at the faster rate. Cursor, camera, sim data and events keep
            // the real step. Example: 50 becomes 200.
            simTimeStep <<= 2; // Multiply by 4
        }
        updateObjects(simTimeStep);
        updateCursor(timeStep);
        updateCamera(timeStep);
        updateLeftRightArrows(timeStep); // For map mode (outside / zoom)(hud left & right arrows in zoom map)

        // Sim data, events, ambient sounds and sim actions all stand still while the curtain is up
        // or a fade is running.
        if (!isCurtainActive() && !m_engine.isFading()) {
            updateSimData(timeStep);

            // Any mode other than 2 or 0 is handled as zoom mode.
            if (m_mapMode == 2) {
                updateEventsMapMode(timeStep);
            } else if (m_mapMode == 0) {
                updateEventsHouse(timeStep);
            } else {
                updateEventsZoomMode(timeStep);
            }

            if (m_ambientSounds != null) {
                updateAmbientSounds(timeStep, m_ambientSoundRate, m_ambientSounds);
            }

            updateSimAction();
        }
    }

    private boolean checkTriggers() {
        SimData simData = m_simData;

        if (m_showFetchQuestEnd) {
            m_showFetchQuestEnd = false;
            stateTransition(18); // [quest]
            stateTransitionQuest(3); // [display completed fetch quest]
            return true;
        }
        else if (m_showGetItem != -1) {
            stateTransition(15); // [get item message]
            return true;
        }
        else if (simData.showPersonaComplete()) {
            triggerEvent(8, -1, -1); // Persona complete
            return true;
        }
        else if (m_showBonusUnlocked) {
            m_showBonusUnlocked = false;
            m_engine.unlockBonus();
            showMessageBox(793, 754);
            return true;
        }
        else if (simData.isFurnitureStageChange()) {
            showMessageBox(794, 795);
            return true;
        }
        else {
            int roomStringId = simData.getHouseUpgradeMessage();
            if (roomStringId != -1) {
                showMessageBox(roomStringId, 778);
                return true;
            }

            // The flag is cleared even when there is no dream, so no message is shown later for
            // this request.
            if (m_showNewDream) {
                m_showNewDream = false;
                if (simData.getDream() != -1) {
                    showNewDreamMessage();
                    return true;
                }
            }
        }

        return false;
    }

    private void updateHUD(int timeStep) {
        m_timeAnimPlayer.updateAnim(timeStep);

        // Interpolate displayed money towards to actual value
        int money = m_simData.getMoney();
        // Money keeps moving toward the real value even while paused. The icon animations below do
        // not.
        m_displayedMoney = interpolateValue(m_displayedMoney, money, timeStep, 9);

        // Update icon animations
        if (!gamePaused()) {
            m_buffDroppingAnimPlayer.updateAnim(timeStep);
            m_buffRisingAnimPlayer.updateAnim(timeStep);
            m_playerGemAnimPlayer.updateAnim(timeStep);
        }

        // Update dream anim players
        if (m_state == 5 // [play]
                && !m_shortcutMenuActive
                && !m_pauseMenuActive) {
            SimData simData = m_simData;

            for (int i = 0; i < m_dreamAnimPlayers.length; i++) {
                int promiseProgress = simData.getPromise(i);
                AnimPlayer animPlayer = m_dreamAnimPlayers[i];
                animPlayer.updateAnim(timeStep);
                // A finished player restarts as the dream animation if it just played 599 or if
                // that promise slot has progress.
                if (!animPlayer.isAnimating()
                        && (animPlayer.getAnimID() == 599 || promiseProgress != -1)) {
                    animPlayer.startAnim(598, 20); // Turn into dream
                }
            }
        }
    }

    private void renderHUDTop(Graphics graphics) {
        AppEngine engine = m_engine;
        SimData simData = m_simData;
        // This is the shared scratch array. Each fire point call overwrites it, so copy values out
        // before the next call.
        int[] tempInt4 = m_tempInt10;
        int x;
        int y;

        // The date plaque is anchored at the right edge of the viewport. Time and date positions
        // come from its fire points 0 and 1.
        x = m_viewportX + m_viewportWidth;
        y = m_viewportY;

        if (m_state == 7) { // [buy mode]
            // Draw "Buy Mode" tab
            int width = AnimationManager.getAnimFrameWidth(605, 0);
            int height = AnimationManager.getAnimFrameHeight(605, 0);
            // Right-aligned: the screen width minus the plaque width minus a 9 px margin.
            drawDropDownTitle(graphics, 3, ((Displayable)engine).getWidth() - width - 9, height + 3 - 1, 121);
        } else {
            // Action queue icons, laid out left to right
            int firstSize = AnimationManager.getAnimFrameWidth(4, 0);
            int fullSize = AnimationManager.getAnimFrameWidth(5, 0);
            // The first centre is offset by half the full icon size, but the first step uses the
            // wider first icon. Example: viewport 0, full 16, first 24 gives centres at 13, 39 and
            // 57.
            int actionX = m_viewportX + 5 + (fullSize >> 1);
            int actionY = y + 3 + (fullSize >> 1);
            final int ACTION_SPACING = 2;
            int size = fullSize;

            int actionCount = m_actionQueueSize;
            int[] actionQueueActions = m_actionQueueActions;
            MapObject[] actionQueueArg1s = m_actionQueueArg1s;

            for (int i = 0; i < actionCount; i++) {
                // Parse queue action
                int action = actionQueueActions[i];
                MapObject arg1 = actionQueueArg1s[i];

                int circleIndex = 5; // Smaller
                int iconWidth = size;

                if (i == 0) {
                    circleIndex = 4; // Circle
                    iconWidth = firstSize;
                }

                int icon = 203; // Arrow
                // The Goto action always shows the house icon, whatever its target.
                if (action == 108) { // Goto
                    icon = 3; // House icon
                } else if (arg1 != null) {
                    // Objects with flag 0x4000 get icon 6 only outside map mode.
                    if (arg1.getFlag(0x4000) && !isMapMode()) {
                        icon = 6;
                    } else {
                        icon = m_simWorld.getObjectActionIcon(arg1.getType());
                    }
                }

                // Draw the circle first, then the action icon on top of it
                AnimationManager.drawAnimFrame(graphics, circleIndex, 0, actionX, actionY);
                AnimationManager.drawAnimFrame(graphics, icon, 0, actionX, actionY);
                actionX += iconWidth + ACTION_SPACING;
            }
        }

        // Time
        int time = simData.getGameTime();

        SDKString hudString = engine.clearStringBuffer();
        engine.appendTimeToBuffer24Hour(time);

        int datePlaqueIndex = 605;
        AnimationManager.drawAnimFrame(graphics, datePlaqueIndex, 0, x, y);
        AnimationManager.getAnimFrameFirePoint(tempInt4, datePlaqueIndex, 0, 0);

        int timeX = x + tempInt4[0];
        int timeY = y + tempInt4[1];

        AnimationManager.getAnimFrameFirePoint(tempInt4, datePlaqueIndex, 0, 1);

        int dateX = x + tempInt4[0];
        int dateY = y + tempInt4[1];

        engine.drawString(hudString, 2, timeX + 1, timeY + 1, 24);
        engine.drawString(SimData.DAY_STRINGS[simData.getGameDay()], 2, dateX + 1, dateY + 1, 20);

        // Time of day indicators
        int pointIndex;
        int animIndex;

        if (gamePaused()) {
            pointIndex = 2;
            animIndex = 682;
        }
        else if (simData.getFastforward()) {
            pointIndex = 4;
            animIndex = 680;
        }
        else {
            pointIndex = 3;
            animIndex = 681;
        }

        final int milestoneDuration = 4;
        AnimPlayer timeAnimPlayer = m_timeAnimPlayer;
        timeAnimPlayer.startAnim(animIndex, milestoneDuration);

        // Draw time of day animation
        AnimationManager.getAnimFrameFirePoint(tempInt4, datePlaqueIndex, 0, pointIndex);
        AnimationManager.drawAnim(graphics, timeAnimPlayer, x + tempInt4[0], y + tempInt4[1]);
    }

    private void renderHUDBottom(Graphics graphics) {
        if(m_quickLinksActive){
            renderQuickLinks(graphics);
        }
        AppEngine engine = m_engine;
        SimData simData = m_simData;
        int[] tempInt4 = m_tempInt10;
        int x = engine.getHalfWidth();
        int y = ((Displayable)engine).getHeight() - 15;

        // Buffs (hide while context menu active)
        if (m_state != 16
                && m_state != 7 // hide buffs while in buy mode
                && getSimContext() == -1
                && ! m_quickLinksActive) {
            renderBuffs(graphics);
        }

        AnimationManager.drawAnimFrame(graphics, 597, 0, x, y);

        if(m_tickerString1!=-1) {
            renderTicker(graphics);
        }

        // Draw dream buddies
        AnimationManager.getAnimFrameCollisionBox(tempInt4, 597, 0, 0);
        int dreamX = x + tempInt4[0];
        int dreamY = y + tempInt4[1];

        // Always reads four players, so m_dreamAnimPlayers must hold at least four entries, even
        // though updateHUD loops over its actual length.
        for (int i = 0; i < 4; i++, dreamX += 16) {
            AnimPlayer animPlayer = m_dreamAnimPlayers[i];

            if (animPlayer.isAnimating()) {
                AnimationManager.drawAnim(graphics, animPlayer, dreamX, dreamY);
            }
        }

        // Motives
        AnimationManager.getAnimFrameCollisionBox(tempInt4, 597, 0, 1);

        final int ICON_SIZE_HALF = 8;
        // Shifts left by half an icon so each icon is centred in its 16 px slot.
        x += tempInt4[0] - ICON_SIZE_HALF;
        // Moves y to the vertical middle of the motive box.
        y += tempInt4[1] + (tempInt4[3] >> 1);

        int barMidX = x + tempInt4[2];
        int motiveCount = simData.getMotiveCount();

        // Draw low motives
        for (int i = 0; i < motiveCount && barMidX > x; i++) {
            int motive = simData.getMotiveLevel(i);
            if (motive < 2293760) {
                AnimationManager.drawAnimFrame(graphics, simData.getMotiveLowAnim(i), 0, barMidX, y);
                barMidX -= ICON_SIZE_HALF * 2;
            }
        }

        // Draw high motives
        for (int i = 0; i < motiveCount && barMidX > x; i++) {
            int motive = simData.getMotiveLevel(i);
            if (motive > 4259840) {
                AnimationManager.drawAnimFrame(graphics, simData.getMotiveHighAnim(i), 0, barMidX, y);
                barMidX -= ICON_SIZE_HALF * 2;
            }
        }
    }

    // ---- Members from SceneGame.4.java ----
    private void renderHUDMoodSim(Graphics m_graphics) {
        AppEngine m_engine = this.m_engine;
        int m_x = m_engine.getWidth() >> 1;
        int m_y = m_engine.getHeight() - 15;
        AnimationManager.drawAnimFrame(m_graphics, 596, 0, m_x, m_y);
        boolean isNegative = m_displayedMoodLevel < 0;
        // The mood is 16.16 and its integer part is treated as a percentage of the bar width.
        // Example: -50 gives half the bar, drawn to the left of the centre. The arithmetic shift
        // rounds down, so -0.5 shows as 1%.
        int m_portion = Math.abs(m_displayedMoodLevel >> 16);
        int m_moodBarWidth = AnimationManager.getAnimFrameWidth(594, 0);
        int m_width = ((m_moodBarWidth) * m_portion) / 100;
        int m_moodBarX = m_x + (isNegative ? -m_width : 0);
        int m_clipX = m_graphics.getClipX();
        int m_clipY = m_graphics.getClipY();
        int m_clipWidth = m_graphics.getClipWidth();
        int m_clipHeight = m_graphics.getClipHeight();
        // The clip limits the full bar frame to the computed slice. The old clip is restored
        // afterwards so later HUD drawing is not cut.
        m_graphics.setClip(m_moodBarX, m_clipY, m_width, m_clipHeight);
        AnimationManager.drawAnimFrame(m_graphics, isNegative ? 595 : 594, 0, m_x, m_y);
        m_graphics.setClip(m_clipX, m_clipY, m_clipWidth, m_clipHeight);
        drawHUDSim(m_graphics, m_x, m_y);
    }

    public void showMessageBox(int m_messageStringId, int m_titleStringId) {
        showMessageBox(m_messageStringId, m_titleStringId, 0);
    }

    public void showMessageBox(int m_messageStringId, int m_titleStringId, int m_postMessageBox) {
        hideQuickLinks();
        // The post-message type must be stored before the transition, because it is read when the
        // box is dismissed.
        this.m_postMessageBox = m_postMessageBox;
        prepareGenericMessageBox(m_messageStringId, m_titleStringId);
        stateTransition(9);
    }

    private void processKeysMessageBox(int m_keysPressed, int m_keysHeld) {
        if (checkKeys(m_keysPressed, m_keysHeld, 4128, 12)) {
            // Any other post-message value leaves the state unchanged.
            switch (m_postMessageBox) {
                case 0:
                    stateTransition(5);
                    break;
                case 1:
                    gotoMap();
                    break;
                case 2:
                    // The player is interrupted only while in action 165.
                    if (getPlayerSim().getSimAction() == 165) {
                        getPlayerSim().interrupt();
                    }
                    stateTransition(5);
                    break;
                case 3:
                    triggerEvent(6, -1, -1);
                    break;
                case 4:
                    triggerEvent(7, -1, -1);
                    break;
            }
        }
    }

    public boolean isCurtainActive() {
        return m_curtainState != 0;
    }

    public void startCurtainIn() {
        hideMenus();
        // The action is captured now, so the in and out updates act on what the sim was doing when
        // the curtain started.
        m_curtainPlayerAction = m_playerSim.getSimAction();
        stateTransitionCurtain(1);
    }

    public void startCurtainOut() {
        hideMenus();
        stateTransitionCurtain(2);
    }

    private void stateTransitionCurtain(int m_state) {
        m_curtainState = m_state;
        switch (m_state) {
            case 0:
                m_curtainTime = 0;
                break;
            case 1:
                m_simData.delayAlerts();
                m_curtainTime = 0;
                break;
            case 2:
                m_curtainTime = 1000;
                break;
            case 3:
                m_curtainTime = 1000;
                break;
        }
    }

    /**
     * Nothing advances until the camera has arrived. Alerts are delayed on every tick in every
     * active state. Phase 1 counts up to 1000 ms and phase 2 holds from 1000 to 1500 ms. Phase 3
     * counts back down to 0.
     */
    private void updateCurtain(int m_ms) {
        if (!m_cameraAtDest) {
            return;
        }
        switch (m_curtainState) {
            case 1:
                m_simData.delayAlerts();
                // The closed-screen work runs once, only after a full tick at 1000, when the
                // screen is completely black.
                if (m_curtainTime == 1000) {
                    stateTransitionCurtain(2);
                    doCurtainInUpdate();
                } else {
                    m_curtainTime = Math.min(m_curtainTime + m_ms, 1000);
                }
                break;
            case 2:
                m_simData.delayAlerts();
                m_curtainTime += m_ms;
                if (m_curtainTime >= 1500) {
                    stateTransitionCurtain(3);
                }
                break;
            case 3:
                m_simData.delayAlerts();
                if (m_curtainTime == 0) {
                    stateTransitionCurtain(0);
                    doCurtainOutUpdate();
                } else {
                    m_curtainTime = Math.max(m_curtainTime - m_ms, 0);
                }
                break;
        }
    }

    private void doCurtainInUpdate() {
        switch (m_curtainPlayerAction) {
            case 6:
                // Sims with a non-zero home are removed and the rest are reset to action 0.
                // Outside house 0 the scene changes instead.
                if (isHouseMode() && m_simWorld.getHouseId() == 0) {
                    putSimInBed(m_playerSim);
                    m_timeHit = 120;
                    m_simData.delayAlerts();
                    MapObjectSim[] m_simObjects = getSimObjects();
                    for (int i = 0; i < m_simObjects.length; i++) {
                        MapObjectSim m_sim = m_simObjects[i];
                        if (m_sim != m_playerSim) {
                            if (m_simData.getSimHome(m_sim.getId()) != 0) {
                                m_sim.destroy();
                            } else {
                                m_sim.beginSimAction(0, null);
                            }
                        }
                    }
                } else {
                    m_engine.setNextHouseId(0);
                    changeScene(2, 96);
                }
                break;
            case 123:
                m_simData.updateSkipSleeping(getPlayerSim().getFeedbackTime() - 15);
                break;
            case 141:
                MapObject[] m_mapObjects = getObjects();
                for (int i = 0; i < m_mapObjects.length; i++) {
                    m_mapObjects[i].destroy();
                }
                m_simWorld.prepareWorldHouse(0);
                break;
            case 165:
                AppEngine.ASSERT(m_playerSim.isWorking(), "sim not working!");
                m_simData.updateSkipWorking();
                cancelWorkMessages();
                m_playerSim.endSimPhase();
                break;
        }
    }

    private void doCurtainOutUpdate() {
        switch (m_curtainPlayerAction) {
            case 141:
                triggerEvent(5, -1, -1);
                break;
            case 165:
                finishWork();
                break;
            default:
                m_simData.delayAlerts();
                break;
        }
    }

    private void renderCurtain(Graphics m_graphics) {
        if (!m_cameraAtDest) {
            return;
        }
        // The curtain height is capped at 1000 ms, so the hold phase stays fully closed. Each bar
        // gets half plus one pixel, so an odd height leaves no gap. Example: viewport 201 at 1000
        // gives two bars of 101.
        int m_height = (m_curtainTime > 1000 ? 1000 : m_curtainTime) * m_viewportHeight / 1000;
        int m_top = (m_height >> 1) + 1;
        m_graphics.setColor(0x000000);
        m_graphics.fillRect(m_viewportX, m_viewportY, m_viewportWidth, m_top);
        m_graphics.fillRect(m_viewportX, m_viewportY + m_viewportHeight - m_top, m_viewportWidth, m_top);
    }

    public void showTickerMessage(int m_ticker1, int m_ticker2) {
        AppEngine m_engine = this.m_engine;
        m_tickerString1 = (short) m_ticker1;
        m_tickerString2 = (short) m_ticker2;
        m_tickerTimer = 0;
        m_tickerOffsetF = 0;
        // Lengths are in 16.16 and include a 5 px gap after each string, matching the spacing used
        // in renderTicker.
        m_tickerLengthF = (5 << 16) + (m_engine.getStringWidth(m_ticker1, 1) << 16);
        if (m_ticker2 != -1) {
            m_tickerLengthF += (5 << 16) + (m_engine.getStringWidth(m_ticker2, 1) << 16);
        }
    }

    public void cancelTickerMessage(int m_ticker1) {
        // Only the ticker currently showing that string is cancelled.
        if (m_tickerString1 == m_ticker1) {
            m_tickerString1 = -1;
        }
    }

    public boolean isShowingTickerMessage() {
        return m_tickerString1 != -1;
    }

    private void updateTicker(int m_ms) {
        if (m_tickerString1 != -1) {
            m_tickerTimer += m_ms;
            // The text sits still for 2000 ms, then scrolls at 3276 per ms, about 50 px/s, until
            // it has moved past its whole length.
            if (m_tickerTimer > 2000) {
                if (m_tickerOffsetF > m_tickerLengthF) {
                    m_tickerString1 = -1;
                    m_tickerString2 = -1;
                } else {
                    m_tickerOffsetF += m_ms * 3276;
                }
            }
        }
    }

    private void renderTicker(Graphics m_graphics) {
        AppEngine m_engine = this.m_engine;

        int m_y = AnimationManager.getAnimFrameHeight(679, 0);
        m_y = m_engine.getHeight() - 15 - m_hudBottomHeight - m_y;
        int[] m_tempInt10 = this.m_tempInt10;
        AnimationManager.getAnimFrameFirePoint(m_tempInt10, 679, 0, 0);
        int m_x = 0 + m_tempInt10[0];
        int m_textY = m_y + m_tempInt10[1];
        AnimationManager.drawAnimFrame(m_graphics, 679, 0, 0, m_y);
        // Blink during the first second
        if ((m_tickerTimer < 1000) && ((m_tickerTimer & 0x1FF) > 0x0FF)) {
            return;
        }
        m_x -= m_tickerOffsetF >> 16;
        // Anchor 20 is TOP|LEFT in MIDP Graphics.
        m_engine.drawString(m_tickerString1, 1, m_x, m_textY, 20);
        if (m_tickerString2 != -1) {
            m_x += m_engine.getStringWidth(m_tickerString1, 1) + 5;
            m_engine.drawString(m_tickerString2, 1, m_x, m_textY, 20);
        }
    }

    private void stopCursor() {
        m_keyLeft = false;
        m_keyRight = false;
        m_keyDown = false;
        m_keyUp = false;
        m_engine.clearKeysPressedDown();
        m_engine.clearCommandKeys();
    }

    private void processKeysCursor(int m_keys, int m_keysHeld) {
        processKeysCursorDirs(m_keys);
        // Any of these keys drops camera follow, after the direction flags are set.
        if ((m_keys & 0x1e3de) != 0) {
            clearCameraFollow();
        }
    }

    private void processKeysCursorDirs(int m_keys) {
        m_keyLeft = (m_keys & 0x8092) != 0;
        m_keyRight = (m_keys & 0x10248) != 0;
        m_keyUp = (m_keys & 0x200e) != 0;
        m_keyDown = (m_keys & 0x4380) != 0;
    }

    private void processKeysFire() {
        clearCameraFollow();
        if ((m_cursorObject != null) && m_cursorAtDest) {
            if (m_cursorObject == m_playerSim) {
                showQuickLinks();
            } else {
                showContextMenu(m_cursorObject);
            }
        } else if ((m_state == 5) && m_cursorAtDest) {
            SimWorld m_simWorld = this.m_simWorld;
            int m_targetX = m_simWorld.coordScreenToWorldX(m_cursorPosX, m_cursorPosZ);
            int m_targetZ = m_simWorld.coordScreenToWorldZ(m_cursorPosX, m_cursorPosZ);
            if (m_simWorld.isWorldPointWalkable(m_targetX, m_targetZ)) {
                processSimAction(108, null, m_targetX, m_targetZ);
            }
        }
    }

    private void renderCursor(Graphics m_graphics) {
        if ((m_buyModeState == 6) || (m_eventState == 1)) {
            return;
        }
        AppEngine m_engine = this.m_engine;
        SimWorld m_simWorld = this.m_simWorld;

        int m_cursorX = m_cursorPosX;
        int m_cursorZ = m_cursorPosZ;
        // In quick links mode the marker sits on the object's hotspot rather than the cursor's
        // in-flight position.
        if (m_quickLinksActive && (m_cursorObject != null)) {
            m_cursorX = m_cursorDestX;
            m_cursorZ = m_cursorDestZ;
        }
        // The cursor is stored in 16.16. Its integer part plus the camera pixel offset gives the
        // draw position.
        m_cursorX = (m_cursorX >> 16) + m_simWorld.getCameraPixelX();
        m_cursorZ = (m_cursorZ >> 16) + m_simWorld.getCameraPixelY();
        if (m_quickLinksActive) {
            renderQuickLinksMarker(m_graphics, m_cursorX, m_cursorZ);
        } else {
            AnimationManager.drawAnim(m_graphics, m_cursorAnimPlayer, m_cursorX, m_cursorZ);
            // The tooltip shows only during the first 1000 ms at rest on an object, and never for
            // string 27.
            if (m_cursorAtDest && (m_cursorObject != null) && (m_cursorAtDestTime < 1000)) {
                int m_tooltip = m_cursorObject.getTooltipStringId();
                if (m_tooltip != 27) {
                    int m_tooltipWidth = m_engine.getStringWidth(m_tooltip, 1);
                    int m_tooltipHeight = m_engine.getLineHeight(1) - 2;
                    int m_x = m_tooltipWidth + 3 + 3;
                    int m_y = m_tooltipHeight + 2 + 2;
                    // The box sits above and left of the cursor, with 3 px horizontal and 2 px
                    // vertical padding. Only x is clamped. Example: text 40 wide with cursor x 30
                    // gives 30-5-46 = -21, so 0.
                    m_x = Math.max(0, m_cursorX - 5 - m_x);
                    m_y = m_cursorZ - 5 - m_y;
                    AnimationManager.setColor(m_graphics, 77);
                    m_graphics.drawRect(m_x, m_y, m_tooltipWidth + 3 + 3, m_tooltipHeight + 2 + 2);
                    AnimationManager.setColor(m_graphics, 76);
                    m_graphics.fillRect(m_x + 1, m_y + 1, m_tooltipWidth + 3 + 3 - 1, m_tooltipHeight + 2 + 2 - 1);
                    // Anchor 17 is TOP|HCENTER, centring the text in the box.
                    m_engine.drawString(m_tooltip, 1, m_x + 3 + (m_tooltipWidth >> 1), m_y + 2, 17);
                }
            }
        }
    }

    private void updateCursorPosition(int m_ms) {
        if (!m_cursorSnapping) {
            int m_angleXF = (m_keyRight ? 65536 : 0) + (m_keyLeft ? -65536 : 0);
            int m_angleYF = (m_keyDown ? 65536 : 0) + (m_keyUp ? -65536 : 0);
            if ((m_angleXF != 0) || (m_angleYF != 0)) {
                changeCursorSnapCheck(MathExt.Fatan2(m_angleYF, m_angleXF));
            }
        }
        // While snapping, the destination is re-read from the hotspot every tick, so the cursor
        // follows a moving object.
        if (m_cursorSnapping) {
            if (m_cursorObject != null) {
                int[] m_tempInt10 = this.m_tempInt10;
                m_cursorObject.getHotSpot(m_tempInt10);
                m_cursorDestX = m_tempInt10[0];
                m_cursorDestZ = m_tempInt10[1];
            }
            // 19660 per ms in 16.16 is about 0.3 px/ms, so a 60 px snap takes about 200 ms.
            int m_speed = ((m_quickLinksActive ? 19660 * 1 : 19660) * (m_ms));
            // Deltas are cut to 8 fractional bits before taking the magnitude. The distance is
            // shifted back up by 8 to compare it with the 16.16 speed.
            int m_dx = (m_cursorDestX - m_cursorPosX) >> 8;
            int m_dz = (m_cursorDestZ - m_cursorPosZ) >> 8;
            int m_dist = MathExt.Fmag2(m_dx, m_dz);
            if (m_speed >= (m_dist << 8)) {
                m_cursorPosX = m_cursorDestX;
                m_cursorPosZ = m_cursorDestZ;
            } else {
                m_speed = MathExt.Fdiv(m_speed, m_dist);
                m_cursorPosX += MathExt.Fmul(m_dx, m_speed);
                m_cursorPosZ += MathExt.Fmul(m_dz, m_speed);
            }
            m_cursorAtDest = (m_cursorPosX == m_cursorDestX) && (m_cursorPosZ == m_cursorDestZ);
            m_cursorSnapping = m_cursorSnapping && !m_cursorAtDest;
        } else if (m_cursorSelectTimer <= 0) {
            // 13107 per ms is about 0.2 px/ms on each axis. Diagonals are not normalised, so they
            // move faster.
            int m_totalAngleXF = (m_keyRight ? 13107 : 0) + (m_keyLeft ? -13107 : 0);
            int m_totalAngleYF = (m_keyDown ? 13107 : 0) + (m_keyUp ? -13107 : 0);
            int m_angleXF = m_ms * m_totalAngleXF;
            int m_angleYF = m_ms * m_totalAngleYF;
            m_cursorPosX += m_angleXF;
            m_cursorPosZ += m_angleYF;
            if ((m_angleXF != 0) || (m_angleYF != 0)) {
                m_cursorObject = null;
                m_cursorSelectTimer = 0;
                TileMap m_tileMap = m_simWorld.getTileMap();
                final int m_borderSize = 15;
                // The cursor is kept 15 px inside the right and bottom map edges. Example: 20
                // tiles of 16 px give 320 px, so the limit is 305.
                int m_mapWidth = (m_tileMap.getWidth() * m_tileMap.getTileSizeX() << 16) - (m_borderSize << 16);
                int m_mapHeight = (m_tileMap.getHeight() * m_tileMap.getTileSizeY() << 16) - (m_borderSize << 16);
                m_cursorPosX = MathExt.clip(m_cursorPosX, 0, m_mapWidth);
                m_cursorPosZ = MathExt.clip(m_cursorPosZ, 0, m_mapHeight);
                m_cursorDestX = m_cursorPosX;
                m_cursorDestZ = m_cursorPosZ;
                m_cursorAtDest = true;
                m_cursorAtDestTime = 0;
            } else if ((m_cursorObject != null) && m_cursorAtDest) {
                int[] m_tempInt10 = this.m_tempInt10;
                m_cursorObject.getHotSpot(m_tempInt10);
                m_cursorDestX = m_tempInt10[0];
                m_cursorDestZ = m_tempInt10[1];
                m_cursorPosX = m_tempInt10[0];
                m_cursorPosZ = m_tempInt10[1];
            }
        }
        if (m_cursorAtDest) {
            m_cursorAtDestTime += m_ms;
        } else {
            m_cursorAtDestTime = 0;
        }
    }

    private void updateCursor(int m_quickLinksStateTime) {
        if (isCurtainActive()) {
            return;
        }
        // The position is frozen under the pause menu, but the cursor animation keeps running.
        if (!m_pauseMenuActive) {
            updateCursorPosition(m_quickLinksStateTime);
        }
        if (m_cursorObject != null) {
            if (m_cursorSelectTimer > 0) {
                m_cursorSelectTimer -= m_quickLinksStateTime;
            }
        }
        int m_anim = 576;
        if (((m_cursorAtDest && (m_cursorObject != null)) || m_contextMenuActive) || ((m_state == 7) && (m_buyModeState == 2))) {
            m_anim = 577;
        }
        m_cursorAnimPlayer.startAnim(m_anim, 4);
        m_cursorAnimPlayer.updateAnim(m_quickLinksStateTime);
    }

    public void setCursorObject(MapObject m_cursorObject) {
        this.m_cursorObject = m_cursorObject;
        if (m_cursorObject != null) {
            int[] m_tempInt10 = this.m_tempInt10;
            m_cursorObject.getHotSpot(m_tempInt10);
            m_cursorDestX = m_tempInt10[0];
            m_cursorDestZ = m_tempInt10[1];
            m_cursorSnapping = true;
            m_cursorAtDestTime = 0;
        } else {
            // Clearing the object stops any snap in place.
            m_cursorDestX = m_cursorPosX;
            m_cursorDestZ = m_cursorPosZ;
            m_cursorSnapping = false;
        }
    }

    /**
     * The current object is dropped if it does not carry the new flags.
     */
    private void setCursorSelectFlags(int m_selectFlags) {
        m_cursorSelectFlags = m_selectFlags;
        if ((m_cursorObject == null) || !m_cursorObject.getFlag(m_selectFlags)) {
            setCursorObject(null);
        }
    }

    private void changeCursorSnapCheck(int m_angle) {
        int[] m_tempInt10 = this.m_tempInt10;
        // Only objects closer than this distance are snapped to
        int m_minDist = 30 << 8;
        MapObject m_newCursorObject = null;
        int m_cursorX = this.m_cursorPosX;
        int m_cursorZ = this.m_cursorPosZ;
        // The angle is brought into the normalised range so that the difference taken against each
        // object's direction below compares like with like.
        m_angle = MathExt.normaliseAngleRadiansF(m_angle);
        MapObject[] m_objects = getObjects();
        int m_count = m_objects.length;
        int m_selectFlags = m_cursorSelectFlags;
        for (int i = 0; i < m_count; i++) {
            MapObject m_object = m_objects[i];
            m_object.getHotSpot(m_tempInt10);
            int m_x = m_tempInt10[0];
            int m_z = m_tempInt10[1];
            // The current cursor object is excluded, so each press moves on to a different object
            // instead of re-selecting the same one.
            if ((m_object != m_cursorObject) && m_object.getFlag(m_selectFlags)) {
                int m_maxOffsetX = m_viewportWidth << 16;
                int m_maxOffsetZ = m_viewportHeight << 16;
                int m_dx = Math.abs(m_cursorX - m_x);
                int m_dz = Math.abs(m_cursorZ - m_z);
                // An object exactly on the cursor is skipped because it has no direction to
                // compare. Objects more than one viewport width or height away on either axis are
                // ignored.
                if ((m_dx <= m_maxOffsetX) && (m_dz <= m_maxOffsetZ) && ((m_dx != 0) || (m_dz != 0))) {
                    int m_directionAngleF = MathExt.Fatan2(m_z - m_cursorZ, m_x - m_cursorX);
                    int m_deltaAngle = MathExt.normaliseAngleRadiansF(m_angle - m_directionAngleF);
                    // 51472 in 16.16 is about 0.785 rad, so only objects within roughly that much
                    // either side of the pressed direction count, a cone about 90 degrees wide.
                    if (Math.abs(m_deltaAngle) < 51472) {
                        int m_dist = MathExt.Fmag2((m_cursorX - m_x) >> 8, (m_cursorZ - m_z) >> 8);
                        if (m_dist < m_minDist) {
                            m_newCursorObject = m_object;
                            m_minDist = m_dist;
                        }
                    }
                }
            }
        }
        // If nothing qualifies the cursor is left alone and free movement applies this tick. A
        // successful snap blocks free movement for 200 ms so that a held key does not drag the
        // cursor straight off the new target.
        if (m_newCursorObject != null) {
            setCursorObject(m_newCursorObject);
            m_cursorSelectTimer = 200;
        }
    }

    /**
     * This picks the nearest object carrying the flags, with no range or direction limit. The
     * current object is excluded.
     */
    private void changeCursorDistanceCheck() {
        int[] m_tempInt10 = this.m_tempInt10;
        int m_minDist = Integer.MAX_VALUE;
        MapObject m_newCursorObject = null;
        int m_cursorX = this.m_cursorPosX;
        int m_cursorZ = this.m_cursorPosZ;
        MapObject[] m_objects = getObjects();
        int m_count = m_objects.length;
        int m_selectFlags = m_cursorSelectFlags;
        for (int i = 0; i < m_count; i++) {
            MapObject m_object = m_objects[i];
            m_object.getHotSpot(m_tempInt10);
            int m_x = m_tempInt10[0];
            int m_z = m_tempInt10[1];
            if ((m_object != m_cursorObject) && m_object.getFlag(m_selectFlags)) {
                int m_dist = MathExt.Fmag2((m_cursorX - m_x) >> 8, (m_cursorZ - m_z) >> 8);
                if (m_dist < m_minDist) {
                    m_newCursorObject = m_object;
                    m_minDist = m_dist;
                }
            }
        }
        if (m_newCursorObject != null) {
            setCursorObject(m_newCursorObject);
            m_cursorSelectTimer = 200;
        }
    }

    // ---- Members from SceneGame.5.java ----
    private void calcCameraDest() {
        // Snap camera destination
        SimWorld simWorld = m_simWorld;
        SimData simData = m_simData;
        int camDestX = m_cursorDestX;
        int camDestZ = m_cursorDestZ;

        if(m_cameraFollowTarget != null) {
            int[] p = m_tempInt10;
            m_cameraFollowTarget.getHotSpot(p);
            camDestX = p[0];
            camDestZ = p[1];
        } else {
            // Without a follow target, the camera offsets only for the context menu object, or for
            // the cursor object when it is the last NPC sim.
            if(m_contextMenuActive || (simData.getLastNPC() != -1)) {
                MapObject cameraAnchor = m_contextMenuObject;
                if(cameraAnchor == null) {
                    if((m_cursorObject != null) && m_cursorObject.getFlag(16384)) {
                        int simId = ((MapObjectSim) m_cursorObject).getId();
                        if(simId == simData.getLastNPC()) {
                            cameraAnchor = m_cursorObject;
                        }
                    }
                }
                if(cameraAnchor != null) {
                    // Shift by a quarter of the viewport width, direction depends on whether the anchor is a sim
                    int tileDistX = m_viewportWidth << 14;
                    if(cameraAnchor.getFlag(16384)) {
                        camDestX -= tileDistX;
                    } else {
                        camDestX += tileDistX;
                    }
                }
            }
        }

        TileMap tm = simWorld.getTileMap();
        // The camera centre is kept half a viewport from each map edge. For example, 20 tiles of
        // 24 with a 240 wide viewport limits x to 120..359 (before << 16). The clip uses these as
        // limits whether or not the map is wider than the viewport.
        int margX = simWorld.getViewportWidth() >> 1; // margin x
        int margZ = simWorld.getViewportHeight() >> 1; // margin z
        int minX = margX << 16;
        int maxX = ((tm.getWidth() * tm.getTileSizeX()) - margX - 1) << 16;
        int minZ = margZ << 16;
        int maxZ = ((tm.getHeight() * tm.getTileSizeY()) - margZ - 1) << 16;
        camDestX = MathExt.clip(camDestX, minX, maxX);
        camDestZ = MathExt.clip(camDestZ, minZ, maxZ);
        m_cameraDestX = camDestX;
        m_cameraDestZ = camDestZ;
    }

    public void setCameraFollow(MapObject followObj) {
        // Follow requests are ignored while the context menu or quick links are open. Passing null
        // starts a return, which lasts until clearCameraFollow.
        if(!m_contextMenuActive && !m_quickLinksActive) {
            m_cameraFollowTarget = followObj;
            m_cursorObject = null;
            if(followObj == null) {
                m_cameraFollowTargetReturn = true;
            }
        }
    }

    public void clearCameraFollow() {
        m_cameraFollowTarget = null;
        m_cameraFollowTargetReturn = false;
    }

    public MapObject getCameraFollow() {
        return m_cameraFollowTarget;
    }

    private void updateCamera(int ticks) {
        SimWorld simWorld = m_simWorld;
        // Speeds are 16.16 fixed point per tick. MAXVEL truncates to 11534, MINVEL to 1441 and
        // ACCEL to 32. Changing the scale here changes camera speed everywhere.
        final int MAXVEL = (int) (0.176 * (1 << 16));
        final int MINVEL = (int) (0.022 * (1 << 16));
        final int ACCEL = (int) (0.0005 * (1 << 16));
        int maxvel = MAXVEL;
        int minvel = MINVEL;
        int accel = ACCEL;

        // Quick links move the camera three times faster
        if(m_quickLinksActive) {
            // 196608 is 3.0 in 16.16 fixed point. Only the top speed and acceleration are tripled;
            // the starting speed stays at minvel.
            maxvel = MathExt.Fmul(maxvel, 196608);
            accel = MathExt.Fmul(accel, 196608);
        }

        int camPosX = simWorld.getCameraPosX();
        int camPosZ = simWorld.getCameraPosZ();

        calcCameraDest();

        int cdx = MathExt.sign(m_cameraDestX - camPosX);
        int cdz = MathExt.sign(m_cameraDestZ - camPosZ);

        // Each axis keeps accelerating only while it still moves toward the destination. A
        // reversal restarts at minvel in the new direction. Arriving with leftover velocity flips
        // it to minvel the other way, and the overshoot clamp below keeps that flip from moving
        // the camera.
        if((cdx > 0) && (m_cameraLastVelX > 0)) {
            m_cameraVelX += (accel * ticks);
        } else if((cdx > 0) && (m_cameraLastVelX <= 0)) {
            m_cameraVelX = minvel;
        } else if((cdx < 0) && (m_cameraLastVelX < 0)) {
            m_cameraVelX -= (accel * ticks);
        } else if((cdx < 0) && (m_cameraLastVelX >= 0)) {
            m_cameraVelX = -minvel;
        } else if((cdx == 0) && (m_cameraLastVelX > 0)) {
            m_cameraVelX = -minvel;
        } else if((cdx == 0) && (m_cameraLastVelX < 0)) {
            m_cameraVelX = minvel;
        }

        // Clamp after accelerating, so accel * ticks on a long frame cannot exceed maxvel.
        if(m_cameraVelX < -maxvel) {
            m_cameraVelX = -maxvel;
        }
        if(m_cameraVelX > maxvel) {
            m_cameraVelX = maxvel;
        }

        if((cdz > 0) && (m_cameraLastVelZ > 0)) {
            m_cameraVelZ += (accel * ticks);
        } else if((cdz > 0) && (m_cameraLastVelZ <= 0)) {
            m_cameraVelZ = minvel;
        } else if((cdz < 0) && (m_cameraLastVelZ < 0)) {
            m_cameraVelZ -= (accel * ticks);
        } else if((cdz < 0) && (m_cameraLastVelZ >= 0)) {
            m_cameraVelZ = -minvel;
        } else if((cdz == 0) && (m_cameraLastVelZ > 0)) {
            m_cameraVelZ = -minvel;
        } else if((cdz == 0) && (m_cameraLastVelZ < 0)) {
            m_cameraVelZ = minvel;
        }

        if(m_cameraVelZ < -maxvel) {
            m_cameraVelZ = -maxvel;
        }
        if(m_cameraVelZ > maxvel) {
            m_cameraVelZ = maxvel;
        }

        int newCamPosX = camPosX + (m_cameraVelX * ticks);
        int newCamPosZ = camPosZ + (m_cameraVelZ * ticks);
        boolean camDestXChanged = false;
        boolean camDestZChanged = false;
        // Overshooting snaps to the destination and counts as arrived. Without the snap the camera
        // would oscillate around the target.
        if(((m_cameraVelX > 0) && (newCamPosX > m_cameraDestX)) || ((m_cameraVelX < 0) && (newCamPosX < m_cameraDestX))) {
            camDestXChanged = true;
            newCamPosX = m_cameraDestX;
        } else {
            camDestXChanged = (newCamPosX == m_cameraDestX);
        }
        if(((m_cameraVelZ > 0) && (newCamPosZ > m_cameraDestZ)) || ((m_cameraVelZ < 0) && (newCamPosZ < m_cameraDestZ))) {
            camDestZChanged = true;
            newCamPosZ = m_cameraDestZ;
        } else {
            camDestZChanged = (newCamPosZ == m_cameraDestZ);
        }

        m_cameraLastVelX = m_cameraVelX;
        m_cameraLastVelZ = m_cameraVelZ;
        simWorld.setCameraPosX(newCamPosX);
        simWorld.setCameraPosZ(newCamPosZ);
        m_cameraAtDest = camDestXChanged && camDestZChanged;

        // The cursor moves by the camera's actual displacement, so it holds its screen position
        // while following, and while returning after the follow target was dropped.
        if((m_cameraFollowTarget != null) || m_cameraFollowTargetReturn) {
            // Cursor Follow Camera, also only if following returning
            m_cursorPosX += (newCamPosX - camPosX);
            m_cursorPosZ += (newCamPosZ - camPosZ);
        }
    }

    private void snapCameraPosition() {
        calcCameraDest();
        m_simWorld.setCameraPosX(m_cameraDestX);
        m_simWorld.setCameraPosZ(m_cameraDestZ);
        m_cameraAtDest = true;
    }

    public void snapCameraAndCursor(MapObject obj) {
        setCursorObject(obj);
        // The cursor destination is read only after setCursorObject(obj). The camera snap then
        // uses that same destination.
        m_cursorPosX = m_cursorDestX;
        m_cursorPosZ = m_cursorDestZ;
        snapCameraPosition();
    }

    private void initHouseMap() {
        AppEngine engine = m_engine;
        m_simWorld.prepareWorldHouse(engine.getNextHouseId());

        // State 96 is consumed once and replaced by 5, so a later house load does not put the sim
        // to bed again.
        if(m_initialState == 96) {
            m_initialState = 5;

            // put sim in bed (sleep)
            putSimInBed(m_playerSim);
            m_timeHit = 120;
            m_simData.delayAlerts();

            startCurtainOut();
        }
    }

    private void initZoomMap() {
        m_simWorld.prepareWorldZoomMap(m_engine.getNextZoomMapId());

        MapObjectSim[] sims = getSimObjects();
        for(int i = 0; i < sims.length; i++) {
            MapObjectSim obj = sims[i];
            // Every sim except id 0 gets need flag 32.
            if(obj.getId() != 0) {
                obj.setNeedFlag(32);
            }
        }
    }

    private void initMacroMap() {
        boolean daytime = false;

        // State 99 is consumed once and turns on daytime for this load only.
        if(m_initialState == 99) {
            m_initialState = 5;
            daytime = true;
        }

        m_simWorld.prepareWorldMacromap(daytime);

        m_playerSim.setFlag(1);
    }

    public MapObject[] getObjects() {
        if(m_refreshObjects) {
            m_refreshObjects = false;
            // Lazily copies the stack into an array. The array is reused only when the count is
            // unchanged, because copyInto needs room for every element.
            if((m_objects == null) || (m_objects.length != m_objectStack.size())) {
                m_objects = null;
                m_objects = new MapObject[m_objectStack.size()];
            }

            m_objectStack.copyInto(m_objects);
        }

        return m_objects;
    }

    public MapObjectSim[] getSimObjects() {
        if(m_refreshObjectsSims) {
            m_refreshObjectsSims = false;

            MapObject[] objects = getObjects();
            int count = 0;

            // Counts first so the cached sim array can be kept when the number of sims has not
            // changed.
            for(int i = 0; i < objects.length; i++) {
                if(objects[i].getFlag(16384)) {
                    count++;
                }
            }

            MapObjectSim[] simObjs = m_objectsSims;
            if((m_objectsSims == null) || (m_objectsSims.length != count)) {
                m_objectsSims = null;
                simObjs = new MapObjectSim[count];
                m_objectsSims = simObjs;
            }

            int c = 0;
            for(int i = 0; i < objects.length; i++) {
                if(objects[i].getFlag(16384)) {
                    simObjs[c++] = (MapObjectSim) objects[i];
                }
            }
        }

        return m_objectsSims;
    }

    public MapObjectSim getPlayerSim() {
        return m_playerSim;
    }

    public MapObject findRandomObjectByType(int type) {
        AppEngine engine = m_engine;
        MapObject o4 = null;
        // at random
        MapObject[] objects = getObjects();
        // The scan starts at a random offset and wraps, so every object is checked exactly once.
        // With 5 objects and offset 3 the order is 3, 4, 0, 1, 2.
        int rand_count = engine.rand(0, objects.length - 1);
        for(int ai = 0; ai < objects.length; ai++) {
            o4 = objects[(ai + rand_count) % objects.length];
            if(o4.getType() == type) {
                return o4;
            }
        }
        return null;
    }

    public MapObject findObjectByTypeNearest(int type, int posx, int posz) {
        MapObject o4 = null;
        int dist = -1;
        MapObject[] objects = getObjects();
        for(int ai = 0; ai < objects.length; ai++) {
            MapObject o = objects[ai];
            if(o.getType() == type) {
                int newd = Math.abs(posx - o.getPosX()) + Math.abs(posz - o.getPosZ());
                // Manhattan distance. The o4 == null test lets the first match replace the -1
                // placeholder. On ties the earlier object wins.
                if((newd < dist) || (o4 == null)) {
                    dist = newd;
                    o4 = o;
                }
            }
        }
        return o4;
    }

    public boolean isObjectAt(int parentType, int posX, int posZ) {
        SimWorld simWorld = m_simWorld;
        int tx = simWorld.coordWorldToWorldTileX(posX);
        int tz = simWorld.coordWorldToWorldTileZ(posZ);
        MapObject[] objects = getObjects();
        for(int ai = 0; ai < objects.length; ai++) {
            MapObject o = objects[ai];
            if(o.getParentType() == parentType) {
                int ox = simWorld.coordWorldToWorldTileX(o.getPosX());
                int oz = simWorld.coordWorldToWorldTileZ(o.getPosZ());
                if((ox == tx) && (oz == tz)) {
                    return true;
                }
            }
        }
        return false;
    }

    public MapObject findRandomObjectByParentType(int parentType) {
        AppEngine engine = m_engine;
        MapObject o4 = null;
        // at random
        MapObject[] objects = getObjects();
        int rand_count = engine.rand(0, objects.length - 1);
        for(int ai = 0; ai < objects.length; ai++) {
            o4 = objects[(ai + rand_count) % objects.length];
            if(o4.getParentType() == parentType) {
                return o4;
            }
        }
        return null;
    }

    public MapObject findRandomNeedObject(int needFlag) {
        AppEngine engine = m_engine;
        SimWorld simWorld = m_simWorld;
        MapObject o4 = null;
        // at random
        MapObject[] objects = getObjects();
        int rand_count = engine.rand(0, objects.length - 1);
        for(int ai = 0; ai < objects.length; ai++) {
            o4 = objects[(ai + rand_count) % objects.length];
            // The object's type must provide one of the requested need bits, have a free occupancy
            // slot and have neither runtime flag in 768 set.
            if(
                ((simWorld.getObjectNeed(o4.getType()) & needFlag) != 0) &&
                o4.occupiedIsAnyAvailable() &&
                !o4.getRuntimeFlag(768)
            ) {
                return o4;
            }
        }
        return null;
    }

    public MapObjectSim findSim(int simId) {
        MapObjectSim[] sims = getSimObjects();
        for(MapObjectSim sim : sims) {
            if(sim.getId() == simId) {
                return sim;
            }
        }
        return null;
    }

    public MapObject createObject(int type, int posX, int posZ, int sideMask, int extraData) {
        int flags = m_simWorld.getObjectFlags(type);

        // types 2 and 3 always get a plain object in zoom map mode
        if(isZoomMapMode() && ((type == 2) || (type == 3))) {
            flags |= 0x2000;
        }

        MapObject obj = null;
        // 0x4000 is the same bit that getFlag(16384) tests elsewhere. A type with neither 0x4000
        // nor 0x2000 creates nothing and returns null.
        if((flags & 0x4000) != 0) {
            obj = new MapObjectSim(this);
            // A later type 0 sim replaces the player sim reference.
            if(type == 0) {
                m_playerSim = (MapObjectSim) obj;
            }
        } else if((flags & 0x2000) != 0) {
            obj = new MapObject(this);
        }

        if(obj != null) {
            obj.init(type, posX, posZ, sideMask, extraData);
            addObject(obj);

            // Images are loaded only after the sim is on the object stack.
            if(obj.getFlag(16384)) {
                loadNewSim((MapObjectSim) obj);
            }
        }

        return obj;
    }

    public MapObject createObjectOnObjectInterestPoint(int type, MapObject onObj, int extraData) {
        int[] interestPoint = m_tempInt10; // x,z
        int annoyCount = 0;

        // get walkable interest point
        do {
            onObj.getInterestPoint(interestPoint, annoyCount++);
        } while(!m_simWorld.isWorldPointWalkable(interestPoint[0], interestPoint[1]));

        return createObject(type, interestPoint[0], interestPoint[1], 0, extraData);
    }

    public MapObject createObjectOnWorldTile(int type, int tileX, int tileZ, int sideMask, int extraData) {
        SimWorld simWorld = m_simWorld;
        return createObject(
                    type,
                    simWorld.coordWorldTileToWorldCenterX(tileX),
                    simWorld.coordWorldTileToWorldCenterZ(tileZ),
                    sideMask, extraData);
    }

    public void createEffectAnim(int posX, int posZ, int iap, int level) {
        MapObject fx = createObject(7, posX, posZ, 3, -1);
        if(fx != null) {
            fx.effectPlayAnim(iap, level);
        }
    }

    public void createEffectMoney(int posX, int posZ, int price) {
        MapObject fx = createObject(8, posX, posZ, 3, -1);
        if(fx != null) {
            fx.effectShowMoney(price);
        }
    }

    private void addObject(MapObject obj) {
        obj.applyFootprint(true);
        m_objectStack.addElement(obj);
        m_refreshObjects = true;

        if(obj.getFlag(16384)) {
            m_refreshObjectsSims = true;
        }
    }

    public void removeObject(MapObject obj) {
        // Cursor and context menu references are cleared before the object leaves the stack, so
        // neither keeps pointing at it.
        if(m_cursorObject == obj) {
            setCursorObject(null);
        }
        if(m_contextMenuActive) {
            if(m_contextMenuObject == obj) {
                hideContextMenu();
            }
        }

        // The id is read before removal; -1 means the object is not a sim.
        int simId = -1;
        if(obj.getFlag(16384)) {
            simId = obj.getId();
        }

        obj.applyFootprint(false);
        m_objectStack.removeElement(obj);
        m_refreshObjects = true;

        if(simId != -1) {
            m_refreshObjectsSims = true;
            final byte[] loadedSims = m_loadedSims;
            int loadedId = AppEngine.indexOf(simId, loadedSims);
            if(loadedId != -1) {
                // Free Sim imgs
                int freeMask = 0x4000;
                int simType = m_simData.getSimAttribute(simId, 0);
                if(simType == 0) {
                    freeMask |= 512;
                } else {
                    freeMask |= 256;
                }
                m_engine.unloadAllImages(freeMask, loadedId);
                loadedSims[loadedId] = -1;
            }
        }
    }

    private void updateObjects(int ticks) {
        // Flush stack to array
        MapObject[] objects = getObjects();

        // Updates run over the array taken here. Objects created or removed meanwhile only mark
        // the stack dirty for the next getObjects.
        if(objects != null) {
            for(int i = 0; i < objects.length; i++) {
                MapObject obj = objects[i];
                obj.update(ticks);
            }
        }
    }

    private void updateObjectTypes(int ticks, int type) {
        // Flush stack to array
        MapObject[] objects = getObjects();

        if(objects != null) {
            for(int i = 0; i < objects.length; i++) {
                MapObject obj = objects[i];
                if(obj.getType() == type) {
                    obj.update(ticks);
                }
            }
        }
    }

    public void removeBuildPoints() {
        MapObject[] objects = getObjects();
        for(int i = 0; i < objects.length; i++) {
            MapObject o = objects[i];
            if(o.getFlag(4)) {
                o.destroy();
            }
        }
    }

    public MapObject getContextMenuObject() {
        return m_contextMenuObject;
    }

    public void showContextMenu(MapObject forObj) {
        SimData simData = m_simData;

        // Show Context Menu of given object
        if(m_shortcutMenuActive) {
            hideShortcutMenu();
        }

        stopCursor();

        short[] menu = m_contextMenuItems;
        short[] menuActions = m_contextMenuActions;

        // Opening a menu clears the last NPC, so getSimContext and calcCameraDest switch to the
        // menu object.
        simData.setLastNPC(-1);

        m_contextMenuActive = true;
        m_contextMenuOnSubMenu = false;
        m_contextMenuBackCursor = -1;
        m_contextMenuObject = forObj;

        if(m_state == 7) {
            m_contextMenuObject.createBuildContextMenu(menu);
            // Force clip
            menu[4] = m_maxContextMenuItems;

            // Copy menu items to full
            AppEngine.menuCopy(menuActions, menu);
        } else {
            // Default Item, in case this object is in queue
            int vAction = AppEngine.indexOf(m_contextMenuObject, m_actionQueueArg1s);
            // An object already in the action queue, other than with action 2, gets a one item
            // menu with action -3 instead of its normal options.
            if((vAction == -1) || (m_actionQueueActions[vAction] == 2)) {
                simData.createContextMenu(m_contextMenuObject, menu, menuActions);
            } else {
                // Find title
                int title = (m_contextMenuObject.getFlag(16384)) ?
                    simData.getSimName(m_contextMenuObject.getId()) :
                    m_contextMenuObject.getTypeString();

                AppEngine.menuClear(menu, title);
                AppEngine.menuClear(menuActions, title);
                AppEngine.menuAppendItem(menu, 120);
                AppEngine.menuAppendItem(menuActions, -3);
            }

            // Copy menu items to full
            AppEngine.menuCopy(m_contextMenuFullActions, menuActions);

            if(menu[0] > m_maxContextMenuItems) {
                simData.compactContextMenu(menu, menuActions, m_contextMenuFullActions);
            }

            // Force clip
            menu[4] = m_maxContextMenuItems;
        }

        setupSoftkeys();
    }

    private void hideContextMenu() {
        m_contextMenuActive = false;
        m_contextMenuOnSubMenu = false;
        m_contextMenuBackCursor = -1;
        m_contextMenuObject = null;

        setupSoftkeys();
        // Re-applies the current cursor object now that the menu no longer holds the camera
        // anchor.
        setCursorObject(m_cursorObject);
    }

    private void renderContextMenu(Graphics g) {
        // Render Context Menu
        int flags = 0;
        // Flag 2 marks a sim's menu; everything else, including no object, uses 4.
        if((m_contextMenuObject != null) && m_contextMenuObject.getFlag(16384)) {
            flags = 2;
        } else {
            flags = 4;
        }

        drawGenericMenu(g, m_contextMenuItems, flags);
    }

    /**
     * Returns a Sim context for the UI
     */
    private int getSimContext() {
        SimData simData = m_simData;
        // Find what Sim to use for visual
        int simId = -1;

        // Returns -1 when no sim applies. While the menu is open, only a sim menu object counts,
        // not the last NPC.
        if(m_suppressMenus || !m_contextMenuActive) {
            if(simData.isLastNPCStillRelevant()) {
                simId = simData.getLastNPC();
            }
        } else {
            if((m_contextMenuObject != null) && m_contextMenuObject.getFlag(16384)) {
                simId = ((MapObjectSim) m_contextMenuObject).getId();
            }
        }

        return simId;
    }

    // ---- Members from SceneGame.6.java ----
	
	// ---------------------------------------------------
	
	private void renderContextRelationships(Graphics g) {
		
		SimData simData = m_simData;
		
		// A value of -1 from any source below means there is no sim to show, and nothing is drawn.
		int curFace = getSimContext();
		
		AppEngine engine = m_engine;
		
		int[] relBars = m_tempInt10;
		
		// the name box is shown unless the context menu is open
		boolean drawName = m_suppressMenus || !m_contextMenuActive;
		if (m_suppressMenus || !m_contextMenuActive) {
			if (simData.isLastNPCStillRelevant()) {
				curFace = simData.getLastNPC();
				drawName = true;
			}
		} else if (m_contextMenuObject != null && m_contextMenuObject.getFlag(16384)) {
			// The cast relies on flag 16384 being set only on MapObjectSim instances. Any other
			// object with that flag would throw ClassCastException.
			curFace = ((MapObjectSim) m_contextMenuObject).getId();
		}
		
		if (curFace == -1)
			return;
		
		// relBars is filled with up to two (percent, color) pairs at indices 0/1 and 2/3. A -1 in
		// a percent slot marks an absent bar. The array is shared scratch space, also used by
		// renderQuickLinksMarker.
		simData.getRelationshipLevels(curFace, relBars);
		
		int totalBars = 0;
		for (int i = 0; i < 4; i += 2)
			if (relBars[i+0] != -1)
				++totalBars;
		
		int x = m_viewportX + 3;
		int w = engine.getWidth()>>1;
		final int boxH = AnimationManager.getAnimFrameHeight(679, 0);
		
		// The +1 makes room for the state bar drawn before the pairs. Each row is 18 pixels high.
		// For example, height 320, a HUD of 40 and two bars give 320 - 15 - 40 - 54 = 211.
		int y = engine.getHeight() - 15 - this.m_hudBottomHeight - 18 * (totalBars + 1);
		if (m_tickerString1 != -1)
			y -= boxH;
		
		int barY = y;
		
		drawRelBar(g, 
				   x, 
				   barY,
				   w,
				   simData.getRelState(curFace),
				   65536,
				   true);
		
		barY += 18;
		
		for (int i = 0; i < 4; i += 2) {
			if (relBars[i + 0] == -1)
				break;
			
			int percent = relBars[i + 0];
			int color = relBars[i+1];
			
			
			drawRelBar(g, 
					   x, 
					   barY,
					   w,
					   percent,
					   color,
					   false);
			barY += 18;
		}
		
		
		if (drawName) {
			// show what the player is currently doing with this sim
			int actionStr = -1;
			MapObject target = getPlayerSim().getSimActionArg1Sim();
			if (target != null && target.getId() == curFace)
				actionStr = simData.getActionString(getPlayerSim().getSimAction());
			// Action string 27 is treated the same as having no action, so no second line is
			// drawn.
			if (actionStr == 27)
				actionStr = -1;
			
			int bubbleW = w - 4;
			int bubbleH = 14; // text height
			int actionH = 12;// text height
			int bubbleX = x;
			if (actionStr == -1)
				actionH = 0;
			// The name box sits 4 pixels above the bars. When there is an action line, the box
			// moves up by a further 12 pixels to make room for it.
			int bubbleY = y - bubbleH - 4 - actionH;
			
			AnimationManager.setColor(g, 76);
			g.fillRect(x, bubbleY, w, bubbleH);
			AnimationManager.setColor(g, 77);
			g.drawRect(x, bubbleY, w, bubbleH);
			
			engine.drawString(m_simData.getSimName(curFace),
							0,
							bubbleX + (w>>1),
							bubbleY + 0,
							Graphics.TOP | Graphics.HCENTER);
			
			if (actionStr != -1) {
				bubbleY += bubbleH;
	
				AnimationManager.setColor(g, 76);
				g.fillRect(bubbleX, bubbleY, w, actionH);
				AnimationManager.setColor(g, 77);
				g.drawRect(bubbleX, bubbleY, w, actionH);
				
				engine.drawClippedString(g,
										actionStr,
										1, 
										bubbleX + 2,
										bubbleY + 2,
										bubbleW,
										Graphics.TOP | Graphics.HCENTER);
			}
			
		}

		
	}

	// ---------------------------------------------------
	
	private void processKeysContextMenu(int keysPressed, int keysReleased) {
		if (checkKeys(keysPressed, keysReleased, 0, 4))  {
			resetPlayerInactivity();
			if (m_contextMenuOnSubMenu) {
				m_simData.compactContextMenu(m_contextMenuItems,
											 m_contextMenuActions,
											 m_contextMenuFullActions);
				// Slot 4 of the menu array is overwritten by compactContextMenu, so the per-screen
				// limit has to be put back after it.
				m_contextMenuItems[4] = m_maxContextMenuItems;
				m_contextMenuOnSubMenu = false;
				// Slot 2 is the menu cursor. Restoring the saved value returns the cursor to the
				// submenu entry the player came from.
				m_contextMenuItems[2] = m_contextMenuBackCursor;
				AppEngine.menuVisible(m_contextMenuItems);
			} else {
				hideContextMenu();
			}
			
		} else if (checkKeys(keysPressed, keysReleased, 4128, 16)) {
			// Menu arrays keep their entries from index 5 and the cursor in slot 2, so cursor 0
			// maps to index 5.
			final int selItem = 5 + m_contextMenuItems[2];
			// In state 7 the entries are basic action ids, so the action table is not consulted.
			if (m_state == 7) {
				processBasicAction(m_contextMenuItems[selItem]);
				
			} else {
				final short action = m_contextMenuActions[selItem];
				
				// look for a back/cancel command...
				if (action == -4) {
					hideContextMenu();
				} else if (action == -3) {
					//cancel the action
					processCancelAction(m_contextMenuObject);
					hideContextMenu();
				} else if (action == -2) {
					
					//remap the context menu!!
					m_contextMenuBackCursor = m_contextMenuItems[2];
					m_contextMenuOnSubMenu = true;

					// The selected entry is read before filtering, because filterContextMenu
					// replaces the contents of the item array.
					short recentContextItem = m_contextMenuItems[selItem];
					
					m_simData.filterContextMenu(m_contextMenuItems,
							                    m_contextMenuActions,
							                    m_contextMenuFullActions,
							                    recentContextItem);
					m_contextMenuItems[4] = m_maxContextMenuItems;
					
				} else if (action == 139 ||
						   action == 138) {
					// handled individually
					
					processCallAction();
					
				} else if (action == 113) {
					// Call, plant and cook leave the menus up, since their handlers manage what is
					// shown next. Every other action hides all menus before it starts.
					processPlantAction();
				} else if (action == 128) {
						processCookAction();
				} else {
					
					hideMenus();
					
					processSimAction(action, m_cursorObject, 0, 0);
				}
				
			}
			
		} else {
			m_engine.menuCursorUpDown(m_contextMenuItems, keysPressed);
		}
	}

	private void stateTransitionPauseMenu(int nextState) {
		// The state is stored before setupSoftkeys runs, so the soft keys match the new pause
		// state.
		m_pauseMenuState = nextState;

		switch (nextState) {
            case 1:
            	prepareGenericMessageBox(80, 79);
            	break;
            case 2:
            	prepareGenericMessageBox(74, 72);
            	break;
            case 3:
            	prepareGenericMessageBox(76, 72);
            	break;
            case 4:
            	prepareGenericMessageBox(78, 72);
            	break;
            case 5:
            	initCheatMenu();
            	break;
		}
		
		setupSoftkeys();
    }
	
	private void showPauseMenu() {
		// Only one overlay is open at a time, so the context and shortcut menus are closed before
		// the pause menu opens.
		if (m_contextMenuActive)
			hideContextMenu();
		
		if (m_shortcutMenuActive)
			hideShortcutMenu();
		stopCursor();
		
		m_pauseMenuActive = true;
		m_pauseMenuState = 0;
		m_pauseMenuItems[2] = 0;
		
		setupSoftkeys();
	}
	
	private void hidePauseMenu() {
		m_pauseMenuActive = false;
		setupSoftkeys();
	}
	
	private void processKeysPauseMenu(int keysPressed, int keysReleased) {
		AppEngine engine = m_engine;
		
		
		
		// While a shared engine menu is open, it takes every key and the pause states are
		// bypassed.
		if (engine.getSharedMenuState() != -1)
		{
			engine.processKeysSharedMenu(keysPressed, keysReleased);
		}
		else
		{
			switch (m_pauseMenuState)  {
		
			case 0:
				{
					if (checkKeys(keysPressed, keysReleased, 0, 4))  {
						hidePauseMenu();
					} else if (checkKeys(keysPressed, keysReleased, 4128, 16)) {
	
						int cursor = m_pauseMenuItems[2] + 5;
						processBasicAction(m_pauseMenuItems[cursor]);                   
					}  else {
						engine.menuCursorUpDown(m_pauseMenuItems, keysPressed);
					}
				}
				break;
				
			// Case 1 falls through into cases 2 and 3 on purpose. State 1 leaves without saving,
			// state 2 saves and stays in the game, and state 3 saves and leaves.
			case 1:
				
        	case 2:
			case 3:
				
				// Declining the box returns to the pause list rather than closing the pause menu.
				if (checkKeys(keysPressed, keysReleased, 4128, 256)) {
					
					if (m_pauseMenuState != 1) {                    
						engine.saveRMSAppSettings();
						engine.saveRMSGameData();
					}
					
					if (m_pauseMenuState != 2)
						changeSceneWithFade(1, -1);
					else 
						hidePauseMenu();
					
				} else if (checkKeys(keysPressed, keysReleased, 0, 516)) {
					
					stateTransitionPauseMenu(0);
					
				}
	
				break;
			case 4:
				// this quits the game
				if (checkKeys(keysPressed, keysReleased, 4128, 256)) {
					
					// Settings and game data are saved before the fade starts, so quitting keeps
					// progress.
					engine.saveRMSAppSettings();
					engine.saveRMSGameData();
					
					fadeStateTransition(4);
				} else if (checkKeys(keysPressed, keysReleased, 0, 516)) {
					
					stateTransitionPauseMenu(0);
					
				}
				
				break;
				
				
			case 5:
				processKeysCheatMenu(keysPressed, keysReleased);
				break;
			default:
				AppEngine.ASSERT(false, "invalid state");
				break;
			}
			
		}
	}
	
	private void renderPauseMenu(Graphics g) {
		AppEngine engine = m_engine;
		engine.renderBackgroundDim(g);
		
		int state = m_pauseMenuState;
		if (engine.getSharedMenuState() != -1)
		{
			engine.renderSharedMenu(g);
		}
		else
		{
			
			if (state == 0) {
				drawGenericMenu(g, m_pauseMenuItems, 1);
			} else if (state == 1 ||
					   state == 2 ||
					   state == 3 ||
					   state == 4) {
				
				drawGenericMessageBox(g);			
	            
			} else if (state == 5) {
				renderCheatMenu(g);
			}
		}
	}
	
	// ---------------------------------------------------
	
	private void showShortcutMenu() {
		
		// The flag is cleared here because opening from this path is not counted as a shortcut-key
		// open.
		m_shortcutByShortcutKey = false;
		
		if (m_contextMenuActive)
			hideContextMenu();
		
		stopCursor();
		short[] menu = m_shortcutMenuItems;
		m_shortcutMenuActive = true;

		// The menu is rebuilt on every open, so the entries always reflect the current queue, work
		// time, map mode and house.
		AppEngine.menuClear(menu, 38, m_engine.getMaxMenuItemsPerScreen());

		if (m_actionQueueSize > 0)
			AppEngine.menuAppendItem(menu, 120);

		if (m_simData.isTimeForWork(null, 0))
			AppEngine.menuAppendItem(menu, 334);

		if (!isMapMode())
			AppEngine.menuAppendItem(menu, 335);
		else
			AppEngine.menuAppendItem(menu, 131);

		if (isMapMode() || m_simWorld.getHouseId() != 0)
			AppEngine.menuAppendItem(menu, 336);
		else { 
			AppEngine.menuAppendItem(menu, 121);
		}

		AppEngine.menuAppendItem(menu, 123);
		AppEngine.menuAppendItem(menu, 122);
		AppEngine.menuAppendItem(menu, 124);
		AppEngine.menuAppendItem(menu, 125);
		AppEngine.menuAppendItem(menu, 126);
		AppEngine.menuAppendItem(menu, 127);
		AppEngine.menuAppendItem(menu, 129);

		if (m_engine.m_debugCheatMenuEnabled) {
			AppEngine.menuAppendItem(menu, 130);
		}
		
		
		setupSoftkeys();
	}
	
	private void hideShortcutMenu() {
		m_shortcutMenuActive = false;
		setupSoftkeys();
	}
	
	private void processKeysShortcutMenu(int keysPressed, int keysReleased) {
		AppEngine engine = m_engine;
		
		if (checkKeys(keysPressed, keysReleased, 0, 4))  {
			// Pending command keys are cleared so the back press does not carry over to the scene
			// underneath.
			engine.clearCommandKeys();
			hideShortcutMenu();
			
		} else if (checkKeys(keysPressed, keysReleased, 4128, 16)) {
			int cursor = m_shortcutMenuItems[2] + 5;
			processBasicAction(m_shortcutMenuItems[cursor]);                   
		}  else {
			engine.menuCursorUpDown(m_shortcutMenuItems, keysPressed);
		}
	}
	
	private void renderShortcutMenu(Graphics g) {
		m_engine.renderBackgroundDim(g);
		drawGenericMenu(g, m_shortcutMenuItems, 1);
	}
	
	// ---------------------------------------------------
	
	private void showQuickLinks() {

		clearCameraFollow();

		m_quickLinksActive = true;
		
		short[] menu = m_quickLinksMenu;
		AppEngine.menuClear(menu, 27);
		int objCount = m_simWorld.getObjectCount();

		// Entries hold object type indices, not positions. Only types the player has visited are
		// listed.
		for (int i = 0; i < objCount; i++) {
				boolean toAdd = false;
				
				if (m_simData.isQuickLinkVisited(i))
					toAdd = true;
				
				if (toAdd)
					AppEngine.menuAppendItem(menu, i);
		}
		
		// This moves the cursor straight to an object of the entry the menu cursor already points
		// to.
		quickLinksSelect(m_quickLinksMenu[2]);
		setupSoftkeys();
	}
	
	private void hideQuickLinks() {
		m_quickLinksActive = false;
		setupSoftkeys();
	}
	
	private void processKeysQuickLinks(int keysPressed, int keysReleased) {
		AppEngine engine = m_engine;
		
		if (checkKeys(keysPressed, keysReleased, 0, 4))  {
			hideQuickLinks();
			
		} else if (checkKeys(keysPressed, keysReleased, 4128, 16)) {
			// Quick links close first, and then the fire press acts on the object the cursor was
			// moved to.
			hideQuickLinks();
			processKeysFire();
		} else if (engine.menuCursorLeftRight(m_quickLinksMenu, keysPressed)) {
			quickLinksSelect(m_quickLinksMenu[2]);
		}
		
		// The arrow checks are separate from the menu keys, so the arrows respond even on a press
		// that also moved the cursor.
		if (checkKeys(keysPressed, keysReleased, 32784, 0)) {
			triggerLeftArrow();
		} else if (checkKeys(keysPressed, keysReleased, 65600, 0)) {
			triggerRightArrow();
		}
	}
	
	private void quickLinksSelect(int idx) {
		int objType = m_quickLinksMenu[5 + idx];
		
		setCursorObject(findRandomObjectByType(objType));
	}

	private void renderQuickLinks(Graphics g) {
		AppEngine engine = m_engine;
		final int h = AnimationManager.getAnimFrameHeight(591, 0);
		final int y2 = m_viewportY + (h >> 1);
		final int y1 = m_viewportY + m_viewportHeight - (h >> 1);
		final int x1 = m_viewportX + (m_viewportWidth >> 1);

		drawAnimBox(g, m_viewportX, m_viewportY, m_viewportWidth, m_viewportHeight, 591, -1);

		engine.drawString(131,
				0,
				x1,
				y2,
				Graphics.VCENTER | Graphics.HCENTER);

		int itemId;

		int type = m_quickLinksMenu[5 + m_quickLinksMenu[2]];

		MapObject obj = findRandomObjectByType(type); 

		itemId = obj.getTooltipStringId();
		
		
		SDKString s = engine.clearStringBuffer();
		// The label is 1-based. Cursor 0 reads as "1", followed by string 32 and the object's
		// tooltip.
		engine.appendIntToBuffer(m_quickLinksMenu[2] + 1);
		engine.appendStringIdToBuffer(32);
		engine.appendStringIdToBuffer(itemId);
		engine.drawString(s,
				1,
				x1,
				y1,
				Graphics.VCENTER | Graphics.HCENTER);

		int x = 3;
		int arrowY = y1 - (AnimationManager.getAnimFrameHeight(569, 0) >> 1);
		m_arrowLeftAnimPlayer.drawAnim(g, x, arrowY);
		m_arrowRightAnimPlayer.drawAnim(g, engine.getWidth() - 3, arrowY);
	}
	
	private void renderQuickLinksMarker(Graphics g, int x, int y) {
		AppEngine engine = m_engine;
		AnimationManager.drawAnimFrame(g, 662, 0, x, y);
		
		int[] fp = m_tempInt10;
		AnimationManager.getAnimFrameFirePoint(fp, 662, 0, 0);

		SDKString s = engine.clearStringBuffer();
		engine.appendIntToBuffer(m_quickLinksMenu[2] + 1);
		// The number is placed at the fire point of frame 662, relative to where the marker was
		// drawn.
		engine.drawString(s, 0, x + fp[0], y + fp[1],
						  Graphics.TOP | Graphics.HCENTER);
	}

	private void stateTransitionBuildMode(int nextState)
	{	
		SimWorld simWorld = m_simWorld;
		
		switch (nextState)
		{
            case 0:
            	stateTransition(5);
            	break;
            case 1:
            	setCursorSelectFlags(2);
            	break;
            case 2:
            	// Returning from the error boxes (3, 7, 8), from placement (4) or from state 6
            	// does not rebuild the furniture list.
            	if (!(m_buyModeState == 7 ||
            			m_buyModeState == 8 ||
            			m_buyModeState == 3 ||
            			m_buyModeState == 4 ||
            			m_buyModeState == 6)) {
	            	
	            	initListFurniture();
            	}
            	break;
            case 3:
            	prepareGenericMessageBox(756, 755);
            	break;
            case 4:
	        	// Coming back from the buy confirmation keeps the cursor setup made when placement
	        	// was first entered.
	        	if (m_buyModeState != 5) {
					setCursorSelectFlags(4);
					changeCursorDistanceCheck();
	        	}
            	break;
            case 5:
    			prepareGenericMessageBox(759, simWorld.getObjectStringId(m_buyNewType));
            	break;
            case 6:
            	// The timer is reset here because updateBuildMode leaves state 6 for the list once
            	// m_stateTime passes 1500 ms.
            	m_stateTime = 0;
            	break;
            case 7:
            	prepareGenericMessageBox(757, simWorld.getObjectStringId(m_buyNewType));
            	break;
            case 8:
            	prepareGenericMessageBox(758, simWorld.getObjectStringId(m_buyNewType));
            	break;
            case 9:
            	prepareGenericMessageBox(760, m_cursorObject.getTypeString());
            	break;
            case 10:
            	if (simWorld.getHouseUpgradeCost() <= m_simData.getMoney())
            		prepareGenericMessageBox(779, 778);
            	else
            		prepareGenericMessageBox(780, 778);
            	break;
            case 11:
            	// pick up the object under the cursor to place it again
            	m_buyNewType = m_cursorObject.getType();
            	m_buyModeObject = m_cursorObject;
            	// The footprint is removed before createBuildPoints, so the points are computed
            	// without this object occupying its own cells.
            	m_buyModeObject.applyFootprint(false);
            	m_buyModeObject.hide();
            	simWorld.createBuildPoints(m_buyNewType);
            	setCursorSelectFlags(4);
            	changeCursorDistanceCheck();
            	break;
		}
		
		// The state is assigned only after the switch, so each case can still read the previous
		// state in m_buyModeState.
		m_buyModeState = nextState;
		setupSoftkeys();
	}

	private void processKeysBuildMode(int keysPressed, int keysReleased)
	{
		

		switch (m_buyModeState)
		{
            case 1:
            	processKeysBuildModeEdit(keysPressed, keysReleased);
            	break;
            case 2:
            	processKeysBuildModeSelect(keysPressed, keysReleased);
            	break;
            case 4:
            case 11:
            	processKeysBuildModePlace(keysPressed, keysReleased);
            	break;
            case 5:
            	processKeysBuildModeBuyConfirm(keysPressed, keysReleased);
            	break;
            	
            case 9:
            	processKeysBuildModeSellConfirm(keysPressed, keysReleased);
            	break;
            case 10:
            	processKeysBuildModeUpgradeConfirm(keysPressed, keysReleased);
            	break;
            case 3:
            case 7:
            case 8:
            	// The error boxes in states 3, 7 and 8 only return to the furniture list.
            	if (checkKeys(keysPressed, keysReleased, 4128, 12))
            		stateTransitionBuildMode(2);
            	
            	break;
            	
		}
	}
	
	private void updateBuildMode(int deltaMillis)
	{
		
		switch (m_buyModeState)
		{
            case 1:
            case 4:
            case 6:
            case 11:
            	
            	updateTicker(deltaMillis);
            	updateCursor(deltaMillis);
            	updateCamera(deltaMillis);
            	updateObjectTypes(deltaMillis, 8);
            	
            	if (m_buyModeState == 6 &&
            			m_stateTime > 1500) {
            		stateTransitionBuildMode(2);
            	}
            	break;
            case 2:
            	updateCursor(deltaMillis);
            	break;
		}
	}
	
	private void renderBuildMode(Graphics g) {
		AppEngine engine = m_engine;
		
		switch (m_buyModeState) {
		
            case 1:
            case 4:
            case 6:
            case 11:
            	
            	renderMain(g);
            	break;
            	
            case 2:
            	renderBuyModeSelect(g);
            	break;
            case 9:
            case 5:
            	// The confirmation shows the object name, a verb and a price through placeholders
            	// 1 to 3. The price goes in as dynamic string -9.
            	int objStrId = -1;
            	int verbStrId = -1;
            	int cost = -1;
            	if (m_buyModeState == 5) {
            		objStrId = m_simWorld.getObjectStringId(m_buyNewType);
            		verbStrId = 716;
            		cost = m_simWorld.getObjectBuyPrice(m_buyNewType);
            	} else {
            		objStrId = m_simWorld.getObjectStringId(m_cursorObject.getType());
            		verbStrId = 717;
            		cost = m_simWorld.getObjectSellPrice(m_cursorObject.getType());
            	}
            	setUIPlaceholderString(1, objStrId);
            	setUIPlaceholderString(2, verbStrId);
            	
            	SDKString s = engine.clearStringBuffer();
            	engine.appendMoneyToBuffer(cost);
            	engine.dynamicString(-9, s);
            	setUIPlaceholderString(3, -9);
            	
            	// render this to grab the background
            	renderMain(g);
            	engine.renderBackgroundDim(g);
            	drawUIFullScreen(g, 20);
            	
            	renderSoftkeyBar(g);

            	break;
            case 3:
            case 7:
            case 8:
            	renderBuyModeSelect(g);
            	engine.renderBackgroundDim(g);
            	drawGenericMessageBox(g);	        	
            	break;
            case 10:
            	renderBuyModeUpgradeConfirm(g);
            	break;
		}
		
		renderSoftkeyBar(g);
	}

	private void processKeysBuildModeEdit(int keysPressed, int keysReleased) {
		if (checkKeys(keysPressed, keysReleased, 0,
				4)) {
			stateTransition(5);

		}

		processKeysCursor(keysPressed, keysReleased);
		
		if (checkKeys(keysPressed, keysReleased, 4128, 16)) {

			processKeysFire();
		}
	}

	private void processKeysBuildModeSelect(int keysPressed, int keysReleased) {


		if (checkKeys(keysPressed, keysReleased, 0, 4)) {
			stateTransition(5);
			return;
		} else if (checkKeys(keysPressed, keysReleased, 4128, 16)) {

			int cursor = getListCursor();
			// The list position is mapped to a furniture type, and that type is what the buy steps
			// use.
			cursor = m_simWorld.getFurnitureNthItem(cursor);
			
			m_buyNewType = cursor;
			
			// The checks run in order: availability, then money, then free positions.
			// createBuildPoints runs only once the price can be paid.
			if (!m_simWorld.isFurnitureAvailable(m_buyNewType)) {
				stateTransitionBuildMode(8);
			} else {
	        
				int cost = m_simWorld.getObjectBuyPrice(m_buyNewType);
				if (m_simData.getMoney() >= cost) {
					
					int validPositionCount = m_simWorld.createBuildPoints(m_buyNewType);
					if (validPositionCount > 0) {
						stateTransitionBuildMode(4);
					} else {
						// ERR: NO VALID LOCATION
						stateTransitionBuildMode(3);
					}
				} else {
					// ERR: INSUFFICIENT MONEY
					stateTransitionBuildMode(7);
				}
			}           
			
		}
		// List keys are still processed after a fire press, but not after back, which returns
		// above.
		processKeysList(keysPressed, keysReleased);
	}

    // ---- Members from SceneGame.7.java ----
	
	private void renderBuyModeSelect(Graphics graphics)
	{
		AppEngine engine = m_engine;
		SimWorld world = m_simWorld;
		
		//use listcursor to find furniture item ID from current listing
		int furnitureID = world.getFurnitureNthItem(getListCursor());
		
		if (!world.isFurnitureAvailable(furnitureID))
		{
			setUIPlaceholderString(1, 718);
		}
			else
		{		
			// The price is formatted into dynamic string -9 and shown as placeholder 1.
			SDKString str = engine.clearStringBuffer();
			engine.appendMoneyToBuffer(world.getObjectBuyPrice(furnitureID));
			engine.dynamicString(-9, str);
			setUIPlaceholderString(1, -9);
		}
		
		drawUIFullScreen(graphics, 23);
		renderSoftkeyBar(graphics);
	}	

	public void drawUIFurniturePreview(Graphics g, /* inout */ int[] r )
	{
		final int w = r[2];
		// The preview box takes three fifths of the width and sits against the right edge; w=100
		// gives 60.
		final int actualWidth = (w * 3) / 5;

		if (g != null)
		{
			int xDraw = r[0] + r[2] - actualWidth;
			int yDraw = r[1];
			int hDraw = r[3];
			drawDescBox(g, xDraw, yDraw, actualWidth, hDraw);			
		
			
			final int furnitureOffsetID = m_simWorld.getFurnitureNthItem(getListCursor());
			
			int drawAnim = m_simWorld.getObjectAnimId(furnitureOffsetID);

			int animSetID = m_simWorld.getObjectAnimSetId(furnitureOffsetID, 0);
			
			//without an anim of its own, take the first or second layer of the anim set
			if (drawAnim == 203 && animSetID != 0)
			{
				drawAnim = m_simWorld.getAnim(animSetID, 1);
				if (drawAnim == 203)
				{
					drawAnim = m_simWorld.getAnim(animSetID, 2);
				}
			}
			AppEngine.ASSERT(drawAnim != 203, "where's the anim for this furniture?");			
			// Centres frame 0 in the box by undoing the frame's own origin offset before adding
			// half the box and subtracting half the frame.
			int actualDrawX = (actualWidth>>1) - AnimationManager.getAnimFrameX(drawAnim, 0) - (AnimationManager.getAnimFrameWidth(drawAnim, 0)>>1);
			int actualDrawY = (hDraw>>1) - AnimationManager.getAnimFrameY(drawAnim, 0) - (AnimationManager.getAnimFrameHeight(drawAnim, 0)>>1);
			AnimationManager.drawAnimFrame(g, drawAnim, 0, xDraw + actualDrawX, yDraw+ actualDrawY);
		}
			
		// Runs even when g is null, so a null Graphics call only measures. The caller gets the
		// width left of the preview box, e.g. w=100 gives a 60 px box and r[2]=37.
		r[2] = w - actualWidth - 3;
	}	

	private void initListFurniture() 
	{ 
		// The row height of 15 must match the step in drawListFuniture.
		initList(m_simWorld.getFurnitureNthCount(), 15, 0); 
	}
	
	public void drawListFuniture(Graphics g, int x, int y, int w, int h) 
	{
		AppEngine engine = m_engine;
		SimWorld world = m_simWorld;
		int t = (y);
		int l = (x + 3);
		
		int index 	= getListOffset();
		int select 	= getListCursor();
		
		// Rows are drawn until the area or the list runs out. Each divider is drawn at the top of
		// the next row.
		while(t < y + h && index < getListNum())
		{
			final int furnID 		= world.getFurnitureNthItem(index);
			final int furnStringID 	= world.getObjectStringId(furnID);
			int font = 1;

			if(index == select)
			{
				drawListSelect(g, x, t, w, (15), y + h, 82, index);
				font = 0;
			}

			engine.drawString(furnStringID, font, l, t + 7, 6);

			t += 15;
			index++;

			drawListDivider(g, x, t, w);
		}
	}

	private void processKeysBuildModePlace(int keyState, int keyTransitions)
	{
		processKeysCursor(keyState, keyTransitions);
		MapObject buyModeObj = m_buyModeObject;

		// if soft right is down....
		if(checkKeys(keyState, keyTransitions, 0, 4))
		{
			// were done with this furniture item.  kick back.
			removeBuildPoints();
			
			// State 11 moves an existing object. Cancelling puts its footprint back and unhides it
			// at its old place, with no world change.
			if (m_buyModeState == 11)
			{
				removeBuildPoints();
				buyModeObj.applyFootprint(true);
				
				//return control of obj to map w/out change
				buyModeObj.unhide();
				m_buyModeObject = null;
				
				stateTransitionBuildMode(1);
			}
			else
			{
				stateTransitionBuildMode(2);
			}
		}
		else
		{
			if( checkKeys(keyState, keyTransitions, 4128, 2048) && m_cursorObject != null )
			{
				if (m_buyModeState == 11)
				{
					if (m_cursorObject != null )
					{
						//return control of obj to map w/ change
						buyModeObj.unhide();
						buyModeObj.reposition(m_cursorObject.getPosX(), m_cursorObject.getPosZ(), m_cursorObject.getFacingDir());
						buyModeObj.applyFootprint(true);
					
						// Keeps the world record at the same position and facing as the
						// repositioned map object.
						m_simWorld.objectChange( buyModeObj.getId(), m_cursorObject.getPosX(), m_cursorObject.getPosZ(), m_cursorObject.getFacingDir());
						setCursorObject(buyModeObj);
				
						m_buyModeObject = null;
						removeBuildPoints();
						stateTransitionBuildMode(1);
					}
				}
				else
				{
					stateTransitionBuildMode(5);
				}
			}
		}
	}
	
	private void processKeysBuildModeBuyConfirm(int keyState, int keyTransitions)
	{
		if (checkKeys(keyState, keyTransitions, 4128, 256)) 
		{		
			final MapObject cursorObj = m_cursorObject;
			if (cursorObj != null)
			{
				final SimData sim = m_simData;
				final SimWorld world = m_simWorld;				
				
				// The price comes from the type being bought. It is charged and shown before the
				// world entry is made.
				final int purchaseCost = m_simWorld.getObjectBuyPrice(m_buyNewType);
				
				createEffectMoney(cursorObj.getPosX(), cursorObj.getPosZ(), purchaseCost);
				sim.adjustMoney( -purchaseCost );
							
				// The world entry is created first, because its id is handed to the map object
				// built for the cursor.
				final int newObjID = world.objectBuy(m_buyNewType, cursorObj.getPosX(), cursorObj.getPosZ(), cursorObj.getFacingDir());
				removeBuildPoints();
				setCursorObject(createObject(m_buyNewType, cursorObj.getPosX(), cursorObj.getPosZ(), cursorObj.getFacingDir(), newObjID));
				sim.registerBuyFurninture(m_buyNewType);
				stateTransitionBuildMode(6);
			}
		}
		else if( checkKeys(keyState, keyTransitions, 0, 516) )
		{
			// cancel delete or cancel new object
			stateTransitionBuildMode(4);
		}
	}
	
	private void processKeysBuildModeSellConfirm(int keyState, int keyTransitions)
	{
		if (checkKeys(keyState, keyTransitions, 4128, 256)) 
		{		
			AppEngine.ASSERT(m_cursorObject != null, "Can't sell null object");			
			final int objectType = m_cursorObject.getType();
			// The hotspot and the type are read before the object is sold and destroyed, because
			// the cursor is moved to that spot and the sell price is looked up by type afterwards.
			final int [] minMax = m_tempInt10;
			m_cursorObject.getHotSpot(minMax);
			m_simWorld.objectSell( m_cursorObject.getId() );
			
			// remove animations and return object to map
			processCancelAction(m_cursorObject);
			// remove reference to object and return it to the pool
			m_cursorObject.destroy();
			// Clears the cursor reference so nothing touches the destroyed object.
			setCursorObject(null);  // remove reference
			// if the object was deleted, put the cursor in it's place now
			m_cursorSnapping = true;
			m_cursorDestX = minMax[0];
			m_cursorDestZ = minMax[1]; 

			final int sellingProce = m_simWorld.getObjectSellPrice(objectType);
			m_simData.adjustMoney(sellingProce);
			
			stateTransitionBuildMode(1);
		}
		else if( checkKeys(keyState, keyTransitions, 0, 516) )
		{
			// cancel delete or cancel new object
			stateTransitionBuildMode(1);
		}
	}

	private void processKeysBuildModeUpgradeConfirm(int keyState, int keyTransitions)
	{
		//***get command buttons, reverse for right button
		final int comID = m_engine.getLeftCommandID() | m_engine.getRightCommandID();
		// Exactly one of the two checks gets 4128. Bit 8 in either command id puts it on the leave
		// check; otherwise it goes to the upgrade check.
		int commandLeft = (comID & 8) != 0 ? 4128 : 0;
		int commandRight = commandLeft == 0 ? 4128 : 0;
		
		if( checkKeys(keyState, keyTransitions, commandLeft, 524) )
		{
			// leave without upgrading
			stateTransition(5);
		}
		if( checkKeys(keyState, keyTransitions, commandRight, 256) )
		{
			SimData data = m_simData;
			SimWorld world = m_simWorld;
			
			//deduct the funds and advance the house
			data.adjustMoney(-world.getHouseUpgradeCost());
			world.upgradePlayerHouse();
			
			stateTransitionBuildMode(0);
			startCurtainIn();
		}
	}

	private void renderBuyModeUpgradeConfirm(Graphics g)
	{
		AppEngine engine = m_engine;
		setUIPlaceholderString(1, 778);
		setUIPlaceholderString(2, 783);

		SDKString str = engine.clearStringBuffer();
		engine.appendMoneyToBuffer(m_simWorld.getHouseUpgradeCost());
		engine.dynamicString(-9, str);
		setUIPlaceholderString(3, -9);
		
		renderMain(g);
		engine.renderBackgroundDim(g);
		drawUIFullScreen(g, 20);
		renderSoftkeyBar(g);
	}
	
	private void stateTransitionInfoScreen(int state)
	{
		switch (state)
		{
			case 0:
				// Coming back from the sim detail screen keeps the selected index, so the list
				// reopens on that sim.
				if (m_infoScreenState != 9)
				{
					m_infoScreenSimSelectedIndex = 0;
				}

				initListRelationships();
				break;
			case 3:
		
				// No dream gives 554, a dream that cannot be promised gives 552, and otherwise
				// 551.
				int stringID = 551;
	
				if (m_simData.getDream() == -1 )
				{
					stringID = 554;
				}
				else if ( !m_simData.isDreamToPromisePossible() )
				{
					stringID = 552;
				}
				
				m_engine.wrapString(stringID, 1, m_uiInfoBoxWrapWidth);
				
				initListDreams();
				break;
			
			case 4:		initListStatus();				break;
			case 5:		initListPersonaGoals();			break;
			case 6:		initListInventory();			break;
			case 7:
				stateTransition(5);	
				break;
							
			case 8:
				stateTransition(5);
				// The shortcut menu is reopened only when the info screen was not entered by the
				// shortcut key.
				if( !m_shortcutByShortcutKey )
				{
					showShortcutMenu();

					// preselect the menu entry of the screen we came from
					int id = -1;
					switch( m_infoScreenState )
					{
						case 0: 	 id = 123; break;
						case 1:		 id = 122; break;
						case 2: 	 id = 124; break;
						case 3:		 id = 125; break;
						case 4: 	 id = 126; break;
						case 5: 	 id = 127; break;
						case 6: 	 id = 129; break;
						default: 	 break;
					}

					if( id != -1 )
						AppEngine.menuSelectById(m_shortcutMenuItems, id);
				}
			break;

			case 9:
				// Records which relationship row is shown. Left/right on screen 9 then move
				// through the same list with wraparound.
				m_infoScreenSimSelectedIndex = this.getListCursor();
				reloadInfoScreenSim();
			break;
			
			case 10:
				initListRecipe();
			break;
		}
	
		// The state is stored only after the switch, so cases 0 and 8 still read the screen being
		// left: case 0 keeps the chosen sim when coming back from 9, and case 8 preselects the
		// shortcut entry of the previous screen.
		m_infoScreenState = state;
	
		setupSoftkeys();
	}
	
	private void reloadInfoScreenSim()
	{
		final int sim = getInfoSim();
	
		// Images are reloaded only when the shown sim changes. The old set is unloaded before the
		// new one is loaded.
		if (sim != m_infoLoadedNPC)
		{
			m_infoLoadedNPC = sim;
	
			final AppEngine eng = m_engine;
	
			eng.unloadAllImages( 98304, 1);
	
			// image source depends on the sim's first attribute
			final int loadSource = (m_simData.getSimAttribute(sim, 0) == 0) ? 32768 : 65536;
	
			m_simWorld.getSimPatches(sim, m_palSources, m_palPatches);
			eng.loadAllImages( loadSource, m_palSources, m_palPatches, 1);
		}
	}
	
	private void processKeysInfoScreen(int keyState, int keyTransitions)
	{
		SimData data = m_simData;
	
		// handle transitions
		if( checkKeys(keyState, keyTransitions, 3072, 0) )
		{
			stateTransition(5);
		}
		else
		{
			if( m_infoScreenState == 9 )
			{			
				if( checkKeys(keyState, keyTransitions, 0, 4) )
				{
					stateTransitionInfoScreen(0);
					return;
				}
			
				final int relationships = data.getRelationshipNthCount();
			
				if( checkKeys(keyState, keyTransitions, 32784, 0) )
				{
					// Adding the count before subtracting keeps the operand non-negative, so index
					// 0 of 5 wraps to 4.
					m_infoScreenSimSelectedIndex = (m_infoScreenSimSelectedIndex + relationships - 1) % relationships;
					triggerLeftArrow();
					reloadInfoScreenSim();
				}
				else if( checkKeys(keyState, keyTransitions, 65600, 0) )
				{
					// Index 4 of 5 wraps to 0.
					m_infoScreenSimSelectedIndex = (m_infoScreenSimSelectedIndex + 1)% relationships;
					triggerRightArrow();
					reloadInfoScreenSim();
				}
			}
			else if( m_infoScreenState == 10 )
			{
				if( checkKeys(keyState, keyTransitions, 0, 4) )
				{
					// Back from the recipe view returns to the inventory screen.
					stateTransitionInfoScreen(6);
				}
				else
				{
					processKeysList(keyState, keyTransitions);								
				}
			}
			else
			{
				if( checkKeys(keyState, keyTransitions, 0, 4) )
				{
					stateTransitionInfoScreen(8);
					return;
				}
				else
				{
					switch (m_infoScreenState)
					{
						case 0:	
							{
								processKeysList(keyState, keyTransitions);					
								
								//enter the list for NPC selection
								if (getListNum() > 0 && checkKeys(keyState, keyTransitions, 4128, 16) )
								{
									stateTransitionInfoScreen(9);
									return;
								}
							}
						break;
	
						case 3:	
							{
								processKeysList(keyState, keyTransitions);					
							
								// if we have a dream-to-promise opportunity and the dream to promise option is picked...
								if ( m_simData.getDream() != -1 && data.isDreamToPromisePossible()
										&& checkKeys(keyState, keyTransitions, 4128, 8) )
								{
									data.dreamToPromise();
									m_engine.wrapString(553, 1, m_uiInfoBoxWrapWidth);
									
									// After promising, only the right softkey stays, so it cannot
									// be promised twice.
									m_engine.setSoftKeys(m_engine.getRightCommandID(),0);
								}
	
								// DEBUG dream cheats
								if( m_engine.m_debugCheatMenuEnabled && checkKeys(keyState, keyTransitions, 1, 0) )
								{
									data.cheatMenuHook(23);
								}
							}
						break;
					
						case 4:		processKeysList(keyState, keyTransitions);				break;
						case 5:		processKeysList(keyState, keyTransitions);				break;
	
						//wrapper call to setupSoftkeys() on selection
						case 6:	
							{
								if (processKeysList(keyState, keyTransitions))
								{
									setupSoftkeys();
								}
								
								//we can look up past recipes
								int itemType = getInfoItem();
								
								// Only items with flag 0x800 open the recipe view. -1 means there
								// is no item.
								if (itemType != -1 && (m_simWorld.getItemFlags(itemType) & 0x800) != 0)
								{
									if (checkKeys(keyState, keyTransitions, 4128, 16) )
									{
										stateTransitionInfoScreen(10);
									}								
								}
							}
						break;
					}
	
					// left/right select subscreen
					if( checkKeys(keyState, keyTransitions, 32784, 0) )
					{
						// Left/right only cycles screens 0 to 6. Screens 9 and 10 are reached only
						// by selecting in a list.
						--m_infoScreenState;
						if( m_infoScreenState< 0 ) 
						{
							m_infoScreenState= 6; // wrap
						}
						
						stateTransitionInfoScreen(m_infoScreenState);
						
						triggerLeftArrow();
					}
					else if( checkKeys(keyState, keyTransitions, 65600, 0) )
					{
						++m_infoScreenState;
						if( m_infoScreenState> 6) 
						{
							m_infoScreenState= 0; // wrap
						}
					
						stateTransitionInfoScreen(m_infoScreenState);
						
						triggerRightArrow();
					}
				}
			}
		}		
	}
	
	private void updateInfoScreen(int deltaTime)
	{
		updateLeftRightArrows(deltaTime);		
	}
		
	private void renderInfoScreen(Graphics g)
	{		
		switch (m_infoScreenState)
		{
			case 0:
				drawUIFullScreen(g, 14);
				break;
				
			case 1:
				renderInfoScreenCareer(g, false);
				break;
				
			case 2:
				drawUIFullScreen(g, 17);
				break;
				
			case 3:
				drawUIFullScreen(g, 11);
				break;
				
			case 4:
				renderInfoScreenStatus(g);
				break;
				
			case 5:
				renderInfoScreenPersona(g);
				break;
				
			case 6:
				drawUIFullScreen(g, 12);
				break;
			
			case 9:
				renderInfoScreenNPCRelationship(g);
				break;
			
			case 10:
				renderInfoScreenRecipe(g);
				break;
		}

		renderSoftkeyBar(g);
	}

	private void initListRelationships()
	{
		// The row height of 16 must match the step in drawListRelationships, and the cursor starts
		// on the last selected sim.
		initList(m_simData.getRelationshipNthCount(), 16, m_infoScreenSimSelectedIndex);
	}
	
	public void drawListRelationships(Graphics g, int x, int y, int w, int h)
	{
		final AppEngine eng = m_engine;
		
		final SimData data = eng.getSimData();

		if (getListNum() == 0)
		{
			eng.drawString(671, 1, x + (w >> 1), y + 3, 17);
		}
		else
		{
			// A cached width of 0 means not measured yet. The loop starts at sim 1, so sim 0's
			// name is never measured.
			if (m_npcLongestStringLength == 0)
			{
				int longestLength = 0;
				
				final int maxNPCs = data.getSimCount();
				
				for (int i = 1; i < maxNPCs; i++)
				{
					int length = eng.getStringWidth( data.getSimName(i), 1);
	
					if (length > longestLength)
					{
						longestLength = length;
					}
				}
				
				m_npcLongestStringLength = longestLength;
			}
			
			// the bar takes what the longest name and the padding leave
			final int barWidth = w - m_npcLongestStringLength - 9; 
			final int barLeftOffset = x + w  - barWidth - 3;
			final int leftCol = x + 3;
			int t = y;
			
			int index 	= getListOffset();
			int select 	= getListCursor();
			
			while(t < y + h && index < getListNum())
			{
				final int simIndex = data.getRelationshipNthItem(index);
				final int simName = data.getSimName(simIndex);
				
				if(index == select)
				{
					drawListSelect(g, x, t, w, (16), y + h, 82, index);
				}

				eng.drawString(simName, 1, leftCol, t + 5, 20);
				
				drawRelBar(g, barLeftOffset, t + 2, barWidth, data.getRelState(simIndex), 65536, true);					
									
				t += 16;
				index++;

				drawListDivider(g, x, t, w);
			}
		}
	}

	private void renderInfoScreenCareer(Graphics g, boolean useCelebrityOffer)
	{
		SimData data = m_simData;
		AppEngine eng = m_engine;
		
		int screenID = -1;
	
		int careerID = -1;
		int level = 0;
		
		if (useCelebrityOffer)
		{
			screenID = 8;
			
			careerID = m_jobOfferCareer;
			level = m_jobOfferLevel;
		}
		else
		{	
			careerID = data.getSimCareer(0);		
	
			if (careerID == -1)
			{
				screenID = 5;			
			}
			else
			{
				screenID = 6;
				level = data.getSimCareerLevel(0);
			}
		}
		
		int titleID = 122;
		
		// With no career, only the title and the screen are set. The other placeholders keep
		// whatever they held.
		if (careerID == -1) 
		{
			if (useCelebrityOffer) titleID = 635;
		}
		else
		{
			if (useCelebrityOffer)
			{
				if (careerID == data.getSimCareer(0))
					titleID = 637;
				else
					titleID = 636;
			}
	
			setUIPlaceholderString(1, titleID);
			setUIPlaceholderString(2, data.getCareerDescString(careerID));
			setUIPlaceholderString(3, data.getCareerLevelDescString(careerID, level));
			
			int money = data.getCareerLevelIncome(careerID, level);
			SDKString str = eng.clearStringBuffer();
			eng.appendMoneyToBuffer(money);
			eng.dynamicString(-9, str);
			setUIPlaceholderString(4, -9);
		
			
			int rabbitHole = data.getCareerRabbitHole(careerID);
			
			int objStringID = m_simWorld.getObjectStringId(rabbitHole);
			setUIPlaceholderString(5, objStringID);
	
			//get boss name
			final int simID = data.getCareerBoss(careerID);
			final int nameID = data.getSimName(simID);
	
			setUIPlaceholderString(6, nameID);
	
			
			//*** fill out days info line
			int careerFlags = data.getCareerLevelFlags(careerID, level);
	
			SDKString strDays = eng.clearStringBuffer();
			SDKString strComma = eng.getString(30);
			
			int daysIndex = 0;
			for (int d = 0; d < SimData.DAY_FLAGS.length; ++d)
			{
				if ((careerFlags & SimData.DAY_FLAGS[d]) != 0)
				{
					// Commas go only between days, e.g. three set days give "day, day, day".
					if (daysIndex > 0)	eng.appendSDKStringToBuffer(strComma);
					eng.appendStringIdToBuffer(SimData.DAY_STRINGS[d]);
					++daysIndex;
				}		
			}
			eng.dynamicString(-8, strDays);
			setUIPlaceholderString(7, -8);
	
			//*** fill out hours info line
			SDKString strTimes = eng.clearStringBuffer();
			eng.appendTimeToBuffer24Hour(data.getCareerLevelHoursStart(careerID, level));
			eng.appendStringIdToBuffer(669);
			eng.appendTimeToBuffer24Hour(data.getCareerLevelHoursEnd(careerID, level));
	
			eng.dynamicString(-7, strTimes);
			setUIPlaceholderString(8, -7);
	
			// Perks are listed only for the sim's own career, not for an offer.
			if (!useCelebrityOffer)
			{
				// list the perks granted at this level
				SDKString strPerks = eng.clearStringBuffer();
	
				boolean somePerks = false;
	
				for (int p = 0; p < SimData.PERK_FLAGS.length; ++p)
				{
					if ((careerFlags & SimData.PERK_FLAGS[p]) != 0)
					{
						eng.appendStringIdToBuffer(SimData.PERK_STRINGS[p]);
						somePerks = true;
					}
				}
	
				if (somePerks)
				{
					eng.dynamicString(-6, strPerks);
					setUIPlaceholderString(9, -6);
				}
				else
				{
					setUIPlaceholderString(9, 671);
				}
			}		
		}
	
		//set the title again
		setUIPlaceholderString(1, titleID);	
		drawUIFullScreen(g, screenID);
	}

    // ---- Members from SceneGame.8.java ----
    
    /**
     * A null g only measures: the width cache is filled and the two-line height is returned.
     */
    public int drawUISkill(Graphics g, int x, int y, int w, int h, int index) {
    	AppEngine engine = m_engine;
    	SimData simData = m_simData;

    	// precompute the longest skill name length
    	if (m_skillLongestStringLength == 0) {
    		// Widths are cached once. If every width is 0, the cache looks unset and is measured
    		// again on the next call.
    		final int num = simData.getSkillCount();
    		int longest = 0;

    		for (int i = 0; i < num; ++i) {
    			final int descString = simData.getSkillDesc(i);
    			int length = engine.getStringWidth(descString, 1);
    			if (length > longest) {
    				longest = length;
    			}
    		}
    		m_skillLongestStringLength = longest;
    	}
    	
    	if (g != null) {
    		final int descString = simData.getSkillDesc(index);
    		final int level = simData.getSkillLevel(index);
    		final int levelString = simData.getSkillLevelDesc(index);
    		
    		final int textBufferInteraction = 3;
    		final int levelBarW = w - m_skillLongestStringLength - textBufferInteraction;
    		final int levelBarX = x + w - levelBarW;
    		
    		engine.drawString(descString, 1, x, y + 1, Graphics.TOP | Graphics.LEFT);
    		drawSkillBar(g, levelBarX, y + 1, levelBarW, level);
    		engine.drawString(levelString, 1, levelBarX, y + m_uiTextHeight + 1, Graphics.TOP | Graphics.LEFT);
       	}
    	return m_uiTextHeight << 1;
    }
    
    private void drawSkillBar(Graphics g, final int x, final int y, final int w, int value) {
    	final int minimum = 0;
    	final int maximum = 320;
    	
    	final int fillS31_x = minimum;
    	final int fillS31_w = value - fillS31_x;
    	final int fillS31_norm_w = maximum - fillS31_x;
    			
    	// Shifting value right by 10 before the multiply keeps the product small. A value of
    	// 327680 gives 320 and fills the whole inner width. 163840 with w = 102 gives 100 * 160 /
    	// 320 = 50 pixels. The w - 2 matches fillW, the width inside the one-pixel padding.
    	final int fillPixels = ((w - 2) * ((fillS31_w) >> 10)) / fillS31_norm_w;
    	
    	final int height = AnimationManager.getAnimFrameHeight(666, 0);

    	// horizontal bars are aligned top left.  fill order is from left to right.
    	final int paddingX = 1;
    	final int paddingY = 1;
    	final int fillX = x + paddingX;
    	final int fillY = y + paddingY;
    	final int fillW = w - paddingX - paddingX;
    	final int frameH = height + paddingY + paddingY;

    	// Draw the border.
    	AnimationManager.setColor(g, 77);
    	// drawRect covers width + 1 pixels, hence the - 1.
    	g.drawRect(x, y, w - 1, frameH - 1);
    	
    	// Save clip regions for later restoration
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		
    	// Draw the empty bar.
		g.setClip(fillX, clipY, fillW, clipH);
		AnimationManager.drawAnimFrame(g, 666, 0, fillX, fillY);
    	g.setClip(clipX, clipY, clipW, clipH);

    	// Draw the tick marks over the empty bar.
    	AnimationManager.setColor(g, 77);
    	for (int i = 1; i < 5; ++i) {
    		g.fillRect(x + ((w * i) / 5), fillY, 1, height);
        }

    	// Draw the filled part of the bar.
		g.setClip(fillX, clipY, fillPixels, clipH);
		AnimationManager.drawAnimFrame(g, 667, 0, fillX, fillY);
    	
    	// draw tick marks to fill
    	AnimationManager.setColor(g, 76);
    	// These are the same four tick positions at fifths of w, redrawn in colour 76 under the
    	// fill clip. Ticks over the filled part change colour and ticks beyond it keep colour 77.
    	for (int i = 1; i < 5; ++i) {
    		g.fillRect(x + ((w * i) / 5), fillY, 1, height);
        }
		g.setClip(clipX, clipY, clipW, clipH);
    }
    
    private void initListDreams() {
        initList(4, 27, -1);
    }
    
    public int drawUICurrentDream(Graphics g, int x, int y, int w, int context) {
    	if (g != null) {

        	final int bottom = 13;

        	final int thought = 2;
        	final int thinkBubbleLeft = x + 10;

    		// Icon is vertically centred on the bottom edge of the panel.
    		final int animOffsetY = bottom - (AnimationManager.getAnimFrameHeight(575, 0) >> 1);

        	// Text takes everything right of the first 30 pixels.
        	final int animationW = w - 30;
        	final int dreamTextLeft = x + w - animationW;
        	
        	SimData simData = m_simData;
    		final int dream = simData.getDream();
    		final int dreamDescString = simData.getDreamDescString(dream);
        	int iconID = 598;
        	
        	// With no dream (-1), a different icon is shown.
        	if (dream == -1) {
        		iconID = 203;
        	}
        	
           	final int weight = 6;
        	m_engine.drawWrappedStringChunk(19, dreamDescString, 1, animationW, dreamTextLeft, y + bottom + thought, weight);
        	
    		AnimationManager.drawAnimFrame(g, iconID, 0, thinkBubbleLeft, y + animOffsetY);
    	}
    	
    	// The fixed height is returned whether or not anything is drawn.
    	return 30;
    }
    
    private void renderInfoScreenStatus(Graphics g) {

    	AppEngine engine = m_engine;
    	SimData simData = m_simData;

    	final int size = 1;
    	setUIPlaceholderString(size, simData.getMoodDescStringId());
    	
    	final int dayNumber = simData.getTotalDays();
    	
    	SDKString dayDynamic = engine.clearStringBuffer();
    	engine.appendIntToBuffer(dayNumber);
    	engine.dynamicString(-9, dayDynamic);
    	
    	final int size2 = 2;

    	setUIPlaceholderString(size2, -9);

    	// Money uses id -8, apart from the -9 day string, so slots 2 and 3 show different text.
    	SDKString felonyDebt = engine.clearStringBuffer();
    	engine.appendMoneyToBuffer(simData.getMoneySpent());
    	engine.dynamicString(-8, felonyDebt);
    	final int size3 = 3;

    	setUIPlaceholderString(size3, -8);
    	
    	final int background = 10;
    	drawUIFullScreen(g, background);
    }
    
    private void initListStatus() {
    	initList(m_simData.getMotiveCount(), 17, -1);
    }
    
    public void drawListStatus(Graphics g, int x, int y, int w, int h) {

    	AppEngine engine = m_engine;
    	SimData simData = engine.getSimData();

    	final int num = simData.getMotiveCount();

    	// precompute the longest motive name length
    	if (m_motiveLongestStringLength == 0) {
    		int longest = 0;
    		for (int i = 0; i < num; ++i) {
    			final int descString = simData.getMotiveDescString(i);
    			int length = engine.getStringWidth(descString, 1);
    			if (length > longest) {
    				longest = length;
    			}
    		}
    		m_motiveLongestStringLength = longest;
    	}
    	
		final int rowH = 17;
		final int indentText = 3;
		final int textY = 5;
		final int textX = x + indentText;
		// The bar's right edge sits 3 pixels in from w. The longest name starts at x + 3 and still
		// leaves 3 pixels before the bar. With w = 120 and longest = 50, barW is 61 and the bar
		// starts at x + 56.
		final int barW = w - m_motiveLongestStringLength - 9;
		final int barStatusX = x + w - barW - indentText;

		int rowY = y;
		int i = getListOffset();
		// Rows start at the list offset and stop at the bottom of the area or the end of the list.
		while (rowY < (y + h) && i < getListNum()) {
			
			final int descString = simData.getMotiveDescString(i);
			final int valueLevel = simData.getMotiveLevel(i);
			
			engine.drawString(descString, 1, textX, rowY + textY, Graphics.TOP | Graphics.LEFT);
			drawStatusBar(g, barStatusX, rowY + textY, barW, valueLevel);
			rowY += rowH;
			
			++i;
			
			// rowY has already advanced, so the divider goes under the row just drawn.
			drawListDivider(g, x, rowY, w);
		}
    }
    
    private void initListPersonaGoals() {
    	initList(m_simData.getPersonaNthGoalCount(), 27, -1);
    }

    private void renderInfoScreenPersona(Graphics g) {
    	AppEngine engine = m_engine;
    	final int name = 1;
    	engine.dynamicString(-9, engine.getSimName());
    	setUIPlaceholderString(name, -9);
    	
    	final int personaID = m_simData.getPersonaDescString(m_simData.getPersona());
    	setUIPlaceholderString(2, personaID);
    	
    	final int background = 16;
    	drawUIFullScreen(g, background);
    }
    
    private void initListInventory() {
    	// On return from state 10, the cursor goes back to the item stored by initListRecipe;
    	// otherwise it starts at the top.
    	final int slot = (m_infoScreenState == 10) ? m_infoScreenItemSelectedIndex : 0;
    	initList(m_simData.getInventoryNthCount(), 18, slot);
    }

    private void initListRecipe() {
    	// The cursor must be read before initList resets the list. getInfoItem also reads the
    	// cursor, so it must run before initList as well.
    	m_infoScreenItemSelectedIndex = getListCursor();
    	m_infoScreenRecipeSelected = m_simWorld.getRecipeForItem(getInfoItem());
    	
    	final int scroll = -1;
    	initList(m_simWorld.getRecipeIngredientCount(m_infoScreenRecipeSelected), 18, scroll);
    }
    
    private int getInfoItem() {
    	return m_simData.getInventoryNthItem(getListCursor());
    }
	
    public void drawListInventory(Graphics g, int x, int y, int width, int height, int style) {
    	AppEngine engine = m_engine;
    	SimData simData = m_simData;
    	SimWorld simWorld = m_simWorld;
    	
    	final int slot = 16;
    	final int rowH = 18;
    	final int indentText = 3;
    	// The icon is placed half a slot in, on the row's vertical centre.
    	final int iconOffset = (slot >> 1);
		final int iconLeft = x + indentText + iconOffset;
		final int cursorOffset = 3;
		final int dividerLeft = x + indentText + slot + cursorOffset;
		final int nameLeft = dividerLeft + indentText;
		final int countRight = x + width - indentText;
		final int dividerRight = countRight - 25;
		final int centreY = rowH >> 1;

		AnimationManager.setColor(g, 75);
		g.fillRect(dividerLeft, y, 1, height);
		g.fillRect(dividerRight, y, 1, height);
		
		int rowTopY = y;
		int i = getListOffset();
		final int currentItem = getListCursor(); 
		while (rowTopY < (y + height) && i < getListNum()) {
			final int item;
			// Style 5 is the inventory, 9 is shop items of m_shoppingObjectType, and anything else
			// must be 6, recipe ingredients.
			if (style == 5) {
				item = simData.getInventoryNthItem(i);
			} else if (style == 9) {
				item = simWorld.getItemNthItem(m_shoppingObjectType, i);
			} else {
				AppEngine.ASSERT(style == 6, ("argh!"));
				item = simWorld.getRecipeIngredient(m_infoScreenRecipeSelected, i);
			}

			final int itemDescString = simWorld.getItemDescString(item);
			final int itemImage = simWorld.getItemIcon(item);

			// Rows below y + height are limited by the bottom edge passed to drawListSelect.
			if (i == currentItem) {
				drawListSelect(g, x, rowTopY, width, rowH, y + height, 82, i);
			}

			// draw icon
			AnimationManager.drawAnimFrame(g, itemImage, 0, iconLeft, rowTopY + centreY);
			// draw text
			engine.drawString(itemDescString, 1, nameLeft, rowTopY + centreY, Graphics.VCENTER | Graphics.LEFT);

			final int cash = simData.getInventoryCount(item);
			// Ingredient rows always show "held/1", even at zero. Other rows show "held/max" only
			// when at least one is held.
			if (cash > 0 || style == 6) {
				SDKString string = engine.clearStringBuffer();
				engine.appendIntToBuffer(cash);
				engine.appendStringIdToBuffer(30);
				if (style == 6) {
					engine.appendIntToBuffer(1);
				} else {
					engine.appendIntToBuffer(simWorld.getItemMaxInventory(item));
				}
				engine.drawString(string, 1, countRight, rowTopY + centreY, Graphics.VCENTER | Graphics.RIGHT);
			}

			rowTopY += rowH;

			++i;
			
			drawListDivider(g, x, rowTopY, width);
		}
    }

    private void renderInfoScreenRecipe(Graphics g) {
    	
   		final int boxMargin = 4;
   		AppEngine engine = m_engine;
   		final SimWorld simWorld = m_simWorld;
    	AnimationManager.setColor(g, 77);
    	g.fillRect(0, 0, engine.getWidth(), engine.getHeight());
   		int ry = drawDropDownTitle(g, boxMargin, engine.getWidth() - (boxMargin << 1), 129);
    	
    	setUIPlaceholderString(1, simWorld.getItemDescString(simWorld.getRecipeItem(m_infoScreenRecipeSelected)));
    	
    	final int background = 13;
    	drawUIFullScreen(g, background, ry);
    }
    
    public int getInfoSim() {
        final int partnerNum = m_simData.getRelationshipNthItem(m_infoScreenSimSelectedIndex);
        return partnerNum;
    }

    private void renderInfoScreenNPCRelationship(Graphics g) {
    	
		AppEngine engine = m_engine;
		SimData simData = m_simData;
		final int partnerNum = getInfoSim();
   		final int boxMargin = 4;
    	AnimationManager.setColor(g, 77);
    	g.fillRect(0, 0, engine.getWidth(), engine.getHeight());
   		int ry = drawDropDownTitle(g, boxMargin, engine.getWidth() - (boxMargin << 1), 123);
   		
    	final int size1 = 1;
    	setUIPlaceholderString(size1, simData.getSimName(partnerNum));
    	
    	final int partnerOfNPC = simData.getSimPartner(partnerNum);
    	
   		final int size2;
   		
    	// With no partner, slots 2 and 3 both get string 27. Otherwise slot 3 gets the partner's
    	// name.
    	if (partnerOfNPC == -1) {
    		size2 = 27;
    		setUIPlaceholderString(2, size2);
    		setUIPlaceholderString(3, size2);
    	} else {

        	size2 = 652;
        	setUIPlaceholderString(2, size2);
        	setUIPlaceholderString(size1 + 2, simData.getSimName(partnerOfNPC));
    	}
    	
    	final int career = simData.getSimCareer(partnerNum);
    	final int careerNameId = simData.getCareerDescString(career);
    	setUIPlaceholderString(4, careerNameId);
    	
    	final int background = 15;
    	drawUIFullScreen(g, background, ry);
    }
    
    public int drawUIRelationship(Graphics g, int x, int y, int w, int context) {
    	if (g != null) {
    		SimData simData = m_simData;
        	final int partnerNum = getInfoSim();

        	final int relState = simData.getRelState(partnerNum);
        	// Values are in 16.16 fixed point
    		final int valueLevel = 65536;
    		int rowH = 15;
        	int rowY = y;
        	// The first bar shows the overall relationship state at full width (65536).
        	drawRelBar(g, x, rowY, w, relState, valueLevel, true);
    		rowY += rowH;

	    	int[] babs = m_tempInt10;
	    	simData.getRelationshipLevels(partnerNum, babs);
			
	    	// Pairs of (relationship state, level); -1 ends the list.
	    	for (int i = 0; i < 4; i += 2) {
	    		
	    		// The scratch array holds at most two (state, level) pairs. A -1 state ends them
	    		// early.
	    		final int levelState = babs[i];
	    		
	    		if (levelState == -1) {
	    			break;
	    		}

	    		final int interactionLevel = babs[i + 1];
	    		rowY += 3;
	    		drawRelBar(g, x, rowY, w, levelState, interactionLevel, false);
	    		rowY += rowH;
	    	}
       	}
    	// The height is fixed at 15 + (3 + 15) * 2 = 51. Room is kept for both level bars even
    	// when the list ends early.
    	return 51;
    }

    public void drawUINPCPortrait(Graphics g, int x, int y, int w, int h) {
    	drawHUDSim(g, x + w - 20, y + h - 1, getInfoSim(), true, 1);
    }
    
    public void drawUIPlayerPortrait(Graphics g, int x, int y, int w, int h) {
    	// The player is sim 0.
    	drawHUDSim(g, x + w - 20, y + h - 1, 0, true, 0);
    }
    
	private void drawAnimBar(Graphics g, int left, int top, int width, int valueLevel,
			int leftFrame, int rightFrame, int centerFrame, int color) {
		// Save clip regions
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipW = g.getClipWidth();
		final int clipH = g.getClipHeight();
		// Compute variables for clipping and placement
		final int fillW = MathExt.Fmul(width, valueLevel); // valueLevel is a fixed-point fraction
		// Left & Right images have a constant width
		final int widthLeftImage  = AnimationManager.getAnimFrameWidth(leftFrame, color);
		// The end caps have a fixed width. fillW is width scaled by a 16.16 fraction, so 65536
		// fills the whole bar. With width 100 and valueLevel 32768, fillW is 50.
		final int widthRightImage = AnimationManager.getAnimFrameWidth(rightFrame, color);
		// The centre is clipped to whichever is smaller: the space between the caps, or the fill
		// past the left cap. With 4-pixel caps and fillW 50 this is min(92, 46) = 46.
		final int clipCenterW     = Math.min(width - widthRightImage - widthLeftImage, fillW - widthLeftImage);

		// Clip to the filled width
		g.setClip(left, clipY, fillW, clipH);
		// Both caps are drawn under the fill clip, so the right cap only appears once the fill
		// reaches the end of the bar.
		AnimationManager.drawAnimFrame(g, leftFrame,  color, left, top);                                // Draw left frame
		AnimationManager.drawAnimFrame(g, rightFrame, color, left + width - widthRightImage, top);      // Draw right frame
		
		// Clip to center area only
		g.setClip(left + widthLeftImage, clipY, clipCenterW, clipH);
		AnimationManager.drawAnimFrame(g, centerFrame, color, left + widthLeftImage, top);  // Draw center frames

		// Restore clip area to the original
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private void drawStatusBar(Graphics g, int x, int y, int w, int statusValue) {
		final int left = x;
		final int right = x + w;
		final int width_ = right - left;
		// statusValue is 16.16 on a 0..100 scale, and dividing by 100 << 16 turns it into a 16.16
		// fraction of the bar. 50 << 16 gives 32768, half the width.
		final int majorValue = MathExt.Fdiv(statusValue, 6553600);

		// A full-width bar in frame colour 0 goes down first as the background the fill is drawn
		// over.
		drawAnimBar(g, left, y, width_, 65536, 673, 674, 672, 0);
		// Low values use a different bar frame
		int color;
		// The threshold is 35 << 16; values below it use colour 2.
		if (statusValue < 2293760) {
			color = 2;
		} else {
			color = 1;
		}
		drawAnimBar(g, left, y, width_, majorValue, 673, 674, 672, color);
	}

	private void drawRelBar(Graphics g, int x, int y, int w, int relIndex, int valueLevel, boolean option) {
    	final int value = 65536;
    	// The bar is widened by one pixel, and the centred text uses this widened width too.
    	w++;
    	
    	final int relStateFlags = m_simData.getRelStateFlags(relIndex);
    	int color;
        // Flag 2 takes precedence over flag 1; with neither set, colour 2 is used.
        final boolean colorHighValue = ((relStateFlags & 2) != 0);
        final boolean colorLowValue = ((relStateFlags & 1) != 0);
        if (colorHighValue) {
        	color = 1;
        } else if (colorLowValue) {
        	color = 3;
        } else {
			color = 2;
		}
		// In option mode a single full bar is drawn in the state colour. Otherwise a colour-0
		// background is drawn and then filled in colour + 3.
		drawAnimBar(g, x, y, w, value, 664, 665, 663, option ? color : 0);

		if (!option) {
			drawAnimBar(g, x, y, w, valueLevel, 664, 665, 663, color + 3);
		}
		
		int relTextDescString = m_simData.getRelStateDescString(relIndex);
		
		final int left = x + (w >> 1);
		
		int moo = 0;
		final int socialText = y + moo;
		
		int tuna;
		// Option mode uses font 0 for the label; level bars use font 1.
		if (option) {
			tuna = 0;
		} else {
			tuna = 1;
		}
		
		m_engine.drawString(relTextDescString, tuna, left, socialText, Graphics.TOP | Graphics.HCENTER);
	}

    public void showJobOffer(int career, int level, boolean continueTraining) {
    	hideQuickLinks();
    	
    	m_jobOfferCareer = career;
    	m_jobOfferLevel = level;
    	
    	if (career == -1) {
    		prepareGenericMessageBox(559, 635);
    	} else {
    		// When requirements are not met, the raise-failure screen moves to its own state. The
    		// return skips the move to state 10.
    		if (!continueTraining && !m_simData.careerRequirementsMet(career, level)) {
        		showJobRaiseFail(career, level);
        		return;
        	} else {
        		int messageId;

        		// The message depends on the player's current career: none, the same one
        		// (promotion), or a different one.
        		int oldCareer = m_simData.getSimCareer(0);

        		if (oldCareer == -1) {
        			messageId = 638;
        		} else if (oldCareer == career) {
        			messageId = 640;
        		} else {
        			messageId = 639;
        		}
        		m_engine.wrapString(messageId, 1, m_uiMessageBoxWrapWidth);
        	}
    	}
    	stateTransition(10);
    }
    
    private void processKeysJobOffer(int clearBits, int setBits) {

    	// Exactly one of the two masks is non-zero. Which keys apply depends on whether a job was
    	// offered.
    	final int jobNA = (m_jobOfferCareer == -1) ? 4128 : 0;
    	final int jobAvail = (jobNA == 0) ? 4128 : 0;

		if (checkKeys(clearBits, setBits, jobNA, 524)) {
    		stateTransition(5);
    	} else if (checkKeys(clearBits, setBits, jobAvail, 256)) {
			SimData simData = m_simData;
			// The old career and level are read before careerAcceptJob, so the comparisons below
			// see the values from before the change.
			final int oldCareer = simData.getSimCareer(0);
			final int oldCareerLevel = simData.getSimCareerLevel(0);
			final int newCareer = m_jobOfferCareer;
			final int level = m_jobOfferLevel;
			simData.careerAcceptJob(newCareer, level);
			
			// True only when switching to a different, real career. Promotion within the same
			// career is handled separately below.
			final boolean newOrPromotion = ((oldCareer != newCareer) && (newCareer != -1));
			if (newOrPromotion) {
				simData.dreamCompleteEvent(27);
			}
			if (oldCareer == newCareer && (oldCareerLevel < level)) {
				simData.dreamCompleteEvent(61);
			}

			// Reaching the last level of the career also completes event 62, on top of either
			// event above.
			if (level == simData.getCareerLevelCount(newCareer) - 1) {
				simData.dreamCompleteEvent(62);
			}
    	}
    }
    
    private void renderJobOffer(Graphics g) {
       	AppEngine engine = m_engine;
       	if (m_jobOfferCareer != -1) {
       		final boolean showTraining = true;
       		renderInfoScreenCareer(g, showTraining);
       	} else {
        	renderMain(g);
          	engine.renderBackgroundDim(g);
          	drawGenericMessageBox(g);
       	}
       	renderSoftkeyBar(g);
    }

    public void finishWork() {
		// randPercent below 5 kills the player on the way back from work.
		if (m_engine.randPercent() < 5) {
			killPlayer(m_simData.getCareerDeathString());
		} else {
			stateTransition(11);
		}
	}

    public void processKeysPay(int clearBits, int setBits) {
        
		if (checkKeys(clearBits, setBits, 4128, 12)) {
			SimData simData = m_simData;
			// An auto-promotion is offered at the next level with continueTraining false, so the
			// requirements are checked first.
			if (simData.careerAutoPromotionDue()) {
				int career = simData.getSimCareer(0);
				int level = simData.getSimCareerLevel(0) + 1;

				boolean continueTraining = false;
				
				showJobOffer(career, level, continueTraining);
			} else {
				// randPercent below 15 draws a chance card; otherwise play returns to state 5.
				if (m_engine.randPercent() < 15) {
					triggerChanceCard(m_simData.getChanceCardForWork());
				} else {
					stateTransition(5);
				}
			}
		}
    }
    
    private void renderPay(Graphics g) {
    	final AppEngine engine = m_engine;
    	
    	final int size = 1;
    	setUIPlaceholderString(size, 710);
    	setUIPlaceholderString(size + 1, 655);
    	SDKString moneyAval = engine.clearStringBuffer();
    	engine.appendMoneyToBuffer(m_payIncome);
    	engine.dynamicString(-9, moneyAval);
    	setUIPlaceholderString(3, -9);

		renderMain(g);
    	engine.renderBackgroundDim(g);
    	drawUIFullScreen(g,20);
    	renderSoftkeyBar(g);
    }

    public void showJobRaiseFail(int careerIndex, int levelIndex) {

    	final SimData simData = m_simData;
    	
    	m_jobOfferCareer = careerIndex;
    	m_jobOfferLevel = levelIndex;

    	final int careerFailString = simData.getCareerFailString(careerIndex);
    	m_engine.wrapString(careerFailString, 1, m_uiMessageBoxWrapWidth);

    	stateTransition(12);
    }
    
    private void renderRaiseFailure(Graphics g) {
    	final SimData simData = m_simData;
    	AppEngine engine = m_engine;
    	renderMain(g);
    	m_engine.renderBackgroundDim(g);
		int level = m_jobOfferLevel;
		byte[] levelRequirements = simData.getCareerLevelRequirements(m_jobOfferCareer, level);

		// The requirements come as [id1, value1, id2, value2]. An id of -1 means there is no such
		// requirement.
		byte requirement1 = levelRequirements[0];
		byte requirement1Value = levelRequirements[1];
		byte requirement2 = levelRequirements[2];
		byte requirement2Value = levelRequirements[3];

		int boss = simData.getCareerBoss(m_jobOfferCareer);
		int bossName = simData.getSimName(boss);
		
		final int size0 = 0;
		setUIPlaceholderString(size0, bossName);

		setUIPlaceholderString(size0 + 1, bossName);

		int backgroundImage = 1;

		if (requirement1 != -1) {
			backgroundImage = 20;

			final int size2 = 2;

			setUIPlaceholderString(size2, simData.getRequimentName(requirement1));

			SDKString requirementText = engine.clearStringBuffer();
			engine.appendIntToBuffer(simData.getRequirementValue(requirement1));
			engine.appendStringIdToBuffer(30);
			engine.appendIntToBuffer(requirement1Value);
			engine.dynamicString(-9, requirementText);

			final int size3 = 3;

			setUIPlaceholderString(size3, -9);
		}

		// When both requirements exist, background 21 replaces 20. If neither exists, background 1
		// stays.
		if (requirement2 != -1) {
			backgroundImage = 21;

			setUIPlaceholderString(4, simData.getRequimentName(requirement2));

			final int size5 = 5;
			SDKString requirementText = engine.clearStringBuffer();
			engine.appendIntToBuffer(simData.getRequirementValue(requirement2));
			engine.appendStringIdToBuffer(30);
			engine.appendIntToBuffer(requirement2Value);
			// Ids -9 and -8 are separate, so the first requirement text in slot 3 and the second
			// in slot 5 stay distinct.
			engine.dynamicString(-8, requirementText);

			setUIPlaceholderString(size5, -8);
		}
		drawUIFullScreen(g, backgroundImage);
    	renderSoftkeyBar(g);
    }

    private void processKeysRaiseFailure(int clearBits, int setBits) {
    	if (checkKeys(clearBits, setBits, 4128, 8)) {
    		stateTransition(5);
    	}
    }
    
    public void showQuitJob() {
     	// Confirmation is cleared each time the quit dialog opens.
     	m_quitJobConfirmed = false;
        final SimData simData = m_simData;
     	final int career = simData.getSimCareer(0);
     	final int careerLevel = simData.getSimCareerLevel(0);
     	final int desc = simData.getCareerLevelDescString(career, careerLevel);
		prepareGenericMessageBox(712, desc);
		stateTransition(13);
    }

    // ---- Members from SceneGame.9.java ----
	public void processKeysQuitJob( int keyState, int softKeyState ) {
		if( checkKeys( keyState, softKeyState, 4128, 524 )) {
			// cancel
			stateTransition( 5 );
		}
		else
		if( checkKeys( keyState, softKeyState, 0, 256 )) {
			// quit
			m_simData.careerAcceptJob( -1, 0 );
			m_quitJobConfirmed = true;
			setupSoftkeys();
			prepareGenericMessageBox( 713, 370 );
		}
	}

	private void renderQuitJob( Graphics g ) {
		renderMain( g );
		m_engine.renderBackgroundDim( g );
		drawGenericMessageBox( g );
		renderSoftkeyBar( g );
	}

	public void showNewDream() {
		m_showNewDream = true;
	}

	public void showExpiredDream( int which ) {
		showTickerMessage( 547, m_simData.getDreamDescString( which ));
	}

	private void showNewDreamMessage() {
		// make sure we're not in some weird state
		hideQuickLinks();
		m_engine.vibrate();
		int msg = 551;
		if( !m_simData.isDreamToPromisePossible() ) {
			// impossible dream message
			msg = 552;
		}
		m_engine.wrapString( msg, 1, m_uiInfoBoxWrapWidth );
		stateTransition( 14 );
	}
	
	private void renderNewDream( Graphics g ) {
		renderMain( g );
		m_engine.renderBackgroundDim( g );
		drawUIFullScreen( g, 24 );
		renderSoftkeyBar( g );
	}
	
	private void processKeysNewDream( int keyState, int softKeyState ) {
		if( checkKeys( keyState, softKeyState, 0, 196 )) {
			// dismiss
			stateTransition( 5 );
		} else
		if( checkKeys( keyState, softKeyState, 4128, 8 )) {
			// confirm
			if( m_simData.isDreamToPromisePossible() ) {
				// Re-checked because the impossible-dream message may be showing. Confirm closes
				// the screen either way.
				m_simData.dreamToPromise();
			}
			stateTransition( 5 );
		}
	}

	public void showNewPromise( int dreamIndex ){
		m_dreamAnimPlayers[dreamIndex].startAnim( 599, 16 );
	}

	public void showGoalCompleted( int dreamIndex, int promiseIndex ) {
		showTickerMessage( 548, m_simData.getDreamDescString( dreamIndex ));
		getPlayerSim().queueSimAction( 9, null, 0, 0 );
		// -1 means no promise animation.
		if (promiseIndex != -1) {
			m_dreamAnimPlayers[promiseIndex].startAnim( 600, 16 );
		}
	}

	public void unlockBonus() {
		m_showBonusUnlocked = true;
	}

	public void showDoorKnock( int simindex ) {
		showTickerMessage( m_simData.getSimName( simindex ), 544 );
	}

	public void showGetItem( int itemIndex, int qty, int msgIndex, int msgSuffix ) {
		m_showGetItem = itemIndex;
		m_showGetItemQty = qty;
		m_showGetItemTitle = msgIndex;
		// A full inventory replaces the caller's suffix with message 724.
		if( m_simData.getInventoryCount( itemIndex ) == m_simWorld.getItemMaxInventory( itemIndex ) ) {
			msgSuffix = 724;
		}
		m_showGetItemMessage = msgSuffix;
	}

	private void renderShowGetItem( Graphics g ) {
		renderMain( g );
		m_engine.renderBackgroundDim( g );
		drawUIFullScreen( g, 25 );
		renderSoftkeyBar( g );
	}

	private void processKeysShowGetItem( int keyState, int softKeyState ) {
		if( checkKeys( keyState, softKeyState, 4128, 8 )) {
			// confirm
			m_showGetItem = -1; // only show this message once
			stateTransition( 5 );
		}
	}	

	public int drawUIGetItem( Graphics g, int x, int y, int w, int h ) {
		// A null Graphics only asks for the row height, 18.
		if( g != null ) {
			SimWorld world = m_simWorld;
			AppEngine engine = m_engine;
			int item = m_showGetItem;

			int iconBaseX = x + 3;
			int iconBaseY = y + 1;
			// 3 + 16 + 3, plus 3 more below, puts the text 25 px right of x, clear of the 16 px
			// icon drawn centred at +8.
			int txtBaseX = x + 3 + 16 + 3;
			int txtBaseY = y + 8;
			txtBaseX += 3; // pad text away from icon
		
			int txtx = x + w - 3;
	
			// The icon
			AnimationManager.drawAnimFrame( g, world.getItemIcon( item ), 0, iconBaseX + 8, iconBaseY + 8 );
	
			// Item name *** left aligned
	
			SDKString buffer = engine.clearStringBuffer();
			// The quantity prefix is shown only when the quantity isn't exactly 1.
			if( m_showGetItemQty != 1 ) {
				engine.appendIntToBuffer( m_showGetItemQty );
				engine.appendStringIdToBuffer( 725 );
			}
			engine.appendStringIdToBuffer( world.getItemDescString( item ) );
			m_engine.drawString( buffer, 1, txtBaseX, txtBaseY + 1, 6 );
				
			// X / Y *** right aligned
				
			buffer = engine.clearStringBuffer();
			engine.appendIntToBuffer( m_simData.getInventoryCount( item ) );
			engine.appendStringIdToBuffer( 30 );
			engine.appendIntToBuffer( world.getItemMaxInventory( item ) );
			m_engine.drawString( buffer, 1, txtx, txtBaseY + 1, 10 );
		}
		
		return 18;
	}

	public void DEBUG_EVENT( String str ) {
	}

	public boolean isPlayerInactive() {
		// 30*1000 - 10*1000 = 20000 ms. The timer only grows while at or below this, so it stops
		// just past 20000 until resetPlayerInactivity.
		return m_simInactivityTimer > (30*1000) - (10*1000);
	}

	private void resetPlayerInactivity() {
		m_simInactivityTimer = 0;
		getPlayerSim().clearNeedFlags();
	}

	private void updateEventsHouse( int elapsed ) {
		AppEngine engine = m_engine;
		SimData simData = m_simData;
		
		// script any events that should occur in the house:
		// - make sure every sim is doing something!
		
		// First update the 3s script timer
		m_simAIEventTimer += elapsed;
		// 3000 ms, halved by the shift to 1500 in fast-forward. The timer resets to 0 and the
		// overshoot is dropped.
		int triggerTime = 3000;
		if( simData.getFastforward() )
			triggerTime >>= 1;
		if( m_simAIEventTimer > triggerTime ) {
			m_simAIEventTimer = 0;

			int curHouse = m_simWorld.getHouseId();
			
			int numSims = simData.getSimCount();
			// Starts at 1 because index 0 is the player sim, handled further down.
			for( int i=1 ; i < numSims; ++i ) {
				int stateFlags = simData.getTimeFlags( i );
				MapObjectSim sim = findSim( i );
				if( sim != null ) {
					if( ( stateFlags & 7 ) != 0 )
						sim.setNeedFlag( 1 );
					if( ( stateFlags & 0x10 ) != 0 ) {
						// if NPC is home, have them do housework; otherwise have them head home for sleep
						if( curHouse == simData.getSimHome( i ) ) {
							sim.setNeedFlag( 4 );
						} else {
							DEBUG_EVENT("adding leave (for sleep) flag");
							sim.setNeedFlag( 256 );
						}
					}
				} else {
					// A sim that isn't instanced appears at a type-4 object only in its own house
					// and only when nextAvailableBank has room.
					if( ( stateFlags & 8 ) != 0 && curHouse == simData.getSimHome( i ) && nextAvailableBank() != -1 ) {
						MapObject portalIn = findRandomObjectByType( 4 );
						AppEngine.ASSERT( portalIn != null, "no town object!" );
						MapObjectSim npc = (MapObjectSim)createObjectOnObjectInterestPoint( 1, portalIn, i );
						int actions = 0;

						if( engine.randPercent() < 50 )
							actions |= 2;
						if( engine.randPercent() < 50 )
							actions |= 8;
						if( engine.randPercent() < 50 )
							actions |= 64;
						if( engine.randPercent() < 50 )
							actions |= 32;
						if( engine.randPercent() < 50 )
							actions |= 16;
						npc.setNeedFlag( actions );
					}
				}
			}
			
			// give a few other sims something to do
			MapObjectSim[] sims = getSimObjects();
			for( int i=0 ; i < sims.length ; i++ ) {
				// Picks with replacement, so in one pass a sim may be chosen twice and another not
				// at all. Type 0 sims get no needs here.
				MapObjectSim sim = sims[ engine.rand( 0, sims.length - 1 ) ];
				if( sim.isIdle() && sim.occupiedIsEmpty() && sim.getType() != 0 ) {
					int actions = 0;
					
					if(engine.randPercent()<50)
						actions |= 2;
					if( engine.randPercent()<25 )
						actions |= 8;
					if( engine.randPercent()<50)
						actions |= 64;
					if( engine.randPercent()<25 )
						actions |= 16;
					if(engine.randPercent()<60)
						actions |= 32;
					// visitors from other houses don't get these needs
					if( curHouse != simData.getSimHome( sim.getId() ) )
						actions &= ~( 16 | 2 );
					sim.setNeedFlag( actions );
				}
			}
		}
		
		MapObjectSim playerSim = getPlayerSim();

		if( engine.getAutonomityEnabled() ) {
			if( isPlayerInactive() ) {									
				if( playerSim.isIdle() ) {
					int mostImportantScript = m_simData.getPlayerNeedFlags();
					// -- consider walking out the door for a stroll
					if( m_simWorld.getHouseId() != 0 ) {
						// Reads the same player flag pair that advertiseEvent sets for action 23.
						boolean onOdds = simData.getSimCurRelStateFlags( 0 /* their sim */, 1 );
						if( onOdds == false )
							mostImportantScript |= 0x20;
				 	}

					playerSim.setNeedFlag( mostImportantScript );
				}
			}	
			else {
				// Inactivity only accumulates while autonomy is on, and it stops counting once the
				// player is inactive.
				m_simInactivityTimer += elapsed;
			}
		}
		else {
			// housekeeping - cancel any events; we don't want them appearing later
			playerSim.clearNeedFlags();
		}
	}
	
	private void updateEventsZoomMode( int elapsed ) {
		AppEngine engine = m_engine;
		SimData simData = m_simData;
		
		// Where necessary, script events on the town map
		
		// First update the 5s script timer
		m_simAIEventTimer += elapsed;
		// 5000 ms, or 2500 in fast-forward.
		int triggerTime = 5000;
		if( simData.getFastforward() )
			triggerTime >>= 1;
		if( m_simAIEventTimer > triggerTime ) {
			m_simAIEventTimer = 0;
			DEBUG_EVENT("zoom map event");

			MapObjectSim[] npcs = getSimObjects();
			// NPC instance chance drops to 5% once other sims besides the player are instanced
			int instanceChance = 50;
			// Two or more instanced sims drop the instancing chance from 50% to 5%.
			if( npcs.length >= 2 ) {
				instanceChance = 5;
			}
			boolean usedBusStop = false;
			// Consider whether to assign some actions to NPCs
			int numSims = simData.getSimCount();
			int iterations=4;
			for( int i=0 ; i<iterations ; ++i) {
				// Drawing from 1 skips the player and needs at least two sims. The four draws may
				// repeat.
				int simindex = engine.rand( 1, numSims-1 );
				int stateFlags = simData.getTimeFlags( simindex );
				MapObjectSim sim = findSim( simindex );
				if( sim != null ) {
					// NPC is already instanced; so consider having them do some autonomous action
					if( ( stateFlags & 7 ) != 0 )
						sim.setNeedFlag( 1 );
					if( ( stateFlags & 0x10 ) != 0 ) {
						DEBUG_EVENT("adding leave (for sleep) flag");
						sim.setNeedFlag( 256 );
					}
				} else {
					// The sim is not currently instanced
					if( ( stateFlags & 8 ) != 0 && ( stateFlags & 0x10 ) == 0 && nextAvailableBank() != -1 ) {
						// Only try to instance one sim at the bus stop per event
						if( usedBusStop == false ) {
							// Set before the chance roll, so a failed roll still uses up this
							// event's single bus-stop attempt.
							usedBusStop = true;
							if( engine.randPercent() < instanceChance ) {
								MapObject portalIn = findRandomObjectByType( 4 );
								AppEngine.ASSERT( portalIn != null, "no town object!" );
								MapObjectSim npc = (MapObjectSim)createObjectOnObjectInterestPoint( 1, portalIn, simindex );
								npc.setNeedFlag( 32 );
							}
						}
					}
				}
			}
			
			// npcs was fetched before any instancing above. The player sim, id 0, is skipped.
			for( int i=0 ; i < npcs.length ; i++ ) {
				MapObjectSim sim = npcs[ i ];
				// Player sim is not to be interfered with
				if( sim.getId() == 0 )
					continue;
				sim.setNeedFlag( 32 );
			}
		}
	}

	private void updateEventsMapMode( int elapsed ) {
		m_simAIEventTimer += elapsed;
		// Map mode has no fast-forward halving.
		if( m_simAIEventTimer > (5*1000) ) { 
			m_simAIEventTimer = 0;
			SimData simData = m_simData;
			SimWorld simWorld = m_simWorld;

			// get a random sim, instancing them at their house if needed
			int rand = m_engine.rand( 1, simData.getSimCount()-1 );
			MapObjectSim housedNPC = findSim( rand );
			// A missing sim is created at a random object of its home's macro type, so housedNPC
			// is set below.
			if( housedNPC == null ) {
				int houseId = simData.getSimHome( rand );
				MapObject startHouseNPC = findRandomObjectByType( simWorld.getHouseMacroObject( houseId ));
				AppEngine.ASSERT( startHouseNPC != null, "can't find an NPC house: " + houseId );
				housedNPC = (MapObjectSim)createObjectOnObjectInterestPoint( 1, startHouseNPC, rand );
			}

			if( housedNPC.isIdle() ) {
				housedNPC.beginSimAction( 108, findRandomMapDestination() );
			}
		}
	}

	private void updateAmbientSounds( int elapsed, int changeTime, short[] sounds ) {
		m_ambientEventTimer += elapsed;
		if( m_ambientEventTimer > changeTime ) {
			m_ambientEventTimer = 0;
			// sounds must hold at least one id.
			int rand = m_engine.rand( 0, sounds.length-1 );
			m_engine.getSoundManager().playSound( sounds[ rand ] );
		}
	}

	private MapObject findRandomMapDestination() {
		MapObject[] mapObjects = getObjects();
		// The index walk below only yields 0..256, so objects past index 256 could never be
		// chosen.
		AppEngine.ASSERT( mapObjects.length <= 257 /* LGC_SIZE */, "LGC isn't big enough for destination list" );
		int target = m_engine.rand( 0, mapObjects.length-1 );

		// Probes at most mapObjects.length indices and returns null when none of them has flag
		// 2048.
		for( int i = 0; i < mapObjects.length ; i++ ) {
			MapObject obj = mapObjects[target];
			if( obj.getFlag( 2048 ))
			return obj;
			
			// step through the objects in pseudo-random order
			do {
				// LCG step kept below 257: from 0 the next index is 3571 % 257 = 230, from 1 it is
				// 5114 % 257 = 231. The do-while skips values at or past the array length, so only
				// real indices are probed.
				target = (1543 * target + 3571) % (257 /* LGC_SIZE */);
			} while( target >= mapObjects.length );
		}
		
		return null;
	}

	public void putSimInBed( MapObjectSim sim ) {
		MapObject[] objects = getObjects();
		MapObject bed = null;
		MapObject pseudoBed = null;
		for( int i=0 ; i < objects.length ; i++ ) {
			MapObject obj = objects[i];
			
			// search for preferred bed
			if( obj.getParentType() == 4 ) {
				// setOccupied both tests and claims the bed, so the first claimable type-4 object
				// wins.
				if( sim.setOccupied( obj ) ) {
					bed = obj;
					break;
				}
			}
			else {
				// otherwise remember any free fallback spot
				if( obj.getParentType() == 9 ) {
					// The fallback is only remembered, not claimed, and the last free type-9
					// object found is used.
					if( obj.occupiedIsEmpty() )
						pseudoBed = obj;
				}
			}
		} 
		
		// either use preferred bed or any available bed to sleep in, doesn't matter as long as it exists
		if( bed == null )
			bed = pseudoBed;
		if( bed != null )
			sim.gotoSleep( bed );
		else {
			// With no bed at all, only the player sim gets action 6. Other sims are left as they
			// were.
			if( sim.getId() == 0 ) {
				sim.beginSimAction( 6, null );
			}
		}
	}

	/* Action Event */

	private void DEBUG_ADEVENT( String str ) {
	}

	public void advertiseEvent( int actionId, MapObjectSim fromSim, MapObject owner ) {
		SimData simData = m_simData;
		int curHouse = m_simWorld.getHouseId();

		MapObjectSim[] sims = getSimObjects();
		
	 	int actionFlags = simData.getActionFlags( actionId );

		if( actionId == 23 )
			simData.setSimCurRelStateFlags( 0, 1 );

		for( int i = 0; i < sims.length; ++i ) {
			int otherSimIndex = sims[i].getId();
			if( otherSimIndex == 0 )
				continue; // skip the player
			// the sims involved in the event don't respond to it
			if( owner == sims[ i ] || fromSim == sims[ i ] )
				continue;
			// if the option is only exposed to sims from my house, check that other sim is in my house
			if( ( actionFlags & 0x20000 ) != 0 && ( simData.getSimHome( otherSimIndex ) != curHouse ) )
				continue;
			// finally attempt to pass the event to this sim for processing
			if( sims[i].respondToEvent( actionId, fromSim, owner ) && ( actionFlags & 0x400000 ) != 0 ) {
				DEBUG_ADEVENT( "sim responded" );
				break;
			}
		}
	}

	/* Player Action */

	// handle any input that can be considered/processed as a basic action
	// with no more validation than seeing if user input enables it... 
	private void processBasicAction( int action ) {
		switch( action ) {
			case 63:
				m_engine.stateTransitionSharedMenu( 1 );
				break;
			case 64:
				m_engine.stateTransitionSharedMenu( 3 );
				break;
			case 70:
				hidePauseMenu();
				break;
			case 73:
				stateTransitionPauseMenu( 2 );
				break;
			case 75:
				stateTransitionPauseMenu( 3 );
				break;
			case 77:
				stateTransitionPauseMenu( 4 );
				break;
			case 79:
				stateTransitionPauseMenu( 1 );
				break;

			case 120:
				hideMenus();
				cancelSimAction();
				break;

			case 121:
				hideMenus();
				stateTransition( 7 );
				stateTransitionBuildMode( 1 );
				break;
			case 122:
				hideMenus();
				stateTransition( 8 );
				stateTransitionInfoScreen( 1 );
				break;
			case 123:
				hideMenus();
				stateTransition( 8 );
				stateTransitionInfoScreen( 0 );
				break;
			case 124:
				hideMenus();
				stateTransition( 8 );
				stateTransitionInfoScreen( 2 );
				break;
			case 125:
				hideMenus();
				stateTransition( 8 );
				stateTransitionInfoScreen( 3 );
				break;
			case 126:
				hideMenus();
				stateTransition( 8 );
				stateTransitionInfoScreen( 4 );
				break;
			case 127:
				hideMenus();
				stateTransition( 8 );
				stateTransitionInfoScreen( 5 );
				break;
			case 129:
				hideMenus();
				stateTransition( 8 );
				stateTransitionInfoScreen( 6 );
				break;

			case 130:
				activateCheatMenu();
				break;
			case 131:
				hideMenus();
				showQuickLinks();
				break;

			case 281:
			case 282:
 				hideMenus();
				// nothing to do except dismiss the menu
				break;

			case 331:
				hideMenus();
				stateTransitionBuildMode( 9 );
				break;
			case 332:
				hideMenus();
				stateTransitionBuildMode( 11 );
				break;
			case 333:
				hideMenus();
				m_cursorObject.buildRotate();
				m_simWorld.objectRotate( m_cursorObject.getId(), m_cursorObject.getFacingDir() );
				break;

			case 334:
				// In map mode the player walks to the career object instead, and this break keeps
				// gotoWork from running.
				if( isMapMode() ) {
					// walk to the workplace on the map
					hideMenus();
					int simCareer = m_simData.getSimCareer( 0 );
					startPlayerAction( 165, findRandomObjectByType( m_simData.getCareerRabbitHole( simCareer ) ), 0, 0 );
					break;
				}
				gotoWork();
				break;
			case 335:
				gotoMap();
				break;
			case 336:
				goHome();
				break;
				
			default:
				AppEngine.ASSERT( false, "action not implemented" );
				break;
		}
	}

	private void initActionQueue() {
		m_actionQueueSize = 0;
		if( m_actionQueueActions == null ) {
			m_actionQueueActions = new int[ 3 ];
			m_actionQueueArg1s = new MapObject[ 3 ];
			m_actionQueueArg2s = new int[ 3 ];
			m_actionQueueArg3s = new int[ 3 ];
		}
		// null our action arrays out to allow gc :)
		AppEngine.fillArray( m_actionQueueActions, -1 );
		// Only object refs need clearing for collection. The int arg arrays keep old values, and
		// all four arrays are allocated once and reused.
		AppEngine.fillArray( m_actionQueueArg1s, null );
	}

	private void updateSimAction() {
		MapObjectSim playerSim = getPlayerSim();
		int[] actions = m_actionQueueActions;
		MapObject[] arg1s = m_actionQueueArg1s;
		
		// Slot 0 mirrors the action the player sim is running, and slots 1 and 2 wait behind it.
		if( m_actionQueueSize > 0 ) {
			if( playerSim.isIdle() ) {
				m_actionQueueSize--;
				// Shifts all three slots whatever the size. For example, [A,B,C] with size 3
				// becomes [B,C,C] with size 2, the stale arg1 is cleared below, and B starts.
				for( int i = 0; i < (3-1) ; ++i ) {
					actions[i] = actions[i+1];
					arg1s[i] = arg1s[i+1];
					m_actionQueueArg2s[i] = m_actionQueueArg2s[i+1];
					m_actionQueueArg3s[i] = m_actionQueueArg3s[i+1];
				}
				// Clears the slot freed by the shift so its object can be collected.
				arg1s[ m_actionQueueSize ] = null;
				if( m_actionQueueSize > 0 ) {
					// chain on to next action in queue
					startPlayerAction( actions[0], arg1s[0], m_actionQueueArg2s[0], m_actionQueueArg3s[0] );
				}
			}
			else {
				// if the action changed since we queued it, reflect the player sim's actual action
				// --- unless its interrupt only
				if( actions[0] != playerSim.getSimAction() ) {
					int playerAction = playerSim.getSimAction();
					// Actions flagged 0x40000 are never copied into slot 0, so the queued action
					// stays.
					if( ( m_simData.getActionFlags(playerAction) & 0x40000 ) == 0 ) {
						actions[0] = playerSim.getSimAction();
						arg1s[0] = playerSim.getSimActionArg1();
					}
				}
			}
		}
		else {
			// With an empty queue, whatever the sim is doing becomes slot 0, unless it carries
			// 0x40000.
			int playerAction = playerSim.getSimAction();
			if( ( m_simData.getActionFlags(playerAction) & 0x40000 )== 0 ) {
				// reflect the action back into the sim action queue
				actions[ 0 ] = playerSim.getSimAction();
				arg1s[ 0 ] = playerSim.getSimActionArg1();
				m_actionQueueSize = 1;
			}
		}
	}
	
	private void processSimAction( int action, MapObject arg1, int arg2, int arg3 ) {
		resetPlayerInactivity(); // taken logical action; dismiss taskmaster :)
		MapObjectSim playerSim = getPlayerSim();
		// An idle sim starts at once and the queue is untouched. The next updateSimAction adopts
		// the running action into slot 0.
		if( playerSim.isIdle() ) {
			startPlayerAction( action, arg1, arg2, arg3 );
		} else {
			// if action queue is maxed out, overwrite the last action.
			int entryIdx;
			// The queue holds 3, so a fourth request overwrites slot 2 instead of growing.
			if( m_actionQueueSize == 3 )
				entryIdx=3-1;
			else
				entryIdx = m_actionQueueSize++;
			m_actionQueueActions[ entryIdx ] = action;
			m_actionQueueArg1s[ entryIdx ] = arg1;
			m_actionQueueArg2s[ entryIdx ] = arg2;
			m_actionQueueArg3s[ entryIdx ] = arg3;
		}
	}

	public void startPlayerAction( int action, MapObject arg1, int arg2, int arg3 ) {
		MapObjectSim playerSim = getPlayerSim();
		playerSim.beginSimAction( action, arg1, arg2, arg3 );

		// notify all other sims that the player just did something, so they too can react if they wish :)
		MapObjectSim[] sims = getSimObjects();
		for( int i=0 ; i<sims.length ; i++ ) {
			MapObjectSim sim = sims[ i ];
			if( sim == playerSim )
				continue;
			
			// Other sims receive only arg1, not the action id.
			sim.playerAction( arg1 );
		}
	}

	private void cancelSimAction() {
		resetPlayerInactivity(); // taken some kind of action; dismiss taskmaster :)

		if( m_actionQueueSize > 0 ) {
			// -- drop the last queued action
			--m_actionQueueSize;
			// -- deref last action(s) to allow gc
			m_actionQueueArg1s[ m_actionQueueSize ] = null;
			// Only the running action was left, so the sim itself is stopped.
			if( m_actionQueueSize == 0 ) {
				getPlayerSim().interrupt();
			}
		}
	}

	private void processCancelAction( MapObject arg ) {
		resetPlayerInactivity(); // taken some kind of action; dismiss taskmaster :)

		// A null arg or an empty queue cancels nothing. A negative index from the search also
		// changes nothing.
		if( arg != null && m_actionQueueSize > 0 ) {
			// -- find indicated action in queue
			int actionIdx = AppEngine.indexOf( arg, m_actionQueueArg1s );
			// -- scrub from queue, or reflect action request in currently active action
			if( actionIdx == 0 ) {
				// Slot 0 is the running action, so it is interrupted rather than removed.
				// updateSimAction drops it once the sim is idle.
				getPlayerSim().interrupt();
			} else
			if( actionIdx > 0 ) {
				// -- cancel action from queue
				--m_actionQueueSize;
				// -- move all other actions down a step
				for( int i=actionIdx ; i < m_actionQueueSize ; ++i ) {
					// For example, cancelling index 1 in [A,B,C] drops the size to 2 and moves C
					// into slot 1.
					m_actionQueueActions[i]	= m_actionQueueActions[i+1];
					m_actionQueueArg1s[i]	= m_actionQueueArg1s[i+1];
					m_actionQueueArg2s[i]	= m_actionQueueArg2s[i+1];
					m_actionQueueArg3s[i]	= m_actionQueueArg3s[i+1];
				}
				// -- deref last action(s) to allow gc
				m_actionQueueArg1s[ m_actionQueueSize ] = null;
			}
		}
	}

	private void processCallAction() {
		// Menu entries start at index 5, and index 2 holds the cursor, so cursor 0 reads entry 5.
		// Index 0 is read as the entry count and index 4 as the visible maximum.
		int action_index = m_contextMenuItems[ 2 ] + 5;
		short action = m_contextMenuActions[ action_index ];
		short items = m_contextMenuItems[ action_index ]; 
		// open the sub menu or run the call
		if( items == 316 || items == 315 ) {
			// The cursor is saved before createCallContextMenu rewrites both arrays in place.
			m_contextMenuBackCursor = m_contextMenuItems[2];
			m_contextMenuOnSubMenu = true;
			m_simData.createCallContextMenu( m_contextMenuItems, m_contextMenuActions, action );
			m_contextMenuItems[4] = m_maxContextMenuItems;
	
			// An empty submenu closes the menus and shows a message box instead.
			if( m_contextMenuItems[0] == 0 ) {
				hideMenus();
				showMessageBox( 768, 767 );
			}
		} else {
			hideMenus();
			// The item id is looked up as a sim name, and that sim index goes in as arg2.
			int simIndex = m_simData.getSimByName( items );
			processSimAction( action, m_cursorObject, simIndex, 0 );
		}
	}

    // ---- Members from SceneGame.10.java ----
    private void processPlantAction() {
        // Slots 0 to 4 of the item array hold menu header values (slot 0 the count, slot 2 the
        // cursor), so the selected entry sits at cursor plus 5 in both parallel arrays.
        int itemIdx = m_contextMenuItems[2] + 5;
        short action = m_contextMenuActions[itemIdx];
        short itemName = m_contextMenuItems[itemIdx];
        if (itemName == 291) {
            // open the plant sub menu
            m_contextMenuBackCursor = m_contextMenuItems[2];
            m_contextMenuOnSubMenu = true;
            m_simData.createPlantContextMenu(m_contextMenuItems, m_contextMenuActions, action);
            m_contextMenuItems[4] = m_maxContextMenuItems;
            // An empty sub menu (count 0) closes the menus and shows a message instead.
            if (m_contextMenuItems[0] == 0) {
                hideMenus();
                showMessageBox(790, 789);
            }
        } else {
            hideMenus();
            int itemId = m_simWorld.getItemByName(itemName);
            processSimAction(action, m_cursorObject, itemId, 0);
        }
    }

    private void processCookAction() {
        int itemIdx = m_contextMenuItems[2] + 5;
        short action = m_contextMenuActions[itemIdx];
        short itemName = m_contextMenuItems[itemIdx];
        if (itemName == 307) {
            // open the cooking sub menu
            m_contextMenuBackCursor = m_contextMenuItems[2];
            m_contextMenuOnSubMenu = true;
            m_simData.createCookContextMenu(m_contextMenuItems, m_contextMenuActions, action);
            m_contextMenuItems[4] = m_maxContextMenuItems;
            if (m_contextMenuItems[0] == 0) {
                hideMenus();
                showMessageBox(788, 787);
            }
        } else {
            hideMenus();
            int recipeId = m_simWorld.getRecipeByName(itemName);
            processSimAction(action, m_cursorObject, recipeId, 0);
        }
    }

    public void buyFurniture() {
        hideMenus();
        stateTransition(7);
        stateTransitionBuildMode(2);
    }

    public void upgradeHouse() {
        hideMenus();
        int upgradeCost = m_simWorld.getHouseUpgradeCost();
        // -1 and 0 are special results with their own messages; only a positive cost opens the
        // upgrade build mode.
        if (upgradeCost == -1) {
            showMessageBox(782, 317);
        } else if (upgradeCost == 0) {
            showMessageBox(781, 317);
        } else {
            stateTransition(7);
            stateTransitionBuildMode(10);
        }
    }

    public SimData getSimData() {
        return m_simData;
    }

    private void updateSimData(int dt) {
        SimData simData = m_simData;
        if (m_timeHit != 0) {
            // A pending time hit replaces this frame's dt with m_timeHit * 1000 and is applied
            // only once.
            simData.update(m_timeHit * 1000);
            m_timeHit = 0;
        } else {
            int simDt = dt;
            if (simData.getFastforward()) {
                // Fast forward runs sim time 16 times faster, e.g. dt 50 becomes 800.
                simDt <<= 4;
            }
            simData.update(simDt);
        }

        int moodLevel = simData.getMoodLevel();
        // The mood display eases toward the target using real dt, so fast forward does not speed
        // it up.
        m_displayedMoodLevel = interpolateValue(m_displayedMoodLevel, moodLevel, dt, 8);

        if (!getPlayerSim().isWorking()) {
            int flags = simData.getTimeFlags(0);
            // show a work reminder unless a ticker message is already shown
            if ((flags & 1) != 0 && !isShowingTickerMessage()) {
                showTickerMessage(645, -1);
            } else {
                if ((flags & 2) != 0 && !isShowingTickerMessage()) {
                    showTickerMessage(646, -1);
                }
            }
        } else {
            cancelWorkMessages();
        }
    }

    private void cancelWorkMessages() {
        cancelTickerMessage(646);
        cancelTickerMessage(645);
    }

    public void checkGameTimeTriggers(int dStart, int dEnd) {
        SimData simData = m_simData;
        int playerSim = 0;
        // Only a player who has a career (not -1) and is not at work can miss a day.
        if (getPlayerSim().isWorking() || simData.getSimCareer(playerSim) == -1) {
            return;
        }
        for (int d = dStart; d < dEnd; d++) {
            // Each step d also reads step d + 1, so the last step checked reads one past dEnd.
            int flags = simData.getTimeFlags(0, d), flagsNext = simData.getTimeFlags(0, d + 1);
            // A missed day is flag 2 at step d followed by flag 4 at step d + 1; only the first
            // match per call is handled.
            if ((flags & 2) != 0 && (flagsNext & 4) != 0) {
                simData.careerDayMissed();
                cancelWorkMessages();
                if (simData.getSimCareer(playerSim) == -1) {
                    // the missed day cost the player the career
                    showMessageBox(650, 649, 2);
                    return;
                }
                showMessageBox(648, 647, 2);
                return;
            }
        }
    }

    // render / gfx
    public void renderPlayerGem(Graphics g, int x, int y) {
        if (m_state != 19) {
            m_playerGemAnimPlayer.drawAnim(g, x, y);
        }
    }

    private void renderBuffs(Graphics g) {
        AppEngine engine = m_engine;
        SimData simData = m_simData;
        // Text starts 8 px right of the viewport, and the first bar sits 15 px plus the bottom HUD
        // height above the screen bottom.
        int bufX = m_viewportX + 4 + 4,
                buffY = engine.getHeight() - (15 + m_hudBottomHeight), buffH = 12, padding = 4;
        if (m_tickerString1 != -1) {
            // stack the buffs above the ticker
            buffY -= AnimationManager.getAnimFrameHeight(679, 0);
        }
        for (int i = 0; i < 6; i++) {
            int buffIdx = simData.getBuff(i);
            if (buffIdx == -1) {
                continue;
            }
            int textString = simData.getBuffDescString(buffIdx);
            int flags = simData.getBuffFlags(buffIdx);
            int textW = engine.getStringWidth(textString, 1) + padding;
            AnimationManager.setColor(g, 76);
            // The bar runs from the viewport edge to the end of the text plus padding, e.g.
            // viewport 0 and text width 40 give 8 + 44 = 52.
            int buffW = bufX - m_viewportX + textW;
            g.fillRect(m_viewportX, buffY - buffH, buffW, buffH);
            (((flags & 1) == 0) ? m_buffDroppingAnimPlayer : m_buffRisingAnimPlayer)
                    .drawAnim(g, m_viewportX, buffY - buffH + 11);
            engine.drawString(textString, 1, bufX, buffY + 1, 0x24);
            // Each of the up to six buffs stacks 12 px above the last; empty slots (-1) take no
            // space.
            buffY -= buffH;
        }

    }

    public void triggerChanceCard(int questId) {
        m_questId = questId;
        // With no sim attached the prompt parameter falls back to string 823.
        m_questSimId = -1;
        m_chanceCardOutcome = -1;
        stateTransition(18);
        stateTransitionQuest(0);
    }

    public void triggerFetchQuest(int questId, int simId) {
        m_questId = questId;
        m_questSimId = simId;
        stateTransition(18);
        stateTransitionQuest(2);
    }

    public void triggerFetchQuestEnd(int questId, int simId) {
        // This only records the request; the quest state is not entered here.
        m_showFetchQuestEnd = true;
        m_questId = questId;
        m_questSimId = simId;
    }

    // quest substates: 0 chance card, 1 chance card outcome, 2 fetch quest, 3 fetch quest end, 4 done
    private void stateTransitionQuest(int newSubstate) {
        SimData simData = m_simData;
        m_questState = newSubstate;
        int questId = m_questId;
        int titleString = -1;
        switch (newSubstate) {
        case 0: {
            titleString = simData.getChanceCardPromptString(questId);
            break;
        }
        case 1: {
            titleString = simData.getChanceCardOutcomeString(questId, m_chanceCardOutcome);
            break;
        }
        case 2: {
            titleString = simData.getQuestPromptString(questId);
            break;
        }
        case 3: {
            titleString = simData.getQuestMessageString(questId);
            break;
        }
        case 4:
            // Substate 4 leaves the quest for state 5 and shows no box, since titleString stays
            // -1.
            stateTransition(5);
            break;
        }
        if (titleString != -1) {
            int titleSimId = -1;
            int param;
            if (m_questSimId != -1) {
                param = simData.getSimName(m_questSimId);
            } else {
                param = 823;
            }
            prepareGenericMessageBox(titleString, param);
        }
        setupSoftkeys();
    }

    private void renderQuest(Graphics g) {
        renderMain(g);
        m_engine.renderBackgroundDim(g);
        drawGenericMessageBox(g);
        renderSoftkeyBar(g);
    }

    private void processKeysQuest(int down, int pressed) {
        SimData simData = m_simData;
        switch (m_questState) {
        case 0: {
            if (checkKeys(down, pressed, 4128, 256)) {
                m_chanceCardOutcome = simData.getChanceCardOutcome(m_questId, true);
                stateTransitionQuest(1);
                // The break stops the decline check from also running on the same key press.
                break;
            }
            if (checkKeys(down, pressed, 0, 516)) {
                m_chanceCardOutcome = simData.getChanceCardOutcome(m_questId, false);
                stateTransitionQuest(1);
            }
            break;
        }
        case 1: {
            if (checkKeys(down, pressed, 4128, 12)) {
                // The scene is already in state 5 when the outcome is applied, so whatever the
                // outcome does starts from there.
                stateTransitionQuest(4);
                simData.performChanceCardOutcome(m_questId, m_chanceCardOutcome);
            }
            break;
        }
        case 2: {
            if (checkKeys(down, pressed, 4128, 8)) {
                int flags = simData.getQuestFlags(m_questId);
                // Tutorial 6 wins when both quest flags 2 and 8 are set.
                if ((flags & 2) != 0) {
                    showTutorialMessage((byte) 6);
                } else if ((flags & 8) != 0) {
                    showTutorialMessage((byte) 7);
                }
                stateTransitionQuest(4);
            }
            break;
        }
        case 3: {
            if (checkKeys(down, pressed, 4128, 8)) {
                simData.questCompleted(m_questId);
                stateTransitionQuest(4);
            }
            break;
        }
        }
    }

    public boolean isShowingEvent() {
        // Only substates 2 to 4 draw the event screen; 1 is the camera move and 5 means finished.
        return m_eventState != 0
                && m_eventState != 1 && m_eventState != 5;
    }

    public void triggerEvent(int eventId, int params, int simId) {
        ResourceManager rm = m_engine.getResourceManager();
        SimData simData = m_simData;
        int[] _palSources = m_palSources, _palPatches = m_palPatches;
        SimWorld simWorld = m_simWorld;
        simData.delayAlerts();
        // Alerts are delayed before the event takes over the screen.
        m_engine.vibrate();
        m_eventId = eventId;
        // Entering state 19 also hides the player gem, and substate 1 saves the cursor object for
        // later restore.
        stateTransition(19);
        stateTransitionEvent(1);
        // param holds the image group flags of the event
        int param = 0, mainString = -1, captionString = -1;
        switch (eventId) {
        case 0: {
            // Event 0 takes its main text from params; events 4, 6 and 7 take their caption from
            // it.
            mainString = params;
            param = 524288;
            break;
        }
        case 1: {
            mainString = 797;
            param = 1048576;
            break;
        }
        case 2: {
            mainString = 796;
            param = 2097152;
            break;
        }
        case 3: {
            mainString = 798;
            param = 4194304;
            break;
        }
        case 4: {
            mainString = 799;
            captionString = params;
            param = 8388608;
            break;
        }
        case 5: {
            mainString = 801;
            param = 16777216;
            break;
        }
        case 6: {
            mainString = 802;
            captionString = params;
            param = 33554432;
            break;
        }
        case 7: {
            mainString = 804;
            captionString = params;
            // Events 6 and 7 share one image group and so take the same palette branch below.
            param = 33554432;
            break;
        }
        case 8: {
            mainString = simData.getPersonaDescString(simData.getPersona());
            captionString = 806;
            param = 67108864;
            break;
        }
        }

        AnimationManager.loadImage(rm, 16);
        AnimationManager.loadImage(rm, 15);

        // some events need images recolored with the sims' palettes
        if (param == 33554432) {
            simWorld.getSimPatches(0, _palSources, _palPatches);
            AnimationManager.loadImage(rm, 9, _palSources, _palPatches, 0);
            // The palette arrays are shared and getSimPatches refills them, so image 9 must be
            // loaded before they are refilled for the career boss.
            simWorld.getSimPatches(simData.getCareerBoss(m_jobOfferCareer), _palSources, _palPatches);
            AnimationManager.loadImage(rm, 10, _palSources, _palPatches, 0);
        } else if (param == 1048576) {
            simWorld.getSimPatches(0, _palSources, _palPatches);
            AnimationManager.loadImage(rm, 13, _palSources, _palPatches, 0);
            simWorld.getSimPatches(simId, _palSources, _palPatches);
            // Event 1 calls findSim(simId).getBank(), so the sim must be on the map when the event
            // is triggered.
            AnimationManager.loadImage(rm, 14, _palSources, _palPatches, findSim(simId).getBank());
        } else if (param == 8388608) {
            simWorld.getSimPatches(0, _palSources, _palPatches);
            AnimationManager.loadImage(rm, 18, _palSources, _palPatches, 0);
        } else {
            m_engine.loadAllImages(param);
        }

        m_eventTopStringId = mainString;
        m_eventBottomStringId = captionString;
        // For event 4 this carries a skill id rather than a sim id; renderEventMain reads it back
        // as skillId.
        m_eventParam = simId;
    }

    private void finishEvent() {
        // image groups of all events
        int imageFlags = 133693440;
        if (isMapMode()) {
            // In map mode the 16777216 group, the one event 5 loads, is left loaded.
            imageFlags &= 0xfeffffff;
        }
        m_engine.unloadAllImages(imageFlags, -1);
        switch (m_eventId) {
        case 0: {
            m_engine.changeScene(1, -1);
            break;
        }
        case 2: {
            stateTransition(5);
            break;
        }
        case 3: {
            if (m_simData.registerWooHoo()) {
                killPlayer(811);
                // A fatal result replays the event from the fade in, with no return to state 5.
                stateTransitionEvent(2);
                break;
            }
            stateTransition(5);
            break;
        }
        case 5: {
            if (m_simWorld.isBestHouse()) {
                m_simData.dreamCompleteEvent(70);
            }
            stateTransition(5);
            break;
        }
        default:
            stateTransition(5);
            break;
        }
    }

    private void stateTransitionEvent(int newSubstate) {
        m_eventState = newSubstate;
        // The stateTime reset starts the 500 ms and 1000 ms fade timers.
        m_stateTime = 0;
        switch (newSubstate) {
        case 1: {
            m_preEventCursorObject = m_cursorObject;
            setCursorObject(getPlayerSim());
            break;
        }
        case 5: {
            // The cursor is restored before finishEvent, which may change state or scene.
            setCursorObject(m_preEventCursorObject);
            m_preEventCursorObject = null;
            finishEvent();
            break;
        }
        }
        setupSoftkeys();
    }

    private void updateEvent(int dt) {
        m_eventTimer += dt;
        switch (m_eventState) {
        case 1: {
            // move the camera to the player before the event starts
            updateCamera(dt);
            if (m_cameraAtDest) {
                setCursorObject(null);
                stateTransitionEvent(2);
            }
            break;
        }
        case 2: {
            if (m_stateTime > 500) {
                stateTransitionEvent(3);
            }
            break;
        }
        case 4: {
            if (m_stateTime > 1000) {
                stateTransitionEvent(5);
            }
            break;
        }
        }
    }

    private void processKeysEvent(int down, int pressed) {
        switch (m_eventState) {
        case 3: {
            if (checkKeys(down, pressed, 4128, 8)) {
                stateTransitionEvent(4);
            }
            break;
        }
        }
    }

    private void renderEvent(Graphics g) {
        AppEngine engine = m_engine;
        switch (m_eventState) {
        case 1: {
            renderMain(g);
            renderSoftkeyBar(g);
            break;
        }
        case 2:
        case 3:
        case 4: {
            renderEventMain(g);
            engine.renderSoftkeyBar(g);
            break;
        }
        }
        if (m_eventState == 2) {
            int fade = 255
                    - Math.min(m_stateTime * 255 / 500, 255);
            engine.renderFade(g, 1, 0xff000000 | (fade << 16) | (fade << 8) | (fade << 0), 0, 0,
                    engine.getWidth(), engine.getHeight());
        } else {
            if (m_eventState == 4) {
                int fade = 255
                        - Math.min(m_stateTime * 255 / 1000, 255);
                engine.renderFade(g, 0, 0xff000000 | (fade << 16) | (fade << 8) | (fade << 0), 0, 0,
                        engine.getWidth(), engine.getHeight());
            }
        }
    }

    private void renderEventMain(Graphics g) {
        AppEngine engine = m_engine;
        SimData simData = m_simData;
        AnimationManager.drawAnimFrame(g, 46, 0, engine.getHalfWidth(), engine.getHalfHeight() - 7);
        SDKString simName = null;
        if (m_eventParam != -1) {
            simName = engine.getString(simData.getSimName(m_eventParam));
        }
        switch (m_eventId) {
        case 0: {
            drawEventFrame(g, 63, engine.getSimName(), engine.getString(807));
            break;
        }
        case 1: {
            drawEventStreamers(g, 60, 57);
            drawEventFrame(g, 68, engine.getSimName(), simName);
            drawEventMarriage(g);
            break;
        }
        case 2: {
            drawEventStreamers(g, 57, 203);
            drawEventFrame(g, 67, engine.getSimName(), simName);
            drawEventKissSims(g);
            break;
        }
        case 3: {
            drawEventStreamers(g, 57, 62);
            drawEventFrame(g, 82, engine.getSimName(), simName);
            break;
        }
        case 4: {
            int skillId = m_eventParam;
            int skillIcon1 = simData.getSkillIcon1(skillId);
            int skillIcon2 = simData.getSkillIcon2(skillId);
            int skillEventAnim = simData.getSkillEventAnim(skillId);
            int simAnim = simData.getSimAttribute(0, 0) == 0 ? 81 : 80;
            drawEventStreamers(g, skillIcon1, skillIcon2);
            drawEventFrame(g, skillEventAnim, null, null);
            AnimationManager.drawAnimFrame(g, simAnim, 0, engine.getHalfWidth(), engine.getHalfHeight());
            break;
        }
        case 5: {
            drawEventStreamers(g, 61, 88);
            drawEventFrame(g, 66, null, null);
            break;
        }
        case 6: {
            drawEventStreamers(g, 61, simData.getCareerStreamer(simData.getSimCareer(0)));
            drawEventFrame(g, 64, null, null);
            break;
        }
        case 7: {
            drawEventStreamers(g, 61, simData.getCareerStreamer(simData.getSimCareer(0)));
            drawEventFrame(g, 65, null, null);
            break;
        }
        case 8: {
            drawEventStreamers(g, 87, simData.getPersonaIcon());
            drawEventFrame(g, 75, null, null);
            break;
        }
        }
    }

    private void drawEventFrame(Graphics g, int frameId, SDKString topStr, SDKString bottomStr) {
        AppEngine engine = m_engine;
        // Event 0 shifts the frame down a tenth of the height, e.g. 32 px on a 320 px screen.
        int w = engine.getWidth(), h = engine.getHeight(), captionY = (m_eventId == 0 ? h / 10 : 0)
                ,
                frameXCenter = w >> 1, frameYCenter = (h >> 1) + captionY;
        AnimationManager.drawAnimFrame(g, frameId, 0, frameXCenter, frameYCenter);
        int[] _tempInt4 = m_tempInt4;
        if (topStr != null) {
            // Fire point 0 of the frame marks where the top name goes, fire point 1 where the
            // bottom one goes.
            AnimationManager.getAnimFrameFirePoint(_tempInt4, frameId, 0, 0);
            engine.drawString(topStr, 1, frameXCenter + _tempInt4[0],
                    1 + frameYCenter + _tempInt4[1], 0x11);
        }
        if (bottomStr != null) {
            AnimationManager.getAnimFrameFirePoint(_tempInt4, frameId, 0, 1);
            engine.drawString(bottomStr, 1, frameXCenter + _tempInt4[0],
                    1 + frameYCenter + _tempInt4[1], 0x11);
        }
        if (m_eventId == 8) {
            AnimationManager.getAnimFrameFirePoint(_tempInt4, frameId, 0, 0);
            drawHUDSim(g, frameXCenter + _tempInt4[0], frameYCenter + _tempInt4[1], 0, true, 0);
        } else {
            if (m_eventId == 5) {
                int houseAnimId = m_simWorld.getPlayerHouseMMAnim();
                AnimationManager.getAnimFrameFirePoint(_tempInt4, houseAnimId, 0, 1);
                // Subtracting the house's own fire point 1 puts that point on the frame center.
                AnimationManager.drawAnimFrame(g, houseAnimId, 0, frameXCenter - _tempInt4[0],
                        frameYCenter - _tempInt4[1]);
            }
        }
        if (m_eventState == 3) {
            if (m_eventTopStringId != -1) {
                // centered in the space above the frame
                int textYMarginTop = ((frameYCenter - (AnimationManager.getAnimFrameHeight(frameId, 0) >> 1)) >> 1);
                if (m_eventId == 3 || m_eventId == 7) {
                    engine.renderWavyString(0, g, m_eventTopStringId, 0, frameXCenter
                            , textYMarginTop, 3);
                } else {
                    engine.drawWrappedStringChunk(0, m_eventTopStringId, 0, m_uiMessageBoxWrapWidth,
                            frameXCenter, textYMarginTop, 3);
                }
            }
            if (m_eventBottomStringId != -1) {
                // centered between the frame and the softkey bar
                int bottomMarginBottom = (h - 15);
                int textYMarginTop = bottomMarginBottom - ((bottomMarginBottom - (frameYCenter + (AnimationManager
                        .getAnimFrameHeight(frameId, 0) >> 1))) >> 1);
                engine.drawWrappedStringChunk(0, m_eventBottomStringId, 0, m_uiMessageBoxWrapWidth,
                        frameXCenter, textYMarginTop, 3);
            }
        }
    }

    public void finishCallAction(int stringId, int simId) {
        SimData simData = m_simData;
        if (stringId == 139) {
            // A sim already on the map cannot be invited again.
            if (findSim(simId) != null) {
                showMessageBox(769, 316);
            } else {
                int subStringId, outHeader;
                int positionsLeft = nextAvailableBank();
                // A free bank (not -1) is checked first, so acceptInvitation runs only when the
                // sim can be placed.
                if (positionsLeft != -1 && simData.acceptInvitation(simId)) {
                    outHeader = 316;
                    subStringId = 770;
                    MapObject town = findRandomObjectByType(4);
                    AppEngine.ASSERT(town != null, "no town object!");
                    ((MapObjectSim) createObject(1, town.getPosX(), town.getPosZ(), town
                            .getFacingDir(), simId)).setNeedFlag(32);
                } else {
                    outHeader = 316;
                    subStringId = 771;
                }
                showMessageBox(subStringId, outHeader);
            }
        } else {
            if (stringId == 138) {
                if (findSim(simId) != null) {
                    showMessageBox(769, 315);
                } else {
                    int relState = simData.getRelState(simId);
                    int flags = simData.getRelStateFlags(relState);
                    if (((flags & 0x10) != 0)) {
                        // Adds 15 << 16, which is 983040, to motive 4 when relationship flag 0x10
                        // is set.
                        simData.adjustMotiveLevel(4, 15 << 16);
                    }
                }
            }
        }
    }

    // ---- Members from SceneGame.11.java ----
    private void drawEventStreamers(Graphics g, int type1, int type2) {
        AppEngine engine = m_engine;

        final int vpY = engine.getHeight() - 15; // play viewport
        final int vpW = engine.getWidth(); // play viewport
        // xL is a sixth of the width and xR mirrors it. For example, a width of 240 gives 40 and
        // 200, with a swing radius of 36.
        final int xL = vpW / 3 >> 1, xR = vpW - xL;
        final int oscRadius = vpW * 15 / 100; // 15% of screen width

        // lowest y to draw to
        final int y1 = vpY + Math.max(AnimationManager.getAnimFrameHeight(type1, 0),
                AnimationManager.getAnimFrameHeight(type2, 0));

        // animate
        int type = type1;
        // One full cycle is 90 px (5898240 in 16.16), which is two rows 45 px apart. The scroll
        // moves 850/65536 px per timer tick.
        int yPos = -((m_eventTimer * 850) % 5898240); // scroll offset (16.16 fixed point)
        // Moving back by one 45 px row keeps the first row within a row above the top edge. Since
        // the types alternate every row, a one-row shift must also swap the starting type, or the
        // pattern would jump.
        if (yPos < -2949120) {
            // second half of the cycle starts with the other streamer type
            yPos += 2949120;
            type = type2;
        }
        // Subtracting 164709 for each 45 px row scrolled (2949120 in 16.16) keeps each streamer's
        // swing phase tied to it as it rises. For example, yPos at -22.5 px pulls the phase back
        // by 82354. The first term adds a slow drift that wraps at 411775.
        int rot1 = (m_eventTimer * 125) % 411775 - MathExt.Fdiv(MathExt.Fmul(164709, -yPos), 2949120);
        // 82354 is half the per-row step of 164709, so the right streamer, drawn 22 px lower,
        // swings half a row out of phase with the left one.
        int rot2 = rot1 + 82354;

        // render each streamer
        for (int y = yPos >> 16; y < y1; y += 45, rot1 += 164709, rot2 += 164709) {
            // left
            int offX = MathExt.Fmul(oscRadius, MathExt.Fcos(rot1));
            if (type == type2 && m_eventId == 7) {
                // extra icon above the streamer
                AnimationManager.drawAnimFrame(g, 91, 0, xL + offX, y - 15);
            }
            AnimationManager.drawAnimFrame(g, type, 0, xL + offX, y);

            // right
            offX = MathExt.Fmul(oscRadius, MathExt.Fcos(rot2));
            if (type == type2 && m_eventId == 7) {
                // extra icon above the streamer
                AnimationManager.drawAnimFrame(g, 91, 0, xR + offX, y + 22 - 15);
            }
            AnimationManager.drawAnimFrame(g, type, 0, xR + offX, y + 22);

            // Types alternate every row, which is why the half-cycle fold above also swaps the
            // starting type.
            type = (type == type1) ? type2 : type1; // flip-flop
        }
    }

    /**
     * Draws both sims at the screen centre, sim 0 with bank 0 and sim m_eventParam with its own
     * bank. The bank is set back to 0 at the end so later drawing is unaffected.
     */
    private void drawEventMarriage(Graphics g) {
        AppEngine engine = m_engine;
        final SimData sd = m_simData;

        int bio1;
        int bio2;
        int hair1;
        int hair2;
        int skin1 = 0;
        int skin2 = 0;
        // Body and hair frames depend on attribute 0 of both sims. Attribute 2 plus one is passed
        // as the skin value.
        if (sd.getSimAttribute(0, 0) == 0) {
            bio1 = 74;

            hair1 = 499;
            if (sd.getSimAttribute(m_eventParam, 0) == 0) {
                bio2 = 71;
                hair2 = 499;
            } else {
                bio2 = 69;
                hair2 = 392;
            }
        } else {
            if (sd.getSimAttribute(m_eventParam, 0) == 0) {
                bio1 = 72;

                bio2 = 70;
                hair2 = 499;
            } else {
                bio1 = 73;

                bio2 = 69;
                hair2 = 392;
            }

            hair1 = 392;
        }
        skin1 = sd.getSimAttribute(0, 2) + 1;
        skin2 = sd.getSimAttribute(m_eventParam, 2) + 1;

        // draw wedding montage

        // sim1
        AnimationManager.setBank(0); // override current bank for rendering
        AnimationManager.drawAnimFrameExt(g, bio1, 0, engine.getHalfWidth(), engine.getHalfHeight(), hair1, skin1, null);
        // sim2
        AnimationManager.setBank(findSim(m_eventParam).getBank()); // override current bank for rendering
        AnimationManager.drawAnimFrameExt(g, bio2, 0, engine.getHalfWidth(), engine.getHalfHeight(), hair2, skin2, null);

        AnimationManager.setBank(0); // restore default
    }

    private void drawEventKissSims(Graphics g) {

        SimWorld sw = m_simWorld;

        MapObject lovers[] = new MapObject[2];
        lovers[0] = m_playerSim;
        lovers[1] = findSim(m_eventParam);

        // draw the sim's 2D sprites with modified position
        int pos[] = m_tempInt4;
        int x1 = lovers[0].getPosX();
        int z1 = lovers[0].getPosZ();
        int x2 = lovers[1].getPosX();
        int z2 = lovers[1].getPosZ();
        // Midpoint of the two sims' screen positions. The fire point of frame 67 is shifted by 16
        // before it is added, so these screen coordinates are 16.16 values.
        int xMod = (sw.coordWorldToScreenX(x1, z1) + sw.coordWorldToScreenX(x2, z2)) >> 1;
        int yMod = (sw.coordWorldToScreenY(x1, z1) + sw.coordWorldToScreenY(x2, z2)) >> 1;
        AnimationManager.getAnimFrameFirePoint(pos, 67, 0, 2);
        xMod += pos[0] << 16;
        yMod -= pos[1] << 16;
        m_simWorld.renderObjects2D(g, lovers[0], lovers[1], xMod, yMod);
    }

    public boolean inMiniGame() {
        return m_state == 16;
    }

    /**
     * Setup order matters: the target and type must be set before the pool reset and the per-type
     * begin call. An unknown type gets no setup and a time of 0.
     */
    public void beginMiniGame(int type, MapObject target) {
        hideMenus();

        m_simData.delayAlerts();

        m_miniGameTargetObject = target;
        m_miniGameType = type;
        miniGameResetAnimPool();

        m_miniGameTimer = 0;
        int time = 0;
        switch (m_miniGameType) {
            case 0: // cooking
                time = 20;
                beginMiniGameCooking();
                break;

            case 1: // fishing
                time = 20;
                beginMiniGameFishing();
                break;

            case 2: // repairing
                time = 20;
                beginMiniGameRepairing();
                break;

            case 3: // cleaning
                time = 20;
                beginMiniGameCleaning();
                break;

            case 4: // skiing
                time = 20;
                beginMiniGameSkiing();
                break;
        }
        m_timeHit = time;
        // Enter scene state 16 first, so inMiniGame() is already true when the mini-game's own
        // state machine starts.
        stateTransition(16);

        // kick off the walk-to-position state
        stateTransitionMiniGame(0);
    }

    private void stateTransitionMiniGame(int state) {
        SimWorld sw = m_simWorld;
        SimData sd = m_simData;

        m_miniGameState = state;
        boolean singleIncrease = false;
        switch (state) {

            case 0: // walk to position
                if (m_miniGameType == 1) {
                    int sx = getPlayerSim().getPosX();
                    int sy = getPlayerSim().getPosZ();

                    int xx = sw.coordWorldToScreenPixelsX(sx, sy);
                    int yy = sw.coordWorldToScreenPixelsY(sx, sy);

                    // move camera beside the player, depending on the target type
                    if (m_miniGameTargetObject.getType() == 5) {
                        xx += 50;
                    } else {
                        xx -= 10;
                    }
                    m_cursorObject = null;
                    // Position and destination are set to the same 16.16 point beside the player,
                    // so no pan distance remains. The later setCursorObject(null) makes the camera
                    // use these fields.
                    m_cursorPosX = m_cursorDestX = xx << 16;
                    m_cursorPosZ = m_cursorDestZ = yy << 16;
                } else {
                    setCursorObject(getPlayerSim()); // move camera to player
                }
                break;

            case 1: // intro
                switch (m_miniGameType) {
                    case 0:
                        showTutorialMessage((byte) 2);
                        break;

                    case 1:
                        showTutorialMessage((byte) 3);
                        break;

                    case 2:
                        showTutorialMessage((byte) 4);
                        break;

                    case 3:
                        showTutorialMessage((byte) 5);
                        break;

                    case 4:
                        showTutorialMessage((byte) 17);
                        break;
                }
                break;


            case 2: // win
                singleIncrease = true;
                // focus on target object at the end
                setCursorObject(m_miniGameTargetObject);
                // A win leaves the mini-game scene state. The camera is pointed at the target
                // first.
                stateTransition(5);
                increaseSkill(m_miniGameSkill);

                // trigger any events related to specific sub-types
                switch (m_miniGameType) {
                    case 0:
                        sd.dreamCompleteEvent(35);
                        int recipeID = sd.getActiveRecipe();
                        if (recipeID == 0) {

                            sd.dreamCompleteEvent(36);
                        } else if (recipeID == 9) {

                            sd.dreamCompleteEvent(38);
                        } else if (recipeID == 6) {

                            sd.dreamCompleteEvent(37);
                        }
                        break;

                    case 1:
                        m_miniGameTargetObject.unhide();
                        sd.dreamCompleteEvent(29);

                        // the fish type doubles as the inventory object type
                        if (m_fishingFishType == 37) {
                            sd.dreamCompleteEvent(30);
                        } else if (m_fishingFishType == 38) {
                            sd.dreamCompleteEvent(31);
                        } else if (m_fishingFishType == 34) {
                            sd.dreamCompleteEvent(32);
                        } else if (m_fishingFishType == 36) {
                            sd.dreamCompleteEvent(15);
                        }
                        sd.adjustInventory(m_fishingFishType, 1);
                        // and alert the player
                        showGetItem(m_fishingFishType, 1, 342, 723);
                        break;

                    case 2:
                        sd.dreamCompleteEvent(33);

                        m_miniGameTargetObject.repairObject();

                        if (m_miniGameTargetObject.getType() == 93) {
                            sd.dreamCompleteEvent(10);
                        }
                        break;

                    case 3:
                        m_miniGameTargetObject.cleanObject();

                        if (m_miniGameTargetObject.getType() == 94) {
                            sd.dreamCompleteEvent(11);
                        }
                        break;

                    case 4:
                        m_miniGameTargetObject.unhide();
                        // focus on target object at the end
                        setCursorObject(m_miniGameTargetObject);
                        getPlayerSim().interrupt();
                        break;
                }
                break;


            case 3: // lose
                if (m_miniGameType == 1) {
                    m_miniGameTargetObject.unhide();
                }
                if (m_miniGameType == 4) {
                    m_miniGameTargetObject.unhide();
                }
                // focus on target object at the end
                setCursorObject(m_miniGameTargetObject);

                // Losing at repairing kills the player when randPercent() is below 5. That branch
                // leaves singleIncrease false, so no dream event fires for it.
                if (m_miniGameType == 2 && m_engine.randPercent() < 5) {
                    killPlayer(812);
                } else {
                    getPlayerSim().interrupt();
                    getPlayerSim().queueSimAction(8, null, 0, 0);
                    showMessageBox(762, 761);
                    singleIncrease = true;
                }
                break;

            // Also reached when the player quits with key 64.
            case 4: // ran out of time
                if (m_miniGameType == 1) {
                    m_miniGameTargetObject.unhide();
                }
                if (m_miniGameType == 4) {
                    m_miniGameTargetObject.unhide();
                    initMiniGameSkiing();
                }
                m_timeHit = 0;
                // focus on target object at the end
                setCursorObject(m_miniGameTargetObject);
                getPlayerSim().interrupt();
                showMessageBox(763, 761);
                singleIncrease = true;
                break;

            case 5: // cooking time up
                // Slot 0 of the pool is started here for the timer bar. renderMiniGameBGTimer
                // draws that slot only while the state is 5.
                AppEngine.ASSERT(m_miniGameType == 0, "only cooking uses timeup state");
                m_stateTime = 0;
                m_miniGameAnimPool[0].startAnim(643, 4); // bar start
                break;

            case 6: // cooking outro
                AppEngine.ASSERT(m_miniGameType == 0, "only cooking uses outro state");
                break;

            case 7: // fishing intro
                AppEngine.ASSERT(m_miniGameType == 1, "only fishing uses intro state");
                MapObjectSim player = getPlayerSim();
                player.unsetRuntimeFlag(128);
                player.setSubAppearance(22);
                break;

            case 8: // fishing outro
                AppEngine.ASSERT(m_miniGameType == 1, "only fishing uses outro state");
                player = getPlayerSim();
                player.unsetRuntimeFlag(128);
                player.setSubAppearance(fishingSuccess() ? 26 : 23);
                break;

            case 9: // cleaning time up
                AppEngine.ASSERT(m_miniGameType == 3, "only cleaning uses timeup state");
                m_stateTime = 0;
                m_miniGameAnimPool[0].startAnim(643, 4); // bar start
                break;

            case 10: // skiing intro
                AppEngine.ASSERT(m_miniGameType == 4, "only fishing uses intro state");
                player = getPlayerSim();
                break;

            case 11: // skiing end
                AppEngine.ASSERT(m_miniGameType == 4, "only fishing uses outro state");
                getPlayerSim().unsetRuntimeFlag(128);
                // The nested transition to 2 or 3 handles the singleIncrease events. This call
                // leaves the flag false, so they fire once.
                stateTransitionMiniGame(skiingGameSuccess() ? 2 : 3);
                break;
        } // end switch


        // Only cooking, fishing and skiing get a dream event for a finished attempt. Repairing and
        // cleaning get none here.
        if (singleIncrease) {
            switch (m_miniGameType) {
                case 0:
                    sd.dreamCompleteEvent(2);
                    break;

                case 1:
                    sd.dreamCompleteEvent(0);
                    break;

                case 4:
                    sd.dreamCompleteEvent(1);
                    break;
            }
        }
    }

    /**
     * Shows 764 when the rank is unchanged, 765 on a rank up and 766 on reaching rank 5. Skill 4
     * completes no dream events.
     */
    public void increaseSkill(int skill) {
        SimData sd = m_simData;

        int preLevel = sd.getSkillRank(skill);
        sd.increaseSkill(skill);
        int postLevel = sd.getSkillRank(skill);

        // get message based on current level (rank 5 is the maximum)
        int msgTitle = 764;
        if (preLevel != postLevel) {
            msgTitle = (postLevel == 5) ? 766 : 765;
            switch (skill) {
                case 0:
                    sd.dreamCompleteEvent(9);

                    if (postLevel == 5) {
                        sd.dreamCompleteEvent(81);
                    }
                    break;

                case 1:
                    sd.dreamCompleteEvent(16);

                    if (postLevel == 5) {
                        sd.dreamCompleteEvent(82);
                    }
                    break;

                case 2:
                    sd.dreamCompleteEvent(12);

                    if (postLevel == 5) {
                        sd.dreamCompleteEvent(78);
                    }
                    break;

                case 3:
                    sd.dreamCompleteEvent(17);

                    if (postLevel == 5) {
                        sd.dreamCompleteEvent(80);
                    }
                    break;

                case 5:
                    sd.dreamCompleteEvent(13);

                    if (postLevel == 5) {
                        sd.dreamCompleteEvent(79);
                    }
                    break;
            }
        }

        // Reaching rank 5 raises event 4 with the skill name in dynamic string -11 instead of a
        // message box. A skill already at rank 5 shows nothing.
        if (preLevel != postLevel && postLevel == 5) {
            // set the dynamic string used by the event
            m_engine.dynamicString(-11, 800, sd.getSkillDesc(skill));
            // announce the maxed skill
            triggerEvent(4, -11, skill);
        } else if (preLevel != 5) {
            showMessageBox(msgTitle, sd.getSkillDesc(skill));
        }
    }

    private void renderMiniGame(Graphics g) {
        m_simWorld.renderWorld(g);

        // The dim is skipped for fishing and skiing, and while paused. The draw order runs world,
        // dim, background, game, tutorial, pause menu.
        if (!m_pauseMenuActive && m_miniGameType != 1 && m_miniGameType != 4) {
            m_engine.renderBackgroundDim(g);
        }

        switch (m_miniGameType) {
            case 0:
                renderMiniGameBGTimer(g);
                renderMiniGameCooking(g);
                break;

            case 1:
                renderMiniGameBGSlider(g);
                renderMiniGameFishing(g);
                break;

            case 2:
                renderMiniGameBGTimer(g);
                renderMiniGameRepairing(g);
                break;

            case 3:
                renderMiniGameBGTimer(g);
                renderMiniGameCleaning(g);
                break;

            case 4:
                renderMiniGameBGSlider(g);
                renderMiniGameSkee(g);
                break;
        }

        if (m_tutorialMessageActive) {
            drawTextScreen(g);
        }
        if (m_pauseMenuActive) {
            renderPauseMenu(g);
        }

        // drawn on top of everything
        renderSoftkeyBar(g);
    }

    /**
     * Records the play area bounds in m_minigameTop and m_minigameBottom for the mini-game
     * renderers. The clip is restored before returning.
     */
    private void renderMiniGameBGTimer(Graphics g) {
        AppEngine engine = m_engine;

        int top = 34; // top
        AnimationManager.drawAnimFrame(g, 578, 0, 0, top);

        int barH = AnimationManager.getAnimFrameHeight(596, 0); // jump the body section
        // For example, a height of 320 gives btm = 271 - barH.
        int btm = engine.getHeight() - 15 - top - barH; // unpadded viewport height - barH
        AnimationManager.drawAnimFrame(g, 579, 0, 0, btm);

        m_minigameTop = top;
        m_minigameBottom = btm;

        renderHUDMoodSim(g);

        // draw timer bar
        int cX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();

        // The bar spans the width minus 20 px on each side, centred. At a width of 240, x = 20 and
        // dw = 200. Its bottom edge sits at y = 17.
        final int w = engine.getWidth() >> 1;
        final int y = 17 - AnimationManager.getAnimFrameHeight(643, 0);
        int dw = engine.getWidth() - (20 << 1);
        int x = w - (dw >> 1);

        // background
        g.setClip(x, cY, dw, cH);
        AnimationManager.drawAnimFrame(g, 642, 0, x, y);

        // foreground
        dw = (dw * m_miniGameTimer) / m_miniGameTimerMax;
        // Only the horizontal clip changes. The vertical clip stays as the caller set it.
        g.setClip(x, cY, dw, cH);
        if (m_miniGameState == 5) {
            AnimationManager.drawAnim(g, m_miniGameAnimPool[0], x, y); // bar expire
        } else {
            AnimationManager.drawAnimFrame(g, 643, 0, x, y); // bar start
        }

        g.setClip(cX, cY, cW, cH);        
    }

    private void renderMiniGameBGSlider(Graphics g) {
        AppEngine engine = m_engine;

        final int top = 14; // top
        AnimationManager.drawAnimFrame(g, 578, 0, 0, top);

        int btm = AnimationManager.getAnimFrameHeight(596, 0); // jump the body section
        // The slider layout keeps 64 px below the play area, against the timer layout's
        // top-dependent bottom.
        btm = engine.getHeight() - 15 - 64 - btm; // unpadded viewport height - barH
        AnimationManager.drawAnimFrame(g, 579, 0, 0, btm);

        m_minigameTop = top;
        m_minigameBottom = btm;

        renderHUDMoodSim(g);
    }

    private void processKeysMiniGame(int keysPressed, int keysDown) {
        // Key 5 opens the pause menu. Skiing first clears its shared static flags and speed so a
        // resume starts from rest.
        if (checkKeys(keysPressed, keysDown, 0, 5)) {
            if (m_miniGameType == 4) {
                SKIER_SPEED = 0 ; // Reset Skier Speed
                
                START_GAME = false;
                PRESS_OK = false;   // Reset Button Press
                START_COUNTDOWN = false;
            }
            showPauseMenu();

            return; // dont allow event to fall through
        }

        if (checkKeys(keysPressed, keysDown, 0, 64)) {
            stateTransitionMiniGame(4);
            return;
        }

        // Keys reach the per-type handlers only in the intro state, 1. The walk, fishing intro and
        // skiing intro states ignore them.
        if (m_miniGameState == 1) {
            // route event to sub-states
            switch (m_miniGameType) {
                case 0:
                    processKeysMiniGameCooking(keysPressed, keysDown);
                    break;

                case 1:
                    processKeysMiniGameFishing(keysPressed, keysDown);
                    break;

                case 2:
                    processKeysMiniGameRepairing(keysPressed, keysDown);
                    break;

                case 3:
                    processKeysMiniGameCleaning(keysPressed, keysDown);
                    break;

                case 4:
                    processKeysMiniGameSkiing(keysPressed, keysDown);
                    break;
            }
        }
    }

    private void updateMiniGame(int ticks) {

        // Pause and tutorial stop the whole update, including the player sim and the target
        // object.
        if (m_pauseMenuActive || m_tutorialMessageActive) {
            return;
        }

        // update the sim and the object being interacted with
        getPlayerSim().update(ticks);
        m_miniGameTargetObject.update(ticks);

        updateObjectTypes(ticks, 7);

        if (m_miniGameState == 0) {
            updateCamera(ticks);

            if (m_cameraAtDest) {
                setCursorObject(null); // use cursorData
                int next;
                // Fishing and skiing go through their own intro states. The other types go
                // straight to state 1.
                if (m_miniGameType == 1) {
                    next = 7;
                } else if (m_miniGameType == 4) {
                    next = 10;
                } else {
                    next = 1;
                }
                stateTransitionMiniGame(next);
            }
        } else {

            switch (m_miniGameType) {
                case 0:
                    updateMiniGameCooking(ticks);
                    break;

                case 1:
                    updateMiniGameFishing(ticks);
                    break;

                case 2:
                    updateMiniGameRepairing(ticks);
                    break;

                case 3:
                    updateMiniGameCleaning(ticks);
                    break;

                case 4:
                    updateMiniGameSkiing(ticks);
                    break;
            }
        }
    }

    /**
     * Clears all 24 slots and fills their positions with -1. Both pool arrays must have at least
     * 24 entries.
     */
    private void miniGameResetAnimPool() {
        for (int i = 0; i < 24; ++i) {
            m_miniGameAnimPool[i].setAnimating(false);
            AppEngine.fillArray(m_miniGameAnimPoolPos[i], -1);
        }
    }

    /**
     * Returns the slot index, or -1 when all 24 slots are busy. In that case nothing starts, and
     * callers must check for it.
     */
    private int miniGameStartAnim(int animId, int x, int y, int speed) {
        int i = -1;
        // find a free slot in the pool
        for (int j = 0; j < 24; ++j) {
            if (!m_miniGameAnimPool[j].isAnimating()) {
                i = j;
                break;
            }
        }
        if (i != -1) {
            m_miniGameAnimPool[i].startAnim(animId, speed);
            m_miniGameAnimPoolPos[i][0] = x;
            m_miniGameAnimPoolPos[i][1] = y;
            m_miniGameAnimPoolPos[i][2] = -1;
        }
        return i;
    }

    /**
     * Takes positions as plain pixels. Use the Fixed variant for 16.16 positions.
     */
    private void miniGameRenderAnimPool(Graphics g, int start) {
        miniGameRenderAnimPool(g, start, 0, 0);
    }

    private void miniGameRenderAnimPool(Graphics g, int start, int offX, int offY) {
        // Starting at start lets callers skip low slots they draw themselves, such as slot 0 for
        // the timer bar.
        for (int i = start; i < 24; ++i) {
            AnimPlayer pl = m_miniGameAnimPool[i];
            if (pl.isAnimating()) {
                int pos[] = m_miniGameAnimPoolPos[i];
                pl.drawAnim(g, offX + pos[0], offY + pos[1]);
            }
        }
    }

    private void miniGameRenderAnimPoolFixed(Graphics g, int start, int offX, int offY) {
        for (int i = start; i < 24; ++i) {
            AnimPlayer pl = m_miniGameAnimPool[i];
            if (pl.isAnimating()) {
                int pos[] = m_miniGameAnimPoolPos[i];
                // Pool positions here are 16.16 and are shifted down to pixels.
                pl.drawAnim(g, offX + (pos[0] >> 16), offY + (pos[1] >> 16));
            }
        }
    }

    private void miniGameUpdateAnimPool(int ticks, int start) {
        // Updates every slot from start, including idle ones.
        for (int i = start; i < 24; ++i) {
            m_miniGameAnimPool[i].updateAnim(ticks);
        }
    }

    // ---- Members from SceneGame.12.java ----
	
	/**
	 * Saves and restores the caller's clip so tiles past the area's right or bottom edge are cut
	 * off. Both frame sizes must be positive, or the loops never end.
	 */
	private void renderTiledArea(Graphics g, int x, int y, int w, int h,
		int animID)
		{
		int clipX=g.getClipX(), clipY=g.getClipY();
		int clipW=g.getClipWidth(), clipH=g.getClipHeight();
		g.setClip(x, y, w, h);

		int frameW=AnimationManager.getAnimFrameWidth(animID,0),
			frameH=AnimationManager.getAnimFrameHeight(animID,0);
		for (int y2=0; y2<h; y2+=frameH)
			{
			for (int x2=0; x2<w; x2+=frameW)
				AnimationManager.drawAnimFrame(g, animID, 0, x+x2, y+y2);
			}

		g.setClip(clipX, clipY, clipW, clipH);
		}

	private void beginMiniGameCooking()
		{
		// init it!
		m_miniGameSkill=0;
		int rank=m_simData.getSkillRank(0);
		int timerMax=0, potCount=2, levelIncreaseF=655;
		// depending on rank, get params!
		switch (rank)
			{
				// If ASSERT returns, an out-of-range rank falls through and gets the rank 0
				// settings.
				default:
				AppEngine.ASSERT(false, "invalid skill rank");
				case 0:
				timerMax=20000;
				break;

				case 1:
				timerMax=30000;
				levelIncreaseF=983;
				break;

				case 2:
				potCount=3;
				timerMax=30000;
				break;

				case 3:
				potCount=3;
				timerMax=30000;
				levelIncreaseF=983;
				break;

				case 4:
				case 5:
				potCount=4;
				timerMax=40000;
				break;
			}
		m_cookingPotCount=potCount;
		m_miniGameTimerMax=timerMax;
		m_cookingLevelIncreaseF=levelIncreaseF;
		// Each pump takes 25 percent off the active pot. Pots start between 25 and 75 percent, so
		// a pump can empty a pot completely.
		m_cookingLevelReduceF=25*65536;
		m_cookingPotActive=0;
		m_miniGameTimer=0;

		// fill pots with random fluids
		AppEngine m_engine=(AppEngine)this.m_engine;
		for (int i=0; i<m_cookingPotCount; ++i)
			{
			int level=m_engine.rand(25*65536, 75*65536);
			m_cookingLevelsF[i]=level;
			m_displayedCookingLevelsF[i]=level;
			// The pool holds the pot players in slots 0..count-1 and the fluid players in slots
			// count..2*count-1. The renderer therefore draws count<<1 players.
			m_miniGameAnimPool[m_cookingPotCount+i].startAnim(621, 20);
			m_cookingPotContents[i]=(byte)m_engine.rand(0, 3);
			}
		}

	private void renderMiniGameCooking(Graphics g)
		{
		int clipX=g.getClipX(), clipY=g.getClipY();
		int clipW=g.getClipWidth(), clipH=g.getClipHeight();

		// lay out the row of pots around the viewport center
		int centerX=m_viewportX+(m_viewportWidth>>1);
		int potFrameW=AnimationManager.getAnimFrameWidth(619,0);
		int potFrameH=AnimationManager.getAnimFrameHeight(620,0);
		// Centres the row of pots on centerX. With potFrameW=32 and three pots, the pots sit at
		// centerX-32, centerX and centerX+32.
		int gameX=centerX-(potFrameW*m_cookingPotCount>>1)+(potFrameW>>1);
		int gameY=(m_minigameTop+m_minigameBottom+potFrameH>>1);

		int fluidH=AnimationManager.getAnimFrameHeight(621,0);

		int[] fp=m_tempInt10;
		int x=gameX;
		for (int i=0; i<m_cookingPotCount; ++i)
			{
			// select the pot and fluid anims for this pot
			int potAnimID=620;
			int fluidAnimID=m_miniGameAnimPool[m_cookingPotCount+i].getAnimID();
			int fluidAnimFrame=m_miniGameAnimPool[m_cookingPotCount+i].getCurrAnimFrame();
			if (m_miniGameState == 5)
				{
				fluidAnimID=622;
				fluidAnimFrame=0;
				}
			if (i == m_cookingPotActive)
				{
				// cursor highlight
				potAnimID=619;
				if (fluidAnimID != 623)
					fluidAnimID=621;
				}

			// get the cooking level clipping rect
			int cookingLevelF=m_displayedCookingLevelsF[i];

			// render pot
			AnimationManager.drawAnimFrame(g, potAnimID, 0, x, gameY);

			// render fluid 
			int clippedH=fluidH*(cookingLevelF>>16)/100;// in [0..fluidH]
			g.setClip(clipX, gameY-clippedH, clipW, clippedH);
			AnimationManager.drawAnimFrame(g, fluidAnimID, fluidAnimFrame, x, gameY);
			g.setClip(clipX, clipY, clipW, clipH);

			AnimationManager.drawAnimFrame(g, 624, 0, x, gameY);
			// render pot contents
			if (cookingLevelF > 0 && cookingLevelF < (100<<16))
				{
				AnimationManager.getAnimFrameFirePoint(fp, 620, 0, 0);
				AnimationManager.drawAnimFrame(g, 617, m_cookingPotContents[i], x+fp[0], gameY+fp[1]);
				}

			// move to the next pot!
			x+=potFrameW;
			}

		g.setClip(clipX, clipY, clipW, clipH);
		miniGameRenderAnimPool(g, m_cookingPotCount<<1);
		}

	private void updateMiniGameCooking(int dt)
		{
		miniGameUpdateAnimPool(dt, m_cookingPotCount);
		if (m_miniGameState == 5)
			{
			m_miniGameAnimPool[0].updateAnim(dt);
			// transition after a while
			if (m_stateTime > 3200)
				stateTransitionMiniGame(2);
			return;
			}
		if (m_miniGameState == 6)
			{
			if (!m_miniGameAnimPool[m_cookingDeadPotAnim].isAnimating())
				stateTransitionMiniGame(3);
			return;
			}

		// cooking business!
		// check win timeout
		m_miniGameTimer+=dt;
		if (m_miniGameTimer > m_miniGameTimerMax)
			{
			stateTransitionMiniGame(5);
			return;
			}

		// increase cooking lvls.
		int centerX=m_viewportX+(m_viewportWidth>>1);
		int potFrameW=AnimationManager.getAnimFrameWidth(619,0);
		int potFrameH=AnimationManager.getAnimFrameHeight(620,0);
		int gameX=centerX-(potFrameW*m_cookingPotCount>>1)+(potFrameW>>1);
		int gameY=(m_minigameTop+m_minigameBottom+potFrameH>>1);

		// stages: below 25, below 75, up to 100; above 100 the pot boils over
		int[] fp=m_tempInt10;
		int x=gameX;
		for (int i=0; i<m_cookingPotCount; ++i)
			{
			int level=m_cookingLevelsF[i];
			// A pot pumped to exactly 0 stops rising. Its displayed level then falls below 1<<16
			// and fails the death check below.
			if (level > 0)
				level+=dt*m_cookingLevelIncreaseF;
			m_cookingLevelsF[i]=level;
			if (level <= (100<<16))
				{
				int potAnimID=32;
				int fluidAnimID=623;
				if (level < (25<<16))
					{
					// stage 1
					potAnimID=30;
					}
				else if (level < (75<<16))
					{
					// stage 2
					potAnimID=31;
					fluidAnimID=622;
					}
				AnimPlayer player;
				// -- pot --
				player=m_miniGameAnimPool[i];
				player.startAnim(potAnimID, 4);
				if (player.updateAnim(dt) && player.getFirePointCurrFrame(fp, 0))
					miniGameStartAnim(43, x+fp[0], gameY+fp[1], 16);
				// -- fluid --
				m_miniGameAnimPool[m_cookingPotCount+i].startAnim(fluidAnimID, 4);
				}
			// animate the cooking level
			m_displayedCookingLevelsF[i]=interpolateValue(m_displayedCookingLevelsF[i], level, dt, 8);
			// death check!
			if (level > (100<<16) || m_displayedCookingLevelsF[i] < (1<<16))
				{
				// boiled over or emptied!
 				AnimationManager.getAnimFrameFirePoint(fp, 620, 0, 0);
 				m_cookingDeadPotAnim=miniGameStartAnim(618, x+fp[0], gameY+fp[1], 16);
 				((AppEngine)m_engine).vibrate();
 				stateTransitionMiniGame(6);
				}
			x+=potFrameW;
			}
		}

	private void processKeysMiniGameCooking(int keysDown, int keysPressed)
		{
		// handle cursor movement
		int potCount=m_cookingPotCount;
		int potActive=m_cookingPotActive;
		if (checkKeys(keysDown, keysPressed, 32784, 0) &&
			potActive > 0)
			potActive=(potActive+potCount-1)%potCount;
		if (checkKeys(keysDown, keysPressed, 65600, 0) &&
			potActive < (potCount-1))
			potActive=(potActive+1)%potCount;

		// handle pumping
		if (checkKeys(keysDown, keysPressed, 4128, 0))
			{
			// lower the level of the active pot
			int level=Math.max(m_cookingLevelsF[potActive]-m_cookingLevelReduceF, 0);
			m_cookingLevelsF[potActive]=level;
			}
		m_cookingPotActive=potActive;

		// cheat keys
		if (((AppEngine)m_engine).m_debugCheatMenuEnabled)
			{
			if (checkKeys(keysDown, keysPressed, 1, 0))
				m_miniGameTimer=m_miniGameTimerMax-1;
			}
		}

	private void beginMiniGameFishing()
	{
		AppEngine m_engine = (AppEngine)this.m_engine;
		
		// init it!
		m_miniGameSkill=2;
		m_keyLeft=false;
		m_keyRight=false;

		AppEngine.ASSERT(true, "fishy fish");
		AppEngine.ASSERT(false, "fishy fish");
		AppEngine.ASSERT(true, "fishy fish");
		AppEngine.ASSERT(true, "fishy fish");

		m_miniGameTargetObject.hide();

		int rank=m_simData.getSkillRank(2);
		int fishType=0;
		switch (rank)
		{
			default:
				AppEngine.ASSERT(false, "invalid skill rank");
			case 0:
				fishType=34;
				break;

			case 1:
				fishType=m_engine.rand(34,35);
				break;

			case 2:
				fishType=m_engine.rand(34,37);
				break;

			case 3:
				fishType=m_engine.rand(34,38);
				break;

			case 4:
			case 5:
				fishType=m_engine.rand(34,39);
				// At rank 5, a first roll below 37 is rerolled once, which shifts the odds toward
				// the higher fish types.
				if(rank==5 && fishType<37)
				{
					fishType=m_engine.rand(34,39);
				}
				break;
		}
		m_fishingFishType=fishType;
		int speed=0;
		int minMove=0;
		switch (fishType)
		{
		default:
			AppEngine.ASSERT(false, "invalid fish type");
		case 34:
			speed=32;
			// minMove is a 16.16 fraction: 32768 is 0.5, 26214 is 0.4, 19660 is about 0.3 and
			// 13107 is 0.2.
			minMove=32768;
			break;

		case 35:
			speed=39;
			minMove=26214;
			break;

		case 36:
		case 39:
			speed=65;
			minMove=13107;
			break;

		case 37:
			speed=45;
			minMove=19660;
			break;

		case 38:
			speed=52;
			minMove=13107;
			break;
		}
		m_fishingFishSpeed=speed;
		m_fishingMinFishMove=minMove;
		m_fishingLevelF=0;
		// Positions span 0..131071, which is 0 to just under 2.0 in 16.16, so 65536 puts the
		// cursor in the middle.
		m_fishingCursorPosF=65536;
		m_fishingFishPosF=m_engine.rand(0,131071);

		// start the fish animation
		m_fishingAnimPlayer=m_miniGameAnimPool[0];
		m_fishingAnimPlayer.startAnim(626, 20);
		// start the highlight animation
		m_fishingHighlightAnimPlayer=m_miniGameAnimPool[1];
		m_fishingHighlightAnimPlayer.startAnim(629, 20);

		// setup the first destination
		fishPickNewDest();
	}
	public int getCurrentGameSpeed(){
		// Every level from 0 to 5 sets the same values. Any other level keeps whatever the statics
		// last held.
		switch (this.getCurrentSkillLevel()) {
			case 0:
				SKIER_CURRENT_SPEED = 7;				
				FLAG_TAKEN_VALIDATION = 5;
				break;

			case 1:
				SKIER_CURRENT_SPEED = 7;	
				FLAG_TAKEN_VALIDATION = 5;
				break;
			case 2:
				SKIER_CURRENT_SPEED = 7;	
				FLAG_TAKEN_VALIDATION = 5;
				break;

			case 3:
				SKIER_CURRENT_SPEED = 7;	
				FLAG_TAKEN_VALIDATION = 5;
				break;
			case 4:
				SKIER_CURRENT_SPEED = 7;	
				FLAG_TAKEN_VALIDATION = 5;
				break;

			case 5:
				SKIER_CURRENT_SPEED = 7;	
				FLAG_TAKEN_VALIDATION = 5;
				break;

			default:
				break;
		}
		
		return SKIER_CURRENT_SPEED;
	}
	
	private void beginMiniGameSkiing() {
		AppEngine m_engine = (AppEngine)this.m_engine;
		
		// init it!
		m_miniGameSkill=5;
		m_keyLeft=false;
		m_keyRight=false;
		
		if(m_engine.m_DrawBorderPoints == null){
			// The speed is the vertical spacing of border points and must be nonzero. At 7 this
			// gives 240/7+1 = 35 points, at Y = 0, 7, ..., 238.
			m_engine.m_DrawBorderPoints = new AppEngine.DrawBorderPoints[MINI_GAME_SCREEN_HEIGHT/getCurrentGameSpeed()+1];
			for (int index = 0; index < m_engine.m_DrawBorderPoints.length ; index++) {
				m_engine.m_DrawBorderPoints[index] = new AppEngine.DrawBorderPoints(STYLUS_TIP,(index*getCurrentGameSpeed()));
			}
		}else{
			// A reused array keeps the length chosen on its first creation, and only the Y values
			// are recomputed.
			for (int index = 0; index < m_engine.m_DrawBorderPoints.length ; index++) {
				m_engine.m_DrawBorderPoints[index].pointY = (index*getCurrentGameSpeed());
			}
		}
		
		m_miniGameTargetObject.hide();
	}
	/**
	 * All skiing state is static and shared, so it is reset here before each run.
	 * m_DrawBorderPoints must already exist, so beginMiniGameSkiing has to run first.
	 */
	private void initMiniGameSkiing()
		{
		// init it!
		AppEngine m_engine = (AppEngine)this.m_engine;
		MINIGAME_STARTED = START_GAME = false;
		PRESS_OK = false;
		GET_TIME = COLLISION_WITH_BORDER = COLLISION_WITH_OBSTACLE = false;
		VIBRATE_ON_COLLISION = false;
		LIFE_COUNT = 3; TIME_CAL = 0; SKIER_BLINKING = false;
		START_COUNTDOWN = false;
		GAME_TIMER_COUNT = (int)3;
		STYLUS_TIP = (MINI_GAME_SCREEN_WIDTH-TRACK_WIDTH)>>1;
		CURVENESS = (MINI_GAME_SCREEN_WIDTH-TRACK_WIDTH)>>1;
		START_PIT_Y = MINI_GAME_SCREEN_HEIGHT>>1;
		
		SKIER_SPEED = 0;
		CAMERA_PANNING_FACTOR = 0 ;
		SKIER_CONDITION = 1;
		SKEER_BEHAVIOUR = 1;
		
		// The added term is STYLUS_TIP+60-160, which is 0 for a tip of 100. The skier therefore
		// starts centred on the track.
		SKEER_X = (MINI_GAME_SCREEN_WIDTH>>1)-(AppEngine.skiing_sprite2.getWidth()>>1)
		+(STYLUS_TIP+(TRACK_WIDTH>>1)-(MINI_GAME_SCREEN_WIDTH>>1));
		FLAG_TAKEN =0;
		// The flag starts at the screen's bottom edge.
		FLAG_Y = m_engine.getHeight();
		
		switchOutOfMiniGameSuccess = switchOutOfMiniGameFailure = false;
		
		
		for (int index = 0; index < m_engine.m_DrawBorderPoints.length ; index++) {
			m_engine.m_DrawBorderPoints[index].pointX = (MINI_GAME_SCREEN_WIDTH-TRACK_WIDTH)>>1;
		}
		for (int index = 0; index < m_engine.m_Obstacle.length;index++) {
			m_engine.m_Obstacle[index].obstacleX = MINI_GAME_SCREEN_WIDTH;
			// With a height of 240, obstacles start at y = 80, 160, 240 for indices 0 to 2.
			m_engine.m_Obstacle[index].obstacleY = (MINI_GAME_SCREEN_HEIGHT/3)*(index+1);
		}
		for (int index = 0; index < m_engine.m_AddBoards.length;index++) {
			m_engine.m_AddBoards[index].billBoard_x = MINI_GAME_SCREEN_WIDTH;
			// Each of the three board groups starts in its own third of the screen, at 0, 80 and
			// 160. Within a group the boards are stacked with the board height plus 5 pixels
			// between them.
			m_engine.m_AddBoards[index].billBoard_y = ((MINI_GAME_SCREEN_HEIGHT/3)*0)+((AppEngine.adboard_red.getHeight()+5)*(index));
		}
		for (int index = 0; index < m_engine.m_AddBoards.length;index++) {
			m_engine.m_AddBoards1[index].billBoard_x = MINI_GAME_SCREEN_WIDTH;
			m_engine.m_AddBoards1[index].billBoard_y = ((MINI_GAME_SCREEN_HEIGHT/3)*1)+((AppEngine.adboard_red.getHeight()+5)*index); 
		}
		for (int index = 0; index < m_engine.m_AddBoards.length;index++) {
			m_engine.m_AddBoards2[index].billBoard_x = MINI_GAME_SCREEN_WIDTH;
			m_engine.m_AddBoards2[index].billBoard_y = ((MINI_GAME_SCREEN_HEIGHT/3)*2)+((AppEngine.adboard_red.getHeight()+5)*index); 
		}
		for (int index = 0; index < m_engine.m_DrawTree.length; index++) {
			m_engine.m_DrawTree[index].pointX = MINI_GAME_SCREEN_WIDTH+20;
		}
		m_engine.initFence();
		for (int index = 0; index < m_engine.m_Crowd.length; index++) {
			m_engine.m_Crowd[index].x = MINI_GAME_SCREEN_WIDTH+20;
		}
		
		m_engine.m_CandyCane.candyX = MINI_GAME_SCREEN_WIDTH+20;
		m_engine.m_CandyCane.candyY = MINI_GAME_SCREEN_HEIGHT;
		
		}

    // ---- Members from SceneGame.13.java ----
    private void renderMiniGameSkee(Graphics g)
    {
        final AppEngine app = m_engine;
        g.setColor(0xffffff);
        g.fillRect(0, 0, app.getWidth(), app.getHeight());

        // Stylus and clock run only after the countdown sets START_GAME.
        if (START_GAME)
        {
            drawStylus(g);
            calculateTime();
        }

        // Only even-indexed border points are drawn.
        for (int i = 0; i < m_engine.m_DrawBorderPoints.length; i++)
        {
            if (i % 2 == 0)
                m_engine.m_DrawBorderPoints[i].drawBorderPoints(g);
        }

        for (int i = 0; i < m_engine.m_AddBoards.length; i++)
        {
            m_engine.m_AddBoards[i].drawAddBoards(g);
            m_engine.m_AddBoards1[i].drawAddBoards(g);
            m_engine.m_AddBoards2[i].drawAddBoards(g);

        }

        for (int i = 0; i < m_engine.m_AddBoardsEA1.length; i++)
        {
            m_engine.m_AddBoardsEA1[i].drawAddBoardsEA(g);
            m_engine.m_AddBoardsEA2[i].drawAddBoardsEA(g);

        }

        for (int i = 0; i < m_engine.m_FencePoint2_0.length; i++)
        {
            m_engine.m_FencePoint2_0[i].drawFencePoint2(g);
            m_engine.m_FencePoint2_1[i].drawFencePoint2(g);
            m_engine.m_FencePoint2_2[i].drawFencePoint2(g);

        }

        for (int i = 0; i < m_engine.m_FencePoint.length; i++)
        {
            m_engine.m_FencePoint[i].drawFencePoint(g);
            m_engine.m_FencePoint1[i].drawFencePoint(g);
            m_engine.m_FencePoint2[i].drawFencePoint(g);

        }

        for (int i = 0; i < m_engine.m_Crowd.length; i++)
        {
            m_engine.m_Crowd[i].drawCrowd(g);

        }

        for (int i = 0; i < m_engine.m_DrawTree.length; i++)
        {
            m_engine.m_DrawTree[i].drawTree(g);

        }

        m_engine.m_CandyCane.drawCandyCane(g);

        for (int i = 0; i < m_engine.m_Obstacle.length; i++)
        {
            m_engine.m_Obstacle[i].drawObstacle(g);
        }

        // Painter's order: scenery, candy and obstacles, then the skier, then the HUD and the
        // collision flash on top.
        drawGameEnding();
        drawSkeer(g, SKEER_BEHAVIOUR, SKEER_X, SKEER_Y);

        drawStartPoint(g);
        renderskiingGameHud(g);
        if (collidedWithCandy)
        {
            drawBorder(g);
        }
    }

    public void drawBorder(Graphics g)
    {
        ++borderCounter;
        if (borderCounter < 15)
        {
            // With the counter raised first, the outline shows on counts 1-3, 7-9 and 13-14: three
            // flashes, then count 15 clears the flag.
            if (((borderCounter >= 0) && (borderCounter <= 3)) || ((borderCounter > 6) && (borderCounter <= 9)) || ((borderCounter > 12) && (borderCounter <= 15)))
            {
                g.setColor(255, 0, 0);
                // Two rectangles one pixel apart give a 2-pixel outline below the HUD.
                g.drawRect(0, SKIING_GAME_HUD, MINI_GAME_SCREEN_WIDTH - 3, MINI_GAME_SCREEN_HEIGHT - 15 - SKIING_GAME_HUD - 3);
                g.drawRect(1, SKIING_GAME_HUD + 1, MINI_GAME_SCREEN_WIDTH - 3, (MINI_GAME_SCREEN_HEIGHT - 15) - SKIING_GAME_HUD - 3);
            }
        }
        else
        {
            borderCounter = 0;
            collidedWithCandy = false;
        }
    }

    public void drawStartPoint(Graphics g)
    {
        final AppEngine app = m_engine;

        // Starts at 120 and rises by SKIER_SPEED each frame until fully above the top, then stops
        // drawing and moving.
        if (START_PIT_Y > -(AppEngine.start_Point.getHeight()))
        {
            g.drawImage(AppEngine.start_Point, (app.getWidth() >> 1) - CAMERA_PANNING_FACTOR, START_PIT_Y, Graphics.TOP | Graphics.HCENTER);
            START_PIT_Y -= SKIER_SPEED;
        }
    }

    public void drawGameEnding()
    {
        // Success is checked first, so it wins if lives or time run out on the same frame.
        if (skiingGameSuccess())
        {
            // Speed drops by one every third frame; after 22 frames the finished flag is raised.
            ++tempCounter;
            if (tempCounter % 3 == 0)
            {
                if (SKIER_SPEED > 0)
                    --SKIER_SPEED;
            }

            if (tempCounter < 22)
            {
                SKEER_BEHAVIOUR = 3;
            }
            else
            {
                tempCounter = 0;
                switchOutOfMiniGameSuccess = true;
            }
        }
        else if (lifeEnds() || timeEnds() || COLLISION_WITH_BORDER)
        {
            ++tempCounter;
            if (tempCounter % 3 == 0)
            {
                if (SKIER_SPEED > 0)
                    --SKIER_SPEED;
            }

            if (tempCounter < 22)
            {
                SKEER_BEHAVIOUR = 4;
            }
            else
            {
                tempCounter = 0;
                switchOutOfMiniGameFailure = true;
            }
        }

        if (COLLISION_WITH_BORDER)
        {
            // Latch so a border hit vibrates once.
            if(!VIBRATE_ON_COLLISION)
            {
                m_engine.vibrate(250);
                VIBRATE_ON_COLLISION = true;
            }
        }
    }

    // counts the level time down once the game has started
    public void calculateTime()
    {
        if (miniGameOverByAnyCondition())
        {
            return;
        }

        if (!GET_TIME)
        {
            SYSTEM_TIME = System.currentTimeMillis();
            TIME_CAL = getCurrentLevelTime();
            GET_TIME =  true;
        }

        // Time is summed from frame deltas, so the clock only runs while this is called during
        // rendering.
        SYSTEM_TEMP += System.currentTimeMillis() - SYSTEM_TIME;
        if (SYSTEM_TEMP > 1000)
        {
            --TIME_CAL;
            // Any time past 1000 ms is dropped, e.g. 1040 ms loses 40 ms.
            SYSTEM_TEMP = 0;
        }

        SYSTEM_TIME = System.currentTimeMillis();
    }

    public boolean miniGameOverByAnyCondition()
    {

        return skiingGameSuccess() || lifeEnds() || timeEnds();
    }

    public void drawStylus(Graphics g)
    {
        // move the stylus towards a random peak X, slowing down as it gets close
        SPEED_TO_CURVE_RATIO = getCurrentGameSpeed();

        if (GENERATE_NEXT_CURVE)
        {
            Random r = new Random();
            r.setSeed(System.currentTimeMillis());
            // Peak is 60 + 40 * (0, 1 or 2) on the 320-wide screen, giving 60, 100 or 140.
            STYLUS_CURVE_PEAK_X = ((((MINI_GAME_SCREEN_WIDTH - CURVE_RENDERING_WIDTH) >> 1)) + (((CURVE_RENDERING_WIDTH / 5) * (r.nextInt(3)))));
            GENERATE_NEXT_CURVE = false;
        }

        // Step shrinks as the tip nears the peak: a distance of 10 or more moves speed/2, 7..9
        // moves speed/4, 4..6 moves speed/5 and 0..3 moves speed/10; with speed 0 the tip never
        // moves.
        if (STYLUS_TIP > STYLUS_CURVE_PEAK_X)
        {
            if ((STYLUS_TIP - (STYLUS_CURVE_PEAK_X)) < 10 && (STYLUS_TIP - (STYLUS_CURVE_PEAK_X)) > 6)
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 4;
                CURVENESS -= CURVE_FACTOR;

            }
            else if ((STYLUS_TIP - (STYLUS_CURVE_PEAK_X)) < 7 && (STYLUS_TIP - (STYLUS_CURVE_PEAK_X)) > 3)
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 5;
                CURVENESS -= CURVE_FACTOR;

            }
            else if ((STYLUS_TIP - (STYLUS_CURVE_PEAK_X)) < 4)
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 10;
                CURVENESS -= CURVE_FACTOR;

            }
            else
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 2f;
                CURVENESS -= CURVE_FACTOR;
            }
        }

        else if (STYLUS_TIP < STYLUS_CURVE_PEAK_X)
        {
            if (((STYLUS_CURVE_PEAK_X) - (STYLUS_TIP)) < 10 && ((STYLUS_CURVE_PEAK_X) - (STYLUS_TIP)) > 6)
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 4;
                CURVENESS += CURVE_FACTOR;

            }
            else if (((STYLUS_CURVE_PEAK_X) - (STYLUS_TIP)) < 7 && ((STYLUS_CURVE_PEAK_X) - (STYLUS_TIP)) > 3)
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 5;
                CURVENESS += CURVE_FACTOR;

            }
            else if (((STYLUS_CURVE_PEAK_X) - (STYLUS_TIP)) < 4)
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 10;
                CURVENESS += CURVE_FACTOR;

            }
            else
            {
                CURVE_FACTOR = SPEED_TO_CURVE_RATIO / 2f;
                CURVENESS += CURVE_FACTOR;

            }
        }
        else
            GENERATE_NEXT_CURVE = true;

        // CURVENESS keeps the fractional position; the tip is its truncated int.
        STYLUS_TIP =(int) CURVENESS;
    }

    private int getCurrentSkillLevel()
    {
        // Keeps the upper 16 bits, e.g. 0x30000 gives level 3.
        return m_simData.getSkillLevel(5) >> 16;
    }

    public boolean skiingGameSuccess()
    {
        switch (getCurrentSkillLevel())
        {
            case 0:
                FLAG_HAS_TO_TAKEN = 10;
                break;
            case 1:
                FLAG_HAS_TO_TAKEN = 15;
                break;
            case 2:
                FLAG_HAS_TO_TAKEN = 20;
                break;
            case 3:
                FLAG_HAS_TO_TAKEN = 25;
                break;
            case 4:
                FLAG_HAS_TO_TAKEN = 30;
                break;
            case 5:
                FLAG_HAS_TO_TAKEN = 30;
                break;
        }
        
       // Success needs an exact match; levels outside 0..5 keep the previous target.
       if (FLAG_HAS_TO_TAKEN == getFlagCount())
        return true;
       else
        return false;
    }
    
    public int getCurrentLevelTime()
    {
        switch (getCurrentSkillLevel())
        {
            case 0:
                TIME = 90;
                break;
            case 1:
                TIME = 90;
                break;
            case 2:
                TIME = 90;
                break;
            case 3:
                TIME = 90;
                break;
            case 4:
            case 5:
                TIME = 90;
                break;
        }
        // Levels outside 0..5 return whatever TIME held before.
        return TIME;
    }

    private boolean skiiingMiniGameFinished()
    {
        if (switchOutOfMiniGameSuccess || switchOutOfMiniGameFailure)
        {
            return true;
        }
        return false;
    }

    private int getFlagCount()
    {
        return FLAG_TAKEN;
    }

    public boolean lifeEnds()
    {
        if (LIFE_COUNT == 0)
        {
            if(!m_pauseMenuActive)
            {
                // Vibrates on every call while lives are zero, unless paused; this runs more than
                // once per frame.
                m_engine.vibrate(250);
            }
            return true;
        }
        else
            return false;
    }

    public boolean timeEnds()
    {
        // Ends at -1 rather than 0, so "0:0" stays up for a full second; 90 starts give about 91
        // seconds.
        if (TIME_CAL == -1)
        {
            return true;
        }
        else
            return false;
    }

    private void drawSkeer(Graphics g, int imageNumber, int x, int y)
    {
        final AppEngine app = m_engine;

        // Records the horizontal centre and bottom of the 40x47 skier box.
        SKIER_X = x + (SKEER_WIDTH >> 1);
        SKIER_Y = y + (SKEER_HEIGHT);

        switch (imageNumber)
        {
            case 0:
                app.skeer = app.skeer1;
                AppEngine.ski_sprite = AppEngine.skiing_sprite1;
                break;
            case 1:
                app.skeer = app.skeer2;
                AppEngine.ski_sprite = AppEngine.skiing_sprite2;
                break;
            case 2:
                app.skeer = app.skeer3;
                AppEngine.ski_sprite = AppEngine.skiing_sprite3;
                break;
            // Behaviours 3 and 4 change only the sprite, and the image draws below skip app.skeer
            // for them.
            case 3:
                AppEngine.ski_sprite = AppEngine.skiing_sprite4;
                break;
            case 4:
                AppEngine.ski_sprite = AppEngine.skiing_sprite5;
                break;

        }

        if (!SKIER_BLINKING)
        {
            if (imageNumber == 0 || imageNumber == 1 || imageNumber == 2)
            {
                g.drawImage(app.skeer, x, y, 0);
            }

            AppEngine.ski_sprite.setRefPixelPosition(x, y);
            AppEngine.ski_sprite.paint(g);
        }
        else
        {
            if (animForSkierCollision())
            {

                if (imageNumber == 0 || imageNumber == 1 || imageNumber == 2)
                {
                    g.drawImage(app.skeer, x, y, 0);
                }
                AppEngine.ski_sprite.setRefPixelPosition(x, y);
                AppEngine.ski_sprite.paint(g);
            }

            // Counts 30 down to -1, so blinking lasts 31 frames before resetting.
            --COLLISION_TIME;
            if (COLLISION_TIME < 0)
            {
                SKIER_BLINKING = false;
                COLLISION_TIME = BLINKING_EFFECT_INTERVAL;
            }
        }
        // Puts back the full-screen clip for the draws that follow.
        g.setClip(0, 0, app.getWidth(), app.getHeight());
    }

    public boolean animForSkierCollision()
    {
        // Flips visibility every third call: three frames shown, three hidden.
        --ANIM_COLLISION_TIME;
        if (ANIM_COLLISION_TIME == 0)
        {
            SHOW_SKIER = !SHOW_SKIER;
            ANIM_COLLISION_TIME = 3;
        }
        return SHOW_SKIER;
    }                    
private void renderskiingGameHud(Graphics g)
{
    final AppEngine app = m_engine;

    SDKString scoreCount = new SDKString(""+getFlagCount());
    SDKString maxFlags = new SDKString("/"+FLAG_HAS_TO_TAKEN);
    SDKString lifeCount = new SDKString("x  "+LIFE_COUNT);
    SDKString time = new SDKString("0:"+TIME_CAL);

    g.setColor(0x000000);
    g.fillRect(0, 0, app.getWidth(), SKIING_GAME_HUD);


    g.setColor(0xffffff);
    g.drawImage(app.hud_candy, (app.getWidth()>>1)-10, (SKIING_GAME_HUD>>1), Graphics.HCENTER | Graphics.VCENTER);//draw candy icon
    
    app.drawString(scoreCount, 2, (app.getWidth()>>1)+5,  (SKIING_GAME_HUD>>1), Graphics.LEFT | Graphics.VCENTER);// draw collected count
    app.drawString(maxFlags, 2, (app.getWidth()>>1)+20,  (SKIING_GAME_HUD>>1), Graphics.LEFT | Graphics.VCENTER);// draw required count

    g.drawImage(app.timer, app.getWidth()-50, (SKIING_GAME_HUD>>1), Graphics.HCENTER | Graphics.VCENTER);//draw timer icon
    app.drawString(time, 2, (app.getWidth()-10),  (SKIING_GAME_HUD>>1), Graphics.RIGHT | Graphics.VCENTER);// draw remaining time

    g.drawImage(app.life, 8, SKIING_GAME_HUD>>1, Graphics.HCENTER | Graphics.VCENTER);// draw life icon
    app.drawString(lifeCount, 2, 8+app.life.getWidth()+4,  SKIING_GAME_HUD>>1, Graphics.LEFT | Graphics.VCENTER);//draw life count

    if(!PRESS_OK)
    {
        app.drawString(37, 0, (app.getWidth()>>1) -5, (app.getWidth()>>1), Graphics.HCENTER | Graphics.VCENTER);
    }

    if (START_COUNTDOWN)
    {
        renderskiingGameCountDown(g);
    }
}

private void renderskiingGameCountDown(Graphics g)
{
    final AppEngine app = m_engine;

    if (!START_GAME)
    {
        // The visible window is one quarter of the countdown image; its bottom sits at the
        // screen's vertical centre.
        int clipX = (app.getWidth() >> 1) - (AppEngine.countdown.getWidth() >> 1);
        int clipY = (app.getHeight() >> 1) - (AppEngine.countdown.getHeight() >> 2);
        int clipWidth = AppEngine.countdown.getWidth();
        int clipHeight = AppEngine.countdown.getHeight() / 4;
        int moveUpZooms = 0;

        // Each digit shows for COUNTDOWN_TIMER_INTERVAL (8) frames; when the count passes below 0
        // the game starts and the count is reset to 3.
        if (GAME_COUNTDOWN_TIMER == 0)
        {
            GAME_TIMER_COUNT--;
            GAME_COUNTDOWN_TIMER = COUNTDOWN_TIMER_INTERVAL;

            if (GAME_TIMER_COUNT < 0)
            {
                START_GAME = true;
                SKIER_SPEED = getCurrentGameSpeed();
                GAME_TIMER_COUNT = 3;
                MINIGAME_STARTED = true;
                START_COUNTDOWN = false;
            }
        }

        // the countdown image holds four stacked frames: 3, 2, 1, go
        switch (GAME_TIMER_COUNT)
        {
            case 0:
                moveUpZooms -= clipHeight * 3;
                break;
            case 1:
                moveUpZooms -= clipHeight * 2;
                break;
            case 2:
                moveUpZooms -= clipHeight;
                break;
            case 3:
                moveUpZooms = 0;
                break;
        }
        g.setClip(clipX, clipY, (clipWidth), (clipHeight));

        // After the reset to 3 on the start frame, this check keeps the first frame from flashing
        // back up.
        if(!MINIGAME_STARTED)
            g.drawImage(AppEngine.countdown, clipX, clipY + moveUpZooms, 0);

        g.setClip(0, 0, app.getWidth(), app.getHeight());

        --GAME_COUNTDOWN_TIMER;

    }
}

private void renderMiniGameFishing(Graphics g) {
        // States 0 and 7 draw nothing.
        if( m_miniGameState == 0 || m_miniGameState == 7 )
        {
            return;
        }
        final int barX = m_viewportX + (m_viewportWidth>>1);
        final int barY = m_minigameBottom + 18;

        AnimationManager.drawAnimFrame(g, 631, 0, barX, barY);

        int[] array = m_tempInt10;
        AnimationManager.getAnimFrameCollisionBox(array, 631, 0, 0);
        final int effectiveBarX = (barX + array[0]);
        final int baseBarX = effectiveBarX;
        // Bottom edge of the bar's collision box.
        int effectiveBarY = (barY + array[1] + array[3]);
        int barWidth = (array[2]);
        // The F-suffixed values are compared against 1<<16 and 65536, so 65536 stands for 1.0;
        // dividing by 131072 (2.0) maps a position of 0..2.0 onto the bar, e.g. 65536 lands at
        // half of barWidth.
        int cursorX = effectiveBarX + MathExt.Fmul(barWidth, MathExt.Fdiv(m_fishingCursorPosF, 131072));

        if( fishInZone() )
        {
            int frame = -1;
            // Near full level the per-frame bar gives way to the looping highlight animation.
            if( m_fishingLevelF  < 0xE666 )
            {
                // Splits 0..1.0 of level into equal steps, one per frame; with 10 frames msize is
                // 6553, so level 32768 picks frame 5 and the 0xE666 cap keeps the index at 9 or
                // less.
                int msize = (1<<16) / AnimationManager.getAnimFrameCount( 628 );
                frame = m_fishingLevelF  / msize;
            }

            int clx = g.getClipX();
            int cly = g.getClipY();
            int clw = g.getClipWidth();
            int clh = g.getClipHeight();

            // Narrows the clip to the bar so the level art cannot spill past it; the caller's clip
            // is saved first and put back after.
            g.setClip( effectiveBarX, cly, barWidth, clh );
            if( frame != -1 )
            {
                AnimationManager.drawAnimFrame( g, 628, frame, cursorX, effectiveBarY );
            }
            else
            {
                AnimationManager.drawAnim( g, m_fishingHighlightAnimPlayer, cursorX, effectiveBarY );
            }
            g.setClip( clx, cly, clw, clh );

        }

        if( m_fishingLevelF  > -0x4000 && m_fishingLevelF  < 65536 )
        {
            AnimationManager.drawAnimFrame( g, 630, 0, cursorX, effectiveBarY );
        }

        int fishX = baseBarX + MathExt.Fmul( barWidth, MathExt.Fdiv(m_fishingFishPosF, 131072));
        AnimationManager.drawAnim( g, m_fishingAnimPlayer, fishX, effectiveBarY );
    }

    // ---- Members from SceneGame.14.java ----
    private void updateMiniGameFishing(int dt) {
        MapObjectSim player = getPlayerSim();
        // States 7 and 8 wait for the player's animation. State 7 then moves to play; state 8
        // moves to success (2) or failure (3).
        if (m_miniGameState == 7) {
            if (!player.isAnimating()) {
                stateTransitionMiniGame(1);
            }
            return;
        } else if (m_miniGameState == 8) {
            if (!player.isAnimating()) {
                stateTransitionMiniGame(fishingSuccess() ? 2 : 3);
            }
            return;
        }

        int dCursor = 0;
        if (m_keyLeft) {
            dCursor -= dt;
        }
        if (m_keyRight) {
            dCursor += dt;
        }
        if (dCursor != 0) {
            // The cursor moves 131 per dt unit, clamped to 0..131072 (0..2.0). Crossing the whole
            // track takes about 1000 dt units.
            m_fishingCursorPosF = Math.max(Math.min(m_fishingCursorPosF + (dCursor * 131), 131072), 0);
        }
        m_fishingAnimPlayer.updateAnim(dt);
        m_fishingHighlightAnimPlayer.updateAnim(dt);

        // At 65536 only the success animation is left to run, and state 8 follows when it ends.
        if (m_fishingLevelF >= 65536) {
            if (!m_fishingAnimPlayer.isAnimating()) {
                stateTransitionMiniGame(8);
                return;
            }
        } else {
            // The level changes per update, not per dt: +196 inside the zone, -262 outside. From
            // 0, about 335 updates in the zone reach the cap.
            int dFishing = fishInZone() ? 196 : -262;
            m_fishingLevelF += dFishing;
            // Falling to -16384 (-0.25) fails the game.
            if (m_fishingLevelF <= -16384) {
                m_engine.vibrate();
                stateTransitionMiniGame(8);
                return;
            } else if (m_fishingLevelF >= 65536) {
                // The level is capped at 65535 here, so fishingSuccess() (== 65536) can only
                // become true through the confirm key or the debug cheat.
                m_fishingLevelF = 65535;
            }

            int anim = 626;
            if (m_fishingLevelF > 32768) {
                anim = 627;
            }
            m_fishingAnimPlayer.startAnim(anim, 4);
        }

        // The fish only moves while the level is in the playable range, so it freezes during the
        // success animation.
        if (m_fishingLevelF > -16384 && m_fishingLevelF < 65536) {
            boolean fishDir = m_fishingFishPosToF < m_fishingFishPosFromF;
            int dirSign = fishDir ? -1 : 1;
            m_fishingFishPosF += ((dt * dirSign) * m_fishingFishSpeed);
            // Overshooting the destination clamps to it and picks a new one.
            if (fishDir && m_fishingFishPosF < m_fishingFishPosToF || !fishDir && m_fishingFishPosF > m_fishingFishPosToF) {
                m_fishingFishPosF = m_fishingFishPosToF;
                fishPickNewDest();
            }
        }

        int subAppearance = 24;
        if (m_fishingLevelF > 32768) {
            subAppearance = 25;
        }
        player.setRuntimeFlag(128);
        player.setSubAppearance(subAppearance);
    }

    private void updateMiniGameSkiing(int dt) {

        getPlayerSim();

        if (m_miniGameState == 10) {
            stateTransitionMiniGame(1);
            return;
        }
        // On finishing, the state moves to 11 and the minigame is initialised again.
        if(skiiingMiniGameFinished()){
            stateTransitionMiniGame(11);
            initMiniGameSkiing();
            return;
        }
    }

    private boolean fishingSuccess() {
        return m_fishingLevelF == 65536;
    }

    private boolean fishInZone() {
        // 26214 is 0.4 in 16.16, on a track of 0..2.0.
        return Math.abs(m_fishingCursorPosF - m_fishingFishPosF) < 26214;
    }

    private void fishPickNewDest() {
        int x = m_fishingFishPosF;
        final int maxMove = Math.max(x, 131072 - x);
        int move = m_engine.rand(m_fishingMinFishMove, maxMove);
        // A true dir moves left. move never exceeds max(x, 131072 - x), so at least one direction
        // stays inside 0..131072. E.g. x=100000, move=40000 exceeds the 31072 of room on the
        // right, so the fish goes left to 60000.
        boolean dir = x > 131072 - move ? true : x < move ? false : m_engine.randPercent() < 50;

        m_fishingFishPosFromF = x;
        m_fishingFishPosToF = x + (dir ? -move : move);
    }

    private void processKeysMiniGameFishing(int keyDown, int keyPressed) {
        // Movement keys are dropped once the level leaves the playable range.
        if (m_fishingLevelF > -16384 && m_fishingLevelF < 65536) {
            m_keyLeft = (keyDown & 0x8010) != 0;
            m_keyRight = (keyDown & 0x10040) != 0;
        } else {
            m_keyLeft = m_keyRight = false;
        }

        // Confirm is only accepted from 58982 (about 0.9) upwards. Outside the zone it ends the
        // game as a failure.
        if (checkKeys(keyDown, keyPressed, 4128, 0) && m_fishingLevelF >= 58982) {
            if (fishInZone()) {
                m_fishingCursorPosF = m_fishingFishPosF;
                m_fishingAnimPlayer.startAnim(625, 16);
                m_fishingLevelF = 65536;
            } else {
                m_engine.vibrate();
                stateTransitionMiniGame(8);
            }
        }
        if (m_engine.m_debugCheatMenuEnabled && checkKeys(keyDown, keyPressed, 1, 0)) {
            m_fishingCursorPosF = m_fishingFishPosF;
            m_fishingAnimPlayer.startAnim(625, 16);
            m_fishingLevelF = 65536;
        }
    }
    
    private void processKeysMiniGameSkiing(int keyDown, int keyPressed)
    {
        AppEngine m_engine = this.m_engine;

        if ((START_GAME == true) && (false == miniGameOverByAnyCondition())) {
            // SKIER_CONDITION stays within 0..2. Steering is only read after the run started and
            // while it is not over.
            if (checkKeys(keyDown, keyPressed, 32784, 0) && (SKIER_CONDITION != 0)) {
                --SKIER_CONDITION;
            }
            if (checkKeys(keyDown, keyPressed, 65600, 0) && (SKIER_CONDITION != 2)) {
                ++SKIER_CONDITION;
            }

            switch (SKIER_CONDITION) {
                case 0: 
                	//left
                	SKEER_BEHAVIOUR = 0;
            		// Panning changes by 3 on every key-processing call while the condition stays
            		// 0, not once per press.
            		CAMERA_PANNING_FACTOR -= 3;
                	break;
                case 1: 
                	//ortada
                	SKEER_BEHAVIOUR = 1;
                	
                	break;
                case 2: 
                	//sağda
                	SKEER_BEHAVIOUR = 2;
            		CAMERA_PANNING_FACTOR += 3;
                	break;
                default: 
                	break;
            }
        }

        if (checkKeys(keyDown, keyPressed, 4128, 0)) {
            PRESS_OK = true;
            // OK before the start begins the countdown. Once started, it snapshots the speed and
            // starts the run.
            if(MINIGAME_STARTED == true){
            	SKIER_SPEED = (int) getCurrentGameSpeed();
            	START_GAME = true;
            	
            }else{
            	START_COUNTDOWN = true;
            }
        }
    }

    private void loadRepairingMiniGameBoard(int id) {
        int len = 0;
        DataInputStream dis = new DataInputStream(m_engine.getResourceManager().loadBinaryFile(id));
        try {
            // File layout: for each of 4 wires, a length byte followed by that many direction
            // bytes (indices into REPAIR_WIRE_DX/DY), then 4 end bytes.
            byte[][] data = new byte[4][];
            for (int i = 0; i < data.length; i++) {
                final int wireLen = dis.readByte();
                len++;
                byte[] wire = new byte[wireLen];
                for (int j = 0; j < wireLen; j++) {
                    wire[j] = (byte) dis.readByte();
                    len++;
                }
                data[i] = wire;
            }

            m_repairWirePaths = data;

            if (m_repairWireEnds == null) {
                m_repairWireEnds = new byte[4];
            }
            for (int i = 0; i < m_repairWireEnds.length; i++) {
                m_repairWireEnds[i] = (byte) dis.readByte();
                len++;
            }
        } catch (IOException ex) {
            m_repairWirePaths = null;
            m_repairWireEnds = null;
        } finally {
            try {
                dis.close();
            } catch (IOException ex) {
            }
        }
    }
    private void beginMiniGameRepairing() {
        final int boardId = m_engine.rand(0, 4);
        switch (boardId) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                loadRepairingMiniGameBoard(55);
                m_miniGameSkill = 3;
                int level = m_simData.getSkillLevel(3);
                final int skillFactor = (level >> 2) + 65536;

                m_repairingAnimPlayer = m_miniGameAnimPool[0];

                // Only 3 or 4 of the 4 loaded paths are used.
                final int numWires = m_simData.getSkillRank(3) < 3 ? 3 : 4;
                m_repairingNumWires = numWires;
                // skillFactor is 1.0 + level/4 in 16.16. Level 0 gives 10 sparks; level 65536
                // gives 10 * 81920 >> 16 = 12 (truncated).
                m_repairingNumSparks = (10 * skillFactor) >> 16;
                // The timer max equals the spark count, and m_miniGameTimer advances once per
                // spawned spark.
                m_miniGameTimerMax  =  m_repairingNumSparks;
                m_repairingClippersPosF = 65536;

                m_repairWireStartEndsPos = new short[numWires][5];   // x0,y0, x1,y1, clippers x
                // REPAIR_WIRE_DX[0] is 2, so a section of step 2 spans exactly one frame width of
                // anim 639. renderMiniGameRepairing derives the same length, and the two must
                // agree.
                final int repairWireLen = AnimationManager.getAnimFrameWidth(639, 0) / REPAIR_WIRE_DX[0];
                final int repairWireHeight = repairWireLen << 2;
                for (int iWire = 0; iWire < numWires; iWire++) {
                    final byte[] wire = m_repairWirePaths[iWire];
                    final short[] endpoints = m_repairWireStartEndsPos[iWire];
                    // Wire coordinates are board pixels. Wire 0 starts at (0, 0) and each later
                    // wire starts one row height lower.
                    int x = 0, y = iWire * repairWireHeight;
                    final int wireLen = wire.length;
                    endpoints[0] = (short) x;
                    endpoints[1] = (short) y;
                    for (int iSection = 0; iSection < wireLen; iSection++) {
                        final byte d = wire[iSection];
                        x += REPAIR_WIRE_DX[d] * repairWireLen;
                        y += REPAIR_WIRE_DY[d] * repairWireLen;
                        // endpoints[4] keeps x after the last section of direction 1 or 2, and
                        // stays 0 if the wire has none. Sparks turn vertical at this x.
                        if (d == 1 || d == 2) {
                            endpoints[4] = (short) x;
                        }
                    }
                    endpoints[2] = (short) x;
                    endpoints[3] = (short) y;
                }

                // A value of 1 makes the first spark appear on the first update.
                m_repairingSparkTimer = 1;
                m_repairingAnimPlayer.startAnim(633, 20);
                return;
        }
    }

    private void renderMiniGameRepairing(Graphics g) {
        int wireLen = AnimationManager.getAnimFrameWidth(639, 0) / REPAIR_WIRE_DX[0];
        int wireHeight = wireLen << 2;

        final int numWires = m_repairingNumWires;
        final int boardHeight = wireHeight * numWires;
        // The board is centred vertically. Rows are drawn from one row height below boardTop, and
        // sparks use rowTop as their origin, matching wire 0 at y=0 in the endpoint table.
        final int boardTop = ((m_minigameTop + m_minigameBottom) - boardHeight) >> 1;
        final int rowTop = boardTop + wireHeight;

        final int viewportCenterX = m_viewportX + (m_viewportWidth >> 1);
        final int boardLeft = viewportCenterX - (m_viewportWidth >> 2);

        int rowRight = boardLeft + wireLen * 11;

        renderTiledArea(g, m_viewportX + 10, m_minigameTop + 0, m_viewportWidth - 20, m_minigameBottom - m_minigameTop - 0, 632);
        for (int i = 0; i < numWires; i++) {
            int x = boardLeft;
            int y = rowTop + i * wireHeight;

            AnimationManager.drawAnimFrame(g, 636, 0, x, y);

            final byte[] wire = m_repairWirePaths[i];
            final int wireLen2 = wire.length;
            for (int j = 0; j < wireLen2; j++) {
                final int d = wire[j];
                AnimationManager.drawAnimFrame(g, 639, d, x, y);
                x += REPAIR_WIRE_DX[d] * wireLen;
                y += REPAIR_WIRE_DY[d] * wireLen;
            }
        }

        int rowCursorX = rowRight;
        // The clippers sit at the fraction pos/2.0 of the board height. E.g. 65536 gives 0.5, i.e.
        // boardTop + boardHeight/2.
        int rowCursorY = boardTop + MathExt.Fmul(boardHeight, MathExt.Fdiv(m_repairingClippersPosF, 131072));
        m_repairingAnimPlayer.drawAnim(g, rowCursorX, rowCursorY);
        miniGameRenderAnimPoolFixed(g, 1, boardLeft, rowTop);
    }

    private void processKeysMiniGameRepairing(int keyDown, int keyPressed) {
        processKeysCursorDirs(keyDown);
        // Firing is only accepted while the idle clippers animation loops, so the fire animation
        // must end before the next shot.
        if (m_repairingAnimPlayer.isLooping() && checkKeys(keyDown, keyPressed, 4128, 0)) {
            repairingFire();
        }
        if (m_engine.m_debugCheatMenuEnabled && checkKeys(keyDown, keyPressed, 1, 0)) {
            stateTransitionMiniGame(2);
        }
    }

    private void updateMiniGameRepairing(int dt) {
        switch (m_miniGameState) {
        case 1:
            {
                m_repairingAnimPlayer.updateAnim(dt);
                final int level = m_simData.getSkillLevel(3);
                // This skillFactor is level / 5, unlike the (level >> 2) + 65536 used when the
                // board begins.
                final int skillFactor = level / 5;

                // Whenever the clippers animation has stopped, as it does after a shot, the idle
                // one restarts and a spark leaves the selected row.
                if (!m_repairingAnimPlayer.isAnimating()) {
                    final int flags = 20;
                    m_repairingAnimPlayer.startAnim(633, flags);
                    repairingCreateCursorSpark();
                }

                miniGameUpdateAnimPool(dt, 1);

                if (m_repairingAnimPlayer.isLooping()) {
                    int dp = 0;
                    if (m_keyDown) {
                        dp += 65;
                    }
                    if (m_keyUp) {
                        dp -= 65;
                    }
                    // 65 per dt unit, so crossing 0..131072 takes about 2016 dt units.
                    int clippersNextPosF = m_repairingClippersPosF + dp * dt;
                    if (clippersNextPosF < 0) {
                        clippersNextPosF = 0;
                    } else if (clippersNextPosF > 131072) {
                        clippersNextPosF = 131072;
                    }
                    m_repairingClippersPosF = clippersNextPosF;
                }

                // Pool slot 0 holds the clippers and slots 1..23 hold sparks. Any spark still
                // animating, bursts included, keeps the board from being won.
                boolean anyFlyingSpark = false;
                for (int i = 1; i < 24; i++) {
                    final AnimPlayer player = m_miniGameAnimPool[i];
                    if (!player.isAnimating()) {
                        continue;
                    }
                    anyFlyingSpark = true;

                    final int[] pos = m_miniGameAnimPoolPos[i];
                    final int t = pos[2];
                    // -1 marks a spark already hit in a collision and playing its burst animation.
                    // It still counts as flying but no longer moves.
                    if (t == -1) {
                        continue;
                    }
                    final boolean reverse = (t & 0x10000) != 0;

                    final int wireId = t & 0xffff;
                    final short[] endpoints = m_repairWireStartEndsPos[wireId];
                    int x0, y0, x1, y1;
                    if (reverse) {
                        x0 = endpoints[2] << 16;
                        y0 = endpoints[3] << 16;
                        x1 = endpoints[0] << 16;
                        y1 = endpoints[1] << 16;
                    } else {
                        x0 = endpoints[0] << 16;
                        y0 = endpoints[1] << 16;
                        x1 = endpoints[2] << 16;
                        y1 = endpoints[3] << 16;
                    }
                    final int clippersMidXF = endpoints[4] << 16;

                    final int x = pos[0];
                    final int y = pos[1];
                    final int dx;
                    final int dy;
                    if (x == clippersMidXF) {
                        dx = 0;
                        dy = MathExt.sign(y1 - y0);
                    } else {
                        dx = MathExt.sign(x1 - x0);
                        dy = 0;
                    }

                    final int v = 1310;
                    int dxf = (dt * v);
                    // Base speed is 1310 per dt unit (about 0.02 px), scaled by 1.0 plus half of
                    // skillFactor. E.g. dt 50 gives 65500, about one pixel.
                    dxf = MathExt.Fmul(dxf, (skillFactor >> 1) + 65536);
                    int newX = x + dx * dxf;
                    int newY = y + dy * dxf;

                    // Crossing the clippers column clamps the spark onto it, so the turn to a
                    // vertical leg happens exactly at clippersMidXF.
                    if (dx > 0 && x < clippersMidXF && newX > clippersMidXF ||
                        dx < 0 && x > clippersMidXF && newX < clippersMidXF) {
                        newX = clippersMidXF;
                    } else {
                        // Passing x1 means the spark reached the far end of its wire, and the
                        // minigame fails.
                        if (dx > 0 && x < x1 && newX >= x1 ||
                            dx < 0 && x > x1 && newX <= x1) {
                            player.setAnimating(false);
                            m_engine.vibrate();
                            stateTransitionMiniGame(3);
                            return;
                        } else if (dy > 0 && y < y1 && newY >= y1 ||
                                   dy < 0 && y > y1 && newY <= y1) {
                            newY = y1;
                            // After a vertical leg ends at y1, x is set one fixed-point unit past
                            // the clippers column towards x1. x then no longer equals
                            // clippersMidXF, so the next update moves the spark horizontally
                            // again.
                            newX = clippersMidXF + MathExt.sign(x1 - x0);
                        }
                    }


                    // check for collisions with another spark
                    for (int j = 1; j < 24; j++) {
                        final AnimPlayer otherPlayer = m_miniGameAnimPool[j];
                        if (j == i || !otherPlayer.isAnimating()) {
                            continue;
                        }
                        final int[] otherPos = m_miniGameAnimPoolPos[j];
                        final int otherT = otherPos[2];
                        // Burst entries hold -1, whose low bits 0xffff never match a wire id.
                        if ((otherT & 0xffff) != wireId) {
                            continue;
                        }
                        final int dist = Math.abs(otherPos[0] - newX) + Math.abs(otherPos[1] - newY);
                        // 196608 is 3.0 in 16.16. Two sparks on the same wire within a Manhattan
                        // distance of 3 pixels cancel: one bursts and the other stops.
                        if (dist < 196608) {
                            player.startAnim(638, 16);
                            pos[2] = -1;
                            otherPlayer.setAnimating(false);
                            otherPos[2] = -1 ;
                        }
                    }

                    pos[0] = newX;
                    pos[1] = newY;
                }

                if (m_repairingNumSparks > 0) {

                    m_repairingSparkTimer -= dt;
                    if (m_repairingSparkTimer <= 0) {
                        final int wireId = m_engine.rand(0, m_repairingNumWires - 1);
                        repairingCreateSpark(wireId, false);
                        m_repairingNumSparks--;
                        ++m_miniGameTimer;
                        // Multiplication binds before the shift. At skill level 0 the random part
                        // is (5000 * 65536) >> 16 = 5000, giving gaps of 1000..6000. Higher skill
                        // shortens the random part.
                        m_repairingSparkTimer = 1000 + m_engine.rand(0, 5000 * (65536 - (skillFactor >> 1)) >> 16);
                    }
                } else if (!anyFlyingSpark) {
                    stateTransitionMiniGame(2);
                }
            }
        }
    }

    private void repairingFire() {
        final int onePartH = 131072 / m_repairingNumWires;
        // Snaps the clippers to the centre of their row; min keeps 131072 in the last row. E.g. 3
        // wires: onePartH 43690, so pos 100000 is row 2 and becomes 2*43690 + 21845 = 109225.
        m_repairingClippersPosF = Math.min(m_repairingClippersPosF / onePartH, m_repairingNumWires - 1) * onePartH + (onePartH >> 1);
        m_repairingAnimPlayer.startAnim(634, 16);
    }

    private void repairingCreateCursorSpark() {
        final int onePartH = 131072 / m_repairingNumWires;
        // The wire is looked up in m_repairWireEnds by the row under the clippers.
        final int wireId = AppEngine.indexOf(Math.min(m_repairingClippersPosF / onePartH, m_repairingNumWires - 1), m_repairWireEnds);
        repairingCreateSpark(wireId, true);
    }

    private void repairingCreateSpark(int wireId, boolean midWire) {
        int endX, endY;
        final short[] pos = m_repairWireStartEndsPos[wireId];
        int animId;

        if (midWire) {
            endX = pos[2];
            endY = pos[3];
            animId = 637;
        } else {
            endX = pos[0];
            endY = pos[1];
            animId = 635;
        }

        final int posXF = endX << 16;
        final int posYF = endY << 16;

        int n = miniGameStartAnim(animId, posXF, posYF, 20);
        if (n != -1) {
            // Low 16 bits hold the wire id. Bit 16 marks a spark that runs from the wire's end
            // back to its start. With no free pool slot (-1) no spark is tagged.
            m_miniGameAnimPoolPos[n][2] = wireId | (midWire ? 0x10000 : 0);
        }
    }

    private void beginMiniGameCleaning() {
        AppEngine m_engine = this.m_engine;
        m_miniGameSkill = 1;

        final int wobbleAccelF;
        final int wobbleRangeF;
        final int timerMax;
        switch (m_simData.getSkillRank(1)) {
            // There is no break after the assert, so if ASSERT returns, an unknown rank takes the
            // rank 0 values.
            default:
                AppEngine.ASSERT(false, "invalid skill rank");
            case 0:
                // 16.16 values: 32768 = 0.5 and 19660 ≈ 0.3. Higher ranks raise acceleration and
                // range up to 1.0 and lower the timer.
                wobbleAccelF = 32768;
                wobbleRangeF = 19660;
                timerMax = 45000;
                break;
            case 1:
                wobbleAccelF = 32768;
                wobbleRangeF = 29491;
                timerMax = 40000;
                break;
            case 2:
                wobbleAccelF = 39321;
                wobbleRangeF = 39321;
                timerMax = 40000;
                break;
            case 3:
                wobbleAccelF = 49152;
                wobbleRangeF = 52428;
                timerMax = 35000;
                break;
            case 4:
            case 5:
                wobbleAccelF = 65536;
                wobbleRangeF = 65536;
                timerMax = 30000;
                break;
        }
        m_cleaningWobbleAccelF = wobbleAccelF;
        m_cleaningWobbleRange = wobbleRangeF;
        m_miniGameTimerMax = timerMax;

        m_cleaningAnimPlayer = m_miniGameAnimPool[1];
        m_cleaningAnimPlayer.startAnim(614, 20);

        final int boardH, boardW;
        {
            final int animId_dirtPattern_clip = 612;
            final int frameW = AnimationManager.getAnimFrameWidth(animId_dirtPattern_clip, 0);
            // the board is square, 4x4 pattern tiles
            boardW = 4 * frameW;
            boardH = 4 * frameW;
        }
        final int dirtCount = 5;
        {
            final int animId_dirt = 615;
            final int dirtW = AnimationManager.getAnimFrameWidth(animId_dirt, 0);
            final int dirtH = AnimationManager.getAnimFrameHeight(animId_dirt, 0);
            // Dirt keeps a margin of one dirt size from every board edge.
            final int left = dirtW;
            final int top = dirtH;
            final int right = boardW - dirtW;
            final int bottom = boardH - dirtH;
            for (int i = 0; i < dirtCount; i++) {
                // Dirt uses pool slots 2..6, since slot 1 holds the cursor. pos[2] is the dirt
                // frame drawn by renderMiniGameCleaning, and -1 hides it.
                final int n = i + 1 + 1;
                final int[] pos = m_miniGameAnimPoolPos[n];
                pos[0] = m_engine.rand(left, right);
                pos[1] = m_engine.rand(top,  bottom);
                pos[2] = 0;
            }
        }

        stopCursor();

        m_cleaningCursorPosXF = 262144;
        m_cleaningCursorPosYF = 262144;
        m_cleaningCursorDirtIndex = -1;

        // 1966 ≈ 0.03 and 1638 ≈ 0.025, scaled by the acceleration. At rank 0 (0.5) they give 983
        // and 819.
        m_cleaningWobbleVelXF = MathExt.Fmul(1966, m_cleaningWobbleAccelF);
        m_cleaningWobbleVelYF = MathExt.Fmul(1638, m_cleaningWobbleAccelF);
        m_cleaningWobbleOffsetXF = 0;
        m_cleaningWobbleOffsetYF = 0;

        m_miniGameTimer = 0;
    }

    private void renderMiniGameCleaning(Graphics g) {
        final int boardW, boardH;
        {
            final int animId_dirtPattern_clip = 612;
            int frameW = AnimationManager.getAnimFrameWidth(animId_dirtPattern_clip, 0);
            boardW = 4 * frameW;
            boardH = 4 * frameW;
        }

        renderTiledArea(g, m_viewportX + 15, m_minigameTop + 5, m_viewportWidth - 30, m_minigameBottom - m_minigameTop - 10, 612);

        int x = m_viewportX + (m_viewportWidth >> 1) - (boardW >> 1);
        int y = (m_minigameTop + m_minigameBottom - boardH) >> 1;

        {
            final int animId_dirt = 615;
            for (int i = 2; i < 24; i++) {
                final int[] pos = m_miniGameAnimPoolPos[i];
                final int animFrame = pos[2];
                if (animFrame == -1) {
                    continue;
                }
                AnimationManager.drawAnimFrame(g, animId_dirt, animFrame, x + pos[0], y + pos[1]);
            }
        }

        // Precedence gives (pos + offset) >> 3, which maps the cursor range 0..8.0 onto 0..1.0 of
        // the board. The start value 262144 (4.0) becomes 0.5, the board centre.
        int cursorX = m_cleaningCursorPosXF + m_cleaningWobbleOffsetXF >> 3;
        int cursorY = m_cleaningCursorPosYF + m_cleaningWobbleOffsetYF >> 3;

        // Multiplying the 0..1.0 fraction by the board size gives the pixel offset.
        int pointX2 = MathExt.Fmul(cursorX, boardW);
        int pointY2 = MathExt.Fmul(cursorY, boardH);
        m_cleaningAnimPlayer.drawAnim(g, x + pointX2, y + pointY2);
        miniGameRenderAnimPool(g, 2, x, y);
    }

    // ---- Members from SceneGame.15.java ----
    private void processKeysMiniGameCleaning(int aPressed, int aReleased)
{
    processKeysCursorDirs(aPressed);

    // Animation 613 is not restarted while it is already playing, so repeated presses do not reset
    // the spray.
    if (m_cleaningAnimPlayer.getAnimID() != 613
        && checkKeys(aPressed, aReleased, 4128, 0))
    {  // spray
        m_cleaningAnimPlayer.startAnim(613, 16);
    }

    // debug
    if (m_engine.m_debugCheatMenuEnabled)
    {
        if (checkKeys(aPressed, aReleased, 1, 0))
        {
            stateTransitionMiniGame(2);
        }
    }
}

private void updateMiniGameCleaning(int aDeltaTime)
{
    switch (m_miniGameState)
    {
        case 1:

            miniGameUpdateAnimPool(aDeltaTime, 2);
            m_cleaningAnimPlayer.updateAnim(aDeltaTime);

            // update spray
            if (!m_cleaningAnimPlayer.isAnimating())
            {
                m_cleaningAnimPlayer.startAnim(614, 20);
                // Uses the dirt index found on the previous update, because the nearest-dirt
                // search runs further down in this case. An index of -1 from that search makes
                // this call a no-op.
                cleaningCleanDirt(m_cleaningCursorDirtIndex);
            }

            // The cursor and wobble freeze while animation 613 plays, so the spray hits one fixed
            // spot.
            if (m_cleaningAnimPlayer.getAnimID() != 613)
            {
                // move cursor
                int velX = (m_keyRight ? 229 : 0)
                    + (m_keyLeft ? -229 : 0);

                int velY = (m_keyDown ? 229 : 0)
                    + (m_keyUp ? -229 : 0);

                m_cleaningCursorPosXF += velX * aDeltaTime;
                m_cleaningCursorPosYF += velY * aDeltaTime;

                m_cleaningCursorPosXF = Math.max(0, Math.min
                    (524288, m_cleaningCursorPosXF));

                m_cleaningCursorPosYF = Math.max(0, Math.min
                    (524288, m_cleaningCursorPosYF));

                m_cleaningWobbleVelXF += aDeltaTime;
                m_cleaningWobbleVelYF += aDeltaTime;

                // update wobble
                int accelDelayX = MathExt.Fmul(m_cleaningWobbleAccelF, 1966);
                // X and Y use different multipliers, 1966 and 1638, so their periods differ and
                // the two axes drift out of phase instead of moving in step.
                int accelDelayY = MathExt.Fmul(m_cleaningWobbleAccelF, 1638);

                // m_cleaningWobbleVelXF works as a time accumulator, not a velocity. It wraps to 0
                // once it passes the period, so each axis repeats its wobble cycle.
                if (m_cleaningWobbleVelXF > accelDelayX)
                    m_cleaningWobbleVelXF = 0;
                // In the second half of the period the offset eases back from the full range to 0.
                // In the first half it eases from 0 up to the range.
                if (m_cleaningWobbleVelXF > accelDelayX >> 1)
                {
                    int smoothTime = MathExt.smoothstepF
                        (accelDelayX >> 1, accelDelayX, m_cleaningWobbleVelXF);

                    m_cleaningWobbleOffsetXF = 
                        m_cleaningWobbleRange - MathExt.Fmul(smoothTime, m_cleaningWobbleRange);
                }
                else
                {
                    int smoothTime = MathExt.smoothstepF
                        (0, accelDelayX >> 1, m_cleaningWobbleVelXF);

                    m_cleaningWobbleOffsetXF = MathExt.Fmul(smoothTime, m_cleaningWobbleRange);
                }

                // Centres the offset so it spans -range/2 to +range/2. With a range of 20 it moves
                // between -10 and +10.
                m_cleaningWobbleOffsetXF -= m_cleaningWobbleRange >> 1;

                if (m_cleaningWobbleVelYF > accelDelayY)
                    m_cleaningWobbleVelYF = 0;

                if (m_cleaningWobbleVelYF > accelDelayY >> 1)
                {
                    int smoothTime = MathExt.smoothstepF
                        (accelDelayY >> 1, accelDelayY, m_cleaningWobbleVelYF);

                    m_cleaningWobbleOffsetYF = 
                        m_cleaningWobbleRange - MathExt.Fmul(smoothTime, m_cleaningWobbleRange);
                }
                else
                {
                    int smoothTime = MathExt.smoothstepF
                        (0, accelDelayY >> 1, m_cleaningWobbleVelYF);

                    m_cleaningWobbleOffsetYF = MathExt.Fmul(smoothTime, m_cleaningWobbleRange);
                }

                m_cleaningWobbleOffsetYF -= m_cleaningWobbleRange >> 1;
            } 

            {
                int cellSizeX = AnimationManager.
                    getAnimFrameWidth(612, 0) * 4;
                int cellSizeY = AnimationManager.
                    getAnimFrameWidth(612, 0) * 4;

                // The wobble is added after the clamp, so the probed point can lie up to half the
                // wobble range outside 0..524288.
                int x = (m_cleaningCursorPosXF + m_cleaningWobbleOffsetXF)
                    >> 3;
                int y = (m_cleaningCursorPosYF + m_cleaningWobbleOffsetYF)
                    >> 3;

                x = MathExt.Fmul(x, cellSizeX);
                y = MathExt.Fmul(y, cellSizeY);

                boolean allClean = true;

                int bestDist = -1, bestIndex = -1;
                // Pool slots 2 to 23 hold dirt. The earlier slots are left out of both the search
                // and the all-clean test.
                for (int i = 2; i < 24; i++)
                {
                    int[] dirtPos = m_miniGameAnimPoolPos[i];

                    // A stage of -1 marks dirt that is already cleaned, so only the remaining dirt
                    // counts.
                    if (dirtPos[2] != -1)
                    {
                        allClean = false;

                        int dx = (x - dirtPos[0]);
                        int dy = (y - dirtPos[1]);
                        int distSq = dx * dx + dy * dy;

                        if (bestIndex == -1 || (distSq < bestDist))
                        {
                            bestDist = distSq;
                            bestIndex = i;
                        }
                    }
                }

                // used by cleaningCleanDirt
                if (bestDist > 15 * 15)
                    bestIndex = -1;
                m_cleaningCursorDirtIndex = bestIndex;

                if (allClean)
                {
                    stateTransitionMiniGame(9);
                }
                else
                {
                    // The timer only advances while dirt remains, so its final value tells the two
                    // end states apart.
                    m_miniGameTimer += aDeltaTime;
                    if (m_miniGameTimer > m_miniGameTimerMax)
                    {
                        m_engine.vibrate();
                        stateTransitionMiniGame(9);
                    }
                }
            }
            break;

        case 9:

            miniGameUpdateAnimPool(aDeltaTime, 2);

            m_miniGameAnimPool[0].updateAnim(aDeltaTime);
            if (m_stateTime > 3200)
            {
                // A timer past its maximum means time ran out and leads to state 3. Finishing in
                // time leads to state 2.
                if (m_miniGameTimer > m_miniGameTimerMax)
                    stateTransitionMiniGame(3);
                else
                    stateTransitionMiniGame(2);
            }
                    
            break;

        default:
            break;
    }
}

private void cleaningCleanDirt(int aIndex)
{
    if (aIndex != -1)
    {
        int[] aPos = m_miniGameAnimPoolPos[aIndex];
        aPos[2] += 1;

        // Each call advances the dirt by one stage. When the stage reaches the frame count of 615,
        // the slot is marked cleaned with -1 and 616 plays on it.
        if (aPos[2] >= AnimationManager.getAnimFrameCount(615))
        {
            aPos[2] = -1;
            m_miniGameAnimPool[aIndex].startAnim(616, 16);
        }
    }
}

public void openShop(MapObject aObject)
{
    int objectType = aObject.getType();

    // Type 115 shops stay closed with a message until the bonus is unlocked. The previous trade
    // state is left as it was.
    if (objectType == 115 && !m_engine.isBonusUnlocked())
    {
        showMessageBox(792, 791);
        return;
    }

    m_shoppingObjectType = objectType;
    // Every shop visit starts with no pending trade.
    m_shoppingTradeAmount = 0;

    stateTransition(17);
    stateTransitionShopping(GAME_STATE_SHOPPING_BROWSE);
}

private void stateTransitionShopping(int aGameState)
{
    m_shoppingState = aGameState;

    switch (m_shoppingState)
    {
        case GAME_STATE_SHOPPING_BROWSE:
            initListShopping();
            break;

        case GAME_STATE_SHOPPING_IQUIRY:
            stateTransition(5);
            break;
    }

    setupSoftkeys();
}

private void renderShopping(Graphics aGraphics)
{
    switch (m_shoppingState)
    {
        // Only the browse state draws anything. Inquiry hands off to game state 5 instead.
        case GAME_STATE_SHOPPING_BROWSE:
            renderShoppingBrowseMenu(aGraphics);
            break;
    }

    renderSoftkeyBar(aGraphics);
}

private void renderShoppingBrowseMenu(Graphics aGraphics)
{
    AppEngine m_engine = this.m_engine;
    SimWorld m_simWorld = this.m_simWorld;
    SimData m_simData = this.m_simData;

    int cursorObjectType = m_simWorld.getItemNthItem
        (m_shoppingObjectType, getListCursor());

    // set attributes
    setUIPlaceholderString(1, m_simWorld.
        getObjectStringId(m_shoppingObjectType));

    // buy
    int buyPrice = m_simWorld.getItemBuyPrice(cursorObjectType);
    if (buyPrice > 0)
    {
        // set buy price
        SDKString dst = m_engine.clearStringBuffer();
        m_engine.appendMoneyToBuffer(buyPrice);
        m_engine.dynamicString(-9, dst);
        setUIPlaceholderString(2, -9);
    }
    else
    {
        // cannot buy
        setUIPlaceholderString(2, 718);
    }

    // sell
    int sellPrice = m_simWorld.getItemSellPrice(cursorObjectType);
    if (sellPrice > 0)
    {
        // set sell price
        SDKString dst = m_engine.clearStringBuffer();
        m_engine.appendMoneyToBuffer(sellPrice);
        m_engine.dynamicString(-8, dst);
        setUIPlaceholderString(3, -8);
    }
    else
    {
        // cannot sell
        setUIPlaceholderString(3, 718);
    }

    // quantity/value
    int currentMonetaryValue = (m_shoppingTradeAmount >= 0)
        ? (m_shoppingTradeAmount * buyPrice)
        : (-m_shoppingTradeAmount * sellPrice);

    // set quantity
    SDKString dst = m_engine.clearStringBuffer();
    m_engine.appendIntToBuffer(m_simData.getInventoryCount(cursorObjectType));
    m_engine.appendStringIdToBuffer(30);
    m_engine.appendIntToBuffer(m_simWorld.getItemMaxInventory(cursorObjectType));
    m_engine.dynamicString(-7, dst);
    setUIPlaceholderString(4, -7);

    // set trade quantity
    dst = m_engine.clearStringBuffer();
    m_engine.appendIntToBuffer(m_shoppingTradeAmount);
    m_engine.dynamicString(-6, dst);
    setUIPlaceholderString(5, -6);

    // set current money value
    dst = m_engine.clearStringBuffer();
    m_engine.appendMoneyToBuffer(currentMonetaryValue);
    m_engine.dynamicString(-5, dst);
    setUIPlaceholderString(6, -5);

    drawUIFullScreen(aGraphics, 22);
}

private void initListShopping()
{
    initList(m_simWorld.getItemNthCount
        (m_shoppingObjectType), 18, 0);
}

private void processKeysShopping(int aPressed, int aReleased)
{
    SimData m_simData = this.m_simData;
    SimWorld m_simWorld = this.m_simWorld;

    switch (m_shoppingState)
    {
        case GAME_STATE_SHOPPING_BROWSE:
            if (checkKeys(aPressed, aReleased, 0, 4))
            {
                // leave shop
                stateTransitionShopping(GAME_STATE_SHOPPING_IQUIRY);
                break;
            }

            // move cursor
            if (processKeysList(aPressed, aReleased))
            {
                // cursor moved
                setShoppingTradeAmount(0);
                break;
            }

            // A zero amount makes the confirm key do nothing. After a trade the amount goes back
            // to 0, which also re-runs the limit check against the new money and inventory.
            if (checkKeys(aPressed, aReleased, 4128, 12288)
                && m_shoppingTradeAmount != 0)
            {
                int cursorObjectType = m_simWorld
                    .getItemNthItem(m_shoppingObjectType, getListCursor());
                // The price follows the sign of the amount, so per is negative when selling.
                // Selling 3 at 15 gives -45 and adjustMoney(-per) adds 45. Buying 2 at 40
                // subtracts 80.
                int dest = (m_shoppingTradeAmount > 0) ? m_simWorld.getItemBuyPrice(cursorObjectType)
                    : m_simWorld.getItemSellPrice(cursorObjectType);
                int per = m_shoppingTradeAmount * dest;

                // Inventory changes by the signed amount, so a sale removes items.
                m_simData.adjustInventory(cursorObjectType, m_shoppingTradeAmount);

                // registerBuyItem runs once per purchase whatever the quantity, and never for a
                // sale.
                if (m_shoppingTradeAmount > 0)
                    m_simData.registerBuyItem(cursorObjectType);

                m_simData.adjustMoney(-per);

                // buy/sold
                setShoppingTradeAmount(0);
                break;
            }

            // reduce quantity
            if (checkKeys(aPressed, aReleased, 32784, 0))
                setShoppingTradeAmount(m_shoppingTradeAmount - 1);

            // increase quantity
            if (checkKeys(aPressed, aReleased, 65600, 0))
                setShoppingTradeAmount(m_shoppingTradeAmount + 1);

            break;
    }
}

private void setShoppingTradeAmount(int aAmount)
{
    SimData m_simData = this.m_simData;
    SimWorld m_simWorld = this.m_simWorld;

    int cursorObjectType = m_simWorld.getItemNthItem
        (m_shoppingObjectType, getListCursor());

    int currentMoney = m_simData.getMoney();
    int buyPrice = m_simWorld.getItemBuyPrice(cursorObjectType);
    int sellPrice = m_simWorld.getItemSellPrice(cursorObjectType);

     // check upper limit
    int maxBuy;
    // A price of 0 or less disables that direction by pinning its limit to 0.
    if (buyPrice <= 0)
        maxBuy = 0;
    else
    {
        // The buy limit is the free room or what the money covers, whichever is smaller: min(10 -
        // 3, 250 / 40) = min(7, 6) = 6.
        maxBuy = Math.min(m_simWorld.getItemMaxInventory(cursorObjectType)
                - m_simData.getInventoryCount(cursorObjectType),
                currentMoney / buyPrice);
        maxBuy = Math.min(maxBuy, m_simWorld.getItemMaxInventory(cursorObjectType));
    }

    int maxSell;
    if (sellPrice <= 0)
        maxSell = 0;
    else
        maxSell = -m_simData.getInventoryCount(cursorObjectType);

    // Negative amounts mean selling and positive ones mean buying. Example: max inventory 10, 3
    // held, 250 money, buy price 40 and sell price 15 give a range of -3..6.
    m_shoppingTradeAmount = MathExt.clip(aAmount, maxSell, maxBuy);

    setupSoftkeys();
}

public void activateCheatMenu()
{
    // The cheat menu can only open in game state 5.
    if (m_state != 5)
        return;

    // The pause menu is only reopened when the cheat page is not already showing.
    if (!m_pauseMenuActive
        || m_pauseMenuState != 5)
    {
        hideMenus();
        showPauseMenu();
        stateTransitionPauseMenu(5);
    }
}

private void initCheatMenu()
{
    AppEngine m_engine = this.m_engine;
    SimData m_simData = this.m_simData;

    // must be altered in case CHEAT_COUNT is updated
    short[] cheats = new short[CHEAT_COUNT];
    // The 16 fixed rows plus 9 NPC rows use 25 of the 35 slots.
    SDKString[] cheatsText = new SDKString[CHEAT_COUNT];

    int index = 0;
    AppEngine.menuClear(cheats, 130, 
        m_engine.getMaxMenuItemsPerScreen() - 4);

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Give Money");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Advance 1 hour");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Advance 1 day");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Clear Motives");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Get Friends");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Break everything");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Fix everything");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Dirty everything");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Clean everything");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Unlock bonus");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("Give all");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("< Cooking: "
        + m_simData.getSkillRank(0) + " >");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("< Cleaning: "
        + m_simData.getSkillRank(1) + " >");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("< Fishing: "
        + m_simData.getSkillRank(2) + " >");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("< Repairing: "
        + m_simData.getSkillRank(3) + " >");

    AppEngine.menuAppendItem(cheats, 0);
    cheatsText[index++] = AppEngine.stringToSDKString("< Gardening: "
        + m_simData.getSkillRank(4) + " >");

    // The order of appends must match the cursor indices handled in processKeysCheatMenu. Rows 0
    // to 3 are the CHEAT_ constants, 11 to 15 are the skill rows, and 16 onward are the NPC rows.
    int npc = m_simData.getLastNPC();

    if (npc != -1)
    {
        String npcName = m_engine.getString(m_simData.getSimName(npc)).toString();

        AppEngine.menuAppendItem(cheats, 3);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Friends");

        AppEngine.menuAppendItem(cheats, 4);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Disliked");

        AppEngine.menuAppendItem(cheats, 5);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Romance");

        AppEngine.menuAppendItem(cheats, 6);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Good Friends");

        AppEngine.menuAppendItem(cheats, 7);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Enemies");

        AppEngine.menuAppendItem(cheats, 8);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Date");

        AppEngine.menuAppendItem(cheats, 9);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Best Friends");

        AppEngine.menuAppendItem(cheats, 10);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Nemesis");

        AppEngine.menuAppendItem(cheats, 11);
        cheatsText[index++] = AppEngine.stringToSDKString(npcName + ": Partner");
    }

    m_cheatMenu = cheats;
    // Index 2 of the menu array holds the cursor. It is reset below, and processKeysCheatMenu
    // reads the selection from there.
    m_cheatMenuStrings = cheatsText;

    // reset cursor
    m_cheatMenu[2] = 0;
}

private void processKeysCheatMenu(int aPressed, int aReleased)
{
    AppEngine m_engine = this.m_engine;
    m_engine.menuCursorUpDown(m_cheatMenu, aPressed);

    SimData m_simData = this.m_simData;
    short index = m_cheatMenu[2];

    if (checkKeys(aPressed, aReleased, 4128, 16))
    {
        switch (index)
        {
            case CHEAT_MONEY:
                m_simData.adjustMoney(1000);
                break;

            case CHEAT_TIME_1H:
                m_simData.cheatMenuHook(0);
                break;

            case CHEAT_TIME_1D:
                m_simData.cheatMenuHook(1);
                break;

            case CHEAT_MOTIVES:
                m_simData.cheatMenuHook(2);
                hidePauseMenu();
                break;

            case 4:
                {
                    m_simData.cheatMenuHook(12);

                    hidePauseMenu();
                }
                break;

            case 5:
                {
                    MapObject[] objects = getObjects();
                    for (int i = 0; i < objects.length; i++)
                    {
                        // Break and fix use mirror filters on runtime flag 256, so each touches
                        // only objects in the opposite state. Dirty and clean do the same with
                        // flag 512.
                        if (objects[i].getFlag(67108864)
                            && !objects[i].getRuntimeFlag(256))
                            objects[i].breakObject();
                    }

                    hidePauseMenu();
                }
                break;

            case 6:
                {
                    MapObject[] objects = getObjects();
                    for (int i = 0; i < objects.length; i++)
                    {
                        if (objects[i].getFlag(67108864)
                            && objects[i].getRuntimeFlag(256))
                            objects[i].repairObject();
                    }

                    hidePauseMenu();
                }
                break;

            case 7:
                {
                    MapObject[] objects = getObjects();
                    for (int i = 0; i < objects.length; i++)
                    {
                        if (objects[i].getFlag(134217728)
                            && !objects[i].getRuntimeFlag(512))
                            objects[i].dirtyObject();
                    }

                    hidePauseMenu();
                }
                break;

            case 8:
                {
                    MapObject[] objects = getObjects();
                    for (int i = 0; i < objects.length; i++)
                    {
                        if (objects[i].getFlag(134217728)
                            && objects[i].getRuntimeFlag(512))
                            objects[i].cleanObject();
                    }

                    hidePauseMenu();
                }
                break;

            case 9:
                m_simData.cheatMenuHook(24);

                hidePauseMenu();
                break;

            case 10:
                m_simData.cheatMenuHook(25);

                hidePauseMenu();
                break;

            // Skill rows have no confirm action.
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // skill entries change with left/right only
                break;

            default:
                // Item values are read from index CHEAT_STATIC_BASE_ID onward. For the NPC rows
                // this passes the value given to menuAppendItem (3 to 11) as the hook id. This
                // case is only reachable when NPC rows were added.
                m_simData.cheatMenuHook(m_cheatMenu[CHEAT_STATIC_BASE_ID + index]);
                hidePauseMenu();
                break;
        }
    }
    else if (checkKeys(aPressed, aReleased, 98384, 0))
    { 
        // 98384 combines 32784 and 65600, the shop's reduce and increase masks. up is true for the
        // 0x8010 set and picks the odd hook id of each pair.
        boolean up = (aPressed & 0x8010) != 0;

        int i;
        // i steps through 11..15 alongside the hook pairs. The refreshed label goes back to the
        // same index so the row shows the new rank.
        if (index == (i = 11))
        {
            // cooking
            m_simData.cheatMenuHook(up ? 13 : 14);
            m_cheatMenuStrings[i] = AppEngine.stringToSDKString("< Cooking: "
                + m_simData.getSkillRank(0) + " >");
        }
        else if (index == ++i)
        { 
            // cleaning 
            m_simData.cheatMenuHook(up ? 15 : 16);
            m_cheatMenuStrings[i] = AppEngine.stringToSDKString("< Cleaning: "
                + m_simData.getSkillRank(1) + " >");
        }
        else if (index == ++i)
        { 
            // fishing  
            m_simData.cheatMenuHook(up ? 17 : 18);
            m_cheatMenuStrings[i] = AppEngine.stringToSDKString("< Fishing: "
                + m_simData.getSkillRank(2) + " >");
        }
        else if (index == ++i)
        { 
            // repairing
            m_simData.cheatMenuHook(up ? 19 : 20);
            m_cheatMenuStrings[i] = AppEngine.stringToSDKString("< Repairing: "
                + m_simData.getSkillRank(3) + " >");
        }
        else if (index == ++i)
        { 
            // gardening
            m_simData.cheatMenuHook(up ? 21 : 22);
            m_cheatMenuStrings[i] = AppEngine.stringToSDKString("< Gardening: "
                + m_simData.getSkillRank(4) + " >");
        }
    }
    else if (checkKeys(aPressed, aReleased, 0, 4))
    {
        hidePauseMenu();
    }
}

private void renderCheatMenu(Graphics aGraphics)
{
    drawGenericMenu(aGraphics, m_cheatMenu, 0, m_cheatMenuStrings);
}

}
