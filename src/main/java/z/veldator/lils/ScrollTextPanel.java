package z.veldator.lils;

import javax.microedition.lcdui.Graphics;

import veldator.j2me.util.SoundPlayer;
import z.veldator.j2me.graphics.PixelFont;

public final class ScrollTextPanel {
    private static final int TICK_MILLIS = 80;

    private static final int KIND_MESSAGE = 0;
    private static final int KIND_CHOICE = 1;
    private static final int KIND_WAIT = 2;
    private static final int KIND_INPUT = 3;
    private static final int MIN_INPUT_LEN = 3;

    public int result = 0;

    public MainCanvas owner;
    public int kind = KIND_MESSAGE;
    public int style = 0;
    public PixelFont font;
    public char[] text = new char[0];
    public short[][] wrappedLines;
    public char[] title = new char[0];
    private boolean running;
    public int marginX = 0;
    public int top = 0;
    public int width = 0;
    public int height = 0;
    public int arrowX = 0;
    public int upArrowY = 0;
    public int downArrowY = 0;
    public int arrowSize = 0;
    public int textX = 0;
    public int textY = 0;
    public int textWidth = 0;
    public int textHeight = 0;
    public int inputY = 0;
    // 1 = scrolling up, 2 = scrolling down, -1 = none
    public int scrollCommand = -1;
    public boolean scrollable = false;
    public int scrollOffset = 0;
    public int visibleRows = 0;
    public int flags = 0;


    public ScrollTextPanel(int kind, int style, char[] text, char[] title, PixelFont font, MainCanvas owner, int flags) {
        this.kind = kind;
        this.style = style;
        this.text = text;
        this.title = title;
        this.flags = flags;
        this.font = font;
        this.owner = owner;

        switch (style) {
            case 0:
                marginX = 0;
                top = 0;
                break;
            case 1:
            case 2:
                marginX = MainCanvas.iconSheet.frameWidth(0) >> 1;
                top = MainCanvas.menuY;
                break;
            case 3:
                marginX = MainCanvas.iconSheet.frameWidth(0) >> 1;
                top = MainCanvas.menuY;
                break;
        }
        width = 240 - marginX * 2;
        height = 320 - top - MainCanvas.footerHeight;
        arrowX = marginX + (width - MainCanvas.iconSheet.frameWidth(0) >> 1) + MainCanvas.iconSheet.frameWidth(0);
        upArrowY = top + 10;
        downArrowY = top + height - 10;
        arrowSize = 5;
        textX = marginX + 5 + MainCanvas.iconSheet.frameWidth(0);
        textWidth = width - 10 - MainCanvas.iconSheet.frameWidth(0);
        textY = upArrowY + 10;
        textHeight = height - 20;
        wrappedLines = font.wrap(text, textWidth);

        visibleRows = textHeight / (font.lineHeight + font.lineGap);

        int totalHeight = wrappedLines.length * (font.lineHeight + font.lineGap) - font.lineGap;

        scrollCommand = -1;
        if (totalHeight > textHeight) {
            scrollable = true;
            arrowX = marginX + (width - MainCanvas.iconSheet.frameWidth(0) >> 1) + MainCanvas.iconSheet.frameWidth(0);
            upArrowY = top + 10;
            downArrowY = top + height - 10 - arrowSize;
            arrowSize = 5;
            textX = marginX + 5 + MainCanvas.iconSheet.frameWidth(0);
            textWidth = width - 10 - MainCanvas.iconSheet.frameWidth(0);
            textY = upArrowY + arrowSize + 5;
            textHeight = height - 15 - arrowSize * 2 - 15;

            visibleRows = textHeight / (font.lineHeight + font.lineGap);
        } else {
            // Shrink the panel to the text and anchor it above the footer
            textHeight = totalHeight;
            height = textHeight + 20;
            top = 320 - height - MainCanvas.footerHeight;
            textY = top + 10;
        }

        switch (style) {
            case 2:
                // Extra room for the input box below the text; a scrolling text keeps
                // its panel and arrows and gives that room up instead
                if (scrollable) {
                    textHeight -= 24;
                    visibleRows = textHeight / (font.lineHeight + font.lineGap);
                    downArrowY -= 24;
                    inputY = downArrowY + arrowSize + 4;
                    break;
                }
                textHeight += 24;
                height = textHeight + 20;
                top = 320 - height - MainCanvas.footerHeight;
                textY = top + 10;
                inputY = textY + totalHeight + 8;
                break;
        }

    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);

