/*
 * Holds the current level's blocks, each one a ScrollBox: its frame is the drawn rectangle, its
 * thumb is the collision rectangle four pixels lower, its bar is the velocity per step, and
 * maxScroll is its kind from 0 to 3. init loads the sprites and places the level's blocks.
 * collideWithPlayer resolves player contact: it sets the pressed, focused and dirty flags and
 * moves the player. advance applies block velocity or steps a broken block's animation,
 * updateCollectibles settles moving blocks against the tile map and floor switches, and paint
 * draws them. The static destroying flag and the static wall and floor positions are state shared
 * with scanEdges and with other instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Blocks {
    /**
     * Supplies the player actor, the stage frame data, the shared cursor point and the item cells
     * that hold switches.
     */
    private LoadingScreen screen;
    /**
     * Loaded in init and cleared in release; its frames give each kind's break sequence and its
     * first image holds the block cells.
     */
    private SpriteSet sprites;
    /**
     * Number of live entries in monsters; every loop runs from count-1 down to 0, so it must match
     * the array spawnLevel builds. The starting 4 is replaced by the first spawn.
     */
    private int count = 4;
    /**
     * Current level's blocks, indexed so triggerMonsters can name them; null after clearMonsters
     * or release until the next spawn.
     */
    ScrollBox[] monsters;
    // bits returned by scanEdges
    private static int LEFT_FLOOR = 1;
    private static int RIGHT_FLOOR = 2;
    private static int LEFT_WALL = 4;
    private static int RIGHT_WALL = 8;
    /**
     * Scratch results written by each scanEdges call and read by collideWithPlayer right after it;
     * being static they are shared by every instance.
     */
    private static Position leftWall = new Position();
    private static Position rightWall = new Position();
    private static Position leftFloor = new Position();
    private static Position rightFloor = new Position();
    /**
     * True when, after the last collideWithPlayer pass, at least one enabled block was pressed;
     * the next pass reads it to pick how far ahead to probe.
     */
    boolean anyPressed;
    /**
     * Static and so shared by all instances: raised in collideWithPlayer when a block breaks,
     * cleared when any break sequence ends in advance, and on init and reset.
     */
    public static boolean destroying = false;
    /**
     * Gaps advance uses to hold a grabbed block beside the player in state 13 frame 1, measured
     * from the body on the right and from the wider frame art on the left.
     */
    private int offsetRight = 17;
    private int offsetLeft = 17;
    /**
     * Every block is 20 wide; spawnLevel gives the short height of 24 to kinds 0 and 1 and the
     * tall height of 44 to kinds 2 and 3.
     */
    private int blockWidth = 20;
    private int shortHeight = 24;
    private int tallHeight = 44;
    /**
     * Source rectangles as x, y, width, height for the two block cells, copied in init from sprite
     * cells 1 and 2; paint uses row 0 for kinds 0 and 2 and row 1 for kinds 1 and 3.
     */
    private int[][] cellRects = new int[2][4];
    // per level: monsters that can trigger a switch, and the item slots they trigger
    private int[][] triggerMonsters = new int[][]{{0}, {0, 1}, {0, 1}, {0}, {0, 1}, {0, 1, 2, 3}, {1, 2, 3, 4}, {1, 2}, new int[0], {2}};
    /**
     * The two lists are not paired by position: updateCollectibles tests every listed block
     * against every listed slot, so any one of them can press any switch. Level 8 has empty lists,
     * so no block presses a switch there. Both tables have ten rows, indexed by
     * LoadingScreen.level.
     */
    private int[][] triggerItems = new int[][]{{1}, {2, 1}, {2, 3}, {4}, {3, 4}, {3, 4, 5, 6}, {7, 8, 9}, {4, 5}, new int[0], {10, 11}};

    /**
     * Stores only the screen; sprites and monsters stay null until init runs, so init must come
     * before any other call.
     */
    public Blocks(LoadingScreen screen) {
        this.screen = screen;
    }

    /**
     * Builds a fresh monsters array for LoadingScreen.level, levels 0 to 9. count is set first so
     * the allocation and every later loop agree. The fifth setBounds argument takes the same 0 to
     * 3 values that the other methods read from maxScroll as the kind.
     */
    private void spawnLevel() {
        int index;
        // Each case allocates the array and resets every box before setBounds places it. Positions
        // are level pixels, not screen pixels, which is why level 7 places a block at x 1600.
        switch(LoadingScreen.level) {
            case 0:
                this.count = 3;
                this.monsters = new ScrollBox[this.count];

                for(index = 0; index < this.count; ++index) {
                    this.monsters[index] = new ScrollBox();
                    this.monsters[index].reset();
                }

                this.monsters[0].setBounds(60, 106, this.blockWidth, this.shortHeight, 0);
                this.monsters[1].setBounds(150, 286, this.blockWidth, this.tallHeight, 3);
                this.monsters[2].setBounds(90, 286, this.blockWidth, this.tallHeight, 3);
                break;
            case 1:
                this.count = 7;
                this.monsters = new ScrollBox[this.count];

                for(index = 0; index < this.count; ++index) {
                    this.monsters[index] = new ScrollBox();
                    this.monsters[index].reset();
                }

                this.monsters[0].setBounds(120, 56, this.blockWidth, this.shortHeight, 0);
                this.monsters[1].setBounds(230, 206, this.blockWidth, this.shortHeight, 0);
                this.monsters[2].setBounds(50, 226, this.blockWidth, this.tallHeight, 3);
                this.monsters[3].setBounds(290, 226, this.blockWidth, this.tallHeight, 3);
                this.monsters[4].setBounds(300, 366, this.blockWidth, this.tallHeight, 3);
                this.monsters[5].setBounds(300, 446, this.blockWidth, this.tallHeight, 3);
                this.monsters[6].setBounds(320, 446, this.blockWidth, this.tallHeight, 3);
                break;
            case 2:
                this.count = 6;
                this.monsters = new ScrollBox[this.count];

                for(index = 0; index < this.count; ++index) {
                    this.monsters[index] = new ScrollBox();
                    this.monsters[index].reset();
                }

                this.monsters[0].setBounds(480, 96, this.blockWidth, this.shortHeight, 0);
                this.monsters[1].setBounds(180, 156, this.blockWidth, this.shortHeight, 0);
                this.monsters[2].setBounds(180, 286, this.blockWidth, this.shortHeight, 0);
                this.monsters[3].setBounds(270, 286, this.blockWidth, this.shortHeight, 0);
                this.monsters[4].setBounds(380, 296, this.blockWidth, this.tallHeight, 3);
                this.monsters[5].setBounds(460, 296, this.blockWidth, this.tallHeight, 3);
                break;
            case 3:
                this.count = 9;
                this.monsters = new ScrollBox[this.count];

                for(index = 0; index < this.count; ++index) {
                    this.monsters[index] = new ScrollBox();
                    this.monsters[index].reset();
                }

                this.monsters[0].setBounds(140, 46, this.blockWidth, this.shortHeight, 0);
                this.monsters[1].setBounds(450, 226, this.blockWidth, this.tallHeight, 2);
                this.monsters[2].setBounds(530, 96, this.blockWidth, this.shortHeight, 1);
                this.monsters[3].setBounds(580, 96, this.blockWidth, this.shortHeight, 1);
                this.monsters[4].setBounds(530, 186, this.blockWidth, this.shortHeight, 1);
                this.monsters[5].setBounds(580, 186, this.blockWidth, this.shortHeight, 1);
                this.monsters[6].setBounds(60, 166, this.blockWidth, this.tallHeight, 3);
                this.monsters[7].setBounds(210, 236, this.blockWidth, this.tallHeight, 3);
                this.monsters[8].setBounds(300, 226, this.blockWidth, this.tallHeight, 3);
                break;
            case 4:
                this.count = 13;
                this.monsters = new ScrollBox[this.count];

                for(index = 0; index < this.count; ++index) {
                    this.monsters[index] = new ScrollBox();
                    this.monsters[index].reset();
                }

                this.monsters[0].setBounds(40, 226, this.blockWidth, this.shortHeight, 0);
                this.monsters[1].setBounds(150, 306, this.blockWidth, this.shortHeight, 0);
                this.monsters[2].setBounds(420, 87, this.blockWidth, this.shortHeight, 1);
                this.monsters[3].setBounds(120, 476, this.blockWidth, this.shortHeight, 1);
                this.monsters[4].setBounds(350, 396, this.blockWidth, this.shortHeight, 1);
                this.monsters[5].setBounds(320, 56, this.blockWidth, this.tallHeight, 3);
                this.monsters[6].setBounds(120, 216, this.blockWidth, this.tallHeight, 3);
                this.monsters[7].setBounds(370, 226, this.blockWidth, this.tallHeight, 3);
                this.monsters[8].setBounds(80, 456, this.blockWidth, this.tallHeight, 3);
                this.monsters[9].setBounds(100, 456, this.blockWidth, this.tallHeight, 3);
                this.monsters[10].setBounds(140, 456, this.blockWidth, this.tallHeight, 3);
                this.monsters[11].setBounds(160, 456, this.blockWidth, this.tallHeight, 3);
                this.monsters[12].setBounds(40, 286, this.blockWidth, this.tallHeight, 3);
                break;
            case 5:
                this.count = 8;
                this.monsters = new ScrollBox[this.count];

                for(index = 0; index < this.count; ++index) {
                    this.monsters[index] = new ScrollBox();
                    this.monsters[index].reset();
                }

                this.monsters[0].setBounds(50, 86, this.blockWidth, this.shortHeight, 0);
                this.monsters[1].setBounds(50, 456, this.blockWidth, this.shortHeight, 0);
                this.monsters[2].setBounds(100, 66, this.blockWidth, this.shortHeight, 0);
                this.monsters[3].setBounds(210, 206, this.blockWidth, this.shortHeight, 0);
                this.monsters[4].setBounds(40, 606, this.blockWidth, this.shortHeight, 1);
                this.monsters[5].setBounds(240, 416, this.blockWidth, this.tallHeight, 3);
                this.monsters[6].setBounds(360, 166, this.blockWidth, this.tallHeight, 3);
                this.monsters[7].setBounds(410, 296, this.blockWidth, this.tallHeight, 3);
                break;
            case 6:
                this.count = 7;
                this.monsters = new ScrollBox[this.count];

                for(index = 0; index < this.count; ++index) {
                    this.monsters[index] = new ScrollBox();
                    this.monsters[index].reset();
                }

                this.monsters[0].setBounds(80, 256, this.blockWidth, this.shortHeight, 0);
                this.monsters[1].setBounds(160, 106, this.blockWidth, this.shortHeight, 0);
                this.monsters[2].setBounds(680, 106, this.blockWidth, this.shortHeight, 0);
                this.monsters[3].setBounds(150, 186, this.blockWidth, this.shortHeight, 0);
                this.monsters[4].setBounds(611, 86, this.blockWidth, this.tallHeight, 2);
                this.monsters[5].setBounds(150, 246, this.blockWidth, this.tallHeight, 3);
                this.monsters[6].setBounds(340, 36, this.blockWidth, this.tallHeight, 3);
                break;
            case 7:
                this.count = 7;
                this.monsters = new ScrollBox[this.count];

                for(index = 0; index < this.count; ++index) {
                    this.monsters[index] = new ScrollBox();
                    this.monsters[index].reset();
                }

                this.monsters[0].setBounds(1600, 236, this.blockWidth, this.shortHeight, 0);
                this.monsters[1].setBounds(1150, 56, this.blockWidth, this.shortHeight, 0);
                this.monsters[2].setBounds(1610, 36, this.blockWidth, this.shortHeight, 0);
                this.monsters[3].setBounds(800, 216, this.blockWidth, this.tallHeight, 3);
                this.monsters[4].setBounds(850, 216, this.blockWidth, this.tallHeight, 3);
                this.monsters[5].setBounds(870, 216, this.blockWidth, this.tallHeight, 3);
                this.monsters[6].setBounds(960, 56, this.blockWidth, this.tallHeight, 3);
                break;
            case 8:
                this.count = 2;
                this.monsters = new ScrollBox[this.count];

                for(index = 0; index < this.count; ++index) {
                    this.monsters[index] = new ScrollBox();
                    this.monsters[index].reset();
                }

                this.monsters[0].setBounds(10, 226, this.blockWidth, this.tallHeight, 3);
                this.monsters[1].setBounds(510, 226, this.blockWidth, this.tallHeight, 3);
                break;
            case 9:
                this.count = 10;
                this.monsters = new ScrollBox[this.count];

                for(index = 0; index < this.count; ++index) {
                    this.monsters[index] = new ScrollBox();
                    this.monsters[index].reset();
                }

                this.monsters[0].setBounds(210, 106, this.blockWidth, this.tallHeight, 2);
                this.monsters[1].setBounds(550, 176, this.blockWidth, this.tallHeight, 2);
                this.monsters[2].setBounds(580, 26, this.blockWidth, this.tallHeight, 2);
                this.monsters[3].setBounds(980, 116, this.blockWidth, this.tallHeight, 2);
                this.monsters[4].setBounds(1521, 86, this.blockWidth, this.tallHeight, 2);
                this.monsters[5].setBounds(320, 26, this.blockWidth, this.tallHeight, 3);
                this.monsters[6].setBounds(650, 116, this.blockWidth, this.tallHeight, 3);
                this.monsters[7].setBounds(1000, 66, this.blockWidth, this.tallHeight, 3);
                this.monsters[8].setBounds(1400, 26, this.blockWidth, this.tallHeight, 3);
                this.monsters[9].setBounds(1450, 86, this.blockWidth, this.tallHeight, 3);
        }

        // Cleared so the first collision pass of a level starts from the unsupported case instead
        // of state left by the previous level.
        this.anyPressed = false;
    }

    /**
     * Loads the block sprite data and images, caches the two cell rectangles paint needs, then
     * spawns the level and clears destroying.
     */
    public final void init() {
        this.sprites = new SpriteSet();
        this.sprites.loadData(9216, 0);
        this.sprites.loadImages(LoadingScreen.blockImageIds);

        // cellRects has two rows, so this copies cells 1 and 2 of the first cell group.
        for(int index = 0; index < this.cellRects.length; ++index) {
            this.cellRects[index][0] = this.sprites.cells[0][index + 1].srcX;
            this.cellRects[index][1] = this.sprites.cells[0][index + 1].srcY;
            this.cellRects[index][2] = this.sprites.cells[0][index + 1].width;
            this.cellRects[index][3] = this.sprites.cells[0][index + 1].height;
        }

        this.spawnLevel();
        destroying = false;
    }

    /**
     * Drops the current boxes and rebuilds the level layout while keeping the loaded sprites; it
     * needs monsters to be non-null, so it cannot follow release directly.
     */
    public final void reset() {
        this.clearMonsters();
        this.spawnLevel();
        destroying = false;
    }

    /**
     * Frees the sprites and the blocks; afterwards monsters is null but count keeps its value, so
     * init has to run again before any other method.
     */
    public final void release() {
        this.sprites.clear();
        this.clearMonsters();
    }

    /**
     * Clears each box's rectangle references and array slot, then drops the array; it relies on
     * count equalling monsters.length.
     */
    private void clearMonsters() {
        for(int index = 0; index < this.count; ++index) {
            ScrollBox box;
            (box = this.monsters[index]).frame = null;
            box.bar = null;
            box.thumb = null;
            this.monsters[index] = null;
        }

        this.monsters = null;
    }

    /**
     * Builds the player's next-step hitbox and tests it against each enabled block, highest index
     * first, using the side bits from LoadingScreen.collisionFlags. Bits 1 and 8 are side
     * contacts, handled per movement mode. Bit 2 chooses between the two ways of settling the
     * player on a block top. A result of exactly 0, 16 or 32 releases a pushed block. Last, it
     * recomputes anyPressed for the next call.
     */
    public final void collideWithPlayer() {
        Rect hitbox = new Rect();
        // By default the probe leads by the player's horizontal velocity.
        int offsetX = this.screen.actor.player.velocity.x;
        // If no block supported the player last pass and the player is in state 0, 13, 14, 15, 17
        // or 18, velocity may be zero. A fixed 5-pixel lead in the facing direction is used
        // instead, so a standing or pushing player still meets an adjacent block.
        if(!this.anyPressed && (this.screen.actor.player.state == 0 || this.screen.actor.player.state == 14 || this.screen.actor.player.state == 15 || this.screen.actor.player.state == 13 || this.screen.actor.player.state == 17 || this.screen.actor.player.state == 18)) {
            if(!this.screen.actor.player.facingLeft) {
                offsetX = 5;
            } else {
                offsetX = -5;
            }
        }

        // The hitbox is position moved by velocity x and y, with its size taken from the width and
        // height stored in velocity.
        hitbox.x = this.screen.actor.player.position.x + offsetX;
        hitbox.y = this.screen.actor.player.position.y + this.screen.actor.player.velocity.y;
        hitbox.width = this.screen.actor.player.velocity.width;
        hitbox.height = this.screen.actor.player.velocity.height;
        // In state 12 facing left the frame art is wider than the body, so the hitbox moves left
        // by the difference. A 40-wide frame part on a 24-wide body shifts it 16 pixels.
        if(this.screen.actor.player.state == 12 && this.screen.actor.player.facingLeft) {
            int extra = this.screen.actor.stageData.frames[this.screen.actor.player.state].parts[this.screen.actor.player.frame].width - this.screen.actor.player.position.width;
            hitbox.x -= extra;
        }

        for(int index = this.count - 1; index >= 0; --index) {
            ScrollBox box;
            if((box = this.monsters[index]).enabled) {
                // Kinds 0 and 2 are pushed by the player; kinds 1 and 3 can be broken.
                int kind = box.maxScroll;
                int sides = LoadingScreen.collisionFlags(hitbox, box.thumb);
                // In mode 0, bit 1 is contact with the block's left face. Unless bit 2 is set, a
                // player in state 3, 5 or 7 is put flush against thumb.x. Horizontal speed is
                // zeroed except in states 8 and 6.
                if(this.screen.actor.player.mode == 0 && (sides & 1) == 1) {
                    if((sides & 2) != 2 && (this.screen.actor.player.state == 3 || this.screen.actor.player.state == 5 || this.screen.actor.player.state == 7)) {
                        this.screen.actor.player.position.x = box.thumb.x - this.screen.actor.player.velocity.width;
                    }

                    if(this.screen.actor.player.state != 8 && this.screen.actor.player.state != 6) {
                        this.screen.actor.player.velocity.x = 0;
                    }

                    // Kinds 1 and 3 break only on the listed attack frames: state 8 frames 3, 4 or
                    // 8, and state 12 frame 1. touchesTile must also find no right-wall flag
                    // between the frame's reach point and the block. Disabling the block hands it
                    // to the break sequence in advance, and destroying is raised.
                    if(kind != 0 && kind != 2) {
                        if(this.screen.actor.player.state == 8 && (this.screen.actor.player.frame == 3 || this.screen.actor.player.frame == 4 || this.screen.actor.player.frame == 8) || this.screen.actor.player.state == 12 && this.screen.actor.player.frame == 1) {
                            // cursor takes the reach offset stageData gives for this state and
                            // frame; edgeX is that reach measured from the hitbox's left edge.
                            this.screen.cursor = this.screen.actor.stageData.getPosition(this.screen.actor.player.state, this.screen.actor.player.frame);
                            int edgeX = hitbox.x + this.screen.cursor.x;
                            if(!this.screen.actor.touchesTile(TileMap.FLAG_WALL_RIGHT, edgeX, hitbox.y + (hitbox.height >> 1), box.thumb.x, this.screen.actor.player.state)) {
                                box.enabled = false;
                                box.focused = false;
                                box.dirty = false;
                                destroying = true;
                            }
                        }
                    } else {
                        // For pushable kinds, state 0 puts the player 2 pixels short of the block
                        // and marks it focused and dirty. States 13, 14, 15, 17 and 18 only mark
                        // it, which checkStompable and advance then act on.
                        if(this.screen.actor.player.state == 0) {
                            box.focused = true;
                            this.screen.actor.player.position.x = box.thumb.x - this.screen.actor.player.velocity.width - 2;
                            box.dirty = true;
                        }

                        if(this.screen.actor.player.state == 14 || this.screen.actor.player.state == 15 || this.screen.actor.player.state == 13 || this.screen.actor.player.state == 17 || this.screen.actor.player.state == 18) {
                            box.focused = true;
                            box.dirty = true;
                        }
                    }
                }

                // Mirror of the mode 0 case for mode 1 and bit 8, with the player on the block's
                // right. Positions use the block's right edge, the reach is measured back from the
                // hitbox's right edge, and the wall test uses FLAG_WALL_LEFT.
                if(this.screen.actor.player.mode == 1 && (sides & 8) == 8) {
                    if((sides & 2) != 2 && (this.screen.actor.player.state == 3 || this.screen.actor.player.state == 5 || this.screen.actor.player.state == 7)) {
                        this.screen.actor.player.position.x = box.frame.x + box.frame.width;
                    }

                    if(this.screen.actor.player.state != 8 && this.screen.actor.player.state != 6) {
                        this.screen.actor.player.velocity.x = 0;
                    }

                    if(kind != 0 && kind != 2) {
                        if(this.screen.actor.player.state == 8 && (this.screen.actor.player.frame == 3 || this.screen.actor.player.frame == 4 || this.screen.actor.player.frame == 8) || this.screen.actor.player.state == 12 && this.screen.actor.player.frame == 1) {
                            this.screen.cursor = this.screen.actor.stageData.getPosition(this.screen.actor.player.state, this.screen.actor.player.frame);
                            int edgeX = hitbox.x + hitbox.width - this.screen.cursor.x;
                            if(!this.screen.actor.touchesTile(TileMap.FLAG_WALL_LEFT, edgeX, hitbox.y + (hitbox.height >> 1), box.thumb.x, this.screen.actor.player.state)) {
                                box.enabled = false;
                                box.focused = false;
                                box.dirty = false;
                                destroying = true;
                            }
                        }
                    } else {
                        if(this.screen.actor.player.state == 0) {
                            box.focused = true;
                            this.screen.actor.player.position.x = box.thumb.x + box.thumb.width + 2;
                            box.dirty = true;
                        }

                        if(this.screen.actor.player.state == 14 || this.screen.actor.player.state == 15 || this.screen.actor.player.state == 13 || this.screen.actor.player.state == 17 || this.screen.actor.player.state == 18) {
                            box.focused = true;
                            box.dirty = true;
                        }
                    }
                }

                // Without bit 2, support needs bit 0x20 plus a tile edge that scanEdges finds next
                // to the block. A wall above counts when the player's body reaches past it; a
                // floor below counts when the player is on that side of the block's midpoint. For
                // thumb.x 100 and width 20 the midpoint is 110: a player at x 112 needs
                // RIGHT_FLOOR, one at 108 needs LEFT_FLOOR, and 110 accepts either.
                if((sides & 2) != 2) {
                    boolean wallRight = false;
                    boolean wallLeft = false;
                    if((sides & 0x20) == 32) {
                        boolean supported = false;
                        short edges;
                        if(((edges = scanEdges(box.thumb)) & RIGHT_WALL) == RIGHT_WALL && this.screen.actor.player.position.x + this.screen.actor.player.position.width >= rightWall.x) {
                            supported = true;
                            wallRight = true;
                        } else if((edges & LEFT_WALL) == LEFT_WALL && this.screen.actor.player.position.x <= leftWall.x + TileMap.tileWidth) {
                            supported = true;
                            box.pressed = true;
                            wallLeft = true;
                        }

                        if((edges & RIGHT_FLOOR) == RIGHT_FLOOR && this.screen.actor.player.position.x >= box.thumb.x + (box.thumb.width >> 1)) {
                            supported = true;
                        }

                        if((edges & LEFT_FLOOR) == LEFT_FLOOR && this.screen.actor.player.position.x <= box.thumb.x + (box.thumb.width >> 1)) {
                            supported = true;
                        }

                        if(supported) {
                            box.pressed = true;
                        } else {
                            box.pressed = false;
                        }
                    } else {
                        box.pressed = false;
                    }

                    // topY is the y the player would have standing on the block. In state 7 with
                    // left or right held, a player already lower than that is not supported. This
                    // runs after the edge tests, so it overrides them.
                    int topY = box.thumb.y - this.screen.actor.player.velocity.height;
                    if(this.screen.actor.player.state == 7 && (this.screen.actor.leftHeld || this.screen.actor.rightHeld) && topY < this.screen.actor.player.position.y) {
                        box.pressed = false;
                    }

                    // Support acts only in states 3, 5, 7 and 1; state 1 just loses horizontal
                    // speed against a wall and is never repositioned.
                    if(box.pressed && (this.screen.actor.player.state == 3 || this.screen.actor.player.state == 5 || this.screen.actor.player.state == 7 || this.screen.actor.player.state == 1)) {
                        // Beside a wall the player is stopped, pinned to the wall edge and set on
                        // the block top. setActorPose(0, ...) then applies the offset
                        // stageData.getOffset gives for going from the current state and frame to
                        // state 0.
                        if(wallRight) {
                            this.screen.actor.player.velocity.x = 0;
                            if(this.screen.actor.player.state != 1) {
                                this.screen.actor.player.velocity.y = 0;
                                this.screen.actor.player.position.x = rightWall.x - this.screen.actor.player.position.width;
                                this.screen.actor.player.position.y = box.thumb.y - this.screen.actor.player.velocity.height;
                                this.screen.cursor = this.screen.actor.stageData.getOffset(this.screen.actor.player.state, this.screen.actor.player.frame, 0, this.screen.actor.player.facingLeft);
                                this.screen.setActorPose(0, this.screen.cursor);
                            }
                        } else if(wallLeft) {
                            this.screen.actor.player.velocity.x = 0;
                            if(this.screen.actor.player.state != 1) {
                                this.screen.actor.player.velocity.y = 0;
                                this.screen.actor.player.position.x = leftWall.x + TileMap.tileWidth;
                                this.screen.actor.player.position.y = box.thumb.y - this.screen.actor.player.velocity.height;
                                this.screen.cursor = this.screen.actor.stageData.getOffset(this.screen.actor.player.state, this.screen.actor.player.frame, 0, this.screen.actor.player.facingLeft);
                                this.screen.setActorPose(0, this.screen.cursor);
                            }
                        } else if(this.screen.actor.player.state != 1) {
                            this.screen.actor.player.position.y = box.thumb.y - this.screen.actor.player.velocity.height;
                            this.screen.actor.player.velocity.y = 0;
                            this.screen.cursor = this.screen.actor.stageData.getOffset(this.screen.actor.player.state, this.screen.actor.player.frame, 0, this.screen.actor.player.facingLeft);
                            this.screen.setActorPose(0, this.screen.cursor);
                        }
                    }
                }

                // With bit 2 the block starts as support. In states 3, 5 and 7, a ceiling flag at
                // the player's x on the block's top row means there is no room above. The player
                // is then pushed out beside the block on the side it faces and is not supported.
                if((sides & 2) == 2) {
                    boolean wallRight = false;
                    boolean wallLeft = false;
                    box.pressed = true;
                    if(this.screen.actor.player.state == 3 || this.screen.actor.player.state == 5 || this.screen.actor.player.state == 7) {
                        if(this.screen.actor.touchesTile(TileMap.FLAG_CEILING, this.screen.actor.player.position.x, box.thumb.y, 0, 0)) {
                            this.screen.actor.player.velocity.x = 0;
                            box.pressed = false;
                            if(!this.screen.actor.player.facingLeft) {
                                this.screen.actor.player.position.x = box.thumb.x - this.screen.actor.player.position.width;
                            } else {
                                this.screen.actor.player.position.x = box.thumb.x + box.thumb.width;
                            }
                        } else {
                            // The state 7 release runs before the wall scan here, so a matching
                            // wall sets pressed back to true, which the order in the branch above
                            // does not allow.
                            int topY = box.thumb.y - this.screen.actor.player.velocity.height;
                            if(this.screen.actor.player.state == 7 && (this.screen.actor.leftHeld || this.screen.actor.rightHeld) && topY < this.screen.actor.player.position.y) {
                                box.pressed = false;
                            }

                            short edges;
                            if(((edges = scanEdges(box.thumb)) & RIGHT_WALL) == RIGHT_WALL && this.screen.actor.player.position.x + this.screen.actor.player.position.width >= rightWall.x) {
                                box.pressed = true;
                                wallRight = true;
                            } else if((edges & LEFT_WALL) == LEFT_WALL && this.screen.actor.player.position.x <= leftWall.x + TileMap.tileWidth) {
                                box.pressed = true;
                                wallLeft = true;
                            }

                            // Same placement as in the branch without bit 2, except that this
                            // branch runs only for states 3, 5 and 7, so it never meets state 1.
                            if(box.pressed) {
                                if(wallRight) {
                                    this.screen.actor.player.velocity.x = 0;
                                    if(this.screen.actor.player.state != 1) {
                                        this.screen.actor.player.velocity.y = 0;
                                        this.screen.actor.player.position.x = rightWall.x - this.screen.actor.player.position.width;
                                        this.screen.actor.player.position.y = box.thumb.y - this.screen.actor.player.velocity.height;
                                        this.screen.cursor = this.screen.actor.stageData.getOffset(this.screen.actor.player.state, this.screen.actor.player.frame, 0, this.screen.actor.player.facingLeft);
                                        this.screen.setActorPose(0, this.screen.cursor);
                                    }
                                } else if(wallLeft) {
                                    this.screen.actor.player.velocity.x = 0;
                                    if(this.screen.actor.player.state != 1) {
                                        this.screen.actor.player.velocity.y = 0;
                                        this.screen.actor.player.position.x = leftWall.x + TileMap.tileWidth;
                                        this.screen.actor.player.position.y = box.thumb.y - this.screen.actor.player.velocity.height;
                                        this.screen.cursor = this.screen.actor.stageData.getOffset(this.screen.actor.player.state, this.screen.actor.player.frame, 0, this.screen.actor.player.facingLeft);
                                        this.screen.setActorPose(0, this.screen.cursor);
                                    }
                                } else {
                                    this.screen.actor.player.position.y = box.thumb.y - this.screen.actor.player.velocity.height;
                                    this.screen.actor.player.velocity.y = 0;
                                    this.screen.cursor = this.screen.actor.stageData.getOffset(this.screen.actor.player.state, this.screen.actor.player.frame, 0, this.screen.actor.player.facingLeft);
                                    this.screen.setActorPose(0, this.screen.cursor);
                                }
                            }
                        }
                    }
                }

                // A result of exactly 0, 16 or 32 has no side or top contact, so the block loses
                // its push speed, focus and grab mark.
                if(sides == 0 || sides == 16 || sides == 32) {
                    box.dirty = false;
                    box.bar.x = 0;
                    box.focused = false;
                }

                // A grabbed block gets a push speed of 2 in mode 0 or -2 in mode 1 while the
                // player is in state 14 or 15, and 0 otherwise; advance copies it into the
                // player's velocity so both move together.
                if(box.dirty) {
                    if(this.screen.actor.player.mode == 0) {
                        if(this.screen.actor.player.state != 14 && this.screen.actor.player.state != 15) {
                            box.bar.x = 0;
                        } else {
                            box.bar.x = 2;
                        }
                    } else if(this.screen.actor.player.state != 14 && this.screen.actor.player.state != 15) {
                        box.bar.x = 0;
                    } else {
                        box.bar.x = -2;
                    }
                }
            }
        }

        // Rebuilt after every block is handled, and only enabled blocks count, since a block
        // broken this pass keeps its pressed flag.
        this.anyPressed = false;

        for(int index = this.count - 1; index >= 0; --index) {
            if(this.monsters[index].enabled && this.monsters[index].pressed) {
                this.anyPressed = true;
            }
        }

    }

    /**
     * Moves each enabled block by its bar velocity and keeps thumb on frame.x, 4 pixels lower. A
     * disabled block whose sequence is not done steps one part of its kind's sprite frame per
     * call, adding that part's x and y to frame. When scrollPos reaches the frame's part count,
     * dragging marks the block done and destroying is cleared. Grabbed blocks are also tied to the
     * player here.
     */
    public final void advance() {
        for(int index = this.count - 1; index >= 0; --index) {
            ScrollBox box;
            if((box = this.monsters[index]).enabled) {
                box.frame.x += box.bar.x;
                box.frame.y += box.bar.y;
                box.thumb.x = box.frame.x;
                box.thumb.y = box.frame.y + 4;
            } else if(!box.dragging) {
                // scrollPos is incremented before it is checked and used, so from 0 a 5-part frame
                // applies parts 1 to 4 and ends on the fifth call.
                ++box.scrollPos;
                if(box.scrollPos >= this.sprites.frames[box.maxScroll].partCount) {
                    box.dragging = true;
                    // destroying is static, so it clears as soon as any one break sequence ends.
                    destroying = false;
                } else {
                    int kind = box.maxScroll;
                    int step = box.scrollPos;
                    box.frame.x += this.sprites.frames[kind].parts[step].x;
                    box.frame.y += this.sprites.frames[kind].parts[step].y;
                }
            }

            // In state 13 frame 1 a grabbed block is snapped beside the player: 17 pixels past
            // position.x when facing right, or left of the wider frame art when facing left, using
            // the same width difference as the state 12 hitbox shift.
            if(box.dirty) {
                if(this.screen.actor.player.state == 13 && this.screen.actor.player.frame == 1) {
                    if(!this.screen.actor.player.facingLeft) {
                        box.frame.x = this.screen.actor.player.position.x + this.offsetRight;
                    } else {
                        int extra = this.screen.actor.stageData.frames[this.screen.actor.player.state].parts[this.screen.actor.player.frame].width - this.screen.actor.player.position.width;
                        box.frame.x = this.screen.actor.player.position.x - extra - this.offsetLeft;
                    }
                }

                // In states 14 and 15 the player takes the block's push speed of 2, -2 or 0 set in
                // collideWithPlayer.
                if(this.screen.actor.player.state == 14 || this.screen.actor.player.state == 15) {
                    this.screen.actor.player.velocity.x = box.bar.x;
                }
            }

            this.monsters[index] = box;
        }

    }

    /**
     * Reports the highest-index block that is enabled and focused through hitLanded and
     * targetIndex. hitLanded is cleared first, so it stays false when none qualifies. The byte
     * cast holds, since no level has more than 13 blocks.
     */
    public final void checkStompable() {
        this.screen.actor.hitLanded = false;

        for(int index = this.count - 1; index >= 0; --index) {
            if(this.monsters[index].enabled && this.monsters[index].focused) {
                this.screen.actor.hitLanded = true;
                this.screen.actor.targetIndex = (byte)index;
                return;
            }
        }

    }

    /**
     * Runs TileMap.sweepCollide on each enabled, moving block. A wall hit stops horizontal motion
     * and puts frame.x flush against the tile hitRectX reports: right of it for a left-wall flag,
     * left of it for a right-wall flag. The block is then checked for switch contact and floor
     * support. A block with no floor hit falls half a tile per step.
     */
    public final void updateCollectibles() {
        // Set once any block presses a switch in this call and never reset inside the loop, so
        // lower-index blocks handled afterwards skip the floor landing step.
        boolean switched = false;

        for(int index = this.count - 1; index >= 0; --index) {
            ScrollBox box;
            if((box = this.monsters[index]).enabled && (box.bar.x != 0 || box.bar.y != 0)) {
                byte hits;
                if(((hits = TileMap.sweepCollide(box.thumb, box.bar, 2)) & TileMap.FLAG_WALL_LEFT) == TileMap.FLAG_WALL_LEFT) {
                    box.bar.x = 0;
                    box.frame.x = TileMap.hitRectX.x + TileMap.tileWidth;
                }

                if((hits & TileMap.FLAG_WALL_RIGHT) == TileMap.FLAG_WALL_RIGHT) {
                    box.bar.x = 0;
                    box.frame.x = TileMap.hitRectX.x - box.frame.width;
                }

                // When the sweep reports hitType 1, only blocks listed for the level are checked.
                // Each listed slot that is still a SWITCH and whose image-sized rectangle overlaps
                // the block's thumb gets pressed.
                if(TileMap.hitType == 1) {
                    for(int trigger = 0; trigger < this.triggerMonsters[LoadingScreen.level].length; ++trigger) {
                        if(index == this.triggerMonsters[LoadingScreen.level][trigger]) {
                            for(int item = 0; item < this.triggerItems[LoadingScreen.level].length; ++item) {
                                if(this.screen.options.cells[0][this.triggerItems[LoadingScreen.level][item]].type == Assets.SWITCH) {
                                    Rect itemRect;
                                    (itemRect = new Rect()).x = this.screen.options.cells[0][this.triggerItems[LoadingScreen.level][item]].x;
                                    itemRect.y = this.screen.options.cells[0][this.triggerItems[LoadingScreen.level][item]].y;
                                    itemRect.width = Assets.objectImages.items[Assets.SWITCH].width;
                                    itemRect.height = Assets.objectImages.items[Assets.SWITCH].height;
                                    if(LoadingScreen.overlaps(box.thumb, itemRect)) {
                                        // The cell becomes SWITCH_PRESSED with target -1, frame 0
                                        // and active set, and Assets.markSpot records it at its
                                        // tile column and row.
                                        this.screen.options.cells[0][this.triggerItems[LoadingScreen.level][item]].type = Assets.SWITCH_PRESSED;
                                        this.screen.options.cells[0][this.triggerItems[LoadingScreen.level][item]].target = -1;
                                        this.screen.options.cells[0][this.triggerItems[LoadingScreen.level][item]].frame = 0;
                                        this.screen.options.cells[0][this.triggerItems[LoadingScreen.level][item]].active = true;
                                        Assets.markSpot(this.screen.options.cells[0][this.triggerItems[LoadingScreen.level][item]].x / TileMap.tileWidth, this.screen.options.cells[0][this.triggerItems[LoadingScreen.level][item]].y / TileMap.tileHeight, 1);
                                        // The block then drops at half a tile per step and is
                                        // disabled, so advance runs its part sequence and paint
                                        // uses drawFrame for it. Its x moves to hitRegion.x if its
                                        // right edge passes that x, otherwise to 2 pixels inside
                                        // the right side of that tile.
                                        box.bar.x = 0;
                                        box.bar.y = TileMap.tileHeight >> 1;
                                        switched = true;
                                        box.enabled = false;
                                        box.dirty = false;
                                        if(box.frame.x + box.frame.width > TileMap.hitRegion.x) {
                                            box.frame.x = TileMap.hitRegion.x;
                                        } else {
                                            box.frame.x = TileMap.hitRegion.x + TileMap.tileWidth - box.frame.width - 2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // On a floor hit the block is tested at its resting height, one frame height above
                // hitRectY.y. probeCollide checks the bottom-centre point, with cursor offset to
                // width/2 and height.
                if((hits & TileMap.FLAG_FLOOR) == TileMap.FLAG_FLOOR && !switched) {
                    this.screen.cursor.y = box.frame.height;
                    this.screen.cursor.x = box.frame.width >> 1;
                    Rect probe;
                    (probe = new Rect()).x = box.frame.x;
                    probe.width = box.frame.width;
                    probe.height = box.frame.height;
                    probe.y = TileMap.hitRectY.y - box.frame.height;
                    boolean landed;
                    // If the bottom centre has no floor, the block hangs over an edge. It moves
                    // into the first neighbouring column in that tile row without a floor flag and
                    // is set falling; if neither neighbour qualifies, its x stays as it was.
                    if((TileMap.probeCollide(probe, this.screen.cursor) & TileMap.FLAG_FLOOR) != TileMap.FLAG_FLOOR) {
                        int tileCol = TileMap.hitRectY.x / TileMap.tileWidth;
                        int tileRow = TileMap.hitRectY.y / TileMap.tileHeight;

                        // slide off towards a neighbouring column without floor
                        for(int col = tileCol + 1; col >= tileCol - 1; --col) {
                            // For tileCol 4 the loop tests column 5, then column 3, and skips 4.
                            // Choosing column 3 leaves the block's right edge 2 pixels short of
                            // that column's right side; choosing column 5 sets its left edge 2
                            // pixels inside that column.
                            if(col != tileCol && col >= 0 && col < TileMap.mapWidthPx / TileMap.tileWidth && (TileMap.lowNibble(TileMap.attributes[tileRow][col]) & TileMap.FLAG_FLOOR) != TileMap.FLAG_FLOOR) {
                                if(col < tileCol) {
                                    box.frame.x = col * TileMap.tileWidth - box.frame.width + TileMap.tileWidth - 2;
                                    break;
                                }

                                if(col > tileCol) {
                                    box.frame.x = col * TileMap.tileWidth + 2;
                                    break;
                                }
                            }
                        }

                        landed = false;
                        box.bar.x = 0;
                        box.bar.y = TileMap.tileHeight >> 1;
                    } else {
                        landed = true;
                    }

                    // A supported block stops falling and sits exactly on the floor row that
                    // hitRectY reports.
                    if(landed) {
                        box.bar.y = 0;
                        box.frame.y = TileMap.hitRectY.y - box.frame.height;
                    }
                } else if((hits & TileMap.FLAG_FLOOR) != TileMap.FLAG_FLOOR) {
                    box.bar.x = 0;
                    box.bar.y = TileMap.tileHeight >> 1;
                }
            }

            this.monsters[index] = box;
        }

    }

    // Looks for walls above and floors below on both sides of the rectangle.
    private static short scanEdges(Rect rect) {
        // Clears all four scratch positions, then searches four small tile grids around rect and
        // ORs the matching bits into the result. Cells outside the map are skipped, so near a map
        // border the search just finds less.
        byte flags = 0;
        rightWall.x = 0;
        rightWall.y = 0;
        leftWall.x = 0;
        leftWall.y = 0;
        rightFloor.x = 0;
        rightFloor.y = 0;
        leftFloor.x = 0;
        leftFloor.y = 0;
        // The right wall search covers tile row r, holding the point 2 pixels above rect's top, up
        // to row r-3, in the column holding rect's right edge and the next one.
        int row = (rect.y - 2) / TileMap.tileHeight;
        int col = (rect.x + rect.width) / TileMap.tileWidth;
        int lastRow = row - 3;
        int lastCol = col + 1;

        // The break ends only the column scan while the row loop continues, so rightWall ends at
        // the highest matching row, nearest column first.
        for(; row >= lastRow; --row) {
            for(int scanCol = col; scanCol <= lastCol; ++scanCol) {
                if(scanCol < TileMap.mapWidthPx / TileMap.tileWidth && row < TileMap.mapHeightPx / TileMap.tileHeight && scanCol >= 0 && row >= 0 && (TileMap.lowNibble(TileMap.attributes[row][scanCol]) & TileMap.FLAG_WALL_RIGHT) == TileMap.FLAG_WALL_RIGHT) {
                    flags |= RIGHT_WALL;
                    rightWall.x = scanCol * TileMap.tileWidth;
                    rightWall.y = row * TileMap.tileHeight;
                    break;
                }
            }
        }

        int lowRow;
        // The floor search starts at the row holding the point 2 pixels below rect's top. It
        // covers two rows, or three when rect.height is more than twice tileWidth, so tall blocks
        // are scanned deeper.
        int lowLast = (lowRow = (rect.y + 2) / TileMap.tileHeight) + 1;
        if(rect.height > TileMap.tileWidth << 1) {
            lowLast = lowRow + 2;
        }

        // Here too the last matching row wins, so rightFloor holds the lowest floor found.
        for(; lowRow <= lowLast; ++lowRow) {
            for(int scanCol = col; scanCol <= lastCol; ++scanCol) {
                if(scanCol < TileMap.mapWidthPx / TileMap.tileWidth && lowRow < TileMap.mapHeightPx / TileMap.tileHeight && scanCol >= 0 && lowRow >= 0 && (TileMap.lowNibble(TileMap.attributes[lowRow][scanCol]) & TileMap.FLAG_FLOOR) == TileMap.FLAG_FLOOR) {
                    flags |= RIGHT_FLOOR;
                    rightFloor.x = scanCol * TileMap.tileWidth;
                    rightFloor.y = lowRow * TileMap.tileHeight;
                    break;
                }
            }
        }

        // The left searches mirror the right ones from the column holding rect.x - 2 and the one
        // left of it, scanning right to left so the nearer column is found first.
        int leftRow = (rect.y - 2) / TileMap.tileHeight;
        int leftCol = (rect.x - 2) / TileMap.tileWidth;
        int leftLastRow = leftRow - 3;
        int leftLastCol = leftCol - 1;

        for(; leftRow >= leftLastRow; --leftRow) {
            for(int scanCol = leftCol; scanCol >= leftLastCol; --scanCol) {
                if(scanCol < TileMap.mapWidthPx / TileMap.tileWidth && leftRow < TileMap.mapHeightPx / TileMap.tileHeight && scanCol >= 0 && leftRow >= 0 && (TileMap.lowNibble(TileMap.attributes[leftRow][scanCol]) & TileMap.FLAG_WALL_LEFT) == TileMap.FLAG_WALL_LEFT) {
                    flags |= LEFT_WALL;
                    leftWall.x = scanCol * TileMap.tileWidth;
                    leftWall.y = leftRow * TileMap.tileHeight;
                    break;
                }
            }
        }

        int leftLowRow;
        int leftLowLast = (leftLowRow = (rect.y + 2) / TileMap.tileHeight) + 1;
        if(rect.height > TileMap.tileWidth << 1) {
            leftLowLast = leftLowRow + 2;
        }

        for(; leftLowRow <= leftLowLast; ++leftLowRow) {
            for(int scanCol = leftCol; scanCol >= leftLastCol; --scanCol) {
                if(scanCol < TileMap.mapWidthPx / TileMap.tileWidth && leftLowRow < TileMap.mapHeightPx / TileMap.tileHeight && scanCol >= 0 && leftLowRow >= 0 && (TileMap.lowNibble(TileMap.attributes[leftLowRow][scanCol]) & TileMap.FLAG_FLOOR) == TileMap.FLAG_FLOOR) {
                    flags |= LEFT_FLOOR;
                    leftFloor.x = scanCol * TileMap.tileWidth;
                    leftFloor.y = leftLowRow * TileMap.tileHeight;
                    break;
                }
            }
        }

        return flags;
    }

    /**
     * Draws each block shifted by the LoadingScreen scroll offsets, highest index first. An
     * enabled short kind draws one cell. An enabled tall kind draws the matching short cell twice:
     * for a cell of height h on a 44-high block, once at y and once at y+44-h. A disabled block
     * shows its break frame at scrollPos until dragging is set; after that nothing is drawn.
     */
    public final void paint(Graphics graphics) {
        for(int index = this.count - 1; index >= 0; --index) {
            ScrollBox box;
            int kind = (box = this.monsters[index]).maxScroll;
            if(box.enabled) {
                switch(kind) {
                    case 0:
                    case 1:
                        Surface.drawImageRegion(graphics, this.sprites.images[0], box.frame.x - LoadingScreen.scrollX, box.frame.y - LoadingScreen.scrollY, this.cellRects[kind][0], this.cellRects[kind][1], this.cellRects[kind][2], this.cellRects[kind][3], 0);
                        break;
                    case 2:
                    case 3:
                        // tall kinds draw the short cell at the bottom and at the top
                        Surface.drawImageRegion(graphics, this.sprites.images[0], box.frame.x - LoadingScreen.scrollX, box.frame.height + box.frame.y - this.cellRects[kind - 2][3] - LoadingScreen.scrollY, this.cellRects[kind - 2][0], this.cellRects[kind - 2][1], this.cellRects[kind - 2][2], this.cellRects[kind - 2][3], 0);
                        Surface.drawImageRegion(graphics, this.sprites.images[0], box.frame.x - LoadingScreen.scrollX, box.frame.y - LoadingScreen.scrollY, this.cellRects[kind - 2][0], this.cellRects[kind - 2][1], this.cellRects[kind - 2][2], this.cellRects[kind - 2][3], 0);
                        break;
                    default:
                        break;
                }
            } else if(!box.dragging) {
                this.sprites.drawFrame(graphics, false, box.maxScroll, box.scrollPos, box.frame.x - LoadingScreen.scrollX, box.frame.y - LoadingScreen.scrollY);
            }
        }

    }
}
