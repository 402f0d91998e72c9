package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Units placed in the current level and the dialogue shown when the
 * player walks into one of them.
 */
public final class Stage {

    /** Back-reference to the main engine. */
    LoadingScreen engine;

    /** Number of units in the current level. */
    byte unitCount;

    /** Border margin of the dialogue box in pixels. */
    private byte margin = 3;

    /** Lines of text the dialogue box holds, passed to {@link LoadingScreen#linesHeight}. */
    private byte dialogLines = 3;

    /** Index of the message currently shown in the dialogue box. */
    public short messageIndex;

    /** Text-rendering boundaries for the dialogue box. */
    private Rect layout = new Rect();

    // ── Static state ──────────────────────────────────────────────

    /** Index of the unit whose dialogue was opened last. */
    public static byte hitUnit;

    /** Dialogue text view. */
    public static TextView screen;

    /** Shared menu style for the dialogue box. */
    private static MenuStyle menu;

    /** Shared paint state to avoid allocation in showText(). */
    private static PaintState paintState;

    // ── Per-level unit arrays ─────────────────────────────────────

    /** Registered slot numbers; -1 marks a free entry. */
    private short[] slots;

    /** Units of the current level. */
    Unit[] units;

    /** Sprite images of the current level's units. */
    private ImageHolder[] sprites;

    /** Shared atlas holding the bubble sprites drawn above units. */
    private ImageHolder background;

    /**
     * Bubble source rectangles {@code {x, y, w, h}} in the background
     * atlas, indexed by unit state.
     */
    private int[][] frameRects = new int[][]{
        {5, 0, 3, 8},
        {0, 0, 5, 8},
    };

    /**
     * Per-level values accepted by {@link #findHit}.
     */
    private int[][] hitIndices = new int[][]{
        {2}, {6}, {4}, {5}, {5, 6}, {10, 9, 15},
        {10, 11}, {6, 7, 11, 12}, {3}, {12, 18, 19}
    };

    /**
     * Value stored into {@link Assets#currentStringIndex} for the matching
     * entry of {@link #hitIndices}.
     */
    private int[][] hitValues = new int[][]{
        {5}, {3}, {3}, {3}, {3, 7}, {3, 7, 8},
        {3, 7}, {3, 7, 8, 9}, {3}, {3, 4, 5}
    };

    // ── Temporary working objects ─────────────────────────────────

    /** Scratch rect for unit hitbox in collision checks. */
    private Rect unitRect = new Rect();

    /** Scratch rect for player hit probe in collision checks. */
    private Rect probeRect = new Rect();

    /**
     * Only stores the engine; units, slots and the dialogue objects stay null until start() runs.
     */
    public Stage(LoadingScreen engine) { this.engine = engine; }

    /**
     * Sets up the dialogue layout and the units of the current level.
     */
    private void initLevel() {
        hitUnit = 0;
        layout.x = 0;
        layout.width = LoadingScreen.screenWidth - layout.x;
        // Example: screenHeight 320, box height 50, soft keys 20 and margin 3 place the box at y =
        // 247.
        layout.height = LoadingScreen.linesHeight(dialogLines) - 1;
        // Dialogue box sits at the bottom, above the soft-key area
        layout.y = LoadingScreen.screenHeight - layout.height
                - LoadingScreen.softKeyHeight - margin;

        // Initialize static objects for text rendering
        screen = new TextView(layout);
        menu = new MenuStyle();
        paintState = new PaintState();
        LoadingScreen.setClip(screen.renderer, layout);

        // Only levels 0 to 5 have units; any other level gets none, yet findHit still indexes its
        // tables by level, which cover 0 to 9.
        switch (LoadingScreen.level) {
            case 0:
                unitCount = 1;
                units = new Unit[unitCount];
                units[0] = new Unit();
                units[0].setup(39, 177, 2, 4, 3, 2, (byte) 6, (byte) 1);
                break;
            case 1:
                unitCount = 1;
                units = new Unit[unitCount];
                units[0] = new Unit();
                units[0].setup(65, 139, 0, 2, 1, 6, (byte) 4, (byte) 1);
                break;
            case 2:
                unitCount = 1;
                units = new Unit[unitCount];
                units[0] = new Unit();
                units[0].setup(181, 210, 0, 2, 1, 4, (byte) 8, (byte) 1);
                break;
            case 3:
                unitCount = 1;
                units = new Unit[unitCount];
                units[0] = new Unit();
                units[0].setup(49, 247, 0, 2, 1, 5, (byte) 6, (byte) 1);
                break;
            case 4:
                unitCount = 2;
                units = new Unit[unitCount];
                units[0] = new Unit();
                units[0].setup(75, 579, 0, 2, 1, 5, (byte) 4, (byte) 1);
                units[1] = new Unit();
                units[1].setup(34, 127, 4, 6, 5, 6, (byte) 2, (byte) 2);
                break;
            case 5:
                unitCount = 2;
                units = new Unit[unitCount];
                units[0] = new Unit();
                units[0].setup(97, 536, 0, 2, 1, 10, (byte) 0, (byte) 1);
                units[1] = new Unit();
                units[1].setup(271, 491, 4, 6, 5, 9, (byte) 8, (byte) 2);
                break;
            default:
                unitCount = 0;
                break;
        }

        // Holds two more entries than there are units, so a level with no units still has 2 slots.
        slots = new short[unitCount + 2];
        for (byte i = 0; i < slots.length; i++) slots[i] = -1;
    }

