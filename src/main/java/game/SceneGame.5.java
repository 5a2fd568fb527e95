package game;

import generic.MathExt;
import generic.TileMap;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;

public final class SceneGame extends Scene implements Runnable {
    /**
     * Shared scratch buffer. calcCameraDest and createObjectOnObjectInterestPoint both overwrite
     * it, so read results before calling anything else that uses it.
     */
    private int[] m_tempInt10 = new int[10];

    public static int m_state;
    private int m_initialState;

    private boolean m_suppressMenus;

    // Map
    private int m_viewportWidth;
    private short m_maxContextMenuItems;

    private byte[] m_loadedSims;

    private MapObject m_cursorObject;

    // Camera
    private int m_cursorPosX;
    private int m_cursorPosZ;
    private int m_cursorDestX;
    private int m_cursorDestZ;
    private int m_cameraDestX;
    private int m_cameraDestZ;
    private int m_cameraVelX;
    private int m_cameraVelZ;
    private int m_cameraLastVelX;
    private int m_cameraLastVelZ;
    private boolean m_cameraAtDest;
    private MapObject m_cameraFollowTarget;
    private boolean m_cameraFollowTargetReturn;

    // Objects
    private MapObject[] m_objects;
    private MapObjectSim[] m_objectsSims;
    private MapObjectSim m_playerSim;
    private Stack m_objectStack;
    private boolean m_refreshObjects;
    private boolean m_refreshObjectsSims;

    // Menu
    private boolean m_contextMenuActive;
    private boolean m_contextMenuOnSubMenu;
    private short m_contextMenuBackCursor;
    private short[] m_contextMenuItems;
    private short[] m_contextMenuActions;
    private short[] m_contextMenuFullActions;
    private MapObject m_contextMenuObject;

    private boolean m_shortcutMenuActive;
    private boolean m_quickLinksActive;

    // Action Queue
    private int[] m_actionQueueActions;
    private MapObject[] m_actionQueueArg1s;

    private SimData m_simData;
    private SimWorld m_simWorld;
    private int m_timeHit;

    private void calcCameraDest() {
        // Snap camera destination
        SimWorld simWorld = m_simWorld;
        SimData simData = m_simData;
        int camDestX = m_cursorDestX;
        int camDestZ = m_cursorDestZ;

        if(m_cameraFollowTarget != null) {
            int[] p = m_tempInt10;
            m_cameraFollowTarget.getHotSpot(p);
            camDestX = p[0];
            camDestZ = p[1];
        } else {
            // Without a follow target, the camera offsets only for the context menu object, or for
            // the cursor object when it is the last NPC sim.
            if(m_contextMenuActive || (simData.getLastNPC() != -1)) {
                MapObject cameraAnchor = m_contextMenuObject;
                if(cameraAnchor == null) {
                    if((m_cursorObject != null) && m_cursorObject.getFlag(16384)) {
                        int simId = ((MapObjectSim) m_cursorObject).getId();
                        if(simId == simData.getLastNPC()) {
                            cameraAnchor = m_cursorObject;
                        }
                    }
                }
                if(cameraAnchor != null) {
                    // Shift by a quarter of the viewport width, direction depends on whether the anchor is a sim
                    int tileDistX = m_viewportWidth << 14;
                    if(cameraAnchor.getFlag(16384)) {
                        camDestX -= tileDistX;
                    } else {
                        camDestX += tileDistX;
                    }
                }
            }
        }

        TileMap tm = simWorld.getTileMap();
        // The camera centre is kept half a viewport from each map edge. For example, 20 tiles of
        // 24 with a 240 wide viewport limits x to 120..359 (before << 16). The clip uses these as
        // limits whether or not the map is wider than the viewport.
        int margX = simWorld.getViewportWidth() >> 1; // margin x
        int margZ = simWorld.getViewportHeight() >> 1; // margin z
        int minX = margX << 16;
        int maxX = ((tm.getWidth() * tm.getTileSizeX()) - margX - 1) << 16;
        int minZ = margZ << 16;
        int maxZ = ((tm.getHeight() * tm.getTileSizeY()) - margZ - 1) << 16;
        camDestX = MathExt.clip(camDestX, minX, maxX);
        camDestZ = MathExt.clip(camDestZ, minZ, maxZ);
        m_cameraDestX = camDestX;
        m_cameraDestZ = camDestZ;
    }

