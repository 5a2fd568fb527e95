package game;

import generic.AnimPlayer;
import generic.AnimationManager;
import generic.MathExt;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * Scene running the fishing, skiing, repairing and cleaning minigames. Names ending in F hold
 * 16.16 fixed-point values (65536 = 1.0).
 */
public final class SceneGame extends Scene implements Runnable {
    private int m_viewportX;

    private int m_viewportWidth;

    private boolean m_keyLeft;
    private boolean m_keyRight;
    private boolean m_keyDown;
    private boolean m_keyUp;

    private SimData m_simData;


    private int m_miniGameState;
    private int m_miniGameSkill;              // currently-played skill ID
    private int m_minigameTop;
    private int m_minigameBottom;
    private AnimPlayer[] m_miniGameAnimPool;    // pool of auxiliary anim players (for particles etc)
    private int[][] m_miniGameAnimPoolPos;
    private int m_miniGameTimer;
    private int m_miniGameTimerMax;


    private int m_fishingCursorPosF;
    private int m_fishingFishPosF;
    private int m_fishingFishPosFromF;
    private int m_fishingFishPosToF;
    private int m_fishingLevelF;
    private AnimPlayer m_fishingAnimPlayer;
    private AnimPlayer m_fishingHighlightAnimPlayer;
    private int m_fishingFishSpeed;
    private int m_fishingMinFishMove;

    /**
     * Skiing state lives in mutable statics shared by every instance.
     */
    public static int SKIER_SPEED = 0;
    public static boolean MINIGAME_STARTED = false;
    public static boolean PRESS_OK = false;
    public static boolean START_COUNTDOWN = false;
    
    public static boolean START_GAME = false;
    
    public static int SKEER_BEHAVIOUR = 1;
    public static int CAMERA_PANNING_FACTOR = 0;
    public static int SKIER_CONDITION = 1;

    private AnimPlayer m_repairingAnimPlayer;
    private static final byte[] REPAIR_WIRE_DX = new byte[] {2, 2, 2, 0, 0, 2, 2, 1};
    private static final byte[] REPAIR_WIRE_DY = new byte[] {0, 1, -1, -2, 2, -1, 1, 0};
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


    private void updateMiniGameFishing(int dt) {
        MapObjectSim player = getPlayerSim();
        // States 7 and 8 wait for the player's animation. State 7 then moves to play; state 8
        // moves to success (2) or failure (3).
        if (m_miniGameState == 7) {
            if (!player.isAnimating()) {
                stateTransitionMiniGame(1);
            }
            return;
        } else if (m_miniGameState == 8) {
            if (!player.isAnimating()) {
                stateTransitionMiniGame(fishingSuccess() ? 2 : 3);
            }
            return;
        }

        int dCursor = 0;
        if (m_keyLeft) {
            dCursor -= dt;
        }
        if (m_keyRight) {
            dCursor += dt;
        }
        if (dCursor != 0) {
            // The cursor moves 131 per dt unit, clamped to 0..131072 (0..2.0). Crossing the whole
            // track takes about 1000 dt units.
            m_fishingCursorPosF = Math.max(Math.min(m_fishingCursorPosF + (dCursor * 131), 131072), 0);
        }
        m_fishingAnimPlayer.updateAnim(dt);
        m_fishingHighlightAnimPlayer.updateAnim(dt);

        // At 65536 only the success animation is left to run, and state 8 follows when it ends.
        if (m_fishingLevelF >= 65536) {
            if (!m_fishingAnimPlayer.isAnimating()) {
                stateTransitionMiniGame(8);
                return;
            }
        } else {
            // The level changes per update, not per dt: +196 inside the zone, -262 outside. From
            // 0, about 335 updates in the zone reach the cap.
            int dFishing = fishInZone() ? 196 : -262;
            m_fishingLevelF += dFishing;
            // Falling to -16384 (-0.25) fails the game.
            if (m_fishingLevelF <= -16384) {
                m_engine.vibrate();
                stateTransitionMiniGame(8);
                return;
            } else if (m_fishingLevelF >= 65536) {
                // The level is capped at 65535 here, so fishingSuccess() (== 65536) can only
                // become true through the confirm key or the debug cheat.
                m_fishingLevelF = 65535;
            }

            int anim = 626;
            if (m_fishingLevelF > 32768) {
                anim = 627;
            }
            m_fishingAnimPlayer.startAnim(anim, 4);
        }

        // The fish only moves while the level is in the playable range, so it freezes during the
        // success animation.
        if (m_fishingLevelF > -16384 && m_fishingLevelF < 65536) {
            boolean fishDir = m_fishingFishPosToF < m_fishingFishPosFromF;
            int dirSign = fishDir ? -1 : 1;
            m_fishingFishPosF += ((dt * dirSign) * m_fishingFishSpeed);
            // Overshooting the destination clamps to it and picks a new one.
            if (fishDir && m_fishingFishPosF < m_fishingFishPosToF || !fishDir && m_fishingFishPosF > m_fishingFishPosToF) {
                m_fishingFishPosF = m_fishingFishPosToF;
                fishPickNewDest();
            }
        }

        int subAppearance = 24;
        if (m_fishingLevelF > 32768) {
            subAppearance = 25;
        }
        player.setRuntimeFlag(128);
        player.setSubAppearance(subAppearance);
    }