    /**
     * Free the level's units, slots and dialogue objects.
     */
    private void release() {
        if (units != null) {
            for (int i = 0; i < unitCount; i++) {
                units[i] = null;
            }
            units = null;
        }
        slots = null;
        if (screen != null) {
            // Released before dropping the reference, since the static field is the only handle
            // kept here.
            screen.release();
            screen = null;
        }
        if (menu != null) {
            menu = null;
        }
        if (paintState != null) {
            paintState = null;
        }
    }

    /**
     * Set up the level and load the bubble atlas and unit sprites.
     */
    public final void start() {
        // Must run first so unitCount and units exist before the sprite array is sized from them.
        initLevel();

        // Load shared background atlas (resource 5122)
        background = new ImageHolder();
        background.loadImage(5122);

        // Load per-unit sprite images
        sprites = new ImageHolder[unitCount];
        for (int i = 0; i < unitCount; i++) {
            sprites[i] = new ImageHolder();
            sprites[i].loadImage(LevelData.unitImageIds[units[i].spriteIndex]);
        }

        // Pad the dialogue layout and reapply bounds
        layout.x = 2;
        layout.width = LoadingScreen.screenWidth - layout.x - 4;
        LoadingScreen.setClip(screen.renderer, layout);
    }

    /**
     * Restart the current level without reloading sprites.
     */
    public final void restart() {
        // Sprites and the bubble atlas from start() are kept, so the level must have the same
        // units as when start() ran.
        release();
        initLevel();
        layout.x = 2;
        layout.width = LoadingScreen.screenWidth - layout.x - 4;
        LoadingScreen.setClip(screen.renderer, layout);
    }