    public void setCameraFollow(MapObject followObj) {
        // Follow requests are ignored while the context menu or quick links are open. Passing null
        // starts a return, which lasts until clearCameraFollow.
        if(!m_contextMenuActive && !m_quickLinksActive) {
            m_cameraFollowTarget = followObj;
            m_cursorObject = null;
            if(followObj == null) {
                m_cameraFollowTargetReturn = true;
            }
        }
    }

    public void clearCameraFollow() {
        m_cameraFollowTarget = null;
        m_cameraFollowTargetReturn = false;
    }

    public MapObject getCameraFollow() {
        return m_cameraFollowTarget;
    }

    private void updateCamera(int ticks) {
        SimWorld simWorld = m_simWorld;
        // Speeds are 16.16 fixed point per tick. MAXVEL truncates to 11534, MINVEL to 1441 and
        // ACCEL to 32. Changing the scale here changes camera speed everywhere.
        final int MAXVEL = (int) (0.176 * (1 << 16));
        final int MINVEL = (int) (0.022 * (1 << 16));
        final int ACCEL = (int) (0.0005 * (1 << 16));
        int maxvel = MAXVEL;
        int minvel = MINVEL;
        int accel = ACCEL;

        // Quick links move the camera three times faster
        if(m_quickLinksActive) {
            // 196608 is 3.0 in 16.16 fixed point. Only the top speed and acceleration are tripled;
            // the starting speed stays at minvel.
            maxvel = MathExt.Fmul(maxvel, 196608);
            accel = MathExt.Fmul(accel, 196608);
        }

        int camPosX = simWorld.getCameraPosX();
        int camPosZ = simWorld.getCameraPosZ();

        calcCameraDest();

        int cdx = MathExt.sign(m_cameraDestX - camPosX);
        int cdz = MathExt.sign(m_cameraDestZ - camPosZ);

        // Each axis keeps accelerating only while it still moves toward the destination. A
        // reversal restarts at minvel in the new direction. Arriving with leftover velocity flips
        // it to minvel the other way, and the overshoot clamp below keeps that flip from moving
        // the camera.
        if((cdx > 0) && (m_cameraLastVelX > 0)) {
            m_cameraVelX += (accel * ticks);
        } else if((cdx > 0) && (m_cameraLastVelX <= 0)) {
            m_cameraVelX = minvel;
        } else if((cdx < 0) && (m_cameraLastVelX < 0)) {
            m_cameraVelX -= (accel * ticks);
        } else if((cdx < 0) && (m_cameraLastVelX >= 0)) {
            m_cameraVelX = -minvel;
        } else if((cdx == 0) && (m_cameraLastVelX > 0)) {
            m_cameraVelX = -minvel;
        } else if((cdx == 0) && (m_cameraLastVelX < 0)) {
            m_cameraVelX = minvel;
        }

        // Clamp after accelerating, so accel * ticks on a long frame cannot exceed maxvel.
        if(m_cameraVelX < -maxvel) {
            m_cameraVelX = -maxvel;
        }
        if(m_cameraVelX > maxvel) {
            m_cameraVelX = maxvel;
        }

        if((cdz > 0) && (m_cameraLastVelZ > 0)) {
            m_cameraVelZ += (accel * ticks);
        } else if((cdz > 0) && (m_cameraLastVelZ <= 0)) {
            m_cameraVelZ = minvel;
        } else if((cdz < 0) && (m_cameraLastVelZ < 0)) {
            m_cameraVelZ -= (accel * ticks);
        } else if((cdz < 0) && (m_cameraLastVelZ >= 0)) {
            m_cameraVelZ = -minvel;
        } else if((cdz == 0) && (m_cameraLastVelZ > 0)) {
            m_cameraVelZ = -minvel;
        } else if((cdz == 0) && (m_cameraLastVelZ < 0)) {
            m_cameraVelZ = minvel;
        }

        if(m_cameraVelZ < -maxvel) {
            m_cameraVelZ = -maxvel;
        }
        if(m_cameraVelZ > maxvel) {
            m_cameraVelZ = maxvel;
        }

        int newCamPosX = camPosX + (m_cameraVelX * ticks);
        int newCamPosZ = camPosZ + (m_cameraVelZ * ticks);
        boolean camDestXChanged = false;
        boolean camDestZChanged = false;
        // Overshooting snaps to the destination and counts as arrived. Without the snap the camera
        // would oscillate around the target.
        if(((m_cameraVelX > 0) && (newCamPosX > m_cameraDestX)) || ((m_cameraVelX < 0) && (newCamPosX < m_cameraDestX))) {
            camDestXChanged = true;
            newCamPosX = m_cameraDestX;
        } else {
            camDestXChanged = (newCamPosX == m_cameraDestX);
        }
        if(((m_cameraVelZ > 0) && (newCamPosZ > m_cameraDestZ)) || ((m_cameraVelZ < 0) && (newCamPosZ < m_cameraDestZ))) {
            camDestZChanged = true;
            newCamPosZ = m_cameraDestZ;
        } else {
            camDestZChanged = (newCamPosZ == m_cameraDestZ);
        }

        m_cameraLastVelX = m_cameraVelX;
        m_cameraLastVelZ = m_cameraVelZ;
        simWorld.setCameraPosX(newCamPosX);
        simWorld.setCameraPosZ(newCamPosZ);
        m_cameraAtDest = camDestXChanged && camDestZChanged;

        // The cursor moves by the camera's actual displacement, so it holds its screen position
        // while following, and while returning after the follow target was dropped.
        if((m_cameraFollowTarget != null) || m_cameraFollowTargetReturn) {
            // Cursor Follow Camera, also only if following returning
            m_cursorPosX += (newCamPosX - camPosX);
            m_cursorPosZ += (newCamPosZ - camPosZ);
        }
    }

