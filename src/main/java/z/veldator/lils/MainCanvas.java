package z.veldator.lils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import veldator.j2me.util.SoundPlayer;

import z.veldator.j2me.graphics.PixelFont;
import z.veldator.j2me.graphics.PackedSprite;
import z.veldator.j2me.util.KeyInput;
import z.veldator.j2me.util.ResourceLoader;

public final class MainCanvas extends Canvas {
    public static ScrollTextPanel dialog = null;
    public static byte state = 0;
    public static byte screenId = 0;
    public static byte subState = 0;
    private int[] outerDiameter = new int[2];
    private int[] innerDiameter = new int[2];
    public static int highlightColor = 0xff00ff00;
    static int[][] pulseFrames = new int[2][];
    static int[] frameBuffer;
    static Image logoImage;
    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    public static long frameStartTime;
    public static int animPhase = 0;
    public static int backColor = 0xff000000;
    public static int circleColor = 0xff95ed03;
    public static int circleCenterX = 65;
    public static int circleCenterY = 34;
    public static int logoWidth = 126;
    static Image splashImage;
    public static String[] texts;
    public static KeyInput keys = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static PixelFont font;
    public static Image menuBackground;
    public static int menuY = 0;
    public static int menuBottomMargin = 0;
    public static PackedSprite iconSheet;
    public static int menuMusicId = -1;
    private static final int[] musicStageIds = new int[]{5, 15, 23, 25, 26};
    public static int gameMusicId = -1;
    public static int spareMusicId = -1;
    public static int loadProgress = 0;
    public static int loadTotal = 0;
    public static boolean loading = false;
    public static byte softKeyMask = 0;
    public static short[][] menus = {{8, 9, 10, 11, 12, 13}, {16, 15}, {18, 19}, Mid.languageItems, {20, 21},
            {26, 27}, {22, 23, 24}, {32, 9, 33}};
    public short[] itemIds;
    public byte[] stackBuffer = new byte[100];
    public int stackTop = -1;
    public static final int listAreaTop = 0 + menuY;
    public static final int listAreaHeight = 320 - listAreaTop - MainCanvas.footerHeight;
    public int[] viewRect = new int[4];
    public static int saveState = -1;
    public boolean menuLoaded = false;
    public boolean bigHeadsLoaded = false;
    private static int savedMap;
    private static int savedScore;
    private static int savedChapter;
    private static int savedPlayerX;
    private static int savedPlayerY;
    private static int savedCellX;
    private static int savedCellY;
    private static int savedScrollX;
    private static int savedScrollY;
    boolean introDrawn = false;
    private int listPadding = 8;
    private int arrowInset = 2;
    private int arrowSize = listPadding - (arrowInset << 1);
    private int captionHeight = 12;
    private int listStyle;
    public int listX;
    public int listY;
    int listWidth;
    public int listHeight;
    private int[] itemHeights;
    private int contentHeight;
    private int itemGap;
    private short[] itemTextIds;
    private static int listType;
    private int pendingDirection = -1;
    private long lastPressTime;
    private boolean highlightEnabled;
    private int selectedIndex;
    private int firstVisible;
    private int lastVisible;
    private int scrollOffset = -1;
    static int upArrowY = 0;
    private static int barSegments;
    private static int gridCols;
    private static int gridRows;
    public static boolean inputLocked = false;
    public static long nowTicks = 0L;
    private long lastBlink = 0L;
    private boolean blinkOn = false;
    private static long screenStartTime;
    MapScreen game = null;
    public int topCheatIndex = 0;
    public int bottomCheatIndex = 0;
    public static boolean debugMode = false;
    public static boolean debugEndings = false;
    public char[] topCheatCode = {'0', '1', '9', '8', '0'};
    public char[] bottomCheatCode = {'0', '1', '9', '0', '8'};
    public static boolean running = false;
    public static boolean tickStarted = false;
    public static long musicStartTime = 0L;
    public static long totalTicks = 0L;
    public static long lastTickTime;
    public static int tickAccumulator;
    private static int gridGapX = 3;
    private static int gridGapY = 3;
    private static int gridLeft = gridGapX;
    private static int highlightRank;
    public static int listBlockHeight;
    public static final int footerHeight = 18;
    public static int gridBottom = 0;
    static String[] highScoreLines;
    public static ScoreEntry[] scoreEntries;

    public MainCanvas() {
        setFullScreen(true);
        subState = 0;
        state = 0;
        screenId = 0;
        saveState = -1;
    }

    public final void setFullScreen(boolean isFS) {
        super.setFullScreenMode(isFS);
    }

    public final void refreshScreen() {
        if (loading) {
            repaint();
            serviceRepaints();
            loadProgress++;
        }
    }

    public final void loadLogo() {
        loading = true;
        loadTotal = 3;
        loadProgress = 0;
        refreshScreen();
        logoImage = ResourceLoader.getInstance().loadImage("zed.png");
        logoHeight = logoImage.getHeight();
        logoX = 120 - (logoWidth >> 1);
        logoY = 160 - (logoHeight >> 1);
        refreshScreen();
        loading = false;
        refreshScreen();
    }

    public final void releaseLogo() {
        logoImage = null;
        System.gc();
    }

    public final void loadMenuIcons() {
        loading = true;
        loadTotal = 5;
        loadProgress = 0;
        refreshScreen();
        ResourceLoader.getInstance();
        refreshScreen();
        byte[] imgData = ResourceLoader.getInstance().loadBytes("menuicons.aej");
        iconSheet = new PackedSprite(imgData, 0, false);
        refreshScreen();
        barSegments = 240 / (iconSheet.frameWidth(8) + 2);
        gridCols = 240 / (iconSheet.frameWidth(14) + gridGapX);
        gridRows = 302 / (iconSheet.frameHeight(14) + gridGapY);
        gridGapX = (240 - gridCols * iconSheet.frameWidth(14)) / (gridCols + 1);
        gridGapY = (302 - gridRows * iconSheet.frameHeight(14)) / (gridRows + 1);
        gridLeft = gridGapX + (240 - (gridCols * (iconSheet.frameWidth(14) + gridGapX) + gridGapX) >> 1);
        byte[] fontData = ResourceLoader.getInstance().loadBytes("f1.pifont");
        font = PixelFont.create(fontData);
        ResourceLoader.getInstance();
        refreshScreen();
        loadProgress = loadTotal;
        refreshScreen();
        loading = false;
    }

    public final void releaseFont() {
        font = null;
        splashImage = null;
    }

    public final void loadSplash() {
        splashImage = ResourceLoader.getInstance().loadImage("splash.png");
    }

    public final void releaseSplash() {
        splashImage = null;
    }

    public final void loadMenuBackground() {
        if (menuLoaded) {
            return;
        }
        loading = true;
        loadTotal = 5;
        loadProgress = 0;
        refreshScreen();
        refreshScreen();
        menuBackground = ResourceLoader.getInstance().loadImage("m_bg.png");
        menuY = 320 - menuBackground.getHeight() >> 1;
        if (menuY <= 0) {
            menuY = 20;
        }
        menuBottomMargin = menuY;
        refreshScreen();
        menuMusicId = SoundPlayer.getInstance().load("menu.mid");
        ResourceLoader.getInstance();
        refreshScreen();
        loadProgress = loadTotal;
        refreshScreen();
        menuLoaded = true;
        loading = false;
    }

    public final void releaseMenu(boolean smooth) {
        menuBackground = null;
        splashImage = null;
        menuLoaded = false;
    }

    public final void loadBigHeads(boolean blocking) {
        if (bigHeadsLoaded) {
            return;
        }
        loading = true;
        if (blocking) {
            loadTotal = 6;
        } else {
            loadTotal = 13;
        }
        loadProgress = 0;
        refreshScreen();
        ResourceLoader.getInstance();
        refreshScreen();
        if (MapScreen.bigHeads == null) {
            MapScreen.bigHeads = new PackedSprite(ResourceLoader.getInstance().loadBytes("bigheads.aej"), 0, false);
        }
        ResourceLoader.getInstance();
        refreshScreen();
        if (gameMusicId == -1) {
            gameMusicId = SoundPlayer.getInstance().load("chiringuito.mid");
        }
        ResourceLoader.getInstance();
        refreshScreen();
        if (blocking) {
            loadProgress = loadTotal;
        }
        refreshScreen();
        bigHeadsLoaded = true;
        if (blocking) {
            loading = false;
        }
    }

    public final void releaseBigHeads(boolean blocking) {
        MapScreen.bigHeads = null;
        bigHeadsLoaded = false;
    }

    public final void setLanguage(int code) {
        Mid.language = code;
        Mid.saveState();
        String langFile = "lang" + Mid.languageSuffixes[Mid.language] + ".dat";
        texts = loadTextLines(langFile);
        langFile = "highscores" + Mid.languageSuffixes[Mid.language] + ".dat";
        highScoreLines = loadTextLines(langFile);
        if (MapScreen.textLines != null) {
            MapScreen.textLines = null;
            MapScreen.loadedTextGroup = -2;
        }
    }

