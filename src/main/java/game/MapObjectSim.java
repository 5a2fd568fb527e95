/*
 * Drives one sim character through two layers that call each other. Actions come from
 * beginSimAction, and each action is a list of phases read from SimData. beginSimPhase runs one
 * phase, and endSimPhase either starts the next phase or calls endSimAction once the last one is
 * done. A phase either completes at once or moves the sim into a state (idle, posture change,
 * walk, feedback, attention, lock wait, listen, hide). update then steps that state every frame
 * until it calls endSimPhase or failSimPhase. The methods share the sim's interest-point lock from
 * setOccupied, the two-sided conversation link, the posture and the furniture it is attached to,
 * and a one-slot action queue, which endSimAction starts once the sim is idle.
 */
package game;

import generic.AnimPlayer;
import generic.AnimationManager;
import generic.MathExt;

import javax.microedition.lcdui.Graphics;

public final class MapObjectSim extends MapObject {
	// Private member variables
	private int m_appearance, m_subAppearance, m_appearanceBank;

	/**
	 * m_simState is the state that update dispatches on. m_simStateTime holds the milliseconds
	 * since the last simStateTransition, and the idle, attention, lock-wait and visitor checks
	 * compare it against their time limits.
	 */
	private int m_simState, m_simStateTime;

	/**
	 * Posture 0 is the standing posture, as the walk assertion requires. m_targetPosture is the
	 * posture that simUpdateChangePosture keeps stepping toward, one transition at a time.
	 */
	private int m_posture, m_targetPosture;
	/**
	 * Object the current posture is attached to, such as a chair, bed or phone. It is released
	 * when a posture change finishes standing.
	 */
	private MapObject m_postureObject;

	/**
	 * m_simActionPhaseIndex indexes the action's phase list in SimData. m_simPhase is the phase id
	 * found at that index, or a phase reached by redirection (53 to 33, 33 to 34/35).
	 */
	private int m_simAction, m_simActionPhaseIndex, m_simPhase;
	/**
	 * Target of the action. It can be a sim or an object, and some phases replace it (26, 53, 54).
	 */
	private MapObject m_simActionArg1;
	/**
	 * Either a target point for phases 1 to 3, or extra data: a recipe id for 12 and 17, a seed
	 * type for 47, or response flags that performPhaseFeedback turns into a floater.
	 */
	private int m_simActionArg2, m_simActionArg3;
	/**
	 * -1 when nothing is queued. Only one action fits, so a later queueSimAction overwrites an
	 * earlier one.
	 */
	private int m_queuedSimAction;
	private MapObject m_queuedSimActionArg1;
	private int m_queuedSimActionArg2, m_queuedSimActionArg3;
	/**
	 * m_needFlags holds bits for needs, chat (0x20), knocking (0x200) and leaving (0x1 | 0x100).
	 * m_needCheckTimer makes idle sims run checkNeeds at most every 2500 ms.
	 */
	private int m_needFlags, m_needCheckTimer;

	// Facing kept while seated on a chair (-551 means none)
	private int callOverDirectionDir = -551;

	/**
	 * Object whose interest point this sim has captured, and the index of that point. Both are
	 * reset together, and the index is -1 when nothing is held.
	 */
	private MapObject m_occupiedObject;
	private int m_occupiedIndex;

	/**
	 * Current waypoint in world coordinates. simUpdateWalking moves toward it and replaces it with
	 * the next path point on arrival.
	 */
	private int m_walkDestXF, m_walkDestZF;
	/**
	 * Path from SimWorld.pathFind, flattened as x,z pairs, so point i lives at [2i] and [2i+1].
	 */
	private int[] m_walkPath;
	private int m_walkPathPoint;
	private boolean m_walkStopShort;
	/**
	 * Target object position stored when the walk was planned. If the object has moved when the
	 * walk arrives, the walk is planned again.
	 */
	private int m_checkPosXF, m_checkPosZF;

	/**
	 * m_conversationSim is the partner's sim id, or -1. m_conversationTimer aborts a conversation
	 * after 20000 ms. m_lastConversationTimer counts up from 0 after a conversation ends and goes
	 * back to -1 after 20000 ms, and checkNeeds only starts a chat at -1.
	 */
	private int m_conversationSim, m_conversationTimer, m_lastConversationTimer;

	/**
	 * Parameters of the running feedback state, set by simFeedback or simHide. m_feedbackTime is
	 * either a millisecond countdown or an absolute game time, depending on m_feedbackRealTime.
	 */
	private int m_feedbackSubAppearance, m_feedbackTime, m_feedbackFloaterAnimId, m_feedbackSpeechBubbleAnimId;
	private boolean m_feedbackLoop, m_feedbackAnimateFloater, m_feedbackRealTime;

	// Private static members
	private static final int m_needAffCodes[] = { 4, 2, 8, 16, 64 };

	public MapObjectSim(SceneGame game) {
		super(game);
	}

	/**
	 * Resets every per-sim field, so init fully defines the sim's starting state whatever was
	 * there before. It then picks the appearance for the current mode, applies the player's stored
	 * buffs and enters the idle state.
	 */
	public final void init(int type, int x, int z, int facing, int simId) {
		super.init(type, x, z, facing, simId);

		m_simState = 0;
		m_simStateTime = 0;
		m_posture = 0;
		m_targetPosture = 0;
		m_postureObject = null;
		m_simAction = 0;
		m_simActionPhaseIndex = 0;
		m_simPhase = 0;
		m_simActionArg1 = null;
		m_simActionArg2 = 0;
		m_simActionArg3 = 0;
		m_queuedSimAction = -1;
		m_queuedSimActionArg1 = null;
		m_queuedSimActionArg2 = 0;
		m_queuedSimActionArg3 = 0;
		m_needFlags = 0;
		m_needCheckTimer = 0;
		m_occupiedObject = null;
		m_occupiedIndex = -1;
		m_walkDestXF = getPosX();
		m_walkDestZF = getPosZ();
		m_walkPath = null;
		m_walkPathPoint = 0;
		m_walkStopShort = false;
		m_checkPosXF = 0;
		m_checkPosZF = 0;
		m_conversationSim = -1;
		m_conversationTimer = 0;
		m_lastConversationTimer = -1;
		m_feedbackSubAppearance = -1;
		m_feedbackLoop = true;
		m_feedbackTime = 0;
		m_feedbackAnimateFloater = false;
		m_feedbackSpeechBubbleAnimId = -1;

		// Animation player 2 is the feedback floater used by render2D and simUpdateFeedback.
		getAnimPlayerCreate(2);
		getAnimPlayerCreate(1);

		// Setting -1 first makes the inequality in setAppearance always hold, so the anim set is
		// loaded even for appearance 0.
		m_appearance = -1;
		m_subAppearance = 0;

		final SimData simData = getSimData();
		// Only map mode gets a bank here. In house mode the bank stays -1, so render2D draws
		// nothing until setBank supplies one.
		if (m_scene.isMapMode()) {
			m_appearanceBank = simData.getSimMacromapColor(simId);
			setAppearance(2);
		} else {
			if (simData.getSimAttribute(simId, 0) == 0) {
				setAppearance(0);
			} else {
				setAppearance(1);
			}
			m_appearanceBank = -1;
		}

		// The player starts with the stored buffs
		if (simId == 0) {
			// Six stored buff slots, with -1 marking an empty slot.
			for (int slot = 0; slot < 6; slot++) {
				final int buff = simData.getBuff(slot);
				if (buff != -1) {
					startBuff(buff);
				}
			}
		}

		// Entering state 1 also applies the idle sub appearance for posture 0.
		simStateTransition(1);
	}

	public final void update(final int ms) {
		// The time stops growing at 3000000 ms, well above the largest threshold compared against
		// it (30000), so it cannot overflow however long the sim stays in one state.
		if (m_simStateTime < 3000000) {
			m_simStateTime += ms;
		}

		// Conversation timeouts
		if (m_conversationSim != -1) {
			// While a partner is set, the conversation is dropped after 20 s. Otherwise the
			// cooldown after the last conversation runs until it expires back to -1.
			m_conversationTimer += ms;
			if (m_conversationTimer > 20000) {
				m_scene.DEBUG_EVENT("conversation timed out");
				clearConversation();
			}
		} else if (m_lastConversationTimer >= 0) {
			m_lastConversationTimer += ms;
			if (m_lastConversationTimer > 20000) {
				m_lastConversationTimer = -1;
			}
		}

		// State 9 has no update because entering it destroys the object.
		switch (m_simState) {
		case 1:
			simUpdateIdle(ms);
			break;
		case 2:
			simUpdateChangePosture(ms);
			break;
		case 3:
			simUpdateWalking(ms);
			break;
		case 4:
			simUpdateFeedback(ms);
			break;
		case 5:
			simUpdateGetAttention(ms);
			break;
		case 6:
			simUpdateGetOccupied(ms);
			break;
		case 7:
			simUpdateListen(ms);
			break;
		case 8:
			simUpdateHide(ms);
			break;
		}
	}

	/**
	 * Draws nothing while hidden (state 8) or without a bank. The screen position is the camera
	 * pixel offset plus the world-to-screen conversion.
	 */
	public final void render2D(Graphics graphics) {
		if ((m_simState != 8) && (m_appearanceBank != -1)) {
			final SimWorld world = getSimWorld();
			final int cameraX = world.getCameraPixelX();
			final int cameraY = world.getCameraPixelY();
			final int screenX = cameraX + world.coordWorldToScreenPixelsX(getPosX(), getPosZ());
			final int screenY = cameraY + world.coordWorldToScreenPixelsY(getPosX(), getPosZ());

			// Sub appearance 50 is the bathing look. The body is then drawn by render2DPost at the
			// bath position instead, so only the floater is drawn here.
			if (m_subAppearance != 50) {
				// Frame 0 of anim 34 is drawn under the sim only in house mode, outside events,
				// and when the target posture is 0 or 6.
				if (!m_scene.isMapMode() && !m_scene.isShowingEvent()
						&& ((m_targetPosture == 0) || (m_targetPosture == 6))) {
					AnimationManager.drawAnimFrame(graphics, 34, 0, screenX, screenY);
				}

				// The sim's bank stays active only for its own frames and the partner's, and is
				// reset to 0 afterwards so later drawing uses the default bank.
				AnimationManager.setBank(m_appearanceBank);
				final AnimPlayer simAnimPlayer = getAnimPlayer(0);
				if (!m_scene.isMapMode()) {
					drawSimAnim(graphics, simAnimPlayer.getAnimID(), simAnimPlayer.getCurrAnimFrame(), screenX, screenY);
				} else {
					simAnimPlayer.drawAnim(graphics, screenX, screenY);
					if (getId() == 0) {
						m_scene.renderPlayerGem(graphics, screenX, screenY - 16);
					}
				}

				// Draw the sim we're interacting with on top, unless it draws with its own object
				if ((getSimActionArg1Sim() != null) && (getSimActionArg1Sim().getPostureObject() == null)) {
					getSimActionArg1Sim().render2DPost(graphics);
				}
				AnimationManager.setBank(0);
			}

			// Draw the feedback floater
			final AnimPlayer floaterAnimPlayer = getAnimPlayer(2);
			if ((m_feedbackTime > 0) && floaterAnimPlayer.isAnimating()) {
				final int[] firePoint = s_tempInt10;
				// smoothstepF gives a fraction out of 65536 that rises as m_feedbackTime goes from
				// 1000 to 2000, so rise >> 16 ranges over 0 to 10 pixels. For example, time 1500
				// gives 32768 * 10 = 327680, which is 5 px. Without animation the rise is a fixed
				// 10 px, putting the floater at screenY - 60.
				final int rise = (m_feedbackAnimateFloater ? MathExt.smoothstepF(1000, 2000, m_feedbackTime) : 65536) * 10;
				final int floaterX = screenX;
				final int floaterY = screenY + (rise >> 16) - 60 - 10;
				AnimationManager.drawAnim(graphics, floaterAnimPlayer, floaterX, floaterY);
				// During a talking phase (5) the action's talk icon is drawn at fire point 0 of
				// the floater's current frame.
				if (m_simPhase == 5) {
					floaterAnimPlayer.getFirePointCurrFrame(firePoint, 0);
					AnimationManager.drawAnimFrame(graphics, m_feedbackSpeechBubbleAnimId, 0, floaterX + firePoint[0],
							floaterY + firePoint[1]);
				}
			}
		}
	}

	/**
	 * Draws this sim from another object's render pass, using the anim set looked up with the
	 * post-render flag. render2D calls it for the partner sim when that partner has no posture
	 * object. Anim set 0 or anim 203 means nothing is drawn.
	 */
	public final void render2DPost(Graphics graphics) {
		final SimWorld world = getSimWorld();
		final int animSet = world.getSubAppearanceAnimSet(m_appearance, m_subAppearance, true);
		if (animSet != 0) {
			final int anim = world.getAnim(animSet, getFacingDir());
			if (anim != 203) {
				final int cameraX = world.getCameraPixelX();
				final int cameraY = world.getCameraPixelY();
				int drawX;
				int drawY;
				if (m_subAppearance == 50) {
					// Bathing sims are drawn at the bath's position
					final int[] bathPos = s_tempInt10;
					// s_tempInt10 is a shared scratch array, so its values are read straight away,
					// before any other call can overwrite them.
					m_simActionArg1.getBathSimPos(bathPos);
					drawX = cameraX + bathPos[0];
					drawY = cameraY + bathPos[1];
				} else {
					drawX = cameraX + world.coordWorldToScreenPixelsX(getPosX(), getPosZ());
					drawY = cameraY + world.coordWorldToScreenPixelsY(getPosX(), getPosZ());
				}
				final int frame = getAnimPlayer(0).getCurrAnimFrame();
				AnimationManager.setBank(m_appearanceBank);
				drawSimAnim(graphics, anim, frame, drawX, drawY);
				AnimationManager.setBank(0);
			}
		}
	}

