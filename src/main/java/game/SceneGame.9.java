package game;
import com.ea.sdk.SDKString;

import generic.AnimPlayer;
import generic.AnimationManager;
import javax.microedition.lcdui.Graphics;

public final class SceneGame
	extends Scene
	implements Runnable
{
	/* Variables */
	
	private short							m_maxContextMenuItems;
	private MapObject						m_cursorObject;
	private boolean							m_contextMenuOnSubMenu;
	private short							m_contextMenuBackCursor;
	private short[]							m_contextMenuItems;
	private short[]							m_contextMenuActions;
	private boolean							m_quitJobConfirmed;
	private boolean                         m_showBonusUnlocked;
	private boolean							m_showNewDream;
	private AnimPlayer[]					m_dreamAnimPlayers;
	private int								m_showGetItem;
	private int								m_showGetItemQty;
	private int								m_showGetItemTitle;
	private int								m_showGetItemMessage;
	private int								m_simAIEventTimer;
	private int								m_ambientEventTimer;
	private int								m_simInactivityTimer;
	private int								m_actionQueueSize;
	private int[]							m_actionQueueActions;
	private MapObject[]						m_actionQueueArg1s;
	private int[]							m_actionQueueArg2s, m_actionQueueArg3s;
	private SimData							m_simData;
	private SimWorld						m_simWorld;
	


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
}
