package game;

import com.ea.sdk.SDKSoundManager;
import com.ea.sdk.SDKString;

import generic.AnimPlayer;
import generic.AnimationManager;
import java.util.Stack;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SceneGame extends Scene implements Runnable {
	private int[] m_tempInt10 = new int[10];
	public static int m_state;
	private int m_stateTime;
	private int m_afterFadeState;
	private int m_nextScene;
	private int m_nextSceneState;
	private int m_initialState;
	private byte m_mapMode;
	private boolean m_suppressMenus;
	private int m_hudBottomHeight;
	private int m_viewportX;
	private int m_viewportY;
	private int m_viewportWidth;
	private int m_viewportHeight;
	private short m_maxContextMenuItems;
	private Thread m_loadingThread;
	private int m_loadingThreadState;
	private byte m_loadSimCount;
	private boolean m_playedMapModeMoveMusic;
	private boolean m_tutorialMessageActive;
	private int m_normalTimeStep;
	private AnimPlayer m_timeAnimPlayer;
	private AnimPlayer m_buffRisingAnimPlayer;
	private AnimPlayer m_buffDroppingAnimPlayer;
	private int m_displayedMoney;
	private int m_postMessageBox;
	private int m_curtainState;
	private short m_tickerString1;
	private short m_tickerString2;
	private MapObject m_cursorObject;
	private AnimPlayer m_cursorAnimPlayer;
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
	private MapObject m_buyModeObject;
	private int m_infoScreenState;
	private int m_infoLoadedNPC;
	private int m_infoScreenSimSelectedIndex;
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
	private int m_simInactivityTimer;
	private SimData m_simData;
	private SimWorld m_simWorld;
	private int m_displayedMoodLevel;
	private int m_timeHit;
	private AnimPlayer m_playerGemAnimPlayer;
	private boolean m_showFetchQuestEnd;
	private int m_eventState;
	private MapObject m_preEventCursorObject;
	private int m_miniGameState;
	private MapObject m_miniGameTargetObject;
	private int m_miniGameType;
	private AnimPlayer[] m_miniGameAnimPool;
	private int[][] m_miniGameAnimPoolPos;
	private int[] m_cookingLevelsF = new int[4];
	private int[] m_displayedCookingLevelsF = new int[4];
	private byte[] m_cookingPotContents = new byte[4];
	
	/**
	 * Static, so this state is shared by every SceneGame instance and survives between scenes
	 * unless reset.
	 */
	public static int SKIER_SPEED = 0;
	public static boolean PRESS_OK = false;
	public static boolean START_COUNTDOWN = false;
	public static boolean START_GAME = false;
	
	/* Repair Minigame */
	private byte[][] m_repairWirePaths;
	private byte[] m_repairWireEnds;
	private short[][] m_repairWireStartEndsPos;

	/*
	 * Shopping Minigame
	 */
	private int m_shoppingState;
	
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
		// menu is open.
		if (isCurtainActive())
		{
			if (m_curtainState != 2 && !m_pauseMenuActive)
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
}
