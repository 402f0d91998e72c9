package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The level's objects, drawn from the images of a {@link Widget}: the exit
 * (object 0), doors, switches, pick-ups, energy and health stones and a bridge; in level 0 a second layer
 * holds the signs of the tutorial.
 */
public final class Assets {

    // object types
    static final byte BRIDGE = 11, DOOR = 12, DOOR_OPENING = 13, SWITCH_PRESSED = 14, SWITCH = 15, PICKUP = 16, ENERGY = 20, HEALTH = 21;

    public static Widget objectImages;

    /** Level text shown by the next message. */
    public static int currentStringIndex;

    /** Level 0: the first hint is still to come; the tutorial runs. */
    public static boolean tutorialStart;
    public static boolean tutorialActive;

    /**
     * Level 0's tutorial: 0 first hint shown, 1 grab hint shown, 4 a block grabbed,
     * 5 push hint shown, 6 a block pushed, 7 the exit opened.
     */
    public static boolean[] flags = new boolean[8];

    /** Objects per layer. */
    public Spot[][] cells;

    private LoadingScreen game;
    private int ticks;

    public static final class Spot {
        public int x;
        public int y;
        public byte type;
        public byte frame;

        /** The object this one waits for (a door its switch), -1 for none. */
        public int target;

        /** Runs its animation once. */
        public boolean active;
    }

    public Assets(LoadingScreen game, Widget widget) {
        this.game = game;
        objectImages = widget;
        reset();
    }

    /** Reads the objects: byte layer count; per layer short count, per object short x, y, byte type, target. */
    public final void loadMap(int resourceId) {
        ResourceArchive.sizeOf(resourceId);
        cells = new Spot[GameCanvasBase.readByte()][];
        for (int layer = 0; layer < cells.length; layer++) {
            cells[layer] = new Spot[DataReader.readShort()];
            for (int i = 0; i < cells[layer].length; i++) {
                Spot spot = cells[layer][i] = new Spot();
                spot.x = DataReader.readShort();
                spot.y = DataReader.readShort();
                spot.type = GameCanvasBase.readByte();
                // readByte yields a signed byte, so a stored 0xFF becomes -1, meaning no target.
                // Other targets run 0 to 127 and index layer 0.
                spot.target = GameCanvasBase.readByte();
            }
        }
    }

    /**
     * Sets the flags of the tiles an object covers to the value: an opened door (0, no
     * walls) its column of three tiles, a pressed switch or a bridge (1, floor) two tiles side by side.
     */
    public static void markSpot(int col, int row, int value) {
        int cols = value == 0 ? 1 : 2;
        int rows = value == 0 ? 3 : 1;
        for (int r = row; r < row + rows; r++) {
            for (int c = col; c < col + cols; c++) {
                // Keeps the high nibble and replaces the low one with the value: 0x35 marked with
                // 1 becomes 0x31.
                TileMap.attributes[r][c] = (byte) (TileMap.attributes[r][c] & 0xF0 | value);
            }
        }
    }

    private Rect rectOf(Spot spot) {
        Rect rect = new Rect();
        rect.x = spot.x;
        rect.y = spot.y;
        // A type without an image gives a rectangle with width and height 0.
        if (objectImages.items[spot.type] != null) {
            rect.width = objectImages.items[spot.type].width;
            rect.height = objectImages.items[spot.type].height;
        }
        return rect;
    }

    private static void showMessage(int index, byte command) {
        currentStringIndex = index;
        // update() returns unless gameState is 0, so no other hint starts while this message is
        // up.
        LoadingScreen.gameState = 9;
        GameScreen.setCommand(command);
        LoadingScreen.setFont(GameScreen.messageBox.renderer, 1);
        GameScreen.sendMessage(LoadingScreen.levelTexts[currentStringIndex].getBytes());
    }

