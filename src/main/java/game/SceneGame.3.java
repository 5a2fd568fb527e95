package game;
import com.ea.sdk.SDKString;

import generic.AnimPlayer;
import generic.AnimationManager;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SceneGame extends Scene implements Runnable {
    private int[] m_tempInt10 = new int[10];
    public static int m_state;                // Scene state
    private int m_stateTime;
    private int m_afterFadeState;
    private int m_nextScene;              // After fade in/out
    private int m_nextSceneState;
    private byte m_mapMode;
    private boolean m_suppressMenus;
    private int m_viewportX;
    private int m_viewportY;
    private int m_viewportWidth;
    private int m_loadingState;
    private byte m_loadSimCount;
    private boolean m_tutorialMessageActive;
    public static boolean isWinterToShow = false;
    private int m_normalTimeStep;
    private AnimPlayer m_timeAnimPlayer;
    private AnimPlayer m_buffRisingAnimPlayer;
    private AnimPlayer m_buffDroppingAnimPlayer;
    private int m_displayedMoney;
    private short m_tickerString1;
    private MapObjectSim m_playerSim;
    private boolean m_contextMenuActive;
    private boolean m_pauseMenuActive;
    private int m_pauseMenuState;
    private boolean m_shortcutMenuActive;
    private boolean m_quickLinksActive;
    private int m_buyModeState;
    private int m_infoScreenState;
    private int m_jobOfferCareer;
    private int m_payIncome;
    private boolean m_quitJobConfirmed;
    private boolean m_showBonusUnlocked;
    private boolean m_showNewDream;
    private AnimPlayer[] m_dreamAnimPlayers;
    private int m_showGetItem;
    private int m_showGetItemTitle;
    private int m_showGetItemMessage;
    private short[] m_ambientSounds;
    private int m_ambientSoundRate;
    private int m_actionQueueSize;
    private int[] m_actionQueueActions;
    private MapObject[] m_actionQueueArg1s;
    private SimData m_simData;
    private SimWorld m_simWorld;
    private AnimPlayer m_playerGemAnimPlayer;
    private int m_questState;
    private boolean m_showFetchQuestEnd;
    private int m_eventState;
    private int m_shoppingState;
    private int m_shoppingTradeAmount;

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
}
