import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet `start` once in MicroEmulator's headless host, inside this JVM,
 * presses its keys and reads or lays out the fields the tests look at.
 */
final class Host {

    static final int FIRE = -5;
    static final int DOWN = -2;
    static final int RIGHT = -4;
    static final int SOFT_LEFT = -6;

    private static MainCanvas canvas;

    /** The running MIDlet's canvas, on its main menu. */
    static synchronized MainCanvas canvas() throws Exception {
        if (canvas == null) {
            // The system class loader lets the tests cast to the MIDlet's own classes. The memory
            // store keeps records inside this JVM.
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "start" });
            // Waits up to 200 x 50 ms, ten seconds, for the canvas to come up.
            for (int i = 0; i < 200 && !(display().getCurrent() instanceof MainCanvas); i++) {
                Thread.sleep(50);
            }
            canvas = (MainCanvas) display().getCurrent();
        }
        // The MIDlet is started only once per JVM, so each test first goes back to the menu. This
        // works only from screens where the left soft key leads there.
        if (!get(canvas, "screen").equals(MainCanvas.MENU_SCREEN)) {
            press(SOFT_LEFT);
        }
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key through the host, then lets the game run a few ticks. */
    static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // Three ticks let the loop consume the flags the press set.
        ticks(3);
    }

    static void ticks(int n) throws Exception {
        int end = canvas.frameCounter + n;
        // Each tick gets up to 100 x 5 ms, ten times the 50 ms loop tick, before giving up.
        for (int i = 0; i < 100 * n && canvas.frameCounter < end; i++) {
            Thread.sleep(5);
        }
    }

    /** New game from the main menu, waited for until the deal is laid out. */
    static PatienceBoard newGame() throws Exception {
        MainCanvas canvas = canvas();
        press(FIRE);
        // Twelve ticks let the deal finish laying out.
        ticks(12);
        return canvas.state;
    }

    /**
     * Lays out the board's table: columns[c] are column c's cards from the bottom (100 and more
     * face down), foundations[s] the top card of suit s's foundation (-1: empty); the hand is
     * put on the top card of column `cursor`.
     */
    static void layOut(PatienceBoard board, int[][] columns, int[] foundations, int cursor) throws Exception {
        // Every row starts at -1, meaning empty. Rows 20 and up hold a column's cards, and row 1
        // of columns 3..6 holds the foundations.
        int[][] table = new int[7][39];
        for (int c = 0; c < 7; c++) {
            for (int r = 0; r < 39; r++) {
                table[c][r] = -1;
            }
            for (int r = 0; r < columns[c].length; r++) {
                table[c][20 + r] = columns[c][r];
            }
        }
        for (int s = 0; s < 4; s++) {
            table[s + 3][1] = foundations[s];
        }
        set(board, "cursorColumn", cursor);
        set(board, "cursorRow", 20 + Math.max(0, columns[cursor].length - 1));
        set(board, "table", table);
        // Lets the board run on the new layout before the test presses keys.
        ticks(2);
    }

    static int[][] table(PatienceBoard board) throws Exception {
        return (int[][]) get(board, "table");
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
