/*
 * Runs the per-tick behaviour of game objects in a tile-based 2D game. Each Actor keeps a
 * fixed-point position (pixels times 256), a velocity, a sprite action and a small table of
 * bounds, and update() hands over to a state machine chosen by classId. The per-class routines
 * read their tuning from the actor's block in World.records and move with applyVelocity or
 * advancePhysics. Many then call resolveMovement to clip against the tile map, while
 * advanceAnimation sets a finished bit that most state machines poll before moving on. Contact
 * with the hero goes through World.hero, the static Hero.heldEntity chosen by pushAside, and
 * overlap tests on body and attack boxes; boxA, boxB, boxC and scratchBounds are shared scratch
 * arrays, so any call that fills one may overwrite what a caller left there. kill and deactivate
 * write flags, position and action back to the records so loadFromWorld and reset can rebuild the
 * actor later.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
   /**
    * Index of this actor's slot in World.actors; -1 means it is not in the active list, and both
    * deactivate and kill do nothing in that case.
    */
   public int slotIndex;
   /**
    * Index of this actor's record block in World.records; negative for actors made at run time by
    * spawn, whose record reads return 0 and whose writes are dropped.
    */
   public int actorId;
   /**
    * Selects the per-class entries in World.classFlags, classAnimations and classDrawOrder, and
    * the routine update() runs.
    */
   public int classId;
   /**
    * Positions are fixed point with 8 fractional bits: x >> 8 is the pixel column, so 2560 means
    * 10 px.
    */
   public int x;
   public int y;
   /**
    * Position captured by reset; patrol, crusher, boss and camera routines measure travel from it
    * and return to it.
    */
   public int startX;
   public int startY;
   /**
    * Per-tick velocity in the same 1/256 px units; applyVelocity caps downward speed at 8192,
    * which is 32 px per tick.
    */
   public int velX;
   public int velY;
   /**
    * Per-tick acceleration added to velocity after each move, usually loaded from the action's row
    * by loadVelocityFromTable.
    */
   public int accX;
   public int accY;
   /**
    * Draw ordering key; setDrawPriority changes it and also raises World.forceRedraw.
    */
   public int drawPriority;
   /**
    * Tick counter inside the current state; setState resets it to 0 and most state machines add
    * one per update.
    */
   public int stateFrames;
   /**
    * Action a state machine wants at the end of its update; updateRoller and updateBoss compare it
    * with actionId and call setAction only when the two differ.
    */
   public int pendingAction;
   public int state;
   public int prevState;
   /**
    * Stored as a short; takeDamage subtracts through a compound assignment, which narrows the
    * result back to short.
    */
   public short health;
   /**
    * Horizontal push in 1/256 px that updateWind adds on top of the hero's table velocity.
    */
   public int driftSpeed;
   public boolean airborne;
   /**
    * Ten per-class parameters, cleared by reset and then filled from constants or record slots;
    * each class routine gives the slots its own meaning.
    */
   public short[] stateParams;
   public int gripY;
   public int gripX;
   /**
    * Counts update calls since the last setAction; updatePlank and updateIndicator time their
    * steps from it.
    */
   public int ticks;
   /**
    * Layout: 0..3 are the body box as left, top, right, bottom; 4..7 the attack box; 8 and 9 the
    * front and back body edges. All are pixels relative to x and y, rebuilt from the sprite frame
    * and mirrored when facing left.
    */
   public short[] bounds;
   /**
    * Collision mask handed to resolveMovement; routines assign it right before the call. Both 62
    * and 196671 carry bits 2 and 4, so walls are reported and floor and ceiling handling is on.
    */
   public static int moveMask;
   /**
    * Scratch box used only by resolveMovement to detect an empty body box.
    */
   public static short[] scratchBounds;
   /**
    * Record index of an actor this one is engaged with, or -1; pickup zones store the hero's
    * actorId here while the hero is inside them.
    */
   public int targetId;
   /**
    * Movement result bits: 2 is set when resolveMovement stopped at a wall, 4 while on the ground,
    * 524288 while following the ground surface. snapToGround sets the last two.
    */
   public int moveFlags;
   /**
    * Sprite set index from World.classAnimations; a negative value means nothing is drawn or
    * animated.
    */
   public int animId;
   public int actionId;
   /**
    * Frame within the action, advanced by advanceAnimation; frameTick counts how many ticks that
    * frame has shown.
    */
   public int frameIndex;
   public int frameTick;
   /**
    * Shared scratch rectangles reused by nearly every overlap test; a callee that fills one
    * overwrites the caller's contents, so read a result before making the next call.
    */
   public static short[] boxA;
   public static short[] boxB;
   public static short[] boxC;
   /**
    * Bit set managed through hasFlag, setFlags and clearFlags, which drop the top two bits of
    * their argument. Bit 0 is facing left, bit 27 is set when an action has played to its end, bit
    * 26 holds the last frame instead of looping, bit 19 is set by reset and cleared by routines
    * that initialise on their first update, and bit 20 is set by takeDamage.
    */
   public int stateFlags;
   /**
    * Horizontal velocity from the action table before any outside push; updateWind rebuilds the
    * hero's speed from it each tick so the push does not pile up.
    */
   public int initialVelX;
   /**
    * The single shadow actor that updateShadow positions and switches between actions.
    */
   public static Actor shadow;
   /**
    * True while updatePlank is running its ride sequence with the hero on board.
    */
   public boolean waiting;
   /**
    * Latch in updateMovingPlatform: false once a ride has started, so a hero standing still does
    * not restart it every tick; set again when the hero is off.
    */
   public boolean canGrab;
   /**
    * Ten pixel offsets (dx, dy) that updateBoss subtracts from its start position when it
    * teleports; entry 3, {50, 65}, puts it 50 px left of and 65 px above the start.
    */
   private int[][] spawnOffsets;
   /**
    * Most recently fired boss shot; state 7 of updateBoss moves this actor, not the one whose
    * update is running.
    */
   public static Actor projectile;
   /**
    * Record rectangle relative to the actor position, kept only for classes that have class flag
    * 4.
    */
   public short[] relBox;
   /**
    * Two-way link between an actor and its class 5 indicator, set by attachEffect and cleared by
    * clearTargets or by the indicator when it goes away.
    */
   public Actor linkedActor;
   /**
    * Track index into the running scripted group's key data, or -1 when the actor is not scripted;
    * deactivate keeps scripted actors in place.
    */
   public int keyframeIndex;
   /**
    * Current key within that track, moved forward and back by updateKeyframes to match
    * World.groupStep.
    */
   public int keyIndex;

   public Actor() {
      // Both arrays get ten entries because code indexes up to 9 in each.
      this.stateParams = new short[10];
      this.bounds = new short[10];
      this.moveFlags = 0;
      this.canGrab = true;
      this.keyIndex = 0;
      this.spawnOffsets = new int[][]{{0, 60}, {20, 70}, {30, 55}, {50, 65}, {60, 60}, {70, 55}, {60, 80}, {70, 80}, {70, 80}, {75, 65}};
   }

   // Moves against the tile map: bit 2 of the mask reports wall hits, bit 4 enables floor and ceiling handling.
   public final void resolveMovement(int mask) {
      // Clear the wall bit (2); it is set again only if this call hits a wall.
      this.moveFlags &= -3;
      this.targetId = -1;
      this.copyBounds(1, scratchBounds);
      // A body box with zero width or zero height has no collision in this frame, so the whole
      // tile pass is skipped.
      if (scratchBounds[0] != scratchBounds[2] && scratchBounds[1] != scratchBounds[3]) {
         // Settle onto a slope surface first so the foot point used below starts on the ground
         // line.
         this.landOnTile(false, true);
         this.copyBoundsRaw(1, boxA);
         int edgeX;
         // Leading edge in fixed point: the box side the actor moves toward, or the side it faces
         // when it is not moving.
         if (this.velX != 0) {
            edgeX = this.x + ((this.velX < 0 ? boxA[0] : boxA[2]) << 8);
         } else {
            edgeX = this.x + ((this.hasFlag(-2147483647) ? boxA[0] : boxA[2]) << 8);
         }

         // Probe point 4 px (1024) below the body bottom, so the tile row under the feet is
         // included.
         int footY = this.y + (boxA[3] << 8) + 1024;
         int nextX = edgeX + this.velX;
         int nextY;
         // Vertical look-ahead is limited: when a tick covers more than a tile, a fall probes only
         // half a tile ahead and a rise a full tile. With 16 px tiles and a downward velY of 6400
         // (25 px), nextY is footY + 2048.
         if (Math.abs(this.velY >> 8) <= TileMap.tileHeight) {
            nextY = footY + this.velY;
         } else {
            nextY = footY + (this.velY > 0 ? TileMap.tileHeight << 7 : -(TileMap.tileHeight << 8));
         }

         // Number of tile rows covered by the body plus 2 px; the loop reads column entries 0
         // through rows + 1.
         int rows = (boxA[3] + 2 - boxA[1]) / TileMap.tileHeight;
         byte[] column = TileMap.columnTiles(nextX, nextY, rows);

         for (int row = 0; row <= rows + 1; ++row) {
            // Only tile codes 1 and 14 count as walls, and the lowest row is ignored while the
            // foot point already sits in solid ground, so a floor or slope under the actor does
            // not read as a wall.
            if (column[row] != 1 && column[row] != 14 || row == 0 && isSolid(TileMap.tileAtPixel(this.x, footY))) {
               continue;
            }

            // Snap the leading edge back into the column it occupied before the move: moving left
            // with 16 px tiles and the left edge at 37 px, x is set so that edge lands on 33 px;
            // moving right it lands on 47 px.
            if (this.velX < 0) {
               this.x = (edgeX >> 8) / TileMap.tileWidth * TileMap.tileWidth - boxA[0] + 1 << 8;
               edgeX = this.x + (boxA[0] << 8);
            } else if (this.velX > 0) {
               this.x = ((edgeX >> 8) / TileMap.tileWidth + 1) * TileMap.tileWidth - boxA[2] - 1 << 8;
               edgeX = this.x + (boxA[2] << 8);
            }

            if ((mask & 2) != 0) {
               this.moveFlags |= 2;
            }

            // With velX at 0, later slope handling produces no slope speed either.
            this.velX = 0;
            nextX = edgeX;
            break;
         }

         // Ground-following branch: probe one row at the new position, below when falling and at
         // the feet otherwise, and turn horizontal speed into slope speed.
         if ((this.moveFlags & 524288) != 0) {
            byte[] below = TileMap.columnTiles(this.x + this.velX, this.velY > 0 ? nextY : footY, 1);
            if (below[0] == 1) {
               // A solid tile with a slope code under it: tiles 8 to 10 and 11 to 13 climb in
               // opposite directions, and a third of velX is used because a ramp rises one tile
               // over three tile widths.
               if (below[1] != 8 && below[1] != 9 && below[1] != 10) {
                  if (below[1] != 11 && below[1] != 12 && below[1] != 13) {
                     // Flat ground: round y to the nearest tile line, so with 16 px tiles 39 px
                     // becomes 32 px and 41 px becomes 48 px, then stop vertical motion.
                     this.y = ((this.y >> 8) + TileMap.tileHeight / 2) / TileMap.tileHeight * TileMap.tileHeight << 8;
                     this.velY = 0;
                     return;
                  }
                  this.velY = this.velX / 3;
                  return;
               }
               this.velY = -this.velX / 3;
               return;
            }

            // Codes 0 and 4 are treated as empty; with mask bit 4 the ground bits are dropped and
            // the next tick treats the actor as airborne.
            if (below[0] != 0 && below[0] != 4) {
               if (below[0] == 8 || below[0] == 9 || below[0] == 10) {
                  this.velY = -this.velX / 3;
                  return;
               }
               if (below[0] == 11 || below[0] == 12 || below[0] == 13) {
                  this.velY = this.velX / 3;
                  return;
               }
            } else if ((mask & 4) != 0) {
               this.moveFlags &= -5;
               this.moveFlags &= -524289;
               return;
            }
         } else {
            // Rising: step the head point up half a tile at a time across the distance covered
            // this tick and stop at the first row whose collision code is 1.
            if (this.velY < 0 && (mask & 4) != 0) {
               int headY = this.y + (boxA[1] << 8) + this.velY;
               int col = (nextX >> 8) / TileMap.tileWidth;
               int step = 1;
               do {
                  int row = ((headY >> 8) + 1) / TileMap.tileHeight;
                  if (TileMap.collisionAt(col, row) == 1) {
                     this.velY = 0;
                     this.accY = 0;
                     // The actor is pushed below the ceiling row only when the block above is more
                     // than one row thick or the next column in the facing direction is also
                     // blocked; otherwise only its speed is cleared.
                     if (TileMap.collisionAt(col, row - 1) != 0) {
                        this.y = (row + 1) * TileMap.tileHeight - boxA[1] << 8;
                        return;
                     }
                     if (TileMap.collisionAt(col + this.getDirection(), row) != 0) {
                        this.y = (row + 1) * TileMap.tileHeight - boxA[1] << 8;
                     }
                     return;
                  }
                  // Loop bound: with 16 px tiles and a rise of 40 px, the check step * 8 < 40 lets
                  // four rows be probed.
                  ++step;
                  headY -= TileMap.tileHeight << 7;
               } while (step * TileMap.tileHeight / 2 < Math.abs(this.velY >> 8));
               return;
            }

            // Falling: probe downward half a tile at a time from y until past y + velY; with no
            // horizontal motion the probe stays in the actor's own column.
            if (this.velY > 0 && (mask & 4) != 0) {
               if (this.velX == 0) {
                  nextX = this.x;
               }

               int probeY = this.y;
               do {
                  probeY += TileMap.tileHeight << 7;
                  // Solid at the destination column: land only if the actor's own column is
                  // blocked there too (not 0 or 14); otherwise it is beside a ledge, so horizontal
                  // motion is cancelled and the fall goes on.
                  if (isSolid(TileMap.tileAtPixel(nextX, probeY))) {
                     int tile = TileMap.tileAtPixel(this.x, probeY);
                     if (tile != 0 && tile != 14) {
                        this.copyBoundsRaw(1, boxB);
                        this.accY = 0;
                        this.velY = 0;
                        // landOnTile with true returns at once; the landing height comes from
                        // snapToGround, which also sets the ground bits.
                        this.landOnTile(true, true);
                        this.snapToGround();
                        return;
                     }
                     this.velX = 0;
                  }
               } while (probeY < this.y + this.velY);
            }
         }
      }
   }

   /**
    * Takes the actor out of its slot. It returns false and leaves the actor in place when it has
    * no slot, when it belongs to the running scripted group, or while flag bit 7 is set. Otherwise
    * it writes position (class flag 64) and action (class flag 32) into record slots 8, 9 and 7 so
    * loadFromWorld can restore them, and sets the slot index to -1.
    */
   public final boolean deactivate() {
      if (this.slotIndex < 0) {
         return false;
      } else if (World.currentGroup >= 0 && this.keyframeIndex >= 0) {
         return false;
      } else if (this.hasFlag(-2147483520)) {
         return false;
      } else {
         if (this.actorId >= 0) {
            if ((World.classFlags[this.classId] & 64) != 0) {
               this.setWorldValue((short)8, this.x >> 8);
               this.setWorldValue((short)9, this.y >> 8);
            }

            if ((World.classFlags[this.classId] & 32) != 0) {
               this.setWorldValue((short)7, this.actionId);
            }
         }

         this.slotIndex = -1;
         return true;
      }
   }

   /**
    * Writes the current pixel position to record slots 8 and 9; the arguments are not read.
    */
   public final void savePosition(int unusedX, int unusedY) {
      this.setWorldValue((short)8, this.x >> 8);
      this.setWorldValue((short)9, this.y >> 8);
   }

   /**
    * Drops the hero's left and right target references when they point here, and this actor's own
    * link; kill calls it after the slot is freed.
    */
   public final void clearTargets() {
      if (World.hero.leftTarget == this) {
         World.hero.leftTarget = null;
      }

      if (World.hero.rightTarget == this) {
         World.hero.rightTarget = null;
      }

      this.linkedActor = null;
   }

   /**
    * Records the previous state and resets stateFrames and airborne. For class 7, entering state 2
    * also starts action 0 with a fixed launch of -8 px sideways and 20 px downward per tick.
    */
   public void setState(int newState) {
      this.prevState = this.state;
      this.state = newState;
      this.airborne = false;
      this.stateFrames = 0;
      switch(this.classId) {
      case 7:
         if (this.state == 2) {
            this.pendingAction = 0;
            this.setAction(this.pendingAction);
            this.velY = 5120;
            this.velX = -2048;
         }
         break;
      default:
         break;
      }
   }

   // Marks this actor as the one the hero stands on when the hero's feet reach it.
   public final void pushAside() {
      Actor hero = World.hero;
      int dir;
      // Direction in whole pixels per tick; a hero moving slower than 1 px, or standing still,
      // uses its facing instead.
      if ((dir = World.hero.velX >> 8) == 0) {
         dir = World.hero.hasFlag(-2147483647) ? -1 : 1;
      }

      if (Hero.heldEntity == this) {
         return;
      }
      if (dir == 0) {
         return;
      }

      // Only classes with class flag 8, on actors whose state bit 3 is set, can be stood on.
      if (0 != (8 & World.classFlags[this.classId]) && this.hasFlag(-2147483640)) {
         hero.copyBounds(1, boxA);
         this.copyBounds(1, boxB);
         // Widen the hero's box by the horizontal step on its leading side.
         if (dir > 0) {
            boxA[2] += dir;
         } else {
            boxA[0] += dir;
         }

         int steps = 0;
         int stepY;
         // Vertical sweep step: the hero's fall speed in pixels, capped at half a tile.
         if (hero.velY >> 8 >= TileMap.tileHeight / 2) {
            stepY = TileMap.tileHeight / 2;
         } else {
            stepY = hero.velY >> 8;
         }

         // Sweep the hero's bottom edge down in steps until it meets this body. With 16 px tiles
         // and a 20 px fall, the bottom grows by 8, 16 and then 24 px before steps * 8 < 20 fails;
         // a rising or standing hero still gets one probe.
         do {
            boxA[3] += stepY;
            if (World.rectsOverlap(boxA, boxB)) {
               Hero.heldEntity = this;
               return;
            }

            ++steps;
         } while(steps * (TileMap.tileWidth / 2) < hero.velY >> 8);
      }
   }

   /**
    * Records this actor as the hero's left or right target, keeping whichever candidate on that
    * side is closer to the hero.
    */
   public final void claimNearest() {
      Hero hero = World.hero;
      // Compare box centres: (left + right) << 7 is the centre offset in fixed point, half of
      // (left + right) << 8.
      boolean onLeft = this.x + (this.bounds[2] + this.bounds[0] << 7) < hero.x + (hero.bounds[2] + hero.bounds[0] << 7);
      Actor current;
      if (onLeft) {
         current = hero.leftTarget;
      } else {
         current = hero.rightTarget;
      }

      // Ties keep the current target, so an earlier claimer stays until something strictly closer
      // calls.
      if (current != null && World.approxDistance(hero.x - current.x, hero.y - current.y) <= World.approxDistance(hero.x - this.x, hero.y - this.y)) {
         return;
      }

      if (onLeft) {
         hero.leftTarget = this;
         return;
      }
      hero.rightTarget = this;
   }

   public void render(Graphics g) {
      if (this.animId < 0) {
         return;
      }
      Sprite2 sprite = World.sprites[this.animId];

      // Class 19 draws its scan-line effect before its sprite.
      if (this.classId == 19) {
         this.drawGrid();
      }

      // Screen pixels come from the fixed-point position shifted down and offset by the camera;
      // flag bit 0 draws the sprite mirrored.
      sprite.drawFrame(g, this.actionId, this.frameIndex, (this.x >> 8) - World.cameraX, (this.y >> 8) - World.cameraY, this.hasFlag(-2147483647));
   }

   /**
    * Advances one tick of the current action. A frame lasts the number of ticks held in bits
    * 10..14 of its frameTable entry, and each frame takes two cells, so frame n starts at
    * actionStarts[action] + 2n. A frame with duration 3 advances on the third call.
    */
   public final void advanceAnimation() {
      if (this.animId >= 0 && this.actionId >= 0) {
         Sprite2 sprite = World.sprites[this.animId];
         ++this.frameTick;
         short offset = sprite.actionStarts[this.actionId];

         try {
            if (this.frameTick < (sprite.frameTable[offset + (this.frameIndex << 1)] >> 10 & 31)) {
               return;
            }
         } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("classID===").append(this.classId).append("&&&m_animationID=").append(this.animId).append("***m_actionID=").append(this.actionId).append("$$$m_actorID==").append(this.actorId).toString());
            System.out.println(new StringBuffer().append("m_actionSequenceID =").append(this.frameIndex).toString());
            System.out.println(new StringBuffer().append("offset =").append(offset).toString());
            System.out.println(new StringBuffer().append("count=").append(sprite.actionFrameCounts[this.actionId]).toString());
         }

         this.frameTick = 0;
         ++this.frameIndex;
         if (this.frameIndex < sprite.actionFrameCounts[this.actionId]) {
            this.updateBoundsFromFrame();
            return;
         }

         // Past the last frame: set the finished bit 27 that state machines poll. With bit 26 set
         // the action holds its last frame; otherwise it loops to frame 0.
         this.setFlags(1207959552);
         if (this.hasFlag(1140850688)) {
            --this.frameIndex;
            return;
         }

         this.frameIndex = 0;
         this.updateBoundsFromFrame();
      }
   }

   /**
    * Copies the frame's body (kind 1) and attack (kind 2) rectangles into bounds. Facing left
    * mirrors them so left becomes minus right: a body of -5..7 becomes -7..5, while tops and
    * bottoms never change. Slot 8 always ends up as the front body edge and slot 9 as the back
    * one.
    */
   public final void updateBoundsFromFrame() {
      Sprite2 sprite = World.sprites[this.animId];
      short[] bodyRect = sprite.getOffsetRect(1, this.actionId, this.frameIndex);
      short[] attackRect = sprite.getOffsetRect(2, this.actionId, this.frameIndex);
      this.setBound(1, bodyRect[1]);
      this.setBound(3, bodyRect[3]);
      this.setBound(5, attackRect[1]);
      this.setBound(7, attackRect[3]);
      if (this.getDirection() == -1) {
         this.setBound(0, -bodyRect[2]);
         this.setBound(2, -bodyRect[0]);
         this.setBound(4, -attackRect[2]);
         this.setBound(6, -attackRect[0]);
         this.setBound(8, -bodyRect[2]);
         this.setBound(9, -bodyRect[0]);
      } else {
         this.setBound(0, bodyRect[0]);
         this.setBound(2, bodyRect[2]);
         this.setBound(4, attackRect[0]);
         this.setBound(6, attackRect[2]);
         this.setBound(8, bodyRect[2]);
         this.setBound(9, bodyRect[0]);
      }

   }

   public final short getBound(short index) {
      return this.bounds[index];
   }

   /**
    * Scans the active list for the closest other actor whose class equals wantedClass or whose
    * class flags share a bit with classMask. A positive dirX or dirY keeps only actors strictly to
    * the right or below, a negative one strictly left or above, and zero allows both sides.
    * maxDistance of 0 or less means no limit; the distance from World.approxDistance, in pixels,
    * must be strictly smaller than the best so far, so on ties the first actor in list order wins.
    */
   public final Actor findNearest(int wantedClass, int classMask, int maxDistance, int dirX, int dirY) {
      Actor nearest = null;
      int best = maxDistance > 0 ? maxDistance : Integer.MAX_VALUE;
      int minDx = 0;
      int maxDx = 0;
      int minDy = 0;
      int maxDy = 0;
      if (dirX >= 0) {
         maxDx = Integer.MAX_VALUE;
      }
      if (dirX <= 0) {
         minDx = Integer.MIN_VALUE;
      }
      if (dirY >= 0) {
         maxDy = Integer.MAX_VALUE;
      }
      if (dirY <= 0) {
         minDy = Integer.MIN_VALUE;
      }

      for (int slot = World.activeHead; slot >= 0; slot = World.nextActive[slot]) {
         Actor other = World.actors[slot];
         if ((other.classId == wantedClass || (classMask & World.classFlags[other.classId]) != 0) && other.slotIndex != this.slotIndex) {
            int dx = other.x - this.x;
            int dy = other.y - this.y;
            int distance;
            if (dx > minDx && dx < maxDx && dy > minDy && dy < maxDy && (distance = World.approxDistance(dx >> 8, dy >> 8)) < best) {
               nearest = other;
               best = distance;
            }
         }
      }

      return nearest;
   }

   /**
    * Kind 1 copies the body box and any other value the attack box; the result is moved by the
    * pixel position into world pixels.
    */
   public final void copyBounds(int kind, short[] out) {
      int start = kind == 1 ? 0 : 4;
      System.arraycopy(this.bounds, start, out, 0, 4);
      World.moveRect(out, this.x >> 8, this.y >> 8);
   }

   /**
    * Same boxes, left relative to the actor position.
    */
   public final void copyBoundsRaw(int kind, short[] out) {
      int start = kind == 1 ? 0 : 4;
      System.arraycopy(this.bounds, start, out, 0, 4);
   }

   public final void setBound(int index, int value) {
      this.bounds[index] = (short)value;
   }

   /**
    * Moves first and then accelerates, so a new acceleration shows from the next tick; only
    * downward speed is capped.
    */
   public final void applyVelocity() {
      this.x += this.velX;
      this.y += this.velY;
      this.velX += this.accX;
      this.velY += this.accY;
      if (this.velY > 8192) {
         this.velY = 8192;
      }

   }

   /**
    * True only if every requested bit is set. The top two bits of the argument are dropped, which
    * is why a constant such as -2147483647 (0x80000001) tests bit 0 only.
    */
   public final boolean hasFlag(int flags) {
      int mask = flags & 1073741823;
      return (this.stateFlags & mask) == mask;
   }

   /**
    * Uses the same masking as hasFlag, so bits 30 and 31 are never changed here.
    */
   public final void setFlags(int flags) {
      this.stateFlags |= flags & 1073741823;
   }

   public final void clearFlags(int flags) {
      this.stateFlags &= ~(flags & 1073741823);
   }

   /**
    * The record slot is key & 255, so 16398 writes slot 14; the value is narrowed to short. Slots
    * used in this class: 0 class, 2 flags, 7 action, 8 and 9 pixel position, 10..13 a rectangle,
    * 14 and above class parameters.
    */
   public final void setWorldValue(short key, int value) {
      if (this.actorId < 0) {
         return;
      }

      if (this.actorId >= 0) {
         World.records[(key & 255) + World.recordStart[this.actorId]] = (short)value;
      }

   }

   /**
    * Reads with the same key masking and returns 0 for an actor without a record.
    */
   public final short getWorldValue(int key) {
      if (this.actorId < 0) {
         return 0;
      }
      return World.records[(key & 255) + World.recordStart[this.actorId]];
   }

   /**
    * Flips the actor in place: x moves by left + right pixels so the body box covers the same
    * world span. A body of -5..7 gives x += 2 px and a new body of -7..5, so the left edge stays
    * at x - 5 px. Facing, velX and accX are reversed.
    */
   public final void mirror() {
      short left = this.bounds[0];
      short right = this.bounds[2];
      this.x += left + right << 8;
      this.setBound(0, -right);
      this.setBound(2, -left);
      short extraA = this.bounds[8];
      short extraB = this.bounds[9];
      this.setBound(8, -extraA);
      this.setBound(9, -extraB);
      short attackLeft = this.bounds[4];
      short attackRight = this.bounds[6];
      this.setBound(4, -attackLeft);
      this.setBound(6, -attackRight);
      this.setFacing(-this.getDirection());
      this.velX = -this.velX;
      this.accX = -this.accX;
   }

   /**
    * Restarts the action at frame 0 and clears the finished bit. With a sprite it rebuilds bounds
    * and loads the velocity row when bit 25 is already set; bit 25 is then set, so after reset
    * every later call reloads velocity. Without a sprite, or with a negative action, only actionId
    * changes.
    */
   public final void setAction(int action) {
      if (this == World.hero) {
         Hero.lastAttachSlot = -1;
      }

      this.actionId = action;
      if (this.animId >= 0 && action >= 0) {
         this.frameIndex = 0;
         this.frameTick = 0;
         this.clearFlags(1207959552);
         this.updateBoundsFromFrame();
         if (this.hasFlag(1107296256)) {
            this.loadVelocityFromTable();
         }

         this.setFlags(1107296256);
         this.ticks = 0;
      }
   }

   /**
    * Each action names a 5-byte row in the sprite's velocityRows; bytes 0..3 are velX, velY, accX
    * and accY in whole pixels and become fixed point. A row of 3, 0, 0, 1 gives velX 768 and accY
    * 256; facing left negates the horizontal pair.
    */
   public final void loadVelocityFromTable() {
      Sprite2 sprite = World.sprites[this.animId];
      byte[] table = sprite.velocityRows;
      int base = sprite.actionVelocityRows[this.actionId] * 5;
      this.velX = table[base + 0] << 8;
      this.velY = table[base + 1] << 8;
      this.accX = table[base + 2] << 8;
      this.accY = table[base + 3] << 8;
      if (this.hasFlag(-2147483647)) {
         this.velX = -this.velX;
         this.accX = -this.accX;
      }

      this.initialVelX = this.velX;
   }

   /**
    * Sets the facing bit from a sign; zero keeps the current facing, which faceTarget relies on
    * when both x values are equal.
    */
   public final void setFacing(int dir) {
      if (dir < 0) {
         this.setFlags(-2147483647);
      } else if (dir > 0) {
         this.clearFlags(-2147483647);
      }

   }

   public final void faceTarget(Actor target) {
      this.setFacing(target.x - this.x);
   }

   /**
    * -1 when flag bit 0 is set, otherwise 1.
    */
   public final int getDirection() {
      return this.hasFlag(-2147483647) ? -1 : 1;
   }

   /**
    * True only when the other actor is strictly on the side this actor faces; equal x gives false.
    */
   public final boolean isAhead(Actor other) {
      if (this.x < other.x && this.getDirection() == 1 || this.x > other.x && this.getDirection() == -1) {
         return true;
      }
      return false;
   }

   public final void stopMovement() {
      this.accY = 0;
      this.accX = 0;
      this.velY = 0;
      this.velX = 0;
   }

   /**
    * Changing class sets position and action to 0 and picks the class sprite set; reset is not
    * called.
    */
   public final void setClassId(int newClass) {
      this.classId = newClass;
      this.animId = World.classAnimations[this.classId];
      this.y = 0;
      this.x = 0;
      this.actionId = 0;
   }

   /**
    * Restores an actor from its record: flags from slot 2, class from slot 0, position from slots
    * 8 and 9, action from slot 7. It returns false, leaving slotIndex untouched, when stored bit 1
    * (set by kill) is present and force is false. Actors without a record get a fixed flag value,
    * and slotIndex is assigned only on success.
    */
   public final boolean loadFromWorld(int slot, int id, boolean force) {
      this.actorId = id;
      if (this.actorId >= 0) {
         this.stateFlags = this.getWorldValue(2);
         if (!force && this.hasFlag(-2147483646)) {
            return false;
         }

         this.classId = this.getWorldValue(0);
         this.x = this.getWorldValue(8) << 8;
         this.y = this.getWorldValue(9) << 8;
         this.animId = World.classAnimations[this.classId];
         if (DebugConfig.enabled && this.hasFlag(-2147483640) && this.animId > 0 && World.sprites[this.animId] == null) {
            System.out.println("you are a foolish pig");
            System.out.println(new StringBuffer().append("m_classID>>=").append(this.classId).append("   Animationsi's flag is not seleceted").toString());
         }

         this.actionId = this.getWorldValue(7);
      } else {
         this.stateFlags = -2147483636;
      }

      this.slotIndex = slot;
      return true;
   }

   /**
    * Creates a run-time actor at a fixed-point position through World.allocActor. reset runs with
    * the stored action, setAction runs again when an action was given, and bit 3 is set last. A
    * negative class gets no sprite.
    */
   public static final Actor spawn(int newClass, int action, int px, int py, boolean faceLeft) {
      Actor actor = World.allocActor(-1, true);
      actor.x = px;
      actor.y = py;
      actor.classId = newClass;
      if (action != -1) {
         actor.actionId = action;
      }

      actor.animId = newClass < 0 ? -1 : World.classAnimations[actor.classId];
      actor.reset();
      actor.setFacing(faceLeft ? -1 : 1);
      if (action != -1) {
         actor.setAction(action);
      }

      actor.setFlags(-2147483640);
      return actor;
   }

   /**
    * Removes a slotted actor: sets bits 5 and 1 and clears bit 7, and a permanent removal also
    * sets bit 4. The flags masked with 805306623 (bits 0..7 and 28..29) go to record slot 2, so
    * loadFromWorld later refuses to rebuild the actor unless forced.
    */
   public final void kill(boolean permanent) {
      if (this.slotIndex < 0) {
         return;
      }

      this.setFlags(-2147483616);
      this.clearFlags(-2147483520);
      this.setFlags(-2147483646);
      if (permanent) {
         this.setFlags(-2147483632);
      }

      this.velX = 0;
      if (this.actorId >= 0) {
         this.setWorldValue((short)2, this.stateFlags & 805306623);
      }

      // Remember the follower before the slot is freed: if the draw walk was on this slot, it
      // resumes at the next active one.
      int slot = this.slotIndex;
      int next = World.nextActive[slot];
      if (World.freeActor(this.slotIndex) != null) {
         this.clearTargets();
         if (World.drawCursor == slot) {
            World.drawCursor = next;
         }
      }

      this.setWorldValue((short)2, this.stateFlags & 805306623);
   }

   /**
    * Changes action while keeping one bound edge fixed in world space. With boundY 3 and a bottom
    * of 10 before and 6 after: y += 10 px, setAction rebuilds bounds, y -= 6 px, so y plus bottom
    * is unchanged. -1 leaves that axis alone.
    */
   public final void setActionOffset(int action, short boundX, short boundY) {
      if (boundX != -1) {
         this.x += this.bounds[boundX] << 8;
      }

      if (boundY != -1) {
         this.y += this.bounds[boundY] << 8;
      }

      this.pendingAction = action;
      this.setAction(action);
      if (boundX != -1) {
         this.x -= this.bounds[boundX] << 8;
      }

      if (boundY != -1) {
         this.y -= this.bounds[boundY] << 8;
      }

   }

   /**
    * Tests this actor's attack box against the hero's body box; damage checks use it.
    */
   public final boolean overlapsPlayer() {
      this.copyBounds(2, boxA);
      World.hero.copyBounds(1, boxB);
      return World.rectsOverlap(boxA, boxB);
   }

   /**
    * True when the hero is less than 6 tiles (minus a pixel) away vertically, World.clearPath
    * accepts the line from this actor's origin to the hero's top edge, and the horizontal gap lies
    * between min and max inclusive.
    */
   public final boolean isNearPlayer(int minDistance, int maxDistance) {
      Actor hero = World.hero;
      int selfX = this.x >> 8;
      int selfY = this.y >> 8;
      int heroX = hero.x >> 8;
      int heroY = hero.y >> 8;
      if (Math.abs(heroY - selfY) >= 6 * TileMap.tileHeight - 1) {
         return false;
      } else if (!World.clearPath(selfX, selfY, heroX, heroY + hero.bounds[1])) {
         return false;
      } else if (Math.abs(selfX - heroX) >= minDistance && Math.abs(selfX - heroX) <= maxDistance) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Hero strictly on the facing side and closer than range horizontally; height and walls are not
    * checked.
    */
   public final boolean playerInFront(int range) {
      int heroX = World.hero.x >> 8;
      int selfX = this.x >> 8;
      if ((heroX - selfX) * this.getDirection() > 0 && Math.abs(heroX - selfX) < range) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same checks as isNearPlayer with a horizontal range of 0..range.
    */
   public final boolean inRangeOfPlayer(int range) {
      Actor hero = World.hero;
      int selfX = this.x >> 8;
      int selfY = this.y >> 8;
      int heroX = hero.x >> 8;
      int heroY = hero.y >> 8;
      if (Math.abs(heroY - selfY) >= 6 * TileMap.tileHeight - 1) {
         return false;
      } else if (!World.clearPath(selfX, selfY, heroX, heroY + hero.bounds[1])) {
         return false;
      } else if (Math.abs(selfX - heroX) <= range) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * With raised set, the eye moves up by two tiles minus 2 px and a fixed reach of 240 px plus
    * half a tile replaces range. A hero to the left is rejected unless this actor faces left, and
    * height gaps of 4 tiles (minus a pixel) or more are rejected.
    */
   public final boolean canSeePlayer(boolean raised, int range) {
      Actor hero = World.hero;
      int selfX = this.x >> 8;
      int selfY = this.y >> 8;
      int heroX = hero.x >> 8;
      int heroY = hero.y >> 8;
      if (raised) {
         selfY += -(TileMap.tileHeight * 2 - 2);
      }

      if (selfX > heroX && !this.hasFlag(-2147483647)) {
         return false;
      } else if (Math.abs(heroY - selfY) >= 4 * TileMap.tileHeight - 1) {
         return false;
      } else {
         if (raised) {
            if (World.approxDistance(selfX - heroX, selfY - heroY) > 240 + (TileMap.tileWidth >> 1)) {
               return false;
            }
         } else if (World.approxDistance(selfX - heroX, selfY - heroY) > range) {
            return false;
         }

         return true;
      }
   }

   public final boolean overlapsActor(Actor other) {
      this.copyBounds(1, boxA);
      other.copyBounds(1, boxB);
      return World.rectsOverlap(boxA, boxB);
   }

   /**
    * Tests the hero's body against the rectangle stored in this actor's record, not its sprite
    * box; trigger zones use it.
    */
   public final boolean overlapsCollisionBox() {
      World.hero.copyBounds(1, boxA);
      World.readRecordRect(this.actorId, boxB);
      return World.rectsOverlap(boxA, boxB);
   }

   /**
    * True when the position lies inside World.viewRect grown by margin pixels on every side.
    */
   public final boolean inWorldBounds(int margin) {
      if (this.x >= World.viewRect[0] - margin << 8 && this.x <= World.viewRect[2] + margin << 8 && this.y >= World.viewRect[1] - margin << 8 && this.y <= World.viewRect[3] + margin << 8) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Like applyVelocity but without the fall-speed cap.
    */
   public final void advancePhysics() {
      this.x += this.velX;
      this.velX += this.accX;
      this.y += this.velY;
      this.velY += this.accY;
   }

   public final void setDrawPriority(int priority) {
      this.drawPriority = priority;
      World.forceRedraw = true;
   }

   /**
    * Returns the actor to its spawn condition: no motion, class draw order, start position taken
    * from the current one, cleared parameters and movement bits, scripted track -1. Bit 25 is set
    * before setAction so the action's velocity row loads, and bit 19 asks per-class routines to
    * initialise on their first update; class-specific setup follows from constants and record
    * slots.
    */
   public void reset() {
      this.velX = 0;
      this.velY = 0;
      this.accX = 0;
      this.accY = 0;
      this.drawPriority = World.classDrawOrder[this.classId];
      this.stateFrames = 0;
      this.setFlags(1107296256);
      this.startX = this.x;
      this.startY = this.y;

      for (int i = 0; i < this.stateParams.length; ++i) {
         this.stateParams[i] = 0;
      }

      this.moveFlags = 0;
      this.keyframeIndex = -1;
      this.setAction(this.actionId);
      this.setFlags(1074266112);
      switch(this.classId) {
      // Launchers: stateParams[0] is the hero action used on launch (36 or 35), [1] the launch
      // facing (-1, 1, or 0 to keep it), and [2] an alternate hero action for action 4.
      case 1:
      case 2:
      case 4:
         if (this.actionId == 0) {
            this.stateParams[0] = 36;
            this.stateParams[1] = -1;
         } else if (this.actionId == 2) {
            this.stateParams[0] = 36;
            this.stateParams[1] = 1;
         } else if (this.actionId == 4 || this.actionId == 6) {
            this.stateParams[0] = 35;
            this.stateParams[1] = 0;
            if (this.actionId == 4) {
               this.stateParams[2] = 37;
            }
         }

         this.setState(0);
         return;
      case 3:
         // Pickup zones: record slot 14 is the kind and slot 15 the index of a related actor, both
         // read by updatePickup.
         if (this.actionId == 4) {
            this.stateParams[0] = this.getWorldValue(16398);
            this.stateParams[1] = this.getWorldValue(16399);
            return;
         }
         break;
      case 6:
      case 22:
      case 23: {
         this.health = 1;
         // Platforms read their subtype from slot 15, since 16399 & 255 is 15.
         short subtype = -1;
         if (this.classId == 6) {
            subtype = this.getWorldValue(16399);
         } else if (this.classId == 22) {
            subtype = this.getWorldValue(16399);
         } else if (this.classId == 23) {
            subtype = this.getWorldValue(16399);
         }

         switch(subtype) {
         case 2:
            this.setState(0);
            break;
         case 3:
            this.setAction(this.actionId);
            break;
         case 4:
            // Moving platform: slot 16 is the direction mode, slot 18 the speed in pixels stored
            // shifted to fixed point, slot 17 the travel distance. Modes 0 and 1 fill the y limits
            // [3] (larger y) and [4]; modes 2 and 3 fill the x limits [5] (max) and [6]. Mode 0 at
            // y 100 px with distance 40 gives [3] 100 and [4] 60.
            this.stateParams[0] = this.getWorldValue(16400);
            // The shifted speed has to fit a short, which allows values below 128 px per tick.
            this.stateParams[1] = (short)(this.getWorldValue(16402) << 8);
            this.stateParams[2] = this.getWorldValue(16401);
            this.setState(2);
            if (this.state == 2) {
               if (this.stateParams[0] == 0) {
                  this.stateParams[3] = (short)(this.y >> 8);
                  this.stateParams[4] = (short)((this.y >> 8) - this.stateParams[2]);
                  break;
               }
               if (this.stateParams[0] == 1) {
                  this.stateParams[3] = (short)((this.y >> 8) + this.stateParams[2]);
                  this.stateParams[4] = (short)(this.y >> 8);
                  break;
               }
               if (this.stateParams[0] == 2) {
                  this.stateParams[5] = (short)((this.x >> 8) + this.stateParams[2]);
                  this.stateParams[6] = (short)(this.x >> 8);
                  break;
               }
               if (this.stateParams[0] == 3) {
                  this.stateParams[5] = (short)(this.x >> 8);
                  this.stateParams[6] = (short)((this.x >> 8) - this.stateParams[2]);
               }
            }
            break;
         case 5:
            this.setState(0);
            break;
         case 6:
            // Subtype 6 on action 0 sits on the floor, becomes pushable for the whole class
            // through class flag 16 and draws at priority 20.
            if (this.actionId == 0) {
               this.snapToGround();
               this.stateParams[0] = 0;
               World.classFlags[this.classId] |= 16;
               this.drawPriority = 20;
               this.setState(0);
            }
            break;
         default:
            break;
         }
         return;
      }
      case 7:
         this.health = 1;
         this.drawPriority = 30;
         // Roller action 2 is a spawner whose interval in ticks comes from slot 15.
         if (this.actionId == 2) {
            this.stateParams[2] = this.getWorldValue(16399);
         }

         this.snapToGround();
         this.setState(0);
         return;
      case 8:
         if (this.actionId == 0) {
            this.stateParams[0] = this.getWorldValue(16401);
            return;
         }
         if (this.actionId == 4) {
            this.stateParams[0] = this.getWorldValue(16401);
            return;
         }
         break;
      case 9:
         // Wind pushes against the facing: +4 px per tick when facing left, -4 px when facing
         // right.
         this.drawPriority = 20;
         if (this.classId == 9 && this.actionId < 6) {
            this.driftSpeed = this.getDirection() == -1 ? 1024 : -1024;
            return;
         }
         break;
      case 10:
         if (this.actionId == 0) {
            this.stateParams[0] = this.getWorldValue(16398);
            this.setState(0);
            return;
         }
         break;
      case 15:
         this.setState(0);
         return;
      case 16: {
         // Speaker: slots 14 and 15 give the dialogue range; values of 3 or more are reduced by 3,
         // so 5 becomes 2 while 2 stays 2.
         short first = this.getWorldValue(16398);
         short last = this.getWorldValue(16399);
         GameCanvas.dialogIndex = first >= 3 ? first - 3 : first;
         GameCanvas.dialogLast = last >= 3 ? last - 3 : last;
         return;
      }
      case 20:
         return;
      case 24:
         // Block: slot 14 mode 0 rests pushable, 1 is a hazard with health, and any other value
         // starts as a standable platform in state 4.
         if (this.getWorldValue(16398) == 0) {
            this.snapToGround();
            this.stateParams[0] = 6;
            World.classFlags[this.classId] |= 16;
            this.setDrawPriority(20);
            this.setState(0);
            return;
         }
         if (this.getWorldValue(16398) == 1) {
            this.health = 1;
            this.snapToGround();
            return;
         }
         this.stateParams[0] = 6;
         World.classFlags[this.classId] |= 16;
         this.setDrawPriority(20);
         this.setState(4);
         return;
      case 25:
         this.setState(3);
         return;
      case 26:
         // Collapsing floor: its body box is written into the tile collision layer as solid.
         this.copyBounds(1, boxA);
         TileMap.setCollision(boxA, 0, true);
         this.setState(0);
         return;
      case 27:
         this.setDrawPriority(30);
         this.setState(0);
         return;
      case 30:
         this.setState(0);
         break;
      default:
         break;
      }
   }

   /**
    * Subtracts the damage, sets the hit bit 20 that state machines poll, applies class reactions
    * and always returns true.
    */
   public boolean takeDamage(Actor source, int damage) {
      this.health -= damage;
      this.setFlags(1074790400);
      switch(this.classId) {
      case 6:
         if (this.actionId == 3) {
            this.setAction(4);
         }
         break;
      case 7:
         this.setState(3);
         this.pendingAction = 3;
         this.setAction(this.pendingAction);
         break;
      default:
         break;
      }

      return true;
   }

   public void update() {
      // Per-tick entry point: counts ticks, then hands over to the routine for this class.
      ++this.ticks;
      switch(this.classId) {
      case 0:
         // Class 0 in state 23 removes itself and lowers Hero.stunCounter; the state is reset so
         // this happens once.
         if (this.state == 23) {
            this.kill(false);
            Hero.stunCounter--;
            this.state = 0;
            return;
         }
         break;
      case 1:
      case 2:
      case 4:
         this.updateSpringboard();
         return;
      case 3:
         this.updatePickup();
         return;
      case 5:
         this.updateIndicator();
         return;
      case 6:
      case 22:
      case 23:
         this.updatePlatform();
         return;
      case 7:
         this.updateRoller();
         return;
      case 8:
         this.updateDoor();
         return;
      case 9:
         this.updateWind();
         return;
      case 10:
         this.updatePlank();
         return;
      case 11:
         this.updateSpearman();
         return;
      case 12:
         // Class 12 keeps the hero hit effect at the hero's height while its action 0 plays and
         // removes it when its animation finishes.
         if (Hero.hitEffect != null && Hero.hitEffect.actionId == 0) {
            Hero.hitEffect.y = World.hero.y;
         }

         if (Hero.hitEffect.hasFlag(1207959552)) {
            Hero.hitEffect.kill(false);
            Hero.hitEffect = null;
            return;
         }
         break;
      case 13:
         this.updateDirector();
         return;
      case 14:
         this.updateCameraZone();
         return;
      case 15:
         this.updateShooter();
         return;
      case 16:
         this.updateSpeaker();
         return;
      case 17:
         this.updateUnlock();
         return;
      case 18:
         this.updateCameraMover();
         return;
      case 19:
         this.updateRisingPlatform();
         return;
      case 20:
         // Class 20 shows a message once: stateParams[0] latches after the hero first touches its
         // record rectangle.
         if (this.overlapsCollisionBox() && this.stateParams[0] == 0) {
            GameCanvas.dialogIndex = this.getWorldValue(16398);
            GameCanvas.dialogLast = this.getWorldValue(16399);
            GameCanvas.messageReady = true;
            this.stateParams[0] = 1;
            return;
         }
         break;
      case 24:
         this.updateBlock();
         return;
      case 25:
         this.updateLever();
         return;
      case 26:
         this.updateFloor();
         return;
      case 27:
         this.updateCrusher();
         return;
      case 28:
         this.updateEnemy28();
         return;
      case 29:
         this.updateShot();
         return;
      case 30:
         this.updateFallingBlock();
         return;
      case 31:
         this.updateEnemyAi();
         return;
      case 32:
         this.updateShadow();
         return;
      case 33:
         this.updateCharger();
         return;
      case 34:
         this.updateBoss();
         break;
      default:
         break;
      }

   }

   /**
    * Rising platform; record slot 14 is a distance in pixels. It first jumps to 280 px below the
    * camera top. While less than that distance from startY it climbs 2.5 px (640) per tick;
    * otherwise it is clamped to startY minus the distance when above the start, or plus it when
    * below, and its body is written as solid into the collision map.
    */
   public final void updateRisingPlatform() {
      short distance = this.getWorldValue(16398);
      if (this.hasFlag(1074266112)) {
         this.setState(0);
         this.clearFlags(1074266112);
      } else if (this.state == 0) {
         this.y = World.cameraY + 320 - 40 << 8;
         this.setState(1);
      } else if (this.state == 1) {
         if (Math.abs(this.y - this.startY) >> 8 < distance) {
            this.y -= 640;
         } else if (this.y < this.startY) {
            this.y = this.startY - (distance << 8);
            this.copyBounds(1, boxA);
            TileMap.setCollision(boxA, 0, true);
         } else if (this.y > this.startY) {
            this.y = this.startY + (distance << 8);
            this.copyBounds(1, boxA);
            TileMap.setCollision(boxA, 0, true);
         }
      }

   }

   /**
    * Crumbling floor with a delay in slot 14. State 0 waits for the hero in its record rectangle,
    * state 1 counts the delay with bit 7 keeping it from deactivation, state 2 falls and state 3
    * rebuilds. Each step moves the action on by one, and state 3 steps back three to the first.
    */
   public final void updateFloor() {
      short delay = this.getWorldValue(16398);
      switch(this.state) {
      case 0:
         World.hero.copyBounds(1, boxA);
         World.readRecordRect(this.actorId, boxB);
         if (World.rectsOverlap(boxA, boxB)) {
            this.setAction(this.actionId + 1);
            this.setState(1);
         }
         break;
      case 1:
         this.setFlags(-2147483520);
         // After the delay the collision is removed; a hero still inside the rectangle over an
         // empty tile is switched to state 6.
         if (this.stateFrames > delay) {
            this.copyBounds(1, boxA);
            TileMap.setCollision(boxA, 0, false);
            this.setAction(this.actionId + 1);
            this.setState(2);
            World.hero.copyBounds(1, boxA);
            World.readRecordRect(this.actorId, boxB);
            if (World.rectsOverlap(boxA, boxB) && TileMap.tileAtPixel(World.hero.x, World.hero.y) == 0) {
               World.hero.setState(6);
            }
         }
         break;
      case 2:
         if (this.stateFrames >= delay * 2) {
            this.clearFlags(-2147483640);
            this.clearFlags(-2147483520);
         }

         // stateFrames also grows at the end of update, so in state 2 it rises by 2 per tick: with
         // delay 10, bits 3 and 7 clear after about 10 ticks and the reset comes after about 20.
         if (++this.stateFrames >= delay * 4) {
            this.stateFrames = 0;
            this.setAction(this.actionId + 1);
            this.x = this.startX;
            this.y = this.startY;
            this.setFlags(-2147483640);
            this.setState(3);
         }

         this.applyVelocity();
         break;
      case 3:
         if (this.hasFlag(1207959552)) {
            this.setAction(this.actionId - 3);
            this.copyBounds(1, boxA);
            TileMap.setCollision(boxA, 0, true);
            this.setState(0);
         }
         break;
      default:
         break;
      }

      ++this.stateFrames;
   }

   /**
    * Crusher tuned by slot 14 delay, slot 15 damage, slot 16 drop distance and slot 17 mode;
    * thresholds count stateFrames, which grows once per tick at the end.
    */
   public final void updateCrusher() {
      short delay = this.getWorldValue(16398);
      short damage = this.getWorldValue(16399);
      short dropY = this.getWorldValue(16400);
      short mode;
      if ((mode = this.getWorldValue(16401)) == 0) {
         // Mode 0 runs only while action 8 plays: it moves by its action velocities and goes back
         // to its start every 4 * delay ticks, dealing no damage.
         if (this.actionId == 8) {
            if (this.state == 0) {
               if (this.stateFrames >= delay) {
                  this.setState(1);
                  this.setAction(8);
                  this.setFlags(-2147483520);
               }
            } else if (this.state == 1) {
               if (this.stateFrames >= delay * 2) {
                  this.clearFlags(-2147483640);
                  this.clearFlags(-2147483520);
               }

               if (this.stateFrames >= delay * 4) {
                  this.x = this.startX;
                  this.y = this.startY;
                  this.setState(0);
                  this.setAction(8);
                  this.setFlags(-2147483640);
               }
            }

            this.advancePhysics();
         }
      } else if (mode == 1) {
         switch(this.state) {
         case 0:
            this.setState(1);
            this.setAction(9);
            break;
         case 1:
            // Mode 1 hurts the hero on attack-box overlap while dropping, then after 4 * delay
            // ticks sits the drop distance below its start for delay ticks before resetting.
            if (this.overlapsPlayer()) {
               World.hero.takeDamage(this, damage);
            }

            if (this.stateFrames >= delay * 2) {
               this.clearFlags(-2147483640);
               this.clearFlags(-2147483520);
            }

            if (this.stateFrames >= delay * 4) {
               this.stateFrames = 0;
               this.setAction(this.actionId + 1);
               this.y = this.startY + (dropY << 8);
               this.setFlags(-2147483640);
               this.setState(2);
            }

            this.advancePhysics();
            break;
         case 2:
            if (this.stateFrames >= delay) {
               this.x = this.startX;
               this.y = this.startY;
               this.setState(0);
               this.setAction(9);
            }
            break;
         default:
            break;
         }
      }

      ++this.stateFrames;
   }

   /**
    * True while the actor has not yet reached startX plus or minus range in its direction of
    * travel: moving right from 100 px with range 50, it stays true until x reaches 150 px. With
    * velX 0 it is false, so callers that mirror on false turn around.
    */
   public final boolean isPastOrigin(int range) {
      if (this.velX > 0 && this.x < this.startX + (range << 8) || this.velX < 0 && this.x > this.startX - (range << 8)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Patrolling enemy. Its first update loads health from slot 17, damage slot 18 into [0], patrol
    * range slot 14 into [5], outer range slot 15 into [6], attack range slot 16 into [7],
    * behaviour slot 19 into [1] and recovery ticks slot 20 into [8]. Later a hit (bit 20) forces
    * hurt state 5, the state machine runs, and resolveMovement is called last with mask 62.
    */
   public final void updateEnemyAi() {
      if (this.hasFlag(1074266112)) {
         this.clearFlags(1074266112);
         this.health = this.getWorldValue(16401);
         this.stateParams[0] = this.getWorldValue(16402);
         this.stateParams[5] = this.getWorldValue(16398);
         this.stateParams[6] = this.getWorldValue(16399);
         this.stateParams[7] = this.getWorldValue(16400);
         this.stateParams[1] = this.getWorldValue(16403);
         this.stateParams[8] = this.getWorldValue(16404);
         this.setState(1);
         this.setAction(4);
         this.snapToGround();
         return;
      }

      this.claimNearest();
      if (this.hasFlag(1074790400)) {
         this.setState(5);
      }

      Hero hero = World.hero;
      // Behaviour 0: walk (1) inside the patrol range, turning at its end or at walls, attack (2)
      // when the hero is in range, recover (4), hurt (5), die (6), land (11) and stand up (10).
      if (this.stateParams[1] == 0) {
         switch(this.state) {
         case 1:
            if (this.isPastOrigin(this.stateParams[5])) {
               if (this.inRangeOfPlayer(this.stateParams[7])) {
                  if (!this.isAhead(hero)) {
                     this.faceTarget(hero);
                  }

                  this.setState(2);
                  this.setAction(11);
               }

               if ((this.moveFlags & 2) != 0) {
                  this.setAction(4);
                  this.mirror();
               }
            } else {
               this.mirror();
            }

            this.advancePhysics();
            break;
         case 2:
            if (this.overlapsPlayer()) {
               hero.takeDamage(this, this.stateParams[0]);
            }

            if (this.hasFlag(1207959552)) {
               this.setState(4);
               this.setAction(5);
            }
            break;
         case 4:
            if (this.stateFrames > this.stateParams[8]) {
               this.setState(1);
               this.setAction(4);
            }

            if ((this.moveFlags & 4) == 0) {
               this.setState(1);
               this.setAction(4);
               this.snapToGround();
            }

            this.advancePhysics();
            break;
         case 5:
            // A hurt enemy without health plays action 10 and dies; otherwise it walks again, or
            // falls through state 11 when off the ground.
            if (this.health <= 0) {
               this.setAction(10);
               this.setState(6);
               this.clearFlags(1074790400);
               return;
            }

            if (this.hasFlag(1207959552)) {
               if ((this.moveFlags & 4) == 0) {
                  this.setState(11);
               } else {
                  this.setState(1);
                  this.setAction(4);
               }

               this.clearFlags(1074790400);
            }

            this.advancePhysics();
            break;
         case 6:
            if (this.hasFlag(1207959552)) {
               // Dying: drop a pickup, leave the slot and set bit 5 so the record reads as gone.
               this.dropPickup(this);
               this.kill(false);
               this.setFlags(-2147483616);
            }
            break;
         case 10:
            if (this.hasFlag(1207959552)) {
               if (!this.isAhead(hero)) {
                  this.faceTarget(hero);
               }

               this.setState(1);
               this.setAction(4);
            }
            break;
         case 11:
            if ((this.moveFlags & 4) != 0) {
               this.setState(10);
               this.setAction(7);
            }

            this.advancePhysics();
            break;
         default:
            break;
         }

         ++this.stateFrames;
      } else if (this.stateParams[1] == 1) {
         switch(this.state) {
         case 1:
            if (this.isPastOrigin(this.stateParams[5])) {
               if (hero.x <= this.startX + (this.stateParams[5] << 8) && hero.x >= this.startX - (this.stateParams[5] << 8)) {
                  if (this.inRangeOfPlayer(this.stateParams[7])) {
                     if (!this.isAhead(hero)) {
                        this.faceTarget(hero);
                     }

                     this.setState(2);
                     this.setAction(11);
                  } else if (this.inRangeOfPlayer(this.stateParams[6])) {
                     if (!this.isAhead(hero)) {
                        this.faceTarget(hero);
                     }

                     this.setState(7);
                     this.setAction(7);
                  }
               }
            } else {
               this.mirror();
            }

            this.advancePhysics();
            break;
         case 2:
            if (this.overlapsPlayer()) {
               hero.takeDamage(this, this.stateParams[0]);
            }

            if (this.hasFlag(1207959552)) {
               this.setState(4);
               this.setAction(5);
            }
            break;
         case 4:
            if (this.stateFrames > this.stateParams[8]) {
               this.setState(1);
               this.setAction(4);
            }

            if ((this.moveFlags & 4) == 0) {
               this.setState(1);
               this.setAction(4);
               this.snapToGround();
            }

            this.advancePhysics();
            break;
         case 5:
            if (this.health <= 0) {
               this.setAction(10);
               this.setState(6);
               this.clearFlags(1074790400);
               return;
            }

            if (this.hasFlag(1207959552)) {
               if ((this.moveFlags & 4) == 0) {
                  this.setState(11);
               } else {
                  this.setState(1);
                  this.setAction(4);
               }

               this.clearFlags(1074790400);
            }

            this.advancePhysics();
            break;
         case 6:
            if (this.hasFlag(1207959552)) {
               this.dropPickup(this);
               this.kill(false);
               this.setFlags(-2147483616);
            }
            break;
         case 7:
            if (this.hasFlag(1207959552)) {
               this.setState(9);
               this.setAction(8);
            }
            break;
         case 8:
            if (this.hasFlag(1207959552)) {
               if (this.stateParams[2] == 1) {
                  this.stateParams[2] = 0;
                  if (this.inRangeOfPlayer(this.stateParams[7])) {
                     if (!this.isAhead(hero)) {
                        this.faceTarget(hero);
                     }

                     this.setState(2);
                     this.setAction(11);
                     break;
                  }
                  this.setState(1);
                  this.setAction(4);
                  break;
               }
               this.setState(1);
               this.setAction(4);
            }
            break;
         case 9:
            if (hero.x <= this.startX + (this.stateParams[5] << 8) && hero.x >= this.startX - (this.stateParams[5] << 8)) {
               this.stateParams[2] = 1;
               if (this.inRangeOfPlayer(this.stateParams[7])) {
                  if (!this.isAhead(hero)) {
                     this.faceTarget(hero);
                  }

                  this.setState(8);
                  this.setAction(9);
               }

               this.advancePhysics();
               break;
            }
            this.setState(8);
            this.setAction(9);
            break;
         case 10:
            if (this.hasFlag(1207959552)) {
               if (!this.isAhead(hero)) {
                  this.faceTarget(hero);
               }

               this.setState(1);
               this.setAction(4);
            }
            break;
         case 11:
            if ((this.moveFlags & 4) != 0) {
               this.setState(10);
               this.setAction(7);
            }

            this.advancePhysics();
            break;
         default:
            break;
         }

         ++this.stateFrames;
      }

      moveMask = 62;
      this.resolveMovement(moveMask);
   }

   /**
    * Second enemy type; action 19 leaves it inert. Initialisation reads health slot 17, damage
    * slot 16, patrol range slot 14, outer range slot 15, attack range slot 20, behaviour slot 19
    * and recovery slot 18. Behaviour 0 walks and strikes, 1 stands and fires straight shots, 2
    * mixes a burst at the hero's position with melee.
    */
   public final void updateEnemy28() {
      if (this.actionId == 19) {
         return;
      }

      if (this.hasFlag(1074266112)) {
         this.clearFlags(1074266112);
         this.health = this.getWorldValue(16401);
         this.stateParams[0] = this.getWorldValue(16400);
         this.stateParams[5] = this.getWorldValue(16398);
         this.stateParams[6] = this.getWorldValue(16399);
         this.stateParams[7] = this.getWorldValue(16404);
         this.stateParams[1] = this.getWorldValue(16403);
         this.stateParams[8] = this.getWorldValue(16402);
         // Behaviour 0 starts walking in state 5; the others start idle facing the hero.
         if (this.stateParams[1] == 0) {
            this.setState(5);
            this.setAction(5);
         } else {
            this.faceTarget(World.hero);
            this.setState(0);
         }

         this.snapToGround();
         return;
      }

      this.claimNearest();
      if (this.hasFlag(1074790400)) {
         this.setState(6);
      }

      Hero hero = World.hero;
      if (this.stateParams[1] == 0) {
         switch(this.state) {
         case 2:
            if (this.overlapsPlayer()) {
               hero.takeDamage(this, this.stateParams[0]);
            }

            if (this.hasFlag(1207959552)) {
               this.setState(4);
               this.setAction(6);
            }
            break;
         case 4:
            if (this.stateFrames > this.stateParams[8]) {
               this.setState(5);
               this.setAction(5);
            }

            if ((this.moveFlags & 4) == 0) {
               this.setState(5);
               this.setAction(5);
               this.snapToGround();
            }

            this.advancePhysics();
            break;
         case 5:
            if (this.isPastOrigin(this.stateParams[5])) {
               if (this.inRangeOfPlayer(this.stateParams[7])) {
                  if (!this.isAhead(hero)) {
                     this.faceTarget(hero);
                  }

                  this.setState(2);
                  this.setAction(7);
               }

               if ((this.moveFlags & 2) != 0) {
                  this.setAction(4);
                  this.mirror();
               }
            } else {
               this.mirror();
            }

            this.advancePhysics();
            break;
         case 6:
            if (this.health <= 0) {
               this.setAction(12);
               this.setState(7);
               this.clearFlags(1074790400);
               return;
            }

            if (this.hasFlag(1207959552)) {
               if ((this.moveFlags & 4) == 0) {
                  this.setState(9);
                  this.setAction(8);
               } else {
                  this.setState(5);
                  this.setAction(5);
               }

               this.clearFlags(1074790400);
            }

            this.advancePhysics();
            break;
         case 7:
            if (this.hasFlag(1207959552)) {
               this.dropPickup(this);
               this.kill(false);
               this.setFlags(-2147483616);
            }
            break;
         case 9:
            if ((this.moveFlags & 4) != 0) {
               this.setState(10);
               this.setAction(9);
            }

            this.advancePhysics();
            break;
         case 10:
            if (this.hasFlag(1207959552)) {
               if (!this.isAhead(hero)) {
                  this.faceTarget(hero);
               }

               this.setState(5);
               this.setAction(5);
            }
            break;
         default:
            break;
         }
      } else if (this.stateParams[1] == 1) {
         switch(this.state) {
         case 0:
            // Turret: after [8] idle ticks it turns round and fires, so its direction alternates
            // with every shot.
            if (this.stateFrames > this.stateParams[8]) {
               this.setFacing(this.getDirection() == -1 ? 1 : -1);
               this.setState(8);
               this.setAction(13);
            }
            break;
         case 6:
            if (this.health <= 0) {
               this.setState(7);
               this.setAction(12);
               this.clearFlags(1074790400);
               break;
            }

            if (this.hasFlag(1207959552)) {
               this.setState(0);
               this.setAction(4);
               this.clearFlags(1074790400);
            }
            break;
         case 7:
            if (this.hasFlag(1207959552)) {
               this.dropPickup(this);
               this.kill(false);
               this.setFlags(-2147483616);
            }
            break;
         case 8:
            this.setFlags(1140850688);
            if (this.hasFlag(1207959552)) {
               this.copyBounds(2, boxA);
               // The shot starts at the attack box centre and moves by its action velocities in
               // updateShot state 3.
               spawn(29, 15, (boxA[0] + boxA[2]) / 2 << 8, (boxA[1] + boxA[3]) / 2 << 8, this.getDirection() == -1).setState(3);
               this.setState(0);
               this.setAction(4);
               this.clearFlags(1140850688);
            }
            break;
         default:
            break;
         }
      } else if (this.stateParams[1] == 2) {
         short nearRange = this.stateParams[5];
         short farRange = this.stateParams[6];
         short frontRange = this.stateParams[7];
         short damage = this.stateParams[0];
         switch(this.state) {
         case 0:
            // Hero between near and far range: cast (state 1) holding the last frame, then place a
            // class 29 burst at the hero's position.
            if (this.isNearPlayer(nearRange, farRange)) {
               if (!this.isAhead(hero)) {
                  this.faceTarget(hero);
               }

               this.setState(1);
               this.setAction(16);
               this.setFlags(1140850688);
               break;
            }
            // Hero within near range: strike if it is in front within the front range, otherwise
            // walk toward it in state 3.
            if (this.inRangeOfPlayer(nearRange)) {
               if (!this.isAhead(hero)) {
                  this.faceTarget(hero);
               }

               if (this.playerInFront(frontRange)) {
                  this.setState(2);
                  this.setAction(7);
                  break;
               }
               this.setState(3);
               this.setAction(5);
            }
            break;
         case 1:
            if (this.hasFlag(1207959552)) {
               spawn(29, 17, hero.x, hero.y, false).setState(0);
               this.setState(0);
               this.setAction(4);
            }
            break;
         case 2:
            if (this.overlapsPlayer()) {
               hero.takeDamage(this, damage);
            }

            if (this.hasFlag(1207959552)) {
               this.setState(4);
               this.setAction(6);
            }
            break;
         case 3:
            if (this.inRangeOfPlayer(nearRange)) {
               if (this.playerInFront(frontRange)) {
                  this.setState(2);
                  this.setAction(7);
               }
            } else {
               this.setState(0);
               this.setAction(4);
            }

            this.advancePhysics();
            break;
         case 4:
            // This behaviour recovers for a fixed 8 ticks instead of [8].
            if (this.stateFrames >= 8) {
               this.setState(0);
               this.setAction(4);
            }

            if ((this.moveFlags & 4) == 0) {
               this.setState(5);
               this.setAction(5);
               this.snapToGround();
            }

            this.advancePhysics();
            break;
         case 6:
            if (this.health <= 0) {
               this.setAction(12);
               this.setState(7);
               this.clearFlags(1074790400);
               return;
            }

            if (this.hasFlag(1207959552)) {
               if ((this.moveFlags & 4) == 0) {
                  this.setState(9);
                  this.setAction(8);
               } else {
                  this.setState(3);
                  this.setAction(5);
               }

               this.clearFlags(1074790400);
            }

            this.advancePhysics();
            break;
         case 7:
            if (this.hasFlag(1207959552)) {
               this.dropPickup(this);
               this.kill(false);
               this.setFlags(-2147483616);
            }
            break;
         case 9:
            if ((this.moveFlags & 4) != 0) {
               this.setState(10);
               this.setAction(9);
            }

            this.advancePhysics();
            break;
         case 10:
            if (this.hasFlag(1207959552)) {
               if (!this.isAhead(hero)) {
                  this.faceTarget(hero);
               }

               this.setState(5);
               this.setAction(5);
            }
            break;
         default:
            break;
         }
      }

      ++this.stateFrames;
      moveMask = 62;
      this.resolveMovement(moveMask);
   }

   /**
    * Class 29 hazards. State 0 is a burst placed on the ground: it snaps down on its first tick
    * and at the end of its action switches to action 18 (state 1), which hurts the hero by 5 until
    * that action ends. State 3 is a straight shot that hurts by 5 and disappears on contact or 10
    * px outside World.viewRect.
    */
   public final void updateShot() {
      Hero hero = World.hero;
      if (this.state == 0) {
         if (this.stateFrames == 0) {
            this.snapToGround();
         }

         if (this.hasFlag(1207959552)) {
            this.setState(1);
            this.setAction(18);
         }
      } else if (this.state == 1) {
         if (this.overlapsPlayer()) {
            hero.takeDamage(this, 5);
         }

         if (this.hasFlag(1207959552)) {
            this.kill(false);
         }
      } else if (this.state == 3) {
         this.applyVelocity();
         if (this.overlapsPlayer()) {
            hero.takeDamage(this, 5);
            this.kill(false);
         }

         if (!this.inWorldBounds(10)) {
            this.kill(false);
         }
      }

      ++this.stateFrames;
   }

   /**
    * One-shot talk trigger using record slot 16 as a saved latch. On first touch of its rectangle
    * it stops and turns the hero, shows toast 14 and enables the actor indexed by slot 17, setting
    * bits 3 and 2 and saving its flags.
    */
   public final void updateSpeaker() {
      Hero hero = World.hero;
      // Checked before the trigger, so the speaker goes away on the update after it fires.
      if (this.getWorldValue(16400) == 1) {
         this.kill(false);
      }

      if (this.overlapsCollisionBox() && this.getWorldValue(16400) == 0) {
         this.setWorldValue((short)16400, 1);
         hero.snapToGround();
         hero.setState(0);
         GameCanvas.messageReady = true;
         hero.faceTarget(this);
         GameCanvas.showToast(14);
         short linkedIndex;
         Actor linked;
         if ((linkedIndex = this.getWorldValue(16401)) > 0 && (linked = this.getActorByIndex(linkedIndex)) != null) {
            linked.setFlags(-2147483640);
            linked.setFlags(-2147483644);
            linked.setWorldValue((short)2, linked.stateFlags & 805306623);
         }
      }

   }

   /**
    * Action 4 is a zone that, while the hero touches its record rectangle, asks the hero for a
    * state through Hero.requestedState and shows an indicator; stateParams[0] is the kind and
    * stateParams[1] the index of a related actor, which is also handed to the hero's
    * stateParams[0]. Other actions are collectibles that play a second action and show a toast
    * when it ends.
    */
   public final void updatePickup() {
      Actor hero = World.hero;
      if (this.actionId == 4 && this.overlapsCollisionBox()) {
         hero.stateParams[0] = this.stateParams[1];
         short kind;
         if ((kind = this.stateParams[0]) == 3) {
            if (hero.state == 0) {
               Hero.requestedState = 24;
               hero.attachEffect(9);
            }
         } else {
            Actor target = null;
            if (this.stateParams[1] > 0) {
               target = this.getActorByIndex(this.stateParams[1]);
            }

            // The hero must face the related actor and not be in state 4 or 6; targetId remembers
            // that the hero was served so leaving the zone can undo it.
            if (target != null && hero.isAhead(target) && hero.state != 4 && hero.state != 6) {
               this.targetId = hero.actorId;
               if (kind == 0) {
                  if (target.classId == 6 && target.actionId == 12 || target.classId == 22 && target.actionId == 12 || target.classId == 23 && target.actionId == 12) {
                     Hero.requestedState = 17;
                     hero.attachEffect(9);
                  }
               } else if (kind == 1) {
                  if (hero.state != 18) {
                     Hero.requestedState = 18;
                     hero.attachEffect(9);
                  }
               } else if (kind == 2) {
                  if (target.actionId == 4) {
                     Hero.requestedState = 18;
                     hero.attachEffect(9);
                  }
               } else if (kind == 4) {
                  Hero.requestedState = 18;
                  hero.attachEffect(9);
               } else if (kind == 5) {
                  Hero.requestedState = 18;
                  hero.attachEffect(9);
               }
            }
         }
      }

      // While the hero stays in the zone nothing else runs; on leaving, a class 5 indicator linked
      // to the hero is removed and the requested state goes back to 0.
      if (this.targetId == hero.actorId && this.actionId == 4) {
         if (!this.overlapsCollisionBox()) {
            this.targetId = -1;
            if (hero.linkedActor != null && hero.linkedActor.classId == 5) {
               hero.linkedActor.kill(false);
               hero.linkedActor = null;
            }

            hero.targetId = -1;
            Hero.requestedState = 0;
         }
         return;
      }

      if (this.actionId == 13 && this.overlapsActor(hero)) {
         this.setAction(14);
         short newHealth;
         // Heals 10 up to 50: 45 becomes 50 and 30 becomes 40.
         if (hero.health + 10 >= 50) {
            newHealth = 50;
         } else {
            hero.health = newHealth = (short)(hero.health + 10);
         }

         hero.health = newHealth;
      }

      if (this.actionId == 14 && this.hasFlag(1207959552)) {
         GameCanvas.showToast(27);
         this.kill(false);
      }

      if (this.actionId == 7 && this.overlapsActor(hero)) {
         this.setAction(8);
         // Collected items are counted in World.savedStats; actions 9 and 11 both count in entry
         // 3.
         World.savedStats[0]++;
      }

      if (this.actionId == 8 && this.hasFlag(1207959552)) {
         GameCanvas.showToast(26);
         this.kill(false);
      }

      if (this.actionId == 9 && this.overlapsActor(hero)) {
         this.setAction(10);
         World.savedStats[3]++;
      }

      if (this.actionId == 10 && this.hasFlag(1207959552)) {
         GameCanvas.showToast(24);
         this.kill(false);
      }

      if (this.actionId == 11 && this.overlapsActor(hero)) {
         this.setAction(12);
         World.savedStats[3]++;
      }

      if (this.actionId == 12 && this.hasFlag(1207959552)) {
         GameCanvas.showToast(25);
         this.kill(false);
      }

      if (this.actionId == 16 || this.actionId == 17) {
         this.updateEvent();
      }
   }

   public final void updateWind() {
      Actor hero;
      // Pushes the hero only in states 0 and 1; the speed is rebuilt from initialVelX each tick,
      // so a table speed of 512 inside a left-facing current gives 1536.
      if (((hero = World.hero).state == 0 || hero.state == 1) && this.overlapsBoxOf(hero)) {
         hero.velX = hero.initialVelX + this.driftSpeed;
      }

   }

   /**
    * Spearman; action 14 leaves it inert. The first update reads health slot 16, damage slot 14,
    * patrol range slot 17, attack range slot 18, behaviour slot 15 and recovery ticks slot 19.
    * Behaviour 0 stands still, handles only hits and death and skips resolveMovement; behaviour 1
    * patrols and strikes like updateEnemyAi.
    */
   public final void updateSpearman() {
      if (this.actionId == 14) {
         return;
      }

      if (this.hasFlag(1074266112)) {
         this.clearFlags(1074266112);
         this.health = this.getWorldValue(16400);
         this.stateParams[0] = this.getWorldValue(16398);
         this.stateParams[5] = this.getWorldValue(16401);
         this.stateParams[7] = this.getWorldValue(16402);
         this.stateParams[1] = this.getWorldValue(16399);
         this.stateParams[8] = this.getWorldValue(16403);
         if (this.stateParams[1] == 0) {
            this.setState(0);
         } else if (this.stateParams[1] == 1) {
            this.setState(1);
         }

         this.snapToGround();
         return;
      }

      this.claimNearest();
      if (this.hasFlag(1074790400)) {
         this.setState(3);
      }

      Hero hero = World.hero;
      if (this.stateParams[1] == 0) {
         switch(this.state) {
         case 3:
            if (this.health <= 0) {
               this.setAction(10);
               this.setState(4);
               this.clearFlags(1074790400);
               return;
            }

            if (this.hasFlag(1207959552)) {
               this.setAction(4);
               this.setState(0);
               this.clearFlags(1074790400);
            }
            break;
         case 4:
            if (this.hasFlag(1207959552)) {
               this.dropPickup(this);
               this.kill(false);
               this.setFlags(-2147483616);
            }
            break;
         default:
            break;
         }

         return;
      }

      if (this.stateParams[1] == 1) {
         switch(this.state) {
         case 1:
            if (this.isPastOrigin(this.stateParams[5])) {
               if (this.inRangeOfPlayer(this.stateParams[7])) {
                  if (!this.isAhead(hero)) {
                     this.faceTarget(hero);
                  }

                  this.setState(2);
                  this.setAction(6);
               }

               if ((this.moveFlags & 2) != 0) {
                  this.setAction(4);
                  this.mirror();
               }
            } else {
               this.mirror();
               this.setAction(4);
            }

            this.advancePhysics();
            break;
         case 2:
            if (this.overlapsPlayer()) {
               hero.takeDamage(this, this.stateParams[0]);
            }

            if (this.hasFlag(1207959552)) {
               this.setState(6);
               this.setAction(5);
            }
            break;
         case 3:
            if (this.health <= 0) {
               this.setAction(10);
               this.setState(4);
               this.clearFlags(1074790400);
               return;
            }

            if (this.hasFlag(1207959552)) {
               if ((this.moveFlags & 4) == 0) {
                  this.setState(7);
                  this.setAction(7);
               } else {
                  this.setState(1);
                  this.setAction(4);
               }

               this.clearFlags(1074790400);
            }

            this.advancePhysics();
            break;
         case 4:
            if (this.hasFlag(1207959552)) {
               this.dropPickup(this);
               this.kill(false);
               this.setFlags(-2147483616);
            }
            break;
         case 6:
            if (this.stateFrames > this.stateParams[8]) {
               this.setState(1);
               this.setAction(4);
            }

            if ((this.moveFlags & 4) == 0) {
               this.setState(1);
               this.setAction(4);
               this.snapToGround();
            }

            this.advancePhysics();
            break;
         case 7:
            if ((this.moveFlags & 4) != 0) {
               this.setState(8);
               this.setAction(8);
            }

            this.advancePhysics();
            break;
         case 8:
            if (this.hasFlag(1207959552)) {
               if (!this.isAhead(hero)) {
                  this.faceTarget(hero);
               }

               this.setState(1);
               this.setAction(4);
            }
            break;
         default:
            break;
         }

         ++this.stateFrames;
         moveMask = 62;
         this.resolveMovement(moveMask);
      }
   }

   // Fires a class 15 shot toward the hero's position.
   public final void launchProjectile() {
      Actor hero = World.hero;
      this.copyBounds(2, boxC);
      // Origin is the attack box centre in fixed point: (left + right) << 7 equals the pixel
      // midpoint shifted by 8.
      int originX = boxC[2] + boxC[0] << 7;
      int originY = boxC[1] + boxC[3] << 7;
      int dx = hero.x - originX;
      int dy = hero.y - originY;
      int distance = World.approxDistance(dx, dy);
      Actor shot = spawn(15, 5, originX, originY, this.hasFlag(-2147483647));
      shot.setState(2);
      // Unit vector scaled to 256, with speed 3072 (12 px per tick). If approxDistance returned
      // 12800 for dx 7680 and dy 10240 (30 and 40 px), unitX is 153 and velX 1836, about 7 px. The
      // horizontal sign follows the facing and the vertical sign follows dy.
      int unitX = (Math.abs(dx) << 8) / distance;
      int unitY = (Math.abs(dy) << 8) / distance;
      if (this.getDirection() == 1) {
         shot.velX = 3072 * unitX >> 8;
      } else {
         shot.velX = -3072 * unitX >> 8;
      }

      shot.velY = (dy < 0 ? -3072 : 3072) * unitY >> 8;
   }

   /**
    * Class 15 covers both the shooter and its shot. The shooter waits to see the hero within 80 px
    * ahead, plays a held wind-up, fires on its last frame, then plays action 4 in state 3 and
    * removes itself when that ends. The shot (state 2) hurts the hero by 2, flies with capped
    * gravity and tile collision, switches to action 2 on landing and is removed when that ends.
    */
   public final void updateShooter() {
      Hero hero = World.hero;
      switch(this.state) {
      case 0:
         if (this.canSeePlayer(false, 80) && this.isAhead(hero)) {
            this.setState(1);
            this.setFlags(1140850688);
            this.setAction(1);
            return;
         }
         break;
      case 1:
         if (this.hasFlag(1207959552)) {
            this.clearFlags(1140850688);
            this.launchProjectile();
            this.snapToGround();
            this.setState(3);
            this.setAction(4);
            if (this.isAhead(hero)) {
               this.mirror();
               return;
            }
         }
         break;
      case 2:
         if (this.overlapsPlayer()) {
            hero.takeDamage(this, 2);
         }

         if (this.actionId == 5) {
            if ((this.moveFlags & 4) != 0) {
               this.snapToGround();
               this.setAction(2);
            }
         } else if (this.actionId == 2 && this.hasFlag(1207959552)) {
            this.kill(false);
         }

         this.applyVelocity();
         moveMask = 196671;
         this.resolveMovement(moveMask);
         break;
      case 3:
         if (this.hasFlag(1207959552)) {
            this.kill(false);
         }

         this.advancePhysics();
         return;
      case 4:
         if (this.hasFlag(1207959552)) {
            this.snapToGround();
            this.setState(3);
            this.setAction(4);
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Launcher under the hero's feet. When pushAside has marked it held and the boxes overlap, the
    * hero is centred on it, turned by stateParams[1] and started on the launch action in hero
    * state 12; the launcher plays its odd action once (state 1) and then returns to the even one.
    */
   public final void updateSpringboard() {
      Hero hero = World.hero;
      switch(this.state) {
      case 0:
         this.pushAside();
         if (Hero.heldEntity != null && Hero.heldEntity == this) {
            hero.copyBounds(1, boxB);
            this.copyBounds(1, boxA);
            if (World.rectsOverlap(boxA, boxB)) {
               hero.x = this.x;
               hero.y = this.y - 5632;
               hero.y += 5632;
               hero.stateParams[2] = this.stateParams[2];
               hero.setFacing(this.stateParams[1]);
               if (this.stateParams[1] == 0 && this.hasFlag(-2147483647)) {
                  hero.setFacing(-1);
               }

               // The alternate action in stateParams[2] is used only when the hero arrives with
               // action 38 moving the way this launcher faces; otherwise action 40 is used and
               // stateParams[0] goes to the hero's stateParams[9].
               if (this.stateParams[2] > 0 && hero.actionId == 38 && (hero.velX > 0 && !this.hasFlag(-2147483647) || hero.velX < 0 && this.hasFlag(-2147483647))) {
                  hero.setFlags(1140850688);
                  hero.pendingAction = 37;
                  hero.setAction(hero.pendingAction);
               } else {
                  hero.setFlags(1140850688);
                  hero.pendingAction = 40;
                  hero.setAction(hero.pendingAction);
                  hero.stateParams[9] = this.stateParams[0];
               }

               this.setAction(this.actionId + 1);
               hero.setState(12);
               this.setState(1);
               Hero.heldEntity = null;
               return;
            }
         }
         break;
      case 1:
         if (this.hasFlag(1207959552) && (this.actionId & 1) == 1) {
            this.setAction(this.actionId - 1);
            this.setState(0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Ledge platform. A held hero jumping at it from the far side, falling, or in state 12, 6 or 18
    * is hung at its top edge centre with hero action 33; three ticks later the ledge plays its
    * grab action and returns to its rest action when that ends.
    */
   public final void updateLedge() {
      Hero hero = World.hero;
      int previous = this.state;
      ++this.stateFrames;
      switch(this.state) {
      case 0:
         if (this.actionId == 23 || this.actionId == 25) {
            this.pushAside();
         }

         if (Hero.heldEntity != null && Hero.heldEntity == this) {
            if (hero.state == 4 && (hero.hasFlag(-2147483647) && hero.x > this.x || !hero.hasFlag(-2147483647) && hero.x < this.x || hero.velY > 0) || hero.state == 12 || hero.state == 6 || hero.state == 18) {
               hero.setState(12);
               hero.pendingAction = 33;
               hero.setAction(hero.pendingAction);
               this.copyBounds(1, boxB);
               if (hero.hasFlag(-2147483647)) {
                  hero.x = boxB[2] + boxB[0] << 7;
               } else {
                  hero.x = boxB[2] + boxB[0] << 7;
               }

               hero.y = boxB[1] << 8;
               this.setState(1);
               Hero.heldEntity = null;
            }

            // Resting ledge with the hero pressed against it: the hero's x comes from measureGap
            // and its horizontal motion stops.
            if (this.velY == 0) {
               if (Hero.heldEntity != null) {
                  hero.x = hero.measureGap(Hero.heldEntity);
                  Hero.heldEntity = null;
               }

               hero.accX = 0;
               hero.velX = 0;
            }
         }
         break;
      case 1:
         if (this.stateFrames == 3) {
            if (this.actionId == 23) {
               this.setAction(24);
               break;
            }
            if (this.actionId == 25) {
               this.setAction(26);
            }
            break;
         }
         if (this.stateFrames > 3 && this.hasFlag(1207959552)) {
            this.setState(0);
            if (this.actionId != 24 && this.actionId != 26) {
               break;
            }
            this.setAction(this.actionId - 1);
         }
         break;
      default:
         break;
      }

      // stateFrames restarts whenever this call changed the state.
      if (previous != this.state) {
         this.stateFrames = 0;
      }
   }

   // Dispatches on the platform subtype stored in the world data.
   public final void updatePlatform() {
      short subtype = -1;
      if (this.classId == 6) {
         subtype = this.getWorldValue(16399);
      } else if (this.classId == 22) {
         subtype = this.getWorldValue(16399);
      } else if (this.classId == 23) {
         subtype = this.getWorldValue(16399);
      }

      switch(subtype) {
      case 0:
         this.updateBreakable();
         return;
      case 1:
         this.updateCollapsing();
         return;
      case 2:
         this.updateLandingPad();
         return;
      case 3:
         this.updateHazard();
         return;
      case 4:
         this.updateMovingPlatform();
         return;
      case 5:
         this.updateLedge();
         return;
      case 6:
         this.updatePushBlock();
         break;
      default:
         break;
      }
   }

   /**
    * Collapsing platform: while action 5 plays the hero can stand on it; action 6 moves on to
    * action 8 when it ends.
    */
   public final void updateCollapsing() {
      if (this.actionId == 5) {
         Hero hero = World.hero;
         this.pushAside();
         if (this.velY == 0 && Hero.heldEntity == this && Hero.heldEntity != null) {
            hero.x = hero.measureGap(Hero.heldEntity);
            Hero.heldEntity = null;
            hero.accX = 0;
            hero.velX = 0;
         }
         return;
      }

      if (this.actionId == 6 && this.hasFlag(1207959552)) {
         this.setAction(8);
      }
   }

   /**
    * Spike hazard for actions 9 to 11. A hero in state 24 with action 52 is handled directly with
    * an 8-tick Hero.hitCooldown: 10 health lost, action 53, and death action 15 with state 8 at
    * zero or below. A hero in any other state takes 10 through takeDamage.
    */
   public final void updateHazard() {
      Hero hero = World.hero;
      if (this.actionId == 9 || this.actionId == 10 || this.actionId == 11) {
         if (hero.state == 24 && hero.actionId == 52) {
            if (Hero.hitCooldown > 0) {
               return;
            }

            if (this.overlapsPlayer()) {
               Hero.hitCooldown = 8;
               hero.pendingAction = 53;
               hero.setAction(hero.pendingAction);
               hero.health -= 10;
               if (hero.health <= 0) {
                  hero.pendingAction = 15;
                  hero.setAction(hero.pendingAction);
                  hero.setState(8);
               }
            }
            return;
         }

         if (hero.state != 24 && this.overlapsPlayer()) {
            hero.takeDamage(this, 10);
         }
      }
   }

   /**
    * Breakable platform: stands and blocks like a ledge, and action 4 removes it when its
    * animation ends.
    */
   public final void updateBreakable() {
      Hero hero = World.hero;
      this.pushAside();
      this.claimNearest();
      if (this.actionId == 4) {
         if (this.hasFlag(1207959552)) {
            this.kill(false);
            return;
         }
      } else if (this.velY == 0 && Hero.heldEntity == this && Hero.heldEntity != null) {
         hero.x = hero.measureGap(Hero.heldEntity);
         Hero.heldEntity = null;
         hero.accX = 0;
         hero.velX = 0;
      }
   }

   /**
    * Landing pad: action 13 keeps its body solid in the collision map each tick and stops a
    * falling hero, grounding it in state 0; the pad then moves to state 1 and stops handling the
    * hero.
    */
   public final void updateLandingPad() {
      Hero hero = World.hero;
      switch(this.state) {
      case 0:
         if (this.actionId == 13) {
            this.copyBounds(1, boxA);
            TileMap.setCollision(boxA, 0, true);
         }

         this.pushAside();
         if (Hero.heldEntity != null && Hero.heldEntity == this && hero.velY > 0 && this.actionId == 13) {
            hero.accY = 0;
            hero.velY = 0;
            hero.setState(0);
            hero.snapToGround();
            Hero.heldEntity = null;
            this.setState(1);
         }
         break;
      default:
         break;
      }
   }

   // Keeps the shadow actor under the hero.
   public final void updateShadow() {
      Actor hero = World.hero;
      shadow.x = hero.x;
      shadow.y = hero.y;
      // Zero health on the shadow selects action 3; otherwise this actor's action picks action 1
      // for the listed values and 0 for the rest.
      if (shadow.health == 0) {
         shadow.setAction(3);
         return;
      }

      switch(this.actionId) {
      case 3:
      case 4:
      case 5:
      case 11:
      case 20:
      case 21:
      case 23:
      case 24:
      case 25:
         shadow.setAction(1);
         break;
      default:
         shadow.setAction(0);
         break;
      }

      // In hero states 0, 7 and 19 the shadow stays at the hero's feet; in others it drops to the
      // floor below.
      if (hero.state != 0 && hero.state != 7 && hero.state != 19) {
         shadow.snapToFloor();
      }
   }

   /**
    * Moves down a whole tile at a time until a solid tile, then snaps to the top of that tile row;
    * slope tiles add a third of a tile height. Below the last map row the shadow gets action 3
    * instead.
    */
   public final void snapToFloor() {
      int tile;
      for (tile = TileMap.tileAtPixel(this.x, this.y); !isSolid(tile); tile = TileMap.tileAtPixel(this.x, this.y)) {
         this.y += TileMap.tileHeight << 8;
      }

      if (this.y >> 8 >= TileMap.mapRows * TileMap.tileHeight) {
         shadow.setAction(3);
         return;
      }

      this.y = (this.y >> 8) / TileMap.tileHeight * TileMap.tileHeight << 8;
      if (tile >= 8 && tile <= 13) {
         this.y += (TileMap.tileHeight << 8) / 3;
      }
   }

   /**
    * Lever: in state 3, touching the hero spawns a sliding class 24 block at the record
    * rectangle's top-left, with speed slot 14 in pixels signed by the lever's facing; moving to
    * state 4 makes it fire once.
    */
   public final void updateLever() {
      switch(this.state) {
      case 3:
         if (this.overlapsActor(World.hero)) {
            boolean faceLeft = this.hasFlag(-2147483647);
            World.readRecordRect(this.actorId, boxB);
            Actor block = spawn(24, 6, boxB[0] << 8, boxB[1] << 8, faceLeft);
            block.setState(1);
            block.snapToGround();
            block.setDrawPriority(20);
            block.stateParams[9] = this.getWorldValue(16398);
            if (!faceLeft) {
               block.velX = block.stateParams[9];
            } else {
               block.velX = -block.stateParams[9];
            }

            block.velX <<= 8;
            this.setState(4);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Block (class 24). Mode 1 in slot 14 is a hazard that hurts by slot 16 and is destroyed, along
    * with the actor indexed by slot 17, when the hero is in state 2 with action 32. Other modes
    * are pushable: 0 idle, 3 pushed, 1 sliding on its own, 2 falling, 4 a resting platform;
    * resolveMovement runs in states 1 to 3.
    */
   public final void updateBlock() {
      Hero hero = World.hero;
      short damage = this.getWorldValue(16400);
      if (this.getWorldValue(16398) == 1) {
         this.pushAside();
         this.claimNearest();
         if (this.overlapsPlayer()) {
            hero.takeDamage(this, damage);
         }

         if (hero.state == 2 && hero.actionId == 32) {
            this.pendingAction = 1;
            this.setAction(this.pendingAction);
         }

         if (this.actionId == 1) {
            if (this.hasFlag(1207959552)) {
               this.kill(false);
               short linkedIndex;
               if ((linkedIndex = this.getWorldValue(16401)) >= 0) {
                  this.getActorByIndex(linkedIndex).kill(false);
               }
               return;
            }
         } else if (Hero.heldEntity == this && Hero.heldEntity != null) {
            hero.x = hero.measureGap(Hero.heldEntity);
            Hero.heldEntity = null;
            hero.accX = 0;
            hero.velX = 0;
            return;
         }
      } else {
         switch(this.state) {
         case 0:
            this.pushAside();
            if (Hero.heldEntity != this) {
               return;
            }

            if (Hero.heldEntity != null && Hero.heldEntity == this) {
               if (this.tryStartPush(hero)) {
                  // tryStartPush already put the block in state 1; this routine overrides it with
                  // state 3 for a hero-driven push.
                  this.setState(3);
               } else if (hero.velY > 0) {
                  this.tryLandOn(hero);
               } else if (hero.state == 4 && hero.y + (hero.bounds[1] << 8) - (TileMap.tileHeight << 8) < this.y + (this.bounds[1] << 8)) {
                  this.tryCarry(hero);
               }

               if (!this.overlapsBoxOf(hero)) {
                  Hero.heldEntity = null;
               }

               // A falling hero that is not standing or hanging is set 2 px clear of the block's
               // side and stopped horizontally.
               if (hero.velY > 0 && hero.state != 2 && hero.state != 19 && hero.state != 21) {
                  hero.x = hero.measureGap(this) + (hero.x > this.x ? 512 : -512);
                  hero.accX = 0;
                  hero.velX = 0;
               }
            }
            break;
         case 1: {
            if ((this.moveFlags & 2) != 0) {
               this.setState(0);
               this.setAction(4);
            }

            if ((this.moveFlags & 4) == 0) {
               // Off the ground: align x so the body edge meets the tile column boundary it is
               // moving into, so the block drops straight into the gap, then fall in state 2.
               this.x = (this.x + this.velX >> 8) / TileMap.tileWidth * TileMap.tileWidth + (this.velX >= 0 ? 0 : 1) * TileMap.tileWidth - this.bounds[this.hasFlag(-2147483647) ? 2 : 0] << 8;
               this.setState(2);
               this.setAction(5);
            }

            // A sliding block kills the hero by dealing its full health, except in mode 2, and
            // also destroys any nearby class 28 or class 31 actor its attack box touches.
            if (this.getWorldValue(16398) != 2 && this.overlapsPlayer()) {
               hero.takeDamage(this, hero.health);
            }

            Actor enemy;
            if ((enemy = this.findNearest(28, 0, 240, 0, 0)) != null) {
               this.copyBounds(2, boxA);
               enemy.copyBounds(1, boxB);
               if (World.rectsOverlap(boxA, boxB)) {
                  enemy.takeDamage(this, enemy.health);
               }
            }

            Actor other;
            if ((other = this.findNearest(31, 0, 240, 0, 0)) != null) {
               this.copyBounds(2, boxA);
               other.copyBounds(1, boxB);
               if (World.rectsOverlap(boxA, boxB)) {
                  other.takeDamage(this, other.health);
               }
            }

            this.applyVelocity();
            break;
         }
         case 2:
            if ((this.moveFlags & 4) != 0) {
               this.snapToGround();
               // On landing, mode 2 stops and other modes keep sliding at stateParams[9] pixels
               // per tick in the facing direction.
               if (this.getWorldValue(16398) == 2) {
                  this.setState(0);
                  this.setAction(4);
               } else {
                  this.setState(1);
                  this.setAction(6);
               }

               if (this.getDirection() == -1) {
                  this.velX = -this.stateParams[9] << 8;
               } else {
                  this.velX = this.stateParams[9] << 8;
               }
            }

            this.applyVelocity();
            break;
         case 3:
            // While the hero pushes (state 20) the block takes on the hero's velocity.
            if (Hero.heldEntity == this && World.hero.state == 20) {
               this.velX = World.hero.velX;
            }

            if ((this.moveFlags & 4) == 0) {
               this.x = (this.x + this.velX >> 8) / TileMap.tileWidth * TileMap.tileWidth + (this.velX >= 0 ? 0 : 1) * TileMap.tileWidth - this.bounds[this.hasFlag(-2147483647) ? 2 : 0] << 8;
               this.setState(2);
               this.setAction(5);
               this.landOnTile(true, false);
               if (World.hero.state == 20) {
                  Hero.heldEntity = null;
                  World.hero.setState(0);
               }
            } else if (Hero.heldEntity != this || Hero.heldEntity == null) {
               this.setState(0);
               this.setAction(4);
            }

            if (Hero.heldEntity == this && !this.overlapsBoxOf(World.hero)) {
               Hero.heldEntity = null;
               if (World.hero.state == 20) {
                  World.hero.setState(0);
                  this.setAction(4);
                  this.accX = 0;
                  this.velX = 0;
               }

               if (World.hero.state == 17) {
                  World.hero.setState(6);
                  this.accX = 0;
                  this.velX = 0;
               }
            }

            // A full tile one tile above y, just past the leading edge, stops the block and a
            // pushing hero.
            if (this.velX > 0 && 1 == TileMap.tileAtPixel(this.x + this.velX + (this.bounds[2] << 8), this.y + this.velY - (TileMap.tileHeight << 8)) || this.velX < 0 && 1 == TileMap.tileAtPixel(this.x + this.velX + (this.bounds[0] << 8), this.y + this.velY - (TileMap.tileHeight << 8))) {
               if (Hero.heldEntity == this && World.hero.state == 20 && World.hero.velX != 0) {
                  World.hero.velX = 0;
                  World.hero.velY = 0;
               }

               this.velX = 0;
               this.velY = 0;
               this.accX = 0;
               this.velX = 0;
            }

            this.applyVelocity();
            break;
         case 4:
            this.pushAside();
            if (Hero.heldEntity != this) {
               return;
            }

            if (Hero.heldEntity != null && Hero.heldEntity == this) {
               if (hero.velY > 0) {
                  this.tryLandOn(hero);
                  break;
               }
               if (hero.state == 4 && hero.y + (hero.bounds[1] << 8) - (TileMap.tileHeight << 8) < this.y + (this.bounds[1] << 8)) {
                  this.tryCarry(hero);
               }
            }
            break;
         default:
            break;
         }

         if (this.state == 1 || this.state == 3 || this.state == 2) {
            moveMask = 196671;
            this.resolveMovement(moveMask);
         }
      }
   }

   /**
    * Pushable platform (subtype 6): same protocol as the block, with stateParams[0] as its rest
    * action and +2 for falling; state 1 is pushed, state 2 falling, and landing stores the new
    * position in the record.
    */
   public final void updatePushBlock() {
      Hero hero = World.hero;
      switch(this.state) {
      case 0:
         this.pushAside();
         if (Hero.heldEntity != this && this.velX == 0 && this.velY == 0) {
            return;
         }

         if (Hero.heldEntity != null && Hero.heldEntity == this) {
            if (this.tryStartPush(hero)) {
               this.setState(1);
            } else if (hero.velY > 0) {
               this.tryLandOn(hero);
            } else if (hero.state == 4) {
               this.tryCarry(hero);
            }

            if (!this.overlapsBoxOf(hero)) {
               Hero.heldEntity = null;
            }

            if (hero.velY > 0 && hero.state != 2 && hero.state != 19 && hero.state != 21) {
               hero.x = hero.measureGap(this) + (hero.x > this.x ? 512 : -512);
               hero.accX = 0;
               hero.velX = 0;
            }
         }
         break;
      case 1:
         if (Hero.heldEntity == this && World.hero.state == 20) {
            this.velX = World.hero.velX;
         }

         if ((this.moveFlags & 4) == 0) {
            this.setState(2);
            this.x = (this.x + this.velX >> 8) / TileMap.tileWidth * TileMap.tileWidth + (this.velX >= 0 ? 0 : 1) * TileMap.tileWidth - this.bounds[this.hasFlag(-2147483647) ? 2 : 0] << 8;
            this.setAction(this.stateParams[0] + 2);
            this.landOnTile(true, false);
            if (World.hero.state == 20) {
               Hero.heldEntity = null;
               World.hero.setState(0);
            }
         } else if (Hero.heldEntity != this || Hero.heldEntity == null) {
            this.setState(0);
            this.setAction(0);
         }

         if (Hero.heldEntity == this && !this.overlapsBoxOf(World.hero)) {
            Hero.heldEntity = null;
            if (World.hero.state == 20) {
               World.hero.setState(0);
               this.setAction(this.stateParams[0]);
               this.accX = 0;
               this.velX = 0;
            }

            if (World.hero.state == 17) {
               World.hero.setState(6);
               this.accX = 0;
               this.velX = 0;
            }
         }

         if (this.velX > 0 && 1 == TileMap.tileAtPixel(this.x + this.velX + (this.bounds[2] << 8), this.y + this.velY - (TileMap.tileHeight << 8)) || this.velX < 0 && 1 == TileMap.tileAtPixel(this.x + this.velX + (this.bounds[0] << 8), this.y + this.velY - (TileMap.tileHeight << 8))) {
            if (Hero.heldEntity == this && World.hero.state == 20 && World.hero.velX != 0) {
               World.hero.velX = 0;
               World.hero.velY = 0;
            }

            this.velX = 0;
            this.velY = 0;
            if (this.classId == 6 && this.actionId == 1) {
               this.setAction(0);
               this.accX = 0;
               this.velX = 0;
            }
         }

         this.applyVelocity();
         break;
      case 2:
         if ((this.moveFlags & 4) != 0) {
            this.setState(0);
            this.setAction(this.stateParams[0]);
            this.savePosition(this.x, this.y);
         } else if (World.hero.state == 19 && Hero.heldEntity == this) {
            // A hero standing on a falling push block is carried down with it.
            World.hero.y = this.y + (this.bounds[1] << 8) + this.velY;
         }

         this.applyVelocity();
         break;
      default:
         break;
      }

      if (this.state != 3) {
         moveMask = 196671;
         this.resolveMovement(moveMask);
      }

      // A standing hero that has slid off drops into state 6 and the block stops.
      if (Hero.heldEntity == this && World.hero.state == 19 && !this.overlapsBoxOf(World.hero)) {
         World.hero.setState(6);
         Hero.heldEntity = null;
         this.setState(0);
         this.setAction(0);
         this.accX = 0;
         this.velX = 0;
      }
   }

   /**
    * Class 5 indicator. Linked to an owner, it floats 60 px above it and removes itself, unlinking
    * the owner, on key 4 (action 7) or key 8 (action 8) or when the hero leaves state 19; on key
    * 16384 or after 20 ticks for action 9; or on key 97 for action 6. Unlinked indicators wait for
    * their key, and actions 7, 14, 8 and 15 are removed permanently.
    */
   public final void updateIndicator() {
      if (this.linkedActor != null) {
         Actor owner = this.linkedActor;
         this.x = owner.x;
         this.y = owner.y - 15360;
         if (this.actionId == 7) {
            if (KeyInput.isPressed(4) || World.hero.state != 19) {
               owner.linkedActor = null;
               this.kill(false);
            }
         } else if (this.actionId == 8) {
            if (KeyInput.isPressed(8) || World.hero.state != 19) {
               owner.linkedActor = null;
               this.kill(false);
            }
         } else if (this.actionId == 9 && (KeyInput.isPressed(16384) || World.hero.targetId == -1 && this.linkedActor == World.hero || this.ticks > 20)) {
            owner.linkedActor = null;
            this.kill(false);
         }

         if (this.actionId == 6 && KeyInput.isPressed(97)) {
            owner.linkedActor = null;
            this.kill(false);
         }
         return;
      }

      switch(this.actionId) {
      case 6:
         if (KeyInput.isPressed(1)) {
            this.kill(false);
            return;
         }
         break;
      case 7:
      case 14:
         if (KeyInput.isPressed(4)) {
            this.kill(true);
            return;
         }
         break;
      case 8:
      case 15:
         if (KeyInput.isPressed(8)) {
            this.kill(true);
            return;
         }
         break;
      case 9:
         if (KeyInput.isPressed(16384)) {
            this.kill(false);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Door: when action 5 ends, it and the actor indexed by stateParams[0] (slot 17 from reset)
    * both switch to action 6.
    */
   public final void updateDoor() {
      Actor linked = null;
      if (this.stateParams[0] >= 0) {
         linked = this.getActorByIndex(this.stateParams[0]);
      }

      if (this.actionId == 5 && this.hasFlag(1207959552)) {
         this.setAction(6);
         linked.setAction(6);
      }
   }

   /**
    * Plank ride. State 0 places the linked actor (stateParams[0], slot 14) on the attack box
    * corner. In state 1 a hero dropping on it is locked to its top in hero state 22 with action
    * 42; each finished plank action moves the sequence on with hero actions 43 and 44, action 2
    * runs 12 ticks, and the end of action 4 restores action 0 and releases the hero in state 12
    * with action 45.
    */
   public final void updatePlank() {
      Actor hero = World.hero;
      switch(this.state) {
      case 0:
         if (this.actionId == 0) {
            Actor linked = this.getActorByIndex(this.stateParams[0]);
            this.copyBounds(2, boxA);
            linked.x = (this.getDirection() == -1 ? boxA[2] : boxA[0]) << 8;
            linked.y = (this.getDirection() == -1 ? boxA[3] : boxA[1]) << 8;
            this.waiting = false;
         }

         this.setState(1);
         return;
      case 1:
         if (this.waiting) {
            if (this.hasFlag(1207959552) && this.actionId == 4) {
               this.waiting = false;
               this.setFlags(1140850688);
               this.setAction(0);
               World.hero.setState(12);
               World.hero.pendingAction = 45;
               World.hero.setAction(World.hero.pendingAction);
            }
         } else if (this.overlapsBoxOf(World.hero) && hero.y < this.y + this.bounds[1]) {
            hero.y = this.y + (this.bounds[1] + 2 << 8);
            this.setFlags(1140850688);
            this.setAction(0);
            World.hero.setState(22);
            World.hero.pendingAction = 42;
            World.hero.setAction(World.hero.pendingAction);
            this.waiting = true;
         }

         if (this.waiting) {
            if (this.hasFlag(1207959552) && this.actionId != 2 || this.actionId == 2 && this.ticks > 11) {
               this.setFlags(1140850688);
               this.setAction(this.actionId + 1);
               if (this.actionId == 2) {
                  World.hero.pendingAction = 43;
                  World.hero.setAction(World.hero.pendingAction);
               } else if (this.actionId == 3) {
                  World.hero.pendingAction = 44;
                  World.hero.setAction(World.hero.pendingAction);
               }
            }

            World.hero.y = this.y + (this.bounds[1] + 2 << 8);
            World.hero.velX = 0;
            World.hero.velY = 0;
            if (World.hero.actionId == 43 && World.hero.hasFlag(1207959552)) {
               World.hero.pendingAction = 0;
               World.hero.setAction(World.hero.pendingAction);
            }

            Actor linked = this.getActorByIndex(this.stateParams[0]);
            this.copyBounds(2, boxA);
            if (this.actionId == 2 && this.ticks > 2) {
               // During action 2 the linked actor moves by (ticks - 7) * 10 px per tick: up 40 px
               // at tick 3, not at all at tick 7, down 40 px at tick 11.
               linked.y += (this.ticks - 7) * 10 << 8;
               return;
            }

            linked.y = (this.getDirection() == -1 ? boxA[3] : boxA[1]) << 8;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Moving platform between the limits set in reset. State 2 rests at an end: a hero standing on
    * it (state 19) starts one ride away from that end and clears canGrab, and with no hero a
    * platform away from its start heads back. State 3 moves, carries the hero 1 px into its top
    * and stops at whichever limit it passes.
    */
   public final void updateMovingPlatform() {
      int maxY = this.stateParams[3] << 8;
      int minY = this.stateParams[4] << 8;
      int maxX = this.stateParams[5] << 8;
      int minX = this.stateParams[6] << 8;
      Hero hero = World.hero;
      switch(this.state) {
      case 2:
         this.pushAside();
         if (Hero.heldEntity != null && Hero.heldEntity == this) {
            if (hero.velY > 0) {
               this.tryLandOn(hero);
            }

            if (hero.state == 19) {
               if (this.canGrab) {
                  this.setState(3);
                  this.canGrab = false;
                  if (this.stateParams[0] <= 1) {
                     if (this.y == maxY) {
                        this.velY = -this.stateParams[1];
                     } else if (this.y == minY) {
                        this.velY = this.stateParams[1];
                     }
                  } else if (this.stateParams[0] > 1) {
                     if (this.x == minX) {
                        this.velX = this.stateParams[1];
                     } else if (this.x == maxX) {
                        this.velX = -this.stateParams[1];
                     }
                  }
               }

               // isHoldingInRange false means the hero is no longer on the platform, and it falls
               // in state 6.
               if (Hero.heldEntity == this && !World.hero.isHoldingInRange()) {
                  World.hero.setState(6);
                  Hero.heldEntity = null;
                  return;
               }
            }
            break;
         }

         this.canGrab = true;
         if (this.startY != this.y) {
            this.setState(3);
            this.canGrab = false;
            if (this.y == maxY) {
               this.velY = -this.stateParams[1];
               return;
            }
            if (this.y == minY) {
               this.velY = this.stateParams[1];
               return;
            }
            break;
         }

         if (this.startX != this.x) {
            this.setState(3);
            this.canGrab = false;
            if (this.x == minX) {
               this.velX = this.stateParams[1];
               return;
            }
            if (this.x == maxX) {
               this.velX = -this.stateParams[1];
               return;
            }
         }
         break;
      case 3:
         this.pushAside();
         this.advancePhysics();
         if (this.velY > 0 && this.y > maxY) {
            this.y = maxY;
            this.velY = 0;
            this.setState(2);
         } else if (this.velY < 0 && this.y < minY) {
            this.y = minY;
            this.velY = 0;
            this.setState(2);
         }

         if (this.velX > 0 && this.x > maxX) {
            this.x = maxX;
            this.velX = 0;
            this.setState(2);
         } else if (this.velX < 0 && this.x < minX) {
            this.x = minX;
            this.velX = 0;
            this.setState(2);
         }

         if (Hero.heldEntity == this) {
            World.hero.y = this.y + (this.bounds[1] + 1 << 8);
            if (hero.velY > 0) {
               this.tryLandOn(hero);
            }
         }

         if (Hero.heldEntity == this && !World.hero.isHoldingInRange() && World.hero.health > 0 && !this.airborne) {
            World.hero.setState(6);
            Hero.heldEntity = null;
            this.canGrab = true;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Falling block: waits for the hero in its record rectangle, falls with action 25 hurting by 5,
    * lands into action 26 and then acts as a ledge the hero can hang from (states 2 and 3).
    */
   public final void updateFallingBlock() {
      Hero hero = World.hero;
      switch(this.state) {
      case 0:
         if (this.overlapsCollisionBox()) {
            this.setState(1);
            this.setAction(25);
         }
         break;
      case 1:
         if (this.overlapsPlayer()) {
            hero.takeDamage(this, 5);
         }

         if ((this.moveFlags & 4) != 0) {
            this.snapToGround();
            this.setState(2);
            this.setAction(26);
         }

         this.advancePhysics();
         break;
      case 2:
         this.pushAside();
         if (Hero.heldEntity != null && Hero.heldEntity == this) {
            if (hero.state == 4 && (hero.hasFlag(-2147483647) && hero.x > this.x || !hero.hasFlag(-2147483647) && hero.x < this.x || hero.velY > 0) || hero.state == 12 || hero.state == 6 || hero.state == 18) {
               hero.setState(12);
               hero.pendingAction = 33;
               hero.setAction(hero.pendingAction);
               this.copyBounds(1, boxB);
               if (hero.hasFlag(-2147483647)) {
                  hero.x = boxB[2] + boxB[0] << 7;
               } else {
                  hero.x = boxB[2] + boxB[0] << 7;
               }

               hero.y = boxB[1] << 8;
               this.setState(3);
               this.setAction(26);
               Hero.heldEntity = null;
            }

            if (this.velY == 0) {
               if (Hero.heldEntity != null) {
                  hero.x = hero.measureGap(Hero.heldEntity);
                  Hero.heldEntity = null;
               }

               hero.accX = 0;
               hero.velX = 0;
            }
         }
         break;
      case 3:
         if (this.hasFlag(1207959552)) {
            this.setState(2);
            this.setAction(26);
         }
         break;
      default:
         break;
      }

      if (this.state == 1) {
         moveMask = 196671;
         this.resolveMovement(moveMask);
      }
   }

   /**
    * Class 7 serves as spawner (state 0) and rolling body. A roller in state 1 switches to its
    * breaking action 3 on a wall or when it hits the hero for 5, falls in state 2 when it loses
    * the ground, and destroys class 11 actors its attack box touches. Action changes gather in
    * pendingAction and are applied once after the switch.
    */
   public final void updateRoller() {
      Hero hero = World.hero;
      short spawnInterval = this.stateParams[2];
      this.pendingAction = this.actionId;
      this.claimNearest();
      ++this.stateFrames;
      switch(this.state) {
      case 1: {
         if ((this.moveFlags & 2) != 0) {
            this.setState(3);
            this.pendingAction = 3;
         }

         if ((this.moveFlags & 4) == 0) {
            this.setState(2);
         }

         if (this.overlapsPlayer()) {
            hero.takeDamage(this, 5);
            this.setState(3);
            this.pendingAction = 3;
         }

         Actor target;
         if ((target = this.findNearest(11, 0, 240, 0, 0)) != null) {
            this.copyBounds(2, boxA);
            target.copyBounds(1, boxB);
            if (World.rectsOverlap(boxA, boxB)) {
               target.takeDamage(this, target.health);
            }
         }

         this.applyVelocity();
         break;
      }
      case 2:
         if ((this.moveFlags & 4) != 0) {
            this.setState(1);
            // Landing from a fall resumes at 8 px per tick toward positive x.
            this.velX = 2048;
         }

         this.applyVelocity();
         break;
      case 3:
         if (this.hasFlag(1207959552)) {
            this.kill(false);
         }
         break;
      default:
         break;
      }

      if (this.pendingAction != this.actionId) {
         this.setAction(this.pendingAction);
      }

      // Spawner timing: the first roller comes on stateFrames 1, then stateFrames is set to 2 and
      // the next one comes when it reaches a multiple of the interval, so an interval of 30 gives
      // 28 ticks between rollers. Roller speed is slot 14 in pixels, signed by facing.
      if (spawnInterval != 0 && (this.stateFrames == 1 || this.stateFrames % spawnInterval == 0) && this.state == 0) {
         boolean faceLeft = this.hasFlag(-2147483647);
         Actor roller = spawn(7, 0, this.x, this.y, faceLeft);
         roller.setState(1);
         roller.snapToGround();
         roller.stateParams[0] = this.getWorldValue(16398);
         if (!faceLeft) {
            roller.velX = roller.stateParams[0];
         } else {
            roller.velX = -roller.stateParams[0];
         }

         roller.velX <<= 8;
         this.stateFrames = 2;
      }

      if (this.state != 0 && this.state != 3) {
         moveMask = 196671;
         this.resolveMovement(moveMask);
      }
   }

   /**
    * Boss class 34, also run by its own shots (action 6), which skip initialisation. The first
    * update reads health slot 14, shot damage slot 15 into [4] and hittable time slot 16 into [5].
    * Cycle: idle (0), charge up (1), teleport to a spawnOffsets point and fire (2, 3) for up to
    * three shots, then return to the start and stay hittable (4) for [5] ticks; [0] counts shots
    * and [3] marks that the cycle has begun.
    */
   public void updateBoss() {
      if (this.hasFlag(1074266112)) {
         if (this.actionId != 6) {
            this.setState(0);
            this.stateParams[4] = this.getWorldValue(16399);
            this.stateParams[5] = this.getWorldValue(16400);
            this.stateParams[9] = 0;
            this.health = this.getWorldValue(16398);
         }

         this.clearFlags(1074266112);
         return;
      }

      Hero hero = World.hero;
      ++this.stateFrames;
      this.claimNearest();
      this.pendingAction = this.actionId;
      if (this.state != 9) {
         this.faceTarget(hero);
      }

      switch(this.state) {
      case 0:
         if (this.canSeePlayer(false, 90) && this.stateParams[3] == 0) {
            this.pendingAction = 2;
            this.setState(1);
         }

         if (this.stateParams[3] == 1 && this.stateFrames > 5) {
            this.pendingAction = 2;
            this.setState(1);
         }
         break;
      case 1:
         if (this.hasFlag(1207959552)) {
            if (this.stateParams[0] < 3) {
               this.pendingAction = 3;
               this.setState(2);
               // A random spawnOffsets entry; entry 3 puts the boss 50 px left of and 65 px above
               // its start.
               int pick = World.randomRange(0, 9);
               this.x = this.startX - (this.spawnOffsets[pick][0] << 8);
               this.y = this.startY - (this.spawnOffsets[pick][1] << 8);
               break;
            }

            this.pendingAction = 4;
            this.setState(4);
            this.x = this.startX;
            this.y = this.startY;
         }
         break;
      case 2:
         this.setFlags(1140850688);
         if (this.stateFrames > 6) {
            this.pendingAction = 5;
            this.setState(3);
            this.stateParams[0]++;
            this.clearFlags(1140850688);
         }
         break;
      case 3:
         this.setFlags(1140850688);
         if (this.hasFlag(1207959552)) {
            this.copyBounds(2, boxA);
            int originX = (boxA[0] + boxA[2]) / 2 << 8;
            int originY = (boxA[1] + boxA[3]) / 2 << 8;
            World.hero.copyBounds(1, boxB);
            int dx = ((boxB[0] + boxB[2]) / 2 << 8) - originX;
            int dy = ((boxB[1] + boxB[3]) / 2 << 8) - originY;
            int distance = World.approxDistance(dx, dy);
            // Shots travel at 16 px per tick (4096) along the unit vector toward the hero's body
            // centre; the velocity is kept in stateParams[1] and [2] as shorts and applied
            // directly in state 7.
            projectile = spawn(34, 6, originX, originY, this.getDirection() == 1);
            int unitX = (Math.abs(dx) << 8) / distance;
            int unitY = (Math.abs(dy) << 8) / distance;
            if (this.getDirection() == 1) {
               projectile.velX = 4096 * unitX >> 8;
            } else {
               projectile.velX = -4096 * unitX >> 8;
            }

            projectile.velY = 4096 * unitY >> 8;
            projectile.stateParams[1] = (short)projectile.velX;
            projectile.stateParams[2] = (short)projectile.velY;
            projectile.pendingAction = 6;
            projectile.setState(7);
            projectile.stateParams[4] = this.stateParams[4];
            this.clearFlags(1140850688);
            this.pendingAction = 0;
            this.setState(0);
            this.stateParams[3] = 1;
         }
         break;
      case 4:
         if (this.hasFlag(1074790400)) {
            this.setState(5);
         }

         this.stateParams[9]++;
         if (this.stateParams[9] > this.stateParams[5]) {
            this.pendingAction = 0;
            this.setState(0);
            this.stateParams[0] = 0;
            this.stateParams[3] = 0;
            this.stateParams[9] = 0;
         }
         break;
      case 5:
         if (this.health <= 0) {
            this.setAction(10);
            this.setState(6);
            this.clearFlags(1074790400);
            return;
         }

         if (this.hasFlag(1207959552)) {
            if (this.actionId == 9) {
               this.pendingAction = 3;
               this.setState(2);
               this.setAction(this.pendingAction);
               int pick = World.randomRange(0, 5);
               this.x = this.startX - (this.spawnOffsets[pick][0] << 8);
               this.y = this.startY - (this.spawnOffsets[pick][1] << 8);
               this.stateParams[0] = 0;
               this.stateParams[9] = 0;
            } else {
               this.pendingAction = 4;
               this.setAction(this.pendingAction);
               this.setState(4);
            }

            this.clearFlags(1074790400);
         }

         this.advancePhysics();
         break;
      case 6:
         if (this.hasFlag(1207959552)) {
            this.kill(false);
            this.setFlags(-2147483616);
         }
         break;
      case 7:
         // Shot step: the hit test and the move use the static projectile field with damage from
         // [4], while the world-bounds test uses the running actor's position.
         if (projectile.actionId == 6) {
            projectile.health = 1;
            if (projectile.overlapsPlayer()) {
               World.hero.takeDamage(this, this.stateParams[4]);
               projectile.kill(false);
            }

            projectile.x += projectile.stateParams[1];
            projectile.y += projectile.stateParams[2];
            if (!this.inWorldBounds(10)) {
               projectile.kill(false);
            }
         }
         break;
      case 8:
         if (this.hasFlag(1207959552)) {
            this.pendingAction = 12;
            this.setState(9);
         }
         break;
      case 9:
         this.setFlags(1140850688);
         this.applyVelocity();
         moveMask = 196671;
         this.resolveMovement(moveMask);
         if (this.overlapsPlayer()) {
            World.hero.takeDamage(this, this.stateParams[4]);
         }

         // The charge in state 9 ends more than 80 px (20480) from the start or at a wall.
         if (Math.abs(this.x - this.startX) <= 20480 && (this.moveFlags & 2) == 0) {
            break;
         }

         this.pendingAction = 4;
         this.setState(4);
         this.clearFlags(1140850688);
         break;
      default:
         break;
      }

      // Every action change restarts stateFrames for the new action.
      if (this.pendingAction != this.actionId) {
         this.setAction(this.pendingAction);
         this.stateFrames = 0;
      }
   }

   /**
    * Charger: the first update snaps to the ground and reads health slot 14, damage slot 15 into
    * [0] and run distance slot 16 into [5]. It turns to the hero, winds up when it sees the hero
    * within 80 px, charges, and runs back mirrored (state 5) after a wall, a hit on the hero or
    * [5] pixels, stopping exactly at startX.
    */
   public final void updateCharger() {
      if (this.hasFlag(1074266112)) {
         this.snapToGround();
         this.setState(0);
         this.stateParams[0] = this.getWorldValue(16399);
         this.stateParams[5] = this.getWorldValue(16400);
         this.health = this.getWorldValue(16398);
         this.clearFlags(1074266112);
         return;
      }

      Hero hero = World.hero;
      ++this.stateFrames;
      this.claimNearest();
      this.pendingAction = this.actionId;
      switch(this.state) {
      case 0:
         if (!this.isAhead(hero)) {
            this.faceTarget(hero);
         }

         if (this.canSeePlayer(false, 80)) {
            this.setState(1);
            this.setAction(1);
         }
         break;
      case 1:
         if (this.hasFlag(1207959552)) {
            this.setState(2);
            this.setAction(2);
         }
         break;
      case 2:
         this.applyVelocity();
         moveMask = 196671;
         this.resolveMovement(moveMask);
         if ((this.moveFlags & 2) != 0) {
            this.setState(5);
            this.setAction(2);
            this.mirror();
         }

         if (this.overlapsPlayer()) {
            World.hero.takeDamage(this, this.stateParams[0]);
            this.setState(5);
            this.setAction(2);
            this.mirror();
         }

         // Run limit: with [5] at 60 it turns back once 60 px (15360) from the start.
         if (Math.abs(this.x - this.startX) >= this.stateParams[5] << 8) {
            this.setState(5);
            this.setAction(2);
            this.mirror();
         }
         break;
      case 3:
         if (this.health <= 0) {
            this.setState(4);
            this.setAction(4);
            break;
         }

         if (this.hasFlag(1207959552)) {
            this.health -= 5;
            this.setState(0);
            this.setAction(0);
         }
         break;
      case 4:
         if (this.hasFlag(1207959552)) {
            this.kill(false);
         }
         break;
      case 5:
         this.applyVelocity();
         if (this.getDirection() == 1 && this.x >= this.startX || this.getDirection() == -1 && this.x <= this.startX) {
            this.x = this.startX;
            this.setState(0);
            this.setAction(0);
         }
         break;
      default:
         break;
      }

      // The hero's attack box over this body restarts the hurt state every tick, so the 5 health
      // are lost only after the overlap ends and the hurt action finishes; at zero or below it
      // plays the death action and is removed.
      this.copyBounds(1, boxA);
      World.hero.copyBounds(2, boxB);
      if (World.rectsOverlap(boxA, boxB)) {
         this.setState(3);
         this.setAction(3);
      }
   }

   /**
    * Spawns a class 3 collectible 20 px above the source: action 7 when the hero has full health
    * (50), otherwise action 13, which heals 10 in updatePickup; nothing while hero health is
    * negative.
    */
   public final void dropPickup(Actor source) {
      if (World.hero.health < 0) {
         return;
      }

      if (World.hero.health == 50) {
         spawn(3, 7, source.x, source.y - 5120, false);
         return;
      }

      spawn(3, 13, source.x, source.y - 5120, false);
   }

   // Tile 1 is a full block, tiles 8 to 13 are slopes.
   public static final boolean isSolid(int tile) {
      if (tile != 1 && (tile < 8 || tile > 13)) {
         return false;
      }
      return true;
   }

   /**
    * Height of a slope surface above the tile bottom at offset pixels into the tile; three tiles
    * form one ramp a tile width tall. For tile 9 at offset 4 with 16 px tiles: (16 + 4) / 3 = 6.
    * Tiles 11 to 13 are measured from the other side.
    */
   private static int slopeHeight(int offset, int tile) {
      int height;
      if ((1 << tile & 0x700) != 0) {
         height = ((tile - 8) * TileMap.tileWidth + offset) / 3;
      } else {
         height = ((13 - tile + 1) * TileMap.tileWidth - offset) / 3;
      }
      return height;
   }

   /**
    * Returns the actor for a record index, loading it first when it has no slot; a newly loaded
    * actor's record rectangle is grown to include the caller's and its mask is recomputed with
    * World.rectToMask.
    */
   public final Actor getActorByIndex(int index) {
      if (World.recordActor[index] < 0) {
         Actor loaded = World.getActor(index);
         World.readRecordRect(index, boxA);
         World.readRecordRect(this.actorId, boxB);
         World.unionRect(boxA, boxB);
         loaded.storeRect(boxA);
         World.recordMasks[loaded.actorId] = World.rectToMask(boxA);
      }

      return World.actors[World.recordActor[index]];
   }

   /**
    * Like getActorByIndex, without changing the loaded actor's rectangle.
    */
   public final Actor findActor(int index) {
      if (World.recordActor[index] < 0) {
         World.getActor(index);
      }

      return World.actors[World.recordActor[index]];
   }

   /**
    * Saves a rectangle in record slots 10 to 13; classes with class flag 4 also keep it relative
    * to the actor position in relBox.
    */
   public final void storeRect(short[] rect) {
      this.setWorldValue((short)10, rect[0]);
      this.setWorldValue((short)11, rect[1]);
      this.setWorldValue((short)12, rect[2]);
      this.setWorldValue((short)13, rect[3]);
      if (0 != (4 & World.classFlags[this.classId]) && this.actorId != -1) {
         if (this.relBox == null) {
            this.relBox = new short[4];
         }

         this.relBox[0] = (short)(rect[0] - this.x);
         this.relBox[1] = (short)(rect[1] - this.y);
         this.relBox[2] = (short)(rect[2] - this.x);
         this.relBox[3] = (short)(rect[3] - this.y);
      }
   }

   /**
    * With skip true it returns false at once. Otherwise, when followSlope is set and the tile at
    * the origin is a slope (8 to 13), y is placed on the slope surface and true is returned: for
    * tile 9 at offset 4 with 16 px tiles, 20 / 3 = 6, so y becomes the row top plus 10 px.
    */
   public final boolean landOnTile(boolean skip, boolean followSlope) {
      if (skip) {
         return false;
      }

      this.copyBoundsRaw(1, boxA);
      int tile;
      if (followSlope && (tile = TileMap.tileAtPixel(this.x, this.y)) >= 8 && tile <= 13) {
         int offset = (this.x >> 8) % TileMap.tileWidth;
         if (tile < 11) {
            this.y = (this.y >> 8) / TileMap.tileHeight * TileMap.tileHeight + TileMap.tileHeight - ((tile - 8) * TileMap.tileWidth + offset) / 3 << 8;
         } else {
            this.y = (this.y >> 8) / TileMap.tileHeight * TileMap.tileHeight + ((tile - 11) * TileMap.tileWidth + offset) / 3 << 8;
         }
         return true;
      }

      if (skip) {
         int frontX = this.x + (boxA[this.hasFlag(-2147483647) ? 0 : 2] << 8);
         int probeY = this.y - 512;
         if (1 == TileMap.tileAtPixel(frontX, probeY)) {
            if (this.hasFlag(-2147483647)) {
               int snapped;
               if ((snapped = (frontX >> 8) / TileMap.tileWidth * TileMap.tileWidth - boxA[0] + 1 << 8) < this.x) {
                  this.x = snapped + (TileMap.tileWidth << 8);
               } else {
                  this.x = snapped;
               }
            } else {
               int snapped;
               if ((snapped = ((frontX >> 8) / TileMap.tileWidth + 1) * TileMap.tileWidth - boxA[2] - 1 << 8) > this.x) {
                  this.x = snapped - (TileMap.tileWidth << 8);
               } else {
                  this.x = snapped;
               }
            }
         }

         int backX = this.x + (boxA[this.hasFlag(-2147483647) ? 2 : 0] << 8);
         if ((1 == TileMap.tileAtPixel(backX, probeY) || 14 == TileMap.tileAtPixel(backX, probeY)) && 0 == TileMap.tileAtPixel(this.x, probeY)) {
            if (this.hasFlag(-2147483647)) {
               this.x = (backX >> 8) / TileMap.tileWidth * TileMap.tileWidth - boxA[2] - 1 << 8;
            } else {
               this.x = (backX >> 8) / TileMap.tileWidth * TileMap.tileWidth - boxA[0] + TileMap.tileWidth + 1 << 8;
            }
         }
      }

      return false;
   }

   /**
    * Drops the actor onto the first solid tile at or below its body bottom, walking down one tile
    * at a time, sets ground bits 4 and 524288 and clears the wall bit. The origin y, not the body
    * bottom, becomes the top of that tile row, lowered on a slope by the tile height minus
    * slopeHeight.
    */
   public final void snapToGround() {
      this.moveFlags |= 4;
      this.moveFlags |= 524288;
      this.moveFlags &= -3;
      this.copyBoundsRaw(1, boxB);
      int probeY = this.y + (boxB[3] << 8);
      int tile;
      for (tile = TileMap.tileAtPixel(this.x, probeY); !isSolid(tile); tile = TileMap.tileAtPixel(this.x, probeY)) {
         probeY += TileMap.tileHeight << 8;
      }

      this.y = (probeY >> 8) / TileMap.tileHeight * TileMap.tileHeight << 8;
      if (this.slopeKind(tile) != 0) {
         this.y += TileMap.tileHeight - slopeHeight((this.x >> 8) % TileMap.tileWidth, tile) << 8;
      }
   }

   /**
    * 32 for tiles 8 to 10, 16 for tiles 11 to 13, 0 for anything else.
    */
   private int slopeKind(int tile) {
      int kind;
      if (tile >= 8 && tile <= 13) {
         kind = (1 << tile & 0x7c0) != 0 ? 32 : 16;
      } else {
         kind = 0;
      }
      return kind;
   }

   /**
    * Tests the other actor's body against this body.
    */
   public final boolean overlapsBoxOf(Actor other) {
      return this.overlapsBoxAt(other.x, other.y, other.bounds);
   }

   /**
    * Overlap of rect placed at pixel position (px, py) with this actor's body, edges inclusive; a
    * zero-width box on either side never overlaps.
    */
   public final boolean overlapsBoxAt(int px, int py, short[] rect) {
      if (rect[0] != rect[2] && this.bounds[0] != this.bounds[2]) {
         int dx = px - this.x >> 8;
         int dy = py - this.y >> 8;
         if (dx + rect[0] <= this.bounds[2] && dy + rect[1] <= this.bounds[3] && dx + rect[2] >= this.bounds[0] && dy + rect[3] >= this.bounds[1]) {
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Starts a push when the class has flag 16, the hero is in state 0 or 1, and either key 4 is
    * held with the hero right of the block facing left or key 8 with the hero left of it facing
    * right. The hero goes to state 20 with action 41 and is placed 2 px into the block's near
    * side; the block takes state 1, action stateParams[0] and the hero's velocity.
    */
   private boolean tryStartPush(Hero hero) {
      if (0 != (16 & World.classFlags[this.classId]) && (hero.state == 0 || hero.state == 1) && (hero.y - this.y < TileMap.tileHeight << 8 || this.y - hero.y < TileMap.tileHeight << 8) && (KeyInput.isHeld(4) && hero.x > this.x && hero.getDirection() == -1 || KeyInput.isHeld(8) && hero.x < this.x && hero.getDirection() == 1)) {
         hero.setState(20);
         hero.pendingAction = 41;
         hero.setAction(hero.pendingAction);
         if (hero.getDirection() == -1) {
            hero.x = this.x + (this.bounds[2] - hero.bounds[0] - 2 << 8);
         } else {
            hero.x = this.x + (this.bounds[0] - hero.bounds[2] + 2 << 8);
         }

         this.setState(1);
         this.setAction(this.stateParams[0]);
         this.velX = hero.velX;
         this.velY = hero.velY;
         return true;
      }
      return false;
   }

   /**
    * Used for a falling hero. If the hero's top was above the block top last tick, a flag-8 block
    * other than class 10 that the hero faces and misses horizontally can be hung from through
    * tryCarry; otherwise a hero whose bottom was above the top lands on it in state 19, provided
    * the tile three tiles above the block top is empty.
    */
   private boolean tryLandOn(Hero hero) {
      int left = this.x + (this.bounds[0] << 8);
      int right = this.x + (this.bounds[2] << 8);
      if (hero.y + (hero.bounds[1] << 8) - hero.velY < this.y + (this.bounds[1] << 8)) {
         if (this.classId != 10 && 0 != (8 & World.classFlags[this.classId]) && (hero.x < left || hero.x > right) && hero.isAhead(this) && hero.y + (hero.bounds[1] + hero.bounds[1] - hero.velY << 8) > this.y + (this.bounds[1] << 8)) {
            return this.tryCarry(hero);
         }

         if (hero.y + (hero.bounds[3] << 8) - hero.velY < this.y + (this.bounds[1] << 8) && 0 == TileMap.tileAtPixel(this.x, this.y + (this.bounds[1] - 3 * TileMap.tileHeight << 8))) {
            hero.setState(19);
            return true;
         }
      }
      return false;
   }

   /**
    * The hero must face the block. A living hero whose top, minus velY, is below the block top
    * hangs from it in state 21 with action 8, tops aligned and x on the near edge. Otherwise a
    * falling hero that was above the top lands in state 19.
    */
   private boolean tryCarry(Hero hero) {
      if (!hero.isAhead(this)) {
         return false;
      }

      if (hero.health > 0 && (this.y >> 8) + this.bounds[1] < (hero.y >> 8) + hero.bounds[1] - hero.velY) {
         hero.setState(21);
         hero.pendingAction = 8;
         hero.setAction(hero.pendingAction);
         hero.y = this.y + (this.bounds[1] - hero.bounds[1] << 8);
         hero.x = this.x + (this.bounds[hero.getDirection() == -1 ? 2 : 0] << 8);
         return true;
      }

      if (hero.velY > 0 && hero.y - hero.velY < this.y + (this.bounds[1] << 8)) {
         hero.setState(19);
         return true;
      }
      return false;
   }

   /**
    * Spawns a class 5 indicator 60 px (15360) above the actor and links the two; for the hero,
    * targetId is set to its own actorId, which indicator action 9 watches. If an indicator already
    * exists only its ticks are reset, restarting its 20-tick timeout.
    */
   public final void attachEffect(int action) {
      if (this.linkedActor == null) {
         Actor effect;
         if ((effect = spawn(5, action, this.x, this.y - 15360, false)) != null) {
            this.linkedActor = effect;
            effect.linkedActor = this;
            if (this == World.hero) {
               this.targetId = this.actorId;
            }
         }
         return;
      }

      this.linkedActor.ticks = 0;
   }

   // Starts the scripted sequence bound to this actor when the hero touches it.
   public final void updateDirector() {
      if (this.overlapsCollisionBox() && World.hero.health > 0) {
         // Only one director runs at a time: the previous one leaves its track and is removed.
         if (World.leader != null && World.leader != this) {
            World.leader.keyframeIndex = -1;
            World.leader.kill(false);
         }

         // Bit 1 keeps this director from being rebuilt by loadFromWorld.
         this.setFlags(-2147483646);
         World.currentGroup = World.findGroup(this.actorId);
         World.pendingGroup = this.actorId;
         World.leader = this;
         World.groupStep = -1;
      }
   }

   // Each keyframe is 8 bytes: frame, action, unused, x (2 bytes), y (2 bytes), flags.
   public final void updateKeyframes() {
      byte[] keys = World.groupData[World.currentGroup][this.keyframeIndex];
      int count = keys.length / 8;
      int base;
      // Walks keyIndex back or forward until its key matches World.groupStep or groupStep falls
      // between it and the next key; stepping before the first key hides the actor (clears bit 3)
      // and returns.
      while (true) {
         base = this.keyIndex * 8;
         byte flags = keys[base + 7];
         if (World.groupStep == (keys[base + 0] & 255)) {
            // Key effects apply on every third group tick: key flag 2 hides, 1 faces left, 8 ends
            // the track, and 4 removes the actor unless its actorId equals World.pendingGroup.
            if (World.groupTicks % 3 == 0) {
               if ((flags & 2) == 2) {
                  this.clearFlags(-2147483640);
               } else {
                  this.setFlags(-2147483640);
               }

               if ((flags & 1) == 1) {
                  this.setFlags(-2147483647);
               } else {
                  this.clearFlags(-2147483647);
               }

               if ((flags & 8) == 8) {
                  this.keyframeIndex = -1;
                  return;
               }

               if ((flags & 4) == 4 && this.actorId != World.pendingGroup) {
                  this.keyframeIndex = -1;
                  this.kill(false);
                  return;
               }

               int action = keys[base + 1] & 255;
               this.x = GameCanvas.bytesToShort(keys[base + 3], keys[base + 3 + 1]) << 8;
               this.y = GameCanvas.bytesToShort(keys[base + 5], keys[base + 5 + 1]) << 8;
               // Director key actions: 1 enables the actor indexed by slot 15 and saves its flags,
               // 2 removes it, 3 restarts dialogue, 7 clears the message, 9 to 11 set the screen
               // transition, and any action other than 9 to 13 advances the scene when the sprite
               // set is 3.
               if (this.classId == 13) {
                  if (action == 1) {
                     short linkedIndex;
                     Actor linked;
                     if ((linkedIndex = this.getWorldValue(16399)) >= 0 && (linked = this.getActorByIndex(linkedIndex)) != null) {
                        linked.setFlags(-2147483640);
                        linked.setFlags(-2147483644);
                        linked.setWorldValue((short)2, linked.stateFlags & 805306623);
                        linked.setState(0);
                     }
                  } else if (action == 2) {
                     short linkedIndex;
                     if ((linkedIndex = this.getWorldValue(16399)) >= 0 && this.getActorByIndex(linkedIndex) != null) {
                        this.getActorByIndex(linkedIndex).kill(false);
                     }
                  } else if (action == 3) {
                     GameCanvas.dialogStep = 0;
                  } else if (action != 6 && action == 7) {
                     GameCanvas.message = null;
                  }

                  if (action == 9) {
                     GameCanvas.transitionDir = 1;
                     GameCanvas.transitionStep = 8;
                  } else if (action == 10) {
                     GameCanvas.transitionDir = -1;
                  } else if (action == 11) {
                     GameCanvas.transitionDir = -1;
                  } else if (action != 12 && action != 13 && this.animId == 3) {
                     World.advanceScene();
                  }
               }

               this.setAction(action);
            }
            break;
         }

         if (World.groupStep > (keys[keys.length - 8 + 0] & 255) || World.groupStep > (keys[base + 0] & 255) && World.groupStep < (keys[base + 0 + 8] & 255)) {
            break;
         }

         if (World.groupStep < (keys[base + 0] & 255)) {
            --this.keyIndex;
            if (this.keyIndex < 0) {
               this.clearFlags(-2147483640);
               this.keyIndex = 0;
               return;
            }
            continue;
         }

         if (World.groupStep >= (keys[base + 0 + 8] & 255)) {
            ++this.keyIndex;
         }
      }

      // Class 21 with action 4 kills the hero on contact.
      if (this.keyIndex <= count - 1 && this.classId == 21 && this.actionId == 4 && this.overlapsPlayer()) {
         World.hero.takeDamage(this, World.hero.health);
      }

      // With no motion the actor glides between keys: from x 100 at step 10 to x 160 at step 20
      // the span is 30 ticks, and at groupTicks 45 elapsed is 15, so x is 100 + 60 * 15 / 30 = 130
      // px.
      if (this.velX == 0 && this.velY == 0 && this.accX == 0 && this.accY == 0) {
         if (this.keyIndex < count - 1) {
            short fromX = GameCanvas.bytesToShort(keys[base + 3], keys[base + 3 + 1]);
            short fromY = GameCanvas.bytesToShort(keys[base + 5], keys[base + 5 + 1]);
            short toX = GameCanvas.bytesToShort(keys[base + 3 + 8], keys[base + 3 + 8 + 1]);
            short toY = GameCanvas.bytesToShort(keys[base + 5 + 8], keys[base + 5 + 8 + 1]);
            int span = ((keys[base + 0 + 8] & 255) - (keys[base + 0] & 255)) * 3;
            int elapsed = World.groupTicks - (keys[base + 0] & 255) * 3;
            this.x = fromX + (toX - fromX) * elapsed / span << 8;
            this.y = fromY + (toY - fromY) * elapsed / span << 8;
         }
         return;
      }

      // Actors in motion follow physics instead, accelerating before they move.
      this.velX += this.accX;
      this.velY += this.accY;
      this.x += this.velX;
      this.y += this.velY;
   }

   /**
    * Unlock trigger: slots 14 and 15 name two source actors, slot 16 the target and slot 17 an
    * extra target. A source is ready when its record shows bit 5 or it carries bit 6, and a
    * negative second index counts as ready. When both are ready the targets get bit 28, this
    * trigger is removed and bit 6 is cleared on live sources.
    */
   public final void updateUnlock() {
      short firstIndex = this.getWorldValue(16398);
      short secondIndex = this.getWorldValue(16399);
      short targetIndex = this.getWorldValue(16400);
      short extraIndex = this.getWorldValue(16401);
      // Touching the trigger in state 0 with stateParams[8] at 0, while the first source is the
      // hero, marks the hero with bit 5, saves it to its record, and sets stateParams[8] so this
      // happens once.
      if (this.overlapsCollisionBox() && World.hero.health > 0 && World.hero.stateParams[8] == 0 && this.getActorByIndex(firstIndex) == World.hero && World.hero.state == 0) {
         World.hero.stateParams[8] = 1;
         World.hero.setFlags(-2147483616);
         World.hero.setWorldValue((short)2, World.hero.stateFlags & 805306623);
      }

      boolean firstGone = this.recordHasFlags(firstIndex, -2147483616);
      boolean secondGone = !(secondIndex >= 0 && !this.recordHasFlags(secondIndex, -2147483616));
      boolean firstReady = firstGone ? true : this.getActorByIndex(firstIndex).hasFlag(-2147483584);
      boolean secondReady = secondGone ? true : this.getActorByIndex(secondIndex).hasFlag(-2147483584);
      if (firstReady && secondReady) {
         this.getActorByIndex(targetIndex).setFlags(1342177280);
         if (extraIndex >= 0) {
            this.getActorByIndex(extraIndex).setFlags(1342177280);
         }

         this.kill(false);
         if (!firstGone) {
            this.getActorByIndex(firstIndex).clearFlags(-2147483584);
         }

         if (!secondGone) {
            this.getActorByIndex(secondIndex).clearFlags(-2147483584);
         }
      }
   }

   /**
    * Reads another record's saved flags in slot 2 without loading that actor; only the persisted
    * bits 0..7 and 28..29 take part.
    */
   public final boolean recordHasFlags(int index, int flags) {
      if ((World.records[2 + World.recordStart[index]] & (flags & 805306623)) == (flags & 805306623)) {
         return true;
      }
      return false;
   }

   // Moves the camera lock along with this actor.
   public final void updateCameraMover() {
      short limit = this.getWorldValue(16400);
      if (this.state == 0) {
         // Slot 15 is a vertical speed in hundredths of a pixel: 50 gives 12800 / 100 = 128, half
         // a pixel per tick. Slot 14 is horizontal and added to x as it is, and slot 16 limits
         // travel in pixels, with 0 for no limit.
         if ((this.getWorldValue(16399) << 8) / 100 != 0) {
            // Start no lower than the current camera target.
            if (World.cameraTargetY < this.y >> 8) {
               this.y = World.cameraTargetY << 8;
               this.startY = this.y;
            }

            this.setState(1);
         }

         if ((this.getWorldValue(16398) << 8) / 100 != 0) {
            boolean passed = (this.getWorldValue(16398) << 8) / 100 > 0 ? World.cameraTargetX < this.x >> 8 : World.cameraTargetX > this.x >> 8;
            if (passed) {
               this.x = World.cameraTargetX << 8;
               this.startX = this.x;
            }

            this.setState(1);
            return;
         }
      } else if (this.state == 1) {
         if ((this.getWorldValue(16399) << 8) / 100 != 0 && World.cameraTargetY < this.y >> 8) {
            this.y = World.cameraTargetY << 8;
         }

         if ((this.getWorldValue(16398) << 8) / 100 != 0 && World.cameraTargetX < this.x >> 8) {
            this.x = World.cameraTargetX << 8;
            this.startX = this.x;
         }

         if ((this.getWorldValue(16399) << 8) / 100 != 0) {
            this.y += (this.getWorldValue(16399) << 8) / 100;
            if (limit > 0 && Math.abs(this.startY - this.y) > limit << 8) {
               this.kill(false);
            }

            // Each moving tick moves the camera target and sets a bit in the hero's pendingFlags.
            World.setCameraTarget(World.cameraTargetX, this.y >> 8);
            World.hero.pendingFlags |= 0x80000000;
            return;
         }

         if (this.getWorldValue(16398) > 0) {
            this.x += this.getWorldValue(16398);
            if (limit > 0 && Math.abs(this.startX - this.x) > limit << 8) {
               this.kill(false);
            }

            World.setCameraTarget(this.x >> 8, World.cameraTargetY);
            World.hero.pendingFlags |= 0x40000000;
            return;
         }

         if (this.getWorldValue(16398) < 0) {
            this.x += this.getWorldValue(16398);
            if (limit > 0 && Math.abs(this.startX - this.x) > limit << 8) {
               this.kill(false);
            }

            World.setCameraTarget(this.x >> 8, World.cameraTargetY);
            World.hero.pendingFlags |= 0x60000000;
         }
      }
   }

   /**
    * Camera zone, active while the hero's pixel position lies in the record rectangle. Action bit
    * 1 locks the camera x to this actor, otherwise slot 14 shifted by 8 is merged into the hero's
    * pendingFlags; action bit 2 does the same for y with slot 15; the action itself goes in bits
    * 24 and up. Bit 28, set by updateUnlock, removes the zone.
    */
   public final void updateCameraZone() {
      if (this.hasFlag(1342177280)) {
         this.kill(false);
         return;
      }

      World.readRecordRect(this.actorId, boxA);
      if (!World.rectContains(boxA, World.hero.x >> 8, World.hero.y >> 8)) {
         return;
      }

      if ((this.actionId & 1) != 0) {
         World.setCameraTarget(this.x >> 8, World.cameraTargetY);
      } else {
         World.hero.pendingFlags |= this.getWorldValue(16398) << 8;
      }

      if ((this.actionId & 2) != 0) {
         World.setCameraTarget(World.cameraTargetX, this.y >> 8);
      } else {
         World.hero.pendingFlags |= this.getWorldValue(16399);
      }

      World.hero.pendingFlags |= this.actionId << 24;
   }

   /**
    * Checkpoint (action 17): stores this position, the hero's flags and its class in the hero's
    * record, removes itself and saves through World.saveState. Action 16 removes itself and raises
    * GameCanvas.pendingSave; bit 7 is set afterwards in both cases.
    */
   public final void updateEvent() {
      Actor hero = World.hero;
      if (this.overlapsCollisionBox()) {
         if (this.actionId == 17) {
            hero.setWorldValue((short)8, this.x >> 8);
            hero.setWorldValue((short)9, this.y >> 8);
            hero.setWorldValue((short)2, hero.stateFlags & 805306623);
            hero.setWorldValue((short)0, hero.classId);
            this.kill(false);
            World.saveState();
         } else if (this.actionId == 16 && this.overlapsCollisionBox()) {
            this.kill(false);
            GameCanvas.pendingSave = true;
         }

         this.stateFrames = 0;
         this.setFlags(-2147483520);
      }
   }

   // Draws alternating scan lines from the actor down to the bottom of the screen.
   public final void drawGrid() {
      GameCanvas.graphics.setClip(0, 0, 240, 320);
      // MIDP stroke style 1 is DOTTED; it is set back to SOLID (0) at the end.
      GameCanvas.graphics.setStrokeStyle(1);
      int lineY = 0;
      if (0 != 320 - ((this.y >> 8) - World.cameraY)) {
         int shift = 0;
         // Lines run 2 px apart from the screen bottom (320) up to the actor, 160 px wide starting
         // 80 px left of it, with every second line shifted 1 px.
         while (lineY < 320 - ((this.y >> 8) - World.cameraY)) {
            if (lineY >= 0) {
               GameCanvas.graphics.setColor(0, 126, 126);
               int left;
               if (World.cameraX > 0) {
                  left = (this.x >> 8) - World.cameraX - 80;
               } else {
                  left = (this.x >> 8) - 80;
               }

               int top = (this.y >> 8) - World.cameraY;
               GameCanvas.graphics.setClip(left, top, 160, 320 - top);
               GameCanvas.graphics.drawLine(left + shift, 320 - lineY, left + shift + 160, 320 - lineY);
            }

            lineY += 2;
            shift = 1 - shift;
         }
      }

      GameCanvas.graphics.setStrokeStyle(0);
      GameCanvas.graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Moves by whole pixels.
    */
   public final void nudge(int dx, int dy) {
      if (dx != 0) {
         this.x += dx << 8;
      }

      if (dy != 0) {
         this.y += dy << 8;
      }

   }

   /**
    * Lowers the tick count on the current frame, so that frame shows amount ticks longer; a
    * negative amount shortens it.
    */
   public final void adjustTimer(int amount) {
      this.frameTick -= amount;
   }

   static {
      // The scratch arrays are created once and shared by all actors.
      boxA = new short[4];
      boxB = new short[4];
      boxC = new short[4];
      scratchBounds = new short[4];
      shadow = null;
      projectile = null;
   }
}