    private void updateMiniGameSkiing(int dt) {

        getPlayerSim();

        if (m_miniGameState == 10) {
            stateTransitionMiniGame(1);
            return;
        }
        // On finishing, the state moves to 11 and the minigame is initialised again.
        if(skiiingMiniGameFinished()){
            stateTransitionMiniGame(11);
            initMiniGameSkiing();
            return;
        }
    }

    private boolean fishingSuccess() {
        return m_fishingLevelF == 65536;
    }

    private boolean fishInZone() {
        // 26214 is 0.4 in 16.16, on a track of 0..2.0.
        return Math.abs(m_fishingCursorPosF - m_fishingFishPosF) < 26214;
    }

    private void fishPickNewDest() {
        int x = m_fishingFishPosF;
        final int maxMove = Math.max(x, 131072 - x);
        int move = m_engine.rand(m_fishingMinFishMove, maxMove);
        // A true dir moves left. move never exceeds max(x, 131072 - x), so at least one direction
        // stays inside 0..131072. E.g. x=100000, move=40000 exceeds the 31072 of room on the
        // right, so the fish goes left to 60000.
        boolean dir = x > 131072 - move ? true : x < move ? false : m_engine.randPercent() < 50;

        m_fishingFishPosFromF = x;
        m_fishingFishPosToF = x + (dir ? -move : move);
    }

    private void processKeysMiniGameFishing(int keyDown, int keyPressed) {
        // Movement keys are dropped once the level leaves the playable range.
        if (m_fishingLevelF > -16384 && m_fishingLevelF < 65536) {
            m_keyLeft = (keyDown & 0x8010) != 0;
            m_keyRight = (keyDown & 0x10040) != 0;
        } else {
            m_keyLeft = m_keyRight = false;
        }

        // Confirm is only accepted from 58982 (about 0.9) upwards. Outside the zone it ends the
        // game as a failure.
        if (checkKeys(keyDown, keyPressed, 4128, 0) && m_fishingLevelF >= 58982) {
            if (fishInZone()) {
                m_fishingCursorPosF = m_fishingFishPosF;
                m_fishingAnimPlayer.startAnim(625, 16);
                m_fishingLevelF = 65536;
            } else {
                m_engine.vibrate();
                stateTransitionMiniGame(8);
            }
        }
        if (m_engine.m_debugCheatMenuEnabled && checkKeys(keyDown, keyPressed, 1, 0)) {
            m_fishingCursorPosF = m_fishingFishPosF;
            m_fishingAnimPlayer.startAnim(625, 16);
            m_fishingLevelF = 65536;
        }
    }
    