    // Splits a UTF-8 resource into lines; '^' inside a line stands for a line break.
    public static final String[] loadTextLines(String path) {
        String[] result = null;
        try {
            byte[] data = ResourceLoader.getInstance().loadBytes(path);
            Vector lines = new Vector();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int i = bais.read(); i != -1; i = bais.read()) {
                baos.write(i);
                if (i == '\n') {
                    lines.addElement(new String(baos.toByteArray(), "UTF-8"));
                    baos.reset();
                }
            }
            if (baos.size() > 0) {
                lines.addElement(new String(baos.toByteArray(), "UTF-8"));
            }
            result = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                result[i] = (String) lines.elementAt(i);
                if (result[i].endsWith("\r\n")) {
                    result[i] = result[i].substring(0, result[i].length() - 2);
                }
                result[i] = replaceAll(result[i], "^", "\n");
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private void loadSaveData() {
        DataInputStream dis = Mid.openRecord("sg");
        try {
            saveState = dis.readByte();
            if (saveState == 1) {
                return;
            }
            savedMap = dis.readInt();
            savedScore = dis.readInt();
            savedChapter = dis.readInt();
            savedPlayerX = dis.readInt();
            savedPlayerY = dis.readInt();
            savedCellX = dis.readInt();
            savedCellY = dis.readInt();
            savedScrollX = dis.readInt();
            savedScrollY = dis.readInt();
            byte markCount = dis.readByte();
            MapScreen.savedLookedMarks = new Vector();
            for (int i = 0; i < markCount; i++) {
                int[] mark = new int[2];
                mark[0] = dis.readInt();
                mark[1] = dis.readInt();
                MapScreen.savedLookedMarks.addElement(mark);
            }
            markCount = dis.readByte();
            MapScreen.savedTakenMarks = new Vector();
            for (int i = 0; i < markCount; i++) {
                int[] mark = new int[2];
                mark[0] = dis.readInt();
                mark[1] = dis.readInt();
                MapScreen.savedTakenMarks.addElement(mark);
            }
            markCount = dis.readByte();
            MapScreen.savedProgress = new Vector();
            for (int i = 0; i < markCount; i++) {
                int[] mark = new int[2];
                mark[0] = dis.readInt();
                mark[1] = dis.readInt();
                MapScreen.savedProgress.addElement(mark);
            }
        } catch (Exception e) {
            saveState = -1;
        }
    }

    public static final void saveData(boolean hasData) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (!hasData) {
                dos.writeByte(-1);
            } else {
                dos.writeByte(0);
                dos.writeInt(MapScreen.currentMap);
                dos.writeInt(MapScreen.score);
                dos.writeInt(MapScreen.chapter);
                dos.writeInt(MapScreen.playerX);
                dos.writeInt(MapScreen.playerY);
                dos.writeInt(MapScreen.cellX);
                dos.writeInt(MapScreen.cellY);
                dos.writeInt(MapScreen.scrollX);
                dos.writeInt(MapScreen.scrollY);
                if (MapScreen.lookedMarks == null) {
                    dos.writeByte(0);
                } else {
                    int markCount = MapScreen.lookedMarks.size();
                    dos.writeByte(markCount);
                    for (int i = 0; i < markCount; i++) {
                        int[] mark = new int[2];
                        System.arraycopy(MapScreen.lookedMarks.elementAt(i), 0, mark, 0, 2);
                        dos.writeInt(mark[0]);
                        dos.writeInt(mark[1]);
                    }
                }
                if (MapScreen.takenMarks == null) {
                    dos.writeByte(0);
                } else {
                    int count = MapScreen.takenMarks.size();
                    dos.writeByte(count);
                    for (int i = 0; i < count; i++) {
                        int[] mark = new int[2];
                        System.arraycopy(MapScreen.takenMarks.elementAt(i), 0, mark, 0, 2);
                        dos.writeInt(mark[0]);
                        dos.writeInt(mark[1]);
                    }
                }
                if (MapScreen.progressEntries == null) {
                    dos.writeByte(0);
                } else {
                    int count = MapScreen.progressEntries.size();
                    dos.writeByte(count);
                    for (int i = 0; i < count; i++) {
                        int[] entry = new int[2];
                        entry[0] = ((ProgressEntry) MapScreen.progressEntries.elementAt(i)).id;
                        entry[1] = ((ProgressEntry) MapScreen.progressEntries.elementAt(i)).state;
                        dos.writeInt(entry[0]);
                        dos.writeInt(entry[1]);
                    }
                }
            }
            Mid.saveRecord("sg", baos);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNotify() {
        keys.reset();
        if (state == 2) {
            keys.accepting = false;
            setState((byte) 4);
            keys.accepting = true;
        }
    }

    public final void hideNotify() {
        keys.reset();
        if (state == 2) {
            keys.accepting = false;
            setState((byte) 4);
            keys.accepting = true;
        }
        SoundPlayer.getInstance().stopAll();
        musicStartTime = 0L;
    }

    public final void paint(Graphics g) {
        paintScreen(g);
    }

    public final void paintScreen(Graphics g) {
        if (!running) {
            g.setColor(0xff000000);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        if (loading) {
            paintLoading(g);
            return;
        }
        if (dialog != null && state != 3) {
            dialog.paint(g);
            return;
        }
        switch (state) {
            case 0:
                paintIntro(g);
                break;
            case 1:
            case 4:
                paintMenu(g);
                break;
            case 2:
                if (game != null) {
                    game.paint(g);
                }
                break;
            case 3:
                MapScreen.drawFade(g, true);
                break;
            case 5:
                drawHighScores(g);
                break;
        }
        if (debugMode) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xffff0000);
            g.fillRect(0, 0, 240, 4);
        }
        if (debugEndings) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xff00ff00);
            g.fillRect(0, 4, 240, 4);
        }
        if ((debugMode || debugEndings) && font != null) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xffff0000);
            font.drawString(g, String.valueOf(MapScreen.score), 10, 30, 20);
        }
    }

    public final void paintIntro(Graphics g) {
        introDrawn = false;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (animPhase) {
            case 1:
            case 5:
                g.drawImage(logoImage, logoX, logoY, 0x14);
                g.drawRGB(frameBuffer, 0, logoWidth, logoX, logoY, logoWidth, logoHeight, true);
                break;
            case 2:
                g.drawImage(logoImage, logoX, logoY, 0x14);
                break;
            case 3:
                g.drawImage(logoImage, logoX, logoY, 0x14);
                drawCircleFlash(g, 0, nowTicks, 0);
                if (nowTicks - frameStartTime < 150L) {
                    g.drawRGB(pulseFrames[0], 0, 70, logoX + circleCenterX - 35, logoY + circleCenterY - 35, 70, 70, true);
                }
                if (nowTicks - frameStartTime > 150L) {
                    drawCircleFlash(g, 1, nowTicks - 150L, -10);
                    if (nowTicks - 150L - frameStartTime < 100L)
                        g.drawRGB(pulseFrames[1], 0, 70, logoX + circleCenterX - 35, logoY + circleCenterY - 35, 70, 70, true);

                }
                break;
            case 4:
                g.drawImage(logoImage, logoX, logoY, 0x14);
                break;
        }
        introDrawn = true;
    }

    public final void paintSplash(Graphics g) {
        if (splashImage == null) {
            g.setColor(0xff000000);
            g.fillRect(0, 0, 240, 320);
        } else {
            g.drawImage(splashImage, 0, 0, 0x14);
        }
    }

    private void drawCircleFlash(Graphics g, int ring, long now, int brightnessShift) {
        int darken = (int) (320L * (now - frameStartTime) / 400L) + 10 + brightnessShift;
        g.setColor(blendColor(circleColor, -darken));
        for (int i = 0; i < 1; i++) {
            g.drawArc(logoX + circleCenterX - (outerDiameter[ring] >> 1) - (1 - i),
                    logoY + circleCenterY - (outerDiameter[ring] >> 1) - (1 - i),
                    outerDiameter[ring] + (1 - i << 1),
                    outerDiameter[ring] + (1 - i << 1), 0, 360);
        }
        if (innerDiameter[ring] > 0) {
            int innerDarken = (int) (350L * (now - frameStartTime - 150L) / 200L) + 50 + brightnessShift;
            g.setColor(blendColor(circleColor, -innerDarken));
            for (int i = 0; i < 1; i++) {
                g.drawArc(logoX + circleCenterX - (innerDiameter[ring] >> 1) - (1 - i),
                        logoY + circleCenterY - (innerDiameter[ring] >> 1) - (1 - i),
                        innerDiameter[ring] + (1 - i << 1),
                        innerDiameter[ring] + (1 - i << 1), 0, 360);
            }
        }
    }

    // Adds the amount to each RGB channel, clamped to 0..255; alpha is kept.
    public static final int blendColor(int color, int amount) {
        int r = (0x000000FF & color) + amount;
        int gn = ((0x0000FF00 & color) >> 8) + amount;
        int b = ((0x00FF0000 & color) >> 16) + amount;
        int a = (0xFF000000 & color) >> 24;
        if (r > 255) {
            r = 255;
        }
        if (r < 0) {
            r = 0;
        }
        if (gn > 255) {
            gn = 255;
        }
        if (gn < 0) {
            gn = 0;
        }
        if (b > 255) {
            b = 255;
        }
        if (b < 0) {
            b = 0;
        }
        return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (gn & 0xFF) << 8 | r & 0xFF;
    }

    public final void paintMenu(Graphics g) {
        if (screenId == -1) {
            paintSplash(g);
            if (blinkOn) {
                g.setColor(0xffffffff);
                g.fillRect(120 - (font.stringWidth(texts[85].toCharArray()) + 8 >> 1), 320 - (font.padding << 1) - font.lineHeight, font.stringWidth(texts[85].toCharArray()) + 8, font.lineHeight + (font.padding << 1));
                g.setColor(0xffef217b);
                g.drawRect(120 - (font.stringWidth(texts[85].toCharArray()) + 8 >> 1) - 1, 320 - (font.padding << 1) - font.lineHeight - 1, font.stringWidth(texts[85].toCharArray()) + 8 + 1, font.lineHeight + (font.padding << 1));
            }
            font.drawStringInBox(g, texts[85], 0, 320 - (font.padding << 1) - font.lineHeight, 240, font.lineHeight + (font.padding << 1), 17);
            return;
        }
        paintMenuBackground(g);
        g.setClip(0, 0, 240, 320);
        if (screenId == 3) {
            font.drawStringInBox(g, Mid.languageTitles[Mid.language], 0, 0, 240, menuY, 0x03);
        } else {
            font.drawStringInBox(g, texts[screenId], 0, 0, 240, menuY, 0x03);
        }
        paintList(g);
        paintMenuButtons(g, softKeyMask);
    }

    public static final void paintMenuBackground(Graphics g) {
        if (menuBackground == null) {
            menuBackground = ResourceLoader.getInstance().loadImage("m_bg.png");
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(menuBackground, 0, menuY, 0x14);
    }

    public static final void paintMenuButtons(Graphics g, int softKeyMask) {
        if ((softKeyMask & 1) == 1) {
            drawSoftKey(g, true);
            font.drawStringInBox(g, texts[34], 0, 304, 70, 15, 0x03);
        }
        if ((softKeyMask & 2) == 2) {
            drawSoftKey(g, false);
            font.drawStringInBox(g, texts[35], 170, 304, 70, 15, 0x03);
        } else if ((softKeyMask & 4) == 4) {
            drawSoftKey(g, false);
            int aboutOpen = 1;
            if (dialog != null) {
                for (int i = 0; i < dialog.title.length; i++) {
                    if (dialog.title[i] != texts[13].charAt(i)) {
                        aboutOpen = 0;
                        break;
                    }
                }
            } else {
                aboutOpen = 0;
            }
            if (screenId == 0 && aboutOpen == 0) {
                font.drawStringInBox(g, texts[14], 170, 304, 70, 15, 0x03);
            } else {
                font.drawStringInBox(g, texts[36], 170, 304, 70, 15, 0x03);
            }
        } else if ((softKeyMask & 8) == 8) {
            drawSoftKey(g, false);
            font.drawStringInBox(g, texts[37], 170, 304, 70, 15, 0x03);
        }
    }

    private static void drawSoftKey(Graphics g, boolean left) {
        g.setClip(0, 0, 240, 320);
        if (left) {
            g.setColor(0xffffffff);
            g.fillRoundRect(0, 301, 74, 18, 10, 10);
            g.fillRect(0, 301, 37, 18);
            g.fillRect(0, 310, 74, 11);
            g.setColor(0xffef207b);
            g.fillRoundRect(0, 302, 72, 17, 10, 10);
            g.fillRect(0, 302, 37, 17);
            g.fillRect(0, 311, 72, 11);
            g.setColor(0xffffc5de);
            g.fillRoundRect(0, 304, 70, 15, 10, 10);
            g.fillRect(0, 304, 37, 15);
            g.fillRect(0, 313, 70, 11);
        } else {
            g.setColor(0xffffffff);
            g.fillRoundRect(166, 301, 74, 18, 10, 10);
            g.fillRect(203, 301, 37, 18);
            g.fillRect(166, 310, 74, 11);
            g.setColor(0xffef207b);
            g.fillRoundRect(168, 302, 74, 17, 10, 10);
            g.fillRect(205, 302, 37, 17);
            g.fillRect(168, 311, 72, 11);
            g.setColor(0xffffc5de);
            g.fillRoundRect(170, 304, 74, 15, 10, 10);
            g.fillRect(207, 304, 37, 15);
            g.fillRect(170, 313, 70, 11);
        }
    }

    public final void paintLoading(Graphics g) {
        if (splashImage != null && state != 0) {
            paintSplash(g);
        } else {
            g.setColor(0xff000000);
            g.fillRect(0, 0, 240, 320);
            if (font != null && texts != null) {
                if (texts[1].compareTo("Gioca") == 0) {
                    font.drawStringInBox(g, "CARICAMENTO...", 0, 0, 240, 320, 0x03);
                } else {
                    font.drawStringInBox(g, "LOADING...", 0, 0, 240, 320, 0x03);
                }
            }
        }
        if (iconSheet != null && state != 0) {
            int progress = loadProgress * barSegments / loadTotal;
            if (0 <= progress) {
                int i = 0;
                int xStart = 240 - barSegments * (iconSheet.frameWidth(8) + 2) >> 1;
                while (i < progress) {
                    iconSheet.drawFrame(g, 8, xStart, 314 - iconSheet.frameHeight(8), (byte) 0);
                    i++;
                    xStart += iconSheet.frameWidth(8) + 2;
                }
                while (i < barSegments) {
                    iconSheet.drawFrame(g, 6, xStart, 314 - iconSheet.frameHeight(8), (byte) 0);
                    i++;
                    xStart += iconSheet.frameWidth(8) + 2;
                }
            }
        } else {
            if (font != null && texts != null) {
                if (texts[1].compareTo("Gioca") == 0) {
                    font.drawStringInBox(g, "CARICAMENTO...", 0, 0, 240, 320, 0x03);
                } else {
                    font.drawStringInBox(g, "LOADING...", 0, 0, 240, 320, 0x03);
                }
            }
            g.setColor(0xffffff);
            g.fillRect(0, 266, loadProgress * 240 / loadTotal, 2);
        }
    }

    public final void setupList(int style, int[] bounds, int count, int itemHeight, int itemSpacing, boolean clip, int type, short[] textIds) {
        setupListUniform(style, bounds, count, itemHeight, itemSpacing, clip, type, 0, -1, textIds);
    }

    public final void setupListUniform(int style, int[] bounds, int count, int uniformHeight, int itemSpacing, boolean clip, int type, int selectedIdx, int scrollOffset, short[] textIds) {
        int[] heights = new int[count];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = uniformHeight;
        }
        setupListWithHeights(style, bounds, heights, itemSpacing, clip, type, selectedIdx, scrollOffset, textIds);
    }

    public final void setupListWithHeights(int style, int[] bounds, int[] heights, int itemSpacing, boolean clip, int type, int selectedIdx, int scrollOffset, short[] textIds) {
        listStyle = style;
        listX = bounds[0];
        listY = bounds[1] + listPadding;
        listWidth = bounds[2];
        listHeight = bounds[3] - (listPadding << 1);
        itemTextIds = textIds;
        if (itemTextIds != null) {
            listY += captionHeight;
            listHeight -= captionHeight << 1;
        }
        itemHeights = heights;
        itemGap = itemSpacing;
        listType = type;
        highlightEnabled = true;
        if (listType == 1) {
            highlightEnabled = true;
        }
        selectedIndex = selectedIdx;
        firstVisible = 0;
        this.scrollOffset = scrollOffset;
        contentHeight = heightUpTo(heights.length - 1, true);

        boolean uniform = true;
        int itemH = heights[0];
        for (int i = 1; i < heights.length && uniform; i++) {
            if (itemH != heights[i]) {
                uniform = false;
            }
        }

        if (contentHeight <= listHeight) {
            this.scrollOffset = 320 - menuBottomMargin - contentHeight;
        } else {
            // Shrink the view to a whole number of equally tall rows and center it.
            if (clip && uniform) {
                int visibleCount = listHeight / (heights[0] + itemSpacing);
                int fittedHeight = visibleCount * (heights[0] + itemSpacing);
                if (fittedHeight + heights[0] <= listHeight) {
                    fittedHeight += heights[0];
                } else {
                    fittedHeight -= itemSpacing;
                }
                listY += listHeight - fittedHeight >> 1;
                listHeight = fittedHeight;
            }
            if (this.scrollOffset == -1) {
                this.scrollOffset = listY;
            }
        }
        layoutList();
    }

    public final void layoutList() {
        firstVisible = -1;
        lastVisible = itemHeights.length - 1;
        int yPos = scrollOffset;
        for (int i = 0; i < itemHeights.length; i++) {
            if (firstVisible == -1 && yPos + itemHeights[i] > listY) {
                firstVisible = i;
            }
            if (yPos >= listY + listHeight) {
                lastVisible = i - 1;
                return;
            }
            yPos += itemHeights[i] + itemGap;
        }
    }

    public final int heightUpTo(int endIndex, boolean includeLastGap) {
        int total = 0;
        for (int i = 0; i <= endIndex && i < itemHeights.length; i++) {
            total += itemHeights[i];
            if (i < itemHeights.length - 1 && (i < endIndex || includeLastGap)) {
                total += itemGap;
            }
        }
        return total;
    }

    public final void updateListScroll() {
        if (pendingDirection == -1) {
            return;
        }
        if (listType == 0 && nowTicks - lastPressTime > 400L) {
            scrollList(pendingDirection);
        } else if (listType == 1) {
            scrollList(pendingDirection);
        }
    }

    public final void scrollList(int direction) {
        lastPressTime = nowTicks;
        pendingDirection = direction;
        if (listType == 0) {
            if (pendingDirection == 0) {
                if (selectedIndex < itemHeights.length - 1) {
                    selectedIndex++;
                }
                if (contentHeight > listHeight && selectedIndex >= lastVisible) {
                    lastVisible = selectedIndex + 1;
                    if (lastVisible > itemHeights.length - 1) {
                        lastVisible = itemHeights.length - 1;
                    }
                } else if (selectedIndex >= lastVisible + 1 && scrollOffset + heightUpTo(lastVisible, false) > listY + listHeight) {
                } else {
                    return;
                }
                scrollOffset = listY + listHeight - heightUpTo(lastVisible, false);
                int selectedTop = heightUpTo(selectedIndex - 1, true);
                if (scrollOffset + selectedTop < listY) {
                    scrollOffset = listY - selectedTop;
                }
                if (scrollOffset > listY + contentHeight) {
                    scrollOffset = 320 - menuBottomMargin - contentHeight;
                }
            } else if (pendingDirection == 1) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                if (contentHeight > listHeight && selectedIndex <= firstVisible) {
                    firstVisible = selectedIndex - 1;
                    if (firstVisible < 0) {
                        firstVisible = 0;
                    }
                } else if (selectedIndex != firstVisible + 1 || scrollOffset + heightUpTo(firstVisible - 1, false) <= listY || lastVisible - firstVisible + 1 == itemHeights.length) {
                    return;
                }
                scrollOffset = listY - heightUpTo(firstVisible - 1, true);
                int selectedBottom = heightUpTo(selectedIndex, false);
                if (scrollOffset + selectedBottom > listY + listHeight) {
                    scrollOffset = listY + listHeight - selectedBottom;
                }
                if (scrollOffset + contentHeight < listY + listHeight) {
                    scrollOffset = listY;
                }
            }
        } else if (listType == 1) {
            if (pendingDirection == 0) {
                scrollOffset -= 2;
                if (scrollOffset + contentHeight < listY + listHeight) {
                    scrollOffset = listY + listHeight - contentHeight;
                }
            } else if (pendingDirection == 1) {
                scrollOffset += 2;
                if (scrollOffset > listY) {
                    scrollOffset = listY;
                }
            }
        }
        layoutList();
    }

    public final void paintList(Graphics g) {
        int yPos = scrollOffset;
        for (int i = 0; i < firstVisible; i++) {
            yPos += itemHeights[i] + itemGap;
        }
        if (lastVisible - firstVisible + 1 < itemHeights.length && lastVisible != firstVisible) {
            drawListFrame(g, listX, yPos - itemHeights[1], listWidth, 302 - (yPos - itemHeights[1] - 8) - 8);
            yPos -= 5;
        } else {
            drawListFrame(g, listX, yPos, listWidth, contentHeight);
        }
        for (int i = firstVisible; i <= lastVisible; i++) {
            g.setClip(listX, listY, listWidth, listHeight);
            boolean selected = highlightEnabled ? i == selectedIndex : false;
            drawListItem(g, i, yPos, selected);
            yPos += itemHeights[i] + itemGap;
        }
        g.setClip(0, 0, 240, 320);
        if (firstVisible > 0) {
            drawArrow(g, listX + (27 + (listWidth - (listX + 27) >> 1)) - (arrowSize >> 1), upArrowY, arrowSize, true, 0xffef207b);
            if (itemTextIds != null && firstVisible > 0) {
                font.drawString(g, texts[itemTextIds[firstVisible - 1]], listX + 27 + (listWidth >> 1), listY - listPadding - (captionHeight >> 1), 0x03);
            }
        }
        if (lastVisible < itemHeights.length - 1) {
            drawArrow(g, listX + (27 + (listWidth - (listX + 27) >> 1)) - (arrowSize >> 1), 302 - arrowSize * 2, arrowSize, false, 0xffef207b);
            if (itemTextIds != null && lastVisible < itemTextIds.length - 1) {
                font.drawString(g, texts[itemTextIds[lastVisible + 1]], listX + 27 + (listWidth >> 1), listY + listHeight + listPadding + (captionHeight >> 1), 0x03);
            }
        }
        g.setColor(0xff000000);
    }

    public final void drawListFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y - 8, width, height + 8);
        height += 5;
        g.setColor(0xffef207b);
        upArrowY = y - 8 + arrowSize;
        g.fillRect(x + iconSheet.frameWidth(0), y - 8, width >> 1, height + 3);
        g.fillRoundRect(x + iconSheet.frameWidth(0), y - 8, width - iconSheet.frameWidth(0), height + 3, 10, 10);
        g.setColor(0xffffffff);
        g.fillRect(x + iconSheet.frameWidth(0) + 1, y - 5, (width >> 1) - 2, height - 3);
        g.fillRoundRect(x + iconSheet.frameWidth(0) + 1, y - 5, width - iconSheet.frameWidth(0) - 2, height - 3, 10, 10);
        g.setColor(0xffef207b);
        g.drawLine(x + 27, y - 5, x + 27, y + height);

        // Ruled lines between the rows.
        int yy = itemHeights[0] + (itemGap >> 1);
        int index = 0;
        while (yy < height - 6) {
            g.setColor(0xffffc5de);
            g.drawLine(x + 23, y + yy - (itemGap >> 1), x + width - 2, y + yy - (itemGap >> 1));
            yy += itemHeights[index] + itemGap;
            index++;
        }
        height -= 5;
        drawVerticalTiles(g, x, y, height, 8);
    }

    public static final void drawVerticalTiles(Graphics g, int x, int y, int height, int padding) {
        g.setClip(x, y - padding, 240, height + padding);
        int i = -padding;
        while (i < height + padding) {
            iconSheet.drawFrame(g, 0, x, y + i, (byte) 0);
            i += iconSheet.frameHeight(0);
        }
    }

    public final void drawListItem(Graphics g, int itemIndex, int yPos, boolean highlighted) {
        switch (listStyle) {
            case 0:
                drawListItemText(g, itemIndex, yPos, highlighted);
                break;
            default:
                break;
        }
    }

    public final void drawListItemText(Graphics g, int itemIndex, int yPos, boolean highlighted) {
        g.setClip(listX, listY - 5, listWidth, listHeight + 5);
        g.clipRect(0, 0, 240, 320);
        yPos -= 5;
        if (screenId == 3) {
            if (highlighted) {
                int labelY = yPos - (itemGap >> 1);
                int dotY = labelY + (itemHeights[itemIndex] + itemGap >> 1);
                int dotX = listX + 27 + (listWidth - (listX + 27) >> 1) - (font.stringWidth(Mid.languageNames[itemIds[itemIndex]].toCharArray()) >> 1) - iconSheet.frameWidth(5) - 9;
                iconSheet.drawFrameAnchored(g, 5, dotX, dotY, (byte) 0, 6);
            }
            font.drawString(g, Mid.languageNames[itemIds[itemIndex]], listX + 27 + (listWidth - (listX + 27) >> 1), yPos, 17);
        } else {
            if (highlighted) {
                int labelY = yPos - (itemGap >> 1);
                int dotY = labelY + (itemHeights[itemIndex] + itemGap >> 1);
                int dotX = listX + 27 + (listWidth - (listX + 27) >> 1) - (font.stringWidth(texts[itemIds[itemIndex]].toCharArray()) >> 1) - iconSheet.frameWidth(5) - 9;
                iconSheet.drawFrameAnchored(g, 5, dotX, dotY, (byte) 0, 6);
            }
            font.drawString(g, texts[itemIds[itemIndex]], listX + 27 + (listWidth - (listX + 27) >> 1), yPos, 17);
        }
    }

    public static final void drawArrow(Graphics g, int xPos, int yPos, int length, boolean isUp, int color) {
        g.setColor(color);
        int pad = 0;
        if (!isUp) {
            pad = length - 1;
        }
        for (int i = 0; i < length; i++) {
            g.drawLine(xPos - (pad - i), yPos + i, xPos + (pad - i), yPos + i);
        }
    }

    public final void tick() {
        nowTicks += 80L;
        if (!inputLocked) {
            processKeys();
        }
        switch (state) {
            case 0:
                updateIntro();
                break;
            case 1:
                if (screenId == -1) {
                    if (nowTicks - screenStartTime >= 15000L) {
                        setScreen((byte) 0, (byte) 5);
                    }
                    long v = (nowTicks - screenStartTime) / 400L & 1L;
                    if (v != lastBlink) {
                        lastBlink = v;
                        blinkOn = !blinkOn;
                    }
                    return;
                }
                updateAnim();
                if (dialog == null || dialog.kind != 3) {
                    playMusicIfIdle(menuMusicId, 28000);
                }
                break;
            case 2:
                switch (subState) {
                    case 0:
                        game.tick();
                        break;
                    default:
                        break;
                }
                if (game != null) {
                    boolean playing = false;
                    for (int i = 0; i < musicStageIds.length; i++) {
                        if (MapScreen.currentMap == musicStageIds[i]) {
                            playMusicIfIdle(gameMusicId, 9000);
                            playing = true;
                        } else if (MapScreen.currentMap < musicStageIds[i]) {
                            break;
                        }
                    }
                    if (!playing && SoundPlayer.getInstance().getPlayingSlot() != -1) {
                        SoundPlayer.getInstance().stopAll();
                        musicStartTime = 0L;
                    }
                }
                break;
            case 3:
                if (MapScreen.updateFade()) {
                    subState = MapScreen.nextSubState;
                    state = MapScreen.nextState;
                    MapScreen.initFadeGrid(false);
                    if (state == 2 && subState == 7) {
                        Mid.canvas.loadMenuBackground();
                        Mid.canvas.releaseBigHeads(false);
                        ScrollTextPanel.showChoice(0, 1, texts[55 + MapScreen.chapter].toCharArray(), null, font, Mid.canvas, 1);
                        Mid.canvas.releaseMenu(false);
                        Mid.canvas.releaseSplash();
                        Mid.canvas.loadBigHeads(false);
                        game.enterStage(MapScreen.chapter, -1, -1, true);
                        subState = 0;
                    }
                }
                break;
            case 4:
                SoundPlayer.getInstance().stopAll();
                break;
        }
    }

    public final void advancePhase(int step) {
        frameStartTime = nowTicks;
        animPhase += step;
    }

    public final void updateIntro() {
        switch (animPhase) {
            case 0:
                loadLogo();
                initFrameBuffer();
                initPulseBuffers();
                outerDiameter[0] = 4;
                outerDiameter[1] = 4;
                advancePhase(1);
                break;
            case 1:
                if (introDrawn && nowTicks - frameStartTime < 1000L) {
                    int alpha = (int) (255L * (nowTicks - frameStartTime) / 1000L);
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    fillFrameBuffer(255 - alpha << 24 | backColor & 0xFFFFFF);
                } else if (introDrawn && nowTicks - frameStartTime > 1000L) {
                    advancePhase(1);
                }
                break;
            case 2:
                if (introDrawn && nowTicks - frameStartTime > 100L) {
                    advancePhase(1);
                }
                break;
            case 3:
                if (introDrawn && nowTicks - frameStartTime < 550L) {
                    if (introDrawn && nowTicks - frameStartTime < 400L) {
                        outerDiameter[0] = 4 + (int) (230L * (nowTicks - frameStartTime) / 400L);
                        if (nowTicks - frameStartTime > 150L) {
                            innerDiameter[0] = 4 + (int) (240L * (nowTicks - frameStartTime - 150L) / 250L);
                        } else {
                            fillPulseFrame(0, nowTicks);
                        }
                    }
                    if (introDrawn && nowTicks - frameStartTime > 150L) {
                        outerDiameter[1] = 4 + (int) (230L * (nowTicks - frameStartTime - 150L) / 400L);
                        if (nowTicks - 150L - frameStartTime > 150L) {
                            innerDiameter[1] = 4 + (int) (240L * (nowTicks - frameStartTime - 150L - 150L) / 250L);
                        } else {
                            fillPulseFrame(1, nowTicks - 150L);
                        }
                    }
                } else if (introDrawn && nowTicks - frameStartTime > 400L) {
                    advancePhase(1);
                }
                break;
            case 4:
                if (introDrawn && nowTicks - frameStartTime > 1000L) {
                    advancePhase(1);
                }
                break;
            case 5:
                if (introDrawn && nowTicks - frameStartTime < 100L) {
                    int alpha = (int) (255L * (nowTicks - frameStartTime) / 100L);
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    fillFrameBuffer(alpha << 24 | backColor & 0xFFFFFF);
                } else if (introDrawn && nowTicks - frameStartTime > 100L) {
                    advancePhase(1);
                }
                break;
            case 6:
                if (introDrawn && nowTicks - frameStartTime > 1000L) {
                    advancePhase(1);
                }
                break;
            case 7:
                releaseLogo();
                loadMenuIcons();
                loadSplash();
                loadMenuBackground();
                if (Mid.language != -1) {
                    setLanguage(Mid.language);
                    setScreen((byte) 4, (byte) 1);
                } else {
                    Mid.language = 0;
                    setLanguage(Mid.language);
                    setScreen((byte) 3, (byte) 1);
                }
                state = 1;
                break;
        }
    }

    // Fills a 70x70 pulse frame with a radial alpha gradient in the highlight color.
    private void fillPulseFrame(int pulse, long now) {
        int brightness = (int) (150L * (now - frameStartTime) / 150L);
        int scale = (int) (35L * (now - frameStartTime) / 150L);
        if (brightness > 255) {
            brightness = 255;
        }
        int blended = blendColor(highlightColor, brightness);
        int alpha = 200 - brightness;
        for (int row = 0; row < 70; row++) {
            for (int col = 0; col < 70; col++) {
                int distSq;
                if ((distSq = (col - 35) * (col - 35) + (row - 35) * (row - 35)) < scale * scale) {
                    int grad = 255 - 255 * distSq / (scale * scale);
                    int value;
                    if ((value = (grad + alpha) / 2) > 255) {
                        value = 255;
                    }
                    pulseFrames[pulse][row * 70 + col] = value << 24 | blended & 0xFFFFFF;
                }
            }
        }
    }

    private void initPulseBuffers() {
        pulseFrames[0] = new int[4900];
        pulseFrames[1] = new int[4900];
    }

    private void initFrameBuffer() {
        frameBuffer = new int[logoHeight * logoWidth];
        fillFrameBuffer(backColor);
    }

    private void fillFrameBuffer(int color) {
        for (int i = 0; i < logoWidth; i++) {
            frameBuffer[i] = color;
        }
        for (int row = 1; row < logoHeight; row++) {
            System.arraycopy(frameBuffer, 0, frameBuffer, row * logoWidth, logoWidth);
        }
    }

    public final void updateAnim() {
        updateListScroll();
    }

    public final void setState(byte newState) {
        switch (newState) {
            case 1:
                if (state == 2) {
                    releaseBigHeads(false);
                    loadMenuIcons();
                    loadMenuBackground();
                }
                if (state != newState && state != 4) {
                    SoundPlayer.getInstance().stopAll();
                    musicStartTime = 0L;
                }
                break;
            case 2:
                releaseMenu(false);
                releaseSplash();
                loadBigHeads(true);
                break;
            case 4:
                if (state == 2) {
                    releaseBigHeads(false);
                    loadMenuBackground();
                    if (game != null) {
                        game.moveDown = false;
                        game.moveUp = false;
                        game.moveLeft = false;
                        game.moveRight = false;
                    }
                    setScreen((byte) 7, (byte) 5);
                }
                break;
        }
        state = newState;
    }

    public final void setScreen(byte screen, byte softKeys) {
        screenStartTime = nowTicks;
        if (screen == -1) {
            screenId = screen;
            softKeyMask = softKeys;
            lastBlink = (nowTicks - screenStartTime) / 400L & 1L;
            return;
        }
        if (screen == 0) {
            stackTop = -1;
        }
        if (screenId != screen && (softKeys & 4) == 4) {
            pushState();
        }
        screenId = screen;
        softKeyMask = softKeys;
        loadScreenItems();
        setupList(0, viewRect, itemIds.length, font.lineHeight, 9, true, 0, null);
    }

    public final void popState() {
        int offset = stackTop * 10;
        screenId = stackBuffer[offset];
        softKeyMask = stackBuffer[offset + 1];
        selectedIndex = readInt(stackBuffer, offset + 2);
        scrollOffset = readInt(stackBuffer, offset + 6);
        stackTop--;
        loadScreenItems();
        setupListUniform(0, viewRect, itemIds.length, font.lineHeight, 9, true, 0, selectedIndex, scrollOffset, null);
    }

    public final void loadScreenItems() {
        switch (screenId) {
            case 3:
                itemIds = Mid.languageItems;
                break;
            default:
                itemIds = menus[screenId];
        }
        switch (screenId) {
            case 0:
                viewRect[0] = 0;
                viewRect[1] = listAreaTop;
                viewRect[2] = 240;
                viewRect[3] = listAreaHeight;
                break;
            default:
                viewRect[0] = 0;
                viewRect[1] = listAreaTop;
                viewRect[2] = 240;
                viewRect[3] = listAreaHeight;
                break;
        }
    }

    private void setInnerViewRect() {
        switch (screenId) {
            case 8:
            case 9:
            case 10:
                viewRect[0] = 0;
                viewRect[1] = listAreaTop;
                viewRect[2] = 240;
                viewRect[3] = listAreaHeight;
                break;
        }
    }

    // Each stack entry takes 10 bytes: screen, soft keys, selected index, scroll offset.
    public final void pushState() {
        if (stackTop >= 9) {
            return;
        }
        stackTop++;
        int offset = stackTop * 10;
        stackBuffer[offset] = screenId;
        stackBuffer[offset + 1] = softKeyMask;
        writeInt(stackBuffer, offset + 2, selectedIndex);
        writeInt(stackBuffer, offset + 6, scrollOffset);
    }

    public final void writeInt(byte[] dst, int idx, int value) {
        dst[idx] = (byte) ((value & 0xFF000000) >> 24);
        dst[idx + 1] = (byte) ((value & 0xFF0000) >> 16);
        dst[idx + 2] = (byte) ((value & 0xFF00) >> 8);
        dst[idx + 3] = (byte) (value & 0xFF);
    }

    public final int readInt(byte[] src, int idx) {
        return (src[idx] & 0xFF) << 24 | (src[idx + 1] & 0xFF) << 16 | (src[idx + 2] & 0xFF) << 8 | src[idx + 3] & 0xFF;
    }

    public final void startNewGame() {
        MapScreen.ready = false;
        SoundPlayer.getInstance().stopAll();
        musicStartTime = 0L;
        MapScreen.score = 0;
        if (game != null) {
            // The old game's player sprite leaves the shared-cache list with it.
            PackedSprite.instances.removeElement(game.girlSprite);
        }
        game = new MapScreen(Mid.app, this);
        game.loadPuzzleData();
        game.initMarks();
        if (saveState != -1) {
            MapScreen.currentMap = savedMap;
            MapScreen.score = savedScore;
            MapScreen.chapter = savedChapter;
            MapScreen.playerX = savedPlayerX;
            MapScreen.playerY = savedPlayerY;
            MapScreen.cellX = savedCellX;
            MapScreen.cellY = savedCellY;
            MapScreen.scrollX = savedScrollX;
            MapScreen.scrollY = savedScrollY;
        } else {
            MapScreen.currentMap = 0;
            MapScreen.score = 0;
            MapScreen.chapter = 0;
            MapScreen.playerX = 6;
            MapScreen.playerY = 21;
            MapScreen.cellX = 6;
            MapScreen.cellY = 21;
            MapScreen.scrollX = 0;
            MapScreen.scrollY = 0;
            MapScreen.facing = 3;
            MapScreen.ending = -1;
        }
        Mid.canvas.setState((byte) 3);
        MapScreen.initFadeGrid(true);
        MapScreen.nextState = 2;
        MapScreen.nextSubState = 0;
        ScrollTextPanel.showChoice(0, 1, texts[55 + MapScreen.chapter].toCharArray(), null, font, Mid.canvas, 1);
        Mid.canvas.releaseMenu(false);
        Mid.canvas.releaseSplash();
        Mid.canvas.loadBigHeads(false);
        game.loadSprites();
        game.enterStage(MapScreen.currentMap, MapScreen.cellX, MapScreen.cellY, true);
        setState((byte) 2);
    }

    public final void keyPressed(int keyCode) {
        keys.onPress(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keys.onRelease(keyCode);
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void processKeys() {
        if (keys == null) {
            return;
        }
        while (keys.pending) {
            char key = keys.nextKey();
            switch (keys.eventType) {
                case 0:
                    checkCheatCodes(key);
                    handleKeyPress(key);
                    keys.eventType = -100;
                    break;
                case 1:
                    handleKeyRelease(key);
                    keys.eventType = -100;
                    break;
            }
        }
    }

    public final void handleKeyRelease(char b) {
        switch (state) {
            case 1:
            case 4:
                menuKeyReleased(b);
                break;
            case 2:
                forwardToGame(b);
                break;
            case 5:
                scoresKeyReleased(b);
        }
    }

    public final void menuKeyReleased(char b) {
        pendingDirection = -1;
    }

    public final void scoresKeyReleased(char b) {
        pendingDirection = -1;
    }

    public final void forwardToGame(char b) {
        if (game != null) {
            game.onKeyReleased(b);
        }
    }

    public final void handleKeyPress(char b) {
        switch (state) {
            case 0:
                break;
            case 1:
            case 4:
                pendingDirection = -1;
                handleMenuKey(b);
                break;
            case 2:
                handleGameChar(b);
                break;
            case 5:
                handleScoresKey(b);
        }
    }

    public final void handleScoresKey(char b) {
        switch (b) {
            case '\u0001':
                popState();
                setState((byte) 1);
                break;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                scrollList(1);
                return;
            case '\u0006':
            case '8':
                scrollList(0);
                return;
            default:
                break;
        }
    }

    public final void handleMenuKey(char b) {
        switch (b) {
            case '\0':
            case '\u0002':
            case '5':
                if (screenId == -1) {
                    setScreen((byte) 0, (byte) 5);
                    return;
                }
                handleCommand(itemIds[selectedIndex]);
                break;
            case '\u0001':
                switch (state) {
                    case 1:
                        if (screenId == 0) {
                            showQuitConfirm();
                        } else if (stackTop >= 0) {
                            popState();
                        }
                        break;
                    case 4:
                        if (screenId == 7) {
                            keys.reset();
                            resumeGame();
                            keys.accepting = true;
                        } else if (stackTop >= 0) {
                            popState();
                        }
                        break;
                }
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                scrollList(1);
                return;
            case '\u0006':
            case '8':
                scrollList(0);
                return;
            default:
                break;
        }
    }

    public final void handleCommand(int id) {
        if (screenId == 3) {
            handleItemPick(selectedIndex);
            return;
        }
        switch (id) {
            case 33:
                saveAndQuit();
                break;
            case 16:
                startNewGame();
                break;
            case 8:
                loadSaveAndStart();
                break;
            case 9:
                setScreen((byte) 2, (byte) 5);
                break;
            case 22:
                showRanking();
                break;
            case 23:
                showLatestScores();
                break;
            case 10:
                setScreen((byte) 6, (byte) 5);
                break;
            case 18:
                setScreen((byte) 4, (byte) 5);
                break;
            case 11:
                showLinkDialog();
                break;
            case 12:
                setScreen((byte) 5, (byte) 5);
                break;
            case 27:
                showHelpPage();
                break;
            case 13:
                showAbout();
                break;
            case 15:
                showRestartConfirm();
                break;
            case 14:
                showQuitConfirm();
                break;
            case 24:
                showLocalScores();
                break;
            case 32:
                resumeGame();
                break;
            case 19:
                setScreen((byte) 3, (byte) 5);
                break;
            case 26:
                showControlsPage();
                break;
            case 20:
                musicOn();
                break;
            case 21:
                musicOff();
        }
    }

    public final void showLocalScores() {
        setState((byte) 5);
        setScreenInternal((byte) 10, (byte) 4);
    }

    public final void handleItemPick(int index) {
        setLanguage(index);
        if (stackTop < 0) {
            setScreen((byte) 4, (byte) 1);
        } else {
            popState();
        }
    }

    public final void showLinkDialog() {
        if (Mid.canOpenUrl) {
            try {
                if (ScrollTextPanel.showChoice(1, 1, texts[38].toCharArray(), texts[11].toCharArray(), font, this, 3) == 1) {
                    openPlatformUrl();
                } else {
                    setScreen((byte) 0, (byte) 5);
                }
            } catch (Exception ex) {
                setScreen((byte) 0, (byte) 5);
            }
        } else {
            ScrollTextPanel.showChoice(0, 1, replaceAll(texts[39], "$MGINFOURL", Mid.infoUrl).toCharArray(), texts[11].toCharArray(), font, this, 4);
            setScreen((byte) 0, (byte) 5);
        }
    }

    public final void saveAndQuit() {
        saveData(true);
        NetConnection.setStats(nowTicks, 0, 0, 0);
        NetConnection.storeStats();
        NetConnection.flushStats();
        releaseBigHeads(false);
        loadMenuBackground();
        state = 1;
        setScreen((byte) 0, (byte) 5);
    }

    public final void showQuitConfirm() {
        if (ScrollTextPanel.showChoice(1, 1, texts[40].toCharArray(), texts[14].toCharArray(), font, this, 3) == 1) {
            running = false;
        } else {
            setScreen((byte) 0, (byte) 5);
        }
    }

    public final void showRestartConfirm() {
        if (ScrollTextPanel.showChoice(1, 1, texts[17].toCharArray(), texts[37].toCharArray(), font, this, 3) == 1) {
            restartGame();
        } else {
            setScreen((byte) 0, (byte) 5);
        }
    }

    public final void restartGame() {
        saveState = -1;
        startNewGame();
        NetConnection.setStats(0L, 0, 1, 0);
    }

    public final void loadSaveAndStart() {
        loadSaveData();
        if (saveState == -1) {
            startNewGame();
        } else {
            setScreen((byte) 1, (byte) 5);
        }
    }

    public final void showLatestScores() {
        if (sendRequest((byte) 3)) {
            setState((byte) 5);
            setScreenInternal((byte) 9, (byte) 4);
        }
    }

    public final void showRanking() {
        if (sendRequest((byte) 1)) {
            setState((byte) 5);
            setScreenInternal((byte) 8, (byte) 4);
        }
    }

    public final void showAbout() {
        ScrollTextPanel.showChoice(0, 1, (texts[30] + '\n' + "V." + Mid.version + texts[31]).toCharArray(), texts[13].toCharArray(), font, this, 4);
    }

    public final void showHelpPage() {
        ScrollTextPanel.showChoice(0, 1, texts[29].toCharArray(), texts[27].toCharArray(), font, this, 4);
    }

    public final void showControlsPage() {
        ScrollTextPanel.showChoice(0, 1, texts[28].toCharArray(), texts[26].toCharArray(), font, this, 4);
    }

    public final void musicOff() {
        Mid.musicEnabled = false;
        SoundPlayer.getInstance().stopAll();
        musicStartTime = 0L;
        if (stackTop >= 0) {
            popState();
        } else {
            setScreen((byte) -1, (byte) 1);
        }
    }

    public final void musicOn() {
        Mid.musicEnabled = true;
        if (state != 2) {
            if (menuMusicId == -1) {
                menuMusicId = SoundPlayer.getInstance().load("menu.mid");
            }
            playMusicIfIdle(menuMusicId, 28000);
        } else {
            if (gameMusicId == -1) {
                gameMusicId = SoundPlayer.getInstance().load("chiringuito.mid");
            }
            playMusicIfIdle(gameMusicId, 9000);
        }
        if (stackTop >= 0) {
            popState();
        } else {
            setScreen((byte) -1, (byte) 1);
        }
    }

    private void resumeGame() {
        releaseMenu(false);
        releaseSplash();
        game.renderBuffer();
        loadBigHeads(true);
        setState((byte) 2);
    }

    public final void handleGameChar(char b) {
        if (game != null) {
            if (MapScreen.uiState == 0) {
                game.onKeyPressed(b);
            } else if (MapScreen.uiState == 1 || MapScreen.uiState == 2 || MapScreen.uiState == 3 || MapScreen.uiState == 4 || MapScreen.uiState == 5 || MapScreen.uiState == 6) {
                game.onDialogueKeyPressed(b);
            }
        }
    }

    // Key sequences that toggle the debug bars when debugging is enabled.
    public final void checkCheatCodes(char b) {
        if (!Mid.debugEnabled) {
            return;
        }
        if (b == topCheatCode[topCheatIndex]) {
            topCheatIndex++;
            if (topCheatIndex == topCheatCode.length) {
                debugMode = !debugMode;
                topCheatIndex = 0;
            }
        } else {
            topCheatIndex = 0;
        }
        if (b == bottomCheatCode[bottomCheatIndex]) {
            bottomCheatIndex++;
            if (bottomCheatIndex == bottomCheatCode.length) {
                debugEndings = !debugEndings;
                bottomCheatIndex = 0;
            }
        } else {
            bottomCheatIndex = 0;
        }
    }

    public final void runLoop() {
        keys.reset();
        lastTickTime = System.currentTimeMillis();
        tickAccumulator = 0;
        running = true;
        while (running) {
            tickStarted = false;
            tickAccumulator = (int) (tickAccumulator + elapsedTicks());
            while (tickAccumulator >= 80 && running) {
                tickStarted = true;
                tick();
                tickAccumulator -= 80;
            }
            if (tickStarted) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        keys.reset();
    }

    // Milliseconds since the previous call, capped at 160; a long gap while playing pauses the game.
    static final long elapsedTicks() {
        long now = System.currentTimeMillis();
        long delta = now - lastTickTime;
        lastTickTime = now;
        totalTicks += delta;
        if (delta > 20000L && state == 2) {
            Mid.canvas.setState((byte) 4);
        }
        if (delta < 160L) {
            return delta;
        }
        return 160L;
    }

    public static final String replaceAll(String source, String find, String replace) {
        if (source.length() == 0) {
            return source;
        }
        int findLen = find.length();
        if (findLen == 0) {
            return source;
        }
        StringBuffer result = new StringBuffer();
        int pos = source.indexOf(find);
        while (pos != -1) {
            if (pos != 0) {
                result.append(source.substring(0, pos - findLen + find.length())).append(replace).toString();
            } else {
                result.append(replace);
            }
            source = source.substring(pos + findLen);
            pos = source.indexOf(find);
        }
        result.append(source);
        return result.toString();
    }

    // Empty parts come back as null.
    public static final String[] splitString(String str, char delim) {
        Vector parts = new Vector();
        int start = 0;
        int pos = str.indexOf(delim);
        while (pos >= 0) {
            String token;
            if ((token = str.substring(start, pos)).equals("")) {
                token = null;
            }
            parts.addElement(token);
            start = pos + 1;
            pos = str.indexOf(delim, start);
        }
        String last;
        if ((last = str.substring(start, str.length())).equals("")) {
            last = null;
        }
        parts.addElement(last);
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    // Keeps the best scores in order; the last element is always the latest score.
    public static final void updateHighScores() {
        if (Mid.localScores == null) {
            Mid.localScores = new Vector();
        }
        int newScore = MapScreen.score;
        boolean inserted = false;
        int limit = Math.min(3, Mid.localScores.size() - 1);
        if (limit == -1) {
            Mid.localScores.addElement(new Integer(newScore));
            Mid.localScores.addElement(new Integer(newScore));
        } else {
            for (int i = 0; i < limit && !inserted; i++) {
                if ((Integer) Mid.localScores.elementAt(i) < newScore) {
                    Mid.localScores.insertElementAt(new Integer(newScore), i);
                    inserted = true;
                }
            }
            if (!inserted) {
                Mid.localScores.insertElementAt(new Integer(newScore), Mid.localScores.size() - 1);
            }
            // Only the three best stay before the latest score.
            if (Mid.localScores.size() > 4) {
                Mid.localScores.removeElementAt(3);
            }
        }
        Mid.localScores.removeElementAt(Mid.localScores.size() - 1);
        Mid.localScores.insertElementAt(new Integer(newScore), Mid.localScores.size());
        if (Mid.localScores.size() >= 4) {
            listBlockHeight = 44 + (Mid.localScores.size() - 2) * 10;
        } else {
            listBlockHeight = Mid.localScores.size() * 11 + (Mid.localScores.size() - 2) * 10;
        }
    }

    private void drawGridBorder(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int rowY = gridGapY;
        int colX = gridLeft + gridLeft / 2 + iconSheet.frameWidth(14);
        for (int c = 0; c < gridCols - 2; c++) {
            iconSheet.drawFrame(g, 14, colX, rowY, (byte) 0);
            iconSheet.drawFrame(g, 14, colX, gridGapY + (gridGapY + iconSheet.frameHeight(14)) * (gridRows - 1), (byte) 0);
            colX += gridGapX + iconSheet.frameWidth(14);
        }
        for (int r = 0; r < gridRows; r++) {
            iconSheet.drawFrame(g, 14, gridLeft, rowY, (byte) 0);
            iconSheet.drawFrame(g, 14, 240 - gridLeft - iconSheet.frameWidth(14), rowY, (byte) 0);
            rowY += gridGapY + iconSheet.frameHeight(14);
        }
        gridBottom = rowY - (gridGapY + iconSheet.frameHeight(14));
    }

    private void drawHighScores(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffccff);
        g.fillRect(0, 0, 240, 320);
        drawGridBorder(g);
        int totalH = 0;
        totalH = gridBottom - (gridGapY + iconSheet.frameHeight(14));
        int startY = (totalH - listBlockHeight - 55 - 40 >> 1) + gridGapY + iconSheet.frameHeight(14);
        switch (screenId) {
            case 8:
            case 9: {
                startY = 302 - gridGapY - iconSheet.frameHeight(14) - (gridGapY + iconSheet.frameHeight(14)) - listBlockHeight >> 1;
                font.drawStringInBox(g, texts[10], 0, gridGapY + iconSheet.frameHeight(14), 240, startY, 0x03);
                drawScoreRows(g);
                break;
            }
            case 10: {
                font.drawStringInBox(g, texts[24], 0, startY, 240, 11, 17);
                startY += 21;
                int i = 0;
                g.setClip(0, 0, 240, 320);
                if (Mid.localScores.size() == 0) {
                    font.drawStringInBox(g, texts[25], iconSheet.frameWidth(14) + gridLeft, 0, 240 - iconSheet.frameWidth(14) - 2 * gridLeft - 2 * gridLeft, 320, 0x03);
                } else {
                    int xStart = gridLeft + iconSheet.frameWidth(14) + 30;
                    int xEnd = 240 - gridLeft - iconSheet.frameWidth(14) - 30;
                    boolean highlighted = false;
                    int count;
                    if (Mid.localScores.size() > 3) {
                        count = 4;
                    } else {
                        count = Mid.localScores.size();
                    }
                    for (i = 0; i < count; i++) {
                        if (i == count - 1) {
                            startY += 21;
                            font.drawStringInBox(g, "......................................", 0, startY, 240, 11, 17);
                            startY += 21;
                            font.drawStringInBox(g, texts[84], 0, startY - 5, 240, 11, 17);
                            startY += 21;
                            g.setColor(0xffff99ff);
                            g.fillRect(xStart - 2, startY - 5, xEnd - xStart + 4, 11 + 10);
                            highlighted = true;
                        }
                        String rankStr = null;
                        if (highlighted) {
                            if (Mid.localScores.indexOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)) + 1 <= 3) {
                                rankStr = String.valueOf(Mid.localScores.indexOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)) + 1) + ".";
                                font.drawStringInBox(g, rankStr, xStart, startY, font.stringWidth(rankStr.toCharArray()), 11, 0x06);
                            }
                            font.drawStringInBox(g, String.valueOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)), xEnd - font.stringWidth(String.valueOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)).toCharArray()), startY, font.stringWidth(String.valueOf(Mid.localScores.elementAt(Mid.localScores.size() - 1)).toCharArray()), 11, 0x0A);
                        } else {
                            rankStr = String.valueOf(i + 1) + ".";
                            font.drawStringInBox(g, rankStr, xStart, startY, font.stringWidth(rankStr.toCharArray()), 11, 0x06);
                            font.drawStringInBox(g, String.valueOf(Mid.localScores.elementAt(i)), xEnd - font.stringWidth(String.valueOf(Mid.localScores.elementAt(i)).toCharArray()), startY, font.stringWidth(String.valueOf(Mid.localScores.elementAt(i)).toCharArray()), 11, 0x0A);
                        }
                        startY += 10;
                        startY += 11;
                    }
                }
                break;
            }
        }
        paintMenuButtons(g, softKeyMask);
    }

    public final void setScreenInternal(byte screen, byte softKeys) {
        if (screen == 6) {
            stackTop = -1;
        }
        if (screenId != screen && (softKeys & 4) == 4) {
            pushState();
        }
        screenId = screen;
        softKeyMask = softKeys;
        setInnerViewRect();
        setupList(0, viewRect, itemIds.length, font.lineHeight, 9, true, 0, null);
    }

    private void drawScoreRows(Graphics g) {
        int startY = 302 - listBlockHeight >> 1;
        int xInitials = gridLeft + iconSheet.frameWidth(14) + 3;
        int xRank = xInitials + font.stringWidth("WWW".toCharArray()) + 2;
        int xName = xRank + font.stringWidth("999.".toCharArray()) + 2;
        int xEnd = 240 - gridLeft - iconSheet.frameWidth(14) - 3;
        for (int i = 0; i < scoreEntries.length; i++) {
            if (scoreEntries[i].rank == highlightRank || (highlightRank > scoreEntries.length && scoreEntries[i].rank == highlightRank)) {
                if (scoreEntries[i].rank > scoreEntries.length) {
                    font.drawStringInBox(g, "......................................", 0, startY - 5, 240, 11, 0x03);
                    startY += 21;
                }
                g.setColor(0xffff99ff);
                g.fillRect(xInitials - 2, startY - 5, xEnd - xInitials + 4, 11 + 10);
            }
            font.drawStringInBox(g, String.valueOf(scoreEntries[i].initials), xInitials, startY, font.stringWidth(String.valueOf(scoreEntries[i].initials).toCharArray()), 11, 0x06);
            font.drawStringInBox(g, String.valueOf(scoreEntries[i].rank) + ".", xRank, startY, font.stringWidth((String.valueOf(scoreEntries[i].rank) + ".").toCharArray()), 11, 0x06);
            font.drawStringInBox(g, scoreEntries[i].name, xName, startY, font.stringWidth(scoreEntries[i].name.toCharArray()), 11, 0x06);
            font.drawStringInBox(g, String.valueOf(scoreEntries[i].score), xEnd - font.stringWidth(String.valueOf(scoreEntries[i].score).toCharArray()), startY, font.stringWidth(String.valueOf(scoreEntries[i].score).toCharArray()), 11, 0x0A);
            startY += 10;
            startY += 11;
        }
    }

    public final void writeScoreRequest(byte action, DataOutputStream dos) throws IOException {
        dos.writeByte(action);
        NetConnection.prepareStats();
        NetConnection.writeStats(dos);
        dos.writeByte(5);
        dos.write(Mid.encodeString(Mid.appName));
        dos.write(Mid.encodeString(Mid.version));
        dos.writeInt(MapScreen.score);
        dos.writeByte(MapScreen.ending);
    }

    // Reads the ranking reply: entry count, then the player's rank and the entries.
    public final boolean readRanking(ByteArrayInputStream bais, NetConnection conn) throws IOException {
        DataInputStream dis = new DataInputStream(bais);
        byte entryCount = dis.readByte();
        if (entryCount == 0) {
            scoreEntries = new ScoreEntry[0];
        }
        if (entryCount != 0) {
            highlightRank = dis.readInt();
            scoreEntries = new ScoreEntry[entryCount];
            for (int i = 0; i < scoreEntries.length; i++) {
                scoreEntries[i] = new ScoreEntry();
                scoreEntries[i].rank = dis.readInt();
                scoreEntries[i].name = Mid.readString(bais);
                byte[] tmp = new byte[3];
                dis.read(tmp);
                scoreEntries[i].initials = new String(tmp);
                scoreEntries[i].score = dis.readLong();
            }
        }
        listBlockHeight = scoreEntries.length * 11 + (scoreEntries.length - 1) * 10;
        if (highlightRank > scoreEntries.length) {
            listBlockHeight += 10;
        }
        return true;
    }

    public final String promptText(String text, int minLength, int maxLength) {
        return ScrollTextPanel.inputText(text.toCharArray(), texts[10].toCharArray(), font, this, minLength, maxLength);
    }

    public final void runNetwork(String msg, Thread worker) throws Exception {
        ScrollTextPanel.showUntilDone(msg.toCharArray(), texts[10].toCharArray(), font, worker, this);
    }

    public final void showMessage(String msg) {
        ScrollTextPanel.showChoice(0, 1, msg.toCharArray(), texts[10].toCharArray(), font, this, 1);
    }

    public final int askConfirm(String msg) {
        return ScrollTextPanel.showChoice(1, 1, msg.toCharArray(), texts[10].toCharArray(), font, this, 3);
    }

    private void closeConnections(NetConnection conn) {
        if (conn != null && conn.input != null) {
            try {
                conn.input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (conn != null && conn.connection != null) {
            try {
                conn.connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.gc();
    }

    public final boolean checkServer() {
        if (!Mid.savedUserId.equals("")) {
            return true;
        }
        if (askConfirm(highScoreLines[2]) == 2) {
            return false;
        }
        NetConnection conn = null;
        cancelled: {
            try {
                boolean done = false;
                do {
                    if (done) {
                        break cancelled;
                    }
                    conn = new NetConnection(3, new ByteArrayOutputStream());
                    Thread worker = new Thread(conn);
                    worker.start();
                    runNetwork(highScoreLines[8], worker);
                    if (conn.status == 0) {
                        closeConnections(conn);
                        return requestRegistration();
                    }
                    done = handleNetResult(conn);
                    closeConnections(conn);
                } while (Mid.savedUserId.equals(""));
                Mid.saveState();
                return true;
            } catch (Exception e) {
                showMessage("-1: " + highScoreLines[7]);
                closeConnections(conn);
                return false;
            }
        }
        closeConnections(conn);
        return false;
    }

    public final boolean requestRegistration() {
        Mid.pendingNickname = promptText(highScoreLines[5], 3, 14);
        if (!Mid.pendingNickname.equals("")) {
            return registerNickname();
        }
        return false;
    }

    public final boolean registerNickname() {
        NetConnection conn = null;
        try {
            boolean done = false;
            while (!done) {
                conn = new NetConnection(2, new ByteArrayOutputStream());
                Thread worker = new Thread(conn);
                conn.output.write(Mid.pendingNickname.getBytes());
                worker.start();
                runNetwork(highScoreLines[6], worker);
                if (conn.status == 0) {
                    Mid.savedUserId = Mid.pendingNickname;
                    Mid.saveState();
                    closeConnections(conn);
                    return true;
                }
                done = handleNetResult(conn);
                closeConnections(conn);
            }
        } catch (Exception e) {
            showMessage("-2: " + highScoreLines[7]);
            closeConnections(conn);
            return false;
        }
        closeConnections(conn);
        return false;
    }

    final void openPlatformUrl() throws Exception {
        Mid.app.platformRequest(Mid.urlAlt);
        running = false;
    }

    public final boolean sendRequest(byte action) {
        if (!checkServer()) {
            return false;
        }
        NetConnection conn = null;
        try {
            boolean done = false;
            while (!done) {
                conn = new NetConnection(0, new ByteArrayOutputStream());
                Thread worker = new Thread(conn);
                DataOutputStream dos = new DataOutputStream(conn.output);
                writeScoreRequest(action, dos);
                worker.start();
                runNetwork(highScoreLines[6], worker);
                dos.close();
                if (conn.status == 0) {
                    boolean result = readRanking(conn.input, conn);
                    closeConnections(conn);
                    return result;
                }
                done = handleNetResult(conn);
                closeConnections(conn);
            }
        } catch (Exception e) {
            showMessage("-3: " + highScoreLines[7]);
            closeConnections(conn);
            return false;
        }
        closeConnections(conn);
        return false;
    }

    // Returns true when the caller should stop retrying.
    public final boolean handleNetResult(NetConnection conn) throws Exception {
        switch (conn.status) {
            default:
                if (askConfirm(highScoreLines[7] + ". " + highScoreLines[14]) == 2) {
                    return true;
                }
                break;
            case 6: {
                if (askConfirm(String.valueOf((byte) conn.input.read()) + ": " + highScoreLines[7] + ". " + highScoreLines[14]) == 2) {
                    return true;
                }
                break;
            }
            case 2:
                showMessage(highScoreLines[10]);
                if (!requestRegistration()) {
                    return true;
                }
                break;
            case 4:
                Mid.savedUserId = Mid.readString(conn.input).toUpperCase();
                Mid.saveState();
                showMessage(highScoreLines[13] + " " + Mid.savedUserId);
                return true;
            case 1:
                showMessage(highScoreLines[9]);
                return true;
            case 5:
                showMessage(highScoreLines[12]);
                Mid.pendingNickname = "";
                return true;
            case 3:
                Mid.pendingNickname = Mid.readString(conn.input).toUpperCase();
                if (askConfirm(highScoreLines[11] + " " + Mid.pendingNickname) == 2) {
                    if (!requestRegistration()) {
                        return true;
                    }
                    return false;
                }
                break;
        }
        return false;
    }

    public static final void playMusicIfIdle(int musicId, int replayAfter) {
        try {
            if (Mid.musicEnabled && (System.currentTimeMillis() - musicStartTime > replayAfter || SoundPlayer.getInstance().getPlayingSlot() != musicId)) {
                SoundPlayer.getInstance().stopAll();
                SoundPlayer.getInstance().play((byte) musicId);
                musicStartTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
        }
    }

    static final class ScoreEntry {

        int rank;
        String initials;
        String name;
        long score;

    }

}
