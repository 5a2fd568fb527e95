package game;
import com.ea.sdk.SDKString;

import generic.AnimPlayer;
import generic.AnimationManager;
import generic.ResourceManager;
import java.util.Stack;
import javax.microedition.lcdui.game.Layer;

public final class SceneGame extends Scene implements Runnable {
	private int[] m_tempInt10 = new int[10];
	public static int m_state;
	private int m_stateTime;
	private int m_afterFadeState;
	private int m_nextScene;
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
	private int m_viewportWidth;
	private int m_viewportHeight;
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
	private int m_postMessageBox;
	private int m_curtainState;
	private int m_curtainPlayerAction;
	private int m_curtainTime;
	private short m_tickerString1;
	private short m_tickerString2;
	private int m_tickerTimer;
	private int m_tickerOffsetF;
	private int m_tickerLengthF;
	private MapObject m_cursorObject;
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
	private MapObject[] m_objects;
	private MapObjectSim[] m_objectsSims;
	private MapObjectSim m_playerSim;
	private Stack m_objectStack;
	private boolean m_refreshObjects;
	private boolean m_refreshObjectsSims;
	private boolean m_contextMenuActive;
	private boolean m_contextMenuOnSubMenu;
	private short m_contextMenuBackCursor;
	private short[] m_contextMenuItems;
	private short[] m_contextMenuActions;
	private short[] m_contextMenuFullActions;
	private MapObject m_contextMenuObject;
	private boolean m_pauseMenuActive;
	private short[] m_pauseMenuItems;
	private int m_pauseMenuState;
	private boolean m_shortcutMenuActive;
	private boolean m_shortcutByShortcutKey;
	private short[] m_shortcutMenuItems;
	private boolean m_quickLinksActive;
	private short[] m_quickLinksMenu;
	private int m_buyModeState;
	private int m_buyNewType;
	private MapObject m_buyModeObject;
	public static int XMAS_TREE_LIST_INDEX = 55;
	private int m_infoScreenState;
	private int m_infoLoadedNPC;
	private int m_infoScreenSimSelectedIndex;
	private int m_npcLongestStringLength;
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
	private int[] m_actionQueueActions;
	private MapObject[] m_actionQueueArg1s;
	private int[] m_actionQueueArg2s;
	private int[] m_actionQueueArg3s;
	private SimData m_simData;
	private SimWorld m_simWorld;
	private int m_displayedMoodLevel;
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
	private int m_miniGameState;
	private MapObject m_miniGameTargetObject;
	private int m_miniGameType;
	private int m_miniGameSkill;
	private int m_minigameTop;
	private int m_minigameBottom;
	private AnimPlayer[] m_miniGameAnimPool;
	private int[][] m_miniGameAnimPoolPos;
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
	public static int SKEER_Y = 30;
	public static int SKIER_SPEED = 0;
	public static int SKIER_CURRENT_SPEED = 0;
	public static int FLAG_TAKEN_VALIDATION = 3;
	public static int MINI_GAME_SCREEN_WIDTH = 320;
	public static int MINI_GAME_SCREEN_HEIGHT = 240;
	public static boolean MINIGAME_STARTED = false;
	public static boolean PRESS_OK = false;
	public static boolean START_COUNTDOWN = false;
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
	public static boolean START_GAME = false;
	public static int COUNTDOWN_TIMER_INTERVAL = 8;
	public static int GAME_COUNTDOWN_TIMER = SceneGame.COUNTDOWN_TIMER_INTERVAL;
	public static int GAME_TIMER_COUNT = 3;
	public static boolean skingSuccess = true;
	public static int flag_o = 0;
	public static boolean collission = false;
	public static int SKEER_BEHAVIOUR = 1;
	public static int CAMERA_PANNING_FACTOR = 0;
	public static int SKIER_CONDITION = 1;
	private AnimPlayer m_repairingAnimPlayer;
	private static final byte[] REPAIR_WIRE_DX = {2, 2, 2, 0, 0, 2, 2, 1};
	private static final byte[] REPAIR_WIRE_DY = {0, 1, -1, -2, 2, -1, 1, 0};
	private byte[][] m_repairWirePaths;
	private byte[] m_repairWireEnds;
	private short[][] m_repairWireStartEndsPos;
	private int m_repairingClippersPosF;
	private int m_repairingNumWires;
	private int m_repairingNumSparks;
	private int m_repairingSparkTimer;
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
	private int m_shoppingState;
	private int m_shoppingObjectType;
	private int m_shoppingTradeAmount;
	private short[] m_cheatMenu;
	private SDKString[] m_cheatMenuStrings;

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

	/** states during the loading process */
	private int m_loadingState;
	/** the background loading thread */
	private Thread m_loadingThread;
	/**
	 * current loading thread state, 0=wait, 1=update loading, 2=quit thread
	 */
	private int m_loadingThreadState;

	/** starts a background thread to call updateLoadingState() */
	private void updateLoading(int dt) {
		// Called each frame while loading. The first call starts the worker thread; later calls
		// set the state back to 0 so the thread can run the next step.
		m_engine.updateLoading(dt);

		// kick off the loading thread if it isn't started
		if (m_loadingThread == null) {
			DEBUG_SCENEGAMELOADING("thread starting");
			m_loadingThread = new Thread(this);
			m_loadingThreadState = 0;
			m_loadingThread.start();
		} else {
			m_loadingThreadState = 0;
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
			m_loadingThreadState = 2;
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

}