    private void processKeysMiniGameSkiing(int keyDown, int keyPressed)
    {
        AppEngine m_engine = this.m_engine;

        if ((START_GAME == true) && (false == miniGameOverByAnyCondition())) {
            // SKIER_CONDITION stays within 0..2. Steering is only read after the run started and
            // while it is not over.
            if (checkKeys(keyDown, keyPressed, 32784, 0) && (SKIER_CONDITION != 0)) {
                --SKIER_CONDITION;
            }
            if (checkKeys(keyDown, keyPressed, 65600, 0) && (SKIER_CONDITION != 2)) {
                ++SKIER_CONDITION;
            }

            switch (SKIER_CONDITION) {
                case 0: 
                	//left
                	SKEER_BEHAVIOUR = 0;
            		// Panning changes by 3 on every key-processing call while the condition stays
            		// 0, not once per press.
            		CAMERA_PANNING_FACTOR -= 3;
                	break;
                case 1: 
                	//ortada
                	SKEER_BEHAVIOUR = 1;
                	
                	break;
                case 2: 
                	//sağda
                	SKEER_BEHAVIOUR = 2;
            		CAMERA_PANNING_FACTOR += 3;
                	break;
                default: 
                	break;
            }
        }

        if (checkKeys(keyDown, keyPressed, 4128, 0)) {
            PRESS_OK = true;
            // OK before the start begins the countdown. Once started, it snapshots the speed and
            // starts the run.
            if(MINIGAME_STARTED == true){
            	SKIER_SPEED = (int) getCurrentGameSpeed();
            	START_GAME = true;
            	
            }else{
            	START_COUNTDOWN = true;
            }
        }
    }

    private void loadRepairingMiniGameBoard(int id) {
        int len = 0;
        DataInputStream dis = new DataInputStream(m_engine.getResourceManager().loadBinaryFile(id));
        try {
            // File layout: for each of 4 wires, a length byte followed by that many direction
            // bytes (indices into REPAIR_WIRE_DX/DY), then 4 end bytes.
            byte[][] data = new byte[4][];
            for (int i = 0; i < data.length; i++) {
                final int wireLen = dis.readByte();
                len++;
                byte[] wire = new byte[wireLen];
                for (int j = 0; j < wireLen; j++) {
                    wire[j] = (byte) dis.readByte();
                    len++;
                }
                data[i] = wire;
            }

            m_repairWirePaths = data;

            if (m_repairWireEnds == null) {
                m_repairWireEnds = new byte[4];
            }
            for (int i = 0; i < m_repairWireEnds.length; i++) {
                m_repairWireEnds[i] = (byte) dis.readByte();
                len++;
            }
        } catch (IOException ex) {
            m_repairWirePaths = null;
            m_repairWireEnds = null;
        }
    }
    private void beginMiniGameRepairing() {
        final int boardId = m_engine.rand(0, 4);
        switch (boardId) {
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                loadRepairingMiniGameBoard(55);
                m_miniGameSkill = 3;
                int level = m_simData.getSkillLevel(3);
                final int skillFactor = (level >> 2) + 65536;

                m_repairingAnimPlayer = m_miniGameAnimPool[0];

                // Only 3 or 4 of the 4 loaded paths are used.
                final int numWires = m_simData.getSkillRank(3) < 3 ? 3 : 4;
                m_repairingNumWires = numWires;
                // skillFactor is 1.0 + level/4 in 16.16. Level 0 gives 10 sparks; level 65536
                // gives 10 * 81920 >> 16 = 12 (truncated).
                m_repairingNumSparks = (10 * skillFactor) >> 16;
                // The timer max equals the spark count, and m_miniGameTimer advances once per
                // spawned spark.
                m_miniGameTimerMax  =  m_repairingNumSparks;
                m_repairingClippersPosF = 65536;

                m_repairWireStartEndsPos = new short[numWires][5];   // x0,y0, x1,y1, clippers x
                // REPAIR_WIRE_DX[0] is 2, so a section of step 2 spans exactly one frame width of
                // anim 639. renderMiniGameRepairing derives the same length, and the two must
                // agree.
                final int repairWireLen = AnimationManager.getAnimFrameWidth(639, 0) / REPAIR_WIRE_DX[0];
                final int repairWireHeight = repairWireLen << 2;
                for (int iWire = 0; iWire < numWires; iWire++) {
                    final byte[] wire = m_repairWirePaths[iWire];
                    final short[] endpoints = m_repairWireStartEndsPos[iWire];
                    // Wire coordinates are board pixels. Wire 0 starts at (0, 0) and each later
                    // wire starts one row height lower.
                    int x = 0, y = iWire * repairWireHeight;
                    final int wireLen = wire.length;
                    endpoints[0] = (short) x;
                    endpoints[1] = (short) y;
                    for (int iSection = 0; iSection < wireLen; iSection++) {
                        final byte d = wire[iSection];
                        x += REPAIR_WIRE_DX[d] * repairWireLen;
                        y += REPAIR_WIRE_DY[d] * repairWireLen;
                        // endpoints[4] keeps x after the last section of direction 1 or 2, and
                        // stays 0 if the wire has none. Sparks turn vertical at this x.
                        if (d == 1 || d == 2) {
                            endpoints[4] = (short) x;
                        }
                    }
                    endpoints[2] = (short) x;
                    endpoints[3] = (short) y;
                }

                // A value of 1 makes the first spark appear on the first update.
                m_repairingSparkTimer = 1;
                m_repairingAnimPlayer.startAnim(633, 20);
                return;
        }
    }

    
    private void renderMiniGameRepairing(Graphics g) {
        int wireLen = AnimationManager.getAnimFrameWidth(639, 0) / REPAIR_WIRE_DX[0];
        int wireHeight = wireLen << 2;

        final int numWires = m_repairingNumWires;
        final int boardHeight = wireHeight * numWires;
        // The board is centred vertically. Rows are drawn from one row height below boardTop, and
        // sparks use rowTop as their origin, matching wire 0 at y=0 in the endpoint table.
        final int boardTop = ((m_minigameTop + m_minigameBottom) - boardHeight) >> 1;
        final int rowTop = boardTop + wireHeight;

        final int viewportCenterX = m_viewportX + (m_viewportWidth >> 1);
        final int boardLeft = viewportCenterX - (m_viewportWidth >> 2);

        int rowRight = boardLeft + wireLen * 11;

        renderTiledArea(g, m_viewportX + 10, m_minigameTop + 0, m_viewportWidth - 20, m_minigameBottom - m_minigameTop - 0, 632);
        for (int i = 0; i < numWires; i++) {
            int x = boardLeft;
            int y = rowTop + i * wireHeight;

            AnimationManager.drawAnimFrame(g, 636, 0, x, y);

            final byte[] wire = m_repairWirePaths[i];
            final int wireLen2 = wire.length;
            for (int j = 0; j < wireLen2; j++) {
                final int d = wire[j];
                AnimationManager.drawAnimFrame(g, 639, d, x, y);
                x += REPAIR_WIRE_DX[d] * wireLen;
                y += REPAIR_WIRE_DY[d] * wireLen;
            }
        }

        int rowCursorX = rowRight;
        // The clippers sit at the fraction pos/2.0 of the board height. E.g. 65536 gives 0.5, i.e.
        // boardTop + boardHeight/2.
        int rowCursorY = boardTop + MathExt.Fmul(boardHeight, MathExt.Fdiv(m_repairingClippersPosF, 131072));
        m_repairingAnimPlayer.drawAnim(g, rowCursorX, rowCursorY);
        miniGameRenderAnimPoolFixed(g, 1, boardLeft, rowTop);
    }