	/**
	 * Draws one frame together with an extension layer: anim 499 for appearance 0, otherwise 392,
	 * with variant index sim attribute 2 plus 1. Only for the player is a position array passed
	 * in, and the gem is drawn there only when the frame was actually drawn.
	 */
	private void drawSimAnim(Graphics graphics, int animId, int frame, int x, int y) {
		final int extAnim = (m_appearance == 0) ? 499 : 392;
		final int extIndex = getSimData().getSimAttribute(getId(), 2) + 1;
		final boolean isPlayer = (getId() == 0);

		// For the player, the gem position is returned in here
		int[] gemPos = null;
		if (isPlayer) {
			gemPos = s_tempInt10;
		}

		final boolean drawn = AnimationManager.drawAnimFrameExt(graphics, animId, frame, x, y, extAnim, extIndex, gemPos);
		if (isPlayer && drawn) {
			m_scene.renderPlayerGem(graphics, gemPos[0], gemPos[1]);
		}
	}

	public final int getTooltipStringId() {
		return getSimData().getSimName(getId());
	}

	/**
	 * Does nothing when the appearance is unchanged.
	 */
	private final void setAppearance(final int appearance) {
		if (m_appearance != appearance) {
			m_appearance = appearance;

			// Force the sub appearance to be reapplied
			final int subAppearance = m_subAppearance;
			// -1 cannot equal a mapped value, so setSubAppearance always reloads the anim set for
			// the new appearance family.
			m_subAppearance = -1;
			setSubAppearance(subAppearance);
		}
	}

	/**
	 * The requested id is first mapped by SimWorld according to whether the sim faces direction 0
	 * or 1, so the facing must be set before this call. The anim set reloads only when the mapped
	 * id changes, so repeating the same id leaves the running animation alone.
	 */
	public final void setSubAppearance(final int subAppearance) {
		final boolean facingFront = (getFacingDir() == 0) || (getFacingDir() == 1);
		final int mapped = getSimWorld().mapSubAppearance(subAppearance, facingFront);
		if (m_subAppearance != mapped) {
			m_subAppearance = mapped;
			setAnimSet(getSimWorld().getSubAppearanceAnimSet(m_appearance, mapped, false));
		}
	}

	public final void setBank(final int bank) {
		m_appearanceBank = bank;
	}

	public final int getBank() {
		return m_appearanceBank;
	}

	// Private methods
	private final void simStateTransition(final int state) {
		// Restore the seated player's facing when leaving feedback
		if ((state == 1) && (m_simState == 4) && (m_posture == 2) && (getId() == 0)
				&& (callOverDirectionDir != -551)) {
			setFacingDir(callOverDirectionDir);
		}

		// Runs exit work for the old state, sets runtime flag 128, records the new state with a
		// zeroed timer, and then runs entry work. Several entries clear flag 128 again, and each
		// entry sets the sub appearance for the new state.
		final SceneGame scene = m_scene;

		// Do special hacks for exiting certain states
		switch (m_simState) {
		// After a posture change that has reached standing, the sim is detached from the object it
		// was drawn with.
		case 2:
			if ((m_postureObject != null) && (m_posture == 0)) {
				// Notify the object that we have stopped posture
				m_postureObject.releasePostRenderTarget(this);
				m_postureObject = null;
			}
			break;

		case 3:
			// Any walk invalidates the saved seated facing.
			callOverDirectionDir = -551;

			// If we were walking in mapmode, switch to normal animation
			// (unless we're staying in the same state)
			if ((state != 3) && scene.isMapMode()) {
				// On the map, appearance 3 (driving) is reset to 2 once the walk ends, because it
				// is only valid while moving along a road.
				setAppearance(2);

				// Stop the camera following
				if (scene.getCameraFollow() == this) {
					scene.setCameraFollow(null);
				}
			}
			break;
		}

		// Set on every transition, and cleared below for posture changes, non-looping feedback and
		// accepted social partners.
		setRuntimeFlag(128);

		// Set the new state
		final int previousState = m_simState;
		m_simState = state;
		m_simStateTime = 0;

		// Do special hacks for entering certain states
		switch (state) {
		case 1:
			// Idle look per posture. For example, posture 2 (seated on a chair) gives 19, and any
			// posture not listed gives 0.
			setSubAppearance(m_posture == 4 ? 15
					: m_posture == 5 ? 54
					: m_posture == 1 ? 19
					: m_posture == 2 ? 19
					: m_posture == 3 ? 28
					: m_posture == 6 ? 43
					: m_posture == 7 ? 36 : 0);
			break;

		case 2: {
			// Each branch picks the transition animation and the posture it leads to.
			// simUpdateChangePosture calls back into state 2 until m_posture equals
			// m_targetPosture. For example, posture 4 with target 0 goes from 4 to 1 (appearance
			// 16) and then from 1 to 0 (appearance 18).
			int newSubAppearance = -1;
			int newPosture = m_posture;
			final MapObject target = m_simActionArg1;

			switch (m_posture) {
			// The assertion falls through into case 0 because there is no break.
			default:
				AppEngine.ASSERT(false, "invalid current posture");
			case 0:
				if (m_targetPosture == 7) {
					newSubAppearance = 34;
					newPosture = 7;
					m_postureObject = target;
					target.phonePickup();
				} else if (m_targetPosture == 3) {
					newSubAppearance = 27;
					newPosture = 3;
				} else if ((m_targetPosture == 1) || (m_targetPosture == 4) || (m_targetPosture == 5)) {
					m_postureObject = target;
					target.setPostRenderTarget(this);

					newSubAppearance = 20;
					newPosture = 1;
				} else if (m_targetPosture == 6) {
					newSubAppearance = 44;
					newPosture = 6;
				} else {
					// Sitting down on a chair
					AppEngine.ASSERT(target != null, "sitting without a chair");
					target.setPostRenderTarget(this);
					m_postureObject = target;

					// Start with an offset of 524288 along the sim's facing, the direction it
					// approached the chair from.
					int offsetX = 0;
					int offsetZ = 0;
					switch (getFacingDir()) {
					default:
						AppEngine.ASSERT(false, "invalid sim facing");
					case 0:
						offsetX = 524288;
						break;
					case 1:
						offsetZ = 524288;
						break;
					case 2:
						offsetX = -524288;
						break;
					case 3:
						offsetZ = -524288;
						break;
					}

					final int chairFacing = target.getFacingDir();
					setFacingDir(chairFacing);

					// The chair is pulled 196608 back against its own facing, or the sim is moved
					// by the same extra amount, so the sim ends up at the same place relative to
					// the chair in both cases. For example, with facing 0 and chair facing 0:
					// snapping gives sim +655360 and chair -196608, and not snapping gives sim
					// +851968. Either way the sim ends 851968 past the chair.
					int snapX = 0;
					int snapZ = 0;
					switch (chairFacing) {
					default:
						AppEngine.ASSERT(false, "invalid chair facing");
					case 0:
						snapX = -196608;
						offsetX += 131072;
						break;
					case 1:
						snapZ = -196608;
						offsetZ += 131072;
						break;
					case 2:
						snapX = 196608;
						offsetX -= 131072;
						break;
					case 3:
						snapZ = 196608;
						offsetZ -= 131072;
						break;
					}

					// Either move the chair, or move the sim by the same amount
					if (target.chairShouldSnap()) {
						target.setPos(target.getPosX() + snapX, target.getPosZ() + snapZ);
						// Flag 131072 marks the chair as moved, so standing up moves it back by
						// the same 196608.
						target.setRuntimeFlag(131072);
					} else {
						offsetX -= snapX;
						offsetZ -= snapZ;
					}
					setPos(getPosX() + offsetX, getPosZ() + offsetZ);

					newSubAppearance = 20;
					newPosture = 2;
				}
				break;
			case 1:
				// Any target other than 0, 4 or 5 leaves the appearance at -1 and trips the
				// assertion below.
				if (m_targetPosture == 0) {
					newSubAppearance = 18;
					newPosture = 0;
				} else if (m_targetPosture == 4) {
					newSubAppearance = 17;
					newPosture = 4;
				} else if (m_targetPosture == 5) {
					newSubAppearance = 53;
					newPosture = 5;
				}
				break;
			case 2:
				newSubAppearance = 18;
				newPosture = 0;
				break;
			case 3:
				newSubAppearance = 30;
				newPosture = 0;
				break;
			case 4:
				newSubAppearance = 16;
				newPosture = 1;
				break;
			case 5:
				newSubAppearance = 55;
				newPosture = 1;
				break;
			case 6:
				newSubAppearance = 42;
				newPosture = 0;
				break;
			case 7:
				newSubAppearance = 35;
				newPosture = 0;
				m_postureObject.phoneHangup();
				break;
			}
			// Every transition must change the posture and must have chosen an animation.
			AppEngine.ASSERT(newPosture != m_posture, "invalid posture change");
			AppEngine.ASSERT(newSubAppearance != -1, "invalid posture transition appearance type");

			m_posture = newPosture;
			// Flag 128 is cleared before the transition look is applied. simUpdateChangePosture
			// waits for that animation to stop before taking the next step.
			unsetRuntimeFlag(128);
			setSubAppearance(newSubAppearance);
		}
			break;
		case 3:
			// simWalkTo guarantees this by inserting posture phase 32 before walking when the sim
			// is not standing.
			AppEngine.ASSERT(m_posture == 0, "not standing but trying to walk!");
			setSubAppearance(1);

			// Autofollow if this is the player
			if ((getId() == 0) && scene.isMapMode() && !isInView() && (previousState != 3)) {
				// The camera only follows a player who starts walking on the map while off screen.
				// Leaving the walk state releases it again.
				scene.setCameraFollow(this);
			}
			break;
		case 4: {
			final SimData simData = getSimData();

			// Setup the feedback appearance(s)
			if (m_feedbackFloaterAnimId != -1) {
				// Player 2 plays the floater, and the talk icon is fetched only for talking phase
				// 5. Without a floater the player is stopped, which also suppresses the floater
				// draw in render2D.
				getAnimPlayer(2).startAnim(m_feedbackFloaterAnimId, 20);
				if (m_simPhase == 5) {
					m_feedbackSpeechBubbleAnimId = simData.getActionTalkIcon(m_simAction);
				}
			} else {
				getAnimPlayer(2).setAnimating(false);
			}
			// -1 means no explicit look was requested, so the action's world argument from SimData
			// is used.
			if (m_feedbackSubAppearance == -1) {
				m_feedbackSubAppearance = simData.getActionWorldArg(m_simAction);
			}

			final MapObjectSim m_simActionArg1Sim = getSimActionArg1Sim();

			// Handle social feedback
			if ((m_simAction == 84) || (m_simAction == 85)) {
				// SimData decides acceptance. Accepted sets the partner to 38 and this sim to 41,
				// and rejected sets 40 and 39. simUpdateFeedback fires event 2 on appearance 41
				// only.
				if (simData.actionAccept(getId(), m_simActionArg1Sim.getId(), m_simAction)) {
					// Accepted
					m_simActionArg1Sim.unsetRuntimeFlag(128);
					m_simActionArg1Sim.setSubAppearance(38);
					m_feedbackSubAppearance = 41;
				} else {
					// Rejected
					m_simActionArg1Sim.unsetRuntimeFlag(128);
					m_simActionArg1Sim.setSubAppearance(40);
					m_feedbackSubAppearance = 39;
				}
			} else if (m_simAction == 95) {
				m_simActionArg1Sim.unsetRuntimeFlag(128);
				m_simActionArg1Sim.setSubAppearance(32);
			} else if (m_simAction == 86) {
				// An accepted action 86 triggers scene event 3 with the partner's id.
				final int id = m_simActionArg1Sim.getId();
				if (simData.actionAccept(getId(), id, m_simAction)) {
					m_scene.triggerEvent(3, -1, id);
				}
			}

			// Play-once feedback (negative time) finishes when the body animation stops, so flag
			// 128 is cleared for it as well.
			if (!m_feedbackLoop) {
				unsetRuntimeFlag(128);
			}

			setSubAppearance(m_feedbackSubAppearance);
		}
			break;
		case 5:
		case 6:
			setSubAppearance(0);
			break;
		case 7:
			// Listening: face the speaker, using sub appearance 0 when the speaker runs action 84
			// or 85, otherwise 7.
			setFacingObject(m_simActionArg1);

			// The appearance depends on the current action of the other sim
			int appearanceIndex = 7;
			if ((getSimActionArg1Sim() != null)
					&& ((getSimActionArg1Sim().getSimAction() == 84) || (getSimActionArg1Sim().getSimAction() == 85))) {
				appearanceIndex = 0;
			}

			setSubAppearance(appearanceIndex);
			break;
		case 9:
			// State 9 removes the sim, which is how an NPC leaves at phase 28.
			destroy();
			break;
		}

		// Remember the facing of the seated player
		if ((m_simState == 1) && (m_posture == 2) && (getId() == 0)) {
			// Stored on every entry into idle while seated, so the restore at the top of this
			// method can undo a feedback's facing change.
			callOverDirectionDir = getFacingDir();
		}
	}

