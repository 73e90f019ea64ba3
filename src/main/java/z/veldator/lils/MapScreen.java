/*
 * Loads an isometric room from map, tile-definition and sprite resources, and paints its floor,
 * edge walls and static objects once into a back buffer. Each frame then blits a scrolled 240 by
 * 320 window of that buffer, with animated effects, character heads, the player and a selection
 * marker on top. Key handlers set movement flags, and tick turns them into 8 px steps checked
 * against the cellFlags grid; every committed step picks the selection again through
 * updatePlayerTarget and computePromptFlags. A selection drives processState and checkEvents over
 * the progress entries from loadPuzzleData, which can record marks, show dialogue lines, switch
 * maps, or start a chapter fade or an ending screen. enterStage does the map switch and needs
 * loadSprites and loadPuzzleData to have run first; most progress, text and camera state is static
 * and shared with MainCanvas and Mid.
 */
package z.veldator.lils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.j2me.graphics.PackedSprite;
import z.veldator.j2me.util.ResourceLoader;

public final class MapScreen {

  /**
   * While this is false, paint draws nothing but the black fill; enterStage clears it for the
   * whole reload and sets it again at the end.
   */
  public static boolean ready = false;

  /**
   * Top-left of the visible window in back-buffer pixels, set by clampCamera; renderBuffer zeroes
   * both before painting, because drawProps subtracts them.
   */
  static int scrollX = 0;
  static int scrollY = 0;

  /**
   * Player position in back-buffer pixels. setPlayerTile stores (column - row) × 8 + offsetX and
   * (column + row) × 4 + edgeHeight, and moveWithCollision changes it in steps of 8 px or less.
   */
  static int playerX = 6;

  static int playerY = 21;

  /**
   * Player cell, kept in step with playerX and playerY through pixelToColumn and pixelToRow;
   * setPlayerTile falls back to cell (6, 21) when given -1, -1.
   */
  static int cellX = 6;

  static int cellY = 21;

  /**
   * Paint order for up to five figures: -2 marks an empty slot, -1 the player, and any other value
   * an index into characterInfo. loadMap resets every slot to -2 and fills one per head,
   * enterStage then puts the player in slot 4, and sortDrawOrder keeps the slots sorted.
   */
  byte[] drawOrder = new byte[5];

  /**
   * Movement flags set by onKeyPressed and cleared by onKeyReleased; tick passes all four to
   * moveWithCollision each frame, and diagonal keys set two at once.
   */
  public boolean moveLeft;

  public boolean moveRight;

  public boolean moveUp;

  public boolean moveDown;

  /**
   * drawPlayer draws the player sprite only while this is 0.
   */
  public int stance = 0;

  /**
   * Picks the player's animation: moveWithCollision sets 5 for left, 4 for right, 0 or 1 for up
   * and 2 or 3 for down.
   */
  public static int facing = 3;

  /**
   * Added to every isometric x before drawing, computed in loadMap; pixelToColumn and pixelToRow
   * expect it already removed from x.
   */
  private int offsetX;

  /**
   * Floor tile, edge wall tile and its shadow version, loaded per map in loadMap; backBuffer
   * receives the static scene from renderBuffer.
   */
  Image floorTile;
  Image edgeTile;
  Image edgeShadowTile;
  Image backBuffer;

  /**
   * Index 0 holds the shared object sprites from o0.aej and index 1 the current stage's; the set
   * number stored with a prop or placed character picks the entry.
   */
  PackedSprite[] spriteSets = new PackedSprite[2];
  PackedSprite girlSprite;

  /**
   * Map size from the high and low nibbles of the first map byte; the cell grid is twice as wide
   * and twice as high, so a cell's flat index is row × (mapWidth << 1) + column.
   */
  public int mapHeight = 0;
  public int mapWidth = 0;

  /**
   * Back-buffer size in floor tiles of 32 by 16 px, set in loadMap and used by drawFloor and
   * drawFloorEdges.
   */
  public int floorRows = 0;

  public int floorColumns = 0;

  /**
   * Per tile set and tile: 0 sprite frame, 1 and 2 draw offset, 3 and 4 marker offset, 5 and 6
   * flags; loadTileData writes only these seven of the nine slots. Flag 6 decides whether objects
   * of a tile type are drawn and put into cellFlags.
   */
  short[][][] tileData;
  /**
   * Flat lists of (dx, dy) cell offsets per tile set and tile; markObjectCells swaps each pair for
   * mirrored objects.
   */
  byte[][][] overlapOffsets;
  byte[][][] footprintOffsets;
  /**
   * One row per prop: 0 tile, 1 tile set, 2 column, 3 row, 4 mirrored flag, 5 animation number (0
   * for none), 6 the packed byte's low nibble, 7 solid flag.
   */
  short[][] props;

  /**
   * Selection indices share one range: placed character i is i + 1, prop i is i + propBase, and
   * characterInfo entry i is i + characterBase + propBase. With 3 placed characters and 5 props,
   * propBase is 4 and characterBase 6, so character 0 is 1, prop 0 is 4 and head 0 is 10.
   */
  int propBase = 0;
  int characterBase = 0;

  /**
   * Placed character figures, laid out like props but without the solid flag, hence seven columns.
   */
  short[][] characters;
  // Two object slots per cell: low and high byte, top two bits the kind, low six bits the prop index.
  short[] cellFlags;
  /**
   * Per head figure: column, row, an id taken from the first two digits of its sprite name, and a
   * slot loadMap sets to 0. The id is matched against ProgressEntry.id and picks the head's name
   * text.
   */
  int[][] characterInfo;

  /**
   * One head sprite per characterInfo entry, drawn by drawHead and drawHeadsNear.
   */
  public static PackedSprite[] headSprites;

  /**
   * Dialogue portraits; drawDialog uses part speakerIndex - 1, or part 3 when speakerIndex is -1.
   */
  public static PackedSprite bigHeads;

  /**
   * Selection index of the object that claims each cell, 0 for none; findNearbyObject scans it
   * around the player.
   */
  byte[] cellOccupant;
  /**
   * Four-byte records in the order triggerEvent reads them: the object's selection index less one,
   * start column, start row and target map.
   */
  public byte[] triggerData;
  /**
   * Stage number (file byte plus one) that names the def and o files for tile set 1.
   */
  public byte stage;

  /**
   * currentMap is stored in marks and filters steps by map; chapter is set from a state in the 200
   * range.
   */
  public static int currentMap = 0, chapter = 0;
  /**
   * Stays -1 until a state of 300 or more arrives; then holds the ending number that picks the end
   * texts.
   */
  public static byte ending = -1;
  /**
   * Added to score each time a group moves an entry to a different state in checkEvents.
   */
  public static int score = 0;
  public static int scoreStep = 10;
  /**
   * Debug snapshot of {id, state} pairs; each save appends to it, so on restore the newest pair
   * for an id wins.
   */
  private Vector stateSnapshot;
  /**
   * Debug copies of the mark lists, written and read by syncMarks.
   */
  private static Vector backupLookedMarks;
  private static Vector backupTakenMarks;

  /**
   * Map and start cell of the last remembered debug enterStage, which the default key restarts at.
   */
  private static int savedMap;

  private static int savedStartX;

  private static int savedStartY;

  /**
   * Debug autoAdvance position: the next line and text group shown when paging through every text
   * file.
   */
  private static int textIndex = 0, textGroup = -1;
  private static boolean autoAdvance = false;
  /**
   * One flag per prompt kind; activateSelection runs uiState 1 + i for each set flag i, in index
   * order.
   */
  private static boolean[] promptFlags = new boolean[6];
  /**
   * Saved {id, state} pairs applied to entries in loadPuzzleData when MainCanvas.saveState is not
   * -1.
   */
  public static Vector savedProgress;
  /**
   * ProgressEntry list from puzzlepersm.dat in file order; the entry with id -1 is used whenever
   * no head figure is selected and reads the girl text file.
   */
  public static Vector progressEntries;
  /**
   * Id of the group whose file textLines holds; -2 matches no id (-1 is the girl file), so the
   * first request always loads.
   */
  public static int loadedTextGroup = -2;
  /**
   * Lines of the loaded text file, indexed by a talk step's value.
   */
  public static String[] textLines;

  /**
   * MainCanvas.nowTicks of the last trigger transition, read by activateSelection.
   */
  static long lastMoveTime = 0L;

  /**
   * Marks are int pairs {map, selection index less one}; lookedMarks and takenMarks are the live
   * lists, and initMarks seeds them from the saved ones.
   */
  public static Vector savedLookedMarks;
  public static Vector lookedMarks;
  public static Vector takenMarks;
  public static Vector savedTakenMarks;
  /**
   * Set when no line is left to show or a group completes without changing state;
   * onDialogueKeyPressed returns to uiState 0 when this is set after checkEvents.
   */
  private static boolean dialogDone = false;
  /**
   * Where the talk step on screen lives, kept until the player reads past it: entry position in
   * progressEntries, group index and step index.
   */
  private static boolean pendingMark = false;
  private static int pendingEntry;
  private static int pendingGroup;
  private static int pendingStep;
  /**
   * Set when the current line wraps to more than three lines; textScroll then moves three lines
   * per key press.
   */
  private static boolean textOverflow = false;
  private static int textScroll = 0;
  /**
   * Speaker of the current line: a step's subject, -1 for the girl box, or -2 while processState
   * has found no line.
   */
  private static int speakerIndex = -1;
  private static int lineIndex = -1;
  private static String currentLine;

  /**
   * Entry last examined by processState.
   */
  ProgressEntry currentEntry = null;
  /**
   * Graphics of backBuffer, taken in renderBuffer.
   */
  Graphics scratchGraphics = null;

  /**
   * renderBuffer sets these from the difference between the computed size and the buffer's size;
   * since the buffer is made at exactly that size, both come to 0.
   */
  int bufferOffsetX = 0;
  int bufferOffsetY = 0;
  /**
   * Back-buffer size recorded in renderBuffer; clampCamera reads bufferWidth.
   */
  int bufferWidth = 0;
  int bufferHeight = 0;
  /**
   * When set, isBlocked reports every cell free, though slide choice in moveWithCollision still
   * uses isCellBlocked.
   */
  boolean collisionDisabled = false;

  /**
   * 0 is free movement and 1 dialogue; 2 to 6 come from prompt flags 1 to 5 through
   * activateSelection. paint shows the plain scene in every state but 1.
   */
  public static int uiState = 0;
  /**
   * Selection index in the range described at propBase, or -1 for none.
   */
  int selectedIndex = -1;
  /**
   * Buffer position of the selected prop or placed character, from propScreenX and propScreenY;
   * drawNameTag adds the tile's marker offset.
   */
  int cursorX = 0;
  int cursorY = 0;

  /**
   * Target maps grouped for trip labels: drawNameTag shows texts[71 + group] for the group that
   * holds a trigger's map. Map 12 is in groups 3 and 5, and the scan does not stop at the first
   * match, so it gets group 5's text.
   */
  private static final int[][] destinationGroups = {
    {0},
    {1, 14, 20, 21, 29},
    {11, 16, 17, 19},
    {2, 3, 4, 12},
    {18, 30},
    {12, 13, 24, 28},
    {5, 15, 23},
    {27},
    {22, 32},
    {25, 26},
    {6},
    {31},
  };

  /**
   * Props already repainted over the player this frame, at most six; drawInFrontOfPlayer resets
   * the count when it finishes.
   */
  int drawnCount = 0;
  int[] drawnIds = new int[6];
  /**
   * Height of the edge tile image; the floor starts this far down in the buffer.
   */
  int edgeHeight = 0;

  /**
   * onKeyPressed ignores every key while enterStage runs.
   */
  static boolean busy = false;

  /**
   * Set to 2 and 7 when a chapter fade starts in checkEvents or applyEntryState.
   */
  public static byte nextSubState;
  public static byte nextState;

  // 14 rows of 10 cells, the last byte flags a finished fade.
  static byte[] fadeGrid;

  static {
    String[] languagePackNames = {
      "gameText_EN.data",
      "gameText_FR.data",
      "gameText_DE.data",
      "gameText_IT.data",
      "gameText_ES.data"
    };
    String[] promptLabelKeys = {"TALK", "TAKE", "STATE", "TIME", "USE", "LOOK"};
  }

  public MapScreen(Mid midlet, MainCanvas display) {}

  /**
   * Pads the stage number to two digits, so stage 3 loads o03.aej and stage 12 loads o12.aej, into
   * sprite set 1; the same file is loaded a second time for preload.
   */
  private void loadStageSprite(int stageNumber) {
    String number;
    if (stageNumber < 10) {
      number = "0" + stageNumber;
    } else {
      number = String.valueOf(stageNumber);
    }
    this.spriteSets[1] =
        new PackedSprite(ResourceLoader.getInstance().loadBytes("o" + number + ".aej"), 30000, false);
    PackedSprite.preload(ResourceLoader.getInstance().loadBytes("o" + number + ".aej"));
  }

  /**
   * Loads sprite set 0 and the player sprite; both must exist before renderBuffer or paint draws
   * set 0 objects or the player.
   */
  public final void loadSprites() {
    this.spriteSets[0] = new PackedSprite(ResourceLoader.getInstance().loadBytes("o0.aej"), 30000, false);
    PackedSprite.preload(ResourceLoader.getInstance().loadBytes("o0.aej"));
    this.girlSprite = new PackedSprite(ResourceLoader.getInstance().loadBytes("girl.aej"), 3000, true);
  }

  /**
   * Drops the tile definitions; releaseStageData calls this, and loadTileData rebuilds all three
   * arrays.
   */
  public final void clearTileData() {
    this.tileData = null;
    this.footprintOffsets = null;
    this.overlapOffsets = null;
  }

