import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the README's headless command does, and
 * drives it with key codes the engine maps (53 is the '5' key, select). The MIDlet's classes come
 * from MicroEmulator's MIDlet class loader, so the engine is read through that loader.
 */
public class GameFlowTest {

    private static Class<?> engine;

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[] {"GloftVAMP", "--propertiesjad", "GloftVAMP.jad"});
        assertNotNull("the MIDlet started", MIDletBridge.getCurrentMIDlet());
        engine = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameEngine");
    }

    static int screen() throws Exception {
        return engine.getField("stateId").getInt(null);
    }

    static void waitForScreen(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screen() != wanted && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("screen", wanted, screen());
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

    static void press(int key) throws Exception {
        hold(key, 150);
    }

    static void hold(int key, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(300);
    }

    static Object read(Class<?> type, Object owner, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void startsAndANewGameReachesPlayWithTheHeroWalking() throws Exception {
        waitForScreen(3, 30000);   // splash and start-up loading, then the sound prompt
        pressUntil(53, 5);         // the preselected row, "no"; the title
        pressUntil(53, 38);        // main menu
        pressUntil(53, 4);         // its first row starts a new game: the level loader
        long end = System.currentTimeMillis() + 30000;
        while (screen() == 4 && System.currentTimeMillis() < end) {
            press(53);             // the loading screen waits for a key once it is done
        }
        waitForScreen(14, 1000);   // play
        Object hero = read(engine, null, "player2");
        int x = ((Integer) read(hero.getClass(), hero, "x")).intValue();
        hold(54, 1000);            // '6': right
        assertTrue("the hero walked right", ((Integer) read(hero.getClass(), hero, "x")).intValue() > x);
    }
}