    private void snapCameraPosition() {
        calcCameraDest();
        m_simWorld.setCameraPosX(m_cameraDestX);
        m_simWorld.setCameraPosZ(m_cameraDestZ);
        m_cameraAtDest = true;
    }

    public void snapCameraAndCursor(MapObject obj) {
        setCursorObject(obj);
        // The cursor destination is read only after setCursorObject(obj). The camera snap then
        // uses that same destination.
        m_cursorPosX = m_cursorDestX;
        m_cursorPosZ = m_cursorDestZ;
        snapCameraPosition();
    }

    private void initHouseMap() {
        AppEngine engine = m_engine;
        m_simWorld.prepareWorldHouse(engine.getNextHouseId());

        // State 96 is consumed once and replaced by 5, so a later house load does not put the sim
        // to bed again.
        if(m_initialState == 96) {
            m_initialState = 5;

            // put sim in bed (sleep)
            putSimInBed(m_playerSim);
            m_timeHit = 120;
            m_simData.delayAlerts();

            startCurtainOut();
        }
    }

    private void initZoomMap() {
        m_simWorld.prepareWorldZoomMap(m_engine.getNextZoomMapId());

        MapObjectSim[] sims = getSimObjects();
        for(int i = 0; i < sims.length; i++) {
            MapObjectSim obj = sims[i];
            // Every sim except id 0 gets need flag 32.
            if(obj.getId() != 0) {
                obj.setNeedFlag(32);
            }
        }
    }

    private void initMacroMap() {
        boolean daytime = false;

        // State 99 is consumed once and turns on daytime for this load only.
        if(m_initialState == 99) {
            m_initialState = 5;
            daytime = true;
        }

        m_simWorld.prepareWorldMacromap(daytime);

        m_playerSim.setFlag(1);
    }

    public MapObject[] getObjects() {
        if(m_refreshObjects) {
            m_refreshObjects = false;
            // Lazily copies the stack into an array. The array is reused only when the count is
            // unchanged, because copyInto needs room for every element.
            if((m_objects == null) || (m_objects.length != m_objectStack.size())) {
                m_objects = null;
                m_objects = new MapObject[m_objectStack.size()];
            }

            m_objectStack.copyInto(m_objects);
        }

        return m_objects;
    }