        if (style == 0) {
            g.setColor(-16777216);
            g.fillRect(0, 0, 240, 320);
        } else if (style == 3) {
            g.setColor(-1344847);
            g.fillRect(0, 0, 240, 320);
            g.setColor(-16777216);
            g.fillRect(0, 320 - MainCanvas.footerHeight, 240, MainCanvas.footerHeight);
        } else {
            MainCanvas.paintMenuBackground(g);
        }

        if (title != null && title.length > 0) {
            font.drawText(g, title, 0, 0, 240, MainCanvas.menuY, 3);
        }

        MainCanvas.drawVerticalTiles(g, marginX, top, height, 0);

        g.setColor(-1105797);
        int w = MainCanvas.iconSheet.frameWidth(0);
        g.fillRect(marginX + w, top, width >> 1, height);
        g.fillRoundRect(marginX + w, top, width - w, height, 10, 10);
        g.setColor(-1);
        g.fillRect(marginX + w + 1, top + 3, (width >> 1) - 2, height - 6);
        g.fillRoundRect(marginX + w + 1, top + 3, width - w - 2, height - 6, 10, 10);

        switch (kind) {
            case KIND_MESSAGE:
            case KIND_CHOICE:
            case KIND_WAIT:
                if (scrollable) {
                    g.setClip(textX, textY, textWidth, textHeight);
                    font.drawLines(g, text, wrappedLines, textX,
                            textY - scrollOffset % (font.lineHeight + font.lineGap), textWidth, 1,
                            scrollOffset / (font.lineHeight + font.lineGap), visibleRows + 1);
                } else {
                    g.setClip(marginX, top, width, height);
                    font.drawText(g, text, textX, textY, textWidth, textHeight, 3);
                }
                break;
            case KIND_INPUT:
                font.drawText(g, text, textX, textY, textWidth, textHeight, 0x11);
                break;
        }

        g.setClip(0, 0, 240, 320);

        switch (kind) {
            case KIND_INPUT:
                g.setColor(-16777216);
                g.drawRect(textX, inputY, textWidth - 1, 15);
                font.drawStringInBox(g, MainCanvas.keys.text.toString(), textX, inputY, textWidth, 16, 3);
                break;
        }

        if (scrollable) {
            if (scrollOffset / (font.lineHeight + font.lineGap) > 0) {
                MainCanvas.drawArrow(g, arrowX, upArrowY, arrowSize, true, -1105797);
            }

            if (scrollOffset / (font.lineHeight + font.lineGap) + visibleRows < wrappedLines.length) {
                MainCanvas.drawArrow(g, arrowX, downArrowY, arrowSize, false, -1105797);
            }
        }

