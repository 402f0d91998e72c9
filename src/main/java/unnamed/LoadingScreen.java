/*
 * Holds the game's shared static state and helpers: staged start-up loading with a progress bar,
 * localized string tables, text style setters, rectangle contact and visibility tests, scrolling,
 * and a timed glow effect. loadStage does one step of work per call, chosen by the static
 * loadStep, and creates the renderers, the shared Rect and the shared PaintState that later steps
 * and the text helpers use. The style setters treat textStyle as a scratch copy: they export a
 * renderer's current style into it, change some fields, and set it back. String tables are built
 * by countLines and loadStrings, and setLanguage decides which table ends up in labels.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

import main.TemplateMIDlet;

public final class LoadingScreen {
    private static boolean effectsEnabled;
    public static boolean unknownLocale = false;
    public static byte barHeight;
    public static byte softKeyHeight;
    private static byte softkeyWidth;
    /**
     * Start-up step counter: loadStage acts only on values 5 to 9, and drawProgress treats 25 as
     * 100 percent.
     */
    public static byte loadStep;
    public boolean active;
    public boolean done;
    public static Surface painter;
    public static short screenWidth;
    public static short screenHeight;
    public static FpsCounter ticker;
    public static TextRenderer textPainter;
    /**
     * Shared scratch style: only valid as a copy of whichever renderer last exported into it.
     */
    public static PaintState textStyle;
    public static TextView dialog;
    public static MenuStyle dialogStyle;
    /**
     * Indexed by label number; drawSoftKeys treats index -1 as no label.
     */
    public static String[] levelTexts;
    public static String[] labels;
    public static String[] extraLabels;
    public static Rect screenRect;
    public static int tickCount;
    public int soundLabel;
    public static byte unlockedLevel = 0;
    public static int level;
    public static int spareSize;
    public PlayerController actor;
    public ActorGroup board;
    public static int scrollX;
    public static int scrollY;
    public Position cursor;
    public Assets options;
    public MovingPlatforms boardState;
    public Widget widgets;
    public Blocks layer;
    public static final int[] blockImageIds = {9217, 9218};
    public static final int[][] objectImageIds = {new int[]{10242, 14339}, new int[]{10242}, new int[]{10242}, new int[]{10242}, new int[]{10242}, new int[]{10242}, new int[]{10242}, new int[]{10242}, new int[]{10242}, new int[]{10242}};
    public Stage stage;
    public static int gameState;
    public static int stateCounter;
    public static boolean initialized = false;
    public static SoundPlayer sound;
    /**
     * Glow animation step, derived in updateFrame from elapsedMs at one step per 133 ms.
     */
    public static byte frameIndex = 0;
    public static boolean animating = false;
    public static long elapsedMs = 0;
    public Rect bounds;
    public static boolean running;
    public static boolean exitOpen;
    public Rect exitArea;
    public static boolean tutorialOn;
    public static boolean tutorialDone;
    public static int loadMode;
    public static int fadeCounter;
    public static boolean fadeDone;
    public static ImageHolder hudImage;
    public static boolean soundEnabled;
    public static int topRows;
    public static int scrollFloor;
    public int progress;
    /**
     * Language code as used by setLanguage: 0 for the English table, 1 to 5 for the others; the
     * English branch of loadStage leaves it unchanged.
     */
    public static int language;

    /**
     * Scrolls so the given tile sits at the screen's left bound and above the bottom margin,
     * clamping at 0 and at the map's bottom. Example: row 30, tileHeight 16, screenHeight 320,
     * scrollBottom 100 gives 480 - 220 = 260; with mapHeightPx 480, 260 + 320 exceeds 480, so
     * scrollY becomes 160.
     */
    public static void updateScroll(short col, short row) {
        scrollX = (col * TileMap.tileWidth) - GameScreen.leftBound <= 0 ? 0 : (col * TileMap.tileWidth) - GameScreen.leftBound;
        scrollY = (row * TileMap.tileHeight) - (screenHeight - GameScreen.scrollBottom) <= 0 ? 0 : (row * TileMap.tileHeight) - (screenHeight - GameScreen.scrollBottom);
        if (scrollY + screenHeight > TileMap.mapHeightPx) {
            scrollY = TileMap.mapHeightPx - screenHeight;
        }
    }

    /**
     * Does only the work for the current loadStep, so one call per step value is needed. Steps
     * must run in order: step 6 creates textPainter and textStyle, which step 9 uses through
     * setLanguage and measureWidth.
     */
    public final void loadStage() {
        if (loadStep == 5) {
            effectsEnabled = false;
            effectsEnabled = true;
        }
        if (loadStep == 6) {
            // Step 6 builds the screen-sized Rect first because the text renderer and text view
            // are constructed from it.
            this.cursor = new Position();
            this.bounds = new Rect();
            this.exitArea = new Rect();
            new DataReader();
            ticker = new FpsCounter();
            screenRect = new Rect();
            screenRect.setSize(screenWidth, screenHeight);
            ScreenStack.getInstance();
            textPainter = new TextRenderer(screenRect);
            textPainter.getClass();
            textStyle = new PaintState();
            dialog = new TextView(screenRect);
            dialog.getClass();
            dialogStyle = new MenuStyle();
            painter = new Surface(screenWidth, screenHeight);
        }
        if (loadStep == 7) {
            BitmapFont bitmapFont = new BitmapFont();
            bitmapFont.openResource(4097);
            ScreenStack.setScreen(0, bitmapFont);
            BitmapFont bitmapFont2 = new BitmapFont();
            bitmapFont2.openResource(4098);
            ScreenStack.setScreen(1, bitmapFont2);
        }
        if (loadStep == 8) {
            // A null locale is handled as English; the English branch does not set language, so it
            // keeps its current value.
            if (TemplateMIDlet.locale == null || TemplateMIDlet.locale.equals("en") || TemplateMIDlet.locale.equals("en-GB")) {
                unknownLocale = false;
                labels = new String[countLines(18432)];
                loadStrings(18432, labels);
            } else if (TemplateMIDlet.locale.equals("fr") || TemplateMIDlet.locale.equals("fr-FR")) {
                unknownLocale = false;
                language = 4;
                labels = new String[countLines(19456)];
                loadStrings(19456, labels);
            } else if (TemplateMIDlet.locale.equals("it") || TemplateMIDlet.locale.equals("it-IT")) {
                unknownLocale = false;
                language = 1;
                labels = new String[countLines(21504)];
                loadStrings(21504, labels);
            } else if (TemplateMIDlet.locale.equals("de") || TemplateMIDlet.locale.equals("de-DE")) {
                unknownLocale = false;
                language = 3;
                labels = new String[countLines(20480)];
                loadStrings(20480, labels);
            } else if (TemplateMIDlet.locale.equals("es") || TemplateMIDlet.locale.equals("es-ES")) {
                unknownLocale = false;
                language = 2;
                labels = new String[countLines(23552)];
                loadStrings(23552, labels);
            } else if (TemplateMIDlet.locale.equals("ptbr") || TemplateMIDlet.locale.equals("pt-Br")) {
                unknownLocale = false;
                language = 5;
                labels = new String[countLines(22528)];
                loadStrings(22528, labels);
            } else {
                // For an unknown locale labels is not loaded here; step 9 fills it through
                // setLanguage(language).
                unknownLocale = true;
            }
            if (unknownLocale) {
                extraLabels = new String[countLines(17408)];
                loadStrings(17408, extraLabels);
            }
            this.soundLabel = 25;
        }
        if (loadStep == 9) {
            ScreenStack.getInstance();
            barHeight = (byte) ScreenStack.getLineHeight((byte) 0);
            ScreenStack.getInstance();
            softKeyHeight = (byte) ScreenStack.getLineHeight((byte) 1);
            // Reloads labels from the table for language and measures softkeyWidth, so labels ends
            // up as setLanguage's result even when this step already loaded it.
            setLanguage(language);
            // Screens at least 280 pixels tall get topRows 10 and scrollFloor 220; shorter ones
            // get 3 and 100.
            if (screenHeight >= 280) {
                topRows = 10;
                scrollFloor = 220;
                return;
            }
            topRows = 3;
            scrollFloor = 100;
        }
    }

    /**
     * Changes only the colour, keeping the renderer's other style fields by exporting them first;
     * a null renderer is ignored.
     */
    public static void setWhite(TextRenderer textRenderer) {
        if (textRenderer != null) {
            textRenderer.exportStyle(textStyle);
            textStyle.color = -1;
            textRenderer.setStyle(textStyle);
        }
    }

    /* Height of the given number of text lines, including the spacing between them. */
    public static int linesHeight(int lines) {
        // Each line takes one font-1 line height, plus textStyle.regionWidth between lines, so a
        // single line adds no spacing. Example: height 14, spacing 2, 3 lines give 42 + 4 = 46.
        return ScreenStack.getLineHeight((byte) 1) * lines + (lines - 1) * textStyle.regionWidth;
    }

    public final void drawProgress(Graphics graphics) {
        painter.drawBox(graphics, 0, 0, screenWidth, screenHeight, -16777216, true);
        // Integer percent of 25 steps: loadStep 10 gives 40; values past 25 are capped at 100.
        this.progress = (loadStep * 100) / 25;
        if (this.progress >= 100) {
            this.progress = 100;
        }
        setFontAndColor(textPainter, 0, -1);
        // Bar geometry example for a 240x320 screen: width (240/100)*100 + 4 = 204, height 3 + 5 =
        // 8, x = 18, y = 320 - 16 - 10 = 294. The fill at 40 percent is 40 * 2 = 80 pixels, and at
        // 100 percent it is 200, exactly the inner width minus the 2-pixel border on each side.
        int i = ((screenWidth / 100) * 100) + 4;
        int i2 = (screenHeight / 100) + 5;
        int i3 = (screenWidth - i) >> 1;
        int i4 = (screenHeight - (i2 << 1)) - 10;
        painter.drawBox(graphics, i3, i4, i, i2, -7175078, true);
        painter.drawBox(graphics, i3 + 1, i4 + 1, i - 2, i2 - 2, -16764160, true);
        painter.drawBox(graphics, i3 + 2, i4 + 2, this.progress * (i / 100), i2 - 4, -3407872, true);
        // Label 13 is drawn above the bar only once loading reaches step 25.
        if (loadStep >= 25) {
            textPainter.draw(graphics, 0, i4 - (2 * barHeight), labels[13].getBytes(), 32);
        }
    }

    public static void setFont(TextRenderer textRenderer, int i) {
        if (textRenderer != null) {
            textRenderer.exportStyle(textStyle);
            textStyle.fontId = i;
            textRenderer.setStyle(textStyle);
        }
    }

    public static void setFontAndColor(TextRenderer textRenderer, int i, int i2) {
        if (textRenderer != null) {
            textRenderer.exportStyle(textStyle);
            textStyle.fontId = i;
            textStyle.color = i2;
            textRenderer.setStyle(textStyle);
        }
    }

    /**
     * Draws the left and right soft-key labels by index, each over a filled box the width of
     * softkeyWidth plus 4 along the bottom bar. An index of -1 or a null label skips that side.
     */
    public static void drawSoftKeys(int i, int i2, Graphics graphics) {
        setFontAndColor(textPainter, 1, -1);
        if (i != -1 && labels[i] != null) {
            painter.drawBox(graphics, 0, (screenHeight - barHeight) + 2, softkeyWidth + 4, barHeight, -16777216, true);
            textPainter.draw(graphics, 2, 0, labels[i].getBytes(), 12);
        }
        if (i2 != -1 && labels[i2] != null) {
            painter.drawBox(graphics, (screenWidth - softkeyWidth) - 4, (screenHeight - barHeight) + 2, softkeyWidth + 4, barHeight, -16777216, true);
            textPainter.draw(graphics, -2, 0, labels[i2].getBytes(), 20);
        }
    }

    /* Reads '#'-terminated lines from a resource; '~' stands for a line break. */
    public static void loadStrings(int i, String[] strArr) {
        // Index of the line being filled; the array must be sized by countLines on the same
        // resource.
        int i2 = 0;
        byte[] bArr = ResourceArchive.readResource(i);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
        char read = (char) byteArrayInputStream.read();
        // A '#' is only checked as the first character of a line, so it ends the table there; '#'
        // inside a line is kept as text.
        while (read != '#') {
            strArr[i2] = "";
            while (read != '\n' && read != '\r') {
                if (read == '~') {
                    String str = strArr[i2];
                    strArr[i2] = new StringBuffer(String.valueOf(str)).append('\n').toString();
                } else {
                    String str2 = strArr[i2];
                    strArr[i2] = new StringBuffer(String.valueOf(str2)).append(read).toString();
                }
                read = (char) byteArrayInputStream.read();
            }
            // After a line break, one more character is read and skipped if it is also a break, so
            // a CR LF pair counts as one line end. Example: "Yes~No\r\nOK\r\n#" gives "Yes\nNo"
            // and "OK".
            char read2 = (char) byteArrayInputStream.read();
            read = (read2 == '\n' || read2 == '\r') ? (char) byteArrayInputStream.read() : read2;
            i2++;
        }
    }

    /**
     * Counts '\n' characters before the first '#', so the count matches loadStrings only when
     * every line ends with '\n'. The example in loadStrings counts 2.
     */
    public static int countLines(int i) {
        int i2 = 0;
        byte[] bArr = ResourceArchive.readResource(i);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArr);
        char read = (char) byteArrayInputStream.read();
        while (read != '#') {
            if (read == '\n') {
                i2++;
            }
            read = (char) byteArrayInputStream.read();
        }
        return i2;
    }

    /**
     * Copies the given rectangle into the renderer's clip, keeping its other style fields.
     */
    public static void setClip(TextRenderer textRenderer, Rect rect) {
        if (textRenderer != null) {
            textRenderer.exportStyle(textStyle);
            textStyle.clip.copyFrom(rect);
            textRenderer.setStyle(textStyle);
        }
    }

    /* Rectangle whose height is trimmed to a whole number of text lines. */
    public static Rect fitTextRect(int i, int i2, int i3, int i4) {
        Rect rect = new Rect();
        // Whole lines that fit, with line pitch of line height plus spacing. Adding one spacing
        // first allows for the last line having none after it. Example: height 100, line height
        // 14, spacing 2: 102 / 16 = 6 lines, so the height becomes 96.
        int i5 = i4 + textStyle.regionWidth;
        ScreenStack.getInstance();
        int screenCode = i5 / (ScreenStack.getLineHeight((byte) 1) + textStyle.regionWidth);
        ScreenStack.getInstance();
        int screenCode2 = ScreenStack.getLineHeight((byte) 1);
        int i6 = textStyle.regionWidth;
        rect.x = i;
        rect.y = i2;
        rect.width = i3;
        rect.height = screenCode * (screenCode2 + i6);
        return rect;
    }

    /**
     * Puts the renderer back to the default style values and a full-screen clip. It needs both
     * textStyle and the renderer, and does nothing if either is null.
     */
    public static void resetStyle(TextRenderer textRenderer) {
        if (textRenderer != null && textStyle != null) {
            textRenderer.exportStyle(textStyle);
            textStyle.x = 1;
            textStyle.regionWidth = 2;
            textStyle.textFlags = 0;
            textStyle.color = -16777216;
            textStyle.fontId = 0;
            textStyle.clip.copyFrom(screenRect);
            textRenderer.setStyle(textStyle);
        }
    }

    /**
     * Resets the view's renderer style, clears its text, then overwrites dialogStyle with a fixed
     * scroll setup. The vertical scroll step equals one text line plus spacing, the same pitch
     * fitTextRect uses.
     */
    public static void resetMenuStyle(TextView textView) {
        if (textView != null && dialogStyle != null) {
            resetStyle(textView.renderer);
            textView.clearText();
            textView.copyStyleTo(dialogStyle);
            dialogStyle.upArrowChar = -77;
            dialogStyle.downArrowChar = -76;
            dialogStyle.leftArrowChar = -79;
            dialogStyle.rightArrowChar = -78;
            dialogStyle.hasHBar = false;
            dialogStyle.hasVBar = false;
            dialogStyle.arrowOnColor = -65536;
            dialogStyle.arrowOffColor = -1;
            dialogStyle.arrowLayout = 4;
            dialogStyle.vScrollStep = ScreenStack.getLineHeight((byte) 1) + textStyle.regionWidth;
            dialogStyle.hScrollStep = 8;
            textView.setStyle(dialogStyle);
        }
    }

    /* Bit flags describing from which sides the first rectangle touches the second. */
    public static int collisionFlags(Rect rect, Rect rect2) {
        // Returns 0 unless the rectangles overlap or touch edges. Example: rect (0,0,10,10) and
        // rect2 (0,8,20,20) give 2 | 32 | 16 = 50, since rect's bottom is inside rect2, it starts
        // above it, and its centre is above rect2's top.
        int i = 0;
        if (rect.x + rect.width >= rect2.x && rect.x <= rect2.x + rect2.width && rect.y + rect.height >= rect2.y && rect.y <= rect2.y + rect2.height) {
            if (rect.y + rect.height >= rect2.y && rect.y + rect.height <= rect2.y + rect2.height && rect.y < rect2.y && rect.x + (rect.width / 2) >= rect2.x && rect.x + (rect.width / 2) <= rect2.x + rect2.width) {
                i = 2;
            }
            if (rect.y + (rect.height / 2) <= rect2.y) {
                i |= 32;
            }
            if (rect.y + rect.height >= rect2.y && rect.y < rect2.y && rect.x + (rect.width / 2) > rect2.x && rect.x + (rect.width / 2) < rect2.x + rect2.width) {
                i |= 16;
            }
            // Flag 4: rect's top lies within rect2's vertical span while its bottom extends below
            // rect2.
            if (rect.y <= rect2.y + rect2.height && rect.y >= rect2.y && rect.y + rect.height > rect2.y + rect2.height) {
                i |= 4;
            }
            // Flag 1 needs rect to start left of rect2; flag 8 needs rect's right edge at or past
            // rect2's right edge. Both require strict vertical overlap.
            if (rect.x + rect.width >= rect2.x && rect.x < rect2.x && rect.y + rect.height > rect2.y && rect.y < rect2.y + rect2.height) {
                i |= 1;
            }
            if (rect.x <= rect2.x + rect2.width && rect.x + rect.width >= rect2.x + rect2.width && rect.y + rect.height > rect2.y && rect.y < rect2.y + rect2.height) {
                i |= 8;
            }
        }
        return i;
    }

    /**
     * Strict on the horizontal edges but inclusive at rect2's top. A rect whose bottom equals
     * rect2.y overlaps, while one whose right edge equals rect2.x does not.
     */
    public static boolean overlaps(Rect rect, Rect rect2) {
        if (rect.x + rect.width > rect2.x && rect.x < rect2.x + rect2.width && rect.y + rect.height >= rect2.y && rect.y < rect2.y + rect2.height) {
            return true;
        }
        return false;
    }

    /**
     * Switches the player to an animation state, restarts it at frame 0, moves it by the offset,
     * and resizes it to that state's first frame.
     */
    public final void setActorPose(int state, Position offset) {
        this.actor.player.state = (byte) state;
        this.actor.player.frame = 0;
        this.actor.player.position.x += offset.x;
        this.actor.player.position.y += offset.y;
        Frame animation = this.actor.stageData.frames[this.actor.player.state];
        this.actor.player.position.width = animation.parts[this.actor.player.frame].width;
        this.actor.player.position.height = animation.parts[this.actor.player.frame].height;
    }

    /**
     * Same reset for one entity of the board: anim and frame are set, the rect is moved, and the
     * size comes from part 0 of the group's animation.
     */
    public final void setBoardPose(int anim, Position offset, int group, int entity) {
        this.board.entities[entity].anim = (byte) anim;
        this.board.entities[entity].frame = 0;
        this.board.entities[entity].rect.x += offset.x;
        this.board.entities[entity].rect.y += offset.y;
        Frame animation = this.board.sprites[group].frames[anim];
        this.board.entities[entity].rect.width = animation.parts[0].width;
        this.board.entities[entity].rect.height = animation.parts[0].height;
    }

    /**
     * Returns 1 only when both axes pass. An axis passes if either edge of rect falls within the
     * view span starting at the absolute scroll offset, or rect spans the view's start.
     */
    public static byte isOnScreen(Rect rect, int i, int i2) {
        if ((Math.abs(i) > rect.x || Math.abs(i) + screenWidth < rect.x) && ((Math.abs(i) > rect.x + rect.width || Math.abs(i) + screenWidth < rect.x + rect.width) && (rect.x > Math.abs(i) || rect.x + rect.width < Math.abs(i)))) {
            return (byte) 0;
        }
        return ((Math.abs(i2) > rect.y || Math.abs(i2) + screenHeight < rect.y) && ((Math.abs(i2) > rect.y + rect.height || Math.abs(i2) + screenHeight < rect.y + rect.height) && (rect.y > Math.abs(i2) || rect.y + rect.height < Math.abs(i2)))) ? (byte) 0 : (byte) 1;
    }

    /**
     * elapsedMs keeps accumulating and is not reset here. Example: 1000 ms gives step 1000 / 133 =
     * 7.
     */
    public static void updateFrame() {
        long j = elapsedMs + ticker.frameDelta;
        elapsedMs = j;
        frameIndex = (byte) ((int) (j / 133));
    }

    public static void drawGlow(Graphics graphics, Rect rect) {
        int i = 1342242560;
        // The band is a sixth of the rectangle's bottom coordinate (y plus height), not of its
        // height.
        int i2 = (rect.y + rect.height) / 6;
        Rect rect2 = new Rect();
        rect2.x = rect.x;
        rect2.y = (rect.y + rect.height) - i2;
        rect2.width = rect.width;
        rect2.height = i2;
        switch (frameIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Steps 0 to 6 grow the band upward by one band height per step.
                rect2.y -= frameIndex * i2;
                rect2.height += frameIndex * i2;
                break;
            case 7:
            case 8:
                // Steps 7 to 14 keep the full seven-band height and switch between two colours
                // every two steps.
                i = 1357905408;
                rect2.y -= i2 * 6;
                rect2.height += i2 * 6;
                break;
            case 9:
            case 10:
                i = 1342242560;
                rect2.y -= i2 * 6;
                rect2.height += i2 * 6;
                break;
            case 11:
            case 12:
                i = 1357905408;
                rect2.y -= i2 * 6;
                rect2.height += i2 * 6;
                break;
            case 13:
            case 14:
                i = 1342242560;
                rect2.y -= i2 * 6;
                rect2.height += i2 * 6;
                break;
            default:
                // Any other step ends the animation. In tutorial mode it sets gameState 9 and
                // shows the current level text; at level 0 it also marks the tutorial done.
                animating = false;
                if (tutorialOn) {
                    if (level == 0) {
                        tutorialDone = true;
                    }
                    gameState = 9;
                    GameScreen.setCommand((byte) 1);
                    setFont(GameScreen.messageBox.renderer, 1);
                    GameScreen.sendMessage(levelTexts[Assets.currentStringIndex].getBytes());
                    break;
                }
                break;
        }
        // Nothing is drawn on the step that ends the animation, because animating was just
        // cleared.
        if (animating && effectsEnabled) {
            for (int i3 = 0; i3 < 3; i3++) {
                rect2.x = rect.x - scrollX;
                rect2.width = rect.width;
                // Three stacked boxes, each inset 6 more pixels per side and shifted by the
                // scroll. The third starts 12 pixels right and is 24 narrower.
                rect2.x += i3 * 6;
                rect2.width -= (i3 * 6) << 1;
                painter.drawBox(graphics, rect2.x, rect2.y - scrollY, rect2.width, rect2.height, i, true);
            }
        }
    }

    /* Draws a small triangle at the screen edge given by the direction (0 right, 1 left, 2 top, 3 bottom). */
    public static void drawArrow(Graphics graphics, int i) {
        // Each case draws five 1-pixel strips of length 1, 3, 5, 7 and 9, centred on the edge's
        // midpoint and stepping one pixel inward. Example for the right edge: length 1 at x =
        // width - 1, up to length 9 at x = width - 5.
        switch (i) {
            case 0:
                short s = 1;
                int i2 = screenWidth - 1;
                int i3 = (screenHeight - 1) >> 1;
                for (int i4 = 4; i4 >= 0; i4--) {
                    painter.drawBox(graphics, i2, i3, 1, s, -16711936, true);
                    s += 2;
                    i3 = (screenHeight - s) >> 1;
                    i2--;
                }
                return;
            case 1:
                short s2 = 1;
                int i5 = 0;
                int i6 = (screenHeight - 1) >> 1;
                for (int i7 = 4; i7 >= 0; i7--) {
                    painter.drawBox(graphics, i5, i6, 1, s2, -16711936, true);
                    s2 += 2;
                    i6 = (screenHeight - s2) >> 1;
                    i5++;
                }
                return;
            case 2:
                short s3 = 1;
                int i8 = (screenWidth - 1) >> 1;
                int i9 = 0;
                for (int i10 = 4; i10 >= 0; i10--) {
                    painter.drawBox(graphics, i8, i9, s3, 1, -16711936, true);
                    s3 += 2;
                    i8 = (screenWidth - s3) >> 1;
                    i9++;
                }
                return;
            case 3:
                short s4 = 1;
                int i11 = (screenWidth - 1) >> 1;
                int i12 = screenHeight - 1;
                for (int i13 = 4; i13 >= 0; i13--) {
                    painter.drawBox(graphics, i11, i12, s4, 1, -16711936, true);
                    s4 += 2;
                    i11 = (screenWidth - s4) >> 1;
                    i12--;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Loads the string table for the given code and sets softkeyWidth from one fixed word measured
     * in font 1. textPainter must already exist. Codes outside 0 to 5 leave labels and
     * softkeyWidth unchanged.
     */
    public static void setLanguage(int i) {
        switch (i) {
            case 0:
                labels = new String[countLines(18432)];
                loadStrings(18432, labels);
                softkeyWidth = (byte) textPainter.measureWidth("Select".getBytes(), 1);
                return;
            case 1:
                labels = new String[countLines(21504)];
                loadStrings(21504, labels);
                softkeyWidth = (byte) textPainter.measureWidth("Successivo".getBytes(), 1);
                return;
            case 2:
                labels = new String[countLines(23552)];
                loadStrings(23552, labels);
                softkeyWidth = (byte) textPainter.measureWidth("Seleccionar".getBytes(), 1);
                return;
            case 3:
                labels = new String[countLines(20480)];
                loadStrings(20480, labels);
                softkeyWidth = (byte) textPainter.measureWidth("Volgende".getBytes(), 1);
                return;
            case 4:
                labels = new String[countLines(19456)];
                loadStrings(19456, labels);
                softkeyWidth = (byte) textPainter.measureWidth("S\u00c3\u00a9lectionner".getBytes(), 1);
                return;
            case 5:
                labels = new String[countLines(22528)];
                loadStrings(22528, labels);
                softkeyWidth = (byte) textPainter.measureWidth("Selecionar".getBytes(), 1);
                return;
            default:
                return;
        }
    }
}
