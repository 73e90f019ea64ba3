package z.veldator.lils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator inside the test's JVM (one JVM per test class), with its
// record stores in files of a folder of its own, so that a restart finds them again.
public abstract class MidletTestBase {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    private static File home;

    public interface Condition {
        boolean holds();
    }

    // Starts the MIDlet with lils.jad's properties, each "name: value" given replacing or adding one.
    protected static void start(String... properties) throws Exception {
        if (home == null) {
            home = File.createTempFile("lils", "home");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        }
        File jad = new File(home, "test.jad");
        FileWriter out = new FileWriter(jad);
        for (String line : new String(java.nio.file.Files.readAllBytes(new File("lils.jad").toPath()), "UTF-8").split("\n")) {
            boolean replaced = false;
            for (String p : properties) {
                replaced |= p.startsWith(line.substring(0, line.indexOf(':') + 1));
            }
            if (!replaced) {
                out.write(line + "\n");
            }
        }
        for (String p : properties) {
            if (!p.endsWith(": ")) {
                out.write(p + "\n");
            }
        }
        out.close();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", jad.getPath(),
                "--resizableDevice", "240", "320", "z.veldator.lils.Mid"});
        waitFor("the intro to end", new Condition() {
            public boolean holds() {
                return Mid.canvas != null && MainCanvas.state == 1 && !MainCanvas.loading;
            }
        });
    }

    // Ends the MIDlet as Exit does.
    protected static void stop() throws Exception {
        MainCanvas.running = false;
        waitForEnd();
    }

    protected static void waitForEnd() throws Exception {
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return Mid.app == null;
            }
        });
    }

    // Waits for a score table: 8 and 9 the online ones, 10 the local scores.
    protected static void waitForTable(final int screenId) throws Exception {
        waitFor("score table " + screenId, new Condition() {
            public boolean holds() {
                return MainCanvas.state == 5 && MainCanvas.screenId == screenId && MainCanvas.dialog == null;
            }
        });
    }

    protected static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what + " (state " + MainCanvas.state + ", screen " + MainCanvas.screenId
                    + ", dialog " + (MainCanvas.dialog == null ? "none" : text(MainCanvas.dialog)) + ", uiState " + MapScreen.uiState + ")",
                    System.currentTimeMillis() < end);
            Thread.sleep(20L);
        }
    }

    // Presses and releases a key, and lets the game loop take it.
    protected static void key(int code) throws Exception {
        Mid.canvas.keyPressed(code);
        Mid.canvas.keyReleased(code);
        Thread.sleep(120L);
    }

    protected static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    protected static void waitForScreen(final int screenId) throws Exception {
        waitFor("screen " + screenId, new Condition() {
            public boolean holds() {
                return MainCanvas.state == 1 && MainCanvas.screenId == screenId && MainCanvas.dialog == null;
            }
        });
    }

    // Waits for a dialog that takes keys: not during a fade, and once its loop has begun.
    protected static void waitForDialog() throws Exception {
        waitFor("a dialog", new Condition() {
            public boolean holds() {
                return MainCanvas.dialog != null && MainCanvas.state != 3;
            }
        });
        Thread.sleep(150L);
    }

    protected static void waitForDialogText(final String text) throws Exception {
        waitFor("a dialog saying " + text, new Condition() {
            public boolean holds() {
                ScrollTextPanel dialog = MainCanvas.dialog;
                return dialog != null && MainCanvas.state != 3 && text.equals(new String(dialog.text));
            }
        });
        Thread.sleep(150L);
    }

    // Selects the menu entry showing text id: up to the top of the list, then down to it.
    protected static void select(int textId) throws Exception {
        short[] items = Mid.canvas.itemIds;
        for (int i = 0; i < items.length; i++) {
            key(UP);
        }
        for (int i = 0; items[i] != textId; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    // From a first start: English, sound off, past the splash, to the main menu.
    protected static void toMainMenu() throws Exception {
        waitForScreen(3);
        key(FIRE);
        waitForScreen(4);
        select(21);
        waitForScreen(-1);
        key(FIRE);
        waitForScreen(0);
    }

    // Holds a direction key for a number of the player's 8-pixel steps, then lets it go.
    protected static void walk(int code, int steps) throws Exception {
        Mid.canvas.keyPressed(code);
        int x = MapScreen.playerX;
        int y = MapScreen.playerY;
        long end = System.currentTimeMillis() + 200L * steps + 500L;
        for (int moved = 0; moved < steps && System.currentTimeMillis() < end; Thread.sleep(2L)) {
            if (MapScreen.playerX != x || MapScreen.playerY != y) {
                moved++;
                x = MapScreen.playerX;
                y = MapScreen.playerY;
            }
        }
        Mid.canvas.keyReleased(code);
        Thread.sleep(250L);
    }

    protected static void assertCell(int map, int column, int row) {
        assertEquals(map, MapScreen.currentMap);
        assertEquals(column + "," + row, MapScreen.cellX + "," + MapScreen.cellY);
    }

    protected static void waitForUi(final int uiState) throws Exception {
        waitFor("uiState " + uiState, new Condition() {
            public boolean holds() {
                return MainCanvas.state == 2 && MainCanvas.dialog == null && MapScreen.ready && MapScreen.uiState == uiState;
            }
        });
    }

    // Closes the chapter's title card; the girl then says her line on arrival, closed too.
    protected static void chapter(int chapter) throws Exception {
        waitForDialogText(MainCanvas.texts[55 + chapter]);
        key(FIRE);
        waitForUi(1);
        key(FIRE);
        waitForUi(0);
    }

    // Fires through a conversation until it closes.
    protected static void talk() throws Exception {
        key(FIRE);
        for (int i = 0; i < 20 && MapScreen.uiState != 0; i++) {
            key(FIRE);
        }
        assertEquals(0, MapScreen.uiState);
    }

    protected static int state(int entryId) {
        for (int i = 0; i < MapScreen.progressEntries.size(); i++) {
            ProgressEntry entry = (ProgressEntry) MapScreen.progressEntries.elementAt(i);
            if (entry.id == entryId) {
                return entry.state;
            }
        }
        return -1;
    }

    protected static String text(ScrollTextPanel dialog) {
        return new String(dialog.text);
    }
}
