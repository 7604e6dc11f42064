/*
 * Walks one running MIDlet through the main menu's jobs: the sound option, the help pages and a
 * new game after them, the About text, the two items that open screen 43, and exit. The methods
 * run in name order and share one MIDlet, so each must end where the next begins, on screen 38.
 * The backToMainMenu step repairs that after a failure. e_ sorts last because its "yes" ends the
 * MIDlet that any later test would need. choose looks rows up by text id in listRows, not by
 * position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's own jobs, one MIDlet for all; each test starts and ends on the main menu (38). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends MidletDriver {

    @BeforeClass
    public static void reachMainMenu() throws Exception {
        // The superclass's @BeforeClass has already started the MIDlet, since JUnit runs it before
        // this subclass's.
        toMainMenu();
    }

    @Before
    public void backToMainMenu() throws Exception {
        // A test that failed partway can leave a deeper screen open, so left soft is pressed up to
        // four times until screen 38 shows, and then 38 is asserted.
        for (int n = 0; n < 4 && screen() != 38; n++) {
            press(21);
        }
        waitForScreen(38, 5000);
    }

    @Test
    public void a_optionsTurnTheSoundOnOrOff() throws Exception {
        choose(68, "mainMenuCursor");
        waitForScreen(8, 5000);
        choose(29, "selectedIndex");
        waitForScreen(10, 5000);
        // Reading the current setting first lets the test pass whichever way the sound stood
        // before it.
        boolean was = (Boolean) get("soundEnabled");
        // Text id 35 is chosen when the sound was on and 34 when it was off, and choose asserts
        // that the row is listed.
        choose(was ? 35 : 34, "selectedIndex");
        waitForScreen(8, 5000);
        assertEquals("sound switched", !was, get("soundEnabled"));
        pressUntil(21, 38);
    }

    @Test
    public void b_helpPagesTurnLeftAndRightAndBackLeadsToTheOptions() throws Exception {
        choose(68, "mainMenuCursor");
        waitForScreen(8, 5000);
        choose(69, "selectedIndex");
        waitForScreen(40, 10000);
        assertEquals(1, get("screenPage"));
        press(54);
        assertEquals(2, get("screenPage"));
        press(54);
        // Only a lower bound is asserted, because from page 3 on the pages can move on before this
        // read.
        int page = (Integer) get("screenPage");
        assertTrue("a walk-through page", page >= 3);
        // pages 3-6 draw their hint and move on by themselves
        long end = System.currentTimeMillis() + 3000;
        while ((Integer) get("screenPage") == page && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotEquals("the walk-through moves on", page, get("screenPage"));
        // From any walk-through page, left is expected to land on page 2.
        press(52);
        assertEquals(2, get("screenPage"));
        pressUntil(21, 8);
        // Waiting a second checks that the options screen stays open rather than moving on by
        // itself.
        Thread.sleep(1000);
        assertEquals("the options stay open", 8, screen());
        pressUntil(21, 38);
    }

    /** The help pages leave their sprites loaded; the game's load asks for some of them again. */
    @Test
    public void bb_newGameAfterTheHelpPagesLoadsAndPlays() throws Exception {
        choose(106, "mainMenuCursor");
        waitForScreen(4, 5000);
        long end = System.currentTimeMillis() + 30000;
        while (!(Boolean) get("loadFinished") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        pressUntil(53, 14);
        pressUntil(21, 11);                          // pause, then back to the main menu
        // Rows 60 and then 6 lead through screen 35 back to the main menu, and up to 30 s is
        // allowed for that return.
        choose(60, "selectedIndex");
        waitForScreen(35, 5000);
        choose(6, "selectedIndex");
        waitForScreen(38, 30000);
    }

    @Test
    public void c_aboutScrollsItsPagesRoundAndBackReturns() throws Exception {
        choose(71, "mainMenuCursor");
        waitForScreen(15, 5000);
        // The version comes from the JAD property, so the check follows whatever version the
        // descriptor declares.
        String version = MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version");
        assertTrue("the version's row is laid out: " + laidOutRows(), laidOutRows().contains(version));
        scrollOneRound();
        pressUntil(21, 38);
    }

    /** Text 107 short enough for one page: block B has no page 1 and is left blank, not failing the paint. */
    @Test
    public void cc_aOnePageAboutLeavesItsSecondBlockBlank() throws Exception {
        choose(71, "mainMenuCursor");
        waitForScreen(15, 5000);
        java.lang.reflect.Field text = engine.getDeclaredField("currentName");
        text.setAccessible(true);
        // Setting the text and calling layoutHelpText directly lays out a one-page stringTable for
        // the About screen that is already showing.
        text.set(null, "T0.107\n" + MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version") + "\n");
        java.lang.reflect.Method layout = engine.getDeclaredMethod("layoutHelpText");
        layout.setAccessible(true);
        layout.invoke(null);
        assertEquals("one page", 1, ((String[][]) get("stringTable")).length);
        for (long end = System.currentTimeMillis() + 3000; !(Boolean) get("bottomDone") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue("block B is done", (Boolean) get("bottomDone"));
        pressUntil(21, 38);
    }

    @Test
    public void d_portalItemsOpenTheBlankPanelAndBackReturns() throws Exception {
        // Both text ids are expected to open the same screen 43, and each is left with left soft
        // before the next.
        for (int item : new int[] {63, 66}) {
            choose(item, "mainMenuCursor");
            waitForScreen(43, 5000);
            pressUntil(21, 38);
        }
    }

    @Test
    public void e_exitAsksAndYesEndsTheMidlet() throws Exception {
        choose(73, "mainMenuCursor");
        assertTrue("the yes/no dialog is up", (Boolean) get("dialogActive"));
        press(53);                 // "no" is highlighted first
        assertFalse("no closes the dialog", (Boolean) get("dialogActive"));
        assertEquals(38, screen());
        choose(73, "mainMenuCursor");
        press(52);                 // to "yes"
        press(53);
        long end = System.currentTimeMillis() + 5000;
        // Once the MIDlet ends, the current MIDlet is no longer the GloftVAMP class; the test
        // polls for up to 5 s.
        while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftVAMP") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(-1, get("runState"));
        assertFalse("the MIDlet ended", MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftVAMP"));
    }
}