    private void processKeysMiniGameRepairing(int keyDown, int keyPressed) {
        processKeysCursorDirs(keyDown);
        // Firing is only accepted while the idle clippers animation loops, so the fire animation
        // must end before the next shot.
        if (m_repairingAnimPlayer.isLooping() && checkKeys(keyDown, keyPressed, 4128, 0)) {
            repairingFire();
        }
        if (m_engine.m_debugCheatMenuEnabled && checkKeys(keyDown, keyPressed, 1, 0)) {
            stateTransitionMiniGame(2);
        }
    }

    private void updateMiniGameRepairing(int dt) {
        switch (m_miniGameState) {
        case 1:
            {
                m_repairingAnimPlayer.updateAnim(dt);
                final int level = m_simData.getSkillLevel(3);
                // This skillFactor is level / 5, unlike the (level >> 2) + 65536 used when the
                // board begins.
                final int skillFactor = level / 5;

                // Whenever the clippers animation has stopped, as it does after a shot, the idle
                // one restarts and a spark leaves the selected row.
                if (!m_repairingAnimPlayer.isAnimating()) {
                    final int flags = 20;
                    m_repairingAnimPlayer.startAnim(633, flags);
                    repairingCreateCursorSpark();
                }

                miniGameUpdateAnimPool(dt, 1);

                if (m_repairingAnimPlayer.isLooping()) {
                    int dp = 0;
                    if (m_keyDown) {
                        dp += 65;
                    }
                    if (m_keyUp) {
                        dp -= 65;
                    }
                    // 65 per dt unit, so crossing 0..131072 takes about 2016 dt units.
                    int clippersNextPosF = m_repairingClippersPosF + dp * dt;
                    if (clippersNextPosF < 0) {
                        clippersNextPosF = 0;
                    } else if (clippersNextPosF > 131072) {
                        clippersNextPosF = 131072;
                    }
                    m_repairingClippersPosF = clippersNextPosF;
                }

                // Pool slot 0 holds the clippers and slots 1..23 hold sparks. Any spark still
                // animating, bursts included, keeps the board from being won.
                boolean anyFlyingSpark = false;
                for (int i = 1; i < 24; i++) {
                    final AnimPlayer player = m_miniGameAnimPool[i];
                    if (!player.isAnimating()) {
                        continue;
                    }
                    anyFlyingSpark = true;

                    final int[] pos = m_miniGameAnimPoolPos[i];
                    final int t = pos[2];
                    // -1 marks a spark already hit in a collision and playing its burst animation.
                    // It still counts as flying but no longer moves.
                    if (t == -1) {
                        continue;
                    }
                    final boolean reverse = (t & 0x10000) != 0;

                    final int wireId = t & 0xffff;
                    final short[] endpoints = m_repairWireStartEndsPos[wireId];
                    int x0, y0, x1, y1;
                    if (reverse) {
                        x0 = endpoints[2] << 16;
                        y0 = endpoints[3] << 16;
                        x1 = endpoints[0] << 16;
                        y1 = endpoints[1] << 16;
                    } else {
                        x0 = endpoints[0] << 16;
                        y0 = endpoints[1] << 16;
                        x1 = endpoints[2] << 16;
                        y1 = endpoints[3] << 16;
                    }
                    final int clippersMidXF = endpoints[4] << 16;

                    final int x = pos[0];
                    final int y = pos[1];
                    final int dx;
                    final int dy;
                    if (x == clippersMidXF) {
                        dx = 0;
                        dy = MathExt.sign(y1 - y0);
                    } else {
                        dx = MathExt.sign(x1 - x0);
                        dy = 0;
                    }

                    final int v = 1310;
                    int dxf = (dt * v);
                    // Base speed is 1310 per dt unit (about 0.02 px), scaled by 1.0 plus half of
                    // skillFactor. E.g. dt 50 gives 65500, about one pixel.
                    dxf = MathExt.Fmul(dxf, (skillFactor >> 1) + 65536);
                    int newX = x + dx * dxf;
                    int newY = y + dy * dxf;

                    // Crossing the clippers column clamps the spark onto it, so the turn to a
                    // vertical leg happens exactly at clippersMidXF.
                    if (dx > 0 && x < clippersMidXF && newX > clippersMidXF ||
                        dx < 0 && x > clippersMidXF && newX < clippersMidXF) {
                        newX = clippersMidXF;
                    } else {
                        // Passing x1 means the spark reached the far end of its wire, and the
                        // minigame fails.
                        if (dx > 0 && x < x1 && newX >= x1 ||
                            dx < 0 && x > x1 && newX <= x1) {
                            player.setAnimating(false);
                            m_engine.vibrate();
                            stateTransitionMiniGame(3);
                            return;
                        } else if (dy > 0 && y < y1 && newY >= y1 ||
                                   dy < 0 && y > y1 && newY <= y1) {
                            newY = y1;
                            // After a vertical leg ends at y1, x is set one fixed-point unit past
                            // the clippers column towards x1. x then no longer equals
                            // clippersMidXF, so the next update moves the spark horizontally
                            // again.
                            newX = clippersMidXF + MathExt.sign(x1 - x0);
                        }
                    }


                    // check for collisions with another spark
                    for (int j = 1; j < 24; j++) {
                        final AnimPlayer otherPlayer = m_miniGameAnimPool[j];
                        if (j == i || !otherPlayer.isAnimating()) {
                            continue;
                        }
                        final int[] otherPos = m_miniGameAnimPoolPos[j];
                        final int otherT = otherPos[2];
                        // Burst entries hold -1, whose low bits 0xffff never match a wire id.
                        if ((otherT & 0xffff) != wireId) {
                            continue;
                        }
                        final int dist = Math.abs(otherPos[0] - newX) + Math.abs(otherPos[1] - newY);
                        // 196608 is 3.0 in 16.16. Two sparks on the same wire within a Manhattan
                        // distance of 3 pixels cancel: one bursts and the other stops.
                        if (dist < 196608) {
                            player.startAnim(638, 16);
                            pos[2] = -1;
                            otherPlayer.setAnimating(false);
                            otherPos[2] = -1 ;
                        }
                    }

                    pos[0] = newX;
                    pos[1] = newY;
                }

                if (m_repairingNumSparks > 0) {

                    m_repairingSparkTimer -= dt;
                    if (m_repairingSparkTimer <= 0) {
                        final int wireId = m_engine.rand(0, m_repairingNumWires - 1);
                        repairingCreateSpark(wireId, false);
                        m_repairingNumSparks--;
                        ++m_miniGameTimer;
                        // Multiplication binds before the shift. At skill level 0 the random part
                        // is (5000 * 65536) >> 16 = 5000, giving gaps of 1000..6000. Higher skill
                        // shortens the random part.
                        m_repairingSparkTimer = 1000 + m_engine.rand(0, 5000 * (65536 - (skillFactor >> 1)) >> 16);
                    }
                } else if (!anyFlyingSpark) {
                    stateTransitionMiniGame(2);
                }
            }
        }
    }

