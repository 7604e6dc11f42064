/*
 * Drives one headless MicroEmulator run of the game MIDlet through tests that JUnit runs in name
 * order (a, b, c, d, e, f), so e runs before f. Each test waits for the screen its predecessor
 * left, so renaming, reordering or dropping a test breaks the ones after it. State is read and
 * written through reflection on GameEngine's static fields, with stateId as the current screen
 * number. Every helper polls with a time limit and then asserts, so a stuck game fails a test
 * instead of hanging it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * One MIDlet, driven in order: Options' hidden chapter select, the chapter's loading screen,
 * the in-game key sequences, the journal, and the phone hiding the game. Each test starts by
 * checking the screen the previous one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtraJobsTest {

    /**
     * GameEngine as loaded by the MIDlet's own class loader; set once in startMidlet and used by
     * every helper.
     */
    private static Class<?> engine;

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[] {"GloftVAMP", "--propertiesjad", "GloftVAMP.jad"});
        assertNotNull("the MIDlet started", MIDletBridge.getCurrentMIDlet());
        // Loading through the MIDlet's class loader gives the class whose statics the running game
        // uses, not a second copy in the test's loader.
        engine = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameEngine");
    }

    static Object get(String field) throws Exception {
        java.lang.reflect.Field f = engine.getDeclaredField(field);
        f.setAccessible(true);
        // Every field read here is static, hence the null receiver; a wrong name throws
        // NoSuchFieldException and fails the calling test.
        return f.get(null);
    }

    static int getInt(String field) throws Exception {
        return ((Integer) get(field)).intValue();
    }

    static boolean is(String field) throws Exception {
        return ((Boolean) get(field)).booleanValue();
    }

    static String text(int id) throws Exception {
        java.lang.reflect.Method m = engine.getDeclaredMethod("resolveText", int.class);
        m.setAccessible(true);
        return (String) m.invoke(null, id);
    }

    /** Presses key until the screen shows: a press is lost when the host paints twice between two updates. */
    static void pressUntil(int key, int wanted) throws Exception {
        // Each round presses once (about 450 ms) and then waits up to 1.5 s for the screen, so the
        // 10 s budget allows about five presses.
        long end = System.currentTimeMillis() + 10000;
        while (((Integer) get("stateId")).intValue() != wanted && System.currentTimeMillis() < end) {
            press(key);
            long wait = System.currentTimeMillis() + 1500;
            while (((Integer) get("stateId")).intValue() != wanted && System.currentTimeMillis() < wait) {
                Thread.sleep(20);
            }
        }
        // A wait of 0 makes this a single check, which turns a timeout above into an assertion
        // failure.
        waitForScreen(wanted, 0);
    }

    static void waitForScreen(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms; with millis 0 the loop body never runs and only the assertion is
        // made.
        while (getInt("stateId") != wanted && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("screen", wanted, getInt("stateId"));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            // The key is held for 150 ms and followed by a 300 ms gap so the game's update loop
            // sees both the press and the release.
            Thread.sleep(150);
            display().keyReleased(key);
            Thread.sleep(300);
        }
    }

    /** Presses down until the list entry under the cursor field is the wanted text id. */
    static void moveTo(String cursor, int wanted) throws Exception {
        // At most 12 down presses; if the wanted id never reaches the cursor the assertion below
        // fails.
        for (int i = 0; i < 12 && entry(cursor) != wanted; i++) {
            press(56);
        }
        assertEquals("highlighted entry", wanted, entry(cursor));
    }

    /** Whether the list on screen shows the text id. */
    static boolean listed(int id) throws Exception {
        for (int i = 0; i < getInt("listRowCount"); i++) {
            // The top four bits of each row are dropped before it is compared with a text id.
            if ((((int[]) get("listRows"))[i] & 0xFFFFFFF) == id) {
                return true;
            }
        }
        return false;
    }

    static int entry(String cursor) throws Exception {
        // Indexes listRows with the cursor field's current value, so it reads the highlighted row.
        return ((int[]) get("listRows"))[getInt(cursor)] & 0xFFFFFFF;
    }

    @Test
    public void a_optionsKeySequenceRevealsChapterSelectWhichStartsTheChosenChapter() throws Exception {
        waitForScreen(3, 30000);
        pressUntil(53, 5);              // sound: the preselected row; the title
        pressUntil(53, 38);
        moveTo("mainMenuCursor", 68);       // main menu: Options
        pressUntil(53, 8);
        // The digits go to the Options screen; the check below confirms it is still showing, so
        // the next step can find the revealed row 91.
        press(49, 51, 57, 55, 54);      // 1 3 9 7 6
        waitForScreen(8, 5000);
        moveTo("selectedIndex", 91);    // the revealed chapter select
        pressUntil(53, 36);
        // Three down presses from the top row land on the fourth row.
        press(56, 56, 56);              // fourth row: chapter 22, a level with no script of its own
        pressUntil(53, 4);
        assertEquals("chapter loaded", 22, getInt("screenId"));
    }

    @Test
    public void b_gameLoadShowsItsTipAndWaitsForAKeyBeforePlay() throws Exception {
        waitForScreen(4, 1000);
        assertEquals("the chapter's tip", 8506, getInt("tipTextId"));
        assertNotNull("tip text", text(8506));
        assertNotNull("press-key text", text(439));
        long end = System.currentTimeMillis() + 30000;
        while (!is("loadFinished") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("loaded", is("loadFinished"));
        // Loading has finished, yet after 1.5 s the screen must still be 4: play starts only on a
        // key.
        Thread.sleep(1500);
        assertEquals("waits for a key", 4, getInt("stateId"));
        pressUntil(53, 14);
        java.lang.reflect.Field drawn = engine.getDeclaredField("optionsOpen");
        drawn.setAccessible(true);
        // The test clears the flag itself, so the loop below passes only if the play screen sets
        // it true again within 2 s.
        drawn.set(null, Boolean.FALSE);
        for (end = System.currentTimeMillis() + 2000; !is("optionsOpen") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue("play draws a whole frame", is("optionsOpen"));
    }

    @Test
    public void c_inGameKeySequencesShowStatusTexts79And80() throws Exception {
        waitForScreen(14, 1000);
        // Each sequence begins with # and ends with *; the pause lets the message open before it
        // is checked.
        press(35, 56, 55, 56, 51, 42);  // # 8 7 8 3 *
        Thread.sleep(200);
        assertTrue("message open", is("dialogActive"));
        assertEquals(text(79), get("currentTitle"));
        press(53);
        assertFalse("message closed", is("dialogActive"));
        press(35, 50, 52, 52, 42);      // # 2 4 4 *
        Thread.sleep(200);
        assertTrue("message open", is("dialogActive"));
        assertEquals(text(80), get("currentTitle"));
        press(53);
        assertFalse("message closed", is("dialogActive"));
    }

    @Test
    public void d_rightSoftKeyOpensTheJournalAndBackReturnsToPlay() throws Exception {
        waitForScreen(14, 1000);
        // Screen 37 is the journal; in it mode2 is 0 on its home page and 1 after select opens the
        // first page.
        pressUntil(22, 37);
        assertEquals("journal home", 0, getInt("mode2"));
        press(53);
        assertEquals("first page", 1, getInt("mode2"));
        press(21);
        assertEquals("journal home", 0, getInt("mode2"));
        pressUntil(22, 14);
    }

    /** Presses select until the screen is no longer from (a press can be lost). */
    static void selectFrom(int from) throws Exception {
        // At most five presses, each followed by up to 1.5 s of waiting for the screen to change.
        for (int n = 0; n < 5 && getInt("stateId") == from; n++) {
            press(53);
            long end = System.currentTimeMillis() + 1500;
            while (getInt("stateId") == from && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void f_everyChapterOfTheChapterSelectReachesPlayWithAHeroThatWalks() throws Exception {
        // One pass per row of chapterTable; column 0 of each row is the screenId that chapter must
        // reach.
        int[][] chapters = (int[][]) get("chapterTable");
        for (int chapter = 0; chapter < chapters.length; chapter++) {
            // The first pass starts where e left off, on screen 11, so this returns at once; later
            // passes start from play.
            pressUntil(21, 11);                     // pause: back to the main menu
            moveTo("selectedIndex", 60);
            selectFrom(11);
            waitForScreen(35, 5000);
            // Row 60 leads to confirm screen 35, where up presses move the cursor to entry 6
            // ("yes").
            for (int n = 0; n < 4 && entry("selectedIndex") != 6; n++) {
                press(50);                          // up to "yes"
            }
            selectFrom(35);
            waitForScreen(38, 30000);
            // Waits up to about 5 s until row 68 is listed, so moveTo does not step through the
            // pause menu's old rows.
            for (int t = 0; t < 250 && !listed(68); t++) {
                Thread.sleep(20);                   // the main menu's rows (the pause menu's stay a moment)
            }
            moveTo("mainMenuCursor", 68);
            selectFrom(38);
            waitForScreen(8, 5000);
            moveTo("selectedIndex", 91);
            selectFrom(8);
            waitForScreen(36, 5000);
            // The chapter select's row index matches the chapter's index in chapterTable.
            for (int n = 0; n < 12 && getInt("selectedIndex") != chapter; n++) {
                press(56);
            }
            assertEquals("chapter row", chapter, getInt("selectedIndex"));
            selectFrom(36);
            waitForScreen(4, 5000);
            long end = System.currentTimeMillis() + 30000;
            while (!is("loadFinished") && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            pressUntil(53, 14);
            assertEquals("chapter " + (chapter + 1) + "'s screen", chapters[chapter][0], getInt("screenId"));
            Object hero = get("player2");
            assertNotNull("chapter " + (chapter + 1) + " has a hero", hero);
            java.lang.reflect.Field x = hero.getClass().getDeclaredField("x");
            x.setAccessible(true);
            int from = x.getInt(hero);
            // The key is held for a full second instead of using press, so the hero moves far
            // enough to change x.
            display().keyPressed(54);               // '6': right
            Thread.sleep(1000);
            display().keyReleased(54);
            Thread.sleep(300);
            assertTrue("chapter " + (chapter + 1) + "'s hero walks", x.getInt(hero) > from);
            pressUntil(21, 11);
        }
    }

    /** The phone hides or shows the MIDlet's current screen, through MicroEmulator's own notify path. */
    static void notifyShown(boolean shown) throws Exception {
        Display display = display().getDisplay();
        // hideNotify and showNotify are protected, so they are called reflectively on the current
        // Displayable, as the phone would call them.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod(shown ? "showNotify" : "hideNotify", Display.class);
        m.setAccessible(true);
        m.invoke(display.getCurrent(), display);
    }

    @Test
    public void e_hidingTheGameInPlayPausesItAndOpensThePauseMenuOnReturn() throws Exception {
        waitForScreen(14, 1000);
        notifyShown(false);
        Thread.sleep(300);
        assertTrue("paused", is("paused"));
        int frames = getInt("frameCount");
        Thread.sleep(500);
        // A frame count that stays the same over 500 ms shows that the game loop stopped while
        // hidden.
        assertEquals("no frames while hidden", frames, getInt("frameCount"));
        notifyShown(true);
        // Coming back from play opens the pause menu (screen 11), where test f starts.
        waitForScreen(11, 2000);
        Thread.sleep(300);
        assertFalse("running again", is("paused"));
    }
}
