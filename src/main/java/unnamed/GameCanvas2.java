/*
 * Runs the game on a canvas. While introPhase is set, drawFrame doubles as a staged loader: it
 * advances LoadingScreen.loadStep once per frame to create the loading data, scene manager,
 * scenes, timing options and sounds, and it draws a progress bar. updateGame then turns held and
 * pressed key codes into keyPressed and keyReleased calls on the SceneManager. Both methods show a
 * rotate message instead of normal work while the width is not 176. onStateChange stops or resumes
 * music and deselects or selects the manager on lifecycle events, and progress persists as one
 * record-store byte.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends GameCanvasBase {
    
    // Main singleton instance
    public static GameCanvas2 instance;
    /**
     * Created at load step 4; code that reads it tests introPhase first, so its early null value
     * is not dereferenced.
     */
    private LoadingScreen gameData;
    private SceneManager sceneManager;
    /**
     * Created lazily by loadSounds; most users check it for null first.
     */
    public SoundPlayer menu;
    /**
     * Set at load step 17; until then updateGame does nothing and no scene is rendered.
     */
    public boolean ready;
    private boolean inGame;
    private boolean paused;
    /**
     * Copy of the unlocked level as read from the record store at load step 10.
     */
    public byte savedSlot;

    // Set while the screen width is not the expected one
    private boolean wrongSize;
    /**
     * True while the width is wrong; it suppresses press dispatch and music resume, though release
     * dispatch still runs.
     */
    private boolean skipInput;

    // Scene settings handed to the splash screen
    private RenderOptions timing;

    // Loading progress in percent
    private int progress;
    /**
     * True from construction until the player confirms past the loading bar, or until the frame
     * after step 25 when the locale is unknown.
     */
    private boolean introPhase;
    /**
     * Set once loading reaches step 25 and the "Press 5" prompt is drawn; the next confirm key,
     * code 21 or 8, ends the intro.
     */
    private boolean waitingForKey;

    public GameCanvas2(MIDlet dlet) {
        super(dlet);
        instance = this;
        introPhase = true;
        // loadStep is static and shared with LoadingScreen, so a new canvas restarts loading from
        // step 0.
        LoadingScreen.loadStep = 0;
        waitingForKey = false;
    }

    public static GameCanvas2 getInstance() {
        return instance;
    }

    public static void saveProgress() {
        // Rewrites the shared output buffer as the single unlocked-level byte; load step 10 reads
        // that same single byte back.
        GameCanvasBase.writePos = 0;
        GameCanvasBase.outputBuffer = new byte[1];
        GameCanvasBase.writeByte(LoadingScreen.unlockedLevel);
        GameCanvasBase.writeRecordStore(GameCanvasBase.outputBuffer);
    }

    public final void onStateChange(int event) {
        switch (event) {
            case 0:
                break;
            case 1:
                if (menu != null) {
                    {
                        menu.stop();
                        menu.setVisible(false);
                    }
                }
                if (!introPhase && !gameData.active) {
                    sceneManager.deselect();
                }
                // Pausing applies only in game: paused ends up true unless scene 1 is selected and
                // gameState is not 7. Example: scene 2 selected gives true; scene 1 with gameState
                // 3 gives false.
                if (inGame && !introPhase && !gameData.active) {
                    paused = true;
                    if (((sceneManager.getSelected()) == 1) && (LoadingScreen.gameState != 7)) {
                        paused = false;
                    }
                }

                break;
            case 2:
                // A paused game is not reselected here; the confirm key in updateGame selects it
                // instead.
                if (!paused && !introPhase && !gameData.active) {
                    sceneManager.select();
                }
                break;
            case 5:
                // While the width is wrong, event 5 neither shows the player nor resumes music.
                if (!skipInput) {
                    if (menu != null) {
                        menu.setVisible(true);
                    }

                    resumeMusic();
                }
                break;
            case 3:
                if (menu != null) {
                    menu.stop();
                    menu.setVisible(false);
                }
        }

        // The base class receives every event after the reactions above.
        super.onStateChange(event);
    }

    private void resumeMusic() {
        // Slot 0 plays only for scene 0 with SplashScreen state 4 or 2, scene 2 with MainMenu
        // state 0 or 6, or scene 1 with gameState 7. Because only one scene is selected, at most
        // one of these matches.
        if ((LoadingScreen.soundEnabled) && !paused) {
            if ((sceneManager.getSelected() == 0) && ((SplashScreen.state == 4) || (SplashScreen.state == 2))) {
                playSound((byte) 0);
            }

            if ((sceneManager.getSelected() == 2) && ((MainMenu.state == 0) || (MainMenu.state == 6))) {
                playSound((byte) 0);
            }

            if ((sceneManager.getSelected() == 1) && (LoadingScreen.gameState == 7)) {
                playSound((byte) 0);
            }
        }
    }

    public final void updateGame() {
        if (ready) {
            // Event 1 fires only when the width first turns wrong and event 2 only when it returns
            // to 176, not once per update.
            if (176 != getWidth()) {
                if (!wrongSize) {
                    skipInput = true;
                    handleEvent(1);
                }
                wrongSize = true;
                skipInput = true;
            } else {
                if (wrongSize) {
                    handleEvent(2);
                }

                wrongSize = false;
                skipInput = false;
            }

            // While the loading screen is active and not done, key states are cleared each update,
            // so presses made then are dropped.
            if ((gameData.active) && !gameData.done) {
                resetKeyStates();
                return;
            }

            advanceKeyState();

            if (!skipInput) {
                // The else branch keeps the confirm press that ends the intro from also reaching a
                // scene in the same update.
                if ((waitingForKey) && ((isKeyHeld((byte) 21)) || (isKeyHeld((byte) 8)))) {
                    introPhase = false;
                    waitingForKey = false;
                } else {

                    // Held keys are dispatched only after the intro and while not paused; codes 21
                    // and 8 both arrive as 21.
                    if (!introPhase && !paused) {
                        if (isKeyHeld((byte) 27)) {
                            sceneManager.keyPressed(27);
                        }
                        if (isKeyHeld((byte) 29)) {
                            sceneManager.keyPressed(29);
                        }
                        if (isKeyHeld((byte) 1)) {
                            sceneManager.keyPressed(1);
                        }
                        if (isKeyHeld((byte) 6)) {
                            sceneManager.keyPressed(6);
                        }
                        if (isKeyHeld((byte) 2)) {
                            sceneManager.keyPressed(2);
                        }
                        if (isKeyHeld((byte) 5)) {
                            sceneManager.keyPressed(5);
                        }
                        if (isKeyHeld((byte) 16)) {
                            sceneManager.keyPressed(16);
                        }
                        if (isKeyHeld((byte) 17)) {
                            sceneManager.keyPressed(17);
                        }
                        if (isKeyHeld((byte) 18)) {
                            sceneManager.keyPressed(18);
                        }
                        if (isKeyHeld((byte) 19)) {
                            sceneManager.keyPressed(19);
                        }
                        if (isKeyHeld((byte) 20)) {
                            sceneManager.keyPressed(20);
                        }
                        if ((isKeyHeld((byte) 21)) || (isKeyHeld((byte) 8))) {
                            sceneManager.keyPressed(21);
                        }
                        if (isKeyHeld((byte) 22)) {
                            sceneManager.keyPressed(22);
                        }
                        if (isKeyHeld((byte) 23)) {
                            sceneManager.keyPressed(23);
                        }
                        if (isKeyHeld((byte) 24)) {
                            sceneManager.keyPressed(24);
                        }
                        if (isKeyHeld((byte) 25)) {
                            sceneManager.keyPressed(25);
                        }
                        if (isKeyHeld((byte) 3)) {
                            sceneManager.keyPressed(3);
                        }
                        if (isKeyHeld((byte) 10)) {
                            sceneManager.keyPressed(10);
                        }
                        if (isKeyHeld((byte) 4)) {
                            sceneManager.keyPressed(4);
                        }
                        // Key 26 goes to the scene and is then followed by event 3, the same code
                        // destroyApp sends.
                        if (isKeyHeld((byte) 26)) {
                            sceneManager.keyPressed(26);
                            {
                                handleEvent(3);
                            }                           
                        }
                    }

                    // While paused, only the confirm key has an effect: it unpauses, selects the
                    // manager and restarts music.
                    if ((paused) && ((isKeyHeld((byte) 21)) || (isKeyHeld((byte) 8)))) {
                        paused = false;
                        sceneManager.select();
                        resumeMusic();
                    }
                }

            }

            // Release dispatch runs whatever skipInput, introPhase or paused hold, so a scene can
            // see a release without a matching press. Codes 3, 4, 10 and 26 get no release call.
            if (isKeyPressed((byte) 27)) {
                sceneManager.keyReleased(27);
            }
            if (isKeyPressed((byte) 29)) {
                sceneManager.keyReleased(29);
            }
            if (isKeyPressed((byte) 1)) {
                sceneManager.keyReleased(1);
            }
            if (isKeyPressed((byte) 6)) {
                sceneManager.keyReleased(6);
            }
            if (isKeyPressed((byte) 2)) {
                sceneManager.keyReleased(2);
            }
            if (isKeyPressed((byte) 5)) {
                sceneManager.keyReleased(5);
            }
            if (isKeyPressed((byte) 16)) {
                sceneManager.keyReleased(16);
            }
            if (isKeyPressed((byte) 17)) {
                sceneManager.keyReleased(17);
            }
            if (isKeyPressed((byte) 18)) {
                sceneManager.keyReleased(18);
            }
            if (isKeyPressed((byte) 19)) {
                sceneManager.keyReleased(19);
            }
            if (isKeyPressed((byte) 20)) {
                sceneManager.keyReleased(20);
            }
            if ((isKeyPressed((byte) 21)) || (isKeyPressed((byte) 8))) {
                sceneManager.keyReleased(21);
            }
            if (isKeyPressed((byte) 22)) {
                sceneManager.keyReleased(22);
            }
            if (isKeyPressed((byte) 23)) {
                sceneManager.keyReleased(23);
            }
            if (isKeyPressed((byte) 24)) {
                sceneManager.keyReleased(24);
            }
            if (isKeyPressed((byte) 25)) {
                sceneManager.keyReleased(25);
            }
        }
    }

    public final void drawFrame(Graphics graphics) {
        // The early return also keeps the loader from advancing while the width is wrong.
        if ((wrongSize) || (176 != getWidth())) {
            int w = getWidth();
            int h = getHeight();

            graphics.setClip(0, 0, w, h);
            graphics.setColor(0);
            graphics.fillRect(0, 0, w, h);
            graphics.setColor(255, 255, 255);
            graphics.setColor(16777215);
            drawText(graphics, "TO VIEW THE APPLICATION PLEASE", w >> 1, (h >> 1) - graphics.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            drawText(graphics, "SWITCH BACK TO THE PORTRAIT MODE", w >> 1, h >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (introPhase) {
            LoadingScreen.screenWidth = (short) getWidth();
            LoadingScreen.screenHeight = (short) getHeight();
            // Each frame does the work of the current step and then increments it, so one step
            // runs per frame; steps with no case, such as 14 or 18 to 24, only draw the bar.
            if (LoadingScreen.loadStep == 4) {
                inGame = true;
                paused = false;
                gameData = new LoadingScreen();
                sceneManager = new SceneManager();
            }

            // Steps 5 to 9 call loadStage once each, five calls in all.
            if ((LoadingScreen.loadStep >= 5) && (LoadingScreen.loadStep <= 9)) {
                gameData.loadStage();
            }

            if (LoadingScreen.loadStep == 10) {
                // With no stored data, unlockedLevel keeps its existing value.
                GameCanvasBase.inputData = GameCanvasBase.readRecordStore();
                if (null != GameCanvasBase.inputData) {
                    LoadingScreen.unlockedLevel = GameCanvasBase.readByte();
                }
                savedSlot = LoadingScreen.unlockedLevel;
            }

            if (LoadingScreen.loadStep == 11) {
                // The splash scene gets this object at step 12, and step 13 writes the same three
                // values to it again.
                timing = new RenderOptions();
                timing.repeat = true;
                timing.flipped = true;
                timing.delay = 70;
            }

            if (LoadingScreen.loadStep == 12) {
                SceneManager manager = sceneManager;
                LoadingScreen data = gameData;
                
                // The scene array and static links are set only the first time, so a later run of
                // this step replaces only slot 0.
                if(manager.items == null)
                {
                   GameScene.activeManager = manager;
                   GameScene.sharedData = data;
                   manager.items = new GameScene[3]; 
                }

                // Slot 0 is the splash, 2 the main menu and 1 the game screen, the indices
                // resumeMusic tests.
                manager.setItem(0, new SplashScreen(), timing);
            }

            if (LoadingScreen.loadStep == 13) {

                timing.repeat = true;
                timing.flipped = true;
                timing.delay = 70;

            }

            if (LoadingScreen.loadStep == 15) {

                // setup game
                sceneManager.setItem(2, new MainMenu(), null);
                sceneManager.setItem(1, new GameScreen(), null);
            }

            if (LoadingScreen.loadStep == 16) {
                loadSounds();
            }

            if (LoadingScreen.loadStep == 17) {
                // Setting pending 0 and visible true matches what GameScene.setState(0) does,
                // starting at the splash scene.
                sceneManager.pending = 0;
                sceneManager.visible = true;
                ready = true;
                ResourceArchive.clear();
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, LoadingScreen.screenWidth, LoadingScreen.screenHeight);

            // The cap at 100 stops the counter while the intro keeps drawing and waits for a key.
            if (LoadingScreen.loadStep < 100) {
                LoadingScreen.loadStep += 1;
            }

            // Example: step 5 gives 20 percent and step 25 gives 100; later steps clamp to 100.
            progress = 100 * LoadingScreen.loadStep / 25;

            if (progress >= 100) {
                progress = 100;
            }

            graphics.setColor(16777215);

            // Example for a 176 by 208 screen: ph 1, h 104, v 7, y 208 - 14 - 10 = 184, x (176 -
            // 104) >> 1 = 36.
            int ph = LoadingScreen.screenWidth / 100;
            int h = LoadingScreen.screenWidth / 100 * 100 + 4;
            int v = LoadingScreen.screenHeight / 100 + 5;
            int y = LoadingScreen.screenHeight - (v << 1) - 10;
            int x = LoadingScreen.screenWidth - h >> 1;

            graphics.setColor(9602138);
            graphics.fillRect(x, y, h, v);
            graphics.setColor(13056);
            graphics.fillRect(x + 1, y + 1, h - 2, v - 2);
            graphics.setColor(13369344);
            // The red fill grows by ph pixels per percent.
            graphics.fillRect(x + 2, y + 2, progress * ph, v - 4);

            if (LoadingScreen.loadStep >= 25) {
                // Example: the frame that reaches step 25 passes only the first test; the next
                // frame reaches 26 and ends the intro without a prompt.
                if (LoadingScreen.unknownLocale) {
                    if (LoadingScreen.loadStep > 25) {
                        introPhase = false;
                    }
                } else {
                    waitingForKey = true;
                    graphics.setColor(16777215);
                    drawText(graphics, "Press 5", LoadingScreen.screenWidth >> 1, y - 10, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }

        if (paused) {
            // The pause overlay replaces scene rendering, with label 13 centred in the height left
            // above barHeight.
            LoadingScreen.painter.fillArea(graphics, -16777216);

            LoadingScreen.setFontAndColor(LoadingScreen.textPainter, 0, -1);

            LoadingScreen.textPainter.draw(graphics, 0, LoadingScreen.screenHeight - LoadingScreen.barHeight >> 1, LoadingScreen.labels[13].getBytes(), 32);
            return;
        }

        if ((ready) && !introPhase) {
            sceneManager.render(graphics);
        }
    }

    private void loadSounds() {
        // Each slot is filled only when empty, so repeated calls are harmless; slot 0 gets -1 as
        // the third argument and the others get 1.
        if (menu == null) {
            menu = new SoundPlayer(this);
        }

        if (!menu.hasItem(0)) {
            menu.setItem(0, 11266, -1);
        }

        if (!menu.hasItem(1)) {
            menu.setItem(1, 11267, 1);
        }

        if (!menu.hasItem(2)) {
            menu.setItem(2, 11264, 1);
        }

        if (!menu.hasItem(3)) {
            menu.setItem(3, 11265, 1);
        }
        ResourceArchive.clear();
    }

    public final void playSound(byte slot) {
        // With sound disabled nothing happens; otherwise the player is created on demand. The
        // requested slot plays only when isActive(0) is false, so any request is ignored while it
        // is true.
        if (LoadingScreen.soundEnabled) {
            if (menu == null) {
                loadSounds();
            }
            if (!menu.hasItem(0)) {
                if (slot == 0) {
                    loadSounds();
                }
            }
            if (!menu.isActive(0)) {
                menu.setVisible(true);
                menu.play(slot);
            }
        }
    }

    public final void stopSound() {
        {
            // menu must already exist, which loadSounds ensures.
            menu.stop();
            menu.setVisible(false);
        }
    }
}