    private void repairingFire() {
        final int onePartH = 131072 / m_repairingNumWires;
        // Snaps the clippers to the centre of their row; min keeps 131072 in the last row. E.g. 3
        // wires: onePartH 43690, so pos 100000 is row 2 and becomes 2*43690 + 21845 = 109225.
        m_repairingClippersPosF = Math.min(m_repairingClippersPosF / onePartH, m_repairingNumWires - 1) * onePartH + (onePartH >> 1);
        m_repairingAnimPlayer.startAnim(634, 16);
    }

    private void repairingCreateCursorSpark() {
        final int onePartH = 131072 / m_repairingNumWires;
        // The wire is looked up in m_repairWireEnds by the row under the clippers.
        final int wireId = AppEngine.indexOf(Math.min(m_repairingClippersPosF / onePartH, m_repairingNumWires - 1), m_repairWireEnds);
        repairingCreateSpark(wireId, true);
    }

    private void repairingCreateSpark(int wireId, boolean midWire) {
        int endX, endY;
        final short[] pos = m_repairWireStartEndsPos[wireId];
        int animId;

        if (midWire) {
            endX = pos[2];
            endY = pos[3];
            animId = 637;
        } else {
            endX = pos[0];
            endY = pos[1];
            animId = 635;
        }

        final int posXF = endX << 16;
        final int posYF = endY << 16;

        int n = miniGameStartAnim(animId, posXF, posYF, 20);
        if (n != -1) {
            // Low 16 bits hold the wire id. Bit 16 marks a spark that runs from the wire's end
            // back to its start. With no free pool slot (-1) no spark is tagged.
            m_miniGameAnimPoolPos[n][2] = wireId | (midWire ? 0x10000 : 0);
        }
    }

          
    
