import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A scripted scene on the first level (MakeData.py's FIRST), in one MIDlet and in order: the hero
 * walks down-left into zone 30, whose label 30 slides the letterbox in (146), puts a marker over
 * character 3 (140), fills layout slot 31 that type-25 marker 32 follows (121), sets the distance
 * target (212), waits 30 s unless the right soft key skips (166), takes the letterbox off, shows
 * scene page 1 (170) and starts a button-mash challenge (164) whose success runs label 31 and whose
 * failure runs label 32. Last, zone 34 below zone 30 runs label 33: the two-option box of 159.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptedSceneTest extends MidletDriver {

    @BeforeClass
    public static void toPlay() throws Exception {
        toNewGame();
    }

    static void set(String field, Object value) throws Exception {
        java.lang.reflect.Field f = engine.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int op() throws Exception {
        return ((byte[]) get("mapData"))[num("scriptPos")] & 255;
    }

    static Object member(Object owner, String field) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Presses key (if not -1) about twice a second until the check holds. */
    static void await(String what, Check check, long millis, int key) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds() && System.currentTimeMillis() < end) {
            if (key != -1) {
                press(key);
            }
            Thread.sleep(key != -1 ? 200 : 20);
        }
        assertTrue(what, check.holds());
    }

    /** Walks down-left ('7') into zone 30 until its script runs and holds on the wait. */
    static void enterZone() throws Exception {
        await("the scene's script waits on 166", () -> num("busyFlag") == 1 && op() == 166, 10000, 55);
    }

    @Test
    public void a_theLetterboxSlidesInAndTheRightSoftKeySkipsTheWait() throws Exception {
        enterZone();
        await("the letterbox is held", () -> num("letterboxPhase") == 3, 2000, -1);
        assertEquals("the right soft key offers the skip", 5, num("rightSoftKey"));
        Thread.sleep(1000);
        assertEquals("the 30 s wait goes on", 166, op());
        // meanwhile the marker of 140 shows (later the page of 170 covers the world)
        int[][] screen = ScriptJobsTest.screenPixels();
        int white = 0;
        for (int y = 60; y < 100; y++) {             // character 3 stands at (55, 100)
            for (int x = 20; x < 90; x++) {
                white += screen[y][x] == 0xFFFFFF ? 1 : 0;
            }
        }
        await("the skip ends the wait", () -> op() != 166, 5000, 22);
        await("the letterbox slides out", () -> num("letterboxPhase") == 0, 2000, -1);
        assertTrue("the marker's box is drawn over character 3", white > 0);
    }

    @Test
    public void b_theMarkersAndTheDistanceIndicatorAreDrawnWholeFrames() throws Exception {
        int[][] marks = (int[][]) get("cachedPaths");
        assertEquals("the marker drawer holds character 3", 3, marks[0][0]);
        assertEquals("with its text", 4 << 8 | 60, marks[0][1]);
        assertEquals("one marker", 1, num("activeSlotCount"));
        assertEquals("one layout slot", 1, num("usedSlotCount"));
        set("optionsOpen", Boolean.FALSE);
        // the frame's end (after the markers, the letterbox, the HUD and the indicator) is reached
        await("a whole frame is drawn", () -> ((Boolean) get("optionsOpen")).booleanValue(), 2000, -1);
        Class<?> actors = engine.getClassLoader().loadClass("Actor2");
        java.lang.reflect.Method find = actors.getDeclaredMethod("findActor", int.class);
        find.setAccessible(true);
        Object marker = find.invoke(null, 32);
        assertEquals("the type-25 marker is at the slot's point", 40 << 8, member(marker, "x"));
        assertEquals(60 << 8, member(marker, "y"));
    }

    @Test
    public void c_theScenePageIsPaintedAndAnswered() throws Exception {
        await("the script holds on the scene page", () -> op() == 170, 3000, -1);
        assertEquals("its box first", 0, num("confirmStep"));
        await("select opens the page", () -> num("confirmStep") == 1, 5000, 53);
        assertEquals("the journal's entry page", 3, num("mode2"));
        assertTrue("shown as the scene page", ((Boolean) get("menuShowing")).booleanValue());
        await("the page is painted (the painter commits the pending action)",
                () -> !((Boolean) get("actionPending")).booleanValue(), 2000, -1);
        await("its back key answers it", () -> op() == 164, 5000, 22);
    }

    @Test
    public void d_theMashedChallengeShowsItsPromptAndRunsItsSuccessLabel() throws Exception {
        assertTrue("the challenge's prompt", ((Boolean) get("promptShown")).booleanValue());
        await("label 31's line", () -> "T4.61".equals(get("currentText")), 8000, 53);
        assertTrue("the prompt is gone", !((Boolean) get("promptShown")).booleanValue());
        closeLine();
    }

    /** Closes the line on show with select, and presses no further (select would talk to character 3). */
    static void closeLine() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!(num("gameState") == 0 && num("busyFlag") == 0) && System.currentTimeMillis() < end) {
            if (num("gameState") == 1) {
                press(53);
            }
            Thread.sleep(100);
        }
        assertTrue("back to play", num("gameState") == 0 && num("busyFlag") == 0);
    }

    @Test
    public void e_theChallengeNotMashedRunsItsFailureLabel() throws Exception {
        Object hero = get("player2");
        await("out of the zone, up-right", () -> (Integer) member(hero, "x") > 85 << 8, 10000, 51);
        enterZone();
        await("the skip ends the wait", () -> op() != 166, 5000, 22);
        await("the scene page", () -> op() == 170, 3000, -1);
        await("its page", () -> num("confirmStep") == 1, 5000, 53);
        await("the challenge", () -> op() == 164, 5000, 22);
        await("label 32's line", () -> "T4.62".equals(get("currentText")), 8000, -1);
        closeLine();
    }

    @Test
    public void f_theDistanceIndicatorPointsAtTheTargetOf212() throws Exception {
        assertEquals("the target", 40, num("targetX"));
        assertEquals(60, num("targetY"));
        // nothing in the game sets the hero's attrs[8], the indicator's switch: set it here
        Object hero = get("player2");
        ((int[]) member(hero, "attrs"))[8] = 1;
        Object indicator = ((Object[]) get("buttons"))[30];
        java.lang.reflect.Field posX = indicator.getClass().getDeclaredField("posX");
        posX.setAccessible(true);
        posX.setInt(indicator, -999);
        await("the indicator is drawn over the hero", () -> posX.getInt(indicator) == (Integer) member(hero, "screenX"),
                2000, -1);
    }

    @Test
    public void g_theTwoOptionBoxOf159ShowsItsOptionsAndTheConfirmedReply() throws Exception {
        Object hero = get("player2");
        long end = System.currentTimeMillis() + 10000;
        while (!"T4.63".equals(get("currentText")) && System.currentTimeMillis() < end) {
            walkToward(70, 152);                     // down into zone 34 (y 143-157), below zone 30
        }
        assertEquals("in zone 34 character 3 asks", "T4.63", get("currentText"));
        await("the options, told by the hero", () -> num("layoutMode") == 1, 5000, 53);
        assertEquals("S1\nS2", get("currentText"));
        assertEquals("their panel is shown", 1, num("gameState"));
        assertEquals("by the hero", member(hero, "id"), get("currentIndex"));
        press(56);                                   // the second option
        await("its reply", () -> "T4.65".equals(get("currentText")), 5000, 53);
        closeLine();
    }
}
