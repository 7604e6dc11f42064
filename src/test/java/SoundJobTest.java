import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Sound, with "yes" at the start prompt: the title music (sound 17, "/21") and then the confirm
 * sound of the options' sound entry (39, "/43") start on channel 0 of Actor's players through
 * MicroEmulator's Manager. A machine without an audio device gets NullMixerProvider's silent line
 * for Java Sound's synthesizer (a test helper, registered in the test resources).
 */
public class SoundJobTest extends MidletDriver {

    static Object sound(String field) throws Exception {
        java.lang.reflect.Field f = engine.getClassLoader().loadClass("Actor").getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Waits until sound id is the current one and channel 0's player has started (Player.STARTED). */
    static void awaitPlaying(int id) throws Exception {
        Callable<Boolean> started = () -> {
            Object player = ((Object[]) sound("players"))[0];
            return ((Integer) get("currentSoundId")).intValue() == id && ((int[]) sound("playerStates"))[0] == 2
                    && player != null && ((javax.microedition.media.Player) player).getState() == 400;
        };
        long end = System.currentTimeMillis() + 5000;
        while (!started.call().booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("sound " + id + " playing", true, started.call());
    }

    @Test
    public void titleMusicAndConfirmSoundPlayWithSoundOn() throws Exception {
        waitForScreen(3, 30000);
        choose(6, "selectedIndex");                  // sound: yes
        pressUntil(53, 5);
        awaitPlaying(17);
        pressUntil(53, 38);
        choose(68, "mainMenuCursor");                    // options
        waitForScreen(8, 5000);
        Object music = ((Object[]) sound("players"))[0];
        for (int t = 0; t < 500 && ((javax.microedition.media.Player) music).getState() == 400; t++) {
            Thread.sleep(20);                        // the title music ends: startSound drops a heavier sound
        }
        choose(29, "selectedIndex");                 // its sound entry: the confirm sound
        waitForScreen(10, 5000);
        awaitPlaying(39);

        // the conversations' stop-sound command (31, committed) stops it, and nothing plays on
        java.lang.reflect.Constructor<?> c = engine.getClassLoader().loadClass("MenuModel").getDeclaredConstructor();
        c.setAccessible(true);
        Object runner = c.newInstance();
        java.lang.reflect.Method reset = runner.getClass().getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(runner);                        // as loading a conversation does: no command filter
        java.lang.reflect.Method command = runner.getClass().getDeclaredMethod("executeFunction", int.class, int[].class, boolean.class);
        command.setAccessible(true);
        command.invoke(runner, 31, new int[] {39}, true);
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(10)) {
            Object player = ((Object[]) sound("players"))[0];
            assertEquals("channel 0 silent", false, player != null && ((javax.microedition.media.Player) player).getState() == 400);
        }
    }
}
