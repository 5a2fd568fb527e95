package game;
import com.ea.sdk.SDKString;

import generic.AnimPlayer;
import generic.AnimationManager;
import generic.ResourceManager;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SceneGame extends Scene implements Runnable {
    public static int m_state;
    private int m_stateTime;
    private int m_hudBottomHeight;
    private int m_viewportX;
    private short m_maxContextMenuItems;
    private int[] m_palSources = new int[32];
    private int[] m_palPatches = new int[32];
    private AnimPlayer m_buffRisingAnimPlayer;
    private AnimPlayer m_buffDroppingAnimPlayer;
    private short m_tickerString1;
    private MapObject m_cursorObject;
    private boolean m_cameraAtDest;
    private boolean m_contextMenuOnSubMenu;
    private short m_contextMenuBackCursor;
    private short[] m_contextMenuItems;
    private short[] m_contextMenuActions;
    private int m_jobOfferCareer;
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

}