    /**
     * Clean up: release all sprites, the background atlas, and
     * the dialogue objects.
     */
    public final void stop() {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                // start() fills every entry, so none is null here.
                sprites[i].clear();
            }
            sprites = null;
        }
        if (background != null) {
            background.clear();
            background = null;
        }
        // Runs after the images are cleared, because release() drops the units and dialogue
        // objects too.
        release();
    }

    /**
     * Show text in the dialogue box.
     *
     * @param text  raw text bytes to display
     */
    private void showText(byte[] text) {
        // Capture current style and override for dialogue box
        screen.renderer.exportStyle(paintState);
        paintState.fontId = 1;
        paintState.color = 0xFFFFFFFF;
        paintState.textFlags = 0xFF000000;
        screen.renderer.setStyle(paintState);

        // Copy menu style for dialogue box
        screen.copyStyleTo(menu);
        // Set before opening the text, then switched to 162 below when the whole text fits in the
        // box.
        menu.textFlags = 160;
        menu.arrowLayout = 0xFFFFFFFF;
        menu.arrowGap = 0;
        menu.arrowOffset = 0;
        menu.hasHBar = false;
        menu.hasVBar = false;
        // One scroll step moves by a whole box of lines.
        menu.vScrollStep = layout.height;
        screen.setStyle(menu);
        screen.openBytes(text);

        // hasMoreBelow is only meaningful once openBytes has laid out the new text; the style is
        // set again so the change takes effect.
        if (!screen.hasMoreBelow()) menu.textFlags = 162;
        screen.setStyle(menu);
    }

    /**
     * Register a slot number in the first free entry.
     *
     * @param slot  the slot number
     */
    public final void addSlot(short slot) {
        // Duplicates are accepted; once every entry is used, further slots are silently dropped.
        for (byte i = 0; i < slots.length; i++) {
            if (slots[i] == -1) {
                slots[i] = slot;
                return;
            }
        }
    }

    /**
     * Check whether a value is listed for the current level.
     *
     * @param relTile  the value to look up
     * @return         true if the value is listed
     */
    public final boolean findHit(int relTile) {
        // The first matching entry wins. Level 4 with value 6 sets currentStringIndex to 7.
        for (int i = 0; i < hitIndices[LoadingScreen.level].length; i++) {
            if (relTile == hitIndices[LoadingScreen.level][i]) {
                Assets.currentStringIndex = hitValues[LoadingScreen.level][i];
                return true;
            }
        }
        return false;
    }

    /**
     * Set a unit in state 1 to state 0 when its slot is registered.
     *
     * @param musicType  index of the unit to check
     */
    public final void clearHit(int musicType) {
        // Only a unit in state 1 can change; musicType is used as a unit index.
        if (units[musicType].state == 1) {
            // Scan slot list; if a slot matches, clear the unit's state
            for (byte i = 0; i < slots.length; i++) {
                if (slots[i] != -1 && slots[i] == units[musicType].slot) units[musicType].state = 0;
            }
            return;
        }
    }

    /**
     * Update the state of the unit following the given one.
     *
     * @param unit  the current unit index (-1 = none)
     */
    public final void updateHit(int unit) {
        // With no current unit, unit 0 gets the same check as clearHit(0).
        if (unit == -1) {
            // No current unit — check unit 0
            if (units[0].state == 1) {
                for (byte i = 0; i < slots.length; i++) {
                    if (slots[i] != -1 && slots[i] == units[0].slot) units[0].state = 0;
                }
                return;
            }
        } else if (unit + 1 < unitCount && units[unit + 1].state == 2) {
            // Next unit is in state 2 — state 0 if its slot is registered, else 1
            boolean solved = false;
            for (byte i = 0; i < slots.length; i++) {
                if (slots[i] != -1 && slots[i] == units[unit + 1].slot) {
                    units[unit + 1].state = 0;
                    solved = true;
                }
            }
            // A state-2 unit whose slot is not registered moves to state 1.
            if (!solved) units[unit + 1].state = 1;
            return;
        }
    }

    /**
     * Check for player-unit collision and open the matching dialogue.
     *
     * <ul>
     *   <li>State 1: show the unit's first message</li>
     *   <li>State 0: show the match message if the unit's slot is
     *       registered, otherwise the miss message</li>
     * </ul>
     *
     * @return           true if a state-0 dialogue was opened
     */
    public final boolean checkCollision() {
        // Scans from the last unit down, so higher indices are checked first; with no units i
        // starts at -1 and the loop is skipped.
        for (byte i = (byte) (unitCount - 1); i >= 0; i--) {
            if (units[i].state == 2) continue; // no interaction in state 2

            // Probe rect extends beyond hitbox in facing direction
            if (engine.actor.player.mode == 0) {
                probeRect.x = engine.actor.player.position.x;
                probeRect.width = engine.actor.player.position.width + TileMap.tileWidth;
            } else {
                probeRect.x = engine.actor.player.position.x - TileMap.tileWidth;
                probeRect.width = engine.actor.player.position.width + TileMap.tileWidth;
            }
            probeRect.y = engine.actor.player.position.y;
            probeRect.height = engine.actor.player.position.height;
            unitRect.x = units[i].x;
            unitRect.y = units[i].y;
            unitRect.width = sprites[i].width;
            unitRect.height = sprites[i].height;

            // No new dialogue opens while gameState is 6, the state in which drawOverlay shows the
            // box.
            if (LoadingScreen.overlaps(probeRect, unitRect) && LoadingScreen.gameState != 6) {
                // A state-1 dialogue does not return, so the method still returns false; gameState
                // 6 then stops lower units from matching.
                if (units[i].state == 1) {
                    LoadingScreen.gameState = 6;
                    messageIndex = units[i].messageHit;
                    LoadingScreen.setFont(screen.renderer, 1);
                    showText(LoadingScreen.levelTexts[messageIndex].getBytes());
                    hitUnit = i;
                }
                if (units[i].state == 0) {
                    // Match if this unit's slot is registered
                    for (byte j = 0; j < slots.length; j++) {
                        if (slots[j] != -1 && slots[j] == units[i].slot) {
                            LoadingScreen.gameState = 6;
                            messageIndex = units[i].trigger;
                            LoadingScreen.setFont(screen.renderer, 1);
                            showText(LoadingScreen.levelTexts[messageIndex].getBytes());
                            hitUnit = i;
                            return true;
                        }
                    }
                    // Miss case
                    for (byte j = 0; j < slots.length; j++) {
                        // No entry matched above, so the first entry already differs; slots always
                        // holds at least two entries, so a state-0 unit without a match always
                        // gets the miss message.
                        if (slots[j] != units[i].slot) {
                            LoadingScreen.gameState = 6;
                            messageIndex = units[i].messageMiss;
                            LoadingScreen.setFont(screen.renderer, 1);
                            showText(LoadingScreen.levelTexts[messageIndex].getBytes());
                            hitUnit = i;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Render all units with scroll offset and state-dependent
     * bubble overlays.
     *
     * @param g  the graphics context
     */
    public final void drawUnits(Graphics g) {
        for (int i = unitCount - 1; i >= 0; i--) {
            // Draw the unit sprite
            Surface.drawImageRegion(g, sprites[i],
                    units[i].x - LoadingScreen.scrollX,
                    units[i].y - LoadingScreen.scrollY,
                    0, 0, sprites[i].width, sprites[i].height, 0);
            // State 2 has no bubble; states 0 and 1 index frameRects. Minus binds tighter than the
            // shift, so a sprite 16 wide and a bubble 5 wide give x offset (16 - 5) >> 1 = 5, and
            // the bubble sits directly above the sprite's top edge.
            if (units[i].state == 2) continue; // no bubble in state 2

            // Bubble centred horizontally above the sprite
            Surface.drawImageRegion(g, background,
                    units[i].x + (sprites[i].width - frameRects[units[i].state][2] >> 1) - LoadingScreen.scrollX,
                    units[i].y - frameRects[units[i].state][3] - LoadingScreen.scrollY,
                    frameRects[units[i].state][0], frameRects[units[i].state][1], frameRects[units[i].state][2],
                    frameRects[units[i].state][3], 0);
        }
    }

    /**
     * Render the dialogue box while a dialogue is open.
     *
     * @param g  the graphics context
     */
    public final void drawOverlay(Graphics g) {
        // The box is drawn only while gameState is 6 and at least one unit is not in state 2.
        for (int i = unitCount - 1; i >= 0; i--) {
            if (units[i].state == 2) continue;
            if (LoadingScreen.gameState == 6) {
                // With margin 3 the fill starts 2 px above the text area and the outline 3 px
                // above it.
                LoadingScreen.painter.drawBox(g, 0, layout.y - (margin >> 1) - 1,
                        LoadingScreen.screenWidth, layout.height + (margin >> 1) + 1, 0xFF000000, true);
                LoadingScreen.painter.drawBox(g, 0, layout.y - (margin >> 1) - 2,
                        LoadingScreen.screenWidth - 1, layout.height + (margin >> 1) + 3,
                        0xFF7C7E36, false);
                screen.paint(g);
                LoadingScreen.drawSoftKeys(5, -1, g);
                // The second soft key appears only while text remains below.
                if (screen.hasMoreBelow()) LoadingScreen.drawSoftKeys(-1, 4, g);
            }
        }
    }
}