	/**
	 * A negative time means play once: m_feedbackLoop becomes false, and the feedback ends when
	 * the body animation stops. Otherwise time is a millisecond countdown, or an absolute game
	 * time when isRealTime is true. For example, simFeedback(4, 1000, ...) lasts 1000 ms, while
	 * performPhaseSleep passes the wake-up time itself.
	 */
	private final void simFeedback(final int subAppearance, final int time, final int floaterAnimId,
			final boolean animateFloater, final boolean isRealTime) {
		m_feedbackSubAppearance = subAppearance;
		m_feedbackLoop = time >= 0;
		m_feedbackTime = time;
		m_feedbackFloaterAnimId = floaterAnimId;
		m_feedbackAnimateFloater = animateFloater;
		m_feedbackRealTime = isRealTime;

		simStateTransition(4);
	}

	/**
	 * Called from endSimPhase for phases 5 to 7. simFeedback sets every one of these again, so the
	 * values here only matter until the next feedback starts.
	 */
	private final void endFeedback() {
		// Clear feedback state
		m_feedbackSubAppearance = -1;
		m_feedbackLoop = false;
		m_feedbackTime = -1;
		m_feedbackFloaterAnimId = -1;
		m_feedbackAnimateFloater = false;
		m_feedbackRealTime = true;
	}

	/**
	 * Reuses the feedback time fields. State 8 makes render2D skip the sim until simUpdateHide
	 * ends the phase.
	 */
	private final void simHide(final int time, final boolean isRealTime) {
		m_feedbackTime = time;
		m_feedbackRealTime = isRealTime;

		simStateTransition(8);
	}

	/**
	 * Plays the idle animation and, in this order, tries at most one automatic action per update:
	 * buff and mood reactions, getting out of bed, reacting to a nearby object, and then the
	 * periodic need check. Each early return skips the checks after it.
	 */
	private final void simUpdateIdle(final int ms) {
		// Update the idle animation
		updateAnim(ms);

		// Increment the time for checking needs
		m_needCheckTimer += ms;

		// Check automatic actions
		if (getType() == 0) {
			// Type 0 sims start action 3 after 3000 ms idle while buff 10 is active.
			if ((m_simStateTime > 3000) && (getSimData().buffGetActiveSlot(10) != -1)) {
				beginSimAction(3, null);
				return;
			}
			// After 3500 ms standing, a mood level above 4915200 starts action 5 and one below
			// -3276800 starts action 6.
			if ((m_simStateTime > 3500) && (m_posture == 0)) {
				final int moodLevel = getSimData().getMoodLevel();
				if (moodLevel > 4915200) {
					beginSimAction(5, null);
					return;
				}
				if (moodLevel < -3276800) {
					beginSimAction(6, null);
					return;
				}
			}
		}

		// Attempt to get out of bed?
		if ((m_posture == 1) && (m_postureObject.getParentType() == 9)) {
			// A sim lying in posture 1 on a type 9 object gets up once a type 22 object has flag
			// 64 and 1000 ms have passed.
			final MapObject wakeObject = m_scene.findRandomObjectByParentType(22);
			if ((wakeObject != null) && wakeObject.getRuntimeFlag(64) && (m_simStateTime > 1000)) {
				if (getId() == 0) {
					getSimData().dreamCompleteEvent(43);
				}
				// Action 15 when the waking object also carries flag 32768, otherwise action 16.
				int action = 16;
				if (wakeObject.getRuntimeFlag(32768)) {
					action = 15;
				}
				beginSimAction(action, null);
				return;
			}
		}

		// React to a nearby object while standing around
		if ((m_posture == 0) && (m_simStateTime > 5000)) {
			final MapObject nearbyObject = m_scene.findRandomObjectByParentType(18);

			if ((nearbyObject != null) && nearbyObject.getRuntimeFlag(64)) {
				final SimWorld world = getSimWorld();
				final int targetXT = world.coordWorldToWorldTileX(nearbyObject.getPosX());
				final int targetZT = world.coordWorldToWorldTileZ(nearbyObject.getPosZ());
				final int posXT = world.coordWorldToWorldTileX(getPosX());
				final int posZT = world.coordWorldToWorldTileZ(getPosZ());
				// Manhattan distance in tiles. For example, 3 tiles in x and 4 in z gives 7, which
				// is close enough to start action 17.
				final int distance = Math.abs(posXT - targetXT) + Math.abs(posZT - targetZT);

				if (distance < 8) {
					beginSimAction(17, null);
					return;
				}
			}
		}

		// Should we try and get the occupied flag to take care of our needs?
		if ((m_needCheckTimer > 2500) && occupiedIsEmpty()) {
			// The timer resets only when the check actually runs, so a sim whose own occupied
			// state is busy checks again on the first idle update after it clears.
			m_needCheckTimer = 0;
			checkNeeds();
		}
	}

	public MapObject getPostureObject() {
		return m_postureObject;
	}

	/**
	 * Waits for the transition animation to stop. It then fixes the position after leaving a
	 * chair, and either finishes the phase or starts the next posture step.
	 */
	private final void simUpdateChangePosture(final int ms) {
		// Update the current animation
		updateAnim(ms);

		if (!isAnimating()) {
			// Getting up from a chair: unsnap the chair and move the sim to a free spot
			if ((m_posture == 0) && (m_postureObject != null) && (m_postureObject.getParentType() == 6)) {
				// Because the sim took the chair's facing when it sat, the facing here points the
				// same way as the chair snap.
				int snapDX = 131072;
				int snapDirX = 0;
				int snapDirZ = 0;

				switch (getFacingDir()) {
				default:
					AppEngine.ASSERT(false, "invalid facing, getting off chair");
				case 0:
					snapDirX = 1;
					break;
				case 1:
					snapDirZ = 1;
					break;
				case 2:
					snapDirX = -1;
					break;
				case 3:
					snapDirZ = -1;
					break;
				}

				final MapObject chair = m_postureObject;

				// Undoes the snap from sitting: the chair moves back by 196608 along the facing.
				// For example, facing 0 moves the chair +196608 in x, cancelling the -196608
				// applied when sitting.
				if (chair.getRuntimeFlag(131072)) {
					// The chair was snapped when sitting down, move it back
					chair.unsetRuntimeFlag(131072);
					chair.setPos(chair.getPosX() + (snapDirX * 196608), chair.getPosZ() + (snapDirZ * 196608));
				} else {
					// An unsnapped chair means the sim itself took the extra 196608 when sitting,
					// so it steps back that much further.
					snapDX += 196608;
				}

				// Try the space on one side, then the other
				final SimWorld simWorld = getSimWorld();
				// Both candidate spots step snapDX back against the facing and 524288 sideways,
				// one to each side. For example, facing 0 with a snapped chair gives (x - 131072,
				// z + 524288) and (x - 131072, z - 524288).
				final int frontX = getPosX() + (snapDirZ * 524288) + (snapDirX * -snapDX);
				final int frontZ = getPosZ() + (snapDirX * 524288) + (snapDirZ * -snapDX);
				final boolean frontFree = simWorld.isWorldPointWalkable(frontX, frontZ);

				final int backX = getPosX() + (snapDirZ * -524288) + (snapDirX * -snapDX);
				final int backZ = getPosZ() + (snapDirX * -524288) + (snapDirZ * -snapDX);
				final boolean backFree = simWorld.isWorldPointWalkable(backX, backZ);
				final boolean backBlocked = m_scene.isObjectAt(0, backX, backZ);

				// The first side is used only when it is walkable and the other side is blocked or
				// not walkable. Otherwise the second side is chosen.
				if (frontFree && (backBlocked || !backFree)) {
					setPos(frontX, frontZ);
				} else {
					setPos(backX, backZ);
				}
			}

			// Are we done?
			if (m_posture == m_targetPosture) {
				// Otherwise another transition is needed, for example the second step from posture
				// 4 to 0.
				endSimPhase();
			} else {
				simStateTransition(2);
			}
		}
	}

	/**
	 * Has an empty body, so the walking trace messages in this file produce no output.
	 */
	private final void DEBUG_WALKING(final String message) {
	}

	/**
	 * Moves the sim toward the current waypoint each frame. On arrival it re-plans, advances to
	 * the next path point, waits for a lock or ends the walk phase.
	 */
	private final void simUpdateWalking(final int ms) {
		final SimWorld world = getSimWorld();

		final int posX = getPosX();
		final int posZ = getPosZ();
		final int destX = m_walkDestXF;
		final int destZ = m_walkDestZF;
		// Tile attributes before the step, used below to detect stepping onto a door tile.
		final int oldTile = world.getAttribute(world.coordWorldToWorldTileX(posX), world.coordWorldToWorldTileZ(posZ));

		// Move along one axis at a time
		int signX = MathExt.sign(destX - posX);
		// Moving along x until aligned and only then along z makes every leg an L shape and keeps
		// the facing on one axis.
		int signZ = (signX != 0) ? 0 : MathExt.sign(destZ - posZ);
		// Speeds are distance per millisecond, so a 16 ms frame at 2048 moves 32768. Flag 2048
		// (buff 6) speeds the sim up, flag 4096 (buffs 4, 5, 7) slows it, and map mode roughly
		// halves the speed.
		int speed = 2048;
		int mapSpeed = 1024;

		if (getRuntimeFlag(2048)) {
			speed = 2621;
			mapSpeed = 1310;
		} else if (getRuntimeFlag(4096)) {
			speed = 1638;
			mapSpeed = 786;
		}

		if (m_scene.isMapMode()) {
			speed = mapSpeed;

			// If we have a car, drive at full speed on roads
			if (hasCar()) {
				final int tileX = world.coordWorldToWorldTileX(posX);
				final int tileZ = world.coordWorldToWorldTileZ(posZ);
				// On the map, attribute bit 0x20 marks road. In house mode the same bit is tested
				// as a door tile below.
				boolean onRoad = (world.getAttribute(tileX, tileZ) & 0x20) != 0;

				if (onRoad) {
					// Check the tile we're heading into (or coming from)
					int neighborTileAttribs;

					// Past the tile centre the sim checks the tile it is heading into, and before
					// the centre the one it came from. Driving speed therefore applies only when
					// the current tile and that neighbour are both road.
					if (signZ == 0) {
						final int centerX = world.coordWorldTileToWorldCenterX(tileX);
						if (((signX < 0) && (posX <= centerX)) || ((signX > 0) && (posX >= centerX))) {
							neighborTileAttribs = world.getAttribute(tileX + signX, tileZ);
						} else {
							neighborTileAttribs = world.getAttribute(tileX - signX, tileZ);
						}
					} else {
						final int centerZ = world.coordWorldTileToWorldCenterZ(tileZ);
						if (((signZ < 0) && (posZ <= centerZ)) || ((signZ > 0) && (posZ >= centerZ))) {
							neighborTileAttribs = world.getAttribute(tileX, tileZ + signZ);
						} else {
							neighborTileAttribs = world.getAttribute(tileX, tileZ - signZ);
						}
					}

					onRoad = (neighborTileAttribs & 0x20) != 0;
				}

				// On a road a sim with a car moves at 2048 with appearance 3, otherwise it walks
				// with appearance 2.
				if (onRoad) {
					speed = 2048;
					setAppearance(3);
				} else {
					setAppearance(2);
				}
			}
		}

		// Step towards the destination
		final int step = speed * ms;
		// Each axis is clamped at the waypoint, so a large frame time cannot overshoot it, and the
		// exact equality test below becomes reachable.
		int nextX = posX + (signX * step);
		int nextZ = posZ + (signZ * step);

		// Cap on movement
		if (((signX > 0) && (nextX > destX)) || ((signX < 0) && (nextX < destX))) {
			nextX = destX;
		}
		if (((signZ > 0) && (nextZ > destZ)) || ((signZ < 0) && (nextZ < destZ))) {
			nextZ = destZ;
		}

		// Update facing and position
		setFacingDir(signX, signZ);
		setPos(nextX, nextZ);

		// If we're stepping onto a door tile, open the door
		if (!m_scene.isMapMode()) {
			// Only the step from a non-door tile onto a door tile counts, so a door is triggered
			// once per entry.
			final int nextTile = world.getAttribute(world.coordWorldToWorldTileX(nextX), world.coordWorldToWorldTileZ(nextZ));
			if (((oldTile & 0x20) == 0) && ((nextTile & 0x20) != 0)) {
				DEBUG_WALKING("opening door");
				// A door without flag 64 is sent action 152.
				final MapObject door = m_scene.findRandomObjectByParentType(10);
				if ((door != null) && !door.getRuntimeFlag(64)) {
					door.respondToAction(152, this);
				}
			}
		}

		// Update the animation
		updateAnim(ms);

		// Are we there yet?
		if ((nextX == destX) && (nextZ == destZ)) {
			// When this sim's own occupied state is not empty and it is not type 0, the walk ends
			// with a silent failure.
			if (!occupiedIsEmpty() && (getType() != 0)) {
				DEBUG_WALKING("stopping for occupied flag");
				failSimPhase(true);
			} else if ((m_simActionArg1 != null)
					&& ((m_simActionArg1.getPosX() != m_checkPosXF) || (m_simActionArg1.getPosZ() != m_checkPosZF))) {
				// The target has moved, follow it
				DEBUG_WALKING("chasing moved destination");
				simWalkTo(m_simActionArg1, 0, 0);
			} else {
				// Get the occupied flag
				final boolean occupiedDenied = !setOccupied(m_simActionArg1);
				// Stopping short, or having been refused the lock, makes the walk end one path
				// point earlier.
				final boolean haltShort = m_walkStopShort || occupiedDenied;

				final int[] walkPath = m_walkPath;
				// Counts points left including the current one. For example, a 10-entry path (5
				// points) at point 1 leaves 4. The walk ends at 1 remaining, or at 2 when halting
				// short, and -1 without a path ends it at once.
				final int remainingPathPoints = (walkPath != null) ? ((walkPath.length >> 1) - m_walkPathPoint) : -1;
				if (remainingPathPoints > (haltShort ? 2 : 1)) {
					// When following an object, the path is re-planned every 4th point and on each
					// of the last 3 points, so a moving target or a changed interest point is
					// picked up.
					if ((m_simActionArg1 != null) && (((remainingPathPoints & 3) == 0) || (remainingPathPoints < 4))) {
						// Recover the occupied flag
						if (!occupiedDenied) {
							DEBUG_WALKING("regetting occupied flag");
							setOccupied(null);
							setOccupied(m_simActionArg1);
						}

						// Recalculate the path
						DEBUG_WALKING("reevaluate path");
						simWalkTo(m_simActionArg1, 0, 0);
					} else {
						DEBUG_WALKING("next path point");
						// Each path point becomes the next waypoint.
						m_walkPathPoint++;
						m_walkDestXF = walkPath[(m_walkPathPoint << 1) + 0];
						m_walkDestZF = walkPath[(m_walkPathPoint << 1) + 1];
					}
				} else {
					// Cleanup
					m_walkPath = null;

					// A refused lock turns into phase 9, the waiting state that retries
					// setOccupied for up to 4000 ms.
					if (occupiedDenied) {
						DEBUG_WALKING("start get occupied");
						beginSimPhase(9);
					} else {
						DEBUG_WALKING("finished");
						endSimPhase();
					}
				}
			}
		}
	}

