package game;
import com.ea.sdk.SDKString;
import generic.AnimationManager;

import javax.microedition.lcdui.Graphics;

final public class SceneGame extends Scene implements Runnable {

	private int[]					m_tempInt10				= new int[10];
	
	public static int				m_state;
	private int						m_stateTime;
	private boolean					m_suppressMenus;
	
	private int						m_hudBottomHeight;
	
	private int						m_viewportX;
	private int						m_viewportY;
	private int						m_viewportWidth;
	private int						m_viewportHeight;
	
	private short					m_maxContextMenuItems;
	
	private short					m_tickerString1; 
	
	private MapObject				m_cursorObject;
	
	private boolean					m_contextMenuActive;
	private boolean					m_contextMenuOnSubMenu;
	private short					m_contextMenuBackCursor;
	private short[]					m_contextMenuItems;
	private short[]					m_contextMenuActions;
	private short[]					m_contextMenuFullActions;
	private MapObject				m_contextMenuObject;
	
	private boolean					m_pauseMenuActive;
	private short[]					m_pauseMenuItems;
	private int						m_pauseMenuState;
	
	private boolean					m_shortcutMenuActive;
	private boolean					m_shortcutByShortcutKey;
	private short[]					m_shortcutMenuItems;
	
	private boolean					m_quickLinksActive;
	private short[]					m_quickLinksMenu;
	
	private int						m_buyModeState;
	private int						m_buyNewType;
	private MapObject				m_buyModeObject;
	
	private int						m_actionQueueSize;

	private SimData					m_simData;

	private SimWorld				m_simWorld;
	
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

}