  /**
   * Set 0 comes from def0.def and set 1 from the stage's file; stage 3 reads def03.def. Each tile
   * has five signed bytes: sprite frame, x and y draw offset, and the marker's x and y offset.
   * These are followed by overlapOffsets and footprintOffsets as counted lists of (dx, dy) pairs.
   * After all tiles, a second pass gives two booleans per tile for flags 5 and 6. A read failure
   * is printed and keeps the sets filled so far.
   */
  public final void loadTileData(int stageNumber) {
    try {
      this.tileData = new short[2][][];
      this.footprintOffsets = new byte[2][][];
      this.overlapOffsets = new byte[2][][];

      for (int set = 0; set < this.tileData.length; ++set) {
        byte[] data;
        if (set == 0) {
          data = ResourceLoader.getInstance().loadBytes("def0.def");
        } else {
          String number;
          if (stageNumber < 10) {
            number = "0" + stageNumber;
          } else {
            number = String.valueOf(stageNumber);
          }

          data = ResourceLoader.getInstance().loadBytes("def" + number + ".def");
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        short count = in.readShort();
        // Nine slots per tile: this loop fills 0 to 4 and the flag pass below fills 5 and 6.
        this.tileData[set] = new short[count][9];
        this.footprintOffsets[set] = new byte[this.tileData[set].length][];
        this.overlapOffsets[set] = new byte[this.tileData[set].length][];

        int tile;
        for (tile = 0; tile < this.tileData[set].length; ++tile) {
          this.tileData[set][tile][0] = in.readByte();
          this.tileData[set][tile][1] = in.readByte();
          this.tileData[set][tile][2] = in.readByte();
          this.tileData[set][tile][3] = in.readByte();
          this.tileData[set][tile][4] = in.readByte();
          // The count byte gives pairs, so a count of 3 becomes a six-byte array of dx, dy values.
          this.overlapOffsets[set][tile] = new byte[in.readByte() * 2];

          int offset;
          for (offset = 0; offset < this.overlapOffsets[set][tile].length; ++offset) {
            this.overlapOffsets[set][tile][offset] = in.readByte();
          }

          this.footprintOffsets[set][tile] = new byte[in.readByte() * 2];

          for (offset = 0; offset < this.footprintOffsets[set][tile].length; ++offset) {
            this.footprintOffsets[set][tile][offset] = in.readByte();
          }
        }

        for (tile = 0; tile < this.tileData[set].length; ++tile) {
          this.tileData[set][tile][5] = (short) (in.readBoolean() ? 1 : 0);
          this.tileData[set][tile][6] = (short) (in.readBoolean() ? 1 : 0);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies marks in one direction: restore false copies the live list into its backup, restore
   * true copies the backup back, and taken picks which pair of lists. Each pair goes into a new
   * int[2], so later edits on one side do not reach the other. Saving from a null list keeps the
   * old backup; restoring from a null backup sets the live list to null.
   */
  private void syncMarks(boolean restore, boolean taken) {
    int i;
    if (!restore) {
      if (taken) {
        if (takenMarks == null) {
          return;
        }

        backupTakenMarks = new Vector();

        for (i = 0; i < takenMarks.size(); ++i) {
          int[] mark = new int[2];
          System.arraycopy(takenMarks.elementAt(i), 0, mark, 0, 2);
          backupTakenMarks.addElement(mark);
        }
      } else {
        if (lookedMarks == null) {
          return;
        }

        backupLookedMarks = new Vector();

        for (i = 0; i < lookedMarks.size(); ++i) {
          int[] mark = new int[2];
          System.arraycopy(lookedMarks.elementAt(i), 0, mark, 0, 2);
          backupLookedMarks.addElement(mark);
        }
      }
    } else if (taken) {
      if (backupTakenMarks == null) {
        takenMarks = null;
        return;
      }

      takenMarks = new Vector();

      for (i = 0; i < backupTakenMarks.size(); ++i) {
        int[] mark = new int[2];
        System.arraycopy(backupTakenMarks.elementAt(i), 0, mark, 0, 2);
        takenMarks.addElement(mark);
      }
    } else {
      if (backupLookedMarks == null) {
        lookedMarks = null;
        return;
      }

      lookedMarks = new Vector();

      for (i = 0; i < backupLookedMarks.size(); ++i) {
        int[] mark = new int[2];
        System.arraycopy(backupLookedMarks.elementAt(i), 0, mark, 0, 2);
        lookedMarks.addElement(mark);
      }
    }
  }

  /**
   * Saves or restores entry states by id for the debug restart. Saving appends {id, state} pairs
   * without clearing; restoring walks the pairs in order and sets each entry with that id, so the
   * newest pair per id wins and ids no longer present are ignored. Nothing happens while
   * progressEntries is null.
   */
  private void syncCharacterStates(boolean restore) {
    if (progressEntries != null) {
      int i;
      if (!restore) {
        if (this.stateSnapshot == null) {
          this.stateSnapshot = new Vector();
        }

        for (i = 0; i < progressEntries.size(); ++i) {
          int[] state;
          (state = new int[2])[0] = ((ProgressEntry) progressEntries.elementAt(i)).id;
          state[1] = ((ProgressEntry) progressEntries.elementAt(i)).state;
          this.stateSnapshot.addElement(state);
        }
      } else {
        if (this.stateSnapshot == null) {
          return;
        }

        for (i = 0; i < this.stateSnapshot.size(); ++i) {
          boolean matched = false;

          for (int j = 0; j < progressEntries.size() && !matched; ++j) {
            ProgressEntry entry;
            if ((entry = (ProgressEntry) progressEntries.elementAt(j)).id
                == ((int[]) this.stateSnapshot.elementAt(i))[0]) {
              entry.state = ((int[]) this.stateSnapshot.elementAt(i))[1];
              matched = true;
            }
          }
        }
      }
    }
  }

  /**
   * Drops per-stage arrays and images before another map loads; spriteSets, girlSprite and
   * backBuffer stay until loadStageSprite and renderBuffer replace them.
   */
  public final void releaseStageData() {
    try {
      this.cellFlags = null;
      this.cellOccupant = null;
      this.triggerData = null;
      this.characters = null;
      this.props = null;
      this.edgeTile = null;
      this.edgeShadowTile = null;
      this.floorTile = null;
      this.characterInfo = null;
      headSprites = null;
      clearTileData();
      fadeGrid = null;
      System.gc();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads a .map file and builds the stage in order: size, floor and edge numbers, stage, trigger
   * records, placed characters, props, images, buffer size and heads, then tile definitions, stage
   * sprites and the two cell grids. Map 0 reads map0.map, maps 1 to 9 are padded to map01 to
   * map09, and larger numbers are used as they are. An exception is printed and leaves the stage
   * partly loaded.
   */
  public final void loadMap(int map) {
    try {
      if (!MainCanvas.loading) {
        MainCanvas.loadTotal = 7;
        MainCanvas.loadProgress = 0;
        MainCanvas.loading = true;
      }

      Mid.canvas.refreshScreen();
      currentMap = map;
      String number = String.valueOf(map);
      if (map < 10 && map > 0) {
        number = "0" + map;
      }

      byte[] data = ResourceLoader.getInstance().loadBytes("map" + number + ".map");
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteStream);
      // Width in the high nibble and height in the low one: a size byte of 0x46 gives width 4,
      // height 6 and an 8 by 12 grid of 96 cells.
      int size = in.readUnsignedByte();
      this.mapWidth = (size & 240) >> 4;
      this.mapHeight = size & 15;
      this.cellFlags = new short[this.mapWidth * 2 * (this.mapHeight * 2)];
      this.cellOccupant = new byte[this.mapWidth * 2 * (this.mapHeight * 2)];
      int floorNumber = in.readByte() + 1;
      byte edgeNumber = in.readByte();
      this.stage = (byte) (in.readByte() + 1);
      // Two map bytes that this loader reads past without keeping.
      in.readByte();
      in.readByte();
      // The count byte gives records; each record is four bytes.
      this.triggerData = new byte[in.readByte() * 4];

      int i;
      for (i = 0; i < this.triggerData.length; ++i) {
        this.triggerData[i] = in.readByte();
      }

      this.characters = new short[in.readByte()][7];
      this.propBase = this.characters.length + 1;

      for (i = 0; i < this.characters.length; ++i) {
        // A tile code holds the set in its hundreds and the tile below 100: 105 gives tile 5 of
        // set 1.
        short tile = in.readShort();
        this.characters[i][0] = (short) (tile % 100);
        this.characters[i][1] = (short) (tile / 100);
        this.characters[i][2] = in.readByte();
        this.characters[i][3] = in.readByte();
        // The high nibble is the mirrored flag that drawing, marking and occupancy code test for
        // 1; the low nibble goes to slot 6.
        byte packed = in.readByte();
        short high = (short) ((packed & 240) >> 4);
        short low = (short) (packed & 15);
        this.characters[i][4] = high;
        this.characters[i][6] = low;
        this.characters[i][5] = in.readByte();
      }

      this.props = new short[in.readByte()][8];
      this.characterBase = this.props.length + 1;

      for (i = 0; i < this.props.length; ++i) {
        short tile = in.readShort();
        this.props[i][0] = (short) (tile % 100);
        this.props[i][1] = (short) (tile / 100);
        this.props[i][2] = in.readByte();
        this.props[i][3] = in.readByte();
        // Props carry a solid flag before the packed byte; placed characters do not.
        this.props[i][7] = (short) (in.readBoolean() ? 1 : 0);
        byte packed = in.readByte();
        short high = (short) ((packed & 240) >> 4);
        short low = (short) (packed & 15);
        this.props[i][4] = high;
        this.props[i][6] = low;
        this.props[i][5] = in.readByte();
      }

      // The head section below is still read from in: DataInputStream keeps no closed state of its
      // own, and closing a ByteArrayInputStream has no effect.
      in.close();
      byteStream.close();

      Mid.canvas.refreshScreen();
      this.edgeTile = null;
      this.edgeShadowTile = null;
      this.floorTile = null;

      String imageNumber;
      // Floor number 5 loads 05.png; the edge byte plus one names the wall image and its shadow,
      // such as p05.png and p05d.png.
      if (floorNumber < 10) {
        imageNumber = "0" + floorNumber;
      } else {
        imageNumber = String.valueOf(floorNumber);
      }

      this.floorTile = ResourceLoader.getInstance().loadImage(imageNumber + ".png");
      if (edgeNumber + 1 < 10) {
        imageNumber = "0" + (edgeNumber + 1);
      } else {
        imageNumber = String.valueOf(edgeNumber + 1);
      }

      this.edgeTile = ResourceLoader.getInstance().loadImage("p" + imageNumber + ".png");
      this.edgeShadowTile = ResourceLoader.getInstance().loadImage("p" + imageNumber + "d.png");

      Mid.canvas.refreshScreen();
      // edgeHeight shifts every floor, object and player y down by the wall image's height.
      this.edgeHeight = this.edgeTile.getHeight();

      // Buffer size in floor tiles. For width 4 and height 6 the margin is 1 and largest is 6.
      // That gives 6 rows of 16 px (floorRows) and 5 columns of 32 px (floorColumns), and
      // offsetX = 5 × 32 - 4 × 16 = 96.
      int margin = Math.abs(this.mapHeight - this.mapWidth) >> 1;
      int largest = this.mapWidth > this.mapHeight ? this.mapWidth : this.mapHeight;
      this.floorRows = largest - margin + 1;
      this.floorColumns = largest - margin;
      this.offsetX = this.floorColumns * 32 - (this.mapWidth * 32 >> 1);

      // Any exception in the head section is swallowed so the stage still loads; unread rows stay
      // at zero, and characterInfo and headSprites stay null if the count itself cannot be read.
      try {
        byte count = in.readByte();
        this.characterInfo = new int[count][4];
        headSprites = new PackedSprite[count];

        // All five draw slots are cleared first, so slots beyond the head count stay empty at -2.
        for (i = 0; i < this.drawOrder.length; ++i) {
          this.drawOrder[i] = -2;
        }

        for (i = 0; i < this.characterInfo.length; ++i) {
          String spriteName = in.readUTF();
          headSprites[i] = new PackedSprite(ResourceLoader.getInstance().loadBytes(spriteName), 0, false);
          byte column = in.readByte();
          byte row = in.readByte();
          this.characterInfo[i][0] = column;
          this.characterInfo[i][1] = row;
          // The sprite name must start with two digits: a name beginning 07 gives id 7, and
          // anything else makes valueOf throw and ends the head section.
          this.characterInfo[i][2] = Integer.valueOf(spriteName.substring(0, 2));
          this.characterInfo[i][3] = 0;
          this.drawOrder[i] = (byte) i;
        }
      } catch (Exception ignored) {
      }

      Mid.canvas.refreshScreen();
      // Tile definitions must be loaded before markOccupied and updateCellFlags, which read tile
      // flags 5 and 6.
      this.loadTileData(this.stage);
      Mid.canvas.refreshScreen();
      this.loadStageSprite(this.stage);

      Mid.canvas.refreshScreen();
      // Placed characters claim their anchor cells first; markObjectCells, run from
      // updateCellFlags, lets props claim only cells still at 0.
      this.markOccupied();
      Mid.canvas.refreshScreen();
      this.updateCellFlags();
      // loadProgress is forced to the total before the last step. This holds whatever total was set
      // when loading was already under way.
      MainCanvas.loadProgress = MainCanvas.loadTotal;

      Mid.canvas.refreshScreen();
      MainCanvas.loading = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Rebuilds the live mark lists from the saved ones when a save is in use (saveState not -1); the
   * live lists then hold the same int[] objects as the saved ones, not copies. Otherwise the saved
   * lists are replaced by empty ones and the live lists start empty.
   */
  public final void initMarks() {
    lookedMarks = new Vector();
    if (savedLookedMarks != null && MainCanvas.saveState != -1) {
      for (int i = 0; i < savedLookedMarks.size(); ++i) {
        lookedMarks.addElement(savedLookedMarks.elementAt(i));
        lookedMarks.elementAt(i);
      }
    } else {
      savedLookedMarks = new Vector();
    }

    takenMarks = new Vector();
    if (savedTakenMarks != null && MainCanvas.saveState != -1) {
      for (int i = 0; i < savedTakenMarks.size(); ++i) {
        takenMarks.addElement(savedTakenMarks.elementAt(i));
        takenMarks.elementAt(i);
      }
      return;
    }

    savedTakenMarks = new Vector();
  }

  /**
   * Reads puzzlepersm.dat: an entry count byte, then per entry an id byte and an int group count;
   * per group from and to states as ints and a step count byte; per step type, subject and map
   * bytes and an int value. Each entry then takes its state from the first saved pair with the
   * same id when saveState is not -1. A read failure is printed and keeps the entries added so
   * far.
   */
  public final void loadPuzzleData() {
    try {
      byte[] data = ResourceLoader.getInstance().loadBytes("puzzlepersm.dat");

      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      progressEntries = new Vector();
      byte entryCount = in.readByte();

      for (int i = 0; i < entryCount; ++i) {
        ProgressEntry entry = new ProgressEntry();
        entry.id = in.readByte();
        int groupCount = in.readInt();

        for (int j = 0; j < groupCount; ++j) {
          ActionGroup group = new ActionGroup();
          group.fromState = in.readInt();
          group.toState = in.readInt();
          byte stepCount = in.readByte();

          for (int k = 0; k < stepCount; ++k) {
            ActionStep step = new ActionStep();
            step.type = in.readByte();
            step.subject = in.readByte();
            step.map = in.readByte();
            step.value = in.readInt();
            group.steps.addElement(step);
          }

          entry.groups.addElement(group);
        }

        if (savedProgress != null && MainCanvas.saveState != -1) {
          boolean matched = false;

          for (int j = 0; j < savedProgress.size() && !matched; ++j) {
            int[] saved = (int[]) savedProgress.elementAt(j);
            if (saved[0] == entry.id) {
              entry.state = saved[1];
              matched = true;
            }
          }
        }

        progressEntries.addElement(entry);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Claims each selectable placed character's anchor cell with its selection index, overwriting
   * anything already there.
   */
  private void markOccupied() {
    for (int i = 0; i < this.characters.length; ++i) {
      if (isSelectable(i + 1, this.characters[i][1], this.characters[i][0])) {
        this.cellOccupant[this.characters[i][3] * (this.mapWidth << 1) + this.characters[i][2]] =
            (byte) (i + 1);
      }
    }
  }

  /**
   * An object can be selected when a trigger names it, or when its tile type has flags 5 and 6
   * set.
   */
  private boolean isSelectable(int objectIndex, int set, int tile) {
    return this.hasTrigger(objectIndex) || this.isTileActive(set, tile);
  }

  /**
   * Records store the selection index less one, so prop 0 with propBase 4 matches a record whose
   * first byte is 3; a selectedIndex of -1 is compared against -2.
   */
  private boolean hasTrigger(int objectIndex) {
    for (int i = 0; i < this.triggerData.length; i += 4) {
      if (this.triggerData[i] == objectIndex - 1) {
        return true;
      }
    }

    return false;
  }

  /**
   * otherSet equals set for sets 0 and 1, so both flags are read from the same tile entry.
   */
  private boolean isTileActive(int set, int tile) {
    boolean active = false;

    byte otherSet = 0;
    if (set != 0) {
      otherSet = 1;
    }

    if (this.tileData[set][tile][6] == 1 && this.tileData[otherSet][tile][5] == 1) {
      active = true;
    }

    return active;
  }

  /**
   * Record bytes 3, 1 and 2 are passed as map, start column and start row. lastMoveTime is stamped
   * first so activateSelection ignores triggers for the next 1000 ms.
   */
  private void triggerEvent(int objectIndex) {
    for (int i = 0; i < this.triggerData.length; i += 4) {
      if (this.triggerData[i] == objectIndex - 1) {
        lastMoveTime = MainCanvas.nowTicks;
        this.enterStage(
            this.triggerData[i + 3],
            this.triggerData[i + 1],
            this.triggerData[i + 2],
            false);
        return;
      }
    }
  }

  /**
   * Empties both object slots of every cell before updateCellFlags runs again.
   */
  private void clearCellFlags() {
    for (int i = 0; i < this.cellFlags.length; ++i) {
      this.cellFlags[i] = 0;
    }
  }

  /**
   * Rebuilds cellOccupant after a tile change: props claim footprint cells that are on the map
   * (cellState not -2) and still 0, then placed characters overwrite their anchor cells. A
   * mirrored prop reads each footprint pair as (dy, dx).
   */
  private void rebuildOccupancy() {
    int i;
    for (i = 0; i < this.cellOccupant.length; ++i) {
      this.cellOccupant[i] = 0;
    }

    for (i = 0; i < this.props.length; ++i) {
      short set = this.props[i][1];
      short tile = this.props[i][0];
      if (this.isSelectable(i + this.propBase, set, tile)) {
        for (int j = 0; j < this.footprintOffsets[set][tile].length; j += 2) {
          int column = this.props[i][2] + this.footprintOffsets[set][tile][this.props[i][4] == 1 ? j + 1 : j];
          int row = this.props[i][3] + this.footprintOffsets[set][tile][this.props[i][4] == 1 ? j : j + 1];
          if (this.cellState(column, row, i) != -2
              && this.cellOccupant[row * (this.mapWidth << 1) + column] == 0) {
            this.cellOccupant[row * (this.mapWidth << 1) + column] = (byte) (i + this.propBase);
          }
        }
      }
    }

    for (i = 0; i < this.characters.length; ++i) {
      if (this.isSelectable(i + 1, this.characters[i][1], this.characters[i][0])) {
        this.cellOccupant[this.characters[i][3] * (this.mapWidth << 1) + this.characters[i][2]] =
            (byte) (i + 1);
      }
    }
  }

  /**
   * Flag 6 ends at 0 for any earlier value, so every object of that tile type stops being drawn
   * and marked. The buffer is painted first, then cellFlags are cleared and rebuilt, then
   * cellOccupant, because rebuildOccupancy reads cellState.
   */
  private void toggleTileState(int set, int tile) {
    this.tileData[set][tile][6] = (short) ((this.tileData[set][tile][6] + 1) % 1);
    this.renderBuffer();
    this.clearCellFlags();
    this.updateCellFlags();
    this.rebuildOccupancy();
  }

  /**
   * Records {currentMap, selection index less one} once per pair. takenMarks receives entries from
   * uiState 2 and lookedMarks from uiState 6.
   */
  private void addMark(boolean taken) {
    int[] mark;
    if (taken) {
      if (takenMarks == null) {
        takenMarks = new Vector();
      }

      if (!hasMark(this.selectedIndex - 1, currentMap, taken)) {
        (mark = new int[2])[0] = currentMap;
        mark[1] = this.selectedIndex - 1;
        takenMarks.addElement(mark);
        return;
      }
    } else {
      if (lookedMarks == null) {
        lookedMarks = new Vector();
      }

      if (!hasMark(this.selectedIndex - 1, currentMap, taken)) {
        (mark = new int[2])[0] = currentMap;
        mark[1] = this.selectedIndex - 1;
        lookedMarks.addElement(mark);
      }
    }
  }

  /**
   * Linear search of the chosen list for the {map, index} pair; a null list counts as no mark.
   */
  private static boolean hasMark(int index, int map, boolean taken) {
    int[] mark;
    if (taken) {
      if (takenMarks == null) {
        return false;
      }

      for (int i = 0; i < takenMarks.size(); ++i) {
        if ((mark = (int[]) takenMarks.elementAt(i))[0] == map && mark[1] == index) {
          return true;
        }
      }

      return false;
    }

    if (lookedMarks == null) {
      return false;
    }

    for (int i = 0; i < lookedMarks.size(); ++i) {
      if ((mark = (int[]) lookedMarks.elementAt(i))[0] == map && mark[1] == index) {
        return true;
      }
    }

    return false;
  }

  /**
   * uiState 1 opens the next dialogue line of the selected entry. uiState 2 marks the object in
   * takenMarks and toggles its tile. uiState 6 marks it in lookedMarks. States 3 to 5 do nothing
   * here.
   */
  private void processState(int target) {
    if (uiState == 1) {
      // A negative target means no head figure is selected, so the entry with id -1 is used;
      // otherwise the head's id picks the entry. target is then reused as that entry's position in
      // progressEntries.
      if (target < 0) {
        for (int i = 0; i < progressEntries.size(); ++i) {
          this.currentEntry = (ProgressEntry) progressEntries.elementAt(i);
          if (this.currentEntry.id == -1) {
            target = i;
            break;
          }
        }
      } else {
        for (int i = 0; i < progressEntries.size(); ++i) {
          this.currentEntry = (ProgressEntry) progressEntries.elementAt(i);
          if (this.currentEntry.id == this.characterInfo[target][2]) {
            target = i;
            break;
          }
        }
      }

      if (this.currentEntry == null) {
        return;
      }

      // Text files load only when the entry differs from the loaded group: id 7 reads 07 plus the
      // language suffix and .dat, id -1 reads the girl file, and ids from 10 use the plain number.
      if (this.currentEntry.id != loadedTextGroup) {
        if (this.currentEntry.id < 10 && this.currentEntry.id > 0) {
          textLines =
              MainCanvas.loadTextLines(
                  "0" + this.currentEntry.id + Mid.languageSuffixes[Mid.language] + ".dat");
        } else if (this.currentEntry.id == -1) {
          textLines = MainCanvas.loadTextLines("girl" + Mid.languageSuffixes[Mid.language] + ".dat");
        } else {
          textLines =
              MainCanvas.loadTextLines(
                  this.currentEntry.id + Mid.languageSuffixes[Mid.language] + ".dat");
        }

        loadedTextGroup = this.currentEntry.id;
      }

      int groupIndex = -1;
      boolean found = false;

      // Scans the entry's groups. Each group whose fromState equals the entry's state offers its
      // first undone talk step on this map, and checkEvents runs after it; found stops the scan
      // once a line is shown.
      for (int i = 0; i < this.currentEntry.groups.size() && !found; ++i) {
        if (((ActionGroup) this.currentEntry.groups.elementAt(i)).fromState == this.currentEntry.state) {
          groupIndex = i;
        }

        if (groupIndex > -1) {
          speakerIndex = -2;
          ActionGroup group = (ActionGroup) this.currentEntry.groups.elementAt(groupIndex);
          if (group.steps.size() > 0) {
            for (int j = 0; j < group.steps.size() && !found; ++j) {
              ActionStep step = (ActionStep) group.steps.elementAt(j);
              if (!step.done && step.type == 0 && step.map == currentMap) {
                speakerIndex = step.subject;
                lineIndex = step.value;
                currentLine = textLines[lineIndex];
                // The text box is 232 px less the icon width; more than three wrapped lines makes
                // the line page in threes.
                if (MainCanvas.font.wrap(
                            currentLine.toCharArray(), 232 - MainCanvas.iconSheet.frameWidth(0))
                        .length
                    > 3) {
                  textOverflow = true;
                }

                // The step is marked done only when the player advances past it in
                // onDialogueKeyPressed, so checkEvents sees it after the line was read.
                pendingMark = true;
                pendingEntry = target;
                pendingGroup = groupIndex;
                pendingStep = j;
                textScroll = 0;
                found = true;
                uiState = 1;
              }
            }
          } else {
            dialogDone = true;
            uiState = 0;
          }

          this.checkEvents();
          if (speakerIndex == -2) {
            dialogDone = true;
            uiState = 0;
          }
        }

        groupIndex = -1;
      }

      // No line found for the current state ends the dialogue.
      if (speakerIndex == -2 || !found) {
        dialogDone = true;
        uiState = 0;
      }
      return;
    }

    // Completes matching type 1 steps, adds a taken mark, hides the object's tile type, then
    // evaluates the selection again.
    if (uiState == 2) {
      this.checkEvents();
      this.addMark(true);
      short set;
      short tile;
      // Selection indices below propBase are placed characters.
      if (this.selectedIndex - this.propBase < 0) {
        set = this.characters[this.selectedIndex - 1][1];
        tile = this.characters[this.selectedIndex - 1][0];
      } else {
        set = this.props[this.selectedIndex - this.propBase][1];
        tile = this.props[this.selectedIndex - this.propBase][0];
      }

      this.toggleTileState(set, tile);
      this.activateSelection();
      return;
    }

    if (uiState == 3 || uiState == 4 || uiState == 5) {
      return;
    }

    // Completes matching type 5 steps and adds a looked mark before the selection is evaluated
    // again.
    if (uiState == 6) {
      this.checkEvents();
      this.addMark(false);
      this.activateSelection();
    }
  }

  /**
   * Completes steps for the current action and advances entries until a pass changes nothing.
   * uiState 2, 6 and 5 select step types 1, 5 and 4. A type 2 step is done once the entry with id
   * subject has state value, and is tested only when the step's map is the current one. When a
   * group matching the entry's state has every step done, its steps are reset, the entry moves to
   * toState and the scan repeats, since the new state can satisfy other groups' type 2 steps.
   */
  public final void checkEvents() {
    int actionType = -1;
    if (uiState == 2) {
      actionType = 1;
    } else if (uiState == 6) {
      actionType = 5;
    } else if (uiState == 5) {
      actionType = 4;
    }

    // Starts true so the scan runs at least once.
    boolean changed = true;

    while (changed) {
      changed = false;

      for (int i = 0; i < progressEntries.size(); ++i) {
        ProgressEntry entry = (ProgressEntry) progressEntries.elementAt(i);

        for (int j = 0; j < entry.groups.size(); ++j) {
          ActionGroup group;
          if ((group = (ActionGroup) entry.groups.elementAt(j)).fromState == entry.state) {
            boolean allDone = true;

            for (int k = 0; k < group.steps.size(); ++k) {
              ActionStep step;
              // A step matches the action when its type, map and value (the selection index less
              // one) all agree; with selectedIndex -1 the value must be -2.
              if (!(step = (ActionStep) group.steps.elementAt(k)).done) {
                if (step.type == actionType
                    && step.map == currentMap
                    && step.value == this.selectedIndex - 1) {
                  step.done = true;
                  changed = true;
                } else if (step.type == 2) {
                  for (int m = 0; m < progressEntries.size(); ++m) {
                    ProgressEntry other;
                    if ((other = (ProgressEntry) progressEntries.elementAt(m)).id == step.subject
                        && step.map == currentMap) {
                      if (other.state == step.value) {
                        step.done = true;
                        changed = true;
                      }
                      break;
                    }
                  }
                }
              }

              if (!step.done) {
                allDone = false;
              }
            }

            // A group that ends in the entry's current state sets dialogDone and scores nothing; a
            // real change adds scoreStep and clears dialogDone.
            if (allDone) {
              if (entry.state == group.toState) {
                dialogDone = true;
              } else {
                score += scoreStep;
                dialogDone = false;
              }

              for (int k = 0; k < group.steps.size(); ++k) {
                ((ActionStep) group.steps.elementAt(k)).done = false;
              }

              entry.state = group.toState;
              changed = true;
              // States 200 to 299 start the fade with chapter = state - 200; 203 selects 3.
              if (entry.state >= 200 && entry.state < 300) {
                scoreStep *= 1;
                chapter = entry.state - 200;
                // Switches the canvas to state 3 with a fresh fade grid and records 2 and 7 as the
                // next state and sub-state.
                Mid.canvas.setState((byte) 3);
                initFadeGrid(true);
                nextState = 2;
                nextSubState = 7;
              } else if (entry.state >= 300) {
                if (entry.state >= 300) {
                  ending = (byte) (entry.state - 300);
                }

                String msg = "\n\n";

                for (int k = 0; k < 4; ++k) {
                  // The ending's own text is left out, and a separator follows each kept text
                  // before the fourth, so the list for ending 4 ends with a separator.
                  if (k != entry.state - 300 - 1) {
                    msg = msg + MainCanvas.texts[67 + k];
                    if (k < 3) {
                      msg = msg + "\n\n";
                    }
                  }
                }

                ScrollTextPanel.showEndScreen(
                    0,
                    (MainCanvas.texts[63 + (ending - 1)] + "\n\n" + MainCanvas.texts[62] + msg)
                        .toCharArray(),
                    null,
                    ending,
                    MainCanvas.font,
                    Mid.canvas,
                    1);
                // Stats are recorded; when records are enabled, the player confirms, and the
                // server check and request succeed, the canvas moves to state 5 and screen 9, 4.
                // Stats are stored and flushed in every case.
                NetConnection.setStats(MainCanvas.nowTicks, 0, 0, 0);
                if (Mid.recordsEnabled
                    && Mid.canvas.askConfirm(MainCanvas.highScoreLines[0]) == 1
                    && Mid.canvas.checkServer()
                    && Mid.canvas.sendRequest((byte) 1)) {
                  Mid.canvas.setState((byte) 5);
                  Mid.canvas.setScreenInternal((byte) 9, (byte) 4);
                }

                NetConnection.storeStats();
                NetConnection.flushStats();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Sets an entry's state directly, with the same effects as checkEvents for states from 200; 200
   * itself stores 0. States below 200 change nothing. Every entry with that id is handled, and
   * ending is set even when no entry matches.
   */
  private void applyEntryState(int entryId, int stateValue) {
    if (stateValue >= 300) {
      ending = (byte) (stateValue - 300);
    }

    for (int i = 0; i < progressEntries.size(); ++i) {
      if (((ProgressEntry) progressEntries.elementAt(i)).id == entryId) {
        // Unlike checkEvents, chapter is left unchanged here, and the state is stored before the
        // fade starts.
        if (stateValue >= 200 && stateValue < 300) {
          if (stateValue == 200) {
            stateValue = 0;
            ((ProgressEntry) progressEntries.elementAt(i)).state = 0;
          } else {
            ((ProgressEntry) progressEntries.elementAt(i)).state = stateValue;
            progressEntries.elementAt(i);
          }

          Mid.canvas.setState((byte) 3);
          initFadeGrid(true);
          nextState = 2;
          nextSubState = 7;
        } else if (stateValue >= 300) {
          ((ProgressEntry) progressEntries.elementAt(i)).state = stateValue;
          String msg = "\n\n";

          for (int k = 0; k < 4; ++k) {
            if (k != stateValue - 300 - 1) {
              msg = msg + MainCanvas.texts[67 + k];
              if (k < 3) {
                msg = msg + "\n\n";
              }
            }
          }

          ScrollTextPanel.showEndScreen(
              0,
              (MainCanvas.texts[63 + (ending - 1)] + "\n\n" + MainCanvas.texts[62] + msg)
                  .toCharArray(),
              null,
              ending,
              MainCanvas.font,
              Mid.canvas,
              1);
          NetConnection.setStats(MainCanvas.nowTicks, 0, 0, 0);
          if (Mid.recordsEnabled
              && Mid.canvas.askConfirm(MainCanvas.highScoreLines[0]) == 1
              && Mid.canvas.checkServer()
              && Mid.canvas.sendRequest((byte) 1)) {
            Mid.canvas.setState((byte) 5);
            Mid.canvas.setScreenInternal((byte) 9, (byte) 4);
          }

          NetConnection.storeStats();
          NetConnection.flushStats();
        }
      }
    }
  }

  /**
   * A trigger selection switches maps, subject to the time gate. Any other selection recomputes
   * the prompt flags and runs processState once per set flag, with uiState at i + 1 for flag i.
   */
  private void activateSelection() {
    if (this.hasTrigger(this.selectedIndex)) {
      // Triggers fire only once 1000 ms of nowTicks have passed since the last transition.
      if (MainCanvas.nowTicks - lastMoveTime >= 1000L) {
        this.triggerEvent(this.selectedIndex);
      }
    } else {
      this.computePromptFlags();

      for (int i = 0; i < promptFlags.length; ++i) {
        if (promptFlags[i]) {
          uiState = 1 + i;
          // Passes the head index: selectedIndex 10 with propBase 4 and characterBase 6 gives 0,
          // and any non-head selection gives a negative value.
          this.processState(this.selectedIndex - this.characterBase - this.propBase);
        }
      }
    }
  }

  /**
   * Only flags 0, 1, 4 and 5 can be set, for step types 0, 1, 4 and 5. Any selection below the
   * characterInfo range gives a negative offset and uses the entry with id -1. Type 0 counts only
   * for characterInfo selections or for the -1 entry. The other types need value to equal the
   * selection index less one. Type 5 is skipped once lookedMarks holds that object on this map. An
   * exception ends the scan with the flags set so far.
   */
  private void computePromptFlags() {
    try {
      for (int i = 0; i < promptFlags.length; ++i) {
        promptFlags[i] = false;
      }

      int character = this.selectedIndex - this.characterBase - this.propBase;
      ProgressEntry entry = null;

      for (int i = 0; i < progressEntries.size(); ++i) {
        if (character < 0 && -1 == ((ProgressEntry) progressEntries.elementAt(i)).id) {
          entry = (ProgressEntry) progressEntries.elementAt(i);
          break;
        }

        if (character >= 0
            && this.characterInfo[character][2] == ((ProgressEntry) progressEntries.elementAt(i)).id) {
          entry = (ProgressEntry) progressEntries.elementAt(i);
          break;
        }
      }

      if (entry == null) {
        return;
      }

      for (int i = 0; i < entry.groups.size(); ++i) {
        ActionGroup group;
        if ((group = (ActionGroup) entry.groups.elementAt(i)).fromState == entry.state) {
          for (int j = 0; j < group.steps.size(); ++j) {
            ActionStep step;
            if (!(step = (ActionStep) group.steps.elementAt(j)).done && step.map == currentMap) {
              if (step.type == 0) {
                if (this.selectedIndex >= this.characterBase + this.propBase) {
                  promptFlags[0] = true;
                } else if (entry.id == -1) {
                  promptFlags[0] = true;
                }
              } else if (step.map == currentMap && step.value == this.selectedIndex - 1) {
                if (step.type == 1) {
                  promptFlags[1] = true;
                } else if (step.type == 4) {
                  promptFlags[4] = true;
                } else if (step.type == 5 && !hasMark(step.value, step.map, false)) {
                  promptFlags[5] = true;
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Marks props in index order, so when two props share a cell the earlier one holds the low slot.
   */
  private void updateCellFlags() {
    for (int i = 0; i < this.props.length; ++i) {
      this.markObjectCells(
          this.props[i][2],
          this.props[i][3],
          this.props[i][1],
          this.props[i][0],
          this.props[i][7] == 1,
          this.props[i][4] == 1,
          (short) i);
    }
  }

  /**
   * Writes a prop into cellFlags. Kind 1 (64) marks overlapOffsets cells of a non-solid prop.
   * Kind 2 (128) marks overlapOffsets cells of a solid prop and every footprintOffsets cell. Kind 3
   * (192) marks the prop's own anchor cell. Prop indices must stay below 64 to fit the six index
   * bits.
   */
  private void markObjectCells(
      int column, int row, int set, int tile, boolean solid, boolean mirrored, short prop) {
    // A tile type with flag 6 at 0 is hidden and leaves no cell marks.
    if (this.tileData[set][tile][6] == 0) {
      return;
    }

    // A prop already marked in takenMarks on this map, under its selection index less one, is
    // hidden instead. Flag 6 is cleared on the tile type, so every prop sharing that set and tile
    // is hidden too.
    if (this.isTileActive(set, tile) && hasMark(prop + this.propBase - 1, currentMap, true)) {
      this.tileData[set][tile][6] = 0;
      return;
    }

    for (int i = 0; i < this.overlapOffsets[set][tile].length; i += 2) {
      byte dx = this.overlapOffsets[set][tile][i];
      byte dy = this.overlapOffsets[set][tile][i + 1];
      // Mirroring swaps each offset's axes, so (2, -1) becomes (-1, 2).
      if (mirrored) {
        byte swap = dx;
        dx = dy;
        dy = swap;
      }

      int cellColumn = column + dx;
      int cellRow = row + dy;
      int state;
      // State 0 writes the low slot and state 1 the high slot above the kept low byte. -1 (both
      // slots held by other props) and -2 (off the map) leave the cell alone. Flags 0x0045 (kind
      // 1, prop 5) meeting solid prop 2 give state 1 and become 0x8245.
      if ((state = this.cellState(cellColumn, cellRow, prop)) == 0) {
        if (solid) {
          this.cellFlags[cellRow * (this.mapWidth << 1) + cellColumn] = (short) (128 | prop);
        } else {
          this.cellFlags[cellRow * (this.mapWidth << 1) + cellColumn] = (short) (64 | prop);
        }
      } else if (state == 1) {
        if (solid) {
          this.cellFlags[cellRow * (this.mapWidth << 1) + cellColumn] =
              (short) ((128 | prop) << 8 | this.cellFlags[cellRow * (this.mapWidth << 1) + cellColumn]);
        } else {
          this.cellFlags[cellRow * (this.mapWidth << 1) + cellColumn] =
              (short) ((64 | prop) << 8 | this.cellFlags[cellRow * (this.mapWidth << 1) + cellColumn]);
        }
      }
    }

    for (int i = 0; i < this.footprintOffsets[set][tile].length; i += 2) {
      byte dx = this.footprintOffsets[set][tile][i];
      byte dy = this.footprintOffsets[set][tile][i + 1];
      if (mirrored) {
        byte swap = dx;
        dx = dy;
        dy = swap;
      }

      int cellColumn = column + dx;
      int cellRow = row + dy;
      int state;
      if ((state = this.cellState(cellColumn, cellRow, prop)) == 0) {
        this.cellFlags[cellRow * (this.mapWidth << 1) + cellColumn] = (short) (128 | prop);
      } else if (state == 1) {
        this.cellFlags[cellRow * (this.mapWidth << 1) + cellColumn] =
            (short) ((128 | prop) << 8 | this.cellFlags[cellRow * (this.mapWidth << 1) + cellColumn]);
      }
    }

    // Selectable props also claim footprint cells that are on the map and still 0 in cellOccupant,
    // with the same axis swap for mirrored props.
    if (this.isSelectable(prop + this.propBase, set, tile)) {
      for (int i = 0; i < this.footprintOffsets[set][tile].length; i += 2) {
        int cellColumn = this.footprintOffsets[set][tile][i];
        int cellRow = this.footprintOffsets[set][tile][i + 1];
        if (mirrored) {
          int swap = cellColumn;
          cellColumn = cellRow;
          cellRow = swap;
        }
        cellColumn += column;
        cellRow += row;

        if (this.cellState(cellColumn, cellRow, prop) != -2
            && this.cellOccupant[cellRow * (this.mapWidth << 1) + cellColumn] == 0) {
          this.cellOccupant[cellRow * (this.mapWidth << 1) + cellColumn] =
              (byte) (prop + this.propBase);
        }
      }
    }

    int state;
    // Runs last, so when the anchor cell already holds this prop in the low slot, as a footprint
    // offset of (0, 0) does, state 0 replaces its kind with 3.
    if ((state = this.cellState(column, row, prop)) == 0) {
      this.cellFlags[row * (this.mapWidth << 1) + column] = (short) (192 | prop);
      return;
    }

    if (state == 1) {
      this.cellFlags[row * (this.mapWidth << 1) + column] =
          (short) ((192 | prop) << 8 | this.cellFlags[row * (this.mapWidth << 1) + column]);
    }
  }

  /**
   * Tells how prop may use a cell. 0 when the low slot is unused or holds this prop; 1 when the
   * low slot holds another prop and the high slot is unused or holds this prop; -1 when both hold
   * other props; -2 off the map. A slot counts as used when its top two bits are not both zero.
   */
  private int cellState(int column, int row, int prop) {
    if (row < this.mapHeight << 1 && column < this.mapWidth << 1 && row >= 0 && column >= 0) {
      short low = (short) (255 & this.cellFlags[row * (this.mapWidth << 1) + column]);
      short high = (short) ((65280 & this.cellFlags[row * (this.mapWidth << 1) + column]) >> 8);
      if (low >> 6 > 0 && high >> 6 > 0) {
        return (63 & low) == prop ? 0 : ((63 & high) == prop ? 1 : -1);
      } else {
        return low >> 6 > 0 ? ((63 & low) == prop ? 0 : 1) : 0;
      }
    } else {
      return -2;
    }
  }

  /**
   * Recreates the back buffer and paints the static scene in order: black fill, floor, edge walls,
   * placed characters, and props, each followed by the props overlapping it; then clamps the
   * camera. A 4 by 6 map with edgeHeight 40 gets a 160 by 136 px buffer. It needs loadMap first
   * and runs again whenever tile visibility changes.
   */
  public final void renderBuffer() {
    if (this.backBuffer != null) {
      this.backBuffer = null;
    }

    int margin = Math.abs(this.mapHeight - this.mapWidth) >> 1;
    int largest = this.mapWidth > this.mapHeight ? this.mapWidth : this.mapHeight;
    this.bufferWidth = 0;
    this.bufferHeight = 0;
    if (this.backBuffer == null) {
      this.backBuffer =
          Image.createImage((largest - margin) * 32, (largest - margin + 1) * 16 + this.edgeHeight);
      this.bufferWidth = (largest - margin) * 32;
      this.bufferHeight = (largest - margin + 1) * 16 + this.edgeHeight;
    }

    this.bufferOffsetX = (largest - margin) * 32 - this.bufferWidth >> 1;
    this.bufferOffsetY = (largest - margin + 1) * 16 + this.edgeHeight - this.bufferHeight >> 1;
    this.scratchGraphics = this.backBuffer.getGraphics();
    this.scratchGraphics.setColor(0);
    this.scratchGraphics.fillRect(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
    this.drawFloor(this.scratchGraphics);
    this.drawFloorEdges(this.scratchGraphics);
    // drawProps subtracts the scroll, so both are zeroed before painting into the buffer;
    // clampCamera sets them again afterwards.
    scrollX = 0;
    scrollY = 0;
    this.scratchGraphics.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
    this.drawCharacters(this.scratchGraphics);
    this.drawProps(this.scratchGraphics);
    this.clampCamera();
  }

  /**
   * Column 5 and row 3 give isoX (5 - 3) × 8 = 16 and isoY (5 + 3) × 4 = 32; the -8 in x and the
   * +8 at draw time cancel. Mirrored figures use transform 1 and shift left by the frame width
   * plus twice the draw x offset.
   */
  private void drawCharacters(Graphics g) {
    for (int i = 0; i < this.characters.length; ++i) {
      short tile = this.characters[i][0];
      short set = this.characters[i][1];
      int isoX = (this.characters[i][2] - this.characters[i][3]) * 16 >> 1;
      int isoY = (this.characters[i][2] + this.characters[i][3]) * 8 >> 1;
      int x = isoX + this.offsetX - 8;
      if (this.tileData[set][tile][6] == 1) {
        short frame = this.tileData[set][tile][0];
        if (this.characters[i][4] == 0) {
          g.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
          this.spriteSets[set].drawFrame(
              g,
              frame,
              x - this.bufferOffsetX + this.tileData[set][tile][1] + 8,
              isoY - this.bufferOffsetY + this.edgeHeight - 4 + this.tileData[set][tile][2],
              (byte) 0);
          g.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
        } else {
          g.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
          int width = this.spriteSets[set].frameWidth(frame) + 2 * this.tileData[set][tile][1];
          this.spriteSets[set].drawFrame(
              g,
              frame,
              x - this.bufferOffsetX + 8 + this.tileData[set][tile][1] - width,
              isoY - this.bufferOffsetY - 4 + this.tileData[set][tile][2] + this.edgeHeight,
              (byte) 1);
        }
      }
    }
  }

  /**
   * Plays the animation of each placed character whose animation number is above 0, at its
   * scrolled screen position. A figure is skipped when its x or y lands at or beyond the screen's
   * right or bottom edge, and tile flag 6 is not checked here.
   */
  private void drawCharacterEffects(Graphics g) {
    for (int i = 0; i < this.characters.length; ++i) {
      if (this.characters[i][5] > 0) {
        short tile = this.characters[i][0];
        short set = this.characters[i][1];
        int isoX = (this.characters[i][2] - this.characters[i][3]) * 16 >> 1;
        int isoY = (this.characters[i][2] + this.characters[i][3]) * 8 >> 1;
        int x = isoX + this.offsetX;
        short frame = this.tileData[set][tile][0];
        if (this.characters[i][4] == 0) {
          int drawX = x - scrollX - this.bufferOffsetX + this.tileData[set][tile][1];
          int drawY =
              isoY - scrollY - this.bufferOffsetY + this.edgeHeight - 4 + this.tileData[set][tile][2];
          if (drawX < 240 && drawY < 320) {
            g.setClip(0, 0, 240, 320);
            this.spriteSets[set].drawAnimation(
                g, this.characters[i][5], System.currentTimeMillis(), drawX, drawY, (byte) 0, true);
          }

          g.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
        } else {
          int width = this.spriteSets[set].frameWidth(frame) + 2 * this.tileData[set][tile][1];
          int drawX =
              x - this.bufferOffsetX - scrollX + 8 + this.tileData[set][tile][1] - width;
          int drawY =
              isoY - scrollY - this.bufferOffsetY - 4 + this.tileData[set][tile][2] + this.edgeHeight;
          if (drawX < 240 && drawY < 320) {
            g.setClip(0, 0, 240, 320);
            this.spriteSets[set].drawAnimation(
                g, this.characters[i][5], System.currentTimeMillis(), drawX, drawY, (byte) 1, true);
          }
        }
      }
    }
  }

  /**
   * Paints props into the buffer. For each prop it then clips to the prop's frame rectangle and
   * lets drawCellObjects repaint the non-solid props that share its cells, resetting the clip
   * afterwards.
   */
  private void drawProps(Graphics g) {
    for (int i = 0; i < this.props.length; ++i) {
      short tile = this.props[i][0];
      short set = this.props[i][1];
      int isoX = (this.props[i][2] - this.props[i][3]) * 16 >> 1;
      int isoY = (this.props[i][2] + this.props[i][3]) * 8 >> 1;
      int x = isoX + this.offsetX;
      if (this.tileData[set][tile][6] == 1) {
        if (this.props[i][4] == 0) {
          this.spriteSets[set].drawFrame(
              g,
              this.tileData[set][tile][0],
              x - scrollX - this.bufferOffsetX + this.tileData[set][tile][1],
              isoY - scrollY - this.bufferOffsetY + this.edgeHeight + this.tileData[set][tile][2] - 4,
              (byte) 0);
          g.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
        } else {
          int width =
              this.spriteSets[set].frameWidth(this.tileData[set][tile][0])
                  + 2 * this.tileData[set][tile][1];
          this.spriteSets[set].drawFrame(
              g,
              this.tileData[set][tile][0],
              x - scrollX - this.bufferOffsetX + this.tileData[set][tile][1] - width,
              isoY - scrollY - this.bufferOffsetY - 4 + this.tileData[set][tile][2] + this.edgeHeight,
              (byte) 1);
        }
      }

      g.setClip(
          x - -this.bufferOffsetX + this.tileData[set][tile][1],
          isoY - this.bufferOffsetY + this.edgeHeight + this.tileData[set][tile][2] - 4,
          this.spriteSets[set].frameWidth(this.tileData[set][tile][0]),
          this.spriteSets[set].frameHeight(this.tileData[set][tile][0]));
      this.drawCellObjects(g, (short) i);
      g.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
    }
  }

  /**
   * Scans every cell for a kind 3 anchor and plays that prop's animation when its animation number
   * is above 0, so each animated prop is reached through its anchor cell. Hidden props have no
   * anchor, because markObjectCells returns before marking them.
   */
  private void drawFloorEffects(Graphics g) {
    for (int column = 0; column < this.mapWidth << 1; ++column) {
      for (int row = 0; row < this.mapHeight << 1; ++row) {
        if (this.cellFlags[row * (this.mapWidth << 1) + column] != 0) {
          short flags = this.cellFlags[row * (this.mapWidth << 1) + column];
          short low = (short) (255 & flags);
          short high = (short) ((65280 & flags) >> 8);
          if (low >> 6 == 3 || high >> 6 == 3) {
            short prop;
            if (low >> 6 == 3) {
              prop = (short) (63 & low);
            } else {
              prop = (short) (63 & high);
            }

            if (this.props[prop][5] > 0) {
              int isoX = (this.props[prop][2] - this.props[prop][3]) * 16 >> 1;
              int isoY = (this.props[prop][2] + this.props[prop][3]) * 4;
              int x = isoX + this.offsetX;
              short set = this.props[prop][1];
              short tile = this.props[prop][0];
              if (this.props[prop][4] == 0) {
                int drawX = x - this.bufferOffsetX - scrollX + this.tileData[set][tile][1];
                int drawY =
                    isoY - this.bufferOffsetY - scrollY + this.edgeHeight + this.tileData[set][tile][2] - 4;
                if (drawX < 240 && drawY < 320) {
                  g.setClip(0, 0, 240, 320);
                  this.spriteSets[set].drawAnimationTransformed(
                      g, this.props[prop][5], System.currentTimeMillis(), drawX, drawY, (byte) 0);
                }

                g.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
              } else {
                int width =
                    this.spriteSets[set].frameWidth(this.tileData[set][tile][0])
                        + 2 * this.tileData[set][tile][1];
                int drawX =
                    x - this.bufferOffsetX - scrollX + this.tileData[set][tile][1] - width;
                int drawY =
                    isoY - this.bufferOffsetY - scrollY - 4 + this.tileData[set][tile][2] + this.edgeHeight;
                if (drawX < 240 && drawY < 320) {
                  g.setClip(0, 0, 240, 320);
                  this.spriteSets[set].drawAnimationTransformed(
                      g, this.props[prop][5], System.currentTimeMillis(), drawX, drawY, (byte) 1);
                }
              }

              g.setClip(
                  x - -this.bufferOffsetX + this.tileData[set][tile][1],
                  isoY - this.bufferOffsetY + this.edgeHeight + this.tileData[set][tile][2] - 4,
                  this.spriteSets[set].frameWidth(this.tileData[set][tile][0]),
                  this.spriteSets[set].frameHeight(this.tileData[set][tile][0]));
              g.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
            }
          }
        }
      }
    }
  }

  /**
   * Draws one prop at its scrolled screen position when its tile type is shown: the animation for
   * a positive animation number, otherwise the still frame, mirrored with transform 1 and a left
   * shift as in drawProps.
   */
  public final void drawProp(Graphics g, short prop) {
    int isoX = (this.props[prop][2] - this.props[prop][3]) * 16 >> 1;
    int isoY = (this.props[prop][2] + this.props[prop][3]) * 8 >> 1;
    int x = isoX + this.offsetX;
    short set = this.props[prop][1];
    short tile = this.props[prop][0];
    if (this.tileData[set][tile][6] == 1) {
      if (this.props[prop][5] > 0) {
        if (this.props[prop][4] == 0) {
          this.spriteSets[set].drawAnimationTransformed(
              g,
              this.props[prop][5],
              System.currentTimeMillis(),
              x - scrollX - this.bufferOffsetX + this.tileData[set][tile][1],
              isoY - scrollY - this.bufferOffsetY + this.edgeHeight + this.tileData[set][tile][2] - 4,
              (byte) 0);
          return;
        }

        int width =
            this.spriteSets[set].frameWidth(this.tileData[set][tile][0])
                + 2 * this.tileData[set][tile][1];
        this.spriteSets[set].drawAnimationTransformed(
            g,
            this.props[prop][5],
            System.currentTimeMillis(),
            x - scrollX - this.bufferOffsetX + this.tileData[set][tile][1] - width,
            isoY - scrollY - this.bufferOffsetY - 4 + this.tileData[set][tile][2] + this.edgeHeight,
            (byte) 1);
        return;
      }

      if (this.props[prop][4] == 0) {
        this.spriteSets[set].drawFrame(
            g,
            this.tileData[set][tile][0],
            x - scrollX - this.bufferOffsetX + this.tileData[set][tile][1],
            isoY - scrollY - this.bufferOffsetY + this.edgeHeight + this.tileData[set][tile][2] - 4,
            (byte) 0);
        return;
      }

      int width =
          this.spriteSets[set].frameWidth(this.tileData[set][tile][0])
              + 2 * this.tileData[set][tile][1];
      this.spriteSets[set].drawFrame(
          g,
          this.tileData[set][tile][0],
          x - scrollX - this.bufferOffsetX + this.tileData[set][tile][1] - width,
          isoY - scrollY - this.bufferOffsetY - 4 + this.tileData[set][tile][2] + this.edgeHeight,
          (byte) 1);
    }
  }

  /**
   * Repaints the kind 1 props found in this prop's overlap and footprint cells, so non-solid props
   * that share its cells stay on top of it.
   */
  private void drawCellObjects(Graphics g, short prop) {
    short set = this.props[prop][1];
    short tile = this.props[prop][0];
    for (int i = 0; i < this.overlapOffsets[set][tile].length; i += 2) {
      int column = this.props[prop][2] + this.overlapOffsets[set][tile][i];
      int row;
      if ((row = this.props[prop][3] + this.overlapOffsets[set][tile][i + 1]) < this.mapHeight << 1
          && column < this.mapWidth << 1
          && row >= 0
          && column >= 0) {
        short flags = this.cellFlags[row * (this.mapWidth << 1) + column];
        short low = (short) (255 & flags);
        short high = (short) ((65280 & flags) >> 8);
        if (low >> 6 == 1) {
          prop = (short) (63 & low);
          this.drawProp(g, prop);
        }

        if (high >> 6 == 1) {
          prop = (short) (63 & high);
          this.drawProp(g, prop);
        }
      }
    }

    for (int i = 0; i < this.footprintOffsets[set][tile].length; i += 2) {
      int column = this.props[prop][2] + this.footprintOffsets[set][tile][i];
      int row;
      if ((row = this.props[prop][3] + this.footprintOffsets[set][tile][i + 1]) < this.mapHeight << 1
          && column < this.mapWidth << 1
          && row >= 0
          && column >= 0) {
        short flags = this.cellFlags[row * (this.mapWidth << 1) + column];
        short low = (short) (255 & flags);
        short high = (short) ((65280 & flags) >> 8);
        if (low >> 6 == 1) {
          prop = (short) (63 & low);
          this.drawProp(g, prop);
        }

        if (high >> 6 == 1) {
          prop = (short) (63 & high);
          this.drawProp(g, prop);
        }
      }
    }
  }

  /**
   * Handles keys during free movement. 0 and 2 or 53 confirm: they page an overflowing line, else
   * act on the selection, else act if any prompt flag is set. Key 1 switches the canvas to state
   * 4, and direction keys set movement flags. With debugEndings on, 49 jumps to ending 301, 50 or
   * 5 to 302, 51 to 303 and 52 or 3 to 304 instead of moving.
   */
  public final void onKeyPressed(int key) {
    if (busy) {
      return;
    }

    switch (key) {
      case 0:
        {
          this.moveLeft = false;
          this.moveRight = false;
          this.moveUp = false;
          this.moveDown = false;
          // In debug mode this key cycles chapter and jumps entry 5 to a state in the 200
          // range.
          if (MainCanvas.debugMode) {
            // On map 3 this stores 204 through applyEntryState, while chapter wraps from 6 back to
            // 0.
            chapter = (chapter + 1) % 7;
            this.applyEntryState(5, 200 + (currentMap + 1) % 7);
            return;
          }

          if (MainCanvas.debugMode && autoAdvance) {
            uiState = 1;
            if (textOverflow) {
              textScroll += 3;
              if (MainCanvas.font.wrap(
                          currentLine.toCharArray(), 232 - MainCanvas.iconSheet.frameWidth(0))
                      .length
                  > 3) {
                textOverflow = true;
                return;
              }
              break;
            }

            speakerIndex = textGroup;
            lineIndex = textIndex;
            currentLine = textLines[textIndex];
            ++textIndex;
            if (textLines.length <= textIndex) {
              textIndex = 0;
              ++textGroup;
              if (textGroup > 15) {
                textGroup = -1;
              }

              if (textGroup == 0) {
                ++textGroup;
              }

              if (loadedTextGroup != textGroup) {
                if (textGroup < 10 && textGroup > 0) {
                  textLines =
                      MainCanvas.loadTextLines(
                          "0" + textGroup + Mid.languageSuffixes[Mid.language] + ".dat");
                } else if (textGroup == -1) {
                  textLines =
                      MainCanvas.loadTextLines("girl" + Mid.languageSuffixes[Mid.language] + ".dat");
                } else {
                  textLines =
                      MainCanvas.loadTextLines(textGroup + Mid.languageSuffixes[Mid.language] + ".dat");
                }

                loadedTextGroup = textGroup;
                return;
              }
            }
            break;
          }

          // With seven wrapped lines, the first press moves textScroll to 3 and keeps paging; the
          // second moves it to 6, where 7 ≤ 9 clears the overflow.
          if (textOverflow) {
            textScroll += 3;
            if (MainCanvas.font.wrap(
                        currentLine.toCharArray(), 232 - MainCanvas.iconSheet.frameWidth(0))
                    .length
                <= textScroll + 3) {
              textOverflow = false;
              return;
            }
            break;
          }

          if (this.selectedIndex > -1) {
            this.activateSelection();
            return;
          }

          // Without a selection, flags from the last prompt check still let the key act; tick
          // computes those for the entry with id -1.
          boolean anyPrompt = false;

          for (int i = 0; i < promptFlags.length && !anyPrompt; ++i) {
            if (promptFlags[i]) {
              anyPrompt = true;
            }
          }

          if (anyPrompt) {
            this.activateSelection();
          }

          return;
        }
      case 1:
        // Key input is paused while the canvas state changes and resumed afterwards.
        MainCanvas.keys.accepting = false;
        Mid.canvas.setState((byte) 4);
        MainCanvas.keys.accepting = true;
        return;
      case 2:
      case 53:
        {
          this.moveLeft = false;
          this.moveRight = false;
          this.moveUp = false;
          this.moveDown = false;
          if (MainCanvas.debugMode && autoAdvance) {
            uiState = 1;
            if (textOverflow) {
              textScroll += 3;
              if (MainCanvas.font.wrap(
                          currentLine.toCharArray(), 232 - MainCanvas.iconSheet.frameWidth(0))
                      .length
                  > 3) {
                textOverflow = true;
                return;
              }
              break;
            }

            speakerIndex = textGroup;
            lineIndex = textIndex;
            currentLine = textLines[textIndex];
            ++textIndex;
            if (textLines.length <= textIndex) {
              textIndex = 0;
              ++textGroup;
              if (textGroup > 15) {
                textGroup = -1;
              }

              if (textGroup == 0) {
                ++textGroup;
              }

              if (loadedTextGroup != textGroup) {
                if (textGroup < 10 && textGroup > 0) {
                  textLines =
                      MainCanvas.loadTextLines(
                          "0" + textGroup + Mid.languageSuffixes[Mid.language] + ".dat");
                } else if (textGroup == -1) {
                  textLines =
                      MainCanvas.loadTextLines("girl" + Mid.languageSuffixes[Mid.language] + ".dat");
                } else {
                  textLines = MainCanvas.loadTextLines(textGroup + Mid.languageSuffixes[Mid.language] + ".dat");
                }

                loadedTextGroup = textGroup;
                return;
              }
            }
            break;
          }

          if (textOverflow) {
            textScroll += 3;
            if (MainCanvas.font.wrap(
                        currentLine.toCharArray(), 232 - MainCanvas.iconSheet.frameWidth(0))
                    .length
                <= textScroll + 3) {
              textOverflow = false;
              return;
            }
            break;
          }

          if (this.selectedIndex > -1) {
            this.activateSelection();
            return;
          }

          boolean anyPrompt = false;

          for (int i = 0; i < promptFlags.length && !anyPrompt; ++i) {
            if (promptFlags[i]) {
              anyPrompt = true;
            }
          }

          if (anyPrompt) {
            this.activateSelection();
          }

          return;
        }
      case 3:
      case 52:
        if (MainCanvas.debugEndings) {
          this.applyEntryState(-1, 304);
          return;
        }

        this.moveLeft = true;
        return;
      case 4:
      case 54:
        this.moveRight = true;
        return;
      case 5:
      case 50:
        if (MainCanvas.debugEndings) {
          this.applyEntryState(-1, 302);
          return;
        }

        this.moveUp = true;
        return;
      case 6:
      case 56:
        this.moveDown = true;
        return;
      // In debug mode this toggles autoAdvance; switching it on loads the current debug text group
      // if needed, and switching it off ends any dialogue.
      case 48:
        if (MainCanvas.debugMode) {
          autoAdvance = !autoAdvance;
          if (autoAdvance) {
            if (loadedTextGroup != textGroup) {
              if (textGroup < 10 && textGroup > 0) {
                textLines =
                    MainCanvas.loadTextLines(
                        "0" + textGroup + Mid.languageSuffixes[Mid.language] + ".dat");
              } else if (textGroup == -1) {
                textLines =
                    MainCanvas.loadTextLines("girl" + Mid.languageSuffixes[Mid.language] + ".dat");
              } else {
                textLines =
                    MainCanvas.loadTextLines(textGroup + Mid.languageSuffixes[Mid.language] + ".dat");
              }

              loadedTextGroup = textGroup;
              return;
            }

            break;
          }

          textOverflow = false;
          uiState = 0;
          return;
        }
        break;
      case 49:
        if (MainCanvas.debugEndings) {
          this.applyEntryState(-1, 301);
          return;
        }

        this.moveLeft = true;
        this.moveUp = true;
        return;
      case 51:
        if (MainCanvas.debugEndings) {
          this.applyEntryState(-1, 303);
          return;
        }

        this.moveRight = true;
        this.moveUp = true;
        return;
      case 55:
        this.moveLeft = true;
        this.moveDown = true;
        return;
      case 57:
        this.moveRight = true;
        this.moveDown = true;
        return;
      default:
        // In debug mode any other key restores the marks and entry states saved by the last
        // remembered enterStage and reloads that map at its start cell.
        if (MainCanvas.debugMode) {
          this.syncMarks(true, false);
          this.syncMarks(true, true);
          this.syncCharacterStates(true);
          this.enterStage(savedMap, savedStartX, savedStartY, false);
        }
        break;
    }
  }

  /**
   * Handles keys while a dialogue line shows. Confirm first pages an overflowing line. Once the
   * line is fully shown it completes the pending talk step, runs checkEvents, then calls
   * processState for the next line; processState does nothing once checkEvents reports dialogDone
   * and uiState is back at 0. Keys 5, 50, 6 and 56 are ignored.
   */
  public final void onDialogueKeyPressed(int key) {
    switch (key) {
      case 0:
      case 2:
      case 53:
        if (MainCanvas.debugMode && autoAdvance) {
          uiState = 1;
          if (textOverflow) {
            textScroll += 3;
            if (MainCanvas.font.wrap(
                        currentLine.toCharArray(), 232 - MainCanvas.iconSheet.frameWidth(0))
                    .length
                <= textScroll + 3) {
              textOverflow = false;
              return;
            }
            break;
          }

          textScroll = 0;
          speakerIndex = textGroup;
          lineIndex = textIndex;
          currentLine = textLines[textIndex];
          ++textIndex;
          if (textLines.length <= textIndex) {
            textIndex = 0;
            ++textGroup;

            // Moves to the next group whose text file loads: groups run 1 to 15, then -1 for the
            // girl file, skipping 0, and a group whose file fails to load is passed over.
            while (textLines == null || loadedTextGroup != textGroup) {
              if (textGroup > 15) {
                textGroup = -1;
              }

              if (textGroup == 0) {
                ++textGroup;
              }

              if (textGroup < 10 && textGroup > 0) {
                textLines =
                    MainCanvas.loadTextLines(
                        "0" + textGroup + Mid.languageSuffixes[Mid.language] + ".dat");
              } else if (textGroup == -1) {
                textLines =
                    MainCanvas.loadTextLines("girl" + Mid.languageSuffixes[Mid.language] + ".dat");
              } else {
                textLines =
                    MainCanvas.loadTextLines(textGroup + Mid.languageSuffixes[Mid.language] + ".dat");
              }

              if (textLines != null) {
                loadedTextGroup = textGroup;
                continue;
              }

              ++textGroup;
            }
          }

          if (MainCanvas.font.wrap(
                      currentLine.toCharArray(), 232 - MainCanvas.iconSheet.frameWidth(0))
                  .length
              > 3) {
            textOverflow = true;
            return;
          }

          textOverflow = false;
          textScroll = 0;
          return;
        }

        if (textOverflow) {
          textScroll += 3;
          if (MainCanvas.font.wrap(
                      currentLine.toCharArray(), 232 - MainCanvas.iconSheet.frameWidth(0))
                  .length
              <= textScroll + 3) {
            textOverflow = false;
            return;
          }
          break;
        }

        // Marking the step done only now lets checkEvents complete the group after the line was
        // read; dialogDone is cleared so only this check decides whether the dialogue ends.
        if (pendingMark) {
          ((ActionStep)
                  ((ActionGroup)
                          ((ProgressEntry) progressEntries.elementAt(pendingEntry))
                              .groups.elementAt(pendingGroup))
                      .steps.elementAt(pendingStep))
              .done = true;
          dialogDone = false;
          this.checkEvents();
          pendingMark = false;
          if (dialogDone) {
            uiState = 0;
          }
        }

        this.processState(this.selectedIndex - this.characterBase - this.propBase);
        return;
      case 5:
      case 50:
        return;
      case 6:
      case 56:
        return;
      case 48:
        if (MainCanvas.debugMode) {
          autoAdvance = !autoAdvance;
          if (loadedTextGroup != textGroup) {
            if (textGroup < 10 && textGroup > 0) {
              textLines =
                  MainCanvas.loadTextLines(
                      "0" + textGroup + Mid.languageSuffixes[Mid.language] + ".dat");
            } else if (textGroup == -1) {
              textLines =
                  MainCanvas.loadTextLines("girl" + Mid.languageSuffixes[Mid.language] + ".dat");
            } else {
              textLines =
                  MainCanvas.loadTextLines(textGroup + Mid.languageSuffixes[Mid.language] + ".dat");
            }

            loadedTextGroup = textGroup;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Clears the flags each key press set; the confirm keys set none.
   */
  public final void onKeyReleased(int key) {
    switch (key) {
      case 3:
      case 52:
        this.moveLeft = false;
        return;
      case 4:
      case 54:
        this.moveRight = false;
        return;
      case 5:
      case 50:
        this.moveUp = false;
        return;
      case 6:
      case 56:
        this.moveDown = false;
        return;
      case 49:
        this.moveLeft = false;
        this.moveUp = false;
        return;
      case 51:
        this.moveRight = false;
        this.moveUp = false;
        return;
      case 55:
        this.moveLeft = false;
        this.moveDown = false;
        return;
      case 57:
        this.moveRight = false;
        this.moveDown = false;
        break;
      default:
        break;
    }
  }

  /**
   * Buffer x of a placed character's or prop's sprite origin, the value drawProps uses before
   * subtracting scroll and buffer offset; updatePlayerTarget stores it in cursorX.
   */
  public final int propScreenX(int index, boolean character) {
    int x;
    short set;
    short tile;
    if (character) {
      x = ((this.characters[index][2] - this.characters[index][3]) * 16 >> 1) + this.offsetX;
      set = this.characters[index][1];
      tile = this.characters[index][0];
    } else {
      x = ((this.props[index][2] - this.props[index][3]) * 16 >> 1) + this.offsetX;
      set = this.props[index][1];
      tile = this.props[index][0];
    }
    return x + this.tileData[set][tile][1];
  }

  /**
   * Buffer y counterpart, including edgeHeight and the 4 px lift that drawProps applies.
   */
  public final int propScreenY(int index, boolean character) {
    int y;
    short set;
    short tile;
    if (character) {
      y = (this.characters[index][2] + this.characters[index][3]) * 8 >> 1;
      set = this.characters[index][1];
      tile = this.characters[index][0];
    } else {
      y = (this.props[index][2] + this.props[index][3]) * 8 >> 1;
      set = this.props[index][1];
      tile = this.props[index][0];
    }
    return y + this.edgeHeight + this.tileData[set][tile][2] - 4;
  }

  /**
   * Runs one frame of free movement: the move attempt, a new draw order and, with nothing
   * selected, a prompt check for the id -1 entry, whose prompts then start without a key press.
   * With no movement flag, moveWithCollision commits the same position again when it is free, so
   * the selection and camera are refreshed every frame.
   */
  public final void tick() {
    switch (uiState) {
      case 0:
        {
          // LEFT/4 move 8 px left, RIGHT/6 right, UP/2 up, DOWN/8 down; 1, 3, 7 and 9 set two flags
          // and move diagonally.
          this.moveWithCollision(
              playerX, playerY, this.moveUp, this.moveDown, this.moveLeft, this.moveRight, -1);
          this.refreshDrawOrder();
          boolean anyPrompt = false;
          if (this.selectedIndex == -1) {
            this.computePromptFlags();

            for (int i = 0; i < promptFlags.length && !anyPrompt; ++i) {
              if (promptFlags[i]) {
                anyPrompt = true;
              }
            }

            if (anyPrompt) {
              this.activateSelection();
            }
          }
          break;
        }
      default:
        break;
    }
  }

  /**
   * Column 6 and row 21 give x = -120 + offsetX and y = 108 + edgeHeight, which pixelToColumn and
   * pixelToRow turn back into 6 and 21. If that cell is blocked, one up-left move is tried, which
   * may instead slide or leave the player in place.
   */
  private void setPlayerTile(int column, int row) {
    if (column == -1 && row == -1) {
      column = 6;
      row = 21;
    }

    playerX = (column - row) * 16 >> 1;
    playerY = (column + row) * 4;
    playerX += this.offsetX;
    playerY += this.edgeHeight;
    int localX = playerX - this.offsetX;
    int localY = playerY;
    cellX = this.pixelToColumn(localX, localY);
    cellY = this.pixelToRow(localX, localY);
    if (this.isBlocked(cellX, cellY)) {
      this.moveWithCollision(playerX, playerY, true, false, true, false, -1);
    }

    this.clampCamera();
  }

  public final void refreshDrawOrder() {
    this.sortDrawOrder();
  }

  /**
   * Inverse of the placement transform, for x without offsetX and y with edgeHeight: column = (8x
   * + 16(y - edgeHeight)) / 128. Java division truncates toward zero, so a sum of -100 still gives
   * column 0.
   */
  public final int pixelToColumn(int x, int y) {
    return (8 * x + 16 * y - this.edgeHeight * 16) / 128;
  }

  /**
   * Row counterpart: row = (16(y - edgeHeight) - 8x) / 128, truncated the same way.
   */
  public final int pixelToRow(int x, int y) {
    return -(8 * x - 16 * y + this.edgeHeight * 16) / 128;
  }

  /**
   * Commits a position, then picks the selection from the new cell and recentres the camera.
   */
  private void setPosition(int x, int y, int column, int row, int direction) {
    playerX = x;
    playerY = y;
    cellX = column;
    cellY = row;
    facing = direction;
    this.updatePlayerTarget(cellX, cellY);
    this.clampCamera();
  }

  /**
   * Moves 8 px in x, y or both as the flags say, and commits if the new cell is free. Otherwise it
   * tries a slide of 2 px in x and 1 px in y toward a free diagonal neighbour and commits that if
   * free, else the player stays. Up and down keep a left-facing direction (5, 3 or 1) as 1 or 3
   * and turn any other into 0 or 2.
   */
  private void moveWithCollision(
      int x, int y, boolean up, boolean down, boolean left, boolean right, int mode) {
    int nextX = x;
    int nextY = y;
    int direction = facing;
    if (left && up) {
      direction = 5;
      nextY -= 8;
      nextX -= 8;
    } else if (left && down) {
      direction = 5;
      nextY += 8;
      nextX -= 8;
    } else if (right && up) {
      direction = 4;
      nextY -= 8;
      nextX += 8;
    } else if (right && down) {
      direction = 4;
      nextY += 8;
      nextX += 8;
    } else if (left) {
      direction = 5;
      nextX -= 8;
    } else if (right) {
      direction = 4;
      nextX += 8;
    } else if (up) {
      if (direction != 5 && direction != 3 && direction != 1) {
        direction = 0;
      } else {
        direction = 1;
      }

      nextY -= 8;
    } else if (down) {
      if (direction != 5 && direction != 3 && direction != 1) {
        direction = 2;
      } else {
        direction = 3;
      }

      nextY += 8;
    }

    int column = this.pixelToColumn(nextX - this.offsetX, nextY);
    int row = this.pixelToRow(nextX - this.offsetX, nextY);
    if (!this.isBlocked(column, row)) {
      this.setPosition(nextX, nextY, column, row, direction);
      return;
    }

    int slideX = x;
    int slideY = y;
    if (left) {
      if (!this.isCellBlocked(column - 1, row - 1)) {
        --slideY;
        slideX -= 2;
      } else if (!this.isCellBlocked(column + 1, row + 1)) {
        ++slideY;
        slideX -= 2;
      }
    } else if (right) {
      if (!this.isCellBlocked(column - 1, row - 1)) {
        --slideY;
        slideX += 2;
      } else if (!this.isCellBlocked(column + 1, row + 1)) {
        ++slideY;
        slideX += 2;
      }
    } else if (up) {
      if (!this.isCellBlocked(column - 1, row + 1)) {
        --slideY;
        slideX -= 2;
      } else if (!this.isCellBlocked(column + 1, row - 1)) {
        --slideY;
        slideX += 2;
      }
    } else if (down) {
      if (!this.isCellBlocked(column - 1, row + 1)) {
        ++slideY;
        slideX -= 2;
      } else if (!this.isCellBlocked(column + 1, row - 1)) {
        ++slideY;
        slideX += 2;
      }
    }

    int slideColumn = this.pixelToColumn(slideX - this.offsetX, slideY);
    int slideRow = this.pixelToRow(slideX - this.offsetX, slideY);
    if (!this.isBlocked(slideColumn, slideRow)) {
      this.setPosition(slideX, slideY, slideColumn, slideRow, direction);
    }
  }

  /**
   * Picks the selection near a cell: first a head figure within two cells on each axis, then the
   * first occupant in the 5 by 5 square around the cell, scanned row by row from the top left.
   * Only occupant hits set the cursor. Unless the selection is a trigger, it is dropped when
   * computePromptFlags offers nothing for it.
   */
  private void updatePlayerTarget(int column, int row) {
    this.selectedIndex = this.findCharacterAt(column, row);
    if (this.selectedIndex <= -1) {
      this.selectedIndex = this.findNearbyObject(column, row);
      if (this.selectedIndex > -1) {
        if (this.selectedIndex >= this.propBase) {
          this.cursorX = this.propScreenX(this.selectedIndex - this.propBase, false);
          this.cursorY = this.propScreenY(this.selectedIndex - this.propBase, false);
        } else {
          this.cursorX = this.propScreenX(this.selectedIndex - 1, true);
          this.cursorY = this.propScreenY(this.selectedIndex - 1, true);
        }
      }
    } else if (this.selectedIndex > -1) {
      this.selectedIndex += this.characterBase + this.propBase;
    }

    if (!this.hasTrigger(this.selectedIndex)) {
      boolean anyPrompt = false;
      if (this.selectedIndex != -1) {
        this.computePromptFlags();

        for (int i = 0; i < promptFlags.length && !anyPrompt; ++i) {
          if (promptFlags[i]) {
            anyPrompt = true;
          }
        }

        if (!anyPrompt) {
          this.selectedIndex = -1;
        }
      }
    }
  }

  /**
   * Treats the player as covering the 2 by 2 cells up and left of and including the given cell;
   * any slot of kind 2 or 3 there blocks, kind 1 does not. The given cell blocks if it is in row
   * or column 0 or off the grid, while such neighbours are just skipped.
   */
  private boolean isBlocked(int column, int row) {
    if (this.collisionDisabled) {
      return false;
    } else if (column >= 1 && row >= 1 && column < this.mapWidth << 1 && row < this.mapHeight << 1) {
      for (int dy = -1; dy < 1; ++dy) {
        for (int dx = -1; dx < 1; ++dx) {
          if (column + dx >= 1
              && row + dy >= 1
              && column + dx < this.mapWidth << 1
              && row + dy < this.mapHeight << 1) {
            short flags = this.cellFlags[(row + dy) * (this.mapWidth << 1) + (column + dx)];
            if ((short) (255 & flags) >> 6 > 1 || (short) ((65280 & flags) >> 8) >> 6 > 1) {
              return true;
            }
          }
        }
      }

      return false;
    } else {
      return true;
    }
  }

  /**
   * Single-cell test used to choose a slide direction; off-grid cells, row 0 and column 0 count as
   * blocked.
   */
  private boolean isCellBlocked(int column, int row) {
    if (column >= 1 && row >= 1 && column < this.mapWidth << 1 && row < this.mapHeight << 1) {
      short flags = this.cellFlags[row * (this.mapWidth << 1) + column];
      return (short) (255 & flags) >> 6 <= 1 && (short) ((65280 & flags) >> 8) >> 6 <= 1 ? false : true;
    } else {
      return true;
    }
  }

  /**
   * Returns the first occupant above 0 in scan order, not the nearest one, or -1 if none.
   */
  private int findNearbyObject(int column, int row) {
    for (int dy = -2; dy < 3; ++dy) {
      for (int dx = -2; dx < 3; ++dx) {
        byte occupant;
        if (column + dx >= 0
            && row + dy >= 0
            && column + dx < this.mapWidth << 1
            && row + dy < this.mapHeight << 1
            && (occupant = this.cellOccupant[(row + dy) * (this.mapWidth << 1) + (column + dx)]) > 0) {
          return occupant;
        }
      }
    }

    return -1;
  }

  /**
   * First head figure in list order within two cells on each axis, or -1.
   */
  private int findCharacterAt(int column, int row) {
    for (int i = 0; i < this.characterInfo.length; ++i) {
      if (Math.abs(column - this.characterInfo[i][0]) <= 2
          && Math.abs(row - this.characterInfo[i][1]) <= 2) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Centres the player on the 240 by 320 screen and clamps to the buffer. The far-edge clamp comes
   * last, so a buffer narrower than the screen ends with a negative scroll. A 160 px wide buffer
   * gives scrollX = -80 and sits against the right edge.
   */
  private void clampCamera() {
    scrollX = playerX - 120;
    scrollY = playerY - 160;
    if (scrollX < 0) {
      scrollX = 0;
    }

    if (scrollY < 0) {
      scrollY = 0;
    }

    if (scrollX + 240 >= this.bufferWidth) {
      scrollX = this.bufferWidth - 240;
    }

    if (scrollY + 320 >= this.backBuffer.getHeight()) {
      scrollY = this.backBuffer.getHeight() - 320;
    }
  }

  /**
   * Fills the screen black and, once a stage is ready, draws the scene with a corner icon in every
   * state but 1, or the dialogue view in state 1. An exception is printed and ends that frame's
   * drawing.
   */
  protected final void paint(Graphics g) {
    try {
      g.setColor(-16777216);
      g.fillRect(0, 0, 240, 320);
      if (ready) {
        switch (uiState) {
          case 0:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            this.drawScene(g);
            MainCanvas.iconSheet.drawFrame(
                g,
                4,
                237 - MainCanvas.iconSheet.frameWidth(4),
                317 - MainCanvas.iconSheet.frameHeight(4),
                (byte) 0);
            break;
          case 1:
            this.drawDialog(g);
            break;
          default:
            break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Dialogue view: the scene, an animated prompt icon, a tiled strip on the left, a 60 px text
   * panel from y 260, and above it a name box and portrait. speakerIndex -1 uses texts[44] and
   * portrait part 3, and speaker n uses texts[40 + n] and part n - 1. The wrapped line is drawn
   * starting at line textScroll.
   */
  private void drawDialog(Graphics g) {
    g.setClip(0, 0, 240, 320);
    this.drawScene(g);
    MainCanvas.iconSheet.drawAnimationUnflipped(
        g,
        7,
        MainCanvas.nowTicks,
        240 - MainCanvas.iconSheet.frameWidth(11) - 3,
        260 - MainCanvas.iconSheet.frameHeight(11),
        true);
    MainCanvas.drawVerticalTiles(g, 0, 260, 60, 0);
    g.setClip(0, 0, 240, 320);
    int hudWidth = MainCanvas.iconSheet.frameWidth(0);
    g.setColor(-1105541);
    g.fillRect(hudWidth, 260, 240 - hudWidth, 60);
    g.setColor(-1);
    g.fillRect(hudWidth + 2, 262, 236 - hudWidth, 56);
    int boxHeight = MainCanvas.font.lineHeight + 8;
    int boxY = 260 - boxHeight;
    if (speakerIndex == -1) {
      int boxWidth = MainCanvas.font.stringWidth(MainCanvas.texts[44].toCharArray()) + 8;
      int boxX = bigHeads.spanWidth(3);
      int portraitY = 260 - bigHeads.spanHeight(3);
      g.setColor(-1105541);
      g.fillRect(boxX, boxY, boxWidth, boxHeight);
      g.setColor(-1);
      g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
      MainCanvas.font.drawStringInBox(g, MainCanvas.texts[44], boxX, boxY, boxWidth, boxHeight, 3);
      bigHeads.drawParts(g, 3, 0, portraitY, (byte) 0);
    } else {
      int boxWidth =
          MainCanvas.font.stringWidth(MainCanvas.texts[41 + (speakerIndex - 1)].toCharArray()) + 8;
      int boxX = bigHeads.spanWidth(speakerIndex - 1);
      int portraitY = 260 - bigHeads.spanHeight(speakerIndex - 1);
      g.setColor(-1105541);
      g.fillRect(boxX, boxY, boxWidth, boxHeight);
      g.setColor(-1);
      g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
      MainCanvas.font.drawStringInBox(
          g, MainCanvas.texts[41 + (speakerIndex - 1)], boxX, boxY, boxWidth, boxHeight, 3);
      bigHeads.drawParts(g, speakerIndex - 1, 0, portraitY, (byte) 0);
    }

    MainCanvas.font.drawLines(
        g,
        currentLine.toCharArray(),
        MainCanvas.font.wrap(currentLine.toCharArray(), 232 - hudWidth),
        4 + hudWidth,
        264,
        232 - hudWidth,
        20,
        textScroll,
        3);
  }

  /**
   * Composes a frame: the buffer at minus the scroll, then character and floor animations, heads
   * and the player in draw order, and the name tag while something is selected.
   */
  public final void drawScene(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(-16777216);
    g.fillRect(0, 0, 240, 320);
    g.drawImage(this.backBuffer, -scrollX, -scrollY, 20);
    this.drawCharacterEffects(g);
    this.drawFloorEffects(g);
    this.drawHeads(g, true);
    if (this.selectedIndex > -1) {
      this.drawNameTag(g);
    }
  }

  /**
   * Draws the marker over the selection and, when there is a label, a centred box at the bottom. A
   * head figure gets its name, texts[40 + id], with the marker 44 px above its cell. Other objects
   * put the marker at the cursor plus the tile's marker offset; mirrored ones use the cursor less
   * the marker x offset and the frame width plus twice the draw x offset. They get a label only as
   * triggers, from destinationGroups.
   */
  public final void drawNameTag(Graphics g) {
    g.setClip(0, 0, 240, 320);
    String label = "";
    int x = 0;
    int y = 0;
    if (this.selectedIndex >= this.characterBase + this.propBase) {
      for (int i = 0; i < this.characterInfo.length; ++i) {
        if (i == this.selectedIndex - this.characterBase - this.propBase) {
          x = ((this.characterInfo[i][0] - this.characterInfo[i][1]) * 16 >> 1) + this.offsetX - 7;
          y = ((this.characterInfo[i][0] + this.characterInfo[i][1]) * 8 >> 1) + this.edgeHeight - 4 - 44;
          new StringBuffer().append("character").append(this.characterInfo[i][2]).toString();
          label = MainCanvas.texts[41 + this.characterInfo[i][2] - 1];
          break;
        }
      }
    } else {
      short set;
      short tile;
      int mirrored;
      if (this.selectedIndex >= this.propBase) {
        set = this.props[this.selectedIndex - this.propBase][1];
        tile = this.props[this.selectedIndex - this.propBase][0];
        mirrored = this.props[this.selectedIndex - this.propBase][4] == 1 ? 1 : 0;
      } else {
        set = this.characters[this.selectedIndex - 1][1];
        tile = this.characters[this.selectedIndex - 1][0];
        mirrored = this.characters[this.selectedIndex - 1][4] == 1 ? 1 : 0;
      }

      int spriteSet = set == 0 ? 0 : 1;
      if (mirrored == 0) {
        x = this.cursorX + this.tileData[spriteSet][tile][3];
        y = this.cursorY + this.tileData[spriteSet][tile][4];
      } else {
        int width =
            this.spriteSets[spriteSet].frameWidth(this.tileData[spriteSet][tile][0])
                + 2 * this.tileData[spriteSet][tile][1];
        x =
            this.cursorX
                - 2 * this.tileData[spriteSet][tile][3]
                + this.tileData[spriteSet][tile][3]
                - width;
        y = this.cursorY + this.tileData[spriteSet][tile][4];
      }

      if (this.hasTrigger(this.selectedIndex)) {
        for (int i = 0; i < this.triggerData.length; i += 4) {
          if (this.triggerData[i] == this.selectedIndex - 1) {
            byte targetMap = this.triggerData[i + 3];

            for (int group = 0; group < destinationGroups.length; ++group) {
              for (int j = 0; j < destinationGroups[group].length; ++j) {
                if (targetMap == destinationGroups[group][j]) {
                  label = MainCanvas.texts[71 + group];
                }
              }
            }
            break;
          }
        }
      }
    }

    // An empty label means no name or trip destination was found, so no box is drawn.
    if (!label.equals("")) {
      g.setColor(-1);
      g.fillRect(
          120 - (MainCanvas.font.stringWidth(label.toCharArray()) + 8 >> 1),
          310 - MainCanvas.font.lineHeight,
          MainCanvas.font.stringWidth(label.toCharArray()) + 8,
          MainCanvas.font.lineHeight + 10);
      g.setColor(-1105541);
      g.drawRect(
          120 - (MainCanvas.font.stringWidth(label.toCharArray()) + 8 >> 1) - 1,
          310 - MainCanvas.font.lineHeight - 1,
          MainCanvas.font.stringWidth(label.toCharArray()) + 8 + 1,
          MainCanvas.font.lineHeight + 10 + 1);
      MainCanvas.font.drawString(g, label, 120, 320 - MainCanvas.font.lineHeight - 5, 17);
    }

    int screenX = x - scrollX - this.bufferOffsetX;
    int screenY = y - scrollY - this.bufferOffsetY;
    MainCanvas.iconSheet.drawAnimationUnflipped(
        g,
        5,
        System.currentTimeMillis(),
        screenX,
        screenY - MainCanvas.iconSheet.spanHeight(13),
        true);
  }

  /**
   * Draws figures in drawOrder; the player's slot is drawn only when withPlayer is true.
   */
  private void drawHeads(Graphics g, boolean withPlayer) {
    for (int i = 0; i < this.drawOrder.length; ++i) {
      if (this.drawOrder[i] == -1 && withPlayer) {
        this.drawPlayer(g);
      } else if (this.drawOrder[i] >= 0) {
        this.drawHead(g, this.drawOrder[i]);
      }
    }
  }

  /**
   * Draws a head at its cell's isometric position, lowered by edgeHeight plus 4, unless it starts
   * at or beyond the right or bottom screen edge; a missing characterInfo or an index past its end
   * draws nothing.
   */
  private void drawHead(Graphics g, int character) {
    g.setClip(0, 0, 240, 320);
    if (this.characterInfo == null) {
      return;
    }

    if (this.characterInfo.length <= character) {
      return;
    }

    int isoX = (this.characterInfo[character][0] - this.characterInfo[character][1]) * 16 >> 1;
    int isoY = (this.characterInfo[character][0] + this.characterInfo[character][1]) * 4;
    int x = isoX + this.offsetX;
    int y = isoY + (this.edgeHeight + 4);
    if (x - scrollX - this.bufferOffsetX < 240 && y - scrollY - this.bufferOffsetY < 320) {
      headSprites[character].drawAnimationUnflipped(
          g,
          0,
          System.currentTimeMillis(),
          x - scrollX - this.bufferOffsetX,
          y - scrollY - this.bufferOffsetY,
          true);
    }
  }

  /**
   * Draws the player in stance 0, then repaints what stands in front of the player within the
   * sprite box.
   */
  private void drawPlayer(Graphics g) {
    g.setClip(0, 0, 240, 320);
    switch (this.stance) {
      case 0:
        this.drawPlayerSprite(
            g,
            playerX - scrollX - this.bufferOffsetX,
            playerY - scrollY - this.bufferOffsetY,
            facing,
            this.moveDown || this.moveUp || this.moveLeft || this.moveRight);
        break;
      default:
        break;
    }

    // The clip is the player's 23 by 52 sprite box, so props in front redrawn by
    // drawInFrontOfPlayer cover only the player.
    g.setClip(
        playerX - scrollX - this.bufferOffsetX - 11,
        playerY - scrollY - this.bufferOffsetY - 52 + 1,
        23,
        52);
    this.drawInFrontOfPlayer(g, cellX, cellY);
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Animation per direction, moving then standing: 1 uses 2 and 6, 0 uses 3 and 7, 3 and 5 use 0
   * and 4, and 2 and 4 use 1 and 5.
   */
  private void drawPlayerSprite(Graphics g, int x, int y, int direction, boolean moving) {
    if (direction == 1) {
      if (moving) {
        this.girlSprite.drawAnimation(g, 2, System.currentTimeMillis(), x, y, (byte) 0, true);
        return;
      }
      this.girlSprite.drawAnimation(g, 6, System.currentTimeMillis(), x, y, (byte) 0, true);
      return;
    }

    if (direction == 0) {
      if (moving) {
        this.girlSprite.drawAnimation(g, 3, System.currentTimeMillis(), x, y, (byte) 0, true);
        return;
      }
      this.girlSprite.drawAnimation(g, 7, System.currentTimeMillis(), x, y, (byte) 0, true);
      return;
    }

    if (direction == 3) {
      if (moving) {
        this.girlSprite.drawAnimation(g, 0, System.currentTimeMillis(), x, y, (byte) 0, true);
        return;
      }
      this.girlSprite.drawAnimation(g, 4, System.currentTimeMillis(), x, y, (byte) 0, true);
      return;
    }

    if (direction == 2) {
      if (moving) {
        this.girlSprite.drawAnimation(g, 1, System.currentTimeMillis(), x, y, (byte) 0, true);
        return;
      }
      this.girlSprite.drawAnimation(g, 5, System.currentTimeMillis(), x, y, (byte) 0, true);
      return;
    }

    if (direction == 5) {
      if (moving) {
        this.girlSprite.drawAnimation(g, 0, System.currentTimeMillis(), x, y, (byte) 0, true);
        return;
      }
      this.girlSprite.drawAnimation(g, 4, System.currentTimeMillis(), x, y, (byte) 0, true);
      return;
    }

    if (direction == 4) {
      if (moving) {
        this.girlSprite.drawAnimation(g, 1, System.currentTimeMillis(), x, y, (byte) 0, true);
        return;
      }
      this.girlSprite.drawAnimation(g, 5, System.currentTimeMillis(), x, y, (byte) 0, true);
    }
  }

  /**
   * Checks the player's cell and the cells one step further in column, row or both, and repaints
   * each kind 1 prop found there once, each followed by the heads whose row is greater than the
   * player's. Cells in rows or columns 0 and 1 are skipped.
   */
  private void drawInFrontOfPlayer(Graphics g, int column, int row) {
    for (int dy = 0; dy < 2; ++dy) {
      for (int dx = 0; dx < 2; ++dx) {
        if (column + dx > 1
            && row + dy > 1
            && column + dx < this.mapWidth << 1
            && row + dy < this.mapHeight << 1) {
          short flags = this.cellFlags[(row + dy) * (this.mapWidth << 1) + (column + dx)];
          short low = (short) (255 & flags);
          short high = (short) ((65280 & flags) >> 8);

          if (low >> 6 == 1) {
            short prop = (short) (63 & low);
            if (!this.wasDrawn(prop)) {
              this.drawProp(g, prop);
              this.recordDrawn(prop);
              this.drawHeadsNear(g);
            }
          }

          if (high >> 6 == 1) {
            short prop = (short) (63 & high);
            if (!this.wasDrawn(prop)) {
              this.drawProp(g, prop);
              this.recordDrawn(prop);
              this.drawHeadsNear(g);
            }
          }
        }
      }
    }

    this.drawnCount = 0;
  }

  private void drawHeadsNear(Graphics g) {
    for (int i = 0; i < this.drawOrder.length; ++i) {
      if (this.drawOrder[i] >= 0 && this.characterInfo[this.drawOrder[i]][1] > cellY) {
        byte character = this.drawOrder[i];
        int isoX = (this.characterInfo[character][0] - this.characterInfo[character][1]) * 16 >> 1;
        int isoY = (this.characterInfo[character][0] + this.characterInfo[character][1]) * 4;
        int x = isoX + this.offsetX;
        int y = isoY + (this.edgeHeight + 4);
        headSprites[character].drawAnimationUnflipped(
            g,
            0,
            System.currentTimeMillis(),
            x - scrollX - this.bufferOffsetX,
            y - scrollY - this.bufferOffsetY,
            true);
      }
    }
  }

  /**
   * Past six entries props are not recorded, so later ones can be repainted more than once in a
   * frame.
   */
  private void recordDrawn(short prop) {
    if (this.drawnCount < this.drawnIds.length) {
      this.drawnIds[this.drawnCount] = prop;
      ++this.drawnCount;
    }
  }

  private boolean wasDrawn(short prop) {
    for (int i = 0; i < this.drawnCount; ++i) {
      if (this.drawnIds[i] == prop) {
        return true;
      }
    }

    return false;
  }

  /**
   * Paints the walls into the buffer: one run of images going left and one going right from
   * offsetX, each image half a width lower than the last, with black filled above them. Then 2 px
   * columns go out from x = mapWidth × 16 in both directions, each 1 px higher than the one
   * before, drawing bands 9, 5 and 1 px deep with black below. edgeOffset is 26 × width / 54, so a
   * 54 px image gives 26.
   */
  private void drawFloorEdges(Graphics g) {
    int edgeOffset = 26 * this.edgeTile.getWidth() / 54;
    int width = this.edgeTile.getWidth();
    int step = this.edgeTile.getWidth() >> 1;
    int height = this.edgeTile.getHeight();
    int fillWidth = this.edgeTile.getWidth();
    int y = 0;

    // Continues while the image's right edge, offsetX - x, is still right of 0.
    for (int x = 0; this.offsetX - x - width > -width; x += width) {
      g.setColor(0);
      g.fillRect(
          this.offsetX - x - this.bufferOffsetX - width,
          0 - this.bufferOffsetY,
          fillWidth,
          y - height + 8 + edgeOffset + this.edgeHeight);
      g.drawImage(this.edgeShadowTile, this.offsetX - x - width, y - height + edgeOffset + this.edgeHeight, 20);
      y += step;
    }

    y = 0;
    // Stops once the next image would start at or beyond the buffer's width.
    for (int x = 0; this.offsetX + x < this.floorColumns * 32; x += width) {
      g.setColor(0);
      g.fillRect(
          this.offsetX + x - this.bufferOffsetX,
          0,
          fillWidth,
          y - this.bufferOffsetY - height + edgeOffset + 7 + this.edgeHeight);
      g.drawImage(this.edgeTile, this.offsetX + x, y - height + edgeOffset + this.edgeHeight, 20);
      y += step;
    }

    int centerX = this.mapWidth * 32 >> 1;
    int lineY = (this.floorRows - 1) * 16;
    for (int x = 0; centerX - x - 2 >= 0; x += 2) {
      g.setColor(0);
      g.fillRect(
          centerX - x - 2 - this.bufferOffsetX,
          lineY - this.bufferOffsetY + this.edgeHeight,
          2,
          this.backBuffer.getHeight() - (lineY + this.edgeHeight) + this.bufferOffsetY);
      g.setColor(5386240);
      g.fillRect(centerX - x - this.bufferOffsetX - 2, lineY - this.bufferOffsetY + this.edgeHeight, 2, 9);
      g.setColor(14665607);
      g.fillRect(centerX - x - this.bufferOffsetX - 2, lineY - this.bufferOffsetY + this.edgeHeight, 2, 5);
      g.setColor(9334564);
      g.fillRect(centerX - x - this.bufferOffsetX - 2, lineY - this.bufferOffsetY + this.edgeHeight, 2, 1);
      --lineY;
    }

    lineY = (this.floorRows - 1) * 16;
    for (int x = 0; centerX + x < this.floorColumns * 32; x += 2) {
      g.setColor(0);
      g.fillRect(
          centerX + x - this.bufferOffsetX,
          lineY - this.bufferOffsetY + this.edgeHeight,
          2,
          this.backBuffer.getHeight() - (lineY + this.edgeHeight) + this.bufferOffsetY);
      g.setColor(10245392);
      g.fillRect(centerX - this.bufferOffsetX + x, lineY - this.bufferOffsetY + this.edgeHeight, 2, 9);
      g.setColor(14665607);
      g.fillRect(centerX - this.bufferOffsetX + x, lineY - this.bufferOffsetY + this.edgeHeight, 2, 5);
      g.setColor(9334564);
      g.fillRect(centerX - this.bufferOffsetX + x, lineY - this.bufferOffsetY + this.edgeHeight, 2, 1);
      --lineY;
    }
  }

  /**
   * Draws floorRows rows of 16 px by floorColumns columns of 32 px.
   */
  public final void drawFloor(Graphics g) {
    int row = 0;

    for (int i = 0; i < this.floorRows; ++i) {
      int column = 0;
      if (i >= 0 && i < this.floorRows) {
        for (int j = 0; j < this.floorColumns; ++j) {
          if (j >= 0 && j < this.floorColumns) {
            g.drawImage(this.floorTile, column * 32, row * 16 + this.edgeHeight, 20);
          }

          ++column;
        }
      }

      ++row;
    }
  }

  /**
   * Bubble sort of drawOrder by column plus row, smallest first; the player uses its current cell
   * and empty slots count as 0. It returns after the first pass without a swap and does nothing
   * without head figures.
   */
  public final void sortDrawOrder() {
    if (this.characterInfo.length < 1) {
      return;
    }

    for (int last = this.drawOrder.length - 1; last >= 0; --last) {
      boolean swapped = false;

      for (int i = 0; i < last; ++i) {
        int firstRow = 0;
        int secondRow = 0;
        int firstColumn = 0;
        int secondColumn = 0;
        if (this.drawOrder[i] == -1) {
          firstRow = cellY;
          firstColumn = cellX;
        } else if (this.drawOrder[i] >= 0) {
          firstRow = this.characterInfo[this.drawOrder[i]][1];
          firstColumn = this.characterInfo[this.drawOrder[i]][0];
        }

        if (this.drawOrder[i + 1] == -1) {
          secondRow = cellY;
          secondColumn = cellX;
        } else if (this.drawOrder[i + 1] >= 0) {
          secondRow = this.characterInfo[this.drawOrder[i + 1]][1];
          secondColumn = this.characterInfo[this.drawOrder[i + 1]][0];
        }

        if (firstRow + firstColumn > secondRow + secondColumn) {
          byte swap = this.drawOrder[i];
          this.drawOrder[i] = this.drawOrder[i + 1];
          this.drawOrder[i + 1] = swap;
          swapped = true;
        }
      }

      if (!swapped) {
        return;
      }
    }
  }

  /**
   * Switches maps: clears ready, sets busy, releases and reloads stage data, paints the buffer,
   * places the player, puts the player in draw slot 4 and returns to free movement. renderBuffer
   * needs edgeHeight and the tiles from loadMap, and setPlayerTile needs offsetX and cellFlags.
   * checkEvents then runs with uiState 0, so action steps of types 1, 4 and 5 cannot complete on
   * arrival. In debug mode with remember set, marks and entry states are saved for a later restart
   * here.
   */
  public final void enterStage(int map, int startX, int startY, boolean remember) {
    ready = false;
    busy = true;
    System.gc();
    this.releaseStageData();
    this.loadMap(map);
    this.renderBuffer();
    this.setPlayerTile(startX, startY);
    this.drawOrder[4] = -1;
    uiState = 0;
    this.checkEvents();
    if (MainCanvas.debugMode && remember) {
      this.syncMarks(false, false);
      this.syncMarks(false, true);
      this.syncCharacterStates(false);
      savedStartX = startX;
      savedStartY = startY;
      savedMap = map;
    }

    busy = false;
    ready = true;
  }

  /**
   * Fills a 14 by 10 grid of 24 px squares, covering 240 by 336 px, with start delays that spread
   * along diagonals from the four corners; each quadrant is 7 rows by 5 columns, mirrored on both
   * axes. With fadeIn, diagonal d gets -d, so the corners start first; otherwise it gets -(11 -
   * d), so the centre starts first.
   */
  public static final void initFadeGrid(boolean fadeIn) {
    fadeGrid = new byte[141];
    fadeGrid[fadeGrid.length - 1] = 0;

    byte delay = 11;
    if (fadeIn) {
      delay = 0;
    }

    for (int diagonal = 0; diagonal < 11; ++diagonal) {
      int start = 0;
      if (diagonal >= 7) {
        start = diagonal - 7 + 1;
      }

      // From diagonal 7 on, start skips columns whose row would pass 6, keeping each quadrant
      // inside its 7 rows.
      for (int column = start; diagonal - column >= 0 && column < 5; ++column) {
        fadeGrid[(13 - (diagonal - column)) * 10 + column] = (byte) (-1 * delay);
        fadeGrid[(diagonal - column) * 10 + column] = (byte) (-1 * delay);
        fadeGrid[(13 - (diagonal - column)) * 10 + 9 - column] = (byte) (-1 * delay);
        fadeGrid[(diagonal - column) * 10 + 9 - column] = (byte) (-1 * delay);
      }

      delay += fadeIn ? 1 : -1;
    }
  }

  /**
   * Advances every cell one step: a value at or below 0 counts up to 0 and then to 1, and a
   * positive one grows to 24 and stops. A cell at -3 reaches 1 on the fourth call. Returns true
   * once drawFade has set the completion byte.
   */
  public static final boolean updateFade() {
    for (int i = 0; i < fadeGrid.length - 1; ++i) {
      if (fadeGrid[i] > 0) {
        if (fadeGrid[i] < 24) {
          ++fadeGrid[i];
          if (fadeGrid[i] > 24) {
            fadeGrid[i] = 24;
          }
        }
      } else {
        ++fadeGrid[i];
      }
    }

    if (fadeGrid[fadeGrid.length - 1] == 1) {
      return true;
    }
    return false;
  }

  /**
   * With fadeIn, a positive cell draws a black square of that size centred in its 24 px square, so
   * 10 gives an inset of 7. Without fadeIn it draws the remaining 24 - value square offset by half
   * the value, and unstarted cells are fully black. Completion needs every cell at 24 with fadeIn,
   * or every cell started without it.
   */
  public static final void drawFade(Graphics g, boolean fadeIn) {
    g.setClip(0, 0, 240, 320);
    int y = 0;
    g.setColor(0);
    boolean complete = true;

    for (int row = 0; row < fadeGrid.length - 1; row += 10) {
      int x = 0;

      for (int column = 0; column < 10; ++column) {
        if (fadeGrid[row + column] > 0) {
          if (fadeIn) {
            int inset = 24 - fadeGrid[row + column] >> 1;
            g.fillRect(x + inset, y + inset, fadeGrid[row + column], fadeGrid[row + column]);
            if (fadeGrid[row + column] < 24) {
              complete = false;
            }
          } else {
            g.fillRect(
                x + (fadeGrid[row + column] >> 1),
                y + (fadeGrid[row + column] >> 1),
                24 - fadeGrid[row + column],
                24 - fadeGrid[row + column]);
          }
        } else {
          complete = false;
          if (!fadeIn) {
            g.fillRect(x, y, 24, 24);
          }
        }

        x += 24;
      }

      y += 24;
    }

    if (complete) {
      fadeGrid[fadeGrid.length - 1] = 1;
    }
  }

  /**
   * A transition of an entry from fromState to toState, taken when every one of its steps is done.
   */
  static final class ActionGroup {
    public int fromState;
    public Vector steps = new Vector();
    public int toState;
  }

  /**
   * One condition of a group. Type 0 is a talk line (subject the speaker, value the line index),
   * types 1, 4 and 5 act on the object whose selection index less one equals value, and type 2
   * waits for entry subject to reach state value. map limits the step to one map, and done holds
   * completion until the group fires.
   */
  static final class ActionStep {
    public byte type;
    public byte map;
    public int value;
    public byte subject;
    public boolean done;
  }
}
