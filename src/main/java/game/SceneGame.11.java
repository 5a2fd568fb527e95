package game;

import generic.AnimPlayer;
import generic.AnimationManager;
import generic.MathExt;

import javax.microedition.lcdui.Graphics;

public final class SceneGame extends Scene implements Runnable {

    public static int m_state;
    private int m_stateTime;

    private boolean m_tutorialMessageActive;

    // transition camera pos
    private MapObject m_cursorObject;
    private int m_cursorPosX;
    private int m_cursorPosZ;
    private int m_cursorDestX;
    private int m_cursorDestZ;
    private boolean m_cameraAtDest;

    // player sim
    private MapObjectSim m_playerSim;

    // pause menu
    private boolean m_pauseMenuActive;

    // data
    private SimData m_simData;

    // world / city layout
    private SimWorld m_simWorld;

    // event parameters
    private int m_timeHit;
    private int m_eventId;
    private int m_eventParam;
    private int m_eventTimer;

    /*
     * minigames
     */
    private int m_miniGameState;
    private MapObject m_miniGameTargetObject; // the object involved
    private int m_miniGameType; // cooking, fishing, etc.
    private int m_miniGameSkill; // skill increased in mini-game
    private int m_minigameTop;
    private int m_minigameBottom;
    // generic mini-game anim pool
    private AnimPlayer[] m_miniGameAnimPool;
    private int[][] m_miniGameAnimPoolPos;
    // utility
    private int m_miniGameTimer;
    private int m_miniGameTimerMax;

    private int m_fishingFishType;
    public static int          SKIER_SPEED   = 0;  // Skier Speed
    public static boolean      PRESS_OK      = false; // Start Button Press
    public static boolean      START_COUNTDOWN = false; // Countdown
    public static boolean      START_GAME = false; // game started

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
        yMod -= pos[1] << 16 + 1;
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
}
