import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/**
 * The journal and the district tabs on the first level (MakeData.py's FIRST), in one MIDlet and in
 * order: the loading screen of the new game paints the tabs, a zone along the top wall queues two
 * notices that become inbox entries, the journal accepts one and takes the other, the hero walks
 * after it, and the save of the gate's scene change keeps the unlocked tab and the HUD counter that
 * the zone turned on, which Continue brings back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JournalJobTest extends MidletDriver {

    static Class<?> actors;

    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void hold(int key, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(200);
    }

    /** The widget types (attrs[0]) of the journal entries in Actor2 list n, in order. */
    static List<Integer> entries(int n) throws Exception {
        List<Integer> types = new ArrayList<Integer>();
        for (Object e = ((Object[]) field(actors, "lists"))[n]; e != null; e = field(e, "next")) {
            types.add(((int[]) field(e, "attrs"))[0]);
        }
        return types;
    }

    /** In the inbox: moves the cursor to the entry of the given type, picks a button and selects it. */
    static void answer(int type, int button) throws Exception {
        int row = entries(4).indexOf(type);
        for (int n = 0; n < 10 && num("cursorIndex2") != row; n++) {
            press(num("cursorIndex2") < row ? 56 : 50);
        }
        assertEquals("cursor on the type-" + type + " entry", row, num("cursorIndex2"));
        for (int n = 0; n < 5 && entries(4).contains(type); n++) {
            press(button == 2 ? 54 : 52);
            press(53);
        }
    }

    @Test
    public void a_theGameLoadScreenPaintsTheUnlockedDistrictTab() throws Exception {
        actors = engine.getClassLoader().loadClass("Actor2");
        toMainMenu();
        pressUntil(53, 4);                                  // new game: its loading screen
        long end = System.currentTimeMillis() + 60000;
        while (!((Boolean) get("loadFinished")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(1000);
        assertEquals("first panel", 1, num("activePanel"));
        assertTrue("its district tab (0) is unlocked", ((boolean[]) get("tabsUnlocked"))[0]);
        // on the screen: the label box of tab 0 (from 26 - 13 - 6, 50 + 6), left of its text
        int[] rgb = new int[1];
        ((Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(rgb, 0, 1, 8, 62, 1, 1);
        assertEquals("tab 0's label box", 0xF7E9B9, rgb[0] & 0xFFFFFF);
        pressUntil(53, 14);
    }

    @Test
    public void b_theJournalAcceptsOneEntryAndTakesTheOther() throws Exception {
        waitForScreen(14, 1000);
        long end = System.currentTimeMillis() + 20000;
        while ((entries(4).size() < 2 || ((Boolean) get("effectsOff")).booleanValue()) && System.currentTimeMillis() < end) {
            if (((int[][]) get("actionQueue"))[0][0] == -1 && entries(4).isEmpty()) {
                boolean up = ((Integer) field(get("player2"), "y")).intValue() <= 84 << 8;
                walkToward(68, up ? 22 : 68);               // up-left, then up into the zone of label 50
            } else if (((Boolean) get("effectsOff")).booleanValue()) {
                press(53);                                  // its notices show; select closes each
            } else {
                Thread.sleep(50);                           // (a select with none shown would talk)
            }
        }
        assertEquals("the inbox: a request and a find", 2, entries(4).size());
        assertEquals("label 50's HUD counter: on, item 0, target 2", "1 0 2", counter());
        assertTrue(entries(4).contains(2) && entries(4).contains(3));
        Thread.sleep(500);
        pressUntil(22, 37);                                 // right soft: the journal
        assertEquals("journal home", 0, num("mode2"));
        press(53);                                          // its first option: the inbox
        assertEquals("the inbox page", 1, num("mode2"));
        press(50);                                          // up, at the top: marks the list for drawing
        Object second = field(((Object[]) field(actors, "lists"))[4], "next");
        for (long until = System.currentTimeMillis() + 3000; ((int[]) field(second, "attrs"))[10] != 23 && System.currentTimeMillis() < until; ) {
            Thread.sleep(20);
        }
        assertEquals("the entry below the first is drawn too (its first button placed)", 23, ((int[]) field(second, "attrs"))[10]);
        answer(2, 2);                                       // the request: accept
        assertEquals("accepted into the archive", 1, entries(5).size());
        assertTrue("its name joins label 0", ((String[]) get("labels"))[0].endsWith("T4.100"));
        answer(3, 2);                                       // the find: take
        assertEquals("both in the archive", 2, entries(5).size());
        assertTrue("the inbox is empty", entries(4).isEmpty());
        assertEquals("item 0 counted for the HUD", 1, ((int[]) get("stats"))[0]);
        press(21);                                          // left soft: home
        assertEquals("journal home", 0, num("mode2"));
        press(56);
        press(53);                                          // second option: the archive
        assertEquals("the archive page", 2, num("mode2"));
        press(56);                                          // a key marks the list for drawing
        assertEquals("the archive lists both", 2, num("itemTotal"));
        pressUntil(22, 14);                                 // right soft: back to play
        Object hero = get("player2");
        int x = ((Integer) field(hero, "x")).intValue();
        hold(54, 600);                                      // right
        assertTrue("the hero walks right after the journal", ((Integer) field(hero, "x")).intValue() > x);
        int y = ((Integer) field(hero, "y")).intValue();
        hold(56, 600);                                      // down
        assertTrue("and then down", ((Integer) field(hero, "y")).intValue() > y);
    }

    @Test
    public void c_theSaveOfTheNextSceneChangeKeepsTheUnlockedTab() throws Exception {
        waitForScreen(14, 1000);
        long end = System.currentTimeMillis() + 20000;
        while (num("screenId") == 19 && System.currentTimeMillis() < end) {
            int at = ((Integer) field(get("player2"), "y")).intValue() < 115 << 8 ? 120 : 145;
            walkToward(at, at);                             // between characters 6 and 2, into the gate
        }
        assertEquals("the gate's screen", 20, num("screenId"));
        for (int t = 0; t < 150 && screen() == 14; t++) {
            Thread.sleep(20);                               // its loading screen, which waits for a key
        }
        throughLoading();
        java.lang.reflect.Method read = engine.getDeclaredMethod("readRecord", String.class);
        read.setAccessible(true);
        byte[] record = (byte[]) read.invoke(null, "VAMP23");
        assertEquals("tab 0 saved as unlocked (byte 89)", 1, record[89]);
        assertEquals("tab 1 still locked (byte 90)", 0, record[90]);
        java.nio.ByteBuffer saved = java.nio.ByteBuffer.wrap(record);
        assertEquals("the counter saved (bytes 22-33)", "0 2 1", saved.getInt(22) + " " + saved.getInt(26) + " " + saved.getInt(30));
        SaveJobsTest.leaveAndContinue();
        assertEquals("Continue brings the counter back", "1 0 2", counter());
        assertEquals("the HUD's count", "1/2", ((int[]) get("stats"))[num("counterStat")] + "/" + num("counterTarget"));
    }

    /** A type-5 widget adds its name to label 1, which holds six names, each between two colour codes. */
    @Test
    public void d_aNameJoinsLabelOneAfterSixNames() throws Exception {
        StringBuilder names = new StringBuilder("\\3T4.90\\0");
        for (int n = 91; n < 96; n++) {
            names.append(", \\3T4.").append(n).append("\\0");
        }
        ((String[]) get("labels"))[1] = names.toString();
        Class<?>[] ints = new Class<?>[9];
        java.util.Arrays.fill(ints, int.class);
        java.lang.reflect.Method create = engine.getDeclaredMethod("createWidget", ints);
        create.setAccessible(true);
        create.invoke(null, 5, 71, -1, -1, -1, -1, -1, -1, -1);
        assertEquals(names + ", T0.71", ((String[]) get("labels"))[1]);
    }

    /** The HUD counter: its mode, the stats[] entry it shows and its target. */
    static String counter() throws Exception {
        return num("counterMode") + " " + num("counterStat") + " " + num("counterTarget");
    }
}
