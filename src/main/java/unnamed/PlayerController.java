/*
 * Controls the player character of a tile-based platformer. handleInput turns the input flags set
 * from outside into pose requests. update advances a numeric state machine, recomputes velocity
 * from the current animation frame, adds per-state speed, resolves tile collisions, checks melee
 * hits on board entities and finally moves the sprite. Most pose changes go through
 * game.setActorPose with an offset from stageData.getOffset, while a few transitions write
 * player.state and frame directly. Timers, lives, invincibility, shield and jumpLocked are static,
 * so every instance shares them, and all but livesLeft keep their values across reset. init must
 * run before reset, handleInput, update or paint, because resetState reads stageData.frames and
 * writes into player.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wherever handleInput or update sets them, mode 0 goes with facingLeft false and mode 1 with
 * facingLeft true. resolveCollisions and parts of applyStateSpeed read mode, while movement and
 * drawing mirror by facingLeft.
 */
public final class PlayerController {
   /**
    * The held flags are only cleared here by resetState and are read on every update. upPressed
    * and actionPressed are instead consumed and cleared by handleInput.
    */
   public boolean leftHeld;
   public boolean rightHeld;
   public boolean upPressed;
   /**
    * Only read in resolveCollisions, where any set input flag makes a landing request pose 0
    * instead of pose 6.
    */
   public boolean downPressed;
   public boolean actionPressed;
   /**
    * handleInput clears this before calling game.layer.checkStompable and reads it, together with
    * targetIndex, right after that call.
    */
   public boolean hitLanded;
   /**
    * Index into game.layer.monsters, used by handleInput only while hitLanded is set.
    */
   byte targetIndex;
   private LoadingScreen game;
   public SpriteSet stageData;
   public PlayerState player;
   /**
    * Counts down by the ticker's frame delta in update. An airborne attack (pose 12) is only
    * allowed at zero or below, and starting one sets this to 700.
    */
   private static long attackCooldown = 0L;
   /**
    * Counts down toward a 2-point health loss in tickHealthDrain and then restarts at 3000. update
    * pins it at 3000 while invincible or shieldOn, so the drain only runs when the player is
    * unprotected. At 2 points per period, full health of 100 lasts 50 periods.
    */
   private static long drainTimer = 3000L;
   /**
    * resetState sets this to 2. Each time state 11 finishes it is decremented, and gameState
    * becomes 2 while it stays at 0 or above, otherwise 3. Starting from 2, the third finish is the
    * first one to give 3.
    */
   public static byte livesLeft;
   /**
    * Set to 2000 together with invincible when state 19 or 22 finishes; update clears invincible
    * once this reaches zero or below.
    */
   private static long invincibleTimer = 2000L;
   public static boolean invincible = false;
   /**
    * Cycles 0, 1, 2 in advanceFrameCounter and picks the overlay frame in paint.
    */
   private static byte animFrame = 0;
   /**
    * Position in game.stage.units used by state 20; it advances round-robin and wraps to 0 at
    * unitCount.
    */
   private static byte itemIndex = 0;
   /**
    * While set, update runs tickShieldTimer and pins drainTimer. addEnergy clears it when energy
    * would drop below 0.
    */
   public static boolean shieldOn = false;
   /**
    * The first period is 2000; after that tickShieldTimer restarts it at 650 each time it takes 2
    * energy. From 100 energy the 50th drain reaches exactly 0, and only the 51st, which would go
    * negative, turns the shield off.
    */
   private static long shieldTimer = 2000L;
   /**
    * Overlay strip drawn by paint. It is loaded once and kept across repeated init calls until
    * release.
    */
   private ImageHolder effectSprite;
   /**
    * While set, resolveCollisions zeroes vertical velocity in states 2 and 4 at the end of each
    * pass. Ceiling bumps set it; a jump start in handleInput or the state 2 to 3 switch under a
    * ceiling clears it.
    */
   public static boolean jumpLocked = false;

   /**
    * Only stores the game; no images or player state exist until init.
    */
   public PlayerController(LoadingScreen game) {
      new Rect();
      this.game = game;
   }

   /**
    * Recreates stageData and player on every call but reuses effectSprite if it is already loaded.
    * resetState has to come last because it indexes stageData.frames and fills player.position.
    */
   public final void init() {
      if(this.effectSprite == null) {
         this.effectSprite = new ImageHolder();
         this.effectSprite.loadImage(7170);
      }

      this.stageData = new SpriteSet();
      this.player = new PlayerState();
      this.stageData.init(7168, 7169);
      this.resetState();
   }

   /**
    * Restarts the player without reloading any images. livesLeft goes back to 2, but the other
    * static timers and flags keep their values.
    */
   public final void reset() {
      this.resetState();
   }

   /**
    * Afterwards player is null, so init must run again before update, handleInput or paint.
    * stageData itself stays referenced but emptied.
    */
   public final void release() {
      if(this.stageData != null) {
         this.stageData.releaseImages();
         this.stageData.clear();
      }

      if(this.player != null) {
         PlayerState state;
         (state = this.player).position = null;
         state.velocity = null;
         this.player = null;
      }

      if(this.effectSprite != null) {
         this.effectSprite.clear();
         this.effectSprite = null;
      }

   }