	/**
	 * Plans a walk to an object's interest point, or to the point (destX, destZ) when destObj is
	 * null, snapped to the centre of that point's tile. It may first insert a posture phase,
	 * divert the player through a door, wait for a lock, finish at once or fail.
	 */
	private final void simWalkTo(final MapObject destObj, final int destX, final int destZ) {
		final SimWorld world = getSimWorld();

		boolean stopShort = false;
		boolean targetBusy = false;
		int targetX = destX;
		int targetZ = destZ;

		// When a target object is given, walk to its interest point
		if (destObj != null) {
			stopShort = false;

			// Request the occupied flag
			targetBusy = !setOccupied(destObj);

			// Find the interest point
			int ipIndex = m_occupiedIndex;
			// The captured lock's interest point is preferred. Without a lock, the closest point
			// is used regardless of availability (false), so busy targets still get a destination.
			if (ipIndex == -1) {
				ipIndex = destObj.getClosestInterestPoint(getPosX(), getPosZ(), false, null);
				AppEngine.ASSERT(ipIndex != -1, "getClosestInterestPoint(false), returned -1");
			}

			final int[] ipData = s_tempInt10;
			destObj.getInterestPoint(ipData, ipIndex);

			// Set the target to that interest point
			targetX = ipData[0];
			targetZ = ipData[1];

			// Store the object's position so that we notice if it moves
			m_checkPosXF = destObj.getPosX();
			m_checkPosZF = destObj.getPosZ();
		}

		// Find the tile we want to get to
		targetX = world.coordWorldTileToWorldCenterX(world.coordWorldToWorldTileX(targetX));
		targetZ = world.coordWorldTileToWorldCenterZ(world.coordWorldToWorldTileZ(targetZ));

		// Unless we're already there, we need to be standing
		if (((targetX != getPosX()) || (targetZ != getPosZ())) && (m_posture != 0)) {
			// Decrementing the index means that when the stand-up phase 32 ends, endSimPhase
			// increments it back to this walk phase and runs it again, now standing.
			DEBUG_WALKING("not standing, so getting up");
			m_simActionPhaseIndex--;
			beginSimPhase(32);
			return;
		}

		// The player may not leave someone else's house without permission
		if (m_scene.isHouseMode() && (world.getHouseId() != 0) && (getId() == 0) && (m_simAction != 155)
				&& !getRuntimeFlag(32) && !getSimData().getSimCurRelStateFlags(0, 1)) {
			// Applies in another household's house (house id not 0) to the player, unless the
			// action is already the door action 155, flag 32 has granted passage, or relationship
			// flag 1 is set.
			DEBUG_WALKING("barging in check...");
			final int posXT = world.coordWorldToWorldTileX(getPosX());
			final int posZT = world.coordWorldToWorldTileZ(getPosZ());
			final int targetXT = world.coordWorldToWorldTileX(targetX);
			final int targetZT = world.coordWorldToWorldTileZ(targetZ);

			// Only a move from a tile without bit 0x10 onto one with it counts as entering.
			if (((world.getAttribute(posXT, posZT) & 0x10) == 0)
					&& ((world.getAttribute(targetXT, targetZT) & 0x10) != 0)) {
				DEBUG_WALKING("barge-in override");
				// Remember the action and go to the door first
				m_queuedSimAction = m_simAction;
				// The interrupted action is queued. endSimAction starts it again after action 155
				// succeeds, or drops it if 155 fails.
				m_queuedSimActionArg1 = m_simActionArg1;
				m_queuedSimActionArg2 = m_simActionArg2;
				m_queuedSimActionArg3 = m_simActionArg3;
				setRuntimeFlag(16);
				beginSimAction(155, m_scene.findRandomObjectByParentType(10));

				return;
			}
		}

		// Flag 32 allows a single walk. It is cleared after any walk that gets past the check, so
		// the next entry is checked again.
		unsetRuntimeFlag(32);

		// Select the path type
		int typeFlags = 0;
		// Map walks use type 2 with a car and 4 on foot. House walks use 8, plus the avoidance bit
		// 1 with every other sim's tile registered, when more than one sim exists.
		if (m_scene.isMapMode()) {
			if (hasCar()) {
				typeFlags = 2;
			} else {
				typeFlags = 4;
			}
		} else {
			typeFlags = 8;
			final MapObjectSim[] sims = m_scene.getSimObjects();
			if (sims.length > 1) {
				// Add all the other sims as an avoidance
				world.pathClearAvoidTiles();
				for (int i = 0; i < sims.length; i++) {
					final MapObject obj = sims[i];
					if (obj != this) {
						world.pathAddAvoidTile(world.coordWorldToWorldTileX(obj.getPosX()),
								world.coordWorldToWorldTileZ(obj.getPosZ()));
					}
				}

				// Add the avoidance flag
				typeFlags |= 1;
			}
		}

		final int posX = getPosX();
		final int posZ = getPosZ();
		final int[] path = world.pathFind(posX, posZ, targetX, targetZ, typeFlags);

		// Two entries is a single point, meaning the sim is already on the target tile. A busy
		// target then goes straight to waiting (phase 9).
		if (!stopShort && targetBusy && (path.length == 2)) {
			DEBUG_WALKING("target busy, already there");
			beginSimPhase(9);
		} else if (stopShort && (path.length == 2)) {
			DEBUG_WALKING("stop short, already there");
			endSimPhase();
		} else if (path.length >= 2) {
			DEBUG_WALKING("starting to walk");
			m_walkPath = path;
			m_walkPathPoint = 0;
			m_walkStopShort = stopShort;
			m_walkDestXF = path[(m_walkPathPoint << 1) + 0];
			m_walkDestZF = path[(m_walkPathPoint << 1) + 1];
			simStateTransition(3);
		} else {
			// Without a usable path, targets within a Manhattan distance of 524288 are walked to
			// directly. The short path array gives 0 remaining points, so arrival ends the walk.
			// Anything farther fails with message 285.
			final int distance = Math.abs(posX - targetX) + Math.abs(posZ - targetZ);

			if (distance <= 524288) {
				// If they're any distance away, walk there directly
				if (distance != 0) {
					DEBUG_WALKING("very close");
					m_walkPath = path;
					m_walkPathPoint = 0;
					m_walkStopShort = stopShort;
					m_walkDestXF = targetX;
					m_walkDestZF = targetZ;

					simStateTransition(3);
				} else {
					DEBUG_WALKING("already there");
					endSimPhase();
				}
			} else {
				DEBUG_WALKING("too far/invalid path");
				failSimPhase(false);
			}
		}
	}

	public final int getFeedbackTime() {
		return m_feedbackTime;
	}

	/**
	 * Plays the feedback look. It fires per-frame events, decides completion by countdown, game
	 * time or animation end, and runs a few phase-specific extras while it continues.
	 */
	private final void simUpdateFeedback(final int ms) {
		// Update the animation, watching for frame changes
		final int curAnim = getAnimPlayer(0).getCurrAnimFrame();
		updateAnim(ms);
		final int newAnimFrame = getAnimPlayer(0).getCurrAnimFrame();

		// The body's player (0), not the floater (2), decides when play-once feedback is done.
		final AnimPlayer feedbackAnimPlayer = getAnimPlayer(0);

		// Frame triggered events
		if (curAnim != newAnimFrame) {
			// Action 149 kicks the trash can, and action 95 vibrates when the player is one of the
			// two sims. Both fire on frame 2.
			if ((m_simAction == 149) && (newAnimFrame == 2)) {
				m_simActionArg1.trashCanKick(this);
			}
			if ((m_simAction == 95) && (newAnimFrame == 2)
					&& ((getId() == 0) || (getSimActionArg1Sim() != null) && (getSimActionArg1Sim().getId() == 0))) {
				m_engine.vibrate();
			}
			// Accepted action 85 fires event 2 on frame 2 when facing 0 or 1, or on frame 3 for
			// the other facings.
			final int eventFrame = ((getFacingDir() != 0) && (getFacingDir() != 1)) ? 3 : 2;
			if ((m_simAction == 85) && (m_subAppearance == 41) && (newAnimFrame == eventFrame)) {
				m_scene.triggerEvent(2, 796, getSimActionArg1().getId());
			}
			// On frame 15 of action 4, there is a chance of killing the player when randPercent is
			// below 5.
			if ((m_simAction == 4) && (newAnimFrame == 15) && (m_engine.randPercent() < 5)) {
				m_scene.killPlayer(810);
			}
		}

		// Update the floater animation
		getAnimPlayer(2).updateAnim(ms);

		// Are we done?
		boolean done = false;
		// The countdown is frozen while a mini game runs. Mini-game phases 12 to 15 therefore keep
		// the feedback until the game ends, and then finish after the remaining time.
		if (m_feedbackLoop) {
			if (m_feedbackRealTime) {
				done = (m_feedbackTime <= getSimData().getGameTimeAbs());
			} else {
				if (!m_scene.inMiniGame()) {
					m_feedbackTime -= ms;
				}
				done = (m_feedbackTime <= 0);
			}
		} else {
			done = !feedbackAnimPlayer.isAnimating();
		}

		// Phase 51 finishes as soon as the coffee machine is ready, without waiting for its 60000
		// ms countdown.
		if ((m_simPhase == 51) && getSimActionArg1().coffeeMachineIsReady()) {
			endSimPhase();
		}

		if (done) {
			// Clear feedback state
			m_feedbackSubAppearance = -1;
			m_feedbackTime = -1;
			m_feedbackLoop = true;

			// Goto the next phase
			endSimPhase();
		} else {
			// Check if we can fastforward sleep
			if ((getId() == 0) && (m_simPhase == 21) && (m_simStateTime > 4000) && m_feedbackRealTime
					&& ((m_feedbackTime - getSimData().getGameTimeAbs()) > 60) && occupiedIsEmpty()
					&& !m_scene.isCurtainActive()) {
				// The curtain starts only for the player sleeping in phase 21, after 4000 ms in
				// state, with more than 60 game time units left before wake-up.
				m_scene.startCurtainIn();
			}

			// Get into the bath once it's full
			if ((m_simPhase == 18) && (m_simActionArg1.getParentType() == 3) && (m_subAppearance != 50)
					&& m_simActionArg1.bathIsFull()) {
				if (getId() == 0) {
					getSimData().setMotiveAdjust(3, 655360);
				}
				// Sub appearance 50 makes render2D skip the body, leaving render2DPost to draw the
				// sim at the bath's position.
				setSubAppearance(50);
			}
		}
	}

	/**
	 * State 5 from phase 8 waits for the partner sim. It fails when the partner is more than
	 * 524288 away (Manhattan, not checked for action 96) or after 4000 ms. An idle partner is
	 * started on action 2 toward this sim.
	 */
	private final void simUpdateGetAttention(final int ms) {
		// Update the current animation
		updateAnim(ms);

		// Do a distance check to see if we're still close to the other sim
		final MapObjectSim simObj = getSimActionArg1Sim();
		if (m_simAction != 96) {
			final int deltaX = simObj.getPosX() - getPosX();
			final int deltaZ = simObj.getPosZ() - getPosZ();
			if ((Math.abs(deltaX) + Math.abs(deltaZ)) > 524288) {
				failSimPhase(false);
				return;
			}
		}

		// Check if we've been waiting too long
		if (m_simStateTime > 4000) {
			failSimPhase(false);
			return;
		}

		// Have they responded?
		if (simObj.isIdle()) {
			simObj.beginSimAction(2, this);
			endSimPhase();
		}
	}

	/**
	 * State 6 from phase 9 retries the lock every update for up to 4000 ms. Phase 1 is then run
	 * again at the same index, so the walk is planned to the newly captured interest point.
	 */
	private final void simUpdateGetOccupied(final int ms) {
		// Update the current animation
		updateAnim(ms);

		// Check if we've been waiting too long
		if (m_simStateTime > 4000) {
			failSimPhase(false);
			return;
		}

		// Try to get the occupied flag
		if (setOccupied(m_simActionArg1)) {
			beginSimPhase(1);
		}
	}

