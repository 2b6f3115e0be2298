/*
 * Drives one computer-controlled Monster each frame using a single current command on a
 * CommandQueue plus a movement mode. update peeks the top command and lets handleTarget and
 * handleCommand replace it, each replacement popping then pushing. It then either runs the mode
 * chosen through setCommand in dispatchCommand, or steers toward the command's rectangle in
 * updateCurrentCommand. Steering only adds action flags to the unit; updateTarget picks the
 * walking direction and, when the goal is higher, a ledge from findPath that a jump can reach.
 * Tuning set by setType, loadState or clearState controls random waits, patrols and retreats, and
 * attach must run before update because it stores the unit and pushes the first command.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PathController {
   /**
    * Read from GameCanvas.level once, when the class is initialized, so a level must exist by
    * then; toPixels and halfTile keep using this width for the life of the class.
    */
   public static final int tileSize = GameCanvas.level.tileWidth;
   public static final int halfTile = tileSize / 2;
   /**
    * Mode run by dispatchCommand while hasCommand is set: 1 and 2 jump toward target[0] using
    * queueJump(false) and queueJump(true), 3 runs updateChase, 4 runs updateSeek; -1 or any other
    * value runs nothing.
    */
   private int mode;
   /**
    * Cell handed over by setCommand. Modes 1 and 2 read it as {column, row}; mode 3 receives
    * lastTarget, so target[0] there is a side, 0 for left and 1 for right.
    */
   private int[] target;
   /**
    * When true, update runs the mode through dispatchCommand and skips the current command's own
    * steering for that frame.
    */
   private boolean hasCommand = false;
   /**
    * Either flag makes the next handleTarget call run queuePath once, after which both are
    * cleared.
    */
   public boolean forceRepath = false;
   public boolean forceClear = false;
   /**
    * Redrawn from randomRange(0, 100) once randomCounter exceeds randomInterval; handleTarget
    * compares it with fleeThreshold.
    */
   private int randomThreshold = 0;
   private int randomCounter = 0;
   private int randomInterval = 200;
   private int fleeThreshold = 100;
   private int idleCounter = 0;
   private int idleInterval = 200;
   private int stepSize = 30;
   private int cooldownA = 20;
   /**
    * frameLimit follows the current command: seekLimit for commands 30 and 31, seekStep for 33,
    * and otherwise the previous limit stays.
    */
   private int frameCounter = 0;
   private int frameLimit = 0;
   private int seekLimit = 200;
   private int seekStep = 20;
   /**
    * approachLeft is the percent chance passed to trySpawn, and approachDelay becomes the frame
    * count of the wait command that trySpawn queues.
    */
   private int approachLeft = 40;
   private int approachRight = 70;
   private int approachSpan = 100;
   private int approachDelay = 5;
   /**
    * These pace updateSeek: flag 1 is added for twenty frames, then there are two frames without
    * it.
    */
   private int waitCounter = 0;
   private int waitCycles = 0;
   private Monster unit;
   private Rect bounds;
   /**
    * Landing cells from findPath stored as column, row pairs; a column of 0 marks a pair that
    * updateTarget skips.
    */
   private int[] candidates;
   /**
    * Result of findNearestCell as {side, column, row}, refreshed each frame the unit is on the
    * ground.
    */
   private int[] lastTarget;
   /**
    * Landing cells chosen by updateTarget, newest at index 0. The newest is never offered again as
    * a candidate, so the unit does not jump straight back to the ledge it just used.
    */
   private Vector history;
   /**
    * Set by attach: jumpWidth scales moveStep in canReachLeft and canReachRight, and jumpTiles is
    * the jump height in whole tiles that queuePath uses.
    */
   private int jumpWidth;
   private int reach;
   private int jumpTiles;
   /**
    * Selects a tuning preset and how finished commands continue: type 2 calls completeCommand,
    * while other types fall back to command 31.
    */
   public byte type = 0;
   /**
    * Counts candidate skips made while history holds a single entry; update clears history once
    * this passes 10.
    */
   private int stuckCounter;
   private Random random = new Random();
   /**
    * Set from peek at the start of each update. Because pop installs a fresh Slot, after a
    * replacement this still refers to the old command until the next update.
    */
   private Slot currentCommand;
   private CommandQueue commandQueue = new CommandQueue();
   /**
    * Reset to true on each update; handleTarget clears it after choosing a target, so
    * handleCommand leaves the command alone.
    */
   private boolean acting = true;
   /**
    * False on the first frame of mode 1 or 2, which only queues the jump; from the next frame on,
    * touching the ground ends the mode.
    */
   private boolean waiting = false;
   private int repeatCounter;
   /**
    * Phase of command 33: false while heading to chosenOption, true while heading to the other
    * end.
    */
   private boolean arrived = false;
   /**
    * Tile-sized rects at the two ends of the floor span picked by trySpawn; chosenOption is the
    * same array as one of them, and updateMoveToRect checks which by identity.
    */
   private int[] optionA;
   private int[] optionB;
   private int[] chosenOption;

   /**
    * bounds is the single Rect reused for every destination, and paint draws it.
    */
   public PathController() {
      this.bounds = new Rect();
   }

   /**
    * Types 1 and 2 load fixed presets; any other value only sets type and keeps the current
    * tuning.
    */
   public final void setType(byte newType) {
      this.type = newType;
      switch(newType) {
      case 1:
         this.approachLeft = 10;
         this.approachRight = 80;
         this.approachSpan = 100;
         this.approachDelay = 5;
         this.cooldownA = 20;
         this.seekLimit = 20;
         this.seekStep = 20;
         this.stepSize = 30;
         this.fleeThreshold = 10;
         this.idleInterval = 20;
         this.randomInterval = 30;
         return;
      case 2:
         this.approachLeft = 20;
         this.approachRight = 80;
         this.approachSpan = 100;
         this.approachDelay = 4;
         this.cooldownA = 40;
         this.seekLimit = 10;
         this.seekStep = 10;
         this.stepSize = 30;
         this.fleeThreshold = 20;
         this.idleInterval = 20;
         this.randomInterval = 10;
         return;
      default:
      }
   }

   public final void attach(Monster monster) {
      this.unit = monster;

      try {
         // reach is the jump height made positive; for example, a height of -50 with 16-pixel
         // tiles gives reach 50 and jumpTiles 3.
         int jumpHeight = this.unit.measureJump(2);
         (new StringBuffer()).append("able Y: ").append(jumpHeight).toString();
         this.jumpWidth = 16;
         Math.abs(this.unit.moveStep * 8);
         this.reach = Math.abs(jumpHeight);
         this.jumpTiles = this.reach / tileSize;
      } catch (Exception e) {
         // On an exception the jump fields keep their earlier values, 0 for a new controller, and
         // the first command is still pushed.
         e.printStackTrace();
      }

      // Type 0 is the starting command; handleCommand turns it into completeCommand for a type 2
      // unit or command 31 for a type 1 unit.
      this.commandQueue.push((byte)0, (int[])null, (Rect)null);
   }

   /**
    * Does nothing in versus mode. randomThreshold is redrawn every randomInterval + 1 calls, so
    * with type 1's interval of 30 that happens every 31st frame.
    */
   private void updateTimers() {
      if (GameConstants.versusMode) {
         return;
      }
      ++this.frameCounter;
      if (this.currentCommand == null) {
         return;
      }
      if (this.currentCommand.type == 30 || this.currentCommand.type == 31) {
         this.frameLimit = this.seekLimit;
      } else if (this.currentCommand.type == 33) {
         this.frameLimit = this.seekStep;
      }
      if (this.frameCounter >= this.frameLimit) {
         GameConstants.randomRange(0, 100);
         this.frameCounter = 0;
      }
      ++this.randomCounter;
      if (this.randomCounter > this.randomInterval) {
         this.randomThreshold = GameConstants.randomRange(0, 100);
         this.randomCounter = 0;
      }
      ++this.idleCounter;
      if (this.idleCounter >= this.idleInterval) {
         GameConstants.randomRange(0, 100);
         this.idleCounter = 0;
      }
   }

   /**
    * The order of steps matters: handleTarget may clear acting or set hasCommand, and that decides
    * whether handleCommand runs and whether the mode or the command steers this frame.
    */
   public final void update() {
      if (this.unit.attackState == 1) {
         return;
      }
      if (this.unit.isRecovering()) {
         return;
      }
      // While attackState is 2 the unit keeps moving the way its sprite faces; flag 2 steers left
      // and flag 4 right, matching how updateTarget uses them.
      if (this.unit.attackState == 2) {
         if (this.unit.sprite.mirrorX) {
            this.unit.addFlag(2);
         } else {
            this.unit.addFlag(4);
         }
      }
      // Clearing history lets ledges that were being skipped become candidates again.
      if (this.stuckCounter > 10) {
         this.history.removeAllElements();
         this.stuckCounter = 0;
      }
      this.currentCommand = this.commandQueue.peek();
      this.acting = true;
      // Command 36 skips timers and retargeting, and its case in updateCurrentCommand does nothing
      // either.
      if (this.currentCommand != null && this.currentCommand.type != 36) {
         this.updateTimers();
         this.handleTarget();
      }
      if (this.acting) {
         this.handleCommand();
      }
      if (this.hasCommand) {
         this.dispatchCommand();
      } else {
         this.updateCurrentCommand();
      }
   }

   /**
    * Only handleCommand uses this result: for commands 3, 30 and 31, only result 3, which means
    * type 1, goes on to queueIdle.
    */
   private byte getMoveType() {
      if (this.type == 2) {
         return (byte)2;
      }
      if (this.type == 1) {
         return (byte)3;
      }
      return (byte)0;
   }

   /**
    * queueIdle is reached only for a type 1 unit, either on command 0 or on commands 3, 30 or 31;
    * command 0 on a type 2 unit goes to completeCommand instead. For example, a type 1 unit on
    * command 30 from queueEscort is switched to 31 on its next acting frame.
    */
   private void handleCommand() {
      if (GameConstants.versusMode) {
         return;
      }
      if (this.acting) {
         this.acting = false;
         if (this.currentCommand != null) {
            switch(this.currentCommand.type) {
            case 0:
               if (this.type == 2) {
                  this.completeCommand();
                  return;
               } else if (this.type != 1) {
                  return;
               }
               break;
            case 1:
               return;
            case 2:
               return;
            case 3:
            case 30:
            case 31:
               switch(this.getMoveType()) {
               case 2:
                  return;
               case 3:
                  break;
               default:
                  return;
               }
               break;
            default:
               return;
            }
            this.queueIdle();
         }
      }
   }

   /**
    * Decides whether to retarget this frame. A stunned unit with more hp than the unit at index
    * playerIndex goes straight to seek mode; low hp (under 10) sends it toward unit kind 6, else kind
    * 5.
    */
   private void handleTarget() {
      if (GameConstants.versusMode) {
         return;
      }
      if (this.currentCommand == null) {
         return;
      }
      // Either force flag rebuilds the path once; queuePath does nothing when the unit is airborne
      // or already on command 35.
      if (this.forceRepath || this.forceClear) {
         this.queuePath();
         this.forceRepath = false;
         this.forceClear = false;
      }
      if (this.unit.isStunned()) {
         // GameConstants.playerIndex is used as an index into GameCanvas.units and must be in range.
         if (this.unit.hp > GameCanvas.units[GameConstants.playerIndex].hp) {
            // Mode 4 with acting cleared means this frame runs updateSeek and makes no command
            // change.
            this.hasCommand = true;
            this.mode = 4;
            this.acting = false;
         } else {
            this.queuePath();
         }
      } else {
         Player2 level;
         // Under 10 hp the unit heads for a kind 6 button if the level has one, otherwise kind 5;
         // acting is cleared even when selectTarget declines the button.
         if (this.unit.hp < 10) {
            level = GameCanvas.level;
            if (level.findButtonIndex(6) >= 0) {
                   this.selectTarget(6);
               this.acting = false;
            } else if (level.findButtonIndex(5) >= 0) {
                   this.selectTarget(5);
               this.acting = false;
            }
            // The shot check is repeated here because this branch returns before the one at the
            // end of the method.
            if (this.mode != 4 && this.unit.checkShot() != null && this.unit.inRange) {
               this.mode = 4;
               this.hasCommand = true;
            }
            return;
         }
         // Team 0 units head for kind 4. A type 1 unit then retreats when randomThreshold is below
         // fleeThreshold, for example a threshold of 7 against type 1's 10.
         if (this.unit.ai.getTeam() == 0) {
            this.selectTarget(4);
            this.acting = false;
            if (this.type == 1 && this.randomThreshold < this.fleeThreshold) {
               this.queueRetreat();
            }
            return;
         }
      }
      // In every other case the unit switches to mode 4 when checkShot finds something and the
      // unit is in range, unless it is already in mode 4.
      if (this.mode != 4 && this.unit.checkShot() != null && this.unit.inRange) {
         this.mode = 4;
         this.hasCommand = true;
      }
   }

    /**
     * Replaces the command with 34 only when the current command is not already 34, the button's
     * state is at least 2, and the tile one row below the box's raised y is solid. The data sent
     * is {x, y - height/2, width, height}, which followRect reads back as the destination.
     */
    private void selectTarget(int kind) {
        if (this.currentCommand.type != 34) {
         Player2 level;
         Bot[] bots = (level = GameCanvas.level).buttons;
         int index;
         if ((index = level.findButtonIndex(kind)) < 0) {
            return;
         } else if (bots[index].state < 2) {
            return;
         }
         if (!level.isSolidTile(bots[index].getHitBox().x / level.tileWidth, (bots[index].getHitBox().y - bots[index].getHitBox().height / 2) / level.tileHeight + 1)) {
            return;
         }
         if (index > -1) {
            int[] box = new int[]{bots[index].getHitBox().x, bots[index].getHitBox().y - bots[index].getHitBox().height / 2, bots[index].getHitBox().width, bots[index].getHitBox().height};
            this.commandQueue.pop();
            this.commandQueue.push((byte)34, box, null);
         }
      }
   }

   /**
    * Command 32 walks to the player's position and adds flag 1 on each frame it overlaps the
    * player.
    */
   private void queueRetreat() {
      this.commandQueue.pop();
      this.commandQueue.push((byte)32, null, null);
   }

   /**
    * The flag's hit box, moved down by half its height, is stored in the slot as a Rect; push
    * copies data arrays but keeps Rect arguments as given.
    */
   private void queueEscort() {
      Rect dest;
      (dest = GameCanvas.level.getEnemyCarriedFlag().getHitBox()).y = dest.y + dest.height / 2;
      this.commandQueue.pop();
      this.commandQueue.push((byte)30, null, dest);
   }

   /**
    * Targets the tail's hit box. For a type 1 unit it swaps tuning with the unit at index
    * runnerIndex, becomes type 2, makes that unit type 1, and passes runnerIndex to this unit's
    * layer.
    */
   private void switchControl() {
      // Command 30 carrying the enemy base's hit box as data; followRect prefers data over bounds.
      this.commandQueue.pop();
      this.commandQueue.push((byte)30, new int[]
                {
                   GameCanvas.level.getEnemyBase().getHitBox().x,
                   GameCanvas.level.getEnemyBase().getHitBox().y,
                   GameCanvas.level.getEnemyBase().getHitBox().width,
                   GameCanvas.level.getEnemyBase().getHitBox().height,
                }, null);
      // Only a type 1 unit hands over its role; a type 2 unit just gets the new command.
      Monster[] units = GameCanvas.units;
      if (this.type == 1) {
         // Each value is swapped with the other brain's through swap.
         int swap;
         swap = this.approachLeft;
         this.approachLeft = units[GameConstants.runnerIndex].brain.approachLeft;
         units[GameConstants.runnerIndex].brain.approachLeft = swap;
         swap = this.approachDelay;
         this.approachDelay = units[GameConstants.runnerIndex].brain.approachDelay;
         units[GameConstants.runnerIndex].brain.approachDelay = swap;
         swap = this.approachRight;
         this.approachRight = units[GameConstants.runnerIndex].brain.approachRight;
         units[GameConstants.runnerIndex].brain.approachRight = swap;
         swap = this.approachSpan;
         this.approachSpan = units[GameConstants.runnerIndex].brain.approachSpan;
         units[GameConstants.runnerIndex].brain.approachSpan = swap;
         swap = this.cooldownA;
         this.cooldownA = units[GameConstants.runnerIndex].brain.cooldownA;
         units[GameConstants.runnerIndex].brain.cooldownA = swap;
         swap = this.seekLimit;
         this.seekLimit = units[GameConstants.runnerIndex].brain.seekLimit;
         units[GameConstants.runnerIndex].brain.seekLimit = swap;
         swap = this.seekStep;
         this.seekStep = units[GameConstants.runnerIndex].brain.seekStep;
         units[GameConstants.runnerIndex].brain.seekStep = swap;
         swap = this.stepSize;
         this.stepSize = units[GameConstants.runnerIndex].brain.stepSize;
         units[GameConstants.runnerIndex].brain.stepSize = swap;
         swap = this.fleeThreshold;
         this.fleeThreshold = units[GameConstants.runnerIndex].brain.fleeThreshold;
         units[GameConstants.runnerIndex].brain.fleeThreshold = swap;
         swap = this.idleInterval;
         this.idleInterval = units[GameConstants.runnerIndex].brain.idleInterval;
         units[GameConstants.runnerIndex].brain.idleInterval = swap;
         swap = this.randomInterval;
         this.randomInterval = units[GameConstants.runnerIndex].brain.randomInterval;
         units[GameConstants.runnerIndex].brain.randomInterval = swap;
         // type is assigned directly, so setType's presets are not reapplied and the swapped
         // tuning stays in force.
         this.type = 2;
         units[GameConstants.runnerIndex].brain.type = 1;
         GameConstants.runnerIndex = this.unit.layer;
      }
   }

   /**
    * Scans column by column away from the player for a standable cell, meaning one whose tile
    * below is solid. Rows run from tileY - 1 - span up to tileY - 2; with tileY 10 and jumpTiles
    * 3, span is 2 and rows 7 and 8 are checked. A hit becomes a one-tile pixel rect for command
    * 35.
    */
   private void queuePath() {
      if (this.unit.isOnGround() && this.currentCommand.type != 35) {
         Monster player = GameCanvas.player;
         Player2 level = GameCanvas.level;
         int direction = this.unit.sprite.offsetX > player.sprite.offsetX ? 1 : -1;
         int span = this.jumpTiles - 1;
         int column = this.unit.tileX;
         int startRow;
         int endRow = (startRow = this.unit.tileY - 1 - span) + span;
         int[] found = null;

         // scan columns away from the player for the first free cell within jump height
         do {
            try {
               for(int row = startRow; row < endRow && row < level.grid.length; ++row) {
                  if (row + 1 < level.grid.length && level.isSolidTile(column, row + 1)) {
                     found = new int[2];
                     found[0] = column;
                     found[1] = row;
                     column = 100;
                     break;
                  }
               }
            } catch (Exception e) {
               // Exceptions from the row scan are printed, and the scan moves on to the next
               // column.
               e.printStackTrace();
            }

            column += direction;
         } while(startRow < level.grid.length && startRow >= 0 && column >= 0 && column < level.grid[startRow].length);

         if (found != null) {
            int[] area;
            (area = new int[4])[0] = found[0] * level.tileWidth;
            area[1] = found[1] * level.tileHeight;
            area[2] = level.tileWidth;
            area[3] = level.tileHeight;
            this.commandQueue.pop();
            this.commandQueue.push((byte)35, area, null);
         }
      }
   }

   /**
    * The first leg steers to chosenOption and sets arrived on overlap; after that bounds is set to
    * the other end. Reaching that end finishes the command: type 2 calls completeCommand and
    * others call queueIdle. The slot's own data is not read here.
    */
   private void updateMoveToRect() {
      if (!this.arrived) {
         if (this.chosenOption != null) {
            this.bounds.set(this.chosenOption[0], this.chosenOption[1], this.chosenOption[2], this.chosenOption[3]);
         }

         if (this.updateTarget(this.bounds)) {
            this.arrived = true;
         }
      } else {
         if (this.chosenOption == this.optionA) {
            if (this.chosenOption != null) {
               this.bounds.set(this.optionB[0], this.optionB[1], this.optionB[2], this.optionB[3]);
            }
         } else if (this.chosenOption == this.optionB && this.chosenOption != null) {
            this.bounds.set(this.optionA[0], this.optionA[1], this.optionA[2], this.optionA[3]);
         }

         if (this.updateTarget(this.bounds)) {
            if (this.type == 2) {
               this.completeCommand();
               return;
            }

            this.queueIdle();
         }
      }

   }

   /**
    * data takes priority over bounds: command 34 and switchControl's command 30 carry data, while
    * queueEscort's command 30 carries a Rect. With neither, bounds keeps its last destination.
    */
   private void followRect() {
      if (this.currentCommand.data != null) {
         this.bounds.set(this.currentCommand.data[0], this.currentCommand.data[1], this.currentCommand.data[2], this.currentCommand.data[3]);
      } else if (this.currentCommand.bounds != null) {
         this.bounds.set(this.currentCommand.bounds.x, this.currentCommand.bounds.y, this.currentCommand.bounds.width, this.currentCommand.bounds.height);
      }

      if (this.updateTarget(this.bounds)) {
         if (this.type == 2) {
            this.completeCommand();
            return;
         }

         this.queueIdle();
      }

   }

   /**
    * A null newTarget keeps the previous target, which modes 1 and 2 still read.
    */
   private void setCommand(int[] newTarget, int newMode) {
      this.hasCommand = true;
      if (newTarget != null) {
         this.target = newTarget;
      }

      this.mode = newMode;
   }

   private void dispatchCommand() {
      switch(this.mode) {
      case 1:
         this.updateApproachLeft();
         return;
      case 2:
         this.updateApproachRight();
         return;
      case 3:
         this.updateChase();
         return;
      case 4:
         this.updateSeek();
      default:
      }
   }

   /**
    * Runs only while hasCommand is false. lastTarget is refreshed first, so a chase started in
    * updateTarget uses this frame's nearest open cell.
    */
   private void updateCurrentCommand() {
      Monster player = GameCanvas.player;
      Player2 level = GameCanvas.level;
      if (this.unit.isOnGround()) {
         this.lastTarget = this.findNearestCell(this.bounds);
      }

      if (this.currentCommand != null) {
         switch(this.currentCommand.type) {
         case 1:
            // The increment happens after the comparison: with data[0] = 5 the counter is checked
            // at 0 to 5, so the wait ends on the sixth frame.
            if (this.repeatCounter++ >= this.currentCommand.data[0]) {
               this.repeatCounter = 0;
               if (this.type == 2) {
                  this.completeCommand();
                  return;
               }

               this.queueIdle();
               return;
            }
            break;
         case 2:
            return;
         case 3:
            this.followRect();
            return;
         case 30:
            this.followRect();
            return;
         case 31:
            // The shot check only sets mode 4; the destination below is still computed and steered
            // toward on this frame.
            if (!player.isRecovering() && this.unit.checkShot() != null && this.unit.inRange) {
               this.mode = 4;
               this.hasCommand = true;
               this.acting = false;
            }

            Rect dest;
            int targetX;
            // stand one tile beside the player, on the side it faces unless near the edge
            if (player.sprite.mirrorX) {
               // Example with 16-pixel tiles: a mirrored player at x 20 gives 4, which is column 0
               // and below 2, so the spot moves to x 36 on the other side.
               if ((targetX = player.sprite.offsetX - level.tileWidth) / level.tileWidth < 2) {
                  targetX = player.sprite.offsetX + level.tileWidth;
               }
            } else if ((targetX = player.sprite.offsetX + level.tileWidth) / level.tileWidth > level.columns - 2) {
               targetX = player.sprite.offsetX - level.tileWidth;
            }

            (dest = this.bounds).set(targetX, player.sprite.offsetY - level.tileHeight, player.hitWidth, player.hitHeight);
            // Overlapping the spot beside the player switches to mode 4.
            if (this.updateTarget(dest)) {
               this.hasCommand = true;
               this.mode = 4;
               this.acting = false;
               return;
            }
            break;
         case 32:
            this.bounds.set(player.sprite.offsetX, player.sprite.offsetY - level.tileHeight, player.hitWidth, player.hitHeight);
            if (this.updateTarget(this.bounds)) {
               this.unit.addFlag(1);
            }
            break;
         case 33:
            this.updateMoveToRect();
            return;
         case 34:
            this.followRect();
            return;
         case 35:
            this.followRect();
            return;
         case 36:
            return;
         }
      }

   }

   private void updateSeek() {
      if (this.unit.attackState == 2) {
         return;
      }
      if (this.waitCounter < 20) {
         this.unit.addFlag(1);
         ++this.waitCounter;
      } else {
         ++this.waitCycles;
         if (this.waitCycles > 1) {
            this.waitCycles = 0;
            this.waitCounter = 0;
         }
      }
      // Losing the shot ends mode 4; trySpawn may queue a wait or a patrol, and waitCounter
      // restarts for the next seek.
      if (this.unit.checkShot() == null || !this.unit.inRange) {
         this.trySpawn(this.approachLeft, this.approachDelay);
         this.waitCounter = 0;
         this.hasCommand = false;
      }
   }

   /**
    * Walks toward lastTarget's side (target[0]: 0 means left, 1 right). Near either edge a
    * unit carrying the flag turns back and sets target[0], so target must not be null here.
    */
   private void updateChase() {
      Player2 level = GameCanvas.level;
      int[] nearest;
      // A riding unit steers left once it is past the zone of the last four columns and right
      // otherwise; flags from the checks below are added on top.
      if (this.unit.riding) {
         if (this.unit.sprite.offsetX > level.tileWidth * (level.columns - 4)) {
            this.unit.addFlag(2);
         } else {
            this.unit.addFlag(4);
         }
      }
      // Leaving the ground abandons the chase: the mode becomes -1, the oldest history entry is
      // dropped, and trySpawn may queue something new.
      if (!this.unit.isOnGround()) {
         this.hasCommand = false;
         this.mode = -1;
         this.removeLastTarget();
         this.trySpawn(this.approachLeft, this.approachDelay);
      } else if (this.unit.sprite.offsetX / level.tileWidth > level.columns - 2) {
         if (this.unit.carryingFlag) {
            this.target[0] = 0;
            this.unit.addFlag(2);
         } else if (level.getCollision(this.unit) != 128) {
            this.unit.addFlag(16);
         }
      } else if (this.unit.sprite.offsetX / level.tileWidth < 2) {
         if (!this.unit.carryingFlag) {
            if (level.getCollision(this.unit) != 128) {
               this.unit.addFlag(16);
            }
         } else {
            this.target[0] = 1;
            this.unit.addFlag(4);
         }
      } else if (this.target[0] == 0) {
         this.unit.addFlag(2);
      } else {
         this.unit.addFlag(4);
      }
      // Having no open cell on this row abandons the chase the same way.
      if ((nearest = this.findNearestCell(this.bounds)) == null) {
         this.hasCommand = false;
         this.mode = -1;
         this.removeLastTarget();
         this.trySpawn(this.approachLeft, this.approachDelay);
      }
   }

   /**
    * Every frame in the air queues the jump again and drifts toward target's column with a 5-pixel
    * dead zone; for example, column 4 with 16-pixel tiles is x 64, so x below 59 moves right and x
    * above 69 moves left.
    */
   private void updateApproachLeft() {
        if (this.waiting && this.unit.isOnGround()) {
            this.waiting = false;
            this.hasCommand = false;
            this.trySpawn(this.approachLeft, this.approachDelay);
            return;
        } else {
            if (!this.waiting) {
                this.waiting = true;
            }

            this.unit.queueJump(false);
            if (this.target != null) {
                if (this.unit.sprite.offsetX + 5 < toPixels(this.target[0])) {
                    this.unit.addFlag(4);
                    return;
                }

                if (this.unit.sprite.offsetX - 5 > toPixels(this.target[0])) {
                    this.unit.addFlag(2);
                }
            }

         }
   }

   /**
    * Same as updateApproachLeft but uses queueJump(true); updateTarget picks this mode when only
    * canReachRight's wider test passes.
    */
   private void updateApproachRight() {
        if (this.waiting && this.unit.isOnGround()) {
            this.waiting = false;
            this.trySpawn(this.approachLeft, this.approachDelay);
            this.hasCommand = false;
            return;
        } else {
            if (!this.waiting) {
                this.waiting = true;
            }

            this.unit.queueJump(true);
            if (this.unit.sprite.offsetX + 5 < toPixels(this.target[0])) {
                this.unit.addFlag(4);
                return;
            }

            if (this.unit.sprite.offsetX - 5 > toPixels(this.target[0])) {
                this.unit.addFlag(2);
            }

         }
   }

   /**
    * A unit carrying the flag gives up control to the other unit; otherwise it escorts the lead.
    */
   private void completeCommand() {
      if (!this.unit.carryingFlag) {
         this.queueEscort();
      } else {
         this.switchControl();
      }
   }

   /**
    * A unit already on 31 keeps its slot, so the command to stand beside the player is not
    * restarted.
    */
   private void queueIdle() {
      if (this.currentCommand.type != 31) {
         this.commandQueue.pop();
         this.commandQueue.push((byte)31, (int[])null, (Rect)null);
      }
   }

   /**
    * Makes two rolls against the same chance. The first queues a wait, command 1 for delay frames;
    * otherwise, if randomRange(0, 100) is not above chance, it queues a patrol along the floor
    * under the unit. Riding units are left alone.
    */
   private void trySpawn(int chance, int delay) {
      if (this.unit.riding) {
         return;
      }
      if (Math.abs(this.random.nextInt()) % 100 < chance) {
         int[] data = new int[]
            {
               delay
            };
         this.commandQueue.pop();
         this.commandQueue.push((byte)1, data, (Rect)null);
      } else {
         if (GameConstants.randomRange(0, 100) > chance) {
            return;
         }
         Player2 level = GameCanvas.level;
         int[] cell;
         // A cell[0] of 0 means no patrol. The ends are pulled in one tile and the row is moved up
         // one; with 16-pixel tiles, {3, 9, 12} gives optionA at x 64 and optionB at x 128, both
         // at y 176.
         if ((cell = level.getFloorSpan(this.unit.sprite.offsetX / level.tileWidth, this.unit.sprite.offsetY / level.tileHeight)) != null && cell[0] != 0) {
            cell[0] = (cell[0] + 1) * level.tileWidth;
            cell[1] = (cell[1] - 1) * level.tileWidth;
            cell[2] = (cell[2] - 1) * level.tileHeight;
            this.optionA = new int[]
                 {
                    cell[0], cell[2], level.tileWidth, level.tileHeight
                 };
            this.optionB = new int[]
                 {
                    cell[1], cell[2], level.tileWidth, level.tileHeight
                 };
            if (GameConstants.randomRange(0, 1) == 1) {
                   this.chosenOption = this.optionA;
            } else {
                   this.chosenOption = this.optionB;
            }

            this.commandQueue.pop();
            // The slot carries optionB, but updateMoveToRect steers by chosenOption; arrived is
            // reset so the first leg runs.
            this.commandQueue.push((byte)33, this.optionB, (Rect)null);
            this.arrived = false;
            (new StringBuffer()).append("").append(this.currentCommand.type).toString();
         }
      }
   }

   /**
    * Removes the oldest entry, because updateTarget inserts at index 0, and always leaves at least
    * one entry.
    */
   private void removeLastTarget() {
        if (this.history != null && this.history.size() > 1) {
            this.history.removeElementAt(this.history.size() - 1);
        }
   }

    /**
     * Returns true only when the unit overlaps rect; otherwise it adds steering flags and returns
     * false, possibly after starting a jump or chase mode through setCommand. Vertical cases are
     * handled only while the unit is on the ground.
     */
    private boolean updateTarget(Rect rect) {
        if (this.overlapsTarget(rect)) {
            return true;
        } else {
            Player2 level = GameCanvas.level;
            if (this.unit.getBounds().x >= rect.x + rect.width) {
                this.unit.addFlag(2);
            } else if (this.unit.getBounds().x + this.unit.getBounds().width < rect.x) {
                this.unit.addFlag(4);
            }

            int closest = 99999;
            if (this.unit.isOnGround()) {
                // Bottom edges within one tile count as the same level, and the unit walks toward
                // rect.x even when the horizontal check above added no flag.
                if (Math.abs(this.unit.getBounds().y + this.unit.getBounds().height - rect.y - rect.height) < level.tileHeight) {
                    int direction = this.unit.getBounds().x - rect.x > 0 ? 1 : -1;
                    if (direction > 0) {
                        this.unit.addFlag(2);
                    } else {
                        this.unit.addFlag(4);
                    }
                } else if (this.unit.getBounds().y > rect.y + rect.height) {
                    // target is above: try the reachable ledges, skipping the one just visited
                    this.candidates = this.findPath(rect);
                    if (this.history == null) {
                        this.history = new Vector();
                    }

                    int index;
                    if (this.candidates != null) {
                        for(index = 0; index < this.candidates.length; index += 2) {
                            if (this.candidates[index] != 0) {
                                int[] cell;
                                int flags;
                                // Only the newest history cell is compared. A match zeroes the
                                // pair and then either drops the oldest history entry or, when
                                // just one entry remains, adds to stuckCounter.
                                if (this.candidates != null && (flags = this.history.size()) > 0) {
                                    cell = (int[])((int[])this.history.elementAt(0));
                                    if (this.candidates[index] == cell[0] && this.candidates[index + 1] == cell[1]) {
                                        this.candidates[index] = 0;
                                        this.candidates[index + 1] = 0;
                                        if (this.history.size() > 1) {
                                            this.removeLastTarget();
                                        } else {
                                            ++this.stuckCounter;
                                        }
                                        continue;
                                    }
                                }

                                // A candidate needs a floor span under it. The short jump (mode 1)
                                // is tried before the long one (mode 2), and the chosen cell is
                                // pushed onto history.
                                if ((cell = level.getFloorSpan(this.candidates[index], this.candidates[index + 1] + 1)) != null) {
                                    if (this.canReachLeft(this.candidates[index], this.candidates[index + 1] + 1)) {
                                        cell = new int[]
                                                                  {
                                                                     this.candidates[index], this.candidates[index + 1]
                                                                  };
                                        this.setCommand(cell, 1);
                                        this.history.insertElementAt(cell, 0);
                                        return false;
                                    }

                                    if (this.canReachRight(this.candidates[index], this.candidates[index + 1] + 1)) {
                                        cell = new int[]
                                                                  {
                                                                     this.candidates[index], this.candidates[index + 1]
                                                                  };
                                        this.setCommand(cell, 2);
                                        this.history.insertElementAt(cell, 0);
                                        return false;
                                    }

                                    // Unreachable candidates still steer: the unit walks toward
                                    // the nearest one seen so far, adding flag 0 first when its
                                    // current flags point the other way.
                                    if (closest > Math.abs(this.unit.getBounds().x - cell[0] * level.tileWidth)) {
                                        closest = Math.abs(this.unit.getBounds().x - cell[0] * level.tileWidth);
                                        flags = this.unit.actionFlags;
                                        if (this.unit.getBounds().x < cell[0] * level.tileWidth) {
                                            if ((flags & 2) != 0) {
                                                this.unit.addFlag(0);
                                            }

                                            this.unit.addFlag(4);
                                        } else {
                                            if ((flags & 4) != 0) {
                                                this.unit.addFlag(0);
                                            }

                                            this.unit.addFlag(2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (this.unit.getBounds().y + this.unit.getBounds().height < rect.y) {
                    // When the target is below, an active unit adds flag 16 and forgets its
                    // history. Otherwise it starts a chase toward lastTarget, provided that cell
                    // is not in an outer column, its row index is under rows - 2, and neither a
                    // chase nor command 3 is running.
                    if (this.unit.isActive()) {
                        this.unit.addFlag(16);
                        if (this.history != null) {
                            this.history.removeAllElements();
                        }
                    } else if (this.lastTarget != null && this.mode != 3 && this.currentCommand.type != 3 && this.lastTarget[1] > 0 && this.lastTarget[1] < level.columns - 1 && this.lastTarget[2] < level.rows - 2) {
                        this.setCommand(this.lastTarget, 3);
                    }
                }
            }

            return false;
        }
    }

    /**
     * Scans the unit's row from its own column leftward and rightward for the first open tile,
     * then keeps whichever centre is nearer rect's centre by squared distance, with ties going
     * right. If the unit's own tile is open, both sides find that tile, the distances tie, and
     * side 1 is returned. Returns null when the row index is past the grid or neither side finds
     * an open tile.
     */
    private int[] findNearestCell(Rect rect) {
      Player2 level = GameCanvas.level;
      Object marker = null;
      short row;
      if ((row = this.unit.tileY) > level.grid.length - 1) {
         return null;
      }
      int leftX = this.unit.tileX;

      int[] left;
      while(true) {
         if (level.isOpenTile(leftX, row)) {
            (left = new int[2])[0] = leftX;
            left[1] = row;
            break;
         }

         --leftX;
         if (leftX < 0) {
            left = null;
            break;
         }
      }

      int rightX = this.unit.tileX;

      int[] right;
      while(true) {
         if (level.isOpenTile(rightX, row)) {
            (right = new int[2])[0] = rightX;
            right[1] = row;
            break;
         }

         ++rightX;
         if (rightX < level.grid[row].length) {
            continue;
         }

         right = null;
         break;
      }

      if (left == null && right == null) {
         return null;
      }
      // result: {side (0 = left, 1 = right), column, row}
      int[] result;
      (result = new int[3])[2] = 0;
      result[1] = 0;
      result[0] = 0;
      int dxLeft;
      int dyLeft;
      int dxRight;
      int dyRight;
      if (left == null) {
         result[0] = 1;
         result[1] = right[0];
         result[2] = right[1];
         return result;
      } else if (right == null) {
         result[0] = 0;
         result[1] = left[0];
         result[2] = left[1];
         return result;
      } else {
         dxLeft = rect.x + (rect.width >> 1) - (left[0] * level.tileWidth + halfTile);
         dyLeft = rect.y + (rect.height >> 1) - (left[1] * level.tileHeight + halfTile);
         dxRight = rect.x + (rect.width >> 1) - (right[0] * level.tileWidth + halfTile);
         dyRight = rect.y + (rect.height >> 1) - (right[1] * level.tileHeight + halfTile);
         dxRight = dxRight * dxRight + dyRight * dyRight;
         if ((dxLeft = dxLeft * dxLeft + dyLeft * dyLeft) < dxRight) {
            result[0] = 0;
            result[1] = left[0];
            result[2] = left[1];
         } else {
            result[0] = 1;
            result[1] = right[0];
            result[2] = right[1];
         }

         return result;
      }
   }

    /**
     * Returns at most two landing cells in a four-slot array: one from scanning toward rect and
     * one from scanning the other way, each being the first row from startRow, over span rows,
     * whose tile below is solid. Unused slots stay 0, and the result is null when startRow would
     * be above the grid.
     */
    private int[] findPath(Rect rect) {
        Player2 level = GameCanvas.level;
        int[] found = new int[4];
        int column = this.unit.measureJump(2);
        // span comes from measureJump(2) divided by tileHeight, unlike jumpTiles in attach, which
        // divides by tileSize.
        int span = column / level.tileHeight;
        column = this.unit.tileX;
        int startRow;
        if ((startRow = this.unit.tileY - 1 - span) < 0) {
            return null;
        }

        int blocked;
        byte step = (byte)(this.unit.sprite.offsetX < rect.x ? 1 : -1);
        int count = 0;

        // first pass: scan towards the target for a landing cell
        while(true) {
            try {
                blocked = 0;

                for(int row = startRow; row < startRow + span && row < level.grid.length; ++row) {
                    if (row + 1 < level.grid.length && level.isSolidTile(column, row + 1)) {
                        int flag;
                        // In the first pass a hit is rejected when the tile right of the column in
                        // row startRow + 1 has flag 2, or the one to the left has flag 4. continue
                        // then tries the next row, and any rejection stops scanning in this
                        // direction after the row loop.
                        if (column + 1 < level.columns && startRow + 1 < level.rows && level.grid[startRow + 1][column + 1] != -1 && level.tileFlags[level.grid[startRow + 1][column + 1]] == 2) {
                            flag = level.tileFlags[level.grid[startRow + 1][column + 1]];
                            switch(flag) {
                                case 1:
                                case 8:
                                case 2:
                                case 4:
                                    blocked = 1;
                                    continue;
                            }
                        }

                        if (column - 1 > 0 && startRow + 1 < level.rows && level.grid[startRow + 1][column - 1] != -1 && level.tileFlags[level.grid[startRow + 1][column - 1]] == 4) {
                            flag = level.tileFlags[level.grid[startRow + 1][column - 1]];
                            switch(flag) {
                                case 1:
                                case 8:
                                case 2:
                                case 4:
                                    blocked = 1;
                                    continue;
                            }
                        }

                        found[count] = column;
                        found[count + 1] = row;
                        count += 2;
                        // Setting column to -11 ends the scan, because one step in either
                        // direction leaves it negative.
                        column = -11;
                        break;
                    }
                }

                if (blocked != 0) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            column += step;
            if (column < 0 || column >= level.grid[startRow].length) {
                break;
            }
        }

        // second pass: scan the opposite way
        column = this.unit.tileX;
        // The second pass checks neighbours in the row below the hit and rejects flags 1, 2, 4 and
        // 8; its loop test stops the scan after any rejection.
        step = (byte)(-step);

        do {
            blocked = 0;

            for(int row = startRow; row < startRow + span && row < level.grid.length; ++row) {
                if (row + 1 < level.grid.length && level.isSolidTile(column, row + 1)) {
                    if (column + 1 < level.columns && row + 1 < level.rows && level.grid[row + 1][column + 1] != -1) {
                        int flag = level.tileFlags[level.grid[row + 1][column + 1]];
                        switch(flag) {
                            case 1:
                            case 2:
                            case 4:
                            case 8:
                                blocked = 1;
                                continue;
                        }
                    }

                    if (column - 1 > 0 && row + 1 < level.rows && level.grid[row + 1][column - 1] != -1) {
                        int flag = level.tileFlags[level.grid[row + 1][column - 1]];
                        switch(flag) {
                            case 1:
                            case 2:
                            case 4:
                            case 8:
                                blocked = 1;
                                continue;
                        }
                    }

                    // Skips a cell equal to the last one recorded, so a cell found by both passes,
                    // such as one in the start column, is kept only once.
                    if (count <= 1 || found[count - 2] != column || found[count - 1] != row) {
                        found[count] = column;
                        found[count + 1] = row;
                        count += 2;
                        column = -11;
                        break;
                    }
                }
            }
        } while(blocked == 0 && (column += step) >= 0 && column < level.grid[startRow].length);

        return found;
    }

    /**
     * Column and row are tile indices. The result is true when the row's pixel y is not higher
     * than the unit's y minus measureJump(1) and one tile, and the column lies within jumpWidth *
     * moveStep pixels; for example, jumpWidth 16 and moveStep 2 allow 32 pixels.
     */
    private boolean canReachLeft(int column, int row) {
        int x = this.unit.sprite.offsetX;
        int y;
        if ((y = this.unit.sprite.offsetY) - this.unit.measureJump(1) - GameCanvas.level.tileHeight > toPixels(row)) {
            return false;
        } else {
            int distance = Math.abs(toPixels(column) - x);
            if (distance <= this.jumpWidth * this.unit.moveStep) {
                return true;
            } else {
                return false;
            }
        }
    }

   /**
    * Same test as canReachLeft but with measureJump(2) and twice the horizontal reach, which is 64
    * pixels in that example.
    */
   private boolean canReachRight(int column, int row) {
        int x = this.unit.sprite.offsetX;
        int y;
        if ((y = this.unit.sprite.offsetY) - this.unit.measureJump(2) - GameCanvas.level.tileHeight > toPixels(row)) {
            return false;
        } else {
            int distance = Math.abs(toPixels(column) - x);
            if (distance <= this.jumpWidth * this.unit.moveStep * 2) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean overlapsTarget(Rect rect) {
      if (GameConstants.rectOverlap(this.unit.getBounds(), rect)) {
         return true;
      } else {
         return false;
      }

   }

   private static int toPixels(int tiles) {
      return tiles * tileSize;
   }

   /**
    * Debug view: fills the current target rect while showDebugInfo is set.
    */
   public final void paint(Graphics g, int offsetX, int offsetY) {
      if (GameConstants.showDebugInfo) {
         // The offsets turn world coordinates into screen coordinates; the clip is widened first
         // so an earlier clip does not cut the rect.
         g.setClip(0, 0, 1000, 1000);
         g.setColor(65280);
         g.fillRect(this.bounds.x - offsetX, this.bounds.y - offsetY, this.bounds.width, this.bounds.height);
      }
   }

   /**
    * data[1] to data[11] are read as signed bytes, so values over 127 turn negative; data[0] is
    * not used. A unit whose approachRight is more than half of approachSpan becomes type 2 and
    * claims runnerIndex.
    */
   public final void loadState(byte[] data) {
      // type always ends as 1 or 2, so the setType call below replaces all eleven loaded values
      // with that type's preset; the bytes still decide which type is chosen.
      this.approachLeft = data[1];
      this.approachDelay = data[2];
      this.approachRight = data[3];
      this.approachSpan = data[4];
      // levelStart must be at least 1 for this index, and on a level whose count is 1 the unit
      // stays type 1.
      if (this.approachRight > this.approachSpan - this.approachRight && GameConstants.levelEnemyCounts[GameConstants.levelStart - 1] != 1) {
         this.type = 2;
         GameConstants.runnerIndex = this.unit.layer;
      } else {
         this.type = 1;
      }

      this.cooldownA = data[5];
      this.seekLimit = data[6];
      this.seekStep = data[7];
      this.stepSize = data[8];
      this.fleeThreshold = data[9];
      this.idleInterval = data[10];
      this.randomInterval = data[11];
      if (this.type == 2) {
         this.setType((byte)2);
      } else {
         this.setType((byte)1);
      }
   }

   /**
    * Zeroes every tuning value but leaves counters, history and commands as they are; with
    * randomInterval and idleInterval at 0, their counters roll over on every updateTimers call.
    */
   public final void clearState(byte newType) {
      this.type = newType;
      this.approachLeft = 0;
      this.approachDelay = 0;
      this.approachRight = 0;
      this.approachSpan = 0;
      this.cooldownA = 0;
      this.seekLimit = 0;
      this.seekStep = 0;
      this.stepSize = 0;
      this.fleeThreshold = 0;
      this.idleInterval = 0;
      this.randomInterval = 0;
   }
}
