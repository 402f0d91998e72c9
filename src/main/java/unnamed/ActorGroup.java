/*
 * Loads, simulates and draws a level's enemies, which come in two groups sharing one array. load
 * reads each entity's box and state bytes from the data stream. setStage builds the sprite sets
 * and per-stage tuning, and recolours the group-1 sheet on some stages. update then runs each
 * frame: it advances every live entity's animation state machine, picks its next animation from
 * the player's position, moves it against the tile map and checks whether its attack box hits the
 * player. paint draws what is visible. The sprite sets are indexed by group. screen.cursor serves
 * as scratch space for pose offsets. The static tuning fields are shared by every entity, so
 * setStage and load must run before update or paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActorGroup implements Renderable {

  /**
   * Gives access to the player's position and pose, the pose setters, the cursor scratch value and
   * the exit area.
   */
  private LoadingScreen screen;
  /**
   * Number of records read by load; every loop is bounded by this value rather than by
   * entities.length, and clearEntities does not reset it.
   */
  int count;
  public Entity[] entities;
  /**
   * Indexed by GROUP_BUGGY or GROUP_HELIOS; slot 1 is filled only on stages 2, 5, 7 and 9.
   */
  public SpriteSet[] sprites;
  /**
   * Health taken from a group-0 entity when its hurt animation ends; at 100 it equals the starting
   * health set in load, so one hurt cycle takes 100 to 0 and the death check follows.
   */
  private static int attackCost;
  /**
   * Health taken from a group-1 entity each time its hurt animation ends; this class only reads
   * it.
   */
  public static int hitDamage;
  /**
   * Count of finished group-1 attacks since the last rest; being static, it is shared by every
   * group-1 entity.
   */
  private static int spawnCount;
  /**
   * Number of attacks after which a group-1 entity rests: 2, 3, 4 or 5, depending on the stage.
   */
  private static int spawnLimit;
  /**
   * Rest length loaded into TIMER_ANIM, counted down in the same units as ticker.frameDelta.
   */
  private static int spawnDelay;

  public ActorGroup(LoadingScreen screen) {
    this.screen = screen;
    // Both slots start null; setStage fills them.
    sprites = new SpriteSet[2];
  }

  /**
   * Each record is four shorts for the box, then eight bytes in a fixed order: group, mode, anim,
   * facing flag, frame, dead flag, health, active flag. Reading out of that order would misalign
   * every later record.
   */
  public final void load(int dataSize) {
    ResourceArchive.sizeOf(dataSize);
    count = DataReader.readShort();
    entities = new Entity[count];
    short n = 0;
    while (n < count) {
      entities[n] = new Entity();
      entities[n].rect.x = DataReader.readShort();
      entities[n].rect.y = DataReader.readShort();
      entities[n].rect.width = DataReader.readShort();
      entities[n].rect.height = DataReader.readShort();
      entities[n].group = GameCanvasBase.readByte();
      entities[n].mode = GameCanvasBase.readByte();
      entities[n].anim = GameCanvasBase.readByte();
      byte facingLeft = GameCanvasBase.readByte();
      // Flags are true only for the exact value 1; any other byte reads as false.
      entities[n].facingLeft = facingLeft == 1;
      entities[n].frame = GameCanvasBase.readByte();
      byte dead = GameCanvasBase.readByte();
      entities[n].dead = dead == 1;
      entities[n].health = GameCanvasBase.readByte();
      byte active = GameCanvasBase.readByte();
      entities[n].active = active == 1;
      // The health byte from the stream has already been consumed, which keeps the stream aligned,
      // but every entity starts from 100 here.
      entities[n].health = 100;
      int timers = 0;
      // The timer count matches the TIMER_ constants: group 0 uses only TIMER_ATTACK, while group
      // 1 also uses TIMER_ANIM for resting.
      if (entities[n].group == GROUP_BUGGY) {
        timers = 1;
      } else if (entities[n].group == GROUP_HELIOS) {
        timers = 2;
        // Group-1 health depends on the level: 100 >> 2 = 25 on level 2, 100 >> 1 = 50 on level 5,
        // 100 * 3 / 4 = 75 on level 7, and 100 on any other level.
        if (LoadingScreen.level == 2) {
          entities[n].health = 100 >> 2;
        }
        if (LoadingScreen.level == 5) {
          entities[n].health = 100 >> 1;
        }
        if (LoadingScreen.level == 7) {
          entities[n].health = 100 * 3 / 4;
        }
      }
      // New long arrays start at zero, so the attack cooldown has already expired and the first
      // attack is allowed at once.
      entities[n].timers = new long[timers];
      // Setting nextAnim to the current animation means no change is queued at start.
      entities[n].nextAnim = entities[n].anim;
      n++;
    }
  }

  /**
   * Frees both sprite sets' images and drops the references; setStage must run again before
   * anything is drawn.
   */
  public final void release() {
    for (int n = 0; n < 2; n++) {
      if (sprites[n] != null) {
        sprites[n].releaseImages();
        sprites[n].clear();
        sprites[n] = null;
      }
    }
  }

  /**
   * Drops each entity's box, velocity and the entry itself, then the array. Because count is kept,
   * load must run again before update or paint.
   */
  public final void clearEntities() {
    for (short n = 0; n < count; n++) {
      if (entities[n].rect != null) {
        entities[n].rect = null;
      }
      if (entities[n].velocity != null) {
        entities[n].velocity = null;
      }
      if (entities[n] != null) {
        entities[n] = null;
      }
    }
    if (entities != null) {
      entities = null;
    }
  }

  /**
   * Treats palette as consecutive RGB byte triples. For each triple it searches original, whose
   * entries are packed colours: the shift by 16 gives red, the shift by 8 gives green and the low
   * byte gives blue. On a match it writes the replacement colour at the same index. The first
   * matching entry wins because of the break. The edits go into the palette array itself, which is
   * also returned. For example, a palette of length 16 gives limit 12, so triples start at 0, 3, 6
   * and 9. Each match prints its list index to standard output, and each miss prints "-no-".
   */
  private static byte[] replaceColors(int[] original, int[] replacement, byte[] palette) {
    byte[] out = palette;
    int limit = palette.length - 4;
    int index = 0;
    boolean found = false;
    while (index < limit) {
      int start = 0;
      while (start < original.length) {
        if ((byte) (original[start] >> 16) == palette[index]
                && (byte) (original[start] >> 8) == palette[index + 1]
                && (byte) original[start] == palette[index + 2]) {
          byte r = (byte) (replacement[start] >> 16);
          byte g = (byte) (replacement[start] >> 8);
          byte b = (byte) replacement[start];
          out[index] = r;
          out[index + 1] = g;
          out[index + 2] = b;
          System.out.print(new StringBuffer(String.valueOf(start)).append(" , ").toString());
          found = true;
          break;
        }
        start++;
      }
      if (!found) {
        System.out.print("-no-");
      }
      index += 3;
      found = false;
    }
    return out;
  }

  /**
   * Every listed stage loads the group-0 sheet. Stages 2, 5, 7 and 9 also load the group-1 sheet
   * and reset the attack run, with spawnLimit rising from 2 to 5. A stage not listed loads
   * nothing, so sprites keeps whatever it held before.
   */
  public final void setStage(byte stage) {
    switch (stage) {
      case 0:
      case 1:
      case 3:
      case 4:
      case 6:
      case 8:
        sprites[GROUP_BUGGY] = new SpriteSet();
        sprites[GROUP_BUGGY].init(6144, 6145);
        attackCost = 100;
        break;
      case 2:
        sprites[GROUP_BUGGY] = new SpriteSet();
        sprites[GROUP_BUGGY].init(6144, 6145);
        attackCost = 100;
        sprites[GROUP_HELIOS] = new SpriteSet();
        sprites[GROUP_HELIOS].init(8192, 8194);
        spawnCount = 0;
        spawnLimit = 2;
        spawnDelay = 6000;
        break;
      case 5:
        sprites[GROUP_BUGGY] = new SpriteSet();
        sprites[GROUP_BUGGY].init(6144, 6145);
        attackCost = 100;
        sprites[GROUP_HELIOS] = new SpriteSet();
        sprites[GROUP_HELIOS].init(8192, 8194);
        spawnCount = 0;
        spawnLimit = 3;
        spawnDelay = 6000;
        break;
      case 7:
        sprites[GROUP_BUGGY] = new SpriteSet();
        sprites[GROUP_BUGGY].init(6144, 6145);
        attackCost = 100;
        sprites[GROUP_HELIOS] = new SpriteSet();
        sprites[GROUP_HELIOS].init(8192, 8194);
        spawnCount = 0;
        spawnLimit = 4;
        spawnDelay = 6000;
        break;
      case 9:
        sprites[GROUP_BUGGY] = new SpriteSet();
        sprites[GROUP_BUGGY].init(6144, 6145);
        attackCost = 100;
        sprites[GROUP_HELIOS] = new SpriteSet();
        sprites[GROUP_HELIOS].init(8192, 8194);
        spawnCount = 0;
        spawnLimit = 5;
        spawnDelay = 6000;
        break;
    }
    // recolour the second sprite sheet for these stages
    byte mode = stage;
    ActorGroup ag = this;
    // The palette is read on every call but is used only by the four recolour cases below.
    byte[] palette = ResourceArchive.readPalette(8194);
    byte[] temp = null;
    // handled stays true for stages that keep the sheet exactly as init loaded it; the recolour
    // cases clear it so the image is rebuilt.
    boolean handled = true;
    // Four packed colours to look for in the palette; each stage's replacement array is matched to
    // these by position.
    int[] original = {330538, 921658, 2238296, 3949166};
    switch (mode) {
      case 2:
        // On stage 2 the replacement array is the search list itself, so every matched colour is
        // rewritten to the same value.
        temp = replaceColors(original, original, palette);
        handled = false;
        break;
      case 5:
        temp = replaceColors(original, new int[]{6171, 6706, 2111558, 3754849}, palette);
        handled = false;
        break;
      case 7:
        temp = replaceColors(original, new int[]{1049619, 1969187, 3809341, 5716307}, palette);
        handled = false;
        break;
      case 9:
        temp = replaceColors(original, new int[]{1705232, 2557706, 4332314, 6044979}, palette);
        handled = false;
        break;
    }
    if (!handled) {
      // The edited bytes go through appendCrc32 before getImage decodes them, so this call must
      // come after replaceColors.
      GameCanvasBase.appendCrc32(temp);
      // The images that init loaded are replaced by a single image decoded from the recoloured
      // bytes.
      ag.sprites[GROUP_HELIOS].images = new ImageHolder[1];
      ag.sprites[GROUP_HELIOS].images[0] = new ImageHolder();
      ag.sprites[GROUP_HELIOS].images[0].image = ResourceArchive.getImage(8194, temp);
    }
  }
  /**
   * Group ids index sprites and choose between the two update paths.
   */
  private static final byte GROUP_BUGGY = 0;
  private static final byte GROUP_HELIOS = 1;

  /**
   * Only the moving animations are affected, the dash for group 0 and the walk for group 1. It
   * sets a horizontal speed of 2 in the facing direction; any other animation keeps the velocity
   * loadVelocity gave it.
   */
  private void applyBounds(byte entity) {

    if (entities[entity].group == GROUP_BUGGY) {
      switch (entities[entity].anim) {
        case ANIM_BUGGY_DASH:
          if (entities[entity].facingLeft == true) {
            entities[entity].velocity.x = -2;
          } else {
            entities[entity].velocity.x = 2;
          }
          break;
      }
    } else {
      switch (entities[entity].anim) {
        case ANIM_HELIOS_WALK:
          if (entities[entity].facingLeft == true) {
            entities[entity].velocity.x = -2;
          } else {
            entities[entity].velocity.x = 2;
          }
          break;
      }
    }
  }

  /**
   * Takes the per-frame rectangle of the current animation as the movement step and negates its x
   * when facing left, so frame data are written for right-facing movement.
   */
  private void loadVelocity(byte entity) {

    entities[entity].velocity = sprites[entities[entity].group].getRect(entities[entity].anim, entities[entity].frame);
    if (entities[entity].facingLeft == true) {
      entities[entity].velocity.x = -entities[entity].velocity.x;
    }
  }

  /**
   * Near means the horizontal centres are at most two tile widths apart and the vertical spans
   * overlap. Both test rectangles are 1 wide at x = 0, so overlaps compares only y. For example,
   * with tileWidth 16 and centres at 100 and 70, the gap is 30, which is within 32.
   */
  private boolean isPlayerNear(byte entity) {

    int s0_center_x;
    int s1_center_x;
    Rect s0 = new Rect();
    Rect s1 = new Rect();
    s0_center_x = screen.actor.player.position.x + (screen.actor.player.position.width >> 1);
    s1_center_x = entities[entity].rect.x + (entities[entity].rect.width >> 1);
    s0.x = 0;
    s0.y = (short) screen.actor.player.position.y;
    s0.width = 1;
    s0.height = (short) screen.actor.player.position.height;
    s1.x = 0;
    s1.y = (short) entities[entity].rect.y;
    s1.width = 1;
    s1.height = (short) entities[entity].rect.height;
    boolean overlap_y = LoadingScreen.overlaps(s0, s1);
    if (Math.abs(s0_center_x - s1_center_x) <= 2 * TileMap.tileWidth) {
      if (overlap_y == true) {
        return true;
      }
    }
    return false;
  }

  /**
   * Facing changes only while standing or moving, never mid-attack, hurt or death. The entity
   * faces right only when the player's centre is strictly to its right; equal centres make it face
   * left.
   */
  private void updateFacing(byte entity) {

    int s0_center_x;
    int s1_center_x;
    s0_center_x = screen.actor.player.position.x + (screen.actor.player.position.width >> 1);
    s1_center_x = entities[entity].rect.x + (entities[entity].rect.width >> 1);
    if (((entities[entity].anim == ANIM_BUGGY_STAND)
            || (entities[entity].anim == ANIM_BUGGY_DASH)) && (entities[entity].group == GROUP_BUGGY)
            || ((entities[entity].anim == ANIM_HELIOS_STAND)
            || (entities[entity].anim == ANIM_HELIOS_WALK)) && (entities[entity].group == GROUP_HELIOS)) {
      if (s0_center_x > s1_center_x) {
        entities[entity].facingLeft = false;
      } else {
        entities[entity].facingLeft = true;
      }
    }
  }

  /**
   * When facing left, x -= diff - vx keeps the right edge anchored while the frame width changes,
   * then adds the step. For example, with x = 100, a width growing from 20 to 24 and vx = -2, x
   * becomes 100 - (4 + 2) = 94. After the move, the box takes the new frame's size.
   */
  private void moveEntity(byte entity) {

    byte group = entities[entity].group;
    byte anim = entities[entity].anim;
    byte frame = entities[entity].frame;
    Part part = sprites[group].frames[anim].parts[frame];
    if (entities[entity].facingLeft == true) {
      int diff = part.width - entities[entity].rect.width;
      entities[entity].rect.x -= diff - entities[entity].velocity.x;
    } else {
      entities[entity].rect.x += entities[entity].velocity.x;
    }
    entities[entity].rect.y += entities[entity].velocity.y;
    entities[entity].rect.width = part.width;
    entities[entity].rect.height = part.height;
  }

  /**
   * The sweep runs on a copy so the entity's own box is not moved by the tile test. Hit type 3
   * turns a right-facing entity left, and 2 turns a left-facing one right.
   */
  private void sweepMove(byte entity) {

    Rect temp = new Rect();
    temp.x = entities[entity].rect.x;
    temp.y = entities[entity].rect.y;
    temp.width = entities[entity].rect.width;
    temp.height = entities[entity].rect.height;
    TileMap.sweepCollide(temp, entities[entity].velocity, 3);
    if ((TileMap.hitType == 3) || (TileMap.hitType == 2)) {
      if (isPlayerNear(entity) == true) {
        // stop dash when player nearby
        if (entities[entity].anim == ANIM_BUGGY_DASH) {
          // setBoardPose may shift the box by the cursor offset; restoring x keeps the entity
          // where it stopped.
          int old_x = entities[entity].rect.x;
          screen.cursor = sprites[entities[entity].group].getOffset(entities[entity].anim, entities[entity].frame, ANIM_BUGGY_STAND, entities[entity].facingLeft);
          screen.setBoardPose(ANIM_BUGGY_STAND, screen.cursor, MODE_BUGGY, entity);
          entities[entity].rect.x = old_x;
          entities[entity].nextAnim = ANIM_BUGGY_STAND;
          entities[entity].velocity.x = 0;
        }
      } else {
        // turn around at a wall while dashing
        switch (entities[entity].mode) {
          // Only mode-1 entities turn at walls; other modes just keep their velocity.
          case 1:
            if (entities[entity].anim == ANIM_BUGGY_DASH) {
              if ((TileMap.hitType == 3) && (entities[entity].facingLeft == false)) {
                entities[entity].facingLeft = true;
              } else if ((TileMap.hitType == 2) && (entities[entity].facingLeft == true)) {
                entities[entity].facingLeft = false;
              }
              applyBounds(entity);
            }
            break;
        }
      }
      // The step is re-read from the current frame for the possibly new facing or pose.
      loadVelocity(entity);
    }
  }

  /**
   * Hits land only while both sides have health, the player has neither invincibility nor a
   * shield, and the entity is past frame 0 of its attack. The player must also be standing,
   * running, jumping or landing, and not already in pain.
   */
  private void tryAttack(byte entity) {

    if ((entities[entity].health > 0) && (screen.actor.player.health > 0)) {
      if ((PlayerController.invincible == false) && (PlayerController.shieldOn == false)) {
        if (((entities[entity].anim == ANIM_BUGGY_ATTACK) && (entities[entity].frame > 0) && (entities[entity].group == GROUP_BUGGY))
                || ((entities[entity].anim == ANIM_HELIOS_ATTACK) && (entities[entity].frame > 0) && (entities[entity].group == GROUP_HELIOS))) {
          if (screen.actor.player.state != PAIN) {
            if ((screen.actor.player.state == STAND)
                    || (screen.actor.player.state == RUN)
                    || (screen.actor.player.state == JUMP)
                    || (screen.actor.player.state == LAND)) {
              Rect md = new Rect();
              // get player damage distance
              if (screen.actor.player.mode == 1) {
                md.x = screen.actor.player.position.x
                        + (screen.actor.player.position.width
                        - screen.actor.stageData.frames[screen.actor.player.state].parts[screen.actor.player.frame].box.x
                        - screen.actor.stageData.frames[screen.actor.player.state].parts[screen.actor.player.frame].box.width);
              } else {
                md.x = screen.actor.player.position.x + screen.actor.stageData.frames[screen.actor.player.state].parts[screen.actor.player.frame].box.x;
              }
              md.y = screen.actor.player.position.y + screen.actor.stageData.frames[screen.actor.player.state].parts[screen.actor.player.frame].box.y;
              md.width = screen.actor.stageData.frames[screen.actor.player.state].parts[screen.actor.player.frame].box.width;
              md.height = screen.actor.stageData.frames[screen.actor.player.state].parts[screen.actor.player.frame].box.height;
              // The entity's box is read through screen.board, so the hit test depends on that
              // board holding the same entities as this group.
              if (LoadingScreen.overlaps(screen.board.entities[entity].rect, md)) {
                // set player facing relative to target
                screen.actor.player.facingLeft = (entities[entity].facingLeft == false) ? true : false;
                screen.actor.player.mode = (screen.actor.player.facingLeft == false) ? (byte) 0 : (byte) 1;
                screen.cursor = screen.actor.stageData.getOffset(screen.actor.player.state, screen.actor.player.frame, PAIN, screen.actor.player.facingLeft);
                screen.setActorPose(PAIN, screen.cursor);
                // A running menu entry 2 is stopped when the player is hit.
                if (GameCanvas2.instance.menu.isActive(2)) {
                  GameCanvas2.instance.menu.stop();
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Dead entities are skipped entirely. A live entity's attack cooldown runs down every frame,
   * even while another animation plays.
   */
  public final void update() {
    for (byte n = 0; n < count; n++) {

      if (entities[n].dead == false) {
        // update timers
        entities[n].timers[TIMER_ATTACK] -= LoadingScreen.ticker.frameDelta;

        if (entities[n].group == GROUP_BUGGY) {
          // check delta height of player, AI only on same level
          int s0_top = screen.actor.player.position.y;
          int s0_bottom = s0_top + screen.actor.player.position.height;
          int s1_top = entities[n].rect.y;
          // A group-0 entity is active only while its top lies within the player's vertical span.
          if ((s1_top < s0_top) || (s1_top > s0_bottom)) {
            entities[n].active = false;
          } else {
            // check the tiles between buggy and player
            int y = (s1_top + entities[n].rect.height) / TileMap.tileHeight;
            int max_x, min_x, start_x;
            int player_x = (screen.actor.player.position.x + (screen.actor.player.position.width >> 1)) / TileMap.tileWidth;
            int entity_x = (entities[n].rect.x + (entities[n].rect.width >> 1)) / TileMap.tileWidth;
            if (player_x > entity_x) {
              max_x = player_x;
              min_x = entity_x;
            } else {
              max_x = entity_x;
              min_x = player_x;
            }
            start_x = max_x;
            boolean activate = true;
            for (int i = start_x; i >= min_x; i--) {
              byte tile = TileMap.lowNibble(TileMap.attributes[y][i]);
              byte hazard = TileMap.highNibble(TileMap.attributes[y - 1][i]);
              if ((tile & TileMap.FLAG_FLOOR) != TileMap.FLAG_FLOOR) {
                activate = false;
                break;
              } else if (hazard == 2 || hazard == 3) {
                activate = false;
                break;
              }
            }
            if (activate) {
              entities[n].active = true;
            } else {
              entities[n].active = false;
            }
          }

          byte group = entities[n].group;
          // take the queued animation while standing
          if (entities[n].anim == ANIM_BUGGY_STAND) {
            entities[n].anim = entities[n].nextAnim;
          }
          // Frame counters advance once per update. Stand loops to frame 0 and dash loops to frame
          // 1. Hurt, attack and die return to standing through setBoardPose once the last frame is
          // passed.
          switch (entities[n].anim) {
            case ANIM_BUGGY_STAND:
              byte anim = entities[n].anim;
              Frame frameSet = sprites[group].frames[anim];
              entities[n].frame++;
              if (entities[n].frame >= frameSet.partCount) {
                entities[n].anim = ANIM_BUGGY_STAND;
                entities[n].frame = 0;
              }
              break;

            case ANIM_BUGGY_DASH:
              anim = entities[n].anim;
              frameSet = sprites[group].frames[anim];
              entities[n].frame++;
              if (entities[n].frame >= frameSet.partCount) {
                entities[n].anim = ANIM_BUGGY_DASH;
                entities[n].frame = 1;
              }
              break;

            case ANIM_BUGGY_HURT:
              anim = entities[n].anim;
              frameSet = sprites[group].frames[anim];
              entities[n].frame++;
              if (entities[n].frame >= frameSet.partCount) {
                screen.cursor = sprites[group].getOffset(entities[n].anim, entities[n].frame - 1, ANIM_BUGGY_STAND, entities[n].facingLeft);
                screen.setBoardPose(ANIM_BUGGY_STAND, screen.cursor, MODE_BUGGY, n);
                // Health drops after the hurt animation finishes, not when the hit arrives.
                entities[n].health -= attackCost;
              }
              break;

            case ANIM_BUGGY_ATTACK:
              anim = entities[n].anim;
              frameSet = sprites[group].frames[anim];
              entities[n].frame++;
              if (entities[n].frame >= frameSet.partCount) {
                // extend attack cooldown
                entities[n].timers[TIMER_ATTACK] = 1000;
                screen.cursor = sprites[group].getOffset(entities[n].anim, entities[n].frame - 1, ANIM_BUGGY_STAND, entities[n].facingLeft);
                screen.setBoardPose(ANIM_BUGGY_STAND, screen.cursor, MODE_BUGGY, n);
              }
              break;

            case ANIM_BUGGY_DIE:
              anim = entities[n].anim;
              frameSet = sprites[group].frames[anim];
              entities[n].frame++;
              if (entities[n].frame >= frameSet.partCount) {
                entities[n].dead = true;
                screen.cursor = sprites[group].getOffset(entities[n].anim, entities[n].frame - 1, ANIM_BUGGY_STAND, entities[n].facingLeft);
                screen.setBoardPose(ANIM_BUGGY_STAND, screen.cursor, MODE_BUGGY, n);
              }
              break;
          }
          // handle death
          if ((entities[n].health <= 0) && (entities[n].anim != ANIM_BUGGY_DIE)) {
            entities[n].anim = ANIM_BUGGY_DIE;
            entities[n].frame = 0;
          }
          // The step is loaded here and again after the follow logic, because setBoardPose may
          // change the pose in between.
          loadVelocity(n);

          // follow behaviour
          switch (entities[n].mode) {
            case 1:
              if (entities[n].active) {
                if (isPlayerNear(n) == true) {
                  // face the player and attack once the cooldown has run out
                  if ((entities[n].anim == ANIM_BUGGY_STAND)
                          || (entities[n].anim == ANIM_BUGGY_DASH)) {
                    updateFacing(n);
                    if (entities[n].timers[TIMER_ATTACK] <= 0) {
                      screen.cursor = sprites[entities[n].group].getOffset(entities[n].anim, entities[n].frame, ANIM_BUGGY_STAND, entities[n].facingLeft);
                      screen.setBoardPose(ANIM_BUGGY_STAND, screen.cursor, MODE_BUGGY, n);
                      entities[n].nextAnim = ANIM_BUGGY_ATTACK;
                    } else {
                      screen.cursor = sprites[entities[n].group].getOffset(entities[n].anim, entities[n].frame, ANIM_BUGGY_STAND, entities[n].facingLeft);
                      screen.setBoardPose(ANIM_BUGGY_STAND, screen.cursor, MODE_BUGGY, n);
                      entities[n].nextAnim = ANIM_BUGGY_STAND;
                    }
                  }
                } else {
                  updateFacing(n);
                  entities[n].nextAnim = ANIM_BUGGY_DASH;
                }
              } else {
                if (isPlayerNear(n) == true) {
                  // face the player and attack once the cooldown has run out
                  if ((entities[n].anim == ANIM_BUGGY_STAND)
                          || (entities[n].anim == ANIM_BUGGY_DASH)) {
                    updateFacing(n);
                    if (entities[n].timers[TIMER_ATTACK] <= 0) {
                      screen.cursor = sprites[entities[n].group].getOffset(entities[n].anim, entities[n].frame, ANIM_BUGGY_STAND, entities[n].facingLeft);
                      screen.setBoardPose(ANIM_BUGGY_STAND, screen.cursor, MODE_BUGGY, n);
                      entities[n].nextAnim = ANIM_BUGGY_ATTACK;
                    } else {
                      screen.cursor = sprites[entities[n].group].getOffset(entities[n].anim, entities[n].frame, ANIM_BUGGY_STAND, entities[n].facingLeft);
                      screen.setBoardPose(ANIM_BUGGY_STAND, screen.cursor, MODE_BUGGY, n);
                      entities[n].nextAnim = ANIM_BUGGY_STAND;
                    }
                  } else {
                    if (entities[n].anim == ANIM_BUGGY_STAND) {
                      entities[n].nextAnim = ANIM_BUGGY_DASH;
                    }
                  }
                } else {
                  if (entities[n].anim == ANIM_BUGGY_STAND) {
                    entities[n].nextAnim = ANIM_BUGGY_DASH;
                  }
                }
              }
              break;
          }
          loadVelocity(n);

          // sweep check dash collisions: stop if player, turn if wall
          applyBounds(n);
          sweepMove(n);
          moveEntity(n);
          tryAttack(n);

        } else {
          // Group 1 runs its state machine first so poses are current, then chooses its next
          // animation, moves and attacks.
          advanceState(n);
          updateApproach(n);
          applyBounds(n);
          checkCollision(n);
          moveEntity(n);
          tryAttack(n);
        }
      }

    }
  }

  /**
   * Only active entities react. Without vertical overlap the entity keeps walking in its current
   * direction; with overlap it faces and approaches, then stands or queues an attack once near,
   * depending on the cooldown.
   */
  private void updateApproach(byte entity) {

    if (entities[entity].active) {
      Rect s0 = new Rect();
      Rect s1 = new Rect();
      s0.x = 0;
      s0.y = (short) screen.actor.player.position.y;
      s0.width = 1;
      s0.height = (short) screen.actor.player.position.height;
      s1.x = 0;
      s1.y = (short) entities[entity].rect.y;
      s1.width = 1;
      s1.height = (short) entities[entity].rect.height;
      boolean overlap_y = LoadingScreen.overlaps(s0, s1);
      if (overlap_y == true) {
        if (isPlayerNear(entity) == true) {
          // face the player and attack once the cooldown has run out
          if ((entities[entity].anim == ANIM_HELIOS_STAND)
                  || (entities[entity].anim == ANIM_HELIOS_WALK)) {
            updateFacing(entity);
            if (entities[entity].timers[TIMER_ATTACK] <= 0) {
              screen.cursor = sprites[entities[entity].group].getOffset(entities[entity].anim, entities[entity].frame, ANIM_HELIOS_STAND, entities[entity].facingLeft);
              screen.setBoardPose(ANIM_HELIOS_STAND, screen.cursor, MODE_HELIOS, entity);
              entities[entity].nextAnim = ANIM_HELIOS_ATTACK;
            } else {
              screen.cursor = sprites[entities[entity].group].getOffset(entities[entity].anim, entities[entity].frame, ANIM_HELIOS_STAND, entities[entity].facingLeft);
              screen.setBoardPose(ANIM_HELIOS_STAND, screen.cursor, MODE_HELIOS, entity);
              entities[entity].nextAnim = ANIM_HELIOS_STAND;
            }
          }
        } else {
          if ((entities[entity].anim == ANIM_HELIOS_STAND)
                  || (entities[entity].anim == ANIM_HELIOS_WALK)) {
            updateFacing(entity);
            entities[entity].nextAnim = ANIM_HELIOS_WALK;
          }
        }
      } else {
        if ((entities[entity].anim == ANIM_HELIOS_STAND)
                || (entities[entity].anim == ANIM_HELIOS_WALK)) {
          entities[entity].nextAnim = ANIM_HELIOS_WALK;
        }
      }
    }
  }

  /**
   * This is the group-1 version of sweepMove: it stops the walk when the player is near, otherwise
   * turns at walls. It has no mode check.
   */
  private void checkCollision(byte entity) {

    Rect temp = new Rect();
    temp.x = entities[entity].rect.x;
    temp.y = entities[entity].rect.y;
    temp.width = entities[entity].rect.width;
    temp.height = entities[entity].rect.height;
    TileMap.sweepCollide(temp, entities[entity].velocity, 3);
    if ((TileMap.hitType == 3) || (TileMap.hitType == 2)) {
      if (isPlayerNear(entity) == true) {
        // stop walking when player nearby
        if (entities[entity].anim == ANIM_HELIOS_WALK) {
          int old_x = entities[entity].rect.x;
          screen.cursor = sprites[entities[entity].group].getOffset(entities[entity].anim, entities[entity].frame, ANIM_HELIOS_STAND, entities[entity].facingLeft);
          screen.setBoardPose(ANIM_HELIOS_STAND, screen.cursor, MODE_HELIOS, entity);
          entities[entity].rect.x = old_x;
          entities[entity].nextAnim = ANIM_HELIOS_STAND;
          entities[entity].velocity.x = 0;
        }
      } else {
        // turn around at a wall while walking
        if (entities[entity].anim == ANIM_HELIOS_WALK) {
          if ((TileMap.hitType == 3) && (entities[entity].facingLeft == false)) {
            entities[entity].facingLeft = true;
          } else if ((TileMap.hitType == 2) && (entities[entity].facingLeft == true)) {
            entities[entity].facingLeft = false;
          }
          applyBounds(entity);
        }

      }
    }
  }

  /**
   * A standing entity switches to its queued animation at once, even when that animation is still
   * stand. While resting, TIMER_ANIM counts down; when it reaches zero the entity is sent back to
   * standing. The frame counters then advance.
   */
  private void advanceState(byte entity) {

    byte group = entities[entity].group;
    // start the queued animation from standing
    if (entities[entity].anim == ANIM_HELIOS_STAND) {
      screen.cursor = sprites[group].getOffset(entities[entity].anim, entities[entity].frame, entities[entity].nextAnim, entities[entity].facingLeft);
      screen.setBoardPose(entities[entity].nextAnim, screen.cursor, MODE_HELIOS, entity);
    }
    // rest until the rest timer runs out
    if (entities[entity].anim == ANIM_HELIOS_REST) {
      entities[entity].timers[TIMER_ANIM] -= LoadingScreen.ticker.frameDelta;
      if (entities[entity].timers[TIMER_ANIM] <= 0) {
        entities[entity].nextAnim = ANIM_HELIOS_STAND;
        screen.cursor = sprites[group].getOffset(entities[entity].anim, entities[entity].frame, entities[entity].nextAnim, entities[entity].facingLeft);
        screen.setBoardPose(entities[entity].nextAnim, screen.cursor, MODE_HELIOS, entity);
      }
    }
    switch (entities[entity].anim) {
      case ANIM_HELIOS_STAND:
        byte anim = entities[entity].anim;
        Frame frameSet = sprites[group].frames[anim];
        entities[entity].frame++;
        if (entities[entity].frame >= frameSet.partCount) {
          entities[entity].anim = ANIM_HELIOS_STAND;
          entities[entity].frame = 0;
        }
        break;

      case ANIM_HELIOS_REST:
        anim = entities[entity].anim;
        frameSet = sprites[group].frames[anim];
        entities[entity].frame++;
        if (entities[entity].frame >= frameSet.partCount) {
          entities[entity].anim = ANIM_HELIOS_REST;
          entities[entity].frame = 0;
        }
        break;

      case ANIM_HELIOS_DIE:
        anim = entities[entity].anim;
        frameSet = sprites[group].frames[anim];
        entities[entity].frame++;
        if (entities[entity].frame >= frameSet.partCount) {
          // After the last death frame the entity is marked dead and inactive. Opening the exit
          // puts a 12 by 31 exit area at the first option cell and retargets that cell.
          entities[entity].dead = true;
          screen.cursor = sprites[group].getOffset(entities[entity].anim, entities[entity].frame - 1, ANIM_HELIOS_STAND, entities[entity].facingLeft);
          screen.setBoardPose(ANIM_HELIOS_STAND, screen.cursor, MODE_HELIOS, entity);
          entities[entity].active = false;
          // finish the stage and reposition the first option entry
          LoadingScreen.exitOpen = true;
          screen.exitArea.x = screen.options.cells[0][0].x;
          screen.exitArea.y = screen.options.cells[0][0].y;
          screen.exitArea.width = 12;
          screen.exitArea.height = 31;
          screen.options.cells[0][0].target = -1;
          screen.options.cells[0][0].type = 18;
        }
        break;

      case ANIM_HELIOS_HURT:
        anim = entities[entity].anim;
        frameSet = sprites[group].frames[anim];
        entities[entity].frame++;
        if (entities[entity].frame >= frameSet.partCount) {
          screen.cursor = sprites[group].getOffset(entities[entity].anim, entities[entity].frame - 1, ANIM_HELIOS_STAND, entities[entity].facingLeft);
          screen.setBoardPose(ANIM_HELIOS_STAND, screen.cursor, MODE_HELIOS, entity);
          // Damage applies when the hurt animation ends. If health is then at zero or below, the
          // death animation starts and the game switches state and sends a message chosen by
          // level. On levels other than 2, 5, 7 and 9 the string index is left as it was.
          entities[entity].health -= hitDamage;
          boolean isDead = false;
          if (entities[entity].health <= 0) {
            isDead = true;
          }
          if ((entities[entity].health <= 0) && (entities[entity].dead == false) && (entities[entity].anim != ANIM_HELIOS_DIE)) {
            screen.cursor = sprites[group].getOffset(entities[entity].anim, entities[entity].frame, ANIM_HELIOS_DIE, entities[entity].facingLeft);
            screen.setBoardPose(ANIM_HELIOS_DIE, screen.cursor, MODE_HELIOS, entity);
          }
          if (isDead) {
            LoadingScreen.gameState = 9;
            GameScreen.setCommand((byte) 3);
            if (LoadingScreen.level == 2) {
              Assets.currentStringIndex = 5;
            } else if (LoadingScreen.level == 5) {
              Assets.currentStringIndex = 10;
            } else if (LoadingScreen.level == 7) {
              Assets.currentStringIndex = 11;
            } else if (LoadingScreen.level == 9) {
              Assets.currentStringIndex = 7;
            }
            LoadingScreen.setFont(GameScreen.messageBox.renderer, 1);
            GameScreen.sendMessage(LoadingScreen.levelTexts[Assets.currentStringIndex].getBytes());
          }
        }
        break;

      // This opens the exit like death does but leaves the entity not dead, so it is still
      // updated; paint skips it because it is inactive.
      case ANIM_HELIOS_EXIT:
        anim = entities[entity].anim;
        frameSet = sprites[group].frames[anim];
        entities[entity].frame++;
        if (entities[entity].frame >= frameSet.partCount) {
          entities[entity].active = false;
          screen.cursor = sprites[group].getOffset(entities[entity].anim, entities[entity].frame - 1, ANIM_HELIOS_STAND, entities[entity].facingLeft);
          screen.setBoardPose(ANIM_HELIOS_STAND, screen.cursor, MODE_HELIOS, entity);
          // finish the stage and reposition the first option entry
          LoadingScreen.exitOpen = true;
          screen.exitArea.x = screen.options.cells[0][0].x;
          screen.exitArea.y = screen.options.cells[0][0].y;
          screen.exitArea.width = 12;
          screen.exitArea.height = 31;
          screen.options.cells[0][0].target = -1;
          screen.options.cells[0][0].type = 18;
        }
        break;

      case ANIM_HELIOS_WALK:
        anim = entities[entity].anim;
        frameSet = sprites[group].frames[anim];
        entities[entity].frame++;
        if (entities[entity].frame >= frameSet.partCount) {
          // The walk loops back to frame 0, unlike the group-0 dash, which loops back to 1.
          entities[entity].anim = ANIM_HELIOS_WALK;
          entities[entity].frame = 0;
        }
        break;

      case ANIM_HELIOS_ATTACK:
        anim = entities[entity].anim;
        frameSet = sprites[group].frames[anim];
        entities[entity].frame++;
        // Each finished attack restarts the cooldown and counts toward the run. For example, on
        // stage 5 (limit 3) the third attack sends the entity to rest for spawnDelay and resets
        // the count.
        if (entities[entity].frame >= frameSet.partCount) {
          // extend attack cooldown
          entities[entity].timers[TIMER_ATTACK] = 1000;
          spawnCount++;
          if (spawnCount >= spawnLimit) {
            // rest after a run of attacks
            entities[entity].timers[TIMER_ANIM] = spawnDelay;
            screen.cursor = sprites[group].getOffset(entities[entity].anim, entities[entity].frame - 1, ANIM_HELIOS_REST, entities[entity].facingLeft);
            screen.setBoardPose(ANIM_HELIOS_REST, screen.cursor, MODE_HELIOS, entity);
            spawnCount = 0;
          } else {
            screen.cursor = sprites[group].getOffset(entities[entity].anim, entities[entity].frame - 1, ANIM_HELIOS_STAND, entities[entity].facingLeft);
            screen.setBoardPose(ANIM_HELIOS_STAND, screen.cursor, MODE_HELIOS, entity);
          }
        }
        break;
    }
    // The step is reloaded for whatever pose the state machine left.
    loadVelocity(entity);
  }

  /**
   * The box takes the current frame's size before the visibility test, and update's next pass also
   * sees that size. Screen coordinates subtract the scroll offsets. A group-1 entity is drawn only
   * while active, and a group-0 entity whenever it is not dead.
   */
  final void paint(Graphics g) {
    for (int index = 0; index < count; index++) {
      // set sprite relative to screen
      if (entities[index].dead == false) {
        byte group = entities[index].group;
        byte anim = entities[index].anim;
        byte frame = entities[index].frame;
        Part part = sprites[group].frames[anim].parts[frame];
        entities[index].rect.width = part.width;
        entities[index].rect.height = part.height;
        short sx = (short) (entities[index].rect.x - LoadingScreen.scrollX);
        short sy = (short) (entities[index].rect.y - LoadingScreen.scrollY);
        if ((group == GROUP_HELIOS && entities[index].active) || (group == GROUP_BUGGY)) {
          if (LoadingScreen.isOnScreen(entities[index].rect, LoadingScreen.scrollX, LoadingScreen.scrollY) > 0) {
            sprites[group].drawFrame(g, entities[index].facingLeft, entities[index].anim, entities[index].frame, sx, sy);
          }
        }
      }
    }
  }
  // player poses
  private static final int STAND = 0,  RUN = 1,  JUMP = 6,  LAND = 8,  PAIN = 10;
  // buggy animations
  private static final int ANIM_BUGGY_STAND = 0,  ANIM_BUGGY_DASH = 1,  ANIM_BUGGY_HURT = 2,  ANIM_BUGGY_ATTACK = 3,  ANIM_BUGGY_DIE = 4;
  // helios animations
  private static final int ANIM_HELIOS_STAND = 0,  ANIM_HELIOS_REST = 1,  ANIM_HELIOS_DIE = 2,  ANIM_HELIOS_HURT = 3,  ANIM_HELIOS_EXIT = 4,  ANIM_HELIOS_WALK = 5,  ANIM_HELIOS_ATTACK = 6;
  // timers
  private static final int TIMER_ATTACK = 0,  TIMER_ANIM = 1;
  // group passed to the board pose, not related to actor state
  private static final byte MODE_BUGGY = 0,  MODE_HELIOS = 1;
}