    public MapObjectSim[] getSimObjects() {
        if(m_refreshObjectsSims) {
            m_refreshObjectsSims = false;

            MapObject[] objects = getObjects();
            int count = 0;

            // Counts first so the cached sim array can be kept when the number of sims has not
            // changed.
            for(int i = 0; i < objects.length; i++) {
                if(objects[i].getFlag(16384)) {
                    count++;
                }
            }

            MapObjectSim[] simObjs = m_objectsSims;
            if((m_objectsSims == null) || (m_objectsSims.length != count)) {
                m_objectsSims = null;
                simObjs = new MapObjectSim[count];
                m_objectsSims = simObjs;
            }

            int c = 0;
            for(int i = 0; i < objects.length; i++) {
                if(objects[i].getFlag(16384)) {
                    simObjs[c++] = (MapObjectSim) objects[i];
                }
            }
        }

        return m_objectsSims;
    }

    public MapObjectSim getPlayerSim() {
        return m_playerSim;
    }

    public MapObject findRandomObjectByType(int type) {
        AppEngine engine = m_engine;
        MapObject o4 = null;
        // at random
        MapObject[] objects = getObjects();
        // The scan starts at a random offset and wraps, so every object is checked exactly once.
        // With 5 objects and offset 3 the order is 3, 4, 0, 1, 2.
        int rand_count = engine.rand(0, objects.length - 1);
        for(int ai = 0; ai < objects.length; ai++) {
            o4 = objects[(ai + rand_count) % objects.length];
            if(o4.getType() == type) {
                return o4;
            }
        }
        return null;
    }

    public MapObject findObjectByTypeNearest(int type, int posx, int posz) {
        MapObject o4 = null;
        int dist = -1;
        MapObject[] objects = getObjects();
        for(int ai = 0; ai < objects.length; ai++) {
            MapObject o = objects[ai];
            if(o.getType() == type) {
                int newd = Math.abs(posx - o.getPosX()) + Math.abs(posz - o.getPosZ());
                // Manhattan distance. The o4 == null test lets the first match replace the -1
                // placeholder. On ties the earlier object wins.
                if((newd < dist) || (o4 == null)) {
                    dist = newd;
                    o4 = o;
                }
            }
        }
        return o4;
    }

    public boolean isObjectAt(int parentType, int posX, int posZ) {
        SimWorld simWorld = m_simWorld;
        int tx = simWorld.coordWorldToWorldTileX(posX);
        int tz = simWorld.coordWorldToWorldTileX(posZ);
        MapObject[] objects = getObjects();
        for(int ai = 0; ai < objects.length; ai++) {
            MapObject o = objects[ai];
            if(o.getParentType() == parentType) {
                int ox = simWorld.coordWorldToWorldTileX(o.getPosX());
                int oz = simWorld.coordWorldToWorldTileZ(o.getPosZ());
                if((ox == tx) && (oz == tz)) {
                    return true;
                }
            }
        }
        return false;
    }

    public MapObject findRandomObjectByParentType(int parentType) {
        AppEngine engine = m_engine;
        MapObject o4 = null;
        // at random
        MapObject[] objects = getObjects();
        int rand_count = engine.rand(0, objects.length - 1);
        for(int ai = 0; ai < objects.length; ai++) {
            o4 = objects[(ai + rand_count) % objects.length];
            if(o4.getParentType() == parentType) {
                return o4;
            }
        }
        return null;
    }

    public MapObject findRandomNeedObject(int needFlag) {
        AppEngine engine = m_engine;
        SimWorld simWorld = m_simWorld;
        MapObject o4 = null;
        // at random
        MapObject[] objects = getObjects();
        int rand_count = engine.rand(0, objects.length - 1);
        for(int ai = 0; ai < objects.length; ai++) {
            o4 = objects[(ai + rand_count) % objects.length];
            // The object's type must provide one of the requested need bits, have a free occupancy
            // slot and have neither runtime flag in 768 set.
            if(
                ((simWorld.getObjectNeed(o4.getType()) & needFlag) != 0) &&
                o4.occupiedIsAnyAvailable() &&
                !o4.getRuntimeFlag(768)
            ) {
                return o4;
            }
        }
        return null;
    }

    public MapObjectSim findSim(int simId) {
        MapObjectSim[] sims = getSimObjects();
        for(MapObjectSim sim : sims) {
            if(sim.getId() == simId) {
                return sim;
            }
        }
        return null;
    }

