package game;

import generic.AnimPlayer;
import generic.AnimationManager;
import generic.MathExt;
import generic.TileMap;

import javax.microedition.lcdui.Graphics;

public final class SceneGame extends Scene implements Runnable {
    /**
     * This is a shared scratch buffer. Each getHotSpot call overwrites it, so read it before the
     * next call.
     */
    private int[] m_tempInt10 = new int[10];
    public static int m_state;

    private int m_hudBottomHeight;
    private int m_viewportX;
    private int m_viewportY;
    private int m_viewportWidth;
    private int m_viewportHeight;
    private int m_postMessageBox; // Type of post-message
    private int m_curtainState;
    private int m_curtainPlayerAction; // Player action at curtain pop in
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
    private boolean m_cameraAtDest;
    private MapObjectSim m_playerSim;
    private boolean m_contextMenuActive;
    private boolean m_pauseMenuActive;
    private boolean m_quickLinksActive;
    private int m_buyModeState;
    private SimData m_simData;
    private SimWorld m_simWorld;
    private int m_displayedMoodLevel;
    private int m_timeHit;
    private int m_eventState;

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
}