   /**
    * Puts the player in state 22 frame 0 with full health, no energy, facing right. update then
    * plays state 22, holds health at 100 during it and ends it in pose 0 with invincibility. For
    * levels 0 to 5 the size comes from part 0 of the state 22 frame, x is a tile column, and y
    * places the feet on the top of a tile row. With tileHeight 16 and a height of 32, level 0
    * gives y = 44 * 16 - 32 = 672. Any other level returns without touching position.
    */
   private void resetState() {
      this.leftHeld = false;
      this.rightHeld = false;
      this.upPressed = false;
      this.downPressed = false;
      this.actionPressed = false;
      this.hitLanded = false;
      this.player.state = 22;
      this.player.mode = 0;
      this.player.frame = 0;
      this.player.health = 100;
      this.player.energy = 0;
      livesLeft = 2;
      this.player.facingLeft = false;
      // start position per stage, in tiles
      switch(LoadingScreen.level) {
      default:
         return;
      case 0:
         this.player.position.width = this.stageData.frames[this.player.state].parts[0].width;
         this.player.position.height = this.stageData.frames[this.player.state].parts[0].height;
         this.player.position.x = 2 * TileMap.tileWidth;
         this.player.position.y = 44 * TileMap.tileHeight - this.player.position.height;
         // velocity now refers to the same Rect as position; update replaces it through
         // loadFrameData before movement reads it.
         this.player.velocity = this.player.position;
         return;
      case 1:
         this.player.position.width = this.stageData.frames[this.player.state].parts[0].width;
         this.player.position.height = this.stageData.frames[this.player.state].parts[0].height;
         this.player.position.x = 2 * TileMap.tileWidth;
         this.player.position.y = 34 * TileMap.tileHeight - this.player.position.height;
         this.player.velocity = this.player.position;
         return;
      case 2:
         this.player.position.width = this.stageData.frames[this.player.state].parts[0].width;
         this.player.position.height = this.stageData.frames[this.player.state].parts[0].height;
         this.player.position.x = 15 * TileMap.tileWidth;
         this.player.position.y = 31 * TileMap.tileHeight - this.player.position.height;
         this.player.velocity = this.player.position;
         return;
      case 3:
         this.player.position.width = this.stageData.frames[this.player.state].parts[0].width;
         this.player.position.height = this.stageData.frames[this.player.state].parts[0].height;
         this.player.position.x = 2 * TileMap.tileWidth;
         this.player.position.y = 28 * TileMap.tileHeight - this.player.position.height;
         this.player.velocity = this.player.position;
         return;
      case 4:
         this.player.position.width = this.stageData.frames[this.player.state].parts[0].width;
         this.player.position.height = this.stageData.frames[this.player.state].parts[0].height;
         this.player.position.x = 3 * TileMap.tileWidth;
         this.player.position.y = 61 * TileMap.tileHeight - this.player.position.height;
         this.player.velocity = this.player.position;
         return;
      case 5:
         this.player.position.width = this.stageData.frames[this.player.state].parts[0].width;
         this.player.position.height = this.stageData.frames[this.player.state].parts[0].height;
         this.player.position.x = 1 * TileMap.tileWidth;
         this.player.position.y = 57 * TileMap.tileHeight - this.player.position.height;
         this.player.velocity = this.player.position;
      }
   }

