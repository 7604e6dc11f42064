import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/**
 * Starts the MIDlet once per test class in MicroEmulator's headless host (the README's headless
 * command) and drives it with keys: 56 down, 50 up, 53 select, 52/54 left/right, 21 left soft.
 * Engine fields are read through the MIDlet's class loader.
 */
public abstract class MidletDriver {

    static Class<?> engine;

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[] {"GloftVAMP", "--propertiesjad", "GloftVAMP.jad"});
        assertNotNull("the MIDlet started", MIDletBridge.getCurrentMIDlet());
        engine = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameEngine");
    }

    static Object get(String field) throws Exception {
        java.lang.reflect.Field f = engine.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int screen() throws Exception {
        return ((Integer) get("stateId")).intValue();
    }

    static void waitForScreen(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screen() != wanted && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("screen", wanted, screen());
    }

    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(150);
        display.keyReleased(key);
        Thread.sleep(300);
    }

    /** Holds for a moment the key ('1'-'9' but '5') that walks the hero toward (x, y), in pixels. */
    static void walkToward(int x, int y) throws Exception {
        Object hero = get("player2");
        java.lang.reflect.Field fx = hero.getClass().getDeclaredField("x");
        java.lang.reflect.Field fy = hero.getClass().getDeclaredField("y");
        fx.setAccessible(true);
        fy.setAccessible(true);
        int dx = x - (fx.getInt(hero) >> 8), dy = y - (fy.getInt(hero) >> 8);
        int side = dx > 8 ? 1 : dx < -8 ? -1 : 0, upDown = dy > 8 ? 3 : dy < -8 ? -3 : 0;
        int from = fx.getInt(hero) ^ fy.getInt(hero) << 16;
        step(53 + side + upDown);
        if (side != 0 && upDown != 0 && from == (fx.getInt(hero) ^ fy.getInt(hero) << 16)) {
            step(53 + (Math.abs(dx) > Math.abs(dy) ? side : upDown));   // blocked on the diagonal: the longer way alone
        }
    }

    private static void step(int key) throws Exception {
        if (key != 53) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(key);
            Thread.sleep(150);
            display.keyReleased(key);
            Thread.sleep(100);
        }
    }

    /** Presses key until the screen shows: a press is lost when the host paints twice between two updates. */
    static void pressUntil(int key, int wanted) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (screen() != wanted && System.currentTimeMillis() < end) {
            press(key);
            long wait = System.currentTimeMillis() + 1500;
            while (screen() != wanted && System.currentTimeMillis() < wait) {
                Thread.sleep(20);
            }
        }
        waitForScreen(wanted, 0);
    }

    /** From the start of the MIDlet through the sound prompt (its preselected "no") and the title to the main menu. */
    static void toMainMenu() throws Exception {
        waitForScreen(3, 30000);
        pressUntil(53, 5);
        pressUntil(53, 38);
    }

    /** From the start of the MIDlet through the main menu's New game and its loading screen to play. */
    static void toNewGame() throws Exception {
        toMainMenu();
        press(53);                                   // new game
        throughLoading();
    }

    /** Presses select until the game's loading screen, which waits for a key, gives way to play. */
    static void throughLoading() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (screen() != 14 && System.currentTimeMillis() < end) {
            press(53);
            Thread.sleep(1000);
        }
        waitForScreen(14, 1000);
        Thread.sleep(1000);
    }

    static int num(String field) throws Exception {
        return ((Integer) get(field)).intValue();
    }

    /** A field of an object (an actor, say) read through reflection. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The row ids on screen (the low 28 bits of listRows). */
    static java.util.List<Integer> rows() throws Exception {
        int[] flags = (int[]) get("listRows");
        java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
        for (int i = 0; i < ((Integer) get("listRowCount")).intValue(); i++) {
            ids.add(flags[i] & 0xFFFFFFF);
        }
        return ids;
    }

    /** The rows of the scrolling text (About, the credits) as laid out in pages, trimmed. */
    static java.util.List<String> laidOutRows() throws Exception {
        java.util.List<String> rows = new java.util.ArrayList<String>();
        String[][] pages = (String[][]) get("stringTable");
        for (String[] page : pages == null ? new String[0][] : pages) {
            for (String row : page) {
                rows.add(row == null ? null : row.trim());
            }
        }
        return rows;
    }

    /**
     * Holds down (the fast scroll) through one round of the scrolling text (About, the credits):
     * the second block is drawn to its end, its rows show once the first page has scrolled away,
     * and after the last page the scroll starts again from the first.
     */
    static void scrollOneRound() throws Exception {
        int pages = ((int[]) get("lineStarts")).length - 1, ink = 0;
        boolean secondDrawn = false, last = false;
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(56);
        for (long end = System.currentTimeMillis() + 30000; !(last && num("creditsSection") == 0) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            secondDrawn |= (Boolean) get("bottomDone");
            last |= num("creditsSection") >= pages;
            int top = Math.max(0, num("bottomY")), bottom = Math.min(149, num("bottomY") + ((Image) get("bottomBuffer")).getHeight());
            if (num("creditsSection") == 2 && top < bottom) {    // page 0 gone, page 1 on top
                int[] band = new int[88 * (bottom - top)];
                ((Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(band, 0, 88, 20, top, 88, bottom - top);
                for (int pixel : band) {
                    ink += (pixel & 0xFFFFFF) != 0 ? 1 : 0;
                }
            }
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(56);
        assertTrue("the second block is drawn to its end", secondDrawn);
        assertTrue("its rows show once the first page has scrolled away", ink > 0);
        assertTrue("the scroll comes round to the first page", last && num("creditsSection") == 0);
    }

    /** Moves the cursor (a field of the engine) to the row showing text id and selects it. */
    static void choose(int id, String cursor) throws Exception {
        int row = rows().indexOf(id);
        assertTrue(id + " is listed in " + rows(), row >= 0);
        for (int n = 0; n < 20 && ((Integer) get(cursor)).intValue() != row; n++) {
            press(((Integer) get(cursor)).intValue() < row ? 56 : 50);
        }
        assertEquals("cursor on " + id, row, ((Integer) get(cursor)).intValue());
        int from = screen();
        Object dialog = get("dialogActive");
        for (int n = 0; n < 5; n++) {                // again while nothing answers: a press can be lost
            press(53);
            for (int t = 0; t < 75 && screen() == from && get("dialogActive").equals(dialog); t++) {
                Thread.sleep(20);
            }
            if (screen() != from || !get("dialogActive").equals(dialog)) {
                break;
            }
        }
    }
}
