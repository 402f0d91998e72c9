/*
 * Runs the in-game screen of a level-based game. It loads a level one step per frame, runs the
 * play loop, handles key presses and releases, and paints the world, HUD, fades, message box and
 * menus. A shared LoadingScreen.gameState value picks the branch that onEvent, advanceState,
 * handleRightSoftKey and paint take. LoadingScreen.loadMode and loadStep steer paint through a
 * full load, a restart that reuses existing objects, or the intro. Level objects live on the
 * shared LoadingScreen instance: loadLevelStep rebuilds them and releaseResources drops them, so
 * the message box must be rebuilt before anything uses it again. One static Menu is rebuilt by
 * selectMenuItem each time the shown item changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.TemplateMIDlet;

/**
 * Per-screen state lives in instance fields. The menu, message box and camera band are static, and
 * several of these are public (leftBound, scrollBottom, helpImage, messageBox, menuActive), so
 * other classes read them directly.
 */
public final class GameScreen extends GameScene
{
  /**
   * The shared game object taken from GameScene.sharedData. Nearly every level member (actor,
   * board, layer, options, stage, widgets, boardState) is read and replaced through it.
   */
  private LoadingScreen game;
  /**
   * A single static instance serves the pause menu, the text pages and the level-select list. Load
   * step 13 creates it, selectMenuItem refills it, and setActive(false) releases it.
   */
  private static Menu menu;
  /**
   * Index of the menu item being shown. It is -1 after selectMenuItem receives an out-of-range
   * index, and onEvent and paint pass it to the menu.
   */
  private int selectedItem;
  /**
   * The item shown before the last change. Items 1 and 3 use it as their back target and fall back
   * to 0 when it is -1.
   */
  private int previousItem;
  /**
   * While true, onEvent sends keys only to the menu, paint skips the play update, and the popup is
   * painted over the scene.
   */
  public static boolean menuActive;
  /**
   * Size of the centred menu popup. selectMenuItem sets it for each item, and paint uses it to
   * place the popup's border and body.
   */
  private int popupWidth = 0;
  private int popupHeight = 0;
  /**
   * Scroll position saved when id 29 enters the free-scroll view (gameState 1). handleRightSoftKey
   * puts it back when that view closes.
   */
  private int savedScrollX = 0;
  private int savedScrollY = 0;
  /**
   * Loaded at load step 2 and drawn in the bottom-right corner during normal play.
   * releaseResources clears and nulls it.
   */
  private static ImageHolder backgroundImage;
  /**
   * Colour that fills the whole screen at the start of each paint. The text-loading step sets it
   * to textColorA for levels 0 to 2 and to textColorB for levels 3 to 5.
   */
  private int drawMode;
  private int textColorA = -16113317;
  private int textColorB = -15134638;
  /**
   * Horizontal camera band edges in screen pixels. initCamera puts each three tiles in from its
   * screen edge, and updateCamera scrolls to keep the player's leading edge at them.
   */
  public static short leftBound;
  private static short rightBound;
  /**
   * Top and bottom of the vertical camera band. scrollBottom moves at run time in updateCamera,
   * while cameraY keeps the value initCamera gave it.
   */
  private static short scrollTop;
  public static short scrollBottom;
  /**
   * Step size used when the player is 20 or more pixels past a band edge. It decays by one per
   * frame while above 20, is capped at 30, and setScrollX sets it to 20 whenever the scroll hits a
   * map edge.
   */
  private static short scrollSpeed;
  private short cameraY;
  /**
   * Loaded at load step 6, from the LevelData table for levels 0 to 3 and from one fixed id for
   * levels 4 and 5.
   */
  public static ImageHolder helpImage;
  /**
   * The text strip used in gameState 9. initMessageBox builds it, sendMessage fills it, and
   * releaseResources nulls it. initMessageBox must run again before setCommand or sendMessage is
   * called after a release.
   */
  public static TextView messageBox;
  /**
   * Scratch style objects. sendMessage reuses them to push font, colour and scroll settings into
   * the message box.
   */
  private static MenuStyle messageSettings;
  private static PaintState messageRenderer;
  /**
   * Rectangle of the message box. initMessageBox and setCommand lay it out, and paint reads it to
   * size the backdrop behind the text.
   */
  private static Rect layoutBounds = new Rect();
  /**
   * Follow-up action read when the message box text ends. Value 2 queues a further text on levels
   * 2 and 5; value 3 calls startHeliosDeath and is then cleared. Each follow-up message calls
   * setCommand((byte)6), which overwrites the value.
   */
  private static byte pendingCommand;
  /**
   * Created at load step 1 and filled at load step 7. Its being non-null is what makes
   * releaseResources call TileMap.clearAll.
   */
  private TileMap effects;
  /**
   * Created by loadMode 2 at load step 3. It receives every key while gameState is 8 and the game
   * is not loading.
   */
  private IntroScreen introScreen;
  /**
   * bottomMargin is passed to linesHeight to size the message box and also sets the gap above the
   * soft keys. barHeight >> 1 (which is 1) widens the message backdrop that paint draws.
   */
  private static byte barHeight = 3;
  private static byte bottomMargin = 3;
  /**
   * HUD geometry in pixels. The health bar starts at x 36 and is 64 wide; the mana bar starts at x
   * 41 and is 54 wide. Both are barThickness tall, and drawHud cuts each into barDivisor stripes.
   */
  private short barX = 36;
  private short barY = 3;
  private short barWidth = 64;
  private short barThickness = 3;
  private short manaBarX = 41;
  private short manaBarY = 8;
  private short manaBarWidth = 54;
  /**
   * Left edge of the lives area; drawHud prints the lives text two pixels to its right.
   */
  private short iconX = 107;
  private byte barDivisor = 3;
  /**
   * The timer bar spans half the screen width, starting a quarter in, so it is centred. On a
   * 128-pixel screen timerX is 64 - 32 = 32 and timerWidth is 64, so the bar ends at 96. timerY
   * places it 8 pixels above the bottom.
   */
  private int timerX = (LoadingScreen.screenWidth >> 1) - (LoadingScreen.screenWidth >> 2);
  private short timerY = (short)(LoadingScreen.screenHeight - 8);
  private short timerWidth = (short)(LoadingScreen.screenWidth >> 1);
  /**
   * Vertical lift of the gameState 5 text in drawLevelComplete. drawFadeIn sets it to half the
   * height left between the header and the soft keys.
   */
  private int textOffset;
  /**
   * How many characters of the gameState 5 text are shown. drawFadeIn resets it to 0 on every fade
   * frame of that state.
   */
  private byte textCharIndex = 0;

  /**
   * Sets the scene's repeat, delay and flip settings and caches the shared data.
   * GameScene.sharedData must hold a LoadingScreen, or the cast throws ClassCastException.
   */
  public GameScreen()
  {
    this.settings.repeat = true;
    this.settings.delay = 70L;
    this.settings.flipped = false;
    this.game = ((LoadingScreen)GameScene.sharedData);
  }

  /**
   * Showing the screen while no menu is up, in gameState 0, 1, 6 or 9, opens the pause menu at
   * item 0. In the free-scroll state 1 the held direction flags are cleared first, so the view
   * does not keep moving once play returns. The ticker is reset on every call, whether the screen
   * is shown or hidden.
   */
  public final void setVisible(boolean visible)
  {
    if ((visible) && (!menuActive))
    {
      if ((LoadingScreen.gameState == 1) || (LoadingScreen.gameState == 0) || (LoadingScreen.gameState == 6) || (LoadingScreen.gameState == 9))
      {
        if (LoadingScreen.gameState == 1)
        {
          this.game.actor.leftHeld = false;
          this.game.actor.rightHeld = false;
          this.game.actor.upPressed = false;
          this.game.actor.downPressed = false;
        }
        menuActive = true;
        selectMenuItem(0, true);
      }
    }
    LoadingScreen.ticker.reset();
  }

  /**
   * Clears the exit and tutorial flags for a fresh or restarted level and restarts the fade
   * counter. Both tutorial flags are turned back on only for level 0.
   */
  private static void resetGameFlags()
  {
    LoadingScreen.exitOpen = false;
    Assets.tutorialStart = false;
    Assets.tutorialActive = false;
    if (LoadingScreen.level == 0)
    {
      Assets.tutorialStart = true;
      Assets.tutorialActive = true;
    }
    LoadingScreen.fadeCounter = 0;
    LoadingScreen.tutorialDone = false;
  }

  /**
   * Lays out the message box as a strip 2 pixels in from each side, sitting bottomMargin pixels
   * above the soft-key band, then creates the box and its style holders. On a 128-pixel screen the
   * box is 124 pixels wide, and its height is linesHeight(3) - 1.
   */
  private static void initMessageBox()
  {
    layoutBounds.x = 2;
    layoutBounds.width = (LoadingScreen.screenWidth - 2 * layoutBounds.x);
    layoutBounds.height = (LoadingScreen.linesHeight(bottomMargin) - 1);
    layoutBounds.y = (LoadingScreen.screenHeight - layoutBounds.height - LoadingScreen.softKeyHeight - bottomMargin);
    messageBox = new TextView(layoutBounds);
    messageSettings = new MenuStyle();
    messageRenderer = new PaintState();
    LoadingScreen.setClip(messageBox.renderer, layoutBounds);
  }

  /**
   * Stores the follow-up command and repeats initMessageBox's layout, re-applying the clip to the
   * existing renderer. messageBox must be non-null when this runs.
   */
  public static void setCommand(byte b1)
  {
    pendingCommand = b1;
    layoutBounds.x = 2;
    layoutBounds.width = (LoadingScreen.screenWidth - 2 * layoutBounds.x);
    layoutBounds.height = (LoadingScreen.linesHeight(bottomMargin) - 1);
    layoutBounds.y = (LoadingScreen.screenHeight - layoutBounds.height - LoadingScreen.softKeyHeight - bottomMargin);
    LoadingScreen.setClip(messageBox.renderer, layoutBounds);
  }

  /**
   * Opens a byte string in the message box in two style passes. First the renderer gets font 1 and
   * fixed colour and text flags. Then the box style drops arrows and scroll bars and sets the
   * scroll step to the box height, so each scroll moves one page. If the opened text has nothing
   * below the first page, textFlags changes from 160 to 162 and the style is applied again.
   */
  public static void sendMessage(byte[] bs)
  {
    messageBox.renderer.exportStyle(messageRenderer);
    messageRenderer.fontId = 1;
    messageRenderer.color = -1;
    messageRenderer.textFlags = -16777216;
    messageBox.renderer.setStyle(messageRenderer);
    messageBox.copyStyleTo(messageSettings);
    messageSettings.textFlags = 160;
    messageSettings.arrowLayout = -1;
    messageSettings.arrowGap = 0;
    messageSettings.arrowOffset = 0;
    messageSettings.hasHBar = false;
    messageSettings.hasVBar = false;
    messageSettings.vScrollStep = layoutBounds.height;
    messageBox.setStyle(messageSettings);
    messageBox.openBytes(bs);
    if (!messageBox.hasMoreBelow()) {
      messageSettings.textFlags = 162;
    }
    messageBox.setStyle(messageSettings);
  }

