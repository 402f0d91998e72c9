/*
 * Runs the main menu scene on an 8-page Menu. Showing it builds the menu and page 0, and keys
 * either move through the rows or scroll the help and about text. The confirm keys act on page 0's
 * selected row through its text id in selectItem. The static state holds the page shown, and
 * onEvent and paint both hand it to the menu. Deactivating releases the menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.TemplateMIDlet;

/**
 * The main menu (scene 2): play, sound on/off, help, about, more games and
 * exit, drawn with the same {@link Menu} as the pause menu.
 */
public final class MainMenu extends GameScene {

    /** 0 the main list, 6 the help page, 7 the about page. */
    public static byte state;

    public GameCanvas2 canvas;
    private LoadingScreen game;
    private Menu menu;

    public MainMenu() {
        this.settings.repeat = true;
        this.settings.delay = 70L;
        this.canvas = GameCanvas2.instance;
        this.game = (LoadingScreen) sharedData;
    }

    protected final void setVisible(boolean visible) {
        if (!visible) {
            // entering the main menu
            if (TemplateMIDlet.moreGamesName != null) {
                // The label is swapped in before page 0's rows are built, so row 56 shows the
                // more-games name.
                LoadingScreen.labels[56] = TemplateMIDlet.moreGamesName;
            }
            this.menu = new Menu();
            this.menu.open(8);
            showPage(0);
        }
        // The ticker restarts whether the scene is shown or hidden.
        LoadingScreen.ticker.reset();
    }

    protected final void setActive(boolean active) {
        if (!active && this.menu != null) {
            this.menu.release();
            this.menu = null;
        }
    }

    private void showPage(int page) {
        state = (byte) page;
        Menu.setTextMode((byte) 1, (byte) 1, (byte) 0);
        // Frame -1 is opaque white and background -16777216 is opaque black as ARGB; the highlight
        // -65536 is opaque red.
        this.menu.fill(-1, -16777216);
        this.menu.setRowCount(6);
        this.menu.highlightColor = -65536;
        if (page == 0) {
            // Row 56 (more games) appears only once the upsell is ready, so page 0 has six or five
            // rows. The sound row shows soundLabel, 24 or 25, which selectItem swaps.
            int[] rows = TemplateMIDlet.upsellReady ? new int[] { 54, this.game.soundLabel, 29, 55, 56, 57 }
                    : new int[] { 54, this.game.soundLabel, 29, 55, 57 };
            LoadingScreen.resetStyle(LoadingScreen.textPainter);
            // Back page -1 leaves the right soft key without effect on the main list.
            this.menu.addItem(0, rows, null, 59, -1, rows.length, -1, -1, 0, -1);
            // Page 0 becomes the measured page, so onEvent can index items by slots[0].selection.
            this.menu.setItems(0, rows, rows.length);
            // the music of the main list, again when coming back to it
            this.canvas.playSound((byte) 0);
            return;
        }
        // help and about: a page of text below the title
        LoadingScreen.resetMenuStyle(LoadingScreen.dialog);
        LoadingScreen.setFont(LoadingScreen.dialog.renderer, 1);
        // The text starts below a two-bar title: with a bar height of 12 the top is 31.
        int top = (LoadingScreen.barHeight << 1) + 7;
        Rect area = LoadingScreen.fitTextRect(5, top, LoadingScreen.screenWidth - 10, LoadingScreen.screenHeight - top - LoadingScreen.softKeyHeight - 4);
        // whole lines above the arrows, as the pause menu's help has them
        area.height -= 2;
        LoadingScreen.setClip(LoadingScreen.dialog.renderer, area);
        LoadingScreen.dialog.copyStyleTo(LoadingScreen.dialogStyle);
        LoadingScreen.dialogStyle.textFlags = 136;
        LoadingScreen.dialogStyle.arrowLayout = 6;
        LoadingScreen.dialog.setStyle(LoadingScreen.dialogStyle);
        // Help shows label 22 under title 16, about shows label 58 under title 55; back page 0
        // returns to the list.
        LoadingScreen.dialog.openBytes(LoadingScreen.labels[page == 6 ? 22 : 58].getBytes());
        this.menu.addItem(page, null, null, page == 6 ? 16 : 55, -2, 0, -1, 0, -1, 1);
    }

    protected final void onEvent(int key) {
        // 21 and 27 are 5 and the left soft key, 29 the right soft key; on help and about, the up
        // and down keys scroll the text.
        switch (key) {
            case 1:
            case 18:
                this.menu.moveUp(state);
                break;
            case 6:
            case 24:
                this.menu.moveDown(state);
                break;
            case 21:
            case 27:
                if (state == 0) {
                    // Only the main list acts on the confirm keys; on text pages they do nothing.
                    selectItem(this.menu.items[this.menu.slots[0].selection].textId);
                }
                break;
            case 29:
                if (this.menu.isBack(state)) {
                    showPage(this.menu.getBackTarget(state));
                }
                break;
            default:
                break;
        }
    }

    private void selectItem(int textId) {
        switch (textId) {
            case 54:
                // play the furthest unlocked level, the story first before level 0
                LoadingScreen.level = LoadingScreen.unlockedLevel;
                LoadingScreen.loadMode = LevelData.loadModes[LoadingScreen.level];
                IntroScreen.showHeader = LoadingScreen.level == 0;
                this.canvas.stopSound();
                LoadingScreen.loadStep = 0;
                this.game.active = true;
                this.game.done = false;
                GameScene.setState(1);
                break;
            case 24:
                // The sound row flips to its other label and page 0 is rebuilt to show it.
                this.game.soundLabel = 25;
                LoadingScreen.soundEnabled = false;
                this.canvas.stopSound();
                showPage(0);
                break;
            case 25:
                this.game.soundLabel = 24;
                LoadingScreen.soundEnabled = true;
                showPage(0);
                break;
            case 29:
                showPage(6);
                break;
            case 55:
                showPage(7);
                break;
            case 56:
                // The more-games action runs on its own thread, so the menu keeps painting.
                new Thread(new LoaderTask(this)).start();
                break;
            case 57:
                this.canvas.handleEvent(3);
                break;
            default:
                break;
        }
    }

    protected final void paint(Graphics g) {
        LoadingScreen.ticker.tick();
        // The page is also passed as clearPage, so it fills the screen with its background first.
        this.menu.draw(g, state, state);
    }
}