        if (kind != KIND_WAIT) {
            MainCanvas.paintMenuButtons(g, flags);
        }
    }

    public static final int showChoice(int kind, int style, char[] text, char[] title,
                                       PixelFont font, MainCanvas canvas, int flags) {
        MainCanvas.dialog = new ScrollTextPanel(kind, style, text, title, font, canvas, flags);
        MainCanvas.dialog.runLoop();
        int choice = MainCanvas.dialog.result;
        MainCanvas.dialog = null;
        System.gc();
        return choice;
    }

    public static final int showEndScreen(int kind, char[] text, char[] title, int ignored,
                                          PixelFont font, MainCanvas canvas, int flags) {

        MainCanvas.spareMusicId = SoundPlayer.getInstance()
                .load("end.mid");
        MainCanvas.saveData(false);
        MainCanvas.updateHighScores();
        Mid.saveGameData();
        MainCanvas.dialog = new ScrollTextPanel(kind, 3, text, title, font, canvas, flags);
        MainCanvas.dialog.runLoop();
        int choice = MainCanvas.dialog.result;
        Mid.canvas.setScreen((byte) 0, (byte) 5);
        Mid.canvas.setState((byte) 1);
        MainCanvas.dialog = null;
        System.gc();
        return choice;
    }

    public static final String inputText(char[] text, char[] title, PixelFont font, MainCanvas canvas,
                                         int ignored, int maxLength) {
        MainCanvas.keys.setTextInput(true, maxLength);
        if (MainCanvas.keys.text.length() > 0) {
            MainCanvas.keys.text.delete(0, MainCanvas.keys.text.length());
        }

        MainCanvas.dialog = new ScrollTextPanel(KIND_INPUT, 2, text, title, font, canvas, 4);
        MainCanvas.dialog.runLoop();
        MainCanvas.keys.setTextInput(false, 0);
        MainCanvas.dialog = null;
        System.gc();
        return MainCanvas.keys.text.toString();
    }

    public static final void showUntilDone(char[] text, char[] title, PixelFont font, Thread worker, MainCanvas canvas)
            throws Exception {
        MainCanvas.dialog = new ScrollTextPanel(KIND_WAIT, 1, text, title, font, canvas, -1);
        canvas.repaint();
        canvas.serviceRepaints();
        worker.join();
        MainCanvas.dialog = null;
        System.gc();
    }

    private void update() {
        if (scrollable) {
            if (scrollCommand == 1) {
                scrollUp();
            } else if (scrollCommand == 2) {
                scrollDown();
            }
        }

        switch (kind) {
            case KIND_INPUT:
                // Soft key layout depends on how much has been typed
                if (MainCanvas.keys.text.length() == 0) {
                    flags = 4;
                } else if (MainCanvas.keys.text.length() < MIN_INPUT_LEN) {
                    flags = 8;
                } else if (MainCanvas.keys.text.length() >= MIN_INPUT_LEN) {
                    flags = 9;
                }
                break;
        }

        if (MainCanvas.state == 3) {
            if (MapScreen.updateFade()) {
                MainCanvas.subState = MapScreen.nextSubState;
                MainCanvas.state = MapScreen.nextState;
                MapScreen.initFadeGrid(false);
            } else {
                MainCanvas.keys.reset();
            }
        }

        if (style == 3) {
            MainCanvas.playMusicIfIdle(MainCanvas.spareMusicId, 11000);
        }
    }

    public final void handleInput() {
        if (MainCanvas.keys == null || MainCanvas.state == 3) {
            return;
        }
        while (MainCanvas.keys.pending) {
            scrollCommand = -1;
            char key = MainCanvas.keys.nextKey();

            switch (MainCanvas.keys.eventType) {
                case 0:
                    switch (key) {
                        // Confirm keys
                        case '\0':
                        case '\u0002':
                        case '5':
                            switch (kind) {
                                case KIND_MESSAGE:
                                    if ((flags & 1) == 1) {
                                        running = false;
                                    }
                                    break;
                                case KIND_CHOICE:
                                    result = 1;
                                    running = false;
                                    break;
                                case KIND_INPUT:
                                    if ((key == '\0' || key == '\u0002')
                                            && MainCanvas.keys.text.length() >= MIN_INPUT_LEN) {
                                        running = false;
                                    }
                                    break;
                            }
                            break;
                        // Cancel key
                        case '\u0001':
                            switch (kind) {
                                case KIND_MESSAGE:
                                    if ((flags & 4) == 4) {
                                        running = false;
                                    }
                                    break;
                                case KIND_CHOICE:
                                    result = 2;
                                    running = false;
                                    break;
                                case KIND_INPUT:
                                    deleteChar();
                                    break;
                            }
                            break;
                        case '\u0005':
                        case '2':
                            if (scrollable) {
                                scrollCommand = 1;
                                scrollUp();
                            }
                            break;
                        case '\u0006':
                        case '8':
                            if (scrollable) {
                                scrollCommand = 2;
                                scrollDown();
                            }
                            break;
                        case '\t':
                            deleteChar();
                            break;
                    }
                    break;
                case 1:
                    scrollCommand = -1;
                    break;
            }
        }
        MainCanvas.keys.eventType = -100;
    }

    private void deleteChar() {
        if (MainCanvas.keys.text.length() > 0) {
            MainCanvas.keys.text.deleteCharAt(MainCanvas.keys.text.length() - 1);
        } else {
            running = false;
        }
    }

    public final void scrollDown() {
        scrollOffset += 4;
        if (scrollOffset >= (wrappedLines.length - visibleRows)
                * (font.lineHeight + font.lineGap)) {
            scrollOffset = (wrappedLines.length - visibleRows)
                    * (font.lineHeight + font.lineGap);
        }
    }

    public final void scrollUp() {
        scrollOffset -= 4;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    private void runLoop() {
        MainCanvas.keys.reset();
        MainCanvas.lastTickTime = System.currentTimeMillis();
        MainCanvas.tickAccumulator = 0;
        running = true;

        while (running && MainCanvas.running) {
            MainCanvas.tickStarted = false;
            MainCanvas.tickAccumulator += MainCanvas.elapsedTicks();

            while (MainCanvas.tickAccumulator > TICK_MILLIS && running) {
                MainCanvas.tickStarted = true;
                update();
                MainCanvas.tickAccumulator -= TICK_MILLIS;
            }

            if (MainCanvas.tickStarted) {
                owner.repaint();
                owner.serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            handleInput();
        }

        MainCanvas.keys.reset();
    }
}