	/**
	 * State 7 from phase 11 ends when the speaker is gone or idle. A noisy speaker (flag 1024, set
	 * by buff 9) is tolerated by trait 12; without that trait the listener breaks off the
	 * conversation.
	 */
	private final void simUpdateListen(final int ms) {
		// Update the current animation
		updateAnim(ms);

		// Are we done talking yet?
		final MapObjectSim simObj = getSimActionArg1Sim();

		if ((simObj != null) && !simObj.isIdle()) {
			// Check if the other sim is noisy
			if ((simObj != null) && simObj.getRuntimeFlag(1024)) {
				final SimData simData = getSimData();
				if (simData.hasSimGotTrait(getId(), 12) != -1) {
					// Tolerates it, discover the trait once
					if (!getRuntimeFlag(262144)) {
						simData.tryDiscoverTrait(getId(), 12);
						// Flag 262144 limits discovering trait 12 to once per action, because
						// beginSimAction clears it.
						setRuntimeFlag(262144);
					}
				} else {
					// Stop the conversation and walk away
					simObj.interrupt();
					clearConversation();

					int ticketAnim = 0;
					if (simData.hasSimGotTrait(getId(), 13) != -1) {
						ticketAnim = 34;
						simData.tryDiscoverTrait(getId(), 13);
						simData.adjustRelLevels(getId(), -1, -1);
					}
					// arg2 becomes the new action's m_simActionArg2, which performPhaseFeedback
					// shows as a floater. With trait 13 it is 34, and relationship levels also
					// drop.
					beginSimAction(14, simObj, ticketAnim, 0);
				}
			}
		} else {
			endSimPhase();
		}
	}

	/**
	 * Action 165 stays hidden for good. Other hides end at the game time or after the countdown,
	 * and a countdown that starts at 0 or below never ends the phase.
	 */
	private final void simUpdateHide(final int ms) {
		if (m_simAction == 165) {
			return;
		}

		if (m_feedbackRealTime) {
			if (m_feedbackTime <= getSimData().getGameTimeAbs()) {
				endSimPhase();
			}
		} else {
			if (m_feedbackTime > 0) {
				m_feedbackTime -= ms;
				if (m_feedbackTime <= 0) {
					endSimPhase();
				}
			}
		}
	}

	public final int getSimAction() {
		return m_simAction;
	}

	public final int getSimPhase() {
		return m_simPhase;
	}

	public final MapObject getSimActionArg1() {
		return m_simActionArg1;
	}

	/**
	 * Null when the target is an object rather than a sim.
	 */
	public final MapObjectSim getSimActionArg1Sim() {
		return (m_simActionArg1 instanceof MapObjectSim) ? (MapObjectSim) m_simActionArg1 : null;
	}

	/**
	 * An action counts as idle when SimData gives it flag bit 2.
	 */
	public final boolean isIdle() {
		return (getSimData().getActionFlags(m_simAction) & 2) != 0;
	}

	/**
	 * Ready also covers waiting for attention (8), waiting for a lock (9) and walking (1), so an
	 * action can replace these phases at once rather than being queued.
	 */
	public final boolean isReady() {
		return isIdle() || ((m_simPhase == 8) || (m_simPhase == 9) || (m_simPhase == 1));
	}

	public final boolean isWorking() {
		return (m_simPhase == 28);
	}

	/**
	 * Only actions 123 and 124 while lying in posture 4 count. gotoSleep sets up exactly that.
	 */
	public final boolean isSleeping() {
		return ((m_simAction == 124) || (m_simAction == 123)) && (m_posture == 4);
	}

	/**
	 * Starts at once when ready. Otherwise the action replaces any queued one, and endSimAction
	 * starts it once the sim is idle.
	 */
	public final void queueSimAction(final int action, final MapObject arg1, final int arg2, final int arg3) {
		if (isReady()) {
			beginSimAction(action, arg1, arg2, arg3);
		} else {
			m_queuedSimAction = action;
			m_queuedSimActionArg1 = arg1;
			m_queuedSimActionArg2 = arg2;
			m_queuedSimActionArg3 = arg3;
		}
	}

	public final void beginSimAction(final int action, final MapObject arg1) {
		beginSimAction(action, arg1, 0, 0);
	}

	/**
	 * Replaces the current action with an action's phase list from index 0, after first running
	 * the cleanup of any phase in progress.
	 */
	public final void beginSimAction(final int action, final MapObject arg1, final int arg2, final int arg3) {
		final SimData simData = getSimData();

		// If we're being interrupted, stop now
		if (m_simPhase != 0) {
			endSimPhase(true);
		}

		// 262146 is 262144 | 2, clearing both the interrupt flag and the once-per-action trait
		// discovery flag.
		unsetRuntimeFlag(262146);

		int realAction = action;

		// The first appearance uses the alternate action half of the time
		if ((realAction == 121) && (m_appearance == 0) && (m_engine.randPercent() < 50)) {
			realAction = 122;
		}

		m_simAction = realAction;
		m_simActionArg1 = arg1;
		m_simActionArg2 = arg2;
		m_simActionArg3 = arg3;

		// A target object is locked. Action 108 releases the lock even with a null target, while
		// other null-target actions keep any lock they already hold.
		if ((arg1 != null) || (realAction == 108)) {
			setOccupied(arg1);
		}

		// Start a conversation with the other sim, if the action is one
		final MapObjectSim m_simActionArg1Sim = getSimActionArg1Sim();
		if ((m_simActionArg1Sim != null)) {
			if ((simData.getActionFlags(m_simAction) & 1) != 0) {
				setConversation(m_simActionArg1Sim);
			}
		}

		// Start the action
		int phase = simData.getActionPhase(m_simAction, 0);
		m_simActionPhaseIndex = 0;
		beginSimPhase(phase);
	}

	/**
	 * When the player acts on something other than this sim, this sim's conversation is dropped if
	 * it is with the player or with the player's current partner.
	 */
	public final void playerAction(final MapObject arg) {
		// Clear for actions interrupting conversation
		if (arg != this) {
			if ((m_needFlags & 0x20) != 0) {
				final MapObject inSim = m_scene.getPlayerSim().getSimActionArg1Sim();

				if ((m_conversationSim == 0) || ((inSim != null) && (m_conversationSim == inSim.getId()))) {
					m_scene.DEBUG_EVENT("abort talking");
					clearConversation();
				}
			}
		}
	}

