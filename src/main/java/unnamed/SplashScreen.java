/*
 * Runs the start-up sequence as a state machine held in the static state: an optional client logo
 * (1), the main logo (0), a language list when the locale is unknown (2), a sound on/off prompt
 * (3), and a final screen (4) that hands control on through GameScene.setState(2). paint advances
 * the timed logo states using the shared ticker, and onEvent advances the states driven by input.
 * Each transition frees the current image with setActive(false) and then calls setVisible(false)
 * to load the next state's images into layer and overlay.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.TemplateMIDlet;

public final class SplashScreen extends GameScene {
    private LoadingScreen game;
    private ImageHolder layer;
    private ImageHolder overlay;
    /**
     * Milliseconds accumulated in the logo states; in state 4 it counts down instead.
     */
    private long elapsed;
    /**
     * Logo display time in milliseconds.
     */
    private int duration;
    public static byte state;
    private int listY;
    private byte selectedItem;
    /**
     * Number of languages, which is half the length of extraLabels: the first half holds the names
     * and the second half holds the hint text for each.
     */
    private short itemCount;

    public SplashScreen() {
        this.duration = 3500;
        this.layer = null;
        this.elapsed = 0L;
        this.game = (LoadingScreen)sharedData;
        // A client logo flag of "true" starts at state 1 and any other value at 0. With no flag,
        // state keeps its static value.
        if (TemplateMIDlet.clientLogoEnabled != null) {
            if (TemplateMIDlet.clientLogoEnabled.equals("true")) {
                state = 1;
            } else {
                state = 0;
            }
        }

        if (LoadingScreen.unknownLocale) {
            // E.g. six labels give three items, with their hints at indexes 3 to 5.
            this.itemCount = (short) (LoadingScreen.extraLabels.length >> 1);
        }

    }

    /**
     * Only a false argument does anything: it frees the layer image and calls
     * ResourceArchive.clear.
     */
    public final void setActive(boolean z) {
        if (!z && this.layer != null) {
            this.layer.clear();
            this.layer = null;
            ResourceArchive.clear();
        }

    }

    /**
     * Resets the ticker either way. On false, it loads the images the current state needs and
     * reuses any already held. State 2 loads nothing, and state 3 drops the layer reference
     * without clearing it.
     */
    public final void setVisible(boolean z) {
        LoadingScreen.ticker.reset();
        if (!z) {
            switch(state) {
                case 0:
                    if (this.layer == null) {
                        this.layer = new ImageHolder();
                        this.layer.loadImage(1025);
                    }
                    break;
                case 1:
                    if (this.layer == null) {
                        this.layer = new ImageHolder();
                        this.layer.loadImage(2049);
                    }
                    break;
                case 3:
                    this.layer = null;
                    break;
                case 4:
                    if (this.layer == null) {
                        this.layer = new ImageHolder();
                        this.layer.loadImage(1026);
                    }

                    if (this.overlay == null) {
                        this.overlay = new ImageHolder();
                        this.overlay.loadImage(1024);
                    }
            }

            ResourceArchive.clear();
        }

    }

    public final void update() {
        if (this.layer != null) {
            this.layer.clear();
            this.layer = null;
        }

    }

    protected final void onEvent(int keyCode) {
        switch(state) {
            case 2:
                switch(keyCode) {
                    // Up and down keys move the selection with wrap: with three items, up from 0
                    // gives 2 and down from 2 gives 0.
                    case 1:
                    case 18:
                        --this.selectedItem;
                        if (this.selectedItem < 0) {
                            this.selectedItem = (byte) (this.itemCount - 1);
                        }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 19:
                    case 20:
                    case 22:
                    case 23:
                    case 25:
                    case 26:
                    case 28:
                    default:
                        break;
                    case 6:
                    case 24:
                        ++this.selectedItem;
                        if (this.selectedItem > (byte) (this.itemCount - 1)) {
                            this.selectedItem = 0;
                        }
                        break;
                    case 8:
                    case 21:
                    case 27:
                        // Confirm applies the chosen language only when the list was shown for an
                        // unknown locale, then moves to the sound prompt.
                        if (LoadingScreen.unknownLocale) {
                            LoadingScreen.setLanguage(LoadingScreen.language = this.selectedItem);
                        }

                        state = 3;
                        this.setVisible(false);
                }
                break;
            case 3:
                switch(keyCode) {
                    case 27:
                        // Sound on records label 24 for the game and plays sound 0 before moving
                        // to the final screen.
                        this.game.soundLabel = 24;
                        LoadingScreen.soundEnabled = true;
                        GameCanvas2.instance.playSound((byte)0);
                        this.setActive(false);
                        state = 4;
                        this.setVisible(false);
                        break;
                    case 29:
                        this.game.soundLabel = 25;
                        LoadingScreen.soundEnabled = false;
                        this.setActive(false);
                        state = 4;
                        this.setVisible(false);
                }
                break;
            case 4:
                switch(keyCode) {
                    case 21:
                        // Leaving the splash frees both images and the language labels, and resets
                        // state to 0 for next time.
                        LoadingScreen.tickCount = 0;
                        this.setActive(false);
                        this.overlay.clear();
                        LoadingScreen.extraLabels = null;
                        state = 0;
                        GameScene.setState(2);
                }
            default:
        }
    }

    public final void paint(Graphics g) {
        int x = 0;
        int y = 0;
        if (this.layer != null) {
            // Centres the layer; minus binds before the shift, so a 100-wide image on a 240-wide
            // screen lands at x 70.
            x = LoadingScreen.screenWidth - this.layer.width >> 1;
            y = LoadingScreen.screenHeight - this.layer.height >> 1;
        }

        LoadingScreen.painter.fillArea(g, -16777216);
        switch(state) {
            case 0:
                LoadingScreen.painter.fillArea(g, -1);
                Surface.drawImageRegion(g, this.layer, x, y, 0, 0, this.layer.width, this.layer.height, 0);
                LoadingScreen.ticker.tick();
                // Frames longer than a second, such as after a pause, are not counted toward the
                // logo time.
                if (LoadingScreen.ticker.frameDelta > 1000) {
                    this.elapsed = this.elapsed;
                } else {
                    this.elapsed += LoadingScreen.ticker.frameDelta;
                }

                // After 3500 ms the logo gives way to the language list, or straight to the sound
                // prompt. return ends the frame once the layer is freed.
                if (this.elapsed >= this.duration) {
                    this.elapsed = 0L;
                    if (LoadingScreen.unknownLocale) {
                        state = 2;
                    } else {
                        state = 3;
                    }

                    this.setActive(false);
                    this.setVisible(false);
                    return;
                }
                break;
            case 1:
                LoadingScreen.painter.fillArea(g, -1);
                Surface.drawImageRegion(g, this.layer, x, y, 0, 0, this.layer.width, this.layer.height, 0);
                LoadingScreen.ticker.tick();
                this.elapsed += LoadingScreen.ticker.frameDelta;
                // The client logo is always followed by the main logo, and here long frames are
                // counted in full.
                if (this.elapsed >= this.duration) {
                    this.elapsed = 0L;
                    this.setActive(false);
                    state = 0;
                    this.setVisible(false);
                    return;
                }
                break;
            case 2:
                int rowHeight = LoadingScreen.barHeight;
                // Rounds an odd bar height up, e.g. 15 to 16, which gives a gap of 4.
                if (rowHeight % 2 != 0) {
                    ++rowHeight;
                }

                int gap = rowHeight >> 2;
                // Centres the list vertically: with bar 15, gap 4, three items and height 320,
                // listY = 160 - (19 * 3 >> 1) = 160 - 28 = 132. Rows advance by barHeight plus
                // gap.
                this.listY = (LoadingScreen.screenHeight >> 1) - ((gap + LoadingScreen.barHeight) * this.itemCount >> 1);

                for(byte item = 0; item < this.itemCount; ++item) {
                    if (item == this.selectedItem) {
                        LoadingScreen.painter.drawBox(g, 0, this.listY, LoadingScreen.screenWidth, LoadingScreen.barHeight, -9931208, true);
                        LoadingScreen.setFontAndColor(LoadingScreen.textPainter, 0, -65536);
                    } else {
                        LoadingScreen.setFontAndColor(LoadingScreen.textPainter, 0, -1);
                    }

                    LoadingScreen.textPainter.draw(g, 0, this.listY, LoadingScreen.extraLabels[item].getBytes(), 32);
                    this.listY += LoadingScreen.barHeight + gap;
                }

                LoadingScreen.setFontAndColor(LoadingScreen.textPainter, 1, -1);
                // Hint for the selected language, taken from the second half of extraLabels.
                LoadingScreen.textPainter.draw(g, 2, 0, LoadingScreen.extraLabels[this.selectedItem + this.itemCount].getBytes(), 12);
                break;
            case 3:
                LoadingScreen.setFontAndColor(LoadingScreen.textPainter, 0, -1);
                LoadingScreen.textPainter.draw(g, 0, 0, LoadingScreen.labels[7].getBytes(), 34);
                LoadingScreen.drawSoftKeys(2, 3, g);
                break;
            case 4:
                // On entry elapsed is 0 and goes negative after the first frame, then restarts at
                // 600. The text below is drawn only while elapsed is under 200, so it blinks.
                if (this.elapsed < 0L) {
                    this.elapsed = 600L;
                }

                LoadingScreen.ticker.tick();
                this.elapsed -= LoadingScreen.ticker.frameDelta;
                LoadingScreen.painter.fillArea(g, -16250871);
                LoadingScreen.setFontAndColor(LoadingScreen.textPainter, 1, -1);
                // Stacks the layer above the overlay and centres the pair vertically; the overlay
                // sits on the bottom edge.
                int logoY = LoadingScreen.screenHeight - this.overlay.height - this.layer.height >> 1;
                Surface.drawImageRegion(g, this.layer, x, logoY, 0, 0, this.layer.width, this.layer.height, 0);
                // On screens 132 pixels wide or less, the overlay is left-aligned at x 1 instead
                // of centred.
                if (LoadingScreen.screenWidth <= 132) {
                    Surface.drawImageRegion(g, this.overlay, 1, LoadingScreen.screenHeight - this.overlay.height, 0, 0, this.overlay.width, this.overlay.height, 0);
                } else {
                    Surface.drawImageRegion(g, this.overlay, LoadingScreen.screenWidth - this.overlay.width >> 1, LoadingScreen.screenHeight - this.overlay.height, 0, 0, this.overlay.width, this.overlay.height, 0);
                }

                if (this.elapsed < 200L) {
                    LoadingScreen.textPainter.draw(g, -1 - LoadingScreen.screenWidth / 100, 1 - LoadingScreen.screenHeight / 100 - 10, LoadingScreen.labels[13].getBytes(), 20);
                }
            default:
        }
    }
}