    /** Opens the doors whose switch is pressed, runs the objects' animations and takes the pick-ups and stones the player touches. */
    public final void track(Rect player) {
        Spot[] spots = cells[0];
        for (int i = 0; i < spots.length; i++) {
            Spot spot = spots[i];
            if (spot.type == DOOR && spot.target >= 0 && spots[spot.target].type == SWITCH_PRESSED) {
                spot.type = DOOR_OPENING;
                spot.frame = 0;
                // Clearing the target keeps the door from being opened again on later calls.
                spot.target = -1;
                spot.active = true;
                markSpot(spot.x / TileMap.tileWidth, spot.y / TileMap.tileHeight, 0);
            }
            // Frame is 0 only in the call that opened the door, because the increment below comes
            // after this. So the glow starts once per opening.
            if (spot.active && spot.frame == 0 && (spot.type == DOOR_OPENING || spot.type == BRIDGE)) {
                // the glow over what has opened
                this.game.bounds.copyFrom(rectOf(spot));
                LoadingScreen.animating = true;
                LoadingScreen.elapsedMs = 0;
                LoadingScreen.frameIndex = 0;
                if (tutorialActive) {
                    LoadingScreen.tutorialOn = true;
                    currentStringIndex = 9;
                }
            }
            // The animation plays once and holds its last image. With a group of 5, frame stops at
            // 4 and active goes false.
            if (spot.active && ++spot.frame >= objectImages.groups[spot.type].size) {
                spot.frame = (byte) (objectImages.groups[spot.type].size - 1);
                spot.active = false;
            }
            if (spot.type == PICKUP && LoadingScreen.overlaps(player, rectOf(spot))) {
                // Type 0 no longer matches PICKUP, ENERGY or HEALTH, so each is taken only once.
                spot.type = 0;
                this.game.stage.addSlot((short) i);
                if (this.game.stage.findHit(i)) {
                    showMessage(currentStringIndex, (byte) 2);
                }
            }
            if ((spot.type == ENERGY || spot.type == HEALTH) && LoadingScreen.overlaps(player, rectOf(spot))) {
                if (spot.type == ENERGY) {
                    this.game.actor.addEnergy(50);
                } else {
                    this.game.actor.addHealth(50);
                }
                spot.type = 0;
            }
        }
    }

    public final void draw(Graphics g) {
        g.setClip(0, 0, LoadingScreen.screenWidth, LoadingScreen.screenHeight);
        for (int layer = 0; layer < cells.length; layer++) {
            for (int i = 0; i < cells[layer].length; i++) {
                Spot spot = cells[layer][i];
                Widget.Group group = objectImages.groups[spot.type];
                if (group.size > 0) {
                    // The modulo keeps a frame left over from another type inside this group's
                    // range.
                    g.drawImage(group.entries[spot.frame % group.size].data, spot.x - LoadingScreen.scrollX, spot.y - LoadingScreen.scrollY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Level 0: the signs blink. */
    public final void animate() {
        ticks++;
        if (cells.length > 1) {
            for (int i = 0; i < cells[1].length; i++) {
                // Toggles every 8 ticks: ticks 0 to 7 give frame 0, ticks 8 to 15 give frame 1.
                cells[1][i].frame = (byte) ((ticks >> 3) & 1);
            }
        }
    }

    /** Level 0: shows the tutorial's hints as the flags say. */
    public final void update() {
        if (!tutorialActive || LoadingScreen.gameState != 0) {
            return;
        }
        if (flags[7]) {
            tutorialActive = false;
        } else if (tutorialStart && this.game.actor.player.state == 0) {
            tutorialStart = false;
            flags[0] = true;
            showMessage(0, (byte) 6);
        } else if (flags[4] && !flags[5] && !flags[6]) {
            flags[5] = true;
            showMessage(10, (byte) 6);
        } else if (!flags[1] && !flags[4] && cells.length > 1) {
            for (int i = 0; i < cells[1].length; i++) {
                if (LoadingScreen.overlaps(this.game.actor.player.position, rectOf(cells[1][i]))) {
                    flags[1] = true;
                    showMessage(1, (byte) 6);
                    return;
                }
            }
        }
    }

    public final void release() {
        // The field is static and Blocks reads it too, so this clears it for both.
        objectImages = null;
    }

    public final void reset() {
        // The flags are static and outlive the instance. cells stays null until loadMap.
        cells = null;
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
    }
}