    private void beginMiniGameCleaning() {
        AppEngine m_engine = this.m_engine;
        m_miniGameSkill = 1;

        final int wobbleAccelF;
        final int wobbleRangeF;
        final int timerMax;
        switch (m_simData.getSkillRank(1)) {
            // There is no break after the assert, so if ASSERT returns, an unknown rank takes the
            // rank 0 values.
            default:
                AppEngine.ASSERT(false, "invalid skill rank");
            case 0:
                // 16.16 values: 32768 = 0.5 and 19660 ≈ 0.3. Higher ranks raise acceleration and
                // range up to 1.0 and lower the timer.
                wobbleAccelF = 32768;
                wobbleRangeF = 19660;
                timerMax = 45000;
                break;
            case 1:
                wobbleAccelF = 32768;
                wobbleRangeF = 29491;
                timerMax = 40000;
                break;
            case 2:
                wobbleAccelF = 39321;
                wobbleRangeF = 39321;
                timerMax = 40000;
                break;
            case 3:
                wobbleAccelF = 49152;
                wobbleRangeF = 52428;
                timerMax = 35000;
                break;
            case 4:
            case 5:
                wobbleAccelF = 65536;
                wobbleRangeF = 65536;
                timerMax = 30000;
                break;
        }
        m_cleaningWobbleAccelF = wobbleAccelF;
        m_cleaningWobbleRange = wobbleRangeF;
        m_miniGameTimerMax = timerMax;

        m_cleaningAnimPlayer = m_miniGameAnimPool[1];
        m_cleaningAnimPlayer.startAnim(614, 20);

        final int boardH, boardW;
        {
            final int animId_dirtPattern_clip = 612;
            final int frameW = AnimationManager.getAnimFrameWidth(animId_dirtPattern_clip, 0);
            // the board is square, 4x4 pattern tiles
            boardW = 4 * frameW;
            boardH = 4 * frameW;
        }
        final int dirtCount = 5;
        {
            final int animId_dirt = 615;
            final int dirtW = AnimationManager.getAnimFrameWidth(animId_dirt, 0);
            final int dirtH = AnimationManager.getAnimFrameHeight(animId_dirt, 0);
            // Dirt keeps a margin of one dirt size from every board edge.
            final int left = dirtW;
            final int top = dirtH;
            final int right = boardW - dirtW;
            final int bottom = boardH - dirtH;
            for (int i = 0; i < dirtCount; i++) {
                // Dirt uses pool slots 2..6, since slot 1 holds the cursor. pos[2] is the dirt
                // frame drawn by renderMiniGameCleaning, and -1 hides it.
                final int n = i + 1 + 1;
                final int[] pos = m_miniGameAnimPoolPos[n];
                pos[0] = m_engine.rand(left, right);
                pos[1] = m_engine.rand(top,  bottom);
                pos[2] = 0;
            }
        }

        stopCursor();

        m_cleaningCursorPosXF = 262144;
        m_cleaningCursorPosYF = 262144;
        m_cleaningCursorDirtIndex = -1;

        // 1966 ≈ 0.03 and 1638 ≈ 0.025, scaled by the acceleration. At rank 0 (0.5) they give 983
        // and 819.
        m_cleaningWobbleVelXF = MathExt.Fmul(1966, m_cleaningWobbleAccelF);
        m_cleaningWobbleVelYF = MathExt.Fmul(1638, m_cleaningWobbleAccelF);
        m_cleaningWobbleOffsetXF = 0;
        m_cleaningWobbleOffsetYF = 0;

        m_miniGameTimer = 0;
    }

