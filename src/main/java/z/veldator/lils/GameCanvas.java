package z.veldator.lils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.veldator.j2me.graphics.IconFont;
import z.veldator.j2me.graphics.TextRenderer;
import z.veldator.j2me.util.ImageLoader;
import z.veldator.j2me.util.KeyHandler;
import z.veldator.j2me.util.PointerHandler;
import z.veldator.j2me.util.ResourceLoader;

/**
 * Main canvas: intro, menus, score screens, online requests and the game loop.
 */
public final class GameCanvas
        extends Canvas {
    /** Touch areas, 11 ints each: x, y, w, h, command, enabled, then five command arguments. */
    public static int[] hitAreas = new int[165];
    public static int[] selectedArea = new int[11];
    public static int softKeyHeight;
    public static PuzzleBoard dialog;
    public static byte screen;
    public static byte menuId;
    public static byte gamePhase;
    private int[] waveSizes = new int[2];
    private int[] echoSizes = new int[2];
    public static int glowColor;
    static int[][] glowBuffers;
    static int[] fadeBuffer;
    static Image logoImage;
    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    public static long phaseStart;
    public static int introPhase;
    public static int fadeColor;
    public static int ringColor;
    public static int logoCenterX;
    public static int logoCenterY;
    public static int logoWidth;
    static Image splashImage;
    public static String[] texts;
    public static KeyHandler keyHandler;
    public static PointerHandler pointerHandler;
    public static TextRenderer font;
    public static Image menuBackground;
    public static int menuBgY;
    public static int menuBgBase;
    public static IconFont icons;
    public static int menuMusic;
    private static final int[] musicLevels;
    public static int gameMusic;
    public static int spareMusic;
    public static int loadStep;
    public static int loadSteps;
    public static boolean loading;
    public static byte menuFlags;
    public static short[][] menuItems;
    public short[] currentItems;
    public byte[] menuStack = new byte[100];
    public int menuStackTop = -1;
    public static final int listAreaTop;
    public static final int listAreaHeight;
    public int[] listBounds = new int[4];
    public static int saveState;
    public boolean menuLoaded = false;
    public boolean gameLoaded = false;
    private static int savedLevel;
    private static int savedScore;
    private static int savedCharacter;
    private static int savedDefaultRows;
    private static int savedDefaultColumns;
    private static int savedRows;
    private static int savedColumns;
    private static int savedBonusCount;
    private static int savedComboCount;
    boolean introDrawn = false;
    private int listMargin = 8;
    private int arrowInset = 2;
    private int arrowSize = listMargin - (arrowInset << 1);
    private int captionHeight = 12;
    private int listStyle;
    public int listX;
    public int listY;
    int listW;
    public int listH;
    private int[] itemHeights;
    private int totalHeight;
    private int itemSpacing;
    private short[] captions;
    private static int scrollMode;
    private int scrollDirection = -1;
    private long lastScrollTime;
    private boolean showCursor;
    private int selectedIndex;
    private int firstVisible;
    private int lastVisible;
    private int scrollOffset = -1;
    static int arrowY;
    private static int loadIconCount;
    private static int gridColumns;
    private static int gridRows;
    public static boolean ignoreKeys;
    public static long time;
    private long blinkPhase = 0L;
    private boolean blinkOn = false;
    private static long menuEnterTime;
    GameState gameScreen = null;
    public static int lastPointerY;
    public static int dragCount;
    public static boolean scrollReset;
    public int redCheatIndex = 0;
    public int greenCheatIndex = 0;
    public static boolean redCheat;
    public static boolean greenCheat;
    public char[] redCheatCode = {'0', '1', '9', '8', '0'};
    public char[] greenCheatCode = {'0', '1', '9', '0', '8'};
    public static boolean running;
    public static boolean updated;
    public static long musicStart;
    public static long totalTime;
    public static long lastTime;
    public static int accumulator;
    private static int gridSpacingX;
    private static int gridSpacingY;
    private static int gridLeft;
    private static int ownRank;
    public static int scoresHeight;
    public static int gridBottom;
    static String[] highScoreTexts;
    public static MenuItem[] highScores;

    /** One entry of the online high score table. */
    static final class MenuItem {
        int rank;
        String code;
        String name;
        long score;
    }

    public static final void setupHitAreas() {
        clearHitAreas();
        switch (screen) {
            case 1:
                return;
            case 2:
                addGameHitAreas();
                break;
            default:
                break;
        }
    }

    private static void addGameHitAreas() {
        addHitArea(5, 305, 25, 25, 3, 1, -1, -1, -1, -1, -1);
        addHitArea(30, 280, 25, 25, 5, 1, -1, -1, -1, -1, -1);
        addHitArea(55, 305, 25, 25, 4, 1, -1, -1, -1, -1, -1);
        addHitArea(30, 330, 25, 25, 6, 1, -1, -1, -1, -1, -1);
        addHitArea(30, 305, 25, 25, 2, 1, -1, -1, -1, -1, -1);
    }

    public GameCanvas() {
        this.setFullScreen(true);
        gamePhase = 0;
        screen = 0;
        menuId = 0;
        saveState = -1;
    }

    public final void setFullScreen(boolean fullscreen) {
        this.setFullScreenMode(fullscreen);
    }

    public final void repaintFrame() {
        if (loading) {
            this.repaint();
            this.serviceRepaints();
            ++loadStep;
        }
    }

    public final void loadLogo() {
        loading = true;
        loadSteps = 3;
        loadStep = 0;
        this.repaintFrame();
        logoImage = ImageLoader.getInstance().loadImage("zed.png");
        logoHeight = logoImage.getHeight();
        logoX = 180 - (logoWidth >> 1);
        logoY = 180 - (logoHeight >> 1);
        this.repaintFrame();
        loading = false;
        this.repaintFrame();
    }

    public final void releaseLogo() {
        logoImage = null;
        System.gc();
    }

    public final void loadIconFonts() {
        loading = true;
        loadSteps = 5;
        loadStep = 0;
        this.repaintFrame();
        ImageLoader.getInstance();
        this.repaintFrame();
        icons = GameCanvas.loadIconFont("menuicons.aej");
        this.repaintFrame();
        loadIconCount = 360 / (icons.frameWidth(8) + 2);
        gridColumns = 360 / (icons.frameWidth(14) + gridSpacingX);
        gridRows = 342 / (icons.frameHeight(14) + gridSpacingY);
        gridSpacingX = (360 - gridColumns * icons.frameWidth(14)) / (gridColumns + 1);
        gridSpacingY = (342 - gridRows * icons.frameHeight(14)) / (gridRows + 1);
        gridLeft = gridSpacingX + (360 - (gridColumns * (icons.frameWidth(14) + gridSpacingX) + gridSpacingX) >> 1);
        font = TextRenderer.fromBytes(ImageLoader.getInstance().loadBytes("f1.pifont"));
        ImageLoader.getInstance();
        this.repaintFrame();
        loadStep = loadSteps;
        this.repaintFrame();
        loading = false;
    }

    public final void releaseFonts() {
        font = null;
        splashImage = null;
    }

    public final void loadSplash() {
        splashImage = ImageLoader.getInstance().loadImage("splash.png");
    }

    public final void releaseSplash() {
        splashImage = null;
    }

    /** Runs the garbage collector until free memory stops growing, at most ten times. */
    static final void collectGarbage() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        for (int i = 0; i < 10; ++i) {
            System.gc();
            try {
                Thread.sleep(200L);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            if (Runtime.getRuntime().freeMemory() <= freeMemory) {
                return;
            }
        }
    }

    static final void gcPause() {
        System.gc();
        try {
            Thread.sleep(100L);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static final IconFont loadIconFont(String fileName) {
        IconFont iconFont = null;
        int attempts = 0;
        while (attempts < 20 && iconFont == null) {
            try {
                GameCanvas.gcPause();
                iconFont = new IconFont(ImageLoader.getInstance().loadBytes(fileName), 0, false);
                GameCanvas.gcPause();
            }
            catch (OutOfMemoryError outOfMemoryError) {
                GameCanvas.collectGarbage();
                ++attempts;
                continue;
            }
            catch (Exception exception) {
                GameCanvas.collectGarbage();
                ++attempts;
                continue;
            }
            break;
        }
        return iconFont;
    }

    static final Image loadImage(String fileName) {
        Image image = null;
        int attempts = 0;
        while (attempts < 20 && image == null) {
            try {
                GameCanvas.gcPause();
                image = ImageLoader.getInstance().loadImage(fileName);
                GameCanvas.gcPause();
            }
            catch (OutOfMemoryError outOfMemoryError) {
                GameCanvas.collectGarbage();
                ++attempts;
                continue;
            }
            catch (Exception exception) {
                GameCanvas.collectGarbage();
                ++attempts;
                continue;
            }
            break;
        }
        return image;
    }

    public final void loadMenu() {
        if (this.menuLoaded) {
            return;
        }
        GameCanvas.gcPause();
        loading = true;
        loadSteps = 5;
        loadStep = 0;
        this.repaintFrame();
        this.repaintFrame();
        menuBackground = GameCanvas.loadImage("m_bg.png");
        menuBgY = 360 - menuBackground.getHeight() >> 1;
        if (menuBgY <= 0) {
            menuBgY = 20;
        }
        menuBgBase = menuBgY;
        this.repaintFrame();
        menuMusic = ResourceLoader.getInstance().load("menu.mid");
        ImageLoader.getInstance();
        this.repaintFrame();
        addHitArea(0, 360 - softKeyHeight, 180, softKeyHeight, 0, 1, -1, -1, -1, -1, -1);
        addHitArea(180, 360 - softKeyHeight, 180, softKeyHeight, 1, 1, -1, -1, -1, -1, -1);
        loadStep = loadSteps;
        this.repaintFrame();
        this.menuLoaded = true;
        loading = false;
    }

    public final void unloadMenu(boolean free) {
        if (!free) {
            return;
        }
        GameCanvas.gcPause();
        menuBackground = null;
        splashImage = null;
        this.menuLoaded = false;
    }

    public final void loadGameAssets(boolean pauseMusic) {
        if (this.gameLoaded) {
            return;
        }
        loading = true;
        GameCanvas.gcPause();
        if (pauseMusic) {
            loadSteps = 6;
        } else {
            loadSteps = 13;
        }
        loadStep = 0;
        this.repaintFrame();
        ImageLoader.getInstance();
        this.repaintFrame();
        if (GameState.headIcons == null) {
            GameState.headIcons = GameCanvas.loadIconFont("bigheads.aej");
        }
        ImageLoader.getInstance();
        this.repaintFrame();
        if (gameMusic == -1) {
            gameMusic = ResourceLoader.getInstance().load("chiringuito.mid");
        }
        ImageLoader.getInstance();
        this.repaintFrame();
        if (pauseMusic) {
            loadStep = loadSteps;
        }
        this.repaintFrame();
        this.gameLoaded = true;
        if (pauseMusic) {
            loading = false;
        }
    }

    public final void releaseGameAssets(boolean free) {
        if (!free) {
            return;
        }
        GameState.headIcons = null;
        this.gameLoaded = false;
    }

    public final void setLanguage(int lang) {
        Mid.language = lang;
        Mid.saveSettings();
        texts = GameCanvas.readLines("lang" + Mid.languageCodes[Mid.language] + ".dat");
        highScoreTexts = GameCanvas.readLines("highscores" + Mid.languageCodes[Mid.language] + ".dat");
        if (GameState.message != null) {
            GameState.message = null;
            GameState.messageState = -2;
        }
    }

    /** Reads a UTF-8 text resource line by line; "^" in a line stands for a line break. */
    public static final String[] readLines(String fileName) {
        try {
            byte[] byArray = ImageLoader.getInstance().loadBytes(fileName);
            Vector<String> vector = new Vector<String>();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read = byteArrayInputStream.read();
            while (read != -1) {
                byteArrayOutputStream.write(read);
                if (read == 10) {
                    vector.addElement(new String(byteArrayOutputStream.toByteArray(), "UTF-8"));
                    byteArrayOutputStream.reset();
                }
                read = byteArrayInputStream.read();
            }
            if (byteArrayOutputStream.size() > 0) {
                vector.addElement(new String(byteArrayOutputStream.toByteArray(), "UTF-8"));
            }
            String[] stringArray = new String[vector.size()];
            for (int i = 0; i < vector.size(); ++i) {
                stringArray[i] = vector.elementAt(i);
                if (stringArray[i].endsWith("\r\n")) {
                    stringArray[i] = stringArray[i].substring(0, stringArray[i].length() - 2);
                }
                stringArray[i] = GameCanvas.replaceAll(stringArray[i], "^", "\n");
            }
            return stringArray;
        }
        catch (Exception exception) {
            return null;
        }
    }

    private void readSaveData() {
        DataInputStream dataInputStream = Mid.openRecord("sg");
        try {
            saveState = dataInputStream.readByte();
            if (saveState == 1) {
                return;
            }
            savedLevel = dataInputStream.readInt();
            savedScore = dataInputStream.readInt();
            savedCharacter = dataInputStream.readInt();
            savedDefaultRows = dataInputStream.readInt();
            savedDefaultColumns = dataInputStream.readInt();
            savedRows = dataInputStream.readInt();
            savedColumns = dataInputStream.readInt();
            savedBonusCount = dataInputStream.readInt();
            savedComboCount = dataInputStream.readInt();
            byte count = dataInputStream.readByte();
            GameState.restoredPositions = new Vector();
            for (int i = 0; i < count; ++i) {
                int[] pair = new int[2];
                pair[0] = dataInputStream.readInt();
                pair[1] = dataInputStream.readInt();
                GameState.restoredPositions.addElement(pair);
            }
            byte count2 = dataInputStream.readByte();
            GameState.restoredRecords = new Vector();
            for (int i = 0; i < count2; ++i) {
                int[] pair = new int[2];
                pair[0] = dataInputStream.readInt();
                pair[1] = dataInputStream.readInt();
                GameState.restoredRecords.addElement(pair);
            }
            byte count3 = dataInputStream.readByte();
            GameState.restoredItems = new Vector();
            for (int i = 0; i < count3; ++i) {
                int[] pair = new int[2];
                pair[0] = dataInputStream.readInt();
                pair[1] = dataInputStream.readInt();
                GameState.restoredItems.addElement(pair);
            }
            return;
        }
        catch (Exception exception) {
            saveState = -1;
            return;
        }
    }

    public static final void writeSaveData(boolean valid) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (!valid) {
                dataOutputStream.writeByte(-1);
            } else {
                dataOutputStream.writeByte(0);
                dataOutputStream.writeInt(GameState.level);
                dataOutputStream.writeInt(GameState.score);
                dataOutputStream.writeInt(GameState.character);
                dataOutputStream.writeInt(GameState.defaultRows);
                dataOutputStream.writeInt(GameState.defaultColumns);
                dataOutputStream.writeInt(GameState.rows);
                dataOutputStream.writeInt(GameState.columns);
                dataOutputStream.writeInt(GameState.bonusCount);
                dataOutputStream.writeInt(GameState.comboCount);
                if (GameState.positions == null) {
                    dataOutputStream.writeByte(0);
                } else {
                    int size = GameState.positions.size();
                    dataOutputStream.writeByte(size);
                    for (int i = 0; i < size; ++i) {
                        int[] pair = new int[2];
                        System.arraycopy(GameState.positions.elementAt(i), 0, pair, 0, 2);
                        dataOutputStream.writeInt(pair[0]);
                        dataOutputStream.writeInt(pair[1]);
                    }
                }
                if (GameState.records == null) {
                    dataOutputStream.writeByte(0);
                } else {
                    int size = GameState.records.size();
                    dataOutputStream.writeByte(size);
                    for (int i = 0; i < size; ++i) {
                        int[] pair = new int[2];
                        System.arraycopy(GameState.records.elementAt(i), 0, pair, 0, 2);
                        dataOutputStream.writeInt(pair[0]);
                        dataOutputStream.writeInt(pair[1]);
                    }
                }
                if (GameState.items == null) {
                    dataOutputStream.writeByte(0);
                } else {
                    int size = GameState.items.size();
                    dataOutputStream.writeByte(size);
                    for (int i = 0; i < size; ++i) {
                        int[] pair = new int[2];
                        pair[0] = ((SavedPair)GameState.items.elementAt(i)).first;
                        pair[1] = ((SavedPair)GameState.items.elementAt(i)).second;
                        dataOutputStream.writeInt(pair[0]);
                        dataOutputStream.writeInt(pair[1]);
                    }
                }
            }
            Mid.saveRecord("sg", byteArrayOutputStream);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void showNotify() {
        keyHandler.reset();
        if (screen == 2) {
            keyHandler.enabled = false;
            this.changeScreen((byte)4);
            keyHandler.enabled = true;
        }
    }

    public final void hideNotify() {
        pointerHandler.reset();
        keyHandler.reset();
        if (screen == 2) {
            keyHandler.enabled = false;
            this.changeScreen((byte)4);
            keyHandler.enabled = true;
        }
        ResourceLoader.getInstance().stop();
        musicStart = 0L;
    }

    public final void paint(Graphics graphics) {
        if (this.getWidth() > this.getHeight()) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (texts != null && font != null) {
                font.drawText(graphics, texts[86], this.getWidth() / 12, 0, this.getWidth() * 5 / 6, this.getHeight(), 3);
            }
            return;
        }
        this.drawFrame(graphics);
    }

    public final void drawFrame(Graphics graphics) {
        if (!running) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 360, 360);
            return;
        }
        if (loading) {
            this.drawLoading(graphics);
            return;
        }
        if (dialog != null && screen != 3) {
            dialog.say(graphics);
            return;
        }
        switch (screen) {
            case 0: {
                this.drawIntro(graphics);
                break;
            }
            case 1:
            case 4: {
                this.drawMenuScreen(graphics);
                break;
            }
            case 2: {
                if (this.gameScreen == null) break;
                this.gameScreen.draw(graphics);
                break;
            }
            case 3: {
                GameState.drawTransition(graphics, true);
                break;
            }
            case 5: {
                this.drawScores(graphics);
                break;
            }
            default:
                break;
        }
        if (redCheat) {
            graphics.setClip(0, 0, 360, 360);
            graphics.setColor(-65536);
            graphics.fillRect(0, 0, 360, 4);
        }
        if (greenCheat) {
            graphics.setClip(0, 0, 360, 360);
            graphics.setColor(-16711936);
            graphics.fillRect(0, 4, 360, 4);
        }
        if ((redCheat || greenCheat) && font != null) {
            graphics.setClip(0, 0, 360, 360);
            graphics.setColor(-65536);
            font.drawString(graphics, String.valueOf(GameState.score), 10, 30, 20);
        }
    }

    public final void drawIntro(Graphics graphics) {
        this.introDrawn = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 360);
        switch (introPhase) {
            case 1:
            case 5: {
                graphics.drawImage(logoImage, logoX, logoY, 20);
                graphics.drawRGB(fadeBuffer, 0, logoWidth, logoX, logoY, logoWidth, logoHeight, true);
                break;
            }
            case 2: {
                graphics.drawImage(logoImage, logoX, logoY, 20);
                break;
            }
            case 3: {
                graphics.drawImage(logoImage, logoX, logoY, 20);
                this.drawBeam(graphics, 0, time, 0);
                if (time - phaseStart < 150L) {
                    graphics.drawRGB(glowBuffers[0], 0, 70, logoX + logoCenterX - 35, logoY + logoCenterY - 35, 70, 70, true);
                }
                if (time - phaseStart > 150L) {
                    this.drawBeam(graphics, 1, time - 150L, -10);
                    if (time - 150L - phaseStart < 100L) {
                        graphics.drawRGB(glowBuffers[1], 0, 70, logoX + logoCenterX - 35, logoY + logoCenterY - 35, 70, 70, true);
                    }
                }
                break;
            }
            case 4: {
                graphics.drawImage(logoImage, logoX, logoY, 20);
                break;
            }
            default:
                break;
        }
        this.introDrawn = true;
    }

    public final void drawSplash(Graphics graphics) {
        if (splashImage == null) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 360, 360);
            return;
        }
        graphics.drawImage(splashImage, 0, 0, 20);
    }

    private void drawBeam(Graphics graphics, int ringIndex, long now, int alphaBase) {
        int alpha = (int)(320L * (now - phaseStart) / 400L) + 10 + alphaBase;
        graphics.setColor(GameCanvas.adjustColor(ringColor, -alpha));
        for (int i = 0; i < 1; ++i) {
            graphics.drawArc(logoX + logoCenterX - (this.waveSizes[ringIndex] >> 1) - (1 - i), logoY + logoCenterY - (this.waveSizes[ringIndex] >> 1) - (1 - i), this.waveSizes[ringIndex] + (1 - i << 1), this.waveSizes[ringIndex] + (1 - i << 1), 0, 360);
        }
        if (this.echoSizes[ringIndex] > 0) {
            int alpha2 = (int)(350L * (now - phaseStart - 150L) / 200L) + 50 + alphaBase;
            graphics.setColor(GameCanvas.adjustColor(ringColor, -alpha2));
            for (int i = 0; i < 1; ++i) {
                graphics.drawArc(logoX + logoCenterX - (this.echoSizes[ringIndex] >> 1) - (1 - i), logoY + logoCenterY - (this.echoSizes[ringIndex] >> 1) - (1 - i), this.echoSizes[ringIndex] + (1 - i << 1), this.echoSizes[ringIndex] + (1 - i << 1), 0, 360);
            }
        }
    }

    /** Adds the given amount to each colour channel, clamped to 0..255; alpha is kept. */
    public static final int adjustColor(int originalColor, int newAlpha) {
        int n2 = (originalColor & 0xFF) + newAlpha;
        int n3 = ((originalColor & 0xFF00) >> 8) + newAlpha;
        int n4 = ((originalColor & 0xFF0000) >> 16) + newAlpha;
        int n5 = (originalColor & 0xFF000000) >> 24;
        if (n2 > 255) {
            n2 = 255;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        if (n3 > 255) {
            n3 = 255;
        }
        if (n3 < 0) {
            n3 = 0;
        }
        if (n4 > 255) {
            n4 = 255;
        }
        if (n4 < 0) {
            n4 = 0;
        }
        return (n5 & 0xFF) << 24 | (n4 & 0xFF) << 16 | (n3 & 0xFF) << 8 | n2 & 0xFF;
    }

    public final void drawMenuScreen(Graphics graphics) {
        if (menuId == -1) {
            this.drawSplash(graphics);
            if (this.blinkOn) {
                graphics.setColor(-1);
                graphics.fillRect(180 - (font.stringWidth(texts[83].toCharArray()) + 8 >> 1), 360 - (font.padding << 1) - font.lineHeight, font.stringWidth(texts[83].toCharArray()) + 8, font.lineHeight + (font.padding << 1));
                graphics.setColor(-1105541);
                graphics.drawRect(180 - (font.stringWidth(texts[83].toCharArray()) + 8 >> 1) - 1, 360 - (font.padding << 1) - font.lineHeight - 1, font.stringWidth(texts[83].toCharArray()) + 8 + 1, font.lineHeight + (font.padding << 1));
            }
            font.drawText(graphics, texts[83], 0, 360 - (font.padding << 1) - font.lineHeight, 360, font.lineHeight + (font.padding << 1), 17);
            return;
        }
        GameCanvas.drawMenuBackground(graphics);
        graphics.setClip(0, 0, 360, 360);
        if (menuId == 3) {
            font.drawText(graphics, Mid.languageTitles[Mid.language], 0, 0, 360, menuBgY, 3);
        } else {
            font.drawText(graphics, texts[menuId], 0, 0, 360, menuBgY, 3);
        }
        this.drawListAndArrows(graphics);
        GameCanvas.drawSoftKeys(graphics, 4);
    }

    public static final void drawMenuBackground(Graphics graphics) {
        if (menuBackground == null) {
            menuBackground = ImageLoader.getInstance().loadImage("m_bg.png");
        }
        graphics.setClip(0, 0, 360, 360);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 360, 360);
        graphics.drawImage(menuBackground, 0, menuBgY, 20);
    }

    public static final void drawSoftKeys(Graphics graphics, int flags) {
        if ((flags & 1) == 1) {
            GameCanvas.drawSoftKeyFrame(graphics, true);
            font.drawText(graphics, texts[34], 0, 344, 70, 15, 3);
        }
        if ((flags & 2) == 2) {
            GameCanvas.drawSoftKeyFrame(graphics, false);
            font.drawText(graphics, texts[35], 290, 344, 70, 15, 3);
            return;
        }
        if ((flags & 4) == 4) {
            GameCanvas.drawSoftKeyFrame(graphics, false);
            boolean matches = true;
            if (dialog != null) {
                for (int i = 0; i < dialog.text.length; ++i) {
                    if (dialog.text[i] != texts[13].charAt(i)) {
                        matches = false;
                        break;
                    }
                }
            } else {
                matches = false;
            }
            if (menuId == 0 && !matches) {
                font.drawText(graphics, texts[14], 290, 344, 70, 15, 3);
            } else {
                font.drawText(graphics, texts[36], 290, 344, 70, 15, 3);
            }
            return;
        }
        if ((flags & 8) == 8) {
            GameCanvas.drawSoftKeyFrame(graphics, false);
            font.drawText(graphics, texts[37], 290, 344, 70, 15, 3);
        }
    }

    private static void drawSoftKeyFrame(Graphics graphics, boolean left) {
        graphics.setClip(0, 0, 360, 360);
        if (left) {
            graphics.setColor(-1);
            graphics.fillRoundRect(0, 341, 74, 18, 10, 10);
            graphics.fillRect(0, 341, 37, 18);
            graphics.fillRect(0, 350, 74, 11);
            graphics.setColor(-1105797);
            graphics.fillRoundRect(0, 342, 72, 17, 10, 10);
            graphics.fillRect(0, 342, 37, 17);
            graphics.fillRect(0, 351, 72, 11);
            graphics.setColor(-14882);
            graphics.fillRoundRect(0, 344, 70, 15, 10, 10);
            graphics.fillRect(0, 344, 37, 15);
            graphics.fillRect(0, 353, 70, 11);
            return;
        }
        graphics.setColor(-1);
        graphics.fillRoundRect(286, 341, 74, 18, 10, 10);
        graphics.fillRect(323, 341, 37, 18);
        graphics.fillRect(286, 350, 74, 11);
        graphics.setColor(-1105797);
        graphics.fillRoundRect(288, 342, 74, 17, 10, 10);
        graphics.fillRect(325, 342, 37, 17);
        graphics.fillRect(288, 351, 72, 11);
        graphics.setColor(-14882);
        graphics.fillRoundRect(290, 344, 74, 15, 10, 10);
        graphics.fillRect(327, 344, 37, 15);
        graphics.fillRect(290, 353, 70, 11);
    }

    public final void drawLoading(Graphics graphics) {
        if (splashImage != null && screen != 0) {
            this.drawSplash(graphics);
        } else {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 360, 360);
            if (font != null && texts != null) {
                if (texts[1].compareTo("Gioca") == 0) {
                    font.drawText(graphics, "CARICAMENTO...", 0, 0, 360, 360, 3);
                } else {
                    font.drawText(graphics, "LOADING...", 0, 0, 360, 360, 3);
                }
            }
        }
        if (icons != null && screen != 0) {
            int filled = loadStep * loadIconCount / loadSteps;
            if (0 <= filled) {
                int drawn = 0;
                int x = 360 - loadIconCount * (icons.frameWidth(8) + 2) >> 1;
                for (int i = 0; i < filled; ++i) {
                    icons.drawFrame(graphics, 8, x, 354 - icons.frameHeight(8), (byte)0);
                    drawn = i + 1;
                    x += icons.frameWidth(8) + 2;
                }
                for (int i = drawn; i < loadIconCount; ++i) {
                    icons.drawFrame(graphics, 6, x, 354 - icons.frameHeight(8), (byte)0);
                    x += icons.frameWidth(8) + 2;
                }
            }
            return;
        }
        if (font != null && texts != null) {
            if (texts[1].compareTo("Gioca") == 0) {
                font.drawText(graphics, "CARICAMENTO...", 0, 0, 360, 360, 3);
            } else {
                font.drawText(graphics, "LOADING...", 0, 0, 360, 360, 3);
            }
        }
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 300, loadStep * 360 / loadSteps, 2);
    }

    public final void setUniformList(int listStyle, int[] bounds, int itemCount, int itemHeight, int spacing, boolean centered, int listMode, short[] captions) {
        this.setUniformListSelected(listStyle, bounds, itemCount, itemHeight, spacing, centered, listMode, 0, -1, captions);
    }

    public final void setUniformListSelected(int listStyle, int[] bounds, int itemCount, int itemHeight, int spacing, boolean centered, int listMode, int selectedIndex, int scrollOffset, short[] captions) {
        int[] heights = new int[itemCount];
        for (int i = 0; i < heights.length; ++i) {
            heights[i] = itemHeight;
        }
        this.setListLayout(listStyle, bounds, heights, spacing, centered, listMode, selectedIndex, scrollOffset, captions);
    }

    public final void setListLayout(int style, int[] bounds, int[] heights, int spacing, boolean centered, int listMode, int selected, int offset, short[] captions) {
        this.listStyle = style;
        this.listX = bounds[0];
        this.listY = bounds[1] + this.listMargin;
        this.listW = bounds[2];
        this.listH = bounds[3] - (this.listMargin << 1);
        this.captions = captions;
        if (this.captions != null) {
            this.listY += this.captionHeight;
            this.listH -= this.captionHeight << 1;
        }
        this.itemHeights = heights;
        this.itemSpacing = spacing;
        scrollMode = listMode;
        this.showCursor = true;
        if (scrollMode == 1) {
            this.showCursor = true;
        }
        this.selectedIndex = selected;
        this.firstVisible = 0;
        this.scrollOffset = offset;
        this.totalHeight = this.heightUpTo(heights.length - 1, true);
        boolean uniform = true;
        int firstHeight = heights[0];
        for (int i = 1; i < heights.length && uniform; ++i) {
            if (firstHeight != heights[i]) {
                uniform = false;
            }
        }
        if (this.totalHeight <= this.listH) {
            this.scrollOffset = 360 - menuBgBase - this.totalHeight;
        } else {
            if (centered && uniform) {
                int rows = this.listH / (heights[0] + spacing);
                int used = rows * (heights[0] + spacing);
                int fitted;
                if (used + heights[0] <= this.listH) {
                    fitted = used + heights[0];
                } else {
                    fitted = used - spacing;
                }
                this.listY += this.listH - fitted >> 1;
                this.listH = fitted;
            }
            if (this.scrollOffset == -1) {
                this.scrollOffset = this.listY;
            }
        }
        this.updateVisibleRange();
        this.rebuildListHitAreas();
    }

    public final void updateVisibleRange() {
        this.firstVisible = -1;
        this.lastVisible = this.itemHeights.length - 1;
        int y = this.scrollOffset;
        for (int i = 0; i < this.itemHeights.length; ++i) {
            if (this.firstVisible == -1 && y + this.itemHeights[i] > this.listY) {
                this.firstVisible = i;
            }
            if (y >= this.listY + this.listH) {
                this.lastVisible = i - 1;
                return;
            }
            y += this.itemHeights[i] + this.itemSpacing;
        }
    }

    /** Height of the items up to and including the given one, with the spacing between them. */
    public final int heightUpTo(int last, boolean withSpacing) {
        int height = 0;
        for (int i = 0; i <= last && i < this.itemHeights.length; ++i) {
            height += this.itemHeights[i];
            if (i < this.itemHeights.length - 1 && (i < last || withSpacing)) {
                height += this.itemSpacing;
            }
        }
        return height;
    }

    public final void updateScroll() {
        if (this.scrollDirection == -1) {
            return;
        }
        if (scrollMode == 0 && time - this.lastScrollTime > 400L) {
            this.stepScroll(this.scrollDirection);
            return;
        }
        if (scrollMode == 1) {
            this.stepScroll(this.scrollDirection);
        }
    }

    public final void stepScroll(int direction) {
        this.lastScrollTime = time;
        this.scrollDirection = direction;
        if (scrollMode == 0) {
            if (this.scrollDirection == 0) {
                if (this.selectedIndex < this.itemHeights.length - 1) {
                    ++this.selectedIndex;
                }
                if (this.totalHeight > this.listH && this.selectedIndex >= this.lastVisible) {
                    this.lastVisible = this.selectedIndex + 1;
                    if (this.lastVisible > this.itemHeights.length - 1) {
                        this.lastVisible = this.itemHeights.length - 1;
                    }
                } else if (this.selectedIndex < this.lastVisible + 1 || this.scrollOffset + this.heightUpTo(this.lastVisible, false) <= this.listY + this.listH) {
                    return;
                }
                this.scrollOffset = this.listY + this.listH - this.heightUpTo(this.lastVisible, false);
                int above = this.heightUpTo(this.selectedIndex - 1, true);
                if (this.scrollOffset + above < this.listY) {
                    this.scrollOffset = this.listY - above;
                }
                if (this.scrollOffset > this.listY + this.totalHeight) {
                    this.scrollOffset = 360 - menuBgBase - this.totalHeight;
                }
            } else if (this.scrollDirection == 1) {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                }
                if (this.totalHeight > this.listH && this.selectedIndex <= this.firstVisible) {
                    this.firstVisible = this.selectedIndex - 1;
                    if (this.firstVisible < 0) {
                        this.firstVisible = 0;
                    }
                } else if (this.selectedIndex != this.firstVisible + 1 || this.scrollOffset + this.heightUpTo(this.firstVisible - 1, false) <= this.listY || this.lastVisible - this.firstVisible + 1 == this.itemHeights.length) {
                    return;
                }
                this.scrollOffset = this.listY - this.heightUpTo(this.firstVisible - 1, true);
                int upTo = this.heightUpTo(this.selectedIndex, false);
                if (this.scrollOffset + upTo > this.listY + this.listH) {
                    this.scrollOffset = this.listY + this.listH - upTo;
                }
                if (this.scrollOffset + this.totalHeight < this.listY + this.listH) {
                    this.scrollOffset = this.listY;
                }
            }
        } else if (scrollMode == 1) {
            if (this.scrollDirection == 0) {
                this.scrollOffset -= 2;
                if (this.scrollOffset + this.totalHeight < this.listY + this.listH) {
                    this.scrollOffset = this.listY + this.listH - this.totalHeight;
                }
            } else if (this.scrollDirection == 1) {
                this.scrollOffset += 2;
                if (this.scrollOffset > this.listY) {
                    this.scrollOffset = this.listY;
                }
            }
        }
        this.updateVisibleRange();
        this.rebuildListHitAreas();
    }

    /** Rebuilds the touch areas of the soft key, the scroll gestures and the visible items. */
    public final void rebuildListHitAreas() {
        GameCanvas.clearHitAreas();
        GameCanvas.addHitArea(180, 360 - softKeyHeight, 180, softKeyHeight, 1, 1, -1, -1, -1, -1, -1);
        if (this.lastVisible - this.firstVisible < this.currentItems.length - 1) {
            GameCanvas.addHitArea(this.listX, this.listY, this.listW, this.listH, 29, 1, -1, -1, -1, -1, 0);
            GameCanvas.addHitArea(this.listX, this.listY, this.listW, this.listH, 30, 1, -1, -1, -1, -1, 1);
        }
        for (int i = 0; i < this.currentItems.length; ++i) {
            int itemX;
            if (menuId == 3) {
                itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 26, 1, -1, -1, -1, this.currentItems[i], -1);
            } else {
                switch (this.currentItems[i]) {
                    case 8: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 17, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 9: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 8, 1, 2, 5, 0, -1, -1);
                        break;
                    }
                    case 10: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 8, 1, 6, 5, 0, -1, -1);
                        break;
                    }
                    case 11: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 22, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 12: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 8, 1, 5, 5, 0, -1, -1);
                        break;
                    }
                    case 13: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 13, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 14: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 25, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 15: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 18, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 16: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 19, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 18: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 8, 1, 4, 5, 0, -1, -1);
                        break;
                    }
                    case 19: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 8, 1, 3, 5, 0, -1, -1);
                        break;
                    }
                    case 20: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 9, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 21: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 10, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 22: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 14, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 23: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 15, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 24: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 16, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 26: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 11, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 27: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 12, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 32: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 20, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 33: {
                        itemX = this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[i]].toCharArray()) >> 1);
                        GameCanvas.addHitArea(itemX, this.scrollOffset + i * this.itemHeights[i] + i * this.itemSpacing - 4, font.stringWidth(texts[this.currentItems[i]].toCharArray()), this.itemHeights[i], 21, 1, -1, -1, -1, -1, -1);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    public final void drawListAndArrows(Graphics graphics) {
        int y = this.scrollOffset;
        for (int i = 0; i < this.firstVisible; ++i) {
            y += this.itemHeights[i] + this.itemSpacing;
        }
        if (this.lastVisible - this.firstVisible + 1 < this.itemHeights.length && this.lastVisible != this.firstVisible) {
            this.drawListFrame(graphics, this.listX, y - this.itemHeights[1], this.listW, 342 - (y - this.itemHeights[1] - 8) - 8);
            y -= 5;
        } else {
            this.drawListFrame(graphics, this.listX, y, this.listW, this.totalHeight);
        }
        for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
            graphics.setClip(this.listX, this.listY, this.listW, this.listH);
            this.drawItem(graphics, i, y, this.showCursor ? i == this.selectedIndex : false);
            y += this.itemHeights[i] + this.itemSpacing;
        }
        graphics.setClip(0, 0, 360, 360);
        if (this.firstVisible > 0) {
            GameCanvas.drawArrow(graphics, this.listX + (27 + (this.listW - (this.listX + 27) >> 1)) - (this.arrowSize >> 1), arrowY, this.arrowSize, true, -1105797);
            if (this.captions != null && this.firstVisible > 0) {
                font.drawString(graphics, texts[this.captions[this.firstVisible - 1]], this.listX + 27 + (this.listW >> 1), this.listY - this.listMargin - (this.captionHeight >> 1), 3);
            }
        }
        if (this.lastVisible < this.itemHeights.length - 1) {
            GameCanvas.drawArrow(graphics, this.listX + (27 + (this.listW - (this.listX + 27) >> 1)) - (this.arrowSize >> 1), 342 - this.arrowSize * 2, this.arrowSize, false, -1105797);
            if (this.captions != null && this.lastVisible < this.captions.length - 1) {
                font.drawString(graphics, texts[this.captions[this.lastVisible + 1]], this.listX + 27 + (this.listW >> 1), this.listY + this.listH + this.listMargin + (this.captionHeight >> 1), 3);
            }
        }
        graphics.setColor(-16777216);
    }

    public final void drawListFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y - 8, width, height + 8);
        height += 5;
        graphics.setColor(-1105797);
        arrowY = y - 8 + this.arrowSize;
        graphics.fillRect(x + icons.frameWidth(0), y - 8, width >> 1, height + 3);
        graphics.fillRoundRect(x + icons.frameWidth(0), y - 8, width - icons.frameWidth(0), height + 3, 10, 10);
        graphics.setColor(-1);
        graphics.fillRect(x + icons.frameWidth(0) + 1, y - 5, (width >> 1) - 2, height - 3);
        graphics.fillRoundRect(x + icons.frameWidth(0) + 1, y - 5, width - icons.frameWidth(0) - 2, height - 3, 10, 10);
        graphics.setColor(-1105797);
        graphics.drawLine(x + 27, y - 5, x + 27, y + height);
        int lineY = this.itemHeights[0] + (this.itemSpacing >> 1);
        int row = 0;
        while (lineY < height - 6) {
            graphics.setColor(-14882);
            graphics.drawLine(x + 23, y + lineY - (this.itemSpacing >> 1), x + width - 2, y + lineY - (this.itemSpacing >> 1));
            lineY += this.itemHeights[row] + this.itemSpacing;
            ++row;
        }
        height -= 5;
        GameCanvas.drawListBorder(graphics, x, y, height, 8);
    }

    public static final void drawListBorder(Graphics graphics, int x, int y, int height, int overhang) {
        graphics.setClip(x, y - overhang, 360, height + overhang);
        for (int i = -overhang; i < height + overhang; i += icons.frameHeight(0)) {
            icons.drawFrame(graphics, 0, x, y + i, (byte)0);
        }
    }

    public final void drawItem(Graphics graphics, int index, int y, boolean selected) {
        switch (this.listStyle) {
            case 0: {
                this.drawTextItem(graphics, index, y, selected);
                break;
            }
            default:
                break;
        }
    }

    public final void drawTextItem(Graphics graphics, int index, int y, boolean selected) {
        graphics.setClip(this.listX, this.listY - 5, this.listW, this.listH + 5);
        graphics.clipRect(0, 0, 360, 360);
        y -= 5;
        if (menuId == 3) {
            if (selected) {
                int top = y - (this.itemSpacing >> 1);
                int half = this.itemHeights[index] + this.itemSpacing >> 1;
                icons.drawFrameAnchored(graphics, 5, this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(Mid.languageNames[this.currentItems[index]].toCharArray()) >> 1) - icons.frameWidth(5) - 9, top + half, (byte)0, 6);
            }
            font.drawString(graphics, Mid.languageNames[this.currentItems[index]], this.listX + 27 + (this.listW - (this.listX + 27) >> 1), y, 17);
            return;
        }
        if (selected) {
            int top = y - (this.itemSpacing >> 1);
            int half = this.itemHeights[index] + this.itemSpacing >> 1;
            icons.drawFrameAnchored(graphics, 5, this.listX + 27 + (this.listW - (this.listX + 27) >> 1) - (font.stringWidth(texts[this.currentItems[index]].toCharArray()) >> 1) - icons.frameWidth(5) - 9, top + half, (byte)0, 6);
        }
        font.drawString(graphics, texts[this.currentItems[index]], this.listX + 27 + (this.listW - (this.listX + 27) >> 1), y, 17);
    }

    public static final void drawArrow(Graphics graphics, int x, int y, int size, boolean up, int color) {
        graphics.setColor(color);
        int offset = 0;
        if (!up) {
            offset = size - 1;
        }
        for (int i = 0; i < size; ++i) {
            graphics.drawLine(x - (offset - i), y + i, x + (offset - i), y + i);
        }
    }

    public final void tick() {
        time += 80L;
        this.processPointer();
        if (!ignoreKeys) {
            this.processKeys();
        }
        switch (screen) {
            case 0: {
                this.updateIntro();
                return;
            }
            case 1: {
                if (menuId == -1) {
                    if (time - menuEnterTime >= 15000L) {
                        this.enterSub((byte)0, (byte)5);
                    }
                    long phase = (time - menuEnterTime) / 400L & 1L;
                    if (phase != this.blinkPhase) {
                        this.blinkPhase = phase;
                        this.blinkOn = !this.blinkOn;
                    }
                    return;
                }
                this.updateSelection();
                if (scrollReset) {
                    scrollMode = 1;
                    scrollReset = false;
                    this.scrollDirection = -1;
                }
                if (dialog != null && dialog.mode == 3) {
                    break;
                }
                GameCanvas.playMusic(menuMusic, 28000);
                return;
            }
            case 2: {
                switch (gamePhase) {
                    case 0: {
                        GameCanvas.setupHitAreas();
                        this.gameScreen.update();
                        break;
                    }
                    default:
                        break;
                }
                if (this.gameScreen != null) {
                    boolean playing = false;
                    for (int i = 0; i < musicLevels.length; ++i) {
                        if (GameState.level == musicLevels[i]) {
                            GameCanvas.playMusic(gameMusic, 9000);
                            playing = true;
                        } else if (GameState.level < musicLevels[i]) {
                            break;
                        }
                    }
                    if (!playing && ResourceLoader.getInstance().getPlaying() != -1) {
                        ResourceLoader.getInstance().stop();
                        musicStart = 0L;
                    }
                }
                break;
            }
            case 3: {
                if (GameState.transitionDone()) {
                    gamePhase = GameState.nextPhase;
                    screen = GameState.nextScreen;
                    GameState.setTransition(false);
                    if (screen == 2 && gamePhase == 7) {
                        Mid.canvas.loadMenu();
                        Mid.canvas.releaseGameAssets(false);
                        PuzzleBoard.showChoice(0, 1, texts[55 + GameState.character].toCharArray(), null, font, Mid.canvas, 1);
                        Mid.canvas.unloadMenu(false);
                        Mid.canvas.releaseSplash();
                        Mid.canvas.loadGameAssets(false);
                        this.gameScreen.startLevel(GameState.character, -1, -1, true);
                        gamePhase = 0;
                        return;
                    }
                }
                break;
            }
            case 4: {
                ResourceLoader.getInstance().stop();
                return;
            }
            default:
                break;
        }
    }

    public final void advancePhase(int step) {
        phaseStart = time;
        introPhase += step;
    }

    public final void updateIntro() {
        switch (introPhase) {
            case 0: {
                this.loadLogo();
                this.allocFrameBuffers();
                this.allocBuffers();
                this.waveSizes[0] = 4;
                this.waveSizes[1] = 4;
                this.advancePhase(1);
                return;
            }
            case 1: {
                if (this.introDrawn && time - phaseStart < 1000L) {
                    int alpha = (int)(255L * (time - phaseStart) / 1000L);
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    this.fillFrameBuffer(255 - alpha << 24 | fadeColor & 0xFFFFFF);
                    return;
                }
                if (this.introDrawn && time - phaseStart > 1000L) {
                    this.advancePhase(1);
                    return;
                }
                break;
            }
            case 2: {
                if (this.introDrawn && time - phaseStart > 100L) {
                    this.advancePhase(1);
                    return;
                }
                break;
            }
            case 3: {
                if (this.introDrawn && time - phaseStart < 550L) {
                    if (this.introDrawn && time - phaseStart < 400L) {
                        this.waveSizes[0] = 4 + (int)(350L * (time - phaseStart) / 400L);
                        if (time - phaseStart > 150L) {
                            this.echoSizes[0] = 4 + (int)(360L * (time - phaseStart - 150L) / 250L);
                        } else {
                            this.fillGlowBuffer(0, time);
                        }
                    }
                    if (this.introDrawn && time - phaseStart > 150L) {
                        this.waveSizes[1] = 4 + (int)(350L * (time - phaseStart - 150L) / 400L);
                        if (time - 150L - phaseStart > 150L) {
                            this.echoSizes[1] = 4 + (int)(360L * (time - phaseStart - 150L - 150L) / 250L);
                            return;
                        }
                        this.fillGlowBuffer(1, time - 150L);
                        return;
                    }
                    break;
                }
                if (this.introDrawn && time - phaseStart > 400L) {
                    this.advancePhase(1);
                    return;
                }
                break;
            }
            case 4: {
                if (this.introDrawn && time - phaseStart > 1000L) {
                    this.advancePhase(1);
                    return;
                }
                break;
            }
            case 5: {
                if (this.introDrawn && time - phaseStart < 100L) {
                    int alpha = (int)(255L * (time - phaseStart) / 100L);
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    this.fillFrameBuffer(alpha << 24 | fadeColor & 0xFFFFFF);
                    return;
                }
                if (this.introDrawn && time - phaseStart > 100L) {
                    this.advancePhase(1);
                    return;
                }
                break;
            }
            case 6: {
                if (this.introDrawn && time - phaseStart > 1000L) {
                    this.advancePhase(1);
                    return;
                }
                break;
            }
            case 7: {
                this.releaseLogo();
                this.loadIconFonts();
                this.loadSplash();
                this.loadMenu();
                if (Mid.language != -1) {
                    this.setLanguage(Mid.language);
                    this.enterSub((byte)4, (byte)1);
                } else {
                    Mid.language = 0;
                    this.setLanguage(Mid.language);
                    this.enterSub((byte)3, (byte)1);
                }
                screen = 1;
                break;
            }
            default:
                break;
        }
    }

    private void fillGlowBuffer(int circleIndex, long now) {
        int alpha = (int)(150L * (now - phaseStart) / 150L);
        int size = (int)(35L * (now - phaseStart) / 150L);
        if (alpha > 255) {
            alpha = 255;
        }
        int color = GameCanvas.adjustColor(glowColor, alpha);
        int fade = 200 - alpha;
        for (int y = 0; y < 70; ++y) {
            for (int x = 0; x < 70; ++x) {
                int diff;
                if ((diff = (x - 35) * (x - 35) + (y - 35) * (y - 35)) < size * size) {
                    int contribution = 255 - 255 * diff / (size * size);
                    int finalAlpha = (contribution + fade) / 2;
                    if (finalAlpha > 255) {
                        finalAlpha = 255;
                    }
                    glowBuffers[circleIndex][y * 70 + x] = finalAlpha << 24 | color & 0xFFFFFF;
                }
            }
        }
    }

    private void allocBuffers() {
        glowBuffers[0] = new int[4900];
        glowBuffers[1] = new int[4900];
    }

    private void allocFrameBuffers() {
        fadeBuffer = new int[logoHeight * logoWidth];
        this.fillFrameBuffer(fadeColor);
    }

    private void fillFrameBuffer(int color) {
        for (int i = 0; i < logoWidth; ++i) {
            fadeBuffer[i] = color;
        }
        for (int row = 1; row < logoHeight; ++row) {
            System.arraycopy(fadeBuffer, 0, fadeBuffer, row * logoWidth, logoWidth);
        }
    }

    public final void updateSelection() {
        this.updateScroll();
    }

    public final void changeScreen(byte newScreen) {
        switch (newScreen) {
            case 1: {
                if (screen == 2) {
                    this.releaseGameAssets(false);
                    this.loadIconFonts();
                    this.loadMenu();
                }
                if (screen != newScreen && screen != 4) {
                    ResourceLoader.getInstance().stop();
                    musicStart = 0L;
                }
                break;
            }
            case 2: {
                this.unloadMenu(false);
                this.releaseSplash();
                this.loadGameAssets(true);
                break;
            }
            case 4: {
                if (screen == 2) {
                    this.releaseGameAssets(false);
                    this.loadMenu();
                    if (this.gameScreen != null) {
                        this.gameScreen.pendingLevelEnd = false;
                        this.gameScreen.levelEndShown = false;
                        this.gameScreen.pendingGameEnd = false;
                        this.gameScreen.gameEndShown = false;
                    }
                    this.enterSub((byte)7, (byte)5);
                }
                break;
            }
            default:
                break;
        }
        screen = newScreen;
    }

    public final void enterSub(byte subState, byte flags) {
        menuEnterTime = time;
        if (subState == -1) {
            menuId = subState;
            menuFlags = flags;
            this.blinkPhase = (time - menuEnterTime) / 400L & 1L;
            return;
        }
        if (subState == 0) {
            this.menuStackTop = -1;
        }
        if (menuId != subState && (flags & 4) == 4) {
            this.pushMenuState();
        }
        menuId = subState;
        menuFlags = flags;
        this.setRows();
        this.setUniformList(0, this.listBounds, this.currentItems.length, font.lineHeight, 9, true, 1, null);
    }

    public final void restoreMenuState() {
        int index = this.menuStackTop * 10;
        menuId = this.menuStack[index++];
        menuFlags = this.menuStack[index++];
        this.selectedIndex = this.readInt(this.menuStack, index);
        this.scrollOffset = this.readInt(this.menuStack, index + 4);
        --this.menuStackTop;
        this.setRows();
        this.setUniformListSelected(0, this.listBounds, this.currentItems.length, font.lineHeight, 9, true, 1, this.selectedIndex, this.scrollOffset, null);
    }

    public final void setRows() {
        switch (menuId) {
            case 3: {
                this.currentItems = Mid.languageItems;
                break;
            }
            default: {
                this.currentItems = menuItems[menuId];
                break;
            }
        }
        switch (menuId) {
            case 0: {
                this.listBounds[0] = 0;
                this.listBounds[1] = listAreaTop;
                this.listBounds[2] = 360;
                this.listBounds[3] = listAreaHeight;
                return;
            }
            default: {
                this.listBounds[0] = 0;
                this.listBounds[1] = listAreaTop;
                this.listBounds[2] = 360;
                this.listBounds[3] = listAreaHeight;
                return;
            }
        }
    }

    private void setScoreBounds() {
        switch (menuId) {
            case 8:
            case 9:
            case 10: {
                this.listBounds[0] = 0;
                this.listBounds[1] = listAreaTop;
                this.listBounds[2] = 360;
                this.listBounds[3] = listAreaHeight;
                break;
            }
            default:
                break;
        }
    }

    /** Saves menu id, flags, selection and scroll offset; each entry takes 10 bytes. */
    public final void pushMenuState() {
        if (this.menuStackTop >= 9) {
            return;
        }
        int index = ++this.menuStackTop * 10;
        this.menuStack[index++] = menuId;
        this.menuStack[index++] = menuFlags;
        this.writeInt(this.menuStack, index, this.selectedIndex);
        this.writeInt(this.menuStack, index + 4, this.scrollOffset);
    }

    public final void writeInt(byte[] byArray, int offset, int value) {
        byArray[offset] = (byte)((value & 0xFF000000) >> 24);
        byArray[offset + 1] = (byte)((value & 0xFF0000) >> 16);
        byArray[offset + 2] = (byte)((value & 0xFF00) >> 8);
        byArray[offset + 3] = (byte)(value & 0xFF);
    }

    public final int readInt(byte[] byArray, int offset) {
        return (byArray[offset] & 0xFF) << 24 | (byArray[offset + 1] & 0xFF) << 16 | (byArray[offset + 2] & 0xFF) << 8 | byArray[offset + 3] & 0xFF;
    }

    /** Restarts the given track when it is not playing or when the interval has passed. */
    public static final void playMusic(int track, int interval) {
        try {
            if (Mid.musicOn && (System.currentTimeMillis() - musicStart > interval || ResourceLoader.getInstance().getPlaying() != track)) {
                ResourceLoader.getInstance().stop();
                ResourceLoader.getInstance().play((byte)track);
                musicStart = System.currentTimeMillis();
            }
        }
        catch (Exception exception) {
        }
    }

    public final void startNewGame() {
        GameState.ended = false;
        ResourceLoader.getInstance().stop();
        musicStart = 0L;
        GameState.score = 0;
        this.gameScreen = new GameState(Mid.instance, this);
        this.gameScreen.init();
        this.gameScreen.reset();
        if (saveState != -1) {
            GameState.level = savedLevel;
            GameState.score = savedScore;
            GameState.character = savedCharacter;
            GameState.defaultRows = savedDefaultRows;
            GameState.defaultColumns = savedDefaultColumns;
            GameState.rows = savedRows;
            GameState.columns = savedColumns;
            GameState.bonusCount = savedBonusCount;
            GameState.comboCount = savedComboCount;
        } else {
            GameState.level = 0;
            GameState.score = 0;
            GameState.character = 0;
            GameState.defaultRows = 6;
            GameState.defaultColumns = 21;
            GameState.rows = 6;
            GameState.columns = 21;
            GameState.bonusCount = 0;
            GameState.comboCount = 0;
            GameState.lives = 3;
            GameState.gameMode = -1;
        }
        Mid.canvas.changeScreen((byte)3);
        GameState.setTransition(true);
        GameState.nextScreen = 2;
        GameState.nextPhase = 0;
        PuzzleBoard.showChoice(0, 1, texts[55 + GameState.character].toCharArray(), null, font, Mid.canvas, 1);
        Mid.canvas.unloadMenu(false);
        Mid.canvas.releaseSplash();
        Mid.canvas.loadGameAssets(false);
        this.gameScreen.prepare();
        this.gameScreen.startLevel(GameState.level, GameState.rows, GameState.columns, true);
        GameCanvas.collectGarbage();
        this.changeScreen((byte)2);
    }

    public final void keyPressed(int keyCode) {
        keyHandler.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyHandler.keyReleased(keyCode);
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
        pointerHandler.pointerPressed(x, y);
    }

    private boolean hitTest(int x, int y, int areaX, int areaY, int areaW, int areaH) {
        return x > areaX && x < areaX + areaW && y > areaY && y < areaY + areaH;
    }

    public final void pointerReleased(int x, int y) {
        if (screen == 2 && (dialog == null || screen == 3)) {
            if (this.hitTest(x, y, 333, 333, 27, 27)) {
                keyHandler.pushKey((byte)0, '\u0001');
                return;
            }
        } else {
            if (menuId == -1) {
                keyHandler.pushKey((byte)0, '\u0002');
                return;
            }
        }
        pointerHandler.pointerReleased(x, y);
    }

    public final void selectArea(int x, int y, boolean select, byte type) {
        int index;
        if ((index = this.findHitArea(x, y, select, type)) != -1 && hitAreas[index + 5] == 1) {
            for (int i = 0; i < selectedArea.length; ++i) {
                selectedArea[i] = hitAreas[index + i];
            }
        }
    }

    private int findHitArea(int x, int y, boolean visual, byte areaType) {
        int found = -1;
        for (int i = 0; i < hitAreas.length && found == -1; i += 11) {
            if (visual && areaType == 0) {
                found = hitAreas[i + 4] == 29 ? i : -1;
            } else if (visual && areaType == 1) {
                found = hitAreas[i + 4] == 30 ? i : -1;
            } else {
                found = x >= hitAreas[i] && x < hitAreas[i] + hitAreas[i + 2] && y >= hitAreas[i + 1] && y < hitAreas[i + 1] + hitAreas[i + 3] && hitAreas[i + 4] != -1 && hitAreas[i + 4] != 29 && hitAreas[i + 4] != 30 ? i : -1;
            }
        }
        return found;
    }

    public static final boolean addHitArea(int x, int y, int w, int h, int region, int type, int target, int flags, int extra, int item, int direction) {
        boolean added = false;
        for (int i = 0; i < hitAreas.length && !added; i += 11) {
            if (hitAreas[i + 4] == -1) {
                added = true;
                hitAreas[i + 0] = x;
                hitAreas[i + 1] = y;
                hitAreas[i + 2] = w;
                hitAreas[i + 3] = h;
                hitAreas[i + 4] = region;
                hitAreas[i + 5] = type;
                hitAreas[i + 6] = target;
                hitAreas[i + 7] = flags;
                hitAreas[i + 8] = extra;
                hitAreas[i + 9] = item;
                hitAreas[i + 10] = direction;
            }
        }
        return added;
    }

    public static final void clearHitAreas() {
        for (int i = 0; i < hitAreas.length; ++i) {
            hitAreas[i] = -1;
        }
    }

    public final void handleCommand(int x, int y, int w, int h, int flags, int target, int key, int action) {
        switch (w) {
            case 0: {
                keyHandler.pushKey((byte)0, '\0');
                this.rebuildListHitAreas();
                return;
            }
            case 1: {
                keyHandler.pushKey((byte)0, '\u0001');
                this.rebuildListHitAreas();
                return;
            }
            case 2: {
                keyHandler.pushKey((byte)0, '\u0002');
                return;
            }
            case 3: {
                keyHandler.pushKey((byte)0, '\u0003');
                return;
            }
            case 4: {
                keyHandler.pushKey((byte)0, '\u0004');
                return;
            }
            case 5: {
                keyHandler.pushKey((byte)0, '\u0005');
                return;
            }
            case 6: {
                keyHandler.pushKey((byte)0, '\u0006');
                return;
            }
            case 7: {
                keyHandler.pushKey((byte)0, '\t');
                return;
            }
            case 8: {
                this.enterSub((byte)h, (byte)flags);
                return;
            }
            case 9: {
                this.enableMusic();
                return;
            }
            case 10: {
                this.disableMusic();
                return;
            }
            case 11: {
                this.showControls();
                this.rebuildListHitAreas();
                return;
            }
            case 12: {
                this.showHowToPlay();
                this.rebuildListHitAreas();
                return;
            }
            case 13: {
                this.openAbout();
                this.rebuildListHitAreas();
                return;
            }
            case 14: {
                this.showRanking();
                this.rebuildListHitAreas();
                return;
            }
            case 15: {
                this.showLatestScores();
                this.rebuildListHitAreas();
                return;
            }
            case 16: {
                this.showLocalScores();
                return;
            }
            case 17: {
                this.loadSaveAndStart();
                return;
            }
            case 18: {
                this.confirmNewGame();
                return;
            }
            case 19: {
                this.startNewGame();
                return;
            }
            case 20: {
                this.resumeGame();
                return;
            }
            case 21: {
                this.saveAndExit();
                return;
            }
            case 22: {
                this.openMoreGames();
                this.rebuildListHitAreas();
                return;
            }
            case 25: {
                this.confirmQuit();
                this.rebuildListHitAreas();
                return;
            }
            case 26: {
                this.selectLanguage(key);
                return;
            }
            case 29: {
                if (dialog == null) {
                    this.stepScroll(action);
                    this.stepScroll(action);
                    this.stepScroll(-1);
                    return;
                }
                dialog.scrollDown();
                return;
            }
            case 30: {
                if (dialog == null) {
                    this.stepScroll(action);
                    this.stepScroll(action);
                    this.stepScroll(-1);
                    return;
                }
                dialog.scrollUp();
                break;
            }
            default:
                break;
        }
    }

    public final void processPointer() {
        if (pointerHandler == null) {
            return;
        }
        while (pointerHandler.hasEvents) {
            pointerHandler.nextEvent();
            switch (pointerHandler.eventType) {
                case 0: {
                    this.selectArea(pointerHandler.x, pointerHandler.y, false, (byte)2);
                    switch (selectedArea[4]) {
                        case 8:
                            switch (selectedArea[6]) {
                                case 2:
                                    this.selectedIndex = 1;
                                    break;
                                case 3:
                                    this.selectedIndex = 1;
                                    break;
                                case 4:
                                    this.selectedIndex = 0;
                                    break;
                                case 5:
                                    this.selectedIndex = 3;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            this.selectedIndex = 0;
                            break;
                        case 10:
                            this.selectedIndex = 1;
                            break;
                        case 11:
                            this.selectedIndex = 0;
                            break;
                        case 12:
                            this.selectedIndex = 1;
                            break;
                        case 13:
                            this.selectedIndex = 4;
                            break;
                        case 14:
                            this.selectedIndex = 0;
                            break;
                        case 15:
                            this.selectedIndex = 1;
                            break;
                        case 16:
                            this.selectedIndex = 2;
                            break;
                        case 17:
                            this.selectedIndex = 0;
                            break;
                        case 18:
                            this.selectedIndex = 1;
                            break;
                        case 19:
                            this.selectedIndex = 0;
                            break;
                        case 20:
                            this.selectedIndex = 0;
                            break;
                        case 26:
                            switch (selectedArea[9]) {
                                case 0:
                                    this.selectedIndex = 0;
                                    break;
                                case 1:
                                    this.selectedIndex = 1;
                                    break;
                                case 2:
                                    this.selectedIndex = 2;
                                    break;
                                case 3:
                                    this.selectedIndex = 3;
                                    break;
                                case 4:
                                    this.selectedIndex = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    selectedArea[4] = -1;
                    lastPointerY = pointerHandler.y;
                    pointerHandler.x = -1;
                    pointerHandler.y = -1;
                    continue;
                }
                case 1: {
                    if (dragCount < 8) {
                        this.selectArea(pointerHandler.x, pointerHandler.y, false, (byte)2);
                        this.flushPendingKey();
                    }
                    pointerHandler.eventType = -1;
                    lastPointerY = pointerHandler.y;
                    pointerHandler.x = -1;
                    pointerHandler.y = -1;
                    dragCount = 0;
                    continue;
                }
                case 2: {
                    if (screen == 1) {
                        this.selectArea(pointerHandler.x, pointerHandler.y, false, (byte)2);
                        switch (selectedArea[4]) {
                            case 8:
                                switch (selectedArea[6]) {
                                    case 2:
                                        this.selectedIndex = 1;
                                        break;
                                    case 3:
                                        this.selectedIndex = 1;
                                        break;
                                    case 4:
                                        this.selectedIndex = 0;
                                        break;
                                    case 5:
                                        this.selectedIndex = 3;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 9:
                                this.selectedIndex = 0;
                                break;
                            case 10:
                                this.selectedIndex = 1;
                                break;
                            case 11:
                                this.selectedIndex = 0;
                                break;
                            case 12:
                                this.selectedIndex = 1;
                                break;
                            case 13:
                                this.selectedIndex = 4;
                                break;
                            case 14:
                                this.selectedIndex = 0;
                                break;
                            case 15:
                                this.selectedIndex = 1;
                                break;
                            case 16:
                                this.selectedIndex = 2;
                                break;
                            case 17:
                                this.selectedIndex = 0;
                                break;
                            case 18:
                                this.selectedIndex = 1;
                                break;
                            case 19:
                                this.selectedIndex = 0;
                                break;
                            case 20:
                                this.selectedIndex = 0;
                                break;
                            case 26:
                                switch (selectedArea[9]) {
                                    case 0:
                                        this.selectedIndex = 0;
                                        break;
                                    case 1:
                                        this.selectedIndex = 1;
                                        break;
                                    case 2:
                                        this.selectedIndex = 2;
                                        break;
                                    case 3:
                                        this.selectedIndex = 3;
                                        break;
                                    case 4:
                                        this.selectedIndex = 4;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        selectedArea[4] = -1;
                        if (pointerHandler.y > lastPointerY) {
                            this.selectArea(pointerHandler.x, pointerHandler.y, true, (byte)1);
                        } else if (pointerHandler.y < lastPointerY) {
                            this.selectArea(pointerHandler.x, pointerHandler.y, true, (byte)0);
                        }
                        this.flushPendingKey();
                        pointerHandler.eventType = -1;
                    }
                    lastPointerY = pointerHandler.y;
                    pointerHandler.x = -1;
                    pointerHandler.y = -1;
                    ++dragCount;
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    public final void flushPendingKey() {
        if (selectedArea[4] != -1) {
            int command = selectedArea[4];
            selectedArea[4] = -1;
            this.handleCommand(selectedArea[0], selectedArea[1], command, selectedArea[6], selectedArea[7], selectedArea[8], selectedArea[9], selectedArea[10]);
        }
    }

    public final void processKeys() {
        if (keyHandler == null) {
            return;
        }
        while (keyHandler.hasEvents) {
            char key = keyHandler.nextKey();
            switch (keyHandler.eventType) {
                case 0: {
                    this.checkCheatCode(key);
                    this.handleKey(key);
                    keyHandler.eventType = -100;
                    continue;
                }
                case 1: {
                    this.handleKeyRelease(key);
                    keyHandler.eventType = -100;
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    public final void handleKeyRelease(char key) {
        switch (screen) {
            case 1:
            case 4: {
                this.clearScroll(key);
                return;
            }
            case 2: {
                this.forwardKeyToGame(key);
                return;
            }
            case 5: {
                this.clearScrollAlt(key);
                break;
            }
            default:
                break;
        }
    }

    public final void clearScroll(char key) {
        this.scrollDirection = -1;
    }

    public final void clearScrollAlt(char key) {
        this.scrollDirection = -1;
    }

    public final void forwardKeyToGame(char key) {
        if (this.gameScreen != null) {
            this.gameScreen.keyReleased(key);
        }
    }

    public final void handleKey(char key) {
        switch (screen) {
            case 0: {
                return;
            }
            case 1:
            case 4: {
                this.scrollDirection = -1;
                this.handleMenuKey(key);
                return;
            }
            case 2: {
                this.handleGameKey(key);
                return;
            }
            case 5: {
                this.handleScoresKey(key);
                break;
            }
            default:
                break;
        }
    }

    public final void handleScoresKey(char key) {
        switch (key) {
            case '\u0001': {
                this.restoreMenuState();
                this.changeScreen((byte)1);
                break;
            }
            case '\u0003':
            case '4': {
                return;
            }
            case '\u0004':
            case '6': {
                return;
            }
            case '\u0005':
            case '2': {
                this.stepScroll(1);
                return;
            }
            case '\u0006':
            case '8': {
                this.stepScroll(0);
                return;
            }
            default:
                break;
        }
    }

    public final void handleMenuKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5': {
                if (menuId == -1) {
                    this.enterSub((byte)0, (byte)5);
                    return;
                }
                this.handleMenuItem(this.currentItems[this.selectedIndex]);
                break;
            }
            case '\u0001': {
                switch (screen) {
                    case 1: {
                        if (menuId == 0) {
                            this.confirmQuit();
                            break;
                        }
                        if (this.menuStackTop >= 0) {
                            this.restoreMenuState();
                        }
                        break;
                    }
                    case 4: {
                        if (menuId == 7) {
                            keyHandler.reset();
                            this.resumeGame();
                            keyHandler.enabled = true;
                            break;
                        }
                        if (this.menuStackTop >= 0) {
                            this.restoreMenuState();
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case '\u0003':
            case '4': {
                return;
            }
            case '\u0004':
            case '6': {
                return;
            }
            case '\u0005':
            case '2': {
                scrollMode = 0;
                scrollReset = true;
                this.stepScroll(1);
                this.scrollDirection = 1;
                return;
            }
            case '\u0006':
            case '8': {
                scrollMode = 0;
                scrollReset = true;
                this.stepScroll(0);
                this.scrollDirection = 0;
                return;
            }
            default:
                break;
        }
    }

    public final void handleMenuItem(int id) {
        if (menuId == 3) {
            this.selectLanguage(this.selectedIndex);
            return;
        }
        switch (id) {
            case 8: {
                this.loadSaveAndStart();
                return;
            }
            case 9: {
                this.enterSub((byte)2, (byte)5);
                return;
            }
            case 10: {
                this.enterSub((byte)6, (byte)5);
                return;
            }
            case 11: {
                this.openMoreGames();
                return;
            }
            case 12: {
                this.enterSub((byte)5, (byte)5);
                return;
            }
            case 13: {
                this.openAbout();
                return;
            }
            case 14: {
                this.confirmQuit();
                break;
            }
            case 15: {
                this.confirmNewGame();
                return;
            }
            case 16: {
                this.startNewGame();
                return;
            }
            case 18: {
                this.enterSub((byte)4, (byte)5);
                return;
            }
            case 19: {
                this.enterSub((byte)3, (byte)5);
                return;
            }
            case 20: {
                this.enableMusic();
                return;
            }
            case 21: {
                this.disableMusic();
                return;
            }
            case 22: {
                this.showRanking();
                return;
            }
            case 23: {
                this.showLatestScores();
                return;
            }
            case 24: {
                this.showLocalScores();
                return;
            }
            case 26: {
                this.showControls();
                return;
            }
            case 27: {
                this.showHowToPlay();
                return;
            }
            case 32: {
                this.resumeGame();
                return;
            }
            case 33: {
                this.saveAndExit();
                return;
            }
            default:
                break;
        }
    }

    public final void showLocalScores() {
        this.pushMenuState();
        this.changeScreen((byte)5);
        this.showMenu((byte)10, (byte)4);
    }

    public final void selectLanguage(int language) {
        this.setLanguage(language);
        if (this.menuStackTop < 0) {
            this.enterSub((byte)4, (byte)1);
            return;
        }
        this.restoreMenuState();
    }

    public final void confirmQuit() {
        int answer = PuzzleBoard.showChoice(1, 1, texts[40].toCharArray(), texts[14].toCharArray(), font, this, 3);
        if (answer == 1) {
            running = false;
            return;
        }
        this.enterSub((byte)0, (byte)5);
    }

    public final void confirmNewGame() {
        int answer = PuzzleBoard.showChoice(1, 1, texts[17].toCharArray(), texts[37].toCharArray(), font, this, 3);
        if (answer == 1) {
            this.startFreshGame();
            return;
        }
        this.enterSub((byte)0, (byte)5);
    }

    public final void openMoreGames() {
        if (Mid.urlSupported) {
            try {
                int answer = PuzzleBoard.showChoice(1, 1, texts[38].toCharArray(), texts[11].toCharArray(), font, this, 3);
                if (answer == 1) {
                    this.openBrowser();
                } else {
                    this.enterSub((byte)0, (byte)5);
                }
                return;
            }
            catch (Exception exception) {
                this.enterSub((byte)0, (byte)5);
                return;
            }
        }
        PuzzleBoard.showChoice(0, 1, GameCanvas.replaceAll(texts[39], "$MGINFOURL", Mid.infoUrl).toCharArray(), texts[11].toCharArray(), font, this, 4);
        this.enterSub((byte)0, (byte)5);
    }

    public final void saveAndExit() {
        GameCanvas.writeSaveData(true);
        NetTask.record(time, 0, 0, 0);
        NetTask.flush();
        NetTask.clear();
        this.releaseGameAssets(false);
        this.loadMenu();
        screen = 1;
        this.enterSub((byte)0, (byte)5);
    }

    public final void startFreshGame() {
        saveState = -1;
        this.startNewGame();
        NetTask.record(0L, 0, 1, 0);
    }

    public final void loadSaveAndStart() {
        this.readSaveData();
        if (saveState == -1) {
            this.startNewGame();
            return;
        }
        this.enterSub((byte)1, (byte)5);
    }

    public final void showLatestScores() {
        if (this.sendCommand((byte)3)) {
            this.changeScreen((byte)5);
            this.showMenu((byte)9, (byte)4);
        }
    }

    public final void showRanking() {
        if (this.sendCommand((byte)1)) {
            this.changeScreen((byte)5);
            this.showMenu((byte)8, (byte)4);
        }
    }

    public final void openAbout() {
        PuzzleBoard.showChoice(0, 1, new StringBuffer().append(String.valueOf(texts[30])).append("\nV.").append(Mid.version).append(String.valueOf(texts[31])).toString().toCharArray(), texts[13].toCharArray(), font, this, 4);
    }

    public final void showHowToPlay() {
        PuzzleBoard.showChoice(0, 1, texts[29].toCharArray(), texts[27].toCharArray(), font, this, 4);
    }

    public final void showControls() {
        PuzzleBoard.showChoice(0, 1, texts[28].toCharArray(), texts[26].toCharArray(), font, this, 4);
    }

    public final void disableMusic() {
        Mid.musicOn = false;
        ResourceLoader.getInstance().stop();
        musicStart = 0L;
        if (this.menuStackTop >= 0) {
            this.restoreMenuState();
            return;
        }
        this.enterSub((byte)-1, (byte)1);
    }

    public final void enableMusic() {
        Mid.musicOn = true;
        if (screen != 2) {
            if (menuMusic == -1) {
                menuMusic = ResourceLoader.getInstance().load("menu.mid");
            }
            GameCanvas.playMusic(menuMusic, 28000);
        } else {
            if (gameMusic == -1) {
                gameMusic = ResourceLoader.getInstance().load("chiringuito.mid");
            }
            GameCanvas.playMusic(gameMusic, 9000);
        }
        if (this.menuStackTop >= 0) {
            this.restoreMenuState();
            return;
        }
        this.enterSub((byte)-1, (byte)1);
    }

    private void resumeGame() {
        this.unloadMenu(false);
        this.releaseSplash();
        this.gameScreen.resume();
        this.loadGameAssets(true);
        this.changeScreen((byte)2);
    }

    public final void handleGameKey(char key) {
        if (this.gameScreen != null) {
            if (GameState.inputMode == 0) {
                this.gameScreen.keyPressed(key);
                return;
            }
            if (GameState.inputMode == 1 || GameState.inputMode == 2 || GameState.inputMode == 3 || GameState.inputMode == 4 || GameState.inputMode == 5 || GameState.inputMode == 6) {
                this.gameScreen.menuKeyPressed(key);
            }
        }
    }

    /** Debug key sequences that toggle the red and green indicator bars; only active in debug builds. */
    public final void checkCheatCode(char key) {
        if (!Mid.debug) {
            return;
        }
        if (key == this.redCheatCode[this.redCheatIndex]) {
            ++this.redCheatIndex;
            if (this.redCheatIndex == this.redCheatCode.length) {
                redCheat = !redCheat;
                this.redCheatIndex = 0;
            }
        } else {
            this.redCheatIndex = 0;
        }
        if (key == this.greenCheatCode[this.greenCheatIndex]) {
            ++this.greenCheatIndex;
            if (this.greenCheatIndex == this.greenCheatCode.length) {
                greenCheat = !greenCheat;
                this.greenCheatIndex = 0;
                return;
            }
        } else {
            this.greenCheatIndex = 0;
        }
    }

    /** Main loop: runs fixed 80 ms ticks and repaints after any tick ran. */
    public final void runLoop() {
        keyHandler.reset();
        pointerHandler.reset();
        lastTime = System.currentTimeMillis();
        accumulator = 0;
        running = true;
        while (running) {
            updated = false;
            accumulator = (int)(accumulator + GameCanvas.elapsedTime());
            while (accumulator >= 80 && running) {
                updated = true;
                this.tick();
                accumulator -= 80;
            }
            if (updated) {
                this.repaint();
                this.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
        keyHandler.reset();
        pointerHandler.reset();
    }

    static final long elapsedTime() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTime;
        lastTime = now;
        totalTime += elapsed;
        if (elapsed > 40000L && screen == 2) {
            Mid.canvas.changeScreen((byte)4);
        }
        if (elapsed < 160L) {
            return elapsed;
        }
        return 160L;
    }

    public static final String replaceAll(String text, String oldString, String newString) {
        if (text.length() == 0) {
            return text;
        }
        int length = oldString.length();
        if (length == 0) {
            return text;
        }
        StringBuffer stringBuffer = new StringBuffer();
        int index = text.indexOf(oldString);
        while (index != -1) {
            if (index != 0) {
                stringBuffer.append(new StringBuffer().append(text.substring(0, index - length + oldString.length())).append(newString).toString());
            } else {
                stringBuffer.append(newString);
            }
            index = (text = text.substring(index + length)).indexOf(oldString);
        }
        stringBuffer.append(text);
        return stringBuffer.toString();
    }

    /** Splits at the separator; empty parts become null. */
    public static final String[] split(String string, char separator) {
        Vector<String> vector = new Vector<String>();
        int start = 0;
        int index = string.indexOf(separator);
        while (index >= 0) {
            String part;
            if ((part = string.substring(start, index)).equals("")) {
                part = null;
            }
            vector.addElement(part);
            start = index + 1;
            index = string.indexOf(separator, start);
        }
        String last;
        if ((last = string.substring(start, string.length())).equals("")) {
            last = null;
        }
        vector.addElement(last);
        String[] stringArray = new String[vector.size()];
        for (int i = 0; i < stringArray.length; ++i) {
            stringArray[i] = vector.elementAt(i);
        }
        return stringArray;
    }

    /** Inserts the current score into the local top three; the last element is always the latest score. */
    public static final void addLocalScore() {
        if (Mid.localScores == null) {
            Mid.localScores = new Vector();
        }
        int score = GameState.score;
        boolean inserted = false;
        int limit;
        if ((limit = Math.min(3, Mid.localScores.size() - 1)) == -1) {
            Mid.localScores.addElement(new Integer(score));
            Mid.localScores.addElement(new Integer(score));
        } else {
            for (int i = 0; i < limit && !inserted; ++i) {
                if (((Integer)Mid.localScores.elementAt(i)).intValue() < score) {
                    Mid.localScores.insertElementAt(new Integer(score), i);
                    inserted = true;
                }
            }
            if (!inserted) {
                Mid.localScores.insertElementAt(new Integer(score), Mid.localScores.size() - 1);
            }
        }
        Mid.localScores.removeElementAt(Mid.localScores.size() - 1);
        Mid.localScores.insertElementAt(new Integer(score), Mid.localScores.size());
        if (Mid.localScores.size() >= 4) {
            scoresHeight = 44 + (Mid.localScores.size() - 2) * 10;
            return;
        }
        scoresHeight = Mid.localScores.size() * 11 + (Mid.localScores.size() - 2) * 10;
    }

    private void drawGrid(Graphics graphics) {
        graphics.setClip(0, 0, 360, 360);
        int y = gridSpacingY;
        int x = gridLeft + gridLeft / 2 + icons.frameWidth(14);
        for (int i = 0; i < gridColumns - 2; ++i) {
            icons.drawFrame(graphics, 14, x, y, (byte)0);
            icons.drawFrame(graphics, 14, x, gridSpacingY + (gridSpacingY + icons.frameHeight(14)) * (gridRows - 1), (byte)0);
            x += gridSpacingX + icons.frameWidth(14);
        }
        for (int i = 0; i < gridRows; ++i) {
            icons.drawFrame(graphics, 14, gridLeft, y, (byte)0);
            icons.drawFrame(graphics, 14, 360 - gridLeft - icons.frameWidth(14), y, (byte)0);
            y += gridSpacingY + icons.frameHeight(14);
        }
        gridBottom = y - (gridSpacingY + icons.frameHeight(14));
    }

    private void drawScores(Graphics graphics) {
        graphics.setClip(0, 0, 360, 360);
        graphics.setColor(-13057);
        graphics.fillRect(0, 0, 360, 360);
        this.drawGrid(graphics);
        int y = (gridBottom - (gridSpacingY + icons.frameHeight(14)) - scoresHeight - 55 - 40 >> 1) + gridSpacingY + icons.frameHeight(14);
        switch (menuId) {
            case 8:
            case 9: {
                int height = 342 - gridSpacingY - icons.frameHeight(14) - (gridSpacingY + icons.frameHeight(14)) - scoresHeight;
                font.drawText(graphics, texts[10], 0, gridSpacingY + icons.frameHeight(14), 360, height >> 1, 3);
                this.drawScoreRows(graphics);
                break;
            }
            case 10: {
                font.drawText(graphics, texts[24], 0, y, 360, 11, 17);
                y += 21;
                graphics.setClip(0, 0, 360, 360);
                if (Mid.localScores.size() == 0) {
                    font.drawText(graphics, texts[25], icons.frameWidth(14) + gridLeft, 0, 360 - icons.frameWidth(14) - 2 * gridLeft - 2 * gridLeft, 360, 3);
                    break;
                }
                int left = gridLeft + icons.frameWidth(14) + 30;
                int right = 360 - gridLeft - icons.frameWidth(14) - 30;
                boolean lastEntry = false;
                int rows;
                if (Mid.localScores.size() > 3) {
                    rows = 4;
                } else {
                    rows = Mid.localScores.size();
                }
                int i = 0;
                while (i < rows) {
                    if (i == rows - 1) {
                        y += 21;
                        font.drawText(graphics, "......................................", 0, y, 360, 11, 17);
                        y += 21;
                        font.drawText(graphics, texts[84], 0, y - 5, 360, 11, 17);
                        y += 21;
                        graphics.setColor(-26113);
                        graphics.fillRect(left - 2, y - 5, right - left + 4, 21);
                        lastEntry = true;
                    }
                    if (lastEntry) {
                        if (Mid.localScores.indexOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)) + 1 <= 3) {
                            String rank = new StringBuffer().append(String.valueOf(Mid.localScores.indexOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)) + 1)).append(".").toString();
                            font.drawText(graphics, rank, left, y, font.stringWidth(rank.toCharArray()), 11, 6);
                        }
                        font.drawText(graphics, String.valueOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)), right - font.stringWidth(String.valueOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)).toCharArray()), y, font.stringWidth(String.valueOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)).toCharArray()), 11, 10);
                    } else {
                        String rank = new StringBuffer().append(String.valueOf(i + 1)).append(".").toString();
                        font.drawText(graphics, rank, left, y, font.stringWidth(rank.toCharArray()), 11, 6);
                        font.drawText(graphics, String.valueOf(Mid.localScores.elementAt(i)), right - font.stringWidth(String.valueOf(Mid.localScores.elementAt(i)).toCharArray()), y, font.stringWidth(String.valueOf(Mid.localScores.elementAt(i)).toCharArray()), 11, 10);
                    }
                    ++i;
                    y += 21;
                }
                break;
            }
            default:
                break;
        }
        GameCanvas.drawSoftKeys(graphics, menuFlags);
    }

    public final void showMenu(byte subState, byte flags) {
        if (subState == 6) {
            this.menuStackTop = -1;
        }
        if (menuId != subState && (flags & 4) == 4) {
            this.pushMenuState();
        }
        menuId = subState;
        menuFlags = flags;
        this.setScoreBounds();
        this.setUniformList(0, this.listBounds, this.currentItems.length, font.lineHeight, 9, true, 0, null);
    }

    private void drawScoreRows(Graphics graphics) {
        int y = 342 - scoresHeight >> 1;
        int codeX = gridLeft + icons.frameWidth(14) + 3;
        int rankX = codeX + font.stringWidth("WWW".toCharArray()) + 2;
        int nameX = rankX + font.stringWidth("999.".toCharArray()) + 2;
        int right = 360 - gridLeft - icons.frameWidth(14) - 3;
        int i = 0;
        while (i < highScores.length) {
            if (highScores[i].rank == ownRank || ownRank > highScores.length && highScores[i].rank == ownRank) {
                if (highScores[i].rank > highScores.length) {
                    font.drawText(graphics, "......................................", 0, y - 5, 360, 11, 3);
                    y += 21;
                }
                graphics.setColor(-26113);
                graphics.fillRect(codeX - 2, y - 5, right - codeX + 4, 21);
            }
            font.drawText(graphics, String.valueOf(highScores[i].code), codeX, y, font.stringWidth(String.valueOf(highScores[i].code).toCharArray()), 11, 6);
            font.drawText(graphics, new StringBuffer().append(String.valueOf(highScores[i].rank)).append(".").toString(), rankX, y, font.stringWidth(new StringBuffer().append(String.valueOf(highScores[i].rank)).append(".").toString().toCharArray()), 11, 6);
            font.drawText(graphics, highScores[i].name, nameX, y, font.stringWidth(highScores[i].name.toCharArray()), 11, 6);
            font.drawText(graphics, String.valueOf(highScores[i].score), right - font.stringWidth(String.valueOf(highScores[i].score).toCharArray()), y, font.stringWidth(String.valueOf(highScores[i].score).toCharArray()), 11, 10);
            ++i;
            y += 21;
        }
    }

    public final void writeRequest(byte requestId, DataOutputStream stream) throws IOException {
        stream.writeByte(requestId);
        NetTask.prepare();
        NetTask.write(stream);
        stream.writeByte(5);
        stream.write(Mid.encodeString(Mid.deviceId));
        stream.write(Mid.encodeString(Mid.version));
        stream.writeInt(GameState.score);
        stream.writeByte(GameState.gameMode);
    }

    public final boolean readResponse(ByteArrayInputStream inputStream, NetTask task) throws IOException {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        byte count = dataInputStream.readByte();
        if (count == 0) {
            highScores = new MenuItem[0];
        }
        if (count != 0) {
            ownRank = dataInputStream.readInt();
            highScores = new MenuItem[count];
            for (int i = 0; i < highScores.length; ++i) {
                highScores[i] = new MenuItem();
                highScores[i].rank = dataInputStream.readInt();
                highScores[i].name = Mid.readString(inputStream);
                byte[] byArray = new byte[3];
                dataInputStream.read(byArray);
                highScores[i].code = new String(byArray);
                highScores[i].score = dataInputStream.readLong();
            }
        }
        scoresHeight = highScores.length * 11 + (highScores.length - 1) * 10;
        if (ownRank > highScores.length) {
            scoresHeight += 10;
        }
        return true;
    }

    public final int confirmDialog(String string) {
        return PuzzleBoard.showChoice(1, 1, string.toCharArray(), texts[10].toCharArray(), font, this, 3);
    }

    public final void showWait(String string, Thread thread) throws Exception {
        PuzzleBoard.showAndWait(string.toCharArray(), texts[10].toCharArray(), font, thread, this);
    }

    public final void showMessage(String string) {
        PuzzleBoard.showChoice(0, 1, string.toCharArray(), texts[10].toCharArray(), font, this, 1);
    }

    public final String promptText(String string, int minLength, int maxLength) {
        return PuzzleBoard.inputText(string.toCharArray(), texts[10].toCharArray(), font, this, minLength, maxLength);
    }

    private void closeConnection(NetTask netTask) {
        if (netTask != null && netTask.input != null) {
            try {
                netTask.input.close();
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        if (netTask != null && netTask.connection != null) {
            try {
                ((Connection)netTask.connection).close();
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        System.gc();
    }

    public final boolean connectOnline() {
        if (!Mid.nickname.equals("")) {
            return true;
        }
        if (this.confirmDialog(highScoreTexts[2]) == 2) {
            return false;
        }
        NetTask netTask = null;
        try {
            boolean done = false;
            while (!done) {
                netTask = new NetTask(3, new ByteArrayOutputStream());
                Thread thread = new Thread(netTask);
                thread.start();
                this.showWait(highScoreTexts[8], thread);
                if (netTask.status == 0) {
                    this.closeConnection(netTask);
                    return this.requestRegistration();
                }
                done = this.handleNetError(netTask);
                this.closeConnection(netTask);
                if (!Mid.nickname.equals("")) {
                    Mid.saveSettings();
                    return true;
                }
            }
        }
        catch (Exception exception) {
            this.showMessage("-1: " + highScoreTexts[7]);
            this.closeConnection(netTask);
            return false;
        }
        this.closeConnection(netTask);
        return false;
    }

    public final boolean requestRegistration() {
        Mid.pendingNickname = this.promptText(highScoreTexts[5], 3, 14);
        if (!Mid.pendingNickname.equals("")) {
            return this.sendRegistration();
        }
        return false;
    }

    public final boolean sendRegistration() {
        NetTask netTask = null;
        try {
            boolean done = false;
            while (!done) {
                netTask = new NetTask(2, new ByteArrayOutputStream());
                Thread thread = new Thread(netTask);
                netTask.output.write(Mid.pendingNickname.getBytes());
                thread.start();
                this.showWait(highScoreTexts[6], thread);
                if (netTask.status == 0) {
                    Mid.nickname = Mid.pendingNickname;
                    Mid.saveSettings();
                    this.closeConnection(netTask);
                    return true;
                }
                done = this.handleNetError(netTask);
                this.closeConnection(netTask);
            }
        }
        catch (Exception exception) {
            this.showMessage("-2: " + highScoreTexts[7]);
            this.closeConnection(netTask);
            return false;
        }
        this.closeConnection(netTask);
        return false;
    }

    public final boolean sendCommand(byte requestId) {
        if (!this.connectOnline()) {
            return false;
        }
        NetTask netTask = null;
        try {
            boolean done = false;
            while (!done) {
                netTask = new NetTask(0, new ByteArrayOutputStream());
                Thread thread = new Thread(netTask);
                DataOutputStream dataOutputStream = new DataOutputStream(netTask.output);
                this.writeRequest(requestId, dataOutputStream);
                thread.start();
                this.showWait(highScoreTexts[6], thread);
                dataOutputStream.close();
                if (netTask.status == 0) {
                    boolean result = this.readResponse(netTask.input, netTask);
                    this.closeConnection(netTask);
                    return result;
                }
                done = this.handleNetError(netTask);
                this.closeConnection(netTask);
            }
        }
        catch (Exception exception) {
            this.showMessage("-3: " + highScoreTexts[7]);
            this.closeConnection(netTask);
            return false;
        }
        this.closeConnection(netTask);
        return false;
    }

    /** Reacts to a failed request; returns true when the request should not be retried. */
    public final boolean handleNetError(NetTask task) throws Exception {
        switch (task.status) {
            case 1: {
                this.showMessage(highScoreTexts[9]);
                return true;
            }
            case 2: {
                this.showMessage(highScoreTexts[10]);
                if (!this.requestRegistration()) {
                    return true;
                }
                return false;
            }
            case 3: {
                Mid.pendingNickname = Mid.readString(task.input).toUpperCase();
                if (this.confirmDialog(highScoreTexts[11] + " " + Mid.pendingNickname) == 2) {
                    if (!this.requestRegistration()) {
                        return true;
                    }
                    return false;
                }
                break;
            }
            case 4: {
                Mid.nickname = Mid.readString(task.input).toUpperCase();
                Mid.saveSettings();
                this.showMessage(highScoreTexts[13] + " " + Mid.nickname);
                return true;
            }
            case 5: {
                this.showMessage(highScoreTexts[12]);
                Mid.pendingNickname = "";
                return true;
            }
            case 6: {
                if (this.confirmDialog(String.valueOf((byte)task.input.read()) + ": " + highScoreTexts[7] + ". " + highScoreTexts[14]) == 2) {
                    return true;
                }
                break;
            }
            default: {
                if (this.confirmDialog(highScoreTexts[7] + ". " + highScoreTexts[14]) == 2) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    final void openBrowser() throws Exception {
        ((MIDlet)Mid.instance).platformRequest(Mid.downloadUrl);
        running = false;
    }

    static {
        selectedArea[4] = -1;
        for (int i = 0; i < hitAreas.length; ++i) {
            hitAreas[i] = -1;
        }
        softKeyHeight = 20;
        dialog = null;
        screen = 0;
        menuId = 0;
        gamePhase = 0;
        glowColor = -16711936;
        glowBuffers = new int[2][];
        introPhase = 0;
        fadeColor = -16777216;
        ringColor = -6951677;
        logoCenterX = 65;
        logoCenterY = 34;
        logoWidth = 126;
        keyHandler = new KeyHandler("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
        pointerHandler = new PointerHandler();
        menuBgY = 0;
        menuBgBase = 0;
        menuMusic = -1;
        musicLevels = new int[]{5, 15, 23, 25, 26};
        gameMusic = -1;
        spareMusic = -1;
        loadStep = 0;
        loadSteps = 0;
        loading = false;
        menuFlags = 0;
        menuItems = new short[][]{{8, 9, 10, 11, 12, 13}, {16, 15}, {18, 19}, Mid.languageItems, {20, 21}, {26, 27}, {22, 23, 24}, {32, 9, 33}};
        listAreaTop = 0 + menuBgY;
        listAreaHeight = 360 - listAreaTop - 18;
        saveState = -1;
        arrowY = 0;
        ignoreKeys = false;
        time = 0L;
        lastPointerY = 0;
        dragCount = 0;
        scrollReset = false;
        redCheat = false;
        greenCheat = false;
        running = false;
        updated = false;
        musicStart = 0L;
        totalTime = 0L;
        gridSpacingX = 3;
        gridSpacingY = 3;
        gridLeft = gridSpacingX;
        gridBottom = 0;
    }
}
