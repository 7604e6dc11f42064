import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Play jobs on the first level (MakeData.py's FIRST), in one MIDlet and in order: talking to a
 * character and examining the object, the conversation with choices, the gate to the second
 * screen that saves, and "continue" from the main menu. The hero starts at (100, 100) facing
 * down: character 3 stands left of it, character 2 right, the object below, the gate further
 * down-right. Keys: 50/56/52/54 up/down/left/right, 57 down-right, 53 select, 21 left soft.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {

    private static Class<?> engine;

    @BeforeClass
    public static void startAndPlay() throws Exception {
        org.microemu.app.Headless.main(new String[] {"GloftVAMP", "--propertiesjad", "GloftVAMP.jad"});
        assertNotNull("the MIDlet started", MIDletBridge.getCurrentMIDlet());
        engine = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameEngine");
        await("sound prompt", () -> num("stateId") == 3, 30000, -1);
        // a press is lost when the host paints twice between two updates, so these press again
        await("title", () -> num("stateId") == 5, 10000, 53);
        await("main menu", () -> num("stateId") == 38, 10000, 53);
        press(53);                                   // new game
        await("play", () -> num("stateId") == 14, 60000, 53);
        Thread.sleep(1000);
    }

    static Object get(Object owner, String field) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static int num(String field) throws Exception {
        return ((Integer) get(engine, field)).intValue();
    }

    static void set(String field, int value) throws Exception {
        java.lang.reflect.Field f = engine.getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    static void hold(int key, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(200);
    }

    static void press(int key) throws Exception {
        hold(key, 100);
    }

    /** Waits until the condition holds, pressing key (if not -1) about once a second meanwhile. */
    static void await(String what, Callable<Boolean> condition, long millis, int key) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call().booleanValue() && System.currentTimeMillis() < end) {
            if (key != -1) {
                press(key);
            }
            Thread.sleep(key != -1 ? 1000 : 20);   // a load ends 500 ms after the last press
        }
        if (!condition.call().booleanValue()) {
            throw new AssertionError(what + " (" + state() + ")");
        }
    }

    static String state() throws Exception {
        return "screen " + num("stateId") + ", gameState " + num("gameState") + ", script " + num("busyFlag")
                + ", screenId " + num("screenId") + ", text " + get(engine, "currentText");
    }

    /** The shown text panel: its text and its speaker's id; select closes it and play goes on. */
    static void readPanel(String text, int speaker) throws Exception {
        await("a text panel", () -> num("gameState") == 1 && num("pageState") == 2, 3000, -1);
        assertEquals(text, get(engine, "currentText"));
        assertEquals("speaker", speaker, num("currentIndex"));
    }

    @Test
    public void a_talksToACharacterAndExaminesTheObject() throws Exception {
        press(52);                                   // face character 3, on the left
        press(53);
        readPanel("T4.1", 3);                        // label 2: its line
        await("the script is over", () -> num("gameState") == 0 && num("busyFlag") == 0, 5000, 53);
        press(56);                                   // face the object, below
        press(53);
        readPanel("T4.2", 1);                        // its one-liner, told by the hero
        await("back to play", () -> num("gameState") == 0, 5000, 53);
    }

    @Test
    public void b_holdsTheConversationOfCharacter2AndChoosesTheSecondOption() throws Exception {
        for (int i = 0; i < 3; i++) {
            press(54);                               // walk right up to character 2: select
        }                                            // turns to the nearest character
        press(53);
        readPanel("T4.0", 2);                        // label 1: its line, then conversation 0
        await("the conversation", () -> num("gameState") == 7, 5000, 53);
        await("its two options", () -> num("menuMode") == 2, 10000, 53);
        assertEquals("T4.4", get(engine, "currentLine"));
        press(56);                                   // the second option (value -10)
        press(53);
        await("its reaction", () -> "T4.6".equals(get(engine, "currentLine")), 3000, -1);
        assertEquals("a choice worth less than another", 1, num("failCount"));
        // a result page: labels 1 to 4 of the conversation, picked by the meter
        await("a result page", () -> String.valueOf(get(engine, "currentText")).matches("T4\\.(7|8|9|10)"), 10000, 53);
        await("the conversation and its script end", () -> num("gameState") == 0 && num("busyFlag") == 0, 10000, 53);
    }

    /** Moves the menu cursor to the row showing text id (listRows's low 28 bits) and selects it. */
    static void choose(int id) throws Exception {
        int[] rows = (int[]) get(engine, "listRows");
        int row = 0;
        while (row < num("listRowCount") && (rows[row] & 0xFFFFFFF) != id) {
            row++;
        }
        assertTrue(id + " is a row", row < num("listRowCount"));
        for (int n = 0; n < 10 && num("selectedIndex") != row; n++) {
            press(num("selectedIndex") < row ? 56 : 50);
        }
        press(53);
    }

    /** Byte i of the saved record VAMP23. */
    static int saved(int i) throws Exception {
        java.lang.reflect.Method read = engine.getDeclaredMethod("readRecord", String.class);
        read.setAccessible(true);
        return ((byte[]) read.invoke(null, "VAMP23"))[i];
    }

    @Test
    public void c_walksThroughTheGateToTheSecondScreenWhichSaves() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (num("screenId") == 19 && System.currentTimeMillis() < end) {
            hold(57, 300);                           // down-right, into the gate at (170, 170)
        }
        await("the second screen", () -> num("stateId") == 14 && num("screenId") == 20, 60000, 53);
        assertEquals("panel", 2, num("activePanel"));
        assertEquals("saved screen", 20, saved(12));
        assertEquals("saved panel", 2, saved(21));
    }

    @Test
    public void d_continuesTheSavedGameFromTheMainMenu() throws Exception {
        hold(21, 100);                               // left soft: pause
        await("pause", () -> num("stateId") == 11, 3000, -1);
        choose(60);                                  // main menu
        await("its confirmation", () -> num("stateId") == 35, 3000, -1);
        choose(6);                                   // yes
        await("the answer", () -> num("stateId") != 35, 5000, 53);
        await("the main menu", () -> num("stateId") == 38, 60000, -1);   // a select there would start a game
        set("screenId", 19);                         // what a fresh start holds: only the record
        set("activePanel", 1);                       // can bring back the second screen
        choose(83);                                  // continue
        await("the saved game", () -> num("stateId") == 14, 60000, 53);
        assertEquals("screen", 20, num("screenId"));
        assertEquals("panel", 2, num("activePanel"));
    }
}