    public MapObject createObject(int type, int posX, int posZ, int sideMask, int extraData) {
        int flags = m_simWorld.getObjectFlags(type);

        // types 2 and 3 always get a plain object in zoom map mode
        if(isZoomMapMode() && ((type == 2) || (type == 3))) {
            flags |= 0x2000;
        }

        MapObject obj = null;
        // 0x4000 is the same bit that getFlag(16384) tests elsewhere. A type with neither 0x4000
        // nor 0x2000 creates nothing and returns null.
        if((flags & 0x4000) != 0) {
            obj = new MapObjectSim(this);
            // A later type 0 sim replaces the player sim reference.
            if(type == 0) {
                m_playerSim = (MapObjectSim) obj;
            }
        } else if((flags & 0x2000) != 0) {
            obj = new MapObject(this);
        }

        if(obj != null) {
            obj.init(type, posX, posZ, sideMask, extraData);
            addObject(obj);

            // Images are loaded only after the sim is on the object stack.
            if(obj.getFlag(16384)) {
                loadNewSim((MapObjectSim) obj);
            }
        }

        return obj;
    }

    public MapObject createObjectOnObjectInterestPoint(int type, MapObject onObj, int extraData) {
        int[] interestPoint = m_tempInt10; // x,z
        int annoyCount = 0;

        // get walkable interest point
        do {
            onObj.getInterestPoint(interestPoint, annoyCount++);
        } while(!m_simWorld.isWorldPointWalkable(interestPoint[0], interestPoint[1]));

        return createObject(type, interestPoint[0], interestPoint[1], 0, extraData);
    }

    public MapObject createObjectOnWorldTile(int type, int tileX, int tileZ, int sideMask, int extraData) {
        SimWorld simWorld = m_simWorld;
        return createObject(
                    type,
                    simWorld.coordWorldTileToWorldCenterX(tileX),
                    simWorld.coordWorldTileToWorldCenterZ(tileZ),
                    sideMask, extraData);
    }

    public void createEffectAnim(int posX, int posZ, int iap, int level) {
        MapObject fx = createObject(7, posX, posZ, 3, -1);
        if(fx != null) {
            fx.effectPlayAnim(iap, level);
        }
    }

    public void createEffectMoney(int posX, int posZ, int price) {
        MapObject fx = createObject(8, posX, posZ, 3, -1);
        if(fx != null) {
            fx.effectShowMoney(price);
        }
    }

    private void addObject(MapObject obj) {
        obj.applyFootprint(true);
        m_objectStack.addElement(obj);
        m_refreshObjects = true;

        if(obj.getFlag(16384)) {
            m_refreshObjectsSims = true;
        }
    }

    public void removeObject(MapObject obj) {
        // Cursor and context menu references are cleared before the object leaves the stack, so
        // neither keeps pointing at it.
        if(m_cursorObject == obj) {
            setCursorObject(null);
        }
        if(m_contextMenuActive) {
            if(m_contextMenuObject == obj) {
                hideContextMenu();
            }
        }

        // The id is read before removal; -1 means the object is not a sim.
        int simId = -1;
        if(obj.getFlag(16384)) {
            simId = obj.getId();
        }

        obj.applyFootprint(false);
        m_objectStack.removeElement(obj);
        m_refreshObjects = true;

        if(simId != -1) {
            m_refreshObjectsSims = true;
            final byte[] loadedSims = m_loadedSims;
            int loadedId = AppEngine.indexOf(simId, loadedSims);
            if(loadedId != -1) {
                // Free Sim imgs
                int freeMask = 0x4000;
                int simType = m_simData.getSimAttribute(simId, 0);
                if(simType == 0) {
                    freeMask |= 512;
                } else {
                    freeMask |= 256;
                }
                m_engine.unloadAllImages(freeMask, loadedId);
                loadedSims[loadedId] = -1;
            }
        }
    }

    private void updateObjects(int ticks) {
        // Flush stack to array
        MapObject[] objects = getObjects();

        // Updates run over the array taken here. Objects created or removed meanwhile only mark
        // the stack dirty for the next getObjects.
        if(objects != null) {
            for(int i = 0; i < objects.length; i++) {
                MapObject obj = objects[i];
                obj.update(ticks);
            }
        }
    }