   /**
    * Consumes the input flags once per call and turns them into pose requests; it never moves the
    * player itself.
    */
   public final void handleInput() {
      // Holding right while already in mode 0 only starts pose 1, and only from state 0. Otherwise
      // this is a turn: in states 0 to 5 or 7, mode and facing flip to right, and from state 0 or
      // 1 pose 0 is requested.
      if(this.rightHeld) {
         if(this.player.mode == 0) {
            if(this.player.state == 0) {
               this.game.cursor = this.stageData.getOffset(0, this.player.frame, 1, this.player.facingLeft);
               this.game.setActorPose(1, this.game.cursor);
            }
         } else {
            if(this.player.state == 0 || this.player.state == 1 || this.player.state == 2 || this.player.state == 3 || this.player.state == 4 || this.player.state == 5 || this.player.state == 7) {
               this.player.mode = 0;
               this.player.facingLeft = false;
            }

            if(this.player.state == 0 || this.player.state == 1) {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame, 0, this.player.facingLeft);
               this.game.setActorPose(0, this.game.cursor);
            }
         }
      } else if(this.leftHeld) {
         // Mirror of the right branch, using mode 1 and facingLeft true; right wins when both
         // directions are held.
         if(this.player.mode == 1) {
            if(this.player.state == 0) {
               this.game.cursor = this.stageData.getOffset(0, this.player.frame, 1, this.player.facingLeft);
               this.game.setActorPose(1, this.game.cursor);
            }
         } else {
            if(this.player.state == 0 || this.player.state == 1 || this.player.state == 2 || this.player.state == 3 || this.player.state == 4 || this.player.state == 5 || this.player.state == 7) {
               this.player.mode = 1;
               this.player.facingLeft = true;
            }

            if(this.player.state == 0 || this.player.state == 1) {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame, 0, this.player.facingLeft);
               this.game.setActorPose(0, this.game.cursor);
            }
         }
      }

      // Releasing both directions while in state 1 requests pose 0.
      if(!this.leftHeld && !this.rightHeld && this.player.state == 1) {
         this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame, 0, this.player.facingLeft);
         this.game.setActorPose(0, this.game.cursor);
      }

      // Up only starts pose 2 from state 0 or 1, clearing jumpLocked so the new jump is not held
      // at zero vertical speed. In every other state the press is dropped.
      if(this.upPressed) {
         if(this.player.state == 1 || this.player.state == 0) {
            jumpLocked = false;
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame, 2, this.player.facingLeft);
            this.game.setActorPose(2, this.game.cursor);
         }

         this.upPressed = false;
      }

      // Only state 0 asks the layer for a stomp target, so hitLanded can only be true here in that
      // state.
      if(this.actionPressed) {
         this.hitLanded = false;
         if(this.player.state == 0) {
            this.game.layer.checkStompable();
         }

         if(this.hitLanded) {
            int top = this.game.layer.monsters[this.targetIndex].frame.y;
            int height = this.game.layer.monsters[this.targetIndex].frame.height;
            // The target is kept only if the player's bottom lies within its frame's vertical
            // span. With frame.y 100 and height 20, a bottom of 110 keeps the hit and a bottom of
            // 125 drops it.
            if(this.player.position.y + this.player.position.height < top || this.player.position.y + this.player.position.height > top + height) {
               this.hitLanded = false;
            }
         }

         // There are three outcomes. A confirmed target from state 0 gives pose 13, and on level 0
         // also sets Assets.flags[4]. States 2, 3, 4, 5 or 7 give pose 12 once attackCooldown has
         // run out. Otherwise state 0 or 1 gives pose 8, and any other state ignores the press.
         if(this.player.state == 0 && this.hitLanded) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame, 13, this.player.facingLeft);
            this.game.setActorPose(13, this.game.cursor);
            if(LoadingScreen.level == 0 && !Assets.flags[4]) {
               Assets.flags[4] = true;
            }
         } else if(this.player.state != 1 && this.player.state != 0) {
            if((this.player.state == 2 || this.player.state == 3 || this.player.state == 7 || this.player.state == 4 || this.player.state == 5) && attackCooldown <= 0L) {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame, 12, this.player.facingLeft);
               this.game.setActorPose(12, this.game.cursor);
               attackCooldown = 700L;
            }
         } else {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame, 8, this.player.facingLeft);
            this.game.setActorPose(8, this.game.cursor);
         }

         this.actionPressed = false;
      }

      // Runs on every call, not just on action: in states 13, 14, 15, 17 and 18 the stomp target
      // is re-checked, and losing it requests pose 16.
      this.hitLanded = false;
      if(this.player.state == 14 || this.player.state == 15 || this.player.state == 13 || this.player.state == 18 || this.player.state == 17) {
         this.game.layer.checkStompable();
         if(!this.hitLanded) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame, 16, this.player.facingLeft);
            this.game.setActorPose(16, this.game.cursor);
         }
      }

   }

   /**
    * Applies this tick's velocity to position and then takes the new frame's size. The width must
    * still be the old one when widthDelta is computed.
    */
   private void moveWithVelocity() {
      int widthDelta;
      if(this.player.facingLeft) {
         // keep the right edge in place when the frame width changes
         widthDelta = this.stageData.frames[this.player.state].parts[this.player.frame].width - this.player.position.width;
         this.player.position.x -= widthDelta - this.player.velocity.x;
      } else {
         this.player.position.x += this.player.velocity.x;
      }

      this.player.position.y += this.player.velocity.y;
      this.player.position.width = this.stageData.frames[this.player.state].parts[this.player.frame].width;
      this.player.position.height = this.stageData.frames[this.player.state].parts[this.player.frame].height;
   }

   /**
    * One game tick. The steps below run in a fixed order because each one reads what the previous
    * one wrote.
    */
   public final void update() {
      if(attackCooldown > 0L) {
         attackCooldown -= LoadingScreen.ticker.getFrameDelta();
      }

      this.tickHealthDrain();
      // Protection ticks its own timer and keeps resetting the health drain, which tickHealthDrain
      // has already advanced for this tick.
      if(invincible) {
         if((invincibleTimer -= LoadingScreen.ticker.getFrameDelta()) <= 0L) {
            invincible = false;
         }

         drainTimer = 3000L;
      }

      if(shieldOn) {
         this.tickShieldTimer();
         drainTimer = 3000L;
      }

      // Animation state machine. Most states step one frame per tick and, once frame reaches the
      // part count, request the next pose using frame - 1, the last part that exists. The
      // transitions are 2 to 3, 3 and 5 to 7, 4 to 5, 12 to 3, and 6, 8, 9, 10, 16, 19 and 22 to
      // 0.
      switch(this.player.state) {
      case 0:
         // State 0 loops from frame 0. State 1 below loops back to frame 1, so its frame 0 is only
         // shown on entry.
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.player.state = 0;
            this.player.frame = 0;
         }
         break;
      case 1:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.player.state = 1;
            this.player.frame = 1;
         }
         break;
      case 2:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 3, this.player.facingLeft);
            this.game.setActorPose(3, this.game.cursor);
         }
         break;
      case 3:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 7, this.player.facingLeft);
            this.game.setActorPose(7, this.game.cursor);
         }
         break;
      case 4:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 5, this.player.facingLeft);
            this.game.setActorPose(5, this.game.cursor);
         }
         break;
      case 5:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 7, this.player.facingLeft);
            this.game.setActorPose(7, this.game.cursor);
         }
         break;
      case 6:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 0, this.player.facingLeft);
            this.game.setActorPose(0, this.game.cursor);
         }
         break;
      case 7:
         // State 7 stays on frame 0 until resolveCollisions requests a landing pose.
         this.player.frame = 0;
         break;
      case 8:
         ++this.player.frame;
         // Sound 2 plays once, when the frame counter reaches 2.
         if(this.player.frame == 2) {
            GameCanvas2.getInstance().playSound((byte)2);
         }

         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 0, this.player.facingLeft);
            this.game.setActorPose(0, this.game.cursor);
         }
         break;
      case 9:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 0, this.player.facingLeft);
            this.game.setActorPose(0, this.game.cursor);
         }
         break;
      case 10:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 0, this.player.facingLeft);
            this.game.setActorPose(0, this.game.cursor);
            // The 20 health is lost only when state 10 finishes, clamped by addHealth.
            this.addHealth(-20);
         }
         break;
      case 11:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            // Stepping back keeps frame on the last existing part, so the frame lookups and paint
            // stay within the part array while gameState changes.
            --this.player.frame;
            if(--livesLeft >= 0) {
               LoadingScreen.gameState = 2;
            } else {
               LoadingScreen.gameState = 3;
            }
         }
         break;
      case 12:
         ++this.player.frame;
         if(this.player.frame == 2) {
            GameCanvas2.getInstance().playSound((byte)3);
         }

         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 3, this.player.facingLeft);
            this.game.setActorPose(3, this.game.cursor);
         }
         break;
      // States 13 to 15 chain while the direction the player faces is held: 13 goes to 14, 14 to
      // 15, and 15 back to 14. Releasing that direction ends 14 in 17 and 15 in 18, while 13
      // simply holds its last frame.
      case 13:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            if(this.player.facingLeft && this.leftHeld) {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 14, this.player.facingLeft);
               this.game.setActorPose(14, this.game.cursor);
            } else if(!this.player.facingLeft && this.rightHeld) {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 14, this.player.facingLeft);
               this.game.setActorPose(14, this.game.cursor);
            } else {
               this.player.frame = (byte)(this.stageData.frames[this.player.state].partCount - 1);
            }
         }
         break;
      case 14:
         // On level 0, state 14 sets Assets.flags[6], which stays set from then on.
         if(LoadingScreen.level == 0 && !Assets.flags[6]) {
            Assets.flags[6] = true;
         }

         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            if(this.player.facingLeft && this.leftHeld) {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 14, this.player.facingLeft);
               this.game.setActorPose(15, this.game.cursor);
            } else if(!this.player.facingLeft && this.rightHeld) {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 14, this.player.facingLeft);
               this.game.setActorPose(15, this.game.cursor);
            } else {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 17, this.player.facingLeft);
               this.game.setActorPose(17, this.game.cursor);
            }
         }
         break;
      case 15:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            if(this.player.facingLeft && this.leftHeld) {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 14, this.player.facingLeft);
               this.game.setActorPose(14, this.game.cursor);
            } else if(!this.player.facingLeft && this.rightHeld) {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 14, this.player.facingLeft);
               this.game.setActorPose(14, this.game.cursor);
            } else {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 17, this.player.facingLeft);
               this.game.setActorPose(18, this.game.cursor);
            }
         }
         break;
      case 16:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 0, this.player.facingLeft);
            this.game.setActorPose(0, this.game.cursor);
         }
         break;
      // States 17 and 18 hold frame 0 until the facing direction is held again, then go back to 15
      // and 14 respectively.
      case 17:
         this.player.frame = 0;
         if(this.player.facingLeft && this.leftHeld || !this.player.facingLeft && this.rightHeld) {
            this.game.cursor = this.stageData.getOffset(this.player.state, 0, 15, this.player.facingLeft);
            this.game.setActorPose(15, this.game.cursor);
         }
         break;
      case 18:
         this.player.frame = 0;
         if(this.player.facingLeft && this.leftHeld || !this.player.facingLeft && this.rightHeld) {
            this.game.cursor = this.stageData.getOffset(this.player.state, 0, 14, this.player.facingLeft);
            this.game.setActorPose(14, this.game.cursor);
         }
         break;
      case 19:
         // Health is held at 100 for the whole of state 19, and finishing it grants 2000 of
         // invincibility.
         this.player.health = 100;
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 0, this.player.facingLeft);
            this.game.setActorPose(0, this.game.cursor);
            invincible = true;
            invincibleTimer = 2000L;
         }
         break;
      // State 20 ends by placing the player 48 pixels left of the current unit in
      // game.stage.units, at that unit's y and facing right. It then scrolls to the tile under the
      // player's feet and starts state 19 directly. For example, a unit at x 320 with tileWidth 16
      // puts x at 272 and the scroll column at 17.
      case 20:
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.player.velocity.x = 0;
            this.player.position.x = this.game.stage.units[itemIndex].x - 48;
            this.player.position.y = this.game.stage.units[itemIndex].y;
            LoadingScreen.updateScroll((short)(this.player.position.x / TileMap.tileWidth), (short)((this.player.position.y + this.player.position.height) / TileMap.tileHeight));
            this.player.facingLeft = false;
            this.player.mode = 0;
            ++itemIndex;
            if(itemIndex >= this.game.stage.unitCount) {
               itemIndex = 0;
            }

            this.player.state = 19;
            this.player.frame = 0;
         }
         break;
      case 21:
         // Like state 11, state 21 holds its last frame; it sets gameState 5 and leaves
         // player.state unchanged.
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            --this.player.frame;
            LoadingScreen.gameState = 5;
         }
         break;
      case 22:
         this.player.health = 100;
         ++this.player.frame;
         if(this.player.frame >= this.stageData.frames[this.player.state].partCount) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame - 1, 0, this.player.facingLeft);
            this.game.setActorPose(0, this.game.cursor);
            invincible = true;
            invincibleTimer = 2000L;
            // On levels 0 and 1, the end of state 22 also sets gameState 9 and sends one entry of
            // LoadingScreen.levelTexts through GameScreen: index 6 for level 0 and index 4 for
            // level 1.
            if(LoadingScreen.level == 0 || LoadingScreen.level == 1) {
               if(LoadingScreen.level == 0) {
                  Assets.currentStringIndex = 6;
               } else {
                  Assets.currentStringIndex = 4;
               }

               LoadingScreen.gameState = 9;
               GameScreen.setCommand((byte)6);
               LoadingScreen.setFont(GameScreen.messageBox.renderer, 1);
               GameScreen.sendMessage(LoadingScreen.levelTexts[Assets.currentStringIndex].getBytes());
            }
         }
      }

      // When health is used up, ground, attack and states 13 to 18 request pose 11, whose end
      // costs a life. States 2 and 4 request pose 7 instead, and any other state gets no request
      // this tick.
      if(this.player.health <= 0) {
         if(this.player.state == 0 || this.player.state == 1 || this.player.state == 8 || this.player.state == 14 || this.player.state == 13 || this.player.state == 15 || this.player.state == 17 || this.player.state == 18 || this.player.state == 16) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame, 11, this.player.facingLeft);
            this.game.setActorPose(11, this.game.cursor);
         } else if(this.player.state == 2 || this.player.state == 4) {
            this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame, 7, this.player.facingLeft);
            this.game.setActorPose(7, this.game.cursor);
         }
      }

      // loadFrameData must run before applyStateSpeed, which adds to the velocity it installs.
      // Collisions are resolved on the final velocity and only then does moveWithVelocity apply
      // it, so the platform and layer updates in between see the previous tick's position.
      this.loadFrameData();
      this.applyStateSpeed();
      if(this.game.boardState != null) {
         this.game.boardState.movePlatforms();
         this.game.boardState.checkCollisions();
      }

      this.game.layer.collideWithPlayer();
      this.game.layer.advance();
      this.game.layer.updateCollectibles();
      this.resolveCollisions();
      this.checkEnemyHit();
      this.moveWithVelocity();
      advanceFrameCounter();
   }

   /**
    * Adds state-dependent movement on top of the frame's own velocity; only states 1, 2, 3, 4, 5,
    * 7, 10, 14 and 15 are affected.
    */
   private void applyStateSpeed() {
      switch(this.player.state) {
      case 1:
         int blocked = 0;
         // Walking is blocked by a live, active entity whose anim is not 4 when it overlaps the
         // player vertically and its center lies within two tiles ahead. The check is skipped
         // while invincible or shieldOn.
         if(!invincible && !shieldOn) {
            for(int idx = this.game.board.count - 1; idx >= 0; --idx) {
               if(!this.game.board.entities[idx].dead && this.game.board.entities[idx].anim != 4 && this.game.board.entities[idx].active) {
                  Rect playerSpan = new Rect();
                  Rect enemySpan = new Rect();
                  // only the vertical ranges are compared
                  playerSpan.x = 0;
                  playerSpan.y = (short)this.player.position.y;
                  playerSpan.width = 1;
                  playerSpan.height = (short)this.player.position.height;
                  enemySpan.x = 0;
                  enemySpan.y = (short)this.game.board.entities[idx].rect.y;
                  enemySpan.width = 1;
                  enemySpan.height = (short)this.game.board.entities[idx].rect.height;
                  if(LoadingScreen.overlaps(playerSpan, enemySpan)) {
                     int dx;
                     // dx is the player's center minus the entity's center, both cut to 16 bits.
                     // With tileWidth 16 the window is 32 pixels: centers of 100 and 120 give dx
                     // -20, which blocks a player facing right, while dx 20 blocks one facing
                     // left.
                     if((dx = (short)(this.player.position.x + (this.player.position.width >> 1)) - (short)(this.game.board.entities[idx].rect.x + (this.game.board.entities[idx].rect.width >> 1))) < 0 && dx > -(TileMap.tileWidth << 1) && !this.player.facingLeft) {
                        blocked = 1;
                     } else if(dx > 0 && dx < TileMap.tileWidth << 1 && this.player.facingLeft) {
                        blocked = 1;
                     }
                  }
               }
            }
         }

         // Unblocked walking adds 5 in the direction of the mode.
         if(blocked == 0) {
            if(this.player.mode == 0) {
               this.player.velocity.x += 5;
               return;
            }

            if(this.player.mode == 1) {
               this.player.velocity.x -= 5;
               return;
            }
         }
         break;
      case 2:
      case 3:
         // In states 2 and 3 the held keys steer by 8, with left checked first.
         if(this.leftHeld) {
            this.player.velocity.x -= 8;
            return;
         }

         if(this.rightHeld) {
            this.player.velocity.x += 8;
            return;
         }
         break;
      case 4:
      case 5:
         // States 4 and 5 keep moving 8 in the mode's direction regardless of the keys.
         if(this.player.mode == 0) {
            this.player.velocity.x += 8;
            return;
         }

         if(this.player.mode == 1) {
            this.player.velocity.x -= 8;
            return;
         }
         break;
      // State 7 steers by 8 with the keys and always adds 5 downward.
      case 7:
         if(this.leftHeld) {
            this.player.velocity.x -= 8;
         } else if(this.rightHeld) {
            this.player.velocity.x += 8;
         }

         this.player.velocity.y += 5;
         return;
      case 10:
         // From frame 1 on, state 10 sets x speed to 2 against the facing direction, replacing the
         // frame's value rather than adding to it.
         if(this.player.frame > 0) {
            if(this.player.facingLeft) {
               this.player.velocity.x = 2;
               return;
            }

            if(!this.player.facingLeft) {
               this.player.velocity.x = -2;
               return;
            }
         }
         break;
      case 14:
      case 15:
         // States 14 and 15 set x speed to 2 in the facing direction.
         if(this.player.facingLeft) {
            this.player.velocity.x = -2;
            return;
         }

         if(!this.player.facingLeft) {
            this.player.velocity.x = 2;
            return;
         }
      }

   }

   /**
    * Sweeps the frame's collision box along the velocity through TileMap, then corrects position
    * and velocity for each reported side: left wall, right wall, ceiling, then floor. Wall fixes
    * read TileMap.hitRectX and ceiling and floor fixes read TileMap.hitRectY after sweepCollide
    * returns.
    */
   private void resolveCollisions() {
      Rect body = new Rect();
      Rect motion = new Rect();
      if(this.player.mode == 1) {
         // In mode 1 the box is mirrored inside the frame: a width of 30 with box x 5 and box
         // width 12 puts the box 30 - 5 - 12 = 13 pixels from the left.
         body.x = this.player.position.x + (this.player.position.width - this.stageData.frames[this.player.state].parts[this.player.frame].box.x - this.stageData.frames[this.player.state].parts[this.player.frame].box.width);
      } else {
         body.x = this.player.position.x + this.stageData.frames[this.player.state].parts[this.player.frame].box.x;
      }

      body.y = this.player.position.y + this.stageData.frames[this.player.state].parts[this.player.frame].box.y;
      body.width = this.stageData.frames[this.player.state].parts[this.player.frame].box.width;
      body.height = this.stageData.frames[this.player.state].parts[this.player.frame].box.height;
      motion.x = this.player.velocity.x;
      motion.width = this.player.velocity.width;
      motion.y = this.player.velocity.y;
      motion.height = this.player.velocity.height;
      // While the actor held by game is in state 8, the body shrinks to a 2-pixel-wide column at
      // that frame's getPosition point. Horizontal motion becomes zero x with a fixed width taken
      // from the box of state 0's first part, halved in mode 0.
      if(this.game.actor.player.state == 8) {
         this.game.cursor = this.game.actor.stageData.getPosition(8, this.game.actor.player.frame);
         if(this.game.actor.player.mode == 0) {
            body.x = this.game.actor.player.position.x + this.game.cursor.x;
            body.width = 2;
            motion.x = 0;
            motion.width = this.stageData.frames[0].parts[0].box.width >> 1;
         } else {
            body.x = this.player.position.x + this.player.position.width - this.game.cursor.x;
            body.width = 2;
            motion.x = 0;
            motion.width = this.stageData.frames[0].parts[0].box.width;
         }
      }

      // The returned byte carries one bit per side, and each test below masks one flag.
      byte hits = TileMap.sweepCollide(body, motion, 1);
      if((hits & TileMap.FLAG_WALL_LEFT) == TileMap.FLAG_WALL_LEFT) {
         // During state 8 on a platform, a wall on either side stops horizontal motion.
         if(this.player.state == 8 && this.game.boardState != null && this.game.boardState.onPlatform) {
            this.player.velocity.x = 0;
         }

         if(this.player.state == 7) {
            this.player.velocity.x = 0;
         }

         // States 4, 5 and 7 are pushed to one tile right of hitRectX.x only while facing left and
         // not already left of it, and states 5 and 7 also need the player's top above the row
         // bottom derived from hitRectX.y.
         if(this.player.state != 0 && this.player.state != 1) {
            if(this.player.state == 4) {
               if(this.player.facingLeft && this.player.position.x >= TileMap.hitRectX.x) {
                  this.player.velocity.x = 0;
                  this.player.position.x = TileMap.hitRectX.x + TileMap.tileWidth;
                  this.player.position.width = this.stageData.frames[this.player.state].parts[this.player.frame].width;
               }
            } else if((this.player.state == 7 || this.player.state == 5) && this.player.facingLeft && this.player.position.x >= TileMap.hitRectX.x && this.player.position.y < TileMap.hitRectX.y * TileMap.tileHeight + TileMap.tileHeight) {
               this.player.velocity.x = 0;
               this.player.position.x = TileMap.hitRectX.x + TileMap.tileWidth;
               this.player.position.width = this.stageData.frames[this.player.state].parts[this.player.frame].width;
            }
         } else if(this.player.position.y < TileMap.hitRectX.y * TileMap.tileHeight + TileMap.tileHeight) {
            this.player.velocity.x = 0;
            this.player.position.x = TileMap.hitRectX.x + TileMap.tileWidth + this.stageData.frames[0].parts[0].width - this.stageData.frames[this.player.state].parts[this.player.frame].width;
            this.player.position.width = this.stageData.frames[this.player.state].parts[this.player.frame].width;
         }

         if(this.player.state != 3 && this.player.state != 2) {
            if(this.player.state == 10) {
               this.player.velocity.x = 0;
               this.player.position.x = TileMap.hitRectX.x + TileMap.tileWidth;
               this.player.position.width = this.stageData.frames[this.player.state].parts[this.player.frame].width;
            }
         } else if(this.player.velocity.x < 0 && this.player.position.x >= TileMap.hitRectX.x && this.player.position.y < TileMap.hitRectX.y * TileMap.tileHeight + TileMap.tileHeight) {
            int push = 1;
            int left = this.player.position.x;
            int top = this.player.position.y;
            if((hits & TileMap.FLAG_FLOOR) == TileMap.FLAG_FLOOR && top < TileMap.hitRectX.y && left < TileMap.hitRectX.x + TileMap.tileWidth) {
               push = 0;
            }

            if(push != 0) {
               this.player.velocity.x = 0;
               this.player.position.x = TileMap.hitRectX.x + TileMap.tileWidth;
               this.player.position.width = this.stageData.frames[this.player.state].parts[this.player.frame].width;
            }
         }
      }

      // Right walls mirror the left-wall rules and place the right edge on hitRectX.x. States 0
      // and 1 use state 0's first width for this, while other states use their current frame
      // width.
      if((hits & TileMap.FLAG_WALL_RIGHT) == TileMap.FLAG_WALL_RIGHT) {
         if(this.player.state == 8 && this.game.boardState != null && this.game.boardState.onPlatform) {
            this.player.velocity.x = 0;
         }

         if((this.player.state == 0 || this.player.state == 1) && this.player.position.y < TileMap.hitRectX.y * TileMap.tileHeight + TileMap.tileHeight) {
            this.player.velocity.x = 0;
            this.player.position.x = TileMap.hitRectX.x - this.stageData.frames[0].parts[0].width;
            this.player.position.width = this.stageData.frames[this.player.state].parts[this.player.frame].width;
         }

         if(this.player.state == 4) {
            if(!this.player.facingLeft && this.player.position.x <= TileMap.hitRectX.x) {
               this.player.velocity.x = 0;
               this.player.position.x = TileMap.hitRectX.x - this.stageData.frames[this.player.state].parts[this.player.frame].width;
               this.player.position.width = this.stageData.frames[this.player.state].parts[this.player.frame].width;
            }
         } else if(this.player.state != 2 && this.player.state != 7 && this.player.state != 5) {
            // State 3 keeps its position when floor was also hit, its top is above hitRectX.y and
            // its center has reached hitRectX.x.
            if(this.player.state == 3) {
               if(!this.player.facingLeft && this.player.position.x <= TileMap.hitRectX.x && this.player.position.y < TileMap.hitRectX.y * TileMap.tileHeight + TileMap.tileHeight) {
                  int push = 1;
                  int left = this.player.position.x;
                  int top = this.player.position.y;
                  int width = this.player.position.width;
                  if((hits & TileMap.FLAG_FLOOR) == TileMap.FLAG_FLOOR && top < TileMap.hitRectX.y && left + (width >> 1) >= TileMap.hitRectX.x) {
                     push = 0;
                  }

                  if(push != 0) {
                     this.player.velocity.x = 0;
                     this.player.position.x = TileMap.hitRectX.x - this.stageData.frames[this.player.state].parts[this.player.frame].width;
                     this.player.position.width = this.stageData.frames[this.player.state].parts[this.player.frame].width;
                  }
               }
            } else if(this.player.state == 10) {
               this.player.velocity.x = 0;
               this.player.position.x = TileMap.hitRectX.x - this.stageData.frames[this.player.state].parts[this.player.frame].width;
               this.player.position.width = this.stageData.frames[this.player.state].parts[this.player.frame].width;
            }
         } else if(!this.player.facingLeft && this.player.position.x <= TileMap.hitRectX.x && this.player.position.y < TileMap.hitRectX.y * TileMap.tileHeight + TileMap.tileHeight) {
            this.player.velocity.x = 0;
            this.player.position.x = TileMap.hitRectX.x - this.stageData.frames[this.player.state].parts[this.player.frame].width;
            this.player.position.width = this.stageData.frames[this.player.state].parts[this.player.frame].width;
         }
      }

      // A ceiling hit is ignored when it comes with a wall on one side and the ceiling tile lies
      // beyond the wall tile in that direction, which leaves the wall handling above to decide.
      if((hits & TileMap.FLAG_CEILING) == TileMap.FLAG_CEILING) {
         int bump = 1;
         if((hits & TileMap.FLAG_WALL_RIGHT) == TileMap.FLAG_WALL_RIGHT) {
            if(TileMap.hitRectX.x < TileMap.hitRectY.x) {
               bump = 0;
            }
         } else if((hits & TileMap.FLAG_WALL_LEFT) == TileMap.FLAG_WALL_LEFT && TileMap.hitRectX.x > TileMap.hitRectY.x) {
            bump = 0;
         }

         if(bump != 0) {
            int underCeiling = 1;
            // A second probe at the player's horizontal middle, placed 2 pixels above the ceiling
            // tile's bottom, must report a ceiling flag too before anything is stopped.
            this.game.cursor.x = this.player.position.width >> 1;
            this.game.cursor.y = 0;
            Rect probe;
            (probe = new Rect()).x = this.player.position.x;
            probe.y = this.player.position.y;
            probe.width = this.player.position.width;
            probe.height = this.player.position.height;
            probe.y = TileMap.hitRectY.y + TileMap.tileHeight - 2;
            if((TileMap.probeCollide(probe, this.game.cursor) & TileMap.FLAG_CEILING) != TileMap.FLAG_CEILING) {
               underCeiling = 0;
            }

            // A rising state 2 stops under the ceiling. With no direction held it switches
            // straight to state 3 frame 0; otherwise jumpLocked keeps it at zero vertical speed
            // while it stays in state 2 or 4.
            if(this.player.state == 2 && underCeiling != 0) {
               this.player.velocity.y = 0;
               this.player.position.y = TileMap.hitRectY.y + TileMap.tileHeight;
               if(!this.leftHeld && !this.rightHeld) {
                  this.player.state = 3;
                  this.player.frame = 0;
                  this.player.position.width = this.stageData.frames[3].parts[0].width;
                  jumpLocked = false;
               } else {
                  jumpLocked = true;
               }
            } else if(this.player.state == 4 && underCeiling != 0 && (TileMap.hitRectY.x != TileMap.hitRectX.x || TileMap.hitRectY.y != TileMap.hitRectX.y)) {
               this.player.velocity.y = 0;
               this.player.position.y = TileMap.hitRectY.y + TileMap.tileHeight;
               jumpLocked = true;
            }
         }
      }

      // Standing on a moving platform, or game.layer.anyPressed being set, skips the whole floor
      // handling, both landing and falling.
      int carried = 0;
      if(this.game.boardState != null && this.game.boardState.onPlatform) {
         carried = 1;
      }

      if(this.game.layer != null && this.game.layer.anyPressed) {
         carried = 1;
      }

      if((hits & TileMap.FLAG_FLOOR) == TileMap.FLAG_FLOOR && carried == 0) {
         int onFloor = 1;
         // Outside states 2, 4, 8, 11, 19, 21 and 22, a floor hit is double-checked with a probe
         // at the feet center. The probe is nudged by one pixel in state 3 and in frame 1 of state
         // 1 facing right, and placed at half of state 0's first width in frame 1 of state 1
         // facing left.
         if(this.player.state != 2 && this.player.state != 8 && this.player.state != 4 && this.player.state != 11 && this.player.state != 22 && this.player.state != 21 && this.player.state != 19) {
            this.game.cursor = this.stageData.getPosition(this.player.state, this.player.frame);
            this.game.cursor.x = this.player.position.width >> 1;
            if(this.player.state == 1 && this.player.frame == 1) {
               if(this.player.facingLeft) {
                  this.game.cursor.x = this.stageData.frames[0].parts[0].width >> 1;
               } else {
                  this.game.cursor.x = this.game.cursor.x + 1;
               }
            }

            if(this.player.state == 3) {
               if(this.player.facingLeft) {
                  this.game.cursor.x = this.game.cursor.x - 1;
               } else {
                  this.game.cursor.x = this.game.cursor.x + 1;
               }
            }

            Rect probe;
            (probe = new Rect()).x = this.player.position.x;
            probe.y = this.player.position.y;
            probe.width = this.player.position.width;
            probe.height = this.player.position.height;
            probe.y = TileMap.hitRectY.y - this.stageData.frames[this.player.state].parts[this.player.frame].height;
            // No floor under the center means the player hangs over an edge. It is moved into a
            // neighbouring column without a floor flag, trying the right one first, and made to
            // fall in state 7 unless it is already in state 3.
            if((TileMap.probeCollide(probe, this.game.cursor) & TileMap.FLAG_FLOOR) != TileMap.FLAG_FLOOR) {
               int column = TileMap.hitRectY.x / TileMap.tileWidth;
               int row = TileMap.hitRectY.y / TileMap.tileHeight;
               // move into a neighbouring column that has no floor
               for(int col = column + 1; col >= column - 1; --col) {
                  if(col != column && col >= 0 && col < TileMap.mapWidthPx / TileMap.tileWidth && (TileMap.lowNibble(TileMap.attributes[row][col]) & TileMap.FLAG_FLOOR) != TileMap.FLAG_FLOOR) {
                     if(col < column) {
                        // For the left column, the state 7 frame ends 2 pixels short of the
                        // current column. With tileWidth 16, column 5 and a fall width of 20, col
                        // 4 gives x = 64 - 20 + 16 - 2 = 58, a right edge of 78 against a column
                        // start of 80.
                        this.player.position.x = col * TileMap.tileWidth - this.stageData.frames[7].parts[0].width + TileMap.tileWidth - 2;
                        break;
                     }

                     if(col > column) {
                        this.player.position.x = col * TileMap.tileWidth;
                        break;
                     }
                  }
               }

               this.player.position.width = this.stageData.frames[7].parts[0].width;
               this.player.velocity.x = 0;
               if(this.player.state != 3) {
                  this.player.state = 7;
                  this.player.frame = 0;
               }

               onFloor = 0;
            } else {
               onFloor = 1;
            }
         }

         // Landing from state 7, 3 or 5 snaps the feet to hitRectY.y and requests pose 6 when no
         // input flag is set, otherwise pose 0.
         if((this.player.state == 7 || this.player.state == 3 || this.player.state == 5) && onFloor != 0) {
            this.player.velocity.y = 0;
            this.player.position.y = TileMap.hitRectY.y - this.stageData.frames[this.player.state].parts[this.player.frame].height;
            if(!this.downPressed && !this.actionPressed && !this.leftHeld && !this.rightHeld && !this.upPressed) {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame, 6, this.player.facingLeft);
               this.game.setActorPose(6, this.game.cursor);
            } else {
               this.game.cursor = this.stageData.getOffset(this.player.state, this.player.frame, 0, this.player.facingLeft);
               this.game.setActorPose(0, this.game.cursor);
            }
         }
      } else if((hits & TileMap.FLAG_FLOOR) != TileMap.FLAG_FLOOR && carried == 0 && (this.player.state == 0 || this.player.state == 1)) {
         this.player.state = 7;
         this.player.frame = 0;
      }

      // Applied last, so no branch above can restore vertical speed while the lock is set.
      if(jumpLocked && (this.player.state == 4 || this.player.state == 2)) {
         this.player.velocity.y = 0;
      }

   }

   /**
    * Installs the current frame's movement Rect as velocity, with x negated when facing left;
    * applyStateSpeed and resolveCollisions then work on that Rect.
    */
   private void loadFrameData() {
      this.player.velocity = this.stageData.getRect(this.player.state, this.player.frame);
      if(this.player.facingLeft) {
         this.player.velocity.x = -this.player.velocity.x;
      }

   }

   /**
    * Looks for one board entity to hit during the striking frames (state 8 frames 3, 4 and 8, and
    * state 12 frame 1) and sends it into a hit pose.
    */
   private void checkEnemyHit() {
      byte target;
      found: {
         if(this.player.state == 8 && (this.player.frame == 3 || this.player.frame == 4 || this.player.frame == 8) || this.player.state == 12 && this.player.frame == 1) {
            // Scans from the last entity down, so the qualifying entity with the highest index
            // wins. The labelled block leaves target at -1 only when the scan finds nothing.
            for(int idx = this.game.board.count - 1; idx >= 0; --idx) {
               if(LoadingScreen.overlaps(this.player.position, this.game.board.entities[idx].rect)) {
                  boolean inReach = true;
                  // For state 8, the vertical reach leaves out one tile at the bottom of the
                  // player's height.
                  if(this.player.state == 8) {
                     Rect playerSpan = new Rect();
                     Rect enemySpan = new Rect();
                     playerSpan.x = 0;
                     playerSpan.y = (short)this.player.position.y;
                     playerSpan.width = 1;
                     playerSpan.height = (short)(this.player.position.height - TileMap.tileHeight);
                     enemySpan.x = 0;
                     enemySpan.y = (short)this.game.board.entities[idx].rect.y;
                     enemySpan.width = 1;
                     enemySpan.height = (short)this.game.board.entities[idx].rect.height;
                     inReach = LoadingScreen.overlaps(playerSpan, enemySpan);
                  }

                  // Group 0 entities can be hit unless their anim is 2 or 4, and group 1 entities
                  // only with anim 1.
                  if(!this.game.board.entities[idx].dead && inReach && (this.game.board.entities[idx].anim != 2 && this.game.board.entities[idx].anim != 4 && this.game.board.entities[idx].group == 0 || this.game.board.entities[idx].anim == 1 && this.game.board.entities[idx].group == 1)) {
                     short playerCenter = (short)(this.player.position.x + (this.player.position.width >> 1));
                     short enemyCenter = (short)(this.game.board.entities[idx].rect.x + (this.game.board.entities[idx].rect.width >> 1));
                     // The entity must be on the side the player faces; equal centers count for
                     // either facing.
                     if(playerCenter <= enemyCenter && !this.player.facingLeft) {
                        target = (byte)idx;
                        break found;
                     }

                     if(playerCenter >= enemyCenter && this.player.facingLeft) {
                        target = (byte)idx;
                        break found;
                     }
                  }
               }
            }
         }

         target = -1;
      }

      if(target != -1) {
         byte side = this.game.board.entities[target].group;
         byte anim = this.game.board.entities[target].anim;
         byte frame = this.game.board.entities[target].frame;
         boolean flipped = this.game.board.entities[target].facingLeft;
         // Group 0 gets board pose 2. Group 1 gets pose 3 and sets ActorGroup.hitDamage to 13 when
         // player and entity face the same way, and to 7 when they face each other.
         if(side == 0) {
            this.game.cursor = this.game.board.sprites[side].getOffset(anim, frame, 2, flipped);
            this.game.setBoardPose(2, this.game.cursor, 0, target);
            return;
         }

         if(side == 1) {
            this.game.cursor = this.game.board.sprites[side].getOffset(anim, frame, 3, flipped);
            this.game.setBoardPose(3, this.game.cursor, 0, target);
            if(!this.player.facingLeft) {
               if(!flipped) {
                  ActorGroup.hitDamage = 13;
                  return;
               }

               ActorGroup.hitDamage = 7;
               return;
            }

            if(this.player.facingLeft) {
               if(flipped) {
                  ActorGroup.hitDamage = 13;
                  return;
               }

               ActorGroup.hitDamage = 7;
            }
         }
      }

   }

   /**
    * Clamps health to 0..100, so 5 plus -20 gives 0 and 95 plus 20 gives 100. update reacts to 0,
    * not this method.
    */
   public final void addHealth(int amount) {
      this.player.health += amount;
      if(this.player.health < 0) {
         this.player.health = 0;
      }

      if(this.player.health > 100) {
         this.player.health = 100;
      }

   }

   /**
    * The countdown is paused during states 19 and 20 and while LoadingScreen.animating is set.
    */
   private void tickHealthDrain() {
      if(drainTimer > 0L && this.player.state != 19 && this.player.state != 20 && !LoadingScreen.animating) {
         drainTimer -= LoadingScreen.ticker.frameDelta;
      }

      if(drainTimer <= 0L) {
         this.addHealth(-2);
         drainTimer = 3000L;
      }

   }

   /**
    * Uses the same pause rules as tickHealthDrain. Each expiry costs 2 energy and also restarts
    * the health drain.
    */
   private void tickShieldTimer() {
      if(shieldTimer > 0L && this.player.state != 19 && this.player.state != 20 && !LoadingScreen.animating) {
         shieldTimer -= LoadingScreen.ticker.frameDelta;
      }

      if(shieldTimer <= 0L) {
         this.addEnergy(-2);
         drainTimer = 3000L;
         shieldTimer = 650L;
      }

   }

   /**
    * Clamps energy to 0..100. Only an attempt to go below 0 turns shieldOn off, so landing exactly
    * on 0 keeps the shield on.
    */
   public final void addEnergy(int amount) {
      this.player.energy += amount;
      if(this.player.energy < 0) {
         this.player.energy = 0;
         shieldOn = false;
      }

      if(this.player.energy > 100) {
         this.player.energy = 100;
      }

   }

   /**
    * Tests tile attributes near a sprite for one flag. row is the tile row holding the pixel just
    * above bottom (bottom 64 with tileHeight 16 gives row 3), and column is the one holding x.
    * Only FLAG_CEILING, FLAG_WALL_LEFT and FLAG_WALL_RIGHT are tested; any other flag gives false.
    */
   public final boolean touchesTile(int flag, int x, int bottom, int endX, int state) {
      short row = (short)(bottom / TileMap.tileHeight - 1);
      short column = (short)(x / TileMap.tileWidth);
      if(flag == TileMap.FLAG_CEILING) {
         byte height;
         // The ceiling test scans upward over as many rows as part 0 of the given state is tall,
         // rounded up. It also needs the sprite's top, bottom minus that height, to be at or above
         // each matched row's bottom.
         short rows = (short)((height = this.stageData.frames[state].parts[0].height) / TileMap.tileHeight);
         if(bottom % TileMap.tileHeight != 0) {
            --row;
         }

         if(height % TileMap.tileHeight != 0) {
            ++rows;
         }

         for(int i = 0; i < rows; ++i) {
            if((TileMap.lowNibble(TileMap.attributes[row - i][column]) & TileMap.FLAG_CEILING) == TileMap.FLAG_CEILING && bottom - height <= (row - i) * TileMap.tileHeight + TileMap.tileHeight) {
               return true;
            }
         }
      }

      if(flag == TileMap.FLAG_WALL_LEFT) {
         // The wall tests walk along one row from x's column to endX's column, leftward for the
         // left flag and rightward for the right flag, and stop at the first match. The loop runs
         // zero times if endX lies on the other side.
         short lastColumn = (short)(endX / TileMap.tileWidth);

         for(int col = column; col >= lastColumn; --col) {
            if((TileMap.lowNibble(TileMap.attributes[row][col]) & TileMap.FLAG_WALL_LEFT) == TileMap.FLAG_WALL_LEFT) {
               return true;
            }
         }
      }

      if(flag == TileMap.FLAG_WALL_RIGHT) {
         short lastColumn = (short)(endX / TileMap.tileWidth);

         for(int col = column; col <= lastColumn; ++col) {
            if((TileMap.lowNibble(TileMap.attributes[row][col]) & TileMap.FLAG_WALL_RIGHT) == TileMap.FLAG_WALL_RIGHT) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Advances only during gameState 0 while nothing is animating, so the overlay frame stays still
    * otherwise.
    */
   private static void advanceFrameCounter() {
      if(LoadingScreen.gameState == 0 && !LoadingScreen.animating) {
         ++animFrame;
         if(animFrame >= 3) {
            animFrame = 0;
         }
      }

   }

   /**
    * Draws the player at its world position minus the scroll, then draws the overlay while
    * invincible or shieldOn.
    */
   public final void paint(Graphics g) {
      this.stageData.drawFrame(g, this.player.facingLeft, this.player.state, this.player.frame, this.player.position.x - LoadingScreen.scrollX, this.player.position.y - LoadingScreen.scrollY);
      if(invincible || shieldOn) {
         int drawX;
         int drawY;
         // Three overlay frames lie side by side in effectSprite, at source x 0, 20 and 41 with
         // widths 20, 21 and 23 and heights 19, 22 and 25, all from row 0; animFrame picks one.
         int[] srcX = new int[]{0, 20, 41};
         int[] srcY = new int[4];
         int[] widths = new int[]{20, 21, 23};
         int[] heights = new int[]{19, 22, 25};
         int[] offsetX = new int[]{-10, -10, -10};
         int[] offsetY = new int[]{-23, -22, -25};
         this.game.cursor = this.stageData.getPosition(this.player.state, this.player.frame);
         // The overlay is anchored to the frame's getPosition point, measured from the right edge
         // when facing left. It is then shifted 10 pixels left and 22 to 25 pixels up, depending
         // on the frame.
         drawX = this.player.position.x + this.game.cursor.x + offsetX[animFrame % 3] - LoadingScreen.scrollX;
         if(this.player.facingLeft) {
            drawX = this.player.position.x + this.player.position.width - this.game.cursor.x + offsetX[animFrame % 3] - LoadingScreen.scrollX;
         }

         drawY = this.player.position.y + this.game.cursor.y + offsetY[animFrame % 3] - LoadingScreen.scrollY;
         Surface.drawImageRegion(g, this.effectSprite, drawX, drawY, srcX[animFrame % 3], srcY[animFrame % 3], widths[animFrame % 3], heights[animFrame % 3], 0);
      }

   }
}
