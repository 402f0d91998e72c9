package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in this JVM on MicroEmulator (headless, system class loader,
 * memory record store) and drives it with key presses, as a player would.
 * The game's statics live for the JVM, so each test class starts one game.
 */
final class Phone {

    /**
     * The arrow and soft keys have negative codes and the other keys their characters' codes, as
     * passed to keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_0 = '0', KEY_1 = '1', KEY_2 = '2', KEY_3 = '3', KEY_4 = '4', KEY_5 = '5', KEY_6 = '6',
            KEY_8 = '8', STAR = '*', POUND = '#';

    /** One frame of the game's scenes. */
    static final int FRAME = 70;

    private Phone() {
    }

    /**
     * Starts the MIDlet with the JAD's properties and the given extra ones ("Name: value").
     * Further arguments of MicroEmulator follow "--".
     */
    static void start(String... properties) throws Exception {
        List<String> args = new ArrayList<String>();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        // The fixed properties name the MIDlet class. Extra properties are appended after them,
        // one a line.
        Writer out = new OutputStreamWriter(new FileOutputStream(jad), "ISO-8859-1");
        out.write("MIDlet-1: Sun Temple,,main.TemplateMIDlet\nMIDlet-Name: Sun Temple\nMIDlet-Vendor: unnamed\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        boolean emulatorArgs = false;
        for (String property : properties) {
            // Every value after "--" goes to MicroEmulator, not to the JAD.
            if (property.equals("--")) {
                emulatorArgs = true;
            } else if (emulatorArgs) {
                args.add(property);
            } else {
                out.write(property + "\n");
            }
        }
        out.close();
        // The MIDlet class name must come last, after any extra MicroEmulator arguments.
        args.add("--usesystemclassloader");
        args.add("--propertiesjad");
        args.add(jad.getAbsolutePath());
        args.add("main.TemplateMIDlet");
        Headless.main(args.toArray(new String[0]));
        // Returns only once the game has built its canvas.
        waitFor("the canvas", () -> GameCanvas2.instance != null, 10000);
    }

    /**
     * Starts the MIDlet again on the same phone, after it ended. A phone loads the program anew,
     * so the statics it reads before setting are set back as a new start has them.
     */
    static void startAgain() throws Exception {
        // These are reset before initMIDlet, so the new start reads its first values and not the
        // last run's.
        GameCanvas2.instance = null;
        GameCanvasBase.readPos = 0;
        LoadingScreen.unlockedLevel = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the canvas", () -> GameCanvas2.instance != null, 10000);
    }

    /** Ends a level as walking into its open exit does (a Helios first dies, as it must to open it). */
    static void finishLevel() throws Exception {
        Entity boss = game().board.entities[0];
        // Entity 0 is killed only when it is in group 1.
        if (boss.group == 1) {
            boss.dead = true;
            boss.active = false;
        }
        LoadingScreen.exitOpen = true;
        // The exit is option cell 0 of row 0. Its area is 12 × 31 from the cell's corner, and the
        // player's feet are set at the area's bottom edge. With the exit at (300, 200), the area
        // spans x 300–311 and y 200–230, and the feet go to 231.
        Assets.Spot exit = game().options.cells[0][0];
        game().exitArea.x = exit.x;
        game().exitArea.y = exit.y;
        game().exitArea.width = 12;
        game().exitArea.height = 31;
        place(exit.x, exit.y + 31);
        // State 5 is the level-done screen.
        waitFor("the level done", () -> LoadingScreen.gameState == 5 && LoadingScreen.fadeDone, 5000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a key for two frames of the scene, as a thumb does, and lets go. */
    static void press(int key) {
        display().keyPressed(key);
        // Two frames down let at least one frame see the key. Two frames up let the game see the
        // release, so the next press counts as new.
        sleep(2 * FRAME);
        display().keyReleased(key);
        sleep(2 * FRAME);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down for a time. */
    static void hold(int key, long millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
        // Waits so the game sees the release before the next key.
        sleep(2 * FRAME);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that callers need not handle the interruption.
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, or fails naming what was awaited. */
    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline, so one that already holds never fails.
        // Exceptions from the condition pass through.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Boots to the sound question (scene 0, state 3), past the logo. */
    static void toSoundQuestion() throws Exception {
        waitFor("the sound question", () -> SplashScreen.state == 3 && scene() == 0, 20000);
    }

    /** Boots to the main menu with the given sound answer (left soft key yes, right no). */
    static void toMainMenu(boolean sound) throws Exception {
        // The whole load can take seconds, hence 20 s.
        waitFor("the 'Press 5' of the loading bar", () -> LoadingScreen.loadStep >= 25, 20000);
        press(KEY_5);
        toSoundQuestion();
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the title", () -> SplashScreen.state == 4, 5000);
        press(KEY_5);
        waitFor("the main menu", () -> scene() == 2, 5000);
        // Gives the menu five frames before the first key.
        sleep(5 * FRAME);
    }

    /** From the main menu, plays the given level (as if it were the furthest one saved) up to its start. */
    static void playLevel(int level) throws Exception {
        // Makes the level the furthest saved one, so 5 on the main menu starts it.
        LoadingScreen.unlockedLevel = (byte) level;
        press(KEY_5);
        // Level 0 opens with the story. The right soft key skips it.
        if (level == 0) {
            waitFor("the story", () -> LoadingScreen.gameState == 8 && game().done, 10000);
            press(KEY_5);
            press(SOFT_RIGHT);
        }
        // Load mode 0 tells a first load from a restart (mode 1).
        waitFor("the level's 'Press 5'", () -> LoadingScreen.level == level && game().active && game().done && LoadingScreen.loadMode == 0, 10000);
        press(KEY_5);
        waitFor("the level", () -> !game().active && game().actor != null, 5000);
    }

    /** Closes the messages shown, until none comes for a while. */
    static void closeMessages() {
        // States 9 and 6 show messages. Each one closed restarts the count, so this ends after 8
        // quiet frames in a row, about 560 ms.
        for (int quiet = 0; quiet < 8; quiet++) {
            if (LoadingScreen.gameState == 9 || LoadingScreen.gameState == 6) {
                press(KEY_5);
                quiet = 0;
            }
            sleep(FRAME);
        }
    }

    /** The phone hides the application and shows it again, as when a call comes in. */
    static void hideAndShow() throws Exception {
        // Pauses and resumes the MIDlet as the phone would.
        MIDletBridge.getMIDletAccess().pauseApp();
        sleep(500);
        MIDletBridge.getMIDletAccess().startApp();
        sleep(1500);
    }

    /** 0 starting, 3 running, 4 ended. */
    static int canvasState() throws Exception {
        Field state = GameCanvasBase.class.getDeclaredField("state");
        state.setAccessible(true);
        // The canvas state is a private static byte.
        return state.getByte(null);
    }

    /** Quits the play through the pause menu's last row and its question. */
    static void quitToMainMenu() throws Exception {
        press(SOFT_LEFT);
        // Up from the first row wraps to quit. The left soft key answers yes to the question.
        press(UP);
        press(KEY_5);
        press(SOFT_LEFT);
        waitFor("the main menu", () -> scene() == 2, 3000);
    }

    /** Whether no wall of the level played stands in the way of its moving platforms. */
    static boolean platformPathsOpen() {
        MovingPlatforms board = game().boardState;
        for (int i = 0; i < board.count; i++) {
            Mover platform = board.platforms[i];
            // Walks the whole rectangle a platform sweeps, one point per 10-pixel tile. A platform
            // from x 100 to 150 with width 30 tests x 100 to 170, columns 10 to 17.
            for (int y = Math.min(platform.startY, platform.endY); y < Math.max(platform.startY, platform.endY) + platform.bounds.height; y += 10) {
                for (int x = Math.min(platform.startX, platform.endX); x < Math.max(platform.startX, platform.endX) + platform.bounds.width; x += 10) {
                    if ((TileMap.lowNibble(TileMap.attributes[y / 10][x / 10]) & (TileMap.FLAG_WALL_LEFT | TileMap.FLAG_WALL_RIGHT)) != 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Puts the player at x with its feet at the given height, while the play is held still. */
    static void place(int x, int feet) {
        // State 9 holds the play still while the player is moved. Three frames each way let the
        // game loop see both changes. Afterward the state is always 0.
        LoadingScreen.gameState = 9;
        sleep(3 * FRAME);
        player().position.x = x;
        player().position.y = feet - player().position.height;
        LoadingScreen.gameState = 0;
        sleep(3 * FRAME);
    }

    /** The state of the sound player of a slot (javax.microedition.media.Player), -1 for none. */
    static int sound(int slot) throws Exception {
        Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        javax.microedition.media.Player player = ((javax.microedition.media.Player[]) players.get(GameCanvas2.instance.menu))[slot];
        return player == null ? -1 : player.getState();
    }

    static boolean playing(int slot) throws Exception {
        return sound(slot) == javax.microedition.media.Player.STARTED;
    }

    /** Walks to x (the player's left edge), as far as the way allows within a few seconds. */
    static void walkTo(int x) {
        // The direction is chosen once. Walking stops on reaching or passing x, or after 6 s if
        // the way is blocked.
        int key = player().position.x < x ? KEY_6 : KEY_4;
        display().keyPressed(key);
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end
                && (key == KEY_6 ? player().position.x < x : player().position.x > x); ) {
            sleep(5);
        }
        display().keyReleased(key);
        sleep(3 * FRAME);
    }

    /** Jumps straight up, steering with the direction key (0 for none) for a time, and waits to stand again. */
    static void jump(int direction, long steer) {
        display().keyPressed(KEY_2);
        if (direction != 0) {
            display().keyPressed(direction);
        }
        // 2 is held two frames to start the jump. The direction key keeps steering for steer ms
        // more.
        sleep(2 * FRAME);
        display().keyReleased(KEY_2);
        sleep(steer);
        if (direction != 0) {
            display().keyReleased(direction);
        }
        // Waits at most 40 × 50 ms = 2 s for the player to stand (state 0), without failing if it
        // does not.
        for (int i = 0; i < 40 && player().state != 0; i++) {
            sleep(50);
        }
        sleep(100);
    }

    static int feet() {
        return player().position.y + player().position.height;
    }

    static PlayerState player() {
        return game().actor.player;
    }

    /** The scene shown: 0 splash and title, 1 the game, 2 the main menu. */
    static int scene() throws Exception {
        Field selected = SceneManager.class.getDeclaredField("selected");
        selected.setAccessible(true);
        // -1 before any scene manager exists.
        return GameScene.activeManager == null ? -1 : selected.getInt(GameScene.activeManager);
    }

    /** The shared game data. */
    static LoadingScreen game() {
        // Valid only once the game has set the shared data.
        return (LoadingScreen) GameScene.sharedData;
    }

    /** The screen as the game last drew it, as RGB pixels. */
    static int[] screen() throws Exception {
        // The buffer is a private field of MicroEmulator's GameCanvas. It holds the last drawing
        // whether or not it was flushed.
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Image image = (Image) buffer.get(GameCanvas2.instance);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /** Number of pixels of the screen with the given colour. */
    static int count(int rgb) throws Exception {
        int n = 0;
        for (int pixel : screen()) {
            // Alpha is masked off, so only the RGB parts are compared.
            if ((pixel & 0xFFFFFF) == (rgb & 0xFFFFFF)) {
                n++;
            }
        }
        return n;
    }
}
