import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Script jobs on the first level (MakeData.py's FIRST), in one MIDlet and in order: character 6,
 * above the hero, asks a two-option question (script 161); the second option fires label 5,
 * which says a line, earns reward bit 2 and shows its panel (script 171), saves (132), shows
 * the box of command 154 until select (updateMinigame outside a bonus round) and starts the
 * ending (script 216): the ending text (state 41) and then the credits (state 15).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptJobsTest extends MidletDriver {

    @BeforeClass
    public static void toPlay() throws Exception {
        toNewGame();
    }

    /** Presses key (if not -1) about once a second until field holds value. */
    static void await(String field, int value, long millis, int key) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (num(field) != value && System.currentTimeMillis() < end) {
            if (key != -1) {
                press(key);
            }
            Thread.sleep(key != -1 ? 500 : 20);
        }
        assertEquals(field + " (text " + get("currentText") + ")", value, num(field));
    }

    @Test
    public void a_choosesTheSecondOfTwoOptionsWhichFiresItsTrigger() throws Exception {
        press(50);                                   // face character 6, above
        press(53);
        await("pageState", 2, 5000, -1);
        await("layoutMode", 1, 5000, 53);            // the prompt read, the two options shown
        assertEquals("T4.12\nT4.13", get("currentText"));
        press(56);                                   // the second option: trigger label 5
        press(53);
        long end = System.currentTimeMillis() + 5000;
        while (!"T4.15".equals(get("currentText")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("label 5's line", "T4.15", get("currentText"));
    }

    @Test
    public void b_earnsRewardBit2ShowsItsPanelAndSavesIt() throws Exception {
        press(53);                                   // closes the line: script 171 sets the bit
        Thread.sleep(500);
        assertEquals("reward bits", 4, num("rewardFlags"));
        byte[] script = (byte[]) get("mapData");
        assertEquals("the script waits on the reward panel", 171, script[num("scriptPos")] & 255);
        assertTrue("the reward panel is drawn", ((Boolean) get("tallPanel")).booleanValue());
        press(53);                                   // closes it; 132 saves
        Thread.sleep(500);
        // the VAMP23 record in the save buffer, which the next load (step 24) writes
        assertEquals("VAMP23 byte 11", 4, ((byte[]) get("saveBuffer"))[11]);
    }

    @Test
    public void c_showsTheBoxOfCommand154UntilSelect() throws Exception {
        byte[] script = (byte[]) get("mapData");
        Thread.sleep(1000);
        assertEquals("the script holds on 154", 154, script[num("scriptPos")] & 255);
        assertEquals("its text", 4 << 8 | 16, num("dialogTextId"));
        press(53);
        await("stateId", 41, 20000, -1);           // select ends it; 216 starts the ending
    }

    /** The screen as the host shows it: MicroEmulator's headless display image, as 0xRRGGBB. */
    static int[][] screenPixels() throws Exception {
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        org.microemu.device.MutableImage image =
                ((org.microemu.EmulatorContext) f.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage();
        int[][] rows = new int[image.getHeight()][image.getWidth()];
        for (int y = 0; y < rows.length; y++) {
            image.getRGB(rows[y], 0, rows[y].length, 0, y, rows[y].length, 1);
            for (int x = 0; x < rows[y].length; x++) {
                rows[y][x] &= 0xFFFFFF;
            }
        }
        return rows;
    }

    @Test
    public void d_pagesThroughTheEndingToTheCredits() throws Exception {
        assertEquals("the ending", 41, screen());
        Thread.sleep(500);
        // the intro: its box (colour 3 of drawItemRow, from y 30) holds the text's dark ink
        int[][] screen = screenPixels();
        int bottom = 31;
        while (screen[bottom][120] == 0x79C7FA) {
            bottom++;
        }
        int ink = 0;
        for (int y = 32; y < bottom - 1; y++) {
            for (int x = 6; x < 118; x++) {
                ink += screen[y][x] == 0 ? 1 : 0;
            }
        }
        assertTrue("the box (to y " + bottom + ") shows the intro's text", bottom > 40 && ink > 0);
        await("phaseState", 3, 5000, 53);            // the intro, then the text the balances pick
        Thread.sleep(300);
        assertTrue("its pages are counted", num("pageCount") >= 1);
        await("stateId", 15, 10000, 53);           // select goes on to the credits
        Thread.sleep(300);
        assertTrue("the credits' text is laid out", laidOutRows().contains(MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version")));
        scrollOneRound();
    }

    /** Commands 210 (stop) and 115 (send on, mode 0; teleport, mode 1) naming actor 99, which no list holds, do nothing. */
    @Test
    public void e_skipsCommandsOnAnActorThatIsGone() throws Exception {
        Object game = get("instance"), map = get("mapData");
        int[] kept = {num("scriptPos"), num("loopCount"), num("callDepth")};
        java.lang.reflect.Method pause = engine.getDeclaredMethod("pause"), resume = engine.getDeclaredMethod("resume");
        pause.setAccessible(true);
        resume.setAccessible(true);
        pause.invoke(null);                                      // the loop idles while the chunk runs here
        Thread.sleep(500);
        ScriptedSceneTest.set("mapData", new byte[] {(byte) 210, 1, 99, 0,
                115, 8, 99, 0, 10, 0, 10, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1,
                115, 8, 99, 0, 10, 0, 10, 0, 0, 0, 1, 0, -1, -1, -1, -1, -1, -1});
        ScriptedSceneTest.set("scriptPos", 0);
        ScriptedSceneTest.set("loopCount", 3);
        ScriptedSceneTest.set("callDepth", -1);
        java.lang.reflect.Method run = engine.getDeclaredMethod("runScript");
        run.setAccessible(true);
        try {
            assertTrue("the chunk runs to its end", (Boolean) run.invoke(null));
            assertEquals("past the 210 and the first 115 to the last", 22, num("scriptPos"));
        } finally {
            ScriptedSceneTest.set("mapData", map);
            ScriptedSceneTest.set("scriptPos", kept[0]);
            ScriptedSceneTest.set("loopCount", kept[1]);
            ScriptedSceneTest.set("callDepth", kept[2]);
            resume.invoke(game);
        }
    }
}
