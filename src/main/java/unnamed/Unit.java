/*
 * Models an object on the tile map that has a position, a facing, two flag words and a growable
 * stack of animation layers, and mirrors part of its state into a per-level saved word in the
 * schedule. init reads type data from the layout region and restores state, behaviors and cooldown
 * from that saved word, and refreshAttributes writes the word back with the same bit layout. tick
 * advances the layers and drives per-category state changes, setState sends each category to its
 * own setter that picks frames, and draw paints the layers at screen coordinates cached by
 * updateScreenPos. Several methods write the static scratch array, so its contents hold only until
 * the next such call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Unit implements Renderable, InputHandler, Scrollable {
    public int unitType;
    public int targetId;
    private short baseIcon;
    /**
     * Per-type flags copied from the layout region in init; addFlag is the only code here that
     * changes them afterwards.
     */
    private int flagsA;
    /**
     * Runtime behavior bits. 128 picks play mode 20 over 16 in playFrame, 256 and 512 are combat
     * and build, 64 is rest, and 16384, 32768 and 65536 are written into bits 26 to 28 of the
     * saved word.
     */
    private int flagsB;
    /**
     * Category-specific state number, usually 0 to 3; setState resets idleTicks whenever it
     * changes this.
     */
    private int state;
    /**
     * Time accumulated in tick since the last setState; it drives the floating value in
     * spawnEffect and the 1500 destroy limit for unitType 8.
     */
    private int idleTicks;
    public int posX;
    public int posY;
    public int facing;
    private byte widthTiles;
    private byte heightTiles;
    public boolean selected;
    /**
     * Counter raised by tickCooldown; when it passes 300 it wraps to 0 and starts combat or build.
     * On level 0 it is also stored in the low 24 bits of the saved word.
     */
    private short cooldown;
    /**
     * Accumulates tick time and adds one to cooldown per 4000 units.
     */
    private int moveTimer;
    /**
     * Set by anything that moves the unit, turns it or changes its offsets, so updateScreenPos
     * recomputes screenX and screenY only when needed.
     */
    private boolean dirty;
    private int screenX;
    private int screenY;
    /**
     * Reservation state: a bitmask of taken access slots when flag bit 23 (8388608) is set,
     * otherwise 0 for free or -1 for fully reserved.
     */
    private int occupancy;
    /**
     * Number shown by spawnEffect; set through setPriority.
     */
    private int sequence;
    /**
     * Raw frame id last passed to setFrame, re-resolved against the new facing in setFacing; -1
     * means the current frame does not depend on facing.
     */
    private short pendingFrame;
    /**
     * Layer 0 is the base animation, layer 1 the overlay used by setSlotAnim, and layers 2 and up
     * are extra per-category layers made on demand by ensureSlot.
     */
    private ArrowIcon[] layers;
    /**
     * Effect or layer id that moveSlots sends while layers advance; -1 turns moveSlots off.
     */
    private short moveDir;
    private int offsetX;
    private int offsetY;
    /**
     * Up to two attached objects that draw renders when flag bit 25 (33554432) is set; addLink
     * fills this one first.
     */
    private Unit2 linkedFirst;
    private Unit2 linkedSecond;
    // Shared temporary buffer for coordinate results.
    public static final int[] scratch = new int[10];
    /**
     * Container that spawns, finds and removes units and receives events, sounds and effects.
     */
    public final ExtendedRenderer world;
    public final ScreenCanvas engine;

    /**
     * Board and tile map are both read through the engine singleton on each call, so they always
     * reflect its current scheduleState and layoutRegion.
     */
    public final ScheduleState getBoard() {
        return this.engine.scheduleState;
    }

    public final LayoutRegion getTileMap() {
        return this.engine.layoutRegion;
    }

    /**
     * Layer 0 is created here and never removed, so playFrame, isPrimaryBusy and getSlot(0)
     * callers can use it without a null check.
     */
    public Unit(ExtendedRenderer world) {
        this.world = world;
        this.engine = ScreenCanvas.getInstance();
        this.layers = new ArrowIcon[1];
        this.layers[0] = new ArrowIcon();
    }

    /**
     * Set-up must run once after construction and before tick or draw. The order matters: position
     * and facing come first so frame lookups use them, and flags is read from the saved word
     * before setState, because for unitType 92 setState rewrites that word.
     */
    public void init(int type, int x, int y, int facing, int target) {
        LayoutRegion map = getTileMap();
        ScheduleState sched = getBoard();
        setPosition(x, y);
        setFacing(facing);
        this.unitType = type;
        this.targetId = target;
        this.flagsA = map.getTypeFlags(type);
        this.flagsB = 0;
        this.baseIcon = (short) map.getTypeIcon(type);
        this.offsetX = 0;
        this.offsetY = 0;
        this.linkedFirst = null;
        this.linkedSecond = null;
        // Behavior bits were cleared just above, so 128 leaves the base layer in play mode 20
        // until an action removes it.
        addBehavior(128);
        this.occupancy = 0;
        int frame = map.getTypeFrame(type);
        int variant = map.getTypeVariant(type, 0);
        if (type == 100) {
            frame = map.getAlternateFrame();
        }
        // Frame 203 with a nonzero variant goes through setFrame, which remembers the variant and
        // picks the frame for the current facing; any other frame is played as is, and
        // pendingFrame = -1 keeps setFacing from replacing it.
        if (frame == 203 && variant != 0) {
            setFrame(variant);
        } else {
            this.pendingFrame = (short) -1;
            playFrame(frame);
        }
        // Starts with no movement effects; the per-category setters reached through setState may
        // set a direction again.
        setMoveDir(-1);
        int flags = getCellFlags();
        int extra = 0;
        // The low 24 bits (16777215) of the saved word carry the restored state. For unitType 92
        // on a level other than 0, a saved time more than 1440 clock units old drops it to 0, e.g.
        // clock 3000 with saved time 1000 gives 2000 > 1440.
        if (type == 9) {
            extra = 1;
        } else if (type == 92) {
            if ((extra = flags & 16777215) != 0 && map.getLevelIndex() != 0) {
                int clock = sched.clock;
                int cell;
                if ((cell = getCellIndex()) != -1 && clock - cell > 1440) {
                    extra = 0;
                }
            }
        } else if (map.getCategory(type) == 16) {
            extra = flags & 16777215;
        }
        setState(extra);
        // Bits 26, 27 and 28 of the saved word bring back behaviors 16384, 32768 and 65536, the
        // same mapping refreshAttributes uses to write them.
        setBehavior(16384, (flags & 67108864) != 0);
        setBehavior(32768, (flags & 134217728) != 0);
        setBehavior(65536, (flags & 268435456) != 0);
        // Bit 24 and bit 25 restore combat and build, so a unit saved while either was running
        // starts it again with its overlay animation and sound.
        if ((flags & 16777216) != 0) {
            startCombat();
        }
        if ((flags & 33554432) != 0) {
            startBuild();
        }
        // With flag bits 26 or 27 (201326592) and neither combat nor build running (768 = 256 |
        // 512), the cooldown is restored from the low 24 bits; a stored 0 gets a value from
        // randomInt(0, 100) instead.
        if (hasFlagA(201326592) && !hasBehavior(768)) {
            this.cooldown = (short) (flags & 16777215);
            this.moveTimer = 0;
            if (this.cooldown == 0) {
                this.cooldown = (short) this.engine.randomInt(0, 100);
            }
        }
        // Category 10 spawns a partner unit at the same position and facing: type 47 by default,
        // or 49, 51 or 53 for unit types 48, 50 and 52, with a shift of 20.
        if (getType() == 10) {
            int partnerType = 47;
            if (type == 48) {
                partnerType = 49;
            } else if (type == 50) {
                partnerType = 51;
            } else if (type == 52) {
                partnerType = 53;
            }
            Unit spawned;
            (spawned = this.world.spawnUnit(partnerType, this.posX, this.posY, this.facing, this.targetId)).setShift(20);
        }
        // Category 8 places a type 40 companion at computeSpawnPoint; getLinkedUnit finds it again
        // by position.
        if (getType() == 8) {
            spawnLinkedUnit();
        }
    }

    /**
     * Fills vec with the base icon plus extra attribute ids. A targeted or reserved unit gets only
     * 282; otherwise 333, 332 and 331 are added when it needs a turn, can be placed elsewhere or
     * has a route. needsTurn and canMerge briefly unmark and remark the footprint as they run.
     */
    public final void collectAttributes(short[] vec) {
        ScreenCanvas.setAttributeIcon(vec, this.baseIcon);
        if (!canBeTargeted()) {
            if (needsTurn()) {
                ScreenCanvas.addAttribute(vec, 333);
            }
            if (canMerge()) {
                ScreenCanvas.addAttribute(vec, 332);
            }
            if (hasRoute()) {
                ScreenCanvas.addAttribute(vec, 331);
                return;
            }
            return;
        }
        ScreenCanvas.addAttribute(vec, 282);
    }

    /**
     * A category 8 unit destroys its companion first; getLinkedUnit finds it by position, so this
     * must happen before the unit is moved or removed.
     */
    public final void destroy() {
        if (getType() == 8) {
            getLinkedUnit().destroy();
        }
        this.world.removeUnit(this);
        this.linkedFirst = null;
        this.linkedSecond = null;
    }

    /**
     * Category of the current unitType as the layout region defines it; most branching in this
     * class uses this rather than unitType.
     */
    public final int getType() {
        return getTileMap().getCategory(this.unitType);
    }

    /**
     * With flag bit 6 (64) the icon is built at runtime by chooseIcon and is always -10; otherwise
     * it is the type's stored icon.
     */
    public final int getIcon() {
        if (hasFlagA(64)) {
            return chooseIcon();
        }
        return this.baseIcon;
    }

    /**
     * Marks the cached screen position stale; the new position is used by the next getTargetX,
     * getTargetY or updateScreenPos.
     */
    public final void setPosition(int x, int y) {
        this.dirty = true;
        this.posX = x;
        this.posY = y;
    }

    public final boolean hasFlagA(int flag) {
        if ((this.flagsA & flag) != 0) {
            return true;
        }
        return false;
    }

    public final void addFlag(int flag) {
        this.flagsA |= flag;
    }

    public final boolean hasBehavior(int flag) {
        if ((this.flagsB & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Single entry point for setting a behavior bit from a boolean, used by init to restore saved
     * bits and by the state setters.
     */
    public final void setBehavior(int flag, boolean on) {
        if (on) {
            addBehavior(flag);
            return;
        }
        removeBehavior(flag);
    }

    public final void addBehavior(int flag) {
        this.flagsB |= flag;
    }

    public final void removeBehavior(int flag) {
        this.flagsB &= ~flag;
    }

    /**
     * Hold is mirrored onto the category 8 companion so both units carry behavior 8192 together.
     */
    public final void enableHold() {
        addBehavior(8192);
        if (getType() == 8) {
            getLinkedUnit().addBehavior(8192);
        }
    }

    public final void disableHold() {
        removeBehavior(8192);
        if (getType() == 8) {
            getLinkedUnit().removeBehavior(8192);
        }
    }

    /**
     * Moving a category 8 unit carries its companion along. The companion is found at the old
     * position before setPosition, and its new point is then computed into scratch from the new
     * position and facing.
     */
    public final void moveTo(int x, int y, int facing) {
        Unit linked = null;
        if (getType() == 8) {
            linked = getLinkedUnit();
        }
        setPosition(x, y);
        setFacing(facing);
        if (linked != null) {
            int[] pt = scratch;
            computeSpawnPoint(pt);
            linked.moveTo(pt[0], pt[1], pt[2]);
        }
    }

    /**
     * Screen coordinates are the tile map's projection of the position plus offsetX and offsetY,
     * recomputed only when dirty was set by a move, a turn or a shift.
     */
    public final void updateScreenPos() {
        if (this.dirty) {
            this.dirty = false;
            LayoutRegion map = getTileMap();
            this.screenX = map.toScreenX(this.posX, this.posY) + this.offsetX;
            this.screenY = map.toScreenY(this.posX, this.posY) + this.offsetY;
        }
    }

    /**
     * With flag bit 4 (16) the range is taken from getIcon, otherwise it is 27.
     */
    public int getRange() {
        if (hasFlagA(16)) {
            return getIcon();
        }
        return 27;
    }

    /**
     * Writes the isometric anchor into out[0] and out[1]. The pixel offset comes from the base
     * layer's current frame point, or from a fixed frame (278, 0) for category 16, and is shifted
     * left 16 before it is added. With no frame point and flag bit 14, the offset is -7 or -38 by
     * layout.
     */
    public final void getAnchor(int[] out) {
        LayoutRegion map = getTileMap();
        int dx = 0;
        int dy = 0;
        ArrowIcon icon = getSlot(0);
        int slotA = icon.animId;
        int slotB = icon.frameIndex;
        if (getType() == 16) {
            slotA = 278;
            slotB = 0;
        }
        // An animation id of -1 leaves dx and dy at 0, so the anchor is just the projected
        // position.
        if (slotA != -1) {
            if (ImageUtil.getFramePoint(out, slotA, slotB, 0)) {
                dx = out[0];
                dy = out[1];
            } else if (hasFlagA(16384)) {
                dy = 0 - (world.isCompactLayout() ? 7 : 38);
            }
        }
        out[0] = map.toIsoX(this.posX, this.posY) + (dx << 16);
        out[1] = map.toIsoY(this.posX, this.posY) + (dy << 16);
    }

    /**
     * Converts the unit's position to tiles, adds the access offset for slot dir at the current
     * facing, and converts back, so the result sits on a tile origin.
     */
    public final void getOffset(int[] out, int dir) {
        LayoutRegion map = getTileMap();
        int fx = LayoutRegion.toTileX(this.posX);
        int gy = LayoutRegion.toTileY(this.posY);
        int bx = map.getAccessOffsetX(this.unitType, dir, this.facing);
        int cy = map.getAccessOffsetY(this.unitType, dir, this.facing);
        int tileX = fx + bx;
        int tileY = gy + cy;
        out[0] = LayoutRegion.fromTileX(tileX);
        out[1] = LayoutRegion.fromTileY(tileY);
    }

    /**
     * Returns the index of the walkable access slot closest to (x, y) by Manhattan distance, or -1
     * when none qualify. With onlyFree, reserved slots and tiles already holding an actor other
     * than exclude are skipped unless flag bit 22 allows sharing. Ties keep the lower index
     * because the comparison is strict.
     */
    public final int findNearestSlot(int x, int y, boolean onlyFree, Unit2 exclude) {
        int count;
        LayoutRegion map = getTileMap();
        int[] pt = scratch;
        if ((count = map.getAccessCount(this.unitType)) > 0) {
            int best = -1;
            int bestDist = Integer.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                int dist;
                if (!onlyFree || isSlotFree(i)) {
                    // getOffset writes into the shared scratch array, so its result is copied to
                    // ox and oy at once.
                    getOffset(pt, i);
                    int ox = pt[0];
                    int oy = pt[1];
                    if (map.isWalkable(ox, oy)) {
                        if (onlyFree && !hasFlagA(4194304)) {
                            int fx = LayoutRegion.toTileX(ox);
                            int gy = LayoutRegion.toTileY(oy);
                            boolean taken = false;
                            Unit2[] others = this.world.getActors();
                            for (int j = 0; j < others.length && !taken; j++) {
                                Unit other;
                                if ((other = (Unit) others[j]) != exclude) {
                                    int otherX = LayoutRegion.toTileX(other.posX);
                                    int otherY = LayoutRegion.toTileY(other.posY);
                                    if (otherX == fx && otherY == gy) {
                                        taken = true;
                                    }
                                }
                            }
                            if (taken) {
                                continue;
                            }
                        }
                        if ((dist = Math.abs(x - ox) + Math.abs(y - oy)) < bestDist) {
                            bestDist = dist;
                            best = i;
                        }
                    }
                }
            }
            return best;
        }
        return -1;
    }

    /**
     * Three reservation modes by flag: bit 22 (4194304) always accepts, bit 23 (8388608) reserves
     * one bit per slot, e.g. slot 2 with occupancy 1 gives 5, and otherwise the whole unit is
     * taken once by setting occupancy to -1.
     */
    public final boolean tryReserve(int slot) {
        if (hasFlagA(4194304)) {
            return true;
        }
        if (hasFlagA(8388608)) {
            if ((this.occupancy & 1 << slot) == 0) {
                this.occupancy |= 1 << slot;
                return true;
            }
        } else if (this.occupancy == 0) {
            this.occupancy = -1;
            return true;
        }
        return false;
    }

    /**
     * Undoes tryReserve in the matching mode: clears the slot bit in per-slot mode, and otherwise
     * frees the whole unit whatever slot is passed.
     */
    public final void release(int slot) {
        if (hasFlagA(8388608)) {
            this.occupancy &= ~(1 << slot);
            return;
        }
        this.occupancy = 0;
    }

    public final boolean isFree() {
        if (hasFlagA(4194304)) {
            return true;
        }
        if (this.occupancy == 0) {
            return true;
        }
        return false;
    }

    /**
     * In per-slot mode the unit is full when all count low bits are set, e.g. count 3 gives the
     * limit 7, so occupancy 5 (slots 0 and 2) still has room.
     */
    public final boolean hasCapacity() {
        if (isFree()) {
            return true;
        }
        int count = getTileMap().getAccessCount(this.unitType);
        if (hasFlagA(8388608) && this.occupancy < (1 << count) - 1) {
            return true;
        }
        return false;
    }

    /**
     * Only the slot bit is tested, so after a whole-unit reservation (occupancy -1) every slot
     * reads as taken.
     */
    public final boolean isSlotFree(int slot) {
        if ((this.occupancy & 1 << slot) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Saved state word for this unit on the current level, or 0 when the unit has no targetId
     * entry (-1).
     */
    private int getCellFlags() {
        if (this.targetId == -1) {
            return 0;
        }
        LayoutRegion map = getTileMap();
        ScheduleState sched = getBoard();
        return sched.getSavedFlags(map.getLevelIndex(), this.targetId);
    }

    /**
     * Saved time for this unit on the current level, or -1 when it has no targetId entry; init
     * compares it with the schedule clock.
     */
    private int getCellIndex() {
        if (this.targetId == -1) {
            return -1;
        }
        LayoutRegion map = getTileMap();
        ScheduleState sched = getBoard();
        return sched.getSavedTime(map.getLevelIndex(), this.targetId);
    }

    /**
     * Packs the state into the saved word that init reads back. The low 24 bits hold state for
     * unitType 92 and category 16, or cooldown on level 0; bits 24 and 25 hold combat and build,
     * and bits 26 to 28 hold behaviors 16384, 32768 and 65536. The whole word is rewritten each
     * time.
     */
    private void refreshAttributes() {
        if (this.targetId == -1) {
            return;
        }
        LayoutRegion map = getTileMap();
        ScheduleState sched = getBoard();
        int bits = 0;
        if (this.unitType == 92) {
            bits = this.state;
        } else if (getType() == 16) {
            bits = this.state;
        }
        if (hasFlagA(67108864) && hasBehavior(256)) {
            bits |= 16777216;
        }
        if (hasFlagA(134217728) && hasBehavior(512)) {
            bits |= 33554432;
        }
        if (map.getLevelIndex() == 0 && hasFlagA(201326592)) {
            bits |= this.cooldown;
        }
        if (hasBehavior(32768)) {
            bits |= 134217728;
        }
        if (hasBehavior(16384)) {
            bits |= 67108864;
        }
        if (hasBehavior(65536)) {
            bits |= 268435456;
        }
        sched.setSavedFlags(map.getLevelIndex(), this.targetId, bits);
    }

    /**
     * Category 16 can act only while its base layer and overlay are both idle and its state is not
     * 1; every other category can act only in state 0.
     */
    public boolean canAct() {
        if (getType() == 16) {
            if (!isPrimaryBusy() && !isSlotBusy(1) && this.state != 1) {
                return true;
            }
            return false;
        }
        if (this.state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Category 16 is never idle while its base layer or overlay is playing; otherwise idle means
     * state 1.
     */
    public final boolean isIdle() {
        if (getType() == 16 && (isPrimaryBusy() || isSlotBusy(1))) {
            return false;
        }
        if (this.state == 1) {
            return true;
        }
        return false;
    }

    /**
     * The category setter runs before state is stored. Several setters store the state themselves
     * because setFrame and refreshView may read it. Storing also resets idleTicks, and unitType 92
     * saves the new state right away.
     */
    public final void setState(int h) {
        int type;
        if ((type = getType()) == 2) {
            configureRally(h);
        } else if (type == 3) {
            setAttackOrder(h);
        } else if (type == 7) {
            setMovement(h);
        } else if (type == 8) {
            setCarry(h);
        } else if (type == 10) {
            setBuildState(h);
        } else if (type == 17) {
            setMoveState(h);
        } else if (type == 19) {
            setBlockState(h);
        } else if (type == 16) {
            setAnimByState(h);
        } else if (this.unitType == 92) {
            setGuardState(h);
        }
        this.state = h;
        this.idleTicks = 0;
        if (this.unitType == 92) {
            refreshAttributes();
        }
    }

    /**
     * Called each frame with elapsed time d. It feeds the cooldown timer, advances layers by
     * category and applies state changes when layers finish. The destroy checks at the end test
     * unitType rather than the category.
     */
    public void tick(int d) {
        this.idleTicks += d;
        // Every 4000 accumulated units add one to cooldown, keeping the remainder, e.g. 3900 + 250
        // leaves 150. The timer stops during combat or build.
        if (hasFlagA(201326592) && !hasBehavior(768)) {
            this.moveTimer += d;
            if (this.moveTimer > 4000) {
                this.moveTimer -= 4000;
                tickCooldown(1);
            }
        }
        // Behavior 1, set by playAction for actions 36 and 37, replaces the caller's delta with
        // the world's frameDelta for the layer updates below.
        if (hasBehavior(1)) {
            d = world.frameDelta;
        }
        int type = this.unitType;
        int kind;
        if ((kind = getType()) == 3) {
            updateMoving(d);
        } else if (kind == 16) {
            updateAnim(d);
        } else {
            applyMove(d);
            // When the base animation ends, category 7 moves to state 2 and unitType 92 returns
            // from state 2 to state 1.
            if (!isPrimaryBusy()) {
                if (kind == 7) {
                    setState(2);
                } else if (this.unitType == 92 && this.state == 2) {
                    setState(1);
                }
            }
            // Category 8 waits on layer 2: when it ends, state 2 becomes 1 and any other state
            // becomes 0.
            if (kind == 8) {
                checkSlot(d, 2);
                if (!isSlotBusy(2)) {
                    if (this.state == 2) {
                        setState(1);
                    } else {
                        setState(0);
                    }
                }
            }
        }
        // unitType 7 removes itself once its base animation ends; unitType 8 removes itself after
        // more than 1500 units without a state change.
        if (type == 7) {
            if (!isPrimaryBusy()) {
                destroy();
                return;
            }
        } else if (type == 8 && this.idleTicks > 1500) {
            destroy();
        }
    }

    /**
     * Behavior 2048 speeds the base and overlay layers up and 4096 slows them down. The shift
     * turns d into 16.16 fixed point, where 81920 and 49152 are 1.25 and 0.75. Effects are sent
     * only when a layer's advance reports true and a move direction is set.
     */
    public final void applyMove(int d) {
        int boosted = d;
        if (hasBehavior(2048)) {
            boosted = MathUtil.fixedMul(d << 16, 81920) >> 16;
        } else if (hasBehavior(4096)) {
            boosted = MathUtil.fixedMul(d << 16, 49152) >> 16;
        }
        boolean moved = checkSlot(boosted, 0);
        if (checkSlot(boosted, 1)) {
            moved = true;
        }
        if (this.moveDir != -1 && moved) {
            moveSlots();
        }
    }

    /**
     * Returns false for a layer that was never created, so callers can poll slots that may not
     * exist.
     */
    public final boolean checkSlot(int d, int slot) {
        ArrowIcon icon;
        if ((icon = getSlot(slot)) != null) {
            return icon.advance(d);
        }
        return false;
    }

    /**
     * Sends moveDir for each point of the active layer. If the overlay is active, its points start
     * at 0 and are offset by the base layer's point 1, or by -30 in y with behavior 1024;
     * otherwise the base layer's points start at 1, since point 0 is skipped.
     */
    public final void moveSlots() {
        int[] off = scratch;
        ArrowIcon first = getSlot(0);
        ArrowIcon second = getSlot(1);
        int startIdx = 1;
        ArrowIcon active = first;
        int offX = 0;
        int offY = 0;
        if (second != null && second.isActive()) {
            active = second;
            startIdx = 0;
            if (first.getPoint(off, 1)) {
                offX = off[0];
                offY = off[1];
            } else if (hasBehavior(1024)) {
                offY = -30;
            }
        }
        int count;
        if ((count = active.getPointCount()) > startIdx) {
            LayoutRegion map = getTileMap();
            // Category 16 sends no map effects here; it plays moveDir on one extra layer, chosen
            // as 2 + slot count - frame index, e.g. 8 slots at frame 3 gives layer 7.
            if (getType() == 16) {
                int frame = active.frameIndex;
                ensureSlot(2 + getSlotCount() - frame).play(this.moveDir, 16);
                return;
            }
            for (int i = startIdx; i < count; i++) {
            int cx = this.posX;
            int py = this.posY;
                int ax = map.toIsoX(cx, py);
                int ay = map.toIsoY(cx, py);
                active.getPoint(off, i);
                // Offsets are shifted into isometric units, the sum is converted back to tile
                // coordinates, and the negated y offset (plus 5 with flag bit 19) becomes the
                // effect's pull value.
                int tx = ax + (off[0] + offX << 16);
                int ty = ay + (off[1] + offY << 16);
                int tileX = map.fromIsoX(tx, ty);
                int tileY = map.fromIsoY(tx, ty);
                int pull = -(off[1] + offY);
                if (hasFlagA(524288)) {
                    pull += 5;
                }
                this.world.addEffect(tileX, tileY, this.moveDir, pull);
            }
        }
    }

    /**
     * Reacts to events by unit type or category and always returns false. unitType 92 resets on
     * 150, unitType 9 marks its entry collected and removes itself on 151, category 10 handles 152
     * to 155, category 22 switches between behaviors 16384 and 32768, and category 16 sets the
     * completeAction bonus bit on 114.
     */
    public boolean onEvent(int event, Unit2 sender) {
        if (this.unitType == 92) {
            if (event == 150) {
                setState(0);
            }
        } else if (this.unitType == 9) {
            if (event == 151) {
                if (targetId != -1) {
                    getTileMap().markCollected(targetId);
                }
                destroy();
            }
        } else if (getType() == 10) {
            // For category 10, events 152 and 155 go to state 1 and, for a sender with targetId 0,
            // forward event 23 unless board flag (0, 1) is set. Event 153 returns to state 0 only
            // when the position is no longer occupied.
            if (event != 152 && event != 155) {
                if (event == 153) {
                    if (!world.isOccupied(0, this.posX, this.posY)) {
                        setState(0);
                    }
                } else if (event == 154 && ((Unit) sender).targetId == 0) {
                    this.world.postEvent(24, sender, this);
                }
            } else {
                setState(1);
                if (((Unit) sender).targetId == 0 && !getBoard().isFlagSet(0, 1)) {
                    this.world.postEvent(23, sender, this);
                }
            }
        } else if (getType() == 22) {
            if (event == 133) {
                removeBehavior(16384);
                addBehavior(32768);
                refreshAttributes();
            } else if (event == 132) {
                addBehavior(16384);
                removeBehavior(32768);
                refreshAttributes();
            }
        } else if (getType() == 16 && event == 114) {
            addBehavior(65536);
            refreshAttributes();
        }
        return false;
    }

    /**
     * Combat is saved through behavior 256 before refreshAttributes runs, so a reload restarts it.
     * Categories 15, 22 and 23 leave rest first.
     */
    public final void startCombat() {
        addBehavior(256);
        switch (getType()) {
            case 15:
            case 22:
            case 23:
                endRest();
                break;
        }
        refreshAttributes();
        setSlotAnim(29, 20);
        this.world.playSound((byte) 8);
    }

    /**
     * Clearing the overlay ends the animation started by startCombat or startBuild. Any other
     * overlay is cleared too, since both share layer 1.
     */
    public final void stopCombat() {
        removeBehavior(256);
        refreshAttributes();
        clearSlot();
    }

    public final void startBuild() {
        addBehavior(512);
        refreshAttributes();
        setSlotAnim(42, 20);
        this.world.playSound((byte) 9);
    }

    public final void stopBuild() {
        removeBehavior(512);
        refreshAttributes();
        clearSlot();
    }

    /**
     * Only level 0 changes the cooldown; elsewhere the call does nothing. For example 290 + 15 =
     * 305 passes 300, resets to 0 and starts combat with flag bit 26, or build otherwise.
     */
    public final void tickCooldown(int dt) {
        if (getTileMap().getLevelIndex() != 0) {
            return;
        }
        this.cooldown += dt;
        if (this.cooldown > 300) {
            this.cooldown = (short) 0;
            if (hasFlagA(67108864)) {
                startCombat();
            } else {
                startBuild();
            }
        }
        refreshAttributes();
    }

    /**
     * Categories 15, 18, 22 and 23 switch to variant 1. Category 22 also gets behavior 32768
     * unless 16384 or 32768 is already set (49152), and category 8 goes to state 2. Each rest call
     * adds 15 to the cooldown.
     */
    public final void startRest() {
        int type;
        if ((type = getType()) == 15 || type == 22 || type == 18 || type == 23) {
            setFrameFor(1);
        }
        if (type == 22 && !hasBehavior(49152)) {
            addBehavior(32768);
        } else if (type == 8) {
            setState(2);
        }
        addBehavior(64);
        tickCooldown(15);
    }

    /**
     * Mirrors startRest: the same categories go back to variant 0, category 8 goes to state 3
     * instead, and the rest bit is cleared.
     */
    public final void endRest() {
        int type;
        if ((type = getType()) != 15 && type != 22 && type != 18 && type != 23) {
            if (type == 8) {
                setState(3);
            }
        } else {
            setFrameFor(0);
        }
        removeBehavior(64);
        tickCooldown(15);
    }

    /**
     * Behavior 128 is dropped before playFrame so the action plays in mode 16; actions 36 and 37
     * also make tick use the world frame delta.
     */
    public final void playAction(int action, int shift) {
        removeBehavior(128);
        playFrame(action);
        if (action == 36 || action == 37) {
            addBehavior(1);
        }
        setShift(shift);
    }

    /**
     * Stores the number drawn by spawnEffect and plays frame 203 with a shift of 30.
     */
    public final void setPriority(int n) {
        this.sequence = n;
        playFrame(203);
        setShift(30);
    }

    // Draws the floating value, rising as the idle time approaches 1500.
    private void spawnEffect(int x, int y) {
        ScreenCanvas screen = this.engine;
        // Both ends of the range are fixed, so only idleTicks changes the vertical offset from its
        // -40 start.
        int rise = -40 + MathUtil.fixedMul(MathUtil.fraction(0, 1500, this.idleTicks),
                -30);
        ImageRef image = screen.getOverlayImage();
        screen.setOverlayValue(this.sequence);
        screen.drawImage(image, 0, x, y + rise, 17);
    }

    public final void markPassive() {
        setState(1);
    }

    public final void markActive() {
        setState(0);
    }

    /**
     * Category 2 setter: state 1 sets move direction 45 and variant 1; every other state clears
     * the direction and shows variant 0.
     */
    private void configureRally(int rally) {
        int dir;
        int variant;
        switch (rally) {
            case 1:
                dir = 45;
                variant = 1;
                break;
            default:
                dir = -1;
                variant = 0;
                break;
        }
        setMoveDir(dir);
        setFrameFor(variant);
    }

    /**
     * Moves states 0 and 3 to 2; states 1 and 2 stay as they are.
     */
    public final void resetOrder() {
        if (this.state == 0 || this.state == 3) {
            setState(2);
        }
    }

    /**
     * Moves states 1 and 2 to 3, so after resetOrder a call here always ends in state 3.
     */
    public final void reportOrder() {
        if (this.state == 1 || this.state == 2) {
            setState(3);
        }
    }

    public final boolean isReady() {
        if (this.state == 1) {
            return true;
        }
        return false;
    }

    /**
     * Screen position of point 0 of layer 2 relative to the unit's projected position, without
     * offsetX, offsetY or the map origin. Layer 2 must already exist.
     */
    public final void getTargetPosition(int[] out) {
        LayoutRegion map;
        int dx = (map = getTileMap()).toScreenX(this.posX, this.posY);
        int dy = map.toScreenY(this.posX, this.posY);
        ArrowIcon icon;
        (icon = getSlot(2)).getPoint(out, 0);
        out[0] += dx;
        out[1] += dy;
    }

    /**
     * Category 3 update: layers advance as usual, and when layer 2 ends, state 2 becomes 1 and
     * state 3 becomes 0.
     */
    private void updateMoving(int dt) {
        applyMove(dt);
        checkSlot(dt, 2);
        if (!isSlotBusy(2)) {
            if (this.state == 2) {
                setState(1);
                return;
            }
            if (this.state == 3) {
                setState(0);
            }
        }
    }

    /**
     * Category 3 setter: modes 1, 2 and 3 play codes 158, 157 and 159 on layer 2 at the current
     * facing, mode 1 with play mode 20 and the others with 16; any other mode deactivates layer 2.
     */
    private void setAttackOrder(int mode) {
        int code = -1;
        boolean flag = true;
        switch (mode) {
            case 1:
                code = 158;
                break;
            case 2:
                code = 157;
                flag = false;
                break;
            case 3:
                code = 159;
                flag = false;
                break;
        }
        ArrowIcon icon = ensureSlot(2);
        if (code != -1) {
            icon.play(getTileMap().getFacingFrame(code, this.facing), flag ? 20 :
                    16);
        } else {
            icon.setActive(false);
        }
    }

    /**
     * Uses the first other unit of category 4: a lower targetId than that unit gives 512, an equal
     * or higher one gives 1024, and no such unit gives 512.
     */
    public final int getAttackBonus() {
        Unit[] units = this.world.getUnits();
        Unit rival = null;
        for (int i = 0; i < units.length; i++) {
            Unit candidate;
            if ((candidate = units[i]) != this && candidate.getType() == 4) {
                rival = candidate;
                break;
            }
        }
        if (rival != null) {
            if (this.targetId < rival.targetId) {
                return 512;
            }
            return 1024;
        }
        return 512;
    }

    /**
     * True when the 1 by 1 area at the unit's tile is not blocked for its facing, and never for
     * unitType 40.
     */
    public final boolean canStep() {
        if (!getTileMap().isAreaBlocked(LayoutRegion.toTileX(this.posX), LayoutRegion.toTileY(this.posY), 1, 1, this.facing) && this.unitType != 40) {
            return true;
        }
        return false;
    }

    /**
     * Inverse of getLinkedUnit: finds the category 8 unit whose spawn point holds this unit, or
     * null. Each check overwrites scratch.
     */
    public final Unit findHolder() {
        Unit[] units = this.world.getUnits();
        for (int i = 0; i < units.length; i++) {
            Unit holder;
            if ((holder = units[i]).getType() == 8 && holder.getLinkedUnit() == this) {
                return holder;
            }
        }
        return null;
    }

    public final void setIdle() {
        setState(1);
    }

    public final void setDefault() {
        setState(0);
    }

    /**
     * Category 7 setter: mode 1 shows variant 1, clears behavior 128 and sets move direction 43;
     * any other mode clears the direction and keeps 128.
     */
    private void setMovement(int mode) {
        int variant = 0;
        boolean keepFlag = true;
        int dir = -1;
        if (mode == 1) {
            variant = 1;
            keepFlag = false;
            dir = 43;
        }
        this.moveDir = (short) dir;
        setBehavior(128, keepFlag);
        setFrameFor(variant);
    }

    public final boolean isSearching() {
        if (this.state == 2) {
            return true;
        }
        return false;
    }

    /**
     * The companion gets targetId -1, so it has no saved word and refreshAttributes does nothing
     * for it.
     */
    private void spawnLinkedUnit() {
        int[] pt = scratch;
        computeSpawnPoint(pt);
        this.world.spawnUnit(40, pt[0], pt[1], pt[2], -1);
    }

    /**
     * The companion is looked up by type 40 at the spawn point rather than stored, so the two
     * units stay linked only while it sits at that point.
     */
    public final Unit getLinkedUnit() {
        int[] pt = scratch;
        computeSpawnPoint(pt);
        return this.world.findUnitAt(40, pt[0], pt[1]);
    }

    /**
     * Facing 0 places the point at (+524288, -524288) from the position with direction 2; any
     * other facing uses the mirrored offset with direction 3. The result goes to out[0..2].
     */
    private void computeSpawnPoint(int[] out) {
        int cx = this.posX;
        int py = this.posY;
        int dirCode = 3;
        int spawnX;
        int spawnY;
        if (this.facing == 0) {
            spawnX = cx + 524288;
            spawnY = py - 524288;
            dirCode = 2;
        } else {
            spawnX = cx - 524288;
            spawnY = py + 524288;
        }
        out[0] = spawnX;
        out[1] = spawnY;
        out[2] = dirCode;
    }

    /**
     * Category 8 setter: states 1, 2 and 3 play the type variant with the same number on layer 2
     * at the current facing, state 1 in mode 20 and the others in mode 16; any other state turns
     * layer 2 off.
     */
    public final void setCarry(int h) {
        this.state = h;
        int kind = -1;
        int flag = 20;
        switch (h) {
            case 1:
                kind = 1;
                break;
            case 2:
                kind = 2;
                flag = 16;
                break;
            case 3:
                kind = 3;
                flag = 16;
                break;
        }
        if (kind != -1) {
            LayoutRegion map;
            int entry = (map = getTileMap()).getTypeVariant(this.unitType, kind);
            int img = map.getFacingFrame(entry, this.facing);
            ensureSlot(2).play(img, flag);
        } else {
            ensureSlot(2).setActive(false);
        }
    }

    /**
     * Category 10 setter: state 0 shows variant 0 and clears rest, state 1 shows variant 1 with a
     * shift of -15 and sets rest. refreshView then marks the footprint only while not resting, and
     * the shift is set last, after refreshView's own offsets.
     */
    private void setBuildState(int h) {
        this.state = h;
        int variant = -1;
        int shift = 0;
        switch (h) {
            case 0:
                variant = 0;
                shift = 0;
                removeBehavior(64);
                break;
            case 1:
                variant = 1;
                shift = -15;
                addBehavior(64);
                break;
        }
        setFrameFor(variant);
        refreshView(!hasBehavior(64));
        setShift(shift);
    }

    public final void activate() {
        setFrameFor(1);
    }

    public final void deactivate() {
        setFrameFor(0);
        tickCooldown(15);
    }

    /**
     * Finds the first two schedule entries of the type's required kind. With none it returns the
     * fixed icon 208; otherwise it composes one or two entry images (entry 0 uses the default
     * image) into icon slot -10 and returns -10.
     */
    private final int chooseIcon() {
        int first = -1;
        int second = -1;
        int slotKind = getTileMap().getRequiredKind(this.unitType);
        ScheduleState sched;
        int count = (sched = getBoard()).entryCount;
        for (int idx = 0; idx < count; idx++) {
            int found;
            if ((found = sched.getEntryKind(idx)) == slotKind) {
                if (first == -1) {
                    first = idx;
                } else if (second == -1) {
                    second = idx;
                }
            }
        }
        if (first == -1 && second == -1) {
            return 208;
        }
        ScreenCanvas screen = this.engine;
        ImageRef base;
        if (first == 0) {
            base = screen.getDefaultImage();
        } else {
            base = screen.getImage(sched.getEntryImageId(first));
        }
        if (second == -1) {
            screen.composeIcon(-10, 209, base);
        } else {
            screen.composePairIcon(-10, 210, base, screen.getImage(sched.getEntryImageId(second)));
        }
        return -10;
    }

    /**
     * Maps codes 9 to 13 to unit types 18, 21, 19, 22 and 20; any other code gives -1, which
     * transform stores as is.
     */
    private static final int mapUnitCode(int code) {
        switch (code) {
            case 9:
                return 18;
            case 10:
                return 21;
            case 11:
                return 19;
            case 12:
                return 22;
            case 13:
                return 20;
            default:
                return -1;
        }
    }

    /**
     * Layer action per unit type 18 to 22; only types 21 and 22 use variant to choose between two
     * actions.
     */
    private static final int mapActionId(int code, int variant) {
        switch (code) {
            case 18:
                return 272;
            case 19:
                return 273;
            case 20:
                return 274;
            case 21:
                if (variant == 0) {
                    return 270;
                }
                return 271;
            case 22:
                if (variant == 0) {
                    return 276;
                }
                return 277;
            default:
                return -1;
        }
    }

    /**
     * Reward group per unit type 18 to 22, used by completeAction for the board totals.
     */
    private static final int mapGroupCode(int code) {
        switch (code) {
            case 18:
                return 15;
            case 19:
                return 17;
            case 20:
                return 23;
            case 21:
                return 16;
            case 22:
                return 19;
            default:
                return -1;
        }
    }

    /**
     * Extra-layer count: 5 when the type flags have bit 16, otherwise 8, so the extra layers run
     * from index 2 to 6 or 2 to 9.
     */
    private int getSlotCount() {
        if (hasSpecialRange()) {
            return 5;
        }
        return 8;
    }

    private boolean hasSpecialRange() {
        if ((getTileMap().getTypeFlags(this.unitType) & 65536) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Changes this unit into the type mapped from code, updates the map entry, icon and saved
     * word, and enters state 2. Types with the bit 16 range also start overlay 275 and set the
     * move direction from the action table.
     */
    public final void transform(int code) {
        LayoutRegion map;
        int newType = mapUnitCode(code);
        this.unitType = newType;
        (map = getTileMap()).setEntryType(this.targetId, newType);
        this.baseIcon = (short) map.getTypeIcon(newType);
        this.state = 2;
        refreshAttributes();
        removeBehavior(128);
        if (hasSpecialRange()) {
            playFrame(279);
            setSlotAnim(275, 16);
            setMoveDir(mapActionId(newType, 0));
            return;
        }
        playFrame(280);
    }

    /**
     * State 3 upgrades to state 1. Other states upgrade to state 1 only for bit 16 types;
     * otherwise they go to state 3 with frame 281 and no schedule events. An upgrade records event
     * 39, plus 40, 41 or 42 for unit types 21, 19 and 20.
     */
    public final void upgrade() {
        boolean upgraded = false;
        switch (this.state) {
            case 3:
                upgraded = true;
                this.state = 1;
                removeBehavior(128);
                playFrame(282);
                setSlotAnim(283, 16);
                setMoveDir(mapActionId(this.unitType, 0));
                break;
            default:
                if (hasSpecialRange()) {
                    upgraded = true;
                    this.state = 1;
                    removeBehavior(128);
                    playFrame(279);
                    setSlotAnim(275, 16);
                    setMoveDir(mapActionId(this.unitType, 1));
                    break;
                }
                this.state = 3;
                removeBehavior(128);
                playFrame(281);
                break;
        }
        if (upgraded) {
            ScheduleState sched;
            (sched = getBoard()).recordEvent(39);
            if (this.unitType == 21) {
                sched.recordEvent(40);
            } else if (this.unitType == 19) {
                sched.recordEvent(41);
            } else if (this.unitType == 20) {
                sched.recordEvent(42);
            }
        }
        refreshAttributes();
    }

    /**
     * Plays frame 203 on the overlay and on layers 2 to 9, the largest range getSlotCount allows;
     * layers that do not exist yet are not created.
     */
    private void clearSlots() {
        setSlotAnim(203, 16);
        for (int i = 2; i <= 9; i++) {
            ArrowIcon layer;
            if ((layer = getSlot(i)) != null) {
                layer.play(203, 16);
            }
        }
    }

    /**
     * Fills the extra layers from the highest index down, e.g. 8 layers go from 9 to 2, each
     * started from its first frame.
     */
    private void setSlotFrames(int variant) {
        int actionId = mapActionId(this.unitType, variant);
        int count = getSlotCount();
        int last = 2 + count - 1;
        for (int i = 0; i < count; i++) {
            ArrowIcon layer;
            (layer = ensureSlot(last - i)).play(actionId, 16);
            layer.rewind();
        }
    }

    /**
     * Adds the layer count, plus 2 once if the event 114 bonus bit is set, to the board total and
     * its group, e.g. 5 + 2 = 7. Bit 16 types then go back to unitType 17; others enter state 3.
     */
    public final void completeAction() {
        int group = mapGroupCode(this.unitType);
        int count = getSlotCount();
        if (hasBehavior(65536)) {
            count += 2;
            removeBehavior(65536);
        }
        getBoard().addTotal(count);
        getBoard().addToGroup(group, count);
        this.world.showReward(group, count, 296, 722);
        if (hasSpecialRange()) {
            resetIdle();
        } else {
            setState(3);
        }
        clearSlots();
        refreshAttributes();
    }

    /**
     * Turns the unit into unitType 17 in state 0, updates the map entry and icon, clears every
     * layer to frame 203, and plays frame 278.
     */
    public final void resetIdle() {
        this.unitType = 17;
        getTileMap().setEntryType(this.targetId, 17);
        this.baseIcon = (short) getTileMap().getTypeIcon(17);
        this.state = 0;
        clearSlots();
        removeBehavior(128);
        playFrame(278);
        refreshAttributes();
    }

    /**
     * Category 16 setter: state 1 fills the extra layers and starts the overlay, state 2 does so
     * only for bit 16 types, state 3 shows 281, and others show 278. Behavior 128 is dropped and
     * the base layer is rewound, so the chosen frame always starts over in mode 16.
     */
    private void setAnimByState(int h) {
        int frame;
        this.state = h;
        switch (h) {
            case 1:
                setSlotFrames(1);
                int overlayFrame = 283;
                frame = 282;
                if (hasSpecialRange()) {
                    overlayFrame = 275;
                    frame = 279;
                }
                ArrowIcon overlay;
                (overlay = ensureSlot(1)).play(overlayFrame, 16);
                overlay.rewind();
                break;
            case 3:
                frame = 281;
                break;
            default:
                frame = 278;
                break;
            case 2:
                if (hasSpecialRange()) {
                    setSlotFrames(0);
                    frame = 279;
                    ArrowIcon layer;
                    (layer = ensureSlot(1)).play(275, 16);
                    layer.rewind();
                    break;
                }
                frame = 280;
                break;
        }
        removeBehavior(128);
        playFrame(frame);
        getSlot(0).rewind();
    }

    /**
     * All extra layers advance before applyMove, so moveSlots sees the frames for this tick.
     */
    private void updateAnim(int d) {
        int count = getSlotCount();
        for (int i = 0; i < count; i++) {
            checkSlot(d, 2 + i);
        }
        applyMove(d);
    }

    public final void setDirectionA() {
        setFrameFor(1);
    }

    public final void setDirectionB() {
        setFrameFor(0);
    }

    public final void setDoneOrder() {
        setState(1);
    }

    /**
     * The cooldown step runs before the state change, so combat or build may start on level 0
     * before the unit returns to state 0.
     */
    public final void stopAndRetreat() {
        tickCooldown(15);
        setState(0);
    }

    /**
     * Category 17 setter: state 1 sets direction 43 and variant 1; every other state clears the
     * direction and shows variant 0.
     */
    private void setMoveState(int h) {
        int dir;
        int variant;
        this.state = h;
        switch (h) {
            case 1:
                dir = 43;
                variant = 1;
                break;
            default:
                dir = -1;
                variant = 0;
                break;
        }
        setMoveDir(dir);
        setFrameFor(variant);
    }

    public final void setWaitA() {
        setState(1);
    }

    public final void setWaitB() {
        setState(0);
    }

    /**
     * Category 19 setter with the same mapping as setMoveState.
     */
    private void setBlockState(int h) {
        int dir;
        int variant;
        this.state = h;
        switch (h) {
            case 1:
                dir = 43;
                variant =
                        1;
                break;
            default:
                dir = -1;
                variant = 0;
                break;
        }
        setMoveDir(dir);
        setFrameFor(variant);
    }

    /**
     * Notifies other with event 21, turns toward it, then turns to the opposite facing, e.g.
     * facing 1 becomes 3, and enters state 2.
     */
    public final void attachTo(Unit2 other) {
        this.world.postEvent(21, other, this);
        faceUnit((Unit) other);
        setFacing((this.facing + 2) % 4);
        setState(2);
    }

    /**
     * unitType 92 setter: mode 1 plays overlay 42 in mode 4 with variant 2, mode 2 plays it in
     * mode 20 with variant 1 and clears behavior 128, and other modes clear the overlay and show
     * variant 0.
     */
    private void setGuardState(int mode) {
        boolean keepFlag = true;
        int variant;
        switch (mode) {
            case 1:
                setSlotAnim(42, 4);
                variant = 2;
                break;
            case 2:
                setSlotAnim(42, 20);
                variant = 1;
                keepFlag = false;
                break;
            default:
                clearSlot();
                variant = 0;
                break;
        }
        setBehavior(128, keepFlag);
        setFrameFor(variant);
    }

    /**
     * Returns null above the highest layer made so far; ensureSlot grows the array when needed.
     */
    public final ArrowIcon getSlot(int index) {
        if (index < this.layers.length) {
            return this.layers[index];
        }
        return null;
    }

    /**
     * Grows the layer array to exactly index + 1 and creates any missing layer in the inactive
     * state, so a layer made on demand draws nothing until play is called.
     */
    public final ArrowIcon ensureSlot(int index) {
        if (index >= this.layers.length) {
            ArrowIcon[] grown = new ArrowIcon[index + 1];
            System.arraycopy(this.layers, 0, grown, 0, this.layers.length);
            this.layers = grown;
        }
        if (this.layers[index] == null) {
            ArrowIcon layer = new ArrowIcon();
            this.layers[index] = layer;
            layer.setActive(false);
        }
        return this.layers[index];
    }

    public final void setSlotAnim(int anim, int mode) {
        ArrowIcon layer;
        (layer = ensureSlot(1)).play(anim, mode);
    }

    public final void clearSlot() {
        ArrowIcon layer;
        if ((layer = getSlot(1)) != null) {
            layer.setActive(false);
        }
    }

    public final void setMoveDir(int dir) {
        this.moveDir = (short) dir;
    }

    /**
     * Both getters refresh the cache first, so they reflect moves and shifts made since the last
     * draw.
     */
    public final int getTargetX() {
        updateScreenPos();
        return this.screenX;
    }

    public final int getTargetY() {
        updateScreenPos();
        return this.screenY;
    }

    /**
     * The same value goes to both axes; refreshView writes separate values to offsetX and offsetY
     * directly.
     */
    public final void setShift(int shift) {
        this.offsetX = shift;
        this.offsetY = shift;
        this.dirty = true;
    }

    /**
     * Holds at most two links; a third is ignored until removeLink frees a place.
     */
    public final void addLink(Unit2 link) {
        if (this.linkedFirst == null) {
            this.linkedFirst = link;
        } else if (this.linkedSecond == null) {
            this.linkedSecond = link;
        }
    }

    public final void removeLink(Unit2 link) {
        if (this.linkedFirst == link) {
            this.linkedFirst = null;
        }
        if (this.linkedSecond == link) {
            this.linkedSecond = null;
        }
    }

    /**
     * Paints at the map origin plus the projected position. unitType 8 draws only its floating
     * value. Otherwise it draws the base layer, then layer 2 for category 8, then the overlay,
     * then the extra layers for category 16, then layer 2 for category 3, and last the linked
     * objects with a facing frame.
     */
    @Override
    public void draw(Graphics graphics) {
        LayoutRegion map = getTileMap();
        int[] off = scratch;
        int originX = map
                .getOriginX();
        int originY = map.getOriginY();
        int x = originX + map.toScreenX(this.posX, this.posY);
        int y = originY + map.toScreenY(this.posX, this.posY);
        if (this.unitType == 8) {
            spawnEffect(x, y);
            return;
        }
        ArrowIcon base;
        (base = getSlot(0)).paint(graphics, x, y);
        int type;
        ArrowIcon carried;
        if ((type = getType()) == 8 && (carried = getSlot(2)) != null && carried.isActive()) {
            carried.paint(graphics, x, y);
        }
        int overlayX = x;
        int overlayY = y;
        ArrowIcon overlay;
        // The overlay is placed at the base frame's point 1, or at point 0 when point 1 is
        // missing, or else at the unit position.
        if ((overlay = getSlot(1)) != null && overlay.isActive()) {
            if (base.getPoint(off, 1)) {
                overlayX += off[0];
                overlayY += off[1];
            } else if (base.getPoint(off, 0)) {
                overlayX += off[0];
                overlayY += off[1];
            }
            overlay.paint(graphics, overlayX, overlayY);
        }
        int overlayAnim;
        // Extra layers are placed at points of the overlay's animation and drawn from the highest
        // index down; with 8 layers, layer 9 uses frame 1 and layer 2 uses frame 8. Overlay frame
        // 203, used by clearSlots, hides them.
        if (type == 16 && overlay != null && (overlayAnim = overlay.animId) != 203) {
            int count;
            for (int slot = (count = getSlotCount()) - 1; slot >= 0; slot--) {
                ArrowIcon layer;
                if ((layer = getSlot(2 + slot)) != null) {
                    ImageUtil.getFramePoint(off, overlayAnim, count - slot, 0);
                    layer.paint(graphics, overlayX + off[0], overlayY + off[1]);
                }
            }
        }
        ArrowIcon extraLayer;
        if (type == 3 && (extraLayer = getSlot(2)).isActive()) {
            extraLayer.paint(graphics, x, y);
        }
        if (hasFlagA(33554432)) {
            if (this.linkedFirst != null) {
                this.linkedFirst.render(graphics);
            }
            if (this.linkedSecond != null) {
                this.linkedSecond.render(graphics);
            }
            ImageUtil.drawFrame(graphics, map.getFacingFrame(
                    map.getTypeVariant(this.unitType, 1), this.facing), 0, x, y);
        }
    }

    /**
     * With z true the footprint is marked on the map; with false it is marked with the clearing
     * values (bias -161, shade 0). Flag bits 19 and 2 skip marking and only set a shift. The
     * footprint extends from the unit's tile toward lower coordinates, e.g. tile (10, 7) with a 2
     * by 3 footprint marks tiles 9 to 10 by 5 to 7.
     */
    public final void refreshView(boolean z) {
        if (hasFlagA(524288)) {
            setShift(5);
            return;
        }
        if (hasFlagA(4)) {
            if (this.unitType == 11) {
                setShift(5);
                return;
            }
            return;
        }
        LayoutRegion map = getTileMap();
        int tileX = LayoutRegion.toTileX(this.posX);
        int tileY = LayoutRegion.toTileY(this.posY);
        int wt = map.getFootprintWidth(this.unitType);
        int ht = map.getFootprintHeight(this.unitType);
        // Facings 1 and 3 are turned a quarter, so width and height trade places.
        if (this.facing == 1 || this.facing == 3) {
            int swap = wt;
            wt = ht;
            ht = swap;
        }
        int bias;
        int shade;
        if (z) {
            if (getType() == 10) {
                bias = 255;
                shade = 32;
            } else if (this.unitType == 117) {
                bias = -129;
                shade = 0;
            } else {
                bias = 255;
                shade = 128;
            }
        } else {
            bias = -161;
            shade = 0;
        }
        map.markArea(tileX - wt + 1, (tileY - ht) + 1, wt, ht, bias, shade);
        this.widthTiles = (byte) wt;
        this.heightTiles = (byte) ht;
        if (hasFlagA(16777216)) {
            setShift(-10);
        } else if (hasFlagA(8)) {
            setShift(0);
        } else if (getType() == 14 || getType() == 12) {
            setShift(20);
        } else if (wt != 0 && ht != 0) {
            this.offsetX = (wt * (-8)) + 4;
            this.offsetY = (ht * (-8)) + 4;
        }
        this.dirty = true;
    }

    /**
     * Turning re-resolves a facing-based frame for the new facing; with pendingFrame -1 the
     * playing frame is kept. An unchanged facing does nothing.
     */
    public final void setFacing(int e) {
        if (this.facing != e) {
            this.dirty = true;
            this.facing = e;
            if (this.pendingFrame != -1) {
                setFrame(this.pendingFrame);
            }
        }
    }

    /**
     * The larger axis decides, and equal sizes go to the y branch. For example (-5, 3) gives 2,
     * (2, 2) gives 1 and (0, -4) gives 3.
     */
    public final void faceToward(int dx, int dy) {
        setFacing(Math.abs(dx) > Math.abs(dy) ? dx < 0 ? 2 : 0 : dy < 0 ? 3 : 1);
    }

    /**
     * Aims at the other unit's far footprint corner, moved back by (size - 1) << 18 on each axis,
     * e.g. width 3 moves it back 524288. This matches refreshView marking toward lower tile
     * coordinates.
     */
    public final void faceUnit(Unit other) {
        int max = Math.max(other.widthTiles - 1,
                0);
        int shiftX = max << 18;
        int shiftY = Math.max(other.heightTiles - 1,
                0) << 18;
        int cornerX = other.posX - shiftX;
        int cornerY = other.posY - shiftY;
        faceToward(cornerX - this.posX, cornerY - this.posY);
    }

    /**
     * The play mode follows behavior 128: 20 while it is set, 16 otherwise.
     */
    public final void playFrame(int frame) {
        getSlot(0).play(frame, hasBehavior(128) ? 20 : 16);
    }

    public final boolean isPrimaryBusy() {
        return this.layers[0].isActive();
    }

    public final boolean isSlotBusy(int slot) {
        ArrowIcon layer;
        if ((layer = getSlot(slot)) != null && layer.isActive()) {
            return true;
        }
        return false;
    }

    /**
     * The raw frame is kept so setFacing can pick the frame for a new facing later.
     */
    public final void setFrame(int frame) {
        this.pendingFrame = (short) frame;
        playFrame(getTileMap().getFacingFrame(frame, this.facing));
    }

    public final void setFrameFor(int variant) {
        setFrame(getTileMap().getTypeVariant(this.unitType, variant));
    }

    /**
     * True when any slot is reserved, when flag bit 18 is set and a tile under the footprint is
     * busy, or when any actor's target is this unit. The footprint scan covers the same area that
     * refreshView marks.
     */
    private boolean canBeTargeted() {
        if (this.occupancy != 0) {
            return true;
        }
        if (hasFlagA(262144)) {
            LayoutRegion map = getTileMap();
            int type = this.unitType;
            int wt = map.getFootprintWidth(type);
            int ht = map.getFootprintHeight(type);
            if (this.facing == 1 || this.facing == 3) {
                int swap = wt;
                wt = ht;
                ht = swap;
            }
            int fx = LayoutRegion.toTileX(this.posX);
            int gy = LayoutRegion.toTileY(this.posY);
            for (int i = 0; i < wt; i++) {
                for (int j = 0; j < ht; j++) {
                    if (map.isTileBusy(fx - i, gy - j)) {
                        return true;
                    }
                }
            }
        }
        Unit2[] actors = this.world.getActors();
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].target == this) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasRoute() {
        LayoutRegion map;
        if ((map = getTileMap()).getRouteCount(this.unitType) <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Counts placements with the unit's own footprint cleared, so its current spot can count; more
     * than one placement means it can go elsewhere. The map is refreshed and the footprint marked
     * again before returning.
     */
    public final boolean canMerge() {
        LayoutRegion map = getTileMap();
        refreshView(false);
        int count = map.countPlacements(this.unitType);
        this.world.refreshMap();
        refreshView(true);
        if (count > 1) {
            return true;
        }
        return false;
    }

    /**
     * True when the first free direction in the clockwise search differs from the current facing,
     * even if the current facing is free.
     */
    public final boolean needsTurn() {
        if (findTurnDirection() != this.facing) {
            return true;
        }
        return false;
    }

    /**
     * Clears the unit's own footprint so it does not block itself, then tries facing + 1 to facing
     * + 4 modulo 4. The last try is the current facing, so with no free direction the facing is
     * kept; e.g. facing 3 tries 0, 1, 2, then 3.
     */
    private int findTurnDirection() {
        LayoutRegion map = getTileMap();
        boolean wasSet;
        if (!(wasSet = hasFlagA(524288))) {
            refreshView(false);
        }
        int dir = this.facing;
        int tx = LayoutRegion.toTileX(this.posX);
        int ty = LayoutRegion.toTileY(this.posY);
        int mask = map.getFreeDirections(this.unitType, tx, ty);
        for (int step = 1; step <= 4; step++) {
            int cand = (dir + step) % 4;
            if ((LayoutRegion.directionMasks[cand] & mask) != 0) {
                dir = cand;
                break;
            }
        }
        if (!wasSet) {
            refreshView(true);
        }
        return dir;
    }

    /**
     * The footprint is cleared before the turn and marked again after it, so the marked area
     * matches the new facing and its swapped width and height.
     */
    public final void resolveFacing() {
        int dir = findTurnDirection();
        refreshView(false);
        moveTo(this.posX, this.posY, dir);
        refreshView(true);
    }
}
