import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving and Continue on the first level (MakeData.py's FIRST), in one MIDlet and in order: in a
 * new game the hero walks up-left to character 10, whose label 10 says a line, earns reward-grid
 * bit 3 (command 170), moves object 11 and saves (132); the main menu then offers Continue, which
 * brings all of it back. The hero walks down to character 12, whose label 11 only saves, and a
 * second Continue keeps it all. Keys: 49 up-left, 52 left, 56 down, 53 select, 21 left soft.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveJobsTest extends MidletDriver {

    static final String MOVED = (140 << 8) + "," + (20 << 8);   // where label 10 puts object 11

    @BeforeClass
    public static void toPlay() throws Exception {
        toNewGame();
    }

    /** x and y (in 1/256 px) of the actor with this id on the current screen. */
    static String place(int id) throws Exception {
        java.lang.reflect.Method find = engine.getClassLoader().loadClass("Actor2").getDeclaredMethod("findActor", int.class);
        find.setAccessible(true);
        Object actor = find.invoke(null, id);
        java.lang.reflect.Field x = actor.getClass().getDeclaredField("x");
        java.lang.reflect.Field y = actor.getClass().getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        return x.get(actor) + "," + y.get(actor);
    }

    static byte[] record(String name) throws Exception {
        java.lang.reflect.Method read = engine.getDeclaredMethod("readRecord", String.class);
        read.setAccessible(true);
        return (byte[]) read.invoke(null, name);
    }

    /** The hero's place in the object record (its entry comes first: id, x, y, ...). */
    static String savedHero() throws Exception {
        java.nio.ByteBuffer od = java.nio.ByteBuffer.wrap(record("VAMP23OD"));
        return od.getInt(4) + "," + od.getInt(8);
    }

    /** Talks to the character the hero faces and presses select until its script is over. */
    static void talk() throws Exception {
        for (int n = 0; n < 5 && num("busyFlag") == 0; n++) {
            press(53);
        }
        assertEquals("its script runs", 1, num("busyFlag"));
        long end = System.currentTimeMillis() + 10000;
        while ((num("busyFlag") != 0 || num("gameState") != 0) && System.currentTimeMillis() < end) {
            press(num("confirmStep") == 1 ? 22 : 53);    // its line, the scene page (its back key answers it)
            Thread.sleep(500);
        }
        assertEquals("the script is over", 0, num("busyFlag"));
    }

    /** Pause, main menu, yes; then Continue, which the main menu must offer. */
    static void leaveAndContinue() throws Exception {
        pressUntil(21, 11);                          // left soft: pause
        choose(60, "selectedIndex");                 // main menu
        waitForScreen(35, 5000);
        choose(6, "selectedIndex");                  // yes
        waitForScreen(38, 30000);
        for (int t = 0; t < 150 && !rows().contains(83) && !rows().contains(106); t++) {
            Thread.sleep(20);                        // its rows: continue or a new game
        }
        assertTrue("Continue is offered " + rows(), rows().contains(83));
        choose(83, "mainMenuCursor");
        throughLoading();
    }

    /** What Continue brings back: the screen, the hero, object 11, reward-grid bit 3, no notices. */
    static void assertRestored(String hero) throws Exception {
        assertEquals("screen", 19, num("screenId"));
        assertEquals("the hero where it was saved", hero, place(1));
        assertEquals("object 11 where label 10 moved it", MOVED, place(11));
        assertEquals("reward-grid bit 3", 8, num("bonusSetMask") & 8);
        for (int[] row : (int[][]) get("actionQueue")) {
            assertEquals("no notice queued", -1, row[0]);
        }
        assertEquals("play goes on", 0, num("gameState"));
    }

    @Test
    public void a_aScriptSaveIsContinuedWithTheHeroTheObjectAndTheRewardBit() throws Exception {
        for (int i = 0; i < 5; i++) {
            press(49);                               // up-left, to character 10
        }
        talk();                                      // label 10
        assertEquals("object 11 moved", MOVED, place(11));
        assertEquals("reward-grid bit 3", 8, num("bonusSetMask") & 8);
        String hero = place(1);
        leaveAndContinue();                          // a new game's only save was label 10's
        assertRestored(hero);
    }

    @Test
    public void b_aSecondSaveAfterContinueKeepsItAll() throws Exception {
        String from = place(1);
        Object player = get("player2");
        java.lang.reflect.Field x = player.getClass().getDeclaredField("x");
        java.lang.reflect.Field y = player.getClass().getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        for (int n = 0; n < 6 && x.getInt(player) > 36 << 8; n++) {
            press(52);                               // left, to pass character 3 on its left
        }
        for (int n = 0; n < 12 && y.getInt(player) < 125 << 8; n++) {
            press(56);                               // down, up to character 12
        }
        String hero = place(1);
        assertTrue("the hero walked", !hero.equals(from));
        for (int n = 0; n < 5 && !hero.equals(savedHero()); n++) {
            press(53);                               // label 11: a save and nothing else
        }
        assertEquals("saved there", hero, savedHero());
        leaveAndContinue();
        assertRestored(hero);
    }
}
