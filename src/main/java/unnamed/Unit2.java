/*
 * Runs one unit's order state machine. An order from startOrder stores a command, a target and two
 * arguments, then steps through the command's phase list from the board: beginPhase starts a phase
 * and closePhase cleans it up, then either begins the next phase (stepCount) or calls
 * completeCommand. Phases switch the unit between update states through setSlotFrames, and tick
 * calls the matching update method each frame until it calls endPhase or abort. Target slots are
 * reserved through lockedTarget/lockSlot, pairing fields are written on both partners together,
 * and an order that arrives while the unit is busy is queued and started from completeCommand.
 * Drawing reads the same state, posture and timer fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Unit2 extends Unit {
   /**
    * Build state used to pick animation frames and the gauge colour; init sets -1 so the first
    * setBuildState call always applies.
    */
   private int mode;
   /**
    * Animation id last resolved by setState; 50 is special: the body is not drawn in draw, and
    * renderIcon draws at interactTarget's position.
    */
   private int actionId;
   /**
    * Palette passed to ImageUtil.setPalette while drawing; -1 makes draw skip the unit entirely.
    */
   public int frameIndex;
   /**
    * Current update state, written only by setSlotFrames; tick maps 1..8 to an update method, and
    * 0 and 9 have none.
    */
   private int state2;
   /**
    * Milliseconds since state2 last changed (setSlotFrames resets it); tick stops adding once it
    * reaches 3000000 so it cannot grow without bound.
    */
   private int elapsed;
   /**
    * Current posture; state 2 moves it one step at a time toward nextSubState.
    */
   private int subState;
   private int nextSubState;
   public Unit target;
   public int command;
   /**
    * Index into the current command's phase list; closePhase increments it, and moveTo or
    * beginPhase decrement it to replay a phase after a posture change.
    */
   private int stepCount;
   public int phase;
   public Unit interactTarget;
   private int argA;
   private int argB;
   /**
    * Order stored by queueOrder or by the gate detour in moveTo; completeCommand starts it once
    * the unit is interruptible, and only the latest one is kept.
    */
   private int queuedCommand;
   private Unit queuedTarget;
   private int queuedArgA;
   private int queuedArgB;
   /**
    * Automatic-behaviour bit set: 0x20 marks a pairing, 0x200 a walk to the gate building,
    * 0x100/0x001 request command 165, and the priorityMasks bits request building visits.
    */
   private int flags;
   private int idleTimer;
   /**
    * Unit whose slot lockSlot is occupied; reserveSlot releases it before taking any other.
    */
   private Unit lockedTarget;
   private int lockSlot;
   private int goalX;
   private int goalY;
   /**
    * Waypoints as flat x,y pairs; pathIndex counts pairs, so waypoint i sits at indices 2i and
    * 2i+1.
    */
   private int[] path;
   private int pathIndex;
   private boolean pathDone;
   /**
    * Target position when the route was planned; setMoveState replans when the target has moved
    * since.
    */
   private int lastTargetX;
   private int lastTargetY;
   /**
    * targetId of the current partner or -1; pairTimer counts while paired and forces unpair after
    * 20000 ms.
    */
   private int pairId;
   private int pairTimer;
   /**
    * -1 means no cooldown; unpair sets 0, tick counts it up and resets it to -1 past 20000, and
    * pickIdleTask only pairs at -1.
    */
   private int pairCooldown;
   private int storedCommand;
   private boolean holdWait;
   /**
    * True when timeLeft is an absolute board clock value; false when it is a millisecond
    * countdown.
    */
   private boolean timed;
   public int timeLeft;
   private int storedArg;
   private boolean paused;
   private int storedResult;
   /**
    * -551 means no saved facing; otherwise it is the facing saved while seated, restored when the
    * unit returns to idle.
    */
   private int savedSub = -551;
   /**
    * Building masks tried by pickIdleTask, cycled from a random start; their union is 0x5e.
    */
   private static final int[] priorityMasks = new int[] { 4, 2, 8, 16, 64 };

   public Unit2(ExtendedRenderer world) {
      super(world);
   }

   /**
    * Resets every order, path, pairing and timer field before the state machine starts. Slots must
    * exist before getSlot is used, and the final setSlotFrames(1) enters idle with state2 still 0,
    * so no exit handling runs.
    */
   public final void init(int x, int y, int tilesW, int tilesH, int side) {
      super.init(x, y, tilesW, tilesH, side);
      this.state2 = 0;
      this.elapsed = 0;
      this.subState = 0;
      this.nextSubState = 0;
      this.target = null;
      this.command = 0;
      this.stepCount = 0;
      this.phase = 0;
      this.interactTarget = null;
      this.argA = 0;
      this.argB = 0;
      this.queuedCommand = -1;
      this.queuedTarget = null;
      this.queuedArgA = 0;
      this.queuedArgB = 0;
      this.flags = 0;
      this.idleTimer = 0;
      this.lockedTarget = null;
      this.lockSlot = -1;
      this.goalX = super.posX;
      this.goalY = this.posY;
      this.path = null;
      this.pathIndex = 0;
      this.pathDone = false;
      this.lastTargetX = 0;
      this.lastTargetY = 0;
      this.pairId = -1;
      this.pairTimer = 0;
      this.pairCooldown = -1;
      this.storedCommand = -1;
      this.holdWait = true;
      this.timeLeft = 0;
      this.paused = false;
      this.storedResult = -1;
      this.ensureSlot(2);
      this.ensureSlot(1);
      // Forcing mode to -1 makes both setBuildState calls below differ from the old mode and so
      // re-resolve the frame.
      this.mode = -1;
      this.actionId = 0;
      ScheduleState schedule = this.getBoard();
      // In human worlds the palette comes from the board and build state 2 is used; otherwise stat
      // 0 picks build state 0 or 1 and frameIndex -1 hides the unit from draw.
      if (this.world.isHuman()) {
         this.frameIndex = schedule.getPaletteFor(side);
         this.setBuildState(2);
      } else {
         boolean firstMode;
         if (firstMode = schedule.getStat(side, 0) == 0) {
            this.setBuildState(0);
         } else {
            this.setBuildState(1);
         }

         this.frameIndex = -1;
      }

      // Only side 0 reapplies stored upgrades; each of the six upgrade slots returns -1 when
      // empty.
      if (side == 0) {
         for (int slot = 0; slot < 6; slot++) {
            int unitCode;
            if ((unitCode = schedule.getUpgrade(slot)) != -1) {
               this.applyUpgrade(unitCode);
            }
         }
      }

      this.setSlotFrames(1);
   }

   /**
    * Advances the timers, then runs the update for state2; pairTimer and pairCooldown never count
    * together because pairCooldown is only advanced while unpaired.
    */
   public final void tick(int dt) {
      if (this.elapsed < 3000000) {
         this.elapsed += dt;
      }

      if (this.pairId != -1) {
         this.pairTimer += dt;
         if (this.pairTimer > 20000) {
            this.unpair();
         }
      } else if (this.pairCooldown >= 0) {
         this.pairCooldown += dt;
         if (this.pairCooldown > 20000) {
            this.pairCooldown = -1;
         }
      }

      switch (this.state2) {
         case 1:
            this.setAnimByState(dt);
            return;
         case 2:
            this.updateAnim(dt);
            return;
         case 3:
            this.setMoveState(dt);
            return;
         case 4:
            this.setBlockState(dt);
            return;
         case 5:
            this.setGuardState(dt);
            return;
         case 6:
            this.updateWaitDone(dt);
            return;
         case 7:
            this.updateInteract(dt);
            return;
         case 8:
            this.updateTimed(dt);
      }
   }

   /**
    * Draws the body, gauge or HUD, the partner's icon and the timer bar at the unit's tile-offset
    * screen position; nothing is drawn in state 8 or while frameIndex is -1.
    */
   public final void draw(Graphics graphics) {
      if (this.state2 != 8 && this.frameIndex != -1) {
         LayoutRegion tiles;
         int originX = (tiles = this.getTileMap()).originX();
         int originY = tiles.originY();
         int sx = originX + tiles.offsetX(super.posX, this.posY);
         int sy = originY + tiles.offsetY(super.posX, this.posY);
         Object ignored = null;
         // With actionId 50 the body is drawn by renderIcon at the target, so only the timer bar
         // below is drawn here.
         if (this.actionId != 50) {
            if (!this.world.isHuman()) {
               if (!this.world.isRemote()) {
                  if (this.nextSubState == 0 || this.nextSubState == 6) {
                     ImageUtil.drawSprite(graphics, 34, 0, sx, sy);
                  }
               }
            }

            ImageUtil.setPalette(this.frameIndex);
            ArrowIcon icon = this.getSlot(0);
            // Non-human worlds draw slot 0 as a gauge through drawBar; human worlds draw the slot
            // icon, and for side 0 the HUD 16 pixels above.
            if (!this.world.isHuman()) {
               this.drawBar(graphics, icon.value, icon.state, sx, sy);
            } else {
               icon.drawAt(graphics, sx, sy);
               if (super.targetId == 0) {
                  this.world.drawHud(graphics, sx, sy - 16);
               }
            }

            // The partner's icon is drawn from here only while the partner is not attached to a
            // target.
            if (this.asUnit() != null && this.asUnit().target == null) {
               this.asUnit().renderIcon(graphics);
            }

            // Palette is reset to 0 so later sprites are not tinted with this unit's palette.
            ImageUtil.setPalette(0);
         }

         ArrowIcon bar = this.getSlot(2);
         // timeLeft is set to -1 by resetCommand and by setBlockState on finish, so the bar only
         // shows while a timer runs.
         if (this.timeLeft > 0 && bar.isActive()) {
            int[] offset = Unit.scratch;
            int ratio;
            // Without pausing, the ratio is 65536: 655360 >> 16 = 10, so barY = sy + 10 - 70 = sy
            // - 60; when paused, the ratio from scaleBetween over timeLeft moves the bar.
            int scaled = (ratio = this.paused ? MathUtil.scaleBetween(1000, 2000, this.timeLeft) : 65536) * 10;
            int barX = sx;
            int barY = sy + (scaled >> 16) - 60 - 10;
            ImageUtil.drawIcon(graphics, bar, barX, barY);
            // In phase 5 the icon stored by setSlotFrames(4) is drawn at slot 2's offset;
            // Unit.scratch is shared, so its values are used straight after fillOffset fills them.
            if (this.phase == 5) {
               bar.fillOffset(offset, 0);
               ImageUtil.drawSprite(graphics, this.storedResult, 0, barX + offset[0], barY + offset[1]);
            }
         }
      }
   }

   /**
    * Draws the current action frame for this unit; it returns early when findFrame gives 0 or
    * frameType gives 203. For actionId 50 it uses interactTarget's target position, so
    * interactTarget must be set then.
    */
   public final void renderIcon(Graphics graphics) {
      LayoutRegion tiles;
      int frame;
      int drawCode;
      if ((frame = (tiles = this.getTileMap()).findFrame(this.mode, this.actionId, true)) != 0 && (drawCode = tiles.frameType(frame, super.facing)) != 203) {
         int originX = tiles.originX();
         int originY = tiles.originY();
         int px = originX;
         int py = originY;
         int dx;
         int dy;
         if (this.actionId == 50) {
            int[] offset = Unit.scratch;
            this.interactTarget.getTargetPosition(offset);
            dx = px + offset[0];
            dy = py + offset[1];
         } else {
            dx = px + tiles.offsetX(super.posX, this.posY);
            dy = py + tiles.offsetY(super.posX, this.posY);
         }

         int stateValue = this.getSlot(0).state;
         ImageUtil.setPalette(this.frameIndex);
         this.drawBar(graphics, drawCode, stateValue, dx, dy);
         ImageUtil.setPalette(0);
      }
   }

   /**
    * Draws a gauge whose colour depends on mode and whose length is stat 2 plus one. Only side 0
    * passes the shared scratch array, which drawGauge may fill with an anchor; the HUD is drawn
    * there when drawGauge returns true.
    */
   private void drawBar(Graphics graphics, int value, int max, int x, int y) {
      int barColor = this.mode == 0 ? 499 : 392;
      int barLen = this.getBoard().getStat(super.targetId, 2) + 1;
      int[] anchor = null;
      boolean onSelf;
      if (onSelf = super.targetId == 0) {
         anchor = Unit.scratch;
      }

      boolean done = ImageUtil.drawGauge(graphics, value, max, x, y, barColor, barLen, anchor);
      if (onSelf && done) {
         this.world.drawHud(graphics, anchor[0], anchor[1]);
      }
   }

   public final int getRange() {
      return this.getBoard().getNameOf(super.targetId);
   }

   /**
    * Setting actionId to -1 before setState makes its change test pass, so the frame is looked up
    * again for the new mode with the same action.
    */
   private final void setBuildState(int newMode) {
      if (this.mode != newMode) {
         this.mode = newMode;
         int oldAction = this.actionId;
         this.actionId = -1;
         this.setState(oldAction);
      }

   }

   /**
    * Facings 0 and 1 count as front when findAnim picks a variant; the frame is reset only when
    * the resolved id changes, so repeated calls leave a running animation alone.
    */
   public final void setState(int action) {
      boolean facingFront = super.facing == 0 || super.facing == 1;
      int found = this.getTileMap().findAnim(action, facingFront);
      if (this.actionId != found) {
         this.actionId = found;
         this.setFrameFor(this.getTileMap().findFrame(this.mode, found, false));
      }

   }

   /**
    * Switches the update state: runs exit work for the old state2, adds behaviour 128, resets
    * elapsed, then runs entry work for newState.
    */
   private final void setSlotFrames(int newState) {
      // Side 0 returning to idle from state 4 while seated (posture 2) gets back the facing saved
      // when it sat down.
      if (newState == 1 && this.state2 == 4 && this.subState == 2 && super.targetId == 0 && this.savedSub != -551) {
         this.setSubState(this.savedSub);
      }

      ExtendedRenderer world = this.world;
      switch(this.state2) {
      // Leaving state 2 in posture 0 means the unit has stood up, so the link to the seat or
      // partner is dropped.
      case 2:
         if (this.target != null && this.subState == 0) {
            this.target.removeLink(this);
            this.target = null;
         }
         break;
      // Leaving movement ends any build state 3 chosen on special terrain and, in human worlds,
      // clears selection if this unit held it.
      case 3:
         this.savedSub = -551;
         if (newState != 3 && world.isHuman()) {
            this.setBuildState(2);
            if (world.selectedUnit == this) {
               world.setActive((Unit)null);
            }
         }
      }

      // Behaviour 128 is set on every entry; state 2 removes it, and so does state 4 when holdWait
      // is false.
      this.addBehavior(128);
      int prevState = this.state2;
      this.state2 = newState;
      this.elapsed = 0;
      switch(newState) {
      // The idle animation follows the posture; posture 0 and unknown postures use animation 0.
      case 1:
         int anim = 0;
         if (this.subState == 4) {
            anim = 15;
         } else if (this.subState == 5) {
            anim = 54;
         } else if (this.subState == 1) {
            anim = 19;
         } else if (this.subState == 2) {
            anim = 19;
         } else if (this.subState == 3) {
            anim = 28;
         } else if (this.subState == 6) {
            anim = 43;
         } else if (this.subState == 7) {
            anim = 36;
         }

         this.setState(anim);
         break;
      // Plays one posture transition and picks the posture it leads to. A multi-step change
      // repeats: going from 0 to 4 first takes 0→1 (animation 20), then updateAnim sees 1≠4 and
      // re-enters here, where 1→4 plays 17.
      case 2:
         int postureAnim = -1;
         int newSub = this.subState;
         Unit targetUnit = this.interactTarget;
         switch(this.subState) {
         case 1:
            if (this.nextSubState == 0) {
               postureAnim = 18;
               newSub = 0;
            } else if (this.nextSubState == 4) {
               postureAnim = 17;
               newSub = 4;
            } else if (this.nextSubState == 5) {
               postureAnim = 53;
               newSub = 5;
            }
            break;
         case 2:
            postureAnim = 18;
            newSub = 0;
            break;
         case 3:
            postureAnim = 30;
            newSub = 0;
            break;
         case 4:
            postureAnim = 16;
            newSub = 1;
            break;
         case 5:
            postureAnim = 55;
            newSub = 1;
            break;
         case 6:
            postureAnim = 42;
            newSub = 0;
            break;
         case 7:
            postureAnim = 35;
            newSub = 0;
            // Standing up from posture 7 uses target, which was set when posture 7 was entered.
            this.target.setDirectionB();
            break;
         default:
            if (this.nextSubState == 7) {
               postureAnim = 34;
               newSub = 7;
               this.target = targetUnit;
               targetUnit.setDirectionA();
            } else if (this.nextSubState == 3) {
               postureAnim = 27;
               newSub = 3;
            } else if (this.nextSubState != 1 && this.nextSubState != 4 && this.nextSubState != 5) {
               if (this.nextSubState == 6) {
                  postureAnim = 44;
                  newSub = 6;
               } else {
                  targetUnit.addLink(this);
                  this.target = targetUnit;
                  // Moves next to a seat: facing 1 gives dy = 524288; if the seat faces 2, ax =
                  // 196608 and dx becomes -131072; if the seat cannot step, dx becomes -327680, so
                  // the unit shifts by the seat's share too.
                  int dx = 0;
                  int dy = 0;
                  switch(super.facing) {
                  case 1:
                     dy = 524288;
                     break;
                  case 2:
                     dx = -524288;
                     break;
                  case 3:
                     dy = -524288;
                     break;
                  default:
                     dx = 524288;
                  }

                  int face = targetUnit.facing;
                  this.setSubState(face);
                  int ax = 0;
                  int ay = 0;
                  switch(face) {
                  case 1:
                     ay = -196608;
                     dy += 131072;
                     break;
                  case 2:
                     ax = 196608;
                     dx -= 131072;
                     break;
                  case 3:
                     ay = 196608;
                     dy -= 131072;
                     break;
                  default:
                     ax = -196608;
                     dx += 131072;
                  }

                  // A seat that moves gets behaviour 131072, so updateAnim can move it back when
                  // the unit stands.
                  if (targetUnit.canStep()) {
                     targetUnit.setPosition(targetUnit.posX + ax, targetUnit.posY + ay);
                     targetUnit.addBehavior(131072);
                  } else {
                     dx -= ax;
                     dy -= ay;
                  }

                  this.setPosition(super.posX + dx, this.posY + dy);
                  postureAnim = 20;
                  newSub = 2;
               }
            } else {
               this.target = targetUnit;
               targetUnit.addLink(this);
               postureAnim = 20;
               newSub = 1;
            }
         }

         // Posture is written before setState so that the next updateAnim compares the new posture
         // with nextSubState.
         this.subState = newSub;
         this.removeBehavior(128);
         this.setState(postureAnim);
         break;
      // Entering movement: side 0 in human worlds becomes the active unit unless already selected
      // or already moving, and the selection display is refreshed.
      case 3:
         this.setState(1);
         if (super.targetId == 0 && world.isHuman()) {
            if (!super.selected && prevState != 3) {
               world.setActive(this);
            }

            world.updateSelection();
         }
         break;
      case 4:
         ScheduleState schedule = this.getBoard();
         // storedArg -1 hides slot 2's bar; otherwise slot 2 shows that value, and in phase 5 the
         // icon for the command is kept for draw.
         if (this.storedArg != -1) {
            this.getSlot(2).setValue(this.storedArg, 20);
            if (this.phase == 5) {
               this.storedResult = schedule.getIconFor(this.command);
            }
         } else {
            this.getSlot(2).setFlag(false);
         }

         // A command with no explicit animation falls back to the board's animation for it.
         if (this.storedCommand == -1) {
            this.storedCommand = schedule.getAnimFor(this.command);
         }

         // These commands expect interactTarget to be a Unit2: for 84 and 85 the contest result
         // picks animations for both units (38/41 when resolveContest returns true, 40/39 when
         // false), 95 plays 32 on the partner, and 86 can issue order 3 for the partner.
         Unit2 partner = this.asUnit();
         if (this.command != 84 && this.command != 85) {
            if (this.command == 95) {
               partner.removeBehavior(128);
               partner.setState(32);
            } else if (this.command == 86) {
               int partnerId = ((Unit)partner).targetId;
               if (schedule.resolveContest(super.targetId, partnerId, this.command)) {
                  world.issueOrder(3, -1, partnerId);
               }
            }
         } else if (schedule.resolveContest(super.targetId, ((Unit)partner).targetId, this.command)) {
            partner.removeBehavior(128);
            partner.setState(38);
            this.storedCommand = 41;
         } else {
            partner.removeBehavior(128);
            partner.setState(40);
            this.storedCommand = 39;
         }

         if (!this.holdWait) {
            this.removeBehavior(128);
         }

         this.setState(this.storedCommand);
         break;
      // States 5 and 6 only need the neutral animation; their logic runs in setGuardState and
      // updateWaitDone.
      case 5:
      case 6:
         this.setState(0);
         break;
      // While the partner runs command 84 or 85, the waiting unit plays 0 instead of 7.
      case 7:
         this.faceUnit(this.interactTarget);
         int idleAnim = 7;
         if (this.asUnit() != null && (this.asUnit().command == 84 || this.asUnit().command == 85)) {
            idleAnim = 0;
         }

         this.setState(idleAnim);
         break;
      case 9:
         this.spawnCarriedUnit();
      }

      // remember which way the player's seated unit faced so it can be restored after the next action
      if (this.state2 == 1 && this.subState == 2 && super.targetId == 0) {
         this.savedSub = super.facing;
      }

   }

   /**
    * Starts state 4. A negative timeValue clears holdWait, so setBlockState waits for slot 0's
    * animation to end instead of a timer; timed selects clock comparison rather than countdown.
    */
   private final void startTimer(int command, int timeValue, int arg, boolean paused, boolean timed) {
      this.storedCommand = command;
      this.holdWait = timeValue >= 0;
      this.timeLeft = timeValue;
      this.storedArg = arg;
      this.paused = paused;
      this.timed = timed;
      this.setSlotFrames(4);
   }

   /**
    * Clears timer state after an action phase; timeLeft -1 hides the draw bar.
    */
   private final void resetCommand() {
      this.storedCommand = -1;
      this.holdWait = false;
      this.timeLeft = -1;
      this.storedArg = -1;
      this.paused = false;
      this.timed = true;
   }

   /**
    * Starts state 8, in which the unit is not drawn and updateTimed ends the phase.
    */
   private final void startDelayed(int delay, boolean timed) {
      this.timeLeft = delay;
      this.timed = timed;
      this.setSlotFrames(8);
   }

   /**
    * Idle update: it checks, in order, the checks for typeId 0, the seated-station check, the
    * nearby-building check and the idle-task timer; the first that issues an order returns.
    */
   private final void setAnimByState(int dt) {
      this.advanceAnimation(dt);
      this.idleTimer += dt;
      // Only typeId 0 reacts after 3000 ms to event 10 and, after 3500 ms standing, to board mood
      // beyond either threshold.
      if (this.typeId == 0) {
         if (this.elapsed > 3000 && this.getBoard().findEvent(10) != -1) {
            this.order(3, (Unit)null);
            return;
         }

         if (this.elapsed > 3500 && this.subState == 0) {
            int mood;
            if ((mood = this.getBoard().mood) > 4915200) {
               this.order(5, (Unit)null);
               return;
            }

            if (mood < -3276800) {
               this.order(6, (Unit)null);
               return;
            }
         }
      }

      Unit station;
      // Posture 1 on a kind 9 target with station building 22 active for over 1000 ms gives order
      // 16, or 15 when the station also has behaviour 32768.
      if (this.subState == 1 && this.target.getKind() == 9 && (station = this.world.findBuilding(22)) != null && station.hasBehavior(64) && this.elapsed > 1000) {
         if (super.targetId == 0) {
            this.getBoard().triggerEvent(43);
         }

         int nextCommand = 16;
         if (station.hasBehavior(32768)) {
            nextCommand = 15;
         }

         this.order(nextCommand, (Unit)null);
         return;
      }

      Unit spot;
      if (this.subState == 0 && this.elapsed > 5000 && (spot = this.world.findBuilding(18)) != null && spot.hasBehavior(64)) {
         Object ignored = null;
         int spotX = LayoutRegion.tileX(spot.posX);
         int spotY = LayoutRegion.tileY(spot.posY);
         int selfX = LayoutRegion.tileX(super.posX);
         int selfY = LayoutRegion.tileY(this.posY);
         // Manhattan tile distance under 8: from tile (3,4) to (7,7) is 4+3 = 7, so order 17 is
         // issued.
         if (Math.abs(selfX - spotX) + Math.abs(selfY - spotY) < 8) {
            this.order(17, (Unit)null);
            return;
         }
      }

      // idleTimer is only reset here, so an idle task is tried at most every 2500 ms while canAct
      // holds.
      if (this.idleTimer > 2500 && this.canAct()) {
         this.idleTimer = 0;
         this.pickIdleTask();
      }
   }

   /**
    * State 2: once the transition animation ends, it finishes a stand-up from a kind 6 seat and
    * then either ends the posture phase or plays the next step.
    */
   private final void updateAnim(int dt) {
      this.advanceAnimation(dt);
      if (!this.isAnimating()) {
         // Moves the unit off the seat to one side. Facing 0 gives dirX = 1, so left is (x - back,
         // y + 524288) and right is (x - back, y - 524288).
         if (this.subState == 0 && this.target != null && this.target.getKind() == 6) {
            int back = 131072;
            int dirX = 0;
            int dirY = 0;
            switch(super.facing) {
            case 1:
               dirY = 1;
               break;
            case 2:
               dirX = -1;
               break;
            case 3:
               dirY = -1;
               break;
            default:
               dirX = 1;
            }

            Unit seat;
            // If the seat was pushed on sitting, it is pushed back and back stays 131072;
            // otherwise the unit covers the seat's 196608 share itself.
            if ((seat = this.target).hasBehavior(131072)) {
               seat.removeBehavior(131072);
               seat.setPosition(seat.posX + dirX * 196608, seat.posY + dirY * 196608);
            } else {
               back += 196608;
            }

            LayoutRegion tiles = this.getTileMap();
            int leftX = super.posX + dirY * 524288 + dirX * -back;
            int leftY = this.posY + dirX * 524288 + dirY * -back;
            boolean leftFree = tiles.isWalkable(leftX, leftY);
            int rightX = super.posX + dirY * -524288 + dirX * -back;
            int rightY = this.posY + dirX * -524288 + dirY * -back;
            boolean rightFree = tiles.isWalkable(rightX, rightY);
            boolean rightTaken = this.world.isOccupied(0, rightX, rightY);
            // Right is the default; left is used only when it is walkable and right is taken or
            // not walkable.
            if (leftFree && (rightTaken || !rightFree)) {
               this.setPosition(leftX, leftY);
            } else {
               this.setPosition(rightX, rightY);
            }
         }

         // changePosture set nextSubState; a match means the posture phase is done.
         if (this.subState == this.nextSubState) {
            this.endPhase();
            return;
         }

         this.setSlotFrames(2);
      }
   }

   /**
    * State 3: moves toward goalX/goalY on one axis at a time (x until aligned, then y), clamps at
    * the goal, and on arrival advances along path or finishes the move phase.
    */
   private final void setMoveState(int dt) {
      LayoutRegion tiles = this.getTileMap();
      int x = super.posX;
      int y = this.posY;
      int goalX = this.goalX;
      int goalY = this.goalY;
      int startFlags = tiles.getTileFlags(LayoutRegion.tileX(x), LayoutRegion.tileY(y));
      int stepX;
      int stepY = (stepX = MathUtil.sign(goalX - x)) != 0 ? 0 : MathUtil.sign(goalY - y);
      // Per-millisecond speeds: behaviour 2048 raises them to 2621/1310 and behaviour 4096 lowers
      // them to 1638/786; human worlds use the slow value except on special terrain.
      int speed = 2048;
      int slowSpeed = 1024;
      if (this.hasBehavior(2048)) {
         speed = 2621;
         slowSpeed = 1310;
      } else if (this.hasBehavior(4096)) {
         speed = 1638;
         slowSpeed = 786;
      }

      if (this.world.isHuman()) {
         speed = slowSpeed;
         if (this.hasTerrainAbility()) {
            int tileX = LayoutRegion.tileX(x);
            int tileY = LayoutRegion.tileY(y);
            boolean special;
            if (special = (tiles.getTileFlags(tileX, tileY) & 0x20) != 0) {
               // look at the tile ahead (or behind, before the centre is passed) to decide if the special terrain continues
               int nextFlags;
               if (stepY == 0) {
                  int centerX = LayoutRegion.tileCenterX(tileX);
                  if (stepX < 0 && x <= centerX || stepX > 0 && x >= centerX) {
                     nextFlags = tiles.getTileFlags(tileX + stepX, tileY);
                  } else {
                     nextFlags = tiles.getTileFlags(tileX - stepX, tileY);
                  }
               } else {
                  int centerY = LayoutRegion.tileCenterY(tileY);
                  if (stepY < 0 && y <= centerY || stepY > 0 && y >= centerY) {
                     nextFlags = tiles.getTileFlags(tileX, tileY + stepY);
                  } else {
                     nextFlags = tiles.getTileFlags(tileX, tileY - stepY);
                  }
               }

               // The special speed therefore needs both the current tile and its neighbour to
               // carry 0x20.
               special = (nextFlags & 0x20) != 0;
            }

            if (special) {
               speed = 2048;
               this.setBuildState(3);
            } else {
               this.setBuildState(2);
            }
         }
      }

      // With speed 2048 and dt 50 the step is 102400; a goal 60000 away is clamped, so the unit
      // never passes a waypoint.
      int step = speed * dt;
      int newX = x + stepX * step;
      int newY = y + stepY * step;
      if (stepX > 0 && newX > goalX || stepX < 0 && newX < goalX) {
         newX = goalX;
      }

      if (stepY > 0 && newY > goalY || stepY < 0 && newY < goalY) {
         newY = goalY;
      }

      this.faceToward(stepX, stepY);
      this.setPosition(newX, newY);
      // In non-human worlds, stepping onto a 0x20 tile from a tile without it orders an inactive
      // gate building 10 to run command 152 toward this unit.
      if (!this.world.isHuman()) {
         int newFlags = tiles.getTileFlags(LayoutRegion.tileX(newX), LayoutRegion.tileY(newY));
         Unit gate;
         if ((startFlags & 0x20) == 0 && (newFlags & 0x20) != 0 && (gate = this.world.findBuilding(10)) != null && !gate.hasBehavior(64)) {
            gate.order(152, this);
         }
      }

      this.advanceAnimation(dt);
      if (newX == goalX && newY == goalY) {
         // Other units abort silently at a waypoint once they can no longer act; typeId 0 keeps
         // going.
         if (!this.canAct() && this.typeId != 0) {
            this.abort(true);
            return;
         }

         // A moved target makes the path out of date, so a new route is planned to its new slot.
         if (this.interactTarget != null && (this.interactTarget.posX != this.lastTargetX || this.interactTarget.posY != this.lastTargetY)) {
            this.moveTo(this.interactTarget, 0, 0);
            return;
         }

         boolean blocked = !this.reserveSlot(this.interactTarget);
         boolean needsExtra = this.pathDone || blocked;
         int[] path;
         int remaining;
         // remaining counts waypoints after the current one. Example: 5 points and pathIndex 1
         // give 4, which is above the threshold (1, or 2 if pathDone or blocked), and since 4 & 3
         // == 0 the route is replanned.
         if ((remaining = (path = this.path) != null ? (path.length >> 1) - this.pathIndex : -1) > (needsExtra ? 2 : 1)) {
            if (this.interactTarget != null && ((remaining & 3) == 0 || remaining < 4)) {
               // Releasing and re-reserving lets findSlot pick the slot nearest the current
               // position.
               if (!blocked) {
                  this.reserveSlot(null);
                  this.reserveSlot(this.interactTarget);
               }

               this.moveTo(this.interactTarget, 0, 0);
               return;
            }

            ++this.pathIndex;
            this.goalX = path[(this.pathIndex << 1) + 0];
            this.goalY = path[(this.pathIndex << 1) + 1];
            return;
         }

         // End of route: a target with no free slot sends the unit to wait in phase 9; otherwise
         // the move phase ends.
         this.path = null;
         if (blocked) {
            this.beginPhase(9);
            return;
         }

         this.endPhase();
      }
   }

   /**
    * Plans a route to dest's reserved or nearest slot, or to (x, y) when dest is null, snapped to
    * the tile centre; it enters movement, waits, ends, aborts, or first stands up.
    */
   private final void moveTo(Unit dest, int x, int y) {
      LayoutRegion tiles = this.getTileMap();
      boolean blocked = false;
      int destX = x;
      int destY = y;
      if (dest != null) {
         blocked = !this.reserveSlot(dest);
         int slot;
         if ((slot = this.lockSlot) == -1) {
            slot = dest.findSlot(super.posX, this.posY, false, null);
         }

         int[] pos = Unit.scratch;
         dest.getSlotPosition(pos, slot);
         destX = pos[0];
         destY = pos[1];
         this.lastTargetX = dest.posX;
         this.lastTargetY = dest.posY;
      }

      int centerX = LayoutRegion.tileCenterX(LayoutRegion.tileX(destX));
      int centerY = LayoutRegion.tileCenterY(LayoutRegion.tileY(destY));
      // A unit not in posture 0 and not already at the centre has to stand first: see the phase 32
      // replay at the end.
      if (centerX == super.posX && centerY == this.posY || this.subState == 0) {
         // Side 0 crossing onto a 0x10 tile goes through gate command 155 first; completeCommand
         // then sets behaviour 32 so the resumed order skips this check, and it is cleared below
         // once the check is passed.
         if (this.world.hasMapTransitions() && tiles.getMapId() != 0 && super.targetId == 0 && this.command != 155 && !this.hasBehavior(32) && !this.getBoard().hasStatus(0, 1)) {
            int fromX = LayoutRegion.tileX(super.posX);
            int fromY = LayoutRegion.tileY(this.posY);
            int toX = LayoutRegion.tileX(centerX);
            int toY = LayoutRegion.tileY(centerY);
            if ((tiles.getTileFlags(fromX, fromY) & 0x10) == 0 && (tiles.getTileFlags(toX, toY) & 0x10) != 0) {
               // remember the current order and pass through the gate first
               this.queuedCommand = this.command;
               this.queuedTarget = this.interactTarget;
               this.queuedArgA = this.argA;
               this.queuedArgB = this.argB;
               this.addBehavior(16);
               this.order(155, this.world.findBuilding(10));
               return;
            }
         }

         this.removeBehavior(32);
         // Path flags: human worlds use 2 or 4 depending on terrain ability; other worlds use 8,
         // or 9 with every other unit's tile marked as a blocker.
         int pathFlags;
         if (this.world.isHuman()) {
            if (this.hasTerrainAbility()) {
               pathFlags = 2;
            } else {
               pathFlags = 4;
            }
         } else {
            pathFlags = 8;
            Unit2[] units;
            if ((units = this.world.getUnits()).length > 1) {
               tiles.clearBlockers();

               for (int n = 0; n < units.length; n++) {
                  Unit other;
                  if ((other = units[n]) != this) {
                     tiles.addBlocker(LayoutRegion.tileX(other.posX), LayoutRegion.tileY(other.posY));
                  }
               }

               pathFlags = 9;
            }
         }

         int startX = super.posX;
         int startY = this.posY;
         int[] route = tiles.findPath(startX, startY, centerX, centerY, pathFlags);
         // A one-point route with no free slot means the unit is already as close as it can get,
         // so it waits in phase 9.
         if (blocked && route.length == 2) {
            this.beginPhase(9);
            return;
         }

         if (route.length >= 2) {
            this.path = route;
            this.pathIndex = 0;
            this.pathDone = false;
            this.goalX = route[(this.pathIndex << 1) + 0];
            this.goalY = route[(this.pathIndex << 1) + 1];
            this.setSlotFrames(3);
            return;
         }

         int distance;
         // With no route, a goal within 524288 Manhattan distance is walked to directly; distance
         // 0 ends the phase, and anything farther aborts with a message.
         if ((distance = Math.abs(startX - centerX) + Math.abs(startY - centerY)) <= 524288) {
            if (distance != 0) {
               this.path = route;
               this.pathIndex = 0;
               this.pathDone = false;
               this.goalX = centerX;
               this.goalY = centerY;
               this.setSlotFrames(3);
               return;
            }

            this.endPhase();
            return;
         }

         this.abort(false);
         return;
      }

      // Decrementing first means closePhase, after the stand-up phase 32 ends, increments back and
      // begins this same move phase again.
      --this.stepCount;
      this.beginPhase(32);
   }

   /**
    * State 4: fires command-specific events when slot 0's animation frame changes, advances slot
    * 2, and ends the phase when its finish rule is met.
    */
   private final void setBlockState(int dt) {
      int prevFrame = this.getSlot(0).state;
      this.advanceAnimation(dt);
      int frame = this.getSlot(0).state;
      ArrowIcon icon = this.getSlot(0);
      if (prevFrame != frame) {
         if (this.command == 149 && frame == 2) {
            this.interactTarget.faceUnit(this);
         }

         if (this.command == 95 && frame == 2 && (super.targetId == 0 || this.asUnit() != null && ((Unit)this.asUnit()).targetId == 0)) {
            this.game.playCheer();
         }

         // Command 85 with animation 41 triggers its order on frame 2 when facing 0 or 1 and on
         // frame 3 otherwise.
         int sideFrame = super.facing != 0 && super.facing != 1 ? 3 : 2;
         if (this.command == 85 && this.actionId == 41 && frame == sideFrame) {
            this.world.issueOrder(2, 796, this.interactTarget.targetId);
         }

         if (this.command == 4 && frame == 15 && this.game.randomPercent() < 5) {
            this.world.showMessage(810);
         }
      }

      this.getSlot(2).update(dt);
      boolean finished;
      // Finish rules: timed compares timeLeft with the board clock; a countdown pauses while
      // frozen; with no holdWait the end of slot 0's animation is used.
      if (this.holdWait) {
         if (this.timed) {
            finished = this.timeLeft <= this.getBoard().clock;
         } else {
            if (!ExtendedRenderer.isFrozen()) {
               this.timeLeft -= dt;
            }

            finished = this.timeLeft <= 0;
         }
      } else {
         finished = !icon.isActive();
      }

      // Phase 51 ends early once its target reports finished.
      if (this.phase == 51 && this.interactTarget.isFinished()) {
         this.endPhase();
      }

      // holdWait returns to true so a later state 4 entry without startTimer still counts as
      // timed.
      if (finished) {
         this.storedCommand = -1;
         this.timeLeft = -1;
         this.holdWait = true;
         this.endPhase();
         return;
      }

      // Side 0 resting in phase 21 for over 4000 ms with more than 60 clock units left ends the
      // day when it can act and no dialog is open.
      if (super.targetId == 0 && this.phase == 21 && this.elapsed > 4000 && this.timed && this.timeLeft - this.getBoard().clock > 60 && this.canAct() && !this.world.isDialogOpen()) {
         this.world.endDay();
      }

      // In phase 18 on a ready kind 3 target, action 50 makes renderIcon draw the unit at the
      // target; the actionId test makes this run once.
      if (this.phase == 18 && this.interactTarget.getKind() == 3 && this.actionId != 50 && this.interactTarget.isReady()) {
         if (super.targetId == 0) {
            this.getBoard().setModifier(3, 655360);
         }

         this.setState(50);
      }
   }

   /**
    * State 5: waits up to 4000 ms for the partner to become interruptible, then orders it to run
    * command 2 toward this unit; unless the command is 96, the partner must stay within 524288
    * Manhattan distance.
    */
   private final void setGuardState(int dt) {
      this.advanceAnimation(dt);
      Unit2 partner = this.asUnit();
      if (this.command != 96) {
         int dx = ((Unit)partner).posX - super.posX;
         int dy = partner.posY - this.posY;
         int distance;
         if ((distance = Math.abs(dx) + Math.abs(dy)) > 524288) {
            this.abort(false);
            return;
         }
      }

      if (this.elapsed > 4000) {
         this.abort(false);
         return;
      }

      if (partner.isInterruptible()) {
         partner.order(2, (Unit)this);
         this.endPhase();
      }
   }

   /**
    * State 6: retries the slot reservation for up to 4000 ms; success begins phase 1 without
    * changing stepCount, so after the move the sequence goes on from the current step.
    */
   private final void updateWaitDone(int dt) {
      this.advanceAnimation(dt);
      if (this.elapsed > 4000) {
         this.abort(false);
         return;
      }

      if (this.reserveSlot(this.interactTarget)) {
         this.beginPhase(1);
      }
   }

   /**
    * State 7: holds while the partner is busy; the phase ends as soon as there is no partner or it
    * becomes interruptible.
    */
   private final void updateInteract(int dt) {
      this.advanceAnimation(dt);
      Unit2 partner;
      if ((partner = this.asUnit()) != null && !partner.isInterruptible()) {
         // A partner with behaviour 1024 costs one item 12, marked by behaviour 262144 so only one
         // is used per order; without item 12 the pair breaks and this unit starts order 14, with
         // argument 34 if item 13 was used.
         if (partner != null && partner.hasBehavior(1024)) {
            ScheduleState schedule;
            if ((schedule = this.getBoard()).getItemSlot(super.targetId, 12) != -1) {
               if (!this.hasBehavior(262144)) {
                  schedule.consumeItem(super.targetId, 12);
                  this.addBehavior(262144);
                  return;
               }
            } else {
               partner.cancel();
               this.unpair();
               int arg = 0;
               if (schedule.getItemSlot(super.targetId, 13) != -1) {
                  arg = 34;
                  schedule.consumeItem(super.targetId, 13);
                  schedule.assignItem(super.targetId, -1, -1);
               }

               this.startOrder(14, partner, arg, 0);
            }
         }

         return;
      }

      this.endPhase();
   }

   /**
    * State 8: ends the phase on the board clock or when the countdown runs out; command 165 never
    * ends here.
    */
   private final void updateTimed(int dt) {
      if (this.command == 165) {
         return;
      }

      if (this.timed) {
         if (this.timeLeft <= this.getBoard().clock) {
            this.endPhase();
            return;
         }
      } else if (this.timeLeft > 0) {
         this.timeLeft -= dt;
         if (this.timeLeft <= 0) {
            this.endPhase();
         }
      }
   }

   public final Unit2 asUnit() {
      if (this.interactTarget instanceof Unit2) {
         return (Unit2)this.interactTarget;
      }

      return null;
   }

   /**
    * Bit 2 of the command's board flags marks commands that may be replaced at once.
    */
   public final boolean isInterruptible() {
      if ((this.getBoard().getCommandFlags(this.command) & 2) != 0) {
         return true;
      }

      return false;
   }

   /**
    * Besides interruptible commands, phases 8, 9 and 1 (guarding, waiting for a slot, moving)
    * accept a new order.
    */
   public final boolean canTakeOrder() {
      if (!this.isInterruptible() && this.phase != 8 && this.phase != 9 && this.phase != 1) {
         return false;
      }

      return true;
   }

   public final boolean isSleeping() {
      if (this.phase == 28) {
         return true;
      }

      return false;
   }

   /**
    * Boarded means command 123 or 124 in posture 4, as set up by boardInto.
    */
   public final boolean isBoarded() {
      if (this.command != 124 && this.command != 123 || this.subState != 4) {
         return false;
      }

      return true;
   }

   /**
    * Starts cmd now if possible; otherwise keeps it, replacing any earlier queued order, for
    * completeCommand to start.
    */
   public final void queueOrder(int cmd, Unit targetUnit, int firstArg, int secondArg) {
      if (this.canTakeOrder()) {
         this.startOrder(cmd, targetUnit, firstArg, secondArg);
         return;
      }

      this.queuedCommand = cmd;
      this.queuedTarget = targetUnit;
      this.queuedArgA = firstArg;
      this.queuedArgB = secondArg;
   }

   public final void order(int cmd, Unit targetUnit) {
      this.startOrder(cmd, targetUnit, 0, 0);
   }

   /**
    * Replaces the current order and begins the first phase of cmd. The old phase is only cleaned
    * up (closePhase(true)), so its sequence does not go on.
    */
   public final void startOrder(int cmd, Unit targetUnit, int firstArg, int secondArg) {
      ScheduleState schedule = this.getBoard();
      if (this.phase != 0) {
         this.closePhase(true);
      }

      // 262146 clears behaviour 2 (the cancel mark checked by beginPhase) and 262144 (the
      // item-used mark of updateInteract).
      this.removeBehavior(262146);
      if (cmd == 121 && this.mode == 0 && this.game.randomPercent() < 50) {
         cmd = 122;
      }

      this.command = cmd;
      this.interactTarget = targetUnit;
      this.argA = firstArg;
      this.argB = secondArg;
      // Command 108 with no target still calls reserveSlot(null), which releases the previous
      // lock.
      if (targetUnit != null || cmd == 108) {
         this.reserveSlot(targetUnit);
      }

      Unit2 partner;
      // Commands with flag bit 1 are joint commands: both units become partners before the first
      // phase.
      if ((partner = this.asUnit()) != null && (schedule.getCommandFlags(cmd) & 1) != 0) {
         this.pairWith(partner);
      }

      int firstPhase = schedule.getCommandPhase(cmd, 0);
      this.stepCount = 0;
      this.beginPhase(firstPhase);
   }

   /**
    * Breaks this unit's pairing when the other unit is someone else and the partner is side 0 or
    * the Unit2 that focusUnit is interacting with.
    */
   public final void checkPairing(Unit other) {
      if (other != this && (this.flags & 0x20) != 0) {
         Unit focus = this.world.focusUnit.asUnit();
         if (this.pairId == 0 || focus != null && this.pairId == focus.targetId) {
            this.unpair();
         }
      }
   }

   /**
    * Locks one slot on dest and returns whether this unit now holds one. The same dest returns
    * true without changes, any other lock is released first, null just releases, and kind 10 gets
    * slot 0 when standing on a 0x10 tile and slot 1 otherwise.
    */
   public final boolean reserveSlot(Unit dest) {
      if (dest == this.lockedTarget) {
         return true;
      }

      if (this.lockedTarget != null) {
         this.lockedTarget.releaseSlot(this.lockSlot);
         this.lockedTarget = null;
         this.lockSlot = -1;
      }

      if (dest == null) {
         return true;
      }

      if (dest.hasSlots()) {
         int unused = 0;
         int slot;
         if (dest.getKind() == 10) {
            if ((this.getTileMap().getTileFlags(LayoutRegion.tileX(super.posX), LayoutRegion.tileY(this.posY)) & 0x10) != 0) {
               slot = 0;
            } else {
               slot = 1;
            }
         } else {
            slot = dest.findSlot(super.posX, this.posY, true, this);
         }

         // On failure no lock is kept, so lockSlot stays -1.
         if (slot != -1 && dest.occupySlot(slot)) {
            this.lockedTarget = dest;
            this.lockSlot = slot;
            return true;
         }
      }

      return false;
   }

   /**
    * Finishes the order: clears it to command 0, applies the result (a joint reply, a
    * command-specific effect, or an order sent to the target), then starts any queued order.
    */
   private final void completeCommand() {
      // The abort mark must be read before removeBehavior(12) clears bits 4 and 8.
      boolean aborted = this.hasBehavior(4);
      ScheduleState schedule = this.getBoard();
      this.removeBehavior(12);
      int cmd = this.command;
      Unit targetUnit = this.interactTarget;
      Unit2 partner = this.asUnit();
      boolean isPlayer = super.targetId == 0;
      // Command, target and partner are copied first because order(0) replaces them with the idle
      // command.
      this.order(0, (Unit)null);
      int cmdFlags = schedule.getCommandFlags(cmd);
      // For a joint command both slots are freed and the partner answers through interactWith; a
      // true answer ends the pairing.
      if (!aborted && partner != null && (cmdFlags & 1) != 0) {
         this.reserveSlot(null);
         partner.reserveSlot(null);
         boolean ended;
         if (ended = partner.interactWith(cmd, this)) {
            this.unpair();
         }

         if (isPlayer) {
            int partnerId = ((Unit)partner).targetId;
            if (cmd == 95) {
               schedule.triggerEvent(26);
               schedule.setPlayerFlag(partnerId, 32);
               schedule.setPlayerFlag(partnerId, 2048);
            } else if (cmd == 107) {
               schedule.setPlayerFlag(partnerId, 256);
            }
         }
      } else if (!aborted) {
         switch(cmd) {
         case 4:
            if (isPlayer) {
               schedule.adjustStat(3, -6553600);
            }

            if (!this.world.isOccupied(1, super.posX, this.posY)) {
               int spawnSlot = -1;
               if (this.getTileMap().getMapId() == 0) {
                  spawnSlot = this.getTileMap().findSpawn(9, super.posX, this.posY, super.facing);
               }

               this.world.spawnObject(9, super.posX, this.posY, super.facing, spawnSlot);
            }
            break;
         case 109:
            this.world.openShop();
            break;
         case 113:
         case 115:
            this.world.openMenu(4);
            break;
         case 123:
         case 124:
            this.flags &= ~4;
            break;
         case 145:
            this.world.openMap();
            break;
         case 149:
            if (isPlayer) {
               schedule.triggerEvent(44);
               schedule.setAreaFlag(this.getTileMap().getMapId(), 16);
               schedule.setAreaFlag(this.getTileMap().getMapId(), 4096);
            }
            break;
         case 154:
            if (!isPlayer) {
               this.elapsed = 0;
               this.world.startChat(super.targetId);
            }
            break;
         case 161:
         case 162:
         case 166:
            this.world.openDialog(targetUnit);
            break;
         case 164:
            schedule.triggerEvent(28);
            schedule.adjustStat(0, 2621440);
            break;
         default:
            break;
         }
      }

      // An aborted gate passage drops the order waiting behind it; a finished one sets behaviour
      // 32 so moveTo skips the gate check.
      if (cmd == 155) {
         this.removeBehavior(16);
         if (aborted) {
            this.queuedCommand = -1;
            this.queuedTarget = null;
         } else {
            this.addBehavior(32);
         }
      }

      // A plain target is told to run the same command back toward this unit; side 0 also records
      // a visit to its type.
      if (targetUnit != null && partner == null && !aborted) {
         targetUnit.order(cmd, this);
         if (isPlayer) {
            schedule.recordVisit(targetUnit.typeId);
         }
      }

      // Queued orders start only when the new command 0 is interruptible by its board flags.
      if (this.queuedCommand != -1 && this.isInterruptible()) {
         int queued = this.queuedCommand;
         Unit queuedUnit = this.queuedTarget;
         this.queuedCommand = -1;
         this.queuedTarget = null;
         this.startOrder(queued, queuedUnit, this.queuedArgA, this.queuedArgB);
      }
   }

   /**
    * Answers a finished joint command from other, using the board's reply for (other, self, cmd)
    * written into the shared scratch array: [0] flags, [1] reply command, [2] effect. Returns true
    * when flag 0x20 asks the caller to unpair.
    */
   public final boolean interactWith(int cmd, Unit2 other) {
      ScheduleState schedule = this.getBoard();
      int otherId = ((Unit)other).targetId;
      int selfId = super.targetId;
      int[] result = Unit.scratch;
      schedule.lookupInteraction(result, otherId, selfId, cmd);
      int resultFlags = result[0];
      int reply = result[1];
      int effect = result[2];
      if ((resultFlags & 0x40) != 0) {
         this.world.fireEvent(25, other, this);
      }

      // Commands 105 and 100 make this unit go idle and add auto flag 256, which pickIdleTask
      // turns into command 165.
      if (cmd != 105 && cmd != 100) {
         if (reply != -1) {
            // The reply keeps other as its target only for joint replies and 108; the result flags
            // become its first argument.
            if ((schedule.getCommandFlags(reply) & 1) == 0 && reply != 108) {
               other = null;
            }

            if (otherId == 0 && reply == 13) {
               schedule.triggerEvent(22);
               schedule.setPlayerFlag(selfId, 8192);
            }

            this.startOrder(reply, other, resultFlags, 0);
            if (effect != -1) {
               this.world.spawnEffect(super.posX, this.posY, effect, 0);
            }
         }
      } else {
         this.order(0, (Unit)null);
         this.addAutoFlags(256);
      }

      if ((resultFlags & 0x20) != 0) {
         return true;
      }

      return false;
   }

   /**
    * Lets this unit react to cmd from other, but not while boarded, and cmd 25 only when source is
    * this unit's owner. A found reply cancels the current order and queues the reply toward source
    * (flag 0x4000) or other, and behaviour 8 keeps the unit out of pairing until completeCommand
    * clears it.
    */
   public final boolean respondTo(int cmd, Unit2 other, Unit source) {
      ScheduleState schedule = this.getBoard();
      if (this.isBoarded()) {
         return false;
      }

      int owner;
      if (cmd == 25 && (owner = schedule.getOwnerOf(super.targetId)) != source.targetId) {
         return false;
      }

      int[] result = Unit.scratch;
      schedule.lookupInteraction(result, ((Unit)other).targetId, super.targetId, cmd);
      int reply;
      if ((reply = result[1]) != -1) {
         int resultFlags;
         Unit replyTarget = ((resultFlags = result[0]) & 0x4000) != 0 ? source : other;
         this.cancel();
         this.queueOrder(reply, replyTarget, 0, 0);
         if (cmd == 25 && ((Unit)other).targetId == 0) {
            schedule.triggerEvent(58);
         }

         this.addBehavior(8);
         return true;
      }

      return false;
   }

   /**
    * Sets phase first so that nested calls (endPhase, abort) act on it, runs the phase's start
    * action, then may fire event 22 and checks for a pending cancel.
    */
   private final void beginPhase(int phase) {
      ExtendedRenderer world = this.world;
      ScheduleState schedule = this.getBoard();
      this.phase = phase;
      int cmd = this.command;
      Unit targetUnit = this.interactTarget;
      Unit partner = this.asUnit();
      int firstArg = this.argA;
      int secondArg = this.argB;
      GameCore game = this.game;
      boolean isPlayer;
      if ((isPlayer = super.targetId == 0) && partner != null) {
         schedule.notePartner(partner.targetId);
      }

      boolean notify = false;
      System.out.println("beginSimPhase 7");
      switch(phase) {
      case 0:
         // Postures 7 and 6 need a stand-up before idle; the decrement makes phase 0 run again
         // after phase 32, as in moveTo.
         if (this.subState != 7 && this.subState != 6) {
            this.setSlotFrames(1);
            break;
         }

         --this.stepCount;
         this.beginPhase(32);
         break;
      case 1:
         this.moveTo(targetUnit, firstArg, secondArg);
         break;
      case 2:
      case 3:
         if (targetUnit != null) {
            this.faceUnit(targetUnit);
         } else {
            this.faceToward(firstArg - super.posX, secondArg - this.posY);
         }

         // Phase 3 also applies the reverse of the facing: (facing + 2) & 3 turns 1 into 3.
         if (phase == 3) {
            this.setSubState(super.facing + 2 & 3);
         }

         this.endPhase();
         break;
      case 4:
         this.setSubState(targetUnit.facing);
         this.endPhase();
         break;
      case 5:
      case 6:
      case 7:
         this.startAction(cmd, phase);
         notify = true;
         break;
      case 8:
         this.setSlotFrames(5);
         break;
      case 9:
         this.setSlotFrames(6);
         break;
      case 10:
         this.asUnit().cancel();
         this.endPhase();
         break;
      case 11:
         this.setSlotFrames(7);
         break;
      case 12:
         // Phases 12 to 16 each start a minigame if the board allows it, and abort with that
         // phase's message otherwise.
         if (schedule.canStartJob(firstArg)) {
            world.startMinigame(0, targetUnit);
            targetUnit.beginBuild();
            this.startTimer(4, 1000, -1, false, false);
            break;
         }

         this.abort(false);
         break;
      case 13:
         if (schedule.canStartTraining()) {
            world.startMinigame(1, targetUnit);
            if (targetUnit.typeId == 5) {
               this.setSubState(0);
            } else {
               this.setSubState(1);
            }

            this.setLoad(20);
            this.startTimer(24, 1000, -1, false, false);
            break;
         }

         this.abort(false);
         break;
      case 14:
         if (schedule.canStartStudy()) {
            world.startMinigame(2, targetUnit);
            this.startTimer(4, 1000, -1, false, false);
            break;
         }

         this.abort(false);
         break;
      case 15:
         if (schedule.canStartCraft()) {
            world.startMinigame(3, targetUnit);
            this.startTimer(4, 1000, -1, false, false);
            break;
         }

         this.abort(false);
         break;
      case 16:
         if (schedule.canStartGame()) {
            world.startMinigame(4, targetUnit);
            break;
         }

         this.abort(false);
         break;
      case 17: {
         int duration = 5000;
         if (isPlayer) {
            int bonus = 458752;
            if (cmd == 128) {
               bonus = this.getTileMap().getBonus(firstArg);
            }

            schedule.setModifier(0, bonus);
         }

         // Kind 13 targets are served for 3500 ms instead of 5000, and seated postures 1 and 2 use
         // animation 60.
         if (targetUnit.getKind() == 13) {
            targetUnit.beginService();
            duration = 3500;
         }

         int anim = 4;
         if (this.subState == 2 || this.subState == 1) {
            anim = 60;
         }

         this.startTimer(anim, duration, -1, false, false);
         notify = true;
         break;
      }
      // Kind 17 uses a countdown in state 8, kind 3 is occupied and linked for 8000 ms, and kind 2
      // is operated for 1500 ms.
      case 18: {
         int kind;
         if ((kind = targetUnit.getKind()) == 17) {
            if (isPlayer) {
               schedule.setModifier(3, 655360);
            }

            targetUnit.activate();
            this.startDelayed(5000, false);
            notify = true;
            break;
         }

         if (kind == 3) {
            targetUnit.beginOccupy();
            targetUnit.addLink(this);
            this.startTimer(4, 8000, -1, false, false);
            notify = true;
            break;
         }

         if (kind == 2) {
            if (isPlayer && !this.hasBehavior(1024)) {
               schedule.setModifier(3, 655360);
            }

            targetUnit.beginOperate();
            this.startTimer(4, 1500, -1, false, false);
         }
         break;
      }
      case 19:
         if (isPlayer) {
            schedule.setModifier(2, 3276800);
         }

         this.startTimer(cmd == 121 ? 28 : 29, 2000, -1, false, false);
         break;
      case 20:
      case 21:
         this.startRest(phase);
         notify = true;
         break;
      case 22:
         targetUnit.switchOn();
         this.endPhase();
         notify = true;
         break;
      case 23:
         if (schedule.canOperate()) {
            targetUnit.switchOn();
            this.endPhase();
            notify = true;
            game.stats.recordStart();
            break;
         }

         this.abort(false);
         break;
      case 24:
         targetUnit.switchOff();
         this.endPhase();
         notify = true;
         game.stats.recordStop();
         break;
      // Starts a new order from inside the phase: 146 to bed building 9 if one exists, else 108 to
      // the target.
      case 25: {
         if (isPlayer) {
            schedule.triggerEvent(43);
         }

         Unit bed;
         if ((bed = world.findBuilding(9)) != null) {
            this.startOrder(146, bed, 0, 0);
         } else {
            this.startOrder(108, targetUnit, 0, 0);
         }

         notify = true;
         break;
      }
      // Changes interactTarget to a free mask-128 building before ending, so later phases work on
      // it.
      case 26: {
         Unit free;
         if ((free = world.findFreeBuilding(128)) != null) {
            this.interactTarget = free;
            this.endPhase();
            break;
         }

         this.abort(false);
         break;
      }
      case 27:
         if (isPlayer) {
            schedule.setModifier(5, 196608);
         }

         this.startTimer(58, 10000, -1, false, false);
         break;
      // Side 0 goes to hidden state 8 and ends the day; others ask for confirmation only when
      // exactly two units exist and the board is unlocked, then enter state 9.
      case 28: {
         if (isPlayer) {
            this.setSlotFrames(8);
            world.endDay();
            break;
         }

         Unit2[] units;
         if ((units = world.getUnits()).length == 2 && !schedule.isLocked()) {
            world.showConfirm(774, schedule.getNameOf(super.targetId));
         }

         this.setSlotFrames(9);
         break;
      }
      case 29:
         world.showReward(cmd, firstArg);
         this.endPhase();
         break;
      case 30: {
         int index = schedule.indexOf(targetUnit);
         world.showInfo(index, schedule.getLabel(index), true);
         this.endPhase();
         break;
      }
      case 31:
         world.showConfirm(773, 772);
         this.endPhase();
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
         this.changePosture(phase);
         break;
      case 41:
         if (isPlayer) {
            this.spendFunds();
            break;
         }

         this.endPhase();
         break;
      case 42:
         if (isPlayer) {
            this.checkSolo();
            break;
         }

         this.endPhase();
         break;
      case 43:
         if (isPlayer) {
            this.tryFollowUp();
            break;
         }

         this.endPhase();
         break;
      case 44:
         world.inspect(targetUnit);
         this.endPhase();
         break;
      case 45:
         world.openOptions();
         this.endPhase();
         break;
      case 46:
         world.openStatus();
         this.endPhase();
         break;
      case 47:
         this.deliverItem();
         break;
      case 48:
         this.deliverRefill();
         break;
      case 49:
         targetUnit.enable();
         this.endPhase();
         break;
      case 50:
         targetUnit.disable();
         this.endPhase();
         break;
      case 51:
         targetUnit.beginHold();
         this.startTimer(0, 60000, -1, false, false);
         notify = true;
         break;
      case 52:
         if (isPlayer) {
            schedule.setModifier(2, -327680);
            schedule.setModifier(1, 655360);
         }

         this.startTimer(4, 2000, -1, false, false);
         break;
      // Changes to the target's linked unit, then phase 33 sits facing it: kind 6 uses posture 2,
      // others reverse the facing for posture 1.
      case 53: {
         Unit linked = targetUnit.getLinkedUnit();
         this.interactTarget = linked;
         this.faceUnit(linked);
         this.beginPhase(33);
         break;
      }
      // The partner is switched on for 15000 ms; closePhase switches it off.
      case 54:
         if (isPlayer) {
            schedule.setModifier(5, 393216);
         }

         this.interactTarget = this.interactTarget.getPartner();
         this.interactTarget.switchOn();
         this.startTimer(60, 15000, -1, false, false);
         break;
      case 55:
         targetUnit.switchOn();
         this.endPhase();
         notify = true;
         break;
      case 56:
         targetUnit.switchOff();
         this.endPhase();
         notify = true;
         break;
      default:
         break;
      }

      // notify is set only by phases with a user-visible start, and event 22 fires for side 0 when
      // the command carries flag 0x100000.
      if (isPlayer && notify && (schedule.getCommandFlags(cmd) & 0x100000) != 0) {
         world.fireEvent(22, this, this.interactTarget);
      }

      // Behaviour 2 from cancel is still set while aborted phases chain through endPhase, so each
      // further phase begun aborts silently until order(0) clears the mark.
      if (this.hasBehavior(2)) {
         this.abort(true);
      }
   }

   /**
    * Starts a generic action timer in state 4 for phases 5 to 7; gate command 154 ends at once if
    * the gate is already active.
    */
   private void startAction(int cmd, int phase) {
      ScheduleState schedule = this.getBoard();
      Unit gate;
      if (cmd == 154 && (gate = this.world.findBuilding(10)) != null && gate.hasBehavior(64)) {
         this.endPhase();
         return;
      }

      int unused = 0;
      int icon = -1;
      // Phase 5 shows icon 670 or 671 depending on facing and plays a random sound from 4–6 or 7–9
      // depending on stat 0.
      if (phase == 5) {
         icon = super.facing != 3 && super.facing != 0 ? 671 : 670;
         int low;
         int high;
         if (schedule.getStat(super.targetId, 0) == 1) {
            low = 4;
            high = 6;
         } else {
            low = 7;
            high = 9;
         }

         GameCore core;
         (core = GameCore.getInstance()).sound.play(core.randomRange(low, high));
      }

      boolean usesArg = false;
      // A non-zero argA shows its item icon through slot 2, except for commands 138, 139 and 113.
      if (cmd != 138 && cmd != 139 && cmd != 113 && this.argA != 0) {
         icon = ScheduleState.getItemIcon(this.argA);
         usesArg = true;
      }

      // Phase 7 passes -1, so the action lasts as long as its animation; otherwise 2000 ms, or
      // 5000 for command 17.
      int duration = phase == 7 ? -1 : 2000;
      if (cmd == 17) {
         duration = 5000;
      }

      this.startTimer(-1, duration, icon, usesArg, false);
      // Side 0 modifiers set here are reset to 0 in closePhase for phases 5 to 7.
      if (super.targetId == 0) {
         if (cmd == 150) {
            schedule.setModifier(3, -1310720);
            return;
         }

         if (cmd == 15 || cmd == 16) {
            schedule.setModifier(5, 196608);
            return;
         }

         if (cmd == 17) {
            schedule.setModifier(5, 196608);
         }
      }
   }

   /**
    * Rests until the board's rest limit, with phase 20 capped at 120 clock units: now 500 and
    * limit 900 give 620 for phase 20 and 900 for phase 21, stored as an absolute timed value.
    */
   private void startRest(int phase) {
      ScheduleState schedule;
      int now = (schedule = this.getBoard()).clock;
      int until = schedule.getRestLimit(super.targetId);
      if (phase == 20) {
         until = Math.min(until, now + 120);
      }

      int length = until - now;
      if (super.targetId == 0) {
         schedule.resting = true;
         schedule.setModifier(1, 65536);
      }

      this.resetEffect();
      this.setEffect(super.facing == 0 ? 37 : 36);
      this.startTimer(15, now + length, -1, false, true);
   }

   /**
    * Turns a posture phase into a target posture and starts the transitions, or ends the phase
    * when the posture is already held.
    */
   private void changePosture(int phase) {
      if (phase == 33) {
         if (this.interactTarget.getKind() == 6) {
            phase = 35;
         } else {
            this.setSubState(super.facing + 2 & 3);
            phase = 34;
         }
      }

      // 32→0, 34→1, 35→2, 36→3, 37→4, 38→5, 39→6, and anything else (40) →7.
      int posture = phase == 32 ? 0 : phase == 34 ? 1 : phase == 35 ? 2 : phase == 36 ? 3 : phase == 39 ? 6 : phase == 37 ? 4 : phase == 38 ? 5 : 7;
      if (this.subState == posture) {
         this.endPhase();
         return;
      }

      this.nextSubState = posture;
      this.setSlotFrames(2);
   }

   /**
    * Pays the command's cost and spawns coins worth it, or aborts with message 306 when funds are
    * short.
    */
   private void spendFunds() {
      ScheduleState schedule;
      int cost = (schedule = this.getBoard()).getCost(this.command);
      int funds;
      if ((funds = schedule.funds) >= cost) {
         schedule.addFunds(-cost);
         this.world.spawnCoins(super.posX, this.posY, cost);
         this.endPhase();
         return;
      }

      this.abort(false);
   }

   /**
    * Passes with more than one unit, gear 0 equal to 4, or a locked board; otherwise aborts with
    * message 330.
    */
   private void checkSolo() {
      ScheduleState schedule = this.getBoard();
      boolean refuse = true;
      Unit2[] units;
      if ((units = this.world.getUnits()).length > 1) {
         refuse = false;
      } else if (schedule.getGear(0) == 4) {
         refuse = false;
      } else if (schedule.isLocked()) {
         refuse = false;
      }

      if (refuse) {
         this.abort(false);
         return;
      }

      this.endPhase();
   }

   /**
    * Without events 12 or 11 the phase just ends; otherwise the order is replaced by 7 or 14 with
    * equal chance.
    */
   private void tryFollowUp() {
      ScheduleState schedule;
      if ((schedule = this.getBoard()).findEvent(12) == -1 && schedule.findEvent(11) == -1) {
         this.endPhase();
         return;
      }

      int nextCommand = 7;
      if (this.game.randomPercent() < 50) {
         nextCommand = 14;
      }

      this.order(nextCommand, this.interactTarget);
   }

   /**
    * argA names the item; one is taken from the board and given to the target, or the phase aborts
    * with message 292.
    */
   private void deliverItem() {
      ScheduleState schedule = this.getBoard();
      int item = this.argA;
      if (schedule.getItemCount(item) > 0) {
         schedule.addItem(item, -1);
         this.interactTarget.receiveItem(item);
         this.endPhase();
         return;
      }

      this.abort(false);
   }

   /**
    * Needs items 7 and 8 in stock but uses up only item 8.
    */
   private void deliverRefill() {
      ScheduleState schedule;
      if ((schedule = this.getBoard()).getItemCount(7) > 0 && schedule.getItemCount(8) > 0) {
         schedule.addItem(8, -1);
         this.interactTarget.refill();
         this.endPhase();
         return;
      }

      this.abort(false);
   }

   public final void endPhase() {
      this.closePhase(false);
   }

   /**
    * Runs cleanup for the current phase, undoing what beginPhase set up. With skipNext false it
    * then begins the next phase or, after the last, completes the command.
    */
   private final void closePhase(boolean skipNext) {
      ScheduleState schedule = this.getBoard();
      LayoutRegion tiles;
      int mapId = (tiles = this.getTileMap()).getMapId();
      int phaseCount = schedule.getPhaseCount(this.command);
      boolean isPlayer = super.targetId == 0;
      Unit targetUnit = this.interactTarget;
      switch(this.phase) {
      case 5:
      case 6:
      case 7:
         this.resetCommand();
         if (isPlayer) {
            if (this.command == 150) {
               schedule.setModifier(3, 0);
               break;
            }

            if (this.command != 15 && this.command != 16 && this.command != 17) {
               break;
            }

            schedule.setModifier(5, 0);
         }
         break;
      case 12:
         targetUnit.endBuild();
         break;
      case 13:
         this.setLoad(0);
         break;
      case 16:
         this.setLoad(0);
         break;
      case 17:
         if (isPlayer) {
            schedule.setModifier(0, 0);
         }

         if (targetUnit != null && targetUnit.getKind() == 13) {
            targetUnit.endService();
         }
         break;
      case 18:
         if (isPlayer) {
            schedule.setModifier(3, 0);
         }

         if (targetUnit != null) {
            int kind;
            if ((kind = targetUnit.getKind()) == 17) {
               targetUnit.deactivate();
               if (isPlayer && mapId != 0) {
                  schedule.triggerEvent(46);
                  schedule.setAreaFlag(mapId, 8);
               }
               break;
            }

            if (kind == 2) {
               targetUnit.endOperate();
               break;
            }

            if (kind == 3) {
               targetUnit.endOccupy();
               targetUnit.removeLink(this);
            }
         }
         break;
      case 19:
         if (isPlayer) {
            schedule.setModifier(2, 0);
            if (mapId != 0) {
               schedule.triggerEvent(47);
               schedule.setAreaFlag(mapId, 4);
            }
         }
         break;
      case 20:
      case 21:
         if (isPlayer) {
            schedule.setModifier(1, 0);
            schedule.resting = false;
            if (this.phase == 21 && mapId != 0) {
               schedule.triggerEvent(45);
               schedule.setAreaFlag(mapId, targetUnit.getRewardFlag());
            }
         }

         this.setEffect(-1);
         this.reapplyUpgrade();
         break;
      case 27:
         if (isPlayer) {
            schedule.setModifier(5, 0);
         }
         break;
      case 51:
         if (targetUnit != null) {
            targetUnit.endHold();
         }
         break;
      case 52:
         if (isPlayer) {
            schedule.setModifier(2, 0);
            schedule.setModifier(1, 0);
         }
         break;
      case 54:
         if (isPlayer) {
            schedule.setModifier(5, 0);
         }

         targetUnit.switchOff();
         break;
      default:
         break;
      }

      if (!skipNext) {
         // With three phases, steps 0 and 1 begin the next phase and step 2 completes.
         if (this.stepCount < phaseCount - 1) {
            ++this.stepCount;
            this.beginPhase(schedule.getCommandPhase(this.command, this.stepCount));
            return;
         }

         this.completeCommand();
      }
   }

   /**
    * Cancels the order: for joint commands without flag 0x80000 the partner is cancelled first,
    * then the cancel mark is set and the order aborts silently.
    */
   public final void cancel() {
      int cmdFlags;
      if (((cmdFlags = this.getBoard().getCommandFlags(this.command)) & 1) != 0 && (cmdFlags & 0x80000) == 0 && this.asUnit() != null) {
         this.asUnit().cancel();
      }

      this.addBehavior(2);
      this.abort(true);
   }

   /**
    * Marks the order as aborted (behaviour 4) and ends it in a way that depends on the phase: some
    * phases close and complete at once, some simply end, and message phases may show a message and
    * then complete.
    */
   private final void abort(boolean silent) {
      this.addBehavior(4);
      int message = -1;
      int icon = 280;
      switch(this.phase) {
      case 1:
         message = 285;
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
         this.closePhase(true);
         this.completeCommand();
         break;
      case 12:
         message = 786;
         icon = this.getTileMap().getMessageIcon(this.argA);
         break;
      case 13:
         message = 343;
         break;
      case 14:
         message = 290;
         break;
      case 15:
         message = 288;
         break;
      case 16:
         message = 994;
         break;
      // These phases treat abort as a normal end, so endPhase goes on to the command's next step.
      case 18:
      case 19:
      case 20:
      case 21:
      case 54:
         this.endPhase();
         break;
      case 23:
         message = 995;
         break;
      case 26:
         if (this.command == 148) {
            message = 322;
            break;
         }

         message = 308;
         break;
      case 41:
         message = 306;
         break;
      case 42:
         message = 330;
         break;
      case 47:
         message = 292;
         break;
      case 48:
         message = 295;
         break;
      default:
         break;
      }

      // Messages show only for side 0 and not when silent; either way the order completes as
      // aborted.
      if (message != -1) {
         if (!silent && super.targetId == 0) {
            this.world.showMessageWithIcon(message, icon);
         }

         this.completeCommand();
      }
   }

   /**
    * Chooses an automatic task when idle: command 165 if requested, then a pairing attempt, then a
    * free building matching the auto-flag priority bits.
    */
   private final void pickIdleTask() {
      GameCore game = this.game;
      int autoFlags;
      if (((autoFlags = this.flags) & 0x101) != 0) {
         this.order(165, this.world.pickBuilding(4));
         return;
      }

      // Nothing is chosen for the controlled unit, or for typeId 0 while any unit is controlled.
      if (this.world.controlledUnit != this && (this.typeId != 0 || this.world.controlledUnit == null)) {
         // Pairing is tried only after the cooldown, with flag 0x20 set; side 0 also needs auto
         // pairing and pairing allowed, and other sides need flag 4 clear.
         if (this.pairCooldown == -1 && (this.flags & 0x20) != 0 && (super.targetId != 0 || game.autoPairing && this.world.isPairingEnabled())
               && (super.targetId == 0 || (this.flags & 4) == 0) && this.tryPairUp()) {
            return;
         }

         if ((autoFlags & 0x5e) != 0) {
            // The search starts at a random mask, or at mask 4 when that bit is set; the loop
            // visits all five masks once.
            int start = game.randomRange(0, priorityMasks.length - 1);
            if ((autoFlags & 4) != 0) {
               start = GameCore.indexOf(4, priorityMasks);
            }

            for (int n = 0; n < priorityMasks.length; n++) {
               int mask = priorityMasks[start];
               Unit building;
               if ((autoFlags & mask) != 0 && (building = this.world.findFreeBuilding(mask)) != null) {
                  LayoutRegion tiles = this.getTileMap();
                  int type = building.typeId;
                  // The building type's first command is ordered and its auto mask cleared, so the
                  // same request is not repeated.
                  this.order(tiles.getCommandsFor(type)[0], building);
                  int clearMask = tiles.getAutoMask(type);
                  this.flags &= ~clearMask;
                  return;
               }

               start = (start + 1) % priorityMasks.length;
            }
         }
      }
   }

   /**
    * Finds something social to do: a walk to the gate while the unit is outside its zone,
    * otherwise an order toward the kept or a random valid partner. Returns whether an order was
    * started or is still under way.
    */
   private final boolean tryPairUp() {
      GameCore game = this.game;
      ScheduleState schedule = this.getBoard();
      Unit2 partner = null;
      if (this.pairId != -1) {
         partner = this.world.getUnit(this.pairId);
         if (!this.canPairWith(partner)) {
            partner = null;
         }
      }

      int selfId = super.targetId;
      if (schedule.getZone(selfId) != this.getTileMap().getMapId() && !schedule.hasStatus(selfId, 1) && (selfId != 0 || game.autoPairing)) {
         // While flag 0x200 is set the gate walk counts as busy; after 30000 ms another side sets
         // 0x100, which pickIdleTask turns into command 165, and side 0 just drops the flag.
         if ((this.flags & 0x200) != 0) {
            if (selfId != 0) {
               if (this.elapsed > 30000) {
                  this.flags |= 0x100;
               }
            } else {
               this.flags &= ~0x200;
            }

            return true;
         }

         Unit gate;
         if ((gate = this.world.findBuilding(10)) != null) {
            this.order(154, gate);
            this.flags |= 0x200;
            return true;
         }
      } else {
         this.flags &= ~0x200;
      }

      if (partner == null) {
         Unit2[] units;
         int count = (units = this.world.getUnits()).length;
         // The search goes round from a random start, so all units are checked once in turn.
         int start = game.randomRange(0, count - 1);

         for (int n = 0; n < count; n++) {
            Unit2 candidate = units[start];
            start = (start + 1) % units.length;
            if (this.canPairWith(candidate)) {
               partner = candidate;
               break;
            }
         }
      }

      if (partner != null) {
         int roll;
         // A roll under 30 gives 65, under 70 gives 92, and otherwise 78: chances of 30%, 40% and
         // 30%.
         this.order((roll = game.randomPercent()) < 30 ? 65 : roll < 70 ? 92 : 78, (Unit)partner);
         return true;
      }

      return false;
   }

   /**
    * Rejects itself, null, the controlled unit, side 0 while anything is controlled, boarded
    * units, units paired with someone else, units marked by respondTo, and units with behaviour
    * 1024 when this side has no item 12.
    */
   private final boolean canPairWith(Unit2 other) {
      if (other != this && other != null) {
         Unit controlled = this.world.controlledUnit;
         if (other == controlled) {
            return false;
         }

         if (((Unit)other).targetId == 0 && controlled != null) {
            return false;
         }

         if (other.isBoarded()) {
            return false;
         }

         if (other.pairId != -1 && other.pairId != super.targetId) {
            return false;
         }

         if (other.hasBehavior(8)) {
            return false;
         }

         if (other.hasBehavior(1024) && this.getBoard().getItemSlot(super.targetId, 12) == -1) {
            return false;
         }

         return true;
      }

      return false;
   }

   public final void clearAutoFlags() {
      this.flags = 0;
   }

   public final void addAutoFlags(int bits) {
      this.flags |= bits;
   }

   /**
    * Upgrades 4, 5 and 7 give the slower movement behaviour 4096 and 6 the faster 2048 used by
    * setMoveState; 9 gives behaviour 1024, with an effect outside human worlds.
    */
   public final void applyUpgrade(int upgrade) {
      switch(upgrade) {
      case 4:
      case 5:
      case 7:
         this.addBehavior(4096);
         break;
      case 6:
         this.addBehavior(2048);
         return;
      case 9:
         this.addBehavior(1024);
         if (!this.world.isHuman()) {
            this.setEffect(44);
            this.playEffect(41, 20);
            return;
         }
         break;
      default:
         break;
      }
   }

   public final void removeUpgrade(int upgrade) {
      switch(upgrade) {
      case 4:
      case 5:
      case 7:
         this.removeBehavior(4096);
         break;
      case 6:
         this.removeBehavior(2048);
         return;
      case 9:
         this.removeBehavior(1024);
         if (!this.world.isHuman()) {
            this.setEffect(-1);
            this.resetEffect();
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Resting clears the effect in closePhase, so upgrade 9's effect is applied again if the unit
    * still has behaviour 1024.
    */
   private void reapplyUpgrade() {
      if (this.hasBehavior(1024)) {
         this.applyUpgrade(9);
      }
   }

   /**
    * Links both units to each other's id, stops both cooldowns and sets flag 0x20 on both, so
    * either side can call unpair.
    */
   private void pairWith(Unit2 partner) {
      this.pairId = ((Unit)partner).targetId;
      this.pairCooldown = -1;
      this.addAutoFlags(32);
      partner.pairId = super.targetId;
      partner.pairCooldown = -1;
      partner.addAutoFlags(32);
   }

   /**
    * Clears pairing on both units and starts both cooldowns at 0, which tick counts up to 20000.
    */
   private final void unpair() {
      Unit2 partner;
      if ((partner = this.world.getUnit(this.pairId)) != null) {
         partner.flags &= ~0x20;
         partner.pairId = -1;
         partner.pairTimer = 0;
         partner.pairCooldown = 0;
      }

      this.flags &= ~0x20;
      this.pairId = -1;
      this.pairTimer = 0;
      this.pairCooldown = 0;
   }

   /**
    * The terrain ability comes from gear flag bit 1 at the current gear level, item 40 for typeId
    * 0, or board ability 1.
    */
   private final boolean hasTerrainAbility() {
      ScheduleState schedule;
      int gear;
      if ((gear = (schedule = this.getBoard()).getGear(super.targetId)) != -1 && (schedule.getGearFlags(gear, schedule.getGearLevel(super.targetId)) & 1) != 0) {
         return true;
      }

      if (this.typeId == 0 && schedule.getItemCount(40) != 0) {
         return true;
      }

      return schedule.hasAbility(super.targetId, 1);
   }

   /**
    * Seats the unit in vehicle's reserved slot facing it, sets posture 4 directly with no
    * transition animation, links it, makes the view follow for side 0, and orders 124, so
    * isBoarded holds until completeCommand for 124.
    */
   public final void boardInto(Unit vehicle) {
      this.reserveSlot(vehicle);
      int[] pos = Unit.scratch;
      vehicle.getSlotPosition(pos, this.lockSlot);
      this.setPosition(pos[0], pos[1]);
      this.faceUnit(vehicle);
      this.setSubState((super.facing + 2) % 4);
      this.subState = 4;
      this.nextSubState = 4;
      this.target = vehicle;
      vehicle.addLink(this);
      if (super.targetId == 0) {
         this.world.followUnit(vehicle);
      }

      this.order(124, vehicle);
   }
}