    private void updateObjectTypes(int ticks, int type) {
        // Flush stack to array
        MapObject[] objects = getObjects();

        if(objects != null) {
            for(int i = 0; i < objects.length; i++) {
                MapObject obj = objects[i];
                if(obj.getType() == type) {
                    obj.update(ticks);
                }
            }
        }
    }

    public void removeBuildPoints() {
        MapObject[] objects = getObjects();
        for(int i = 0; i < objects.length; i++) {
            MapObject o = objects[i];
            if(o.getFlag(4)) {
                o.destroy();
            }
        }
    }

    public MapObject getContextMenuObject() {
        return m_contextMenuObject;
    }

    public void showContextMenu(MapObject forObj) {
        SimData simData = m_simData;

        // Show Context Menu of given object
        if(m_shortcutMenuActive) {
            hideShortcutMenu();
        }

        stopCursor();

        short[] menu = m_contextMenuItems;
        short[] menuActions = m_contextMenuActions;

        // Opening a menu clears the last NPC, so getSimContext and calcCameraDest switch to the
        // menu object.
        simData.setLastNPC(-1);

        m_contextMenuActive = true;
        m_contextMenuOnSubMenu = false;
        m_contextMenuBackCursor = -1;
        m_contextMenuObject = forObj;

        if(m_state == 7) {
            m_contextMenuObject.createBuildContextMenu(menu);
            // Force clip
            menu[4] = m_maxContextMenuItems;

            // Copy menu items to full
            AppEngine.menuCopy(menuActions, menu);
        } else {
            // Default Item, in case this object is in queue
            int vAction = AppEngine.indexOf(m_contextMenuObject, m_actionQueueArg1s);
            // An object already in the action queue, other than with action 2, gets a one item
            // menu with action -3 instead of its normal options.
            if((vAction == -1) || (m_actionQueueActions[vAction] == 2)) {
                simData.createContextMenu(m_contextMenuObject, menu, menuActions);
            } else {
                // Find title
                int title = (m_contextMenuObject.getFlag(16384)) ?
                    simData.getSimName(m_contextMenuObject.getId()) :
                    m_contextMenuObject.getTypeString();

                AppEngine.menuClear(menu, title);
                AppEngine.menuClear(menuActions, title);
                AppEngine.menuAppendItem(menu, 120);
                AppEngine.menuAppendItem(menuActions, -3);
            }

            // Copy menu items to full
            AppEngine.menuCopy(m_contextMenuFullActions, menuActions);

            if(menu[0] > m_maxContextMenuItems) {
                simData.compactContextMenu(menu, menuActions, m_contextMenuFullActions);
            }

            // Force clip
            menu[4] = m_maxContextMenuItems;
        }

        setupSoftkeys();
    }

    private void hideContextMenu() {
        m_contextMenuActive = false;
        m_contextMenuOnSubMenu = false;
        m_contextMenuBackCursor = -1;
        m_contextMenuObject = null;

        setupSoftkeys();
        // Re-applies the current cursor object now that the menu no longer holds the camera
        // anchor.
        setCursorObject(m_cursorObject);
    }

    private void renderContextMenu(Graphics g) {
        // Render Context Menu
        int flags = 0;
        // Flag 2 marks a sim's menu; everything else, including no object, uses 4.
        if((m_contextMenuObject != null) && m_contextMenuObject.getFlag(16384)) {
            flags = 2;
        } else {
            flags = 4;
        }

        drawGenericMenu(g, m_contextMenuItems, flags);
    }

    /**
     * Returns a Sim context for the UI
     */
    private int getSimContext() {
        SimData simData = m_simData;
        // Find what Sim to use for visual
        int simId = -1;

        // Returns -1 when no sim applies. While the menu is open, only a sim menu object counts,
        // not the last NPC.
        if(m_suppressMenus || !m_contextMenuActive) {
            if(simData.isLastNPCStillRelevant()) {
                simId = simData.getLastNPC();
            }
        } else {
            if((m_contextMenuObject != null) && m_contextMenuObject.getFlag(16384)) {
                simId = ((MapObjectSim) m_contextMenuObject).getId();
            }
        }

        return simId;
    }

}