	public final boolean setOccupied(final MapObject flag) {
		// Returns true when the object is unchanged or when only releasing. The old lock is always
		// released before trying the new one, so a refused request leaves the sim holding nothing.
		AppEngine.ASSERT(flag != this, "attempting to get occupied flag on self");

		// Don't do anything when we're getting the same occupied state.
		if (flag == m_occupiedObject) {
			return true;
		}

		// Relinquish the lock on the current object before getting the new one
		if (m_occupiedObject != null) {
			m_occupiedObject.occupiedRelease(m_occupiedIndex);
			m_occupiedObject = null;
			m_occupiedIndex = -1;
		}

		// Only releasing?
		if (flag == null) {
			return true;
		}

		// Do a quick check to see if the object has any free slots
		if (flag.occupiedIsAnyAvailable()) {
			// Doors take interest point 0 when the sim stands on a 0x10 tile and 1 otherwise,
			// meaning the point on the other side.
			int targetIndex = -1;

			// Doors pick the interest point on the other side
			if (flag.getParentType() == 10) {
				final SimWorld world = getSimWorld();
				final int flags = world.getAttribute(world.coordWorldToWorldTileX(getPosX()),
						world.coordWorldToWorldTileZ(getPosZ()));
				targetIndex = ((flags & 0x10) != 0) ? 0 : 1;
			} else {
				// All others use the closest point
				targetIndex = flag.getClosestInterestPoint(getPosX(), getPosZ(), true, this);
			}

			// -1 means no point is free, or no free point is close enough, so the request fails.
			if (targetIndex != -1) {
				// Try to request the flag
				if (flag.occupiedCapture(targetIndex, this)) {
					m_occupiedObject = flag;
					m_occupiedIndex = targetIndex;

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Finishes the current action. It resets to action 0 first, then applies the results of the
	 * finished action: the partner's response, per-action effects, barge-in bookkeeping and the
	 * object's response. Finally it starts a queued action.
	 */
	private final void endSimAction() {
		// Flag 4 is set by failSimPhase. Clearing mask 12 removes it together with flag 8 from
		// respondToEvent.
		final boolean failed = getRuntimeFlag(4);
		final SimData simData = getSimData();

		unsetRuntimeFlag(12);

		// Keep a backup of the action we're clearing so that we can do
		// effect checks
		final int endingAction = m_simAction;
		// The action is captured first because beginSimAction below overwrites it.
		final MapObject endingArg1 = m_simActionArg1;
		final MapObjectSim endingArg1Sim = getSimActionArg1Sim();
		final boolean isPlayer = (getId() == 0);

		// Clear the action
		beginSimAction(0, null);

		final int endingActionFlags = simData.getActionFlags(endingAction);
		// A successful conversation action releases both sims' locks and makes the partner
		// respond. A response carrying flag 0x20 also ends the conversation.
		if (!failed && (endingArg1Sim != null) && ((endingActionFlags & 1) != 0)) {
			// Release both locks
			setOccupied(null);
			endingArg1Sim.setOccupied(null);

			// Do the response
			if (endingArg1Sim.respondToAction(endingAction, this)) {
				clearConversation();
			}

			if (isPlayer) {
				final int id = endingArg1Sim.getId();

				// Relationship states for specific actions
				if (endingAction == 95) {
					simData.dreamCompleteEvent(26);
					simData.setSimCurRelStateFlags(id, 32);
					simData.setSimCurRelStateFlags(id, 2048);
				} else if (endingAction == 107) {
					simData.setSimCurRelStateFlags(id, 256);
				}
			}
		} else if (!failed) {
			// Effects of a successful non-conversation action, by action id.
			switch (endingAction) {
			case 4:
				if (isPlayer) {
					simData.adjustMotiveLevel(3, -6553600);
				}
				// Leave an object behind unless there already is one
				if (!m_scene.isObjectAt(1, getPosX(), getPosZ())) {
					// In house id 0 the object is bought first and created with the id returned,
					// otherwise it is created with id -1.
					int objectId = -1;
					if (getSimWorld().getHouseId() == 0) {
						objectId = getSimWorld().objectBuy(9, getPosX(), getPosZ(), getFacingDir());
					}
					m_scene.createObject(9, getPosX(), getPosZ(), getFacingDir(), objectId);
				}
				break;
			case 109:
				m_scene.gotoMap();
				break;
			case 113:
			case 115:
				m_scene.increaseSkill(4);
				break;
			case 123:
			case 124:
				// Finishing sleep clears need bit 4.
				m_needFlags &= ~4;
				break;
			case 145:
				m_scene.showQuitJob();
				break;
			case 149:
				if (isPlayer) {
					simData.dreamCompleteEvent(44);
					simData.setHouseCurRelStateFlags(getSimWorld().getHouseId(), 16);
					simData.setHouseCurRelStateFlags(getSimWorld().getHouseId(), 4096);
				}
				break;
			case 154:
				if (!isPlayer) {
					// An NPC's knock (154) restarts the state timer that checkNeedChat uses for
					// its 30000 ms wait.
					m_simStateTime = 0;
					m_scene.showDoorKnock(getId());
				}
				break;
			case 161:
			case 162:
			case 166:
				m_scene.gotoMapForObject(endingArg1);
				break;
			case 164:
				simData.dreamCompleteEvent(28);
				simData.adjustMotiveLevel(0, 2621440);
				break;
			}
		}

		// Clear the barge-in state
		if (endingAction == 155) {
			// Flag 16 marks a pending barge-in. Success sets flag 32 so the queued action's walk
			// passes the door check once.
			unsetRuntimeFlag(16);
			if (failed) {
				m_queuedSimAction = -1;
				m_queuedSimActionArg1 = null;
			} else {
				// Allowed to leave now
				setRuntimeFlag(32);
			}
		}

		// Notify the object we were interacting with
		if ((endingArg1 != null) && (endingArg1Sim == null) && !failed) {
			// Objects respond only after success. For the player, the object's type is also marked
			// as a visited quick link.
			endingArg1.respondToAction(endingAction, this);

			if (isPlayer) {
				simData.setQuickLinkVisited(endingArg1.getType());
			}
		}

		// Check if an action has been queued
		if ((m_queuedSimAction != -1) && (isIdle())) {
			// The queue is cleared before starting, so the action is not started a second time
			// from inside beginSimAction.
			final int queuedAction = m_queuedSimAction;
			final MapObject queuedArg1 = m_queuedSimActionArg1;
			m_queuedSimAction = -1;
			m_queuedSimActionArg1 = null;
			beginSimAction(queuedAction, queuedArg1, m_queuedSimActionArg2, m_queuedSimActionArg3);
		}
	}

	/**
	 * Answers another sim's action using SimData.relationshipAction, which fills the response with
	 * flags, a reply action and an effect anim. It returns true when flag 0x20 says the
	 * conversation should end.
	 */
	public final boolean respondToAction(final int action, final MapObjectSim initiator) {
		final SimData simData = getSimData();
		final int initiatorId = initiator.getId();
		final int myId = getId();

		final int[] response = s_tempInt10;
		simData.relationshipAction(response, initiatorId, myId, action);

		final int responseFlags = response[0];
		final int responseAction = response[1];
		final int effectAnim = response[2];

		// Let others react to this
		if ((responseFlags & 0x40) != 0) {
			// Flag 0x40 lets other sims react through scene event 25.
			m_scene.advertiseEvent(25, initiator, this);
		}

		// Actions 105 and 100 get no reply. The sim goes back to action 0 and sets need bit 256,
		// which checkNeeds turns into action 165.
		if ((action != 105) && (action != 100)) {
			if (responseAction != -1) {
				// Only pass the initiator for conversations
				MapObjectSim object = initiator;
				// The initiator becomes the reply's target only for conversation actions (flag 1)
				// or action 108, and other replies run without a target.
				if (((simData.getActionFlags(responseAction) & 1) == 0) && (responseAction != 108)) {
					object = null;
				}

				if ((initiatorId == 0) && (responseAction == 13)) {
					simData.dreamCompleteEvent(22);
					simData.setSimCurRelStateFlags(myId, 8192);
				}

				// The response flags become arg2, which performPhaseFeedback shows as a floater.
				beginSimAction(responseAction, object, responseFlags, 0);

				if (effectAnim != -1) {
					m_scene.createEffectAnim(getPosX(), getPosZ(), effectAnim, 0);
				}
			}
		} else {
			beginSimAction(0, null);
			setNeedFlag(256);
		}

		return (responseFlags & 0x20) != 0;
	}

	/**
	 * Lets this sim react to an event started by another sim. Sleeping sims ignore events, and
	 * event 25 only concerns the partner of initiator2.
	 */
	public final boolean respondToEvent(final int eventId, final MapObjectSim initiator, final MapObject initiator2) {
		final SimData simData = getSimData();

		// If this sim is asleep, don't do the event
		if (isSleeping()) {
			return false;
		}

		// Romance events only concern the partner
		if (eventId == 25) {
			AppEngine.ASSERT(initiator2 instanceof MapObjectSim, "wtf: romancing a non-sim!");
			if (simData.getSimPartner(getId()) != initiator2.getId()) {
				return false;
			}
		}

		// Do we have a response to this action?
		final int[] response = s_tempInt10;
		simData.relationshipAction(response, initiator.getId(), getId(), eventId);

		final int responseAction = response[1];
		if (responseAction != -1) {
			// Flag 0x4000 targets initiator2 instead of the initiator.
			final MapObject arg = ((response[0] & 0x4000) != 0) ? initiator2 : initiator;

			// Interrupting first fails the current phase. queueSimAction then starts the reply at
			// once if that left the sim ready, and queues it otherwise.
			interrupt();
			queueSimAction(responseAction, arg, 0, 0);

			if ((eventId == 25) && (initiator.getId() == 0)) {
				simData.dreamCompleteEvent(58);
			}

			// Flag 8 keeps checkNeedChatSim from picking this sim to chat with until endSimAction
			// clears it.
			setRuntimeFlag(8);
			return true;
		} else {
			return false;
		}
	}

	private final void beginSimPhase(final int phase) {
		final SceneGame scene = m_scene;
		final SimData simData = getSimData();

		// Runs one phase. Phases that call endSimPhase directly start the next phase recursively
		// before this call returns. The rest move into a state whose update later ends or fails
		// the phase.
		m_simPhase = phase;

		final int action = m_simAction;
		final MapObject arg1 = m_simActionArg1;
		final MapObjectSim arg1Sim = getSimActionArg1Sim();
		final int arg2 = m_simActionArg2;
		final int arg3 = m_simActionArg3;
		final AppEngine engine = m_engine;

		final boolean isPlayer = (getId() == 0);

		// For the player, a sim target is remembered as the last NPC.
		if (isPlayer && (arg1Sim != null)) {
			simData.setLastNPC(arg1Sim.getId());
		}

		boolean performedFeedback = false;
		System.out.println("beginSimPhase 7");
		switch (phase) {
		case 0:
			// Some postures have to be left before going idle
			if ((m_posture != 7) && (m_posture != 6)) {
				simStateTransition(1);
				break;
			}
			// Posture 7 or 6 is left first. The index goes back one, so phase 32 ends by advancing
			// into this phase 0 again, which then reaches idle.
			m_simActionPhaseIndex--;
			beginSimPhase(32);
			break;
		case 1:
			simWalkTo(arg1, arg2, arg3);
			break;
		case 2:
		case 3:
			// Faces the target object, or the point (arg2, arg3) when there is none. Phase 3 then
			// turns around: (dir + 2) & 3 maps 1 to 3 and 3 to 1.
			if (arg1 != null) {
				setFacingObject(arg1);
			} else {
				setFacingDir(arg2 - getPosX(), arg3 - getPosZ());
			}
			// Face away
			if (phase == 3) {
				setFacingDir((getFacingDir() + 2) & 3);
			}
			endSimPhase();
			break;
		case 4:
			setFacingDir(arg1.getFacingDir());
			endSimPhase();
			break;
		case 5:
		case 6:
		case 7:
			// Phase 7 plays once, and phases 5 and 6 last 2000 ms, or 5000 ms for action 17.
			performPhaseFeedback(action, phase);
			performedFeedback = true;
			break;
		case 8:
			// Phases 8, 9 and 11 hand over to the attention, lock-wait and listening states.
			simStateTransition(5);
			break;
		case 9:
			simStateTransition(6);
			break;
		case 10:
			// Interrupts the target sim and continues at once.
			arg1Sim.interrupt();
			endSimPhase();
			break;
		case 11:
			simStateTransition(7);
			break;
		case 12:
			AppEngine.ASSERT(isPlayer, "NPC cooking!");
			// Mini-game phases are for the player only. The 1000 ms feedback countdown is frozen
			// while the mini game runs, and failing to start falls into failSimPhase, which shows
			// the phase's message.
			if (simData.startRecipe(arg2)) {
				scene.beginMiniGame(0, arg1);
				AppEngine.ASSERT(arg1.getParentType() == 19, "cooking at non-stove!");
				arg1.stoveStart();
				simFeedback(4, 1000, -1, false, false);
			} else {
				failSimPhase(false);
			}
			break;
		case 13:
			AppEngine.ASSERT(isPlayer, "NPC fishing!");
			if (simData.startFishing()) {
				scene.beginMiniGame(1, arg1);
				if (arg1.getType() == 5) {
					setFacingDir(0);
				} else {
					setFacingDir(1);
				}
				// The fishing z-sort offset is reset when phase 13 ends.
				setZSortOffset(20);
				simFeedback(24, 1000, -1, false, false);
			} else {
				failSimPhase(false);
			}
			break;
		case 14:
			AppEngine.ASSERT(isPlayer, "NPC repairing!");
			if (simData.startRepairing()) {
				scene.beginMiniGame(2, arg1);
				simFeedback(4, 1000, -1, false, false);
			} else {
				failSimPhase(false);
			}
			break;
		case 15:
			AppEngine.ASSERT(isPlayer, "NPC cleaning!");
			if (simData.startCleaning()) {
				scene.beginMiniGame(3, arg1);
				simFeedback(4, 1000, -1, false, false);
			} else {
				failSimPhase(false);
			}
			break;
		case 16:
			AppEngine.ASSERT(isPlayer, "NPC fishing!");
			if (simData.startSkiing()) {
				scene.beginMiniGame(4, arg1);
			} else {
				failSimPhase(false);
			}
			break;
		case 17: {
			// Eating
			int eatTime = 5000;

			// Motive 0 is adjusted for the player by 458752, or by the recipe's own amount for
			// action 128. The adjustment is reset when phase 17 ends.
			if (isPlayer) {
				int replenishAmount = 458752;

				// Recipes replenish their own amount
				if (action == 128) {
					replenishAmount = getSimWorld().getRecipeReplenishes(arg2);
				}

				simData.setMotiveAdjust(0, replenishAmount);
			}

			// Are we opening a fridge?
			if (arg1.getParentType() == 13) {
				// A fridge is opened here and closed in endSimPhase. It also shortens the meal
				// from 5000 to 3500 ms.
				arg1.fridgeOpen();
				eatTime = 3500;
			}

			int animNumber = 4;
			// Seated sims (posture 1 or 2) use sub appearance 60 instead of 4.
			if ((m_posture == 2) || (m_posture == 1)) {
				animNumber = 60;
			}

			simFeedback(animNumber, eatTime, -1, false, false);
		}
			performedFeedback = true;
			break;
		case 18: {
			// Washing
			final int objFam = arg1.getParentType();

			// A type 17 object hides the sim for 5000 ms. Type 3 fills, attaches the sim to the
			// bath and shows 8000 ms of feedback. Type 2 runs the basin for 1500 ms, with no
			// motive change when flag 1024 is set.
			if (objFam == 17) {
				if (isPlayer) {
					simData.setMotiveAdjust(3, 655360);
				}
				arg1.showerStart();

				simHide(5000, false);
				performedFeedback = true;
			} else if (objFam == 3) {
				arg1.bathToFill();
				arg1.setPostRenderTarget(this);

				simFeedback(4, 8000, -1, false, false);
				performedFeedback = true;
			} else if (objFam == 2) {
				if (isPlayer && !getRuntimeFlag(1024)) {
					simData.setMotiveAdjust(3, 655360);
				}

				arg1.basinStart();
				simFeedback(4, 1500, -1, false, false);
			} else {
				AppEngine.ASSERT(false, "what are we washing at?!");
			}
		}
			break;
		case 19:
			if (isPlayer) {
				simData.setMotiveAdjust(2, 3276800);
			}

			// Action 121 uses look 28 and every other action 29, which includes 122, the alternate
			// beginSimAction picks.
			simFeedback((action == 121) ? 28 : 29, 2000, -1, false, false);
			break;
		case 20:
		case 21:
			performPhaseSleep(phase);
			performedFeedback = true;
			break;
		case 22:
			arg1.turnOn();
			endSimPhase();
			performedFeedback = true;
			break;
		case 23:
			// Lighting succeeds only when SimData allows startXmasLighting, and otherwise fails
			// with message 995.
			if (simData.startXmasLighting()) {
				arg1.turnOn();
				endSimPhase();
				performedFeedback = true;
				engine.getSimWorld().glowLightForXmas();
			} else {
				failSimPhase(false);
			}
			break;
		case 24:
			arg1.turnOff();
			endSimPhase();
			performedFeedback = true;
			engine.getSimWorld().switchOffLightForXmas();
			break;
		case 25: {
			if (isPlayer) {
				simData.dreamCompleteEvent(43);
			}

			// The current action is replaced: action 146 on a random type 9 object if one exists,
			// otherwise action 108 on the current target.
			final MapObject object = scene.findRandomObjectByParentType(9);
			if (object != null) {
				beginSimAction(146, object, 0, 0);
			} else {
				beginSimAction(108, arg1, 0, 0);
			}

			performedFeedback = true;
		}
			break;
		case 26: {
			// A found object becomes the target for the rest of the action. Failing shows 322 for
			// action 148 and 308 otherwise.
			final MapObject needObject = scene.findRandomNeedObject(128);

			if (needObject != null) {
				m_simActionArg1 = needObject;
				endSimPhase();
			} else {
				failSimPhase(false);
			}
		}
			break;
		case 27:
			if (isPlayer) {
				simData.setMotiveAdjust(5, 196608);
			}
			simFeedback(58, 10000, -1, false, false);
			break;
		case 28:
			if (isPlayer) {
				// The player is hidden with the curtain. An NPC is destroyed through state 9, and
				// if it was one of only two sims and the player is not welcome, the player is
				// kicked out.
				simStateTransition(8);
				scene.startCurtainIn();
				break;
			}
			// An NPC leaving the player alone in the house
			if ((scene.getSimObjects().length == 2) && !simData.isWelcome()) {
				scene.kickPlayer(774, simData.getSimName(getId()));
			}
			simStateTransition(9);
			break;
		case 29:
			scene.finishCallAction(action, arg2);
			endSimPhase();
			break;
		case 30: {
			AppEngine.ASSERT(isPlayer, "NPC looking for work!");

			final int career = simData.getJobSearchCareerFromObject(arg1);
			scene.showJobOffer(career, simData.getJobSearchLevel(career), true);

			endSimPhase();
		}
			break;
		case 31:
			scene.kickPlayer(773, 772);
			endSimPhase();
			break;
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
			// Phases 32 to 40 each request a posture.
			performPhasePosture(phase);
			break;
		case 41:
			if (isPlayer) {
				// Phases 41 to 43 are checks for the player only, and NPCs simply pass them.
				performPhaseCheckMoney();
			} else {
				endSimPhase();
			}
			break;
		case 42:
			if (isPlayer) {
				performPhaseCheckLock();
			} else {
				endSimPhase();
			}
			break;
		case 43:
			if (isPlayer) {
				performPhaseCheckHappy();
			} else {
				endSimPhase();
			}
			break;
		case 44:
			scene.openShop(arg1);
			endSimPhase();
			break;
		case 45:
			scene.buyFurniture();
			endSimPhase();
			break;
		case 46:
			scene.upgradeHouse();
			endSimPhase();
			break;
		case 47:
			performPhasePlant();
			break;
		case 48:
			performPhaseTend();
			break;
		case 49:
			arg1.plantHarvest();
			endSimPhase();
			break;
		case 50:
			arg1.plantUproot();
			endSimPhase();
			break;
		case 51: {
			AppEngine.ASSERT(arg1.getParentType() == 7, "drinking at non-coffee machine");
			// The 60000 ms countdown is an upper limit, because simUpdateFeedback ends phase 51
			// early once the machine is ready.
			arg1.coffeeMachineActivate();
			simFeedback(0, 60 * 1000, -1, false, false);
		}
			performedFeedback = true;
			break;
		case 52:
			if (isPlayer) {
				simData.setMotiveAdjust(2, -327680);
				simData.setMotiveAdjust(1, 655360);
			}
			simFeedback(4, 2000, -1, false, false);
			break;
		case 53: {
			// The target changes from the computer to its chair, and phase 33 runs at once.
			// m_simPhase becomes 33 while the phase index still points at this phase, so the next
			// endSimPhase moves on from here.
			final MapObject chair = arg1.computerGetChair();
			m_simActionArg1 = chair;

			setFacingObject(chair);
			beginSimPhase(33);
			break;
		}
		case 54: {
			if (isPlayer) {
				simData.setMotiveAdjust(5, 393216);
			}

			// Get the computer, turn it on
			final MapObject computer = m_simActionArg1.computerChairGetComputer();
			// The target changes back from the chair to its computer, which phase 54's cleanup
			// turns off.
			m_simActionArg1 = computer;
			m_simActionArg1.turnOn();

			simFeedback(60, 15 * 1000, -1, false, false);
			break;
		}
		case 55: {
			arg1.turnOn();
			endSimPhase();
			performedFeedback = true;
			break;
		}
		case 56: {
			arg1.turnOff();
			endSimPhase();
			performedFeedback = true;
			break;
		}
		}

		// Let other sims know the player used something
		if (isPlayer && performedFeedback) {
			// Only the player's feedback phases whose action has flag 0x100000 advertise event 22
			// with the current target.
			if ((simData.getActionFlags(action) & 0x100000) != 0x0) {
				scene.advertiseEvent(22, this, m_simActionArg1);
			}
		}

		// If we've been interrupted meanwhile, fail
		if (getRuntimeFlag(2)) {
			// Flag 2 set by interrupt during this phase's setup fails the phase right after it
			// starts.
			failSimPhase(true);
		}
	}

	/**
	 * Sets up the generic feedback for phases 5 to 7: a talking floater and voice, a response
	 * floater from arg2, and a duration. It also applies the player's motive adjustments for a few
	 * actions, which endSimPhase resets.
	 */
	private void performPhaseFeedback(final int action, final int phase) {
		final SimData simData = getSimData();

		if (action == 154) {
			// No need to knock if the door is already open
			final MapObject door = m_scene.findRandomObjectByParentType(10);
			// The knock (action 154) is skipped when the door already has flag 64.
			if ((door != null) && door.getRuntimeFlag(64)) {
				endSimPhase();
				return;
			}
		}

		// -1 lets the feedback state entry use the action's world argument from SimData.
		final int subAppearance = -1;
		int floaterAnimNumber = -1;

		// Talking: show the speech floater and play a voice
		if (phase == 5) {
			// The speech floater is 670 when facing 0 or 3, and 671 otherwise. The voice sound
			// comes from engine.rand(4, 6) when sim attribute 0 is 1, and from engine.rand(7, 9)
			// otherwise.
			floaterAnimNumber = ((getFacingDir() != 3) && (getFacingDir() != 0)) ? 671 : 670;

			int rangeL, rangeH;
			if (simData.getSimAttribute(getId(), 0) == 1) {
				rangeL = 4;
				rangeH = 6;
			} else {
				rangeL = 7;
				rangeH = 9;
			}

			AppEngine engine = AppEngine.getCanvas();
			engine.getSoundManager().playSound(engine.rand(rangeL, rangeH));
		}

		boolean animateFloater = false;
		// A non-zero arg2 holds response flags from respondToAction. Except for actions 138, 139
		// and 113, it replaces the floater with an animated one.
		if ((action != 138) && (action != 139) && (action != 113) && (m_simActionArg2 != 0)) {
			floaterAnimNumber = SimData.responseToFeedbackAnim(m_simActionArg2);
			animateFloater = true;
		}

		int feedbackTime = (phase == 7) ? -1 : 2000;

		if (action == 17) {
			feedbackTime = 5000;
		}

		simFeedback(subAppearance, feedbackTime, floaterAnimNumber, animateFloater, false);

		// Motive adjustments for the player
		if (getId() == 0) {
			if (action == 150) {
				simData.setMotiveAdjust(3, -1310720);
			} else if ((action == 15) || (action == 16)) {
				simData.setMotiveAdjust(5, 196608);
			} else if (action == 17) {
				simData.setMotiveAdjust(5, 196608);
			}
		}
	}

	/**
	 * Lies the sim down until the wake-up time from SimData, passed as an absolute game time. For
	 * example, at time 1000 with wake time 1500, phase 20 caps the wait at 1120, while phase 21
	 * waits until 1500.
	 */
	private void performPhaseSleep(int phase) {
		final SimData simData = getSimData();
		final int timeCurrent = simData.getGameTimeAbs();
		int timeWait = simData.getWakeupTime(getId());

		// Cap the time for phase 20
		if (phase == 20) {
			timeWait = Math.min(timeWait, timeCurrent + 120);
		}

		final int fastforwardTime = timeWait - timeCurrent;

		if (getId() == 0) {
			// Fast-forward and the motive 1 adjustment stay on for the player until phase 20 or 21
			// ends in endSimPhase.
			simData.setFastforward(true);
			simData.setMotiveAdjust(1, 65536);
		}

		// The secondary anim and the effect are replaced while sleeping. endSimPhase clears the
		// effect and calls recheckBuffEffects to restore buff 9's visuals.
		stopSecondaryAnim();

		// Show the sleeping effect
		setEffectAnimId((getFacingDir() == 0) ? 37 : 36);

		// Wait till wake up time
		simFeedback(15, (timeCurrent + fastforwardTime), -1, false, true);
	}

	private void performPhasePosture(int phase) {
		// Auto-sit picks the posture from the type of seat
		if (phase == 33) {
			AppEngine.ASSERT(m_simActionArg1 != null, "can't auto-sit without a chair");

			// Auto-sit (33) sits on a type 6 object as posture 2. Any other seat first turns the
			// sim around and uses posture 1.
			if (m_simActionArg1.getParentType() == 6) {
				phase = 35;
			} else {
				setFacingDir((getFacingDir() + 2) & 3);
				phase = 34;
			}
		}

		// Select the target posture from the phase number
		final int targetPosture = (phase == 32) ? 0
				: (phase == 34) ? 1
				: (phase == 35) ? 2
				: (phase == 36) ? 3
				: (phase == 39) ? 6
				: (phase == 37) ? 4
				: (phase == 38) ? 5 : 7;

		// Phases map to postures: 32 to 0, 34 to 1, 35 to 2, 36 to 3, 37 to 4, 38 to 5, 39 to 6,
		// and anything else to 7. A posture already held ends the phase at once.
		if (m_posture == targetPosture) {
			endSimPhase();
		} else {
			m_targetPosture = targetPosture;
			simStateTransition(2);
		}
	}

	private void performPhaseCheckMoney() {
		// Check if enough money is available for the action
		final SimData simData = getSimData();
		// The action's cost is paid and shown as a money effect. Too little money fails with
		// message 306.
		int moneyCost = simData.getCostForAction(m_simAction);

		if (simData.getMoney() >= moneyCost) {
			simData.adjustMoney(-moneyCost);

			m_scene.createEffectMoney(getPosX(), getPosZ(), moneyCost);
			endSimPhase();
		} else {
			failSimPhase(false);
		}
	}

	private void performPhaseCheckLock() {
		final SimData simData = getSimData();
		boolean failAction = true;

		// Passes when another sim is present or the player's career is 4, and otherwise only when
		// the player is welcome. A failure shows message 330.
		if (m_scene.getSimObjects().length > 1) {
			failAction = false;
		} else {
			if (simData.getSimCareer(0) == 4) {
				failAction = false;
			} else {
				failAction = !(simData.isWelcome());
			}
		}

		if (failAction) {
			failSimPhase(false);
		} else {
			endSimPhase();
		}
	}

	private void performPhaseCheckHappy() {
		final SimData simData = getSimData();
		// With neither buff 12 nor buff 11 active the action goes on. Otherwise it is replaced by
		// action 7 or 14, chosen with equal odds, on the same target.
		if ((simData.buffGetActiveSlot(12) == -1) && (simData.buffGetActiveSlot(11) == -1)) {
			endSimPhase();
		} else {
			int action = 7;
			if (m_engine.randPercent() < 50)
				action = 14;
			beginSimAction(action, m_simActionArg1);
		}
	}

	private void performPhasePlant() {
		final SimData simData = getSimData();
		// arg2 holds the seed type. One seed must be in the inventory and one is used up, and
		// failing shows message 292.
		final int seedType = m_simActionArg2;

		// Take a seed away and give it to the plant
		if (simData.getInventoryCount(seedType) > 0) {
			simData.adjustInventory(seedType, -1);

			m_simActionArg1.plantSeed(seedType);
			endSimPhase();
		} else {
			failSimPhase(false);
		}
	}

	private void performPhaseTend() {
		final SimData simData = getSimData();

		// Needs both items in the inventory, uses up one of the second
		if (simData.getInventoryCount(7) > 0 && simData.getInventoryCount(8) > 0) {
			simData.adjustInventory(8, -1);

			m_simActionArg1.plantGrow();
			endSimPhase();
		} else {
			failSimPhase(false);
		}
	}

	public final void endSimPhase() {
		endSimPhase(false);
	}

	/**
	 * Runs the cleanup for the phase that is ending, whether it succeeded or not. Only when failed
	 * is false does it advance to the next phase, or to endSimAction after the last one.
	 */
	private final void endSimPhase(final boolean failed) {
		final SimData simData = getSimData();
		final int houseId = getSimWorld().getHouseId();

		// The count is read before the cleanup, so it belongs to the action that owns this phase.
		final int simPhasesCount = simData.getActionPhaseCount(m_simAction);
		final boolean isPlayer = getId() == 0;
		final MapObject tgtObj = m_simActionArg1;

		// Do post-action effects for certain phases
		switch (m_simPhase) {
		case 5:
		case 6:
		case 7:
			// Clear feedback state
			endFeedback();

			// These resets pair with the motive adjustments made in performPhaseFeedback and
			// beginSimPhase.
			if (isPlayer) {
				if (m_simAction == 150) {
					simData.setMotiveAdjust(3, 0);
				} else if ((m_simAction == 15) || (m_simAction == 16) || (m_simAction == 17)) {
					simData.setMotiveAdjust(5, 0);
				}
			}
			break;
		case 12:
			AppEngine.ASSERT(tgtObj.getParentType() == 19, "cooking at non-stove!");
			tgtObj.stoveEnd();
			break;
		case 13:
			setZSortOffset(0);
			break;
		case 16:
			setZSortOffset(0);
			break;
		case 17:
			if (isPlayer) {
				simData.setMotiveAdjust(0, 0);
			}

			if (tgtObj != null) {
				if (tgtObj.getParentType() == 13) {
					tgtObj.fridgeClose();
				}
			}
			break;
		case 18:
			if (isPlayer) {
				simData.setMotiveAdjust(3, 0);
			}

			if (tgtObj != null) {
				final int objFam = tgtObj.getParentType();
				if (objFam == 17) {
					tgtObj.showerEnd();

					if (isPlayer && (houseId != 0)) {
						simData.dreamCompleteEvent(46);
						simData.setHouseCurRelStateFlags(houseId, 8);
					}
				} else if (objFam == 2) {
					tgtObj.basinEnd();
				} else if (objFam == 3) {
					tgtObj.bathToEmpty();
					tgtObj.releasePostRenderTarget(this);
				}
			}
			break;
		case 19:
			if (isPlayer) {
				simData.setMotiveAdjust(2, 0);
				if (houseId != 0) {
					simData.dreamCompleteEvent(47);
					simData.setHouseCurRelStateFlags(houseId, 4);
				}
			}
			break;
		case 20:
		case 21:
			if (isPlayer) {
				simData.setMotiveAdjust(1, 0);
				simData.setFastforward(false);

				if ((m_simPhase == 21) && (houseId != 0)) {
					simData.dreamCompleteEvent(45);
					// The bed supplies the house relationship flags set after a full night's sleep
					// (phase 21) in a house with non-zero id.
					simData.setHouseCurRelStateFlags(houseId, tgtObj.bedGetRelStateFlags());
				}
			}
			// Clear the sleeping effect
			setEffectAnimId(-1);
			// Restores buff 9's effect and secondary anim, which sleeping removed.
			recheckBuffEffects();
			break;
		case 27:
			if (isPlayer) {
				simData.setMotiveAdjust(5, 0);
			}
			break;
		case 51:
			if (tgtObj != null) {
				tgtObj.coffeeMachineDeactivate();
			}
			break;
		case 52:
			if (isPlayer) {
				simData.setMotiveAdjust(2, 0);
				simData.setMotiveAdjust(1, 0);
			}
			break;
		case 54: {
			if (isPlayer) {
				simData.setMotiveAdjust(5, 0);
			}
			// Phase 54 replaced the target with the computer, so this turns the computer off.
			tgtObj.turnOff();
			break;
		}
		}

		// If we aren't preempting, go to the next phase
		if (!failed) {
			// For example, with 3 phases, index 2 is the last, so endSimAction runs.
			if (m_simActionPhaseIndex < (simPhasesCount - 1)) {
				m_simActionPhaseIndex++;
				beginSimPhase(simData.getActionPhase(m_simAction, m_simActionPhaseIndex));
			} else {
				endSimAction();
			}
		}
	}

	public final void interrupt() {
		DEBUG_SIM("interrupt");

		// Interrupt the other sim of a conversation too
		final int flags = getSimData().getActionFlags(m_simAction);
		// An interrupted conversation action interrupts the partner too, unless the action has
		// flag 0x80000.
		if (((flags & 1) != 0) //
				&& ((flags & 0x80000) == 0) //
				&& (getSimActionArg1Sim() != null)) {
			getSimActionArg1Sim().interrupt();
		}

		// Interrupt this object action
		setRuntimeFlag(2);
		// Flag 2 is set before failing so that a phase started during the failure handling also
		// fails.
		failSimPhase(true);
	}

	private final void failSimPhase(final boolean silent) {
		// Flag 4 marks the action as failed, and endSimAction reads it to skip success effects and
		// partner responses.
		setRuntimeFlag(4);

		// What is the fail message
		int failureString = -1;
		// Message 280 is the default description for every phase except recipe phase 12.
		int failureDesc = 280;

		// There are three outcomes. Listed phases abort at once after running their cleanup.
		// Phases 18 to 21 and 54 advance as if they had finished, while flag 4 still marks failure
		// for endSimAction. Phases with a message end the action below, and any other phase only
		// has flag 4 set.
		switch (m_simPhase) {
		case 1:
			failureString = 285;
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 17:
		case 22:
		case 24:
		case 25:
		case 27:
		case 30:
		case 51:
		case 52:
			// End action immediately
			endSimPhase(true);
			// This group aborts the whole action and shows no message.
			endSimAction();
			break;
		case 12:
			failureString = 786;
			failureDesc = getSimWorld().getRecipeDesc(m_simActionArg2);
			break;
		case 13:
			failureString = 343;
			break;
		case 14:
			failureString = 290;
			break;
		case 15:
			failureString = 288;
			break;
		case 16:
			failureString = 994;
			break;
		case 18:
		case 19:
		case 20:
		case 21:
		case 54:
			// The phase cleanup still runs, such as ending the shower or the player's
			// fast-forward.
			endSimPhase();
			break;
		case 23:
			failureString = 995;
			break;
		case 26:
			if (m_simAction == 148) {
				failureString = 322;
			} else {
				failureString = 308;
			}
			break;
		case 41:
			failureString = 306;
			break;
		case 42:
			failureString = 330;
			break;
		case 47:
			failureString = 292;
			break;
		case 48:
			failureString = 295;
			break;
		}

		// Print failure message?
		if (failureString != -1) {
			// Only the player sees the message, and only when the failure is not silent.
			// Interrupts and occupied-flag stops are silent.
			if (!silent && (getId() == 0)) {
				m_scene.showMessageBox(failureString, failureDesc);
			}

			endSimAction();
		}
	}

	/**
	 * Idle-time autonomy. Leave requests come first, then chatting, then one of the main needs,
	 * each taken only when a matching object or sim is found.
	 */
	private final void checkNeeds() {
		final AppEngine engine = m_engine;
		final int needFlags = m_needFlags;

		// Bits 0x1 and 0x100 (256) start action 165 toward a type 4 object, which hides the sim
		// for good. Bit 256 comes from respondToAction and from a visitor's long wait.
		if ((needFlags & 0x101) != 0x0) {
			beginSimAction(165, m_scene.findRandomObjectByType(4));
			return;
		}

		// Don't handle needs while the context menu is up for this or another SIM
		if ((m_scene.getContextMenuObject() == this) //
				|| ((getType() == 0) && (m_scene.getContextMenuObject() != null))) {
			return;
		}

		// Is there any need to take a conversation?
		if ((m_lastConversationTimer == -1) && ((m_needFlags & 0x20) != 0)
				&& ((getId() != 0) || (engine.getAutonomityEnabled() && m_scene.isPlayerInactive()))
				&& ((getId() == 0) || ((m_needFlags & 4) == 0)) && checkNeedChat()) {
			// Chatting happens only after the 20000 ms cooldown, with need bit 0x20 set. NPCs chat
			// when bit 4 is clear, and the player only with autonomy on and while inactive.
			return;
		}

		// If any of our main needs are set, try to clear them
		if ((needFlags & 0x5e) != 0x0) {
			// The starting need is random unless bit 4 is set, in which case it goes first.
			int needIndex = engine.rand(0, m_needAffCodes.length - 1);

			// This need goes first
			if ((needFlags & 4) != 0x0) {
				needIndex = AppEngine.indexOf(4, m_needAffCodes);
			}

			// Try each need once, starting with needIndex
			for (int i = 0; i < m_needAffCodes.length; i++) {
				// The index wraps, so starting at 3 tries the codes at 3, 4, 0, 1 and 2, each
				// once.
				final int needAff = m_needAffCodes[needIndex];

				if ((needFlags & needAff) != 0x0) {
					// Do we have anything to use?
					final MapObject obj = m_scene.findRandomNeedObject(needAff);
					if (obj != null) {
						final SimWorld world = getSimWorld();
						final int objType = obj.getType();

						// Use the object's first action
						beginSimAction(world.getObjectActions(objType)[0], obj);

						// Remove the need immediately so that other SIMs don't get this one
						final int autonomyNeeds = world.getObjectNeed(objType);
						// The object's first action is started, and every need bit the object
						// serves is cleared at once.
						m_needFlags &= ~autonomyNeeds;

						return;
					}
				}

				// Moves on to the next need code, wrapping back to the start.
				needIndex = (needIndex + 1) % m_needAffCodes.length;
			}
		}
	}

	/**
	 * Picks a chat partner and starts a chat action. The current partner is preferred, and
	 * visitors must knock first. Returns true when it handled the need, including while waiting at
	 * the door.
	 */
	private final boolean checkNeedChat() {
		final AppEngine engine = m_engine;
		final SimData simData = getSimData();
		MapObjectSim pickedSim = null;

		// Keep talking to the current partner if possible
		if (m_conversationSim != -1) {
			// The existing partner is kept only if it still passes checkNeedChatSim.
			pickedSim = m_scene.findSim(m_conversationSim);

			if (!checkNeedChatSim(pickedSim)) {
				pickedSim = null;
			}
		}

		// Visitors knock on the door first
		final int id = getId();
		if ((simData.getSimHome(id) == getSimWorld().getHouseId()) //
				|| simData.getSimCurRelStateFlags(id, 1)//
				|| ((id == 0) && !engine.getAutonomityEnabled())) {
			// Sims at home or with relationship flag 1, and the player without autonomy, need no
			// knock.
			m_needFlags &= ~0x200;
		} else {
			// Already knocked?
			if ((m_needFlags & 0x200) != 0) {
				if (id != 0) {
					// Give up after waiting too long
					if (m_simStateTime > 30000) {
						// After 30000 ms of waiting since the knock, setting 0x100 makes the next
						// checkNeeds leave through action 165.
						m_scene.DEBUG_EVENT("leaving...");
						m_needFlags |= 0x100;
					}
				} else {
					m_needFlags &= ~0x200;
				}

				return true;
			} else {
				MapObject door = m_scene.findRandomObjectByParentType(10);

				if (door != null) {
					// Knocks once with action 154, and 0x200 keeps later calls from knocking
					// again.
					beginSimAction(154, door);
					m_scene.DEBUG_EVENT("knocking on door");
					m_needFlags |= 0x200;

					return true;
				}
			}
		}

		// Pick the sim (if we didn't get one already)
		if (pickedSim == null) {
			final MapObjectSim[] sims = m_scene.getSimObjects();

			// Starts at a random sim and wraps around, testing every sim at most once.
			int count = sims.length;
			int index = engine.rand(0, count - 1);

			for (; count > 0; count--) {
				final MapObjectSim obj = sims[index];
				index = (index + 1) % sims.length;

				if (checkNeedChatSim(obj)) {
					pickedSim = obj;
					break;
				}
			}
		}

		// do we have one?
		if (pickedSim != null) {
			// Below 30 gives action 65, 30 to 69 gives 92, and anything else gives 78.
			int action = 78;
			final int socializeDice = engine.randPercent();
			if (socializeDice < 30) {
				action = 65;
			} else if (socializeDice < 70) {
				action = 92;
			}
			beginSimAction(action, pickedSim);

			return true;
		}

		return false;
	}

	private final boolean checkNeedChatSim(final MapObjectSim obj) {
		// Rejects the sim itself, null, a sim whose context menu is open, and the player while any
		// context menu is open.
		if ((obj == this) || (obj == null)) {
			return false;
		}

		// Blocking the context menu?
		final MapObject contextMenuObject = m_scene.getContextMenuObject();
		if (obj == contextMenuObject) {
			return false;
		} else if ((obj.getId() == 0) && (contextMenuObject != null)) {
			return false;
		}

		// Asleep?
		if (obj.isSleeping()) {
			return false;
		}

		// Engaged?
		else if ((obj.m_conversationSim != -1) && (obj.m_conversationSim != getId())) {
			return false;
		}

		else if (obj.getRuntimeFlag(8)) {
			// Flag 8 marks a sim busy answering an event.
			return false;
		}

		// Noisy, and we don't tolerate it?
		else if (obj.getRuntimeFlag(1024)) {
			// Noisy sims (flag 1024) are acceptable only to sims with trait 12.
			if (getSimData().hasSimGotTrait(getId(), 12) == -1) {
				return false;
			}
		}

		return true;
	}

	public final void clearNeedFlags() {
		m_needFlags = 0;
	}

	public final void setNeedFlag(final int flag) {
		m_needFlags |= flag;
	}

	/**
	 * Turns buffs into runtime flags that other code reads: 4096 slows walking, 2048 speeds it up,
	 * and 1024 marks the sim as noisy. Buff 9 also shows effect 44 and secondary anim 41 outside
	 * map mode. Other ids do nothing.
	 */
	public final void startBuff(final int buffId) {
		switch (buffId) {
		case 4:
		case 5:
		case 7:
			setRuntimeFlag(4096);
			break;
		case 6:
			setRuntimeFlag(2048);
			break;
		case 9:
			setRuntimeFlag(1024);

			if (!m_scene.isMapMode()) {
				setEffectAnimId(44);
				setSecondaryAnim(41, 20);
			}
			break;
		}
	}

	/**
	 * Reverses startBuff for the same ids.
	 */
	public final void endBuff(final int buffId) {
		switch (buffId) {
		case 4:
		case 5:
		case 7:
			unsetRuntimeFlag(4096);
			break;
		case 6:
			unsetRuntimeFlag(2048);
			break;
		case 9:
			unsetRuntimeFlag(1024);

			if (!m_scene.isMapMode()) {
				setEffectAnimId(-1);
				stopSecondaryAnim();
			}
			break;
		}
	}

	/**
	 * Buff 9 is reapplied from its flag alone, because the other buffs have no visuals to lose.
	 */
	private void recheckBuffEffects() {
		if (getRuntimeFlag(1024)) {
			startBuff(9);
		}
	}

	// =====Conversation management=====

	public final void setConversation(final MapObjectSim otherSim) {
		// Set up the new conversation on both sides
		m_conversationSim = otherSim.getId();
		// Links both sims to each other, cancels both cooldowns and sets need bit 0x20 on both, so
		// each side counts as in a conversation.
		m_lastConversationTimer = -1;
		setNeedFlag(0x20);

		otherSim.m_conversationSim = getId();
		otherSim.m_lastConversationTimer = -1;
		otherSim.setNeedFlag(0x20);
	}

	/**
	 * Unlinks both sides. Each cooldown restarts at 0, so neither sim starts a new chat for 20000
	 * ms.
	 */
	private final void clearConversation() {
		// Disconnect the conversation's partner
		final MapObjectSim convoSim = m_scene.findSim(m_conversationSim);
		// A partner that is no longer found is skipped, but this sim is still reset.
		if (convoSim != null) {
			convoSim.m_needFlags &= ~0x20;
			convoSim.m_conversationSim = -1;
			convoSim.m_conversationTimer = 0;
			convoSim.m_lastConversationTimer = 0;
		}

		// Disconnect this sim
		m_needFlags &= ~0x20;
		m_conversationSim = -1;
		m_conversationTimer = 0;
		m_lastConversationTimer = 0;
	}

	/**
	 * A car comes from the current career level's flag bit 1, inventory item 40 for type 0 sims,
	 * or sim flag 1.
	 */
	private final boolean hasCar() {
		final SimData simData = getSimData();

		// Car from the career level?
		int career = simData.getSimCareer(getId());
		if (career != -1) {
			boolean owns = (simData.getCareerLevelFlags(career, simData.getSimCareerLevel(getId())) & 1) != 0;
			if (owns) {
				return true;
			}
		}

		// From the inventory?
		if ((getType() == 0) && (simData.getInventoryCount(40) != 0)) {
			return true;
		}

		// From the sim's flags
		return simData.hasSimGotFlag(getId(), 1);
	}

	/**
	 * Puts the sim straight into bed, lying in posture 4 with no transition animation, and starts
	 * action 124, so isSleeping holds at once.
	 */
	public void gotoSleep(MapObject bedObj) {
		AppEngine.ASSERT(bedObj != null, "can't sleep on null");

		// Reserve bed
		AppEngine.ASSERT(setOccupied(bedObj), "couldn't get occupied flag for bed");

		// Move into the bed
		final int[] interestPoint = s_tempInt10;
		// The bed's lock is captured inside the assertion's argument, which Java evaluates before
		// the call. The interest point index then comes from that lock.
		bedObj.getInterestPoint(interestPoint, m_occupiedIndex);

		setPos(interestPoint[0], interestPoint[1]);
		setFacingObject(bedObj);
		// Facing the bed and then turning around leaves the sim facing away from it.
		setFacingDir((getFacingDir() + 2) % 4);

		// Setting the target posture as well stops any posture change from starting toward a
		// different posture.
		m_posture = 4;
		m_targetPosture = 4;
		m_postureObject = bedObj;
		bedObj.setPostRenderTarget(this);

		if (getId() == 0) {
			m_scene.snapCameraAndCursor(bedObj);
		}

		beginSimAction(124, bedObj);
	}

	/**
	 * Has an empty body, so the interrupt trace produces no output.
	 */
	private final void DEBUG_SIM(String message) {
	}
}