    private void renderMiniGameCleaning(Graphics g) {
        final int boardW, boardH;
        {
            final int animId_dirtPattern_clip = 612;
            int frameW = AnimationManager.getAnimFrameWidth(animId_dirtPattern_clip, 0);
            boardW = 4 * frameW;
            boardH = 4 * frameW;
        }

        renderTiledArea(g, m_viewportX + 15, m_minigameTop + 5, m_viewportWidth - 30, m_minigameBottom - m_minigameTop - 10, 612);

        int x = m_viewportX + (m_viewportWidth >> 1) - (boardW >> 1);
        int y = (m_minigameTop + m_minigameBottom - boardH) >> 1;

        {
            final int animId_dirt = 615;
            for (int i = 2; i < 24; i++) {
                final int[] pos = m_miniGameAnimPoolPos[i];
                final int animFrame = pos[2];
                if (animFrame == -1) {
                    continue;
                }
                AnimationManager.drawAnimFrame(g, animId_dirt, animFrame, x + pos[0], y + pos[1]);
            }
        }

        // Precedence gives (pos + offset) >> 3, which maps the cursor range 0..8.0 onto 0..1.0 of
        // the board. The start value 262144 (4.0) becomes 0.5, the board centre.
        int cursorX = m_cleaningCursorPosXF + m_cleaningWobbleOffsetXF >> 3;
        int cursorY = m_cleaningCursorPosYF + m_cleaningWobbleOffsetYF >> 3;

        // Multiplying the 0..1.0 fraction by the board size gives the pixel offset.
        int pointX2 = MathExt.Fmul(cursorX, boardW);
        int pointY2 = MathExt.Fmul(cursorY, boardH);
        m_cleaningAnimPlayer.drawAnim(g, x + pointX2, y + pointY2);
        miniGameRenderAnimPool(g, 2, x, y);
    }

}
