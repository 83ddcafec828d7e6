/*
 * Runs a MIDP tile-puzzle game on a 132 x 176 screen. One thread loops in run(): it polls input,
 * advances whichever integer state the game is in, and asks for a synchronous repaint, while
 * paint() draws the screen that matches that state. Nearly all data is static and shared: a map of
 * 24-pixel tiles, a fixed pool of 50 entities with per-kind index lists, the player and a second
 * shadow figure, and a stack of four-field commands that scripts camera scrolls, waits, shakes and
 * entity actions. During play, updateGame spends each tick on the first pending item of tile
 * blinking, camera scroll, focused entity or wait, and otherwise on the command stack or normal
 * entity updates. Sound, progress, best times and the mirror flag are kept in one record read and
 * written through Input.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas implements Runnable {

  private static String buildVersion = "Build 0.8";
  
  public static String statusText = "";
  private static boolean soundOn = true;
  /**
   * After the intro fade, fadeTimer is decremented once per 40 ms pass, so the title holds for
   * about 15 passes before loadAssets runs. fadeStep climbs to 28 before that starts. While
   * fadeDone is false, paint draws the checkered intro backdrop.
   */
  private int fadeTimer = 15;
  private static int fadeStep = 0;
  private boolean fadeDone;
  
  /**
   * All four colour constants are set in the static block from a single pickBackgroundColor call,
   * so they are equal for the whole run. textColor is fixed.
   */
  public static final int bgColor;
  
  public static final int accentColor;
  
  private static final int shadowColor;
  
  private static final int highlightColor;
  
  private static final int textColor;

  /**
   * Pairs of tile numbers, read as (from, to) when a level is mirrored. Every pair is listed both
   * ways, for example 5 to 8 and 8 to 5, so a tile trades places with its partner. The remap loop
   * stops at the first match.
   */
  private static final byte[] tileRemapTable = new byte[]{5, 8, 8, 5, 6, 7, 7, 6, 21, 22, 22, 21, 23, 33, 33, 23, 24, 25, 25, 24, 29, 30, 30, 29, 34, 35, 35, 34, 37, 38, 38, 37, 51, 53, 53, 51, 54, 55, 55, 54, 56, 57, 57, 56};
  
  private static String localeCode;
  private static String[] menuStrings;
  private static String[] nameStrings;
  private static GameMidlet midlet;
  private static Display display;
  /**
   * When true, initLevel flips every level left to right. resetProgress(true) toggles it, and the
   * flag is stored in the save record.
   */
  public static boolean mirrored = false;

  public static boolean debugMode = false;


  /*Menu screen*/  
  private static RichTextView menuPanel;
  private static Menu menu;
  private static Font font;
  /**
   * menuSlide is the current top edge of the sliding panel and menuRestY is where it stops. State
   * 12 moves menuSlide toward menuRestY until the two are equal.
   */
  private static int menuSlide;
  private static int menuRestY;
  /**
   * Selects the menu contents and the back-key behaviour. Type 0 draws sparkles and the title,
   * type 1 is drawn over the world, and type 5 picks the language.
   */
  private static int menuType;
  /**
   * The message type last passed to showMessage. Type 3 changes the right soft label and type 4
   * also draws the minimap.
   */
  private static int screenId;
  
  /*Header & footer*/
  private static String leftSoftLabel;
  private static String rightSoftLabel;
  
  /*Timers*/
  private static long timerDeadline = 0;
  /**
   * Time of the last play tick. State 6 uses it to pace ticks at about 30 ms.
   */
  private static long lastFrameTime;
  /**
   * HUD panel animation. hudDelay holds the panel still, and hudStep is added to hudOffset, the
   * number of pixels of the panel shown above the bottom edge.
   */
  private static int hudDelay;
  private static int hudStep;
  private static int hudOffset;
  /**
   * Ticks left before levelTime is incremented again.
   */
  private static int clockTimer;
  
  /**
   * Values used in this class: 0 and 15 are image screens, 11 is fade and asset load, 2 a menu, 12
   * a panel sliding up, 66 a message panel, 77 a wipe, 88 sliding text, 3 the level title, 4 level
   * load, 99 an idle wait, 5 level entry, 6 play, 7 and 8 restart, 9 results, 10 return to the hub
   * and 13 a world reset.
   */
  private static int state;
  private static int prevState;
  /**
   * The state that a wipe, a slide, sliding text or the timer switches to once it finishes.
   */
  private static int nextState;
  
  /**
   * Set to 3 by showNotify. After three loop passes the keys are reset, and during play the
   * in-game menu opens.
   */
  public static int idleCounter;
  
  private static boolean needsRepaint;
  
  private static int frameCounter;
  public static boolean playerMoved;
  public static boolean reverseControls;
  public static boolean fastMode;
  
  /*Level data*/
  private static int lastLevel;
  /**
   * Index of the running level. The level equal to menuLevel (0) is the hub, where doors are
   * compared against totalStars.
   */
  private static int levelIndex;
  /**
   * The raw arrays are kept after loading so that initLevel can rebuild the level on restart
   * without reading the resource again.
   */
  private static byte[] rawLevelData;
  private static byte[] rawPlacements;
  private static byte[] rawScripts;
  private static int mapWidth;
  private static int mapHeight;
  
  /**
   * Row-major tile numbers: cell (col, row) is at col + row * mapWidth.
   */
  private static byte[] mapTiles;
  /**
   * snapshotMap stores the pre-change map here and sets blinkTimer to 6. updateGame then swaps the
   * two arrays once per tick, and six swaps, an even number, leave the changed map showing at the
   * end.
   */
  private static byte[] mapTilesBackup;
  private static int blinkTimer;
  
  /*Score current and counters*/
  private static int levelTime;
  /**
   * The best time that a new record replaced, shown on the results screen.
   */
  private static int previousBest;
  /**
   * Targets the player must collect in this level, taken from the player placement's param. In the
   * hub it is 140 and starsCollected starts at totalStars.
   */
  private static int targetCount;
  private static int starsCollected;
  
  /*Gameplay hints*/
  private static String tutorialText;
  
  /*Record keepers*/
  private static int slotCount = 22;
  /**
   * slotCount sizes the per-level records. Level levelCount has no tutorial text and runs
   * victoryData when entered.
   */
  private static int levelCount = 21;
  private static int menuLevel = 0;
  private static int totalStars;
  /**
   * A best time of 0 means no time has been recorded for that slot.
   */
  private static int[] bestTimes = new int[slotCount];
  private static boolean[] levelSolved = new boolean[slotCount];
  
  /*Application flags*/
  private static boolean noSave;
  /**
   * hasSave means a record was read. noSave becomes true when the first save fails, and from then
   * on saveGame writes nothing.
   */
  private static boolean hasSave;
  /**
   * True once initLevel has built a level, so the title menu offers to continue.
   */
  private static boolean levelReady;
  
  /*Script impl*/
  private static int[] cmdArg0 = new int[30];
  /**
   * cmdArg0, cmdOp, cmdArg1 and cmdArg2 are parallel arrays forming a stack of at most 30
   * commands. Each command is one index across all four arrays.
   */
  private static int[] cmdOp = new int[30];
  private static int[] cmdArg1 = new int[30];
  private static int[] cmdArg2 = new int[30];
  /**
   * Index of the top command, which runs next; -1 means the stack is empty.
   */
  private static int cmdTop;
  /**
   * Ticks to wait before the next command pops. Some commands set it, for example the hero step
   * sets 6.
   */
  private static int cmdDelay;
  /**
   * When true, the fire key compacts the stack and the queue indicator is drawn. It is set back to
   * true once the stack empties.
   */
  private static boolean queueSkippable = true;
  
  /*Region scroller*/
  private static int viewX;
  /**
   * viewX and viewY are the pixel position of the screen's top-left corner on the map. setView
   * clamps them to the min and max bounds.
   */
  private static int viewY;
  private static int viewMinX;
  private static int viewMinY;
  /**
   * Maximum view position: map pixel size minus the screen size, for example 10 columns * 24 - 132
   * = 108.
   */
  private static int viewMaxX;
  private static int viewMaxY;
  
  /*Camera scroll target*/
  private static int scrollTargetX;
  /**
   * scrollTargetX equal to -1 means no scroll is running. Otherwise scrollView moves the view
   * toward both targets by scrollSpeed per tick.
   */
  private static int scrollTargetY;
  private static int scrollSpeed;
  
  /**
   * When true, each normal tick recentres the view on the player. Command 112 toggles it.
   */
  private static boolean cameraFollows;
  
  /*Screen Shake*/
  private static int shakeTime;
  /**
   * Remaining shake ticks and their amplitude. Each tick shakeOffset becomes (wave value - 5) *
   * amplitude, a horizontal offset from -4 to +4 times the amplitude.
   */
  private static int shakeAmp;
  private static int shakeOffset;
  
  /*Sequential actions*/
  public static Entity focusEntity;
  /**
   * Flipped by command 105. While true, movers, props, switches, triggers, the shadow, the HUD and
   * the level clock are not updated, but the player still is.
   */
  private static boolean paused = false;
  /**
   * While positive, updateGame only counts it down, which holds back the next command.
   */
  public static int waitTicks;
  
  /*Selected plate*/
  private static Entity selectedEntity;
  /**
   * Pixel position and map index of the selected cell, filled in by selectEntity.
   */
  private static int selectedX;
  private static int selectedY;
  private static int selectedTile;
  
  private static GameCanvas gameInstance;
  
  /**
   * Command scripts read from the resource file. ambientData runs on the first level entry after a
   * reset and victoryData on entering level levelCount.
   */
  private static byte[] ambientData, victoryData;
  /**
   * Set in completeLevel and read by state 9 to decide whether to add the new-record lines.
   */
  private static boolean newBest = true;
  
  /*Pagable text*/
  private static int maxTextLines = 6;
  /**
   * Up to six lines of sliding text, each with a per-character horizontal offset array. State 88
   * moves every offset toward zero.
   */
  private static char[][] textLines = new char[maxTextLines][];
  private static int[][] textWaves = new int[maxTextLines][];
  private static int textLineCount = 0;
  
  /*Held items*/
  private static int[] heldItems = new int[5];
  /**
   * Number of items held, used as the stack size of heldItems, which has room for five.
   */
  private static int heldCount = 0;
  
  /**
   * Tile numbers for which no 24 x 24 image is created or cut from the sheet.
   */
  private static final byte[] skipTiles = new byte[]{61};
  
  /*Screen layout*/
  private static Image titleTop;
  private static Image titleBottom;
  private static Image titleMiddle;
  private static Image checkerLight;
  private static Image checkerDark;
  private static Image[] tileImages;
  
  private static Image selectionHighlight;
  
  /*Decorations*/
  private static Image floorImageB;
  private static Image floorImageA;
  public static Image objectSheet;
  private static Image minimapTiles;
  private static Image markerImage;
  
  /*Draw buffers*/
  private static Image hudPanel;
  private static Graphics hudGraphics;
  private static Image queueIndicator;
  
  /*Resources*/
  private static DataInputStream resourceStream;
  private static Image copyrightImage, legalImage;
  
  /**
   * Progress bar value from 0 to 64. 0 hides the bar, and 64 fills its 112 px inner width, since
   * 64 * 112 >> 6 = 112.
   */
  private static int loadProgress = 0;
  
  /**
   * A fixed 20-step pattern of values from 1 to 9. The shake subtracts 5, giving offsets from -4
   * to 4.
   */
  private static final int[] waveTable = new int[]{6, 1, 2, 7, 5, 4, 8, 5, 9, 7, 8, 3, 4, 1, 2, 1, 9, 4, 9, 3};
  /**
   * Starts at -1 so the first nextWaveValue call returns waveTable[0].
   */
  private static int waveIndex = -1;
  
  private static Random rng;
  
  /*Minimap*/
  private static boolean minimapDirty = false;
  /**
   * The minimap window in cells and its top-left pixel, set by drawMinimap and read by
   * drawMinimapEntity.
   */
  private static int minimapLeft, minimapTop, minimapCols, minimapRows, minimapStartX, minimapStartY;
  
  /**
   * Seven title sparkles stored as groups of five shorts: x, y, x speed, y speed and sprite row.
   */
  private static short[] sparkles;
  
  /*Entity objects*/
  private static Entity[] entities = new Entity[50];
  /**
   * Live entities fill entities[0..entityCount). Level placements take the first staticCount slots
   * and spawned entities follow. destroyEntity reorders the array by swapping, so lookups go by
   * id, not by index.
   */
  private static int entityCount = 0;
  /**
   * Number of entities placed from level data. Spawned entities sit at index staticCount and
   * above.
   */
  public static int staticCount;
  /**
   * Per-kind index lists that point into the same pool, filled only by spawnEntity: kinds below 9
   * go to triggers, kind 9 to triggers and switches, 10 to 14 to movers, the rest to props.
   */
  public static Entity[] switches = new Entity[9];
  public static int switchCount;
  public static Entity[] movers = new Entity[50];
  public static int moverCount;
  public static Entity[] triggers = new Entity[25];
  public static int triggerCount;
  public static Entity[] props = new Entity[10];
  public static int propCount;
  /**
   * Not part of the pool: player has id -1 and shadowPlayer id -2. hasShadow tells whether the
   * shadow is in the level.
   */
  public static Entity player, shadowPlayer;
  public static boolean hasShadow;
  
  /**
   * Width of the wipe rectangle at the right edge, changed by 16 px per tick in wipeDir. A full
   * wipe takes 9 ticks, since 9 * 16 = 144 >= 132.
   */
  private static int wipeWidth;
  private static int wipeDir;
  public Thread thread = null;
  /**
   * Set by stopThread. run() checks it once per loop pass.
   */
  public boolean stopped;
  
  /**
   * Step per direction as {dx, dy}: 0 up, 1 right, 2 down, 3 left. Adding 2 modulo 4 gives the
   * opposite direction.
   */
  private static final byte[][] directions;
  
  static {
    // A single random pick sets the whole palette for this run.
    accentColor = pickBackgroundColor();
    bgColor = accentColor;
    shadowColor = accentColor;
    highlightColor = accentColor;
    textColor = -700250;
  
    // Each pool entity gets its array index as its fixed id, which findById and the link fields
    // use.
    for (int i = entities.length; --i >= 0; )
      entities[i] = new Entity(i);
  
    player = new Entity(-1);
    shadowPlayer = new Entity(-2);
  
    directions = new byte[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
  }
  
  public GameCanvas(GameMidlet owner, Display screen) {
    midlet = owner;
    display = screen;
    gameInstance = this;
    
    // Reads the save record. If there is none, progress is reset and one save is tried, and a
    // failure turns off all later saves.
    hasSave = loadSaveData();
  
    if (hasSave)
      noSave = false;
    else {
      resetProgress(false);
      noSave = !saveGame();
    }
    
    resetTextLines();

    shakeOffset = 0;
    shakeTime = 0;
    state = 0;
    needsRepaint = false;
    levelReady = false;
  }
  
  /**
   * selectedTile is the map index of the cell, which drawWorld leaves out of both tile passes and
   * draws itself with the entity and highlight. Cells are 24 px, so cell (3, 2) sits at pixel (72,
   * 48).
   */
  public static void selectEntity(Entity entity) {
    selectedEntity = entity;
    int col = entity.curCol;
    int row = entity.curRow;
    selectedX = col * 24;
    selectedY = row * 24;
    selectedTile = col + row * mapWidth;
  }
  
  public void quitGame() {
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }
  
  public static void deselectEntity(Entity entity) {
    // Clears the selection only when this entity is the one selected. -1 for selectedTile lets
    // drawWorld draw every cell again.
    if (selectedEntity == entity) {
      selectedEntity = null;
      selectedTile = -1;
    }
  }
  
  // Skips the remaining camera moves and waits of the running script
  private static void compactCommands() {
    // Ends the current wait, focus and scroll at once. Setting the scroll target to the current
    // view makes scrollView report arrival on its next call.
    waitTicks = 0;
    focusEntity = null;
    scrollTargetX = viewX;
    scrollTargetY = viewY;
    // Walks from the top down, so removing an entry only shifts entries already visited. Example:
    // a stack of [110, 102, 104] with the top at 2 loses the 104, then the 102, and keeps the 110.
    for (int index = cmdTop; index >= 0; --index) {
      int op = cmdOp[index];
        
      if (op == 102 || op == 104 || op == 108) {
        for (int shift = index; shift < cmdTop; ++shift) {
          cmdArg0[shift] = cmdArg0[shift + 1];
          cmdOp[shift] = cmdOp[shift + 1];
          cmdArg1[shift] = cmdArg1[shift + 1];
          cmdArg2[shift] = cmdArg2[shift + 1];
        }
          
        --cmdTop;
      }
      else if (op == 120) {
        // A focused use (120) becomes a plain use (110), so it still happens but no longer holds
        // updates on the focused entity.
        cmdOp[index] = 110;
      }
    }
  }
  
  /**
   * Runs the top command and usually pops it. It returns false only for the hero step (100), which
   * pops itself and lets updateGame go on with the rest of the tick. Returning true makes
   * updateGame skip entity updates for that tick.
   */
  private static boolean executeCommand() {
    int arg0 = cmdArg0[cmdTop];
    int op = cmdOp[cmdTop];
    int arg1 = cmdArg1[cmdTop];
    int arg2 = cmdArg2[cmdTop];

    switch (op) {
      case 1:
        // Command 1 writes tile arg0 at cell (arg1, arg2).
        setTile(arg1, arg2, arg0);
        break;
      case 100:
        // arg2 is a repeat count, decremented in place until it reaches zero, then the command
        // pops. With cmdDelay at 6, steps run about six ticks apart.
        moveHero(arg1);

        if (--arg2 == 0)
          --cmdTop;
        else
          --cmdArg2[cmdTop];

        cmdDelay = 6;
        return false;
      case 101:
        showMessage(2, true, 0);
        break;
      case 102:
        waitTicks = arg1;
        break;
      case 103:
        // Scrolls back to the player with the target raised 8 px.
        setScrollTarget(player.col, player.row, 12, -8);
        break;
      case 104:
        setScrollTarget(arg1, arg2, 12, 0);
        break;
      case 105:
        paused = !paused;
        break;
      case 108:
        startShake(arg1, 2);
        break;
      case 110:
        useEntity(findById(arg1), false);
        break;
      case 111:
        // Activates every spawned entity and the shadow, then holds the stack for 10 ticks.
        for (int index = entityCount; --index >= staticCount; ) {
          entities[index].activate();
        }

        if (hasShadow)
          shadowPlayer.activate();

        cmdDelay = 10;
        break;
      case 112:
        cameraFollows = !cameraFollows;
        break;
      case 113:
        player.setDirection(arg1);
        break;
      case 114:
        player.moveTo(arg1, arg2, 2);
        break;
      case 116:
        player.cheer();
        cmdDelay = 25;
        break;
      case 117:
        playSound(arg0, arg1);
        break;
      case 118:
        setState(13);
        break;
      case 119:
        spawnEntity(arg0, arg1, arg2);
        break;
      case 120:
        useEntity(findById(arg1), true);
        break;
      case 121:
        showMessage(9, true, 0);
        break;
      default:
        break;
    }

    // Once the stack is empty the player can again skip the next script.
    --cmdTop;
    if (cmdTop < 0) {
      queueSkippable = true;
    }

    return true;
  }
  
  public static void interactWith(Entity entity) {
    // An entity in state 14 is used in place: one unfocused use that cannot be skipped.
    if (entity.state == 14) {
      pushCommand(0, 110, entity.id, 0);
      queueSkippable = false;
    }
    else {
      int col = entity.col;
      int row = entity.row;
      
      int targetCol;
      int targetRow;
      // Actions 3 and 67 act on an exit (kind 10) found by param, so the camera goes to that exit.
      // Other actions use arg1 and arg2 as the target cell.
      if (entity.action == 3 || entity.action == 67) {
        Entity exit = findByKind(10, entity.arg1);
        targetCol = exit.col;
        targetRow = exit.row;
      }
      else {
        targetCol = entity.arg1;
        targetRow = entity.arg2;
      }
      
      boolean sourceVisible = isOnScreen(col, row);
      boolean targetVisible = isOnScreen(targetCol, targetRow);
      
      // If both cells are visible the use happens at once without moving the camera.
      if (sourceVisible & targetVisible) {
        pushCommand(0, 110, entity.id, 0);
      }
      else {
        // The stack runs the last push first, so this block runs as: scroll to the target, wait
        // 10, focused use, wait 10, scroll back to the player.
        pushCommand(12, 103, 0, 0);
        pushCommand(0, 102, 10, 0);
        pushCommand(0, 120, entity.id, 0);
        pushCommand(0, 102, 10, 0);
        pushCommand(12, 104, targetCol, targetRow);
      }
      
      // Pushed last, so these run first: when the source cell is off screen the camera goes there
      // and waits before the sequence above.
      if (!sourceVisible) {
        pushCommand(0, 102, 10, 0);
        pushCommand(12, 104, col, row);
      }
    }
  }
  
  /**
   * Performs an entity's action and leaves in link what undoEntityEffect needs to undo it.
   * Returns false when a spawned entity stands on the target cell; that entity is activated
   * instead and nothing else changes.
   */
  private static boolean useEntity(Entity entity, boolean focus) {
    int param = entity.param;
    int action = entity.action;
    int argX = entity.arg1;
    int argY = entity.arg2;
    // Actions 64 and above fold onto 0 to 3, so 67 behaves as 3.
    if (action > 63) {
      action -= 64;
    }
    
    switch (action) {
      case 0: {
        // Action 0 spawns an entity of kind param at (arg1, arg2). A spawned entity below kind 15
        // already standing there is activated instead.
        Entity blocker = findBlockingEntity(argX, argY);
        if (blocker != null && blocker.kind < 15) {
          blocker.activate();
          if (focus) {
            focusEntity = blocker;
          }
          return false;
        }
        
        // On success the spawner and the spawned entity link to each other's ids. A failed spawn
        // leaves link at -1, so undo does nothing.
        Entity spawned = spawnEntity(param, argX, argY);
        if (spawned == null) {
          entity.link = -1;
          break;
        }
        spawned.appear();
        entity.link = spawned.id;
        spawned.link = entity.id;
        if (focus) {
          focusEntity = spawned;
        }
        break;
      }
      case 1: {
        // Action 1 writes tile param at the cell, with the old tile saved in link for undo. Any
        // spawned entity on the cell blocks it.
        Entity blocker = findBlockingEntity(argX, argY);
        if (blocker != null) {
          blocker.activate();
          if (focus) {
            focusEntity = blocker;
          }
          return false;
        }
        
        if (focus) {
          snapshotMap();
        }
        
        entity.link = getTile(argX, argY);
        // Once every target is placed, tile 48 is written as 47, matching what drawStarCount does
        // to tile 48 at that point.
        if (param == 48 && targetCount == starsCollected) {
          param = 47;
        }
        
        setTile(argX, argY, param);
        playSoundIfVisible(2, argX, argY);
        break;
      }
      case 2: {
        // Action 2 flood-fills the region of the cell's current tile with param. The old tile goes
        // to link so undo can fill the region back.
        int oldTile = getTile(argX, argY);
        entity.link = oldTile;
        
        if (focus) {
          snapshotMap();
        }
        
        floodFill(param, argX, argY, oldTile);
        break;
      }
      case 3: {
        // Action 3 points the exit whose param is arg1 at a new arg1 taken from this entity's
        // arg2, and keeps the old value in link.
        Entity exit = findByKind(10, argX);
        entity.link = exit.arg1;
        exit.arg1 = entity.arg2;
        break;
      }
      default:
        break;
    }

    return true;
  }
  
  public static void snapshotMap() {
    // Called before the change is written, so the backup holds the old map and the blink
    // alternates old and new.
    int length = mapTiles.length;
    mapTilesBackup = null;
    mapTilesBackup = new byte[length];
    System.arraycopy(mapTiles, 0, mapTilesBackup, 0, length);
    blinkTimer = 6;
  }

  public static void undoEntityEffect(Entity entity) {
    // Reverses useEntity using link, which must hold what the matching useEntity stored.
    int action = entity.action;
    int param = entity.param;
    int argX = entity.arg1;
    int argY = entity.arg2;
    switch (action) {
      case 0:
        // The spawned entity is found by id and activated.
        if (entity.link != -1) {
          Entity linked = findById(entity.link);
          if (linked != null)
            linked.activate();
        }
        break;
      case 1: {
        int savedTile = entity.link;
        setTile(argX, argY, savedTile);
        // Restoring a target or exit tile redraws the counter, which may also change the exit tile
        // again.
        if (savedTile == 47 || savedTile == 48)
          drawStarCount();
        break;
      }
      case 2: {
        // The tile now at the cell is the one the region was filled with, so filling that region
        // with link puts the old tile back.
        int currentTile = getTile(argX, argY);
        floodFill(entity.link, argX, argY, currentTile);
        break;
      }
      case 3:
        findByKind(10, argX).arg1 = entity.link;
        break;
      default:
        break;
    }
  }
  
  public static void pushCommand(int arg0, int op, int arg1, int arg2) {
    // Pushes onto the top, so the command runs before everything already queued.
    ++cmdTop;
    cmdArg0[cmdTop] = arg0;
    cmdOp[cmdTop] = op;
    cmdArg1[cmdTop] = arg1;
    cmdArg2[cmdTop] = arg2;
  }
  
  public static void loadCommands(byte[] data, boolean skippable) {
    // Each record is four bytes (arg0, op, arg1, arg2). Reading from the end leaves the first
    // record on top, so data runs in file order. The running stack and delay are discarded.
    cmdTop = -1;
    cmdDelay = 0;
    queueSkippable = skippable;
    int remaining = data.length;
    
    while (remaining > 0) {
      ++cmdTop;
      cmdArg2[cmdTop] = data[--remaining];
      cmdArg1[cmdTop] = data[--remaining];
      cmdOp[cmdTop] = data[--remaining];
      cmdArg0[cmdTop] = data[--remaining];
    }
  }
  
  private static void loadLevel(int level) {
    tutorialText = null;
    rawLevelData = null;
    rawScripts = null;
    rawPlacements = null;
    System.gc();
    
    try {
      // Tutorial text comes from two tables: levels 0 to 9 from the first, levels 10 to levelCount
      // - 1 from the second at index level - 10.
      if (level != levelCount) {
        if (level >= 0 && level <= 9) {
          tutorialText = loadStringTable("/tutorial_" + localeCode + "_1.dat")[level];
        }
        else if (level >= 10 && level <= levelCount - 1) {
          tutorialText = loadStringTable("/tutorial_" + localeCode + "_2.dat")[level - 10];
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  
    System.gc();
    Object object = new Object();
    int skip = 0;
  
    // Each pack file holds five levels of three blocks each (map, scripts, placements). Level 7,
    // for example, opens the second file and skips (7 - 5) * 3 = 6 blocks.
    if (level <= 4) {
      InputStream stream = object.getClass().getResourceAsStream("/lvs1.dat");
      resourceStream = new DataInputStream(stream);
      skip = level * 3;
    } else if (level >= 5 && level <= 9) {
      InputStream stream = object.getClass().getResourceAsStream("/lvs2.dat");
      resourceStream = new DataInputStream(stream);
      skip = (level - 5) * 3;
    } else if (level >= 10 && level <= 14) {
      InputStream stream = object.getClass().getResourceAsStream("/lvs3.dat");
      resourceStream = new DataInputStream(stream);
      skip = (level - 10) * 3;
    } else if (level >= 15 && level <= 19) {
      InputStream stream = object.getClass().getResourceAsStream("/lvs4.dat");
      resourceStream = new DataInputStream(stream);
      skip = (level - 15) * 3;
    } else if (level >= 20 && level <= 22) {
      InputStream stream = object.getClass().getResourceAsStream("/lvs5.dat");
      resourceStream = new DataInputStream(stream);
      skip = (level - 20) * 3;
    }
  
    try {
      skipResources(skip);
      // The three blocks are read in this order.
      rawLevelData = readByteArray();
      rawScripts = readByteArray();
      rawPlacements = readByteArray();
      resourceStream.close();
      System.gc();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  
    // The map block starts with width and height bytes, followed by width * height tile bytes.
    mapWidth = rawLevelData[0];
    mapHeight = rawLevelData[1];
    mapTiles = new byte[rawLevelData.length - 2];
    initLevel();
  }
  
  /**
   * Rebuilds the level from the kept raw arrays, so a restart (state 8) needs no resource reading.
   * All entity lists and held items start empty.
   */
  private static void initLevel() {
    System.gc();
    mapTilesBackup = null;
    blinkTimer = 0;
    System.gc();
    entityCount = 0;
    propCount = 0;
    switchCount = 0;
    triggerCount = 0;
    moverCount = 0;
    staticCount = 0;
    heldCount = 0;
    hasShadow = false;
    
    System.arraycopy(rawLevelData, 2, mapTiles, 0, mapTiles.length);
  
    if (mirrored) {
      // Reverses each row in place with mapWidth >> 1 swaps. For an odd width the middle cell
      // stays put.
      int rowIndex = 0;
      int rowStart = 0;
      
      while (rowIndex < mapHeight) {
        int step = 0;
        int left = rowStart;
        int right = rowStart + (mapWidth - 1);

        while (step < mapWidth >> 1) {
          byte swap = mapTiles[left];
          mapTiles[left] = mapTiles[right];
          mapTiles[right] = swap;
          ++step;
          ++left;
          --right;
        }
        
        ++rowIndex;
        rowStart += mapWidth;
      }
      
      // Then every directional tile is swapped for its mirrored partner.
      for (int index = 0; index < mapTiles.length; ++index) {
        byte tile = mapTiles[index];
        
        for (int pair = 0; pair < tileRemapTable.length; pair += 2) {
          if (tile == tileRemapTable[pair]) {
            mapTiles[index] = tileRemapTable[pair + 1];
            break;
          }
        }
      }
    }
  
    // Each placement is seven bytes: kind, col, row, param, action, arg1, arg2.
    int offset = 0;
    
    while (offset < rawPlacements.length) {
      int direction = 0;
      int kind = rawPlacements[offset++];
      int col = rawPlacements[offset++];
      byte row = rawPlacements[offset++];
      // kinds from 15 up pack a facing direction
      if (kind >= 15) {
        // Example: packed kind 22 gives direction (22 - 15) % 4 = 3 and kind 15 + (7 >> 2) = 16.
        direction = (kind - 15) % 4;
        kind = 15 + (kind - 15 >> 2);
      }
      
      Entity entity;
      if (kind == 15) {
        entity = player;
      }
      else {
        entity = entities[entityCount++];
      }
      
      // Columns are flipped as width - 1 - col, and facing right and facing left trade places.
      if (mirrored) {
        col = mapWidth - (col + 1);
        if (direction == 1) {
          direction = 3;
        }
        else if (direction == 3) {
          direction = 1;
        }
      }
      
      entity.place(col, row, direction, kind);
      entity.param = rawPlacements[offset++] & 255;
      int action = rawPlacements[offset++] & 255;
      int arg1 = rawPlacements[offset++] & 255;
      entity.arg2 = rawPlacements[offset++] & 255;
      // arg1 is a column only for kind 10 with action 1 and for kind 12 without action 3, so only
      // those are flipped. For kind 12 with action 3 it names an exit's param.
      if (mirrored && (kind == 10 && action == 1 || kind == 12 && action != 3)) {
        arg1 = mapWidth - (arg1 + 1);
      }
      entity.action = action;
      entity.arg1 = arg1;
      
      // The player placement is not stored in the pool; its param is the level's target count.
      if (kind == 15) {
        targetCount = entity.param;
        entity.initPlayer();
        continue;
      }
      // Only pool placements count as static, so entityCount equals staticCount before any script
      // spawns.
      ++staticCount;
    }
  
    // In the hub the target count is 140 and collected stars start at totalStars, so door
    // thresholds compare against total progress.
    if (levelIndex == menuLevel) {
      starsCollected = totalStars;
      targetCount = 140;
    }
    else {
      starsCollected = 0;
    }
  
    // Spawn records start at offset 1 and are three bytes each: col, row, kind.
    int scriptOffset = 1;
    
    while (scriptOffset < rawScripts.length) {
      int col = rawScripts[scriptOffset++];
      byte row = rawScripts[scriptOffset++];
      byte kind = rawScripts[scriptOffset++];
      if (mirrored) {
        col = mapWidth - (col + 1);
      }
      
      spawnEntity(kind, col, row);
    }
    
    hudDelay = 30;
    hudOffset = 0;
    hudStep = 8;
    clockTimer = 12;
    levelTime = 0;
    selectedEntity = null;
    selectedTile = -1;
    fastMode = false;
    reverseControls = false;
    playerMoved = false;
    updateHud();
    drawStarCount();
    drawItemBar();
  
    // On returning to the hub, the player stands one row below the door whose param is the level
    // just left.
    if (levelIndex == menuLevel && lastLevel > 0) {
      Entity door = findByKind(11, lastLevel);
      player.moveTo(door.col, door.row + 1, 2);
    }
    
    cameraFollows = true;
    scrollTargetX = -1;
    viewMinX = 0;
    viewMinY = 0;
    // A 10-row map, for example, gives a maximum view y of 240 - 176 = 64.
    viewMaxX = mapWidth * 24 - 132;
    viewMaxY = mapHeight * 24 - 176;
    // 54 and 76 centre a 24 px cell on the screen: (132 - 24) / 2 and (176 - 24) / 2.
    setView(player.pixelX - 54, player.pixelY - 76);
    focusEntity = null;
    cmdTop = -1;
    levelReady = true;
  }
  
  public static void selectLevel(int level) {
    // Remembers the level being left so the hub can place the player at its door, then wipes out
    // to the level title (state 3).
    lastLevel = levelIndex;
    levelIndex = level;
    beginSlideOut();
    nextState = 3;
  }
  
  /**
   * The first solve adds the level's target count to totalStars, which the hub uses as progress.
   * newBest is true only when an earlier best existed and was beaten; the results screen then
   * shows the old best from previousBest.
   */
  public static void completeLevel() {
    newBest = false;
    int best = bestTimes[levelIndex];
    if (!levelSolved[levelIndex]) {
      levelSolved[levelIndex] = true;
      totalStars += targetCount;
    }
    
    if (best == 0 || levelTime < best) {
      newBest = best > 0 && levelTime < best;
      previousBest = bestTimes[levelIndex];
      bestTimes[levelIndex] = levelTime;
    }
  
    // Saved before the results screen, so the record and best time persist even if the app is
    // closed there.
    saveGame();
    playSound(11, 1);
    beginSlideOut();
    nextState = 9;
  }
  
  private static void resetTextLines() {
    textLineCount = 0;
  }
  
  private static void addTextLine(String line) {
    // Builds per-character start offsets of plus or minus 154 px (11 * 14) so each word slides in
    // from one side. The sign flips at each space going right to left, and odd lines start on the
    // other side. At 11 px per tick every character settles in 14 ticks.
    int length = line.length();
    int sign = 1;
    int[] waves = new int[length];
    
    // each word starts off screen, alternating sides, and slides in
    for (int index = length; --index >= 0; waves[index] = sign * (((textLineCount & 1) << 1) - 1) * 11 * 14) {
      if (line.substring(index, index + 1).equals(" ")) {
        sign *= -1;
      }
    }
    
    textLines[textLineCount] = line.toCharArray();
    textWaves[textLineCount] = waves;
    ++textLineCount;
  }
  
  /**
   * Each pass runs the timer, input, the idle countdown and then one step of the current state,
   * and repaints if anything asked for it. Any exception ends the loop.
   */
  public void run() {
    try {
      while (!stopped) {
        if (timerDeadline > 0L) {
          checkTimer();
        }
        
        handleInput();
        
        if (idleCounter > 0) {
          --idleCounter;
          if (idleCounter == 0) {
            Input.resetKeys();
            if (state == 6) {
              openMenu(1, -1);
              repaintScreen();
            }
          }
        }
  
        switch (state) {
          case 0:
            // Intro chain: image screen for 2 s, state 15 loads intro assets and holds 2 s, then
            // state 11 fades and loads the rest.
            loadIntroImages();
            repaintScreen();
            sleepFor(2000L);
            state = 15;
            break;
          case 2:
            if (menuType == 0) {
              sleepFor(100L);
              // Sparkles move by their speed every 100 ms and reverse at 0 or at 108 horizontally
              // and 152 vertically (screen minus a 24 px sprite).
              for (int index = 0; index < sparkles.length; index += 5) {
                sparkles[index] += sparkles[index + 2];
                sparkles[index + 1] += sparkles[index + 3];
                if (sparkles[index] < 0 || sparkles[index] > 108)
                  sparkles[index + 2] *= -1;
                if (sparkles[index + 1] < 0 || sparkles[index + 1] > 152)
                  sparkles[index + 3] *= -1;
              }
              needsRepaint = true;
            }
            break;
          case 4:
            // State 99 has no step. The 2 s timer moves on to state 5 while the level loads and
            // the resume point is saved.
            state = 99;
            startTimer(2000, 5);
            loadLevel(levelIndex);
            saveGame();
            break;
          case 6: {
            // Sleeps only when more than 20 ms remain of the 30 ms frame, so a tick that took 4 ms
            // sleeps 26 ms and one that took 15 ms does not sleep.
            long wait = 30L - (System.currentTimeMillis() - lastFrameTime);
            if (wait > 20L) {
              sleepFor(wait);
            }
            
            lastFrameTime = System.currentTimeMillis();
            updateGame();
            needsRepaint = true;
            break;
          }
          case 11:
            // intro: fade in, then hold before loading the assets
            if (!fadeDone) {
              if (fadeStep < 28) {
                ++fadeStep;
              } else {
                fadeDone = true;
              }
            } else {
              // Drops the checker images before loading the remaining assets, then opens the
              // language menu.
              if (fadeTimer <= 0) {
                checkerLight = null;
                checkerDark = null;
                System.gc();
                loadAssets();
                loadProgress = 0;
                openMenu(5, -1);
                break;
              }
              --fadeTimer;
            }
  
            sleepFor(40L);
            needsRepaint = true;
            break;
          case 12: {
            // The panel rises by at most 5 px per tick. A panel 60 px from rest takes 12 ticks,
            // and the state changes once the step is 0.
            int step = menuSlide - menuRestY;
            if (step > 5) {
              step = 5;
            }
  
            menuSlide -= step;
            if (step == 0) {
              setState(nextState);
            }
  
            needsRepaint = true;
            break;
          }
          case 15:
            repaintScreen();
            loadIntroAssets();
            sleepFor(2000L);
            state = 11;
            break;
          case 77:
            if (stepSlide()) {
              setState(nextState);
            }
  
            needsRepaint = true;
            break;
          case 88: {
            sleepFor(50L);
            // stays true once every character has slid into place
            boolean settled = true;
  
            // A line's offsets all move each tick, but the loop stops at the first unsettled line,
            // so lines slide in one after another.
            for (int lineIndex = 0; lineIndex < textLineCount; ++lineIndex) {
              int[] waves = textWaves[lineIndex];
              int index = waves.length;
  
              while (--index >= 0) {
                int offset = waves[index];
                if (offset != 0) {
                  settled = false;
                  if (offset < 0) {
                    waves[index] += 11;
                    continue;
                  }
                  waves[index] -= 11;
                }
              }
  
              if (!settled)
                break;
            }
  
            if (settled) {
              resetTextLines();
              setState(nextState);
            }
  
            needsRepaint = true;
            break;
          }
          default:
            break;
        }
  
        if (needsRepaint)
          repaintScreen();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
    
  public void sleepFor(long millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception ex) {
    }
  }
  
  private void handleInput() {
    if (state == 6) {
      // While a script runs, any key press is dropped. Only fire (5) can compact a skippable
      // stack.
      if (cmdTop >= 0) {
        if (queueSkippable && Input.isDown(5))
          compactCommands();
  
        Input.flushKeys();
        return;
      }
  
      // Held direction keys are polled rather than queued, with up checked first, then down, left
      // and right. They only count while the player state is below 3.
      if (player.state < 3) {
        if (!Input.isDown(10) && !Input.isDown(2)) {
          if (!Input.isDown(11) && !Input.isDown(8)) {
            if (!Input.isDown(12) && !Input.isDown(4)) {
              if (Input.isDown(13) || Input.isDown(6))
                moveHero(1);
            } else {
              moveHero(3);
            }
          } else {
            moveHero(2);
          }
        } else {
          moveHero(0);
        }
      }
    }
  
    int key;
    // Queued key events are handled per state until Input returns the -66 end marker.
    while ((key = Input.nextKey()) != -66) {
      switch (state) {
        case 2:
          switch (key) {
            case 2:
            case 10:
              menu.move(0);
              break;
            case 5:
            case 14:
            case 18:
              handleMenuSelect();
              break;
            case 8:
            case 11:
              menu.move(1);
              break;
            case 15:
              // The back key drops the menu, except the language menu (type 5), and goes to the
              // menu that belongs behind it, or resumes play from type 1.
              if (menuType != 5) {
                menu = null;
                System.gc();
              }
        
              switch (menuType) {
                case 0:
                  openMenu(2, -1);
                  break;
                case 1:
                  setState(6);
                  break;
                case 2:
                case 3:
                case 4:
                  openMenu(0, -1);
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }
  
          needsRepaint = true;
          continue;
        case 6:
          switch (key) {
            case 3:
              hudDelay = 0;
              hudOffset = 0;
              hudStep = 8;
              continue;
            case 5:
              showMessage(4, true, 0);
              continue;
            case 15:
              openMenu(1, -1);
              continue;
            default:
              continue;
          }
        case 66: {
          // Bit 2 of the scroll flags means the panel has more text. Fire then pages on, and
          // otherwise closes the panel back to the earlier state.
          boolean canScroll = (menuPanel.getScrollFlags() & 2) > 0;
      
          switch (key) {
            case 5:
            case 15:
            case 18:
              if (canScroll) {
                menuPanel.scroll(2);
                updateHeader();
                needsRepaint = true;
                continue;
              }
              if (prevState == 14) {
                openMenu(0, -1);
                moveHero(2);
                continue;
              }
              if (prevState == 0) {
                openMenu(0, -1);
                continue;
              }
              setState(prevState);
              continue;
            case 14:
              if (canScroll) {
                if (prevState == 14) {
                  openMenu(0, -1);
                  moveHero(2);
                  continue;
                }
                if (prevState == 0) {
                  openMenu(0, -1);
                  continue;
                }
                setState(prevState);
              }
              continue;
            default:
              continue;
          }
        }
        default:
          continue;
      }
    }
  }
  
  public static void moveHero(int direction) {
    // Adding 2 modulo 4 swaps up with down and left with right, for example 3 + 2 - 4 = 1.
    if (reverseControls) {
      direction += 2;
      if (direction > 3)
        direction -= 4;
    }
    player.setDirection(direction);
    int col = player.col + directions[direction][0];
    int row = player.row + directions[direction][1];
    int tileAbove = getTile(col, row - 1);
    // A tile 63 above the target cell turns into 62 when item 0 is held, using up the item. The
    // hero then does not move this turn.
    if (tileAbove == 63) {
      int item = tileAbove - 63;
      if (hasItem(item)) {
        removeItem(item);
        setTile(col, row - 1, 62);
        player.playAnimation(5);
        return;
      }
    } else if (!tryMove(player, direction)) {
      // Moving up into certain tiles or doors shows a message instead of just bumping. missing
      // holds how many targets or stars are still needed.
      int missing = 0;
      
      if (direction == 0) {
        int tile = getTile(col, row);
        if (tile == 42) {
          showMessage(0, true, 0);
          return;
        }
        
        if (tile == 40) {
          if (mirrored) {
            showMessage(8, true, 0);
          }
          else {
            showMessage(2, true, 0);
          }
          
          return;
        }
        
        // Tile 48 reports the targets still needed. A door reports the gap to its star threshold
        // in arg1.
        if (tile == 48) {
          missing = targetCount - starsCollected;
        }
        else {
          Entity door = entityAt(col, row);
          if (door != null && door.kind == 11) {
            missing = door.arg1 - starsCollected;
          }
        }
      }
      
      if (missing != 0) {
        showMessage(1, true, missing);
      }
      else {
        player.bump();
      }
    }
  }
  
  public static boolean tryMove(Entity entity, int direction) {
    // canMove checks the whole chain of pushed blocks first, and only then does pushEntityMove
    // start any movement.
    if (canMove(entity.col, entity.row, entity.kind, direction, entity.elevated)) {
      pushEntityMove(entity, direction);
      return true;
    }
    return false;
  }
  
  public static void pushEntityMove(Entity entity, int direction) {
    // Starts the move and, before that, recursively pushes any mover in the next cell the same
    // way. This is safe because canMove has already accepted the whole chain.
    int col = entity.col;
    int row = entity.row;
    int nextCol = col + directions[direction][0];
    int nextRow = row + directions[direction][1];
    int tile = getTile(nextCol, nextRow);
    int tileAbove = getTile(nextCol, nextRow - 1);
    boolean passable = canPass(tile, entity.underTile, tileAbove, entity.elevated);

    boolean pushed = false;
    int index = moverCount;
    
    while (--index >= 0) {
      Entity mover = movers[index];
      if (mover.occupies(nextCol, nextRow, passable, direction)) {
        pushEntityMove(mover, direction);
        pushed = true;
        break;
      }
    }
    
    entity.startMove(direction, tile, passable, pushed);
    // A player step resets the HUD cycle so the panel slides back in.
    if (entity == player) {
      playerMoved = true;
      hudDelay = 30;
      hudStep = 8;
      hudOffset = 0;
    }
  }
  
  public static void moveShadow() {
    // Runs after a player step and only while the shadow is idle (state 0). It picks one move that
    // flees from or chases the player.
    if (shadowPlayer.state != 0) {
      return;
    }
    playerMoved = false;
    int col = shadowPlayer.col;
    int row = shadowPlayer.row;
    int dx = player.curCol - col;
    int dy = player.curRow - row;
    int distX = dx;
    int distY = dy;
    if (distX < 0) {
      distX = -distX;
    }
    if (distY < 0) {
      distY = -distY;
    }
    int distance = distX + distY;
    boolean flee = false;
    boolean chase = false;
    int[] order = null;
    boolean[] allowed = null;
    // The shadow flees when its param is non-negative, or when it shares the player's cell with no
    // items held. At distance 1 it stays put.
    if (shadowPlayer.param >= 0) {
      flee = true;
    } else if (distance == 0) {
      if (heldCount > 0) {
        chase = true;
      } else {
        flee = true;
      }
    } else {
      if (distance == 1) {
        return;
      }
      chase = true;
    }
    
    // Flee allows only directions that do not bring it closer, for example up only when the player
    // is in the same row or below.
    if (flee) {
      allowed = new boolean[]{dy >= 0, dx <= 0, dy <= 0, dx >= 0};
      if (distX > distY) {
        order = new int[]{2, 0, 3, 1};
      } else {
        order = new int[]{3, 1, 2, 0};
      }
    }
    
    // Chase allows only directions that close the gap: up when the player is above, right when the
    // player is to the right, and so on.
    if (chase) {
      allowed = new boolean[]{dy < 0, dx > 0, dy > 0, dx < 0};
      if (distX < distY) {
        order = new int[]{0, 2, 1, 3};
      } else {
        order = new int[]{1, 3, 0, 2};
      }
    }
    
    // order is read from its last element. A chase with distX < distY therefore tries left, right,
    // down and up, taking the first allowed move that canMove accepts.
    int index = 4;
    while (--index >= 0) {
      int direction = order[index];
      if (allowed[direction] && canMove(col, row, 16, direction, shadowPlayer.elevated)) {
        pushEntityMove(shadowPlayer, direction);
        return;
      }
    }
  }
  
  /**
   * Decides whether something of the given kind at (col, row) can step in the direction, checking
   * recursively whether any pushed block can move too. Off-map targets return false.
   */
  public static boolean canMove(int col, int row, int kind, int direction, boolean elevated) {
    int tile = getTile(col, row);
    int nextCol = col + directions[direction][0];
    int nextRow = row + directions[direction][1];
    if (nextCol >= 0 && nextCol < mapWidth && nextRow >= 0 && nextRow < mapHeight) {
      int target = getTile(nextCol, nextRow);
      boolean passable = canPass(target, tile, getTile(nextCol, nextRow - 1), elevated);
      boolean isPlayer = kind == 15;
      
      // From a raised tile other than 62 nothing can step down. A raised target other than 62
      // cannot be entered moving up.
      if (tile >= 49 && direction == 2 && tile != 62)
        return false;
      
      if (target >= 49) {
        if (direction == 0 && target != 62) {
          return false;
        }
      }
      else {
        // Ground tiles 18 to 42 always block.
        if (target >= 18 && target <= 42)
          return false;
        
        if (target >= 43 && target <= 46) {
          Entity occupant = entityAt(nextCol, nextRow);
          if (occupant != null) {
            int occupantKind = occupant.kind;
            // Kind 10 on tiles 43 to 46 is entered only moving up. The player always may; other
            // kinds may only if arg2 is 0 and the cell below the linked exit is free.
            if (occupantKind == 10) {
              if (direction != 0)
                return false;
              
              if (isPlayer)
                return true;
              
              if (occupant.arg2 == 0) {
                Entity exit = findByKind(10, occupant.arg1);
                return canMove(exit.col, exit.row, kind, 2, false);
              }
              return false;
            }
            else if (occupantKind == 11) {
              // A door stays shut until starsCollected reaches its arg1; one with positive param is
              // entered only from below.
              if (starsCollected < occupant.arg1) {
                return false;
              }
              
              if (occupant.param > 0) {
                return direction == 0;
              }
            }
          }
        }
        else {
          // Tile 17 stops kinds 16 and 17, tile 47 is entered only moving up, and tile 48 always
          // blocks.
          switch (target) {
            case 17:
              return kind != 16 && kind != 17;
            case 47:
              return direction == 0;
            case 48:
              return false;
            default:
              break;
          }
        }
      }
      
      // Only spawned entities, the player and the shadow can block. Placed entities were handled
      // by tile above.
      Entity blocker = null;
      int index = entityCount;
      
      while (--index >= staticCount) {
        Entity other = entities[index];
        if (other.occupies(nextCol, nextRow, passable, direction)) {
          blocker = other;
          break;
        }
      }
      
      if (blocker == null && player.occupies(nextCol, nextRow, passable, direction)) {
        blocker = player;
      }
      
      if (blocker == null && hasShadow && shadowPlayer.occupies(nextCol, nextRow, passable, direction)) {
        blocker = shadowPlayer;
      }
      
      if (blocker != null) {
        // Kinds 13 and 14 push nothing but a kind-13 block, which makes chains of blocks.
        if ((kind == 13 || kind == 14) && blocker.kind != 13) {
          return false;
        }
        
        // A blocker in state 3, 15 or 16 counts as busy and cannot be pushed.
        int blockerState = blocker.state;
        boolean busy = blockerState == 3 || blockerState == 15 || blockerState == 16;

        // pushable blocks only move when the next cell is free as well
        switch (blocker.kind) {
          // A kind-13 block can be pushed by any kind below 18 except the shadow, but only if the
          // block itself can move on. A kind-14 block can be pushed only by the player.
          case 13:
            if (!busy && kind < 18 && kind != 16) {
              return canMove(nextCol, nextRow, 13, direction, passable);
            }
            return false;
          case 14:
            if (isPlayer && !busy) {
              return canMove(nextCol, nextRow, 14, direction, passable);
            }
            return false;
          case 15:
            if (kind == 16)
              return false;
            break;
          default:
            break;
        }
      }
      
      return true;
    }
    return false;
  }
  
  public static boolean canPass(int tile, int underTile, int aboveTile, boolean elevated) {
    // A piece climbs onto the raised tiles (49 to 61) from the steps 60 and 61 and stays up while
    // it walks along them; anywhere else it walks at ground level, below them.
    return tile >= 49 && tile < 62 && (elevated || underTile == 60 || underTile == 61);
  }
  
  public static void startShake(int duration, int amplitude) {
    shakeTime = duration;
    shakeAmp = amplitude;
  }
  
  private static void updateGame() {
    // The shake advances before the priority chain, and its offset returns to 0 on the last tick.
    if (shakeTime > 0) {
      --shakeTime;
      if (shakeTime == 0)
        shakeOffset = 0;
      else
        shakeOffset = (nextWaveValue() - 5) * shakeAmp;
    }
    
    // From here on only one of these runs per tick, in this priority: change blink, camera scroll,
    // focused entity, wait, then the normal tick. This is what makes queued scrolls, waits and
    // focus finish before the next command is popped. The shake above still advances every tick.
    if (blinkTimer > 0) {
      // Swaps the current and backup maps so the change blinks. See mapTilesBackup.
      --blinkTimer;
      byte[] swap = mapTiles;
      mapTiles = mapTilesBackup;
      mapTilesBackup = swap;
      return;
    }
    else if (scrollTargetX != -1) {
      scrollView();
      return;
    }
    else if (focusEntity != null) {
      focusEntity.update();
      return;
    }
    else if (waitTicks > 0) {
      --waitTicks;
      return;
    }
    else {
      // The delay counts down before the check, so a delay of 6 lets the next command run on the
      // sixth tick after.
      if (cmdDelay > 0)
        --cmdDelay;
      
      // A command that returns true uses up the tick. The hero step returns false, so entities
      // still update in the same tick.
      if (cmdTop >= 0 && cmdDelay == 0 && executeCommand())
        return;
      
      // Movers update only when not idle, and triggers only in states 15 or 16.
      if (!paused) {
        int index = moverCount;
        
        while (--index >= 0) {
          Entity mover = movers[index];
          if (mover.state != 0)
            mover.update();
        }
        
        for (index = propCount; --index >= 0; props[index].update());
        
        for (index = switchCount; --index >= 0; switches[index].update());
        
        for (index = triggerCount; --index >= 0; ) {
          Entity trigger = triggers[index];
          int triggerState = trigger.state;
          if (triggerState == 15 || triggerState == 16)
            trigger.update();
        }
      }
      
      player.update();
      if (!paused) {
        if (hasShadow)
          shadowPlayer.update();
        
        if (playerMoved && hasShadow)
          moveShadow();
      }
      
      // Follows the player only when no scripted scroll is running.
      if (cameraFollows && scrollTargetX == -1)
        setView(player.pixelX - 54, player.pixelY - 76);
      
      if (paused)
        return;
      else if (levelIndex == menuLevel)
        return;
      else {
        // After 30 ticks the panel rises 8 px per tick: 8, 16, 24, then 32 clamped to 28. It holds
        // for 30 ticks and then starts back down.
        if (hudDelay > 0) {
          --hudDelay;
        }
        else if (hudStep != 0) {
          hudOffset += hudStep;
          if (hudOffset >= 28) {
            hudOffset = 28;
            hudDelay = 30;
            hudStep = -8;
          }
          else if (hudOffset == 0) {
            hudStep = 0;
          }
        }
        
        // Player state 6 ends the attempt and starts a restart. Otherwise the clock runs.
        if (player.state == 6) {
          setState(7);
        }
        else {
          // levelTime goes up once every 13 ticks (12 countdown ticks plus the reset) and stops at
          // 999, the most the three HUD digits show.
          if (clockTimer > 0) {
            --clockTimer;
          }
          else {
            clockTimer = 12;
            
            if (levelTime < 999) {
              ++levelTime;
              updateHud();
            }
          }
        }
      }
    }
  }
  
  public static void revealArea(int col, int row, int fromTile, int toTile) {
    // Applies replaceTile to the 3 x 3 block around the cell.
    for (int x = col - 1; x <= col + 1; ++x) {
      for (int y = row - 1; y <= row + 1; ++y) {
        replaceTile(x, y, fromTile, toTile);
      }
    }
  }
  
  public static void replaceTile(int col, int row, int fromTile, int toTile) {
    System.out.println("x = " + col  + ", y = " + row);
    // Off-map cells read as 2, so unless fromTile is 2 an off-map cell is never written.
    if (getTile(col, row) == fromTile) {
      setTile(col, row, toTile);
    }
  }
  
  public static void pushItem(int item) {
    heldItems[heldCount++] = item;
    drawItemBar();
  }
  
  public static void onEntityActivated(Entity entity) {
    boolean collect = false;
    switch (entity.kind) {
      // Kind 4 is collected and also changes tile 13 to 11 on its own cell and to 12 around it.
      // Kinds 6 to 8 switch the movement modes, and kind 9 counts toward the level's targets.
      case 4:
        collect = true;
        replaceTile(entity.col, entity.row, 13, 11);
        revealArea(entity.col, entity.row, 13, 12);
        break;
      case 5:
        collect = true;
        break;
      case 6:
        showMessage(7, true, 0);
        fastMode = true;
        break;
      case 7:
        showMessage(5, true, 0);
        reverseControls = true;
        break;
      case 8:
        showMessage(6, true, 0);
        fastMode = false;
        reverseControls = false;
        break;
      case 9:
        // Redrawing the counter also opens the exit when this was the last target.
        ++starsCollected;
        drawStarCount();
        break;
      default:
        collect = true;
        break;
    }
  
    if (collect) {
      pushItem(entity.kind);
    }
    
    // The linked spawner's action is set to -1, so neither useEntity nor undoEntityEffect acts on
    // it again.
    if (entity.link != -1) {
      findById(entity.link).action = -1;
    }
    
    // The entity leaves the pool and its kind list.
    destroyEntity(entity.id);
  }
  
  public static int getTile(int col, int row) {
    // Everything outside the map reads as tile 2, so callers can test neighbour cells near the
    // edge without bounds checks.
    if (row < 0) {
      return 2;
    }
    else if (row >= mapHeight) {
      return 2;
    }
    else if (col < 0) {
      return 2;
    }
    else {
      return col >= mapWidth ? 2 : mapTiles[col + mapWidth * row];
    }
  }
  
  public static void setTile(int col, int row, int tile) {
    // No bounds check: callers must pass a cell inside the map.
    int index = col + mapWidth * row;
    mapTiles[index] = (byte) tile;
  }
  
  private static void removeItem(int item) {
    // Searches from the newest item and removes the first match found, shifting later items down
    // by one.
    int index = heldCount;
    while (--index >= 0) {
      if (heldItems[index] != item) {
        continue;
      }
      --heldCount;
      while (index < heldCount) {
        heldItems[index] = heldItems[index + 1];
        ++index;
      }
      break;
    }
    
    drawItemBar();
  }
  
  public static int popItem() {
    int item = -1;

    // Returns the newest item, or -1 when nothing is held.
    if (heldCount > 0) {
      item = heldItems[--heldCount];
      drawItemBar();
    }
    
    return item;
  }
  
  public static boolean hasItem(int item) {
    int index = heldCount;
  
    while (--index >= 0) {
      if (heldItems[index] == item) {
        return true;
      }
    }
    
    return false;
  }
  
  private static void startTimer(int delay, int targetState) {
    // run() checks the deadline each pass and switches to targetState once the time has passed.
    nextState = targetState;
    timerDeadline = System.currentTimeMillis() + delay;
  }
  
  private static void setState(int newState) {
    // Leaving the slide state (12) keeps the earlier prevState, so a panel that slid in still
    // returns to the state before the slide.
    if (state != 12) {
      prevState = state;
    }
    
    state = newState;
    switch (state) {
      // Builds the level title: the name wrapped at 124 px, plus the best-time line for levels
      // other than the hub. An empty line is added when there is none.
      case 3: {
        String bestLine = "";
        if (levelIndex > menuLevel) {
          int best = bestTimes[levelIndex];
          if (best > 0) {
            String[] keys = new String[]{"%time%"};
            int[] values = new int[]{best};
            bestLine = formatWithValues(menuStrings[27], keys, values);
          }
        }
  
        String[] nameLines = font.wrap(nameStrings[levelIndex], 124);
        
        for (int index = 0; index < nameLines.length; ++index) {
          addTextLine(nameLines[index]);
        }
  
        addTextLine(bestLine);
        // nextState is set after the nested setState(88), so the text leads into loading (4).
        setState(88);
        nextState = 4;
        break;
      }
      case 5:
        beginSlideIn();
        // On the first entry after a reset (lastLevel -1) the ambient script runs, and on level
        // levelCount the victory script runs, both unskippable.
        if (lastLevel == -1) {
          loadCommands(ambientData, false);
          lastLevel = 0;
        } else if (levelIndex == levelCount) {
          loadCommands(victoryData, false);
        }
        nextState = 6;
        break;
      case 7:
        // States 7 and 8 restart the level: wipe out, rebuild with initLevel, wipe back in to
        // play.
        beginSlideOut();
        nextState = 8;
        break;
      case 8:
        initLevel();
        beginSlideIn();
        nextState = 6;
        break;
      case 9: {
        // Results text: level name, two summary lines, and on a new record two more lines with the
        // old best.
        String[] nameLines = font.wrap(nameStrings[levelIndex], 124);
        
        for (int index = 0; index < nameLines.length; ++index) {
          addTextLine(nameLines[index]);
        }
        
        addTextLine(menuStrings[24]);
        String[] keys = new String[]{"%time%"};
        int[] values = new int[]{levelTime};
        addTextLine(formatWithValues(menuStrings[25], keys, values));
        if (newBest) {
          addTextLine(menuStrings[26]);
          int[] previous = new int[]{previousBest};
          addTextLine(formatWithValues(menuStrings[29], keys, previous));
        }
        
        setState(88);
        nextState = 10;
        break;
      }
      case 10:
        // Back to the hub after 3 s through the title state 3. lastLevel keeps the finished level
        // so the player appears at its door.
        lastLevel = levelIndex;
        levelIndex = menuLevel;
        startTimer(3000, 3);
        break;
      case 13:
        // World reset: flips mirroring, clears solved flags and stars while keeping best times,
        // saves, reloads and returns to the title menu.
        resetProgress(true);
        lastLevel = -1;
        levelIndex = menuLevel;
        levelReady = false;
        saveGame();
        hasSave = loadSaveData();
        beginSlideOut();
        openMenu(0, -1);
        break;
      default:
        break;
    }

    // Key events queued under the old state are discarded.
    Input.clearQueue();
    updateHeader();
    needsRepaint = true;
  }
  
  private static void updateHeader() {
    // Soft key labels depend on the state and on the menu or message type.
    leftSoftLabel = null;
    rightSoftLabel = null;
    switch (state) {
      case 2:
        leftSoftLabel = menuStrings[2];
        if (menuType == 0) {
          rightSoftLabel = menuStrings[11];
        }
        else if (menuType != 5) {
          rightSoftLabel = menuStrings[4];
        }
        break;
      case 66:
        if ((menuPanel.getScrollFlags() & 2) > 0) {
          rightSoftLabel = menuStrings[15];
          leftSoftLabel = menuStrings[16];
        } else if (screenId == 3) {
          rightSoftLabel = menuStrings[17];
        } else {
          rightSoftLabel = menuStrings[4];
        }
        break;
      default:
        break;
    }
  }
  
  private static void checkTimer() {
    // One-shot: the deadline is cleared after it fires.
    if (System.currentTimeMillis() > timerDeadline) {
      setState(nextState);
      timerDeadline = 0L;
    }
  }
  
  private static void floodFill(int newTile, int col, int row, int oldTile) {
    // Recursive four-way fill of the region of oldTile. Recursion depth grows with the region
    // size. A cell already holding newTile stops it, so equal tiles cannot recurse forever.
    int tile = getTile(col, row);
    if (tile != newTile && tile == oldTile) {
      setTile(col, row, newTile);
      floodFill(newTile, col - 1, row, oldTile);
      floodFill(newTile, col + 1, row, oldTile);
      floodFill(newTile, col, row - 1, oldTile);
      floodFill(newTile, col, row + 1, oldTile);
    }
  }
  
  private static void loadIntroImages() {
    // Load errors are ignored and leave the images null, which paint checks for.
    try {
      copyrightImage = Image.createImage("/thq_copyright.png");
      legalImage = Image.createImage("/legal_text.png");
    } catch (Exception ex) { }
  }
  
  private static void setLoadProgress(int progress) {
    // Repaints synchronously so the bar moves while loading blocks the loop thread.
    loadProgress = progress;
    gameInstance.repaintScreen();
  }
  
  private static void loadIntroAssets() {
    try {
      // The intro file holds five length-prefixed images in this order, followed by the sounds,
      // read from the same stream.
      InputStream stream = new Object().getClass().getResourceAsStream("/intro.dat");
      resourceStream = new DataInputStream(stream);
      titleTop = readImage();
      titleBottom = readImage();
      titleMiddle = readImage();
      checkerLight = readImage();
      checkerDark = readImage();
      Input.loadSounds(resourceStream);
      resourceStream.close();
      resourceStream = null;
      System.gc();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
  
  private static void loadAssets() {
    try {
      // HUD panel of 51 x 28 px, drawn once here and later patched by drawItemBar, drawStarCount
      // and updateHud.
      hudPanel = Image.createImage(51, 28);
      hudGraphics = hudPanel.getGraphics();
      hudGraphics.setColor(accentColor);
      hudGraphics.fillRect(0, 0, 51, 28);
      hudGraphics.setColor(0x000000);
      drawFrame(hudGraphics, 0, 0, 50, 27);
  
      setLoadProgress(5);
      // Creates a 24 x 24 image for every tile number except those in skipTiles.
      tileImages = new Image[64];
      int tileIndex = 64;
  
      while (--tileIndex >= 0) {
        int skip = 0;
        int skipIndex = skipTiles.length;
        while (--skipIndex >= 0) {
          if (skipTiles[skipIndex] == tileIndex) {
            skip = 1;
            break;
          }
        }
        if (skip == 0) {
          tileImages[tileIndex] = Image.createImage(24, 24);
        }
      }
  
      setLoadProgress(10);
      Image tileSheet = Image.createImage("/tiles_3510.png");
      // The sheet is four tiles wide: tile t sits at column t & 3 and row t >> 2, so tile 13 is
      // drawn at offset (-24, -72).
      for (int t = 0; t < 64; t++) {
        int skip = 0;
        int skipIndex = skipTiles.length;
        while (--skipIndex >= 0) {
          if (skipTiles[skipIndex] == t) {
            skip = 1;
            break;
          }
        }
        if (skip == 0) {
          tileImages[t].getGraphics().drawImage(tileSheet, -((t & 3) * 24), -((t >> 2) * 24), 20);
        }
      }
  
      setLoadProgress(15);
      System.gc();
      objectSheet = Image.createImage("/objects_3510.png");
      setLoadProgress(20);
      // The resource file holds six images, one more image, then two script blocks, and they must
      // be read in this order.
      InputStream stream = new Object().getClass().getResourceAsStream("/res.dat");
      resourceStream = new DataInputStream(stream);
      minimapTiles = readImage();
      markerImage = readImage();
      floorImageB = readImage();
      floorImageA = readImage();
      selectionHighlight = readImage();
      queueIndicator = readImage();
      setLoadProgress(25);
  
      Image marker = readImage();
      // Two 8 x 8 icons are cut from the last image into the HUD, one at x 4 and one at x 20.
      hudGraphics.setClip(4, 4, 8, 8);
      hudGraphics.drawImage(marker, 4, -4, 20);
      hudGraphics.setClip(20, 4, 8, 8);
      hudGraphics.drawImage(marker, 20, 4, 20);
      setLoadProgress(30);
      victoryData = readByteArray();
      setLoadProgress(35);
      ambientData = readByteArray();
      setLoadProgress(40);
      resourceStream.close();
      resourceStream = null;
      System.gc();
      setLoadProgress(55);
      // Uses the first two letters of the platform locale when they are one of five supported
      // languages, and "en" otherwise or when no locale is set.
      localeCode = System.getProperty("microedition.locale");
  
      if (localeCode == null) {
        localeCode = "en";
      } else {
        localeCode = localeCode.substring(0, 2).toLowerCase();

        if (localeCode.equals("en")) {
          localeCode = "en";
        } else if (localeCode.equals("fr")) {
          localeCode = "fr";
        } else if (localeCode.equals("it")) {
          localeCode = "it";
        } else if (localeCode.equals("de")) {
          localeCode = "de";
        } else if (localeCode.equals("es")) {
          localeCode = "es";
        } else {
          localeCode = "en";
        }
      }

      menuStrings = loadStringTable("/menu_" + localeCode + ".dat");
      System.gc();
      font = new Font("/font.font");
      System.gc();
      System.gc();
      setLoadProgress(64);
    } catch (Exception ex) {
    }
  }
  
  private static void drawItemBar() {
    // Clears the item strip and draws one 6 px marker per held item, newest at the left and 9 px
    // apart. The marker row is the item number times 6.
    hudGraphics.setColor(accentColor);
    hudGraphics.fillRect(4, 15, 43, 6);
    hudGraphics.setClip(4, 15, 43, 6);
    int index = heldCount;
    int x = 4;
    
    while (--index >= 0) {
      hudGraphics.drawImage(markerImage, x, 15 - heldItems[index] * 6, 20);
      x += 9;
    }
  }
  
  public void keyPressed(int keyCode) {
    Input.keyPressed(keyCode);
  }
  
  public void keyReleased(int keyCode) {
    Input.keyReleased(keyCode);
  }
  
  public static void playSound(int sound, int count) {
    // Sounds play only while the sound setting is on.
    if (soundOn) {
      Input.playSound(sound, count);
    }
  }
  
  private void repaintScreen() {
    // serviceRepaints blocks until paint returns, so a frame is fully drawn before the loop goes
    // on.
    repaint();
    serviceRepaints();
  }
  
  /**
   * @return Random value from min to max range
   */
  public static int randomRange(int min, int max) {
    if (rng == null) {
      rng = new Random(System.currentTimeMillis());
    }
    
    // nextInt() >>> 1 is never negative, and the range includes both ends: (2, 5) gives 2 + v % 4,
    // from 2 to 5.
    return min + Math.abs(rng.nextInt() >>> 1) % (max - min + 1);
  }

  public static int pickBackgroundColor() {
    // Picks one of two colours at random.
    switch (randomRange(0, 1)) {
      case 0:
        return -7816231;
      case 1:
        return -700250;
      default:
        return -700250;
    }
  }
  
  /**
   * @return Next value of the fixed 20-step shake pattern
   */
  public static int nextWaveValue() {
    ++waveIndex;
    if (waveIndex >= 20) {
      waveIndex = 0;
    }
    
    return waveTable[waveIndex];
  }
  
  public void paint(Graphics graphics) {
    // Everything is drawn inside the 132 x 176 screen. Most states return early through the label.
    // Menu, slide, message and load states fall through to the fade backdrop and progress bar.
    graphics.setClip(0, 0, 132, 176);
    drawScreen: {
      switch (state) {
        case 0:
          // The image is drawn once, centred, and then dropped, so later repaints in state 0 draw
          // nothing new.
          if (copyrightImage != null) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 132, 176);
            graphics.drawImage(copyrightImage, 66, 88 - (copyrightImage.getHeight() >> 1), 17);
            copyrightImage = null;
            System.gc();
          }
          break drawScreen;
        case 2:
        case 12:
        case 66: {
          // Over the world the panel covers the area from menuSlide down, and the world is drawn
          // behind it only once the panel is at rest.
          int panelHeight = 176 - menuSlide;
          if (state != 2 || menuType == 1) {
            if (menuSlide == menuRestY && mapTiles != null) {
              drawWorld(graphics);
              graphics.setClip(0, 0, 132, 176);
            }
      
            graphics.setColor(bgColor);
            graphics.fillRect(0, menuSlide, 132, panelHeight);
            graphics.setColor(0);
            drawFrame(graphics, 0, menuSlide, 131, panelHeight - 1);
          }
                  
          int top = menuSlide;
          if (state == 2) {
            if (menuType == 0) {
              graphics.setColor(accentColor);
              graphics.fillRect(0, 0, 132, 176);
        
              // Each sparkle is clipped to its 24 px cell and picks its sprite row from the object
              // sheet.
              for (int index = 0; index < sparkles.length; index += 5) {
                graphics.setClip(sparkles[index], sparkles[index + 1], 24, 24);
                graphics.drawImage(objectSheet, sparkles[index], sparkles[index + 1]
                        - sparkles[index + 4] * 24, 20);
              }
        
              graphics.setClip(0, 0, 132, 176);
              graphics.drawImage(titleTop, 66, 30, 17);
              graphics.drawImage(titleMiddle, 66, 30 + titleTop.getHeight(), 17);
              graphics.drawImage(titleBottom, 66, 30 + titleTop.getHeight()
                      + titleMiddle.getHeight(), 17);
            } else if (menuType != 1) {
              graphics.setColor(bgColor);
              graphics.fillRect(0, 0, 132, 176);
              graphics.setColor(0);
              drawFrame(graphics, 0, 0, 131, 175);
            }
      
            if (menuType == 3 || menuType == 2 || menuType == 4) {
              menuPanel.draw(graphics, 4, 4);
            } else if (menuType == 5) {
              graphics.drawImage(titleTop, 66, 30, 17);
              graphics.drawImage(titleMiddle, 66, 30 + titleTop.getHeight(), 17);
              graphics.drawImage(titleBottom, 66, 30 + titleTop.getHeight() + titleMiddle.getHeight(), 17);
            }
      
            // Centres the menu: (132 - width) >> 1, so a width of 80 gives 26.
            int menuX = 132 - menu.width >> 1;
            top += 4;
            int selected = menu.selected;
            int[] bounds = menu.itemBounds(selected);
            // The frame around the selected item extends 5 px on each side plus 2 px for the
            // border.
            int frameY = top + bounds[1] + 2;
            int frameLeft = menuX + bounds[0] - 5;
            int frameRight = menuX + bounds[0] + bounds[2] + 5;
            graphics.setColor(0);
            drawFrame(graphics, frameLeft - 2, frameY - 2, frameRight - frameLeft + 4, font.height + 4);
            menu.draw(graphics, menuX, top);
          }

          // Message panels are drawn 4 px below the slide edge, and type 4 adds the minimap.
          if (state == 66) {
            top += 4;

            menuPanel.draw(graphics, 4, top);
            if (screenId == 4) {
              drawMinimap(graphics);
            }
          }
          break;
        }
        case 6:
        case 77:
          drawWorld(graphics);
          break drawScreen;
        // The fade state draws nothing here and falls through to the backdrop below.
        case 11:
          break;
        case 15:
          if (legalImage != null) {
            graphics.setColor(-7816231);
            graphics.fillRect(0, 0, 132, 176);
            graphics.drawImage(legalImage, 66, 88 - (legalImage.getHeight() >> 1), 17);
            legalImage = null;
            System.gc();
          }
          break drawScreen;
        case 88: {
          graphics.setClip(0, 0, 132, 176);
          graphics.setColor(accentColor);
          graphics.fillRect(0, 0, 132, 176);
          int lineHeight = font.height + 2;
          int y = 176 - lineHeight * textLineCount >> 1;
      
          for (int index = 0; index < textLineCount; ++index) {
            Font.offsets = textWaves[index];
            font.drawChars(graphics, textLines[index], 66, y, 1);
            y += lineHeight;
          }
      
          Font.offsets = null;
          graphics.setColor(0);
          drawFrame(graphics, 0, 0, 131, 175);
          break drawScreen;
        }
        default:
          break drawScreen;
      }
    
      graphics.setClip(0, 0, 132, 176);
      // Until the fade ends, the backdrop is checker images in two alternating kinds with 11 px
      // and 7 px gaps, and each row starts with the other kind.
      if (!fadeDone) {
        graphics.setColor(-7816231);
        graphics.fillRect(0, 0, 132, 176);
        boolean light = true;
        boolean rowLight = light;

        for (int y = 7; y < 176; y += checkerLight.getHeight() + 7) {
          for (int x = 11; x < 132; x += checkerLight.getWidth() + 11) {
            if (light) {
              graphics.drawImage(checkerLight, x, y, 20);
            } else {
              graphics.drawImage(checkerDark, x, y, 20);
            }
            light = !light;
          }
          rowLight = !rowLight;
          light = rowLight;
        }

        graphics.drawImage(titleTop, 66, 30, 17);
        graphics.drawImage(titleMiddle, 66, 30 + titleTop.getHeight(), 17);
        graphics.drawImage(titleBottom, 66, 30 + titleTop.getHeight() + titleMiddle.getHeight(), 17);
      }

      // The inner bar width is progress * 112 >> 6, for example 32 gives 56 px.
      if (loadProgress > 0) {
        graphics.setColor(0);
        graphics.drawRect(8, 148, 115, 9);
        graphics.setColor(textColor);
        graphics.fillRect(10, 150, (loadProgress * 112 >> 6) - 1, 5);
        graphics.drawRect(10, 150, (loadProgress * 112 >> 6) - 1, 5);
      }
    }
  
    // Soft labels sit on 8 px high boxes in the bottom corners.
    if (leftSoftLabel != null) {
      int labelWidth = font.stringWidth(leftSoftLabel) + 2;
      graphics.setColor(bgColor);
      graphics.fillRect(0, 168, labelWidth, 8);
      font.drawString(graphics, leftSoftLabel, 1, 176, 36);
    }
  
    if (rightSoftLabel != null) {
      int labelWidth = font.stringWidth(rightSoftLabel) + 2;
      graphics.setColor(bgColor);
      graphics.fillRect(132 - labelWidth, 168, labelWidth, 8);
      font.drawString(graphics, rightSoftLabel, 131, 176, 40);
    }
  
    --frameCounter;
    needsRepaint = false;
  }
  
  private void drawWorld(Graphics graphics) {
    // While shaking, the screen is cleared and everything after is shifted horizontally.
    if (shakeOffset != 0) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 132, 176);
      graphics.translate(shakeOffset, 0);
    }
    
    // The selected entity is drawn first on tile 44, with the highlight on top, clipped to its
    // cell.
    if (selectedEntity != null) {
      int cellX = selectedX - viewX;
      int cellY = selectedY - viewY;
      graphics.setClip(cellX, cellY, 24, 24);
      graphics.drawImage(tileImages[44], cellX, cellY, 20);
      selectedEntity.draw(graphics, viewX, viewY);
      graphics.setClip(cellX, cellY, 24, 24);
      graphics.drawImage(selectionHighlight, cellX, cellY, 20);
    }

    // The view centre is used for culling entities. The start cell and negative offsets place the
    // first tile partly off screen.
    int centerX = viewX + 66;
    int centerY = viewY + 88;
    int startCol = viewX / 24;
    int startRow = viewY / 24;
    int offsetX = -(viewX % 24);
    int offsetY = -(viewY % 24);
    int startIndex = startCol + mapWidth * startRow;
    int cols = 6;
    int rows = 8;
    // Six columns cover the width only while the offset is -12 or more. At -13 they end at x 131,
    // so a seventh column is added; rows work the same way with -16.
    if (offsetX < -12) {
      ++cols;
    }

    if (offsetY < -16) {
      ++rows;
    }

    int cellCount = cols * rows;
    // After each row, the index skips the columns that are not drawn.
    int rowSkip = mapWidth - cols;
    // Tiles 60 and 61 use image 2 in the ground pass, and their own images go on top in the
    // overlay pass.
    tileImages[60] = tileImages[2];
    tileImages[61] = tileImages[2];
    graphics.setClip(0, 0, 132, 176);

    // ground layer
    int x = offsetX;
    int y = offsetY;
    int index = startIndex;
    int left = cols - 1;
    for (int cell = 0; cell < cellCount; ++cell) {
      if (index != selectedTile) {
        byte tile = mapTiles[index];
        // Ground pass: tiles up to 49 plus 60 and 61, drawn under entities. The selected cell is
        // skipped because it is drawn above.
        if (tile <= 49 || tile == 60 || tile == 61) {
          graphics.drawImage(tileImages[tile], x, y, 20);
        }
      }
      x += 24;
      ++index;
      if (left == 0) {
        index += rowSkip;
        x = offsetX;
        y += 24;
        left = cols;
      }
      --left;
    }

    // Entities more than 202 px (Manhattan distance) from the view centre are not drawn.
    for (int entityIndex = 0; entityIndex < entityCount; ++entityIndex) {
      Entity entity = entities[entityIndex];
      if (entity != selectedEntity && !entity.onTop) {
        int dx = entity.pixelX - centerX;
        int dy = entity.pixelY - centerY;
        if (dx < 0) {
          dx = -dx;
        }
  
        if (dy < 0) {
          dy = -dy;
        }
  
        if (dx + dy < 202) {
          entity.draw(graphics, viewX, viewY);
        }
      }
    }
    
    if (!player.onTop && player != selectedEntity) {
      player.draw(graphics, viewX, viewY);
    }

    if (hasShadow && !shadowPlayer.onTop && shadowPlayer != selectedEntity) {
      shadowPlayer.draw(graphics, viewX, viewY);
    }
    
    graphics.setClip(0, 0, 132, 176);
    // Restores the step images before the overlay pass.
    tileImages[60] = floorImageA;
    tileImages[61] = floorImageB;
  
    // overlay layer drawn above the entities
    x = offsetX;
    y = offsetY;
    index = startIndex;
    left = cols - 1;
    for (int cell = 0; cell < cellCount; ++cell) {
      if (index != selectedTile) {
        byte tile = mapTiles[index];
        // Overlay pass: raised tiles from 49 up are drawn over the entities. Tile 49 is drawn in
        // both passes.
        if (tile >= 49) {
          graphics.drawImage(tileImages[tile], x, y, 20);
        }
      }
      x += 24;
      ++index;
      if (left == 0) {
        index += rowSkip;
        x = offsetX;
        y += 24;
        left = cols;
      }
      --left;
    }
    
    // Entities marked onTop are drawn after the overlay. Only spawned ones are checked here.
    for (int entityIndex = staticCount; entityIndex < entityCount; ++entityIndex) {
      Entity entity = entities[entityIndex];
      if (entity.onTop) {
        int dx = entity.pixelX - centerX;
        int dy = entity.pixelY - centerY;
        if (dx < 0) {
          dx = -dx;
        }
        
        if (dy < 0) {
          dy = -dy;
        }
        
        if (dx + dy < 202) {
          entity.draw(graphics, viewX, viewY);
        }
      }
    }
    
    if (player.onTop) {
      player.draw(graphics, viewX, viewY);
    }
    
    if (hasShadow && shadowPlayer.onTop) {
      shadowPlayer.draw(graphics, viewX, viewY);
    }
    
    graphics.setClip(0, 0, 132, 176);
    // While a skippable script runs, the queue indicator replaces the HUD. Otherwise the HUD shows
    // hudOffset pixels above the bottom edge.
    if (cmdTop >= 0) {
      if (queueSkippable) {
        graphics.drawImage(queueIndicator, 4, 4, 20);
      }
    }
    else if (hudOffset > 0) {
      graphics.drawImage(hudPanel, 40, 176 - hudOffset, 20);
    }
    
    // The wipe covers wipeWidth pixels from the right edge.
    if (state == 77) {
      graphics.setColor(bgColor);
      graphics.fillRect(132 - wipeWidth, 0, wipeWidth, 176);
    }
  }
  
  public static void drawMinimapEntity(Graphics graphics, Entity entity) {
    // Draws the entity's 6 px marker if its cell is inside the minimap window. The marker row is
    // kind * 6.
    int col = entity.curCol;
    int row = entity.curRow;
    if (col >= minimapStartX && col < minimapStartX + minimapCols && row >= minimapStartY && row < minimapStartY + minimapRows) {
      int x = 6 * (col - minimapStartX);
      int y = 6 * (row - minimapStartY);
      int spriteY = 6 * entity.kind;
      // Doors whose threshold is met use the open marker, or the solved marker for solved levels
      // in the hub.
      if (entity.kind == 11 && entity.arg1 <= starsCollected) {
        if (levelIndex == menuLevel && levelSolved[entity.param]) {
          spriteY = 126;
        } else {
          spriteY = 120;
        }
      }
      
      x += minimapLeft;
      y += minimapTop;
      // Kinds outside 10 to 12 are raised 3 px within the cell.
      if (entity.kind < 10 || entity.kind > 12) {
        y -= 3;
      }
      
      graphics.setClip(0, minimapTop, 132, 176);
      graphics.clipRect(x, y, 6, 6);
      graphics.drawImage(markerImage, x, y - spriteY, 20);
    }
  }
  
  private static void drawMinimap(Graphics graphics) {
    // Shows a window of at most 13 x 9 cells at 6 px each. A smaller map is centred, for example a
    // width of 9 shifts the left edge by (13 - 9) * 6 >> 1 = 12 px.
    minimapDirty = false;
    minimapLeft = 27;
    minimapTop = 61;
    minimapCols = 13;
    minimapRows = 9;
    if (mapWidth < minimapCols) {
      minimapLeft += (minimapCols - mapWidth) * 6 >> 1;
      minimapCols = mapWidth;
    }

    if (mapHeight < minimapRows) {
      minimapTop += (minimapRows - mapHeight) * 6 >> 1;
      minimapRows = mapHeight;
    }

    // The window starts 6 columns left of and 4 rows above the player, then is clamped inside the
    // map.
    minimapStartX = player.col - 6;
    minimapStartY = player.row - 4;
    if (minimapStartX < 0) {
      minimapStartX = 0;
    } else if (minimapStartX + minimapCols >= mapWidth) {
      minimapStartX = mapWidth - minimapCols;
    }

    if (minimapStartY < 0) {
      minimapStartY = 0;
    } else if (minimapStartY + minimapRows >= mapHeight) {
      minimapStartY = mapHeight - minimapRows;
    }

    graphics.setColor(0);
    drawFrame(graphics, minimapLeft - 2, minimapTop - 2, minimapCols * 6 + 3, minimapRows * 6 + 3);
    int x = minimapLeft;
    int colsLeft = minimapCols;
    int col = minimapStartX;
    
    for (; --colsLeft >= 0; x += 6) {
      int y = minimapTop;
      int rowsLeft = minimapRows;
      int row = minimapStartY;

      while (--rowsLeft >= 0) {
        // The minimap tile sheet is four tiles wide at 6 px, using the same layout as the main
        // tile sheet.
        int tile = mapTiles[col + mapWidth * row];
        graphics.setClip(x, y, 6, 6);
        graphics.drawImage(minimapTiles, x - (tile & 3) * 6, y - (tile >> 2) * 6, 20);
        y += 6;
        ++row;
      }

      ++col;
    }

    // Entities not on top are drawn first, then the player and the shadow, then everything on top,
    // in the same order as drawWorld.
    for (int index = 0; index < entityCount; ++index) {
      Entity entity = entities[index];
      if (!entity.onTop) {
        drawMinimapEntity(graphics, entity);
      }
    }

    if (!player.onTop) {
      drawMinimapEntity(graphics, player);
    }

    if (hasShadow && !shadowPlayer.onTop) {
      drawMinimapEntity(graphics, shadowPlayer);
    }

    for (int index = 0; index < entityCount; ++index) {
      Entity entity = entities[index];
      if (entity.onTop) {
        drawMinimapEntity(graphics, entity);
      }
    }

    if (player.onTop) {
      drawMinimapEntity(graphics, player);
    }
    
    if (hasShadow && shadowPlayer.onTop) {
      drawMinimapEntity(graphics, shadowPlayer);
    }
  }
  
  private static void setView(int x, int y) {
    // Clamps the view inside the map. With a map narrower than the screen the upper bound is
    // negative and x resolves to 0 or below.
    viewX = x < viewMinX ? 0 : (x > viewMaxX ? viewMaxX : x);
    viewY = y < viewMinY ? 0 : (y > viewMaxY ? viewMaxY : y);
  }
  
  public static void setScrollTarget(int col, int row, int speed, int offsetY) {
    // Uses the same centring as setView. offsetY shifts the target, for example by -8 for the
    // scroll back to the player.
    int x = col * 24 - 54;
    int y = row * 24 - 76 + offsetY;
    scrollTargetX = x < viewMinX ? 0 : (x > viewMaxX ? viewMaxX : x);
    scrollTargetY = y < viewMinY ? 0 : (y > viewMaxY ? viewMaxY : y);
    scrollSpeed = speed;
  }
  
  private static void scrollView() {
    // Each axis moves by scrollSpeed without overshooting. From 100 toward 130 at speed 12 it goes
    // 112, 124, 130, and the next call sees arrival and clears the target.
    boolean arrived = true;
    if (scrollTargetX < viewX) {
      viewX -= scrollSpeed;
      if (scrollTargetX > viewX) {
        viewX = scrollTargetX;
      }

      arrived = false;
    }

    if (scrollTargetX > viewX) {
      viewX += scrollSpeed;
      if (scrollTargetX < viewX) {
        viewX = scrollTargetX;
      }

      arrived = false;
    }

    if (scrollTargetY < viewY) {
      viewY -= scrollSpeed;
      if (scrollTargetY > viewY) {
        viewY = scrollTargetY;
      }

      arrived = false;
    }

    if (scrollTargetY > viewY) {
      viewY += scrollSpeed;
      if (scrollTargetY < viewY) {
        viewY = scrollTargetY;
      }

      arrived = false;
    }

    if (arrived) {
      scrollTargetX = -1;
    }
  }
  
  private static boolean isOnScreen(int col, int row) {
    // True when at least half of the 24 px cell is on screen in each axis: x from viewX - 12 up to
    // but not including viewX + 120 (132 - 12).
    int x = col * 24;
    int y = row * 24;
    return x >= viewX - 12 && x < viewX + 120 && y >= viewY - 12 && y < viewY + 164;
  }
  
  // plays the sound only when the cell is on screen
  public static void playSoundIfVisible(int sound, int col, int row) {
    if (isOnScreen(col, row)) {
      playSound(sound, 1);
    }
  }
  
  private static void drawStarCount() {
    // Redraws the remaining-target digit in the HUD for levels other than the hub, then updates
    // door frames and the exit.
    hudGraphics.setClip(0, 0, 51, 28);
    hudGraphics.setColor(accentColor);
    hudGraphics.fillRect(13, 4, 6, 7);
    if (levelIndex > menuLevel) {
      font.drawString(hudGraphics, Integer.toString(targetCount - starsCollected), 13, 4, 0);
    }
    
    // Placed doors whose threshold is met show frame 0, or frame 2 in the hub when their level is
    // solved.
    int entityIndex = staticCount;

    while (--entityIndex >= 0) {
      Entity entity = entities[entityIndex];
      if (entity.kind == 11 && entity.arg1 <= starsCollected) {
        if (levelIndex == menuLevel && levelSolved[entity.param]) {
          entity.frame = 2;
        }
        else {
          entity.frame = 0;
        }
      }
    }
    
    // all targets done: open the exit, scrolling to it when it is off screen
    if (targetCount == starsCollected) {
      // Scans from the end, so the exit found is the last tile 48 in map order.
      entityIndex = mapTiles.length;
      
      while (--entityIndex >= 0) {
        if (mapTiles[entityIndex] == 48) {
          break;
        }
      }
      
      if (entityIndex > 0) {
        // Turns the map index back into a cell: index 50 with width 12 gives row 4, col 2.
        int targetY = entityIndex / mapWidth;
        int targetX = entityIndex - mapWidth * targetY;
        if (isOnScreen(targetX, targetY)) {
          setTile(targetX, targetY, 47);
        }
        else {
          // The script runs in file order: scroll to the exit, wait 10, write tile 47 there, wait
          // 10, scroll back to the player. It replaces any running stack.
          byte[] commandData = new byte[]{12, 104, (byte) targetX, (byte) targetY, 0, 102, 10, 0, 47, 1, (byte) targetX, (byte) targetY, 0, 102, 10, 0, 12, 103, 0, 0};
          loadCommands(commandData, true);
          cmdDelay = 5;
        }
      }
    }
  }
  
  private static void beginSlideIn() {
    // Slide-in starts fully covered and shrinks the cover. Slide-out starts uncovered and grows
    // it, and state 77 steps both until done.
    wipeWidth = 132;
    wipeDir = -1;
    setState(77);
  }
  
  private static void beginSlideOut() {
    wipeWidth = 0;
    wipeDir = 1;
    setState(77);
  }
  
  private static boolean stepSlide() {
    // Moving in from 132 the width goes 116, 100, ..., -12, finishing after 9 ticks.
    wipeWidth += wipeDir * 16;
    if (wipeDir == 1) {
      return wipeWidth >= 132;
    }
    return wipeWidth <= 0;
  }
  
  private static void updateHud() {
    hudGraphics.setClip(0, 0, 51, 28);
    hudGraphics.setColor(accentColor);
    hudGraphics.fillRect(29, 4, 18, 7);
    String text = Integer.toString(levelTime);

    // Pads the time to three digits, for example 7 becomes "007".
    while (text.length() < 3) {
      text = '0' + text;
    }
    
    font.drawString(hudGraphics, text, 29, 4, 0);
  }
  
  private static void openMenu(int type, int selection) {
    int[] items = null;
    boolean replacing = false;
    switch (type) {
      case 0: {
        // Seven sparkles with random positions inside the screen, speeds from 2 to 5 and one of
        // three sprite rows.
        sparkles = new short[35];
        int index = 0;

        while (index < sparkles.length) {
          sparkles[index++] = (short) randomRange(0, 108);
          sparkles[index++] = (short) randomRange(0, 152);
          sparkles[index++] = (short) randomRange(2, 5);
          sparkles[index++] = (short) randomRange(2, 5);
          sparkles[index++] = (short) randomRange(Entity.spriteRows[9], Entity.spriteRows[9] + 2);
        }
      
        // The continue item (17) appears only when a level has been built or a save exists, and
        // handleMenuSelect shifts the selection to match.
        if (!levelReady && !hasSave) {
          items = new int[]{13, 30};
        }
        else {
          items = new int[]{17, 13, 30};
        }
        break;
      }
      case 1: {
        int soundItem;
        if (soundOn)
          soundItem = 5;
        else
          soundItem = 6;
  
        // The hub version has two fewer items, which handleMenuSelect offsets by adding 2.
        if (levelIndex == menuLevel) {
          items = new int[]{soundItem, 14};
        }
        else {
          items = new int[]{9, 10, soundItem, 14};
        }
        
        replacing = true;
        break;
      }
      case 2:
        items = new int[]{14, 11};
        menuPanel = new RichTextView(menuStrings[12], tileImages, 124, 163, font);
        break;
      case 3:
        items = new int[]{0, 1};
        menuPanel = new RichTextView(menuStrings[18], tileImages, 124, 163, font);
        break;
      case 4:
        items = new int[]{14};
        menuPanel = new RichTextView(menuStrings[31], tileImages, 124, 163, font);
        break;
      case 5:
        items = new int[]{32, 33, 34, 35, 36};
        break;
      default:
        break;
    }
  
    int length = items.length;
    
    String[] labels = new String[length];
    
    for (int index = length; --index >= 0; labels[index] = menuStrings[items[index]]) {
    }
    
    menu = new Menu(null, labels, font, 2);
    menuType = type;
    // Panel height is capped at 163, and the rest position leaves 13 px below it, so a 60 px menu
    // rests at 176 - 73 = 103.
    int menuHeight = menu.height;
    if (menuHeight >= 163) {
      menuHeight = 163;
    }
    
    menuRestY = 176 - (menuHeight + 13);
    // A replacing menu starts below the screen and slides up through state 12.
    if (replacing) {
      menuSlide = 176;
      nextState = 2;
      setState(12);
    }
    else {
      menuSlide = menuRestY;
      // During a wipe the menu waits until the wipe ends instead of cutting it short.
      if (state == 77) {
        nextState = 2;
      }
      else {
        setState(2);
      }
    }
    
    if (selection >= 0) {
      menu.selected = selection;
    }
  }
  
  public static void showMessage(int type, boolean replace, int value) {
    String text = null;
    switch (type) {
      case 0:
        text = tutorialText;
        break;
      case 1: {
        String[] keys = new String[]{"%skulls%"};
        int[] values = new int[]{value};
        // The count message uses one string for a value of 1 and another for everything else, with
        // the number put in place of the placeholder.
        if (value == 1) {
          text = formatWithValues(menuStrings[22], keys, values);
          break;
        }
        text = formatWithValues(menuStrings[23], keys, values);
        break;
      }
      case 2:
        text = menuStrings[41];
        break;
      case 3:
        text = menuStrings[21];
        break;
      case 4:
        text = "";
        break;
      case 5:
        text = menuStrings[37];
        break;
      case 6:
        text = menuStrings[38];
        break;
      case 7:
        text = menuStrings[39];
        break;
      case 8:
        text = menuStrings[42];
        break;
      case 9:
        text = menuStrings[40];
        break;
      default:
        break;
    }

    // Type 4 keeps the panel at its full 163 px, and other types fit the panel to their text.
    menuPanel = new RichTextView(text, tileImages, 124, 163, font);
    screenId = type;
    if (type != 4) {
      menuPanel.fitHeight();
    }
    
    int panelHeight = menuPanel.height;
    if (panelHeight >= 163) {
      panelHeight = 163;
    }
    
    menuRestY = 176 - (panelHeight + 13);
    // With replace the panel slides up from the bottom. Otherwise it appears at rest at once.
    if (replace) {
      menuSlide = 176;
      nextState = 66;
      setState(12);
    }
    else {
      menuSlide = menuRestY;
      setState(66);
    }
  }
  
  public void handleMenuSelect() {
    boolean save = false;
    int selected = menu.selected;
    switch (menuType) {
      case 0:
        // With the continue item present, indexes shift down by one, so continue is -1.
        if (levelReady || hasSave) {
          --selected;
        }
  
        switch (selected) {
          case -1:
            // Continue resumes a built level through the entry wipe, or otherwise starts at the
            // hub title.
            if (levelReady) {
              setState(5);
              break;
            }
            levelIndex = menuLevel;
            setState(3);
            break;
          case 0:
            if (!hasSave && !levelReady) {
              resetProgress(false);
              lastLevel = -1;
              levelIndex = menuLevel;
              // Setting state directly makes the message's prevState 3, so closing the message
              // goes on to the hub title.
              if (noSave) {
                state = 3;
                showMessage(3, false, 0);
                break;
              }
              setState(3);
              break;
            }
            // With progress present a confirmation menu opens with its second item preselected.
            openMenu(3, 1);
            break;
          case 1:
            openMenu(4, -1);
            break;
          default:
            break;
        }
        break;
      case 1:
        if (levelIndex == menuLevel) {
          // The hub menu lacks the first two items, so adding 2 lines it up with the full list.
          selected += 2;
        }
  
        switch (selected) {
          case 0:
            setState(7);
            break;
          case 1:
            selectLevel(menuLevel);
            break;
          case 2:
            // Toggling sound stops any playing sound, is saved, and resumes play.
            soundOn = !soundOn;
            if (!soundOn) {
              Input.stopSound();
            }
    
            save = true;
            setState(6);
            break;
          case 3:
            openMenu(0, -1);
            break;
          default:
            break;
        }
        break;
      case 2:
        switch (selected) {
          case 0:
            openMenu(0, -1);
            break;
          case 1:
            quitGame();
            break;
          default:
            break;
        }
        break;
      case 3:
        switch (selected) {
          case 0:
            resetProgress(false);
            lastLevel = -1;
            levelIndex = menuLevel;
            setState(3);
            break;
          case 1:
            openMenu(0, -1);
            break;
          default:
            break;
        }
        break;
      case 4:
        switch (selected) {
          case 0:
            openMenu(0, -1);
            break;
          default:
            break;
        }
        break;
      case 5: {
        String language = "";
        switch (selected) {
          case 0:
            language = "en";
            break;
          case 1:
            language = "fr";
            break;
          case 2:
            language = "it";
            break;
          case 3:
            language = "de";
            break;
          case 4:
            language = "es";
            break;
          default:
            break;
        }
  
        try {
          // Menu strings are reloaded only when the choice differs from the current locale. Level
          // names are always loaded.
          if (language.equals(localeCode.toLowerCase())) {
            nameStrings = loadStringTable("/names_" + localeCode + ".dat");
          } else {
            localeCode = language;
            menuStrings = loadStringTable("/menu_" + localeCode + ".dat");
            nameStrings = loadStringTable("/names_" + localeCode + ".dat");
          }
        } catch (IOException ex) {
        }
  
        openMenu(0, -1);
        playSound(12, 1);
        break;
      }
      default:
        break;
    }

    if (save) {
      saveGame();
    }
  }
  
  /**
   * @return New Entity, or null when its list is full
   */
  private static Entity spawnEntity(int kind, int col, int row) {
    // Checks the pool first, then the kind list. A full list gives its slot back and returns null.
    if (entityCount >= 50) {
      return null;
    }
    
    int direction = 0;
    // Unpacks the direction the same way as initLevel.
    if (kind > 15) {
      direction = (kind - 15) % 4;
      kind = 15 + (kind - 15 >> 2);
    }
    
    // Kind 16 places the shadow outside the pool and does not use a slot.
    if (kind == 16) {
      shadowPlayer.place(col, row, direction, kind);
      hasShadow = true;
      return shadowPlayer;
    }
    
    Entity entity = entities[entityCount++];
    // Kind 9 needs room in both triggers and switches.
    if (kind < 9) {
      if (triggerCount < 25) {
        triggers[triggerCount++] = entity;
      }
      else {
        --entityCount;
        entity = null;
      }
    }
    else if (kind == 9) {
      if (triggerCount < 25 && switchCount < 9) {
        triggers[triggerCount++] = entity;
        switches[switchCount++] = entity;
      }
      else {
        --entityCount;
        entity = null;
      }
    }
    else if (kind <= 14) {
      if (moverCount < 50) {
        movers[moverCount++] = entity;
      }
      else {
        --entityCount;
        entity = null;
      }
    }
    else if (propCount < 10) {
      props[propCount++] = entity;
    }
    else {
      --entityCount;
      entity = null;
    }
    
    if (entity != null) {
      entity.place(col, row, direction, kind);
    }

    return entity;
  }
  
  // Moves the entity with the given id to the end of the list so it can be dropped
  private static Entity removeFromArray(int id, int count, Entity[] list) {
    Entity found = null;
    // The matched entry swaps with the last live one, so the caller's decremented count drops it.
    // Order in the list is not kept.
    int index = count;
    
    while (--index >= 0) {
      found = list[index];
      if (found.id == id) {
        break;
      }
    }
    
    if (index != --count) {
      Entity swap = list[index];
      list[index] = list[count];
      list[count] = swap;
    }
    return found;
  }
  
  public static void destroyEntity(int id) {
    // The shadow is never in the pool, so removing it only clears hasShadow.
    if (id == -2) {
      hasShadow = false;
      return;
    }
    
    Entity entity = removeFromArray(id, entityCount, entities);
    --entityCount;
    int kind = entity.kind;
    if (kind < 9) {
      removeFromArray(id, triggerCount, triggers);
      --triggerCount;
    }
    else if (kind == 9) {
      removeFromArray(id, triggerCount, triggers);
      --triggerCount;
      removeFromArray(id, switchCount, switches);
      --switchCount;
    }
    else if (kind <= 14) {
      removeFromArray(id, moverCount, movers);
      --moverCount;
    }
    else {
      removeFromArray(id, propCount, props);
      --propCount;
    }
  }
  
  public static Entity entityAt(int col, int row) {
    // Searches only placed entities by their resting cell.
    int index = staticCount;
    
    while (--index >= 0) {
      Entity entity = entities[index];
      if (entity.col == col && entity.row == row) {
        return entity;
      }
    }
    return null;
  }
  
  private static Entity findById(int id) {
    // Searches every live pool entity, since swaps mean ids do not match indices.
    int index = entityCount;
    
    while (--index >= 0) {
      Entity entity = entities[index];
      if (entity.id == id) {
        return entity;
      }
    }
    return null;
  }
  
  private static Entity findBlockingEntity(int col, int row) {
    // Searches only spawned entities by their current cell and skips a match in state 16.
    int index = entityCount;
    Entity entity;
    do {
      --index;
      if (index < staticCount) {
        return null;
      }
      entity = entities[index];
    } while (entity.curCol != col || entity.curRow != row);

    if (entity.state == 16) {
      return null;
    }
    return entity;
  }
  
  public static Entity findByKind(int kind, int param) {
    // Finds a placed entity by kind and param, for example the exit with a given param.
    int index = staticCount;
    
    while (--index >= 0) {
      Entity entity = entities[index];
      if (entity.param == param && entity.kind == kind) {
        return entity;
      }
    }
    return null;
  }
  
  public static String formatWithValues(String text, String[] keys, int[] values) {
    // Each key replaces only its first occurrence.
    int index = keys.length;
    
    while (--index >= 0) {
      text = replacePlaceholder(text, keys[index], values[index]);
    }
    
    return text;
  }
  
  public static String replacePlaceholder(String text, String key, int value) {
    // Example: "%time%" with 42 turns "Best %time%" into "Best 42".
    int position = text.indexOf(key);
    if (position > -1) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(text.substring(0, position));
      buffer.append(value);
      buffer.append(text.substring(position + key.length()));
      return buffer.toString();
    }
    return text;
  }
  
  /**
   * Record layout, shared with saveGame: boolean sound, int totalStars, int level, slotCount ints
   * of bestTimes, slotCount booleans of levelSolved, boolean mirrored. Both sides loop from the
   * last slot down, so the order matches. With 22 slots that is 1 + 4 + 4 + 88 + 22 + 1 = 120
   * bytes. A read error returns false after some fields may already have been overwritten.
   */
  private static boolean loadSaveData() {
    byte[] record = Input.readRecord(0);
    if (record == null) {
      return false;
    }
    
    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
      DataInputStream input = new DataInputStream(byteStream);
      soundOn = input.readBoolean();
      totalStars = input.readInt();
      lastLevel = input.readInt();
      
      int index = slotCount;
      
      while (--index >= 0) {
        bestTimes[index] = input.readInt();
      }
      
      index = slotCount;
      
      while (--index >= 0) {
        levelSolved[index] = input.readBoolean();
      }
      
      mirrored = input.readBoolean();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }
  
  private static boolean saveGame() {
    // The level field holds the running level, or lastLevel when in the hub, so loading later
    // knows which door to return to.
    if (noSave) {
      return false;
    }
    
    byte[] data;
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(byteStream);
      output.writeBoolean(soundOn);
      output.writeInt(totalStars);
      if (levelIndex == menuLevel) {
        output.writeInt(lastLevel);
      }
      else {
        output.writeInt(levelIndex);
      }
      
      int index = slotCount;
      
      while (--index >= 0) {
        output.writeInt(bestTimes[index]);
      }
      
      index = slotCount;
      
      while (--index >= 0) {
        output.writeBoolean(levelSolved[index]);
      }
      
      output.writeBoolean(mirrored);
      data = byteStream.toByteArray();
      output.close();
      byteStream.close();
    } catch (Exception ex) {
      return false;
    }
    
    return Input.writeRecord(0, data);
  }
  
  public static void resetProgress(boolean flipWorld) {
    // A world flip keeps best times and toggles mirroring. A full reset clears times and turns
    // mirroring off. Both clear solved flags and stars.
    totalStars = 0;
    int index;
    if (flipWorld) {
      mirrored = !mirrored;
      
      index = slotCount;
      
      while (--index >= 0) {
        levelSolved[index] = false;
      }
    }
    else {
      index = slotCount;
      
      while (--index >= 0) {
        bestTimes[index] = 0;
      }
      
      index = slotCount;
      
      while (--index >= 0) {
        levelSolved[index] = false;
      }
      
      mirrored = false;
    }
  }
  
  public void startThread() {
    // Starts the loop only when no thread is set, and clears stopped first.
    if (thread == null) {
      thread = new Thread(this);
      stopped = false;
      thread.start();
    }
  }
  
  public void stopThread() {
    if (thread != null) {
      // The loop ends after its current pass. Clearing thread lets startThread create a new one.
      stopped = true;
      thread = null;
    }
  }
  
  public void showNotify() {
    // Resuming display starts the three-pass idle countdown.
    idleCounter = 3;
  }
  
  public static Image readImage() throws IOException {
    System.gc();
    // Blocks are an int length followed by that many bytes, read from the currently open
    // resourceStream.
    byte[] data = new byte[resourceStream.readInt()];
    resourceStream.readFully(data);
    return Image.createImage(data, 0, data.length);
  }
  
  private static String[] loadStringTable(String path) throws IOException {
    // String tables are an int count followed by that many UTF strings.
    InputStream stream = path.getClass().getResourceAsStream(path);
    resourceStream = new DataInputStream(stream);
    int count = resourceStream.readInt();
    String[] strings = new String[count];
    for (int index = 0; index < count; ++index) {
      strings[index] = resourceStream.readUTF();
    }
    
    resourceStream.close();
    resourceStream = null;
    System.gc();
    return strings;
  }
  
  private static void skipResources(int count) throws IOException {
    // Skips count length-prefixed blocks.
    while (count > 0) {
      int size = resourceStream.readInt();
      resourceStream.skip(size);
      --count;
    }
  }
  
  private static byte[] readByteArray() throws IOException {
    System.gc();
    byte[] data = new byte[resourceStream.readInt()];
    resourceStream.readFully(data);
    return data;
  }
  
  private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
    // drawRect covers width + 1 by height + 1 pixels, so callers pass 131 and 175 to outline the
    // whole 132 x 176 screen.
    graphics.setStrokeStyle(1);
    graphics.drawRect(x, y, width, height);
  }

}
