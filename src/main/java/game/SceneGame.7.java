package game;
import com.ea.sdk.SDKString;
import generic.AnimationManager;
import javax.microedition.lcdui.Graphics;

/**
 * Handles the in-game build/buy screens and the sim info screens. Each has its own key, update and
 * render step, selected by state.
 */
public final class SceneGame extends Scene implements Runnable {

	/**
	 * Scratch space shared by private methods. Its contents are not kept between calls.
	 */
	private int[] m_tempInt10						= new int[10]; 	// temp ints (contents vary, only use this for private functions)

	private int[] m_palSources							= new int[32];
	private int[] m_palPatches							= new int[32];

	private MapObject m_cursorObject;						// currently selected object

	private int m_cursorDestX;
	private int m_cursorDestZ;
	private boolean m_cursorSnapping;
	private boolean m_shortcutByShortcutKey;

	private short[] m_shortcutMenuItems;

	private int m_buyModeState;								// buy mode state
	private int m_buyNewType;								// buy mode object type
	private MapObject m_buyModeObject;						// buy mode object
	private int m_infoScreenState;							// info screen state
	private int  m_infoLoadedNPC;							// currently loaded sim patches into the NPC images
	private int m_infoScreenSimSelectedIndex;				// which sim we're on
	private int m_npcLongestStringLength;					// cached width of the longest string for rendering relationship bars

	private int m_jobOfferCareer;
	private int m_jobOfferLevel;

	private SimData m_simData;								// sim data pointer
	private SimWorld m_simWorld;							// sim world pointer
	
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

}