  // Runs one step of the loading sequence for the current level
  private void loadLevelStep()
  {
    // Each call does only the work for the current loadStep, because paint raises loadStep once
    // per frame while loading; steps a level does not list do nothing. Step 1 releases the
    // previous level's objects before the new TileMap, camera, flags and player controller are
    // built on top.
    if (LoadingScreen.loadStep == 1)
    {
      // A menu still running on the canvas is stopped before the old level's objects are released.
      if (GameCanvas2.getInstance().menu.isActive(0)) {
        GameCanvas2.getInstance().menu.stop();
      }
      releaseResources();
      // This tile map is filled at step 7, so it has to exist before the level switch reaches that
      // step.
      this.effects = new TileMap();
      initCamera();
      resetGameFlags();
      this.game.actor = new PlayerController(this.game);
      this.game.actor.init();
    }
    if (LoadingScreen.loadStep == 2)
    {
      backgroundImage = new ImageHolder();
      backgroundImage.loadImage(5120);
    }
    if (LoadingScreen.loadStep == 3)
    {
      this.game.layer = new Blocks(this.game);
      this.game.layer.init();
    }
    // Level steps: 5 loads the actor group, 6 the help image, 7 the tile map and starting scroll,
    // 8 the widgets and options map, 9 and 10 the moving platforms and the texts, and 11 starts
    // the stage. Level 0 has no platform step, so boardState stays null after step 1. Any other
    // level value runs only the shared steps.
    switch (LoadingScreen.level)
    {
      case 0:
        if (LoadingScreen.loadStep == 5)
        {
          this.game.board = new ActorGroup(this.game);
          this.game.board.load(ResourceIds.level1Actors);
          this.game.board.setStage((byte)LoadingScreen.level);
        }
        if (LoadingScreen.loadStep == 6)
        {
          helpImage = new ImageHolder();
          helpImage.loadImage(LevelData.tileImageIds[LoadingScreen.level]);
        }
        if (LoadingScreen.loadStep == 7)
        {
          this.effects.loadMap(14337);
          LoadingScreen.updateScroll((short)2, (short)44);
        }
        if (LoadingScreen.loadStep == 8)
        {
          // The widget container is created first because the Assets constructor receives it, and
          // the new Assets is then attached back to the container.
          this.game.widgets = new Widget();
          this.game.options = new Assets(this.game, this.game.widgets);
          this.game.options.loadMap(14340);
          this.game.widgets.attach(this.game.options);
        }
        if (LoadingScreen.loadStep == 10)
        {
          // The text resource is chosen by language code 0 to 5, and any other code leaves
          // levelTexts as it was. Each branch sizes the array with countLines before loadStrings
          // fills it.
          if (LoadingScreen.language == 0)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level1Text0)];
            LoadingScreen.loadStrings(ResourceIds.level1Text0, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 4)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level1Text4)];
            LoadingScreen.loadStrings(ResourceIds.level1Text4, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 1)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level1Text1)];
            LoadingScreen.loadStrings(ResourceIds.level1Text1, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 3)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level1Text3)];
            LoadingScreen.loadStrings(ResourceIds.level1Text3, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 5)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level1Text5)];
            LoadingScreen.loadStrings(ResourceIds.level1Text5, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 2)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level1Text2)];
            LoadingScreen.loadStrings(ResourceIds.level1Text2, LoadingScreen.levelTexts);
          }
          this.drawMode = this.textColorA;
        }
        if (LoadingScreen.loadStep == 11)
        {
          this.game.stage = new Stage(this.game);
          this.game.stage.start();
        }
        break;
      case 1:
        if (LoadingScreen.loadStep == 5)
        {
          this.game.board = new ActorGroup(this.game);
          this.game.board.load(ResourceIds.level2Actors);
          this.game.board.setStage((byte)LoadingScreen.level);
        }
        if (LoadingScreen.loadStep == 6)
        {
          helpImage = new ImageHolder();
          helpImage.loadImage(LevelData.tileImageIds[LoadingScreen.level]);
        }
        if (LoadingScreen.loadStep == 7)
        {
          this.effects.loadMap(15361);
          LoadingScreen.updateScroll((short)2, (short)34);
        }
        if (LoadingScreen.loadStep == 8)
        {
          this.game.widgets = new Widget();
          this.game.options = new Assets(this.game, this.game.widgets);
          this.game.options.loadMap(15363);
          this.game.widgets.attach(this.game.options);
        }
        if (LoadingScreen.loadStep == 9)
        {
          // Levels 1, 2, 4 and 5 build moving platforms at step 9. releaseResources later takes
          // each Mover apart by hand.
          this.game.boardState = new MovingPlatforms(this.game);
          this.game.boardState.loadLevel();
        }
        if (LoadingScreen.loadStep == 10)
        {
          if (LoadingScreen.language == 0)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level2Text0)];
            LoadingScreen.loadStrings(ResourceIds.level2Text0, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 4)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level2Text4)];
            LoadingScreen.loadStrings(ResourceIds.level2Text4, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 3)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level2Text3)];
            LoadingScreen.loadStrings(ResourceIds.level2Text3, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 1)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level2Text1)];
            LoadingScreen.loadStrings(ResourceIds.level2Text1, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 5)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level2Text5)];
            LoadingScreen.loadStrings(ResourceIds.level2Text5, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 2)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level2Text2)];
            LoadingScreen.loadStrings(ResourceIds.level2Text2, LoadingScreen.levelTexts);
          }
          this.drawMode = this.textColorA;
        }
        if (LoadingScreen.loadStep == 11)
        {
          this.game.stage = new Stage(this.game);
          this.game.stage.start();
        }
        break;
      case 2:
        if (LoadingScreen.loadStep == 5)
        {
          this.game.board = new ActorGroup(this.game);
          this.game.board.load(ResourceIds.level3Actors);
          this.game.board.setStage((byte)LoadingScreen.level);
        }
        if (LoadingScreen.loadStep == 6)
        {
          helpImage = new ImageHolder();
          helpImage.loadImage(LevelData.tileImageIds[LoadingScreen.level]);
        }
        if (LoadingScreen.loadStep == 7)
        {
          this.effects.loadMap(16385);
          LoadingScreen.updateScroll((short)15, (short)31);
        }
        if (LoadingScreen.loadStep == 8)
        {
          this.game.widgets = new Widget();
          this.game.options = new Assets(this.game, this.game.widgets);
          this.game.options.loadMap(16386);
          this.game.widgets.attach(this.game.options);
        }
        if (LoadingScreen.loadStep == 9)
        {
          this.game.boardState = new MovingPlatforms(this.game);
          this.game.boardState.loadLevel();
        }
        if (LoadingScreen.loadStep == 10)
        {
          if (LoadingScreen.language == 0)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level3Text0)];
            LoadingScreen.loadStrings(ResourceIds.level3Text0, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 4)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level3Text4)];
            LoadingScreen.loadStrings(ResourceIds.level3Text4, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 3)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level3Text3)];
            LoadingScreen.loadStrings(ResourceIds.level3Text3, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 1)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level3Text1)];
            LoadingScreen.loadStrings(ResourceIds.level3Text1, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 5)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level3Text5)];
            LoadingScreen.loadStrings(ResourceIds.level3Text5, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 2)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level3Text2)];
            LoadingScreen.loadStrings(ResourceIds.level3Text2, LoadingScreen.levelTexts);
          }
          this.drawMode = this.textColorA;
        }
        if (LoadingScreen.loadStep == 11)
        {
          this.game.stage = new Stage(this.game);
          this.game.stage.start();
        }
        break;
      case 3:
        if (LoadingScreen.loadStep == 5)
        {
          this.game.board = new ActorGroup(this.game);
          this.game.board.load(ResourceIds.level4Actors);
          this.game.board.setStage((byte)LoadingScreen.level);
        }
        if (LoadingScreen.loadStep == 6)
        {
          helpImage = new ImageHolder();
          helpImage.loadImage(LevelData.tileImageIds[LoadingScreen.level]);
        }
        if (LoadingScreen.loadStep == 7)
        {
          this.effects.loadMap(10241);
          LoadingScreen.updateScroll((short)2, (short)28);
        }
        if (LoadingScreen.loadStep == 8)
        {
          this.game.widgets = new Widget();
          this.game.options = new Assets(this.game, this.game.widgets);
          this.game.options.loadMap(6146);
          this.game.widgets.attach(this.game.options);
        }
        // Level 3 loads its texts at step 9 and its platforms at step 10, the reverse of the other
        // platform levels.
        if (LoadingScreen.loadStep == 9)
        {
          if (LoadingScreen.language == 0)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level4Text0)];
            LoadingScreen.loadStrings(ResourceIds.level4Text0, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 4)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level4Text4)];
            LoadingScreen.loadStrings(ResourceIds.level4Text4, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 3)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level4Text3)];
            LoadingScreen.loadStrings(ResourceIds.level4Text3, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 1)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level4Text1)];
            LoadingScreen.loadStrings(ResourceIds.level4Text1, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 5)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level4Text5)];
            LoadingScreen.loadStrings(ResourceIds.level4Text5, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 2)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level4Text2)];
            LoadingScreen.loadStrings(ResourceIds.level4Text2, LoadingScreen.levelTexts);
          }
          this.drawMode = this.textColorB;
        }
        if (LoadingScreen.loadStep == 10)
        {
          this.game.boardState = new MovingPlatforms(this.game);
          this.game.boardState.loadLevel();
        }
        if (LoadingScreen.loadStep == 11)
        {
          this.game.stage = new Stage(this.game);
          this.game.stage.start();
        }
        break;
      case 4:
        if (LoadingScreen.loadStep == 5)
        {
          this.game.board = new ActorGroup(this.game);
          this.game.board.load(ResourceIds.level5Actors);
          this.game.board.setStage((byte)LoadingScreen.level);
        }
        if (LoadingScreen.loadStep == 6)
        {
          helpImage = new ImageHolder();
          // Levels 4 and 5 load one fixed help image instead of the LevelData entry.
          helpImage.loadImage(4096);
        }
        if (LoadingScreen.loadStep == 7)
        {
          this.effects.loadMap(8193);
          LoadingScreen.updateScroll((short)3, (short)61);
        }
        if (LoadingScreen.loadStep == 8)
        {
          this.game.widgets = new Widget();
          this.game.options = new Assets(this.game, this.game.widgets);
          this.game.options.loadMap(14341);
          this.game.widgets.attach(this.game.options);
        }
        if (LoadingScreen.loadStep == 9)
        {
          this.game.boardState = new MovingPlatforms(this.game);
          this.game.boardState.loadLevel();
        }
        if (LoadingScreen.loadStep == 10)
        {
          if (LoadingScreen.language == 0)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level5Text0)];
            LoadingScreen.loadStrings(ResourceIds.level5Text0, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 4)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level5Text4)];
            LoadingScreen.loadStrings(ResourceIds.level5Text4, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 3)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level5Text3)];
            LoadingScreen.loadStrings(ResourceIds.level5Text3, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 1)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level5Text1)];
            LoadingScreen.loadStrings(ResourceIds.level5Text1, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 5)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level5Text5)];
            LoadingScreen.loadStrings(ResourceIds.level5Text5, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 2)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level5Text2)];
            LoadingScreen.loadStrings(ResourceIds.level5Text2, LoadingScreen.levelTexts);
          }
          this.drawMode = this.textColorB;
        }
        if (LoadingScreen.loadStep == 11)
        {
          this.game.stage = new Stage(this.game);
          this.game.stage.start();
        }
        break;
      case 5:
        if (LoadingScreen.loadStep == 5)
        {
          this.game.board = new ActorGroup(this.game);
          this.game.board.load(ResourceIds.level6Actors);
          this.game.board.setStage((byte)LoadingScreen.level);
        }
        if (LoadingScreen.loadStep == 6)
        {
          helpImage = new ImageHolder();
          helpImage.loadImage(4096);
        }
        if (LoadingScreen.loadStep == 7)
        {
          this.effects.loadMap(15362);
          LoadingScreen.updateScroll((short)1, (short)57);
        }
        if (LoadingScreen.loadStep == 8)
        {
          this.game.widgets = new Widget();
          this.game.options = new Assets(this.game, this.game.widgets);
          this.game.options.loadMap(12297);
          this.game.widgets.attach(this.game.options);
        }
        if (LoadingScreen.loadStep == 9)
        {
          this.game.boardState = new MovingPlatforms(this.game);
          this.game.boardState.loadLevel();
        }
        if (LoadingScreen.loadStep == 10)
        {
          if (LoadingScreen.language == 0)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level6Text0)];
            LoadingScreen.loadStrings(ResourceIds.level6Text0, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 4)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level6Text4)];
            LoadingScreen.loadStrings(ResourceIds.level6Text4, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 3)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level6Text3)];
            LoadingScreen.loadStrings(ResourceIds.level6Text3, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 1)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level6Text1)];
            LoadingScreen.loadStrings(ResourceIds.level6Text1, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 5)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level6Text5)];
            LoadingScreen.loadStrings(ResourceIds.level6Text5, LoadingScreen.levelTexts);
          }
          else if (LoadingScreen.language == 2)
          {
            LoadingScreen.levelTexts = new String[LoadingScreen.countLines(ResourceIds.level6Text2)];
            LoadingScreen.loadStrings(ResourceIds.level6Text2, LoadingScreen.levelTexts);
          }
          this.drawMode = this.textColorB;
        }
        if (LoadingScreen.loadStep == 11)
        {
          this.game.stage = new Stage(this.game);
          this.game.stage.start();
        }
        break;
      default:
        break;
    }
    // Shared closing steps. Step 13 builds the menu and sets up item 0; step 14 rearms the fade;
    // step 16 reloads the HUD image when it is missing, rebuilds the message box and empties the
    // resource archive.
    if (LoadingScreen.loadStep == 13)
    {
      menu = new Menu();
      menu.open(5);
      selectMenuItem(0, true);
    }
    if (LoadingScreen.loadStep == 14)
    {
      LoadingScreen.fadeDone = false;
      LoadingScreen.fadeCounter = 0;
    }
    if (LoadingScreen.loadStep == 16)
    {
      if (LoadingScreen.hudImage == null)
      {
        LoadingScreen.hudImage = new ImageHolder();
        LoadingScreen.hudImage.loadImage(5121);
      }
      initMessageBox();
      ResourceArchive.clear();
    }
    // Every loading step sets gameState back to 0, whatever the level.
    LoadingScreen.gameState = 0;
  }

  /**
   * Tears down each level object it finds, each behind its own null check, so a second call leaves
   * members that are already null alone. Platforms and widget groups are taken apart by hand,
   * clearing slots before dropping each array. Other objects get their own release, clear or stop
   * call first. The HUD image is dropped too, which is why load step 16 checks for it and reloads
   * it.
   */
  private void releaseResources()
  {
    if (this.introScreen != null) {
      this.introScreen = null;
    }
    if (this.game.actor != null)
    {
      this.game.actor.release();
      this.game.actor = null;
    }
    if (backgroundImage != null)
    {
      backgroundImage.clear();
      backgroundImage = null;
    }
    if (this.game.layer != null)
    {
      this.game.layer.release();
      this.game.layer = null;
    }
    if (this.game.boardState != null)
    {
      MovingPlatforms platforms = this.game.boardState;
      if (platforms.image != null)
      {
        platforms.image.clear();
        platforms.image = null;
      }
      if (platforms.platforms != null)
      {
        // Only the first count slots are visited, and each of them must hold a Mover, because its
        // fields are cleared without a null check.
        for (int i = 0; i < platforms.count; i++)
        {
          Mover platform = platforms.platforms[i];
          platform.bounds = null;
          platform.hitBounds = null;
          platforms.platforms[i] = null;
        }
        platforms.platforms = null;
      }
      this.game.boardState = null;
    }
    // messageBox is static, so nulling it here affects every user of it until initMessageBox runs
    // again.
    if (messageBox != null)
    {
      messageBox.release();
      messageBox = null;
    }
    if (messageSettings != null) {
      messageSettings = null;
    }
    if (messageRenderer != null) {
      messageRenderer = null;
    }
    if (this.game.stage != null)
    {
      this.game.stage.stop();
      this.game.stage = null;
    }
    if (this.effects != null)
    {
      TileMap.clearAll();
      this.effects = null;
    }
    if (this.game.widgets != null)
    {
      Widget widgets = this.game.widgets;
      if (widgets.items != null)
      {
        for (int i = 0; i < widgets.itemCount; i++) {
          if (widgets.items[i] != null) {
            widgets.items[i] = null;
          }
        }
        widgets.items = null;
      }
      if (widgets.groups != null)
      {
        int length = widgets.groups.length;
        for (int i = 0; i < length; i++)
        {
          // Each group's entries are cleared up to its size, then size is set to 0 before the
          // entries array is dropped.
          byte size = widgets.groups[i].size;
          for (int j = 0; j < size; j++) {
            if (widgets.groups[i].entries[j].data != null) {
              widgets.groups[i].entries[j].data = null;
            }
          }
          widgets.groups[i].size = 0;
          if (widgets.groups[i].entries != null) {
            widgets.groups[i].entries = null;
          }
        }
        widgets.groups = null;
      }
      this.game.widgets = null;
    }
    // options is released and then reset before the reference is dropped.
    if (this.game.options != null)
    {
      this.game.options.release();
      this.game.options.reset();
      this.game.options = null;
    }
    if (this.game.board != null)
    {
      this.game.board.clearEntities();
      this.game.board.release();
      this.game.board = null;
    }
    if (this.game.stage != null)
    {
      this.game.stage.stop();
      this.game.stage = null;
    }
    if (LoadingScreen.hudImage != null)
    {
      LoadingScreen.hudImage.clear();
      LoadingScreen.hudImage = null;
    }
    ResourceArchive.clear();
  }

  /**
   * Key-release handler. Ids 1 and 18 clear upPressed, 2 and 20 clear leftHeld, 5 and 22 clear
   * rightHeld, 6 and 24 clear downPressed, and 21 clears actionPressed, matching the press cases
   * in onEvent. Every id is ignored while no actor exists.
   */
  protected final void onChange(int id)
  {
    switch (id)
    {
      case 1:
      case 18:
        if (this.game.actor != null)
        {
          this.game.actor.upPressed = false;
          return;
        }
        break;
      case 2:
      case 20:
        if (this.game.actor != null)
        {
          this.game.actor.leftHeld = false;
          return;
        }
        break;
      case 5:
      case 22:
        if (this.game.actor != null)
        {
          this.game.actor.rightHeld = false;
          return;
        }
        break;
      case 6:
      case 24:
        if (this.game.actor != null) {
          this.game.actor.downPressed = false;
        }
        break;
      case 21:
        if (this.game.actor != null)
        {
          this.game.actor.actionPressed = false;
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Key-press handler. While menuActive, keys drive only the menu. During the intro (gameState 8
   * outside loading) keys go to introScreen. Otherwise each id acts on the player or the current
   * gameState; ids 21 and 27 fall back to advanceState and id 29 to handleRightSoftKey when no
   * earlier case applies.
   */
  protected final void onEvent(int id)
  {
    if (menuActive)
    {
      switch (id)
      {
        case 1:
        case 18:
          // Items 1 and 3 are full-screen text pages, so up and down do nothing there.
          if ((this.selectedItem != 1) && (this.selectedItem != 3)) {
            menu.moveUp(this.selectedItem);
          }
          return;
        case 6:
        case 24:
          if ((this.selectedItem != 1) && (this.selectedItem != 3)) {
            menu.moveDown(this.selectedItem);
          }
          return;
        case 21:
        case 27:
          if (this.selectedItem == 0)
          {
            // Item 0 acts on the text id of the highlighted entry. Ids 24 and 25 switch sound and
            // swap soundLabel, so the entry shows the other label the next time item 0 is built.
            // Id 26 clears every input flag and closes the menu.
            switch (menu.items[menu.slots[this.selectedItem].selection].textId)
            {
              case 24:
                this.game.soundLabel = 25;
                LoadingScreen.soundEnabled = false;
                GameCanvas2.instance.stopSound();
                break;
              case 25:
                this.game.soundLabel = 24;
                LoadingScreen.soundEnabled = true;
                GameCanvas2.instance.stopSound();
                GameCanvas2.instance.playSound((byte)1);
                break;
              case 26:
                this.game.actor.leftHeld = false;
                this.game.actor.rightHeld = false;
                this.game.actor.upPressed = false;
                this.game.actor.downPressed = false;
                this.game.actor.actionPressed = false;
                menuActive = false;
                LoadingScreen.ticker.reset();
                break;
              default:
                break;
            }
          }
          else if (this.selectedItem == 3)
          {
            // Item 3 reacts only to id 27, not 21. It closes the menu, releases the level and
            // switches the scene to state 2.
            if (id == 21) {
              return;
            }
            menuActive = false;
            releaseResources();
            GameScene.setState(2);
          }
          else if (this.selectedItem == 1)
          {
            // Item 1 reacts only to id 27. It closes the menu and restarts the level through
            // loadMode 1 from step 0, reusing the objects already built.
            if (id == 21) {
              return;
            }
            menuActive = false;
            LoadingScreen.loadStep = 0;
            this.game.active = true;
            LoadingScreen.loadMode = 1;
            setVisible(false);
          }
          // After the item's own action, a child item is shown if the menu has one. init is true
          // only when the child differs from the current item.
          if (menu.hasChild(this.selectedItem))
          {
            int action = menu.getChild(this.selectedItem);
            boolean reset = action != this.selectedItem;
            selectMenuItem(action, reset);
          }
          ResourceArchive.clear();
          return;
        // Id 29 goes to the item's back target when the menu reports one.
        case 29:
          if (menu.isBack(this.selectedItem)) {
            selectMenuItem(menu.getBackTarget(this.selectedItem), false);
          }
          ResourceArchive.clear();
          break;
        default:
          break;
      }
      return;
    }
    // While loading (game.active), this branch is skipped even in gameState 8.
    if ((LoadingScreen.gameState == 8) && (!this.game.active))
    {
      this.introScreen.onEvent(id);
      return;
    }
    switch (id)
    {
      case 1:
      case 18:
        if (this.game.stage != null)
        {
          // In the free-scroll state 1 the flag is always set so paint can move the view.
          // Otherwise it needs a living player, a gameState other than 6, and no running
          // animation.
          if (LoadingScreen.gameState == 1)
          {
            this.game.actor.upPressed = true;
            this.game.actor.downPressed = false;
          }
          else if ((LoadingScreen.gameState != 6) && (this.game.actor.player.health > 0) && (!LoadingScreen.animating))
          {
            this.game.actor.upPressed = true;
            this.game.actor.downPressed = false;
          }
        }
        // On the level-select list (state 7), up on entry 0 wraps to the highest unlocked level.
        // If that entry lies past the visible rows, slotOrder is shifted so it becomes the last
        // row shown: selection 7 with 6 rows gives start 2 and rows 2 to 7.
        if (LoadingScreen.gameState == 7)
        {
          if (menu.slots[this.selectedItem].selection == 0)
          {
            menu.slots[this.selectedItem].selection = LoadingScreen.unlockedLevel;
            int action = menu.slots[this.selectedItem].selection;
            if (action >= menu.slotCount)
            {
              int start = action - (menu.slotCount - 1);
              for (int i = 0; i < menu.slotCount; i++) {
                menu.slotOrder[i] = (start++);
              }
            }
            return;
          }
          menu.moveUp(this.selectedItem);
        }
        return;
      case 2:
      case 20:
        if (this.game.stage != null)
        {
          if (LoadingScreen.gameState == 1)
          {
            this.game.actor.leftHeld = true;
            return;
          }
          if ((LoadingScreen.gameState != 6) && (this.game.actor.player.health > 0) && (!LoadingScreen.animating))
          {
            this.game.actor.leftHeld = true;
            return;
          }
        }
        return;
      case 3:
        break;
      case 5:
      case 22:
        if (this.game.stage != null)
        {
          if (LoadingScreen.gameState == 1)
          {
            this.game.actor.rightHeld = true;
            return;
          }
          if ((LoadingScreen.gameState != 6) && (this.game.actor.player.health > 0) && (!LoadingScreen.animating))
          {
            this.game.actor.rightHeld = true;
            return;
          }
        }
        return;
      case 6:
      case 24:
        if (this.game.stage != null)
        {
          if (LoadingScreen.gameState == 1)
          {
            this.game.actor.upPressed = false;
            this.game.actor.downPressed = true;
          }
          else if ((LoadingScreen.gameState != 6) && (this.game.actor.player.health > 0) && (!LoadingScreen.animating))
          {
            this.game.actor.upPressed = false;
            this.game.actor.downPressed = true;
          }
        }
        // Down on the highest unlocked entry wraps back to entry 0 and resets the menu, so entries
        // above unlockedLevel are never reached this way.
        if (LoadingScreen.gameState == 7)
        {
          if (menu.slots[this.selectedItem].selection == LoadingScreen.unlockedLevel)
          {
            menu.slots[this.selectedItem].selection = 0;
            menu.reset();
            return;
          }
          menu.moveDown(this.selectedItem);
        }
        return;
      case 10:
        // The property is compared as a string, and a null value leaves the key ignored.
        if ((TemplateMIDlet.cheatEnabled != null) && (TemplateMIDlet.cheatEnabled.equals("true"))) {
          break;
        }
        return;
      case 16:
        // Switches shieldOn during normal play unless the player is in state 21 or 11. Turning it
        // off has no further condition; turning it on needs both energy and health above zero.
        if ((LoadingScreen.gameState == 0) && (this.game.actor.player.state != 21) && (this.game.actor.player.state != 11))
        {
          if (PlayerController.shieldOn)
          {
            PlayerController.shieldOn = false;
            return;
          }
          if ((this.game.actor.player.energy > 0) && (this.game.actor.player.health > 0))
          {
            PlayerController.shieldOn = true;
            return;
          }
        }
        return;
      case 17:
        // Ids 17 and 19 set the player's mode and facing while the player is in state 0 or 1, then
        // look up pose 4 for the current state, frame and facing and apply it.
        if ((LoadingScreen.gameState == 0) && (this.game.actor.player.health > 0) && (!LoadingScreen.animating) && ((this.game.actor.player.state == 1) || (this.game.actor.player.state == 0)))
        {
          PlayerController.jumpLocked = false;
          this.game.actor.player.mode = 1;
          this.game.actor.player.facingLeft = true;
          this.game.cursor = this.game.actor.stageData.getOffset(this.game.actor.player.state, this.game.actor.player.frame, 4, this.game.actor.player.facingLeft);
          this.game.setActorPose(4, this.game.cursor);
        }
        return;
      case 19:
        if ((!LoadingScreen.animating) && (LoadingScreen.gameState == 0) && (this.game.actor.player.health > 0) && ((this.game.actor.player.state == 1) || (this.game.actor.player.state == 0)))
        {
          PlayerController.jumpLocked = false;
          this.game.actor.player.mode = 0;
          this.game.actor.player.facingLeft = false;
          this.game.cursor = this.game.actor.stageData.getOffset(this.game.actor.player.state, this.game.actor.player.frame, 4, this.game.actor.player.facingLeft);
          this.game.setActorPose(4, this.game.cursor);
        }
        return;
      case 21:
        // Once loading has finished (paint has set both active and done), id 21 dismisses the load
        // screen and play starts on the next frame.
        if ((this.game.active) && (this.game.done))
        {
          this.game.active = false;
          this.game.done = false;
          ResourceArchive.clear();
          return;
        }
        // A player in state 0 first gets a chance to trigger a stage unit through checkCollision;
        // in any other state target stays false. With nothing hit and health above zero, player
        // states 13, 14, 15, 17 and 18 switch to pose 16. Every other state sets actionPressed,
        // unless an animation is running.
        if (LoadingScreen.gameState == 0)
        {
          boolean target = false;
          if (this.game.actor.player.state == 0) {
            target = this.game.stage.checkCollision();
          }
          if ((!target) && (this.game.actor.player.health > 0))
          {
            if ((this.game.actor.player.state != 14) && (this.game.actor.player.state != 15) && (this.game.actor.player.state != 13) && (this.game.actor.player.state != 18) && (this.game.actor.player.state != 17))
            {
              if (!LoadingScreen.animating)
              {
                if (this.game.boardState != null)
                {
                  this.game.actor.actionPressed = true;
                  return;
                }
                this.game.actor.actionPressed = true;
              }
              return;
            }
            this.game.cursor = this.game.actor.stageData.getOffset(this.game.actor.player.state, this.game.actor.player.frame, 16, this.game.actor.player.facingLeft);
            this.game.setActorPose(16, this.game.cursor);
          }
          return;
        }
        advanceState();
        return;
      case 25:
        return;
      case 27:
        // Id 27 opens the pause menu in play, stopping the sound first. In state 3, once the fade
        // has finished, it restarts the level through loadMode 1. In any other state it calls
        // advanceState.
        if (LoadingScreen.gameState == 0)
        {
          GameCanvas2.instance.stopSound();
          menuActive = true;
          selectMenuItem(0, true);
          ResourceArchive.clear();
          return;
        }
        if ((LoadingScreen.gameState == 3) && (LoadingScreen.fadeDone))
        {
          menuActive = false;
          LoadingScreen.loadStep = 0;
          this.game.active = true;
          LoadingScreen.loadMode = 1;
          setVisible(false);
          ResourceArchive.clear();
          return;
        }
        advanceState();
        return;
      case 29:
        // Entering the free-scroll view stores the scroll so handleRightSoftKey can put it back.
        if (LoadingScreen.gameState == 0)
        {
          LoadingScreen.gameState = 1;
          this.savedScrollX = LoadingScreen.scrollX;
          this.savedScrollY = LoadingScreen.scrollY;
          return;
        }
        handleRightSoftKey();
        return;
      default:
        return;
    }
    // Reached by key 3 and by key 10 when the cheat flag is set
    LoadingScreen.unlockedLevel = 5;
  }

  /**
   * Moves the current screen on. It pages stage text (state 6) or message text (state 9) one step,
   * leaves the state 2 and state 5 screens once their fade is done, or, in level select (state 7),
   * starts loading the chosen level. The resource archive is emptied at the end of every call.
   */
  private void advanceState()
  {
    if (LoadingScreen.gameState == 6)
    {
      // Text pages forward until nothing remains below; only the call after that closes the text
      // and updates the unit that opened it.
      if (Stage.screen.hasMoreBelow())
      {
        Stage.screen.scrollClamped(TextView.SCROLL_DOWN);
      }
      else
      {
        LoadingScreen.gameState = 0;
        // A unit in state 1 returns to 0. A unit in state 0 whose trigger equals the stage's
        // messageIndex becomes state 2, and the level reacts if it is the last unit.
        if (this.game.stage.units[Stage.hitUnit].state == 1)
        {
          this.game.stage.units[Stage.hitUnit].state = 0;
        }
        else if ((this.game.stage.units[Stage.hitUnit].state == 0) && (this.game.stage.messageIndex == this.game.stage.units[Stage.hitUnit].trigger))
        {
          this.game.stage.units[Stage.hitUnit].state = 2;
          if (Stage.hitUnit == this.game.stage.unitCount - 1)
          {
            // For the last unit: level 2 turns cell [0][1] into Assets.DOOR_OPENING and level 5
            // turns cell [0][8] into Assets.BRIDGE. Every other level sets exitOpen, places a 12
            // by 31 exitArea at cell [0][0] and gives that cell type 18; level 0 also shows text 8
            // in the message box and sets flag 7.
            if (LoadingScreen.level == 2)
            {
              this.game.stage.engine.options.cells[0][1].type = Assets.DOOR_OPENING;
              this.game.stage.engine.options.cells[0][1].frame = 0;
              this.game.stage.engine.options.cells[0][1].target = -1;
              this.game.stage.engine.options.cells[0][1].active = true;
              // markSpot takes tile coordinates, so the cell's pixel position is divided by the
              // tile size; with 16-pixel tiles, a cell at x 96 gives column 6.
              Assets.markSpot(this.game.stage.engine.options.cells[0][1].x / TileMap.tileWidth, this.game.stage.engine.options.cells[0][1].y / TileMap.tileHeight, 0);
            }
            else if (LoadingScreen.level == 5)
            {
              this.game.stage.engine.options.cells[0][8].type = Assets.BRIDGE;
              this.game.stage.engine.options.cells[0][8].target = -1;
              this.game.stage.engine.options.cells[0][8].frame = 0;
              this.game.stage.engine.options.cells[0][8].active = true;
              Assets.markSpot(this.game.stage.engine.options.cells[0][8].x / TileMap.tileWidth, this.game.stage.engine.options.cells[0][8].y / TileMap.tileHeight, 1);
            }
            else
            {
              if (LoadingScreen.level == 0)
              {
                Assets.currentStringIndex = 8;
                LoadingScreen.gameState = 9;
                setCommand((byte)6);
                LoadingScreen.setFont(messageBox.renderer, 1);
                sendMessage(LoadingScreen.levelTexts[Assets.currentStringIndex].getBytes());
              }
              LoadingScreen.exitOpen = true;
              this.game.stage.engine.exitArea.x = this.game.stage.engine.options.cells[0][0].x;
              this.game.stage.engine.exitArea.y = this.game.stage.engine.options.cells[0][0].y;
              this.game.stage.engine.exitArea.width = 12;
              this.game.stage.engine.exitArea.height = 31;
              if ((LoadingScreen.level == 0) && (!Assets.flags[7])) {
                Assets.flags[7] = true;
              }
              this.game.stage.engine.options.cells[0][0].target = -1;
              this.game.stage.engine.options.cells[0][0].type = 18;
            }
          }
          else
          {
            // For a unit that is not the last, the stage updates it and hitUnit moves on to the
            // next unit.
            this.game.stage.updateHit(Stage.hitUnit);
            Stage.hitUnit += 1;
          }
        }
      }
    }
    else if (LoadingScreen.gameState == 9)
    {
      if (messageBox.hasMoreBelow())
      {
        messageBox.scrollClamped(TextView.SCROLL_DOWN);
      }
      else
      {
        // When the message ends, play resumes unless a follow-up is due. A finished tutorial shows
        // text 7, and pendingCommand 2 on levels 2 and 5 shows text 6 or 11. Each follow-up calls
        // setCommand((byte)6), which replaces the command, so the same follow-up is not queued
        // again.
        LoadingScreen.gameState = 0;
        if (LoadingScreen.tutorialOn)
        {
          LoadingScreen.tutorialOn = false;
          if (LoadingScreen.tutorialDone)
          {
            LoadingScreen.gameState = 9;
            Assets.currentStringIndex = 7;
            setCommand((byte)6);
            LoadingScreen.setFont(messageBox.renderer, 1);
            sendMessage(LoadingScreen.levelTexts[Assets.currentStringIndex].getBytes());
          }
        }
        if ((pendingCommand == 2) && ((LoadingScreen.level == 2) || (LoadingScreen.level == 5)))
        {
          if (LoadingScreen.level == 2) {
            Assets.currentStringIndex = 6;
          } else if (LoadingScreen.level == 5) {
            Assets.currentStringIndex = 11;
          }
          LoadingScreen.gameState = 9;
          setCommand((byte)6);
          LoadingScreen.setFont(messageBox.renderer, 1);
          sendMessage(LoadingScreen.levelTexts[Assets.currentStringIndex].getBytes());
        }
        if (pendingCommand == 3)
        {
          // Command 3 runs startHeliosDeath and is then cleared, so it fires only once.
          startHeliosDeath();
          pendingCommand = 0;
        }
      }
    }
    else if ((LoadingScreen.gameState == 2) && (LoadingScreen.fadeDone))
    {
      // After the state 2 fade, play resumes and the player is put into pose 19.
      LoadingScreen.fadeDone = false;
      LoadingScreen.fadeCounter = 0;
      LoadingScreen.gameState = 0;
      this.game.cursor = this.game.actor.stageData.getOffset(this.game.actor.player.state, this.game.actor.player.frame, 19, this.game.actor.player.facingLeft);
      this.game.setActorPose(19, this.game.cursor);
    }
    else if ((LoadingScreen.gameState == 5) && (LoadingScreen.fadeDone))
    {
      // On any level other than 5, the end fade drops the level, switches to level select (state
      // 7) with item 4 built and plays sound 0. On level 5 it starts loadMode 2, which opens the
      // intro at load step 3.
      if (LoadingScreen.level != 5)
      {
        releaseResources();
        LoadingScreen.gameState = 7;
        selectMenuItem(4, false);
        GameCanvas2.instance.playSound((byte)0);
      }
      else
      {
        GameCanvas2.instance.stopSound();
        LoadingScreen.loadMode = 2;
        LoadingScreen.loadStep = 0;
        this.game.active = true;
        releaseResources();
        ResourceArchive.clear();
        LoadingScreen.gameState = 0;
      }
    }
    else if (LoadingScreen.gameState == 7)
    {
      // The highlighted entry index becomes the level number directly, and LevelData.loadModes
      // chooses how that level loads.
      LoadingScreen.level = menu.slots[this.selectedItem].selection;
      GameCanvas2.instance.stopSound();
      LoadingScreen.loadMode = LevelData.loadModes[LoadingScreen.level];
      LoadingScreen.loadStep = 0;
      this.game.active = true;
      if (LoadingScreen.level == 0) {
        // Starting level 0 tells the intro screen to draw its header.
        IntroScreen.showHeader = true;
      }
      ResourceArchive.clear();
      LoadingScreen.gameState = 0;
    }
    ResourceArchive.clear();
  }

  /**
   * Handles id 29 outside normal play. After the state 3 fade it leaves for scene state 2. In
   * state 1 it closes the free-scroll view and restores the saved scroll. In state 7 it releases
   * the level and leaves. In states 6 and 9, while more text remains below, it closes the text at
   * once and applies the same end-of-text updates as advanceState.
   */
  private void handleRightSoftKey()
  {
    if ((LoadingScreen.gameState == 3) && (LoadingScreen.fadeDone))
    {
      LoadingScreen.fadeDone = false;
      LoadingScreen.fadeCounter = 0;
      menuActive = false;
      releaseResources();
      GameScene.setState(2);
      return;
    }
    if (LoadingScreen.gameState == 1)
    {
      LoadingScreen.gameState = 0;
      LoadingScreen.scrollX = this.savedScrollX;
      LoadingScreen.scrollY = this.savedScrollY;
      return;
    }
    if (LoadingScreen.gameState == 7)
    {
      releaseResources();
      GameScene.setState(2);
      return;
    }
    if (LoadingScreen.gameState == 6)
    {
      if (Stage.screen.hasMoreBelow())
      {
        // This path also has last-unit cases for levels 7 and 9, which set cells [0][3] and [0][5]
        // to Assets.DOOR_OPENING.
        LoadingScreen.gameState = 0;
        if (this.game.stage.units[Stage.hitUnit].state == 1)
        {
          this.game.stage.units[Stage.hitUnit].state = 0;
          return;
        }
        if ((this.game.stage.units[Stage.hitUnit].state == 0) && (this.game.stage.messageIndex == this.game.stage.units[Stage.hitUnit].trigger))
        {
          this.game.stage.units[Stage.hitUnit].state = 2;
          if (Stage.hitUnit == this.game.stage.unitCount - 1)
          {
            if (LoadingScreen.level == 2)
            {
              this.game.stage.engine.options.cells[0][1].type = Assets.DOOR_OPENING;
              this.game.stage.engine.options.cells[0][1].frame = 0;
              this.game.stage.engine.options.cells[0][1].target = -1;
              this.game.stage.engine.options.cells[0][1].active = true;
              Assets.markSpot(this.game.stage.engine.options.cells[0][1].x / TileMap.tileWidth, this.game.stage.engine.options.cells[0][1].y / TileMap.tileHeight, 0);
              return;
            }
            if (LoadingScreen.level == 5)
            {
              this.game.stage.engine.options.cells[0][8].type = Assets.BRIDGE;
              this.game.stage.engine.options.cells[0][8].target = -1;
              this.game.stage.engine.options.cells[0][8].frame = 0;
              this.game.stage.engine.options.cells[0][8].active = true;
              Assets.markSpot(this.game.stage.engine.options.cells[0][8].x / TileMap.tileWidth, this.game.stage.engine.options.cells[0][8].y / TileMap.tileHeight, 1);
              return;
            }
            if (LoadingScreen.level == 7)
            {
              this.game.stage.engine.options.cells[0][3].type = Assets.DOOR_OPENING;
              this.game.stage.engine.options.cells[0][3].frame = 0;
              this.game.stage.engine.options.cells[0][3].target = -1;
              this.game.stage.engine.options.cells[0][3].active = true;
              Assets.markSpot(this.game.stage.engine.options.cells[0][3].x / TileMap.tileWidth, this.game.stage.engine.options.cells[0][3].y / TileMap.tileHeight, 0);
              return;
            }
            if (LoadingScreen.level == 9)
            {
              this.game.stage.engine.options.cells[0][5].type = Assets.DOOR_OPENING;
              this.game.stage.engine.options.cells[0][5].frame = 0;
              this.game.stage.engine.options.cells[0][5].target = -1;
              this.game.stage.engine.options.cells[0][5].active = true;
              Assets.markSpot(this.game.stage.engine.options.cells[0][5].x / TileMap.tileWidth, this.game.stage.engine.options.cells[0][5].y / TileMap.tileHeight, 0);
              return;
            }
            if (LoadingScreen.level == 0)
            {
              Assets.currentStringIndex = 8;
              LoadingScreen.gameState = 9;
              setCommand((byte)6);
              LoadingScreen.setFont(messageBox.renderer, 1);
              sendMessage(LoadingScreen.levelTexts[Assets.currentStringIndex].getBytes());
            }
            LoadingScreen.exitOpen = true;
            this.game.stage.engine.exitArea.x = this.game.stage.engine.options.cells[0][0].x;
            this.game.stage.engine.exitArea.y = this.game.stage.engine.options.cells[0][0].y;
            this.game.stage.engine.exitArea.width = 12;
            this.game.stage.engine.exitArea.height = 31;
            if ((LoadingScreen.level == 0) && (!Assets.flags[7])) {
              Assets.flags[7] = true;
            }
            this.game.stage.engine.options.cells[0][0].target = -1;
            this.game.stage.engine.options.cells[0][0].type = 18;
            return;
          }
          this.game.stage.updateHit(Stage.hitUnit);
          Stage.hitUnit += 1;
        }
      }
      return;
    }
    if ((LoadingScreen.gameState == 9) && (messageBox.hasMoreBelow()))
    {
      LoadingScreen.gameState = 0;
      if (LoadingScreen.tutorialOn)
      {
        LoadingScreen.tutorialOn = false;
        if (LoadingScreen.tutorialDone)
        {
          LoadingScreen.gameState = 9;
          Assets.currentStringIndex = 7;
          setCommand((byte)6);
          LoadingScreen.setFont(messageBox.renderer, 1);
          sendMessage(LoadingScreen.levelTexts[Assets.currentStringIndex].getBytes());
        }
      }
      if ((pendingCommand == 2) && ((LoadingScreen.level == 2) || (LoadingScreen.level == 5)))
      {
        if (LoadingScreen.level == 2) {
          Assets.currentStringIndex = 6;
        } else if (LoadingScreen.level == 5) {
          Assets.currentStringIndex = 11;
        }
        LoadingScreen.gameState = 9;
        setCommand((byte)6);
        LoadingScreen.setFont(messageBox.renderer, 1);
        sendMessage(LoadingScreen.levelTexts[Assets.currentStringIndex].getBytes());
      }
      if (pendingCommand == 3)
      {
        startHeliosDeath();
        pendingCommand = 0;
      }
    }
  }

  /**
   * Releases the menu when the screen goes inactive; becoming active does nothing here.
   */
  public final void setActive(boolean active)
  {
    if (!active) {
      menu.release();
    }
  }

  /**
   * Rebuilds the static menu for one item and sizes the popup. An index below 0 or at or above
   * itemCount leaves no item selected. previousItem changes only when the item changes, so showing
   * the same item again keeps its back target. With init true, the item's slot is restored before
   * rows are added.
   */
  private void selectMenuItem(int itemIndex, boolean init)
  {
    if ((itemIndex == -1) || (itemIndex < 0) || (itemIndex >= menu.itemCount))
    {
      this.selectedItem = -1;
      this.previousItem = -1;
      return;
    }
    if (itemIndex != this.selectedItem) {
      this.previousItem = this.selectedItem;
    }
    this.selectedItem = itemIndex;
    LoadingScreen.resetStyle(LoadingScreen.textPainter);
    LoadingScreen.resetMenuStyle(LoadingScreen.dialog);
    menu.slotCount = 6;
    Menu.setTextMode((byte)1, (byte)0, (byte)0);
    menu.fill(-1, -16777216);
    if (init) {
      menu.slots[itemIndex].restore();
    }
    menu.setRowCount(5);
    switch (itemIndex)
    {
      case 0:
      {
        // A five-entry pause list whose third text id comes from soundLabel, so it shows the
        // current sound choice. The selectable array sets index 0 to -1, and index 2 keeps Java's
        // default of 0.
        int[] slots = new int[] { 26, 27, this.game.soundLabel, 29, 30 };
        int[] selectable = new int[5];
        selectable[0] = -1;
        selectable[1] = 1;
        selectable[3] = 2;
        selectable[4] = 3;
        int slotCount = slots.length;
        menu.setRowCount(slotCount);
        menu.addItem(itemIndex, slots, selectable, -1, -1, slotCount, -1, -1, 0, -1);
        menu.setItems(itemIndex, slots, slotCount);
        menu.spacing = menu.currentItem().height;
        menu.highlightColor = -65536;
        menu.textColor = -1;
        this.popupWidth = 0;
        // Padding is two lines, and the popup height counts each row as one line plus 2 pixels,
        // plus half the padding. With a 12-pixel line, padding is 24 and the height is 14 * 5 + 12
        // = 82. The width ends as the full screen width.
        int padding = 2 * ScreenStack.getLineHeight(Menu.screenIndex);
        for (int i = 0; i < slotCount; i++) {
          if (this.popupWidth < menu.items[i].width) {
            this.popupWidth = menu.items[i].width;
          }
        }
        this.popupWidth += padding;
        this.popupWidth = LoadingScreen.screenWidth;
        this.popupHeight = ((ScreenStack.getLineHeight(Menu.screenIndex) + 2) * slotCount + (padding >> 1));
        break;
      }
      case 1:
      {
        ResourceArchive.clear();
        // Items 1 and 3 show full-screen text from labels 9 and 11, with the previous item (or 0)
        // as their back target.
        int prev02 = 0;
        if (this.previousItem != -1) {
          prev02 = this.previousItem;
        }
        byte[] text02 = LoadingScreen.labels[9].getBytes();
        Menu.setTextMode((byte)0, (byte)1, (byte)1);
        Menu.screenOffset = 0;
        Menu.screenIndex = 0;
        writeText(text02, false, 162);
        menu.spacing = 0;
        menu.setBounds(LoadingScreen.screenRect);
        menu.addItem(itemIndex, null, null, 27, -2, 0, -1, prev02, 2, 3);
        LoadingScreen.resetStyle(LoadingScreen.dialog.renderer);
        this.popupWidth = LoadingScreen.screenWidth;
        this.popupHeight = LoadingScreen.screenHeight;
        break;
      }
      case 2:
      {
        // Item 2 shows labels[22] in a clip area that starts below a header two bars tall and ends
        // above the soft keys, shortened by 2 pixels.
        ResourceArchive.clear();
        byte[] text23 = LoadingScreen.labels[22].getBytes();
        Menu.setTextMode((byte)0, (byte)1, (byte)1);
        writeText(text23, true, 136);
        Menu.screenIndex = 0;
        LoadingScreen.setFontAndColor(LoadingScreen.dialog.renderer, 1, -1);
        menu.highlightColor = -16777216;
        menu.textColor = -16777216;
        LoadingScreen.setFont(LoadingScreen.textPainter, Menu.screenIndex);
        Rect area = LoadingScreen.fitTextRect(5, (LoadingScreen.barHeight << 1) + 7, LoadingScreen.screenWidth - 10, LoadingScreen.screenHeight - (LoadingScreen.barHeight << 1) - LoadingScreen.softKeyHeight);
        area.height -= 2;
        LoadingScreen.setClip(LoadingScreen.dialog.renderer, area);
        menu.addItem(itemIndex, null, null, 16, -2, 0, -1, 0, -1, 1);
        this.popupWidth = LoadingScreen.screenWidth;
        this.popupHeight = LoadingScreen.screenHeight;
        break;
      }
      case 3:
      {
        ResourceArchive.clear();
        int prev04 = 0;
        if (this.previousItem != -1) {
          prev04 = this.previousItem;
        }
        byte[] text04 = LoadingScreen.labels[11].getBytes();
        Menu.setTextMode((byte)0, (byte)1, (byte)1);
        Menu.screenIndex = 0;
        Menu.screenOffset = 0;
        writeText(text04, false, 162);
        menu.spacing = 0;
        menu.setBounds(LoadingScreen.screenRect);
        menu.addItem(itemIndex, null, null, 30, -2, 0, -1, prev04, 2, 3);
        LoadingScreen.resetStyle(LoadingScreen.dialog.renderer);
        this.popupWidth = LoadingScreen.screenWidth;
        this.popupHeight = LoadingScreen.screenHeight;
        break;
      }
      case 4:
      {
        // A six-entry level-select list. releaseResources drops any level objects still loaded.
        // The entry after the current level is preselected; on level 5 the current entry stays
        // selected. addItem and setItems run again after the colours are set.
        int[] items04 = new int[] { 42, 43, 44, 45, 46, 47 };
        int count04 = items04.length;
        Menu.setTextMode((byte)0, (byte)1, (byte)1);
        menu.addItem(this.selectedItem, items04, null, -1, -1, count04, -1, 0, 0, 6);
        menu.setItems(this.selectedItem, items04, count04);
        releaseResources();
        if (LoadingScreen.level < 5) {
          menu.slots[this.selectedItem].selection = (LoadingScreen.level + 1);
        } else {
          menu.slots[this.selectedItem].selection = LoadingScreen.level;
        }
        menu.highlightColor = -65536;
        menu.textColor = -16777216;
        menu.addItem(this.selectedItem, items04, null, 31, -1, count04, -1, 0, 0, 6);
        menu.setItems(this.selectedItem, items04, count04);
        // When the preselected entry lies past slotCount rows, the visible window is shifted so
        // that entry is the last row.
        if (menu.slots[this.selectedItem].selection >= menu.slotCount)
        {
          int startIndex = menu.slots[this.selectedItem].selection - (menu.slotCount - 1);
          for (int i = 0; i < menu.slotCount; i++) {
            menu.slotOrder[i] = (startIndex++);
          }
        }
        break;
      }
      default:
        break;
    }
    ResourceArchive.clear();
  }

  /**
   * Copies the menu's font, colour and flags into the dialog renderer, then styles the dialog box:
   * the third argument becomes its textFlags. With clip true the box gets arrow layout 6, using
   * the menu's originX and flags as gap and offset; otherwise all arrow values are 0. Scroll bars
   * are turned off in both cases before the bytes are opened.
   */
  private static void writeText(byte[] text, boolean clip, int width)
  {
    LoadingScreen.dialog.renderer.exportStyle(LoadingScreen.textStyle);
    LoadingScreen.textStyle.fontId = Menu.fontId;
    LoadingScreen.textStyle.color = menu.textColor;
    LoadingScreen.textStyle.textFlags = menu.flags;
    LoadingScreen.dialog.renderer.setStyle(LoadingScreen.textStyle);
    LoadingScreen.dialog.copyStyleTo(LoadingScreen.dialogStyle);
    LoadingScreen.dialogStyle.textFlags = width;
    if (clip)
    {
      LoadingScreen.dialogStyle.arrowLayout = 6;
      LoadingScreen.dialogStyle.arrowGap = menu.originX;
      LoadingScreen.dialogStyle.arrowOffset = menu.flags;
    }
    else
    {
      LoadingScreen.dialogStyle.arrowGap = 0;
      LoadingScreen.dialogStyle.arrowOffset = 0;
      LoadingScreen.dialogStyle.arrowLayout = 0;
    }
    LoadingScreen.dialogStyle.hasHBar = false;
    LoadingScreen.dialogStyle.hasVBar = false;
    LoadingScreen.dialog.setStyle(LoadingScreen.dialogStyle);
    LoadingScreen.dialog.openBytes(text);
  }

  /**
   * Keeps the player inside a camera band. In mode 0 the view scrolls right when the player's left
   * edge passes leftBound; in mode 1 it scrolls left when the right edge falls below rightBound. A
   * gap under 20 pixels is closed at once; a larger one moves by scrollSpeed, which gains 10 when
   * the gap exceeds 30. With 16-pixel tiles leftBound is 48, so a player at screen x 60 scrolls
   * the view 12 pixels. Both axes are clamped to the map at the end.
   */
  private void updateCamera()
  {
    int scrollX = LoadingScreen.scrollX;
    int scrollY = LoadingScreen.scrollY;
    int playerX = this.game.actor.player.position.x - LoadingScreen.scrollX;
    int playerY = this.game.actor.player.position.y - LoadingScreen.scrollY;
    int playerW = this.game.actor.player.position.width;
    int playerH = this.game.actor.player.position.height;
    int delta = 0;
    // Within two tiles of the trailing screen edge, the view scrolls only while the player rides a
    // moving platform, following that platform's step.
    int margin = TileMap.tileWidth << 1;
    byte direction = this.game.actor.player.mode;
    // The cap of 30 is applied before this frame's +10, so a single frame can still move 40
    // pixels.
    if (scrollSpeed > 20) {
      scrollSpeed = (short)(scrollSpeed - 1);
    }
    if (scrollSpeed > 30) {
      scrollSpeed = 30;
    }
    if (direction == 0)
    {
      if ((playerX > leftBound) || (playerX < margin))
      {
        if (playerX < margin) {
          delta = Math.abs(playerX);
        } else if (playerX > leftBound) {
          delta = Math.abs(playerX - leftBound);
        }
        if (delta >= 20)
        {
          if (delta - 20 > 10) {
            scrollSpeed = (short)(scrollSpeed + 10);
          }
          delta = scrollSpeed;
        }
        if (playerX > leftBound) {
          setScrollX(scrollX + delta);
        } else if ((playerX < margin) && (this.game.boardState != null) && (this.game.boardState.onPlatform))
        {
          // Follow the platform the player stands on
          Mover platform = this.game.boardState.platforms[MovingPlatforms.activeIndex];
          int move = 0;
          if (platform.axis == 0) {
            move = platform.steps;
          } else if (platform.axis == 1) {
            move = -platform.steps;
          }
          setScrollX(LoadingScreen.scrollX + move);
        }
      }
    }
    else
    {
      playerX += playerW;
      if ((playerX < rightBound) || (playerX > LoadingScreen.screenWidth - playerW - margin))
      {
        if (playerX > LoadingScreen.screenWidth - margin) {
          delta = Math.abs(playerX - LoadingScreen.screenWidth);
        } else if (playerX < rightBound) {
          delta = Math.abs(playerX - rightBound);
        }
        if (delta >= 20)
        {
          if (delta - 20 > 10) {
            scrollSpeed = (short)(scrollSpeed + 10);
          }
          delta = scrollSpeed;
        }
        if (playerX < rightBound) {
          setScrollX(scrollX - delta);
        } else if ((playerX > LoadingScreen.screenWidth - margin) && (this.game.boardState != null) && (this.game.boardState.onPlatform))
        {
          Mover platform = this.game.boardState.platforms[MovingPlatforms.activeIndex];
          int move = 0;
          if (platform.axis == 0) {
            move = platform.steps;
          } else if (platform.axis == 1) {
            move = -platform.steps;
          }
          setScrollX(LoadingScreen.scrollX + move);
        }
      }
    }
    // Above scrollTop the gap is negative, so the view moves up by the full gap. It moves only
    // when scrollY is above 0, and not at all if the move would pass the top of the map.
    if (playerY < scrollTop)
    {
      delta = playerY - scrollTop;
      if (scrollY > 0)
      {
        if (delta >= 20)
        {
          if (delta - 20 > 10) {
            scrollSpeed = (short)(scrollSpeed + 10);
          }
          delta = scrollSpeed;
        }
        if (scrollY + delta >= 0) {
          LoadingScreen.scrollY = (scrollY + delta);
        }
      }
    }
    scrollY = LoadingScreen.scrollY;
    playerY = this.game.actor.player.position.y - LoadingScreen.scrollY;
    // In player state 7, scrollBottom drops by 20 per frame while it exceeds scrollFloor.
    // Otherwise it changes by +20 per frame while 20 or more away from cameraY, then snaps to it.
    if (this.game.actor.player.state == 7)
    {
      if (scrollBottom > LoadingScreen.scrollFloor) {
        scrollBottom = (short)(scrollBottom - 20);
      }
    }
    else if (Math.abs(scrollBottom - this.cameraY) >= 20) {
      scrollBottom = (short)(scrollBottom + 20);
    } else {
      scrollBottom = this.cameraY;
    }
    // Falling below the band scrolls down by the whole gap, limited so the view's bottom stays on
    // the map. Standing above the band in state 0 scrolls up by at most 10 pixels per frame.
    if (playerY + playerH > scrollBottom)
    {
      delta = playerY + playerH - scrollBottom;
      if (scrollY + LoadingScreen.screenHeight + delta >= TileMap.mapHeightPx) {
        delta = TileMap.mapHeightPx - scrollY - LoadingScreen.screenHeight;
      }
      LoadingScreen.scrollY = (scrollY + delta);
    }
    else if ((playerY + playerH < scrollBottom) && (this.game.actor.player.state == 0))
    {
      delta = scrollBottom - (playerY + playerH);
      if (delta >= 10) {
        delta = 10;
      }
      if (scrollY > 0) {
        LoadingScreen.scrollY = (scrollY - delta);
      }
    }
    if (LoadingScreen.scrollY < 0) {
      LoadingScreen.scrollY = 0;
    }
    if (LoadingScreen.scrollX < 0) {
      LoadingScreen.scrollX = 0;
    }
    if (LoadingScreen.scrollX > TileMap.mapWidthPx - LoadingScreen.screenWidth) {
      LoadingScreen.scrollX = TileMap.mapWidthPx - LoadingScreen.screenWidth;
    }
    if (LoadingScreen.scrollY > TileMap.mapHeightPx - LoadingScreen.screenHeight) {
      LoadingScreen.scrollY = TileMap.mapHeightPx - LoadingScreen.screenHeight;
    }
  }

  /**
   * Stores the target, then clamps it to the range 0 to mapWidthPx - screenWidth, setting
   * scrollSpeed to 20 whenever either clamp applies. The upper check compares the target's
   * absolute value.
   */
  private static void setScrollX(int target)
  {
    LoadingScreen.scrollX = target;
    if (Math.abs(target) > TileMap.mapWidthPx - LoadingScreen.screenWidth)
    {
      LoadingScreen.scrollX = (TileMap.mapWidthPx - LoadingScreen.screenWidth);
      scrollSpeed = 20;
    }
    if (LoadingScreen.scrollX < 0)
    {
      LoadingScreen.scrollX = 0;
      scrollSpeed = 20;
    }
  }

  /**
   * Sets the camera band from the tile size: three tiles in from each side, topRows tiles from the
   * top and six tiles up from the bottom. With 16-pixel tiles on a 128 by 160 screen that gives
   * 48, 80 and 64. cameraY keeps the starting bottom edge for updateCamera to return to.
   */
  private void initCamera()
  {
    leftBound = (short)(TileMap.tileWidth * 3);
    rightBound = (short)(LoadingScreen.screenWidth - TileMap.tileWidth * 3);
    scrollTop = (short)(TileMap.tileHeight * LoadingScreen.topRows);
    scrollBottom = (short)(LoadingScreen.screenHeight - TileMap.tileHeight * 6);
    this.cameraY = scrollBottom;
  }

  /**
   * Draws the HUD panels and image, two round icons, the health and mana bars as three stripes
   * each, an optional timer bar and the lives count.
   */
  private void drawHud(Graphics g)
  {
    LoadingScreen.setFontAndColor(LoadingScreen.textPainter, 1, -1);
    short hp = (short)this.game.actor.player.health;
    // A positive health too small to fill one pixel is raised and written back to the player. With
    // barWidth 64, health 1 gives 64 / 100 = 0, so health becomes 100 / 64 + 1 = 2, which fills 1
    // pixel.
    if ((hp > 0) && (hp * this.barWidth / 100 == 0))
    {
      hp = (short)(100 / this.barWidth + 1);
      this.game.actor.player.health = hp;
    }
    short barWidthScaled = (short)(hp * this.barWidth / 100);
    // Energy from 0 to 100 is scaled onto 54 pixels, so energy 50 gives 27.
    short manaWidthScaled = (short)(this.game.actor.player.energy * this.manaBarWidth / 100);
    LoadingScreen.painter.drawBox(g, 28, 0, 100, 14, -12425156, true);
    LoadingScreen.painter.drawBox(g, 28, 1, 100, 12, -14007514, true);
    Surface.drawImageRegion(g, LoadingScreen.hudImage, 0, 0, 0, 0, LoadingScreen.hudImage.width, LoadingScreen.hudImage.height, 0);
    g.setColor(-2836162);
    g.fillArc(this.barX - 7, 0, 7, 7, 0, 360);
    g.fillArc(this.manaBarX - 7, 6, 7, 7, 0, 360);
    g.setColor(-38577);
    g.fillArc(this.barX - 6, 1, 5, 5, 0, 360);
    g.setColor(-10560513);
    g.fillArc(this.manaBarX - 6, 7, 5, 5, 0, 360);
    LoadingScreen.painter.drawBox(g, this.barX, this.barY, this.barWidth + 1, this.barThickness + 1, -16777216, true);
    LoadingScreen.painter.drawBox(g, this.manaBarX, this.manaBarY, this.manaBarWidth + 1, this.barThickness + 1, -16777216, true);
    LoadingScreen.painter.drawBox(g, this.barX, this.barY, this.barWidth, this.barThickness, -13040893, true);
    LoadingScreen.painter.drawBox(g, this.manaBarX, this.manaBarY, this.manaBarWidth, this.barThickness, -16567483, true);
    LoadingScreen.painter.drawBox(g, 106, 2, 20, 10, -16777216, false);
    LoadingScreen.painter.drawBox(g, 107, 3, 18, 8, -16109546, false);
    // barThickness / barDivisor is 3 / 3 = 1, so the three one-pixel stripes sit at offsets 0, 1
    // and 2.
    LoadingScreen.painter.drawBox(g, this.barX, this.barY, barWidthScaled, this.barThickness / this.barDivisor, -3073020, true);
    LoadingScreen.painter.drawBox(g, this.barX, this.barY + this.barThickness / this.barDivisor, barWidthScaled, this.barThickness / this.barDivisor, -38577, true);
    LoadingScreen.painter.drawBox(g, this.barX, this.barY + (this.barThickness << 1) / this.barDivisor, barWidthScaled, this.barThickness / this.barDivisor, -3073020, true);
    LoadingScreen.painter.drawBox(g, this.manaBarX, this.manaBarY, manaWidthScaled, this.barThickness / this.barDivisor, -16726785, true);
    LoadingScreen.painter.drawBox(g, this.manaBarX, this.manaBarY + this.barThickness / this.barDivisor, manaWidthScaled, this.barThickness / this.barDivisor, -10560513, true);
    LoadingScreen.painter.drawBox(g, this.manaBarX, this.manaBarY + (this.barThickness << 1) / this.barDivisor, manaWidthScaled, this.barThickness / this.barDivisor, -16726785, true);
    // The timer shows while the first board entity is active and in group 1. Its health is scaled
    // against a per-level maximum: 10 out of 25 on level 2 fills 10 * 64 / 25 = 25 pixels.
    if ((this.game.board.entities[0].active) && (this.game.board.entities[0].group == 1))
    {
      int maxTime = 100;
      if (LoadingScreen.level == 2) {
        maxTime = 25;
      }
      if (LoadingScreen.level == 5) {
        maxTime = 50;
      }
      if (LoadingScreen.level == 7) {
        maxTime = 75;
      }
      short timerWidthScaled = (short)(this.game.board.entities[0].health * this.timerWidth / maxTime);
      LoadingScreen.painter.drawBox(g, this.timerX - 1, this.timerY, this.timerWidth + 1, this.barThickness, -6710887, false);
      LoadingScreen.painter.drawBox(g, this.timerX, this.timerY + 1, this.timerWidth, this.barThickness - 1, -13421773, true);
      LoadingScreen.painter.drawBox(g, this.timerX, this.timerY + 1, timerWidthScaled, this.barThickness - 1, -3073020, true);
    }
    // Shows livesLeft + 1, so a value of 0 reads "x 1".
    String livesText = "x " + (PlayerController.livesLeft + 1);
    LoadingScreen.textPainter.draw(g, this.iconX + 2, this.barY + 1, livesText.getBytes(), 8);
  }

  /**
   * Draws arrow 1 while the view can move toward smaller x, arrow 0 toward larger x, arrow 2
   * toward smaller y and arrow 3 toward larger y.
   */
  private static void drawScrollArrows(Graphics g)
  {
    if (LoadingScreen.scrollX > 0) {
      LoadingScreen.drawArrow(g, 1);
    }
    if (LoadingScreen.scrollX < TileMap.mapWidthPx - LoadingScreen.screenWidth) {
      LoadingScreen.drawArrow(g, 0);
    }
    if (LoadingScreen.scrollY > 0) {
      LoadingScreen.drawArrow(g, 2);
    }
    if (LoadingScreen.scrollY < TileMap.mapHeightPx - LoadingScreen.screenHeight) {
      LoadingScreen.drawArrow(g, 3);
    }
  }

  /**
   * Paints the gameState 5 screen: a header bar with labels[34], then a progress line followed by
   * labels[53], lifted by textOffset.
   */
  private void drawLevelComplete(Graphics g)
  {
    LoadingScreen.painter.fillArea(g, -16777216);
    LoadingScreen.painter.drawBox(g, 0, 0, LoadingScreen.screenWidth, (LoadingScreen.barHeight << 1) - 2, -10000599, true);
    LoadingScreen.painter.drawBox(g, 0, 0, LoadingScreen.screenWidth - 1, (LoadingScreen.barHeight << 1) - 2, -6908355, false);
    LoadingScreen.setFontAndColor(LoadingScreen.textPainter, 0, -1);
    LoadingScreen.textPainter.draw(g, 0, LoadingScreen.barHeight >> 1, LoadingScreen.labels[34].getBytes(), 32);
    LoadingScreen.setFontAndColor(LoadingScreen.textPainter, 1, -1);
    // Concatenation runs left to right, so level + 1 is added as a number before "/" and 6 are
    // appended; level 2 gives "3/6". Level 5 uses "All" instead.
    String progressText = LoadingScreen.level + 1 + "/" + 6 + "\n" + LoadingScreen.labels[53];
    if (LoadingScreen.level == 5) {
      progressText = "All \n" + LoadingScreen.labels[53];
    }
    // Reveal the label one character per frame
    if (this.textCharIndex < progressText.length())
    {
      progressText = progressText.substring(0, this.textCharIndex);
      this.textCharIndex = (byte)(this.textCharIndex + 1);
    }
    // Until the reveal finishes, only a prefix of the text is drawn, so it types out over several
    // frames.
    LoadingScreen.textPainter.draw(g, 0, LoadingScreen.screenHeight - LoadingScreen.barHeight - LoadingScreen.softKeyHeight - this.textOffset, progressText.getBytes(), 32);
    LoadingScreen.drawSoftKeys(5, -1, g);
  }

  /**
   * Fills the screen, draws labels[bottomKey] in font 0 near the top and the text in font 1 at x
   * 2, then draws soft keys from the last two arguments. paint passes its own topKey, bottomKey
   * and centerKey in that order.
   */
  private static void drawTitleBox(Graphics g, String text, int bottomKey, int centerKey, int topKey)
  {
    LoadingScreen.painter.drawBox(g, 0, 0, LoadingScreen.screenWidth, LoadingScreen.screenHeight, -16777216, true);
    LoadingScreen.setFontAndColor(LoadingScreen.textPainter, 0, -16777216);
    LoadingScreen.textPainter.draw(g, 0, 22 + (LoadingScreen.barHeight >> 1), LoadingScreen.labels[bottomKey].getBytes(), 32);
    LoadingScreen.setFontAndColor(LoadingScreen.textPainter, 1, -1);
    LoadingScreen.textPainter.draw(g, 2, 0, text.getBytes(), 34);
    LoadingScreen.drawSoftKeys(centerKey, topKey, g);
  }

  /**
   * Closes two bars toward the middle, from the top and from the bottom; each frame adds fadeStep
   * pixels to each bar, and fadeDone is set once fadeCounter passes 10. On a 160-pixel screen
   * fadeStep is 80 / 8 = 10, so at a count of 11 each bar is 110 pixels tall and the screen is
   * covered.
   */
  private void drawFadeIn(Graphics g)
  {
    if (!LoadingScreen.fadeDone)
    {
      if (LoadingScreen.gameState == 5)
      {
        // On each state 5 fade frame, the text reveal is also reset and board sprite set 1 is
        // dropped.
        this.textCharIndex = 0;
        if (this.game.board.sprites[1] != null) {
          this.game.board.sprites[1] = null;
        }
        this.textOffset = ((LoadingScreen.screenHeight - (LoadingScreen.barHeight >> 1) - LoadingScreen.softKeyHeight) / 2);
      }
      int fadeStep = (LoadingScreen.screenHeight >> 1) / 8;
      LoadingScreen.painter.drawBox(g, 0, 0, LoadingScreen.screenWidth, LoadingScreen.fadeCounter * fadeStep, -16777216, true);
      LoadingScreen.painter.drawBox(g, 0, LoadingScreen.screenHeight - LoadingScreen.fadeCounter * fadeStep, LoadingScreen.screenWidth, LoadingScreen.fadeCounter * fadeStep, -16777216, true);
      if (LoadingScreen.fadeCounter > 10) {
        LoadingScreen.fadeDone = true;
      }
      LoadingScreen.fadeCounter++;
    }
  }

  /**
   * A player in state 0 or 1 overlapping exitArea loses shield and invincibility and enters pose
   * 21. If this level is the furthest reached and unlockedLevel is below 5, the next level
   * unlocks: level 2 with unlockedLevel 2 gives 3. Progress is saved while the saved slot is
   * behind unlockedLevel.
   */
  private void checkExit()
  {
    if (((this.game.actor.player.state == 0) || (this.game.actor.player.state == 1)) && (LoadingScreen.overlaps(this.game.actor.player.position, this.game.exitArea)))
    {
      PlayerController.shieldOn = false;
      PlayerController.invincible = false;
      this.game.cursor = this.game.actor.stageData.getOffset(this.game.actor.player.state, this.game.actor.player.frame, 21, this.game.actor.player.facingLeft);
      this.game.setActorPose(21, this.game.cursor);
      if ((LoadingScreen.unlockedLevel < 5) && (LoadingScreen.level >= LoadingScreen.unlockedLevel)) {
        LoadingScreen.unlockedLevel = (byte)(LoadingScreen.level + 1);
      }
      if (GameCanvas2.instance.savedSlot < LoadingScreen.unlockedLevel) {
        GameCanvas2.saveProgress();
      }
    }
  }

  /**
   * Looks up the offset for animation 2 in the first board entity's own sprite set, using its
   * current anim, frame and facing, then applies it as that entity's pose.
   */
  private void startHeliosDeath()
  {
    byte anim = this.game.board.entities[0].anim;
    byte group = this.game.board.entities[0].group;
    byte frame = this.game.board.entities[0].frame;
    boolean facingLeft = this.game.board.entities[0].facingLeft;
    SpriteSet sprites = this.game.board.sprites[group];
    this.game.cursor = sprites.getOffset(anim, frame, 2, facingLeft);
    this.game.setBoardPose(2, this.game.cursor, 1, 0);
  }

  /**
   * Each frame while loading, draws progress and runs one load step, then raises loadStep until
   * game.progress reaches 100, at which point it sets done and returns. Otherwise it updates play
   * or the free-scroll view and paints the scene, overlays, message box and menu; in state 7 it
   * paints only the level-select menu.
   */
  public final void paint(Graphics g)
  {
    LoadingScreen.ticker.tick();
    if (this.game.active)
    {
      this.game.drawProgress(g);
      // loadMode 0 builds a level from nothing. Mode 1 restarts it with the objects built earlier,
      // so a mode 0 load must have finished first. Mode 2 switches to the intro.
      if (LoadingScreen.loadMode == 0)
      {
        loadLevelStep();
      }
      else if (LoadingScreen.loadMode == 1)
      {
        // Restart steps. Step 1 resets camera, flags, tiles, entities and options; steps 2 and 3
        // reset the actor and the layer. Per level, step 7 reloads the tile map and scroll, step 9
        // the options map, step 10 the actors, and step 11 restarts the stage. Step 14 rearms the
        // fade and rebuilds the message box.
        if (LoadingScreen.loadStep == 1)
        {
          initCamera();
          resetGameFlags();
          TileMap.clearTiles();
          this.game.board.clearEntities();
          this.game.options.reset();
        }
        if (LoadingScreen.loadStep == 2) {
          this.game.actor.reset();
        }
        if (LoadingScreen.loadStep == 3) {
          this.game.layer.reset();
        }
        switch (LoadingScreen.level)
        {
          case 0:
            if (LoadingScreen.loadStep == 7)
            {
              this.effects.loadMap(14337);
              LoadingScreen.updateScroll((short)2, (short)44);
            }
            if (LoadingScreen.loadStep == 9) {
              this.game.options.loadMap(14340);
            }
            if (LoadingScreen.loadStep == 10) {
              this.game.board.load(ResourceIds.level1Actors);
            }
            if (LoadingScreen.loadStep == 11) {
              this.game.stage.restart();
            }
            break;
          case 1:
            if (LoadingScreen.loadStep == 7)
            {
              this.effects.loadMap(15361);
              LoadingScreen.updateScroll((short)2, (short)34);
            }
            if (LoadingScreen.loadStep == 9) {
              this.game.options.loadMap(15363);
            }
            if (LoadingScreen.loadStep == 10) {
              this.game.board.load(ResourceIds.level2Actors);
            }
            if (LoadingScreen.loadStep == 11) {
              this.game.stage.restart();
            }
            break;
          case 2:
            if (LoadingScreen.loadStep == 7)
            {
              this.effects.loadMap(16385);
              LoadingScreen.updateScroll((short)15, (short)31);
            }
            if (LoadingScreen.loadStep == 9) {
              this.game.options.loadMap(16386);
            }
            if (LoadingScreen.loadStep == 10) {
              this.game.board.load(ResourceIds.level3Actors);
            }
            if (LoadingScreen.loadStep == 11) {
              this.game.stage.restart();
            }
            break;
          case 3:
            // Level 3 refreshes its platforms at step 4 and level 5 at step 5; the other levels
            // skip this.
            if (LoadingScreen.loadStep == 4) {
              this.game.boardState.updatePlatforms();
            }
            if (LoadingScreen.loadStep == 7)
            {
              this.effects.loadMap(10241);
              LoadingScreen.updateScroll((short)2, (short)28);
            }
            if (LoadingScreen.loadStep == 9) {
              this.game.options.loadMap(6146);
            }
            if (LoadingScreen.loadStep == 10) {
              this.game.board.load(ResourceIds.level4Actors);
            }
            if (LoadingScreen.loadStep == 11) {
              this.game.stage.restart();
            }
            break;
          case 4:
            if (LoadingScreen.loadStep == 7)
            {
              this.effects.loadMap(8193);
              LoadingScreen.updateScroll((short)3, (short)61);
            }
            if (LoadingScreen.loadStep == 9) {
              this.game.options.loadMap(14341);
            }
            if (LoadingScreen.loadStep == 10) {
              this.game.board.load(ResourceIds.level5Actors);
            }
            if (LoadingScreen.loadStep == 11) {
              this.game.stage.restart();
            }
            break;
          case 5:
            if (LoadingScreen.loadStep == 5) {
              this.game.boardState.updatePlatforms();
            }
            if (LoadingScreen.loadStep == 7)
            {
              this.effects.loadMap(15362);
              LoadingScreen.updateScroll((short)1, (short)57);
            }
            if (LoadingScreen.loadStep == 9) {
              this.game.options.loadMap(12297);
            }
            if (LoadingScreen.loadStep == 10) {
              this.game.board.load(ResourceIds.level6Actors);
            }
            if (LoadingScreen.loadStep == 11) {
              this.game.stage.restart();
            }
            break;
          default:
            break;
        }
        if (LoadingScreen.loadStep == 14)
        {
          LoadingScreen.fadeDone = false;
          LoadingScreen.fadeCounter = 0;
          initMessageBox();
          ResourceArchive.clear();
        }
        LoadingScreen.gameState = 0;
      }
      else if (LoadingScreen.loadMode == 2)
      {
        // Intro mode drops the level at step 3, starts the intro and switches to gameState 8.
        if (LoadingScreen.loadStep == 3)
        {
          releaseResources();
          this.introScreen = new IntroScreen(this.game);
          this.introScreen.start();
          LoadingScreen.gameState = 8;
          ResourceArchive.clear();
        }
      }
      // loadStep stops rising once progress reaches 100, and done then waits for id 21 in onEvent
      // to clear active.
      if (this.game.progress < 100)
      {
        LoadingScreen.loadStep += 1;
        return;
      }
      this.game.done = true;
      return;
    }
    // Free camera scrolling while the map view is open
    if (LoadingScreen.gameState == 1)
    {
      // At most one direction moves per frame, checked in the order right, left, down, up, by one
      // tile width each and clamped to the map.
      if (this.game.actor.rightHeld)
      {
        LoadingScreen.scrollX += TileMap.tileWidth;
        if (LoadingScreen.scrollX > TileMap.mapWidthPx - LoadingScreen.screenWidth) {
          LoadingScreen.scrollX = (TileMap.mapWidthPx - LoadingScreen.screenWidth);
        }
      }
      else if (this.game.actor.leftHeld)
      {
        LoadingScreen.scrollX -= TileMap.tileWidth;
        if (LoadingScreen.scrollX < 0) {
          LoadingScreen.scrollX = 0;
        }
      }
      else if (this.game.actor.downPressed)
      {
        LoadingScreen.scrollY += TileMap.tileWidth;
        if (LoadingScreen.scrollY > TileMap.mapHeightPx - LoadingScreen.screenHeight) {
          LoadingScreen.scrollY = (TileMap.mapHeightPx - LoadingScreen.screenHeight);
        }
      }
      else if ((this.game.actor.upPressed) && ((LoadingScreen.scrollY -= TileMap.tileWidth) < 0)) {
        LoadingScreen.scrollY = 0;
      }
    }
    // In play the order is: input, board, actor, then options.track with the player's position
    // (skipped while Blocks.destroying or at player state 8 frame 8), then the camera, so the
    // camera follows this frame's position.
    if ((!menuActive) && (LoadingScreen.gameState == 0))
    {
      this.game.actor.handleInput();
      this.game.board.update();
      this.game.actor.update();
      if ((!Blocks.destroying) && ((this.game.actor.player.state != 8) || (this.game.actor.player.frame != 8))) {
        this.game.options.track(this.game.actor.player.position);
      }
      updateCamera();
      if (LoadingScreen.animating) {
        LoadingScreen.updateFrame();
      }
      if (LoadingScreen.level == 0)
      {
        this.game.options.animate();
        this.game.options.update();
      }
    }
    LoadingScreen.painter.fillArea(g, this.drawMode);
    if (LoadingScreen.gameState != 7)
    {
      if (LoadingScreen.gameState == 8)
      {
        IntroScreen intro = this.introScreen;
        LoadingScreen.painter.fillArea(g, -16777216);
        if (IntroScreen.showHeader)
        {
          LoadingScreen.setFont(LoadingScreen.textPainter, 0);
          LoadingScreen.painter.drawBox(g, 0, 0, LoadingScreen.screenWidth, (LoadingScreen.barHeight << 1) - 2, -10000599, true);
          LoadingScreen.painter.drawBox(g, 0, 0, LoadingScreen.screenWidth - 1, (LoadingScreen.barHeight << 1) - 2, -6908355, false);
          LoadingScreen.textPainter.draw(g, 0, LoadingScreen.barHeight >> 1, intro.titles[0].getBytes(), 32);
          LoadingScreen.setFont(LoadingScreen.textPainter, 1);
        }
        IntroScreen.textView.paint(g);
        LoadingScreen.drawSoftKeys(5, -1, g);
        if (IntroScreen.textView.hasMoreBelow()) {
          LoadingScreen.drawSoftKeys(-1, 4, g);
        }
      }
      else
      {
        // Layers are painted back to front: tile map, options, block layer, platforms, glow,
        // board, stage units, player and overlay, with the HUD last. checkExit runs here, once per
        // frame, while the exit is open.
        this.effects.draw(g);
        this.game.options.draw(g);
        if (this.game.layer != null) {
          this.game.layer.paint(g);
        }
        if (this.game.boardState != null) {
          this.game.boardState.draw(g);
        }
        if (LoadingScreen.animating) {
          LoadingScreen.drawGlow(g, this.game.bounds);
        }
        this.game.board.paint(g);
        this.game.stage.drawUnits(g);
        this.game.actor.paint(g);
        this.game.stage.drawOverlay(g);
        drawHud(g);
        if (LoadingScreen.exitOpen) {
          checkExit();
        }
        if (LoadingScreen.gameState == 1)
        {
          drawScrollArrows(g);
          if (!menuActive) {
            LoadingScreen.drawSoftKeys(-1, 1, g);
          }
        }
        else if ((!menuActive) && (LoadingScreen.gameState == 0))
        {
          // During normal play, a glyph is drawn at the top left and backgroundImage one pixel in
          // from the bottom-right corner.
          byte[] output = { LoadingScreen.dialogStyle.upArrowChar };
          LoadingScreen.setFont(LoadingScreen.textPainter, 1);
          LoadingScreen.textPainter.draw(g, 1, 1, output, 12);
          Surface.drawImageRegion(g, backgroundImage, LoadingScreen.screenWidth - backgroundImage.width - 1, LoadingScreen.screenHeight - backgroundImage.height - 1, 0, 0, backgroundImage.width, backgroundImage.height, 0);
        }
        // States 2, 3 and 5 draw the closing bars. Once they are closed, a title box shows the
        // state's prompt and keys, and state 5 adds its progress text on top.
        if ((LoadingScreen.gameState == 2) || (LoadingScreen.gameState == 3) || (LoadingScreen.gameState == 5))
        {
          drawFadeIn(g);
          if (LoadingScreen.fadeDone)
          {
            String prompt = "";
            int bottomKey = -1;
            int centerKey = -1;
            int topKey = -1;
            if (LoadingScreen.gameState == 2)
            {
              prompt = LoadingScreen.labels[37] + " " + (PlayerController.livesLeft + 1);
              topKey = 32;
              bottomKey = 5;
              centerKey = -1;
            }
            if (LoadingScreen.gameState == 3)
            {
              prompt = LoadingScreen.labels[35] + ".\n" + LoadingScreen.labels[10];
              topKey = 33;
              bottomKey = 2;
              centerKey = 3;
            }
            if (LoadingScreen.gameState == 5)
            {
              prompt = "";
              topKey = 34;
              bottomKey = 5;
              centerKey = -1;
            }
            drawTitleBox(g, prompt, topKey, bottomKey, centerKey);
            if (LoadingScreen.gameState == 5) {
              drawLevelComplete(g);
            }
          }
        }
      }
      if (LoadingScreen.gameState == 9)
      {
        // The backdrop reaches barHeight >> 1 pixels above the box and 1 pixel below it; the
        // outline is drawn one pixel further out.
        LoadingScreen.painter.drawBox(g, 0, layoutBounds.y - (barHeight >> 1) - 1, LoadingScreen.screenWidth, layoutBounds.height + (barHeight >> 1) + 2, -16777216, true);
        LoadingScreen.painter.drawBox(g, 0, layoutBounds.y - (barHeight >> 1) - 2, LoadingScreen.screenWidth - 1, layoutBounds.height + (barHeight >> 1) + 3, -8618442, false);
        messageBox.paint(g);
        if (!menuActive)
        {
          LoadingScreen.drawSoftKeys(5, -1, g);
          if (messageBox.hasMoreBelow()) {
            LoadingScreen.drawSoftKeys(-1, 4, g);
          }
        }
      }
      if (menuActive)
      {
        // The popup is centred: minus binds tighter than >>, so x is (screenWidth - popupWidth) >>
        // 1. A 1-pixel border is painted first, then the body, then the menu.
        LoadingScreen.painter.drawBox(g, (LoadingScreen.screenWidth - this.popupWidth >> 1) - 1, (LoadingScreen.screenHeight - this.popupHeight >> 1) - 1, this.popupWidth + 2, this.popupHeight + 2, -1, true);
        LoadingScreen.painter.drawBox(g, LoadingScreen.screenWidth - this.popupWidth >> 1, LoadingScreen.screenHeight - this.popupHeight >> 1, this.popupWidth, this.popupHeight, -16777216, true);
        menu.draw(g, this.selectedItem, -1);
        return;
      }
    }
    else
    {
      // In level select (state 7) the whole scene is replaced by the menu on a filled screen.
      LoadingScreen.painter.fillArea(g, -16777216);
      menu.draw(g, this.selectedItem, this.selectedItem);
    }
  }
}
